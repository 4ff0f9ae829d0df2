/*
 * Exposes an RData file as a library whose members are the data tables it contains. The provide
 * method reads only the file's metadata through JRData and names the library from the given
 * properties or from the file name. It adds one member per table, and each member's URI is the
 * file URI with the table name as its fragment. Column metadata for a member is built on request
 * by RdataTableProvider from the stored table. Libraries and members of other types get empty
 * streams.
 */
package net.ralsania.datatable.provider.rds.library;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.IDataTableLibrary;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.library.ILibraryProvider;
import net.ralsania.datatable.provider.rds.RdataTableProvider;
import net.ralsania.jrdata.JRData;
import net.ralsania.jrdata.model.RDataResult;
import net.ralsania.jrdata.model.RDataTable;

import org.jspecify.annotations.Nullable;

public class RDALibraryProvider implements ILibraryProvider {

  public String getName() {
    return "RDALibraryProvider";
  }

  public String getDescription() {
    return "Provider for RDAT (RData) Files as Library";
  }

  public List<FileInfo> getSupportedFileInfos() {
    return RDALibrarySupplier.FIS;
  }

  public List<Property> getProviderProperties(URI aUri, @Nullable FileInfo aFileInfo) {
    return List.of(ILibraryProvider.libraryNameProperty(aUri, aFileInfo, getLibraryNameFor(aUri)));
  }

  @Override
  public IDataTableLibrary provide(URI aUri, @Nullable FileInfo aFileInfo) throws IOException {
    // Passes an empty property map, so name resolution has no caller-supplied properties to use.
    return provide(aUri, aFileInfo, Map.of());
  }

  public IDataTableLibrary provide(
      URI aUri, @Nullable FileInfo aFileInfo, Map<Property, String> aProperties)
      throws IOException {
    RDataResult result;
    // Try-with-resources closes the stream once the metadata is read, even when reading throws;
    // the IOException still reaches the caller.
    try (InputStream in = aUri.toURL().openStream()) {
      result = JRData.readMetadata(in);
    }
    List<RDataLibraryMember> mems = new ArrayList<>();
    String libName = ILibraryProvider.resolveLibraryName(aUri, aFileInfo, aProperties, getLibraryNameFor(aUri));
    // The library is created before its members so each member can refer back to it; the member
    // list is attached afterwards.
    RDataLibrary lib = new RDataLibrary(libName, null, aUri, aFileInfo);
    // Counts only tables without a name, so tables [a, null, null] become a, table_1 and table_2.
    int unnamed = 0;
    for (RDataTable tbl : result.getTables()) {
      String rawName = tbl.getName();
      String tblName;
      if (rawName != null) {
        tblName = rawName;
      } else {
        unnamed++;
        tblName = "table_" + unnamed;
      }
      String tblLabel = tbl.getLabel();
      // For example, a file URI ending in foo.RData with table iris gives the same URI with
      // fragment iris.
      URI tblUri = URIHelper.replaceFragment(aUri, tblName);
      mems.add(
          RDataLibraryMember.builder()
              .name(tblName)
              .label(tblLabel != null ? tblLabel : "")
              .library(lib)
              .table(tbl)
              .uri(tblUri)
              .build());
    }
    lib.setMembers(mems);
    return lib;
  }

  protected String getLibraryNameFor(URI aUri) {
    String name = aUri.getPath();
    // Opaque URIs have no path, and they get an empty library name.
    if (name == null) {
      return "";
    }
    // Example: /data/foo.RData gives foo.RData, then foo, then FOO; Locale.ROOT keeps the
    // upper-casing independent of the default locale.
    name = CDT.getAfterLast(name, '/');
    name = CDT.getBeforeLast(name, '.');
    return name.toUpperCase(Locale.ROOT);
  }

  public Stream<? extends ILibraryMember> provideLibraryMembers(IDataTableLibrary aLibrary)
      throws IOException {
    if (aLibrary instanceof RDataLibrary rdl) {
      return rdl.getMembers();
    }
    return Stream.empty();
  }

  public Stream<? extends DataTableColumnMeta> provideLibraryMemberColumns(ILibraryMember aMember)
      throws IOException {
    if (aMember instanceof RDataLibraryMember rmem) {
      // A new provider is created on each call, so the column metadata is rebuilt every time it is
      // requested.
      return new RdataTableProvider().buildMetadata(rmem.getUri(), rmem.getTable()).getAllColumns();
    }
    return Stream.empty();
  }

  public @Nullable Object getLibraryAttribute(IDataTableLibrary aLibrary, @Nullable String aAttributeKey) {
    return null;
  }

}
