/*
 * Handles mouse input on the competition table. A popup trigger selects the row under the pointer
 * and shows a menu, while a double or later click opens the matching search page in the browser.
 * Column positions from ColumnAtPoint are lowered by one, so the first column, which holds the row
 * keys, gives a negative index and opens nothing; openCell adds the one back before asking the
 * model. Depending on GetKeysOnHeaders, the query comes from the column header and the engine ID
 * from the row's first cell, or the other way round.
 */
package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * MouseListener that will handle clicks on cells and fire the proper actions.
 */
public class TableMouseListener extends MouseAdapter {

	private CompetitionTable table;

	private ResourceBundle bundle = Application.getResourceBundle();

	private ColumnWidthManager columnManager;

	public TableMouseListener(CompetitionTable table, ColumnWidthManager columnManager) {
		this.table = table;
		this.columnManager = columnManager;
	}

	public void mousePressed( MouseEvent e ) {
		showPopupMenu(e);
	}

	public void mouseReleased( MouseEvent e ) {
		showPopupMenu(e);
	}

	public void mouseClicked( MouseEvent e ) {
		// A single click returns at once, so only the second and later clicks of a sequence open a
		// page.
		if( e.getClickCount() == 1 )
			return;
		handleClick(e);
	}

	private void showPopupMenu( MouseEvent e ) {
		// The trigger is checked on both press and release, since platforms report it on either.
		if( !e.isPopupTrigger() )
			return;

		final int row = table.rowAtPoint(e.getPoint());
		final int column = table.ColumnAtPoint(e) - 1;
		JPopupMenu popupMenu = null;
		// Selects the row under the pointer before any menu is built, whichever column was
		// clicked.
		table.getSelectionModel().setSelectionInterval(row, row);

		if( column >= 0 ) {
			JMenuItem openInBrowser = new JMenuItem(LocalizedStrings.getString(bundle,
					"open.in.browser"));
			popupMenu = new JPopupMenu();
			openInBrowser.addActionListener(new ActionListener() {

				// Uses the row and column captured when the menu was built, so the item opens the
				// cell that was right-clicked even if the selection changes afterwards.
				public void actionPerformed( ActionEvent e ) {
					openCell(row, column);
				}
			});
			popupMenu.add(openInBrowser);
		}

		// the column width menu is offered unless the table uses resize mode 2
		if( table.getAutoResizeMode() != 2 ) {
			if( popupMenu == null )
				popupMenu = new JPopupMenu();
			popupMenu.add(columnManager.getMenu());
		}
		// show context menu
		if( popupMenu != null )
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	private void handleClick( MouseEvent e ) {
		int row = -1;
		int column = -1;
		Point location = e.getPoint();
		row = table.rowAtPoint(location);
		column = table.ColumnAtPoint(e) - 1;

		if( column < 0 )
			return;

		openCell(row, column);
	}

	private void openCell( int row, int column ) {

		column += 1;
		Query query = null;
		Integer engineID = null;
		CompetitionModel model = table.GetCompetitionModel();
		if( model.GetKeysOnHeaders() ) {
			query = model.GetQueryByID(model.GetColumnHeaderID(column));
			engineID = (Integer) model.getValueAt(row, 0);
		} else {
			query = model.GetQueryByID((Integer) model.getValueAt(row, 0));
			engineID = model.GetColumnHeaderID(column);
		}
		openReport(engineID, query);

	}

	/**
	 * Opens the given report in default browser
	 * 
	 * @param sengineID Engine ID of the query
	 * @param query Query
	 */
	public static void openReport( int sengineID, Query query ) {
		URL url = ReportUtils.getSearchPageUrl(sengineID, query, 1);
		// When no URL can be built for this engine and query, nothing is opened.
		if( url == null )
			return;
		Application.GetBrowserOpener().open(url.toString());
	}
}
