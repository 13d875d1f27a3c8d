package org.jfree.data.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.charts.TimeSeriesChart;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A chart counts as empty (and is left out of a report) until one of its series holds a value;
 * the legend finds all series of a key, the comparison series included.
 */
class ChartDatasetTest {

	@Test
	void emptyUntilASeriesHoldsAValueAndSeriesAreFoundByKey() {
		ChartDataset dataset = new ChartDataset();
		TimeSeries rank = new TimeSeries("example.com");
		TimeSeries other = new TimeSeries("other.com");
		dataset.addSeries(rank);
		dataset.addSeries(other);
		// Series without any value still count as no data.
		assertFalse(dataset.ChartHasData());

		// One value in any series, not only the first, is enough.
		other.add(new Day(1, 3, 2010), 4.0);
		assertTrue(dataset.ChartHasData());

		// Lookup by key gives a list, which is empty and not null for an unknown key.
		ArrayList found = dataset.getSeriesCollection("other.com");
		assertEquals(1, found.size());
		assertSame(other, found.get(0));
		assertEquals(0, dataset.getSeriesCollection("missing.com").size());
	}

	/** A chart of values from 0 to 50 without chosen bounds: its axis starts at 0, so the zeros show. */
	@Test
	void chartOfValuesFromZeroShowsTheZeros(@TempDir File dataFolder) {
		// Set up first, since initChart reads the application's resource bundle.
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		TimeSeriesChart chart = new TimeSeriesChart(false, "date", false, false);
		chart.initChart(AbstractApplication.getResourceBundle());
		TimeSeries visibility = new TimeSeries("example.com");
		visibility.add(new Day(1, 3, 2010), 0.0);
		visibility.add(new Day(2, 3, 2010), 50.0);
		chart.addSeries(visibility);
		chart.updateRange(0, Long.MAX_VALUE); // no bounds chosen: the data's own range
		// A lower bound above 0 would hide the zero values.
		assertEquals(0.0, chart.getChart().getXYPlot().getRangeAxis().getLowerBound());
	}
}
