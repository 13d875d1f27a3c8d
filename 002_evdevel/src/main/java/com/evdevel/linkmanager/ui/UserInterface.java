package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.wizard.scheduler.SchedulerWizard;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.JulianDay;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PatchUpdater;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import com.evdevel.GroupThread;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.util.UserProfile;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.prefs.Preferences;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import com.evdevel.linkmanager.contacts.ContactDetailsDialog;
import java.awt.Frame;
import javax.help.BadIDException;
import javax.swing.JSeparator;
import com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageStep;
import com.evdevel.ui.SelectableList;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.FileUtils;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.Collection;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.QuickLaunchDialog;
import com.evdevel.ui.StyleGroup;
import com.evdevel.linkmanager.ui.categories.CategoryManagerDialog;
import com.evdevel.linkmanager.ui.update.UpdateDialog;
import com.evdevel.linkmanager.ui.update.UpdateChecker;
import com.evdevel.linkmanager.ui.wizard.referrers.ReferrerWizard;
import com.evdevel.linkmanager.ui.wizard.prospects.ImportKeywordsFromFile;
import com.evdevel.ui.chooser.ReportTypeChooser;
import com.evdevel.ui.chooser.ReportTypeItem;
import com.evdevel.util.MessageDialog;
import java.awt.Cursor;
import com.evdevel.linkmanager.project.ProjectDefaults;
import com.evdevel.linkmanager.ui.triggers.TriggerTemplateDialog;
import javax.swing.JCheckBoxMenuItem;
import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsResultsCard;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsSettingsCard;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsWizardStep;
import com.evdevel.ui.AddressBookDialog;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

    private static final int MODE_FIRST = 0;

    private static final int MODE_SECOND = 1;

    public static final ResourceBundle resourceBundle = Application.GetResourceBundle();

    private static final String WEBSITE_URL = "http://www.searchtool.example";

    private static final String FEATURES_XML_PATH = "com/evdevel/linkmanager/features/features.xml";

    private static final JLabel statusLabel = new JLabel();

    public static int defaultDividerLocation = 250;

    private static ApplicationOption applicationOption;

    private static com.evdevel.settings.ConnectionSettingsPage dialogOwner;

    private Vector reportList;

    /**
     * All report tabs of the open project, in tab order; the layouts choose which are shown.
     */
    private Vector projectReports = new Vector();

    /**
     * The tab holding the links view (mode 0) and the one holding the referrers view (mode 1).
     */
    private MyLinksReport myLinksReport;

    private LinkEvolutionReport linkEvolutionReport;

    private static final String ACTIVE_REPORT_KEY = "ActiveReport";

    /**
     * The link manager's project; it is not a framework AbstractProject, so it hides the base
     * class field.
     */
    private Project project;

    AbstractSettingsPanel currentReport;

    public static final int ONE_DAY_PROTECTION = 0;

    public static final int FIRST_TAB = 1;

    public static final String ONE_DAY_PROTECTION_KEY = "OneDayProtection";

    public static final String ONE_MONTH_PROTECTION_KEY = "OneMonthProtection";

    private static final String LAYOUT_X_KEY = "X";

    private static final String DIVIDER_VALUE = "Y";

    private static final String WIDTH_KEY = "Width";

    private static final String HEIGHT_KEY = "Height";

    private static final String CONTEXT_HELP_DIVIDER_KEY = "ContextHelpDivider";

    private static final String DIVIDER_HORIZONTAL_KEY = "UserInterface.DividerHorizontal";

    private static final String SHOW_NEW_VERSION_DATE_KEY = "UserInterface.ShowNewVersionDate";

    private static final String DOWNLOAD_URL = "http://www.sitetool.example/download.html";

    private GuardedItemListener itemListener;

    private JPanel projectPanel;

    JComboBox projectCombo;

/* Another revision (a field nothing reads; its type stands nowhere):
    private com.evdevel.util.tools.Helper helper;
*/

    private WindowCloseHandler closeListener;

    private JTabbedPane tabbedPane;

    private ContextHelpPanel contextHelp;

    private JSplitPane contentSplitPane;

    private int contextHelpDividerLocation = -1;

    private Action editAction;

    private Action checkAction;

    private Action checkLinksAction;

    private Action closeAction;

    private Action downstartAction;

    private Action checkUpdatesAction;

    private Action checkLinksForcedAction;

    private JButton refreshButton;

    private JMenuItem menuItem;

    private Action dialogAction;

    private Action exportAction;

    private Action importAction;

    private Action printAction;

    private Action deleteAction;

    private Action renameAction;

    private Action refreshAction;

    private Action copyAction;

    private Action newReportAction;

    private ChangeListener tabChangeListener;

    private JMenuBar menuBar;

    private JSplitPane mainSplitPane;

    private int dividerLocation;

    private JProgressBar progressBar;

    private JPanel statusPanel;

    private Rectangle windowBounds;

    private JToolBar toolBar;

/* ProjectSelector stands nowhere (see the constructor).
    ProjectSelector comboBox;
*/

    private boolean updateRunning = false;

    public static final String UPGRADE_URL = "http://www.sitetool.example/upgrade.html";

    private UpdateQueue multipleUpdater;

    public static final String UPDATE_STEP1_KEY = "MultipleUpdateDialog.UpdateStep1";

    public static final String UPDATE_STEP2_KEY = "MultipleUpdateDialog.UpdateStep2";

    public static final String UPDATE_STEP1_ONLY_COUNT_KEY = "MultipleUpdateDialog.UpdateStep1.OnlyCount";

    public static final String UPDATE_STEP1_GET_RANK_KEY = "MultipleUpdateDialog.UpdateStep1.GetRank";

    public static final String UPDATE_STEP3_KEY = "MultipleUpdateDialog.UpdateStep3";

    public static final String SHOW_CONTEXT_HELP_KEY = "ShowContextHelp";

    private com.evdevel.ui.AbstractListItem newLinkAction;

    private com.evdevel.ui.AbstractListItem analyzeLinkEvolutionAction;

    private com.evdevel.ui.AbstractListItem analyzeLinkTextsAction;

    private com.evdevel.ui.AbstractListItem compareLinkPopularityAction;

    private com.evdevel.ui.AbstractListItem checkSelectedAction;

    private com.evdevel.ui.AbstractListItem findLinkPartnersAction;

    private com.evdevel.ui.AbstractListItem primaryPanel;

    private com.evdevel.ui.AbstractListItem generateLinkPagesAction;

    private com.evdevel.ui.AbstractListItem groupAction;

    private com.evdevel.ui.AbstractListItem addReferrersAction;

    private com.evdevel.ui.AbstractListItem hideAction;

    private com.evdevel.ui.AbstractListItem updateMultipleProjectsAction;

    private com.evdevel.ui.AbstractListItem generateMultipleReportsAction;

    private com.evdevel.ui.AbstractListItem secondaryPanel;

    private com.evdevel.ui.AbstractListItem aboutAction;

    private com.evdevel.ui.AbstractListItem newReportAction2;

    private com.evdevel.ui.AbstractListItem newSchedulerAction;

    private com.evdevel.ui.AbstractListItem optionsAction;

    private com.evdevel.ui.AbstractListItem secondaryPanel2;

    private com.evdevel.ui.AbstractListItem backupAction;

    public static final String NO_DATA_MESSAGE;

    public static final String NO_DATA_FILTER;

    private JMenu layoutMenu;

    private boolean helpVisible = false;

    private static final String LAST_SELECTED_LAYOUT_KEY = "LastSelectedLayout";

    private static final int DEFAULT_MODE = 0;

    private static final int SPLIT_VERTICAL = 1;

    private static String upgradeUrl;

    private static String featuresUrl;

    private static String faqUrl;

    private static String licensesUrl;

    private static String featureNotAvailableText;

    private static String featureNotAvailableTitle;

    static {
        appImage = Toolkit.getDefaultToolkit()
                .createImage(ClassLoader.getSystemResource(OsDetector.isMac()
                        ? "com/evdevel/linkmanager/ui/logo.png" : "com/evdevel/linkmanager/ui/logo14.png"));
        upgradeUrl = "http://www.sitetool.example/upgrade.html";
        featuresUrl = "http://www.sitetool.example/feats-list.html";
        faqUrl = "http://www.sitetool.example/faqs.html";
        // The edition name is read once here; SetFeatureNotAvailable rebuilds the text when it
        // changes.
        featureNotAvailableText = Message.Arg(AbstractApplication.GetResourceBundle(), "feature.notavail.text1",
                LicenseManager.getEditionName());
        featureNotAvailableTitle = GetSimpleResource("feature.notavail.title");
        licensesUrl = "http://www.sitetool.example/licenses.html";
        NO_DATA_MESSAGE = GetSimpleResource("no.data.message");
        NO_DATA_FILTER = GetSimpleResource("no.data.filter");
        updateState = modeFirst;
    }
    /**
     * Item listener whose events can be temporarily ignored.
     */
    abstract class GuardedItemListener implements ItemListener {
        private boolean ignoreEvents = false;

        public abstract void handleItemChange(ItemEvent e);

        public void itemStateChanged(ItemEvent e) {
            // While suppressed, events are dropped, not queued, so changes made then are never
            // handled.
            if (ignoreEvents)
                return;
            handleItemChange(e);
        }

        /**
         * Pair with resumeEvents, or the listener stays silent for good.
         */
        private void suppressEvents() {
            ignoreEvents = true;
        }

        private void resumeEvents() {
            ignoreEvents = false; // resume event processing
        }

/* Another revision of the code next to it:
public abstract void handleItemChange(ItemEvent l);
*/

/* Another revision of the code next to it:
public void itemStateChanged(ItemEvent l)
		{
			if (ignoreEvents)
				return;
			handleItemChange(l);
		}
*/

/* Another revision of the code next to it:
public abstract void handleItemChange(final ItemEvent p0);
*/

/* Another revision of the code next to it:
@Override
        public void itemStateChanged(final ItemEvent itemEvent) {
            if (!this.ignoreEvents) {
                this.handleItemChange(itemEvent);
            }
        }
*/

/* Another revision of the code next to it:
private void suppressEvents() {
            this.ignoreEvents = true;
        }
*/

/* Another revision of the code next to it:
private void resumeEvents() {
            this.ignoreEvents = false;
        }
*/
}

    public static void SetFeatureNotAvailable() {
        featureNotAvailableText = Message.Arg(resourceBundle, "feature.notavail.text1", LicenseManager.getEditionName());
    }

    /**
     * The instance is created lazily on the first call; later calls ignore the project argument.
     */
    public static UserInterface getInstance(Project l) {
        if (instance == null) {
            instance = new UserInterface(l);
        }
        return (UserInterface) instance;
    }

    public static void ShowNewAppVersionMessageBox() {
        int currentDate = new JulianDay().GetJulianDay();
        ApplicationBase2 storage = Application.GetApplicationStorage();
        int storedDate = storage.getInt(SHOW_NEW_VERSION_DATE_KEY, 0);
        // A stored date of 0 means never suppressed; otherwise the box stays hidden until the
        // current day passes the stored day.
        if (storedDate != 0 && storedDate >= currentDate) {
            return;
        }
        String messageText = Message.Arg(resourceBundle, "newapp.msg");
        String messageTitle = Message.Arg(resourceBundle, "newapp.title");
        JLabel downloadLink = new JLabel(DOWNLOAD_URL);
        downloadLink.setForeground(Color.blue.darker());
        downloadLink.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(downloadLink, Application.GetBrowserOpener(), DOWNLOAD_URL));
        JCheckBox dontShowAgainCheckbox = new JCheckBox(Message.Arg(resourceBundle, "do.not.show.again"));
        Object[] messageObjects = {
                messageText,
                downloadLink,
                dontShowAgainCheckbox
        };
        JOptionPane.showMessageDialog(GetFrame(), messageObjects, messageTitle, JOptionPane.INFORMATION_MESSAGE);
        if (dontShowAgainCheckbox.isSelected()) {
            // Suppression lasts 30 days from today, e.g. day 1000 stores 1030 and the box returns
            // on day 1031.
            storage.setInt(SHOW_NEW_VERSION_DATE_KEY, currentDate + 30);
        }
    }

    public static void OpenPurchaseURL() {
        String purchaseURL = null;
        // Registered users are sent to the upgrade page, others to the purchase page.
        if (LicenseManager.isRegistered()) {
            purchaseURL = RegistrationDialog.upgradeUrl;
        } else {
            purchaseURL = RegistrationDialog.getPurchaseUrl();
        }
        Application.GetBrowserOpener().open(purchaseURL);
    }

    private void registerMacOSXHandlers() {
        // The handler class is loaded by name; any failure, including its absence, is logged as a
        // warning and startup goes on.
        try {
            Class impl = Class.forName("com.evdevel.util.MacOSXHandlersImpl");
            Constructor c = impl.getConstructor(new Class[] { IMacOSXHandlersImpl.class });
            c.newInstance(new Object[] { this });
        } catch (Throwable t) {
            AbstractApplication.log(Level.WARNING, "macosx.handlers", t);
        }
    }

    public void SetUpdatePercent(int percent) {
        // The scan starts at tab index 5, so a progress tab in the first five positions is never
        // retitled.
        for (int i = 5; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getTitleAt(i).startsWith(com.evdevel.linkmanager.ui.ProgressIndicator.updateTabTitle)) {
                // Only values from 0 to 99 show a percentage; 100 and negative values restore the
                // bare title, e.g. 42 gives "<title> - 42%".
                if (percent != 100 && percent >= 0)
                    tabbedPane.setTitleAt(i, com.evdevel.linkmanager.ui.ProgressIndicator.updateTabTitle + " - " + percent + "%");
                else
                    tabbedPane.setTitleAt(i, com.evdevel.linkmanager.ui.ProgressIndicator.updateTabTitle);
                // The window title is refreshed only when a progress tab is found; with no such
                // tab the method changes nothing.
                SetTitle(GetProject(), percent);
                return;
            }
        }
    }

    public static void SetLogHandler() {
        // A new mainFrame is made each time this runs, replacing the static mainFrame.
        mainFrame = new JFrame();
        mainFrame.setIconImage(appImage);
        storage = new com.evdevel.util.StatusLogHandler(mainFrame, statusLabel, Message.Arg(Application.GetResourceBundle(),
                "ds"), Application.GetResourceBundle());
        // Only WARNING and higher records reach the status handler.
        storage.setLevel(Level.WARNING);
        Application.addLogHandler(storage);
    }

    private UserInterface(Project p) {
        project = p;
        reportList = new Vector();
/* The contact-details updater of the other revisions; no part holds ProjectSelector and
   nothing calls UpdateContactInfo, the only job it had:
        comboBox = new ProjectSelector(p);
*/
        // The project's report tabs, in tab order; the layouts choose which are shown.
        myLinksReport = new MyLinksReport(p);
        linkEvolutionReport = new LinkEvolutionReport(p);
        projectReports.add(myLinksReport);
        projectReports.add(linkEvolutionReport);
        projectReports.add(new SearchEngineStatsReport(p));
        projectReports.add(new LinkTextsReport(p));
        projectReports.add(new LinkExchangeReport(p));
        // the open views show the project again when an update ends or another project is loaded
        p.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        projectChanged();
                    }
                });
            }
        });
    }

    private void projectChanged() {
        if (mainFrame == null || refreshAction == null || GetProject().isUpdating())
            return;
        for (int i = 0; i < projectReports.size(); i++)
            if (projectReports.get(i) instanceof LinkReportTab)
                ((LinkReportTab) projectReports.get(i)).refresh();
        refreshAction.setEnabled(GetProject().isLoaded());
        checkLinksForcedAction.setEnabled(GetProject().isLoaded());
        SetTitle(GetProject(), -1);
        ChangeProjectSelection(GetProject().getFolderName());
    }

    public void CreateUserInterface() {
        windowBounds = new Rectangle();
        Container contentPanel = createContentPane();
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(createToolBar(), BorderLayout.WEST);
        topPanel.add(createProjectPanel(), BorderLayout.EAST);
        contentPanel.add(topPanel, BorderLayout.NORTH);
        createMenuBar();
        createTabs();
        createStatusBar();
        if (OsDetector.isMac()) {
            registerMacOSXHandlers();
        }
        projectChanged();
    }

    public void ShowProjectSettings(int page) {
        // Settings are not opened for a read-only project.
        if (GetProject().isReadOnly()) {
            return;
        }
        com.evdevel.linkmanager.ui.dialogs.settings.ProjectSettingsAction projectSettingsAction =
                new com.evdevel.linkmanager.ui.dialogs.settings.ProjectSettingsAction(GetProject());
        projectSettingsAction.setPage(page);
        // The action runs directly with no event, so it must not depend on one.
        projectSettingsAction.actionPerformed(null);
    }

    public void Enable(boolean enable, boolean restrictProject) {

        downstartAction.setEnabled(enable);
        editAction.setEnabled(enable);
        checkAction.setEnabled(enable);
        checkLinksAction.setEnabled(enable);
        closeAction.setEnabled(enable);
        dialogAction.setEnabled(enable);
        exportAction.setEnabled(enable);
        importAction.setEnabled(enable);
        printAction.setEnabled(enable);
        deleteAction.setEnabled(enable);
        renameAction.setEnabled(enable);
        refreshAction.setEnabled(enable);
        // These two actions follow restrictProject, not enable.
        checkUpdatesAction.setEnabled(restrictProject);
        checkLinksForcedAction.setEnabled(restrictProject);
        // The update buttons are always turned off here, whatever the value of enable.
        setUpdateButtonsState(false);

        myLinksReport.getLinksView().setActionsEnabled(enable);
        linkEvolutionReport.getReferrersView().setActionsEnabled(enable);
    }

    public void EnableProjectChange(boolean enable) {
        // While an update runs and the combo is already disabled, the call is ignored, so it
        // cannot be enabled mid-update.
        if (GetProject().isUpdating() && !projectCombo.isEnabled())
            return;
        // The combo is enabled only when asked and no update is running.
        projectCombo.setEnabled(enable && !GetProject().isUpdating());
    }

    public boolean IsUpdateRunning() {
        return GetProject().isUpdating();
    }

    private Container createContentPane() {
        // Closing is handled by WindowCloseHandler, so the mainFrame never closes on its own.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        closeListener = new WindowCloseHandler();
        mainFrame.addWindowListener(closeListener);
        mainFrame.addWindowStateListener(closeListener);
        mainFrame.addComponentListener(new UserInterface.WindowSizeTracker());
        Container c = mainFrame.getContentPane();
        c.setLayout(new BorderLayout());
        return c;
    }

    public static void CreateStatusHandler() {

    }

    private void createStatusBar() {
        progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        // The height comes from the bar's current size, which can be 0 before layout.
        Dimension progressBarSize = new Dimension(197, (int) progressBar.getSize().getHeight());
        progressBar.setPreferredSize(progressBarSize);
        statusPanel = new JPanel();
        statusPanel.setLayout(new BorderLayout());

        statusPanel.add(statusLabel, BorderLayout.CENTER);
        JPanel progressTools = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        progressTools.add(progressBar);
        progressTools.add(Box.createHorizontalStrut(3));
        // This must run before updateButton is added below, since the button is used right after.
        initUpdateStatus();
        progressTools.add(updateButton);
        statusPanel.add(progressTools, BorderLayout.EAST);
        progressBar.setVisible(false);
        Insets dialogPadding = UserInterface.GetDialogPadding();
        // The right padding adds the platform dialog padding, e.g. 4 on most systems and 19 on Mac
        // OS X.
        statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, dialogPadding.right + 4));
        mainFrame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    public static Insets GetDialogPadding() {
        // Mac OS X gets 15 pixels of padding left and right; other systems get none.
        if (OsDetector.isMac()) {
            return new Insets(0, 15, 0, 15);
        }
        return new Insets(0, 0, 0, 0);
    }

    public Project GetProject() {
        return project;
    }

    /**
     * The order of the report tab selected last, kept in the project's settings.
     */
    private int getSelectedReportIndex() {
        return GetProject().getSettings().getInt(ACTIVE_REPORT_KEY, 0);
    }

    private void setActiveReportId(int order) {
        GetProject().getSettings().setInt(ACTIVE_REPORT_KEY, order);
    }

    public String GetCurrentProjectName() {
        return GetProject().getName();
    }

    public void SetReportOutputView(AbstractSettingsPanel report, OutputView output) {
        if (report == null) {
            return;
        }
        // The index in reportList is used as the tab index, so this relies on both staying in the
        // same order.
        int index = reportList.indexOf(report);
        if (index == -1)
            return;
        JPanel panel = output.getPanel();
        // Any failure while swapping the tab component is ignored, and the panel is still updated
        // and focused.
        try {
            tabbedPane.setComponentAt(index, panel);
        } catch (Throwable t) {
        }
        panel.updateUI();
        panel.requestFocus();
    }

    public boolean AddReportToUI(final AbstractSettingsPanel report) {
        if (report == null) {
            return false;
        }
        if (!projectReports.contains(report))
            projectReports.add(report);
        // A report already shown is not added twice; its tab is selected instead and false is
        // returned, though addReport above has already been called.
        if (reportList.contains(report)) {
            tabbedPane.setSelectedIndex(findTabIndex(report.getTitleKey()));
            return false;
        }
        reportList.add(report);
        // The report is recorded in reportList at once, but the tab may be added later on the
        // event thread, so for a moment the list can hold a report that has no tab yet.
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addReportTab(report);
                }
            });
        } else {
            addReportTab(report);
        }
        return true;
    }

    private void addReportTab(final AbstractSettingsPanel report) {

        tabbedPane.addTab(report.getTitleKey(), report.getIcon(), report.getContentComponent(),
                buildTooltipHtml(report));
        int reportTabIndex = findTabIndex(report.getTitleKey());
        tabbedPane.setSelectedIndex(reportTabIndex);
        // The help icon and close tooltip are set only when the added report is the current
        // report.
        if (report.equals(currentReport)) {
            SetLeftComponent(currentReport.getMainPanel());
            setActiveReportId(report.getOrder());
            tabbedPane.setIconAt(reportTabIndex, new ImageIcon(
                    ClassLoader.getSystemResource("com/evdevel/ui/help16.png")));
            tabbedPane.setToolTipTextAt(reportTabIndex, Message.Arg(resourceBundle, "help.closetip"));
        }
    }

    /**
     * Any index of 0 or above means the title is present.
     */
    public boolean IsReportAddedToUI(String name, boolean isReport) {
        int index = GetIndexForTitle(name, isReport);
        return index > -1;
    }

    public void RemoveReportFromUI(AbstractSettingsPanel report) {

        if (report == null) {
            return;
        }

        int tabIndex = findTabIndex(report.getTitleKey());
        if (tabIndex >= 0) {

            if (tabbedPane.getTabCount() > 0) {

                // The index is always 0, so removing a tab always selects the first tab before the
                // removal.
                int index = 0;

                if (index >= 0 && index < tabbedPane.getTabCount()) {
                    tabbedPane.setSelectedIndex(index);
                } else {
                    tabbedPane.setSelectedIndex(0);
                }
            }
            // The report leaves reportList before its tab is removed; a tab whose title is not
            // found leaves both unchanged.
            reportList.remove(report);
            tabbedPane.removeTabAt(tabIndex);
        }
    }

    private void createTabs() {

        createSplitPane();
        tabbedPane = new MyJTabbedPane();
        contextHelp = new ContextHelpPanel(this);
        tabbedPane.setRequestFocusEnabled(false);
        tabbedPane.setFocusable(false);

        AbstractSettingsPanel report = null;
        Vector reportsVector = projectReports;
        // Tabs are built in the project's report order, keeping reportList and tab indices
        // aligned.
        for (int i = 0; i < reportsVector.size(); i++) {
            report = (AbstractSettingsPanel) reportsVector.get(i);
            reportList.add(report);
            tabbedPane.addTab(report.getTitleKey(), report
                    .getIcon(), report.getContentComponent(),
                    buildTooltipHtml(report));
        }

        // The stored selection is applied before the left panel is set to an empty placeholder.
        SetSelectedReportIndex(getSelectedReportIndex());
        SetLeftComponent(new JPanel());

        contentSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 1.0 gives all extra width to the left component of this pane.
        contentSplitPane.setResizeWeight(1.0);
        final boolean showHelp = AbstractApplication.GetApplicationStorage().getBoolean(
                SHOW_CONTEXT_HELP_KEY, true);
        setContextHelpShown(showHelp);
        tabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double clicks close a tab, and only the context help or the progress tab.
                if (e.getClickCount() < 2)
                    return;
                int selIndex = tabbedPane.getSelectedIndex();
                if (selIndex == -1)
                    return;
                String title = tabbedPane.getTitleAt(selIndex);
                if (currentReport != null && title.equals(currentReport.getTitleKey())) {
                    RemoveReportFromUI(currentReport);
                } else if (title.equals(com.evdevel.linkmanager.ui.ProgressIndicator.updateTabTitle)) {
                    RemoveReportFromUI(com.evdevel.linkmanager.ui.ProgressIndicator.getReport(project));
                }
            }
        });
    }

    private void createSplitPane() {
        mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.0 keeps the left side fixed and gives extra width to the right.
        mainSplitPane.setResizeWeight(0.0);
        enableOneTouchExpand(mainSplitPane);
        mainFrame.getContentPane()
                .add(mainSplitPane, BorderLayout.CENTER);

        // The horizontal divider falls back to defaultDividerLocation (250) when nothing is
        // stored.
        dividerLocation = Application
                .GetApplicationStorage().getInt(
                        DIVIDER_HORIZONTAL_KEY,
                        defaultDividerLocation);
        mainSplitPane.setDividerLocation(dividerLocation);
        mainSplitPane.updateUI();
    }

    public JTabbedPane GetReportTabPane() {
        return tabbedPane;
    }

    public void SetLeftComponent(final JPanel panel) {
        // The divider position is read now and restored after the left component is replaced,
        // since swapping the component may move the divider.
        dividerLocation = mainSplitPane.getDividerLocation();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (panel != null) {
                    mainSplitPane.setLeftComponent(panel);
                }
                // A null panel still restores the divider and repaints without changing the
                // component.
                mainSplitPane.setDividerLocation(dividerLocation);
                mainSplitPane.repaint();
            }
        });
    }
    class SelectAllAction extends AbstractAction {
        private SelectableList tableHolder;

        public SelectAllAction(SelectableList tableHolder) {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/select_all.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("ShortDescription", Message.Arg(Application.GetResourceBundle(), "select.all"));
            this.tableHolder = tableHolder;
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing happens when there is no table holder or no table.
            if (tableHolder == null)
                return;

            if (tableHolder.getTable() == null)
                return;
            // For an empty table the interval is 0 to -1.
            tableHolder.getTable().addRowSelectionInterval(0, tableHolder.getTable().getRowCount() - 1);
        }


/* Another revision of the code next to it:
		public SelectAllAction(TreeHolder tableHolder)
		{
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/select_all.png")));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(
					Application.GetResourceBundle(), "select.all"));
			this.tableHolder = tableHolder;
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent actionEvent)
		{
			if (tableHolder == null)
				return;
			if (tableHolder.getTree() == null)
				return;
			tableHolder.getTree().addSelectionInterval(0, tableHolder.getTree().getRowCount() - 1);
		}
*/

/* Another revision of the code next to it:
public SelectAllAction(final TablePanel tableHolder) {
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/select_all.png")));
            this.putValue("ShortDescription", Message.Arg(Application.GetResourceBundle(), "select.all"));
            this.tableHolder = tableHolder;
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            // Nothing happens when there is no table. An empty table passes the interval 0 to -1.
            if (this.tableHolder == null) {
                return;
            }
            if (this.tableHolder.getTable() == null) {
                return;
            }
            this.tableHolder.getTable().addSelectionInterval(0, this.tableHolder.getTable().getRowCount() - 1);
        }
*/



/* Another revision of the code next to it:
        public SelectAllAction(TableHolder tableHolder)
        {
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/ui/select_all.png")));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.GetResourceBundle(), "select.all"));
            this.tableHolder = tableHolder;
        }
*/
}
    class StopAction extends AbstractAction {
        public StopAction() {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/Stop.png");
            putValue("SmallIcon", new ImageIcon(url));

            URL tinyUrl = ClassLoader.getSystemResource("com/evdevel/ui/Stop16.png");
            putValue("TINY_ICON", new ImageIcon(tinyUrl));

            putValue("Name", Message.Arg(resourceBundle, "o.t"));
            putValue("ShortDescription", Message.Arg(resourceBundle, "o.d"));
            // Key code 119 is used both as the accelerator and for the mnemonic.
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
            putValue("MnemonicKey", Integer.valueOf(119));

            // Stop starts disabled and is enabled elsewhere.
            setEnabled(false);

        }

        public void actionPerformed(ActionEvent ae) {
            GetProject().stopUpdate();
        }

/* Another revision of the code next to it:
public StopAction()
	    {
	        super();

	        URL imageURL = ClassLoader.getSystemResource( "com/evdevel/ui/Stop.png" );
	        putValue( "SmallIcon", new ImageIcon( imageURL ) );

	        URL visitImageURL = ClassLoader.getSystemResource( "com/evdevel/ui/Stop16.png" );
	        putValue( "TINY_ICON", new ImageIcon( visitImageURL ) );

	        putValue( Action.NAME, Message.Arg( resourceBundle, "o.t" ) );
	        putValue( Action.SHORT_DESCRIPTION, Message.Arg( resourceBundle, "o.d" ) );
	        putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F8, 0 ) );
	        putValue( Action.MNEMONIC_KEY, StringUtils.toMnemonic( KeyEvent.VK_F8 ) );
	        setEnabled( false );
	    }
*/

/* Another revision of the code next to it:
public void actionPerformed( ActionEvent e )
	    {
	        getProject().stopUpdate();
	    }
*/

/* Another revision of the code next to it:
public StopAction()
        {
            URL iconStopURL = ClassLoader.getSystemResource("com/evdevel/ui/Stop.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconStopURL));

            URL iconTinyStopURL = ClassLoader.getSystemResource("com/evdevel/ui/Stop16.png");
            putValue("TINY_ICON", new ImageIcon(iconTinyStopURL));

            putValue(Action.NAME, Message.Arg(resourceBundle, "o.t"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "o.d"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_F8));
            // Starts disabled; setUpdateButtonsState is expected to enable it once the project is
            // running.
            setEnabled(false);
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            getProject().stop();
        }
*/
}
    class ForcedUpdateAction extends AbstractAction {
        public ForcedUpdateAction() {
            putValue("Name",
                    Message.Arg(resourceBundle, "update.check.links") + " ("
                            + Message.Arg(resourceBundle, "forced") + ")");
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.log(Level.FINE, "Second update action");
            // Forced and normal link checks share the same options and differ only in the forced
            // flag of the monitor.
            UpdateOptions uo = new UpdateOptions(false, true, false, true, false);
            TaskMonitor ipd = new TaskMonitor();
            ipd.setForced(true);
            GetProject().startUpdate(uo, ipd);
        }

/* Another revision of the code next to it:
public ForcedUpdateAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links") + " (" +
                Message.Arg(resourceBundle, "forced") + ")");
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            // Logs the same message as the non-forced check, so the log does not tell the two
            // apart.
            AbstractApplication.log(Level.FINE, "Second update action");
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(false,
                true, false, true, false);
            TaskMonitor monitor = new TaskMonitor();
            monitor.setForced(true);
            getProject().update(options, monitor);
        }
*/
}
    class SecondUpdateAction extends AbstractAction {
        public SecondUpdateAction() {
            putValue("Name", Message.Arg(resourceBundle, "update.check.links"));
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.log(Level.FINE, "Second update action");
            UpdateOptions uo = new UpdateOptions(false, true, false, true, false);
            TaskMonitor ipd = new TaskMonitor();
            ipd.setForced(false);
            GetProject().startUpdate(uo, ipd);
        }

/* Another revision of the code next to it:
public SecondUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links"));
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "Second update action");
			// The five flags are positional; this action and FirstUpdateAction set opposite
			// combinations, and changing one flag changes which parts of the update run.
			UpdateOptions options = new UpdateOptions(false, true, false, true, false);
			TaskMonitor tm = new TaskMonitor();
			// This update cannot be cancelled from its task monitor.
			tm.setCancelable(false);
			getProject().startUpdate(options, tm);
		}
*/

/* Another revision of the code next to it:
public SecondUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links"));
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "Second update action");
			UpdateOptions opt = new UpdateOptions(false, true, false, true, false);
			TaskMonitor tm = new TaskMonitor();
			tm.setInteractive(false);
			getProject().startUpdate(opt, tm);
		}
*/

/* Another revision of the code next to it:
public SecondUpdateAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            AbstractApplication.log(Level.FINE, "Second update action");
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(false,
                true, false, true, false);
            TaskMonitor monitor = new TaskMonitor();
            // Non-forced link check; ForcedUpdateAction differs only by setForced(true).
            monitor.setForced(false);
            getProject().update(options, monitor);
        }
*/
}
    class FirstUpdateAction extends AbstractAction {
        public FirstUpdateAction() {
            putValue("Name", Message.Arg(resourceBundle, "first.update.secount"));
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.log(Level.FINE, "First update action");
            UpdateOptions uo = new UpdateOptions(true, false, true, false, false);
            GetProject().startFullUpdate(uo, new TaskMonitor(), false);
        }

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e) {
            AbstractApplication.log(Level.FINE, "First update action");

            UpdateOptions uo = new UpdateOptions(true, false, true, false, false);

            TaskMonitor tm = new TaskMonitor();

            getProject().startUpdate(uo, tm, false);
        }
