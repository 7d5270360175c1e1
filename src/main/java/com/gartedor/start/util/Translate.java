package com.gartedor.start.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the launcher and the viewer, read from the bundle com/gartedor/start/util/messages.properties.
 */
public class Translate {

  private static final ResourceBundle bundle = ResourceBundle.getBundle("com.gartedor.start.util.messages");

  public static String get(final String pKey) {
    try {
      return bundle.getString(pKey);
    }
    catch (MissingResourceException e) {
      return pKey;
    }
  }
}
