/*
 * Shows a modal Swing dialog with a sortable table of projects and backs up all of them, the
 * selected ones or the current one into the configured backup folder, each on a background thread.
 * startBackup is the single entry point. When the dialog is showing, it goes through
 * backupProjects and BackupProjectsTask, which loop over table rows. Otherwise backupCurrentFile
 * runs a BackupFileTask for one project. Both tasks lock the project with ProjectLock, call
 * ApplicationStorage.backupProject with this object, write backup dates on success, report to the
 * optional callback, and hide windows through invokeLater. The static fields singleProject,
 * currentProject, progressDialog and backupFailed are shared by every instance, and sort order and
 * column widths are kept in application storage between showings.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.event.DialogListener;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.projectmanager.ColumnSorter;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.ProjectCategoryListener;
import com.evdevel.util.ProjectLock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The public progress methods (setMaxProgress, incrementProgress, disposeProgress) forward to the
 * static progressDialog that showProgress creates, so they must be called only after a backup has
 * started. isProgressCanceled is the exception and returns true while no progress dialog exists.
 * The progress dialog gets this object as its listener.
 */
public class BackupDialog implements DialogListener, ProjectCategoryListener {

  /**
   * Scope codes passed to startBackup and backupProjects. They only take effect inside the dialog:
   * outside it, startBackup always backs up the single current project, whatever scope is passed.
   */
  private static final int SCOPE_ALL = 0;
  private static final int SCOPE_SELECTED = 1;
  private static final int SCOPE_CURRENT = 2;

  /**
   * These three actions are the items of the backup popup menu, and each one just starts a backup
   * with its own scope.
   */
  private class BackupAllProjects extends AbstractAction {
    public BackupAllProjects() {
      putValue(Action.NAME, Messages.getMessage(resourceBundle, "backup.all"));
    }

    public void actionPerformed(ActionEvent e) {
      startBackup(SCOPE_ALL);
    }
  }

  private class BackupSelectedProjects extends AbstractAction {
    public BackupSelectedProjects() {
      putValue(Action.NAME, Messages.getMessage(resourceBundle, "selected.projects"));
    }

    public void actionPerformed(ActionEvent e) {
      startBackup(SCOPE_SELECTED);
    }
  }

  private class BackupCurrentProject extends AbstractAction {
    public BackupCurrentProject() {
      putValue(Action.NAME, Messages.getMessage(resourceBundle, "backup.current"));
    }

    public void actionPerformed(ActionEvent e) {
      startBackup(SCOPE_CURRENT);
    }
  }

  /**
   * Overwritten with the application folder at the start of every startBackup, so any value stored
   * earlier is replaced before it is read.
   */
  private String                backupFolder;

  private static final ResourceBundle  resourceBundle = AbstractApplication.GetResourceBundle();
  public static final int       RESULT_DONE   = 0;
  public static final int       RESULT_CLOSED = 1;
  /**
   * Set to RESULT_DONE by every startBackup and to RESULT_CLOSED by the close button; it holds
   * whichever happened last.
   */
  private int                   result;
  /**
   * Set to true by showBackupDialog and never reset. It picks the table-driven backup path over
   * the single-file path, and it controls whether the finishing tasks hide the dialog.
   */
  private boolean               insideDialog;
  /**
   * Read only by the ProjectsTableModel constructor when a project list was supplied. When false,
   * projects whose HasDBVersionChanged is true are left out, so it must be set before
   * showBackupDialog builds the table.
   */
  private boolean               showAllProjects = true;
  /**
   * Static and shared by all instances. currentProjectId and backupCurrentFile prefer
   * currentProject and fall back to singleProject, so whichever constructor ran last decides which
   * project counts as current.
   */
  private static ProjectInformation               singleProject;
  private static Project2             currentProject;
  private JTable                projectTable;
  /**
   * Rows for the table model. Null makes the model load every project from application storage.
   */
  private ArrayList             projectList;
  /**
   * Written by BackupFileTask from the storage result and read again on the event thread to decide
   * whether to write the backup date and show the completion message.
   */
  private static boolean backupFailed;
  /**
   * Replaced on each showProgress call and shared statically, so the running task and the public
   * progress methods always address the newest progress window.
   */
  private static ProgressDialog progressDialog;

  /**
   * May be null; both tasks check it before reporting a result or a cancellation.
   */
  private UserInterfaceListener callback;

  public static final String    REMOVE_DATA_ACTION = "BackupRemoveData";
  public static final String    SET_TODAY_ACTION   = "settoday";

  /**
   * showProgress passes the negation of ALLOW_CANCEL, so progress windows are created with
   * cancelling turned off.
   */
  public static final boolean   ALLOW_CANCEL       = true;
  public static final boolean   LOG_ONLY           = false;
  private JDialog               dialog;
  private JButton               backupButton;
  private JButton               closeButton;
  /**
   * Shows the backup folder. It is not focusable, so the browse button is the only way to change
   * it.
   */
  private JTextField            pathField          = new JTextField(25);
  private JButton               browseButton;
  private JButton               helpButton;
  /**
   * Built lazily on the first press of the backup button and reused afterwards.
   */
  private JPopupMenu            backupMenu;

  /**
   * The column index is appended to form one storage key per column, for example columnWidthKey
   * followed by 0 for the first column; the key text is used exactly as spelled here.
   */
  private static final String   columnWidthKey     = "BackupDialog.kColumnWitdh";
  private static final String   comparatorCriteriaKey = "BackupDialog.kComparatorCriteria";
  /**
   * Sort criterion used when storage holds none. Criterion 2 is the one the header listener and
   * renderer pair with model column 1, the last-backup column. With the stored-order default of
   * false, the table starts sorted by last backup, descending.
   */
  private static final int      defaultCriteria    = 2;
  private static final String   comparatorOrderKey = "BackupDialog.kComparatorOrder";
  private static final boolean  forceRefresh       = false;
  private final HelpDialog      helpDialog;

