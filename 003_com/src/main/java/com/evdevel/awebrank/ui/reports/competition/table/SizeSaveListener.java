package com.evdevel.awebrank.ui.reports.competition.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener to save the current column size when the mouse is released.
 */
public class SizeSaveListener extends MouseAdapter {

	private ColumnWidthManager widthManager;

	public SizeSaveListener( ColumnWidthManager widthManager) {
		this.widthManager = widthManager;
	}

	/**
	 * Fires on every mouse release on the component it is attached to; it only copies column 0's
	 * width into memory, and storage is written later by ColumnWidthManager.onRefresh.
	 */
	public void mouseReleased( MouseEvent e ) {
		widthManager.saveWidth();
	}

}
