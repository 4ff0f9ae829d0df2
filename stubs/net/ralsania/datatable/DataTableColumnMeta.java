// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Column metadata; the setters chain, so a provider can fill a column while it adds it.
 */
@Getter
public class DataTableColumnMeta implements IDataTableColumnMeta {

  private final String name;
  private final DataValueType type;
  private final int index;
  private @Nullable String label;
  private @Nullable String nativeType;
  private @Nullable String displayFormat;
  private final Map<String, Object> metaData = new LinkedHashMap<>();

  public DataTableColumnMeta(String aName, DataValueType aType, int aIndex) {
    name = aName;
    type = aType;
    index = aIndex;
  }

  public DataTableColumnMeta label(@Nullable String aLabel) {
    label = aLabel;
    return this;
  }

  public DataTableColumnMeta nativeType(@Nullable String aNativeType) {
    nativeType = aNativeType;
    return this;
  }

  public DataTableColumnMeta displayFormat(@Nullable String aDisplayFormat) {
    displayFormat = aDisplayFormat;
    return this;
  }

  public DataTableColumnMeta addMetaData(String aKey, Object aValue) {
    metaData.put(aKey, aValue);
    return this;
  }

}