*/

/* Another revision of the code next to it:
public FirstUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "first.update.secount"));
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action");
			UpdateOptions uo = new UpdateOptions(true, false, true, false, false);
			// Uses the three-argument startUpdate overload with false as the extra argument,
			// unlike SecondUpdateAction.
			getProject().startUpdate(uo, new TaskMonitor(), false);
		}
*/

/* Another revision of the code next to it:
public FirstUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "first.update.secount"));
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action");
			UpdateOptions opt = new UpdateOptions(true, false, true, false, false);
			getProject().runUpdate(opt, new TaskMonitor(), false);
		}
*/

/* Another revision of the code next to it:
public FirstUpdateAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "first.update.secount"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            AbstractApplication.log(Level.FINE, "First update action");
            // These options request an update with no generate or publish. The final false is
            // passed through to runUpdate unchanged.
            final UpdateOptions updateOptions = new UpdateOptions(true, false, true, false, false);
            UserInterface.this.getProject().runUpdate(updateOptions, new TaskMonitor(), false);
        }
*/

/* Another revision of the code next to it:
public FirstUpdateAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "first.update.secount"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            AbstractApplication.log(Level.FINE, "First update action");
            // Same flag set as the second update but inverted; the last flag is false in every
            // update action here.
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(true,
                false, true, false, false);
            // Passes a trailing false that the second and forced updates omit.
            getProject().update(options, new TaskMonitor(), false);
        }
*/
}
    class UpdateMenuAction extends AbstractAction {
        public UpdateMenuAction() {
            putValue("Name", Message.Arg(resourceBundle, "update.menu"));
            putValue("ShortDescription", Message.Arg(resourceBundle, "update.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            Project project = GetProject();
            // No update dialog opens while an update is running or the project is locked.
            if (project.isUpdating() || project.isLocked())
                return;
            new UpdateDialog(GetProject(), GetFrame()).showDialog();
        }

/* Another revision of the code next to it:
        public void actionPerformed(ActionEvent e) {
            // The update dialog opens only when the project is neither busy nor read-only.
            if (getProject().isBusy()) {
                return;
            }
            if (getProject().isReadOnly()) {
                return;
            }
            new com.evdevel.linkmanager.ui.dialogs.PanelDialog(
                    new com.evdevel.linkmanager.ui.dialogs.update.UpdatePanel(
                            getProject()), true, null,
                    Message.Arg(resourceBundle, "update.menu"), true, 0, 0, 0,
                    UserInterface.dialogOptions, null);
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e) {
            // The update dialog is not opened while the project is busy or locked.
            if (getProject().isBusy() || getProject().isLocked())
                return;
    		new com.evdevel.linkmanager.ui.dialogs.StepDialog(new com.evdevel.linkmanager.ui.dialogs.update.UpdatePanel(getProject()),true, null, Message.Arg(resourceBundle, "update.menu"), true,
                0, 0, 0, helpLayout, null);
        }
*/

/* Another revision of the code next to it:
public UpdateMenuAction() {
			super();
			putValue(NAME, Message.Arg(resourceBundle, "update.menu")); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle,
					"update.menu")); //$NON-NLS-1$
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent evt) {
			if (getProject().isUpdating() || getProject().isBusy()) {
				return;
			}
			
			new UpdateDialog(
					new UpdateOptions(getProject()),
					true,
					null,
					Message.Arg(resourceBundle, "update.menu"),
					true,
					0,
					0,
					0,
					dialogOwner, null);
			
		}
*/

/* Another revision of the code next to it:
public UpdateMenuAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.menu"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "update.menu"));
        }
*/


}
    class LinkPagesAction extends AbstractAction {

        public LinkPagesAction() {
            putValue("Name", Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }

        public void actionPerformed(ActionEvent ae) {
            ShowLinkPage();
        }

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent ev) {
            ShowLinkPage();
        }
*/

/* Another revision of the code next to it:
public LinkPagesAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
		}
*/

/* Another revision of the code next to it:
@Override
		public void actionPerformed(ActionEvent e)
		{
			ShowLinkPage();
		}
*/

/* Another revision of the code next to it:
public LinkPagesAction()
	    {
	        super();

	        putValue( Action.NAME, Message.Arg( Application.GetResourceBundle(), "gen.linkpages" ) );
	    }
*/

/* Another revision of the code next to it:
public void actionPerformed( ActionEvent e )
	    {
	    	ShowLinkPage();
	    }
*/

/* Another revision of the code next to it:
public LinkPagesAction() {
            ResourceBundle res = com.evdevel.linkmanager.Application.GetResourceBundle();
            putValue(Action.NAME, Message.Arg(res, "gen.linkpages"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent event) {

            ShowLinkPage();
        }
*/

/* Another revision of the code next to it:
public LinkPagesAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(),
					"gen.linkpages"));
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			ShowLinkPage();
		}
*/

/* Another revision of the code next to it:
public LinkPagesAction() {
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.ShowLinkPage();
        }
*/

/* Another revision of the code next to it:
public LinkPagesAction()
        {
            putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            ShowLinkPage();
        }
*/
}
    class WindowCloseHandler extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            QuitApplication();
        }

/* Another revision of the code next to it:
public void windowClosing(WindowEvent e)
        {
            // Closing the window goes through the same quit path as the Exit action.
            QuitApplication();
        }
*/
}





    public void setChangeListener() {
        // The listener is created and registered only once, so calling this again never adds a
        // second listener to tabbedPane.
        if(tabChangeListener == null) {
            tabChangeListener = new ChangeListener(){
                public void stateChanged(final ChangeEvent changeEvent) {
                    // While help is visible, tab changes are ignored entirely: no report is
                    // selected and no help topic is shown.
                    if(helpVisible) {
                        return;
                    }

                    // Tab selection, report selection and help display run under the instance lock
                    // so that another synchronized user of this object cannot interleave with
                    // them. The tab index is used directly as a position in reportList, so
                    // reportList must stay in the same order as the tabs.
                    synchronized(UserInterface.this){
                        //returns index of selected tab
                        int index =((JTabbedPane)changeEvent.getSource()).getSelectedIndex();

                        //returns -1 if no tab is selected
                        if(index < 0){
                            return;
                        }

                        AbstractSettingsPanel report =(AbstractSettingsPanel)reportList.get(index);

                        setActiveReportId(report.getOrder());

                        contextHelp.SetReportContextHelp(report.getContextHelp());
                    }
                }
            };
            tabbedPane.addChangeListener(tabChangeListener);
        }
    }

    /**
     * Out-of-range indexes are ignored rather than thrown. reportList may have fewer entries than
     * there are tabs, so the help topic is updated only when a report exists at that index.
     */
    public void SetSelectedIndex(int index) {
        if (index == -1)
            return;
        if (index >= tabbedPane.getTabCount())
            return;

        tabbedPane.setSelectedIndex(index);

	    if (reportList.size() > index) {
		 AbstractSettingsPanel report = (AbstractSettingsPanel) reportList.get(index);

		 contextHelp.SetReportContextHelp(report.getContextHelp());
	     }

	     tabbedPane.invalidate();
    }

    /**
     * Linear search by report id where the first match wins. An unknown id leaves the selection
     * and help unchanged.
     */
    public void SetSelectedReportIndex(int reportId) {
        int index = -1;
        boolean found = false;

        for (int i = 0; i < reportList.size(); i++) {
            AbstractSettingsPanel reportTab = (AbstractSettingsPanel) reportList.get(i);
            int id = reportTab.getOrder();

            if (id == reportId) {
                index = i;
                found = true;
                break;
            }
        }

        if (!found)
            return;

        tabbedPane.setSelectedIndex(index);

        // contextHelp
        AbstractSettingsPanel reportTab = (AbstractSettingsPanel) reportList.get(index);

        contextHelp.SetReportContextHelp(reportTab.getContextHelp());

        tabbedPane.invalidate();
    }

    public void QuitApplication() {
        // Asks only when an update is running or tasks are pending. The dialog offers 2 options
        // during an update and 3 when only tasks are pending. Answer 2 keeps the application open,
        // answer 1 cancels the update and stays open, and answer 0 goes on to exit.
        if (GetProject().isUpdating() || GetProject().hasPendingTasks()) {
            int dialogType = 2;
            if (!GetProject().isUpdating())
                dialogType = 3;

            int answer = UpdateRunningDialog.Show(GetFrame(), resourceBundle.getString("warning"), dialogType, true);

            if (answer == UpdateRunningDialog.kContinueGathering)
                return;
            else if (answer == UpdateRunningDialog.kStopGatheringAndWait) {
                GetProject().stopUpdate();
                return;
            }
            else if (answer == UpdateRunningDialog.kExitImmediatlyOption) {
                // With an update running, this path returns before saveSettings and the exit calls
                // below. It leaves the exit to the project through setExitAfterUpdate and
                // finishUpdate.
                if (GetProject().isUpdating()) {
                    GetProject().stopUpdate();
                    GetProject().setExitAfterUpdate(true);
                    if (GetProject().hasPendingTasks())
                        GetProject().stopUpdate();
                    GetProject().finishUpdate();
                    return;
                }
                else
                    GetProject().stopUpdate();
            }
        }

        // Settings must be saved while the frame still has its location and size. saveSettings
        // also closes the project, so it has to run before Application.Quit and Exit.
        saveSettings();

        mainFrame.setVisible(false);
        Application.Quit();
        AbstractApplication.Exit(0);
    }

    /**
     * Returns the shared static frame, so it is available without an instance.
     */
    public static JFrame GetFrame() {
        return mainFrame;
    }

    public void UpdateStatusHandler(String status) {
        // Copied into a final local so the anonymous Runnable can read it; the status is shown
        // later on the event dispatch thread.
        final String finalStatus = status;

        javax.swing.SwingUtilities.invokeLater
                (
                  new Runnable() {
                      public void run() {
                          statusLabel.setText(finalStatus);
                      }
                  }
                );
    }

    public void ShowNewprojectWizard() {
        // Requires dialogAction, which createProjectMenu creates; the action is invoked with no
        // event.
        dialogAction.actionPerformed(null);
    }

    public void UpdateProgressBar(int value) {
        final int finalValue = value;
        // Progress may be reported from any thread; the change is queued on the event dispatch
        // thread. A hidden bar is made visible by the first value it receives.
        javax.swing.SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        if (!progressBar.isVisible()) {
                            progressBar.setVisible(true);
                        }

                        progressBar.setValue(finalValue);
                    }
                }
        );
    }

    public void ShowProgressBar(final boolean visible) {
        GroupThread thread = new GroupThread() {
            public void run() {
                // Hiding is delayed by 500 ms so the last progress value stays on screen briefly;
                // showing happens at once. An interrupt only shortens the delay.
                if (!visible) {
                    try {
                        sleep(500);
                    }
                    catch (InterruptedException e) {
                        //nothing do do here
                    }
                }

                // Swing components are touched only on the event dispatch thread, never on this
                // worker thread.
                SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                progressBar.setVisible(visible);
                                // A newly shown bar always starts at 0.
                                if (visible) {
                                    progressBar.setValue(0);
                                }
                            }
                        }
                );
            }
        };

        thread.start();
    }

    public void ShowMainFrame() {
        // pack runs first so components are laid out; restoreWindowBounds then overrides the
        // packed size and location before the frame is shown.
        mainFrame.pack();

        setDefaultTitle();
        restoreWindowBounds();
        LoadLastLayout();
        mainFrame.setVisible(true);
    }

    private void setDefaultTitle() {
        // Passing a null project with 100 gives the title without any project name or progress
        // part.
        SetTitle(null, 100);
    }

    public void SetTitle(Project project, int percent) {
        String title = Message.Arg(resourceBundle, "mf.title");

        title += " " + Application.GetVersionWithPatch();

        title += " - ";

        //user profile
        title += AbstractApplication.GetUserProfile().GetUserName();

        if (AbstractApplication.IsRemoteDatabaseAccess()) {
            title += "@" + AbstractApplication.GetApplicationServer();
        }

        title += " - ";

        if (LicenseManager.isTrial()) {
            //display trial data

            int daysLeft = LicenseManager.getDaysLeft();

            String trialTitle = Message.Arg(resourceBundle, "trial.title");
            String productTitle;
            String daysLeftTitle;

            if (LicenseManager.isEnterprise() == true) {
                productTitle = Message.Arg(resourceBundle, "enterprise");
            }
            else if (LicenseManager.isProfessional() == true) {
                productTitle = Message.Arg(resourceBundle, "professional");
            }
            else {
                productTitle = Message.Arg(resourceBundle, "pref.pagesetup.standard");
            }


            // Exactly one day left uses the singular message key; every other count, including 0,
            // uses the plural key.
            if (daysLeft == 1)
                daysLeftTitle = Message.Arg(resourceBundle, "trial.dayleft", Integer.toString(daysLeft));
            else
                daysLeftTitle = Message.Arg(resourceBundle, "trial.daysleft", Integer.toString(daysLeft));


            title += productTitle + " " + trialTitle + " (" + daysLeftTitle + ")";
        }
        else {
            title += Message.Arg(resourceBundle, "mf.license") + " " + LicenseManager.getLicensee();
        }

        if (project != null) {
            title += " - " + project.getName();
            
            // The progress suffix appears only for 0 to 99, for example percent 45 adds " (updated
            // 45%)". Negative values and 100 add nothing, and nothing is added at all when project
            // is null.
            if( percent >= 0 && percent != 100 )
              title += " (updated " + Integer.toString(percent) + "%)";
        }

        mainFrame.setTitle(title);
    }

    private void createMenuBar() {
        menuBar = new JMenuBar();

        menuBar.add(createProjectMenu());
        menuBar.add(createUpdateMenu());
        menuBar.add(createSchedulerMenu());
        menuBar.add(createReportsMenu());
        menuBar.add(createEditReportsMenu());
        menuBar.add(createToolsMenu());
        menuBar.add(createOptionsMenu());

        menuBar.add(createHelpMenu());

        mainFrame.setJMenuBar(menuBar);
    }

    @Override
    public void showSchedulerDialog( ScheduleTemplate st,
                                       SchedulerDialog owner, JulianDay date )
    {
      // Users without the required access right get the access-denied message before the license
      // is considered.
      if ( !AbstractApplication.HasRight( 8 ) )
      {
        showNoRightsWarning();
        return;
      }

      // Access rights are checked before the license. Without a professional license, a template
      // is refused when its type is not 0, or when its type is 0 with target id -1. A null
      // template, as passed by the "new" menu item, always gets past this check.
      if ( !LicenseManager.isProfessional() && st != null &&
         ( st.getEffectiveMode() != 0 ||
         ( st.getEffectiveMode() == 0 && st.getProjectListId() == -1 ) ) )
      {
        DisplayFeatureNotAvailableMessage();
        return;
      }

      super.showSchedulerDialog( st, owner, date );
    }

    private JMenu createSchedulerMenu() {
        JMenu menu = new JMenu( Message.Arg( Application.GetResourceBundle(), "scheduler" ));

        JMenuItem item = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "new.sch"));
        item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/scheduler-16x16.png")));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                showSchedulerDialog(null, null, null);
            }
        });
        menu.add(item);

        item = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.sch"));
        item.setIcon(transparentIcon);
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                DisplayScheduleDialog();
            }
        });
        menu.add(item);

        return menu;
    }

    public void DisplayProjectList() {
        // The project list is loaded with a null filter and shown in a dialog.
        if (!AbstractApplication.HasRight(5)) {
            showNoRightsWarning();
            return;
        }

        //show project list dialog
        new com.evdevel.ui.ProjectListManager(GetFrame(), AbstractApplication.GetApplicationStorage().getProjects((com.evdevel.db.DatabaseAccess) null)).Show();
    }

    public void UpdateMultipleProjects() {
        if (!AbstractApplication.HasRight(6)) {
            showNoRightsWarning();
            return;
        }

        // A multi-project update is not started while the current project is busy or updating.
        if (GetProject().isBusy() || GetProject().isUpdating())
            return;

        MultipleUpdateAction multipleUpdateAction = new MultipleUpdateAction();
        JButton updateButt = new JButton(multipleUpdateAction);
        com.evdevel.ui.MultipleProjectUpdateDialog projectSet = new com.evdevel.ui.MultipleProjectUpdateDialog(GetFrame(),
                                                                  getHelpDialog(), updateButt);
        //project set dialog
        projectSet.DisplayDialog();
        com.evdevel.data.ProjectList projectList = projectSet.GetMultipleProjectsTemplate();

        // A null selection means nothing was chosen, so no audit record is written and no update
        // starts.
        if (projectList == null)
            return;

        //audit
        ArrayList projects = projectList.GetProjects();
        ArrayList projectNames = new ArrayList();
        for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
            com.evdevel.resultset.ProjectListElement jdbcResultSetEntry =
                (com.evdevel.resultset.ProjectListElement) iterator.next();

            com.evdevel.project.ProjectInformation proj = jdbcResultSetEntry.GetProjectInformation();
            // Entries with no project record are left out of the audited name list but stay in the
            // selection passed to the queue.
            if (proj != null)
                projectNames.add(proj.GetProjectName());
        }

        com.evdevel.project.ProjectUpdateTracker.startMultiUpdate(projectList.GetProjectIDs(),
                                 -1,
                                 "", com.evdevel.db.ProjectListItem.joinNames(projectNames));

        //send project list and update options to update queue
        multipleUpdater = new UpdateQueue(projectList,
                                          multipleUpdateAction.getUpdateOptions(),
                                          projectSet.GetTimeGap());
        //start update
        multipleUpdater.startQueuedUpdate();
    }

    public void DisplayScheduleDialog() {
        // The schedule dialog opens only with the required access right.
        if (!AbstractApplication.HasRight(8)) {
            showNoRightsWarning();
            return;
        }

        // The framework's scheduler works on its own project type; the link manager's project is
        // not one: the dialog gets none, the wizard the link manager's (createSchedulerWizard).
        new SchedulerDialog(super.getProject(), this);
    }

    @Override
    protected SchedulerWizard createSchedulerWizard(ScheduleTemplate template, SchedulerDialog dialog, JulianDay date) {
        return new SchedulerWizard(template, null, dialog, date) {
            protected int getProjectId() {
                return GetProject().getId();
            }

            public Object getFeatureNotAvailableMessage() {
                return featureNotAvailableText;
            }
        };
    }

    private JMenu createReportsMenu() {
        JMenu reportsMenu = new JMenu(Message.Arg(Application.GetResourceBundle(), "reports.menu"));

        MenuListener menuListener = new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            // The menu is rebuilt each time it opens, so it always lists the current reports,
            // after the create action and a separator.
            public void menuSelected(MenuEvent e) {
                JMenu menu = (JMenu) e.getSource();

                menu.removeAll();
                menu.add(getCreateAction());
                menu.addSeparator();

                JMenuItem[] reportsList = GetReports();
                for (int i = 0; i < reportsList.length; i++) {
                    menu.add(reportsList[i]);
                }
            }
        };

        reportsMenu.addMenuListener(menuListener);

        return reportsMenu;
    }

    private JMenu createEditReportsMenu() {
        JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "edit.reports.menu"));

        MenuListener menuListener = new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            // Like the reports menu, this menu is cleared and refilled on every opening, so items
            // are never duplicated.
            public void menuSelected(MenuEvent e) {
                JMenu menu = (JMenu) e.getSource();
                menu.removeAll();

                JMenuItem menuItem = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "new.report") + "...");
                AbstractAction action = new NewReportAction();
                menuItem.addActionListener(action);
                menuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
                menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
                menu.add(menuItem);

                action = new ReportManagerAction();
                menuItem = new JMenuItem(action);
                menuItem.setIcon(transparentIcon);
                menuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
                menu.add(menuItem);

                menu.addSeparator();

                JMenuItem[] reportsList = GetEditReports();
                for (int i = 0; i < reportsList.length; i++) {
                    menu.add(reportsList[i]);
                }
            }
        };

        menu.addMenuListener(menuListener);

        return menu;
    }

    private JMenu createProjectMenu() {
        JMenu projMenu = new JMenu(Message.Arg(Application.GetResourceBundle(), "prj.menu"));

        // dialogAction is created here and reused by ShowNewprojectWizard, so that method depends
        // on this menu having been built first.
        if (dialogAction == null) {
            dialogAction = new NewProjectAction();
        }

        JMenuItem menuItem = new JMenuItem(dialogAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newprj16.png")));
        projMenu.add(menuItem);

        if (copyAction == null) {
            copyAction = new com.evdevel.linkmanager.ui.dialogs.projectset.ProjectSetAction(GetProject());
        }

        menuItem = new JMenuItem(copyAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prjset.png")));
        projMenu.add(menuItem);

        //---------------------
        menuItem = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.projectlist"));
        menuItem.setIcon(transparentIcon);
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DisplayProjectList();
            }
        });
        projMenu.add(menuItem);
        //---------------------
        menuItem =
            new JMenuItem(new ManageCategoriesAction());
        menuItem.setIcon(transparentIcon);
        projMenu.add(menuItem);

        menuItem = new JMenuItem(new ManageUsersAction());
        menuItem.setIcon(transparentIcon);
        projMenu.add(menuItem);

        projMenu.add(new TriggerTemplateAction());

        projMenu.addSeparator();

        menuItem = new JMenuItem(new ProjectManagerAction());
        projMenu.add(menuItem);

        //----------------------

        exportAction =
            new RenameProjectAction();
        menuItem = new JMenuItem(exportAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/rename.png")));
        projMenu.add(menuItem);

        if (importAction == null) {
            importAction =
                new DeleteProjectAction();
        }

        menuItem = new JMenuItem(importAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/delete16.png")));
        projMenu.add(menuItem);

        //--------------------------------------

        if (printAction == null) {
            printAction =
                new DuplicateProjectAction();
        }

        menuItem = new JMenuItem(printAction);
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/duplicate16.png")));
        projMenu.add(menuItem);

        projMenu.addSeparator();

        //--------
        deleteAction = new DeleteProjectAction();
        menuItem = new JMenuItem(deleteAction);
        menuItem.setIcon((ImageIcon) deleteAction.getValue("TINY_ICON"));
        projMenu.add(menuItem);

        renameAction = new RenameProjectAction();
        menuItem = new JMenuItem(renameAction);
        menuItem.setIcon((ImageIcon) renameAction.getValue("TINY_ICON"));
        projMenu.add(menuItem);

        refreshAction = new RefreshAction();
        menuItem = new JMenuItem(refreshAction);
        menuItem.setIcon((ImageIcon) refreshAction.getValue("TINY_ICON"));
        projMenu.add(menuItem);
        //---------------

        if (OsDetector.isWindows()) {
            JMenuItem mi = new JMenuItem(new ExitAction());

            projMenu.addSeparator();
            mi.setIcon(transparentIcon);
            projMenu.add(mi);
        }

        return projMenu;
    }

    /**
     * Saved coordinates outside the current screen, for example after a monitor change, are reset
     * to 0. Width and height are restored as saved and are not clamped to the screen.
     */
    private void restoreWindowBounds() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        int x = Application.GetApplicationStorage().getInt("X", 50);
        int y = Application.GetApplicationStorage().getInt("Y", 50);

        if ((x < 0) || (x > d.width))
            x = 0;
        if ((y < 0) || (y > d.height))
            y = 0;

        // Default size is the screen minus 100 pixels wide and minus 100 pixels high, or minus 130
        // high on macOS and Linux. For example, a 1920x1080 screen gives 1820x980 on Windows.
        int heightSpare = 100;
        if(OsDetector.isMac() || OsDetector.isLinux())
            heightSpare = 130;

        int w = Application.GetApplicationStorage().getInt("Width", d.width - 100);
        int h = Application.GetApplicationStorage().getInt("Height", d.height - heightSpare);

        mainFrame.setLocation(x, y);
        mainFrame.setSize(w, h);
    }

    private void saveSettings() {
        if (helpDialog != null && helpDialog.isVisible())
            helpDialog.saveSettings(Application.GetApplicationStorage());
        // The help divider is stored only while contentSplitPane is the right component of
        // mainSplitPane.
        if(contentSplitPane.equals(mainSplitPane.getRightComponent())) {
            Application.GetApplicationStorage().setInt("ContextHelpDivider", contentSplitPane.getDividerLocation());
        }

        // Position of MainFrame
        Application.GetApplicationStorage().setInt("X", mainFrame.getLocation().x);
        Application.GetApplicationStorage().setInt("Y", mainFrame.getLocation().y);

        Preferences prefs = Preferences.userNodeForPackage(LinkManager.class);
        UserProfile userProfile = AbstractApplication.GetUserProfile();

        // The user name and encoded password are written when the preference flag is already set,
        // or when the password differs from the default encoded password. Nothing is written
        // without a user profile.
        if (userProfile != null && 
            (prefs.getBoolean("LastUserNameExistsInPrefs", false) ||
             !userProfile.GetEncPassword().equals(com.evdevel.ReportSettings.EMPTY_PASSWORD_MD5)))
        {
        	prefs.put("LastUserName", userProfile.GetUserName());
        	prefs.put("LastUserPassword", userProfile.GetEncPassword());
        }

        // A zero width or height is never stored; 800x600 is stored instead so the next start does
        // not restore an empty window.
        if (mainFrame.getWidth() == 0 || mainFrame.getHeight() == 0) {
            Application.GetApplicationStorage().setInt("Width", 800);
            Application.GetApplicationStorage().setInt("Height", 600);
        }
        else {
            Application.GetApplicationStorage().setInt("Width", mainFrame.getWidth());
            Application.GetApplicationStorage().setInt("Height", mainFrame.getHeight());
        }

        Application.GetApplicationStorage().setInt("UserInterface.DividerHorizontal", mainSplitPane.getDividerLocation());
        saveLastLayout();
        saveWindowState();
        Application.SavePrefs();

        prefs = Preferences.userNodeForPackage(this.getClass());
        if (helpDialog != null && helpDialog.isVisible())
            helpDialog.savePreferences(prefs);


        // The project is closed last, after every setting has been written.
        GetProject().close();
    }
    /**
     * Hovering either button restyles both together. They keep the hover style while the popup is
     * showing, so the pair does not flicker while the menu is open.
     */
    class ButtonHoverAdapter extends MouseAdapter {
        JButton button, button2;
        JPopupMenu popup;

        ButtonHoverAdapter(JButton button, JButton button2, JPopupMenu popup) {
            this.button = button;
            this.button2 = button2;
            this.popup = popup;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            JButton btn = (JButton) e.getComponent();

            // Disabled buttons get no hover style.
            if (btn.isEnabled()) {
                applyButtonStyle(button, false);
                applyButtonStyle(button2, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (!popup.isShowing()) {
                applyButtonStyle(button, true);
                applyButtonStyle(button2, true);
            }
        }
        JButton firstButton, secondButton;
        JPopupMenu popupMenu;

/* Another revision of the code next to it:
ButtonHoverAdapter(JButton first, JButton second, JPopupMenu menu)
        {
            firstButton = first;
            secondButton = second;
            popupMenu = menu;
        }
*/

/* Another revision of the code next to it:
public void mouseEntered(MouseEvent e)
        {
            JButton button = (JButton)e.getComponent();
            // Disabled buttons are not highlighted on hover.
            if (!button.isEnabled())
                return;

            applyButtonStyle(firstButton, false);
            applyButtonStyle(secondButton, false);
        }
*/

/* Another revision of the code next to it:
public void mouseExited(MouseEvent e)
        {
            // While the popup is showing, the highlight stays when the mouse leaves; the popup
            // listener resets it once the menu closes.
            if (popupMenu.isShowing())
                return;

            applyButtonStyle(firstButton, true);
            applyButtonStyle(secondButton, true);
        }
*/
}
    class ButtonHighlightAdapter extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton btn = (JButton) e.getComponent();

            if (btn.isEnabled()) {
                applyButtonStyle(btn, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JButton btn = (JButton) e.getComponent();
            // The normal style is restored on exit even for disabled buttons.
            applyButtonStyle(btn, true);
        }

/* Another revision of the code next to it:
@Override
		public void mouseEntered(MouseEvent e)
		{
			// The cast means this adapter may only be attached to JButtons. A disabled button is
			// never highlighted on hover, but leaving always resets the style.
			JButton btn = (JButton) e.getComponent();
			if (btn.isEnabled())
				applyButtonStyle(btn, false);
		}
*/

/* Another revision of the code next to it:
public void mouseEntered(MouseEvent e)
        {
            JButton button = (JButton)e.getComponent();
            if (!button.isEnabled())
                return;

            applyButtonStyle(button, false);
        }
*/

/* Another revision of the code next to it:
public void mouseExited(MouseEvent e)
        {
            JButton button = (JButton)e.getComponent();
            applyButtonStyle(button, true);
        }
*/
}
    class LayoutSelectAction extends AbstractAction {
        private com.evdevel.ui.layout.ReportLayout project;

        public LayoutSelectAction(com.evdevel.ui.layout.ReportLayout project) {
            this.project = project;
            this.putValue(Action.NAME, this.project.getName());
        }

        public void actionPerformed(ActionEvent event) {
            // Layouts are compared by name; choosing the layout already in use does nothing. With
            // no current layout, any choice switches.
            if (currentLayout != null) {
                if (!project.getName().equals(currentLayout.getName())) {
                    switchLayout(project);
                }
            } else {
                switchLayout(project);
            }
        }

/* Another revision of the code next to it:
public LayoutSelectAction(com.evdevel.ui.layout.Layout p)
		{
			project = p;
			putValue(Action.NAME, project.getLayoutName());
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent evt)
		{
			if (currentLayout != null)
			{
				if (!project.getLayoutName().equals(currentLayout.getLayoutName()))
				{
					switchLayout(project);
				}
			}
			else
				switchLayout(project);
		}
*/
}
    class ApplyUpdateAction extends AbstractAction {
        public ApplyUpdateAction() {
            putValue("Name", GetSimpleResource("install.patch"));
            putValue("ShortDescription", GetSimpleResource("install.patch"));

            putValue("SmallIcon", GetImageIcon("com/evdevel/ui/images/update.png"));
            putValue("TINY_ICON", GetImageIcon("com/evdevel/ui/images/update.png"));
        }

        public void actionPerformed(ActionEvent e) {
            PatchUpdater.applyPatch(AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null), "", null, true);
        }

/* Another revision of the code next to it:
public ApplyUpdateAction()
		{
			putValue(Action.NAME, ProgressIndicator.TITLE);
			putValue(Action.SHORT_DESCRIPTION, ProgressIndicator.TITLE);
			putValue(Action.SMALL_ICON, Icons.APPLY_UPDATE);
			putValue("TINY_ICON", Icons.APPLY_UPDATE);
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent evt)
		{
			getProject().applyUpdate();
		}
*/

/* Another revision of the code next to it:
public ApplyUpdateAction() {
            this.putValue("Name", ProgressIndicator.APPLY_UPDATE_TEXT);
            this.putValue("ShortDescription", ProgressIndicator.APPLY_UPDATE_TEXT);
            this.putValue("SmallIcon", IconSet.APPLY_ICON);
            this.putValue("TINY_ICON", IconSet.APPLY_ICON);
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.getProject().applyUpdate();
        }
*/

/* Another revision of the code next to it:
public ApplyUpdateAction()
        {
            putValue(Action.NAME, ProgressIndicator.applyLabel);
            putValue(Action.SHORT_DESCRIPTION, ProgressIndicator.applyLabel);
            putValue(Action.SMALL_ICON, Icons.applyIcon);
            putValue("TINY_ICON", Icons.applyIcon);
        }
*/
}
    class ManageUsersAction extends AbstractAction {
        public ManageUsersAction() {
            putValue("Name", Message.Arg(Application.GetResourceBundle(), "status.manager.menu") + "...");
        }

        public void actionPerformed(ActionEvent ev) {
            // The status manager dialog opens only with the required access right; otherwise the
            // access-denied message is shown.
            if (!AbstractApplication.HasRight(5)) {
                showNoRightsWarning();
                return;
            }

            new ProjectStatusDialog(GetProject());
        }

/* Another revision of the code next to it:
public ManageUsersAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(),
					"status.manager.menu")
					+ "...");
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			// Requires right 5. Without it the user sees the no-rights message and no dialog
			// opens.
			if (!AbstractApplication.HasRight(5))
			{
				showNoRightsMessage();
				return;
			}
			ProjectStatusDialog psd = new ProjectStatusDialog(getProject());
		}
*/

/* Another revision of the code next to it:
public ManageUsersAction() {
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "status.manager.menu") + "...");
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            // Right 5 is required to open the status manager.
            if (!AbstractApplication.HasRight(5)) {
                WindowUtils.showNoRightsMessage();
                return;
            }
            new StatusManagerDialog(UserInterface.this.getProject());
        }
*/
}
    class ExitAction extends AbstractAction {
        public ExitAction() {
            putValue("Name", Message.Arg(resourceBundle, "menu.exit"));
            putValue("ShortDescription", Message.Arg(resourceBundle, "menu.exit"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
            putValue("MnemonicKey", Integer.valueOf(88));
        }

        public void actionPerformed(ActionEvent e) {
            // The menu item and its Ctrl+Q accelerator go through the same confirmation as any
            // other quit.
            QuitApplication();
        }

/* Another revision of the code next to it:
public ExitAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "menu.exit"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "menu.exit"));
            // Ctrl+Q quits the application.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
            this.putValue("MnemonicKey", StringUtils.integerOf(88));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.QuitApplication();
        }
*/

/* Another revision of the code next to it:
public ExitAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "menu.exit"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "menu.exit"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK));
            // The mnemonic is X while the accelerator is Ctrl+Q.
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_X));
        }
*/
}


	private PreferencesDialog preferencesDialog;


	private JMenu updateMenu;
	class ReportWizardAction extends AbstractAction
	{
		private com.evdevel.settings2.AbstractReportTemplate reportTemplate;

		public ReportWizardAction(com.evdevel.settings2.AbstractReportTemplate reportTemplate)
		{
			putValue(Action.NAME, "Show wizard");
			// Only the generic wizard action, with no template, gets the new-report icon.
			if(reportTemplate == null)
				putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newreport.png")));
			this.reportTemplate = reportTemplate;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The license check comes before the busy check, so an unlicensed user always sees the
			// message even while the document is busy.
			if(!LicenseManager.isFeatureEnabled())
			{
				UserInterface.DisplayFeatureNotAvailableMessage();
				return;
			}
			if(GetProject().isBusy())
				return;
			ShowReportTemplateDialog(reportTemplate);
		}

/* Another revision of the code next to it:
public ReportWizardAction(final Report reportTemplate) {
            this.putValue("Name", "Show wizard");
            // The icon is added only for a new report. Passing null opens the template dialog with
            // no existing report.
            if (reportTemplate == null) {
                this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newreport.png")));
            }
            this.reportTemplate = reportTemplate;
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            if (!LicenseManager.hasReportsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.projectModel.isLocked()) {
                return;
            }
            UserInterface.this.ShowReportTemplateDialog(this.reportTemplate);
        }
*/

/* Another revision of the code next to it:
public ReportWizardAction(Report template)
        {
            putValue(Action.NAME, "Show wizard");
            // The tiny icon is set only when no template is given, i.e. for the plain "new report"
            // entry.
            if (template == null)
                putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
                    "com/evdevel/ui/newreport.png")));
            this.template = template;
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            // The feature check comes before the lock check, so an unlicensed user sees the
            // message even on a locked project.
            if (!LicenseManager.isFeatureAvailable())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // Reads currentProject directly rather than through getProject().
            if (UserInterface.this.currentProject.isLocked())
                return;

            ShowReportTemplateDialog(template);
        }
*/
}

	private void openPreferences()
	{
		// Page -1 is passed straight to selectPage; what it selects is decided by the options
		// dialog.
		DisplayPreferences(-1);
	}

	public void DisplayPreferences(int page)
	{
		// The dialog and its pages are built once and reused; later calls only reset the
		// location-changed flag so a stale flag from an earlier visit does not trigger a
		// relocation.
		if(preferencesDialog == null)
		{
			preferencesDialog = new PreferencesDialog(null,
					GetFrame(), resourceBundle, getHelpDialog());

			// applicationOption and dialogOwner are static, so they hold the pages of the most
			// recently built dialog; both are read after every showDialog call.
			applicationOption = new ApplicationOption(GetProject(), this, preferencesDialog);
			preferencesDialog.AddOption(applicationOption);
			preferencesDialog.AddOption(new com.evdevel.linkmanager.prefs.UserInterfaceOptions(this));
			preferencesDialog.AddOption(new com.evdevel.ui.AppearanceOptions());
			preferencesDialog.AddOption(new com.evdevel.linkmanager.prefs.ProjectOptions(GetProject()));
/* A page with no setting of its own: the link manager reads no link setting that the
   application page, the connection page, the update dialog, the link-page layout dialog or the
   prospects wizard does not edit:
			preferencesDialog.AddOption(new com.evdevel.linkmanager.prefs.LinkOptions(GetProject()));
*/
			preferencesDialog.AddOption(new com.evdevel.linkmanager.prefs.ReportOptions(GetProject()));
			dialogOwner = new com.evdevel.settings.ConnectionSettingsPage(GetProject());
			preferencesDialog.AddOption(dialogOwner);
		}
		else
			applicationOption.ResetProjectLocationChanged();

		preferencesDialog.SetSpecifiedOption(page);
		preferencesDialog.ShowDialog();
		// Cancelling the dialog leaves the project untouched; nothing below runs unless OK was
		// pressed on the application options page.
		if(!applicationOption.IsOkPressed())
			return;

		if(applicationOption.IsProjectLocationChanged())
			Application.SetNewProjectLocation();

		// Only applied when the project location is unchanged; a changed location goes through
		// SetNewProjectLocation instead, so the per-setting flags are not pushed to the old
		// project.
		if(!applicationOption.IsProjectLocationChanged())
		{
			GetProject().applyPreferences(
					applicationOption.GetSearchEnginesOptionsChanged(),
					applicationOption.IsQualityRationMethodChanged(),
					dialogOwner.isTimeoutChanged(), dialogOwner.isRetriesChanged(), dialogOwner.isThreadsChanged(),
					dialogOwner.isUserAgentChanged(), dialogOwner.isRobotsChanged());
			rebuildLayoutMenu();
		}
	}

	private JMenu createUpdateMenu()
	{
		JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "update.menu"));
		JMenuItem downstart = new JMenuItem(downstartAction);
		downstart.setIcon((ImageIcon)downstartAction.getValue("TINY_ICON"));
		menu.add(downstart);

		menuItem = new JMenuItem(checkLinksForcedAction);
		menuItem.setIcon((ImageIcon)checkLinksForcedAction.getValue("TINY_ICON"));
		menu.add(menuItem);

		JMenuItem cu = new JMenuItem(checkUpdatesAction);
		cu.setIcon((ImageIcon)checkUpdatesAction.getValue("TINY_ICON"));
		menu.add(cu);

		menu.addSeparator();
		AddReferrersAction addReferrers = new AddReferrersAction();
		JMenuItem mi = new JMenuItem(addReferrers);
		mi.setIcon((ImageIcon)addReferrers.getValue("TINY_ICON"));
		menu.add(mi);

		ImportKeywordsFromFile ikff = new ImportKeywordsFromFile();
		mi = new JMenuItem(ikff);
		mi.setIcon((ImageIcon)ikff.getValue("TINY_ICON"));
		menu.add(mi);

		menu.addSeparator();
		mi = new JMenuItem(editAction);
		mi.setIcon(transparentIcon);
		menu.add(mi);

		mi = new JMenuItem(checkLinksAction);
		mi.setIcon(transparentIcon);
		menu.add(mi);

		menu.addSeparator();
		mi = new JMenuItem(checkAction);
		mi.setIcon(transparentIcon);
		menu.add(mi);

		mi = new JMenuItem(closeAction);
		mi.setIcon(transparentIcon);
		menu.add(mi);

		menu.addSeparator();
		// Project-defined update actions are added in the order the project returns them; an empty
		// array adds nothing but the separator after it.
		AbstractAction[] defActions = GetProject().getUpdateActions();
		for(int i = 0; i < defActions.length; i++)
		{
			mi = new JMenuItem(defActions[i]);
			mi.setIcon(transparentIcon);
			menu.add(mi);
		}
		final JSeparator separator = new JSeparator();
		menu.add(separator);

		// View 1 is cast to ReferrersView and view 0 to LinksView; the project must expose its
		// views in that order or this cast fails when the menu is built.
		final AbstractAction[] referrerActions = linkEvolutionReport.getReferrersView().getMenuActions();
		final JMenuItem[] refererItems = new JMenuItem[referrerActions.length];
		for(int i = 0; i < referrerActions.length; i++)
		{
			refererItems[i] = new JMenuItem(referrerActions[i]);
			refererItems[i].setIcon(transparentIcon);
			menu.add(refererItems[i]);
		}
		final JSeparator separator2 = new JSeparator();
		menu.add(separator2);

		final AbstractAction[] lcActions = myLinksReport.getLinksView().getMenuActions();
		final JMenuItem[] lcItems = new JMenuItem[lcActions.length];
		for(int i = 0; i < lcActions.length; i++)
		{
			lcItems[i] = new JMenuItem(lcActions[i]);
			lcItems[i].setIcon(transparentIcon);
			menu.add(lcItems[i]);
		}
		menu.addSeparator();

		// The view-specific items are shown only when their view applies
		menu.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// The separator visibility is set inside the loop, so with no referrer actions the
				// separator keeps its initial visibility.
				for(int i = 0; i < refererItems.length; i++)
				{
					if(!OsDetector.isMac())
						separator.setVisible(isModeOne());
					refererItems[i].setEnabled(referrerActions[i].isEnabled());
					if(!OsDetector.isMac())
						refererItems[i].setVisible(isModeOne());
				}
				for(int i = 0; i < lcItems.length; i++)
				{
					if(!OsDetector.isMac())
						separator2.setVisible(isModeZero());
					lcItems[i].setEnabled(lcItems[i].isEnabled());
					if(!OsDetector.isMac())
						lcItems[i].setVisible(isModeZero());
				}
			}
		});

		// The ellipsis marks an item that opens a further dialog.
		JMenuItem multiple = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "update.multi") + "...");
		multiple.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/multiple-updates.png")));
		multiple.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				UpdateMultipleProjects();
			}
		});
		menu.add(multiple);

		return menu;
	}

	private JMenu createToolsMenu()
	{
		JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "tools.menu"));
		menu.add(new ApplyUpdateAction());
		LogEventAction logEventAction = new LogEventAction();
		JMenuItem logMenu = new JMenuItem(logEventAction);
		logMenu.setIcon((ImageIcon)logEventAction.getValue("TINY_ICON"));
		menu.add(logMenu);
		menu.add(new LinkPagesAction());
		return menu;
	}

	private JMenu createOptionsMenu()
	{
		JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "options.menu"));
		PreferencesAction preferencesAction = new PreferencesAction();
		JMenuItem preferencesMenu = new JMenuItem(preferencesAction);
		preferencesMenu.setIcon((ImageIcon)preferencesAction.getValue("TINY_ICON"));
		menu.add(preferencesMenu);
		AddressBookAction addressBookAction = new AddressBookAction();
		JMenuItem addressBookMenu = new JMenuItem(addressBookAction);
		addressBookMenu.setIcon((ImageIcon)addressBookAction.getValue("TINY_ICON"));
		menu.add(addressBookMenu);
		FtpBookAction ftpBookAction = new FtpBookAction();
		JMenuItem ftpBookMenu = new JMenuItem(ftpBookAction);
		ftpBookMenu.setIcon((ImageIcon)ftpBookAction.getValue("TINY_ICON"));
		menu.add(ftpBookMenu);

		final JMenu headersMenu = new JMenu(Message.Arg(resourceBundle, "headers.footers"));
		applyMenuMargin(headersMenu);
		URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/headerfooter.png");
		ImageIcon imageIcon = new ImageIcon(imageURL);
		headersMenu.setIcon(imageIcon);
		menu.add(headersMenu);
		headersMenu.addMenuListener(new MenuListener()
		{
			public void menuCanceled(MenuEvent e)
			{
			}

			public void menuSelected(MenuEvent e)
			{
				// The submenu is rebuilt each time it opens, so its entries follow the current
				// document.
				populateHeadersFootersMenu(headersMenu, UserInterface.super.getProject());
			}

			public void menuDeselected(MenuEvent e)
			{
			}
		});

		menu.addSeparator();
		JMenuItem lpMenu = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.linkpage.htm") + "...");
		lpMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(!LicenseManager.isFeatureEnabled())
				{
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageHtmlManager();
			}
		});
		lpMenu.setIcon(transparentIcon);
		menu.add(lpMenu);

		JMenuItem lcMenu = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.linkcat") + "...");
		lcMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new ManageCategoriesAction().actionPerformed(null);
			}
		});
		lcMenu.setIcon(transparentIcon);
		menu.add(lcMenu);

		final JMenuItem agMenu = new JMenuItem(Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.manager") + "...");
		agMenu.setIcon(transparentIcon);
		agMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A user who has to log in may not manage access groups; this is checked before the
				// group check is made.
				if(isLoginRequired())
				{
					showNoRightsWarning();
					return;
				}
				// Only the user whose access group id is 0 may open the manager; any other group
				// gets a warning instead.
				if(AbstractApplication.GetUserAccessGroup().GetId() != 0)
				{
					JOptionPane.showMessageDialog(GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.cannot.edit"),
							Message.Arg(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				new com.evdevel.ui.profiles.AccessGroupManager();
			}
		});
		menu.add(agMenu);

		JMenuItem prMenu = new JMenuItem(Message.Arg(AbstractApplication.GetResourceBundle(), "manage.proxies") + "...");
		prMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ShowProxyManager();
			}
		});
		prMenu.setIcon(transparentIcon);
		menu.add(prMenu);
		addLayoutMenu(menu);
		menu.addSeparator();
		addBrowserManagerItem(menu);

		final JMenu profilesMenu = new JMenu(Message.Arg(resourceBundle, "user.profiles"));
		applyMenuMargin(profilesMenu);
		profilesMenu.setIcon(transparentIcon);
		menu.add(profilesMenu);
		profilesMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				// Profiles are listed fresh each time the submenu opens.
				buildProfileMenu(profilesMenu);
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		});

		menu.addSeparator();
		JMenuItem contactDetailsItem = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "contact.details.title") + "...");
		contactDetailsItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Creating the dialog is enough to show it; 0 selects the same dialog as
				// DisplayContactEmailPrefs opens with 1.
				ContactDetailsDialog contDetailsDialog = new ContactDetailsDialog(GetFrame(), 0);
			}
		});
		contactDetailsItem.setIcon(transparentIcon);
		menu.add(contactDetailsItem);
		return menu;
	}

	public void DisplayContactEmailPrefs()
	{
		ContactDetailsDialog contDetailsDialog = new ContactDetailsDialog(GetFrame(), 1);
	}

	private JMenu createHelpMenu()
	{
		JMenu menu = new JMenu(helpLabel);
		AssistantAction assistantAction = new AssistantAction();
		menu.add(assistantAction);

		HelpAction helpAction = new HelpAction();
		JMenuItem helpMenu = new JMenuItem(helpAction);
		helpMenu.setIcon((ImageIcon)helpAction.getValue("TINY_ICON"));
		menu.add(helpMenu);

		JMenuItem ctxMenu = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "dynamic.help"));
		ctxMenu.setIcon(transparentIcon);
		ctxMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showContextHelp();
			}
		});
		menu.add(ctxMenu);

		// The error report of the open project (the framework's default action).
		JMenuItem pageMenu = new JMenuItem(createDefaultAction());
		pageMenu.setIcon(transparentIcon);
		menu.add(pageMenu);
		JMenuItem systemPropItem = new JMenuItem(GetSimpleResource("system.props.title") + "...", transparentIcon);
		systemPropItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				com.evdevel.ui.SystemPreferencesDialog systemPropDialog = new com.evdevel.ui.SystemPreferencesDialog();
			}
		});
		menu.add(systemPropItem);

		menu.addSeparator();
		JMenuItem purchaseItem = new JMenuItem(Message.Arg("trial.purchase"));
		purchaseItem.setIcon(ResourceIcons.iconBuy);
		purchaseItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OpenPurchaseURL();
			}
		});
		menu.add(purchaseItem);

		UserAgreementDialog uad = new UserAgreementDialog(GetFrame());
		JMenuItem readLicence = new JMenuItem(uad.getAction());
		readLicence.setIcon(ResourceIcons.iconUnlock);
		menu.add(readLicence);
		// The trial item is added only when the menu is built, so a later license change does not
		// add or remove it until the menu is recreated.
		if (LicenseManager.isTrial())
		{
			JMenuItem trialVersion = new JMenuItem(new TrialAction(false));
			trialVersion.setIcon(transparentIcon);
			menu.add(trialVersion);
		}

		UpdateChecker updateChecker = new UpdateChecker();
		JMenuItem checkUpdateItem = new JMenuItem(updateChecker.getAction());
		checkUpdateItem.setIcon(transparentIcon);
		menu.add(checkUpdateItem);

		return menu;
	}

	private JToolBar createToolBar()
	{
		toolBar = new MyToolBar();
		toolBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
		toolBar.setFloatable(false);
		Dimension dim = new Dimension(6, 28);
		JButton guideButton = createToolButton(new AssistantAction());
		toolBar.add(guideButton);
		toolBar.addSeparator();
		buildToolBar(toolBar);
		toolBar.addSeparator(dim);
		// The shared actions are created lazily and reused, so toolbar buttons share state with
		// any other component holding the same action.
		if(dialogAction == null)
			dialogAction = new NewProjectAction();
		JButton pwdButton = createToolButton(dialogAction);
		toolBar.add(pwdButton);
		if(importAction == null)
			importAction = new DeleteProjectAction();
		JButton importButton = createToolButton(importAction);
		toolBar.add(importButton);
		if(printAction == null)
			printAction = new DuplicateProjectAction();
		JButton printButton = createToolButton(printAction);
		toolBar.add(printButton);
		if(copyAction == null)
			copyAction = new com.evdevel.linkmanager.ui.dialogs.projectset.ProjectSetAction(GetProject());
		JButton copyButton = createToolButton(copyAction);
		toolBar.add(copyButton);
		toolBar.addSeparator(dim);
		buildReportsToolBar(toolBar);
		toolBar.addSeparator(dim);
		JButton scheduleButton = createToolButton(new ScheduleAction());
		toolBar.add(scheduleButton);
		JButton preferencesButton = createToolButton(new PreferencesAction());
		toolBar.add(preferencesButton);
		JButton logButton = createToolButton(new LogEventAction());
		toolBar.add(logButton);
		JButton addressBookButton = createToolButton(new AddressBookAction());
		toolBar.add(addressBookButton);
		JButton ftpBookButton = createToolButton(new FtpBookAction());
		toolBar.add(ftpBookButton);
		JButton helpButton = createToolButton(new HelpAction());
		toolBar.add(helpButton);

		return toolBar;
	}

	private JButton createToolButton(Action action)
	{
		JButton button = new JButton(action);
		// Text is cleared so toolbar buttons show only the action icon; the action name still
		// serves as its label elsewhere.
		button.setText(null);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.addMouseListener(new ButtonHighlightAdapter());
		// Buttons start in the highlighted style, which uses an empty outer border; the
		// unhighlighted style draws a highlight border with one pixel less padding on each side.
		applyButtonStyle(button, true);
		button.setMargin(getDefaultInsets());
		button.revalidate();

		return button;
	}

	private void applyButtonStyle(JButton button, boolean highlighted)
	{
		// Both paddings add up to the same total size: 5+3 and 4+4 versus 4+2 plus a border, 3+3
		// plus a border, so switching styles keeps the button from jumping if the highlight border
		// is one pixel wide.
		if(highlighted)
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(com.evdevel.util.SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		button.setMargin(getDefaultInsets());
	}

	private void openHelpTab()
	{
		ShowHelpTab(null);
	}

	public void ShowHelpTab(String id)
	{
		// The help window is the framework's shared help dialog; with no topic id it opens on the
		// help set's home page.
		com.evdevel.util.HelpDialog help = getHelpDialog();
		if(help == null)
			return;
		try
		{
			help.showTopic(id == null ? com.evdevel.util.HelpDialog.indexId : id);
		} catch (Exception e)
		{
			AbstractApplication.log(Level.SEVERE, Message.Arg(resourceBundle, "help.itemnotfound"), e);
		}
	}

	private int findTabIndex(String title)
	{
		return GetIndexForTitle(title, false);
	}

	/**
	 * Returns the first matching tab index, or -1 when none matches; with prefix set, an empty
	 * title matches the first tab.
	 */
	public int GetIndexForTitle(String title, boolean prefix)
	{
		for(int i = 0; i < tabbedPane.getTabCount(); i++)
		{
			String titleAt = tabbedPane.getTitleAt(i);
			if(prefix)
			{
				if(titleAt.startsWith(title))
					return i;
			}
			else if(titleAt.equals(title))
				return i;
		}
		return -1;
	}
	class PreferencesDialog extends com.evdevel.util.prefs.PreferencesDialog
	{
		public PreferencesDialog(com.evdevel.project.AbstractProject document,
		                         Frame owner, ResourceBundle bundle, com.evdevel.util.HelpDialog controls)
		{
			super(document, owner, bundle, controls);
		}

        // The dialog is packed first and then given a fixed size: 660x680 on Windows and
        // 710x740 elsewhere. The help links are set after the size and before the dialog is
        // centred on the parent frame.
        @Override
        protected void SetDialog() {
            this.pack();
            Dimension size = null;
            this.getSize();
            if (OsDetector.isWindows()) {
                size = new Dimension(660, 680);
            }
            else {
                size = new Dimension(710, 740);
            }
            this.setSize(size);
            this.SetContextHelp();
            this.setLocationRelativeTo(mParent);
        }

/* Another revision of the code next to it:
		public PreferencesDialog(com.evdevel.model.Document document,
		                         Frame owner, ResourceBundle bundle, com.evdevel.util.ControlSet controls)
		{
			super(document, owner, bundle, controls);
		}

		// Fixed dialog size, smaller on small screens
		@Override
		protected void layoutDialog()
		{
			// pack lays out the components first; the packed size is then replaced by a fixed
			// size, 660x680 on small screens and 710x740 otherwise.
			this.pack();
			Dimension windowSize = null;
			windowSize = getSize();
			if(com.evdevel.util.SystemInfo.isSmallScreen())
				windowSize = new Dimension(660, 680);
			else
				windowSize = new Dimension(710, 740);
			setSize(windowSize);
			applyLayout();
			// Centred on the parent frame only after the final size is set, so centring uses the
			// fixed size.
			setLocationRelativeTo(parentFrame);
		}

        public PreferencesDialog(com.evdevel.help.HelpProvider help, Frame frame, ResourceBundle bundle, com.evdevel.util.SettingsStorage appStorage) {
            super(help, frame, bundle, appStorage);
        }
*/
/* Another revision of the code next to it:
@Override
        protected void layoutDialog() {
            // pack runs first so that child components get laid out. The fixed size that follows
            // then overrides the packed size.
            pack();

            Dimension d = null;
            Dimension ds = getSize();
            // Compact layouts use 660x680. Others use 710x740.
            if (com.evdevel.util.Platform.isCompactLayout())
                d = new Dimension(660, 680);
            else
                d = new Dimension(710, 740);

            setSize(d);
            updateControls();
            // The dialog is centered on its parent only after its final size is set, so the
            // centering uses the real dimensions.
            setLocationRelativeTo(parentFrame);

        }
*/

/* Another revision of the constructor:
        public PreferencesDialog(final Configuration configuration, final Frame frame, final ResourceBundle bundle, final OptionsHandler handler) {
            super(configuration, frame, bundle, handler);
        }
*/
}
	private class ContactDetailsAction extends AbstractAction
	{
		ContactDetailsAction()
		{
			putValue(NAME, Message.Arg(resourceBundle, "contact.details.button"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle,
					"contact.details.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
					"com/evdevel/linkmanager/ui/show-contact.png")));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		// The same contact details the Options menu opens: the user's own, which the link exchange
		// mails are signed with (no part holds contacts of the linking sites).
		public void actionPerformed(ActionEvent ae)
		{
			new ContactDetailsDialog(GetFrame(), 0);
		}

/* Another revision (kept version opens the contact details dialog):
		public void actionPerformed(ActionEvent ae)
		{
			Project p = (Project) getProject();
			com.evdevel.util.ContactEntry[] contacts = p.getSelectedContacts();
			// Nothing happens with no selection; with several contacts selected only the first one
			// is shown.
			if(contacts == null || contacts.length == 0)
				return;
			p.showContactDetails(contacts[0].getKey());
		}
*/

/* Another revision of the code next to it:
ContactDetailsAction()
        {
			super();
			putValue(Action.NAME, Message.Arg( UserInterface.resourceBundle, "contact.details.button" ));
	        putValue(Action.SHORT_DESCRIPTION, Message.Arg( UserInterface.resourceBundle, "contact.details.tooltip" ));
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/show-contact.png")));
			putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK ) );
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent ae)
		{
			// context is assumed to be a Project here. Only the first selected page is used, and
			// an empty or null selection does nothing.
			Project project = (Project)context;
			Page[] pages = project.getSelectedPages();
            if ( pages == null || pages.length == 0 )
                return;

            project.showContactDetails( pages[0].getIndex());
		}
*/

/* Another revision of the code next to it:
ContactDetailsAction() {
            this.putValue("Name", Message.Arg(UserInterface.resourceBundle, "contact.details.button"));
            this.putValue("ShortDescription", Message.Arg(UserInterface.resourceBundle, "contact.details.tooltip"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/show-contact.png")));
            // Ctrl+Shift+V shows the contact details.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            final Project project = (Project) UserInterface.this.projectModel;
            final Contact[] contacts = project.getSelectedContacts();
            // Only the first selected contact is shown. When no contact is selected, the action
            // does nothing.
            if (contacts == null || contacts.length == 0) {
                return;
            }
            project.showContactDetails(contacts[0].getId());
        }
*/
}
	class AddReferrersAction extends AbstractAction
	{
		AddReferrersAction()
		{
			putValue(NAME, Message.Arg(resourceBundle, "manual.add.referrers"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "manual.add.referrers"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")));
		}


		public void actionPerformed(ActionEvent ae)
		{
			// Adding referrers is refused on a read-only or busy project without any message.
			if(GetProject().isReadOnly() || GetProject().isBusy())
				return;
			ReferrerWizard refWizard = new ReferrerWizard(GetProject(),
					GetProject().getBaseUrl());
			if(!refWizard.showWizard())
				return;
		}

/* Another revision of the code next to it:
AddReferrersAction()
        {
            super();
            putValue( Action.NAME, Message.Arg( resourceBundle, "manual.add.referrers" ) );
            putValue( Action.SHORT_DESCRIPTION, Message.Arg( resourceBundle, "manual.add.referrers" ) );
            putValue( Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
            putValue( "TINY_ICON",  new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")) );
        }
*/

/* Another revision of the code next to it:
public void actionPerformed( ActionEvent e )
        {
           if( getProject().isUpdating() )
               return;

           if( getProject().isBusy() )
               return;
           final AddReferrersDialog dialog = new AddReferrersDialog( getProject(), getProject().getModel().getReferrers() );
           dialog.showDialog();
        }
*/

/* Another revision of the code next to it:
AddReferrersAction() {
            putValue(Action.NAME, Message.Arg(resourceBundle, "manual.add.referrers"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "manual.add.referrers"));
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent event) {

            // A locked or busy project ignores the request, so no dialog opens while an operation
            // is running.
            if ( getProject().isLocked() || getProject().isBusy())
                return;
            (new AddReferrersDialog(getProject(), (getProject().getReferrersTable().getSelection()))).showAddReferrers();

        }
*/

/* Another revision of the code next to it:
AddReferrersAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "manual.add.referrers"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "manual.add.referrers"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            // Adding referrers is refused without a message while the project is busy or locked.
            // The dialog opens for the page selected in the current view.
            if (UserInterface.this.getProject().isBusy() || UserInterface.this.getProject().isLocked()) {
                return;
            }
            new AddReferrersDialog(UserInterface.this.getProject(), UserInterface.this.getProject().getCurrentView().getSelectedPage()).showDialog();
        }
*/
}








	private static final int DEFAULT_INDEX = 0;
	class PopupMenuButtonsListener implements PopupMenuListener
	{
	    JButton firstButton;
	    JButton secondButton;

	    PopupMenuButtonsListener( JButton fButton, JButton dButton )
	    {
	        firstButton = fButton;
	        secondButton = dButton;
	    }

	    /**
	     * Both halves of the split button get their normal style back whether the menu is
	     * cancelled or simply closed.
	     */
	    public void popupMenuCanceled( PopupMenuEvent e )
	    {
	        applyButtonStyle( firstButton, true );
	        applyButtonStyle( secondButton, true );
	    }

	    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
	    {
	        applyButtonStyle( firstButton, true );
	        applyButtonStyle( secondButton, true );
	    }

	    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
	    {
	    }

/* Another revision of the code next to it:
PopupMenuButtonsListener(final JButton firstButton, final JButton secondButton) {
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }
*/

/* Another revision of the code next to it:
public void popupMenuCanceled(final PopupMenuEvent popupMenuEvent) {
            UserInterface.this.applyButtonStyle(this.firstButton, true);
            UserInterface.this.applyButtonStyle(this.secondButton, true);
        }
*/

/* Another revision of the code next to it:
public void popupMenuWillBecomeInvisible(final PopupMenuEvent popupMenuEvent) {
            UserInterface.this.applyButtonStyle(this.firstButton, true);
            UserInterface.this.applyButtonStyle(this.secondButton, true);
        }
*/

/* Another revision of the code next to it:
public void popupMenuWillBecomeVisible(final PopupMenuEvent popupMenuEvent) {
        }
*/


/* Another revision of the code next to it:
PopupMenuButtonsListener(JButton first, JButton second)
        {
            firstButton = first;
            secondButton = second;
        }
*/
}
	class RefreshAction extends AbstractAction
	{
        public RefreshAction()
        {
            super();
            putValue( "SmallIcon", GetImageIcon("com/evdevel/ui/images/reload.png") );
            putValue( "TINY_ICON", GetImageIcon("com/evdevel/ui/images/reload.png") );
            putValue( Action.NAME, Message.Arg( resourceBundle, "p.t" ) );
            putValue( Action.SHORT_DESCRIPTION, Message.Arg( resourceBundle, "p.d" ) );
            putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ) );
            putValue( Action.MNEMONIC_KEY, Integer.valueOf( KeyEvent.VK_F5 ) );
            setEnabled( false );
        }

        /**
         * After a refresh, the update buttons and the shared refresh state are both recomputed
         * from canUpdate, keeping toolbar and state in agreement.
         */
        public void actionPerformed( ActionEvent e )
        {
        	GetProject().refresh();
        	setUpdateButtonsState( GetProject().canUpdate() );
        	setEnabled( GetProject().canUpdate() );
        }

/* Another revision of the code next to it:
public RefreshAction()
		{
			putValue(Action.SMALL_ICON, Icons.REFRESH);
			putValue("TINY_ICON", Icons.REFRESH_SMALL);

			putValue(Action.NAME, Message.Arg(resourceBundle, "p.t"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			putValue(Action.MNEMONIC_KEY, com.evdevel.util.StringUtils.toInteger(KeyEvent.VK_F5));
			setEnabled(false);
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			getProject().toggleUpdate();
			setUpdateButtonsState(getProject().isUpdatePaused());
			TaskStatus.setPaused(getProject().isUpdatePaused());
		}
*/

/* Another revision of the code next to it:
public RefreshAction() {
            this.putValue("SmallIcon", IconSet.REFRESH_ICON);
            this.putValue("TINY_ICON", IconSet.REFRESH_ICON_SMALL);
            this.putValue("Name", Message.Arg(resourceBundle, "p.t"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "p.d"));
            // F5 refreshes. The action starts disabled and stays disabled until something enables
            // it.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            this.putValue("MnemonicKey", StringUtils.integerOf(116));
            this.setEnabled(false);
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.getProject().refresh();
            UserInterface.this.setUpdateButtonsState(UserInterface.this.getProject().isUpdateAvailable());
            StatusMonitor.update(UserInterface.this.getProject().isUpdateAvailable());
        }
*/

/* Another revision of the code next to it:
public RefreshAction()
        {
            putValue(Action.SMALL_ICON, Icons.refreshIcon);
            putValue("TINY_ICON", Icons.refreshTinyIcon);
            putValue(Action.NAME, Message.Arg(resourceBundle, "p.t"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            putValue(Action.MNEMONIC_KEY, StringUtils.toInteger(KeyEvent.VK_F5));
            // Starts disabled like the stop action.
            setEnabled(false);
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            // After refreshing, button states and the state tracker are synced to whether the
            // project is still running.
            getProject().refresh();
            setUpdateButtonsState(getProject().isRunning());
            StateTracker.update(getProject().isRunning());
        }
*/
}

    /**
     * The update toolbar pairs a main button with a dropdown arrow button sharing one popup.
     * Refresh and Stop follow, then the contact, referrer and prospect tools after a separator.
     */
    private void buildToolBar( JToolBar bar )
    {
    	// The play action is created once and reused if the toolbar is rebuilt.
    	if ( downstartAction == null )
			downstartAction = new PlayAction();

        JButton btnLeft = createToolButton( downstartAction );
        bar.add( btnLeft );

        URL url = getClass().getClassLoader().getResource( "com/evdevel/ui/downstart.gif" );
		JButton btnRight = new JButton( new ImageIcon( url ) );
		btnRight.setFocusable(false);
		btnRight.setContentAreaFilled( false );
		btnRight.setToolTipText( Message.Arg( resourceBundle, "downstart.tooltip") );
		applyButtonStyle( btnRight, true );
		btnRight.setMargin( getDefaultInsets() );
		btnRight.revalidate();

		bar.add( btnRight );

		JPopupMenu popupMenu = new JPopupMenu();

		editAction = new UpdateFromSessionAction();
		checkAction = new SecondUpdateAction();
		checkLinksAction = new FirstUpdateAction();
		closeAction = new ForcedUpdateAction();

		popupMenu.add( new JMenuItem( editAction ) );
		popupMenu.add( new JMenuItem( checkLinksAction ) );
		popupMenu.addSeparator();

        AbstractAction gatherProspects = new GatherProspectsAction();
        JMenuItem mnuItem = new JMenuItem(gatherProspects);
        mnuItem.setIcon( (ImageIcon)gatherProspects.getValue( "TINY_ICON" ) );
		popupMenu.add( mnuItem );
		popupMenu.addSeparator();
		popupMenu.add( new JMenuItem( checkAction ) );
		popupMenu.add( new JMenuItem( closeAction ) );

		// Project-specific update actions are appended after a separator, below the fixed entries.
		AbstractAction[] tubas = GetProject().getUpdateActions();

		popupMenu.addSeparator();

		for ( int i = 0; i < tubas.length; i++ )
		    popupMenu.add( tubas[ i ] );
         // restore the look of both buttons when the menu closes
		 PopupMenuButtonsListener popupMenuListener = new PopupMenuButtonsListener( btnLeft, btnRight );
		 popupMenu.addPopupMenuListener( popupMenuListener );

		 // The dropdown shows the referrers view's actions in mode one and the links view's in
		 // mode zero.
		 DropdownButtonAction ddAction = new DropdownButtonAction( btnLeft, btnRight, linkEvolutionReport.getReferrersView().getMenuActions(), myLinksReport.getLinksView().getMenuActions(),  popupMenu );
		 btnRight.addActionListener( ddAction );
		 ButtonHoverAdapter buttonHoverAdapter = new ButtonHoverAdapter( btnLeft, btnRight, popupMenu );
		 btnRight.addMouseListener( buttonHoverAdapter );

		// Refresh and Stop both start disabled, from their constructors; their enabled state is
		// driven by update state elsewhere.
		checkLinksForcedAction = new RefreshAction();
        refreshButton = createToolButton( checkLinksForcedAction );
        bar.add( refreshButton );

        checkUpdatesAction = new StopAction();
        bar.add( createToolButton( checkUpdatesAction ) );

        bar.addSeparator();

        bar.add( createToolButton( new ContactDetailsAction() ) );
		bar.add( createToolButton( new AddReferrersAction() ) );
		bar.add( createToolButton( new GatherProspectsAction() ) );

		bar.revalidate();
    }

    private void buildReportsToolBar( JToolBar toolBar )
    {
		JButton btnLeft;
	  	ReportWizardAction newReportAction = new ReportWizardAction( null );
	  	btnLeft = new JButton( newReportAction );
	  	btnLeft.setIcon( new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/reports.png")));
	  	btnLeft.setText( null );
	  	btnLeft.setFocusable(false);
	  	btnLeft.setContentAreaFilled( false );
	  	btnLeft.setToolTipText( Message.Arg( resourceBundle, "new.report") );
	  	applyButtonStyle( btnLeft, true );
	  	ButtonHighlightAdapter btnHLightAdapter = new ButtonHighlightAdapter();
	  	btnLeft.addMouseListener( btnHLightAdapter );
	    btnLeft.setMargin( getDefaultInsets() );
	  	btnLeft.revalidate();

	  	toolBar.add( btnLeft );

	  	URL url = getClass().getClassLoader().getResource( "com/evdevel/ui/downstart.gif" );
		final JButton btnRightRep = new JButton( new ImageIcon( url ) );
		btnRightRep.setFocusable(false);
		btnRightRep.setContentAreaFilled( false );
		btnRightRep.setToolTipText( Message.Arg( resourceBundle, "gen.report") );
		applyButtonStyle( btnRightRep, true );
		btnRightRep.setContentAreaFilled( false );
		btnRightRep.setMargin( getDefaultInsets() );
		btnRightRep.revalidate();
		toolBar.add( btnRightRep );
		final JPopupMenu reportPopupMenu = new JPopupMenu();

	  	btnLeft.addMouseListener( new ButtonHoverAdapter( btnLeft, btnRightRep, reportPopupMenu ) );
	    btnRightRep.addMouseListener( new ButtonHoverAdapter( btnLeft, btnRightRep, reportPopupMenu ) );

	  	reportPopupMenu.addPopupMenuListener( new PopupMenuListener() {

	        public void popupMenuCanceled( PopupMenuEvent e )
	        {
	        }

	        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
	        {
	            applyButtonStyle( btnRightRep, true );
	            applyButtonStyle( btnLeft, true );
	        }

	        // The report list is rebuilt each time the menu opens, so templates added since the
	        // last open appear without rebuilding the toolbar. A null list leaves the menu empty.
	        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
	        {
	        	JMenuItem[] reportItems = GetReports();
	        	reportPopupMenu.removeAll();
	        	if ( reportItems != null )
	                for ( int i = 0; i < reportItems.length; i++ )
	                    reportPopupMenu.add( reportItems[ i ] );
	        }} );

	  	// The report dropdown passes null for both options, unlike the update dropdown, which
	  	// takes its options from settings.
	  	DropdownButtonAction ddAction = new DropdownButtonAction( btnLeft, btnRightRep, null, null, reportPopupMenu );
	  	btnRightRep.addActionListener( ddAction );
    }

    public void ChangeProjectSelection( String projectName )
    {
        if ( projectCombo == null )
            return;

        // Selection listener events are muted while the combo is refilled: removeAllItems, addItem
        // and setSelectedItem all fire item events, and each SELECTED event would otherwise run
        // the open-project action for the item being re-added.
        itemListener.suppressEvents();
        projectCombo.removeAllItems();

        ArrayList projectNames = Application.GetApplicationStorage().getAccessibleProjectNames();
        // The current project is appended only when the recent-projects list lacks it, so it
        // always appears once in the combo and setSelectedItem can find it. A null recent list
        // yields a combo holding only the current project.
        boolean addCurrent = true;
		if ( projectNames != null )
			if ( projectNames.contains( projectName ) )
				addCurrent = false;

        for ( int i = 0; projectNames != null && i < projectNames.size(); i++ )
        {
	    	String nume = (String)projectNames.get( i );
	    	projectCombo.addItem( nume );
        }

        if ( addCurrent )
        	projectCombo.addItem( projectName );

        projectCombo.setSelectedItem( projectName );
        // Events resume only after the final selection is set, so rebuilding the list never
        // reopens a project. There is no try/finally here, so an exception thrown between suppress
        // and resume leaves the listener muted.
        itemListener.resumeEvents();

        projectCombo.repaint();
    }

    /**
     * Matching ignores case, so "Site" clashes with an existing "site". This keeps project names
     * unique even on file systems that ignore case.
     */
    private static boolean projectNameExists( String newName )
    {
    	ArrayList projects = Application.GetApplicationStorage().getAvailableProjectNamesFiltered( true );
    	for (int i = 0; i < projects.size(); i++)
    	{
			String prjName = (String) projects.get( i );
			if ( prjName.equalsIgnoreCase( newName ) )
				return true;
		}

        return false;
    }

    public static String ValidateProjectName( String newName )
    {
        boolean illegalName = false;
        boolean existsName = false;
        // The loop repeats until the name is both a valid file name and not already used by a
        // project, compared case-insensitively. Each pass shows a warning and then asks again,
        // seeded with the rejected name.
        while ( ( illegalName = ( ! FileUtils.isValidFileName( newName ) ) ) ||
        		( existsName = projectNameExists( newName ) ) )
        {
            // The illegal-name check comes first. Because of the short-circuit, existsName keeps
            // its value from an earlier pass when the name is illegal; the if/else order means the
            // illegal-name message wins anyway.
            Object message = null;
            if ( illegalName )
				message = Message.Arg(Application.GetResourceBundle(), "illegal.project.name");
            else if ( existsName )
				message = new Object[] { Message.Arg(Application.GetResourceBundle(), "new.prj.name1"), Message.Arg(Application.GetResourceBundle(), "new.prj.name2") };
            JOptionPane.showMessageDialog( GetFrame(), message, Message.Arg(Application.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE );

            newName = JOptionPane.showInputDialog( GetFrame(), Message.Arg(Application.GetResourceBundle(), "rename.newname"), newName );
            // Cancelling the input dialog gives null, and the method returns null so callers can
            // tell an abandoned rename from an accepted name.
            if ( newName == null )
				return null;
        }
        return newName;
    }

	private JPanel createProjectPanel()
    {
    	// The panel is built once and cached; later calls return the same instance with its combo
    	// and listener.
    	if ( projectPanel != null )
    		return projectPanel;

        projectPanel = new JPanel( new GridBagLayout() );
        // The data folder is created on first build if absent. The result of mkdirs is not
        // checked.
        String dataFolder = Application.GetApplicationFolder() + "/data";
        File file = new File( dataFolder );
        if ( ! file.exists() )
        {
            file.mkdirs();
        }

        projectCombo = new JComboBox();
        projectCombo.setFocusable( false );

        ArrayList projectNames = Application.GetApplicationStorage().getAccessibleProjectNamesFiltered( false );
        for ( int i = 0; i < projectNames.size(); i++ )
        {
            projectCombo.addItem( projectNames.get( i ) );
        }
        projectCombo.setSelectedItem( GetProject().getName() );
        itemListener = new ProjectSelectionHandler( this );

/* Another revision (kept version is ProjectSelectionHandler, the same listener as a class):
        itemListener = new GuardedItemListener()
        {
            public void itemStateChanged( ItemEvent e )
            {
                // Only SELECTED events open a project; the DESELECTED event fired for the previous
                // item is ignored, as are events while the listener is muted.
                if ( !isSuppressed() && e.getStateChange() == ItemEvent.SELECTED)
                {
                	UserInterface.unlockUI();

                    String projectName = (String) e.getItem();
                    if ( FileUtils.isValidFileName( projectName ) )
                    {
                    	UserInterface.this.getActions().getOpenProjectAction( projectName ).actionPerformed( null );
                    }
                    else
                    {
                    	UserInterface.this.getActions().getOpenProjectAction( projectName ).actionPerformed( null );
                    }
                }
            }
        };
*/
        projectCombo.addItemListener( itemListener );

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets( 2, 2, 2, 2 );

        JLabel label = new JLabel( Message.Arg(resourceBundle, "prj.menu") + ":" );
        projectPanel.add( label, gbc );

        gbc.gridx = 1;
        projectPanel.add( projectCombo, gbc );
        projectPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        return projectPanel;
    }

    public JButton GetSelectAllButton( final SelectableList list )
    {
        SelectAllAction sa = new SelectAllAction( list );
        JButton btnSelectAll = new JButton( sa ); // SelectAllAction
        btnSelectAll.setMargin( getDefaultInsets() );
        btnSelectAll.setBorder( BorderFactory.createCompoundBorder( com.evdevel.util.SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );
        btnSelectAll.setFocusable( false );

        return btnSelectAll;
    }

    public JPanel GetTargetDomainsHeaderPanel( final SelectableList list, JButton gatherButton, String header, boolean gatherFirst )
    {
		final JPanel jp = new JPanel( new BorderLayout() );
        AbstractAction gatherProspects = new GatherProspectsAction();
        JButton btnGatherProspects = new JButton( gatherProspects );
		btnGatherProspects.setMargin( getDefaultInsets() );

		JButton btnSelectAll = GetSelectAllButton( list );
		btnGatherProspects.setText( "" );
		if (gatherButton != null)
	        gatherButton.setMargin( getDefaultInsets() );
        btnGatherProspects.setIcon( (ImageIcon)gatherProspects.getValue( "TINY_ICON" ) );
        btnGatherProspects.setBorder( BorderFactory.createCompoundBorder( com.evdevel.util.SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );
        btnGatherProspects.setFocusable( false );

        if ( header == null )
			header = Message.Arg(Application.GetResourceBundle(), "domains");

        JLabel jl = new JLabel( header );
	    jl.setBorder( BorderFactory.createCompoundBorder( com.evdevel.util.SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );

	    // The grid gets a third column only when an extra gather button is supplied. gatherFirst
	    // swaps the order of the first two buttons.
	    JPanel bp = new JPanel( new GridLayout( 1, gatherButton != null ? 3 : 2 ) );

	    if ( !gatherFirst )
        {
	        bp.add( btnSelectAll );
	        bp.add( btnGatherProspects );
        }
	    else
        {
	    	bp.add( btnGatherProspects );
		    bp.add( btnSelectAll );
        }

	    if ( gatherButton != null )
	    {
		    gatherButton.setBorder( BorderFactory.createCompoundBorder( com.evdevel.util.SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) ) );
		    bp.add( gatherButton );
	    }

	    jp.add( bp, BorderLayout.EAST );
	    jp.add( jl, BorderLayout.CENTER );

    	return jp;
    }

    private boolean isModeOne()
    {
    	return linkEvolutionReport.getReferrersView().isShowing();
    }

    private boolean isModeZero()
    {
    	return !isModeOne();
    }

    public static void ShowNewProjectStepByStep( boolean noConfirm )
    {
        // Right 3 gates project creation; without it, an access-denied message is shown and no
        // wizard opens.
        if ( ! AbstractApplication.HasRight( 3 ) )
        {
            showNoRightsWarning();
            return;
        }

        new com.evdevel.linkmanager.ui.wizard.NewProjectWizard( noConfirm );
    }

    /**
     * One menu item is built per report template, and global ones get a localized suffix. A click
     * is refused for non-full licenses and ignored while the project is busy.
     */
    public JMenuItem[] GetReports()
    {
    	ArrayList al = GetProject().getReportTemplates();
        JMenuItem[] items = new JMenuItem[ al.size() ];
        for ( int i = 0; i < items.length; i++ )
        {
            final com.evdevel.ui.ReportUITemplate template = (com.evdevel.ui.ReportUITemplate) al.get( i );
            String global = template.IsGlobal() ? " (" + Message.Arg ( "report.template.global" ) + ")" : "";
            items[ i ] = new JMenuItem( template.GetName() + global );
            items[ i ].addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                	if ( ! LicenseManager.isFullVersion() )
                	{
                		DisplayFeatureNotAvailableMessage();
                		return;
                	}

                    if ( GetProject().isBusy() )
                        return;

                    GetProject().generateReport( template.GetId(), true );
                }
            } );
        }
        return items;
    }

    /**
     * Clicking one of these items reopens the report wizard on that report, and is ignored while
     * the context is busy.
     */
    public JMenuItem[] GetEditReports()
    {
    	ArrayList al = GetProject().getReportTemplates();
        JMenuItem[] items = new JMenuItem[ al.size() ];
        for ( int i = 0; i < items.length; i++ )
        {
            final com.evdevel.ui.ReportUITemplate report = (com.evdevel.ui.ReportUITemplate) al.get( i );
            String global = report.IsGlobal() ? " (" + Message.Arg ( "report.template.global" ) + ")" : "";
            items[ i ] = new JMenuItem( report.GetName() + global );
            items[ i ].setIcon( transparentIcon );
            items[ i ].addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    if ( GetProject().isBusy() )
                        return;

                    new ReportWizardAction( GetProject().loadReportTemplate( report.GetId() ) ).actionPerformed( null );
                }
            } );
        }
        return items;
    }

    @Override
    public void DisplayNewPreferences(int tabIndex)
    {
    	DisplayPreferences(tabIndex);
    }

    public void DisplayAboutBox()
    {
        // The about box offers the upgrade to registered users below the top edition and shows
        // the licence details of registered copies.
        new com.evdevel.ui.AbstractAboutBox(WEBSITE_URL, Application.searchEngineNewJarName,
                Application.searchEngineJarName, Application.GetVersionWithPatch(),
                RegistrationDialog.getMaintenancePurchaseUrl(), LicenseManager.getEditionName(),
                LicenseManager.isRegistered() && !LicenseManager.isTopEdition(), LicenseManager.isRegistered())
        {
            protected void onUpgrade()
            {
                OpenPurchaseURL();
            }
        }.getAboutAction().actionPerformed(null);
    }

    protected boolean isDefaultEnabled()
	{
		return false;
	}

    /**
     * The action is created lazily and cached, so repeated calls share one instance.
     */
    private Action getCreateAction()
    {
    	if ( newReportAction == null )
    	{
    		newReportAction = new NewReportAction();
    		newReportAction.putValue( Action.NAME, Message.Arg( resourceBundle, "new.report" ) + "..." );
    	}
    	return newReportAction;
    }

    public static void DisplayFeatureNotAvailableMessage()
    {
        JOptionPane.showMessageDialog(GetFrame(), featureNotAvailableText, featureNotAvailableTitle,
                JOptionPane.INFORMATION_MESSAGE);
	}

    public void CreateReportTemplate()
    {
    	if ( ! LicenseManager.isFullVersion() )
    	{
    		DisplayFeatureNotAvailableMessage();
    		return;
    	}
        // The prompt offers two choices: the advanced one opens the template dialog for a new
        // template (null report), the simple one calls createReport.
        if( GetProject().isBusy() )
            return;
        com.evdevel.ui.simplereportwizard.SelectNewReportWizardType createReport = new com.evdevel.ui.simplereportwizard.SelectNewReportWizardType()
        {
            @Override
            public void ShowAdvanced()
            {
                ShowReportTemplateDialog( null );
            }

            @Override
            public void ShowSimple()
            {
                createReport();
            }
        };

        createReport.ShowDialog();
    }

    public void ShowReportTemplateDialog( com.evdevel.settings2.AbstractReportTemplate report )
    {
        com.evdevel.linkmanager.ui.wizard.reports.ReportTemplateStep atp = new com.evdevel.linkmanager.ui.wizard.reports.ReportTemplateStep(
                GetProject(), this, report );
        WizardPage[] steps = new WizardPage[] { atp };

        // A null report or an id of -1 means a new template, which gets the generic title;
        // otherwise the report name is used.
        String caption = report == null || report.getId() == -1 ?
        		Message.Arg( Application.GetResourceBundle(), "manager.new.title" ) : report.getTemplateName();

        final int DefaultWidth = 530;
        final int DefaultHeight = 510;
        int width = DefaultWidth;
        int height = DefaultHeight;
        // On macOS the dialog is 610x550 and on Linux 610x530, against 530x510 elsewhere, giving
        // room for those platforms' larger default widgets.
        if (OsDetector.isMac())
        {
        	width = 610;
        	height = 550;
        }
        else if(OsDetector.isLinux())
        {
        	width = 610;
        	height = 530;
        }

        StepByStepWizard wizard = new StepByStepWizard( steps, "", width, height, GetFrame(), caption, getHelpDialog(), false, true, "ShowReportWizardContextHelp" );
        try {
            wizard.showWizard();
        } catch (Exception ex) {
            AbstractApplication.log( Level.INFO, "Error occured while running new report wizard", ex);
        }
    }

    /**
     * The queue is cleared and dropped. After this, the FinishedUpdatingCurrent and
     * FinishedGeneratingCurrent callbacks become no-ops until a new queue is set.
     */
    public void StopMultipleUpdate()
    {
        if (multipleUpdater == null)
            return;
        multipleUpdater.clearQueue();
        multipleUpdater = null;
    }

    /**
     * This is called when one project's update ends. It does nothing unless a multi-project update
     * is queued, and mustContinue is passed on to the queue.
     */
    public void FinishedUpdatingCurrent(boolean mustContinue)
    {
        if (multipleUpdater == null)
            return;
        multipleUpdater.requestUpdate(mustContinue);
    }

    /**
     * This is the counterpart of FinishedUpdatingCurrent for the end of generation or save; it
     * advances the queue through requestUpdateAfterSave instead.
     */
    public void FinishedGeneratingCurrent(boolean mustContinue)
    {
        if (multipleUpdater == null)
            return;
        multipleUpdater.requestUpdateAfterSave(mustContinue);
    }

    /**
     * Membership is decided by equal hashCode values, not equals, so two distinct objects whose
     * hashes collide count as a match. A null element or null obj throws NullPointerException, and
     * an empty list gives false.
     */
    public static boolean ListContainsObjectByHash(Object[] list, Object obj)
    {
        boolean contains = false;
        for (int i = 0; i < list.length; i++)
        {
            Object element = list[i];
            if (element.hashCode() == obj.hashCode())
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static boolean ListContainsObjectByHash(Collection list, Object obj)
    {
        boolean contains = false;
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object element = it.next();
            if (element.hashCode() == obj.hashCode())
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Same hash-only matching as above, against a hash value the caller has already computed. Null
     * elements throw, and an empty list gives false.
     */
    public static boolean ListContainsHash(Object[] list, int hashCode)
    {
        boolean contains = false;
        for (int i = 0; i < list.length; i++)
        {
            Object element = list[i];
            if (element.hashCode() == hashCode)
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static boolean ListContainsHash(Collection list, int hashCode)
    {
        boolean contains = false;
        for (Iterator it = list.iterator(); it.hasNext();)
        {
            Object element = it.next();
            if (element.hashCode() == hashCode)
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

	public void SetContactInfoUpdateRunning(boolean running)
	{
		updateRunning = running;
	}

	public boolean IsContactInfoUpdateRunning()
	{
		return updateRunning;
	}

/* The contact-details update over selected rows of the other revisions; nothing calls it,
   and ProjectSelector / db.ContactDetailsUpdater stand nowhere:
    // Only one contact-info update may run at a time. A second request while the flag is set
    // shows a warning and is dropped rather than queued.
    public void UpdateContactInfo( ArrayList indexes, ContactDetailsUpdater contactDetailsUpdater )
    {
        if( IsContactInfoUpdateRunning() )
        {
            JOptionPane.showMessageDialog( GetFrame(),
                    Message.Arg(Application.GetResourceBundle(), "update.contact.inprogress"),
                    Message.Arg(Application.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE );
            return;
        }
        // The flag is set before the update starts so that a re-entrant call during the update is
        // refused. It is cleared only through SetContactInfoUpdateRunning(false).
        updateRunning = true;
		comboBox.update( indexes, contactDetailsUpdater );
    }
*/

    public void ShowLinkPage()
    {
    	if ( ! LicenseManager.isFullVersion() )
    	{
    		DisplayFeatureNotAvailableMessage();
    		return;
    	}

        LinkPageStep linkPageBuilder = new LinkPageStep( GetProject() );
        StepByStepWizard dlg = new StepByStepWizard(
                new WizardPage[] { linkPageBuilder },
                "",
                500, 400,
                GetFrame(),
                Message.Arg(Application.GetResourceBundle(), "gen.linkpages"),
                getHelpDialog(), false, false, null );
        try {
            dlg.showWizard();
        } catch (Exception e) {
        }
    }

    public void ShowLinkPageHTMLManager()
	{
    	if ( ! LicenseManager.isFullVersion() )
    	{
    		DisplayFeatureNotAvailableMessage();
    		return;
    	}

		new com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageHtmlManager();
    }

    @Override
    public void LoginNewUser( UserProfile profile )
    {
    	// The license is read again before the new user is checked; a user who may not log in
    	// leaves the title and project unchanged.
    	Application.GetApplicationStorage().hasLicense();

        if ( !Application.GetApplicationStorage().isUserAllowed( profile ) )
            return;

        // -1 is passed to SetTitle on login; onLogin runs only after a successful login.
        SetTitle( GetProject(), -1 );
        GetProject().refresh();
    }

    /**
     * The framework's default action is the error report of the open project.
     */
    @Override
    protected Action createDefaultAction()
    {
        return new ErrorReportDialog( GetProject(), this, true ).getReportAction();
    }

    // The link manager's report e-mails go out with the contact e-mail settings.
    public void ShowProjectEmailSettings()
    {
        DisplayContactEmailPrefs();
    }

    // Header and footer templates may be edited by every licensed user.
    protected boolean canEditHeaderFooter()
    {
        return true;
    }

    protected boolean confirmHeaderFooterChange()
    {
        if ( !LicenseManager.isFeatureEnabled() )
            DisplayFeatureNotAvailableMessage();
        return LicenseManager.isFeatureEnabled();
    }

    protected com.evdevel.userlogger.LogSink getUserLogger()
    {
        return com.evdevel.userlogger.UserLogger.forProject( GetProject().getName() );
    }

    // Login is asked for only when the license is not a professional one.
    protected boolean isLoginRequired()
    {
        return !LicenseManager.isProfessional();
    }

    protected void showEnterpriseEvaluation()
    {
        OpenPurchaseURL();
    }

    public String GetFeaturesXmlPath()
    {
        return FEATURES_XML_PATH;
    }

    // Bookmarks of the help and progress tabs: 8 is the help, 9 the update progress.
    public ImageIcon GetIconsForHelpSubmitterOrProgress( int bookmark )
    {
        if ( bookmark == 8 )
            return ResourceIcons.iconHelp16;
        else if ( bookmark == 9 )
            return ResourceIcons.iconPlay16;
        return ResourceIcons.iconTransparent;
    }

    public void SelectBookmarkForHelpSubmitterOrProgress( int bookmark, java.util.Hashtable reports )
    {
        if ( bookmark == 8 )
            openHelpTab();
        else if ( bookmark == 9 )
            AddReportToUI( ProgressIndicator.getReport( GetProject() ) );
    }

    public void SelectBookmarkReport( AbstractSettingsPanel bookmarkReport )
    {
        AddReportToUI( bookmarkReport );
    }






















    /**
     * Action which generates a report for a list of projects at the same time
     */
    /**
     * The framework's dialog that generates several report templates of the project at once.
     */
    class MultipleReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {
        MultipleReportTemplatesDialog(Collection templates) {
            // The link manager's project is not a framework project; the dialog does not use it.
            super(templates, null);
        }

        protected com.evdevel.settings2.AbstractReportTemplate generateReport(com.evdevel.ui.ReportUITemplate template, int previewType) {
            return GetProject().generateReport(template.GetId(), true);
        }

        // Reports are not generated while the project is busy; the user gets no message then.
        protected boolean validateSelection() {
            return !GetProject().isBusy();
        }
    }

    class GenerateMultipleTemplatesAction extends AbstractAction {

        private AbstractMultipleReportTemplatesDialog templatesDialog;

        public GenerateMultipleTemplatesAction() {
            String name = Message.Arg(resourceBundle, "generate.multiple.templates") + "...";
            putValue(Action.NAME, name);
            putValue(Action.SHORT_DESCRIPTION, name);
        }

        public void actionPerformed(ActionEvent e) {

            // The license check comes before the busy check, so an unlicensed user always sees the
            // message, even while the project is busy.
            if (!LicenseManager.isFeatureAvailable()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if (GetProject().isBusy())
                return;

            // The project list is requested with the current project id. What that id does to the
            // list is decided by the storage.
            ArrayList projectsList = Application.GetApplicationStorage().getProjectTemplateList(GetProject().getId());

            // One templates dialog is created per action instance and then reused, with only its
            // project list refreshed. Tasks that build a new action each time also get a new
            // dialog.
            if (templatesDialog == null) {
                templatesDialog = new MultipleReportTemplatesDialog(projectsList);
            } else {
                templatesDialog.setTemplates(projectsList);
            }

            templatesDialog.show();
        }
        private AbstractMultipleReportTemplatesDialog dialog;

/* Another revision of the code next to it:
public GenerateMultipleTemplatesAction() {
            final String string = Message.Arg(resourceBundle, "generate.multiple.templates") + "...";
            this.putValue("Name", string);
            this.putValue("ShortDescription", string);
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            // The reports feature is checked before the lock, so an unlicensed user gets the
            // message even when the project is locked.
            if (!LicenseManager.hasReportsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.getProject().isLocked()) {
                return;
            }
            final ArrayList templates = Application.GetApplicationStorage().getReportTemplates(UserInterface.this.projectModel.getProjectKey());
            // One dialog is kept and reused, and its templates are reloaded on each open, so it
            // shows the current project's list.
            if (this.dialog == null) {
                this.dialog = new MultipleReportTemplatesDialog(templates, UserInterface.this.getProject());
            }
            else {
                this.dialog.setTemplates(templates);
            }
            this.dialog.showDialog();
        }
*/
}
    /**
     * Action which view the reports manager
     */
    class ReportManagerAction extends AbstractAction {

        public ReportManagerAction() {
            ResourceBundle bundle = Application.GetResourceBundle();
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/report-manager.png")));
            putValue(NAME, Message.Arg(bundle, "manager.reports"));
        }

        public void actionPerformed(ActionEvent event) {

            if (!LicenseManager.isFeatureAvailable()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            Project prj = GetProject();

            if (prj.isBusy()) {
                return;
            }
            new com.evdevel.linkmanager.ui.ReportManagerDialog(prj).showManager();
        }

/* Another revision of the code next to it:
public ReportManagerAction() {
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/report-manager.png")));
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "manager.reports"));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(final ActionEvent actionEvent) {
            if (!LicenseManager.hasReportsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.getProject().isLocked()) {
                return;
            }
            new ReportManagerDialog(UserInterface.this.getProject()).showDialog();
        }
*/
}

    /**
     * Layout changes must happen on the event dispatch thread. Calls from other threads are queued
     * with invokeLater and run later, not before this method returns.
     */
    public void setContextHelpShown(final boolean show) {
        if (EventQueue.isDispatchThread()) {
            layoutContextHelp(show);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    layoutContextHelp(show);
                }
            });
        }
    }

    /**
     * Swaps the right side of the main split pane between the tab pane alone and a nested split
     * pane holding the tabs on the left and the context help on the right. The main divider
     * location is read before any component is removed, so the left panel keeps its width across
     * the swap.
     */
    private void layoutContextHelp(final boolean show) {
        final int dividerLocation = mainSplitPane.getDividerLocation();
        if (show) {
            // The tab pane has to leave the main split pane before it is placed in the nested
            // pane, because a Swing component can have only one parent at a time.
            mainSplitPane.remove(tabbedPane);
            contentSplitPane.setRightComponent(contextHelp);
            contentSplitPane.setLeftComponent(tabbedPane);
            mainSplitPane.setRightComponent(contentSplitPane);

            // The context help divider is resolved once per session. After that, the value stored
            // when the help was last hidden is reused, and the storage is not read again.
            if (contextHelpDividerLocation == -1) {
                contextHelpDividerLocation = Application.GetApplicationStorage().getInt(CONTEXT_HELP_DIVIDER_KEY, -1);
                if (contextHelpDividerLocation == -1) {
                    // When nothing is stored, the default puts the help divider at 85 percent of
                    // the main split width. For example, a width of 1000 gives 850.
                    int divLoc = mainSplitPane.getWidth() * 85 / 100;
                    // A width of zero means the split pane has not been laid out yet. In that case
                    // the position is estimated from the stored window width, or from the screen
                    // width minus 100. For example, a 1280-wide screen gives 1180 - 250 - 200 =
                    // 730 when the divider default is unchanged.
                    if (divLoc == 0) {
                        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                        int desiredUIWidth = Application.GetApplicationStorage().getInt("Width", d.width - 100);
                        divLoc = desiredUIWidth - defaultDividerLocation - 200;
                    }
                    contextHelpDividerLocation = divLoc;
                }
            }

            // On platforms with delayed layout, the divider locations are set on a separate thread
            // after a 200 ms pause. This gives the revalidated layout time to settle, so a
            // location set too early is not overwritten. The pause is a timing heuristic, not a
            // guarantee, and an interrupt only shortens it.
            if (OsDetector.isMac()) {
                // revalidate first and set the divider locations only after a short delay
                new GroupThread() {
                    public void run() {
                        mainSplitPane.revalidate();
                        contentSplitPane.revalidate();
                        contextHelp.revalidate();
                        tabbedPane.revalidate();
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                        mainSplitPane.setDividerLocation(dividerLocation);
                        contentSplitPane.setDividerLocation(contextHelpDividerLocation);
                    }
                }.start();
            } else {
                mainSplitPane.revalidate();
                contentSplitPane.revalidate();
                // The divider locations are set after revalidate, so they apply to the new
                // component tree. The main divider is restored to the value read before the swap.
                mainSplitPane.setDividerLocation(dividerLocation);
                mainSplitPane.repaint();
                contentSplitPane.setDividerLocation(contextHelpDividerLocation);
            }
        } else {

            // A location of zero or less means the help pane was never sized. In that case the
            // same 85 percent default or screen-based estimate is used, so a usable value is
            // always stored.
            int divLoc = contentSplitPane.getDividerLocation();
            if (divLoc <= 0) {
                divLoc = mainSplitPane.getWidth() * 85 / 100;
                if (divLoc == 0) {
                    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                    int desiredUIWidth = Application.GetApplicationStorage().getInt("Width", d.width - 100);
                    divLoc = desiredUIWidth - defaultDividerLocation - 200;
                }
            }
            // The help divider is saved on every hide, so the next show, in this session or a
            // later one, reopens it at the same place.
            Application.GetApplicationStorage().setInt(CONTEXT_HELP_DIVIDER_KEY, divLoc);
            contextHelpDividerLocation = divLoc;
            // The nested split pane is detached before the tab pane is put back directly. The tab
            // pane stays as the left child of the nested pane until that call replaces it.
            mainSplitPane.remove(contentSplitPane);
            mainSplitPane.setRightComponent(tabbedPane);
            mainSplitPane.revalidate();
            contentSplitPane.revalidate();
            mainSplitPane.setDividerLocation(dividerLocation);
            mainSplitPane.repaint();
        }
    }

    /**
     * Hide the context help.
     */
    public void HideContextHelp() {
        // Records the hidden state so the context help choice is kept between runs.
        setContextHelpShown(false);
        AbstractApplication.GetApplicationStorage().setBoolean("ShowContextHelp", false);
    }

    private void showContextHelp() {
        // Records the shown state so the context help choice is kept between runs.
        setContextHelpShown(true);
        AbstractApplication.GetApplicationStorage().setBoolean("ShowContextHelp", true);
    }

    /**
     * Create the actions.
     */
    private void createActions() {
        // Creating the actions is idempotent, and newLinkAction acts as the guard for all of them.
        // Every task field is assigned in the same pass, so newLinkAction must stay the first one
        // assigned. Concurrent first calls from different threads are not guarded.
        if (newLinkAction != null)
            return;

        newLinkAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("view.my.links"), GetSimpleResource("view.my.links.desc"), GetImageIcon("com/evdevel/linkmanager/ui/normal_urls.png")) {
            @Override
            public boolean isAvailable() {
                // The search through the reports runs on a background thread so that perform
                // returns straight away. Returning true here, while the dialog-opening tasks below
                // return false, is how each task reports its result to the assistant. Nothing
                // happens if the project has no report of the matching type.
                new GroupThread() {
                    public void run() {
                        Vector reports = projectReports;
                        for (int i = 0; i < reports.size(); i++) {
                            AbstractSettingsPanel rep = (AbstractSettingsPanel) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.MyLinksReport) {
                                com.evdevel.linkmanager.ui.MyLinksReport lrep = (com.evdevel.linkmanager.ui.MyLinksReport) rep;
                                SelectReport(lrep);
                                lrep.showMyLinks();
                                break;
                            }
                        }
                    }
                }.start();
                return true;
            }
        };
        analyzeLinkEvolutionAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("analyze.link.evolution"), GetSimpleResource("analyze.link.evolution.desc"), GetImageIcon("com/evdevel/ui/reports16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        Vector reports = projectReports;
                        for (int i = 0; i < reports.size(); i++) {
                            AbstractSettingsPanel rep = (AbstractSettingsPanel) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.LinkEvolutionReport) {
                                // The reports are prepared before the report is selected, so the
                                // selected report has its data ready.
                                Project prj = GetProject();
                                prj.prepareReports();
                                SelectReport(rep);
                                break;
                            }

                        }
                    }
                }.start();
                return true;
            }
        };

        analyzeLinkTextsAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("analyze.link.texts"), GetSimpleResource("analyze.link.texts.desc"), GetImageIcon("com/evdevel/linkmanager/ui/text_links.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        Vector reports = projectReports;
                        for (int i = 0; i < reports.size(); i++) {
                            AbstractSettingsPanel rep = (AbstractSettingsPanel) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.LinkTextsReport) {
                                Project prj = GetProject();
                                prj.prepareReports();
                                SelectReport(rep);
                                break;
                            }
                        }
                    }
                }.start();
                return true;
            }
        };

        compareLinkPopularityAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("compare.link.popularity"), GetSimpleResource("compare.link.popularity.desc"), GetImageIcon("com/evdevel/linkmanager/ui/compare_link_popularity.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        Vector reports = projectReports;
                        for (int i = 0; i < reports.size(); i++) {
                            AbstractSettingsPanel rep = (AbstractSettingsPanel) reports.get(i);
                            // Both this task and "view my links" open the same MyLinksReport type;
                            // they differ only in the view shown. Here the view is switched before
                            // the report is selected, while "view my links" selects the report
                            // first.
                            if (rep instanceof com.evdevel.linkmanager.ui.MyLinksReport) {
                                com.evdevel.linkmanager.ui.MyLinksReport lrep = (com.evdevel.linkmanager.ui.MyLinksReport) rep;
                                lrep.showLinkPopularity();
                                SelectReport(rep);
                                break;
                            }
                        }
                    }

                }.start();
                return true;
            }
        };

        checkSelectedAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("view.se.stats"), GetSimpleResource("view.se.stats.desc"), GetImageIcon("com/evdevel/linkmanager/ui/view_search_engine_stats.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        Vector reports = projectReports;
                        for (int i = 0; i < reports.size(); i++) {
                            AbstractSettingsPanel rep = (AbstractSettingsPanel) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.SearchEngineStatsReport) {
                                Project prj = GetProject();
                                prj.prepareReports();
                                SelectReport(rep);
                                break;
                            }
                        }
                    }
                }.start();
                return true;
            }
        };

        findLinkPartnersAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("find.link.parteners"), GetSimpleResource("find.link.parteners.desc"), GetImageIcon("com/evdevel/linkmanager/ui/gather-prospect-rferrers16x16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        new GatherProspectsAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };
        primaryPanel = new com.evdevel.ui.AbstractListItem(GetSimpleResource("send.link.exchange"), GetSimpleResource("send.link.exchange.desc"), GetImageIcon("com/evdevel/linkmanager/ui/contacted.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        Vector reports = projectReports;
                        for (int i = 0; i < reports.size(); i++) {
                            AbstractSettingsPanel rep = (AbstractSettingsPanel) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.LinkExchangeReport) {
                                com.evdevel.linkmanager.ui.LinkExchangeReport xrep = (com.evdevel.linkmanager.ui.LinkExchangeReport) rep;
                                SelectReport(xrep);
                                xrep.showLinkExchange();
                                break;
                            }
                        }
                    }
                }.start();
                return true;
            }
        };

        generateLinkPagesAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("gen.link.pages"), GetSimpleResource("gen.link.pages.desc"), GetImageIcon("com/evdevel/linkmanager/ui/generate_link_pages.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        new LinkPagesAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        groupAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("link.page.layout"), GetSimpleResource("link.page.layout.desc"), GetImageIcon("com/evdevel/ui/file.png")) {
            @Override
            public boolean isAvailable() {
                // When the feature is unavailable, a message is shown and nothing else happens.
                // The layout dialog then opens on the calling thread, not on a worker thread.
                if (!LicenseManager.isFeatureAvailable()) {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                new com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageLayoutDialog();
                return false;
            }
        };

        addReferrersAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("add.referrers"), GetSimpleResource("add.referrers.desc"), GetImageIcon("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        new AddReferrersAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        hideAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("upd.project"), GetSimpleResource("upd.project.desc"), GetImageIcon("com/evdevel/ui/Play16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        // The PlayAction is created lazily and then kept in downstartAction, so
                        // later update tasks reuse the same instance.
                        if (downstartAction == null) {
                            downstartAction = new PlayAction();
                        }
                        downstartAction.actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        updateMultipleProjectsAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("upd.multi.prj"), GetSimpleResource("upd.multi.prj.desc"), GetImageIcon("com/evdevel/ui/multiple-updates.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        UpdateMultipleProjects();
                    }
                }.start();
                return true;
            }
        };

        generateMultipleReportsAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("gen.multi.reports"), GetSimpleResource("gen.multi.reports.desc"), GetImageIcon("com/evdevel/ui/report-manager.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        new GenerateMultipleTemplatesAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        secondaryPanel = new com.evdevel.ui.AbstractListItem(GetSimpleResource("link.categories"), GetSimpleResource("link.categories.desc"), GetImageIcon("com/evdevel/linkmanager/ui/link_categories.png")) {
            @Override
            public boolean isAvailable() {
                new ManageCategoriesAction().actionPerformed(null);
                return false;
            }
        };

        aboutAction = new com.evdevel.ui.AbstractListItem(Message.Arg(Application.GetResourceBundle(), "project.settings"), Message.Arg(Application.GetResourceBundle(), "project.settings.desc"),
                GetImageIcon("com/evdevel/linkmanager/ui/prjset.png")) {
            @Override
            public boolean isAvailable() {
                ShowProjectSettings(0);
                return false;
            }
        };

        newSchedulerAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("create.sch"), GetSimpleResource("create.sch.desc"), GetImageIcon("com/evdevel/ui/scheduler-16x16.png")) {
            @Override
            public boolean isAvailable() {
                showSchedulerDialog(null, null, null);
                return false;
            }
        };

        newReportAction2 = new com.evdevel.ui.AbstractListItem(GetSimpleResource("reports.custom.new.tooltip"), GetSimpleResource("create.report.desc"), GetImageIcon("com/evdevel/ui/report-manager.png")) {
            @Override
            public boolean isAvailable() {
                new ReportManagerAction().actionPerformed(null);
                return false;
            }
        };

        optionsAction = new com.evdevel.ui.AbstractListItem(Message.Arg(resourceBundle, "help.item"), Message.Arg(resourceBundle, "help.tooltip"), GetImageIcon("com/evdevel/ui/help16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        openHelpTab();
                    }
                }.start();
                return true;
            }
        };

        secondaryPanel2 = new com.evdevel.ui.AbstractListItem(GetSimpleResource("quick.global.set"), GetSimpleResource("quick.global.set.desc"), GetImageIcon("com/evdevel/linkmanager/ui/prefs16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        DisplayNewPreferences(-1);
                    }
                }.start();
                return true;
            }
        };

        // This backup task runs the same LinkPagesAction as the generate link pages task.
        backupAction = new com.evdevel.ui.AbstractListItem(GetSimpleResource("backup.title"), GetSimpleResource("backup.desc"), GetImageIcon("com/evdevel/ui/backup16.png")) {
            @Override
            public boolean isAvailable() {
                new GroupThread() {
                    public void run() {
                        new LinkPagesAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

    }

    /**
     * Adds a report to the user interface.
     * 
     * @param report report to display
     */
    public void SelectReport(AbstractSettingsPanel report) {
        // Selecting a report means adding it to the interface. The report tasks call this from
        // worker threads.
        AddReportToUI(report);
    }

    /**
     * @return Add Referrers action
     */
    public com.evdevel.ui.AbstractListItem GetAddReferrers() {
        // Every getter builds the actions on first use, so callers may ask for any task before the
        // assistant is ever shown.
        createActions();
        return addReferrersAction;
    }

    /**
     * @return Link Evolution action
     */
    public com.evdevel.ui.AbstractListItem GetAnalyzeLinksEvolution() {
        createActions();
        return analyzeLinkEvolutionAction;
    }

    /**
     * @return Analyze Link Texts action
     */
    public com.evdevel.ui.AbstractListItem GetAnalyzeLinkTexts() {
        createActions();
        return analyzeLinkTextsAction;
    }

    /**
     * @return Compare Link Popularity action
     */
    public com.evdevel.ui.AbstractListItem GetCompareLinkPopularity() {
        createActions();
        return compareLinkPopularityAction;
    }

    /**
     * @return gather prospect referrers action
     */
    public com.evdevel.ui.AbstractListItem GetFindLinkParteners() {
        createActions();
        return findLinkPartnersAction;
    }

    /**
     * @return generate link pages action
     */
    public com.evdevel.ui.AbstractListItem GetGenerateLinkPages() {
        createActions();
        return generateLinkPagesAction;
    }

    /**
     * @return generate multiple reports action
     */
    public com.evdevel.ui.AbstractListItem GetGenerateMultipleReports() {
        createActions();
        return generateMultipleReportsAction;
    }

    /**
     * @return link categories action
     */
    public com.evdevel.ui.AbstractListItem GetLinkCategories() {
        // Returns the link categories task, which is stored in secondaryPanel.
        createActions();
        return secondaryPanel;
    }

    /**
     * @return link page layout action
     */
    public com.evdevel.ui.AbstractListItem GetLinkPageLayout() {
        createActions();
        return groupAction;
    }

    /**
     * @return create new report action
     */
    public com.evdevel.ui.AbstractListItem GetNewReport() {
        createActions();
        return newReportAction2;
    }

    /**
     * @return create new scheduler action
     */
    public com.evdevel.ui.AbstractListItem GetNewScheduler() {
        createActions();
        return newSchedulerAction;
    }

    /**
     * @return open project settings action
     */
    public com.evdevel.ui.AbstractListItem GetProjectSettings() {
        createActions();
        // Returns the project settings task, which is stored in aboutAction.
        return aboutAction;
    }

    /**
     * @return send links for reciprocation action
     */
    public com.evdevel.ui.AbstractListItem GetSendLinkExchange() {
        createActions();
        // Returns the link exchange task, which is stored in primaryPanel.
        return primaryPanel;
    }

    /**
     * @return show help home page action
     */
    public com.evdevel.ui.AbstractListItem GetShowHelp() {
        createActions();
        return optionsAction;
    }

    /**
     * @return update multiple projects action
     */
    public com.evdevel.ui.AbstractListItem GetUpdateMultipleProjects() {
        createActions();
        return updateMultipleProjectsAction;
    }

    /**
     * @return update current project action
     */
    public com.evdevel.ui.AbstractListItem GetUpdateProject() {
        createActions();
        // Returns the project update task, which is stored in hideAction.
        return hideAction;
    }

    /**
     * @return View my links action
     */
    public com.evdevel.ui.AbstractListItem GetViewMyLinksAction() {
        createActions();
        return newLinkAction;
    }

    /**
     * @return view search engine stats action
     */
    public com.evdevel.ui.AbstractListItem GetViewSearchEngineStats() {
        createActions();
        // Returns the search engine stats task, which is stored in checkSelectedAction.
        return checkSelectedAction;
    }

    /**
     * Shows the assistant dialog with the main tasks grouped by topic.
     */
    public void ShowAssistant() {

        // Returns without doing anything when the assistant is disabled.
        if (!isUiEnabled())
            return;

        createActions();

        // A new dialog and new groups are built on each call, while the task objects are shared
        // across calls.
        StyleGroup linkPopularityPanel = new StyleGroup(GetSimpleResource("link.popularity"));
        linkPopularityPanel.addStyle(newLinkAction);
        linkPopularityPanel.addStyle(analyzeLinkEvolutionAction);
        linkPopularityPanel.addStyle(analyzeLinkTextsAction);
        linkPopularityPanel.addStyle(compareLinkPopularityAction);
        linkPopularityPanel.addStyle(checkSelectedAction);

        StyleGroup linkCampaignPanel = new StyleGroup(GetSimpleResource("link.campaign"));
        linkCampaignPanel.addStyle(findLinkPartnersAction);
        linkCampaignPanel.addStyle(addReferrersAction);
        linkCampaignPanel.addStyle(primaryPanel);
        linkCampaignPanel.addStyle(generateLinkPagesAction);
        linkCampaignPanel.addStyle(groupAction);

        StyleGroup updateAndReportingPanel = new StyleGroup(GetSimpleResource("update.and.reporting"));
        updateAndReportingPanel.addStyle(hideAction);
        updateAndReportingPanel.addStyle(updateMultipleProjectsAction);
        updateAndReportingPanel.addStyle(generateMultipleReportsAction);
        updateAndReportingPanel.addStyle(newReportAction2);
        updateAndReportingPanel.addStyle(newSchedulerAction);

        ImageIcon rocketIcon = GetImageIcon("com/evdevel/linkmanager/ui/dialog-assistant.png");
        ImageIcon infoIcon = GetImageIcon("com/evdevel/linkmanager/ui/info.png");

        final QuickLaunchDialog assistant = new QuickLaunchDialog(GetFrame(), rocketIcon, infoIcon);

        assistant.AddCategory(linkPopularityPanel);
        assistant.AddCategory(linkCampaignPanel);
        assistant.AddCategory(updateAndReportingPanel);
        // These four tasks are added directly to the dialog, outside any topic group.
        assistant.AddTopAction(aboutAction);
        assistant.AddTopAction(secondaryPanel2);
        assistant.AddTopAction(backupAction);
        assistant.AddTopAction(optionsAction);

        // The dialog is built on the calling thread but always shown on the event dispatch thread.
        if (EventQueue.isDispatchThread()) {
            assistant.ShowDialog();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    assistant.ShowDialog();
                }
            });
        }
    }

