package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.util.RadixComparator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * Header listener of the rank tables: a click on a column header makes that column the sort
 * criterion of the header renderer's comparator (a second click on the same column reverses the
 * order) and lets the panel sort its rows again; releasing the header after a drag reports the
 * column widths to the panel. The view panel is the one whose columns the header renderer maps.
 */
public abstract class ColumnSortListener extends MouseAdapter
{
	private JTable table;
	private HeaderRenderer headerRenderer;
	/** Report type whose column layout maps header clicks to column ids; -1 = the renderer's. */
	private int sortMode = -1;

	public ColumnSortListener(JTable table, HeaderRenderer headerRenderer, AbstractViewPanel viewPanel)
	{
		this.table = table;
		this.headerRenderer = headerRenderer;
	}

	/**
	 * Sets the report type (0 current rank, 1 keyword rank, 2 search engine rank) whose column
	 * layout turns a clicked header into the comparator's column id.
	 */
	public void setSortMode(int reportType)
	{
		sortMode = reportType;
	}

	/**
	 * Sorts the panel's rows again with the comparator and shows them.
	 */
	public abstract void resort();

	/**
	 * Called when the mouse is released on the header, after a click or a column drag.
	 */
	public abstract void onHeaderReleased();

	@Override
	public void mouseClicked(MouseEvent e)
	{
		RadixComparator comparator = headerRenderer.GetComparator();
		// With no comparator the click neither sorts nor repaints.
		if (comparator == null || e.getClickCount() < 1)
			return;

		int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
		int modelColumn = HeaderRenderer.ConvertColumnIndexToModel(table, viewColumn);
		// A result of -1 means no model column under the click, and the sort stays unchanged.
		if (modelColumn == -1)
			return;

		// A negative sortMode uses the renderer's own column layout. Otherwise the layout of the
		// report type set with setSortMode is used.
		int columnId = sortMode < 0 ? headerRenderer.toColumnId(modelColumn) : headerRenderer.toColumnId(modelColumn, sortMode);
		// A click on the current criterion normalizes the comparator. Any other column is pushed
		// as the new criterion.
		if (comparator.getNormalizedDigit(comparator.getState()) == columnId)
			comparator.normalize();
		else
			comparator.push(columnId);

		// The header is repainted before the rows are sorted again, so it shows the new sort
		// state.
		table.getTableHeader().repaint();
		resort();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		onHeaderReleased();
	}

	/**
	 * The current widths of the table's columns, in view order.
	 */
	public int[] getColumnWidths()
	{
		TableColumnModel columns = table.getColumnModel();
		int[] widths = new int[columns.getColumnCount()];
		for (int i = 0; i < widths.length; i++)
			widths[i] = columns.getColumn(i).getWidth();
		return widths;
	}
}
