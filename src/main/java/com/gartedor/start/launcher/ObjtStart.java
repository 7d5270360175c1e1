/*
 * main opens the viewer on the Swing thread when given no arguments, and otherwise runs launch on
 * the main thread. launch opens the status window first, because progress and updateStatus post to
 * its panel. It then reads the config from the server or the cache, secures a suitable Java,
 * verifies and downloads resources, and creates the process. The volatile closed flag is set on
 * the Swing thread and read by launch and downloadProgress, which then stop work and keep failures
 * quiet.
 */
package com.gartedor.start.launcher;

import com.gartedor.start.Log;
import com.gartedor.start.data.Application;
import com.gartedor.start.data.Resource;
import com.gartedor.start.net.DownloadAbortedException;
import com.gartedor.start.net.HttpDownloader;
import com.gartedor.start.util.FileUtil;
import com.gartedor.start.util.ProgressObserver;
import com.gartedor.start.util.SwingUtil;
import com.gartedor.start.util.SysProps;
import com.gartedor.start.util.Translate;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The launcher. Started with the URL of an application's config, and the application's arguments after it, it
 * fetches the application into the cache, verifies it against its digest and starts it in a new JVM, showing its
 * progress in a StatusPanel. Started without a URL it opens the viewer.
 */
public class ObjtStart implements ProgressObserver
{
  private static final String PROPERTIES_FILE = "objtstart.properties";

  private String appUrl;
  private List<String> appArgList;
  private StatusPanel statusPanel;
  private volatile boolean closed;

  public ObjtStart(String pAppUrl, List<String> pAppArgList)
  {
    appUrl = pAppUrl;
    appArgList = pAppArgList;
  }

  public static void main(String[] pArgs)
  {
    SysProps.load(PROPERTIES_FILE);
    if (pArgs.length == 0)
    {
      SwingUtilities.invokeLater(() -> {
        ViewerPanel viewer = new ViewerPanel();
        SwingUtil.centerWindow(viewer);
        viewer.setVisible(true);
      });
      return;
    }

    ObjtStart launcher = new ObjtStart(pArgs[0], Arrays.asList(pArgs).subList(1, pArgs.length));
    // Exits once the process is started or the user closed the window; after a failure main just
    // returns, leaving the error shown until a click on the panel exits with status 1.
    if (launcher.launch() != null || launcher.closed)
    {
      System.exit(0);
    }
  }

  /**
   * Fetches, verifies and starts the application; a failure is shown in the status window.
   * @return The application's process, or null when the launch failed or the user closed the window
   */
  public Process launch()
  {
    showStatusWindow();
    try
    {
      URL url = new URL(appUrl);
      // For host h on port 8080 and path /a/b.objt, appBase runs up to and including /a/,
      // appConfig is b.objt, host is h_8080 (no suffix when getPort is -1) and hostDir is the
      // cache path plus h_8080/a/, so each server and folder gets its own cache directory.
      int slash = appUrl.lastIndexOf('/');
      String appBase = appUrl.substring(0, slash + 1);
      String appConfig = appUrl.substring(slash + 1);
      String path = url.getPath();
      String host = url.getHost() + (url.getPort() == -1 ? "" : "_" + url.getPort());
      File hostDir = new File(SysProps.getCachePath(), host + path.substring(0, path.lastIndexOf('/') + 1));
      Log.log.setLogFile(new File(SysProps.getLogPath(), appConfig + ".log"));

      Application application = new Application(hostDir, appConfig, appBase, appArgList);
      application.setDebug(SysProps.isDebugEnabled());
      updateStatus(MessageFormat.format(Translate.get("m.connecting"), appUrl));
      // An unreachable server switches to the cached copy; initOffLine throws when no usable copy
      // exists, which ends in the catch below.
      boolean onLine = true;
      try
      {
        HttpDownloader.validateURL(url);
      }
      catch (IOException e)
      {
        Log.log.warning("Server not reachable", "url", appUrl, e);
        onLine = false;
        initOffLine(application, hostDir, appConfig, e);
      }
      if (onLine)
      {
        application.downloadConfigFile();
        // cleanupConfigFile runs whether init or saveConfigFile succeeds or throws, before any
        // exception reaches the outer catch.
        try
        {
          application.init();
          application.saveConfigFile();
        }
        finally
        {
          application.cleanupConfigFile();
        }
        application.verifyDigest(this, false);
      }
      String appName = application.getAppName();
      SwingUtilities.invokeLater(() -> statusPanel.setApplicationName(appName));

      // Java is fetched only when the running version is invalid and the server is reachable;
      // offline, an invalid version fails at once.
      if (!application.hasValidJavaVersion() && !(onLine && fetchJava(application)))
      {
        throw new IOException(Translate.get("m.invalid_java"));
      }

      updateStatus(Translate.get("m.verifying"));
      // A null list means every resource verified; otherwise the failed ones are downloaded once
      // and checked again, and a second failure aborts with their list.
      List<Resource> failedList = application.verifyResources(this);
      if (failedList != null && onLine)
      {
        download(failedList);
        failedList = application.verifyResources(this);
      }
      if (failedList != null)
      {
        throw new IOException(MessageFormat.format(Translate.get("m.verify_failed"), failedList));
      }

      progress(100);
      updateStatus(MessageFormat.format(Translate.get("m.starting"), appName));
      return application.createProcess();
    }
    catch (Exception e)
    {
      // After the user closed the window, any exception, such as the DownloadAbortedException from
      // download, is only logged and no error is shown.
      if (closed)
      {
        Log.log.info("Launch stopped by the user", "url", appUrl);
        return null;
      }
      Log.log.error("Launch failed", "url", appUrl, e);
      // A plain IOException carries the translated messages thrown above, so only its text is
      // shown; other types also show their class name through toString.
      showError(e.getClass() == IOException.class ? e.getMessage() : e.toString());
      return null;
    }
  }

