/*
 * Builds the competition table, which compares ranking positions for selected queries across
 * search engines, and passes it to the report's output writer. Only prepare does real work; the
 * other ReportSection methods return fixed placeholder values. prepare either reuses a model and
 * summary table already stored on the report, or builds rows from project storage for the chosen
 * date, compared with a previous date when comparison is on. Each row is a label cell followed by
 * PositionChange cells. Rows where every cell is not available, or no cell passes the filter, are
 * dropped. The counts of kept rows go into the summary table, and the writer's concrete class
 * decides which write call gets the table.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.CompetitionValueMap;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.summary.SummaryCounts;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionModel;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionRow;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class prepares all the data to be written in the reports.
 * It is a report section.
 */
public class CompetitionReport extends ReportSection {

	/**
	 * Constructor
	 *
	 * @param generator - the report container
	 */
	public CompetitionReport(AbstractReportGenerator generator) {
		super(generator);
	}

	// <editor-fold defaultstate="collapsed" desc="Implements ReportSection">
	/**
	 * @return Dummy message (competition)
	 */
	@Override
	public String getTitle() {
		// The title is a constant; it does not depend on the settings or the data.
		return "Dummy message (competition)";
	}

	/**
	 * The query, log name, result set, date range and target methods return empty, zero or null,
	 * because prepare reads its data from project storage rather than from a result set.
	 */
	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public String getLogName() {
		return "";
	}

	/**
	 * @return array of column titles
	 */
	@Override
	public String[] getColumnTitles() {
		String[] columnTitles = {""};
		return columnTitles;
	}

	@Override
	public AbstractResultSet getResultSet() {
		return null;
	}

	@Override
	public int getDateRangeMode() {
		return 0;
	}

	@Override
	public JulianDay getStartDay() {
		return null;
	}

	@Override
	public JulianDay getEndDay() {
		return null;
	}

	@Override
	public int getQueryTarget() {
		return 0;
	}

	/**
	 * Does nothing
	 */
	@Override
	public void beforeQuery() {
		
	}

