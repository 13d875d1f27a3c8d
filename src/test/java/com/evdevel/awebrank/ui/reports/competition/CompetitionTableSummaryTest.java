package com.evdevel.awebrank.ui.reports.competition;

import static com.evdevel.awebrank.ui.SEListManagerTest.startProgram;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.firstEngine;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.newProject;
import static com.evdevel.awebrank.ui.reports.currentrank.CurrentRankViewsTest.queries;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The competition table's summary strip, filled by ProjectStorage as the table panel fills it (the
 * compare day's values first, then the selected day's): a keyword whose number grows counts as
 * moved down, one that had no number on the compare day counts as added.
 */
class CompetitionTableSummaryTest
{
	@TempDir
	File dataFolder;

	@Test
	void worseNumberIsMovedDownAndNewOneIsAdded() throws Exception
	{
		startProgram(dataFolder);
		ArrayList domains = new ArrayList();
		domains.add(new DomainValue("http://example.com"));
		Project project = newProject("Competition", firstEngine(), queries("rank tracker"), domains);
		ProjectStorage storage = project.GetStorage();
		HashMap queryMap = storage.getQueryMap(null);
		HashMap seMap = storage.getSearchEngineMap(null);
		Integer keywordId = (Integer) queryMap.keySet().iterator().next();
		Integer engineId = (Integer) seMap.keySet().iterator().next();
		CompetitionModel model = new CompetitionModel(project);
		CompetitionSummaryTable summary = new CompetitionSummaryTable();

		// keywords as columns: 3 on the compare day, 7 on the selected day
		model.SetKeysOnHeaders(true);
		storage.fillCompetitionTable(model, queryMap, seMap, day(keywordId, engineId, 3L),
			day(keywordId, engineId, 7L), null, -1, "", null, summary);
		assertEquals("[0, 0, 0, 1, 0]", counts(summary));

		// keywords as rows: none on the compare day, 4 on the selected day
		model.SetKeysOnHeaders(false);
		storage.fillCompetitionTable(model, queryMap, seMap, day(keywordId, engineId, 0L),
			day(keywordId, engineId, 4L), null, -1, "", null, summary);
		assertEquals("[1, 0, 0, 0, 0]", counts(summary));
	}

	private static CompetitionValueMap day(Integer keywordId, Integer engineId, long value)
	{
		CompetitionValueMap map = new CompetitionValueMap();
		map.putIntValue(keywordId, engineId, value);
		return map;
	}

	/** The counts row: added, not available, moved up, moved down, not changed. */
	private static String counts(CompetitionSummaryTable summary)
	{
		ArrayList row = new ArrayList();
		for (int i = 0; i < summary.getColumnCount(); i++) {
			row.add(summary.getValueAt(1, i));
		}
		return row.toString();
	}
}
