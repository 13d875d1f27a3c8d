package com.evdevel.awebrank.ui.reports.competition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.evdevel.awebrank.searchengine.Query;

/**
 * The competition table keeps one value per view (search engine) and item: a cell without a
 * stored value reads -1 (shown as not available), values of one view do not leak into another,
 * and keywords are stored under their id, so a keyword and a site with the same id share a cell.
 */
class CompetitionValueMapTest {

	/**
	 * The id is set explicitly because keyword values are stored under it; the text is the same
	 * for every query.
	 */
	private static Query query(int id) {
		Query q = new Query("seo tools", 1);
		q.SetID(id);
		return q;
	}

	@Test
	void missingValuesReadMinusOne() {
		CompetitionValueMap map = new CompetitionValueMap();
		assertEquals(Long.valueOf(-1L), map.getQueryValue(query(7), 1));
		assertEquals(Long.valueOf(-1L), map.getIntValue(3, 1));

		map.putIntValue(3, 1, 1200L);
		// A value for item 3 leaves item 4 unset.
		assertEquals(Long.valueOf(-1L), map.getIntValue(4, 1));
	}

	@Test
	void valuesAreKeptPerView() {
		CompetitionValueMap map = new CompetitionValueMap();
		map.putQueryValue(query(7), 1, 52000L);
		map.putQueryValue(query(7), 2, 800L);

		assertEquals(Long.valueOf(52000L), map.getQueryValue(query(7), 1));
		assertEquals(Long.valueOf(800L), map.getQueryValue(query(7), 2));
		// View 3 was never written.
		assertEquals(Long.valueOf(-1L), map.getQueryValue(query(7), 3));
	}

	@Test
	void keywordAndSiteWithTheSameIdShareACell() {
		CompetitionValueMap map = new CompetitionValueMap();
		map.putQueryValue(query(5), 1, 10L);
		map.putIntValue(5, 1, 20L);

		// The int value, written second, replaces the keyword's 10 in the shared cell.
		assertEquals(Long.valueOf(20L), map.getQueryValue(query(5), 1));
	}
}
