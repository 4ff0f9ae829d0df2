// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.impl.library;

import java.net.URI;

import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.library.IDataTableLibrary;

import org.jspecify.annotations.Nullable;

/**
 * Base of the libraries: name, label, file and file info.
 */
@Getter
public abstract class AbstractDataTableLibrary implements IDataTableLibrary {

  private final String name;
  private final @Nullable String label;
  private final URI uri;
  private final @Nullable FileInfo fileInfo;

  protected AbstractDataTableLibrary(String aName, @Nullable String aLabel, URI aUri,
      @Nullable FileInfo aFileInfo) {
    name = aName;
    label = aLabel;
    uri = aUri;
    fileInfo = aFileInfo;
  }

}
