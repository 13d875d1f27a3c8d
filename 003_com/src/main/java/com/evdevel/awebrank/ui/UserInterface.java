package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.actions.ToolFeatures;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ProjectListItem;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MultipleProjectUpdateDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.DisplayMessagePanel;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProjectCategoriesSelection;
import com.evdevel.util.prefs.PreferencesDialog;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.ui.reports.competition.CompetitionChartView;
import com.evdevel.awebrank.ui.reports.competition.CompetitionChartPanel;
import com.evdevel.awebrank.ui.reports.competition.CompetitionTablePanel;
import com.evdevel.awebrank.ui.reports.competition.CompetitionReport;
import com.evdevel.awebrank.ui.reports.competition.CompetitionTableView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChart;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport2;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankView;
import com.evdevel.awebrank.ui.reports.keywords.ExtendedKeywordRankOutputPanel;
import com.evdevel.awebrank.ui.reports.keywords.ExtendedKeywordRankView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChart;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChartView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankOutputPanel;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankView;
import com.evdevel.awebrank.ui.reports.overview.OverviewChartView;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportSEView;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.serank.SERankChart;
import com.evdevel.awebrank.ui.reports.serank.SERankChartView;
import com.evdevel.awebrank.ui.reports.serank.SERankOutputPanel;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankView;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityOutputView;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReportPanel;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.charts.Chart;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.AbstractProjectPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.InterfaceContext;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.logging.Level;
import javax.swing.SwingUtilities;
import com.evdevel.awebrank.prefs.AwrPreferencesDialog;
import com.evdevel.awebrank.prefs.EmailPrefsPanel;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.FtpOptionPanel;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.ui.proxies.ProxyOptionPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.StatusLogHandler;
import java.awt.Dimension;
import java.util.Iterator;
import java.util.Set;
import javax.help.BadIDException;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.registration.LicenseRegistrationDialog;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.ui.layout.LayoutManager;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.CategoryListener;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Hashtable;
import java.util.prefs.Preferences;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTextField;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.ui.SystemPreferencesDialog;
import java.awt.event.InputEvent;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import com.evdevel.awebrank.imports.ImportOldPrjDialog;
import com.evdevel.awebrank.imports.ImportPrjDialog;
import com.evdevel.projectimportexport.XMLExport;
import com.evdevel.projectimportexport.XMLImport;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.WrapLayout;
import java.awt.FlowLayout;
import javax.swing.JToolBar;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewToolSettingsManager;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordscategory.KeywordsCategoriesManager;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteAnalysisDialog;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.profiles.AccessGroupManager;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.SingleBevelBorder;
import java.awt.Cursor;
import java.awt.Window;
import javax.swing.JDialog;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.reportmanager.ReportDeployWizardStep;
import com.evdevel.awebrank.ui.reportmanager.ReportWizard;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportReportWizard;
import com.evdevel.ui.AssignHeaderFooterTemplateDialog;
import com.evdevel.awebrank.ui.triggermanager.TriggerTemplateWizard;
import com.evdevel.ui.HeaderFooterManager;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.userlogger.LogSink;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.UserProfile;
import java.awt.Color;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JSeparator;
import com.evdevel.ui.QuickLaunchDialog;
import com.evdevel.ui.StyleGroup;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.TaskStatus;
import com.evdevel.ui.proxies.ProxyManager;
import com.evdevel.util.PatchUpdater;
import java.awt.event.KeyAdapter;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import com.evdevel.awebrank.imports.csv.CsvImportWizard;
import com.evdevel.project.ProjectUpdateTracker;
import java.awt.Frame;
import com.evdevel.awebrank.ui.projecttabs.ProjectManagerWindow;
import com.evdevel.registration.RegisterFreeLicense;
import com.evdevel.ui.RestoreDialog;
import java.lang.reflect.InvocationTargetException;

