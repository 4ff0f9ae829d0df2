// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.library;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Opens a file as a library of tables and lists its members and their columns.
 */
public interface ILibraryProvider {

  String LIBRARY_NAME = "LibraryName";

  List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo);

  IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException;

  IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo,
      Map<Property, String> aProperties) throws IOException;

  Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary)
      throws IOException;

  Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember)
      throws IOException;

  /**
   * The property that names the library, with the name that the provider gives by default.
   */
  static Property libraryNameProperty(URI aUri, @Nullable FileInfo aFileInfo, String aDefaultName) {
    return new Property(LIBRARY_NAME, "The name of the library.", aDefaultName, null);
  }

  /**
   * The library name given among the properties, or the default name when none is given.
   */
  static String resolveLibraryName(URI aUri, @Nullable FileInfo aFileInfo,
      Map<Property, String> aProperties, String aDefaultName) {
    return aProperties.entrySet().stream()
        .filter(e -> LIBRARY_NAME.equals(e.getKey().name()) && !CDT.isBlankOrNull(e.getValue()))
        .map(Map.Entry::getValue).findFirst().orElse(aDefaultName);
  }

}
