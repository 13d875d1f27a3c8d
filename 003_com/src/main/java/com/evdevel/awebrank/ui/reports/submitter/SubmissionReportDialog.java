/*
 * Shows a modal dialog with a sortable, filterable table of the search engines that the project's
 * shared SubmittersPanel marks as submitted and not excluded. The constructor builds the full
 * submitter list once from the registry, filters it with no criteria, sorts it by the
 * last-submission column and wraps it in a table model. Each later filter change reaches
 * RefreshTable through FilterComponent.FilterData, and each header click re-sorts the same model
 * with the shared comparator. The model returns the whole Submitter for every cell, so
 * SECellRenderer decides which field to show from the model column index. Double-clicking a row,
 * or choosing the popup entry, selects that submitter in the shared panel and hides the dialog.
 */
package com.evdevel.awebrank.ui.reports.submitter;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISubmitter;
import com.evdevel.awebrank.submission.Submitter;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SubmissionReportDialog extends EscapeDialog {

    /**
     * Resource keys for the column headers. Their positions must match kSEIndex through
     * kSEComments, and the model's column count is taken from this array's length.
     */
    public static final String[] kColumnName = { "help.index", "cr.se", "report.last.submit", "report.comments" };
    public static final int kSortByColumnDefault = 2;
    /**
     * Passed to setAscending in GetTablePanel, so the table first opens in ascending order of the
     * last-submission column.
     */
    public static final boolean kSortOrder = true;

    private JFrame mParent;

    private JButton mExportCSV;
    private JButton mClose;

    private FilterComponent mFilterPane;
    private JTable mSETable;
    private SubmittersPanel mSubPane;
    private Project mProject;
    private TableData mTableData;

    /**
     * Model column indexes into kColumnName. The comparator, the renderer and the header listener
     * all switch on these values.
     */
    public static final int kSEIndex = 0;
    public final static int kSEName = 1;
    public static final int kLastSubmissionDate = 2;
    public static final int kSEComments = 3;

    /**
     * Unfiltered list, built once in BuildSubmittedSEList. Each filter pass starts again from this
     * list, so clearing the filter text brings back every row.
     */
    private ArrayList mSubmittedSEList;
    /**
     * Holds the model's own internal Vector, not a copy, so it also reflects later header-click
     * sorts without being reassigned.
     */
    private Vector mFilteredSEList;
    private HashtableResultSet mSubmitterDetails;

    /**
     * Shared by the initial sort, RefreshTable and the header listener. HeaderRenderer reads its
     * sort column and direction to place the header icon.
     */
    private SubmitterComparator mComparator;

    private static final ResourceBundle mStrBundle = Application.getResourceBundle();
    public static final String kButtonClose = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.close");
    public static final String kButtonExportCSV = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ses.submit.export");

    private static final String kSubmissionReportTitle = "report.submit";
    private static final String kOpenSESubmitter = "se.submit.open";

    public SubmissionReportDialog(final Project project, final JFrame parent, final HashtableResultSet submitterDetail) {
        super(parent, LocalizedStrings.getString(mStrBundle, kSubmissionReportTitle), true);

        // Details are reloaded before the table is built, because BuildSubmittedSEList asks this
        // panel which engines are excluded or submitted.
        mSubPane = SubmittersPanel.getInstance(project);
        mSubPane.reloadDetails();
        mProject = project;
        mParent = parent;

        mSubmitterDetails = submitterDetail;
        // buttons
        mExportCSV = new JButton(kButtonExportCSV);
        mExportCSV.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                ShowExportDialog();
            }
        });

        mClose = new JButton(kButtonClose);
        mClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                HideDialog();
            }
        });

        final JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // GetPanel builds the table right away, so mSubPane, mProject and mSubmitterDetails must
        // already be set at this point.
        contentPane.add(GetPanel(), BorderLayout.CENTER);

        final JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(mExportCSV);
        buttonPanel.add(mClose);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Passes this dialog as the owner, so the export dialog is tied to the report rather than to
     * the main frame.
     */
    private void ShowExportDialog() {
        (new ExportSubmittedSEsDialog(this, mProject)).ShowDialog();
    }

    /**
     * The filter row is added with horizontal fill and zero weight, while the table gets weight
     * 1.0 in both directions with BOTH fill, so all extra space goes to the table.
     */
    public JPanel GetPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // set top panel
        panel.add(GetTopPanel(), constraints);

        constraints.anchor = GridBagConstraints.WEST;
        CustomScrollPane tablePanel = GetTablePanel();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(tablePanel, constraints);
        tablePanel.setFocusable(true);

        return panel;

    }

    // top panel
    public JPanel GetTopPanel() {
        final JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));

        // get filter panel
        final JPanel searchField = GetFilterPanel();
        // The component is added before the GridBagLayout is installed, so its constraints are
        // registered afterwards by the explicit addLayoutComponent call below.
        topPanel.add(searchField);

        final GridBagLayout layout = new GridBagLayout();
        topPanel.setLayout(layout);

        final GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        layout.addLayoutComponent(searchField, constraints);

        return topPanel;
    }

    /**
     * Creates the pane once and caches it, so repeated calls return the same instance. On Mac the
     * submenus are hidden.
     */
    public JPanel GetFilterPanel() {
        if (mFilterPane != null) {
            return mFilterPane;
        }
        mFilterPane = new FilterComponent(mStrBundle);
        mFilterPane.SetSubMenusVisible(!OsDetector.isMac());

        // The order of criteria matters: name is index 0 and comments is index 1, which the switch
        // in FilterSEList depends on.
        mFilterPane.AddCriteria(LocalizedStrings.getString(mStrBundle, kColumnName[kSEName]), null);
        mFilterPane.AddCriteria(LocalizedStrings.getString(mStrBundle, kColumnName[kSEComments]), null);
        mFilterPane.SetSelectedIndex(0, 0);

        return mFilterPane;
    }

    /**
     * The comparator must be created before the first Sort call. Passing null to FilterSEList
     * keeps every submitter. Column widths are then adjusted from their current width: the index
     * column is narrowed by 100, the name and comment columns are widened by 50, and the date
     * column is left as is.
     */
    public CustomScrollPane GetTablePanel() {
        // set data
        mComparator = new SubmitterComparator();
        mComparator.setSortColumn(kLastSubmissionDate);
        mComparator.setAscending(kSortOrder);

        BuildSubmittedSEList();
        ArrayList list = FilterSEList(null);
        mTableData = new TableData();
        mTableData.SetData(list);
        mTableData.Sort(mComparator);
        mFilteredSEList = mTableData.GetData();

        mSETable = new JTable(mTableData);
        mSETable.setIntercellSpacing(new Dimension(0, 1));
        mSETable.setFocusable(false);
        // Horizontal grid lines are drawn only when alternate row colouring is off, since the
        // coloured stripes already separate the rows.
        mSETable.setShowHorizontalLines(!ReportPreferencesPanel.isUseAlternateColor());
        mSETable.setShowVerticalLines(false);

        mSETable.addMouseListener(new TableMouseListener());

        // getColumnClass returns Submitter.class for every column, so this one renderer paints all
        // the cells.
        mSETable.setDefaultRenderer(Submitter.class, new SECellRenderer());

        final JTableHeader header = mSETable.getTableHeader();
        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new ColumnSortListener());

        final int numColumns = header.getColumnModel().getColumnCount();

        for (int i = 0; i < numColumns; i++) {
            final TableColumn column = header.getColumnModel().getColumn(i);
            int preferredWidth = column.getWidth();
            if (i == kSEIndex) {
                preferredWidth -= 100;
            } else if (i == kSEName  || i == kSEComments) {
                preferredWidth += 50;
            }
            column.setPreferredWidth(preferredWidth);
        }

        return new CustomScrollPane(mSETable);
    }

    /**
     * Uses a fixed 600 by 500 size, centred on the parent frame given to the constructor.
     */
    public void ShowDialog() {
        setSize(600, 500);
        setLocationRelativeTo(mParent);
        setVisible(true);
    }

    public void HideDialog() {
        setVisible(false);
    }

    /**
     * A row of -1 means nothing is selected, as getSelectedRow returns after a double-click on an
     * empty area. The row index is looked up in the model's current sorted and filtered order.
     */
    private void OpenSESubmitter(final int row) {
        if (row == -1) {
            return;
        }

        final Submitter se = (Submitter) ((TableData) mSETable.getModel()).GetRow(row);
        mSubPane.selectSubmitter(se);
        HideDialog();
    }

    /**
     * With a null component or empty filter text, every submitter is kept. Otherwise the display
     * name (criterion 0) or the saved comments (criterion 1) are lowercased and checked by
     * FilterMatcher against the pane. Any other criterion index drops every row. For example,
     * choosing criterion 1 keeps only submitters whose comments match. The result keeps the order
     * of mSubmittedSEList, and sorting happens afterwards.
     */
    private ArrayList FilterSEList(final FilterComponent comp) {

        boolean addNode;
        final ArrayList list = new ArrayList();

        String filterText = "";
        int columnIndex = 0;

        if (comp != null) {
            filterText = comp.GetFilterText();
            columnIndex = comp.GetSelectedCriteria();
        }

        for (Iterator iter = mSubmittedSEList.iterator(); iter.hasNext();) {
            final Submitter se = (Submitter) iter.next();
            if (filterText == null || filterText.length() == 0) {
                addNode = true;
            } else {
                addNode = false;
                filterText = filterText.toLowerCase();

                // criteria indexes follow the order in which they were added to the filter pane
                switch (columnIndex) {
                case 0:
                    final String SEName = se.getDisplayName().toLowerCase();
                    addNode = FilterMatcher.matchesExtendedPane(comp, SEName);
                    break;

                case 1:
                    final String comment = se.getSavedDetails().toLowerCase();
                    addNode = FilterMatcher.matchesExtendedPane(comp, comment);
                    break;

                default:
                    addNode = false;
                    break;
                }
            }

            if (addNode) {
                list.add(se);
            }
        }

        return list;
    }

    // filter search engines and update table
    private void RefreshTable() {
        ArrayList filteredSEList = FilterSEList(mFilterPane);
        mTableData.SetData(filteredSEList);
        mTableData.Sort(mComparator);
        mTableData.fireTableDataChanged();
        mFilteredSEList = mTableData.GetData();
    }

    /**
     * Goes through every sub-engine name in the registry. A name is skipped if its engine is not
     * an ISubmitter, if the panel excludes it, or if it is not marked as submitted. A
     * MissingSearchEngineException skips only that name, and building the rest of the list
     * continues.
     */
    private void BuildSubmittedSEList() {
        mSubmittedSEList = new ArrayList();
        final SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        Collection subNames = registry.getSubEngineNames();
        for (Iterator iter = subNames.iterator(); iter.hasNext();) {
            final String name = (String) iter.next();
            Object probe = registry.getEngineBySubName(name);
            if (!(probe instanceof ISubmitter)) {
                continue;
            }
            if (mSubPane.isExcludedEngine(name) || !mSubPane.isSubmitted(name)) {
                continue;
            }
            try {
                Submitter se = new Submitter(name, mProject, mSubmitterDetails);
                mSubmittedSEList.add(se);

            } catch (Submitter.MissingSearchEngineException e) {
                continue;
            }
        }

    }

    /**
     * Returns the model's live Vector, so later sorts and refreshes show up in what the caller
     * holds.
     */
    public Vector GetFilteredSEList() {
        return mFilteredSEList;
    }

    // **********************************************
    // **                table data                **
    // **********************************************
    class TableData extends AbstractTableModel {

        /**
         * The rows currently shown, in display order. This Vector instance is never replaced, only
         * cleared and refilled.
         */
        private Vector mSEFilteredList;

        public TableData() {
            mSEFilteredList = new Vector();
        }

        /**
         * Copies the elements in, so later changes to the caller's list do not affect the model.
         * It does not fire a change event; RefreshTable does that.
         */
        public void SetData(final ArrayList list) {
            mSEFilteredList.clear();
            mSEFilteredList.addAll(list);
        }

        public Vector GetData() {
            return mSEFilteredList;
        }

        /**
         * Returns null for an index outside the current rows, instead of throwing.
         */
        public Object GetRow(final int rowIndex) {
            if (rowIndex >= 0 && rowIndex < mSEFilteredList.size()) {
                return mSEFilteredList.get(rowIndex);
            } else {
                return null;
            }
        }

        /**
         * Sorts in place without notifying the table. Every caller fires fireTableDataChanged
         * itself, or fires nothing while the table is still being built.
         */
        public void Sort(final Comparator c) {
            Collections.sort(mSEFilteredList, c);
        }

        public int getColumnCount() {
            return kColumnName.length;
        }

        public int getRowCount() {
            return mSEFilteredList.size();
        }

        @Override
        public String getColumnName(final int columnIndex) {
            return LocalizedStrings.getString(mStrBundle, kColumnName[columnIndex]);
        }

        @Override
        public Class getColumnClass(final int columnIndex) {
            return Submitter.class;
        }

        /**
         * The column index is ignored. Each cell holds the whole Submitter, and the renderer
         * chooses which field to show.
         */
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            if (rowIndex >= 0 && rowIndex < mSEFilteredList.size()) {
                final Submitter se = (Submitter) mSEFilteredList.get(rowIndex);
                if (se == null) {
                    return null;
                }
                return se;
            } else {
                return null;
            }
        }
    }

    /**
     * Null entries sort first when ascending and last when descending. The date column compares
     * getPosition values: positions 3 and 7 give -1 ascending, so 3 comes first, and +1
     * descending. An unknown column gives 0, and because Collections.sort is stable the existing
     * order is kept.
     */
    class SubmitterComparator extends ColumnComparator {

        @Override
        public int compareByColumn(final Object o1, final Object o2, final int column, final boolean ascending) {
            int compResult = 0;
            final Submitter se1 = (Submitter) o1, se2 = (Submitter) o2;
            if (se1 == se2) {
                return 0;
            }
            if (se1 == null) {
                return ascending ? -1 : 1;
            }
            if (se2 == null) {
                return ascending ? 1 : -1;
            }
            switch (column) {
            case kSEName:
                compResult = se1.getDisplayName().compareToIgnoreCase(se2.getDisplayName());
                break;

            case kSEComments:
                compResult = se1.getSavedDetails().compareToIgnoreCase(se2.getSavedDetails());

                break;

            case kLastSubmissionDate:
                int days1 = se1.getPosition();
                int days2 = se2.getPosition();
                compResult = days1 < days2 ? -1 : (days1 > days2 ? 1 : 0);
                break;

            default:
                break;
            }
            return ascending ? compResult : -compResult;
        }
    }

    /**
     * ExtendedFilterPane calls FilterData when the filter changes, and this redirects it to
     * RefreshTable on the enclosing dialog.
     */
    class FilterComponent extends ExtendedFilterPane {
        public FilterComponent(final ResourceBundle strBundle) {
            super(strBundle);
        }

        @Override
        public void FilterData() {
            RefreshTable();
        }
    }

    // **********************************************
    // **              column sorting              **
    // **********************************************
    class ColumnSortListener extends MouseAdapter {
        /**
         * The click's x position is mapped to a view column and then to a model column, so
         * reordered columns still sort by the correct field. A click past the last column gives -1
         * and is ignored. The index column is never sortable because its numbers are only row
         * positions. The header is repainted so the sort icon moves to the new column.
         */
        @Override
        public void mouseClicked(final MouseEvent e) {
            final TableColumnModel colModel = mSETable.getColumnModel();
            final int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
            final int modelIndex = mSETable.convertColumnIndexToModel(columnModelIndex);

            if (e.getClickCount() < 1 || modelIndex == -1 || modelIndex == kSEIndex) {
                return;
            }

            if (mTableData == null) {
                return;
            }

            mComparator.setSortColumn(modelIndex);
            mSETable.getTableHeader().repaint();
            mTableData.Sort(mComparator);
            mTableData.fireTableDataChanged();
        }
    }

    // **********************************************
    // **               open Submitter             **
    // **********************************************
    private class OpenSESubmitter extends AbstractAction {

        /**
         * The row is fixed when the popup is built, so the action opens that row even if the
         * selection changes before it runs.
         */
        private int mRow;

        public OpenSESubmitter(final int row) {
            super();
            putValue(NAME, LocalizedStrings.getString(mStrBundle, kOpenSESubmitter));
            mRow = row;
        }

        public void actionPerformed(final ActionEvent evt) {
            SubmissionReportDialog.this.OpenSESubmitter(mRow);
        }
    }

    /**
     * The popup trigger is checked on both press and release, because platforms differ in which of
     * the two events carries it. When more than one row is selected, no popup is shown. Otherwise
     * the row under the pointer is selected first, so the highlight matches the row the menu acts
     * on.
     */
    class TableMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(final MouseEvent e) {
            handlePopupTrigger(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            handlePopupTrigger(e);
        }

        private void handlePopupTrigger(final MouseEvent e) {
            if (e.isPopupTrigger()) {
                if (mSETable.getSelectedRowCount() > 1) {
                    return;
                }
                final int row = mSETable.rowAtPoint(e.getPoint());
                mSETable.changeSelection(row, 0, false, false);
                if (row == -1) {
                    return;
                }

                final JPopupMenu menu = new JPopupMenu();
                menu.add(new OpenSESubmitter(row));
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        /**
         * A double-click opens the selected row, and OpenSESubmitter returns early if
         * getSelectedRow reports -1.
         */
        @Override
        public void mouseClicked(final MouseEvent e) {
            if (e.getSource() == mSETable) {
                if (e.getClickCount() > 1) {
                    OpenSESubmitter(mSETable.getSelectedRow());
                }
            }
        }
    }

    // **********************************************
    // **               Indicators                 **
    // **********************************************
    class HeaderRenderer extends DefaultTableCellRenderer {

        /**
         * Centres the header text and places it to the left of the icon. Only the model column
         * that mComparator sorts by gets an icon: the goto icon when ascending, the ok icon
         * otherwise.
         */
        public HeaderRenderer() {
            setHorizontalAlignment(JLabel.CENTER);
            setHorizontalTextPosition(JLabel.LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
            final int column) {
            final JTableHeader header = table.getTableHeader();

            setForeground(header.getForeground());
            setBackground(header.getBackground());

            final Font f = header.getFont();

            final int actualColumn = table.convertColumnIndexToModel(column);
            if (actualColumn != mComparator.getSortColumn()) {
                setIcon(null);
            } else {
                setIcon(mComparator.isAscending() ? UserInterface.getGotoIcon() : UserInterface.getOkIcon());
            }

            setFont(f);

            setText(value == null ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    // **********************************************
    // **             table cell renderer          **
    // **********************************************
    public class SECellRenderer extends DefaultTableCellRenderer {

        /**
         * One renderer instance paints every cell, so each branch resets the alignment, icon,
         * tooltip and colours. Otherwise values from one cell would carry over to the next. The
         * index column shows the view row plus one, so the third visible row shows 3. The date
         * column shows getJulianDay, although sorting uses getPosition. With alternate colouring,
         * even rows are white and odd rows use the alternate colour.
         */
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row,
            final int column) {
            final int columnModel = mSETable.convertColumnIndexToModel(column);

            final Submitter se = (Submitter) value;
            if (se == null) {
                setText(null);
                setIcon(null);
                return this;
            }

            if (columnModel == kSEIndex) {
                setHorizontalAlignment(CENTER);
            } else {
                setHorizontalAlignment(LEFT);
            }


            // Only the name column gets the submission URL as its tooltip and the engine's image
            // as its icon. The icon is looked up again for each paint through the registry, using
            // the submitter's engine name.
            if (columnModel == kSEName) {
                setToolTipText(se.getSubmissionUrl());
                final String seName = se.getSearchEngineName();
                ISearchEngine SE = SearchEngineRegistry.getInstance().getEngineBySubName(seName);
                if (SE != null) {
                    setIcon(SE.GetImage(seName));
                }
            } else {
                setIcon(null);
                setToolTipText(null);
            }

            switch (columnModel) {
            case kSEIndex:
                final String index = Integer.toString(row + 1);
                setText(index);
                break;

            case kSEName:
                setText(se.getDisplayName());
                break;

            case kLastSubmissionDate:
                setText(se.getJulianDay().toString());
                break;

            case kSEComments:
                final String comment = se.getSavedDetails();
                setText(comment);
                break;

            default:
                setText(null);
                break;
            }
            // Unselected cells are reset to black on white before the optional stripe is applied,
            // because this shared component may still carry the selection colours from the
            // previous cell.
            if (!isSelected) {
                setForeground(Color.BLACK);
                setBackground(Color.WHITE);

                if (ReportPreferencesPanel.isUseAlternateColor()) {
                    setBackground(row % 2 == 0 ? ReportPreferencesPanel.whiteColor : ReportPreferencesPanel.getAlternateColor());
                }
            } else {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            }

            return this;
        }
    }

}