/**
 * Implements the Mac handler interface so registerMacOSXHandlers can hand this object to the
 * handler class it loads by reflection, and the context help listener interface so the help panel
 * can call HideContextHelp. Most state below is per instance, but several fields are static and
 * shared through the inherited instance field.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{	/**
	 * Waits one second and then runs the delayed task, unless it was cancelled meanwhile.
	 */
	class DelayedTask extends GroupThread
	{

        /**
         * Written by cancel from the typing thread and read once by the worker after its
         * one-second pause; a cancel that lands after that read no longer stops the filter from
         * running.
         */
        boolean cancelled;

		/**
		 * Marks this task as superseded; restartFilterTask calls it before starting a fresh task,
		 * so a task is used for one countdown and then dropped.
		 */
		public void cancel()
		{
			cancelled = true;
		}

        public DelayedTask()
        {
            // A new task starts live; nothing is shared between successive tasks except the UI
            // they act on.
            cancelled = false;
        }
		
		@Override
		public void run() {
			try {
				// The one-second pause debounces typing in the project combo: each key press
				// cancels the running task and starts a new one, so when a user types three
				// letters quickly only the task started after the third letter gets past the
				// cancelled check and filters.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// A task that was replaced during its pause exits here without touching the combo box.
			if (cancelled)
				return;
			
			// Runs on this worker thread; applyProjectFilter reads the editor text and filters the
			// name list under its lock, then posts the result to the event thread for display.
			applyProjectFilter();
		}

}
	/**
	 * Menu action that opens the dialog for generating several report templates at once for the
	 * current project; one dialog object is kept and its template list refreshed on each use.
	 */
	class GenerateMultipleReports extends AbstractAction
	{
		/**
		 * Created on first invocation and kept afterwards, so later invocations reuse the same
		 * window instead of building a new one.
		 */
		private AbstractMultipleReportTemplatesDialog mDialog;

		/**
		 * Name and tooltip share the same localized string, read from the class-level bundle set
		 * up in the static initializer.
		 */
		public GenerateMultipleReports() {
			String name = LocalizedStrings.getString(resourceBundle, "generate.multiple.templates");
			putValue(NAME, name);
			putValue(SHORT_DESCRIPTION,	name);
		}

		/**
		 * Runs the checks in a fixed order: edition first, then the running-update check, so a
		 * user below Professional sees the feature message even while an update runs.
		 */
		public void actionPerformed(ActionEvent e) {

	        if( !LicenseManager.isAtLeastProfessional() )
	        {
	            DisplayFeatureNotAvailableMessage();
	            return;
	        }

			// While an update of the current project runs, the action does nothing further.
			if (project.checkUpdateRunning()) {
				return;
			}

			// Templates are read from storage on each invocation, so templates created since the
			// last opening appear in the dialog.
			ArrayList templates = Application.GetStorage().getProjectTemplateList(project.GetID());

			// First use builds the dialog with the templates; later uses only swap in the fresh
			// list.
			if (mDialog == null)
			{
				mDialog = new ReportTemplatesDialog(templates, project);
			} else
			{
				mDialog.setTemplates(templates);
			}

			// Shown after the template list is current, so the dialog never displays a stale list
			// from a previous opening.
			mDialog.show();

		}
	}
	/**
	 * Routes a close request on a window to QuitApplication, which can ask for confirmation or
	 * postpone the exit while an update or analysis runs.
	 */
	class MainWindowListener extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent event)
		{
			// Qualified with UserInterface.this so the outer object's QuitApplication is called
			// and not one inherited by the adapter.
			UserInterface.this.QuitApplication();
		}
}

	/**
	 * Web page addresses for support, purchase, download, licensing and related pages;
	 * OpenUpgradeURL reads UPGRADE_URL, and the static initializer copies several of these into
	 * inherited fields.
	 */
	public static final String 		SUPPORT_URL = "http://www.product-site.example/support.html";
	public static final String 		PURCHASE_URL = "http://www.product-site.example/purchase.html";
	public static final String 		DOWNLOAD_URL = "http://www.product-site.example/download.html";
	public static final String		VERSION_HISTORY_URL = "http://www.product-site.example/version-history.html";
	public static final String		WHY_RENEW_URL = "http://www.product-site.example/whyrenew.html";
	public static final String		MAINTENANCE_PLANS_URL = "http://www.product-site.example/maintenance-plans.html";
	public static final String		TESTIMONIALS_URL = "http://www.product-site.example/testimonials.html";
	public static final String		LICENSES_URL = "http://www.product-site.example/licenses.html";
	public static final String		LINK_MANAGER_DOWNLOAD_URL = "http://www.companion-tool.example/download.html";
	public static final String		FAQS_URL = "http://www.product-site.example/faqs.html";
	public static final String		UPGRADE_URL = "http://www.product-site.example/upgrade.html";
	public static final String		FEATS_LIST_URL = "http://www.product-site.example/feats-list.html";
	public static final String  		CONTACT_URL = "http://www.product-site.example/contact.html";
	/**
	 * Classpath location of the features description returned by GetFeaturesXmlPath; it is a
	 * non-final static, so it can be reassigned before the base class asks for it.
	 */
	public static  String  		FEATURES_XML_PATH = "com/evdevel/awebrank/features/features.xml";

	/**
	 * Queue of the running multi-project update, or null when none runs. UpdateList sets it,
	 * StopMultipleUpdate clears it, and the two Finished callbacks forward to it only while it is
	 * set.
	 */
	private ProjectUpdateQueue			activeUpdate;
	/**
	 * Report panels in the same order as the tabs in tabbedPane. The tab change listener,
	 * SetSelectedIndex and SetReportOutputView look a panel up by tab index, so every add or
	 * remove must change both together.
	 */
	private Vector 						reportTabs;
	/**
	 * True while applyLayout removes and re-adds tabs, so the tab change listener ignores the
	 * intermediate selections and runs once at the end.
	 */
	private boolean 					ignoreTabChanges = false;
	private static boolean				firstDisplay;
	private ArrayList					registeredItems = new ArrayList<>();
	/**
	 * Lock object kept by the instance; the methods shown synchronize on the UI object itself or
	 * on projectNamesLock instead.
	 */
	private Object						lock = new Object();
	private JMenu						projectMenu;
	
	/**
	 * Layout whose reports are currently shown; restoreWindowBounds sets it to the default,
	 * applyLayout replaces it, and saveSelectedLayout stores its name on quit.
	 */
	private ReportLayout currentLayout;
	private Action						layoutAction;
	public static final String			ONE_DAY_PROTECTION = "OneDayProtection";
	public static final String			ONE_MONTH_PROTECTION = "OneMonthProtection";
	public static final String			LICENSE_REMAINING_DAYS = "license.remaining.days";
	public static final String			CONTINUOUS_GRAPHS = "ContinousGraphs";
	public static final boolean			CONTINUOUS_GRAPHS_DEFAULT = false;
	public static final String			SHOW_BEST_IN_GRAPHS = "ShowBestInGraphs";
	public static final boolean			SHOW_BEST_IN_GRAPHS_DEFAULT = false;
	private static final JLabel			sharedLabel;
	/**
	 * Shared per-view state array, six entries set to zero by the static initializer.
	 */
	public static int[]					viewState;
	private JProgressBar				progressBar;
	private JPanel						statusPanel;
	private JComboBox					categoryCombo;
	private ProjectCategoriesSelection	categoriesSelection;
	
	/**
	 * Key listener attached to the project combo editor: it restarts the name filter on typing,
	 * handles Escape, and on Mac moves through the list with Up and Down.
	 */
	private KeyNavigationAdapter keyHandler = new KeyNavigationAdapter();
	private boolean						firstActivation = true;
	public static final String			SELECTED_PROJECT_DIALOG = "Selected Project Dialog";
	/**
	 * Last frame bounds seen in normal window state; created in CreateUserInterface before the
	 * bounds listener can write into it.
	 */
	private Rectangle					bounds;
	private MainWindowListener			windowListener;
				
	/**
	 * Bundle for localized texts used across this class; assigned in the static initializer before
	 * any label constant is read from it.
	 */
	private static final ResourceBundle	resourceBundle;
	
	private JPanel mainPanel;
	private JPanel						contentPanel;
	private JPopupMenu					popupMenu;
	private JTabbedPane					tabbedPane;
	private ContextHelpPanel			contextHelpPanel;
	/**
	 * Horizontal split holding the tabs on the left and the context help panel on the right; it
	 * sits in mainSplitPane only while context help is shown.
	 */
	private JSplitPane					contextHelpSplitPane;
	private int							lastSelectedIndex = -1;
	private DelayedTask					delayedTask = new DelayedTask();
	private JSplitPane					mainSplitPane;
	private int							currentTabIndex;
	private Action						showLogAction;
	private LoggerDialog				loggerDialog;
	private Action						newProjectAction;
	private Action						openProjectAction;
	private Action						closeProjectAction;
	private Action						deleteProjectAction;
	private Action						renameProjectAction;
	private Action						duplicateProjectAction;
	private Action						updateAction;
	private Action						stopAction;
	private Action						multipleUpdateAction;
	private Action						schedulerAction;
	private Action						preferencesAction;
	private JPanel						toolBarPanel;
	/**
	 * One preferences dialog for the whole process, built by InitPrefsDialog and returned by
	 * GetPrefDialog.
	 */
	private static PreferencesDialog	preferencesDialog;
	private ChangeListener				tabChangeListener;
	private ApplicationOption			applicationOption;
	private KeywordAnalysisOption		keywordAnalysisOption;
	private JButton						stopButton;
	private JButton						pauseButton;
	private EvaluationAboutBox			evaluationAboutBox;
	private JButton						reportButton;
	/**
	 * Modes passed as type to GenerateUIReport: MODE_TEMPLATE (-1) keeps the selections stored in
	 * the template, while the other four narrow search engines, queries, charts and grouping to
	 * the current selection.
	 */
	public static final int				MODE_TEMPLATE = -1;
	private static final int			MODE_NONE = 0;
	private static final int			MODE_SINGLE = 1;
	private static final int			MODE_PAIR = 2;
	private static final int			MODE_ALL = 3;
	public static final String			DIVIDER_VERTICAL = "Divider.Vertical";
	/**
	 * Matches the fallback used by createMainSplitPane when no vertical divider position is
	 * stored.
	 */
	public static final int				DIVIDER_DEFAULT_LOCATION = 250;
	public static final int				DIVIDER_MIN_LOCATION = 200;
	private JMenuBar					menuBar;
	private JMenu						helpMenu;
	private Action						helpContentsAction;
	private JButton						helpButton;
	private Action						checkUpdatesAction;
	private Action						aboutAction;
	private JButton						contextHelpButton;
	private JMenuItem					contextHelpMenuItem;
	private Action						purchaseAction;
	private Action						supportAction;
	private Action						registerAction;
	private Action						exportAction;
	private Action						importAction;
	private Action						quitAction;
	private Action						reportAction;
	/** Title of the help tab. */
	public static final String			TITLE_KEY;
	private static final String			LABEL_SELECTED_SE_QUERY;
	private static final String			LABEL_SELECTED_SE_ALL_QUERIES;
	private static final String			LABEL_SELECTED_QUERY_ALL_SE;
	private static final String			LABEL_ALL_QUERIES_ALL_SE;
	private static final String			SHOW_NEW_VERSION_DATE = "ShowNewVersionDate";
	public static final String			WARNING_KEY = "warning";
	public static final String			KEY_X = "X";
	public static final String			KEY_Y = "Y";
	public static final String			KEY_WIDTH = "Width";
	public static final String			KEY_HEIGHT = "Height";
	/**
	 * Same size that savePreferences stores when the frame reports a zero width or height.
	 */
	public static final int				DEFAULT_WIDTH = 800;
	public static final int				DEFAULT_HEIGHT = 600;
	public static final String			KEY_STATE = "State";
	public static final int				DEFAULT_STATE = 0;
	/**
	 * Application object cached by the static initializer for the static SetLanguage and for
	 * savePreferences.
	 */
	private static Application			application;
	public static final String			DIVIDER_HORIZONTAL = "Divider.Horizontal";
	public static final String			DIVIDER_HORIZONTAL_COMPETITION = "Divider.Horizontal.Competition";
	public static final String			DIVIDER_HORIZONTAL1 = "Divider.Horizontal1";
	public static final String			DIVIDER_TOP_PANEL = "Divider.TopPanel";
	public static final int				DIVIDER_DEFAULT = 0;
	private HelpReport					helpReport;
	private SubmittersPanel				submittersPanel;
	public static ImageIcon				filterIcon;
	public static ImageIcon				filterOnIcon;
	public static ImageIcon				filterOffIcon;
	/**
	 * View numbers for the report areas; DEFAULT_VIEW equals VIEW_RANKINGS.
	 */
	public static final int				DEFAULT_VIEW = 0;
	public static final int				VIEW_RANKINGS = 0;
	public static final int				VIEW_COMPETITION = 1;
	public static final int				VIEW_KEYWORDS = 2;
	public static final int				VIEW_SEARCH_ENGINES = 3;
	public static final int				VIEW_VISIBILITY = 4;
	public static final int				VIEW_HISTORY = 5;
	public static final int				VIEW_KEYWORD_SUGGEST = 6;
	public static final int				VIEW_KEYWORD_ANALYSIS = 7;
	public static final int				VIEW_SUBMITTERS = 8;
	public static final int				VIEW_HELP = 9;
	public static final int				VIEW_LINKS = 10;
	private Action						contextHelpAction;
	private Action						keywordSuggestAction;
	private static GenerateMultipleReports	generateMultipleReportsAction;
	/**
	 * Empty border with a 4-pixel left inset and nothing on the other sides.
	 */
	public static final Border			LEFT_INSET_BORDER;
	public KeywordSuggestTool			keywordSuggestTool;
	private static ImageIcon			contextHelpIcon;
	/**
	 * Storage key of the show-context-help flag, set in the static initializer and read and
	 * written by the help toggle, buildTabbedUI, HideContextHelp and showContextHelp.
	 */
	private static String				contextHelpKey;
	private static final String			CONTEXT_HELP_DIVIDER = "ContextHelpDivider";
	/**
	 * Storage key under which saveSelectedLayout writes, and LoadLastLayout reads, the name of the
	 * last applied layout.
	 */
	private static final String			LAST_SELECTED_LAYOUT = "LastSelectedLayout";


	/**
	 * Runs once when the class loads, before the single instance exists. The order matters:
	 * resourceBundle must be assigned before SetFeatureNotAvailable and the label constants, which
	 * all read it.
	 */
	static
	{
		URL resource = ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png");

		// Toolkit.createImage loads the logo lazily; SetLogHandler later sets it as the frame
		// icon.
		appImage = Toolkit.getDefaultToolkit().createImage(resource);
		copyrightText = FEATS_LIST_URL;
		productName = UPGRADE_URL;
		versionString = PURCHASE_URL;
		buildInfo = LICENSES_URL;
		// Read from the base application bundle, which does not depend on resourceBundle being set
		// yet.
		helpUrl = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "feature.notavail.title");
		resourceBundle = Application.getResourceBundle();
		// Placed after resourceBundle is assigned because SetFeatureNotAvailable formats a text
		// from it.
		UserInterface.SetFeatureNotAvailable();
		companyName = FAQS_URL;
		firstDisplay = true;
		sharedLabel = new JLabel();
		// Six entries, one per view state slot, all starting at zero.
		viewState = new int[]{0, 0, 0, 0, 0, 0};
		// The four report-menu labels and the help title are resolved once here, so later language
		// changes do not update them until the class is loaded again.
		TITLE_KEY = LocalizedStrings.getString(resourceBundle, "help.item");
		LABEL_SELECTED_SE_QUERY = LocalizedStrings.getString(resourceBundle, "rep.selSEQ");
		LABEL_SELECTED_SE_ALL_QUERIES = LocalizedStrings.getString(resourceBundle, "rep.selSEallQ");
		LABEL_SELECTED_QUERY_ALL_SE = LocalizedStrings.getString(resourceBundle, "rep.selQallSE");
		LABEL_ALL_QUERIES_ALL_SE = LocalizedStrings.getString(resourceBundle, "rep.allQallSE");
		application = Application.GetInstance();
		// Shared border reused by several components, so it is created once.
		LEFT_INSET_BORDER = BorderFactory.createEmptyBorder(0, 4, 0, 0);
		contextHelpKey = "ShowContextHelp";
	}

	/**
	 * Asks for a project list and a wait time, then hands both to UpdateList. It stops with a
	 * warning when a multi-update is already active, silently when the current project is
	 * updating, and silently when the dialog returns no list.
	 */
	public void UpdateMultipleProjects()
	{
		// Global update flag; ProjectUpdateQueue raises it while a multi-update runs and clears it
		// when the list is exhausted.
		if (com.evdevel.project.AbstractProject.isUpdateActive())
		{

			final String message = LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "multiple.update.already.running"); //$NON-NLS-1$
			final String title = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Either a gather of this project or another running instance blocks the multi-update
		// without any message.
		if (GetProject().UpdateIsRunning() || GetProject().IsInstanceUpdateRunning())
		{
			return;
		}
		// The null third argument is passed through to the dialog; the dialog blocks in
		// DisplayDialog until the user finishes.
		MultipleProjectUpdateDialog dlg = new MultipleProjectUpdateDialog(getMainFrame(), getHelpDialog(), null);
		dlg.DisplayDialog();
		ProjectList lst = dlg.GetMultipleProjectsTemplate();
		// A null list means the dialog was cancelled.
		if (lst == null)
		{
			return;
		}
		// GetTimeGap is the wait in minutes between projects, used by ProjectUpdateQueue.
		UpdateList(lst, dlg.GetTimeGap());
	}

	/**
	 * Starts a multi-project update over lst, waiting timeGap minutes between projects. The
	 * active-update guard is repeated here because callers such as a schedule can call this
	 * without going through UpdateMultipleProjects.
	 */
	public void UpdateList(ProjectList lst, int timeGap)
	{
		if (com.evdevel.project.AbstractProject.isUpdateActive())
		{
			String message = LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "multiple.update.already.running"); //$NON-NLS-1$
			String title = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Collects the display names of the listed projects for the update tracker; entries
		// without project information are skipped instead of failing.
		ArrayList<ProjectListElement> lstProljects = lst.GetProjects();
		ArrayList<String> prjNames = new ArrayList<String>();
		for (ProjectListElement info : lstProljects)
        {
        	ProjectInformation prj = info.GetProjectInformation();
        	if (prj != null)
        	{
                prjNames.add(prj.GetProjectName());
        	}
		}
		// The tracker records the whole run with the joined names before the queue starts, so
		// progress logging made during the waits has an entry to attach to.
		com.evdevel.project.ProjectUpdateTracker.startMultiUpdate(lst.GetProjectIDs(), -1, "", ProjectListItem.joinNames(prjNames));
		// The queue constructor also raises the global update-active flag.
		activeUpdate = new ProjectUpdateQueue(lst, timeGap);
		((Project)project).SetMultipleUpdateUserStop(false);
		// Both readiness flags start true, so the first project begins at once, with no wait
		// before it.
		activeUpdate.startIfReady();
	}

	/**
	 * Notifications are turned back on first because startGathering turns them off while more than
	 * one project remains; this happens even when no queue is active.
	 */
	public void StopMultipleUpdate()
	{
		GetProject().setNotificationsEnabled(true);
		if (activeUpdate == null)
			return;
        // Empties the queue; a worker already pausing in startIfReady still calls
        // advanceToNextProject afterwards, finds no project and ends the run.
        activeUpdate.clear();
        // Dropping the reference makes later Finished callbacks return early.
        activeUpdate = null;
	}

	/**
	 * Callback for the end of a project's update. Together with FinishedGeneratingCurrent it forms
	 * a two-flag gate: the queue moves on only after both have been called for the current
	 * project.
	 */
	public void FinishedUpdatingCurrent()
	{
		if (activeUpdate == null)
		{
			return;
		}
        // restart marks the update half of the gate as done and starts the next step if the report
        // half is done too.
        activeUpdate.restart();
	}


	/**
	 * Callback for the end of report generation after an update; marks the second half of the
	 * queue's gate.
	 */
	public void FinishedGeneratingCurrent()
	{
		if (activeUpdate == null)
		{
			return;
		}
		activeUpdate.trigger();
	}

	/**
	 * Stores the edition-specific text in the inherited supportEmail field; it is static so the
	 * static initializer can call it before an instance exists.
	 */
	public static void SetFeatureNotAvailable()
	{
		// The edition name fills the placeholder of the localized text, so the message names the
		// edition currently licensed.
		supportEmail = LocalizedStrings.format(resourceBundle, "feature.notavail.text1", LicenseManager.getEditionName());

	}

	/**
	 * Creates the single instance on first call and stores it in the inherited instance field;
	 * later calls ignore prj and return the existing object. The method is not synchronized, so
	 * the first call is expected from one thread.
	 */
	public static UserInterface GetInstance(Project prj)
	{
		if (instance == null)
		{
			instance = new UserInterface(prj);
		}
		return (UserInterface)instance;
	}

	/**
	 * Private so creation goes through GetInstance; no Swing components are built here,
	 * CreateUserInterface does that later.
	 */
	private UserInterface(Project prj)
	{
		project = prj;
        reportTabs = new Vector<>();

		// Static icons are loaded before any report panel is built, since panels may read them.
		UserInterface.InitializeFiltersIcons();

		// Feature model for the toolbar and menus, built from the project passed in.
		featuresModel = new ToolFeatures(project);
	}

	/** Rfresh the main frame title.
	 */
	public static void RefreshUITitle()
	{
		// Returns at once in runs without a UI, where no frame exists to retitle.
		if (!Application.ShowUI()) return;

		UserInterface app = (UserInterface)AbstractUserInterface.getInstance();
		if (app != null)
		{
			// -1 leaves the update percentage out of the title.
			app.SetUIFrameTitle(-1);
		}
	}

	/**
	 * Build the UI
	 */
	public void CreateUserInterface()
	{
		// bounds must exist before the bounds listener, added in setupWindow, can copy the frame
		// bounds into it on a resize.
		bounds = new Rectangle();
		// Installs the close and bounds listeners and returns the content pane with a
		// BorderLayout.
		Container c = setupWindow();
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		// The toolbar fills the north centre and the project selector goes to its east end.
		northPanel.add(createToolBar(), BorderLayout.CENTER);
		JPanel projectPanel = createProjectPanel();
		JPanel projectFiltersPanel = new JPanel(new BorderLayout());
		projectFiltersPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		projectFiltersPanel.add(projectPanel, BorderLayout.NORTH);
		northPanel.add(projectFiltersPanel, BorderLayout.EAST);
		c.add(northPanel, BorderLayout.NORTH);

		// Must run after createToolBar: the data gatherer menu wraps startUpdateAction,
		// pauseAction and stopAction, which addUpdateControls creates while building the toolbar.
		createMenuBar();
		// Adds the main split pane to the CENTER region and fills the tabs; SetLeftComponent needs
		// the split pane this creates.
		buildTabbedUI();
		// Comes after the menu bar because it reads resumeMenuItem indirectly through later Enable
		// calls and adds the SOUTH region.
		createStatusBar();

		if(OsDetector.isMac())
		{
			// The Mac handler class is loaded by reflection, so the class is needed only on that
			// platform.
			registerMacOSXHandlers();
		}
	}

	/**
	 * Marks a text as an enterprise feature when the license is Enterprise: desc 'X' becomes 'X ('
	 * followed by the localized enterprise marker and ')'. Other editions get desc unchanged.
	 */
	public static String GetEnterpriseString(String desc)
	{
		if (LicenseManager.isEnterpriseEdition())
		{
			return desc + " " + "(" + LocalizedStrings.getString(resourceBundle, "enterprise.feature") + ")";
		}
		return desc;
	}


	/**
	 * Convenience overload that sends the email confirmation and shows warnings (not silent).
	 */
	public ReportTemplate GenerateUIReport(ReportUITemplate view, int type, Boolean includeLegend, boolean useTrigger)
	{
		return GenerateUIReport(view, type, includeLegend, true, false, useTrigger);
	}
	/**
	 * Generate a report from the given template for the current project.
	 */
	public ReportTemplate GenerateUIReport(ReportUITemplate view, int type, Boolean includeLegend, boolean sendEmailConf, boolean silent, boolean trigger)
	{
		// Report generation needs at least Professional; the message is shown and nothing is
		// generated otherwise.
		if (!LicenseManager.isAtLeastProfessional())
		{
			DisplayFeatureNotAvailableMessage();
			return null;
		}

		// Shadows the field with the concrete Project type used by the calls below.
		Project project = (Project) this.project;
		if (project.checkUpdateRunning())
			return null;

		ReportTemplate templateBase = null;
		// Trigger templates load through TriggerReportTemplate keyed by the view id; others use a
		// plain ReportTemplate filled from the view below.
		if (trigger)
		{
			templateBase = new TriggerReportTemplate(view.GetId());
		}
		else
		{
			templateBase = new ReportTemplate();
		}
		// silent only decides here whether failures show dialogs (the template has no such flag).
		templateBase.setTemplateName(view.GetName());
		// The id must be set before load, which reads the stored settings for that id from
		// application and project storage.
		templateBase.setId(view.GetId());
		templateBase.setTempletizedFlag(view.IsGlobal());
		templateBase.setBasePath(view.GetDescription());
		// Stored settings overwrite the defaults; the checks and overrides that follow act on the
		// loaded values.
		templateBase.load(AbstractApplication.GetApplicationStorage().getStorage(),
									 project.GetProjectStorage().getDatabase(),
									 project.getProjectName(), project.GetID());
		// Export templates carry their own license check on top of the Professional check above.
		if (templateBase.isExportReport())
		{
			if (!LicenseManager.isAtLeastStandard())
			{
				DisplayFeatureNotAvailableMessage();
				return null;
			}
		}

		// A report is generated only when it has a destination: saving to disk, email with a null
		// (no restriction) or non-empty client file list, FTP with null or non-empty ids, or
		// project client emails when at least one exists. For example, email on with an empty
		// client list and nothing else gives false.
		final boolean canGenerate = templateBase.isSave() ||
							  ( templateBase.isEmail() && (templateBase.getClientFiles() == null || templateBase.getClientFiles().size() > 0) ) ||
							  ( templateBase.isUseFtp() && (templateBase.getFtpIds() == null || templateBase.getFtpIds().length > 0) ) ||
							  (  (templateBase.isUseProjectClientEmails()) &&  GetProject().GetProjectStorage().getClientEmails(null).size() > 0);
		// Without a destination, silent callers get null at once, others see a warning and then
		// the template editor so a destination can be chosen.
		if (!canGenerate)
		{
			if (silent) return null;
			final String message = LocalizedStrings.getString(resourceBundle, "select.dest.error"); //$NON-NLS-1$
			final String title = LocalizedStrings.getString(resourceBundle, "warning"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title,JOptionPane.WARNING_MESSAGE);
			ShowReportTemplateDialog(templateBase, templateBase.getType());
			return null;
		}
		// Templates that are not global need at least one search engine, one filtered query and
		// one page selected; global templates skip this check.
		if (!templateBase.isTempletizedFlag() && (templateBase.getSelectedSes().size() == 0 || templateBase.getFilteredQueries().size() == 0 || templateBase.getSelectedPages().size() == 0) )
		{
			if (silent) return null; //silent generation fails when ids are empty
			final String message = LocalizedStrings.getString(resourceBundle, "report.empty.warning.text");
			final String title = LocalizedStrings.getString(resourceBundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title,JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// A legend flag from the caller wins; null falls back to the template's own
		// show-legend-on-each-page setting.
		if (includeLegend != null)
		{
			templateBase.setBoolFlag(includeLegend.booleanValue());
		}
		else
		{
			templateBase.setBoolFlag(templateBase.isShowLegendOnEachPage());
		}
		// An explicit mode first turns charts off and hides data, then the cases below switch
		// parts back on; MODE_TEMPLATE skips this so stored settings stand.
		if (type != -1)
		{
			templateBase.setCharts(false);
			templateBase.setHideData(true);
		}
		// Turns the confirmation off only; true keeps whatever the template stored.
		if (!sendEmailConf)
		{
			templateBase.setSendEmailConfirmation(false);
		}

		switch(type)
		{
			// One search engine and one query, both taken from the current project selection.
			case MODE_NONE:
			{
				ArrayList seIds = new ArrayList();
				final int selectedSeId = GetProject().GetSelectedSEID();
				seIds.add(selectedSeId);
				templateBase.setSelectedSes(seIds);
				ArrayList queryIds = new ArrayList();

				// getQuery maps the selected key id to the template's own query object.
				queryIds.add(templateBase.getQuery(GetProject().GetSelectedKeyID()));
				templateBase.setSelectedQueries(queryIds);
				//leave current group mode
				break;
			}
			// The selected search engine with all of the template's queries, charts on and
			// grouping 0.
			case MODE_SINGLE:
			{
				ArrayList seIds = new ArrayList();
				final int selectedSeId = GetProject().GetSelectedSEID();
				seIds.add(selectedSeId);
				templateBase.setSelectedSes(seIds);
				templateBase.setCharts(true);
				templateBase.setGrouping(0);
				break;
			}
			// The selected query across all of the template's search engines, data shown and
			// grouping 1.
			case MODE_PAIR:
			{
				ArrayList queryIds = new ArrayList();
				queryIds.add(templateBase.getQuery(GetProject().GetSelectedKeyID()));
				templateBase.setSelectedQueries(queryIds);
				templateBase.setHideData(false);
				templateBase.setGrouping(1);
			break;
			}
			// Keeps every selection with both charts and data on.
			case MODE_ALL:
				templateBase.setCharts(true);
				templateBase.setHideData(false);
				break;
			// Reached by MODE_TEMPLATE; the override block above was skipped too, so the loaded
			// template is used unchanged.
			default:
				break;
		}

		// Generation runs through the project; the template is returned so callers such as the
		// multiple-templates dialog can follow it.
		project.GenerateReport(templateBase);
		return templateBase;
	}

	/**
	 * Asks for a new project name and renames the project. It returns false without change when a
	 * required right is missing, an update is running, the prompt is cancelled, the name is
	 * unchanged apart from letter case, or the confirmation is not accepted.
	 */
	public static boolean RenameProject(Project project)
	{
		// Three rights are required together; missing any one shows the no-rights warning.
		if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(4) || !AbstractApplication.HasRight(3))
		{
			showNoRightsWarning();
			return false;
		}

		if (project.UpdateIsRunning() || project.checkUpdateRunning())
			return false;
		// The prompt is prefilled with the current name.
		String description = (String)JOptionPane.showInputDialog(UserInterface.getMainFrame(),
															LocalizedStrings.getString(resourceBundle, "rename.project.msg"),
															LocalizedStrings.getString(resourceBundle, "rename.project"),
															JOptionPane.INFORMATION_MESSAGE, null, null,
															project.getProjectName());
		// A null answer means the prompt was cancelled.
		if (description == null)
		{
			return false;
		}
		else if(description.compareToIgnoreCase(project.getProjectName()) == 0)
		{
			// Comparison ignores case, so renaming 'Shop' to 'SHOP' counts as unchanged and
			// returns false.
			return false;
		}
		// The confirmation shows both the old and the new name together with a note about
		// schedules.
		String message = LocalizedStrings.format(resourceBundle, "prj.change", project.getProjectName(), description);
		String note = LocalizedStrings.getString(resourceBundle, "prj.schedule.note");
		if (JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
									 new DisplayMessagePanel(message, note),
									 LocalizedStrings.getString(resourceBundle, "warning"),
									 JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
		{
			return false;
		}


		// The trimmed name is used; false as the second argument renames, whereas DuplicateProject
		// passes true to copy.
		return project.RenameProject(description.trim(), false);
	}

	/**
	 * Copies the current project under a name the user enters, through RenameProject with the copy
	 * flag set. The prompt is prefilled with the name, ' - ' and the localized copy word, e.g.
	 * 'Shop' becomes 'Shop - ' followed by that word.
	 */
	public static void DuplicateProject(Project project)
	{
		if(!AbstractApplication.HasRight(4) ||!AbstractApplication.HasRight(3))
		{
			showNoRightsWarning();
			return;
		}

		// No copy is made while an update of the project is running.
		if (project.UpdateIsRunning() || project.checkUpdateRunning())
			return;

		String description = (String)JOptionPane.showInputDialog(UserInterface.getMainFrame(),
				                                                 LocalizedStrings.getString(resourceBundle, "dup.lable"),
                                                                 LocalizedStrings.getString(resourceBundle, "dup.title"),
                                                                 JOptionPane.INFORMATION_MESSAGE, null, null,
                                                                 project.getProjectName()
                                                                 + " - "
                                                                 + LocalizedStrings.getString(resourceBundle, "dup.copy"));
		if (description == null)
		{
			return;
		}
		// The result of the copy is not reported back to the caller.
		project.RenameProject(description.trim(), true);
	}

	/**
	 * Checks keyCode against the inherited navigationKeyCodes table.
	 */
	public static boolean KeyIsIgnored(int keyCode) {
		return KeyIsIgnored(keyCode, navigationKeyCodes);
	}

	/**
	 * Linear search; a null or empty table ignores nothing. With keysIgnored {37, 39} and keyCode
	 * 39 the loop matches on the second entry and returns true.
	 */
	public static boolean KeyIsIgnored(int keyCode, int[] keysIgnored)
	{
		if (keysIgnored == null || keysIgnored.length == 0)
			return false;
		int i = 0;
		while (i < keysIgnored.length)
		{
			// Post-increment compares against the current entry and then moves on.
			if (keyCode == keysIgnored[i ++])
				return true;
		}
		return false;

	}

	/**
	 * Replaces the tab content of panel with the view mgr rebuilds; panels not in reportTabs are
	 * ignored. The index from reportTabs addresses the tabbed pane, which relies on both lists
	 * matching.
	 */
	public void SetReportOutputView(AbstractSettingsPanel panel, UIOutputViewManager mgr)
	{
		if (panel == null)
			return;
		int idx = reportTabs.indexOf(panel);
		if (idx == -1)
			return;
		// The rebuilt view becomes the tab's component in place of the old one.
		JPanel comp = mgr.rebuildPanel();
		// Errors from replacing the tab component are swallowed; the new panel is still refreshed
		// and given focus.
		try
		{
			tabbedPane.setComponentAt(idx, comp);
		}
		catch (Throwable t)
		{}
		comp.updateUI();
		comp.requestFocus();
	}

	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#GetFeaturesXmlPath()
	 */
	@Override
	public String GetFeaturesXmlPath()
	{
		return FEATURES_XML_PATH;
	}

	public Project GetProject()
	{
		// Casts the base class project to this application's Project type.
		return (Project) getProject();
	}

    /**
     * Rebuilds the help menu; addHelpMenu appends, so the help menu moves to the end of the menu
     * bar.
     */
    public void UpdateHelpMenu()
    {
        menuBar.remove(helpMenu);
        addHelpMenu(menuBar);
        // Setting the bar again makes the frame take up the changed menus.
        mainFrame.setJMenuBar(menuBar);
    }

    /**
     * Opens the scheduler list after the scheduler license check and right 8.
     */
    public void DisplayScheduleDialog()
    {
        if (!LicenseManager.isSchedulerEnabled())
		{
			DisplayFeatureNotAvailableMessage();
			return;
		}

		if(!AbstractApplication.HasRight(8))
		{
			showNoRightsWarning();
			return;
		}

		// The dialog is built with the project and this UI; it is not kept.
		new SchedulerDialog(GetProject(), this);
    }
  /**
   * Shared project settings action, created by whichever of createProjectMenu and createToolBar
   * runs first.
   */
  private Action projectSettingsAction;

  private JButton button1;
  public static final String YES = "Y";
  public static final int MAX_TABS = 5;
  private AbstractListItem updateProject;
  private AbstractListItem generateMultiReports;
  /**
   * Multiple-templates dialog that generates each chosen template through GenerateUIReport without
   * dialogs or email confirmations.
   */
  class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

	public ReportTemplatesDialog(Collection templates, AbstractProject project) {
		super(templates, project);
	}

	@Override
	protected AbstractReportTemplate generateReport(ReportUITemplate template,
			int viewNumber) {
		// viewNumber 2 forces the legend on, 1 forces it off, any other value passes null so the
		// template's own legend setting is used.
		Boolean isWhatToEx = null;
		if(viewNumber == 2)
			isWhatToEx = Boolean.TRUE;
		else if(viewNumber == 1)
			isWhatToEx = Boolean.FALSE;
		
		// Mode -1 keeps the template's selections; false skips the email confirmation, true makes
		// failures silent, and the last false means not a trigger.
		return GenerateUIReport(template, -1, isWhatToEx, false, true, false);
	}

	/**
	 * Refuses while an update runs and warns when the project lacks valid inputs, so generation
	 * starts only on usable data.
	 */
	@Override
	protected boolean validateSelection() {
		if(project.checkUpdateRunning())
			return false;
		
		if(project.HasValidInputs()) {
			return true;
		} else {
			
			String message = LocalizedStrings
					.format(UserInterface.resourceBundle, "report.empty.warning.text");
			String title = LocalizedStrings.format(UserInterface.resourceBundle, "warning");
			JOptionPane.showMessageDialog(getMainFrame(), message, title,
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}





























}
  /**
   * Trial users go to the purchase page; licensed users go to the maintenance page provided by
   * LicenseExpiredDialog.
   */
  public static void OpenPurchaseURL(){
	  Object parent = null;
	  String purchaseURL;
	  if(LicenseManager.isTrialVersion())
		  purchaseURL = "http://www.product.example/purchase.html";
	  else
		  purchaseURL = LicenseExpiredDialog.GetMantenanceURL();
	  
		// The browser opener shows the page in an external browser.
		Application.GetBrowserOpener().open(purchaseURL);
      
  }
  
  /**
   * Same choice as OpenPurchaseURL: trial users get UPGRADE_URL, licensed users the maintenance
   * page.
   */
  public static void OpenUpgradeURL(){
	  Object parent = null;
	  String upgradeURL;
	  if(LicenseManager.isTrialVersion())
		  upgradeURL = UPGRADE_URL;
	  else
		  upgradeURL = LicenseExpiredDialog.GetMantenanceURL();
	  
		Application.GetBrowserOpener().open(upgradeURL);
      
  }
  
  /**
   * Check if a report is already in the UI
   * @param key -- key the report to be searched
   * @return true if the report is already in the UI
   */
  public boolean IsReportAddedToUI(String key) {
    // findTabIndex matches by title prefix, so a key that starts another tab's title also counts
    // as added.
    int ind = findTabIndex(key);
    return ( ind > -1);
  }
  
  /**
   * Creates the show quick report dialog
   */

  public void ShowQuickReportDialog() {
    // Holds the data snapshot of the active view; its concrete type (map, list or saved state)
    // depends on the report.
    Object data = null;

    int selectedTab = tabbedPane.getSelectedIndex();
    // Relies on reportTabs matching tab indices to find the report behind the selected tab.
    InterfaceContext report = (InterfaceContext) reportTabs.get(selectedTab);
    // map the selected report to its quick report kind
    int reportKind = -1;
    // Each report class maps to a quick report kind; for example a KeywordRankReport is kind 1
    // here and becomes reportType 4 in the switch below.
    if (report instanceof CurrentRankReport)
      reportKind = 0;
    else if (report instanceof KeywordRankReport)
      reportKind = 1;
    else if (report instanceof SERankReport)
      reportKind = 2;
    else if (report instanceof VisibilityReport)
      reportKind = 5;
    else if (report instanceof TopSitesReport)
      reportKind = 3;
    else if (report instanceof OverviewRankReport)
      reportKind = 4;
    else if (report instanceof CompetitionReport)
      reportKind = 10;
    // Reports outside the mapped classes, such as help, have no quick report.
    if (reportKind == -1)
      return;
    // -1 means no period chosen yet; the final check uses it to decide whether the dialog opens.
    int startDate = -1;
    int endDate = -1;
    int filter = 0;
    int reportType = 0;
    
    boolean invertLines = true;
    boolean[] isWhatToEx = null;
    int view = -1;
    int[] columnsWidth = null;
    boolean addAllision = false;
    ColumnSpec[] columns = null;
    boolean isMultiple = false;
    IdentifiedItem selectedItem = null;
    
    // Each case fills reportType, columns, dates, filter and data from the active view, returns
    // early after saving a chart for chart views, and shows a warning and returns when a table has
    // no rows.
    switch (reportKind) {
      case 0:
        reportType = 0;
        // Current rank report: view 1 is the extended table, 0 the standard table, 2 the chart,
        // others multiple-date views.
        view = ( (CurrentRankReport) report).getActiveViewIndex();
        AbstractViewPanel aview = ( (CurrentRankReport) report).getActiveView();
         // Extended table: data is a map, and an empty map only counts as missing data when a
         // period is set.
         if (view == 1) {
          ExtendedCurrentRankView ev = (ExtendedCurrentRankView) aview;
          columns = ev.getVisibleColumns();
          startDate = ev.getStartJulianDay();
          endDate = ev.getEndJulianDay();
          filter = ev.getSelectedFilterId();
          filter = ev.getSelectedFilterId();
          data = ( (ExtendedCurrentRankOutputPanel) ev.getActionBar()).getRankDataMap();
          // With no period (startDate not positive) the map is still kept, and the final check
          // decides about the warning.
          if(startDate > 0){
            if(data == null || ((HashMap) data).size() == 0){
              showNoDataWarning();
              return;
            }
          } 
        } else if (view == 0){
          // Standard table: rows are copied into a snapshot only when a period is set.
          CurrentRankReport2 rv = (CurrentRankReport2) aview;
          columns = rv.getSelectedColumns();
          startDate = rv.getStartJulianDay();
          endDate = rv.getEndJulianDay();
          filter = rv.getSelectedFilterId();
          CurrentRankOutputPanel op = (CurrentRankOutputPanel)rv.getActionBar();
          if(startDate > 0){
            data = op.getRowsSnapshot();
            if(data == null || ((AbstractList)data).size() == 0){
              showNoDataWarning();
              return;
            }
          }
        }else if (view == 2) {
          ((CurrentRankChart)((CurrentRankChartView)aview).getActionBar()).saveChartAs(getMainFrame());
          // Chart views save the chart image instead of opening a quick report.
          return;
        }else{
          // Multiple-date views carry their own selected date, so isMultiple lets the final check
          // pass without a start date.
          isMultiple = true;
          
          MultipleDateView rv = (MultipleDateView) aview;
          MultipleSelectDatePanel page = ((MultipleSelectDatePanel)(rv.getPageModel()));
          selectedItem = page.getSelectedDate();
          MultipleDateOutputPanel op = (MultipleDateOutputPanel)rv.getActionBar();
          data = op.getDataStore();
        }
        
        break;
      // Search engine rank report: view 0 is the table, 1 the chart, others multiple-date views.
      case 2:
        reportType = 3;
        view = ( (SERankReport) report).getActiveViewIndex();
        aview = ( (SERankReport) report).currentView();
         if (view == 0) {
          SERankView rv = (SERankView) aview;
          startDate = rv.getStartDay();
          columns = rv.getVisibleColumns();
          endDate = rv.getEndDay();
          filter = rv.getSelectedFilterId();
          SERankOutputPanel op = (SERankOutputPanel)rv.getActionBar();
          if(startDate > 0){
            data = op.getDataSnapshot();
            if(data == null || ((AbstractList)data).size() == 0){
              showNoDataWarning();
              return;
            }
          }
        }else{
            if (view == 1) {
              ((SERankChart)((SERankChartView)aview).getActionBar()).saveChartAs(getMainFrame());
              return;
            }else{
              isMultiple = true;

              MultipleDateView rv = (MultipleDateView) aview;
              MultipleSelectDatePanel page = ((MultipleSelectDatePanel)(rv.getPageModel()));
              selectedItem = page.getSelectedDate();
              MultipleDateOutputPanel op = (MultipleDateOutputPanel)rv.getActionBar();
              data = op.getDataStore();
            }
          }
        
        break;
      // Top sites report has a single view and needs rows regardless of the period.
      case 3:
        reportType = 1;
        TopSitesReport trep = (TopSitesReport)report;
        columns = trep.getVisibleColumns();
        startDate = trep.getStartJulianDay();
        endDate = trep.getEndJulianDay();
        data = trep.getOutputState();
        filter = trep.getSelectedFilterId();
        if(data == null || ((AbstractList)data).size() == 0){
          showNoDataWarning();
          return;
        }
        
        break;
      // Keyword rank report: view 0 standard table, 1 extended table, 2 chart, 3 multiple-date
      // view.
      case 1:
        reportType = 4;
        view = ((KeywordRankReport)report).getActiveViewIndex();
        aview = ( (KeywordRankReport) report).getActiveView();
         if (view == 0) {
          KeywordRankView rv = (KeywordRankView) aview;
          columns = rv.getVisibleColumns();
          filter = rv.getSelectedFilterId();
          startDate = rv.getStartJulianDay();
          endDate = rv.getEndJulianDay();
          KeywordRankOutputPanel op = (KeywordRankOutputPanel)rv.getActionBar();
          if(startDate > 0){
            data = op.getRankRows();
            if(data == null || ((AbstractList)data).size() == 0){
              showNoDataWarning();
              return;
            }
          }
        }
        if (view == 1) {
           ExtendedKeywordRankView rv = (ExtendedKeywordRankView) aview;
           columns = rv.getVisibleColumns();
           filter = rv.getSelectedFilterId();
           startDate = rv.getStartDayJulian();
           endDate = rv.getEndDayJulian();
           
           ExtendedKeywordRankOutputPanel op = (ExtendedKeywordRankOutputPanel)rv.getActionBar();
           // Marks the extended keyword view so the dialog is told to show all through setShowAll.
           addAllision = true;
           if(startDate > 0){
             data = op.collectRankData();
             if(data == null || ((AbstractList)data).size() == 0){
               showNoDataWarning();
               return;
             }

           }
           // Leaves the switch for view 1 so the later view tests are not reached.
           break;
         } 
         if (view == 1) {
          return;
        }
        if (view == 2) {
          ((KeywordRankChart)((KeywordRankChartView)aview).getActionBar()).saveChartAs(getMainFrame());
          return;
        }
        if(view == 3){
          isMultiple = true;
          
          MultipleDateView rv = (MultipleDateView) aview;
          MultipleSelectDatePanel page = ((MultipleSelectDatePanel)(rv.getPageModel()));
          selectedItem = page.getSelectedDate();
          MultipleDateOutputPanel op = (MultipleDateOutputPanel)rv.getActionBar();
          data = op.getDataStore();
        }
        break;
      // Visibility report: views 2 and 3 are charts, the rest a table.
      case 5: {
        reportType = 5;
        view = ( (VisibilityReport) report).getActiveViewIndex();
        if(view == 2 || view == 3){
          Chart chart = (Chart)((VisibilityOutputView)((VisibilityReport) report).getActiveView()).getActionBar();
          chart.saveChartAs(getMainFrame());
          return;
        }
        
        // Reads the visibility report from the project's UI item 5 rather than from the selected
        // tab object.
        VisibilityReport v = (VisibilityReport)project.getUiItemAt(5);
        VisibilityReportPanel vp = (VisibilityReportPanel) v.getActiveView();
        vp.getVisibleColumns();
        filter = vp.getFilterIndex();
        startDate = vp.getStartDay();
        endDate = vp.getEndDay();
        
        VisibilityTableOutputPanel op = (VisibilityTableOutputPanel) vp.getActionBar();
        if(op.getVisibleRows() == null || op.getVisibleRows().size() == 0){
          showNoDataWarning();
          return;
        }
        
        // The table's row orientation becomes invertLines, applied when the selected tab index is
        // 5.
        invertLines = vp.isRowsMode();
        columns = vp.getVisibleColumns();
        data = op.getVisibleRows();
        break;
      }
      // Overview report: the output is refreshed before its state is read, then either the table
      // is used or the chart saved.
      case 4:
        ((OverviewRankReport) report).updateOutputView();
        if (((OverviewRankReport) report).getActiveView() instanceof OverviewReportSEView) {
          OverviewReportSEView ov = (OverviewReportSEView) ((OverviewRankReport) report).getActiveView();
          columns = ov.getVisibleColumns();
          reportType = 2;
          filter = ov.getSelectedFilterId();
          startDate = ov.getFromDayNumber();
          endDate = ov.getEndDayNumber();
          OverviewReportOutputPanel op = (OverviewReportOutputPanel) ov.getActionBar();
          // A null report data object means nothing to show.
          if (op.createReportData() == null) {
            showNoDataWarning();
            return;
          }
          data = op.createReportData();
          break;
        }
        if (((OverviewRankReport) report).getActiveView() instanceof OverviewChartView) {
          ((OverviewChartView) ((OverviewRankReport) report).getActiveView()).getChartController().saveChart();
          return;
        }
        break;
      // Competition report: view 0 is the table with no column spec and filter 0, other views save
      // the chart.
      case 10:
	  reportType = 6;
	  if(((CompetitionReport) report).getActiveViewIndex()==0)
	  {
		  CompetitionTableView v = (CompetitionTableView)((CompetitionReport) report).getActiveView();
		  columns = new ColumnSpec[0]; 
	  	  filter = 0;
	  	  startDate = v.getStartJulianDay();
	  	  endDate = v.getEndJulianDay();
	  	  CompetitionTablePanel op = (CompetitionTablePanel) v.getActionBar();
	  	  // The panel's saved state serves as the data for the dialog.
	  	  data = op.saveState();
	  }
	  else
	  {
		  ((CompetitionChartPanel)((CompetitionChartView)((CompetitionReport) report).getActiveView()).getActionBar()).saveChartAs(getMainFrame());
	  	  return;
	  }
	  break;
      default:
        return;
    }
    // Without a chosen period the warning is shown, except for the tab at index 3 and
    // multiple-date views.
    if( startDate == - 1 && selectedTab != 3 && !isMultiple) {//don't allow the quick report dialog to open if there is no data to show
	      showNoDataWarning();
    }else{      
	      // getOrder identifies the report to the dialog, and ColumnSpec.getWidths turns the
	      // visible columns into widths.
	      QuickReportDialog reportDialog = new QuickReportDialog(GetProject(), report.getOrder(), startDate, endDate, filter, reportType, isMultiple, ColumnSpec.getWidths(columns), data, selectedItem);
	      // Inversion is applied for the tab at index 5, passing null for the export flags and
	      // column widths.
	      if (selectedTab == 5) {
	        reportDialog.setInverted(invertLines,isWhatToEx,columnsWidth);
	      }
	      reportDialog.setShowAll(addAllision);
	      reportDialog.showDialog(getMainFrame());
    }
  }

  
  private void showNoDataWarning() {
    JOptionPane.showMessageDialog(getMainFrame(), LocalizedStrings.format(resourceBundle, "report.quickreports.nodata"),
                                  LocalizedStrings.format(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Removes a report from the UI
   * @param rep InterfaceContext the report to be removed
   */
  public void RemoveReport(final InterfaceContext rep) {
	  // Callable off the event thread: there the removal is queued with invokeLater and happens
	  // later.
	  if(EventQueue.isDispatchThread())
		  removeTab(rep);
	  else {
		  javax.swing.SwingUtilities.invokeLater(new Runnable() {
			  public void run() {
				  removeTab(rep);
			  }
		  });
	  }
  }
  
  /**
   * Removes the tab whose title starts with the report's title key. The selection moves first to
   * the project's previous non-removable tab (or tab 0 when that index is out of range), while
   * reportTabs and the pane still match for the change listener.
   */
  private void removeTab(InterfaceContext rep) {
	  // A null report, for example help that was never opened, is ignored.
	  if (rep == null)
		  return;
	  int ind = findTabIndex(rep.getTitleKey());

	  // A report with no tab gives -1 and nothing changes.
	  if (ind < 0 || ind >= tabbedPane.getTabCount())
		  return;

	  if (tabbedPane.getTabCount() > 0) {
		  int prevReportIndex = GetProject().GetPreviouslySelectedNonRemovableTab();
		  if (prevReportIndex >= 0 && prevReportIndex < tabbedPane.getTabCount())
			  tabbedPane.setSelectedIndex(prevReportIndex);
		  else
			  tabbedPane.setSelectedIndex(0);
	  }
	  // reportTabs is matched by equals and the pane by title; both point to the same report when
	  // tab titles are unique.
	  reportTabs.remove(rep);
	  tabbedPane.removeTabAt(ind);
  }
  /**
   * Updates progress bar to value
   * @param value int the value to set in the progress bar
   */
  public void UpdateProgressBar(final int value) {
    // Queued to the event thread; the bar is made visible on first update, so callers need not
    // call ShowProgressBar(true) first.
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (!progressBar.isVisible())
          progressBar.setVisible(true);
        progressBar.setValue(value);
      }
    });
  }
  public JTabbedPane GetReportsTabbedPane(){
	  return tabbedPane;
  }

  /*
   * updates the status bar label
   * */
  public void UpdateStatusHandler(String text) {
    // Defaults to queuing the update on the event thread.
    UpdateStatusHandler(text, true);
  }

  public void UpdateStatusHandler(final String text, boolean runLater) {
    // runLater false writes the status text directly, for callers already on the event thread.
    if (runLater) {
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          storage.setCurrentText(text);
        }
      });
    } else
      storage.setCurrentText(text);
  }
  /**
   * Loads MacOSXHandlersImpl by name and calls its constructor that takes this interface, passing
   * this object. Any Throwable, such as the class being absent, is logged as a warning and the UI
   * carries on.
   */
  private void registerMacOSXHandlers() {
	    try {
		Class handlers = Class.forName("com.evdevel.util.MacOSXHandlersImpl");
		Constructor c = handlers.getConstructor(new Class[]{
				IMacOSXHandlersImpl.class
		});
		c.newInstance(new Object[]{
				this
		});
	    } catch (Throwable e) {
		AbstractApplication.log(Level.WARNING, "macosx.handlers", e);
	    }
	}

  /**
   * Adds a report to the UI
   * @param rep InterfaceContext the report to add
   */
  public boolean AddReportToUI(final InterfaceContext rep) {
    // A null report adds nothing and returns false.
    if (rep == null)
      return false;
    // The project is told about the report even when its tab already exists.
    GetProject().AddReport((AbstractSettingsPanel) rep);
    // An existing tab is selected instead of added a second time, and false is returned.
    if (reportTabs.contains(rep)) {
      int repInd = findTabIndex(rep.getTitleKey());
      tabbedPane.setSelectedIndex(repInd);
      return false;
    }
    // The report is recorded at once even when its tab is added later on the event thread, so for
    // a moment reportTabs holds one more entry than the pane.
    reportTabs.add(rep);
    if (!EventQueue.isDispatchThread()) {
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          addReportTab(rep);
        }
      });
    } else {
      addReportTab(rep);
    }
    return true;
  }

  /**
   * Adds and selects the report tab; help and submitters tabs get their own icon and a tooltip
   * telling how to close them.
   */
  private void addReportTab(InterfaceContext rep) {
    tabbedPane.addTab(rep.getTitleKey(), rep.getIcon(),
                      ((AbstractSettingsPanel) rep).getOptionsPanel(), AbstractUserInterface.buildTooltipHtml((AbstractProjectPanel) rep));
    // Found by title prefix rather than taking the last index.
    int ind = findTabIndex(rep.getTitleKey());
    tabbedPane.setSelectedIndex(ind);
    if (rep.equals(helpReport)) {
      // The help report also replaces the left panel and becomes the project's active report.
      SetLeftComponent(helpReport.getMainPanel());
      GetProject().SetActiveReportAt(rep.getOrder());
      tabbedPane.setIconAt(ind, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
      tabbedPane.setToolTipTextAt(ind, LocalizedStrings.format(resourceBundle, "help.closetip"));
    }
    if (rep.equals(submittersPanel)) {
      tabbedPane.setIconAt(ind, getSubmissionIcon());
      tabbedPane.setToolTipTextAt(ind, LocalizedStrings.format(resourceBundle, "close.submit"));
    }
  }


  /**
   * Set the selected report by index
   * @param index int to be set
   */
  public void SetSelectedIndex(int index) {
    // Indices at or past the tab count are ignored.
    if (index >= tabbedPane.getTabCount())
      return;
    tabbedPane.setSelectedIndex(index);
    InterfaceContext rep = (InterfaceContext) reportTabs.get(index);
    // The help panel follows the report selected by hand, as it does for user selections through
    // the change listener.
    contextHelpPanel.SetReportContextHelp(rep.getContextHelp());
    tabbedPane.invalidate();
  }

  /**
   * Selects the tab whose report order equals reportId. With no match, the order number of the
   * first tab is used as the tab index; with an empty list nothing happens.
   */
  public void SetSelectedReportIndex(int reportId) {
    int index = -1;
    boolean hasSelected = false;
    // Linear scan by order number; the first matching tab wins.
    for (int i = 0; i < reportTabs.size(); i++) {
      InterfaceContext icontext = (InterfaceContext) reportTabs.get(i);
      if (icontext.getOrder() == reportId) {
        index = i;
        hasSelected = true;
        break;
      }
    }
    if (!hasSelected) {
      if (reportTabs.size() == 0)
        return;
      index = ( (InterfaceContext) reportTabs.get(0)).getOrder();
    }
    // index is the tab position found, or the first tab's order when none matched.
    tabbedPane.setSelectedIndex(index);
    InterfaceContext rep = (InterfaceContext) reportTabs.get(index);
    contextHelpPanel.SetReportContextHelp(rep.getContextHelp());
    tabbedPane.invalidate();
  }

  /**
   * Creates the split pane, the tabbed pane filled from the project's proxy items, the context
   * help split and the mouse listeners. The tab change listener is installed last, so selections
   * made while building never reach it.
   */
  private void buildTabbedUI() {
    createMainSplitPane();
    
    // Context help panel created before tabs are selected, since selection updates it.
    contextHelpPanel = new ContextHelpPanel(this);
    tabbedPane = new MyJTabbedPane();

    tabbedPane.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {
        // Popup menus are triggered on press on some platforms and on release on others, so both
        // handlers check isPopupTrigger.
        if (!e.isPopupTrigger())
          return;
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (!e.isPopupTrigger())
          return;
        showPopup(e);
      }

      private void showPopup(MouseEvent e) {
        final JTabbedPane parent = (JTabbedPane) e.getComponent();

        // indexAtLocation returns -1 outside tab headers, where no popup is shown.
        int ind = parent.indexAtLocation(e.getX(), e.getY());
        if (ind == -1)
          return;

        // The popup is built for the clicked tab each time, so its items reflect which optional
        // tabs exist.
        final JPopupMenu popup = createTabPopupMenu(ind);
        popup.show(parent, e.getX(), e.getY());
      }
    });
    // Tabs never take keyboard focus, leaving focus in the report content.
    tabbedPane.setRequestFocusEnabled(false);
    tabbedPane.setFocusable(false);

    // Each proxy item is added to reportTabs and the pane together, keeping indices matched from
    // the start.
    Vector tabs = project.getUiProxyItems();
    for (int i = 0; i < tabs.size(); i++) {
      InterfaceContext c = (InterfaceContext) tabs.get(i);

      reportTabs.add(c);
      tabbedPane.addTab(c.getTitleKey(), c.getIcon(), ((AbstractSettingsPanel) c).getOptionsPanel(),
                        AbstractUserInterface.buildTooltipHtml((AbstractProjectPanel) c));
    }

    // Restores the report selected in the previous session.
    SetSelectedReportIndex(this.GetProject().getLastSelectedReport());
    
    // Empty left panel until a report supplies its own through SetLeftComponent.
    SetLeftComponent(new JPanel());

    contextHelpSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    
    // Resize weight 1.0 gives extra width to the tabs, so the help panel keeps its width when the
    // window grows.
    contextHelpSplitPane.setResizeWeight(1.0);

    // Context help shows by default when nothing is stored.
    boolean b = AbstractApplication.
                 GetApplicationStorage().getBoolean(contextHelpKey, true);

    // Builds or removes the help split on the event thread.
    runOnEventThread(b);
    // A double click on the help, submitters or progress tab closes it; other tabs stay.
    tabbedPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() < 2) //double click
          return;
        int index = tabbedPane.getSelectedIndex();
        String tabLabel = tabbedPane.getTitleAt(index);
        // Tabs are identified by their full title here, helpLabel being the inherited help title.
        if (tabLabel.equals(helpLabel)) {
          removeTab(helpReport);
        } else if (tabLabel.equals(SubmittersPanel.panelName)) {
          removeTab(submittersPanel);
        } else if (tabLabel.equals(ProgressReport.reportTitle)) {
          ProgressReport rep = ProgressReport.getInstance((Project) project);
          removeTab(rep);
        }
      }
    });
    // Installed after the initial tabs and selection, so building does not trigger it.
    installTabChangeListener();
  }
	/**
	 * Static copy of the last Enable state, read by CanCreateNewProject.
	 */
	private static boolean canCreateProject = false;
	/**
	 * Names of accessible projects in the selected category, sorted case-insensitively;
	 * refreshProjects fills it and the filter worker reads it, both under projectNamesLock.
	 */
	private ArrayList projectNames = new ArrayList();
   //elements are Strings, also read by the filter thread
	private Object projectNamesLock = new Object();
	
	private static final JLabel logLabel = new JLabel();
	
	private JComboBox comboBox;
	private ProjectCategoriesSelection categorySelection;
	/**
	 * False while combo items are replaced in rebuildProjectItems and showFilteredItems.
	 */
	private boolean projectChangesEnabled = true;
	
	/**
	 * Current debounce task; restartFilterTask cancels and replaces it on each relevant key press.
	 * This first instance is not started until it is replaced.
	 */
	private DelayedTask filterTask = new DelayedTask();
	/**
	 * Shared between SetLeftComponent and its queued runnable, which restores the divider after
	 * swapping the left panel.
	 */
	private int dividerLocation;
	private Action copyProjectAction;
	private Action deleteProjectAction2;
	private Action importCsvAction;
	private Action backupAction;
	private Action restoreProjectAction;
	private Action removeDataAction;
	private ProxyOptionPanel proxyOption;


	private JButton reportActionButton;
	private Action newAction;
	private Action gatherAction;
	private Action stopGatherAction;
	private Action cloneAction;
	private Action pauseAction;
	private Action refreshAction;
	private Action helpAction;
	private Action closeAction;
	private Action settingsAction;
	private Action exitAction;	
	/**
	 * Restores the flat border on both halves of a split button when its popup closes or is
	 * cancelled.
	 */
	class PopupBorderListener implements PopupMenuListener {
		JButton firstButton;
		JButton secondButton;
		
		PopupBorderListener(JButton btn1, JButton btn2) {
			firstButton = btn1;
			secondButton = btn2;
		}
		
		public void popupMenuCanceled(PopupMenuEvent e) {
			setBorder(firstButton, true);
			setBorder(secondButton, true);
		}
		
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			setBorder(firstButton, true);
			setBorder(secondButton, true);
		}
		
		/**
		 * Borders are raised when the popup is opened, by the button listener, so nothing happens
		 * here.
		 */
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {	}








}
		
	
	/**
	 * Creates and installs the listener once; later calls only refresh the quick report button.
	 */
	private void installTabChangeListener() {
		if (tabChangeListener == null) {
			tabChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// applyLayout sets the flag while it rebuilds tabs and then calls this
					// listener directly.
					if (ignoreTabChanges) return;
					
					// Synchronizes on the UI object, the same lock as the synchronized
					// InitPrefsDialog.
					synchronized (UserInterface.this) {
						JTabbedPane pane = (JTabbedPane) e.getSource();		
						int idx = pane.getSelectedIndex();
						
						// -1 when the last tab has gone.
						if (idx < 0)
							return;
						AbstractSettingsPanel panel = (AbstractSettingsPanel) reportTabs.get(idx);	
						// The project tracks the active report by its order number, not by tab
						// index.
						GetProject().SetActiveReportAt(panel.getOrder());
						contextHelpPanel.SetReportContextHelp(panel.getContextHelp());
						
						updateReportButtonState();		
					}
					
				}
			};			
			tabbedPane.addChangeListener(tabChangeListener);
		}
		
		// Also runs when the listener already exists, so the button matches the current tab.
		updateReportButtonState();
	}
	
	/**
	 * Quick reports are disabled for reports whose order is 6, 7 or 9 and enabled for the rest.
	 */
	private void updateReportButtonState() {
		int idx = tabbedPane.getSelectedIndex();
		// No tab selected leaves the button as it is.
		if (idx < 0)
			return;

		AbstractSettingsPanel panel = (AbstractSettingsPanel) reportTabs.get(idx);
		boolean enable = !(panel.getOrder() == 6 || panel.getOrder() == 7 || panel.getOrder() == 9);
		quickReportsButton.setEnabled(enable);
	}
	
	/**
	 * Enables or disables project and update actions together; gatherEnable drives only stop and
	 * pause. It needs the toolbar and menus built, because it reads action fields they create, and
	 * resets the pause control to its Pause look.
	 */
	public void Enable(boolean enable, boolean gatherEnable) {
		startUpdateAction.setEnabled(enable);
		newProjectAction.setEnabled(enable);
		
		// Mirrored into the static flag so code without the instance can ask.
		canCreateProject = enable;		
		
		renameProjectAction.setEnabled(enable);
		deleteProjectAction.setEnabled(enable);
		duplicateProjectAction.setEnabled(enable);
		resetProjectAction.setEnabled(enable);
		
		importProjectAction.setEnabled(enable);
		importOldAction.setEnabled(enable);
		
		stopAction.setEnabled(gatherEnable);
		pauseAction.setEnabled(gatherEnable);
		customAction5.setEnabled(enable);
		customAction4.setEnabled(enable);
		customAction0.setEnabled(enable);
		customAction2.setEnabled(enable);
		customAction1.setEnabled(enable);
		updateMultipleProjectsAction.setEnabled(enable);
		
		updateRankAction.setEnabled(enable);
		
		backupAction.setEnabled(enable);
		restoreProjectAction.setEnabled(enable);
		
		removeDataAction.setEnabled(enable);
		
		importCsvAction.setEnabled(enable);
				
		// Showing the Pause look here means a paused state is not kept across Enable calls.
		updateResumeControls(false);
	}

	/**
	 * Returns the enable state from the last Enable call; false until then.
	 */
	public static boolean CanCreateNewProject() {
		return canCreateProject;
	}
	
	/**
	 * Sets the bar visibility on the event thread from a worker; hiding waits 500 ms first, while
	 * showing resets the value to 0.
	 */
	public void ShowProgressBar(final boolean visible) {
		
		new GroupThread() {
			@Override
			public void run() {
				if (!visible) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}					
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						progressBar.setVisible(visible);
						if (visible)
							progressBar.setValue(0);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Captures the divider position now and reapplies it after the left component is swapped on
	 * the event thread, so the swap does not move the divider.
	 */
	public void SetLeftComponent(final JPanel panel) {
		dividerLocation = mainSplitPane.getDividerLocation();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A null panel only reapplies the divider.
				if (panel != null)
					mainSplitPane.setLeftComponent(panel);
				mainSplitPane.setDividerLocation(dividerLocation);
				mainSplitPane.repaint();
			}
		});
	}
	
	/**
	 * Selects the submitters tab when it exists; otherwise gets the panel, adds it to the UI and
	 * initializes it once it is in place.
	 */
	private void showSubmitters() {
		// Submitters need at least Professional.
		if (!LicenseManager.isAtLeastProfessional()) {
			DisplayFeatureNotAvailableMessage();
			return;			
		}
		
		int pos = findTabIndex(SubmittersPanel.panelName);
		if (pos != -1) {
			tabbedPane.setSelectedIndex(pos);
			return;
		}
		submittersPanel = SubmittersPanel.getInstance(this.GetProject());
		this.AddReportToUI(submittersPanel);

		// Initialization runs after the tab exists.
		submittersPanel.initialize();			
	}
	
	/**
	 * Packs first so components have sizes, then restores saved bounds, which override the packed
	 * size, and the last layout before the frame becomes visible.
	 */
	public void ShowMainFrame() {
		mainFrame.pack();
		SetUIFrameTitle(-1);
		restoreWindowBounds();

		LoadLastLayout();		
		mainFrame.setVisible(true);
		// Laying out the toolbar panel after showing lets WrapLayout wrap to the real frame width.
		mainPanel.doLayout();		
	}
	
	/**
	 * Shortcut without preselected accounts.
	 */
	public static int ShowNewProjectStepByStep() {
		return ShowNewProjectStepByStep(null);
	}
	
	/**
	 * Shows the new project dialog and returns its result: 1 when a project was created, 0 when
	 * the right is missing or the dialog was closed otherwise.
	 */
	public static int ShowNewProjectStepByStep(ArrayList availableAccounts) {
		if (!AbstractApplication.HasRight(3)) {
			showNoRightsWarning();
			return 0;
		}
		
		// null parent and the optional account list are passed to the dialog.
		ProjectDialog dlg = new ProjectDialog(null, availableAccounts);
		int ok = dlg.showNewProject(getMainFrame());
		// Only a result of 1 creates anything.
		if (ok == 1) {
			// The project is created (and access granted) under the name chosen in the dialog with
			// the search engines, keywords and websites entered in the dialog.
			Application.SetNewProject(dlg.getEnabledEngineIds(), dlg.getDisabledEngineIds(), dlg.getActiveQueries(),
					dlg.getInactiveQueries(), dlg.getWorkingDomains(), new ArrayList(), dlg.getProjectName(), new HashMap(), true,
					new com.evdevel.emailclient.ServerEmailAccount(), new Vector(), new java.util.Hashtable(),
					new ArrayList(), null);
		}
		
		return ok;
	}
	
	
	/**
	 * Creates the main frame and the status log handler that writes log records to logLabel;
	 * setupWindow later uses this frame.
	 */
	public static void SetLogHandler() {
		mainFrame = new JFrame();
		mainFrame.setIconImage(appImage);		
	    // The handler shows the localized default status text from the bundle when idle.
	    storage = new StatusLogHandler(mainFrame, logLabel,
	            LocalizedStrings.getString(Application.getResourceBundle(), "ds"), Application.getResourceBundle());
	    storage.setLevel(AbstractApplication.getLogLevel());
	    // Registered with the application so its log output reaches the status bar.
	    Application.addLogHandler(storage);		
	}
	
	@Override
	public void QuitApplication() {
		QuitApplication(true);
	}
	
	/**
	 * Quits after optional confirmation. Dialog result 2 cancels; 1 postpones the quit until the
	 * gatherer stops; 0 stops the update now and quits when it stops, or with only the analysis
	 * running cancels it and quits at once.
	 */
	public void QuitApplication(boolean saveWindow) {
		// A running update or keyword analysis asks first; with only the analysis running, lastbtn
		// is 3.
		if (GetProject().IsInstanceUpdateRunning() || GetProject().isAnalysisMode()) {
			int lastbtn = 2;
			if (!GetProject().IsInstanceUpdateRunning())
				lastbtn = 3;

			// lastbtn tells the dialog which button set to offer.
			int result = UpdateRunningDialog.Show(getMainFrame(),
					resourceBundle.getString("warning"),
					lastbtn, true);
			if (result == 2)
				return;
							
			if (result == 1) {
				GetProject().SetQuitUponGathererStop();
				return;
			}
			
			if (result == 0) {
				if (GetProject().IsInstanceUpdateRunning()){
					GetProject().SetQuitUponGathererStop();
					if (GetProject().isAnalysisMode()) {
						KeywordAnalyzerReport.cancelAnalysis();
						GetProject().StopGathering();
					}
					else
						GetProject().StopGathering();
					return;
				} else {
					KeywordAnalyzerReport.cancelAnalysis();
				}
			}
		}	
		// Geometry is saved while the frame is still visible, so its location and size are still
		// valid.
		savePreferences(saveWindow);	
		mainFrame.setVisible(false);
		// Application.Quit runs before the process exits with status 0.
		Application.Quit();
		AbstractApplication.Exit(0);
	}
	
	/**
	 * Updates the combo on the event thread and waits for it; if invokeAndWait fails, the update
	 * runs on the calling thread instead.
	 */
	public void ChangeProjectSelection(final String projectName, final ProjectResultSet rs, final boolean updateCategories) {
		// Before the project panel exists there is no combo to update.
		if (comboBox == null)
			return;
		if (EventQueue.isDispatchThread()) {
			updateProjectCombo(projectName, rs, updateCategories);
		}
		else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						updateProjectCombo(projectName, rs, updateCategories);							
					}
				});
			} catch (Exception e) {
				updateProjectCombo(projectName, rs, updateCategories);
			}
		}
	}
	
	/**
	 * Optionally reloads categories, then reloads names for the selected category and selects
	 * projectName.
	 */
	private void updateProjectCombo(String projectName, ProjectResultSet rs, boolean updateCategories) {
		if (updateCategories) {
			ProjectCategoriesResultSet categoryRs = AbstractApplication.GetApplicationStorage().refreshProjectCategories(true);
			Set keys = categoryRs.GetKeys();
			Vector categories = new Vector();
			// The all-categories entry is first, followed by stored categories in key-set order.
			categories.add(ProjectCategory.kAllCategory);
			for (Iterator it = keys.iterator(); it.hasNext();) {
				categories.add((ProjectCategory) categoryRs.GetValue(it.next())); 
			}
			categorySelection.SetCategories(categories);			
		}	
			
		// A null result set only selects the name without reloading the list.
		if (rs != null)
			refreshProjects(rs, categorySelection.GetSelectedCategory());
		comboBox.setSelectedItem(projectName);	
		comboBox.repaint();
	}
	
	/**
	 * Builds the shared preferences dialog once with its option pages in a fixed order; later
	 * calls only refresh the proxy page's model.
	 */
	public synchronized void InitPrefsDialog() {
		if (preferencesDialog == null) {
	    preferencesDialog = new AwrPreferencesDialog(project, getMainFrame(), getHelpDialog()); 
	    applicationOption = new ApplicationOption(preferencesDialog, (Project) project, this);
	    preferencesDialog.AddOption(applicationOption);	    
	    
	    preferencesDialog.AddOption(new EmailPrefsPanel());
	    preferencesDialog.AddOption(new FtpOptionPanel());
	    
	    // Kept in a field so later calls can refresh it.
	    proxyOption = new ProxyOptionPanel((Project) project);
	    preferencesDialog.AddOption(proxyOption);

	    preferencesDialog.AddOption(new PerformanceOptionsPanel((Project) project));
	    preferencesDialog.AddOption(new PageSetupPrefs());
	    preferencesDialog.AddOption(new ReportPreferencesPanel((Project) project));
	    // Kept so DisplayNewPreferences can read the analysis settings after the dialog closes.
	    keywordAnalysisOption = new KeywordAnalysisOption(this.GetProject());
	    preferencesDialog.AddOption(keywordAnalysisOption);
		} else {
			proxyOption.refreshModel();
		}
	}
	
	/**
	 * After ShowDialog returns, a changed project location reloads stored settings of the option
	 * pages and the layout menu; otherwise the keyword analysis settings are passed to the
	 * project.
	 */
	@Override
	public void DisplayNewPreferences(int showIndex) {
		InitPrefsDialog();
		preferencesDialog.SetSpecifiedOption(showIndex);
		preferencesDialog.ShowDialog();
		
		// The changed flag is reset first so the next opening starts clean.
		if (applicationOption.IsProjectLocationChanged()) {
			applicationOption.ResetProjectLocationChangedStatus();
			Application.SetNewProjectLocation();
			
			ApplicationOption.LoadValues();
			EmailPrefsPanel.readStoredSettings();
			PerformanceOptionsPanel.loadSettings();
			PageSetupPrefs.loadSettings();
			ReportPreferencesPanel.loadPrefs();
			refreshLayoutMenu();
		} else {
			GetProject().NotifyGlobalPrefsChanged(keywordAnalysisOption.getDensityEnabled(),
					keywordAnalysisOption.getOccurrencesEnabled(),
					keywordAnalysisOption.getProeminenceEnabled(),
					keywordAnalysisOption.getMaxWordsEnabled(),
					keywordAnalysisOption.getShowSuggestions());
		}
	}
	
	public static void SetLanguage(String language) {		
		// Warns when the new language differs from the current one, ignoring case; the language is
		// stored either way.
		if (language.compareToIgnoreCase(application.GetLanguage()) != 0) {
			JOptionPane.showMessageDialog(getMainFrame(), 
					LocalizedStrings.getString(resourceBundle,"language.change"),
					LocalizedStrings.getString(resourceBundle,"warning"),
					JOptionPane.WARNING_MESSAGE);		
		}
		application.SetLanguage(language);
	}
	
	public static PreferencesDialog GetPrefDialog() {
		return preferencesDialog;
	}
	
	public void ShowHelpTab() {
		ShowHelpTab(null);
	}
	
	/**
	 * Static entry point: reloads categories and project names, keeps the previously selected
	 * category and reselects the current project.
	 */
	public static void RefreshProjectCombo() {
		UserInterface ui = (UserInterface) UserInterface.getInstance();
		if (ui == null) 
			return;
		
		// Captured before SetCategories replaces the category list.
		ProjectCategory oldCategory = ui.categorySelection.GetSelectedCategory();
		
		ProjectCategoriesResultSet categoryRs = AbstractApplication.GetApplicationStorage().refreshProjectCategories(true);
		Set keys = categoryRs.GetKeys();
		Vector categories = new Vector();
		categories.add(ProjectCategory.kAllCategory);
		for (Iterator it = keys.iterator(); it.hasNext();) {
			categories.add((ProjectCategory) categoryRs.GetValue(it.next())); 
		}
		ui.categorySelection.SetCategories(categories);			
		
		// refreshProjects(null, true) reloads the list from storage.
		ui.refreshProjects(Application.GetStorage().refreshProjects(null, true), oldCategory);
		ui.selectProject(ui.GetProject().getProjectName());						
	}
	
	/**
	 * Builds the help report off the event thread on first use, then adds the tab and jumps to
	 * topic on the event thread. A topic the help system does not know is logged, not shown.
	 */
	public void ShowHelpTab(final String topic) {
		new GroupThread() {
			@Override
			public void run() {
				// Created once and reused for later help requests.
				if (helpReport == null) {
					helpReport = new HelpReport(GetProject());				
				}
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						AddReportToUI(helpReport);
						// A null topic or missing viewer just shows the help tab.
						if (topic == null || helpReport.getHelpViewer() == null)
							return;
						try{
							helpReport.getHelpViewer().setCurrentID(topic);
						}catch(BadIDException e) {
							AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resourceBundle,"help.itemnotfound"), e);
						}										
					}
				});					
			}
		}.start();		
	}

	/**
	 * Opens the scheduler editor after rights and license checks. Below Professional, existing
	 * templates whose normalized mode is not 0, or that are mode 0 with priority -1, are refused;
	 * new templates (null) pass.
	 */
	public void ShowSchedulerTemplate(ScheduleTemplate scheduleTemplate, SchedulerDialog dlg) {
		if (!AbstractApplication.HasRight(8)) {
			showNoRightsWarning();
			return;
		}
		
		if (!LicenseManager.isAtLeastProfessional()) {
			if (scheduleTemplate != null) { //existing template - check for premium scheduler features.
				if (scheduleTemplate.getNormalizedMode() != 0 
						||
					(scheduleTemplate.getNormalizedMode() == 0 &&
					 scheduleTemplate.getPriority() == -1)) {
					DisplayFeatureNotAvailableMessage();
					return;
				}							
			}							
		}		

		// A fresh JulianDay gives today's date to the dialog.
		super.showSchedulerDialog(scheduleTemplate, dlg, new JulianDay());		
	}
	
	/**
	 * Switches to the project chosen in the combo. It refuses while records remain to be written,
	 * asks before interrupting an update or analysis, puts the current name back on empty or
	 * unknown names, and loads the chosen project on a worker thread.
	 */
	private void applyProjectSelection() {
		String projectName = (String) comboBox.getSelectedItem();
		// Choosing the current project again does nothing.
		if (this.project.getProjectName().equals(projectName))
			return;
		
		// A null selection falls back to the current project name.
		if (projectName == null)
			projectName = project.getProjectName();
		int remaining = project.getRemainingRecords();
		// Pending records block the switch; for 12 remaining records the warning shows that count
		// and the combo returns to the current project.
		if (remaining > 0) {
			JOptionPane.showMessageDialog(getMainFrame(), 
					LocalizedStrings.format(
							Application.getResourceBundle(), 
							"cannot.change.project", 
							project.getProjectName(), 
							String.valueOf(remaining)), 
						LocalizedStrings.getString(Application.getResourceBundle(), 
								"warning"), 
						JOptionPane.WARNING_MESSAGE);
			ChangeProjectSelection(project.getProjectName(), null, false);
			return;
		}
		
		// Any running update or analysis asks before switching.
		if (GetProject().IsInstanceUpdateRunning() || Project.isUpdateActive() || GetProject().isAnalysisMode()) {
			int result = UpdateRunningDialog.Show(getMainFrame(),
					resourceBundle.getString("warning"),
					1, true );
			// Result 2 cancels and puts the current name back.
			if (result == 2) {
				ChangeProjectSelection(GetProject().getProjectName(), null, false);
				return;
			}
			
			// Result 1 stops the update and switches once the gatherer stops; with only an
			// analysis running it cancels the analysis and switches now. Result 0 falls through
			// and switches now.
			if (result == 1) {
				if (GetProject().IsInstanceUpdateRunning() || Project.isUpdateActive()) {
					GetProject().SetChangeProjectUponGathererStop(projectName);
					if (GetProject().isAnalysisMode()) {
						KeywordAnalyzerReport.cancelAnalysis();
						GetProject().StopGathering(true);
					} else {
						GetProject().StopGathering(true);
					}
					return;
				} else {
					KeywordAnalyzerReport.cancelAnalysis();
				}
			}			
		}		
		
		final String name = projectName.trim();

		// Blank names, such as spaces only, put the current name back.
		if (name.length() == 0) {
			comboBox.setSelectedItem(project.getProjectName());
			return;
		}
		
		// Names missing from storage (id -1), such as partial filter text left in the editor, are
		// rejected.
		if (Application.GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectId(name) == -1 ) {
			comboBox.setSelectedItem(project.getProjectName());
			return;
		}
	
		// SetProjectName runs off the event thread.
		new GroupThread() {
			@Override
			public void run() {
				GetProject().SetProjectName(name);
			}
		}.start();					
	}
	
	/**
	 * Escape handler: reloads names for the selected category and shows the current project again.
	 */
	private void resetProjectCombo() {		
		refreshProjects(Application.GetStorage().getProjects((DatabaseAccess) null), categorySelection.GetSelectedCategory());		
		comboBox.setSelectedItem(project.getProjectName());
		
		// On Mac the arrow-key position is forgotten so the next Up or Down starts from the combo
		// selection.
		if (OsDetector.isMac())
			keyHandler.resetSelectedIndex();
	}
	
	/**
	 * Refills the combo from the full name list after a filtered popup closes, keeping the
	 * selection.
	 */
	void rebuildProjectItems() {
		String selectedProject = (String) comboBox.getSelectedItem();
		
		this.projectChangesEnabled = false;
		comboBox.removeAllItems();
		// Names are copied under the lock because the filter worker may read them at the same
		// time.
		synchronized (projectNamesLock) {
			int cnt = projectNames.size();			
			for (int i=0; i<cnt; ++i) {
				comboBox.addItem(projectNames.get(i));
			}
		}
		// The item count minus one is the row base setComboMaxRows expects.
		setComboMaxRows(comboBox.getItemCount() - 1);
		this.projectChangesEnabled = true;
		comboBox.setSelectedItem(selectedProject);	
	}
	
	/**
	 * Returns the first tab whose title starts with tabTitle, or -1.
	 */
	private int findTabIndex(String tabTitle) {
		for (int i=0; i<tabbedPane.getTabCount(); ++i) {
			if (tabbedPane.getTitleAt(i).startsWith(tabTitle))
				return i;
		}
		return -1;
	}
	
	/**
	 * Replaces the pending filter with a new one-second countdown, so typing 'abc' quickly filters
	 * once for 'abc'.
	 */
	private void restartFilterTask() {
		filterTask.cancel();
		filterTask = new DelayedTask();
		filterTask.start();
	}
	
	/**
	 * Case-insensitive substring match on trimmed names; an empty filter returns every name and
	 * null returns null. For 'sh', 'My Shop' matches and 'Store' does not.
	 */
	private ArrayList filterProjectNames(String filter) {
		if (filter == null)
			return null;
		
		String lc = filter.trim().toLowerCase();
		ArrayList results = new ArrayList();
		synchronized (projectNamesLock) {		
			for (Iterator it = projectNames.iterator(); it.hasNext();) {
				String name = (String) it.next();
				String actualName = name.trim().toLowerCase();
				// The lc.length() test admits every name when the filter is blank.
				if  (actualName.indexOf(lc) != -1 || lc.length() == 0) {
					results.add(name);
				}
			}
		}		
		
		return results;
	}
	
	/**
	 * maxRows is the item count minus one. On Mac below 18 two blank items are added and maxRows+2
	 * rows shown, otherwise 20. Elsewhere 5 gives 7 rows, 19 gives 19 and 25 gives 20.
	 */
	private void setComboMaxRows(int maxRows) {
		if (OsDetector.isMac()) {
			if (maxRows+2 < 20) {
				// The two blank entries become real combo items below the names.
				comboBox.addItem("");				
				comboBox.addItem("");
				comboBox.setMaximumRowCount(maxRows + 2);
			} else
				comboBox.setMaximumRowCount(20); 	
		} else {		
			if (maxRows <= 20) {
				if (maxRows + 2 < 20)
					comboBox.setMaximumRowCount(maxRows + 2);
				else
					comboBox.setMaximumRowCount(maxRows);
			}
			else
				comboBox.setMaximumRowCount(20);			
		}		
	}
	
	/**
	 * Replaces the combo items with the filtered names, restores the typed text and opens the
	 * popup; with no match it only hides the popup.
	 */
	private void showFilteredItems(ArrayList filteredItems) {
		// Read first because removing the items can reset the editor text.
		String term = ((JTextComponent)comboBox.getEditor().getEditorComponent()).getText();		
		comboBox.removeAllItems();
		
		int size = filteredItems.size(); 
		// Exceptions from hiding the popup are ignored.
		if (size == 0) {
			try {
				projectChangesEnabled = false;
				comboBox.hidePopup();
				projectChangesEnabled = true;
			} catch (Exception e) {}
			return;
		}

		projectChangesEnabled = false;
		for (int i=0; i<size; ++i) {
			comboBox.addItem(filteredItems.get(i));
		}			
		((JTextComponent)comboBox.getEditor().getEditorComponent()).setText(term);
		// Rows are sized from the filtered count.
		setComboMaxRows(size - 1);
		try {
			comboBox.showPopup();
			projectChangesEnabled = true;
		} catch (Exception e) {}
	}
	
	/**
	 * Runs on the DelayedTask worker: reads the editor text, filters names under the lock and
	 * passes the result to the event thread for display.
	 */
	private void applyProjectFilter() {
		String filter = ((JTextComponent)comboBox.getEditor().getEditorComponent()).getText();
				
		if (filter == null)
			return;
		// filter is already a String; toString leaves it unchanged.
		final ArrayList results = filterProjectNames(filter.toString());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showFilteredItems(results);
			}
		});
	}

	/**
	 * Restores stored position and size; a position outside the screen resets to 0, e.g. a stored
	 * X of 2500 on a 1920-wide screen becomes 0. Without stored sizes the frame is the screen size
	 * minus 100 wide and minus 100 (130 on Mac and Linux) high.
	 */
	private void restoreWindowBounds() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int posx = Application.GetApplicationStorage().getInt("X", 50);
		int posy = Application.GetApplicationStorage().getInt("Y", 50);
		if (posx < 0 || posx > screenSize.width)
			posx = 0;
		if (posy < 0 || posy > screenSize.height)
			posy = 0;
		
		int hdelta = 100;
		if (OsDetector.isMac() || OsDetector.isLinux())
			hdelta = 130;
		int width = Application.GetApplicationStorage().getInt("Width", screenSize.width - 100);
		int height = Application.GetApplicationStorage().getInt("Height", screenSize.height - hdelta);
		
		mainFrame.setLocation(posx, posy);
		mainFrame.setSize(width, height);			
		
		// Maximized or other window states are restored after the bounds.
		restoreWindowState();

		// Starts as the default layout; LoadLastLayout may switch it afterwards.
		currentLayout = ReportLayout.DEFAULT;
	}
	
	private JMenu layoutMenu;

	/** The Project Panel */
	private JPanel projectPanel;

	/** whether a project chosen in the combo popup is applied */
	private boolean ignoreProjectChanges = true;
	
	/**
	 * Opens a split button's popup below its anchor half when the arrow half is clicked, showing
	 * both halves raised.
	 */
	class PopupButtonListener implements ActionListener
	{
		JButton anchorButton;
		JButton secondButton;
		JPopupMenu popupMenu;

		PopupButtonListener(JButton anchorButton, JButton secondButton, JPopupMenu popupMenu)
		{
			this.anchorButton = anchorButton;
			this.secondButton = secondButton;
			this.popupMenu = popupMenu;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Events from other sources are ignored.
			if (( JButton ) e.getSource() != secondButton)
				return;

			setBorder(anchorButton, false);
			setBorder(secondButton, false);

			// y is relative to the anchor, so the popup opens under the button.
			popupMenu.show(anchorButton, 0, anchorButton.getY() + ( int ) anchorButton.getSize().getHeight());
		}
}	
	/**
	 * Switches to its layout unless a layout with the same name is already current.
	 */
	class ChangeLayoutAction extends AbstractAction {
        private ReportLayout mLayout;
        
        public ChangeLayoutAction(ReportLayout layout) {
            mLayout = layout;
            putValue(Action.NAME, mLayout.getName());
        }

        public void actionPerformed(ActionEvent e) {
            // With no current layout the switch always happens.
            if (null != currentLayout) {
                if (!mLayout.getName().equals(currentLayout.getName())) {
                    switchLayout(mLayout);
                }
            } else {
                switchLayout(mLayout);
            }
        }

}
	
	/**
	 * Save the user Preferences
	 */
	private void savePreferences(boolean savePrefs)
	{
		// Position is saved before window state, and login details, dividers, sizes and layout
		// follow.
		Application.GetApplicationStorage().setInt("X", mainFrame.getLocation().x);
		Application.GetApplicationStorage().setInt("Y", mainFrame.getLocation().y);
		
		saveWindowState();
		
		Preferences pref = Preferences.userNodeForPackage(AdvancedWebRanking.class);
		// Login details are written once any were stored before, or when the user's password hash
		// differs from the empty-password constant.
		boolean isSavedUserNameSaved = pref.getBoolean("LastUserNameExistsInPrefs", false);
		// The null check guards runs without a user profile.
		if ((AbstractApplication.GetUserProfile() != null) && 
				(isSavedUserNameSaved || !AbstractApplication.GetUserProfile().GetEncPassword().equals(ApplicationBase2.EMPTY_PASSWORD_MD5))) {
		    
			pref.putBoolean("LastUserNameExistsInPrefs", true);
			pref.put("LastUserName", AbstractApplication.GetUserProfile().GetUserName());
			pref.put("LastUserPassword", AbstractApplication.GetUserProfile().GetEncPassword());
		}
		// The context help divider is saved only while the help split is shown.
		if(contextHelpSplitPane.equals(mainSplitPane.getRightComponent()))
		{
		    Application.GetApplicationStorage().setInt("ContextHelpDivider", contextHelpSplitPane.getDividerLocation());
		}
		
		// A zero width or height, e.g. before the frame was shown, stores 800 by 600 instead.
		if (mainFrame.getWidth() != 0 && mainFrame.getHeight() != 0) {

			Application.GetApplicationStorage().setInt("Width", mainFrame.getWidth());
			Application.GetApplicationStorage().setInt("Height", mainFrame.getHeight());
		} 
		else
		//Set some default settings for the screen
		{ 
			Application.GetApplicationStorage().setInt("Width", 800);
			Application.GetApplicationStorage().setInt("Height", 600);
		}

		Application.GetApplicationStorage().setInt("Divider.Vertical", mainSplitPane.getDividerLocation());

		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();

		// Help dialog settings are saved only when it is open.
		if(helpDialog != null && helpDialog.isVisible())
			helpDialog.saveSettings(storage);
        
		// savePrefs false skips the project's own preferences and the input divider positions.
		if (savePrefs)
		{
			ReportInputPanelManager.getInstance(GetProject()).saveDividerPositions();
			
			project.SavePrefs();
		}
		
		// Stops the progress tab before the process ends.
		ProgressReport.stopProgressTab();
		
		saveSelectedLayout();
		// Application preferences are written last, after the other settings above.
		application.SavePrefs();
	}
	
	private void createStatusBar()
	{
		// Progress Bar
		progressBar = new JProgressBar();
		// Builds the south bar: the log label in the middle and, on the east, the hidden progress
		// bar with the patch update button.
		progressBar.setBorder(BorderFactory.createEmptyBorder());
		// The bar keeps its preferred height, and only the width is fixed at 197.
		double height = progressBar.getPreferredSize().getHeight();
		progressBar.setPreferredSize(new Dimension(197, (int) height));

		statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout());
		statusPanel.add(logLabel, BorderLayout.CENTER);

		JPanel progressPanel = new JPanel(new BorderLayout());
		progressPanel.add(progressBar, BorderLayout.WEST);
		// Must precede adding updateButton, because it creates the button when missing.
		checkUpdateAvailability();
		progressPanel.add(updateButton, BorderLayout.EAST);
		statusPanel.add(progressPanel, BorderLayout.EAST);

		// Hidden until an update shows progress.
		progressBar.setVisible(false);
		Insets insets = getPaddingInsets();
		// The right padding adds the platform inset to 4 pixels.
		statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, 4 + insets.right));
		mainFrame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
	}

	private void createMainSplitPane()
	{
		// Holds the report's left panel and the tab area on the right.
		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainFrame.getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		// Stored position, 250 by default; values under 50 become 200, e.g. a stored 10 opens at
		// 200.
		dividerLocation = Application.GetApplicationStorage().getInt("Divider.Vertical", 250);
		//ensure minimum dimension
		if (dividerLocation  < 50)
		    dividerLocation = 200;
		
		mainSplitPane.setDividerLocation(dividerLocation);
		mainSplitPane.updateUI();
		// One-touch arrows let the user collapse either side.
		mainSplitPane.setOneTouchExpandable(true); 
	}


	void selectProject(String projectName)
	{
		// Selecting the item may fire the combo listeners.
		comboBox.setSelectedItem(projectName);
	}

	/**
	 * Read the Project Names and update Project Combo
	 */
	void refreshProjects(ProjectResultSet resultSet, ProjectCategory category)
	{
		// A null result set changes nothing.
		if (resultSet == null)
			return;

		// The current project name is reselected after the list is rebuilt.
		String selectedProject = project.getProjectName();

		ArrayList tmpProjectNames = new ArrayList();

		ProjectInformation projInfo;
		for (Iterator ip = resultSet.GetProjectsNames().iterator(); ip.hasNext();) {
			String projectName = ( String ) ip.next();
			// Projects the user may not access are left out.
			if (!AbstractApplication.GetApplicationStorage().canAccessProject(projectName)) 
				continue;
			
			projInfo =  resultSet.GetProjectInfo((resultSet.GetProjectId(projectName))); 
			// Projects without information are logged and still pass when the category is the
			// all-categories one.
			if(projInfo == null)
			{
				System.out.println("NULL PROJECT INFORMATION");
		
			}
			// Category id -100 admits every project; other categories need the project's
			// information in their list.
			if (category.GetId() == -100 ||
			        (projInfo != null && category.GetProjects().contains(projInfo )))
			{
				tmpProjectNames.add(projectName);
			}
		}

		synchronized (projectNamesLock) {
			// Equal size and containsAll mean the same names, so the combo is left alone.
			if (projectNames.size() == tmpProjectNames.size() && projectNames.containsAll(tmpProjectNames))
				return;

			projectNames.clear();
			projectNames.addAll(tmpProjectNames);
			// Sorted ignoring case, so 'apple' comes before 'Banana'.
			Collections.sort(projectNames, String.CASE_INSENSITIVE_ORDER);
		}

		// Cleared while items change, so the popup close handler ignores selection events caused
		// here.
		ignoreProjectChanges = false;
		comboBox.removeAllItems();
		for (int projIndex = 0, maxIndex = projectNames.size(); projIndex < maxIndex; projIndex++) {
			comboBox.addItem(projectNames.get(projIndex));
		}
		setComboMaxRows(comboBox.getItemCount() - 1);
		comboBox.setSelectedItem(selectedProject);
		ignoreProjectChanges = true;
	}

	/**
	 * Create the Project Panel
	 */
	private JPanel createProjectPanel()
	{
		// Built once; later calls return the same panel.
		if (projectPanel != null)
			return projectPanel;
		projectPanel = new JPanel(new GridBagLayout());
		

		// 200 by 21 pixels keeps the combo width fixed regardless of name lengths.
		comboBox = new JComboBox();
		comboBox.setPreferredSize(new Dimension(200, 21));
		categorySelection = new ProjectCategoriesSelection();
		// The category chooser carries an extra item that opens the project manager.
		JMenuItem projectManager = new JMenuItem(new ManageProjectsAction());
		categorySelection.SetAdditionalAction(projectManager);
		// A popup that opened and closes applies the chosen project and rebuilds the full list;
		// cancelling, such as with Escape, clears the flag so the following close changes nothing.
		comboBox.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// Opening sets the flag that lets the next close apply a choice.
				ignoreProjectChanges = true;
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				if (!ignoreProjectChanges)
					return;

				if (OsDetector.isMac())
					keyHandler.resetSelectedIndex();

				// Applies the choice, then restores the full list after filtering.
				applyProjectSelection();
				rebuildProjectItems();
			}

			public void popupMenuCanceled(PopupMenuEvent e)
			{
				ignoreProjectChanges = false;
			}
		});

		comboBox.getEditor().getEditorComponent().addFocusListener(new FocusListener(){

		    // Leaving the editor drops unapplied typed text and shows the current project name
		    // again.
		    public void focusLost(FocusEvent e) {
		        JTextField editor = (JTextField) comboBox.getEditor().getEditorComponent();

		        String editorText = editor.getText();
		        if (project.getProjectName().equals(editorText) )
		            return;
		        
		        editor.setText(project.getProjectName());
		    }
		    
		    public void focusGained(FocusEvent e) {
		    }
		});
		
		// Editable so users can type to filter the names.
		comboBox.setEditable(true);
		comboBox.getEditor().getEditorComponent().addKeyListener(keyHandler);
		ProjectCategoriesResultSet resultSet = AbstractApplication.GetApplicationStorage().getProjectCategories();
		Set keys = resultSet.GetKeys();
		Vector categories = new Vector();
		
		// All-categories entry first, then stored categories.
		categories.add(ProjectCategory.kAllCategory);
		for(Object key : keys)
		    categories.add((ProjectCategory)resultSet.GetValue(key));
		
		categorySelection.SetCategories(categories);
		// Choosing a category reloads names for it.
		categorySelection.SetCategorySelectionListener(new CategoryListener(){
		    public void categoryChanged(ProjectCategory category) {
		        refreshProjects(Application.GetStorage().getProjects((DatabaseAccess) null), category);
		    }});
		
		// Starts with all categories shown.
		refreshProjects(Application.GetStorage().getProjects((DatabaseAccess) null), ProjectCategory.kAllCategory);
		comboBox.setSelectedItem(project.getProjectName());
		
		// Grid of label, category chooser and combo in one row with small insets.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		JLabel label = new JLabel(LocalizedStrings.getString(resourceBundle, "prj.menu") + ":");
		projectPanel.add(label, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.insets = new Insets(2, 2, 2, 0);
		
		projectPanel.add(categorySelection, gridBagConstraints);
		gridBagConstraints.insets = new Insets(2, 0, 2, 2);
		gridBagConstraints.gridx = 2;
		projectPanel.add(comboBox, gridBagConstraints);
		projectPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		return projectPanel;
	}

	public void SetUIFrameTitle(int percentage)
	{
		// Title is the localized title, version with patch, user name, '@server' for remote
		// databases, project name with ' (updated N%)' when percentage is 0 or more, then trial
		// edition and days left or the license text.
		StringBuffer title = new StringBuffer(LocalizedStrings.getString(resourceBundle, "mf.title"));
		title.append(" ");
		title.append(Application.GetVersionWithPatch());
		title.append(" - ");
		title.append(AbstractApplication.GetUserProfile().GetUserName());
		
		if (AbstractApplication.IsRemoteDatabaseAccess())
		{
			title.append("@");
			title.append(AbstractApplication.GetApplicationServer());
		}
		
		String projectName = project.getProjectName();
		if (projectName != null)
		{
		    title.append(" - ");
			title.append(projectName);
			// For percentage 40 the title gains ' (' plus the localized word ' 40%)'.
			if (percentage >= 0)
			{
			    title.append(" (" + LocalizedStrings.getString(resourceBundle, "updated") + " ");
				title.append(Integer.toString(percentage));
				title.append("%)");
			}
		}

		if (LicenseManager.isTrialActive()) {
			int daysLeft = LicenseManager.getDaysLeft();
			String trialTitle = LocalizedStrings.getString(resourceBundle, "trial.title");
			String trialMsg = null; 
			// The singular message is used for exactly one day.
			if (daysLeft == 1)
				trialMsg = LocalizedStrings.format(resourceBundle, "trial.dayleft",Integer.toString(daysLeft));
			else 
				trialMsg = LocalizedStrings.format(resourceBundle, "trial.daysleft",Integer.toString(daysLeft));
			
			title.append(" - ");
			//append edition 
			int curEdition = LicenseRegistrationDialog.loadTrialType();
			// Trial type 0, 1 or 2 picks the edition word; other values add none.
			switch (curEdition) {
			case 0: {
				title.append(LocalizedStrings.getString(resourceBundle, "enterprise"));
			}
				break;
			
			case 1: {
				title.append(LocalizedStrings.getString(resourceBundle, "professional"));
			}
				break;
				
			case 2: {
				title.append(LocalizedStrings.getString(resourceBundle, "pref.pagesetup.standard"));
			}
				break;
				
			}
						
			title.append(" ");
			title.append(trialTitle);
				title.append(" (");
			title.append(trialMsg);
				title.append(")");
		}
		else
		{
			// Licensed copies show the license text instead of trial details.
			String licenseTitle = LocalizedStrings.getString(resourceBundle, "mf.license");
			title.append(" - ");
			title.append(licenseTitle);
			title.append(" ");
			title.append(LicenseManager.getLicenseText());
		}
		mainFrame.setTitle(title.toString());
	}

    private void createMenuBar()
	{
		// Menus appear on the bar in call order; report, trigger, filter and export menus fill
		// their items when opened.
		menuBar = new JMenuBar();
		menuBar.add(createProjectMenu());
        addDataGathererMenu(menuBar);
		addScheduleMenu(menuBar);
		addReportsMenu(menuBar);
		addCustomReportsMenu(menuBar);
		addInfoMenu(menuBar);
		addTriggersMenu(menuBar);
		addReportFilterMenu(menuBar);
		
		createOptionsMenu(menuBar);
		createToolsMenu(menuBar);
		addHelpMenu(menuBar);
		

		mainFrame.setJMenuBar(menuBar);
	}

    /**
     * Adds the bookmarks menu.
     */
    private void addInfoMenu(JMenuBar menuBar) {
	    menuBar.add(createBookmarksMenu());
    }
    
    /**
     * Opens the bookmarked report as a tab, or selects it when already open.
     */
    @Override
    public void SelectBookmarkReport(AbstractSettingsPanel bookmarkReport)
    {
    	AddReportToUI(bookmarkReport);
    }
    
	// 8 is the help tab, 7 the submitters, 9 the progress report
	@Override
	public void SelectBookmarkForHelpSubmitterOrProgress(int bookmark, Hashtable reports)
    {
    	// The bookmark code picks which optional tab to open.
    	if (bookmark == 8)
    	{
    		ShowHelpTab();
    	}
    	else if (bookmark == 7)
    	{
    		showSubmitters();
    	}
    	else if (bookmark == 9)
    	{
    		// ShowProgress opens the progress tab before the saved settings are applied to it.
    		GetProject().ShowProgress();
    		ProgressReport p = ProgressReport.getInstance(GetProject());
    		p.setSettingsTable(reports);
    	}
    }

    /**
     * Same codes as the selector: 8 help, 7 submitters, 9 progress, others a transparent icon.
     */
    @Override
    public ImageIcon GetIconsForHelpSubmitterOrProgress(int bookmark)
    {
    	if (bookmark == 8)
    		return ResourceIcons.iconHelp16;
    	else if (bookmark == 7)
    		return getSubmissionIcon();
    	else if (bookmark == 9)
    		return ResourceIcons.iconPlay16;
    	else 
    		return ResourceIcons.iconTransparent;
    }
	
	/**
	 * Adds the layout submenu and fills it.
	 */
	private void createLayoutMenu(JMenu menu) {
	    layoutMenu = new JMenu(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "menu.layout"));
	    applyMenuMargin(layoutMenu);
	    layoutMenu.setIcon(transparentIcon);
	    menu.add(layoutMenu);
	    
	    refreshLayoutMenu();
	}

	/**
	 * Rebuilds the layout menu: the manager item, then the default and stored layouts, ticking the
	 * current one by name. A stored layout with the current name but a different report set is
	 * switched to, so edits made in the layout manager take effect.
	 */
	private void refreshLayoutMenu() {
		layoutMenu.removeAll();
		JMenuItem layoutManagerItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "layout.manager"));
		layoutManagerItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
				// The layout manager returns before the menu is rebuilt from the changed layouts.
				new LayoutManager(layouts, UserInterface.this.GetProject().getAllItems());
				refreshLayoutMenu();
			}			
		});
		layoutMenu.add(layoutManagerItem);
		layoutMenu.addSeparator();
		ReportLayout foundLayout = null;
		// The local shadows the field; this.currentLayout is the applied layout.
		ReportLayout currentLayout = null;
		Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
		
		Vector tmp = new Vector();
		tmp.add(ReportLayout.DEFAULT);
		tmp.addAll(layouts);
		for (int i = 0; i < tmp.size(); i++) {
			currentLayout = (ReportLayout)tmp.get(i);
			if (this.currentLayout != null && this.currentLayout.getName().equals(currentLayout.getName())) {
				// Default layouts are skipped in the changed-reports test.
				if (this.currentLayout != ReportLayout.DEFAULT && currentLayout != ReportLayout.DEFAULT)  
				{
					if (!(currentLayout.getReportIds().containsAll(this.currentLayout.getReportIds()) &&
						this.currentLayout.getReportIds().containsAll(currentLayout.getReportIds())))
							foundLayout = currentLayout;
				}
			}
			// Each layout gets a check item whose action switches to it.
			JCheckBoxMenuItem currentLayoutItem = new JCheckBoxMenuItem(currentLayout.getName());
			currentLayoutItem.addActionListener(createLayoutAction(currentLayout));
			
			if (this.currentLayout != null && currentLayout.getName().equals(this.currentLayout.getName())) {
				currentLayoutItem.setSelected(true);
			}
			else 
				currentLayoutItem.setSelected(false);
			
			layoutMenu.add(currentLayoutItem);
		}
		
		// The switch leads back here through applyLayout; the second pass finds equal report sets
		// and stops.
		if (foundLayout != null){
			switchLayout(foundLayout);
		}
	}

	private Action createLayoutAction(final ReportLayout layout) {
		return new ChangeLayoutAction(layout);
	}
	
	/**
	 * Applies the layout on the event dispatch thread
	 */
	private void switchLayout(final ReportLayout newLayout) {
		// Calls applyLayout directly on the event thread, otherwise queues it.
		if (EventQueue.isDispatchThread())
			applyLayout(newLayout);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {	applyLayout(newLayout); }
			});
	}

	/**
	 * Rebuilds the report tabs so that only the reports of the layout are shown
	 */
	private void applyLayout(final ReportLayout layout) {
		// Remembers the active report title, removes the help, submitters, progress and report
		// tabs, re-adds the reports the layout contains in project order, then reselects the
		// remembered report or lets the listener follow the current selection.
		currentLayout = layout;
		// Suppresses the tab listener during the rebuild.
		ignoreTabChanges = true;
		
		Vector reports = GetProject().getAllItems();
		if (helpReport != null)
			removeTab(helpReport);
		if (submittersPanel != null)
			removeTab(submittersPanel);
		
		// The progress tab is removed whether or not it is open.
		removeTab(ProgressReport.getInstance((Project)project));
		String newActiveReportTabTitle = null;
		// The first active report's title is remembered so it can be reselected after the rebuild.
		for (int i = 0; i < reports.size(); i++) 
		{
			AbstractSettingsPanel report = (AbstractSettingsPanel)reports.get(i);
			if (report.isActive())
			{
				newActiveReportTabTitle = report.getTitleKey();
				break;
			}
		}
		int newTabIndexToSelect = -1;
		for (int i = 0; i < reports.size(); i++) 
		{
			AbstractSettingsPanel report = (AbstractSettingsPanel)reports.get(i);
			removeTab(report);
			// AddReportToUI adds the tab at once here because applyLayout runs on the event
			// thread.
			if (currentLayout.containsReport(report.getOrder())) 
				AddReportToUI(report);
		}
		
		ignoreTabChanges = false;
		
		if (newActiveReportTabTitle != null)
		{
			for (int i = 0; i < tabbedPane.getTabCount(); i++) 
			{
				if (tabbedPane.getTitleAt(i).startsWith(newActiveReportTabTitle)) 
				{
					newTabIndexToSelect = i;
					break;
				} 
			}
		}
		
		if (tabChangeListener != null) {
			// When the active report did not survive, the listener is called by hand so the
			// project and help follow the current selection.
			if (newTabIndexToSelect == -1)
				tabChangeListener.stateChanged(new ChangeEvent(tabbedPane));
			else
				tabbedPane.setSelectedIndex(newTabIndexToSelect);
		}
		else if (newTabIndexToSelect != -1)
			tabbedPane.setSelectedIndex(newTabIndexToSelect);
		
		// The left panel is replaced by the selected report's main panel.
		int selectedTabIndex = tabbedPane.getSelectedIndex();
		if (selectedTabIndex != -1)
			SetLeftComponent(((AbstractSettingsPanel)reportTabs.get(selectedTabIndex)).getMainPanel());
		// The layout menu is rebuilt so its check marks follow the new layout.
		refreshLayoutMenu();
	}
	
	/**
	 * The filter menu refills itself each time it opens, so newly saved filters appear.
	 */
	private void addReportFilterMenu(JMenuBar menuBar) {
	    JMenu menu = new JMenu(LocalizedStrings.getString(resourceBundle, "report.filter")); 
		menu.setMnemonic(KeyEvent.VK_F);
		
		menu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {}

            public void menuSelected(MenuEvent e) {
                fillFilterMenu((JMenu)e.getSource()); 
            }

            public void menuDeselected(MenuEvent e) {}
		});
		menuBar.add(menu);	
	}
    private Action reportManagerAction;
    class NewReportsAction extends AbstractAction {
        /**
         * Supplies a large toolbar icon and a small TINY_ICON for menus.
         */
        NewReportsAction() {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/reports.png");
            putValue(Action.SMALL_ICON, new ImageIcon(url));

            url = ClassLoader.getSystemResource("com/evdevel/ui/images/newreport.png");
            putValue("TINY_ICON", new ImageIcon(url));
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "reports.custom.new"));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,
                    "reports.custom.new.tooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            CreateReportTemplate();
        }

}
    /**
     * New trigger template; requires Enterprise or server, no running update, and opens dialog
     * type 1.
     */
    class NewTriggerAction extends AbstractAction {
        NewTriggerAction() {
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "new.trigger"));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "new.trigger.tooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if (((Project) project).checkUpdateRunning())
                return;

            ShowReportTemplateDialog(null, 1);
        }

}
    // special filters
    static class EditFilterAction extends AbstractAction {
        /**
         * Opens the filter editor on a named filter; Enterprise or server only.
         */
        private Filter mFilter;

        EditFilterAction(Filter filter) {
            mFilter = filter;

            // The filter name is looked up as a resource key.
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,
                    mFilter.GetName()));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format(resourceBundle,
                    "edit.filter", mFilter.GetName()));
        }

        public void actionPerformed(ActionEvent evt) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            new ComplexFilterDialog(getMainFrame(), mFilter).ShowDialog();
        }

}
    /**
     * Opens an empty filter editor; Enterprise or server only.
     */
    static class DefineFilterAction extends AbstractAction {
        DefineFilterAction() {
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,
                    "create.filter"));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,
                    "create.filter.tooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            new ComplexFilterDialog(getMainFrame()).ShowDialog();
        }

}
    /**
     * Opens the template manager in trigger mode (1).
     */
    class ShowTriggerManager extends AbstractAction {
        public ShowTriggerManager() {
            putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(),
                    "manage.triggers"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            ReportTemplateUIManager mngr = new ReportTemplateUIManager(GetProject(),
                    1);
            mngr.ShowDialog();
        }

}
    /**
     * Opens the filter manager; Enterprise or server only.
     */
    static class ShowFilterManager extends AbstractAction {
        public ShowFilterManager() {
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
                    "com/evdevel/ui/images/custom-filter.png")));

            putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(),
                    "manage.filters"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            FilterManager mngr = new FilterManager();
            mngr.ShowDialog();
        }

}

    /**
     * Fixed items first, then one edit item per named filter in the registry's sorted order; ids
     * with no loaded filter are skipped.
     */
    private void fillFilterMenu(JMenu menu) {
        menu.removeAll();

        Action action = new DefineFilterAction();
        JMenuItem menu_item = new JMenuItem(action);
        menu_item.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        menu.add(menu_item);

        ShowFilterManager mngr = new ShowFilterManager();
        menu_item = new JMenuItem(mngr);
        menu_item.setIcon((ImageIcon) mngr.getValue("TINY_ICON"));
        menu.add(menu_item);

        // add special filters
        FilterResultSet rfilters = Application.GetStorage().loadFilters();
        // A null id list leaves only the fixed items.
        ArrayList special_filter_ids = FilterRegistry.getSortedNamedFilterIds(rfilters);
        if (special_filter_ids == null)
            return;

        if (special_filter_ids.size() > 0)
            menu.addSeparator();

        for (Object special_filter_id1 : special_filter_ids) {
            Integer special_filter_id = (Integer) special_filter_id1;
            Filter filter = rfilters.GetFilter(special_filter_id);
            if (filter == null) {
                continue;
            }

            Action actionFr = new EditFilterAction(filter);
            JMenuItem item = new JMenuItem(actionFr);
            menu.add(item);
        }
    }

    /**
     * The triggers menu refills itself on each opening.
     */
    private void addTriggersMenu(JMenuBar menu) {

        JMenu fileMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "edit.triggers"));
        fileMenu.setMnemonic(KeyEvent.VK_T);
        fileMenu.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillTriggersMenu((JMenu) e.getSource());

            }

            public void menuDeselected(MenuEvent e) {
            }
        });
        menu.add(fileMenu);
    }

    /**
     * The execute submenu fills itself on opening and runs triggers through ReportsPreviewAction
     * in template mode (-1); the items below open triggers for editing (type 1).
     */
    private void fillTriggersMenu(JMenu theMenu) {
        theMenu.removeAll();

        NewTriggerAction newTrigAction = new NewTriggerAction();
        JMenuItem mItem = new JMenuItem(newTrigAction);
        mItem.setIcon(GetImageIcon("com/evdevel/ui/images/new-trigers.png"));
        theMenu.add(mItem);

        ShowTriggerManager mngrTrigAction = new ShowTriggerManager();
        mItem = new JMenuItem(mngrTrigAction);
        mItem.setIcon(GetImageIcon("com/evdevel/ui/images/manager-trigers.png"));
        theMenu.add(mItem);

        final JMenu executeMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "menuitem.execute"));
        executeMenu.setIcon(transparentIcon);
        theMenu.add(executeMenu);
        applyMenuMargin(executeMenu);

        executeMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                executeMenu.removeAll();

                // Read again on each opening, so the list is current.
                ArrayList templates = ((Project) project).GetTriggerUITemplates();
                for (int i = 0; i < templates.size(); i++) {
                    Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), -1, true);
                    JMenuItem mItem = new JMenuItem(reportsAct);
                    executeMenu.add(mItem);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        // The separator is added only when triggers exist.
        ArrayList templates = ((Project) project).GetTriggerUITemplates();
        if (templates.size() > 0) {
            theMenu.addSeparator();
        }

        for (int i = 0; i < templates.size(); i++) {
            ReportUITemplate template = (ReportUITemplate) templates.get(i);

            Action reportsAct = new ReportsAction(template, 1);
            mItem = new JMenuItem(reportsAct);
            theMenu.add(mItem);
        }
    }

    /**
     * The custom reports menu refills itself on each opening.
     */
    private void addCustomReportsMenu(JMenuBar menu) {
        JMenu fileMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "rep.custom.menu"));
        fileMenu.setMnemonic(KeyEvent.VK_E);
        fileMenu.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillCustomReportsMenu((JMenu) e.getSource());
            }

            public void menuDeselected(MenuEvent e) {
            }
        });
        menu.add(fileMenu);
    }

    /**
     * The reports menu refills itself on each opening.
     */
    private void addReportsMenu(JMenuBar menu) {
        JMenu fileMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "rep.menu"));
        fileMenu.setMnemonic(KeyEvent.VK_R);
        fileMenu.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillReportsMenu((JMenu) e.getSource());
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        menu.add(fileMenu);
    }

    private void fillCustomReportsMenu(JMenu customReportsMenu) {
        customReportsMenu.removeAll();

        //add the New Report Action
        Action relAction = new NewReportsAction();
        // Ctrl+R for a new report; the manager uses Ctrl+Shift+R.
        relAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
        JMenuItem mItem = new JMenuItem(relAction);
        mItem.setIcon((ImageIcon) relAction.getValue("TINY_ICON"));
        customReportsMenu.add(mItem);

        // The manager action is created once and reused by the assistant.
        if (reportManagerAction == null) {
            reportManagerAction = new ShowReportManager();
        }
        // The two masks use distinct bits, so adding them gives the same value as OR.
        reportManagerAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK
                + InputEvent.SHIFT_DOWN_MASK));
        mItem = new JMenuItem(reportManagerAction);
        mItem.setIcon((ImageIcon) reportManagerAction.getValue("TINY_ICON"));
        customReportsMenu.add(mItem);

        ArrayList customReportsTemplates = AbstractApplication.
                GetApplicationStorage().getProjectTemplateList(((Project) project).GetID());

        // Template items follow a separator only when templates exist.
        if (customReportsTemplates.size() > 0) {
            customReportsMenu.addSeparator();
            addReportItems(customReportsTemplates, customReportsMenu, 0);
        }
    }

    /**
     * Adds getMaxMenuItems()+1 templates starting at count, then nests the rest in a 'more'
     * submenu recursively; with a limit of 10, items 0 to 10 go here and 11 onward into 'more'.
     */
    private void addReportItems(ArrayList customReportsTemplates, JMenu customReportsMenu, int count) {

        // items beyond the menu limit go into a nested "more" submenu
        int added = 0;
        for (int i = count; i < customReportsTemplates.size(); i++) {
            // The test runs before adding, so one item past the limit is added first.
            if (added > getMaxMenuItems()) {
                JMenu moreMenu = new JMenu(GetSimpleResource(
                        "more"));
                customReportsMenu.addSeparator();
                customReportsMenu.add(moreMenu);
                addReportItems(customReportsTemplates, moreMenu, i);
                return;
            } else {
                Action reportsAct = new ReportsAction(
                        (ReportUITemplate) customReportsTemplates.get(i));
                JMenuItem mItem = new JMenuItem(reportsAct);
                customReportsMenu.add(mItem);
                added++;
            }
        }
    }

    /**
     * Export menu: new export template, the export manager, a generate submenu refilled on
     * opening, then one edit item per template (type 2).
     */
    private void fillGenerateMenu(JMenu theMenu) {
        theMenu.removeAll();

        Action action = new NewExportRankReportAction();
        JMenuItem mItem = new JMenuItem(action);
        theMenu.add(mItem);

        action = new ShowExportReportManager();
        mItem = new JMenuItem(action);
        theMenu.add(mItem);

        final JMenu generateMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "button.generate"));
        theMenu.add(generateMenu);
        applyMenuMargin(generateMenu);

        generateMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                generateMenu.removeAll();

                // Read on each opening of the generate submenu.
                ArrayList templates = Application.GetStorage().getProjectTemplateList(project.GetID());

                for (int i = 0; i < templates.size(); i++) {
                    Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), -1, false);
                    JMenuItem mItem = new JMenuItem(reportsAct);
                    generateMenu.add(mItem);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        ArrayList templates = Application.GetStorage().getProjectTemplateList(project.GetID());
        // A null template list leaves only the fixed items.
        if (templates == null) {
            return;
        }

        if (templates.size() > 0) {
            theMenu.addSeparator();
        }

        for (int i = 0; i < templates.size(); i++) {
            ReportUITemplate template = (ReportUITemplate) templates.get(i);

            Action reportsAct = new ReportsAction(template, 2);
            mItem = new JMenuItem(reportsAct);
            theMenu.add(mItem);
        }
    }

    /**
     * Four submenus run the templates in modes 0 to 3, then a separator, the multiple-report
     * action and a list in template mode (-1).
     */
    private void fillReportsMenu(JMenu theMenu) {
        theMenu.removeAll();

        ArrayList templates = ((AwebrankApplication) Application.
                GetApplicationStorage()).getProjectTemplateList(GetProject().GetID());

        CreateReportsMenuSubmenu(theMenu, LABEL_SELECTED_SE_QUERY,
                0, templates);
        CreateReportsMenuSubmenu(theMenu, LABEL_SELECTED_SE_ALL_QUERIES,
                1, templates);
        CreateReportsMenuSubmenu(theMenu, LABEL_SELECTED_QUERY_ALL_SE,
                2, templates);
        CreateReportsMenuSubmenu(theMenu, LABEL_ALL_QUERIES_ALL_SE,
                3, templates);

        theMenu.addSeparator();

        // Created once and shared with the assistant's item.
        if (generateMultipleAction == null) {
            generateMultipleAction = new GenerateMultipleReports();
        }
        JMenuItem mItem = new JMenuItem(generateMultipleAction);
        theMenu.add(mItem);

        if (templates.size() > 0) {
            theMenu.addSeparator();
            addPreviewItems(theMenu, -1, templates, 0);
        }
    }

    /**
     * Same content as the reports menu without the multiple-report item, for the toolbar dropdown.
     */
    private void fillReportsPopupMenu(JPopupMenu theMenu) {
        theMenu.removeAll();

        int projectID = project.GetID();
        ArrayList templates = ((AwebrankApplication) Application.GetApplicationStorage()).getProjectTemplateList(projectID);

        CreateReportsPopupMenuSubmenu(theMenu, LABEL_SELECTED_SE_QUERY,
                0, templates);
        CreateReportsPopupMenuSubmenu(theMenu, LABEL_SELECTED_SE_ALL_QUERIES,
                1, templates);
        CreateReportsPopupMenuSubmenu(theMenu, LABEL_SELECTED_QUERY_ALL_SE,
                2, templates);
        CreateReportsPopupMenuSubmenu(theMenu, LABEL_ALL_QUERIES_ALL_SE,
                3, templates);

        if (templates.size() > 0) {
            theMenu.addSeparator();
            addPreviewItems(theMenu, -1, templates, 0);
        }
    }

    public void CreateReportsMenuSubmenu(JMenu parentMenu, String submenuTitle,
                                         int reportType, ArrayList templates) {

        JMenu reportMenu = new JMenu(submenuTitle);
        applyMenuMargin(reportMenu);

        if (templates != null) {
            addPreviewItems(reportMenu, reportType, templates, 0);
        }
        parentMenu.add(reportMenu);
    }

    /**
     * Same overflow rule as addReportItems, but the overflow submenu is filled by addReportItems,
     * so its entries use ReportsAction instead of ReportsPreviewAction.
     */
    protected void addPreviewItems(JPopupMenu reportMenu, int reportType,
                                   ArrayList templates, int count) {

        int added = 0;
        for (int i = count; i < templates.size(); i++) {
            if (added > getMaxMenuItems()) {
                JMenu moreMenu = new JMenu(GetSimpleResource(
                        "more"));
                reportMenu.addSeparator();
                reportMenu.add(moreMenu);
                addReportItems(templates, moreMenu, i);
                return;
            } else {
                Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), reportType, false);
                JMenuItem mItem = new JMenuItem(reportsAct);
                reportMenu.add(mItem);
                added++;
            }
        }
    }

    protected void addPreviewItems(JMenu reportMenu, int reportType,
                                   ArrayList templates, int count) {
        int added = 0;
        for (int i = count; i < templates.size(); i++) {
            if (added > getMaxMenuItems()) {
                JMenu moreMenu = new JMenu(GetSimpleResource(
                        "more"));
                reportMenu.addSeparator();
                reportMenu.add(moreMenu);
                addReportItems(templates, moreMenu, i);
                return;
            } else {
                Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), reportType, false);
                JMenuItem mItem = new JMenuItem(reportsAct);
                reportMenu.add(mItem);
                added++;
            }
        }
    }

    public void CreateReportsPopupMenuSubmenu(JPopupMenu parentMenu, String submenuTitle,
                                              int reportType, ArrayList templates) {
        JMenu reportMenu = new JMenu(submenuTitle);
        applyMenuMargin(reportMenu);
        if (templates != null) {
            addPreviewItems(reportMenu, reportType, templates, 0);
        }
        parentMenu.add(reportMenu);
    }

    /**
     * Needs startUpdateAction, pauseAction and stopAction from addUpdateControls; resumeMenuItem
     * is kept for updateResumeControls.
     */
    private void addDataGathererMenu(JMenuBar menu) {
        JMenu fileMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "dg.title"));
        fileMenu.setMnemonic(KeyEvent.VK_U);

        JMenuItem mItem = new JMenuItem(startUpdateAction);
        mItem.setMnemonic(KeyEvent.VK_S);
        mItem.setIcon((ImageIcon) startUpdateAction.getValue("TINY_ICON"));
        fileMenu.add(mItem);

        // Kept in a field so its text and icon can switch between Pause and Resume.
        resumeMenuItem = new JMenuItem(pauseAction);
        resumeMenuItem.setMnemonic(KeyEvent.VK_P);
        resumeMenuItem.setIcon((ImageIcon) pauseAction.getValue("TINY_ICON"));
        fileMenu.add(resumeMenuItem);

        mItem = new JMenuItem(stopAction);
        mItem.setMnemonic(KeyEvent.VK_T);
        mItem.setIcon((ImageIcon) stopAction.getValue("TINY_ICON"));
        fileMenu.add(mItem);

        fileMenu.addSeparator();
        // Appends the custom update kinds below the separator.
        CreateDataGathererJMenu(fileMenu);

        menu.add(fileMenu);
    }

    /**
     * Builds the help menu; purchase appears for trial or free editions, upgrade for other
     * non-enterprise licenses, a second register item for remote databases, and trial type or
     * evaluation items by license.
     */
    private JMenuBar addHelpMenu(JMenuBar menuBar) {
        helpMenu = new JMenu(helpLabel);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        JMenuItem menuItem = null;

        Action action = new HelpAction();
        menuItem = new JMenuItem(action);
        menuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        helpMenu.add(menuItem);

        action = new AssistantAction();
        AbstractButton btn = helpMenu.add(action);
        btn.setIcon((Icon) action.getValue("TINY_ICON"));

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                // The toggle reads the stored flag, not the visible pane, defaulting to false
                // here.
                if (!AbstractApplication.GetApplicationStorage().getBoolean(contextHelpKey, false)) {
                    showContextHelp();
                } else {
                    HideContextHelp();
                }
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_DOWN_MASK));
        menuItem = new JMenuItem(action);
        menuItem.setText(LocalizedStrings.getString(Application.getResourceBundle(), "dynamic.help"));
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/info16.png")));
        helpMenu.add(menuItem);

        menuItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "what.is.new") + "...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showFeaturesDialog();
            }
        });
        menuItem.setIcon(transparentIcon);
        helpMenu.add(menuItem);

        helpMenu.addSeparator();

        JMenuItem supportMenuItem = new JMenuItem(new SupportAction());
        supportMenuItem.setMnemonic(KeyEvent.VK_W);
        supportMenuItem.setIcon(transparentIcon);
        helpMenu.add(supportMenuItem);

        // The error reporting dialog is built now to supply its menu action.
        ErrorReportingDialog errorDialog = new ErrorReportingDialog(GetProject());

        supportMenuItem = new JMenuItem(errorDialog.getAction());
        supportMenuItem.setIcon(transparentIcon);
        helpMenu.add(supportMenuItem);

        supportMenuItem = new JMenuItem(
                GetSimpleResource(
                        "system.props.title"), transparentIcon);
        supportMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SystemPreferencesDialog dlg = new SystemPreferencesDialog();
            }
        });
        helpMenu.add(supportMenuItem);

        helpMenu.addSeparator();

        // Trial and free editions are offered purchase; others below Enterprise get upgrade.
        if (LicenseManager.isTrialMode() || LicenseManager.isFreeEdition()) {
            supportMenuItem = new JMenuItem(new PurchaseAction());
            supportMenuItem.setMnemonic(KeyEvent.VK_P);
            supportMenuItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconBuy);
            helpMenu.add(supportMenuItem);
        } else {
            if (!LicenseManager.isEnterpriseOrServer()) {
                JMenuItem mItem = new JMenuItem(new UpgradeAction());
                mItem.setMnemonic(KeyEvent.VK_U);
                mItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconBuy);
                helpMenu.add(mItem);
            }
        }

        RegisterDialog dialog = new RegisterDialog(false, getMainFrame(), true);
        Action regAction = dialog.getRegisterAction();
        JMenuItem regMenuItem = new JMenuItem(regAction);
        regMenuItem.setMnemonic(KeyEvent.VK_R);
        regMenuItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconUnlock);
        helpMenu.add(regMenuItem);

        // Remote database users get a second register item built with true.
        if (AbstractApplication.IsRemoteDatabaseAccess()) {
            dialog = new RegisterDialog(true, getMainFrame(), true);
            regAction = dialog.getRegisterAction();
            regMenuItem = new JMenuItem(regAction);
            regMenuItem.setMnemonic(KeyEvent.VK_S);
            regMenuItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconUnlock);
            helpMenu.add(regMenuItem);
        }

        // Trial mode offers a change of trial type; limited or licensed non-enterprise copies
        // offer an enterprise evaluation.
        if (LicenseManager.isTrialMode()) {
            Action trialType = new ChangeTrialType(false);
            JMenuItem mItem = new JMenuItem(trialType);
            mItem.setIcon(transparentIcon);
            helpMenu.add(mItem);
        } else if (!LicenseManager.isFreeEdition() && (LicenseManager.isLimited() ||
                (!LicenseManager.isEnterpriseOrServer() && !LicenseManager.isUnlicensed()))) {
            JMenuItem mItem = new JMenuItem(new EvaluateEnterprisePro());
            mItem.setIcon(transparentIcon);
            helpMenu.add(mItem);
        }

        helpMenu.addSeparator();

        JMenuItem mItem = new JMenuItem(new ShowSEAction());
        mItem.setIcon(transparentIcon);
        helpMenu.add(mItem);

        // Kept in a field as the about box for this menu.
        evaluationAboutBox = new EvaluationAboutBox(this);
        mItem = new JMenuItem(evaluationAboutBox.getAboutAction());
        mItem.setIcon(transparentIcon);
        helpMenu.add(mItem);

        menuBar.add(helpMenu);

        return menuBar;
    }

    /**
     * Scheduler menu with the new schedule item and the scheduler list; both actions are created
     * once.
     */
    private void addScheduleMenu(JMenuBar menu) {
        //schedule menu
        JMenu scheduleMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
                "schedule.menu"));
        scheduleMenu.setMnemonic(KeyEvent.VK_S);

        if (schedulerAction == null) {
            schedulerAction = new SchedulerAction();
        }
        JMenuItem mItem = new JMenuItem(schedulerAction);
        mItem.setIcon((ImageIcon) schedulerAction.getValue("TINY_ICON"));
        scheduleMenu.add(mItem);

        menu.add(scheduleMenu);

        if (scheduleDialogAction == null) {
            scheduleDialogAction = new ScheduleDialogAction();
        }
        mItem = new JMenuItem(scheduleDialogAction);
        mItem.setIcon(transparentIcon);
        scheduleMenu.add(mItem);
    }

    private WindowCloseListener windowCloseHandler;
    /**
     * Exports the current project to XML; needs Standard or better.
     */
    class ExportProjectToXMLAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent e) {
            if (!com.evdevel.awebrank.LicenseManager.isAtLeastStandard()) {
                DisplayFeatureNotAvailableMessage();
                return;
            } else {
                (new XMLExport(GetProject(), AbstractUserInterface.getMainFrame())).exportProject();
                return;
            }
        }


        public ExportProjectToXMLAction() {
            putValue("Name", GetSimpleResource("project.xml.export"));
            putValue("ShortDescription", GetSimpleResource("project.xml.export"));
            putValue("SmallIcon", AbstractUserInterface.transparentIcon);
        }

}
    class ImportProjectFromXMLAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent e) {
            if (!com.evdevel.awebrank.LicenseManager.isAtLeastStandard()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            // Importing needs the same three rights as renaming.
            if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(4) || !AbstractApplication.HasRight(3)) {
                AbstractUserInterface.showNoRightsWarning();
                return;
            } else {
                (new XMLImport(GetProject(), AbstractUserInterface.getMainFrame())).importFiles();
                return;
            }
        }


        public ImportProjectFromXMLAction() {
            putValue("Name", GetSimpleResource("project.xml.import"));
            putValue("ShortDescription", GetSimpleResource("project.xml.import"));
            putValue("SmallIcon", AbstractUserInterface.transparentIcon);
        }

}
    /**
     * Imports a project from the older format; needs rights 3 and 6 and no running update or
     * restore.
     */
    class ImportOldAWRAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent) {
            if (AbstractApplication.HasRight(3) && AbstractApplication.HasRight(6)) {
                Project prj = (Project)project;
                if (!prj.UpdateIsRunning() && !prj.isRestoreRunning())
                    (new ImportOldPrjDialog((Project)project)).Show();
            } else {
                AbstractUserInterface.showNoRightsWarning();
            }
        }

        public ImportOldAWRAction() {
            java.net.URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
            putValue("TINY_ICON", new ImageIcon(iconUrl));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "import.old.menu.item"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "import.old.menu.tooltip"));
        }

}
    /**
     * Imports a project through ImportPrjDialog; Standard or better, no running update or restore.
     */
    class ImportProjectAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent e) {
            if (!com.evdevel.awebrank.LicenseManager.isAtLeastStandard()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            Project prj = (Project)project;
            if (!prj.UpdateIsRunning() && !prj.isRestoreRunning())
                (new ImportPrjDialog((Project)project)).Show();
        }

        public ImportProjectAction() {
            java.net.URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
            putValue("TINY_ICON", new ImageIcon(iconUrl));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "import.wpg2.menu.item"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "import.wpg2.menu.tooltip"));
        }

}
    private JPopupMenu downstartPopupMenu;
    private Action resetProjectAction;
    private Action importProjectAction;
    private Action importOldAction;
    private JButton quickReportsButton;
    private JButton reportsArrowButton;
    private JButton updateArrowButton;
    private Action startUpdateAction;
    private JButton startUpdateButton;
    private Action customAction5;
    private Action customAction1;
    private Action customAction2;
    private Action customAction4;
    private Action customAction0;
    private Action updateMultipleProjectsAction;
    private Action updateRankAction;
    private Action scheduleDialogAction;

    /**
     * Builds the project menu; actions already made by createToolBar are reused through the null
     * checks, so toolbar and menu share enabled state.
     */
    private JMenu createProjectMenu() {
        JMenu result = new JMenu(LocalizedStrings.getString(Application.getResourceBundle(), "prj.menu"));
        result.setMnemonic(KeyEvent.VK_P);
        if (newProjectAction == null)
            newProjectAction = new NewProjectAction();
        JMenuItem mitem = new JMenuItem(newProjectAction);
        mitem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj16.png")));
        result.add(mitem);
        if (projectSettingsAction == null)
            projectSettingsAction = new ProjectSettings(GetProject(), -1);
        // The accelerator is put on the shared action, so any other component built from
        // projectSettingsAction also shows it.
        projectSettingsAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        mitem = new JMenuItem(projectSettingsAction);
        mitem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset16.png")));
        result.add(mitem);
        mitem = new JMenuItem(new ManageProjectsAction());
        mitem.setIcon(GetImageIcon("com/evdevel/ui/images/prefs16.png"));
        result.add(mitem);
        result.addSeparator();
        mitem = new JMenuItem(GetSimpleResource("suggest.competition"));
        mitem.setIcon(transparentIcon);
        mitem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String globalChoice = GetSimpleResource("competition.suggest.url");
                String localChoice = GetSimpleResource("competition.suggest.domain");
                Object[] possibleValues = {
                    globalChoice, localChoice
                };
                // The stored preference decides which choice is preselected.
                boolean useLocal = Application.GetStorage().getBoolean("DefaultSuggestCompetitors", false);
                // The dialog has empty message and title text.
                // The preselected entry follows the stored preference, so the last choice is
                // offered again.
                Object selectedValue = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), "", "", JOptionPane.INFORMATION_MESSAGE, null, possibleValues, useLocal ? ((Object) (localChoice)) : ((Object) (globalChoice)));
                if (selectedValue == null)
                {
                    return;
                } else
                {
                    // Identity comparison works because the dialog returns one of the offered
                    // objects.
                    useLocal = selectedValue == localChoice;
                    Application.GetStorage().setBoolean("DefaultSuggestCompetitors", useLocal);
                    SuggestCompetition suggestCompetition = new SuggestCompetition(GetProject(), useLocal);
                    suggestCompetition.ShowDialog();
                    return;
                }
            }

        });
        result.add(mitem);
        result.addSeparator();
        // A new rename action replaces any earlier one; Enable uses this instance.
        renameProjectAction = new RenameProjectAction();
        result.add(new JMenuItem(renameProjectAction));
        if (duplicateProjectAction == null)
            duplicateProjectAction = new DuplicateProjectAction();
        result.add(new JMenuItem(duplicateProjectAction));
        if (resetProjectAction == null)
            resetProjectAction = new ResetProjectAction();
        JMenuItem mi = new JMenuItem(resetProjectAction);
        mi.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png")));
        result.add(mi);
        if (deleteProjectAction == null)
            deleteProjectAction = new DeleteProjectAction();
        result.add(new JMenuItem(deleteProjectAction));
        // Kept in a field so Enable can toggle it.
        removeDataAction = new AbstractUserInterface.RemoveDataAction();
        mi = new JMenuItem(removeDataAction);
        mi.setIcon((ImageIcon)removeDataAction.getValue("TINY_ICON"));
        result.add(mi);
        result.addSeparator();
        JMenu nestItem = new JMenu(LocalizedStrings.getString(UserInterface.resourceBundle, "button.export"));
        result.add(nestItem);
        nestItem.setIcon(transparentIcon);
        applyMenuMargin(nestItem);
        JMenu sn = new JMenu(LocalizedStrings.getString(UserInterface.resourceBundle, "data.export"));
        nestItem.add(sn);
        sn.setIcon(transparentIcon);
        applyMenuMargin(sn);
        // Filled on opening through fillGenerateMenu.
        sn.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillGenerateMenu(sn);
            }

        });
        nestItem.add(new ExportProjectToXMLAction());
        // The project supplies its own keyword analysis export item, relabelled here.
        JMenuItem mitem2 = GetProject().GetExportKeywordAnalysis();
        mitem2.setText(LocalizedStrings.getString(UserInterface.resourceBundle, "export.kw.analysis"));
        mitem2.setIcon(transparentIcon);
        nestItem.add(mitem2);
        nestItem = new JMenu(LocalizedStrings.getString(UserInterface.resourceBundle, "simple.import"));
        nestItem.setIcon(transparentIcon);
        applyMenuMargin(nestItem);
        nestItem.add(new ImportProjectFromXMLAction());
        result.add(nestItem);
        importProjectAction = new ImportProjectAction();
        mi = new JMenuItem(importProjectAction);
        mi.setIcon((ImageIcon)importProjectAction.getValue("TINY_ICON"));
        nestItem.add(mi);
        importOldAction = new ImportOldAWRAction();
        mi = new JMenuItem(importOldAction);
        mi.setIcon((ImageIcon)importOldAction.getValue("TINY_ICON"));
        nestItem.add(mi);
        importCsvAction = new ImportFromCSVAction();
        mi = new JMenuItem(importCsvAction);
        mi.setIcon(transparentIcon);
        nestItem.add(mi);
        result.addSeparator();
        backupAction = new AbstractUserInterface.BackupAction();
        mi = new JMenuItem(backupAction);
        mi.setIcon((ImageIcon)backupAction.getValue("TINY_ICON"));
        result.add(mi);
        restoreProjectAction = new RestoreProjectAction();
        mi = new JMenuItem(restoreProjectAction);
        mi.setIcon((ImageIcon)restoreProjectAction.getValue("TINY_ICON"));
        result.add(mi);
        JMenuItem anItem;
        // The Quit item appears in this menu only on Windows.
        if (OsDetector.isWindows())
        {
            anItem = new JMenuItem(new QuitAction());
            anItem.setIcon(transparentIcon);
            result.addSeparator();
            result.add(anItem);
        }
        return result;
    }

    private JPanel createToolBar() {
        // WrapLayout wraps the toolbars onto new rows when the frame narrows.
        mainPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
        JToolBar toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new AssistantAction()));
        toolBar.addSeparator();
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        // 6 by 28 spacers separate the toolbar groups.
        Dimension spacer = new Dimension(6, 28);
        // Creates the update, pause and stop actions used later by the menus.
        addUpdateControls(toolBar);
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new AbstractUserInterface.AddBookmark()));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        if (newProjectAction == null)
            newProjectAction = new NewProjectAction();
        toolBar.add(GetButton(newProjectAction));
        if (deleteProjectAction == null)
            deleteProjectAction = new DeleteProjectAction();
        JButton b = GetButton(deleteProjectAction);
        java.net.URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/delete.png");
        b.setIcon(new ImageIcon(iconUrl));
        toolBar.add(b);
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        if (duplicateProjectAction == null)
            duplicateProjectAction = new DuplicateProjectAction();
        b = GetButton(duplicateProjectAction);
        iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate.png");
        b.setIcon(new ImageIcon(iconUrl));
        toolBar.add(b);
        if (resetProjectAction == null)
            resetProjectAction = new ResetProjectAction();
        b = GetButton(resetProjectAction);
        b.setIcon((ImageIcon)resetProjectAction.getValue("TINY_ICON"));
        toolBar.add(b);
        if (projectSettingsAction == null)
            projectSettingsAction = new ProjectSettings(GetProject(), -1);
        toolBar.add(GetButton(projectSettingsAction));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        // Kept so updateReportButtonState can enable it per report.
        quickReportsButton = GetButton(new QuickReportsAction());
        toolBar.add(quickReportsButton);
        java.net.URL iconResource = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
        reportsArrowButton = new JButton(new ImageIcon(iconResource));
        reportsArrowButton.setText(null);
        reportsArrowButton.setFocusable(false);
        reportsArrowButton.setContentAreaFilled(false);
        reportsArrowButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "reportsdown.tooltip"));
        reportsArrowButton.setMargin(getDefaultInsets());
        JButton reportsButton = GetButton(new NewReportsAction());
        toolBar.add(reportsButton);
        toolBar.add(reportsArrowButton);
        setBorder(reportsButton, true);
        setBorder(reportsArrowButton, true);
        // The reports dropdown refills itself on each opening.
        final JPopupMenu reportsPopupMenu = new JPopupMenu();
        reportsPopupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                fillReportsPopupMenu(reportsPopupMenu);
            }

        });
        reportsPopupMenu.addPopupMenuListener(new PopupBorderListener(reportsButton, reportsArrowButton));
        // Two hover listeners with the same buttons, one per half, so either half highlights both.
        PopupHoverListener hoverListener1 = new PopupHoverListener(reportsButton, reportsArrowButton, reportsPopupMenu);
        PopupHoverListener hoverListener2 = new PopupHoverListener(reportsButton, reportsArrowButton, reportsPopupMenu);
        reportsButton.addMouseListener(hoverListener1);
        reportsArrowButton.addMouseListener(hoverListener2);
        // The arrow half opens the popup under the reports button.
        reportsArrowButton.addActionListener(new PopupButtonListener(reportsButton, reportsArrowButton, reportsPopupMenu));
        if (scheduleDialogAction == null)
            scheduleDialogAction = new ScheduleDialogAction();
        toolBar.add(GetButton(scheduleDialogAction));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new PrefsAction()));
        toolBar.add(GetButton(new AddressBookAction()));
        toolBar.add(GetButton(new FtpBookAction()));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new OpenSubmitterAction()));
        toolBar.add(GetButton(new ViewLogAction()));
        toolBar.add(GetButton(new ShowUserNotesDialogAction()));
        toolBar.add(GetButton(new KeywordResearchAction()));
        toolBar.add(GetButton(new WebsiteOptimizationAction()));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new HelpAction()));
        mainPanel.add(toolBar);
        return mainPanel;
    }

    public void DisplayAddressBook() {
        (new AddressBookDialog(getHelpDialog())).showDialog(getMainFrame());
    }

    @Override
    public void ShowProjectEmailSettings() {
        (new ProjectSettings(GetProject(), 3)).actionPerformed(null);
    }

    @Override
    public void ShowProjectSettings(int defaultTab) {
        (new ProjectSettings(GetProject(), defaultTab)).actionPerformed(null);
    }

    /**
     * Icon-only, unfocusable flat button that shows a raised border while hovered; the text is
     * cleared so the action name only serves as tooltip fallback.
     */
    public static JButton GetButton(Action action) {
        JButton button = new JButton(action);
        button.setText(null);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.addMouseListener(new ButtonHoverBorderListener());
        setBorder(button, true);
        return button;
    }

    /**
     * Fills the update dropdown with the custom update kinds; the action objects are shared with
     * CreateDataGathererJMenu, so enabled state is common.
     */
    public void CreateDataGathererPopupMenu(JPopupMenu popup) {
        if (customAction5 == null)
            customAction5 = new StartCustomAction(5);
        popup.add(new JMenuItem(customAction5));
        if (customAction1 == null)
            customAction1 = new StartCustomAction(1);
        popup.add(new JMenuItem(customAction1));
        if (customAction2 == null)
            customAction2 = new StartCustomAction(2);
        popup.add(new JMenuItem(customAction2));
        if (customAction4 == null)
            customAction4 = new StartCustomAction(4);
        popup.add(new JMenuItem(customAction4));
        if (customAction0 == null)
            customAction0 = new StartCustomAction(0);
        popup.add(new JMenuItem(customAction0));
        if (updateMultipleProjectsAction == null)
            updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
        // Added as an action, which creates the menu item.
        popup.add(updateMultipleProjectsAction);
        if (updateRankAction == null)
            updateRankAction = new UpdateRankAction();
        popup.add(new JMenuItem(updateRankAction));
    }

    public void CreateDataGathererJMenu(JMenu menu) {
        if (customAction5 == null)
            customAction5 = new StartCustomAction(5);
        // Modifier 640 is Ctrl+Alt (128 | 512).
        // Because the actions are shared, the popup items show these accelerators too once this
        // menu has been built.
        customAction5.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 640));
        menu.add(new JMenuItem(customAction5));
        if (customAction1 == null)
            customAction1 = new StartCustomAction(1);
        menu.add(new JMenuItem(customAction1));
        if (customAction2 == null)
            customAction2 = new StartCustomAction(2);
        menu.add(new JMenuItem(customAction2));
        if (customAction4 == null)
            customAction4 = new StartCustomAction(4);
        menu.add(new JMenuItem(customAction4));
        if (customAction0 == null)
            customAction0 = new StartCustomAction(0);
        menu.add(new JMenuItem(customAction0));
        menu.addSeparator();
        if (updateMultipleProjectsAction == null)
            updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
        menu.add(new JMenuItem(updateMultipleProjectsAction));
        // Set after the item exists; the item follows changes to its action's properties, so it
        // still shows the accelerator.
        updateMultipleProjectsAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK));
        if (updateRankAction == null)
            updateRankAction = new UpdateRankAction();
        menu.add(new JMenuItem(updateRankAction));
    }

    private Container setupWindow() {
        // Closing is handled entirely by WindowCloseListener, which can decide whether the
        // window really closes.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // One listener handles closing and window state changes.
        windowCloseHandler = new WindowCloseListener();
        mainFrame.addWindowListener(windowCloseHandler);
        mainFrame.addWindowStateListener(windowCloseHandler);
        // Keeps bounds current while the frame is in normal state.
        mainFrame.addComponentListener(new WindowBoundsListener());
        Container cp = mainFrame.getContentPane();
        cp.setLayout(new BorderLayout());
        return cp;
    }

    private void addUpdateControls(JToolBar toolBar) {
        // Start, dropdown arrow, pause and stop buttons; pause and stop are disabled by their
        // constructors until a gather runs.
        startUpdateAction = new StartUpdateAction();
        startUpdateButton = GetButton(startUpdateAction);
        toolBar.add(startUpdateButton);
        java.net.URL iconResource = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
        updateArrowButton = new JButton(new ImageIcon(iconResource));
        updateArrowButton.setFocusable(false);
        updateArrowButton.setContentAreaFilled(false);
        updateArrowButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "downstart.tooltip"));
        updateArrowButton.setMargin(getDefaultInsets());
        toolBar.add(updateArrowButton);
        setBorder(updateArrowButton, true);
        downstartPopupMenu = new JPopupMenu();
        CreateDataGathererPopupMenu(downstartPopupMenu);
        // The arrow opens the dropdown under the start button.
        updateArrowButton.addActionListener(new PopupButtonListener(startUpdateButton, updateArrowButton, downstartPopupMenu));
        updateArrowButton.addMouseListener(new PopupHoverListener(startUpdateButton, updateArrowButton, downstartPopupMenu));
        downstartPopupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuCanceled(PopupMenuEvent e) {
                setBorder(updateArrowButton, true);
                setBorder(startUpdateButton, true);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                setBorder(updateArrowButton, true);
                setBorder(startUpdateButton, true);
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

        });
        // Both halves start flat.
        setBorder(updateArrowButton, true);
        setBorder(startUpdateButton, true);
        pauseAction = new PauseAction();
        pauseButton = GetButton(pauseAction);
        toolBar.add(pauseButton);
        setBorder(pauseButton, true);
        stopAction = new StopAction();
        JButton stopButton = GetButton(stopAction);
        toolBar.add(stopButton);
        setBorder(stopButton, true);
    }

    public void DisplayFtpProfiles() {
        (new FtpProfilesBookDialog(getHelpDialog())).showDialog(getMainFrame());
    }

	public static final boolean FEATURE_FLAG = false;

	public static int[] keyCodes;

	public static ImageIcon logoIcon;

	/** The Search engine icon */
	public static ImageIcon searchEngineIcon;

	/** The Keyword icon */
	public static ImageIcon keywordIcon;

	private static ImageIcon submissionIcon;
	/**
	 * Opens the ad preview settings manager; Enterprise or server only.
	 */
	static class OpenAdwordsPreviewToolSettings extends AbstractAction {

		public OpenAdwordsPreviewToolSettings() {
			putValue(NAME, LocalizedStrings.getString(resourceBundle,
					"adwords.settings.manager")
					+ "...");
			putValue(Action.SMALL_ICON, transparentIcon);
			putValue("TINY_ICON", transparentIcon);
		}

		public void actionPerformed(ActionEvent e) {
			if (LicenseManager.isEnterpriseOrServer()) {
				AdwordsPreviewToolSettingsManager dlg = new AdwordsPreviewToolSettingsManager(
						(Project) instance.getProject());
				dlg.setVisible(true);
			} else
				DisplayFeatureNotAvailableMessage();
		}

}
	/**
	 * Opens the address book; Professional or better.
	 */
	private class AddressBookAction extends AbstractAction {
		public AddressBookAction() {
			URL imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/addressbook.png");
			ImageIcon icon = new ImageIcon(imageLocation);
			putValue(Action.SMALL_ICON, icon);

			imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/addressbook16.png");
			icon = new ImageIcon(imageLocation);
			putValue("TINY_ICON", icon);
			 
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,
					"addressbook.button"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
					resourceBundle, "addressbook.tooltip"));
			putValue(Action.MNEMONIC_KEY, 
					KeyEvent.VK_A);
		}

		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isAtLeastProfessional()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			DisplayAddressBook();
		}
}
	/**
	 * Opens the FTP profile book; Professional or better.
	 */
	private class FtpBookAction extends AbstractAction {
		public FtpBookAction() {
			URL imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/ftp-book-ftp24x24.png");
			ImageIcon icon = new ImageIcon(imageLocation);
			putValue(Action.SMALL_ICON, icon);

			imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
			icon = new ImageIcon(imageLocation);
			putValue("TINY_ICON", icon);
			 
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,
					"ftpbook.button"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
					resourceBundle, "ftpbook.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isAtLeastProfessional()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			DisplayFtpProfiles();
		}

}
	/**
	 * Opens the preferences dialog on its default page (-1), with Ctrl+P.
	 */
	private class PrefsAction extends AbstractAction {
		public PrefsAction() {
			URL imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/prefs.png");
			ImageIcon icon = new ImageIcon(imageLocation);
			putValue(Action.SMALL_ICON, icon);

			imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/prefs16.png");
			icon = new ImageIcon(imageLocation);
			putValue("TINY_ICON", icon);
			 
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,
					"prefs.button"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
					resourceBundle, "prefs.tooltip"));
			putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			putValue(Action.MNEMONIC_KEY,
					KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent e) {
			DisplayNewPreferences(-1);
		}
}

	/**
	 * Builds the options menu: preferences, address and FTP books, headers and footers (refilled
	 * on opening), layouts, user profiles and several managers.
	 */
	private void createOptionsMenu(JMenuBar bar) {
		JMenu menu = new JMenu(LocalizedStrings.getString(resourceBundle,
				"options.menu"));
		menu.setMnemonic(KeyEvent.VK_O);
		
		Action action = new PrefsAction();
		JMenuItem item = new JMenuItem(action);
		final ImageIcon icon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon);
		menu.add(item);
		
		action = new AddressBookAction();
		item = new JMenuItem(action);

		final ImageIcon tinyIcon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(tinyIcon);
		menu.add(item);

		action = new FtpBookAction();
		item = new JMenuItem(action);

		final ImageIcon tissiIcon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(tissiIcon);
		menu.add(item);
		
		// create headers footers menu
		final JMenu headersMenu = new JMenu(resourceBundle.getString("headers.footers"));
		applyMenuMargin(headersMenu);
		URL imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/headerfooter.png");
		headersMenu.setIcon(new ImageIcon(imageLocation));
		
		menu.add(headersMenu);
		headersMenu.addMenuListener(new MenuListener() {
			
			public void menuDeselected(MenuEvent e) {
			}
			
			public void menuSelected(MenuEvent e) {
				// Headers and footers are listed fresh on each opening.
				populateHeadersFootersMenu(headersMenu, project);
			}
			
			public void menuCanceled(MenuEvent e) {
			}
		});
		
		menu.addSeparator();

		createLayoutMenu(menu);
		
		JMenu profileMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
				"user.profiles"));
		applyMenuMargin(profileMenu);
		profileMenu.setIcon(transparentIcon);
		menu.add(profileMenu);

		// The profiles submenu rebuilds itself on each opening.
		profileMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent ev) {
				buildProfileMenu(profileMenu);
			}
			public void menuDeselected(MenuEvent ev) {
			}
			public void menuCanceled(MenuEvent ev) {
			}
		});

		menu.addSeparator();
		
		JMenuItem projectListItem = new JMenuItem(LocalizedStrings.getString(
				resourceBundle, "manage.project.list")
				+ "...");
		projectListItem.setIcon(transparentIcon);
		projectListItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!LicenseManager.isAtLeastProfessional()) {
							DisplayFeatureNotAvailableMessage();
							return;
						}
						ShowProjectListManager();
					}
				});
		menu.add(projectListItem);

		JMenuItem multipleSelMan = new JMenuItem(LocalizedStrings.getString(
				resourceBundle, "multi.sel.dates.man.menu")
				+ "...");
		multipleSelMan.setIcon(transparentIcon);
		multipleSelMan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Vector templates = GetProject()
						.GetMultipleSelectDateTemplates(null);
				MultipleSelectDateManager dlg = new MultipleSelectDateManager(
						GetProject().GetAllDays((DatabaseAccess) null), templates, GetProject());
				dlg.Show();
				// The project is notified only when templates changed.
				if (dlg.GetTemplatesChanged())
					((Project) project).NotifyMultipleDateTemplatesChanged();
			};
		});
		menu.add(multipleSelMan);
		
		JMenuItem searchEngManItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selist.manager") + "...");
		searchEngManItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ArrayList defaultTEsList = new ArrayList();
				// The read-only state decides whether the list can be edited.
				SEListManager dlgSEs = new SEListManager(GetProject(),
						GetProject().IsReadOnly(getMainFrame()),
						defaultTEsList);
				dlgSEs.Show();
				GetProject().NotifyAllChanged();
			}
		});
		searchEngManItem.setIcon(transparentIcon);
		menu.add(searchEngManItem);


		JMenuItem ktItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.keyword.categories") + "...");
		ktItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Active keywords are passed to the manager; a null collection gives an empty
				// list.
				Collection keywordCollection = ((Project) project).GetQueries(null).GetActiveQueries();
				ArrayList defaultKsList = new ArrayList();
				if (keywordCollection != null)
					defaultKsList.addAll(keywordCollection);
				new KeywordsCategoriesManager((Project) project, defaultKsList).ShowDialog();
			}
		});
		ktItem.setIcon(transparentIcon);
		menu.add(ktItem);
		menu.addSeparator();
		
		JMenuItem manageAgItem = new JMenuItem(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "accessgroup.manager")
				+ "...");
		manageAgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When login is required the manager is refused.
				if (isLoginRequired()) {
					showNoRightsWarning();
					return;
				}
				// Users in any group other than id 0 cannot edit access groups.
				if (AbstractApplication.GetUserAccessGroup().GetId() != 0) {
					JOptionPane.showMessageDialog(
							getMainFrame(),
							LocalizedStrings.getString(
									AbstractApplication.getResourceBundle(),
									"accessgroup.cannot.edit"),
							LocalizedStrings.getString(
									AbstractApplication.getResourceBundle(),
									"warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				new AccessGroupManager();
			}
		});
		manageAgItem.setIcon(transparentIcon);
		menu.add(manageAgItem);

		JMenuItem manageProxies = new JMenuItem(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "manage.proxies")
				+ "...");
		manageProxies.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ShowProxyManager();
			}
		});
		manageProxies.setIcon(transparentIcon);
		menu.add(manageProxies);
		
		addBrowserManagerItem(menu);
		
		bar.add(menu);
	}

	/**
	 * Builds the tools menu: progress, submitters, log, notes, keyword research, visibility
	 * updates, local and ad preview settings and website optimisation.
	 */
	private void createToolsMenu(JMenuBar bar) {
		JMenu menu = new JMenu(LocalizedStrings.getString(resourceBundle,
				"tools.menu"));
		menu.setMnemonic(KeyEvent.VK_T);
		
		Action action = new OpenProgressAction();
		JMenuItem item = new JMenuItem(action);
		final ImageIcon icon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon);
		menu.add(item);

		action = new OpenSubmitterAction();
		item = new JMenuItem(action);
		final ImageIcon icon2 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon2);
		menu.add(item);

		action = new ViewLogAction();
		item = new JMenuItem(action);
		final ImageIcon icon3 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon3);
		menu.add(item);

		action = new ShowUserNotesDialogAction();
		item = new JMenuItem(action);
		final ImageIcon icon4 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon4);
		menu.add(item);

		JMenu krMenu = new JMenu(GetSimpleResource("kw.research"));
		menu.add(krMenu);

		action = new KeywordToolAction();
		item = new JMenuItem(action);
		final ImageIcon icon5 = (ImageIcon) action.getValue("TINY_ICON");
		// The keyword tool icon decorates the submenu while its item gets a blank icon.
		krMenu.setIcon(icon5);
		
		item.setIcon(transparentIcon);

		krMenu.add(item);

		item = new JMenuItem(GetSimpleResource("api.research.tool"));
		item.setIcon(transparentIcon);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isAtLeastStandard()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new KeywordAPIResearchTool(GetProject());
			}
		});
		krMenu.add(item);

		JMenu vuMenu = new JMenu(LocalizedStrings.getString(resourceBundle,
				"update.visibility"));
		menu.add(vuMenu);
		vuMenu.setIcon(transparentIcon);
		applyMenuMargin(vuMenu);
		addVisibilityMenuItems(vuMenu);
		
		action = new OpenLocalSettings();
		item = new JMenuItem(action);
		final ImageIcon icon6 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon6);
		menu.add(item);
		
		action = new OpenAdwordsPreviewToolSettings();
		item = new JMenuItem(action);
		final ImageIcon icon7 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon7);
		menu.add(item);
		
		item = new JMenuItem(LocalizedStrings.getString(
				Application.getResourceBundle(), "website.optimisation"));
		item.setIcon(getUiImageIcon("wo16"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DisplayWebsiteOptimisation(null, true);
			}
		});
		menu.add(item);

		bar.add(menu);
	}
	
	/**
	 * Opens the website optimisation dialog with every stored keyword, active then inactive, and
	 * each website URL as 'domain/url'; returns null when unlicensed or when the dialog is already
	 * open, which is brought to the front.
	 */
	public AWRKeywordOptimisationUI DisplayWebsiteOptimisation(String url, boolean cacheEnabled) {
		if (!LicenseManager.isAtLeastStandard()) {
			DisplayFeatureNotAvailableMessage();
			return null;
		}
		if(WebsiteAnalysisDialog.isOpen()) {
			WebsiteAnalysisDialog.bringToFront();
			return null;
		}
		com.evdevel.awebrank.db.QueryResultSet storedQueries = GetProject().GetStorage().getQueries(null);
		Collection kwCollection = null;
		if (storedQueries != null) {
			// Copied into a new list so inactive keywords can be appended.
			kwCollection = new ArrayList(storedQueries.GetActiveQueries());
			kwCollection.addAll(storedQueries.GetInactiveQueries());
		}
		final ArrayList kwList = new ArrayList();
		if (kwCollection!= null){
			for (Iterator iter = kwCollection.iterator(); iter
					.hasNext();) {
				Query kw = (Query) iter.next();
				kwList.add(kw.GetName());
			}
		}
		
		final ArrayList domainList = new ArrayList();
		// The website list is read inside a database transaction passed to readDatabases.
		ProjectDataAccess transaction = new ProjectDataAccess() {
			@Override
			public String getTitle() {
				return "Website Optimization Website Reader";
			}
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException {
				final Website[] webs = GetProject().GetWebsites(this);
				if (webs != null) {
					for (int i=0; i<webs.length; i++) {
						Website site = webs[i];
						final ArrayList urls = site.GetURLs();
						// Domain 'a.com' with URL 'shop' gives 'a.com/shop'.
						for (int j=0; j<urls.size(); j++) 
							domainList.add(site.GetDomain() + "/" + 
									((WebsiteURL)urls.get(j)).GetURL());
					}
				}
			}
		};
	        
		Project.readDatabases(GetProject().GetProjectStorage().getDatabase(), transaction);
		
		AWRKeywordOptimisationUI dlg = 
				new AWRKeywordOptimisationUI(domainList, kwList, GetProject(), url, cacheEnabled);
		dlg.show();
		
		return dlg;
	}
	
	/**
	 * One item per visibility type 0, 1 and 2.
	 */
	private void addVisibilityMenuItems(JMenu menuVisibility) {
		JMenuItem item = new JMenuItem(new UpdateVisibilityAction(0));
		item.setIcon(transparentIcon);
		menuVisibility.add(item);

		item = new JMenuItem(new UpdateVisibilityAction(1));
		item.setIcon(transparentIcon);
		menuVisibility.add(item);

		item = new JMenuItem(new UpdateVisibilityAction(2));
		item.setIcon(transparentIcon);
		menuVisibility.add(item);
	}


	/**
	 * Loads the filter icons; a missing resource leaves that icon unchanged.
	 */
	public static void InitializeFiltersIcons() {
		URL imageLocation;
		imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/search-engine.png");

		if (imageLocation != null)
			searchEngineIcon = new ImageIcon(imageLocation);
		imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/keyword.png");

		if (imageLocation != null)
			keywordIcon = new ImageIcon(imageLocation);

		imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/url.png");

		if (imageLocation != null)
			logoIcon = new ImageIcon(imageLocation);
	}
	
	/**
	 * true gives the flat look with 5,4,3,4 padding; false a raised bevel with 4,3,2,3 padding,
	 * one pixel less per side to make room for the bevel.
	 */
	public static void setBorder(JButton button, boolean selected) {
		if (selected) {
		    Border b1 = BorderFactory.createEmptyBorder();
		    Border b2 = BorderFactory.createEmptyBorder(5, 4, 3, 4);
			button.setBorder(BorderFactory.createCompoundBorder(b1,b2));
		} else {
			Border b1 = SingleBevelBorder.CreateRaised();
			Border b2 = BorderFactory.createEmptyBorder(4, 3, 2, 3);
			button.setBorder(BorderFactory.createCompoundBorder(b1,b2));
		}
		
		button.setMargin(getDefaultInsets());
	}
	
	/**
	 * When no update is needed and the top-sites depth may have changed, active top-sites reports
	 * show or hide by whether the depth is set (-1 hides) and inactive ones are marked changed.
	 * When change is true, the changed queries, engines and websites are written to the project's
	 * user log.
	 */
	public static void CheckTopSitesRefresh(Project project, boolean change, ProjectDialog prjDlg) {
		if (!change && (prjDlg == null || prjDlg.getSettingsPanel().hasTopSitesInTimeChanged())) {
			Vector reports = ChoiceGroup.getInstance().getItems();
			int indexRep = reports.size();
			// Counts down from the last report to the first.
			while (--indexRep >= 0) {
				AbstractSettingsPanel report = (AbstractSettingsPanel) reports.get(indexRep);
				if (report instanceof TopSitesReport)
					if (report.isActive()) ((TopSitesReport) report).setReportVisible(project.GetProjectTopSitesInTimeDepth() != -1);
					else report.setChanged(true);
			}
		}
		
		if (change) {
			// write to log file 
			// now I will write the modifications to the log
			ArrayList items = prjDlg.getQueryComponents();
			if (items != null && items.size() > 0) {
				StringBuffer output = new StringBuffer();
				for (Iterator i = items.iterator(); i.hasNext();) {
					ProjectComponent kw = (ProjectComponent) i.next();
					// Each line is the label and its status text.
					output.append("\n" + kw.label + " - " + ProjectComponent.getStatusText(kw));
				}
				UserLogger.forProject(project.getProjectName()).logEvent(
						3,
						4, 
						LocalizedStrings.format(resourceBundle, "queries.changed",output.toString()));				
			}

			items = prjDlg.getSearchEngineComponents();
			if (items != null && items.size() > 0) {
				StringBuffer output = new StringBuffer();
				for (Iterator i = items.iterator(); i.hasNext();) {
					ProjectComponent se = (ProjectComponent) i.next();
					// Engine names come from the registry by id.
					String seName = SearchEngineRegistry.getInstance().getDisplayNameById(se.kind);
					output.append("\n" + seName + " - " + ProjectComponent.getStatusText(se));
				}
				UserLogger.forProject(project.getProjectName()).logEvent(
						3,
						4, 
						LocalizedStrings.format(resourceBundle, "ses.changed",output.toString()));				
			}

			items = prjDlg.getDomainComponents();
			if (items != null && items.size() > 0) {
				StringBuffer output = new StringBuffer();
				for (Iterator i = items.iterator(); i.hasNext();) {
					ProjectComponent se = (ProjectComponent) i.next();
					output.append("\n" + se.label + " - " + ProjectComponent.getStatusText(se));
				}
				UserLogger.forProject(project.getProjectName()).logEvent(
						3,
						4, 
						LocalizedStrings.format(resourceBundle, "websites.changed",output.toString()));				
			}

		}
		
	}
	
	/**
	 * Small borderless help button that shows context help when clicked.
	 */
	public JButton GetContextHelpButton() {
		JButton b = new JButton(GetImageIcon("com/evdevel/ui/images/help16.png"));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		});
		b.setToolTipText(GetSimpleResource("dynamic.help"));
		b.setFocusable(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 3));
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		b.setContentAreaFilled(false);
		return b;
	}

	/**
	 * Loaded on first use and cached in a static field.
	 */
	private ImageIcon getSubmissionIcon() {
		if (submissionIcon == null)
			submissionIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/submission16x16.png"));
		return submissionIcon;
	}

	public static void DisplayFeatureNotAvailableMessage() {
		DisplayFeatureNotAvailableMessage(null, null);
	}
	
	/**
	 * Chooses the constructor by owner type; null and frame owners use the JFrame form.
	 */
	public static void DisplayFeatureNotAvailableMessage(Window owner, String productName) {
		if (owner instanceof JDialog)
			new FeatureNotAvailable((JDialog) owner, productName, LicenseManager.isFreeEdition()).ShowDialog();
		else
			new FeatureNotAvailable((JFrame) owner, productName, LicenseManager.isFreeEdition()).ShowDialog();
	}	
	/**
	 * Wizard whose last step differs: when a template name is asked for (new template) the button
	 * reads Finish, otherwise Next is disabled; Preview is enabled from step 1 on.
	 */
	static class ReportTemplateWizard extends ReportTemplateStepByStepWizard {

		public ReportTemplateWizard(WizardPage[] pages, String header, int width, int height, JFrame owner_frame, String title, HelpDialog panel_help, boolean isResizable, boolean askForTemplateName){
			// The superclass gets false; the flag is kept in noTemplate instead.
			super(pages, header, width, height, owner_frame, title, panel_help, isResizable, false);
			noTemplate = askForTemplateName;
		}

		@Override
		protected void updateNextButtonText() {
			if(!noTemplate){
				if (currentIndex == currentStep.getSteps().length - 1 ){
					nextButton.setEnabled( false ); //finish
				} else {
					nextButton.setEnabled( true );
				}
			} else {
				if (currentIndex == currentStep.getSteps().length - 1 ){
					String finishLabel = LocalizedStrings.getString (AbstractApplication.getResourceBundle() , "finish");
					nextButton.setText( finishLabel ); //finish
				} else {
					String nextLabel = LocalizedStrings.getString (AbstractApplication.getResourceBundle() , "button.next");
					nextButton.setText( nextLabel );
				}
			}
			if (this.previewButton != null) {
				if( currentIndex >= 1 ){
					this.previewButton.setEnabled( true );
				} else {
					this.previewButton.setEnabled( false );
				}
			}
		}



}
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#newHeaderFooter()
	 */
	@Override
	protected void newHeaderFooter() {
		// A blank header/footer is loaded with id -1 and an empty name; assigning is disabled for
		// it.
		HeaderFooterManager manager = new HeaderFooterManager(canEditHeaderFooter(), project);				
		manager.loadTemplate(-1, "");				
		AssignHeaderFooterTemplateDialog r = new AssignHeaderFooterTemplateDialog(manager.getDialog(), manager.getTemplate(), project);
		manager.setAssignDialog(r);		
		manager.setAssignButtonEnabled(false);
		manager.showDialog();
	}
