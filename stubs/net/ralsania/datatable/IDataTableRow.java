// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable;

import org.jspecify.annotations.Nullable;

/**
 * One row of an {@link IDataTable}.
 */
public interface IDataTableRow {

  @Nullable Object getValue(int aColumn);

}
