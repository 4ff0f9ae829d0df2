// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.provider;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.impl.CachedDataTableColumn;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.LoadingProgressEvent;

import org.jspecify.annotations.Nullable;

/**
 * Base of the table providers: provider metadata, column caches and progress events.
 */
public abstract class AbstractDataTableProvider implements IDataTableProvider {

  /**
   * Settings of the provider that every table it builds carries in its metadata.
   */
  protected final Map<String, Object> metadata = new LinkedHashMap<>();

  private final List<Consumer<LoadingProgressEvent>> listeners = new CopyOnWriteArrayList<>();

  @Override
  public void addProgressListener(Consumer<LoadingProgressEvent> aListener) {
    listeners.add(aListener);
  }

  /**
   * A member is loaded from its own URI, unless a provider knows better.
   */
  @Override
  public @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
    return provide(aMember.getUri(), aFileInfo);
  }

  @Override
  public DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException {
    return provideMetaData(aMember.getUri(), aFileInfo);
  }

  protected CachedDataTableColumn[] createCachedColumns(DataTableMeta aMeta) {
    return aMeta.getAllColumns().map(CachedDataTableColumn::new).toArray(CachedDataTableColumn[]::new);
  }

  protected LoadingProgressEvent fireProgressEvent(@Nullable IDataTable aTable,
      LoadingProgressEvent.EventType aType, long aRowCount, int aColumnCount) {
    var event = new LoadingProgressEvent(aTable, aType, aRowCount, aColumnCount);
    listeners.forEach(listener -> listener.accept(event));
    return event;
  }

  /**
   * Fires the event and fails the load when a listener asked to abort it.
   */
  protected void fireProgressEventOrAbort(@Nullable IDataTable aTable,
      LoadingProgressEvent.EventType aType, long aRowCount, int aColumnCount) throws IOException {
    if (fireProgressEvent(aTable, aType, aRowCount, aColumnCount).isAborted()) {
      throw new IOException("Loading aborted at " + aType);
    }
  }

}
