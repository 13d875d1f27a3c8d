/*
 * Shows ranks per search engine, with fixed engine and URL columns, drawing its data from a
 * SearchEngineRankChart of the owner's project. Rows are ordered by the project's search-engine
 * comparator rather than by name. loadData filters by the selected keyword and the pages chosen in
 * URLInputPanel, and applyDataKeyChange defers to DateRangePanel.matchesSerank.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.SearchEngineRankChart;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.util.LocalizedStrings;

import java.util.AbstractList;

public class SearchEngineReportPanel extends MultipleDateOutputPanel
{
	public static class SortByEngineEntry extends RowComparator
	{
		Project project;

		public SortByEngineEntry(int columnNo, Project project)
		{
			super(columnNo);
			this.project = project;
			// The sort column is forced to 0 whatever column number was passed in.
			setSortColumn(0);
		}

		@Override
		public int compareNames(MultipleDateOutputPanel.MultipleDateRow row1, MultipleDateOutputPanel.MultipleDateRow row2)
		{
			// Rows are compared by rowIndex through the project's comparator, not by their text.
			return project.GetSEComparator().compare(row1.rowIndex, row2.rowIndex);
		}
	}

	/**
	 * Resolved once when the class loads, so all instances share these labels.
	 */
	private static final String[] resourceKeys = new String[]
	{ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cr.se"),
		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cr.url"), };

	public SearchEngineReportPanel(AbstractSettingsPanel owner,
																 MultipleSelectDatePanel input,
																 MultipleDateView dateView, int id)
	{
		super(owner, input, dateView, id, new SearchEngineRankChart((Project) owner.getProject()));
		dataStore.setRowComparator(new SortByEngineEntry(id, (Project) owner.getProject()));
	}

	@Override
	protected boolean applyDataKeyChange(InputValues currentDataKey)
	{
		return DateRangePanel.matchesSerank(currentDataKey);
	}

	@Override
	protected void loadData()
	{
		int keywordId = getProject().GetSelectedKeyID();
		AbstractList urlPages = URLInputPanel.getInstance(getProject()).getSelectedPages();
		// -1 fills the slot where UrlReportPanel passes the search-engine id.
		dataStore.setFiltersWithFilteredRows(keywordId, -1, urlPages);
		dataStore.load(this);
	}

	@Override
	protected String[] getFixedColumnNames()
	{
		return resourceKeys;
	}

}
