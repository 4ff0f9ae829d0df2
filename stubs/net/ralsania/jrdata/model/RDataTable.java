// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves.
package net.ralsania.jrdata.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * One data frame: its object name (null in an .rds), label, row count and columns.
 */
@Getter
@Setter
public class RDataTable {

  private final @Nullable String name;
  private @Nullable String label;
  private int rowCount;
  private final List<RDataColumn> columns = new ArrayList<>();

  public RDataTable(@Nullable String aName) {
    name = aName;
  }

  /**
   * Adds a column; the table then has the column's row count.
   */
  public void addColumn(RDataColumn aColumn) {
    columns.add(aColumn);
    rowCount = aColumn.getRowCount();
  }

  public int getColumnCount() {
    return columns.size();
  }

  public RDataColumn getColumn(int aIndex) {
    return columns.get(aIndex);
  }

}
