/*
 * Checks the Application data layer against a tree made by Fixture.publish and read from local
 * disk: digest files that list each resource, detection of a changed jar, unpacking of native
 * libraries again, and the rules for accepted Java versions. Each test creates its own folder
 * under the TemporaryFolder rule, so no state passes between tests.
 */
package com.gartedor.start.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gartedor.start.Fixture;
import com.gartedor.start.tools.Digester;
import com.gartedor.start.util.ProgressObserver;
import com.gartedor.start.util.VersionUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that a launch rests on: digests, verification and the Java version.
 */
public class ApplicationTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Ignores progress and status, for calls that need an observer but whose output no test checks.
   */
  private static final ProgressObserver OBSERVER = new ProgressObserver()
  {
    @Override
    public void progress(int pPercent)
    {
    }

    @Override
    public void updateStatus(String pStatus)
    {
    }
  };

  // the test application, published in a new folder and read from there as from the cache
  private Application init(String pJvm) throws Exception
  {
    // A new folder per call, so configs with different jvm elements never overwrite one another.
    File dir = temp.newFolder();
    Fixture.publish(dir, "http://localhost/", "", pJvm);
    Application application = new Application();
    application.init(new File(dir, "app.objt"), false, false);
    return application;
  }

  @Test
  public void theDigestCoversEveryResourceAndSeesAChange() throws Exception
  {
    File dir = temp.newFolder();
    File config = Fixture.publish(dir, "http://localhost/", "", "");
    String text = new String(Files.readAllBytes(new File(dir, "app.objt.digest").toPath()));
    for (String path : new String[] { "app.jar", "lib/extra.jar", "native/" + Fixture.THIS_OS + ".jar", "native/" + Fixture.OTHER_OS + ".jar", "icon.png" })
    {
      // Each path is looked for after two spaces and before a newline, so a path that only
      // contains another, as lib/extra.jar contains extra.jar, does not count as a match.
      assertTrue(path, text.contains("  " + path + "\n"));
    }

    Digest digest = new Digest(dir, "app.objt.digest");
    Resource jar = new Resource("app.jar", null, new File(dir, "app.jar"), false);
    assertTrue(digest.validateResource(jar));
    // A path absent from the digest fails even though its file has the same bytes as app.jar.
    assertFalse(digest.validateResource(new Resource("other.jar", null, new File(dir, "app.jar"), false)));
    Fixture.write(new File(dir, "app.jar"), "changed");
    assertFalse(digest.validateResource(jar));
    new Digester(config).createDigest();
    // A digest made after app.jar changed yields a meta digest different from the one read before
    // the change.
    assertNotEquals(digest.getMetaDigest(), new Digest(dir, "app.objt.digest").getMetaDigest());
  }

  @Test
  public void verificationReturnsChangedResourcesAndUnpacksNativeLibrariesAgain() throws Exception
  {
    Application application = init("");
    application.verifyDigest(OBSERVER, true);
    // Only lib/extra.jar is rewritten in the local copy, so exactly one failed resource is
    // expected.
    Fixture.jar(application.getLocalPath("lib/extra.jar"), "extra.txt", "changed".getBytes());
    List<Resource> failedList = application.verifyResources(OBSERVER);
    assertEquals(1, failedList.size());
    assertEquals("lib/extra.jar", failedList.get(0).getPath());

    // libdemo.so comes from this system's native jar and is unpacked into native/; deleting it
    // shows that verification unpacks it again although the jar itself is unchanged.
    File nativeLib = application.getLocalPath("native/libdemo.so");
    assertTrue(nativeLib.delete());
    application.verifyResources(OBSERVER);
    assertTrue(nativeLib.exists());
  }

  @Test
  public void theMaximumJavaVersionDefaultsToUpdatesOfTheMinimum() throws Exception
  {
    String running = System.getProperty("java.specification.version");
    assertTrue(init("<jvm minversion=\"" + running + "\"/>").hasValidJavaVersion());
    // Without maxversion only updates of 11 pass, so the running Java, expected here to be newer
    // than 11, is rejected; an explicit maxversion of 99 lets it pass.
    assertFalse(init("<jvm minversion=\"11\"/>").hasValidJavaVersion());
    assertTrue(init("<jvm minversion=\"11\" maxversion=\"99\"/>").hasValidJavaVersion());
  }

  @Test
  public void javaVersionsCompareAcrossBothNumberingSchemes()
  {
    // Parsing gives major*100000 + minor*1000 + update: 1.8.0_292 becomes 8*100000 + 0 + 292 =
    // 800292 and 11.0.2 becomes 11*100000 + 0 + 2 = 1100002.
    assertEquals(800292, VersionUtil.parseJavaVersion("1.8.0_292"));
    assertEquals(1100002, VersionUtil.parseJavaVersion("11.0.2"));
    // With true the update becomes 999, the highest update of that release: 11*100000 + 999 =
    // 1100999.
    assertEquals(1100999, VersionUtil.parseJavaVersion("11.0.2", true));
    // A version the parser cannot read gives 0, and null gives -1.
    assertEquals(0, VersionUtil.parseJavaVersion("7.1"));
    assertEquals(-1, VersionUtil.parseJavaVersion(null));
  }
}
