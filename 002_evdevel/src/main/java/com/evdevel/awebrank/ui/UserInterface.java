/*
 * Main window controller for the ranking application, kept as a single instance that GetInstance
 * creates on first use with the current project. CreateUserInterface must run once to build the
 * frame: toolbar, project panel, menu bar, main components, status bar and, on macOS, the system
 * handlers. Report generation takes a template, loads it into settings, checks that it has a
 * destination and data, narrows it to the selected search engine or keyword, and passes it to the
 * project. Multi-project updates hand a MultipleProjectUpdater the list picked in a dialog, and
 * the project drives it through the Finished callbacks until StopMultipleUpdate drops it. Static
 * helpers handle rename, duplicate, key filtering and opening purchase or upgrade pages.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ProgressEntry;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.UpdateLog;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.MultipleProjectUpdateDialog;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.LayoutItem;
import com.evdevel.ui.util.DisplayMessagePanel;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.prefs.PreferencesDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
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
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl,
		IContextHelpListener
{
	/**
	 * Refreshes the project combo's filtered items about one second after it is started, unless
	 * cancel() was called first.
	 */
	class DelayedRefreshTask extends BackgroundTask
	{
		/**
		 * Read only once, after the wait, so a cancel that arrives after that check no longer
		 * stops the refresh.
		 */
		boolean cancelled = false;
		
		public void cancel()
		{
			cancelled = true;
		}
		
		public DelayedRefreshTask()
		{
		}
		
		@Override
		public void run()
		{
			// An interrupt only cuts the wait short. It does not cancel, so the task still goes on
			// to the check and the refresh.
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			if (cancelled)
				return;
			
			filterComboItems();
		}
	}
	
	public final static String purchaseUrl = "http://www.vendor.example/purchase.html";

	public final static String downloadUrl = "http://www.vendor.example/download.html";

	public final static String versionHistoryUrl = "http://www.vendor.example/version-history.html";

	public final static String whyRenewUrl = "http://www.vendor.example/whyrenew.html";

	public final static String maintenancePlansUrl = "http://www.vendor.example/maintenance-plans.html";

	public final static String testimonialsUrl = "http://www.vendor.example/testimonials.html";

	public final static String licensesUrl = "http://www.vendor.example/licenses.html";
	
    public final static String advancedLinkManagerDownloadUrl = "http://www.companion.example/download.html";
	
	public final static String faqsUrl = "http://www.vendor.example/faqs.html";
	
    public final static String upgradeUrl = "http://www.vendor.example/upgrade.html";

	public final static String featsListUrl = "http://www.vendor.example/feats-list.html";
	
	public final static String contactUrl = "http://www.vendor.example/contact.html";

	/**
	 * Present only while a multi-project update is running; StopMultipleUpdate sets it back to
	 * null, which makes the Finished callbacks return early.
	 */
	private MultipleProjectUpdater multipleUpdater;
	
	/**
	 * Report panels kept in the same order as the tabs, so a panel's position here is used as its
	 * tab index in SetReportOutputView.
	 */
	private Vector reports;

	private boolean ignoreTabChanges = false;

	private ArrayList pendingReports = new ArrayList();
	
	private JMenu layoutMenu;

	private LayoutItem layout;

	private Action reportManagerAction;

	public static final String ONE_DAY_PROTECTION_KEY = "OneDayProtection";

	public static final String ONE_MONTH_PROTECTION_KEY = "OneMonthProtection";

	public static final String LICENSE_REMAINING_DAYS_KEY = "license.remaining.days";

	public static final String CONTINUOUS_GRAPHS_KEY = "ContinousGraphs";

	public static final boolean DISABLED_FLAG = false;

	// Shared settings of the base user interface; runs before the fields below are set
	static
	{
		logoImage = DisplayUtil.supportsPng()
				? Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/awebrank/ui/logo.png"))
				: Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/awebrank/ui/logoold.gif"));
		featuresPageUrl = featsListUrl;
		upgradePageUrl = upgradeUrl;
		licensesPageUrl = licensesUrl;
		featureNotAvailableTitle = Messages.getString(AbstractApplication.GetResourceBundle(),
				"feature.notavail.title");
		SetFeatureNotAvailable();
		faqsPageUrl = faqsUrl;
	}

	private final static JLabel emptyLabel = new JLabel();
	
	public static final String ACTIVATE_BUTTON_KEY = "buttons.activate";

	public static final String REMOVE_BUTTON_KEY = "button.remove";

	public static final String RENAME_BUTTON_KEY = "button.rename";

	public static final String ADD_BUTTON_KEY = "button.add";

	public static final String MODIFY_BUTTON_KEY = "button.modify";

	public static final String EXPORT_BUTTON_KEY = "button.export";

	public static final String IMPORT_BUTTON_KEY = "button.import";

	public static int counters[] =
	{ 0, 0, 0, 0, 0, 0 };

	private JProgressBar progressBar;

	private JPanel projectPanel;

	private JComboBox projectCombo;

	private ComboKeyListener comboKeyListener = new ComboKeyListener();
	
	private boolean comboInactive = true;
	
	private Dimension savedComboSize;
	
	private boolean comboFocusActive = true;

	public static final String SELECTED_PROJECT_DIALOG_TITLE = "Selected Project Dialog";

	private Rectangle windowBounds;

	private MainWindowClosingAdapter windowCloseListener;

	private final static ResourceBundle resourceBundle = Application.GetResourceBundle();

	private AboutBox aboutBox;

	private JToolBar mainToolBar;

	private JPopupMenu popupMenu;

	private JTabbedPane tabbedPane;
	
	private ContextHelpPanel contextHelpPanel;

	private JSplitPane helpSplitPane;

	private int contextHelpDivider = -1;
	
	/**
	 * A single task created with the window, so cancel() on it affects this one instance only.
	 */
	private DelayedRefreshTask delayedRefreshTask = new DelayedRefreshTask();
	
	private JSplitPane mainSplitPane;
	
	private int dividerLocation;
		
	private Action exportAction;

	private LoggerDialog loggerDialog;

	private Action exportAction2;

	private Action printAction;

	private Action deleteProjectAction;

	private Action addAction;

	private Action importOldAwrAction;

	private Action activateAction;

	private Action scheduleAction;

	private Action duplicateAction;

	private Action purchaseAction;

	private Action settingsAction;

	private Action faqAction;

	private JPanel bottomPanel;
	
	private static PreferencesDialog prefsDialog;

	private ChangeListener tabChangeListener;

	private ApplicationOption appOption;

	private KeywordAnalysisOption keywordAnalysisOption;

	private JButton addButton;

	private JButton modifyButton;

	private JButton downstartButton;

	public final static int NO_INDEX = -1;

	private static final int LAYOUT_HIDDEN = 0;

	private static final int LAYOUT_LEFT_ONLY = 1;

	private static final int LEFT_PANEL_LIMIT = 2;

	private static final int LAYOUT_RIGHT_ONLY = 3;

	public final static String DIVIDER_VERTICAL_KEY = "Divider.Vertical";

	public final static int DEFAULT_PANEL_WIDTH = 250;

	private JMenuBar menuBar;

	private JMenu helpMenu;

	private Action exitAction;

	private JButton exportButton;

	private Action chartAction;

	private Action aboutAction;

	private JButton closeButton;

	private JMenuItem aboutMenuItem;

	private Action customStartAction5;

	private Action customStartAction1;

	private Action customStartAction2;

	private Action customStartAction4;

	private Action comboAction;

	private Action updateMultipleProjectsAction;

	private Action helpAction;

	private static final String SELECTED_SE_SELECTED_KEYWORD_TEXT = Messages.getString(resourceBundle, "rep.selSEQ");

	private static final String SELECTED_SE_ALL_KEYWORDS_TEXT = Messages.getString(resourceBundle, "rep.selSEallQ");

	private static final String SELECTED_KEYWORD_ALL_SE_TEXT = Messages.getString(resourceBundle, "rep.selQallSE");

	private static final String ALL_KEYWORDS_ALL_SE_TEXT = Messages.getString(resourceBundle, "rep.allQallSE");

	private static final String SHOW_NEW_VERSION_DATE_KEY = "ShowNewVersionDate";

	public static final String WARNING_KEY = "warning";

	public static final String X_KEY = "X";

	public static final String Y_KEY = "Y";

	public static final String WIDTH_KEY = "Width";

	public static final String HEIGHT_KEY = "Height";

	public static final int DEFAULT_WIDTH = 800;

	public static final int DEFAULT_HEIGHT = 600;

	public static final String STATE_KEY = "State";

	public static final int DEFAULT_STATE = 0;

	private static Application application = Application.GetInstance();

	public static final String DIVIDER_HORIZONTAL_KEY = "Divider.Horizontal";

	public static final String DIVIDER_HORIZONTAL1_KEY = "Divider.Horizontal1";

	public static final String DIVIDER_TOP_PANEL_KEY = "Divider.TopPanel";

	public static final int DEFAULT_DIVIDER = 0;

	private HelpReport helpReport;

	private SubmittersPanel submittersPanel;

	public static ImageIcon filterIcon;

	public static ImageIcon filterOnIcon;

	public static ImageIcon filterOffIcon;

	public static final int DEFAULT_INDEX = 0;

	public static final int FIRST_INDEX = 0;

	public static final int SECOND_INDEX = 1;

	public static final int THIRD_INDEX = 2;

	public static final int FOURTH_INDEX = 3;

	public static final int FIFTH_INDEX = 4;

	public static final int SIXTH_INDEX = 5;

	public static final int SEVENTH_INDEX = 6;

	public static final int EIGHTH_INDEX = 7;

	public static final int NINTH_INDEX = 8;

	public static final int TENTH_INDEX = 9;

	private Action schedulerAction;
	
	private Action scheduleDialogAction;

	private static GenerateMultipleReports generateMultipleReportsAction;

	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 4, 0, 0);

	private static ImageIcon helpIcon;

	private static String contextHelpKey = "ShowContextHelp";

	private static final String CONTEXT_HELP_DIVIDER_KEY = "ContextHelpDivider";

	private HelpPanel leftPanelSplitter;

	private HelpPanel rightPanelSplitter;

	private HelpPanel topPanelSplitter;

	private HelpPanel bottomPanelSplitter;

	private HelpPanel addWebsiteAction;

	private HelpPanel filterPanelSplitter;

	private HelpPanel keywordEvolutionAction;

	private HelpPanel keywordOverviewAction;

	private HelpPanel addKeywordAction;

	private HelpPanel chartPanelSplitter;

	private HelpPanel searchEngineRankState;

	private HelpPanel searchEngineEvolutionAction;

	private HelpPanel detailSplitter;

	private HelpPanel historySplitter;

	private HelpPanel addSearchEngineAction;

	private HelpPanel toolbarSplitter;

	private HelpPanel frameLayout;

	private HelpPanel dialogSplitter;

	private HelpPanel importWpgState;

	private HelpPanel filtersState;

	private HelpPanel generateMultiReportsState;

	private HelpPanel filterSplitter;

	private HelpPanel createReportAction;

	private HelpPanel createSchedulerAction;

	private HelpPanel helpAction2;

	private static final String LAST_SELECTED_LAYOUT_KEY = "LastSelectedLayout";

	private JButton appUpdateButton;

	private static final int MODE_NORMAL = 0;

	private static final int MODE_ALTERNATE = 1;

	private static int currentMode = 0;

	/**
	 * Menu and toolbar action that opens the dialog for producing reports from several saved
	 * templates at once.
	 */
	class GenerateMultipleReports extends AbstractAction
	{
		/**
		 * Created on the first run and reused after that, so it keeps its state between runs.
		 */
		private AbstractMultipleReportTemplatesDialog mDialog;

		public GenerateMultipleReports()
		{
			String text = Messages.getString(resourceBundle, "generate.multiple.templates");
			putValue(Action.NAME, text);
			putValue(Action.SHORT_DESCRIPTION, text);
		}

		public void actionPerformed(ActionEvent e)
		{

			// The edition check comes first, so builds without report generation only show the
			// notice and never touch storage.
			if (!FeatureFlags.canGenerateReports())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}

			if (project.IsBusy())
			{
				return;
			}

			// The templates are fetched again on every run, so templates added since the last run
			// show up in the reused dialog.
			ArrayList reportTemplatesList = Application.GetStorage()
					.GetReportTemplates(project.GetID());

			if (mDialog == null)
			{
				mDialog = new MultipleReportsDialog(reportTemplatesList, project);
			}
			else
			{
				mDialog.setTemplates(reportTemplatesList);
			}

			mDialog.showDialog();
		}
	}

	/**
	 * Sends the frame's close button through QuitApplication, so closing the window follows the
	 * same path as the exit command.
	 */
	class MainWindowClosingAdapter extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			QuitApplication();
		}
	}

	/**
	 * Does nothing if any update is already running. Otherwise it asks for a project list and a
	 * time gap, logs the project names, and starts a new MultipleProjectUpdater that replaces any
	 * earlier one.
	 */
	public void UpdateMultipleProjects()
	{
		if (GetProject().UpdateIsRunning() || GetProject().IsInstanceUpdateRunning())
			return;

		MultipleProjectUpdateDialog dialog = new MultipleProjectUpdateDialog(getMainFrame(),
				getHelpDialog(), null);
		dialog.DisplayDialog();

		ProjectList templateList = dialog.GetMultipleProjectsTemplate();
		// A null template means the dialog was cancelled, so no log entry is written and no
		// updater is created.
		if (templateList == null)
			return;

		ArrayList selectedProjects = templateList.GetProjects();
		
		ArrayList selectedProjectNames = new ArrayList();
		for (Iterator i = selectedProjects.iterator(); i.hasNext();)
		{
			ProjectListElement prjListElem = (ProjectListElement) i.next();
			ProjectInformation projInfo = prjListElem.GetProjectInformation();
			// Entries without project information are left out of the logged names but stay in the
			// template passed to the updater.
			if(projInfo != null)
				selectedProjectNames.add(projInfo.GetProjectName());
		}

		// Logged with -1 and an empty string and the joined names, for example "Alpha" and "Beta"
		// joined by ProgressEntry.join.
		UpdateLog.log(templateList.GetProjectIDs(), -1, "",
				ProgressEntry.join(selectedProjectNames));
		
		multipleUpdater = new MultipleProjectUpdater(templateList, dialog.GetTimeGap());
		((Project)project).SetMultipleUpdateUserStop(false);
		multipleUpdater.startUpdate();
	}

	public void StopMultipleUpdate()
	{
		// The current project's update is stopped even when no multi-project run exists. Only
		// after that is the updater reset and discarded.
		GetProject().StopUpdate(true);
		if (multipleUpdater == null)
			return;

		multipleUpdater.reset();
		multipleUpdater = null;
	}
	
	
	/**
	 * Called when the current project finishes its update. It forwards to the updater's restart
	 * and does nothing outside a multi-project run.
	 */
	public void FinishedUpdatingCurrent()
	{
		if (multipleUpdater == null)
			return;

		multipleUpdater.restart();
	}

	/**
	 * Called when report generation for the current project ends. It forwards to the updater's
	 * resume and does nothing outside a multi-project run.
	 */
	public void FinishedGeneratingCurrent()
	{
		if (multipleUpdater == null)
			return;

		multipleUpdater.resume();
	}
	
	/**
	 * Fills the base class's not-available subtitle with the current edition name. The static
	 * initializer calls it so the text is ready before any window exists.
	 */
	public static void SetFeatureNotAvailable()
	{
		subtitle = Messages.getString(Application.GetResourceBundle(), "feature.notavail.text1",
				FeatureFlags.getEditionName());
	}

	/**
	 * The project argument is used only on the first call. Later calls return the existing window
	 * even if they pass a different project.
	 */
	public static UserInterface GetInstance(Project project)
	{
		if (instance == null)
		{
			instance = new UserInterface(project);
		}

		return (UserInterface) instance;
	}

	/**
	 * Private so that all construction goes through GetInstance. The filter icons are loaded here,
	 * before any component that might show them.
	 */
	private UserInterface(Project project)
	{
		this.project = project;
		reports = new Vector();
		InitializeFiltersIcons();
	}

	/**
	 * Does nothing in headless mode or before the window exists. NO_INDEX is passed so the title
	 * is not tied to a particular tab.
	 */
	public static void RefreshUITitle()
	{
		if (!Application.ShowUI())
		{
			return;
		}
		if (getInstance() != null)
			((UserInterface)getInstance()).SetUIFrameTitle(NO_INDEX);
	}

	public void CreateUserInterface()
	{
		// windowBounds is set before setupWindow, which returns the frame's content container.
		windowBounds = new Rectangle();
		
		
		Container container = setupWindow();
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BorderLayout());
		JToolBar toolBar = createToolBar();
		// The toolbar goes on the west and the project panel on the east of one row, which sits at
		// the top of the frame.
		innerPanel.add(toolBar, BorderLayout.WEST);
		innerPanel.add(getProjectPanel(), BorderLayout.EAST);
		container.add(innerPanel, BorderLayout.NORTH);
		createMenuBar();

		// The menu bar is built before the main components and the status bar. The macOS handlers
		// are installed last, once the frame is complete.
		createComponents();
		createStatusBar();

		if (DisplayUtil.isMacOSX())
		{
			installMacOSXHandlers();
		}
	}

	/**
	 * Adds the enterprise note in brackets only in evaluation builds. For example, "Scheduler"
	 * becomes "Scheduler (" + note + ")". Other builds get the text back unchanged.
	 */
	public static String GetEnterpriseString(String originalString)
	{
		if(FeatureFlags.isEvaluation())
			return originalString
					+ " ("
					+ Messages.getString(resourceBundle,
							"enterprise.feature") + ")";
		
		return originalString;
	}
	
	/**
	 * Interactive form: delegates with bThrow true and silent false, so problems are reported to
	 * the user in dialogs.
	 */
	public ReportSettings GenerateUIReport(ReportUITemplate source, int settingsMode,
			Boolean includeChartsToggle, boolean addToUI)
	{
		return GenerateUIReport(source, settingsMode, includeChartsToggle, true,
				false, addToUI);
	}

	/**
	 * Returns null, without generating anything, when the edition or the project state forbids it
	 * or the template fails its checks. Otherwise it passes the filled settings to the project and
	 * returns them. A silent call never shows a dialog.
	 */
	public ReportSettings GenerateUIReport(ReportUITemplate source, int settingsMode,
			Boolean includeChartsToggle, boolean bThrow, boolean silent, boolean addToUI)
	{

		if (!FeatureFlags.canGenerateReports())
		{
			DisplayFeatureNotAvailableMessage();
			return null;
		}

		if (((Project)project).IsBusy())
		{
			return null;
		}
		
		ReportSettings reportSettings = null;

		// Reports meant for a tab get ChartReportSettings keyed by the template id. Others use
		// plain ReportSettings.
		if (addToUI)
			reportSettings = new ChartReportSettings(source.GetId());
		else
			reportSettings = new ReportSettings();
		reportSettings.setSilent(silent);
		
		reportSettings
				.setName(source.GetName());
		reportSettings.setTemplateId(source.GetId());
		reportSettings.setGlobal(source.IsGlobal());

		reportSettings
				.setDescription(source.GetDescription());
		
		
		// The template is loaded from both the application and the project storage before any
		// check, because every check below reads the loaded values.
		reportSettings.loadTemplate(AbstractApplication.GetApplicationStorage().getConnection(), ((Project)project).GetProjectStorage().getConnection(), ((Project)project).GetName(), project.GetID());

		if (reportSettings.usesAdvancedFeatures() && !FeatureFlags.hasAdvancedReports())
		{
			DisplayFeatureNotAvailableMessage();
			return null;
		}

		// When the report is not shown in a tab, it needs another destination. Email counts only
		// if it is enabled and the recipient list is not empty, and a file counts only if saving
		// is enabled and the file array is not empty. A null list or array is not treated as
		// empty.
		if (!reportSettings.isDisplayInUI())
		{
			if (!reportSettings.isSendByEmail()
					|| (reportSettings.getEmailRecipients() != null && reportSettings
							.getEmailRecipients().size() <= 0))
			{
				if (!reportSettings.isSaveToFile()
						|| (reportSettings.getOutputFiles() != null && reportSettings.getOutputFiles().length <= 0))
				{
					if (!silent)
					{
						String errorMessage = Messages.getString(
								resourceBundle, "select.dest.error");
						String messageTitle = Messages.getString(resourceBundle, "warning");
						JOptionPane.showMessageDialog(getMainFrame(),
								errorMessage, messageTitle,
								JOptionPane.WARNING_MESSAGE);
						// After the warning, the template dialog reopens on the tab saved in the
						// settings so the user can choose a destination.
						ShowReportTemplateDialog(reportSettings, reportSettings.getSelectedTab());
						return null;
					}
					else
					{
						return null;
					}
				}
			}
		}

		// Unless the template allows empty data, it needs at least one search engine, one keyword
		// and one column. If any of these is missing, nothing is generated.
		if (!reportSettings.allowsEmptyData())
		{
			if (reportSettings.getSearchEngines().size() == 0
					|| reportSettings.getKeywords().size() == 0
					|| reportSettings.getColumns().size() == 0)
			{
				if (!silent)
				{
					String warningText = Messages.getString(resourceBundle,
							"report.empty.warning.text");
					String cautionTitle = Messages.getString(resourceBundle,
							"warning");
					JOptionPane.showMessageDialog(getMainFrame(), warningText,
							cautionTitle, JOptionPane.WARNING_MESSAGE);
					return null;
				}
				else
				{
					return null;
				}
			}
		}

		// An explicit toggle overrides the template's chart setting. Null keeps the template's
		// default.
		if (includeChartsToggle != null)
		{
			reportSettings.setIncludeCharts(includeChartsToggle.booleanValue());
		}
		else
		{
			reportSettings.setIncludeCharts(reportSettings.getDefaultIncludeCharts());
		}
		
		// A mode of -1 keeps the template's own keyword and engine choice. Any other value clears
		// both all-flags first, so that only the cases below set them again.
		if(settingsMode != -1)
		{
			reportSettings.setAllKeywords(false);
			reportSettings.setAllSearchEngines(false);
		}
		
		// With bThrow false, the settings are marked non-interactive.
		if (!bThrow)
			reportSettings.setInteractive(false);

		ArrayList keywords = null;
		// For example, with mode 1 and selected engine 7, the report covers engine [7] with all
		// keywords, grouped by 0. Mode 2 does the reverse, with one keyword across all engines,
		// grouped by 1. A value outside 0 to 3 other than -1 leaves both all-flags false and keeps
		// the template's lists.
		switch (settingsMode)
		{
		// selected search engine and selected keyword
		case 0:
			ArrayList keysSelected = new ArrayList();
			keysSelected.add(IntegerUtils
					.toInteger(GetProject().GetSelectedSEID()));
			reportSettings.setSearchEngines(keysSelected);
			keywords = new ArrayList();
			keywords.add(reportSettings.getKeyword(
					GetProject().GetSelectedKeyID()));
			reportSettings.setKeywords(keywords);
			break;
		// selected search engine, all keywords
		case 1:
			keysSelected = new ArrayList();
			keysSelected.add(IntegerUtils
					.toInteger(GetProject().GetSelectedSEID()));
			reportSettings.setSearchEngines(keysSelected);

			reportSettings.setAllKeywords(true);
			reportSettings.setGroupBy(0);
			break;
		// selected keyword, all search engines
		case 2:
			keywords = new ArrayList();
			keywords.add(reportSettings.getKeyword(
					GetProject().GetSelectedKeyID()));

			reportSettings.setKeywords(keywords);
			reportSettings.setAllSearchEngines(true);
			reportSettings.setGroupBy(1);
			break;
		// all keywords, all search engines
		case 3:
			reportSettings.setAllKeywords(true);
			reportSettings.setAllSearchEngines(true);
		}
		
		((Project)project).GenerateReport(reportSettings);
		return reportSettings;
	}

	/**
	 * Requires rights 5, 4 and 3 and an idle project. It returns true only when the project
	 * reports a successful rename after the user has confirmed it.
	 */
	static public boolean RenameProject(Project project)
	{
		
		if (!(AbstractApplication.HasRight(5) && AbstractApplication.HasRight(4) && AbstractApplication.HasRight(3)))
		{
		    UpgradeNeeded();
			return false;
		}
		
		if (project.UpdateIsRunning() || project.IsBusy())
		{
			
			return false;
		}
		
		String newName = (String) JOptionPane.showInputDialog(getMainFrame(),
				Messages.getString(resourceBundle, "rename.project.msg"), Messages
						.getString(resourceBundle, "rename.project"),
				JOptionPane.INFORMATION_MESSAGE, null, null, project.GetName());
		if (newName == null)
			return false;

		// The comparison ignores case and is made before trimming, so "Site" to "site" is refused,
		// but " Site " passes and is trimmed to "Site" afterwards.
		if (newName.compareToIgnoreCase(project.GetName()) == 0)
			return false;

		String note = Messages.getString(resourceBundle, "prj.change", project.GetName(),
				newName);
		String scheduleNote = Messages.getString(resourceBundle, "prj.schedule.note");

        int confirmSave = JOptionPane.showConfirmDialog(getMainFrame(),
				new DisplayMessagePanel(note,scheduleNote), Messages.getString(resourceBundle, "warning"),
				JOptionPane.YES_NO_OPTION);
		// Only an explicit Yes goes ahead. No and closing the dialog both cancel the rename.
		if (confirmSave == JOptionPane.NO_OPTION
				|| confirmSave == JOptionPane.CLOSED_OPTION)
			return false;

		return project.RenameProject(newName.trim(),false);
	}

	/**
	 * Requires rights 4 and 3 and an idle project. The proposed name is the current name plus " -
	 * " and the localized copy word. Unlike rename, there is no same-name check or confirmation
	 * before RenameProject is called with true.
	 */
	public static void DuplicateProject(Project project)
	{
		
		if (!(AbstractApplication.HasRight(4) 
		    && AbstractApplication.HasRight(3)))
		{
		    UpgradeNeeded();
			return;
		}
		
		if (project.UpdateIsRunning() 
		    || project.IsBusy())
		{
			
			return;
		}
		
		String newName = (String) JOptionPane.showInputDialog(getMainFrame(),
				Messages.getString(resourceBundle, "dup.lable"), Messages.getString(
						resourceBundle, "dup.title"),
				JOptionPane.INFORMATION_MESSAGE, null, null, project.GetName()
						+ " - " + Messages.getString(resourceBundle, "dup.copy"));
		if (newName == null)
			return;

		project.RenameProject(newName.trim(), true);
	}

	/**
	 * Checks a key against NAVIGATION_KEY_CODES.
	 */
	static public boolean KeyIsIgnored(int keyCode)
	{
		return KeyIsIgnored(keyCode, NAVIGATION_KEY_CODES);
	}

	/**
	 * A linear scan that is false for a null or empty array. For example, key 38 with codes {37,
	 * 38} matches on the second step.
	 */
	static public boolean KeyIsIgnored(int keyCode, int[] codes)
	{
		if (codes == null || codes.length == 0)
			return false;

		for (int i = 0; i < codes.length;)
		{
			if (keyCode == codes[i++])
				return true;
		}
		return false;
	}
	
	/**
	 * Replaces the tab content for a report that is already shown, with the panel rebuilt by the
	 * view manager. Reports not found in the reports list are ignored.
	 */
	public void SetReportOutputView(ReportPanel report,
			UIOutputViewManager viewManager)
	{
		if (report == null)
			return;

		int idx = reports.indexOf(report);
		if (idx == -1)
		{
			return;
		}
		
		JPanel reportPanel = viewManager.refreshMainPanel();
		// Any error from swapping the tab is swallowed, and the new panel is still refreshed and
		// given focus.
		try{
			tabbedPane.setComponentAt(idx, reportPanel);
			
		}catch(Throwable t){
			
		}
		reportPanel.updateUI();
		reportPanel.requestFocus();
	}

	public Project GetProject()
	{
		return (Project) super.getProject();
	}
	
	/**
	 * The old help menu is taken off before addHelpMenu builds a new one. The frame is then given
	 * the menu bar again so the change appears.
	 */
	public void UpdateHelpMenu()
	{
		menuBar.remove(helpMenu);
		menuBar = addHelpMenu(menuBar);
		mainFrame.setJMenuBar(menuBar);
		
	}

	/**
	 * Requires right 8. Building SchedulerDialog is the whole action here, since nothing further
	 * is done with the dialog.
	 */
	public void DisplayScheduleDialog()
	{
		if (!AbstractApplication.HasRight(8))
		{
			
			UpgradeNeeded();
			return;
		}

		new SchedulerDialog(GetProject(), this);
	}

	/**
	 * Evaluation builds open the purchase page. Licensed builds open the maintenance address given
	 * by LicenseEndedDialog.
	 */
	static public void OpenPurchaseURL()
	{
		
		String purchaseLink = null;
		
		if(FeatureFlags.isEvaluation()){
			purchaseLink = purchaseUrl;
		}else{
			purchaseLink = LicenseEndedDialog.GetMantenanceURL();
		}
		
		Application.GetBrowserOpener().openURL(purchaseLink);
	}

	/**
	 * Chooses the address the same way as OpenPurchaseURL, but evaluation builds get the upgrade
	 * page.
	 */
	static public void OpenUpgradeURL()
	{
		
		String upgradeLink = null;
		
		if(FeatureFlags.isEvaluation()){
		    upgradeLink = upgradeUrl;
		}else{
			upgradeLink = LicenseEndedDialog.GetMantenanceURL();
		}
		
		Application.GetBrowserOpener().openURL(upgradeLink);
	}
	
	/**
	 * True when findTabIndex finds a tab with this report name, which means it returns an index of
	 * 0 or more rather than -1.
	 */
	public  boolean IsReportAddedToUI(String reportName)
	{
		int idx = findTabIndex(reportName);
		return idx > -1;
	}
}
