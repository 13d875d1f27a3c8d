/*
 * Shows logged application events in a dialog: a sortable table of LogRecord rows, filters by
 * month, day and event type, a description pane and a detail sub-dialog that steps to the previous
 * or next record. Show sizes the dialog from stored preferences, restores column widths and fills
 * the month combo, and the combo selection events that follow start BuildLoggerTable.
 * BuildLoggerTable runs a LogReader on one background task, guarded by the static mRefreshLock and
 * reusing mResults, while a second task polls the reader and shows a progress dialog after a
 * delay. Read results are sorted by the RecordComparator and copied into LoggerTableModel on the
 * event thread. In single-project mode only the table is built; closing the dialog saves sort,
 * widths, size and splitter position.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.Clipboard;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class LoggerDialog extends EscapeDialog {

	/**
	 * Static, so background reads from every LoggerDialog instance run one after another; inside
	 * it a read clears, fills and sorts mResults without another read interleaving.
	 */
	private static final Object mRefreshLock = new Object();
	private JCheckBox mLogByEmailCheck;
	private JButton mEditLogEmailsButton;
	private LogByEmailDialog mLoggerEmailDialog;
	private JPanel mDialogPanel;
	private JSplitPane mSplitPane;
	private String mProjectName;
	private ResourceBundle mStrBundle;
	private JComboBox mMonthCombo;
	private JComboBox mDaysCombo;
	private Window mParent;
	/**
	 * True builds the table-only layout with no filter bar, description pane or buttons; set once
	 * in Init and read by the comparator and the context menu.
	 */
	private boolean mForOneProject;
	private JButton mOkButton;
	private JButton mUpButton, mDownButton;
	private JButton mHelpButton;

	private JTable mLoggerTable;
	private LoggerTableModel mLoggerTableModel;
	private JTextPane mEventDescriptTextPane;
	/**
	 * Reused buffer for the reader: each BuildLoggerTable run clears and refills it under
	 * mRefreshLock, and UpdateModel sorts it before the table model copies its contents.
	 */
	private ArrayList mResults;

	private HelpDialog mHelpDialog;
	
	/**
	 * Preference key prefix; the model column index is appended, so column 0 is stored under
	 * "Logger.ColumnWidth0".
	 */
	public static final String kColumnWidth = "Logger.ColumnWidth";
	/**
	 * Resource keys for the multi-project header, localized in getColumnName; their order fixes
	 * the model column indexes used by getValueAt, the renderers and the sort comparator.
	 */
	private static final String[] kColumnName = {
			"type",
			"event.source",
			"project.name", 
			"time" };

	/**
	 * Single-project header keys: the project name column is dropped, so time moves from index 3
	 * to index 2.
	 */
	private static final String[] kWithoutPrjColumnName = {
		"type",
		"event.source",
		"time" };

	
	/**
	 * Parallel to the two name arrays and returned by getColumnClass for the same index.
	 */
	public static final Class[] kColumnClass = {Integer.class, Integer.class, String.class, Long.class};
	public static final Class[] kWithoutPrjColumnClass = {Integer.class, Integer.class, Long.class};
	/**
	 * Four columns; also the threshold HeaderRenderer uses to choose between the up and the down
	 * sort icon.
	 */
	private static final int kSortCriteriaCount = kColumnName.length;
	
	/** Multiplier combining the sort criteria of several columns. */
	private static final int kSortCriteriaBase = 2 * kColumnName.length;

	/**
	 * Value 3 is passed to every RecordComparator as its level argument and, in single-project
	 * mode, also as the initial sort criteria in place of the stored one.
	 */
	@SuppressWarnings("boxing")
	private static final int kSortCriteriaLevel = 3;
	/**
	 * Persisted setting for the sort criteria
	 */
	public static final String kSortByColumn = "Logger.SortByColumn";
	/**
	 * With base 8 and level 3 the default is 0*8*8 + 3*8 + 3 = 27; how that number is split into
	 * column and order is decided by RecordComparator.
	 */
	@SuppressWarnings("boxing")
	public static final int kSortByColumnDefault = 0 * kSortCriteriaBase * kSortCriteriaBase + kSortCriteriaLevel * kSortCriteriaBase + kSortCriteriaLevel;

	/**
	 * Created in GetEventsPanel; holds the current sort criteria, which the header listener
	 * changes, the header renderer reads and SavePrefs stores.
	 */
	private RecordComparator mComparator;
	public static final String kSelMonth = "LoggerDialog.SelMonth";
	public static final String kSelDay = "LoggerDialog.SelDay";
	private LoggerRecordDialog mRecordDialog;
	public static final String kLineSeparator = ColorUtil.LINE_SEPARATOR;
	/**
	 * Milliseconds a read must run before TryDisplayProgress shows its progress dialog, so short
	 * reads show none.
	 */
	private static final int kProgressDisplayTime = 2500;


	// dialog dimensions-----------------------------------------------
	private static final String kSplitterLocation = "Logger.kSplitterLocation";
	/**
	 * Default used when storage has no saved splitter position; the width and height below play
	 * the same role for the window size.
	 */
	private static final int kDefaultSplitterLocation = 260;
	
	private static final String kWindowWidth = "Logger.kWindowWidth";
	private static final int kDefaultWindowWidth = 572;
	
	private static final String kWindowHeight = "Logger.kWindowHeight";
	private static final int kDefaultWindowHeight = 480;
	
	/**
	 * -1 means unset; only when both stay -1 does GetFilterPanel show the month and day filters.
	 * Both values go to LogReader.read unchanged, and the Dialog-parent constructor leaves them at
	 * -1.
	 */
	private long mProjectStartAt = -1L;
	private long mMultiStartAt = -1L;
	/**
	 * Sentinel day shown first in the day combo; JulianDayRenderer gives it the "all" label by its
	 * -1 value.
	 */
	private static JulianDay kAllDay = new JulianDay(-1);
	/**
	 * Sentinel month key, year 0 and month -1, which YearMonth.toString turns into the "all"
	 * label; FillMonths always adds it as the first month item.
	 */
	private static YearMonth kAllYearsAndMonths = new YearMonth(0, -1); // all 
	/**
	 * Static list of every logged day, shared by all instances; InitMonths clears and refills it
	 * and maps kAllYearsAndMonths to it, so choosing "all" months lists every day.
	 */
	private static ArrayList kAllYearAndMonthsDays = new ArrayList(); // all
	/**
	 * When false, FilterItemListener ignores combo events; FillMonths switches it off while
	 * repopulating if asked to suppress.
	 */
	private boolean mTriggerSelection = true;
	/**
	 * Loaded once through the system class loader when the class initializes, and shared by the
	 * type filter combo and the type cell renderer.
	 */
	static private final ImageIcon kInfoIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/information.png"));
	static private final ImageIcon kWarningIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/warning.png"));
	static private final ImageIcon kErrorIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/error.png"));
	static private final ImageIcon kAllIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/all-results.png"));
	private JComboBox mTypeFilter;
	/**
	 * Maps each YearMonth to the list of its logged JulianDay values; built once by InitMonths and
	 * read by FillMonths and FillDaysCombo.
	 */
	HashMap mYearMonthToDay;

	/**
	 * The two start values are stored before Init because GetFilterPanel, run from Init, checks
	 * them to decide which filters to build.
	 */
	public LoggerDialog(Frame parent, HelpDialog help, boolean onlyThisProject, long startAt, long multiStartAt) {
		super(parent, true);
		mParent = parent;
		mProjectStartAt = startAt;
		mMultiStartAt = multiStartAt;
		Init(help, onlyThisProject);
	}


	public LoggerDialog(Frame parent, HelpDialog help, boolean onlyThisProject) {
		this(parent, help, onlyThisProject, -1L, -1L);
	}

	/**
	 * The start values keep their -1 initializers here, so the month and day filters are built.
	 */
	public LoggerDialog(Dialog parent, HelpDialog help, boolean onlyThisProject) {
		super(parent, true);
		mParent = parent;
		Init(help, onlyThisProject);
	}

	/**
	 * @return JPanel
	 */
	public JPanel GetPanel() {
		return mDialogPanel;
	}

	/**
	 * SetDialog packs and applies the stored size before InitAndDisplay, whose last step makes the
	 * dialog visible.
	 */
	public void Show() {
		SetDialog();
		InitAndDisplay();
	}

	public void SetProjectName(String prjName) {
		mProjectName = prjName;
	}

	/**
	 * @param rowIndex
	 */
	public void RestoreRowSelection(int rowIndex){
		// validIndex 0 is both the lowest accepted row and the column used for the cell rectangle;
		// an index outside 0..rowCount-1 is ignored and the selection stays as it is.
		int validIndex = 0;
		// verify
		if(rowIndex >= validIndex && rowIndex < mLoggerTable.getModel().getRowCount()){
			Rectangle rect = mLoggerTable.getCellRect(rowIndex, validIndex, true);
			
			if(rect != null){
				mLoggerTable.scrollRectToVisible(rect);
				mLoggerTable.setRowSelectionInterval(rowIndex, rowIndex);
			}
		}
	}
	
	/**
	 * This method returns the selected row index
	 * @return
	 */
	public int GetSelectedRow() {
		return mLoggerTable.getSelectedRow();
	}
	
	/**
	 * @param results
	 */
	public void FillModel(ArrayList results) {
		// A null list clears the table. Otherwise the caller's list is sorted in place with the
		// current comparator, then SetData copies it, so later changes to the caller's list do not
		// reach the table.
		if (results == null) {
			mLoggerTableModel.SetData((AbstractList) Collections.EMPTY_LIST);
			mLoggerTableModel.fireTableDataChanged();
			return;
		}
		
		mComparator.setForOneProject(mForOneProject);
		Collections.sort(results, mComparator);
		mLoggerTableModel.SetData(results);
		mLoggerTableModel.fireTableDataChanged();
	}

	/**
	 * Centralize the exit!
	 */
	protected void DoEscape() {
		DoClose();
	}

	/**
	 * A window close goes through DoClose first so the preferences are saved, then the default
	 * window handling runs.
	 */
	protected void processWindowEvent(WindowEvent ev) {
		if (ev.getID() == WindowEvent.WINDOW_CLOSING)
			DoClose();

		super.processWindowEvent(ev);
	}

	/**
	 * pack lays out the components first; the stored width and height (572 by 480 when unset) then
	 * replace the packed size, and the dialog is centered on its parent.
	 */
	private void SetDialog() {
		this.pack();

		// set the dialog size based on prior data
		Dimension size = new Dimension();
	
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		
		size.width = storage.getInt(LoggerDialog.kWindowWidth, kDefaultWindowWidth);
		size.height = storage.getInt(LoggerDialog.kWindowHeight, kDefaultWindowHeight);
		setSize(size);
		this.setLocationRelativeTo(mParent);
	}

	/**
	 * mForOneProject must be set before BuildUI, since GetEventsPanel reads the field. Any
	 * exception while building is logged at SEVERE and not rethrown, so the constructor still
	 * returns.
	 */
	private void Init(HelpDialog help, boolean forOneProject) {
		mForOneProject = forOneProject;
		mHelpDialog = help;
		mStrBundle = AbstractApplication.GetResourceBundle();

		try {
			mDialogPanel = (JPanel) this.getContentPane();
			setTitle(Messages.get(mStrBundle, "events.viewer.title"));
			
			BuildUI(forOneProject);
			mRecordDialog = new LoggerRecordDialog(this);
		} catch (Exception x) {
			AbstractApplication.log(Level.SEVERE, x.getMessage(), x);
		}
	}

	/**
	 * Multi-project mode builds the filter bar, a vertical split of table over description, and
	 * the buttons row; single-project mode puts only the table in the center, so the filter
	 * combos, log-by-email check and description pane are created only in the first case.
	 */
	private void BuildUI(boolean forOneProject) {
		mDialogPanel.setLayout(new BorderLayout());
		// top panel
		
		if (forOneProject == false)
			mDialogPanel.add(GetFilterPanel(), BorderLayout.NORTH);

		// event table section
		if (forOneProject == false) {
			mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mSplitPane.add(GetEventsPanel(forOneProject));
			mSplitPane.add(GetEventDescriptionPanel());

			// restore splitter location
			int location = AbstractApplication.GetApplicationStorage()
			.getInt(kSplitterLocation, kDefaultSplitterLocation);

			// The divider position comes from storage (260 by default); resize weight 0.5 shares
			// extra height equally between the table and the description.
			mSplitPane.setDividerLocation(location);
			mSplitPane.setDividerSize(6);
			mSplitPane.setResizeWeight(0.5);
			mSplitPane.setOneTouchExpandable(true);

			mDialogPanel.add(mSplitPane, BorderLayout.CENTER);

			// buttons panel
			mDialogPanel.add(GetButtonsPanel(forOneProject), BorderLayout.SOUTH);
		}
		else
			mDialogPanel.add(GetEventsPanel(forOneProject), BorderLayout.CENTER);

	}

	/**
	 * Called on every selection change; -1 means nothing is selected, and the pane check covers
	 * single-project mode, which has no description pane.
	 */
	private void DoRefreshDescriptionPanel() {
		int row = mLoggerTable.getSelectedRow();
		if (row == -1)
			return;

		LogRecord rec = mLoggerTableModel.GetRow(row);
		if (rec != null && mEventDescriptTextPane != null) {
			mEventDescriptTextPane.setText(rec.getDescription());
		}
	}

	private JPanel GetLogByEmailPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(0, 0, 0, 0);

		mLogByEmailCheck = new JCheckBox(Messages.get(mStrBundle,
		"pref.log.by.email"));
		// Checking the box enables Edit only when both the email address (index 0) and the server
		// (index 1) from GetEmailAndServer are non-empty; otherwise it warns, opens the
		// preferences with argument 1 and unchecks itself. Unchecking disables Edit.
		mLogByEmailCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean val = mLogByEmailCheck.isSelected();
				if (val) {
					String emailAdd = null, emailServer = null;
					String emails[] = AbstractApplication.GetEmailAndServer();
					emailAdd = emails[0];
					emailServer = emails[1];
					if (!emailAdd.isEmpty() && !emailServer.isEmpty()) {
						mEditLogEmailsButton.setEnabled(val);
					} else {
						String text = Messages.get(mStrBundle, "emails.warning.text");
						String caption = Messages.get(mStrBundle, "warning");
						JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), text, caption, JOptionPane.WARNING_MESSAGE);
						AbstractUserInterface.getInstance().DisplayNewPreferences(1);
						mLogByEmailCheck.setSelected(false);
					}
				} else {
					mEditLogEmailsButton.setEnabled(val);
				}
			}
		});
		panel.add(mLogByEmailCheck, c);
		c.gridx = 1;
		mEditLogEmailsButton = new JButton(Messages.get(mStrBundle,
		"button.edit"));
		mEditLogEmailsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mLoggerEmailDialog.Show();
			}
		});
		panel.add(mEditLogEmailsButton, c);

		// The Edit listener reads this field at click time, so creating the dialog after the
		// button is enough.
		mLoggerEmailDialog = new LogByEmailDialog(this);

		return panel;
	}

	private JPanel GetFilterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;

		// The constraints move to row 1 before the only add, so row 0 of this grid stays empty.
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 2;

		JPanel filterPanel = new JPanel(new GridBagLayout());

		JPanel eastPanel = new JPanel(new BorderLayout());

		panel.add(eastPanel, c);

		eastPanel.add(filterPanel, BorderLayout.WEST);

		GridBagConstraints fc = new GridBagConstraints();
		fc.gridy = 0;
		fc.gridx = 0;
		fc.insets = new Insets(4, 4, 4, 4);

		// Both combos are created even when the date filters are not shown, since
		// BuildLoggerTable, the refresh action and the type-filter listener read their selections.
		mMonthCombo = new JComboBox();
		mDaysCombo = new JComboBox();

		mDaysCombo.setRenderer(new JulianDayRenderer());

		mMonthCombo.addItemListener(new FilterItemListener(true));
		mDaysCombo.addItemListener(new FilterItemListener(false));

		// Both start values at -1 show the month and day pickers; any set start value replaces
		// them with a single label.
		boolean dateEnabled = (mProjectStartAt == -1L && mMultiStartAt == -1L);
		if (dateEnabled) {
			JLabel label = new JLabel(Messages.get(mStrBundle, "month") + ":");
			fc.insets = new Insets(4, 2, 4, 2);
			filterPanel.add(label, fc);
			++fc.gridx;
			
			filterPanel.add(mMonthCombo, fc);
			++fc.gridx;

			label = new JLabel(Messages.get(mStrBundle, "current.date"));
			filterPanel.add(label, fc);
			++fc.gridx;

			filterPanel.add(mDaysCombo, fc);
			++fc.gridx;


		}
		else {
			// filtering is for update
			JLabel label = new JLabel(Messages.get("logs.for.update"));
			filterPanel.add(label, fc);
			++fc.gridx;
		}

		
		// BuildTypeFilter returns early once the combo exists, so the type filter is built only
		// once per dialog.
		BuildTypeFilter();
		
		JLabel label = new JLabel(Messages.get("type") + ":");
		filterPanel.add(label, fc);
		++fc.gridx;
		filterPanel.add(mTypeFilter, fc);
		++fc.gridx;
		
		eastPanel.add(GetLogByEmailPanel(), BorderLayout.EAST);
		
		return panel;
	}

	/**
	 * Read-only pane filled from the selected record by DoRefreshDescriptionPanel, the navigation
	 * buttons and the record dialog.
	 */
	private JPanel GetEventDescriptionPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(Messages.get(
				mStrBundle, "event.descr.title")));

		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(4, 4, 4, 4);
		c.gridy = 0;
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 2;
		c.weighty = 2;
		c.gridwidth = 2;

		mEventDescriptTextPane = new JTextPane();
		mEventDescriptTextPane.setEditable(false);
		panel.add(new CustomScrollPane(mEventDescriptTextPane), c);
		return panel;
	}

	/**
	 * Builds the table, its renderers, the comparator and the listeners; returns the bare scroll
	 * pane in single-project mode and a padded panel otherwise.
	 */
	private JComponent GetEventsPanel(boolean forOneProject) {
		mLoggerTableModel = new LoggerTableModel(forOneProject);
		mLoggerTable = new JTable(mLoggerTableModel);

		// disable column reordering
		mLoggerTable.getTableHeader().setReorderingAllowed(false);
		mLoggerTable.setShowVerticalLines(false);
		// set renderer
		LoggerCellRenderer r = new LoggerCellRenderer(forOneProject);
		// Columns 1 and 2 share LoggerCellRenderer; column 3 exists only with the project column.
		// In single-project mode column 2 is the time column, and the renderer shifts its index so
		// it is treated as 3.
		int c = 2;
		mLoggerTable.getColumnModel().getColumn(c).setCellRenderer(r);
		c = 1;
		mLoggerTable.getColumnModel().getColumn(c).setCellRenderer(r);
		if(forOneProject == false){
			c = 3;
			mLoggerTable.getColumnModel().getColumn(c).setCellRenderer(r);
		}
		LoggerTypeCellRenderer t = new LoggerTypeCellRenderer();
		c = 0;
		mLoggerTable.getColumnModel().getColumn(c).setCellRenderer(t);

		// The stored criteria (default 27) is used only in multi-project mode; single-project mode
		// always starts from kSortCriteriaLevel.
		int lastSortCriteria = AbstractApplication.GetApplicationStorage()
		.getInt(kSortByColumn, kSortByColumnDefault);
				
		if(forOneProject == false)
			mComparator = new RecordComparator(lastSortCriteria, kSortCriteriaLevel, kSortCriteriaCount, kSortCriteriaBase);
		else
			mComparator = new RecordComparator(kSortCriteriaLevel, kSortCriteriaLevel, kSortCriteriaCount, kSortCriteriaBase);
		
		// The header renderer draws the sort arrow from mComparator and the header listener
		// changes it, so both rely on the comparator created just above.
		JTableHeader header = mLoggerTable.getTableHeader();
		header.setDefaultRenderer(new HeaderRenderer());
		header.addMouseListener(new HeaderMouseListener());
		
		mLoggerTable.addMouseListener(new TableMouseListener());
		mLoggerTable.getSelectionModel().addListSelectionListener(new SelectionListener());

		// Uses the field rather than the parameter; Init sets both to the same value before
		// BuildUI runs.
		if (mForOneProject == false) {
			AbstractUserInterface.configureTable(mLoggerTable);
		}
		
		CustomScrollPane scrollPane = new CustomScrollPane(mLoggerTable);
		
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		// In multi-project mode the scroll pane is wrapped to get 4-pixel side insets and to fill
		// the upper half of the split pane.
		JPanel panel = null;
		if(forOneProject == false){
			panel = new JPanel(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridy = 0;
			gc.gridx = 0;
			gc.insets = new Insets(0, 4, 0, 4);
			gc.weightx = 2;
			gc.weighty = 2;
			gc.fill = GridBagConstraints.BOTH;
			panel.add(scrollPane, gc);
			return panel;
			
		}
		return scrollPane;
		
		
	}

	class HeaderMouseListener extends MouseAdapter {
		/**
		 * The x position gives a view column, then the model column, since the comparator works on
		 * model indexes. Clicking the current sort column reverses its order; any other column
		 * becomes the sort column.
		 */
		public void mouseClicked(MouseEvent ev) {
			int mClickedColumnIndex = mLoggerTable.getColumnModel()
			.getColumnIndexAtX(ev.getX());
			int modelIndex = mLoggerTable
			.convertColumnIndexToModel(mClickedColumnIndex);
			// A model index of -1 means the click fell outside every column.
			if ((ev.getClickCount() < 1) || (modelIndex == -1)){
				return;
			}
			if(mLoggerTableModel == null){
				return;
			}
			
			int sortBy = mComparator.getSortCriteria();

			if(modelIndex == (mComparator.getColumn(sortBy))){
				mComparator.reverseOrder();
			}
			else
				// update criteria changes order
				mComparator.sortByColumn(modelIndex);

			
			// Repainting the header moves the arrow; the model's own list is then sorted in place
			// before listeners are told the data changed.
			mLoggerTable.getTableHeader().repaint();
			
			// get the model/data
			AbstractList model = mLoggerTableModel.GetData();
			
			// sort the model
			Collections.sort(model, mComparator);
			// refresh the table with the newly sorted model
			mLoggerTableModel.fireTableDataChanged();
		}
	}
	/**
	 * Opens the record dialog on a left double click, shows the context menu for other buttons
	 */
	class TableMouseListener extends MouseAdapter {
		/**
		 * On a double left-click, previous and next in the record dialog are enabled from the row
		 * position; in a 10-row table row 9 disables next and row 0 disables previous. With no
		 * selection GetRow(-1) returns null, and RefreshDialog then leaves the labels as they
		 * were.
		 */
		public void mouseClicked(MouseEvent e) {
			boolean leftMouseButton = e.getButton() == MouseEvent.BUTTON1;
			if (leftMouseButton) {
				boolean doubleClick = e.getClickCount() > 1;
				if (doubleClick) {
					int row = mLoggerTable.getSelectedRow();
					LogRecord rd = mLoggerTableModel.GetRow(row);
					if (row == (mLoggerTable.getRowCount() - 1))
						mRecordDialog.EnableNextButton(false);
					else
						mRecordDialog.EnableNextButton(true);

					if (row == 0)
						mRecordDialog.EnablePreviousButton(false);
					else
						mRecordDialog.EnablePreviousButton(true);

					DisplayRecordInfo(rd);

				} // dclick ends
			} else { // other mouse buttons
				// Any other button first selects the row under the pointer; with no row there (-1)
				// no menu is shown. The refresh entry is offered only in multi-project mode.
				int row = mLoggerTable.rowAtPoint(e.getPoint());
				mLoggerTable.changeSelection(row, 0, false, false);

				if (row == -1)
					return;

				JComponent object = (JComponent) e.getSource();
				JPopupMenu popup = new JPopupMenu();
				popup.add(new DisplayLogRecordAction());
				if (mForOneProject == false)
					popup.add(new RefreshAction());
				Point p = e.getPoint();
				popup.show(object, (int) p.getX(), (int) p.getY());
			}
		}
	}

	/**
	 * Keeps the description pane in step with the table selection, including selections made by
	 * the navigation buttons and by the record dialog through ScrollTableToRow.
	 */
	class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			DoRefreshDescriptionPanel();
		}
	}

	/**
	 * The help button sits left and only in multi-project mode; a help setup failure is logged at
	 * INFO and the button is still added. The arrows and the close button sit right.
	 */
	private JPanel GetButtonsPanel(boolean forOneProject) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(8, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 2;

		if (forOneProject == false) {
			JPanel lPanel = new JPanel(new BorderLayout());

			mHelpButton = new JButton(Messages.get(mStrBundle, "button.help"));
			try {
				mHelpDialog.enableButtonHelp("applicationlogger",
						mHelpButton);
			} catch (Exception ex) {
				AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage(), ex);
			}
			
			lPanel.add(mHelpButton, BorderLayout.WEST);
			panel.add(lPanel, c);
		}
		
		// The arrows move the table selection by one row through DoNavButtonAction.
		final URL upArrow = ClassLoader.getSystemResource("com/evdevel/ui/uparrow.png");
		mUpButton = CreateNavButton(new ImageIcon(upArrow), new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				DoNavButtonAction(true);
			}
		});
		JPanel p = new JPanel(new FlowLayout());
		p.add(mUpButton);
		final URL downArrow = ClassLoader.getSystemResource("com/evdevel/ui/downarrow.png");
		mDownButton = CreateNavButton(new ImageIcon(downArrow), new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				DoNavButtonAction(false);
			}
		});
		p.add(mDownButton);
		
		p.add(Box.createGlue());
		
		if (forOneProject == false) {
			mOkButton = new JButton(Messages.get(mStrBundle, "button.close"));
			mOkButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DoClose();
				}
			});
			p.add(mOkButton);
		}
		
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(p, BorderLayout.EAST);
		
		panel.add(p2, c);
		return panel;
	}


	/**
	 * Clears the description before hiding so a later Show starts empty, then stores the
	 * preferences.
	 */
	private void DoClose() {
		mEventDescriptTextPane.setText("");
		setVisible(false);
		SavePrefs();
	}
	
	
	/**
	 * Up moves to the previous row, down to the next; nothing happens with no selection or at an
	 * edge, e.g. with 5 rows and row 4 selected, down does nothing.
	 */
	private void DoNavButtonAction(boolean up) {
		int row = mLoggerTable.getSelectedRow();

		if(up == false){
			if(row == mLoggerTable.getRowCount() - 1 || row == -1){
				return;
			}
			row++;
		}
		else {
			if(row == 0 || row == -1){
				return;
			}
			row--;
		}
		LogRecord rd = mLoggerTableModel.GetRow(row);
		if(rd != null){
			// The description is set here as well as by the selection listener that
			// ScrollTableToRow triggers.
			ScrollTableToRow(row);
			mEventDescriptTextPane.setText(rd.getDescription());
		}
	}
	
	/**
	 * Scrolls the row into view and makes it the single selected row, which fires
	 * SelectionListener.
	 */
	private void ScrollTableToRow(int row) {
		Rectangle rect = mLoggerTable.getCellRect(row, 0, true);
		if(rect != null){
			mLoggerTable.scrollRectToVisible(rect);
			mLoggerTable.setRowSelectionInterval(row, row);
		}
	}
	
	/**
	 * Setting minimum, maximum and preferred size all to 24 by 22 keeps the layout from resizing
	 * the arrow buttons.
	 */
	private JButton CreateNavButton(ImageIcon arrow, ActionListener listener){
		JButton button = new JButton(arrow);
		button.setIconTextGap(0);
		button.setMinimumSize(new Dimension(24, 22));
		button.setMaximumSize(new Dimension(24, 22));
		button.setPreferredSize(new Dimension(24, 22));
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Persists selected options
	 */
	private void SavePrefs() {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		// Any exception in this block is swallowed, so the sort criteria, widths, checkbox, size
		// and splitter below are stored regardless.
		try {
			int int_val = Integer.parseInt( (String) mMonthCombo
					.getSelectedItem());
			storage.setInt(kSelMonth, int_val);
			int_val = Integer.parseInt( (String) mDaysCombo.getSelectedItem());
			storage.setInt(kSelMonth, int_val);
		} catch (Exception ex) {}

		// Stored so the next multi-project dialog starts with the same sort column and order.
		int lastSortCriteria = mComparator.getSortCriteria();
		
		storage.setInt(kSortByColumn, lastSortCriteria);

		JTableHeader header = mLoggerTable.getTableHeader();
		int nColumns = header.getColumnModel().getColumnCount();
		// Each width is stored under the model index i, looked up through its view position; with
		// reordering disabled the two indexes are equal.
		for (int i = 0; i < nColumns; ++i) {
			int viewIndex = mLoggerTable.convertColumnIndexToView(i);
			TableColumn column = header.getColumnModel().getColumn(viewIndex);
			storage.setInt(kColumnWidth + i, column.getWidth());
		}

		storage.setBoolean("LogSendByEmail", mLogByEmailCheck.isSelected());

		// dimensions

		Dimension size = getSize();
		storage.setInt(kWindowWidth, size.width);
		storage.setInt(kWindowHeight, size.height);

		// remember splitter location
		if (mSplitPane != null){
			storage.setInt(kSplitterLocation, mSplitPane.getDividerLocation());
		}
	}

	/**
	 * Restores the checkbox and matches Edit to it, then the column widths, then fills the
	 * filters, which starts the first read and shows the dialog.
	 */
	private void InitAndDisplay() {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();

		boolean val = storage.getBoolean("LogSendByEmail", false);
		mLogByEmailCheck.setSelected(val);
		mEditLogEmailsButton.setEnabled(mLogByEmailCheck.isSelected());

		JTableHeader header = mLoggerTable.getTableHeader();
		int nColumns = header.getColumnModel().getColumnCount();
		for (int i = 0; i < nColumns; ++i) {
			// set column width
			String key = kColumnWidth + i;
			// A missing width reads as 0; TableColumn.setPreferredWidth clamps it to the column's
			// minimum width.
			int width = storage.getInt(key, 0);
			TableColumn column = header.getColumnModel().getColumn(i);
			column.setPreferredWidth(width);
		}
		BuildLoggerTableAndDisplay();
	}

	/**
	 * Fill combo box with content 
	 */
	private synchronized void FillMonths(boolean suppressFilterSelection) {
		
		// Adding the first item to an empty combo selects it and removeAllItems deselects, and
		// both fire item events; with suppressFilterSelection true these are ignored through
		// mTriggerSelection, with false they run FillDaysCombo and then a table read.
		if (suppressFilterSelection)
			mTriggerSelection = false;
		
		InitMonths();
		
		// Months are listed newest first after the "all" entry, which is taken out of the sorted
		// keys and added at the top.
		Set set = mYearMonthToDay.keySet();
		ArrayList temp  = new ArrayList();
		temp.addAll(set);
		temp.remove(kAllYearsAndMonths);
		Collections.sort(temp, new MonthComparator());
		
		YearMonth current = (YearMonth)mMonthCombo.getSelectedItem();
		
		mMonthCombo.removeAllItems(); 
		
		mMonthCombo.addItem(kAllYearsAndMonths);
		int item_count = temp.size();
		for (int i = 0; i < item_count; ++i )
			mMonthCombo.addItem(temp.get(i));
		
		// The previous selection is put back after the refill; a month no longer present leaves
		// the "all" entry, selected by the first add.
		if (current != null)
			mMonthCombo.setSelectedItem(current);
		
		if (suppressFilterSelection)
			mTriggerSelection = true;
	}
	
	/**
	 * Fills the days combo with the logged days of the selected month
	 * @param selectedMonth
	 */
	private synchronized void FillDaysCombo(YearMonth selectedMonth){
			
		// Rebuilds the day list for one month: the "all" day first, then that month's days newest
		// first. For kAllYearsAndMonths every logged day is listed.
		Object previousSelected = null;
		previousSelected = mDaysCombo.getSelectedItem();
		mDaysCombo.removeAllItems();
		mDaysCombo.addItem(kAllDay);

		ArrayList daysPerMonth = (ArrayList)mYearMonthToDay.get(selectedMonth);
				
		if (daysPerMonth != null) {
			// The list stored in mYearMonthToDay is sorted in place, so later calls find it
			// already ordered.
			Collections.sort(daysPerMonth, new DayComparator());
			int item_count = daysPerMonth.size();
			for (int i = 0; i < item_count; ++i)
				mDaysCombo.addItem(daysPerMonth.get(i));
		}
		
		// The previous day is put back when it is among the new items.
		if (previousSelected != null)
			mDaysCombo.setSelectedItem(previousSelected);
	}
	
	
	/**
	 * FillMonths(false) lets the combo events through: selecting the first month entry fills the
	 * days, and selecting the first day starts BuildLoggerTable; then the dialog is shown.
	 */
	private void BuildLoggerTableAndDisplay() {
		FillMonths(false);
		setVisible(true);
	}

	/**
	 * Reads without showing the dialog afterwards; all calls in this class use this overload.
	 */
	private void BuildLoggerTable(YearMonth yearMonth, JulianDay jd) {
		this.BuildLoggerTable(yearMonth, false, jd);
	}
	
	final private void BuildLoggerTable(YearMonth yearMonth, final boolean showAfterRead, final JulianDay jd) {
		// LogReader.open takes the project name set by SetProjectName; if it returns null, neither
		// the read nor the progress task starts.
		final LogReader reader = LogReader.open(mProjectName);

		// The type filter is read here on the calling thread, before the tasks start, and its
		// value (-1 for all, or 0, 1, 2) is passed to the reader.
		FilterItem filterItem = (FilterItem)mTypeFilter.getSelectedItem();
		final int filterType = filterItem.getType();
		
		if (reader == null)
			return;

		new BackgroundTask() {
			public void run() {
				// Holding the static lock keeps two reads from clearing and filling mResults at
				// the same time.
				synchronized (mRefreshLock) {
					// results container																			
					if (mResults == null)
						mResults = new ArrayList();
					else
						mResults.clear();

					try {
						// read the matching records into the results container
						reader.read(mResults, yearMonth.year, yearMonth.month, mProjectStartAt, mMultiStartAt, jd, filterType);
					} catch (Exception iox) {
						AbstractApplication.log(Level.INFO, iox.getMessage(), iox);
						// -2 marks a failed read
						reader.setState(-2);
					}
					finally{
						// A canceled read leaves the table unchanged and also skips showAfterRead.
						if (reader.isCanceled()) 
							return;
						
						// UpdateModel runs while the lock is held, so its sort of mResults cannot
						// overlap the next read's clear.
						UpdateModel();
					}
				}
				if (showAfterRead)
					setVisible(true);
			} // run ends
		}.start();

		// Runs alongside the read at lowest priority, polling the reader until it finishes, fails
		// or is canceled.
		new BackgroundTask() {
			public void run() {
				setPriority(Thread.MIN_PRIORITY);
				TryDisplayProgress(reader);
			}

		}.start();
	}

	/**
	 * Update the model with (fresh) data
	 */
	private void UpdateModel() {

		// Sorting happens on the reading thread. Off the event thread a copy is handed to
		// invokeLater, because mResults is cleared by the next read, possibly before the posted
		// update runs; on the event thread the model takes the list directly and SetData copies it
		// anyway.
		mComparator.setForOneProject(mForOneProject);
		Collections.sort(mResults, mComparator);
		
		if (EventQueue.isDispatchThread()) {
			mLoggerTableModel.SetData(mResults);
			mLoggerTableModel.fireTableDataChanged();
		} else {
			final ArrayList snapshot = new ArrayList(mResults);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mLoggerTableModel.SetData(snapshot);
					mLoggerTableModel.fireTableDataChanged();
				}
			});
		}
	}

	/**
	 * @param reader
	 * @return FALSE if the read was canceled and/or a message was displayed
	 */
	@SuppressWarnings("boxing")
	private boolean TryDisplayProgress(LogReader reader) {
		// Polls the reader in a tight loop until progress reaches the total or an end state;
		// nothing is shown during the first 2500 ms, so a fast read finishes without a dialog.
		ProgressDialog dlg = CreateProgressMonitor();
		long startedMillis = Calendar.getInstance().getTimeInMillis();
		boolean displayed = false;
		int max = -1;
		String totalString = null;

		for (int position = reader.getProgress(); position < reader.getTotal();) {
			// -2 is the failed read state, -3 ends the read as well
			if(position == -2 || position == -3)
				break;
			
			if (!displayed) {
				long milliseconds = Calendar.getInstance().getTimeInMillis() - startedMillis;
				displayed = milliseconds > kProgressDisplayTime;
			}

			if (!displayed) {
				position = reader.getProgress();
				continue;
			}

			int threadPosition = reader.getProgress();

			// The total can change during a read, so its text form is rebuilt whenever it differs
			// from the last value seen.
			if (max != reader.getTotal()) {
				max = reader.getTotal();
				totalString = String.valueOf(max);
			}

			int threadTotal = 0;
			// Percent is progress times 100 over the total, e.g. 250 of 1000 gives 25; -1 marks a
			// read that has not advanced yet, and 0 is used while the total is not above 0.
			if (max > 0) {
				if(threadPosition == 0)
					threadTotal = -1;
				else
					threadTotal = reader.getProgress() * 100 / max;
			}
			SetProgress(dlg, position, threadPosition, threadTotal, totalString);

			// The dialog opens on the first displayed pass unless the reader was already canceled.
			if (!reader.isCanceled()) {
				if (!dlg.isVisible()) {
					dlg.setVisible(true);
				}
			}

			dlg.repaint();
			// Cancel in the progress dialog hides it and cancels the reader, which makes the read
			// task skip its model update.
			if (dlg.isCanceled()) {
				dlg.setVisible(false);
				reader.cancel();
				break;
			}
			position = reader.getProgress();
		} // for ends
		
		// A failed read shows an error box, cancels the reader and returns false; otherwise the
		// result is true unless the read was canceled.
		if(reader.getProgress() == -2){
			dlg.dispose();
			JOptionPane.showMessageDialog(this, Messages.get(mStrBundle, "event.log.error"), Messages.get(mStrBundle, "error"), JOptionPane.ERROR_MESSAGE);
			reader.cancel();
			dlg.dispose();
			return false;
		}
		
		dlg.dispose();
		return !reader.isCanceled();
	}

	@SuppressWarnings("boxing")
	private void SetProgress(ProgressDialog dlg, int position, int threadPosition, int threadTotal, String total) {
		// With position -1 only a wait message and the percent are shown; otherwise the loading
		// message gets the row position, the total and the percent, e.g. 250, "1000" and 25.
		int percent = 0;
		if(position != -1){
			String sPosition = String.valueOf(threadPosition);
			String sPercent = String.valueOf(threadTotal);
			percent = threadTotal;

			SetProgress(dlg, percent, Messages.get(mStrBundle, "event.log.loading", sPosition, total,
					sPercent));
		}
		else{
			percent = threadTotal;
			SetProgress(dlg,  percent, Messages.get(mStrBundle, "reg.send.wait"));
		}
	}

	private void SetProgress(ProgressDialog dlg, int progress, String message) {
		dlg.setProgress(progress);
		dlg.setMessage(message);
	}

	private ProgressDialog CreateProgressMonitor() {
		String title = Messages.get(mStrBundle, "event.logger.start.loading");

		ProgressDialog dlg = null;
		// The progress dialog is parented to this dialog once it is visible, otherwise to the
		// window that opened it, using the Frame or Dialog constructor to match.
		Window frame = mParent;
		if (LoggerDialog.this.isVisible())
			frame = LoggerDialog.this;

		if (frame instanceof Frame)
			dlg = new ProgressDialog((Frame) frame, title, false, AbstractApplication.GetResourceBundle());
		else
			dlg = new ProgressDialog((Dialog) frame, title, false, AbstractApplication.GetResourceBundle());

		dlg.setMessage("");
		dlg.setNote("");

		return dlg;
	}

	/**
	 * The record dialog shows the record set last; RefreshDialog leaves the fields as they were
	 * for null.
	 */
	private void DisplayRecordInfo(LogRecord rec) {
		mRecordDialog.SetLoggerRecord(rec);
		mRecordDialog.Show();
	}

	@SuppressWarnings("boxing")
	private void InitMonths() {
		// The map is built once per dialog instance; later calls reuse it even if more days have
		// been logged since.
		if(mYearMonthToDay != null) {
			return;
		}
		
		// Clearing the shared static list before refilling keeps days from being added twice when
		// another instance builds its map.
		kAllYearAndMonthsDays.clear();

		mYearMonthToDay = new HashMap();
		mYearMonthToDay.put(kAllYearsAndMonths, kAllYearAndMonthsDays); // keys -> years/months; values -> days, each with the corresponding year/month
		ArrayList logDays;
		JulianDay day;
		// If storage cannot supply the days, the map keeps only the "all" key, so both combos list
		// just their "all" entries.
		try {
			logDays = AbstractApplication.GetApplicationStorage().getLogDays();
		} catch (Exception x) {
			return;
		}
		
		for (int i = 0, size = logDays.size(); i < size; ++i) {
				
			// INIT
			int jDay = Integer.parseInt( (String) logDays.get(i));
			day = new JulianDay(jDay);
			GregorianCalendar gCal = day.GetGregorianCalendar();
			int year = gCal.get(Calendar.YEAR);
			int month = gCal.get(Calendar.MONTH);
			YearMonth temp = new YearMonth(year, month);
			
			// group the day under its year/month
			ArrayList daysPerMonth = (ArrayList)mYearMonthToDay.get(temp);
			if (daysPerMonth == null) {
				daysPerMonth = new ArrayList();
				mYearMonthToDay.put(temp, daysPerMonth);
			} 
			daysPerMonth.add(day);
			kAllYearAndMonthsDays.add(day);

		}
	}

	/**
	 * Item types -1, 2, 1 and 0 go to LogReader.read as the filter; their icons match those
	 * GetEventIcon gives types 2 and 1, with 0 shown as info.
	 */
	private void BuildTypeFilter() {
		if (mTypeFilter != null)
			return;
		mTypeFilter = new JComboBox();
		String all = Messages.get("kw.analysis.all");
		String error = Messages.get("error");
		String warn = Messages.get("warning");
		String info = Messages.get("event.log.type.Info");
		FilterItem item = new FilterItem(-1, all, kAllIcon);
		mTypeFilter.addItem(item);
		item = new FilterItem(2, error, kErrorIcon);
		mTypeFilter.addItem(item);
		item = new FilterItem(1, warn, kWarningIcon);
		mTypeFilter.addItem(item);
		item = new FilterItem(0, info, kInfoIcon);
		mTypeFilter.addItem(item);
		mTypeFilter.setRenderer(new TypeFilterRenderer());
		// Any selection change rereads the table with the current month and day; this listener
		// does not check mTriggerSelection.
		mTypeFilter.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				YearMonth yearMonth = (YearMonth) LoggerDialog.this.mMonthCombo.getSelectedItem();
				JulianDay jd = (JulianDay) mDaysCombo.getSelectedItem();
				BuildLoggerTable(yearMonth, jd);
			}
			
		});
	}

	/**
	 * Draws each FilterItem with its own label and icon rather than its toString text.
	 */
	class TypeFilterRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean hasFocus) {

			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			FilterItem item = (FilterItem) value;
			setText(item.getLabel());
			setIcon(item.getIcon());
			return comp;
		}
	}
	
	/**
	 * Orders days newest first: the result is positive when day2 is later, e.g. 100 against 105
	 * gives 5, so 105 comes first.
	 */
	static class DayComparator implements Comparator{

		public int compareDays(JulianDay day1, JulianDay day2) {
			return day2.GetJulianDay() - day1.GetJulianDay();
		}

		public int compare(Object o1, Object o2) {
			return compareDays((JulianDay) o1, (JulianDay) o2);
		}
	}
		
	/**
	 * Orders months newest first, by year and then by zero-based month.
	 */
	static class MonthComparator implements Comparator
	{
		public int compareMonths(YearMonth m1, YearMonth m2) {
			if (m1.year != m2.year)
				return m2.year - m1.year;
			else
				return m2.month - m1.month;
		}

		public int compare(Object o1, Object o2) {
			return compareMonths( (YearMonth) o1, (YearMonth) o2);
		}

	}

	/**
	 * Only the sentinel with day -1 gets the "all" label; other days keep the default text from
	 * toString.
	 */
	static class JulianDayRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean hasFocus) {
			
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			if (((JulianDay) value).mDay == -1)
				setText(Messages.get("kw.analysis.all"));
			return comp;
		}
	}

	/**
	 * Key of mYearMonthToDay and item type of the month combo; equal year and month mean equal
	 * keys.
	 */
	static class YearMonth {
		public YearMonth(int y, int M) {
			year = y;
			month = M;
		}

		private int year;
		private int month;

		/**
		 * Year 0 with month -1 is the "all" sentinel; any other value shows the localized month
		 * from a key such as "scheduler.update.monthly.mar" for month 2, followed by the year.
		 */
		public String toString() {
			if ((this.year == 0) && (this.month == -1))
				return Messages.get("kw.analysis.all");
			else
				return Messages.get("scheduler.update.monthly." + monthAbbreviation(month)) + " - " + year;
		}

		/**
		 * Maps zero-based Calendar months 0 to 11 to the key suffix; any other value gives null.
		 */
		private String monthAbbreviation(int month) {
			switch (month) 	{
				case 0:
					return "jan";
				case 1:
					return "feb";
				case 2:
					return "mar";
				case 3:
					return "apr";
				case 4:
					return "may";
				case 5:
					return "jun";
				case 6:
					return "jul";
				case 7:
					return "aug";
				case 8:
					return "sep";
				case 9:
					return "oct";
				case 10:
					return "nov";
				case 11:
					return "dec";
				default:
					return null;

			}

		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof YearMonth))
				return false;
			else {
				YearMonth yearMonth = (YearMonth) obj;
				return ((yearMonth.year == this.year) && (yearMonth.month == this.month));
			}
		}

		/**
		 * Hashes the display text; equal year and month give the same text, so the hash agrees
		 * with equals.
		 */
		@Override
		public int hashCode() {
			return ((this.toString()).hashCode());
		}

	}

	/**
	 * Compares two numeric strings in descending order; if either fails to parse, the two count as
	 * equal.
	 */
	static class TextNumberComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			try {
				int i1 = Integer.parseInt((String) o1);
				int i2 = Integer.parseInt((String) o2);
				return i2 - i1;
			} catch (Exception ex) {
				return 0;
			}
		}

	}

	/**
	 * Table model backed by its own list of LogRecord rows; its column layout is fixed by the
	 * single- or multi-project flag given at construction.
	 */
	class LoggerTableModel extends AbstractTableModel {
		private AbstractList mData;
		private boolean mForOneProjectB;

		@SuppressWarnings("unchecked")
		public LoggerTableModel(boolean forOneProject) {
			super();
			mForOneProjectB = forOneProject;
			mData = new ArrayList();
		}

		/**
		 * Copies the given rows into the model's list rather than keeping the caller's list, so
		 * the reader can reuse its buffer; null leaves the model empty. Callers fire the change
		 * event themselves.
		 */
		public synchronized void SetData(AbstractList vd) {
			mData.clear();
			if (vd != null) {
				mData.addAll(vd);
			}
		}

		public int getColumnCount() {
			if(mForOneProjectB == false)
				return kColumnName.length;
			return kWithoutPrjColumnName.length;
		}

		public int getRowCount() {
			return mData.size();
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			if(mForOneProjectB == false)
				return kColumnClass[columnIndex];

			return kWithoutPrjColumnClass[columnIndex];
		}

		public Object getValueAt(int row, int col) {
			Object result = null;
			LogRecord r = (LogRecord) mData.get(row);

			// Type and source are returned as text from IntegerUtils, time as the raw Long that
			// LoggerCellRenderer formats as a date.
			if(mForOneProjectB == false){
				switch (col) {
				case 0:
					result = IntegerUtils.toText(r.type);
					break;
				case 1:
					result = IntegerUtils.toText(r.source);
					break;
				case 2:
					result = r.projectName;
					break;
				case 3:
					result = r.time;
					break;
			}
		}else { // for one project the project name column is left out
				switch (col) {
				case 0:
					result = IntegerUtils.toText(r.type);
					break;
				case 1:
					result = IntegerUtils.toText(r.source);
					break;
				case 2:
					result = r.time;
					break;
				}
			}	
			return result;
		}

		public void setValueAt(Object value, int row, int col) {
		}

		public String getColumnName(int col) {
			if(mForOneProjectB == false)
				return Messages.get(mStrBundle, kColumnName[col]);

			return Messages.get(mStrBundle, kWithoutPrjColumnName[col]);
		}

		/**
		 * @param row
		 * @return object at row. On error returns null.
		 */
		public LogRecord GetRow(int row) {
			// Any index outside the list, such as -1 when nothing is selected, returns null
			// instead of throwing.
			try {
				return (LogRecord) mData.get(row);
			} catch (Exception ex) {
			}
			return null;
		}

		/**
		 * Returns the live list, not a copy; HeaderMouseListener sorts it in place.
		 */
		public AbstractList GetData() {
			return mData;
		}
	}

	/**
	 * One instance renders several columns, so alignment and colors are reset on each call before
	 * the per-column settings.
	 */
	class LoggerCellRenderer extends DefaultTableCellRenderer {

		private boolean mForOneProjectB;
		
		public LoggerCellRenderer(boolean forOneProject) {
			mForOneProjectB = forOneProject;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			this.setHorizontalAlignment(JLabel.CENTER);
			
			int columnIndex = column;
			
			// In single-project mode view column 2 holds the time, so shifting by one lets the
			// time check below use 3 in both modes.
			if(mForOneProjectB == true)
				columnIndex++;
			
			if (isSelected == false) {
				this.setForeground(mLoggerTable.getForeground());
				this.setBackground(mLoggerTable.getBackground());
			} else {
				this.setForeground(mLoggerTable.getSelectionForeground());
				this.setBackground(mLoggerTable.getSelectionBackground());
			}
			
			
			
			LogRecord log = mLoggerTableModel.GetRow(row);
			
			// Selected rows get plain text; unselected ones use HTML with the time in gray and
			// non-breaking spaces around the dash.
			if(columnIndex == 3){ // date and time column
				long millis = ((Long)value);
				Date date = new Date(millis);
				
				if(isSelected == true)
					setText(AbstractApplication.GetDateFormatter().formatDate(date) + " - " + AbstractApplication.GetDateFormatter().formatTime(date));
				else
					setText("<html>" + AbstractApplication.GetDateFormatter().formatDate(date) + "&nbsp;-&nbsp;<font color=gray>" +
						AbstractApplication.GetDateFormatter().formatTime(date) + "</font></html>");
				
				return this;
			}

			// Column 1 is the source in both modes; column 2 is the project name only in
			// multi-project mode.
			if (column == 1) {
				setText(log.getSourceText());
				this.setHorizontalAlignment(JLabel.LEFT);
				return this;
			}
			
			if (mForOneProjectB == false && column == 2) {
				setText(log.projectName);
				this.setHorizontalAlignment(JLabel.LEFT);
				return this;
			}
			return this;
		}
	}

	/**
	 * Paints the type column as an icon label and a text label in separate panels; every part is
	 * opaque so the background colors set here fill the whole cell.
	 */
	class LoggerTypeCellRenderer extends JPanel implements TableCellRenderer {
		private JLabel mTypeIconLabel;
		private JLabel mTypeTextLabel;
		private JPanel mTypeIconPanel, mTypeTextPanel;

		public LoggerTypeCellRenderer() {

			this.setLayout(new GridBagLayout());

			mTypeTextPanel = new JPanel(new GridBagLayout());
			mTypeIconPanel = new JPanel(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.insets = new Insets(0, 0, 0, 4);
			c.anchor = GridBagConstraints.WEST;
			this.add(mTypeIconPanel, c);
			c.gridx = 1;
			c.weightx = 2;
			this.add(mTypeTextPanel, c);

			GridBagConstraints lc = new GridBagConstraints();
			mTypeIconLabel = new JLabel();
			lc.gridy = 0;
			lc.gridx = 0;
			lc.insets = new Insets(0, 0, 0, 0);
			lc.anchor = GridBagConstraints.WEST;
			mTypeIconPanel.add(mTypeIconLabel, lc);

			mTypeTextLabel = new JLabel();

			mTypeTextPanel.add(mTypeTextLabel, lc);

			SetSelectionColor(Color.WHITE);
			mTypeIconLabel.setOpaque(true);
			mTypeTextLabel.setOpaque(true);
			this.setOpaque(true);

			mTypeIconPanel.setOpaque(true);
			mTypeTextPanel.setOpaque(true);
		}

		public void SetSelectionColor(Color c) {
			mTypeIconLabel.setBackground(c);
			mTypeTextLabel.setBackground(c);
			this.setBackground(c);
			mTypeIconPanel.setBackground(c);
			mTypeTextPanel.setBackground(c);
		}

		public void SetIcon(ImageIcon icon) {
			mTypeIconLabel.setIcon(icon);
			mTypeIconLabel.setHorizontalAlignment(JLabel.LEFT);
		}

		public void SetText(String text) {
			mTypeTextLabel.setText(text);
			mTypeTextLabel.setHorizontalAlignment(JLabel.LEFT);
		}

		public void SetTextColor(Color c) {
			mTypeIconLabel.setForeground(c);
			mTypeTextLabel.setForeground(c);
			this.setForeground(c);
			mTypeIconPanel.setForeground(c);
			mTypeTextPanel.setForeground(c);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value == null)
				return this;

			// Unselected cells are black on white; selected ones borrow the selection colors of a
			// new JTextField, that is, the look and feel's text selection colors.
			if (isSelected == false) {
				SetTextColor(Color.BLACK);
				SetSelectionColor(Color.WHITE);
			} else {
				JTextField textField = new JTextField();
				SetTextColor(textField.getSelectedTextColor());
				SetSelectionColor(textField.getSelectionColor());
			}

			LogRecord rec = mLoggerTableModel.GetRow(row);

			if (column == 0) {
				SetText(rec.getTypeText());
				SetIcon(GetEventIcon(rec.type));
				return this;
			}

			return this;
		}

		/**
		 * Type 1 gives the warning icon, 2 the error icon, and any other type the info icon.
		 */
		private ImageIcon GetEventIcon(int type) {
			switch (type) {
				case 1:
					return kWarningIcon;
				case 2:
					return kErrorIcon;
			}
			return kInfoIcon;
		}

	}

	/**
	 * Item listener for combo box filter
	 */
	class FilterItemListener implements ItemListener
	{
		private boolean isMonth;

		public FilterItemListener(boolean isMonth) {
			this.isMonth = isMonth;
		}

		/**
		 * Runs for every item event, deselect and select alike, unless FillMonths has switched
		 * mTriggerSelection off. A month change only refills the days; the day selection that
		 * results starts the read.
		 */
		public void itemStateChanged(ItemEvent e) {

			if (mTriggerSelection == false)
				return;

			YearMonth yearMonth = (YearMonth) mMonthCombo.getSelectedItem();

			if (this.isMonth)
				FillDaysCombo( (YearMonth) mMonthCombo.getSelectedItem());
			else
				BuildLoggerTable(yearMonth, (JulianDay) mDaysCombo.getSelectedItem());

		}

	}

	/**
	 * One entry of the type combo: the filter value passed to LogReader.read, plus its label and
	 * icon.
	 */
	class FilterItem
	{
		private int	type;
		private String label;
		private ImageIcon icon;
		
		public FilterItem(int type, String label, ImageIcon icon) {
			this.type = type;
			this.label = label;
			this.icon = icon;
		}

		public int getType() {
			return type;
		}
		
		public String getLabel() {
			return label;
		}
		
		public ImageIcon getIcon() {
			return icon;
		}
	}
	
	class HeaderRenderer extends DefaultTableCellRenderer {

		public HeaderRenderer() {
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(JLabel.LEFT);
		}

		/**
		 * The arrow goes only on the header of the model column the comparator sorts by: an order
		 * value below 4 shows the up icon, any other the down icon.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {

			if (table != null) {
				JTableHeader header = table.getTableHeader();

				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());

					Font font = header.getFont();

					int order = mComparator.getSortCriteria();
					if(table.convertColumnIndexToModel(colIndex) == mComparator.getColumn(order))
						setIcon(mComparator.getOrder(order) < kSortCriteriaCount ? AbstractUserInterface.getUpIcon(): AbstractUserInterface.getDownIcon());
					else
						setIcon(null);
					

					setFont(font);
					
				}
			}

			setText((value == null) ? "" : value.toString());

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return this;
		}

	}
	
	/**
	 * Context menu entry that does what a double-click does: sets previous and next from the row
	 * position and opens the record dialog.
	 */
	class DisplayLogRecordAction extends AbstractAction {
		public DisplayLogRecordAction() {
			super();
			String perform = Messages.get(mStrBundle, "event.log.display.record");
			putValue(NAME, perform);

		}

		public void actionPerformed(ActionEvent e) {
			// get log record at row
			int row = mLoggerTable.getSelectedRow();
			LogRecord r = mLoggerTableModel.GetRow(row);

			if (mRecordDialog != null) {
				if (row == (mLoggerTable.getRowCount() - 1))
					mRecordDialog.EnableNextButton(false);
				else
					mRecordDialog.EnableNextButton(true);
			
				// enable or not previous button
				if (row == 0)
					mRecordDialog.EnablePreviousButton(false);
				else
					mRecordDialog.EnablePreviousButton(true);
			}
			
			DisplayRecordInfo(r);
		}

	}
	
	/**
	 * Rereads the log for the current month and day selection.
	 */
	class RefreshAction extends AbstractAction {
		RefreshAction() {
			super();
			String perform = Messages.get(mStrBundle, "event.log.refresh.record");
			putValue(NAME, perform);
		}

		public void actionPerformed(ActionEvent e) {
			YearMonth yearMonth = (YearMonth) LoggerDialog.this.mMonthCombo.getSelectedItem();
			JulianDay jd = (JulianDay) LoggerDialog.this.mDaysCombo.getSelectedItem();
			LoggerDialog.this.BuildLoggerTable(yearMonth, jd);
		}
	}
	
	/**
	 * Detail view of one LogRecord with copy and previous/next stepping; stepping moves the
	 * selection in the outer table, so the outer description pane follows.
	 */
	class LoggerRecordDialog extends EscapeDialog {

		private JDialog mDlgParent;
		private JPanel mDialogPane;

		private LogRecord mLoggerRecord;

		private JLabel mEventDateLbl;
		private JLabel mEventDateValLbl;
		private JLabel mEventTimeLbl;
		private JLabel mEventTimeValLbl;
		private JLabel mEventTypeLbl;
		private JLabel mEventTypeValLbl;
		private JLabel mEventSourceLbl;
		private JLabel mEventSourceValLbl;
		private JLabel mProjectNameLabel;
		private JLabel mProjectNameValLabel;
		private JTextPane mDescriptionTextPane;
		private JButton mPrevRecButton;
		private JButton mNextRecButton;
		private JButton mCopyButton;
		private JButton mCloseButton;

		public LoggerRecordDialog(JDialog parent) {
			super(parent, true);
			mStrBundle = AbstractApplication.GetResourceBundle();
			mDlgParent = parent;
			try {
				mDialogPane = (JPanel) this.getContentPane();
				setTitle(Messages.get(mStrBundle, "events.viewer.title"));
				BuildUI();
			} catch (Exception ex) {
				AbstractApplication.log(Level.SEVERE, ex.getMessage(), ex);
			}

		}

		/**
		 * Fills the labels before packing so the layout sees the current text, then applies the
		 * fixed size.
		 */
		public void Show() {
			RefreshDialog();
			SetDialog();
			setVisible(true);

		}

		public void SetLoggerRecord(LogRecord rd) {
			mLoggerRecord = rd;
		}

		public void EnableNextButton(boolean val) {
			mNextRecButton.setEnabled(val);
		}

		public void EnablePreviousButton(boolean val) {
			mPrevRecButton.setEnabled(val);
		}

		/**
		 * A null record leaves every field as it was. The description is mirrored into the outer
		 * description pane when that pane exists.
		 */
		private void RefreshDialog() {
			if (mLoggerRecord == null)
				return;

			SetDateValue(mLoggerRecord.getDate());
			SetTimeValue(mLoggerRecord.getTime());
			SetTypeValue(mLoggerRecord.getTypeText());
			SetSourceValue(mLoggerRecord.getSourceText());
			SetProjectNameText(mLoggerRecord.projectName);

			String text = mLoggerRecord.description;
			mDescriptionTextPane.setText(text);

			if (mEventDescriptTextPane != null)
				mEventDescriptTextPane.setText(text);
		}

		/**
		 * pack runs first, then a fixed 350 by 350 replaces the packed size; unlike the outer
		 * dialog, no size is stored.
		 */
		private void SetDialog() {
			this.pack();
			Dimension size = new Dimension();
			size.width = 350;
			size.height = 350;
			this.setSize(size);
			this.setLocationRelativeTo(mDlgParent);
		}

		private void BuildUI() {
			mDialogPane.setLayout(new BorderLayout());
			mDialogPane.add(GetTitlePanel(), BorderLayout.NORTH);
			mDialogPane.add(GetDescriptPanel(), BorderLayout.CENTER);
			mDialogPane.add(GetButtonsPanel(), BorderLayout.SOUTH);

		}

		private JPanel GetTitlePanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.insets = new Insets(4, 4, 4, 4);
			c.anchor = GridBagConstraints.CENTER;

			// display the title
			Font font = new Font("Dialog", Font.BOLD, 13);
			JLabel l = new JLabel(Messages.get(mStrBundle,
			"event.descr.title"));
			l.setFont(font);

			panel.add(l, c);
			return panel;
		}

		/**
		 * Labels and values sit in two columns of one row, so each label lines up with its value
		 * by row index; the copy button sits in a third column anchored bottom right.
		 */
		private JPanel GetDescriptPanel() {
			JPanel descPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			JPanel panel = new JPanel(new GridBagLayout());
			c.anchor = GridBagConstraints.WEST;
			c.gridy = 0;
			c.gridx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 0, 4, 4);
			descPanel.add(panel, c);

			JPanel lPanel = GetLabelPanel();
			panel.add(lPanel, c);

			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 2;
			JPanel valuesPanel = GetValuesLabelPanel();
			panel.add(valuesPanel, c);

			c.gridx = 2;
			c.weightx = 2;
			c.anchor = GridBagConstraints.SOUTHEAST;
			c.insets = new Insets(4, 0, 4, 0);
			c.fill = GridBagConstraints.NONE;
			mCopyButton = new JButton(Messages.get(mStrBundle, "dup.copy"));
			mCopyButton.addActionListener(new CopyListener());
			mCopyButton.setToolTipText(Messages.get(mStrBundle, "copy.to.clipboard"));
			JPanel pnl = new JPanel(new BorderLayout());
			pnl.add(mCopyButton, BorderLayout.EAST);
			panel.add(pnl, c);

			c.gridy = 1;
			c.gridx = 0;
			c.insets = new Insets(4, 4, 0, 4);

			JLabel l = new JLabel(Messages.get(mStrBundle,
			"event.description"));
			Font font = new Font("Dialog", Font.BOLD, 12);
			l.setFont(font);
			c.anchor = GridBagConstraints.WEST;
			descPanel.add(l, c);

			c.insets = new Insets(0, 4, 4, 4);
			c.gridy = 2;
			c.weighty = 2;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.WEST;
			descPanel.add(GetDescTextPanel(), c);
			return descPanel;
		}

		/**
		 * Rows 0 to 4 must match GetLabelPanel: date, time, type, source, project name.
		 */
		private JPanel GetValuesLabelPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			Font valFont = new JLabel().getFont();
			valFont = new Font(valFont.getName(), valFont.getStyle(), 12);
			c.anchor = GridBagConstraints.WEST;
			c.gridy = 0;
			c.gridx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 2;
			c.insets = new Insets(4, 4, 4, 4);
			mEventDateValLbl = new JLabel("");
			mEventDateValLbl.setFont(valFont);
			panel.add(mEventDateValLbl, c);
			c.gridy = 1;
			mEventTimeValLbl = new JLabel("");
			mEventTimeValLbl.setFont(valFont);
			panel.add(mEventTimeValLbl, c);
			c.gridy = 2;
			mEventTypeValLbl = new JLabel("");
			mEventTypeValLbl.setFont(valFont);
			panel.add(mEventTypeValLbl, c);
			c.gridy = 3;
			mEventSourceValLbl = new JLabel("");
			mEventSourceValLbl.setFont(valFont);
			panel.add(mEventSourceValLbl, c);

			c.gridy = 4;
			mProjectNameValLabel = new JLabel("");
			mProjectNameValLabel.setFont(valFont);
			panel.add(mProjectNameValLabel, c);
			return panel;
		}

		private JPanel GetLabelPanel() {  
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			Font labelFont = new JLabel().getFont();
			labelFont = new Font(labelFont.getName(), labelFont.getStyle(), 12);
			c.anchor = GridBagConstraints.WEST;
			c.gridy = 0;
			c.gridx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 2;
			c.insets = new Insets(4, 4, 4, 4);
			mEventDateLbl = new JLabel(Messages.get(mStrBundle,
			"current.date"));
			mEventDateLbl.setFont(labelFont);
			panel.add(mEventDateLbl, c);
			c.gridy = 1;
			mEventTimeLbl = new JLabel(Messages.get(mStrBundle,
			"time")
			+ ":");
			mEventTimeLbl.setFont(labelFont);
			panel.add(mEventTimeLbl, c);
			c.gridy = 2;
			mEventTypeLbl = new JLabel(Messages.get(mStrBundle,
			"type")
			+ ":");
			mEventTypeLbl.setFont(labelFont);
			panel.add(mEventTypeLbl, c);
			c.gridy = 3;
			mEventSourceLbl = new JLabel(Messages.get(mStrBundle,
			"event.source")
			+ ":");
			mEventSourceLbl.setFont(labelFont);
			panel.add(mEventSourceLbl, c);

			c.gridy = 4;
			mProjectNameLabel = new JLabel(Messages.get(mStrBundle,
			"project.name")
			+ ":");
			mProjectNameLabel.setFont(labelFont);
			panel.add(mProjectNameLabel, c);

			return panel;
		}

		private JPanel GetDescTextPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.gridx = 0;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 2;
			c.weightx = 2;

			// display the message
			mDescriptionTextPane = new JTextPane();
			mDescriptionTextPane.setFont(new Font("Dialog", Font.PLAIN, 12));
			mDescriptionTextPane.setEditable(false);

			panel.add(new CustomScrollPane(mDescriptionTextPane), c);

			return panel;
		}

		/**
		 * Previous and next share a sub-panel; the close button is added with the same column
		 * constraints straight into the outer panel.
		 */
		private JPanel GetButtonsPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 4, 4, 4);
			c.gridy = 0;
			c.gridx = 0;
			
			c.anchor = GridBagConstraints.WEST;

			JPanel XPanel = new JPanel(new GridBagLayout());
			c.gridy = 0;
			c.weightx = 2;
			c.fill = GridBagConstraints.NONE;
			panel.add(XPanel, c);
			
			GridBagConstraints cX = new GridBagConstraints();
			cX.insets = new Insets(4, 0, 4, 4);
			cX.gridy = 0;
			cX.gridx = 0;
			cX.anchor = GridBagConstraints.WEST;
			
			mPrevRecButton = new JButton(Messages.get(mStrBundle,
			"tip.dialog.previous"));
			mPrevRecButton.addActionListener(new PreviousRecordListener());
			XPanel.add(mPrevRecButton, cX);

			cX.gridx = 1;
			cX.anchor = GridBagConstraints.EAST;
			mNextRecButton = new JButton(Messages.get(mStrBundle,
			"button.next"));
			mNextRecButton.addActionListener(new NextRecordListener());
			XPanel.add(mNextRecButton, cX);

			cX.gridx = 1;
			cX.anchor = GridBagConstraints.EAST;

			mCloseButton = new JButton(Messages.get(mStrBundle,
			"button.close"));
			mCloseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			panel.add(mCloseButton, cX);

			return panel;
		}

		/**
		 * Copies the record's toString text; nothing happens before a record is set.
		 */
		class CopyListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				if (mLoggerRecord == null)
					return;

				String txt = mLoggerRecord.toString();
				Clipboard.copy(txt);
			}
		}

		/**
		 * Steps to the row above the table selection, e.g. from 3 to 2; reaching row 0 disables
		 * previous and next is enabled again. ScrollTableToRow moves the table selection, so the
		 * next step starts from the new row.
		 */
		class PreviousRecordListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				int row = mLoggerTable.getSelectedRow();
				int nRows = 2;
				row = (row - (nRows - 1));
				if (row == 0)
					mPrevRecButton.setEnabled(false);
				if (mNextRecButton.isEnabled() == false)
					mNextRecButton.setEnabled(true);

				ScrollTableToRow(row);

				SetLoggerRecord(mLoggerTableModel.GetRow(row));
				RefreshDialog();
			}
		}

		/**
		 * Steps to the row below, e.g. from 3 to 4; reaching the last row disables next and
		 * previous is enabled again.
		 */
		class NextRecordListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				int row = mLoggerTable.getSelectedRow();
				int nRows = 2;
				row = (row + (nRows - 1));
				if (row == mLoggerTable.getRowCount() - 1)
					mNextRecButton.setEnabled(false);
				if (mPrevRecButton.isEnabled() == false)
					mPrevRecButton.setEnabled(true);

				ScrollTableToRow(row);

				SetLoggerRecord(mLoggerTableModel.GetRow(row));
				RefreshDialog();
			}
		}

		private void SetDateValue(String text) {
			mEventDateValLbl.setText(text);
		}

		private void SetTimeValue(String text) {
			mEventTimeValLbl.setText(text);
		}

		private void SetTypeValue(String text) {
			mEventTypeValLbl.setText(text);
		}

		private void SetSourceValue(String text) {
			mEventSourceValLbl.setText(text);
		}

		private void SetProjectNameText(String text) {
			mProjectNameValLabel.setText(text);
		}
	}
}
