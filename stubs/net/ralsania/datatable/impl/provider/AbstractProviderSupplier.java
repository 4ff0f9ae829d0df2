// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.provider;

import java.net.URI;
import java.util.List;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.provider.IDataTableProvider;

import org.jspecify.annotations.Nullable;

/**
 * Base of the table provider suppliers, which accept the file infos they are created with.
 */
public abstract class AbstractProviderSupplier {

  private final List<FileInfo> fileInfos;

  protected AbstractProviderSupplier(List<FileInfo> aFileInfos) {
    fileInfos = aFileInfos;
  }

  public abstract @Nullable IDataTableProvider getProvider(URI aUri, @Nullable FileInfo aFileInfo);

  protected boolean canProvideFor(URI aUri, @Nullable FileInfo aFileInfo) {
    return isOneOf(fileInfos, aUri.getPath(), aFileInfo);
  }

  /**
   * The rule that every supplier matches by: the file info is one of the given ones, or the file
   * name ends in the extension of one of them, in any case (foo.RData is rdata).
   */
  public static boolean isOneOf(List<FileInfo> aFileInfos, @Nullable String aFileName,
      @Nullable FileInfo aFileInfo) {
    if (aFileInfo != null && aFileInfos.contains(aFileInfo)) {
      return true;
    }
    int dot = aFileName == null ? -1 : aFileName.lastIndexOf('.');
    if (dot < 0) {
      return false;
    }
    String extension = aFileName.substring(dot + 1);
    return aFileInfos.stream().anyMatch(info -> info.extension().equalsIgnoreCase(extension));
  }

}
