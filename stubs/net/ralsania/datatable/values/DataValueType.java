// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.values;

/**
 * The kinds of values a column holds.
 */
public enum DataValueType {
  STRING, DOUBLE, LONG, BOOLEAN, COMPLEX, OTHER
}
