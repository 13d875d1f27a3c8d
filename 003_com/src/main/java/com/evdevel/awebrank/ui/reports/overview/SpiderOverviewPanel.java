/*
 * Draws a spider chart of ranking positions for one focus item against the selected items of the
 * other two dimensions. The focus item is a search engine, a query or a project URL, chosen by the
 * report's input index, and the other two dimensions fill two selectable legend tables below the
 * chart. showResults drives each refresh: it swaps the persisted category and sort orders when the
 * report type changes, rebuilds the id lookup maps and hands them to the legends, applies stored
 * or first-use selections, then computes ranks and adds one chart value per combination. A legend
 * change goes back through onLegendSelection, which updates the shared selection lists and queues
 * another refresh. getPanel must run before showResults because it creates the chart and legends
 * that the refresh writes to.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.competition.IdentifiedLabel;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ResultsPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.overview.spider.LegendTable;
import com.evdevel.awebrank.ui.reports.overview.spider.SelectableModel;
import com.evdevel.awebrank.ui.reports.overview.spider.SelectableRow;
import com.evdevel.awebrank.ui.reports.overview.spider.TableListener;
import com.evdevel.awebrank.ui.reports.serank.SERankChart;
import com.evdevel.charts.spider.SpiderChart;
import com.evdevel.charts.spider.ZoomableSpiderPlot;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Table types are numbered the same way throughout: 0 is search engines, 1 is queries and 2 is
 * project URLs. These numbers pick the maps in applyData, the first-use property suffixes and the
 * RowComparator column. Report type 0 focuses one search engine, 1 one query and 2 one URL.
 */
public class SpiderOverviewPanel extends CompletableOutputPanel {

    /**
     * Sort-order keys, one per report type. "0" is appended for the left legend and "1" for the
     * right. Report type 1 uses the key-named property, type 2 the URL-named one, and any other
     * type the SE-named one.
     */
    private static String urlSortOrderProp = "OverviewSpiderSortingOrderForURLsInput";
    private static String keySortOrderProp = "OverviewSpiderSortingOrderForKeysInput";
    private static String seSortOrderProp = "OverviewSpiderSortingOrderForSEsInput";

    /**
     * Selection keys hold comma-joined ids. They carry no report-type suffix, so a dimension's
     * selection is shared across report types.
     */
    private static String selectedKeysProp = "OverviewSpiderSelectedKeys";
    private static String selectedUrlsProp = "OverviewSpiderSelectedURLs";
    private static String selectedSesProp = "OverviewSpiderSelectedSEs";
    private static String separator = ",";

    /**
     * Category keys per report type. The names don't follow the focus: type 0 reads the SE-named
     * key, type 1 the key-named one and type 2 the URL-named one.
     */
    private static String seCategoryProp = "OverviewSpiderCategoryForSEsInput";
    private static String urlCategoryProp="OverviewSpiderCategoryForURLsInput";
    private static String keyCategoryProp="OverviewSpiderCategoryForKeyssInput";

    /**
     * Key for the split pane divider location. restoreDividerPosition ignores stored values of 20
     * or less.
     */
    private static String dividerPositionProp = "OverviewSpiderCenterSplitDividerPosition";

    private OverviewRankReport reportHost;
    private OverviewChartView presenter;
    private ResultsPanel reportContext;
    private JPanel panel;
    private JSplitPane splitPane;
    private JPanel legendPanel;
	
    /**
     * Maps each SEKeywordUrlDay combination from the last chart update to its rank. A null value
     * marks a combination with no usable position. The map is replaced on every update.
     */
    private HashMap rankData = new HashMap();
	
    /**
     * Id of the focus item charted by updateChart: the first selected project URL, the selected
     * search engine or the selected query, depending on report type. It is null when nothing is
     * selected.
     */
    private Integer selectedId = null;
	
    // used for choosing the initial spread of selected elements
    private boolean firstUseSE = true;
    /**
     * Each flag stays true until populateLegend has auto-selected the first rows of that dimension
     * once. saveFirstUse stores the flags under firstUseProp plus the table type digit.
     */
    private boolean firstUseKey = true;
    private boolean firstUseUrl = true;
    private String firstUseProp = "OverviewSpiderFirstUse";
	
    /**
     * Id-to-object lookups rebuilt on every refresh. They feed the legends and supply the names
     * the chart and RowComparator display and sort by.
     */
    private HashMap queriesById = new HashMap();
    private HashMap seRanksById = new HashMap();
    private HashMap domainPagesById = new HashMap();

    /**
     * Selected ids per dimension, shared by both legends and the chart. They stay null until
     * loadSelections runs; onLegendSelection and updateChart replace them with the legends'
     * current selections.
     */
    private ArrayList selectedUrls = null;
    private ArrayList selectedKeys = null;
    private ArrayList selectedSEs = null;
	
    /**
     * Chooses which non-focus dimension sits in the left legend; see loadCategory for the values.
     * It is -1 until a category is loaded.
     */
    private int category = -1;
    /**
     * Stays -1 until a position is restored. getPanel applies any other value to the new split
     * pane.
     */
    private int dividerPosition = -1;
    /**
     * Sort orders loaded from storage and waiting for applyData. applyData applies them once and
     * then resets them to null.
     */
    private Boolean leftSortOrder;
    private Boolean rightSortOrder;
	
