/*
 * Chart report panel that, on refresh, either defers its update or queues itself as an action on
 * its owning settings panel. After a query, it hands itself to the subclass's processResultSet and
 * then queues rangeSource. It queues itself only when the owner is the currently selected choice
 * and there is either no parentSource or an active one. Otherwise it asks parentSource to refresh
 * later or flags the owner as changed.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.data.InputValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.ui.AbstractInputPanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.RangePanel;

import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

public abstract class ChartReportPanel extends RangePanel {

	public ChartReportPanel(AbstractSettingsPanel settings,
			AbstractInputPanel inputPanel, Chart chart) {
		super(settings, inputPanel, chart);
	}
	
	public ChartReportPanel(AbstractSettingsPanel settings, 
			AbstractInputPanel inputPanel, AbstractViewPanel viewPanel) {
		super(settings, inputPanel, viewPanel);
	}
	
	/**
	 * Series list that getSeries returns as is; this class never assigns it, so it stays null
	 * until a subclass sets it.
	 */
	protected ArrayList series;
	
	@Override
	public void refresh() {
		AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Refresh called");		
		AbstractSettingsPanel settings = getOwner();
		ChoiceGroup choice = ChoiceGroup.getInstance();
		// Every branch below depends on this: an unselected owner keeps the panel pending instead
		// of queuing it.
		boolean isOwnerSelected = settings.equals(choice.getSelected());
		
		if(parentSource != null) {
			if(!isOwnerSelected) { 
				//the panel is not currently selected
				//but we need to keep it updated
				parentSource.requestRefresh();
				parentSource.getOutputViewManager().getSelectedView().refreshOnShow();
				return;
			} else {
				if(!parentSource.isActive()) {
					parentSource.requestRefresh();
					return;
				}
				//the panel is fully action enabled so just ask for an update
				parentSource.getOutputViewManager().getSelectedView().refreshOnShow();
			}
		} else {
			if(!isOwnerSelected) {
				// With no parentSource and the owner unselected, the owner is only flagged as
				// changed and nothing is queued.
				settings.setChanged(true);
				return;
			}
		}
				
		// Reached only when the owner is selected and parentSource is absent or active.
		Vector actions = new Vector();
		actions.add(this);
		getOwner().addActions(actions);		
	}
	
	public InputValues getChartData() {
		return dataModel.getInput();
	}
	
	@Override
	public void showResults() {
		// Passing this works because the panel is itself a DatabaseAccess, so the subclass reads
		// the results through it.
		processResultSet(this); 
		AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Process ResultSet & Refresh UI.");
		//update this panel actions to run 
		Vector actions = new Vector();
		// Queues rangeSource on the owner once the results have been processed.
		actions.add(rangeSource);
		getOwner().addActions(actions);
	}
	
	public boolean isChartPanel() {
		return true;
	}
	
	public abstract void processResultSet(DatabaseAccess dbaccess);

		
	public ArrayList getSeries() {
		return series;
	}
}
