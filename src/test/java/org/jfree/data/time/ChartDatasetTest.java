package org.jfree.data.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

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
		assertFalse(dataset.ChartHasData());

		other.add(new Day(1, 3, 2010), 4.0);
		assertTrue(dataset.ChartHasData());

		ArrayList found = dataset.getSeriesCollection("other.com");
		assertEquals(1, found.size());
		assertSame(other, found.get(0));
		assertEquals(0, dataset.getSeriesCollection("missing.com").size());
	}
}
