// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves: a small
// reader of the data frames in the files that R writes.
package net.ralsania.jrdata;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.jspecify.annotations.Nullable;

/**
 * Reads the data frames of .rds files (saveRDS) and .rda/.RData workspaces (save), gzip, bzip2,
 * xz or not compressed, in R's XDR serialization, versions 2 and 3. A workspace is a pairlist of
 * named objects, an .rds one unnamed object; objects that are no data frame are passed over.
 */
public final class JRData {

  // R's object types, and the codes that the serialization adds to them
  private static final int SYMSXP = 1, LISTSXP = 2, CLOSXP = 3, ENVSXP = 4, PROMSXP = 5;
  private static final int LANGSXP = 6, SPECIALSXP = 7, BUILTINSXP = 8, CHARSXP = 9, LGLSXP = 10;
  private static final int INTSXP = 13, REALSXP = 14, CPLXSXP = 15, STRSXP = 16, DOTSXP = 17;
  private static final int VECSXP = 19, EXPRSXP = 20, BCODESXP = 21, EXTPTRSXP = 22;
  private static final int WEAKREFSXP = 23, RAWSXP = 24, S4SXP = 25;
  private static final int ALTREP_SXP = 238, ATTRLISTSXP = 239, ATTRLANGSXP = 240;
  private static final int BASEENV_SXP = 241, EMPTYENV_SXP = 242, BCREPREF = 243, BCREPDEF = 244;
  private static final int PERSISTSXP = 247, PACKAGESXP = 248, NAMESPACESXP = 249;
  private static final int BASENAMESPACE_SXP = 250, MISSINGARG_SXP = 251, UNBOUNDVALUE_SXP = 252;
  private static final int GLOBALENV_SXP = 253, NILVALUE_SXP = 254, REFSXP = 255;
  private static final int HAS_ATTR = 1 << 9, HAS_TAG = 1 << 10, LATIN1 = 1 << 14;

  private final DataInputStream in;
  /** Symbols and environments, which later items refer to by their 1-based index. */
  private final List<RObject> refs = new ArrayList<>();

  private JRData(DataInputStream aIn) {
    in = aIn;
  }

  /**
   * All data frames of the file, in file order.
   */
  public static RDataResult read(InputStream aIn) throws IOException {
    return readTables(aIn, null);
  }

  public static RDataResult read(Path aPath) throws IOException {
    try (var in = Files.newInputStream(aPath)) {
      return read(in);
    }
  }

  /**
   * The data frame stored under the given object name; none when there is no such data frame.
   */
  public static RDataResult readTable(InputStream aIn, String aName) throws IOException {
    return readTables(aIn, aName);
  }

  /**
   * The data frames with their names, types, attributes, levels and row counts. The serialization
   * has no index to skip values by, so they are read as well.
   */
  public static RDataResult readMetadata(InputStream aIn) throws IOException {
    return read(aIn);
  }

  private static RDataResult readTables(InputStream aIn, @Nullable String aName) throws IOException {
    var in = new DataInputStream(new BufferedInputStream(decompress(aIn)));
    var head = new String(in.readNBytes(2), US_ASCII);
    boolean workspace = head.equals("RD");
    if (workspace) {
      var version = new String(in.readNBytes(3), US_ASCII);
      if (!version.equals("X2\n") && !version.equals("X3\n")) {
        throw new IOException("Unsupported R workspace format: RD" + version.trim());
      }
      head = new String(in.readNBytes(2), US_ASCII);
    }
    if (!head.equals("X\n")) {
      throw new IOException("Not an R data file in XDR format");
    }
    int version = in.readInt();
    in.readInt(); // the version of R that wrote it
    in.readInt(); // the oldest version of R that reads it
    if (version == 3) {
      in.readNBytes(in.readInt()); // the native encoding
    } else if (version != 2) {
      throw new IOException("Unsupported serialization version " + version);
    }
    var top = new JRData(in).readItem();
    var tables = new ArrayList<RDataTable>();
    if (workspace && top != null) {
      var objects = top.list();
      for (int i = 0; i < objects.size(); i++) {
        var name = top.tags.get(i);
        if ((aName == null || aName.equals(name)) && isDataFrame(objects.get(i))) {
          tables.add(toTable(name, objects.get(i)));
        }
      }
    } else if (!workspace && aName == null && isDataFrame(top)) {
      tables.add(toTable(null, top));
    }
    return new RDataResult(tables);
  }

