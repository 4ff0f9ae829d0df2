// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.datatable.DataTableColumnMeta;

import org.jspecify.annotations.Nullable;

/**
 * Holds the values of one column in memory, in row order.
 */
public class CachedDataTableColumn {

  private final DataTableColumnMeta meta;
  private final List<Object> elements = new ArrayList<>();

  public CachedDataTableColumn(DataTableColumnMeta aMeta) {
    meta = aMeta;
  }

  public void addElement(Object aValue) {
    elements.add(aValue);
  }

  /**
   * Ends the loading of the column, which must then hold the given number of rows.
   */
  public void complete(long aRowCount) {
    if (elements.size() != aRowCount) {
      throw new IllegalStateException("Column " + meta.getName() + " holds " + elements.size()
          + " values, not " + aRowCount);
    }
  }

  public @Nullable Object getElement(int aRow) {
    return elements.get(aRow);
  }

}
