/*
 * Drives a Swing keyword rank report that shows four switchable output views, all fed by
 * project-wide search engine, keyword and URL input panels. Database change flags arrive through
 * handleLoadedEvent or handleOtherEvent, which store a pending DatabaseChangeInfo, place that same
 * object in every slot of viewEvents and mark every view as needing a refresh. When the report is
 * next activated, onActivate turns the pending flags into a list of panels to refresh, passes that
 * list to addActions and clears the pending event. initialize reads the last active view index
 * from project storage before freezing the view manager, and onDeactivate writes it back. Static
 * column ids, column orders and header resource keys are shared by the views, and getColumnKeyForm
 * maps each column id to its resource key.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.MultipleDateView;
import com.evdevel.awebrank.ui.MultipleSelectDatePanel;
import com.evdevel.awebrank.ui.QueryRankOutputPanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.LocalizedStrings;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KeywordRankReport extends AbstractSettingsPanel
{

	///////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	///////////////////////////////////////////////////////////////////////////
	public static final int MAX_COLUMN = 12;//it's the max of the modified columns below

	/**
	 * Column ids 0 to 11 select header resource keys in getColumnKeyForm; MAX_COLUMN (12) also
	 * serves as the keyword category column id in FULL_COLUMNS, COMPACT_COLUMNS and EXTRA_COLUMNS.
	 */
	public static final int QUERY_TITLE_COLUMN = 6;
	public static final int URL_COLUMN = 5;
	public static final int POS_COLUMN = 0;
	public static final int LAST_POS_COLUMN = 1;
	public static final int CHANGES_COLUMN = 2;
	public static final int PAGE_COLUMN = 3;
	public static final int BEST_COLUMN = 4;

	public static final int SE_COLUMN = 7;
	public static final int COMPETITION_COLUMN = 8;
	public static final int CUSTOM_TITLE_COLUMN = 9;
	public static final int TAB_TITLE_COLUMN = 10;
	public static final int DESCRIPTION_COLUMN = 11;



	//default column order
	public static int[] FIRST_COLUMNS = {URL_COLUMN, POS_COLUMN, LAST_POS_COLUMN, CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN,
			CUSTOM_TITLE_COLUMN, TAB_TITLE_COLUMN, DESCRIPTION_COLUMN};

	//order of columns for export
	public static int[] EXPORT_COLUMNS = {SE_COLUMN, QUERY_TITLE_COLUMN, COMPETITION_COLUMN, URL_COLUMN, POS_COLUMN,LAST_POS_COLUMN, CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN,
			CUSTOM_TITLE_COLUMN, TAB_TITLE_COLUMN, DESCRIPTION_COLUMN};

	//order of all columns, including the keyword category
	public static int[] FULL_COLUMNS = {SE_COLUMN, QUERY_TITLE_COLUMN, MAX_COLUMN, COMPETITION_COLUMN, URL_COLUMN, POS_COLUMN,LAST_POS_COLUMN,
			CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN, CUSTOM_TITLE_COLUMN, TAB_TITLE_COLUMN, DESCRIPTION_COLUMN};

	/**
	 * Holds the same six ids, in the same order, as DEFAULT_ORDER.
	 */
	public static int[] URL_FIRST_COLUMNS = {URL_COLUMN, POS_COLUMN, LAST_POS_COLUMN,
											CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN};

	/**
	 * Matches FULL_COLUMNS without the custom title, tab title and description columns.
	 */
	public static int[] COMPACT_COLUMNS = {SE_COLUMN, QUERY_TITLE_COLUMN, MAX_COLUMN, COMPETITION_COLUMN,
			URL_COLUMN, POS_COLUMN, LAST_POS_COLUMN, CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN};

	/**
	 * The first four entries of COMPACT_COLUMNS: search engine, query title, category and
	 * competition.
	 */
	public static int[] EXTRA_COLUMNS = {SE_COLUMN, QUERY_TITLE_COLUMN, MAX_COLUMN, COMPETITION_COLUMN};


	/**
	 * Array position equals column id here: "cr.pos" sits at index 0 for POS_COLUMN and "cr.url"
	 * at index 5 for URL_COLUMN.
	 */
	public static final String[] HEADER_KEYS = {
		//top columns keys:
		"cr.pos", "cr.lpos", "cr.changes", "cr.pg", "cr.best", "cr.url"};

	/**
	 * The first nine entries sit at the positions of column ids 0 to 8; the last three follow the
	 * order given in the inline comments.
	 */
	public static final String[] ALL_HEADER_KEYS = {
	/** top columns keys */
	"cr.pos","cr.lpos","cr.changes","cr.pg","cr.best","cr.url",
	/** query title */
	"query.title",
	/** search engine */
	"cr.se",
	/** competition */
	"googleimport.competition",
	/** tab title, description and category */
	"kw.tab.title","event.description","keyword.category"};


	///////////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS
	///////////////////////////////////////////////////////////////////////////


	//internal code for the report and the sort columns.
	//Defines what information we want and in what order.
	public static int []DEFAULT_ORDER=
	{URL_COLUMN, POS_COLUMN, LAST_POS_COLUMN, CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN};

	/**
	 * COMPACT_COLUMNS without the MAX_COLUMN category entry.
	 */
	public static int ORDER_WITHOUT_CATEGORY[] = {SE_COLUMN, QUERY_TITLE_COLUMN, COMPETITION_COLUMN,
			URL_COLUMN, POS_COLUMN, LAST_POS_COLUMN, CHANGES_COLUMN, PAGE_COLUMN, BEST_COLUMN};

	/**
	 * One event per view, indexed by the view manager's view index; sized in the constructor after
	 * all four views are added, so it only covers views added there.
	 */
	private DatabaseChangeInfo[] viewEvents;

	// active VIEW(not the view port of output) data:
	private SEInputPanel seInputPanel;
	/**
	 * Obtained per project from static factories in the constructor; getContextHelp later binds
	 * help entries to these panels' lists and tree views.
	 */
	private KeywordInputPanel keywordInputPanel;
	private URLInputPanel urlInputPanel;

	private AWRUIOutputViewManager viewManager;
	/**
	 * Loaded from storage in initialize and saved in onDeactivate; while it is negative,
	 * setActiveView only writes the storage preference.
	 */
	private int activeViewIndex;

	/**
	 * Flags collected since the last activation; handleOtherEvent merges into it,
	 * handleLoadedEvent replaces it, and onActivate consumes it and sets it back to null.
	 */
	private DatabaseChangeInfo pendingEvent;

	//storage keys
	public static final String LAST_ACTIVE_VIEW_KEY = "KeywordRank.LastActiveView";

	//view indexes - but they're defined only to simplify working with views.
	public static final int TABLE_VIEW_INDEX = 0;	//first
	/**
	 * These indexes follow the addView order in the constructor: 0 table, 1 extended, 2 chart, 3
	 * multiple date.
	 */
	public static final int FIRST_VIEW_INDEX = 0;
	public static final int EXTENDED_VIEW_INDEX = 1;
	public static final int CHART_VIEW_INDEX = 2;
	public static final int MULTIPLE_DATE_VIEW_INDEX = 3;

	//general
	public static final String reportName = Application.getResourceBundle ().getString ("report.query.rank");


	//title columns
	final static int []TITLE_COLUMNS = {QUERY_TITLE_COLUMN};
	/**
	 * FIRST_COLUMNS has 9 entries, so this is 12, and DOUBLE_COLUMN_SLOTS is 24.
	 */
	public final static int COLUMN_SLOTS = FIRST_COLUMNS.length + 3; //first view
	public final static int DOUBLE_COLUMN_SLOTS = 2 * COLUMN_SLOTS;	//first view
	public static final int PANEL_COUNT = 3;
	/**
	 * Every term is multiplied by zero (TABLE_VIEW_INDEX is 0), so this evaluates to 0.
	 */
	public final static int ZERO_OFFSET =				//first  view return 0
			TABLE_VIEW_INDEX * DOUBLE_COLUMN_SLOTS * DOUBLE_COLUMN_SLOTS +	   //0
			0 * DOUBLE_COLUMN_SLOTS +												  //0
			0; //always stays 0

	public static final String ACTIVE_VIEW_INDEX_KEY = "active view index";


	///////////////////////////////////////////////////////////////////////////
	// PUBLIC CONSTRUCTOR
	///////////////////////////////////////////////////////////////////////////
	public KeywordRankReport(AbstractProject project)
	{

		// The input panels are fetched before the views are built because every view receives
		// urlInputPanel.
		super(project, 1);

		((Project) getProject()).AddReport(this);

		seInputPanel = SEInputPanel.getInstance((Project)getProject());
		keywordInputPanel = KeywordInputPanel.getSelectionPanel((Project)getProject());
		urlInputPanel = URLInputPanel.getInstance((Project) getProject());

		// The manager is titled with the report name returned by getTitleKey.
		viewManager = new AWRUIOutputViewManager((Project) getProject(),getTitleKey());

		//create multiple views for result output
		KeywordRankView view = new KeywordRankView(this,urlInputPanel,viewManager);
		// Each addView call fixes the index that the *_VIEW_INDEX constants and viewEvents depend
		// on.
		viewManager.addView(view);

		ExtendedKeywordRankView view2 = new ExtendedKeywordRankView(this,urlInputPanel,viewManager);
		viewManager.addView(view2);

		KeywordRankChartView view3 = new KeywordRankChartView(this,urlInputPanel,viewManager);
		viewManager.addView(view3);

		// Passes mode 2 to the MultipleDateView constructor.
		KeywordsMultipleDateView view4 = new KeywordsMultipleDateView(this,urlInputPanel,viewManager, 2);
		viewManager.addView(view4);

		//create an array to hold views events
		viewEvents=new DatabaseChangeInfo[viewManager.getViewCount()];
	}

	/**
	 * Returns null once onActivate has consumed the event.
	 */
	public DatabaseChangeInfo getPendingEvent()
	{
		return pendingEvent;
	}


	/**
	 * Collects the panels affected by the given change flags and refreshes them.
	 */
	@Override
	public void handleLoadedEvent(ChangeFlags flags)
	{
		// we refresh keywords by deactivating the first view
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_LIST))
		{
			KeywordRankView view = (KeywordRankView)viewManager.getView (FIRST_VIEW_INDEX);
			view.onDeactivate();
		}

		//allow refresh by any change of those in the table
		Vector panelRefreshSet = new Vector();

		// Unlike handleOtherEvent, this discards any earlier pending flags, and every view
		// receives this same object through setEventForAllViews.
		pendingEvent = new DatabaseChangeInfo(flags.getFlags());
		setEventForAllViews(pendingEvent);

		ReportInputPanelManager.getInstance((Project) getProject()).setListener(flags);

		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_KEYWORD_SELECTION))
		{
			panelRefreshSet.add(keywordInputPanel);

		}

		// Because these are separate if blocks, one call can queue several panels; for example,
		// flags carrying both CHANGE_NEW_REPORT and a URL change reset the selected dates and
		// queue both keywordInputPanel and urlInputPanel.
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_NEW_REPORT) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_CASE) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_AND_CAT))
		{
			if(flags.hasFlags(DatabaseChangeInfo.CHANGE_NEW_REPORT))
			{
				((Project) getProject()).ResetSelectedDates();
			}
			panelRefreshSet.add(keywordInputPanel);
		}

		// case: search engine list and selection
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_SEARCH_ENGINE_SELECTION) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_SEARCH_ENGINE_LIST))
		{
			panelRefreshSet.add(seInputPanel);
		}

		// case: website list and selection
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_URL_LIST) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_URL_SELECTION) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_URL_SELECTION))//website list and selection
		{
			panelRefreshSet.add(urlInputPanel);
		}

		// case: date selection, date range or change settings
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_COMPARISON_DATES) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_RANGE_DATES) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_LATEST_DATES_NUMBER) ||
			flags.hasFlags(DatabaseChangeInfo.CHANGE_USE_LATEST_TO_COMPARE))
		{
			if(flags.hasFlags(DatabaseChangeInfo.CHANGE_LATEST_DATES_NUMBER))
			{
				// when user changes the LDN we want to reset pending selected dates
				((Project) getProject()).ResetSelectedDates();
				// Only a DateRangePanel page model is marked stale; other date panel types are
				// queued without being marked.
				AbstractDatePanel activePane = viewManager.getSelectedView().getPageModel();
				if (activePane instanceof DateRangePanel)
				{
					((DateRangePanel) activePane).markNeedsRefresh();
				}
			}
			// The same page model can also be queued by the CHANGE_FILTER_STRING block below;
			// Vector keeps both entries.
			panelRefreshSet.add(viewManager.getSelectedView().getPageModel());
		}

		// case: change filter settings (enabled or disabled)
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_FILTER_SETTINGS))
		{
			panelRefreshSet.add(viewManager.getSelectedView().getActionBar());
		}
		// case: change filter in use
		if (flags.hasFlags(DatabaseChangeInfo.CHANGE_FILTER_STRING))
		{
			panelRefreshSet.add(viewManager.getSelectedView().getPageModel());
		}

		// Hands the collected panels on for refresh in the order they were added.
		addActions(panelRefreshSet);
	}


	public void setActiveView(int index)
	{

		// While the index is negative, the view is not shown; the choice is only stored for
		// initialize to read later.
		if(activeViewIndex<0)
		{
			this.getProject().GetProjectStorage().setIntPreference(LAST_ACTIVE_VIEW_KEY,index);
		}else
		{
			activeViewIndex = index;
			viewManager.showView(activeViewIndex,true);
		}

	}

	@Override
	public void setScale (double scale)
	{
	}

	@Override
	public JPanel getMainPanel(){
		// The superclass result is discarded; the panel returned is the input panel manager's
		// current panel, the same one createMainPanel gives.
		super.getMainPanel();

		return ReportInputPanelManager.getInstance((Project) getProject() ).getCurrentPanel();
	}


	/**
	 * Returns the chart data when the chart view is selected.
	 */
	@Override
	public HashMap getSettingsMap()
	{
		// Any view other than the chart view yields null.
		if(viewManager.getSelectedIndex()==CHART_VIEW_INDEX)
		{
			return ((KeywordRankChartView) getActiveView()).getSeriesMap();
		}
		return null;
	}

	@Override
	public void refresh(){
		//we won't need this
		return;
	}

	@Override
	public void handleOtherEvent (ChangeFlags flags)
	{
		Application.log(Level.FINEST,"[KeywordRankReport] SetPendingEventInfo ");
		// Starts a new event when none is pending or when a new report is signalled; otherwise it
		// ORs the flags into the existing event. Example: pending CHANGE_URL_LIST plus incoming
		// CHANGE_FILTER_STRING leaves both flags set, and onActivate's else-if chain then takes
		// the URL branch only.
		if (pendingEvent == null || flags.hasFlags(DatabaseChangeInfo.CHANGE_NEW_REPORT))
		{
			pendingEvent = new DatabaseChangeInfo(flags.getFlags());
		}
		else
		{
			pendingEvent.addFlags(flags.getFlags());
		}

		setEventForAllViews(pendingEvent);
	}

	@Override
	public void onActivate()
	{

		Application.log( Level.FINE,"[" + getTitleKey() + "] Trying to refresh...");
		Vector panelRefreshSet = new Vector();

		boolean flagsOK = false;

		// The input panel manager is reset before its listener is pointed at the pending event.
		ReportInputPanelManager.getInstance((Project) getProject()).resetPanel();


		if (pendingEvent != null)
		{
			ReportInputPanelManager.getInstance((Project) getProject()).setListener(pendingEvent);

			// Only the first matching branch of this else-if chain runs, in order: keyword/new
			// report, search engine, URL, filter settings, filter string, date range.
			if ((pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_NEW_REPORT)) ||
				(pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_CASE)) ||
				(pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_AND_CAT)))
			{
				flagsOK = true;
				if (pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_NEW_REPORT))
				{
					((Project) getProject()).ResetSelectedDates();
				}
				panelRefreshSet.add(keywordInputPanel);
			}

			// case: search engine list and selection
			else if ((pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_SEARCH_ENGINE_SELECTION)) ||
					 (pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_SEARCH_ENGINE_LIST)))
			{
				flagsOK = true;
				// If the keyword panel does not need a repaint, it is queued in place of the
				// search engine panel.
				if(!keywordInputPanel.isNeedsRepaint())
				{
					panelRefreshSet.add(keywordInputPanel);
				}
				else  panelRefreshSet.add(seInputPanel);
			}

			// case: website list and selection
			else if ((pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_URL_LIST)) ||
					(pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_URL_SELECTION)))
			{
				// This branch leaves flagsOK false, so the check after the chain may queue
				// keywordInputPanel as well.
				if (seInputPanel.isLoaded() && keywordInputPanel.isNeedsRepaint())
				{
					panelRefreshSet.add(urlInputPanel);
				}
				else
				{
					panelRefreshSet.add(keywordInputPanel);
				}
			}

			// case: change filter settings (enabled or disabled)
			else if (pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_FILTER_SETTINGS))
			{
				flagsOK = true;
				// if the selected tab is not this one, we'll regenerate date info, but not output info
				if (viewManager.getSelectedIndex()==CHART_VIEW_INDEX)
				{
					panelRefreshSet.add(viewManager.getSelectedView().getActionBar());
				}
				else
				{
					viewManager.getView(CHART_VIEW_INDEX).setRefreshPending(true);
				}
			}

			// case: change filter in use
			else if (pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_FILTER_STRING))
			{
				flagsOK = true;
				// if the selected tab is not this one, we'll regenerate date info, but not output info
				if (viewManager.getSelectedIndex()==CHART_VIEW_INDEX)
				{
					panelRefreshSet.add(viewManager.getSelectedView().getPageModel());
				}
				else
				{
					viewManager.getView(CHART_VIEW_INDEX).setRefreshPending(true);
				}
			}

			// case: date range or latest dates number
			else if ((pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_RANGE_DATES)) ||
					 (pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_LATEST_DATES_NUMBER)))
			{
				flagsOK = true;
				if(pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_LATEST_DATES_NUMBER))
				{
					// reset the selected dates when the latest dates number changes
					((Project) getProject()).ResetSelectedDates();
					AbstractDatePanel activePane = viewManager.getSelectedView().getPageModel();
					if (activePane instanceof DateRangePanel)
					{
						((DateRangePanel) activePane).markNeedsRefresh();
					}
				}
				panelRefreshSet.add(viewManager.getSelectedView().getPageModel());
			}

			// Checked outside the chain, so a keyword list change deactivates the first view
			// whichever branch ran.
			if (pendingEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_LIST))
			{
				KeywordRankView view = (KeywordRankView)viewManager.getView (FIRST_VIEW_INDEX);
				view.onDeactivate();
			}


		}

		// Reached with no pending event, with a URL change, or with flags that no branch matched
		// (CHANGE_COMPARISON_DATES alone, for instance); the keyword panel is queued while it does
		// not need a repaint.
		if(!flagsOK && !keywordInputPanel.isNeedsRepaint())
		{
			Application.log(Level.FINEST,"[MainReport] Input panel not initialized yet...");
			panelRefreshSet.add(keywordInputPanel);
		}

		//reset
		if (pendingEvent != null)
		{
			pendingEvent = null;
		}

		AbstractViewPanel activeView = viewManager.getSelectedView();
		// Selection runs after the pending event is cleared and before the fallbacks below, which
		// depend on the view's refresh-pending state.
		activeView.setSelected(true,true);

		//refresh active view on activate (the display with new flags) if necessary
		if(activeView.isRefreshPending() && panelRefreshSet.size()==0)
		{
			panelRefreshSet.add(activeView.getPageModel());
			activeView.setRefreshPending(false);
		}
		else if(panelRefreshSet.size()==0)
		{
			if(isChanged())
			{
				panelRefreshSet.add(activeView.getPageModel());
				activeView.setRefreshPending(false);
			}
			else
			{
				//Keep the chart alive
				if(viewManager.getSelectedIndex()==CHART_VIEW_INDEX)
				{
					((KeywordRankChartView)activeView).refreshChart();
				}
			}

			// The view's own onActivate runs only when no panel refresh is queued.
			if(panelRefreshSet.size()==0)
			{
				activeView.onActivate();
			}
		}

		addActions(panelRefreshSet);


	}

	/* return the report name */
	@Override
	public String getTitleKey()
	{
		return reportName;
	}

	@Override
	public void initialize(){

		// clear the selection first
		viewManager.clearSelection();
		viewManager.refreshAll();

		//retrieve the view manually:
		activeViewIndex = this.getProject().GetProjectStorage().getIntPreference(LAST_ACTIVE_VIEW_KEY, 0);
		// A stored negative index falls back to the table view, and showView is called with false
		// here, unlike setActiveView.
		if(activeViewIndex<0) activeViewIndex=FIRST_VIEW_INDEX;
		viewManager.showView(activeViewIndex,false);

		//and only now freeze
		viewManager.freeze();
	}

	@Override
	public void onDeactivate()
	{

		//a. dispose all previous views
		viewManager.disposeAll();
		//b. get last view index from the view manager
		activeViewIndex = viewManager.getSelectedIndex();

		// Only values below -1 are clamped, so -1 is stored unchanged.
		if(activeViewIndex<-1) activeViewIndex = FIRST_VIEW_INDEX;
		//save the last active view
		((ProjectStorage)this.getProject().GetProjectStorage()).setIntPreference(LAST_ACTIVE_VIEW_KEY, activeViewIndex);


	}

	public AbstractViewPanel getActiveView()
	{
		return viewManager.getSelectedView();
	}

	public int getActiveViewIndex()
	{
		return viewManager.getSelectedIndex();
	}

	public AbstractViewPanel getView(int index)
	{
		return viewManager.getView(index);
	}

	public DatabaseChangeInfo getViewEvent(AbstractViewPanel panel)
	{
		if (panel == null)
		{
			return null;
		}

		// Looks up the panel's position in the manager and returns the event stored in that slot.
		int index = viewManager.indexOfView(panel);

		return viewEvents[index];
	}

	public void setEventForAllViews(DatabaseChangeInfo event)
	{
		// Walks from the last view down to index 0; because each slot holds the same object, later
		// addFlags calls in handleOtherEvent are seen by every view still holding it.
		int ix = viewManager.getViewCount();
		while(--ix >= 0)
		{
			viewEvents[ix] = event;
			viewManager.getView(ix).setRefreshPending(true);
		}
	}

	public void setViewEventInfo(AbstractViewPanel panel, DatabaseChangeInfo event)
	{
		if (panel == null)
		{
			return;
		}

		int index = viewManager.indexOfView(panel);
		viewEvents[index] = event;
	}



	public static String getColumnKey(int col)
	{
		return getColumnKeyForm(col,false);
	}


	public static String getColumnKeyForm(int col,boolean shortForm)
	{
		String result = null;

		// Only POS_COLUMN and LAST_POS_COLUMN have short forms: getColumnKeyForm(POS_COLUMN, true)
		// returns "cr.pos.short". Ids with no case return null.
		switch(col)
		{
			case POS_COLUMN:
				result = shortForm ? "cr.pos.short" : "cr.pos";
			break;

			case LAST_POS_COLUMN:
				result = shortForm ? "cr.lpos.short" : "cr.lpos";
			break;

			case CHANGES_COLUMN:
				result = "cr.changes";
			break;

			case PAGE_COLUMN:
				result = "cr.pg";
			break;

			case BEST_COLUMN:
				result = "cr.best";
			break;

			case URL_COLUMN:
				result = "cr.url";
			break;

			case QUERY_TITLE_COLUMN:
				result = "query.title";
			break;

			case SE_COLUMN:
				result = "cr.se";
			break;

			case COMPETITION_COLUMN:
				result = "googleimport.competition";
			break;

			case CUSTOM_TITLE_COLUMN:
				result = "keywords.title.custom";
			break;

			case TAB_TITLE_COLUMN:
				result = "kw.tab.title";
			break;

			case DESCRIPTION_COLUMN:
				result = "event.description";
			break;

			case KeywordRankReport.MAX_COLUMN:
				result = "keyword.category";
			break;

			default:
			break;
		}

		return result;
	}

	public static int indexOfColumn(int columnNumber)
	{
		// Looks the id up in FIRST_COLUMNS, where URL_COLUMN comes first, so a column's position
		// differs from its id.
		return ReportUtils.indexOf(FIRST_COLUMNS, columnNumber);

	}


	/**
	 * Same value as getPendingEvent, but visible only within the package.
	 */
	DatabaseChangeInfo getCurrentEvent()
	{
		return pendingEvent;
	}

	boolean isMultiDateMode()
	{
		// Also decides isRangeEnabled in KeywordsMultipleDateView.
		return viewManager.isFilterEnabledForProject();
	}

	@Override
	protected JPanel createToolPanel()
	{
		// Like the other create methods, this delegates to whichever view is selected at call
		// time.
		return viewManager.getSelectedView().getHeaderPanel();
	}

	@Override
	protected JPanel createFooterPanel()
	{
		return viewManager.getSelectedView().getFooterPanel();
	}

	@Override
	protected JPanel createMainPanel()
	{
		return ReportInputPanelManager.getInstance((Project) getProject() ).getCurrentPanel();
	}

	@Override
	protected JComponent createContentComponent()
	{
		return viewManager.getSelectedView().getTitleComponent();
	}

	@Override
	protected JPanel createOptionsPanel()
	{
		// The help button is set before buildPanel so the built panel can include it.
		viewManager.setTrailingButton(this.getProject().GetContextHelpButton());
		return viewManager.buildPanel();
	}


	//------------------ CONTEXT HELP ------------------

	private HelpEntry descriptionHelp = ContextHelpCatalog.getContextHelp("kr-desc", null);
	/**
	 * Resolved from the help catalog by key when the report is constructed; the setters below
	 * later attach them to components.
	 */
	private HelpEntry keywordInputHelp = ContextHelpCatalog.getContextHelp("kr-kwinput", null);
	private HelpEntry urlInputHelp = ContextHelpCatalog.getContextHelp("urlinput", null);
	private HelpEntry seInputHelp = ContextHelpCatalog.getContextHelp("seinput", null);
	private HelpEntry outputHelp = ContextHelpCatalog.getContextHelp("kr-output", null);
	private HelpEntry filterHelp = ContextHelpCatalog.getContextHelp("filterpanel", null);
	private HelpEntry comparisonDateHelp = ContextHelpCatalog.getContextHelp("comparisondateinput", null);
	private HelpEntry dateRangeHelp = ContextHelpCatalog.getContextHelp("daterangeinput", null);

	private LinkList contextHelp;

	@Override
	public LinkList getContextHelp()
	{
		// Built once and cached, so the list and tree views bound below are those present at the
		// first call.
		if (contextHelp != null)
		{
			return contextHelp;
		}

		contextHelp = new LinkList();

		contextHelp.addLink(descriptionHelp);

		keywordInputHelp.setComponent(keywordInputPanel.getList());
		contextHelp.addLink(keywordInputHelp);

		urlInputHelp.setComponent(urlInputPanel.getTreeView());
		contextHelp.addLink(urlInputHelp);

		seInputHelp.setComponent(seInputPanel.getTreeView());
		contextHelp.addLink(seInputHelp);

		contextHelp.addLink(comparisonDateHelp);

		contextHelp.addLink(dateRangeHelp);

		contextHelp.addLink(filterHelp);

		contextHelp.addLink(ContextHelpCatalog.getContextHelp("selectcolumns", null));

		contextHelp.addLink(outputHelp);

		return contextHelp;
	}

	public void setOutputHelp(JComponent outputArea)
	{
		outputHelp.setComponent(outputArea);
		descriptionHelp.setComponent(outputArea);
	}

	public void setComparisonHelp(JComponent datePane)
	{
		// Comparison and date range help are kept exclusive: setting one clears the other's
		// component.
		comparisonDateHelp.setComponent(datePane);
		dateRangeHelp.setComponent(null);
	}

	public void setFilterHelp(JComponent filterBar)
	{
		filterHelp.setComponent(filterBar);
	}

	public void setDateRangeHelp(JComponent dateRangePane)
	{
		comparisonDateHelp.setComponent(null);
		dateRangeHelp.setComponent(dateRangePane);
	}

	// -------------- Resources for compatibility and translation ------------
	@Override
	public Icon getIcon(){
		return IconSet.KEYWORD_ICON;
	}

	@Override
	public String getDescription(){
		return
				UserInterface.GetSimpleResource("key.rank.tooltip");
	}

	@Override
	public Hashtable getSettingsTable()
	{

		int activeView = viewManager.getSelectedIndex();

		Hashtable settingsTable = null;

		// The selected view supplies the table, and the active view index is added as a string; a
		// null table is returned unchanged.
		settingsTable = viewManager.getSelectedView().getTable();

		if(settingsTable != null) settingsTable.put(ACTIVE_VIEW_INDEX_KEY,Integer.toString(activeView));

		return settingsTable;
	}

	@Override
	public void setSettingsTable(Hashtable settingsTable)
	{

		//get active view from settingsTable
		int activeView=Integer.parseInt((String)settingsTable.get(ACTIVE_VIEW_INDEX_KEY)) ;
		// The view is fetched by index before selecting it, and then its own settings are applied.
		AbstractViewPanel view = viewManager.getView(activeView);
		if(viewManager.getSelectedIndex()!=activeView)	viewManager.selectView(activeView);

		view.setTable(settingsTable);
	}

	//refactored multiple Date View
	public class KeywordsMultipleDateView extends MultipleDateView
	{

		/**
		 * Created in getFooterPanel along with categoryPanel, so canClose and onFocusChanged
		 * require getFooterPanel to have run first.
		 */
		protected KeywordCategoryFilter categoryFilter;
		private JPanel categoryPanel;



		protected final ResourceBundle resourceBundle = Application.getResourceBundle();

		public static final String CATEGORY_FILTER_KEY = "category filter id";

		public KeywordsMultipleDateView(AbstractSettingsPanel report,
				TreeSelectionInputPanel inputPanel, UIOutputViewManager outputArea,
				int mode)
		{
			// The parent view receives the report, input panel, output manager and mode unchanged.
			super(report, inputPanel, outputArea, mode);
		}

		@Override
		protected String getStorageKeyPrefix()
		{
			return "KeywordRankMultipleDateView";
		}

		@Override
		protected MultipleDateOutputPanel createOutputPanel(AbstractSettingsPanel report,
				MultipleSelectDatePanel datePanel, MultipleDateView dateView, int mode)
		{
			return new QueryRankOutputPanel(report,datePanel,dateView, mode);
		}

		@Override
		public boolean isRangeEnabled()
		{
			return isMultiDateMode();
		}

		/**
		 * Per-view event state is held in the outer report's viewEvents, so createModel and
		 * applyModel read and write the slot for the requesting view.
		 */
		@Override
		public DatabaseChangeInfo createModel(AbstractViewPanel requestor)
		{
			return getViewEvent(requestor);
		}

		@Override
		public void applyModel(AbstractViewPanel requestor, DatabaseChangeInfo model)
		{
			setViewEventInfo(requestor, model);
		}

		@Override
		//also requires the category panel to be visible
		public boolean canClose()
		{

			boolean parentCanClose = super.canClose();


			// Closing requires the parent's consent and a visible category panel, which
			// onFocusChanged shows only while the view has focus.
			return parentCanClose && categoryPanel.isVisible();
		}

		@Override
		public void onFocusChanged(boolean hasFocus)
		{

			categoryPanel.setVisible(hasFocus);
			super.onFocusChanged(hasFocus);

		}


		@Override
		public JPanel getFooterPanel()
		{
			// Built once and cached in the inherited filterBar field, so later calls return the
			// same panel.
			if (filterBar != null)
			{
				return filterBar;
			}

			JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));
			panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));

			currentFilterLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "current.filter"));
			panel.add(currentFilterLabel);

			panel.add(buildFilterCombo());

			if (filterComponent == null)
			{
				filterComponent = new FilterComponent(AbstractApplication.getResourceBundle());
			}
			panel.add(filterComponent);

			//Add category Filter:
			categoryPanel=new JPanel(new GridBagLayout());
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.insets=new Insets(0,2,0,0);
			gbc.gridx=0;
			gbc.gridy=0;
			JLabel categoryLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "kw.categ.sel"));
			categoryPanel.add(categoryLabel,gbc);

			//Add Category Dropdown

			categoryFilter = new KeywordCategoryFilter((Project) getApplication().getProject());

			// Selecting a category queues the action bar right away when both the application and
			// this view are active; otherwise it requests a refresh for later.
			categoryFilter.getDropDown().addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if (getApplication() == null)
						return;

					if (getApplication().isActive() && isActive()) {
						getApplication().addAction(getActionBar());
					}else
					{
						requestRefresh();
					}

				}
			});
			// Moves the dropdown to the second grid cell and gives it the extra horizontal space.
			gbc.gridx++;gbc.weightx=1;
			categoryPanel.add(categoryFilter.getDropDown(),gbc);

			panel.add(categoryPanel);

			// Items are loaded after the listener is attached.
			categoryFilter.reloadItems();

			clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResourceBundle())
			{
				@Override
				public void ClearFilters()
				{
					// Resets the filter combo to its first entry, the filter text to empty and the
					// category to index 0, then refreshes the output.
					filterCombo.SetSelectedFilter(0);
					filterComponent.SetFilterText("");
					//categories
					categoryFilter.selectCategory(0);
					getActionBar().refreshOutput();
				}
			};
			panel.add(clearFiltersButton);

			filterBar = panel;
			return filterBar;
		}

		public QueryCategory getSelectedCategory()
		{
			return categoryFilter.getSelectedCategory();
		}

		@Override
		public Hashtable getTable()
		{

			Hashtable settingsTable = super.getTable();//the filter is returned with parent method

			// The category id is written only when the manager reports a filter selected, with -1
			// when no category is chosen.
			if (viewManager.isFilterSelected())
			{
				if (categoryFilter.getSelectedCategory()!=null)
				{
					settingsTable.put(CATEGORY_FILTER_KEY,Integer.toString(categoryFilter.getSelectedCategory().GetID()));
				}else
				{
					settingsTable.put(CATEGORY_FILTER_KEY,Integer.toString(-1));
				}
			}

			return settingsTable;



		}

		@Override
		public void setTable(Hashtable settingsTable){

			//the filter will be applied from parent setTable
			boolean isExtendedview=Boolean.parseBoolean((String)settingsTable.get("filters enabled"));
			if (isExtendedview)
			{

				int categoryId=Integer.parseInt((String)settingsTable.get(CATEGORY_FILTER_KEY));
				categoryFilter.selectCategory(categoryId);

			}

			// The category is chosen before the parent applies the remaining filter settings.
			super.setTable(settingsTable);

		}

	}
}
