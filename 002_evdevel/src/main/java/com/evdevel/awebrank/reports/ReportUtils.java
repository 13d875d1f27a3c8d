/*
 * Static helpers that turn rank records, page-rank values and report settings into the text and
 * layout used by rank reports. For a given report type and column number, the cell formatters and
 * the label method pick matching entries; types 0, 3 and 4 share five rank columns and differ in
 * where the search engine and keyword columns sit. Other helpers persist table column widths in
 * project storage, quote CSV fields, format Julian days as dates, build page-rank XML fragments
 * and test whether a chart has data. The static initializer loads labels, icons and report titles
 * once. The date format and panel helper are created lazily and then shared.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.items.OverviewItem;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.panels.PanelHelper;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.ColumnHelper;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.lowagie.text.Image;

import java.awt.Color;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.table.TableColumnModel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.ChartDataset;

/**
 * Every member is static, so the class is used only as a namespace of report helpers and
 * constants.
 */
public class ReportUtils extends ColorUtil {

    /**
     * Rank bundle that also carries an integer group key, letting callers keep slices that belong
     * to the same group together.
     */
    public static class IndexedRankSlice extends RankBundle
    {
        public IndexedRankSlice( Integer groupKey, RankData[] ranks, int timeBucket )
        {
            super( ranks, timeBucket );
            this.groupKey = groupKey;
        }

        public IndexedRankSlice( Integer groupKey, RankData[] ranks, Integer bestRank, int timeBucket )
        {
            super( ranks, bestRank, timeBucket );
            this.groupKey = groupKey;
        }

        public Integer groupKey;
    }

    /**
     * Rank bundle tied to the query whose results its rank records hold.
     */
    public static class QueryRankBatch extends RankBundle
    {
        public QueryRankBatch( Query query, RankData[] ranks, int timeBucket )
        {
            super( ranks, timeBucket );
            this.query = query;
        }

        public QueryRankBatch( Query query, RankData[] ranks, Integer bestRank, int timeBucket )
        {
            super( ranks, bestRank, timeBucket );
            this.query = query;
        }

        public Query query;
    }

    /**
     * Pairs an array of rank records with the time-bucket number they belong to. An optional
     * best-rank limit can be added.
     */
    public static class RankBundle
    {
        public RankBundle( RankData[] ranks, int timeBucket )
        {
            rankData = ranks;
            index = timeBucket;
        }

        /**
         * Only this constructor sets limit; the two-argument form leaves it null, so readers of
         * limit must handle null.
         */
        public RankBundle( RankData[] ranks, Integer bestRank, int timeBucket )
        {
            rankData = ranks;
            index = timeBucket;
            limit = bestRank;
        }

