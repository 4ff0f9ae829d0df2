// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.exporter;

import java.util.List;

import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * Base of the exporter suppliers, matching as {@link AbstractProviderSupplier} does.
 */
public abstract class AbstractExporterSupplier {

  private final List<FileInfo> fileInfos;

  protected AbstractExporterSupplier(List<FileInfo> aFileInfos) {
    fileInfos = aFileInfos;
  }

  public abstract @Nullable IDataTableExporter getDataTableExporter(String aFileName, FileInfo aInfo);

  protected boolean canProvideExporterFor(@Nullable String aFileName, @Nullable FileInfo aInfo) {
    return AbstractProviderSupplier.isOneOf(fileInfos, aFileName, aInfo);
  }

}
