/*
 * Shows an AbstractProxiesTableModel as a sortable tree table and keeps its layout in application
 * storage. The constructor borrows the model's comparator and installs per-class cell renderers, a
 * header renderer and a header click listener. A header click writes the column into that shared
 * comparator, asks the model to sort, refreshes the view, and re-applies the all-expanded or
 * all-collapsed state recorded by the overridden expand and collapse methods. LoadPrefs and
 * SavePrefs read and write the same keys for that state, the sort column and direction, and one
 * width per column. The Set...Key methods must run before them for other keys to be used.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings.ProxyState;
import com.evdevel.util.ProxySettingsGroup;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class ProxiesTreeTable extends JTreeTable {

    /**
     * Base key for column widths; the column index is appended, giving e.g.
     * ProxiesManager.kColumnWidth0 for the first column.
     */
    private String mColumnWidthKey = "ProxiesManager.kColumnWidth";
    private String mComparatorCriteriaKey = "ProxiesManager.kComparatorCriteria";
    private String mComparatorOrderKey = "ProxiesManager.kComparatorOrder";
    private String mExpandedCollapsedTreeKey = "ProxiesManager.kExpandedCollapsedTree";

    private boolean mDefaultExpandedCollapsedTree = true;
    /**
     * True after expandAllNodes and false after CollapseAllNodes; SavePrefs saves it and each
     * header sort re-applies it.
     */
    private boolean mExpandAllNodes;
    /**
     * The same object the model sorts with, so changes made here decide the next sortGroups
     * result.
     */
    private AbstractProxiesTableModel.ProxySortComparator mComparator;
    private AbstractProxiesTableModel mTreeTableModel;

    public ProxiesTreeTable(AbstractProxiesTableModel mtm) {
        this(mtm, new ProxiesTreeNodeRenderer());
    }

    /**
     * Constructor that takes a {@link AbstractProxiesTableModel} as parameter.
     *
     * @param mTreeTableModel a {@link AbstractProxiesTableModel} object
     */
    public ProxiesTreeTable(AbstractProxiesTableModel mTreeTableModel, AbstractProxiesTreeNodeRenderer renderer) {

        super(mTreeTableModel, renderer);

        renderer.SetTable(ProxiesTreeTable.this);
        this.mTreeTableModel = mTreeTableModel;
        mComparator = this.mTreeTableModel.getComparator();

        // The root node is hidden, so the top visible rows are the groups.
        tree.setRootVisible(false);

        // Renderers are chosen by the column classes in columnClasses: Integer, Boolean and String
        // columns share one plain renderer type, and ProxyState gets the state renderer.
        setDefaultRenderer(Integer.class, new TableCellRenderer());
        setDefaultRenderer(Boolean.class, new TableCellRenderer());
        setDefaultRenderer(String.class, new TableCellRenderer());
        setDefaultRenderer(ProxyState.class, new ProxyStateColumnRenderer(this));

        getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
        getTableHeader().addMouseListener(new HeaderClickListener());

        setShowVerticalLines(false);
        setRowHeight(16);
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        getColumnModel().getColumn(0).setPreferredWidth(150);
        AbstractUserInterface.setupTable(ProxiesTreeTable.this);

        // Registering the tree lets the shared tooltip manager show tooltips for tree cells.
        ToolTipManager.sharedInstance().registerComponent(this.getTree());
    }

    /**
     * The key setters only affect LoadPrefs and SavePrefs calls made after them.
     */
    public void SetColumnWidthKey(String _key) {
        mColumnWidthKey = _key;
    }

    public void SetComparatorCriteriaKey(String _key) {
        mComparatorCriteriaKey = _key;
    }

    public void SetComparatorOrderKey(String _key) {
        mComparatorOrderKey = _key;
    }

    public void SetExpandedCollapsedTreeKey(String _key) {
        mExpandedCollapsedTreeKey = _key;
    }

    public void LoadPrefs() {

        // Defaults to expanded when nothing is stored.
        mExpandAllNodes = AbstractApplication.GetApplicationStorage().getBoolean(mExpandedCollapsedTreeKey, mDefaultExpandedCollapsedTree);
        if (!mExpandAllNodes) {
            CollapseAllNodes();
        } else {
            expandAllNodes();
        }

        boolean isAscending = AbstractApplication.GetApplicationStorage().getBoolean(mComparatorOrderKey, true);
        int sortColumn = AbstractApplication.GetApplicationStorage().getInt(mComparatorCriteriaKey, 0);
        // A stored index outside the visible columns falls back to 0; with the state column hidden
        // there are 5 columns, so a stored 5 or -1 becomes 0.
        if (sortColumn < 0 || sortColumn >= getColumnCount())
            sortColumn = 0;

        // setSortColumn also moves the old column into previousSortColumn, so a first header click
        // on the loaded column toggles its direction instead of keeping it.
        mComparator.setSortColumn(sortColumn);
        mComparator.setAscending(isAscending);

        TableColumnModel cm = getColumnModel();
        // Column 0 first gets the stored width or 300; the loop below reads the same key again
        // with that value as its default, so 300 is only a fallback.
        cm.getColumn(0).setPreferredWidth(AbstractApplication.GetApplicationStorage().getInt(mColumnWidthKey
                + 0, 300));
        // The loop runs over the model's column count but indexes the view column model, so stored
        // widths follow view position.
        for (int i = 0; i < mTreeTableModel.getColumnCount(); i++) {
            cm.getColumn(i).setPreferredWidth(AbstractApplication.GetApplicationStorage().getInt(mColumnWidthKey + i,
                    cm.getColumn(i).getPreferredWidth()));
        }
    }

    public void SavePrefs() {
        AbstractApplication.GetApplicationStorage().setBoolean(mExpandedCollapsedTreeKey, mExpandAllNodes);
        // Stores the comparator's column and direction under the keys LoadPrefs reads back.
        AbstractApplication.GetApplicationStorage().setInt(mComparatorCriteriaKey, mComparator.getSortColumn());
        AbstractApplication.GetApplicationStorage().setBoolean(mComparatorOrderKey, mComparator.isAscending());

        int sz = mTreeTableModel.getColumnCount();
        TableColumnModel cm = getColumnModel();
        // One width per column, under mColumnWidthKey plus the index, matching LoadPrefs.
        for (int i = 0; i < sz; i++) {
            AbstractApplication.GetApplicationStorage().setInt(mColumnWidthKey + i,
                    cm.getColumn(i).getPreferredWidth());
        }
    }

    @Override
    public void CollapseAllNodes() {
        super.CollapseAllNodes();
        // Recording the state after super lets SavePrefs and the header listener restore it later.
        mExpandAllNodes = false;
    }

    @Override
    public void expandAllNodes() {
        super.expandAllNodes();
        mExpandAllNodes = true;
    }


    /**
     * Listener for table header. Sorts by the clicked column; clicking the
     * same column again reverses the sort order.
     */
    protected class HeaderClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            JTableHeader header = (JTableHeader) e.getSource();
            JTable table = header.getTable();
            // Get compatible model index for clicked column.
            int column = table.getColumnModel().getColumnIndexAtX(e.getX());
            int modelColumn = table.convertColumnIndexToModel(column);

            // setSortColumn shifts the old column into previousSortColumn, which lets the check
            // below spot a repeated click. Example: sorted by column 1 ascending, a click on 1
            // gives previous 1 and flips to descending; a click on 3 after that keeps descending,
            // because the direction carries over to the new column.
            mComparator.setSortColumn(modelColumn);

            if (modelColumn == mComparator.getPreviousSortColumn()) {
                // Alternate between order states.
                mComparator.setAscending(!mComparator.isAscending());
            }

            // Repainting the header moves the sort icon to the new column.
            table.getTableHeader().repaint();

            // Only the settings within each group are reordered; the group order stays the same.
            mTreeTableModel.sortGroups();

            // After the refresh, expansion is set again from mExpandAllNodes, so nodes the user
            // opened or closed one by one end up all expanded or all collapsed.
            updateUI();
            if (!mExpandAllNodes)
                CollapseAllNodes();
            else
                expandAllNodes();
        }
    }


    /**
     * Renders the view for table header cell. The sorted column is rendered
     * with an icon showing the sort order.
     */
    protected class TableHeaderRenderer extends DefaultTableCellRenderer {

        public TableHeaderRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {

            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            Font f = header.getFont();
            int modelColumn = table.convertColumnIndexToModel(column);

            // Compare model indexes to see if the arrows should be displayed.
            if (modelColumn != mComparator.getSortColumn()) {
                setIcon(null);
            } else {
                // Ascending shows the OK icon and descending the goto icon; other columns show
                // text only.
                setIcon(mComparator.isAscending() ? AbstractUserInterface.getOkIcon() : AbstractUserInterface.getGotoIcon());
            }

            setFont(f);
            // A null header value gives an empty caption.
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * Draws a ProxyState cell as a waiting caption, an animated progress bar or a status image,
     * reusing one label and one bar for every cell.
     */
    public static class ProxyStateColumnRenderer extends DefaultTableCellRenderer {

        private JLabel mLabel;
        private JProgressBar mProgressBar;
        private JTable mTable;

        public ProxyStateColumnRenderer(JTable _table) {
            super();
            mLabel = new JLabel();
            mTable = _table;
            // A renderer component is never added to the table, so the bar reports itself as
            // displayable and forwards its no-argument repaint to the whole table.
            mProgressBar = new JProgressBar() {
                public boolean isDisplayable() {
                    return true;
                }

                public void repaint() {
                    if (mTable != null)
                        mTable.repaint();
                }
            };
            mProgressBar.setIndeterminate(true);
        }

        @Override
        public Component getTableCellRendererComponent
                (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            mLabel.setOpaque(true);
            // Only view column 5 gets state drawing; any other column falls through to this
            // renderer itself with no text set.
            if (column == ProxiesTableModel.COL_STATE) {
                // color label
                if (!isSelected) {
                    mLabel.setForeground(Color.BLACK);
                    // Even rows use the table background and odd rows the alternate report color,
                    // matching TableCellRenderer.
                    mLabel.setBackground(row % 2 == 0 ? table.getBackground() : ReportHtmlHelper.getAlternateRowColor());
                } else {
                    mLabel.setForeground(table.getSelectionForeground());
                    mLabel.setBackground(table.getSelectionBackground());
                }
                // A null state clears the label, because mLabel keeps the text and icon of the
                // previous cell.
                if (value == null) {
                    mLabel.setText(null);
                    mLabel.setIcon(null);
                    return mLabel;
                }

                ProxyState state = (ProxyState) value;
                if (state.equals(ProxyState.UNSET)) {
                    mLabel.setIcon(null);
                    mLabel.setText(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "progress.report.waiting"));
                    mLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    return mLabel;
                } else if (state.equals(ProxyState.CHECKING)) {
                    // CHECKING returns the indeterminate bar, which does not take the row colors
                    // set above on mLabel.
                    return mProgressBar;
                } else if (state.equals(ProxyState.VALID)) {
                    // Images are loaded through the system class loader on every call; VALID and
                    // INVALID differ only in the image.
                    URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/state-ok.png");

                    mLabel.setText(null);
                    mLabel.setIcon(new ImageIcon(url));
                    mLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    return mLabel;
                } else if (state.equals(ProxyState.INVALID)) {
                    URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/state-not-ok.png");

                    mLabel.setText(null);
                    ImageIcon icon = new ImageIcon(url);
                    mLabel.setIcon(icon);
                    mLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    return mLabel;
                }
            }
            // States other than the four handled here also return this renderer unchanged.
            return this;
        }
    }

    protected static class TableCellRenderer extends DefaultTableCellRenderer {


        public TableCellRenderer() {
            super();
        }

        @Override
        public Component getTableCellRendererComponent
                (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // One instance draws many cells, so text, icon and font are cleared first; otherwise a
            // true Boolean's icon would carry over to the next cell.
            setText(null);
            setIcon(null);
            setFont(null);
            setHorizontalAlignment(JLabel.CENTER);
            if (!isSelected) {
                setForeground(Color.BLACK);
                setBackground(row % 2 == 0 ? table.getBackground() : ReportHtmlHelper.getAlternateRowColor());
            } else {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            // Null gives an empty cell that still has the row colors.
            if (value == null) {
                return this;
            }

            if (value instanceof String) {
                setText((String) value);
            } else if (value instanceof Integer) {
                setText(String.valueOf((Integer) value));
            } else if (value instanceof Boolean) {
                Boolean bValue = (Boolean) value;

                // True shows the OK image with no text, and false leaves the cell blank.
                if (bValue.booleanValue()) {
                    URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/state-ok.png");

                    setText(null);
                    setIcon(new ImageIcon(url));
                }
            }


            return this;
        }
    }

    /**
     * Orders ProxySettingsGroup objects by name, ignoring case; any other type throws a
     * ClassCastException at the cast.
     */
    public static class GroupNameComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            ProxySettingsGroup trg1 = (ProxySettingsGroup) o1;
            ProxySettingsGroup trg2 = (ProxySettingsGroup) o2;

            return trg1.getGroupName().compareToIgnoreCase(trg2.getGroupName());
        }
    }
}
