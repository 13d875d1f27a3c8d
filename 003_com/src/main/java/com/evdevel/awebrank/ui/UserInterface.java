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
import com.evdevel.reporting.BaseReport;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MenuToolItem;
import com.evdevel.ui.MultipleProjectUpdateDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.UILayout;
import com.evdevel.ui.proxies.ProxySettings;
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

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
	/**
	 * Waits one second and then runs the delayed task, unless it was cancelled meanwhile.
	 */
	class DelayedTask extends GroupThread
	{
		boolean cancelled = false;

		public void cancel()
		{
			cancelled = true;
		}

		public DelayedTask()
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
			{}
			// cancelled is a plain field read from this thread after being set from another, so a
			// cancel that races with the end of the sleep may not be seen.
			if (cancelled)
			{
				return;
			}
			UserInterface.this.onDelayElapsed();
		}
	}

	class GenerateMultipleReports extends AbstractAction
	{
		private AbstractMultipleReportTemplatesDialog mDialog;

		public GenerateMultipleReports()
		{
			String name = LocalizedStrings.format7(UserInterface.resourceBundle, "generate.multiple.templates");
			putValue(Action.NAME, name);
			putValue(Action.SHORT_DESCRIPTION, name);
		}

		public void actionPerformed(ActionEvent event)
		{
			if (!LicenseManager.isAtLeastProfessional())
			{
				UserInterface.DisplayFeatureNotAvailableMessage();
				return;
			}
			// Report generation is refused while the project is updating; checkUpdateRunning is
			// expected to inform the user itself, since nothing is shown here.
			if (UserInterface.this.project.checkUpdateRunning())
			{
				return;
			}
			ArrayList templates = Application.GetStorage().getReportTemplates(UserInterface.this.project.GetID());
			// The dialog is created once and reused; later invocations only swap in the freshly
			// loaded template list for the current project.
			if (mDialog == null)
			{
				mDialog = new MultipleReportTemplatesDialog(templates, UserInterface.this.project);
			}
			else
			{
				mDialog.setTemplates(templates);
			}
			mDialog.showDialog();
		}
	}

	class MultipleReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog
	{
		public MultipleReportTemplatesDialog(Collection templates, com.evdevel.project.AbstractProject prj)
		{
			super(templates, prj);
		}

		@Override
		protected BaseReport generateReport(ReportUITemplate template, int legendOption)
		{
			// Maps the dialog's legend choice: 2 forces the legend on, 1 forces it off, and any
			// other value leaves it null so the template's own per-page legend setting is used.
			Boolean includeLegend = null;
			if (legendOption == 2)
			{
				includeLegend = Boolean.TRUE;
			}
			else if (legendOption == 1)
			{
				includeLegend = Boolean.FALSE;
			}
			// Type -1 (MODE_TEMPLATE) keeps the template's own selections; email confirmation is
			// off, generation is silent and no trigger template is used.
			return UserInterface.this.GenerateUIReport(template, -1, includeLegend, false, true, false);
		}

		@Override
		protected boolean canGenerate()
		{
			// A busy selection panel blocks generation without any message; only invalid inputs
			// produce a warning.
			if (selectionPanel.isBusy())
			{
				return false;
			}
			if (!selectionPanel.HasValidInputs())
			{
				String message = LocalizedStrings.format7(UserInterface.resourceBundle, "report.empty.warning.text");
				String title = LocalizedStrings.format7(UserInterface.resourceBundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}
	}

	class MainWindowListener extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent event)
		{
			UserInterface.this.QuitApplication();
		}
	}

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
	public static  String  		FEATURES_XML_PATH = "com/evdevel/awebrank/features/features.xml";

	private ProjectUpdateQueue			activeUpdate;
	private Vector 						reportTabs;
	private boolean 					ignoreTabChanges = false;
	private static boolean				firstDisplay;
	private ArrayList					registeredItems = new ArrayList<>();
	private Object						lock = new Object();
	private JMenu						projectMenu;
	private UILayout					currentLayout;
	private Action						layoutAction;
	public static final String			ONE_DAY_PROTECTION = "OneDayProtection";
	public static final String			ONE_MONTH_PROTECTION = "OneMonthProtection";
	public static final String			LICENSE_REMAINING_DAYS = "license.remaining.days";
	public static final String			CONTINUOUS_GRAPHS = "ContinousGraphs";
	public static final boolean			CONTINUOUS_GRAPHS_DEFAULT = false;
	public static final String			SHOW_BEST_IN_GRAPHS = "ShowBestInGraphs";
	public static final boolean			SHOW_BEST_IN_GRAPHS_DEFAULT = false;
	private static final JLabel			sharedLabel;
	public static int[]					viewState;
	private JProgressBar				progressBar;
	private JPanel						statusPanel;
	private JComboBox					categoryCombo;
	private ProjectCategoriesSelection	categoriesSelection;
	private KeyHandler					keyHandler = new KeyHandler();
	private boolean						firstActivation = true;
	public static final String			SELECTED_PROJECT_DIALOG = "Selected Project Dialog";
	private Rectangle					bounds;
	private MainWindowListener			windowListener;
	private static final ResourceBundle	resourceBundle;
	private MainPanel					mainPanel;
	private JPanel						contentPanel;
	private JPopupMenu					popupMenu;
	private JTabbedPane					tabbedPane;
	private ContextHelpPanel			contextHelpPanel;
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
	private Action						stopUpdateAction;
	private Action						multipleUpdateAction;
	private Action						scheduleAction;
	private Action						preferencesAction;
	private JPanel						toolBarPanel;
	private static PreferencesDialog	preferencesDialog;
	private ChangeListener				tabChangeListener;
	private ApplicationOption			applicationOption;
	private ProxySettings				proxySettings;
	private KeywordAnalysisOption		keywordAnalysisOption;
	private JButton						updateButton;
	private JButton						stopButton;
	private JButton						reportButton;
	public static final int				MODE_TEMPLATE = -1;
	private static final int			MODE_NONE = 0;
	private static final int			MODE_SINGLE = 1;
	private static final int			MODE_PAIR = 2;
	private static final int			MODE_ALL = 3;
	public static final String			DIVIDER_VERTICAL = "Divider.Vertical";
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
	public static final int				DEFAULT_WIDTH = 800;
	public static final int				DEFAULT_HEIGHT = 600;
	public static final String			KEY_STATE = "State";
	public static final int				DEFAULT_STATE = 0;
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
	public static final Border			LEFT_INSET_BORDER;
	public KeywordSuggestTool			keywordSuggestTool;
	private static ImageIcon			contextHelpIcon;
	private static String				contextHelpKey;
	private static final String			CONTEXT_HELP_DIVIDER = "ContextHelpDivider";
	private MenuToolItem				newProjectItem;
	private MenuToolItem				openProjectItem;
	private MenuToolItem				saveProjectItem;
	private MenuToolItem				closeProjectItem;
	private MenuToolItem				updateItem;
	private MenuToolItem				stopUpdateItem;
	private MenuToolItem				reportItem;
	private MenuToolItem				multipleReportsItem;
	private MenuToolItem				scheduleItem;
	private MenuToolItem				preferencesItem;
	private MenuToolItem				exportItem;
	private MenuToolItem				importItem;
	private MenuToolItem				renameItem;
	private MenuToolItem				duplicateItem;
	private MenuToolItem				deleteItem;
	private MenuToolItem				keywordSuggestItem;
	private MenuToolItem				keywordAnalysisItem;
	private MenuToolItem				submitterItem;
	private MenuToolItem				helpItem;
	private MenuToolItem				contextHelpItem;
	private MenuToolItem				checkUpdatesItem;
	private MenuToolItem				purchaseItem;
	private MenuToolItem				supportItem;
	private MenuToolItem				aboutItem;
	private MenuToolItem				quitItem;
	private static final String			LAST_SELECTED_LAYOUT = "LastSelectedLayout";


	/**
	 * Static setup runs once when the class loads; resourceBundle must be assigned before the
	 * LABEL_ constants below read it.
	 */
	static
	{
		URL resource = ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png");

		appImage = Toolkit.getDefaultToolkit().createImage(resource);
		copyrightText = FEATS_LIST_URL;
		productName = UPGRADE_URL;
		versionString = PURCHASE_URL;
		buildInfo = LICENSES_URL;
		helpUrl = LocalizedStrings.format7(AbstractApplication.getResourceBundle(), "feature.notavail.title");
		// SetFeatureNotAvailable reads resourceBundle, which is still null at this point because
		// it is assigned further down in this block.
		UserInterface.SetFeatureNotAvailable();
		companyName = FAQS_URL;
		firstDisplay = true;
		sharedLabel = new JLabel();
		// Six view-state slots, all starting at zero.
		viewState = new int[]{0, 0, 0, 0, 0, 0};
		resourceBundle = Application.getResourceBundle();
		LABEL_SELECTED_SE_QUERY = LocalizedStrings.format7(resourceBundle, "rep.selSEQ");
		LABEL_SELECTED_SE_ALL_QUERIES = LocalizedStrings.format7(resourceBundle, "rep.selSEallQ");
		LABEL_SELECTED_QUERY_ALL_SE = LocalizedStrings.format7(resourceBundle, "rep.selQallSE");
		LABEL_ALL_QUERIES_ALL_SE = LocalizedStrings.format7(resourceBundle, "rep.allQallSE");
		application = Application.GetInstance();
		// Empty border with a 4-pixel left inset and no other padding.
		LEFT_INSET_BORDER = BorderFactory.createEmptyBorder(0, 4, 0, 0);
		contextHelpKey = "ShowContextHelp";
	}

	public void UpdateMultipleProjects()
	{
		// A multi-project update is refused while any project update is active, and the user is
		// warned.
		if (com.evdevel.project.AbstractProject.isUpdateActive())
		{

			final String message = LocalizedStrings.format7( AbstractApplication.getResourceBundle(), "multiple.update.already.running"); //$NON-NLS-1$
			final String title = LocalizedStrings.format7(AbstractApplication.getResourceBundle(), "warning"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Also bails out silently if the currently open project is updating on its own.
		if (GetProject().UpdateIsRunning() || GetProject().IsInstanceUpdateRunning())
		{
			return;
		}
		MultipleProjectUpdateDialog dlg = new MultipleProjectUpdateDialog(getMainFrame(), getHelpDialog(), null);
		dlg.DisplayDialog();
		ProjectList lst = dlg.GetMultipleProjectsTemplate();
		// A null list means the dialog was dismissed without choosing projects.
		if (lst == null)
		{
			return;
		}
		UpdateList(lst, dlg.GetTimeGap());
	}

	public void UpdateList(ProjectList lst, int timeGap)
	{
		// The same guard is repeated here because UpdateList can be called directly, not only from
		// UpdateMultipleProjects.
		if (com.evdevel.project.AbstractProject.isUpdateActive())
		{
			String message = LocalizedStrings.format7( AbstractApplication.getResourceBundle(), "multiple.update.already.running"); //$NON-NLS-1$
			String title = LocalizedStrings.format7(AbstractApplication.getResourceBundle(), "warning"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
			return;
		}

		ArrayList<ProjectListElement> lstProljects = lst.GetProjects();
		ArrayList<String> prjNames = new ArrayList<String>();
		// Projects without information are skipped for the display name list, but their IDs still
		// go to the tracker through GetProjectIDs.
		for (ProjectListElement info : lstProljects)
        {
        	ProjectInformation prj = info.GetProjectInformation();
        	if (prj != null)
        	{
                prjNames.add(prj.GetProjectName());
        	}
		}
		// The tracker is started before the queue is created, so it already knows the project set
		// when the first project begins.
		com.evdevel.project.ProjectUpdateTracker.startMultiUpdate(lst.GetProjectIDs(), -1, "", ProjectListItem.joinNames(prjNames));
		activeUpdate = new ProjectUpdateQueue(lst, timeGap);
		((Project)project).SetMultipleUpdateUserStop(false);
		// The user-stop flag is cleared before starting so a stop from an earlier run does not end
		// this one immediately.
		activeUpdate.startIfReady();
	}

	public void StopMultipleUpdate()
	{
		// Notifications are re-enabled even when no multi-update is active, so this is also safe
		// to call as a reset.
		GetProject().setNotificationsEnabled(true);
		if (activeUpdate == null)
			return;
        // Clearing and dropping the queue makes later Finished* callbacks no-ops.
        activeUpdate.clear();
        activeUpdate = null;
	}

	public void FinishedUpdatingCurrent()
	{
		if (activeUpdate == null)
		{
			return;
		}
        // Called when one project finishes updating; the queue moves on to the next step.
        activeUpdate.restart();
	}


	public void FinishedGeneratingCurrent()
	{
		if (activeUpdate == null)
		{
			return;
		}
		// Called when a report finishes generating during a multi-update so the queue can
		// continue.
		activeUpdate.trigger();
	}

	public static void SetFeatureNotAvailable()
	{
		supportEmail = LocalizedStrings.format6(resourceBundle, "feature.notavail.text1", LicenseManager.getEditionName());

	}

	/**
	 * Lazy singleton with no synchronization; it is expected to be called from a single thread
	 * such as the event dispatch thread. Later calls ignore prj.
	 */
	public static UserInterface GetInstance(Project prj)
	{
		if (instance == null)
		{
			instance = new UserInterface(prj);
		}
		return (UserInterface)instance;
	}

	private UserInterface(Project prj)
	{
		project = prj;
        reportTabs = new Vector<>();

		UserInterface.InitializeFiltersIcons();

		featuresModel = new ToolFeatures(project);
	}

	/** Rfresh the main frame title.
	 */
	public static void RefreshUITitle()
	{
		// Does nothing in headless mode, and also when no instance exists yet.
		if (!Application.ShowUI()) return;

		UserInterface app = (UserInterface)AbstractUserInterface.getInstance();
		if (app != null)
		{
			// -1 is passed through to SetUIFrameTitle unchanged.
			app.SetUIFrameTitle(-1);
		}
	}

	/**
	 * Build the UI
	 */
	public void CreateUserInterface()
	{
		// The window is created first because the toolbar and project panel are added to its
		// content container; the menu bar, tabs and status bar follow.
		bounds = new Rectangle();
		Container c = setupWindow();
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		northPanel.add(createToolBar(), BorderLayout.CENTER);
		JPanel projectPanel = createProjectPanel();
		JPanel projectFiltersPanel = new JPanel(new BorderLayout());
		projectFiltersPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		projectFiltersPanel.add(projectPanel, BorderLayout.NORTH);
		northPanel.add(projectFiltersPanel, BorderLayout.EAST);
		c.add(northPanel, BorderLayout.NORTH);

		createMenuBar();
		buildTabbedUI();
		createStatusBar();

		// The macOS application handlers are registered only on that platform.
		if(OsDetector.isMac())
		{
			registerMacOSXHandlers();
		}
	}

	public static String GetEnterpriseString(String desc)
	{
		if (LicenseManager.isEnterpriseEdition())
		{
			// Appends the localized edition tag in parentheses, e.g. "Reports" becomes "Reports
			// (<enterprise.feature>)".
			return desc + " " + "(" + LocalizedStrings.format7(resourceBundle, "enterprise.feature") + ")";
		}
		return desc;
	}


	public ReportTemplate GenerateUIReport(ReportUITemplate view, int type, Boolean includeLegend, boolean useTrigger)
	{
		// This overload always sends the email confirmation and always shows warnings.
		return GenerateUIReport(view, type, includeLegend, true, false, useTrigger);
	}
	/**
	 * Generate a report from the given template for the current project.
	 */
	public ReportTemplate GenerateUIReport(ReportUITemplate view, int type, Boolean includeLegend, boolean sendEmailConf, boolean silent, boolean trigger)
	{
		// Licensing is checked before the update state so that unlicensed users always see the
		// feature message.
		if (!LicenseManager.isAtLeastProfessional())
		{
			DisplayFeatureNotAvailableMessage();
			return null;
		}

		Project project = (Project) this.project;
		if (project.checkUpdateRunning())
			return null;

		ReportTemplate templateBase = null;
		if (trigger)
		{
			templateBase = new TriggerReportTemplate(view.GetId());
		}
		else
		{
			templateBase = new ReportTemplate();
		}
		templateBase.setSilent(silent);
		templateBase.setTemplateName(view.GetName());
		templateBase.setId(view.GetId());
		templateBase.setTempletizedFlag(view.IsGlobal());
		templateBase.setBasePath(view.GetDescription());
		// Settings are merged from global and per-project storage before any of the destination
		// and selection checks below, since those checks read the loaded values.
		templateBase.loadFromStorage(AbstractApplication.GetApplicationStorage().getGlobalReportSettingsStorage(),
									 project.GetProjectStorage().getReportSettingsStorage(),
									 project.getProjectName(), project.GetID());
		// Overview and visibility templates additionally require at least the Standard edition.
		if (templateBase.isOverviewOrVisibility())
		{
			if (!LicenseManager.isAtLeastStandard())
			{
				DisplayFeatureNotAvailableMessage();
				return null;
			}
		}

		// Generation needs at least one destination: saving; email or FTP with a null list or at
		// least one entry (an empty list blocks it); or project client emails when the project has
		// entries.
		final boolean canGenerate = templateBase.isSave() ||
							  ( templateBase.isEmail() && (templateBase.getClientFiles() == null || templateBase.getClientFiles().size() > 0) ) ||
							  ( templateBase.isUseFtp() && (templateBase.getFtpIds() == null || templateBase.getFtpIds().length > 0) ) ||
							  (  (templateBase.isUseProjectClientEmails()) &&  GetProject().GetProjectStorage().getProjectEntries(null).size() > 0);
		if (!canGenerate)
		{
			// In silent mode failures return null without any dialog; otherwise the template
			// dialog is reopened so a destination can be chosen.
			if (silent) return null;
			final String message = LocalizedStrings.format7(resourceBundle, "select.dest.error"); //$NON-NLS-1$
			final String title = LocalizedStrings.format7(resourceBundle, "warning"); //$NON-NLS-1$
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title,JOptionPane.WARNING_MESSAGE);
			ShowReportTemplateDialog(templateBase, templateBase.getType());
			return null;
		}
		// Templates that are not templetized need at least one search engine, query and page
		// selected.
		if (!templateBase.isTempletizedFlag() && (templateBase.getSelectedSes().size() == 0 || templateBase.getFilteredQueries().size() == 0 || templateBase.getSelectedPages().size() == 0) )
		{
			if (silent) return null; //silent generation fails when ids are empty
			final String message = LocalizedStrings.format7(resourceBundle, "report.empty.warning.text");
			final String title = LocalizedStrings.format7(resourceBundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title,JOptionPane.WARNING_MESSAGE);
			return null;
		}
		// An explicit legend choice overrides the template; null keeps its
		// show-legend-on-each-page setting.
		if (includeLegend != null)
		{
			templateBase.setBoolFlag(includeLegend.booleanValue());
		}
		else
		{
			templateBase.setBoolFlag(templateBase.isShowLegendOnEachPage());
		}
		// Any type other than -1 starts with charts and columns off; the switch below turns back
		// on only what that mode needs.
		if (type != -1)
		{
			templateBase.setChartsEnabled(false);
			templateBase.setColumnsEnabled(false);
		}
		if (!sendEmailConf)
		{
			templateBase.setSendEmailConfirmation(false);
		}

		switch(type)
		{
			// MODE_NONE narrows the report to the selected engine and keyword pair and keeps the
			// template's group mode.
			case MODE_NONE:
			{
				ArrayList seIds = new ArrayList();
				final int selectedSeId = GetProject().GetSelectedSEID();
				seIds.add(selectedSeId);
				templateBase.setSearchEngineIds(seIds);
				ArrayList queryIds = new ArrayList();

				queryIds.add(templateBase.getQueryRef(GetProject().GetSelectedKeyID()));
				templateBase.setKeywordIds(queryIds);
				//leave current group mode
				break;
			}
			// MODE_SINGLE covers the selected engine across all queries, with charts enabled and
			// group mode 0.
			case MODE_SINGLE:
			{
				ArrayList seIds = new ArrayList();
				final int selectedSeId = GetProject().GetSelectedSEID();
				seIds.add(selectedSeId);
				templateBase.setSearchEngineIds(seIds);
				templateBase.setChartsEnabled(true);
				templateBase.setGroupMode(0);
				break;
			}
			// MODE_PAIR covers the selected query across all engines, with columns enabled and
			// group mode 1.
			case MODE_PAIR:
			{
				ArrayList queryIds = new ArrayList();
				queryIds.add(templateBase.getQueryRef(GetProject().GetSelectedKeyID()));
				templateBase.setKeywordIds(queryIds);
				templateBase.setColumnsEnabled(true);
				templateBase.setGroupMode(1);
			break;
			}
			// MODE_ALL keeps every selection and re-enables both charts and columns. MODE_TEMPLATE
			// (-1) falls to default and leaves the template untouched.
			case MODE_ALL:
				templateBase.setChartsEnabled(true);
				templateBase.setColumnsEnabled(true);
				break;
			default:
				break;
		}

		project.GenerateReport(templateBase);
		return templateBase;
	}

	public static boolean RenameProject(Project project)
	{
		// Renaming needs rights 3, 4 and 5; a user missing any of them is warned.
		if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(4) || !AbstractApplication.HasRight(3))
		{
			showNoRightsWarning();
			return false;
		}

		if (project.UpdateIsRunning() || project.checkUpdateRunning())
			return false;
		String description = (String)JOptionPane.showInputDialog(UserInterface.getMainFrame(),
															LocalizedStrings.format7(resourceBundle, "rename.project.msg"),
															LocalizedStrings.format7(resourceBundle, "rename.project"),
															JOptionPane.INFORMATION_MESSAGE, null, null,
															project.getProjectName());
		if (description == null)
		{
			return false;
		}
		else if(description.compareToIgnoreCase(project.getProjectName()) == 0)
		{
			return false;
		}
		String message = LocalizedStrings.format6(resourceBundle, "prj.change", project.getProjectName(), description);
		String note = LocalizedStrings.format7(resourceBundle, "prj.schedule.note");
		if (JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
									 new DisplayMessagePanel(message, note),
									 LocalizedStrings.format7(resourceBundle, "warning"),
									 JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
		{
			return false;
		}


		// The name is trimmed only here, after the comparison, so surrounding spaces make the
		// earlier equality check fail.
		return project.RenameProject(description.trim(), false);
	}

	public static void DuplicateProject(Project project)
	{
		// Duplicating needs rights 3 and 4 but not 5.
		if(!AbstractApplication.HasRight(4) ||!AbstractApplication.HasRight(3))
		{
			showNoRightsWarning();
			return;
		}

		if (project.UpdateIsRunning() || project.checkUpdateRunning())
			return;

		// The suggested name is the current name followed by " - " and the localized copy suffix.
		String description = (String)JOptionPane.showInputDialog(UserInterface.getMainFrame(),
				                                                 LocalizedStrings.format7(resourceBundle, "dup.lable"),
                                                                 LocalizedStrings.format7(resourceBundle, "dup.title"),
                                                                 JOptionPane.INFORMATION_MESSAGE, null, null,
                                                                 project.getProjectName()
                                                                 + " - "
                                                                 + LocalizedStrings.format7(resourceBundle, "dup.copy"));
		if (description == null)
		{
			return;
		}
		// The true flag makes RenameProject create a copy under the new name; its result is
		// ignored. A blank entry is not rejected here.
		project.RenameProject(description.trim(), true);
	}

	public static boolean KeyIsIgnored(int keyCode) {
		return KeyIsIgnored(keyCode, navigationKeyCodes);
	}

	/**
	 * A linear scan; a null or empty array ignores no keys.
	 */
	public static boolean KeyIsIgnored(int keyCode, int[] keysIgnored)
	{
		if (keysIgnored == null || keysIgnored.length == 0)
			return false;
		int i = 0;
		while (i < keysIgnored.length)
		{
			// The index is advanced inside the comparison, so the loop ends after the last
			// element.
			if (keyCode == keysIgnored[i ++])
				return true;
		}
		return false;

	}

	public void SetReportOutputView(AbstractSettingsPanel panel, UIOutputViewManager mgr)
	{
		if (panel == null)
			return;
		// Panels that are not registered as report tabs are ignored; the tab index is taken as the
		// position in reportTabs.
		int idx = reportTabs.indexOf(panel);
		if (idx == -1)
			return;
		JPanel comp = mgr.rebuildPanel();
		// Any failure to swap the tab component is swallowed, and the new panel is still refreshed
		// and focused.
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
		return (Project) getCurrentProject();
	}

    public void UpdateHelpMenu()
    {
        // The help menu is rebuilt by removal and re-adding, then the bar is reinstalled so the
        // frame picks up the change.
        menuBar.remove(helpMenu);
        addHelpMenu(menuBar);
        mainFrame.setJMenuBar(menuBar);
    }

    public void DisplayScheduleDialog()
    {
        // The license is checked before user rights, so unlicensed users see the feature message
        // rather than the rights warning.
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

		new SchedulerDialog(GetProject(), this);
    }

}