  /**
   * Creates a backup dialog for the given project information.
   */
  public BackupDialog(ProjectInformation projectInformation, UserInterfaceListener callback) {
    // Clearing currentProject here makes currentProjectId and backupCurrentFile resolve to the
    // project information passed in.
    singleProject = projectInformation;
    helpDialog = AbstractUserInterface.getHelpDialog();
    this.callback = callback;

    clearCurrentProject();
  }

  /**
   * Sets only currentProject. A singleProject left by an earlier instance stays in place but is
   * ignored while currentProject is non-null.
   */
  public BackupDialog(Project2 project2, UserInterfaceListener callback) {
    currentProject = project2;
    helpDialog = AbstractUserInterface.getHelpDialog();
    this.callback = callback;
  }

  /**
   * Must be called before showBackupDialog, because createTablePanel reads projectList only once
   * when it builds the model.
   */
  public void setProjects(ArrayList projects)
  {
    this.projectList = projects;
  }

  /**
   * Returns <code>true</code> if canceled is pressed on the progress bar
   * or if there is no progress dialog.
   */
  public boolean isProgressCanceled() {
    if (progressDialog == null) {
      return true;
    }
    return progressDialog.isCanceled();
  }

  public void hideDialog() {
    if (dialog != null) {
      dialog.setVisible(false);
    }
  }

  /**
   * Static, so it clears the current project for every instance, not only this one.
   */
  public static void clearCurrentProject() {
    currentProject = null;

  }

  /**
   * Null values and existing regular files are ignored. A directory, or a path that does not exist
   * yet (isFile is false), is stored under the backupfolder key, which getBackupFolder appears to
   * read back.
   */
  public static void saveBackupFolder(File dir) {
    if(dir == null)
      return;
    if(dir.isFile())
      return;
    ApplicationStorage as = AbstractApplication.GetApplicationStorage();
    String dirStr = dir.getPath();
    as.putString("backupfolder", dirStr);
  }

  /**
   * @return Returns the result of the dialog.
   */
  public int getResult() {
    return result;
  }

  public void showDialog() {
    showBackupDialog(AbstractUserInterface.getMainFrame());
  }

  /**
   * Requires the table to exist. An empty table counts as fully selected, because 0 equals 0.
   */
  public boolean allRowsSelected()
  {
    return projectTable.getSelectedRowCount() == projectTable.getRowCount();
  }

  public void setShowAllProjects(boolean showAll)
  {
    this.showAllProjects = showAll;
  }

  public void backupCurrentProject()
  {
    startBackup(SCOPE_CURRENT);
  }

  /**
   * Closing the window is blocked first so the dialog cannot be dismissed while a backup runs. The
   * table state is then saved, before the controls are disabled. File.getPath drops a trailing
   * separator, so a folder of /data/ gives a root of /data, followed directly by
   * projectsFolderName and one separator.
   */
  public void startBackup(int scope) {
    if (insideDialog) {
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    }
    result = RESULT_DONE;

    savePrefsIfNeeded();
    // get the drive and abs project path

    backupFolder = AbstractApplication.GetApplicationFolder();
    String projectsFolder = new File(backupFolder).getPath();

    String rootPath = projectsFolder + AbstractApplication.projectsFolderName + File.separator;

    if (insideDialog) {
      // is triggered from Backup dialog, backup control is disabled
      // delegate the task to a background thread to allow UI refresh
      backupProjects(rootPath, AbstractApplication.GetApplicationStorage().getBackupFolder(), scope);
    } else {
      backupCurrentFile();
    }
  }

  /**
   * Needs either currentProject or singleProject to be non-null. The second argument is the backup
   * folder from storage, not a window title.
   */
  private void backupCurrentFile() {

    String fileName = (currentProject != null) ? currentProject.GetProjectName()
      : singleProject.GetProjectName();

    String title = AbstractApplication.GetApplicationStorage().getBackupFolder();

    backupFile(fileName, title);
  }

  /**
   * A JFrame owner is cast to Frame and any other Window is cast to Dialog, so the owner must be
   * one of the two. The content panel must be built before restoreColumnWidths, which needs the
   * table. setSize after pack replaces the packed size. The row-selection thread is started before
   * setVisible, because setVisible on this modal dialog blocks until the dialog is hidden.
   */
  public void showBackupDialog(Window mainFrame) {
    insideDialog = true;

    String title = Messages.getMessage(resourceBundle, "backup.title");
    if (mainFrame instanceof JFrame) {
      dialog = new JDialog((Frame)mainFrame, title, true);
    } else {
      dialog = new JDialog((Dialog)mainFrame, title, true);
    }

    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    JPanel contentPanel = createContentPanel();
    restoreColumnWidths();

    dialog.setContentPane(contentPanel);
    dialog.pack();
    dialog.setSize(new Dimension(500,300));
    dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());