        /**
         * Time bucket that the ranks belong to, copied from the constructor's timeBucket argument.
         */
        public int index;
        public RankData[] rankData;
        public Integer limit;
    }
    public static final String normalTooltip = Messages.getMessage(resources, "normal.tooltip");
    public static final String chartLabel = Messages.getMessage(resources, "cr.chart");
    private static String imagePathPrefix;
    private static int imagePathMode;
    public static final int chartWidth = 125;
    public static final int rowHeight = 40;
    /**
     * Stored previous position meaning the entry had no earlier rank; formatRankCell shows it as 0
     * instead of adding one to it.
     */
    public static final int unrankedPosition = -2;
    public static final String keywordsModifyLabel = Messages.getMessage(resources,"keywords.modify.lbl");
    public static final String competitionLabel = Messages.getMessage(resources,"googleimport.competition");
    public static final String seLabel = Messages.getMessage(resources,"cr.se");
    public static final String urlLabel = Messages.getMessage(resources,"cr.url");
    public static final String posLabel = Messages.getMessage(resources,"cr.pos");
    public static final String lastPositionLabel = Messages.getMessage(resources,"cr.lpos");
    public static final String changesLabel = Messages.getMessage(resources,"cr.changes");
    public static final String pageLabel = Messages.getMessage(resources,"cr.pg");
    public static final String bestLabel = Messages.getMessage(resources,"cr.best");
    public static final String alexaRankLabel = Messages.getMessage(resources,"alexarank");
    public static final String pageRankLabel = Messages.getMessage(resources,"page.rank");
    private static PanelHelper sharedPanelHelper;
    private static SimpleDateFormat dateFormat;
    public static final int fieldNine = 9;
    public static final int fieldEight = 8;
    public static final int fieldFive = 5;
    public static final int fieldEleven = 11;
    public static final int fieldTen = 10;
    public static final int fieldTwenty = 20;
    /**
     * Placeholder rank record with an empty display string and -1 in every numeric field, for
     * cells that have no real data.
     */
    public static final RankData EMPTY_RANK = new RankData("", -1, -1, -1, -1);
    private static Hashtable cache;
    private static Hashtable paletteHash;
    public static final String htmlTransformParam = "htmltransform";
    public static final String useParam = "use";
    private static final String currentRankKey = "currentrank";
    private static final String currentRankInTimeKey = "currentrankintime";
    private static final String topSitesKey = "topsites";
    private static final String overviewKey = "overview";
    private static final String keywordRankKey = "keywordrank";
    private static final String keywordRankInTimeKey = "keywordrankintime";
    private static final String visibilityKey = "visibility";
    private static final String seRankKey = "serank";
    private static final String seRankInTimeKey = "serankintime";
    private static final String exportRankDataKey = "exportrankdata";
    public static final int defaultReportType = 0;
    public static final int scopeOne = 1;
    public static final int scopeTwo = 2;
    private static Image addedImage;
    private static Image droppedImage;
    private static Image chartImage;
    private static Image notUpdatedImage;
    private static Image downImage;
    private static Image movedDownImage;
    private static Image notFoundImage;
    private static Image errorImage;
    private static HashMap fontCache;
    private static HashMap boldItalicFontCache;
    private static final int maxRowsShown = 8;
    public static final String notFoundIconPath = "com/evdevel/ui/notfound.png";
    public static final String notUpdatedIconPath = "com/evdevel/awebrank/ui/notupdated.png";
    public static final String notChangedIconPath = "com/evdevel/ui/notchanged.png";
    private static final URL notChangedUrl;
    public static final URL notUpdatedUrl;
    public static final ImageIcon notChangedIcon;
    public static final ImageIcon notUpdatedIcon;
    public static final int modeNone = 0;
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
    public static final int modeThird = 3;
    public static final int twoColumns = 2;
    public static final int threeColumns = 3;
    public static final int defaultColumns = 2;
    public static final int styleNone = 0;
    public static final int styleFirst = 1;
    public static final int styleSecond = 2;
    public static final int styleThird = 3;
    public static final int styleFourth = 4;
    public static final int styleFifth = 5;
    public static final int styleEight = 8;
    public static final int[] allReportIndexes;
    public static final int[] defaultReportIndexes;
    public static final String[] reportTitles;
    public static final String exportReportTitle;
    public static final String[] reportDescriptions;
    public static final String commaSeparator = ",";
    public static final String numberPattern = "#,###";
    private static NumberFormat numberFormat;
    /**
     * Positions in reportTitles and reportDescriptions; reportFourIndex is 2 because the third
     * title comes from the "report4.title" key.
     */
    public static final int reportOneIndex = 0;
    public static final int reportTwoIndex = 1;
    public static final int reportFourIndex = 2;
    public static final int seRankReportIndex = 3;
    public static final int queryRankReportIndex = 4;
    public static final int visibilityReportIndex = 5;
    private static float halfScale;
    private static float fullScale;