//newHeaderFooter
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#showHeaderFooterTemplate(UITemplate)
	 */
	@Override
	protected void showHeaderFooterTemplate(UITemplate reportTemplateToEdit) {
		HeaderFooterManager manager = new HeaderFooterManager(canEditHeaderFooter(), project);		
		manager.loadTemplate(reportTemplateToEdit.GetId(), reportTemplateToEdit.GetName());
		AssignHeaderFooterTemplateDialog r = new AssignHeaderFooterTemplateDialog(manager.getDialog(), manager.getTemplate(), project);
		manager.setAssignDialog(r);
		manager.showDialog();		
	}
		
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#canEditHeaderFooter()
	 */
	@Override
	protected boolean canEditHeaderFooter(){
		return true;
	}
	
	public void DisplayAboutBox() {
		EvaluationAboutBox eaboutbox = new EvaluationAboutBox( this );
		eaboutbox.getAboutAction().actionPerformed( null );
	}
//DisplayAboutBox()
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#ShowReportTemplateDialog(com.evdevel.settings2.AbstractReportTemplate)
	 */
	@Override
	public void ShowReportTemplateDialog(AbstractReportTemplate template) {
		// Report templates open in dialog type 0.
		ShowReportTemplateDialog((ReportTemplate) template, 0);
	}
