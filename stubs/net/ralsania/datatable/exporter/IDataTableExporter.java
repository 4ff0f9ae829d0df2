// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.exporter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

/**
 * Writes a table, or the given columns of it, to a file.
 */
public interface IDataTableExporter {

  List<Property> getExportProperties(FileInfo aInfo);

  void export(IDataTable aTable, FileInfo aInfo, Map<Property, String> aProperties, Path aPath,
      int... aColumns) throws IOException;

  void addProgressListener(Consumer<ExportProgressEvent> aListener);

}