  /**
   * The stream uncompressed, by the signature in its first bytes; without one it is plain.
   */
  private static InputStream decompress(InputStream aIn) throws IOException {
    var in = new BufferedInputStream(aIn);
    try {
      return new CompressorStreamFactory(true).createCompressorInputStream(in);
    } catch (CompressorException ex) {
      return in;
    }
  }

  // -------------------------------------------------------------------------
  // serialization
  // -------------------------------------------------------------------------

  private @Nullable RObject readItem() throws IOException {
    return readItem(in.readInt());
  }

  private @Nullable RObject readItem(int aFlags) throws IOException {
    int type = aFlags & 0xFF;
    RObject obj;
    switch (type) {
      case NILVALUE_SXP:
        return null;
      case BASEENV_SXP, EMPTYENV_SXP, BASENAMESPACE_SXP, MISSINGARG_SXP, UNBOUNDVALUE_SXP,
          GLOBALENV_SXP:
        return new RObject(type, null);
      case REFSXP:
        int ref = aFlags >>> 8;
        return refs.get((ref == 0 ? in.readInt() : ref) - 1);
      case SYMSXP:
        obj = new RObject(type, readItem().data);
        refs.add(obj);
        return obj;
      case PERSISTSXP, PACKAGESXP, NAMESPACESXP:
        in.readInt();
        obj = new RObject(type, readList());
        refs.add(obj);
        return obj;
      case ENVSXP:
        in.readInt(); // locked
        obj = new RObject(type, null);
        refs.add(obj);
        readItem(); // enclosure
        readItem(); // frame
        readItem(); // hash table
        obj.attributes = attributes(readItem());
        return obj;
      case LISTSXP, LANGSXP, CLOSXP, PROMSXP, DOTSXP:
        return readPairList(aFlags);
      case ALTREP_SXP:
        var info = readItem();
        obj = expandAltrep((String) info.list().get(0).data, readItem());
        obj.attributes = attributes(readItem());
        return obj;
      case EXTPTRSXP:
        obj = new RObject(type, null);
        refs.add(obj);
        readItem(); // protected value
        readItem(); // tag
        break;
      case WEAKREFSXP:
        obj = new RObject(type, null);
        refs.add(obj);
        break;
      case SPECIALSXP, BUILTINSXP:
        obj = new RObject(type, new String(in.readNBytes(in.readInt()), UTF_8));
        break;
      case CHARSXP:
        int len = in.readInt();
        obj = new RObject(type, len < 0 ? null
            : new String(in.readNBytes(len), (aFlags & LATIN1) != 0 ? ISO_8859_1 : UTF_8));
        break;
      case LGLSXP, INTSXP:
        var ints = new int[readLength()];
        for (int i = 0; i < ints.length; i++) {
          ints[i] = in.readInt();
        }
        obj = new RObject(type, ints);
        break;
      case REALSXP, CPLXSXP:
        var reals = new double[readLength() * (type == CPLXSXP ? 2 : 1)];
        for (int i = 0; i < reals.length; i++) {
          reals[i] = in.readDouble();
        }
        obj = new RObject(type, reals);
        break;
      case STRSXP:
        var strings = new String[readLength()];
        for (int i = 0; i < strings.length; i++) {
          strings[i] = (String) readItem().data;
        }
        obj = new RObject(type, strings);
        break;
      case VECSXP, EXPRSXP:
        obj = new RObject(type, readList());
        break;
      case RAWSXP:
        obj = new RObject(type, in.readNBytes(readLength()));
        break;
      case BCODESXP:
        in.readInt(); // the number of shared cells
        readByteCode();
        obj = new RObject(type, null);
        break;
      case S4SXP:
        obj = new RObject(type, null);
        break;
      default:
        throw new IOException("Unsupported R object type " + type);
    }
    if ((aFlags & HAS_ATTR) != 0) {
      obj.attributes = attributes(readItem());
    }
    return obj;
  }

  private int readLength() throws IOException {
    int len = in.readInt();
    if (len < 0) {
      throw new IOException("Long vectors are not supported");
    }
    return len;
  }

  private List<@Nullable RObject> readList() throws IOException {
    var list = new ArrayList<@Nullable RObject>();
    for (int i = readLength(); i > 0; i--) {
      list.add(readItem());
    }
    return list;
  }

  /**
   * A pairlist, call or closure: cell after cell while the rest is a pairlist, and then its end.
   * Each cell's value and tag are kept; only the first cell's attributes.
   */
  private RObject readPairList(int aFlags) throws IOException {
    var obj = new RObject(aFlags & 0xFF, new ArrayList<@Nullable RObject>());
    obj.tags = new ArrayList<>();
    int flags = aFlags;
    do {
      if ((flags & HAS_ATTR) != 0) {
        var attributes = attributes(readItem());
        if (obj.tags.isEmpty()) {
          obj.attributes = attributes;
        }
      }
      var tag = (flags & HAS_TAG) != 0 ? readItem() : null;
      obj.tags.add(tag != null && tag.type == SYMSXP ? (String) tag.data : null);
      obj.list().add(readItem());
      flags = in.readInt();
    } while ((flags & 0xFF) == LISTSXP);
    readItem(flags);
    return obj;
  }

