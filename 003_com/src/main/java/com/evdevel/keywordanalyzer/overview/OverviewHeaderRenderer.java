/*
 * Renders table headers with centered text and copies the header's background, font and header
 * cell border. Each header's tooltip is set to its own text, so a column name that is cut off can
 * still be read in full.
 */
package com.evdevel.keywordanalyzer.overview;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class OverviewHeaderRenderer
	extends DefaultTableCellRenderer
{
	public OverviewHeaderRenderer()
	{
		setHorizontalAlignment(CENTER);
		setHorizontalTextPosition(LEFT);
	}
	
	public Component getTableCellRendererComponent(
		JTable table, Object value, boolean selected,
		boolean focused, int row, int column)
	{
		// The superclass call sets the label text from value, and the tooltip below reuses that
		// text through getText.
		JLabel label = (JLabel) super.getTableCellRendererComponent(
			table, value, selected, focused, row, column);
		
		//the following code imitates the behavior of the default renderer from DefaultTableHeaderCellRenderer
		JTableHeader header = table.getTableHeader();
		label.setBackground(header.getBackground());
		label.setFont(header.getFont());
		label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		
		//set the tooltip
		label.setToolTipText(getText());
		return label;
	}

}
