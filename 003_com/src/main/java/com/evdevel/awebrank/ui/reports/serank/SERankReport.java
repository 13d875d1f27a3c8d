/*
 * Acts as the settings panel of a search engine ranking report. It joins the project's keyword,
 * URL and search engine input panels to three output views: a table, a chart and a multiple-date
 * table, all held by one view manager. Change flags reach it in two ways: handleLoadedEvent queues
 * the affected inputs at once, while handleOtherEvent gathers flags into a pending event that
 * onActivate later turns into one refresh choice. Every view slot in viewEvents holds the same
 * event object, and the multiple-date view reads and writes its slot through getEventFor and
 * setEventFor. The last active view is kept in project storage between onDeactivate and
 * initialize, and static column constants map column ids to resource keys and display order.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.MultipleDateView;
import com.evdevel.awebrank.ui.MultipleSelectDatePanel;
import com.evdevel.awebrank.ui.SearchEngineReportPanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class SERankReport extends AbstractSettingsPanel {

    /**
     * Column ids 0 to 10. For ids 0 to 5, columnKeys entry i is the key of column id i; for ids 0
     * to 8, allColumnKeys entry i is. getColumnKey maps all eleven ids.
     */
    public final static int SE_COLUMN = 6; // Search Engine
    public final static int URL_COLUMN = 5; // URL
    public final static int POSITION_COLUMN = 0; // Position
    public final static int LAST_POSITION_COLUMN = 1; // Last Position
    public final static int CHANGES_COLUMN = 2; // Changes
    public final static int PAGE_COLUMN = 3; // Page
    public final static int BEST_COLUMN = 4; // Best
    public final static int TITLE_COLUMN = 7; // Title
    public final static int COMPETITION_COLUMN = 8; // Competition
    public final static int KW_TAB_TITLE_COLUMN = 9; // KW tab title
    public final static int EVENT_DESCRIPTION_COLUMN = 10; // Event description

    /**
     * Entry i matches what getColumnKey returns for id i without the header form; ids 6 to 10 have
     * no entry here.
     */
    public final static String[] columnKeys = new String[] {
        "cr.pos", "cr.lpos", "cr.changes", "cr.pg", "cr.best", "cr.url" };
    /**
     * Display order of column ids: URL first, then position through best, then keyword tab title
     * and event description. getColumnIndex reads this array, so reordering it changes the indexes
     * that method returns.
     */
    public static int[] columnOrder = new int[] { 5, 0, 1, 2, 3, 4, 9, 10 };

    /**
     * Keys for ids 0 to 8 in id order: columnKeys plus search engine, title and competition.
     */
    public final static String[] allColumnKeys = new String[] {
        "cr.pos", "cr.lpos", "cr.changes", "cr.pg", "cr.best", "cr.url",
        "cr.se", "query.title", "googleimport.competition"
    };
    /**
     * Starts with search engine, title and competition (6, 7, 8); the rest is exactly columnOrder.
     */
    public static int[] allColumnOrder = new int[] { 6, 7, 8, 5, 0, 1, 2, 3, 4,
        9, 10 };

    /**
     * The three ids that allColumnOrder places ahead of columnOrder.
     */
    public static int[] seColumns = new int[] { SE_COLUMN, TITLE_COLUMN,
        COMPETITION_COLUMN };

    // content
    private SEInputPanel sePanel;
    private KeywordInputPanel keywordPanel;
    private URLInputPanel urlPanel;
    private AWRUIOutputViewManager viewManager;
    /**
     * One event slot per view, indexed like the view manager's views; setPendingEvent fills all of
     * them and the multiple-date view uses its own slot as its model.
     */
    private DatabaseChangeInfo[] viewEvents;

    /**
     * Index of the view to restore. A negative value makes setActiveView store a preference
     * instead of switching views; onDeactivate can leave it at -1.
     */
    private int activeViewIndex;
    /**
     * Flags gathered while the report waits for activation; onActivate consumes them and sets this
     * back to null.
     */
    private DatabaseChangeInfo pendingEvent;

    // project storage keys
    public static final String LAST_ACTIVE_VIEW_KEY = "SERank.LastActiveView";

    /**
     * These indexes depend on the order in which the constructor adds views: table, chart, then
     * the multiple-date table at index 2.
     */
    public static final int VIEW_TABLE = 0;
    public static final int FIRST_VIEW = VIEW_TABLE;
    public static final int VIEW_CHART = 1;

    /**
     * Resolved from the resource bundle when the class loads; it serves as the title key and names
     * the view manager.
     */
    public static final String REPORT_NAME = Application.getResourceBundle()
                                                        .getString("report.se.rank");

    static final int[] seColumnOnly = new int[] { SE_COLUMN };

    // #Help context action

    private HelpEntry descriptionHelp = ContextHelpCatalog.getContextHelp(
            "sr-desc", null);
    /**
     * Help entries are looked up by id when the report is built; getContextHelp and the
     * set...Component methods attach their target components later.
     */
    private HelpEntry keywordInputHelp = ContextHelpCatalog.getContextHelp(
            "kwinput", null);
    private HelpEntry urlInputHelp = ContextHelpCatalog.getContextHelp(
            "urlinput", null);
    private HelpEntry seInputHelp = ContextHelpCatalog.getContextHelp(
            "sr-seinput", null);
    private HelpEntry outputHelp = ContextHelpCatalog.getContextHelp(
            "sr-output", null);
    private HelpEntry filterHelp = ContextHelpCatalog.getContextHelp(
            "filterpanel", null);
    private HelpEntry comparisonDateHelp = ContextHelpCatalog.getContextHelp(
            "comparisondateinput", null);
    private HelpEntry dateRangeHelp = ContextHelpCatalog.getContextHelp(
            "daterangeinput", null);

    /**
     * Built on the first getContextHelp call and cached from then on.
     */
    private LinkList contextHelp;

    /**
     * Registers the report with its project, takes the project's input panels and builds the
     * views. They must be added as table, chart, multiple-date so that VIEW_TABLE and VIEW_CHART
     * point at the right ones.
     */
    public SERankReport(AbstractProject project) {
        super(project, 2);

        ((Project) getProject()).AddReport(this);

        sePanel = SEInputPanel.getInstance((Project) getProject());
        keywordPanel = KeywordInputPanel.getSelectionPanel((Project) getProject());
        urlPanel = URLInputPanel.getInstance((Project) getProject());

        // view container
        viewManager = new AWRUIOutputViewManager((Project) getProject(),
                getTitleKey());

        // children
        AbstractViewPanel tableChildPanel = new SERankView(this, urlPanel,
                viewManager);
        AbstractViewPanel chartChildPanel = new SERankChartView(this,
                urlPanel, viewManager);
        // Keeps its settings under its own key prefix and renders through SearchEngineReportPanel.
        // It offers ranges only in multiple-date mode and keeps its model in this report's
        // viewEvents slot for it.
        AbstractViewPanel tableMultipleDatesChildPanel = new MultipleDateView(this,
                this.urlPanel, this.viewManager, 2) {

                @Override
                protected String getStorageKeyPrefix() {
                    return "KeywordRankMultipleDateView";
                }

                @Override
                protected MultipleDateOutputPanel createOutputPanel(
                    AbstractSettingsPanel settingsPanel,
                    MultipleSelectDatePanel selectDatePanel2,
                    MultipleDateView multipleDateView, int type) {
                    return new SearchEngineReportPanel(settingsPanel,
                        selectDatePanel2, multipleDateView, type);
                }

                @Override
                public boolean isRangeEnabled() {
                    return SERankReport.this.isMultipleDateMode();
                }

                @Override
                public DatabaseChangeInfo createModel(
                    AbstractViewPanel abstractViewPanel) {
                    return SERankReport.this.getEventFor(abstractViewPanel);
                }

                @Override
                public void applyModel(AbstractViewPanel abstractViewPanel,
                    DatabaseChangeInfo databaseChangeInfo) {
                    SERankReport.this.setEventFor(abstractViewPanel, databaseChangeInfo);
                }
            };

        // view manager
        viewManager.addView(tableChildPanel);
        viewManager.addView(chartChildPanel);
        viewManager.addView(tableMultipleDatesChildPanel);
        // Sized after the last addView so there is one slot per view; adding a view later would
        // leave it without a slot.
        viewEvents = new DatabaseChangeInfo[viewManager.getViewCount()];
    }

    @Override
    public void setScale(double factor) {
        // do nothing
    }

    @Override
    public void refresh() {
        // actually do nothing
    }

    /**
     * With a negative active index, only the preference is saved, and initialize will show that
     * view later; otherwise the view is shown at once.
     */
    public void setActiveView(int index) {
        if (activeViewIndex < 0) {
            getProject().GetProjectStorage()
                        .setIntPreference(LAST_ACTIVE_VIEW_KEY, index);
        } else {
            this.activeViewIndex = index;
            viewManager.showView(activeViewIndex, true);
        }
    }

    @Override
    public JPanel getMainPanel() {
        // The superclass is called for its side effects only; its result is replaced by the
        // project's current input panel.
        super.getMainPanel();

        return ReportInputPanelManager.getInstance((Project) getProject())
                                      .getCurrentPanel();
    }

    @Override
    public void handleLoadedEvent(ChangeFlags changeFlags) {

        // Runs while the report is showing. For CHANGE_TYPE_15 the table view is deactivated
        // first, before anything is queued.
        if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_15)) {
            ((SERankView) viewManager.getView(VIEW_TABLE)).onDeactivate();
        }
        Vector dialogs = new Vector();

        // A fresh event replaces any gathered one, so earlier flags are dropped; setPendingEvent
        // then marks every view refresh pending with it.
        pendingEvent = new DatabaseChangeInfo(changeFlags.getFlags());
        this.setPendingEvent(pendingEvent);
        ReportInputPanelManager.getInstance((Project) getProject())
                               .setListener(changeFlags);

        // Each flag group below adds the inputs it affects to the list; one list can hold the same
        // panel more than once.
        if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_11)) {
            dialogs.add(keywordPanel);
        }

        // A created, changed or deleted database makes the selected dates invalid, so the keyword
        // list is reloaded.
        if (changeFlags.hasFlags(DatabaseChangeInfo.DATABASE_CHANGED) || changeFlags.hasFlags(DatabaseChangeInfo.DATABASE_CREATED) ||
                changeFlags.hasFlags(DatabaseChangeInfo.DATABASE_DELETED)) {
            // previously selected dates become invalid
            ((Project) getProject()).ResetSelectedDates();
            dialogs.add(keywordPanel);
        }

        if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3) ||
                changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_4)) {
            dialogs.add(sePanel);
        }

        if (changeFlags.hasFlags(DatabaseChangeInfo.URLS_ADDED) ||
            changeFlags.hasFlags(DatabaseChangeInfo.URLS_MODIFIED) ||
            changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_10)) {
            dialogs.add(urlPanel);
        }
        if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_5) ||
            changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_8) ||
            changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9) ||
            changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_14)) {
            // The date range panel is only marked when the selected view's page model really is a
            // DateRangePanel.
            if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)) {
                // previously selected dates are no longer valid; the date
                // range panel has to be refreshed
                ((Project) getProject()).ResetSelectedDates();
                AbstractDatePanel comparisonPanel = viewManager.getSelectedView()
                                                               .getPageModel();

                if (comparisonPanel instanceof DateRangePanel) {
                    ((DateRangePanel) comparisonPanel).markNeedsRefresh();
                }
            }

            // model depends on the selected view
            dialogs.add(viewManager.getSelectedView().getPageModel());
        }

        // These two flags affect only the selected view's action bar.
        if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_6) ||
                changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_12)) {
            dialogs.add(viewManager.getSelectedView()
                                   .getActionBar());
        }

        if (changeFlags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_7)) {
            dialogs.add(viewManager.getSelectedView()
                                   .getPageModel());
        }

        // The gathered inputs are handed to addActions in the order added.
        addActions(dialogs);
    }

    /**
     * Merges flags into the waiting event. For example, a waiting CHANGE_TYPE_3 plus a new
     * CHANGE_TYPE_6 yields both flags, but any event with DATABASE_CHANGED starts a fresh event
     * holding only its own flags.
     */
    @Override
    public void handleOtherEvent(ChangeFlags changeFlags) {
        Application.log(Level.FINEST, "[SERankReport] SetPendingEventInfo ");

        if ((pendingEvent != null) &&
                !changeFlags.hasFlags(DatabaseChangeInfo.DATABASE_CHANGED)) {
            pendingEvent.addFlags(changeFlags.getFlags());
        } else {
            pendingEvent = new DatabaseChangeInfo(changeFlags.getFlags());
        }

        // addFlags changes the same object that the view slots already hold, so views see merged
        // flags even before this call pushes it again.
        this.setPendingEvent(pendingEvent);
    }

    /**
     * Replays the waiting event by choosing what to refresh, then makes sure the selected view
     * gets refreshed or activated even when no event is waiting.
     */
    @Override
    public void onActivate() {
        Application.log(Level.FINE, "[" + getTitleKey() + "] Trying to refresh...");

        Vector modelsToBeRefreshed = new Vector();
        boolean priorProcessed = false;

        ReportInputPanelManager.getInstance((Project) getProject()).resetPanel();

        if (pendingEvent != null) {
            ReportInputPanelManager.getInstance((Project) getProject())
                                   .setListener(pendingEvent);

            // Only the first matching branch runs, from database-level changes down to
            // CHANGE_TYPE_12. For example, an event carrying both CHANGE_TYPE_3 and URLS_ADDED is
            // handled by the CHANGE_TYPE_3 branch alone.
            if (pendingEvent.hasFlags(DatabaseChangeInfo.DATABASE_CHANGED) ||
                    pendingEvent.hasFlags(DatabaseChangeInfo.DATABASE_CREATED) ||
                    pendingEvent.hasFlags(DatabaseChangeInfo.DATABASE_DELETED)) {
                if (pendingEvent.hasFlags(DatabaseChangeInfo.DATABASE_CHANGED)) {
                    ((Project) getProject()).ResetSelectedDates();
                }
                priorProcessed = true;
                modelsToBeRefreshed.add(keywordPanel);
            } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3)) {
                priorProcessed = true;

                // Search engines depend on the keyword selection, so an unready keyword panel is
                // refreshed in their place.
                if (!keywordPanel.isReady()) {
                    modelsToBeRefreshed.add(keywordPanel);
                } else {
                    modelsToBeRefreshed.add(sePanel);
                }
            } else if (pendingEvent.hasFlags(DatabaseChangeInfo.URLS_MODIFIED) ||
                    pendingEvent.hasFlags(DatabaseChangeInfo.URLS_ADDED)) {
                priorProcessed = true;

                // The URL tree is refreshed only once both search engine and keyword panels are
                // ready; otherwise the refresh starts from keywords.
                if (sePanel.isReady() && keywordPanel.isReady()) {
                    modelsToBeRefreshed.add(urlPanel);
                } else {
                    modelsToBeRefreshed.add(keywordPanel);
                }
            } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_6)) {
                priorProcessed = true;

                // Only the chart uses this change; if another view is showing, the chart is
                // flagged so it refreshes when it is next selected.
                if (viewManager.getSelectedIndex() == VIEW_CHART) {
                    modelsToBeRefreshed.add(viewManager.getSelectedView()
                                                       .getActionBar());
                } else {
                    viewManager.getView(VIEW_CHART).setRefreshPending(true);
                }
            } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_7)) {
                priorProcessed = true;

                if (viewManager.getSelectedIndex() == VIEW_CHART) {
                    modelsToBeRefreshed.add(viewManager.getSelectedView()
                                                       .getPageModel());
                } else {
                    viewManager.getView(VIEW_CHART).setRefreshPending(true);
                }
            } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_8) ||
                    pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)) {
                priorProcessed = true;

                if (pendingEvent.hasFlags(DatabaseChangeInfo.DATABASE_CHANGED)) {
                    ((Project) getProject()).ResetSelectedDates();
                    ((DateRangePanel) viewManager.getSelectedView()
                                                 .getPageModel())
                                                 .markNeedsRefresh();
                }
                modelsToBeRefreshed.add(viewManager.getSelectedView()
                                                   .getPageModel());
            } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_12)) {
                // This branch leaves priorProcessed false, so an unready keyword panel is still
                // queued by the check below.
                modelsToBeRefreshed.add(viewManager.getSelectedView()
                                                   .getActionBar());
            }

            // Checked separately from the chain above, so it runs whichever branch was taken.
            if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_15)) {
                ((SERankView) viewManager.getView(VIEW_TABLE)).onDeactivate();
            }
        }

        // Fallback for the first activation or an event no branch handled: nothing works until
        // keywords are loaded.
        if (!priorProcessed && !keywordPanel.isReady()) {
            Application.log(Level.FINEST, "[MainReport] Input panel not initialized yet...");
            modelsToBeRefreshed.add(keywordPanel);
        }

        // Cleared so the next activation does not replay it; the view slots still keep the object.
        if (pendingEvent != null) {
            pendingEvent = null;
        }

        AbstractViewPanel viewPanel = viewManager.getSelectedView();
        viewPanel.setSelected(true, true);

        // A waiting view refresh runs only when no input refresh was queued; if one was queued,
        // the flag stays set for a later activation.
        if (viewPanel.isRefreshPending() &&
                (modelsToBeRefreshed.size() == 0)) {
            modelsToBeRefreshed.add(viewPanel.getPageModel());
            viewPanel.setRefreshPending(false);
        } else if (modelsToBeRefreshed.size() == 0) {
            // With nothing queued, a changed report still reloads the page model, while an
            // unchanged chart only updates its date range.
            if (this.isChanged()) {
                modelsToBeRefreshed.add(viewPanel.getPageModel());
                viewPanel.setRefreshPending(false);
            } else if (viewManager.getSelectedIndex() == VIEW_CHART) {
                ((SERankChartView) viewPanel).updateChartRange();
            }

            // With nothing to refresh, the view is activated directly, because addActions
            // would not trigger it.
            if (modelsToBeRefreshed.size() == 0) {
                viewPanel.onActivate();
            }
        }

        // An empty list reaches this line only after the view was activated directly above.
        addActions(modelsToBeRefreshed);
    }

    @Override
    public String getTitleKey() {
        return REPORT_NAME;
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.AbstractSettingsPanel#initialize()
     */
    @Override
    public void initialize() {
        // force refresh
        viewManager.clearSelection();
        // Clearing the selection before refreshAll forces every view to rebuild, whatever was
        // selected before.
        viewManager.refreshAll();

        // FIRST_VIEW is the default when nothing is stored; a stored negative index is also forced
        // back to it.
        activeViewIndex = getProject().GetProjectStorage()
                                      .getIntPreference(LAST_ACTIVE_VIEW_KEY, FIRST_VIEW);

        if (activeViewIndex < 0) {
            activeViewIndex = FIRST_VIEW;
        }

        // Shown with false here; setActiveView passes true. The manager is then frozen.
        viewManager.showView(activeViewIndex, false);
        viewManager.freeze();
    }

    @Override
    public void onDeactivate() {
        // Views are disposed before the selection is read, so the index comes from the manager
        // after disposal.
        viewManager.disposeAll();

        activeViewIndex = viewManager.getSelectedIndex();

        // Only values below -1 are reset to the table view; -1 is saved as it is, and
        // setActiveView treats it as "save preference only".
        if (activeViewIndex < -1) {
            activeViewIndex = VIEW_TABLE;
        }

        ProjectStorage projectStorage = (ProjectStorage) getProject().GetProjectStorage();
        projectStorage.setIntPreference(LAST_ACTIVE_VIEW_KEY, activeViewIndex);
    }

    public AbstractViewPanel currentView() {
        return viewManager.getSelectedView();
    }

    /**
     * Decides whether the multiple-date view allows date ranges.
     */
    boolean isMultipleDateMode() {
        return viewManager.isFilterEnabledForProject();
    }

    //	Accessor
    public int getActiveViewIndex() {
        return viewManager.getSelectedIndex();
    }

    public AbstractViewPanel getView(int position) {
        return viewManager.getView(position);
    }

    /**
     * Returns the full label form of the key.
     */
    public static String getColumnKey(int column) {
        return getColumnKey(column, false);
    }

    //	Convert position to resource keys
    public static String getColumnKey(int position, boolean forHeader) {
        // Only position and last position have a short header key; all other ids give the same key
        // either way, and an id outside 0 to 10 gives null.
        String resource = null;

        switch (position) {
            case POSITION_COLUMN:
                resource = forHeader ? "cr.pos.short" : "cr.pos";

                break;

            case LAST_POSITION_COLUMN:
                resource = forHeader ? "cr.lpos.short" : "cr.lpos";

                break;

            case CHANGES_COLUMN:
                resource = "cr.changes";

                break;

            case PAGE_COLUMN:
                resource = "cr.pg";

                break;

            case BEST_COLUMN:
                resource = "cr.best";

                break;

            case URL_COLUMN:
                resource = "cr.url";

                break;

            case SE_COLUMN:
                resource = "cr.se";

                break;

            case TITLE_COLUMN:
                resource = "query.title";

                break;

            case COMPETITION_COLUMN:
                resource = "googleimport.competition";

                break;

            case KW_TAB_TITLE_COLUMN:
                resource = "kw.tab.title";

                break;

            case EVENT_DESCRIPTION_COLUMN:
                resource = "event.description";

                break;

            default:
                break;
        }

        return resource;
    }

    /**
     * Looks up the id in columnOrder; for example URL_COLUMN (5) is first there and
     * POSITION_COLUMN (0) second.
     */
    public static int getColumnIndex(int column) {
        return ReportUtils.indexOf(columnOrder, column);
    }

    //  accessor
    DatabaseChangeInfo getLastEvent() {
        // Null once onActivate has consumed the waiting event.
        return pendingEvent;
    }

    public DatabaseChangeInfo getEventFor(AbstractViewPanel view) {
        // A null view gets null instead of a lookup.
        if (view == null) {
            return null;
        }

        // The slot is found from the view's position in the manager, which matches the viewEvents
        // index.
        int viewIndex = viewManager.indexOfView(view);

        return viewEvents[viewIndex];
    }

    /**
     * Walks from the last view to the first, giving every slot the same event object and marking
     * every view refresh pending.
     */
    public void setPendingEvent(DatabaseChangeInfo event) {
        int index = viewManager.getViewCount();

        while (--index >= 0) {
            viewEvents[index] = event;
            viewManager.getView(index).setRefreshPending(true);
        }
    }

    public void setEventFor(AbstractViewPanel view, DatabaseChangeInfo event) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int viewIndex = viewManager.indexOfView(view);
        viewEvents[viewIndex] = event;
    }

    @Override
    public HashMap getSettingsMap() {
        // Only the chart view supplies a settings map; the table views give null.
        if (viewManager.getSelectedIndex() == VIEW_CHART) {
            return ((SERankChartView) currentView()).getChartProperties();
        }

        return null;
    }

    @Override
    protected JPanel createToolPanel() {
        // The header, footer and title parts all come from whichever view is selected when they
        // are built.
        return viewManager.getSelectedView()
                          .getHeaderPanel();
    }

    @Override
    protected JPanel createFooterPanel() {
        return viewManager.getSelectedView()
                          .getFooterPanel();
    }

    @Override
    protected JPanel createMainPanel() {
        JPanel inputPanel = ReportInputPanelManager.getInstance((Project) getProject())
                                                   .getCurrentPanel();

        return inputPanel;
    }

    @Override
    protected JComponent createContentComponent() {
        return viewManager.getSelectedView().getTitleComponent();
    }

    @Override
    protected JPanel createOptionsPanel() {
        // The help button must be set before buildPanel so that it goes into the built panel.
        viewManager.setTrailingButton(getProject().GetContextHelpButton());

        return viewManager.buildPanel();
    }

    @Override
    public LinkList getContextHelp() {
        // The list is built once, so the keyword, URL and search engine components are bound only
        // on the first call.
        if (contextHelp != null) {
            return contextHelp;
        }

        // Links are added in the order shown: description, the three inputs, dates, filter,
        // columns, output.
        contextHelp = new LinkList();
        contextHelp.addLink(descriptionHelp);
        keywordInputHelp.setComponent(keywordPanel.getList());
        contextHelp.addLink(keywordInputHelp);
        urlInputHelp.setComponent(urlPanel.getTreeView());
        contextHelp.addLink(urlInputHelp);
        seInputHelp.setComponent(sePanel.getTreeView());
        contextHelp.addLink(seInputHelp);
        contextHelp.addLink(comparisonDateHelp);
        contextHelp.addLink(dateRangeHelp);
        contextHelp.addLink(filterHelp);
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("selectcolumns",
                null));
        contextHelp.addLink(outputHelp);

        return contextHelp;
    }

    public void setOutputComponent(JComponent component) {
        // Description and output help both point at the output component.
        outputHelp.setComponent(component);
        descriptionHelp.setComponent(component);
    }

    public void setComparisonDateComponent(JComponent component) {
        // Comparison date and date range help are mutually exclusive: setting one clears the
        // other.
        comparisonDateHelp.setComponent(component);
        dateRangeHelp.setComponent(null);
    }

    public void setFilterComponent(JComponent component) {
        filterHelp.setComponent(component);
    }

    /**
     * Counterpart of setComparisonDateComponent; after both calls, only the component from the
     * later one is bound.
     */
    public void setDateRangeComponent(JComponent component) {
        comparisonDateHelp.setComponent(null);
        dateRangeHelp.setComponent(component);
    }

    //	 #end of help context action

    /* (non-Javadoc)
     * @see com.evdevel.ui.AbstractSettingsPanel#getIcon()
     */
    @Override
    public Icon getIcon() {
        return IconSet.SEARCH_ENGINE_ICON;
    }

    @Override
    public String getDescription() {
        return UserInterface.GetSimpleResource("se.rank.tooltip");
    }

    @Override
    public Hashtable getSettingsTable() {
        // The selected index is saved as a string in the view's table under ACTIVE_VIEW_INDEX_KEY;
        // a null table is returned without it.
        int activeViewIndex = viewManager.getSelectedIndex();
        Hashtable tableProperties = null;
        tableProperties = viewManager.getSelectedView()
                                     .getTable();

        if (tableProperties != null) {
            tableProperties.put(ACTIVE_VIEW_INDEX_KEY,
                Integer.toString(activeViewIndex));
        }

        return tableProperties;
    }

    @Override
    public void setSettingsTable(Hashtable properties) {
        // The table must hold the index as a string under ACTIVE_VIEW_INDEX_KEY; a missing entry
        // makes Integer.parseInt throw NumberFormatException.
        int activeViewIndex = Integer.parseInt((String) properties.get(
                    ACTIVE_VIEW_INDEX_KEY));
        AbstractViewPanel activeView = viewManager.getView(activeViewIndex);

        // The view is switched only when needed, and the stored properties then go to the view
        // that was named.
        if (viewManager.getSelectedIndex() != activeViewIndex) {
            viewManager.selectView(activeViewIndex);
        }

        activeView.setTable(properties);
    }

    /**
     * Shared by getSettingsTable and setSettingsTable to store the selected view index in the
     * properties.
     */
    public final static String ACTIVE_VIEW_INDEX_KEY = "active view index";
}
