/*
 * Builds the files and services the launcher tests share: a settings file pointing at a data
 * folder, a published application tree with its digest, jars and text files, a localhost file
 * server, and the text shown in this JVM's windows. publish writes every resource before Digester
 * runs, because the digest is made from the files present at that moment. serve and shownText act
 * on process-wide state (a running server, every frame of this JVM), so callers stop the server
 * and call closeWindows when they are done.
 */
package com.gartedor.start;

import com.gartedor.start.tools.Digester;
import com.gartedor.start.util.SysProps;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.SSLContext;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Test helpers: settings in a folder of their own, a published test application, a local HTTP(S) server, and the
 * text that a window shows.
 */
public class Fixture
{
  /**
   * The first word of os.name in lower case, e.g. "windows" for "Windows 10" or "linux" for
   * "Linux"; publish names this system's native jar after it.
   */
  public static final String THIS_OS = System.getProperty("os.name").toLowerCase().split(" ")[0];
  /**
   * Anything but windows maps to linux, so the two nativelibs entries always name different
   * systems and a test can check that only this system's jar is unpacked.
   */
  public static final String OTHER_OS = THIS_OS.equals("windows") ? "linux" : "windows";

  /** Writes objtstart.properties with the data path and loads it. */
  public static File loadSettings(File pDataDir) throws IOException
  {
    pDataDir.mkdirs();
    File properties = new File(pDataDir, "objtstart.properties");
    // Backslashes are turned into slashes because Properties reads a backslash as an escape:
    // C:\data would otherwise load as C:data.
    write(properties, "objtstart.data.path=" + pDataDir.getAbsolutePath().replace('\\', '/') + "\n");
    // The file is written before it is loaded, so SysProps sees the data path just set; the folder
    // is returned for callers to build cache and log paths under.
    SysProps.load(properties.getPath());
    return pDataDir;
  }

  /**
   * Publishes the test application in pDir: its jar, an include with a second jar, native libraries for this os
   * and another, an icon, the config app.objt with the given attributes and jvm element, and its digest.
   */
  public static File publish(File pDir, String pCodebase, String pAttributes, String pJvm) throws Exception
  {
    // TestApp's own compiled class is copied in, so the launched application is real code; the
    // entry name has to match the mainclass written into the config below.
    jar(new File(pDir, "app.jar"), "com/gartedor/start/TestApp.class", TestApp.class.getResourceAsStream("TestApp.class").readAllBytes());
    jar(new File(pDir, "lib/extra.jar"), "extra.txt", "extra".getBytes());
    // This system's jar holds libdemo.so and the other holds demo.dll, so tests can tell which one
    // was unpacked.
    jar(new File(pDir, "native/" + THIS_OS + ".jar"), "libdemo.so", "so".getBytes());
    jar(new File(pDir, "native/" + OTHER_OS + ".jar"), "demo.dll", "dll".getBytes());
    write(new File(pDir, "icon.png"), "icon");
    // lib/extra.jar reaches the application only through this file, which the config pulls in with
    // its include element.
    write(new File(pDir, "common.xml"), "<objt><libs><jar href=\"lib/extra.jar\"/></libs></objt>");
    File config = new File(pDir, "app.objt");
    // pAttributes and pJvm are pasted into the XML as they are, so callers pass ready attributes
    // such as offlinestartallowed="true" and a whole jvm element or an empty string; %APPDIR% is
    // left in the arg for the launcher to expand.
    write(config, "<objt codebase=\"" + pCodebase + "\" href=\"app.objt\" version=\"1\" title=\"Test App\" " + pAttributes + ">\n"
        + "  <application mainclass=\"com.gartedor.start.TestApp\"><arg val=\"%APPDIR%/out.properties\"/></application>\n"
        + pJvm + "\n  <libs><jar href=\"app.jar\"/></libs>\n"
        + "  <nativelibs os=\"" + THIS_OS + "\"><jar href=\"native/" + THIS_OS + ".jar\"/></nativelibs>\n"
        + "  <nativelibs os=\"" + OTHER_OS + "\"><jar href=\"native/" + OTHER_OS + ".jar\"/></nativelibs>\n"
        + "  <include href=\"common.xml\"/>\n  <shortcut iconhref=\"icon.png\"/>\n</objt>\n");
    // The digest is made last from the files written above; changing any resource after this call
    // without making a new digest leaves the digest stale.
    new Digester(config).createDigest();
    return config;
  }

