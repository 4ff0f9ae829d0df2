// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable;

import net.ralsania.datatable.values.DataValueType;

import org.jspecify.annotations.Nullable;

/**
 * Describes one column of a table.
 */
public interface IDataTableColumnMeta {

  String getName();

  @Nullable String getLabel();

  DataValueType getType();

  @Nullable String getNativeType();

  @Nullable String getDisplayFormat();

  int getIndex();

}
