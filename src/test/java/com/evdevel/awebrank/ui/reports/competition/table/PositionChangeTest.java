package com.evdevel.awebrank.ui.reports.competition.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A competition cell's change: a rank that goes from 8 to 5 has moved up three places.
 */
class PositionChangeTest {

	@Test
	void betterRankIsMovedUp() {
		PositionChange change = new PositionChange(8L, 5L);

		assertEquals(PositionChange.UP, change.getChangeState());
		assertEquals("5(+3)", change.toString());
		assertEquals(PositionChange.DOWN, new PositionChange(3L, 7L).getChangeState());
	}
}
