// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.provider;

import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryMember;

import org.jspecify.annotations.Nullable;

/**
 * Loads a table, or its metadata alone, from a file or from a member of a library.
 */
public interface IDataTableProvider {

  @Nullable IDataTable provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

  DataTableMeta provideMetaData(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

  @Nullable IDataTable provide(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException;

  DataTableMeta provideMetaData(ILibraryMember aMember, @Nullable FileInfo aFileInfo) throws IOException;

  void addProgressListener(Consumer<LoadingProgressEvent> aListener);

}
