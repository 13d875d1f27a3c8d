/*
 * Shows a Swing table of current search-engine ranks for one selected engine, one query and a date
 * range. processResultSet reads the input panels, then calls updateRankData, which loads rank rows
 * into rankData if needed and filters and sorts them into visibleRows through applyFilter.
 * refreshTableData then copies visibleRows into the ReportData table model on the event dispatch
 * thread. getPanel must run before initializeTable, since the table it creates is used there;
 * initializeTable then builds the model, renderers, listeners and the sort comparator. Popup menu
 * actions and the header click handler read the selected table row and work on the matching
 * RankData.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.awebrank.ui.reports.HeaderClickHandler;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.TopDateAction;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * The panel keeps two row lists. rankData holds everything loaded for the current engine, query
 * and dates. visibleRows is the filtered, sorted subset the table shows.
 */
public class CurrentRankOutputPanel extends AbstractReportPanel {
   private JTable table;

   private ReportData reportData;

   private HeaderRenderer headerRenderer;

   private ColumnHeaderListener headerListener;

   private CellRenderer cellRenderer;

   /**
    * Supplies the date selectors and filter setting, and receives this panel as an input listener.
    */
   private ReportContext reportSource;

   /**
    * Data range last loaded or seen; refreshCriteria forces a reload when the view's range differs
    * from it.
    */
   private DataRange currentCriteria = null;

   /**
    * Filter setting last loaded or seen, compared by equals in refreshCriteria to spot a filter
    * change.
    */
   private DataFilterSetting previousCriteria = null;

   private CurrentRankView context;

   private JPanel panel;

   public static final String SORT_KEY = "CurrentRank.SortByColumn";

   private int sortColumnId;

   private RankColumnComparator columnComparator;

   private ArrayList rankData;

   /**
    * Rows left after filtering and sorting; table row i in the model is visibleRows element i at
    * the last refresh.
    */
   private Vector visibleRows;

   private CurrentRankColumns rankModel;

   private static final ResourceBundle resourceBundle = Application.GetResourceBundle();

   public static final String NO_KEY = "cr.no";

   public static final String noColumnTitle = Messages.getString(resourceBundle, "cr.no");

   /**
    * One slot for the URL column plus one for each rank column key.
    */
   private int[] columnWidths = new int[CurrentRankColumns.COLUMN_NAME_KEYS.length + 1];

   public static final String COLUMN_WIDTH_KEY = "CurrentRank.ColumnWidth";

   /**
    * Construct Current Rank Panel
    * 
    * @param reportPanel
    *           The Current Rank Columns
    * @param reportSource
    *           The Current Rank Context
    * @param context
    *           The Current Rank view
    */
   CurrentRankOutputPanel(ReportPanel reportPanel, ReportContext reportSource,
            CurrentRankView context) {
      // The report panel is cast to CurrentRankColumns here, so callers must pass one.
      super(reportPanel);
      this.rankModel = (CurrentRankColumns) reportPanel;
      this.reportSource = reportSource;
      this.context = context;
      this.reportSource.addInputListener((ReportInputListener) this);
      this.visibleRows = new Vector();
   }

   /**
    * Registers this panel with the column model so the model can reach its output panel.
    */
   public void attachToModel() {
      rankModel.setOutputPanel(this);
   }

   @Override
   public boolean isAvailable() {
      return true;
   }

   /**
    * setUpModel creates the header renderer before the comparator exists, so the comparator is
    * handed to the renderer only after it is built below. The sort column comes from project
    * storage and falls back to the default when nothing has been saved.
    */
   public void initializeTable() {
      setUpModel();
      sortColumnId = getProject().GetProjectStorage().getInt(
               SORT_KEY, CurrentRankColumns.DEFAULT_SORT_COLUMN);
      columnComparator = new RankColumnComparator(sortColumnId, 3,
               CurrentRankColumns.COLUMN_ORDER, CurrentRankColumns.SORT_ORDERS);

      ReportUtils.initSortColumns(columnComparator, context.getColumns(),
               CurrentRankColumns.COLUMN_IDS, 7);

      headerRenderer.SetComparator(columnComparator);

      ReportUtils.restoreColumnWidths(getProject(), table.getColumnModel(),
               columnWidths, COLUMN_WIDTH_KEY);

   }

