/*
 * Base panel for report inputs showing a filterable, checkable list with select-all and deselect
 * controls. Subclasses create mSelectAll, mDeselectAll, mFilterPane and mScroll, then call
 * GetInputPanel, which adds and lays them out. List elements are SelectableItem wrappers whose own
 * selected flag, not the JList selection, records what is ticked; the helpers set that flag across
 * a model and MyListCellRenderer draws it.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.Application;
import java.util.ResourceBundle;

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

public abstract class InputPanel extends JPanel implements ReportInputSection {
	protected static final ResourceBundle bundle = Application.getResourceBundle();
	protected JCheckBox mSelectAll;
	protected JButton mDeselectAll;
	protected FilterPane mFilterPane;
	protected CustomScrollPane mScroll;

	public static class SelectableItem {
		private boolean selected;
		private Object value;
		private Color color;

		public SelectableItem(Object value, boolean selected, Color color) {
			this.selected = selected;
			this.value = value;
			this.color = color;
		}

		public boolean getSelected() {
			return selected;
		}

		public Color getColor() {
			return color;
		}

		public void setSelected(boolean value) {
			selected = value;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * The wrapped value's text is what the list shows and what filtering matches against.
		 */
		public String toString() {
			return value.toString();
		}
	}

	protected void GetInputPanel() {
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		JPanel selectDeselect = GetSelectDeselectPanel();

		add(mFilterPane);
		add(selectDeselect);
		add(mScroll);

		// Row 0: the filter pane spans columns 0 to 2 and takes extra width; the select/deselect
		// panel sits right-aligned in column 3.
		c.gridx = 0;
		c.gridy = 0;

		c.gridwidth = 3;
		c.insets = new Insets(0, 4, 0, 4);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		layout.setConstraints(mFilterPane, c);

		c.gridwidth = 1;
		c.gridx = 3;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridwidth = 1;
		c.insets = new Insets(0, 0, 0, 4);
		c.anchor = GridBagConstraints.EAST;
		c.insets.right = 0;
		layout.setConstraints(selectDeselect, c);

		// Row 1: the scroll pane spans all four columns and fills both ways, taking the spare
		// height.
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 2.0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.BOTH;

		layout.setConstraints(mScroll, c);

		setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
	}

	/**
	 * Ticks exactly the items whose index is in selectedIndices and clears the rest; null clears
	 * all, e.g. {0, 2} on four items ticks items 0 and 2.
	 */
	protected void SetSelectedIndices(AbstractListModel model, int[] selectedIndices) {
		for (int i = 0; i < model.getSize(); ++i) {
			boolean isSelectedIndex = false;
			// Every model element must be a SelectableItem, otherwise the cast throws.
			InputPanel.SelectableItem item = (InputPanel.SelectableItem) model.getElementAt(i);

			if (selectedIndices != null) {
				for (int j = 0; j < selectedIndices.length; ++j) {
					if (i == selectedIndices[j]) {
						isSelectedIndex = true;
						break;
					}
				}
			}

			item.setSelected(isSelectedIndex);
		}
	}

	protected void SetSelectAllIndices(AbstractListModel model) {
		for (int i = 0; i < model.getSize(); ++i) {
			InputPanel.SelectableItem item = (InputPanel.SelectableItem) model.getElementAt(i);
			item.setSelected(true);
		}
	}

	private JPanel GetSelectDeselectPanel() {
		GridBagLayout layout = new GridBagLayout();
		JPanel panel = new JPanel(layout);
		GridBagConstraints c = new GridBagConstraints();

		panel.add(mDeselectAll);
		panel.add(mSelectAll);

		// Constraints put the checkbox in column 0 and the button in column 1 with a 4 pixel gap,
		// whatever the add order.
		c.gridx = 0;
		c.gridy = 0;
		layout.setConstraints(mSelectAll, c);
		c.gridx = 1;
		c.gridy = 0;
		c.insets = new Insets(0, 4, 0, 0);
		layout.setConstraints(mDeselectAll, c);

		return panel;
	}

	public static class MyListCellRenderer extends SelectItemsAndOrder.ListItemPanel implements ListCellRenderer {

		/**
		 * Returns the same component for every cell, set from the item's flag and colour;
		 * isSelected and cellHasFocus are ignored.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
			InputPanel.SelectableItem item = (InputPanel.SelectableItem) value;
			this.setText(value.toString());
			this.setSelected(item.getSelected());
			this.setEnabled(list.isEnabled());
			this.SetForeground(item.getColor());

			return this;
		}
	}
}
