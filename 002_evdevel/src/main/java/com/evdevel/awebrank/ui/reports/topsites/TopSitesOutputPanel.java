/*
 * Shows a sortable Swing table of the top sites the project holds for the selected search engine
 * and keyword. For each row it records whether the row is one of the user's selected pages, and
 * where it stood at an earlier date. updateReport reads the search engine, keyword, page and date
 * inputs, then uses the pending change event to decide between three paths: reloading topSites and
 * previousTopSites from the project, only recoloring and reselecting rows, or checking whether the
 * time filter changed. updateRows marks each row's color and selection. refreshRankList copies the
 * rows that pass the report filter into filteredRanks, sorts them and fills in previous positions.
 * refreshTable then updates the JTable on the event dispatch thread. The ReportData model, the
 * header listener and the popup actions all share filteredRanks, sortState and a static cache that
 * maps URLs to DomainPage objects.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.events.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.CopyLinkAction;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEnginePageN;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.NewProjectDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.DataRange;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectWriteTask;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.ReportPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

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
import javax.swing.JColorChooser;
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
import javax.swing.table.TableModel;

public class TopSitesOutputPanel extends AbstractReportPanel {

	/**
	 * Full list of CellData rows from the last load, before report filtering and sorting; null
	 * until the first load.
	 */
	private ArrayList topSites;		
	/**
	 * Rows loaded for the end date, used only to look up each row's earlier position. Null when
	 * there is no end date or the project has no in-time depth.
	 */
	private ArrayList previousTopSites;
	public final static int reloadMode = 1;
		
	private TopSitesReport report;
	private ReportContext timeRangeSource;
	/**
	 * Last data range and filter setting seen by updateRows or reloadIfChanged; reloadIfChanged
	 * compares fresh values against these to detect a changed time filter.
	 */
	private DataRange filterContext;
	private DataFilterSetting timeContext;
	private JPanel panel;
	private HeaderRenderer headerRenderer;
	/**
	 * Rows the table actually displays: the topSites entries that pass the report filter, sorted
	 * by sortState. ReportData indexes into this list directly.
	 */
	private TopSitesFilteredRankDataList filteredRanks;
	
	private final static ResourceBundle resourceBundle = Application.GetResourceBundle();
	/**
	 * Static cache from URL string to the matched DomainPage, so it is shared by every instance of
	 * this panel. Only hits are stored; a URL with no matching page is searched again on each
	 * lookup.
	 */
	private static HashMap domainPageCache;	
	private ReportData reportData;		
	private JTable table;
	private CellRenderer cellRenderer;
	
	public static final String columnWidthKey = "TopSites.ColumnWidth";
	
	/**
	 * Pages picked in the URL input panel, captured by updateReport and compared against each row
	 * in updateRows.
	 */
	private AbstractList selectedPages;
	
	private Action changeUrlColorAction;
	private Action addUrlAction;
	private Action openUrlAction;
	private Action openPositionAction;
	private Action copyLinkAction;
	private Action rankAllAction;
	private Action rankSelectedAction;
	private JPopupMenu popupMenu;
		
	/**
	 * Current sort column and direction; created by applySavedSettings and changed by header
	 * clicks.
	 */
	private TopSitesComparator sortState;	
	/**
	 * One slot for every report item plus the position and URL columns. The table itself may show
	 * fewer columns, because it shows only the visible items.
	 */
	private final static int columnCount = TopSitesReport.ITEM_KEYS.length + 2;
	private int []columnWidths = new int[columnCount];
	private final static int doubleColumnCount = 2 * columnCount;
	private final static int defaultSortColumn = 3;
	/**
	 * Packs two zero components and the default column into one key, so it evaluates to 3.
	 * applySavedSettings uses it when storage holds no key or holds 0.
	 */
	public final static int defaultSortKey = 0 * doubleColumnCount * doubleColumnCount + 0 * doubleColumnCount + defaultSortColumn;	
	public final static String sortByColumnKey = "TopSites.SortByColumn";
		
	/**
	 * Created on the first color change and reused afterwards; setTarget resets its state before
	 * each run.
	 */
	private UrlColorUpdateTask colorUpdateTask;	
	
	public TopSitesOutputPanel(ReportPanel report)
	{
		super(report);		
		this.report = (TopSitesReport) report;		
		filteredRanks = new TopSitesFilteredRankDataList();		
	}

	@Override
	public boolean isTableReport() { return true; }

	public Object getData() {
		return filteredRanks;
	}

	/**
	 * Registers this panel as a listener on the source. The cast throws ClassCastException if the
	 * runtime object does not implement ReportInputListener.
	 */
	public void setTimeRangeSource(ReportContext timeRangeSource) {
		this.timeRangeSource = timeRangeSource;
		this.timeRangeSource.addReportInputListener((ReportInputListener) this);
	}
	
	public void onActivated()
	{
		report.onReportInputChanged(this);
	}

	@Override
	public String getPanelName() {
		return "TopSitesOutputPanel";
	}

	@Override
	public int getReportType() { return 0; }
	
	@Override
	public JulianDay getStartDate() { return null; }
	@Override
	public JulianDay getEndDate() { return null; }
	@Override
	public String getDescription() {return ""; }	

	@Override
	public void cleanup() {
		//nothing to do
	}
	
	/**
	 * Apply a filter to the data array, returning a new array that contains only
	 * items that pass the filter.
	 * If the filter is null, the method returns the original array.
	 *
	 * @param filter - the filter to apply or null
	 * @param objectList - input array of data.
	 * @return an AbstractList that contains only the items pass the given filter
	 */
	public static AbstractList filterList(AbstractList objectList, Filter filter) {

		// A null filter returns the caller's list itself, not a copy.
		if (filter == null)
			return objectList;
	
		// Filter ID 17 hides rows whose URL color is black. getUrlColor gives black to URLs with
		// no matching domain page, so those rows are hidden as well. Every other filter is applied
		// row by row through MatchesCellData.
		switch (filter.GetID())
		{
		case 17:
			return filterOutBlackUrls(objectList);
		default:
			return filterByMatch(filter, objectList);
		}
	}

	/**
	 * Builds a new Vector of the rows that match. A null list yields an empty Vector; a null
	 * filter returns the input unchanged.
	 */
	private static AbstractList filterByMatch(Filter filter, AbstractList objectList)
	{
		Vector returnedValue = new Vector();
		if (objectList == null) {
			return returnedValue;
		}
		if (filter == null) {
			return objectList;
		}
		for (Iterator objectListIterator = objectList.iterator(); objectListIterator.hasNext();) {
			CellData cellData = (CellData) objectListIterator.next();
			if (filter.MatchesCellData(cellData)) {
				returnedValue.add(cellData);
			}
		}
		return returnedValue;
	}	
	
	/**
	 * Keeps every row whose URL color is not exactly Color.BLACK. A null list returns null, which
	 * FilterData treats as "leave the list as it is".
	 */
	private static Vector filterOutBlackUrls(AbstractList objectList)
	{
		if (objectList == null) {
			return null;
		}
		
		Vector returnedValue = new Vector();
		
		Color color;
		Color black = null;
		for (Iterator objectListIterator = objectList.iterator(); objectListIterator.hasNext();) {
			CellData cellData = (CellData) objectListIterator.next();
			color = cellData.GetURLColor();
			if (!color.equals(Color.BLACK)) {
				returnedValue.add(cellData);
			}
		}
		return returnedValue;
	}
	
	public void restoreColumnWidths() {
		// The current widths are saved first because the header-row event below rebuilds the
		// TableColumn objects and loses their widths. The saved widths are read back afterwards.
		ReportUtils.saveColumnWidths(getProject(), table.getColumnModel(), columnWidths, columnWidthKey);
		// structure change event, rebuilds the columns
		table.tableChanged(new TableModelEvent(new ReportData(), TableModelEvent.HEADER_ROW));
		ReportUtils.restoreColumnWidths(getProject(), table.getColumnModel(), columnWidths, columnWidthKey);
	}		
		
	private Action getRankAllAction() {
		if (rankAllAction == null)
			rankAllAction = new GetPageRankAction(true);

		return rankAllAction;
	}

	private Action getRankSelectedAction() {
		if (rankSelectedAction == null)
			rankSelectedAction = new GetPageRankAction(false);

		return rankSelectedAction;
	}	

	public Action getAddUrlAction() {
		if (addUrlAction == null)
			addUrlAction = new AddURLAction();

		return addUrlAction;
	}

	public Action getChangeUrlColorAction() {
		if (changeUrlColorAction == null)
			changeUrlColorAction = new ChangeURLColorAction();
		
		return changeUrlColorAction;			
	}

	public Action getOpenUrlAction() {
		if (openUrlAction == null)
			openUrlAction = new OpenURLAction();

		return openUrlAction;
	}
	
	@Override
	public int getExportFlags() { return 0; }	
	
	public JPopupMenu getPopupMenu() {	

		// The menu and its actions are built once and reused; enabling the change-color action is
		// done separately before each display.
		if (popupMenu != null) {
			return popupMenu;
		}
			
		popupMenu = new JPopupMenu();
		
		popupMenu.add(getOpenUrlAction());
		
		popupMenu.add(getOpenPositionAction());
		
		popupMenu.add(getCopyLinkAction());
		
		popupMenu.addSeparator();

		popupMenu.add(getAddUrlAction());
		
		popupMenu.add(getChangeUrlColorAction());
		
		// top sites specific actions
		JMenu updateRankMenu;
		// Submenu with two entries: one ranks every displayed row, the other ranks only the
		// selected rows.
		updateRankMenu = new JMenu(Messages.getString(resourceBundle, "get.page.rank1")); //$NON-NLS-1$
		AbstractUserInterface.applyMenuMargin(updateRankMenu);
		popupMenu.add(updateRankMenu);
		
		updateRankMenu.add(getRankAllAction());
		updateRankMenu.add(getRankSelectedAction());		

		return popupMenu;
	}

	private Action getCopyLinkAction() {
		if (copyLinkAction == null)
			copyLinkAction = new TPCopyLinkAction();
		
		return copyLinkAction;
	}

	public Action getOpenPositionAction() {
		if (openPositionAction == null)
			openPositionAction = new OpenPositionAction();

		return openPositionAction;
	}
	
	/**
	 * Drops the earlier-date list so the next refreshRankList skips the previous-position pass,
	 * then rebuilds the columns.
	 */
	void clearPreviousPositions()
	{
		previousTopSites = null;
		table.tableChanged(new TableModelEvent(new ReportData(), TableModelEvent.HEADER_ROW));
	}
	
	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}
	
	@Override
	public void updateReport() {

		//init filters
		report.getFilterCombo().InitFilters(report.hasDates(), this);
		SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					report.getFilterCombo().ResetSelectedItem();
				}
			});
		
		//apply parameters and generate report
		SEInputPanel seInputPanel;
		seInputPanel = SEInputPanel.getDefault((Project) getReportPanel().getDocument());		
		int seID = seInputPanel.getSelectedSEId();		

		KeywordInputPanel keywordInputPanel = KeywordInputPanel.getInstance((Project) getReportPanel().getDocument());
		Query query = keywordInputPanel.getSelectedQuery();
		
		URLInputPanel urlInputPanel = URLInputPanel.getInstance((Project) getReportPanel().getDocument());
		AbstractList selectedUrls = urlInputPanel.getSelectedPages();
				
		int startDate = timeRangeSource.getStartDateInput().getDate().GetJulianDay();
		int endDate = timeRangeSource.getEndDateInput().getDate().GetJulianDay();

		// Stored before any reload so updateRows can compare rows against the current page
		// selection.
		selectedPages = selectedUrls;
		
		// The first call always does a full load and refresh, whatever event is pending, and
		// returns before the pending event is cleared.
		if (isInitialized() == false) {
			updateRows(null, seID, query, startDate, endDate, true, true, this);
			setInitialized();
			return;
		}
		
		ChangeType evt = report.getPendingEvent();

		// With no pending event, only a change in the time filter or data range can trigger a
		// reload; otherwise rows are just reselected.
		if (evt == null) {
			reloadIfChanged(seID, query, startDate, endDate, this);
			return;
		}

		if (hasReloadFlags(evt)) {
			// After a project load the saved sort and column widths are applied before reloading,
			// because applySavedSettings also creates the table model that refreshTable reads.
			if (evt.has(ChangeType.PROJECT_LOADED)) {
				applySavedSettings();
			}							

			updateRows(evt, seID, query, startDate, endDate, true, true, this);
		}
		else if (hasRefreshFlags(evt)) {
			// Selection or color changes keep the loaded rows: -1 is passed for the engine and
			// dates since no load happens, and the rank list is rebuilt.
			updateRows(evt, -1, query, -1, -1, false, true, this);
		}
		
		report.clearPendingEvent();			
	}
	
	public void applySavedSettings() {

		ProjectStorage2 storage = ((Project) getReportPanel().getDocument()).GetProjectStorage();
		// The stored key falls back to defaultSortKey (3) both when nothing is stored and when 0
		// is stored.
		int sortBy = storage.getInt(sortByColumnKey, defaultSortKey);

		if (sortBy == 0) {
			sortBy = defaultSortKey;
		}
		
		sortState = new TopSitesComparator(sortBy, defaultSortColumn, columnCount, doubleColumnCount);
		ReportUtils.initSortColumns(sortState, report.getVisibleItems(), TopSitesReport.FIXED_ITEMS, defaultSortColumn);
		
		// Replaces the table model; listeners and renderers are attached only on the first call.
		initTableModel();

		//load column widths
		TableColumnModel tcm = table.getColumnModel();
		
		int colWidth;
		// Widths are stored per column index under columnWidthKey plus the index. For example, the
		// URL column reads "TopSites.ColumnWidth1" and defaults to 300, the position column
		// defaults to 20, and every item column defaults to 30.
		for (int i=0; i<columnWidths.length; i++) {
			switch(i) {
			case 0: //position
				colWidth = storage.getInt(columnWidthKey + i, 20);
				break;
			case 1: //page
				colWidth = storage.getInt(columnWidthKey + i, 300);
				break;
			default:
				colWidth = storage.getInt(columnWidthKey + i, 30);
			}
			columnWidths[i] = colWidth;
		}
	
		// Only as many entries as the table has visible columns are applied, so widths follow
		// column position, not item identity.
		int colCount = tcm.getColumnCount();
		for (int i=0; i<colCount; i++) {
			tcm.getColumn(i).setPreferredWidth(columnWidths[i]);
		}		
	}	
	
	public void applyColumnWidths()
	{
		TableColumnModel tcm = table.getColumnModel();
		
		int colCount = tcm.getColumnCount();
		for (int i=0; i<colCount; i++) {
			tcm.getColumn(i).setPreferredWidth(columnWidths[i]);
		}		
	}
	
	public void saveColumnSettings() {
		ProjectStorage2 storage = ((Project) getReportPanel().getDocument()).GetProjectStorage();
		// Saves the packed sort key so applySavedSettings can rebuild the same comparator on the
		// next project load.
		storage.setInt(sortByColumnKey, sortState.getSortKey());

		TableColumnModel tcm = table.getColumnModel();		
		for (int i=0; i<tcm.getColumnCount(); i++) {
			// A width is written only when the column's current width differs from the last
			// recorded value in columnWidths; the value written is the preferred width.
			if (tcm.getColumn(i).getWidth() != columnWidths[i]) {
				storage.setInt(columnWidthKey + i, tcm.getColumn(i).getPreferredWidth());
			}
		}		
	}
	
	public JPanel getPanel() {
		
		// Lazily creates the panel and an empty JTable. The model, renderers and listeners come
		// later from applySavedSettings, so this must run before it.
		if (panel == null)
		{
			panel = new JPanel(new BorderLayout());
			
			//create the table's ui

			table = new JTable();			
			
			// UI enhancements
			table.getTableHeader().setReorderingAllowed(false);			

			CustomScrollPane scrollPane = new CustomScrollPane(table);

			panel.add(scrollPane, BorderLayout.CENTER);
		}

		return panel;
	}

	public JPanel getCachedPanel() {
		return panel;
	}
	
	///////////////////////////////////////////////////////////////////////////	
	// Helper methods	
	///////////////////////////////////////////////////////////////////////////
	void clearDomainPageCache()
	{
		// Empties the shared cache in place, or creates it if it does not exist yet.
		if (domainPageCache != null) {
			domainPageCache.clear();
		} else {
			domainPageCache = new HashMap();
		}
	}
	
	void refreshRankList(ProgressFilter filter)
	{
		CellData crd;
		String url;

		// The displayed list is emptied first, so a null topSites leaves the table with no rows.
		filteredRanks.clear();
		if (topSites == null) {
			return;
		}

		int index=0;

		//keep only the the pages that pass the selected filter
		for (Iterator it = topSites.iterator(); it.hasNext();)
		{
			crd = (CellData) it.next();
			url = crd.mURL;
			// First pass: keeps only the URLs that the report's filter selection accepts.
			if (report.isFilterSelected(url)) {
				filteredRanks.add(crd);
			}
			index++;
		}

		// Sorting happens before the position pass, and FilterData runs last, on the sorted list.
		filteredRanks.Sort(sortState);

		if (previousTopSites != null) {
			for (Iterator it = filteredRanks.iterator(); it.hasNext(); ) { //update previous positions
				crd = (CellData) it.next();

				// The lookup relies on CellData equality. A row found in the earlier list takes
				// that row's mPosition; a row not found gets -1, the value indexOf returns. For
				// example, a site at position 4 on the earlier date gets mPrevPosition 4, and a
				// new site gets -1.
				index = previousTopSites.indexOf(crd);
				if (index >= 0) {
					CellData oldCrd = (CellData) previousTopSites.get(index);
					index = oldCrd.mPosition;
				}

				crd.mPrevPosition = index;
			}
		}
		
		// The filter selected in the combo is applied last and replaces the list contents in
		// place; a null filter keeps every row.
		filteredRanks.FilterData(report.getSelectedFilter());
	}
	
	void updateRows(ChangeType eventType, int seID, Query query, int startDate, int endDate, boolean reload, final boolean refresh, ProgressFilter filter) {

		if (reload) {
			//update the rows
			loadTopSites(seID, query, startDate, endDate, filter);
		}

		// Recorded so that a later reloadIfChanged only reloads when these differ.
		filterContext = getDataRange((ReportInputSource)timeRangeSource);
		timeContext = timeRangeSource.getFilterSetting();

		CellData crd;
		String url;
		Project project = getProject();

		// Project URL colors and display strings are refreshed only when the event explicitly
		// reports a URL color change.
		boolean refreshColor = eventType != null && eventType.has(ChangeType.URL_COLORS_CHANGED);

		//select the rows based on the user selection
		if (topSites != null) {
			boolean selection = false;

			for (Iterator it = topSites.iterator(); it.hasNext();) {
				crd = (CellData) it.next();
				url = crd.mURL;

				selection = false;
				// URLs that are not project URLs get their color from a matched domain page. Such
				// a row is selected only if that page's id equals the id of one of the selected
				// pages.
				if (project.GetURLID(url, filter) == -1) {
					crd.SetURLColor(getUrlColor(url, filter));
					DomainPage domainPage = findDomainPage(url, filter);
					if (domainPage != null && selectedPages != null) {
						boolean found = false;
						for (Iterator it2 = selectedPages.iterator(); it2.hasNext() && !found;) {
							DomainPage page = (DomainPage) it2.next();
							if (page.GetId() == domainPage.GetId()) {
								found = true;
							}
						}
						selection = found;
					}
				} else {
					if (refreshColor) {
						crd.SetURLColor(project.GetURLColor(url, crd.GetMatchedPages(), this));  
						crd.SetDisplayString(getProject().GetURLDisplayString(url, crd.GetMatchedPages(), this));							
					}
						
					// For project URLs, the project decides selection using the row's matched
					// pages.
					selection = project.IsURLInSelectedList(url, selectedPages, crd.GetMatchedPages(), this);
				}
				crd.SetSelected(selection);	
			}
		}

		//update the rank list
		if (refresh) {
			// Skipped when refresh is false; the rows are then only recolored and reselected and
			// the table is repainted.
			refreshRankList(this);
		}

		//update the ui
		if (EventQueue.isDispatchThread() == false) {
			// Loads may run off the event dispatch thread, so the table update is posted to it; on
			// that thread the update runs at once.
			SwingUtilities.invokeLater(new Runnable()
				{ public void run() { refreshTable(reload || refresh); }} );
		}
		else {
			refreshTable(reload || refresh);
		}			
	}

	void refreshTable(boolean reload)
	{		
		// The current preferred widths are captured before any rebuild, so applyColumnWidths can
		// restore them. This method uses reportData, which initTableModel must already have
		// created.
		ReportUtils.applyTableColors(table, ReportColors.getCurrent());

		TableColumnModel tcm = table.getColumnModel();
		for(int i=0; i<tcm.getColumnCount(); i++) {
			columnWidths[i] = tcm.getColumn(i).getPreferredWidth();
		}	

		// structure change event, rebuilds the columns
		if (table.getColumnModel().getColumnCount() != reportData.getColumnCount()) {
			table.tableChanged(new TableModelEvent(new ReportData(), TableModelEvent.HEADER_ROW));
			applyColumnWidths();
		}
		else {
			// A loaded or refreshed row list needs a full data-change event; otherwise only colors
			// or selection changed, so a repaint is enough.
			if (reload == true) {
				table.tableChanged(new TableModelEvent(new ReportData()));
			}
			else {
				table.repaint();
			}
		}		
	}
		
	private void initTableModel() {
		// Renderers and mouse listeners are attached only when the first model is created. Later
		// calls just swap the model, which avoids adding duplicate listeners.
		if (this.reportData == null) {
			// first time initialization
			this.reportData = new ReportData();
			this.table.setModel(reportData);
			// renderers and listeners are only added the first time
			setupTable();
			addTableListeners();
		}
		else {
			this.reportData = new ReportData();
			this.table.setModel(reportData);
		}
	}	
	
	private void setupTable() {
		this.table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		this.table.setIntercellSpacing(new Dimension(0, 1));
		this.table.setShowVerticalLines(false);
		
		cellRenderer = new CellRenderer(this.report);
		
		// Every column reports CellData as its class, so this one renderer draws every body cell.
		this.table.setDefaultRenderer(CellData.class, cellRenderer);
		
		// header renderer for alignment and sort icons
		JTableHeader header = this.table.getTableHeader();
		this.headerRenderer = new HeaderRenderer();
		header.setDefaultRenderer(headerRenderer);
	}
	
	private void addTableListeners() {
		TableMouseListener tableMouseListener = new TableMouseListener();
		this.table.addMouseListener(tableMouseListener);
		this.table.getTableHeader().addMouseListener(new HeaderMouseListener());
	}
	
	private Project getProject() {
		return (Project) report.getDocument();
	}	
	
	private DomainPage findDomainPage(String url, ProgressFilter filter)
	{
		// Uses the shared static cache first. On a miss it walks the domains in reversed key order
		// and checks each domain's pages with UrlUtils.matchesPage. The first match is cached and
		// returned.
		if (domainPageCache == null) {
			domainPageCache = new HashMap();
		}

		DomainPage domainPage = (DomainPage) domainPageCache.get(url);
		if (domainPage != null) {
			return domainPage;
		}

		boolean found = false;
		ProjectStorage storage = getProject().GetStorage();
		DomainsResultSet domains = storage.getDomains(filter);
		DomainPageResultSet domainPages = storage.getDomainPages(filter);
		DoubleHashtableResultSet domainAliases = storage.getDomainAliases(filter);
		HashSet sharedDomains = storage.getSharedDomains();
		// If any of the three result sets cannot be read, the lookup returns null and nothing is
		// cached.
		if (domains == null || domainPages == null || domainAliases == null) {
			return null;
		}

		for (Iterator it = domains.GetKeysReversed().iterator(); it.hasNext() && !found; )
		{
			Integer domainId = (Integer) it.next();
			Collection dPages = domainPages.GetValues(domainId);
			if (dPages == null) {
				continue;
			}
			
			for (Iterator innerIt=dPages.iterator(); innerIt.hasNext();) {
				domainPage = (DomainPage) innerIt.next();
				if (UrlUtils.matchesPage(domainPage.GetDomainName(), domainAliases, sharedDomains, domainPage.GetPage(), url)) {
					domainPageCache.put(url, domainPage);				
					return domainPage;
				}
			}
		}

		return null;
	}

	/**
	 * URLs with no matching domain page are colored black, which is the color filter ID 17 hides.
	 */
	private Color getUrlColor(String url, ProgressFilter filter) {

		DomainPage domainPage = findDomainPage(url, filter);
		
		if (domainPage == null) {
			return Color.BLACK;
		}
		
		return domainPage.GetColor();
	}

	private void loadTopSites(int seID, Query query, int startDate, int endDate, ProgressFilter filter)
	{
		// A missing keyword is passed on as query ID -1.
		int queryID = query != null ? query.GetID() : -1;
		
		// In latest-only mode the current list is loaded; otherwise the list recorded at the start
		// date is used.
		if (timeRangeSource.isLatestOnly() == true) {
			topSites = ((Project) getReportPanel().getDocument()).GetTopSites(seID, queryID, filter);
		}
		else {
			topSites = ((Project) getReportPanel().getDocument()).GetTopSitesInTime(filter, seID, queryID, startDate);
		}
		
		// A negative end date means no end date is set, so previous positions are turned off.
		if (endDate < 0) {
			//disable changes, end date is disabled
			previousTopSites = null;
			return;
		}
		
		boolean hProjectTopSitesInTimeDepth = getProject().GetProjectTopSitesInTimeDepth() != -1;
		if (hProjectTopSitesInTimeDepth == false) {
			//disable changes, interval width is disabled
			previousTopSites = null;
			return;
		}

		// The end-date list supplies the previous positions that refreshRankList copies onto each
		// row.
		previousTopSites = ((Project) getReportPanel().getDocument()).GetTopSitesInTime(filter, seID, queryID, endDate);		
	}
	
	private void reloadIfChanged(int seID, Query query, int startDate, int endDate, ProgressFilter filter)
	{
		DataRange tmpRange = getDataRange((ReportInputSource)timeRangeSource);
		DataFilterSetting tmpSetting = timeRangeSource.getFilterSetting();

		boolean reload = false;
		
		// A changed filter setting reloads only if needsReload says its type requires it; the
		// setting is stored either way. A changed data range always reloads.
		if (tmpSetting != null && tmpSetting.equals(timeContext) == false)
		{
			timeContext = tmpSetting;
			if (needsReload(timeContext)) {
				reload = true;
			}				
		}
		
		if (tmpRange != null && tmpRange.equals(filterContext) == false)
		{
			filterContext = tmpRange;
			reload = true;
		}
			
		if (reload) {
			//filters were changed
			updateRows(null, seID, query, startDate, endDate, true, true, filter);
		}
		else {
			//posibly the report was changed, or nothing was changed, so we refresh only of the report was changed
			updateRows(null, -1, null, -1, -1, false, false, filter);
		}
	}
	
	/**
	 * A null setting and every type except -4 need a reload; type -4 is the only case that does
	 * not.
	 */
	public static boolean needsReload(DataFilterSetting setting)
	{
		if (setting == null)
			return true;
		switch (setting.getType())
		{
			case -4:
				return false;
			case -3:
				return true;
			case -2:
				return true;
			default:
				return true;
		}			
	}

	/**
	 * Any of these changes alters which rows exist, so the rows are reloaded from the project.
	 */
	private boolean hasReloadFlags(ChangeType evt) {
		return evt.has(ChangeType.PROJECT_LOADED) 
			|| evt.has(ChangeType.SEARCH_ENGINES_CHANGED) 
			|| evt.has(ChangeType.KEYWORDS_CHANGED) 
			|| evt.has(ChangeType.RANKS_UPDATED) 
			|| evt.has(ChangeType.PROJECT_UPDATED) 
			|| evt.has(ChangeType.PAGES_CHANGED) 
			|| evt.has(ChangeType.DATES_CHANGED) 
			|| evt.has(ChangeType.SETTINGS_CHANGED)
			|| evt.has(ChangeType.DOMAINS_CHANGED)
			|| evt.has(ChangeType.HISTORY_CHANGED); 
	}
	
	/**
	 * These changes only affect how existing rows look, so they are handled without reloading.
	 */
	private boolean hasRefreshFlags(ChangeType evt) {
		return evt.has(ChangeType.SELECTION_CHANGED) 
			|| evt.has(ChangeType.URL_COLORS_CHANGED);			
	}	
	
	///////////////////////////////////////////////////////////////////////////
	// inner classes
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Model for the <code>TopSitesReport</code> output table
	 *
	 */
	private class ReportData extends AbstractTableModel {

		/**
		 * Two fixed columns, position and URL, come before one column per visible report item.
		 */
		public int getColumnCount() {			
			return report.getVisibleItems().length + 2;
		}

		public int getRowCount() {
			return filteredRanks.size();
		}
	
		public String getColumnName(int columnIndex) {
			
			if (columnIndex == 0) {
				return Messages.getString(resourceBundle, "cr.pos"); //$NON-NLS-1$
			}

			if (columnIndex == 1) {
				return Messages.getString(resourceBundle, "cr.url"); //$NON-NLS-1$
			}

			// Column 2 onwards maps through the visible item indices into the item keys. For
			// example, with visible items {5, 7}, column 3 shows the title for ITEM_KEYS[7].
			return Messages.getString(resourceBundle, TopSitesReport.ITEM_KEYS[report.getVisibleItems()[columnIndex - 2]]);
		}

		public Class getColumnClass(int columnIndex) {
			return CellData.class;
		}
		
		/**
		 * Returns null for an out-of-range index, such as -1 when no row is selected.
		 */
		public CellData GetRow(int rowIndex) {
			
			if (!filteredRanks.IsIndexValid(rowIndex)) {
				return null;
			}
			
			return (CellData) filteredRanks.get(rowIndex);
		}

		/**
		 * Every column returns the whole CellData row; only the row index matters here.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
				
			if (!filteredRanks.IsIndexValid(rowIndex)) {
				return null;
			}

			return filteredRanks.get(rowIndex);
		}				
	}

	///////////////////////////////////////////////////////////////////////////
	// Renderer classes
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Render for header cells - uses the header's font and shows the sort icon
	 *
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {

		public HeaderRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			setBorder(UIManager.getBorder("TableHeader.cellBorder")); //$NON-NLS-1$
		}

		/**
		 * Returns the bare renderer without styling when there is no header, no sort state yet, or
		 * the column is out of range.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {			

			if (table == null || table.getTableHeader() == null || sortState == null) {
				return this;
			}

			int tmpColumnCount = table.getColumnCount();
			if (tmpColumnCount == 0 || column >= tmpColumnCount) {
				return this;
			}

			JTableHeader header = table.getTableHeader();
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			
			Font headerFont = header.getFont();
			
			// The variable now holds the model index of the column. It maps to a sort key:
			// position is 3, URL is 4, and item columns use their visible item index.
			tmpColumnCount = com.evdevel.awebrank.ui.HeaderRenderer.ConvertColumnIndexToModel(table, column);	
			if (tmpColumnCount == -1) {
				return this;		
			}
			
			int key = -1;

			if (tmpColumnCount == 0) {
				key = 3;
			}
			else if (tmpColumnCount == 1) {
				key = 4;				
			}
			else if (tmpColumnCount >= 2) {
				int []visibleItems = report.getVisibleItems();
				int itemIndex = tmpColumnCount - 2;				

				if (visibleItems.length > itemIndex) {
					key = visibleItems[itemIndex];
				}				
			}

			// Key 0 and unmapped columns (-1) never show a sort icon, matching the header
			// listener, which ignores clicks on key 0.
			if (key == 0 || key == -1) {
				setIcon(null);
		    	setText((value == null) ? "" : value.toString()); //$NON-NLS-1$
		    	return this;
			}
		
			if (key != sortState.getSortColumn(sortState.getSortKey())) {
				setIcon(null);
			} else {
				// An order value below columnCount shows the up icon; any other value shows the
				// down icon.
				setIcon(sortState.getSortOrder(sortState.getSortKey()) < columnCount ? UserInterface.getUpIcon() : UserInterface.getDownIcon());
			}

			setFont(headerFont);
	    	setText((value == null) ? "" : value.toString()); //$NON-NLS-1$
	    	return this;
	    }	 		
	}

	private class TPCopyLinkAction extends CopyLinkAction {
		protected String RetrieveLink()
		{
			// With no selection the row index is -1, the model returns null, and no link is
			// produced.
			int rowIndex = table.getSelectedRow();
			int columnIndex = table.convertColumnIndexToModel(0);
			TableModel model = table.getModel();
			Object data = model.getValueAt(rowIndex, columnIndex);
			if (data instanceof CellData) {
				CellData crd = (CellData) data;
				return crd.GetURL();
			}
			
			return null;
		}	
	}	
	
	/**
	 * private action class that gets the page rank info for the selected TopSitesReport data
	 *
	 */
	private class GetPageRankAction extends AbstractAction {		
		private boolean mAll;
		
		public GetPageRankAction(boolean all) {
			mAll = all;
			if (mAll == false) {			
				putValue(NAME, Messages.getString(resourceBundle, "get.page.rank.selected")); //$NON-NLS-1$			
			}
			else
				putValue(NAME, Messages.getString(resourceBundle, "get.page.rank.all")); //$NON-NLS-1$	
		}
		
		public void actionPerformed(ActionEvent e) {

			ArrayList urls = new ArrayList();
			
			// "All" means every row currently displayed, after filtering, not every loaded row.
			if (mAll) {
				for (Iterator it = filteredRanks.iterator(); it.hasNext();) {
					CellData crd = (CellData) it.next();
					urls.add(crd.mURL);
				}
			}
			else {
				int []selectedRows = table.getSelectedRows();
				if (selectedRows == null || selectedRows.length == 0) {
					return;
				}

				for(int i=0; i<selectedRows.length; i++) {
					// View row indices are used directly as indexes into filteredRanks. This works
					// because the model serves rows from that list in the same order.
					CellData crd = (CellData) filteredRanks.get(selectedRows[i]);
					urls.add(crd.mURL);
				}
			}
				
			getProject().StartUpdatePageRankFromThread(8, urls);
		}
	}		

	private class OpenPositionAction extends AbstractAction {
		public OpenPositionAction() {
			putValue(NAME, Messages.getString(resourceBundle, "show.position")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent arg0) {

			Object data = table.getModel().getValueAt(table.getSelectedRow(),
					table.convertColumnIndexToModel(0));

			int pageNumber = 1;

			SEInputPanel seInputPanel = SEInputPanel.getDefault((Project) getReportPanel().getDocument());
			int seID = seInputPanel.getSelectedSEId();
			ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getSearchEngine(seID);
			if (searchEngine instanceof ISearchEnginePageN) {
				// Positions are passed plus one. Engines that support page numbers compute the
				// page themselves.
				pageNumber = ((ISearchEnginePageN) searchEngine).GetPageAproximationForPosition(((CellData) data).mPosition + 1);
			}
			else {
				try {
					int pos = ((CellData) data).mPosition;
					pos += 1;
					// Otherwise ten results per page are assumed. For example, mPosition 9 gives
					// pos 10 and page 1, while mPosition 10 gives pos 11 and page 2.
					if (pos % 10 == 0) {
						pageNumber = pos / 10;
					}
					else {
						pageNumber = pos / 10 + 1;
					}
				} catch (Exception e) {
				}
			}
			KeywordInputPanel keywordInputPanel = KeywordInputPanel.getInstance((Project) getReportPanel().getDocument());
			Query query = keywordInputPanel.getSelectedQuery();
			
			CurrentRankOutputPanel.openPageInBrowser(seID, pageNumber, query);
		}
	}
	
	class UrlColorUpdateTask extends ProjectWriteTask
	{
	    private CellData target;
	    private Color color;
	    private ArrayList updatedUrls;

	    /**
	     * Clears the result of any previous run so a stale list is not reported.
	     */
	    public void setTarget(CellData target, Color color)
	    {
	        this.target = target;
	        this.color = color;
	        this.updatedUrls = null;
	    }

	    public ArrayList getUpdatedUrls() {
	        return updatedUrls;
	    }

	    @Override
	    public void write() throws SQLite.Exception
	    {     	
	    	// A project URL is updated by URL. Any other URL is updated through its matched domain
	    	// page, and only when one is found; if none matches, updatedUrls stays null.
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
	 * private action class that calls change color for the selected TopSitesReport data url
	 *
	 */
	private class ChangeURLColorAction extends AbstractAction {
		public ChangeURLColorAction() {
			putValue(AbstractAction.NAME, Messages.getString(resourceBundle, "urlcolor.menu")); //$NON-NLS-1$
		}
	
		public void actionPerformed(ActionEvent e) {
			
			// Color changes are refused while a project update is running.
			if (getProject().UpdateIsRunning()) {
				return; /* cannot update when update is in progress */
			}
			
			CellData crd = (CellData) table.getValueAt(table.getSelectedRow(), table.convertColumnIndexToModel(1));
			Color color = crd.GetURLColor();
			color = JColorChooser.showDialog(UserInterface.getMainFrame(), "Choose URL color", color); //$NON-NLS-1$
			// A null result means the chooser was cancelled, so nothing is written.
			if (color == null) {
				return;
			}
			if (colorUpdateTask == null) {
				colorUpdateTask = new UrlColorUpdateTask();
			}
			
	    	colorUpdateTask.setTarget(crd, color);
			getProject().executeWriteTask(colorUpdateTask);
			// The list is read after executeWriteTask returns, and listeners are notified only
			// when at least one URL changed.
			ArrayList updatedUrls = colorUpdateTask.getUpdatedUrls();
			if (updatedUrls != null && updatedUrls.size() > 0) {
				getProject().NotifyURLsChanged(colorUpdateTask.getUpdatedUrls());
			}
		}
	}
	
	/**
	 * private action class that calls addURL for the selected TopSitesReport data url
	 *
	 */
	private class AddURLAction extends AbstractAction {
		public AddURLAction() {
			putValue(AbstractAction.NAME, Messages.getString(resourceBundle, "addurl.menu")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
		
			if (getProject().UpdateIsRunning()) {
				return; /* cannot update when update is in progress */
			}
			
			// Opens the new-project dialog prefilled with the selected row's URL. A return value
			// of 1 updates the project, with a wait cursor shown meanwhile.
			CellData crd = (CellData) table.getValueAt(table.getSelectedRow(), 0);
			String url = crd.mURL;

			Project project = getProject();
			
			NewProjectDialog pDlg = new NewProjectDialog(project);
			if (pDlg.showDialog(UserInterface.getMainFrame(), url) == 1) {									
				UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
				Application.UpdateProject(pDlg.getProjectName(),pDlg.getUrls(), pDlg.getKeywords(), pDlg.getSearchEngines(), pDlg.getSettings());				
				UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));				
			}	
		}
	}
	
	/**
	 * private action class that opens the page for the selected TopSitesReport data url
	 *
	 */
	private class OpenURLAction extends AbstractAction {
		public OpenURLAction() {
			putValue(AbstractAction.NAME, Messages.getString(resourceBundle, "open.menu")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
		
			ReportData data = (ReportData) table.getModel();

			CellData crd = data.GetRow(table.getSelectedRow());

			if (crd == null) {
				return;
			}

			String url = crd.mURL;
			if (url == null) {
				return;
			}
			
			// Each run of whitespace becomes one %20; for example "a  b" opens as "a%20b".
			Application.GetBrowserOpener().open(url.replaceAll("\\s+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	///////////////////////////////////////////////////////////////////////
	// Event classes
	///////////////////////////////////////////////////////////////////////
	
	/**
	 * Handles mouse interaction with the output table
	 *
	 */
	class TableMouseListener extends MouseAdapter {

		public void mousePressed(MouseEvent e) {
			
			int clicks = e.getClickCount();

			// A press with more than one click opens the row's URL; single presses only check for
			// a popup.
			if (clicks > 1) {
				// open url
				getOpenUrlAction().actionPerformed(null);	
			}
			else {
				showPopupIfTriggered(e);
			}	
		}

		/**
		 * The popup is checked on both press and release because Swing platforms differ on which
		 * event is the popup trigger.
		 */
		public void mouseReleased(MouseEvent e) {			
		    showPopupIfTriggered(e);
		}
		
		/**
		 * Shows the output table popup menu if the event type is a popup trigger
		 * @param e - a MouseEvent originating from the output table.
		 */
		private void showPopupIfTriggered(MouseEvent e) {
			if (!e.isPopupTrigger()) {
				return;
			}

			//select a row also if it comes from an right click event
			
			int[] selectedRows = table.getSelectedRows();
			// When nothing is selected, the row under the pointer is selected first, so the
			// actions have a target row.
			if (selectedRows == null || selectedRows.length == 0) {
				int row = table.rowAtPoint(e.getPoint());
				table.changeSelection(row, 0, false, false);
			}
						
			final CellData cell = (CellData) table.getValueAt(table.getSelectedRow(), 0);
			if (cell == null) {
				return;
			}
			
			final Action changeColorAction = getChangeUrlColorAction();
			
			// The change-color action is enabled only when the row's URL matches a domain page.
			// The lookup runs as a project read task before the menu is shown.
			ProjectTask  enableChangeColorTask = new ProjectTask()
			{
				@Override
				public void read() throws SQLite.Exception
				{
					DomainPage domainPage = findDomainPage(cell.GetURL(), this);
					boolean enableChange = domainPage != null;
					changeColorAction.setEnabled(enableChange);
				}

				@Override
				public String getName()
				{
					return "EnableChangeColorReader"; //$NON-NLS-1$
				}
			};
			getProject().executeReadTask(enableChangeColorTask);

			getPopupMenu().show(e.getComponent(), e.getX(), e.getY());				
		}
	}

	/**
	 * Listens for the header mouse clicks in order to order the data displayed
	 *
	 */
	
	class HeaderMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// Clicks on key 0 or outside any column are ignored. Clicking the current sort column
			// reverses its order, and clicking any other column switches the sort to it.
			if (e.getClickCount() < 1) {
				return;
			}

			int columnIndex = table.getColumnModel().getColumnIndexAtX(e.getX());
			int columnKey = table.convertColumnIndexToModel(columnIndex);

			if (columnKey == -1) {
				return;
			}

			int key = -1;

			if (columnKey == 0) {
				key = 3;
			}
			else if (columnKey == 1) {
				key = 4;
			}
			else if (columnKey >= 2) {
				key = report.getVisibleItems()[columnKey - 2];				
			}

			if (key == 0) {
				return;
			}

			if (key == sortState.getSortColumn(sortState.getSortKey())) {
				sortState.reverseOrder();
			} else {
				sortState.setSortColumn(key);
			}

			table.getTableHeader().repaint();
			
			// Resorts the rows already displayed without reloading them, then fires a full data
			// change.
			filteredRanks.Sort(sortState);
			table.tableChanged(new TableModelEvent(new ReportData()));
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// helper classes
	///////////////////////////////////////////////////////////////////////
	private static class TopSitesFilteredRankDataList extends Vector {
			
		public TopSitesFilteredRankDataList() {
			super();
		}
			
		boolean IsIndexValid(int index) {
			if (index < 0 || index >= size()) {
				return false;
			}

			return true;
		}
		
		/**
		 * Collections.sort is stable, so rows that compare equal keep their current order.
		 */
		void Sort(Comparator comp) {
			Collections.sort(this, comp);
		}		
		
		void FilterData(Filter filter) {
			
			Vector vector = null;

			if (filter == null) {
				return;
			}

			if (filter.GetID() == 17) {
				vector = filterOutBlackUrls(this);
			}
			else {
				vector = (Vector) filterByMatch(filter, this);
			}
			
			// Filtering builds a separate Vector before this list is cleared, so the copy is
			// complete before the contents are replaced. A null result from filterOutBlackUrls
			// leaves the list unchanged.
			if (vector != null) {
				clear();
				addAll(vector);
			}
		}
	}
}
