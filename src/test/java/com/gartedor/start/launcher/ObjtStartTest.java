/*
 * Drives ObjtStart end to end: each test serves a new folder from a localhost server, publishes
 * TestApp under apps/, launches it and reads back the out.properties that TestApp writes into the
 * cached application folder. The data folder, its cache and the trusted certificate are set up
 * once and shared by every test in the class, while publish replaces server and www, and tearDown
 * stops the server after each test. Results are checked through the process exit value and through
 * the text of the status window.
 */
package com.gartedor.start.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gartedor.start.Fixture;
import com.gartedor.start.tools.Digester;
import com.gartedor.start.util.Translate;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher as a user starts it, against a local server, in a status window under Xvfb.
 */
public class ObjtStartTest
{
  @ClassRule
  public static TemporaryFolder temp = new TemporaryFolder();
  private static File dataDir;
  private static SSLContext serverSSLContext;

  private HttpServer server;
  private File www;

  @BeforeClass
  public static void setUpClass() throws Exception
  {
    // Settings go in first so that every ObjtStart created later uses this data folder.
    dataDir = Fixture.loadSettings(temp.newFolder("data"));
    // a server certificate that the launcher trusts through the cert folder of its data path
    File keyStoreFile = new File(temp.getRoot(), "server.p12");
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
        "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret");
    new File(dataDir, "cert").mkdirs();
    // Only the certificate goes into the cert folder, in PEM form; the private key stays in the
    // keystore for the server side.
    run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keyStoreFile.getPath(), "-storepass", "secret",
        "-file", new File(dataDir, "cert/server.pem").getPath());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile))
    {
      keyStore.load(in, "secret".toCharArray());
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, "secret".toCharArray());
    serverSSLContext = SSLContext.getInstance("TLS");
    // The context gets key managers only, with no trust managers or random source passed; the
    // launcher's trust comes from the cert folder, not from this context.
    serverSSLContext.init(keyManagerFactory.getKeyManagers(), null, null);
  }

  private static void run(String... pCommand) throws Exception
  {
    // inheritIO sends the command's output to the test log; any exit code other than 0 fails the
    // setup.
    assertEquals(0, new ProcessBuilder(pCommand).inheritIO().start().waitFor());
  }

  @After
  public void tearDown()
  {
    // Assumes each test has called publish, which is what sets server.
    server.stop(0);
    Fixture.closeWindows();
  }

  // serves a new folder and publishes the test application in its apps/ folder
  private String publish(SSLContext pSSLContext, String pAttributes, String pJvm) throws Exception
  {
    www = temp.newFolder();
    server = Fixture.serve(www, pSSLContext);
    String base = (pSSLContext == null ? "http" : "https") + "://localhost:" + server.getAddress().getPort() + "/apps/";
    Fixture.publish(new File(www, "apps"), base, pAttributes, pJvm);
    return base + "app.objt";
  }

  private File appDir()
  {
    // The launcher's cache folder for the served config: host and port joined by an underscore,
    // then the server path and a folder named 1, e.g. cache/localhost_41234/apps/1.
    return new File(dataDir, "cache/localhost_" + server.getAddress().getPort() + "/apps/1");
  }

  // launches the application with the argument "extra" and returns what it wrote
  private Properties launch(String pUrl) throws Exception
  {
    // launch returns the started process, or null when it shows an error instead; the window text
    // serves as the assertion message, so a failed launch reports what the window said.
    Process process = new ObjtStart(pUrl, Collections.singletonList("extra")).launch();
    assertNotNull(Fixture.shownText(), process);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
    // The status window is closed so that a later shownText does not read it.
    Fixture.closeWindows();
    return Fixture.read(new File(appDir(), "out.properties"));
  }

  private String showsError(String pUrl) throws Exception
  {
    Fixture.closeWindows();
    // null means no process was started; the window must then end with the quit hint after a blank
    // line.
    assertNull(new ObjtStart(pUrl, Collections.emptyList()).launch());
    String text = Fixture.shownText();
    assertTrue(text, text.endsWith("\n\n" + Translate.get("m.click_to_quit")));
    return text;
  }

  @Test
  public void launchesTheApplicationWithItsArguments() throws Exception
  {
    String url = publish(null, "", "<jvm><arg val=\"-Dfrom.config=%APPDIR%\"/></jvm>");
    // jvmargs.txt is put into the application folder before the first launch; its comment and
    // blank lines must be skipped and each other line must become a JVM argument.
    Fixture.write(new File(appDir(), "jvmargs.txt"), "# comment\n\n-Dfrom.txt=yes\n-Xmx64m\n");
    Properties out = launch(url);

    String appDir = appDir().getAbsolutePath();
    // %APPDIR% expands to the absolute cache folder, and the launcher's own argument "extra"
    // follows the config's arg.
    assertEquals(appDir + "/out.properties extra", out.getProperty("args"));
    assertEquals(appDir, out.getProperty("from.config"));
    assertEquals("yes", out.getProperty("from.txt"));
    assertTrue(out.getProperty("jvmargs").contains(" -Xmx64m"));
    // extra.txt found inside lib/extra.jar shows that the jar from the include is on the class
    // path.
    assertTrue(out.getProperty("resource").endsWith("/lib/extra.jar!/extra.txt"));
    assertEquals(new File(appDir, "native").getCanonicalPath(), out.getProperty("java.library.path"));
    assertTrue(new File(appDir, "native/libdemo.so").exists());
    // The other system's native jar is never downloaded.
    assertFalse(new File(appDir, "native/" + Fixture.OTHER_OS + ".jar").exists());
    assertTrue(new File(dataDir, "log/app.objt.log").length() > 0);
  }

  @Test
  public void fetchesAJarChangedOnTheServerAtTheNextStart() throws Exception
  {
    String url = publish(null, "", "");
    launch(url);
    File serverJar = new File(www, "apps/lib/extra.jar");
    Fixture.jar(serverJar, "extra.txt", "changed".getBytes());
    // A new digest on the server makes the changed jar valid there, so the next launch must notice
    // the change and fetch it.
    new Digester(new File(www, "apps/app.objt")).createDigest();
    launch(url);
    assertArrayEquals(Files.readAllBytes(serverJar.toPath()), Files.readAllBytes(new File(appDir(), "lib/extra.jar").toPath()));
  }

  @Test
  public void startsFromTheCacheWhenTheServerIsDown() throws Exception
  {
    String url = publish(null, "offlinestartallowed=\"true\"", "");
    launch(url);
    File out = new File(appDir(), "out.properties");
    assertTrue(out.delete());
    // With the server gone, the second launch can only use the cache.
    server.stop(0);
    launch(url);
    assertTrue(out.exists());

    // unless the cached config forbids it
    File config = new File(appDir(), "app.objt");
    // The attribute is removed from the cached copy of the config, which then decides whether an
    // offline start is refused.
    Fixture.write(config, new String(Files.readAllBytes(config.toPath())).replace("offlinestartallowed=\"true\"", ""));
    assertTrue(showsError(url).contains("may not start offline"));
  }

  @Test
  public void runsOnTheDownloadedJreWhenTheRunningJavaIsTooOld() throws Exception
  {
    String url = publish(null, "", "<jvm minversion=\"99\" href=\"jre99.jar\"/>");
    // The jar's bin/java is a shell script that runs the current JDK's java with -Dfake.jre=yes,
    // so that property in out.properties shows which java started the application.
    String java = "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -Dfake.jre=yes \"$@\"\n";
    // The release file declares 99.0.1, which meets minversion 99 where the running Java does not.
    Fixture.jar(new File(www, "apps/jre99.jar"), "release", "JAVA_VERSION=\"99.0.1\"\n".getBytes(), "bin/java", java.getBytes());
    assertEquals("yes", launch(url).getProperty("fake.jre"));
    // The JRE is unpacked under cache/jre in a folder named after the jar without its extension.
    assertTrue(new File(dataDir, "cache/jre/jre99/release").exists());
  }

  @Test
  public void downloadsFromAnHttpsServerWhoseCertificateLiesInTheCertFolder() throws Exception
  {
    // The launch succeeds only if the launcher trusts the certificate placed in the cert folder.
    assertNotNull(launch(publish(serverSSLContext, "", "")));
  }

  @Test
  public void startsWithTheDefaultSettingsWhenTheWorkingFolderHasNone() throws Exception
  {
    String url = publish(null, "", "");
    File workDir = temp.newFolder();
    // A separate JVM is started in a folder without objtstart.properties; passing the prefs root
    // keeps it on the same preferences store as this JVM.
    Process launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), ObjtStart.class.getName(), url)
        .directory(workDir).inheritIO().start();
    try
    {
      assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
    }
    finally
    {
      // Destroying the process in finally keeps a hung launcher from outliving the test.
      launcher.destroy();
    }
    assertEquals(0, launcher.exitValue());
    // Without settings the cache lands under the working folder.
    assertTrue(new File(workDir, "cache/localhost_" + server.getAddress().getPort() + "/apps/1/app.jar").exists());
  }

  @Test
  public void showsAConfigErrorInTheWindow() throws Exception
  {
    String url = publish(null, "", "");
    File config = new File(www, "apps/app.objt");
    String text = new String(Files.readAllBytes(config.toPath()));
    // Removing the codebase attribute must produce the missing codebase message.
    Fixture.write(config, text.replaceFirst("codebase=\"[^\"]*\"", ""));
    assertTrue(showsError(url).startsWith(Translate.get("m.missing_codebase")));

    // a config published for another address
    Fixture.write(config, text.replace("localhost", "127.0.0.1"));
    String appBase = url.substring(0, url.lastIndexOf('/') + 1);
    assertTrue(showsError(url).startsWith(MessageFormat.format(Translate.get("m.invalid_appbase"), appBase)));
  }
}
