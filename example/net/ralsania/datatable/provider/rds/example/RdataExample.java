/*
 * Plays the host framework for the R data plug-in on the command line. The first argument names a
 * command and the second becomes a file URI. The command then picks a table provider, library
 * provider or exporter from the plug-in's suppliers and prints what they return. read, meta and
 * export go through providerFor, while library uses its own supplier and then loads each member
 * through providerFor. Every failure, from an unaccepted file to a bad argument, reaches main as
 * one message and exit code 1.
 */
package net.ralsania.datatable.provider.rds.example;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumnMeta;
import net.ralsania.datatable.help.URIHelper;
import net.ralsania.datatable.impl.provider.AbstractProviderSupplier;
import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.library.ILibraryMember;
import net.ralsania.datatable.provider.IDataTableProvider;
import net.ralsania.datatable.provider.rds.RdataExporterSupplier;
import net.ralsania.datatable.provider.rds.RdataProviderSupplier;
import net.ralsania.datatable.provider.rds.library.RDALibrarySupplier;

/**
 * Does the framework's part in trying the plug-in: it creates the plug-in's three suppliers and
 * asks them for providers and exporters, as the framework does.
 *
 * <pre>
 * read FILE[#object]
 * meta FILE[#object]
 * library FILE [Name=Value ...]
 * export IN[#object] OUT [Name=Value ...] [column index ...]
 * </pre>
 */
public final class RdataExample {

  private static final String USAGE = "Usage: read|meta FILE[#object] | library FILE [Name=Value ...]"
      + " | export IN[#object] OUT [Name=Value ...] [column index ...]";

  private static final RdataProviderSupplier PROVIDERS = new RdataProviderSupplier();

  private RdataExample() {
  }

  public static void main(String[] aArgs) {
    try {
      run(aArgs);
    } catch (Exception ex) {
      System.err.println("Failed: " + ex.getMessage());
      System.exit(1);
    }
  }

  private static void run(String[] aArgs) throws IOException {
    // && binds tighter than ||, so this reads as fewer than two arguments, or export without both
    // IN and OUT; for example, export a.rds alone has length 2 and is refused.
    if (aArgs.length < 2 || aArgs[0].equals("export") && aArgs.length < 3) {
      throw new IllegalArgumentException(USAGE);
    }
    URI uri = toUri(aArgs[1]);
    switch (aArgs[0]) {
      case "read" -> printTable(providerFor(uri).provide(uri, null));
      case "meta" -> printMeta(providerFor(uri).provideMetaData(uri, null));
      case "library" -> openLibrary(uri, Arrays.copyOfRange(aArgs, 2, aArgs.length));
      case "export" -> export(providerFor(uri).provide(uri, null), Path.of(aArgs[2]),
          Arrays.copyOfRange(aArgs, 3, aArgs.length));
      default -> throw new IllegalArgumentException(USAGE);
    }
  }

  /**
   * FILE[#object] as a file URI, keeping the object name as its fragment.
   */
  private static URI toUri(String aArg) {
    // Only the first '#' splits: for data/ws.RData#second the path is data/ws.RData and the
    // fragment is second, and any later '#' stays in the fragment.
    int hash = aArg.indexOf('#');
    URI uri = Path.of(hash < 0 ? aArg : aArg.substring(0, hash)).toAbsolutePath().toUri();
    return hash < 0 ? uri : URIHelper.replaceFragment(uri, aArg.substring(hash + 1));
  }

  private static IDataTableProvider providerFor(URI aUri) throws IOException {
    IDataTableProvider provider = PROVIDERS.getProvider(aUri, null);
    // Only the URI is offered, with a null file info, so a null here means the supplier does not
    // accept the file's name; the IOException lets main report it.
    if (provider == null) {
      throw new IOException("No supplier takes " + aUri);
    }
    return provider;
  }

  private static void printMeta(DataTableMeta aMeta) {
    System.out.printf("Table %s, label %s, %d rows%n", aMeta.getName(), aMeta.getLabel(),
        aMeta.getRowCount());
    aMeta.getAllColumns().forEach(RdataExample::printColumn);
  }

  private static void printColumn(IDataTableColumnMeta aColumn) {
    System.out.printf("  column %s: type %s, native type %s, display format %s, label %s%n",
        aColumn.getName(), aColumn.getType(), aColumn.getNativeType(),
        aColumn.getDisplayFormat(), aColumn.getLabel());
  }

