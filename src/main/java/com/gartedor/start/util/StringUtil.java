/*
 * Small string helpers that let callers treat null as an empty string and whitespace-only text as
 * blank, plus a join over String.join.
 */
package com.gartedor.start.util;

public class StringUtil {

  public static boolean isBlank(final String pValue) {
    return pValue == null || pValue.trim().isEmpty();
  }

  public static String deNull(final String pValue) {
    return pValue == null ? "" : pValue;
  }

  public static String join(final String[] pValues, final String pSeparator) {
    return String.join(pSeparator, pValues);
  }
}
