/*
 * Reads launcher settings from a properties file into static state and answers typed lookups from
 * it, while the debug flag lives in user preferences under a node named after the launcher class.
 * load must run before any getter, because both fields stay null until it does. The cache, log,
 * temp and certificate paths are all built on the data path.
 */
package com.gartedor.start.util;

import com.gartedor.start.launcher.ObjtStart;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SysProps {

  private static Properties properties;
  private static Preferences preferences;

  public static void load(final String pFilename) {
    // the defaults hold when the file can't be read
    properties = new Properties();
    preferences = Preferences.userRoot().node(ObjtStart.class.getName());
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(pFilename);
      Properties props = new Properties();
      props.load(inputStream);
      // The new set replaces the empty one only after the whole file has loaded, so a read that
      // fails midway leaves every lookup on its default.
      properties = props;
    }
    catch (IOException e) {
      System.err.println("SysProps.load("+pFilename+") : " + e.getMessage());
    }
    finally {
      if (inputStream != null) {
        try { inputStream.close(); } catch (IOException e2) {}
      }
    }
  }

  public static String getDataPath() {
    // With no setting, the data path is ".", so getCachePath gives "./cache".
    return properties.getProperty("objtstart.data.path", ".");
  }

  public static String getCachePath() {
    return getDataPath()+"/cache";
  }

  public static String getLogPath() {
    return getDataPath()+"/log";
  }

  public static String getTempPath() {
    return getDataPath()+"/temp";
  }

  public static boolean isDebugEnabled() {
    // The flag comes from preferences, not the properties file, so it survives across runs without
    // editing that file.
    return preferences.getBoolean("objtstart.debug", false);
  }

  public static void setDebugEnabled(final boolean pDebug) throws BackingStoreException {
    preferences.putBoolean("objtstart.debug", pDebug);
    // stored at once, for the launcher that starts next
    preferences.flush();
  }

  public static String getLauncher() {
    return "ObjtStart.exe";
  }

  public static String getSSLCertificatePath() {
    return getDataPath()+"/cert";
  }
  
  public static boolean isSSLAcceptAll() {
    return getBoolean("objtstart.ssl.acceptall", false);
  }

  public static int getInt(final String pProperty, final int pDefaultValue) {
    String value = null;
    try {
        value = properties.getProperty(pProperty);
    }
    catch (Exception e) {
    }
    if (value != null) {
      try {
        // A value such as "12a" throws here and falls back to the default.
        return Integer.parseInt(value);
      }
      catch (NumberFormatException nfe) {
        return pDefaultValue;
      }
    }
    else {
      return pDefaultValue;
    }
  }

  public static boolean getBoolean(final String pProperty, final boolean pDefault) {
    String value = null;
    try {
        value = properties.getProperty(pProperty);
    }
    catch (Exception e) {
    }
    if (value != null) {
      // Any value other than "true" in any case, for example "yes", gives false, not the default.
      return Boolean.parseBoolean(value);
    }
    else {
      return pDefault;
    }
  }

}
