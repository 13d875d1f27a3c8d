/*
 * Opens a new project named "Charts" in the program's window and sets two chart views to the same
 * day range: the current rank chart and the search engine rank chart. Each view's page model is a
 * range filter panel. Its setDayRange call runs on the event thread, and then the view's start and
 * end days are read back as Julian day numbers. With today = T, the expected start is T-30 and the
 * expected end is T-2, so a swapped pair fails either assertion.
 */
package com.evdevel.awebrank.ui.reports;

import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.onNewProjectInWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankChartView;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.charts.AbstractRangeFilterPanel;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.util.JulianDay;

import java.io.File;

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
	void chartViewsGiveTheChartRangeInOrder() throws Throwable
	{
		onNewProjectInWindow(dataFolder, "Charts", () -> {
			// Julian day numbers are plain ints, so days back from today are simple subtraction.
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
		});
	}
}
