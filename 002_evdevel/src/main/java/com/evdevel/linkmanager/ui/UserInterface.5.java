package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BaseThread;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AssistantDialog;
import com.evdevel.ui.AssistantGroup;
import com.evdevel.ui.Report;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Main window of the application.
 */
public class UserInterface extends WindowUtils implements IMacOSXHandlersImpl, IContextHelpListener {

    /** Current resource bundle */
    public static final ResourceBundle resourceBundle = Application.GetResourceBundle();

    /** Default size of the divider for the main split pane */
    public static int defaultDividerLocation = 250;

    private static final String CONTEXT_HELP_DIVIDER_KEY = "ContextHelpDivider";

    private static final String DIVIDER_HORIZONTAL_KEY = "UserInterface.DividerHorizontal";

    private JTabbedPane tabbedPane;

    private com.evdevel.ui.contexthelp.ContextHelpPanel contextHelp;
    private JSplitPane contentSplitPane;
    /**
     * -1 means the help divider has not been resolved yet in this session.
     */
    private int contextHelpDividerLocation = -1;

    private Action copyAction;

    private Action downstartAction;
    private javax.swing.Action editAction;
    private JSplitPane mainSplitPane;

    private com.evdevel.ui.AssistantTask newLinkAction;
    private com.evdevel.ui.AssistantTask analyzeLinkEvolutionAction;
    private com.evdevel.ui.AssistantTask analyzeLinkTextsAction;
    private com.evdevel.ui.AssistantTask compareLinkPopularityAction;
    private com.evdevel.ui.AssistantTask checkSelectedAction;
    private com.evdevel.ui.AssistantTask findLinkPartnersAction;

    private com.evdevel.ui.AssistantTask primaryPanel;
    private com.evdevel.ui.AssistantTask secondaryPanel2;
    private com.evdevel.ui.AssistantTask aboutAction;
    private com.evdevel.ui.AssistantTask generateLinkPagesAction;
    private com.evdevel.ui.AssistantTask groupAction;

    private com.evdevel.ui.AssistantTask addReferrersAction;

    private com.evdevel.ui.AssistantTask hideAction;
    private com.evdevel.ui.AssistantTask updateMultipleProjectsAction;
    private com.evdevel.ui.AssistantTask generateMultipleReportsAction;
    private com.evdevel.ui.AssistantTask secondaryPanel;
    private com.evdevel.ui.AssistantTask newReportAction2;
    private com.evdevel.ui.AssistantTask newSchedulerAction;
    private com.evdevel.ui.AssistantTask optionsAction;
    private com.evdevel.ui.AssistantTask backupAction;

    private JMenu layoutMenu;

    /**
     * Action that shows the link pages.
     */
    class LinkPagesAction extends AbstractAction {

        /** Basic constructor which sets the action's name */
        public LinkPagesAction() {
            ResourceBundle res = com.evdevel.linkmanager.Application.GetResourceBundle();
            putValue(Action.NAME, Message.Arg(res, "gen.linkpages"));
        }

        public void actionPerformed(ActionEvent event) {

            ShowLinkPage();
        }
    }

    /**
     * Action used to add new referrers manually
     */
    class AddReferrersAction extends AbstractAction {

        AddReferrersAction() {
            putValue(Action.NAME, Message.Arg(resourceBundle, "manual.add.referrers"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "manual.add.referrers"));
            putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")));
        }

        public void actionPerformed(ActionEvent event) {

            // A locked or busy project ignores the request, so no dialog opens while an operation
            // is running.
            if ( getProject().isLocked() || getProject().isBusy())
                return;
            (new AddReferrersDialog(getProject(), (getProject().getReferrersTable().getSelection()))).showAddReferrers();

        }
    }

    /**
     * Action which generates a report for a list of projects at the same time
     */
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

            if (getProject().isBusy())
                return;

            // The project list is requested with the current project id. What that id does to the
            // list is decided by the storage.
            ArrayList projectsList = Application.GetApplicationStorage().getProjects(currentProject.getId());

            // One templates dialog is created per action instance and then reused, with only its
            // project list refreshed. Tasks that build a new action each time also get a new
            // dialog.
            if (templatesDialog == null) {
                templatesDialog = new com.evdevel.linkmanager.ui.MultipleReportTemplatesDialog(projectsList, getProject());
            } else {
                templatesDialog.setProjects(projectsList);
            }

