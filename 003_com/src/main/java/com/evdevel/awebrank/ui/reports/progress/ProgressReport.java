/*
 * Shows a rank update's progress: an UpdateTabs pane above a sortable table of RankJob and
 * RankCheck rows, plus an info box with the start time, stop estimate, remaining time and counts.
 * setResults stores and sorts the rows, copies them into ProgressTableModel on the event thread
 * and starts the refresh loop. updateProgress and updateStatus then rewrite the labels and the
 * percent in the tab title. Status text is computed from each row object at paint time, and a
 * leading $, # or * marker turns the status cell into a clickable label that opens a dialog or the
 * default action. getInstance shares one instance, and onDeactivate and restoreColumnState save
 * and reload the sort and column widths.
 */
package com.evdevel.awebrank.ui.reports.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.crawl.RankCheck;
import com.evdevel.awebrank.crawl.RankCheckBase;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.SEPropertiesDialog;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.ui.AbstractInputPanel;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.progress.UpdateTabs;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Holds the table rows in rows, the sort state in sortComparator and the timing fields that
 * updateProgress, updateStatus and setResults share. Label updates are queued with invokeLater, so
 * callers off the event thread can use these methods.
 */
public class ProgressReport extends AbstractSettingsPanel
{
	/**
	 * Background loop that rereads the application database while the report is active; it is
	 * static so stopRefreshTask can reach it, and it is created by the constructor.
	 */
	private static RefreshTask refreshTask;
	/**
	 * Number of rows in the latest setResults batch, shown as the total in the percent line that
	 * updateProgress writes.
	 */
	private int resultCount;
	private StatusColumnEditor statusEditor;
	/**
	 * Name of the project whose column state is loaded; getInstance compares it with the requested
	 * project to decide whether to call restoreColumnState.
	 */
	private static String projectName;
	private JPanel mainPanel2;
	private JPanel infoPanel;
	private JTable resultTable;
	private JLabel startLabel;
	private JLabel totalTimeLabel;
	private JLabel remainingLabel;
	private JLabel rankLabel;
	/**
	 * Static so startProgressTab and stopProgressTab can be called without an instance; both do
	 * nothing until the constructor has set it.
	 */
	private static UpdateTabs progressTab;

	/**
	 * Model column indices. COL_PROXY exists only when extendedColumns is true, because
	 * getColumnCount otherwise drops the last column name.
	 */
	private static final int COL_INDEX = 0;
	private static final int COL_SEARCH_ENGINE = 1;
	private static final int COL_QUERY = 2;
	private static final int COL_STATUS = 3;
	private static final int COL_PROXY = 4;

    private static final ResourceBundle resourceBundle = Application.getResourceBundle();
	
	/**
	 * Shared by the header renderer, the header click listener, setResults and the preference
	 * code, so the arrow icon and the row order agree.
	 */
	private RowComparator sortComparator;
	/**
	 * All rows of the current run. setResults replaces them or appends to them, and sorting them
	 * is done while holding this object's lock. The table model keeps its own copy, so changes
	 * here show only after SetData.
	 */
	private Vector rows;
	/**
	 * Set by setResults and read by ProgressTableModel.getColumnCount to show or hide the proxy
	 * column.
	 */
	private boolean extendedColumns;
	/**
	 * Foreground for finished rows and status labels; errorColor is used for rows that are neither
	 * new nor finished.
	 */
	private Color okColor = new Color(0x006633);
	private Color errorColor = Color.RED;	
	
	/**
	 * Used both as the tab title prefix that setTabTitle searches for and as the value that
	 * getTitleKey returns.
	 */
	public static final String reportTitle = 
		LocalizedStrings.getString(
			Application.getResourceBundle(),
			"error_report.title"
		);
	
	/**
	 * The only instance, handed out by getInstance; the constructor is private.
	 */
	private static ProgressReport instance;
	/**
	 * Start of the current phase, set by the first updateProgress after setResults has cleared it.
	 * updateStatus does nothing while it is null, and the stop estimate is measured from it.
	 */
	private Date startTime;
	/**
	 * Start of the whole run for the total-time label. In rank mode setResults copies the previous
	 * startTime here so the total keeps counting across phases; otherwise it clears the field so
	 * the next updateProgress restarts it.
	 */
	private Date elapsedStart;
	/**
	 * Count passed to setResults, used as the total in each job's received message.
	 */
	private int totalCount;
	/**
	 * Decides in updateStatus whether pageCount is shown as a page count or as the page rank.
	 */
	private boolean rankMode;
	/**
	 * Page count from the last non-rank run, still shown on the pages line when a rank-mode run
	 * finishes.
	 */
	private int lastPageCount;
	private final String waitingText = LocalizedStrings.getString(
			resourceBundle,
			"progress.report.waiting"
		);
	private final String sleepingText =
		LocalizedStrings.getString(
			resourceBundle,
			"progress.report.sleeping"
		);
	public static final String failedToParseText =
		LocalizedStrings.getString(
				resourceBundle,
				"progress.report.failedtoparse"
			);
	private static final String notNeededText = LocalizedStrings.getString(
			resourceBundle,
			"progress.report.notneeded"
		);
	private final String notAvailableText = LocalizedStrings.getString(
			resourceBundle,
			"progress.report.notavailable"
		);
	
	/**
	 * Project storage keys. columnWidthKey gets the column index appended, so column 2 is stored
	 * under progress.ColumnWidth2.
	 */
	private static final String orderByKey = "progress.OrderBy";
	private static final String sortByColumnKey = "progress.SortByColumn";
	private static final String columnWidthKey = "progress.ColumnWidth";
	
	/**
	 * Field initializers run after the superclass constructor returns, so these see the project it
	 * has stored; selectInputPanel and onActivate choose among these three panels.
	 */
	private URLInputPanel urlPanel = URLInputPanel.getInstance( (Project)getProject());
	private SEInputPanel sePanel = SEInputPanel.getInstance( (Project)getProject());
	private KeywordInputPanel keywordPanel = KeywordInputPanel.getSelectionPanel( (Project)getProject());
	/**
	 * Flags gathered by handleOtherEvent between activations; onActivate uses them once and then
	 * clears them.
	 */
	private DatabaseChangeInfo pendingEvent;
	
	// status column icon codes
	private static int NO_URLS_FOUND = 0;
	/**
	 * Together with NO_URLS_FOUND, these are the codes statusCodeOf returns for the $, # and *
	 * markers; -1 means the text has no marker.
	 */
	private static int SEND_ERROR = 1;
	private static int BAN = 2;
	
	/**
	 * Built on first request by getContextHelp.
	 */
	private LinkList contextHelp;
	
	/**
	 * Returns the shared instance and creates it with prj on the first call. Later calls do not
	 * switch the instance's project. When prj has a different name, restoreColumnState reloads the
	 * sort and widths and clears the rows; with the same name nothing changes.
	 */
	public static ProgressReport getInstance(Project prj)
	{
		if (instance == null)
			instance = new ProgressReport(prj);
		else
			if (projectName.compareTo(prj.getProjectName()) != 0)
				instance.restoreColumnState();
		
		return instance;
	}
	
	/**
	 * Calls the superclass for its side effects but returns the input panel currently chosen by
	 * ReportInputPanelManager instead of the superclass result.
	 */
	@Override
	public JPanel getMainPanel()
	{
		super.getMainPanel();
		return ReportInputPanelManager.getInstance( (Project)getProject()).getCurrentPanel();
	}
	
	@Override
	protected JPanel createMainPanel()
	{
		return ReportInputPanelManager.getInstance( (Project)getProject()).getCurrentPanel();
	}
	
	/**
	 * Removes any percent suffix from the report tab; does nothing until an instance exists.
	 */
	public static void resetTitle()
	{
		if (instance != null)
		{
			instance.setTabTitle(instance.getTitleKey(), true);
		}
	}
	
