package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.model.Project;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.Report;
import com.evdevel.ui.TabItem;
import com.evdevel.ui.TablePanel;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.DateUtils;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.StringUtils;
import com.evdevel.util.SystemInfo;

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

/**
 * Main application window: report tabs, status bar and update actions.
 */
public class UserInterface extends WindowUtils implements IMacOSXHandlersImpl, IContextHelpListener {

    private static final int MODE_FIRST = 0;

    private static final int MODE_SECOND = 1;

    public static final ResourceBundle resourceBundle = Application.GetResourceBundle();

    private static final String WEBSITE_URL = "http://www.searchtool.example";

    private static final JLabel statusLabel = new JLabel();

    public static int defaultDividerLocation = 250;

    private static ApplicationOption applicationOption;

    private static com.evdevel.common.DialogOwner dialogOwner;

    private Vector reportList;

    com.evdevel.linkmanager.ui.ReportView currentReport;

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

    private com.evdevel.util.tools.Helper helper;

    private WindowCloseHandler closeListener;

    private JTabbedPane tabbedPane;

    private ContextHelp contextHelp;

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

    ProjectSelector comboBox;

    private boolean updateRunning = false;

    public static final String UPGRADE_URL = "http://www.sitetool.example/upgrade.html";

    private UpdateQueue multipleUpdater;

    public static final String UPDATE_STEP1_KEY = "MultipleUpdateDialog.UpdateStep1";

    public static final String UPDATE_STEP2_KEY = "MultipleUpdateDialog.UpdateStep2";

    public static final String UPDATE_STEP1_ONLY_COUNT_KEY = "MultipleUpdateDialog.UpdateStep1.OnlyCount";

    public static final String UPDATE_STEP1_GET_RANK_KEY = "MultipleUpdateDialog.UpdateStep1.GetRank";

    public static final String UPDATE_STEP3_KEY = "MultipleUpdateDialog.UpdateStep3";

    public static final String SHOW_CONTEXT_HELP_KEY = "ShowContextHelp";

    private com.evdevel.ui.ContextAction newLinkAction;

    private com.evdevel.ui.ContextAction analyzeLinkEvolutionAction;

    private com.evdevel.ui.ContextAction analyzeLinkTextsAction;

    private com.evdevel.ui.ContextAction compareLinkPopularityAction;

    private com.evdevel.ui.ContextAction checkSelectedAction;

    private com.evdevel.ui.ContextAction findLinkPartnersAction;

    private com.evdevel.ui.ContextAction primaryPanel;

    private com.evdevel.ui.ContextAction generateLinkPagesAction;

    private com.evdevel.ui.ContextAction groupAction;

    private com.evdevel.ui.ContextAction addReferrersAction;

    private com.evdevel.ui.ContextAction hideAction;

    private com.evdevel.ui.ContextAction updateMultipleProjectsAction;

    private com.evdevel.ui.ContextAction generateMultipleReportsAction;

    private com.evdevel.ui.ContextAction secondaryPanel;

    private com.evdevel.ui.ContextAction aboutAction;

    private com.evdevel.ui.ContextAction newReportAction2;

    private com.evdevel.ui.ContextAction newSchedulerAction;

    private com.evdevel.ui.ContextAction optionsAction;

    private com.evdevel.ui.ContextAction secondaryPanel2;

    private com.evdevel.ui.ContextAction backupAction;

    public static final String NO_DATA_MESSAGE;

    public static final String NO_DATA_FILTER;

    private JMenu layoutMenu;

    private com.evdevel.ui.panels.HelpPanel helpPanel;

    private boolean helpVisible = false;

    private static final String LAST_SELECTED_LAYOUT_KEY = "LastSelectedLayout";

    private JButton helpButton;

    private static final int DEFAULT_MODE = 0;

    private static final int SPLIT_VERTICAL = 1;

    private static int tabCounter;

