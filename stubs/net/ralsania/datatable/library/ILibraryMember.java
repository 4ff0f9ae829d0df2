// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.library;

import java.net.URI;

/**
 * One table of a library.
 */
public interface ILibraryMember {

  String getName();

  String getLabel();

  URI getUri();

}
