package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesOutputPanel;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfPTable;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ReportUtils extends ReportHtmlHelper {

	private static final String exportTopSitesDataKey = "exporttopsitesdata";
	
	public static final int defaultFlag = 1;
	public static final String keywordCategory = LocalizedStrings
			.format7(resourceBundle, "keyword.category");
	public static final String keywordsModifyLabel = LocalizedStrings
			.format7(resourceBundle, "keywords.modify.lbl");
	public static final String competitionLabel = LocalizedStrings.format7(
			resourceBundle, "googleimport.competition");
	public static final String crSe = LocalizedStrings.format7(resourceBundle,
			"cr.se");
	public static final String urlLabel = LocalizedStrings.format7(
			resourceBundle, "cr.url");
	/**
	 * Shared placeholder for cells with no shown data. All -1 fields mark it as unranked, and the
	 * same instance is reused in many arrays, so it must not be modified.
	 */
	public static final RankData emptyRankData = new RankData("", -1, -1, -1,
			-1);
	
	private static Hashtable nameCache = null;
	
	/**
	 * Holds a window of rank data starting at index. total stays null when the two-argument
	 * constructor is used.
	 */
	public static class RankSlice {
		public RankData[] rankData;
		public Integer total;
		public int index;

		public RankSlice(RankData[] rankData, int index) {
			this.rankData = rankData;
			this.index = index;
		}

		public RankSlice(RankData[] rankData, Integer total, int index) {
			this.rankData = rankData;
			this.index = index;
			this.total = total;
		}
	}
	
	/**
	 * Writes a header row of localized column names and then a value row, in the same column
	 * order. Zero values print as "-".
	 */
	public static void addSummaryTable(ReportSettings g_, AbstractList itemsList, Document doc,
			boolean exportingTopSites) throws Exception {

		if (!g_.isDisplayTableSummary())
			return;

		DomainRow summaryValues = buildRankSummary(itemsList);
		String[] columns = !exportingTopSites ? ReportSummaryTable.kItems
				: TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;

		PdfPTable tbl = new PdfPTable(columns.length);
		tbl.setWidthPercentage(100);
		for (String column : columns) {
			tbl.addCell(createPdfCell(LocalizedStrings.format7(resourceBundle,
					column)));
		}

		// The value for column iii must come from the same summary table whose kItems supplied the
		// header, or values and headers would misalign.
		for (int iii = 0; iii < columns.length; ++iii) {
			int value = !exportingTopSites ? ReportSummaryTable.GetValueAt(
					summaryValues, iii) : TopSitesOutputPanel.TopSitesReportSummaryTable
					.GetValueAt(summaryValues, iii);
			if (value == 0) {
				tbl.addCell(createPdfCell("-"));
			} else {
				tbl.addCell(createPdfCell(Integer.toString(value)));
			}
		}

		doc.add(tbl);
	}
	
	public static void writeSummaryText(ReportSettings g_, AbstractList itemsList, int lineWidth,
			PrintWriter pw, boolean exportingTopSites) {

		if (!g_.isDisplayTableSummary())
			return;

		DomainRow summaryValues = buildRankSummary(itemsList);
		String[] columns = !exportingTopSites ? ReportSummaryTable.kItems
				: TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;

		StringBuffer line0 = new StringBuffer();
		StringBuffer line1 = new StringBuffer();

		// Integer division, so with 6 columns each field gets 16 and the row uses 96 of 100 units.
		int fieldWidth = 100 / (columns.length);
		for (String column : columns) {
			line0.append(formatPaddedValue(lineWidth, LocalizedStrings.format7(
					resourceBundle, column), fieldWidth, 2));

		}
		pw.println(padString(line0.toString(), lineWidth, 2));

		for (int iii = 0; iii < columns.length; ++iii) {
			int value = !exportingTopSites ? ReportSummaryTable.GetValueAt(
					summaryValues, iii) : TopSitesOutputPanel.TopSitesReportSummaryTable
					.GetValueAt(summaryValues, iii);
			if (value == 0) {
				line1.append(formatPaddedValue(lineWidth, "-", fieldWidth, 2));
			} else {
				line1.append(formatPaddedValue(lineWidth,
						Integer.toString(value), fieldWidth, 2));
			}
		}
		pw.println(padString(line1.toString(), lineWidth, 2));
	}
	

	/**
	 * Writes a table summary for current rankings at top
	 */
	public static void writeSummarySheet(ReportSettings g_, AbstractList itemsList, int rowIndex,
			HSSFSheet sheet, HSSFWorkbook wb, boolean exportingTopSites) {

		if (!g_.isUseTableSummaryOff())
			return;

		DomainRow summaryValues = buildRankSummary(itemsList);
		String[] columns = !exportingTopSites ? ReportSummaryTable.kItems
				: TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;

		HSSFRow row = sheet.createRow((short) rowIndex);
		int iii;
		HSSFCellStyle st;
		for (iii = 0; iii < columns.length; ++iii) {
			row.createCell(iii).setCellValue(
					LocalizedStrings.format7(resourceBundle, columns[iii]));
			// The style returned by the new cell is changed in place, so every cell sharing that
			// style object receives the same border, alignment and font.
			st = row.getCell(iii).getCellStyle();
			st.setBorderBottom(HSSFCellStyle.BORDER_NONE);
			st.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			st.setFont(getCachedFont(wb, (short) 0, false));
		}
		// add values
		rowIndex++;
		row = sheet.createRow((short) rowIndex);
		for (iii = 0; iii < columns.length; ++iii) {
			int value = !exportingTopSites ? ReportSummaryTable.GetValueAt(
					summaryValues, iii) : TopSitesOutputPanel.TopSitesReportSummaryTable
					.GetValueAt(summaryValues, iii);
			if (value == 0) {
				row.createCell(iii).setCellValue("-");
			} else {
				row.createCell(iii).setCellValue(Integer.toString(value));
			}
			st = row.getCell(iii).getCellStyle();
			st.setBorderBottom(HSSFCellStyle.BORDER_NONE);
			st.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			st.setFont(getCachedFont(wb, (short) 0, false));
		}
	}

	/**
	 * Builds a summary of current rankings for each entity
	 * 
	 * @return summary of rankings, or null when there is no list
	 */
	public static DomainRow buildRankSummary(AbstractList dataList) {
		if (dataList == null) {
			return null;
		}
		DomainRow emptyRow = new DomainRow();

		Iterator iter = dataList.iterator();
		while (iter.hasNext()) {

			Object next = iter.next();
			RankData rankData = null;
			if (next instanceof CellData) {
				CellData cell = (CellData) next;
				rankData = new RankData(cell.GetURL(), -1, cell.mPosition, -1,
						cell.mPrevPosition);
			} else {
				rankData = (RankData) next;
			}

			emptyRow.add(rankData);

		}
		return emptyRow;
	}
	
	private static void writeCompetitionHeader(PrintWriter pw, ReportSettings g_, String separator) {
		if (g_.isNoResults()) {
			pw.print(csvEscape(competitionLabel));
			pw.print(separator);
		}
	}
	
	/**
	 * Writes one header per selected column, in the order returned by getSelectedColumns, each
	 * followed by the separator.
	 */
	private static void writeIndexedColumns(PrintWriter pw, ReportSettings g_, String separator) {

		int[] selectedColumns = g_.getSelectedColumns();

		for (int iii = 0; iii < selectedColumns.length; iii++) {
			pw.print(csvEscape(getColumnHeader(selectedColumns[iii], g_))
					+ separator);
		}
	}
	
	/**
	 * Each header cell, including the last date, is followed by the separator, so lines end with a
	 * trailing separator. The competition column appears only when isNoResults is true.
	 */
	public static void writeHeaderRowWithDates(PrintWriter pw, ReportSettings g_, String separator,
			Vector dayVector) {
		pw.print(csvEscape(keywordsModifyLabel) + separator);
		writeCompetitionHeader(pw, g_, separator);

		pw.print(csvEscape(crSe) + separator);
		pw.print(csvEscape(urlLabel) + separator);

		for (int jjj = 0; jjj < dayVector.size(); jjj++) {
			pw.print(csvEscape(AbstractApplication.GetDateFormatter()
					.formatJulianDay((JulianDay) dayVector.get(jjj)))
					+ separator);
		}
		pw.println();
	}
	
	public static void writeCsvRowWithDates(PrintWriter pw, ReportSettings g_, String separator,
			Vector dayVector) {
		pw.print(csvEscape(crSe) + separator);
		pw.print(csvEscape(urlLabel) + separator);
		pw.print(csvEscape(keywordCategory) + separator);
		pw.print(csvEscape(keywordsModifyLabel) + separator);

		writeCompetitionHeader(pw, g_, separator);

		// Dates here are not passed through csvEscape, unlike in writeHeaderRowWithDates.
		for (int jjj = 0; jjj < dayVector.size(); jjj++) {
			pw.print(AbstractApplication.GetDateFormatter().formatJulianDay(
					(JulianDay) dayVector.get(jjj))
					+ separator);
		}
		pw.println();
	}
	
	public static void writeReportDataRow(PrintWriter pw, ReportSettings g_, String separator,
			Vector dayVector) {
		pw.print(csvEscape(keywordsModifyLabel) + separator);
		writeCompetitionHeader(pw, g_, separator);

		pw.print(csvEscape(urlLabel) + separator);
		pw.print(csvEscape(crSe) + separator);
		for (int jjj = 0; jjj < dayVector.size(); jjj++) {
			pw
					.print(AbstractApplication.GetDateFormatter()
							.formatJulianDay((JulianDay) dayVector
									.get(jjj))
							+ separator);
		}

		pw.println();
	}
	
	/**
	 * Ids 0, 1 and 2 map to the search engine, query and url titles. Any other id returns null.
	 */
	public static String getSectionTitle(int id_) {
		String dataTitle = null;
		switch (id_) {
		case 2:
			dataTitle = resourceBundle
					.getString("url.title");
			break;
		case 0:
			dataTitle = resourceBundle
					.getString("se.title");
			break;
		case 1:
			dataTitle = resourceBundle
					.getString("query.title");
			break;
		}
		return dataTitle;
	}
	
	/**
	 * Returns true with no filter. With a filter, rows whose cells are all null are rejected.
	 * Filter id 3 additionally rejects rows in which every cell has a non-negative position,
	 * keeping only rows with at least one missing or unranked cell.
	 */
	public static boolean matchesFilter(Filter filter, OverviewRankData ard[]) {
		if (filter == null) {
			return true;
		}
		boolean allNull = allNull(ard);
		if (!allNull) {
			if (filter.GetID() == 3) {
				if (allHavePosition(ard)) {
					return false;
				}
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * A null entry or a negative position counts as "no position". An empty array yields true.
	 */
	public static boolean allHavePosition(OverviewRankData ard[]) {
		for (int i = 0; i < ard.length; i++) {
			if (ard[i] == null) {
				return false;
			}
			if (ard[i].GetPosition() < 0) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * An empty array yields true, so it is rejected by matchesFilter whenever a filter is set.
	 */
	public static boolean allNull(OverviewRankData ard[]) {
		for (int i = 0; i < ard.length; i++) {
			if (ard[i] != null) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Positive counts take the first character of the symbol for (1, 0), and negative counts print
	 * their absolute value with the first character of the symbol for (0, 1). For example, -3
	 * becomes "3 (x)", where x is that first character. Zero returns the symbol for (0, 0) alone.
	 * An empty symbol leaves just the number.
	 */
	public static String formatSignedCount(int i) {
		String s1 = null;
		if (i > 0) {
			String s = rankChangeSymbol(1, 0);
			if (s.length() > 0) {
				String s2 = s.substring(0, 1);
				s = " (" + s2 + ")";
			}
			s1 = i + s;
		} else {
			if (i == 0) {
				s1 = rankChangeSymbol(0, 0);
			} else {
				String s = rankChangeSymbol(0, 1);
				if (s.length() > 0) {
					s = s.substring(0, 1);
					s = " (" + s + ")";
				}
				int j = Math.abs(i);
				s1 = j + s;
			}
		}
		return s1;
	}
	
	public static ArrayList buildOverviewRows(HashMap map, Collection seCollection,
			Collection collection, Collection collection2,
			OverviewRankComparator comparator, Filter filter, String query_id,
			int keywordsViewMode, boolean isUrlTree, int overviewRowType,
			DomainRow summaryValues, boolean fillEmptyCells_,
			ArrayList alreadyNotifiedDates,
			DatabaseDelegate dataSource, CompetitionResultSet competitionResults) {
		return buildOverviewRowsForCategory(map, seCollection, collection,
				collection2, comparator, null, filter, query_id,
				keywordsViewMode, isUrlTree, overviewRowType, summaryValues,
				fillEmptyCells_, alreadyNotifiedDates, dataSource,
				competitionResults);
	}
	
	/**
	 * Builds one InputSet per (search engine row, keyword row) pair whose cells pass the filter,
	 * then sorts them if a comparator is given. Returns null, not an empty list, when no pair
	 * qualifies, so callers must check for null.
	 */
	public static ArrayList buildOverviewRowsForCategory(HashMap map, Collection seCollection,
			Collection collection, Collection collection2,
			OverviewRankComparator comparator, QueryCategory queryCategory,
			Filter filter, String query_id, int keywordsViewMode,
			boolean isUrlTree, int overviewRowType, DomainRow summaryValues,
			boolean fillEmptyCells_, ArrayList alreadyNotifiedDates,
			DatabaseDelegate dataSource, CompetitionResultSet competitionResults) {
		ArrayList inputSets = null;
		ProjectStorage.SEKeywordUrlDay arrayKey = null;
		for (Iterator se = seCollection.iterator(); se.hasNext(); ) {
		
			RowSource seRow = (RowSource) se.next();
			int rowIndex = 0;
			for (Iterator keyword = collection2.iterator(); keyword.hasNext(); ) {
				RowSource keywordRow = (RowSource) keyword.next();
			
				// Competition values are copied onto the query or value row only for overview row
				// types other than 2. When competitionResults is null, or has no value for the
				// pair, the row keeps whatever competition it already had.
				if (overviewRowType != 2) {
					if (keywordRow instanceof QueryRow				
							&& seRow instanceof ValueRow) {
                        ValueRow valueRow = (ValueRow) seRow;
                        QueryRow queryRow = (QueryRow) keywordRow;
                        Long cc = competitionResults == null?null :  competitionResults.GetCompetition(valueRow.getRowId(), queryRow.getRowId());
                        if (cc != null) {
                            queryRow.setCompetition(cc);
                        }
                    } else if (keywordRow instanceof ValueRow
                            && seRow instanceof QueryRow) {
                        ValueRow valueRow = (ValueRow) keywordRow;
                        QueryRow queryRow = (QueryRow) seRow;
                        Long cc = competitionResults == null?null :  competitionResults.GetCompetition(valueRow.getRowId(), queryRow.getRowId());
                        if (cc != null) {
                            valueRow.setCompetition(cc.longValue());
                        }
                    }
				}
					

					boolean anyCellMatches = false;
					// One slot per entry of collection, filled in iteration order. Slots are left
					// null when a cell has no data and empty cells are not being filled, and
					// allNull/allHavePosition rely on those nulls.
					OverviewRankData ard[] = new OverviewRankData[collection.size()];

					int counter = 0;

					RowSource urlRow = null;
					for (Iterator url = collection.iterator(); url.hasNext();) {
						urlRow = (RowSource) url.next();
						// The same key object is reused and overwritten for every lookup, so it
						// must not be stored in the map or kept past this call.
						arrayKey = buildSEKeywordUrlDay(isUrlTree,
								overviewRowType, seRow, keywordRow, urlRow,
								arrayKey);

						OverviewRankData ard2 = (OverviewRankData) map
								.get(arrayKey);

						// Missing cells still advance counter so each later cell stays in the slot
						// matching its url position. A null is still added to the summary so its
						// counts include absent cells.
						if (ard2 == null) {
							// Padding with emptyRankData happens only when a filter is active.
							// Without a filter the slot stays null.
							if (fillEmptyCells_ && filter != null) {
								ard[counter] = emptyRankData;
							}
							counter++;
							if (summaryValues != null) {
								summaryValues.add((OverviewRankData) null);
							}
							continue;
						}
						// Every cell with data is counted in the summary, even one that later
						// fails the filter.
						if (summaryValues != null) {
							summaryValues.add(ard2);
						}


						boolean queryMatchesFilterCategoryId = true;
						if (queryCategory != null) {
							queryMatchesFilterCategoryId = queryMatchesFilterCategoryId
									&& queryCategory.MatchesQuery(ard2.GetAttachedQuery());
						}

						boolean cellMatches = 
							queryMatchesFilterCategoryId
								&& keywordRow.matchesFilter(keywordsViewMode,
										query_id, filter, ard2, alreadyNotifiedDates,
										dataSource);
						if (filter != null) {
							// Filter id 17 is tested against the keyword row only, so the url row
							// is not consulted for it.
							if (filter.GetID() != 17) {
								cellMatches = cellMatches
										&& urlRow.matchesFilter(
												keywordsViewMode, null, filter,
												ard2, alreadyNotifiedDates,
												dataSource);
							}
						}						
						// A cell that fails is shown as empty only when fillEmptyCells_ is set.
						// Otherwise the real data is kept, but the cell still does not count
						// toward anyCellMatches.
						if (!cellMatches && fillEmptyCells_) {
							ard[counter] = emptyRankData;
						} else {
							ard[counter] = ard2;
						}
						counter++;
						anyCellMatches = anyCellMatches || cellMatches;
					}
					// A row is kept only if at least one cell passed. A row whose cells are all
					// missing therefore never appears.
					if (!anyCellMatches) {
						continue;
					}

					if (!matchesFilter(filter, ard)) {
						continue;
					}

					// urlRow is the last row from collection's iteration, not one per cell.
					// rowIndex increases only for rows that are kept, so indices stay contiguous
					// within each search engine row.
					InputSet addMe = new InputSet(seRow, keywordRow, urlRow,
							rowIndex++, ard);
					if (inputSets == null) {
						inputSets = new ArrayList();
					}
					inputSets.add(addMe);
				
			}
		}

		if (inputSets != null && comparator != null) {
			Collections.sort(inputSets, comparator);
		}

		return inputSets;
	}
	
	// Fills the map key from the three rows; the id order depends on the tree and row type.
	private static ProjectStorage.SEKeywordUrlDay buildSEKeywordUrlDay(boolean isUrlTree,
			int overviewRowType, RowSource seRow, RowSource keywordRow,
			RowSource rightRow, ProjectStorage.SEKeywordUrlDay arrayKey) {
		if (isUrlTree) {
			switch (overviewRowType) {
			case 0:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, seRow.getRowId()
							.intValue(), keywordRow.getRowId()
							.intValue(), rightRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = seRow.getRowId();
					arrayKey.keywordId = keywordRow.getRowId();
					arrayKey.urlId = rightRow.getRowId();
				}
				break;

			case 1:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, keywordRow.getRowId()
							.intValue(), seRow.getRowId()
							.intValue(), rightRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = keywordRow.getRowId();
					arrayKey.keywordId = seRow.getRowId();
					arrayKey.urlId = rightRow.getRowId();
				}
				break;

			case 2:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, rightRow.getRowId()
							.intValue(), keywordRow.getRowId()
							.intValue(), seRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = rightRow.getRowId();
					arrayKey.keywordId = keywordRow.getRowId();
					arrayKey.urlId = seRow.getRowId();
				}
				break;
			}
		} else {
			switch (overviewRowType) {
			case 0:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, seRow.getRowId()
							.intValue(), rightRow.getRowId()
							.intValue(), keywordRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = seRow.getRowId();
					arrayKey.keywordId = rightRow.getRowId();
					arrayKey.urlId = keywordRow.getRowId();
				}
				break;

			case 1:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, rightRow.getRowId()
							.intValue(), seRow.getRowId()
							.intValue(), keywordRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = rightRow.getRowId();
					arrayKey.keywordId = seRow.getRowId();
					arrayKey.urlId = keywordRow.getRowId();
				}
				break;

			case 2:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, keywordRow.getRowId()
							.intValue(), rightRow.getRowId()
							.intValue(), seRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = keywordRow.getRowId();
					arrayKey.keywordId = rightRow.getRowId();
					arrayKey.urlId = seRow.getRowId();
				}
				break;
			}
		}
		return arrayKey;
	}
	
	/**
	 * Overview and visibility reports describe a time range. Multiple-date reports name their
	 * template if one is set. Otherwise the text gives the base date, plus the comparison date
	 * when comparison is enabled.
	 */
	protected static String describeReportDate(
			AWRProjectInformation dataSourceInformation_, AbstractReportTemplate g_) {
		ReportSettings settings = (ReportSettings) g_;
		if (settings.isOverviewOrVisibility()) {
			return describeTimeRange(settings);
		}
		if (settings.isMultipleDate()) {
			if (settings.getMultipleDateTemplate() != null) {
				return LocalizedStrings.format6(
						AbstractApplication.getResourceBundle(),
						"report.date.multiple", settings.getMultipleDateTemplate().getName());
			} else {
				return LocalizedStrings.format7(AbstractApplication.getResourceBundle(),
						"report.date.multiple.notemplate");
			}
		}
		int baseDay = g_.getBaseJulianDay(dataSourceInformation_);
		String dateName = null;
		// A base day of -1 means the last update and is shown as a bracketed label. Note that the
		// formatted date comes from getDateId rather than baseDay.
		if (baseDay == -1) {
			dateName = "[" + LocalizedStrings.format7(AbstractApplication.getResourceBundle(),
					"last.upd") + "]";
		} else {
			dateName = AbstractApplication
					.GetDateFormatter()
					.formatWithDateFormat(
							(new JulianDay(((ReportSettings) g_).getDateId()))
									.GetGregorianDate());
		}

		String compareTo = null;
		if (g_.isComparisonEnabled()) {
			int prevDay = g_.getPrevDay();
			if (prevDay == -1) {
				compareTo = "["
						+ LocalizedStrings.format7(AbstractApplication.getResourceBundle(),
								"prev.upd") + "]";
			} else {
				compareTo = AbstractApplication.GetDateFormatter()
						.formatWithDateFormat(
								(new JulianDay(prevDay)).GetGregorianDate());
			}
		}

		if (compareTo == null) {
			return LocalizedStrings.format6(AbstractApplication
					.getResourceBundle(), "report.date.no.compare.to",
					dateName);
		}
		return LocalizedStrings.format5(AbstractApplication.getResourceBundle(),
				"report.date.compare.to", dateName, compareTo);
	}
	
	/**
	 * When the range has no preset label, it prints the start and stop days. A value of 0 stands
	 * for "from the beginning" or "today" respectively.
	 */
	private static String describeTimeRange(ReportSettings g_) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle rb = Application.getResourceBundle();
		sb.append(LocalizedStrings.format7(rb, "pref.tab.timerange") + ": ");
		String s = timeRangeLabel(g_.getChartTimeRange());
		if (s != null) { 
			sb.append(s); 
		}
		else {
			sb.append(LocalizedStrings.format7(rb, "scheduler.startdate") + ": ");
			LocalizedDateFormats df = Application.GetDateFormatter();
			int day = g_.getChartStart();
			if (day != 0) {
				sb.append(df.formatWithDateFormat((new JulianDay(day)).GetGregorianDate()));
			}
			else {
				sb.append(LocalizedStrings.format7(rb, "backup.beginning"));
			}
			sb.append(" , ");
			sb.append(LocalizedStrings.format7(rb, "restore.stop") + ": ");
			if (g_.getChartStop() != 0) {
				sb.append(df.formatWithDateFormat((new JulianDay(g_.getChartStop())).GetGregorianDate()));
			}
			else {
				sb.append(LocalizedStrings.format7(rb, "backup.today"));
			}
		}
		return sb.toString();
	}
	
	private static String describeValueRange(ReportSettings g_) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle rb = Application.getResourceBundle();
		sb.append(LocalizedStrings.format7(rb, "maximum.value") + ": ");
		// When the position range has no display label, the explicit minimum and maximum are
		// printed instead.
		String s = g_.getDisplayLabel(g_.getChartPosRange());
		if (s != null) {
			sb.append(s);
		}
		else {
			sb.append(LocalizedStrings.format7(rb, "min.value") + ": ");
			sb.append(g_.getChartMin());
			sb.append(" , ");
			sb.append(LocalizedStrings.format7(rb, "max.value") + ": ");
			sb.append(g_.getChartMax());
			
		}
		
		return sb.toString();
	}
	
	public static String buildNotMigratedHtml(AWRProjectInformation pi) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        sb.append(buildStyleHeadHtml());
        sb.append("<body>");

        String text = LocalizedStrings.format6(resourceBundle, "project.not.migrated", pi.GetProjectName());
        sb.append(text);
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
    }	
	
}
