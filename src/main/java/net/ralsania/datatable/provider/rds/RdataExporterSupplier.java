package net.ralsania.datatable.provider.rds;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.exporter.AbstractExporterSupplier;
import net.ralsania.datatable.io.FileInfo;

/**
 * An {@link IDataTableExporterSupplier} providing the {@code RdataTableExporter}
 * class that can export {@link IDataTable} instances to
 * R data files (.rds, .rda, .rdata) using the jrdata library.
 */
public class RdataExporterSupplier extends AbstractExporterSupplier {

  /**
   * Create an R data file exporter supplier.
   */
  public RdataExporterSupplier() {
    // Registers the R data file infos so the base class can match file names and infos against
    // them.
    super(RdataProviderSupplier.FIS);
  }

  @Override
  public IDataTableExporter getDataTableExporter(String aFileName, FileInfo aInfo) {
    // Returns null rather than throwing when the file name or info is not one of the R data
    // formats, so callers must null-check before exporting.
    if (canProvideExporterFor(aFileName, aInfo)) {
      return new RdataTableExporter();
    }
    return null;
  }

}