//ShowTemplateDialog
	
	/**
	 * Show the export report template wizard
	 */
	public void ShowExportTemplateDialog(ReportTemplate report){
		// Export templates open in dialog type 2.
		ShowReportTemplateDialog(report, 2);
	}
//ShowExportTemplateDialog
	
	public void ShowReportTemplateDialog(ReportTemplate report, int typeDialog){
		
		// A null report means a new template, which changes the title and wizard behaviour.
		boolean noTemplateName = report == null; //new template
		ReportDeployWizardStep report_step = null;
		int isExport=0;
		
		ProjectResultSet rs = Application.GetApplicationStorage().getProjects( (DatabaseAccess) null );
		
		// Dialog type 0 report, 1 trigger, 2 export picks the wizard step.
		if( typeDialog == 0 ) //report
			report_step = new ReportWizard( GetProject(), this, report, rs );
		else if( typeDialog == 1 ) //trigger
			report_step = new TriggerTemplateWizard( GetProject(), this, report, rs );
		else if( typeDialog == 2 ){ //export
			report_step = new ExportReportWizard( GetProject(), this, report, rs );
			isExport=1;
		}
		WizardPage[] report_steps = new WizardPage[] { report_step };
		String dialogTitle = null;
		// New templates get a localized title; existing ones use their name, with the enterprise
		// marker for triggers and exports.
		if( noTemplateName )//report - export
		{
			if( typeDialog == 0 )
				dialogTitle = LocalizedStrings.getString (Application.getResourceBundle(), "manager.new.title");
			else if( typeDialog == 1 )
				dialogTitle = GetEnterpriseString( LocalizedStrings.getString (Application.getResourceBundle(), "trigger.new.title") );
			else if( typeDialog == 2 )
				dialogTitle = GetEnterpriseString( LocalizedStrings.getString (Application.getResourceBundle(), "new.export.template") );
		}
		else
		{
			if( typeDialog == 0 )
				dialogTitle = report.getTemplateName();
			else
				dialogTitle = GetEnterpriseString( report.getTemplateName() );
		}
		/********** Setting dialog size **********/ 
		//default values for width and height	
		int width=660;
		// Size starts at 660 by 490 and varies by OS, language and export; Mac, English, report
		// gives 791 by 500.
		int height=490;
		if(OsDetector.isWindows()){
			if(!Application.GetInstance().GetLanguage().equals("en"))
				width = isExport==0?680:675;	
				//height remains 490
		}else if(OsDetector.isMac()){
			if(Application.GetInstance().GetLanguage().equals("en"))
				width = isExport==0?791:685;
			else
				width = isExport==0?795:785;
			height=500;
		}else if (OsDetector.isLinux()){
			if(Application.GetInstance().GetLanguage().equals("en"))
				width = isExport==0?670:685;
			else
				width = isExport==0?780:785;
			height=410;
		}
		/******************************************/
		
		ReportTemplateStepByStepWizard report_template_wizard = null;
		if (typeDialog == 2){
			// Export adds 50 to the width, so Linux non-English export is 835 by 410.
			width += 50;
			report_template_wizard = new ReportTemplateWizard( report_steps, "", //header 
					width, height, getMainFrame(), dialogTitle, getHelpDialog(), false, noTemplateName);
		}
		else{
			report_template_wizard = new ReportTemplateStepByStepWizard( report_steps, "", //header 
					width, height, getMainFrame(), dialogTitle, getHelpDialog(), false, true);
		}

		try {
			// Existing templates start the wizard one step on.
			if (report != null)
				report_template_wizard.setAdvanceCount(1);
			report_template_wizard.showWizard();
		} catch (Exception e1) {
			// Wizard failures are logged at INFO and otherwise ignored.
			AbstractApplication.log( Level.INFO, "Error occured while running new report wizard", e1 );
		}

	}
