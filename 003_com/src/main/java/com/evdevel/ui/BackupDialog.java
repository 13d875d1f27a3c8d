/*
 * Shows a modal table of projects and backs up the open project, the selected rows or every listed
 * row into a backup folder, with an optional FTP upload in the multi-project path. Two routes
 * exist. Once openDialog has built the window, startBackup hands a project list to BackupWorker.
 * Without the window, startBackup runs SingleFileBackupTask for the one project given to the
 * constructor. Both routes lock each project with BackupRestoreLock, write through application
 * storage with this object as TransferListener, record successful backups, notify the
 * ToggleHandler, and hide the progress dialog and window on the event thread. The project,
 * projectInfo, progressDialog, profile combo and uploader fields are static, so every instance and
 * the static upload helpers share them; sort order, column widths, folder and FTP choice are kept
 * in application storage.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.ReportSettings;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.event.Savable;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.projectmanager.ProjectComparator;
import com.evdevel.util.FileUploader;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.BackupRestoreLock;
import com.evdevel.util.TransferListener;
import com.evdevel.util.ftp.FtpBook;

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
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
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
 * This dialog presents a user with a list of projects and allows backup
 * of one, several or all application projects.
 * 
 */
public class BackupDialog implements Savable, TransferListener {
    /**
     * Modal window; null until openDialog builds it, hidden again by save, the Close button or the
     * end of a backup task.
     */
    private JDialog dialog;

    private static final ResourceBundle messages = AbstractApplication.getResourceBundle();

    private JTable projectTable;

    private JTextField folderField = new JTextField(25);

    /**
     * Raw list of ProjectInformation given by setProjects; when it is null the table model loads
     * every project from storage instead. It is read only when openDialog builds the table, so it
     * must be set before that.
     */
    private ArrayList projects;

    /**
     * Popup with the current, selected and all choices; built on the first click of the Backup
     * button and reused afterwards.
     */
    private JPopupMenu backupMenu;

    private JButton backupButton;

    private JButton closeButton;

    private JButton browseButton;

    private JButton helpButton;

    /**
     * Overwritten from the application on every startBackup, so a value from setApplicationFolder
     * lasts only until the next backup starts.
     */
    private String applicationFolder;

    /**
     * Backup modes: MODE_ALL uses every table row and MODE_SELECTED the selected rows.
     * MODE_CURRENT uses the open project, and startBackupWorker's else branches treat any other
     * value the same way.
     */
    public static final int MODE_ALL = 0;

    public static final int MODE_SELECTED = 1;

    private static final int MODE_CURRENT = 2;

    /**
     * Zero at start and after each startBackup resets it; the Close button sets it to 1.
     */
    private int backupResult;

    /**
     * Set only by openDialog. While it is false, startBackup backs up the single constructor
     * project, and the finished tasks skip hiding a window that was never built.
     */
    private boolean dialogShown;

    /**
     * When false, the table model keeps only projects whose DB version has not changed; it is read
     * only while the model is built, so set it before openDialog.
     */
    private boolean showAllProjects = true;

    /**
     * Static and shared by all instances, together with project below; a later constructor call
     * replaces the value an earlier instance relied on.
     */
    private static ProjectInformation projectInfo;

    private static AbstractProject project;

    /**
     * When true, the finishing steps leave the status bar text alone instead of writing the "ds"
     * string.
     */
    private static boolean backupAborted;

    /**
     * showProgress replaces it on each backup. It is static so the static upload helpers can post
     * notes to it, and isDirty reads its cancel flag.
     */
    private static ProgressDialog progressDialog;

    private static final boolean DEBUG = false;

    /**
     * Column widths are stored under this prefix plus the column index, e.g. the prefix followed
     * by "0" for the first column.
     */
    private static final String columnWidthKeyPrefix = "BackupDialog.kColumnWitdh";

    private static final String comparatorCriteriaKey = "BackupDialog.kComparatorCriteria";

    private static final String comparatorOrderKey = "BackupDialog.kComparatorOrder";

    public static final String removeDataOption = "BackupRemoveData";

    public static final String setTodayOption = "settoday";

    public static final boolean showProgress = true;

    public static final boolean allowOverwrite = false;

    public static final boolean skipVerify = false;

    private JCheckBox ftpCheckBox = new JCheckBox(LocalizedStrings.getString(messages, "upload.ftp"));

    /**
     * Static so the static getSelectedProfile can read it from the worker thread; each
     * createFolderPanel call replaces it, and reloadProfiles needs it built first.
     */
    private static JComboBox ftpProfileCombo;

    private static final int SCOPE_ALL = 0;

    private static final int SCOPE_SELECTED = 1;

    private static final int SCOPE_CURRENT = 2;

    private FtpBook profileSet;

    private JButton ftpBookButton;

    protected AbstractDestinationPanel.NameComparator profileComparator;

    /**
     * Step count from the last onProgress call; onStart divides 100 by it.
     */
    private int progressSteps;

    private static FileUploader uploader;

    private static FtpSettings selectedProfile;

    /**
     * Also serves as the "no row" result of the table lookups and as the default stored FTP
     * profile id.
     */
    public static final int NO_PROJECT_ID = -1;
    
	private final HelpDialog helpDialog;

	/**
	 * May be null; gets setToggled with the backup outcome, or refresh after a cancelled
	 * multi-project run.
	 */
	private ToggleHandler callback;

    /**
     * Clears the static project so that getCurrentProjectId and backupSingleProject fall through
     * to this ProjectInformation instead of a project left by an earlier instance.
     */
    public BackupDialog(ProjectInformation projectInformation, ToggleHandler toggler) {
        projectInfo = projectInformation;
        helpDialog = AbstractUserInterface.getHelpDialog();
        this.callback = toggler;
        clearProject();
        profileComparator = new AbstractDestinationPanel.NameComparator();
    }
    

    /**
     * Leaves the static projectInfo untouched; that does no harm to the lookups, because project
     * is checked before projectInfo everywhere.
     */
    public BackupDialog(AbstractProject currentProject, ToggleHandler toggler2) {
        project = currentProject;
        helpDialog = AbstractUserInterface.getHelpDialog();
        this.callback = toggler2;
        profileComparator = new AbstractDestinationPanel.NameComparator();
	}


	public void setProjects(ArrayList projectInformationArray) {
        projects = projectInformationArray;
    }

    /**
     * Reports dirty while no progress dialog exists; once one exists, it reports whether the user
     * cancelled it.
     */
    public boolean isDirty() {
        if (progressDialog == null) {
            return true;
        }
        return progressDialog.isCanceled();
    }