	/**
	 * Builds the table with its renderer, editor and listeners, the hidden info box, and the split
	 * pane with the progress tabs on top and the table panel below. The refresh loop is created
	 * but not started here.
	 */
	private ProgressReport(Project prj)
	{
		super(prj, 9);
		projectName = prj.getProjectName();
		
		JPanel panel = new JPanel(new GridBagLayout());

		sortComparator = new RowComparator();

		resultTable = new JTable(new ProgressTableModel());
		resultTable.getTableHeader().setReorderingAllowed(false);
		// Horizontal grid lines are hidden when alternating row colors already separate the rows.
		resultTable.setShowHorizontalLines(!ReportPreferencesPanel.isUseAlternateColor());
		resultTable.setRowHeight(17);
		resultTable.setIntercellSpacing(new Dimension(0, 1));
		resultTable.setShowVerticalLines(false);
		resultTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		// Header clicks change sortComparator and re-sort the rows, and HeaderRenderer draws the
		// direction icon.
		resultTable.getTableHeader().addMouseListener(new HeaderClickListener());
		
		CellRenderer cellRenderer = new CellRenderer();
		// Every column reports RankCheckBase as its class, so this one renderer paints all cells
		// from the row object.
		resultTable.setDefaultRenderer(RankCheckBase.class, cellRenderer);

		// The tooltip depends on the marker of the hovered status text: $ for search depth, # for
		// sending an error report, * for a ban.
		resultTable.addMouseMotionListener(
			new MouseMotionListener()
			{
				private final String increaseDepthTip = 
					LocalizedStrings.getString(resourceBundle, "increase.search.depth");
				private final String sendErrorTip = 
					LocalizedStrings.getString(resourceBundle, "send.error.report.tooltip");
				private final String banTip = 
					LocalizedStrings.getString(resourceBundle, "se.ban");

				public void mouseDragged(MouseEvent ev)
				{
				}

				public void mouseMoved(MouseEvent ev)
				{
					Point point =  ev.getPoint();
					if(point == null) return;

					int col = resultTable.columnAtPoint(point);
					col = resultTable.convertColumnIndexToModel(col);

					int row = resultTable.rowAtPoint(point);
					
					// Model columns 0 to 2 (index, engine, query) never carry a marker, so their
					// tooltip is cleared.
					if (col < 3)
					{
						resultTable.setToolTipText(null);
						return;
					}
					
					// The model returns the whole row object for any column; getCellValue then
					// derives the text for this column.
					RankCheckBase obj = (RankCheckBase)resultTable.getValueAt(row, col);
					
					// A null result, as for a missing row object, returns early and leaves the
					// previous tooltip in place.
					String cellValue = (String) getCellValue(row, col, obj);
					
					if (cellValue == null)
						return;
					
					if (cellValue.startsWith("$"))
						resultTable.setToolTipText(increaseDepthTip);
					else
						if (cellValue.startsWith("#"))
							resultTable.setToolTipText(sendErrorTip);
						else 
							if (cellValue.startsWith("*"))
								resultTable.setToolTipText(banTip);
							else
								resultTable.setToolTipText(null);
				}
				
			}
		);
		
		// The editor turns marker cells into clickable labels; setResults attaches it again after
		// a change in the column structure.
		TableColumn column = resultTable.getColumnModel().getColumn(COL_STATUS);
		statusEditor = new StatusColumnEditor();
		column.setCellEditor(statusEditor);

		CustomScrollPane scrollPane = new CustomScrollPane(resultTable);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;

		panel.add(scrollPane, gbc);
		
		// Hidden until updateProgress first shows it, and hidden again by restoreColumnState.
		infoPanel = new JPanel(new GridBagLayout());
		TitledBorder tborder = new TitledBorder(LocalizedStrings.getString(resourceBundle, "progress.info"));
		infoPanel.setBorder(tborder);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 0;
		gbc.gridheight = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;

		panel.add(infoPanel, gbc);
		infoPanel.setVisible(false);
		
		GridBagConstraints gbc2 = new GridBagConstraints();
		
		startLabel = new JLabel();

		totalTimeLabel = new JLabel();
		
		remainingLabel = new JLabel(
			LocalizedStrings.getString(resourceBundle, "progress.report.timeremaining") + " 0."
		);
		
		rankLabel = new JLabel("");

		gbc2.gridx = 0;
		gbc2.gridy = 0;
		infoPanel.add(startLabel, gbc2);
		// RELATIVE places each following label below the previous one in the single column.
		gbc2.gridy = GridBagConstraints.RELATIVE;
		infoPanel.add(totalTimeLabel, gbc2);
		infoPanel.add(remainingLabel, gbc2);
		infoPanel.add(rankLabel, gbc2);

		mainPanel2 = new JPanel(new BorderLayout());

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		split.setBorder(BorderFactory.createEmptyBorder());
		// Extra height is shared equally between the progress tabs and the table.
		split.setResizeWeight(0.5);
		mainPanel2.add(split, BorderLayout.CENTER);

		// The field is static, so the static start and stop methods and the refresh loop use the
		// tab created here.
		progressTab = new UpdateTabs(prj);
		// Once the refresh loop runs, a busy tab ends its wait early; the loop then clears the
		// flag and rereads the database.
		startProgressTab();
		split.setTopComponent(progressTab.getTabbedPane());
		split.setBottomComponent(panel);
		
		// Not started until startRefresh, which setResults calls.
		refreshTask =  new RefreshTask();
	}
	
	/**
	 * Reloads the sort column, the direction and the widths from project storage, hides the info
	 * box and empties rows. setSortColumn flips the direction when the stored column equals the
	 * current one, so setAscending follows it to impose the stored direction.
	 */
	private synchronized void restoreColumnState()
	{
		final Project prj = (Project) getProject();
		ProjectStorage storage = prj.GetStorage();

		projectName = getProject().getProjectName();

		sortComparator.setSortColumn(storage.getIntPreference(sortByColumnKey, 0));
		sortComparator.setAscending(storage.getBooleanPreference(orderByKey, true));

		JTableHeader header = resultTable.getTableHeader();
		TableColumnModel columnModel = header.getColumnModel();
		TableColumn column;
		String key;
		int width;
		// Every column but the last gets a stored or default width, and the last one is fixed.
		// With four columns, indices 0 to 2 are read and the status column gets 450. With five,
		// status reads its key with the 250 default and the proxy column gets 450.
		int column_count = header.getColumnModel().getColumnCount() - 1;

		for (int column_index = 0; column_index < column_count; column_index++)
		{
			key = columnWidthKey + column_index;

			column = columnModel.getColumn(column_index);
			switch (column_index)
			{
				case COL_INDEX :
					width = storage.getIntPreference(key, 50);
					break;
				case COL_SEARCH_ENGINE :
					width = storage.getIntPreference(key, 120);
					break;
				case COL_QUERY :
					width = storage.getIntPreference(key, 50);
					break;
				case COL_PROXY :
				default :
					width = storage.getIntPreference(key, 250);
			}
			column.setPreferredWidth(width);
		}

		// the last column gets a fixed default width
		columnModel.getColumn(column_count).setPreferredWidth(450);

		// The table model keeps its own copy of the rows, so the table still shows them until the
		// next SetData.
		if (infoPanel != null)
			infoPanel.setVisible(false);
		
		if (rows != null)
		{
			rows.clear();
		}
	}