    /**
     * A value of -1 makes showResults take its first-time branch and load selections and category
     * fresh.
     */
    private int lastReportType = -1;
    /**
     * LEFT_ROWS also sets how many rows populateLegend auto-selects on first use: 3 on the right
     * side and 2 on the left.
     */
    public static final int LEFT_ROWS = 3;
    public static final int RIGHT_ROWS = 6;
    private LegendTable leftLegend;
    private LegendTable rightLegend;
    private ZoomableSpiderPlot plot;
    private SpiderChart chart;
    /**
     * Worst and best positions found in the last updateChart. They bound the chart scale and place
     * missing combinations.
     */
    private Double highestValue;
    private Double lowestValue;
	
    private SearchEngineComparator seComparator;
    private QueryComparator queryComparator;
    private DomainValueComparator domainPageComparator;
    private RowComparator rowComparator = new RowComparator();
	
    /**
     * Forwards every legend change, from either table, to onLegendSelection.
     */
    private TableListener legendListener =
        new TableListener() {
            public void onTableChanged(LegendTable legend) {
                SpiderOverviewPanel.this.onLegendSelection(legend);
            }
        };

    /**
     * The input panel must be an OverviewRankReport, or the cast throws ClassCastException. The
     * results panel is told about this panel so that date changes can reach it.
     */
    public SpiderOverviewPanel(
        AbstractSettingsPanel input,
        ResultsPanel reportContext,
        OverviewChartView presenter) {
        super(input);
        reportHost = (OverviewRankReport) input;
        this.reportContext = reportContext;
        this.reportContext.setDependentPanel(this);
        this.reportContext.addListener(this);
        this.presenter = presenter;
    }

