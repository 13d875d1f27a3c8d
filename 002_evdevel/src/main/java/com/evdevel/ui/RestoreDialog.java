/*
 * Lists the backup archives found in a folder and lets the user sort them, delete them, or restore
 * the selected ones as projects. Archive file names are parsed into BackupArchive rows. The
 * TableData model holds these rows, and an ArchiveComparator orders them; its sort state and the
 * column widths are read from and saved to application storage. A restore runs off the event
 * thread: RestoreThread keeps the newest selected archive per project and, for each one, starts an
 * UnzipTask in a BackgroundTask, then waits on itself until the task calls release. The task
 * confirms overwrite or rename, locks the name, extracts and installs the backup, and handles the
 * project's schedulers; fields such as originalName, newName, restoring, reloadNeeded, restoreLock
 * and progressDialog carry state between these steps.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.Project2;
import com.evdevel.scheduler.ScheduledTask;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

/**
 * Used in two ways: the full constructor backs the restore dialog and its buttons, while the
 * compact constructor only prepares sorting for a table pane, and compactMode keeps the listeners
 * from touching buttons that were never created.
 */
public class RestoreDialog {
    private javax.swing.JDialog dialog;
    private javax.swing.JButton removeButton;
    private javax.swing.JButton restoreButton;
    private javax.swing.JTable table;
    private TableData tableData;
    private static final java.util.ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    private boolean compactMode;
    protected Project2 projectManager;
    private HelpDialog helpDialog;
    /**
     * Archives from the chosen folder. TableData copies these entries, so removals are applied
     * here and then pushed back with SetData, as RemoveAction does.
     */
    private java.util.ArrayList archives;
    private boolean loaded = false;
    private ArchiveComparator sortComparator;
    /**
     * Lock on the name being restored, set by acquireRestoreLock and reset to null only when
     * acquisition fails; UnzipTask's finally block checks it to decide whether finishRestore must
     * still run.
     */
    com.evdevel.util.ProjectLock restoreLock = null;
    /**
     * Set true only while the last archive of a batch is restored, so reloadAfterRestore opens the
     * project chooser at most once per batch.
     */
    private boolean reloadNeeded;
    private javax.swing.JTextField pathField = new javax.swing.JTextField();
    private UserLogger userLogger;
    /**
     * Project name read from the archive; newName, set when the user picks another name instead of
     * overwriting, replaces it in getCurrentName for locking, logging and installation.
     */
    private String originalName;
    private String newName;
    /**
     * True from just before extraction until the end of a successful restore; reloadAfterRestore
     * acts only while it is set.
     */
    private boolean restoring = false;
    private ProgressDialog progressDialog;
    /**
     * Prefix of the per-column width properties; the column index is appended, giving
     * Restore.ColumnWidth0 to Restore.ColumnWidth3 for the four columns.
     */
    public static final String COLUMN_WIDTH_KEY = "Restore.ColumnWidth";
    /**
     * Resource keys for the four headers, resolved by TableData.getColumnName; their order matches
     * the cases in getValueAt and compareColumn.
     */
    public static final String[] columnNames = {"project.name", "restore.date", "scheduler.startdate", "restore.stop"};
    private static final Class[] columnClasses = {String.class, String.class, String.class, String.class};
    private static final int columnCount = columnNames.length;
    /**
     * Twice the column count, 8, passed to MultiColumnComparator; the header renderer draws the up
     * icon for a sort key below columnCount and the down icon for keys 4 to 7.
     */
    private static final int doubleColumnCount = 2 * columnNames.length;
    private static final int sortTypeCount = 3;
    public static final String SORT_KEY = "Restore.SortByColumn";
    /**
     * Built like a three-digit number in base doubleColumnCount with every digit zero, so it
     * evaluates to 0.
     */
    public static final int defaultSortColumn = 0 * doubleColumnCount * doubleColumnCount + 0 * doubleColumnCount + 0;

    /**
     * Starts from the backup folder kept in application storage and lists its archives at once.
     * sortComparator is not built here but in refreshArchives, which createContentPanel reaches
     * before the dialog is shown.
     */
    public RestoreDialog(Project2 projectManager, HelpDialog helpDialog, UserLogger userLogger) {
        this.projectManager = projectManager;
        this.userLogger = userLogger;
        this.helpDialog = helpDialog;

        this.pathField.setText(AbstractApplication.GetApplicationStorage().getBackupFolder());
        this.archives = listArchives(AbstractApplication.GetApplicationStorage(), this.pathField.getText());
        this.compactMode = false;
    }

    /**
     * Compact variant: no archives, project manager or help dialog are set, so createTablePane
     * starts with an empty model until refreshArchives supplies rows; the literal 3 equals
     * sortTypeCount.
     */
    public RestoreDialog(UserLogger logger) {
        this.userLogger = logger;
        int sortColumn = AbstractApplication.GetApplicationStorage().getIntProperty(SORT_KEY, defaultSortColumn);
        this.sortComparator = new ArchiveComparator(sortColumn, 3, columnCount, doubleColumnCount);
        this.compactMode = true;
    }

    /**
     * Builds the window with the archive panel across the top row and the help and Close buttons
     * beneath it, then shows it and returns it.
     */
    public javax.swing.JDialog createDialog() {
        String title = Messages.getString(resourceBundle, "restore.dialog.title");
        this.dialog = new EscapeDialog(AbstractUserInterface.getMainFrame(), title, true);

        JPanel content = new JPanel(new java.awt.GridBagLayout());
        Insets margin = AbstractUserInterface.getMarginInsets();
        content.setBorder(BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right));
        this.dialog.setContentPane(content);

        GridBagConstraints constraints = new GridBagConstraints();
        JPanel contentPanel = createContentPanel();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new java.awt.Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.BOTH;
        content.add(contentPanel, constraints);

