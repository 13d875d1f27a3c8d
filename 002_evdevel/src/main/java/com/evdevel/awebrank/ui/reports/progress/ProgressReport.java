/*
 * Shows the live progress of an update in one shared report tab: a ProgressView on top and, below
 * it, a table of per-URL or per-search-engine progress items with an info panel for start time,
 * stop time, remaining time and page counts. Update code feeds the report through setResults,
 * updateProgress, refreshRow and showUpdateStatus. These may run off the event thread, so they
 * route Swing changes through SwingUtilities.invokeLater. The table model hands each cell the
 * whole ProgressItem; getCellValue picks the column's value and getStatusText builds the status
 * string, where a leading '$', '#' or '*' turns the status cell into an editable label with an
 * action. Sort order and column widths live in project storage, read by resetView and written by
 * saveSettings, while a background RefreshTask keeps refreshing the progress view whenever the
 * report is visible.
 */
package com.evdevel.awebrank.ui.reports.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.DomainChange;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.ui.NewProjectDialog;
import com.evdevel.awebrank.ui.SEPropertiesDialog;
import com.evdevel.awebrank.ui.SelectSearchEngines;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ProjectPanelSwapper;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.update.EngineProgressItem;
import com.evdevel.awebrank.update.Licensing;
import com.evdevel.awebrank.update.ProgressItem;
import com.evdevel.awebrank.update.UrlProgressItem;
import com.evdevel.db.Database;
import com.evdevel.event.EventArgs;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectTask;
import com.evdevel.project.TaskSettings;
import com.evdevel.ui.AbstractInputComponent;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.progress.ProgressView;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class ProgressReport extends ReportPanel
{

    // true - the table also shows the proxy column
    private boolean extendedColumns;
    // shows when the update started, or that it stopped or completed
    private JLabel statusLabel;
    // shows the estimated stop time, or the total time when the update ended
    private JLabel timeLabel;
    // shows the remaining time while updating and the number of pages when the update ended
    private JLabel pagesLabel;
    // shows the progress while updating; in append mode shows the page rank when the update ended
    private JLabel pageRankLabel;
    /**
     * Resolved per instance from the shared resource bundle; the static initializer sets resources
     * when the class loads, before any instance exists, so these initializers see it loaded.
     */
    private final String waitingText = Messages.getString(ProgressReport.resources, "progress.report.waiting");
    private final String sleepingText = Messages.getString(ProgressReport.resources, "progress.report.sleeping");
    // status text shown when a page could not be parsed
    public static final String failedToParseText;
    /**
     * Suffix appended to the received-pages line for engine status -2; set once in the static
     * initializer.
     */
    private static final String notNeededText;
    private final String notAvailableText = Messages.getString(ProgressReport.resources, "progress.report.notavailable");
    // content of the report: the progress view above the table
    private JPanel contentPanel;
    // bottom panel (the statusLabel+timeLabel+pagesLabel+pageRankLabel are added here)
	private JPanel infoPanel;
    // table that contains progress details for each domain to update (running or done)
    private JTable reportTable;
    // items shown in the table
    private Vector results;
    private static final int STATUS_NONE = 0;
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_WAITING = 2;
    private static final int STATUS_DONE = 3;
    private static final int STATUS_FAILED = 4;
    // name of the current project
    private static String projectName;
    // class that handles sorting in the table
    private RowComparator sorter;

    /**
     * Shared with the static stopRefresh and created at the end of the constructor, so stopRefresh
     * does nothing until the first instance exists.
     */
    private static RefreshTask refreshTask;
    /**
     * Static so the static startProgress and stopProgress can reach it; both return without effect
     * while it is still null. The refresh loop also polls it for refresh requests.
     */
    private static ProgressView progressView;

    /**
     * Single editor for the status column; setResults reinstalls it after a table structure
     * change, and the status labels call its StopEditing on each mouse press.
     */
    private StatusColumnEditor statusEditor;
    /**
     * Foreground for done rows and for status labels drawn outside a selection; errorColor is used
     * for rows that are neither waiting nor done.
     */
    private Color successColor;
    private Color errorColor;

    /**
     * Item count of the latest batch passed to setResults; updateProgress uses it as the total in
     * the percent text.
     */
    private int totalCount;
    /**
     * Total page count from setResults; getStatusText passes it as the second argument of the
     * engine status texts.
     */
    private int totalPages;

    // true when the new results are appended to the existing ones
    private boolean appendMode;

    /**
     * Start of the current timing run. It is cleared by each setResults and set again by the next
     * updateProgress; while it is null, showUpdateStatus does nothing.
     */
    private Date currentStart;
    /**
     * Start of the whole update, used for the total time that showUpdateStatus reports.
     */
    private Date startTime;

    // actual number of pages received
    private int pagesFetched;

    /**
     * Loaded first in the static initializer; every message lookup in this class reads it,
     * including the instance field initializers above.
     */
    private static final ResourceBundle resources;
    public static final String title;

    /**
     * Storage keys; the width key gets the model column index appended, so the third column is
     * stored under progress.ColumnWidth2.
     */
    private static final String ORDER_BY_KEY = "progress.OrderBy";
    private static final String SORT_BY_COLUMN_KEY = "progress.SortByColumn";
    private static final String COLUMN_WIDTH_KEY = "progress.ColumnWidth";
    /**
     * Single shared report, created by the first getInstance call and reused afterwards;
     * projectName records which project it last showed.
     */
    private static ProgressReport instance;

    // input panels

    private URLInputPanel urlPanel = URLInputPanel.getInstance((Project) getProject());
    private SEInputPanel sePanel = SEInputPanel.getDefault((Project) getProject());
    private KeywordInputPanel keywordPanel = KeywordInputPanel.getInstance((Project) getProject());
    /**
     * Changes collected by setPendingEventInfo until refresh applies and clears them; null means
     * nothing is pending.
     */
    private ChangeType pendingEvent;

    // status types, marked by a prefix of the status text
    private static int TYPE_SEARCH_DEPTH;
    /**
     * Status types returned by getStatusType for the '$', '#' and '*' prefixes; the static
     * initializer assigns 0, 1 and 2, which differ from the -1 meaning no prefix.
     */
    private static int TYPE_ERROR_REPORT;
    private static int TYPE_BAN;

    /**
     * Built lazily by getContextHelp.
     */
    private ContextHelp2 contextHelp;

    /**
     * Returns the singleton and builds it on first use. On later calls, a project whose name
     * differs from projectName makes the report call resetView. That reloads sort order and column
     * widths and clears the current results. If the name is the same, everything stays as it is.
     */
    public static ProgressReport getInstance(Project p)
    {
        if (instance == null)
        {
            instance = new ProgressReport(p);
        } else
        {
            if (ProgressReport.projectName.compareTo(p.getName()) != 0) {
                instance.resetView();
            }
        }
        return instance;
    }

    /**
     * The super result is discarded; the panel returned is the one from the project's
     * ProjectPanelSwapper, the same one createProjectPanel returns.
     */
    @Override
	public JPanel getProjectPanel() {
		super.getProjectPanel();
    	return ProjectPanelSwapper.getInstance((Project) getProject()).getPanel();
    }

    @Override
    protected JPanel createProjectPanel() {
    	return ProjectPanelSwapper.getInstance((Project) getProject()).getPanel();
    }

    /**
     * Resets the report's tab title to the plain title, dropping any percent suffix; does nothing
     * before the first instance exists. showUpdateStatus calls it once an update ends.
     */
    public static void refreshTitle()
    {
        if (instance == null)
            return;

        instance.applyTitle(instance.getReportTitle(), true);
    }

    /**
     * Builds the table, info panel and split pane. The order matters. sorter and reportTable must
     * exist before resetView reads stored settings into them. infoPanel is built before resetView
     * hides it. progressView must exist before startProgress, which otherwise does nothing.
     * refreshTask is created last, and ensureRefreshRunning depends on it.
     */
    private ProgressReport(Project functionalPreferences)
    {
        super(functionalPreferences, 9);

        // Remembered so getInstance can tell when a different project is requested.
        ProgressReport.projectName = functionalPreferences.getName();

        successColor = new Color(0, 0x66, 0x33);
        errorColor = Color.RED;
        // top (report data)
        JPanel reportPanel = new JPanel(new GridBagLayout());

        // The progress view goes on top and the table with the info panel below; a resize weight
        // of 0.5 splits extra height evenly between them.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        split.setBorder(BorderFactory.createEmptyBorder());
        split.setResizeWeight(0.5);

        // sorter for report results
        sorter = new RowComparator();
        // This model gives every cell the row's ProgressItem; the renderer and editor turn it into
        // the column's value.
        reportTable = new JTable(new ProgressTableModel());

        // Striped rows paint their own alternating background, so horizontal grid lines are shown
        // only when striping is off.
        reportTable.setShowHorizontalLines(!ReportColors.isStriped());
        reportTable.setRowHeight(17);
        reportTable.setIntercellSpacing(new Dimension(0, 1));
        reportTable.setShowVerticalLines(false);
        reportTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
        reportTable.getTableHeader().addMouseListener(new HeaderClickListener());

        // Registered for ProgressItem because the model reports that class for every column, so
        // this one renderer draws all cells.
        CellRenderer r = new CellRenderer();
        reportTable.setDefaultRenderer(ProgressItem.class, r);

        reportTable.addMouseMotionListener(new MouseMotionListener() {
            private final String increaseDepthTooltip = Messages.getString(resources, "increase.search.depth");
            private final String sendErrorTooltip = Messages.getString(resources, "send.error.report.tooltip");
            private final String banTooltip = Messages.getString(resources, "se.ban");

            public void mouseDragged(MouseEvent e)
            {
            }

            // Sets the table tooltip from the marker at the start of the status text under the
            // pointer: '$' for search depth, '#' for the error report and '*' for a ban. Any other
            // text, or a model column before the status column, clears it.
            public void mouseMoved(MouseEvent e)
            {
                Point pt = e.getPoint();
                if (pt == null)
                    return;
                int column = reportTable.convertColumnIndexToModel(reportTable.columnAtPoint(pt));
                int row = reportTable.rowAtPoint(pt);

                // if tooltip is not over the "Status" column
                if (column < 3)
                {
                    reportTable.setToolTipText(null);
                    return ;
                }

                // The model returns the row's whole item; getCellValue then picks the status
                // string from it.
                ProgressItem item = (ProgressItem) reportTable.getValueAt(row, column);
                String content = (String) getCellValue(row, column, item);

                // No text for this cell, for instance when the row is past the end and the item is
                // null; the previous tooltip is kept.
                if (content == null)
                    return;

                if (content.startsWith("$"))
                {
                    reportTable.setToolTipText(increaseDepthTooltip);
                } else if (content.startsWith("#"))
                {
                    reportTable.setToolTipText(sendErrorTooltip);
                } else if (content.startsWith("*"))
                {
                    reportTable.setToolTipText(banTooltip);
                } else // not in a column where the tooltip can appear; disable it
                {
                    reportTable.setToolTipText(null);
                }
            }

         });

        // report cell editor
        TableColumn c = reportTable.getColumnModel().getColumn(3);
        // Column 3 is the status column; its editor shows the clickable status label for marked
        // rows.
        statusEditor = new StatusColumnEditor();
        c.setCellEditor(statusEditor);
        
        CustomScrollPane scrollPane = new CustomScrollPane(reportTable);
        scrollPane.setBorder(SingleBevelBorder.CreateLowered());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        reportPanel.add(scrollPane, gbc);
		// information panel
        this.infoPanel = new JPanel(new GridBagLayout());
        // The info panel sits under the table and stays hidden until updateProgress first shows
        // it; resetView hides it again.
        TitledBorder titledBorder = new TitledBorder(Messages.getString(resources, "progress.info"));
        this.infoPanel.setBorder(titledBorder);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weighty = 0;
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so the info panel takes the remaining
        // rows of the layout.
        gbc.gridheight = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.EAST;
        reportPanel.add(this.infoPanel, gbc);
        this.infoPanel.setVisible(false);

		// the labels used to display the status of the current update
		GridBagConstraints infoGBC = new GridBagConstraints();
        this.statusLabel = new JLabel();
        this.timeLabel = new JLabel();
        // The initial text shows zero remaining time; updateProgress replaces it once progress
        // arrives.
        this.pagesLabel = new JLabel(Messages.getString(resources, "progress.report.timeremaining") + " 0.");
        this.pageRankLabel = new JLabel();
		
        infoGBC.gridx = 0;
		infoGBC.gridy = 0;
        this.infoPanel.add(this.statusLabel, infoGBC);
        // RELATIVE stacks the remaining labels in the same column below the status label, in the
        // order they are added.
        infoGBC.gridy = GridBagConstraints.RELATIVE;
        this.infoPanel.add(this.timeLabel, infoGBC);
        this.infoPanel.add(this.pagesLabel, infoGBC);
        this.infoPanel.add(this.pageRankLabel, infoGBC);

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(split, BorderLayout.CENTER);

        // Applies the stored sort order and column widths now that the table and sorter exist.
        this.resetView();

        progressView = new ProgressView(functionalPreferences.GetUserInterface());

        startProgress();

		split.setTopComponent(progressView.getComponent());
        split.setBottomComponent(reportPanel);

        // Created but not started; ensureRefreshRunning starts its loop when the first results
        // arrive.
        refreshTask = new RefreshTask();
    }

    /**
     * Reloads the sort column (default 0), the direction (default ascending) and the column widths
     * from project storage, then hides the info panel and clears the results. It is synchronized
     * on the report like setResults, so a batch cannot be added while the list is being cleared.
     */
    private synchronized void resetView()
    {
        ProjectStorage storage = ((Project) getProject()).GetStorage();
        ProgressReport.projectName = this.getProject().getName();

        // sortBy reverses the direction when the stored column equals the current one, so the
        // stored direction is applied afterwards to override that toggle.
        sorter.sortBy(storage.getInt(ProgressReport.SORT_BY_COLUMN_KEY, 0));
        sorter.setAscending(storage.getBoolean(ProgressReport.ORDER_BY_KEY, true));

        TableColumn column;
        JTableHeader header = reportTable.getTableHeader();
        int startingColumn = 0;

        int numColumns = header.getColumnModel().getColumnCount();
        int i = 0;
        int columnWidth = 0;

        // Every column except the last gets its stored width, with defaults of 50, 120 and 50 for
        // indexes 0, 1 and 2 and 250 above that. With four columns, indexes 0 to 2 are read from
        // storage and index 3 gets the fixed width of 450 below.
        for (i = startingColumn, numColumns--;i < numColumns;i++)
        {
            String keyName = ProgressReport.COLUMN_WIDTH_KEY + i;
            column = header.getColumnModel().getColumn(i);

            switch (i)
            {
                case 0:
                    {
                        columnWidth = storage.getInt(keyName, 50);
                        break;
                    }
                case 1:
                    {
                        columnWidth = storage.getInt(keyName, 120);
                        break;
                    }
                case 2:
                    {
                        columnWidth = storage.getInt(keyName, 50);
                        break;
                    }
                default:
                    {
                        columnWidth = storage.getInt(keyName, 250);
                        break;
                    }
            }

            column.setPreferredWidth(columnWidth);
        }
        // the last column
        header.getColumnModel().getColumn(i).setPreferredWidth(450);
        // hide the infoPanel
        if (infoPanel != null) {
            this.infoPanel.setVisible(false);
        }
		// clear the provided results
        if (this.results != null) {
            // results stays null until the first setResults.
            this.results.clear();
        }
    }

    // shows the summary when the update ends or is stopped
    public void showUpdateStatus(final int pages, final boolean stopped)
    {
    	// no update is running
        if (this.currentStart == null)  {
        	return;
        }

        // Total time is measured from startTime, the start of the whole update, so batches added
        // by later setResults calls count together; a null startTime gives zero.
        Date now = new Date();
        final long elapsed = this.startTime != null ? now.getTime() - this.startTime.getTime() : 0L;
        SwingUtilities.invokeLater(new Runnable() {

				public void run()
				{
					statusLabel.setText(stopped ? Messages.getString(resources, "progress.report.updatestopped")
                        : Messages.getString(resources, "progress.report.updatecomplete"));
                    timeLabel.setText(Messages.getString(resources, "progress.report.totaltime") + " " + formatDuration(elapsed));

                    // Outside append mode, pages is the page count and is stored in pagesFetched.
                    // In append mode, the stored count is shown again and pages is shown as the
                    // page rank value.
                    if (!appendMode)
                    {
						pagesFetched = pages;
                        pagesLabel.setText(Messages.getString(resources, "progress.report.pages") + " " + Integer.toString(pages));
                        pageRankLabel.setText("");
                    } else
                    {
                        pagesLabel.setText(Messages.getString(resources, "progress.report.pages")
                                + " " + Integer.toString(pagesFetched));
						pageRankLabel.setText(Messages.getString(resources, "progress.report.pagerank")
                    		+ " " + Integer.toString(pages));
		            }
		            // Drops the percent suffix that updateProgress added to the tab title.
		            ProgressReport.refreshTitle();
                    infoPanel.repaint();
                    reportTable.repaint();
                }
            }
        );
    }

	// returns the given time in milliseconds as hh:mm:ss
	private String formatDuration(final long millis) {
		// Splits milliseconds into hours, minutes and seconds, padding each to two digits.
		// Example: 3723000 ms gives 1 hour with 123000 ms left, then 2 minutes and 3 seconds, so
		// 01:02:03. Hours above 99 are printed in full, as in 100:00:00, and any sub-second
		// remainder is dropped.
		long hours = millis / (60L * 60L * 1000L);
		long minutes = (millis % (60L * 60L * 1000L)) / (60L * 1000L);
		long seconds = ((millis % (60L * 60L * 1000L)) % (60L * 1000L)) / (1000L);
		String duration = "";
		if (hours == 0L) {
			duration = duration + "00";
		} else if (hours < 10L) {
			duration = duration + "0" + hours;
		} else {
			duration = duration + hours;
		}
		if (minutes == 0L) {
			duration = duration + ":00";
		} else if (minutes < 10L) {
			duration = duration + ":0" +  minutes;
		} else {
			duration = duration + ":" +  minutes;
		}
		if (seconds == 0L) {
			duration = duration + ":00";
		} else if (seconds < 10L) {
			duration = duration + ":0" +  seconds;
		} else {
			duration = duration + ":" +  seconds;
		}
		return duration;
	}
	
    /**
     * Applies a project event right away. The swapper handles it, the input panel matching the
     * change is enabled, and the grid lines are re-synced with the striping preference on every
     * event.
     */
    @Override
	public void onProjectEvent(EventArgs b)
    {
    	ProjectPanelSwapper.getInstance((Project) getProject()).handleEvent(b); 
        AbstractInputComponent inputPanel = getInputPanelFor(b);
        if (inputPanel != null)
        {
            Vector enabledInputPanel = new Vector();
            enabledInputPanel.add(inputPanel);
            enableInputPanels(enabledInputPanel);
        }
        ReportUtils.toggleHorizontalLines(reportTable, ReportColors.isStriped());
    }

    /**
     * Collects changes for the next refresh. Changes merge into the pending event, except that an
     * event containing PROJECT_OPENED replaces whatever was pending with a new event built from
     * its own changes.
     */
    @Override
    public void setPendingEventInfo(EventArgs b)
    {
        Application.log(Level.FINEST, "[CurrentRankReport] SetPendingEventInfo ");

        if ((pendingEvent != null) && (!b.contains(ChangeType.PROJECT_OPENED)))
        {
            pendingEvent.addChanges(b.getChanges());
        } else
        {
            // if a new operation was started create a new event
            pendingEvent = new ChangeType(b.getChanges());
        }
    }

    /**
     * Resets the project panel swapper, replays the pending event and enables the matching input
     * panel. Without a match, the keyword panel is enabled if it is not yet dirty; otherwise a
     * DISPLAY_OPTIONS_CHANGED change re-syncs the grid lines. The pending event is then cleared
     * and the refresh flag dropped. The list of panels to enable may be empty.
     */
    @Override
    public void refresh()
    {
        Application.log(Level.FINE, "[" + getReportTitle() + "] Trying to refresh...");
        Vector enabledInputPanel = new Vector();
        boolean ignoreEvent = false;

        ProjectPanelSwapper.getInstance((Project) getProject()).reset();
		// an event is pending
		// apply the corresponding changes in the progress report`s UI
		if (pendingEvent != null)
        {
			ProjectPanelSwapper.getInstance((Project) getProject()).handleEvent(pendingEvent);
			AbstractInputComponent inputPanel = getInputPanelFor(pendingEvent);
            if (inputPanel != null)
            {
                enabledInputPanel.add(inputPanel);
                ignoreEvent = true;
            }
        }

        // no input panel was chosen for the pending event
		if (!ignoreEvent)
        {
            // if the input panel wasn't initialized add it, otherwise
            // update the horizontal lines if the display options were changed
            if (!keywordPanel.isDirty())
            {
                Application.log(Level.FINEST, "[MainReport] Input panel not initialized yet...");

                enabledInputPanel.add(keywordPanel);
            } else if ((pendingEvent != null) && (pendingEvent.contains(ChangeType.DISPLAY_OPTIONS_CHANGED)))
            {
                ReportUtils.toggleHorizontalLines(reportTable, ReportColors.isStriped());
            }
        }
        // reset the pendingEvent
        pendingEvent = null;
        setRefreshNeeded(false);
        // enable the input panels
        enableInputPanels(enabledInputPanel);
    }

    @Override
    public String getReportTitle()
    {
        return ProgressReport.title;
    }

    @Override
    public void onResultsChanged() {}

    // methods for the ProgressView
	public static void stopProgress() {
	    // Static so update code can drive the progress view without holding a report instance;
	    // before the view exists, both start and stop return without effect.
	    if (ProgressReport.progressView == null) {
            return;
        }
		ProgressReport.progressView.stop();
	}

	public static void startProgress() {
	    if (ProgressReport.progressView == null) {
            return;
        }
		ProgressReport.progressView.start();
	}

	// save the sort order and the columns widths
    @Override
    public void saveSettings()
    {
        // Writes the sort column, its direction and each column's width. Widths are keyed by model
        // index. The loop converts each model index to its view position and reads the width
        // there, so a column dragged elsewhere keeps its own width.
        ProjectStorage storage = ((Project) getProject()).GetStorage();
        storage.setInt(ProgressReport.SORT_BY_COLUMN_KEY, sorter.getSortColumn());

        storage.setBoolean(ProgressReport.ORDER_BY_KEY, sorter.isAscending());

        JTableHeader header = reportTable.getTableHeader();
        int numColumns = header.getColumnModel().getColumnCount();
        int i = 0;
        int viewColumnIndex = 0;

        for (i = 0;i < numColumns;i++)
        {
            viewColumnIndex = reportTable.convertColumnIndexToView(i);
            TableColumn column = (TableColumn) header.getColumnModel().getColumn(viewColumnIndex);
            storage.setInt(ProgressReport.COLUMN_WIDTH_KEY + i, column.getWidth());
        }
    }

    @Override
    public void onProgressChanged(double d) {}

    @Override
    public void onDeactivated() {}

    @Override
    protected JPanel createTopPanel()
    {
        return null;
    }

    @Override
    protected JPanel createBottomPanel()
    {
        return null;
    }

    @Override
    protected JComponent createChartComponent()
    {
        return null;
    }

    @Override
    protected JPanel createContentPanel()
    {
        // Goes through getInstance so the shared instance's content panel is returned.
        return ProgressReport.getInstance((Project) getProject()).contentPanel;

    }

    /**
     * Formats startTime on the caller's thread and sets the status label on the event thread; the
     * date part is omitted when the application's date formatter returns an empty string.
     */
    private void showStartTime()
    {
        final String timeText = DateFormat.getTimeInstance().format(startTime);
        final String dateText = Application.GetDateFormatter().formatDate(startTime);

        SwingUtilities.invokeLater(new Runnable() {

				public void run()
                {
                    statusLabel.setText(Messages.getString(resources, "progress.report.started") + ": " + timeText + (dateText.length() == 0 ? "" : " " + dateText));
				}
		});
    }

	// updates the estimated end time and the progress info
    public void updateProgress(double completed, int pagesReceived)
    {
        // Starts timing on the first call after setResults cleared currentStart; startTime is
        // filled from it only when no earlier start was kept.
        final Date now = new Date();
        if (currentStart == null)  {
        	currentStart = now;
        }

        if (startTime == null)  {
        	startTime = currentStart;
        }

        showStartTime();

		// duration - milliseconds
		long timePassed = now.getTime() - currentStart.getTime();
		// The remaining time is extrapolated from this run as timePassed * (100 - completed) /
		// completed, where completed is a percent. Example: 60000 ms elapsed at 25 gives 60000 *
		// 75 / 25 = 180000 ms, shown as 00:03:00. At 0, a one-second estimate is used instead of
		// dividing by zero.
		long estimatedDuration = 1000L;
		if (completed != 0) {
			estimatedDuration = (long) ((timePassed * (100 - completed)) / completed);
		}
		final Date endTime = new Date(now.getTime() + estimatedDuration);
        final String endTimeText = DateFormat.getTimeInstance().format(endTime);
        final String endDateText = Application.GetDateFormatter().formatDate(endTime);
        final long timeRemaining = endTime.getTime() - now.getTime();
        // The fractional percent is truncated, so 42.9 shows as 42; the same text goes into the
        // tab title.
        final String percentText = Integer.toString((int) completed);
        final String infoText = Messages.getString(resources, "progress.report.percent", percentText, Integer.toString(pagesReceived), Integer.toString(totalCount));
        updateTitleLater(percentText);

		// show the update status
		final String remainingTime = formatDuration(timeRemaining < 0L ? 0L : timeRemaining);
		SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                // The first progress call makes the info panel visible; resetView hides it again.
                if (!infoPanel.isVisible()) {
                    infoPanel.setVisible(true);
                }
				// estimated stop time
				timeLabel.setText(Messages.getString(resources, "progress.report.stop") + ": " 
                		+ endTimeText + (endDateText.length() > 0 ? " " + endDateText : ""));
                // remaining time in the following form: 00:00:46
                pagesLabel.setText(Messages.getString(resources, "progress.report.timeremaining") + " " + remainingTime);
				// progress percent and pages received
				pageRankLabel.setText(infoText);
				infoPanel.repaint();
                reportTable.repaint();
            }
        });
    }

    /**
     *
     * Note: This method can be called from outside the event dispatch thread
     */
    public synchronized void setResults(ArrayList res, int uTotalPages, boolean ui, boolean uiExtendedColumns)
    {


        // Takes a batch of progress items. Example: on a first batch currentStart is null, so
        // startTime becomes null and the updateProgress(0, 0) at the end starts both clocks at the
        // current time. On a second batch the running currentStart is copied into startTime and
        // currentStart is restarted, so the estimate follows the new batch while the total time
        // counts from the first.
        totalCount = res.size();

        startTime = currentStart;
        totalPages = uTotalPages;
        appendMode = ui;

        currentStart = null;

        // Showing or hiding the proxy column changes the column count. A structure change rebuilds
        // the table's columns and drops the custom editor, so the editor is set again on column 3.
        if (uiExtendedColumns != extendedColumns)
        {
            SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        ((ProgressTableModel) reportTable.getModel()).fireTableStructureChanged();
                        reportTable.getColumnModel().getColumn(3).setCellEditor(statusEditor);
                    }
            });

        }

        extendedColumns = uiExtendedColumns;

        // Outside append mode the list is replaced; in append mode the batch is added after the
        // existing rows. Either way the whole list is then resorted with the current sorter.
        if (appendMode == false)
        {
            results = new Vector();

            results.addAll(res);
        } else
        {
            if (results == null)
            {
                results = new Vector();
                results.addAll(res);

            } else
            {
                results.addAll(res);
            }
        }

        Collections.sort(results, sorter);

        // Widths are saved before the model is reloaded, while the table still has columns to read
        // them from.
        boolean tableIsInit = reportTable.getColumnCount() > 0 ? true : false;
        if (tableIsInit)
        {
            saveSettings();
        }

        onResultsChanged();
        // The model gets its own copy of results through SetData; off the event thread, that copy
        // is made later on the event thread.
        if (EventQueue.isDispatchThread())
        {
            ((ProgressTableModel) reportTable.getModel()).SetData(results);
            ((ProgressTableModel) reportTable.getModel()).fireTableDataChanged();

        } else
        {
            SwingUtilities.invokeLater(new Runnable() {

                    public void run()
                    {
                        ((ProgressTableModel) reportTable.getModel()).SetData(results);
                        ((ProgressTableModel) reportTable.getModel()).fireTableDataChanged();
                    }
            });
        }

        // Restarts the timing for this batch and shows the info panel at zero percent.
        updateProgress(0, 0);

        ensureRefreshRunning();
    }

    /**
     * Starts the background refresh loop once; later calls while it is running do nothing.
     */
    public void ensureRefreshRunning()
    {
        if (!refreshTask.running)
            refreshTask.start2();
    }

    /**
     * The item is only checked for null. The whole table is repainted on the event thread, and
     * each cell reads its item again when it is drawn.
     */
    public void refreshRow(ProgressItem item)
    {
        if (item == null)
            return ;

        SwingUtilities.invokeLater(new Runnable() {

                public void run()
                {
                    reportTable.repaint();
                }

        });
    }

    /**
     * Builds the label for a status cell with a marker prefix; both the renderer and the editor
     * use it. The icon is the ban icon for TYPE_BAN and the warning icon otherwise. The text gets
     * a search-depth or error-report suffix by type. Colours follow the row stripe, or the table's
     * selection colours when selected.
     */
    private JLabel createStatusLabel(boolean isSelected, final String text, int row, final int type, final ProgressItem item)
    {
        JLabel label = new JLabel(text);

        label.setOpaque(true);

        if (type == TYPE_BAN)
            label.setIcon(ButtonIcons.banIcon);
        else
            label.setIcon(ButtonIcons.warningIcon);

        if (isSelected == false)
        {
            if (ReportColors.isStriped())
            {
                label.setBackground(row % 2 == 0 ? ReportColors.background : ReportColors.getAlternateBackground());
            } else
            {
                label.setBackground(ReportColors.background);
            }
            label.setForeground(successColor);
        } else
        {
            label.setBackground(reportTable.getSelectionBackground());
            label.setForeground(reportTable.getSelectionForeground());
        }

        if (type == TYPE_SEARCH_DEPTH)
        {
            label.setText(text + ". " + Messages.getString(resources, "no.urls.found"));
        } else if (type == TYPE_ERROR_REPORT)
        {
            label.setText(text + " " + Messages.getString(resources, "send.error.report"));
        } else
        {
            label.setText(text);
        }

        if (type == TYPE_BAN)
            label.setIcon(ButtonIcons.banIcon);
        else
            label.setIcon(ButtonIcons.warningIcon);


        label.addMouseListener(new MouseListener() {

                public void mouseClicked(MouseEvent e)
                {
                }

                public void mouseEntered(MouseEvent e)
                {
                }

                public void mouseExited(MouseEvent e)
                {
                }

                // A press first ends editing, then acts only inside the 16 by 16 pixel square at
                // the label's top left. Depending on the type, it opens the search depth dialog,
                // runs the default action for an error report, or opens the ban dialog for the
                // row's engine.
                public void mousePressed(MouseEvent e)
                {
                    statusEditor.StopEditing();

                    Point pt = e.getPoint();
                    Rectangle r = new Rectangle(0, 0, 16, 16);

                    if (!r.contains(pt))
                        return ;

                    if (type == TYPE_SEARCH_DEPTH)
                    {
                        new SearchDepthWarning().ShowDialog();

                    } else if (type == TYPE_ERROR_REPORT)
                    {
                        AbstractUserInterface.getDefaultAction().actionPerformed(null);
                    } else
                    {
                        final ProgressItem currItem = item;
                        new BanWarning(currItem.getSearchEngineKey(), currItem.getSearchEngine()).ShowDialog();
                    }
                }

                public void mouseReleased(MouseEvent e)
                {
                }
            });

        return label;
    }

    private void updateTitleLater(final String percentText)
    {
        // Defers the title change to the event thread because updateProgress can be called from
        // other threads.
        SwingUtilities.invokeLater(new Runnable() {

                public void run()
                {
                    updateTitle(percentText);

                }
        });
    }

    private void updateTitle(String percent)
    {
        applyTitle(percent, false);
    }

    /**
     * Scans the report tabs from last to first and rewrites only the first tab whose title starts
     * with this report's title, so a tab that already shows a percent is still found. Example:
     * percent 42 gives the title followed by " - 42 %"; reset restores the plain title.
     */
    private void applyTitle(String percent, boolean reset)
    {
        UserInterface ui = (UserInterface) UserInterface.getInstance();
        JTabbedPane tabPane = ui.GetReportsTabbedPane();
        int count = tabPane.getTabCount();

        for (int i = count - 1;i >= 0;i--)
        {
            String tabName = tabPane.getTitleAt(i);

            if (!tabName.startsWith(title))
                continue;

            if (reset == false)
            {
                tabName = title + " - " + percent + " %";
            } else
            {
                tabName = title;
            }

            tabPane.setTitleAt(i, tabName);
            break;
        }
    }

	/**
	 * Maps a change set to one input panel. Keyword changes, including a project being opened, are
	 * checked first, then engine changes, then URL changes. An event with both ENGINE_ADDED and
	 * URL_ADDED therefore yields the engine panel. A null event, or one without any of the listed
	 * changes, gives null.
	 */
	private AbstractInputComponent getInputPanelFor(EventArgs b) {
		if (b == null) {
			return null;
		}
		//	keyword changes
		if (b.contains(ChangeType.KEYWORD_ADDED) || (b.contains(ChangeType.KEYWORD_MODIFIED))
				|| (b.contains(ChangeType.PROJECT_OPENED)) || (b.contains(ChangeType.KEYWORD_REMOVED))) {
			// reset the selected dates
			if (b.contains(ChangeType.PROJECT_OPENED)) {
            	((Project) getProject()).ResetSelectedDates();
        	}
			return keywordPanel;
		}
		// search engine changes
		if ((b.contains(ChangeType.ENGINE_ADDED)) || (b.contains(ChangeType.ENGINE_REMOVED))) {
			return sePanel;
		}
		//	target URL changes
		if ((b.contains(ChangeType.URL_ADDED)) || (b.contains(ChangeType.URL_MODIFIED)) || (b.contains(ChangeType.URL_REMOVED))) {
			return urlPanel;
		}
		return null;
	}
    
	/**
	 * Builds the status string for one item. URL items report waiting, sleeping, done (their
	 * message or a done text) or gathering. Engine items report waiting, then a final message
	 * (prefixed with '*' when banned), then sleeping, then a text chosen by status code. The '$',
	 * '#' and '*' prefixes make the status cell actionable.
	 */
	private String getStatusText(ProgressItem item)
	{
		StringBuffer statusText = new StringBuffer();

		// the item represents an URL to update
		if (item instanceof UrlProgressItem) {

			UrlProgressItem url = (UrlProgressItem) item;
			if (url.isWaiting()) {
				statusText.append(Messages.getString(resources, "progress.report.waiting"));
			} else {
								
				if (url.isSleeping()) {
					statusText.append(Messages.getString(resources, "sleep.between.requests"));
				} else if (url.isDone()) {
					// done - show its message, if any
					if (url.hasMessage()) {
						statusText.append(url.getMessage());
					} else {
						statusText.append(Messages.getString(resources, "update.done"));
					} 
				} else {
					statusText.append(Messages.getString(resources, "gathering"));
				}							
			}		
			return statusText.toString();
		}
		// the item represents a SE to update
		EngineProgressItem se = (EngineProgressItem) item;
        // the search engine update is waiting for its turn
        if (se.isWaiting()) {
            statusText.append(this.waitingText);
            return statusText.toString();
        }

		// the SE is done
        if (se.hasMessage()) {
			if(se.isBanned()) {
 				return "*" + se.getMessage();
 			}
			return se.getMessage();
        }
		
		// the SE is currently updating
        int status = se.getStatus();
        int receivedPages = se.getReceivedPages();
        // Arguments for the received and receiving texts: the pages received, totalPages and the
        // status value. Example: 3 pages of 10 at status 30 gives "3", "10" and "30".
        Object[] arguments = new Object[3];
        arguments[0] = Integer.toString(receivedPages);
        arguments[1] = Integer.toString(totalPages);
        arguments[2] = Integer.toString(status);

        // sleeping between requests
        if (se.isSleeping()) {
            String sentence = Messages.getString(resources, "progress.report.received", arguments);
            statusText.append(sentence + " - " + this.sleepingText);
            return statusText.toString();
        }
		// show the details for the current status
        String s = null;

        // Codes -4, -5, -2, -3 and 100 select fixed texts; any other value uses the receiving text
        // with the status as its third argument.
        switch (status)
        {
            case -4:
			{
                // The '#' prefix gives the row the error report action.
                statusText.append("#").append(ProgressReport.failedToParseText);
                break;
            } 
            case 100:
					{
                        s = Messages.getString(resources, "progress.report.received", arguments);
                        // no URLs found: marked for the search depth warning
                        if (se.hasFoundUrls())
                        {                            
                            statusText.append(s);
                        } else
                        {
                            statusText.append("$").append(s);
                        }
                        break;
                    }
            case -5:
            {
                statusText.append(Messages.getString(resources, "update.working"));
                break;
            } 
			case -2:
			{
                // For codes -2 and -3 the third argument is forced to 100, and the received text
                // is followed by the not-needed or not-available text.
                arguments[2] = "100";
                statusText.append(Messages.getString(resources, "progress.report.received", arguments));
                statusText.append(" - " + notNeededText);
                break;
            } 
			case -3:
			{
                arguments[2] = "100";
                statusText.append(Messages.getString(resources, "progress.report.received", arguments));
                statusText.append(" - " + notAvailableText);
				break;
			}		
            default:
				{
                    statusText.append(Messages.getString(resources, "progress.report.receiving", arguments));
                    break;
                }

        }

        return statusText.toString();
    }

    /**
     * Maps a model column to the value shown: 0 is the index as an Integer, 1 the title, 2 the
     * query name for engines or the domain label for URLs, 3 the status text and 4 the proxy.
     * Anything that is not a ProgressItem, including null, gives null, and so does any other
     * column.
     */
    private Object getCellValue(int row, int column, ProgressItem itemObject)
    {
        if (!(itemObject instanceof ProgressItem))
            return null;

        // The incoming column is converted from view order to model order before the switch.
        int logicColumn = reportTable.convertColumnIndexToModel(column);

        if (itemObject instanceof EngineProgressItem)
        {
            EngineProgressItem item = (EngineProgressItem) itemObject;

            if (item == null)
                return null;

            switch (logicColumn)
            {
                case 0:
                    {
                        return IntegerUtils.toInteger(((EngineProgressItem) itemObject).getIndex());
                    }
                case 1:
                    {
                        return ((EngineProgressItem) itemObject).getTitle();
                    }
                case 2:
                    {
                        return ((EngineProgressItem) itemObject).getQuery().GetName();
                    }
                case 3:
					{
                        return getStatusText(item);
                    }
                case 4:
                    {
                        return ((EngineProgressItem) itemObject).getProxy();
                    }
            }

        } else
        {
            UrlProgressItem item = (UrlProgressItem) itemObject;

             if (item == null)
                return null;

             switch (logicColumn)
             {
                 case 0:
                     {
                         return IntegerUtils.toInteger(((UrlProgressItem) itemObject).getIndex());
                     }
                 case 1:
                     {
                         return ((UrlProgressItem) itemObject).getTitle();
                     }
                 case 2:
                     {
                         UrlProgressItem info = (UrlProgressItem) itemObject;

                         return info.getDomainLabel();
                     }
                 case 3:
                     {
                         return getStatusText(item);
                     }
                 case 4:
                     {
                         return ((UrlProgressItem) itemObject).getProxy();
                     }
            }

        }
        return null;
    }

	/**
	 * Keeps its own copy of the items; each cell returns the row's whole ProgressItem and the
	 * renderer derives the text from it.
	 */
	class ProgressTableModel extends AbstractTableModel
    {
        private Vector mData;
        // column name
        private String[] kColumnName;

        public ProgressTableModel()
        {
            this.mData = new Vector();
            // initialize the column name
            kColumnName = new String[]{"help.index", "cr.se", "query.title", "status", "pref.tab.proxy"};
        }

        /**
         * Clears and copies the items, so the model never shares the results vector; a null
         * argument leaves the table empty.
         */
        public void SetData(Vector newData)
        {
			this.mData.clear();            
			// add the new data
            if (newData != null)
            {
                this.mData.addAll(newData);
            }
        }
		/**
		 * Hides the last column unless the extended columns are enabled
		 */
        public int getColumnCount()
        {
            if (extendedColumns) {
                return kColumnName.length; 
            } else {
                return kColumnName.length - 1;
			}
        }
        
        public int getRowCount()
        {
            return this.mData.size();
        }
        
        @Override
        public Class getColumnClass(int column)
        {
            return ProgressItem.class;
        }
        
        /**
         * Only status cells whose text starts with a marker are editable; editing one shows the
         * clickable label from StatusColumnEditor.
         */
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // NOTE: Hook for the status column
			if (column == 3) { 
                ProgressItem item = (ProgressItem) reportTable.getValueAt(row, column);
                String statusText = (String) getCellValue(row, column, item);
                if ((statusText.startsWith("$")) || (statusText.startsWith("#")) || (statusText.startsWith("*")))
                {
                    return true;
                }
            }
            return false;
        }
        
        public Object getValueAt(int row, int column)
        {
            if (this.mData == null) {
                return null;
            }
            // A row past the end makes Vector.get throw ArrayIndexOutOfBoundsException, which is
            // turned into null so callers see no item.
            try
            {
                return (ProgressItem) this.mData.get(row);
            } catch (ArrayIndexOutOfBoundsException ex)
            {
                return null;
            }
        }

        @Override
        public String getColumnName(int column)
        {
            // Column names are message keys resolved through the resource bundle.
            return Messages.getString(resources, kColumnName[column]);
        }
    }
    /**
     * Editor for marked status cells. DefaultCellEditor needs a component, so a checkbox is passed
     * in, but the component actually returned for editing is the status label.
     */
    class StatusColumnEditor extends DefaultCellEditor
    {
        private String mValue;

        public StatusColumnEditor()
        {
            super(new JCheckBox());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            // Only editable cells reach this method, and their text starts with a marker, so the
            // first character is the marker and is dropped after its type is read.
            mValue = (String) getCellValue(row, column, (ProgressItem) value);
            int statusType = getStatusType(mValue);

            mValue = mValue.substring(1);

            // Passes true for isSelected, so the editing label uses the table's selection colours.
            return createStatusLabel(true, mValue, row, statusType, (ProgressItem) value);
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
         * Public wrapper so the status labels can end editing when they are pressed.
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
     * Draws every cell from the row's ProgressItem through getCellValue. The same renderer
     * component is reused for every cell, so alignment and colours are set again on each call.
     */
    class CellRenderer extends DefaultTableCellRenderer
    {
        private Color kSelectionColor;
        
        CellRenderer()
        {
            // Selected rows use a text field's selected-text colour as their foreground.
            this.kSelectionColor = (new JTextField()).getSelectedTextColor();
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        { 
            Object cellValue =  getCellValue(row, column, (ProgressItem) value);

            Component c = super.getTableCellRendererComponent(table, cellValue, isSelected, hasFocus, row, column);

            // A null value renders as an empty cell.
            if (cellValue == null)
            {
                this.setText(null);
                return c;
            }

            // Only the index column is centred; the other branch resets the alignment the reused
            // component may still carry.
            if ((cellValue instanceof Integer) && (column == 0))
            {
                super.setHorizontalAlignment(JLabel.CENTER);
            } else
            {
                super.setHorizontalAlignment(JLabel.LEFT);
            }

            ProgressItem item = (ProgressItem) value;

            if (isSelected)
            {
                if (item.isDone())
                {
                    c = GetStatusColumnComponent(c, value, row, column, isSelected);
                }
                c.setBackground(table.getSelectionBackground());
                c.setForeground(kSelectionColor);

            } else
            {
                // Waiting rows are black, done rows go through GetStatusColumnComponent, and any
                // row that is neither waiting nor done takes the error colour.
                if (item.isWaiting())
                {
                    this.setForeground(Color.black);
                } else if (item.isDone())
                {
                    c = GetStatusColumnComponent(c, value, row, column, isSelected);
                } else // failed
                {
                    this.setForeground(errorColor);
                }

                // The background follows the striping preference and alternates by row index.
                if (ReportColors.isStriped())
                {
                    c.setBackground(row % 2 == 0 ? ReportColors.background : ReportColors.getAlternateBackground());
                } else
                {
                    c.setBackground(ReportColors.background);
                }
            }
            return c;
        }
        
        /**
         * In the status column, a text with a marker becomes a status label with the marker
         * removed, while unmarked text keeps the default component. Other columns of a done row
         * get the success colour.
         */
        private Component GetStatusColumnComponent(Component c, Object value, int row, int column, boolean isSelected)
        {
            Component statusComp = c;

            if (column == 3)
            {
                String status = (String) getCellValue(row, column, (ProgressItem) value);

                if (status != null)
                {
                    int type = getStatusType(status);
                    if (type != -1)
                    {
                        status = status.substring(1, status.length());
                        statusComp = createStatusLabel(isSelected, status, row, type, (ProgressItem) value);
                    }
                }
            } else
            {
                statusComp.setForeground(successColor);
            }

            return statusComp;
        }
    }
    /**
     * Maps the first character to a status type: '$' to search depth, '#' to error report, '*' to
     * ban and anything else to -1.
     */
    private int getStatusType(String status)
    {
        int type = -1;

        if (status.startsWith("$"))
        {
            type = TYPE_SEARCH_DEPTH;

        } else if (status.startsWith("#"))
        {
            type = TYPE_ERROR_REPORT;

        } else if (status.startsWith("*"))
        {
            type = TYPE_BAN;
        }
        return type;
    }

	/**
	 * A header click sorts by that column, or reverses the direction if it is already the sort
	 * column. It then resorts results under the report's lock and reloads the model.
	 */
	class HeaderClickListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            Object source = e.getSource();
            JTableHeader header = (JTableHeader) source;
            Point pt = e.getPoint();
            int viewColumnIndex = header.columnAtPoint(pt);
            int logicColumn = reportTable.convertColumnIndexToModel(viewColumnIndex);
            if (sorter != null)
                sorter.sortBy(logicColumn);

            synchronized (ProgressReport.this)
            {
                if (results != null)
                {
                    Collections.sort(results, sorter);
                }
            }
            ((ProgressTableModel) reportTable.getModel()).SetData(results);
            ((ProgressTableModel) reportTable.getModel()).fireTableDataChanged();
        }
    }
    /**
     * Shows an up or down icon on the sorted column; the sort column is kept in model order and
     * converted to view order for the comparison.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int col)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

            JTableHeader header = table.getTableHeader();
            setHorizontalAlignment(JButton.CENTER);
            setHorizontalTextPosition(JButton.LEFT);
            setForeground(header.getForeground());
            setBackground(header.getBackground());

            if (col == table.convertColumnIndexToView(sorter.getSortColumn()))
            {
                if (sorter.isAscending())
                {
                    setIcon(UserInterface.getUpIcon());
                } else
                {
                    setIcon(UserInterface.getDownIcon());
                }
            } else
            {
                setIcon(null);
            }
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return c;
        }
    }
    /**
     * Compares progress items by the current model column and inverts the result for descending
     * order. While sortColumn is still -1, its starting value, every pair compares as equal.
     */
    class RowComparator implements Comparator
    {
        private boolean ascending;
        private int sortColumn;

        public RowComparator()
        {
            sortColumn = -1;
        }

        /**
         * Choosing the same column toggles the direction; a new column starts ascending.
         */
        public void sortBy(int logicColumn)
        {
            if (logicColumn == sortColumn)
            {
                ascending = !ascending;
            } else
            {
                sortColumn = logicColumn;
                ascending = true;
            }
        }

        public void setAscending(boolean value)
        {
            ascending = value;
        }

        public int getSortColumn()
        {
            return sortColumn;
        }

        public boolean isAscending()
        {
            return ascending;
        }
        
        public int compare(Object o1, Object o2)
        {
            ProgressItem p1 = (ProgressItem) o1;
            ProgressItem p2 = (ProgressItem) o2;   
            
            int direction = ascending ? 1 : -1;

            int res = 0;

            switch (sortColumn)
            {
                case 0:
                    {
                        // Index difference; indexes 3 and 7 give -4, so 3 sorts first when
                        // ascending.
                        res = (p1.getIndex() - p2.getIndex());
                        break;
                    }
                case 1:
                    {
                        res = p1.getTitle().compareToIgnoreCase(p2.getTitle());
                        break;
                    }
                case 2:
                    {
                        // Engines compare by query name and URLs by domain name, so mixed rows are
                        // compared across both kinds of name.
                        String se1 = null;
                        if (p1 instanceof EngineProgressItem)
                        {
                             se1 = ((EngineProgressItem) p1).getQuery().GetName();
                        } else {
                            UrlProgressItem info = (UrlProgressItem)p1;

                             se1 =  info.getDomainName();
                        }
                        String se2 = null;

                        if (p2 instanceof EngineProgressItem) {
                            se2 = ((EngineProgressItem) p2).getQuery().GetName();

                        } else {
                            UrlProgressItem info = (UrlProgressItem) p2;

                            se2 = info.getDomainName();
                        }
                        res = se1.compareToIgnoreCase(se2);
                        break;
                    }
                case 3:
                    {
                        // Compares the rendered status strings case-sensitively, markers included.
                        String s2 = getStatusText(p1);
                        String s3 = getStatusText(p2);

                        res = s2.compareTo(s3);
                        break;
                    }
                case 4:
                    {
                        // A missing proxy sorts before any present one; two missing proxies count
                        // as equal.
                        if ((p1.getProxy() == null) || (p2.getProxy() == null)) {
                            // Example: p1 without a proxy and p2 with one give 0 - 1 = -1.
                            res = (p1.getProxy() == null ? 0 : 1) - (p2.getProxy() == null ? 0 : 1);
                            break;
                        }
                        res = p1.getProxy().compareToIgnoreCase(p2.getProxy());
                        break;

                    }
            }
            // The direction is applied last, so every column's order reverses when descending.
            res *= direction;

            return res;
        }
    }
    /**
     * Modal dialog opened from a '$' status label. It shows the no.urls.found.depth message and a
     * link that opens either the preferences or the project dialog.
     */
    public class SearchDepthWarning extends JDialog
    {
        public SearchDepthWarning()
        {
            super(UserInterface.getMainFrame(), true);
        }

        public void ShowDialog()
        {
            BuildDialog(UserInterface.getMainFrame(), Messages.getString(resources, "warning"));

            pack();

            // After pack, the width is fixed at 500 pixels while the packed height is kept.
            setSize(500, getHeight());
            setLocationRelativeTo(UserInterface.getMainFrame());
            setVisible(true);
        }

        private void BuildDialog(JFrame parent, String title)
        {
            setTitle(title);

            JPanel panel = new JPanel(new GridBagLayout());

            panel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));

            GridBagConstraints gbc = new GridBagConstraints();

            JPanel searchOptionPanel = GetContentPanel();

            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(searchOptionPanel, gbc);

            JButton b = new JButton(UserInterface.okButtonText);

            b.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent ev)
                    {
                        SearchDepthWarning.this.setVisible(false);
                    }
            });

            JPanel cp = (JPanel) getContentPane();

            cp.setLayout(new BorderLayout(5, 5));
            // The left side shows an image loaded through the system class loader.
            URL url = ClassLoader.getSystemResource("com/evdevel/registration/" + "step4.png");
            ImageIcon img = new ImageIcon(url);
            JLabel l = new JLabel();

            l.setIcon(img);
            l.setBorder(BorderFactory.createLineBorder(Color.black));

            l.setHorizontalAlignment(JLabel.LEFT);
            l.setAlignmentX(LEFT_ALIGNMENT);
            l.setVerticalAlignment(JLabel.TOP);

            JPanel imagePanel = new JPanel(new BorderLayout());

            imagePanel.add(l, BorderLayout.NORTH);
            JPanel optionPanel = new JPanel(new BorderLayout(5, 5));

            optionPanel.add(panel, BorderLayout.NORTH);

            cp.add(imagePanel, BorderLayout.WEST);
            cp.add(optionPanel, BorderLayout.CENTER);

            // buttons panel
            JPanel panelPan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

            panelPan.add(b);

            JPanel ctrlPanel = new JPanel(new BorderLayout(3, 3));

            ctrlPanel.add(panelPan, BorderLayout.CENTER);
            ctrlPanel.add(new SunkenSeparator(), BorderLayout.NORTH);

            cp.add(ctrlPanel, BorderLayout.SOUTH);
            cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }

        private JPanel GetContentPanel()
        {
            JPanel panel = new JPanel();

            panel.setLayout(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;

            JLabel rankLabel = new JLabel(Messages.getString(resources, "no.urls.found.depth"));

            panel.add(rankLabel, gbc);
            gbc.gridy++;

            final QuickActionsPanel.UnderLineLabel link = new QuickActionsPanel.UnderLineLabel(Messages.getString("se.ban.action"));

            panel.add(link, gbc);

            HelpPanel se = new HelpPanel(Messages.getString("se.ban.action"), Messages.getString("se.ban.action"), null) {

                @Override
                public boolean perform()
                {
                    SearchDepthWarning.this.setVisible(false);
                    Project p = ((Project) ProgressReport.this.getProject());
                    UserInterface ui = UserInterface.GetInstance(p);
                    // Projects using the global search depth call DisplayNewPreferences with 4;
                    // other projects open the project dialog for this project.
                    if (p.UseGlobalSearchDepth()) {
                        ui.DisplayNewPreferences(4);
                    } else {
                        NewProjectDialog dlg = new NewProjectDialog(p);
                        dlg.showDialog(UserInterface.getMainFrame());
                    }
                    return true;
                }
            };

            link.addMouseListener(new QuickActionsPanel.LinkMouseListener(link, se));

            return panel;
        }
    }
    /**
     * Modal dialog opened from a '*' status label for one engine key. Its link opens either that
     * engine's properties or the project's performance options.
     */
    public class BanWarning extends JDialog
    {

        private String mSearchEngine;
        private ISearchEngine mSEObject;

        public BanWarning(String searchEngine, ISearchEngine searchEngineObj)
        {
            super(UserInterface.getMainFrame(), true);

            mSearchEngine = searchEngine;
            mSEObject     = searchEngineObj;
        }

        public void ShowDialog()
        {
            BuildDialog(UserInterface.getMainFrame(), Messages.getString(resources, "warning"));

            pack();

            setSize(500, getHeight());
            setLocationRelativeTo(UserInterface.getMainFrame());
            setVisible(true);
        }

        private void BuildDialog(JFrame parent, String title)
        {
            setTitle(title);

            JPanel panel = new JPanel(new GridBagLayout());

            panel.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));

            GridBagConstraints gbc = new GridBagConstraints();

            JPanel searchOptionPanel = GetContentPanel();

            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(searchOptionPanel, gbc);

            JButton b = new JButton(UserInterface.okButtonText);

            b.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent ev) {
						BanWarning.this.setVisible(false);
					}
            });

            JPanel cp = (JPanel) getContentPane();

            cp.setLayout(new BorderLayout(5, 5));
            URL url = ClassLoader.getSystemResource("com/evdevel/registration/" + "step4.png");
            ImageIcon img = new ImageIcon(url);
            JLabel l = new JLabel();

            l.setIcon(img);
            l.setBorder(BorderFactory.createLineBorder(Color.black));

            l.setHorizontalAlignment(JLabel.LEFT);
            l.setAlignmentX(LEFT_ALIGNMENT);
            l.setVerticalAlignment(JLabel.TOP);

            JPanel imagePanel = new JPanel(new BorderLayout());

            imagePanel.add(l, BorderLayout.NORTH);
            JPanel optionPanel = new JPanel(new BorderLayout(5, 5));

            optionPanel.add(panel, BorderLayout.NORTH);

            cp.add(imagePanel, BorderLayout.WEST);
            cp.add(optionPanel, BorderLayout.CENTER);

            // buttons panel
            JPanel panelPan = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

            panelPan.add(b);

            JPanel ctrlPanel = new JPanel(new BorderLayout(3, 3));

            ctrlPanel.add(panelPan, BorderLayout.CENTER);
            ctrlPanel.add(new SunkenSeparator(), BorderLayout.NORTH);

            cp.add(ctrlPanel, BorderLayout.SOUTH);
            cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        }

        private JPanel GetContentPanel()
        {
            JPanel panel = new JPanel();

            panel.setLayout(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;

            SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
            // The engine is looked up by the hashCode of its key, the same id passed to
            // GetSearchEngine and DeactivateSE.
            JLabel rankLabel = new JLabel(Messages.getString(resources, "se.ban.message", reg.getName(mSearchEngine.hashCode())));

            panel.add(rankLabel, gbc);
			// check whether the engine overrides the global sleep time
			SearchEngineInfo info = Application.GetSearchEngine(mSearchEngine.hashCode());
                      
            boolean isFreeVersion = Licensing.isFreeVersion();
			// The properties dialog is offered only in the free version, and only when the
			// engine's settings override the global sleep; otherwise the link opens the
			// performance options.
			boolean override = isFreeVersion && info.GetOverrideGlobalSleep();
			JLabel label;
			if (override) {
				label = new JLabel(Messages.getString("se.ban.message.override"));
			} else {
				label = new JLabel(Messages.getString("se.ban.message.global"));
			}
			gbc.gridy++;
            panel.add(label, gbc);
            gbc.gridy++;

            final QuickActionsPanel.UnderLineLabel link = new QuickActionsPanel.UnderLineLabel(Messages.getString("se.ban.action"));

            panel.add(link, gbc);

            HelpPanel se = new HelpPanel(Messages.getString("se.ban.action"), Messages.getString("se.ban.action"), null) {

                @Override
                public boolean perform()
                {
                    BanWarning.this.setVisible(false);
                    if (override) {
                        // Builds the properties from the stored info and from the first country
                        // and language the engine reports for this key.
                        SelectSearchEngines.SEProperties prop = new SelectSearchEngines.SEProperties(info, mSEObject.GetDisplayName(mSearchEngine), mSEObject.GetCountry(mSearchEngine)[0], mSEObject.GetLanguage(mSearchEngine)[0], mSEObject.GetCategory(mSearchEngine), 1);
                        int[] seOptions = null;

                        if (mSEObject instanceof ISearchEngine3) {
                            ISearchEngine3 temp = (ISearchEngine3) mSEObject;

                            seOptions = temp.GetPageOptions(mSearchEngine);
                        }



                        SEPropertiesDialog dlg = new SEPropertiesDialog(prop, seOptions);
                        dlg.showDialog(mSEObject.GetDisplayName(mSearchEngine), Integer.valueOf(mSearchEngine.hashCode()));

                        SelectSearchEngines.SEProperties ret = dlg.getProperties();

                        // A null result means the dialog returned no properties and nothing is
                        // saved.
                        if (ret == null) {
                            return true;
                        }

                        info.CopyProps(ret);

                        // deactivate SE
                        if ( dlg.getAction() == 2 ) {
                            // When the dialog's action is 2, the engine is deactivated in the
                            // project before results per page are set and the info is saved.
                            DeactivateSE(mSearchEngine.hashCode());
                        }
                        // update results per page
                        info.SetResultsPerPage(dlg.getResultsPerPage());
                        // update storage
                        ArrayList list = new ArrayList();
                        list.add(info);
                        Application.GetStorage().saveSearchEngines(list);
                    } else {
                        // ask the user to adjust the request interval
                        Project p = ((Project) ProgressReport.this.getProject());
                        p.DisplayPerformanceOptions();
                    }
                    return true;
                }
            };

            link.addMouseListener(new QuickActionsPanel.LinkMouseListener(link, se));

            return panel;
        }

        /**
         * Does nothing for keys the registry lacks. Otherwise it sends the project a DomainChange
         * carrying the stored engine info, or fresh info from the registry when none is stored.
         * That info is reset to the default results per page and marked as not preferred.
         */
        private void DeactivateSE(int k)
        {
            if ( !SearchEngineRegistry.getInstance().contains(k) )  {
            	return;
            }
            
            SearchEngineInfo prevInfo = Application.GetSearchEngine(k);
            DomainChange change = new DomainChange(k, 1);
            
			if (prevInfo != null) {
            	change.data = prevInfo;
            } else {
            	change.data = new SearchEngineInfo(SearchEngineRegistry.getInstance().getEngine(k));
            }
            SearchEngineInfo se = (SearchEngineInfo) change.data;
            se.SetResultsPerPage(Application.GetDefaultSearchEngineResultsPerPage(k));
            se.SetPrefered(false);
            ((Project) ProgressReport.this.getProject()).UpdateSE(change);
        }
    }

    @Override
    public Icon getReportIcon()
    {
        return ButtonIcons.progressIcon;
    }

    @Override
    public String getReportToolTip()
    {
        return Messages.getString(resources, "progress.tooltip");
    }

    /**
     * Clears the running flag; the loop exits at its next check, after the current pass and wait
     * end.
     */
    public static void stopRefresh()
    {
        if (refreshTask != null)
            refreshTask.stop();
    }

    /**
     * Background loop that, while running, hands itself to Project2.runTask whenever the report is
     * visible and a database exists; its execute refreshes the progress view.
     */
    class RefreshTask extends ProjectTask
    {

        public boolean running;

        public RefreshTask()
        {
            running = false;
        }

        public void start2()
        {
            running = true;

            BackgroundTask bg = new BackgroundTask()
            {

                @Override
                public void run()
                {
					// running is checked once per pass, so a stop takes effect only after the
					// current run and wait finish.
					while (running) {
						Database database = AbstractApplication.GetApplicationStorage().getDatabase();
                        if (isReportVisible() && database != null) {
                            try {
                                // Any Throwable from a run is swallowed so that one failed refresh
                                // does not end the loop.
                                Project2.runTask(database, RefreshTask.this);
							} catch (Throwable ignored) {}
						}
                        try {
							// Waits in 500 ms naps up to the refresh interval, leaving early and
							// clearing the request when the progress view asks for a refresh.
							// Example: a 3000 ms interval allows up to six naps.
							long sleepTime = 0;
                            while (sleepTime < TaskSettings.getRefreshInterval()) {
                                Thread.sleep(500L);
                                sleepTime += 500;
								if (progressView.isRefreshRequested()) { 
									progressView.clearRefreshRequest();
									break;
                                }
                            }
						} catch (InterruptedException interruptedexception) {}
                    }
                }
            };

            bg.start();
        }

        @Override
        public void execute() throws SQLite.Exception, ConfigurationException
        {
            progressView.refresh(this);
        }

        @Override
        public String getTaskName()
        {
            return "UpdateRefreshTask";
        }

        public void stop()
        {
            running = false;
        }
    }

    @Override
    public ContextHelp2 getContextHelp()
    {
        // Builds ten help entries, updatetab0 to updatetab9, on first use.
        if (contextHelp == null)
        {
            contextHelp = new ContextHelp2();
            for (int i = 0; i < 10; i++)
            {
                contextHelp.add(ContextHelp.create("updatetab" + i, null));
            }
        }
        return contextHelp;
    }

    static 
	{
		// resources must be set before the texts below read it; the instance field initializers
		// that call Messages rely on it as well.
		resources = Application.GetResourceBundle();
		title = Messages.getString(Application.GetResourceBundle(), "error_report.title");
        failedToParseText = Messages.getString(ProgressReport.resources, "progress.report.failedtoparse");
        notNeededText = Messages.getString(ProgressReport.resources, "progress.report.notneeded");

		instance = null;

		TYPE_SEARCH_DEPTH = 0;
		TYPE_ERROR_REPORT = 1;
		TYPE_BAN = 2;
    }
}
