// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.exporter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.IDataTable;

/**
 * Tells a listener how far an export has come; a listener may ask to abort it.
 */
@Getter
@RequiredArgsConstructor
public class ExportProgressEvent {

  public enum EventType {
    EXPORT_STARTED, METADATA_EXPORTED, EXPORT_DONE, EXPORT_FAILED
  }

  private final IDataTable table;
  private final EventType type;
  private final long rowCount;
  private boolean aborted;

  public void abort() {
    aborted = true;
  }

}