  // the newest cached copy of the config, if it allows an offline start
  private void initOffLine(Application pApplication, File pHostDir, String pAppConfig, IOException pCause) throws Exception
  {
    List<File> fileList = new ArrayList<>();
    FileUtil.searchForObjtFiles(pHostDir, fileList);
    // Keeps the most recently modified *.objt under hostDir whose name equals the config's; on
    // equal times the first one listed wins.
    File newest = null;
    for (File file : fileList)
    {
      if (file.getName().equals(pAppConfig) && (newest == null || file.lastModified() > newest.lastModified()))
      {
        newest = file;
      }
    }
    if (newest == null)
    {
      // Without a cached copy, the user sees the original connection failure.
      throw pCause;
    }

    // The first init reads the cached config so its offline permission can be checked; the second
    // init runs only once that permission is given.
    pApplication.init(newest, true, false);
    if (!pApplication.isOffLineStartAllowed())
    {
      throw new IOException(MessageFormat.format(Translate.get("m.offline_not_allowed"), pCause.toString()));
    }
    updateStatus(Translate.get("m.offline"));
    pApplication.init(newest, false, false);
    pApplication.verifyDigest(this, true);
  }

  // downloads and unpacks the application's JRE, then checks the version again
  private boolean fetchJava(Application pApplication) throws IOException
  {
    Resource jre = pApplication.getJavaVMResource();
    if (jre == null)
    {
      return false;
    }
    updateStatus(Translate.get("m.downloading_java"));
    download(Collections.singletonList(jre));
    // The marker is written only after a successful unpack; the answer still comes from checking
    // the version again.
    if (jre.unpack())
    {
      jre.markAsValid();
    }
    return pApplication.hasValidJavaVersion();
  }

  private void download(List<Resource> pResourceList) throws IOException
  {
    // A false result becomes an exception, so launch stops and its catch decides by closed whether
    // to report it.
    if (!new HttpDownloader(pResourceList, this).download())
    {
      throw new DownloadAbortedException();
    }
  }

  /**
   * Progress of HttpDownloader.
   * @param pResource The resource being downloaded, null when all are done
   * @return false once the user has closed the status window, which stops the download
   */
  public boolean downloadProgress(Resource pResource, int pPercent)
  {
    // Returning false here is how closing the window reaches the downloader.
    if (closed)
    {
      return false;
    }
    progress(pPercent);
    if (pResource != null)
    {
      updateStatus(MessageFormat.format(Translate.get("m.downloading"), pResource.getPath()));
    }
    return true;
  }

  @Override
  public void progress(int pPercent)
  {
    // Updates are posted to the Swing thread and need statusPanel to exist, which launch ensures
    // by calling showStatusWindow first.
    SwingUtilities.invokeLater(() -> statusPanel.setProgress(pPercent));
  }

  @Override
  public void updateStatus(String pStatus)
  {
    SwingUtilities.invokeLater(() -> statusPanel.setStatus(pStatus, false));
  }

  private void showStatusWindow()
  {
    statusPanel = new StatusPanel();
    JFrame frame = new JFrame(Translate.get("m.title"));
    // Closing disposes the frame but only sets closed; launch keeps going until it next checks
    // that flag.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent pEvent)
      {
        closed = true;
      }
    });
    frame.getContentPane().add(statusPanel);
    SwingUtil.setApplicationIcon(frame);
    frame.pack();
    frame.setSize(500, frame.getHeight());
    SwingUtil.centerWindow(frame);
    frame.setVisible(true);
  }

  // shows the failure; then a click on the panel quits
  private void showError(String pMessage)
  {
    SwingUtilities.invokeLater(() -> {
      statusPanel.setStatus(pMessage, true);
      // The listener is toolkit-wide, so any click whose source lies within statusPanel ends the
      // JVM with status 1.
      Toolkit.getDefaultToolkit().addAWTEventListener(pEvent -> {
        if (pEvent.getID() == MouseEvent.MOUSE_CLICKED && SwingUtilities.isDescendingFrom((Component) pEvent.getSource(), statusPanel))
        {
          System.exit(1);
        }
      }, AWTEvent.MOUSE_EVENT_MASK);
    });
  }
}