    static {
        appIcon = Toolkit.getDefaultToolkit()
                .createImage(ClassLoader.getSystemResource(SystemInfo.useLargeLogo()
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
        tabCounter = 0;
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
        int currentDate = new DateUtils().getCurrentDay();
        ApplicationStorage storage = Application.GetApplicationStorage();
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
        downloadLink.addMouseListener(new com.evdevel.util.HyperlinkMouseListener(downloadLink, Application.GetBrowserOpener()));
        JCheckBox dontShowAgainCheckbox = new JCheckBox(Message.Arg(resourceBundle, "do.not.show.again"));
        Object[] messageObjects = {
                messageText,
                downloadLink,
                dontShowAgainCheckbox
        };
        int optionType = JOptionPane.INFORMATION_MESSAGE;
        JOptionPane.showMessageDialog(GetFrame(), messageObjects, messageTitle, optionType);
        if (dontShowAgainCheckbox.isSelected()) {
            // Suppression lasts 30 days from today, e.g. day 1000 stores 1030 and the box returns
            // on day 1031.
            storage.putInt(SHOW_NEW_VERSION_DATE_KEY, currentDate + 30);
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
        Application.GetBrowserOpener().openUrl(purchaseURL);
    }

    private void registerMacOSXHandlers() {
        // The handler class is loaded by name; any failure, including its absence, is logged as a
        // warning and startup goes on.
        try {
            Class impl = Class.forName("com.evdevel.util.MacOSXHandlersImpl");
            Constructor c = impl.getConstructor(new Class[] { IMacOSXHandlersImpl.class });
            c.newInstance(new Object[] { this });
        } catch (Throwable t) {
            AbstractApplication.Log(Level.WARNING, "macosx.handlers", t);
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
                SetTitle(getProject(), percent);
                return;
            }
        }
    }

    public static void SetLogHandler() {
        // A new frame is made each time this runs, replacing the static frame.
        frame = new JFrame();
        frame.setIconImage(appIcon);
        logHandler = new com.evdevel.util.StatusLogHandler(frame, statusLabel, Message.Arg(Application.GetResourceBundle(),
                "ds"), Application.GetResourceBundle());
        // Only WARNING and higher records reach the status handler.
        logHandler.setLevel(Level.WARNING);
        Application.AddLogHandler(logHandler);
    }

    private UserInterface(Project p) {
        project = p;
        reportList = new Vector();
        comboBox = new ProjectSelector(p);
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
        if (SystemInfo.isMacOSX()) {
            registerMacOSXHandlers();
        }
    }

    public void ShowProjectSettings(int page) {
        // Settings are not opened for a read-only project.
        if (getProject().isReadOnly()) {
            return;
        }
        com.evdevel.linkmanager.ui.dialogs.settings.ProjectSettingsAction projectSettingsAction =
                new com.evdevel.linkmanager.ui.dialogs.settings.ProjectSettingsAction(getProject());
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

        getProject().setActionsEnabled(enable);
    }

    public void EnableProjectChange(boolean enable) {
        // While an update runs and the combo is already disabled, the call is ignored, so it
        // cannot be enabled mid-update.
        if (getProject().isUpdateRunning() && !projectCombo.isEnabled())
            return;
        // The combo is enabled only when asked and no update is running.
        projectCombo.setEnabled(enable && !getProject().isUpdateRunning());
    }

    public boolean IsUpdateRunning() {
        return getProject().isUpdateRunning();
    }

    private Container createContentPane() {
        // Closing is handled by WindowCloseHandler, so the frame never closes on its own.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        closeListener = new WindowCloseHandler();
        frame.addWindowListener(closeListener);
        frame.addWindowStateListener(closeListener);
        frame.addComponentListener(new UserInterface.WindowSizeTracker());
        Container c = frame.getContentPane();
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
        // This must run before helpButton is added below, since the button is used right after.
        initUpdateStatus();
        progressTools.add(helpButton);
        statusPanel.add(progressTools, BorderLayout.EAST);
        progressBar.setVisible(false);
        Insets dialogPadding = UserInterface.GetDialogPadding();
        // The right padding adds the platform dialog padding, e.g. 4 on most systems and 19 on Mac
        // OS X.
        statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 4, 2, dialogPadding.right + 4));
        frame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
    }

    public static Insets GetDialogPadding() {
        // Mac OS X gets 15 pixels of padding left and right; other systems get none.
        if (SystemInfo.isMacOSX()) {
            return new Insets(0, 15, 0, 15);
        }
        return new Insets(0, 0, 0, 0);
    }

    final Project getProject() {
        return (Project) project;
    }

    public String GetCurrentProjectName() {
        return getProject().getName();
    }