/* Another revision (a field no part reads; its type stands nowhere):
	ViewSelector viewSelector;
*/

	public static String GetSimpleResource(String resource) {
		return Message.Arg(AbstractApplication.GetResourceBundle(), resource);
	}

	/**
	 * getSystemResource resolves the path through the system class loader, so the image must be on
	 * the application class path.
	 */
	public static ImageIcon GetImageIcon(String resource) {
		return new ImageIcon(ClassLoader.getSystemResource(resource));
	}

	/**
	 * Builds a flat, borderless help button that opens context help when clicked. It is set
	 * non-focusable so that clicking it does not take focus away from the field the help is meant
	 * for.
	 */
	public JButton GetContextHelpButton() {

		JButton contextHelp = new JButton(GetImageIcon("com/evdevel/ui/help16.png")); //$NON-NLS-1$
		contextHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		contextHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		});
		contextHelp.setFocusable(false);
		contextHelp.setToolTipText(GetSimpleResource("dynamic.help")); //$NON-NLS-1$
		contextHelp.setMargin(new Insets(0, 0, 0, 0));
		contextHelp.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 3));
		contextHelp.setContentAreaFilled(false);
		return contextHelp;
	}
	class ManageCategoriesAction extends AbstractAction {

		public ManageCategoriesAction() {
			super();
			putValue(NAME, Message.Arg(Application.GetResourceBundle(),
					"manage.categories")); //$NON-NLS-1$
		}

		/**
		 * Requires right 5. Project data is read on a GroupThread, and the dialog is then built and
		 * shown back on the event thread through invokeLater.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (!AbstractApplication.HasRight(5)) {
				showNoRightsWarning();
				return;
			}

			// load the categories off the event thread
			new GroupThread() {
				@Override
				public void run() {

					// get categories
					final Vector categories = GetProject().getProjectData()
							.getCategories();

					// open the Manage Categories dialog
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							CategoryManagerDialog dialog = new CategoryManagerDialog(
									categories, GetProject());
							dialog.showDialog();
						}
					});

				}
			}.start();

		}

/* Another revision of the code next to it:
public ManageCategoriesAction()
		{
			putValue(Action.NAME, Message.Arg(
					Application.GetResourceBundle(), "manage.categories"));
		}
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
		{
			if (!AbstractApplication.HasRight(5))
			{
				showNoRightsMessage();
				return;
			}
			// The categories are read on a background thread so the UI does not stall. The dialog
			// is built on the event dispatch thread because it is a Swing component.
			GroupThread bp = new GroupThread()
			{
				@Override
				public void run()
				{
					final Vector cat = ((ProjectDefaults) getProject()
							.getDefaults()).getCategories();
					javax.swing.SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							com.evdevel.linkmanager.ui.categories.CategoryManagerDialog dlg = new com.evdevel.linkmanager.ui.categories.CategoryManagerDialog(
									cat, getProject());
							dlg.display();
						}
					});
				}
			};
			bp.start();
		}
*/
}
	
	/**
	 * Runs the update action directly with a null event. actionPerformed never reads the event, so
	 * this is the same as choosing the menu item.
	 */
	public void StartUpdate() {
		new UpdateMenuAction().actionPerformed(null);
	}
	
	/**
	 * Shows the new-version notice at most once per suppression window. The stored value is a day
	 * number before which the dialog stays hidden. A value of 0 means no suppression was ever
	 * stored.
	 */
	public static void ShowNewVersionDialog(String ver){
		
		JulianDay du = new JulianDay();
		int date = du.GetJulianDay();
				
		ApplicationBase2 store = Application.GetApplicationStorage();
		int nextDate = store.getInt("UserInterface.ShowNewVersionDate", 0); //$NON-NLS-1$
		// The dialog stays hidden while today's day number is not past the stored value. For
		// example, with a stored value of 1010 it stays hidden through day 1010 and is shown again
		// from day 1011.
		if (nextDate != 0 && nextDate >= date) 
			return;
		// Becomes true only for a licensed copy whose maintenance has expired. In that case the
		// later block about the companion product is skipped.
		boolean renewLicense = false;
		String renewReason = null;
		
		// Trial copies get their own message (newapp.msg3). Licensed copies get a message about
		// maintenance, with the expiration date filled in as argument 0.
		if(!LicenseManager.isTrial()){
			Object[] objs = new Object[1];
			String dateStr = Application.GetDateFormatter().format(new JulianDay(LicenseManager.getMaintenanceExpiration()).GetGregorianDate());
			objs[0] = dateStr;
			if( LicenseManager.isMaintenanceExpired()){
				renewReason = Message.Arg(resourceBundle, "newapp.msg2", objs); //$NON-NLS-1$
				renewLicense = true;
			} else{
				renewReason = Message.Arg(resourceBundle, "newapp.msg1", objs); //$NON-NLS-1$
			}
		}else{
			renewReason = Message.Arg(resourceBundle, "newapp.msg3");//$NON-NLS-1$
		}
		
		JLabel msgLabel = new JLabel("<html><b>"+Message.Arg(resourceBundle, "newapp.msg",ver)+"</b></html>");//$NON-NLS-1$ //$NON-NLS-2$
		String title = Message.Arg(resourceBundle,"newapp.title"); //$NON-NLS-1$
		
		JLabel reasonLabel = new JLabel( "<html>"+ renewReason + "</html>");//$NON-NLS-1$ //$NON-NLS-2$
		
		JLabel linkLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"download.now",ver)); //$NON-NLS-1$
		linkLabel.setForeground(Color.blue.darker());
		linkLabel.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(linkLabel, Application.GetBrowserOpener(), "http://www.product-home.example/download.html")); //$NON-NLS-1$

		JCheckBox doNotShowAgainCheckBox = new JCheckBox(Message.Arg(resourceBundle,"do.not.show.again")); //$NON-NLS-1$ 
		doNotShowAgainCheckBox.setFocusable(false);
		
		JLabel renewLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"maintenance.purchase")); //$NON-NLS-1$
		renewLabel.setForeground(Color.blue.darker());
		renewLabel.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(renewLabel, Application.GetBrowserOpener(), RegistrationDialog.getMaintenancePurchaseUrl()));
		
		JLabel whatNewLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"whats.new",ver)); //$NON-NLS-1$
		whatNewLabel.setForeground(Color.blue.darker());
		whatNewLabel.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(whatNewLabel, Application.GetBrowserOpener(), "http://www.product-home.example/version-history.html")); //$NON-NLS-1$
		
		ImageIcon image = new ImageIcon (ClassLoader.getSystemResource("com/evdevel/registration/step4alm.png")); //$NON-NLS-1$
		
		JLabel imageLable = new JLabel(image);
		imageLable.setBorder(BorderFactory.createLineBorder(Color.black));
		final MessageDialog messageDialog = new MessageDialog(GetFrame(), title, true);
		JButton closeButton = new JButton(GetSimpleResource("button.close"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				messageDialog.setVisible(false);
			}
		});
		
		JButton helpButton = new JButton(helpLabel);
		
		JPanel pButtons = new JPanel(new BorderLayout());
		pButtons.add(helpButton, BorderLayout.WEST);
		pButtons.add(closeButton, BorderLayout.EAST);
		
		Color lineColor = new JSeparator().getForeground();
		pButtons.setBorder(BorderFactory.createCompoundBorder(BorderFactory
						.createMatteBorder(1, 0, 0, 0, lineColor), 
						BorderFactory.createEmptyBorder(3, 5, 3, 5)));
		

		JPanel opPanel = (JPanel) messageDialog.getContentPane();
		String source = BorderLayout.SOUTH;
		opPanel.setLayout(new BorderLayout());
		opPanel.add(pButtons, source);
		// set center panel
		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(imageLable, BorderLayout.NORTH);
		mainPanel.add(wrapper, BorderLayout.WEST);

		JPanel msgPanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridx = 0;
		c.gridy = 0;

		c.insets = new Insets(0, 15, 3, 3);

		msgPanel.add(Box.createVerticalStrut(10), c);
		c.gridy++;
		msgPanel.add(msgLabel, c);
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		c.gridy++;
		c.insets = new Insets(0, 30, 3, 3);
		msgPanel.add(linkLabel, c);
		c.gridy++;
		msgPanel.add( whatNewLabel, c);
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		
		// Every row below advances gridy before it is added, so each link takes its own row in the
		// single column. Which links appear depends on whether the copy is a trial, whether
		// maintenance has expired, and whether the edition is the top one.
		if( !LicenseManager.isTrial()){
			if( LicenseManager.isMaintenanceExpired()){
				JLabel reasonText = new JLabel(Message.Arg(Application.GetResourceBundle(),"why.renew")); //$NON-NLS-1$
				reasonText.setForeground(Color.blue.darker());
				reasonText.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(reasonText, Application.GetBrowserOpener(), RegistrationDialog.whyRenewUrl));
				c.gridy++;
				msgPanel.add(reasonText, c);
				c.gridy++;
				msgPanel.add(renewLabel, c);
				JLabel maintLink = new JLabel(Message.Arg(Application.GetResourceBundle(),"about.maintenance")); //$NON-NLS-1$
				maintLink.setForeground(Color.blue.darker());
				maintLink.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(maintLink, Application.GetBrowserOpener(), RegistrationDialog.aboutMaintenanceUrl));
				c.gridy++;
				msgPanel.add(maintLink,c );
			}else{
				if( !LicenseManager.isTopEdition() )
				{
					JLabel upgradeLabel = new JLabel(Message.Arg(Application.GetResourceBundle(),"upgrade.my.license"));//$NON-NLS-1$
					upgradeLabel.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(upgradeLabel, Application.GetBrowserOpener(), "http://www.product-home.example/upgrade.html")); //$NON-NLS-1$
					c.gridy++;
					msgPanel.add(upgradeLabel, c);
					
					JLabel diffLink = new JLabel(Message.Arg(Application.GetResourceBundle(),"version.dif")); //$NON-NLS-1$
					diffLink.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(diffLink, Application.GetBrowserOpener(), "http://www.product-home.example/feats-list.html")); //$NON-NLS-1$
					c.gridy++;
					msgPanel.add(diffLink, c );
				}
			}
		}else{
			JLabel purchase = new JLabel(Message.Arg(Application.GetResourceBundle(),"app.purchase")); //$NON-NLS-1$
			purchase.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(purchase, Application.GetBrowserOpener(), RegistrationDialog.purchaseUrl));
			c.gridy++;
			msgPanel.add(purchase, c);
			JLabel purchase2 = new JLabel(Message.Arg(Application.GetResourceBundle(),"why.purchase")); //$NON-NLS-1$
			purchase2.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(purchase2, Application.GetBrowserOpener(), "http://www.product-home.example/testimonials.html")); //$NON-NLS-1$
			c.gridy++;
			msgPanel.add(purchase2, c);
			JLabel purchase3 = new JLabel(Message.Arg(Application.GetResourceBundle(),"lic.policy")); //$NON-NLS-1$
			purchase3.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(purchase3, Application.GetBrowserOpener(), "http://www.product-home.example/licenses.html")); //$NON-NLS-1$ 
			c.gridy++;
			msgPanel.add(purchase3, c);
		}
		
		//add link to faqs
		JLabel faq = new JLabel(Message.Arg(Application.GetResourceBundle(),"faq")); //$NON-NLS-1$
		faq.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(faq, Application.GetBrowserOpener(), "http://www.product-home.example/faqs.html")); //$NON-NLS-1$
		c.gridy++;
		msgPanel.add(faq, c );
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		// The glue row takes all the extra vertical space (weighty 1, fill BOTH). This keeps the
		// rows above at the top and the rows below at the bottom when the dialog is taller than
		// needed.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		msgPanel.add(Box.createVerticalGlue(), c);
		
		// Resets fill, insets and weight after the glue row, so the later rows do not stretch
		// vertically and go back to the outer 15-pixel indent.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 15, 3, 3);
		c.weighty = 0;
		if( !LicenseManager.isTrial())
		{
			c.gridy++;
			msgPanel.add(reasonLabel, c);
		}
		
		if( !renewLicense ){
			c.gridy++;
			msgPanel.add(Box.createVerticalStrut(5), c);
			JLabel awrMessageLabel = new JLabel(wrapHtml(Message.Arg(Application.GetResourceBundle(),"awr.text"))); //$NON-NLS-1$ 
			c.gridy++;
			msgPanel.add(awrMessageLabel, c);
			JLabel clickHere = new JLabel(wrapHtml(Message.Arg(Application.GetResourceBundle(),"click.details"))); //$NON-NLS-1$
			clickHere.addMouseListener(new com.evdevel.util.HyperlinkMouseHandler(clickHere, Application.GetBrowserOpener(), "http://www.companion-product.example")); //$NON-NLS-1$
			c.gridy++;
			msgPanel.add(clickHere, c);
		}
		
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);

		c.gridy++;
		doNotShowAgainCheckBox.setBorder(BorderFactory.createEmptyBorder());
		msgPanel.add(doNotShowAgainCheckBox, c);
		
		c.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), c);
		
		mainPanel.add(msgPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		opPanel.add(mainPanel, BorderLayout.CENTER);

		// pack is called first so the height fits the content; the width is then fixed. Outside
		// macOS the width is 550 instead of 500 and 10 pixels of height are added. For example, a
		// packed height of 400 becomes 500 by 400 on macOS and 550 by 410 elsewhere.
		messageDialog.pack();
		int w = 500; 
		int h = messageDialog.getHeight();
		if( !OsDetector.isMac()){
			w = 550;
			h += 10;
		}
		messageDialog.setSize(w ,h);
		messageDialog.setLocationRelativeTo(GetFrame());
		// The dialog is modal, so this call blocks until it is closed, and only then is the
		// checkbox state read below.
		messageDialog.setVisible(true);
		
		// Ticking the checkbox hides the dialog for ten more days. For example, if it is shown on
		// day 1000, the stored value becomes 1010 and the dialog next appears on day 1011.
		if(doNotShowAgainCheckBox.isSelected())
			store.setInt("UserInterface.ShowNewVersionDate", date + 10); //$NON-NLS-1$
	}
	
	/**
	 * Requires right 5. The list order below is the order in which report types are offered in the
	 * chooser.
	 */
	/**
	 * A new link report template of the given kind (the report type chosen in the chooser).
	 */
	private static com.evdevel.linkmanager.report.Report newReportTemplate(int kind) {
		com.evdevel.linkmanager.report.Report report = new com.evdevel.linkmanager.report.Report();
		report.setTemplateKind(kind);
		return report;
	}

	private void createReport() {
		if (!AbstractApplication.HasRight(5)) {
			showNoRightsWarning();
			return;
		}
		Vector reportItems = new Vector();
		
		// se2, simple
		reportItems.add(new ReportTypeItem(Message.Arg(Application
				.GetResourceBundle(), "se2.simple"), //$NON-NLS-1$
				Message.Arg(Application.GetResourceBundle(), "se2.simple.desc"), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se2-th.png")), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se2-large.png"))) {//$NON-NLS-1$
			@Override
			public com.evdevel.settings2.AbstractReportTemplate createOptions() {
				// Both search-engine reports use Report type 2 and differ only by variant: 0 here
				// and 1 for the se1 item.
				com.evdevel.linkmanager.report.Report report = newReportTemplate(2);
				report.setVariant(0);
				return report;
			}
		});
		
		// verified referrers
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "verified.referrers"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"verified.referrers.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						return newReportTemplate(1);
					}
				});
		// link text simple
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "link.text.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"link.text.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/lt-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/lt-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						return newReportTemplate(3);
					}
				});
		// refered by SE simple
		reportItems
				.add(new ReportTypeItem(
						Message.Arg(Application.GetResourceBundle(),
								"ref.by.se.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"ref.by.se.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-by-se-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-by-se-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						return newReportTemplate(7);
					}
					
				});
		// link text overview
		reportItems
							.add(new ReportTypeItem(Message.Arg(Application
									.GetResourceBundle(), "link.text.ovr.simple"), //$NON-NLS-1$
									Message.Arg(Application.GetResourceBundle(),
											"link.text.ovr.simple.desc"), //$NON-NLS-1$
									new ImageIcon(
											ClassLoader
													.getSystemResource("com/evdevel/linkmanager/ui/lt-ovr-th.png")), //$NON-NLS-1$
									new ImageIcon(
											ClassLoader
													.getSystemResource("com/evdevel/linkmanager/ui/lt-ovr-large.png"))) {//$NON-NLS-1$
								@Override
								public com.evdevel.settings2.AbstractReportTemplate createOptions() {
									return newReportTemplate(5);
								}
							});
		// verified referrers, advanced
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "verified.referrers.adv"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"verified.referrers.adv.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						// The two advanced referrer reports both use type 1. They differ only by
						// path mode, 2 here and 3 in the second variant.
						com.evdevel.linkmanager.report.Report repOpt = newReportTemplate(1);
						repOpt.setAdvanced(true);
						repOpt.setPathMode(2);
						return repOpt; 
					}
				});
		
		// verified referrers, advanced (second variant)
				reportItems
						.add(new ReportTypeItem(Message.Arg(Application.GetResourceBundle(),
								"verified.referrers.adv1"), //$NON-NLS-1$
								Message.Arg(Application.GetResourceBundle(),
										"verified.referrers.adv1.desc"), //$NON-NLS-1$
								new ImageIcon(
										ClassLoader
												.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv1-th.png")), //$NON-NLS-1$
								new ImageIcon(
										ClassLoader
												.getSystemResource("com/evdevel/linkmanager/ui/referrers-adv1-large.png"))) {//$NON-NLS-1$
							@Override
							public com.evdevel.settings2.AbstractReportTemplate createOptions() {
								com.evdevel.linkmanager.report.Report repOpt = newReportTemplate(1);
								repOpt.setAdvanced(true);
								repOpt.setPathMode(3);
								return repOpt; 
							}
						});			
		// domains info simple
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "domains.info.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"domains.info.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/domains-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/domains-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						return newReportTemplate(6);
					}
				});
		// referrer information simple
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "ref.info.simple"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"ref.info.simple.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-info-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/ref-info-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						return newReportTemplate(8);
					}
				});
		//possible referrers simple 
		reportItems
				.add(new ReportTypeItem(Message.Arg(Application
						.GetResourceBundle(), "possible.referrers"), //$NON-NLS-1$
						Message.Arg(Application.GetResourceBundle(),
								"possible.referrers.desc"), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/unverified-th.png")), //$NON-NLS-1$
						new ImageIcon(
								ClassLoader
										.getSystemResource("com/evdevel/linkmanager/ui/unverified-large.png"))) {//$NON-NLS-1$
					@Override
					public com.evdevel.settings2.AbstractReportTemplate createOptions() {
						return newReportTemplate(0);
					}
				});
		// se1, simple
		reportItems.add(new ReportTypeItem(Message.Arg(Application
				.GetResourceBundle(), "se1.simple"), //$NON-NLS-1$
				Message.Arg(Application.GetResourceBundle(), "se1.simple.desc"), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se1-th.png")), //$NON-NLS-1$
				new ImageIcon(ClassLoader
						.getSystemResource("com/evdevel/linkmanager/ui/se1-large.png"))) {//$NON-NLS-1$
			@Override
			public com.evdevel.settings2.AbstractReportTemplate createOptions() {
				com.evdevel.linkmanager.report.Report report = newReportTemplate(2);
				report.setVariant(1);
				return report;
			}
		});
		
		// let the user choose a report type and a name
		ReportTypeChooser chooser = new ReportTypeChooser(reportItems);
		ReportTypeItem item = null;
		String name = null;
		// Reopens the type chooser each time the name prompt is cancelled. The method exits only
		// when the chooser itself returns no selection, and leaves the loop only once both a type
		// and a name have been given.
		while (true) {
			chooser.showDialog();
			item = chooser.getSelectedItem();
			if (item == null) {
				return;
			}
			
			name = askReportName();
			if (name != null) {
				break;
			}
		}

		// create report from selected type
		com.evdevel.linkmanager.report.Report report = (com.evdevel.linkmanager.report.Report) item.createOptions();
