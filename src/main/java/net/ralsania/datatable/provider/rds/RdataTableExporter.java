package net.ralsania.datatable.provider.rds;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.exporter.AbstractDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueComplex;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataCompression;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;
import net.ralsania.jrdata.writer.RDataWriter;

/**
 * Exports an {@link IDataTable} to an R data file (.rds, .rda, .rdata).
 *
 * <p>When exporting to {@code .rda} or {@code .rdata} workspace files, the {@code Append}
 * property can be enabled to append the exported dataset as a new table to an existing R
 * workspace. If append is enabled for the {@code .rds} format, the method fails with
 * {@link IOException}.
 *
 * <p>The underlying file is written via {@link RDataWriter#write(java.io.OutputStream, RDataTable)}
 * (single-table) or {@link RDataWriter#write(java.io.OutputStream, java.util.List)}
 * (multi-table for the workspace formats).
 *
 */
public class RdataTableExporter extends AbstractDataTableExporter {

  private static final System.Logger LOGGER = System.getLogger(RdataTableExporter.class.getName());

  /**
   * Compression algorithm applied to the output file.
   *
   * <ul>
   *   <li>{@code NONE} — no compression</li>
   *   <li>{@code GZIP} — standard gzip (default)</li>
   *   <li>{@code BZIP2} — bzip2</li>
   *   <li>{@code LZMA} — xz/LZMA</li>
   * </ul>
   */
  public static final Property COMPRESSION = Property.forOneOf(
      "Compression", "The compression algorithm to use for the output file.", "GZIP",
      new String[] {"NONE", "GZIP", "BZIP2", "LZMA"});

  /**
   * If {@code true}, append the exported table as a new table to an existing R
   * workspace file (.rda/.rdata). Only supported for workspace formats.
   */
  public static final Property APPEND = Property.forBoolean(
      "Append",
      "Append as a new table to an existing workspace file (.rda/.rdata) instead of replacing it.",
      false);

  private static final List<Property> PROPERTIES = List.of(COMPRESSION, APPEND);

  /**
   * Create a new {@code RdataTableExporter}.
   */
  public RdataTableExporter() {
    super(PROPERTIES);
  }

  @Override
  public List<Property> getExportProperties(FileInfo aInfo) {
    boolean workspace = RdataProviderSupplier.FI_RDATA.equals(aInfo)
        || RdataProviderSupplier.FI_RDA.equals(aInfo);

    if (workspace) {
      return this.getExportProperties();
    }
    // Hide the Append toggle for .rds (not supported).
    return this.getExportProperties().stream().filter(prop -> !APPEND.equals(prop)).toList();
  }

