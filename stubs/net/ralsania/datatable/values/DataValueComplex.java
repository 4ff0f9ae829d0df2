// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.values;

import org.jspecify.annotations.Nullable;

/**
 * A cell that holds a complex number.
 */
public record DataValueComplex(@Nullable ComplexValue value) implements IDataValue {

  @Override
  public boolean isMissingOrInvalid() {
    return value == null;
  }

  @Override
  public @Nullable ComplexValue getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

}
