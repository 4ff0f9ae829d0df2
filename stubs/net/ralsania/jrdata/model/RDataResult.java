// Stand-in for the R data file library (net.ralsania.jrdata), which no registry serves.
package net.ralsania.jrdata.model;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The data frames read from an R data file, in file order.
 */
@Getter
@RequiredArgsConstructor
public class RDataResult {

  private final List<RDataTable> tables;

  public @Nullable RDataTable getFirstTable() {
    return tables.isEmpty() ? null : tables.get(0);
  }

}
