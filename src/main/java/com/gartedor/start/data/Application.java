/*
 * Describes one application from an XML descriptor and carries it from download to launch. A
 * typical path is: build from host dir, config name and base URL; downloadConfigFile fetches the
 * descriptor to a temp file; init() parses it into library, native, JVM, argument and shortcut
 * fields; saveConfigFile moves it into appDir. Then verifyDigest loads the digest that
 * verifyResources checks each resource against. hasValidJavaVersion picks the running or a
 * downloaded JRE, and createProcess builds the child JVM command from the parsed lists. All remote
 * hrefs resolve against appbaseURL, and most local paths resolve under appDir, which init may move
 * to a version subdirectory.
 */
package com.gartedor.start.data;

import com.gartedor.start.Log;
import com.gartedor.start.util.FileUtil;
import com.gartedor.start.util.LaunchUtil;
import com.gartedor.start.util.ProgressObserver;
import com.gartedor.start.util.RunAnywhere;
import com.gartedor.start.util.StringUtil;
import com.gartedor.start.util.SysProps;
import com.gartedor.start.util.Translate;
import com.gartedor.start.util.VersionUtil;
import com.gartedor.start.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Application
{
  /**
   * System property handed to the child JVM; its value joins the canonical launcher path and
   * appURLRef with ';'.
   */
  private static final String PROP_OBJTSTART = "OBJTSTART";
  private static final String PROP_SOCKETFACTORY_SSL_ACCEPTALL = "dce.util.net.SocketFactory.ssl.acceptall";
  private static final String PROP_SOCKETFACTORY_SSL_CERTIFICATEPATH = "dce.util.net.SocketFactory.ssl.certificatepath";
  /**
   * Set by the constructor or by the first init only; updateApplicationPath places version
   * subdirectories under it.
   */
  private File baseAppDir;
  /**
   * Current root for every local path; online init moves it to a version directory, and the root
   * walk in init may move it up.
   */
  private File appDir;
  private String appVersion;
  /**
   * Written by downloadConfigFile, parsed by the no-argument init, moved by saveConfigFile and
   * deleted by cleanupConfigFile.
   */
  private File tempConfigFile;
  private String appConfig;
  private String appDigest;
  /**
   * Loaded in verifyDigest; verifyResources calls it for each resource that needs checking, so
   * verifyDigest has to run first.
   */
  private Digest digest;
  private String appBase;
  /**
   * Base for every relative href through getRemoteURL; the constructor sets it from appBase and
   * init replaces it with the descriptor's codebase.
   */
  private URL appbaseURL;
  /**
   * Full descriptor URL; init checks the descriptor against it, the child gets it in OBJTSTART,
   * and shortcuts pass it as their argument.
   */
  private String appURLRef;
  private String appClass;
  private String appName;
  private String dockIconPath;
  private Resource shortCutIconResource;
  private boolean shortCutDesktop;
  private String shortCutProgramFolder;
  private boolean debug;
  private boolean offLineStartAllowed;
  /**
   * In hasValidJavaVersion a bound or data model of zero or less means no constraint; datamodel
   * defaults to -1.
   */
  private long minJavaVersion;
  private long maxJavaVersion;
  private int javaDataModel;
  private String javaJreLocation;
  /**
   * Set only by hasValidJavaVersion and read by createProcess to choose the JVM executable.
   */
  private boolean useDownloadedJre;

  private List<Resource> libList = new ArrayList<>();
  private List<Resource> nativeLibList = new ArrayList<>();
  private List<String> jvmArgsList = new ArrayList<>();
  private List<String> appArgsList = new ArrayList<>();
  /**
   * Arguments from the constructor, appended after the descriptor's application args on every
   * init.
   */
  private List<String> extraAppArgList;
  private List<String> txtJvmArgsList = new ArrayList<>();
  /**
   * Hrefs of included descriptors that parsed on the last init; skipped includes in delete mode
   * are left out.
   */
  private List<String> includePathList = new ArrayList<>();

  public Application(File pHostDir, String pAppConfig, String pAppBase, List<String> pAppArgList) throws IOException
  {
    baseAppDir = pHostDir;
    appDir = pHostDir;
    appConfig = pAppConfig;
    appDigest = appConfig + ".digest";

    appBase = pAppBase;
    appbaseURL = new URL(appBase);
    appURLRef = appBase + appConfig;
    extraAppArgList = pAppArgList;
  }

  /**
   * Leaves appbaseURL, appDir and appURLRef null; a later init with an explicit file sets the
   * codebase and adopts the descriptor's href URL as appURLRef.
   */
  public Application()
  {
    // do nothing
  }

  public String getAppName()
  {
    return appName;
  }

  public String getAppConfig()
  {
    return appConfig;
  }

  public String getAppURLRef()
  {
    return appURLRef;
  }

  public void setDebug(boolean pDebug)
  {
    debug = pDebug;
  }

  public boolean isOffLineStartAllowed()
  {
    return offLineStartAllowed;
  }

  /**
   * Goes through createResource, so a config name resolving outside appDir throws
   * MalformedURLException.
   */
  public Resource getAppConfigResource() throws Exception
  {
    return createResource(appConfig, false);
  }

  public Resource getAppDigestResource() throws Exception
  {
    return createResource(appDigest, false);
  }

  public List<String> getIncludePathList()
  {
    return includePathList;
  }

  /**
   * A new list on each call: jars first, then native jars, then the icon if any. verifyResources
   * and clearValidationMarkers both walk this order.
   */
  public List<Resource> getFullResourceList()
  {
    List<Resource> fullResourceList = new ArrayList<>();

    fullResourceList.addAll(libList);
    fullResourceList.addAll(nativeLibList);
    if (shortCutIconResource != null)
    {
      fullResourceList.add(shortCutIconResource);
    }
    return fullResourceList;
  }

  /**
   * The JRE href resolves against the codebase. For ".../jre/jre-x64.jar" the jar name is
   * "jre-x64.jar" and the folder "jre-x64", giving cachePath/jre/jre-x64/jre-x64.jar marked for
   * unpacking. A name without a dot makes substring throw, which is logged and yields null.
   */
  public Resource getJavaVMResource()
  {
    if (StringUtil.isBlank(javaJreLocation))
    {
      return null;
    }

    try
    {
      URL jreURL = getRemoteURL(javaJreLocation);
      String path = jreURL.getPath();
      String jreJarName = path.substring(path.lastIndexOf('/') + 1);
      String jreFolderName = jreJarName.substring(0, jreJarName.lastIndexOf('.'));

      return new Resource(jreJarName, getRemoteURL(javaJreLocation), new File(SysProps.getCachePath() + "/jre/" + jreFolderName, jreJarName), true);
    }
    catch (Exception e)
    {
      Log.log.warning("Failed to create VM resource", "javaloc", javaJreLocation, "error", e);
      return null;
    }
  }

  /**
   * Parses tempConfigFile in online mode, so downloadConfigFile must have run first.
   */
  public void init() throws Exception
  {
    init(tempConfigFile, false, true, false);
  }

  public void init(File pConfigFile, boolean pHeaderOnly, boolean pOnLineMode) throws Exception
  {
    init(pConfigFile, pHeaderOnly, pOnLineMode, false);
  }

  public void init(File pConfigFile, boolean pHeaderOnly, boolean pOnLineMode, boolean pDeleteMode) throws Exception
  {
    // The root element is expected as the document's first child; all later lookups start from it.
    Document doc = XmlUtil.parseXmlDocument(pConfigFile);
    Node objtNode = doc.getFirstChild();

    // app base
    String codeBase = XmlUtil.getAttributeByName(objtNode, "codebase");
    // we must have a codebase
    if (StringUtil.isBlank(codeBase))
    {
      throw new IOException(Translate.get("m.missing_codebase"));
    }
    if (!codeBase.endsWith("/"))
    {
      // slash ends appbase
      codeBase += "/";
    }
    appbaseURL = new URL(codeBase);

    String configHref = XmlUtil.getAttributeByName(objtNode, "href");
    if (StringUtil.isBlank(configHref))
    {
      throw new IOException(Translate.get("m.missing_appurl"));
    }

    String configURL = getRemoteURL(configHref).toString();
    if (appURLRef != null)
    {
      String url1 = appURLRef.replace(":80", "").replace(":443", "");
      String url2 = configURL.replace(":80", "").replace(":443", "");
      if (!url1.equalsIgnoreCase(url2))
      {
        throw new IOException(MessageFormat.format(Translate.get("m.invalid_appbase"), appBase));
      }
    }
    else
    {
      appURLRef = configURL;
    }

    // application specific data
    appVersion = XmlUtil.getAttributeByName(objtNode, "version");
    appName = XmlUtil.getAttributeByName(objtNode, "title");
    offLineStartAllowed = Boolean.parseBoolean(XmlUtil.getAttributeByName(objtNode, "offlinestartallowed"));
    // Header-only mode stops after version, title and the offline flag; appbaseURL and appURLRef
    // are already updated.
    if (pHeaderOnly)
    {
      return;
    }

    // Moving appDir to baseAppDir/version first makes getLocalConfigPath below point into the
    // version directory.
    if (pOnLineMode)
    {
      updateApplicationPath();
    }

    // determine the application's root dir
    File localConfigFile = pOnLineMode ? getLocalConfigPath() : pConfigFile;
    File base = localConfigFile.getParentFile();
    // determine the applications true base by going up until the paths match
    while (base != null && !localConfigFile.equals(new File(base, configHref)))
    {
      base = base.getParentFile();
    }
    // maintain basedir or assign if first init
    if (baseAppDir == null)
    {
      baseAppDir = base;
    }
    // update our appdir
    appDir = base;
    // From here on local and remote names follow the descriptor's href, not the constructor's
    // config name.
    appConfig = configHref;
    appDigest = appConfig + ".digest";

    // prase advanced configs
    Node applicationNode = XmlUtil.getChildNodeByName(objtNode, "application");

    // application specific data
    appClass = XmlUtil.getAttributeByName(applicationNode, "mainclass");
    if (appClass == null)
    {
      throw new IOException(Translate.get("m.missing_class"));
    }

    // includes
    includePathList.clear();
    List<Node> includeNodeList = null;
    List<Node> nodeList = XmlUtil.getChildNodeListByName(objtNode, "include");
    if (nodeList != null)
    {
      // attempt to parse these for any failures to complete prior to updating our internal fields
      includeNodeList = new ArrayList<>();
      for (Node node : nodeList)
      {
        String includePath = XmlUtil.getAttributeByName(node, "href");
        // Online, each include is downloaded into appDir before it is parsed from there.
        if (pOnLineMode)
        {
          downloadControlFile(includePath);
        }

        try
        {
          // parse and add to list
          doc = XmlUtil.parseXmlDocument(getLocalPath(includePath));
          includeNodeList.add(doc.getFirstChild());
          includePathList.add(includePath);
        }
        catch (Exception e)
        {
          // parse failure do we ignore
          if (!pDeleteMode)
          {
            throw e;
          }
        }
      }
    }

    // we have successfully parsed the configs so now fill up the various fields
    // exceptions from this code are more severe
    libList.clear();
    nativeLibList.clear();
    jvmArgsList.clear();
    appArgsList.clear();
    txtJvmArgsList.clear();

    parseLibs(objtNode, libList);
    if (includeNodeList != null)
    {
      for (Node node : includeNodeList)
      {
        parseLibs(node, libList);
      }
    }
    // At least one jar is required, from the main descriptor or an include.
    if (libList.isEmpty())
    {
      throw new IOException(Translate.get("m.missing_code"));
    }

    parseNativeLibs(objtNode, nativeLibList);
    if (includeNodeList != null)
    {
      for (Node node : includeNodeList)
      {
        parseNativeLibs(node, nativeLibList);
      }
    }

    // determine minimum java version if present
    Node jvmNode = XmlUtil.getChildNodeByName(objtNode, "jvm");
    String version = XmlUtil.getAttributeByName(jvmNode, "minversion");
    minJavaVersion = VersionUtil.parseJavaVersion(version, false);
    // When maxversion is absent the minversion text is reused, parsed with the flag set to true.
    maxJavaVersion = VersionUtil.parseJavaVersion(XmlUtil.getAttributeByName(jvmNode, "maxversion", version), true);
    // Non-numeric text makes parseInt throw NumberFormatException.
    javaDataModel = Integer.parseInt(XmlUtil.getAttributeByName(jvmNode, "datamodel", "-1"));
    javaJreLocation = XmlUtil.getAttributeByName(jvmNode, "href");

    List<Node> argNodeList = XmlUtil.getChildNodeListByName(jvmNode, "arg");
    if (argNodeList != null)
    {
      for (Node node : argNodeList)
      {
        jvmArgsList.add(XmlUtil.getAttributeByName(node, "val"));
      }
    }

    argNodeList = XmlUtil.getChildNodeListByName(applicationNode, "arg");
    if (argNodeList != null)
    {
      for (Node node : argNodeList)
      {
        appArgsList.add(XmlUtil.getAttributeByName(node, "val"));
      }
    }
    if (extraAppArgList != null)
    {
      appArgsList.addAll(extraAppArgList);
    }

    // get arguments from txt files
    fillAssignmentListFromPairs("jvmargs.txt", txtJvmArgsList);

    // check for debugging
    debug = debug || getLocalPath("debug.txt").exists();

    // short cut icon if present
    Node shortcutNode = XmlUtil.getChildNodeByName(objtNode, "shortcut");
    String shortCutIcon = XmlUtil.getAttributeByName(shortcutNode, "iconhref");
    if (shortCutIcon != null)
    {
      shortCutIconResource = createResource(shortCutIcon, false);
    }
    // do we create desktop shortcut
    shortCutDesktop = XmlUtil.parseBoolean(XmlUtil.getAttributeByName(shortcutNode, "desktop", "true"));
    // do we create program menu shortcut
    shortCutProgramFolder = XmlUtil.getAttributeByName(shortcutNode, "programfolder");
    // location of icon for mac dock
    dockIconPath = XmlUtil.getAttributeByName(shortcutNode, "mac_dock_icon");
    if (dockIconPath == null)
    {
      // The default is resolved through getLocalPath in createProcess, so it points one level
      // above appDir.
      dockIconPath = "../desktop.icns";
    }
  }

  /**
   * Only the first libs child is read; each jar href becomes a non-unpacking resource, and one
   * escaping appDir throws MalformedURLException.
   */
  private void parseLibs(Node pNode, List<Resource> pLibList) throws Exception
  {
    Node libsNode = XmlUtil.getChildNodeByName(pNode, "libs");
    if (libsNode != null)
    {
      List<Node> jarNodeList = XmlUtil.getChildNodeListByName(libsNode, "jar");
      if (jarNodeList != null)
      {
        for (Node node : jarNodeList)
        {
          pLibList.add(createResource(XmlUtil.getAttributeByName(node, "href"), false));
        }
      }
    }
  }

  /**
   * Every nativelibs block is read; one without an os attribute applies to any host, and its jars
   * are marked for unpacking.
   */
  private void parseNativeLibs(Node pNode, List<Resource> pNativeLibList) throws MalformedURLException
  {
    List<Node> nativeLibsNodeList = XmlUtil.getChildNodeListByName(pNode, "nativelibs");
    if (nativeLibsNodeList != null)
    {
      // parser each set, but only keep those which match the os
      String osName = StringUtil.deNull(System.getProperty("os.name")).toLowerCase();
      String osArch = StringUtil.deNull(System.getProperty("os.arch")).toLowerCase();
      for (Node nativeLibNode : nativeLibsNodeList)
      {
        String os = XmlUtil.getAttributeByName(nativeLibNode, "os");
        if (os != null && !checkOSMatch(os, osName, osArch))
        {
          // skip native libraries that don't match the current os
          continue;
        }

        List<Node> jarNodeList = XmlUtil.getChildNodeListByName(nativeLibNode, "jar");
        if (jarNodeList != null)
        {
          for (Node node : jarNodeList)
          {
            pNativeLibList.add(createResource(XmlUtil.getAttributeByName(node, "href"), true));
          }
        }
      }
    }
  }

  /**
   * "windows-amd64" splits into "windows" and "amd64" and matches host "windows 10" on "amd64".
   * "linux" alone gives arch "", and contains("") is true, so any architecture matches. Parts
   * after a second dash are ignored.
   */
  private boolean checkOSMatch(String pQual, String pOsname, String pOsarch)
  {
    // pop off any architecture spec
    String[] bits = pQual.trim().toLowerCase().split("-");
    String os = bits[0];
    String arch = bits.length > 1 ? bits[1] : "";
    // check if our qual patches current host
    return (pOsname.contains(os)) && (pOsarch.contains(arch));
  }

  /**
   * An empty value makes a bare flag, otherwise "key=value": ("-Xmx512m","") gives "-Xmx512m",
   * ("-Dfoo","bar") gives "-Dfoo=bar". Parse failures are logged and keep entries already added;
   * the collector is not cleared here.
   */
  private void fillAssignmentListFromPairs(String pPairLocation, List<String> pCollector)
  {
    File pairFile = getLocalPath(pPairLocation);
    if (pairFile.exists())
    {
      try
      {
        List<String[]> args = FileUtil.parsePairs(pairFile);
        for (String[] pair : args)
        {
          if (pair[1].isEmpty())
          {
            // we have a parameter
            pCollector.add(pair[0]);
          }
          else
          { // key/val assignement
            pCollector.add(pair[0] + "=" + pair[1]);
          }
        }
      }
      catch (Throwable t)
      {
        Log.log.warning("Failed to parse '" + pairFile + "': " + t);
      }
    }
  }

  /**
   * Absolute hrefs pass through unchanged; relative ones resolve against the codebase.
   */
  private URL getRemoteURL(String path) throws MalformedURLException
  {
    return new URL(appbaseURL, path);
  }

  public File getLocalPath(String path)
  {
    return new File(appDir, path);
  }

  /**
   * Normalizing removes ".." before the prefix check. With appDir /a/app, "../../etc/x" becomes
   * /etc/x, which is outside and rejected. A null appDir checks against the working directory.
   */
  private File getLocalPathWithinAppDir(String pPath) throws MalformedURLException
  {
    File local = getLocalPath(pPath);
    Path base = (appDir == null ? new File("") : appDir).getAbsoluteFile().toPath().normalize();
    if (!local.getAbsoluteFile().toPath().normalize().startsWith(base))
    {
      throw new MalformedURLException("Invalid path '" + pPath + "'.");
    }
    return local;
  }

  public File getLocalConfigPath()
  {
    return getLocalPath(appConfig);
  }

  /**
   * Checks the running JRE first, then a downloaded one. With no constraints it returns true
   * without touching useDownloadedJre.
   */
  public boolean hasValidJavaVersion()
  {
    if (minJavaVersion <= 0 && maxJavaVersion <= 0 && javaDataModel <= 0)
    {
      // no version constraint
      return true;
    }

    long version = VersionUtil.getJreReleaseVersion();
    long dataModel = VersionUtil.getJreDataModel();
    Log.log.info("ObjtStart jre version " + version + "/" + dataModel);
    boolean versionValid = (minJavaVersion <= 0 || version >= minJavaVersion) &&
            (maxJavaVersion <= 0 || version <= maxJavaVersion) &&
            (javaDataModel <= 0 || dataModel == javaDataModel);
    if (versionValid)
    {
      Log.log.info("Using ObjtStart bundled jre");
      useDownloadedJre = false;
      return true;
    }

    // check our downloaded jre
    Resource vmjar = getJavaVMResource();
    // A downloaded JRE counts only when marked valid and still unpacked; its version is read from
    // the folder holding the jar.
    if (vmjar != null && vmjar.isMarkedValid() && vmjar.verifyUnpacked())
    {
      String jrePath = vmjar.getLocal().getParent();
      version = VersionUtil.getDownloadedJreReleaseVersion(jrePath);
      dataModel = VersionUtil.getDownloadedJreDataModel(jrePath);
      Log.log.info("downloaded jre version " + version + "/" + dataModel);
      versionValid = (minJavaVersion <= 0 || version >= minJavaVersion) &&
              (maxJavaVersion <= 0 || version <= maxJavaVersion) &&
              (javaDataModel <= 0 || dataModel == javaDataModel);
      if (versionValid)
      {
        Log.log.info("Using downladed jre");
        useDownloadedJre = true;
        return true;
      }
    }

    // no match
    Log.log.warning("Invalid jre " + version + "/" + dataModel + " (requested " + minJavaVersion + "-" + maxJavaVersion + "/" + javaDataModel);
    return false;
  }

  /**
   * Options must come before the main class, since the JVM passes everything after it to the
   * application. Order: executable, classpath, macOS dock options, system properties, library
   * path, descriptor JVM args, jvmargs.txt args, main class, application args. hasValidJavaVersion
   * should run first so useDownloadedJre is set.
   */
  public Process createProcess() throws IOException
  {
    StringBuilder cpbuf = new StringBuilder();
    for (Resource rsrc : libList)
    {
      if (cpbuf.length() > 0)
      {
        cpbuf.append(File.pathSeparator);
      }
      // getCanonicalPath can throw IOException, which stops the launch.
      cpbuf.append(rsrc.getLocal().getCanonicalPath());
    }

    // create description
    ArrayList<String> args = new ArrayList<>();
    // The JRE resource goes in only when the downloaded JRE was chosen; otherwise null is passed.
    args.add(LaunchUtil.getJVMPath(useDownloadedJre ? getJavaVMResource() : null, debug));
    args.add("-classpath");
    args.add(cpbuf.toString());
    if (RunAnywhere.isMacOS())
    {
      // set dock icon
      args.add("-Xdock:icon=" + getLocalPath(dockIconPath).getAbsolutePath());
      // set dock name
      args.add("-Xdock:name=" + appName);
    }

    // add the jvmString value
    File launcher = new File(System.getProperty("user.dir"), SysProps.getLauncher());
    args.add("-D" + PROP_OBJTSTART + "=" + launcher.getCanonicalPath() + ";" + appURLRef);
    args.add("-D" + PROP_SOCKETFACTORY_SSL_ACCEPTALL + "=" + SysProps.isSSLAcceptAll());
    File sslPath = new File(SysProps.getSSLCertificatePath());
    args.add("-D" + PROP_SOCKETFACTORY_SSL_CERTIFICATEPATH + "=" + sslPath.getCanonicalPath());
    // add natives path
    if (!nativeLibList.isEmpty())
    {
      StringBuilder lpbuf = new StringBuilder();
      for (Resource rsrc : nativeLibList)
      {
        if (lpbuf.length() > 0)
        {
          lpbuf.append(File.pathSeparator);
        }
        // The library path holds the parent directory of each native jar, once per jar, in list
        // order.
        lpbuf.append(rsrc.getLocal().getParentFile().getCanonicalPath());
      }
      args.add("-Djava.library.path=" + lpbuf.toString());
    }

    // add jvm args
    for (String string : jvmArgsList)
    {
      // %APPDIR% is replaced in descriptor, text-file and application args alike.
      args.add(processArg(string));
    }

    // add jvm args from txt file
    for (String string : txtJvmArgsList)
    {
      args.add(processArg(string));
    }

    // add main class
    args.add(appClass);

    // application arguments
    for (String string : appArgsList)
    {
      args.add(processArg(string));
    }

    String[] sargs = args.toArray(new String[args.size()]);
    Log.log.info("Running " + StringUtil.join(sargs, "\n  "));
    ProcessBuilder processBuilder = new ProcessBuilder(args);

    // Debug merges stderr into stdout and writes both to the log directory under the config name,
    // e.g. "app.xml_debug.txt".
    if (debug)
    {
      // redirect out to file
      processBuilder.redirectErrorStream(true);
      File logDir = new File(SysProps.getLogPath());
      File logFile = new File(logDir, getLocalConfigPath().getName() + "_debug.txt");
      Log.log.info("Debug File " + logFile.getCanonicalPath());
      processBuilder.redirectOutput(logFile);
    }

    // start process
    Process process = processBuilder.start();
    // Outside debug all three pipe streams are closed, so the launcher keeps no pipe to the child.
    if (!debug)
    {
      process.getInputStream().close();
      process.getErrorStream().close();
      process.getOutputStream().close();
    }
    return process;
  }

  /**
   * Replaces every occurrence: "-Dhome=%APPDIR%/data" becomes "-Dhome=<appDir absolute
   * path>/data".
   */
  private String processArg(String pArg)
  {
    return pArg.replace("%APPDIR%", appDir.getAbsolutePath());
  }

  /**
   * Offline, a missing or unreadable local digest is fatal and no download happens. Online, a load
   * failure leaves the old meta digest as "" and the fresh digest is fetched. A changed meta
   * digest clears every validation marker so verifyResources rechecks all resources.
   */
  public void verifyDigest(ProgressObserver pObserver, boolean pOffLineMode) throws IOException
  {
    Log.log.info("Verifying application digest: " + appbaseURL);

    // load old digest if available
    try
    {
      digest = new Digest(appDir, appDigest);
    }
    catch (IOException ioe)
    {
      Log.log.info("Failed to load digest: " + ioe.getMessage());
      // if we don't have fallback to regenerate
      if (pOffLineMode)
      {
        throw ioe;
      }
    }

    if (pOffLineMode)
    {
      // assume cached digest is valid and we don't need to regenerate validation files
      // we are offline and need to say with what we have
      return;
    }

    // get or meta digest
    String olddig = digest == null ? "" : digest.getMetaDigest();

    // fetch updated digest to ensure we have the same codes
    try
    {
      downloadDigestFile();
      // load new digest file
      digest = new Digest(appDir, appDigest);
      // if changed clear the valid markers of all resources
      if (!olddig.equals(digest.getMetaDigest()))
      {
        Log.log.info("Digest changed. Revalidating...");
        // inform any state observers that we are revalidating
        pObserver.updateStatus(Translate.get("m.validating"));
        clearValidationMarkers();
      }
    }
    catch (IOException ioe)
    {
      // fail download of digest
      Log.log.warning("Failed to refresh digest: " + ioe.getMessage());
      // A failed refresh is rethrown, so online verification never goes ahead on a stale digest.
      throw ioe;
    }
  }

  /**
   * Returns null when all resources pass, otherwise the ones to download again. Progress is i/size
   * as a percent: i=3 of 12 gives 25. Thread.interrupted clears the interrupt flag before the
   * InterruptedException is thrown.
   */
  public List<Resource> verifyResources(ProgressObserver pObserver) throws InterruptedException
  {
    List<Resource> fullResourceList = getFullResourceList();
    List<Resource> failedResourceList = new ArrayList<>();
    int iSize = fullResourceList.size();
    for (int i = 0; i < iSize; ++i)
    {
      Resource rsrc = fullResourceList.get(i);
      // check for stop here
      if (Thread.interrupted())
      {
        throw new InterruptedException(Translate.get("m.application_stopped"));
      }
      // report progress
      pObserver.progress(Math.round((i * 1f / iSize) * 100));
      // check if resource needs verification
      if (!rsrc.isMarkedValid() || rsrc.shouldUnpack() && !rsrc.verifyUnpacked())
      {
        try
        {
          // not yet validated, check it out
          if (digest.validateResource(rsrc))
          {
            // A digest mismatch, a failed unpack or an exception all reach the failed list below;
            // only success continues.
            if (!rsrc.shouldUnpack())
            {
              // nothing to unpack, mark as valid
              rsrc.markAsValid();
              continue;
            }

            // unpack the resource before marking it valid
            if (rsrc.unpack())
            {
              // we have an unpacked native library ... mark as unpacked
              rsrc.markAsValid();
              continue;
            }

            Log.log.info("Failure unpacking resource", "rsrc", rsrc);
          }
        }
        catch (Exception e)
        {
          Log.log.info("Failure validating resource. Requesting redownload...", "rsrc", rsrc, "error", e);
        }

        // add this to failed to add and we requeue a process
        failedResourceList.add(rsrc);
      }
    }
    // Callers get null, not an empty list, when nothing failed.
    return failedResourceList.isEmpty() ? null : failedResourceList;
  }

  private void clearValidationMarkers()
  {
    clearValidationMarkers(getFullResourceList().iterator());
  }

  private void clearValidationMarkers(Iterator<Resource> pIter)
  {
    while (pIter.hasNext())
    {
      pIter.next().clearMarker();
    }
  }

  public void downloadConfigFile() throws IOException
  {
    // The nanoTime suffix gives each download its own temp file name.
    tempConfigFile = new File(SysProps.getTempPath(), "config" + System.nanoTime() + ".temp");
    downloadFile(appConfig, tempConfigFile);
  }

  public void cleanupConfigFile()
  {
    if (tempConfigFile != null)
    {
      tempConfigFile.delete();
    }
  }

  /**
   * Targets the appConfig and appDir set by init, so after an online init this lands in the
   * version directory; missing parents are created.
   */
  public void saveConfigFile() throws IOException
  {
    File finalConfigFile = getLocalPath(appConfig);
    File finalConfigPath = finalConfigFile.getParentFile();

    if (!finalConfigPath.exists() && !finalConfigPath.mkdirs())
    {
      throw new IOException("Failed to create(" + appDir + ")");
    }

    if (!FileUtil.renameTo(tempConfigFile, finalConfigFile))
    {
      throw new IOException("Failed to rename(" + tempConfigFile + ", " + finalConfigFile + ")");
    }
  }

  private void updateApplicationPath() throws IOException
  {
    // Without a version attribute appDir stays where it was.
    if (appVersion != null)
    {
      appDir = new File(baseAppDir, appVersion);
    }
  }

  private void downloadDigestFile() throws IOException
  {
    downloadControlFile(appDigest);
  }

  private void downloadControlFile(String pPath) throws IOException
  {
    // Called only for its check, which throws before anything is downloaded outside appDir.
    getLocalPathWithinAppDir(pPath);
    // The download goes to a "_new" file and is renamed over the original only after a full copy,
    // so a failed transfer leaves the previous file in place.
    File target = getLocalPath(pPath + "_new");
    downloadFile(pPath, target);
    File original = getLocalPath(pPath);

    // rename download file to proper name
    if (!FileUtil.renameTo(target, original))
    {
      throw new IOException("Failed to rename(" + target + ", " + original + ")");
    }
  }

  /**
   * A failed URL resolution is wrapped in IOException. The connect timeout property is in seconds;
   * zero or absent keeps the default. Caching is turned off so each fetch hits the server.
   * HttpURLConnection throws IOException from getInputStream on error status codes.
   */
  private void downloadFile(String path, File pTargetFile) throws IOException
  {
    // create resource and download it
    URL targetURL;
    try
    {
      targetURL = getRemoteURL(path);
    }
    catch (Exception e)
    {
      Log.log.warning("Requested to download invalid file", "appbase", appbaseURL, "path", path, "error", e);
      throw new IOException("Invalid path '" + path + "'.", e);
    }

    Log.log.info("Downloading '" + path + "' from '" + targetURL + "'.");

    // ensure we have a directory to download the file
    File parent = pTargetFile.getParentFile();
    if (!parent.exists())
    {
      parent.mkdirs();
    }

    InputStream fin = null;
    FileOutputStream fout = null;
    try
    {
      URLConnection uconn = targetURL.openConnection();
      if (uconn instanceof HttpURLConnection)
      {
        HttpURLConnection hcon = (HttpURLConnection) uconn;
        hcon.setRequestProperty("User-Agent", "com.gartedor.ObjtStart/1.0");
      }
      uconn.setUseCaches(false);
      int ctimeout = SysProps.getInt("objtstart.connect.timeout", 0);
      if (ctimeout > 0)
      {
        uconn.setConnectTimeout(ctimeout * 1000);
      }

      // write it to the file
      fin = uconn.getInputStream();
      fout = new FileOutputStream(pTargetFile);
      FileUtil.copy(fin, fout);
    }
    finally
    {
      // Close failures are only logged; an exception from the copy still propagates.
      if (fin != null)
      {
        try
        {
          fin.close();
        }
        catch (IOException ioe)
        {
          Log.log.warning("Error closing input stream", "stream", fin, "cause", ioe);
        }
      }
      if (fout != null)
      {
        try
        {
          fout.close();
        }
        catch (IOException ioe)
        {
          Log.log.warning("Error closing output stream", "stream", fout, "cause", ioe);
        }
      }
    }
  }

  /**
   * Builds the remote URL and the local path; the local path must stay inside appDir.
   */
  private Resource createResource(String pPath, boolean pUnpack) throws MalformedURLException
  {
    URL remote = getRemoteURL(pPath);
    return new Resource(pPath, remote, getLocalPathWithinAppDir(pPath), pUnpack);
  }

  // escape a value for use inside a VBScript string literal
  private static String escapeVbs(String pValue)
  {
    return pValue == null ? null : pValue.replace("\"", "\"\"");
  }

  /**
   * Windows only. The desktop shortcut follows the desktop flag; the Programs shortcut is made
   * only when programfolder was given.
   */
  public void createShortCuts()
  {
    if (!RunAnywhere.isWindows())
    {
      return;
    }
    if (shortCutDesktop)
    {
      createShortCut("Desktop", null);
    }
    if (shortCutProgramFolder != null)
    {
      createShortCut("Programs", shortCutProgramFolder);
    }
  }

  /**
   * With no icon resource no shortcut is made. The script is run with cscript and not awaited, so
   * the temp file is only marked for deletion when this JVM exits and stays readable while cscript
   * runs.
   */
  private void createShortCut(String pSpecialFolder, String pFolder)
  {
    if (shortCutIconResource == null)
    {
      return;
    }

    File tempFile = null;
    Log.log.info("Creating " + pSpecialFolder + " shortcut");
    try
    {
      String workingDir = System.getProperty("user.dir");
      String iconLocation = shortCutIconResource.getLocal().getCanonicalPath();

      tempFile = File.createTempFile("objtstart", ".vbs");
      PrintWriter writer = new PrintWriter(tempFile);
      writer.println("Set shell = WScript.CreateObject(\"WScript.Shell\")");
      writer.println("shortcutPath = shell.SpecialFolders(\"" + pSpecialFolder + "\")");
      if (pFolder != null)
      {
        // A backslash is not an escape character in a VBScript string, so "\" is one backslash
        // used as the path separator.
        writer.println("shortcutPath = shortcutPath & \"\\\" & \"" + escapeVbs(pFolder) + "\"");
      }
      writer.println("Set shortcut = shell.CreateShortcut(shortcutPath & \"\\\" & \"" + escapeVbs(appName) + ".lnk\")");
      writer.println("shortcut.Description = \"" + escapeVbs(appName) + "\"");
      // The shortcut runs the launcher from the working directory with appURLRef as its argument,
      // starting the same descriptor again.
      writer.println("shortcut.TargetPath = \"" + workingDir + "\\" + SysProps.getLauncher() + "\"");
      writer.println("shortcut.Arguments = \"" + escapeVbs(appURLRef) + "\"");
      writer.println("shortcut.WorkingDirectory = \"" + workingDir + "\"");
      writer.println("shortcut.IconLocation = \"" + iconLocation + "\"");
      writer.println("shortcut.Save");
      writer.close();

      // run the vbscript
      Runtime.getRuntime().exec(new String[] { "cscript.exe", tempFile.getAbsolutePath() });
    }
    catch (IOException e)
    {
      Log.log.warning("Failed to create shortcut - " + e);
    }
    finally
    {
      if (tempFile != null)
      {
        tempFile.deleteOnExit();
      }
    }
  }

  /**
   * The desktop shortcut is deleted whatever the desktop flag says; the Programs one only when
   * programfolder is set.
   */
  public void deleteShortCuts()
  {
    if (!RunAnywhere.isWindows())
    {
      return;
    }
    deleteShortCut("Desktop", null);
    if (shortCutProgramFolder != null)
    {
      deleteShortCut("Programs", shortCutProgramFolder);
    }
  }

  /**
   * The .lnk path is built the same way as in createShortCut, so appName and folder must match the
   * values used at creation.
   */
  private void deleteShortCut(String pSpecialFolder, String pFolder)
  {
    File tempFile = null;
    Log.log.info("Deleting " + pSpecialFolder + " shortcut");
    try
    {
      tempFile = File.createTempFile("objtstart", ".vbs");
      PrintWriter writer = new PrintWriter(tempFile);
      writer.println("Set shell = WScript.CreateObject(\"WScript.Shell\")");
      writer.println("Set FSO = CreateObject(\"Scripting.FileSystemObject\")");
      writer.println("shortcutPath = shell.SpecialFolders(\"" + pSpecialFolder + "\")");
      if (pFolder != null)
      {
        writer.println("shortcutPath = shortcutPath & \"\\\" & \"" + escapeVbs(pFolder) + "\"");
      }
      writer.println("FSO.DeleteFile shortcutPath & \"\\\" & \"" + escapeVbs(appName) + ".lnk\"");
      writer.close();

      // run the vbscript
      Runtime.getRuntime().exec(new String[] { "cscript.exe", tempFile.getAbsolutePath() });
    }
    catch (IOException e)
    {
      Log.log.warning("Failed to create shortcut - " + e);
    }
    finally
    {
      if (tempFile != null)
      {
        tempFile.deleteOnExit();
      }
    }
  }
}