    /**
     * Saving here just hides the window if it was built; table and FTP state are stored by the
     * Close button and by saveProjectPrefs.
     */
    public void save() {
        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    public static void clearProject() {
        project = null;
    }

    /**
     * Ignores null and regular files, so only a directory path (or a path that does not exist yet)
     * is stored under "backupfolder".
     */
    public static void saveBackupFolder(File newBackupFolder) {
        if (newBackupFolder == null) {
            return;
        }
        if (newBackupFolder.isFile()) {
            return;
        }
        AbstractApplication.GetApplicationStorage().setString("backupfolder", newBackupFolder.getPath());
    }

    public static boolean isFtpOptionEnabled() {
        return AbstractApplication.GetApplicationStorage().getBoolean("ftpOption", false);
    }

    /**
     * Returns -1 (NO_PROJECT_ID) when no profile id has been stored.
     */
    public static int getFtpProfileId() {
        return AbstractApplication.GetApplicationStorage().getInt("ftpProfileId", NO_PROJECT_ID);
    }

    public String getBackupFolder() {
        return AbstractApplication.GetApplicationStorage().getString("backupfolder", AbstractApplication
                .GetDefaultBackupFolder());
    }

    /**
     * Rebuilds the combo from the stored profiles, sorted by a copy-and-sort with the name
     * comparator so the stored set keeps its order; null entries are skipped.
     */
    public void reloadProfiles() {
        ftpProfileCombo.removeAllItems();
        profileSet = AbstractApplication.GetApplicationStorage().getFtpProfiles();
        ArrayList sortedProfiles = new ArrayList(profileSet.getProfiles());
        Collections.sort(sortedProfiles, profileComparator);
        for (Iterator it = sortedProfiles.iterator(); it.hasNext();) {
            FtpSettings fs = (FtpSettings) it.next();
            if (fs != null) {
                ftpProfileCombo.addItem(fs);
            }
        }
        // With no profiles the combo gets a single localized placeholder String, so users of the
        // selection check for FtpSettings before casting.
        if (ftpProfileCombo.getItemCount() == 0) {
            ftpProfileCombo.addItem(LocalizedStrings.getString(messages, "afterupdate.noaction"));
        }
    }

    public int getBackupResult() {
        return backupResult;
    }

    public void showDialog() {
        openDialog(AbstractUserInterface.getMainFrame());
    }

    /**
     * Also true for an empty table, because 0 selected rows equals 0 rows.
     */
    public boolean allRowsSelected() {
        return (projectTable.getSelectedRowCount() == projectTable.getRowCount());
    }

    public void setShowAllProjects(boolean showAll) {
        showAllProjects = showAll;
    }

    public void backupCurrentProject() {
        startBackup(MODE_CURRENT);
    }

    /**
     * Entry point for all three modes. It resets backupResult, saves prefs, then picks
     * BackupWorker if the window exists or the single-project task otherwise; in the second case
     * the mode is ignored.
     */
    public void startBackup(int mode) {
        if (dialogShown) {
            // Stops the window from being closed while the background work runs; the tasks hide it
            // themselves when they finish.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }
        backupResult = 0;
        // Does nothing unless the window is shown and a project is set.
        saveProjectPrefs();
        applicationFolder = AbstractApplication.GetApplicationFolder();
        String systemPath = new File(applicationFolder).getPath();
        // Used only to build the file name in the worker's error log; the pieces are joined as
        // strings with just one separator added at the end.
        String logPrefix = systemPath + AbstractApplication.DefaultDataFolder + File.separator;
        if (dialogShown) {
            startBackupWorker(logPrefix, AbstractApplication.GetApplicationStorage().getBackupFolder(), mode);
        } else {
            backupSingleProject();
        }
    }

    /**
     * Prefers the static project; when it is null, projectInfo must be set or the name lookup
     * fails.
     */
    private void backupSingleProject() {
        String backupFolder = AbstractApplication.GetApplicationStorage().getBackupFolder();
        startFileBackup(project != null ? project.getProjectName() : projectInfo.GetProjectName(), backupFolder);
    }

    /**
     * Builds the content, restores column widths, sizes and centres the window, queues selection
     * of the current row and loads FTP profiles, in that order, then blocks in setVisible until
     * the modal window is hidden.
     */
    public void openDialog(Window parentWindow) {
        dialogShown = true;
        String title = LocalizedStrings.getString(messages, "backup.title");
        // Any owner that is not a JFrame is cast to Dialog, so parentWindow must be one or the
        // other.
        if (parentWindow instanceof JFrame) {
            dialog = new JDialog((Frame) parentWindow, title, true);
        } else {
            dialog = new JDialog((Dialog) parentWindow, title, true);
        }
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        JPanel panelContent = createContentPanel();

        // Must follow createContentPanel, which creates projectTable; the saved widths then
        // replace the defaults set in createProjectTable.
        restoreColumnWidths();
        dialog.setContentPane(panelContent);
        dialog.pack();
        // The fixed 500 by 300 size replaces the packed size.
        dialog.setSize(new Dimension(500, 300));
        dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());

        // Queued before setVisible, because setVisible on this modal window does not return until
        // the window is hidden.
        scheduleSelectCurrentRow();// selects the current project's row once the dialog is visible

        // Needs the combo that createFolderPanel built during createContentPanel.
        reloadProfiles();
        
        dialog.setVisible(true);
    }

    /**
     * Called when a backup starts and again for each project in BackupWorker. Only valid after
     * createButtonBar, createFolderPanel and createBackupMenuButton have created the buttons.
     */
    private void disableButtons() {
        helpButton.setEnabled(false);
        backupButton.setEnabled(false);
        browseButton.setEnabled(false);
        closeButton.setEnabled(false);
    }

    /**
     * Builds the "save to" group: a read-only folder field with a Browse button, then a row with
     * the FTP checkbox, profile combo and profile book button.
     */
    private JPanel createFolderPanel() {
        JPanel panelSave = new JPanel(new GridBagLayout());
        panelSave.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(messages, "button.save")));
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;

        final JLabel toFolderLabel = new JLabel(LocalizedStrings.getString(messages, "to.folder"));
        panelSave.add(toFolderLabel, gbc);

        gbc.gridy += 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Not focusable, so the only way to change the folder here is the Browse button.
        folderField.setText(AbstractApplication.GetApplicationStorage().getBackupFolder());
        folderField.setFocusable(false);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panelSave.add(folderField, gbc);

        gbc.gridx += 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        browseButton = new JButton(LocalizedStrings.getString(messages, "pref.tab.reportdirbrowse"));
        // With no stored backup folder the whole folder row is hidden, leaving only the FTP row
        // visible.
        if (AbstractApplication.GetApplicationStorage().getBackupFolder() == null) {
            folderField.setVisible(false);
            browseButton.setVisible(false);
            toFolderLabel.setVisible(false);
        }
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser(folderField.getText());
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fileChooser.setFileHidingEnabled(true);
                int option = fileChooser.showOpenDialog(dialog);
                if (option != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                final File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile == null) {
                    return;
                }
                File selectedFolder = selectedFile;
                // DIRECTORIES_ONLY normally yields a folder; if a file still comes back, its
                // parent folder is used.
                if (selectedFile.isFile()) {
                    selectedFolder = selectedFile.getParentFile();
                }
                folderField.setText(selectedFolder.getPath());