  @Override
  public void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties,
      Path aPath, int... aColumns)
      throws IOException {

    int[] cols = aColumns;
    // A null or empty column selection means export every column in metadata order.
    if (CDT.isEmptyOrNull(cols)) {
      cols = aTable.getMetaData().getAllColumns()
          .mapToInt(DataTableColumnMeta::getIndex).toArray();
    }

    // A null property map is treated as empty, so every property takes its declared default (GZIP,
    // no append).
    Map<Property, String> properties = aProperties != null ? aProperties : Collections.emptyMap();

    boolean append = this.getBooleanValue(APPEND, properties.get(APPEND));
    boolean isWorkspace = RdataProviderSupplier.FI_RDATA.equals(aInfo)
        || RdataProviderSupplier.FI_RDA.equals(aInfo);

    // This is checked before EXPORT_STARTED fires, so a rejected .rds append raises no progress
    // events.
    if (append && !isWorkspace) {
      throw new IOException(
          "Append is not supported for .rds files. Use .rda or .rdata instead.");
    }

    this.fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.EXPORT_STARTED, 0);

    try {
      // Check and collect existing tables for workspace append
      List<RDataTable> existingTables = null;
      // Existing tables are read before the output stream opens, because Files.newOutputStream
      // truncates the file. An empty or absent file is treated as a fresh workspace.
      if (isWorkspace && append
          && Files.exists(aPath)
          && Files.size(aPath) > 0) {
        existingTables = JRData.read(aPath).getTables();
      }

      // The name is made unique only when appending, so a normal workspace export always uses the
      // metadata name or "data" as it is.
      String tableName = this.resolveTableName(aTable, existingTables);
      RDataTable rTable = this.convertTable(aTable, tableName, cols);

      this.fireEventAndFailOnAbort(aTable, ExportProgressEvent.EventType.METADATA_EXPORTED, 0);

      RDataWriter writer = new RDataWriter();
      // The property value is passed straight to valueOf, so the allowed option strings must match
      // RDataCompression constant names exactly.
      writer.setCompression(
          RDataCompression.valueOf(this.getStringValue(COMPRESSION, properties.get(COMPRESSION))));

      // The target is overwritten in full even in append mode; existing tables are preserved only
      // by writing them back from memory, into a file beside the target that replaces it once
      // complete, so a failed append leaves the existing workspace as it was.
      Path target = existingTables != null
          ? aPath.resolveSibling(aPath.getFileName() + ".tmp") : aPath;
      try (OutputStream out = Files.newOutputStream(target)) {
        if (isWorkspace) {
          List<RDataTable> tables;
          if (existingTables != null) {
            tables = new ArrayList<>(existingTables);
            tables.add(rTable);
          } else {
            tables = List.of(rTable);
          }
          writer.write(out, tables);
        } else {
          writer.write(out, rTable);
        }
      } catch (IOException | RuntimeException ex) {
        if (target != aPath) {
          Files.deleteIfExists(target);
        }
        throw ex;
      }
      if (target != aPath) {
        Files.move(target, aPath, StandardCopyOption.REPLACE_EXISTING);
      }

      this.fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_DONE, aTable.getRowCount());
    } catch (IOException | RuntimeException ex) {
      this.fireEvent(aTable, ExportProgressEvent.EventType.EXPORT_FAILED, 0);
      throw ex;
    }
  }

  /**
   * Generate a unique table name within the workspace by appending a numeric suffix
   * if the requested name conflicts with an existing {@code RDataTable} name.
   *
   * @param aExisting existing tables from the workspace
   * @param aName     the requested name
   * @return a unique name guaranteed not to collide with any name in {@code aExisting}
   */
  private String uniqueTableName(List<RDataTable> aExisting, String aName) {
    Set<String> names = aExisting.stream().map(RDataTable::getName)
        .collect(Collectors.toSet());
    if (!names.contains(aName)) {
      return aName;
    }
    // Numbering starts at 2, so the first clash of "data" yields "data_2", then "data_3" and so
    // on, skipping any suffix already taken.
    int suffix = 2;
    while (names.contains(aName + "_" + suffix)) {
      suffix++;
    }
    return aName + "_" + suffix;
  }

  /**
   * Resolve the table name from metadata, falling back to "data" and applying
   * uniqueness against existing workspace tables if needed.
   */
  private String resolveTableName(IDataTable aTable, List<RDataTable> aExisting) {
    String tableName = aTable.getMetaData().getName();
    if (tableName == null || tableName.isEmpty()) {
      tableName = "data";
    }
    if (aExisting != null) {
      tableName = uniqueTableName(aExisting, tableName);
    }
    return tableName;
  }

  /**
   * Build an {@link RDataTable} from an {@link IDataTable}, using the selected
   * column subset. All rows are exported.
   *
   * @param aTable     the source data table
   * @param aTableName the name to assign to the resulting RDataTable
   * @param aColumns   indices of the columns to include in the export
   * @return a fully populated {@link RDataTable}
   */
  private RDataTable convertTable(IDataTable aTable, String aTableName, int... aColumns) {

    RDataTable rTable = new RDataTable(aTableName);

    // Copy table label
    String tableLabel = aTable.getMetaData().getLabel();
    if (tableLabel != null && !tableLabel.isEmpty()) {
      rTable.setLabel(tableLabel);
    }

    IDataTableColumnMeta[] columns = aTable.getMetaData().getColumns(aColumns)
        .toArray(IDataTableColumnMeta[]::new);
    // Row counts above Integer.MAX_VALUE do not fit the int cast; every column array is sized from
    // this value.
    int rowCount = (int) aTable.getRowCount();

    for (IDataTableColumnMeta colMeta : columns) {
      rTable.addColumn(convertColumn(aTable, colMeta, rowCount));
    }

    return rTable;
  }

  /**
   * Convert a single column. Routes the row-population step on the resolved
   * {@link RDataType}, but uses a string-vs-factor encoder for cases where
   * the source column's type is {@code STRING}.
   */
  private RDataColumn convertColumn(IDataTable aTable, IDataTableColumnMeta colMeta,
      int rowCount) {
    DataValueType dvType = colMeta.getType();
    String displayFormat = colMeta.getDisplayFormat();
    String nativeType = colMeta.getNativeType();
    int colIdx = colMeta.getIndex();

    RDataType rType = mapType(dvType, displayFormat, nativeType);

    // STRING columns: always go through the string-or-factor encoder.
    // If a STRING column resolves to INT32 we force factor encoding;
    // otherwise the encoder auto-detects low-cardinality columns and uses INTSXP+factor.
    boolean factorPreservation = dvType == DataValueType.STRING && rType == RDataType.INT32;
    if (dvType == DataValueType.STRING && (rType == RDataType.STRING || factorPreservation)) {
      return buildStringOrFactorColumn(aTable, colMeta, rowCount, factorPreservation);
    }

    // Build a placeholder column with the resolved R type, then populate values
    RDataColumn rCol = new RDataColumn(colMeta.getName(), rType, rowCount);
    applyLabel(rCol, colMeta);

    // The offset is nonzero only for DATE or TIMESTAMP columns with a SAS format, so the REAL
    // branch can pass 0 directly.
    double epochOffset = epochOffsetFor(rType, displayFormat);
    switch (rType) {
      case STRING:
        populateStringColumn(aTable, colIdx, rCol, rowCount);
        break;
      case REAL:
        populateRealColumn(aTable, colIdx, rCol, rowCount, 0.0);
        break;
      case DATE:
        populateRealColumn(aTable, colIdx, rCol, rowCount, epochOffset);
        break;
      case TIMESTAMP:
        populateRealColumn(aTable, colIdx, rCol, rowCount, epochOffset);
        break;
      case INT32:
        populateIntColumn(aTable, colIdx, rCol, rowCount);
        break;
      case LOGICAL:
        populateLogicalColumn(aTable, colIdx, rCol, rowCount);
        break;
      case COMPLEX:
        populateComplexColumn(aTable, colIdx, rCol, rowCount);
        break;
      default:
        // compatibility fallback
        populateStringColumn(aTable, colIdx, rCol, rowCount);
        break;
    }

    // Set timezone attribute on POSIXct columns
    if (rType == RDataType.TIMESTAMP && displayFormat != null) {
      String tz = extractTimezone(displayFormat);
      if (tz != null) {
        rCol.putAttribute("tzone", tz);
      }
    }

    return rCol;
  }

  /**
   * Return the SAS-epoch offset applied when converting a SAS-formatted
   * column to an R {@code Date} or {@code POSIXct} column. The offset is added
   * to stored values so the R representation holds days/seconds since
   * {@code 1970-01-01}.
   *
   * <p>For columns without a display format, or with the {@code Rdate}/{@code Rtimestamp*}
   * display formats, the offset is {@code 0} and the values are written as-is.
   *
   * @param rType         R data type assigned to the column
   * @param displayFormat the column's display format pattern
   * @return offset in days (for {@link RDataType#DATE}) or seconds (for
   *         {@link RDataType#TIMESTAMP}); {@code 0} when no shift is needed
   */
  private static double epochOffsetFor(RDataType rType, String displayFormat) {
    if (displayFormat == null) {
      return 0.0;
    }
    if (displayFormat.equals("Rdate") || displayFormat.startsWith("Rtimestamp")) {
      return 0.0; // native R value — already Unix-epoch space
    }
    if (isSasDateFormat(displayFormat) && rType == RDataType.DATE) {
      // 3653 days lie between 1960-01-01 and 1970-01-01 (ten years including the leap years 1960,
      // 1964 and 1968), so SAS day 3653 becomes R day 0.
      return -3653.0; // SAS epoch (1960-01-01) → Unix epoch (1970-01-01)
    }
    if (isSasDateTimeFormat(displayFormat) && rType == RDataType.TIMESTAMP) {
      // This is the same 3653-day shift in seconds: 3653 × 86400 = 315,532,800.
      return -315_532_800.0;
    }
    return 0.0;
  }

  /**
   * Build a STRING or INTSXP+factor column. Decides encoding by inspecting
   * cardinality when the source column did not explicitly opt into a factor.
   */
  private RDataColumn buildStringOrFactorColumn(IDataTable aTable,
      IDataTableColumnMeta colMeta, int rowCount, boolean forceFactor) {
    int colIdx = colMeta.getIndex();
    String[] values = collectStrings(aTable, colIdx, rowCount);

    if (forceFactor || shouldEncodeAsFactor(values, rowCount)) {
      List<String> levels = collectFactorLevels(values);
      // Levels are empty only when every value is null. That can happen under forceFactor; the
      // column then falls back to a plain character vector of NAs.
      if (!levels.isEmpty()) {
        return buildFactorColumn(colMeta, values, levels, rowCount);
      }
    }

    RDataColumn rCol = new RDataColumn(colMeta.getName(), RDataType.STRING, rowCount);
    applyLabel(rCol, colMeta);
    rCol.setStringValues(values);
    return rCol;
  }

  private static String[] collectStrings(IDataTable aTable, int colIdx, int rowCount) {
    String[] values = new String[rowCount];
    for (int r = 0; r < rowCount; r++) {
      values[r] = extractString(aTable.getRow(r).getValue(colIdx));
    }
    return values;
  }

  /**
   * Decide factor encoding for a string column when not forced. A column is
   * factor-encoded when it has at least two rows, at least one non-null value,
   * and twice its number of distinct non-null values is less than the row count.
   */
  private static boolean shouldEncodeAsFactor(String[] values, int rowCount) {
    if (rowCount < 2) {
      return false;
    }
    Set<String> unique = new HashSet<>();
    for (String v : values) {
      if (v != null) {
        unique.add(v);
      }
    }
    int uniqueCount = unique.size();
    if (uniqueCount == 0) {
      return false;
    }
    // For example, 10 rows with 4 distinct values gives 8 < 10, so the column becomes a factor; 5
    // distinct values gives 10, so it stays character.
    return uniqueCount * 2 < rowCount;
  }

  /** Sorted list of distinct non-null values used as factor levels. */
  private static List<String> collectFactorLevels(String[] values) {
    // TreeSet gives lexicographic level order, which matches R's default factor level sorting for
    // plain character data.
    Set<String> distinct = new TreeSet<>();
    for (String v : values) {
      if (v != null) {
        distinct.add(v);
      }
    }
    return new ArrayList<>(distinct);
  }

  /** Apply factor levels: INT32 placeholder → setIntValues(codes) + setFactorLevels(levels). */
  private RDataColumn buildFactorColumn(IDataTableColumnMeta colMeta, String[] values,
      List<String> levels, int rowCount) {
    Map<String, Integer> indexByLevel = HashMap.newHashMap(levels.size());
    for (int i = 0; i < levels.size(); i++) {
      indexByLevel.put(levels.get(i), i + 1);
    }
    int[] codes = new int[rowCount];
    for (int r = 0; r < rowCount; r++) {
      String v = values[r];
      // Codes are 1-based because R factor codes index levels from 1; a null row gets
      // Integer.MIN_VALUE, which R reads as NA. The lookup cannot miss, since every non-null value
      // was collected into the levels.
      codes[r] = (v == null) ? Integer.MIN_VALUE : indexByLevel.get(v);
    }
    RDataColumn rCol = new RDataColumn(colMeta.getName(), RDataType.INT32, rowCount);
    applyLabel(rCol, colMeta);
    rCol.setIntValues(codes);
    rCol.setFactorLevels(levels);
    return rCol;
  }

  /** Apply non-empty label from {@link IDataTableColumnMeta#getLabel()} to a column. */
  private static void applyLabel(RDataColumn rCol, IDataTableColumnMeta colMeta) {
    String label = colMeta.getLabel();
    if (label != null && !label.isEmpty()) {
      rCol.setLabel(label);
    }
  }

  /**
   * Populate a STRING column from row data. Missing values are stored as
   * {@code null} strings.
   *
   * @param aTable   the source data table
   * @param aColIdx  column index
   * @param aRCol    the RDataColumn to populate
   * @param aRows    total row count
   */
  private void populateStringColumn(IDataTable aTable, int aColIdx, RDataColumn aRCol,
      int aRows) {
    aRCol.setStringValues(collectStrings(aTable, aColIdx, aRows));
  }

  /**
   * Populate a REAL (or DATE/TIMESTAMP) column, adding {@code aEpochOffset}
   * to non-missing values so the R representation holds the standard Unix/R
   * epoch value. Missing values are preserved as {@link RDataWriter#NA_REAL}.
   *
   * @param aTable       the source data table
   * @param aColIdx      column index
   * @param aRCol        the RDataColumn to populate
   * @param aRows        total row count
   * @param aEpochOffset value to add to each non-missing value
   */
  private void populateRealColumn(IDataTable aTable, int aColIdx, RDataColumn aRCol,
      int aRows, double aEpochOffset) {
    double[] values = new double[aRows];
    for (int r = 0; r < aRows; r++) {
      Object raw = aTable.getRow(r).getValue(aColIdx);
      double v = extractDouble(raw);
      // Only epoch-shift non-missing values when an offset applies
      if (Double.compare(aEpochOffset, 0.0) != 0 && Double.compare(v, RDataWriter.NA_REAL) != 0
          && !Double.isNaN(v)) {
        v += aEpochOffset;
      }
      values[r] = v;
    }
    aRCol.setRealValues(values);
  }

  /**
   * Populate an INT32 column. Missing values are represented by
   * {@code Integer.MIN_VALUE}. Values outside
   * {@code [-Integer.MAX_VALUE, Integer.MAX_VALUE]} are converted to NA.
   * A summary warning is logged after the column finishes when the overflow
   * count is greater than zero.
   *
   * @param aTable   the source data table
   * @param aColIdx  column index
   * @param aRCol    the RDataColumn to populate
   * @param aRows    total row count
   */
  private void populateIntColumn(IDataTable aTable, int aColIdx, RDataColumn aRCol,
      int aRows) {
    int[] values = new int[aRows];
    int overflowCount = 0;
    long firstOverflowValue = 0L;
    for (int r = 0; r < aRows; r++) {
      Object raw = aTable.getRow(r).getValue(aColIdx);
      ExtractedInt res = extractIntWithOverflow(raw);
      values[r] = res.value;
      if (res.overflowed) {
        // Only the first offending value is kept, so a column with many overflows still produces
        // one warning line.
        if (overflowCount == 0) {
          firstOverflowValue = res.overflowingValue;
        }
        overflowCount++;
      }
    }
    if (overflowCount > 0) {
      String colName = aTable.getMetaData().getColumn(aColIdx).getName();
      LOGGER.log(System.Logger.Level.WARNING,
          "RData column '%s' (index %d): %d value(s) out of int32 range silently converted to NA (first overflow: %d). Source data wider than R's 32-bit integer type is lost on .rds export."
              .formatted(colName, aColIdx, overflowCount, firstOverflowValue));
    }
    aRCol.setIntValues(values);
  }

  /**
   * Result container for {@link #extractIntWithOverflow(Object)}.
   *
   * @param value            int32 value for the row, or {@code Integer.MIN_VALUE} when
   *                         out of range or missing
   * @param overflowed       {@code true} when the source value lies outside
   *                         {@code [-Integer.MAX_VALUE, Integer.MAX_VALUE]}
   * @param overflowingValue representative source value for diagnostics; meaningless
   *                         when {@code overflowed == false}
   */
  private record ExtractedInt(int value, boolean overflowed, long overflowingValue) {
  }

  /**
   * Coerce a row value to {@code int32} with overflow tracking. Out-of-range values
   * and missing collapse to {@code Integer.MIN_VALUE} (NA); the
   * caller aggregates per-column overflow stats for a single summary warning.
   */
  private static ExtractedInt extractIntWithOverflow(Object raw) {
    Object unwrapped = raw;
    if (unwrapped instanceof IDataValue dv) {
      if (dv.isMissingOrInvalid()) {
        return new ExtractedInt(Integer.MIN_VALUE, false, 0L);
      }
      unwrapped = dv.getValue();
    }
    if (unwrapped == null || unwrapped instanceof MissingValue) {
      return new ExtractedInt(Integer.MIN_VALUE, false, 0L);
    }
    if (unwrapped instanceof Number n) {
      long val = n.longValue();
      // The range is symmetric, so Integer.MIN_VALUE itself counts as overflow: R reserves that
      // bit pattern as integer NA, so a real value of -2147483648 cannot be stored.
      if (val > Integer.MAX_VALUE || val < -Integer.MAX_VALUE) {
        return new ExtractedInt(Integer.MIN_VALUE, true, val);
      }
      return new ExtractedInt((int) val, false, 0L);
    }
    return new ExtractedInt(Integer.MIN_VALUE, false, 0L);
  }

  /**
   * Populate a LOGICAL column. {@code true} → 1, {@code false} → 0,
   * missing → {@code MIN_VALUE} (NA encoding for logicals).
   *
   * @param aTable   the source data table
   * @param aColIdx  column index
   * @param aRCol    the RDataColumn to populate
   * @param aRows    total row count
   */
  private void populateLogicalColumn(IDataTable aTable, int aColIdx, RDataColumn aRCol,
      int aRows) {
    int[] values = new int[aRows];
    for (int r = 0; r < aRows; r++) {
      Object raw = aTable.getRow(r).getValue(aColIdx);
      values[r] = extractLogical(raw);
    }
    aRCol.setLogicalValues(values);
  }

  /**
   * Populate a COMPLEX column. Stores real and imaginary parts in parallel arrays.
   * Missing values store {@link RDataWriter#NA_REAL} in both components.
   *
   * @param aTable   the source data table
   * @param aColIdx  column index
   * @param aRCol    the RDataColumn to populate
   * @param aRows    total row count
   */
  private void populateComplexColumn(IDataTable aTable, int aColIdx, RDataColumn aRCol,
      int aRows) {
    double[] real = new double[aRows];
    double[] imag = new double[aRows];
    for (int r = 0; r < aRows; r++) {
      Object raw = aTable.getRow(r).getValue(aColIdx);
      extractComplex(raw, real, imag, r);
    }
    aRCol.setComplexValues(real, imag);
  }

  /**
   * Map a data table value type plus optional display format to an R data type.
   *
   * <p>Temporal display formats and native types take priority over the primitive
   * {@link DataValueType}. Otherwise the type is mapped via the
   * {@link DataValueType}-keyed switch; unknown types map to {@code STRING}.
   *
   * @param dvType        the column value type
   * @param displayFormat the column display format pattern (may be {@code null})
   * @param nativeType    the column's native type name (may be {@code null})
   * @return the corresponding R data type
   */
  private static RDataType mapType(DataValueType dvType, String displayFormat,
      String nativeType) {
    // Display format takes priority for temporal columns (needed for SAS dates/datetimes
    // where the display format identifies the actual temporal type)
    if (displayFormat != null) {
      if (displayFormat.equals("Rdate")) {
        return RDataType.DATE;
      }
      if (displayFormat.startsWith("Rtimestamp")) {
        return RDataType.TIMESTAMP;
      }
      // The datetime test must come before the date test because "DATETIME" also starts with
      // "DATE"; isSasDateFormat excludes it too, so the order is doubly guarded.
      if (isSasDateTimeFormat(displayFormat)) {
        return RDataType.TIMESTAMP;
      }
      if (isSasDateFormat(displayFormat)) {
        return RDataType.DATE;
      }
    }
    // nativeType takes priority over the primitive value type
    if (nativeType != null) {
      switch (nativeType) {
        case "DATE":
          return RDataType.DATE;
        case "TIMESTAMP":
          return RDataType.TIMESTAMP;
        case "INT32":
          return RDataType.INT32;
        case "LOGICAL":
          return RDataType.LOGICAL;
        case "COMPLEX":
          return RDataType.COMPLEX;
        default:
          break;
      }
    }
    // Primitive type identifies the R-vector type directly.
    switch (dvType) {
      case STRING:
        return RDataType.STRING;
      case LONG:
        return RDataType.INT32;
      case DOUBLE:
        return RDataType.REAL;
      case BOOLEAN:
        return RDataType.LOGICAL;
      case COMPLEX:
        return RDataType.COMPLEX;
      default:
        return RDataType.STRING;
    }
  }

  /**
   * Extract a string value from a raw row value. {@link MissingValue}
   * instances and missing data values collapse to {@code null}.
   *
   * @param raw raw value from {@link net.ralsania.datatable.IDataTableRow#getValue(int)}
   * @return string representation, or {@code null} for missing/null
   */
  private static String extractString(Object raw) {
    if (raw == null || raw instanceof MissingValue) {
      return null;
    }
    if (raw instanceof IDataValue dv) {
      if (dv.isMissingOrInvalid()) {
        return null;
      }
      Object val = dv.getValue();
      return val != null ? val.toString() : null;
    }
    return raw.toString();
  }

  /**
   * Extract a numeric value as double; returns {@link RDataWriter#NA_REAL} for
   * missing or non-numeric input.
   *
   * @param raw raw value
   * @return double representation, or NA_REAL for missing
   */
  private static double extractDouble(Object raw) {
    if (raw == null || raw instanceof MissingValue) {
      return RDataWriter.NA_REAL;
    }
    if (raw instanceof IDataValue dv) {
      if (dv.isMissingOrInvalid()) {
        return RDataWriter.NA_REAL;
      }
      raw = dv.getValue();
    }
    if (raw instanceof Number n) {
      return n.doubleValue();
    }
    return RDataWriter.NA_REAL;
  }

  /**
   * Extract a logical value as int (1=true, 0=false, MIN_VALUE=NA).
   *
   * @param raw raw value
   * @return logical int representation
   */
  private static int extractLogical(Object raw) {
    if (raw == null || raw instanceof MissingValue) {
      return Integer.MIN_VALUE; // NA literal
    }
    if (raw instanceof IDataValue dv) {
      if (dv.isMissingOrInvalid()) {
        return Integer.MIN_VALUE;
      }
      raw = dv.getValue();
    }
    if (raw instanceof Boolean b) {
      return Boolean.TRUE.equals(b) ? 1 : 0;
    }
    if (raw instanceof Number n) {
      int val = n.intValue();
      // A numeric Integer.MIN_VALUE is kept as NA; any other nonzero number becomes TRUE. intValue
      // truncates, so 0.5 maps to FALSE.
      if (val == Integer.MIN_VALUE) {
        return Integer.MIN_VALUE; // NA = INT_MIN
      }
      return val != 0 ? 1 : 0;
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Extract complex real and imaginary parts from a row value.
   * If the value is not a {@link DataValueComplex}, NA is stored for both parts.
   *
   * @param raw       raw value
   * @param real      real part array
   * @param imag      imaginary part array
   * @param idx       array index
   */
  private static void extractComplex(Object raw, double[] real, double[] imag, int idx) {
    if (raw == null || raw instanceof MissingValue) {
      real[idx] = RDataWriter.NA_REAL;
      imag[idx] = RDataWriter.NA_REAL;
      return;
    }
    // This check must precede the generic IDataValue check below, which treats every non-missing
    // value that is not a DataValueComplex as NA.
    if (raw instanceof DataValueComplex dvc) {
      if (dvc.isMissingOrInvalid()) {
        real[idx] = RDataWriter.NA_REAL;
        imag[idx] = RDataWriter.NA_REAL;
        return;
      }
      ComplexValue cv = dvc.getValue();
      real[idx] = cv.real();
      imag[idx] = cv.imaginary();
      return;
    }
    if (raw instanceof IDataValue dv && dv.isMissingOrInvalid()) {
      real[idx] = RDataWriter.NA_REAL;
      imag[idx] = RDataWriter.NA_REAL;
      return;
    }
    // Fallback: any other value is stored as NA in both parts
    real[idx] = RDataWriter.NA_REAL;
    imag[idx] = RDataWriter.NA_REAL;
  }

  /** Regex to parse timezone from Rtimestamp[TZ] display format. */
  private static final Pattern RTIMESTAMP_TZ_PATTERN = Pattern.compile("Rtimestamp\\s*\\[(.+)\\]");

  /**
   * Extract timezone name from Rtimestamp[TZ] display format.
   *
   * @param displayFormat the display format string
   * @return timezone name, or null if not present
   */
  private static String extractTimezone(String displayFormat) {
    if (displayFormat == null) {
      return null;
    }
    Matcher m = RTIMESTAMP_TZ_PATTERN.matcher(displayFormat);
    if (m.matches()) {
      return m.group(1);
    }
    return null;
  }

  /**
   * Check if a SAS display format represents a datetime column.
   *
   * @param displayFormat the display format pattern
   * @return true if it looks like a SAS datetime format (DATETIME*, E8601DT*, B8601DT*, IS8601DT*)
   */
  static boolean isSasDateTimeFormat(String displayFormat) {
    if (displayFormat == null) {
      return false;
    }
    String f = displayFormat.toUpperCase(Locale.ROOT);
    return f.startsWith("DATETIME") || f.startsWith("E8601DT") || f.startsWith("B8601DT")
        || f.startsWith("IS8601DT");
  }

  /**
   * Check if a SAS display format represents a date column.
   *
   * @param displayFormat the display format pattern
   * @return true if it looks like a SAS date format (DATE*, YYMMDD*, DDMMYY*, MMDDYY*, E8601DA*, B8601DA*, IS8601DA*)
   */
  static boolean isSasDateFormat(String displayFormat) {
    if (displayFormat == null) {
      return false;
    }
    String f = displayFormat.toUpperCase(Locale.ROOT);
    // Without this check every DATETIME format would also match the "DATE" prefix below.
    if (f.startsWith("DATETIME")) {
      return false;
    }
    return f.startsWith("DATE") || f.startsWith("YYMMDD") || f.startsWith("DDMMYY")
        || f.startsWith("MMDDYY") || f.startsWith("E8601DA") || f.startsWith("B8601DA")
        || f.startsWith("IS8601DA");
  }
}
