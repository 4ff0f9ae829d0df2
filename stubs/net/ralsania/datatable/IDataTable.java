// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable;

/**
 * A table of rows, described by its metadata.
 */
public interface IDataTable {

  DataTableMeta getMetaData();

  long getRowCount();

  IDataTableRow getRow(int aRow);

}
