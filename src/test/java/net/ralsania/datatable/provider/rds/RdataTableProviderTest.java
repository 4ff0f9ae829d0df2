/*
 * Reads the R fixtures through the table and library providers. The tests check table metadata,
 * column values with R's NAs as missing values, the choice of object by URI fragment, and progress
 * events through failure and abort. They also check that compact and wrapped vectors read as their
 * values. The static helpers resource, providerFor and column are shared with the exporter test,
 * which uses them to load fixtures and compare columns.
 */
package net.ralsania.datatable.provider.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.LoadingProgressEvent;
import net.ralsania.datatable.provider.LoadingProgressEvent.EventType;
import net.ralsania.datatable.provider.rds.library.RDALibrarySupplier;
import net.ralsania.datatable.values.ComplexValue;
import net.ralsania.datatable.values.DataValueComplex;
import net.ralsania.datatable.values.MissingValue;

import org.junit.jupiter.api.Test;

/**
 * Reads fixtures that R wrote: kinds.rds (gzip) holds a data frame with every column kind and an
 * NA in each; ws.RData (xz) holds the data frames first (ALTREP columns) and second, and a
 * function f.
 */
class RdataTableProviderTest {

    static URI resource(String aName) throws URISyntaxException {
        // Fixtures are looked up from the classpath root; for a missing name getResource returns
        // null and the toURI call fails.
        return RdataTableProviderTest.class.getResource("/" + aName).toURI();
    }

    static IDataTableProvider providerFor(URI aUri) {
        // Makes a fresh supplier on each call and returns null when the supplier does not accept
        // the URI.
        return new RdataProviderSupplier().getProvider(aUri, null);
    }

    static List<Object> column(IDataTable aTable, int aColumn) {
        // Collects one column across all rows as a list for whole-column equality checks; the row
        // count is cast to int for IntStream.range.
        return IntStream.range(0, (int) aTable.getRowCount()).mapToObj(r -> aTable.getRow(r).getValue(aColumn)).toList();
    }

    @Test
    void loadsEveryColumnKindWithNasLabelsAndDateFormats() throws Exception {
        var uri = resource("kinds.rds");
        var provider = providerFor(uri);
        var events = new ArrayList<EventType>();
        // Only the event types are kept, to check their order and count below.
        provider.addProgressListener(e -> events.add(e.getType()));
        var table = provider.provide(uri, null);

        var meta = table.getMetaData();
        assertEquals("All kinds", meta.getLabel());
        assertEquals(3, table.getRowCount());
        assertEquals(List.of("chr", "dbl", "int", "lgl", "fct", "day", "ts", "cpx"),
                meta.getAllColumns().map(DataTableColumnMeta::getName).toList());
        assertEquals("Character", meta.getColumn(0).getLabel());
        assertEquals("Rdate", meta.getColumn(5).getDisplayFormat());
        assertEquals("Rtimestamp[Europe/Paris]", meta.getColumn(6).getDisplayFormat());
        // a factor is read as its level labels; R's NA of every kind is missing
        assertEquals(List.of("a", MissingValue.NA, "c"), column(table, 0));
        assertEquals(List.of(1.5, MissingValue.NA, -2.0), column(table, 1));
        assertEquals(List.of(1, MissingValue.NA, 3), column(table, 2));
        // Logical values come back as 1 and 0.
        assertEquals(List.of(1, MissingValue.NA, 0), column(table, 3));
        // Unlike the other kinds, the factor's NA comes back as MIS rather than NA.
        assertEquals(List.of("lo", MissingValue.MIS, "hi"), column(table, 4));
        // Dates stay day counts and timestamps stay second counts; only the display format, Rdate
        // or Rtimestamp with its zone, tells them apart.
        assertEquals(List.of(19724.0, MissingValue.NA, 0.0), column(table, 5));
        assertEquals(List.of(1704186000.0, MissingValue.NA, 0.0), column(table, 6));
        assertEquals(new DataValueComplex(new ComplexValue(1, 2)), column(table, 7).get(0));
        assertEquals(MissingValue.MIS, column(table, 7).get(1));

        assertEquals(EventType.LOADING_STARTED, events.get(0));
        assertEquals(EventType.METADATA_LOADED, events.get(1));
        // With METADATA_LOADED second and LOADING_DONE last, the eight COLUMN_LOADED events, one
        // per column, fall between them.
        assertEquals(8, events.stream().filter(EventType.COLUMN_LOADED::equals).count());
        assertEquals(EventType.LOADING_DONE, events.get(events.size() - 1));
    }