  /**
   * Passes over compiled code: its code vector and its constants, calls among them written cell by
   * cell.
   */
  private void readByteCode() throws IOException {
    readItem();
    for (int i = in.readInt(); i > 0; i--) {
      int type = in.readInt();
      switch (type) {
        case BCODESXP -> readByteCode();
        case LANGSXP, LISTSXP, BCREPDEF, BCREPREF, ATTRLANGSXP, ATTRLISTSXP -> readByteCodeCell(type);
        default -> readItem();
      }
    }
  }

  private void readByteCodeCell(int aType) throws IOException {
    int type = aType;
    switch (type) {
      case BCREPREF -> in.readInt();
      case BCREPDEF, LANGSXP, LISTSXP, ATTRLANGSXP, ATTRLISTSXP -> {
        if (type == BCREPDEF) {
          in.readInt(); // its index among the shared cells
          type = in.readInt();
        }
        if (type == ATTRLANGSXP || type == ATTRLISTSXP) {
          readItem();
        }
        readItem(); // tag
        readByteCodeCell(in.readInt());
        readByteCodeCell(in.readInt());
      }
      default -> readItem();
    }
  }

  /**
   * The plain vector behind the compact and deferred forms that R 3.5 and newer write.
   */
  private static RObject expandAltrep(String aClass, @Nullable RObject aState) throws IOException {
    switch (aClass) {
      case "compact_intseq", "compact_realseq" -> {
        // the state is the length, the first value and the step
        var state = (double[]) aState.data;
        if (aClass.equals("compact_realseq")) {
          var values = new double[(int) state[0]];
          Arrays.setAll(values, i -> state[1] + i * state[2]);
          return new RObject(REALSXP, values);
        }
        var values = new int[(int) state[0]];
        Arrays.setAll(values, i -> (int) (state[1] + i * state[2]));
        return new RObject(INTSXP, values);
      }
      case "deferred_string" -> {
        // the state holds the numbers that as.character() is still to turn into strings
        var numbers = aState.list().get(0);
        if (numbers.data instanceof int[] ints) {
          var strings = new String[ints.length];
          Arrays.setAll(strings, i -> ints[i] == Integer.MIN_VALUE ? null : Integer.toString(ints[i]));
          return new RObject(STRSXP, strings);
        }
        var reals = (double[]) numbers.data;
        var strings = new String[reals.length];
        Arrays.setAll(strings, i -> realToString(reals[i]));
        return new RObject(STRSXP, strings);
      }
      default -> {
        // the wrap_* classes hold the wrapped vector first
        if (aClass.startsWith("wrap_")) {
          return aState.list().get(0);
        }
        throw new IOException("Unsupported ALTREP class " + aClass);
      }
    }
  }

  /**
   * A double as as.character() gives it: 15 significant digits, fixed or scientific notation,
   * whichever is shorter.
   */
  private static @Nullable String realToString(double aValue) {
    if (Double.isNaN(aValue)) {
      return Double.doubleToRawLongBits(aValue) == 0x7FF00000000007A2L ? null : "NaN";
    }
    if (Double.isInfinite(aValue)) {
      return aValue > 0 ? "Inf" : "-Inf";
    }
    var digits = new BigDecimal(aValue).round(new MathContext(15)).stripTrailingZeros();
    var fixed = digits.toPlainString();
    int exponent = digits.precision() - digits.scale() - 1;
    var mantissa = digits.movePointLeft(exponent).toPlainString();
    var scientific = mantissa + (exponent < 0 ? "e-" : "e+") + "%02d".formatted(Math.abs(exponent));
    return aValue == 0 || fixed.length() <= scientific.length() ? fixed : scientific;
  }

  private static Map<String, RObject> attributes(@Nullable RObject aPairList) {
    var attributes = new LinkedHashMap<String, RObject>();
    if (aPairList != null && aPairList.tags != null) {
      for (int i = 0; i < aPairList.tags.size(); i++) {
        attributes.put(aPairList.tags.get(i), aPairList.list().get(i));
      }
    }
    return attributes;
  }

  // -------------------------------------------------------------------------
  // data frames
  // -------------------------------------------------------------------------

