/*
 * Shows a modal dialog that lists suggested search queries with a numeric count, and lets the user
 * sort them, remove some and import the rest into an EditQueries editor. Subclasses fill the
 * shared suggestions list in populate and supply onAddTyped and onImported. The table model reads
 * that same list by reference. Header-click sorting and row removal therefore change the list
 * itself and then fire a data-changed event so the table repaints. Importing walks every remaining
 * row, adds each query to the editor, hides the dialog, calls onImported and re-sorts the editor's
 * own list.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public abstract class QuerySuggestImporter {
    protected static final ResourceBundle resourceBundle = Application.getResourceBundle();
    private JDialog dialog;
    protected EditQueries queryEditor;

    protected JTextField searchField;
    protected JTable table;
    protected KeywordsTableModel tableModel;
    protected HashSet uniqueKeys;
    /**
     * Holds QueryEntry objects and is the exact list the table model shows, so any change to it
     * must be followed by a table-model event.
     */
    protected ArrayList suggestions;
    /**
     * Sorts the suggestions list when a header is clicked and keeps the current column and
     * direction between clicks.
     */
    protected ColumnComparator sorter = new ColumnComparator();
    /**
     * Header labels indexed by model column; KwHeaderRenderer reads it at paint time, so it must
     * hold at least two entries before the header is drawn.
     */
    protected String columnNames[];

    private JDialog parentDialog;
    private JButton helpButton, importButton, closeButton, addAllButton, removeButton;

    /**
     * The dialog is modal and owned by the parent dialog, so show blocks until it is hidden.
     */
    public QuerySuggestImporter(final JDialog parent, EditQueries queriesEditor, String title) {
        this.queryEditor = queriesEditor;

        parentDialog = parent;
        dialog = new JDialog(parentDialog, title, true);

        uniqueKeys = new HashSet();
        suggestions = new ArrayList();
        tableModel = new KeywordsTableModel(suggestions);
        table = new JTable(tableModel);
        table.setShowVerticalLines(false);

        // Column 1 is the count column; its renderer formats the count instead of using the
        // default text.
        table.getColumnModel().getColumn(1).setCellRenderer(new NumberCellRender());

        helpButton = new JButton(UserInterface.helpLabel);
        // A failure to hook up help is only logged, so the importer still opens without it.
        try {
            UserInterface.getHelpDialog().enableButtonHelp("query", helpButton);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
        }

        importButton = new JButton(LocalizedStrings.getString(resourceBundle, "button.import"));
        removeButton = new JButton(LocalizedStrings.getString(resourceBundle, "button.remove"));

        searchField = new JTextField();
        addAllButton = new JButton(LocalizedStrings.getString(resourceBundle, "addall.prj"));
        closeButton = new JButton(UserInterface.cancelLabel);

        table.getTableHeader().setDefaultRenderer(new KwHeaderRenderer());
        table.getTableHeader().addMouseListener(new HeaderClickListener());
        // Starting from the unset column -1, this selects the count column in ascending order; a
        // first click on that header then switches it to descending.
        sorter.setSortColumn(1);

        // Called last so that the table, model, search field and sorter already exist when the
        // subclass fills the suggestions.
        populate();
    }

    /**
     * Listeners are attached and panels built here rather than in the constructor, and setVisible
     * blocks because the dialog is modal.
     */
    public void show() {
        layoutDialog();
        sizeDialog();
        dialog.setLocationRelativeTo(parentDialog);
        dialog.setVisible(true);
    }

    /**
     * Must add QueryEntry objects to suggestions, since the model, renderer and comparator all
     * cast rows to that type.
     */
    protected abstract void populate();

    /**
     * Runs after the rows have been added to the editor and the dialog has been hidden, but before
     * the editor is re-sorted.
     */
    protected abstract void onImported();

    private void sizeDialog() {
        dialog.setSize(400, 300);
    }


    private void layoutDialog() {
        JPanel contentPane = (JPanel) dialog.getContentPane();
        contentPane.setLayout(new BorderLayout(0, 4));

        addAllButton.addActionListener(new ImportRowsListener());
        closeButton.addActionListener(new CloseListener());
        importButton.addActionListener(new ImportListener());
        removeButton.addActionListener(new RemoveListener());
        // Pressing Enter in the search field calls onAddTyped, the same as the import button.
        searchField.addActionListener(new ImportListener());
        contentPane.add(buildContentPanel(), "Center");
        contentPane.add(buildButtonPanel(), "South");
    }

    private JPanel buildSearchPanel() {
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));
        panel.add(searchField, "Center");
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());

        JPanel panelLeft = new JPanel(new FlowLayout());
        panelLeft.add(helpButton);
        mainPanel.add(panelLeft, "West");

        JPanel panelRight = new JPanel(new FlowLayout());
        panelRight.add(addAllButton);
        panelRight.add(closeButton);
        mainPanel.add(panelRight, "East");
        panelRight.setBorder(null);

        return mainPanel;
    }

    /**
     * The search field sits above the scrolling table, and the import and remove buttons are
     * stacked at the top of the right-hand column.
     */
    private JPanel buildContentPanel() {
        JPanel panel = new JPanel(new BorderLayout(4, 0));

        JPanel tablePanel = new JPanel(new BorderLayout(0, 4));
        tablePanel.add(buildSearchPanel(), "North");
        tablePanel.add(new CustomScrollPane(table), "Center");

        JPanel buttonsPanel = new JPanel(new GridLayout(2, 1, 0, 10));
        buttonsPanel.add(importButton);
        buttonsPanel.add(removeButton);
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(buttonsPanel, "North");

        panel.add(tablePanel, "Center");
        panel.add(eastPanel, "East");

        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return panel;
    }

    /**
     * Adds the text of each entry (QueryEntry.toString returns the query) for every row still in
     * the table, whether or not it is selected.
     */
    private void importRows() {
        for (int i = 0; i < table.getRowCount(); ++i) {
            Object selKeywordObj = tableModel.GetElementAt(i);
            queryEditor.addQuery(selKeywordObj.toString());
        }
        dialog.setVisible(false);
        onImported();
        // Re-sorts the editor with its current sort column and direction flag so that the newly
        // added queries show in the editor's list.
        queryEditor.sortAndRefresh(queryEditor.getQueryComparator().getSortColumn(), false, !queryEditor.getQueryComparator().isAscending());// refresh after adding keyword
    }

    private void hideDialog() {
        dialog.setVisible(false);
    }

    /**
     * Invoked both by the import button and by Enter in the search field; the subclass decides
     * what to do with the typed text.
     */
    public abstract void onAddTyped();

    private void removeSelected() {
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; --i) {// reverse order so the remaining indices stay valid
            tableModel.RemoveRow(rows[i]);
        }
        // A single event after all removals makes the table reload its row count and cells.
        tableModel.fireTableDataChanged();
    }

    /**
     * One suggestion row: the query text and a count taken from the digits of the suggestion's
     * detail string.
     */
    static class QueryEntry {
        private String query;
        private int count;

        public QueryEntry(EditQueries.Suggestion s) {
            this.query = s.getValue();
            StringBuffer resultBuffer = new StringBuffer();
            // Every non-digit is dropped, so a detail such as "1,234 results" gives "1234" and a
            // count of 1234.
            for (int i = 0; i < s.getDetail().length(); ++i) {
                char c = s.getDetail().charAt(i);
                if (Character.isDigit(c))
                    resultBuffer.append(c);
            }
            // A detail with no digits leaves an empty string, and a run of digits too large for an
            // int also fails to parse; both give a count of 0.
            try {
                count = Integer.parseInt(resultBuffer.toString());
            } catch (Exception e) {
                count = 0;
            }
        }

        public String getQuery() {
            return query;
        }

        public int getCount() {
            return count;
        }

        public String toString() {
            return query;
        }
    }

    /**
     * Wraps the caller's list without copying it, so sorting or filling that list changes the rows
     * directly.
     */
    static class KeywordsTableModel extends AbstractTableModel {
        private ArrayList mTableData;

        public KeywordsTableModel(ArrayList al) {
            mTableData = al;
        }

        public int getColumnCount() {
            return 2; // the 2 columns are: query, count
        }

        public int getRowCount() {
            if (mTableData == null)
                return 0;
            return (mTableData.size());
        }

        /**
         * Column 0 returns the query string and column 1 returns the count boxed as an Integer; a
         * negative row gives null.
         */
        public Object getValueAt(int row, int column) {
            if (row < 0)
                return null;
            QueryEntry qe = (QueryEntry) mTableData.get(row);
            if (column == 0)
                return qe.getQuery();
            if (column == 1)
                return qe.getCount();
            return null;
        }

        /**
         * Does not fire an event itself; callers such as removeSelected fire one after removing
         * rows.
         */
        public void RemoveRow(int index) {
            if (mTableData == null)
                return;
            mTableData.remove(index);
        }

        public Object GetElementAt(int row) {
            return mTableData.get(row);
        }
    }

    /**
     * Compares two QueryEntry objects by the selected column, case-insensitively for queries and
     * numerically for counts.
     */
    static class ColumnComparator implements Comparator {
        private int sortColumn = -1;
        private boolean ascending = true;

        /**
         * Clicking the same column again flips the direction, and choosing a different column
         * always starts ascending.
         */
        public void setSortColumn(int sortColumn) {
            if (sortColumn == this.sortColumn) // same column clicked again
                setAscending(!ascending);
            else
                setAscending(true);
            this.sortColumn = sortColumn;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }

        public int getSortColumn() {
            return sortColumn;
        }

        public boolean isAscending() {
            return ascending;
        }

        public int compare(Object o1, Object o2) {
            QueryEntry qe1 = (QueryEntry) o1;
            QueryEntry qe2 = (QueryEntry) o2;
            // The multiplier is +1 when ascending and -1 when descending; with counts 5 and 3,
            // ascending returns 2, which puts 5 after 3.
            int in = -1;
            if (this.ascending)
                in *= (-1);
            if (sortColumn == 0) // query
                return in * qe1.getQuery().compareToIgnoreCase(qe2.getQuery());
            if (sortColumn == 1) { // count
                return in * (qe1.getCount() - qe2.getCount());
            }
            // An unset or unknown column makes every pair compare equal, so sorting keeps the
            // current order.
            return 0;
        }
    }

    class KwHeaderRenderer extends DefaultTableCellRenderer {
        public KwHeaderRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // The header text is looked up by model column, so it stays correct if the columns are
            // moved in the view.
            setText(columnNames[table.convertColumnIndexToModel(column)]);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * Sorts the whole suggestions list by the clicked column and tells the table that all of its
     * data changed.
     */
    class HeaderClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            JTableHeader header = (JTableHeader) e.getSource();
            JTable table = header.getTable();
            TableColumnModel columnModel = table.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = table.convertColumnIndexToModel(viewColumn);

            // A click past the last column gives index -1 and is ignored.
            if (viewColumn == -1)
                return;

            table.getTableHeader().repaint();

            sorter.setSortColumn(column);
            Collections.sort(suggestions, sorter);
            tableModel.fireTableDataChanged();
        }
    }

    class ImportListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            onAddTyped();
        }
    }

    class CloseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            hideDialog();
        }
    }

    class ImportRowsListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            importRows();
        }
    }

    class RemoveListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            removeSelected();
        }
    }

    /**
     * Right-aligns the count and applies the table's normal or selection colors itself, because
     * this renderer sets the text on every call.
     */
    class NumberCellRender extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable aTable, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            setHorizontalAlignment(SwingConstants.RIGHT);
            // Reads the count from the model's entry for this row and formats it with a comma
            // argument, instead of using the boxed value that was passed in.
            setText(ReportUtils.formatNumber(((QueryEntry) tableModel.GetElementAt(row)).getCount(), ","));
            if (!isSelected) {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            } else {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }
            return this;
        }
    }


}
