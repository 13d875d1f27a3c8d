/*
 * Shows the top-sites report: a ranked table of sites for the chosen search engine, query and
 * date, with each site's position, optional previous position, color and selection mark.
 * showResults is the entry point: on the first call it loads everything; afterwards it either
 * reloads, re-marks and re-filters, or only checks whether the date inputs changed, depending on
 * the pending database event. Loaded rows go to topSites and previousTopSites; rebuildRankData
 * copies, sorts and filters them into filteredRankData, which backs the JTable model and feeds the
 * summary table. getPanel must run first because it creates the table that the later steps use.
 * domainPageCache is static, so every instance shares it.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEnginePageN;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.GetRankDialog;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class TopSitesOutputPanel extends CompletableOutputPanel {
  /**
   * topSites holds the rows for the selected date in the order the project returns them;
   * previousTopSites holds the rows for the compare date and is used only to look up earlier
   * positions.
   */
  private ArrayList topSites; // a list of CellData
  private ArrayList previousTopSites;
  public static final int defaultMode = 1;
  private TopSitesReport report;
  private DateRangePanel dateRange;
  private TypedValues dateSelection;
  private InputValues inputValues;
  private JPanel panel;
  private HeaderRenderer headerRenderer;
  /**
   * The rows actually shown: filled by rebuildRankData, re-sorted by header clicks, and returned
   * by getFilteredData.
   */
  private TopSitesFilteredRankDataList filteredRankData;
  private static final ResourceBundle resources = Application.getResourceBundle();
  /**
   * Static map from URL string to the DomainPage that matched it, shared by all panels; URLs that
   * match nothing are not stored, so their lookup is repeated each time.
   */
  private static HashMap domainPageCache;
  private ReportData reportData;
  private JTable table;
  private TopSitesReportSummaryTable summaryTable;
  private CellRenderer cellRenderer;
  public static final String COLUMN_WIDTH_KEY = "TopSites.ColumnWidth";
  /**
   * Pages selected in the URL input panel, set by showResults and used by refreshTopSites to mark
   * rows as selected.
   */
  private AbstractList urlList;

  private Action getChangeURLColorAction;
  private Action addURLAction;
  private Action openURLAction;
  private Action openPositionAction;
  private Action copyLinkAction;
  private Action allRankAction;
  private Action selectedRankAction;
  private JPopupMenu popupMenu;
  /**
   * Current sort order; its integer state is saved to the project under SORT_BY_COLUMN_KEY.
   */
  private RankComparator sortState;

  /**
   * The position and URL columns plus one per report column key; columnWidths is indexed by table
   * column, so the visible column count must never exceed this.
   */
  private static final int fixedColumnCount = TopSitesReport.COLUMN_KEYS.length + 2;
  private int[] columnWidths = new int[fixedColumnCount];

  /**
   * defaultSortKey is written as a three-digit number in base sortKeyLimit with the two upper
   * digits zero, so it equals defaultSortColumn: 0*L*L + 0*L + 3 = 3.
   */
  private static final int sortKeyLimit = 2 * fixedColumnCount;
  private static final int defaultSortColumn = 3;   // position column
  public static final String SORT_BY_COLUMN_KEY = "TopSites.SortByColumn";
  public static final int defaultSortKey = 0 * sortKeyLimit * sortKeyLimit +
      0 * sortKeyLimit + defaultSortColumn;

  private URLColorTask urlColorTask;

  /**
   * The context must be a TopSitesReport; the cast throws otherwise.
   */
  public TopSitesOutputPanel(InterfaceContext ic) {
    super(ic);
    report = (TopSitesReport) ic;
    filteredRankData = new TopSitesFilteredRankDataList();
  }

  public Object getFilteredData() {
    return filteredRankData;
  }

  public void attach(DateRangePanel drp) {
    dateRange = drp;
    // The cast fails at run time unless this panel is a ReportInputChangedListener through its
    // superclass.
    dateRange.addListener((ReportInputChangedListener) this);
  }

  public void register() {
    report.addAction(this);
  }

  /**
   * A null filter returns the same list object; filter ID 17 keeps rows whose URL color is not
   * black; any other ID keeps rows the filter matches.
   */
  public static AbstractList applyFilter(AbstractList filteredTopSites, Filter filter) {
    if (filter == null) {
      return filteredTopSites;
    }

    switch(filter.GetID()) {
      case 17: // keep only URLs that have a color other than black
        return filterNonBlackUrls(filteredTopSites);
      default:
        return filterMatching(filter, filteredTopSites);
    }
  }

  /**
   * A null list gives an empty Vector and a null filter gives back the same list; otherwise
   * matching rows are copied into a new Vector in their original order.
   */
  private static AbstractList filterMatching(Filter filter, AbstractList filteredTopSites){
    Vector v = new Vector();
    if(filteredTopSites == null) {
      return v;
    }
    if (filter == null) {
      return filteredTopSites;
    }

    for (Iterator iterator = filteredTopSites.iterator(); iterator.hasNext();) {
      CellData cellData = (CellData) iterator.next();
      if (filter.MatchesCellData(cellData)) {
        v.add(cellData);
      }
    }
    return v;
  }


  /**
   * Uses Color.equals, so only a color exactly equal to Color.BLACK is dropped; a near-black color
   * is kept. A null list gives null, not an empty Vector.
   */
  private static Vector filterNonBlackUrls(AbstractList unfiltered) {
    if (unfiltered == null) {
      return null;
    }

    Vector v = new Vector();
    CellData cellData = null;

    for (Iterator i = unfiltered.iterator(); i.hasNext();) {
      cellData = (CellData) i.next();
      Color urlColor = cellData.GetURLColor();
      if (!urlColor.equals(Color.BLACK)) {
        v.add(cellData);
      }
    }
    return v;
  }

  /**
   * A HEADER_ROW event makes the table rebuild its columns, so the widths are saved first and
   * reloaded after the rebuild.
   */
  public void refreshColumnWidths() {
    ReportUtils.saveColumnWidths(getProject(), table.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);
    table.tableChanged(new TableModelEvent(new ReportData(), TableModelEvent.HEADER_ROW));
    ReportUtils.loadColumnWidths(getProject(), table.getColumnModel(), columnWidths, COLUMN_WIDTH_KEY);
  }

  /**
   * Each action is built once on first request and reused; true makes the rank action cover all
   * shown rows, false only the selected ones.
   */
  private Action getAllRankAction() {
    if (allRankAction == null) {
      allRankAction = new GetRankAction(true);
    }
    return allRankAction;
  }

  private Action getSelectedRankAction() {
    if (selectedRankAction == null)
      selectedRankAction = new GetRankAction(false);
    return selectedRankAction;
  }

  public Action getAddURLAction() {
    if (addURLAction == null)
      addURLAction = new AddURLAction();
    return addURLAction;
  }

  public Action getChangeURLColorAction() {
    if (getChangeURLColorAction == null)
      getChangeURLColorAction = new ChangeURLColorAction();
    return getChangeURLColorAction;
  }

  public Action getOpenURLAction() {
    if (openURLAction == null)
      openURLAction = new OpenURLAction();
    return openURLAction;
  }

  /**
   * Data for this panel comes from loadTopSites, not from a query string or result set, so these
   * overrides return empty values.
   */
  @Override
  public String getQuery() {
    return "";
  }

  @Override
  public String getLogName() {
    return "TopSitesOutputPanel";
  }

  @Override
  public AbstractResultSet getResultSet() {
    return null;
  }

  @Override
  public void showResults() {
    // The saved state and filter list are set up first, and resetting the selected filter is
    // deferred until after the current events are processed.
    report.applySavedState();
    report.getFilterCombo().InitFilters(report.hasStartDate(), this);

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        report.getFilterCombo().ResetSelectedItem();
      }
    });

    // Gathers the current inputs: search engine ID, query, selected pages, and the selected and
    // compare dates as Julian day numbers.
    int see = SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID();
    Query query = KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getCurrentQuery();
    AbstractList selectedUrls = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();
    int startDate = dateRange.getSelectedDate().getJulianDay().GetJulianDay();
    int compareDate = dateRange.getCompareDate().getJulianDay().GetJulianDay();

    urlList = selectedUrls;

    // The first call always does a full load and rebuild; marking the panel completed sends later
    // calls through the pending-event paths below.
    if (!isCompleted()) {
      refreshTopSites(null, see, query, startDate, compareDate, true, true, this);
      markCompleted();
      return;
    }
    DatabaseChangeInfo dbEvent = report.getPendingEvent();
    // With no database event, only the date inputs can have changed; refreshData compares them
    // with the last snapshot and decides.
    if (dbEvent == null) {
      refreshData(see, query, startDate, compareDate, this);
      return;
    }
    else if (needsFullRefresh(dbEvent)) {
      if (dbEvent.hasChange(DatabaseChangeInfo.PROJECT_OPENED))
        initSortState();

      refreshTopSites(dbEvent, see, query, startDate, compareDate, true, true, this);
    }
    else if (needsPartialRefresh(dbEvent))
      refreshTopSites(dbEvent, -1, query, -1, -1, false, true, this);

    // The first-load and no-event paths return before this line, so an event pending at that time
    // stays pending for the next call.
    report.clearPendingEvent();
  }

  @Override
  public int getDateRangeMode() {
    return 0;
  }

  @Override
  public JulianDay getStartDay() {
    return null;
  }

  @Override
  public JulianDay getEndDay() {
    return null;
  }

  /**
   * A saved key of 0 is treated as unset and replaced by the default. applyColumnVisibility then
   * adjusts the comparator to the visible columns before the table model is replaced. Widths are
   * read per column index, defaulting to 20 for position, 300 for URL and 30 for all others.
   */
  public void initSortState() {
    ProjectBase project = ((Project) getInput().getProject()).GetProjectStorage();
    int savedSortKey = project.getIntPreference(SORT_BY_COLUMN_KEY, defaultSortKey);
    if (savedSortKey == 0)
      savedSortKey = defaultSortKey;

    sortState = new RankComparator(savedSortKey, defaultSortColumn, fixedColumnCount, sortKeyLimit);
    ReportUtils.applyColumnVisibility(sortState, ColumnSpec.getWidths(report.getVisibleColumns()),
        TopSitesReport.sortOrder, defaultSortColumn);

    initTableModel();

    TableColumnModel columnModel = table.getColumnModel();

    for (int i = 0, index = 0; i < columnWidths.length; i++) {
      int defaultWidth;
      switch (i) {
        case 0:
          defaultWidth = 20; // position
          break;
        case 1:
          defaultWidth = 300;  // url
          break;
        default:
          defaultWidth = 30;
          break;
      }
      columnWidths[i] = project.getIntPreference(COLUMN_WIDTH_KEY + i, defaultWidth);
    }
    // Columns are matched to widths by index, which holds because header reordering is disabled in
    // getPanel.
    int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      columnModel.getColumn(i).setPreferredWidth(columnWidths[i]);
    }
  }

  /**
   * Reapplies the stored widths after a header rebuild has reset the columns.
   */
  public void applyColumnWidths() {
    TableColumnModel columnModel = table.getColumnModel();
    int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      columnModel.getColumn(i).setPreferredWidth(columnWidths[i]);
    }
  }

  /**
   * Needs sortState set by initSortState. A column is written only when its current width differs
   * from the value held in columnWidths; the value stored is its preferred width.
   */
  public void saveColumnWidths() {
    ProjectBase project = ((Project) getInput().getProject()).GetProjectStorage();
    project.setIntPreference(SORT_BY_COLUMN_KEY, sortState.getState());

    TableColumnModel columnModel = table.getColumnModel();
    for (int i = 0; i < columnModel.getColumnCount(); i ++) {
      if (columnModel.getColumn(i).getWidth() != columnWidths[i]) {
        project.setIntPreference(COLUMN_WIDTH_KEY + i, columnModel.getColumn(i).getPreferredWidth());
      }
    }
  }

  /**
   * Creates the table once. Every method that touches table, reportData or summaryTable needs this
   * call first. With reordering disabled, view and model column indexes always agree, which code
   * such as getValueAt(row, 0) relies on.
   */
  public JPanel getPanel() {
    if (panel == null) {
      panel = new JPanel(new BorderLayout());

      table = new JTable();
      AbstractUserInterface.setupTable(table);
      table.getTableHeader().setReorderingAllowed(false);

      CustomScrollPane sp = new CustomScrollPane(table);
      panel.add(sp, BorderLayout.CENTER);
      summaryTable = new TopSitesReportSummaryTable();
      panel.add(summaryTable, BorderLayout.SOUTH);

    }
    return panel;
  }

  /**
   * Returns null until getPanel has built the panel.
   */
  public JPanel getCachedPanel() {
    return panel;
  }

  @Override
  public int getQueryTarget() {
    return 0;
  }



  /**
   * Built once: open, show position and copy link, then add URL and change color, then an
   * update-rank submenu holding the all-rows and selected-rows rank actions.
   */
  public JPopupMenu getPopupMenu() {
    if (popupMenu == null) {
      popupMenu = new JPopupMenu();
      popupMenu.add(getOpenURLAction());
      popupMenu.add(getOpenPositionAction());
      popupMenu.add(getCopyLinkAction());
      popupMenu.addSeparator();
      popupMenu.add(getAddURLAction());
      popupMenu.add(getChangeURLColorAction());

      JMenu m = new JMenu(LocalizedStrings.getString(resources, "update.rank"));
      AbstractUserInterface.applyMenuMargin(m);
      popupMenu.add(m);
      m.add(getAllRankAction());
      m.add(getSelectedRankAction());
    }
    return popupMenu;
  }

  private Action getCopyLinkAction() {
    if (copyLinkAction == null)
      copyLinkAction = new TPCopyLinkAction();
    return copyLinkAction;
  }

  /**
   * Every column of the model returns the same row object, so reading column 0 gives the selected
   * row; with no selection the row index is -1, the model returns null, and no link is produced.
   */
  private class TPCopyLinkAction extends CopyLinkAction {
    @Override
    protected String RetrieveLink() {
      int row = table.getSelectedRow();
      int column = table.convertColumnIndexToModel(0); //position column

      Object item = table.getModel().getValueAt(row, column);
      if (!(item instanceof CellData))
        return null;

      CellData rd = (CellData) item;
      return rd.GetURL();
    }
  }

  public Action getOpenPositionAction() {
    if (openPositionAction == null)
      openPositionAction = new OpenPositionAction();
    return openPositionAction;
  }

  /**
   * Opens the search-results page estimated to show the selected site's position, for the selected
   * engine and current query.
   */
  private class OpenPositionAction extends AbstractAction {

    public OpenPositionAction() {
      this.putValue(NAME, LocalizedStrings.getString(resources, "show.position"));

    }

    public void actionPerformed(ActionEvent e) {
      Object domainRow = table.getModel().getValueAt(table.getSelectedRow(),
          table.convertColumnIndexToModel(0));
      int pageNum = 1;
      int see = SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID();
      ISearchEngine se = SearchEngineRegistry.getInstance().getEngineById(see);
      // Engines that can estimate the page themselves are asked; otherwise pages are assumed to
      // hold ten results.
      if (se instanceof ISearchEnginePageN) {
        pageNum = ((ISearchEnginePageN) se).GetPageAproximationForPosition(((CellData) domainRow).mPosition + 1);
      } else {
        //default position-pageNumber
        try {
          // With p = mPosition + 1: p = 20 gives page 2, p = 21 gives 21/10 + 1 = 3, p = 7 gives
          // 1. Any exception here, such as a null row when nothing is selected, leaves pageNum at
          // 1.
          pageNum = ((CellData) domainRow).mPosition + 1;
          if (pageNum % 10 == 0)
            pageNum /= 10;
          else
            pageNum = pageNum / 10 + 1;
        } catch (Exception ee) {
        }
      }

      CurrentRankOutputPanel.openSearchResultPage(see, pageNum,
          KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getCurrentQuery());
    }

  }

  /**
   * Drops the comparison list, so the next rebuildRankData leaves mPrevPosition untouched, and
   * fires a header event so the table rebuilds its columns.
   */
  void resetPreviousPositions() {
    previousTopSites = null;
    table.tableChanged(new TableModelEvent(new ReportData(), TableModelEvent.HEADER_ROW));
  }

  /**
   * The cache is static, so clearing it affects every panel; after this call the map always
   * exists.
   */
  void clearDomainPageCache() {
    if (domainPageCache != null) {
      domainPageCache.clear();
    } else {
      domainPageCache = new HashMap();
    }
  }

  /**
   * Order matters: rows are copied through the report's text filter, sorted, given their previous
   * positions, and only then passed through the selected filter, in place.
   */
  void rebuildRankData(DatabaseAccess da) {
    int index = 0;

    filteredRankData.clear();

    if (topSites != null) {
      for (Iterator it = topSites.iterator(); it.hasNext(); index++) {
        CellData curData = (CellData) it.next();
        String url = curData.mURL;

        if (report.matchesFilterText(url))
          filteredRankData.add(curData);
      }
    }

    filteredRankData.Sort(sortState);

    if (previousTopSites != null) {
      for (Iterator it = filteredRankData.iterator(); it.hasNext();) {
        CellData data = (CellData) it.next();
        // indexOf relies on CellData.equals. The previous position is read from the matching
        // compare-date row's mPosition, not from its list index; a row missing from the compare
        // date gets -1.
        int position = previousTopSites.indexOf(data);

        if (position >= 0) {
          position = ((CellData) previousTopSites.get(position)).mPosition;
        } else {
          position = -1;
        }
        data.mPrevPosition = position;
      }
    }

    filteredRankData.FilterData(report.getSelectedFilter());
  }


  /**
   * fetch reloads both lists from the database, using see, query and the dates only in that case;
   * rebuild regenerates filteredRankData. The date-panel snapshots are refreshed on every call, so
   * refreshData compares against the latest state.
   */
  void refreshTopSites(DatabaseChangeInfo dci, int see, Query query, int startDate, int compareDate, boolean fetch, boolean rebuild, DatabaseAccess da) {
    if (fetch)
      loadTopSites(see, query, startDate, compareDate, da);

    dateSelection = getDataInput((AbstractDatePanel) dateRange);
    inputValues = dateRange.getInputValues();

    Project project = getProject();
    boolean updateDisplay = false;
    // Colors and display strings of project URLs are only recomputed when the event reports
    // changed URLs.
    if (dci != null && dci.hasChange(DatabaseChangeInfo.URLS_CHANGED))
      updateDisplay = true;

    if (topSites != null) {


      int position = 0;
      int previousMatchedObjectsCount = -1;
      for (Iterator it = topSites.iterator(); it.hasNext(); position++) {
        CellData curData = (CellData) it.next();
        boolean selected = false;

        //url color
        if (project.GetURLID(curData.mURL, da) != -1) {
          if (updateDisplay) {
            curData.SetURLColor(project.GetURLColor(curData.mURL, curData.GetMatchedPages(), this));
            curData.SetDisplayString(getProject().GetURLDisplayString(curData.mURL, curData.GetMatchedPages(), this));
          }
          selected = project.IsURLInSelectedList(curData.mURL, urlList, curData.GetMatchedPages(), this);
        } else {
          curData.SetURLColor(getUrlColor(curData.mURL, da));
          DomainPage dp = findDomainPage(curData.mURL, da);
          if (dp != null && urlList != null) {
            boolean found = false;
            for (Iterator i = urlList.iterator(); i.hasNext() && !found;) {
              DomainPage domainPage = (DomainPage) i.next();
              if (domainPage.GetId() == dp.GetId()) {
                found = true;
              }
            }
            selected = found;
          }
        }
        curData.SetSelected(selected);
      }

    }

    if (rebuild) {
      rebuildRankData(da);
    }

    // refreshTable touches Swing components, so off the event thread it is posted with invokeLater
    // and runs after this method returns.
    if (!EventQueue.isDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          refreshTable(fetch || rebuild);
        }
      });
    } else {
      refreshTable(fetch || rebuild);
    }
  }

  /**
   * Current preferred widths are copied first so a header rebuild can restore them. A change in
   * visible column count rebuilds the header and reapplies widths; changed data fires a data
   * event; otherwise only colors or marks changed and a repaint is enough. The summary is
   * refreshed in every case.
   */
  void refreshTable(boolean dataChanged) {
    ReportUtils.setHorizontalLines(table, ReportPreferencesPanel.isUseAlternateColor());
    TableColumnModel columnModel = table.getColumnModel();
    for (int i = 0; i < columnModel.getColumnCount(); i++) {
      columnWidths[i] = columnModel.getColumn(i).getPreferredWidth();
    }

    if (table.getColumnModel().getColumnCount() != reportData.getColumnCount()) {
      table.tableChanged(new TableModelEvent(new ReportData(), TableModelEvent.HEADER_ROW));
      applyColumnWidths();
    } else if (dataChanged) {
      table.tableChanged(new TableModelEvent(new ReportData()));
    } else {
      table.repaint();
    }
    summaryTable.SetData(getRankDataCollection());
  }

  /**
   * Builds one RankData per shown row from its URL, position and previous position, passing -1 for
   * the two other values.
   */
  private Collection getRankDataCollection() {
    if (filteredRankData == null) {
      return null;
    }

    Vector v = new Vector();
    for (Iterator it = filteredRankData.iterator(); it.hasNext();) {
      CellData cellData = (CellData) it.next();
      RankData rd = new RankData(cellData.GetURL(), -1, cellData.mPosition, -1, cellData.mPrevPosition);
      v.add(rd);
    }
    return v;
  }

  /**
   * Renderers and listeners are installed only on the first call, so later model swaps do not add
   * duplicate mouse listeners.
   */
  private void initTableModel() {
    if (reportData == null) {
      reportData = new ReportData();
      table.setModel(reportData);
      configureTable();
      addTableListeners();
    } else {
      reportData = new ReportData();
      table.setModel(reportData);
    }
  }

  /**
   * Every column reports CellData.class, so this single renderer draws every body cell and decides
   * what to show per column.
   */
  private void configureTable() {
    table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    table.setIntercellSpacing(new Dimension(0, 1));
    table.setShowVerticalLines(false);

    cellRenderer = new CellRenderer(report);
    table.setDefaultRenderer(CellData.class, cellRenderer);

    JTableHeader hdr = table.getTableHeader();
    headerRenderer = new HeaderRenderer();
    hdr.setDefaultRenderer(headerRenderer);
  }

  private void addTableListeners() {
    TableMouseListener m = new TableMouseListener();
    table.addMouseListener(m);

    table.getTableHeader().addMouseListener(new HeaderClickListener());
  }

  private Project getProject() {
    return (Project) report.getProject();
  }

  /**
   * A missing query becomes ID -1. With no date selected the current top sites are loaded,
   * otherwise the stored snapshot for startDate.
   */
  private void loadTopSites(int see, Query query, int startDate, int compareDate, DatabaseAccess da) {
    int queryId = query != null ? query.GetID() : -1;

    if (dateRange.isNoDateSelected()) {
      topSites = ((Project) getInput().getProject()).GetTopSites(see, queryId, da);
    } else
      topSites = ((Project) getInput().getProject()).GetTopSitesInTime(da, see, queryId, startDate);

    // A comparison list exists only when a compare date is set (not negative) and the project
    // keeps history, meaning a depth other than -1; otherwise previous positions are left unset.
    if (compareDate < 0) {
      previousTopSites = null;
      return;
    }

    boolean sitesStored = getProject().GetProjectTopSitesInTimeDepth() != -1;

    if (!sitesStored) {
      previousTopSites = null;
      return;
    }

    previousTopSites = ((Project) getInput().getProject()).GetTopSitesInTime(da, see, queryId, compareDate);
  }

  /**
   * Falls back to black when no DomainPage matches the URL.
   */
  private Color getUrlColor(String u, DatabaseAccess da) {
    DomainPage dp = findDomainPage(u, da);
    if (dp == null) {
      return Color.BLACK;
    }
    return dp.GetColor();
  }

  /**
   * A changed InputValues causes a reload only when shouldRefresh allows it; a changed TypedValues
   * always does. The new values are saved so the same inputs do not reload twice. Without a
   * reload, rows are only re-colored and re-marked, with no rebuild, and the table is redrawn.
   */
  private void refreshData(int see, Query query, int startDate, int compareDate, DatabaseAccess da) {
    TypedValues dataInput = getDataInput((AbstractDatePanel) dateRange);
    InputValues selectedDate = dateRange.getInputValues();
    boolean refresh = false;
    if (selectedDate != null && !selectedDate.equals(inputValues)) {
      inputValues = selectedDate;

      refresh = shouldRefresh(selectedDate);
    }

    if (dataInput != null && !dataInput.equals(dateSelection)) {
      dateSelection = dataInput;

      refresh = true;
    }

    if (refresh) {
      refreshTopSites(null, see, query, startDate, compareDate, true, true, da);
    } else {
      refreshTopSites(null, -1, null, -1, -1, false, false, da);
    }
  }

  /**
   * A null selection and every type except -4 give true; -4 gives false.
   */
  public static boolean shouldRefresh(InputValues dateSelection) {
    if (dateSelection == null) {
      return true;
    }

    switch (dateSelection.getType()) {
      case -4:
        return false;
      case -3:
      case -2:
        return true;
      default:
        return true;
    }

  }

  /**
   * Any of these changes can alter which sites are listed or their positions, so the data is
   * reloaded from the database.
   */
  private boolean needsFullRefresh(DatabaseChangeInfo dbEvent) {
    return dbEvent.hasChange(DatabaseChangeInfo.PROJECT_OPENED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.RANKS_UPDATED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.TOP_SITES_UPDATED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.KEYWORDS_CHANGED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.SEARCH_ENGINES_CHANGED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.DOMAINS_CHANGED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.PAGES_CHANGED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.QUERIES_CHANGED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.DATA_DELETED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.DATA_IMPORTED);
  }

  /**
   * Checked only when no full-refresh change is present; these changes only affect colors, marks
   * and filtering.
   */
  private boolean needsPartialRefresh(DatabaseChangeInfo dbEvent) {
    return dbEvent.hasChange(DatabaseChangeInfo.FILTERS_CHANGED)
        ||
        dbEvent.hasChange(DatabaseChangeInfo.URLS_CHANGED);
  }

  /**
   * Scans domains in GetKeysReversed order and each domain's pages, returning the first page that
   * AbstractRankTask.matchesPage accepts for the URL and caching it. If any of the three result
   * sets is null, nothing is found and nothing is cached.
   */
  private DomainPage findDomainPage(String url, DatabaseAccess da) {
    if (domainPageCache == null) {
      domainPageCache = new HashMap();
    }

    DomainPage cached = (DomainPage) domainPageCache.get(url);
    if (cached != null) {
      return cached;
    }

    boolean found = false;
    ProjectStorage s = getProject().GetStorage();
    DomainsResultSet domains = s.getDomains(da);
    DomainPageResultSet domainPages = s.getDomainPages(da);
    DoubleHashtableResultSet subdomainNames = s.getDomainAliases(da);
    HashSet typeNames = s.getIndexAliases();

    if (domains == null || domainPages == null || subdomainNames == null) {
      return null;
    }
    for (Iterator i = domains.GetKeysReversed().iterator(); i.hasNext() && !found;) {
      Integer o1 = (Integer) i.next();
      Collection c = domainPages.GetValues(o1);
      if (c == null) {
        continue;
      }
      for (Iterator i2 = c.iterator(); i2.hasNext() && !found;) {
        DomainPage page = (DomainPage) i2.next();

        found = AbstractRankTask.matchesPage(page.GetDomainName(), subdomainNames, typeNames, page.GetPage(), url);

        if (found) {
          domainPageCache.put(url, page);
          return page;
        }
      }

    }
    return null;
  }

  @Override
  public void beforeQuery() {
  }

  /**
   * Summary strip with five counters; the k...Index constants are positions in kItems and select
   * the matching DomainRow count.
   */
  public static class TopSitesReportSummaryTable extends ReportSummaryTable {
    public static final String[] kItems = {
        "kw.analysis.added", "current.filter.dropped", "current.filter.up",
        "current.filter.down", "not.changed"
    };

    private static final int kAddedIndex = 0;
    private static final int kDroppedIndex = 1;
    private static final int kUpIndex = 2;
    private static final int kDownIndex = 3;
    private static final int kNotChangedIndex = 4;

    @Override
    protected int GetColumnCount() {
      return kItems.length;
    }

    @Override
    protected int GetValueAtColumn(DomainRow data, int col) {
      return GetValueAt(data, col);
    }

    @Override
    protected String GetItemName(int col) {
      return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kItems[col]);
    }

    /**
     * Unknown column indexes give 0.
     */
    public static int GetValueAt(DomainRow data, int col) {
      switch (col) {
        case kAddedIndex:
          return data.getNewCount();
        case kDroppedIndex:
          return data.getLostCount();
        case kUpIndex:
          return data.getRaiseCount();
        case kDownIndex:
          return data.getDropCount();
        case kNotChangedIndex:
          return data.getSameCount();
        default:
          return 0;
      }
    }
  }

  /**
   * Two fixed columns, position and URL, come before the report's visible columns. Every cell of a
   * row returns that row's whole CellData; rows outside the list return null.
   */
  private class ReportData extends AbstractTableModel {
    public int getColumnCount() {
      return report.getVisibleColumns().length + 2;
    }

    public int getRowCount() {
      return filteredRankData.size();
    }

    @Override
    public String getColumnName(int column) {
      if (column == 0) {
        return LocalizedStrings.getString(resources, "cr.pos");
      } else if (column == 1) {
        return LocalizedStrings.getString(resources, "cr.url");
      } else {
        return report.getVisibleColumns()[column - 2].getName();
      }
    }

    @Override
    public Class getColumnClass(int column) {
      return CellData.class;
    }

    public CellData GetRow(int rowIndex) {
      if (!filteredRankData.IsIndexValid(rowIndex)) {
        return null;
      }
      return (CellData) filteredRankData.get(rowIndex);
    }

    public Object getValueAt(int row, int col) {
      if (!filteredRankData.IsIndexValid(row)) {
        return null;
      }
      return filteredRankData.elementAt(row);
    }
  }

  /**
   * Draws header text and marks the current sort column with an icon.
   */
  class HeaderRenderer extends DefaultTableCellRenderer {
    public HeaderRenderer() {
      setHorizontalAlignment(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.LEFT);
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int col) {
      if (table == null || table.getTableHeader() == null || sortState == null) {
        return this;
      }

      int columnCount = table.getColumnCount();
      if (columnCount == 0) {
        return this;
      }

      if (col >= columnCount) {
        return this;
      }

      JTableHeader h = table.getTableHeader();
      setForeground(h.getForeground());
      setBackground(h.getBackground());
      Font f = h.getFont();

      // Position maps to key 3 and URL to key 4. For any other column, the value
      // ColumnSpec.getWidth() returns is used as its sort key; a key of 0 or -1 marks a column
      // that cannot be sorted, which gets text only.
      int physicalIndex = com.evdevel.awebrank.ui.HeaderRenderer.ConvertColumnIndexToModel(table, col);
      if (physicalIndex == -1)
        return this;

      // sort keys: 3 for the position column, 4 for the URL column
      int columnKey;
      if (physicalIndex == 0) {
        columnKey = 3;
      } else if (physicalIndex == 1) {
        columnKey = 4;
      } else if (physicalIndex >= 2) {
        ColumnSpec[] cs = report.getVisibleColumns();
        int index = physicalIndex - 2;
        if (cs.length > index) {
          columnKey = cs[index].getWidth();
        } else {
          columnKey = -1;
        }

      } else {
        columnKey = -1;
      }

      if (columnKey == 0 || columnKey == -1) {
        setIcon(null);
        setText(obj == null ? "" : obj.toString());
        return this;
      }


      // Only the column whose key equals the state's normalized digit gets an icon: getGotoIcon
      // when the state's lowest digit is below fixedColumnCount, otherwise getOkIcon.
      int selectedColumn = sortState.getNormalizedDigit(sortState.getState());
      if (columnKey != selectedColumn) {
        setIcon(null);
      } else {
        int sortedPos = sortState.getLowestDigit(sortState.getState());
        Icon icon = (sortedPos < fixedColumnCount) ? UserInterface.getGotoIcon() :
            UserInterface.getOkIcon();
        setIcon(icon);
      }

      setFont(f);
      setText(obj == null ? "" : obj.toString());
      return this;
    }
  }
  /**
   * The Vector that backs the table model; FilterData replaces its contents in place, so the model
   * keeps the same list object.
   */
  private static class TopSitesFilteredRankDataList extends Vector {
    public TopSitesFilteredRankDataList() {
    }

    boolean IsIndexValid(int rowIndex) {
      if (rowIndex >= 0 && rowIndex < size()) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Collections.sort is stable, so rows the comparator treats as equal keep their loaded order.
     */
    void Sort(Comparator rankComparator) {
      Collections.sort(this, rankComparator);
    }

    /**
     * A null filter leaves the list unchanged; ID 17 keeps non-black rows, as in applyFilter.
     */
    void FilterData(Filter f) {
      if (f == null) {
        return;
      }

      Vector filtered = null;

      if (f.GetID() == 17) {
        filtered = filterNonBlackUrls(this);
      } else {
        filtered = (Vector) filterMatching(f, this);
      }

      if (filtered != null) {
        this.clear();
        this.addAll(filtered);
      }
    }
  }

  /**
   * Clicking the column that is already the sort key calls normalize on the comparator; clicking
   * another calls push with that column's key. The rows are then re-sorted and the table redrawn.
   */
  class HeaderClickListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() < 1) {
        return;
      }

      int viewCol = table.getColumnModel().getColumnIndexAtX(e.getX());
      int column = table.convertColumnIndexToModel(viewCol);

      if (column == -1) {
        return;
      }

      int columnKey = -1;
      if (column == 0) {
        columnKey = 3;
      } else if (column == 1) {
        columnKey = 4;
      } else if (column >= 2) {
        ColumnSpec[] cs = report.getVisibleColumns();
        columnKey = cs[column - 2].getWidth();
      }

      // Key 0 marks a column that cannot be sorted, so the click is ignored.
      if(columnKey == 0){
        return;
      }
      if (columnKey == sortState.getNormalizedDigit(sortState.getState())) {
        sortState.normalize();
      } else {
        sortState.push(columnKey);
      }

      table.getTableHeader().repaint();
      filteredRankData.Sort(sortState);
      table.tableChanged(new TableModelEvent(new ReportData()));
    }
  }

 /**
  * Does nothing while a project update runs, since the change is written to the database.
  */
 private class ChangeURLColorAction extends AbstractAction {
    public ChangeURLColorAction() {
      this.putValue(NAME, LocalizedStrings.getString(resources, "urlcolor.menu"));
    }

    public void actionPerformed(ActionEvent e) {
      if(getProject().UpdateIsRunning()){
        return;
      }
      CellData row = (CellData) table.getValueAt(table.getSelectedRow(), table.convertColumnIndexToModel(1));
      Color selectedColor = row.GetURLColor();

      Color color = UiUtils.chooseColor(
          UserInterface.GetSimpleResource("choose.url.color"),
          UserInterface.getMainFrame(),
          selectedColor,
          "TopsitesOutputPanelURLColor");
      // A cancelled chooser gives null, which leaves the color as it was.
      if (color == null)
        return;
      // The task is reused; setTarget clears the previous run's result before each update.
      if ( null == urlColorTask ) {
    urlColorTask = new URLColorTask();
   }
    urlColorTask.setTarget(row, color);
    getProject().updateDatabase(urlColorTask);
    // Reading the result here relies on updateDatabase having run performUpdate before it returns;
    // listeners are told only when some URL changed.
    ArrayList updated = urlColorTask.getUpdatedUrls();
    if(updated != null && updated.size() > 0){
      getProject().NotifyURLsChanged(urlColorTask.getUpdatedUrls());
    }
    }
  }

  /**
   * Writes a new URL color through the project and records which URLs changed.
   */
  class URLColorTask extends ProjectUpdater {

    private CellData target;
    private Color color;
    private ArrayList updatedUrls;

    public void setTarget(CellData target, Color color) {
      this.target = target;
      this.color = color;
      updatedUrls = null;
    }

    public ArrayList getUpdatedUrls() {
      return updatedUrls;
    }

    @Override
    public void performUpdate() throws SQLite.Exception {
      // Project URLs are updated directly. Other URLs are mapped to their DomainPage and the
      // project colors that page, filling updatedUrls; with no matching page, updatedUrls stays
      // null.
      if (target.GetURLID().intValue() != -1) {
        updatedUrls = getProject().UpdateProjectURLColor(target.GetURL(), color, this);
      } else {
        DomainPage domainPage = findDomainPage(target.GetURL(), this);
        if (domainPage != null) {
          updatedUrls = new ArrayList();
          getProject().UpdateProjectURLColor(updatedUrls, domainPage, color, this);
        }
      }
    }
  }

  /**
   * Double press opens the selected URLs. The popup trigger is checked on both press and release
   * because Swing platforms raise it on different events.
   */
  private class TableMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      if (e.getClickCount() > 1) {
        getOpenURLAction().actionPerformed(null);
      } else {
        showPopupIfTrigger(e);
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      showPopupIfTrigger(e);
    }

    private void showPopupIfTrigger(MouseEvent e) {
      if (e.isPopupTrigger()) {
        //set selection
        int[] sel = table.getSelectedRows();
        // With no selection, the row under the pointer is selected first so the popup actions have
        // a target.
        if (sel == null || sel.length == 0){
          int row = table.rowAtPoint(e.getPoint());
          table.changeSelection(row, 0, false, false);
        }

        final CellData cellData = (CellData) table.getValueAt(table.getSelectedRow(), 0);
        if (cellData == null) {
          return;
        }

        final Action changeColorAction = getChangeURLColorAction();
        // Change color is enabled only when the row's URL matches a DomainPage; the lookup runs
        // through the project's database reader.
        ProjectDataAccess pda = new ProjectDataAccess() {
          @Override
          public void execute() throws SQLite.Exception {
            DomainPage domainPage = findDomainPage(cellData.GetURL(), this);
            changeColorAction.setEnabled(domainPage != null);
          }

          @Override
          public String getTitle() {
            return "EnableChangeColorReader";
          }
        };

        getProject().readDatabases(pda);
        getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  /**
   * Opens every selected row's URL in the background; runs of whitespace become %20, so "a b  c"
   * becomes "a%20b%20c". The ActionEvent is not read, so a double-click can call it with null.
   */
  private class OpenURLAction extends AbstractAction {
    public OpenURLAction() {
      this.putValue(NAME, LocalizedStrings.getString(resources, "open.menu"));
    }

    public void actionPerformed(ActionEvent e) {
      int[] sel = table.getSelectedRows();
      if (sel == null || sel.length == 0)
        return;

      for (int i = 0; i < sel.length; i++) {
        CellData cellData = ((ReportData) table.getModel()).GetRow(sel[i]);
        String url = cellData.mURL;
        if (url != null) {
          Application.GetBrowserOpener().openInBackground(url.replaceAll("\\s+", "%20"), true, true);
        }
      }

    }
  }


  /**
   * Offers the selected rows' URLs in the project dialog; a result of 1 applies the dialog's
   * engine, query and domain components to the project, with a wait cursor shown meanwhile.
   */
  private class AddURLAction extends AbstractAction {
    public AddURLAction() {
      this.putValue(NAME, LocalizedStrings.getString(resources, "addurl.menu"));
    }

    public void actionPerformed(ActionEvent e) {
      if(getProject().UpdateIsRunning()){
        return;
      }
      int[] selectedRows = table.getSelectedRows();
      ArrayList selectedUrls = new ArrayList();
      for (int i = 0; i < selectedRows.length; i++) {
        CellData cellData = (CellData) table.getValueAt(selectedRows[i], 0);
        selectedUrls.add(cellData.mURL);
      }

      Project project = getProject();

      ProjectDialog dlg = new ProjectDialog(project);

      if (dlg.showUrlsWithList(UserInterface.getMainFrame(), selectedUrls) == 1) {
        UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Application.UpdateProject(dlg.getSearchEngineComponents(), dlg.getQueryComponents(),
            dlg.getDomainComponents(), false, false);
        UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }

  /**
   * Collects URLs for a rank update: every shown row when mAll is set, otherwise the selected
   * table rows, used directly as indexes into filteredRankData.
   */
  private class GetRankAction extends ExtendedCurrentRankOutputPanel.AbstractGetRankAction {

    public GetRankAction(boolean All) {
      super(All);
    }

    @Override
    public void Action() {
      ArrayList items = new ArrayList();
      if (mAll) {
        for (Iterator it = filteredRankData.iterator(); it.hasNext();) {
          CellData data = (CellData) it.next();
          items.add(data.mURL);
        }
      } else {
        int[] selRows = table.getSelectedRows();
        if (selRows == null || selRows.length == 0) {
          return;
        }
        for (int i = 0; i < selRows.length; i++) {
          CellData data = (CellData) filteredRankData.get(selRows[i]);
          items.add(data.mURL);
        }
      }

      GetRankDialog grd = new GetRankDialog(new JFrame(), getProject());
      // A null result means the dialog was cancelled and no update starts.
      ImportOptions opts = grd.ShowEditDialog();
      if (opts != null) {
        opts.setItems(items);
        getProject().StartUpdatePageRankFromThread(opts);
      }


    }
  }

}
