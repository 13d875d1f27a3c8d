/*
 * Builds and runs the application's main Swing window: a frame whose left side holds the query,
 * search-engine and URL panels in nested split panes, and whose right side holds a tabbed set of
 * rank reports, with menus and a toolbar wired to the data gatherer, project commands and report
 * previews. The constructor creates the frame, panels, reports, menus and toolbar in a fixed
 * order. It ends by restoring window bounds, divider positions and the selected report from user
 * preferences. Switching report tabs or toggling a panel rebuilds the left-hand layout, capturing
 * divider positions before the rebuild and restoring them after it. Window geometry, divider
 * positions, panel visibility and top-panel order live in the package preferences node, while the
 * selected report tab is saved per project. Nested Action classes forward menu and toolbar
 * commands back to this object, and the report menus are rebuilt each time they open so template
 * folders on disk are picked up.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.datagather.DataGatherer;
import com.evdevel.awebrank.listeners.QueryDatabase;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.report.Reporter;
import com.evdevel.util.BundleMessages;
import com.evdevel.util.LicenseManager;
import com.evdevel.util.OsInfo;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.StatusLabelHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableModel;

import org.jfree.chart.JFreeChart;

public class UserInterface  
{
	public static final String CUSTOM_TIME_RANGE_START_PREF = "CustomTimeRangeStart";
	public static final String CUSTOM_TIME_RANGE_STOP_PREF = "CustomTimeRangeStop";
	public static final String SELECTED_PREFS_TAB_PREF = "SelectedPrefsTab";
	public static final String SELECTED_PROJECT_DIALOG_PREF = "Selected Project Dialog";
	/**
	 * Help frame size and position are written by saveWindowState, and only when a help frame has
	 * been opened during the session.
	 */
	public static final String HELP_FRAME_WIDTH_PREF = "HelpFrameWidth";
	public static final String HELP_FRAME_HEIGHT_PREF = "HelpFrameHeight";
	public static final String HELP_FRAME_X_PREF = "HelpFrameX";
	public static final String HELP_FRAME_Y_PREF = "HelpFrameY";
	public static final String FILTER_PREF = "Filter";
	public static final String CONTINUOUS_GRAPHS_PREF = "ContinousGraphs";

	public static final int DEFAULT_TAB_INDEX = 0;
	public static final String DEFAULT_PROJECT_CODE = "N10001";
	/**
	 * Index the error tab takes when ShowErrorTab appends it after the four report tabs that
	 * initPanels adds at indices 0 to 3; HideErrorTab removes the tab at this same index.
	 */
	public static int ERROR_TAB_INDEX = 4;
	
	public static final boolean ENABLED_FLAG = false;

	public static final long DEFAULT_DATE_OFFSET = -7;

	/**
	 * Keys for window, divider and panel-visibility settings, all stored in the preferences node
	 * of this class's package.
	 */
	private static final String LOOK_AND_FEEL_PREF = "Look and Feel";
	private static final String BOUNDS_X_PREF = "X";
	private static final String BOUNDS_Y_PREF = "Y";
	private static final String BOUNDS_WIDTH_PREF = "Width";
	private static final String BOUNDS_HEIGHT_PREF = "Height";
	private static final String WINDOW_STATE_PREF = "State";

	/**
	 * TOP_PANEL_DIVIDER_PREF records which panel sits on top of topSplitter: 1 puts the
	 * search-engine panel on top, and any other value puts the query panel there. The three
	 * divider keys hold pixel locations of the top, center and main split panes.
	 */
	private static final String TOP_PANEL_DIVIDER_PREF = "Divider.TopPanel";
	private static final String HORIZONTAL_DIVIDER_PREF = "Divider.Horizontal";
	private static final String HORIZONTAL_DIVIDER2_PREF = "Divider.Horizontal1";
	private static final String VERTICAL_DIVIDER_PREF = "Divider.Vertical";

	private static final String HELP_BROKER_WIDTH_PREF = "HelpBrokerDimensionWidth";
	private static final String HELP_BROKER_HEIGHT_PREF = "HelpBrokerDimensionHeight";

	private final static String URL_PANEL_VISIBLE_PREF = "URLPanelVisible";
	private final static String QUERY_PANEL_VISIBLE_PREF = "QueryPanelVisible";
	
	/**
	 * Last known divider locations in pixels for topSplitter, centerSplitter and mainSplitter.
	 * restoreWindowState loads them from preferences and onReportTabChanged refreshes them from
	 * the live split panes, so a layout rebuild can put the dividers back where they were.
	 */
	private int horizontalDivider;
	private int horizontalDivider2;
	private int verticalDivider;

	private final Project project;
	/**
	 * The database passed to the constructor, stored by initPanels and handed to the report
	 * builders, wizards and template runs.
	 */
	private QueryDatabase rankEngine;

	private Reporter reporter;
	private final DataGatherer gatherer;
    
    private final ResourceBundle messages;
	
	/**
	 * Left-hand panels, each created once in the constructor; the layout methods move their
	 * components between split panes without creating new panels.
	 */
	private final QueryPanel2 summaryPanel;
	private final SearchEnginePanel rankPanel;
	private final UrlListPanel2 urlPanel;
	private final ProjectSelector projectChoicePanel;
	private final TimeRangePanel timeRangePanel;

	/**
	 * Localized labels read once from the reporter's bundle. The four scope labels also serve as
	 * identifiers: getReportTypeIndex and addReportSubmenu compare a label string against them to
	 * choose the report scope.
	 */
	private final String selectedSEQLabel;
	private final String selectedSEAllQLabel;
	private final String selectedQAllSELabel;
	private final String allQAllSELabel;
	private final String currentRankLabel;
	private final String topSitesLabel;
	private final String urlsLabel;
	
	/**
	 * Only one of these two reports fills tab 0 at a time, as chosen by queryVisible; the other is
	 * kept so its selected row and selection can be carried over on a swap.
	 */
	private CurrentRankReport currentRankReport;
	private SECurrentRankReport seRankReport;

	private EngineReportPanel urlReport;
	private TopSitesReport topSitesReport;
	private TrendChart timeRankReport;
	/**
	 * Null while no error tab exists; ShowErrorTab creates it and HideErrorTab clears it again.
	 */
	private ErrorReport errorReport = null;

	private JFrame frame;
	/**
	 * topSplitter stacks the query and search-engine panels, centerSplitter stacks that group
	 * above the URL panel, and mainSplitter sets the left-hand side beside reportTabs. Each
	 * createTopSplitter call replaces topSplitter with a new instance.
	 */
	private JSplitPane topSplitter;
	private JSplitPane centerSplitter;
	private JSplitPane mainSplitter;
	private JTabbedPane reportTabs;
	/**
	 * projectMenu is also passed to the gatherer in the constructor, together with the toolbar and
	 * status panel.
	 */
	private JMenu projectMenu;
	private JToolBar toolBar;
	/**
	 * The progress bar is not added to any container in this class; it is passed to the gatherer
	 * through SetUI.
	 */
	private JProgressBar progressBar;
	private JPanel statusPanel;	
	private UrlPanelToggleAction urlPanelToggle;
	private QueryPanelToggleAction queryPanelToggle;

	/**
	 * Assigned twice during construction, first in addGathererButtons and then in
	 * addToolbarButtons, so after the constructor it holds the arrow button of the reports group.
	 * The listeners keep their own button references.
	 */
	private JButton reportsDownButton;

	/**
	 * Frame bounds in normal (not maximized) state, kept current by WindowBoundsListener and saved
	 * on exit. It starts empty, and saveWindowState treats a zero width or height as no known
	 * size.
	 */
	private Rectangle windowBounds = new Rectangle();
	private final Logger logger;
	private WindowCloseListener windowListener;
	/**
	 * Kept so DisplayAboutBox can reuse the about action created in addHelpMenu.
	 */
	private AboutDialogManager aboutAction;
	/**
	 * Both are null until first use: GetHelpBroker creates the broker and HelpAction creates the
	 * frame. saveWindowState skips whichever one is still null.
	 */
	private HelpBroker helpBroker;
	private HelpFrame helpFrame;
	/**
	 * False until LoadSelectedReport first runs. While it is false the tab change listener ignores
	 * selection changes, so tabs selected during construction do not trigger a relayout.
	 */
	private boolean reportsSelected;
 	
	private boolean queryVisible = true;//if true, selected report is CurrentRankReport

	/**
	 * Tells callers which report fills tab 0: true for the current-rank report, false for the
	 * per-search-engine report.
	 */
	public boolean GetQueryVisible()
	{
		return queryVisible;
	}

	/**
	 * Updates the toggle actions' labels and state, then places the visible panels into the split
	 * panes. With the URL panel shown and both upper panels visible, the nesting is mainSplitter,
	 * then centerSplitter, then topSplitter; with a single upper panel, that panel goes straight
	 * into centerSplitter's top. Divider locations are not set here; LoadSelectedReport sets them
	 * afterwards.
	 */
	private void arrangePanels(boolean urlPanelVisible, boolean rankPanelVisible, boolean queryPanelVisible)
	{
		urlPanelToggle.setPanelVisible(urlPanelVisible);
		queryPanelToggle.setPanelVisible(queryPanelVisible);
		
		if (urlPanelVisible)
		{
			if (rankPanelVisible && queryPanelVisible)
			{
				// A fresh topSplitter is built so that it holds both panels in the order saved by
				// SwapPanels.
				createTopSplitter();
				centerSplitter.setTopComponent(topSplitter);
				centerSplitter.setBottomComponent(GetURLPanel().getPanel());
				mainSplitter.setLeftComponent(centerSplitter);
			}
			else if (rankPanelVisible)
			{
				centerSplitter.setTopComponent(rankPanel.getPanel());
				centerSplitter.setBottomComponent(GetURLPanel().getPanel());
				mainSplitter.setLeftComponent(centerSplitter);			
			}
			else if (queryPanelVisible)
			{
				centerSplitter.setTopComponent(summaryPanel.getPanel());
				centerSplitter.setBottomComponent(GetURLPanel().getPanel());
				mainSplitter.setLeftComponent(centerSplitter);			
			}
			else
				mainSplitter.setLeftComponent(GetURLPanel().getPanel());			
		}
		else
		{
			if (rankPanelVisible && queryPanelVisible)
			{
				createTopSplitter();
				mainSplitter.setLeftComponent(topSplitter);
			}
			else if (rankPanelVisible)
				mainSplitter.setLeftComponent(rankPanel.getPanel());
			else if (queryPanelVisible)
				mainSplitter.setLeftComponent(GetURLPanel().getPanel());
		
			//make sure in the url panel no porject tree asset is hilighted
			urlPanel.getUrlList().clearSelection();
			// The project's URL selection is cleared along with the list, so both agree while the
			// URL panel is hidden.
			project.SetSelectedURLs(null);
		}	
	}

	/**
	 * Reapplies cached divider pixel locations after a relayout. With the URL panel shown, both
	 * cached values are used only when the center divider lies below the top one, for example 200
	 * and 450. A center value of -1, or one at or above the top value such as 300 and 250, falls
	 * back to splitting both panes in half. The proportional setDividerLocation only takes effect
	 * once the pane has a size on screen.
	 */
	private void restoreDividers()
	{
		if (urlPanelToggle.isPanelVisible())
		{
			if (horizontalDivider2 != -1 
				 && horizontalDivider2 > horizontalDivider)
			{
				topSplitter.setDividerLocation(horizontalDivider);
				centerSplitter.setDividerLocation(horizontalDivider2);
			}
			else 
			{
				topSplitter.setDividerLocation(0.5);
				centerSplitter.setDividerLocation(0.5);
			}
		}
		else 
		{
			// Without the URL panel only the top divider matters, and -1 means no cached value, so
			// the pane is split in half.
			if (horizontalDivider != -1)
				topSplitter.setDividerLocation(horizontalDivider);
			else 
				topSplitter.setDividerLocation(0.5);
		}
	}
	
	/**
	 * Replaces topSplitter with a new vertical split pane that has continuous layout, no border
	 * and spare space shared equally (resize weight 0.5). Panel order comes from
	 * TOP_PANEL_DIVIDER_PREF, which SwapPanels writes. Because the old pane is discarded, callers
	 * must insert the new one into centerSplitter or mainSplitter and set its divider again.
	 */
	private void createTopSplitter()
	{
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		topSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);	
		topSplitter.setBorder(BorderFactory.createEmptyBorder());
		topSplitter.setResizeWeight(0.5);
		
		if (prefs.getInt(TOP_PANEL_DIVIDER_PREF, 0) == 1)
		{
			topSplitter.setTopComponent(rankPanel.getPanel());
			topSplitter.setBottomComponent(summaryPanel.getPanel());
		}
		else		
		{
			topSplitter.setTopComponent(summaryPanel.getPanel());
			topSplitter.setBottomComponent(rankPanel.getPanel());
		}		

		topSplitter.repaint();
	}
	
	/**
	 * Builds the whole window, and the order of steps matters. The logger must exist before
	 * loadLookAndFeel can log, and the look and feel must be set before any component is created.
	 * createFrame must run before the panels that take the frame. initPanels creates
	 * timeRankReport before its panel is used. createMenuBar creates the toggle actions and
	 * project menu needed by gatherer.SetUI and restoreWindowState, and mainSplitter must exist
	 * before restoreWindowState lays it out.
	 */
	public UserInterface
		(Project project,
		 QueryDatabase db, 
		 DataGatherer gatherer, 
		 Logger logger, 
		 Reporter logReport) throws FileNotFoundException
	{
		this.project = project;
		this.gatherer = gatherer;
		reporter = logReport;

		// The class name serves as the base name of the message bundle and as the logger's name
		// and resource bundle, so strings logged through this logger, such as lafset.err, are
		// treated as bundle keys when formatted.
		String bundleName = getClass().getName();
		this.messages =  ResourceBundle.getBundle(bundleName);
		this.logger = Logger.getLogger(bundleName,bundleName);

		// Report scope and type labels come from the bundle named after the Reporter class, not
		// from this class's own bundle.
		ResourceBundle s = ResourceBundle.getBundle(Reporter.class.getName());

		selectedSEQLabel = BundleMessages.formatMessage(s, "rep.selSEQ");
		selectedSEAllQLabel = BundleMessages.formatMessage(s, "rep.selSEallQ");
		selectedQAllSELabel = BundleMessages.formatMessage(s, "rep.selQallSE");
		allQAllSELabel = BundleMessages.formatMessage(s, "rep.allQallSE");
		
		currentRankLabel = BundleMessages.formatMessage(s, "rep.currentrank");
		topSitesLabel = BundleMessages.formatMessage(s, "rep.topsites");
		urlsLabel = BundleMessages.formatMessage(s, "rep.urls");

		// Must come after the logger is assigned, because a failure here is logged, and before
		// createFrame so frame decoration settings apply.
		loadLookAndFeel();

		Container container = createFrame();

		// main panels
		summaryPanel = new QueryPanel2(this, this.project, frame, messages);
		rankPanel = new SearchEnginePanel(this, this.project, messages);
		
		// create top splitter 
		topSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);	
		topSplitter.setBorder(BorderFactory.createEmptyBorder());
		topSplitter.setResizeWeight(0.5);
		
		// createTopSplitter replaces the split pane just built with a new one that has the same
		// settings plus the saved panel order.
		createTopSplitter();
		
		urlPanel = new UrlListPanel2(this, this.project, frame, messages);
		JPanel urlPanelPanel = urlPanel.getPanel();
		
		// Initial layout with all three left panels; LoadSelectedReport rearranges it from
		// preferences at the end of construction.
		centerSplitter =  new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		centerSplitter.setBorder(BorderFactory.createEmptyBorder());
		centerSplitter.setTopComponent(topSplitter);
		centerSplitter.setBottomComponent(urlPanelPanel);
		centerSplitter.setResizeWeight(0.5);

		//Four reports
		initPanels(db);

		// menu bar
		JMenuBar menuBar = createMenuBar(gatherer);
		// createMenuBar has already run at this point, so urlPanelToggle, queryPanelToggle and
		// projectMenu exist.
		frame.setJMenuBar(menuBar);
	
		// tool bar	and project chooser combo
		JPanel toolBarPanel = new JPanel();
		toolBar = createToolBar(); 
		toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.X_AXIS));
		toolBarPanel.add(toolBar);
		
		toolBar.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		
		projectChoicePanel = new ProjectSelector(this, this.project, this.logger);
		
		timeRangePanel = new TimeRangePanel(this, this.project, messages);

		// The time range selector is placed inside the trend chart's panel rather than in the
		// toolbar, at grid cell 0,0, anchored right and not stretched, with horizontal weight 1
		// absorbing spare width.
		JPanel timeRangePanelPanel = this.timeRankReport.getPanel();

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;

		timeRangePanelPanel.add(timeRangePanel.getPanel(), c);

		JPanel projPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));	
		JPanel projChoice = projectChoicePanel.getPanel(); 

		projPanel.add(projChoice);
		
		toolBarPanel.add(projPanel);
		
		container.add(toolBarPanel, BorderLayout.NORTH);

		JLabel statusLabel = new JLabel();
		String name2 = BundleMessages.formatMessage(messages, "ds");
		StatusLabelHandler statusLabelHandler = new StatusLabelHandler(frame,statusLabel,name2);
		// Records at CONFIG level and above sent to this logger are also shown in the status bar
		// label by this handler.
		statusLabelHandler.setLevel(Level.CONFIG);
		logger.addHandler(statusLabelHandler);

		progressBar = new JProgressBar();
		progressBar.setBorder(BorderFactory.createEmptyBorder());
		// Only the width of 197 is fixed; the height comes from the bar's current size, which is 0
		// for a component not yet laid out.
		Dimension proposedProgressBarSize = new Dimension(197, (int) progressBar.getSize().getHeight());
		progressBar.setPreferredSize(proposedProgressBarSize);

		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(statusLabel, "Center");
		
		Insets i = GetDialogPadding();
		// Right padding grows by the platform dialog inset: 4 pixels on other systems and 19 on
		// Mac (4 + 15).
		statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4 + i.right));

		container.add(statusPanel, BorderLayout.SOUTH);
	
		// Must follow createMenuBar, which creates projectMenu; the gatherer receives the status
		// handler, progress bar, project selector, project menu, toolbar and status panel.
		gatherer.SetUI(this, statusLabelHandler, progressBar, projectChoicePanel, projectMenu, toolBar, statusPanel);
		// Gatherer buttons are added first, so they sit at the left of the toolbar before the
		// project, report and tool buttons.
		addGathererButtons(gatherer, toolBar);

		addToolbarButtons(toolBar);

		// The main split pane is created with continuous layout off; the layout methods later
		// replace its left side.
		mainSplitter = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT,
					false, centerSplitter, reportTabs);
		
		container.add(mainSplitter, BorderLayout.CENTER);

		// The handler class is loaded by name, so this class has no compile-time link to it; any
		// failure is logged and startup goes on.
		if (OsInfo.isMac())
			registerMacHandlers();
		
		// read all preferences and restore the window state
		restoreWindowState();
	}

	/**
	 * Runs when the selected report tab changes and when either panel toggle fires. It first
	 * records the current divider locations, then rebuilds the left side for the new tab. Tab 3
	 * shows only the URL panel and reloads the URL report, tab 0 follows the saved panel
	 * preferences, and any other tab, including the error tab at 4, shows both upper panels with
	 * the URL panel as saved. The main divider is restored last, after the left component has been
	 * replaced.
	 */
	private void onReportTabChanged()
	{
		// Captured before any layout change, since the rebuild creates a new topSplitter and would
		// lose the current positions.
		horizontalDivider = topSplitter.getDividerLocation();
		horizontalDivider2 = centerSplitter.getDividerLocation();
		verticalDivider = mainSplitter.getDividerLocation();

		int reportTab = reportTabs.getSelectedIndex();
		
		if (reportTab == 3)
		{
			applyUrlOnlyLayout();
			urlReport.setReloadPending(true);
			urlReport.refreshIfVisible();
		}
		else if (reportTab == 0)
		{
			applyPanelPreferences();
			restoreDividers();
		}
		else
		{
			applyUrlReportLayout();
			restoreDividers();
		}

		mainSplitter.setDividerLocation(verticalDivider);
		mainSplitter.revalidate();
	}


	/**
	 * Layout for tab 0. Both toggles are enabled and their state is read from preferences, with
	 * the query panel shown and the URL panel hidden by default. setQueryPanelMode then picks
	 * which report fills tab 0, and the split panes are filled to match. Hiding the query panel
	 * leaves the search-engine panel alone in the upper area.
	 */
	private void applyPanelPreferences()
	{
		urlPanelToggle.setEnabled(true);	
		queryPanelToggle.setEnabled(true);

		Preferences prefs = Preferences.userNodeForPackage(getClass());

		boolean queryPanelVisible = prefs.getBoolean(QUERY_PANEL_VISIBLE_PREF, true);
		boolean urlPanelVisible = prefs.getBoolean(URL_PANEL_VISIBLE_PREF, false);
		
		queryPanelToggle.setPanelVisible(queryPanelVisible);
		urlPanelToggle.setPanelVisible(urlPanelVisible);
		
		setQueryPanelMode(queryPanelVisible);
		
		if (urlPanelVisible)
		{
			if (queryPanelVisible)
			{
				createTopSplitter();
				centerSplitter.setTopComponent(topSplitter);
				centerSplitter.setBottomComponent(GetURLPanel().getPanel());
				mainSplitter.setLeftComponent(centerSplitter);			
			}
			else
			{
				centerSplitter.setTopComponent(rankPanel.getPanel());
				centerSplitter.setBottomComponent(GetURLPanel().getPanel());
				mainSplitter.setLeftComponent(centerSplitter);			
			}
		}
		else
		{
			if (queryPanelVisible)
			{
				createTopSplitter();
				mainSplitter.setLeftComponent(topSplitter);
			}
			else
			{
				mainSplitter.setLeftComponent(rankPanel.getPanel());
			}
		}
			
	}

	/**
	 * Layout for tabs 1 and 2 and the error tab. Both upper panels are always shown, so the query
	 * toggle is disabled, and only the URL panel follows its saved preference.
	 */
	private void applyUrlReportLayout()
	{
		urlPanelToggle.setEnabled(true);	
		queryPanelToggle.setEnabled(false);

		Preferences prefs = Preferences.userNodeForPackage(getClass());
		boolean urlPnelVisible = prefs.getBoolean(URL_PANEL_VISIBLE_PREF, false);	
		urlPanelToggle.setPanelVisible(urlPnelVisible);

		if (urlPnelVisible)
		{
			createTopSplitter();

			centerSplitter.setTopComponent(topSplitter);
			centerSplitter.setBottomComponent(GetURLPanel().getPanel());
			mainSplitter.setLeftComponent(centerSplitter);				
		}
		else
		{
			createTopSplitter();
			mainSplitter.setLeftComponent(topSplitter);
		}
	}

	/**
	 * Layout for tab 3: the URL panel fills the whole left side and both toggles are disabled,
	 * leaving the saved visibility preferences untouched.
	 */
	private void applyUrlOnlyLayout()
	{
		urlPanelToggle.setEnabled(false);	
		queryPanelToggle.setEnabled(false);

		mainSplitter.setLeftComponent(GetURLPanel().getPanel());
	}

	/**
	 * Writes window and help-window geometry to preferences on exit. On Mac the window state is
	 * always stored as normal. The size is stored only while the window is in normal state, so a
	 * maximized window keeps its earlier normal size; when no size was ever captured (width or
	 * height 0), 800 by 600 is stored instead.
	 */
	private void saveWindowState()
	{
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		int windowState = frame.getExtendedState();
		if (OsInfo.isMac())
			prefs.putInt(WINDOW_STATE_PREF, Frame.NORMAL);
		else
			prefs.putInt(WINDOW_STATE_PREF, windowState);

		// The position is written from windowBounds on every exit, whatever the window state.
		prefs.putInt(BOUNDS_X_PREF, windowBounds.x);
		prefs.putInt(BOUNDS_Y_PREF, windowBounds.y);

		//no window size, set some default
		if (windowBounds.width == 0 || windowBounds.height == 0)
		{
			prefs.putInt(BOUNDS_WIDTH_PREF, 800);
			prefs.putInt(BOUNDS_HEIGHT_PREF, 600);
		}
		else if (windowState == Frame.NORMAL)
		{
			prefs.putInt(BOUNDS_WIDTH_PREF, windowBounds.width);
			prefs.putInt(BOUNDS_HEIGHT_PREF, windowBounds.height);
		}

		// Dividers are read from the live split panes, so the saved values match the layout on
		// screen at exit rather than the cached fields.
		prefs.putInt(HORIZONTAL_DIVIDER_PREF, topSplitter.getDividerLocation());
		prefs.putInt(HORIZONTAL_DIVIDER2_PREF, centerSplitter.getDividerLocation());
		prefs.putInt(VERTICAL_DIVIDER_PREF, mainSplitter.getDividerLocation());

		//save the help broker size
		if (helpBroker != null)
		{
			// Help sizes are saved only for windows created during this session; otherwise the
			// earlier saved values stay in preferences.
			prefs.putInt(HELP_BROKER_WIDTH_PREF, helpBroker.getSize().width);
			prefs.putInt(HELP_BROKER_HEIGHT_PREF, helpBroker.getSize().height);
		}

		if (helpFrame != null)
		{
			prefs.putInt(HELP_FRAME_WIDTH_PREF, helpFrame.getSize().width);
			prefs.putInt(HELP_FRAME_HEIGHT_PREF, helpFrame.getSize().height);
			prefs.putInt(HELP_FRAME_X_PREF, helpFrame.getLocation().x);
			prefs.putInt(HELP_FRAME_Y_PREF, helpFrame.getLocation().y);
		}
		
	}
	
	/**
	 * Applies the saved look and feel class name, defaulting to the platform's system look and
	 * feel. Any failure, such as an unknown class name, is logged as a warning and the current
	 * look and feel stays in place.
	 */
	private void loadLookAndFeel()
	{
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		// default to the system look and feel
		String laf = prefs.get(LOOK_AND_FEEL_PREF, UIManager.getSystemLookAndFeelClassName());
		
		try
		{
			UIManager.setLookAndFeel(laf);
 			// For the cross-platform look and feel, frames and dialogs created from now on get
 			// look-and-feel window decorations, which only affects windows created after this
 			// call.
 			if (laf.equals(UIManager.getCrossPlatformLookAndFeelClassName()))
			{
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);
			}			
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "lafset.err", ex);
		}
	}

	/**
	 * Menus appear left to right in this order. addViewMenu creates the two panel toggle actions
	 * and addProjectMenu sets projectMenu, and both are used later in construction.
	 */
	private JMenuBar createMenuBar(DataGatherer gatherer)
	{
		JMenuBar menu = new JMenuBar();
		addProjectMenu(menu);
		addViewMenu(menu);
		addDataGathererMenu(menu, gatherer);
		addReportsMenu(menu);
		addCustomReportMenu(menu);
		addOptionsMenu(menu);
		addBackupMenu(menu);
		addHelpMenu(menu);

		return menu;
	}

	/**
	 * Start, pause and stop come from the gatherer with mnemonics S, P and T and the small
	 * TINY_ICON image; the three start variants after the separator use their actions as given.
	 */
	private void addDataGathererMenu(JMenuBar menuBar, DataGatherer gatherer)
	{
		JMenu menu = new JMenu(BundleMessages.formatMessage(messages, "dg.title"));
		menu.setMnemonic(KeyEvent.VK_U);

		Action action = this.gatherer.GetStartAction();
		JMenuItem item = new JMenuItem(action);
		item.setMnemonic(KeyEvent.VK_S);
		item.setIcon((ImageIcon) action.getValue("TINY_ICON"));
		menu.add(item);

		Action pauseAction = this.gatherer.GetPauseAction();
		item = new JMenuItem(pauseAction);
		item.setMnemonic(KeyEvent.VK_P);
		item.setIcon((ImageIcon) pauseAction.getValue("TINY_ICON"));
		menu.add(item);

		Action stopAction = this.gatherer.GetStopAction();
		item = new JMenuItem(stopAction);
		item.setMnemonic(KeyEvent.VK_T);
		item.setIcon((ImageIcon) stopAction.getValue("TINY_ICON"));
		menu.add(item);

		menu.addSeparator();

		item = new JMenuItem(gatherer.GetStartAllAction());
		menu.add(item);

		item = new JMenuItem(gatherer.GetStartOneSEQAction());
		menu.add(item);
		
		item = new JMenuItem(gatherer.GetStartOneSEAllQAction());
		menu.add(item);

		menuBar.add(menu);
	}

	private void addHelpMenu(JMenuBar menuBar) 
	{	
		JMenu helpMenu = new JMenu(BundleMessages.formatMessage(messages, "help.menu"));		
		helpMenu.setMnemonic(KeyEvent.VK_H);
		
		Action helpAction = new HelpAction(this);
		JMenuItem helpItem = new JMenuItem(helpAction);
		helpItem.setIcon((ImageIcon) helpAction.getValue("TINY_ICON"));
		helpMenu.add(helpItem);

		JMenuItem supportItem = new JMenuItem(new SupportAction(this));
		supportItem.setMnemonic(KeyEvent.VK_W);
		helpMenu.add(supportItem);
				
		helpMenu.addSeparator();
		
		JMenuItem purchaseItem = new JMenuItem(new PurchaseAction(this));
		purchaseItem.setMnemonic(KeyEvent.VK_P);
		helpMenu.add(purchaseItem);

		RegistrationMenu registrationMenu = new RegistrationMenu(this, messages);

		JMenuItem registerItem = new JMenuItem(registrationMenu.getRegisterAction());
		registerItem.setMnemonic(KeyEvent.VK_R);
		helpMenu.add(registerItem);

		helpMenu.addSeparator();
		
		// Created after createFrame so it receives the frame; DisplayAboutBox later reuses it
		// through the aboutAction field.
		aboutAction = new AboutDialogManager(this, frame, messages);
		helpMenu.add(new JMenuItem(aboutAction.getAboutAction()));
				
		menuBar.add(helpMenu);
	}

	/**
	 * Rebuilds the toolbar reports popup each time it opens. The first submenu, for the selected
	 * search engine and query, uses ReportPreviewListener on the reports already on screen; the
	 * other three scopes use SubmenuReportListener through CreateReportsPopupMenuSubmenu. Item
	 * indices 0, 1 and 2 stand for current rank, top sites and URLs. Each subdirectory of the
	 * project's templates folder then becomes a RunTemplateAction item.
	 */
	public void CreateReportsPopupMenu(JPopupMenu menu)
	{
		// Cleared first because this runs on every popup, so items would otherwise pile up.
		menu.removeAll();

		JMenu sel_se_q = new JMenu(selectedSEQLabel);

		JMenuItem sel_se_q_current = new JMenuItem(currentRankLabel);
		sel_se_q_current.addActionListener(new ReportPreviewListener(0));
		sel_se_q.add(sel_se_q_current);

		JMenuItem sel_se_q_topSites = new JMenuItem(topSitesLabel);
		sel_se_q_topSites.addActionListener(new ReportPreviewListener(1));
		sel_se_q.add(sel_se_q_topSites);

		JMenuItem sel_se_q_urls = new JMenuItem(urlsLabel);
		sel_se_q_urls.addActionListener(new ReportPreviewListener(2));		
		sel_se_q.add(sel_se_q_urls);
		
		menu.add(sel_se_q);
				
		CreateReportsPopupMenuSubmenu(menu, selectedSEAllQLabel);

		CreateReportsPopupMenuSubmenu(menu, selectedQAllSELabel);	
		
		CreateReportsPopupMenuSubmenu(menu, allQAllSELabel);
														
		File folder = new File(project.GetProjectPath() + "/templates/");
		if (folder.exists() && folder.isDirectory())
		{
			String[] fileList = folder.list();
			
			// Any entry in the folder adds the separator, but only subdirectories become template
			// items; plain files are skipped.
			if (fileList.length > 0) menu.addSeparator();
			for (int i = 0; i < fileList.length; i++)
			{
				if( (new File(folder + File.separator + fileList[i]).isDirectory()) )
				{
					RunTemplateAction action = new RunTemplateAction(this, fileList[i]);
					menu.add(new JMenuItem(action));
				}
			}
		}
	}

	/**
	 * Builds one scope submenu; getReportTypeIndex maps the same label to the scope index, 1 to 3,
	 * passed to each listener.
	 */
	public void CreateReportsPopupMenuSubmenu(JPopupMenu menu, String againstSElabel)
	{
		JMenu againstSEMenu = new JMenu(againstSElabel);

		JMenuItem currRank = new JMenuItem(currentRankLabel);
		currRank.addActionListener(new SubmenuReportListener(0,getReportTypeIndex(againstSElabel)));
		againstSEMenu.add(currRank);

		JMenuItem topSites = new JMenuItem(topSitesLabel);
		topSites.addActionListener(new SubmenuReportListener(1,getReportTypeIndex(againstSElabel)));
		againstSEMenu.add(topSites);

		JMenuItem urls = new JMenuItem(urlsLabel);
		urls.addActionListener(new SubmenuReportListener(2,getReportTypeIndex(againstSElabel)));
		againstSEMenu.add(urls);
		
		menu.add(againstSEMenu);
	}

	/**
	 * Maps a scope label to the Reporter's scope index: selected engine with all queries is 1,
	 * selected query with all engines is 2, and all queries with all engines is 3. Scope 0, the
	 * selected engine and query, is handled by ReportPreviewListener and never reaches this
	 * method. Matching uses exact string equality.
	 */
	private int getReportTypeIndex(String s)
	{
		if (s.compareTo(selectedSEAllQLabel) == 0) return 1;
		if (s.compareTo(selectedQAllSELabel) == 0) return 2;
		if (s.compareTo(allQAllSELabel) == 0) return 3;
		return -1; //never happen
	}
	
	/**
	 * Fills the popup under the gatherer start button with the four start variants; unlike the
	 * reports popup, it is filled only once.
	 */
	public void CreatePopupMenu(JPopupMenu menu, DataGatherer gatherer)
	{
		JMenuItem item;
		
		item = new JMenuItem(gatherer.GetStartAllAction());
		menu.add(item);

		menu.add(new JMenuItem(gatherer.GetStartOneSEQAction()));
		menu.add(new JMenuItem(gatherer.GetStartOneSEAllQAction()));
		menu.add(new JMenuItem(gatherer.GetStartRemainingAction()));
	}
		

	/**
	 * The preferences and address book actions are separate instances from the toolbar ones, so
	 * each keeps its own icon values.
	 */
	private void addOptionsMenu(JMenuBar menuBar)
	{
		JMenu optionsMenu =  new JMenu(BundleMessages.formatMessage(messages, "options.menu"));
		
		Action prefsAction = new PreferencesAction(this);
		JMenuItem pref = new JMenuItem(prefsAction);
		pref.setIcon((ImageIcon)prefsAction.getValue("TINY_ICON"));
		optionsMenu.add(pref);

		Action addressBookAction = new AddressBookAction(this);
		JMenuItem address = new JMenuItem(addressBookAction);
		address.setIcon((ImageIcon)addressBookAction.getValue("TINY_ICON"));
		optionsMenu.add(address);
		
		menuBar.add(optionsMenu);
	}

	/**
	 * The toggle actions start with no name; setPanelVisible gives them their show or hide label
	 * when the layout is first arranged in LoadSelectedReport.
	 */
	private void addViewMenu(JMenuBar menuBar)
	{
		JMenu viewMenu =  new JMenu(BundleMessages.formatMessage(messages, "view.menu"));
				
		queryPanelToggle = new QueryPanelToggleAction(this);
		viewMenu.add(new JMenuItem(queryPanelToggle));
		
		urlPanelToggle = new UrlPanelToggleAction(this);
		viewMenu.add(new JMenuItem(urlPanelToggle));
		
		menuBar.add(viewMenu);
	}
	
	private void addProjectMenu(JMenuBar menuBar) 
	{
		projectMenu =  new JMenu(BundleMessages.formatMessage(messages, "prj.menu"));
		
		Action newAction = new NewProjectAction(this);
		JMenuItem item = new JMenuItem(newAction);
		item.setIcon((ImageIcon)newAction.getValue("TINY_ICON"));
		projectMenu.add(item);

		Action delAction = new DeleteProjectAction(this);
		item = new JMenuItem(delAction);
		item.setIcon((ImageIcon)delAction.getValue("TINY_ICON"));
		projectMenu.add(item);
		
		projectMenu.addSeparator();

		Action resAction = new ResetProjectAction(this);
		item = new JMenuItem(resAction);
		item.setIcon((ImageIcon)resAction.getValue("TINY_ICON"));
		projectMenu.add(item);
		
		Action dupAction = new DuplicateProjectAction(this);
		item = new JMenuItem(dupAction);
		item.setIcon((ImageIcon)dupAction.getValue("TINY_ICON"));
		projectMenu.add(item);

		projectMenu.addSeparator();
		
		Action settingsAction = new ProjectSettingsAction(this);
		item = new JMenuItem(settingsAction);
		item.setIcon((ImageIcon)settingsAction.getValue("TINY_ICON"));
		projectMenu.add(item);
		
		menuBar.add(projectMenu);
	}

	private void addBackupMenu(JMenuBar menuBar)
	{
		JMenu backupMenu =  new JMenu(BundleMessages.formatMessage(messages, "back.menu"));
		backupMenu.setMnemonic('B');
				
		Action backupAction = new BackupAction(this);
		JMenuItem item = new JMenuItem(backupAction);
		item.setIcon((ImageIcon)backupAction.getValue("TINY_ICON"));
		backupMenu.add(item);
		
		Action restoreAction = new RestoreAction(this);
		item = new JMenuItem(restoreAction);
		item.setIcon((ImageIcon)restoreAction.getValue("TINY_ICON"));
		backupMenu.add(item);
		
		Action scheduleAction = new ScheduleBackupAction(this);
		item = new JMenuItem(scheduleAction);
		item.setIcon((ImageIcon)scheduleAction.getValue("TINY_ICON"));
		backupMenu.add(item);
		
		menuBar.add(backupMenu);
	}
	
	/**
	 * The menu's contents are rebuilt by populateCustomReportsMenu each time it is selected, so
	 * template folders added on disk appear without a restart.
	 */
	private void addCustomReportMenu(JMenuBar menuBar)
	{
		JMenu reportsMenu =  new JMenu(BundleMessages.formatMessage(messages, "rep.custom.menu"));
		
		Action newReportAction = new ReportsMenuAction(this);

		JMenu reportSubmenu = new JMenu(newReportAction);
		reportsMenu.addMenuListener(new MenuListener()
		{
			public void menuDeselected(MenuEvent e)
			{
			}
	
			public void menuCanceled(MenuEvent e)
			{
			}
	
			public void menuSelected(MenuEvent e)
			{
				populateCustomReportsMenu((JMenu)e.getSource());
			}
		});

		reportSubmenu.setIcon((ImageIcon)newReportAction.getValue("TINY_ICON"));
		reportsMenu.add(reportSubmenu);
		menuBar.add(reportsMenu);		
	}
	/**
	 * Starts empty; populateReportsMenu fills it each time the menu is opened.
	 */
	private void addReportsMenu(JMenuBar menuBar)
	{
		JMenu reportsMenu =  new JMenu(BundleMessages.formatMessage(messages, "rep.menu"));
		reportsMenu.setMnemonic(KeyEvent.VK_R);
		reportsMenu.addMenuListener(new MenuListener()
		{
			public void menuDeselected(MenuEvent e)
			{
			}
	
			public void menuCanceled(MenuEvent e)
			{
			}
	
			public void menuSelected(MenuEvent e)
			{
				populateReportsMenu((JMenu)e.getSource());
			}
		});

		menuBar.add(reportsMenu);		
	}

	/**
	 * Same structure as CreateReportsPopupMenu, built with addReportSubmenu: four scope submenus,
	 * then one run item per template directory under the project path.
	 */
	private void populateReportsMenu(JMenu reportsMenu)
	{
		reportsMenu.removeAll();

		addReportSubmenu(reportsMenu, selectedSEQLabel);
		addReportSubmenu(reportsMenu, selectedSEAllQLabel);
		addReportSubmenu(reportsMenu, selectedQAllSELabel);
		addReportSubmenu(reportsMenu, allQAllSELabel);
		
		File folder = new File(project.GetProjectPath() + "/templates/");
		if (folder.exists() && folder.isDirectory())
		{
			String[] fileList = folder.list();
			
			if (fileList.length > 0) reportsMenu.addSeparator();
			for (int i = 0; i < fileList.length; i++)
			{
				if( (new File(folder + File.separator + fileList[i]).isDirectory()) )
				{
					RunTemplateAction action = new RunTemplateAction(this, fileList[i]);
					reportsMenu.add(new JMenuItem(action));
				}
			}
		}
	}

	/**
	 * Offers a blank new report followed by one NewTemplateReportAction per template directory.
	 * These open the report wizard, whereas the Reports menu runs a template directly.
	 */
	private void populateCustomReportsMenu(JMenu reportsMenu)
	{
		reportsMenu.removeAll();

		Action action = new NewReportAction(this);
		JMenuItem item = new JMenuItem(action);
		item.setIcon((ImageIcon)action.getValue("TINY_ICON"));
		reportsMenu.add(item);

		File folder = new File(project.GetProjectPath() + "/templates/");
		if (folder.exists() && folder.isDirectory())
		{
			String[] fileList = folder.list();
			
			if (fileList.length > 0) reportsMenu.addSeparator();
			for (int i = 0; i < fileList.length; i++)
			{
				if( (new File(folder + File.separator + fileList[i]).isDirectory()) )
				{
					NewTemplateReportAction template_action = new NewTemplateReportAction(this, fileList[i]);
					reportsMenu.add(new JMenuItem(template_action));
				}
			}
		}
	}
	/**
	 * Report time and parameter come from whichever report currently fills tab 0, as chosen by
	 * queryVisible.
	 */
	private long getReportTimeStamp()
	{
		if (queryVisible)
			return currentRankReport.getReportTime();
		else 
			return seRankReport.getReportTime();
	}

	private String getReportParameter()
	{
		if (queryVisible)
			return currentRankReport.getReportParameter();
		else 
			return seRankReport.getReportParameter();		
	}
	/**
	 * Loads the JavaHelp help set found by name through this class loader and sizes its window
	 * from preferences. If loading fails, the error is logged and helpBroker stays null.
	 */
	private void initHelpBroker()
	{
		ClassLoader classLoader = this.getClass().getClassLoader();
		Preferences prefs = Preferences.userNodeForPackage(getClass());

		int width = prefs.getInt(HELP_BROKER_WIDTH_PREF, 0);
		int height = prefs.getInt(HELP_BROKER_HEIGHT_PREF, 0);

		try 
		{
			URL url = HelpSet.findHelpSet(classLoader, "jhelpset");
			HelpSet helpset = new HelpSet(classLoader, url);
			helpBroker = helpset.createHelpBroker();

			// With no saved size (width or height 0), the screen size less 40 pixels of height is
			// used, so a 1920 by 1080 screen gives 1920 by 1040.
			Dimension dim = null;
			if (width == 0 || height == 0)
			{
				dim = Toolkit.getDefaultToolkit().getScreenSize();
				dim.height -= 40;
			}
			else
			{
				dim = new Dimension(width, height);
			}	

			helpBroker.setSize(dim);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, BundleMessages.formatMessage(messages, "help.filenotpresent"), ex);
		}
	}
	
	/**
	 * Creates the broker on first use. If creation fails this returns null, and the next call
	 * tries again.
	 */
	public HelpBroker GetHelpBroker()
	{
		if (helpBroker == null)		initHelpBroker();	
	
		return helpBroker;	
	}

	/**
	 * Creates a scope submenu with current rank, top sites and URLs items (mnemonics C, T and U).
	 */
	private void addReportSubmenu(JMenu parentMenu, String submName)
	{
		JMenu subm2 = new JMenu(submName);
		parentMenu.add(subm2);
		
		JMenuItem item = new JMenuItem(currentRankLabel, KeyEvent.VK_C);
		subm2.add(item);
		JMenuItem item2 = new JMenuItem(topSitesLabel, KeyEvent.VK_T);
		subm2.add(item2);
		JMenuItem item3 = new JMenuItem(urlsLabel,KeyEvent.VK_U);
		subm2.add(item3);

		// The selected engine and query scope previews the reports on screen; every other scope
		// builds its report through SubmenuReportListener with the matching scope index.
		if (submName.compareTo(selectedSEQLabel) == 0)
		{
			item.addActionListener(new ReportPreviewListener(0));
			item2.addActionListener(new ReportPreviewListener(1));
			item3.addActionListener(new ReportPreviewListener(2));			
		}
		else
		{
			item.addActionListener(new SubmenuReportListener(0, getReportTypeIndex(submName)));
			item2.addActionListener(new SubmenuReportListener(1, getReportTypeIndex(submName)));
			item3.addActionListener(new SubmenuReportListener(2, getReportTypeIndex(submName)));			
		}
	}
	
	/**
	 * The toolbar is fixed in place; addGathererButtons and addToolbarButtons add its buttons
	 * later.
	 */
	private JToolBar createToolBar()
	{
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		return tb;
	}

	/**
	 * Adds project, report and tool buttons separated by gaps of 6 by 28 pixels. The buttons show
	 * icons only (text cleared), never take focus, and start with the flat border;
	 * ToolbarHoverListener bevels a button while the pointer is over it.
	 */
	private void addToolbarButtons(JToolBar toolbar)
	{
		/* project section */
		Dimension divider = new Dimension(6, 28);
		toolbar.addSeparator(divider);
		
		JButton newProjectButton = toolbar.add(new NewProjectAction(this));
		newProjectButton.setText(null);
		newProjectButton.setFocusable(false);
		newProjectButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(newProjectButton, true);

		JButton deleteProjectButton = toolbar.add(new DeleteProjectAction(this));
		deleteProjectButton.setText(null);
		deleteProjectButton.setFocusable(false);
		deleteProjectButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(deleteProjectButton, true);

		toolbar.addSeparator(divider);

		JButton duplicateProjectButton = toolbar.add(new DuplicateProjectAction(this));
		duplicateProjectButton.setText(null);
		duplicateProjectButton.setFocusable(false);
		duplicateProjectButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(duplicateProjectButton, true);

		JButton resetProjectButton = toolbar.add(new ResetProjectAction(this));
		resetProjectButton.setText(null);
		resetProjectButton.setFocusable(false);
		resetProjectButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(resetProjectButton, true);
		
		JButton projectSettingsButton = toolbar.add(new ProjectSettingsAction(this));
		projectSettingsButton.setText(null);
		projectSettingsButton.setFocusable(false);
		projectSettingsButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(projectSettingsButton, true);

		toolbar.addSeparator(divider);

		// The reports group pairs the new-report button with a narrow arrow button that opens a
		// popup of report choices, and the two buttons highlight together.
		URL url = getClass().getClassLoader().getResource("com/evdevel/awebrank/ui/downstart.gif");
		reportsDownButton = new JButton(new ImageIcon(url));
		reportsDownButton.setText(null);
		reportsDownButton.setFocusable(false);
		reportsDownButton.setToolTipText(BundleMessages.formatMessage(messages, "reportsdown.tooltip"));

		JButton newReportButton = toolbar.add(new NewReportAction(this));
		newReportButton.setText(null);
		newReportButton.setFocusable(false);
		newReportButton.addMouseListener(new ToolbarHoverListener(this));
		
		toolbar.add(reportsDownButton);

		setButtonBorder(newReportButton, true);
		setButtonBorder(reportsDownButton, true);
		
		// The popup is refilled just before it shows, so its template list and labels are current.
		final JPopupMenu reportsMenu = new JPopupMenu();
		reportsMenu.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuCanceled(PopupMenuEvent e)
			{
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				CreateReportsPopupMenu(reportsMenu);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}
		});


		// Returns both buttons to the flat look when the popup closes.
		reportsMenu.addPopupMenuListener(new PopupMenuResetListener(newReportButton, reportsDownButton));
		
		// Separate listener instances go on the two buttons, both sharing the same button pair and
		// popup.
		ButtonHoverListener buttonListener = new ButtonHoverListener(this, newReportButton, reportsDownButton, reportsMenu);
		ButtonHoverListener buttonListener2 = new ButtonHoverListener(this, newReportButton, reportsDownButton, reportsMenu);
		newReportButton.addMouseListener(buttonListener);
		reportsDownButton.addMouseListener(buttonListener2);

		// Only the arrow button opens the popup; clicking the main button runs its own action.
		reportsDownButton.addActionListener(new PopupButtonListener(newReportButton, reportsDownButton, reportsMenu));

		/* tools section */
		JButton schedulerButton = toolbar.add(new SchedulerAction(this));
		schedulerButton.setText(null);
		schedulerButton.setFocusable(false);
		schedulerButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(schedulerButton, true);
		
		JButton preferencesButton = toolbar.add(new PreferencesAction(this));
		preferencesButton.setText(null);
		preferencesButton.setFocusable(false);
		preferencesButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(preferencesButton, true);

		JButton addressBookButton = toolbar.add(new AddressBookAction(this));
		addressBookButton.setText(null);
		addressBookButton.setFocusable(false);
		addressBookButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(addressBookButton, true);

		JButton helpButton = toolbar.add(new HelpAction(this));
		helpButton.setText(null);
		helpButton.setFocusable(false);
		helpButton.addMouseListener(new ToolbarHoverListener(this));
		setButtonBorder(helpButton, true);
	}
	
	/**
	 * Adds the start button with an arrow button for the start-variants popup, then pause and
	 * stop. The start pair gets the same shared hover and popup behaviour as the reports pair,
	 * while pause and stop use the plain per-button hover listener.
	 */
	private void addGathererButtons(DataGatherer gatherer, JToolBar toolbar)
	{
		URL url = getClass().getClassLoader().getResource("com/evdevel/awebrank/ui/downstart.gif");
		reportsDownButton = new JButton(new ImageIcon(url));
		reportsDownButton.setText(null);
		reportsDownButton.setFocusable(false);
		reportsDownButton.setToolTipText(BundleMessages.formatMessage(messages, "downstart.tooltip"));

		Action startAction = gatherer.GetStartAction();
		JButton startButton = new JButton(startAction);
		startButton.setText(null);
		startButton.setFocusable(false);
		
		toolbar.add(startButton);
		toolbar.add(reportsDownButton);
		
		setButtonBorder(startButton, true);
		setButtonBorder(reportsDownButton, true);
	
		final JPopupMenu duPopupMenu = new JPopupMenu();
		CreatePopupMenu(duPopupMenu, gatherer);
		
		duPopupMenu.addPopupMenuListener(new PopupMenuResetListener(startButton, reportsDownButton));
		
		ButtonHoverListener buttonListener = new ButtonHoverListener(this, startButton, reportsDownButton, duPopupMenu);
		ButtonHoverListener buttonListener2 = new ButtonHoverListener(this, startButton, reportsDownButton, duPopupMenu);
		startButton.addMouseListener(buttonListener);
		reportsDownButton.addMouseListener(buttonListener2);

		reportsDownButton.addActionListener(new PopupButtonListener(startButton, reportsDownButton, duPopupMenu));

		JButton pauseButton = new JButton(gatherer.GetPauseAction());
		pauseButton.setText(null);
		pauseButton.addMouseListener(new ToolbarHoverListener(this));
		toolbar.add(pauseButton);
		setButtonBorder(pauseButton, true);
		
		JButton stopButton = new JButton(gatherer.GetStopAction());
		stopButton.setText(null);
		stopButton.addMouseListener(new ToolbarHoverListener(this));
		toolbar.add(stopButton);
		setButtonBorder(stopButton, true);
	}

	/**
	 * Creates the frame with its icon, registers the close, state and bounds listeners, and loads
	 * the license data that CheckLicense reads later. WindowCloseListener calls QuitApplication,
	 * which saves state and exits.
	 */
	private Container createFrame()
	{
		frame = new JFrame();

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// set the window icon
		URL url = ClassLoader.getSystemResource( "com/evdevel/awebrank/ui/logo.png" );
		ImageIcon ico = new ImageIcon(url);
		frame.setIconImage(ico.getImage());	
    
        LicenseManager.load();
		
		windowListener = new WindowCloseListener(this);
		frame.addWindowListener(windowListener);
		frame.addWindowStateListener(windowListener);
		
		frame.addComponentListener(new WindowBoundsListener(this));
		
		Container container = frame.getContentPane();
		container.setLayout(new BorderLayout());
		
		return container;
	}

	/**
	 * Opens the report wizard; the new-report actions pass null and NewTemplateReportAction passes
	 * a template folder name.
	 */
	private void showReportWizard(String templateFile)
	{
		AfterUpdateAction action = new AfterUpdateAction(project, this, messages, reporter, 
				rankEngine, logger, templateFile);			
		action.showDialog(frame);
	}
	
	public void ShowNoDataMessage()
	{
	    int type = JOptionPane.WARNING_MESSAGE;
	    String text = BundleMessages.formatMessage(messages, "report.nodata");
	    String title = BundleMessages.formatMessage(messages, "report.warning");
	    
        JOptionPane.showMessageDialog(frame, text, title, type);
	}
	
	/**
	 * Final step of construction. pack gives the frame its preferred size, which serves as the
	 * default bounds when nothing is saved; the saved position, size and window state then
	 * override it.
	 */
	private void restoreWindowState()
	{
		frame.pack();
		summaryPanel.getPanel().requestFocus();
		
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		int windowState = prefs.getInt(WINDOW_STATE_PREF, Frame.NORMAL);

		Rectangle bounds = frame.getBounds();
		bounds.x = prefs.getInt(BOUNDS_X_PREF, bounds.x);
		bounds.y = prefs.getInt(BOUNDS_Y_PREF, bounds.y);
		bounds.width = prefs.getInt(BOUNDS_WIDTH_PREF, bounds.width);
		bounds.height = prefs.getInt(BOUNDS_HEIGHT_PREF, bounds.height);
		
		frame.setBounds(bounds);
		frame.setExtendedState(windowState);

		//saved values
		horizontalDivider = 
			prefs.getInt(HORIZONTAL_DIVIDER_PREF, topSplitter.getDividerLocation());
		// Saved divider locations default to the current ones; LoadSelectedReport applies them
		// after choosing the tab and layout.
		horizontalDivider2 = 
			prefs.getInt(HORIZONTAL_DIVIDER2_PREF, centerSplitter.getDividerLocation());
		verticalDivider = 
			prefs.getInt(VERTICAL_DIVIDER_PREF, mainSplitter.getDividerLocation());

		LoadSelectedReport();
	}

	/**
	 * Shows the frame with a title that reflects the license, and the frame becomes visible only
	 * through this method. A registered copy shows the license holder's name. An unregistered copy
	 * either shows the remaining trial days or presents the trial dialog.
	 */
	public void CheckLicense()
	{
		String title = BundleMessages.formatMessage(messages, "mf.title");

		if (LicenseManager.isRegistered())
		{
			String license = BundleMessages.formatMessage(messages, "mf.license");
			frame.setTitle(title + " - " + license + " " + LicenseManager.getLicenseUser());
			frame.setVisible(true);
		} 
		else 
		{
			final int trialDays = LicenseManager.getTrialCount();

			// The condition holds up to a count of 14: with 10 the sum is 17, so the title shows 5
			// days left (15 - 10); from 15 on the sum passes 21 and the trial dialog appears.
			if (trialDays + 7 <= 21)
			{
				String trial = BundleMessages.formatMessage(messages, "trial.title");
				String days = BundleMessages.formatMessage(messages, "trial.daysleft");
				frame.setTitle(
					title + " - " + trial + " " + "(" + 
					Integer.toString(15 - trialDays) + 
					" " + days + ")");
				frame.setVisible(true);
			} 
			else 
			{
				TrialDialog dialog = new TrialDialog(this, messages);
				// Declining the dialog ends the program; accepting reloads the license and shows
				// the frame as registered.
				if (!dialog.showTrialDialog(frame)) 
				{
					System.exit(0);
				} 
				else 
				{
					LicenseManager.reload();
					
					String license = BundleMessages.formatMessage(messages, "mf.license");
					frame.setTitle(title + " - " + license + " " + LicenseManager.getLicenseUser());
					frame.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Creates the report objects and the tabbed pane, with tabs 0 current rank, 1 top sites, 2
	 * trend chart and 3 URL report; onReportTabChanged, LoadSelectedReport and ERROR_TAB_INDEX
	 * rely on these fixed positions. The per-engine rank report is created too, but only enters
	 * tab 0 when setQueryPanelMode swaps it in.
	 */
	private void initPanels(QueryDatabase db) 
	{
		currentRankReport = new CurrentRankReport(project, db, messages, logger);	
		seRankReport = new SECurrentRankReport(this, project, db, messages, logger);	
		rankEngine = db;

		JPanel currentRankReport2 = currentRankReport.getPanel();
	
		// top sites report
		topSitesReport = new TopSitesReport(frame, project, this, db, messages, logger);
		
		JScrollPane topSitesReport2 = topSitesReport.getScrollPane();
		
		timeRankReport = new TrendChart(project, db);

		JPanel timeRankReport2 = timeRankReport.getPanel();
		
		// url report
		urlReport = new EngineReportPanel(project, this, db, messages, logger);
		JPanel urlReport2 = urlReport.buildPanel();

		reportTabs = new JTabbedPane();

		// the error tab is added later by ShowErrorTab
		
		reportTabs.addTab(BundleMessages.formatMessage(messages, "report1.title"), 
				currentRankReport2);
		reportTabs.addTab(BundleMessages.formatMessage(messages, "report2.title"), 
				topSitesReport2);
		reportTabs.addTab(BundleMessages.formatMessage(messages, "report3.title"), 
				timeRankReport2);
		reportTabs.addTab(BundleMessages.formatMessage(messages, "report4.title"), 
				urlReport2);
	
		reportTabs.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent changeEvent) 
			{				
				// Tab selections made before the saved dividers are loaded are ignored, so startup
				// does not relayout with unset values.
				if (!reportsSelected) return;

				onReportTabChanged();
			}
		});
	}

	public int GetSelectedReport()
	{
		return reportTabs.getSelectedIndex();
	}

	/**
	 * Selects the tab saved for the current project under the key Selected Report, in a node named
	 * after the project, then arranges the layout for that tab the same way onReportTabChanged
	 * would and applies the divider fields. The tab is selected before reportsSelected is set, so
	 * the first call does not also fire onReportTabChanged.
	 */
	public void LoadSelectedReport() 
	{
		Preferences prefs1 = Preferences.userNodeForPackage(getClass());
	
		Preferences prefs2 = Preferences.userNodeForPackage(project.getClass());

		int selectedTab = prefs2.node(project.GetName()).getInt("Selected Report", DEFAULT_TAB_INDEX);
		
		// A saved index beyond the tab count, such as 4 left over from an error tab that no longer
		// exists, falls back to tab 0.
		if (selectedTab < reportTabs.getTabCount())
			reportTabs.setSelectedIndex(selectedTab);
		else
		{
			selectedTab = DEFAULT_TAB_INDEX;
			reportTabs.setSelectedIndex(selectedTab);
		}
	
		reportsSelected = true;	
	
		if (selectedTab == 3)
		{
			// Tab 3 shows only the URL panel, and both toggles are disabled.
			arrangePanels(true, false, false);
			urlPanelToggle.setEnabled(false);
			queryPanelToggle.setEnabled(false);
		}
		else if (selectedTab == 0)
		{
			// Tab 0 follows both saved toggles, and setQueryPanelMode makes the tab 0 report match
			// the query panel state.
			boolean queryPanelVisible = prefs1.getBoolean(QUERY_PANEL_VISIBLE_PREF, true);
			arrangePanels(prefs1.getBoolean(URL_PANEL_VISIBLE_PREF, false), true, queryPanelVisible);
			setQueryPanelMode(queryPanelVisible);
			urlPanelToggle.setEnabled(true);	
			queryPanelToggle.setEnabled(true);
		}
		else
		{
			// Tabs 1 and 2 always show both upper panels, so only the URL toggle stays usable.
			arrangePanels(prefs1.getBoolean(URL_PANEL_VISIBLE_PREF, false), true, true);	
			urlPanelToggle.setEnabled(true);	
			queryPanelToggle.setEnabled(false);
		}

		// Applies the divider values held in the fields, loaded by restoreWindowState or captured
		// at the last tab change.
		topSplitter.setDividerLocation(horizontalDivider);
		centerSplitter.setDividerLocation(horizontalDivider2);
		mainSplitter.setDividerLocation(verticalDivider);
	}

	/**
	 * Puts the current-rank report into tab 0 in place of the per-engine report, copying the
	 * selected row and selection across so the same query stays selected. The re-inserted tab gets
	 * the usual report title again, and the refresh runs under a wait cursor.
	 */
	private void showCurrentRankTab()
	{
		queryVisible = true;

		JPanel currentRankTab = currentRankReport.getPanel();
		
		currentRankReport.setSelectedRow(seRankReport.getSelectedRow());

		currentRankReport.setSelection(seRankReport.getSelection());

		reportTabs.remove(0);
		reportTabs.add(currentRankTab, 0);

		String title = BundleMessages.formatMessage(messages, "report1.title");
		reportTabs.setTitleAt(0, title);

		GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		currentRankReport.refresh();
		GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Mirror of showCurrentRankTab for the per-engine report; its refresh runs without changing
	 * the cursor.
	 */
	private void showRankSEReportTab()
	{
		queryVisible = false;

		JPanel seRankReportTab = seRankReport.getPanel();
		
		seRankReport.setSelectedRow(currentRankReport.getSelectedRow());
		
		seRankReport.setSelection(currentRankReport.getSelection());

		reportTabs.remove(0);
		reportTabs.add(seRankReportTab, 0);

		String title = BundleMessages.formatMessage(messages, "report1.title");
		reportTabs.setTitleAt(0, title);
		
		seRankReport.refresh();
	}


	/**
	 * Swaps the two panels inside topSplitter and stores the new order in TOP_PANEL_DIVIDER_PREF,
	 * which createTopSplitter reads on every later rebuild. The divider is first moved to the
	 * saved location, falling back to its current one.
	 */
	public void SwapPanels()
	{
		JPanel panel1 = rankPanel.getPanel();
		JPanel panel2 = summaryPanel.getPanel();

		Preferences prefs = Preferences.userNodeForPackage(getClass());

		int loc = Integer.valueOf(
				prefs.getInt(HORIZONTAL_DIVIDER_PREF, topSplitter.getDividerLocation()));
		topSplitter.setDividerLocation(loc);

		// Identity comparison tells which panel is on top now; 1 is stored when the search-engine
		// panel ends up on top and 0 otherwise.
		if	(topSplitter.getTopComponent() == panel1)
		{
			topSplitter.removeAll();

			topSplitter.setTopComponent(panel2);
			topSplitter.setBottomComponent(panel1);
			topSplitter.updateUI();
			
			prefs.putInt(TOP_PANEL_DIVIDER_PREF, 0);
		}
		else
		{
			topSplitter.removeAll();
			
			topSplitter.setTopComponent(panel1);
			topSplitter.setBottomComponent(panel2);
			topSplitter.updateUI();
			
			prefs.putInt(TOP_PANEL_DIVIDER_PREF, 1);
		}

		
	}

	public void ShowNewVersionMessageBox()
	{
	    int type = JOptionPane.INFORMATION_MESSAGE;
	    String text = BundleMessages.formatMessage(messages, "newse.msg");
	    String title = BundleMessages.formatMessage(messages, "newse.title");
	    
         JOptionPane.showMessageDialog(frame,
            text,
            title,
            type);
	}

	/**
	 * Opens the new-project wizard on a fresh project object and also hands it the current
	 * project; DisplayNewProjectDialog does the same after hiding the error tab.
	 */
	public void ShowNewProjectDialog(Project project)
	{
		Project prj = new Project("MyProject");
		
		ProjectWizard wizard = new ProjectWizard(prj, this, messages, logger);
		
		wizard.setProject(project);
		wizard.showNewProjectWizard(frame);
	}
		
	public void DisplayRestore()
	{
		new RestoreDialog	(project, this,  GetHelpBroker(), messages, logger).createDialog();
	}

	public void DisplayAddressBook()
	{
		new AddressBookDialog(project, GetHelpBroker(), messages, logger).showDialog(frame);			
	}
	
	public void DisplayBackup()
	{
		new BackupDialog(project, this, messages, logger).showDialog(frame);			
	}

	public void DisplayScheduleBackup()
	{
		new BackupSchedulerDialogBuilder(project, this, messages, logger).showDialog(frame);			
	}

	public void DisplayDuplicate()
	{
		new ProjectDuplicateDialog(project, this, messages, logger).showDialog(frame);			
	}

	public void DisplayScheduler()
	{
		ProjectWizard wizard = new ProjectWizard(project, this, messages, logger);
		wizard.showSchedulerDialog(GetFrame());		
	}
	
	public void DisplayAboutBox()
	{
		// Reuses the about action built in addHelpMenu, invoking it with a synthetic event.
		ActionEvent evt = new ActionEvent(this, 0, "");
		aboutAction.getAboutAction().actionPerformed(evt);		
	}

	public void DisplayPreferences()
	{
		new PreferencesDialog(project, this, messages, logger).showDialog(frame, -1);			
	}
	
	public void DisplayProjectSettings()
	{
		ProjectWizard wizard = new ProjectWizard(project, this, messages, logger);
		
		// Project preferences, including the selected tab, are saved before the settings dialog
		// opens.
		SaveProjectPrefs();
		
		wizard.showSelectedDialog(frame);
	}

	public void DisplayNewProjectDialog()
	{
		HideErrorTab();
		
		Project prj = new Project("MyProject");
		
		ProjectWizard wizard = new ProjectWizard(prj, this, messages, logger);
		
		wizard.setProject(project);
		wizard.showNewProjectWizard(frame);		
	}

	public void SaveProjectPrefs()
	{
		// Stores the selected tab index with the project; LoadSelectedReport reads it back per
		// project.
		project.SavePrefs(reportTabs.getSelectedIndex());
	}

	/**
	 * Detaches and removes the error report if one exists. A missing tab at ERROR_TAB_INDEX is
	 * ignored, and errorReport is cleared either way, so the next ShowErrorTab builds a new one.
	 */
	public void HideErrorTab()
	{
		if (errorReport != null)
		{	
			errorReport.detach();

			try 
			{
				reportTabs.remove(ERROR_TAB_INDEX);
			}
			catch (IndexOutOfBoundsException ex) { }
			errorReport = null;
		}
	}	
	
	/**
	 * Creates the error report and its tab on the first call and reuses them afterwards, then
	 * selects the tab and starts and refreshes the progress report.
	 */
	public void ShowErrorTab(HashMap keysToDelete)
	{		
		JPanel panel = null;
		
		if (errorReport == null)
		{
			errorReport = new ErrorReport(project, messages, keysToDelete, gatherer);
			panel = errorReport.getPanel();
			reportTabs.addTab(BundleMessages.formatMessage(messages, "error_report.title"), 
						panel);
		}
		
		//if panel was just created, expose it
		if (panel != null)  	
			reportTabs.setSelectedComponent(panel);

		// The tab is selected at ERROR_TAB_INDEX, which matches a tab appended after the four
		// fixed report tabs.
		reportTabs.setSelectedIndex(ERROR_TAB_INDEX);
		StartProgressReport();
		RefreshProgressReport();		
	}
	
	/**
	 * Extra horizontal padding for dialogs: 15 pixels left and right on Mac, none elsewhere.
	 */
	public static Insets GetDialogPadding()
	{
		if(OsInfo.isMac()) return new Insets(0, 15, 0, 15);
		return new Insets(0, 0, 0, 0);
	}
	
	/**
	 * Saves window geometry, the selected tab, the state of the active tab 0 report and of the top
	 * sites report, closes any error report, logs the ended key and exits the JVM. A logging
	 * failure cannot stop the exit.
	 */
	public void QuitApplication() 
	{
		saveWindowState();
		
		SaveProjectPrefs();

		if (queryVisible)
			currentRankReport.saveState();
		else
			seRankReport.saveState();
			
		topSitesReport.saveState();

		// close error reports
		if (errorReport != null)
			errorReport.close();

		try 
		{
			logger.config("ended");
		} 
		catch (Throwable t) 
		{
		}
		
		System.exit(0);
	}

	//
	// top level container getters
	//

	public JTabbedPane GetReports()
	{
		return reportTabs;
	}
	
	public JFrame GetFrame()
	{
		return frame;
	}

	public JFreeChart GetChart()
	{
		return timeRankReport.getChart();
	}
	
	public JSplitPane GetHorizontalSpliter1()
	{
		return centerSplitter;
	}
	
	public UrlListPanel2 GetURLPanel()
	{
		return urlPanel;
	}

	public JSplitPane GetVerticalSpliter()
	{
		return mainSplitter;
	}

	public JSplitPane GetHorizontalSpliter()
	{
		// Returns the current topSplitter; createTopSplitter replaces it, so a reference a caller
		// keeps can go out of date after a layout change.
		return topSplitter;
	}

	public TableModel GetCurrentRankData()
	{
		return currentRankReport.getTableModel();
	}
	
	public CurrentRankReport GetCurrentRankReport()
	{
		return currentRankReport;
	}

	public EngineReportPanel GetURLReport()
	{
		return urlReport;
	}

	public TableModel GetTopSitesReportData()
	{
		return topSitesReport.getTableModel();
	}

	public TimeRangePanel GetTimeRangeChoicePanel()
	{
		return timeRangePanel;
	}
	
	public ResourceBundle GetResourceBundle()
	{
		return messages;
	}
	
	public ProjectSelector GetProjectChoicePanel()
	{
		return projectChoicePanel;
	}
	
	/**
	 * A custom range counts as selected when its start time is positive; 0 or less means no custom
	 * start.
	 */
	public boolean isTimeRangeChoicePanelCustomSelected()
	{
		if (timeRangePanel.getTimeRangeStart() <= 0)
			return false;
		else 
			return true;
	}
	
	public void RefreshTimeRankReport()
	{
		timeRankReport.refresh();
	}
	
	/**
	 * These three require ShowErrorTab to have created errorReport; called while it is null, they
	 * throw NullPointerException.
	 */
	public void RefreshProgressReport()
	{
		errorReport.refresh();
	}
	
	public void FinishProgressReport()
	{
		errorReport.finish();
	}
	
	public void StartProgressReport()
	{		
		errorReport.start();
	}

	public void RefreshCurrentRankReport()
	{
		currentRankReport.refresh();
	}
		
	//
	// action classes
	//
	static class NewProjectAction extends AbstractAction
	{
		private final UserInterface userInterface;

		/**
		 * Each action class stores two icons: SMALL_ICON, used when the action is added to the
		 * toolbar, and a TINY_ICON entry that the menu builders read with getValue and cast to
		 * ImageIcon. Ctrl+N and mnemonic N reach this action through its menu item.
		 */
		public NewProjectAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/newprj.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));
			
			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/newprj16.png");
			putValue("TINY_ICON", new ImageIcon(url));			
		
			String name = BundleMessages.formatMessage(ui.messages, "newprj.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "newprj.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
			
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				 KeyEvent.VK_N, ActionEvent.CTRL_MASK));
			
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		}

		public void actionPerformed(ActionEvent event)
		{
			userInterface.DisplayNewProjectDialog();
		}
	}
	
	static class ProjectSettingsAction extends AbstractAction
	{
		private final UserInterface userInterface;

		/**
		 * Ctrl+S and mnemonic S open the project settings wizard.
		 */
		public ProjectSettingsAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prjset.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prjset16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
		
			String name = BundleMessages.formatMessage(ui.messages, "prjset.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "prjset.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
			
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				 KeyEvent.VK_S, ActionEvent.CTRL_MASK));
			
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		}

		public void actionPerformed(ActionEvent event)
		{
			userInterface.DisplayProjectSettings();
		}
	}
	
	static class BackupAction extends AbstractAction
	{
		private final UserInterface userInterface;

		/**
		 * The backup, scheduled backup and restore actions use the same 16-pixel image for both
		 * icon entries and have no accelerator.
		 */
		public BackupAction(UserInterface ui)
		{
			userInterface = ui;
			
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/backup16.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/backup16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
		
			String name = BundleMessages.formatMessage(ui.messages, "backup.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "backup.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayBackup();
		}
	}

	static class ScheduleBackupAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public ScheduleBackupAction(UserInterface ui)
		{
			userInterface = ui;
			
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/schedbackup16.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/schedbackup16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
		
			String name = BundleMessages.formatMessage(ui.messages, "backup.scheduler");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "backup.scheduler.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayScheduleBackup();
		}
	}


	private static class RestoreAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public RestoreAction(UserInterface ui)
		{
			userInterface = ui;
					
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/restore16.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/restore16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
			
			String name = BundleMessages.formatMessage(ui.messages, "restore.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "restore.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayRestore();
		}
	}
	
	private static class AddressBookAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public AddressBookAction(UserInterface ui)
		{
			userInterface = ui;
					
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/addressbook.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/addressbook16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
					
			String name = BundleMessages.formatMessage(ui.messages, "addressbook.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "addressbook.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					 KeyEvent.VK_A, ActionEvent.CTRL_MASK));
			
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
			
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayAddressBook();
		}
	}

	
	static class DuplicateProjectAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public DuplicateProjectAction(UserInterface ui)
		{
			userInterface = ui;
					
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/duplicate.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/duplicate16.png");
			putValue("TINY_ICON", new ImageIcon(url));						

			String name = BundleMessages.formatMessage(ui.messages, "dupprj.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "dupprj.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayDuplicate();
		}
	}
	
	static class ResetProjectAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public ResetProjectAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reset24.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reset16.png");
			putValue("TINY_ICON", new ImageIcon(url));						

			String name = BundleMessages.formatMessage(ui.messages, "resprj.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "resprj.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		/**
		 * A result of 0 is the Yes answer. The reset runs on the event thread under a wait cursor
		 * after a 100 ms pause, so the window does not respond until it finishes; an interrupted
		 * pause is ignored.
		 */
		public void actionPerformed(ActionEvent e)
		{
			int confirm = JOptionPane.showConfirmDialog(
				userInterface.frame
				,BundleMessages.formatMessage(userInterface.messages, "resprj.warning.text")
				,BundleMessages.formatMessage(userInterface.messages, "resprj.warning.title")
				,JOptionPane.YES_NO_OPTION);
				
			if (confirm == 0)
			{			
				try
				{				
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
				}
								
				userInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				userInterface.project.ResetProject();
				userInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	static class DeleteProjectAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public DeleteProjectAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/delete.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/delete16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
					
			String name = BundleMessages.formatMessage(ui.messages, "delprj.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "delprj.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		/**
		 * On Yes the project is closed before being deleted by name, and the deletion runs under a
		 * wait cursor.
		 */
		public void actionPerformed(ActionEvent e)
		{
			int confirm = JOptionPane.showConfirmDialog(
						userInterface.frame
						,"Are you sure you want to delete the project " + userInterface.project.GetName() + "?"
						,"Warning"
						,JOptionPane.YES_NO_OPTION);

			if (confirm == 0)
			{			
				userInterface.project.CloseProject();
				try
				{				
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
				}
												
				userInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				userInterface.project.DeleteProject(userInterface.project.GetName());
				userInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	
				// After deletion the first project found is loaded; if none exists, the
				// new-project wizard opens on the same project object.
				if (!userInterface.project.LoadFirstProjectFound())
				{
					userInterface.ShowNewProjectDialog(userInterface.project);
				}
			}
		}
	}
		
	static class SchedulerAction extends AbstractAction
	{
		private final UserInterface userInterface;

		/**
		 * This action has only a SMALL_ICON, so it is used on the toolbar only; its tooltip
		 * repeats its name.
		 */
		public SchedulerAction (UserInterface ui)
		{
			userInterface = ui;
					
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/scheduler.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));
			
			String name = BundleMessages.formatMessage(ui.messages, "scheduler.updates.name");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "scheduler.updates.name");
			putValue(Action.SHORT_DESCRIPTION, description);

			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayScheduler();
		}
	}


	private static class PreferencesAction extends AbstractAction
	{
		private final UserInterface userInterface;

		/**
		 * Ctrl+P and mnemonic P open the preferences dialog, which is shown with -1 as its
		 * starting tab argument.
		 */
		public PreferencesAction (UserInterface ui)
		{
			userInterface = ui;
					
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prefs.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prefs16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
					
			String name = BundleMessages.formatMessage(ui.messages, "prefs.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "prefs.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					 KeyEvent.VK_P, ActionEvent.CTRL_MASK));
			
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
		}

		public void actionPerformed(ActionEvent e)
		{
			userInterface.DisplayPreferences();
		}
	}

	private static class HelpAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public HelpAction (UserInterface ui)
		{
			userInterface = ui;
					
			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/help.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/help16.png");
			putValue("TINY_ICON", new ImageIcon(url));						
					
			String name = BundleMessages.formatMessage(ui.messages, "help.item");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "help.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);


			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_F1, 0));
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
		}

		/**
		 * The help frame is created on first use and kept in the outer object, so later
		 * invocations show the same window and saveWindowState can store its geometry. F1 triggers
		 * it.
		 */
		public void actionPerformed(ActionEvent e)
		{

			if(userInterface.helpFrame == null)
				userInterface.helpFrame = new HelpFrame(userInterface.frame, userInterface.logger, userInterface.messages);

			userInterface.helpFrame.show();			
		}
		
	}

	private static class PurchaseAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public PurchaseAction (UserInterface ui)
		{
			userInterface = ui;
					
			String name = BundleMessages.formatMessage(ui.messages, "purchase.item");
			putValue(Action.NAME, name);
		}

		/**
		 * Opens the purchase page in the system browser through BrowserLauncher; the support
		 * action below does the same for the support page.
		 */
		public void actionPerformed(ActionEvent e)
		{
			new BrowserLauncher(userInterface.logger).openUrl("http://www.product.example/purchase.html");					
		}
	}
	
	private static class SupportAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public SupportAction (UserInterface ui)
		{
			userInterface = ui;
					
			String name = BundleMessages.formatMessage(ui.messages, "support.item");
			putValue(Action.NAME, name);
		}

		public void actionPerformed(ActionEvent e)
		{
			new BrowserLauncher(userInterface.logger).openUrl("http://www.product.example/support.html");					
		}
	}

	/**
	 * Bevels an enabled button while the pointer is over it and returns it to the flat border when
	 * the pointer leaves; a disabled button stays flat on entry.
	 */
	static class ToolbarHoverListener extends MouseAdapter
	{
		private final UserInterface userInterface;

		ToolbarHoverListener(UserInterface ui)
		{
			userInterface = ui;
		}

		public void mouseEntered(MouseEvent e)
		{
			JButton b = (JButton) e.getComponent();
			if (!b.isEnabled()) return;
	
			userInterface.setButtonBorder(b, false);
	}

		public void mouseExited(MouseEvent e)
		{
			JButton b = (JButton) e.getComponent();
			userInterface.setButtonBorder(b, true);
		}
	}

	/**
	 * Returns both buttons of a button-and-arrow pair to the flat border when their popup closes
	 * or is cancelled, undoing the look set by PopupButtonListener.
	 */
	class PopupMenuResetListener implements PopupMenuListener
	{
		JButton b1, b2;

		PopupMenuResetListener(JButton b1, JButton b2)
		{
			this.b1 = b1;
			this.b2 = b2;
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
			setButtonBorder(b1, true);
			setButtonBorder(b2, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			setButtonBorder(b1, true);
			setButtonBorder(b2, true);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
	}

	/**
	 * Highlights both buttons of a pair when the pointer enters either one, if that button is
	 * enabled. On exit the highlight stays while the popup is showing, so the pair still looks
	 * active until PopupMenuResetListener clears it.
	 */
	static class ButtonHoverListener extends MouseAdapter
	{
		JButton b1, b2;
		JPopupMenu menu;
		private final UserInterface userInterface;

		ButtonHoverListener(UserInterface ui, JButton b1, JButton b2, JPopupMenu menu)
		{
			userInterface = ui;
			this.b1 = b1;
			this.b2 = b2;
			this.menu = menu;
		}

		public void mouseEntered(MouseEvent e)
		{
			JButton b = (JButton) e.getComponent();
			if (!b.isEnabled()) return;

			userInterface.setButtonBorder(b1, false);
			userInterface.setButtonBorder(b2, false);
		}

		public void mouseExited(MouseEvent e)
		{
			if (!menu.isShowing())
			{
				userInterface.setButtonBorder(b1, true);
				userInterface.setButtonBorder(b2, true);
			}
		}
	}

	/**
	 * Opens the popup when the arrow button is pressed: the main button gets a raised bevel, the
	 * arrow a lowered one, and events from any other button are ignored.
	 */
	class PopupButtonListener implements ActionListener
	{
		JButton b1;
		JButton b2;
		JPopupMenu menu;

		PopupButtonListener(JButton b1, JButton b2, JPopupMenu menu)
		{
			this.b1 = b1;
			this.b2 = b2;
			this.menu = menu;
		}

		public void actionPerformed(ActionEvent e)
		{
			JButton b = (JButton) e.getSource();

			if (b != b2) return;

			setButtonBorder(b1, false);
			b2.setBorder(BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateLowered(),
				BorderFactory.createEmptyBorder(4, 3, 4, 3)));

			// Coordinates are relative to b1, so the menu appears just under it: a 28-pixel-high
			// button at y 0 puts the menu at y 28.
			menu.show(b1, 0, b1.getY() + (int) b1.getSize().getHeight());
		}
	}

	/**
	 * Needs a professional license; without one an information message is shown. It uses
	 * reports.png on the toolbar and newreport.png in menus.
	 */
	static class NewReportAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public NewReportAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reports.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));
			
			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/newreport.png");
			putValue("TINY_ICON", new ImageIcon(url));

			String name = BundleMessages.formatMessage(ui.messages, "reports.custom.new");
			putValue(Action.NAME, name);
		
			String description = 
			BundleMessages.formatMessage(ui.messages, "reports.custom.new.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
	
			if (!LicenseManager.isProfessional())
			{
				userInterface.showFeatureUnavailable();
				return;
			}

			userInterface.showReportWizard(null);
		}
	}
	/**
	 * Supplies only the name, tooltip and icons of the custom reports submenu; its action does
	 * nothing.
	 */
	static class ReportsMenuAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public ReportsMenuAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reports.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));
			
			url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reports16.png");
			putValue("TINY_ICON", new ImageIcon(url));

			String name = BundleMessages.formatMessage(ui.messages, "reports.button");
			putValue(Action.NAME, name);
		
			String description = 
			BundleMessages.formatMessage(ui.messages, "reports.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
		}
	}
	
	/**
	 * The template folder name doubles as the bundle key for the item label; when chosen with a
	 * professional license, it opens the wizard on that template.
	 */
	static class NewTemplateReportAction extends AbstractAction
	{
		private String templateName;
		private final UserInterface userInterface;

		public NewTemplateReportAction(UserInterface userInterface, String templateName)
		{
			this.userInterface = userInterface;
			this.templateName = templateName;
			
			String name = BundleMessages.formatMessage(userInterface.messages, this.templateName);
			putValue(Action.NAME, name);
		}

		public void actionPerformed(ActionEvent event)
		{
			if (!LicenseManager.isProfessional())
			{
				userInterface.showFeatureUnavailable();
				return;
			}

			userInterface.showReportWizard(templateName);
		}
	}
	
	/**
	 * Runs the template's report straight away through runReport, without opening the wizard, if a
	 * professional license is present.
	 */
	static class RunTemplateAction extends AbstractAction
	{
		private String templateName;
		private final UserInterface userInterface;
		
		public RunTemplateAction(UserInterface ui, String templateName)
		{
			userInterface = ui;
			this.templateName = templateName;
			
			String name = BundleMessages.formatMessage(ui.messages, this.templateName);
			putValue(Action.NAME, name);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (!LicenseManager.isProfessional())
			{
				userInterface.showFeatureUnavailable();
				return;
			}

			userInterface.runReport(templateName);
		}
	}
	
	/**
	 * Report previews need at least one query and one search engine; when either list is empty a
	 * warning is shown and false is returned.
	 */
	private boolean hasQueriesAndEngines()
	{
		if (project.GetQueries().size() == 0 || 
			project.GetSearchEngineNames().size() == 0)
		{
			int type = JOptionPane.WARNING_MESSAGE;
			String text = BundleMessages.formatMessage(messages, "reports.nosel.text");
			String title = BundleMessages.formatMessage(messages, "reports.nosel.title");
			
			JOptionPane.showMessageDialog(frame, text, title, type);
			return false;
		}
		return true;
	}
		
	/**
	 * Two message lines joined by a newline, shown when a professional-only feature is used
	 * without that license.
	 */
	private void showFeatureUnavailable()
	{
		int type = JOptionPane.INFORMATION_MESSAGE;
		String text = BundleMessages.formatMessage(messages, "feature.notavail.text1") + '\n' + 
					BundleMessages.formatMessage(messages, "feature.notavail.text2");
		String title = BundleMessages.formatMessage(messages, "feature.notavail.title");
		JOptionPane.showMessageDialog(frame, text, title, type);
	}
	
	/**
	 * Same effect as NewReportAction: with a professional license it opens the report wizard on a
	 * blank report.
	 */
	static class ReportsAction extends AbstractAction
	{
		private final UserInterface userInterface;

		public ReportsAction(UserInterface ui)
		{
			userInterface = ui;

			URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reports16.png");
			putValue(Action.SMALL_ICON, new ImageIcon(url));

			String name = BundleMessages.formatMessage(ui.messages, "reports.button");
			putValue(Action.NAME, name);
		
			String description = 
				BundleMessages.formatMessage(ui.messages, "reports.tooltip");
			putValue(Action.SHORT_DESCRIPTION, description);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (!LicenseManager.isProfessional())
			{
				userInterface.showFeatureUnavailable();
				return;
			}
			
			userInterface.showReportWizard(null);
		}
	}

	/**
	 * Toggle shared by the View menu item and the Ctrl+K shortcut. panelVisible mirrors the query
	 * panel state shown in the menu label; arrangePanels and applyPanelPreferences also set it
	 * from outside.
	 */
	static class QueryPanelToggleAction extends AbstractAction
	{
		private boolean panelVisible;
		private final UserInterface userInterface;

		QueryPanelToggleAction(UserInterface ui)
		{
			userInterface = ui;

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				 KeyEvent.VK_K, ActionEvent.CTRL_MASK));
			
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_K));	
		}

		public boolean isPanelVisible()
		{
			return panelVisible;
		}
		
		public void setPanelVisible(boolean visible)
		{
			panelVisible = visible;
			
			if (visible)
			{
				String name = BundleMessages.formatMessage(userInterface.messages, "hidequery.menu");
				putValue(Action.NAME, name);

			}
			else
			{
				String name = BundleMessages.formatMessage(userInterface.messages, "showquery.menu");
				putValue(Action.NAME, name);

			}
		}

		public void actionPerformed(ActionEvent e)
		{
			panelVisible = !panelVisible;
			
			setPanelVisible(panelVisible);
			
			// The preference is written before onReportTabChanged because the tab 0 layout reads
			// it back. getClass() here is the nested class, which is in the same package, so it
			// uses the same preferences node as the outer class.
			Preferences prefs = Preferences.userNodeForPackage(getClass());
			prefs.putBoolean(QUERY_PANEL_VISIBLE_PREF, panelVisible);	
			
			userInterface.onReportTabChanged();
			userInterface.setQueryPanelMode(panelVisible);
		}
	}
		
	/**
	 * Keeps tab 0's report in step with query panel visibility: visible means the current-rank
	 * report, hidden means the per-engine report. It swaps only when the two disagree; for
	 * example, queryVisible true with false requested calls showRankSEReportTab, while matching
	 * values return at once.
	 */
	private void setQueryPanelMode(boolean queruPanelVisible)
	{		
		if (queryVisible && queruPanelVisible) 
			return;
			
		if (!queryVisible && !queruPanelVisible) 
			return;
		
		if (queruPanelVisible) 
			showCurrentRankTab();
		else
			showRankSEReportTab();
	}
	
	/**
	 * Toggle for the URL panel with Ctrl+U; setPanelVisible also puts the accelerator and mnemonic
	 * again before setting the show or hide label.
	 */
	static class UrlPanelToggleAction extends AbstractAction
	{
		private boolean panelVisible;
		private final UserInterface userInterface;

		UrlPanelToggleAction(UserInterface ui)
		{
			userInterface = ui;
		
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				 KeyEvent.VK_U, ActionEvent.CTRL_MASK));

			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));							
		}

		public boolean isPanelVisible()
		{
			return panelVisible;
		}

		public void setPanelVisible(boolean visible)
		{
			panelVisible = visible;

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				 KeyEvent.VK_U, ActionEvent.CTRL_MASK));

			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));	
			
			if (visible)
			{
				String name = BundleMessages.formatMessage(userInterface.messages, "hideurl.menu");
				putValue(Action.NAME, name);
			}
			else
			{
				String name = BundleMessages.formatMessage(userInterface.messages, "showurl.menu");
				putValue(Action.NAME, name);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			panelVisible = !panelVisible;
				
			setPanelVisible(panelVisible);
						
			Preferences prefs = Preferences.userNodeForPackage(getClass());
			// As with the query toggle, the preference is saved before onReportTabChanged, which
			// reads it when laying out tabs 0, 1 and 2 and the error tab.
			prefs.putBoolean(URL_PANEL_VISIBLE_PREF, panelVisible);	
			
			userInterface.onReportTabChanged();
		}
	}
	
	/**
	 * Also registered as a window state listener, but only window closing has an effect here: it
	 * saves state and exits through QuitApplication.
	 */
	static class WindowCloseListener extends WindowAdapter
	{
		private final UserInterface userInterface;
		
		WindowCloseListener(UserInterface ui) 
		{
			userInterface = ui;
		}
	
		public void windowClosing(WindowEvent e) 
		{
			userInterface.QuitApplication();
		}
	}
	
	/**
	 * Tracks the frame's normal bounds for saveWindowState; events while the frame is maximized or
	 * minimized are ignored, so the normal size survives.
	 */
	static class WindowBoundsListener extends ComponentAdapter 
	{
		private final UserInterface userInterface;

		WindowBoundsListener(UserInterface ui) 
		{
			userInterface = ui;
		}
		
		public void componentResized(ComponentEvent e) 
		{
			if (userInterface.frame.getExtendedState() == Frame.NORMAL) 
			{
				// A resize copies into the existing rectangle, keeping the same object.
				e.getComponent().getBounds(userInterface.windowBounds);
			} 
		}
		
		public void componentMoved(ComponentEvent e)
		{
			if (userInterface.frame.getExtendedState() == Frame.NORMAL) 
			{
				Rectangle r = new Rectangle();
				e.getComponent().getBounds(r);
				// A move is recorded only when neither x nor y equals -4; any other position,
				// including other negative ones, replaces windowBounds with a new rectangle.
				if((r.x !=  -4) && (r.y != -4))
				{
					userInterface.windowBounds = r;
				}
			} 
		}
	}

	/**
	 * Sets the toolbar button look: true gives a flat border of empty padding 5, 4, 3, 4 (top,
	 * left, bottom, right), and false gives a raised single bevel around padding 4, 3, 2, 3. The
	 * hover and popup listeners use this to switch between the two looks.
	 */
	private void setButtonBorder(JButton button, boolean raised) 
	{
		if (raised)
		{
			button.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(),
				BorderFactory.createEmptyBorder(5, 4, 3, 4)));		
		}
		else
		{
			button.setBorder(
				BorderFactory.createCompoundBorder(
				SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		}
	}
	
	/**
	 * Creates the Mac handler object reflectively, passing this instance to its constructor that
	 * takes this class; the object is not kept here. Any Throwable, including a missing class, is
	 * logged under the macosx.handlers key and startup goes on.
	 */
	private void registerMacHandlers()
	{
		try
		{
			Class reflectiveClass = Class.forName("com.evdevel.util.MacOSXHandlersImpl");
			Constructor reflectiveConstructor = reflectiveClass.
				getConstructor(new Class[] {getClass()});
			
			Object[] constargs = new Object[1];
			constargs[0] = this;
			
			reflectiveConstructor.newInstance(constargs);
		} 
		catch(Throwable t) 
		{
			logger.log(Level.WARNING, "macosx.handlers", t);
		}
	}

	/**
	 * Builds an AfterUpdateAction for the template and runs its report directly, with the tab 0
	 * report time and the URL report's selected day in milliseconds.
	 */
	private void runReport(String templateName)
	{
		AfterUpdateAction action = new AfterUpdateAction(project, this, messages, reporter, 
				rankEngine, logger, templateName);
		
		action.runReport(getReportTimeStamp(), urlReport.getSelectedDayMillis());		
	}

	

	/**
	 * Previews a report for the selected search engine and query. Index 0 uses the current-rank
	 * report's model for the selected query row, 1 uses the top sites table, and 2 builds a URL
	 * table for the selected engine and the URL report's selected day. An empty model shows a
	 * no-data message instead of the preview.
	 */
	class ReportPreviewListener implements ActionListener
	{
		private int reportIndex;
	
		ReportPreviewListener(int reportIndex)
		{
			this.reportIndex = reportIndex;
		}
	
		public void actionPerformed(ActionEvent e)
		{
			if (!LicenseManager.isProfessional())
			{
				showFeatureUnavailable();
				return;
			}
			
			if (!hasQueriesAndEngines()) return;
	
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			TableModel model = null;
			
			int selectedQueryRow = currentRankReport.getSelectedRow();
			
			// A break inside an empty-model check leaves the switch, so the cursor is still reset
			// below.
			switch (reportIndex)
			{
				//current rank
				case 0:
					model = currentRankReport.getReportModel(selectedQueryRow);
					if(model.getRowCount() == 0)
					{
						ShowNoDataMessage();
						break;
					}
					// The first 0 is the scope index for the selected engine and query; the trend
					// chart and the tab 0 report's parameter go into the report parameters.
					reporter.ReportPreview("/com/evdevel/awebrank/report/report.xml", 0, reportIndex, model,
							reporter.GetReportParameters(0,timeRankReport.getChart(),getReportParameter()),
							true, false, null, null, null, selectedQueryRow);
							
				break;
				//top sites
				case 1: 
					model = topSitesReport.getTableModel(); 
					if(model.getRowCount() == 0)
					{
						ShowNoDataMessage();
						break;
					}
					reporter.ReportPreview("/com/evdevel/awebrank/report/report-top.xml", 0, reportIndex, model,
							reporter.GetReportParameters(0,timeRankReport.getChart(),null),
							true, false, null, null, null, 0);
				break;
				//url
			case 2 :
				// A one-element list holding the selected search engine's name serves as the
				// engine list for the URL model and the preview.
				ArrayList seList = new ArrayList();
				seList.add(project.GetSelectedSearchEngineName());
				
				ReportModelBuilder urlTableModelDataBuilder = new ReportModelBuilder(project, rankEngine, messages, logger,
						seList, reporter.GetReportQueryList(0), 
						null, urlReport.getSelectedDayMillis(), false, false, true);

				TopSitesTable table = new TopSitesTable(project, urlTableModelDataBuilder.buildModel(currentRankReport.getSelectedRow()),
						messages, logger, seList, project.GetClientURLs());
				
				model = table.getTableModel();

				if(model.getRowCount() == 0)
				{
					ShowNoDataMessage();
					break;
				}

				reporter.ReportPreview("/com/evdevel/awebrank/report/report-url.xml", 0, reportIndex,	model, 
						reporter.GetReportParameters(0, timeRankReport.getChart(), urlReport.getSelectedDayText()),
						false, true, seList, null, null, selectedQueryRow);
				break;
	
			}

			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Previews a report for a wider scope, where seIndex 1 to 3 comes from getReportTypeIndex, by
	 * building fresh models from the database rather than using the tables on screen. reportType 0
	 * is current rank at the tab 0 report's time, 1 is top sites, and 2 is URLs for the URL
	 * report's selected day; the Reporter supplies the engine and query lists for the scope.
	 */
	class SubmenuReportListener implements ActionListener
	{
		private int reportType, seIndex;
	
		SubmenuReportListener(int reportType, int seIndex)
		{
			this.seIndex = seIndex;
			this.reportType = reportType;
		}
	
		public void actionPerformed(ActionEvent e)
		{
			if (!LicenseManager.isProfessional())
			{
				showFeatureUnavailable();
				return;
			}
			
			if (!hasQueriesAndEngines()) return;
			
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	
			TableModel model = null;
	
			// The query row comes from the current-rank report even when the per-engine report
			// fills tab 0.
			int selectedQueryRow = currentRankReport.getSelectedRow();
			
			switch (reportType)
			{
				//current rank
				case 0:
					ReportModelBuilder builder = new ReportModelBuilder(project, rankEngine, messages, logger,
							reporter.GetReportSEList(seIndex), reporter.GetReportQueryList(seIndex), project.GetClientURLs(),
							getReportTimeStamp(), true, true, false);
					model = builder.buildModel(selectedQueryRow);
					
					if(model.getRowCount() == 0)
					{
						ShowNoDataMessage();
						break;
					}
					reporter.ReportPreview("/com/evdevel/awebrank/report/report-all.xml", seIndex, reportType, model,
							reporter.GetReportParameters(seIndex,null,getReportParameter()),
							true, false, null, null, project.GetClientURLs(), selectedQueryRow);
				break;				
				//top sites
			case 1:
				model = new TopSitesPanel(project, rankEngine, messages, logger, 
					reporter.GetReportSEList(seIndex),
					reporter.GetReportQueryList(seIndex),
					project.GetClientURLs()).getTableModel();
		
				if(model.getRowCount() == 0)
				{
					ShowNoDataMessage();
					break;
				}
	
				reporter.ReportPreview("/com/evdevel/awebrank/report/report-top-all.xml", seIndex, reportType, model, 
					reporter.GetReportParameters(seIndex,null,null),
					true, false, null, null, null, 0);
			break;
	
			//url
			case 2 :
				ReportModelBuilder urlTableModelDataBuilder = new ReportModelBuilder(project, rankEngine, messages, logger,
						reporter.GetReportSEList(seIndex), reporter.GetReportQueryList(seIndex), 
						project.GetClientURLs(), urlReport.getSelectedDayMillis(), false, false, true);
				TopSitesTable urlTable = new TopSitesTable(project, urlTableModelDataBuilder.buildModel(selectedQueryRow),
						messages, logger, reporter.GetReportSEList(seIndex), project.GetClientURLs());

				model = urlTable.getTableModel();

				if(model.getRowCount() == 0)
				{
					ShowNoDataMessage();
					break;
				}

				reporter.ReportPreview("/com/evdevel/awebrank/report/report-url-all.xml", seIndex, reportType, model, 
						reporter.GetReportParameters(seIndex,null,urlReport.getSelectedDayText()),
						false, true, reporter.GetReportSEList(seIndex), null, project.GetClientURLs(),
						selectedQueryRow);
			break;
			}
			// Reached after every case, including the empty-model ones, so the wait cursor is
			// cleared unless an exception escapes.
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