        JButton helpButton = new JButton(AbstractUserInterface.helpButtonText);
        // A help setup failure is only logged, so the dialog still opens.
        try {
            helpDialog.enableButtonHelp("restore", helpButton);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
        }
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        content.add(helpButton, constraints);

        JPanel actionPanel = new JPanel(new java.awt.GridLayout(1, 2, 8, 8));
        JButton closeButton = new JButton(Messages.getString(resourceBundle, "button.close"));
        // Close saves the sort state and column widths before hiding, so the next dialog starts
        // with the same layout.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RestoreDialog.this.saveSettings();
                RestoreDialog.this.dialog.setVisible(false);
            }
        });
        actionPanel.add(closeButton);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 0.0;
        content.add(actionPanel, constraints);

        this.dialog.pack();
        // Keeps the packed width but fixes the height at 300 pixels whatever the number of rows;
        // the table scrolls inside.
        this.dialog.setSize(new Dimension(this.dialog.getSize().width, 300));
        this.dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        this.dialog.setVisible(true);
        return this.dialog;
    }

    /**
     * Returns null both for a null path and for a name the BackupArchive constructor cannot parse,
     * so callers need only one null check.
     */
    public static BackupArchive parseArchive(String path) {
        if (path == null) {
            return null;
        }
        BackupArchive ret = null;
        try {
            ret = new BackupArchive(path);
        } catch (Exception e) {

        }
        return ret;
    }

    public TableData getTableData() {
        return this.tableData;
    }

    /**
     * Creates a fresh model over the current archives list, or an empty one when it is null, and
     * wires the table; rows are neither sorted nor sized until refreshArchives runs.
     */
    public javax.swing.JScrollPane createTablePane() {
        this.tableData = new TableData(this.archives);
        this.table = new javax.swing.JTable(this.tableData);
        AddressBookDialog.unbindEscape(this.table);

        this.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Selection can change on a mouse release or a key release, so both listeners
                // recompute whether a row is selected; compact mode skips this because the buttons
                // are only created by createContentPanel.
                boolean selectionState = RestoreDialog.this.table.getSelectedRow() == -1 ? false : true;
                if (!RestoreDialog.this.compactMode) {
                    RestoreDialog.this.setButtonsEnabled(selectionState);
                }
            }
        });
        this.table.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                boolean selectionState = RestoreDialog.this.table.getSelectedRow() == -1 ? false : true;
                if (!RestoreDialog.this.compactMode) {
                    RestoreDialog.this.setButtonsEnabled(selectionState);
                }
            }
        });
        javax.swing.table.JTableHeader header = this.table.getTableHeader();

        // The renderer marks the sorted column and the click listener re-sorts through
        // onHeaderClick; both read sortComparator, so it must exist before the header is painted
        // or clicked.
        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new HeaderClickListener());

        JScrollPane scrollPane = new CustomScrollPane(this.table);
        scrollPane.setBorder(SingleBevelBorder.CreateLowered());
        scrollPane.setFocusable(true);

        return scrollPane;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Reloads the sort state from storage, sorts the given list in place, copies it into the model
     * and gives each column its saved preferred width, falling back to its current width when
     * nothing is stored.
     */
    public void refreshArchives(ArrayList archives) {
        if (!this.loaded) {
            this.loaded = true;
        }
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        int sortColumn = storage.getIntProperty(SORT_KEY, defaultSortColumn);
        this.sortComparator = new ArchiveComparator(sortColumn, 3, columnCount, doubleColumnCount);
        // A null list is not sorted; SetData then leaves the table empty.
        if (archives != null) {
            Collections.sort(archives, this.sortComparator);
        }
        this.tableData.SetData(archives);
        this.tableData.fireTableDataChanged();
        javax.swing.table.JTableHeader header = this.table.getTableHeader();
        int colNum = header.getColumnModel().getColumnCount();
        for (int i = 0; i < colNum; i++) {
            String key = COLUMN_WIDTH_KEY + i;
            javax.swing.table.TableColumn col = header.getColumnModel().getColumn(i);
            col.setPreferredWidth(storage.getIntProperty(key, col.getWidth()));
        }
    }

    /**
     * Order matters: refreshArchives uses table and tableData, which createTablePane creates.
     */
    public JScrollPane createLoadedTablePane() {
        JScrollPane pane = createTablePane();
        refreshArchives(this.archives);

        return pane;
    }

    private void releaseRestoreLock() {
        if (this.restoreLock == null) {
            return;
        }
        this.restoreLock.release();
    }

    /**
     * The lock is keyed by getCurrentName(), so after a rename the new name is locked. If acquire
     * throws, restoreLock still refers to the new object, and UnzipTask resets it to null.
     */
    private com.evdevel.util.ProjectLock acquireRestoreLock() throws com.evdevel.util.ProjectBackupRestoreLockException {
        this.restoreLock = new com.evdevel.util.ProjectLock(getCurrentName());
        this.restoreLock.acquire();
        return this.restoreLock;
    }

    private void setButtonsEnabled(boolean enabled) {
        this.removeButton.setEnabled(enabled);
        this.restoreButton.setEnabled(enabled);
    }

    /**
     * Rebuilds the list from the folder in pathField and installs a new model; onHeaderClick with
     * a null event only re-sorts with the current comparator and updates the buttons.
     */
    private void reloadTable() {
        this.archives = listArchives(AbstractApplication.GetApplicationStorage(), this.pathField.getText());
        this.tableData = new TableData(this.archives);
        this.table.setModel(this.tableData);
        onHeaderClick((MouseEvent) null);
    }

    /**
     * The path field is not focusable, so the folder changes only through Browse, which reloads
     * the table and stores the folder as the backup folder.
     */
    public JPanel createPathPanel() {
        JPanel innerPanel = new JPanel(new BorderLayout(4, 0));
        innerPanel.setBorder(BorderFactory.createCompoundBorder(
                              BorderFactory.createCompoundBorder(
                                 BorderFactory.createEmptyBorder(0, 4, 4, 4),
                                 BorderFactory.createTitledBorder(Messages.getString(resourceBundle, "restore.from"))),
                              BorderFactory.createEmptyBorder(0, 2, 6, 2)));
        this.pathField.setFocusable(false);
        JButton browseButton = new JButton(Messages.getString(resourceBundle, "pref.tab.reportdirbrowse"));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(RestoreDialog.this.pathField.getText());
                chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
                chooser.setFileHidingEnabled(true);
                if (chooser.showOpenDialog(RestoreDialog.this.dialog) != javax.swing.JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File selectedFile = chooser.getSelectedFile();
                if (selectedFile == null) {
                    return;
                }
                // If the chooser still yields a file, its parent folder is used, so pathField
                // names a folder.
                if (selectedFile.isFile()) {
                    selectedFile = selectedFile.getParentFile();
                }
                RestoreDialog.this.pathField.setText(selectedFile.getPath());
                RestoreDialog.this.reloadTable();
                BackupDialog.saveBackupFolder(selectedFile);
            }
        });

        innerPanel.add(this.pathField, BorderLayout.CENTER);
        innerPanel.add(browseButton, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(innerPanel, BorderLayout.NORTH);
        return panel;
    }

    /**
     * Places the table over columns 0-1 and rows 0-3, with Restore and Remove stacked in column 2;
     * createLoadedTablePane also builds sortComparator here.
     */
    private JPanel createContentPanel() {
        JPanel panel = new JPanel(new java.awt.GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        GridBagConstraints constraints = new GridBagConstraints();

        this.restoreButton = new JButton(Messages.getString(resourceBundle, "backup.restore"));
        RestoreAction restoreAction = new RestoreAction();
        this.restoreButton.addActionListener(restoreAction);
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.insets = new java.awt.Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(this.restoreButton, constraints);

        JScrollPane treeScrollPane = createLoadedTablePane();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.gridheight = 4;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(treeScrollPane, constraints);

        this.removeButton = new JButton(Messages.getString(resourceBundle, "button.remove"));
        RemoveAction removeAction = new RemoveAction();
        this.removeButton.addActionListener(removeAction);
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(this.removeButton, constraints);

        JPanel outerPanel = new JPanel(new BorderLayout(0, 4));
        JPanel pathPanel = createPathPanel();
        // The folder chooser is left out with remote database access, so pathField keeps the
        // backup folder set in the constructor.
        if (!AbstractApplication.IsRemoteDatabaseAccess()) {
        	outerPanel.add(pathPanel, BorderLayout.SOUTH);                    
        }
        outerPanel.add(panel, BorderLayout.CENTER);

        // Both buttons start disabled and are enabled once a row is selected.
        setButtonsEnabled(false);

        return outerPanel;
    }

    /**
     * Turns each name from storage.listBackupFiles into a BackupArchive; names that fail to parse
     * are logged and skipped, and a null listing gives an empty list rather than null.
     */
    public static java.util.ArrayList listArchives(ApplicationStorage storage, String path) {
        java.util.ArrayList list = storage.listBackupFiles(path);
        java.util.ArrayList ret = new java.util.ArrayList();
        if (list == null) {
            return ret;
        }
        Iterator i = list.iterator();
        while (i.hasNext()) {
            try {
                BackupArchive archive = new BackupArchive((String) i.next());
                ret.add(archive);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Failed to retrieve archile list");
            }
        }
        return ret;
    }

    /**
     * Stores the comparator's sort state, then for each model column i finds that column at its
     * current view position and saves its width under COLUMN_WIDTH_KEY + i.
     */
    private void saveSettings() {
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        storage.setIntProperty(SORT_KEY, this.sortComparator.getSortState());
        javax.swing.table.JTableHeader header = this.table.getTableHeader();
        int columns = header.getColumnModel().getColumnCount();
        for (int i = 0; i < columns; i++) {
            int realOrderIndex = this.table.convertColumnIndexToView(i);
            javax.swing.table.TableColumn column = header.getColumnModel().getColumn(realOrderIndex);
            storage.setIntProperty(COLUMN_WIDTH_KEY + i, column.getWidth());
        }
    }

    /**
     * Case-insensitive, so an existing "sales" counts as a clash when restoring "Sales".
     */
    private boolean containsCurrentProject(java.util.ArrayList names) {
        if (names == null) {
            return false;
        }
        String currentName = getCurrentName();
        for (String name : (java.util.ArrayList<String>) names) {
            if (name.equalsIgnoreCase(currentName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A rename chosen in confirmOverwrite wins over the archive's own name; restoreArchive resets
     * newName to null for each archive.
     */
    private String getCurrentName() {
        if (this.newName != null) {
            return this.newName;
        }
        return this.originalName;
    }

    private void logCancel(String archiveName) {
        if (this.userLogger != null) {
            this.userLogger.log(1, 7,
                    Messages.format(resourceBundle, "cancel.project.restoring",
                        getCurrentName(), archiveName));
        }
    }

    private void logStop(String archiveName) {
        if (this.userLogger != null) {
            this.userLogger.log(0, 7,
                    Messages.format(resourceBundle, "stop.project.restoring",
                        getCurrentName(), archiveName));
        }
    }

    private void logStart(String archiveName) {
        if (this.userLogger != null) {
            this.userLogger.setProjectName(getCurrentName());
            this.userLogger.log(0, 7,
                    Messages.format(resourceBundle, "start.project.restoring",
                        getCurrentName(), archiveName));
        }

    }

    /**
     * Fixed order of steps: confirm the target name, lock it, refuse while an update runs or users
     * hold the project, extract, check the trial limit, disable the old project's schedulers,
     * install, clean up, then offer to reactivate schedulers. Each early exit goes through
     * finishRestore, which hides progress and cleans up the extraction under the archive's
     * original name.
     */
    private void restoreProject(String archiveName, String path, boolean restoreSchedulers) throws com.evdevel.util.ProjectBackupRestoreLockException {
        if (!confirmOverwrite()) {
            finishRestore(archiveName, this.originalName);
            return;
        }
        // Captured now because cleanup works under the archive's name even when the project is
        // installed under newName.
        String oldName = this.originalName;
        String name = getCurrentName();
        // acquire may throw ProjectBackupRestoreLockException, which UnzipTask catches and logs.
        acquireRestoreLock();
        logStart(archiveName);
        if (AbstractApplication.GetApplicationStorage().isUpdateRunning(getCurrentName())) {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.getString(AbstractApplication.GetResourceBundle(), "update.is.running"),
                    Messages.getString(AbstractApplication.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
            if (this.userLogger != null) {
                this.userLogger.log(1, 7,
                        Messages.getString(resourceBundle, "update.is.running"));
            }
            finishRestore(archiveName, oldName);
            return;
        }
        // Any listed users block the restore; their names are joined one per line into the warning
        // text.
        java.util.ArrayList jobs = AbstractApplication.GetApplicationStorage().getProjectUsers(getCurrentName());
        if (jobs != null && jobs.size() > 0) {
            StringBuffer jobsNames = new StringBuffer();
            Iterator iter = jobs.iterator();
            while (iter.hasNext()) {
                jobsNames.append(iter.next());
                if (iter.hasNext()) {
                    jobsNames.append("\n");
                }
            }
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.format(AbstractApplication.GetResourceBundle(), "delete.failed.prj.in.use", getCurrentName(), jobsNames.toString()),
                    Messages.getString(AbstractApplication.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
            if (this.userLogger != null) {
                this.userLogger.log(1, 7,
                        Messages.getString(resourceBundle, "update.is.running"));
            }

            finishRestore(archiveName, oldName);
            return;
        }
        // From here on, a failure that reaches finishRestore also runs the reload in
        // reloadAfterRestore when reloadNeeded is set.
        this.restoring = true;

        // path is the folder from pathField, or null when that field is empty; originalName names
        // the extraction, not the chosen target name.
        if (!AbstractApplication.GetApplicationStorage().extractBackup(archiveName, path, this.originalName, 0)) {
            reportError(archiveName);
            finishRestore(archiveName, oldName);
            return;
        }
        // With a trial license the storage may refuse the archive; the error is shown over the
        // progress dialog.
        if (AbstractApplication.GetCurrentInstance().HasTrialLicense()) {
            if (!AbstractApplication.GetApplicationStorage().isTrialRestoreAllowed(this.originalName, 0)) {
                String message = Messages.getString(resourceBundle, "trial.project.cannot.be.restored");
                message = Messages.format(resourceBundle, "error.restore.prj", message);
                JOptionPane.showMessageDialog(this.progressDialog, message, Messages.getString(resourceBundle, "error"),
                        JOptionPane.ERROR_MESSAGE);
                finishRestore(archiveName, oldName);
                return;
            }
        }
        // Looked up under the target name before installation, so it finds the project about to be
        // replaced; -1 means there is none and no schedulers are disabled.
        int projectId = AbstractApplication.GetApplicationStorage().getDatabase((ProgressFilter) null).GetProjectId(name);
        if (projectId != -1) {
			disableSchedulers(projectId);
		}

        // Installs the extracted project under getCurrentName(), which differs from originalName
        // after a rename.
        if (!AbstractApplication.GetApplicationStorage().installRestoredProject(this.originalName, getCurrentName(), 0)) {
			reportError(archiveName);
			finishRestore(archiveName, oldName);
			return;
		}
		
        hideProgress();
        AbstractApplication.GetApplicationStorage().cleanupRestore(oldName, 0);
        logStop(archiveName);
        // Called with the id from before installation; when no schedulers load for it, the user is
        // not asked.
        restoreSchedulers(projectId);

        // The flag is true only for the last archive of a batch, so the project manager reloads
        // and notifies once per batch.
        if (restoreSchedulers) {
			this.projectManager.ReloadProject(name);
			this.projectManager.NotifyAllChanged();
        }

        this.restoring = false;
    }

    /**
     * Asks whether to reactivate the loaded schedulers and, on Yes, marks each one active and
     * saves it; with none loaded nothing is asked.
     */
    private void restoreSchedulers(int projectId) {
        java.util.ArrayList schedulers = new ArrayList();
        AbstractApplication.LoadProjectSchedulers(schedulers, projectId, false, AbstractApplication.GetApplicationStorage());
        if (schedulers.size() == 0) {
			return;
        }
        
        // Progress is hidden around the prompt only when the display setting asks for it and the
        // dialog is visible, and it is shown again afterwards.
        boolean bShowProgress = DisplayUtil.shouldHideProgress() && this.progressDialog != null && this.progressDialog.isVisible();
        
        if(bShowProgress) {
			hideProgress();
        }
        
        int res = JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(),
                Messages.getString(resourceBundle, "restore.scheduler"), "Info", JOptionPane.YES_NO_OPTION);
        
        if(bShowProgress) {
			showProgress();
        }

        if (res != JOptionPane.YES_OPTION) {
            return;
        }
        
        for (ScheduledTask task : (java.util.ArrayList<ScheduledTask>) schedulers) {
            task.setActive(true);
            task.save(AbstractApplication.GetApplicationStorage());
        }

    }

    /**
     * Logs to the user log when one is set and always to the application log, with the archive
     * name appended to the localized message.
     */
    private void reportError(String archiveName) {
        String message = Messages.getString(resourceBundle, "restore.error") + archiveName;
        if (this.userLogger != null) {
            this.userLogger.log(2, 7,
                    Messages.format(resourceBundle, "project.restoring.error", message));
        }
        AbstractApplication.log(Level.INFO, message);
    }

    /**
     * Returns false on a cancelled restore or a Cancel choice, and true when the name is free or
     * the user picks overwrite. Choosing a name sets newName and calls itself again, so the new
     * name is checked too; a dismissed or invalid entry asks again. Example: restoring "Sales"
     * while "Sales" exists, the user enters " Sales2 ", which is trimmed, and if "Sales2" is free
     * the call returns true.
     */
    private boolean confirmOverwrite() {
        if (isCancelled()) {//cancel restore;
            return false;
        }
        java.util.ArrayList names = AbstractApplication.GetApplicationStorage().getProjectNames();
        if (names != null && containsCurrentProject(names)) {
        	
        	boolean bShowProgress = DisplayUtil.shouldHideProgress();
            
            if(bShowProgress) {
    			hideProgress();
            }
        	
            int resultOption = ChoiceDialog.showOptions(AbstractUserInterface.getMainFrame(),
                    Messages.format(resourceBundle, "project.dialog.warning.text", getCurrentName()),
                    "Info",
                    new String[]{Messages.getString(AbstractApplication.GetResourceBundle(), "restore.overwrite"),
                            Messages.getString(AbstractApplication.GetResourceBundle(), "restore.choosename"),
                        AbstractUserInterface.cancelButtonText},
                    3);
            
            if(bShowProgress) {
    			showProgress();
            }
            
            // Index 2 is Cancel, and -1 is treated the same; index 0, overwrite, falls through to
            // true.
            if (resultOption == 2 || resultOption == -1) {
                return false;
            } else if (resultOption == 1) {
                String newName = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(),
                        Messages.getString(AbstractApplication.GetResourceBundle(), "restore.choosename"));
                if (newName == null) {
                    return confirmOverwrite();
                }
                newName = newName.trim();
                if (!Project2.isValidName(newName)) {
                    return confirmOverwrite();
                }
                this.newName = newName;
                return confirmOverwrite();
            }
        }
        return true;
    }

    /**
     * Common exit for failures: logs a cancel if the progress dialog was cancelled, hides
     * progress, cleans up the extraction under oldName and, when restoring is set, reloads
     * projects.
     */
    private void finishRestore(String archiveName, String oldName) {
        if (isCancelled()) {
            logCancel(archiveName);
        }
        hideProgress();
        AbstractApplication.GetApplicationStorage().cleanupRestore(oldName, 0);
        reloadAfterRestore();
    }

    /**
     * Needs progressDialog to be set; restoreArchive creates it before starting the task that
     * reaches this.
     */
    private boolean isCancelled() {
        return this.progressDialog.isCanceled();
    }

    /**
     * Acts only after a restore got past extraction and only for the last archive of a batch: asks
     * for a project and reloads it, or the current project when none is chosen.
     */
    private void reloadAfterRestore() {
        if (!this.restoring) {
            return;
        }
        hideProgress();
        if (this.reloadNeeded) {
            AbstractProjectChooserDialog aChooser = this.projectManager.GetProjectChooserDialog();
            aChooser.ShowDialog(true, false);
            if (aChooser.GetSelectedProjectName() != null) {
                this.projectManager.ReloadProject(aChooser.GetSelectedProjectName());
            } else {
                this.projectManager.ReloadProject(this.projectManager.getCurrentProjectName());
            }
        }
    }

    private void showProgress() {
        if (this.progressDialog != null) {
            if (!this.progressDialog.isVisible()) {
                this.progressDialog.setVisible(true);
            }
        }
    }

    /**
     * Also resets the session status line from the resource bundle, but only when the dialog was
     * actually visible.
     */
    private void hideProgress() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isVisible()) {
                this.progressDialog.setVisible(false);
                AbstractUserInterface.getSessionInfo().setStatus(Messages.getString(resourceBundle, "ds"));
            }
        }
    }

    /**
     * Deactivates each active scheduler of the project, then removes the project's schedulers from
     * storage.
     */
    private void disableSchedulers(int projectId) {
        if (projectId == -1)
         return;
        {
            ArrayList schedulers = new ArrayList();

            AbstractApplication.LoadProjectSchedulers(schedulers, projectId, true, AbstractApplication.GetApplicationStorage());
            
            for (ScheduledTask t : (ArrayList<ScheduledTask>) schedulers) {
                if (t.isActive()) {
					t.deactivate(AbstractApplication.GetApplicationStorage());
                }
            }

            AbstractApplication.GetApplicationStorage().removeProjectSchedulers(projectId);

        }
    }

    /**
     * Non-modal and indeterminate, so the restore thread keeps working while it shows; the title
     * also becomes the global ProgressMonitor.progressText UI default.
     */
    private void showProgressDialog(String file) {
        String title = Messages.getString(resourceBundle, "restore.zip");
        javax.swing.UIManager.put("ProgressMonitor.progressText", title);
        this.progressDialog = new ProgressDialog(AbstractUserInterface.getMainFrame(), title, false, resourceBundle);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setModal(false);

        this.progressDialog.setVisible(true);
        this.progressDialog.setMessage(file);
        this.progressDialog.setNote(Messages.getString(resourceBundle, "progressdialog.preparing.restore"));
    }

    /**
     * A real click on the sorted column flips its order, and a click on another column sorts by
     * that column; a null event, as from reloadTable, only re-sorts. The model's own list is
     * sorted, so the row indices used by RemoveAction and selectLatestArchives follow the
     * displayed order.
     */
    public void onHeaderClick(MouseEvent event) {
        if (null != event) {
            int columnIndexInView = this.table.getColumnModel().getColumnIndexAtX(event.getX());
            int columnIndex = this.table.convertColumnIndexToModel(columnIndexInView);
            // A click count below 1 or a point outside any column (-1) is ignored.
            if ((1 > event.getClickCount()) || (columnIndex == -1)) {
				return;
            }
            if (tableData == null) {
                return;
            }
            if (columnIndex == sortComparator.getSortColumn(sortComparator.getSortState())) {
                sortComparator.toggleOrder();
            } else {
                sortComparator.setSortColumn(columnIndex);
            }
            table.getTableHeader().repaint();
        }
        java.util.Collections.sort(this.tableData.GetData(), this.sortComparator);
        this.tableData.fireTableChanged(new javax.swing.event.TableModelEvent(this.tableData));

        boolean selectionState = table.getSelectedRow() == -1 ? false : true;
        if (!compactMode) {
            setButtonsEnabled(selectionState);
        }
    }

    /**
     * Settings are saved first because the restore hides this dialog without going through Close.
     */
    class RestoreAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            RestoreDialog.this.saveSettings();
            RestoreThread thread = new RestoreThread();
            thread.start();
        }
    }

    /**
     * Lets UnzipTask tell the waiting RestoreThread when work starts and when it ends; release
     * must be called, or the waiting thread never wakes.
     */
    interface RestoreCallback {

        public void setBusy(boolean b);

        public void release();
    }

    class UnzipTask implements Runnable {
        private String archiveName;
        private String targetFolder;
        private RestoreCallback callback;
        private boolean withSchedulers;

        UnzipTask(String archiveName, String targetFolder, RestoreCallback callback, boolean withSchedulers) throws Exception {
            this.archiveName = archiveName;
            this.targetFolder = targetFolder;
            this.callback = callback;
            this.withSchedulers = withSchedulers;
        }

        /**
         * Runs on a BackgroundTask thread. The finally blocks release the lock and wake the
         * callback even on failure, and they run finishRestore only when restoreLock is null.
         */
        public void run() {
            try {
                // A cancel before work begins ends here without calling restoreProject.
                if (RestoreDialog.this.isCancelled()) {
                    RestoreDialog.this.finishRestore(this.archiveName, RestoreDialog.this.originalName);
                    return;
                }

                if (this.callback != null) {
                    this.callback.setBusy(true);
                }
                RestoreDialog.this.restoreProject(this.archiveName, this.targetFolder, this.withSchedulers);
            } catch (com.evdevel.util.ProjectBackupRestoreLockException blockEx) {
                AbstractApplication.log(Level.INFO, "Failed to acquire restore lock on: "
                        + this.archiveName + " " + blockEx.getMessage(), blockEx);
                // Resetting the lock to null makes the finally block run finishRestore and skip
                // releasing a lock that was never acquired.
                RestoreDialog.this.restoreLock = null;
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "failed to unzip: "
                        + this.archiveName + " " + e.getMessage(), e);
            } finally {
                try {
                    if (RestoreDialog.this.restoreLock == null) {
                        RestoreDialog.this.finishRestore(this.archiveName, RestoreDialog.this.originalName);
                    }
                    RestoreDialog.this.releaseRestoreLock();
                } finally {
                    if (this.callback != null) {
                        this.callback.release();
                    }
                }
            }
        }
    }

    /**
     * Runs the whole batch on its own thread and blocks in waitWhilePending for each archive, so
     * only one UnzipTask runs at a time; pending is shared with that task through setBusy and
     * release.
     */
    class RestoreThread extends Thread implements RestoreCallback {
        private boolean pending = false;

        public RestoreThread() {
            RestoreDialog.this.reloadNeeded = false;
            RestoreDialog.this.restoring = false;
        }

        @Override
        public void run() {
            int[] selected = RestoreDialog.this.table.getSelectedRows();
            if (selected == null || selected.length == 0) {
                return;
            }
            RestoreDialog.this.reloadNeeded = false;
            BackupArchive[] archives = selectLatestArchives(selected);

            // The main user interface stays disabled for the whole batch and is re-enabled in
            // finally even if a restore throws.
            AbstractUserInterface.setEnabled2(false);

            try {
                for (int i = 0; i < archives.length; i++) {
                    BackupArchive ba = archives[i];
                    if (ba == null) {
						continue;
                    }
                    // Only the last archive sets reloadNeeded and passes restoreSchedulers, so the
                    // project chooser and project reload happen once per batch.
                    if (i == archives.length - 1) {
						RestoreDialog.this.reloadNeeded = true;
                    }
                    restoreArchive(ba, (i == archives.length - 1));
                }
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO,
                        "Failed to restore projects " + e.getMessage(), e);
            } finally {
                AbstractUserInterface.setEnabled2(true);
            }
        }

        public void setBusy(boolean b) {
            this.pending = b;
        }

        /**
         * Clears pending under this thread's monitor and notifies, which ends waitWhilePending.
         */
        public void release() {
            synchronized (this) {
                this.pending = false;
                this.notify();
            }
        }

        /**
         * Case-insensitive, matching how project names are compared elsewhere in this class.
         */
        private BackupArchive findArchiveByName(ArrayList list, String name) {
            for (int i = 0; i < list.size(); i++) {
                BackupArchive ba = (BackupArchive) list.get(i);
                if (ba.getProjectName().equalsIgnoreCase(name)) {
                    return ba;
                }
            }
            return null;
        }

        // keeps only the most recent selected archive of each project
        private BackupArchive[] selectLatestArchives(int[] selected) {
            // Example: selected rows A (restore day 100), A (day 120) and B (day 90). A100 is
            // added, A120 replaces it because 100 < 120, then B90 is added, giving [A120, B90]; a
            // replacing archive moves to the end.
            ArrayList archives = new ArrayList();
            for (int i = 0; i < selected.length; i++) {
                BackupArchive ba = (BackupArchive) RestoreDialog.this.tableData.mData.get(selected[i]);
                if (ba == null) {
                    continue;
                }
                BackupArchive aba = findArchiveByName(archives, ba.getProjectName());
                if (aba == null) {
                    archives.add(ba);
                    continue;
                }
                // On equal restore days the earlier selected archive is kept.
                if (aba.getRestoreDay() < ba.getRestoreDay()) {
                    archives.remove(aba);
                    archives.add(ba);
                }
            }

            BackupArchive[] array = new BackupArchive[archives.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = (BackupArchive) archives.get(i);
            }
            return array;
        }

        /**
         * Sets the per-archive state that restoreProject reads, hides the dialog, shows progress
         * and starts the unzip task, then blocks until the task calls release.
         */
        private void restoreArchive(BackupArchive ba, boolean restoreSchedulers) {
            String archiveName = ba.getFileName();
            String dbFolder = RestoreDialog.this.pathField.getText();
            RestoreDialog.this.originalName = ba.getProjectName();
            RestoreDialog.this.newName = null;

            RestoreDialog.this.dialog.setVisible(false);
            RestoreDialog.this.showProgressDialog(Messages.getString(resourceBundle, "restore.from.file") + " " + ba.getFileName());
            try {
                // pending is set before the task starts, so a task that finishes at once clears it
                // before waiting begins, and the wait then returns straight away.
                this.pending = true;
                BackgroundTask task = new BackgroundTask(RestoreDialog.this.new UnzipTask(archiveName, (dbFolder.length() == 0 ? null : dbFolder), this,
                        restoreSchedulers));
                task.start();
                waitWhilePending();
            } catch (Exception e) {
                if (RestoreDialog.this.userLogger != null) {
                    RestoreDialog.this.userLogger.log(2, 7,
                            Messages.format(resourceBundle, "project.restoring.error", e.getMessage()));
                }
                AbstractApplication.log(Level.INFO, "Restore failed " + e.getMessage(), e);
            } finally {
                // If starting the task threw, nothing will call release, so it is done here to
                // clear pending.
                if (this.pending) {
					release();
                }
            }
        }

        /**
         * Waits in a loop so each wakeup rechecks pending; interrupts are ignored, so only release
         * ends the wait.
         */
        private void waitWhilePending() {
            synchronized (this) {
                while (this.pending) {
                    try {
                        this.wait();
                    } catch (java.lang.InterruptedException iex) {

                    }
                }
            }
        }
    }

    /**
     * After a Yes, deletes the selected archive files from the folder in pathField, removes them
     * from archives and refills the model; with nothing selected, no question is asked and the
     * table is only refreshed.
     */
    class RemoveAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            StringBuffer toRemove = new StringBuffer();
            toRemove.append(RestoreDialog.this.pathField.getText() + File.separator);

            int[] selected = RestoreDialog.this.table.getSelectedRows();
            if (selected.length > 0) {
                int res = JOptionPane.showConfirmDialog(RestoreDialog.this.dialog,
                        Messages.getString(resourceBundle, "restore.warning.text"),
                        Messages.getString(resourceBundle, "warning"),
                        JOptionPane.YES_NO_OPTION);
                // Only an explicit "Yes" removes the files; closing the confirmation dialog keeps
                // them.
                if (res != JOptionPane.YES_OPTION) {
					return;
                }
            }
            // Row indices point into the model's list, which stays unchanged until SetData runs
            // after the loop.
            for (int i = selected.length - 1; i >= 0; i--) {

                BackupArchive ba = (BackupArchive) RestoreDialog.this.tableData.GetData().get(selected[i]);
                File f = new File(toRemove.toString() + ba.getFileName());
                f.delete();
                RestoreDialog.this.archives.remove(ba);

            }
            RestoreDialog.this.tableData.SetData(RestoreDialog.this.archives);
            RestoreDialog.this.tableData.fireTableDataChanged();

            boolean selectionState = RestoreDialog.this.table.getSelectedRow() == -1 ? false : true;
            RestoreDialog.this.setButtonsEnabled(selectionState);
        }
    }

    /**
     * Owns a private list that SetData refills with the caller's entries, so the caller's list and
     * the model can change independently.
     */
    public static class TableData extends AbstractTableModel {
        private java.util.ArrayList mData;

        public TableData(java.util.ArrayList data) {
            SetData(data);
        }

        public java.util.ArrayList GetData() {
            return this.mData;
        }

        /**
         * Clears and refills the same list rather than replacing it; a null argument leaves the
         * model empty.
         */
        public void SetData(java.util.ArrayList data) {
            if (this.mData != null) {
                this.mData.clear();
            } else {
				this.mData = new java.util.ArrayList();
            }
            if (data != null) {
				this.mData.addAll(data);
            }
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return this.mData.size();
        }

        @Override
        public String getColumnName(int column) {
            return Messages.getString(resourceBundle, columnNames[column]);
        }

        @Override
        public Class getColumnClass(int column) {
            return columnClasses[column];
        }

        /**
         * An empty model yields null for every cell. Day columns are converted from Julian day
         * numbers to formatted Gregorian dates, and 0 in the start or stop column shows the
         * beginning or end text instead.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (this.mData == null) {
                return null;
            }

            if (mData.size() == 0) {
                return null;
            }
            BackupArchive archive = (BackupArchive) this.mData.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return archive.getProjectName();

                case 1:
                    return AbstractApplication.GetDateFormatter().formatDate(
                             new JulianDay(archive.getRestoreDay()).GetGregorianDate());

                case 2:
                    int startDay = archive.getSchedulerStartDay();
                    if (startDay == 0) {
						return Messages.getString(resourceBundle, "backup.beginning");
                    } else {
						return AbstractApplication.GetDateFormatter().formatDate(
                                 new JulianDay(startDay).GetGregorianDate());
                    }

                case 3:
                    if (archive.getSchedulerStopDay() == 0) {
						return Messages.getString(resourceBundle, "backup.end");
                    }

                    return AbstractApplication.GetDateFormatter().formatDate(
                             new JulianDay(archive.getSchedulerStopDay()).GetGregorianDate());
            }
            return null;
        }
    }

    /**
     * Per-column comparisons for MultiColumnComparator, which keeps the sort state; day columns
     * compare by integer difference.
     */
    static class ArchiveComparator extends com.evdevel.util.MultiColumnComparator {

        ArchiveComparator(int sortColumn, int typeCount, int colCount, int doubleColCount) {
            super(sortColumn, typeCount, colCount, doubleColCount);
        }

        @Override
        public int compareColumn(Object object1, Object object2, int column) {
            BackupArchive p1 = (BackupArchive) object1;
            BackupArchive p2 = (BackupArchive) object2;
            // The same reference, including two nulls, compares equal, and a null archive sorts
            // before any other.
            if (p1 == p2) {
                return 0;
            }
            if (p1 == null) {
                return -1;
            }
            if (p2 == null) {
                return 1;
            }
            switch (column) {
                case 0:
                    return p1.getProjectName().compareToIgnoreCase(p2.getProjectName());

                case 1:
                    return p1.getRestoreDay() - p2.getRestoreDay();

                case 2:
                    return p1.getSchedulerStartDay() - p2.getSchedulerStartDay();

                case 3:
                    return p1.getSchedulerStopDay() - p2.getSchedulerStopDay();

                default:
                    return 0;
            }
        }
    }

    public static class BackupArchive {
        private String fileName;
        private String projectName;
        private int restoreDay;
        private int schedulerStartDay;
        private int schedulerStopDay;

        /**
         * Parses names of the form stop-start-restore-project followed by four extension
         * characters. Example: "5-3-9-Sales.abc" loses its last 4 characters, giving stop 5, start
         * 3 and restore 9, with the tokenizer's remainder, here "Sales", as the project name. A
         * non-numeric part makes Integer.parseInt throw, and a name shorter than 4 characters
         * makes substring throw.
         */
        public BackupArchive(String name) throws Exception {
            this.fileName = name;
            // drop the extension, then read the days and the project name from the '-' separated parts
            name = name.substring(0, name.length() - 4);
            com.evdevel.util.Tokenizer tok = new com.evdevel.util.Tokenizer(name, "-");

            int stop = Integer.parseInt(tok.nextToken());
            int start = Integer.parseInt(tok.nextToken());
            int restore = Integer.parseInt(tok.nextToken());
            String pname = tok.getRemainder();
            this.projectName = pname;
            this.restoreDay = restore;
            this.schedulerStartDay = start;
            this.schedulerStopDay = stop;

        }

        /**
         * Equal only when all five fields match, with both names compared case-insensitively.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof BackupArchive)) {
                return false;
            }
            BackupArchive ba = (BackupArchive) obj;
            if (ba.getRestoreDay() != this.restoreDay) {
                return false;
            }
            if (ba.getSchedulerStartDay() != this.schedulerStartDay) {
                return false;
            }
            if (ba.getSchedulerStopDay() != this.schedulerStopDay) {
                return false;
            }
            if (!ba.getProjectName().equalsIgnoreCase(this.projectName)) {
                return false;
            }
            if (!ba.getFileName().equalsIgnoreCase(this.fileName)) {
                return false;
            }
            return true;
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getProjectName() {
            return this.projectName;
        }

        public int getRestoreDay() {
            return this.restoreDay;
        }

        public int getSchedulerStartDay() {
            return this.schedulerStartDay;
        }

        public int getSchedulerStopDay() {
            return this.schedulerStopDay;
        }
    }

    /**
     * Shows the up or down icon only on the sorted model column, chosen by whether the sort key is
     * below columnCount.
     */
    class HeaderRenderer extends javax.swing.table.DefaultTableCellRenderer {

        public HeaderRenderer() {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(
                javax.swing.JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            javax.swing.table.JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            java.awt.Font font = header.getFont();

            // Converted to the model index because view columns can be reordered, while the
            // comparator tracks model columns.
            int colIndex = table.convertColumnIndexToModel(column);
            if (colIndex != RestoreDialog.this.sortComparator.getSortColumn(RestoreDialog.this.sortComparator.getSortState())) {
                setIcon(null);
            } else {
                setIcon(RestoreDialog.this.sortComparator.getSortKey(RestoreDialog.this.sortComparator.getSortState()) < columnCount
                         ? AbstractUserInterface.getUpIcon()
                         : AbstractUserInterface.getDownIcon());
            }
            setFont(font);
            setText((value == null) ? "" : value.toString());
            setBorder(javax.swing.UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * Repaints the header after onHeaderClick so the sort icon moves at once.
     */
    class HeaderClickListener extends MouseAdapter {

        public HeaderClickListener() {
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            javax.swing.table.JTableHeader header = (javax.swing.table.JTableHeader) event.getSource();
            RestoreDialog.this.onHeaderClick(event);
            header.repaint();
        }
    }
}
