// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.ILibraryProvider;

import org.jspecify.annotations.Nullable;

/**
 * Base of the library provider suppliers, matching as {@link AbstractProviderSupplier} does.
 */
public abstract class AbstractLibrarySupplier {

  private final List<FileInfo> fileInfos;

  protected AbstractLibrarySupplier(List<FileInfo> aFileInfos) {
    fileInfos = aFileInfos;
  }

  public abstract @Nullable ILibraryProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);

  protected boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
    return AbstractProviderSupplier.isOneOf(fileInfos, aUri.getPath(), aFileInfo);
  }

}
