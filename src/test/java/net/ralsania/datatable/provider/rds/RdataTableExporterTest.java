/*
 * Round-trip tests for the R exporter: a table read from the kinds.rds fixture, or built in
 * memory, is written through the supplier's exporter and read back with the table or library
 * provider. The checks compare names, labels, display formats, native types and values. The export
 * helper keeps only the entries whose names the exporter offers for the given FileInfo, so an
 * unoffered key is dropped without error. Other tests cover appending to workspaces, restoring a
 * workspace after a failed append, refusing append for .rds, each compression, and the conversion
 * of SAS-style dates and wide integers.
 */
package net.ralsania.datatable.provider.rds;

import static net.ralsania.datatable.provider.rds.RdataTableProviderTest.column;
import static net.ralsania.datatable.provider.rds.RdataTableProviderTest.providerFor;
import static net.ralsania.datatable.provider.rds.RdataTableProviderTest.resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.impl.provider.DataTableMetaSupport;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.rds.library.RDALibrarySupplier;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.MissingValue;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RdataTableExporterTest {

    @TempDir
    Path dir;

    /**
     * Loaded again on each call, so each test works on its own source table.
     */
    private static IDataTable kinds() throws Exception {
        var uri = resource("kinds.rds");
        return providerFor(uri).provide(uri, null);
    }

    private static void export(IDataTable aTable, Path aPath, FileInfo aInfo, Map<String, String> aValues, int... aColumns)
            throws IOException {
        // The exporter is chosen from the output's file name together with the given FileInfo.
        var exporter = new RdataExporterSupplier().getDataTableExporter(aPath.getFileName().toString(), aInfo);
        var properties = new HashMap<Property, String>();
        // Matching is by property name, so callers can pass plain strings; names the exporter does
        // not offer for aInfo are left out silently.
        exporter.getExportProperties(aInfo).forEach(p -> {
            if (aValues.containsKey(p.name())) {
                properties.put(p, aValues.get(p.name()));
            }
        });
        exporter.export(aTable, aInfo, properties, aPath, aColumns);
    }

    private static IDataTable readBack(Path aPath) throws IOException {
        var uri = aPath.toUri();
        return providerFor(uri).provide(uri, null);
    }

    @Test
    void exportsColumnsAndAppendsToAWorkspaceThatReadsBack() throws Exception {
        var source = kinds();
        var out = dir.resolve("out.RData");
        // The first export writes only columns 0 and 4 (chr and fct); the second, with Append and
        // no indexes, adds the whole table as a further object.
        export(source, out, RdataProviderSupplier.FI_RDATA, Map.of(), 0, 4);
        export(source, out, RdataProviderSupplier.FI_RDATA, Map.of("Append", "true"));

        // The workspace is reopened as a library to list the objects it now holds.
        var libraries = new RDALibrarySupplier().getProvider(out.toUri(), null);
        var members = libraries.provideLibraryMembers(libraries.provide(out.toUri(), null)).toList();
        // the first export is named "data"; the appended table gets a name of its own
        assertEquals(List.of("data", "data_2"), members.stream().map(ILibraryMember::getName).toList());
        assertEquals(List.of("chr", "fct"), libraries.provideLibraryMemberColumns(members.get(0)).map(DataTableColumnMeta::getName).toList());

        // The appended member is read through the provider chosen for its URI and must match the
        // source in all eight columns, native types included.
        var back = providerFor(members.get(1).getUri()).provide(members.get(1), null);
        assertEquals("All kinds", back.getMetaData().getLabel());
        assertEquals("Character", back.getMetaData().getColumn(0).getLabel());
        assertEquals("Rtimestamp[Europe/Paris]", back.getMetaData().getColumn(6).getDisplayFormat());
        for (int col = 0; col < 8; col++) {
            assertEquals(column(source, col), column(back, col), "column " + col);
            assertEquals(source.getMetaData().getColumn(col).getNativeType(), back.getMetaData().getColumn(col).getNativeType());
        }
    }

    @Test
    void aFailedAppendLeavesTheWorkspaceAsItWas() throws Exception {
        var source = kinds();
        var plain = Map.of("Compression", "NONE");
        // a disk with room for the one-table workspace but not for the two tables on top of it
        var disk = Configuration.unix().toBuilder().setBlockSize(64).setMaxSize(1024).build();
        try (var fs = Jimfs.newFileSystem(disk)) {
            var out = fs.getPath("/out.RData");
            export(source, out, RdataProviderSupplier.FI_RDATA, plain);
            // These are the bytes after the first export; after the failed append the file must
            // hold exactly these bytes again.
            var before = Files.readAllBytes(out);
            assertThrows(IOException.class, () -> export(source, out, RdataProviderSupplier.FI_RDATA,
                    Map.of("Compression", "NONE", "Append", "true")));
            assertArrayEquals(before, Files.readAllBytes(out));
        }
    }

    @Test
    void appendToAnRdsIsRefusedBeforeAnythingIsWritten() throws Exception {
        var out = dir.resolve("out.rds");
        var exporter = new RdataExporterSupplier().getDataTableExporter("out.rds", RdataProviderSupplier.FI_RDS);
        var events = new ArrayList<Object>();
        // Collects every progress event, so an empty list shows the refusal came before the export
        // began.
        exporter.addProgressListener(events::add);
        // The Property constant is passed directly rather than through the helper, because the
        // helper would drop Append, which is not offered for an .rds.
        var properties = Map.of(RdataTableExporter.APPEND, "true");
        var source = kinds();
        assertThrows(IOException.class, () -> exporter.export(source, RdataProviderSupplier.FI_RDS, properties, out));
        assertFalse(Files.exists(out));
        assertTrue(events.isEmpty());
    }

    @Test
    void everyCompressionIsWrittenAndReadBack() throws Exception {
        var source = kinds();
        // The expected first two bytes of the file, in hex, for each Compression value.
        var magic = Map.of("NONE", "580a", "GZIP", "1f8b", "BZIP2", "425a", "LZMA", "fd37");
        for (var compression : magic.keySet()) {
            var out = dir.resolve(compression + ".rds");
            export(source, out, RdataProviderSupplier.FI_RDS, Map.of("Compression", compression));
            // Only the first two bytes are compared, and column 1 is then read back to show that
            // the compressed stream decodes.
            assertEquals(magic.get(compression), HexFormat.of().formatHex(Arrays.copyOf(Files.readAllBytes(out), 2)));
            assertEquals(column(source, 1), column(readBack(out), 1), compression);
        }
    }

    @Test
    void sasDatesMoveToREpochWideIntsBecomeNaAndFewStringsAFactor() throws Exception {
        var support = new DataTableMetaSupport(Map.of());
        support.setTable(URI.create("mem:sas"), "sas");
        support.addColumn("day", DataValueType.DOUBLE).displayFormat("DATE9.");
        support.addColumn("time", DataValueType.DOUBLE).displayFormat("DATETIME20.");
        support.addColumn("big", DataValueType.LONG);
        support.addColumn("grp", DataValueType.STRING);
        support.addColumn("id", DataValueType.STRING);
        // Five rows, matching the five values per column below.
        var meta = support.getTableMeta().rowCount(5).totalRowCount(5).build();
        // Each inner array is one column, not one row: values[col] feeds column col in order.
        Object[][] values = {
            {3653.0, 3654.0, MissingValue.NA, 3653.0, 3653.0},
            {315_532_800.0, 315_532_860.0, 315_532_800.0, 315_532_800.0, 315_532_800.0},
            {3_000_000_000L, 1L, -2_147_483_648L, 7L, 8L},
            {"a", "b", "a", "a", "a"},
            {"p", "q", "r", "s", "t"}};
        var columns = meta.getAllColumns().map(CachedDataTableColumn::new).toArray(CachedDataTableColumn[]::new);
        for (int col = 0; col < columns.length; col++) {
            Arrays.stream(values[col]).forEach(columns[col]::addElement);
        }
        var out = dir.resolve("sas.rds");
        export(new ColumnCachedDataTable(meta, columns), out, RdataProviderSupplier.FI_RDS, Map.of());

        var back = readBack(out);
        var types = back.getMetaData().getAllColumns().map(DataTableColumnMeta::getNativeType).toArray();
        // grp reads back with native type INT32, like the integer column, yet its values in column
        // 3 come back as strings; id, with five distinct values in five rows, stays STRING.
        assertArrayEquals(new Object[] {"DATE", "TIMESTAMP", "INT32", "INT32", "STRING"}, types);
        assertEquals("Rdate", back.getMetaData().getColumn(0).getDisplayFormat());
        // The day values shift by 3653 days: 3653 becomes 0 and 3654 becomes 1, while NA stays
        // missing.
        assertEquals(List.of(0.0, 1.0, MissingValue.NA, 0.0, 0.0), column(back, 0));
        // The timestamps shift by 315532800 seconds, so the value 60 seconds later becomes 60.0.
        assertEquals(List.of(0.0, 60.0, 0.0, 0.0, 0.0), column(back, 1));
        // R's integer holds neither 3e9 nor -2^31, which is its NA
        assertEquals(List.of(MissingValue.NA, 1, MissingValue.NA, 7, 8), column(back, 2));
        assertEquals(List.of("a", "b", "a", "a", "a"), column(back, 3));
    }

}