//showReportTemplateWizard

	/**
	 * Launch the wizard for creating a new report template
	 */
	public void CreateReportTemplate() {
		// New report templates need Professional or better and no running update.
		if( !LicenseManager.isAtLeastProfessional() ) {
			DisplayFeatureNotAvailableMessage();
			return;
		}//if	

		if( ((Project)project).checkUpdateRunning() ) return;

		ShowReportTemplateDialog( null, 0);
	}
//createReportTemplate
	
	/**
	 * Show list of projects
	 */
	public void ShowProjectListManager() {
		// The project list manager needs right 5.
		if( !AbstractApplication.HasRight( 5 ) ) {
			showNoRightsWarning();
			return;
		}//if
		new ProjectListManager(getMainFrame(), AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null)).Show();		
	}
//ShowProjectListManager()	
	
	/**
	 * Loads configuration for new user
	 * @param profile user profile
	 */
	@Override
	public void LoginNewUser(UserProfile profile) {
		// Reloads state for a newly logged-in user: refuses users not allowed, notifies the
		// project, refreshes the title and stored preferences, then sends one change notice with
		// database and user flags.
		Application.GetApplicationStorage().hasLicense();

		//verify if logged user has authorization
		if( !Application.GetApplicationStorage().isUserAllowed( profile ) )
			return;

		//notify project that db has changed
		GetProject().NotifyDatabaseChanged();

		//update caption information
		this.SetUIFrameTitle( -1 );

		//add set all flags
		DatabaseChangeInfo info = new DatabaseChangeInfo( DatabaseChangeInfo.DATABASE_CHANGED );
		// Both flags travel in the same notice.
		info.addFlags( DatabaseChangeInfo.USER_CHANGED );		

		ApplicationOption.LoadValues();
		EmailPrefsPanel.readStoredSettings();
		PerformanceOptionsPanel.loadSettings();
		PageSetupPrefs.loadSettings();
		ReportPreferencesPanel.loadPrefs();

		project.notifyFlagsChanged( info );
	}
