// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.library;

import java.net.URI;

/**
 * A file that holds several tables, each a member of the library.
 */
public interface IDataTableLibrary {

  String getName();

  URI getUri();

}