  private static boolean isDataFrame(@Nullable RObject aObj) {
    return aObj != null && aObj.type == VECSXP && classOf(aObj).contains("data.frame");
  }

  private static List<String> classOf(RObject aObj) {
    var cls = aObj.attributes.get("class");
    return cls != null && cls.data instanceof String[] names ? Arrays.asList(names) : List.of();
  }

  private static RDataTable toTable(@Nullable String aName, RObject aFrame) throws IOException {
    var table = new RDataTable(aName);
    if (aFrame.attributes.get("label") instanceof RObject label
        && label.data instanceof String[] text && text.length > 0) {
      table.setLabel(text[0]);
    }
    var names = aFrame.attributes.get("names");
    var columns = aFrame.list();
    for (int i = 0; i < columns.size(); i++) {
      table.addColumn(toColumn(names != null ? ((String[]) names.data)[i] : null, columns.get(i)));
    }
    // row.names is c(NA, -n) in its compact form, else one name per row
    var rowNames = aFrame.attributes.get("row.names");
    if (rowNames != null && rowNames.data instanceof int[] rows) {
      table.setRowCount(rows.length == 2 && rows[0] == Integer.MIN_VALUE ? Math.abs(rows[1])
          : rows.length);
    } else if (rowNames != null && rowNames.data instanceof String[] rows) {
      table.setRowCount(rows.length);
    }
    return table;
  }

  private static RDataColumn toColumn(@Nullable String aName, @Nullable RObject aVector)
      throws IOException {
    var cls = aVector != null ? classOf(aVector) : List.<String>of();
    int type = aVector != null ? aVector.type : NILVALUE_SXP;
    RDataColumn col;
    switch (type) {
      case STRSXP -> {
        var values = (String[]) aVector.data;
        col = new RDataColumn(aName, RDataType.STRING, values.length);
        col.setStringValues(values);
      }
      case REALSXP -> {
        var values = (double[]) aVector.data;
        var kind = cls.contains("Date") ? RDataType.DATE
            : cls.contains("POSIXct") ? RDataType.TIMESTAMP : RDataType.REAL;
        col = new RDataColumn(aName, kind, values.length);
        col.setRealValues(values);
      }
      case INTSXP -> {
        var values = (int[]) aVector.data;
        col = new RDataColumn(aName, RDataType.INT32, values.length);
        col.setIntValues(values);
        if (cls.contains("factor")) {
          col.setFactorLevels(Arrays.asList((String[]) aVector.attributes.get("levels").data));
        }
      }
      case LGLSXP -> {
        var values = (int[]) aVector.data;
        col = new RDataColumn(aName, RDataType.LOGICAL, values.length);
        col.setLogicalValues(values);
      }
      case CPLXSXP -> {
        var values = (double[]) aVector.data;
        var real = new double[values.length / 2];
        var imaginary = new double[real.length];
        for (int i = 0; i < real.length; i++) {
          real[i] = values[2 * i];
          imaginary[i] = values[2 * i + 1];
        }
        col = new RDataColumn(aName, RDataType.COMPLEX, real.length);
        col.setComplexValues(real, imaginary);
      }
      default -> throw new IOException("Unsupported type " + type + " of column " + aName);
    }
    for (var attribute : aVector.attributes.entrySet()) {
      var value = attribute.getValue();
      col.putAttribute(attribute.getKey(), attribute.getKey().equals("class") ? cls : toJava(value));
    }
    return col;
  }

  /**
   * An attribute's value: a single string or number as itself, a longer vector as a list.
   */
  private static @Nullable Object toJava(@Nullable RObject aValue) {
    if (aValue == null) {
      return null;
    }
    List<?> values = switch (aValue.data) {
      case String[] strings -> Arrays.asList(strings);
      case int[] ints -> Arrays.stream(ints).boxed().toList();
      case double[] reals -> Arrays.stream(reals).boxed().toList();
      case null, default -> null;
    };
    if (values == null) {
      return aValue.data;
    }
    return values.size() == 1 ? values.get(0) : values;
  }

  /**
   * An object as read: its type; its data, an array, a string or a list of objects; the tags of
   * a pairlist's cells; its attributes by name.
   */
  private static final class RObject {

    private final int type;
    private final @Nullable Object data;
    private @Nullable List<@Nullable String> tags;
    private Map<String, RObject> attributes = Map.of();

    private RObject(int aType, @Nullable Object aData) {
      type = aType;
      data = aData;
    }

    @SuppressWarnings("unchecked")
    private List<@Nullable RObject> list() {
      return (List<@Nullable RObject>) data;
    }

  }

}