//LoginNewUser( UserProfile profile )
	
	/**
	 * Builds the popup menu that shows or removes the submitters and help tabs
	 */
	private JPopupMenu createTabPopupMenu(int nTabIndex) {
		// Offers to show the submitters or help tab when absent and to remove them when present; a
		// separator divides show items from remove items when both kinds exist.
		int nSubmitterTabIndex = findTabIndex(SubmittersPanel.panelName);
		int nContexHelpPanelTabIndex = findTabIndex(helpLabel);
		boolean isCorrectIndex = nTabIndex == nContexHelpPanelTabIndex;
		boolean isSubmitterContexIndex = nTabIndex == nSubmitterTabIndex;
		
		JMenuItem menuItem;
		final JPopupMenu popupMenu = new JPopupMenu();
		if( !isSubmitterContexIndex && nSubmitterTabIndex == -1 ) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "show.submitter.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {
					UserInterface.this.showSubmitters();
				}
			});
			popupMenu.add(menuItem);
		}
		
		if(!isCorrectIndex && nContexHelpPanelTabIndex == - 1) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "show.help.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {
					UserInterface.this.ShowHelpTab();
				}
			});
			popupMenu.add(menuItem);
		}
		
		if ((!isCorrectIndex && nContexHelpPanelTabIndex == - 1) || 
				(!isSubmitterContexIndex && nSubmitterTabIndex == - 1 )) {
			if (nSubmitterTabIndex != -1 || nContexHelpPanelTabIndex != -1) {
				popupMenu.addSeparator();
			}
			
		}
		
		if(nSubmitterTabIndex != -1) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "remove.submitter.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {					
					UserInterface.this.removeTab(UserInterface.this.submittersPanel);					
				}
			});
			popupMenu.add(menuItem);
		}
		
		if(nContexHelpPanelTabIndex != -1) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "remove.help.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {					
					UserInterface.this.removeTab(UserInterface.this.helpReport);					
				}
			});
			popupMenu.add(menuItem);
		}
		return popupMenu;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#createDefaultAction()
	 */
	@Override
	protected Action createDefaultAction() {
		return new ErrorReportingDialog( this.GetProject()).getAction();
	}
	
	@Override
	protected LogSink getUserLogger() {	
 		return  UserLogger.forProject(project.getProjectName() );
	}
	
	/**
	 * Ignores versions containing '<' or '>' so the text can go into HTML labels, and stays quiet
	 * while the 'do not show' period runs.
	 */
	public static void ShowNewVersionDialog(String version) {
		if (version == null || version.indexOf("<") != -1 || version.indexOf(">") != -1){
			return;
		}
		int dialogWidth = 500;
		JulianDay today = new JulianDay();
		int todayJ = today.GetJulianDay();
		AwebrankApplication storage = Application.GetStorage();
		int timeout = storage.getInt("ShowNewVersionDate", 0);
		// A stored day d keeps the dialog hidden through day d.
		if (timeout != 0 && timeout >= todayJ) {
			return;
		}
		String msg = "";
		boolean showMaintMsg = false;
		// Licensed users see expiry text, with a renewal variant once maintenance expired; trials
		// a generic message.
		if (!LicenseManager.isTrialLicense()) {
			String expiryDate = Application.GetDateFormatter().format(new JulianDay(LicenseManager.getExpiryJulianDay()).GetGregorianDate());
			if (LicenseManager.isMaintenanceExpired()) {
				showMaintMsg = true;
				msg = LocalizedStrings.format(resourceBundle, "newapp.msg2", expiryDate);
			} else {
				msg = LocalizedStrings.format(resourceBundle, "newapp.msg1", expiryDate);
			}
		} else {
			msg = LocalizedStrings.getString(resourceBundle, "newapp.msg3");
		}
		JLabel msgLbl = new JLabel("<html><b>" + 
				LocalizedStrings.format(resourceBundle, "newapp.msg", version) + "</b></html>");
		String title = LocalizedStrings.getString(resourceBundle, "newapp.title");		
		JLabel bodyMsg = new JLabel("<html>" + msg + "</html>");
		JLabel downloadLbl = new JLabel(LocalizedStrings.format(Application.getResourceBundle(), "download.now", version));
		downloadLbl.setForeground(Color.blue.darker());
		downloadLbl.addMouseListener(new HyperlinkMouseHandler(downloadLbl, Application.GetBrowserOpener(),
				"http://www.product-site.example/download.html"));
				
		final JCheckBox showDialogCb = new JCheckBox( 
				LocalizedStrings.getString(resourceBundle, "do.not.show.again"));
		showDialogCb.setFocusable(false);
		
		JLabel purchaseLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),"maintenance.purchase"));		
		purchaseLbl.setForeground(Color.blue.darker());
		purchaseLbl.addMouseListener(new HyperlinkMouseHandler(purchaseLbl, Application.GetBrowserOpener(),
				LicenseExpiredDialog.GetMantenanceURL()));
		
		JLabel whatsNewLbl = new JLabel(LocalizedStrings.format(Application.getResourceBundle(), "whats.new", version));
		whatsNewLbl.setForeground(Color.blue.darker());
		whatsNewLbl.addMouseListener(new HyperlinkMouseHandler(whatsNewLbl, Application.GetBrowserOpener(),
			"http://www.product-site.example/version-history.html"));
		
		ImageIcon imageIcon = new ImageIcon( ClassLoader.getSystemResource("com/evdevel/ui/images/step4.png") );
		JLabel imageLabel = new JLabel(imageIcon);
		imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
				
		final EscapeDialog dialog = new EscapeDialog(getMainFrame(), title, true);
		JButton btnClose = new JButton(AbstractUserInterface.okLabel);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		
		JPanel btnPanel = new JPanel(new BorderLayout());
		btnPanel.add(btnClose, BorderLayout.EAST);
		btnPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, 
				new JSeparator().getForeground()), BorderFactory.createEmptyBorder(3, 5, 3, 5)));
		
		JPanel contentPane = (JPanel) dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(btnPanel, BorderLayout.SOUTH);		
		JPanel pnl = new JPanel(new BorderLayout(5, 5));
		JPanel imgPnl = new JPanel(new BorderLayout());
		imgPnl.add(imageLabel, BorderLayout.NORTH);
		pnl.add(imgPnl, BorderLayout.WEST);
		
		JPanel infoPnl = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 15, 3, 3);
		
		infoPnl.add(Box.createVerticalStrut(10), c);
		
		c.gridy++;
		infoPnl.add(msgLbl, c);
		
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);
		
		c.gridy++;
		c.insets = new Insets(0, 30, 3, 3);
		infoPnl.add(downloadLbl, c);
		
		c.gridy++;
		infoPnl.add(whatsNewLbl, c);
		
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);
		
		// Links depend on the license: renewal links after maintenance expiry, upgrade links below
		// Enterprise, purchase links for trials.
		if (!LicenseManager.isTrialLicense()) {	
			if (LicenseManager.isMaintenanceExpired()) {
				JLabel whyRenewLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "why.renew"));		
				whyRenewLbl.setForeground(Color.blue.darker());
				whyRenewLbl.addMouseListener(new HyperlinkMouseHandler(whyRenewLbl, Application.GetBrowserOpener(),
						"http://www.product-site.example/whyrenew.html"));
				c.gridy++;
				infoPnl.add(whyRenewLbl, c);

				c.gridy++;
				infoPnl.add(purchaseLbl, c);

				JLabel aboutMaint = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "about.maintenance"));
				aboutMaint.setForeground(Color.blue.darker());
				aboutMaint.addMouseListener(new HyperlinkMouseHandler(aboutMaint, Application.GetBrowserOpener(), 
						"http://www.product-site.example/maintenance-plans.html"));
				c.gridy++;
				infoPnl.add(aboutMaint, c);
				
			} else {
				if (!LicenseManager.isEnterpriseOrServer()){
					JLabel upgradeMyLicense = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "upgrade.my.license"));
					upgradeMyLicense.addMouseListener(new HyperlinkMouseHandler(upgradeMyLicense, 
							Application.GetBrowserOpener(), "http://www.product-site.example/upgrade.html"));				
					c.gridy++;
					infoPnl.add(upgradeMyLicense, c);
					
					JLabel versionDif = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "version.dif"));
					versionDif.addMouseListener(new HyperlinkMouseHandler(versionDif, 
							Application.GetBrowserOpener(), "http://www.product-site.example/feats-list.html"));				
					c.gridy++;
					infoPnl.add(versionDif, c);
					
				}
				
			}
		} else {
			JLabel whyPurchaseLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "app.purchase"));
			whyPurchaseLbl.addMouseListener(new HyperlinkMouseHandler(whyPurchaseLbl, 
					Application.GetBrowserOpener(), "http://www.product-site.example/purchase.html"));				
			c.gridy++;
			infoPnl.add(whyPurchaseLbl, c);
			
			JLabel whyBuyLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "why.purchase"));
			whyBuyLbl.addMouseListener(new HyperlinkMouseHandler(whyBuyLbl, 
					Application.GetBrowserOpener(), "http://www.product-site.example/testimonials.html"));				
			c.gridy++;
			infoPnl.add(whyBuyLbl, c);
			
			JLabel priceChart = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "lic.policy"));
			priceChart.addMouseListener(new HyperlinkMouseHandler(priceChart, 
					Application.GetBrowserOpener(), "http://www.product-site.example/licenses.html"));				
			c.gridy++;
			infoPnl.add(priceChart, c);			
		}
		
		JLabel faqLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "faq"));
		faqLbl.addMouseListener(new HyperlinkMouseHandler(faqLbl, 
				Application.GetBrowserOpener(), "http://www.product-site.example/faqs.html"));				
		c.gridy++;
		infoPnl.add(faqLbl, c);
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		infoPnl.add(Box.createVerticalGlue(), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.insets = new Insets(0, 15, 3, 3);
		c.weighty = 0.0;
		if (!LicenseManager.isTrialLicense()) {
			c.gridy++;
			infoPnl.add(bodyMsg, c);
		}
	
		// The companion tool note shows unless maintenance expired.
		if (!showMaintMsg) {
			c.gridy++;
			infoPnl.add(Box.createVerticalStrut(5), c);
			JLabel almMsg = new JLabel(wrapHtml( 
					LocalizedStrings.getString(Application.getResourceBundle(), "alm.text")
					));
			c.gridy++;
			infoPnl.add(almMsg, c);
			almMsg = new JLabel(wrapHtml(
					LocalizedStrings.getString(Application.getResourceBundle(), "click.details")
					));
			almMsg.addMouseListener(new HyperlinkMouseHandler(almMsg, Application.GetBrowserOpener(), 
					"http://www.companion-tool.example/download.html"));
			c.gridy++;
			infoPnl.add(almMsg, c);			
		}
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);	
		c.gridy++;
		showDialogCb.setBorder(BorderFactory.createEmptyBorder());
		infoPnl.add(showDialogCb, c);
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);	
		
		pnl.add(infoPnl, BorderLayout.CENTER);
		
		pnl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.add(pnl, BorderLayout.CENTER);
		dialog.pack();
		
		int dialogHeight = dialog.getHeight();
		// Outside Windows the dialog is 550 wide and 10 taller than packed.
		if (!OsDetector.isWindows()) {
			dialogWidth = 550;
			dialogHeight += 10;
		}
		dialog.setSize(dialogWidth, dialogHeight);
		dialog.setLocationRelativeTo(getMainFrame());				
		
		dialog.setVisible(true);
		// Ticking the box stores today plus 10, so the dialog stays hidden for ten more days.
		if (showDialogCb.isSelected()) {
			storage.setInt("ShowNewVersionDate", todayJ + 10);
		}
	}