   /**
    * The sort column is written only when it differs from the value read in initializeTable. For
    * example, if 2 was loaded and the user sorted by 5, 5 is stored. If columnComparator was never
    * built, sortId stays 0.
    */
   public void saveSettings() {
      ProjectStorage2 storage = getProject().GetProjectStorage();

      int sortId = 0;
      if (columnComparator != null)
         sortId = columnComparator.getSortColumn();

      if (sortId != sortColumnId)
         storage.setInt(SORT_KEY, sortId);

      ReportUtils.saveColumnWidths(getProject(), table.getColumnModel(),
               columnWidths, COLUMN_WIDTH_KEY);

   }

   @Override
   public String getDescription() {
      return null;
   }

   @Override
   public String getPanelName() {
      return "CurrentRankOutputPanel";
   }

   @Override
   public AbstractResultSet getResultSet() {
      return null;
   }

   /**
    * Returns a new Vector, so later changes to visibleRows do not affect the caller's copy.
    */
   public Object copyVisibleRows() {
      return new Vector(visibleRows);
   }

   /**
    * Starts at -2, which getFilterId is assumed never to return, so the first applyFilter call
    * always differs. -1 means no filter view and is never stored.
    */
   private int lastFilterId = -2;

   /**
    * The filter combo is filled right away, and its selection reset is queued on the event thread.
    * If the engine is invalid or no query is selected, the table is emptied and nothing is loaded.
    * The first call always does a full load. After that, the pending ChangeType decides between a
    * full reload, a refresh without reload, or a criteria check.
    */
   @Override
   public synchronized void processResultSet() {

      context.getFilterCombo().InitFilters(context.getFilters(), this);

      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            context.getFilterCombo().ResetSelectedItem();
         }
      });

      Application.log(Level.FINEST,
               "[" + getPanelName() + "] Process ResultSet & Refresh UI.");

      // get search engine params
      SEInputPanel sePanel = SEInputPanel.getDefault((Project) getReportPanel().getProject());
      int sel = sePanel.getSelectedEngineId();
      if (!SearchEngineRegistry.getInstance().isValidEngine(sel)) {
         clearRows();
         return;
      }

      // get keyword params
      Query query = KeywordInputPanel.getInstance((Project) getReportPanel().getProject())
               .getSelectedQuery();

      if (query == null) {
         clearRows();
         return;
      }

      // get date params
      JulianDay gt = reportSource.getStartDateSelector().getDate();
      JulianDay lt = reportSource.getEndDateSelector().getDate();
      int startDate = gt.GetJulianDay();
      int endDate = lt.GetJulianDay();

      // get URL's to be selected
      AbstractList urlToSelect = URLInputPanel.getInstance((Project) getReportPanel()
               .getProject()).getSelectedURLs();

      // setInitialized runs only after the first full load, so later calls take the change-driven
      // path.
      if (!isInitialized()) {
         updateRankData(sel, query, startDate, endDate, urlToSelect, true);
         setInitialized();
         return;
      }

      ChangeType change = rankModel.getChange(rankModel.getOutputView());
      // With no recorded change, only the data range and filter setting are compared to decide on
      // a reload.
      if (change == null) {
         refreshCriteria(sel, query, startDate, endDate, urlToSelect);
         return;
      } else {
         if (needsFullRefresh(change)) {
            updateRankData(sel, query, startDate, endDate, urlToSelect, true);
         } else if (needsPartialRefresh(change)) {
            updateRankData(sel, query, startDate, endDate, urlToSelect, false);
            repaintTable();
         }
         // The change is cleared after updateRankData has read it, because updateRankData checks
         // URL_DISPLAY on the same pending change.
         rankModel.setChange(rankModel.getOutputView(), null);
      }
   }

   /**
    * Preferences and URL display changes keep the loaded data. The rows are re-filtered and, for
    * URL display, recoloured.
    */
   private boolean needsPartialRefresh(ChangeType change) {
      return change.includes(ChangeType.PREFERENCES)
               || change.includes(ChangeType.URL_DISPLAY);
   }

   /**
    * Any of these changes makes the loaded rank rows stale, so rankData is fetched again from the
    * project.
    */
   private boolean needsFullRefresh(ChangeType change) {
      return change.includes(ChangeType.PROJECT_LOADED)
               || change.includes(ChangeType.SEARCH_ENGINES)
               || change.includes(ChangeType.KEYWORDS)
               || change.includes(ChangeType.URLS)
               || change.includes(ChangeType.RANKS)
               || change.includes(ChangeType.QUERIES)
               || change.includes(ChangeType.DATES)
               || change.includes(ChangeType.FILTERS)
               || change.includes(ChangeType.COMPETITORS)
               || change.includes(ChangeType.DATABASE);
   }

   /**
    * The filter check runs first, and the range check can then only raise reloadData to true. If
    * only the filter changed, ReportContext.isReloadNeeded decides whether a reload is needed. If
    * the data range changed, a reload always happens.
    */
   private void refreshCriteria(int sel, Query query, int startDate,
            int endDate, AbstractList urlToSelect) {
      DataRange range = getDataRange(rankModel.getOutputView()
               .getDataSettings());
      DataFilterSetting newCriteria = reportSource.getFilterSetting();

      boolean reloadData = false;

      if (newCriteria != null && !newCriteria.equals(previousCriteria)) {
         previousCriteria = newCriteria;
         reloadData = ReportContext.isReloadNeeded(rankModel,
                  newCriteria);
      }

      if (range != null && !range.equals(currentCriteria)) {
         currentCriteria = range;
         reloadData = true;
      }

      updateRankData(sel, query, startDate, endDate, urlToSelect, reloadData);
      repaintTable();
   }

   /**
    * Replaces rankData with the project's rows for this engine, query id and day range. It also
    * records the data range and filter setting, so refreshCriteria compares later input against
    * what was actually loaded.
    */
   private void loadRankData(int sel, Query query, int startDate, int endDate) {

      // retrieve rank data
      int queryID = query.GetID();
      rankData = getProject().GetRankData(this, sel, queryID, null,
               startDate, endDate, false, true, true);

      // save data currentCriteria
      currentCriteria = getDataRange(rankModel.getOutputView()
               .getDataSettings());

      previousCriteria = reportSource.getFilterSetting();
   }

   @Override
   public int getResultCount() {
      return 0;
   }

   @Override
   public JulianDay getStartDate() {
      return null;
   }

   @Override
   public JulianDay getEndDate() {
      return null;
   }

   /**
    * Builds the panel and table lazily, only once. Column reordering is turned off because columns
    * are resolved by model index through context.getColumns().
    */
   public JPanel getPanel() {
      if (panel == null) {
         panel = new JPanel(new BorderLayout());
         table = new JTable();
         UserInterface.configureTable(table);
         table.getTableHeader().setReorderingAllowed(false);
         CustomScrollPane jsp = new CustomScrollPane(table);
         panel.add(jsp, BorderLayout.CENTER);
      }
      return panel;
   }

   public JPanel getPanelIfCreated() {
      return panel;
   }

   @Override
   public int getProgress() {
      return 0;
   }

   /**
    * Last seen value of rankModel.isFilterEnabled(). Toggling it forces a re-filter even when the
    * data is not reloaded.
    */
   private boolean filterState;

   /**
    * Reloads first when asked, then re-filters, then updates each visible row's selected flag from
    * the URL input panel. With no URLs selected, every row is deselected. Colour and display
    * string are recomputed only on a URL_DISPLAY change when the data was not reloaded. The table
    * model is refreshed at the end in every case.
    */
   void updateRankData(int sel, Query query, int startDate, int endDate,
            AbstractList urlToSelect, boolean updateDataModel) {

      if (updateDataModel)
         loadRankData(sel, query, startDate, endDate);

      boolean filterAvailabilityHasChanged = false;
      OutputView ow = rankModel.getOutputView();
      if (ow instanceof CurrentRankView
               && filterState != rankModel.isFilterEnabled()) {
         filterAvailabilityHasChanged = true;
         filterState = rankModel.isFilterEnabled();
      }

      // Passes invokeLater as false because refreshTableData is called at the end of this method
      // anyway.
      applyFilter(updateDataModel || filterAvailabilityHasChanged, this,
               false);

      if (visibleRows != null) {
         boolean urlSelected = (urlToSelect != null && urlToSelect.size() > 0);
         ChangeType change = rankModel.getChange(rankModel.getOutputView());
         Project project = getProject();

         RankData rowData;
         String rowURL;

         Iterator it = visibleRows.iterator();

         while (it.hasNext()) {
            rowData = (RankData) it.next();
            if (urlSelected)
               rowData.SetSelected(project.IsURLInSelectedList(rowData
                        .GetURLID(), urlToSelect, rowData.GetMatchedPages(),
                        this));
            else
               rowData.SetSelected(false);

            if (!updateDataModel
                     && change != null
                     && change
                              .includes(ChangeType.URL_DISPLAY)) {
               rowURL = rowData.GetURL();
               rowData.SetURLColor(project.GetURLColor(rowURL, rowData
                        .GetMatchedPages(), this));
               rowData.SetDisplayString(project.GetURLDisplayString(rowURL,
                        rowData.GetMatchedPages(), this));
            }
         }
      }

      refreshTableData();
   }

   private Action pageRankAllAction;

   private Action getPageRankAllAction() {
      if (pageRankAllAction == null) {
         pageRankAllAction = new GetPageRankAction(true);
      }
      return pageRankAllAction;
   }

   private Action pageRankSelectedAction;

   private Action getPageRankSelectedAction() {
      if (pageRankSelectedAction == null) {
         pageRankSelectedAction = new GetPageRankAction(false);
      }
      return pageRankSelectedAction;
   }

   /**
    * One class serves both menu entries: mAll picks every visible row, otherwise only the selected
    * table rows.
    */
   private class GetPageRankAction extends AbstractAction {
      private boolean mAll;

      public GetPageRankAction(boolean all) {
         this.mAll = all;
         if (!mAll) {
            putValue(Action.NAME, Messages.getString(resourceBundle,
                     "get.page.rank.selected"));
         } else {
            putValue(Action.NAME, Messages.getString(resourceBundle,
                     "get.page.rank.all"));
         }
      }

      public void actionPerformed(ActionEvent e) {
         ArrayList urls = new ArrayList();
         if (mAll) {
            Iterator it = visibleRows.iterator();
            while (it.hasNext()) {
               RankData rd = (RankData) it.next();
               urls.add(rd.GetURL());
            }
         } else {
            // Selected view rows index straight into visibleRows. This works because the model
            // mirrors visibleRows and the table has no row sorter of its own.
            int[] rows = table.getSelectedRows();
            if (rows == null || rows.length == 0)
               return;

            for (int i = 0; i < rows.length; i++)
               urls.add(((RankData) visibleRows.get(rows[i]))
                        .GetURL());
         }

         // The URLs collected above are passed on to the project to update page rank.
         getProject().StartUpdatePageRankFromThread(8, urls);
      }
   }

   /**
    * Empties both lists and pushes the empty list to the model, so stale rows don't stay on
    * screen.
    */
   private void clearRows() {
      if (rankData != null)
         rankData.clear();

      if (visibleRows != null)
         visibleRows.clear();

      refreshTableData();
   }

   /**
    * A double click opens the row's URL. The popup is checked on both press and release, since
    * Swing platforms differ on which event is the popup trigger.
    */
   private class TableMouseListener extends MouseAdapter {
      /**
       * Kept separately from the outer panel's OpenURLAction instance.
       */
      private OpenURLAction openUrlAction;

      public void mousePressed(MouseEvent e) {
         if (e.getClickCount() > 1) {
            getOpenUrlAction().actionPerformed(null);
         } else
            showPopupMenu(e);
      }

      public void mouseReleased(MouseEvent e) {
         showPopupMenu(e);
      }

      private OpenURLAction getOpenUrlAction() {
         if (openUrlAction == null) {
            openUrlAction = new OpenURLAction();
         }
         return openUrlAction;
      }

      private void showPopupMenu(MouseEvent e) {
         if (e.isPopupTrigger()) {
            int[] rows = table.getSelectedRows();
            // Right-clicking with nothing selected selects the row under the cursor. rowAtPoint
            // gives -1 outside any row, so the selectedRow check below then stops.
            if (rows == null || rows.length == 0) {
               // no row selected; select the one under cursor
               int row = table.rowAtPoint(e.getPoint());
               table.changeSelection(row, 0, false, false);
            }
            int selectedRow = table.getSelectedRow();
            if (selectedRow < 0) return;
            RankData rd = (RankData) reportData
                     .GetRow(selectedRow);
            if (rd == null) return;
            Integer date = rd.GetBestDate();
            JPopupMenu menu = createPopupMenu(date);
            menu.show(e.getComponent(), e.getX(), e.getY());
         }
      }
   }

   private AddURLAction addUrlAction;

   private AddURLAction getAddUrlAction() {
      if (addUrlAction == null) {
         addUrlAction = new AddURLAction(getProject());
      }
      return addUrlAction;
   }

   /**
    * Supplies the selected row's URL to the shared add-to-project action. It returns null when
    * there is no row data.
    */
   private class AddURLAction extends AbstractAddURLToProject {

      public AddURLAction(Project project) {
         super(project);
      }

      protected String GetURLToInsert() {
         int row = table.getSelectedRow();
         RankData rd = (RankData) reportData.GetRow(row);

         if (rd == null)
            return null;

         return rd.GetURL();
      }

   }

   private OpenURLAction openUrlAction;

   private OpenURLAction getOpenUrlAction() {
      if (openUrlAction == null) {
         openUrlAction = new OpenURLAction();
      }
      return openUrlAction;
   }

   /**
    * Opens the selected row's URL in the browser. Each run of whitespace becomes one %20, so "a b
    * c" opens as "a%20b%20c".
    */
   private class OpenURLAction extends AbstractAction {
      public OpenURLAction() {
         super();
         putValue(Action.NAME, Messages.getString(resourceBundle, "open.menu"));
      }

      public void actionPerformed(ActionEvent e) {
         int row = table.getSelectedRow();
         if (row < 0)
            return;
         // Every column returns the same RankData row, so column 0 is enough.
         RankData rd = (RankData) table.getModel().getValueAt(row, 0);

         if (rd == null)
            return;

         String url = rd.GetURL();
         String quoted_url = url.replaceAll("\\s+", "%20");
         Application.GetBrowserOpener().openURL(quoted_url);
      }
   }

   private OpenPositionAction openPositionAction;

   private OpenPositionAction getOpenPositionAction() {
      if (openPositionAction == null) {
         openPositionAction = new OpenPositionAction();
      }
      return openPositionAction;
   }

   /**
    * Opens the search results page on which the selected row's URL was ranked.
    */
   private class OpenPositionAction extends AbstractAction {
      public OpenPositionAction() {
         super();
         putValue(Action.NAME, Messages.getString(resourceBundle, "show.position"));
      }

      public void actionPerformed(ActionEvent e) {
         int row = table.getSelectedRow();
         RankData rd = (RankData) table.getModel().getValueAt(row,
                  table.convertColumnIndexToModel(0));
         showPosition(rd);
      }
   }

   /**
    * Opens position in a browser the given data
    */
   public static void showPosition(OverviewRankData rd) {
      if (rd == null)
         return;

      int page = rd.GetPage() + 1;
      // if the page was not found, open first page
      if (rd.GetPage() < 0)
         page = 1;

      // retrieve the search arguments and open the search result page in
      // browser
      Query query = (rd.GetAttachedQuery());
      openPageInBrowser(rd.GetSEId(), page, query);
   }

   /**
    * Opens a search engine page in browser with the given key words
    * 
    * @param seId
    *           search engine id
    * @param page
    *           search engine page to open
    * @param query
    *           key words to search for
    */
   public static void openPageInBrowser(int seId, int page, Query query) {
      URL url = ReportUtils.getSearchURL(seId, query, page);
      if (url == null)
         return;

      Application.GetBrowserOpener().openURL(url.toString());
   }

   /**
    * Widths are read in the header's view column order, from each column's preferred width.
    */
   public int[] getColumnWidths() {
      JTableHeader header = table.getTableHeader();
      int colNo = header.getColumnModel().getColumnCount();
      int[] widths = new int[colNo];

      for (int i = 0; i < colNo; i++) {
         TableColumn col = header.getColumnModel().getColumn(i);
         widths[i] = col.getPreferredWidth();
      }

      return widths;
   }

   /**
    * Skips work when no update is required and the filter id is unchanged. For example,
    * lastFilterId 3 with filterId 3 and updateRequired false returns at once. visibleRows is
    * cleared before the null rankData check, so with nothing loaded the table ends up empty. Rows
    * are refilled only when the output view is a CurrentRankView, and only then does invokeLater
    * make this method push the data to the table itself.
    */
   synchronized void applyFilter(boolean updateRequired, ProgressFilter filter,
            boolean invokeLater) {
      int filterId = -1;

      if (rankModel.getOutputView() instanceof CurrentRankView)
         filterId = ((CurrentRankView) rankModel.getOutputView())
                  .getFilterId();

      if (!updateRequired && lastFilterId == filterId)
         return;

      if (!(filterId == -1))
         lastFilterId = filterId;

      if (visibleRows != null)
         visibleRows.clear();

      if (rankData == null)
         return;

      AbstractList filteredAL = null;
      if (rankModel.getOutputView() instanceof CurrentRankView) {
         CurrentRankView rc = (CurrentRankView) rankModel.getOutputView();
         Filter f = null;
         // With the filter disabled, f stays null and is handed to filterRankData as is.
         if (rankModel.isFilterEnabled())
            f = rc.getFilter();
         Project project = getProject();
         filteredAL = ReportUtils.filterRankData(f, rankData,
                  project, false);

         if (filteredAL != null)
            visibleRows.addAll(filteredAL);
         else
            visibleRows.clear();

         // Sorting runs after every re-filter, so the rows always follow the comparator's current
         // column.
         Collections.sort(visibleRows, columnComparator);

         if (invokeLater)
            refreshTableData();

         return;
      }

   }

   @Override
   public void reset() {
   }

   /**
    * Listeners and renderers are installed only on the first call. Later calls just swap in a
    * fresh empty model, so handlers are not added twice.
    */
   private void setUpModel() {
      if (reportData == null) {
         reportData = new ReportData();
         table.setModel(reportData);
         setUpRenderers(
                  (Project) ((CurrentRankColumns) getReportPanel()).getProject(), context);
         setUpListeners();
      } else {
         reportData = new ReportData();
         table.setModel(reportData);
      }
   }

   /**
    * Widths are saved before the structure change, because JTable rebuilds its columns from the
    * model on that event, and restored afterwards. The comparator is handed to the header renderer
    * again after the rebuild.
    */
   public void refreshColumns() {
      ReportUtils.saveColumnWidths(getProject(), table.getColumnModel(),
               columnWidths, COLUMN_WIDTH_KEY);
      reportData.fireTableStructureChanged();
      headerRenderer.SetComparator(columnComparator);
      ReportUtils.restoreColumnWidths(getProject(), table.getColumnModel(),
               null, COLUMN_WIDTH_KEY);
   }

   /**
    * Swing models must be touched on the event dispatch thread. Off it, the update is queued, and
    * visibleRows is read only when the task runs.
    */
   private void refreshTableData() {
      if (EventQueue.isDispatchThread()) {
         reportData.SetData(visibleRows);
         reportData.fireTableDataChanged();
         return;
      }

      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            reportData.SetData(visibleRows);
            reportData.fireTableDataChanged();
         }
      });
   }

   /**
    * The cached actions are reused across menus. A new TopDateAction is made each time, and only
    * when the row has a best date other than null or -1.
    */
   private JPopupMenu createPopupMenu(Integer bestDate) {
      JPopupMenu menu = new JPopupMenu();
      menu.add(getOpenUrlAction());
      menu.add(getCopyLinkAction());
      menu.add(getOpenPositionAction());
      menu.add(getAddUrlAction());
      if (bestDate != null && bestDate.intValue() != -1) {
         topDateAction = new TopDateAction(bestDate, reportSource);
         menu.addSeparator();
         menu.add(topDateAction);
      }
      JMenu getPageSubMenu = new JMenu(Messages.getString(resourceBundle,
               "get.page.rank1"));
      menu.add(getPageSubMenu);
      AbstractUserInterface.applyMenuMargin(getPageSubMenu);
      getPageSubMenu.add(getPageRankAllAction());
      getPageSubMenu.add(getPageRankSelectedAction());
      return menu;
   }

   private TopDateAction topDateAction;

   private Action copyLinkAction;



   private Action getCopyLinkAction() {
      if (copyLinkAction == null)
         copyLinkAction = new CRCopyLinkAction();
      return copyLinkAction;
   }


   /**
    * Returns null when the selected cell holds no RankData, for example when no row is selected.
    */
   private class CRCopyLinkAction extends CopyLinkAction {
      protected String RetrieveLink() {
         int rowIdx = table.getSelectedRow();
         int colIdx = table.convertColumnIndexToModel(0);
         Object rv = (Object) table.getModel().getValueAt(rowIdx, colIdx);
         if (!(rv instanceof RankData))
            return null;
         return ((RankData) rv).GetURL();
      }
   }

   /**
    * Column 0 is the URL column. Column c is rank column context.getColumns()[c - 1], so three
    * configured columns give four table columns.
    */
   private class ReportData extends AbstractTableModel {
      private Vector mData;

      /**
       * Copies the rows into this model's own vector, so clearing visibleRows later doesn't empty
       * the table until the next SetData.
       */
      public void SetData(Vector alData) {
         mData.clear();
         mData.addAll(alData);
      }

      public ReportData() {
         this.mData = new Vector();
      }

      public int getColumnCount() {
         return context.getColumns().length + 1;
      }

      public int getRowCount() {
         return mData.size();
      }

      public String getColumnName(int column) {
         if (column == 0)
            return Messages.getString(resourceBundle, "cr.url");

         int[] columns = context.getColumns();
         return Messages.getString(resourceBundle,
                  CurrentRankColumns.COLUMN_NAME_KEYS[columns[column - 1]]);
      }

      public Class getColumnClass(int column) {
         return RankData.class;
      }

      public Object GetRow(int row) {
         return (RankData) mData.get(row);
      }

      /**
       * Every column returns the whole RankData row, so the cell renderer registered for RankData
       * gets the full row for each column.
       */
      public Object getValueAt(int rowIndex, int columnIndex) {
         RankData rankData = (RankData) mData.get(rowIndex);
         if (rankData == null)
            return null;
         if (context.getColumns() == null)
            return null;
         return rankData;
      }
   }

   /**
    * Horizontal grid lines are hidden when striped rows are in use.
    */
   private void setUpListeners() {

      TableMouseListener ml = new TableMouseListener();
      table.addMouseListener(ml);

      headerListener = new ColumnHeaderListener(table, headerRenderer,
               context);
      table.getTableHeader().addMouseListener(headerListener);

      table.setIntercellSpacing(new Dimension(0, 1));
      table.setShowVerticalLines(false);
      table.setShowHorizontalLines(!ReportColors
               .useStripedRows());
   }

   /**
    * The same renderer handles String and RankData cells. columnComparator is still null here
    * during initializeTable and is set on the header renderer later.
    */
   private void setUpRenderers(Project project, OutputView context) {

      cellRenderer = new CellRenderer(context);
      table.setDefaultRenderer(String.class, cellRenderer);
      table.setDefaultRenderer(RankData.class, cellRenderer);

      JTableHeader header = table.getTableHeader();
      headerRenderer = new HeaderRenderer(columnComparator,
               this.context, CurrentRankColumns.COLUMN_ORDER, 0);

      header.setDefaultRenderer(headerRenderer);
   }

   /**
    * Runs the row style and repaint on the event thread, directly when already on it.
    */
   public void repaintTable() {
      if (EventQueue.isDispatchThread()) {
         refreshTableLayout();
      } else {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               refreshTableLayout();
            }
         });
      }
   }

   private void refreshTableLayout() {
      ReportUtils.applyRowStyle(table, ReportColors
               .useStripedRows());
      table.repaint();
   }

   /**
    * Lets header clicks re-sort visibleRows with the shared comparator and publish the current
    * column widths.
    */
   private class ColumnHeaderListener extends HeaderClickHandler {

      public ColumnHeaderListener(JTable table, HeaderRenderer headerRenderer,
               OutputView model) {
         super(table, headerRenderer, model);
      }

      @Override
      public void updateColumnWidths() {
         UserInterface.counters = getColumnWidths();
      }

      @Override
      public void sortRows() {
         Collections.sort(visibleRows, columnComparator);
         refreshTableData();
      }
   }

   private Project getProject() {
      return (Project) ((CurrentRankColumns) getReportPanel()).getProject();
   }
}
