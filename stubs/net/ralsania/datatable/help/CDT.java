// Stand-in for the data-table framework (net.ralsania.datatable), which no registry serves.
package net.ralsania.datatable.help;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * String and array helpers.
 */
public final class CDT {

  private static final Map<String, String> INTERNED = new ConcurrentHashMap<>();

  private CDT() {
  }

  /**
   * The part after the last aChar, or the whole string when it has none.
   */
  public static String getAfterLast(String aString, char aChar) {
    return aString.substring(aString.lastIndexOf(aChar) + 1);
  }

  /**
   * The part before the last aChar, or the whole string when it has none.
   */
  public static String getBeforeLast(String aString, char aChar) {
    int idx = aString.lastIndexOf(aChar);
    return idx < 0 ? aString : aString.substring(0, idx);
  }

  public static boolean isBlankOrNull(@Nullable String aString) {
    return aString == null || aString.isBlank();
  }

  public static boolean isEmptyOrNull(int @Nullable [] aArray) {
    return aArray == null || aArray.length == 0;
  }

  /**
   * One shared instance per distinct string, so cached columns hold each value once.
   */
  public static String intern(String aString) {
    return INTERNED.computeIfAbsent(aString, s -> s);
  }

}
