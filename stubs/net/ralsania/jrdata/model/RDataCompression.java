// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves.
package net.ralsania.jrdata.model;

/**
 * How an R data file is compressed; LZMA is R's xz.
 */
public enum RDataCompression {
  NONE, GZIP, BZIP2, LZMA
}
