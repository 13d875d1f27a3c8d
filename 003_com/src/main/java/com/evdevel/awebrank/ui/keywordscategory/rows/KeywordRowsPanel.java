/*
 * Keeps a vertical stack of FilterRow lines in a GridBagLayout panel, with the rows list mirroring
 * them in display order. The constructor builds one row per stored QueryFilterItem, or one blank
 * row when none are given; FilterRow's operator combo then calls onAddRequested and
 * requestRowRemoval to grow or shrink the stack. A vertical glue component sits on the grid line
 * after the last row, so it is removed and re-added whenever rows change. getFilterItems reads the
 * edited filters back in order.
 */
package com.evdevel.awebrank.ui.keywordscategory.rows;

import com.evdevel.awebrank.project.QueryFilterItem;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KeywordRowsPanel implements FilterRowListener {
    // rows
    private ArrayList rows;

    private ArrayList queries;

    private JPanel rowsPanel;

    /**
     * Shared constraints whose gridy holds the glue's grid line; it only grows, so each new row
     * gets a fresh line.
     */
    private GridBagConstraints constraints;

    /**
     * With weighty 1 the glue soaks up spare height and keeps the rows packed at the top.
     */
    private final static Component bottomGlue = Box.createVerticalGlue();

    public static int STATUS_OK = 0;
    public static int STATUS_DUPLICATE = 1;
    public static int STATUS_EMPTY = 2;

    public KeywordRowsPanel(ArrayList values, ArrayList queries) {
        this.queries = queries;

        rowsPanel = new JPanel(new GridBagLayout());
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = -1;

        rows = new ArrayList();

        if (values == null || values.size() == 0) {
            FilterRow row = new FilterRow(this, this.queries);

            constraints.weightx = 1;
            constraints.gridy++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            rowsPanel.add(row.getPanel(), constraints);

            rows.add(row);
        } else {
            for (int i = 0; i < values.size(); i++) {
                FilterRow row = new FilterRow(this, (QueryFilterItem) values.get(i), this.queries);
                constraints.gridy++;
                constraints.weightx = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                rowsPanel.add(row.getPanel(), constraints);

                rows.add(row);
            }
        }

        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridy++;
        constraints.weighty = 1;
        rowsPanel.add(bottomGlue, constraints);
    }

    public JComponent createScrollPane() {
        JScrollPane scroll = new JScrollPane(rowsPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        return scroll;
    }

    public int validateKeyword() {

        // Only the last row is checked against the others; this relies on rows holding at least
        // one entry.
        FilterRow lastRow = (FilterRow) rows.get(rows.size() - 1);

        String newKeyword = lastRow.getFilterItem().GetPattern();

        if (newKeyword.equals("")) {

            return STATUS_EMPTY;
        }

        for (int i = 0; i < rows.size() - 1; i++) {
            FilterRow row = (FilterRow) rows.get(i);

            // Comparison is exact and case sensitive on trimmed patterns, so "Shoes" and "shoes"
            // are not duplicates.
            if (row.getFilterItem().GetPattern().equals(newKeyword))
                return STATUS_DUPLICATE;
        }

        return STATUS_OK;
    }

    public void onAddRequested() {
        int status = validateKeyword();

        if (status == STATUS_EMPTY) {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                UserInterface.GetSimpleResource("insert.keyword.message"), UserInterface.GetSimpleResource("insert.keyword.title"),
                JOptionPane.WARNING_MESSAGE);

            return;
        } else if (status == STATUS_DUPLICATE) {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                UserInterface.GetSimpleResource("insert.nonduplicate.keyword.message"),
                UserInterface.GetSimpleResource("insert.nonduplicate.keyword.title"), JOptionPane.WARNING_MESSAGE);

            return;
        }

        // The new row takes the glue's old line and the glue moves one line down, e.g. row on 2
        // and glue on 3.
        FilterRow row = new FilterRow(this, queries);
        rows.add(row);

        rowsPanel.remove(bottomGlue);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        // weighty is reset so the row does not share the spare height with the glue.
        constraints.weighty = 0;
        constraints.weightx = 1;

        rowsPanel.add(row.getPanel(), constraints);

        constraints.fill = GridBagConstraints.VERTICAL;

        constraints.gridy++;
        constraints.weighty = 1;

        rowsPanel.add(bottomGlue, constraints);

        rowsPanel.revalidate();
        rowsPanel.repaint();
    }

    public void onRemoveRequested(FilterRow row) {
        rows.remove(row);

        rowsPanel.remove(bottomGlue);
        rowsPanel.remove(row.getPanel());

        // gridy is left unchanged; the vacated grid line holds no component and so takes no
        // height.
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;

        rowsPanel.add(bottomGlue, constraints);

        rowsPanel.revalidate();
        rowsPanel.repaint();
    }

    public ArrayList getRows() {
        return this.rows;
    }

    public void requestRowRemoval(FilterRow row) {
        onRemoveRequested(row);
    }

    /**
     * Returns a new list with one QueryFilterItem per row, in display order.
     */
    public ArrayList getFilterItems() {
        ArrayList listFilters = new ArrayList();

        for (Iterator<FilterRow> iterator = rows.iterator(); iterator.hasNext();) {
            FilterRow row = iterator.next();
            listFilters.add(row.getFilterItem());
        }

        return listFilters;
    }
}