/* (The report-view columns of the other revisions: the link report template shows both its parts
   unless its column flags say otherwise, in one fixed order, and the link manager keeps no report
   scope, report preferences or report defaults to initialize it from):
		report.setPrimaryColumn(Report.DEFAULT_PRIMARY_COLUMN);
		report.setSecondaryColumn(Report.DEFAULT_SECONDARY_COLUMN);
		report.addColumn(Report.DEFAULT_PRIMARY_COLUMN);
		report.addColumn(Report.DEFAULT_SECONDARY_COLUMN);
		report.initialize(
				GetProject().getProjectData().getReportScope(),
				AbstractApplication.GetApplicationStorage().getReportPreferences(),
				GetProject()
						.getReportDefaults());
*/
		report.setTemplateName(name);
		report.setTitle(name);
		
		// add report to project: stored beside the project's other report templates
		ArrayList templates = new ArrayList();
		templates.add(report);
		AbstractApplication.GetApplicationStorage().saveReportTemplates(GetProject().getId(), templates);
	}


	/**
	 * Prompts until the user cancels (null) or enters a non-blank name not already used by a
	 * report in the current project. Each rejected entry shows a warning and recurses, so the call
	 * stack grows by one frame per rejected attempt.
	 */
	/**
	 * Whether one of the project's report templates already has the name.
	 */
	private boolean reportNameExists(String name) {
		ArrayList templates = GetProject().getReportTemplates();
		for (int i = 0; i < templates.size(); i++) {
			if (name.equals(((com.evdevel.ui.ReportUITemplate) templates.get(i)).GetName()))
				return true;
		}
		return false;
	}

	private String askReportName() {
		String name = JOptionPane.showInputDialog(GetFrame(),
				Message.Arg(Application.GetResourceBundle(), "new.report.name")); //$NON-NLS-1$

		// cancel has been pressed
		if (name == null) {
			return null;
		}

		// check empty name
		if (name.trim().length() == 0) {
			JOptionPane.showMessageDialog(GetFrame(), Message
					.Arg(Application
					.GetResourceBundle(), "name.not.empty"), Message
					.Arg(Application.GetResourceBundle(),
							"warning"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
			return askReportName();
		}
		
		// check if the name already exists
		if (reportNameExists(name) == true) {
			JOptionPane.showMessageDialog(GetFrame(), Message.Arg(
					Application.GetResourceBundle(), "duplicate.name"), //$NON-NLS-1$
					Message.Arg(
					Application.GetResourceBundle(),
					"warning"), //$NON-NLS-1$
					JOptionPane.WARNING_MESSAGE);
			return askReportName();
		}

		// Returns the trimmed text, so "  Links  " becomes the report name "Links". Empty or blank
		// input never reaches this point.
		return name.trim();
	}
	private static final String					HOME_PAGE_URL					= "http://www.product.example";




	public static final String					DEFAULT_TEXT					= "";
	private com.evdevel.ui.layout.ReportLayout currentLayout;

	class NewProjectAction extends AbstractAction
	{
		public NewProjectAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "new.project") + "...");
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "new.project") + "...");
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader
					.getSystemResource("com/evdevel/linkmanager/ui/newprj24.png")));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowNewProjectStepByStep(false);
		}

