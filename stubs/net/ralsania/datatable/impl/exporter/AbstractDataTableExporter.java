// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.exporter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;

import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.exporter.ExportProgressEvent;
import net.ralsania.datatable.exporter.IDataTableExporter;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Base of the exporters: their properties, property values and progress events.
 */
public abstract class AbstractDataTableExporter implements IDataTableExporter {

  @Getter private final List<Property> exportProperties;
  private final List<Consumer<ExportProgressEvent>> listeners = new CopyOnWriteArrayList<>();

  protected AbstractDataTableExporter(List<Property> aExportProperties) {
    exportProperties = aExportProperties;
  }

  @Override
  public List<Property> getExportProperties(FileInfo aInfo) {
    return exportProperties;
  }

  @Override
  public void addProgressListener(Consumer<ExportProgressEvent> aListener) {
    listeners.add(aListener);
  }

  protected boolean getBooleanValue(Property aProperty, @Nullable String aValue) {
    return Boolean.parseBoolean(getStringValue(aProperty, aValue));
  }

  /**
   * The given value, or the property's default when there is none.
   */
  protected String getStringValue(Property aProperty, @Nullable String aValue) {
    return aValue != null ? aValue : aProperty.defaultValue();
  }

  protected ExportProgressEvent fireEvent(IDataTable aTable, ExportProgressEvent.EventType aType,
      long aRowCount) {
    var event = new ExportProgressEvent(aTable, aType, aRowCount);
    listeners.forEach(listener -> listener.accept(event));
    return event;
  }

  /**
   * Fires the event and fails the export when a listener asked to abort it.
   */
  protected void fireEventAndFailOnAbort(IDataTable aTable, ExportProgressEvent.EventType aType,
      long aRowCount) throws IOException {
    if (fireEvent(aTable, aType, aRowCount).isAborted()) {
      throw new IOException("Export aborted at " + aType);
    }
  }

}
