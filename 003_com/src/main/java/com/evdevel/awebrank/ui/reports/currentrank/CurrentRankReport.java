/*
 * Hosts the current-rank report as a settings panel with four output views held by an
 * AWRUIOutputViewManager, plus the project's shared search-engine, keyword and URL input panels.
 * Change flags arrive through handleLoadedEvent while the report is shown, or through
 * handleOtherEvent and setPendingEventInfo while it is hidden, where they are merged into
 * lastEvent. Each event is also stored per view in viewEvents and marks every view as needing a
 * refresh. handleLoadedEvent and onActivate turn the flags into a list of panels to reload and
 * pass that list to addActions. initialize restores the last view from project storage,
 * onDeactivate writes it back, and static constants give the column ids and resource keys used by
 * the report tables.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.MultipleDateView;
import com.evdevel.awebrank.ui.MultipleSelectDatePanel;
import com.evdevel.awebrank.ui.UrlReportPanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.event.ChangeFlags;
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

public class CurrentRankReport extends AbstractSettingsPanel {

    /**
     * The last event as set by an event or by
     * a view change.
     */
    private DatabaseChangeInfo lastEvent;

    /**
     * The manager of this report's views.
     */
    private AWRUIOutputViewManager viewManager;

    /**
     * The last events for each view.
     */
    private DatabaseChangeInfo[] viewEvents;

    //this is the most recently saved selected index

    private int activeViewIndex = -1;

    /**
     * Project storage preference key for the view index; onDeactivate and setLastActiveView write
     * it and initialize reads it.
     */
    public static final String LAST_ACTIVE_VIEW_KEY = "CurrentRank.LastActiveView";
    
    /**
     * The four view index constants must match the order of the addView calls in the constructor
     * (CurrentRankReport2 at 0, ExtendedCurrentRankView at 1, CurrentRankChartView at 2, the
     * MultipleDateView at 3), because handleLoadedEvent and onActivate cast the views fetched at
     * these indices to those classes.
     */
    public static final int CURRENT_RANK_VIEW_INDEX = 0;

    public static final int CHART_VIEW_INDEX = 2;
    
    public static final int MULTIPLE_DATE_VIEW_INDEX = 3;

    public static final int EXTENDED_VIEW_INDEX = 1;
    
    /**
     * Fallback view used by initialize when no index is stored or the stored one is negative.
     */
    public static final int FIRST_VIEW_INDEX = CURRENT_RANK_VIEW_INDEX;

    /**
     * Per-project input panel instances obtained in the constructor; handleLoadedEvent and
     * onActivate queue them for reload, and getContextHelp attaches help entries to their
     * components.
     */
    private URLInputPanel urlPanel;

    private SEInputPanel sePanel;

    private KeywordInputPanel keywordPanel;


    /**
     * Resolved from the application resource bundle when the class loads; getTitleKey returns it
     * and the view manager receives it in the constructor.
     */
    public static final String REPORT_TITLE = Application.getResourceBundle().getString("report1.title");

    /**
     * Column ids double as indices: ids 0 to 10 line up with positions in ALL_COLUMN_KEYS, so
     * ALL_COLUMN_KEYS[URL_COLUMN] is "cr.url", the same key getColumnKeyFor returns for 7, while
     * ids 11 to 14 get their keys only from getColumnKeyFor.
     */
    public static final int URL_COLUMN = 7;
    public static final int POS_COLUMN = 0;
    public static final int LPOS_COLUMN = 1;
    public static final int CHANGES_COLUMN = 2;
    public static final int PG_COLUMN = 3;
    public static final int BEST_COLUMN = 4;
    public static final int FILTER_RANK_COLUMN = 5;
    public static final int ALEXA_RANK_COLUMN = 6;
    public static final int SE_QUERY_COLUMN = 8;
    public static final int SE_LOCATION_COLUMN = 9;
    public static final int COMPETITION_COLUMN = 10;
    public static final int KEYWORD_TAB_TITLE_COLUMN = 11;
    public static final int EVENT_DESCRIPTION_COLUMN = 12;
    public static final int MOZRANK_COLUMN = 13;
    public static final int DOMAIN_MOZRANK_COLUMN = 14;
    /**
     * Equals the length of SE_COLUMNS, which holds the query, location and competition columns.
     */
    public static final int SE_COLUMN_COUNT = 3;

    /**
     * Keys for columns 0 to 6 in id order, the same strings getColumnKeyFor returns without the
     * tooltip variant.
     */
    public static final String[] BASIC_COLUMN_KEYS = new String[] {
            "cr.pos", "cr.lpos", "cr.changes",  "cr.pg", "cr.best", "filter.rank", "alexarank"};

    public static final String[] ALL_COLUMN_KEYS = new String[] {
            "cr.pos", "cr.lpos", "cr.changes",  "cr.pg", "cr.best", "filter.rank",
            "alexarank",  "cr.url", "cr.se", "query.title",
            "googleimport.competition" };

    /**
     * Display order of the rank columns; URL and the three search-engine columns are not in it.
     * indexOfColumn looks ids up here, so MOZRANK_COLUMN (13) is at position 7.
     */
    public static int[] COLUMN_ORDER = new int[] {
            POS_COLUMN, LPOS_COLUMN, CHANGES_COLUMN,
            PG_COLUMN, BEST_COLUMN, FILTER_RANK_COLUMN, ALEXA_RANK_COLUMN,
            MOZRANK_COLUMN, DOMAIN_MOZRANK_COLUMN, KEYWORD_TAB_TITLE_COLUMN, EVENT_DESCRIPTION_COLUMN
            };

    /**
     * Subset of COLUMN_ORDER that stops at FILTER_RANK_COLUMN; the Alexa, mozRank, title and event
     * columns are not listed.
     */
    public static int[] SORT_COLUMNS = new int[] {
            POS_COLUMN, LPOS_COLUMN, CHANGES_COLUMN,
            PG_COLUMN, BEST_COLUMN, FILTER_RANK_COLUMN
            };

    /**
     * COLUMN_ORDER has 11 entries, so COLUMN_COUNT is 12 and DOUBLE_COLUMN_COUNT is 24; every term
     * of ZERO_INDEX is multiplied by zero, so it evaluates to 0.
     */
    public static final int COLUMN_COUNT = COLUMN_ORDER.length + 1;
    public static final int DOUBLE_COLUMN_COUNT = COLUMN_COUNT * 2;
    public static final int ZERO_INDEX = (
            0 * CurrentRankReport.DOUBLE_COLUMN_COUNT * CurrentRankReport.DOUBLE_COLUMN_COUNT +
            0 * CurrentRankReport.DOUBLE_COLUMN_COUNT +
            0);

    static final int[] FILTER_COLUMNS = new int[] {
            URL_COLUMN};

    public static int[] SE_COLUMNS = new int[] {
            SE_QUERY_COLUMN, SE_LOCATION_COLUMN, COMPETITION_COLUMN
            };

    /**
     * Full column sequence with the three search-engine columns and URL ahead of COLUMN_ORDER's
     * entries; EXPORT_COLUMNS below repeats it only up to FILTER_RANK_COLUMN.
     */
    public static int[] ORDERED_COLUMNS = new int[] {
            SE_QUERY_COLUMN, SE_LOCATION_COLUMN, COMPETITION_COLUMN,
            URL_COLUMN,
            POS_COLUMN, LPOS_COLUMN, CHANGES_COLUMN,
            PG_COLUMN, BEST_COLUMN, FILTER_RANK_COLUMN,
            ALEXA_RANK_COLUMN,
            MOZRANK_COLUMN, DOMAIN_MOZRANK_COLUMN, KEYWORD_TAB_TITLE_COLUMN,
            EVENT_DESCRIPTION_COLUMN
            };

    public static int[] EXPORT_COLUMNS = new int[] {
            SE_QUERY_COLUMN, SE_LOCATION_COLUMN, COMPETITION_COLUMN,
            URL_COLUMN,
            POS_COLUMN, LPOS_COLUMN, CHANGES_COLUMN,
            PG_COLUMN, BEST_COLUMN, FILTER_RANK_COLUMN
            };

    /**
     * Help entries looked up by id when the report is built; getContextHelp and the
     * set...HelpComponent methods attach them to on-screen components.
     */
    private HelpEntry descHelp =
        ContextHelpCatalog.getContextHelp("cr-desc",null);
    private HelpEntry keywordHelp =
        ContextHelpCatalog.getContextHelp("kwinput",null);
    private HelpEntry urlHelp =
        ContextHelpCatalog.getContextHelp("cr-urlinput",null);
    private HelpEntry seHelp =
        ContextHelpCatalog.getContextHelp("seinput",null);
    private HelpEntry outputHelp =
        ContextHelpCatalog.getContextHelp("cr-output",null);
    private HelpEntry filterHelp =
        ContextHelpCatalog.getContextHelp("filterpanel",null);
    private HelpEntry comparisonDateHelp =
        ContextHelpCatalog.getContextHelp("comparisondateinput",null);
    private HelpEntry dateRangeHelp =
        ContextHelpCatalog.getContextHelp("daterangeinput",null);

    /**
     * Built on the first getContextHelp call and reused by later calls.
     */
    private LinkList contextHelp;

    /**
     * The key for storing the active view index.
     */
    public static final String ACTIVE_VIEW_INDEX_KEY = "active view index";

    /**
     * Registers the report with the project and fetches the project's shared input panels, then
     * creates the four views and adds them in index-constant order. viewEvents is sized only after
     * all addView calls, so it has one slot per view (four here); a view added after that point
     * would get an index from indexOfView that lies past the end of the array.
     */
    public CurrentRankReport(Project project) {
        super(project, 0);
        ((Project) getProject()).AddReport(this);
        sePanel = SEInputPanel.getInstance((Project)getProject());
        keywordPanel = KeywordInputPanel.getSelectionPanel((Project)getProject());
        urlPanel = URLInputPanel.getInstance((Project)getProject());
        viewManager = new AWRUIOutputViewManager((Project)getProject(),getTitleKey());
        CurrentRankReport2 crr = new CurrentRankReport2(this,urlPanel,viewManager);
        ExtendedCurrentRankView ecr = new ExtendedCurrentRankView(this,urlPanel,viewManager);
        CurrentRankChartView crcv = new CurrentRankChartView(this,urlPanel,viewManager);
        
        // The multiple-date view stores its preferences under its own key prefix and renders
        // through UrlReportPanel. It enables its date range only when the manager reports the
        // filter as enabled for the project, and it reads and writes its model through this
        // report's viewEvents slot via eventForView and setEventForView.
        MultipleDateView mdv = new MultipleDateView(this,urlPanel,viewManager, 1) {
            //override the key prefix for this view
            @Override
            protected String getStorageKeyPrefix () {
                return "CurrentRankMultipleDateView";
            }
            //override the DateOutputPanel used by this view.
            @Override
            protected MultipleDateOutputPanel createOutputPanel(
                AbstractSettingsPanel settingsPanel,
                MultipleSelectDatePanel datePanel, MultipleDateView view,
                int displayMode) {

                return new UrlReportPanel(settingsPanel, datePanel, view, displayMode);
            }

            @Override
            public boolean isRangeEnabled() {
                return CurrentRankReport.this.isMultipleDateEnabled();
            }
            //override to track model for the active view
            @Override
            public DatabaseChangeInfo createModel(AbstractViewPanel view) {
                return CurrentRankReport.this.eventForView(view);
            }

            @Override
            public void applyModel(AbstractViewPanel view,DatabaseChangeInfo model) {
                CurrentRankReport.this.setEventForView(view,model);
            }
        };
        viewManager.addView(crr);
        viewManager.addView(ecr); 
        viewManager.addView(crcv);
        viewManager.addView(mdv);
        viewEvents = new DatabaseChangeInfo[viewManager.getViewCount()];
    }

    /**
     * Reacts to a change while the report is shown. PROJECT_CLOSING first deactivates the two
     * table views. The flags are copied into a fresh lastEvent, which replaces every view's stored
     * event and marks all views pending. The checks below then pick the panels to reload:
     * KEYWORDS_UPDATED wins over new or changed project dates, which win over
     * MULTIPLE_DATES_CHANGED, which wins over the per-flag checks of the final branch. The chosen
     * panels go to addActions in one batch.
     */
    @Override
    public void handleLoadedEvent(ChangeFlags param) {
        Application.log(java.util.logging.Level.FINEST, "\t[CurrentRankReport] refresh called");
        
        if ( param.hasFlags(DatabaseChangeInfo.PROJECT_CLOSING)) {
	        // deactivate the current rank views
	        ((CurrentRankReport2)viewManager.getView(CURRENT_RANK_VIEW_INDEX)).onDeactivate();
	        ((ExtendedCurrentRankView)viewManager.getView(EXTENDED_VIEW_INDEX)).onDeactivate();	    
        }
        
        lastEvent = new DatabaseChangeInfo(param.getFlags());
        setEventForAllViews(lastEvent);
        
        // The input panel manager receives the raw flags before any panel is queued.
        ReportInputPanelManager.getInstance((Project)getProject()).setListener(param);

        Vector actions = new Vector();
        // Tested outside the else-if chain below, so the keyword panel is queued whichever branch
        // follows.
        if (param.hasFlags(DatabaseChangeInfo.KEYWORD_SELECTION_CHANGED) ) {
            		actions.add(keywordPanel);
        }
        if(param.hasFlags(DatabaseChangeInfo.KEYWORDS_UPDATED)) {
            actions.add(keywordPanel);
        }else if (param.hasFlags(DatabaseChangeInfo.NEW_DATE_RANGE) ||
                param.hasFlags(DatabaseChangeInfo.PROJECT_DATES_CHANGED)) {
            Project pr = (Project)getProject();
            // Only NEW_DATE_RANGE clears the project's selected dates; PROJECT_DATES_CHANGED alone
            // keeps them.
            if (param.hasFlags(DatabaseChangeInfo.NEW_DATE_RANGE)) {
                pr.ResetSelectedDates();
            }
            Project.SEKey result = ReportInputPanelManager.getInstance((Project)getProject()).getKey();
            // Views are reloaded only when the project reports the input manager's current
            // search-engine key as updated, and RemoveSEKeyUpdated is then called for that same
            // key. For the two table views the date-range page model is marked for refresh and
            // queued; the chart and multiple-date views get their action bar queued instead.
            if (pr.SEKeyUpdated(result)) {
                //refresh only the currently selected view
                int sel = viewManager.getSelectedIndex();
                DateRangePanel panel = null;
                if (sel == CURRENT_RANK_VIEW_INDEX) {
                    CurrentRankReport2 crr = (CurrentRankReport2)viewManager.getSelectedView();
                    panel = (DateRangePanel) crr.getPageModel();
                    panel.markNeedsRefresh();
                    actions.add(panel);
                } else if (sel == EXTENDED_VIEW_INDEX) {
                    ExtendedCurrentRankView ecr = (ExtendedCurrentRankView)viewManager.getSelectedView();
                    panel = (DateRangePanel) ecr.getPageModel();
                    panel.markNeedsRefresh();
                    actions.add(panel);
                } else {
                	actions.add(viewManager.getSelectedView().getActionBar());
                }
                pr.RemoveSEKeyUpdated(result);
            }
        }else if (param.hasFlags(DatabaseChangeInfo.MULTIPLE_DATES_CHANGED)) {
        //only the multiple date view needs an update
            int sel = viewManager.getSelectedIndex();
        	// Other views are not queued here; they still carry the pending-refresh mark set by
        	// setEventForAllViews.
        	if (sel == MULTIPLE_DATE_VIEW_INDEX) {
                actions.add(viewManager.getSelectedView().getPageModel() );
            }
        }else {
            // Final branch: each flag group adds its own panel independently, so one event can
            // queue several, e.g. SEARCH_ENGINES_CHANGED together with SORT_CHANGED queues sePanel
            // and the selected view's page model.
            if (param.hasFlags(DatabaseChangeInfo.KEYWORDS_CHANGED) ||
                    param.hasFlags(DatabaseChangeInfo.KEYWORD_LIST_CHANGED)) {
                actions.add(keywordPanel);
            }
            if(param.hasFlags(DatabaseChangeInfo.SEARCH_ENGINES_CHANGED)) {
                actions.add(sePanel);
            }
            if (param.hasFlags(DatabaseChangeInfo.URL_TREE_CHANGED) ||
                    param.hasFlags(DatabaseChangeInfo.URL_SELECTION_CHANGED) ||
                    param.hasFlags(DatabaseChangeInfo.URLS_CHANGED)) {
                actions.add(urlPanel);
            }
            if (param.hasFlags(DatabaseChangeInfo.DATA_CHANGED) ||
            		param.hasFlags(DatabaseChangeInfo.RESULTS_CHANGED) ||
            		param.hasFlags(DatabaseChangeInfo.DATES_CHANGED) ||
            		param.hasFlags(DatabaseChangeInfo.DISPLAY_CHANGED)) {
            	// DATES_CHANGED also clears the project's selected dates and, when a table view is
            	// shown, marks its date-range panel stale before the page model is queued.
            	if (param.hasFlags(DatabaseChangeInfo.DATES_CHANGED)) {
            		Project pr = (Project)getProject();
            		pr.ResetSelectedDates();

            		int sel = viewManager.getSelectedIndex();
            		if (sel == CURRENT_RANK_VIEW_INDEX || sel == EXTENDED_VIEW_INDEX) {
                        DateRangePanel panel = null;
                        panel = (DateRangePanel)viewManager.getSelectedView().getPageModel();
                        panel.markNeedsRefresh();
            		}
            	}
                actions.add(viewManager.getSelectedView().getPageModel());
            }
            if (param.hasFlags(DatabaseChangeInfo.FILTER_CHANGED) ||
                    param.hasFlags(DatabaseChangeInfo.TOOLBAR_CHANGED)) {
                actions.add(viewManager.getSelectedView().getActionBar());
            }
            if(param.hasFlags(DatabaseChangeInfo.SORT_CHANGED)) {
                actions.add(viewManager.getSelectedView().getPageModel());
            }
        }
        addActions(actions);
    }


    /**
     * Returns the event stored for a view, or null for a null view. The slot comes from
     * indexOfView, so the view must belong to this report's manager.
     */
    public DatabaseChangeInfo eventForView(AbstractViewPanel view) {
        if (view == null)
            return null;
        int index = viewManager.indexOfView(view);
        return viewEvents[index];
    }

    /**
     * Puts the same object in every slot, so later addFlags calls on it (see handleOtherEvent)
     * show up in each view's event until setEventForView replaces one. It also sets the
     * refresh-pending mark on all views, which onActivate checks.
     */
    public void setEventForAllViews(DatabaseChangeInfo sevent) {
        int j = viewManager.getViewCount();
        while (--j >= 0) {
            viewEvents[j] = sevent;
            viewManager.getView(j).setRefreshPending(true);
        }
    }

    /**
     * A null view is ignored; otherwise only that view's slot changes.
     */
    public void setEventForView(AbstractViewPanel view,DatabaseChangeInfo sevent) {
        if (view == null)
            return;
        int index = viewManager.indexOfView(view);
        viewEvents[index] = sevent;
    }

    public DatabaseChangeInfo getLastEvent() {
        return lastEvent;
    }

    /**
     * The base class result is discarded; the panel returned is whichever one the project's input
     * panel manager currently holds.
     */
    @Override
    public JPanel getInputPanel() {
        super.getInputPanel();
        return ReportInputPanelManager.getInstance((Project)getProject()).getCurrentPanel();
    }

    /**
     * Collects changes while the report is hidden. A new event starts when none is pending or when
     * the flags carry NEW_DATE_RANGE or MULTIPLE_DATES_CHANGED, which drops whatever was pending.
     * Otherwise the flags are added to the pending event: SORT_CHANGED followed by FILTER_CHANGED
     * leaves both set, and onActivate's branch order then handles FILTER_CHANGED.
     */
    @Override
    public void handleOtherEvent(ChangeFlags flags) {
        Application.log(Level.FINEST, "[CurrentRankReport] SetPendingEventInfo ");
        if (lastEvent == null || flags.hasFlags(DatabaseChangeInfo.NEW_DATE_RANGE)
                || flags.hasFlags(DatabaseChangeInfo.MULTIPLE_DATES_CHANGED)) {
            lastEvent = new DatabaseChangeInfo(flags.getFlags());
        } else {
            lastEvent.addFlags(flags.getFlags());
        }
        setEventForAllViews(lastEvent);
    }

    /**
     * An event while the report's tab is not shown (a check's results behind its progress tab) is
     * kept for the views as well, so that showing the tab reloads them.
     */
    @Override
    public void setPendingEventInfo(ChangeFlags flags) {
        // The base class bookkeeping runs first, then the flags join lastEvent through
        // handleOtherEvent.
        super.setPendingEventInfo(flags);
        handleOtherEvent(flags);
    }

    @Override
    public void onClose() {}

    @Override
    public void refresh() {
        // The reload happens in onActivate (as in the other rank reports).
    }

    /**
     * Shown again: reloads the input panels and views the pending change event touches.
     */
    @Override
    public void onActivate() {
        // Consumes lastEvent: it resets the input panel manager, picks at most one reload branch
        // from the pending flags, and then clears lastEvent so that the next activation starts
        // empty.
        Application.log(java.util.logging.Level.FINE, "[" + getTitleKey() + "] Trying to refresh...");
        Vector actions = new Vector();
        //always reset the notifications for the input panels changes

        ReportInputPanelManager.getInstance((Project)getProject()).resetPanel();
        viewManager.getToolBarPanel().revalidate();

        // Records whether a branch already handled loading; if none did and the keyword panel
        // isn't ready yet, the keyword panel is queued anyway so it loads at least once.
        boolean needsLoad = false;

        if (lastEvent != null) {
            ReportInputPanelManager.getInstance((Project)getProject()).setListener(lastEvent);
            // Only the first matching flag group is handled, in this order: new dates or keywords,
            // multiple dates, search engines, URLs, filter, sort, toolbar, results or dates. For
            // example, pending KEYWORDS_CHANGED plus FILTER_CHANGED queues only the keyword panel.
            if (lastEvent.hasFlags(DatabaseChangeInfo.NEW_DATE_RANGE) ||
                    lastEvent.hasFlags(DatabaseChangeInfo.KEYWORDS_CHANGED) ||
                    lastEvent.hasFlags(DatabaseChangeInfo.KEYWORD_LIST_CHANGED)) {
                needsLoad = true;
                if (lastEvent.hasFlags(DatabaseChangeInfo.NEW_DATE_RANGE)) {
                    ((Project)getProject()).ResetSelectedDates();
                }
                actions.add(keywordPanel);
            }else if (lastEvent.hasFlags(DatabaseChangeInfo.MULTIPLE_DATES_CHANGED)){
	            int sel = viewManager.getSelectedIndex();
	        	if (sel == MULTIPLE_DATE_VIEW_INDEX) {
	                actions.add(viewManager.getSelectedView().getPageModel() );
	            }
            } else if (lastEvent.hasFlags(DatabaseChangeInfo.SEARCH_ENGINES_CHANGED) ||
                       lastEvent.hasFlags(DatabaseChangeInfo.SEARCH_ENGINE_SELECTION_CHANGED)) {
                needsLoad = true;

                // The keyword panel is queued while it isn't ready; the search-engine panel only
                // once it is.
                if (!keywordPanel.isReady()) {
                    actions.add(keywordPanel);
                } else {
                    actions.add(sePanel);
                }
            } else if (lastEvent.hasFlags(DatabaseChangeInfo.URL_TREE_CHANGED) ||
                       lastEvent.hasFlags(DatabaseChangeInfo.URL_SELECTION_CHANGED)) {
                needsLoad = true;
                // the URL panel is refreshed only when both the SE and keyword panels are loaded
                if (sePanel.isLoaded() && keywordPanel.isReady()) {
                    actions.add(urlPanel);

                } else {
                    actions.add(keywordPanel);
                }
            } else if (lastEvent.hasFlags(DatabaseChangeInfo.FILTER_CHANGED)){
                needsLoad = true;
                int sel = viewManager.getSelectedIndex();
                // Filter and sort changes reload the chart only when it is the shown view;
                // otherwise the chart view is just marked pending.
                if (sel == CHART_VIEW_INDEX) {
                    actions.add(viewManager.getSelectedView().getActionBar());
                } else {
                    viewManager.getView(CHART_VIEW_INDEX).setRefreshPending(true);
                }
            } else if (lastEvent.hasFlags(DatabaseChangeInfo.SORT_CHANGED)) {
                needsLoad = true;
                int sel = viewManager.getSelectedIndex();
                if (sel == CHART_VIEW_INDEX) {
                    actions.add(viewManager.getSelectedView().getPageModel());
                } else {
                    viewManager.getView(CHART_VIEW_INDEX).setRefreshPending(true);
                }
            } else if (lastEvent.hasFlags(DatabaseChangeInfo.TOOLBAR_CHANGED)){
                //update the toolbar panel
                int sel = viewManager.getSelectedIndex();
                // Toolbar changes update the action bar of any shown view except the chart.
                if (sel != CHART_VIEW_INDEX) {
                    actions.add(viewManager.getSelectedView().getActionBar());
                }
            } else if (lastEvent.hasFlags(DatabaseChangeInfo.RESULTS_CHANGED) ||
            		lastEvent.hasFlags(DatabaseChangeInfo.DATES_CHANGED)){
                needsLoad = true;
            	// DATES_CHANGED marks a shown table view's date-range panel stale and resets the
            	// project's selected dates; results-only changes just queue the selected page
            	// model.
            	if (lastEvent.hasFlags(DatabaseChangeInfo.DATES_CHANGED)) {
            		int sel = viewManager.getSelectedIndex();
            		if (sel == CURRENT_RANK_VIEW_INDEX || sel == EXTENDED_VIEW_INDEX) {
                        DateRangePanel panel = null;
                        panel = (DateRangePanel)viewManager.getSelectedView().getPageModel();
                        panel.markNeedsRefresh();
            		}
            		((Project)getProject()).ResetSelectedDates();
            	}
            	actions.add(viewManager.getSelectedView().getPageModel());
            }
            
            // Checked outside the chain, so closing deactivates the table views whatever else was
            // pending.
            if (lastEvent.hasFlags(DatabaseChangeInfo.PROJECT_CLOSING)) {
    	        // deactivate the current rank views
                ((CurrentRankReport2)viewManager.getView(CURRENT_RANK_VIEW_INDEX)).onDeactivate();
                ((ExtendedCurrentRankView)viewManager.getView(EXTENDED_VIEW_INDEX)).onDeactivate();	    
            }
        }
        //making sure KW panel is called at least once
        if (!needsLoad && !keywordPanel.isReady()) {
            Application.log(Level.FINEST, "[Keyword] Input panel not initialized yet...");
            actions.add(keywordPanel);
        }

        if (lastEvent != null)
            lastEvent = null;

        // setSelected runs before the fallbacks below. With nothing queued, the view reloads its
        // page model if it is pending refresh (clearing the mark) or if isChanged reports a
        // change; otherwise a shown chart view only refreshes its output panel. If the list is
        // still empty, the chart case included, the view's own onActivate runs.
        AbstractViewPanel cView = viewManager.getSelectedView();
        
        cView.setSelected(true, true); 
        
        if (cView.isRefreshPending() && actions.size() == 0 ) {
            actions.add(cView.getPageModel() );
            cView.setRefreshPending(false);
        } else {
            if (actions.size() == 0 )
                if (isChanged()) {
                    actions.add(cView.getPageModel() );
                    cView.setRefreshPending(false);
                } 
                else {
                	if (viewManager.getSelectedIndex() == CHART_VIEW_INDEX) {
                        ((CurrentRankChartView)cView).refreshOutputPanel();
                	}
                }
        }

        if (actions.size() == 0 ) {
            // nothing else queued: just activate the current view
                cView.onActivate();
        }

        addActions(actions);
    }

    /**
     * Only the chart view supplies a map, its page cache; every other view yields null.
     */
    @Override
    public HashMap getSettingsMap() {
        //return the cached results map
        int view_index = viewManager.getSelectedIndex();
        if (view_index == CHART_VIEW_INDEX) {
            return ((CurrentRankChartView)getActiveView()).getPageCache();
        } else {
            return null;
        }
    }

    @Override
    public void setScale(double d) {}

    @Override
    public String getTitleKey() {
        return REPORT_TITLE;
    }

    /**
     * While activeViewIndex is still negative, as it is before initialize has run, the choice is
     * only written to project storage for initialize to pick up, with the extended flag stored
     * under "ExtendedCurrentRankMode" for view 1. Afterwards the index is taken over, the extended
     * view's group mode is set, and the view is shown at once.
     */
    public void setLastActiveView(int pos, boolean extendedMode) {
        if (activeViewIndex < 0) {
            getProject().GetProjectStorage().setIntPreference(CurrentRankReport.LAST_ACTIVE_VIEW_KEY, pos);
            if( pos == CurrentRankReport.EXTENDED_VIEW_INDEX)
            {
                getProject().GetProjectStorage().setBooleanPreference("ExtendedCurrentRankMode", extendedMode);
            }
        } else {
            activeViewIndex = pos;
            if (pos == CurrentRankReport.EXTENDED_VIEW_INDEX )
            {
                    ((ExtendedCurrentRankView)getView(pos)).setSeGroupMode(extendedMode);
            }
            viewManager.showView(activeViewIndex, true);
        }
    }

    /**
     * Disposes all views, then saves the selected view's index under LAST_ACTIVE_VIEW_KEY so
     * initialize can restore it.
     */
    @Override
    public void onDeactivate() {
        viewManager.disposeAll();
        activeViewIndex = viewManager.getSelectedIndex();
        if (activeViewIndex < -1) {
            activeViewIndex = 0;
        }

        ((ProjectStorage)getProject().GetProjectStorage()).setIntPreference(CurrentRankReport.LAST_ACTIVE_VIEW_KEY, activeViewIndex);
    }

    /**
     * Clears the selection and refreshes every view, then shows the stored view before freezing
     * the manager; a stored value that is missing or negative falls back to view 0. Setting
     * activeViewIndex here also switches setLastActiveView from storing the choice to showing it.
     */
    @Override
    public void initialize() {
        viewManager.clearSelection();
        viewManager.refreshAll();
        activeViewIndex = getProject().GetProjectStorage().getIntPreference(LAST_ACTIVE_VIEW_KEY, FIRST_VIEW_INDEX);
        if (activeViewIndex < 0) {
            //there's no last index selected, give the default one
            activeViewIndex = CurrentRankReport.FIRST_VIEW_INDEX;
        }
        viewManager.showView(activeViewIndex,false);
        viewManager.freeze();
    }

    void setActiveViewIndex(int index) {
        viewManager.selectView(index);
    }

    public AbstractViewPanel getActiveView() {
        return viewManager.getSelectedView();
    }

    public int getActiveViewIndex() {
        return viewManager.getSelectedIndex();
    }

    public AbstractViewPanel getView(int index) {
        return viewManager.getView(index);
    }

    public boolean isMultipleDateEnabled() {
        return viewManager.isFilterEnabledForProject();
    }

    /**
     * The header, footer and content components come from whichever view is selected when these
     * factory methods are called.
     */
    @Override
    protected JPanel createToolPanel() {
        return viewManager.getSelectedView().getHeaderPanel();
    }

    @Override
    protected JPanel createFooterPanel() {
        return viewManager.getSelectedView().getFooterPanel();
    }

    @Override
    protected JPanel createMainPanel() {
        return ReportInputPanelManager.getInstance((Project)getProject()).getCurrentPanel();
    }

    @Override
    protected JComponent createContentComponent() {
        return viewManager.getSelectedView().getTitleComponent();
    }

    /**
     * The project's context-help button is handed over before the manager builds the panel that
     * carries it.
     */
    @Override
    protected JPanel createOptionsPanel() {
        viewManager.setTrailingButton(getProject().GetContextHelpButton());
        return viewManager.buildPanel();
    }

    /**
     * Same as getColumnKeyFor without the tooltip variant.
     */
    public static String getColumnKey(int col_index) {
    	return getColumnKeyFor(col_index,false);
    }

    /**
     * Maps a column id to its resource key. Only POS and LPOS have a separate tooltip key:
     * (LPOS_COLUMN, true) gives "cr.lpos.short" and (LPOS_COLUMN, false) gives "cr.lpos". Every
     * other id from 0 to 14 returns the same key either way, and any id outside that range falls
     * through to null.
     */
    public static String getColumnKeyFor(int col_index, boolean tooltip) {
    	String key = null;
    	
        switch(col_index) {
            case POS_COLUMN:  	return (key = (tooltip ? "cr.pos.short" : "cr.pos"));
            case LPOS_COLUMN:  	return (key = (tooltip ? "cr.lpos.short" : "cr.lpos"));
            case CHANGES_COLUMN:  	return (key = (tooltip ? "cr.changes" : "cr.changes"));
            case PG_COLUMN:  	return (key = (tooltip ? "cr.pg" : "cr.pg"));
            case BEST_COLUMN:  	return (key = (tooltip ? "cr.best" : "cr.best"));
            case FILTER_RANK_COLUMN:return (key = (tooltip ? "filter.rank" : "filter.rank"));
            case ALEXA_RANK_COLUMN: return (key = (tooltip ? "alexarank" : "alexarank"));
            case URL_COLUMN: 	return (key = (tooltip ? "cr.url" : "cr.url"));
            case SE_QUERY_COLUMN:return (key = (tooltip ? "cr.se" : "cr.se"));
            case SE_LOCATION_COLUMN:return (key = (tooltip ? "query.title" : "query.title"));
            case EVENT_DESCRIPTION_COLUMN:return (key = (tooltip ? "event.description" : "event.description"));
            case COMPETITION_COLUMN:return (key = (tooltip ? "googleimport.competition" : "googleimport.competition"));
            case KEYWORD_TAB_TITLE_COLUMN:return (key = (tooltip ? "kw.tab.title" : "kw.tab.title"));
            case MOZRANK_COLUMN:return (key = (tooltip ? "mozRank" : "mozRank"));
            case DOMAIN_MOZRANK_COLUMN:return (key = (tooltip ? "Domain mozRank" : "Domain mozRank"));
    	}
    	return key;
    }
    
    /**
     * Position of a column id within COLUMN_ORDER, found by ReportUtils.indexOf.
     */
    public static int indexOfColumn(int col_index) {
    	return ReportUtils.indexOf(COLUMN_ORDER,col_index);
    }

    /**
     * Built once and cached, so the keyword list, URL tree and search-engine tree are tied to
     * their help entries only on the first call. Links are added in this order: description,
     * keywords, URLs, engines, comparison date, date range, filter, column selection, output.
     */
    @Override
    public LinkList getContextHelp() {
        if(contextHelp != null)
            return contextHelp;
        
        contextHelp = new LinkList();
        contextHelp.addLink(descHelp);
        keywordHelp.setComponent(keywordPanel.getList());
        contextHelp.addLink(keywordHelp);
        urlHelp.setComponent(urlPanel.getTreeView());
        contextHelp.addLink(urlHelp);
        seHelp.setComponent(sePanel.getTreeView());
        contextHelp.addLink(seHelp);
        contextHelp.addLink(comparisonDateHelp);
        contextHelp.addLink(dateRangeHelp);
        contextHelp.addLink(filterHelp);
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("selectcolumns",null));
		contextHelp.addLink(outputHelp);
        return contextHelp;
    }
        
    /**
     * The output and description entries point at the same component.
     */
    public void setOutputHelpComponent(JComponent comp) {
        outputHelp.setComponent(comp);
        descHelp.setComponent(comp);
    }
    
    /**
     * Comparison-date and date-range help exclude each other: setting one clears the other's
     * component, so only the date input most recently registered carries help.
     */
    public void setComparisonDateHelpComponent(JComponent comp) {
        comparisonDateHelp.setComponent(comp);
        dateRangeHelp.setComponent(null);
    }
    
    public void setFilterHelpComponent(JComponent comp) {
        filterHelp.setComponent(comp);
    }
    
    public void setDateRangeHelpComponent(JComponent comp) {
        comparisonDateHelp.setComponent(null);
        dateRangeHelp.setComponent(comp);
    }

    @Override
    public Icon getIcon() {
        return IconSet.URL_ICON;
    }

    @Override
    public String getDescription() {
        return UserInterface.GetSimpleResource("current.rank.tooltip");
    }

    /**
     * Returns the selected view's table with the view index added as a decimal string under
     * ACTIVE_VIEW_INDEX_KEY; a null table is returned as is, without the index.
     */
    @Override
    public Hashtable getSettingsTable() {
        int index = viewManager.getSelectedIndex();
        Object props = null;
        Hashtable result = viewManager.getSelectedView().getTable();
    	if (result != null) {
    		result.put(ACTIVE_VIEW_INDEX_KEY, Integer.toString(index));
    	}
        return result;
    }

    /**
     * Expects ACTIVE_VIEW_INDEX_KEY in the form getSettingsTable writes it; without that key
     * Integer.parseInt receives null and throws NumberFormatException. The view is selected only
     * if it isn't selected already, then it receives the whole table.
     */
    @Override
    public void setSettingsTable(Hashtable table) {
        int index = Integer.parseInt((String)table.get(ACTIVE_VIEW_INDEX_KEY));
        AbstractViewPanel view = viewManager.getView(index);
        if (viewManager.getSelectedIndex() != index) {
            viewManager.selectView(index);
        }
        view.setTable(table);
    }
}
