package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings.ProxyState;

import java.util.Comparator;
import java.util.ResourceBundle;

/**
 * Base model for the proxy tree tables: fixed column layout and a shared sort comparator.
 */
public abstract class AbstractProxiesTableModel extends AbstractTreeTableModel {
    /** The <code>ResourceBundle</code> for localizable resources. */
    private static final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    /**
     * Column 0 is where tree will be.
     */
    public static final int COL_NAME = 0;
    public static final int COL_PORT = 1;
    public static final int COL_USE_PROXY_AUTH = 2;
    public static final int COL_USER = 3;
    public static final int COL_HEADER_NORMAL = 4;
    /**
     * COL_STATE is the last column, so it is the one removed when hideFirstColumn is set.
     */
    public static final int COL_STATE = 5;

    /**
     * Column names.
     */
    public static final String[] columnNames =
            {
                    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "server.login"),
                    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "ftpbook.port"),
                    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "use.pr.auth"),
                    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "ftpbook.user"),
                    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "header.normal"),
                    LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "proxi.state")
            };

    /**
     * Types expected to be returned for each column.
     */
    public static final Class[] columnClasses =
            {
                    TreeTableModel.class,
                    Integer.class,
                    Boolean.class,
                    String.class,
                    Boolean.class,
                    ProxyState.class
            };

    /**
     * Despite its name, this hides the last column, the state column; it is true by default.
     */
    private boolean hideFirstColumn = true;

    public AbstractProxiesTableModel(Object root) {
        super(root);
    }

    /**
     * Every TreeTableModel needs to provide a comparator.
     * @return the comparator used for sorting
     */
    public abstract ProxySortComparator getComparator();

    /**
     * Sorts contained data based on criteria provided by {@link #getComparator()}
     */
    public abstract void sortGroups();

    @Override
    public Object getRoot() {
        return root;
    }

    /*
    * Default implementations of methods from TreeTableModel.
    */
    @Override
    public int getColumnCount() {
        // When set, the last column is not shown.
        if (hideFirstColumn)
            return columnClasses.length - 1;
        else
            return columnClasses.length;
    }

    @Override
    public String getColumnName(int column) {
        // The stored names are already localized strings and are looked up again as keys.
        return LocalizedStrings.getString(bundle, columnNames[column]);
    }

    @Override
    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public void setHideFirstColumn(boolean hideFirstColumn) {
        this.hideFirstColumn = hideFirstColumn;
    }

    boolean isHideFirstColumn() {
        return hideFirstColumn;
    }

    /**
     * A comparator for use in sorting the content of the table. The sorting
     * index is updated from the TableHeader on which a onClick event was called.
     */
    public static abstract class ProxySortComparator implements Comparator {

        /**
         * Order of sort
         */
        protected int ascending = 1;
        /**
         * Sort column index
         */
        protected int sortColumn = -1;
        /**
         * Previous sort column index, used to detect a repeated click on
         * the same column.
         */
        protected int previousSortColumn = -1;

        // Indexes for columns
        public static final int SORT_BY_NAME = 0;
        public static final int SORT_BY_PORT = 1;
        public static final int SORT_BY_AUTH = 2;
        public static final int SORT_BY_USER = 3;
        public static final int SORT_BY_NORMAL_HEADER = 4;

        /**
         * @param isAscending if <code>false</code> – sort in descending order,
         * else – in ascending order
         */
        public void setAscending(boolean isAscending) {
            if (isAscending) {
                ascending = 1;
            } else {
                ascending = -1;
            }
        }

        /**
         * @return if <code>false</code> – sorting in descending order. If
         * <code>true</code> – sorting in ascending order
         */
        public boolean isAscending() {
            if (ascending == 1)
                return true;
            else
                return false;
        }

        /**
         * Sets the sorting column for table
         */
        public void setSortColumn(int sortColumnId) {
            // Remembers the old column so a repeated click on the same header can be detected.
            this.previousSortColumn = this.sortColumn;
            this.sortColumn = sortColumnId;
        }

        /**
         * @return The sorting column for table
         */
        public int getSortColumn() {
            return this.sortColumn;
        }

        /**
         * A utility method needed for proper GUI behavior.
         *
         * @return the previous index
         */
        public int getPreviousSortColumn() {
            return this.previousSortColumn;
        }
    }
}
