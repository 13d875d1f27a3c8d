package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractListItem;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.QuickLaunchDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.StyleGroup;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.userlogger.LoggerDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.StringJ;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
    public static final String PURCHASE_URL = "http://www.shop-vendor.example/purchase.html";
    /**
     * Module resource bundle used by the nested actions. The shared application bundle is reached
     * through GetSimpleResource instead.
     */
    private static final ResourceBundle resourceBundle;

    /**
     * Passed to GenerateUIReport as "not set". Callers must not use -1 as a real value for that
     * argument.
     */
    public static final int UNSET_VALUE = -1;
    /**
     * Text marker for a yes value in string settings.
     */
    public static final String YES_VALUE = "Y";
    /**
     * Numeric default used where no other value is given.
     */
    public static final int DEFAULT_VALUE = 0;

    class StartUpdateMultipleProjectsAction extends AbstractAction
    {
        public StartUpdateMultipleProjectsAction()
        {
            // The label is built from the module's own bundle, with an ellipsis added because the
            // action opens further UI.
            putValue(AbstractAction.NAME, StringJ.format(resourceBundle, "update.multiple.projects") + "...");
            putValue(AbstractAction.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/multiple-updates.png")));
        }

        /**
         * The event is never read, which is why callers can pass null. The license check comes
         * before any update starts.
         */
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

    /**
     * Restores the border of both buttons when their popup closes, whether it is cancelled or
     * simply hidden. Opening the popup does nothing here.
     */
    class PopupBorderListener implements PopupMenuListener
    {
        JButton firstButton, secondButton;

        PopupBorderListener(JButton first, JButton second)
        {
            firstButton = first;
            secondButton = second;
        }

        /**
         * Swing may call cancel and then will-become-invisible for the same close, so setBorder
         * can run twice; the second call sets the same value.
         */
        public void popupMenuCanceled(PopupMenuEvent e)
        {
            setBorder(firstButton, true);
            setBorder(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            setBorder(firstButton, true);
            setBorder(secondButton, true);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
        }
    }

    // Waits one second, then runs the delayed action unless cancelled meanwhile
    class DelayedCallThread extends GroupThread
    {
        /**
         * Set by cancel; read only once the sleep in run has ended.
         */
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
            // An interrupt only shortens the one-second wait; the action still runs afterwards
            // unless cancel was called.
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e)
            {
            }
            // The flag is checked once, after the wait, so calling cancel after this point has no
            // effect on a run already under way.
            if (cancelled)
            {
                return;
            }
            // Runs on this worker thread, not the Swing event thread, so runDelayedAction must
            // hand any component work to the event thread itself.
            UserInterface.this.runDelayedAction();
        }
    }

    private JTabbedPane tabbedPane;
    /**
     * Parallel to tabbedPane's tabs: an object's position here is used as its tab index.
     */
    private Vector reportTabs;

    private Action settingsAction;
    private Action reportManagerAction;


    // user logger
    private LoggerDialog loggerDialog;


    /**
     * Static, so it outlives and is shared between UserInterface instances.
     */
    private static GenerateMultipleReports generateMultipleAction;

    class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog
    {
        public ReportTemplatesDialog(Collection collection, AbstractProject project)
        {
            super(collection, project);
        }

        @Override
        protected AbstractReportTemplate generateReport(ReportUITemplate reportTemplate, int reportFormat)
        {
            Boolean documentInBrowser = null;
            if (reportFormat == 2)
            {
                documentInBrowser = Boolean.TRUE;
            }
            else if (reportFormat == 1)
            {
                documentInBrowser = Boolean.FALSE;
            }
            // UNSET_VALUE, which is -1, is passed as the numeric argument, so no explicit value is
            // given for it.
            return GenerateUIReport(reportTemplate, UserInterface.UNSET_VALUE, documentInBrowser, false, true, false);
        }

        @Override
        protected boolean validateSelection()
        {
            // project here is the field inherited by the dialog, which is set from the constructor
            // argument.
            if (project.checkUpdateRunning())
            {
                return false;
            }
            if (!project.HasValidInputs())
            {
                String message = StringJ.format(resourceBundle, "report.empty.warning.text");
                String title = StringJ.format(resourceBundle, "warning");
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
                return false;
            }
            return true;
        }
    }

    class GenerateMultipleReports extends AbstractAction
    {
        private AbstractMultipleReportTemplatesDialog mDialog;

        public GenerateMultipleReports()
        {
            String name = StringJ.format(resourceBundle, "generate.multiple.templates");
            putValue(Action.NAME, name);
            putValue(Action.SHORT_DESCRIPTION, name);
        }

        /**
         * Below the professional level the user gets the not-available message and no dialog is
         * built. A running update returns without any message.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (!LicenseManager.isAtLeastProfessional())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if (project.checkUpdateRunning())
            {
                return;
            }
            // The templates are read from storage on every click, so a reused dialog still shows
            // the current list for this project ID.
            ArrayList templates = Application.GetStorage().getReportTemplates(project.GetID());
            // One dialog is kept per action. Later clicks only swap its templates, so any other
            // state the dialog holds stays between uses.
            if (mDialog == null)
            {
                mDialog = new ReportTemplatesDialog(templates, project);
            }
            else
            {
                mDialog.setTemplates(templates);
            }
            mDialog.show2();
        }
    }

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
    private AbstractListItem updateProject;
    private AbstractListItem updateMultiProject;
    private AbstractListItem manageProjectsAction;
    private AbstractListItem importFromWPG;
    private AbstractListItem filters;
    private AbstractListItem generateMultiReports;

    private AbstractListItem projectSettings;
    private AbstractListItem newReport;
    private AbstractListItem createSchedulerAction;
    private AbstractListItem help;

    /**
     * Builds every quick-launch item once. Only viewWebsiteRankings is checked, because it is the
     * first field assigned, so any later call returns at once.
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


        viewWebsiteRankings = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.rankings"),
                                                   StringJ.format(Application.getResourceBundle(), "view.website.rankings.desc"),
                                                   urlImage)
        {
            // Items that return true start their work on a new GroupThread and return at once; the
            // items further down that return false do their work directly inside isAvailable
            // before returning.
            @Override
            public boolean isAvailable()
            {
                // The worker thread only posts the real work back to the Swing event thread,
                // because the report and the tabbed pane are Swing components and must be touched
                // there.
                new GroupThread()
                {
                    public void run()
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                ((CurrentRankReport) UserInterface.this.openReport(0)).selectView(0, false);
                                // This item selects tab 0 directly, while the other report items
                                // look up the report's position with reportTabs.indexOf.
                                tabbedPane.setSelectedIndex(0);
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        viewWebsiteRankingEvolution = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.evolution"),
                                                           StringJ.format(Application.getResourceBundle(), "view.website.evolution.desc"),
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
                                report.selectView(2, true);
                                // indexOf matches the report object in reportTabs, so reportTabs
                                // must hold the same objects, in the same order, as the tabs of
                                // tabbedPane. If the report is missing, indexOf gives -1 and
                                // JTabbedPane clears the selection instead of showing the report.
                                tabbedPane.setSelectedIndex(reportTabs.indexOf(report));
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        viewWebsiteRankingOverview = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "report4.title"),
                                                          StringJ.format(Application.getResourceBundle(), "view.website.overview.desc"),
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
                                // This call is already on the event thread but is queued again
                                // through showOverviewTab, so the tab changes one event later.
                                showOverviewTab(2);
                            }
                        });
                    }
                }.start();
                return true;
            }
        };

        viewWebsiteVisibility = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.visibility"),
                                                     StringJ.format(Application.getResourceBundle(), "view.website.visibility.desc"),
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

        addWebsite = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "add.website"),
                                          StringJ.format(Application.getResourceBundle(), "add.website.desc"),
                                          addImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        ShowProjectSettings(2);
                    }
                }.start();
                return true;
            }
        };

        keywordRankingsAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.rankings"),
                                                     StringJ.format(Application.getResourceBundle(), "view.kw.rankings.desc"),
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

        keywordEvolutionAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.evolution"),
                                                      StringJ.format(Application.getResourceBundle(), "view.kw.evo.desc"),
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

        keywordOverviewAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "report4.title"),
                                                     StringJ.format(Application.getResourceBundle(), "view.kw.ovr.desc"),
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

        addKeyword = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "add.kw"),
                                          StringJ.format(Application.getResourceBundle(), "add.kw.desc"),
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

        importGoogleKeywordsAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "import.kw.google"),
                                                          StringJ.format(Application.getResourceBundle(), "import.kw.google.desc"),
                                                          SearchEngineRegistry.getInstance().getEngineBySubName("Google").GetImage("Google"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // editProjectSettings runs with page 2 on a worker thread, so any Swing
                        // work it does must be passed to the event thread there.
                        UserInterface.this.editProjectSettings(2);
                    }
                }.start();
                return true;
            }
        };

        searchEngineRankingsAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.rankings"),
                                                          StringJ.format(Application.getResourceBundle(), "view.se.rankings.desc"),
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
        searchEngineEvolutionAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "view.website.evolution"),
                                                           StringJ.format(Application.getResourceBundle(), "view.se.evo.desc"),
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

        submitToSearchEngines = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "submitter"),
                                                     StringJ.format(Application.getResourceBundle(), "submit.se.desc"),
                                                     GetImageIcon("com/evdevel/ui/images/submission16x16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // showSubmitters runs on a worker thread, so any Swing work it does must
                        // be passed to the event thread there.
                        UserInterface.this.showSubmitters();
                    }
                }.start();
                return true;
            }
        };

        addSearchEngine = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "add.se"),
                                               StringJ.format(Application.getResourceBundle(), "add.se.desc"),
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
        searchEngineOverviewAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "report4.title"),
                                                          StringJ.format(Application.getResourceBundle(), "view.se.ovr.desc"),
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
        updateProject = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "upd.prj"),
                                             StringJ.format(Application.getResourceBundle(), "upd.prj.desc"),
                                             updateImage)
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // Starts gathering for the project current at click time, with argument 0,
                        // on a worker thread so the dialog is not held up.
                        UserInterface.this.GetProject().StartGathering(0);
                    }
                }.start();
                return true;
            }
        };

        updateMultiProject = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "upd.multi.prj"),
                                                  StringJ.format(Application.getResourceBundle(), "upd.multi.prj.desc"),
                                                  GetImageIcon("com/evdevel/ui/images/multiple-updates.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // The action is created lazily on the worker thread and kept in
                        // settingsAction, so later clicks reuse the same instance.
                        if (settingsAction == null)
                        {
                            settingsAction = new StartUpdateMultipleProjectsAction();
                        }
                        // A null event is passed;
                        // StartUpdateMultipleProjectsAction.actionPerformed never reads it.
                        settingsAction.actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        manageProjectsAction = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "prj.man"),
                                                    StringJ.format(Application.getResourceBundle(), "prj.man.desc"),
                                                    GetImageIcon("com/evdevel/ui/images/prefs16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // A new ManageProjectsAction is built on every click, unlike the report
                        // manager and multiple-report actions, which are cached.
                        new ManageProjectsAction().actionPerformed(null);
                    }
                }.start();
                return true;
            }
        };

        importFromWPG = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "manage.reports"),
                                             StringJ.format(Application.getResourceBundle(), "manage.reports.desc"),
                                             GetImageIcon("com/evdevel/ui/images/report-manager.png"))
        {
            @Override
            public boolean isAvailable()
            {
                // Created on first use and then reused, so the report manager action is shared by
                // every later click.
                if (reportManagerAction == null)
                {
                    reportManagerAction = new ShowReportManager();
                }
                reportManagerAction.actionPerformed(null);
                // Returns false after running the report manager action directly inside
                // isAvailable.
                return false;
            }
        };
        filters = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "show.filters"),
                                       StringJ.format(Application.getResourceBundle(), "show.filters.desc"),
                                       GetImageIcon("com/evdevel/ui/images/custom-filter.png"))
        {
            @Override
            public boolean isAvailable()
            {
                // A new filter manager action is created on each click and run directly.
                new ShowFilterManager().actionPerformed(null);
                return false;
            }
        };
        generateMultiReports = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "gen.multi.rep"),
                                                    StringJ.format(Application.getResourceBundle(), "gen.multi.rep.desc"),
                                                    GetImageIcon("com/evdevel/ui/images/report-manager.png"))
        {
            @Override
            public boolean isAvailable()
            {
                // generateMultipleAction is static, so every UserInterface instance shares one
                // GenerateMultipleReports, and that action keeps its dialog.
                if (generateMultipleAction == null)
                {
                    generateMultipleAction = new GenerateMultipleReports();
                }
                generateMultipleAction.actionPerformed(null);
                return false;
            }
        };

        projectSettings = new AbstractListItem(StringJ.format(Application.getResourceBundle(), "prjset.button"),
                                               StringJ.format(Application.getResourceBundle(), "prjset.button.desc"),
                                               GetImageIcon("com/evdevel/ui/images/prjset16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                // Opens settings at page 0 directly inside isAvailable. The add-website,
                // add-keyword and add-engine items instead call ShowProjectSettings with 2, 1 and
                // 0 from a worker thread.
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
                // A null template with 0 is passed to open the dialog for a new report.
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
                // Both arguments are null, so the scheduler template opens with no preset values.
                ShowSchedulerTemplate(null, null);
                return false;
            }
        };
        help = new AbstractListItem(StringJ.format(resourceBundle, "help.item"),
                                    StringJ.format(resourceBundle, "help.tooltip"),
                                    GetImageIcon("com/evdevel/ui/images/help16.png"))
        {
            @Override
            public boolean isAvailable()
            {
                new GroupThread()
                {
                    public void run()
                    {
                        // ShowHelpTab is called from a worker thread, so any Swing work it does
                        // must be passed to the event thread there.
                        ShowHelpTab();
                    }
                }.start();
                return true;
            }
        };
    }

    /**
     * Opens report 4 and stores index as its selected input before switching to its tab. The three
     * overview items pass 2, 1 and 0.
     */
    private void showOverviewTab(final int index)
    {
        // This is queued on the event thread even when the caller is already there, so it runs
        // after the current event has finished.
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
     * Builds the quick-launch dialog on first use and reuses it on later calls. It does nothing
     * while the UI is disabled or while the dialog is already showing.
     */
    public void ShowAssistant()
    {
        if (!isUiEnabled())
        {
            return;
        }

        // initActions must run before the groups are filled, because the addStyle calls below read
        // the item fields it assigns.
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

            // Categories appear in the order they are added: URL, query, search engine, then
            // tools.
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

        // Returning here keeps a second call from showing the dialog again while it is already on
        // screen.
        if (quickLaunchDialog.isVisible())
        {
            return;
        }

        quickLaunchDialog.ShowDialog();

    }

    /**
     * Reads from the AbstractApplication bundle, not from this class's resourceBundle, so keys
     * looked up here must exist in the application bundle.
     */
    public static String GetSimpleResource(String res)
    {
        return StringJ.format(AbstractApplication.getResourceBundle(), res);
    }
}
