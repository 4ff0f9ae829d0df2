/*
 * Reads R data files through JRData and turns one stored object into a column-cached data table,
 * or into its metadata alone. The object is chosen by name, taken either from a library member or
 * from the URI's '#objectName' fragment; without a name the first table is used. mapRTable builds
 * the metadata first, then fills one cached column per R column in parallel tasks, with copyData
 * choosing a copy routine by the R column type. Progress events mark start, metadata, each
 * finished column and completion. Every failure is reported as an IOException through
 * unwrapIOException, after a LOADING_FAILED event on the loading paths.
 */
package net.ralsania.datatable.provider.rds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.AbstractDataTableProvider;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.provider.rds.library.RDataLibraryMember;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueComplex;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataColumn;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;
import net.ralsania.jrdata.model.RDataType;

import org.jspecify.annotations.Nullable;

public class RdataTableProvider extends AbstractDataTableProvider {

    private static final System.Logger LOGGER = System.getLogger(RdataTableProvider.class.getName());

    /**
     * Returns the supplier's shared list, so this provider and its supplier advertise the same
     * rdata, rda and rds file infos.
     */
    public List<FileInfo> getSupportedFileInfos() {
        return RdataProviderSupplier.FIS;
    }

    @Override
    public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
        // Only members from an R data library are handled here; any other member falls through to
        // the inherited implementation.
        if (aMember instanceof RDataLibraryMember rdm) {
            fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.LOADING_STARTED, 0, 0);
            try {
                var name = rdm.getTable().getName();
                // readTable selects the object by name, so a member without a name cannot be
                // loaded and fails before the file is opened.
                if (name == null) {
                    throw new IOException("Cannot load unnamed RData table from: " + rdm.getUri());
                }
                // The stream is opened on the library's URI, which is the whole file; the member's
                // own URI is used only in messages and as the table URI.
                try (var in = rdm.getLibrary().getUri().toURL().openStream()) {
                    var result = JRData.readTable(in, name);
                    var table = result.getFirstTable();
                    if (table == null) {
                        throw new IOException("No table found in RData file: " + rdm.getUri());
                    }
                    return mapRTable(rdm.getUri(), table);
                }
            } catch (IOException | RuntimeException ex) {
                // The failure event is guarded so that an exception thrown while firing it is
                // attached as suppressed and does not replace the original error.
                try {
                    fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0);
                } catch (RuntimeException evtEx) {
                    ex.addSuppressed(evtEx);
                }
                // unwrapIOException never returns normally; the leading throw only lets this
                // branch end without a return statement.
                throw unwrapIOException(ex);
            }
        }
        return super.provide(aMember, aFileInfo);
    }

    @Override
    public IDataTable provide(URI aURI, @Nullable FileInfo aFileInfo) throws IOException {
        fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.LOADING_STARTED, 0, 0);
        try {
            try (var in = aURI.toURL().openStream()) {
                RDataResult result;
                // if a '#objectName' fragment is present in the URI, read only this named object;
                // otherwise all objects are parsed and the first table is returned
                var fragment = aURI.getFragment();
                // For example, file:/data/x.rda#iris reads only the object named iris, while
                // file:/data/x.rda parses every object and keeps the first table.
                if (CDT.isBlankOrNull(fragment)) {
                    result = JRData.read(in);
                } else {
                    result = JRData.readTable(in, fragment);
                }
                var table = requireTable(result.getFirstTable(), aURI);
                return mapRTable(aURI, table);
            }
        } catch (IOException | RuntimeException ex) {
            try {
                fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_FAILED, 0, 0);
            } catch (RuntimeException evtEx) {
                ex.addSuppressed(evtEx);
            }
            throw unwrapIOException(ex);
        }
    }

    /**
     * Reads only metadata, so no column data is copied and no loading events are fired on this
     * path.
     */
    public DataTableMeta provideMetaData(URI aURI, @Nullable FileInfo aFileInfo) throws IOException {
        try {
            try (var in = aURI.toURL().openStream()) {
                var result = JRData.readMetadata(in);
                // if a '#objectName' fragment is present, select only this named object
                var fragment = aURI.getFragment();
                RDataTable table;
                if (CDT.isBlankOrNull(fragment)) {
                    table = result.getFirstTable();
                } else {
                    // The fragment must equal an object name exactly; when no object matches,
                    // requireTable turns the resulting null into an IOException.
                    table = result.getTables().stream()
                            .filter(t -> fragment.equals(t.getName()))
                            .findFirst().orElse(null);
                }
                return buildMetadata(aURI, requireTable(table, aURI));
            }
        } catch (IOException | RuntimeException ex) {
            throw unwrapIOException(ex);
        }
    }

    private static RDataTable requireTable(@Nullable RDataTable aTable, URI aUri) throws IOException {
        if (aTable == null) {
            throw new IOException("No table found in RData file: " + aUri);
        }
        return aTable;
    }

    @Override
    public DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
        // Metadata for a library member is found by searching the file's metadata for the member's
        // table name, rather than by reading the object itself.
        if (aMember instanceof RDataLibraryMember rdm) {
            var tableName = rdm.getTable().getName();
            if (tableName == null) {
                throw new IOException("Cannot load unnamed RData table from: " + rdm.getUri());
            }
            try {
                try (var in = rdm.getLibrary().getUri().toURL().openStream()) {
                    var result = JRData.readMetadata(in);
                    var table = result.getTables().stream()
                            .filter(t -> tableName.equals(t.getName()))
                            .findFirst().orElse(null);
                    if (table == null) {
                        // The message names the library URI because that file is what was
                        // searched.
                        throw new IOException("No table '" + tableName + "' found in RData file: " + rdm.getLibrary().getUri());
                    }
                    // The member's URI is passed so that the metadata's table URI points at the
                    // member and not at the whole file.
                    return buildMetadata(rdm.getUri(), table);
                }
            } catch (IOException | RuntimeException ex) {
                throw unwrapIOException(ex);
            }
        }
        return super.provideMetaData(aMember, aFileInfo);
    }

    // -------------------------------------------------------------------------
    // table mapping
    // -------------------------------------------------------------------------

    public IDataTable mapRTable(URI aUri, RDataTable aTable) throws IOException {
        // Columns are created from the metadata, so cols[i] must line up with aTable.getColumn(i);
        // buildMetadata adds the columns in that same index order.
        var meta = buildMetadata(aUri, aTable);
        var cols = createCachedColumns(meta);
        fireProgressEventOrAbort(null, LoadingProgressEvent.EventType.METADATA_LOADED, 0, 0);
        // Atomic because columns finish on different threads and each one bumps the count.
        var colsLoaded = new AtomicInteger(0);
        // runAsync without an executor runs each column copy on the common fork-join pool, one
        // task per column index.
        var futures = IntStream.range(0, cols.length)
                .mapToObj(idx -> CompletableFuture.runAsync(() -> {
                    var rc = aTable.getColumn(idx);
                    var cc = cols[idx];
                    try {
                        copyData(rc, cc);
                        // The R column's row count is passed when a column is finished.
                        cc.complete(rc.getRowCount());
                    } catch (IOException ex) {
                        // The task cannot throw a checked exception, so the IOException is
                        // wrapped; join then raises a CompletionException whose cause chain still
                        // holds it, and unwrapIOException in the callers finds it there.
                        throw new UncheckedIOException(ex);
                    }
                    var loaded = colsLoaded.incrementAndGet();
                    // The count reflects finishing order, not column order: whichever column
                    // finishes third reports 3, whatever its index.
                    fireProgressEvent(null, LoadingProgressEvent.EventType.COLUMN_LOADED, rc.getRowCount(), loaded);
                }))
                .toArray(CompletableFuture[]::new);
        // Blocks until every column task has ended; a single failed column makes join throw, and
        // the failure propagates to the caller.
        CompletableFuture.allOf(futures).join();
        var dataTable = new ColumnCachedDataTable(meta, cols);
        // Fired only after all columns are complete, with the table's row count and the number of
        // columns loaded.
        fireProgressEvent(null, LoadingProgressEvent.EventType.LOADING_DONE, aTable.getRowCount(), colsLoaded.get());
        return dataTable;
    }

    protected void copyData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) throws IOException {
        // INT32 covers both plain integers and factors, so the isFactor flag picks between level
        // labels and raw numbers.
        switch (aRColumn.getType()) {
            case STRING -> copyStringData(aRColumn, aCachedColumn);
            case REAL -> copyRealData(aRColumn, aCachedColumn);
            case INT32 -> {
                if (aRColumn.isFactor()) {
                    copyFactorData(aRColumn, aCachedColumn);
                } else {
                    copyIntData(aRColumn, aCachedColumn);
                }
            }
            case LOGICAL -> copyLogicalData(aRColumn, aCachedColumn);
            case DATE -> copyDateData(aRColumn, aCachedColumn);
            case TIMESTAMP -> copyTimestampData(aRColumn, aCachedColumn);
            case COMPLEX -> copyComplexData(aRColumn, aCachedColumn);
            // Any other R type fails the column's task, and through it the whole load.
            default -> throw new IOException("Not implemented for " + aRColumn.getType());
        }
    }

    protected void copyStringData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        var vals = Objects.requireNonNull(aRColumn.getStringValues(), "STRING column has no string values");
        for (var i = 0; i < vals.length; i++) {
            var val = vals[i];
            // A null string is R's NA; every other string is interned, so repeated values share
            // one instance.
            if (val == null) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(CDT.intern(val));
            }
        }
    }

    protected void copyRealData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        var vals = Objects.requireNonNull(aRColumn.getRealValues(), "REAL column has no real values");
        for (var i = 0; i < vals.length; i++) {
            var val = vals[i];
            // Any NaN becomes NA here, so R's NA and NaN are not told apart.
            if (Double.isNaN(val)) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(val);
            }
        }
    }

    protected void copyIntData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        var vals = Objects.requireNonNull(aRColumn.getIntValues(), "INT32 column has no int values");
        for (var i = 0; i < vals.length; i++) {
            var val = vals[i];
            // Integer.MIN_VALUE is the bit pattern R uses for an integer NA.
            if (val == Integer.MIN_VALUE) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(val);
            }
        }
    }

    protected void copyComplexData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        var valsImag = Objects.requireNonNull(aRColumn.getComplexImaginary(), "COMPLEX column has no imaginary values");
        var valsReal = Objects.requireNonNull(aRColumn.getComplexReal(), "COMPLEX column has no real values");
        // Both arrays are indexed by the imaginary array's length. A value counts as missing only
        // when both parts are NaN, and it maps to MIS rather than NA; a value with a single NaN
        // part is kept as a complex number.
        for (var i = 0; i < valsImag.length; i++) {
            var valImag = valsImag[i];
            var valReal = valsReal[i];
            if (Double.isNaN(valImag) && Double.isNaN(valReal)) {
                aCachedColumn.addElement(MissingValue.MIS);
            } else {
                aCachedColumn.addElement(new DataValueComplex(new ComplexValue(valReal, valImag)));
            }
        }
    }

    protected void copyFactorData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        // R factors are stored as 1-based indices into the factor levels
        var vals = Objects.requireNonNull(aRColumn.getIntValues(), "factor column has no int values");
        // Levels are interned once before the loop, so every row that uses the same level shares
        // one string.
        var factorVals = Objects.requireNonNull(aRColumn.getFactorLevels(), "factor column has no levels").stream()
                .map(CDT::intern)
                .toList();
        for (var i = 0; i < vals.length; i++) {
            // For example, with levels [a, b, c], a stored 2 gives index 1 and the label b; a
            // stored 0, 4 or Integer.MIN_VALUE falls outside the range and becomes MIS.
            var factorIndex = vals[i] - 1;
            if (factorIndex >= 0 && factorVals.size() > factorIndex) {
                aCachedColumn.addElement(factorVals.get(factorIndex));
            } else {
                // indices outside the levels (including NA) are mapped to MIS
                aCachedColumn.addElement(MissingValue.MIS);
            }
        }
    }

    protected void copyLogicalData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        // logical values: 0=false, 1=true, Integer.MIN_VALUE=NA
        var vals = Objects.requireNonNull(aRColumn.getLogicalValues(), "LOGICAL column has no logical values");
        for (var i = 0; i < vals.length; i++) {
            var val = vals[i];
            if (val == Integer.MIN_VALUE) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                // The int 0 or 1 is stored as it is, even though mapType gives logical columns the
                // BOOLEAN type.
                aCachedColumn.addElement(val);
            }
        }
    }

    protected void copyTimestampData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        var vals = Objects.requireNonNull(aRColumn.getTimestampValues(), "TIMESTAMP column has no values");
        for (var i = 0; i < vals.length; i++) {
            var val = vals[i];
            // NA_REAL is a NaN bit pattern, so it is detected via isNaN
            if (Double.isNaN(val)) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(val);
            }
        }
    }

    protected void copyDateData(RDataColumn aRColumn, CachedDataTableColumn aCachedColumn) {
        var vals = Objects.requireNonNull(aRColumn.getDateValues(), "DATE column has no values");
        for (var i = 0; i < vals.length; i++) {
            var val = vals[i];
            if (Double.isNaN(val)) {
                aCachedColumn.addElement(MissingValue.NA);
            } else {
                aCachedColumn.addElement(val);
            }
        }
    }

    // -------------------------------------------------------------------------
    // metadata
    // -------------------------------------------------------------------------

    public DataTableMeta buildMetadata(URI aURI, RDataTable aTable) {
        // Starts from the provider's inherited metadata field, then fills in table, format and
        // column details.
        var dtms = new DataTableMetaSupport(metadata);
        // the full uri is kept including any #fragment, which selects the object within the file
        dtms.setTable(aURI, aTable.getName());
        // All three extensions, rdata, rda and rds, are reported as the same RDATA format.
        dtms.setFileFormat("RDATA", null);
        for (var i = 0; i < aTable.getColumnCount(); i++) {
            var col = aTable.getColumn(i);
            var nativeColType = col.getType();
            var colType = mapType(nativeColType);
            // R factors are decoded to their level labels, so their values are strings
            if (nativeColType == RDataType.INT32 && col.isFactor()) {
                colType = DataValueType.STRING;
            }
            var columnName = col.getName();
            if (columnName == null) {
                // Uses R's own default naming, so an unnamed column at index 2 becomes V3.
                columnName = "V" + (i + 1);
                LOGGER.log(System.Logger.Level.WARNING, "RData column %d has no name; using fallback '%s' (uri=%s)".formatted(i, columnName, aURI));
            }
            var b = dtms.addColumn(columnName, colType)
                    .label(col.getLabel())
                    .nativeType(nativeColType.name());
            Object columnClass = null;
            String tz = null;
            String tzFallback = null;
            // Attributes with a null key or value are skipped. The label is skipped because it was
            // already set from col.getLabel(); class and both time zone keys only feed the display
            // format, and every other attribute is copied as column metadata.
            for (var e : col.getAttributes().entrySet()) {
                var key = e.getKey();
                var value = e.getValue();
                if (key == null || value == null) {
                    continue;
                }
                switch (key) {
                    case "label" -> {
                        // handled separately
                    }
                    case "class" -> {
                        columnClass = value;
                    }
                    case "tzone" -> {
                        // timestamp timezone
                        tz = value.toString();
                    }
                    case "tzdata" -> {
                        // alternative timestamp timezone
                        tzFallback = value.toString();
                    }
                    default -> {
                        b.addMetaData(key, value);
                    }
                }
            }
            if (columnClass != null) {
                // tzone is preferred; tzdata is used only when no tzone attribute was present.
                String format = getFormatFor(colType, columnClass, (tz != null) ? tz : tzFallback);
                b.displayFormat(format);
            }
        }

        return dtms.getTableMeta()
                .label(aTable.getLabel())
                .rowCount(aTable.getRowCount())
                .totalRowCount(aTable.getRowCount())
                .tableURI(aURI)
                .build();
    }

    /**
     * @param aType        column's datatype
     * @param aColumnClass column's class attribute value
     * @param aTimeZone    column's timestamp/zone attribute value
     * @return appropriate format or null
     */
    protected @Nullable String getFormatFor(DataValueType aType, Object aColumnClass, @Nullable String aTimeZone) {
        // for numeric columns, R uses the column's class attribute for exact datatypes.
        // Possible ones are: Date (as double), POSIXct/POSIXt[, time zone] (as double)
        if (aType == DataValueType.DOUBLE && aColumnClass instanceof List<?> lst) {
            // Date is checked before POSIXct and POSIXt; a class value that is a single String
            // rather than a List yields no format.
            if (lst.contains("Date")) {
                return "Rdate";
            } else if (lst.contains("POSIXct") || lst.contains("POSIXt")) {
                // For example, class [POSIXct, POSIXt] with tzone Europe/Berlin gives
                // Rtimestamp[Europe/Berlin], while UTC, a blank zone or no zone gives plain
                // Rtimestamp.
                if (aTimeZone != null && !aTimeZone.isBlank() && !aTimeZone.equalsIgnoreCase("UTC")) {
                    return "Rtimestamp[%s]".formatted(aTimeZone);
                } else {
                    return "Rtimestamp";
                }
            }
        }
        return null;
    }

    /**
     * If the given {@link Exception} is an {@link IOException}, it is re-thrown.
     * Otherwise, the {@link Exception} is checked for having an {@link IOException}
     * as a {@link Throwable#getCause()}. In this transitive case, it is re-thrown
     * as well.
     * <p>
     * A new {@link IOException} is created only as a last resort, directly wrapping
     * the given {@link Exception}.
     *
     * @param ex {@link Exception} to unwrap to {@link IOException}
     * @throws IOException the {@link IOException} hidden within the given {@link Exception}, if any
     */
    private static IOException unwrapIOException(Exception ex) throws IOException {
        if (ex instanceof IOException ioex) {
            throw ioex;
        }
        // The walk starts at ex itself, so for a CompletionException wrapping an
        // UncheckedIOException wrapping an IOException, the innermost IOException is rethrown;
        // UncheckedIOException is not an IOException and is passed over.
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException ioex) {
                throw ioex;
            }
        }
        // Reached only when nothing in the cause chain is an IOException.
        throw new IOException(ex);
    }

    protected DataValueType mapType(RDataType aType) {
        return switch (aType) {
            case STRING -> DataValueType.STRING;
            // Dates and timestamps are numeric doubles here; their meaning is carried by the
            // display format from getFormatFor.
            case REAL, DATE, TIMESTAMP -> DataValueType.DOUBLE;
            // Factors also arrive as INT32, but buildMetadata overrides their type to STRING.
            case INT32 -> DataValueType.LONG;
            case LOGICAL -> DataValueType.BOOLEAN;
            case COMPLEX -> DataValueType.COMPLEX;
            // Types mapped to OTHER still have no copy routine, so copyData rejects them when the
            // data is loaded.
            default -> DataValueType.OTHER;
        };
    }

}
