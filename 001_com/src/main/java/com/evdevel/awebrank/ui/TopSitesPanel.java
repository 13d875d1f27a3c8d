/*
 * Builds a table of search result rows, one per URL for each search engine keyword and query, with
 * a trend chart and a URL colour for each row, and serves it through a Swing table model. The
 * TopSitesTableModel constructor does the work: it walks every keyword and query pair that has
 * stored results, fills the panel's rows and charts, and sorts the rows with SiteRowComparator.
 * The sort order is packed into the single integer sortState as base-12 digits, one per sort
 * level, and the comparator decodes these on every comparison. refresh rebuilds rows and charts
 * the same way and then tells the existing model that its data changed.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.listeners.QueryDatabase;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.jfree.chart.JFreeChart;

import com.evdevel.util.LocalizedStrings;

/*
 *  	Panel used to display the top position sites of each query
 *  for the selected search engines
 */

public class TopSitesPanel extends AbstractProjectRefresher {

    /**
     * Loaded from the user interface bundle in the constructor, and used for the localized column
     * headers.
     */
    private final ResourceBundle resources;

    private final Logger logger;

    private static final String COLUMN_WIDTH_KEY = "TopSites.ColumnWidth";

    /**
     * Parallel to COLUMN_CLASSES: index i holds the header key of table column i, and
     * COLUMN_CLASSES[i] holds its value type.
     */
    private static final String[] COLUMN_KEYS
            = { "ts.se", "ts.query", "ts.pos", "ts.url", "ts.chart", "ts.color" };

    private static final Class[] COLUMN_CLASSES = { String.class, String.class,
            Integer.class, String.class, JFreeChart.class, Color.class };

    private static final int COLUMN_COUNT = COLUMN_KEYS.length; // = 6

    //	Radix of the sort state: one digit value per column
    //	plus one per reversed column
    private static final int STATE_RADIX = 2 * COLUMN_KEYS.length; // = 12

    //	Number of columns used for sorting
    private static final int SORT_LEVELS = 3;

    private static final String SORT_COLUMN_KEY = "TopSites.SortByColumn";

    //	Code for current number and order of sorted columns:
    //	Stored as a number in radix STATE_RADIX: 1st col is lowest digit,
    //	2nd col is next highest etc.
    //	A digit of COLUMN_COUNT or more indicates a reversed column
    private int sortState = 0
            + 0 * STATE_RADIX * STATE_RADIX
            + 0 * STATE_RADIX;

    //	Flag that primary data has changed
    private boolean dirty;

    //	Sites to display one row per site
    private ArrayList rows;

    /**
     * Created once in the constructor. refresh keeps this instance and only fires a change event
     * on it.
     */
    private TopSitesTableModel tableModel;

    private JTable table;

    private final Project project;

    private final QueryDatabase searchResults;

    /**
     * Maps keyword + space + query name to that pair's trend chart. The map is created lazily,
     * with the first pair that has results.
     */
    private HashMap charts = null;

    private final ArrayList keywords;

    private final ArrayList queries;

    private final ArrayList selectedSites;

    /**
     * Construct panel using given data
     *
     * @param project       Project providing search engines and URL colors
     * @param searchResults Data: contains stored results for each search engine and query
     * @param configuration Not used; the user interface bundle is loaded instead
     * @param logger        Service: used to record any exceptions
     * @param keywords      List of search engines to be shown in reports
     * @param queries       List of queries to be compared in reports
     * @param selectedSites List of URLs passed to the trend charts
     */
    public TopSitesPanel
            (Project project, QueryDatabase searchResults,
             ResourceBundle configuration, Logger logger,
             ArrayList keywords,
             ArrayList queries, ArrayList selectedSites
            ) {
        this.project = project;
        this.searchResults = searchResults;
        this.searchResults.addListener(this);

        // The configuration argument is ignored; headers come from this bundle.
        resources
                = ResourceBundle.getBundle("com.evdevel.awebrank.ui.UserInterface");
        this.logger = logger;
        this.keywords = keywords;
        this.queries = queries;
        this.selectedSites = selectedSites;

        // Building the model already fills rows and charts, so the table has data right after
        // construction.
        this.tableModel = new TopSitesTableModel
                (this, keywords, queries, selectedSites);

    }