//showNewVesionDialog

	/**
	 * Runs layoutContextHelp on the event dispatch thread
	 * @param isVisible
	 */
	private void runOnEventThread(final boolean isVisible) {
		// Runs layoutContextHelp directly on the event thread, otherwise queues it.
		if(EventQueue.isDispatchThread()) {
			layoutContextHelp(isVisible);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {					
			public void run() {
				UserInterface.this.layoutContextHelp(isVisible);					
			}
		});
	}

  // the divider is initially set to -1 and will be read from settings
  // when first displaying the context help
  private int contextHelpDividerLocation = -1;

  /**
   * Moves the tab pane between the main split (help hidden) and the left of the help split (help
   * shown), keeping the main divider where it was. The help divider comes from memory, storage,
   * 85% of the split width, or stored width minus 450 before layout.
   */
  private void layoutContextHelp(boolean show) {
    final int dividerPosition = mainSplitPane.getDividerLocation();

    if (show) {
      // we remove the tabbed pane so it's not on the right side, followed
      // by adding the context help split pane with context on the right side
      mainSplitPane.remove(tabbedPane);
      contextHelpSplitPane.setRightComponent(contextHelpPanel);
      contextHelpSplitPane.setLeftComponent(tabbedPane);
      mainSplitPane.setRightComponent(contextHelpSplitPane);

      // read context help divider location from settings
      if (contextHelpDividerLocation == -1) {
        contextHelpDividerLocation = Application.GetApplicationStorage().getInt("ContextHelpDivider", -1);

        // default divider location: 85% of the available width
        if (contextHelpDividerLocation == -1) {
          // A split 1000 wide gives 850; at width 0 a stored width of 1366 gives 916.
          int reservedSpace = (mainSplitPane.getWidth() * 85) / 100;
          if (reservedSpace == 0) {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            int width = Application.GetApplicationStorage().getInt("Width", dimension.width - 100);
            reservedSpace = width - 250 - 200;
          }
          contextHelpDividerLocation = reservedSpace;
        }
      }

      if (OsDetector.isMac()) {
        new GroupThread() {

          @Override
          public void run() {

            // on Mac OS the divider locations are set asynchronously, after a short delay
            mainSplitPane.revalidate();
            contextHelpSplitPane.revalidate();
            contextHelpPanel.revalidate();
            tabbedPane.revalidate();

            try {
              Thread.sleep(200L);
            } catch (Exception ignored) {
            }
            mainSplitPane.setDividerLocation(dividerPosition);
            contextHelpSplitPane.setDividerLocation(contextHelpDividerLocation);
          }
        }.start();
      } else {
        // Elsewhere the dividers are set at once after revalidating.
        mainSplitPane.revalidate();
        contextHelpSplitPane.revalidate();
        mainSplitPane.setDividerLocation(dividerPosition);
        mainSplitPane.repaint();
        contextHelpSplitPane.setDividerLocation(contextHelpDividerLocation);
      }
    } else {
      int contextHelpDividerLoc = contextHelpSplitPane.getDividerLocation();
      // fall back to the default location when the divider has no valid location
      if (contextHelpDividerLoc <= 0) {
        int reservedSpace = (mainSplitPane.getWidth() * 85) / 100;
        if (reservedSpace == 0) {
          Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
          int width = Application.GetApplicationStorage().getInt("Width", dimension.width - 100);
          reservedSpace = width - 250 - 200;
        }
        contextHelpDividerLoc = reservedSpace;
      }
      // Hiding stores the divider, so the next show reuses it.
      Application.GetApplicationStorage().setInt("ContextHelpDivider", contextHelpDividerLoc);
      contextHelpDividerLocation = contextHelpDividerLoc;

      mainSplitPane.remove(contextHelpSplitPane);
      mainSplitPane.setRightComponent(tabbedPane);
      mainSplitPane.revalidate();
      contextHelpSplitPane.revalidate();
      mainSplitPane.setDividerLocation(dividerPosition);
      mainSplitPane.repaint();
    }
  }

  @Override
  public void HideContextHelp() {
    // The stored flag is what the help menu toggle reads.
    runOnEventThread(false);
    AbstractApplication.GetApplicationStorage().setBoolean(contextHelpKey, false);
  }

  private void showContextHelp() {
    runOnEventThread(true);
    // The stored flag makes help show at the next start too.
    AbstractApplication.GetApplicationStorage().setBoolean(contextHelpKey, true);
  }

  private void editProjectSettings(int tabIndex) {
    ProjectDialog details = new ProjectDialog(GetProject());

    // 1 means the user accepted the dialog.
    int result = details.showTab(this.mainFrame, tabIndex);
    if (result == 1) {
      // The cursor is reset only if UpdateProject and CheckTopSitesRefresh return normally.
      getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      boolean siteUpdated = Application.UpdateProject(details.getSearchEngineComponents(), details.getQueryComponents(),
          details.getDomainComponents(), false, false);
      CheckTopSitesRefresh(GetProject(), siteUpdated, details);
      getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Returns the project's UI item at that index, adding its tab first when missing.
   */
  private AbstractSettingsPanel openReport(int tabSelectionIndex) {

    AbstractSettingsPanel settingsPanel = GetProject().getUiItemAt(tabSelectionIndex);

    if (!this.reportTabs.contains(settingsPanel)) {
      AddReportToUI(settingsPanel);
    }

    return settingsPanel;
  }

    public static final int UNSET_VALUE = -1;
    public static final String YES_VALUE = "Y";
    public static final int DEFAULT_VALUE = 0;
    /**
     * Multi-project update action; Professional or better.
     */
    class StartUpdateMultipleProjectsAction extends AbstractAction
    {
        public StartUpdateMultipleProjectsAction()
        {
            putValue(AbstractAction.NAME, LocalizedStrings.getString(resourceBundle, "update.multiple.projects") + "...");
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/multiple-updates.png")));
        }

        public void actionPerformed(ActionEvent actionEvent)
        {
            if (!LicenseManager.isAtLeastProfessional())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            UpdateMultipleProjects();
        }

}
    // Waits one second, then runs the delayed action unless cancelled meanwhile
    class DelayedCallThread extends GroupThread
    {
        boolean cancelled = false;

        public void cancel()
        {
            cancelled = true;
        }

        public DelayedCallThread()
        {
        }

        @Override
        public void run()
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e)
            {
            }
            if (cancelled)
            {
                return;
            }
            UserInterface.this.applyProjectFilter();
        }
}


    private static GenerateMultipleReports generateMultipleAction;

    private AbstractListItem viewWebsiteRankings;
    private AbstractListItem viewWebsiteRankingEvolution;
    private AbstractListItem viewWebsiteRankingOverview;
    private AbstractListItem viewWebsiteVisibility;
    private AbstractListItem addWebsite;
    private AbstractListItem keywordRankingsAction;
    private AbstractListItem keywordEvolutionAction;
    private AbstractListItem keywordOverviewAction;
    private AbstractListItem addKeyword;
    private AbstractListItem importGoogleKeywordsAction;
    private AbstractListItem searchEngineRankingsAction;
    private AbstractListItem searchEngineEvolutionAction;
    private AbstractListItem searchEngineOverviewAction;
    private AbstractListItem submitToSearchEngines;
    private AbstractListItem addSearchEngine;
    private AbstractListItem updateMultiProject;
    private AbstractListItem manageProjectsAction;
    private AbstractListItem importFromWPG;
    private AbstractListItem filters;

    private AbstractListItem projectSettings;
    private AbstractListItem newReport;
    private AbstractListItem createSchedulerAction;
    private AbstractListItem help;

    /**
     * Builds the quick launch items once; viewWebsiteRankings doubles as the built flag.
     * isAvailable performs the action: items returning true start work on a worker that posts to
     * the event thread, those returning false act directly.
     */
    private void initActions()
    {
        if (viewWebsiteRankings != null)
        {
            return;
        }

        ImageIcon reportsImage = GetImageIcon("com/evdevel/ui/images/reports16.png");
        ImageIcon addImage = GetImageIcon("com/evdevel/ui/images/pick.png");
        ImageIcon updateImage = GetImageIcon("com/evdevel/ui/images/Play16.png");
        ImageIcon ranksImage = GetImageIcon("com/evdevel/ui/images/view_rankings.png");
        ImageIcon overviewImage = GetImageIcon("com/evdevel/ui/images/rep-overview.png");
        ImageIcon kwImage = GetImageIcon("com/evdevel/ui/images/keyword.png");
        ImageIcon seImage = GetImageIcon("com/evdevel/ui/images/search-engine.png");
        ImageIcon urlImage = GetImageIcon("com/evdevel/ui/images/url.png");


        viewWebsiteRankings = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.rankings"),
                                                   LocalizedStrings.getString(Application.getResourceBundle(), "view.website.rankings.desc"),
                                                   urlImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                ((CurrentRankReport) UserInterface.this.openReport(0)).setLastActiveView(0, false);
                                // Selects tab 0, where the current rank report is expected.
                                tabbedPane.setSelectedIndex(0);
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        viewWebsiteRankingEvolution = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.evolution"),
                                                           LocalizedStrings.getString(Application.getResourceBundle(), "view.website.evolution.desc"),
                                                           reportsImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                CurrentRankReport report = (CurrentRankReport) UserInterface.this.openReport(0);
                                report.setLastActiveView(2, true);
                                // The report's own tab index is looked up in reportTabs.
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        viewWebsiteRankingOverview = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "report4.title"),
                                                          LocalizedStrings.getString(Application.getResourceBundle(), "view.website.overview.desc"),
                                                          overviewImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                showOverviewTab(2);
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        viewWebsiteVisibility = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.visibility"),
                                                     LocalizedStrings.getString(Application.getResourceBundle(), "view.website.visibility.desc"),
                                                     ranksImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                VisibilityReport report = (VisibilityReport) UserInterface.this.openReport(5);
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        addWebsite = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "add.website"),
                                          LocalizedStrings.getString(Application.getResourceBundle(), "add.website.desc"),
                                          addImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // Opens project settings on tab 2.
                        ShowProjectSettings(2);
                    }
                }.start();
                return true;
            }
        };

        keywordRankingsAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.rankings"),
                                                     LocalizedStrings.getString(Application.getResourceBundle(), "view.kw.rankings.desc"),
                                                     kwImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                KeywordRankReport report = (KeywordRankReport) UserInterface.this.openReport(1);
                                report.setActiveView(0);
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        keywordEvolutionAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.evolution"),
                                                      LocalizedStrings.getString(Application.getResourceBundle(), "view.kw.evo.desc"),
                                                      reportsImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                KeywordRankReport report = (KeywordRankReport) UserInterface.this.openReport(1);
                                report.setActiveView(2);
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        keywordOverviewAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "report4.title"),
                                                     LocalizedStrings.getString(Application.getResourceBundle(), "view.kw.ovr.desc"),
                                                     overviewImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                showOverviewTab(1);
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        addKeyword = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "add.kw"),
                                          LocalizedStrings.getString(Application.getResourceBundle(), "add.kw.desc"),
                                          addImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        ShowProjectSettings(1);
                    }
                }.start();
                return true;
            }
        };

        importGoogleKeywordsAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "import.kw.google"),
                                                          LocalizedStrings.getString(Application.getResourceBundle(), "import.kw.google.desc"),
                                                          SearchEngineRegistry.getInstance().getEngineBySubName("Google").GetImage("Google"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        UserInterface.this.editProjectSettings(2);
                    }
                }.start();
                return true;
            }
        };

        searchEngineRankingsAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.rankings"),
                                                          LocalizedStrings.getString(Application.getResourceBundle(), "view.se.rankings.desc"),
                                                          seImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                SERankReport report = (SERankReport) UserInterface.this.openReport(2);
                                report.setActiveView(0);
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };
        searchEngineEvolutionAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "view.website.evolution"),
                                                           LocalizedStrings.getString(Application.getResourceBundle(), "view.se.evo.desc"),
                                                           reportsImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                SERankReport report = (SERankReport) UserInterface.this.openReport(2);
                                report.setActiveView(1);
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        submitToSearchEngines = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "submitter"),
                                                     LocalizedStrings.getString(Application.getResourceBundle(), "submit.se.desc"),
                                                     GetImageIcon("com/evdevel/ui/images/submission16x16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        UserInterface.this.showSubmitters();
                    }
                }.start();
                return true;
            }
        };

        addSearchEngine = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "add.se"),
                                               LocalizedStrings.getString(Application.getResourceBundle(), "add.se.desc"),
                                               addImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        UserInterface.this.ShowProjectSettings(0);
                    }
                }.start();
                return true;
            }
        };
        searchEngineOverviewAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "report4.title"),
                                                          LocalizedStrings.getString(Application.getResourceBundle(), "view.se.ovr.desc"),
                                                          overviewImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                showOverviewTab(0);
                            }
                        });
                    }
                }.start();
                return true;
            }
        };
        updateProject = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "upd.prj"),
                                             LocalizedStrings.getString(Application.getResourceBundle(), "upd.prj.desc"),
                                             updateImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        UserInterface.this.GetProject().StartGathering(0);
                    }
                }.start();
                return true;
            }
        };

        updateMultiProject = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "upd.multi.prj"),
                                                  LocalizedStrings.getString(Application.getResourceBundle(), "upd.multi.prj.desc"),
                                                  GetImageIcon("com/evdevel/ui/images/multiple-updates.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // settingsAction is reused as the multi-update action.
                        if (settingsAction == null)
                        {
                            settingsAction = new StartUpdateMultipleProjectsAction();
                        }
                        settingsAction.actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        manageProjectsAction = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "prj.man"),
                                                    LocalizedStrings.getString(Application.getResourceBundle(), "prj.man.desc"),
                                                    GetImageIcon("com/evdevel/ui/images/prefs16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        new ManageProjectsAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        importFromWPG = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "manage.reports"),
                                             LocalizedStrings.getString(Application.getResourceBundle(), "manage.reports.desc"),
                                             GetImageIcon("com/evdevel/ui/images/report-manager.png"))
        {
            @Override
            public boolean isAvailable()
            {
                if (reportManagerAction == null)
                {
                    reportManagerAction = new ShowReportManager();
                }
                reportManagerAction.actionPerformed(null);
                return false;
            }
        };
        filters = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "show.filters"),
                                       LocalizedStrings.getString(Application.getResourceBundle(), "show.filters.desc"),
                                       GetImageIcon("com/evdevel/ui/images/custom-filter.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new ShowFilterManager().actionPerformed(null);
                return false;
            }
        };
        generateMultiReports = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "gen.multi.rep"),
                                                    LocalizedStrings.getString(Application.getResourceBundle(), "gen.multi.rep.desc"),
                                                    GetImageIcon("com/evdevel/ui/images/report-manager.png"))
        {
            @Override
            public boolean isAvailable()
            {
                if (generateMultipleAction == null)
                {
                    generateMultipleAction = new GenerateMultipleReports();
                }
                generateMultipleAction.actionPerformed(null);
                return false;
            }
        };

        projectSettings = new AbstractListItem(LocalizedStrings.getString(Application.getResourceBundle(), "prjset.button"),
                                               LocalizedStrings.getString(Application.getResourceBundle(), "prjset.button.desc"),
                                               GetImageIcon("com/evdevel/ui/images/prjset16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                ShowProjectSettings(0);
                return false;
            }
        };
        newReport = new AbstractListItem(GetSimpleResource("reports.custom.new.tooltip"),
                                         GetSimpleResource("create.report.desc"),
                                         GetImageIcon("com/evdevel/ui/images/report-manager.png"))
        {
            @Override
            public boolean isAvailable()
            {
                ShowReportTemplateDialog(null, 0);
                return false;
            }
        };

        createSchedulerAction = new AbstractListItem(GetSimpleResource("create.sch"),
                                                     GetSimpleResource("create.sch.desc"),
                                                     GetImageIcon("com/evdevel/ui/images/scheduler-16x16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                ShowSchedulerTemplate(null, null);
                return false;
            }
        };
        help = new AbstractListItem(LocalizedStrings.getString(resourceBundle, "help.item"),
                                    LocalizedStrings.getString(resourceBundle, "help.tooltip"),
                                    GetImageIcon("com/evdevel/ui/images/help16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        ShowHelpTab();
                    }
                }.start();
                return true;
            }
        };
    }

    /**
     * index picks the overview input: 0 search engines, 1 keywords, 2 websites, as the callers
     * pass.
     */
    private void showOverviewTab(final int index)
    {
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                OverviewRankReport report = (OverviewRankReport) UserInterface.this.openReport(4);
                report.saveSelectedInput(index);
                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
            }
        });
    }

    /**
     * Builds the quick launch dialog on first use with four categories and five top actions; a
     * dialog already visible is not shown again.
     */
    public void ShowAssistant()
    {
        if (!isUiEnabled())
        {
            return;
        }

        if (quickLaunchDialog == null)
        {
            initActions();
            ImageIcon image = GetImageIcon("com/evdevel/ui/images/dialog-assistant-awr.png");
            ImageIcon info = GetImageIcon("com/evdevel/ui/images/info.png");

            quickLaunchDialog = new QuickLaunchDialog(getMainFrame(), image, info);
            StyleGroup url = new StyleGroup(GetSimpleResource("url.title"));
            url.addStyle(viewWebsiteRankings);
            url.addStyle(viewWebsiteRankingEvolution);
            url.addStyle(viewWebsiteRankingOverview);
            url.addStyle(viewWebsiteVisibility);
            url.addStyle(addWebsite);

            StyleGroup query = new StyleGroup(GetSimpleResource("query.title"));
            query.addStyle(keywordRankingsAction);
            query.addStyle(keywordEvolutionAction);
            query.addStyle(keywordOverviewAction);
            query.addStyle(importGoogleKeywordsAction);
            query.addStyle(addKeyword);

            StyleGroup se = new StyleGroup(GetSimpleResource("se.title"));
            se.addStyle(searchEngineRankingsAction);
            se.addStyle(searchEngineEvolutionAction);
            se.addStyle(searchEngineOverviewAction);
            se.addStyle(submitToSearchEngines);
            se.addStyle(addSearchEngine);

            StyleGroup tools = new StyleGroup(GetSimpleResource("tools.menu"));
            tools.addStyle(updateProject);
            tools.addStyle(updateMultiProject);
            tools.addStyle(importFromWPG);
            tools.addStyle(filters);
            tools.addStyle(generateMultiReports);

            quickLaunchDialog.AddCategory(url);
            quickLaunchDialog.AddCategory(query);
            quickLaunchDialog.AddCategory(se);
            quickLaunchDialog.AddCategory(tools);

            quickLaunchDialog.AddTopAction(projectSettings);
            quickLaunchDialog.AddTopAction(manageProjectsAction);
            quickLaunchDialog.AddTopAction(newReport);
            quickLaunchDialog.AddTopAction(createSchedulerAction);
            quickLaunchDialog.AddTopAction(help);
        }

        if (quickLaunchDialog.isVisible())
        {
            return;
        }

        quickLaunchDialog.ShowDialog();

    }

    public static String GetSimpleResource(String res)
    {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), res);
    }
    
    
	public static ImageIcon GetImageIcon(String imageUri)
	{
        // The resource must exist, since ImageIcon needs a URL.
        URL url = ClassLoader.getSystemResource(imageUri);
        return new ImageIcon(url);
	}
	
	/**
	 * Each getter builds the items first when needed.
	 */
	public AbstractListItem GetAddKeyword()
	{
		initActions();
	    return addKeyword;
	}
	
	public AbstractListItem GetAddSearchEngine()
	{
		initActions();
	    return addSearchEngine;
	}
	
	public AbstractListItem GetAddWebsite()
	{
		initActions();
	    return addWebsite;
	}
	
	public AbstractListItem GetFilters()
	{
		initActions();
	    return filters;
	}
	
	public AbstractListItem GetGenerateMultiReports()
	{
		initActions();
	    return generateMultiReports;
	}
	
	public AbstractListItem GetHelp()
	{
		initActions();
	    return help;
	}
	
	public AbstractListItem GetImportFromWPG()
	{
		initActions();
	    return importFromWPG;
	}
	
	public AbstractListItem GetImportKeywordsFromGoogle()
	{
		initActions();
	    return importGoogleKeywordsAction;
	}
	
	public AbstractListItem GetNewReport()
	{
		initActions();
	    return newReport;
	}
	
	public AbstractListItem GetNewScheduler()
	{
		initActions();
	    return createSchedulerAction;
	}
	
	public AbstractListItem GetProjectManager()
	{
		initActions();
	    return manageProjectsAction;
	}
	
	public AbstractListItem GetProjectSettings()
	{
		initActions();
	    return projectSettings;
	}
	
	public AbstractListItem GetSubmitToSearchEngines()
	{
		initActions();
	    return submitToSearchEngines;
	}
	
	public AbstractListItem GetUpdateMultiProject()
	{
		initActions();
	    return updateMultiProject;
	}
	
	public AbstractListItem GetUpdateProject()
	{
		initActions();
	    return updateProject;
	}
	
	public AbstractListItem GetViewKeywordEvolution()
	{
		initActions();
	    return keywordEvolutionAction;
	}
	
	public AbstractListItem GetViewKeywordOverview()
	{
		initActions();
	    return keywordOverviewAction;
	}
	
	public AbstractListItem GetViewKeywordRank()
	{
		initActions();
	    return keywordRankingsAction;
	}
	
	public AbstractListItem GetViewSearchEngineEvolution()
	{
		initActions();
	    return searchEngineEvolutionAction;
	}
	
	public AbstractListItem GetViewSearchEngineOverview()
	{
		initActions();
	    return searchEngineOverviewAction;
	}
	
	public AbstractListItem GetViewSearchEngineRank()
	{
		initActions();
	    return searchEngineRankingsAction;
	}
	
	public AbstractListItem GetViewWebsiteRankingEvolution()
	{
		initActions();
	    return viewWebsiteRankingEvolution;
	}
	
	public AbstractListItem GetViewWebsiteRankingOverview()
	{
		initActions();
	    return viewWebsiteRankingOverview;
	}
	
	public AbstractListItem GetViewWebsiteRankings()
	{
		initActions();
	    return viewWebsiteRankings;
	}
	
	public AbstractListItem GetViewWebsiteVisibiliy()
	{
		initActions();
	    return viewWebsiteVisibility;
	}
	
  
    @Override
    protected void createUpdateButton() {
		// Borderless hand-cursor button; clicking applies the stored patch when updateState is not
		// 0.
		updateButton = new JButton();		
		updateButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateButton.setMargin(new Insets(1, 1, 1, 1));
		updateButton.setContentAreaFilled(false);
		updateButton.setBorder(BorderFactory.createEmptyBorder());
		updateButton.setFocusable(false);	
		updateButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(updateState != 0)
                    PatchUpdater.applyPatch(AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null) , "", null, true);
            }
        });
	}

    private JButton pauseResumeButton;

	private JMenuItem resumeMenuItem;;

	
	/**
	 * Mutable box letting the runnable in applyProjectName return a result.
	 */
	class FlagHolder {
		private boolean flag;
}

    /**
     * The default name means nothing to do; an unknown name is ignored.
     */
    public void LoadLastLayout() {

        String layoutName = AbstractApplication.GetApplicationStorage()
                .getString("LastSelectedLayout",ReportLayout.DEFAULT.getName());

        if (layoutName.equals(ReportLayout.DEFAULT.getName()))
            return;

        Vector<ReportLayout> layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        ReportLayout layout = null;

        for (int i = 0;i < layouts.size();i++)
        {
            ReportLayout tLayout = layouts.get(i);

            if (tLayout.getName().equals(layoutName)) {
                layout = tLayout;
                break;
            }
        }

        if (layout != null)
            switchLayout(layout);
    }

	private void saveSelectedLayout() {
		if (currentLayout == null)
			return;
		
		AbstractApplication.GetApplicationStorage().setString("LastSelectedLayout",currentLayout.getName());
	}

    @Override
    protected boolean isLoginRequired() {
        // Login is required when advanced features are absent.
        return !LicenseManager.hasAdvancedFeatures();
    }
    class AssistantAction extends AbstractAction
    {
        public AssistantAction()
        {
            putValue(Action.NAME, GetSimpleResource("assistant"));
            putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
            putValue(Action.SMALL_ICON, UserInterface.GetImageIcon("com/evdevel/ui/images/assistant.png"));
            putValue("TINY_ICON", UserInterface.GetImageIcon("com/evdevel/ui/images/assistant16.png"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));
        }

        public void actionPerformed(ActionEvent e) {
            ShowAssistant();
        }
}

	public void ShowErrorReport()
	{
		new ErrorReportingDialog(GetProject()).getAction().actionPerformed(null);
	}

    public static void ShowErrorReport(Project project, boolean isOnUpdate)
    {
        new ErrorReportingDialog(project, isOnUpdate).getAction().actionPerformed(null);
    }

	public void ShowTrialDialog() {
		new ChangeTrialType(true).actionPerformed(null);
	}


    public void ShowProxyManager() {
		new ProxyManager(AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted()). Show();
	}

	/**
	 * Multi-update rows get the multi-update log; a task without an actual start gets the project
	 * log; others get both, the second starting at the actual start.
	 */
	@Override
	public AbstractAction[] GetLogEvents(TaskStatus taskStatus)
	{
		AbstractAction[] actions = null;
		if (taskStatus instanceof ProjectListItem)
		{
			actions = new AbstractAction[1];
			actions[0] = new ViewLogAction(-1L,taskStatus.getStartTime(),LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multi.update.log"));
		}
		else if (taskStatus instanceof TaskProgress && ((TaskProgress)taskStatus).getActualStartTime() == -1L)
		{
			actions = new AbstractAction[1];
			actions[0] = new ViewLogAction(taskStatus.getStartTime(),-1L,LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.update.log"));
		}
		else
		{
			actions = new AbstractAction[2];
			actions[0] = new ViewLogAction(taskStatus.getStartTime(),-1L,LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.update.log"));
			actions[1] = new ViewLogAction(-1L,((TaskProgress)taskStatus).getActualStartTime(),LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multi.update.log"));
		}		
		return actions;
	}

	@Override
	public void SetUpdateAvailableUI( String newVersion, boolean debug)
	{
		// 1 marks a patch as available before the button is redrawn on the event thread.
		updateState = 1;		
		Runnable r = new Runnable() {
			public void run() 
			{
				updateUpdateButton();
			}
		};
		SwingUtilities.invokeLater(r);
	}
	
	private void checkUpdateAvailability() 
	{
        // updateState is 1 when a patch path is stored, else 0.
        if (AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null) == null) 
            updateState = 0;
        else
            updateState = 1;

        if (updateButton == null)
            this.createUpdateButton();

        updateUpdateButton();
	}

    private void updateResumeControls(boolean isResume) {
        if (isResume) {
            pauseButton.setIcon(ResourceIcons.iconResume);
            resumeMenuItem.setIcon(ResourceIcons.iconResume16);
            pauseButton.setToolTipText(LocalizedStrings.getString(Application.getResourceBundle(), "resume.update"));
            resumeMenuItem.setToolTipText(LocalizedStrings.getString(Application.getResourceBundle(), "resume.update"));
            resumeMenuItem.setText(LocalizedStrings.getString(Application.getResourceBundle(), "resume"));
        }
        else {
            pauseButton.setIcon(ResourceIcons.iconPause);
            resumeMenuItem.setIcon(ResourceIcons.iconPause16);
            pauseButton.setToolTipText((String) pauseAction.getValue(Action.SHORT_DESCRIPTION));
            resumeMenuItem.setToolTipText((String) pauseAction.getValue(Action.SHORT_DESCRIPTION));
            resumeMenuItem.setText((String)pauseAction.getValue(Action.NAME));
        }
    }

	public static void InstallPatch() 
    {
        PatchUpdater.applyPatch(AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null) , "", null, true);
	}
	
	@Override
	protected boolean confirmHeaderFooterChange()
	{
		if(!LicenseManager.hasProfessionalFeatures())
		{
			DisplayFeatureNotAvailableMessage();
		}		
		return LicenseManager.hasProfessionalFeatures();
	}


	@Override
	protected void showEnterpriseEvaluation() {
		Application.GetInstance().ShowEvaluationDialog(this);
	}
	static class OpenLocalSettings extends AbstractAction
	{
		public OpenLocalSettings()
		{
			super();
			putValue(NAME, LocalizedStrings.getString(resourceBundle, "local.settings.manager") + "...");
			putValue(Action.SMALL_ICON, transparentIcon);
			putValue("TINY_ICON", transparentIcon);
		}

		public void actionPerformed(ActionEvent e) {
			if(LicenseManager.hasProfessionalFeatures())
				new LocalSettingsManager((Project) UserInterface.instance.getProject()).setVisible(true);
			else
			{
				DisplayFeatureNotAvailableMessage();
			}
		}
}	
	
	/**
	 * On Mac, selectedIndex tracks the highlighted row between key press and release; -1 means
	 * read it from the combo.
	 */
	class KeyNavigationAdapter extends KeyAdapter {
		private int selectedIndex;
		
		public KeyNavigationAdapter() {
			if (OsDetector.isMac())
				resetSelectedIndex();
		}
		
		public void resetSelectedIndex() {
			 selectedIndex = -1;
		}
		
		// on Mac the Up and Down keys move the selection here
		@Override
		public void keyPressed(KeyEvent e)
		{
			// Action keys other than Up and Down, and shortcuts using Alt, Ctrl or Meta never
			// restart the filter.
			if ((e.isActionKey() && e.getKeyCode() != KeyEvent.VK_UP && e.getKeyCode() != KeyEvent.VK_DOWN)
					|| e.isAltDown() || e.isControlDown() || e.isMetaDown())
				return;
			
			int keyCode = e.getKeyCode();

			// Enter is left to the popup close, which applies the choice.
			if (keyCode == KeyEvent.VK_ENTER)
				return;
			
			if (keyCode == KeyEvent.VK_ESCAPE) {
				resetProjectCombo();
				return;
			}
			
			if (keyCode == KeyEvent.VK_UP) {				
				if (OsDetector.isMac())
					selectPreviousItem();
				return;
			}
				
			if (keyCode == KeyEvent.VK_DOWN) {				
				if (OsDetector.isMac())
					selectNextItem();
				return;
			}
			
			if (KeyIsIgnored(keyCode))
				return;


			// Any other key, such as a letter, restarts the one-second filter countdown.
			restartFilterTask();			
		}
		
		// on Mac the item reached with Up and Down is selected in the combo box here
		@Override
		public void keyReleased(KeyEvent e)
		{
			int keyCode = e.getKeyCode();
			
			if (keyCode == KeyEvent.VK_UP) {
				if (OsDetector.isMac()) {
					int selIndex = getStoredIndex();					
					String item = (String)comboBox.getItemAt(selIndex);
					comboBox.setSelectedItem(item);
				}
				return;
			}
				
			if (keyCode == KeyEvent.VK_DOWN) {
				if (OsDetector.isMac()) {
					int selIndex = getStoredIndex();					
					String item = (String)comboBox.getItemAt(selIndex);
					comboBox.setSelectedItem(item);
				}
				return;
			}
		}
		
		private int getStoredIndex() {
			if (selectedIndex == -1)
				selectedIndex = comboBox.getSelectedIndex();
				
			return selectedIndex;
		}
		
		/**
		 * Advances one row while the popup is open, stopping at the last; index 4 of 5 items stays
		 * 4.
		 */
		private int selectNextItem() {
			selectedIndex = getStoredIndex();
			
			if (selectedIndex >= comboBox.getModel().getSize())
				selectedIndex--;
			else {				
				if (comboBox.isPopupVisible()) {
					selectedIndex++;

					if (selectedIndex >= comboBox.getModel().getSize()) {
						selectedIndex--;
					}
				}					
			}
			
			return selectedIndex;
		}
		
		/**
		 * Steps back one row while the popup is open, not below 0.
		 */
		private int selectPreviousItem() {
			selectedIndex = getStoredIndex();					

			if (selectedIndex == 0)
				return selectedIndex;
			
			if (comboBox.isPopupVisible()) {
				selectedIndex--;
				if (selectedIndex == 0)
					return selectedIndex;
			}
			
			return selectedIndex;
		}
}
	class QuickReportsAction extends AbstractAction
	{
		public QuickReportsAction() {
			URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/quickreport24.png");
			putValue(SMALL_ICON, new ImageIcon(url));
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "quick.report"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "quick.report"));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
		}
		
		public void actionPerformed(ActionEvent e) {
			if(!LicenseManager.hasProfessionalFeatures())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}
			ShowQuickReportDialog();
		}
}
;
	
	public static void DisplayMaximumKeywordsInFree(Window window)
	{
		// The free edition limit shown is 5 keywords, 3 engines and 5 websites.
		DisplayFeatureNotAvailableMessage(window, LocalizedStrings.format(resourceBundle, "free.keywords.limit", Integer.valueOf(5)));
	}

	public static void DisplayMaximumSearchEginesInFree() {
		DisplayMaximumSearchEginesInFree(null);
	}