    selectCurrentRowWhenVisible();
    dialog.setVisible(true);
  }

  /**
   * Called when a backup starts. The tasks end by hiding the dialog rather than enabling these
   * buttons again.
   */
  private void disableButtons() {
    helpButton.setEnabled(false);
    backupButton.setEnabled(false);
    browseButton.setEnabled(false);
    closeButton.setEnabled(false);
  }

  /**
   * Creates and returns a panel that has controls for choosing backup dir
   */
  private JPanel createSavePanel() {

    // Row 0 holds the label; row 1 holds the path field, which stretches with weightx 1, and the
    // browse button at its preferred size.
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.gridy = 0;

    c.gridx = 0;
    Insets i = new Insets(2, 2, 2, 2);
    c.insets = i;
    c.anchor = GridBagConstraints.WEST;
    JLabel label = new JLabel(Messages.getMessage(resourceBundle, "pref.tab.saveto"));
    panel.add(label, c);
    c.gridy++;

    c.fill = GridBagConstraints.HORIZONTAL;
    pathField.setText(AbstractApplication.GetApplicationStorage().getBackupFolder());
    pathField.setFocusable(false);
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(pathField, c);
    c.gridx++;

    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    browseButton = new JButton(Messages.getMessage(resourceBundle,"pref.tab.reportdirbrowse"));

    // With no backup folder in storage, the whole folder-choosing row is hidden.
    if(AbstractApplication.GetApplicationStorage().getBackupFolder() == null){
      pathField.setVisible(false);
      browseButton.setVisible(false);
      label.setVisible(false);
    }

    // Only directories can be chosen. If a file comes back anyway, its parent is used. The choice
    // is written to storage at once, so the next backup reads it through getBackupFolder without
    // any further step.
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser(pathField.getText());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setFileHidingEnabled(true);
        int option = fc.showOpenDialog(dialog);
        if(option != JFileChooser.APPROVE_OPTION){
          return;
        }
        File dir = fc.getSelectedFile();
        if(dir == null)
          return;
        if(dir.isFile())
          dir = dir.getParentFile();
        String dirStr = dir.getPath();
        pathField.setText(dirStr);
        saveBackupFolder(dir);
      }
    });
    panel.add(browseButton, c);

    return panel;

  }

  /**
   * Runs only when a current project exists and the call comes from the dialog. The table state is
   * stored before the project's own preferences are saved.
   */
  private void savePrefsIfNeeded() {

    if (currentProject == null) {
      // no current project, nothing to save
      return;
    }

    if (!insideDialog) {
      // not from backup dialog, do not save prefs
      return;
    }

    saveTableState();
    currentProject.SavePrefs();
  }

  /**
   * Sets the preferred width of the visible columns in the project table
   */
  private void restoreColumnWidths() {
    // Each column falls back to its current width when no stored value exists. Because this runs
    // after createTablePanel has set the widths to 200 and 50, stored widths take priority over
    // those.
    ApplicationStorage as = AbstractApplication.GetApplicationStorage();

    String key = "";
    JTableHeader header = projectTable.getTableHeader();
    int columnCount = projectTable.getTableHeader().getColumnModel().getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      // column width key per column
      key = columnWidthKey + i;

      // get column width from preferences
      int defaultWidth = header.getColumnModel().getColumn(i).getWidth();
      int width = as.getInt(key, defaultWidth);

      // save column width to model
      TableColumn column = header.getColumnModel().getColumn(i);
      column.setPreferredWidth(width);
    }
  }

  /**
   * Stores the comparator criterion (0 or 2), the sort direction and every column width.
   * InitAndSortRows and restoreColumnWidths read these values back the next time the dialog is
   * built.
   */
  private void saveTableState() {

    // save current sort
    ApplicationStorage as = AbstractApplication.GetApplicationStorage();
    ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
    as.putInt(comparatorCriteriaKey, model.GetComparator().getColumn());
    as.putBoolean(comparatorOrderKey, model.GetComparator().isAscending());
    // column width
    JTableHeader header = projectTable.getTableHeader();
    int columnCount = projectTable.getTableHeader().getColumnModel().getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      // store column width per column
      String key = columnWidthKey + i;
      as.putInt(key, header.getColumnModel().getColumn(i).getWidth());
    }
  }

  /**
   * Returns -1 when neither a current project nor single project information is set. In that case
   * no row matches, unless a project really has id -1.
   */
  private int currentProjectId() {
    int currentProjectId = -1;
    if (currentProject != null) {
      currentProjectId = currentProject.GetID();
    } else if (singleProject != null) {
      currentProjectId = singleProject.GetProjectId();
    }

    return currentProjectId;
  }

  /**
   * getSelectedRow gives the lowest selected index. The table has no row sorter (the model list
   * itself is sorted), so this view index is also the model index.
   */
  private ProjectInformation getSelectedProject() {

    int selectedRow = projectTable.getSelectedRow();
    if (selectedRow == -1) {
      return null;
    }
    ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
    return (ProjectInformation)model.getValueAt(selectedRow, 0);
  }

  /**
   * Returns null, not an empty list, when nothing is selected. BackupProjectsTask treats a null
   * list as every row, so a selected-scope backup with no selection backs up the whole table.
   */
  private ArrayList getSelectedProjects() {

    ArrayList projects = null;

    int[] selectedRows = projectTable.getSelectedRows();
    if (selectedRows == null) {
      return null;
    }
    if (selectedRows.length == 0) {
      return null;
    }

    ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
    for (int i = 0; i < selectedRows.length; i++) {
      ProjectInformation info = (ProjectInformation)model.getValueAt(selectedRows[i], 0);
      if (projects == null) {
        projects = new ArrayList();
      }
      projects.add(info);
    }

    return projects;
  }

  /**
   * The row is looked up right away, but selection waits until the dialog is visible: the thread
   * checks every 100 ms and then selects on the event thread. Polling is needed because the thread
   * that calls the modal setVisible is blocked.
   */
  private void selectCurrentRowWhenVisible() {
    // select the row on event dispatch thread when dialog is visible
    new Thread() {
      public void run() {
        ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
        final int row = model.GetCurrentProjectRow();
        if (row == -1) {
          return;
        }
        // wait for the dialog to become visible
        while (true) {
          if (dialog.isVisible()) {
            break;
          }
          try {
            // Object.wait requires holding the monitor of the object it is called on, here the
            // anonymous Thread.
            synchronized (this) {
              wait(100);
            }
          } catch (InterruptedException e) {
          }
        }
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            selectRow(row);
          }
        });
      }
    }.start();
  }

  /**
   * Scrolls the table to the specified row and select it.
   */
  private void selectRow(int row) {
    // Scrolls column 1 of the row into view, then selects that single row. Failures, such as a row
    // that no longer exists, are only logged.
    try {
      Rectangle cellRect = projectTable.getCellRect(row, 1, true);
      if (cellRect != null) {
        projectTable.scrollRectToVisible(cellRect);
        projectTable.setRowSelectionInterval(row, row);
      }
    } catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Failed to select row " + e.getMessage(), e);
    }
  }

  private Component createTablePanel() {

    JPanel panel = new JPanel(new BorderLayout());

    // The model is built from projectList, or from all stored projects when that is null.
    // getColumnClass returns ProjectInformation's class for every column, so the renderer below
    // draws both columns. The id is read once here, so the bold row stays the same while the
    // dialog is open.
    ProjectsTableModel model = new ProjectsTableModel(projectList);
    projectTable = new JTable(model);
    AbstractUserInterface.configureTable(projectTable);
    projectTable.getSelectionModel().addListSelectionListener(new SelectionListener());
    projectTable.setDefaultRenderer(ProjectInformation.GetClass(),
        new ProjectsTableCellRenderer(currentProjectId()));

    // process double-click
    projectTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        if (e.getClickCount() < 2) {
          return;
        }
        // start backup of selected projects from table
        startBackup(SCOPE_SELECTED);
      }
    });

    // setup table header
    JTableHeader header = projectTable.getTableHeader();
    // The header renderer and the model share one ColumnSorter, so a header repaint is enough to
    // move the sort arrow after sorting.
    header.setDefaultRenderer(new HeaderRenderer(model.GetComparator()));
    header.addMouseListener(new HeaderSortListener());
    panel.add(new CustomScrollPane(projectTable), BorderLayout.CENTER);

    TableColumnModel columnModel = projectTable.getColumnModel();
    columnModel.getColumn(0).setPreferredWidth(200);
    columnModel.getColumn(1).setPreferredWidth(50);

    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    return  panel;

  }

  /**
   * Returns a panel that contains the backup button.
   */
  private JPanel createBackupMenuButton() {

    // flow layout keeps the button at its preferred size
    JPanel visiblePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

    // The popup is shown at the button's location within its parent, which is passed as
    // coordinates relative to the button itself.
    backupButton = new JButton(Messages.getMessage(resourceBundle, "backup.title"));
    backupButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        JComponent component = (JComponent)e.getSource();
        if (backupMenu == null) {
          backupMenu = new JPopupMenu();
          backupMenu.add(new BackupCurrentProject());
          backupMenu.add(new BackupSelectedProjects());
          backupMenu.add(new BackupAllProjects());
        }
        backupMenu.show(component, component.getX(), component.getY());
      }
    });
    visiblePanel.add(backupButton);
    return visiblePanel;

  }

  private JPanel createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    // The table is built before the backup button. Selection events can therefore fire before
    // backupButton exists, which is why SelectionListener checks for null.
    panel.add(createTablePanel(), BorderLayout.CENTER);
    panel.add(createBackupMenuButton(), BorderLayout.EAST);
    panel.add(createSavePanel(), BorderLayout.SOUTH);

    return panel;

  }

  // backs up a single project on a background thread
  private void backupFile(String fileName, String backupPath) {
    // The message shows the part of backupPath after its last slash; for example, /home/u/backups
    // shows as backups. A path without a slash is shown whole, because lastIndexOf gives -1 and
    // substring starts at 0. backupPath must not be null.
    String message = Messages.getMessage(resourceBundle, "backup.add.file") + " " +
    backupPath.substring(backupPath.lastIndexOf("/")+1);
    showProgress(message);

    if (insideDialog) {
      // triggered from Backup dialog, disable backup controls
      disableButtons();
    }
    // give time Swing thread to refresh the UI
    try { Thread.sleep(100); } catch (InterruptedException e) {}

    // set the wait cursor
    AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

    // The single-project work runs in BackupFileTask, wrapped in a BackgroundTask, so this method
    // returns while the backup is still running.
    BackupFileTask backupFileTask = new BackupFileTask(fileName, backupPath);
    new BackgroundTask(backupFileTask).start();


  }

  /**
   * Backs up all, the selected or the current projects of the table
   * on a background task.
   */
  private void backupProjects(String rootPath, String zipPath, int scope) {

    disableButtons();
    /*
     * Do the rest of the backup on separate thread so that
     * we can refresh the UI.
     */
    String message = null;
    if (allRowsSelected() || scope == SCOPE_ALL) {
      message = Messages.getMessage(resourceBundle, "backup.add.all");
    } else {
      if (scope == SCOPE_SELECTED) {
        message = Messages.getMessage(resourceBundle, "backup.add.selected");
      } else {
        ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
        ProjectInformation info = model.GetCurrentProjectInformation();
        if (info != null) {
          message = Messages.getMessage(resourceBundle, "backup.single.project", info.GetProjectName());
        } else {
          message = Messages.getMessage(resourceBundle, "backup.add.selected");
        }
      }
    }
    showProgress(message);
    BackupProjectsTask backupTask = new BackupProjectsTask(rootPath, zipPath);
    if (scope == SCOPE_ALL) {
      backupTask.setProjects(null); // backup all projects in table
    } else {
      if (scope == SCOPE_SELECTED) {
        // backup the selected projects in table
        backupTask.setProjects(getSelectedProjects());
      } else {
        // backup the current table entry only
        ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
        // For the current scope, the current project's row is used, then the first selected row.
        // If neither exists, an empty list is sent, which backs up nothing but still reports
        // success to the callback.
        ArrayList arrayList = new ArrayList();
        ProjectInformation info =  model.GetCurrentProjectInformation();
        if (info == null) {
          info = getSelectedProject();
        }
        if (info != null) {
          arrayList.add(info);
        }
        backupTask.setProjects(arrayList);
      }
    }
    backupTask.start();
  }

  /**
   * @return the content panel for the backup dialog.
   */
  private JPanel createContentPanel() {

    // The margin border comes from the shared interface insets. The table area is in the centre
    // and the help and close buttons are along the bottom.
    JPanel panel = new JPanel(new BorderLayout());

    Insets insets = AbstractUserInterface.getMarginInsets();
    panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left,
        insets.bottom, insets.right));

    panel.add(createCenterPanel(), BorderLayout.CENTER);
    panel.add(createButtonPanel(), BorderLayout.SOUTH);

    return panel;

  }

  /**
   * Creates the panel holding the help and close buttons at the bottom of the dialog.
   */
  private JPanel createButtonPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

    helpButton = new JButton(AbstractUserInterface.helpButtonText);
    // If help cannot be attached, the problem is only logged, and the help button is still added.
    try {
      helpDialog.enableButtonHelp("backupdialog", helpButton);
    } catch (Exception e) {
      AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
    }
    panel.add(helpButton, BorderLayout.WEST);

    // create Close button
    JPanel rightPanel = new JPanel(new GridLayout(1,2, 8, 8));
    closeButton = new JButton(Messages.getMessage(resourceBundle, "button.close"));
    // Close hides the dialog without disposing it. It records RESULT_CLOSED and saves the sort
    // state and column widths first.
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        result = RESULT_CLOSED;
        saveTableState();
        dialog.setVisible(false);
      }
    });
    rightPanel.add(closeButton);
    panel.add(rightPanel, BorderLayout.EAST);

    return panel;

  }

  /**
   * The ProgressMonitor.progressText key is set in the global UIManager defaults. The progress
   * window belongs to the dialog when one exists, and to the main frame otherwise. It is non-modal
   * so the caller keeps running, and it stays indeterminate until setMaxProgress is called.
   */
  private void showProgress(String message) {

    String title = Messages.getMessage(resourceBundle, "backup.zip");
    UIManager.put("ProgressMonitor.progressText", title);

    if (dialog != null) {
      progressDialog = new ProgressDialog(dialog, title, !ALLOW_CANCEL, AbstractApplication.GetResourceBundle());
    } else {
      progressDialog = new ProgressDialog(AbstractUserInterface.getMainFrame(), title, !ALLOW_CANCEL, AbstractApplication.GetResourceBundle());
    }
    progressDialog.SetListener(this);
    progressDialog.setModal(false);
    progressDialog.setVisible(true);

    progressDialog.setProgress(0);
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(message);
    progressDialog.setNote(Messages.getMessage(resourceBundle, "progressdialog.preparing.backup"));

  }

  /**
   * Produces name-day-0-day.zip with the same day number twice. For example, project Alpha on day
   * value 100 gives Alpha-100-0-100.zip.
   */
  public static String buildZipName(String projectName) {
    String fileName = null;

    JulianDay julianDay = new JulianDay();

    String jvalue = Integer.toString(julianDay.GetJulianDay());

    StringBuffer sb = new StringBuffer();

    sb.append(projectName).append("-").append(jvalue);

    sb.append("-").append("0").append("-");
    sb.append(jvalue);
    sb.append(".zip");
    fileName = sb.toString();

    return fileName;
  }
  /**
   * @param backupFolder The backupFolder to set.
   */
  public void setBackupFolder(String backupFolder) {
    this.backupFolder = backupFolder;
  }

  public void disposeProgress() {
    progressDialog.dispose();
  }

  public void incrementProgress() {
    progressDialog.IncrementProgress();

  }

  /**
   * Switching off indeterminate mode before setting the maximum makes later increments show as
   * real progress.
   */
  public void setMaxProgress(int max) {
    progressDialog.setIndeterminate(false);
    progressDialog.SetMaxProgress(max);
  }

  public void onBackupFinished() {

  }

  class BackupProjectsTask extends BackgroundTask {

    /**
     * folderPrefix is the projects root built by startBackup, and each project's source path is
     * that prefix followed by the project name. zipPath is the backup folder passed to storage.
     * backedUpIds collects the formatted ids of projects backed up successfully and stays null
     * until the first one.
     */
    private String                folderPrefix;
    private String                zipPath;
    private ArrayList             backedUpIds;
    private ArrayList projects;

    BackupProjectsTask(String folderPrefix, String zipPath) {
      this.folderPrefix = folderPrefix;
      this.zipPath = zipPath;
    }

    public ArrayList getBackedUpIds() {
      return backedUpIds;
    }

    public void setProjects(ArrayList projects) {
      this.projects = projects;
    }

    public void run() {

      String projectName = null;
      String sourcePath = null;

      // A null list means all rows. They are copied into a new list, so a re-sort of the model
      // during the backup does not change the iteration.
      if (projects == null) {
        // backup all projects in table model
        projects = new ArrayList();
        ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
        projects.addAll(model.GetRows());
      }

      try {
        Iterator iterator = projects.iterator();
        while (iterator.hasNext()) {

          // Checked before each project, so a cancel takes effect between projects, never during
          // one.
          if (progressDialog.isCanceled()) {
            break;
          }

          ProjectInformation projectInfo = (ProjectInformation)iterator.next();

          projectName = projectInfo.GetProjectName();
          sourcePath = folderPrefix + projectName;

          disableButtons();

          // Each project is locked on its own. A storage failure or a lock conflict is logged and
          // the project is skipped. The finally block still releases the lock when continue runs,
          // and skipped projects get no backup date.
          ProjectLock projectLock = new ProjectLock(projectName);
          try {
            projectLock.lock();
            if (!AbstractApplication.GetApplicationStorage().backupProject(projectName, zipPath, BackupDialog.this, null)) {
              String message = "Cannot backup [" + projectName + "]";
              AbstractApplication.log(Level.INFO, message);
              // do not update backup date if error occurred
              continue;
            }

          } catch (ProjectBackupRestoreLockException e) {
            AbstractApplication.log(Level.INFO, "Cannot backup: ", e);
            String message = Messages.getMessage(resourceBundle, "backup.restore.is.running",e);
            AbstractApplication.log(Level.SEVERE, message);
            continue;
          } finally {
            projectLock.unlock();
          }
          // Update backup date
          if (backedUpIds == null) {
            backedUpIds = new ArrayList();
          }
          backedUpIds.add(IntegerUtils.format(projectInfo.GetProjectId()));
        }

        if (progressDialog.getBack()) {
          AbstractUserInterface.getSessionInfo().showMessage(Messages.getMessage(resourceBundle,"ds"));
        }

        // Failures of single projects are only logged, so a finished loop reports true even if
        // some projects were skipped. Only a thrown exception reports false.
        if (callback != null) {
          // inform receiver about backup result
          if (progressDialog.isCanceled()) {
            callback.onBackupCancelled();
          } else {
            callback.onBackupResult(true);
          }
        }

        // Backup dates are written after the callback, only for the collected ids, and the list
        // may be null when nothing succeeded.
        Project2.updateBackupDates(0, backedUpIds, AbstractApplication.GetApplicationStorage());
      }
      catch(Exception e) {
        // sourcePath is the last project path attempted, or null if the failure came before the
        // first project.
        String message = Messages.getMessage(resourceBundle, "backup.error.directory") + sourcePath;
        AbstractApplication.log(Level.SEVERE, message, e);
        if (callback != null) {
          callback.onBackupResult(false);
        }
      }
      finally {

        // Both windows are hidden on the event thread, whether the backup succeeded or not.
        if (insideDialog) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              progressDialog.setVisible(false);
              dialog.setVisible(false);
            }
          });
        }
      }
    }

  }

  /**
   * projectPath receives a project name from backupCurrentFile. It is used both as the lock key
   * and as the name passed to storage.
   */
  class BackupFileTask implements Runnable {
    private String projectPath;
    private String backupPath;

    BackupFileTask(String projectPath, String backupPath) {
      this.projectPath = projectPath;
      this.backupPath = backupPath;
    }

    public void run() {
      ProjectLock projectLock = new ProjectLock(projectPath);
      try {
        projectLock.lock();
        // The storage call runs inside Project2.runInTransaction, and its result is kept in the
        // static backupFailed so the code after the transaction can read it.
        Project2.runInTransaction(null, new ProjectTask() {
          @Override
          public void execute() throws SQLite.Exception {
            backupFailed = !AbstractApplication.GetApplicationStorage().backupProject(projectPath, backupPath, BackupDialog.this, null);
          }

          @Override
          public String getName() {
            return "BackupReader";
          }
        });
        // backupFailed is static and is set from the storage result above;
        // the backup date is written only when it is false.
        if (!backupFailed) {
          // Chooses the id the same way backupCurrentFile chose the name: currentProject first,
          // then singleProject.
          if (currentProject != null) {
            Project2.updateBackupDate(0, currentProject.GetID(), AbstractApplication.GetApplicationStorage());
          } else {
            Project2.updateBackupDate(0, singleProject.GetProjectId(), AbstractApplication.GetApplicationStorage());
          }
        }
        if (callback != null) {
          callback.onBackupResult(!backupFailed);
        }
      } catch (ProjectBackupRestoreLockException e) {
        AbstractApplication.log(Level.INFO, "Cannot backup: ", e);
        String message = Messages.getMessage(resourceBundle, "backup.restore.is.running",e);
        AbstractApplication.log(Level.SEVERE, message);
      } finally {
        projectLock.unlock();
      }
      // The progress window is hidden whenever one exists. Inside the dialog, a second
      // event-thread step also shows the completion message on success and hides the dialog.
      if (progressDialog != null) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            progressDialog.setVisible(false);
          }
        });
      }
      if (insideDialog) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            progressDialog.setVisible(false);
            if (!backupFailed) {
              AbstractUserInterface.getSessionInfo().showMessage(Messages.getMessage(resourceBundle,"ds"));
            }
            dialog.setVisible(false);
          }
        });
      }
    }
  }

  /**
   * Each cell returns the whole ProjectInformation for its row, whatever the column, and the cell
   * renderer chooses what to show. The row list is sorted in place by the shared ColumnSorter.
   */
  private class ProjectsTableModel extends AbstractTableModel {

    private ArrayList                mData;
    private String[]             mColumns;
    private ColumnSorter mProjectsInfoComparator;

    /**
     * Creates the model from the given projects, or from all application
     * projects if the collection is null.
     */
    public ProjectsTableModel(Collection projectsIds) {
      // Columns are set up before the rows, and the rows are sorted with the stored criterion once
      // they are loaded.
      InitColumns();
      if (projectsIds == null) {
        SetApplicationProjects();
      } else  {
        mData = new ArrayList();
        Iterator iterator = projectsIds.iterator();
        while (iterator.hasNext()) {
          ProjectInformation info = (ProjectInformation)iterator.next();
          // The showAllProjects filter applies only to a supplied collection; projects loaded from
          // storage are never filtered.
          if (showAllProjects) {
            mData.add(info);
          } else if (! info.HasDBVersionChanged()) {
            mData.add(info);
          }
        }
      }
      InitAndSortRows();
    }

    /**
     * A linear search by id through the current sort order; returns null when the current project
     * is not in the table.
     */
    public ProjectInformation GetCurrentProjectInformation() {
      int rows = getRowCount();
      int id = currentProjectId();
      for (int i = 0; i < rows; i++) {
        ProjectInformation info = (ProjectInformation)getValueAt(i, 0);
        if (info.GetProjectId() == id) {
          return info;
        }
      }

      return null;
    }
    /**
     * Same search, but returns the row index, or -1. It is used for the initial selection when the
     * dialog appears.
     */
    public int GetCurrentProjectRow() {
      int rows = getRowCount();
      int id = currentProjectId();
      for (int i = 0; i < rows; i++) {
        ProjectInformation info = (ProjectInformation)getValueAt(i, 0);
        if (info.GetProjectId() == id) {
          return i;
        }
      }

      return -1;
    }

    public ColumnSorter GetComparator() {
      return mProjectsInfoComparator;
    }

    /**
     * Updates the comparator and then sorts the list in place. The caller must fire a table change
     * afterwards, as HeaderSortListener does.
     */
    public void Sort(int columnuIndex, boolean isAscending) {
      mProjectsInfoComparator.setColumn(columnuIndex);
      mProjectsInfoComparator.setAscending(isAscending);
      Collections.sort(mData, mProjectsInfoComparator);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList GetRows() {
      return mData;
    }

    public Class getColumnClass(int columnIndex) {
      return ProjectInformation.GetClass();
    }

    public String getColumnName(int column) {
      return mColumns[column];
    }

    public int getColumnCount() {
      return mColumns.length;
    }

    public int getRowCount() {
      return mData.size();
    }

    public Object getValueAt(int rowIndex, int colIndex) {
      return mData.get(rowIndex);
    }

    /**
     * A new ColumnSorter is created on each call. For example, with nothing stored the rows are
     * sorted by criterion 2, descending.
     */
    private void InitAndSortRows() {
      mProjectsInfoComparator = new ColumnSorter();
      ApplicationStorage as = AbstractApplication.GetApplicationStorage();
      int col = as.getInt(comparatorCriteriaKey, defaultCriteria);
      boolean ascending = as.getBoolean(comparatorOrderKey, false);
      Sort(col, ascending);
    }

    private void InitColumns() {
      mColumns = new String[] {
          Messages.getMessage(resourceBundle, "project.name"),
          Messages.getMessage(resourceBundle, "lastbackup")};
    }

    /**
     * Queries storage with no filter and looks up each returned id through the same result set. A
     * null id collection leaves the table empty.
     */
    private void SetApplicationProjects() {
      mData = new ArrayList();
      ApplicationStorage applicationStorage = AbstractApplication.GetApplicationStorage();
      ProjectResultSet rs = applicationStorage.queryProjects((com.evdevel.db.ProjectFilter)null);
      Collection ids = rs.GetProjectsIds();
      if (ids == null) {
        return;
      }
      Iterator iterator = ids.iterator();
      while (iterator.hasNext()) {
        Number n = (Number)iterator.next();
        ProjectInformation info = rs.GetProjectInfo(n.intValue());
        mData.add(info);
      }
    }

  }

  /**
   * Renders the cells of the projects table.
   */
  private static class ProjectsTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * The bold font keeps the normal font's name and size, so only the weight differs between the
     * current project and the other rows.
     */
    private final Font            kNormalFont;
    private final Font            kBoldFont;
    private final String          kNAStr = Messages.getMessage(resourceBundle,"n.a");
    private final DateFormatter   kDateFormatter = AbstractApplication.GetDateFormatter();
    /**
     * Fixed when the renderer is created, from currentProjectId.
     */
    private int                   mCurrentProjectId;

    /**
     * Creates and initializes a new TableCellRenderer for project table.
     */
    public ProjectsTableCellRenderer(int currentProjectId) {
      kNormalFont = getFont();
      kBoldFont = new Font(kNormalFont.getName(), Font.BOLD, kNormalFont.getSize());
      mCurrentProjectId = currentProjectId;
    }

    /**
     * Returns a label that can renders project information for project table.
     */
    public Component getTableCellRendererComponent(
                        JTable      table, 
                        Object      value, 
                        boolean     isSelected, 
                        boolean     hasFocus, 
                        int         row, 
                        int         column) {

      // The superclass call sets up the label with default colours and border. Text, font, tooltip
      // and colours are then overridden for each cell.
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, 
          hasFocus, row, column);

      ProjectInformation projectInfo = (ProjectInformation)value;
      boolean hasLastBackupDate = true;
      int theBackupDate = projectInfo.GetLastBackupDate().GetJulianDay();
      // The code treats a last-backup day of -1 or -2 as having no backup date. Those rows show
      // the n.a. text and, when not selected, red text.
      if (theBackupDate == -2 || theBackupDate == -1) {
        hasLastBackupDate = false;
      }

      // set text to be displayed
      if (column == 0) {
        label.setText(projectInfo.GetProjectName());
      } else if (column == 1) {               
        if (!hasLastBackupDate) {
          label.setText(kNAStr);
        } else {
          label.setText(kDateFormatter.format(projectInfo.GetLastBackupDate().GetGregorianDate()));
        }
      }

      // set font
      if (projectInfo.GetProjectId() == mCurrentProjectId) {
        label.setFont(kBoldFont);
      } else {
        label.setFont(kNormalFont);
      }
      // set tool tip
      String toolTip = projectInfo.GetProjectDescription();
      // A null or empty description clears the tooltip, so no empty tooltip appears.
      if (toolTip == null || toolTip.length() == 0) {
        label.setToolTipText(null);
      } else {
        label.setToolTipText(projectInfo.GetProjectDescription());
      }

      // set color
      if (isSelected) {
        label.setBackground(table.getSelectionBackground());
        label.setForeground(table.getSelectionForeground());
      } else {
        label.setBackground(table.getBackground());
        label.setForeground(table.getForeground());
        if (!hasLastBackupDate) {
          label.setForeground(Color.RED);
        } else {
          label.setForeground(table.getForeground());
        }
      }

      return label;

    }

  }

  /**
   * Renders the cells of the projects table's header.
   */
  private static class HeaderRenderer extends DefaultTableCellRenderer {

    /**
     * The same ColumnSorter instance as the model's, read each time a header cell is painted.
     */
    private ColumnSorter  mComparator;

    public HeaderRenderer(ColumnSorter comparator) {
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      setHorizontalAlignment(CENTER);
      setHorizontalTextPosition(LEFT);
      mComparator = comparator;
    }

    public Component getTableCellRendererComponent(JTable table, 
                        Object value, 
                        boolean isSelected, boolean hasFocus, int row, int column) {

      // The view index is converted, so the arrows stay on the correct column if the columns are
      // moved. If the index cannot be converted, the renderer is returned without a new text or
      // icon.
      int modelColumn = ConvertColumnIndexToModel(table, column);
      if (modelColumn == -1) {
        return this;
      }

      setText(value.toString());
      setFont(table.getTableHeader().getFont());

      // Model column 0 pairs with criterion 0, and model column 1 with criterion 2. Ascending
      // shows the down icon and descending the up icon; the column that is not sorted gets no
      // icon.
      if (modelColumn == 0) {
        
        if (mComparator.getColumn() == 0) {
          if (mComparator.isAscending()) {
            setIcon(AbstractUserInterface.getDownIcon());
          } else {
            setIcon( AbstractUserInterface.getUpIcon());
          }
        } else {
          setIcon(null);
        }
        
      } else if (modelColumn == 1) {
        
        if (mComparator.getColumn() == 2) {
          if (mComparator.isAscending()) {
            setIcon(AbstractUserInterface.getDownIcon());
          } else {
            setIcon(AbstractUserInterface.getUpIcon());
          }
        } else {
          setIcon(null);
        }
      }

      return this;

    }

    /**
     * Returns -1 for a null table, a negative index, or an index that makes the conversion throw
     * ArrayIndexOutOfBoundsException.
     */
    private int ConvertColumnIndexToModel(JTable table, int column) {
      if (table == null || column < 0) {
        return -1;
      }
      try {
        return table.convertColumnIndexToModel(column);
      } catch (ArrayIndexOutOfBoundsException e) {}

      return -1;
    }

  }

  private class HeaderSortListener extends MouseAdapter {
    public HeaderSortListener() {
    }
    /**
     * Clicking the sorted column flips its direction, and clicking the other column sorts by it
     * ascending. For example, starting from last backup descending, a click on last backup gives
     * ascending, and a click on project name gives criterion 0 ascending. The new order is stored
     * only when saveTableState runs.
     */
    public void mouseClicked(MouseEvent e) {
      TableColumnModel columnModel = projectTable.getColumnModel();
      int viewColumn = columnModel.getColumnIndexAtX(e.getX());
      // getColumnIndexAtX gives -1 outside any column, and JTable passes a negative index through
      // the conversion unchanged, so the check below catches clicks past the last column.
      int column = projectTable.convertColumnIndexToModel(viewColumn);
      if (e.getClickCount() < 1 || column == -1) {
        return ;
      }

      ProjectsTableModel model = (ProjectsTableModel)projectTable.getModel();
      ColumnSorter comparator = model.GetComparator();
      if (column == 0) { // project name
        if (comparator.getColumn() == 0) {
          comparator.setAscending(!comparator.isAscending());
        } else {
          comparator.setColumn(0);
          comparator.setAscending(true);
        }
      } else if (column == 1) { // last backup date
        if (comparator.getColumn() == 2) {
          comparator.setAscending(!comparator.isAscending());
        } else {
          comparator.setColumn(2);
          comparator.setAscending(true);
        }
      }

      model.Sort(comparator.getColumn(), comparator.isAscending());
      // The data change event redraws the rows, and the header repaint moves the sort arrow. Both
      // are needed because Sort itself notifies nobody.
      model.fireTableDataChanged();

      projectTable.getTableHeader().repaint();

    }
  }

  /**
   * Enables the backup button only while at least one row is selected, so selecting a row after
   * disableButtons enables it again.
   */
  class SelectionListener implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      if (backupButton == null) {
        return; // has not been created yet
      }
      int row = projectTable.getSelectedRow();
      boolean enable = (row == -1) ? false : true;
      backupButton.setEnabled(enable);
    }

  }

  public void onProgressChanged(int percent) {}

}
