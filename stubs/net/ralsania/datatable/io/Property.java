// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.io;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A named setting with a default value, and the values it allows when it is a choice.
 */
public record Property(String name, String description, String defaultValue,
    @Nullable List<String> options) {

  public static Property forOneOf(String aName, String aDescription, String aDefault,
      String[] aOptions) {
    return new Property(aName, aDescription, aDefault, List.of(aOptions));
  }

  public static Property forBoolean(String aName, String aDescription, boolean aDefault) {
    return new Property(aName, aDescription, String.valueOf(aDefault), List.of("true", "false"));
  }

}