  private static void printTable(IDataTable aTable) {
    printMeta(aTable.getMetaData());
    int columns = (int) aTable.getMetaData().getAllColumns().count();
    // getRowCount returns a long while getRow takes an int, so the loop counter is an int compared
    // against the long count.
    for (int row = 0; row < aTable.getRowCount(); row++) {
      var values = aTable.getRow(row);
      System.out.println("  " + IntStream.range(0, columns)
          .mapToObj(col -> String.valueOf(values.getValue(col))).collect(Collectors.joining("\t")));
    }
  }

  private static void openLibrary(URI aUri, String[] aArgs) throws IOException {
    // Libraries come from their own supplier, which registers only the workspace kinds (.rdata,
    // .rda), so an .rds file gets null here.
    var provider = new RDALibrarySupplier().getProvider(aUri, null);
    if (provider == null) {
      throw new IOException("No supplier takes " + aUri);
    }
    var properties = provider.getProviderProperties(aUri, null);
    printProperties(properties);
    // Column indexes mean nothing for a library, so any plain argument lands in a list that is
    // thrown away.
    var library = provider.provide(aUri, null, propertyValues(properties, aArgs, new ArrayList<>()));
    System.out.println("Library " + library.getName());
    for (ILibraryMember member : provider.provideLibraryMembers(library).toList()) {
      System.out.printf("Member %s, label %s, %s%n", member.getName(), member.getLabel(),
          member.getUri());
      provider.provideLibraryMemberColumns(member).forEach(RdataExample::printColumn);
      // The table provider is chosen by the member's URI but is then handed the member itself
      // rather than the URI.
      IDataTable table = providerFor(member.getUri()).provide(member, null);
      System.out.println("  loaded " + table.getRowCount() + " rows");
    }
  }

  private static void export(IDataTable aTable, Path aOut, String[] aArgs) throws IOException {
    String fileName = aOut.getFileName().toString();
    // The FileInfo is the first of the provider supplier's kinds whose name test accepts the
    // output file name; when none does, it stays null and null is passed on to the exporter
    // supplier and the exporter.
    FileInfo info = RdataProviderSupplier.FIS.stream()
        .filter(fi -> AbstractProviderSupplier.isOneOf(List.of(fi), fileName, null)).findFirst().orElse(null);
    var exporter = new RdataExporterSupplier().getDataTableExporter(fileName, info);
    if (exporter == null) {
      throw new IOException("No supplier takes " + aOut);
    }
    var properties = exporter.getExportProperties(info);
    printProperties(properties);
    var columns = new ArrayList<Integer>();
    var values = propertyValues(properties, aArgs, columns);
    exporter.export(aTable, info, values, aOut, columns.stream().mapToInt(Integer::intValue).toArray());
    System.out.println("Exported " + aTable.getRowCount() + " rows to " + aOut);
  }

  private static void printProperties(List<Property> aProperties) {
    for (Property property : aProperties) {
      System.out.printf("Property %s (default %s%s): %s%n", property.name(), property.defaultValue(),
          property.options() == null ? "" : ", one of " + property.options(), property.description());
    }
  }

  /**
   * The Name=Value arguments as values of the offered properties; the others are column indexes.
   */
  private static Map<Property, String> propertyValues(List<Property> aProperties, String[] aArgs,
      List<Integer> aColumns) {
    Map<Property, String> values = new LinkedHashMap<>();
    for (String arg : aArgs) {
      // Splits at the first '=', so a value may itself contain '='; an argument without '=' must
      // parse as an int, or parseInt throws.
      int eq = arg.indexOf('=');
      if (eq < 0) {
        aColumns.add(Integer.parseInt(arg));
        continue;
      }
      String name = arg.substring(0, eq);
      // Names are matched case-sensitively, and an unknown name stops the run instead of being
      // skipped.
      Property property = aProperties.stream().filter(p -> p.name().equals(name)).findFirst()
          .orElseThrow(() -> new IllegalArgumentException("No property " + name + " is offered"));
      // A repeated name overwrites the earlier value but keeps its first position in the
      // LinkedHashMap.
      values.put(property, arg.substring(eq + 1));
    }
    return values;
  }

}
