// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * A value of a kind that has no plain Java type, or that may be missing or invalid.
 */
public interface IDataValue {

  boolean isMissingOrInvalid();

  @Nullable Object getValue();

}