    public void SetReportOutputView(Report report, OutputView output) {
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

    public boolean AddReportToUI(final Report report) {
        if (report == null) {
            return false;
        }
        getProject().addReport(report);
        // A report already shown is not added twice; its tab is selected instead and false is
        // returned, though addReport above has already been called.
        if (reportList.contains(report)) {
            tabbedPane.setSelectedIndex(findTabIndex(report.getTitle()));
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

    private void addReportTab(final Report report) {

        tabbedPane.addTab(report.getTitle(), report.getIcon(), report.getComponent(),
                getTabToolTip((TabItem) report));
        int reportTabIndex = findTabIndex(report.getTitle());
        tabbedPane.setSelectedIndex(reportTabIndex);
        // The help icon and close tooltip are set only when the added report is the current
        // report.
        if (report.equals(currentReport)) {
            SetLeftComponent(currentReport.getSidePanel());
            getProject().setActiveReportId(report.getReportId());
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

    public void RemoveReportFromUI(Report report) {

        if (report == null) {
            return;
        }

        int tabIndex = findTabIndex(report.getTitle());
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
        tabbedPane = new WindowUtils.ReportTabbedPane();
        contextHelp = new ContextHelp(this);
        tabbedPane.setRequestFocusEnabled(false);
        tabbedPane.setFocusable(false);

        Report report = null;
        Vector reportsVector = getProject().getReports();
        // Tabs are built in the project's report order, keeping reportList and tab indices
        // aligned.
        for (int i = 0; i < reportsVector.size(); i++) {
            report = (Report) reportsVector.get(i);
            reportList.add(report);
            tabbedPane.addTab(report.getTitle(), report
                    .getIcon(), report.getComponent(),
                    WindowUtils.getTabToolTip(report));
        }

        // The stored selection is applied before the left panel is set to an empty placeholder.
        SetSelectedReportIndex(project.getSelectedReportIndex());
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
                if (title.equals(WindowUtils.contextHelpTitle)) {
                    RemoveReportFromUI(currentReport);
                } else if (title.equals(com.evdevel.linkmanager.ui.ProgressIndicator.updateTabTitle)) {
                    RemoveReportFromUI(com.evdevel.linkmanager.ui.ProgressIndicator.getReport((Project) project));
                }
            }
        });
    }

    private void createSplitPane() {
        mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // A resize weight of 0.0 keeps the left side fixed and gives extra width to the right.
        mainSplitPane.setResizeWeight(0.0);
        configureSplitPane(mainSplitPane);
        frame.getContentPane()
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
        private TablePanel tableHolder;

        public SelectAllAction(TablePanel tableHolder) {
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
            tableHolder.getTable().addSelectionInterval(0, tableHolder.getTable().getRowCount() - 1);
        }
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
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(119, 0));
            putValue("MnemonicKey", StringUtils
                    .getMnemonic(119));

            // Stop starts disabled and is enabled elsewhere.
            setEnabled(false);

        }

        public void actionPerformed(ActionEvent ae) {
            getProject().stopUpdate();
        }
    }

    class ForcedUpdateAction extends AbstractAction {
        public ForcedUpdateAction() {
            putValue("Name",
                    Message.Arg(resourceBundle, "update.check.links") + " ("
                            + Message.Arg(resourceBundle, "forced") + ")");
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.Log(Level.FINE, "Second update action");
            // Forced and normal link checks share the same options and differ only in the forced
            // flag of the monitor.
            UpdateOptions uo = new UpdateOptions(false, true, false, true, false);
            TaskMonitor ipd = new TaskMonitor();
            ipd.setForced(true);
            getProject().startUpdate(uo, ipd);
        }
    }

    class SecondUpdateAction extends AbstractAction {
        public SecondUpdateAction() {
            putValue("Name", Message.Arg(resourceBundle, "update.check.links"));
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.Log(Level.FINE, "Second update action");
            UpdateOptions uo = new UpdateOptions(false, true, false, true, false);
            TaskMonitor ipd = new TaskMonitor();
            ipd.setForced(false);
            getProject().startUpdate(uo, ipd);
        }
    }

    class FirstUpdateAction extends AbstractAction {
        public FirstUpdateAction() {
            putValue("Name", Message.Arg(resourceBundle, "first.update.secount"));
        }

        public void actionPerformed(ActionEvent e) {
            AbstractApplication.Log(Level.FINE, "First update action");
            UpdateOptions uo = new UpdateOptions(true, false, true, false, false);
            getProject().runUpdate(uo, new TaskMonitor(), false);
        }
    }

    class UpdateMenuAction extends AbstractAction {
        public UpdateMenuAction() {
            putValue("Name", Message.Arg(resourceBundle, "update.menu"));
            putValue("ShortDescription", Message.Arg(resourceBundle, "update.menu"));
        }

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
    }

    class LinkPagesAction extends AbstractAction {

        public LinkPagesAction() {
            putValue("Name", Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }

        public void actionPerformed(ActionEvent ae) {
            ShowLinkPage();
        }

    }

    class WindowCloseHandler extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            QuitApplication();
        }
    }

}
