// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves: a small
// writer of data frames that R's readRDS() and load() read.
package net.ralsania.jrdata.writer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Setter;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.jspecify.annotations.Nullable;

/**
 * Writes tables as data frames in R's XDR serialization, version 3: one unnamed object for an .rds
 * (saveRDS), or an "RDX3" workspace of objects named after the tables for an .rda/.RData (save).
 * Closing the written stream ends with the call.
 */
public class RDataWriter {

  /**
   * R's NA_real_: a NaN whose low word is 1954.
   */
  public static final double NA_REAL = Double.longBitsToDouble(0x7FF00000000007A2L);

  // R's object types, and the codes and flags that the serialization adds to them
  private static final int SYMSXP = 1, LISTSXP = 2, CHARSXP = 9, LGLSXP = 10, INTSXP = 13;
  private static final int REALSXP = 14, CPLXSXP = 15, STRSXP = 16, VECSXP = 19;
  private static final int NILVALUE_SXP = 254;
  private static final int IS_OBJECT = 1 << 8, HAS_ATTR = 1 << 9, HAS_TAG = 1 << 10;
  private static final int UTF8 = 1 << 15, ASCII = 1 << 18;

  @Setter private RDataCompression compression = RDataCompression.GZIP;

  /**
   * Writes an .rds file of the table.
   */
  public void write(OutputStream aOut, RDataTable aTable) throws IOException {
    try (var out = open(aOut)) {
      writeHeader(out);
      writeDataFrame(out, aTable);
    }
  }

  /**
   * Writes an .rda/.RData workspace of the tables, each under its name.
   */
  public void write(OutputStream aOut, List<RDataTable> aTables) throws IOException {
    try (var out = open(aOut)) {
      out.writeBytes("RDX3\n");
      writeHeader(out);
      for (var table : aTables) {
        out.writeInt(LISTSXP | HAS_TAG);
        writeSymbol(out, table.getName());
        writeDataFrame(out, table);
      }
      out.writeInt(NILVALUE_SXP);
    }
  }

  private DataOutputStream open(OutputStream aOut) throws IOException {
    var format = switch (compression) {
      case NONE -> null;
      case GZIP -> CompressorStreamFactory.GZIP;
      case BZIP2 -> CompressorStreamFactory.BZIP2;
      case LZMA -> CompressorStreamFactory.XZ;
    };
    try {
      var out = format == null ? aOut
          : new CompressorStreamFactory().createCompressorOutputStream(format, aOut);
      return new DataOutputStream(new BufferedOutputStream(out));
    } catch (CompressorException ex) {
      throw new IOException(ex);
    }
  }

  private static void writeHeader(DataOutputStream aOut) throws IOException {
    aOut.writeBytes("X\n");
    aOut.writeInt(3);
    aOut.writeInt(0x040000); // written as by R 4.0.0
    aOut.writeInt(0x030500); // read by R 3.5.0 and newer
    aOut.writeInt(5);
    aOut.writeBytes("UTF-8");
  }

  private static void writeDataFrame(DataOutputStream aOut, RDataTable aTable) throws IOException {
    aOut.writeInt(VECSXP | IS_OBJECT | HAS_ATTR);
    aOut.writeInt(aTable.getColumnCount());
    var names = new String[aTable.getColumnCount()];
    for (int i = 0; i < names.length; i++) {
      writeColumn(aOut, aTable.getColumn(i));
      names[i] = aTable.getColumn(i).getName();
    }
    writeTag(aOut, "names");
    writeStrings(aOut, 0, names);
    writeTag(aOut, "class");
    writeStrings(aOut, 0, "data.frame");
    // the compact row names c(NA, -n)
    writeTag(aOut, "row.names");
    aOut.writeInt(INTSXP);
    aOut.writeInt(2);
    aOut.writeInt(Integer.MIN_VALUE);
    aOut.writeInt(-aTable.getRowCount());
    if (aTable.getLabel() != null) {
      writeTag(aOut, "label");
      writeStrings(aOut, 0, aTable.getLabel());
    }
    aOut.writeInt(NILVALUE_SXP);
  }

