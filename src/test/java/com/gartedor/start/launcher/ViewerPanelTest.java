/*
 * Tests the cache viewer by finding its Swing components in the component tree and clicking them
 * on the event thread. setUp writes two published applications and a log file into the cache of a
 * new data folder before building the ViewerPanel, so the table lists both from the start. Clicks
 * go through invokeLater because an action may open a modal dialog; answer then polls for that
 * dialog and presses its button. rows flushes the event queue before reading the table, so counts
 * reflect finished actions.
 */
package com.gartedor.start.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gartedor.start.Fixture;
import com.gartedor.start.util.SysProps;
import com.gartedor.start.util.Translate;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer under Xvfb, with two applications in the cache; its dialogs are answered by the test.
 */
public class ViewerPanelTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private File dataDir;
  private ViewerPanel viewer;
  private JTable table;

  @Before
  public void setUp() throws Exception
  {
    dataDir = Fixture.loadSettings(temp.newFolder("data"));
    // Cache folders follow the launcher's host_port/path/1 layout, with ports that no test
    // connects to.
    Fixture.publish(new File(dataDir, "cache/localhost_1/apps/1"), "http://localhost:1/apps/", "", "");
    Fixture.publish(new File(dataDir, "cache/localhost_2/other/1"), "http://localhost:2/other/", "", "");
    // A log named after the config, which deleting the application is expected to remove.
    Fixture.write(new File(dataDir, "log/app.objt.log"), "log");
    // The panel is built on the event thread, and the field is set before setUp goes on.
    SwingUtilities.invokeAndWait(() -> viewer = new ViewerPanel());
    table = (JTable) find(viewer, JTable.class, null);
  }

  @After
  public void tearDown() throws Exception
  {
    SysProps.setDebugEnabled(false);
    Fixture.closeWindows();
  }

  // the first component of that class, and of that text or action name when one is given
  private static Component find(Component pComponent, Class<?> pClass, String pName)
  {
    // pName is compared only through name, which casts to AbstractButton, so a name may be given
    // only together with a button class.
    if (pClass.isInstance(pComponent) && (pName == null || pName.equals(name((AbstractButton) pComponent))))
    {
      return pComponent;
    }
    // A menu's items lie in getMenuComponents, its popup, not in getComponents, so this branch
    // makes menu items reachable.
    Component[] children = pComponent instanceof JMenu ? ((JMenu) pComponent).getMenuComponents()
        : pComponent instanceof Container ? ((Container) pComponent).getComponents() : new Component[0];
    for (Component child : children)
    {
      Component found = find(child, pClass, pName);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  private static String name(AbstractButton pButton)
  {
    Action action = pButton.getAction();
    // A button made from an Action shows the action's NAME, so that value is compared instead of
    // the text.
    return action == null ? pButton.getText() : (String) action.getValue(Action.NAME);
  }

  private void click(String pName) throws Exception
  {
    AbstractButton button = (AbstractButton) find(viewer.getRootPane(), AbstractButton.class, pName);
    // invokeLater, not invokeAndWait: doClick may open a modal dialog, and waiting here would
    // block until the dialog closed.
    SwingUtilities.invokeLater(button::doClick);
  }

  // clicks the button of the dialog that the viewer shows, then waits until the viewer's action is done
  private void answer(String pButton) throws Exception
  {
    // Up to 100 tries 50 ms apart, about five seconds, for a dialog to appear.
    for (int i = 0; i < 100; i++)
    {
      for (Window window : Window.getWindows())
      {
        if (window instanceof JDialog && window.isShowing())
        {
          AbstractButton button = (AbstractButton) find(window, AbstractButton.class, pButton);
          SwingUtilities.invokeAndWait(button::doClick);
          // One more flush so the events queued by the answer are done before the caller asserts.
          SwingUtilities.invokeAndWait(() -> { });
          return;
        }
      }
      Thread.sleep(50);
    }
    fail("no dialog");
  }

  private int rows() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> { });
    return table.getRowCount();
  }

  @Test
  public void listsTheCachedApplications() throws Exception
  {
    assertEquals(2, rows());
    assertEquals("Test App", table.getValueAt(0, 0));
    assertEquals(new HashSet<>(Arrays.asList("http://localhost:1/apps/app.objt", "http://localhost:2/other/app.objt")),
        new HashSet<>(Arrays.asList(table.getValueAt(0, 1), table.getValueAt(1, 1))));

    Fixture.publish(new File(dataDir, "cache/localhost_3/third/1"), "http://localhost:3/third/", "", "");
    click(Translate.get("m.refresh_action"));
    assertEquals(3, rows());
  }

  @Test
  public void deleteRemovesTheApplicationAfterYes() throws Exception
  {
    // Row order is not fixed, so the row is found by its URL.
    int row = table.getValueAt(0, 1).equals("http://localhost:1/apps/app.objt") ? 0 : 1;
    SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
    File appDir = new File(dataDir, "cache/localhost_1/apps/1");
    click("Delete");
    answer(Translate.get("m.no"));
    assertTrue(new File(appDir, "app.jar").exists());

    click("Delete");
    answer(Translate.get("m.yes"));
    assertFalse(appDir.exists());
    // The deleted application's log goes with it, while the other application's files stay.
    assertFalse(new File(dataDir, "log/app.objt.log").exists());
    assertTrue(new File(dataDir, "cache/localhost_2/other/1/app.jar").exists());
    assertEquals(1, rows());
  }

  @Test
  public void clearCacheEmptiesTheCacheAndLogFoldersAfterYes() throws Exception
  {
    click(Translate.get("m.clearcache_action"));
    answer(Translate.get("m.yes"));
    assertEquals(0, new File(dataDir, "cache").list().length);
    assertEquals(0, new File(dataDir, "log").list().length);
    assertEquals(0, rows());
  }

  @Test
  public void debugMakesTheNextStartWriteTheApplicationsOutput() throws Exception
  {
    click(Translate.get("m.debug_action"));
    // Called only to flush the event queue after the click.
    rows();
    assertTrue(SysProps.isDebugEnabled());
    // stored at once, for a launcher started next in another JVM
    String stored = "";
    // Collects every prefs.xml under the preferences root, so the debug flag is checked as stored
    // on disk rather than in memory.
    for (Path file : (Iterable<Path>) Files.walk(Paths.get(System.getProperty("java.util.prefs.userRoot"))).filter(pFile -> pFile.endsWith("prefs.xml"))::iterator)
    {
      stored += new String(Files.readAllBytes(file));
    }
    assertTrue(stored.contains("\"objtstart.debug\" value=\"true\""));

    File www = temp.newFolder();
    HttpServer server = Fixture.serve(www, null);
    try
    {
      String base = "http://localhost:" + server.getAddress().getPort() + "/apps/";
      Fixture.publish(new File(www, "apps"), base, "", "");
      Process process = new ObjtStart(base + "app.objt", Collections.emptyList()).launch();
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      // With debug on, the launcher writes the application's output next to its log.
      assertTrue(new File(dataDir, "log/app.objt_debug.txt").exists());
    }
    finally
    {
      server.stop(0);
    }
  }
}