/* Another revision of the code next to it:
public NewProjectAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "new.project") + "...");
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "new.project") + "...");
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/linkmanager/ui/newprj24.png")));
            // Ctrl+N opens the new-project wizard; the false argument is passed through to
            // ShowNewProjectStepByStep.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));
        }
*/
}

	/**
	 * true shows the resume look. false restores the refresh icon and copies the tooltip and name
	 * from checkLinksForcedAction, so that action must be created before this is called.
	 */
	private void setUpdateButtonsState(boolean isResume)
	{
		if (isResume)
		{
			refreshButton.setIcon(ResourceIcons.iconResume);
			menuItem.setIcon(ResourceIcons.iconResume16);
			refreshButton.setToolTipText(Message.Arg(Application.GetResourceBundle(),
					"resume.update"));
			menuItem.setToolTipText(Message.Arg(Application.GetResourceBundle(), "resume.update"));
			menuItem.setText(Message.Arg(Application.GetResourceBundle(), "resume"));
		}
		else
		{
			refreshButton.setIcon(GetImageIcon("com/evdevel/ui/images/reload.png"));
			menuItem.setIcon(GetImageIcon("com/evdevel/ui/images/reload.png"));
			refreshButton.setToolTipText((String) checkLinksForcedAction
					.getValue(Action.SHORT_DESCRIPTION));
			menuItem.setToolTipText((String) checkLinksForcedAction.getValue(Action.SHORT_DESCRIPTION));
			menuItem.setText((String) checkLinksForcedAction.getValue(Action.NAME));
		}
	}

	protected boolean isRestricted()
	{
		return !LicenseManager.isProVersion();
	}

	protected boolean checkFeatureAccess()
	{
		// The message is shown on every denied check, and the validity is read a second time for
		// the return value.
		if (!LicenseManager.isLicenseValid())
			DisplayFeatureNotAvailableMessage();
		return LicenseManager.isLicenseValid();
	}

	public static void ShowErrorReport(Project p, UserInterface ui, boolean showDialog)
	{
		// A null event is passed because the report action runs directly, not from a UI event.
		new ErrorReportDialog(p, ui, showDialog).getReportAction().actionPerformed(
				null);
	}

	public void ShowTrialDialog()
	{
		new TrialAction(true).actionPerformed(null);
	}

	public void ShowProxyManager()
	{
		new com.evdevel.ui.ProxyManager(
				AbstractApplication.GetApplicationStorage().getProxiesSorted()).Show();
	}

	private void addLayoutMenu(JMenu menu)
	{
		currentLayout = com.evdevel.ui.layout.ReportLayout.DEFAULT;
		layoutMenu = new JMenu(Message.Arg(AbstractApplication.GetResourceBundle(),
				"menu.layout"));
		applyMenuMargin(layoutMenu);
		layoutMenu.setIcon(transparentIcon);
		menu.add(layoutMenu);
		rebuildLayoutMenu();
	}

	/**
	 * Clears and refills the menu each time so saved layouts added or removed elsewhere appear.
	 * DEFAULT is always listed first.
	 */
	private void rebuildLayoutMenu()
	{
		layoutMenu.removeAll();
		JMenuItem manageLayout = new JMenuItem(Message.Arg(
				AbstractApplication.GetResourceBundle(), "layout.manager"));
		manageLayout.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				Vector layoutList = AbstractApplication.GetApplicationStorage().getLayouts();
				new com.evdevel.ui.layout.LayoutManager(layoutList, projectReports);
				// Rebuilt after the manager dialog so renamed or deleted layouts are reflected.
				rebuildLayoutMenu();
			}
		});
		layoutMenu.add(manageLayout);
		layoutMenu.addSeparator();
		Action action = null;
		Vector layoutList = AbstractApplication.GetApplicationStorage().getLayouts();
		Vector defLayoutList = new Vector();
		defLayoutList.add(com.evdevel.ui.layout.ReportLayout.DEFAULT);
		defLayoutList.addAll(layoutList);
		for (int i = 0; i < defLayoutList.size(); ++i)
		{
			com.evdevel.ui.layout.ReportLayout layout = (com.evdevel.ui.layout.ReportLayout) defLayoutList
					.get(i);
			JCheckBoxMenuItem layoutItem = new JCheckBoxMenuItem(layout.getName());
			layoutItem.addActionListener(action = createLayoutAction(layout));
			// Selection goes by layout name, not by identity, so a layout reloaded from storage
			// still shows as checked.
			if (currentLayout != null && layout.getName().equals(currentLayout.getName()))
				layoutItem.setSelected(true);
			else
				layoutItem.setSelected(false);
			layoutMenu.add(layoutItem);
		}
	}

	private Action createLayoutAction(com.evdevel.ui.layout.ReportLayout layout)
	{
		return new LayoutSelectAction(layout);
	}

	/**
	 * Swing components may only be touched on the event dispatch thread. A call from any other
	 * thread is queued with invokeLater, so it runs later, not before this method returns.
	 */
	private void switchLayout(final com.evdevel.ui.layout.ReportLayout layout)
	{
		if (java.awt.EventQueue.isDispatchThread())
			applyLayout(layout);
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					applyLayout(layout);
				}
			});
		}
	}

	/**
	 * Rebuilds the report tabs for the chosen layout. helpVisible stays true while tabs are
	 * removed and re-added and drops back to false before the selection is restored. The report
	 * marked current is found by title first, so it can be reselected after the rebuild.
	 */
	private void applyLayout(com.evdevel.ui.layout.ReportLayout layout)
	{
		currentLayout = layout;
		helpVisible = true;
		Vector rpt = projectReports;
		if (currentReport != null)
		{
			RemoveReportFromUI(currentReport);
		}
		// The progress report is removed together with the others, so it never remains as a stray
		// tab after a layout change.
		RemoveReportFromUI(ProgressIndicator.getReport(GetProject()));
		String selectedReportName = null;
		for (int i = 0; i < rpt.size(); ++i)
		{
			AbstractSettingsPanel rep = (AbstractSettingsPanel) rpt.get(i);
			if (rep.isActive())
			{
				selectedReportName = rep.getTitleKey();
				break;
			}
		}
		int indexSelectedComp = -1;
		// Every report is removed first and only those whose type the layout includes are added
		// back. This keeps the tab order the same as the project's report order.
		for (int i = 0; i < rpt.size(); ++i)
		{
			AbstractSettingsPanel rep = (AbstractSettingsPanel) rpt.get(i);
			RemoveReportFromUI(rep);
			if (currentLayout.containsReport(rep.getOrder()))
				AddReportToUI(rep);
		}
		helpVisible = false;
		if (selectedReportName != null)
			for (int i = 0; i < tabbedPane.getTabCount(); ++i)
			{
				String tabName = tabbedPane.getTitleAt(i);
				// The match is a prefix test because a tab title can carry extra text after the
				// report title.
				if (tabName.startsWith(selectedReportName))
				{
					indexSelectedComp = i;
					break;
				}
			}

		if (tabChangeListener != null)
		{
			// If no tab matched, the listener is called directly. The selected index may not
			// change in that case, so no change event would fire and the dependent panels would
			// not refresh.
			if (indexSelectedComp == -1)
				tabChangeListener.stateChanged(new ChangeEvent(tabbedPane));
			else
				tabbedPane.setSelectedIndex(indexSelectedComp);
		}
		else if (indexSelectedComp != -1)
			tabbedPane.setSelectedIndex(indexSelectedComp);

		// Force update of the selected component in the left panel
		int index = tabbedPane.getSelectedIndex();
		if (index != -1)
		{
			// Tab index i is used as an index into reportList, so both must hold the reports in
			// the same order.
			SetLeftComponent(((AbstractSettingsPanel) reportList.get(index))
					.getMainPanel());
		}
		// Rebuilt last so the checked item follows the new currentLayout.
		rebuildLayoutMenu();
	}

	/**
	 * Nothing is written while no layout has been chosen.
	 */
	private void saveLastLayout()
	{
		if (currentLayout == null)
			return;
		AbstractApplication.GetApplicationStorage().setString("LastSelectedLayout",
				currentLayout.getName());
	}

	/**
	 * The default layout needs no switch. A saved name that no longer matches any stored layout is
	 * silently ignored.
	 */
	public void LoadLastLayout()
	{
		String lastLayoutName = AbstractApplication.GetApplicationStorage().getString(
				"LastSelectedLayout", com.evdevel.ui.layout.ReportLayout.DEFAULT.getName());
		if (lastLayoutName.equals(com.evdevel.ui.layout.ReportLayout.DEFAULT.getName()))
			return;
		com.evdevel.ui.layout.ReportLayout layout = null;
		Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
		for (int i = 0; i < layouts.size(); ++i)
		{
			com.evdevel.ui.layout.ReportLayout candidate = (com.evdevel.ui.layout.ReportLayout) layouts
					.get(i);
			if (candidate.getName().equals(lastLayoutName))
			{
				layout = candidate;
				break;
			}
		}
		if (layout != null)
			switchLayout(layout);
	}

	/**
	 * -1 means "no id" for either the project or the multi-update. A multi-update event gets only
	 * the multi-update log. A standalone project update gets only the project log. Every other
	 * event gets both logs, with the multi id taken from the ProjectUpdateEvent.
	 */
	@Override
	public AbstractAction[] GetLogEvents(com.evdevel.db.TaskStatus event)
	{
		AbstractAction[] actions = null;
		if (event instanceof com.evdevel.db.ProjectListItem)
		{
			actions = new AbstractAction[1];
			actions[0] = new LogEventAction(-1, event.getStartTime(), Message
					.Arg("multi.update.log"));
		}
		else if (event instanceof com.evdevel.db.TaskProgress
				&& ((com.evdevel.db.TaskProgress) event).getActualStartTime() == -1)
		{
			actions = new AbstractAction[1];
			actions[0] = new LogEventAction(event.getStartTime(), -1, Message
					.Arg("prj.update.log"));
		}
		else
		{
			actions = new AbstractAction[2];
			actions[0] = new LogEventAction(event.getStartTime(), -1, Message
					.Arg("prj.update.log"));
			actions[1] = new LogEventAction(-1, ((com.evdevel.db.TaskProgress) event)
					.getActualStartTime(), Message.Arg("multi.update.log"));
		}
		return actions;
	}
	class LogEventAction extends AbstractAction
	{
		private long	projectId;
		private long	multiId;

		public LogEventAction()
		{
			this(-1, -1, Message.Arg(resourceBundle, "events.viewer.title"));
		}

		/**
		 * Only the general viewer, with both ids at -1, gets the logger icons. Entries built from
		 * a log event show text only.
		 */
		public LogEventAction(long pId, long mId, String title)
		{
			super();
			projectId = pId;
			multiId = mId;
			putValue(Action.NAME, title);
			if (pId == -1 && mId == -1)
			{
				URL iconURL24 = ClassLoader.getSystemResource("com/evdevel/ui/logger24x24.png");
				putValue(Action.SMALL_ICON, new ImageIcon(iconURL24));
				URL iconURL16 = ClassLoader.getSystemResource("com/evdevel/ui/logger16x16.png");
				putValue("TINY_ICON", new ImageIcon(iconURL16));
			}
			putValue(Action.SHORT_DESCRIPTION, title);
		}

		public void actionPerformed(ActionEvent arg0)
		{
			com.evdevel.userlogger.LoggerDialog eventsViewer = new com.evdevel.userlogger.LoggerDialog(GetFrame(),
					getHelpDialog(), false, projectId, multiId);
			eventsViewer.SetProjectName(GetProject().getName());
			eventsViewer.Show();
		}
}

	/**
	 * updateState acts as the update flag: 0 means up to date, anything else means an update is
	 * available. It is set before the queued refresh runs, so the button shows the new state.
	 */
	@Override
	public void SetUpdateAvailableUI(final String SpecifiedPageLink, final boolean ShowTooltip)
	{
		updateState = 1;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refreshUpdateStatusButton();
				if (ShowTooltip)
					ShowAppUpdateTooltip();
			}
		});
	}

	public void ShowAppUpdateTooltip()
	{
		// The balloon needs an on-screen anchor, so nothing is shown while the button is hidden.
		if (updateButton.isShowing())
		{
			net.java.balloontip.utils.TimingUtils.showTimedBalloon(new net.java.balloontip.BalloonTip(updateButton, Message.Arg("latest.update.tooltip")), 20000);
		}
	}

	/**
	 * The flag comes from whether a patch URL is stored in the preferences. The button is created
	 * lazily here and again in refreshUpdateStatusButton, so the order of these calls does not
	 * matter.
	 */
	private void initUpdateStatus()
	{
		String url = AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null);
		if (url == null)
			updateState = 0;
		else
			updateState = 1;
		if (updateButton == null)
			createUpdateButton();
		refreshUpdateStatusButton();
	}

	protected void createUpdateButton()
	{
		updateButton = new JButton();
		updateButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateButton.setMargin(new Insets(1, 1, 1, 1));
		updateButton.setContentAreaFilled(false);
		updateButton.setBorder(javax.swing.BorderFactory.createEmptyBorder());
		updateButton.setFocusable(false);
		updateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Clicks do nothing while the application is up to date. Otherwise the stored
				// patch URL is read again at click time, so a URL saved after startup is still
				// used.
				if (updateState != 0)
				{
					String url = "";

					url = AbstractApplication.getPreferences().get(AbstractApplication.GetPatchFileReg(""), null);

					PatchUpdater.applyPatch(url, "", null, true);
				}

			}
		});
	}

	private void refreshUpdateStatusButton()
	{
		if (updateButton == null)
			createUpdateButton();
		if (updateState == 0)
		{
			updateButton.setIcon(ResourceIcons.iconUpToDate);
			updateButton.setToolTipText(Message.Arg("app.updtodate"));
		}
		else
		{
			updateButton.setIcon(ResourceIcons.iconUpdateNeeded);
			updateButton.setToolTipText(Message.Arg("app.needsupdate"));
		}
	}

	static public void ShowLanguageWarning(String languageName)
	{
		JOptionPane
				.showMessageDialog(GetFrame(), Message.Arg(resourceBundle, "language.change"), Message
						.Arg(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
	}
	class TriggerTemplateAction extends AbstractAction
	{
		private com.evdevel.linkmanager.db.TriggerTemplateList	triggerTemplate;

		public TriggerTemplateAction()
		{
			putValue(Action.NAME, GetSimpleResource("trigger.template.title")
					+ "...");
			putValue(Action.SMALL_ICON, transparentIcon);
		}

		public void actionPerformed(ActionEvent evt)
		{
			// The license check comes before the rights check, so unlicensed users see the feature
			// message even when they also lack the right.
			if (!LicenseManager.isProVersion())
			{
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (!AbstractApplication.HasRight(5))
			{
				showNoRightsWarning();
				return;
			}
			// The project database is read directly; a failed read gives the dialog an empty list.
			try
			{
				triggerTemplate = GetProject().readTriggerTemplates();
			}
			catch (SQLite.Exception e)
			{
				triggerTemplate = null;
			}
			TriggerTemplateDialog ttd = new TriggerTemplateDialog(GetProject(),
					triggerTemplate);
			ttd.setVisible(true);
		}
}
	class AssistantAction extends AbstractAction
	{
		public AssistantAction()
		{
			putValue(Action.NAME, GetSimpleResource("assistant"));
			putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
			putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/linkmanager/ui/assistant.png"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowAssistant();
		}

/* Another revision of the code next to it:
public AssistantAction()
        {
            putValue(Action.NAME, GetSimpleResource("assistant"));
            putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
            putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/linkmanager/ui/assistant.png"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }
*/
}
	class MultipleUpdateAction extends AbstractAction
	{
		private UpdateOptions	updateOptions;

		public MultipleUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(),
					"upd.opt"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Defaults when nothing is stored: steps 1 and 2 on; OnlyCount, GetRank and step 3
			// off.
			UpdateOptions startUpdateOptions = new UpdateOptions(Application.GetApplicationStorage()
					.getBoolean("MultipleUpdateDialog.UpdateStep1", true),
					Application.GetApplicationStorage().getBoolean(
							"MultipleUpdateDialog.UpdateStep2", true), Application.GetApplicationStorage()
							.getBoolean("MultipleUpdateDialog.UpdateStep1.OnlyCount", false),
					Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
							false), Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep3",
							false));
			updateOptions = new UpdateDialog(
					startUpdateOptions, GetFrame()).showOptions();
			// A null result leaves the stored choices unchanged. The earlier updateOptions value
			// is still replaced by null, so the next getUpdateOptions call reloads from storage.
			if (updateOptions != null)
			{
				Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep1",
						updateOptions.isFullUpdate());
				Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep2",
						updateOptions.isStep1Update());
				Application.GetApplicationStorage().setBoolean(
						"MultipleUpdateDialog.UpdateStep1.OnlyCount", updateOptions.isVerifyLinks());
				Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
						updateOptions.isCalculateValue());
				Application.GetApplicationStorage().setBoolean("MultipleUpdateDialog.UpdateStep3",
						updateOptions.isRebuildReports());
			}
		}

		/**
		 * Built lazily from the stored choices with the same defaults as actionPerformed, so
		 * callers get options even if the dialog was never opened.
		 */
		public UpdateOptions getUpdateOptions()
		{
			if (updateOptions == null)
			{
				updateOptions = new UpdateOptions(Application.GetApplicationStorage()
						.getBoolean("MultipleUpdateDialog.UpdateStep1", true),
						Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep2",
								true), Application.GetApplicationStorage().getBoolean(
								"MultipleUpdateDialog.UpdateStep1.OnlyCount", false),
						Application.GetApplicationStorage().getBoolean("MultipleUpdateDialog.UpdateStep1.GetRank",
								false), Application.GetApplicationStorage().getBoolean(
								"MultipleUpdateDialog.UpdateStep3", false));
			}
			return updateOptions;
		}
}


    public static final String LAST_LAYOUT_KEY = LAST_SELECTED_LAYOUT_KEY;
    // Runs the queued projects one after another.
    class UpdateQueue {
        private String currentId;
        private Vector queue;
        private boolean requestPending;
        private boolean updateReady;
        private boolean saveRequested;
        private boolean firstPass;
        private UpdateOptions options;
        private int retries;

        /**
         * Rows without a project entry are skipped, so the queue may be empty. Each name is queued
         * in the order of the rows. The multiple-update flag is set here, before any project
         * starts.
         */
        public UpdateQueue(final com.evdevel.data.ProjectList result, final UpdateOptions options, final int retries) {
            this.requestPending = true;
            this.updateReady = true;
            this.saveRequested = false;
            this.firstPass = true;
            this.queue = new Vector();
            this.retries = retries;
            this.options = options;
            final ArrayList rows = result.GetProjects();
            Project.setMultipleUpdateRunning(true);
            for (final com.evdevel.resultset.ProjectListElement row : (ArrayList<com.evdevel.resultset.ProjectListElement>) rows) {
                final com.evdevel.project.ProjectInformation entry = row.GetProjectInformation();
                if (entry == null) {
                    continue;
                }
                this.queue.add(entry.GetProjectName());
            }
        }

        public void requestUpdate(final boolean saveRequested) {
            this.saveRequested = saveRequested;
            this.requestPending = true;
            this.startQueuedUpdate();
        }

        public void requestUpdateAfterSave(final boolean saveRequested) {
            this.saveRequested = saveRequested;
            this.updateReady = true;
            this.startQueuedUpdate();
        }

        /**
         * Starts the next project only when both flags are set: requestUpdate sets requestPending
         * and requestUpdateAfterSave sets updateReady. Both are cleared here, so a second start
         * cannot happen until both callbacks have arrived again. The constructor sets both flags
         * to true, so the first call from either method starts at once.
         */
        private void startQueuedUpdate() {
            if (this.requestPending && this.updateReady) {
                this.requestPending = false;
                this.updateReady = false;
                new GroupThread() {
                    @Override
                    public void run() {
                        // The wait is skipped on the first pass, so the first queued project
                        // starts at once. Later projects wait only when the caller asked for a
                        // save.
                        if (!UpdateQueue.this.firstPass && UpdateQueue.this.saveRequested) {
                            // Waits the given number of minutes, in 5 second steps.
                            try {
                                // The loop runs retries * 12 times at 5 seconds each, so retries =
                                // 3 gives 36 sleeps, or 180 seconds. When retries is 0 or less,
                                // the loop does not run and there is no delay.
                                for (int i = 0; i < UpdateQueue.this.retries * 12; ++i) {
                                    Thread.sleep(5000L);
                                    com.evdevel.project.ProjectUpdateTracker.logMultipleUpdate();
                                }
                            } catch (Exception ex) {}
                        }
                        // This flag must be cleared before processNextUpdate, or every later
                        // project would skip the delay.
                        UpdateQueue.this.firstPass = false;
                        UpdateQueue.this.processNextUpdate();
                    }
                }.start();
            }
        }

        /**
         * The project that just finished is removed before the next head is taken, so each name is
         * processed once. When the queue is empty, currentId stays null and the multiple-update
         * run ends here.
         */
        private void processNextUpdate() {
            if (this.currentId != null) {
                // Vector.remove(Object) removes only the first equal name. If a name was queued
                // twice, the copy further back stays in the queue and runs again later.
                this.queue.remove(this.currentId);
                this.currentId = null;
            }
            if (this.queue.size() > 0) {
                this.currentId = (String) this.queue.elementAt(0);
            }
            if (this.currentId == null) {
                Project.setMultipleUpdateRunning(false);
                UserInterface.this.StopMultipleUpdate();
                return;
            }
            // When a different project is open, the switch runs on a separate thread. That thread
            // polls once a second until the current project has no running tasks, then opens the
            // next one. This stops openProject from replacing a project while its tasks are still
            // running.
            if (!UserInterface.this.GetProject().getName().equals(this.currentId)) {
                new GroupThread() {
                    @Override
                    public void run() {
                        // The do-while always sleeps at least once, even when no tasks are
                        // running.
                        do {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                            }
                        } while (UserInterface.this.GetProject().getRunningTaskCount() > 0);
                        try {
                            UserInterface.this.GetProject().switchTo(UpdateQueue.this.currentId);
                        } catch (ConfigurationException ex) {
                            AbstractApplication.log(Level.INFO, "Could not open the queued project " + UpdateQueue.this.currentId, ex);
                        }
                        UpdateQueue.this.finishUpdate();
                    }
                }.start();
            }
            else {
                this.finishUpdate();
            }
        }

        private void finishUpdate() {
            // The flag is set again here because it applies to the newly opened project as well.
            Project.setMultipleUpdateRunning(true);
            final TaskMonitor taskMonitor = new TaskMonitor();
            // Progress is shown only when the run will generate (and so publish) the reports; the
            // link manager's options have no publish step of their own.
            taskMonitor.setSilent(!this.options.isGenerateRequested());
            // A busy project is waited on first, polling once a second, so the queued run below
            // starts from a finished state.
            while (UserInterface.this.GetProject().isBusy()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
            }
            // Finish notifications are turned off while more than one project remains, so only the
            // last project in the queue notifies.
            if (this.queue.size() > 1) {
                UserInterface.this.GetProject().setNotifyOnFinish(false);
            }
            // Only one run is made per project, on this thread. Update takes precedence over
            // generate, which also publishes the reports. When it ends the queue moves on.
            if (this.options.isUpdateRequested()) {
                UserInterface.this.GetProject().runUpdate(this.options, taskMonitor);
            }
            else if (this.options.isGenerateRequested()) {
                UserInterface.this.GetProject().startReportsRebuild(true, this.options, taskMonitor, true);
            }
            UserInterface.this.FinishedUpdatingCurrent(true);
            UserInterface.this.FinishedGeneratingCurrent(true);
        }

        /**
         * The queue and current name are cleared, but the flags and the multiple-update state are
         * left as they are. A later processNextUpdate then finds no name and ends the run.
         */
        public void clearQueue() {
            this.queue.removeAllElements();
            this.currentId = null;
        }
}
    class ScheduleAction extends AbstractAction {
        public ScheduleAction() {
            final URL systemResource = ClassLoader.getSystemResource("com/evdevel/ui/scheduler.png");
            this.putValue("SmallIcon", new ImageIcon(systemResource));
            final URL systemResource2 = ClassLoader.getSystemResource("com/evdevel/ui/scheduler-16x16.png");
            this.putValue("TINY_ICON", new ImageIcon(systemResource2));
            this.putValue("Name", Message.Arg(resourceBundle, "manage.sch"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "manage.sch"));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.DisplayScheduleDialog();
        }
}
    private class FtpBookAction extends AbstractAction {
        FtpBookAction() {
            this.putValue("Name", Message.Arg(UserInterface.resourceBundle, "ftpbook.button"));
            this.putValue("ShortDescription", Message.Arg(UserInterface.resourceBundle, "ftpbook.tooltip"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp24x24.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp16x16.png")));
            // Ctrl+Shift+F opens the FTP book.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            new com.evdevel.ui.FtpProfilesBookDialog(getHelpDialog()).showDialog(UserInterface.GetFrame());
        }
}
    private class AddressBookAction extends AbstractAction {
        AddressBookAction() {
            this.putValue("Name", Message.Arg(UserInterface.resourceBundle, "addressbook.button"));
            this.putValue("ShortDescription", Message.Arg(UserInterface.resourceBundle, "addressbook.tooltip"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/addressbook.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/addressbook16.png")));
            // Ctrl+Shift+A opens the address book.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            new AddressBookDialog(getHelpDialog()).showDialog(UserInterface.GetFrame());
        }
}
    class NewReportAction extends AbstractAction {
        public NewReportAction() {
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newreport.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.CreateReportTemplate();
        }

/* Another revision of the code next to it:
public NewReportAction()
        {
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
                "com/evdevel/ui/newreport.png")));
        }
*/

/* Another revision of the code next to it:
public void actionPerformed(ActionEvent e)
        {
            CreateReportTemplate();
        }
*/
}
    class GatherProspectsAction extends AbstractAction {
        public GatherProspectsAction() {
            this.putValue("ShortDescription", Message.Arg(Application.GetResourceBundle(), "update.key.se.title") + "...");
            this.putValue("LongDescription", Message.Arg(Application.GetResourceBundle(), "update.key.se.title") + "...");
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "update.key.se.title") + "...");
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/gather-prospect-rferrers.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/gather-prospect-rferrers16x16.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            if (!LicenseManager.hasProjectsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.GetProject().isBusy() || UserInterface.this.GetProject().isLocked()) {
                return;
            }
            final ProspectsWizardStep model = new ProspectsWizardStep(UserInterface.this.GetProject());
            final ProspectsSettingsCard card = new ProspectsSettingsCard(model);
            final ProspectsResultsCard card2 = new ProspectsResultsCard(model, GetProject());
            model.setSteps(new WizardStep[] { card, card2 });
            // Dialog size depends on the platform.
            int width = 700;
            int height = 570;
            if (OsDetector.isWindows()) {
                width = 630;
                height = 540;
            }
            if (OsDetector.isLinux()) {
                width = 720;
            }
            if (OsDetector.isMac()) {
                width = 740;
            }
            final StepByStepWizard wizardDialog = new StepByStepWizard(new WizardPage[] { model }, "", width, height, UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "update.key.se.title"), getHelpDialog(), false, true, "ShowGatherProspectsWizardContextHelp");
            // Closing the window cancels any search that is still running; the results card
            // reaches the wizard's buttons through model.getWizard().
            wizardDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent windowEvent) {
                    card2.cancelSearch();
                }
            });
            try {
                wizardDialog.showWizard();
            }
            catch (Exception ex) {
                AbstractApplication.log(Level.INFO, "Error occured while running gather prospects wizard", ex);
            }
        }
}
    class DeleteProjectAction extends AbstractAction {
        public DeleteProjectAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "delete.project"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "delete.project"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/delete24.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Deleting a project needs right 4, and nothing happens while the project is busy.
            if (!AbstractApplication.HasRight(4)) {
                showNoRightsWarning();
                return;
            }
            if (UserInterface.this.GetProject().isBusy()) {
                return;
            }
            UserInterface.this.GetProject().deleteProject();
            // the window opens another project, or the new-project wizard when none is left
            ArrayList names = Application.GetApplicationStorage().getAccessibleProjectNames();
            if (names.isEmpty()) {
                ShowNewProjectStepByStep(false);
                return;
            }
            Application.GetStorage().setCurrentProject((String) names.get(0));
            try {
                UserInterface.this.GetProject().switchTo((String) names.get(0));
            } catch (ConfigurationException ex) {
                JOptionPane.showMessageDialog(GetFrame(), ex.getMessage());
            }
        }
}
    class ProjectManagerAction extends AbstractAction {
        public ProjectManagerAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "project.manager"));
            this.putValue("SmallIcon", ResourceIcons.iconFile);
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // The project manager needs the projects feature. An ConfigurationException from opening
            // the dialog is logged and the dialog is not shown.
            if (!LicenseManager.hasProjectsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            try {
                new ProjectChooserDialog(UserInterface.GetFrame(), UserInterface.this.GetProject()).showDialog();
            }
            catch (ConfigurationException ex) {
                AbstractApplication.log(Level.INFO, "Could not display the project manager", actionEvent);
            }
        }
}
    class DuplicateProjectAction extends AbstractAction {
        public DuplicateProjectAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "duplicate.project"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "duplicate.project"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/duplicate.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Duplicating a project needs both right 3 and right 4.
            if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(4)) {
                showNoRightsWarning();
                return;
            }
            if (UserInterface.this.GetProject().isBusy()) {
                return;
            }
            // The input box is pre-filled with the current project name. Cancelling returns null
            // and aborts the duplicate. The entered name is trimmed before use.
            final String s = (String) JOptionPane.showInputDialog(UserInterface.GetFrame(), Message.Arg(UserInterface.resourceBundle, "rename.newname"), Message.Arg(UserInterface.resourceBundle, "duplicate.project"), 1, null, null, UserInterface.this.GetProject().getName());
            if (s == null) {
                return;
            }
            final String trim = s.trim();
            UserInterface.this.GetProject().duplicateProject(trim, true);
        }
}