  /**
   * Takes alternating entry names (String) and contents (byte[]), e.g. jar(f, "a.txt", bytes)
   * writes one entry; an odd count ends in an ArrayIndexOutOfBoundsException and a wrong type in a
   * ClassCastException.
   */
  public static void jar(File pFile, Object... pNamesAndContents) throws IOException
  {
    // Parent folders are created so nested paths such as native/linux.jar work in an empty folder.
    pFile.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(pFile)))
    {
      for (int i = 0; i < pNamesAndContents.length; i += 2)
      {
        out.putNextEntry(new JarEntry((String) pNamesAndContents[i]));
        out.write((byte[]) pNamesAndContents[i + 1]);
      }
    }
  }

  public static void write(File pFile, String pText) throws IOException
  {
    pFile.getParentFile().mkdirs();
    // Replaces any existing content, encoded as UTF-8.
    Files.write(pFile.toPath(), pText.getBytes(StandardCharsets.UTF_8));
  }

  public static Properties read(File pFile) throws IOException
  {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(pFile))
    {
      properties.load(in);
    }
    return properties;
  }

  /** Serves a folder on a free localhost port, over HTTPS when an SSLContext is given. */
  public static HttpServer serve(File pRoot, SSLContext pSSLContext) throws IOException
  {
    // Port 0 lets the system pick a free port; callers read the chosen one back from getAddress.
    InetSocketAddress address = new InetSocketAddress("localhost", 0);
    HttpServer server = pSSLContext == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
    if (pSSLContext != null)
    {
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(pSSLContext));
    }
    server.createContext("/", pExchange -> {
      // The request path is resolved under pRoot, e.g. /apps/app.objt becomes pRoot/apps/app.objt;
      // folders and missing files get 404.
      File file = new File(pRoot, pExchange.getRequestURI().getPath());
      boolean head = "HEAD".equals(pExchange.getRequestMethod());
      // A length of -1 means no body, so HEAD requests and 404s get headers only while a GET for a
      // file announces its exact size.
      pExchange.sendResponseHeaders(file.isFile() ? 200 : 404, head || !file.isFile() ? -1 : file.length());
      if (file.isFile() && !head)
      {
        try (OutputStream out = pExchange.getResponseBody())
        {
          Files.copy(file.toPath(), out);
        }
      }
      // The exchange is closed on every path, including 404 and HEAD where no body stream was
      // opened.
      pExchange.close();
    });
    server.start();
    return server;
  }

  /** The text of the first text area in the open windows, once the pending window updates are done. */
  public static String shownText() throws Exception
  {
    // An empty task run with invokeAndWait returns only after every event queued before it, so
    // text set through earlier invokeLater calls is already in place.
    SwingUtilities.invokeAndWait(() -> { });
    for (Frame frame : Frame.getFrames())
    {
      JTextArea textArea = findTextArea(frame);
      // Frames that are no longer displayable, such as disposed ones, are skipped; null is
      // returned when no displayable frame holds a text area.
      if (textArea != null && frame.isDisplayable())
      {
        return textArea.getText();
      }
    }
    return null;
  }

  /**
   * Depth-first search that returns the first text area in component order, or null.
   */
  private static JTextArea findTextArea(Component pComponent)
  {
    if (pComponent instanceof JTextArea)
    {
      return (JTextArea) pComponent;
    }
    if (pComponent instanceof Container)
    {
      for (Component child : ((Container) pComponent).getComponents())
      {
        JTextArea textArea = findTextArea(child);
        if (textArea != null)
        {
          return textArea;
        }
      }
    }
    return null;
  }

  /**
   * Disposing every frame lets the next shownText see only windows opened afterwards.
   */
  public static void closeWindows()
  {
    for (Frame frame : Frame.getFrames())
    {
      frame.dispose();
    }
  }
}
