/*
 * Draws the progress table's header cells with the header's own colours and font and the
 * look-and-feel cell border. On each call it reads the shared comparator and shows an up or down
 * arrow beside the column whose model index matches the sort column.
 */
package com.evdevel.ui.progress;

import com.evdevel.sort.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ProgressHeaderRenderer extends DefaultTableCellRenderer
{
	private ColumnComparator mComparator;

	public ProgressHeaderRenderer(ColumnComparator comparator)
	{
		super();
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.LEFT);
		mComparator = comparator;
	}


	public Component getTableCellRendererComponent(JTable table, Object value,
													boolean isSelected, boolean isFocused,
													int row, int column)
	{
		// system colors
		if (table != null)
		{
			JTableHeader header = table.getTableHeader();
			if (header != null)
			{
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				Font font = header.getFont();

				if (mComparator != null)
				{
					// One renderer instance draws every header cell, so the icon is cleared for
					// the other columns; otherwise the last arrow set would carry over.
					if (table.convertColumnIndexToModel(column) == mComparator.getSortColumn() )
					{
						setIcon(mComparator.isAscending() ? AbstractUserInterface.getUpIcon() : AbstractUserInterface.getDownIcon());
					}
					else
						setIcon(null);
				}

				setFont(font);
			}
		}

		// text info
		setText((value == null) ? "" : value.toString());

		// The border is looked up from UIManager so the header cells match the current look and
		// feel.
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));

		// Returns itself, so every header cell is painted by this one component.
		return this;
	}

}