	static{
		// Image settings are loaded before the cache and icons are set up, so anything depending
		// on them is ready first.
		ReportUtils.loadImageSettings();
		cache = new Hashtable();
		// Both icons are resolved through Application's class loader, so the PNG paths are
		// relative to the classpath root.
		notChangedUrl = Application.class.getClassLoader().getResource("com/evdevel/ui/notchanged.png");
		notUpdatedUrl = Application.class.getClassLoader().getResource("com/evdevel/awebrank/ui/notupdated.png");
		notChangedIcon = new ImageIcon(notChangedUrl);
		notUpdatedIcon = new ImageIcon(notUpdatedUrl);
		allReportIndexes = new int[]{0, 1, 2, 3, 4, 5};
		// The default selection leaves out reports 1 and 5 of the six listed in allReportIndexes.
		defaultReportIndexes = new int[]{0, 2, 3, 4};
		// Titles are kept in the same order as the index constants, so
		// reportTitles[seRankReportIndex] is the search-engine rank title.
		reportTitles = new String[]{Messages.getMessage(Application.GetResourceBundle(), "report1.title"),
				Messages.getMessage(Application.GetResourceBundle(), "report2.title"),
				Messages.getMessage(Application.GetResourceBundle(), "report4.title"),
				Messages.getMessage(Application.GetResourceBundle(), "report.se.rank"),
				Messages.getMessage(Application.GetResourceBundle(), "report.query.rank"),
				Messages.getMessage(Application.GetResourceBundle(), "report.visibility")};
		exportReportTitle = Messages.getMessage(resources, "export.report");
		reportDescriptions = new String[]{Messages.getMessage(Application.GetResourceBundle(), "rep.desc1"),
				Messages.getMessage(Application.GetResourceBundle(), "rep.desc2"),
				Messages.getMessage(Application.GetResourceBundle(), "rep.desc3"),
				Messages.getMessage(Application.GetResourceBundle(), "rep.desc4"),
				Messages.getMessage(Application.GetResourceBundle(), "rep.desc5"),
				Messages.getMessage(Application.GetResourceBundle(), "rep.desc6")};
		// Groups thousands with commas, e.g. 1234567 becomes "1,234,567".
		numberFormat = new DecimalFormat("#,###");
		halfScale = 0.5F;
		fullScale = 1.0F;
	}

	/**
	 * When report colors are disabled this always answers false, whatever the chart holds.
	 * Otherwise a null chart, a missing dataset or zero series count as empty. When series exist,
	 * the dataset is cast to ChartDataset and null domain bounds mean no x values at all. A
	 * dataset of any other class would fail the cast.
	 */
	public static boolean isChartEmpty(JFreeChart chart) {
		if (!ReportColors.isEnabled()) {
			return false;
		} else if (chart == null || chart.getXYPlot().getDataset() == null
				|| chart.getXYPlot().getDataset()
						.getSeriesCount() == 0) {
			return true;
		} else {
			return ((ChartDataset) chart.getXYPlot().getDataset())
					.getDomainBounds(true) == null;
		}
	}

	/**
	 * Maps selection index 0, 1 or 2 to the label for selected search engines, keywords or URLs.
	 * Any other index returns an empty string before the bundle is consulted.
	 * ResourceBundle.getString throws if a key is missing.
	 */
	public static String visibilitySelectionLabel(int idx) {
		ResourceBundle rb = Application.GetResourceBundle();
		String k = "";
		switch (idx) {
		case 0:
			k = "visibility.selected.ses";
			break;
		case 1:
			k = "visibility.selected.keywords";
			break;
		case 2:
			k = "visibility.selected.urls";
			break;
		default:
			return "";
		}
		return rb.getString(k);
	}

	/**
	 * Report types 0, 2, 3, 4 and 5 each read their own configured encoding. Type 1 and any
	 * unknown type fall through to UTF-8.
	 */
	public static String getReportEncoding(int reportType) {
		switch (reportType) {
		case 0:
			return ReportColors.getTextEncoding();
		case 2:
			return ReportColors.getHtmlEncoding();
		case 3:
			return ReportColors.getCsvEncoding();
		case 4:
			return ReportColors.getXmlEncoding();
		case 5:
			return ReportColors.getExportEncoding();
		}
		return "UTF-8";
	}