  /**
   * A column as the vector of its type. Its class, and a factor's levels, follow from its type; its
   * other attributes, such as "label" and "tzone", are written as strings.
   */
  private static void writeColumn(DataOutputStream aOut, RDataColumn aColumn) throws IOException {
    var attributes = new LinkedHashMap<>(aColumn.getAttributes());
    attributes.remove("class");
    attributes.remove("levels");
    var cls = switch (aColumn.getType()) {
      case DATE -> List.of("Date");
      case TIMESTAMP -> List.of("POSIXct", "POSIXt");
      default -> aColumn.isFactor() ? List.of("factor") : null;
    };
    if (aColumn.isFactor()) {
      attributes.put("levels", aColumn.getFactorLevels());
    }
    if (cls != null) {
      attributes.put("class", cls);
    }
    int flags = (attributes.isEmpty() ? 0 : HAS_ATTR) | (cls != null ? IS_OBJECT : 0);
    switch (aColumn.getType()) {
      case STRING -> writeStrings(aOut, flags, aColumn.getStringValues());
      case REAL, DATE, TIMESTAMP -> {
        var values = aColumn.getRealValues();
        writeReals(aOut, REALSXP | flags, values.length, values);
      }
      case INT32, LOGICAL -> {
        var values = aColumn.getIntValues();
        aOut.writeInt((aColumn.getType() == RDataType.LOGICAL
            ? LGLSXP : INTSXP) | flags);
        aOut.writeInt(values.length);
        for (int value : values) {
          aOut.writeInt(value);
        }
      }
      case COMPLEX -> {
        var real = aColumn.getComplexReal();
        var parts = new double[2 * real.length];
        for (int i = 0; i < real.length; i++) {
          parts[2 * i] = real[i];
          parts[2 * i + 1] = aColumn.getComplexImaginary()[i];
        }
        writeReals(aOut, CPLXSXP | flags, real.length, parts);
      }
    }
    if (!attributes.isEmpty()) {
      for (var attribute : attributes.entrySet()) {
        writeTag(aOut, attribute.getKey());
        if (attribute.getValue() instanceof List<?> values) {
          writeStrings(aOut, 0, values.stream().map(v -> v == null ? null : v.toString())
              .toArray(String[]::new));
        } else {
          writeStrings(aOut, 0, String.valueOf(attribute.getValue()));
        }
      }
      aOut.writeInt(NILVALUE_SXP);
    }
  }

  /**
   * Reals by their bits, so that NA stays NA and not another NaN.
   */
  private static void writeReals(DataOutputStream aOut, int aFlags, int aLength, double[] aValues)
      throws IOException {
    aOut.writeInt(aFlags);
    aOut.writeInt(aLength);
    for (double value : aValues) {
      aOut.writeLong(Double.doubleToRawLongBits(value));
    }
  }

  private static void writeTag(DataOutputStream aOut, String aName) throws IOException {
    aOut.writeInt(LISTSXP | HAS_TAG);
    writeSymbol(aOut, aName);
  }

  private static void writeSymbol(DataOutputStream aOut, @Nullable String aName) throws IOException {
    aOut.writeInt(SYMSXP);
    writeString(aOut, aName);
  }

  private static void writeStrings(DataOutputStream aOut, int aFlags, @Nullable String... aValues)
      throws IOException {
    aOut.writeInt(STRSXP | aFlags);
    aOut.writeInt(aValues.length);
    for (var value : aValues) {
      writeString(aOut, value);
    }
  }

  /**
   * One string in UTF-8, marked ASCII or UTF-8; null is NA.
   */
  private static void writeString(DataOutputStream aOut, @Nullable String aValue)
      throws IOException {
    if (aValue == null) {
      aOut.writeInt(CHARSXP);
      aOut.writeInt(-1);
      return;
    }
    var bytes = aValue.getBytes(UTF_8);
    aOut.writeInt(CHARSXP | (bytes.length == aValue.length() ? ASCII : UTF8));
    aOut.writeInt(bytes.length);
    aOut.write(bytes);
  }

}