	/**
	 * Prepares all the data to be written in the report.
	 */
	@Override
	public void prepare() {
		// The inherited report field is cast to CompetitionReport2, so this section can only run
		// inside that report type.
		CompetitionReport2 report = (CompetitionReport2)this.report;
		
		ReportTemplate settings = (ReportTemplate)report.getReportSettings();
		IReportWriter writer = report.getReportWriter();
		ProjectStorage storage = ((Project)report.getProject()).GetStorage();

		// A nonzero grouping puts engines in rows and queries in columns; zero puts queries in
		// rows and engines in columns.
		boolean groupQueriesByEngine = settings.getGrouping() != 0;
		boolean compareToPrev = settings.isComparisonShown();
		int dateId = settings.getDateId();
		int prevDayRef = settings.getPrevDayRef();
		// prevValueMap stays null unless comparison is on; every read of it below is guarded by
		// compareToPrev.
		CompetitionValueMap valueMap,prevValueMap = null;

		Vector columnTitles = new Vector();
		Vector table = new Vector();
		// This empty summary is replaced by the stored one when the report already holds data.
		CompetitionSummaryTable summaryTable = new CompetitionSummaryTable();

		// Raw casts: the lists are assumed to hold Query and Integer elements, which the loops
		// below rely on.
		ArrayList<Query> queries = (ArrayList)settings.getFilteredQueries();
		ArrayList<Integer> engines = (ArrayList)settings.getSelectedSes();
		String dictionaryElem1 = LocalizedStrings.getString(Application.getResourceBundle(), "se.title");
		String dictionaryElem2 = LocalizedStrings.getString(Application.getResourceBundle(), "query.title");
		
		// Storage is read even when stored report data is used later, in which case these maps go
		// unused.
		valueMap = storage.getCompetitionData(dateId, this);

		if (compareToPrev) {
			prevValueMap = storage.getCompetitionData(prevDayRef, this);
		}

		// Stored report data is an Object array with the model at index 0 and the summary table at
		// index 1. The model's own header flag overrides the grouping from the settings.
		if (report.hasReportData()) {
			CompetitionModel model = (CompetitionModel)((Object[])report.getReportData())[0];
			summaryTable = (CompetitionSummaryTable)((Object[])report.getReportData())[1];
			groupQueriesByEngine = model.GetKeysOnHeaders();
			Vector modelData = model.GetData();

			if (groupQueriesByEngine) {
				// The table is built only when the model has rows and its first row is not empty;
				// otherwise the report counts as empty.
				if (!(modelData.size() <= 0 || modelData.size() > 0 && ((CompetitionRow)modelData.get(0)).size() <= 0)) {
					columnTitles.add(model.getColumnName(0));
					for (int i = 1; i < model.getColumnCount(); i++) {
						columnTitles.add(model.GetObjectOnHeader(i));
					}
					for (int i = 0; i < model.getRowCount(); i++) {
						Vector tableRow = new Vector();
						// The first-column cast must match the grouping: IdentifiedLabel for
						// engine rows, Query for query rows.
						tableRow.add((IdentifiedLabel)model.GetObjectOnFirstCol(i));
						for (int j = 1; j < model.getColumnCount(); j++) {
							tableRow.add((PositionChange)model.getValueAt(i, j));
						}
						table.add(tableRow);
					} 
				}
			} else {
				if (!(modelData.size() <= 0 || modelData.size() > 0 && ((CompetitionRow)modelData.get(0)).size() <= 0)) {
					columnTitles.add(model.getColumnName(0));
					for (int i = 1; i < model.getColumnCount(); i++) {
						columnTitles.add(model.GetObjectOnHeader(i));
					}
					for (int i = 0; i < model.getRowCount(); i++) {
						Vector tableRow = new Vector();
						tableRow.add((Query)model.GetObjectOnFirstCol(i));
						for (int j = 1; j < model.getColumnCount(); j++) {
							tableRow.add((PositionChange)model.getValueAt(i, j));
						}
						table.add(tableRow);
					} 
				}
			}
		} else {
			// These holders are reused for every cell of every row.
			Long prevContent = null;
			Long content = null;
			PositionChange positionChange = null;

			if (groupQueriesByEngine) {
				// Both lists must be non-empty; otherwise no row is added and the report falls
				// into the no-data path.
				if (engines.size() > 0 && queries.size() > 0) {
					columnTitles.add(dictionaryElem1);
					
					for (int i = 0; i < queries.size(); i++) {
						columnTitles.add(queries.get(i));
					}

					IdentifiedLabel header = null;
					for (int i = 0; i < engines.size(); i++) {
						Vector tableRow = new Vector();
						// The label carries the engine id, which the storage lookups below use,
						// along with its display name from the registry.
						header = new IdentifiedLabel(engines.get(i), 
								SearchEngineRegistry.getInstance().getDisplayNameById(engines.get(i).intValue()));
						tableRow.add(header);

						boolean allNotAvailable = true;
						boolean atLeastOne = false;
						SummaryCounts summaryCounts = new SummaryCounts();
						for (int j = 0; j < queries.size(); j++) {
							// Reset so that each cell starts with a null previous value; it only
							// becomes non-null when comparison is on.
							prevContent = null;
							content = valueMap.getQueryValue(queries.get(j), header.getId());
							if (compareToPrev) prevContent = prevValueMap.getQueryValue(queries.get(j), header.getId());
							positionChange = new PositionChange(prevContent, content);
							// In engine grouping the filter gets a null colour. Query grouping
							// passes the query's colour instead. A cell that fails the filter is
							// still added, but it is disabled.
							if (ReportUtils.matchesFilter(positionChange, null, settings.getFilterObject())) {
								atLeastOne = true;
							} else {
								positionChange.setEnabled(false);
							}

							tableRow.add(positionChange);
							// -3 and -2 mean the query was not found
							if (positionChange.getChangeState() != -3 
									&& positionChange.getChangeState() != -2) 
								allNotAvailable = false;

							// Enabled cells are always counted. Disabled cells are counted only
							// when the competition-not-match preference is set. For example, a
							// filtered-out cell with state 1 adds one moved-up item only under
							// that preference. States outside -3..2 are not counted.
							if (positionChange != null) {
								if (ReportPreferencesPanel.isCompetitionNotMatch() && !positionChange.getEnabled() 
										|| positionChange.getEnabled()) {
									switch (positionChange.getChangeState()) {
										case -3:
										case -2: summaryCounts.addNotAvailable(1); break;
										case -1: summaryCounts.addMovedDown(1); break;
										case 0: summaryCounts.addNotChanged(1); break;
										case 1: summaryCounts.addMovedUp(1); break;
										case 2: summaryCounts.addAdded(1); break;
									}
								}
							}
						}

						// The row is kept only when at least one cell is not -3/-2 and at least
						// one cell passed the filter. For example, an engine with three queries
						// that are all -2 is dropped, and its counts never reach the summary.
						if (!(allNotAvailable || !atLeastOne)) {
							table.add(tableRow);
							summaryTable.AddAddedItems(summaryCounts.getAdded());
							summaryTable.AddMovedDownItems(summaryCounts.getMovedDown());
							summaryTable.AddMovedUpItems(summaryCounts.getMovedUp());
							summaryTable.AddNotAvailableItems(summaryCounts.getNotAvailable());
							summaryTable.AddNotChangedItems(summaryCounts.getNotChanged());
						}
					}
				}
			} else {
				// Mirror of the engine branch with the axes swapped: queries become rows and
				// engines become column headers.
				if (queries.size() > 0 && engines.size() > 0) {
					columnTitles.add(dictionaryElem2);

					for (int i = 0; i < engines.size(); i++) {
						columnTitles.add(new IdentifiedLabel(engines.get(i),
								SearchEngineRegistry.getInstance().getDisplayNameById(engines.get(i).intValue())));
					}

					Query queryCell = null;
					for (int i = 0; i < queries.size(); i++) {
						Vector tableRow = new Vector();
						queryCell = queries.get(i);
						tableRow.add(queryCell);

						boolean allNotAvailable = true;
						boolean atLeastOne = false;
						SummaryCounts summaryCounts = new SummaryCounts();

						for (int j = 0; j < engines.size(); j++) {
							prevContent = null;
							content = valueMap.getQueryValue(queryCell,engines.get(j));
							if (compareToPrev) prevContent = prevValueMap.getQueryValue(queryCell,engines.get(j));
							positionChange = new PositionChange(prevContent, content);

							// The row's query colour goes to the filter, and black is used when
							// the query has no colour.
							Color queryColor = ((Query)tableRow.get(0)).GetColor();
							if (ReportUtils.matchesFilter(positionChange, (queryColor == null) ? Color.black : queryColor, settings.getFilterObject())) {
								atLeastOne = true;
							} else {
								positionChange.setEnabled(false);
							}

							tableRow.add(positionChange);
							// -3 and -2 mean the query was not found
							if (positionChange.getChangeState() != -3 
									&& positionChange.getChangeState() != -2) 
								allNotAvailable = false;

							if (positionChange != null) {
								if (ReportPreferencesPanel.isCompetitionNotMatch() && !positionChange.getEnabled() || positionChange.getEnabled()) {
									switch (positionChange.getChangeState()) {
										case -3:
										case -2: summaryCounts.addNotAvailable(1); break;
										case -1: summaryCounts.addMovedDown(1); break;
										case 0: summaryCounts.addNotChanged(1); break;
										case 1: summaryCounts.addMovedUp(1); break;
										case 2: summaryCounts.addAdded(1); break;
									}
								}
							}
						}

						// Same keep rule as the engine branch; only kept rows add their counts to
						// the summary table.
						if (!(allNotAvailable || !atLeastOne)) {
							table.add(tableRow);
							summaryTable.AddAddedItems(summaryCounts.getAdded());
							summaryTable.AddMovedDownItems(summaryCounts.getMovedDown());
							summaryTable.AddMovedUpItems(summaryCounts.getMovedUp());
							summaryTable.AddNotAvailableItems(summaryCounts.getNotAvailable());
							summaryTable.AddNotChangedItems(summaryCounts.getNotChanged());
						}
					}
				}
			}
		}
		boolean emptyReport;
		emptyReport = table.size() == 0;
		// The header is set visible only when the table has no rows.
		report.setHeaderVisible(emptyReport);
		// When the table is empty, the HTML table and Excel writers get no no-data message; other
		// writers do. Otherwise each writer class gets its own call: CSV gets titles and rows;
		// text also gets the summary; HTML, PDF and Excel get the grouping flag and summary; XML
		// gets only the grouping flag. A writer of any other class receives nothing.
		if (emptyReport) {
			if (!(writer instanceof com.evdevel.awebrank.reports.competition.CompetitionTableHtmlWriter)
					&& !(writer instanceof com.evdevel.awebrank.reports.competition.ExcelReportWriter)) {
				writer.AddNoDataMessage();
			}
		} else if (writer instanceof com.evdevel.awebrank.reports.competition.CsvReportWriter) {
			((com.evdevel.awebrank.reports.competition.CsvReportWriter)writer).writeTable(columnTitles, table);
		} else if (writer instanceof com.evdevel.awebrank.reports.competition.TextReportWriter) {
			((com.evdevel.awebrank.reports.competition.TextReportWriter)writer).writeTable(columnTitles, table, summaryTable);
		} else if (writer instanceof com.evdevel.awebrank.reports.competition.CompetitionTableHtmlWriter) {
			((com.evdevel.awebrank.reports.competition.CompetitionTableHtmlWriter)writer).addPagesAndSummary(columnTitles, table, groupQueriesByEngine, summaryTable);
		} else if (writer instanceof com.evdevel.awebrank.reports.competition.XmlReportWriter) {
			((com.evdevel.awebrank.reports.competition.XmlReportWriter)writer).writeTable(columnTitles, table, groupQueriesByEngine);
		} else if (writer instanceof com.evdevel.awebrank.reports.competition.PdfReportBuilder) {
			((com.evdevel.awebrank.reports.competition.PdfReportBuilder)writer).writeTable(columnTitles, table, groupQueriesByEngine, summaryTable);
		} else if (writer instanceof com.evdevel.awebrank.reports.competition.ExcelReportWriter) {
			((com.evdevel.awebrank.reports.competition.ExcelReportWriter)writer).writeTable(columnTitles, table, groupQueriesByEngine, summaryTable);
		}
	}
	// </editor-fold>
}
