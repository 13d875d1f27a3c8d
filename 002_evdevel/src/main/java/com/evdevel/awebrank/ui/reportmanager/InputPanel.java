/*
 * Provides the shared layout and selection helpers for report-manager input panels that show a
 * filter field, select-all and deselect controls, and a scrolling list of checkable items. A
 * subclass must assign mFilterPane, mSelectAll, mDeselectAll and mScroll before calling
 * GetInputPanel, which places them with a GridBagLayout. List models hold SelectableItem wrappers
 * whose selected flag, not the JList selection, records which entries are checked.
 * MyListCellRenderer paints each wrapper as a checkbox row with the wrapper's color.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.util.FilterPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class InputPanel extends JPanel implements PanelListener {

    // swing elements
    protected JCheckBox mSelectAll;
    protected JButton mDeselectAll;
    protected FilterPane mFilterPane;
    protected CustomScrollPane mScroll;

    /**
     * Needs all four protected components set first, since each is added and constrained here. One
     * constraints object is reused across components, so values from earlier steps carry over
     * unless reset. GridBagLayout.setConstraints stores a copy, so later edits do not change
     * components already placed.
     */
    protected void GetInputPanel() {
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints constraints = new GridBagConstraints();

        JPanel selectDeselectPane = GetSelectDeselectPanel();

        add(mFilterPane);
        add(selectDeselectPane);

        add(mScroll);

        // the filter pane
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(0, 4, 0, 4);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        gbl.setConstraints(mFilterPane, constraints);

        // select deselect checkbox
        constraints.gridwidth = 1;
        constraints.gridx = 3;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.insets = new Insets(0, 0, 0, 4);
        constraints.anchor = GridBagConstraints.EAST;
        // Overrides the 4 set two lines above, so this pane and the scroll pane after it both end
        // with all-zero insets.
        constraints.insets.right = 0;
        gbl.setConstraints(selectDeselectPane, constraints);

        // the scroll pane
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 2;
        constraints.gridwidth = 4;
        constraints.fill = GridBagConstraints.BOTH;

        gbl.setConstraints(mScroll, constraints);

        // set border
        setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
    }

    /**
     * Selects exactly the items whose positions are listed in 'indices';
     * all other items are deselected.
     */
    protected void SetSelectedIndices(AbstractListModel elements, int[] indices) {
        // first uncheck
        for (int i = 0; i < elements.getSize(); i++) {
            SelectableItem SelectableElement = (SelectableItem) elements
                    .getElementAt(i);
            boolean bContains = false;
            // then check
            if (indices != null) {
                for (int j = 0; j < indices.length; j++) {
                    if (i == indices[j]) {
                        bContains = true;
                        break;
                    }
                }
            }
            SelectableElement.setSelected(bContains);
        }
    }

    /**
     * Sets only the wrapper flags and fires no model event, so the list shows the change at its
     * next repaint.
     */
    protected void SetSelectAllIndices(AbstractListModel elements) {
        for (int i = 0; i < elements.getSize(); i++) {
            SelectableItem SelectableElement = (SelectableItem) elements
                    .getElementAt(i);
            SelectableElement.setSelected(true);
        }
    }

    /**
     * Add order does not matter here, because the grid positions decide placement: select-all goes
     * in column 0 and deselect in column 1, 4 pixels to its right.
     */
    private JPanel GetSelectDeselectPanel() {
        JPanel sdPanel;
        GridBagLayout gbl = new GridBagLayout();
        sdPanel = new JPanel(gbl);
        GridBagConstraints constraints = new GridBagConstraints();
        sdPanel.add(mDeselectAll);
        sdPanel.add(mSelectAll);

        // the select all
        constraints.gridx = 0;
        constraints.gridy = 0;
        gbl.setConstraints(mSelectAll, constraints);

        // the deselect all
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 4, 0, 0);
        gbl.setConstraints(mDeselectAll, constraints);

        return sdPanel;
    }

    /**
     * Pairs a list item with its checked state and display color. toString defers to the wrapped
     * item, so the list text and the text matched by filters both come from it, and a null item
     * would throw there.
     */
    protected static class SelectableItem {
        public SelectableItem(Object item, boolean selected, Color color) {
            this.selected = selected;
            this.item = item;
            this.color = color;
        }

        public boolean isSelected() {
            return selected;
        }

        public Color getColor() {
            return color;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public Object getItem() {
            return item;
        }

        public String toString() {
            return item.toString();
        }

        private boolean selected;
        private Object item;
        private Color color;
    }

    /**
     * One renderer instance is reused to paint every row. Its check state comes from
     * SelectableItem.isSelected, and the JList's own isSelected highlight is ignored. Cells look
     * disabled whenever the list is disabled.
     */
    public class MyListCellRenderer extends SelectItemsAndOrder.ListItemPanel
            implements ListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            SelectableItem item = (SelectableItem) value;
            setText(value.toString());
            setSelected(item.isSelected());
            setEnabled(list.isEnabled());
            SetForeground(item.getColor());
            return this;
        }
    }

}