    /**
     * Switches between a column index and its reversed code: 2 becomes 8, and 8 becomes 2.
     */
    private int mirrorColumn(int column) {
        return column < COLUMN_COUNT
                ? column + COLUMN_COUNT
                : column - COLUMN_COUNT;
    }

    /**
     * Returns STATE_RADIX raised to level, which is 1, 12 and 144 for levels 0 to 2.
     */
    private int columnBasePower(int level) {
        int result = 1;
        for (int k = 0; k < level; k++) result *= STATE_RADIX;
        return result;
    }

    /**
     * Returns the digit of value at the given level, computed as a remainder without %. For 44 =
     * 3*12 + 8, level 0 gives 44 - 12*3 = 8, and level 1 gives 3.
     */
    private int digitAt(int value, int level) {
        int quotient = value / columnBasePower(level);
        return quotient - STATE_RADIX * (quotient / STATE_RADIX);
    }

    private int lowestDigit(int state) {
        return digitAt(state, 0);
    }

    /**
     * Folds a reversed code back to a plain column, so 8 gives 2.
     */
    private int visibleColumn(int state) {
        int column = lowestDigit(state);
        return column < COLUMN_COUNT ? column : column - COLUMN_COUNT;
    }

    /**
     * Flips the primary sort direction by moving its digit to the mirror code. A state of 529 with
     * lowest digit 1 gains 6 and becomes 535, which sorts by query in reverse.
     */
    private void cycleSortColumn() {
        int column = lowestDigit(sortState);
        int mirrored = mirrorColumn(column);
        sortState += mirrored - column;
    }

    /**
     * Makes column the primary sort key, shifts the older keys up one level and drops the third.
     * From 44 (digits 8, 3), pushing 1 gives 44*12 + 1 = 529 (digits 1, 8, 3).
     */
    private void pushSortColumn(int column) {
        int base = columnBasePower(SORT_LEVELS - 1);
        sortState = (sortState - base * (sortState / base)) // remove high order digit
                *STATE_RADIX + column;
    }

    private void markClean() {
        dirty = false;
    }

    /*
        Table data access
    */

    public TableModel getTableModel() {
        return tableModel;
    }

    protected void refresh() {
        markClean();
        // Rebuilds the panel's rows and charts from the current search results.
        new TopSitesTableModel(this, keywords, queries, selectedSites);
        // The event is fired on the kept model, which reads the rows and charts just replaced by
        // the throwaway model built above, so the table rereads the new data.
        tableModel.fireTableChanged
                (new TableModelEvent(tableModel));
    }

/*
	Inner classes
*/

    class SiteRow {
        /**
         * Zero-based rank of the URL in the stored result list; the table shows this value plus
         * one.
         */
        public int position;
        public String url;
        public String engine;
        public String queryName;

        public SiteRow(String engine, String queryName,
                       int position, String url) {
            this.engine = engine;
            this.queryName = queryName;
            this.position = position;
            this.url = url;
        }
    }

    /**
     * Compares rows by up to SORT_LEVELS columns taken from sortState, with the primary key in the
     * lowest digit; a later level decides only when all earlier ones tie. With the initial state 0
     * every level is column 0, so rows sort by engine only. Ties keep their build order, since
     * Collections.sort is stable.
     */
    class SiteRowComparator implements Comparator {
        public int compare(Object a, Object b) {
            for (int level = 0; level < SORT_LEVELS; level++) {
                int column = digitAt(sortState, level);
                // Codes of COLUMN_COUNT or more are reversed columns. For example, code 8 compares
                // by position and negates the result.
                int result = column < COLUMN_COUNT
                        ? compareColumn(a, b, column)
                        : - compareColumn(a, b, mirrorColumn(column));
                if (result != 0) return result;
            }
            return 0;
        }

        public int compareColumn(Object x, Object y, int index) {
            SiteRow xRow = (SiteRow) x;
            SiteRow yRow = (SiteRow) y;
            // Identical or null rows are settled before the field switch, and a null row sorts
            // first.
            if (xRow == yRow) return 0;
            if (xRow == null) return -1;
            if (yRow == null) return 1;
            switch (index) {
                case 0:
                    return xRow.engine.compareTo(yRow.engine);
                case 1:
                    return xRow.queryName.compareTo(yRow.queryName);
                case 2:
                    // A lower rank sorts first.
                    return xRow.position - yRow.position;
                case 3:
                    return xRow.url.compareTo(yRow.url);
                default:
                    //	Columns for which no sorting is possible
                    return 0;
            }
        }

    }