	/**
	 * Item kind 2 yields the entry label and kind 0 the registered search engine's URL text. Any
	 * other kind, a null item, or an engine the registry returns no URL for yields null.
	 */
	public static String getRankUrlString(OverviewItem item) {
		if (item == null) {
			return null;
		}
		int type = item.getKind();
		if (type == 2) {
			return ReportUtils.getEntryLabel(item);
		} else if (type == 0) {
			URL url = (SearchEngineRegistry.getSearchEngine(item.getEngineId()));
			if (url != null) {
				return url.toString();
			}
		}
		return null;
	}

	/**
	 * Builds the filter caption as the localized "report.filter" text, a colon and space, then the
	 * settings' own label.
	 */
	public static String filterLabel(ChartReportSettings rs) {
		return Messages.getMessage(resources,
				"report.filter")
				+ ": " + rs.getLabel();
	}

	/**
	 * The first pass counts the selected rows to size the result. The second walks indexes in
	 * order and keeps each index whose row is selected. The result therefore follows the order of
	 * indexes, not row order. Example: indexes {2,0,1} with selection {true,false,true} gives
	 * {2,0}. indexes must be at least as long as rowSelection, and each value must be a valid row.
	 */
	public static int[] filterIndexes(int[] indexes, boolean[] rowSelection) {
		int count = 0;
		for (int i = 0; i < rowSelection.length; i++) {
			if (rowSelection[i]) {
				count++;
			}
		}
		int[] filteredIdx = new int[count];
		count = 0;
		for (int i = 0; i < rowSelection.length; i++) {
			if (rowSelection[indexes[i]]) {
				filteredIdx[count++] = indexes[i];
			}
		}
		return filteredIdx;
	}

	/**
	 * With alternating rows on, even rows get the default color and odd rows the alternate, so row
	 * 3 uses the alternate color. With it off, every row uses the default.
	 */
	public static Color rowColor(int row) {
		if (ReportColors.isAlternatingRows()) {
			return ((row % 2) == 0) ? ReportColors.defaultColor
					: ReportColors.getAlternateColor();
		} else {
			return ReportColors.defaultColor;
		}
	}

	/**
	 * Quotes CSV-style only when the context asks for it, doubling inner quotes so that a"b
	 * becomes "a""b". When quoting is on, null or empty input becomes an empty string. When
	 * quoting is off, or there is no context, the input is returned unchanged, null included.
	 */
	public static String quoteIfEnabled(ReportContext rc, String str) {
		if (rc == null) {
			return str;
		}
		if (rc.isQuoteEnabled()) {
			if (str == null || str.length() == 0) {
				return "";
			}
			StringBuffer buf = new StringBuffer("\"");
			buf.append(str.replaceAll("\"", "\"\""));
			buf.append("\"");
			return buf.toString();
		} else {
			return str;
		}
	}

