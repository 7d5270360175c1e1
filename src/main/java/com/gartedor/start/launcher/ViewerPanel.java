/*
 * Shows a window that lists the applications found in the cache folder and lets the user start
 * one, create its shortcuts or delete it, and also refresh the list, clear the cache and logs,
 * toggle debug mode, view build info or exit. ApplicationTableModel scans the cache, initializes
 * an Application for each file found, and keeps one ApplicationData row per readable one. The
 * table's selection listener passes the selected row to updateActions. That method stores it in
 * applicationData, which the start, shortcut and delete actions read, and enables those three
 * actions only while a row is selected. Any action that rebuilds the model also refits the column
 * widths and then selects the first row if there is one.
 */
package com.gartedor.start.launcher;

import com.gartedor.start.Log;
import com.gartedor.start.data.Application;
import com.gartedor.start.data.Resource;
import com.gartedor.start.util.FileUtil;
import com.gartedor.start.util.StringUtil;
import com.gartedor.start.util.SwingUtil;
import com.gartedor.start.util.SysProps;
import com.gartedor.start.util.Translate;
import com.gartedor.start.util.VersionUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ViewerPanel extends JFrame
{
    private ApplicationTableModel applicationTableModel;

    private JTable table;
    private TableColumnAdjuster tableColumnAdjuster;

    /**
     * The selected row, or null when nothing is selected; only updateActions assigns it.
     */
    private ApplicationData applicationData;

    private Action startAction;
    private Action deleteAction;
    private Action shortcutAction;
    private Action refreshAction;
    private Action exitAction;
    private Action clearCacheAction;
    private Action debugAction;
    private Action aboutAction;

    public ViewerPanel()
    {
        super();

        setLayout(new BorderLayout(5, 5) );
        setResizable(true);
        setTitle(Translate.get("m.viewer"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(600,300);
        SwingUtil.setApplicationIcon(this);

        // These are global defaults, so they also translate the Yes/No buttons of every later
        // option pane in the process.
        UIManager.put("OptionPane.yesButtonText", Translate.get("m.yes"));
        UIManager.put("OptionPane.noButtonText", Translate.get("m.no"));

        // The order matters: the model scans the disk first, the actions must exist before
        // menuInit adds them, and updateActions(null) disables the row actions until a row is
        // selected.
        applicationTableModel =new ApplicationTableModel();
        actionInit();
        menuInit();
        updateActions(null);

        table=new JTable(applicationTableModel);
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ListSelectionModel cellSelectionModel = table.getSelectionModel();
        cellSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent pEvent)
            {
                // getSelectedRow returns -1 when the selection is empty, which leaves data null
                // and disables the row actions.
                ApplicationData data=null;
                int selectedRow=table.getSelectedRow();
                if( selectedRow>=0 )
                {
                    data= applicationTableModel.getApplicationData(selectedRow);
                }
                updateActions(data);
            }
        });

        // With auto-resize off, the widths set by TableColumnAdjuster are kept, and wide content
        // scrolls horizontally instead of being squeezed.
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        tableColumnAdjuster =new TableColumnAdjuster(table);
        tableColumnAdjuster.adjustColumns();

        // Selecting the first row fires the listener above, so the row actions start out enabled
        // when the list is not empty.
        if( table.getRowCount()>0 )
        {
            table.setRowSelectionInterval(0,0);
        }

        JScrollPane scrollPane=new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);

        JToolBar toolBar=new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(startAction);
        toolBar.add(shortcutAction);
        toolBar.add(deleteAction);

        add(toolBar, BorderLayout.NORTH);
    }

    /**
     * Builds all eight actions. The toolbar actions carry fixed English names plus a translated
     * tooltip and an icon, and the menu actions use translated names. None of them runs a long
     * task off the event thread.
     */
    private void actionInit()
    {
        startAction=new AbstractAction("Start")
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                try
                {
                    // Starts the launcher program, resolved against the working directory, as a
                    // separate process with the selected application's URL as its only argument.
                    // The String[] form of exec passes the arguments without shell parsing, and
                    // the new process is not waited on.
                    File launcher = new File(System.getProperty("user.dir"), SysProps.getLauncher());
                    String[] args = new String[2];
                    args[0] = launcher.getAbsolutePath();
                    args[1] = applicationData.appUrl;
                    Runtime.getRuntime().exec(args);
                }
                catch(IOException e1)
                {
                    Log.log.error(e1.toString());
                }
            }
        };
        startAction.putValue(Action.SHORT_DESCRIPTION,Translate.get("m.start_action"));
        startAction.putValue(Action.SMALL_ICON, SwingUtil.getImageIcon("com/gartedor/start/images/start.png"));

        shortcutAction=new AbstractAction("ShortCut")
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                // createApplication returns null when initialization throws; the warning names the
                // selected application.
                Application application= createApplication(false);
                if(application==null)
                {
                    JOptionPane.showMessageDialog(ViewerPanel.this, MessageFormat.format(Translate.get("m.init_failed"), applicationData.appName), getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                application.createShortCuts();
            }
        };
        shortcutAction.putValue(Action.SHORT_DESCRIPTION,Translate.get("m.shortcut_action"));
        shortcutAction.putValue(Action.SMALL_ICON, SwingUtil.getImageIcon("com/gartedor/start/images/shortcut.png"));

        deleteAction=new AbstractAction("Delete")
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                try
                {
                    // Initializes with pForDelete set to true; after a failure or a declined
                    // confirmation, nothing on disk has been touched.
                    Application application= createApplication(true);
                    if(application==null)
                    {
                        JOptionPane.showMessageDialog(ViewerPanel.this, MessageFormat.format(Translate.get("m.init_failed"), applicationData.appName), getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Any answer other than Yes, including closing the dialog, cancels the delete.
                    if( JOptionPane.showConfirmDialog(ViewerPanel.this, MessageFormat.format(Translate.get("m.delete_application"), application.getAppName()), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!= JOptionPane.YES_OPTION )
                    {
                        return;
                    }

                    List<Resource> resourceList=application.getFullResourceList();
                    resourceList.add(application.getAppDigestResource());

                    // Erasing continues after a failure so as much as possible is removed; the
                    // flag only records whether every step succeeded.
                    boolean delete=true;
                    for(Resource resource : resourceList )
                    {
                        if( !resource.erase() )
                        {
                            delete=false;
                        }
                    }

                    List<String> includePathList= application.getIncludePathList();
                    if( includePathList!=null )
                    {
                        for(String includePath : includePathList )
                        {
                            // Each include path is resolved through getLocalPath, and only files
                            // that exist are deleted; a missing file is not a failure.
                            File includeFile=application.getLocalPath(includePath);
                            if( includeFile.exists() )
                            {
                                if( !includeFile.delete() )
                                {
                                    Log.log.warning("Failed to erase includeFile '"+includeFile+"'.");
                                    delete=false;
                                }
                            }
                        }
                    }

                    // Shortcuts are removed before the failure check, so they are gone even when
                    // some files remain.
                    application.deleteShortCuts();

                    // On a partial failure the config resource, the application folder and the log
                    // files are kept, and the user gets a warning.
                    if( !delete )
                    {
                        JOptionPane.showMessageDialog(ViewerPanel.this, MessageFormat.format(Translate.get("m.delete_failed"), application.getAppName()), getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // The config is erased first, then the folder holding the local config is
                    // deleted recursively; a failure there is only logged.
                    application.getAppConfigResource().erase();
                    File appFolder= application.getLocalConfigPath().getParentFile();
                    if( !FileUtil.deleteRecursive(appFolder) )
                    {
                        Log.log.error("cannot delete "+appFolder.getAbsolutePath() );
                    }

                    // getLocalPath("") gives the host folder. It is removed only when
                    // deleteEmptySubFolders reports success and the folder is then empty or holds
                    // just a "host.lock" file (any letter case), which is deleted first. For
                    // example, a folder left with only HOST.LOCK is cleared and removed.
                    File hostPath= application.getLocalPath("");
                    if( FileUtil.deleteEmptySubFolders(hostPath) )
                    {
                        File[] files = hostPath.listFiles();
                        delete=false;
                        if( files!=null )
                        {
                            if (files.length == 0)
                            {
                                delete = true;
                            } else if (files.length == 1 && files[0].getName().equalsIgnoreCase("host.lock"))
                            {
                                files[0].delete();
                                delete = true;
                            }
                        }

                        if( delete )
                        {
                            hostPath.delete();
                        }
                    }

                    // The normal log and the debug text file are both named after getAppConfig()
                    // inside the log folder.
                    File logFile=new File(SysProps.getLogPath(), application.getAppConfig()+".log");
                    if( logFile.exists() )
                    {
                        logFile.delete();
                    }
                    logFile=new File(SysProps.getLogPath(), application.getAppConfig()+"_debug.txt");
                    if( logFile.exists() )
                    {
                        logFile.delete();
                    }

                    // fireTableDataChanged makes JTable clear its selection, so the listener
                    // disables the row actions unless a first row exists to reselect.
                    applicationTableModel.update();

                    if( table.getRowCount()>0 )
                    {
                        table.setRowSelectionInterval(0,0);
                    }
                }
                catch(Exception e)
                {
                    Log.log.error(e.toString());
                }
            }
        };
        deleteAction.putValue(Action.SHORT_DESCRIPTION,Translate.get("m.delete_action"));
        deleteAction.putValue(Action.SMALL_ICON, SwingUtil.getImageIcon("com/gartedor/start/images/delete.png"));

        refreshAction=new AbstractAction(Translate.get("m.refresh_action"))
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                applicationTableModel.update();

                if( table.getRowCount()>0 )
                {
                    table.setRowSelectionInterval(0,0);
                }
            }
        };

        clearCacheAction=new AbstractAction(Translate.get("m.clearcache_action"))
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                try
                {
                    // The canonical path goes into the confirmation message so the user sees the
                    // exact folder about to be emptied.
                    File cachePath=new File(SysProps.getCachePath());
                    if( JOptionPane.showConfirmDialog(ViewerPanel.this, MessageFormat.format(Translate.get("m.clear_cache"), cachePath.getCanonicalPath()), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!= JOptionPane.YES_OPTION )
                    {
                        return;
                    }

                    boolean deleted=true;
                    if (cachePath.exists())
                    {
                        // Only the contents are deleted, and the cache and log folders themselves
                        // stay. listFiles returns null when the path is not a readable directory,
                        // and that case is skipped without counting as a failure.
                        File[] files = cachePath.listFiles();
                        if( files!=null )
                        {
                            for(File f : files )
                            {
                                if( !FileUtil.deleteRecursive(f) )
                                {
                                    deleted=false;
                                }
                            }
                        }
                    }

                    File logPath=new File(SysProps.getLogPath());
                    if(logPath.exists())
                    {
                        File[] files = logPath.listFiles();
                        if( files!=null )
                        {
                            for(File f : files )
                            {
                                if( !FileUtil.deleteRecursive(f) )
                                {
                                    deleted=false;
                                }
                            }
                        }
                    }

                    // On any failed deletion the user gets a warning and the list is left
                    // unrefreshed.
                    if( !deleted )
                    {
                        JOptionPane.showMessageDialog(ViewerPanel.this, Translate.get("m.clear_failed"), getTitle(), JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    applicationTableModel.update();

                    if( table.getRowCount()>0 )
                    {
                        table.setRowSelectionInterval(0,0);
                    }
                }
                catch(Exception e)
                {
                    Log.log.error(e.toString());
                }
            }
        };

        debugAction=new AbstractAction(Translate.get("m.debug_action"))
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                try
                {
                    // Flips the persisted debug setting; the menu checkbox toggles its own check
                    // mark on click and reads SysProps only when the menu is built.
                    SysProps.setDebugEnabled(!SysProps.isDebugEnabled());
                }
                catch(Exception e)
                {
                    Log.log.error(e.toString());
                }
            }
        };

        aboutAction=new AbstractAction(Translate.get("m.about_action"))
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                String title=null;
                String version=null;
                String build=null;
                // BuildInfo.properties is looked up on the classpath; when it is absent or
                // unreadable, version stays null and the heading line is left out.
                URL url = ViewerPanel.class.getClassLoader().getResource("BuildInfo.properties");
                if( url!=null )
                {
                    InputStream is=null;
                    try
                    {
                        is = url.openStream();
                        Properties properties = new Properties();
                        properties.load(is);
                        title = properties.getProperty("title");
                        version = properties.getProperty("version");
                        build = properties.getProperty("build");
                    }
                    catch (IOException e)
                    {
                        Log.log.warning("BuildInfo failed", e.getMessage());
                    }
                    finally
                    {
                        if( is!=null )
                        {
                            try
                            {
                                // A failure on close is ignored because the properties were either
                                // loaded already or the load failure was logged.
                                is.close();
                            }
                            catch(IOException e)
                            {
                            }
                        }
                    }
                }
                StringBuilder message=new StringBuilder();
                if( version!=null )
                {
                    message.append(title+" V"+version+" "+build+"\n");
                }
                // Tabs align the labels with their values in the text area below.
                message.append("Data Path\t"+SysProps.getDataPath());
                message.append("\nJava Version\t"+System.getProperty("java.version")+"-"+ VersionUtil.getJreDataModel());

                // A read-only JTextArea as the dialog message lets the user select and copy the
                // text.
                JTextArea textArea=new JTextArea();
                textArea.setEditable(false);
                textArea.setText(message.toString());

                JOptionPane.showMessageDialog(ViewerPanel.this, textArea, "About "+getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
        };

        exitAction=new AbstractAction(Translate.get("m.exit_action"))
        {
            @Override
            public void actionPerformed(ActionEvent pEvent)
            {
                // Ends the JVM with status 0, the same as the frame's close operation.
                System.exit(0);
            }
        };
    }

    /**
     * Builds three menus: File with refresh and exit, System with clear cache and the debug
     * checkbox, and Help with about. The horizontal glue pushes the logo to the right end of the
     * bar, and the logo is added only when the image resource is found.
     */
    private void menuInit()
    {
        JMenuBar menuBar=new JMenuBar();
        JMenu menu=new JMenu(Translate.get("m.file_menu"));
        menuBar.add(menu);
        menu.add(refreshAction);
        menu.add(exitAction);

        menu=new JMenu(Translate.get("m.system_menu"));
        menuBar.add(menu);
        menu.add(clearCacheAction);

        JCheckBoxMenuItem debugMenuItem=new JCheckBoxMenuItem(debugAction);
        // The checkbox starts from the stored debug setting so it matches on launch.
        debugMenuItem.setState(SysProps.isDebugEnabled());
        menu.add(debugMenuItem);

        menu=new JMenu(Translate.get("m.help_menu"));
        menuBar.add(menu);
        menu.add(aboutAction);

        URL iconURL = getClass().getClassLoader().getResource("com/gartedor/start/images/aptean.png");
        if( iconURL!=null )
        {
            JLabel logo=new JLabel(new ImageIcon(iconURL));
            menuBar.add(Box.createHorizontalGlue());
            menuBar.add(logo);
        }

        setJMenuBar(menuBar);
    }

    /**
     * Builds an Application from the selected row's file. Callers rely on applicationData being
     * non-null, which holds because the calling actions are enabled only while a row is selected.
     * Any exception is logged and turned into a null result.
     */
    private Application createApplication(boolean pForDelete)
    {
        try
        {
            Application app = new Application();
            app.init(applicationData.appFile,false,false, pForDelete);
            return app;
        }
        catch(Exception e)
        {
            Log.log.warning("main() failed.", e);
        }
        return null;
    }

    /**
     * The single point that sets the selection field and the enabled state of the three row
     * actions together.
     */
    private void updateActions(ApplicationData pApplicationData)
    {
        applicationData=pApplicationData;
        startAction.setEnabled(applicationData!=null);
        shortcutAction.setEnabled(applicationData!=null);
        deleteAction.setEnabled(applicationData!=null);
    }

    /**
     * One table row: the canonical application file, its display name and its application URL.
     */
    private class ApplicationData
    {
        protected File appFile;
        protected String appName;
        protected String appUrl;

        public ApplicationData(File pAppFile, String pAppName, String pAppUrl)
        {
            appFile=pAppFile;
            appName=pAppName;
            appUrl=pAppUrl;
        }
    }

    /**
     * Row data for the table, rebuilt from disk by initData; rows keep the order in which the
     * cache search returns the files.
     */
    private class ApplicationTableModel extends AbstractTableModel
    {
        private List<ApplicationData> applicationList=new ArrayList<ApplicationData>();

        private ApplicationTableModel()
        {
            initData();
        }

        /**
         * Rescans, tells the table its data changed, and refits the columns. It relies on
         * tableColumnAdjuster, which is set only after the constructor's first scan, so it must
         * not run before then.
         */
        public void update()
        {
            initData();
            fireTableDataChanged();

            tableColumnAdjuster.adjustColumns();
        }

        /**
         * Each found file is initialized with the three-argument init. Files that throw, or that
         * have a blank application URL, are skipped without notice, so the table shows only usable
         * entries. For example, three files where one lacks a URL give two rows.
         */
        private void initData()
        {
            applicationList.clear();
            String cachePath=SysProps.getCachePath();
            List<File> applicationFileList=new ArrayList<File>();
            FileUtil.searchForObjtFiles(new File(cachePath), applicationFileList);
            if( !applicationFileList.isEmpty() )
            {
                for(File file: applicationFileList)
                {
                    try
                    {
                        Application app=new Application();
                        app.init(file, true, false);
                        String appUrl=app.getAppURLRef();
                        if( StringUtil.isBlank(appUrl) )
                        {
                            throw new IOException("appurl not found in file");
                        }
                        // The canonical file is stored so the File column and later init calls use
                        // a resolved path.
                        applicationList.add(new ApplicationData(file.getCanonicalFile(), app.getAppName(), appUrl));
                    }
                    catch(Exception e)
                    {
                    }
                }
            }
        }

        @Override
        public int getRowCount()
        {
            return applicationList.size();
        }

        @Override
        public int getColumnCount()
        {
            // The columns are application name, URL and file, in that order, matching getValueAt
            // and getColumnName.
            return 3;
        }

        @Override
        public Object getValueAt(int pRowIndex, int pColumnIndex)
        {
            ApplicationData data=getApplicationData(pRowIndex);
            switch (pColumnIndex)
            {
                case 0:
                    return data.appName;
                case 1:
                    return data.appUrl;
                case 2:
                    return data.appFile;
            }
            // Column indexes outside 0..2 yield null here and in getColumnName.
            return null;
        }

        @Override
        public String getColumnName(int pColumn)
        {
            switch (pColumn)
            {
                case 0:
                    return Translate.get("m.col_application");
                case 1:
                    return Translate.get("m.col_url");
                case 2:
                    return Translate.get("m.col_file");
            }
            return null;
        }

        /**
         * An out-of-range row index throws from the list; the selection listener only calls this
         * with a row of 0 or more.
         */
        public ApplicationData getApplicationData(int pRow)
        {
            return applicationList.get(pRow);
        }
    }

    /**
     * Sizes each resizable column to the wider of its header and its widest cell, plus a 6-pixel
     * margin. For example, a header 80 wide with a widest cell of 150 gives 156.
     */
    private class TableColumnAdjuster
    {
        private JTable refTable;

        public TableColumnAdjuster(JTable pTable)
        {
            refTable =pTable;
        }

        public void adjustColumns()
        {
            TableColumnModel tcm = refTable.getColumnModel();
            for (int i = 0; i < tcm.getColumnCount(); i++)
            {
                adjustColumn(i);
            }
        }

        public void adjustColumn(int pColumn)
        {
            TableColumn tableColumn = refTable.getColumnModel().getColumn(pColumn);
            // Non-resizable columns keep their width; updateTableColumn checks the same condition
            // again for direct callers.
            if (!tableColumn.getResizable()) return;

            int columnHeaderWidth = getColumnHeaderWidth(pColumn);
            int columnDataWidth = getColumnDataWidth(pColumn);
            int preferredWidth = Math.max(columnHeaderWidth, columnDataWidth);

            updateTableColumn(pColumn, preferredWidth);
        }

        private int getColumnHeaderWidth(int pColumn)
        {
            TableColumn tableColumn = refTable.getColumnModel().getColumn(pColumn);
            Object value = tableColumn.getHeaderValue();
            TableCellRenderer renderer = tableColumn.getHeaderRenderer();

            if (renderer == null)
            {
                // Columns without their own header renderer use the table header's default
                // renderer, so the measured width matches what is drawn.
                renderer = refTable.getTableHeader().getDefaultRenderer();
            }

            // Row -1 is the renderer convention for the header cell.
            Component c = renderer.getTableCellRendererComponent(
                    refTable, value, false, false, -1, pColumn);
            return c.getPreferredSize().width;
        }

        private int getColumnDataWidth(int pColumn)
        {
            int preferredWidth = 0;
            // The scan stops once a cell reaches the column's maximum width, since no wider value
            // could be used; TableColumn's default maximum is Integer.MAX_VALUE, so by default
            // every row is measured.
            int maxWidth = refTable.getColumnModel().getColumn(pColumn).getMaxWidth();

            for (int row = 0; row < refTable.getRowCount(); row++)
            {
                preferredWidth = Math.max(preferredWidth, getCellDataWidth(row, pColumn));
                if (preferredWidth >= maxWidth)
                    break;
            }

            return preferredWidth;
        }

        private int getCellDataWidth(int pRow, int pColumn)
        {
                /*  Invoke the renderer for the cell to calculate the preferred width  */

            TableCellRenderer cellRenderer = refTable.getCellRenderer(pRow, pColumn);
            // prepareRenderer configures the component with the cell's real value, so its
            // preferred width reflects the rendered text.
            Component c = refTable.prepareRenderer(cellRenderer, pRow, pColumn);
            // Intercell spacing is added so adjacent cell content does not touch.
            return c.getPreferredSize().width + refTable.getIntercellSpacing().width;
        }

        private void updateTableColumn(int pColumn, int pWidth)
        {
            final TableColumn tableColumn = refTable.getColumnModel().getColumn(pColumn);

            if (!tableColumn.getResizable())
            {
                return;
            }

            pWidth += 6; // Margin
            // Marking the column as the header's resizing column makes JTable's layout keep this
            // width instead of resetting every column to its preferred width.
            refTable.getTableHeader().setResizingColumn(tableColumn);
            tableColumn.setWidth(pWidth);
        }
    }
}