                // Stored at once, not on Close, so the choice persists even if no backup follows.
                saveBackupFolder(selectedFolder);
            }
        });
        panelSave.add(browseButton, gbc);

        JPanel panelFtp = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();
        ftpCheckBox.setSelected(isFtpOptionEnabled());

        ftpCheckBox.setFocusable(true);
        // Opens the profile book when FTP is turned on with an empty combo, then enables the combo
        // to match the checkbox.
        ftpCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (isFtpEnabled() && ftpProfileCombo.getItemCount() == 0) {
                    showFtpProfilesBook();
                }
                ftpProfileCombo.setEnabled(isFtpEnabled());
            }
        });

        gbc2.gridy = 0;
        gbc2.gridx = 0;
        panelFtp.add(ftpCheckBox, gbc2);

        // A new static combo replaces any earlier one; the renderer shortens long profile names.
        ftpProfileCombo = new JCombo();
        ftpProfileCombo.setRenderer(new FTPProfileComboRenderer());
        gbc2.gridx += 1;
        gbc2.insets = new Insets(0, 4, 0, 4);
        panelFtp.add(ftpProfileCombo, gbc2);
        ftpProfileCombo.setEnabled(isFtpEnabled());

        // Loaded through the system class loader by path; ImageIcon is built from whatever URL is
        // returned.
        URL ftpUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
        ImageIcon imgIcon = new ImageIcon(ftpUrl);
        ftpBookButton = new JButton(new FtpBookAction());
        ftpBookButton.setIcon(imgIcon);

        // On Windows the book button is pinned to 24 by 22 pixels for all size hints.
        if (OsDetector.isWindows()) {
            ftpBookButton.setMinimumSize(new Dimension(24, 22));
            ftpBookButton.setMaximumSize(new Dimension(24, 22));
            ftpBookButton.setPreferredSize(new Dimension(24, 22));
            ftpBookButton.setSize(new Dimension(24, 22));
        }

        gbc2.gridx += 1;
        panelFtp.add(ftpBookButton, gbc2);

        gbc.gridx = 0;
        gbc.gridy += 1;
        gbc.insets = new Insets(1, 0, 0, 0);
        panelSave.add(panelFtp, gbc);

        return panelSave;
    }

    /**
     * Saves table sort and widths, the project's own prefs and the FTP choice, but only for a
     * shown window with a project set.
     */
    private void saveProjectPrefs() {
        if (project == null) {
            return;
        }
        if (!dialogShown) {
            return;
        }
        saveTableState();
        project.SavePrefs();
        saveFtpOptions();
    }

    /**
     * Reads each width under the prefix plus index, falling back to the column's current width
     * when nothing is stored.
     */
    private void restoreColumnWidths() {
        ReportSettings settings = AbstractApplication.GetApplicationStorage();
        JTableHeader header = projectTable.getTableHeader();
        for (int i = 0, columnCount = header.getColumnModel().getColumnCount(); i < columnCount; i++) {
            String colKey = columnWidthKeyPrefix + i;
            TableColumnModel cm = header.getColumnModel();
            TableColumn col = cm.getColumn(i);
            col.setPreferredWidth(settings.getInt(colKey, col.getWidth()));
        }
    }

    /**
     * Stores the comparator's sort column and order (read back by InitAndSortRows) and every
     * column's current width (read back by restoreColumnWidths).
     */
    private void saveTableState() {
        ReportSettings settings = AbstractApplication.GetApplicationStorage();
        ProjectsTableModel model = (ProjectsTableModel) projectTable.getModel();
        settings.setInt(comparatorCriteriaKey, model.GetComparator().getSortColumn());
        settings.setBoolean(comparatorOrderKey, model.GetComparator().isAscending());

        JTableHeader header = projectTable.getTableHeader();
        for (int i = 0, columnCount = header.getColumnModel().getColumnCount(); i < columnCount; i++) {
            String colKey = columnWidthKeyPrefix + i;
            int colSize = header.getColumnModel().getColumn(i).getWidth();
            settings.setInt(colKey, colSize);
        }
    }

    /**
     * The static project wins over projectInfo; with neither set the result is -1, which matches
     * no row.
     */
    private int getCurrentProjectId() {
        int currentProjectId = NO_PROJECT_ID;
        if (project != null) {
            currentProjectId = project.GetID();
        } else if (projectInfo != null) {
            currentProjectId = projectInfo.GetProjectId();
        }
        return currentProjectId;
    }

    /**
     * JTable returns the lowest selected index, or -1 when nothing is selected, which equals
     * NO_PROJECT_ID here.
     */
    private ProjectInformation getSelectedProject() {
        int selectedRow = projectTable.getSelectedRow();
        if (selectedRow == NO_PROJECT_ID) {
            return null;
        }
        // The column argument does not matter, since every column holds the row's whole
        // ProjectInformation.
        return (ProjectInformation) projectTable.getModel().getValueAt(selectedRow, /* column */0);
    }

    /**
     * Returns null rather than an empty list when no row is selected. BackupWorker treats a null
     * list as every table row.
     */
    private ArrayList getSelectedProjects() {
        int[] selectedRows = projectTable.getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            return null;
        }

        ArrayList selectedProjects = null;
        ProjectsTableModel model = (ProjectsTableModel) projectTable.getModel();

        for (int i = 0; i < selectedRows.length; i++) {
            ProjectInformation pi = (ProjectInformation) model.getValueAt(selectedRows[i], /* column */0);
            if (selectedProjects == null) {
                selectedProjects = new ArrayList();
            }

            selectedProjects.add(pi);
        }
        return selectedProjects;
    }

    /**
     * Runs on a plain thread because openDialog blocks inside setVisible; it finds the current
     * project's row, waits for the window and then selects the row on the event thread.
     */
    private void scheduleSelectCurrentRow() {
        new Thread() {
            @Override
            public void run() {
                final int currentRow = ((ProjectsTableModel) projectTable.getModel()).GetCurrentProjectRow();
                // No current project in the table means there is nothing to select, so the thread
                // ends without waiting.
                if (currentRow == NO_PROJECT_ID) {
                    return;
                }
                // Polls every 100 ms until the window is visible; an interrupt only shortens one
                // wait.
                while (!dialog.isVisible()) {
                    try {
                        synchronized (this) {
                            wait(100);
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // Selection and scrolling are Swing changes, so they are posted to the event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        selectRow(currentRow);
                    }
                });

            }
        }.start();
    }

    /**
     * Scrolls the row into view, then makes it the only selected row; a failure such as a stale
     * row index is logged at INFO instead of thrown.
     */
    private void selectRow(int currentRow) {
        try {
            Rectangle cellRect = projectTable.getCellRect(currentRow, 1, true);
            if (cellRect != null) {
                projectTable.scrollRectToVisible(cellRect);
                projectTable.setRowSelectionInterval(currentRow, currentRow);
            }
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Failed to select row " + e.getMessage(), e);
        }
    }

    /**
     * Builds the table on a new ProjectsTableModel, adds the selection, double-click and
     * header-sort handlers, and wraps it in a scroll pane with a 4-pixel margin.
     */
    private Component createProjectTable() {
        JPanel panel = new JPanel(new BorderLayout());

        ProjectsTableModel projectsTableModel = new ProjectsTableModel(projects);
        projectTable = new JTable(projectsTableModel);
        AbstractUserInterface.setupTable(projectTable);
        projectTable.getSelectionModel().addListSelectionListener(new ProjectSelectionListener());
        // The renderer keeps the current project id from build time to bold that row.
        projectTable.setDefaultRenderer(ProjectInformation.GetClass(),
                new ProjectsTableCellRenderer(getCurrentProjectId()));
        // A left double-click backs up the selected rows; other buttons and single clicks are
        // ignored.
        projectTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                if (e.getClickCount() < 2) {
                    return;
                }
                startBackup(MODE_SELECTED);
            }
        });

        JTableHeader header = projectTable.getTableHeader();
        // The header renderer shares the model's comparator, so the sort icons follow
        // HeaderClickListener's changes.
        header.setDefaultRenderer(new HeaderRenderer(projectsTableModel.GetComparator()));
        header.addMouseListener(new HeaderClickListener());

        JScrollPane scrollPane = new CustomScrollPane(projectTable);
        panel.add(scrollPane, BorderLayout.CENTER);

        TableColumnModel columnModel = projectTable.getColumnModel();
        TableColumn nameColumn = columnModel.getColumn(0);
        // Default widths of 200 and 50; restoreColumnWidths in openDialog replaces them with any
        // stored widths.
        nameColumn.setPreferredWidth(200);
        TableColumn lastBackupColumn = columnModel.getColumn(1);
        lastBackupColumn.setPreferredWidth(50);

        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return panel;
    }

    private JPanel createBackupMenuButton() {
        JPanel menuPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        backupButton = new JButton(LocalizedStrings.getString(messages, "backup.title"));
        backupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JComponent comp = (JComponent) evt.getSource();
                // The popup is built on the first click only, with current, selected and all
                // entries, and reused on later clicks.
                if (backupMenu == null) {
                    backupMenu = new JPopupMenu();

                    // add Current Project backup option
                    backupMenu.add(new BackupCurrentProject());

                    // add Selection backup option
                    backupMenu.add(new BackupSelectedProjects());

                    // add All Projects backup option
                    backupMenu.add(new BackupAllProjects());
                }
                backupMenu.show(comp, comp.getX(), comp.getY());
            }
        });
        menuPanel.add(backupButton);

        return menuPanel;
    }

    private JPanel createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(createProjectTable(), BorderLayout.CENTER);
        panel.add(createBackupMenuButton(), BorderLayout.EAST);
        panel.add(createFolderPanel(), BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Shows progress, disables the buttons if the window exists, then starts SingleFileBackupTask
     * on a GroupThread and returns without waiting for it.
     */
    private void startFileBackup(String projectName, String backupFolder) {
        // The note shows the text after the last "/". For "/home/u/backups" that is "backups"; a
        // path with no "/" gives lastIndexOf -1, so the index is 0 and the whole path is shown.
        String messageNote = LocalizedStrings.getString(messages, "backup.add.file") + " "
                + backupFolder.substring(backupFolder.lastIndexOf("/") + 1);

        showProgress(messageNote);
        if (dialogShown) {
            // The buttons exist only when the window was built, so this is skipped for a headless
            // single backup.
            disableButtons();
        }

        try {
            // Pauses the calling thread for 100 ms before the task starts; an interrupt only ends
            // the pause early.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
        }

        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        Runnable singleFileBackupTask = new SingleFileBackupTask(projectName, backupFolder);
        new GroupThread(singleFileBackupTask).start();
    }

    /**
     * Picks the progress note, shows progress, builds the project list for the mode, and starts
     * BackupWorker on its own thread.
     */
    private void startBackupWorker(String logPrefix, String backupPath, int mode) {
        disableButtons();
        String messageNote = null;
        // When every row is selected, the "all" note is shown whatever the mode. The project list
        // below depends only on the mode.
        if (allRowsSelected() || mode == MODE_ALL) {
            messageNote = LocalizedStrings.getString(messages, "backup.add.all");
        } else {
            if (mode == MODE_SELECTED) {
                messageNote = LocalizedStrings.getString(messages, "backup.add.selected");
            } else {
                // backup current project
                ProjectInformation pi = ((ProjectsTableModel) projectTable.getModel()).GetCurrentProjectInformation();
                // Without a current project in the table, the generic "selected" note is used.
                if (pi != null) {
                    messageNote = LocalizedStrings.format(messages, "backup.single.project", pi.GetProjectName());
                } else {
                    messageNote = LocalizedStrings.getString(messages, "backup.add.selected");
                }
            }
        }

        showProgress(messageNote);

        BackupWorker backupWorker = new BackupWorker(logPrefix, backupPath);
        // A null list makes BackupWorker copy every row of the table model when it runs.
        if (mode == MODE_ALL) {
            backupWorker.setProjectList(null);
        } else {
            if (mode == MODE_SELECTED) {
                backupWorker.setProjectList(getSelectedProjects());
            } else {
                // backup current project
                ProjectsTableModel model = (ProjectsTableModel) projectTable.getModel();

                // The current project's row is used first, then the selected row. If neither
                // exists the list stays empty and the worker backs up nothing.
                ArrayList projectList = new ArrayList();
                ProjectInformation pi = model.GetCurrentProjectInformation();
                if (pi == null) {
                    pi = getSelectedProject();
                }

                if (pi != null) {
                    projectList.add(pi);
                }
                backupWorker.setProjectList(projectList);
            }
        }
        
        backupWorker.start();
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        Insets insets = AbstractUserInterface.getPaddingInsets();
        panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        panel.add(createCenterPanel(), BorderLayout.CENTER);
        panel.add(createButtonBar(), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Puts Help on the left and Close on the right. If wiring the help topic fails, the error is
     * logged and the button is still added.
     */
    private JPanel createButtonBar() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        helpButton = new JButton(AbstractUserInterface.helpLabel);
        try {
            helpDialog.enableButtonHelp("backupdialog", helpButton);
        } catch (Exception e1) {
            AbstractApplication.log(Level.INFO, "Help problem " + e1.getMessage());
        }
        panel.add(helpButton, BorderLayout.WEST);

        JPanel panel2 = new JPanel(new GridLayout(1, 2, 8, 8));
        closeButton = new JButton(LocalizedStrings.getString(messages, "button.close"));
        // Close sets backupResult to 1, stores table state, hides the window (which returns
        // control from openDialog) and then stores the FTP choice.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                backupResult = 1;
                saveTableState();
                dialog.setVisible(false);
                saveFtpOptions();
            }
        });
        panel2.add(closeButton);
        panel.add(panel2, BorderLayout.EAST);

        return panel;
    }

    /**
     * Runs on a worker thread. It posts the "preparing" note to the status bar and the progress
     * dialog on the event thread, then lets storage write the backup; the returned boolean is the
     * success flag.
     */
    private boolean backupProject(String projName, String backupFolder, TransferListener transferListener, String key) {
        if (progressDialog != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AbstractUserInterface.getStatusLogHandler().setCurrentText(

                    LocalizedStrings.getString(messages, "progressdialog.preparing.backup"));
                    progressDialog.setNote(LocalizedStrings.getString(messages, "progressdialog.preparing.backup"));
                }
            });
        }
        return AbstractApplication.GetApplicationStorage().saveSerializedEntry(projName, backupFolder,
                transferListener, key);
    }

    /**
     * The Backup button is enabled only while at least one row is selected.
     */
    class ProjectSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (backupButton == null) {
                return;
            }
            boolean enableBackup = (projectTable.getSelectedRow() != -1);
            backupButton.setEnabled(enableBackup);
        }
    }

    /**
     * Creates a new non-modal, indeterminate progress dialog owned by the window (or the main
     * frame when there is none), with this object as its listener, and sets the given note as its
     * message.
     */
    private void showProgress(String note) {
        String title = LocalizedStrings.getString(messages, "backup.zip");

        // This sets the ProgressMonitor text key for the whole application, not only for this
        // dialog.
        UIManager.put("ProgressMonitor.progressText", title);

        if (dialog != null) {
            progressDialog = new ProgressDialog(dialog, title, false, AbstractApplication.getResourceBundle());
        } else {
            progressDialog = new ProgressDialog(AbstractUserInterface.getMainFrame(), title, false, AbstractApplication
                    .getResourceBundle());
        }

        progressDialog.SetListener(this);
        progressDialog.setModal(false);
        progressDialog.setVisible(true);
        progressDialog.setProgress(0);
        // Stays indeterminate until BackupWorker sets a maximum; the single-project path never
        // switches it.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(note);
        progressDialog.setNote(LocalizedStrings.getString(messages, "progressdialog.preparing.backup"));
    }

    /**
     * Joins the name, the Julian day (twice) and a constant "0" with dashes. For project "Alpha"
     * on day value 100 the result is "Alpha-100-0-100.zip".
     */
    public static String buildBackupFileName(String projectName) {
        String projectJulian = Integer.toString(new JulianDay().GetJulianDay());
        String timeInSeconds = "0";
        return projectName + "-" + projectJulian + "-" + timeInSeconds + "-" + projectJulian + ".zip";
    }

    public void setApplicationFolder(String folderName) {
        applicationFolder = folderName;
    }

    public void onFinish() {
        // Not used
    }

    /**
     * Adds 100 / progressSteps per call, so onProgress must have set a nonzero count first or the
     * integer division throws. With 4 steps each call adds 25, and four calls fill the 100 units
     * one project gets.
     */
    public void onStart() {
        progressDialog.IncrementProgress(100 / progressSteps);
    }

    /**
     * Stores the step count used by onStart; it does not move the progress bar itself.
     */
    public void onProgress(int interval) {
        progressSteps = interval;
    }

    public void onFinish2() {
        // Not used
    }

    public void onError(int e) {
        // Not used
    }

    /**
     * Toolbar action for the FTP profile book; its tooltip is the localized text, and it has no
     * name.
     */
    public class FtpBookAction extends AbstractAction {

        FtpBookAction() {
            super();
            putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(messages, "ftpbook.button"));
        }

        public void actionPerformed(ActionEvent e) {
            showFtpProfilesBook();
        }
    }

    /**
     * Opens the profile book over the main frame; the combo is reloaded only if the book reports
     * it was saved.
     */
    public void showFtpProfilesBook() {
        FtpProfilesBookDialog ftpProfileDialog = new FtpProfilesBookDialog(AbstractUserInterface.getHelpDialog());
        ftpProfileDialog.showDialog(AbstractUserInterface.getMainFrame());
        if (ftpProfileDialog.isSaved()) {
            reloadProfiles();
        }
    }

    /**
     * Also read from BackupWorker's thread to decide on an upload.
     */
    public boolean isFtpEnabled() {
        return ftpCheckBox.isSelected();
    }

    /**
     * Returns either an FtpSettings or the placeholder String, so callers test with instanceof
     * before casting.
     */
    public static Object getSelectedProfile() {
        return ftpProfileCombo.getSelectedItem();
    }

    /**
     * Stores the checkbox under "ftpOption", which isFtpOptionEnabled reads to preset the box next
     * time. The int write runs only for an FtpSettings selection, so the placeholder leaves the
     * stored value as it was.
     */
    private void saveFtpOptions() {
        ReportSettings settings = AbstractApplication.GetApplicationStorage();
        settings.setBoolean("ftpOption", isFtpEnabled());
        if (ftpProfileCombo.getSelectedItem() != null && ftpProfileCombo.getSelectedItem() instanceof FtpSettings) {
            int socketIndex = ((FtpSettings) ftpProfileCombo.getSelectedItem()).getSocketTimeout();
            settings.setInt("ftpProfileId", socketIndex);
        }
    }

    /**
     * Shows FtpSettings by name with the full name as tooltip; a null entry gets empty text, and
     * any other value (the placeholder) shows its toString.
     */
    static class FTPProfileComboRenderer extends DefaultListCellRenderer {

        public FTPProfileComboRenderer() {
            super();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == null) {
                label.setText(null);
                label.setToolTipText(null);
                return label;
            }
            if (!(value instanceof FtpSettings)) {
                label.setText(value.toString());
                return label;
            }
            FtpSettings ftpSettings = (FtpSettings) value;
            String name = ftpSettings.getName();
            label.setToolTipText(name);

            // Names longer than 33 characters become their first 30 plus "...". A 40-character
            // name therefore shows as 33 characters, while one of exactly 33 is shown unchanged.
            if (name != null && name.length() > 33) {
                String displayName = name.substring(0, 30);
                displayName += "...";
                name = displayName;
            }
            label.setText(name);
            return label;
        }
    }

    /**
     * Each row is one ProjectInformation and every column returns that same object, so the cell
     * renderer picks the field to show. The rows are kept sorted by the shared ProjectComparator.
     */
    private class ProjectsTableModel extends AbstractTableModel {
        private ArrayList mData;

        private String[] mColumns;

        private ProjectComparator mProjectsInfoComparator;

        /**
         * A null collection loads all projects from storage. Otherwise the given ones are copied,
         * filtered by showAllProjects, and in both cases sorted by the stored criteria.
         */
        public ProjectsTableModel(Collection projects) {
            InitColumns();
            if (projects == null) {
                SetApplicationProjects();
            } else {
                mData = new ArrayList();
                Iterator it = projects.iterator();
                while (it.hasNext()) {
                    ProjectInformation pi = (ProjectInformation) it.next();
                    // With showAllProjects false, projects whose DB version changed are left out
                    // of the table and so out of any backup.
                    if (showAllProjects) {
                        mData.add(pi);
                    } else {
                        if (!pi.HasDBVersionChanged()) {
                            mData.add(pi);
                        }
                    }
                }
            }
            InitAndSortRows();
        }

        /**
         * Linear scan by project id; returns null when the current project is not among the rows,
         * for instance after filtering.
         */
        public ProjectInformation GetCurrentProjectInformation() {
            int rowCount = getRowCount();
            int currentProjectId = getCurrentProjectId();
            for (int i = 0; i < rowCount; i++) {
                ProjectInformation pi = (ProjectInformation) getValueAt(i, 0);
                if (pi.GetProjectId() == currentProjectId) {
                    return pi;
                }
            }
            return null;
        }

        /**
         * Same scan as above, but returns the row index, or -1 when the project is not among the
         * rows.
         */
        public int GetCurrentProjectRow() {
            int rowCount = getRowCount();
            int currentProjectId = getCurrentProjectId();
            for (int i = 0; i < rowCount; i++) {
                ProjectInformation pi = (ProjectInformation) getValueAt(i, 0);
                if (pi.GetProjectId() == currentProjectId) {
                    return i;
                }
            }
            return NO_PROJECT_ID;
        }

        public ProjectComparator GetComparator() {
            return mProjectsInfoComparator;
        }

        /**
         * Sorts mData in place; callers must fire a table change themselves for the view to
         * redraw.
         */
        public void Sort(int comparatorCriteria, boolean ascending) {
            mProjectsInfoComparator.setSortColumn(comparatorCriteria);
            mProjectsInfoComparator.setAscending(ascending);
            Collections.sort(mData, mProjectsInfoComparator);
        }

        /**
         * Returns the live row list; BackupWorker copies it with addAll before iterating.
         */
        public ArrayList GetRows() {
            return mData;
        }

        @Override
        public Class getColumnClass(int column) {
            // Every column reports the ProjectInformation class so the renderer registered for it
            // in createProjectTable draws all cells.
            return ProjectInformation.GetClass();
        }

        @Override
        public String getColumnName(int column) {
            return mColumns[column];
        }

        public int getColumnCount() {
            return mColumns.length;
        }

        public int getRowCount() {
            return mData.size();
        }

        public Object getValueAt(int rowIn, int columnIn) {
            return mData.get(rowIn);
        }

        /**
         * Uses a new comparator with the stored criteria. The defaults are sort column 2 (the one
         * the last-backup header maps to) in descending order.
         */
        private void InitAndSortRows() {
            mProjectsInfoComparator = new ProjectComparator();
            ReportSettings settings = AbstractApplication.GetApplicationStorage();
            int columnIdx = settings.getInt(comparatorCriteriaKey, 2);
            boolean isAscending = settings.getBoolean(comparatorOrderKey, false);
            Sort(columnIdx, isAscending);
        }

        private void InitColumns() {
            mColumns = new String[2];
            mColumns[0] = LocalizedStrings.getString(messages, "project.name");
            mColumns[1] = LocalizedStrings.getString(messages, "lastbackup");
        }

        /**
         * Loads every project through getProjects(null); if the result has no id collection the
         * table stays empty.
         */
        private void SetApplicationProjects() {
            this.mData = new ArrayList();
            ProjectResultSet projects = AbstractApplication.GetApplicationStorage().getProjects(null);
            Collection ids = projects.GetProjectsIds();
            if (ids == null) {
                return;
            }
            Iterator it = ids.iterator();
            while (it.hasNext()) {
                Number id = (Number) it.next();
                ProjectInformation pi = projects.GetProjectInfo(id.intValue());
                this.mData.add(pi);
            }
        }
    }

    /**
     * Menu entry that backs up the open project.
     */
    private class BackupCurrentProject extends AbstractAction {
        public BackupCurrentProject() {
            this.putValue(Action.NAME, LocalizedStrings.getString(messages, "backup.current"));
        }

        public void actionPerformed(ActionEvent e) {
            startBackup(MODE_CURRENT);
        }
    }

    /**
     * Menu entry that backs up the selected rows.
     */
    private class BackupSelectedProjects extends AbstractAction {
        public BackupSelectedProjects() {
            this.putValue(Action.NAME, LocalizedStrings.getString(messages, "selected.projects"));
        }

        public void actionPerformed(ActionEvent e) {
            startBackup(MODE_SELECTED);
        }
    }

    /**
     * Menu entry that backs up every row shown in the table.
     */
    private class BackupAllProjects extends AbstractAction {
        public BackupAllProjects() {
            this.putValue(Action.NAME, LocalizedStrings.getString(messages, "backup.all"));
        }

        public void actionPerformed(ActionEvent e) {
            startBackup(MODE_ALL);
        }
    }

    /**
     * Column 0 shows the name and column 1 the last backup date or N/A. The current project is
     * bold, the description becomes a tooltip, and projects without a backup are red when not
     * selected.
     */
    private static class ProjectsTableCellRenderer extends DefaultTableCellRenderer {
        private final Font kNormalFont;

        private final Font kBoldFont;

        private final String kNAStr = LocalizedStrings.getString(messages, "n.a");

        private final LocalizedDateFormats kDateFormatter;

        private int mCurrentProjectId;

        public ProjectsTableCellRenderer(int currentProjectId) {
            super();
            kNormalFont = this.getFont();
            kBoldFont = new Font(kNormalFont.getName(), Font.BOLD, kNormalFont.getSize());
            kDateFormatter = AbstractApplication.GetDateFormatter();
            mCurrentProjectId = currentProjectId;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            // Casting null does not throw, so the null check just after it is reached safely.
            ProjectInformation projectInfo = (ProjectInformation) value;
            if (value == null) {
                return label;
            }
            // -1 and -2 mean that there is no backup
            boolean hasBackup = true;
            int julianBackup = projectInfo.GetLastBackupDate().GetJulianDay();
            if (julianBackup == -2 || julianBackup == -1) {
                hasBackup = false;
            }

            // alter the text display when rendering cell
            if (column == 0) {
                label.setText(projectInfo.GetProjectName());
            } else if (column == 1) {
                if (!hasBackup) {
                    label.setText(kNAStr);
                } else {
                    label.setText(kDateFormatter.formatWithDateFormat(projectInfo.GetLastBackupDate()
                            .GetGregorianDate()));
                }
            }

            // Compared with the id captured at construction, so a later change of current project
            // is not reflected.
            if (projectInfo.GetProjectId() == mCurrentProjectId) {
                label.setFont(kBoldFont);
            } else {
                label.setFont(kNormalFont);
            }

            String projectDescription = projectInfo.GetProjectDescription();
            if (projectDescription != null && projectDescription.length() != 0) {
                label.setToolTipText(projectInfo.GetProjectDescription());
            } else {
                label.setToolTipText(null);
            }

            // Selected rows use the table's selection colours; otherwise no-backup rows switch to
            // red after the normal colours are set.
            if (isSelected) {
                label.setBackground(table.getSelectionBackground());
                label.setForeground(table.getSelectionForeground());
            } else {
                label.setBackground(table.getBackground());
                label.setForeground(table.getForeground());
                if (!hasBackup) {
                    label.setForeground(Color.RED);
                } else {
                    label.setForeground(table.getForeground());
                }
            }
            return label;
        }
    }

    /**
     * Header cell showing the column name with an icon on the sorted column: the OK icon for
     * ascending, the goto icon for descending.
     */
    private static class HeaderRenderer extends DefaultTableCellRenderer {
        private ProjectComparator mComparator;

        public HeaderRenderer(ProjectComparator comparator) {
            super();
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(JLabel.CENTER);
            setHorizontalTextPosition(JLabel.LEFT);
            mComparator = comparator;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Works on model indexes so the icons stay right after columns are moved; an invalid
            // index gives back the renderer unchanged.
            column = ConvertColumnIndexToModel(table, column);
            if (column == -1) {
                return this;
            }
            setText(value.toString());
            setFont(table.getTableHeader().getFont());
            // Table column 0 is sorted by comparator column 0, while table column 1 matches
            // comparator column 2.
            if (column == 0) {
                if (mComparator.getSortColumn() == 0) {
                    if (mComparator.isAscending()) {
                        setIcon(AbstractUserInterface.getOkIcon());
                    } else {
                        setIcon(AbstractUserInterface.getGotoIcon());
                    }
                } else {
                    setIcon(null);
                }
            } else if (column == 1) {
                if (mComparator.getSortColumn() == 2) {
                    if (mComparator.isAscending()) {
                        setIcon(AbstractUserInterface.getOkIcon());
                    } else {
                        setIcon(AbstractUserInterface.getGotoIcon());
                    }
                } else {
                    setIcon(null);
                }
            }
            return this;
        }

        /**
         * Returns -1 for a null table, a negative index, or an index JTable rejects with
         * ArrayIndexOutOfBoundsException.
         */
        private int ConvertColumnIndexToModel(JTable table, int column) {
            if (table == null || column < 0) {
                return -1;
            }
            try {
                return table.convertColumnIndexToModel(column);
            } catch (ArrayIndexOutOfBoundsException e) {
                return -1;
            }
        }
    }

    /**
     * Sorts on a header click: clicking the sorted column reverses its order, and clicking the
     * other column sorts it ascending.
     */
    private class HeaderClickListener extends MouseAdapter {
        public HeaderClickListener() {
            super();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            int column = projectTable.getColumnModel().getColumnIndexAtX(e.getX());
            column = projectTable.convertColumnIndexToModel(column);
            if (e.getClickCount() < 1 || column == -1) {
                return;
            }
            ProjectsTableModel model = (ProjectsTableModel) projectTable.getModel();
            ProjectComparator comparator = model.GetComparator();
            // From the default (column 2, descending), a click on the last-backup header makes it
            // ascending, and a click on the name header then switches to column 0 ascending.
            if (column == 0) {
                if (comparator.getSortColumn() == 0) {
                    comparator.setAscending(!comparator.isAscending());
                } else {
                    comparator.setSortColumn(0);
                    comparator.setAscending(true);
                }
            } else if (column == 1) {
                if (comparator.getSortColumn() == 2) {
                    comparator.setAscending(!comparator.isAscending());
                } else {
                    comparator.setSortColumn(2);
                    comparator.setAscending(true);
                }
            }
            // Resorts the rows with the updated comparator, tells the table the data changed, and
            // repaints the header so the icons move.
            model.Sort(comparator.getSortColumn(), comparator.isAscending());
            model.fireTableDataChanged();
            projectTable.getTableHeader().repaint();
        }
    }

    /**
     * Backs up each listed project in turn under its lock, uploads when FTP is on, records
     * successful ids, and on the end, a failure or a cancel updates the callback and hides the
     * progress dialog and window.
     */
    class BackupWorker extends GroupThread {
        private String logPrefix;

        private String backupPath;

        /**
         * Stays null when no project succeeds, since it is created only at the first success.
         */
        private ArrayList backedUpIds;

        private ArrayList projectList;

        BackupWorker(String logPrefix_, String backupPath_) {
            logPrefix = logPrefix_;
            backupPath = backupPath_;
        }

        public ArrayList getBackedUpIds() {
            return backedUpIds;
        }

        public void setProjectList(ArrayList selectedLog) {
            projectList = selectedLog;
        }

        @Override
        public void run() {
            String zipFileName = null;
            // A null list from MODE_ALL or an empty selection becomes a copy of every row in the
            // model.
            if (projectList == null) {
                projectList = new ArrayList();
                ProjectsTableModel model = (ProjectsTableModel) projectTable.getModel();
                projectList.addAll(model.GetRows());
            }

            try {

                progressDialog.setIndeterminate(false);
                // Each project gets 100 progress units; 3 projects give a maximum of 300.
                progressDialog.SetMaxProgress(100 * projectList.size());
                Iterator it = projectList.iterator();
                // Cancel is checked between projects only, so the running project finishes first.
                while (it.hasNext() && !progressDialog.isCanceled()) {
                    final ProjectInformation projectInfo = (ProjectInformation) it.next();
                    String projName = projectInfo.GetProjectName();
                    zipFileName = logPrefix + projName;
                    disableButtons();

                    // A per-project lock keeps this backup apart from a restore or backup of the
                    // same project; the finally block releases it on every exit from the try.
                    BackupRestoreLock lock = new BackupRestoreLock(projName);
                    try {
                        lock.acquire();

                        boolean success = backupProject(projName, backupPath, BackupDialog.this, null);
                        if (!success) {
                            String errorMsg = "Cannot backup [" + projName + "]";
                            AbstractApplication.log(Level.INFO, errorMsg);
                            // Skips to the next project; the finally releases the lock before the
                            // loop goes on.
                            continue;
                        }
                        // Upload needs the checkbox on and a real FtpSettings selected, not the
                        // placeholder.
                        if (isFtpEnabled() && getSelectedProfile() instanceof FtpSettings) {
                            String fileName = BackupDialog.buildBackupFileName(projName);
                            // An IOException from uploadBackup is not caught by the inner catch,
                            // so it ends the whole loop through the outer catch.
                            uploadBackup(fileName, backupPath, (FtpSettings) getSelectedProfile());
                        }
                    } catch (ProjectBackupRestoreLockException e1) {
                        AbstractApplication.log(Level.INFO, "Cannot backup: ", e1);
                        AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(messages,
                                "backup.restore.is.running", e1));
                        continue;
                    } finally {
                        lock.release();
                    }

                    if (backedUpIds == null) {
                        backedUpIds = new ArrayList();
                    }

                    // Reached only when the backup succeeded and no exception ended the step.
                    backedUpIds.add(Integer.valueOf(projectInfo.GetProjectId()));
                }
                if (progressDialog.getBack()) {
                    AbstractUserInterface.getStatusLogHandler().setCurrentText(

                    LocalizedStrings.getString(messages, "ds"));
                }

                
                // A cancelled run asks the callback to refresh; a completed one reports success
                // with setToggled(true).
                if (callback != null) {
                    if (progressDialog.isCanceled()) {
                        callback.refresh();
                	} else {
                		callback.setToggled(true);
                	}
                }
                
                // Disposal is posted to the event thread because this is a worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressDialog.dispose();
                    }
                });

                // Records the successful ids in storage; the list is passed as is, null when
                // nothing succeeded.
                AbstractProject.saveProjectInformations(0, backedUpIds, AbstractApplication.GetApplicationStorage());
            } catch (Exception e) {
                // Logs with the last project's log path, tells the callback the run failed, and
                // returns; the finally block still runs.
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "backup.error.directory")
                        + zipFileName, e);
                
                if (callback != null) {
                    callback.setToggled(false);
                }
                
                return;
            } finally {
                // Runs after success and after the early return, hiding the progress dialog and
                // the window on the event thread when the window exists.
                if (dialogShown) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.setVisible(false);
                            }
                            if (!backupAborted) {
                                AbstractUserInterface.getStatusLogHandler().setCurrentText(

                                LocalizedStrings.getString(messages, "ds"));
                            }
                            dialog.setVisible(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Backs up one project inside AbstractProject.readDatabases under the project lock, records
     * the backup on success, and reports the outcome to the callback.
     */
    class SingleFileBackupTask implements Runnable {
        private String projectName;

        private String backupFolder;

        SingleFileBackupTask(String projName, String backupFolder_) {
            projectName = projName;
            backupFolder = backupFolder_;
        }

        public void run() {

            BackupRestoreLock lock = new BackupRestoreLock(projectName);
            try {
                lock.acquire();
                // A one-element array because the anonymous class cannot assign a captured local
                // variable; the result is read after readDatabases returns.
                final boolean[] saved = new boolean[1];
                AbstractProject.readDatabases(null, new ProjectDataAccess() {
                    @Override
                    public void execute() throws SQLite.Exception {
                        saved[0] = AbstractApplication.GetApplicationStorage().saveSerializedEntry(projectName,
                                backupFolder, BackupDialog.this, null);
                    }

                    @Override
                    public String getTitle() {
                        return "BackupReader";
                    }
                });

                // Records the backup for the static project if set, otherwise for projectInfo,
                // matching how backupSingleProject chose the name.
                if (saved[0]) {
                    if (project != null) {
                        AbstractProject.saveProjectInformation(0, project.GetID(), AbstractApplication
                                .GetApplicationStorage());
                    } else {
                        AbstractProject.saveProjectInformation(0, projectInfo.GetProjectId(), AbstractApplication
                                .GetApplicationStorage());
                    }
                }

                // Reports false when storage failed to write the backup.
                if (callback != null) {
                	callback.setToggled(saved[0]);
                }
                
            } catch (ProjectBackupRestoreLockException e1) {
                AbstractApplication.log(Level.INFO, "Cannot backup: ", e1);
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(messages,
                        "backup.restore.is.running", e1));

            } finally {
                lock.release();
            }
            // Hides the progress dialog and window only when the window exists; runs after both
            // success and a lock failure.
            if (dialogShown) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.setVisible(false);
                        }
                        if (!backupAborted) {
                            AbstractUserInterface.getStatusLogHandler().setCurrentText(
                            
                            LocalizedStrings.getString(messages, "ds"));
                        }
                        dialog.setVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Finds the local backup file and uploads it with the given profile. With remote database
     * access the content is fetched from storage and written to the "tmp" folder under the
     * application folder; otherwise the file is taken from backupFolder.
     */
    public static void uploadBackup(String backupFile, String backupFolder, FtpSettings profileSettings)
            throws IOException {

        String backupFileName = null;
        // For remote access, file "A.zip" is written as application folder + separator + "tmp" +
        // separator + "A.zip"; locally it is backupFolder + separator + "A.zip".
        if (AbstractApplication.IsRemoteDatabaseAccess()) {
            FileContentResult result = AbstractApplication.GetApplicationStorage().getFileContentByName(
                    backupFile);
            backupFileName = AbstractApplication.GetApplicationFolder() + File.separator + "tmp" + File.separator
                    + backupFile;
            FileUtils.writeBytes(result.GetValue(), new File(backupFileName));
        } else {
            backupFileName = backupFolder + File.separator + backupFile;
        }
        selectedProfile = profileSettings;
        // A null profile returns after the remote copy is written, so nothing is uploaded.
        if (selectedProfile == null) {
            return;
        }
        try {
            boolean skipHiddenFiles = true;
            // Retry count, delay and timeouts come from FtpOptionPanel; errors while building the
            // uploader or uploading are logged at WARNING.
            uploader = new FileUploader(backupFileName, selectedProfile, AbstractApplication.getResourceBundle(), FtpOptionPanel.getRetry(), FtpOptionPanel.getDelay(), 
            		FtpOptionPanel.getReadTimeout(), FtpOptionPanel.getConnectionTimeout(), skipHiddenFiles);
            finishUpload();
        } catch (Exception e) {
            AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(messages, "decryption.error"), e);
        }
    }

    /**
     * Shows the upload note when a UI and progress dialog exist, connects and uploads with the
     * static uploader, logs any Throwable, and always resets the status text and calls keepAlive
     * afterwards.
     */
    private static void finishUpload() {
        if (progressDialog != null && AbstractApplication.ShowUI()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AbstractUserInterface.getStatusLogHandler().setCurrentText(

                    LocalizedStrings.getString(messages, "upload.in.progress"));

                    progressDialog.setNote(LocalizedStrings.getString(messages, "upload.in.progress"));
                }
            });
        }
        try {
            if (uploader != null) {
                uploader.connect();
                uploader.upload();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AbstractApplication.log(Level.INFO, "Failed to upload backup project", e);
        } finally {
            // The status text is reset unless backupAborted is set, even when the upload failed.
            if (AbstractApplication.ShowUI()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!backupAborted) {
                            AbstractUserInterface.getStatusLogHandler().setCurrentText(

                            LocalizedStrings.getString(messages, "ds"));
                        }
                    }
                });
            }
            // keepAlive failures are ignored so cleanup cannot throw out of finishUpload.
            try {
                if (uploader != null) {
                    uploader.keepAlive();
                }
            } catch (Throwable ex) {
                // Nothing to be done at this point
            }
        }
    }

    /**
     * Looks up a stored profile by id in the application's FTP profile set.
     */
    public static FtpSettings getProfile(int profileId) {
        return AbstractApplication.GetApplicationStorage().getFtpProfiles().getProfile(profileId);
    }
    

}
