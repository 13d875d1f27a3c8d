package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * Provides a menu for changing column width.
 */
public abstract class ColumnResizeMenu {

	// width constants
	public static final int FIT_MODE = 0;
	/**
	 * Mode values double as the switch cases in resizeColumns and are what getMode returns; any
	 * other value leaves columns at LARGE_WIDTH and the check marks unchanged.
	 */
	public static final int LARGE_MODE = 1;
	public static final int MEDIUM_MODE = 2;
	public static final int SMALL_MODE = 3;
	/**
	 * Fixed column widths in pixels applied by the non-fit modes.
	 */
	public static final int LARGE_WIDTH = 200;
	public static final int MEDIUM_WIDTH = 100;
	public static final int SMALL_WIDTH = 60;

	// miscellaneous resources
	private static final ResourceBundle resources = AbstractApplication.getResourceBundle();

	// resize mode
	private int currentMode = FIT_MODE;

	// menu
	private JMenu menu;

	// menu items
	private JCheckBoxMenuItem fitItem;
	private JCheckBoxMenuItem largeItem;
	private JCheckBoxMenuItem mediumItem;
	private JCheckBoxMenuItem smallItem;

	/**
	 * The menu and its four items exist from construction, so setCheckedItems is usable right
	 * away.
	 */
	public ColumnResizeMenu() {
		// create resize menu
		menu = createMenu();
	}

	/**
	 * Returns the current resize mode
	 */
	public int getMode() {
		return currentMode;
	}

	/**
	 * Allows clients to set the resize mode
	 */
	public void setMode(int mode) {
		// No range check: an unknown mode is stored as is and later treated as large width by
		// resizeColumns.
		currentMode = mode;
	}

	/**
	 * Returns the menu containing the resize menu items.
	 * 
	 * @return the menu containing the resize menu items
	 */
	public JMenu getMenu() {
		return menu;
	}

	/**
	 * Checks/unchecks menu items
	 */
	public void setCheckedItems(boolean fit, boolean small, boolean medium, boolean large) {
		// Each item is set independently; the menu does not keep them mutually exclusive, callers
		// pass exactly one true.
		fitItem.setSelected(fit);
		smallItem.setSelected(small);
		mediumItem.setSelected(medium);
		largeItem.setSelected(large);
	}

	/**
	 * Resizes table columns based on the given mode
	 * 
	 * @param mode: resize mode
	 * @param table: table that contains the columns.
	 */
	public void resizeColumns(TableColumnModel tableColumnModel, int mode, JTable table) {
		int newWidth = 0;
		Font font;
		FontMetrics fm;

		font = table.getTableHeader().getFont();
		// With zero columns nothing is resized and the check marks are left untouched.
		for (int i = 0; i < tableColumnModel.getColumnCount(); i++) {
			// Default for an unknown mode, so every column still gets a width.
			newWidth = LARGE_WIDTH;
			switch (mode) {
			case FIT_MODE:
				String col = table.getColumnName(i);
				fm = table.getTableHeader().getFontMetrics(font);
				// Header text width plus 20 pixels of padding; a 64-pixel title gives 84. Cell
				// contents are not measured.
				newWidth = (fm.stringWidth(col)) + 20;
				// Repeated for each column; the result is the same, so the call order inside the
				// loop does not matter.
				setCheckedItems(true, false, false, false);
				break;
			case LARGE_MODE:
				newWidth = LARGE_WIDTH;
				setCheckedItems(false, false, false, true);
				break;
			case MEDIUM_MODE:
				newWidth = MEDIUM_WIDTH;
				setCheckedItems(false, false, true, false);
				break;
			case SMALL_MODE:
				newWidth = SMALL_WIDTH;
				setCheckedItems(false, true, false, false);
				break;
			}

			// set the column's width
			tableColumnModel.getColumn(i).setWidth(newWidth);
			// Both widths are set because the table layout works from the preferred width and
			// would otherwise drift back.
			tableColumnModel.getColumn(i).setPreferredWidth(newWidth);
		}

		// inform the viewport that its size was changed
		table.revalidate();
	}

	/**
	 * Performs resize operation
	 */
	public abstract void onResize();

	/**
	 * Performs refresh operation
	 */
	public abstract void onRefresh();

	/**
	 * Called when 'fit' item is selected
	 */
	protected abstract void onFitSelected();

	/**
	 * Called when 'large' item is selected
	 */
	protected abstract void onLargeSelected();

	/**
	 * Called when 'medium' item is selected
	 */
	protected abstract void onMediumSelected();

	/**
	 * Called when 'small' item is selected
	 */
	protected abstract void onSmallSelected();

	/**
	 * Creates the resize menu
	 * 
	 * @return the resize menu
	 */
	private JMenu createMenu() {
		JMenu m = new JMenu(LocalizedStrings.getString(resources, "menu.resize"));
		AbstractUserInterface.applyMenuMargin(m);

		// create menu items
		fitItem = new JCheckBoxMenuItem(LocalizedStrings.getString(resources, "item.fit"));
		largeItem = new JCheckBoxMenuItem(LocalizedStrings.getString(resources, "item.large"));
		mediumItem = new JCheckBoxMenuItem(LocalizedStrings.getString(resources, "item.medium"));
		smallItem = new JCheckBoxMenuItem(LocalizedStrings.getString(resources, "item.small"));

		// add action listeners to menu items
		fitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Mode is recorded before the callback so subclasses can read getMode inside it.
				currentMode = FIT_MODE;
				onFitSelected();
			}
		});

		largeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				currentMode = LARGE_MODE;
				onLargeSelected();
			}
		});

		mediumItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				currentMode = MEDIUM_MODE;
				onMediumSelected();
			}
		});

		smallItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				currentMode = SMALL_MODE;
				onSmallSelected();
			}
		});

		// add menu items
		m.add(fitItem);
		m.add(largeItem);
		m.add(mediumItem);
		m.add(smallItem);

		return m;
	}
}
