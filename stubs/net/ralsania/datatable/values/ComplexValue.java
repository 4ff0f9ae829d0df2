// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.values;

/**
 * A complex number.
 */
public record ComplexValue(double real, double imaginary) {

  @Override
  public String toString() {
    return real + (imaginary < 0 ? "" : "+") + imaginary + "i";
  }

}
