package com.evdevel.ui.treetable;

import java.awt.event.MouseEvent;

/**
 * A mouse click on a table header: the column clicked (an index of the whole table, fixed columns
 * included) and the mouse event.
 */
public class HeaderEvent
{
	private int column;

	private MouseEvent mouseEvent;

	public HeaderEvent(int column, MouseEvent mouseEvent)
	{
		this.column = column;
		this.mouseEvent = mouseEvent;
	}

	public int getColumn()
	{
		return column;
	}

	/**
	 * Returns the same index as getColumn; the two names are interchangeable.
	 */
	public int getColumnIndex()
	{
		return column;
	}

	public MouseEvent getMouseEvent()
	{
		return mouseEvent;
	}

	/**
	 * The mouse event; its component is the header clicked.
	 */
	public MouseEvent getSource()
	{
		return mouseEvent;
	}
}
