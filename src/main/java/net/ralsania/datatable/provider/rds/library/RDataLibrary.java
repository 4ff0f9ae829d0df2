package net.ralsania.datatable.provider.rds.library;

import java.net.URI;
import java.util.List;
import java.util.stream.Stream;

import lombok.Setter;

import net.ralsania.datatable.impl.library.AbstractDataTableLibrary;
import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

/**
 * The {@code RDataLibrary} class represent an RData file.
 *
 * For example: /data/foo.RData. RData files may contain multiple data tables. Each data table will
 * be handled as Library Member Table.
 *
 */
public class RDataLibrary extends AbstractDataTableLibrary {

  /**
   * Stays null until the provider has built all members.
   */
  @Setter private @Nullable List<RDataLibraryMember> members;

  public RDataLibrary(String aName, @Nullable String aLabel, URI aUri, @Nullable FileInfo aFileInfo) {
    super(aName, aLabel, aUri, aFileInfo);
  }

  public String getType() {
    return "RData";
  }

  /**
   * Before members are set this yields an empty stream, never null; each call returns a fresh
   * stream.
   */
  public Stream<RDataLibraryMember> getMembers() {
    return members != null ? members.stream() : Stream.empty();
  }

}
