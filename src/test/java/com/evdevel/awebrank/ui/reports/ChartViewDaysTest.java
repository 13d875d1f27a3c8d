package com.evdevel.awebrank.ui.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankChartView;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.charts.AbstractRangeFilterPanel;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chart views of the current rank and search engine rank reports hand their chart's range on
 * (to the quick report): a chart set to the last 30 days up to 2 days ago starts 30 days ago and
 * ends 2 days ago.
 */
class ChartViewDaysTest
{
	@TempDir
	File dataFolder;

	@Test
	void chartViewsGiveTheChartRangeInOrder() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		if (UserInterface.getMainFrame() == null)
			UserInterface.SetLogHandler();
		ArrayList engines = new ArrayList();
		engines.add(SearchEngineRegistry.getInstance().getSubEngineIds().iterator().next());
		ArrayList keywords = new ArrayList();
		keywords.add(new Query("rank tracker"));
		ApplicationOption.SetUpdateNewPrjAfterCreateIt(false);
		Field showUi = AbstractApplication.class.getDeclaredField("showUiEnabled");
		showUi.setAccessible(true);
		showUi.set(null, Boolean.TRUE);
		try {
			Application.SetNewProject(engines, new ArrayList(), keywords, new ArrayList(), new ArrayList(),
				new ArrayList(), "Charts", new HashMap(), false, new ServerEmailAccount(), new Vector(),
				new Hashtable(), null, null);
			int today = new JulianDay().GetJulianDay();

			CurrentRankChartView currentRank = (CurrentRankChartView)
				((CurrentRankReport) ChoiceGroup.getInstance().findItemById(0)).getView(CurrentRankReport.CHART_VIEW_INDEX);
			SwingUtilities.invokeAndWait(() ->
				((AbstractRangeFilterPanel) currentRank.getPageModel()).setDayRange(today - 30, today - 2, false, false));
			assertEquals(today - 30, currentRank.getStartDay().GetJulianDay(), "current rank chart start");
			assertEquals(today - 2, currentRank.getEndDay().GetJulianDay(), "current rank chart end");

			SERankChartView seRank = (SERankChartView)
				((SERankReport) ChoiceGroup.getInstance().findItemById(2)).getView(SERankReport.VIEW_CHART);
			SwingUtilities.invokeAndWait(() ->
				((AbstractRangeFilterPanel) seRank.getPageModel()).setDayRange(today - 30, today - 2, false, false));
			assertEquals(today - 30, seRank.getStartDay().GetJulianDay(), "search engine rank chart start");
			assertEquals(today - 2, seRank.getEndDay().GetJulianDay(), "search engine rank chart end");
		}
		finally {
			showUi.set(null, Boolean.FALSE);
		}
	}
}
