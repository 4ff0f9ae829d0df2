/*
 * Holds one table read from an RData file together with its name, its label, the URI with its
 * fragment set, and the library it belongs to.
 */
package net.ralsania.datatable.provider.rds.library;

import java.net.URI;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.jrdata.model.RDataTable;

@Builder
@Getter
@RequiredArgsConstructor
public class RDataLibraryMember implements ILibraryMember {

  private final String name;
  private final String label;
  private final URI uri;
  private final RDataLibrary library;

  private final RDataTable table;

}
