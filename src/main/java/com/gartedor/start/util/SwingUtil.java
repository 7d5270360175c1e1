package com.gartedor.start.util;

import com.gartedor.start.Log;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class SwingUtil {
  
  public static void centerWindow(final Window pWindow) {
    Rectangle bounds;
    try {
      bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    }
    catch (Throwable t) {
      Toolkit tk = pWindow.getToolkit();
      Dimension ss = tk.getScreenSize();
      bounds = new Rectangle(ss);
    }
    int width = pWindow.getWidth();
    int height = pWindow.getHeight();
    //centers on the default screen only, not completely correct when there are multiple screens
    pWindow.setBounds(bounds.x + (bounds.width - width) / 2, bounds.y + (bounds.height - height) / 2, width, height);
  }

  public static void setApplicationIcon(JFrame pFrame) {
    try {
      final List<Image> imageList = new ArrayList<Image>();
      final String iconPrefix = "com/gartedor/start/images/objective.icon";
      Image icon = getImage(iconPrefix, 16);
      if (icon != null) {
        imageList.add(icon);
      }
      icon = getImage(iconPrefix, 32);
      if (icon != null) {
        imageList.add(icon);
      }
      icon = getImage(iconPrefix, 48);
      if (icon != null) {
        imageList.add(icon);
      }
      pFrame.setIconImages(imageList);
    }
    catch (Exception e) {
      Log.log.warning("Could not set frame icons");
    }
  }
  
  /**
   * Lookup and return image for size. 
   * @param pIconNamePrefix Prefix of icon name including path separated by '/'. Null when there is no icon name.
   * @param pSize Required image size in pixels
   * @return Image or null when no icon is found
   */
  private static Image getImage(final String pIconNamePrefix, final int pSize) {
    if (pIconNamePrefix == null) {
      return null;
    }
    final String iconName = pIconNamePrefix + "." + pSize + ".png";
    URL iconURL = SwingUtil.class.getClassLoader().getResource(iconName);
    if (iconURL == null) {
      return null;
    }
    else {
      return new ImageIcon(iconURL).getImage();
    }
  }
  
  /**
   * Lookup and return image icon by name. 
   * @param pIconName Icon name to find. When null, null is returned: this allows use of optional image names. 
   * @return ImageIcon or null when no icon is found
   */
  public static ImageIcon getImageIcon(final String pIconName) {
    if (pIconName == null) {
      return null;
    }
    final URL iconURL = SwingUtil.class.getClassLoader().getResource(pIconName);
    if (iconURL != null) {
      return new ImageIcon(iconURL);
    }
    else {
      return null;
    }
  }
}
