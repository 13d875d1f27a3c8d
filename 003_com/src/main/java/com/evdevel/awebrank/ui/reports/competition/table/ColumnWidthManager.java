package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.ui.ColumnResizeMenu;
import com.evdevel.ui.FixedColumnsTable;

import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.SwingUtilities;

/**
 * Manages column sizes. This ensures that all column resize operations result in
 * column width computation, and that some column width changes are saved to and
 * restored from the project storage.
 */
public class ColumnWidthManager extends ColumnResizeMenu {

	/**
	 * Both keys get "true" or "false" appended so each header orientation keeps its own setting.
	 */
	private static final String RESIZE_MODE_KEY = "CompetitionColumnWidthResizeMode";

	private static final String FIRST_FIXED_WIDTH_KEY = "CompetitionFirstFixedColumnWidth";

	private CompetitionTable table;

	private ProjectStorage storage = (ProjectStorage) Application.GetProject().GetProjectStorage();

	/** Queries on headers mode column resize mode. */
	private int resizeModeOnHeaders;

	/** Search engines on headers mode column resize mode. */
	private int resizeModeOnData;

	/** Queries on headers mode first fixed column width in pixels */
	private int firstFixedWidthOnHeaders;

	/** Search engines on headers mode first fixed column width in pixels */
	private int firstFixedWidthOnData;

	public static final int WIDE_COLUMN_WIDTH = 300;

	public static final int MEDIUM_COLUMN_WIDTH = 200;

	public static final int NARROW_COLUMN_WIDTH = 150;

	/**
	 * @param table that will be resized.
	 */
	public ColumnWidthManager(CompetitionTable table) {
		this.table = table;
	}

	/**
	 * Despite its name, this loads the saved widths and modes from project storage, falling back
	 * to 200 pixels and mode 2 (medium).
	 */
	public void onResize() {
		firstFixedWidthOnHeaders = storage.getIntPreference(FIRST_FIXED_WIDTH_KEY + "true",
				MEDIUM_COLUMN_WIDTH);
		firstFixedWidthOnData = storage.getIntPreference(FIRST_FIXED_WIDTH_KEY + "false",
				MEDIUM_COLUMN_WIDTH);
		resizeModeOnHeaders = storage.getIntPreference(RESIZE_MODE_KEY + "true",
				2);
		resizeModeOnData = storage.getIntPreference(RESIZE_MODE_KEY + "false",
				2);
	}

	/**
	 * Only updates the in-memory value for the current orientation; onRefresh writes it to
	 * storage.
	 */
	public void saveWidth() {
		if( table.GetCompetitionModel().GetKeysOnHeaders() )
			firstFixedWidthOnHeaders = table.GetColumnWidth(0);
		else
			firstFixedWidthOnData = table.GetColumnWidth(0);
	}

	public void onRefresh() {
		storage.setIntPreference(FIRST_FIXED_WIDTH_KEY + "true", firstFixedWidthOnHeaders);
		storage.setIntPreference(FIRST_FIXED_WIDTH_KEY + "false", firstFixedWidthOnData);
		storage.setIntPreference(RESIZE_MODE_KEY + "true", resizeModeOnHeaders);
		storage.setIntPreference(RESIZE_MODE_KEY + "false", resizeModeOnData);
	}

	protected void onFitSelected() {
		applyWidthMode(0, table);
	}

	protected void onLargeSelected() {
		applyWidthMode(1, table);
	}

	protected void onMediumSelected() {
		applyWidthMode(2, table);
	}

	protected void onSmallSelected() {
		applyWidthMode(3, table);
	}

	/**
	 * Restores column 0's width before applying the mode, which only touches the columns after the
	 * fixed ones.
	 */
	public void restoreWidth() {
		if( table.GetCompetitionModel().GetKeysOnHeaders() ) {
			table.SetColumnWidth(0, firstFixedWidthOnHeaders);
			applyWidthMode(resizeModeOnHeaders, table);
		} else {
			table.SetColumnWidth(0, firstFixedWidthOnData);
			applyWidthMode(resizeModeOnData, table);
		}
	}

	/**
	 * Modes: 0 fit to header text, 1 wide (300), 2 medium (200), 3 narrow (150); any other value
	 * leaves every column at 300 and the menu checks as they were.
	 */
	public void applyWidthMode( int mode, FixedColumnsTable table ) {
		// remember the mode for the current header orientation
		if( this.table.GetCompetitionModel().GetKeysOnHeaders() )
			resizeModeOnHeaders = mode;
		else
			resizeModeOnData = mode;

		Font font = table.getTableHeader().getFont();
		int columnCount = table.getColumnCount();
		int rowHeaderColumnCount = table.GetFixedColumnCount();

		for( int i = 0; i < columnCount; i++ ) {
			int columnWidth = WIDE_COLUMN_WIDTH;
			switch (mode) {
				case 0: {
					String text = table.getColumnName(i);
					// Header text width plus 20 pixels of padding, e.g. a 60 pixel title gives an
					// 80 pixel column.
					columnWidth = table.getTableHeader().getFontMetrics(font).stringWidth(text) + 20;
					setCheckedItems(true, false, false, false);
					break;
				}
				case 1:
					columnWidth = WIDE_COLUMN_WIDTH;
					setCheckedItems(false, false, false, true);
					break;
				case 2:
					columnWidth = MEDIUM_COLUMN_WIDTH;
					setCheckedItems(false, false, true, false);
					break;
				case 3:
					columnWidth = NARROW_COLUMN_WIDTH;
					setCheckedItems(false, true, false, false);
					break;
			} // switch
			// Offsets by the fixed column count so the loop index i maps to data column i.
			table.SetColumnWidth(i + rowHeaderColumnCount, columnWidth);
		}
		// schedule a repaint
		if( EventQueue.isDispatchThread() )
			table.repaint();
		else
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					table.repaint();
				}
			});
	}

};
