/*
 * Checks which inputs the three R suppliers accept. Table providers and exporters accept files by
 * name in any letter case or by an explicit FileInfo, and libraries accept only the workspace
 * kinds. The offered export properties follow the file kind passed in.
 */
package net.ralsania.datatable.provider.rds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.rds.library.RDALibraryProvider;
import net.ralsania.datatable.provider.rds.library.RDALibrarySupplier;

import org.junit.jupiter.api.Test;

class RdataSuppliersTest {

    private static final FileInfo FI_CSV = FileInfo.createFor("csv", "Comma Separated Values", "csv");

    @Test
    void suppliersTakeRFilesByNameInAnyCaseOrByFileInfo() {
        var providers = new RdataProviderSupplier();
        var exporters = new RdataExporterSupplier();
        var libraries = new RDALibrarySupplier();
        for (var name : new String[] {"a.rds", "b.RDS", "c.rda", "d.RData", "e.rdata"}) {
            // The #obj fragment shows that a fragment does not stop the file name from matching.
            var uri = URI.create("file:/data/" + name + "#obj");
            assertInstanceOf(RdataTableProvider.class, providers.getProvider(uri, null), name);
            assertInstanceOf(RdataTableExporter.class, exporters.getDataTableExporter(name, null), name);
        }
        var noName = URI.create("file:/data/table");
        // A name without an extension is accepted only when a FileInfo is given, as the null case
        // below shows.
        assertInstanceOf(RdataTableProvider.class, providers.getProvider(noName, RdataProviderSupplier.FI_RDS));
        assertInstanceOf(RdataTableExporter.class, exporters.getDataTableExporter("table", RdataProviderSupplier.FI_RDA));
        assertInstanceOf(RDALibraryProvider.class, libraries.getProvider(URI.create("file:/data/ws.RData"), null));
        assertInstanceOf(RDALibraryProvider.class, libraries.getProvider(noName, RdataProviderSupplier.FI_RDA));

        var csv = URI.create("file:/data/table.csv");
        assertNull(providers.getProvider(csv, FI_CSV));
        // No extension and no FileInfo leave nothing to match, so no provider is returned.
        assertNull(providers.getProvider(noName, null));
        assertNull(exporters.getDataTableExporter("table.csv", FI_CSV));
        // An .rds holds one object, so it is no library.
        assertNull(libraries.getProvider(URI.create("file:/data/one.rds"), RdataProviderSupplier.FI_RDS));
    }

    @Test
    void appendIsOfferedForWorkspacesOnly() {
        // The exporter is made for an .rda, yet its offered properties follow the FileInfo given
        // to getExportProperties, as the FI_RDS query shows.
        var exporter = new RdataExporterSupplier().getDataTableExporter("x.rda", RdataProviderSupplier.FI_RDA);
        assertTrue(exporter.getExportProperties(RdataProviderSupplier.FI_RDA).contains(RdataTableExporter.APPEND));
        assertTrue(exporter.getExportProperties(RdataProviderSupplier.FI_RDATA).contains(RdataTableExporter.APPEND));
        var rds = exporter.getExportProperties(RdataProviderSupplier.FI_RDS);
        assertTrue(rds.contains(RdataTableExporter.COMPRESSION));
        // A single-object .rds is offered compression but not appending.
        assertFalse(rds.contains(RdataTableExporter.APPEND));
    }

}
