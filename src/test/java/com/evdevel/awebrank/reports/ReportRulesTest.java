package com.evdevel.awebrank.reports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.RankData;

/**
 * Rules the report generators share: restoring a stored column order, the enabled-column
 * selection, and the visibility values a report row gives per column.
 */
class ReportRulesTest {

	@Test
	void missingColumnSlotsAreFilledInDefaultOrder() {
		// stored order {2, -1, 0} over defaults {0, 1, 2}: the free slot gets the first unused id
		final int[] order = { 2, -1, 0 };
		// The array is changed in place. Ids 0 and 2 are already taken, so the -1 slot gets 1.
		ReportUtils.fillUnassigned(new int[] { 0, 1, 2 }, order);
		assertArrayEquals(new int[] { 2, 1, 0 }, order);
	}

	@Test
	void aColumnIsUnusedOnlyWhenKnownAndNotTakenBefore() {
		final int[] defaults = { 0, 1, 2 };
		final int[] used = { 2, 2, 0 };
		// Id 2 at position 0 has no earlier slot to clash with. At position 1, used[0] already
		// holds 2.
		assertTrue(ReportUtils.isUnusedIn(defaults, 2, 0, used));
		assertFalse(ReportUtils.isUnusedIn(defaults, 2, 1, used), "already used at position 0");
		assertFalse(ReportUtils.isUnusedIn(defaults, 7, 0, used), "not a column of the report");
	}

	@Test
	void enabledFlagsAreIndexedByColumnId() {
		// Flags are looked up by id, not by position. Ids 0 and 2 are enabled and id 1 is not, so
		// 2 and 0 remain in their stored order.
		final int[] visible = ReportUtils.filterIndices(new int[] { 2, 0, 1 }, new boolean[] { true, false, true });
		assertArrayEquals(new int[] { 2, 0 }, visible);
	}

	@Test
	void quotedCsvCellsDoubleInnerQuotes() {
		final ReportTemplate template = new ReportTemplate();
		template.setExportInsertIntoQuotes(true);
		// Inner quotes are doubled and the cell is wrapped: say "hi" becomes "say ""hi""".
		assertEquals("\"say \"\"hi\"\"\"", ReportUtils.quoteForCsv(template, "say \"hi\""));
	}

	@Test
	void postReportCommandWithLongOutputFinishes(@TempDir File folder) throws Exception {
		// the command writes 200 KB to standard output, more than a pipe holds
		final File script = new File(folder, "post.sh");
		final FileWriter out = new FileWriter(script);
		out.write("head -c 200000 /dev/zero\n");
		out.close();
		final ReportTemplate template = new ReportTemplate();
		template.setUseProjectReportsPath(false);
		template.setSaveTempletized(false);
		template.setPath(folder.getAbsolutePath());
		template.setType(8);
		template.setCommand("/bin/sh");
		template.setCommandParam(script.getAbsolutePath());
		// Runs in another thread and is aborted after 30 seconds, so output left unread fails the
		// test instead of hanging it. The script needs /bin/sh.
		assertTimeoutPreemptively(Duration.ofSeconds(30), new Executable() {
			public void execute() throws Throwable {
				ReportUtils.runExternalCommand(template);
			}
		});
	}

	@Test
	void visibilityColumnsReadTheRowCounters() {
		// no comparison (previous day -1): four samples at positions 1, 3 and 8 plus one not found
		final DomainRow row = new DomainRow(10, -1, null);
		row.setMaxPosition(50);
		// The middle RankData value is the 0-based place: 0, 2 and 7 give positions 1, 3 and 8,
		// and -1 means not found.
		row.recordOverview(new RankData(0, 0, 1));
		row.recordOverview(new RankData(0, 2, 1));
		row.recordOverview(new RankData(0, 7, 1));
		row.recordOverview(new RankData(0, -1, 1));

		// column ids of VisibilityTableOutputPanel: FIRST_PLACE 0, TOP5 1, TOP10 2, TOP30 4,
		// RANKED 10, NOT_RANKED 11, VISIBILITY_SCORE 12, TOP3 22
		final int[] types = { 0, 1, 2, 4, 10, 11, 12, 22 };
		// Each ranked sample adds 31 minus its position to the score: 30 + 28 + 23 = 81.
		final float[] expected = { 1, 2, 3, 3, 3, 1, 30 + 28 + 23, 2 };
		for (int i = 0; i < types.length; i++) {
			// i indexes types. values[0] is the row's value and values[1] the previous day's,
			// which is 0 here.
			final float[] values = ReportUtils.getRankValues(row, i, types);
			assertEquals(expected[i], values[0], 0.001f, "column " + types[i]);
			assertEquals(0f, values[1], 0.001f, "no previous day for column " + types[i]);
		}
	}
}