	/**
	 * Writes the final labels once a run stops or completes. Nothing happens if updateProgress has
	 * not run since the last setResults, because startTime is then null. The elapsed time is
	 * measured here, before the label work is queued.
	 */
	public void updateStatus(final int pageCount, final boolean stopped)
	{
		if (startTime == null)
			return;
			
		final Date now = new Date();
		final long elapsed = elapsedStart != null ? now.getTime() - elapsedStart.getTime() : 0;
		
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					startLabel.setText(
						stopped ? 
							LocalizedStrings.getString(
								resourceBundle,
								"progress.report.updatestopped"
							)
						:
							LocalizedStrings.getString(
								resourceBundle,
								"progress.report.updatecomplete"
							)
					);
					
					totalTimeLabel.setText(
						LocalizedStrings.getString(
							resourceBundle,
							"progress.report.totaltime"
						) + " " + formatElapsed(elapsed)
					);
					
					// In non-rank mode pageCount is a page count and is remembered; in rank mode
					// it is shown as the page rank beside the remembered page count.
					if (!rankMode)
					{
						lastPageCount = pageCount;
						remainingLabel.setText(
							LocalizedStrings.getString(
								resourceBundle,
								"progress.report.pages"
							) + " " + Integer.toString(pageCount)
						);
						
						rankLabel.setText("");
					}
					else
					{
						remainingLabel.setText(
							LocalizedStrings.getString(
								resourceBundle,
								"progress.report.pages"
							) + " " + Integer.toString(lastPageCount)
						);
						
						rankLabel.setText(
							LocalizedStrings.getString(
								resourceBundle,
								"progress.report.pagerank"
							) + " " + Integer.toString(pageCount)
						);
					}
					
					// The run is over, so the percent suffix is removed from the tab title.
					resetTitle();
					
					infoPanel.repaint();
					resultTable.repaint();
				}
			}
		);
	}
	
	/**
	* Formats the specified time (millisec) as HH:MM:SS
	*
	* @param time the millisec to be formatted
	* @return the string formatted as HH:MM:SS
	*/
	private String formatElapsed(long time)
	{
		// Milliseconds below a full second are dropped. For 3,725,000 ms: hours 1, remainder
		// 125,000, minutes 2, remainder 5,000, seconds 5, which gives 01:02:05. Hours of 100 or
		// more print in full.
		long hours = time / 3600000;
		long remainder = time % 3600000;
		long minutes = remainder / 60000;
		remainder = remainder % 60000;
		long seconds = remainder / 1000;
		
		String elapsed = "";
	
		if (hours == 0)
		{
			elapsed = elapsed + "00";
		}
		else if (hours < 10)
		{
			elapsed = elapsed + "0" + hours;
		}
		else
		{
			elapsed = elapsed + hours;
		}
		
		if (minutes == 0)
		{
			elapsed = elapsed + ":00";
	    }
		else if (minutes < 10)
		{
			elapsed = elapsed + ":0" + minutes;
		}
		else
		{
			elapsed = elapsed + ":" + minutes;
		}
		
		if (seconds == 0)
		{
			elapsed = elapsed + ":00";
		}
		else if (seconds < 10)
		{
			elapsed = elapsed + ":0" + seconds;
		}
		else
		{
			elapsed = elapsed + ":" + seconds;
		}
		
		return elapsed;
	}

	/**
	 * Passes the flags to the input panel manager, adds the panel that matches them to the report
	 * actions, and reapplies the grid line setting.
	 */
	@Override
	public void handleLoadedEvent(ChangeFlags cf)
	{
		ReportInputPanelManager.getInstance((Project)getProject()).setListener(cf);

		AbstractInputPanel panel = selectInputPanel(cf);
		if (panel != null)
		{
			Vector panels = new Vector();
			panels.add(panel);
			addActions(panels);
		}
		

		ReportUtils.setHorizontalLines(resultTable, ReportPreferencesPanel.isUseAlternateColor());
	}

	/**
	 * Merges incoming flags into pendingEvent for the next onActivate. A selected-date change
	 * discards the flags gathered so far and starts over from this event.
	 */
	@Override
	public void handleOtherEvent(ChangeFlags cf)
	{
		Application.log(Level.FINEST, "[CurrentRankReport] SetPendingEventInfo ");
		if ( pendingEvent ==  null || cf.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_SELECTED_DATE_CHANGED) )
			pendingEvent =  new DatabaseChangeInfo(cf.getFlags());
		else
			pendingEvent.addFlags(cf.getFlags());
	}
	
	/**
	 * Resets the input panel, then takes the panel that pendingEvent selects, if any. Otherwise
	 * the keyword panel is used when it reports no need to repaint; if it does, only the grid
	 * lines are refreshed after a settings change. pendingEvent and the changed flag are cleared
	 * before the chosen panels are added.
	 */
	@Override
	public void onActivate(){
		Application.log(Level.FINE, "[" + getTitleKey() + "] Trying to refresh...");

		Vector panels = new Vector();
		
		boolean added = false;
		
		ReportInputPanelManager.getInstance((Project)getProject()).resetPanel();
		
		if ( pendingEvent != null )
		{
			ReportInputPanelManager.getInstance((Project)getProject()).setListener(pendingEvent);
			AbstractInputPanel panel = selectInputPanel(pendingEvent);
			if (panel != null){
				panels.add( panel );
				added  = true;
			}				
		}

		if ( !added )
		{
			if (!keywordPanel.isNeedsRepaint())
			{
				Application.log(Level.FINEST, "[MainReport] Input panel not initialized yet...");
				panels.add(keywordPanel);
			}
			else 
			{
				if ( pendingEvent != null 
						&& pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_REPORT_SETTINGS_CHANGED)
				)
					ReportUtils.setHorizontalLines(resultTable, ReportPreferencesPanel.isUseAlternateColor());
			}
		}
		pendingEvent = null;
		this.setChanged(false);

		addActions(panels);
	}
		
	/**
	 * Returns the localized title itself, which setTabTitle also matches on.
	 */
	@Override
	public String getTitleKey()
	{
		return reportTitle;
	}
	
	@Override
	public void initialize() { }

	/**
	 * Clearing busy also keeps the refresh loop from cutting its sleep short.
	 */
	public static void stopProgressTab()
	{
		if (progressTab == null)
			return;
		progressTab.clearBusy();
	}

	public static void startProgressTab()
	{
		if (progressTab == null)
			return;
		progressTab.setBusy();
	}
	
	/**
	 * Saves the sort column, the direction and each column's width to project storage, where
	 * restoreColumnState reads them back. setResults also calls this to keep the state before it
	 * replaces the data.
	 */
	@Override
	public void onDeactivate()
	{
		// Save the sort column and the sort ascending flag.
		Project prj = (Project) getProject();
		ProjectStorage storage = prj.GetStorage();
	
		storage.setIntPreference(sortByColumnKey, sortComparator.getSortColumn());
		storage.setBooleanPreference(orderByKey, sortComparator.isAscending());

		JTableHeader header = resultTable.getTableHeader();
		TableColumnModel columnModel = header.getColumnModel();
		int column_count = header.getColumnModel().getColumnCount();
		TableColumn column;
		String key;

		// Widths are stored under the model index but read from the view position; reordering is
		// disabled in the constructor, so both are the same.
		for (int column_index = 0; column_index < column_count; column_index++)
		{
			key = columnWidthKey + column_index;
			int view_index = resultTable.convertColumnIndexToView(column_index);
			column = columnModel.getColumn(view_index);
			storage.setIntPreference(key, column.getWidth());
		}
	}
	
	@Override
	public void setScale(double scale) { }

	@Override
	public void refresh() { }
	
	@Override
	protected JPanel createToolPanel()
	{
		return null;
	}
	
	@Override
	protected JPanel createFooterPanel()
	{
		return null;
	}
	
	@Override
	protected JComponent createContentComponent()
	{
		return null;
	}
	
	/**
	 * Returns the split panel built by the shared instance's constructor.
	 */
	@Override
	protected JPanel createOptionsPanel() 
	{
		return getInstance( (Project)getProject()).mainPanel2;
	}
	
	/**
	 * Formats elapsedStart, which updateProgress sets before calling this, on the calling thread
	 * and queues only the label update. The date is appended only when its text is non-empty.
	 */
	private void updateStartedLabel()
	{
		final String timeText = 
			DateFormat.getTimeInstance().format(elapsedStart);
		final String dateText = 
			Application.GetDateFormatter().format(elapsedStart);

		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					startLabel.setText(
						LocalizedStrings.getString(
							resourceBundle,
							"progress.report.started"
						) + ": " + timeText + (dateText.length() == 0 ? "" : " " + dateText)
					);
				}
			}
		);			
	}

	/**
	 * Starts the phase clock on the first call, estimates the stop time from the percent done, and
	 * queues the updates to the info box and the tab title.
	 */
	public void updateProgress(final double percent, final int current)
	{
		Date now = new Date();
		
		if (startTime == null)
			startTime = now;
		
		if (elapsedStart == null)
			elapsedStart = startTime;
		
		updateStartedLabel();
		
		long millis = now.getTime() - startTime.getTime();
		
		// With no progress yet there is nothing to extrapolate from, so a one-second estimate is
		// used.
		long eta = 1000;			
				
		if (percent != 0)
		{			
			// The remaining time scales the elapsed time by the share not yet done. At 25 percent
			// after 60,000 ms, eta = 75 * 60,000 / 25 = 180,000 ms, shown as 00:03:00.
			eta = (long) ((100.0 - percent) * millis / percent);
		}
		
		final Date stopEta = new Date(now.getTime() + eta);
		final String timeText = 
			DateFormat.getTimeInstance().format(stopEta);
		final String dateText = 
					Application.GetDateFormatter().format(stopEta);
		
		// This equals eta; a percent above 100 makes it negative, so it is clamped to zero.
		long millis2 = stopEta.getTime() - now.getTime();	
			
		if (millis2 < 0)
			millis2 = 0;
			
		// The percent is truncated, so 42.9 percent shows as 42.
		final String percentText = Integer.toString((int)percent);
			
		// Fills progress.report.percent with the percent, the current item number and the batch
		// size.
		final String text = LocalizedStrings.format(resourceBundle, "progress.report.percent", percentText, Integer.toString(current), Integer.toString(resultCount));
		
		showTitleProgressLater(percentText);

		final String timeRemainingText = formatElapsed(millis2);
		
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					// The first update after construction or a restore makes the info box visible.
					if (!infoPanel.isVisible())
						infoPanel.setVisible(true);
					
					totalTimeLabel.setText(LocalizedStrings.getString(resourceBundle, "progress.report.stop") + ": " + timeText + (dateText.length() > 0 ? " " + dateText : ""));
					remainingLabel.setText(LocalizedStrings.getString(resourceBundle, "progress.report.timeremaining") + " " + timeRemainingText);
					rankLabel.setText(text);
					infoPanel.repaint();
					resultTable.repaint();
				}
			}
		);
	}
	
	/**
	 * Installs a new batch: non-rank runs replace rows and rank runs append to the existing rows.
	 * startTime is cleared so the next updateProgress restarts the phase clock. The method is
	 * synchronized like restoreColumnState and the header sort, which also touch rows and
	 * sortComparator.
	 */
	public synchronized void setResults(ArrayList newResults, int count, boolean rank, final boolean extended)
	{
		resultCount = newResults.size();
		elapsedStart = rank ? startTime : null;
		totalCount = count;
		rankMode = rank;
		startTime = null;
		
		// When the column set changes, the structure event is queued. It runs after
		// extendedColumns is assigned below, so getColumnCount already returns the new count.
		// Rebuilding the columns drops the status editor, so it is set again.
		if (extended != extendedColumns)
		{
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							((ProgressTableModel)resultTable.getModel()).fireTableStructureChanged();
							TableColumn column = resultTable.getColumnModel().getColumn(COL_STATUS);
							column.setCellEditor(statusEditor);
						}
					}
				);
		}
		
		extendedColumns = extended;

		if (!rank)
		{
			rows = new Vector();
			rows.addAll(newResults);
		}
		else if (rows == null)
		{
			rows = new Vector();
			rows.addAll(newResults);
		}
		else
		{
			rows.addAll(newResults);
		}

		// The rows are sorted before they are copied to the model, so the table shows the current
		// order.
		Collections.sort(rows, sortComparator);
		// Saves the widths and the sort state to storage before new data arrives, but only if the
		// table has columns.
		boolean columnsExists = resultTable.getColumnCount() > 0;
		if (columnsExists)
			onDeactivate();
		initialize();

		// The model is changed only on the event thread; from any other thread the update is
		// queued.
		if (EventQueue.isDispatchThread())
		{
			((ProgressTableModel) resultTable.getModel()).SetData(rows);
			((ProgressTableModel) resultTable.getModel()).fireTableDataChanged();
			repaintHeader();
		}
		else SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				((ProgressTableModel) resultTable.getModel()).SetData(rows);
				((ProgressTableModel) resultTable.getModel()).fireTableDataChanged();				
				repaintHeader();
			}
		});

		// Shows 0 percent at once and starts the clock; startRefresh starts the loop only if none
		// is running.
		updateProgress(0, 0);
		startRefresh();
	}
	
	private void repaintHeader()
	{
		if (SwingUtilities.isEventDispatchThread())
			resultTable.getTableHeader().repaint();
		else
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						resultTable.getTableHeader().repaint();
					}
				}
			);
	}

	/**
	 * Checks the flag so repeated setResults calls do not start extra loops.
	 */
	public void startRefresh()
	{
		if (refreshTask.running == false)
			refreshTask.startRefreshLoop();
	}
	
	/**
	 * Status text is computed from the row objects at paint time, so a repaint is enough to show a
	 * changed item; null items are ignored.
	 */
	public void onItemChanged(RankCheckBase item)
	{
		if (item == null)
			return;
		
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					resultTable.repaint();
				}
			}
		);
	}
	
	/**
	 * Builds an opaque label for a marker cell, with the marker already removed; both the renderer
	 * and the editor use it. Unselected labels use the alternating row background and okColor;
	 * selected ones use the table's selection colors.
	 */
	private JLabel createStatusLabel(boolean selected, String error,
			int row, final int status, final RankCheckBase item)
	{
		JLabel label = new JLabel(error);
		label.setOpaque(true);
		if (status == BAN)
			label.setIcon(ResourceIcons.iconHelp16);
		else
			label.setIcon(ResourceIcons.iconPrefs16);
		
		if (!selected)
		{
			if (ReportPreferencesPanel.isUseAlternateColor())
			{
				Color color = 
					((row % 2) == 0 ? ReportPreferencesPanel.whiteColor : 
						ReportPreferencesPanel.getAlternateColor());
				label.setBackground(color);
			}
			else
				label.setBackground(ReportPreferencesPanel.whiteColor);

			label.setForeground(okColor);
		}
		else
		{
			label.setBackground(resultTable.getSelectionBackground());
			label.setForeground(resultTable.getSelectionForeground());
		}
		
		// No-URLs and send-error statuses get an extra localized hint appended; the ban status
		// shows the bare text.
		if (status == NO_URLS_FOUND)
			label.setText(error + ". " +
				LocalizedStrings.getString(
					resourceBundle,
					"no.urls.found"
				)
			);
		else 
			if (status == SEND_ERROR)
				label.setText(error + " " +
					LocalizedStrings.getString(
						resourceBundle,
						"send.error.report"
					)
				);
			else
				label.setText(error);
		
		if (status == BAN)
			label.setIcon(ResourceIcons.iconHelp16);
		else
			label.setIcon(ResourceIcons.iconPrefs16);
		
		// Only the editor copy receives mouse events, because renderer components are only
		// painted.
		label.addMouseListener(
			new MouseListener()
			{
				public void mouseClicked(MouseEvent arg0)
				{
				}

				public void mouseEntered(MouseEvent arg0)
				{
				}

				public void mouseExited(MouseEvent arg0)
				{
				}

				// Ends editing first so the table drops the editor, then acts only when the press
				// falls on the 16 by 16 icon area at the label's top left.
				public void mousePressed(MouseEvent arg0)
				{
					statusEditor.StopEditing();
					Point point = arg0.getPoint();
					Rectangle rect = new Rectangle(0, 0, 16, 16);
					if (!rect.contains(point))
						return;
					// A no-URLs status opens the search depth dialog and a send-error status runs
					// the application's default action. Any other code, which from the editor can
					// only be the ban code, opens BanWarning for the row's engine.
					if (status == NO_URLS_FOUND)
					{						
						new SearchDepthWarning().ShowDialog();
					}
					else
					{
						if (status == SEND_ERROR)
						{
							AbstractUserInterface.getDefaultAction().actionPerformed(null);
						}
						else
						{
							RankCheckBase ir = item;
							new BanWarning(ir.getEngineName(), 
								          ir.getSearchEngine()).ShowDialog();
						}
					}
				}

				public void mouseReleased(MouseEvent arg0)
				{
				}
				
			}
		);

		return label;
	}

	/**
	 * Queues the change of the tab title on the event thread.
	 */
	private void showTitleProgressLater(final String text)
	{
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					showTitleProgress(text);
				}
			}
		);
	}

	private void showTitleProgress(final String text)
	{
		setTabTitle(text, false);
	}
	
	/**
	 * Scans the tabs from the last one backwards and sets the title
	 * of the first tab found whose title starts with reportTitle.
	 *  
	 * @param text the new text, if reset is false
	 * @param reset true if the the text should be removed 		
	 */
	private void setTabTitle(final String text, boolean reset)
	{
		JTabbedPane tabPane = 
			((UserInterface)UserInterface.getInstance()).GetReportsTabbedPane();
		
		// only the last matching tab is updated
		String title;
		for(  int n = tabPane.getTabCount() - 1; n >= 0 ; n-- )
		{
			title = tabPane.getTitleAt( n );
			if (title.startsWith(reportTitle))
			{
				// For text 42 the title becomes the report title followed by " - 42 %".
				if (!reset)
					tabPane.setTitleAt(n, reportTitle + " - " + text + " %");
				else 
					tabPane.setTitleAt(n, reportTitle );
				break;
			}
		}
	}
	
	/**
	 * Maps change flags to the input panel to show. Keyword-related flags win over engine flags,
	 * which win over URL flags; null flags, or none of these flags, give null.
	 */
	private AbstractInputPanel selectInputPanel( ChangeFlags changeFlag )
	{
		if ( changeFlag == null )
			return null;
		
		if (changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_NEW_KEYWORD) 
			|| changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_DB_LOADED) 
			|| changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_SELECTED_DATE_CHANGED)
			|| changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_NAME_SET)
		)
		{
			// A date change also resets the project's selected dates before the keyword panel is
			// returned.
			if ( changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_SELECTED_DATE_CHANGED) )
			{
				Project prj = (Project)getProject();
				prj.ResetSelectedDates();
			}
			return keywordPanel;
		}
		else if (changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_SE_SELECTION_CHANGED)
				 || changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_NEW_SE_SELECTION)
		)
			return sePanel;
		else 
			if (changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_NEW_URL_SELECTION)
			    || changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_URL_SELECTION_CHANGED)
			    || changeFlag.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_URL_CATEGORIZED)
	 		)
				return urlPanel;
			else 
				return null;
	}

	/**
	 * Builds the status text for a row. RankCheck rows get a plain state text. RankJob rows may
	 * get a leading marker that statusCodeOf, the renderer, the editor and the tooltip read: * for
	 * a completed success, # for the failed-to-parse case, and $ for a job at 100 percent without
	 * positions.
	 */
	private String getStatusText(RankCheckBase item)
	{
		StringBuffer buf = new StringBuffer();
		
		// For RankCheck the order is new, paused, finished with success (its own report), finished
		// without success, and otherwise gathering; no marker is added here.
		if (item instanceof RankCheck)
		{
			
			RankCheck ur = (RankCheck)item;

			if (ur.isNew())
				buf.append(
					LocalizedStrings.getString(
						resourceBundle,
						"progress.report.waiting"
					)
				);
			else if (ur.isPaused())
				buf.append
				(
					LocalizedStrings.getString(
						resourceBundle,
						"sleep.between.requests"
					)
				);
			else if (ur.isFinished())
				if (ur.isSucceeded())
				{
					buf.append(ur.getStatusReport());
				}
				else
					buf.append(
                        LocalizedStrings.getString(
                            resourceBundle,
                            "update.done"
                        )
					);	
			else buf.append(
					LocalizedStrings.getString(
						resourceBundle,
						"gathering"
					)
				);
			
			return buf.toString();
		}
		
		RankJob job = (RankJob)item;

		if (job.isNew())
		{
			buf.append(waitingText);
		} else
		{
			// A succeeded job returns its report at once, marked with * when it is completed.
			if (job.isSucceeded())
			{
				if (job.isCompleted())
					return "*" + job.getStatusReport();
				return job.getStatusReport();
			}
			
			final int percent = job.getProgressPercent();
			final int received = job.getRankPosition();
			
			// Message arguments are the received position, the run's totalCount and the percent.
			// For received 30, totalCount 100 and percent 30, the receiving message is filled with
			// 30, 100 and 30.
			Object[] params = new Object[3];
			params[0] = Integer.toString(received);
			params[1] = Integer.toString(totalCount);
			params[2] = Integer.toString(percent);

			String str = null;

			// A paused job shows the received message followed by the sleeping text, before any
			// percent case is checked.
			if (job.isPaused())
			{
				str = LocalizedStrings.format(
					resourceBundle,
					"progress.report.received",
					params);
				buf.append(str + " - " + sleepingText);
				return buf.toString();
			}
			
			// Negative percents select fixed texts: -5 the working text, -4 the failed-to-parse
			// text with #, and -3 and -2 the received message forced to 100 with the not-available
			// or not-needed suffix. Exactly 100 gives the received message, with $ when the job
			// has no positions; any other value gives the receiving message.
			switch (percent)
			{
				case -5:
					buf.append(
						LocalizedStrings.getString(
							resourceBundle,
							"update.working"
						)
					);
				break;
				case -4:
					buf.append("#").append(failedToParseText);
					break;
				case -3: 
				{
						params[2] = "100";
						buf.append(LocalizedStrings.format(
							resourceBundle,
							"progress.report.received",
							params)
						);
						buf.append(" - " + notAvailableText);
						break;
				}
				case -2: 
					{
						params[2] = "100";
						buf.append(LocalizedStrings.format(
							resourceBundle,
							"progress.report.received",
							params)
						);
						buf.append(" - " + notNeededText);
						break;
					}
				case 100:				
		        {
		        	str = LocalizedStrings.format(
							resourceBundle,
							"progress.report.received",
							params
						);
		        	if (!job.hasPositions())
		        		buf.append("$").append(str);
		        	else
		        		buf.append(str);
		        	break;
		        }
				default:
				{
					buf.append(LocalizedStrings.format(
						resourceBundle,
						"progress.report.receiving",
						params)
					);
				}
			}
		}
		
		return buf.toString();
	}

	/**
	 * Derives the value shown in one cell from a row object: an Integer for the index column and
	 * Strings for the others, or null for an object that is not a RankCheckBase or for an unknown
	 * column. The query column shows the query name for a RankJob and the target URL for a
	 * RankCheck.
	 */
	private Object getCellValue(int rowIndex, int vColIndex, RankCheckBase obj)

	{
		if( !(obj instanceof RankCheckBase) )
			return null;
		
		// Reordering is disabled, so this conversion returns the same index, and callers that
		// already pass a model index get it back unchanged.
		int modelIndex = resultTable.convertColumnIndexToModel( vColIndex ); 
		
		if (obj instanceof RankJob)
		{
			RankJob item = (RankJob)obj;
			switch (modelIndex)
			{
				case COL_INDEX:
					return (Integer)item.getIndex();
				case COL_QUERY:
					return item.getQuery().GetName();
				case COL_SEARCH_ENGINE:
					return item.getRankName();
				case COL_STATUS:
					return getStatusText(item);
				case COL_PROXY:
					return item.getStatusText();
			}
		}
		else
		{
			RankCheck item = (RankCheck)obj;
			switch (modelIndex)
			{
			case COL_INDEX:
				return (Integer)item.getIndex();
			case COL_QUERY:
				return item.getTargetUrl();
			case COL_SEARCH_ENGINE:
				return item.getRankName();
			case COL_STATUS:
				return getStatusText(item);
			case COL_PROXY:
				return item.getStatusText();
			}
		}
	    
		return null;
	}
	
	/**
	 * Maps the first character of a status text to a code: "$x" gives NO_URLS_FOUND, "#x"
	 * SEND_ERROR, "*x" BAN and anything else -1. The text must not be null.
	 */
	private int statusCodeOf(String cellValue)
	{
		int status = -1;

		if (cellValue.startsWith("$"))
			status = NO_URLS_FOUND;
		else if (cellValue.startsWith("#"))
			status = SEND_ERROR;
		else if (cellValue.startsWith("*"))
			status = BAN;
		
		return status;
	}
		
	/**
	 * Builds the link list once, from the ten help entries updatetab0 to updatetab9.
	 */
	@Override
	public LinkList getContextHelp()
	{
		if (this.contextHelp == null)
		{
			this.contextHelp = new LinkList();
			
			for (int i = 0; i < 10; i++)
			{			
				contextHelp.addLink(ContextHelpCatalog.getContextHelp("updatetab" + i, null));
			}
		}
		
		return this.contextHelp;
	}
	
	@Override
	public Icon getIcon()
	{
		return ResourceIcons.iconPlay16;
	}

	@Override
	public String getDescription()
	{
		return LocalizedStrings.getString(
			resourceBundle,
			"progress.tooltip"
		);
	}

	/**
	 * Only clears the flag; the loop ends after its current database read and sleep.
	 */
	public static void stopRefreshTask()
	{
		if (refreshTask != null)
			refreshTask.stopRefreshLoop();
	}

	public static final String TAB_INDEX_KEY = "progress tab index";

	/**
	 * Stores the selected progress tab index as a string, which setSettingsTable parses back.
	 */
	@Override
	public Hashtable getSettingsTable()
	{
		Hashtable table = new Hashtable();
		table.put(TAB_INDEX_KEY,
			Integer.toString(progressTab.getSelectedTab())
		);

		return table;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the key is missing or is not a number.
	 */
	@Override
	public void setSettingsTable(Hashtable table)
	{
		progressTab.selectTab(
			Integer.parseInt((String) table.get(TAB_INDEX_KEY))
		);
	}

	/**
	 * Modal dialog for the $ status, with a message and an action link that opens the search depth
	 * preferences.
	 */
	public class SearchDepthWarning extends JDialog
	{
		public SearchDepthWarning()
		{
			super(UserInterface.getMainFrame(), true);
		}
		
		/**
		 * Builds the content on each call, packs to get the height, fixes the width at 500 and
		 * blocks until closed, because the dialog is modal.
		 */
		public void ShowDialog()
		{
			BuildDialog(UserInterface.getMainFrame(), 
					LocalizedStrings.getString(
					 	resourceBundle,
						"warning"
					)
			);
			pack();
			setSize(500, this.getHeight());
			setLocationRelativeTo(UserInterface.getMainFrame());
			setVisible(true);

		}

		/**
		 * Lays out an image on the left, the message panel in the center and an OK button below a
		 * separator; OK only hides the dialog.
		 */
		private void BuildDialog(JFrame owner, String title)
		{
			setTitle(title);
			
			JPanel centerPanel = new JPanel(new GridBagLayout());
			centerPanel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));
			GridBagConstraints cnstrs = new GridBagConstraints();
			JPanel panel = GetContentPanel();
			 
			cnstrs.gridx = 1;
			cnstrs.gridy = 0;
			cnstrs.weightx = 1;
			cnstrs.anchor = GridBagConstraints.CENTER;
			cnstrs.fill = GridBagConstraints.HORIZONTAL;
		    centerPanel.add(panel, cnstrs);
			
			JButton okButton = new JButton(UserInterface.okLabel);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					setVisible(false);
				}
			});
			
			JPanel pane = (JPanel) getContentPane();
			pane.setLayout(new BorderLayout(5, 5));

			String fileName = "com/evdevel/ui/images/" + "step4.png";
			// The image is looked up on the classpath through the system class loader.
			URL url = ClassLoader.getSystemResource(fileName);
			ImageIcon img = new ImageIcon(url);

			JLabel iconLabel = new JLabel();
			iconLabel.setIcon(img);
			iconLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
			iconLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			JPanel leftPanel = new JPanel(new BorderLayout());
			leftPanel.add(iconLabel, BorderLayout.NORTH);
			
			JPanel textPanel = new JPanel(new BorderLayout(5,5));
			textPanel.add(centerPanel, BorderLayout.NORTH);
			
			pane.add(leftPanel, BorderLayout.WEST);
			pane.add(textPanel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttonPanel.add(okButton);
			
			JPanel p2 = new JPanel(new BorderLayout(3, 3));
			p2.add(buttonPanel, BorderLayout.CENTER);
			
			SunkenSeparator separator = new SunkenSeparator();

			p2.add(separator, BorderLayout.NORTH);

			pane.add(p2, BorderLayout.SOUTH);

			pane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			
			return;
		}
		
		/**
		 * Places the localized message above an underlined action label.
		 */
		@SuppressWarnings("serial")
		private JPanel GetContentPanel()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

			GridBagConstraints cnstrs = new GridBagConstraints();
			cnstrs.gridx = 0;
			cnstrs.gridy = 0;
			cnstrs.anchor = GridBagConstraints.WEST;
			cnstrs.fill = GridBagConstraints.HORIZONTAL;
			cnstrs.weightx = 1;
			
		    panel.add(new JLabel(
					 	LocalizedStrings.getString(
							resourceBundle,
							"no.urls.found.depth"
						)
					), 
					cnstrs
			 );
			    
			cnstrs.gridy++;
			JLabel label = 
				new QuickActionsPanel.UnderLineLabel(
					LocalizedStrings.getString(
						AbstractApplication.getResourceBundle(),
						"se.ban.action"
					)
				);
			panel.add(label, cnstrs);
			
			label.addMouseListener(
				new QuickActionsPanel.ActionLabelListener(
					(QuickActionsPanel.UnderLineLabel)label,
					new AbstractListItem(
						LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"se.ban.action"
						),
						LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"se.ban.action"
						),
						null
						)
					{
						// The action runs inside isAvailable. It hides this dialog, then opens the
						// global preferences when the project uses the global search depth, or
						// else the project dialog's preferences, and returns true.
						@Override
						public boolean isAvailable()
						{
							SearchDepthWarning.this.setVisible(false);
							
							Project prj =(Project)ProgressReport.this.getProject();
							
							UserInterface ui = UserInterface.GetInstance(prj);
							if (prj.UseGlobalSearchDepth())
								ui.DisplayNewPreferences(4);
							else
								new ProjectDialog(prj).showPreferences(UserInterface.getMainFrame());
							
							return true;
						}
					}
				)
			);
			
			return panel;
		}		
	}
	
	/**
	 * Modal dialog for the * status. It names the engine and links either to that engine's
	 * properties or to the project's performance options.
	 */
	public class BanWarning extends JDialog
	{
	    /**
	     * Engine identifier string; its hashCode is used as the numeric id in registry, settings
	     * and storage lookups.
	     */
	    private String mSearchEngine;
	    private ISearchEngine mSEObject;
	    
	    
		public BanWarning( String searchEngine, ISearchEngine SEObject )
		{
			super(UserInterface.getMainFrame(), true);
			mSearchEngine = searchEngine;
			mSEObject = SEObject;
		}
		
		public void ShowDialog()
		{
			BuildDialog(UserInterface.getMainFrame(), 
					LocalizedStrings.getString(
					 	resourceBundle,
						"warning"
					 )
			);
			pack();
			setSize(500, this.getHeight());
			setLocationRelativeTo(UserInterface.getMainFrame());
			setVisible(true);

		}

		/**
		 * Same layout as in SearchDepthWarning, with the ban message panel in the center.
		 */
		private void BuildDialog(JFrame owner, String title)
		{
			setTitle(title);
			
			JPanel centerPanel = new JPanel(new GridBagLayout());
			centerPanel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));
			GridBagConstraints cnstrs = new GridBagConstraints();
			JPanel panel = GetContentPanel();
			 
			cnstrs.gridx = 1;
			cnstrs.gridy = 0;
			cnstrs.weightx = 1;
			cnstrs.anchor = GridBagConstraints.CENTER;
			cnstrs.fill = GridBagConstraints.HORIZONTAL;
		    centerPanel.add(panel, cnstrs);
			
			JButton okButton = new JButton(UserInterface.okLabel);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					setVisible(false);
				}
			});
			
			JPanel pane = (JPanel) getContentPane();
			pane.setLayout(new BorderLayout(5, 5));

			String fileName = "com/evdevel/ui/images/" + "step4.png";
			URL url = ClassLoader.getSystemResource(fileName);
			ImageIcon img = new ImageIcon(url);

			JLabel iconLabel = new JLabel();
			iconLabel.setIcon(img);
			iconLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
			iconLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			iconLabel.setVerticalAlignment(SwingConstants.TOP);
			JPanel leftPanel = new JPanel(new BorderLayout());
			leftPanel.add(iconLabel, BorderLayout.NORTH);
			
			JPanel textPanel = new JPanel(new BorderLayout(5,5));
			textPanel.add(centerPanel, BorderLayout.NORTH);
			
			pane.add(leftPanel, BorderLayout.WEST);
			pane.add(textPanel, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			buttonPanel.add(okButton);
			
			JPanel p2 = new JPanel(new BorderLayout(3, 3));
			p2.add(buttonPanel, BorderLayout.CENTER);
			
			SunkenSeparator separator = new SunkenSeparator();

			p2.add(separator, BorderLayout.NORTH);

			pane.add(p2, BorderLayout.SOUTH);

			pane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			
			return;
		}
		
		@SuppressWarnings("serial")
		private JPanel GetContentPanel()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

			GridBagConstraints cnstrs = new GridBagConstraints();
			cnstrs.gridx = 0;
			cnstrs.gridy = 0;
			cnstrs.anchor = GridBagConstraints.WEST;
			cnstrs.fill = GridBagConstraints.HORIZONTAL;
			cnstrs.weightx = 1;
			
		    panel.add(
				new JLabel(
							LocalizedStrings.format(
								resourceBundle,
								"se.ban.message",
								SearchEngineRegistry.getInstance().getDisplayNameById(mSearchEngine.hashCode())
							)	
				),
				cnstrs
			);
		    
		    // Loads the engine's global info and its per-project settings by the same hashCode id.
		    SearchEngineInfo se = Application.GetSearchEngine(mSearchEngine.hashCode());
		    final SearchEngineProjectInfo sep = 
		    	(SearchEngineProjectInfo)((Project)getProject()).GetStorage().loadSEProjectSettings().GetValue(Integer.valueOf(mSearchEngine.hashCode()));
		    
			// The override path is taken only when the scheduler spaces requests and this engine
			// overrides the global sleep; both the chosen message and the link action follow this
			// flag.
			final boolean overrideSleep = SearchScheduler.isNiceToSEs() && se.GetOverrideGlobalSleep();
			
			JLabel label;
			
			if (overrideSleep)
				label = new JLabel(	
						LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"se.ban.message.override"
						)
					);
			else
				label = new JLabel(	
						LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"se.ban.message.global"
						)
					);
			
			cnstrs.gridy++;
			
		    panel.add(label,cnstrs);
			    
			cnstrs.gridy++;
			label = 
				new QuickActionsPanel.UnderLineLabel(
					LocalizedStrings.getString(
						AbstractApplication.getResourceBundle(),
						"se.ban.action"
					)
				);
			panel.add(label, cnstrs);
			
			label.addMouseListener(
				new QuickActionsPanel.ActionLabelListener(
					(QuickActionsPanel.UnderLineLabel)label,
					new AbstractListItem(
						LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"se.ban.action"
						),
						LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"se.ban.action"
						),
						null
						)
					{
						@Override
						public boolean isAvailable()
						{
							BanWarning.this.setVisible(false);
							
							// Opens the engine properties dialog filled with its settings, using
							// the first country and the first language. A null result from
							// buildProperties returns without saving anything.
							if (overrideSleep)
							{
								SelectSearchEngines.SEProperties sep2 = new SelectSearchEngines.SEProperties(
										 se,
										 sep,
										 mSEObject.GetDisplayName(mSearchEngine),
										 mSEObject.GetCountry(mSearchEngine)[0],
										 mSEObject.GetLanguage(mSearchEngine)[0],
										 mSEObject.GetCategory(mSearchEngine),
										 1
								);
						    	SEPropertiesDialog dialog;
						    	
						    	int[] pageOptions = null;
				    			if (mSEObject instanceof ISearchEngine3)
				    				pageOptions = ((ISearchEngine3)mSEObject).GetPageOptions(mSearchEngine);
					    		
						    	dialog = new SEPropertiesDialog(sep2, pageOptions);
					    		dialog.showDialog(mSEObject.GetDisplayName(mSearchEngine), Integer.valueOf(mSearchEngine.hashCode()));
						    	SelectSearchEngines.SEProperties sep3 = dialog.buildProperties();
						    	if (sep3 == null) 
						    		return true;

						    	se.CopyProps( sep3 );

					    		// When getSelectedState returns 2, DeactivateSE also runs for this
					    		// engine before the settings are saved.
					    		if (dialog.getSelectedState() == 2) 
									BanWarning.this.DeactivateSE(mSearchEngine.hashCode());
								
					    		se.SetGlobalResultsPerPage(
					    				dialog.getGlobalResultsPerPage()
					    		);
								// Global engine settings go to application storage and the
								// per-project settings to project storage.
								ArrayList list = new ArrayList();
								list.add(se);
								Application.GetStorage().saveSearchEngines(list);
								((Project)ProgressReport.this.getProject()).GetStorage().saveSearchEngineProjectInfo(sep3.GetSearchEngineProjectInfo());
							}
							else
								((Project)ProgressReport.this.getProject()).DisplayPerformanceOptions();
							return true;
						}	
					}
				)
			);
			return panel;
		}
		
		/**
		 * Marks a registered sub engine as not preferred in the project. It takes the existing
		 * engine info or creates one from the registry name, resets its results per page to the
		 * default and passes it to UpdateSE. Ids the registry does not know are ignored.
		 */
		private void DeactivateSE(int ceva)
		{
			int id = ceva;
			if ( !SearchEngineRegistry.getInstance().hasSubEngineId( id ) )
				return;
			
			SearchEngineInfo searchEngineInfo = 
				Application.GetSearchEngine( id );
			ProjectComponent pc = 
				new ProjectComponent( 
					id, 
					1 
				);
			
			if ( searchEngineInfo != null )
				pc.value = searchEngineInfo;
			else
				pc.value = SearchEngineInfo.GetSearchEngineInfoInstance( 
					SearchEngineRegistry.getInstance().getSubEngineName( id ));
			
			SearchEngineInfo info = (SearchEngineInfo) pc.value;

			info.SetGlobalResultsPerPage( 
				Application.GetDefaultSearchEngineResultsPerPage( id ) 
			);

			info.SetPrefered( false );

			Project project = (Project)getProject();
			project.UpdateSE( pc );
		}
	}
	
	/**
	 * Table model in which every cell is the row object itself; the renderer and getCellValue
	 * derive the text from it.
	 */
	class ProgressTableModel extends AbstractTableModel
	{
		private Vector mData = new Vector();
		private String[] kColumnName = { "help.index", "cr.se", "query.title", "status", "pref.tab.proxy" };

		/**
		 * Copies the given rows, so later changes to rows need another SetData; null leaves the
		 * model empty.
		 */
		public void SetData( Vector data )
		{
			mData.clear();
			if ( data != null )
			{
				mData.addAll( data );
			}
		}

		/**
		 * Four columns normally, and five with the proxy column when extendedColumns is set.
		 */
		public int getColumnCount()
		{
			if (extendedColumns)
				return kColumnName.length;
			else
				return kColumnName.length - 1;
		}
		
		public int getRowCount()
		{
			return mData.size();
		}
		
		@Override
		public Class getColumnClass(int col)
		{
			return RankCheckBase.class;
		}
		
		/**
		 * Only status cells whose text starts with a marker are editable, which lets the table
		 * hand mouse presses to the label from StatusColumnEditor.
		 */
		@Override
		public boolean isCellEditable(int row, int column)
		{
			if (column == COL_STATUS)
			{
				RankCheckBase ir = (RankCheckBase)resultTable.getValueAt(row, column);
				
				String text = (String)getCellValue(row, column, ir);
				
				if ( text.startsWith("$")
					 || text.startsWith("#")
					 || text.startsWith("*")
				)
					return true;
			}
			
			return false;
		}
		
		/**
		 * Returns the row whatever the column; an index outside the data gives null, because
		 * Vector.get throws ArrayIndexOutOfBoundsException there.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			
			if ( mData == null )
				return null;
			Object fp = null;
						
			try
			{
				fp = mData.get(rowIndex);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{	
				fp = null;
			}
			
			return fp;	
		}

		/**
		 * The names are resource keys, localized on each call.
		 */
		@Override
		public String getColumnName( int column )
		{
			return LocalizedStrings.getString(
					resourceBundle,
					kColumnName[ column ]
				);
		}

	}

	/**
	 * Centers each header and shows the direction icon on the sorted column: the goto icon for
	 * ascending and the OK icon for descending.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column );

			JTableHeader hdr = table.getTableHeader();

			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			setForeground(hdr.getForeground());
			setBackground(hdr.getBackground());
			
			if (column == table.convertColumnIndexToView( sortComparator.getSortColumn()))
			{
				if (sortComparator.isAscending()) 
					setIcon (UserInterface.getGotoIcon());
				else 
					setIcon (UserInterface.getOkIcon());
			}
			else
				setIcon(null);
			
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			
			return comp;
		}
	}

	/**
	 * Sorts by the clicked column; clicking the sorted column again reverses the direction.
	 */
	class HeaderClickListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			JTableHeader header = (JTableHeader) ev.getSource();
			int tableColumnIndex = header.columnAtPoint(ev.getPoint());
			int modelColumnIndex = resultTable.convertColumnIndexToModel(tableColumnIndex);

			if (sortComparator != null)
			{
				sortComparator.setSortColumn(modelColumnIndex);
			}
			
			// Sorting holds the report's lock so it does not interleave with setResults or
			// restoreColumnState.
			synchronized (ProgressReport.this) 
			{
				if (rows != null)
					Collections.sort(rows, sortComparator);
			}
			
			((ProgressTableModel) resultTable.getModel()).SetData(rows);
			((ProgressTableModel) resultTable.getModel()).fireTableDataChanged();
			repaintHeader();
		}
	}
	
	/**
	 * Compares two RankCheckBase rows on the sort column and multiplies the result by 1 or -1 for
	 * the direction.
	 */
	class RowComparator implements Comparator
	{
		/**
		 * Starts at -1, which matches no case in compare, so every pair compares equal and the
		 * stable Collections.sort keeps the input order.
		 */
		private int sortColumn = -1;
		private boolean ascending;

		public RowComparator()
		{
		}
	
		/**
		 * Choosing the current column toggles the direction; a new column starts ascending.
		 */
		public void setSortColumn(int c)
		{
			if (c == sortColumn)
			{
				ascending = !ascending;
			}
			else
			{
				sortColumn = c;
				ascending = true;
			}
		}
		
		public void setAscending(boolean asc)
		{
			ascending = asc;
		}
	
		public int getSortColumn()
		{
			return sortColumn;
		}
		
		public boolean isAscending()
		{
			return ascending;
		}
		
		public int compare(Object obj1, Object obj2)
		{						 
			RankCheckBase r1 = (RankCheckBase)obj1;
			RankCheckBase r2 = (RankCheckBase)obj2;
			
			// For descending order the result is negated: index 3 against 5 gives -2, and -2 * -1
			// = 2 puts 5 first.
			int result = ascending ? 1 : -1;
			int compareValue = 0;

			switch (sortColumn)
			{
				case COL_INDEX:
				{
					compareValue = r1.getIndex() - r2.getIndex();
					break;
				}
				// Query names for jobs and display URLs for checks are compared ignoring case, so
				// a job can also be compared with a check.
				case COL_QUERY:
				{
					String name1 = null;
					if (r1 instanceof RankJob)
						name1 = ((RankJob)r1).getQuery().GetName();
					else
						name1 = ((RankCheck)r1).getDisplayUrl();
					
					String name2 = null;
					if (r2 instanceof RankJob)
						name2 = ((RankJob)r2).getQuery().GetName();
					else
						name2 = ((RankCheck)r2).getDisplayUrl();
					
					compareValue = name1.compareToIgnoreCase(name2);
					break;
				}
				case COL_SEARCH_ENGINE:
				{
					compareValue = r1.getRankName().compareToIgnoreCase(r2.getRankName());
					break;
				}
				// Compares the full status texts, markers included, with case taken into account.
				case COL_STATUS:
				{
					compareValue = 
						getStatusText(r1).compareTo(getStatusText(r2));
					break;
				}
				case COL_PROXY:
				{
					// A missing proxy text sorts before any present one; two missing ones compare
					// equal.
					if (r1.getStatusText() != null &&
		            	r2.getStatusText() != null
		            )
		            compareValue = r1.getStatusText().compareToIgnoreCase(r2.getStatusText());
					else
					    compareValue = (r1.getStatusText() == null ? 0 : 1) - (r2.getStatusText() == null ? 0 : 1);
					
					break;
				}
			}

			return compareValue * result;
		}
	}
	
	/**
	 * Paints every cell from the row object. The text comes from getCellValue and the colors from
	 * the row state; finished rows with a marked status get the label from createStatusLabel
	 * instead.
	 */
	class CellRenderer extends DefaultTableCellRenderer
	{
		public CellRenderer()
		{
			super();
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			Object object = 
				getCellValue(row, column, (RankCheckBase)value);

			Component comp = 
				super.getTableCellRendererComponent(
					table, 
					object, 
					isSelected,
					hasFocus,
					row, 
					column
				);

			// A null value blanks the text and skips the color logic.
			if (object == null)
			{
				setText(null);
				return comp;
			}
			
			// Only the index column is centered.
			if (object instanceof Integer &&
				column == COL_INDEX
			)
				super.setHorizontalAlignment(SwingConstants.CENTER);
			else
				super.setHorizontalAlignment(SwingConstants.LEFT);
			
			RankCheckBase rc = (RankCheckBase)value; 
			
			// Selected rows take the table's selection colors, even on a status label swapped in
			// for a finished row.
			if (isSelected)
			{
				//for finished reports we dynamically build the component
				//so just re-set the background
				if (rc.isFinished())
				{
					comp = GetStatusColumnComponent(comp, value, row, column, isSelected);
				}

				comp.setBackground(table.getSelectionBackground());
				comp.setForeground(resultTable.getSelectionForeground());
			}
			else
			{
				// Unselected new rows are black, finished rows go through
				// GetStatusColumnComponent, and rows in between are red through errorColor.
				if (rc.isNew())
				{
					setForeground(Color.black);
				}
				else if (rc.isFinished())
				{
					comp = GetStatusColumnComponent(comp, value, row, column, isSelected);
				}
				else
				{
					setForeground(errorColor);
				}
				
				// With alternate coloring on, even rows are white and odd rows use the alternate
				// color.
				if (ReportPreferencesPanel.isUseAlternateColor())
					comp.setBackground(row % 2 == 0 ? ReportPreferencesPanel.whiteColor
							                         : ReportPreferencesPanel.getAlternateColor());
				else
					comp.setBackground(ReportPreferencesPanel.whiteColor);
			}

			return comp;
		}
		
		/**
		 * In the status column it returns a status label when the text has a marker and the given
		 * component otherwise; in other columns it sets okColor and returns the component.
		 */
		private Component GetStatusColumnComponent(Component comp, Object value,
				int row, int column, boolean isSelected)
		{
			Component newComp = comp;
			
			if (column == COL_STATUS)
			{
				String cellValue = (String) getCellValue(row, column, (RankCheckBase) value);

				if (cellValue != null)
				{
					int status = statusCodeOf(cellValue);
					if (status != -1)						 
					{
						newComp = createStatusLabel(isSelected, cellValue.substring(1, cellValue.length()), row, status, (RankCheckBase) value);
					}
				}
				
			}
			else 
				comp.setForeground(okColor);
			
			return newComp;
		}
	}

	/**
	 * Editor whose component is the clickable status label. DefaultCellEditor needs a component,
	 * so a JCheckBox is passed, but the overridden method returns the label instead.
	 */
	class StatusColumnEditor extends DefaultCellEditor
	{
		private String mValue;
		
		public StatusColumnEditor()
		{
			super( new JCheckBox() );		
		}
		
	
	    @Override
	    public Component getTableCellEditorComponent(JTable table, Object value,
	             boolean isSelected, int row, int column)
		{
			// Reached only for marker cells, as isCellEditable allows; the marker is stripped and
			// the remaining text is kept as the editor value.
			mValue = (String) getCellValue(row, column, (RankCheckBase) value);
			int status = statusCodeOf(mValue);
			mValue = mValue.substring(1);

			return createStatusLabel(true, mValue, row, status, (RankCheckBase) value);
		}
	    
	    @Override
	    public Object getCellEditorValue()
	 	{
	 		return mValue;
	 	}
	    
	    @Override
	    public boolean stopCellEditing()
		{							
	 		return super.stopCellEditing();
	    }
	     
	    /**
	     * Public hook so the label's mouse handler can end editing before it opens a dialog.
	     */
	    public void StopEditing()
		{
	    	fireEditingStopped();
		}
		
		@Override
		protected void fireEditingStopped()
		{
			super.fireEditingStopped();
		}
	}

	/**
	 * Loop that, while running, rereads the application database whenever the report is active and
	 * passes itself to the progress tabs in execute.
	 */
	class RefreshTask extends ProjectDataAccess 
	{
		public boolean running = false;
		
		public void startRefreshLoop()
		{
			running = true;

			new GroupThread()
			{
				@Override
				public void run()
				{
					while (RefreshTask.this.running)
					{
						ApplicationDatabase db = 
							AbstractApplication.GetApplicationStorage().getStorage();

						if (ProgressReport.this.isActive() && db != null)
						{	
							// Errors from the read are swallowed so the loop keeps going.
							try
							{
						        AbstractProject.readDatabases((ProjectDatabase3) null, db, RefreshTask.this);
							}
							catch (Throwable e) { }
						}

						try
						{
							long timePassed = 0;
							
							// Sleeps in half-second steps up to the update tracker interval, so an
							// interval of 5,000 ms means up to ten naps. A busy progress tab ends
							// the wait early, and its flag is cleared.
							while (timePassed < ProjectUpdateTracker.getInterval())
							{
								Thread.sleep(500);
								timePassed += 500;
								if (progressTab.isBusy())
								{
									progressTab.clearBusy();
									break;
								}
							}
						}
						catch(InterruptedException ex) { }
					}
				}
			}.start();
		}

		@Override
		public void execute() throws SQLite.Exception, ConfigurationException 
		{
			// Refreshes the progress tabs with this task as their data access.
			progressTab.refresh(this);			
		}
		
		@Override
		public String getTitle() { return "UpdateRefreshTask"; }
		
		public void stopRefreshLoop() { running = false; }
	}
}