/* Another revision (fields no part reads; their type stands nowhere):
    private ViewPanel mainPanel;
    private ViewPanel detailPanel;
*/
    class RenameProjectAction extends AbstractAction
    {
        public RenameProjectAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "rename.project"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "rename.project"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Renaming needs both rights 3 and 4; lacking either shows the no-rights message.
            if (!com.evdevel.AbstractApplication.HasRight(3) ||
                !com.evdevel.AbstractApplication.HasRight(4))
            {
                showNoRightsWarning();
                return;
            }

            // Rename is ignored while the project is updating.
            if (GetProject().isUpdating())
                return;

            String value = (String)JOptionPane.showInputDialog(com.evdevel.linkmanager.ui.UserInterface.GetFrame(),
                Message.Arg(resourceBundle, "rename.newname"),
                Message.Arg(resourceBundle, "rename.project"),
                JOptionPane.INFORMATION_MESSAGE, null, null, GetProject().getName());
            // Null means the dialog was cancelled; the name is left unchanged.
            if (value == null)
                return;
            // Surrounding whitespace is trimmed before renaming; an all-blank entry reaches rename
            // as an empty string.
            String newName = value.trim();
            GetProject().renameTo(newName);
        }
}
    class DropdownButtonAction implements ActionListener
    {
        JButton toggleButton, dropdownButton;
        JPopupMenu popupMenu;
        AbstractAction[] modeOneActions, modeZeroActions;
        JMenuItem[] modeOneMenuItems, modeZeroMenuItems;
        JSeparator modeOneSep = new JSeparator(), modeZeroSep = new JSeparator();


        DropdownButtonAction(JButton toggleBtn, JButton dropdown, AbstractAction[] modeOneActions,
            AbstractAction[] modeZeroActions, JPopupMenu popup)
        {
            toggleButton = toggleBtn;
            dropdownButton = dropdown;
            popupMenu = popup;
            this.modeOneActions = modeOneActions;
            this.modeZeroActions = modeZeroActions;

            // A null action array adds neither the separator nor any items for that mode, and the
            // null checks in actionPerformed keep it skipped there too.
            if (this.modeOneActions != null)
            {
                popupMenu.add(modeOneSep);
                modeOneMenuItems = new JMenuItem[this.modeOneActions.length];
                for (int i = 0; i < modeOneActions.length; i++)
                {
                    modeOneMenuItems[i] = new JMenuItem(this.modeOneActions[i]);
                    popupMenu.add(modeOneMenuItems[i]);
                }
            }
            if (this.modeZeroActions != null)
            {
                popupMenu.add(modeZeroSep);
                modeZeroMenuItems = new JMenuItem[this.modeZeroActions.length];
                for (int i = 0; i < modeZeroActions.length; i++)
                {
                    modeZeroMenuItems[i] = new JMenuItem(this.modeZeroActions[i]);
                    popupMenu.add(modeZeroMenuItems[i]);
                }
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            JButton button = (JButton)e.getSource();
            // Only the dropdown half opens the menu; clicks from any other button reaching this
            // listener are ignored.
            if (button != dropdownButton)
                return;

            // Keeps both halves of the split button highlighted while the popup is open;
            // PopupMenuButtonsListener restores them when it closes.
            applyButtonStyle(toggleButton, false);
            applyButtonStyle(dropdownButton, false);

            // Items of both modes are built once in the constructor; each click only toggles
            // visibility to match the current mode, so the menu never needs rebuilding.
            if (modeOneActions != null)
            {
                modeOneSep.setVisible(isModeOne());
                for (int i = 0; i < modeOneActions.length; i++)
                {
                    modeOneMenuItems[i].setVisible(isModeOne());
                }
            }
            if (modeZeroActions != null)
            {
                modeZeroSep.setVisible(isModeZero());
                for (int i = 0; i < modeZeroActions.length; i++)
                {
                    modeZeroMenuItems[i].setVisible(isModeZero());
                }
            }
            // Shows the popup under the toggle button; the y offset is the toggle button's own y
            // plus its height.
            popupMenu.show(toggleButton, 0, toggleButton.getY() + (int)toggleButton.getSize().getHeight());
        }
}
    class HelpAction extends AbstractAction
    {
        public HelpAction()
        {
            putValue(Action.SMALL_ICON, ResourceIcons.iconHelp);
            putValue("TINY_ICON", ResourceIcons.iconHelp16);
            putValue(Action.NAME, Message.Arg(resourceBundle, "help.item"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "help.tooltip"));

            // Help is bound to Shift+F1, leaving plain F1 for the assistant action.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_DOWN_MASK));
            putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_H));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Help is started from a background thread but shown via invokeLater, so showHelpHome
            // still runs on the event dispatch thread.
            new GroupThread()
            {
                public void run()
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            openHelpTab();
                        }
                    });

                }
            }.start();

        }
}
    class PreferencesAction extends AbstractAction
    {
        public PreferencesAction()
        {
            URL iconPrefsURL = ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prefs.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconPrefsURL));

            URL iconTinyPrefs = ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prefs16.png");
            putValue("TINY_ICON", new ImageIcon(iconTinyPrefs));

            putValue(Action.NAME, Message.Arg(resourceBundle, "prefs.button"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "prefs.tooltip"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
            putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_P));
        }

        public void actionPerformed(ActionEvent e)
        {
            openPreferences();
        }
}

    class UpdateFromSessionAction extends AbstractAction
    {
        public UpdateFromSessionAction()
        {
            putValue(Action.NAME, Message.Arg(resourceBundle, "update.from.ses"));
        }

        public void actionPerformed(ActionEvent e)
        {
            AbstractApplication.log(Level.FINE, "First update action");
            // Like the first update but with the third flag off as well.
            com.evdevel.linkmanager.ui.UpdateOptions options = new com.evdevel.linkmanager.ui.UpdateOptions(
                    true, false, false, false, false);
            GetProject().startFullUpdate(options, new TaskMonitor(), false);
        }
}
    class PlayAction extends AbstractAction
    {
        public PlayAction()
        {
            URL iconPlayURL = ClassLoader.getSystemResource("com/evdevel/ui/Play.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconPlayURL));

            URL iconTinyPlayURL = ClassLoader.getSystemResource("com/evdevel/ui/Play16.png");
            putValue("TINY_ICON", new ImageIcon(iconTinyPlayURL));

            putValue(Action.NAME, Message.Arg(resourceBundle, "s.t"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "s.d"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Play needs right 6, then reuses the update-menu action, including its updating and
            // locked checks.
            if (!com.evdevel.AbstractApplication.HasRight(6))
            {
                showNoRightsWarning();
                return;
            }

            // A null event is passed; UpdateMenuAction.actionPerformed does not read it.
            new UserInterface.UpdateMenuAction().actionPerformed(null);
        }
}
    private static class TrialAction  extends AbstractAction
    {
        private boolean trialOnly;

        TrialAction(boolean trialOnly)
        {
            putValue(Action.NAME, Message.Arg(AbstractApplication.GetResourceBundle(), "trial.type") + "...");
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.GetResourceBundle(), "trial.type"));
            this.trialOnly = trialOnly;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The registration start page shows itself on construction and is modal: the user
            // goes on with a trial or enters a bought licence key.
            new com.evdevel.linkmanager.registration.TrialDialog();
            // Updates are disabled around the licence refresh and title change and enabled again
            // afterwards.
            LicenseManager.setUpdatesEnabled(false);
            LicenseManager.refresh();
            // Reaches the running UI through the static instance, since this nested class is
            // static and has no enclosing UserInterface.
            UserInterface ui = (UserInterface)UserInterface.instance;
            ui.SetTitle(ui.GetProject(), -1);
            LicenseManager.setUpdatesEnabled(true);
        }

/* Another revision (kept version opens the link manager's registration TrialDialog):
        public void actionPerformed(ActionEvent e)
        {
            // The dialog shows itself on construction; the instance is not kept.
            new TrialDialog("com/evdevel/linkmanager/ui/trial-alm.png",
               LicenseManager.getProductInfo(), trialOnly, LicenseManager.getTrialState())
            {
                @Override
                public void onRegister()
                {
                    // Hides the trial dialog before showing the user agreement, then hides it
                    // again after that action returns.
                    setVisible(false);
                    new UserAgreementDialog(UserInterface.GetFrame()).getAction()
                        .actionPerformed(null);
                    setVisible(false);
                }

                @Override
                public void onClosed()
                {
                    setVisible(false);
                    // A cancelled dialog changes nothing; the license state is left as it was.
                    if (getResult() == getCancelResult())
                        return;
                    // Updates are disabled around the refresh and title change and enabled again
                    // afterwards; an exception in between would leave them disabled.
                    LicenseManager.setUpdatesEnabled(false);
                    LicenseManager.refresh();
                    // Reaches the running UI through the static instance, since this nested class
                    // is static and has no enclosing UserInterface.
                    UserInterface ui = (UserInterface)UserInterface.instance;
                    // -1 is passed as the second title argument after the license refresh.
                    ui.SetTitle(ui.getProject(), -1);
                    LicenseManager.setUpdatesEnabled(true);
                }

                @Override
                public void onBuy()
                {
                    OpenPurchaseURL();
                }
            };
        }
*/
}
    class WindowSizeTracker extends ComponentAdapter
    {
        public void componentResized(ComponentEvent e)
        {
            // Bounds are recorded only in the NORMAL state, so maximizing or minimizing never
            // overwrites the stored window size.
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
                e.getComponent().getBounds(windowBounds);
        }

        /**
         * Stores a fresh Rectangle instead of filling windowBounds in place, so a skipped move
         * leaves the previous bounds untouched.
         */
        public void componentMoved(ComponentEvent e)
        {
            if (mainFrame.getExtendedState() == JFrame.NORMAL)
            {
                Rectangle bounds = new Rectangle();
                e.getComponent().getBounds(bounds);
                // Skips recording bounds whose x or y is exactly -4, so such a position never
                // replaces the last stored window bounds.
                if (bounds.x == -4 || bounds.y == -4)
                    return;

                windowBounds = bounds;
            }
        }
}
}
