/*
 * Shows daily ranks per URL, with a single fixed URL column, from a DailyRankChart of the owner's
 * project. loadData filters by the project's selected keyword and search engine with no page list,
 * and applyDataKeyChange checks the new key against the input through
 * DateRangePanel.matchesCurrentRank.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.DailyRankChart;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.data.InputValues;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.util.LocalizedStrings;

public class UrlReportPanel extends MultipleDateOutputPanel
{

	/**
	 * Resolved once at class load and shared by all instances.
	 */
	private static final String[] urlResourceKeys =
		  new String[] { LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cr.url"), };

	public UrlReportPanel(AbstractSettingsPanel owner, MultipleSelectDatePanel input, MultipleDateView dateView,
	    int id)
	{
		super(owner, input, dateView, id, new DailyRankChart((Project) owner.getProject()));
	}

	@Override
	protected void loadData()
	{
		int seId = getProject().GetSelectedSEID();
		int keyId = getProject().GetSelectedKeyID();
		// null means no page filter, unlike SearchEngineReportPanel, which passes the pages chosen
		// in URLInputPanel.
		dataStore.setFiltersWithFilteredRows(keyId, seId, null);
		dataStore.load(this);
	}

	@Override
	protected boolean applyDataKeyChange(InputValues currentDataKey)
	{
		return DateRangePanel.matchesCurrentRank((CurrentRankReport)getInput(), currentDataKey);
	}

	@Override
  protected String[] getFixedColumnNames()
  {
	  return urlResourceKeys;
  }
}
