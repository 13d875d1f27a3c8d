/*
 * Checks the int-keyed collections: IntHashSet adding, finding, removing and copying a couple of
 * hundred ids, and IntHashTable keeping every key when copied with putAll.
 */
package com.evdevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IntHashSetTest
{
	@Test
	void idsSurviveGrowthAndCopies()
	{
		IntHashSet ids = new IntHashSet();
		// Steps of 3 from -300 up to 297 give 200 distinct ids; 0 is one of them, so adding it
		// again returns false.
		for (int i = -300; i < 300; i += 3)
		{
			assertTrue(ids.add(i));
		}
		assertFalse(ids.add(0));
		assertEquals(200, ids.size());
		assertTrue(ids.contains(-300));
		assertFalse(ids.contains(1));
		assertTrue(ids.remove(3));
		assertFalse(ids.contains(3));

		IntHashSet copy = new IntHashSet();
		copy.addAll(ids);
		assertEquals(ids, copy);
		int[] keys = copy.getKeys();
		Arrays.sort(keys);
		// Only 3 was removed, which leaves 199 ids, with -300 and 297 at the two ends once sorted.
		assertEquals(199, keys.length);
		assertEquals(-300, keys[0]);
		assertEquals(297, keys[198]);
	}

	@Test
	void tableKeepsEveryEntryOfABucket()
	{
		// Keys 1, 4 and 7 differ by 3, the number given to the constructor; the copy must keep all
		// three, and get accepts an int or an Integer key.
		IntHashTable table = new IntHashTable(3);
		table.put(1, "a");
		table.put(4, "b");
		table.put(7, "c");
		IntHashTable all = new IntHashTable();
		all.putAll(table);
		assertEquals(3, all.size());
		assertEquals("c", all.get(7));
		assertEquals("b", all.get(Integer.valueOf(4)));
	}
}
