/*
 * Lets the user pick backup archives from a folder, shows them in a sortable table, and restores
 * or deletes them. Each entry is parsed from a file name that storage lists for the folder.
 * Entries are sorted by a RadixComparator, and its state and the column widths are kept in
 * application storage. A RestoreThread takes the newest selected archive of each project and runs
 * it as a RestoreTask on a GroupThread, waiting on its own monitor until the task calls finish.
 * The task and the dialog share projectName, newProjectName, restoring, reloadAfter, restoreLock
 * and progressDialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ReportSettings;
import com.evdevel.GroupThread;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.userlogger.LogSink;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.util.BackupRestoreLock;
import com.evdevel.util.DelimitedTokenizer;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.RadixComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RestoreDialog
{
    private JDialog dialog;
    private JButton removeButton;
    private JButton restoreButton;
    private JTable table;
    private TableData tableData;
    private static final ResourceBundle resources;
    /**
     * Set only by the logger-only constructor; while true, selection changes and header sorting
     * leave the Remove and Restore buttons' enabled state alone.
     */
    private boolean listOnly;
    protected AbstractProject project;
    private HelpDialog helpDialog;
    /**
     * Parsed entries for the folder in pathField; TableData keeps its own copy, so changes here
     * reach the table only through another SetData, as RemoveAction does.
     */
    private ArrayList archives;
    private boolean loaded = false;
    private ArchiveComparator sortComparator;
    /**
     * Set by acquireLock and not cleared by releaseLock; RestoreTask treats null as a lock that
     * was never obtained and runs cleanup for it.
     */
    BackupRestoreLock restoreLock = null;
    /**
     * Set true just before the last selected archive is restored; reloadProjectAfter offers the
     * project chooser only while it is set.
     */
    private boolean reloadAfter;
    
    private JTextField pathField = new JTextField();
    private LogSink logger;
    /**
     * Project name read from the archive being restored; the temporary restore folder is named
     * after it.
     */
    private String projectName;
    /**
     * Name the user picked in confirmOverwrite; when non-null it replaces projectName as the
     * restore target through getProjectName, and restoreEntry resets it to null for each archive.
     */
    private String newProjectName;
    /**
     * Becomes true once restoreArchive has passed its checks and starts unpacking; cleanup reloads
     * a project only while it is true.
     */
    private boolean restoring = false;
    /**
     * Replaced by startProgress for each archive; isCanceled and the show and hide helpers read
     * the current one.
     */
    private ProgressDialog progressDialog;

    public final static String COLUMN_WIDTH_KEY = "Restore.ColumnWidth";
    public static final String COLUMN_NAMES[] = new String[] { "project.name", "restore.date", "scheduler.startdate", "restore.stop" }; 
    private static final Class[] COLUMN_CLASSES = {
	String.class, String.class, String.class, String.class };
    private static final int COLUMN_COUNT = COLUMN_NAMES.length;
    /**
     * The stored sort state is written in base DOUBLE_COLUMN_COUNT places, 8 here for four
     * columns, as DEFAULT_SORT_COLUMN shows: 0*64 + 0*8 + 0 gives a default of 0.
     */
    private static final int DOUBLE_COLUMN_COUNT = 2 * COLUMN_NAMES.length;
    private static final int DEFAULT_SORT_DIRECTION = 3;
    public static final String SORT_BY_COLUMN_KEY = "Restore.SortByColumn";
    public static final int DEFAULT_SORT_COLUMN = 0 * DOUBLE_COLUMN_COUNT * DOUBLE_COLUMN_COUNT + 0 * DOUBLE_COLUMN_COUNT + 0;

    /**
     * Loaded once so the static TableData and ArchiveComparator can use the same bundle as the
     * dialog.
     */
    static
    {
	resources = AbstractApplication.getResourceBundle();
    }
    
    /**
     * Fills pathField from the stored backup folder and parses that folder at once, so
     * createButtonPanel can build a filled table; the comparator is only created later, in
     * populateTable.
     */
    public RestoreDialog(AbstractProject project, HelpDialog helpDialog, LogSink logger)
    {
	this.project = project;
	this.logger = logger;
	this.helpDialog = helpDialog;
	
	pathField.setText(AbstractApplication.GetApplicationStorage().getBackupFolder());
	archives = loadArchiveList(AbstractApplication.GetApplicationStorage(), pathField.getText());
	listOnly = false;
    }
    
    /**
     * Keeps no project, help dialog or archive list, but builds the comparator from the stored
     * sort state so the table can still be sorted.
     */
    public RestoreDialog(LogSink logger) {
	this.logger = logger;
	int sortColumn = AbstractApplication.GetApplicationStorage().getInt(SORT_BY_COLUMN_KEY, DEFAULT_SORT_COLUMN);
	sortComparator = new ArchiveComparator(sortColumn, DEFAULT_SORT_DIRECTION, COLUMN_COUNT, DOUBLE_COLUMN_COUNT);
	listOnly = true;
    }

    /**
     * Lays out two grid rows: the table, buttons and folder panel across both columns on top, then
     * Help on the left and Close on the right. The packed width is kept but the height is forced
     * to 300 pixels, and the dialog is shown before it is returned.
     */
    public JDialog buildDialog()
    {
	String title = LocalizedStrings.getString(resources, "restore.dialog.title");
	dialog = new EscapeDialog(AbstractUserInterface.getMainFrame(), title, true);
	JPanel mainPanel = new JPanel( new GridBagLayout() );		
	Insets insets = AbstractUserInterface.getPaddingInsets();
	mainPanel.setBorder(
		    BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
		);
	
	dialog.setContentPane(mainPanel);		
	
	GridBagConstraints gbc = new GridBagConstraints();

	// createButtonPanel also builds and fills the table, so archives must already be loaded when
	// this runs.
	JPanel panel = createButtonPanel();	
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 2;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.insets = new Insets(4, 4, 4, 4);
	gbc.fill = GridBagConstraints.BOTH;
	mainPanel.add(panel, gbc);
	
	JButton helpButton = new JButton(AbstractUserInterface.helpLabel);
	// A failure to wire help is only logged; the button is still added.
	try {
	    helpDialog.enableButtonHelp("restore", helpButton);
	} catch(Exception e) {
	    AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
	}
	// The same constraints object is reused, so gridwidth, weighty and fill from the first row
	// must be reset here.
	gbc.gridx = 0;
	gbc.gridy = 1;
	gbc.gridwidth = 1;
	gbc.weighty = 0;
	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.WEST;
	mainPanel.add(helpButton, gbc);
	
	// add Close button
	JPanel closePanel = new JPanel( new GridLayout(1, 2, 8, 8) );
	JButton closeButton = new JButton(LocalizedStrings.getString(resources, "button.close"));
	// Closing stores the sort state and column widths before hiding the dialog.
	closeButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		saveSettings();
		dialog.setVisible(false);
	    }
	});
	closePanel.add(closeButton);
	gbc.gridx = 1;
	gbc.gridy = 1;
	gbc.weightx = 0;
	mainPanel.add(closePanel, gbc);
	    
	dialog.pack();
	dialog.setSize(new Dimension(dialog.getSize().width, 300));
	
	dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
	dialog.setVisible(true);

	return dialog;
    }

    /**
     * Returns null rather than throwing when the name is null or does not parse, for example when
     * it has fewer than four characters or a leading token is not a number.
     */
    public static ArchiveEntry parseArchive(String fileName)
    {
    	if(fileName == null)
    		return null;
    	
    	try {
		return new ArchiveEntry(fileName);
	} catch(Exception e) {
	    return null;
	}
    }

    public TableData getTableData()
    {
	return tableData;
    }
    
    /**
     * Builds a fresh TableData over archives and a table on it. A mouse or key release re-checks
     * the selection, and with no row selected both Remove and Restore turn off.
     */
    public JScrollPane createTablePane()
    {
	tableData = new TableData(archives);
	table = new JTable(tableData);
	AddressBookDialog.disableEscapeKey(table);
	table.addMouseListener(new MouseAdapter()
	{
	    public void mouseReleased(MouseEvent ev)
	    {
		boolean selected = RestoreDialog.this.table.getSelectedRow() != -1;
		if(listOnly == false)
		    setButtonsEnabled(selected);
	    }
	});
	table.addKeyListener(new KeyListener()
	{
	    public void keyTyped(KeyEvent ev) 
	    {
	    }
	    
	    public void keyPressed(KeyEvent ev)  
	    {
	    }
	    
	    public void keyReleased(KeyEvent ev) 
	    {
		boolean selected = RestoreDialog.this.table.getSelectedRow() != -1;
		if(listOnly == false)
		    setButtonsEnabled(selected);
	    }
	});
	
	JTableHeader header = table.getTableHeader();
	header.setDefaultRenderer(new HeaderRenderer());
	header.addMouseListener(new HeaderClickListener());

	JScrollPane scrollPane = new CustomScrollPane(table);
	scrollPane.setFocusable(true);	
	return scrollPane;
    }

    public boolean isLoaded()
    {
	return loaded;
    }

    /**
     * Rebuilds the comparator from the stored state, sorts the given list in place, copies it into
     * the model and applies stored widths. A width missing from storage falls back to the column's
     * current width, and a null list gives an empty table.
     */
    public void populateTable(ArrayList archiveList)
    {
    	if(loaded == false)
    		loaded = true;
    	
    	ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
    	int sortColumn = storage.getInt(SORT_BY_COLUMN_KEY, DEFAULT_SORT_COLUMN);
    	sortComparator = new ArchiveComparator(sortColumn, DEFAULT_SORT_DIRECTION, COLUMN_COUNT, DOUBLE_COLUMN_COUNT);
    	if(archiveList != null)
    		Collections.sort(archiveList, sortComparator);
    	tableData.SetData(archiveList);
	tableData.fireTableDataChanged();

	JTableHeader header = table.getTableHeader();
    	int columnCount = header.getColumnModel().getColumnCount();
    	for(int column = 0; column < columnCount; column++)
    	{    		
    		// Keys are the prefix plus the column index, for example Restore.ColumnWidth2 for the
    		// third column.
    		String key = COLUMN_WIDTH_KEY + column;
    		TableColumn tableColumn = header.getColumnModel().getColumn(column);
    		tableColumn.setPreferredWidth(storage.getInt(key, tableColumn.getWidth()));
    	}
    }

    public JScrollPane createLoadedPane()
    {
	JScrollPane scrollPane = createTablePane();
	populateTable(archives);
	return scrollPane;
    }
    
    /**
     * Does nothing when no lock was ever created, as when restore stops before acquireLock.
     */
    private void releaseLock() {
	if(restoreLock == null)
	    return;
	restoreLock.release();
    }
    
    /**
     * Locks the name from getProjectName, so a rename chosen in confirmOverwrite must come first.
     * The field is assigned before acquire runs, so a failing acquire still leaves it set;
     * RestoreTask clears it in its handler.
     */
    private BackupRestoreLock acquireLock() throws ProjectBackupRestoreLockException {
	restoreLock = new BackupRestoreLock(getProjectName());
	restoreLock.acquire();
	return restoreLock;
    }

    private void setButtonsEnabled(boolean enabled)
    {
	removeButton.setEnabled(enabled);
	restoreButton.setEnabled(enabled);
    }

    /**
     * Re-reads the folder in pathField and swaps in a new model; the null event makes
     * sortByHeaderClick re-sort with the current state without changing it.
     */
    private void reloadArchives()
    {
	archives = loadArchiveList(AbstractApplication.GetApplicationStorage(), pathField.getText());
	tableData = new TableData(archives);
	table.setModel(tableData);
	RestoreDialog.this.sortByHeaderClick((MouseEvent)null);
    }

    public JPanel createSourcePanel()
    {
	JPanel internalPanel = new JPanel( new BorderLayout(4, 0));
	Border border = BorderFactory.createCompoundBorder(
		    BorderFactory.createCompoundBorder(
			    BorderFactory.createEmptyBorder(0, 4, 4, 4), 
			    BorderFactory.createTitledBorder(LocalizedStrings.getString(resources, "restore.from"))
			),
		    BorderFactory.createEmptyBorder(0, 2, 6, 2)
		);
	
	internalPanel.setBorder(border);

	// The path changes only through the Browse button, which keeps the field and the loaded list
	// in step.
	pathField.setFocusable(false);
	JButton button = new JButton(LocalizedStrings.getString(resources, "pref.tab.reportdirbrowse"));
	button.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e)  {
		JFileChooser fileChooser = new JFileChooser(pathField.getText());
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setFileHidingEnabled(true);
		if(fileChooser.showOpenDialog(RestoreDialog.this.dialog) != JFileChooser.APPROVE_OPTION )
		    return;
		
		File selectedFile = fileChooser.getSelectedFile();		
		if(selectedFile == null)
		    return;
		
		// If the chooser returns a file despite directory mode, its parent folder is used.
		if(selectedFile.isFile())
		    selectedFile = selectedFile.getParentFile();
		
		pathField.setText(selectedFile.getPath());
		
		// The table is reloaded before the folder is saved, so the list shown always matches the
		// new path.
		reloadArchives();
		BackupDialog.saveBackupFolder(selectedFile);
	    }
	});  

	internalPanel.add(pathField, BorderLayout.CENTER);
	internalPanel.add(button, BorderLayout.EAST);
	
	JPanel panel = new JPanel(new BorderLayout());
	panel.add(internalPanel, BorderLayout.NORTH);
	return panel;
    }

    /**
     * Puts the table over two columns and four rows with Restore and Remove stacked in a third
     * column. The folder picker goes below only when the database is not accessed remotely.
     */
    private JPanel createButtonPanel()
    {
	JPanel buttonPanel = new JPanel( new GridBagLayout() );
	buttonPanel.setBorder(
    		BorderFactory.createEmptyBorder(4, 4, 4, 4) 			
    	);
	
	GridBagConstraints gbc = new GridBagConstraints();

	// add Restore button
	restoreButton = new JButton( LocalizedStrings.getString(resources, "backup.restore") );
	RestoreAction restoreAction = new RestoreAction();
	restoreButton.addActionListener(restoreAction);	
	gbc.gridx = 2;
	gbc.gridy = 0;
	gbc.insets = new Insets(4, 4, 4, 4);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	buttonPanel.add(restoreButton, gbc);
	
	JScrollPane scrollPane = createLoadedPane();
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 2;
	gbc.gridheight = 4;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.fill = GridBagConstraints.BOTH;
	buttonPanel.add(scrollPane, gbc);
	
	// Remove button
	removeButton = new JButton(LocalizedStrings.getString(resources, "button.remove"));
	RemoveAction removeAction = new RemoveAction();
	removeButton.addActionListener(removeAction);	
	gbc.gridx = 2;
	gbc.gridy = 1;
	gbc.gridwidth = 1;	
	gbc.gridheight = 1;
	gbc.weightx = 0;
	gbc.weighty = 0;
	gbc.fill = GridBagConstraints.HORIZONTAL;	
	buttonPanel.add(removeButton, gbc);

	JPanel container = new JPanel( new BorderLayout(0, 4) );	
	JPanel panel = createSourcePanel();

	if(AbstractApplication.IsRemoteDatabaseAccess() == false)
	    container.add(panel, BorderLayout.SOUTH);
	
	container.add(buttonPanel, BorderLayout.CENTER);	
	
	// Needs both buttons created above; they stay off until a row is selected.
	setButtonsEnabled(false);
	return container;
    }

    /**
     * Parses each name the storage lists for the folder. A name that fails is logged and skipped,
     * and a null listing gives an empty list rather than null.
     */
    public static ArrayList loadArchiveList(ReportSettings storage, String backupPath)
    {
	ArrayList fileList = storage.listBackups(backupPath);
	ArrayList result = new ArrayList();
	if(fileList == null)
	    return result;

	for(Iterator i = fileList.iterator(); i.hasNext();) {
	    try {
		ArchiveEntry entry = new ArchiveEntry((String) i.next());
		result.add(entry);
	    } catch(Exception e) {
		AbstractApplication.log(Level.INFO, "Failed to retrieve archive list");
	    }
	}
		
	return result;
    }

    /**
     * Stores the comparator state and, for each model column index, the width of the column at
     * that index's view position, using the same keys as populateTable.
     */
    private void saveSettings()
    {
    	ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
    	storage.setInt(SORT_BY_COLUMN_KEY, sortComparator.getState());

    	JTableHeader header = table.getTableHeader();
    	int columnCount = header.getColumnModel().getColumnCount();
    	for(int column = 0; column < columnCount; column++)
    	{
    		int index = table.convertColumnIndexToView(column);
    		TableColumn tableColumn = header.getColumnModel().getColumn(index);    		
    		String key = COLUMN_WIDTH_KEY + column;
    		storage.setInt(key, tableColumn.getWidth());
    	}
    }
    
    /**
     * Compares each listed name with getProjectName ignoring case; a null list counts as not
     * found.
     */
    private boolean isProjectInList(ArrayList projectList)
    {
    	if(projectList == null)
    		return false;
    	
    	String name = getProjectName();
    	for(Iterator i = projectList.iterator(); i.hasNext();)
    	{
    		String listName = (String) i.next();
    		if(listName.equalsIgnoreCase(name))
    			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Once the user has chosen a new name, it wins over the archive's own name.
     */
    private String getProjectName() {
    	if(newProjectName != null)
    		return newProjectName;
    	return projectName;
    }
    
    private void logCancel(String fileName) {
    	if(logger != null) logger.logEvent(
    			1, 
    			7, 
    			LocalizedStrings.format(resources, "cancel.project.restoring", getProjectName(), fileName)
    		);
    }

    private void logStop(String fileName) {
    	if(logger != null) logger.logEvent(
    			0, 
    			7,
    			LocalizedStrings.format(resources, "stop.project.restoring", getProjectName(), fileName)
    		);
    }

    /**
     * Besides logging, tells the logger which project the following events belong to; like the
     * other log helpers, it is skipped when no logger was given.
     */
    private void logStart(String fileName) {
    	if(logger != null) {
    		logger.setProjectName(getProjectName());
    		logger.logEvent(
    			0, 
    			7,
    			LocalizedStrings.format(resources, "start.project.restoring", getProjectName(), fileName)
    		);
    	}
    }
    
    /**
     * Runs on the task thread and restores one archive in a fixed order. It confirms the target
     * name, locks it, and refuses while an update lock or open entries exist. It then unpacks to
     * temp, checks the trial rule, disables and drops the existing project, moves the temp copy
     * into place and offers schedulers. Each early exit goes through cleanupAfterRestore.
     */
    private void restoreArchive(String fileName, String path, boolean last) throws ProjectBackupRestoreLockException
    {
	if(confirmOverwrite() == false) {
	    cleanupAfterRestore(fileName, projectName);
	    return;
	}
	
	// Saved before any rename is used: the temp folder is always under the archive's own name,
	// while the target may differ.
	String oldProjectName = projectName;
	String newProjectName = getProjectName();
	acquireLock(); 
	
	logStart(fileName);
		
	// Checked on the target name, since that is the project that will be replaced.
	if(AbstractApplication.GetApplicationStorage().isUpdateFileLocked(newProjectName)) {
	    JOptionPane.showMessageDialog(
		    AbstractUserInterface.getMainFrame(), 
		    LocalizedStrings.getString(
			    AbstractApplication.getResourceBundle(), 
			    "update.is.running"), 
		    LocalizedStrings.getString(
			    AbstractApplication.getResourceBundle(), 
			    "warning"),
		    JOptionPane.WARNING_MESSAGE);
	    if(logger != null) logger.logEvent(
		    1, 
		    7,
		    LocalizedStrings.getString(resources, "update.is.running")
		);
	    cleanupAfterRestore(fileName, oldProjectName);
	    return;
	}
	
	// Any entry listed for the target means it is in use; the entries are shown one per line and
	// the restore stops.
	ArrayList results = AbstractApplication.GetApplicationStorage().listEntries(getProjectName());
	if(results != null && results.size() > 0) {
	    StringBuffer errorMsg = new StringBuffer();
	    
	    for(Iterator e = results.iterator(); e.hasNext();) {
		errorMsg.append(e.next());
		if(e.hasNext())
		    errorMsg.append("\n");
	    }
	    JOptionPane.showMessageDialog(
		    AbstractUserInterface.getMainFrame(), 
		    LocalizedStrings.format(
			    AbstractApplication.getResourceBundle(),
			    "delete.failed.prj.in.use",
			    getProjectName(), 
			    errorMsg.toString()), 
		    LocalizedStrings.getString(
			    AbstractApplication.getResourceBundle(), 
			    "warning"),
		    JOptionPane.WARNING_MESSAGE);
    	
	    if(logger != null) logger.logEvent(
		    1, 
		    7,
		    LocalizedStrings.getString(resources, "update.is.running")
		);
	    cleanupAfterRestore(fileName, oldProjectName);
	    return;
	}
	
	// Set only after the checks above, so an exit from here on lets cleanup reload a project,
	// while earlier exits do not.
	restoring = true;
	// Unpacks under the archive's own project name; the move to the target name happens only in
	// restoreProjectFromTemp.
	if(AbstractApplication.GetApplicationStorage().restoreBackupToTemp(fileName, path, projectName, 0) == false) {
	    logError(fileName);
	    cleanupAfterRestore(fileName, oldProjectName);
	    return;
	}
	
	// With a trial license the unpacked project must pass canRestoreTempProject; otherwise an
	// error is shown over the progress dialog and the restore stops.
	if(AbstractApplication.GetCurrentInstance().HasTrialLicense()) {
	    if(AbstractApplication.GetApplicationStorage().canRestoreTempProject(projectName, 0) == false) {
		String error = LocalizedStrings.getString(resources, "trial.project.cannot.be.restored");
		error = LocalizedStrings.format(resources, "error.restore.prj", error);
		JOptionPane.showMessageDialog(
				progressDialog, 
				error, 
				LocalizedStrings.getString(resources, "error"),
				JOptionPane.ERROR_MESSAGE);
		
		cleanupAfterRestore(fileName, oldProjectName);
		return;
	    }
	}
	
	// Looks up the existing target; -1 means no project of that name exists yet, so nothing is
	// disabled or deleted.
	int projectId = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectId(newProjectName);
	if(projectId != -1)
	    disableSchedulers(projectId);
	
	if(AbstractApplication.GetApplicationStorage().restoreProjectFromTemp(projectName, getProjectName(), 0) == false) {
	    logError(fileName);
	    cleanupAfterRestore(fileName, oldProjectName);
	    return;
	}
	
	// The success path hides progress and deletes the temp folder directly, not through
	// cleanupAfterRestore, so no cancel log or project chooser appears.
	hideProgress();
	AbstractApplication.GetApplicationStorage().deleteTempRestoreFolder(oldProjectName, 0);

	logStop(fileName);
	
	restoreSchedulers(projectId);
	// Only the last archive of a run reloads the project, so restoring several archives reloads
	// once.
	if(last) {
	    project.ReloadProject(newProjectName);
	    project.NotifyAllChanged();
	}
	
	restoring = false;
    }
    
    /**
     * Loads the schedulers stored for the given id. When there are any, it asks the user and, on
     * yes, enables each one and inserts it into storage; with none found, no prompt appears.
     */
    private void restoreSchedulers(int projectId) {

	ArrayList schedulers = new ArrayList();
	AbstractApplication.LoadProjectSchedulers(schedulers, projectId, false, AbstractApplication.GetApplicationStorage());
	if(schedulers.size() == 0)
	    return;
	
	// On macOS a shown progress dialog is hidden while a modal prompt is shown and brought back
	// afterwards; one already hidden stays hidden.
	boolean hideDuringPrompt = OsDetector.isMac() && progressDialog != null && progressDialog.isVisible();
	if(hideDuringPrompt)
	    hideProgress();
	    
	int ret = JOptionPane.showConfirmDialog(
			AbstractUserInterface.getMainFrame(), 
			LocalizedStrings.getString(resources, "restore.scheduler"), 
			"Info",
			JOptionPane.YES_NO_OPTION);

	if(hideDuringPrompt)
	    showProgress();

	if(ret != JOptionPane.YES_OPTION)
	    return;	   

	Iterator i = schedulers.iterator();
	while(i.hasNext()) {
	    ScheduleTemplate scheduler = (ScheduleTemplate) i.next();
	    scheduler.setEnabled(true);
	    scheduler.insertInto(AbstractApplication.GetApplicationStorage());
	}
    }

	/**
	 * Writes the localized error text followed by the file name to both the user log and the
	 * application log.
	 */
	private void logError(String fileName) {
		String msg = LocalizedStrings.getString(resources, "restore.error") + fileName;
		if(logger != null) logger.logEvent(
				2, 
				7, 
				LocalizedStrings.format(resources, "project.restoring.error", msg)
			);
		
		AbstractApplication.log(Level.INFO, msg);
	}
    
    /**
     * Returns true when the target name is free or the user picks overwrite. Returns false on
     * cancel, on close, or when the progress dialog was cancelled. Picking a new name re-enters
     * this method, so an empty prompt, an invalid name or a new name that also exists leads to the
     * same question again, one stack frame per retry.
     */
    private boolean confirmOverwrite() {
	if(isCanceled())
	    return false;
	
	ArrayList projects = AbstractApplication.GetApplicationStorage().getAvailableProjectNames();
	if(projects == null || isProjectInList(projects) == false)
	    // project doesnt exist yet
	    return true;
	
	boolean isMac = OsDetector.isMac();
	if(isMac)
	    hideProgress();
	
	// The answer is read against the JOptionPane constants below: the second label, choose name,
	// lines up with NO_OPTION and the third with CANCEL_OPTION.
	int ret = OptionDialogs.showMessage(           
	        AbstractUserInterface.getMainFrame(), 
	        LocalizedStrings.format(resources, "project.dialog.warning.text", getProjectName()),
	        "Info", 
	        new String[] { 
		    LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "restore.overwrite"), 
		    LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "restore.choosename"), 
		    AbstractUserInterface.cancelLabel
		},
	        3);
	
	if(isMac)
	    showProgress();
	
	if(ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
	    return false;
	
	if(ret == JOptionPane.NO_OPTION) {
	    // A cancelled name prompt returns null and asks the overwrite question again instead of
	    // aborting.
	    String newName = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "restore.choosename"));
	    if(newName == null)
		return confirmOverwrite();
	    
	    newName = newName.trim();
	    if(AbstractProject.isValidProjectName(newName) == false)
		return confirmOverwrite();

	    // The chosen name is checked again, because it may also belong to an existing project.
	    newProjectName = newName;
	    return confirmOverwrite();
	}
	
	// proceed with overwrite
	return true;
    }
    
    /**
     * Shared exit for failed, cancelled or refused restores. It logs a cancel only when the
     * progress dialog was cancelled, hides it, deletes the temp folder under savedName and may
     * reload a project.
     */
    private void cleanupAfterRestore(String fileName, String savedName) {
	if(isCanceled())
	    logCancel(fileName);
	
	hideProgress();
	AbstractApplication.GetApplicationStorage().deleteTempRestoreFolder(savedName, 0);

	reloadProjectAfter();
    }
    
    /**
     * Relies on startProgress having created progressDialog for the current archive.
     */
    private boolean isCanceled() {
	    return progressDialog.isCanceled();
	}
    
    /**
     * Acts only after a restore has passed its checks, and only for the last archive. The user
     * then picks a project, and when the chooser returns no name the current project is reloaded.
     */
    private void reloadProjectAfter() {
	if(restoring == false)
	    return;
	
	hideProgress();
	if(reloadAfter == false)
	    return;
	
	AbstractProjectChooserDialog chooser = project.GetProjectChooserDialog();
	boolean yesNo = true;
	chooser.ShowDialog(yesNo, false);
	if(chooser.GetSelectedProjectName() != null)
	    project.ReloadProject(chooser.GetSelectedProjectName());
	else
	    project.ReloadProject(project.getProjectName());
    }
    
    /**
     * Shows the dialog only if it exists and is hidden, so repeated calls are harmless.
     */
    private void showProgress() {
	if(progressDialog != null && progressDialog.isVisible() == false)
	    progressDialog.setVisible(true);
    }
    
    /**
     * Also resets the status text; when the dialog is already hidden or absent, nothing happens,
     * so callers need not track its state.
     */
    private void hideProgress() {
	if(progressDialog != null && progressDialog.isVisible()) {
	    progressDialog.setVisible(false);
	     AbstractUserInterface.getStatusLogHandler().setCurrentText(LocalizedStrings.getString(resources, "ds"));
	}
    }
    
    /**
     * Turns off each enabled scheduler of the existing project and writes it back, then deletes
     * the project by id so the restored copy can take its place; -1 does nothing.
     */
    private void disableSchedulers(int projectId) {
	
	if(projectId == -1)
	    return;

	ArrayList schedulers = new ArrayList();
	AbstractApplication.LoadProjectSchedulers(schedulers, projectId, true, AbstractApplication.GetApplicationStorage());
	Iterator i = schedulers.iterator();
	while(i.hasNext()) {
	    ScheduleTemplate scheduler = (ScheduleTemplate) i.next();
	    if(scheduler.isEnabled() == false)
		continue;

	    scheduler.setEnabled(false);
	    scheduler.updateIn(AbstractApplication.GetApplicationStorage());
	}
	
	AbstractApplication.GetApplicationStorage().deleteProjectById(projectId);
    }
    
	/**
	 * Creates a new non-modal, indeterminate progress dialog for each archive and shows it, after
	 * setting the UIManager ProgressMonitor text to the same title.
	 */
	private void startProgress(String fileName) {
        String title = LocalizedStrings.getString(resources, "restore.zip");
        
        UIManager.put("ProgressMonitor.progressText", title);
        progressDialog = new ProgressDialog(
        			AbstractUserInterface.getMainFrame(),
        			title, 
        			false, resources);

        progressDialog.setIndeterminate(true);
        progressDialog.setModal(false);
        progressDialog.setVisible(true);
        progressDialog.setMessage(fileName);
        progressDialog.setNote(LocalizedStrings.getString(resources, "progressdialog.preparing.restore"));
	}
    
    /**
     * Saves settings first so the current sort state is stored, then restores on a new thread so
     * the event thread stays free.
     */
    class RestoreAction extends AbstractAction
    {
	public void actionPerformed(ActionEvent e)
	{
	    saveSettings();
	    RestoreThread t = new RestoreThread();
	    t.start();
	}
    }

    class RestoreThread extends Thread implements RestoreCallback
    {
	private boolean running = false;

	/**
	 * Resets the shared flags so a previous run's state does not carry into this one.
	 */
	public RestoreThread()
	{
	    reloadAfter = false;
	    restoring = false;
	}
	 
	
	/**
	 * Restores the chosen archives one after another with the main UI disabled, and re-enables it
	 * even when a restore throws; an empty selection returns before anything is disabled.
	 */
	public void run()
	{
	    int rows[] = table.getSelectedRows();
	    if ( rows == null || rows.length == 0 ) {
		return;
	    }
	    
	    reloadAfter = false;
	    ArchiveEntry entries[] = selectLatestArchives(rows);
	    AbstractUserInterface.setUiEnabled(false);
	    
	    try {
		for(int i = 0; i < entries.length; i++) {
		    
		    ArchiveEntry entry = entries[i];
		    if(entry == null)
    			continue;
		    
		    // Only the last entry sets reloadAfter and passes last, so a project reload happens
		    // once at the end.
		    if(i == entries.length - 1)
			reloadAfter = true;
		    
		    restoreEntry(entry, i == entries.length - 1);
		}
	    } catch(Exception e) {
		AbstractApplication.log(Level.INFO, "Failed to restore projects " + e.getMessage(), e);
	    } finally {		    	
		AbstractUserInterface.setUiEnabled(true);
	    }
	}
	
	/**
	 * Called by the task without taking the monitor; finish is the call that wakes waitUntilDone.
	 */
	public void setRunning(boolean running)
	{
	    this.running = running;    
	}
	
	public void finish()
	{
	    synchronized(this) { 
		running = false;
		notify();
	    }
	}
	

	/**
	 * Returns the first entry whose project name matches ignoring case, or null.
	 */
	private ArchiveEntry findArchive(ArrayList list, String projectName) {
	    for(int i = 0; i < list.size(); i++) {
		ArchiveEntry entry = (ArchiveEntry) list.get(i);
		if(entry.getProjectName().equalsIgnoreCase(projectName))
		    return entry;
	    }
	    
	    return null;
	}

	// keeps only the newest archive of each selected project
	private ArchiveEntry[] selectLatestArchives(int rows[]) 
	{
	    ArrayList result = new ArrayList();
	    for(int i = 0; i < rows.length; i++) {
		// Reads the model's list directly, so each row must be a model index.
		ArchiveEntry entry = (ArchiveEntry)tableData.mData.get(rows[i]);
		if(entry == null)
		    continue;

		ArchiveEntry oldEntry = findArchive(result, entry.getProjectName());
		if(oldEntry == null) {
		    result.add(entry);
		    continue;
		}
		

		// Ties keep the entry seen first. Example: rows A with restore day 100, A with 120 and B
		// with 90 give A 100, then A 120 replacing it, then B 90 added, so the result is A 120 and
		// B 90.
		if(oldEntry.getRestoreDate() >= entry.getRestoreDate()) {
		    continue;
		 }
		 
		result.remove(oldEntry);
		result.add(entry);
	    }
	
	    ArchiveEntry entries[] = new ArchiveEntry[result.size()];
	    for (int i = 0; i < entries.length; i++) {
		entries[i] = ( ArchiveEntry ) result.get(i);
	    }
	    
	    return entries;
        }
	
	/**
	 * Sets the shared project fields for this archive, hides the main dialog and opens progress.
	 * It then runs RestoreTask on a GroupThread and blocks until the task calls finish; an empty
	 * folder path is passed as null.
	 */
	private void restoreEntry(ArchiveEntry entry, boolean last) {
	    String fileName = entry.getFileName();
	    String path = pathField.getText();
	    projectName = entry.getProjectName();
	    newProjectName = null;
	    
	    dialog.setVisible(false);
	    startProgress(LocalizedStrings.getString(resources, "restore.from.file") + " "  + entry.getFileName());
	    
	    try {
		// Set before the task starts so an early finish is not missed: finish sets it false first,
		// and the wait loop then exits at once.
		running = true;
		GroupThread thread = new GroupThread(new RestoreTask(fileName, path.length() == 0 ? null : path, this, last));
		thread.start();
		
		waitUntilDone();
	    } catch(Exception e) {
		if(logger != null) logger.logEvent(
			2, 
			7,
			LocalizedStrings.format(resources, "project.restoring.error",  e.getMessage())
		    );
		
		AbstractApplication.log(Level.INFO, "Restore failed " + e.getMessage(), e);
	    } finally {
		// If starting the task threw, running is still true; finish resets it so the next archive
		// starts clean.
		if(running)
		    finish();
	    }
	}
	
	/**
	 * Waits on this thread's monitor; an interrupt is ignored and the loop waits again until
	 * running is false.
	 */
	private void waitUntilDone()
	{
	    synchronized(this) {
		while(running) {
		    try {
		        wait();
		    } catch(InterruptedException ignore) {
		    }
		}
	    }
	}
    }

    /**
     * Work unit run on the GroupThread. Its finally block releases the lock and calls finish on
     * every path, which frees the waiting RestoreThread.
     */
    class RestoreTask implements Runnable 
    {
	private String archiveFile;
	private String path;
	private RestoreCallback callback;
	private boolean reload;
	
	RestoreTask(String archiveFile, String path, RestoreCallback callback, boolean reload) throws Exception {
	    this.archiveFile = archiveFile;
	    this.path = path;
	    this.callback = callback;
	    this.reload = reload;
	}
    
	public void run() {
	    try {
	        // A progress dialog cancelled before the task began skips the restore entirely.
	        if(isCanceled()) {
	    	    cleanupAfterRestore(archiveFile, projectName);
	    	    return;
	        }
	        
	        if(callback != null)
			callback.setRunning(true);
			
	        restoreArchive(archiveFile, path, reload);			
			
	    } catch(ProjectBackupRestoreLockException e) {	    	
	    	AbstractApplication.log(Level.INFO, "Failed to acquire restore lock on: " + archiveFile + " " +  e.getMessage(), e);	    	
	    	restoreLock = null;
	    	return;
	    } catch(Exception e) {
	    	AbstractApplication.log(Level.INFO, "failed to unzip: " + archiveFile + " " +  e.getMessage(), e);	    		    	
	    	return;
	    } finally {
	    	// Cleanup here covers only the case with no lock. Release runs every time, and the
	    	// inner finally still calls finish if cleanup or release throws.
	    	try {
	    		if(restoreLock == null)
	    			cleanupAfterRestore(archiveFile, projectName);
	    		
	    		releaseLock();
	    	} finally {
	    		if(callback != null)
	    			callback.finish();
	    	}
	    }
	}
    }



    /**
     * After the user confirms, deletes the selected archive files from the folder and removes the
     * matching entries from archives by equals, then re-sorts and reloads the model. With nothing
     * selected no prompt appears and the table is simply refreshed.
     */
    class RemoveAction extends AbstractAction
    {
	public void actionPerformed(ActionEvent e)
	{
	    StringBuffer fileName = new StringBuffer();
	    fileName.append(pathField.getText() + File.separator);
	    
	    int rows[] = table.getSelectedRows();
	    if(rows.length > 0 && JOptionPane.showConfirmDialog(
		    dialog, LocalizedStrings.getString(resources, "restore.warning.text"), 
		    LocalizedStrings.getString(resources, "warning"), 
		    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		return;

	    for(int i = rows.length - 1; i >= 0; i--) {
		// selected rows index the table model, which may be sorted differently from the archive list
		ArchiveEntry entry = (ArchiveEntry)tableData.GetData().get(rows[i]);
		
		File file = new File(fileName.toString() + entry.getFileName());
		file.delete();
		archives.remove(entry);
	    }
	    Collections.sort(archives, sortComparator);
	    tableData.SetData(archives);
	    tableData.fireTableDataChanged();

	    boolean ev = table.getSelectedRow() != -1;
	    setButtonsEnabled(ev);
	}
    }

    /**
     * Value parsed from an archive file name: the file name, the project name and three day
     * numbers that the table shows as dates.
     */
    public static class ArchiveEntry 
    {
	private String fileName;
	private String projectName;
	private int restoreDate, startDate, stopDate;
	public ArchiveEntry(String name) throws Exception
	{
	    fileName = name;
	    // name without its extension: stop-start-restore-project
	    String fileName = this.fileName.substring(0, this.fileName.length() - 4);  
	    DelimitedTokenizer tokenizer = new DelimitedTokenizer(fileName, "-");
	    
	    // Example: a name 300-100-250-Plan.xyz loses its last four characters, then gives stop
	    // 300, start 100, restore 250 and project Plan; a token that is not a number throws.
	    int stop = Integer.parseInt(tokenizer.nextToken());
	    int start = Integer.parseInt(tokenizer.nextToken());
	    int restore = Integer.parseInt(tokenizer.nextToken());
	    String projectName = tokenizer.getRemainingText();
	    
	    this.restoreDate = restore;
	    this.startDate = start;
	    this.stopDate = stop;
	    this.projectName = projectName;
	}
	
	/**
	 * Two entries match when all three day numbers are equal and both names match ignoring case;
	 * RemoveAction relies on this to find the entry in archives.
	 */
	public boolean equals(Object o)
	{
	    if(o instanceof ArchiveEntry == false)
		return false;
	    
	    ArchiveEntry entry = (ArchiveEntry) o;
	    if(entry.getRestoreDate() != restoreDate)
		return false;
	    
	    if(entry.getStartDate() != startDate)
		return false;
	    
	    if(entry.getStopDate() != stopDate)
		return false;
	    
	    if(entry.getProjectName().equalsIgnoreCase(projectName) == false)
		return false;
	    
	    if(entry.getFileName().equalsIgnoreCase(fileName) == false)
		return false;

	    return true;
	}
	public String getFileName()
        {
	    return fileName;
        }
        public String getProjectName()
        {
	    return projectName;
        }
        public int getRestoreDate()
        {
	    return restoreDate;
        }
        public int getStartDate()
        {
	    return startDate;
        }
        public int getStopDate()
        {
	    return stopDate;
        }	
    }

    /**
     * Table model over its own list: SetData empties it and copies the given list in, so later
     * changes to the caller's list show only after another SetData.
     */
    public static class TableData extends AbstractTableModel
    {
	private ArrayList mData;

	public TableData(ArrayList vector)
	{
	    this.SetData(vector);
	}

	public ArrayList GetData()
	{
	    return mData;
	}

	public void SetData(ArrayList data)
	{
	    // The argument must not be the model's own list, since it would be cleared before being
	    // copied.
	    if(mData != null)
		mData.clear();
	    else
		mData = new ArrayList();
	    
	    if(data != null)
		mData.addAll(data);
	}

	public int getColumnCount()
	{
	    return COLUMN_NAMES.length;
	}

	public int getRowCount()
	{
	    return (mData.size());
	}

	public String getColumnName(int columnIndex) {
	    return LocalizedStrings.getString(resources, COLUMN_NAMES[columnIndex]);
	}

	public Class getColumnClass(int columnIndex) {
	    return COLUMN_CLASSES[columnIndex];
	}

	/**
	 * Columns map to project name, restore date, start and stop. The three dates are day numbers
	 * that JulianDay turns into Gregorian dates, and a start or stop of 0 shows the localized
	 * open-range label instead.
	 */
	public Object getValueAt(int row, int col)
	{
	    if(mData == null)
	        return null;

	    if(mData.size() == 0)
	        return null;
	    
	    ArchiveEntry entry = (ArchiveEntry) mData.get( row );
	    
	    switch (col) {
	        case 0:
		    return entry.getProjectName();
	        case 1: {
		    JulianDay jday = new JulianDay( entry.getRestoreDate() );
		    return AbstractApplication.GetDateFormatter().formatDate(jday.GetGregorianDate()); 
	        }	
	        case 2: {
		    int date = entry.getStartDate();
		    if(date == 0)
			return LocalizedStrings.getString(resources, "backup.beginning");
		    JulianDay jday = new JulianDay(date);
		    return AbstractApplication.GetDateFormatter().formatDate(jday.GetGregorianDate()); 
	        }
	        case 3: {
		    int date = entry.getStopDate();
		    if(date == 0)
			return LocalizedStrings.getString(resources, "backup.end");
		    JulianDay jday = new JulianDay(date);
		    return AbstractApplication.GetDateFormatter().formatDate(jday.GetGregorianDate()); 
	        }
	        default:
		    return null;
	        }
	}
    }
    
    /**
     * Draws each header cell with the header's colours and font. Only the column matching the
     * comparator's normalized digit gets an icon: one icon when the lowest digit is below
     * COLUMN_COUNT, the other for higher values.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {
	public HeaderRenderer()
	{
	    this.setHorizontalAlignment(SwingConstants.CENTER);
	    this.setHorizontalTextPosition(SwingConstants.LEFT);
	}

	public Component getTableCellRendererComponent(
	    JTable table, Object value, boolean isSelected,
	    boolean hasFocus, int row, int column)
	    {
	        JTableHeader header = table.getTableHeader();
	        setForeground(header.getForeground());
	        setBackground(header.getBackground());
	        Font font = header.getFont();
	        
	        if(table.convertColumnIndexToModel(column) != sortComparator.getNormalizedDigit(sortComparator.getState()))
	        {
	    	    this.setIcon(null);
	        }
	        else
	        {
	    	this.setIcon(
	    		sortComparator.getLowestDigit(sortComparator.getState()) < COLUMN_COUNT 
	    		    ? AbstractUserInterface.getGotoIcon()
	    		    : AbstractUserInterface.getOkIcon());
	        }
	        
	        this.setFont(font);
	        this.setText((value == null) ? "" : value.toString());
	        this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
	                       		    
	                       		    return this;
	}
    }


    /**
     * Compares two entries on the one column chosen by digit, as the per-digit override of
     * RadixComparator.
     */
    static class ArchiveComparator extends RadixComparator {    
	
	ArchiveComparator(int state, int direction, int columnCount, int doubleColumns)
        {
	    super(state, direction, columnCount, doubleColumns);
        }

	@Override
	public int compareDigit(Object item1, Object item2, int digit)
	{
    		ArchiveEntry entry1 = (ArchiveEntry)item1;
    		ArchiveEntry entry2 = (ArchiveEntry)item2;
    		
    		// The same or both-null references compare equal, a null sorts first, and a digit
    		// outside 0 to 3 compares equal.
    		if ( entry1 == entry2 )
    	 	   return 0;	    	  

    		if( entry1 == null )
    	 	   return -1;
    		
    		if ( entry2 == null )
    	 	   return 1;
    
    		int result = 0;
    		switch ( digit) {
    		case 0:
    		    result = entry1.getProjectName().compareToIgnoreCase(entry2.getProjectName());
    		    break;
    		case 1:
    		    // Dates compare by subtraction, so day 120 against day 100 gives 20, a positive
    		    // result that places the first entry later.
    		    result = entry1.getRestoreDate() - entry2.getRestoreDate();
    		    break;
    		case 2:
    		    result = entry1.getStartDate() - entry2.getStartDate();
    		    break;
    		case 3:
    		    result = entry1.getStopDate() - entry2.getStopDate();
    		    break;			
    	        }
    		
    		return result;
	}
    }

    /**
     * Re-sorts on every header click and repaints the clicked header.
     */
    class HeaderClickListener extends MouseAdapter
    {
	public HeaderClickListener()
	{
	}
	
        public void mouseClicked(MouseEvent ev)
        {
            JTableHeader header = (JTableHeader)(ev.getSource());
            sortByHeaderClick(ev);
            header.repaint();
        }
    }

    /**
     * With an event, a click on the column already at the comparator's front calls normalize, and
     * a click on another column pushes it; a null event skips this and only re-sorts. Either way
     * the model's list is sorted in place and the whole table is told to redraw.
     */
    public void sortByHeaderClick(MouseEvent ev)
    {
	if(ev != null) {
            TableColumnModel model = table.getColumnModel();
            int viewColumn = model.getColumnIndexAtX(ev.getX());
            int column = table.convertColumnIndexToModel(viewColumn);
            int clickCount = ev.getClickCount();
    
            // Ignores events with no click and clicks outside any column.
            if (clickCount < 1)
    		return;
    
            if (column == -1)
    		return;
    
    	    if(tableData == null)
    		return;
    	    
    		if(column == sortComparator.getNormalizedDigit(sortComparator.getState()))
    		{
    	    	    sortComparator.normalize();
    		}
    		else
    		{
    	    	    sortComparator.push(column);
    		}

    	    table.getTableHeader().repaint();
	}

	Collections.sort(tableData.GetData(), sortComparator);
	tableData.fireTableChanged(new TableModelEvent(tableData));

	// Sorting moves rows under the current selection, so the button state is checked again.
	boolean selected = table.getSelectedRow() != -1;
	if(listOnly == false)
	    setButtonsEnabled(selected);
    }

    
    /**
     * Lets RestoreTask report to the waiting RestoreThread: setRunning marks the work as started
     * and finish releases the waiter.
     */
    interface RestoreCallback {
	public void setRunning(boolean running);
	public void finish();
    }


}