    /*
Inner classes
*/

    static class TopSitesTableModel extends AbstractTableModel {

        private final TopSitesPanel panel;


        /**
         * Fills the panel's rows and charts instead of holding data of its own; getRowCount and
         * getValueAt read that data back through panel.
         */
        TopSitesTableModel(TopSitesPanel panel,
                           ArrayList keywords,
                           ArrayList queries, ArrayList urls) {
            this.panel = panel;
            panel.rows = new ArrayList();
            try {
                Iterator keywordIterator = keywords.iterator();
                while (keywordIterator.hasNext()) {
                    panel.keyword = (String) keywordIterator.next();
                    Iterator queryIterator = queries.iterator();
                    while (queryIterator.hasNext()) {
                        panel.query = (Query) queryIterator.next();
                        long[] timestamps = panel.searchResults.getLatestTimestamps
                                (panel.keyword, panel.query);
                        // Only pairs whose first latest timestamp is positive have results to
                        // show. Other pairs add no rows and no chart.
                        if (timestamps[0] > 0) {
                            ArrayList positions = panel.searchResults.readUrls
                                    (panel.keyword, panel.query);
                            // Ranks count from 0, in the order in which readUrls returns the URLs.
                            int pos = 0;
                            Iterator positionIterator = positions.iterator();
                            while (positionIterator.hasNext()) {
                                String url = (String) positionIterator.next();
                                SiteRow row = panel.new SiteRow
                                        (panel.keyword, panel.query.GetName(), pos++, url);
                                panel.rows.add(row);
                            }
                            // Uses the same key format that getValueAt builds for column 4, so
                            // each row finds the chart of its keyword and query.
                            String key = panel.keyword
                                    + " " + panel.query.GetName();
                            if (panel.charts == null)
                                panel.charts = new HashMap();
                            panel.charts.put (key, new TrendChart
                                    (panel.project, panel.searchResults,
                                            panel.keyword, panel.query, urls)
                                    .getChart()
                            );
                        }
                    }// end while queries
                }
                // Sorted once here, using the sortState that is current at build time.
                if (panel.rows != null)
                    Collections.sort(panel.rows, panel.new SiteRowComparator());
            } catch (FileNotFoundException x) {
                // A read failure is logged at INFO and ends the walk. Rows already added are kept,
                // but they are left unsorted.
                panel.logger.log(Level.INFO,
                        "Cannot read from database", x);
            }
        }


        /*
            TableModel methods
        */

        public int getColumnCount() {
            return COLUMN_KEYS.length;
        }

        public int getRowCount() {
            if (panel.rows == null) return 0;
            return panel.rows.size();
        }

        public String getColumnName(int column) {
            // The header text is the localized string for the column's key.
            return LocalizedStrings.format(panel.resources, COLUMN_KEYS[column]);
        }


        public Class getColumnClass(int column) {
            return COLUMN_CLASSES[column];
        }


        public Object getValueAt(int row, int column) {
            if (panel.rows == null) return null;
            SiteRow siteRow = (SiteRow) panel.rows.get(row);
            switch (column) {
                case 0:
                    String keyword = siteRow.engine;
                    // Column 0 shows the engine's display name, looked up through the project's
                    // search engine manager, rather than the stored keyword. Sorting still uses
                    // the keyword.
                    return panel.project.GetSearchEngineManager()
                            .getSearchEngine
                                    (keyword).GetDisplayName(keyword);
                case 1:
                    return siteRow.queryName;
                case 2:
                    // Shown one-based, so a stored rank of 0 appears as 1.
                    return new Integer(siteRow.position + 1);
                case 3:
                    return siteRow.url;
                case 4:
                    String key = siteRow.engine
                            + " " + siteRow.queryName;
                    // charts is non-null here, because every row was added together with a chart
                    // for its pair.
                    return (JFreeChart) panel.charts.get(key);
                case 5:
                    // The project supplies the URL colour for the Color column.
                    return panel.project.GetURLColor(siteRow.url);
                default:
                    return null;
            }
        }

    }


}
