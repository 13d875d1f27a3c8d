/*
 * Draws header cells for a table sorted by a ColumnComparator: each cell takes the header's
 * colors, font and look-and-feel border, shows its column name, and carries an icon only on the
 * comparator's sort column, chosen by sort direction. The renderer returns itself for every cell,
 * reset on each call.
 */
package com.evdevel.ui.progress;

import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ProgressHeaderRenderer extends DefaultTableCellRenderer
{
	private ColumnComparator mComparator;

	/** Creates a new instance of ProgressHeaderRenderer */
	public ProgressHeaderRenderer(ColumnComparator inComparator)
	{
		setHorizontalAlignment(CENTER);
		// Text sits left of the icon, so the sort icon follows the column name.
		setHorizontalTextPosition(LEFT);
		mComparator = inComparator;
	}

	@Override
	public Component getTableCellRendererComponent(
	                JTable table,
	                Object value,
	                boolean isSelected,
	                boolean hasFocus,
	                int row,
	                int column)
	{
		if (table != null)
		{
			JTableHeader header = table.getTableHeader();
			if (header != null)
			{
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				Font tableHeaderFont = header.getFont();
				if (mComparator != null)
				{
					// The view column is converted to a model index before comparing; ascending
					// shows the goto icon, otherwise the ok icon.
					if (table.convertColumnIndexToModel(column) != mComparator.getSortColumn())
						setIcon(null);
					else
						setIcon(
						                mComparator.isAscending()
						                ? AbstractUserInterface.getGotoIcon()
						                : AbstractUserInterface.getOkIcon());
				}
				setFont(tableHeaderFont);
			}
		}
		setText((value == null) ? "" : value.toString());
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
