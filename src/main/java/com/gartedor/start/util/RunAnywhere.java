/*
 * Tells the OS by a lowercased os.name prefix; a missing property becomes empty and matches
 * neither test.
 */
package com.gartedor.start.util;

public class RunAnywhere {

  public static boolean isWindows() {
    return osName().startsWith("windows");
  }

  public static boolean isMacOS() {
    return osName().startsWith("mac");
  }

  private static String osName() {
    return StringUtil.deNull(System.getProperty("os.name")).toLowerCase();
  }
}