;
	
	public static void DisplayMaximumSearchEginesInFree(Window window)
	{
		DisplayFeatureNotAvailableMessage(window, LocalizedStrings.format(resourceBundle, "free.searchengines.limit", Integer.valueOf(3)));
	}

	public static void DisplayMaximumWebsitesInFree()
	{
		DisplayMaximumWebsitesInFree(null);
	}

	public static void DisplayMaximumWebsitesInFree(Window window)
	{
		DisplayFeatureNotAvailableMessage(window, LocalizedStrings.format(resourceBundle, "free.websites.limit", Integer.valueOf(5)));
	}
	class WindowCloseListener extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			QuitApplication();
		}
}
    class WindowBoundsListener extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent evt)
        {
            // Only normal-state bounds are kept, so maximizing does not overwrite them.
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
            {
                Component c = evt.getComponent();
                c.getBounds(bounds);
            }
        }
        @Override
        public void componentMoved(ComponentEvent evt)
        {
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
            {
                Rectangle r = new Rectangle();
                Component c = evt.getComponent();
                c.getBounds(r);
                // ignore positions reported as -4
                if (r.x != -4 && r.y != -4)
                {
                    UserInterface.this.bounds = r;
                }
            }
        }



}
	class ShowUserNotesDialogAction extends AbstractAction {

		public ShowUserNotesDialogAction() {
			String dialogTitle = LocalizedStrings.getString(resourceBundle, "notes.dialog.title");
    		URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/notes24x24.png");
			putValue(AbstractAction.SMALL_ICON, new ImageIcon(res));
			URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/chartnotes16x16.png");
			putValue("TINY_ICON", new ImageIcon(ic));
			putValue(Action.NAME, dialogTitle + "...");
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "notes.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			Project abs = (Project) project;
			// Notes are blocked while an update or restore runs.
			if (abs.checkUpdateRunning() || abs.checkRestoreRunning()) {
				return;
			}
			new NotesDialog(GetProject()).ShowDialog();
		}
}
    class UpdateRankAction extends AbstractAction {
        public UpdateRankAction()
        {
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "update.rank"));
            putValue(AbstractAction.SMALL_ICON, transparentIcon);
        }
        public void actionPerformed(ActionEvent e) {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if (GetProject().UpdateIsRunning() || GetProject().checkUpdateRunning()) {
                return;
            }

            GetRankDialog updateRankDialog = new GetRankDialog(getMainFrame(), GetProject());
            ImportOptions importOptions = updateRankDialog.ShowEditDialog();

             // A null result means the dialog was cancelled.
             if (importOptions != null)
             {
                 ((Project) project).StartUpdatePageRankFromThread(importOptions);
             }
        }
}
	// Opens the report template dialog for the given template
	class ReportsAction extends AbstractAction {

		ReportUITemplate mTemplate;
		int mTemplateType;

		ReportsAction(ReportUITemplate template) {
			this(template, 0);
		}

		ReportsAction(ReportUITemplate template, int type) {
			super();
			mTemplate = template;
			mTemplateType = type;
			putValue(Action.NAME, mTemplate.GetMenuDisplayName());
			String description = mTemplate.GetDescription();
			if (description != null && description.length() > 0) {
				putValue(Action.SHORT_DESCRIPTION, description);
			}
		}

        public void actionPerformed(ActionEvent e) {

            if( !LicenseManager.isAtLeastProfessional() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

			if (((Project) project).checkUpdateRunning())
				return;

			ReportTemplate newTemplate = null;
			// Type 1 trigger, 2 export (kind 2), otherwise a report template.
			if ( mTemplateType == 1 )
			{
				newTemplate = new TriggerReportTemplate(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate.GetDescription(), ((TriggerTemplatesResultSet.TriggerUITemplate)mTemplate).IsEnabled());
			} else if ( mTemplateType == 2)
			{
                newTemplate = new ReportTemplate(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate.GetDescription());
                newTemplate.setTemplateKind(2);
			} else
			{
				newTemplate = new ReportTemplate(mTemplate.GetId(), mTemplate.GetName(), mTemplate.IsGlobal(), mTemplate.GetDescription());
			}

            // Trigger and export templates need Enterprise or server.
            if (!((mTemplateType == 1 ||
                    mTemplateType == 2) && !LicenseManager.isEnterpriseOrServer()) ){

                newTemplate.load(AbstractApplication.GetApplicationStorage().getStorage(),
                        project.GetProjectStorage().getDatabase(), project.getProjectName(), project.GetID());

                ShowReportTemplateDialog(newTemplate, newTemplate.getTemplateKind());

            }else
            {
                DisplayFeatureNotAvailableMessage();
            }
        }
}
	class SchedulerAction extends AbstractAction {
	    public SchedulerAction() {
		URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler.png");
		putValue(SMALL_ICON, new ImageIcon(res));
		URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png");
		putValue("TINY_ICON", new ImageIcon(ic));
		putValue(AbstractAction.NAME, LocalizedStrings.getString(resourceBundle, "new.sch"));
		putValue(AbstractAction.MNEMONIC_KEY,new Integer(KeyEvent.VK_S));

	    }
	    public void actionPerformed(ActionEvent e) {
            if( !LicenseManager.isAtLeastStandard() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
		if(GetProject().UpdateIsRunning() || GetProject().checkUpdateRunning())
		    return;
		ShowSchedulerTemplate(null, null);
	    }
}
    private static class SupportAction extends AbstractAction
    {
        public SupportAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "support.item"));
        }

        public void actionPerformed(ActionEvent e) {
            Application.GetBrowserOpener().open("http://www.product.example/support.html");
        }
}
    private static class PurchaseAction extends AbstractAction
    {
        public PurchaseAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "purchase.item"));
        }

        public void actionPerformed(ActionEvent e) {
            OpenPurchaseURL();
        }
}
    private static class UpgradeAction extends AbstractAction
    {
        public UpgradeAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "upgrade.license"));
        }

        public void actionPerformed(ActionEvent e) {
            OpenUpgradeURL();
        }
}
    private static class ShowSEAction extends AbstractAction
    {
        public ShowSEAction()
        {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "se.update.title") + "...");
        }

        public void actionPerformed(ActionEvent e) {
            SearchEngineUpdates.ShowSearchEngineUpdates();
        }
}
    class ViewLogAction extends AbstractAction
	{

        private long mPrjStartAt;
        private long mMultiStartAt;

        public ViewLogAction() {
			this(-1, -1, LocalizedStrings.getString(resourceBundle, "events.viewer.title"));
		}

		public ViewLogAction(long projectStartAt, long multipleStartAt, String title) {
            this.mPrjStartAt = projectStartAt;
            this.mMultiStartAt = multipleStartAt;
            putValue(Action.NAME, title);
            if (projectStartAt == -1 && multipleStartAt == -1) {
    			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/logger24x24.png")));
    			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/logger16x16.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, title);
		}

		public void actionPerformed(ActionEvent e) {

            loggerDialog = new LoggerDialog(getMainFrame(), AbstractUserInterface.getHelpDialog(), false, mPrjStartAt, mMultiStartAt );
            loggerDialog.SetProjectName(project.getProjectName());
            loggerDialog.Show();

		}
}
    /* Action Display Scheduler Dialog */

    class ScheduleDialogAction extends AbstractAction{

        public ScheduleDialogAction(){
            URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler.png");
            putValue(SMALL_ICON, new ImageIcon(res));
            URL ic = ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png");
            putValue("TINY_ICON", new ImageIcon(ic));
            putValue(NAME, LocalizedStrings.getString(resourceBundle, "view.schedulers"));
            putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "view.schedulers"));
        }

        public void actionPerformed(ActionEvent e){
            DisplayScheduleDialog();
        }
}
	/* Action for Generating Report from a template */

	class ReportsPreviewAction extends AbstractAction
	{

		private ReportUITemplate mTemplate;
        private int mOption;
        /**
         * Trigger previews show a disabled marker when the trigger is off.
         */
        private boolean mTrigger;

		ReportsPreviewAction(ReportUITemplate template, int option, boolean trigger)
        {
			super();

            mTemplate = template;
            mOption = option;
            mTrigger = trigger;

            if (!trigger)
            {
    			putValue(Action.NAME, mTemplate.GetMenuDisplayName());
            }
            else
            {
                String name = mTemplate.GetMenuDisplayName();
                if (!((TriggerTemplatesResultSet.TriggerUITemplate)mTemplate).IsEnabled())
                {
                    name += " (" + LocalizedStrings.getString(resourceBundle, "item.disabled") + ")";
                }

                putValue(Action.NAME, name);
            }
                
			String description = mTemplate.GetDescription();
			if (description != null && description.length() > 0) {
				putValue(Action.SHORT_DESCRIPTION, description);
			}

		}

        public void actionPerformed(ActionEvent e) {

            // The legend is forced on.
            GenerateUIReport(mTemplate, mOption, Boolean.TRUE ,mTrigger);

		}
}
	class ShowReportManager extends AbstractAction
	{
	    public ShowReportManager()
	    {
	        super();

            URL res = ClassLoader.getSystemResource("com/evdevel/ui/images/report-manager.png");
            putValue("TINY_ICON", new ImageIcon(res));
	        putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "manager.reports"));
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            if ( !LicenseManager.isAtLeastProfessional() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        new ReportTemplateUIManager(GetProject(),
	                0).ShowDialog();
	    }
}
	class ShowExportReportManager extends AbstractAction
	{
	    public ShowExportReportManager()
	    {
	        super();
	        putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "manager.reports"));
	    }

	    public void actionPerformed(ActionEvent e)
	    {
            if ( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();

                return;
            }

	        new ReportTemplateUIManager(GetProject(),
	                2).ShowDialog();
	    }
}
    class NewExportRankReportAction extends AbstractAction {
    	NewExportRankReportAction() {
    		super();
    		putValue(Action.NAME, LocalizedStrings.getString(resourceBundle,"reports.export.rank.new"));
    		putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle,"reports.custom.new.tooltip"));
    	}

    	public void actionPerformed(ActionEvent ev) {
            if( !LicenseManager.isEnterpriseOrServer() )
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

	        if (((Project) project).checkUpdateRunning()) {
				return;
			}

    		ShowExportTemplateDialog(null);
    	}
}

	public final static int REMAINING_TYPE = 0;
	// Runs the delayed action one second after start, unless cancelled before.
	class DelayedRunner extends GroupThread
	{
		boolean cancelled = false;

		public void cancel()
		{
			cancelled = true;
		}

		public DelayedRunner()
		{
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(1000L);
			}
			catch(InterruptedException e)
			{
			}

			if(cancelled)
				return;

			applyProjectFilter();
		}
}
	private class HelpAction extends AbstractAction
	{
		public HelpAction()
		{
			putValue(SMALL_ICON, ResourceIcons.iconHelp);
			putValue("TINY_ICON", ResourceIcons.iconHelp16);
			putValue(NAME, LocalizedStrings.getString(resourceBundle, "help.item"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "help.tooltip"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK));
			putValue(MNEMONIC_KEY, KeyEvent.VK_H);
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowHelpTab();
		}
};

	class PauseAction extends AbstractAction
	{
		public PauseAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Pause.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Pause16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "p.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "p.d"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			putValue(MNEMONIC_KEY, KeyEvent.VK_F5);

			setEnabled(false);
		}

		/**
		 * Toggles pause; the tracker and controls follow the project's resulting state.
		 */
		public void actionPerformed(ActionEvent e)
		{
			GetProject().PauseGathering();
			ProjectUpdateTracker.setPaused(GetProject().IsPaused());
			updateResumeControls(GetProject().IsPaused());
		}
};

	class StartUpdateAction extends AbstractAction
	{
		public StartUpdateAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Play.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Play16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "s.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "s.d"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			AbstractApplication.log(Level.FINE, "Update action");

			prj.StartGathering(0);
		}
};

	class StartCustomAction extends AbstractAction
	{
		int mType;

		public StartCustomAction(int type)
		{
			mType = type;
			putValue(SMALL_ICON, transparentIcon);

			// Types 5, 1, 2, 4 and 0 name the update kind; others are logged.
			if(type == 5)
				putValue(NAME, LocalizedStrings.getString(resourceBundle, "update.all"));
			else if(type == 1)
				putValue(NAME, LocalizedStrings.getString(resourceBundle, "update.oneseq"));
			else if(type == 2)
				putValue(NAME, LocalizedStrings.getString(resourceBundle, "update.oneseallq"));
            else if(type == 4)
                putValue(NAME, LocalizedStrings.getString(resourceBundle, "update.allseselq"));
			else if(type == REMAINING_TYPE)
				putValue(NAME, LocalizedStrings.getString(resourceBundle, "update.remaining"));
			else
				AbstractApplication.log(Level.INFO, "Invalid start action type!");
		}

		public void actionPerformed(ActionEvent e)
		{
				if(!AbstractApplication.HasRight(6))
				{
					showNoRightsWarning();
					return;
				}

				if(GetProject().UpdateIsRunning() || GetProject().checkUpdateRunning())
					return;

				AbstractApplication.log(Level.FINE, "Update action");
				GetProject().StartGathering(mType);
		}
};

	class OpenProgressAction extends AbstractAction
	{
		public OpenProgressAction()
		{
			putValue(NAME, ProgressReport.reportTitle);
			putValue(SHORT_DESCRIPTION, ProgressReport.reportTitle);
			putValue(SMALL_ICON, ResourceIcons.iconPlay16);
			putValue("TINY_ICON", ResourceIcons.iconPlay16);
		}

		public void actionPerformed(ActionEvent e)
		{
			GetProject().ShowProgress();
		}
};

	class OpenSubmitterAction extends AbstractAction
	{
		public OpenSubmitterAction()
		{
			putValue(NAME, LocalizedStrings.getString(resourceBundle, "submitter"));
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/submission.png");
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "submitter"));
			putValue(SMALL_ICON, new ImageIcon(imgURL));
			putValue("TINY_ICON", getSubmissionIcon());
		}

		public void actionPerformed(ActionEvent e)
		{
			showSubmitters();
		}
};

	class StopAction extends AbstractAction
	{
		public StopAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "o.t"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "o.d"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			putValue(MNEMONIC_KEY, KeyEvent.VK_F8);

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			GetProject().StopGathering();
			ProgressReport.resetTitle();
		}
};

	class ResetProjectAction extends AbstractAction
	{
		public ResetProjectAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/reset24.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "resprj.button"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "resprj.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}

			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			// Only Yes resets; the wait cursor shows meanwhile.
			if(JOptionPane.showConfirmDialog(getMainFrame(), LocalizedStrings.getString(resourceBundle, "resprj.warning.text"),
					LocalizedStrings.getString(resourceBundle, "resprj.warning.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				GetProject().ResetProject();
				getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
};

	class ImportFromCSVAction extends AbstractAction
	{
		public ImportFromCSVAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "import.from.csv.menu.item") + "...");
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "import.project.from.csv.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!LicenseManager.isAtLeastStandard())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			if(!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}

			Project prj = (Project)project;

			if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
				return;

			new CsvImportWizard(GetProject()).showWizard();
		}
};

	class KeywordResearchAction extends AbstractAction
	{
		public KeywordResearchAction()
		{
			URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest24x24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest16x16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "kw.research"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "kw.research"));
		}

		public void actionPerformed(ActionEvent e)
		{
			final JPopupMenu resposeMenu = new JPopupMenu();

			JMenuItem mi = new JMenuItem(new KeywordToolAction());
			mi.setIcon(transparentIcon);
			resposeMenu.add(mi);

			mi = new JMenuItem(GetSimpleResource("api.research.tool"));
			mi.setIcon(transparentIcon);
 
			mi.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					if(!LicenseManager.isAtLeastStandard())
					{
						DisplayFeatureNotAvailableMessage();
						return;
					}

					KeywordAPIResearchTool apiResearchTool = new KeywordAPIResearchTool(GetProject());
				}
			});

			resposeMenu.add(mi);

			Component source = (Component)e.getSource();
        	resposeMenu.show(source, 0, source.getHeight());
		}
};

	class WebsiteOptimizationAction extends AbstractAction
	{
		public WebsiteOptimizationAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/wo24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/wo16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "website.optimisation"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "website.optimisation"));
		}

		public void actionPerformed(ActionEvent e)
		{
			DisplayWebsiteOptimisation(null, true);
		}
};

	class KeywordToolAction extends AbstractAction
	{
		public KeywordToolAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest24x24.png");
			putValue(SMALL_ICON, new ImageIcon(imgURL));

			imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/keywordsuggest16x16.png");
			putValue("TINY_ICON", new ImageIcon(imgURL));

			putValue(NAME, LocalizedStrings.getString(resourceBundle, "keyword.tool"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(resourceBundle, "keyword.tool.description"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!LicenseManager.isEnterpriseOrServer())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			if(AbstractKeywordSuggestTool.isNewSession())
			{
				JOptionPane.showMessageDialog(getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.suggest.alreadyopen"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			if(keywordSuggestTool == null)
			{
				keywordSuggestTool = new KeywordSuggestTool();
				keywordSuggestTool.startSession();
			}
			else
				keywordSuggestTool.showWindow();

			keywordSuggestTool.setProject((Project)project);
		}
};




	public class ProjectSettings extends AbstractAction
	{
		private int mIndex;

		public ProjectSettings(Project project, int index)
		{
			// Constructing one replaces the UI's project with the given one.
			UserInterface.this.project = project;
			mIndex = index;
			putValue(NAME, LocalizedStrings.getString(Application.getResourceBundle(), "prjset.button"));
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(Application.getResourceBundle(), "prjset.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(!AbstractApplication.HasRight(5))
			{
				showNoRightsWarning();
				return;
			}

			ProjectDialog prjDlg = new ProjectDialog(GetProject());

			int res = 0;

			// mIndex -1 opens the dialog's last selected tab.
			if(mIndex >= 0)
				res = prjDlg.showTab(mainFrame, mIndex);
			else
				res = prjDlg.showSelectedTab(mainFrame);

			if(res == 1)
			{
				getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				boolean bUpdateNeeded = Application.UpdateProject(prjDlg.getSearchEngineComponents(),
						prjDlg.getQueryComponents(), prjDlg.getDomainComponents(), false, false);

				CheckTopSitesRefresh((Project)project, bUpdateNeeded, prjDlg);				
				getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	
			}
		}
}
	static class ButtonHoverBorderListener extends MouseAdapter
	{
		public void mouseEntered(MouseEvent e)
		{	
			JButton b = (JButton)e.getComponent();
			if(b.isEnabled()) setBorder(b, false);
		}

		public void mouseExited(MouseEvent e)
		{
			setBorder((JButton)e.getComponent(), true);
		}

}
	class SplitButtonHoverListener extends MouseAdapter
	{
		JButton mainButton;
		JButton arrowButton;
		JPopupMenu popupMenu;

		SplitButtonHoverListener(JButton mainButton, JButton arrowButton, JPopupMenu popupMenu)
		{
			this.mainButton = mainButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			if(((JButton)e.getComponent()).isEnabled())
			{
				setBorder(mainButton, false);
				setBorder(arrowButton, false);
			}
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if(!popupMenu.isShowing())
			{
				setBorder(mainButton, true);
				setBorder(arrowButton, true);
			}
		}
}
	class SplitButtonPopupListener implements ActionListener
	{
		JButton mainButton;
		JButton arrowButton;
		JPopupMenu popupMenu;

		SplitButtonPopupListener(JButton mainButton, JButton arrowButton, JPopupMenu popupMenu)
		{
			this.mainButton = mainButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
		}

		public void actionPerformed(ActionEvent e)
		{
			if((JButton)e.getSource() != arrowButton)
				return;

			setBorder(mainButton, false);
			setBorder(arrowButton, false);
			popupMenu.show(mainButton, 0, mainButton.getY() + (int)mainButton.getSize().getHeight());
		}
}
    class RenameProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            Project prj = (Project)project;
            if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
            {
                return;
            } else
            {
                RenameProject(prj);
                return;
            }
        }

        public RenameProjectAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png")));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "rename.project"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "rename.project"));
        }
}
    class DuplicateProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            if(LicenseManager.isFreeEdition())
            {
                int projectCount = Application.GetStorage().getProjects((DatabaseAccess) null).GetProjectsNames().size();
                // At the free edition cap the duplicate is refused with both numbers shown.
                if(projectCount >= LicenseManager.getFreeEditionId())
                {
                    DisplayFeatureNotAvailableMessage(getMainFrame(), LocalizedStrings.format(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeEditionId()), Integer.toString(projectCount)));
                    return;
                }
            }
            DuplicateProject((Project)project);
        }

        public DuplicateProjectAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate16.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "dupprj.button"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "dupprj.tooltip"));
        }
}
    class DeleteProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            Project prj = (Project)project;
            if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
            {
                return;
            } else
            {
                GetProject().DeleteProject();
                return;
            }
        }

        public DeleteProjectAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/delete16.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "delprj.button"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "delprj.tooltip"));
        }
}
    static class NewProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            if(LicenseManager.isFreeEdition())
            {
                int projectCount = Application.GetStorage().getProjects((DatabaseAccess) null).GetProjectsNames().size();
                if(projectCount >= LicenseManager.getFreeEditionId())
                {
                    DisplayFeatureNotAvailableMessage(getMainFrame(), LocalizedStrings.format(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeEditionId()), Integer.toString(projectCount)));
                    return;
                }
            }
            ShowNewProjectStepByStep();
        }

        public NewProjectAction()
        {
            putValue("Name", LocalizedStrings.getString(resourceBundle, "new.project") + "...");
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "newprj.tooltip"));
            putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj.png")));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
        }
}
    class RestoreProjectAction extends AbstractUserInterface.RestoreAction
    {
        RestoreProjectAction()
        {
            super();
        }

        public void actionPerformed(ActionEvent e)
        {
            if(!AbstractApplication.HasRight(7))
            {
                showNoRightsWarning();
                return;
            }
            Project prj = (Project)project;
            if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
                return;
            RestoreDialog rd = new RestoreDialog(project, getHelpDialog(), getUserLogger());
            rd.buildDialog();
        }
}
    class PopupHoverListener extends MouseAdapter
    {
        JButton firstButton;
        JButton secondButton;
        JPopupMenu popup;

        PopupHoverListener(JButton pressedButton, JButton releasedButton, JPopupMenu popup)
        {
            firstButton = pressedButton;
            secondButton = releasedButton;
            this.popup = popup;
        }

        public void mouseEntered(MouseEvent mouseevent)
        {
            JButton hoverButton = (JButton)mouseevent.getComponent();
            if(hoverButton.isEnabled())
            {
                setBorder(firstButton, false);
                setBorder(secondButton, false);
            }
        }

        public void mouseExited(MouseEvent mouseevent)
        {
            if(!popup.isShowing())
            {
                setBorder(firstButton, true);
                setBorder(secondButton, true);
            }
        }
}
    /**
     * Sequential update of a project list. startIfReady needs readyToStart (after an update) and
     * triggered (after generation); it clears both and on a worker waits waitMinutes, except
     * before the first project, then advances. Finished names are removed.
     */
    class ProjectUpdateQueue
    {
        private boolean readyToStart = true;
        private boolean triggered = true;
        private boolean gatheringStarted = false;
        private boolean firstPass = true;
        private int waitMinutes;
        private Vector projectNames;
        private String currentProject;

        public ProjectUpdateQueue(ProjectList projectNames, int waitTime)
        {
            this.projectNames = new Vector();
            waitMinutes = waitTime;
            ArrayList projects = projectNames.GetProjects();
            Project.setUpdateActive(true);
            for(Iterator iterator = projects.iterator(); iterator.hasNext();)
            {
                ProjectListElement projectListElem = (ProjectListElement)iterator.next();
                ProjectInformation prjInfo = projectListElem.GetProjectInformation();
                if(prjInfo == null)
                    continue;
                String projectName = prjInfo.GetProjectName();
                this.projectNames.add(projectName);
            }

        }

        public void restart()
        {
            readyToStart = true;
            startIfReady();
        }

        public void trigger()
        {
            triggered = true;
            startIfReady();
        }

        private void startIfReady()
        {
            if(!readyToStart || !triggered)
            {
                return;
            } else
            {
                readyToStart = false;
                triggered = false;
                (new GroupThread() {

                    public void run()
                    {
                        // No wait before the first project or after one whose gathering did not
                        // start.
                        if(!firstPass && gatheringStarted)
                            try
                            {
                                String msg = LocalizedStrings.format(resourceBundle, "multi.project.update.sleeping", String.valueOf(waitMinutes));
                                UpdateStatusHandler(msg);
                                // the wait is done in 5 second steps, 12 per minute
                                final int sleepFor = waitMinutes * 12;
                                // waitMinutes 3 gives 36 pauses, logging after each.
                                for(int i = 0; i < sleepFor; i++)
                                {
                                    Thread.sleep(5000L);
                                    ProjectUpdateTracker.logMultipleUpdate();
                                }

                                UpdateStatusHandler(LocalizedStrings.getString(resourceBundle, "ds"));
                            }
                            catch(Exception e) { }
                        // Any exception ends the wait early and the next project still starts.
                        firstPass = false;
                        advanceToNextProject();
                    }

                }
).start();
                return;
            }
        }

        /**
         * Drops the finished project and takes the next; an empty list ends the run. Switching
         * first waits until no records remain, and a failed switch is logged as an errored update
         * before moving on.
         */
        private void advanceToNextProject()
        {
            if(currentProject != null)
            {
                projectNames.remove(currentProject);
                currentProject = null;
            }
            if(projectNames.size() > 0)
                currentProject = (String)projectNames.elementAt(0);
            if(currentProject == null)
            {
                Project.setUpdateActive(false);
                StopMultipleUpdate();
                return;
            }
            Project prj = GetProject();
            if(!prj.getProjectName().equals(currentProject))
                (new GroupThread() {

                    public void run()
                    {
                        do
                        {
                            try
                            {
                                Thread.sleep(1000L);
                            }
                            catch(InterruptedException ex) { }
                        } while(GetProject().getRemainingRecords() > 0);
                        if(applyProjectName())
                            gatheringStarted = startGathering();
                        else
                        {
                            int projectID = Application.GetStorage().refreshProjects(null, true).GetIdForProjectName(currentProject);
                            ProjectUpdateTracker.startUpdate(projectID, currentProject, GetProject());
                            ProjectUpdateTracker.markError();
                            ProjectUpdateTracker.finish(false);
                            // Both flags set, so the queue moves on without waiting for callbacks.
                            readyToStart = true;
                            triggered = true;
                            startIfReady();
                        }
                    }

                }
).start();
            else
                gatheringStarted = startGathering();
        }

        private boolean applyProjectName()
        {
            if(Application.ShowUI())
            {
                // An interrupted or failed call leaves the flag false, counted as a failed switch.
                final FlagHolder f = new FlagHolder();
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run()
                        {
                            f.flag = GetProject().SetProjectName(currentProject);
                        }

                    });
                }
                catch(InterruptedException interruptedexception) { }
                catch(InvocationTargetException e) { }
                return f.flag;
            } else
            {
                return GetProject().SetProjectName(currentProject);
            }
        }

        private boolean startGathering()
        {
            Project.setUpdateActive(true);
            Project prj = GetProject();
            // Notifications stay off while more than one name remains; StopMultipleUpdate turns
            // them back on.
            if(projectNames.size() > 1)
                prj.setNotificationsEnabled(false);
            boolean success = GetProject().StartGathering(0);
            // A failed start calls both callbacks, reopening the gate so the queue advances.
            if(!success)
            {
                FinishedUpdatingCurrent();
                FinishedGeneratingCurrent();
            }
            return success;
        }

        public void clear()
        {
            projectNames.removeAllElements();
            currentProject = null;
        }
}
    private class QuitAction extends AbstractAction
    {

        public QuitAction()
        {
            putValue("Name", LocalizedStrings.getString(resourceBundle, "menu.exit"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "menu.exit"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
            putValue("MnemonicKey", KeyEvent.VK_X);
        }

        public void actionPerformed(ActionEvent e)
        {
            QuitApplication();
        }
}
    private class ManageProjectsAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            if(!LicenseManager.isEnterpriseOrServer())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            } else
            {
                (new GroupThread() {

                    public void run()
                    {
                        try
                        {
                            // Built on a worker, shown on the event thread, then the combo is
                            // refreshed.
                            final ProjectManagerWindow projectManager = new ProjectManagerWindow(getMainFrame(), GetProject());
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run()
                                {
                                    projectManager.Show();
                                    RefreshProjectCombo();
                                }

                            }
);
                        }
                        catch(ConfigurationException e)
                        {
                            AbstractApplication.log(Level.INFO, "Could not display the project manager", e);
                        }
                    }

                }
).start();
                return;
            }
        }

        public ManageProjectsAction()
        {
            putValue("Name", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.projects") + "...");
            putValue("ShortDescription", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.projects"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_M, 640));
        }
}
    private class UpdateVisibilityAction extends AbstractAction
    {
        private int mVisibilityType;

        public UpdateVisibilityAction(int visibilityType)
        {
            mVisibilityType = visibilityType;

            String nameAccessor = null;
            switch (visibilityType)
            {
                case 0:
                    nameAccessor = "update.visibility.global";
                    break;
                case 1:
                    nameAccessor = "update.visibility.se";
                    break;
                case 2:
                    nameAccessor = "update.visibility.both";
                    break;
            }
            putValue("Name", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), nameAccessor) + "...");
        }

        public void actionPerformed(ActionEvent e)
        {
            GetProject().UpdateVisibility(mVisibilityType);
        }
}
    private static class ChangeTrialType extends AbstractAction
    {
        private boolean mProjectLoad;

        ChangeTrialType(boolean projectLoad)
        {
            putValue("Name", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trial.type") + "...");
            putValue("ShortDescription", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trial.type"));
            mProjectLoad = projectLoad;
        }

        public void actionPerformed(ActionEvent arg0)
        {
            new com.evdevel.registration.ChangeTrialType("com/evdevel/ui/images/trial-awr.png", LicenseManager.getTrialType(), mProjectLoad, LicenseManager.isUseAlternatePath())
            {
                public void DoChangeTrialType()
                {
                    setVisible(false);

                    // nothing to do if the trial type was not changed
                    if (GetInitTrialType() == GetTrialType())
                        return;

                    // Storage stays disabled while the license reloads and the project is
                    // notified.
                    LicenseManager.setStorageEnabled(false);
                    LicenseManager.reloadLicense();
                    ((UserInterface) UserInterface.instance).SetUIFrameTitle(-1);

                    DatabaseChangeInfo changeInfo = new DatabaseChangeInfo(DatabaseChangeInfo.LICENSE_CHANGE);
                    Application.GetCurrentProject().notifyFlagsChanged(changeInfo);

                    LicenseManager.setStorageEnabled(true);
                }

                public void DoOrder()
                {
                    UserInterface.OpenPurchaseURL();
                }

                public void DoRegister()
                {
                    setVisible(false);
                    RegisterDialog rd = new RegisterDialog(AbstractUserInterface.getMainFrame(), true);
                    rd.getRegisterAction().actionPerformed(null);
                    setVisible(false);
                }

                public void DoFree()
                {
                    setVisible(false);

                    RegisterFreeLicense regLicense = new RegisterFreeLicense();
                    if (!regLicense.GetFreeLicense())
                        return;
                    // Codes -5 to -2 show an error; -3 adds a proxy hint when a proxy is enabled.
                    // Other codes set an empty license key, reload and confirm.
                    switch (LicenseManager.checkFreeLicense(AbstractApplication.GetDefaultProxySettings()))
                    {
                        case -5:
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), UserInterface.resourceBundle.getString("proxyauth1"), UserInterface.resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        case -4:
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), UserInterface.resourceBundle.getString("getlic.err.download"));
                            return;
                        case -3:
                            String errorMsg = UserInterface.resourceBundle.getString("getlic.err.download");
                            if (Application.GetDefaultProxySettings().isEnabled())
                                errorMsg += "\n" + UserInterface.resourceBundle.getString("reg.proxy.senderror.info");
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), errorMsg, UserInterface.resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        case -2:
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), UserInterface.resourceBundle.getString("getlic.err.id"), UserInterface.resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                            break;
                        default:
                            LicenseManager.setLicenseKey("");
                            LicenseManager.reloadLicense();
                            new EvaluationAboutBox().show(LocalizedStrings.getString(UserInterface.resourceBundle, "getlic.ok.title"), LocalizedStrings.getString(UserInterface.resourceBundle, "getlic.ok.msg"));
                    }
                }

            };
        }
}
}
