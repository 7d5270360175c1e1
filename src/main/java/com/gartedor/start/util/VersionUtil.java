package com.gartedor.start.util;

import com.gartedor.start.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class VersionUtil {
  private static final String JVM_VERSION_PROPERTY       = "java.version";
  
  private static final String[] JVM_DATAMODEL_PROPERTIES = { "sun.arch.data.model", "com.ibm.vm.bitmode", "os.arch" };

  private static final String JRE_RELEASE_VERSION        = "JAVA_VERSION";
  
  private static final String JRE_RELEASE_DATAMODEL      = "OS_ARCH";

  public static long getJreReleaseVersion() {
    String releaseValue = System.getProperty(JVM_VERSION_PROPERTY);
    if (releaseValue == null) {
      return -1;
    }
    return parseJavaVersion(releaseValue);
  }

  public static long getDownloadedJreReleaseVersion(final String pJrePath) {
    String releaseValue = readDownloadedJreReleaseProperty(pJrePath, JRE_RELEASE_VERSION);
    if (releaseValue == null) {
      return -1;
    }
    return parseJavaVersion(releaseValue);
  }

  public static int getJreDataModel() {
    for (String key : JVM_DATAMODEL_PROPERTIES) {
      String property = System.getProperty(key);
      if (property != null) {
        //key, value:
        //sun.arch.data.model=64
        //com.ibm.vm.bitmode=64
        //os.arch=x86
        return property.contains("64") ? 64 : 32;
      }
    }
    return -1;
  }

  public static int getDownloadedJreDataModel(final String pJrePath) {
    String modelValue = readDownloadedJreReleaseProperty(pJrePath, JRE_RELEASE_DATAMODEL);
    if (modelValue == null) {
      return -1;
    }
    //example: OS_ARCH="x86_64"
    return modelValue.contains("64") ? 64 : 32;
  }

  /**
   * Compute comparable version number for JVM version string. Format of version string:
   * <pre>majorversion.minorversion.updateversion.patchversion</pre>
   * or in legacy format, directly copied from JVM property <i>java.version</i> 
   * <pre>1.minorversion.updateversion_patchversion</pre>
   * Both single underscore (_) and dot (.) are acceptable as field separator.
   * <p>
   * The value returned is majorversion * 100000 + minorversion * 1000 + next field,
   * e.g. release version 6.x.y (java: 1.6.x.y) is converted to a number like this: 6 * 100000 + x * 1000 + y
   *   
   * @param pVersionString JRE version string 
   * @return Comparable relative version number
   */
  public static long parseJavaVersion(final String pVersionString) {
    return parseJavaVersion(pVersionString, false);
  }

  /**
   * Compute comparable version number for JVM version string. Format of version string:
   * <pre>majorversion.minorversion.updateversion.patchversion</pre>
   * or in legacy format, directly copied from JVM property <i>java.version</i> 
   * <pre>1.minorversion.updateversion_patchversion</pre>
   * Both single underscore (_) and dot (.) are acceptable as field separator.
   * <p>
   * The value returned is majorversion * 100000 + minorversion * 1000 + next field,
   * e.g. release version 6.x.y (java: 1.6.x.y) is converted to a number like this: 6 * 100000 + x * 1000 + y
   *   
   * @param pVersionString JRE version string 
   * @param pSetMaxRevision If true, the last counted field is made maximal (999), in order to 
   *        treat updates of current point version as being newer. 
   * @return Comparable relative version number
   */
  public static long parseJavaVersion(final String pVersionString, final boolean pSetMaxRevision) {
    if (pVersionString == null) {
      return -1;
    }
    
    long version = 0L;
    int val1 = 0;
    int val2 = 0;
    int val3 = 0;
    int val4 = 0;
    final String[] arr = pVersionString.replace('_', '.').split("\\.");
    if (arr.length >= 1) {
      try {
        val1 = Integer.parseInt(arr[0]);
      } catch (NumberFormatException nfe) {
      }
    }
    if (arr.length >= 2) {
      try {
        val2 = Integer.parseInt(arr[1]);
      } catch (NumberFormatException nfe) {
      }
    }
    if (arr.length >= 3) {
      try {
        val3 = Integer.parseInt(arr[2]);
      } catch (NumberFormatException nfe) {
      }
    }
    if (arr.length >= 4) {
      try {
        val4 = Integer.parseInt(arr[3]);
      } catch (NumberFormatException nfe) {
      }
    }
    if (val1 == 1) {
      // pre version 9
      version = val2 * 100000L + val3 * 1000L + (pSetMaxRevision ? 999 : val4);
    } else if (val1 > 8) {
      // post version 8
      version = val1 * 100000L + val2 * 1000L + (pSetMaxRevision ? 999 : val3);
    } // other major numbers (0, 2-8) are invalid and version is left 0
    return version;
  }
  
  /**
   * Read property from release file of a downloaded JVM distribution.
   * @param pJrePath Path to JVM home directory.
   * @param pProperty Property name
   * @return Propery value of the first matching line or null when not found.
   */
  private static String readDownloadedJreReleaseProperty(final String pJrePath, final String pProperty) {
    File releasefile = new File(pJrePath, "release");
    if (!releasefile.exists()) {
      Log.log.warning("Unpacked JVM 'release' file missing :" + releasefile);
      return null;
    }
    
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(releasefile), StandardCharsets.UTF_8))) {
      final String property = pProperty + "=";
      String line, value = null;
      while ((line = in.readLine()) != null) {
        if (line.startsWith(property)) {
          value = line.substring(property.length()).replace('"', ' ').trim();
          break;
        }
      }
      if (value == null) {
        Log.log.warning("No " + pProperty + " line in 'release' file", "file", releasefile);
        return null;
      }
      else {
        return value;
      }
    }
    catch (Exception e) {
      Log.log.warning("Failed to read version from 'release' file", "file", releasefile, e);
      return null;
    }
  }
}
