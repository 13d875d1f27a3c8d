package com.evdevel.awebrank.ui.reportmanager;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a ReportTypeItem's label and icon; a null value keeps the default rendering.
 */
public class FilterComboRenderer extends DefaultListCellRenderer {
	
	/**
	 * Return a component that has been configured to display the specified
	 * value. That component's <code>paint</code> method is then called to
	 * "render" the cell.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		// Non-null values must be ReportTypeItem or this cast throws.
		ReportTypeItem reportType = (ReportTypeItem) value;

		if (reportType == null)
			return component;
		this.setText(reportType.getLabel());
		this.setIcon(reportType.getIcon());
		return component;
	}

}
