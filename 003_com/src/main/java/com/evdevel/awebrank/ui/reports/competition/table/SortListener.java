/*
 * Updates the model's sort when a header is clicked: the current column flips its order, and any
 * other column becomes the sorting column with order false. Then the model is sorted, the output
 * panel saves its sorting, and a repaint is queued on the event thread.
 */
package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;

import javax.swing.SwingUtilities;

public class SortListener implements ColumnClickListener {

	private CompetitionModel model;
	
	private CompetitionTable table;
	
	public SortListener(CompetitionTable table, CompetitionModel model) {
		this.model = model;
		this.table = table;
	}
	
	public void columnClicked(ColumnClickEvent evt) {
		if (model == null) return;
		int column = evt.getColumn();
		if (column == model.GetSortingColumn()) {
			model.SetSortingOrder(!model.GetSortingOrder());
		} else {
			model.SetSortingColumn(column);
			model.SetSortingOrder(false);
		}
		model.Sort();
		table.GetOutputPanel().saveSortingFromModel();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				table.repaint();
			}
		});
	}
}