    /**
     * Queues this panel with the report host. The host then runs the query cycle that ends in
     * showResults.
     */
    public void requestRefresh() {
        DatabaseChangeInfo event = reportHost.getEventForView(reportHost.getActiveView());
        boolean isNew = false;
        if (event != null && event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_NEW))
            isNew = true;
        reportHost.addAction(this);
    }

    @Override
    public void beforeQuery() {
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public String getLogName() {
        return "OverviewSpiderOutputPanel";
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    /**
     * The date selected in the results panel, as a Julian day number. It is the reference day for
     * the rank computation in updateChart.
     */
    private int currentJulianDay() {
        return reportContext.getSelectedDate().getJulianDay().GetJulianDay();
    }

    /**
     * Runs the full refresh. Loading the maps must precede applyData, which hands them to the
     * legends. sortLegends must precede updateChart, which reads the legends' selections. The
     * chart must already exist from getPanel.
     */
    @Override
    public synchronized void showResults() {
        DatabaseChangeInfo event = reportHost.getEventForView(reportHost.getActiveView());
        boolean isNew = false;
        if (event != null && event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_NEW))
            isNew = true;

        // A new-data event resets lastReportType, so the first-time branch below reloads
        // selections and category.
        if (isNew)
            lastReportType = -1;

        domainPageComparator = ReportUtils.createUrlSettings(getProject().GetStorage().getPreferences());
		
        seComparator = getProject().GetSEComparator();
        queryComparator = getProject().GetQueryComparator();

        // Marking the panel completed enables refreshIfNeeded to queue later updates.
        if (!isCompleted())
            markCompleted();
		
        // On a report type change, the outgoing type's category and sort orders are saved under
        // its own keys before the incoming type's values are loaded. Selections use shared keys,
        // so saving and then loading passes the same property names through the store.
        if (lastReportType != -1)
            if (lastReportType != getReportType()) {
                saveSelections();
                loadSelections();
				
                saveCategory(lastReportType);
                loadCategory();
		
                saveSortOrders(lastReportType);
                loadSortOrders();
            }
		
		
        // First run, or after a new-data event. Sort orders are not loaded here; they come from
        // reload.
        if (lastReportType == -1) {
            loadSelections();
            loadCategory();
        }
		
        // Recorded after the comparison above, so the next call can detect a type switch.
        lastReportType = getReportType();
		
        // The presenter is told to update its mode selection before the data is rebuilt.
        presenter.updateModeSelection();
		
        loadQueries();
        loadSERanks();
        loadDomainPages();
        applyData();
        sortLegends();
        updateColumnTitles();
        updateChart();
		
        chart.RefreshChart();

        // Clearing the event stops the next refresh from being treated as new data again.
        reportHost.setEventForView(reportHost.getActiveView(), null);
    }

    @Override
    public int getDateRangeMode() {
        return 3;
    }

    @Override
    public JulianDay getStartDay() {
        return null;
    }

    @Override
    public JulianDay getEndDay() {
        return null;
    }

    @Override
    public int getQueryTarget() {
        return 0;
    }

    /**
     * Built lazily once: the chart goes in the top of a vertical split and the two legends side by
     * side in the bottom. setColumnNames, updateChart and saveDividerPosition all need these
     * components.
     */
    public JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel(new BorderLayout());

            String title = UserInterface.GetSimpleResource("cr.pos");
            String actual = UserInterface.GetSimpleResource("custom.report.for");
            chart = new SpiderChart(null, "", "", title, actual);
            plot = chart.GetPlot();
			
            leftLegend = new LegendTable(LEFT_ROWS, true);
            leftLegend.AddLegendTableSelectionListener(legendListener);
            rightLegend = new LegendTable(RIGHT_ROWS, false);
            rightLegend.AddLegendTableSelectionListener(legendListener);

            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            // A resize weight of 0.6 gives the chart 60 percent of any extra height when the pane
            // grows.
            splitPane.setResizeWeight(0.6);

            panel.add(splitPane, BorderLayout.CENTER);
            splitPane.add(chart, "top");

            legendPanel = new JPanel(new GridLayout(1, 2, 5, 5));
            splitPane.add(legendPanel, "bottom");

            JScrollPane leftScroll = new JScrollPane(leftLegend);
            leftLegend.SetComponentForBalloon(leftScroll);
            leftScroll.getViewport().setBackground(Color.white);
            legendPanel.add(leftScroll);

            JScrollPane rightScroll = new JScrollPane(rightLegend);
            rightLegend.SetComponentForBalloon(rightScroll);
            rightScroll.getViewport().setBackground(Color.white);
            legendPanel.add(rightScroll);

            // This applies a position loaded by reload before the pane existed. Unlike
            // restoreDividerPosition, it has no 20-pixel lower bound.
            if (dividerPosition != -1)
                splitPane.setDividerLocation(dividerPosition);
            plot.setBackgroundPaint(Color.white);
        }

        return panel;
    }

    private void setChartTitle(String title) {
        chart.SetTitle(title);
    }

    /**
     * The header order matches the data applyData puts in each legend for the same report type and
     * category. For example, type 2 with category 0 shows queries on the left and search engines
     * on the right.
     */
    public void updateColumnTitles() {
		
        if (getReportType() == 2) {
			
            if (getCategory() == 0)
                setColumnNames(
                    UserInterface.GetSimpleResource("query.title"),
                    UserInterface.GetSimpleResource("se.title"));
            else
                setColumnNames(
                    UserInterface.GetSimpleResource("se.title"),
                    UserInterface.GetSimpleResource("query.title"));
			
        } else if (getReportType() == 0) {
            if (getCategory() == 1)
                setColumnNames(
                    UserInterface.GetSimpleResource("url.title"),
                    UserInterface.GetSimpleResource("query.title"));
            else
                setColumnNames(
                    UserInterface.GetSimpleResource("query.title"),
                    UserInterface.GetSimpleResource("url.title"));

        } else if (getReportType() == 1) {
            if (getCategory() == 0)
                setColumnNames(
                    UserInterface.GetSimpleResource("url.title"),
                    UserInterface.GetSimpleResource("se.title"));
            else
                setColumnNames(
                    UserInterface.GetSimpleResource("se.title"),
                    UserInterface.GetSimpleResource("url.title"));
        }
    }

    /**
     * Sets the header on each legend's model, so it needs getPanel to have created the legends.
     */
    public void setColumnNames(String left, String right) {
        ((SelectableModel) leftLegend.getModel()).SetColumnName(left);
        ((SelectableModel) rightLegend.getModel()).SetColumnName(right);
    }

    /**
     * A failed save is only logged at INFO level; the user sees no error from this method.
     */
    public void saveChart() {
        try {
            chart.SaveAs();
        } catch (Exception e) {
            AbstractApplication.log(
                Level.INFO,
                "Could not save spider chart",
                e);
        }
    }

    /**
     * Starting lowest at Double.MAX_VALUE and highest at 0 means the first position found replaces
     * both. For example, a first position of 5 sets lowest and highest to 5.
     */
    public void resetValues() {
        lowestValue = new Double(Double.MAX_VALUE);
        highestValue = new Double(0);
        chart.ClearData();
    }

    /**
     * Loads the persisted state for the current report type. Loaded sort orders wait in the fields
     * until applyData runs.
     */
    public void reload() {
        loadCategory();
        restoreDividerPosition();
        loadFirstUse();
        loadSortOrders();
    }

    /**
     * Writes everything reload reads, plus the selections. saveDividerPosition needs the split
     * pane from getPanel.
     */
    public void save() {
        saveCurrentCategory();
        saveSelections();
        saveDividerPosition();
        saveFirstUse();
        saveCurrentSortOrders();
    }

    /**
     * Each order defaults to true when nothing is stored. The values are held until applyData
     * pushes them into the legend models.
     */
    private void loadSortOrders() {
        ProjectStorage store = getProject().GetStorage();
        if (getReportType() == 1) {
            leftSortOrder = store.getBooleanPreference(keySortOrderProp + "0", true);
            rightSortOrder = store.getBooleanPreference(keySortOrderProp + "1", true);
        } else if (getReportType() == 2) {
            leftSortOrder = store.getBooleanPreference(urlSortOrderProp + "0", true);
            rightSortOrder = store.getBooleanPreference(urlSortOrderProp + "1", true);
        } else {
            leftSortOrder = store.getBooleanPreference(seSortOrderProp + "0", true);
            rightSortOrder = store.getBooleanPreference(seSortOrderProp + "1", true);
        }
    }

    /**
     * Reads the live sort orders from both legend models. It writes them under the key family of
     * the given type, mirroring loadSortOrders.
     */
    private void saveSortOrders(int reportType) {
        ProjectStorage store = getProject().GetStorage();
		
        String prop;
		
        if (reportType == 1)
            prop = keySortOrderProp;
        else
            if (reportType == 2)
                prop = urlSortOrderProp;
            else
                prop = seSortOrderProp;
		
        store.setBooleanPreference(
            prop + "0",
            leftLegend.GetModel().GetSortingOrder());
        store.setBooleanPreference(
            prop + "1",
            rightLegend.GetModel().GetSortingOrder());
    }

    private void saveCurrentSortOrders() {
        saveSortOrders(getReportType());
    }

    /**
     * Suffix "0" holds the search engine flag, "1" the query flag and "2" the URL flag, matching
     * the table type numbers. Each flag defaults to true.
     */
    private void loadFirstUse() {
        ProjectStorage store = getProject().GetStorage();
        firstUseKey = store.getBooleanPreference(firstUseProp + "1", true);
        firstUseSE = store.getBooleanPreference(firstUseProp + "0", true);
        firstUseUrl = store.getBooleanPreference(firstUseProp + "2", true);
    }

    /**
     * Must be saved after populateLegend has cleared flags, otherwise the next session
     * auto-selects again.
     */
    private void saveFirstUse() {
        ProjectStorage store = getProject().GetStorage();
        store.setBooleanPreference(firstUseProp + "1", firstUseKey);
        store.setBooleanPreference(firstUseProp + "0", firstUseSE);
        store.setBooleanPreference(firstUseProp + "2", firstUseUrl);
    }

    /**
     * A stored value above 20 is used as is; otherwise the divider goes to 70 percent of the main
     * frame height less 100. For example, a 900-pixel frame gives (900 - 100) * 0.7 = 560. The
     * split pane is only touched if getPanel has built it.
     */
    private void restoreDividerPosition() {
        ProjectStorage store = getProject().GetStorage();
        int defaultDivider =
            (int) ((UserInterface.getMainFrame().getHeight() - 100) * 0.7);
        dividerPosition = store.getIntPreference(dividerPositionProp, -1);
        if (splitPane != null)
            if (dividerPosition > 20)
                splitPane.setDividerLocation(dividerPosition);
            else
                splitPane.setDividerLocation(defaultDivider);
    }

    /**
     * Requires getPanel to have created the split pane, since it reads the live divider location.
     */
    private void saveDividerPosition() {
        ProjectStorage store = getProject().GetStorage();
        dividerPosition = splitPane.getDividerLocation();
        store.setIntPreference(dividerPositionProp, dividerPosition);
    }

    /**
     * The coercions stop a category from naming the focus dimension's table type. Type 1 turns 1
     * into 0, so URLs go left with 0 and search engines go left otherwise. Type 2 turns 2 into 0,
     * so queries go left with 0. Type 0 defaults to 1 and turns 0 into 1, so URLs go left unless
     * the category is 2, which puts queries left.
     */
    private void loadCategory() {
        ProjectStorage store = getProject().GetStorage();
        if (getReportType() == 1) {
            category = store.getIntPreference(
                    keyCategoryProp,
                    0);
            if (category == 1)
                category = 0;
			
        } else if (getReportType() == 2) {
            category = store.getIntPreference(urlCategoryProp, 0);
            if (category == 2)
                category = 0;
        } else if (getReportType() == 0) {
            category = store.getIntPreference(seCategoryProp, 1);
            if (category == 0)
                category = 1;
        }
    }

    // saves the category specified for the lastReportType
    private void saveCategory(int reportType){
		
        // Called during a report type switch with the outgoing type, so its category is kept
        // before loadCategory overwrites the field.
        ProjectStorage store = getProject().GetStorage();
        if (reportType == 2) {
            store.setIntPreference(urlCategoryProp, category);
        } else if (reportType == 1) {
            store.setIntPreference(keyCategoryProp, category);
        } else if (reportType == 0) {
            store.setIntPreference(seCategoryProp, category);
        }

    }
	
    // saves the category for the currently selected reportType
    private void saveCurrentCategory() {
        // Used by save, where the current report type is the one whose category is in the field.
        ProjectStorage store = getProject().GetStorage();
		
        if (getReportType() == 2)
            store.setIntPreference(urlCategoryProp, category);
        else if (getReportType() == 1)
            store.setIntPreference(keyCategoryProp, category);
        else if (getReportType() == 0)
            store.setIntPreference(seCategoryProp, category);
		
    }

    public ResultsPanel getReportContext() {
        return reportContext;
    }

    /**
     * The report host's input index doubles as the report type: 0 for search engine, 1 for query
     * and 2 for URL focus.
     */
    private int getReportType() {
        return reportHost.getInputIndex();
    }

    /**
     * A null query list leaves the map empty, and the legends then show no queries.
     */
    private void loadQueries() {
        queriesById = new HashMap();
        Collection queries =
            getProject().GetStorage().getQueryList(this);
        if (queries == null)
            return;
        Iterator it = queries.iterator();
        while (it.hasNext()) {
            Query query = (Query) it.next();
            queriesById.put(query.GetID(), query);
        }
    }

    /**
     * Ids are parsed from each value's string form. Palette colors are assigned by position in
     * iteration order, so the first engine gets palette color 0, the next color 1, and so on.
     */
    private void loadSERanks() {
        seRanksById = new HashMap();
        Collection seList =
            getProject().GetStorage().getSearchEngines(this).GetValues(
                "1");
        if (seList == null)
            return;
        Iterator it = seList.iterator();
        int i = 0;
        while (it.hasNext()) {
            Integer seId = Integer.valueOf(it.next().toString());
            String seName =
                SearchEngineRegistry.getInstance().getDisplayNameById(seId);
            IdentifiedLabel se =
                new IdentifiedLabel(seId, seName, SERankChart.getPaletteColor(i++));
            seRanksById.put(seId, se);
        }
    }

    /**
     * Keyed by page id. A null collection leaves the map empty.
     */
    private void loadDomainPages() {
        domainPagesById = new HashMap();
        Collection domainPages = getProject().GetDomainPages(this);
        if (domainPages == null)
            return;
        Iterator it = domainPages.iterator();
        while (it.hasNext()) {
            DomainPage page = (DomainPage) it.next();
            domainPagesById.put(page.GetId(), page);
        }
    }

    /**
     * Stored sort orders are applied once and then cleared. A later refresh therefore keeps
     * whatever order the user has set on the legend instead of reapplying the stored one.
     */
    private void applyData() {

        if (leftSortOrder != null) {
            leftLegend.GetModel().SetSortingOrder(leftSortOrder.booleanValue());
            leftSortOrder = null;
        }
	
        if (rightSortOrder != null) {
            rightLegend.GetModel().SetSortingOrder(rightSortOrder.booleanValue());
            rightSortOrder = null;
        }

        // apply data on the tables depending on the report type and category
        if (getReportType() == 1) {
            if (getCategory() == 0) {

                // left legend on the first screen is shown the URLs
                leftLegend.GetModel().SetData(domainPagesById,
                    2);

                // right legend on the first screen is shown the search engines
                rightLegend.GetModel().SetData(seRanksById,
                    0);

                leftLegend.SetAditionalComparator(domainPageComparator);
                rightLegend.SetAditionalComparator(seComparator);

            } else {
                leftLegend.GetModel().SetData(seRanksById,
                    0);

                rightLegend.GetModel().SetData(domainPagesById,
                    2);

                leftLegend.SetAditionalComparator(seComparator);
                rightLegend.SetAditionalComparator(domainPageComparator);
            }
        } else if (getReportType() == 2) {
            if (getCategory() == 0) {

                leftLegend.GetModel().SetData(queriesById,
                    1);

                rightLegend.GetModel().SetData(seRanksById,
                    0);

                leftLegend.SetAditionalComparator(queryComparator);
                rightLegend.SetAditionalComparator(seComparator);

            } else {
                leftLegend.GetModel().SetData(seRanksById,
                    0);

                rightLegend.GetModel().SetData(queriesById,
                    1);

                leftLegend.SetAditionalComparator(seComparator);
                rightLegend.SetAditionalComparator(queryComparator);
            }
        } else if (getReportType() == 0) {
            if (getCategory() == 2) {
                leftLegend.GetModel().SetData(queriesById,
                    1);

                rightLegend.GetModel().SetData(domainPagesById,
                    2);


                leftLegend.SetAditionalComparator(queryComparator);
                rightLegend.SetAditionalComparator(domainPageComparator);
				
            } else {
                leftLegend.GetModel().SetData(domainPagesById,
                    2);

                rightLegend.GetModel().SetData(queriesById,
                    1);

                leftLegend.SetAditionalComparator(domainPageComparator);
                rightLegend.SetAditionalComparator(queryComparator);
            }
        }
        // The plot takes its colors from the left legend. That matches updateChart, which passes
        // the left dimension's name first for every value.
        plot.SetColors(leftLegend.GetModel().GetColors());
    }

    /**
     * Charts the focus item against every combination of the selected items of the other two
     * dimensions. Each combination becomes one chart value, with missing ranks drawn just past the
     * worst position found.
     */
    private void updateChart() {
        String title = null;
        Project project = getProject();

        resetValues();
		
        ArrayList keys = new ArrayList();
        ArrayList ses = new ArrayList();
        ArrayList urls = new ArrayList();

        // Copies the left legend's current selection into the list for its dimension before the
        // lists are read below.
        if (leftLegend.GetModel().GetTableType() == 1) {
            selectedKeys = leftLegend.GetModel().GetSelectedItems();
        } else {
            if (leftLegend.GetModel().GetTableType() == 0) {
                selectedSEs = leftLegend.GetModel().GetSelectedItems();
            } else {
                selectedUrls = leftLegend.GetModel().GetSelectedItems();
            }
        }
			
	

        if (getReportType() == 2) {
            // In the URL report only the first selected project URL is charted. If none is
            // selected, there is no focus item.
            if (getProject().GetSelectedURLIds() != null && getProject().GetSelectedURLIds().size() > 0)
                selectedId = (Integer) getProject().GetSelectedURLIds().get(0);
            else
                selectedId = null;
            // With no focus item the method returns after resetValues. The chart is left empty and
            // the title unchanged.
            if (selectedId == null || selectedId.intValue() == -1)
                return;

            title = getProject().GetDomainPage(this, selectedId).toDisplayURL();
            urls.add(selectedId);
            ses = selectedSEs;
            keys = selectedKeys;
        } else if (getReportType() == 0) {
            selectedId = getProject().GetSelectedSEID();
            if (selectedId == null || selectedId.intValue() == -1)
                return;

            title = SearchEngineRegistry.getInstance().getDisplayNameById(selectedId);
            ses.add(selectedId);
            keys = selectedKeys;
            urls = selectedUrls;
        } else if (getReportType() == 1) {
            selectedId = getProject().GetSelectedKeyID();
            if (selectedId == null || selectedId.intValue() == -1)
                return;

            // Scans the full query list for the selected id. If no query matches, the title is set
            // to null.
            Collection queries =
                getProject().GetStorage().getQueryList(this);
            if (queries != null && queries.size() > 0)
                for (Iterator it = queries.iterator(); it.hasNext();) {
                    Query query = (Query) it.next();
                    if (query != null && query.GetID() == selectedId.intValue())
                        title = query.GetName();
                }
            // The focus query becomes the only keyword; the URL and search engine lists come from
            // the legend selections.
            keys.add(selectedId);
            urls = selectedUrls;
            ses = selectedSEs;
        }

        setChartTitle(title);

        // The rank computation is anchored at the day selected in the results panel.
        int referenceDay = currentJulianDay();
        SimpleRankData rankData = null;
		
        // All three lists must be non-null and non-empty. Otherwise no ranks are read and the
        // chart stays as resetValues left it.
        if (keys != null
            && ses != null
            && urls != null
            && keys.size() > 0
            && ses.size() > 0
            && urls.size() > 0) {
            SimpleSEKeywordURLResultSet rankDataSet =
                project.GetStorage().getSimpleSEKeywordURLs(
                        keys,
                        ses,
                        urls,
                        this);
            // The days returned by the result set are the days the overview computation reads.
            int[] daysToRead = rankDataSet.GetKeysArray();

            this.rankData = new HashMap();
			
            try {
                if (keys != null
                    && ses != null
                    && urls != null
                    && keys.size() > 0
                    && ses.size() > 0
                    && urls.size() > 0) {
					
                    HashMap result =
                        project.ComputeOverviewRankData(
                            this,
                            urls,
                            daysToRead,
                            referenceDay,
                            -1,
                            true,
                            rankDataSet,
                            keys,
                            ses,
                            null);
					
                    // Every keyword, search engine and URL combination gets an entry, including a
                    // null for missing ranks. For example, 2 keywords, 3 engines and 1 URL make 6
                    // entries and 6 chart values.
                    Iterator keyIter = keys.iterator();
					
                    while (keyIter.hasNext()) {
                        Integer keyId = (Integer) keyIter.next();
                        Iterator seIter = ses.iterator();
						
                        while (seIter.hasNext()) {
                            Integer seId = (Integer) seIter.next();
							
                            Iterator urlIter = urls.iterator();
							
                            while (urlIter.hasNext()) {
								
                                Integer urlId = (Integer) urlIter.next();
								
                                // The lookup key is built the same way for every combination. It
                                // must match the keys ComputeOverviewRankData uses in its result
                                // map.
                                ProjectStorage.SEKeywordUrlDay rankDays =
                                    new ProjectStorage.SEKeywordUrlDay(
                                        true,
                                        seId.intValue(),
                                        keyId.intValue(),
                                        urlId.intValue());
								
                                SimpleRankData rank = (SimpleRankData) result.get(rankDays);
								
                                // A negative position counts as missing, just like an absent
                                // entry.
                                if (rank != null && rank.GetPosition() >= 0) {
                                    this.rankData.put(rankDays, rank);
									
                                    // For example, positions 3, 7 and 12 leave lowestValue at 3
                                    // and highestValue at 12.
                                    Double avg = (double) rank.GetPosition();
                                    if (highestValue < avg)
                                        highestValue = avg;
                                    if (lowestValue > avg)
                                        lowestValue = avg;
									
                                } else
                                    this.rankData.put(rankDays, null);
                            }
                        }
                    }
                }
            } catch (Throwable thr) {
            }

            // The bounds are set before any values are added. If no rank was found, they are still
            // 0 and Double.MAX_VALUE.
            chart.SetHighestValue(highestValue);
            chart.SetLowestValue(lowestValue);
		
            // Rows are ordered by the names of the right legend's dimension, which is also the
            // second label passed to AddValue.
            ArrayList rows = new ArrayList(this.rankData.keySet());
            sortRows(rows, rightLegend.GetModel().GetTableType());
		
            if (rows != null && rows.size() > 0) {
                for (int i = 0; i < rows.size(); i++) {
				
                    ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay) rows.get(i);
                    SimpleRankData rankValue = (SimpleRankData)this.rankData.get(key);
				
                    // In every branch the left legend's item name comes first and the right
                    // legend's second. A missing rank is drawn at highestValue plus kOffset1: with
                    // a worst position of 12 it lands just past 12.
                    if (getReportType() == 2) {
                        String seName = getSEName(key.seId);
                        String keyName = getQueryName(key.keywordId);
					
                        if (getCategory() == 0) {
						
                            if (rankValue == null)
                                chart.AddValue(
                                    highestValue + ZoomableSpiderPlot.kOffset1,
                                    keyName,
                                    seName,
                                    false);
                            else
                                chart.AddValue((double) rankValue.GetPosition(), keyName, seName, false);
						
                        } else {
                            if (rankValue == null)
                                chart.AddValue(
                                    highestValue + ZoomableSpiderPlot.kOffset1,
                                    seName,
                                    keyName,
                                    false);
                            else
                                chart.AddValue((double) rankValue.GetPosition(), seName, keyName, false);
                        }
					
                    } else if (getReportType() == 0) {
                        // Report type 0: the URL and query names label the values, and category 1
                        // puts URLs first.
                        String url = getDomainPageUrl(key.urlId);
                        String keyName = getQueryName(key.keywordId);
					
                        if (getCategory() == 1) {
                            if (rankValue == null)
                                chart.AddValue(
                                    highestValue + ZoomableSpiderPlot.kOffset1,
                                    url,
                                    keyName,
                                    false);
                            else
                                chart.AddValue((double) rankValue.GetPosition(), url, keyName, false);
                        } else {
                            if (rankValue == null)
                                chart.AddValue(
                                    highestValue + ZoomableSpiderPlot.kOffset1,
                                    keyName,
                                    url,
                                    false);
                            else
                                chart.AddValue((double) rankValue.GetPosition(), keyName, url, false);
                        }
				
                    } else if (getReportType() == 1) {
                        // Report type 1: the URL and search engine names label the values, and
                        // category 0 puts URLs first.
                        String url = getDomainPageUrl(key.urlId);
                        String seName = getSEName(key.seId);
					
                        if (getCategory() == 0) {
                            if (rankValue == null)
                                chart.AddValue(
                                    highestValue + ZoomableSpiderPlot.kOffset1,
                                    url,
                                    seName,
                                    false);
                            else
                                chart.AddValue((double) rankValue.GetPosition(), url, seName, false);
                        } else {
                            if (rankValue == null)
                                chart.AddValue(
                                    highestValue + ZoomableSpiderPlot.kOffset1,
                                    seName,
                                    url,
                                    false);
                            else
                                chart.AddValue((double) rankValue.GetPosition(), seName, url, false);
                        }
                    }
                }
            }
        }
    }
	
    /**
     * Returns an empty string for an unknown id or a query without a name, so callers and the
     * comparator never see null here.
     */
    private String getQueryName(Integer keyId) {
        String result = "";
		
        if (queriesById != null && keyId != null && queriesById.get(keyId) != null)
            result = ((Query) queriesById.get(keyId)).GetName();
		
        if (result == null)
            result = "";
		
        return result;
    }
	
    /**
     * Returns an empty string when the page is unknown or has no display URL.
     */
    private String getDomainPageUrl(Integer urlId) {
        String result = "";
		
        if (domainPagesById != null &&  urlId != null) {
            DomainPage page = (DomainPage) domainPagesById.get(urlId);
            if (page != null)
                result = page.toDisplayURL();
        }
		
        if (result == null)
            result = "";
		
        return result;
    }
	
    /**
     * Unlike the two helpers above, this returns null for an unknown engine. RowComparator treats
     * such pairs as equal.
     */
    private String getSEName(Integer seId) {
        String result = null;
		
        if (seRanksById != null && seId != null) {
            IdentifiedLabel se = (IdentifiedLabel) seRanksById.get(seId);
			
            if (se != null)
                result = se.getName();
            else
                result = null;
        }
		
        return result;
    }
	
    /**
     * Casts the input panel again on each call; it must be an OverviewRankReport.
     */
    private Project getProject() {
        return (Project) ((OverviewRankReport) getInput()).getProject();
    }

    /**
     * Only refreshes once showResults has run and marked the panel completed.
     */
    public void refreshIfNeeded() {
        if (isCompleted())
            reportHost.addAction(this);
    }
	
    /**
     * A new category takes effect on the next refresh, when applyData and updateColumnTitles read
     * it.
     */
    public void setCategory(int category){
        if (this.category != category)
            this.category = category;
    }
	
    public int getCategory(){
        return category;
    }
	
    /**
     * An empty stored string gives an empty list, which makes populateLegend fall back to
     * first-use selection. Any token that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void loadSelections() {
        selectedKeys = new ArrayList();
        selectedUrls = new ArrayList();
        selectedSEs = new ArrayList();
		
        ProjectStorage store = getProject().GetStorage();
		
        String prop = store.getPreference(selectedKeysProp, "");
        StringTokenizer tok =
            new StringTokenizer(prop, separator);

        while (tok.hasMoreElements()) {
            Integer key = Integer.valueOf(tok.nextToken());
            selectedKeys.add(key);
        }
		
        prop = store.getPreference(selectedUrlsProp, "");
        tok = new StringTokenizer(prop, separator);

        while (tok.hasMoreElements()) {
            Integer key = Integer.valueOf(tok.nextToken());
            selectedUrls.add(key);
        }
		
        prop = store.getPreference(selectedSesProp, "");
        tok = new StringTokenizer(prop, separator);

        while (tok.hasMoreElements()) {
            Integer key = Integer.valueOf(tok.nextToken());
            selectedSEs.add(key);
        }
    }	
	
    /**
     * A null list is skipped and leaves its stored value untouched. An empty list writes an empty
     * string. For example, ids 4 and 9 are stored as "4,9".
     */
    private void saveSelections() {
		
        ProjectStorage store = getProject().GetStorage();
		
        if (selectedKeys != null) {
            StringBuilder value = new StringBuilder();
			
            for (Iterator it = selectedKeys.iterator(); it.hasNext(); ) {
                Integer key = (Integer) it.next();
                value.append(key.toString());
                if (it.hasNext())
                    value.append(separator);
            }
            store.savePreference(selectedKeysProp, value.toString());
        }

        if (selectedUrls != null) {
            StringBuilder value = new StringBuilder();
			
            for (Iterator it = selectedUrls.iterator(); it.hasNext(); ){
                Integer key = (Integer) it.next();
                value.append(key.toString());
                if (it.hasNext())
                    value.append(separator);
            }
            store.savePreference(selectedUrlsProp, value.toString());
        }

        if (selectedSEs != null) {
            StringBuilder value = new StringBuilder();
			
            for (Iterator it = selectedSEs.iterator(); it.hasNext(); ) {
                Integer key = (Integer) it.next();
                value.append(key.toString());
                if (it.hasNext())
                    value.append(separator);
            }
            store.savePreference(selectedSesProp, value.toString());
        }
    }

    /**
     * Selections are applied before sorting so SortBySelection sees them. A legend sorted on
     * column 1 keeps its column order instead. The final save persists any ids added by first-use
     * selection.
     */
    private void sortLegends() {
        populateLegend(leftLegend, false);
        populateLegend(rightLegend, true);
        if (rightLegend.GetModel().GetSortedColumn() == 1)
            rightLegend.GetModel().Sort();
        else
            rightLegend.GetModel().SortBySelection();
        if (leftLegend.GetModel().GetSortedColumn() == 1)
            leftLegend.GetModel().Sort();
        else
            leftLegend.GetModel().SortBySelection();
        saveSelections();
    }

    /**
     * Marks the legend's rows that match the selection list for its table type.
     */
    private void populateLegend(LegendTable legend, boolean rightSide) {
        int maxSelections = -1;

        ArrayList selections = null;
		
        if (legend.GetModel().GetTableType() == 0)
            selections = selectedSEs;
        else
            if (legend.GetModel().GetTableType() == 1)
                selections = selectedKeys;
            else
                selections = selectedUrls;
		
	
        // A legend with no rows is left untouched.
        if (legend == null || selections == null)
            return;
		
        SelectableModel legendModel = legend.GetModel();
        int totalRows = legendModel.getRowCount();
		
        if (totalRows == 0)
            return;
		
        int selectedRows = 0;
		
        // Every row is cleared first, then rows whose id is in the list are reselected, up to the
        // legend's maximum. Ids beyond that cap stay in the list but are not shown as selected.
        if (selections.size() > 0) {
            for (int i = 0; i < totalRows; i++) {
                SelectableRow row =
                    (SelectableRow) legendModel.GetData().get(i);
                row.setSelected(false);
                if (selections.contains(row.getId())) {
                    if (selectedRows < legend.GetMaxNumberOfSelectedRows()) {
                        row.setSelected(true);
                        selectedRows++;
                    }
                }
            }
        } else {
            // With no stored selection, only the first empty pass for a dimension auto-selects.
            // The flag is cleared there, so later empty selections stay empty.
            boolean firstUse = false;
            int selectedRow = -1;
			
            if (legend.GetModel().GetTableType() == 1) {
                if (firstUseKey) {
                    firstUse = true;
                    firstUseKey = false;
                }
            } else
                if (legend.GetModel().GetTableType() == 0) {
                    if (firstUseSE) {
                        firstUse = true;
                        firstUseSE = false;
                    }
                } else
                    if (legend.GetModel().GetTableType() == 2) {
                        if (firstUseUrl) {
                            firstUse = true;
                            firstUseUrl = false;
                        }
                    }
			
            // For example, with LEFT_ROWS at 3 the right legend auto-selects its first 3 rows and
            // the left legend its first 2.
            if (rightSide)
                maxSelections = LEFT_ROWS;
            else
                maxSelections = LEFT_ROWS - 1;
									
			
            if (firstUse) {
                for (int i = 0; i < maxSelections; i++) {
                    if (totalRows > i) {
                        ((SelectableRow) legendModel.GetData().get(i)).setSelected(
                            true);
                        // The auto-selected ids are added to the shared list so that updateChart
                        // and saveSelections see them.
                        selections.add(((SelectableRow) legendModel.GetData().get(i)).getId());
                    }
                }
                // The count is set to the target even when the table has fewer rows than that.
                selectedRows = maxSelections;
            }
        }

        legend.SetNumberOfSelectedRows(selectedRows);
    }

    /**
     * Stores the changed legend's selection in the list for its table type, then queues a full
     * refresh, which re-charts with the new combinations.
     */
    private void onLegendSelection(LegendTable legend) {
        if (legend.GetModel().GetTableType() == 1)
            selectedKeys = legend.GetModel().GetSelectedItems();
        else
            if (legend.GetModel().GetTableType() == 0)
                selectedSEs = legend.GetModel().GetSelectedItems();
            else
                selectedUrls = legend.GetModel().GetSelectedItems();
        reportHost.addAction(this);
    }
	
    /**
     * The shared comparator's column is set before each sort.
     */
    private void sortRows(ArrayList rows, int columnIndex){
        rowComparator.sortColumn = columnIndex;
        Collections.sort(rows, rowComparator);
    }
	
    /**
     * The sort column equals a table type: 0 compares search engine names, 1 query names and 2
     * display URLs, using String.compareTo. Null arguments, null names or an unset column compare
     * as equal.
     */
    private class RowComparator
        implements Comparator {
		
        private int sortColumn = -1;
		
        public int compare(Object o1, Object o2) {
        	
            if (o1==null || o2==null || sortColumn == -1)
                return 0;
			
            ProjectStorage.SEKeywordUrlDay day1 = (ProjectStorage.SEKeywordUrlDay)o1;
            ProjectStorage.SEKeywordUrlDay day2 = (ProjectStorage.SEKeywordUrlDay)o2;

            if (sortColumn==0) {
                String se1 = getSEName(day1.seId);
                String se2 = getSEName(day2.seId);
				
                if (se1==null || se2==null)
                    return 0;
				
                return se1.compareTo(se2);
            }
			
            if (sortColumn==1) {
				
                String q1 = getQueryName(day1.keywordId);
                String q2 = getQueryName(day2.keywordId);
				
                if (q1==null || q2==null)
                    return 0;
				
                return q1.compareTo(q2);
            }
			
            if (sortColumn==2) {
				
                String url1 = getDomainPageUrl(day1.urlId);
                String url2 = getDomainPageUrl(day2.urlId);
				
                if (url1==null || url2==null)
                    return 0;
				
                return url1.compareTo(url2);
            }
			
            return 0;
        }
    }
}
