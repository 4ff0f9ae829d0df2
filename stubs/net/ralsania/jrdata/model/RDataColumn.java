// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves.
package net.ralsania.jrdata.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * One column of a data frame. Its values sit in the array of its type: strings (null is NA),
 * reals (also dates and date-times), ints (also logicals and factor codes, Integer.MIN_VALUE is
 * NA) or complex parts. Its R attributes, "label" among them, are kept by name.
 */
@Getter
@Setter
public class RDataColumn {

  private final @Nullable String name;
  private final RDataType type;
  private final int rowCount;
  private String @Nullable [] stringValues;
  private double @Nullable [] realValues;
  private int @Nullable [] intValues;
  private double @Nullable [] complexReal;
  private double @Nullable [] complexImaginary;
  private @Nullable List<String> factorLevels;
  private final Map<String, Object> attributes = new LinkedHashMap<>();

  public RDataColumn(@Nullable String aName, RDataType aType, int aRowCount) {
    name = aName;
    type = aType;
    rowCount = aRowCount;
  }

  public boolean isFactor() {
    return factorLevels != null;
  }

  public double @Nullable [] getDateValues() {
    return realValues;
  }

  public double @Nullable [] getTimestampValues() {
    return realValues;
  }

  public int @Nullable [] getLogicalValues() {
    return intValues;
  }

  public void setLogicalValues(int[] aValues) {
    intValues = aValues;
  }

  public void setComplexValues(double[] aReal, double[] aImaginary) {
    complexReal = aReal;
    complexImaginary = aImaginary;
  }

  public @Nullable String getLabel() {
    return attributes.get("label") instanceof String label ? label : null;
  }

  public void setLabel(String aLabel) {
    attributes.put("label", aLabel);
  }

  public void putAttribute(String aName, Object aValue) {
    attributes.put(aName, aValue);
  }

}
