/*
 * A HeaderEvent kind with nothing added to the column and mouse event.
 */
package com.evdevel.ui.treetable;

import java.awt.event.MouseEvent;

public class TableHeaderEvent extends HeaderEvent
{
	public TableHeaderEvent(int column, MouseEvent mouseEvent)
	{
		super(column, mouseEvent);
	}
}
