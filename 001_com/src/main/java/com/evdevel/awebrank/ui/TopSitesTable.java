/*
 * Builds a Swing table model that turns a four-column source model (column name, query, URL,
 * position) into one row per project URL and query pair, with one position column for each name in
 * the sorted column name list. The constructor and refresh both run the SitesTableModel
 * constructor, which rebuilds the rows list and rowsByKey map on the outer object. The model
 * handed out by getModel reads those same fields, so it shows the new data once refresh fires a
 * table-changed event. Row order comes from sortState, an integer packing up to three base-radix
 * digits that RowComparator reads as primary, secondary and tertiary sort keys.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class TopSitesTable extends AbstractProjectRefresher {
    /**
     * Loaded from the fixed UserInterface bundle name in the constructor; the argBundle parameter
     * is not stored.
     */
    private final ResourceBundle bundle;

    private final Logger logger;

    private static final String columnWidthKey = "TopSites.ColumnWidth";

    private static final String[] columnKeys = {"ts.url", "ts.query"};

    private static final Class[] columnClasses = {String.class, String.class};

    private static final int columnCount = columnKeys.length;

    /**
     * Each sort digit ranges from 0 to radix-1: 0 and 1 sort ascending by URL or query, and 2 and
     * 3 sort descending by the column two below, so radix is 4 here.
     */
    private static final int radix = 2 * columnKeys.length;
    /**
     * Number of digits packed in sortState, and so the number of sort keys RowComparator tries in
     * turn.
     */
    private static final int sortDepth = 3;

    private static final String sortColumnKey = "TopSites.SortByColumn";

    /**
     * All three digits are 0, so rows start sorted ascending by URL at every level.
     */
    private int sortState = 0 * radix * radix + 0 * radix + 0;

    private static final String notFoundKey = "cr.nf";

    private Project project;

    private boolean needsRefresh;

    private ArrayList rows;
    private SitesTableModel model;
    private TableModel sourceModel;

    private ArrayList columnNames;
    private ArrayList projectUrls;

    /**
     * Maps "shortUrl query" keys to SiteRow objects; it is set to null before each rebuild so the
     * model constructor starts from an empty map.
     */
    private HashMap rowsByKey = null;

    /**
     * The column name list is sorted in place, which reorders the caller's list; model columns
     * after the first two follow that sorted order. Building the model here fills rows at once.
     */
    public TopSitesTable(Project argProjecdt, TableModel argSourceModel, ResourceBundle argBundle, Logger argLogger, ArrayList aColumnNames, ArrayList argProjectUrls) {
        this.project = argProjecdt;

        bundle = ResourceBundle.getBundle("com.evdevel.awebrank.ui.UserInterface");
        logger = argLogger;
        sourceModel = argSourceModel;
        columnNames = aColumnNames;
        projectUrls = argProjectUrls;
        Collections.sort(columnNames);

        model = new SitesTableModel(this);
    }

    /**
     * Toggles the direction of a sort digit: 1 (query ascending) becomes 3 (query descending), and
     * 3 becomes 1 again.
     */
    private int rotateColumn(int aSortState) {
        if (aSortState < columnCount) {
            return aSortState + columnCount;
        } else {
            return aSortState - columnCount;
        }
    }

    /**
     * Returns radix to the power a by repeated multiplication; with radix 4, radixPower(2) is 16.
     */
    private int radixPower(int a) {
        int aRadixPower = 1;
        for (int i = 0; i < a; i++) {
            aRadixPower *= radix;
        }
        return aRadixPower;
    }

    /**
     * Extracts the digit at position pos as (sortState / radix^pos) mod radix. For sortState 39
     * with radix 4, positions 0, 1 and 2 give 3, 1 and 2.
     */
    private int digitOf(int sortState, int pos) {
        int d = sortState / radixPower(pos);
        return d - radix * (d / radix);
    }

    private int lowestDigit(int sortState) {
        return digitOf(sortState, 0);
    }

    /**
     * Reads the lowest digit of its argument and folds a descending digit back to its column
     * index, so 3 gives 1.
     */
    private int sortColumnAt(int pos) {
        int k = lowestDigit(pos);
        if (k < columnCount) {
            return k;
        }
        return k - columnCount;
    }

    /**
     * Flips the direction of the primary sort key only; from 39, the lowest digit 3 becomes 1,
     * giving 37.
     */
    private void advanceSortKey() {
        int k = lowestDigit(sortState);
        sortState += rotateColumn(k) - k;
    }

    /**
     * Makes k the new primary key: the top digit is dropped, the others move one position up and k
     * fills position 0. With 39 and k = 0, 39 mod 16 is 7, and 7 * 4 + 0 gives 28, whose digits
     * from position 0 are 0, 3, 1.
     */
    private void pushSortDigit(int k) {
        int top = radixPower(sortDepth - 1);
        sortState = (sortState - top * (sortState / top)) * radix + k;
    }

    private void markClean() {
        needsRefresh = false;
    }

    public TableModel getModel() {
        return model;
    }

    protected void refresh() {
        markClean();

        // Rebuilding a model fills rows again from the source model; the shown model reads them.
        rowsByKey = null;
        new SitesTableModel(this);

        // Firing on the existing model makes attached tables re-read the row count and values from
        // the refreshed rows list.
        model.fireTableChanged(new TableModelEvent(model));
    }

    /**
     * Table model whose constructor does the grouping work and whose getters read the outer
     * object's rows and columnNames, so any instance shows the current data.
     */
    static class SitesTableModel extends AbstractTableModel {
        private final TopSitesTable outer;

        SitesTableModel(TopSitesTable a) {
            outer = a;

            // The rows list is replaced rather than cleared, so every model of this outer object
            // reads the new list from here on.
            outer.rows = new ArrayList();

            ArrayList rowKeys = new ArrayList();

            int sourceRowCount = outer.sourceModel.getRowCount();
            for (int i = 0; i < sourceRowCount; i++) {
                // Source columns are read by fixed index: 0 is the result column name, 1 the
                // query, 2 the found URL and 3 the position.
                String columnName = (String)outer.sourceModel.getValueAt(i, 0);
                String query = (String)outer.sourceModel.getValueAt(i, 1);
                String url = (String)outer.sourceModel.getValueAt(i, 2);
                Object cellValue = outer.sourceModel.getValueAt(i, 3);
                Integer position = null;

                // Only a cell whose class is exactly Integer counts as a position; any other value
                // is stored as -1, which getValueAt shows as the not-found text.
                if (cellValue.getClass() == (integerClass == null ?
                    (integerClass = classForName("java.lang.Integer")) : integerClass))
                {
                    position = (Integer)cellValue;
                } else {
                    position = new Integer(-1);
                }

                // A source row is tested against every project URL, so one row can feed several
                // site rows when more than one project URL is a prefix of its URL.
                for (Iterator projectUrlsIterator = outer.projectUrls.iterator();
                    projectUrlsIterator.hasNext();)
                {
                    com.evdevel.awebrank.project.ProjectUrl projectUrl =
                        (com.evdevel.awebrank.project.ProjectUrl)projectUrlsIterator.next();

                    String protocol = outer.project.GetURLProtocol(projectUrl.getName());
                    // The protocol prefix returned by the project is cut from the URL name. The
                    // remainder is both the row's URL column and the prefix the found URL must
                    // start with, ignoring case.
                    String shortUrl = projectUrl.getName().substring(protocol.length());

                    // Rows are keyed by short URL and query, so results for the same pair under
                    // different column names merge into one row.
                    String rowKey = shortUrl + " " + query;

                    if (!url.toLowerCase().startsWith(shortUrl.toLowerCase())) {
                        continue;
                    }

                    if (outer.rowsByKey == null) {
                        outer.rowsByKey = new HashMap();
                    }

                    Object foundObject = outer.rowsByKey.get(rowKey);
                    if (foundObject != null) {
                        // keep the best (lowest non-negative) position per column
                        SiteRow siteRow = (SiteRow)foundObject;
                        // Worked cases: stored 7 and new 3 keep 3; stored -1 and new 5 keep 5;
                        // stored 3 and new -1 keep 3, because a negative new position changes
                        // nothing. A column seen for the first time takes the new value, even when
                        // it is -1.
                        Integer indexValue = (Integer)(siteRow.valuesByColumn.get(columnName));
                        if (indexValue == null) {
                            siteRow.valuesByColumn.put(columnName, position);
                        } else {
                            if (position.intValue() >= 0) {
                                if (indexValue.intValue() < 0) {
                                    siteRow.valuesByColumn.put(columnName, position);
                                } else {
                                    if (indexValue.intValue() > position.intValue()) {
                                        siteRow.valuesByColumn.put(columnName, position);
                                    } else {
                                        siteRow.valuesByColumn.put(columnName, indexValue);
                                    }
                                }
                            }
                        }
                    } else {
                        SiteRow siteRow = outer.new SiteRow(query, shortUrl);

                        siteRow.valuesByColumn.put(columnName, position);

                        outer.rowsByKey.put(rowKey, siteRow);

                        // rowKeys records first-seen order, so rows are added in the order their
                        // keys were first found, before sorting.
                        rowKeys.add(rowKey);
                    }
                }
            }

            for (Iterator rowsIterator = rowKeys.iterator(); rowsIterator.hasNext();) {
                String key = (String)rowsIterator.next();

                SiteRow siteRow = (SiteRow)outer.rowsByKey.get(key);

                outer.rows.add(siteRow);
            }

            // rows was assigned at the start of the constructor, so the sort always runs;
            // RowComparator reads sortState at compare time.
            if (outer.rows != null) {
                Collections.sort(outer.rows, outer.new RowComparator());
            }
        }

        public int getColumnCount() {
            // Two fixed columns plus one per column name.
            return columnKeys.length + outer.columnNames.size();
        }

        public int getRowCount() {
            if (outer.rows == null) {
                return 0;
            }

            return outer.rows.size();
        }

        public String getColumnName(int column) {
            if (column < 2) { //first two columns are URL, Query
                return LocalizedStrings.getString(outer.bundle, columnKeys[column]);
            } else {
                return (String)outer.columnNames.get(column - 2);
            }
        }

        public Class getColumnClass(int column) {
            if (column < 2) {
                return columnClasses[column];
            } else {
                // Every column after the first two reports String as its class; the Class object
                // is cached lazily in stringClass.
                return (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
            }
        }

        public Object getValueAt(int row, int column) {
            if (outer.rows == null) {
                return null;
            }

            SiteRow siteRow = (SiteRow)outer.rows.get(row);

            if (column < 2) {
                switch (column) {
                    case 0:
                        return siteRow.url;
                    case 1:
                        return siteRow.query;
                }

            } else {
                // The column index minus the two fixed columns selects the name in sorted order. A
                // site with no value for that name gets null, which shows as an empty cell, and a
                // negative stored position shows the localized not-found text.
                String columnName = (String)outer.columnNames.get(column - 2);
                Integer indexValue = (Integer)siteRow.valuesByColumn.get(columnName);
                if (indexValue != null) {
                    if (indexValue.intValue() < 0) {
                        return LocalizedStrings.getString(outer.bundle, notFoundKey);
                    } else {
                        return indexValue;
                    }
                } else {
                    return indexValue;
                }
            }

            return null;
        }
    }

    /**
     * Compares rows key by key, starting at sortState digit position 0, so the lowest digit is the
     * primary key; the first non-zero result decides.
     */
    class RowComparator implements Comparator {

        public int compare(Object a, Object b) {
            for (int i = 0; i < sortDepth; i++) {
                int k = digitOf(sortState, i);

                int c;

                if (k < columnCount) {
                    c = compareField(a, b, k);
                } else {
                    // A digit of columnCount or more means descending, so the comparison of the
                    // rotated column is negated.
                    c = -compareField(a, b, rotateColumn(k));
                }

                if (c != 0) {
                    return c;
                }
            }

            return 0;
        }

        /**
         * Identical references compare equal, and a null row sorts before any non-null row. Column
         * indexes other than 0 and 1 compare as equal.
         */
        public int compareField(Object a, Object b, int column) {
            SiteRow aSiteRow = (SiteRow)a;
            SiteRow bSiteRow = (SiteRow)b;

            if ((aSiteRow == bSiteRow)) {
                return 0;
            }

            if (aSiteRow == null) {
                return -1;
            }

            if (bSiteRow == null) {
                return 1;
            }

            switch (column) {
                case 0:
                    return aSiteRow.url.compareTo(bSiteRow.url);
                case 1:
                    return aSiteRow.query.compareTo(bSiteRow.query);
            }
            return 0;
        }
    }

    /**
     * One output row: the short project URL, the query, and the best position for each result
     * column name.
     */
    class SiteRow {
        public String url;
        public String query;
        public HashMap valuesByColumn = null;

        /**
         * Takes the query first and the URL second.
         */
        public SiteRow(String aQuery, String aUrl) {
            query = aQuery;
            url = aUrl;
            valuesByColumn = new HashMap();
        }
    }

    static Class stringClass;
    static Class integerClass;

    /**
     * Wraps a ClassNotFoundException in a NoClassDefFoundError so callers need not handle a
     * checked exception; the static fields above cache the results lazily.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
