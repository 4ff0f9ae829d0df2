// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * The metadata of a table: its name, label, origin, row counts and columns in index order.
 */
@Builder
@Getter
public class DataTableMeta {

  private final @Nullable String name;
  private final @Nullable String label;
  private final @Nullable URI tableURI;
  private final @Nullable String fileFormat;
  private final long rowCount;
  private final long totalRowCount;
  private final List<DataTableColumnMeta> columns;
  private final Map<String, Object> metaData;

  public Stream<DataTableColumnMeta> getAllColumns() {
    return columns.stream();
  }

  public Stream<DataTableColumnMeta> getColumns(int... aIndexes) {
    return IntStream.of(aIndexes).mapToObj(this::getColumn);
  }

  public DataTableColumnMeta getColumn(int aIndex) {
    return columns.get(aIndex);
  }

}
