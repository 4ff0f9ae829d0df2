// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Collects a table's origin and columns, each column indexed in the order it was added.
 */
public class DataTableMetaSupport {

  private final Map<String, Object> metaData;
  private final List<DataTableColumnMeta> columns = new ArrayList<>();
  private @Nullable URI uri;
  private @Nullable String name;
  private @Nullable String fileFormat;

  public DataTableMetaSupport(Map<String, Object> aMetaData) {
    metaData = new LinkedHashMap<>(aMetaData);
  }

  public void setTable(URI aUri, @Nullable String aName) {
    uri = aUri;
    name = aName;
  }

  public void setFileFormat(String aFormat, @Nullable String aVersion) {
    fileFormat = aVersion == null ? aFormat : aFormat + " " + aVersion;
  }

  public DataTableColumnMeta addColumn(String aName, DataValueType aType) {
    var column = new DataTableColumnMeta(aName, aType, columns.size());
    columns.add(column);
    return column;
  }

  /**
   * A builder that holds all that was collected; the caller adds the counts and builds.
   */
  public DataTableMeta.DataTableMetaBuilder getTableMeta() {
    return DataTableMeta.builder().name(name).tableURI(uri).fileFormat(fileFormat)
        .columns(List.copyOf(columns)).metaData(metaData);
  }

}
