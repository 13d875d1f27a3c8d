/*
 * Renders table header cells in the colours of their header and marks the sort column with an up
 * or down icon, depending on the ColumnComparator's ascending flag. The comparator's sort column
 * is a model index. It is converted to a view index on each call, so the icon follows a column
 * that has been dragged elsewhere. With no comparator, no header gets an icon.
 */
package com.evdevel.ui;

import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.util.ResourceIcons;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * This class represents a custom header renderer. It
 * displays an up or down icon depending on the sorting order.
 * 
 */
public class GenericHeaderRenderer extends DefaultTableCellRenderer {
    
    private ColumnComparator mComparator;

    public GenericHeaderRenderer(ColumnComparator comparator) {
        mComparator = comparator;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        JTableHeader header = table.getTableHeader();
        setHorizontalAlignment(CENTER);
        setHorizontalTextPosition(LEFT);
        setForeground(header.getForeground());
        setBackground(header.getBackground());

        // populate custom renderer with the icon

        if (mComparator != null && column == table.convertColumnIndexToView(mComparator.getSortColumn())) {
            if (mComparator.isAscending()) {
                setIcon(ResourceIcons.iconUp);
            } else {
                setIcon(ResourceIcons.iconDown);
            }
        } else {
            setIcon(null);
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // The tooltip repeats the label, so text cut off in a narrow column can still be read.
        setToolTipText(getText());
        return c;
    }

}
