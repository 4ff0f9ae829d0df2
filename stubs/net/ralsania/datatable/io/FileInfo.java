// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.io;

/**
 * A kind of file: its extension, a description and a persistent identifier.
 */
public record FileInfo(String extension, String description, String id) {

  public static FileInfo createFor(String aExtension, String aDescription, String aId) {
    return new FileInfo(aExtension, aDescription, aId);
  }

}
