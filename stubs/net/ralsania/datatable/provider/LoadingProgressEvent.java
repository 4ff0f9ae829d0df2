// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.provider;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Tells a listener how far a table load has come; a listener may ask to abort it.
 */
@Getter
@RequiredArgsConstructor
public class LoadingProgressEvent {

  public enum EventType {
    LOADING_STARTED, METADATA_LOADED, COLUMN_LOADED, LOADING_DONE, LOADING_FAILED
  }

  private final @Nullable IDataTable table;
  private final EventType type;
  private final long rowCount;
  private final int columnCount;
  private boolean aborted;

  public void abort() {
    aborted = true;
  }

}
