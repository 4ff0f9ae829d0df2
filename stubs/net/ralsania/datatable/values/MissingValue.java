// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.values;

/**
 * Marks a cell without a value: NA (not available) or MIS (missing).
 */
public enum MissingValue {
  NA, MIS
}
