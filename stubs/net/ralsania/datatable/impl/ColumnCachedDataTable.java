// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl;

import lombok.Getter;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableRow;

/**
 * A table whose values were cached column by column; a row reads the cached columns.
 */
public class ColumnCachedDataTable implements IDataTable {

  @Getter private final DataTableMeta metaData;
  private final CachedDataTableColumn[] columns;

  public ColumnCachedDataTable(DataTableMeta aMetaData, CachedDataTableColumn[] aColumns) {
    metaData = aMetaData;
    columns = aColumns;
  }

  @Override
  public long getRowCount() {
    return metaData.getRowCount();
  }

  @Override
  public IDataTableRow getRow(int aRow) {
    return aColumn -> columns[aColumn].getElement(aRow);
  }

}
