// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.help;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers.
 */
public final class URIHelper {

  private URIHelper() {
  }

  /**
   * The URI with its fragment replaced, e.g. file:/data/foo.RData and mtcars give
   * file:/data/foo.RData#mtcars.
   */
  public static URI replaceFragment(URI aUri, String aFragment) {
    try {
      return new URI(aUri.getScheme(), aUri.getSchemeSpecificPart(), aFragment);
    } catch (URISyntaxException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

}