	/**
	 * Built on first call and then reused by every caller, including formatJulianDay.
	 */
	public static SimpleDateFormat getDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		}
		return dateFormat;
	}

	/**
	 * Converts the Julian day number to a Gregorian date and prints it as yyyy-MM-dd.
	 */
	public static String formatJulianDay(int jd) {
		JulianDay gd = new JulianDay(jd);
		return getDateFormat().format(gd.GetGregorianDate());
	}

	/**
	 * Passes 0 as the last argument, so the first column is the one that falls back to 300.
	 */
	public static void restoreColumnWidths(Project prj, TableColumnModel tcm,
			int[] tempWidthTable, String widthParam) {
		ReportUtils.restoreColumnWidth(prj, tcm, tempWidthTable, widthParam, 0);
	}

	/**
	 * The last parameter is a column index, not a width. The column at that index defaults to 300
	 * when nothing is stored; the others default to their current preferred width. Storage keys
	 * are widthParam followed by the column number, e.g. "col" gives "col0", "col1". When
	 * tempWidthTable is given, it records each restored width and must have at least one slot per
	 * column.
	 */
	public static void restoreColumnWidth(Project prj, TableColumnModel tcm,
			int[] tempWidthTable, String widthParam, int initialColumnWidth) {
		for (int j = 0; j < tcm.getColumnCount(); j++) {
			int w = 0;
			ProjectStorage2 storage = prj.GetProjectStorage();

			if (j == initialColumnWidth) {
				w = storage.readInt(widthParam + j, 300);
			} else {
				w = storage.readInt(widthParam + j, tcm
						.getColumn(j).getPreferredWidth());
			}

			tcm.getColumn(j).setPreferredWidth(w);
			if (tempWidthTable != null) {
				tempWidthTable[j] = w;
			}
		}
	}

	/**
	 * With a remembered width table, only columns whose current width differs from the remembered
	 * value are written, which avoids rewriting unchanged widths. Without the table, every column
	 * is written. The preferred width is what gets stored, under the same widthParam+index keys
	 * that restoreColumnWidth reads.
	 */
	public static void saveColumnWidths(Project prj, TableColumnModel tcm,
			int[] tempWidthTable, String widthParam) {
		ProjectStorage2 storage = prj.GetProjectStorage();
		for (int j = 0; j < tcm.getColumnCount(); j++) {
			if (tempWidthTable != null) {
				if (tcm.getColumn(j).getWidth() != tempWidthTable[j]) {
					storage.writeInt(widthParam + j, tcm.getColumn(
							j).getPreferredWidth());
				}
			} else {
				storage.writeInt(widthParam + j, tcm.getColumn(j)
						.getPreferredWidth());
			}
		}
	}

	/**
	 * Converts the currently selected view column to its model index and looks for it first in the
	 * subset list, then in the full list. Only when it is in neither is the given column hidden.
	 * Note that the column hidden is the argument, not the selected one.
	 */
	public static void hideUnselectedColumn(ColumnHelper columnHelper,
			int[] selectedSubsetIdx, int[] selectedAllIdx, int column) {
		int checked = columnHelper.toModelIndex(columnHelper.getSelectedColumn());
		boolean found = false;

		if (selectedSubsetIdx != null) {
			for (int i = 0; i < selectedSubsetIdx.length && !found; i++) {
				if (selectedSubsetIdx[i] == checked) {
					found = true;
				}
			}
		}

		if (!found && selectedAllIdx != null) {
			for (int i = 0; i < selectedAllIdx.length && !found; i++) {
				if (selectedAllIdx[i] == checked) {
					found = true;
				}
			}
		}

		if (!found) {
			columnHelper.hideColumn(column);
		}
	}

	/**
	 * Created on first request and shared by all report code afterwards.
	 */
	public static PanelHelper getSharedPanelHelper() {
		if (sharedPanelHelper == null) {
			sharedPanelHelper = new PanelHelper();
		}
		return sharedPanelHelper;
	}

	/**
	 * Returns a header label rather than a cell value. It passes whether the context's output mode
	 * is 0, together with its header index.
	 */
	public static String formatRankValue(int col, ReportContext rc) {
		if (rc == null) {
			return null;
		}
		return ReportUtils.getHeaderLabel(col, rc.getOutputMode() == 0,
				rc.getHeaderIndex());
	}

	/**
	 * Formats a cell with no query, search engine or competition text, so those columns come back
	 * null.
	 */
	public static String formatRankData(ReportContext rc, int col, RankData rd) {
		return formatRankCellWithText(rc, col, rd, null, null, null);
	}

	public static String formatRankCellWithText(ReportContext rc, int col,
			RankData rd, String queryText, String seName, String competition) {
		// A column of -1 means no column, handled the same as a missing context or record.
		if (rc == null || rd == null || col == -1) {
			return null;
		}
		return formatRankCellByType(col, rc.getReportType(), rd, queryText,
				seName, competition);
	}

	/**
	 * Stored positions are zero-based and shown one-based, so a stored 4 prints as "5". Types 0, 4
	 * and 3 share the same five columns here. Any other type, or a column above 4, returns null.
	 * Unlike formatRankCellByType, numbers are printed directly rather than through getStatusText.
	 */
	public static String formatRankCell(ReportContext rc, int col, RankData rd) {
		if (rc == null || rd == null || col == -1) {
			return null;
		}

		int type = rc.getReportType();
		if (type == 0) {
			switch (col) {
			case 0:
				// position
				return Integer.toString(rd.GetPosition() + 1);

			case 1:
				// last position
				if (rd.GetPrevPosition() == unrankedPosition) {
					return Integer.toString(0);
				} else {
					return Integer.toString(rd.GetPrevPosition() + 1);
				}

			case 2:
				// position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 3:
				// page
				return Integer.toString(rd.GetPage() + 1);

			case 4:
				// best
				return Integer.toString(rd.GetBest() + 1);
			}
		} else if (type == 4) {
			switch (col) {
			case 0:
				// position
				return Integer.toString(rd.GetPosition() + 1);

			case 1:
				// last position
				if (rd.GetPrevPosition() == unrankedPosition) {
					return Integer.toString(0);
				} else {
					return Integer.toString(rd.GetPrevPosition() + 1);
				}

			case 2:
				// position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 3:
				// page
				return Integer.toString(rd.GetPage() + 1);

			case 4:
				// best
				return Integer.toString(rd.GetBest() + 1);
			}
		} else if (type == 3) {
			switch (col) {
			case 0:
				// position
				return Integer.toString(rd.GetPosition() + 1);

			case 1:
				// last position
				if (rd.GetPrevPosition() == unrankedPosition) {
					return Integer.toString(0);
				} else {
					return Integer.toString(rd.GetPrevPosition() + 1);
				}

			case 2:
				// position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 3:
				// page
				return Integer.toString(rd.GetPage() + 1);

			case 4:
				// best
				return Integer.toString(rd.GetBest() + 1);
			}
		}
		return null;
	}

	/**
	 * Same as toXmlRankFormatted with line breaks and tabs turned on.
	 */
	public static String toXmlRank(PageRank ppr, String prefix) {
		return ReportUtils.toXmlRankFormatted(ppr, prefix, true);
	}

	/**
	 * A null rank gives an empty string and a null prefix is treated as empty. The outer element
	 * is named googlerank or alexarank depending on the rank kind, and wraps a rank element
	 * holding position, previous and lastdate. Every line starts with prefix; when format is on,
	 * inner lines add a tab and lines end with the line separator. Otherwise the whole fragment
	 * comes out on one line.
	 */
	public static String toXmlRankFormatted(PageRank ppr, String prefix,
			boolean format) {
		if (ppr == null) {
			return "";
		}

		if (prefix == null) {
			prefix = "";
		}

		StringBuffer buffer = new StringBuffer();
		String newLine = "";
		String prefix1 = "";
		String prefix2 = "";
		if (format) {
			newLine = lineSeparator;
			prefix1 = "\t";
			prefix2 = "\t";
		}
		buffer.append(prefix);
		if (ppr.IsGoogleRank()) {
			buffer.append("<googlerank>");
		} else {
			buffer.append("<alexarank>");
		}

		buffer.append(newLine);
		buffer.append(prefix + prefix1);

		buffer.append("<rank>");
		buffer.append(newLine);
		buffer.append(prefix + prefix2);

		buffer.append("<position>");
		buffer.append(ppr.GetPageRank());
		buffer.append("</position>");
		buffer.append(newLine);
		buffer.append(prefix + prefix2);

		buffer.append("<previous>");
		buffer.append(ppr.GetPrevPageRank());
		buffer.append("</previous>");
		buffer.append(newLine);
		buffer.append(prefix + prefix2);

		buffer.append("<lastdate>");
		buffer.append(ppr.GetPrevPageRankDate());
		buffer.append("</lastdate>");
		buffer.append(newLine);
		buffer.append(prefix + prefix1);

		buffer.append("</rank>");
		buffer.append(newLine);
		buffer.append(prefix);
		if (ppr.IsGoogleRank()) {
			buffer.append("</googlerank>");
		} else {
			buffer.append("</alexarank>");
		}
		return buffer.toString();
	}

	/**
	 * Column layouts: type 0 has eleven columns (0-10), types 4 and 3 have nine with keyword and
	 * search-engine columns in swapped places, type 1 has three and type 2 has two. A null context
	 * or a column of -1 gives "", while an unknown type or column gives null. The layouts must
	 * stay in step with formatRankCellByType.
	 */
	public static String getColumnLabel(int column, ReportContext rc) {
		if (rc == null || column == -1) {
			return "";
		}
		int type = rc.getReportType();
		if (type == 0) {
			switch (column) {
			case 0:
				//position
				return posLabel;

			case 1:
				//last position
				return lastPositionLabel;

			case 2:
				//changes
				return changesLabel;

			case 3:
				//page
				return pageLabel;

			case 4:
				//best
				return bestLabel;

			case 5:
				// google rank
				return pageRankLabel;

			case 6:
				// alexa rank
				return alexaRankLabel;

			case 7:
				//url
				return urlLabel;

			case 8:
				//search engine
				return seLabel;

			case 9:
				//keywords
				return keywordsModifyLabel;

			case 10:
				//Competition
				return competitionLabel;
			}
		} else if (type == 4) {
			switch (column) {
			case 0:
				//position
				return posLabel;

			case 1:
				//last position
				return lastPositionLabel;

			case 2:
				//changes
				return changesLabel;

			case 3:
				//page
				return pageLabel;

			case 4:
				//best
				return bestLabel;

			case 5:
				//url
				return urlLabel;

			case 6:
				//keywords
				return keywordsModifyLabel;

			case 7:
				//search engine
				return seLabel;

			case 8:
				//Competition
				return competitionLabel;
			}
		} else if (type == 3) {
			switch (column) {
			case 0:
				//position
				return posLabel;

			case 1:
				//last position
				return lastPositionLabel;

			case 2:
				//changes
				return changesLabel;

			case 3:
				//page
				return pageLabel;

			case 4:
				//best
				return bestLabel;

			case 5:
				//url
				return urlLabel;

			case 6:
				//search engine
				return seLabel;

			case 7:
				//keywords
				return keywordsModifyLabel;

			case 8:
				//Competition
				return competitionLabel;
			}
		} else if (type == 1) {
			switch (column) {
			case 0:
				//changes
				return changesLabel;

			case 1:
				// google rank
				return pageRankLabel;

			case 2:
				// alexa rank
				return alexaRankLabel;
			}
		} else if (type == 2) {
			switch (column) {
			case 0:
				// google rank
				return pageRankLabel;

			case 1:
				// alexa rank
				return alexaRankLabel;
			}
		}
		return null;
	}

	/**
	 * Null gives "-", and so does any value below -1; -1 and higher are printed as numbers, so -1
	 * prints as "-1".
	 */
	public static String formatPageRank(PageRank pr) {
		if (pr == null) {
			return "-";
		}

		int p = pr.GetPageRank();
		if (p < -1) {
			return "-";
		}

		return String.valueOf(p);
	}

	/**
	 * Shows the current value followed by the size of the change and a sign for whether it
	 * improved. Any negative current value gives "-", and a previous value of -1 means no earlier
	 * value, so only the current value is printed. For the Google rank higher is better: current 3
	 * and previous 5 give "3-2", while current 6 and previous 4 give "6+2".
	 */
	public static String formatPageRankChange(PageRank pr) {
		if (pr == null) {
			return "-";
		}

		int p = pr.GetPageRank();
		if (p < 0) {
			return "-";
		}

		int pp = pr.GetPrevPageRank();
		if (pr.IsGoogleRank()) {
			if (pp != -1) {
				if (p == pp) {
					return Integer.toString(p);
				} else if (p < pp) {
					return p + "-" + Math.abs(pp - p);
				} else {
					return p + "+" + Math.abs(pp - p);
				}
			} else {
				if (p >= 0) {
					return Integer.toString(p);
				} else {
					return "-";
				}
			}
		} else {
			// a lower value is the better rank here, so the signs are reversed
			if (pp != -1) {
				if (p == pp) {
					return Integer.toString(p);
				} else if (p > pp) {
					return p + "-" + Math.abs(pp - p);
				} else {
					return p + "+" + Math.abs(pp - p);
				}
			} else {
				if (p >= 0) {
					return Integer.toString(p);
				} else {
					return "-";
				}
			}
		}
	}

	/**
	 * Column numbering per type matches getColumnLabel, so each label sits over the value produced
	 * here. Rank columns for types 0, 4 and 3 go through getStatusText. The page-rank columns of
	 * types 1 and 2 give "-" when the rank object is missing. Unknown types or columns return
	 * null.
	 */
	private static String formatRankCellByType(int column, int type,
			RankData rd, String queryText, String seName, String competition) {
		if (type == 0) {
			switch (column) {
			case 0:
				// position
				return getStatusText(rd.GetPosition());

			case 1:
				// last position
				return getStatusText(rd.GetPrevPosition());

			case 2:
				// position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 3:
				// page
				return getStatusText(rd.GetPage());

			case 4:
				// best
				return getStatusText(rd.GetBest());

			// In the type 0 layout the page-rank columns show the value together with its change,
			// while types 1 and 2 show only the number.
			case 5:
				// google page rank
				return formatPageRankChange(rd.GetGooglePageRank());

			case 6:
				// alexa page rank
				return formatPageRankChange(rd.GetAlexaPageRank());

			case 7:
				// url
				return rd.GetDisplayString();

			case 8:
				// search engine
				return seName;

			case 9:
				// query
				return queryText;

			case 10:
				// competition
				return competition;
			}
		} else if (type == 4) {
			switch (column) {
			case 0:
				// position
				return getStatusText(rd.GetPosition());

			case 1:
				// last position
				return getStatusText(rd.GetPrevPosition());

			case 2:
				// position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 3:
				// page
				return getStatusText(rd.GetPage());

			case 4:
				// best
				return getStatusText(rd.GetBest());

			case 5:
				// url
				return rd.GetDisplayString();

			case 6:
				// query keywords
				return queryText;

			case 7:
				// search engine
				return seName;

			case 8:
				// competition
				return competition;
			}
		} else if (type == 3) {
			switch (column) {
			case 0:
				// position
				return getStatusText(rd.GetPosition());

			case 1:
				// last position
				return getStatusText(rd.GetPrevPosition());

			case 2:
				// position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 3:
				// page
				return getStatusText(rd.GetPage());

			case 4:
				// best
				return getStatusText(rd.GetBest());

			case 5:
				// url
				return rd.GetDisplayString();

			case 6:
				// search engine
				return seName;

			case 7:
				// query
				return queryText;

			case 8:
				// competition
				return competition;
			}
		} else if (type == 1) {
			switch (column) {
			case 0:
				// page position change
				return formatPositionChange(rd.GetPrevPosition(), rd
						.GetPosition());

			case 1:
				// top google rank
				PageRank pr = rd.GetGooglePageRank();
				if (pr != null) {

					return formatPageRankNumber(pr.GetPageRank(), false);
				} else {
					return "-";
				}

			case 2:
				// top alexa page rank
				PageRank pra = rd.GetAlexaPageRank();
				if (pra != null) {
					return formatPageRankNumber(pra.GetPageRank(), false);
				} else {
					return "-";
				}

			}
		} else if (type == 2) {
			switch (column) {
			case 0:
				// top google rank
				PageRank pr = rd.GetGooglePageRank();
				if (pr != null) {

					return formatPageRankNumber(pr.GetPageRank(), false);
				} else {
					return "-";
				}

			case 1:
				// top alexa page rank
				PageRank pra = rd.GetAlexaPageRank();
				if (pra != null) {
					return formatPageRankNumber(pra.GetPageRank(), false);
				} else {
					return "-";
				}

			}
		}
		return null;
	}
}
