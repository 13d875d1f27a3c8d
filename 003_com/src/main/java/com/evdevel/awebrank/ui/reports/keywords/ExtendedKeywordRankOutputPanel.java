/*
 * Shows keyword rank data for the selected search engine, tracked pages and dates as a tree table
 * grouped by query category, with a summary table beneath it. showResults reads the inputs and
 * then does one of three things: fetches fresh data through the project, refilters the cached
 * copy, or only refreshes selection and colours. It chooses from the view's change event, or from
 * snapshots of the last inputs when there is no event. Fetched rows are kept in cachedData by
 * category; filterRankData fills displayData from it, and refreshTableModel passes displayData to
 * the tree model and summary table and sorts each list. buildPanel must run before any refresh,
 * since it creates the table, model and header renderer that later steps use.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ColumnSortListener;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedJTreeTable;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreePath;

public class ExtendedKeywordRankOutputPanel extends CompletableOutputPanel {

  private JPanel panel;
  private ExtendedJTreeTable treeTable;
  private KeywordRankTableModel treeModel;
  private CellRenderer cellRenderer;
  private HeaderRenderer headerRenderer;
  /**
   * Comparator shared by the header renderer and sortRankLists; it is replaced by initSort, so the
   * renderer must be told of each new one.
   */
  private KeywordRankComparator sortComparator;
  private DateRangePanel dataSource;
  private ReportSummaryTable summaryTable;
  private KeywordRankReport report;
  private ExtendedKeywordRankView view;
  
  /**
   * Sort column read from project storage in initSort; saveSortColumn writes the preference only
   * when the comparator's state differs from this value.
   */
  private int sortColumn; 

  /**
   * Snapshot of the date panel's input values from the last fetch or refresh, compared in
   * refreshFromState to detect a date change.
   */
  private InputValues lastSourceKey;
  /**
   * Snapshot of the page model's data input from the last fetch or refresh; any difference forces
   * a data reload.
   */
  private TypedValues lastFilter;
  /**
   * Multi-date mode at the last build; a change triggers a refilter without a refetch.
   */
  private boolean rankFlag;
  /**
   * Starts at -1 so it differs from the filter id the first time refreshFromState runs, unless
   * that id is -1 as well.
   */
  private int lastDisplayMode = -1;
  /**
   * Category chosen at the last build; null means no category was selected.
   */
  private QueryCategory queryCategory;  

   
  /**
   * Rows from the last fetch, keyed by QueryCategory with an ArrayList of RankData per key;
   * filterRankData reads it.
   */
  private HashMap cachedData;
  /**
   * Filtered subset of cachedData that the table shows; categories whose filtered list comes out
   * empty are left out.
   */
  private HashMap displayData;

  private ResourceBundle resourceBundle;
  
  private AbstractList urlList;
  private Action openURLAction;
  private Action openPositionAction;
  private JPopupMenu popupMenu;
  private TopDateAction topDateAction;
  private Action expandAllAction;
  private Action collapseAllAction;
  private Action copyLinkAddressAction;

  
  private static final String EXPANDED_STATE_KEY = "ExtendedKeywordRankExpandedCollapsedTree";
  private static final boolean EXPAND_BY_DEFAULT = true;
  
  public static final String COLUMN_WIDTH_KEY = "ExtendedCurrentRank.ColumnWidth";
  /**
   * One slot more than CurrentRankReport.COLUMN_ORDER; ReportUtils reads and writes saved widths
   * through this array.
   */
  private int[] columnWidths = new int[CurrentRankReport.COLUMN_ORDER.length + 1];

  public static final String SORT_COLUMN_KEY = "ExtendedKeywordRank.SortByColumn";

  /**
   * The three values returned by the view's getSelectedCriteria: test the filter pane against the
   * URL, against the query name, or against the category name while keeping every row of a
   * matching category.
   */
  private static final int MATCH_URL = 0;
  private static final int MATCH_QUERY = 1;
  private static final int MATCH_ALL = 2;
  
  /**
   * The settings panel must be a KeywordRankReport or the cast throws; registering with dataSource
   * makes this panel hear date input changes.
   */
  public ExtendedKeywordRankOutputPanel(AbstractSettingsPanel settingsPanel, 
      DateRangePanel dataSource,
      ExtendedKeywordRankView view) {
    super(settingsPanel);
    resourceBundle = Application.getResourceBundle();
    this.report = (KeywordRankReport) settingsPanel;
    this.view = view;
    this.dataSource = dataSource;
    dataSource.addListener((ReportInputChangedListener) this);
    cachedData = new HashMap();
    displayData = new HashMap();
  }
  
  /**
   * This panel reports no date range, query, result set or query target of its own; dates are read
   * from dataSource in showResults.
   */
  @Override
  public JulianDay  getEndDay(){
    return null;
  }
  
  @Override
  public JulianDay getStartDay(){
    return null;
  }

  @Override
  public int getDateRangeMode(){
    return 0;
  }
  
  /**
   * Collects the distinct RankData objects of the displayed data.
   * 
   * @return a list of RankData objects
   */
  public Object collectRankData(){
    // The HashSet finds duplicates in constant time, while the ArrayList keeps first-seen order;
    // equality follows RankData.equals.
    ArrayList rankData = new ArrayList();
    if (displayData != null) {
      HashSet rankDataSet = new HashSet();
      Iterator it = displayData.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        ArrayList rankRelativeRankDataList = (ArrayList) entry.getValue();
        if(rankRelativeRankDataList == null){
          continue;
        }
        for (Iterator iter = rankRelativeRankDataList.iterator(); iter.hasNext();) {
          RankData rankDataObj = (RankData) iter.next();
          Object rankDataAdded = rankDataObj;
          if (rankDataSet.add(rankDataAdded)) {
            rankData.add(rankDataAdded);
          }
        }
      }
    }
    return rankData;
  }
  
  @Override
  public String getLogName(){
    return "ExtendedKeywordRankOutputPanel";
  }
  
  @Override
  public String getQuery(){
    return null;
  }
  
  @Override
  public AbstractResultSet getResultSet(){
    return null;
  }
  
  @Override
  public int getQueryTarget(){
    return 0;
  }
  
  /**
   * Called when the input changes to recalculate the Extended Keyword Rank report.
   */
  @Override
  public void showResults() {

    // Pending view state is applied before the filter combo is rebuilt, so that the combo and
    // getSelectedFilterId below see the current state.
    view.applyPendingState();
    view.getFilterCombo().InitFilters(view.hasEndDate(), this);
    // reset SelectedFilterIndex
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        view.getFilterCombo().ResetSelectedItem();
      }
    });

    int startDay;
    int engineID, endDay;

    /* Get the item selected from the search engine panel */
    engineID = SEInputPanel.getInstance((Project)getInput().getProject()).getSelectedSEID();

    // An engine id the registry does not know empties the report rather than querying with it.
    if (!SearchEngineRegistry.getInstance().hasSubEngineId(engineID)) {
        clearData();
        return;
    }
    
    /** Get ids of tracked urls */
    AbstractList urlIds = URLInputPanel.getInstance((Project)getInput().getProject()).getSelectedPages();
    if ( (urlIds == null) || (urlIds.size() == 0) ) {
      clearData();
      return;
    }

    urlList = URLInputPanel.getInstance((Project)getInput().getProject()).getSelectedPages();
    /*
     * Get start date from the date selector in settings panel
     */
    startDay = dataSource.getSelectedDate().getJulianDay().GetJulianDay();
    
    /*
     * Get end date (may not exist)
     */
    endDay = dataSource.getCompareDate().getJulianDay().GetJulianDay();
    
    // On the first run nothing is cached yet, so both flags start a full fetch. rankFlag and
    // lastDisplayMode are recorded first, so that a later refreshFromState compares against the
    // state this build used.
    if(!isCompleted()){
      rankFlag = report.isMultiDateMode();
      lastDisplayMode = ((ExtendedKeywordRankView)report.getActiveView()).getSelectedFilterId();
      reloadView(true, true , engineID, startDay, endDay, urlIds);
    }else{
      // With no change event, the saved snapshots decide what to redo. With an event, a data-level
      // change refetches, a display-level change only refilters, and other events leave the data
      // as it is.
      DatabaseChangeInfo viewEvent =  report.getViewEvent(report.getActiveView ());
      if (viewEvent == null) {
          this.refreshFromState(startDay, endDay, engineID, urlIds);
          return;
      }
      
      boolean valuesChanged = requiresDataReload(viewEvent);
      boolean rankChanged = requiresRebuild(viewEvent);
      
      if(valuesChanged) {
          this.reloadView(true, true, engineID, startDay, endDay, urlIds);
      } else {
          if(rankChanged) {
              this.reloadView(false, true, engineID, startDay, endDay, urlIds);
          }
      }
      // The event is cleared after use, so the next showResults falls back to refreshFromState
      // unless a new event arrives.
      report.setViewEventInfo(report.getActiveView(), null);
    }
  }
  
  /**
   * Compares the current inputs with the snapshots and refetches or refilters only as needed. For
   * example, if only the selected category changed, requiresReload stays false and rankChanged
   * becomes true, so the cache is refiltered without a query.
   */
  private void refreshFromState(int startDay, int endDay, int engineID, AbstractList urlIds ) {
    boolean requiresReload = false;
    
    InputValues selectedDate = dataSource.getInputValues();
    // A new date input asks for a reload only when DateRangePanel.matchesKeyword accepts it; the
    // snapshot is updated either way.
    if((selectedDate != null) && (!selectedDate.equals(lastSourceKey))) {
      lastSourceKey = selectedDate;
      requiresReload = DateRangePanel.matchesKeyword(selectedDate);
    }

    TypedValues selectedFilter = getDataInput(report.getActiveView().getPageModel());
    // A changed filter input always forces a reload, whatever the date check decided.
    if(( selectedFilter != null) && (!selectedFilter.equals(lastFilter))) {
        lastFilter = selectedFilter;
        requiresReload = true;
    }

    boolean rankChanged = false;
    if (rankFlag != report.isMultiDateMode()) {
        rankFlag = report.isMultiDateMode();
        rankChanged = true;
    }
    
    int newDisplayMode = ((ExtendedKeywordRankView)report.getActiveView()).getSelectedFilterId();
    if (lastDisplayMode != newDisplayMode) {
        lastDisplayMode = newDisplayMode;
        rankChanged = true;
    }
    QueryCategory newQueryCategory = ((ExtendedKeywordRankView)report.getActiveView()).getSelectedCategory(); 
    // A category change is any move between null and non-null or between unequal categories; two
    // nulls count as no change.
    if (
        (queryCategory == null && newQueryCategory != null) || 
        (queryCategory != null && newQueryCategory == null) ||
        ((queryCategory != null && newQueryCategory != null) && !queryCategory.equals(newQueryCategory))
    ) {
        queryCategory = newQueryCategory;
        rankChanged = true;
    }
    reloadView(requiresReload, rankChanged, engineID, startDay, endDay, urlIds);
  }

  /**
   * With dataChanged the data is refetched and refiltered, and with only rebuild it is refiltered.
   * With neither, selection and colours are still refreshed and the model reloaded. markCompleted
   * is queued on the event thread so that it runs after the model update has been handled.
   */
  private void reloadView(boolean dataChanged, boolean rebuild, int engineID, int startDay, int endDay, AbstractList urlIds){
      if(dataChanged) {
          fetchRankData(engineID, startDay, endDay, urlIds);
          filterRankData(this);
      } else if (rebuild) {
          filterRankData(this);
      }
      updateRankData(dataChanged);
      refreshTableModel();
      
      SwingUtilities.invokeLater(new Runnable(){
          public void run(){
              markCompleted();
          }
      });
  }
  
  /**
   * Marks each displayed row selected when its key id is among the project's selected keys. When
   * the data was not just refetched and a change event is present, it also recolours URLs for
   * CHANGE_TYPE_16 and query colours for CHANGE_TYPE_15 in place.
   */
  public void updateRankData(boolean changedFlag) {
    if(displayData != null){
      DatabaseChangeInfo viewEvent = report.getViewEvent(report.getActiveView ());
      Project project =  getProject ();
      // An IntHashSet lets each row check its key id in constant time instead of scanning the
      // Vector.
      IntHashSet selectedKeysSet = new IntHashSet();
      Vector selectedKeys =  project.GetSelectedKeys();
      if( selectedKeys != null && selectedKeys.size() != 0){
        for (Iterator iter = selectedKeys.iterator(); iter.hasNext();) {
          Integer key = (Integer) iter.next();
          selectedKeysSet.add(key);
        }
      }
      
      ArrayList rankRelativeData;
      for (Iterator iter = displayData.values().iterator(); iter.hasNext();) {
        rankRelativeData = (ArrayList) iter.next();
        if(rankRelativeData == null){
          continue;
        }
        for (Iterator iterator = rankRelativeData.iterator(); iterator.hasNext();) {
          RankData data= (RankData) iterator.next();
          int keyId = data.GetKeyId();
          data.SetSelected(selectedKeysSet.contains(keyId));
          if(!changedFlag && viewEvent != null ){
            if ( viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_16) ){                              
              String url = data.GetURL();
              data.SetURLColor(project.GetURLColor (url, data.GetMatchedPages(), this) );
              data.SetDisplayString(project.GetURLDisplayString(url, data.GetMatchedPages(), this));            
            }
            if( viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_15) )
              data.GetAttachedQuery().SetQueryColor(project.GetQueries (this).GetQuery(keyId).GetQueryColor());
          }
        }
      }
    }
  }
  
 
  /**
   * Queries the project for the engine, pages and day range, then groups the rows under the sorted
   * categories. Both snapshots are then taken, so refreshFromState sees no change until the inputs
   * move.
   */
  private void fetchRankData(int engineID, int startDay, int endDay, AbstractList urlIds) {
    ArrayList rankData = getProject().GetKeywordsRankData (this, engineID, urlIds,  startDay, endDay);
    cachedData = CategoryManager.groupByCategory(CategoryManager.getSortedCategories(), rankData, true);

    /** Keep a copy of the source data */
    lastFilter = getDataInput(report.getActiveView().getPageModel());
    lastSourceKey = dataSource.getInputValues();
  }
  
  /**
   * Empties both maps and then points displayData at cachedData, so from here the two fields share
   * one map until the next fetch replaces cachedData. The table is then reloaded and marked
   * completed at once.
   */
  private void clearData() {
    if (cachedData != null) {
        cachedData.clear();
    }
    if (displayData != null) {
        displayData.clear();
    }
    displayData = cachedData;
    filterRankData(null);
    refreshTableModel();
    markCompleted();
  }
  
  /**
   * Change types that make the cached rows stale, so the data is queried again; showResults checks
   * this before requiresRebuild.
   */
  private boolean requiresDataReload(DatabaseChangeInfo viewEvent) {
      return viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_10) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_1) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_2) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_12) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_3) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_4) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_13) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_8) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_9) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_14);
  }
  
  /**
   * Change types that only alter how cached rows are filtered or drawn; CHANGE_TYPE_15 and
   * CHANGE_TYPE_16 are also the recolour cases in updateRankData.
   */
  private boolean requiresRebuild(DatabaseChangeInfo viewEvent) {
      return viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_5) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_6) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_15) ||
             viewEvent.hasChange(DatabaseChangeInfo.CHANGE_TYPE_16);
  }
  
  @Override
  public void beforeQuery() {/* no-op */
  }

  public void attachToReport() {
    report.addAction(this);    
  }
  
  /**
   * Needs treeModel, so buildPanel must have run. The summary table is skipped while it is null.
   * Sorting happens after loading and reorders the lists held in displayData.
   */
  public void refreshTableModel() {
    if(summaryTable != null)
      summaryTable.SetData(collectDistinctRankData());
    treeModel.loadCategories(displayData);
    sortRankLists();
  }
  
  @Override
  public void markCompleted(){
    super.markCompleted();
    //  show the root node only when there is data to display
    treeTable.SetRootVisible(!(displayData == null || displayData.size() == 0));
    treeTable.updateUI();
    
    if(treeTable.GetExpandColumnsStatus()){
      treeTable.expandAllNodes();
    }else{
      treeTable.CollapseAllNodes();
    }
    ExtendedKeywordRankTreeTableCellRenderer extendedKeywordRankTreeTableCellRenderer = 
      new ExtendedKeywordRankTreeTableCellRenderer(treeTable);
    treeTable.getTree().setCellRenderer(extendedKeywordRankTreeTableCellRenderer);
    treeTable.repaint();
  }
  
  public JPanel buildPanel() {
    // Builds the table once; later calls return the same panel. The summary table is created after
    // initTable, which is why refreshTableModel checks it for null.
    if (panel == null) {
      panel = new JPanel(new BorderLayout());
      initTable(true);
      CustomScrollPane scrollPane = new CustomScrollPane(treeTable);
      panel.add(scrollPane, BorderLayout.CENTER);
      summaryTable = new ReportSummaryTable();
      panel.add(summaryTable, BorderLayout.SOUTH);
    }
    return panel;
  }

  public JPanel getPanel() {
    return panel;
  }
  
  /**
   * Preferred widths in the header's current column order, one entry per column.
   */
  public int[] getColumnWidths(){
    JTableHeader jth = treeTable.getTableHeader();
    int size = jth.getColumnModel().getColumnCount();
    int[]result = new int[size];
    for(int i = 0;i < size;i++){
      result[i] = jth.getColumnModel().getColumn(i).getPreferredWidth();
    }
    return result;
  }
  
  public void applyColumnLayout() {

      /* Save column widths for current column layout */
      ReportUtils.saveColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);

      /* Update table */
      treeTable.SetModel(treeModel);
      headerRenderer.SetComparator(sortComparator);

      /* Apply saved widths(if any) for current column layout */
      ReportUtils.loadColumnWidths(getProject(), treeTable.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);
  }
  
  /**
   * Sets up column renderers.
   */
  private void initRenderers() {
    // Cells of class RankData go through CellRenderer; the header renderer gets the comparator
    // current at this moment, and initSort or applyColumnLayout replace it later.
    cellRenderer = new CellRenderer(view);
    treeTable.setDefaultRenderer(RankData.class, cellRenderer);
    ExtendedKeywordRankTreeTableCellRenderer extendedKeywordRankTreeTableCellRenderer = 
                          new ExtendedKeywordRankTreeTableCellRenderer(treeTable);
    treeTable.getTree().setCellRenderer(extendedKeywordRankTreeTableCellRenderer);
    
    JTableHeader header = treeTable.getTableHeader();
    headerRenderer = new HeaderRenderer(sortComparator,view,KeywordRankReport.COLUMN_SLOTS,1 );
    header.setDefaultRenderer(headerRenderer);
  }

  /**
   * Initializes the table that displays the keyword rank data.
   * @param fullRebuild if true, both the model and the table are rebuilt
   * If false, only the model will be rebuilt.
   */
  private void initTable(boolean fullRebuild){
    // The false path keeps the existing table, renderers and listeners and swaps only the model,
    // so the table must already exist; the true path creates everything.
    if( !fullRebuild ){
      treeModel = new KeywordRankTableModel(displayData, view);
      treeTable.setModel(treeModel);
    }else{
      
      treeModel = new KeywordRankTableModel(displayData, view);
      
      treeTable = new ExtendedJTreeTable( treeModel);
      
      treeTable.getTableHeader().setReorderingAllowed(false);

      initRenderers();
      
      initListeners();
      
      ProjectStorage projectStorage = getProject().GetStorage();
      treeTable.SetExpandColumnsStatus (projectStorage.getBooleanPreference( EXPANDED_STATE_KEY, EXPAND_BY_DEFAULT));
    }
  }
  
  private void initListeners() {
      
      // add mouse listener for Table
      RankTableMouseHandler rankTableMouseHandler = new RankTableMouseHandler();
      treeTable.addMouseListener( rankTableMouseHandler );
      
      // restore the saved expanded/collapsed state
      ProjectStorage projectStorage = getProject().GetStorage();
      treeTable.SetExpandColumnsStatus (projectStorage.getBooleanPreference( EXPANDED_STATE_KEY, EXPAND_BY_DEFAULT));
      
      // add mouse listener for header
      JTableHeader header = treeTable.getTableHeader();
      // The header listener re-sorts through ColumnHeaderHandler.resort and records column widths
      // when the header is released.
      ColumnHeaderHandler columnList = new ColumnHeaderHandler(treeTable,headerRenderer, view);
      columnList.setSortMode(1);
      header.addMouseListener(columnList);
  }
  
  /**
   * Filters the keyword rank data according to the selected filter type.
   * @param db the database access passed by the caller, may be null
   */
  synchronized void filterRankData(DatabaseAccess db){
    displayData.clear();
    if(!report.isMultiDateMode() && cachedData != null){
      displayData.putAll(cachedData);
    } else {
        
      // When another view is active the filters cannot be read; view 1 is asked to refresh unless
      // it is not ready or a refresh is already pending.
      if (!(report.getActiveView() instanceof ExtendedKeywordRankView)) {
          ExtendedKeywordRankView kwView = (ExtendedKeywordRankView)report.getView(1);
          if (kwView.isReady()) {
              if (!kwView.isRefreshPending()) {
                  kwView.requestRefresh();
              }
          }
          return;
      }
      Filter filter= ((ExtendedKeywordRankView)report.getActiveView()).getSelectedFilter();
      
      ExtendedKeywordRankView currentView = (ExtendedKeywordRankView) report.getActiveView();
      ExtendedFilterPane filterPane = currentView.getFilterPane();
      int matchedCriteria = currentView.getSelectedCriteria();
      
      QueryCategory queryCategory = ((ExtendedKeywordRankView)report.getActiveView()).getSelectedCategory();
      if (cachedData == null) {
          // nothing loaded yet
          return;
      }
      try {
          for (Iterator iterator = cachedData.keySet().iterator(); iterator.hasNext();){
            QueryCategory newCategory = (QueryCategory) iterator.next();
            // Only the selected category survives, matched by ID; a null selection keeps all
            // categories.
            if (queryCategory != null && queryCategory.GetID() != newCategory.GetID()) {
                continue;
            }
            // With MATCH_ALL the pane is tested once against the category name, and a matching
            // category keeps all of its rows through the switch's default branch.
            if ((matchedCriteria == MATCH_ALL) && !FilterMatcher.matchesExtendedPane(filterPane, newCategory.GetName())) {
                continue;
            }
            ArrayList list = new ArrayList();
            for (Iterator iterator2 = ((ArrayList) cachedData.get(newCategory)).iterator(); iterator2.hasNext();) {
                RankData data = (RankData) iterator2.next();
                switch (matchedCriteria) {
                    case MATCH_URL :
                        if (FilterMatcher.matchesExtendedPane(filterPane, data.GetURL())) {
                            list.add(data);
                        }
                        break;
                        
                    case MATCH_QUERY :
                        if (FilterMatcher.matchesExtendedPane(filterPane, data.GetAttachedQuery().GetName())) {
                            list.add(data);
                        }
                        break;
                        
                    default :
                        list.add(data);
                }
            }

            // The criteria-filtered rows then pass through the view's selected filter; a null or
            // empty result leaves the category out.
            ArrayList value = (ArrayList) ReportUtils.filterListWithFlags(filter, list,getProject(),false,false);
            if((value != null) && (value.size() != 0)){
              displayData.put(newCategory,value);
            }
            }
      } catch (ConcurrentModificationException e) {
          AbstractApplication.log(Level.INFO,
                  LocalizedStrings.getString(resourceBundle, "unknown.exception"), e);
      }
    }

  }
  
  /**
   * Initializes the columns of the table that displays the keyword rank data.
   * Rebuilds the comparator used to sort the jtree table.
   */
  public void resetTable(){
    // initSort comes first so the new model and the column helpers see the new comparator; the
    // model is swapped without rebuilding the table.
    initSort();
    initTable(false);
    ReportUtils.applyColumnVisibility(sortComparator, view.getDefaultColumnWidths(), KeywordRankReport.TITLE_COLUMNS, 6);
    ReportUtils.applyColumnWidths(getProject(),
                                                treeTable.getColumnModel(),
                                                null, 
                                                COLUMN_WIDTH_KEY, 1);
  }
  
  /**
   * Saves the sort column and the column widths.
   */
  public void saveSortColumn(){
    Project project = getProject ();
    ProjectBase projectStorage = project.GetProjectStorage();
    int selectedSortColumn = sortComparator.getState();
    // Saved widths are written on every call, while the sort column is written only when it moved
    // away from the value loaded at initSort.
    if(selectedSortColumn != sortColumn ){
      projectStorage.setIntPreference(SORT_COLUMN_KEY, selectedSortColumn);
    }
    ReportUtils.saveColumnWidths(getProject(),
                                               treeTable.getColumnModel(), 
                                               columnWidths, 
                                               COLUMN_WIDTH_KEY);
    }
  
  /**
   * Rebuild the comparator used to sort the jtree table.
   */
  private void initSort() {
    ProjectBase projectStorage =getProject().GetProjectStorage();
    // Falls back to KeywordRankReport.ZERO_OFFSET when no preference is stored; the comparator
    // starts descending.
    sortColumn = projectStorage.getIntPreference(SORT_COLUMN_KEY, KeywordRankReport.ZERO_OFFSET);
    sortComparator= new KeywordRankComparator(sortColumn,
        3,
        KeywordRankReport.COLUMN_SLOTS,
        KeywordRankReport.DOUBLE_COLUMN_SLOTS
                                              );
    sortComparator.setProject( getProject() );
    sortComparator.setAscending(false);
    // headerRenderer must exist here, so initSort can run only after buildPanel.
    headerRenderer.SetComparator(sortComparator);
  }
  
  private Project getProject() {
    return (Project) getInput().getProject();
  }

  /**
   * True when any visible column spec reports 5 from getWidth; false when there are no visible
   * columns. It enables or disables the open and copy actions.
   */
  private boolean hasUrlColumn () {
    ColumnSpec columns[] = view.getVisibleColumns ();
    if (columns == null) {
      return false;
    }
    for (ColumnSpec col : columns)
      if (col.getWidth () == 5) {
        return true;
      }
    return false;
  }
  
  /**
   * @param date the best date of the selected row, or null
   * @return the popup menu for a rank row
   */
  private JPopupMenu createPopupMenu(Integer date) {
    /* create popup menu with the specified items (open url / set as top date) */
    popupMenu = new JPopupMenu ();
    popupMenu.add(getOpenURLAction());
    popupMenu.add(getCopyLinkAddressAction());
    popupMenu.add(getOpenPositionAction());
    // The top date entry is added only for a real date; null or -1 gives a menu without it. A new
    // TopDateAction is made each time because it carries the row's date.
    if(date != null && date.intValue() != -1){
      /* make a new action if there is a valid date */
      topDateAction = new TopDateAction (date, dataSource);
      popupMenu.addSeparator();
      popupMenu.add(topDateAction);
    }
    return popupMenu;
  }

  
  private Action getOpenPositionAction() {
    if (openPositionAction == null) {
      openPositionAction = new OpenPositionAction();
    }
    return openPositionAction;
  }
  
  private Action getCopyLinkAddressAction() {
    if (copyLinkAddressAction == null) {
        copyLinkAddressAction = new CopyLinkAddressAction();
    }
    // The enabled state is recomputed on each request, since the visible columns can change
    // between popups.
    copyLinkAddressAction.setEnabled(hasUrlColumn());
    return copyLinkAddressAction;
  }

  /**
   * A method used to obtain the OpenURLAction.
   * @return the shared OpenURLAction
   */
  private Action getOpenURLAction() {
    if (openURLAction == null) {
      openURLAction = new OpenURLAction();
    }
    openURLAction.setEnabled(hasUrlColumn());
    return openURLAction;
  }

  
  /**
   * Both actions are created lazily and reused across menus.
   */
  private void addExpandCollapseItems(JPopupMenu popupMenu){
    if(expandAllAction == null){
      expandAllAction = new ExpandAllAction();
    }
    popupMenu.add(expandAllAction);
    if(collapseAllAction == null){
      collapseAllAction = new CollapseAllAction();
    }
    popupMenu.add(collapseAllAction);
  }
  
  /**
   * Opens the URL of the selected row in the browser.
   */
  private void openSelectedUrl() {
    // Reads model column 1 at the selected view row. Runs of whitespace become a single %20, so
    // "my page  x" opens as "my%20page%20x".
    if(treeTable.getSelectedRow() == -1 ){
      return ;
    }
    RankData rankData = (RankData) treeTable.getModel().getValueAt(treeTable.getSelectedRow(),1);
    if (rankData == null) {
      return;
    }
    String url = rankData.GetURL();
    if( url == null ){
      return ;
    }
    Application.GetBrowserOpener().openInBackground(url.replaceAll("\\s+", "%20"), true, true);
  }
  
  private class CollapseAllAction extends AbstractAction {
    public CollapseAllAction(){
      this.putValue(AbstractAction.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "collapse"));
    }

    public void actionPerformed(ActionEvent e) {
      if(treeTable == null){
        return;
      }
      // The selected path is remembered and its row looked up again after collapsing, so the
      // selection follows the node to its new row.
      TreePath treePath = treeTable.getTree().getSelectionPath();
      // The stored expand status is not changed here, so the next markCompleted again follows
      // whatever status was stored.
      treeTable.CollapseAllNodes();
      int rowForPath = treeTable.getTree().getRowForPath(treePath);
      treeTable.getSelectionModel().setSelectionInterval(rowForPath, rowForPath);

      treeTable.repaint();
      
    }
  }

  private class ExpandAllAction extends AbstractAction {
    public ExpandAllAction(){
      this.putValue(AbstractAction.NAME,LocalizedStrings.getString(Application.getResourceBundle(), "expand") );
    }

    public void actionPerformed(ActionEvent e) {
      if(treeTable == null){
        return;
      }
      // Storing true makes later markCompleted calls keep the tree expanded.
      treeTable.SetExpandColumnsStatus(true);
      TreePath treePath = treeTable.getTree().getSelectionPath();
      treeTable.expandAllNodes();
      int rowForPath = treeTable.getTree().getRowForPath(treePath);
      treeTable.getSelectionModel().setSelectionInterval(rowForPath, rowForPath);
      
      treeTable.repaint();
    }
  }
  
  private class OpenURLAction extends AbstractAction {
    public OpenURLAction() {
      this.putValue(AbstractAction.NAME, LocalizedStrings.getString(resourceBundle, "open.menu"));
    }

    public void actionPerformed(ActionEvent e) {
        openSelectedUrl();
    }
  }
  
  public class CopyLinkAddressAction extends CopyLinkAction {
    
    @Override
    protected String RetrieveLink() {
      int selectedRow = treeTable.getSelectedRow();
      if(selectedRow == -1 ){
        return null;
      }
      // View column 1 is mapped to its model index; a cell that is not a RankData yields no link.
      int columnIndex = treeTable.convertColumnIndexToModel(1);
      Object valueAt =  treeTable.getModel().getValueAt(selectedRow, columnIndex);
      if(!(valueAt instanceof RankData)){
        // not a rank data cell
        return null;
      }
      RankData rankData = (RankData)(valueAt);
      return rankData.GetURL();
    }
  }

  private class OpenPositionAction extends AbstractAction {
    public OpenPositionAction() {
      this.putValue(AbstractAction.NAME, LocalizedStrings.getString(resourceBundle, "show.position"));
    }

    @SuppressWarnings("synthetic-access")
    public void actionPerformed(ActionEvent e) {
      int row = treeTable.getSelectedRow();
      if(row == -1 ){
        return;
      }
      // Reads the cell at view column 0, mapped to the model, and hands it to
      // CurrentRankOutputPanel as a RankData.
      int columnIndex = treeTable.convertColumnIndexToModel(0);
      Object valueAt =  treeTable.getModel().getValueAt(row, columnIndex);
      CurrentRankOutputPanel.openRankPosition((RankData)valueAt);
    }
  }
  
  /**
   * Sorts each rank list of the displayData map with the current comparator.
   */
  private void sortRankLists(){
    // Sorts each category's list in place with the current comparator; categories keep their map
    // order.
    if(displayData == null){
      return ;
    }
    ArrayList collectionOfSortedOrder;
    for (Iterator iterator = displayData.values().iterator(); iterator.hasNext();) {
      collectionOfSortedOrder = (ArrayList) iterator.next();
      if(collectionOfSortedOrder == null){
        continue;
      }
      Collections.sort(collectionOfSortedOrder, sortComparator);
    }
  }
  
  /**
   * Returns the distinct RankData objects.
   * @return the distinct RankData objects, or null if there is no data
   */
  private Collection collectDistinctRankData(){
    // Same result as collectRankData but in a Vector; contains scans the Vector, so the cost grows
    // with the square of the row count.
    if(displayData == null){
      return null;
    }
    Vector data = new Vector();
    Collection rankRelativeData;
    for (Iterator it = displayData.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      rankRelativeData = (Collection) entry.getValue();
      if(rankRelativeData == null){
        continue;
      }
      for (Iterator iter = rankRelativeData.iterator(); iter.hasNext();) {
        RankData rankDataObj = (RankData) iter.next();
        Object rankDataAdded = rankDataObj;
        if (!data.contains(rankDataAdded)) {
          data.add(rankDataAdded);
        }
      }
    }
    return data;
  }

  private class ColumnHeaderHandler extends ColumnSortListener{

    public ColumnHeaderHandler  (JTable table, HeaderRenderer headerRenderer, AbstractViewPanel viewPanel){
        super (table, headerRenderer, viewPanel);
    }

    @Override
    public void onHeaderReleased () {
          // The widths are stored in UserInterface.keyCodes in the header's current column order.
          UserInterface.keyCodes = getColumnWidths ();
    }
    
    @Override
    public void resort() {
        // After a header click the model is reloaded and re-sorted, and markCompleted runs again
        // to restore expansion and the root's visibility.
        refreshTableModel();
        markCompleted();
    }
    
    
  }
  private class RankTableMouseHandler extends MouseAdapter{
    
    @Override
    public void mousePressed(MouseEvent e)  {
      // A double click opens the row's URL. A single press may be the popup trigger, and release
      // is checked too, because the platform decides which event carries it.
      if(e.getClickCount() > 1){
        openSelectedUrl();
      }else{
        showPopup(e);
      }
    }

    @Override
    public void mouseReleased(MouseEvent e)  {
      showPopup(e);
    }

    private void showPopup(MouseEvent e){
      if( e.isPopupTrigger() ){
        JPopupMenu jpopupmenu;

        int currentRow = treeTable.rowAtPoint(e.getPoint());
        Object value = treeTable.getModel().getValueAt(currentRow,1);
        
        // a row without rank data only offers expand/collapse
        if(value == null ){
          TreePath pathForRow = treeTable.getTree().getPathForRow(currentRow);
          if(pathForRow == null){
            // no tree row under the pointer: no popup
            return;
          }
          jpopupmenu = new JPopupMenu ();
          addExpandCollapseItems(jpopupmenu);
          jpopupmenu.show(e.getComponent (), e.getX (), e.getY ());
          treeTable.changeSelection(currentRow, 0, false, false);
          return;
        }
        treeTable.changeSelection(currentRow, 0, false, false);

        // Find the first column whose type is not 6, 5, 13 or 14 to take the top date from
        int declaredColumnIndex = -1;
        int columnCount = treeTable.getModel().getColumnCount();
        // Model column i is paired with visible column spec i-1. For example, spec types [5, 6, 3]
        // give i = 3, the first column whose type is not 6, 5, 13 or 14; that column's RankData
        // supplies the best date.
        for (int i=1, j=0; i<columnCount && declaredColumnIndex==-1; i++, j++) {
          int columnType = view.getVisibleColumns()[j].getWidth();
          if (columnType != 6 && 
              columnType != 5 &&
              columnType != 13 &&
              columnType != 14) 
            declaredColumnIndex = i;
        }
        RankData rankData= (RankData)(treeTable.getModel().getValueAt(currentRow, declaredColumnIndex) );
        Integer topDate = rankData.GetBestDate();
        // The rank menu comes first, then a separator, then the expand and collapse entries.
        jpopupmenu = createPopupMenu(topDate);
        jpopupmenu.addSeparator();
        addExpandCollapseItems(jpopupmenu);
        jpopupmenu.show(e.getComponent (), e.getX (), e.getY ());
      }
    }
  }
  

}