            templatesDialog.showTemplates();
        }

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

            Project h = getProject();

            if (h.isBusy()) {
                return;
            }
            new com.evdevel.linkmanager.ui.ReportManagerDialog(h).showManager();
        }
    }

    /**
     * Preferences dialog with a fixed size chosen by platform layout density.
     */
    class PreferencesDialog extends com.evdevel.util.prefs.PreferencesDialogBase {

        public PreferencesDialog(com.evdevel.help.HelpProvider help, Frame frame, ResourceBundle bundle, com.evdevel.util.SettingsStorage appStorage) {
            super(help, frame, bundle, appStorage);
        }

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

    }

    /**
     * Layout changes must happen on the event dispatch thread. Calls from other threads are queued
     * with invokeLater and run later, not before this method returns.
     */
    private void setContextHelpShown(final boolean show) {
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
            if (com.evdevel.util.Platform.isDelayedLayout()) {
                // revalidate first and set the divider locations only after a short delay
                new BaseThread() {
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
            Application.GetApplicationStorage().putInt(CONTEXT_HELP_DIVIDER_KEY, divLoc);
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
        AbstractApplication.GetApplicationStorage().putBoolean("ShowContextHelp", false);
    }

    private void showContextHelp() {
        // Records the shown state so the context help choice is kept between runs.
        setContextHelpShown(true);
        AbstractApplication.GetApplicationStorage().putBoolean("ShowContextHelp", true);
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

        newLinkAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("view.my.links"), GetSimpleResource("view.my.links.desc"), GetImageIcon("com/evdevel/linkmanager/ui/normal_urls.png")) {
            @Override
            public boolean perform() {
                // The search through the reports runs on a background thread so that perform
                // returns straight away. Returning true here, while the dialog-opening tasks below
                // return false, is how each task reports its result to the assistant. Nothing
                // happens if the project has no report of the matching type.
                new BaseThread() {
                    public void run() {
                        Vector reports = currentProject.getReports();
                        for (int i = 0; i < reports.size(); i++) {
                            Report rep = (Report) reports.get(i);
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
        analyzeLinkEvolutionAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("analyze.link.evolution"), GetSimpleResource("analyze.link.evolution.desc"), GetImageIcon("com/evdevel/ui/reports16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        Vector reports = currentProject.getReports();
                        for (int i = 0; i < reports.size(); i++) {
                            Report rep = (Report) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.LinkEvolutionReport) {
                                // The reports are prepared before the report is selected, so the
                                // selected report has its data ready.
                                Project prj = (Project) currentProject;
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

        analyzeLinkTextsAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("analyze.link.texts"), GetSimpleResource("analyze.link.texts.desc"), GetImageIcon("com/evdevel/linkmanager/ui/text_links.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        Vector reports = currentProject.getReports();
                        for (int i = 0; i < reports.size(); i++) {
                            Report rep = (Report) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.LinkTextsReport) {
                                Project prj = (Project) currentProject;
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

        compareLinkPopularityAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("compare.link.popularity"), GetSimpleResource("compare.link.popularity.desc"), GetImageIcon("com/evdevel/linkmanager/ui/compare_link_popularity.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        Vector reports = currentProject.getReports();
                        for (int i = 0; i < reports.size(); i++) {
                            Report rep = (Report) reports.get(i);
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

        checkSelectedAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("view.se.stats"), GetSimpleResource("view.se.stats.desc"), GetImageIcon("com/evdevel/linkmanager/ui/view_search_engine_stats.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        Vector reports = currentProject.getReports();
                        for (int i = 0; i < reports.size(); i++) {
                            Report rep = (Report) reports.get(i);
                            if (rep instanceof com.evdevel.linkmanager.ui.SearchEngineStatsReport) {
                                Project prj = (Project) currentProject;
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

        findLinkPartnersAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("find.link.parteners"), GetSimpleResource("find.link.parteners.desc"), GetImageIcon("com/evdevel/linkmanager/ui/gather-prospect-rferrers16x16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        new GatherProspectsAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };
        primaryPanel = new com.evdevel.ui.AssistantTask(GetSimpleResource("send.link.exchange"), GetSimpleResource("send.link.exchange.desc"), GetImageIcon("com/evdevel/linkmanager/ui/contacted.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        Vector reports = currentProject.getReports();
                        for (int i = 0; i < reports.size(); i++) {
                            Report rep = (Report) reports.get(i);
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

        generateLinkPagesAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("gen.link.pages"), GetSimpleResource("gen.link.pages.desc"), GetImageIcon("com/evdevel/linkmanager/ui/generate_link_pages.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        new LinkPagesAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        groupAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("link.page.layout"), GetSimpleResource("link.page.layout.desc"), GetImageIcon("com/evdevel/ui/file.png")) {
            @Override
            public boolean perform() {
                // When the feature is unavailable, a message is shown and nothing else happens.
                // The layout dialog then opens on the calling thread, not on a worker thread.
                if (!LicenseManager.isFeatureAvailable()) {
                    DisplayFeatureNotAvailableMessage();
                    return false;
                }

                new com.evdevel.linkmanager.ui.LinkPageLayoutDialog();
                return false;
            }
        };

        addReferrersAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("add.referrers"), GetSimpleResource("add.referrers.desc"), GetImageIcon("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        new AddReferrersAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        hideAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("upd.project"), GetSimpleResource("upd.project.desc"), GetImageIcon("com/evdevel/ui/Play16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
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

        updateMultipleProjectsAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("upd.multi.prj"), GetSimpleResource("upd.multi.prj.desc"), GetImageIcon("com/evdevel/ui/multiple-updates.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        UpdateMultipleProjects();
                    }
                }.start();
                return true;
            }
        };

        generateMultipleReportsAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("gen.multi.reports"), GetSimpleResource("gen.multi.reports.desc"), GetImageIcon("com/evdevel/ui/report-manager.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        new GenerateMultipleTemplatesAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        secondaryPanel = new com.evdevel.ui.AssistantTask(GetSimpleResource("link.categories"), GetSimpleResource("link.categories.desc"), GetImageIcon("com/evdevel/linkmanager/ui/link_categories.png")) {
            @Override
            public boolean perform() {
                new LinkCategoriesDialog(getProject(), null).showCategories();
                return false;
            }
        };

        aboutAction = new com.evdevel.ui.AssistantTask(Message.Arg(Application.GetResourceBundle(), "project.settings"), Message.Arg(Application.GetResourceBundle(), "project.settings.desc"),
                GetImageIcon("com/evdevel/linkmanager/ui/prjset.png")) {
            @Override
            public boolean perform() {
                ShowProjectSettings(0);
                return false;
            }
        };

        newSchedulerAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("create.sch"), GetSimpleResource("create.sch.desc"), GetImageIcon("com/evdevel/ui/scheduler-16x16.png")) {
            @Override
            public boolean perform() {
                ShowSchedulerTemplate(null, null);
                return false;
            }
        };

        newReportAction2 = new com.evdevel.ui.AssistantTask(GetSimpleResource("reports.custom.new.tooltip"), GetSimpleResource("create.report.desc"), GetImageIcon("com/evdevel/ui/report-manager.png")) {
            @Override
            public boolean perform() {
                new ReportManagerAction().actionPerformed(null);
                return false;
            }
        };

        optionsAction = new com.evdevel.ui.AssistantTask(Message.Arg(resourceBundle, "help.item"), Message.Arg(resourceBundle, "help.tooltip"), GetImageIcon("com/evdevel/ui/help16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        showHelpHome();
                    }
                }.start();
                return true;
            }
        };

        secondaryPanel2 = new com.evdevel.ui.AssistantTask(GetSimpleResource("quick.global.set"), GetSimpleResource("quick.global.set.desc"), GetImageIcon("com/evdevel/linkmanager/ui/prefs16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
                    public void run() {
                        DisplayNewPreferences(-1);
                    }
                }.start();
                return true;
            }
        };

        // This backup task runs the same LinkPagesAction as the generate link pages task.
        backupAction = new com.evdevel.ui.AssistantTask(GetSimpleResource("backup.title"), GetSimpleResource("backup.desc"), GetImageIcon("com/evdevel/ui/backup16.png")) {
            @Override
            public boolean perform() {
                new BaseThread() {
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
    public void SelectReport(Report report) {
        // Selecting a report means adding it to the interface. The report tasks call this from
        // worker threads.
        AddReportToUI(report);
    }

    /**
     * @return Add Referrers action
     */
    public com.evdevel.ui.AssistantTask GetAddReferrers() {
        // Every getter builds the actions on first use, so callers may ask for any task before the
        // assistant is ever shown.
        createActions();
        return addReferrersAction;
    }

    /**
     * @return Link Evolution action
     */
    public com.evdevel.ui.AssistantTask GetAnalyzeLinksEvolution() {
        createActions();
        return analyzeLinkEvolutionAction;
    }

    /**
     * @return Analyze Link Texts action
     */
    public com.evdevel.ui.AssistantTask GetAnalyzeLinkTexts() {
        createActions();
        return analyzeLinkTextsAction;
    }

    /**
     * @return Compare Link Popularity action
     */
    public com.evdevel.ui.AssistantTask GetCompareLinkPopularity() {
        createActions();
        return compareLinkPopularityAction;
    }

    /**
     * @return gather prospect referrers action
     */
    public com.evdevel.ui.AssistantTask GetFindLinkParteners() {
        createActions();
        return findLinkPartnersAction;
    }

    /**
     * @return generate link pages action
     */
    public com.evdevel.ui.AssistantTask GetGenerateLinkPages() {
        createActions();
        return generateLinkPagesAction;
    }

    /**
     * @return generate multiple reports action
     */
    public com.evdevel.ui.AssistantTask GetGenerateMultipleReports() {
        createActions();
        return generateMultipleReportsAction;
    }

    /**
     * @return link categories action
     */
    public com.evdevel.ui.AssistantTask GetLinkCategories() {
        // Returns the link categories task, which is stored in secondaryPanel.
        createActions();
        return secondaryPanel;
    }

    /**
     * @return link page layout action
     */
    public com.evdevel.ui.AssistantTask GetLinkPageLayout() {
        createActions();
        return groupAction;
    }

    /**
     * @return create new report action
     */
    public com.evdevel.ui.AssistantTask GetNewReport() {
        createActions();
        return newReportAction2;
    }

    /**
     * @return create new scheduler action
     */
    public com.evdevel.ui.AssistantTask GetNewScheduler() {
        createActions();
        return newSchedulerAction;
    }

    /**
     * @return open project settings action
     */
    public com.evdevel.ui.AssistantTask GetProjectSettings() {
        createActions();
        // Returns the project settings task, which is stored in aboutAction.
        return aboutAction;
    }

    /**
     * @return send links for reciprocation action
     */
    public com.evdevel.ui.AssistantTask GetSendLinkExchange() {
        createActions();
        // Returns the link exchange task, which is stored in primaryPanel.
        return primaryPanel;
    }

    /**
     * @return show help home page action
     */
    public com.evdevel.ui.AssistantTask GetShowHelp() {
        createActions();
        return optionsAction;
    }

    /**
     * @return update multiple projects action
     */
    public com.evdevel.ui.AssistantTask GetUpdateMultipleProjects() {
        createActions();
        return updateMultipleProjectsAction;
    }

    /**
     * @return update current project action
     */
    public com.evdevel.ui.AssistantTask GetUpdateProject() {
        createActions();
        // Returns the project update task, which is stored in hideAction.
        return hideAction;
    }

    /**
     * @return View my links action
     */
    public com.evdevel.ui.AssistantTask GetViewMyLinksAction() {
        createActions();
        return newLinkAction;
    }

    /**
     * @return view search engine stats action
     */
    public com.evdevel.ui.AssistantTask GetViewSearchEngineStats() {
        createActions();
        // Returns the search engine stats task, which is stored in checkSelectedAction.
        return checkSelectedAction;
    }

    /**
     * Shows the assistant dialog with the main tasks grouped by topic.
     */
    public void ShowAssistant() {

        // Returns without doing anything when the assistant is disabled.
        if (!isAssistantEnabled())
            return;

        createActions();

        // A new dialog and new groups are built on each call, while the task objects are shared
        // across calls.
        AssistantGroup linkPopularityPanel = new AssistantGroup(GetSimpleResource("link.popularity"));
        linkPopularityPanel.addTask(newLinkAction);
        linkPopularityPanel.addTask(analyzeLinkEvolutionAction);
        linkPopularityPanel.addTask(analyzeLinkTextsAction);
        linkPopularityPanel.addTask(compareLinkPopularityAction);
        linkPopularityPanel.addTask(checkSelectedAction);

        AssistantGroup linkCampaignPanel = new AssistantGroup(GetSimpleResource("link.campaign"));
        linkCampaignPanel.addTask(findLinkPartnersAction);
        linkCampaignPanel.addTask(addReferrersAction);
        linkCampaignPanel.addTask(primaryPanel);
        linkCampaignPanel.addTask(generateLinkPagesAction);
        linkCampaignPanel.addTask(groupAction);

        AssistantGroup updateAndReportingPanel = new AssistantGroup(GetSimpleResource("update.and.reporting"));
        updateAndReportingPanel.addTask(hideAction);
        updateAndReportingPanel.addTask(updateMultipleProjectsAction);
        updateAndReportingPanel.addTask(generateMultipleReportsAction);
        updateAndReportingPanel.addTask(newReportAction2);
        updateAndReportingPanel.addTask(newSchedulerAction);

        ImageIcon rocketIcon = GetImageIcon("com/evdevel/linkmanager/ui/dialog-assistant.png");
        ImageIcon infoIcon = GetImageIcon("com/evdevel/linkmanager/ui/info.png");

        final AssistantDialog assistant = new AssistantDialog(GetFrame(), rocketIcon, infoIcon);

        assistant.addGroup(linkPopularityPanel);
        assistant.addGroup(linkCampaignPanel);
        assistant.addGroup(updateAndReportingPanel);
        // These four tasks are added directly to the dialog, outside any topic group.
        assistant.addTask(aboutAction);
        assistant.addTask(secondaryPanel2);
        assistant.addTask(backupAction);
        assistant.addTask(optionsAction);

        // The dialog is built on the calling thread but always shown on the event dispatch thread.
        if (EventQueue.isDispatchThread()) {
            assistant.showDialog();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    assistant.showDialog();
                }
            });
        }
    }

}
