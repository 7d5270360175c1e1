/*
 * Runs DigesterTask inside an initialised Ant Project, either over a FileSet of configs or on one
 * config file. The first test deletes the digests made by publish and checks that the ones the
 * task writes validate every resource Application reads from each config; the second expects a
 * config naming a deleted jar to fail with BuildException.
 */
package com.gartedor.start.tools;

import static org.junit.Assert.assertTrue;

import com.gartedor.start.Fixture;
import com.gartedor.start.data.Application;
import com.gartedor.start.data.Digest;
import com.gartedor.start.data.Resource;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Ant task, run inside an Ant project as a publisher's build runs it.
 */
public class DigesterTaskTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private DigesterTask task()
  {
    Project project = new Project();
    // init loads Ant's default tasks and types, giving the task a working project.
    project.init();
    DigesterTask task = new DigesterTask();
    task.setProject(project);
    return task;
  }

  @Test
  public void digestsEveryConfigOfAFileSet() throws Exception
  {
    File[] configs = { Fixture.publish(temp.newFolder("one"), "http://localhost/", "", ""),
        Fixture.publish(temp.newFolder("two"), "http://localhost/", "", "") };
    for (File config : configs)
    {
      // Deleting the digests made by publish ensures that any digest found afterwards was written
      // by the task.
      assertTrue(new File(config.getPath() + ".digest").delete());
    }
    FileSet fileSet = new FileSet();
    fileSet.setDir(temp.getRoot());
    // Matches both configs in their subfolders while leaving common.xml out.
    fileSet.setIncludes("**/*.objt");
    DigesterTask task = task();
    task.addFileSet(fileSet);
    task.execute();

    for (File config : configs)
    {
      Application application = new Application();
      application.init(config, false, false);
      Digest digest = new Digest(config.getParentFile(), "app.objt.digest");
      // The full list includes the jar from the include and both native jars, so each must be in
      // the new digest.
      for (Resource resource : application.getFullResourceList())
      {
        assertTrue(resource.getPath(), digest.validateResource(resource));
      }
    }
  }

  @Test(expected = BuildException.class)
  public void aConfigNamingAMissingJarFailsTheBuild() throws Exception
  {
    File config = Fixture.publish(temp.getRoot(), "http://localhost/", "", "");
    // The config still names lib/extra.jar through common.xml, but the file is gone.
    assertTrue(new File(temp.getRoot(), "lib/extra.jar").delete());
    DigesterTask task = task();
    task.setFile(config);
    task.execute();
  }
}