    @Test
    void metadataAndLoadSelectTheObjectNamedByTheFragment() throws Exception {
        var ws = resource("ws.RData");
        // The fragment names the object to read from the workspace.
        var second = URIHelper.replaceFragment(ws, "second");
        var meta = providerFor(second).provideMetaData(second, null);
        assertEquals("second", meta.getName());
        assertEquals(2, meta.getRowCount());
        assertEquals(List.of("x", "y"), meta.getAllColumns().map(DataTableColumnMeta::getName).toList());
        assertEquals(List.of("u", "v"), column(providerFor(second).provide(second, null), 0));
        // without a fragment, the first data frame
        assertEquals("first", providerFor(ws).provideMetaData(ws, null).getName());
    }

    @Test
    void anObjectThatIsNoTableIsAClearErrorAndFailsTheLoad() throws Exception {
        var function = URIHelper.replaceFragment(resource("ws.RData"), "f");
        var provider = providerFor(function);
        // Asking for the metadata of an object that is no table fails with a message that names
        // the problem.
        var ex = assertThrows(IOException.class, () -> provider.provideMetaData(function, null));
        assertTrue(ex.getMessage().contains("No table found"), ex.getMessage());

        var events = new ArrayList<EventType>();
        provider.addProgressListener(e -> events.add(e.getType()));
        // A fragment that names no object fails the load, and the listener sees only start and
        // failure, with no metadata or column events.
        assertThrows(IOException.class, () -> provider.provide(URIHelper.replaceFragment(function, "nope"), null));
        assertEquals(List.of(EventType.LOADING_STARTED, EventType.LOADING_FAILED), events);
    }

    @Test
    void aListenerCanAbortTheLoad() throws Exception {
        var uri = resource("kinds.rds");
        var provider = providerFor(uri);
        provider.addProgressListener(e -> {
            if (e.getType() == EventType.METADATA_LOADED) {
                // Aborting when the metadata arrives makes provide throw instead of returning a
                // table.
                e.abort();
            }
        });
        assertThrows(IOException.class, () -> provider.provide(uri, null));
    }

    @Test
    void workspaceOpensAsALibraryOfItsDataFrames() throws Exception {
        var ws = resource("ws.RData");
        var libraries = new RDALibrarySupplier().getProvider(ws, null);
        // The first provider property holds the library name; its default is WS, and a value
        // passed to provide replaces it.
        var nameProperty = libraries.getProviderProperties(ws, null).get(0);
        assertEquals("WS", nameProperty.defaultValue());
        assertEquals("Mine", libraries.provide(ws, null, Map.of(nameProperty, "Mine")).getName());

        // Without a value, provide uses the default name.
        var library = libraries.provide(ws, null);
        assertEquals("WS", library.getName());
        var members = libraries.provideLibraryMembers(library).toList();
        // the function f is passed over
        assertEquals(List.of("first", "second"), members.stream().map(m -> m.getName()).toList());
        var second = members.get(1);
        // Each member's URI names its object by fragment, which is how
        // providerFor(second.getUri()) below reaches the right object.
        assertEquals("second", second.getUri().getFragment());
        assertEquals(List.of("x", "y"), libraries.provideLibraryMemberColumns(second).map(DataTableColumnMeta::getName).toList());

        var provider = providerFor(second.getUri());
        // provide also accepts a library member directly instead of a URI.
        assertEquals(List.of(10, 20), column(provider.provide(second, null), 1));
        assertEquals(2, provider.provideMetaData(second, null).getRowCount());
    }

    @Test
    void compactDeferredAndWrappedVectorsReadAsTheirValues() throws Exception {
        var first = URIHelper.replaceFragment(resource("ws.RData"), "first");
        var table = providerFor(first).provide(first, null);
        assertEquals(List.of(1, 2, 3), column(table, 0));          // 1:3
        assertEquals(List.of("1", "2", "3"), column(table, 1));    // as.character(1:3)
        assertEquals(List.of(1.0, 2.0, 3.0), column(table, 2));    // as.numeric(1:3)
        assertEquals(List.of(1.0, 2.0, 3.0), column(table, 3));    // sort(c(3, 1, 2))
    }

}
