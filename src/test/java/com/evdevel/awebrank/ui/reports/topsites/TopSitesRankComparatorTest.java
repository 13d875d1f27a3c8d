package com.evdevel.awebrank.ui.reports.topsites;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;

/**
 * The top sites table orders its rows with the column the user clicked: position by default
 * (column 3), a second click on the same header reverses it, a new column becomes the first key
 * and the previous one breaks its ties; for the Google page rank column the higher rank comes
 * first and a site with an unknown rank (negative) goes last.
 */
class TopSitesRankComparatorTest {

	// As TopSitesOutputPanel builds it: 3 sort keys, the digit for a column, column +
	// HALF for the same column reversed.
	private static final int HALF = 8;
	/**
	 * 16 values per sort key: 0-7 a column, 8-15 the same column reversed; column 3 reversed is 3
	 * + 8 = 11.
	 */
	private static final int RADIX = 2 * HALF;

	private static CellData cell(int position, String url) {
		return new CellData(position, url, -1);
	}

	private static CellData cell(int position, String url, int googleRank) {
		CellData c = cell(position, url);
		c.SetGooglePageRank(new GoogleRank(googleRank, -1, -1, false));
		return c;
	}

	private static List<String> urls(List<CellData> cells) {
		List<String> result = new ArrayList<String>();
		for (CellData c : cells)
			result.add(c.mURL);
		return result;
	}

	@Test
	void sortsByPositionAndASecondClickReverses() {
		RankComparator comparator = new RankComparator(3, 3, HALF, RADIX);
		List<CellData> rows = new ArrayList<CellData>(Arrays.asList(
				cell(2, "c.com"), cell(0, "a.com"), cell(1, "b.com")));

		Collections.sort(rows, comparator);
		assertEquals(Arrays.asList("a.com", "b.com", "c.com"), urls(rows));

		// Stands for the second click on the position header.
		comparator.normalize();
		Collections.sort(rows, comparator);
		assertEquals(Arrays.asList("c.com", "b.com", "a.com"), urls(rows));
	}

	@Test
	void newColumnIsFirstKeyAndThePreviousBreaksTies() {
		RankComparator comparator = new RankComparator(3, 3, HALF, RADIX);
		// URL first: a.com comes before both b.com rows, which the previous key, position, orders
		// 1 before 5.
		comparator.push(4); // URL column
		List<CellData> rows = new ArrayList<CellData>(Arrays.asList(
				cell(5, "b.com"), cell(1, "b.com"), cell(3, "a.com")));

		Collections.sort(rows, comparator);
		assertEquals(3, rows.get(0).mPosition);
		assertEquals(1, rows.get(1).mPosition);
		assertEquals(5, rows.get(2).mPosition);
	}

	@Test
	void higherGoogleRankFirstAndUnknownRankLast() {
		RankComparator comparator = new RankComparator(3, 3, HALF, RADIX);
		comparator.push(1); // Google page rank column
		List<CellData> rows = new ArrayList<CellData>(Arrays.asList(
				cell(0, "low.com", 2), cell(1, "unknown.com", -1), cell(2, "high.com", 7)));

		Collections.sort(rows, comparator);
		// 7 before 2; the unknown -1 goes last rather than being sorted as the lowest rank.
		assertEquals(Arrays.asList("high.com", "low.com", "unknown.com"), urls(rows));
	}

	@Test
	void mozRanksLessThanOneApartAreOrderedHigherFirst() {
		RankComparator comparator = new RankComparator(3, 3, HALF, RADIX);
		comparator.push(5); // mozRank column
		List<CellData> rows = new ArrayList<CellData>();
		String[] names = { "a.com", "b.com", "c.com" };
		float[] moz = { 3.2f, 3.7f, 3.5f };
		for (int i = 0; i < names.length; i++) {
			CellData c = cell(i, names[i]);
			c.SetMozPageRank(new MozRank(moz[i], -1, -1, false));
			rows.add(c);
		}

		Collections.sort(rows, comparator);
		// As whole numbers all three would be 3; the full values order them 3.7, 3.5, 3.2.
		assertEquals(Arrays.asList("b.com", "c.com", "a.com"), urls(rows));
	}
}
