// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves.
package net.ralsania.jrdata.model;

/**
 * The kinds of data frame columns: R's vector types, and doubles that are dates or date-times.
 */
public enum RDataType {
  STRING, REAL, INT32, LOGICAL, DATE, TIMESTAMP, COMPLEX
}
