/*
 * Holds the settings and input selection of one rank report or export template, and derives from
 * them what the report generators need. Settings live in the inherited key-value storage and are
 * read through getInt, getBoolean and getString calls, each with its own default. Column
 * selections, orders and enabled flags are encoded as strings or as per-column int keys and
 * decoded back, with defaults chosen by report type and output extension. Project data (queries,
 * domains, pages, search engines, days, preferences, categories) comes from doLoadWithId, either
 * from an already loaded project or through ReportInputReader; stored id lists are then resolved
 * into selection lists. Static helpers create default and export templates for a project and
 * generate flagged templates after an update.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.excel.VisibilityReport2;
import com.evdevel.awebrank.reports.export2.TopSitesExportReport;
import com.evdevel.awebrank.reports.rank.ExportRankReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.reports.DomainComparator;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.data.DateEntry;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.settings2.RecordSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;

/**
 * Report template backed by the inherited settings storage. Nearly every getter passes its own
 * default to the inherited reader, so an unset key yields that default; setDefaults and the
 * constructors only decide which keys are written explicitly.
 */
public class ReportTemplate extends AbstractReportTemplate {

	/**
	 * Marker key. getSelectedColumns sets it to "1" after converting the old enabled-flags string,
	 * so the conversion runs at most once per stored template.
	 */
	public static final String OLD_COLUMN_PREFS_IMPORTED = "OldColumPrefsImported";
	/**
	 * Holds the selected column ids, joined by ReportUtils.joinIndexes. An empty string means no
	 * stored selection, and each column-spec builder then falls back to its type's default order.
	 */
	public static final String SELECTED_COLUMNS = "SelectedColumns";

	/**
	 * Old format with one '0'/'1' char per column id. setColumnFlags writes it; getColumnFlags and
	 * the one-time conversion in getSelectedColumns read it.
	 */
	public static final String ENABLED_COLUMNS_KEY = "ReportTemplateEnabledColumns";
	/**
	 * Prefix of the per-column order keys. The column's storage prefix is appended, see
	 * setColumnOrders and loadColumnOrder.
	 */
	public static final String COLUMN_ORDER_KEY = "ReportTemplateColumnOrder";

	public static final String VISIBILITY_POSITION_KEY = "kVisibilityPosition";
	public static final String VISIBILITY_FILTER_KEY = "kVisibilityFilter";
	public static final String VISIBILITY_ENABLED_COLUMNS_KEY = "ReportTemplateVisibilityEnabledColumns";
	public static final String VISIBILITY_ENABLED_CHARTS_KEY = "ReportTemplateVisibilityEnabledCharts";
	/**
	 * Prefixes of the per-column and per-chart order keys. A visibility label key or a chart name
	 * is appended to each.
	 */
	public static final String VISIBILITY_COLUMN_ORDER_KEY = "ReportTemplateVisibilityColumnOrder";
	public static final String VISIBILITY_CHART_ORDER_KEY = "ReportTemplateVisibilityChartOrder";

	@Override
	public int getExtension() {
		// Output format id. The default 2 is HTML, for which getOutputFilePath appends ".html".
		return getInt("ReportTemplateExtension", 2);
	}

	/**
	 * Position-range limits; RANGE_ALL (0) means no limit.
	 */
	private static final int RANGE_ALL = 0;
	private static final int RANGE_10 = 10;
	private static final int RANGE_20 = 20;
	private static final int RANGE_30 = 30;
	private static final int RANGE_40 = 40;
	private static final int RANGE_50 = 50;
	private static final int RANGE_100 = 100;

	/**
	 * Indexed by the stored chart position range: getMaxPosition maps index 2 to 20.
	 * getSelectedIds hands the values out as choice ids, and getDisplayLabel turns each value into
	 * its label.
	 */
	private static final int RANGE_VALUES[] = new int[] { RANGE_ALL, RANGE_10,
			RANGE_20, RANGE_30, RANGE_40, RANGE_50, RANGE_100 };

	/**
	 * Export settings keys. The selected-column keys get the column position appended (for example
	 * "export.rank.selected.column3"), and the list length is stored under the matching count key.
	 */
	private static final String EXPORT_RANK_CSV_SEP_KEY = "export.rank.csv.sep";
	private static final String EXPORT_RANK_SELECTED_COLUMN_KEY = "export.rank.selected.column";
	private static final String EXPORT_RANK_SELECTED_COLUMN_COUNT_KEY = "export.rank.selected.column.count";
	private static final String EXPORT_RANK_USE_COMMAND_KEY = "export.rank.usecommand";
	private static final String EXPORT_RANK_COMMAND_KEY = "export.rank.command";
	private static final String EXPORT_RANK_COMMAND_PARAM_KEY = "export.rank.command.param";
	private static final String EXPORT_RANK_INSERT_INTO_QUOTES_KEY = "export.rank.insert.into.quotes";

	private static final String EXPORT_TOP_SITES_SELECTED_COLUMN_KEY = "export.top.sites.selected.column";
	private static final String EXPORT_TOP_SITES_SELECTED_COLUMN_COUNT_KEY = "export.top.sites.selected.column.count";

	private static final String SHOW_ALL_VISIBILITY_CHARTS_KEY = "ShowAllVisibilityCharts";

	public boolean isShowAllVisibilityCharts() {
		// Defaults to true when nothing is stored.
		return getBoolean(SHOW_ALL_VISIBILITY_CHARTS_KEY, true);
	}

	public void setShowAllVisibilityCharts(boolean showAll) {
		putBoolean(SHOW_ALL_VISIBILITY_CHARTS_KEY, showAll);
	}
	
	private static final String COMPARE_RANGE_KEY = "CompareRange";
	private static final String DEFAULT_COMPARE_RANGE_KEY = "DefaultCompareRange";
	private static final String COMPARE_CHART_START_KEY = "CompareChartStart";
	private static final String COMPARE_CHART_STOP_KEY = "CompareChartStop";

	@Override
	public int getChartStart() {
		return getInt("ReportTemplateChartStartDate",0);
	}

	@Override
	public int getChartStop() {
		return getInt("ReportTemplateChartStopDate",0);
	}

	@Override
	public int getChartFromDate() {
		// With chart time range 7 the chart is pinned to the last loaded day, and with no loaded
		// days it returns -1. ReportInputReader sorts days ascending, so on that path the last
		// entry is the latest day.
		if (getChartTimeRange() == 7) {
			if (days.size() > 0) {
				return ((DateEntry) days.get(days.size() - 1)).getJulianDay().GetJulianDay();
			}
			return -1;
		}
		return super.getChartFromDate();
	}

	@Override
	public int getChartToDate() {
		// Same rule as getChartFromDate, so with range 7 both ends are the same day and the chart
		// covers one day.
		if (getChartTimeRange() == 7) {
			if (days.size() > 0) {
				return ((DateEntry) days.get(days.size() - 1)).getJulianDay().GetJulianDay();
			}
			return -1;
		}
		return super.getChartToDate();
	}
	
	/**
	 * Stores the generate-after-update choice for its project (flag G) and for all projects
	 * (matched) before saving the input selection.
	 */
	@Override
	public void store(AbstractProject project, ApplicationDatabase currentStorage) {
		// The base store runs first, then the two generate-after-update flags are written, keyed
		// by project id and template id, with -1 for the all-projects flag. isGeneratedAfterUpdate
		// and generateAfterUpdate read these same keys back.
		super.store(project, currentStorage);
		ProjectBase.setStorageFlag(project.GetID(), this.getId(), isFlagG());

		ProjectBase.setStorageFlag(-1, this.getId(), isMatched());
		
		// The per-project input goes to the project's own database. saveSelection writes global
		// templates' search engines to currentStorage instead.
		saveSelection(project.GetProjectStorage().getProjectDatabase(),currentStorage);
	}
	
	/**
	 * Kept in application storage, not in the template, so one choice is shared by every template.
	 */
	private static String SHOW_ALL_COLUMNS_KEY = "ReportShowAllColumns";

	/**
	 * Resource keys of the visibility charts. Their positions match the CHART_ constants below,
	 * and each name is also the suffix of that chart's order key. getVisibilityEnabledCharts only
	 * accepts a stored string of exactly this length.
	 */
	public static String CHART_NAMES[] = { "first.place",
			"current.filter.top5", "current.filter.top10", "current.filter.top20",
			"current.filter.top30", "current.filter.ranked", "current.filter.notranked",
			"visibility.score", "visibility.percent", "site.rank",
			"average.site.rank", "gain.loss", "net.gain.loss1" };

	public static final int CHART_FIRST_PLACE = 0;
	public static final int CHART_TOP5 = 1;
	public static final int CHART_TOP10 = 2;
	public static final int CHART_TOP20 = 3;
	public static final int CHART_TOP30 = 4;
	public static final int CHART_RANKED = 5;
	public static final int CHART_NOT_RANKED = 6;
	public static final int CHART_VISIBILITY_SCORE = 7;
	public static final int CHART_VISIBILITY_PERCENT = 8;
	public static final int CHART_SITE_RANK = 9;
	public static final int CHART_AVERAGE_SITE_RANK = 10;
	public static final int CHART_GAIN_LOSS = 11;
	public static final int CHART_NET_GAIN_LOSS = 12;

	/**
	 * Identity order used when no chart order is stored, and by getChartOrder to fill positions it
	 * rejected.
	 */
	public static int CHART_ORDER_DEFAULT[] = { CHART_FIRST_PLACE, CHART_TOP5,
		CHART_TOP10, CHART_TOP20, CHART_TOP30, CHART_RANKED, CHART_NOT_RANKED,
		CHART_VISIBILITY_SCORE, CHART_VISIBILITY_PERCENT, CHART_SITE_RANK,
		CHART_AVERAGE_SITE_RANK, CHART_GAIN_LOSS, CHART_NET_GAIN_LOSS };

	// when set, replaces the sorted list of selected search engines
	public ArrayList overrideList;

	/**
	 * Negative codes for the comparison day, resolved by getPrevDayRef. A non-negative stored
	 * value is returned by it as the julian day itself.
	 */
	public static final int PREVDAY_SELECTED = -1;
	public static final int PREVDAY_FIRST = -2;
	public static final int PREVDAY_LAST_DAYS = -3;
	public static final int PREVDAY_WEEK = -4;
	public static final int PREVDAY_MONTH = -5;
	public static final int PREVDAY_YEAR = -6;

	/**
	 * Tells joinNames how to render each list item: as an Integer search engine id, as a Query, or
	 * as a DomainPage.
	 */
	private static final int RESOURCE_SEARCH_ENGINE = -1;
	private static final int RESOURCE_QUERY = 0;
	private static final int RESOURCE_PAGE = 1;

	public static final String OVERVIEW_INPUT_TYPE_KEY = "OverviewInputType";
	public static final int OVERVIEW_INPUT_TYPE_DEFAULT = 2;
	public static final String ALL_SES_KEY = "ReportTemplateAllSes";
	public static final String ALL_QUERIES_KEY = "ReportTemplateAllQueries";
	public static final String ALL_QUERY_CATEGORIES_KEY = "ReportTemplateAllQueryCategories";
	public static final String ALL_URLS_KEY = "ReportTemplateAllURLs";
	public static final String ORGANIZE_BY_CATEGORIES_KEY = "ReportTemplateOrganizeByCategories";
	public static final String BEST_POS_WEBSITE_KEY = "BestPosWebsite";
	public static final String SES_KEY = "ReportTemplateSes";
	public static final String SES_LENGTH_KEY = "ReportTemplateSesLength";
	public static final String QUERIES_KEY = "ReportTemplateQueries";
	public static final String QUERIES_LENGTH_KEY = "ReportTemplateQueriesLength";
	public static final String URLS_KEY = "ReportTemplateURLs";
	public static final String URLS_LENGTH_KEY = "ReportTemplateURLsLength";
	public static final String HIGHLIGHT_KEY = "ReportTemplateHighlight";
	public static final String HIGHLIGHT_FILTER_KEY = "ReportTemplateHighlightFilter";
	public static final String VISIBILITY_KEY = "ReportTemplateVisibility";
	public static final String VISIBILITY_PER_SE_KEY = "ReportTemplateVisibilityPerSE";
	public static final String VISIBILITY_SEPARATE_CHART_PER_SE_KEY = "ReportTemplateVisibilitySeparateChartPerSE";
	public static final String OVERVIEW_VISIBILITY_KEY = "OverviewReportTemplateVisibility";
	public static final String DISPLAY_TABLE_SUMMARY_KEY = "DisplayTableSummary";
	public static final String GROUPING_KEY = "ReportTemplateGrouping";
	public static final String SE_SORT_KEY = "ReportTemplateSeSort";
	public static final String QUERY_SORT_KEY = "ReportTemplateQuerySort";
	public static final String URL_SORT_KEY = "ReportTemplateURLSort";
	public static final String VISIBILITY_GROUPING_KEY = "ReportTemplateVisibilityGrouping";
	public static final String VISIBILITY_SORT_COLUMN_KEY = "ReportTemplateVisibilitySortColumn";
	public static final String VISIBILITY_SORT_ORDER_KEY = "ReportTemplateVisibilitySortOrder";
	/**
	 * Value read back from SELECTED_CURRENT_DAY_KEY when no day is chosen. getBaseJulianDay then
	 * falls back to the latest loaded day or today.
	 */
	private static final int NO_SELECTED_DAY = -1;
	public static final String ZIP_FILE_KEY = "ReportTemplateZipFile";
	public static final String OVERVIEW_ONE_TABLE_KEY = "ReportTemplateOverviewOneTable";
	/**
	 * Computed once when the class is initialized and used as the default of getTitle.
	 */
	public static final String DEFAULT_REPORT_TITLE = LocalizedStrings.format(Application.getResourceBundle(), "report.title");
	public static final String OVERVIEW_SHOW_GAIN_LOSS_KEY = "ReportTemplateOverviewShowGainLoss";

	/**
	 * Template kinds. getDefaultPath and getReportsFolder put trigger templates into a "trigger"
	 * subfolder and export templates into an "export" subfolder.
	 */
	public static final int TEMPLATE_KIND_REPORT = 0;
	public static final int TEMPLATE_KIND_TRIGGER = 1;
	public static final int TEMPLATE_KIND_EXPORT = 2;

	@Override
	public int[] getSelectedIds() {
		// Returns the class-wide RANGE_VALUES array itself, not a copy.
		return RANGE_VALUES;
	}

	/**
	 * Lowest position an export includes: 1 with a position range chosen, 0 (no limit) for all
	 * positions.
	 */
	public int getMinPosition() {
		return getMaxPosition() == RANGE_ALL ? 0 : 1;
	}

	/**
	 * Highest position an export includes, from the chosen position range (an index into
	 * RANGE_VALUES); 0 means no limit.
	 */
	public int getMaxPosition() {
		// The stored range is an index: 3 gives RANGE_VALUES[3] = 30. An index outside 0..6 falls
		// back to RANGE_ALL instead of throwing.
		final int index = getChartPosRange();
		return index >= 0 && index < RANGE_VALUES.length ? RANGE_VALUES[index] : RANGE_ALL;
	}
	
	public void setCompareRange(boolean compareRange) {
		putBoolean(COMPARE_RANGE_KEY, compareRange);
	}

	public boolean isCompareRange() {
		return getBoolean(COMPARE_RANGE_KEY, false);
	}
	
	public void setDefaultCompareRange(boolean defaultRange) {
		putBoolean(DEFAULT_COMPARE_RANGE_KEY, defaultRange);
	}

	public boolean isDefaultCompareRange() {
		// Defaults to true, so a template uses the automatic compare range until one is chosen.
		return getBoolean(DEFAULT_COMPARE_RANGE_KEY, true);
	}
	
	public void setCompareChartStart(int start) {
		putInt(COMPARE_CHART_START_KEY, start);
	}

	public int getCompareChartStart() {
		return getInt(COMPARE_CHART_START_KEY, 0);
	}

	public void setCompareChartStop(int stop) {
		putInt(COMPARE_CHART_STOP_KEY, stop);
	}

	public int getCompareChartStop() {
		return getInt(COMPARE_CHART_STOP_KEY, 0);
	}
	
	public void setCsvSeparator(String sep) {
		this.putString(EXPORT_RANK_CSV_SEP_KEY, sep);
	}

	public int getCompareStart() {
		// The default compare range is the span of equal length just before the chart range. With
		// the chart from day 100 to 109, start is 100 - 1 - 9 = 90 and getCompareStop gives 99, so
		// both spans cover 10 days.
		if (isDefaultCompareRange()) {
			int startDate = getChartFromDate();
			return startDate - 1 - (getChartToDate() - startDate);
		}
		return getCompareChartStart();
	}
	
	public int getCompareStop() {
		if (isDefaultCompareRange()) {
			// The day just before the chart start, closing the default compare span.
			return getChartFromDate() - 1;
		}
		return getCompareChartStop();
	}
	
	public String getCsvSeparator() {
		// Falls back to the global CSV separator from report preferences when the template stores
		// none.
		return getString(EXPORT_RANK_CSV_SEP_KEY,
				ReportPreferencesPanel.getCsvSeparator());
	}

	public boolean isUseCommand() {
		return getBoolean(EXPORT_RANK_USE_COMMAND_KEY, false);
	}

	public void setUseCommand(boolean val) {
		this.putBoolean(EXPORT_RANK_USE_COMMAND_KEY,val);
	}

	public String getCommand() {
		return getString(EXPORT_RANK_COMMAND_KEY,"");
	}

	public void setCommand(String cmd) {
		this.putString(EXPORT_RANK_COMMAND_KEY,cmd);
	}
	
	public String getCommandParam() {
		return getString(EXPORT_RANK_COMMAND_PARAM_KEY,"");
	}

	public void setCommandParam(String arg) {
		this.putString(EXPORT_RANK_COMMAND_PARAM_KEY,arg);
	}

	public void setExportRankSelectedColumns(final int[] selected) {
		// null stores a count of 0, so getExportSelectedColumns then returns an empty array rather
		// than the default full list. Position keys left over from an earlier, longer list stay
		// stored but are no longer read.
		if (selected == null) {
			this.putInt(EXPORT_RANK_SELECTED_COLUMN_COUNT_KEY, 0);
			return;
		}
		final int count = selected.length;
		this.putInt(EXPORT_RANK_SELECTED_COLUMN_COUNT_KEY, count);
		for (int i = 0; i < count; i++) {
			this.putInt(EXPORT_RANK_SELECTED_COLUMN_KEY + i, selected[i]);
		}
	}

	/**
	 * Same encoding as the rank export, under the top-sites keys.
	 */
	public void setExportTopSitesSelectedColumns(final int[] selected) {
		if (selected == null) {
			this.putInt(EXPORT_TOP_SITES_SELECTED_COLUMN_COUNT_KEY, 0);
			return;
		}
		final int count = selected.length;
		this.putInt(EXPORT_TOP_SITES_SELECTED_COLUMN_COUNT_KEY, count);
		for (int i = 0; i < count; i++) {
			this.putInt(EXPORT_TOP_SITES_SELECTED_COLUMN_KEY + i, selected[i]);
		}
	}
	
	public int[] getExportSelectedColumns() {
		// Without a stored count, the rank export defaults to one entry per column title, each
		// position mapped through getDisplayColumnIndex. A stored count whose position key is
		// missing also takes that position's default.
		if (getType() == EXPORT_RANK_TYPE) {
			final int count = this.getInt(EXPORT_RANK_SELECTED_COLUMN_COUNT_KEY,
					ExportRankReport.columnTitles.length);
			final int[] selected = new int[count];
			for (int i = 0; i < count; i++) {
				selected[i] = this.getInt(EXPORT_RANK_SELECTED_COLUMN_KEY + i,
					ReportTemplate.getDisplayColumnIndex(i));
			}
			return selected;
		} else if (getType() == 9) {
			final int count = this
					.getInt(EXPORT_TOP_SITES_SELECTED_COLUMN_COUNT_KEY,
							TopSitesExportReport.COLUMN_HEADERS.length);
			final int[] selected = new int[count];
			for (int i = 0; i < count; i++) {
				selected[i] = this.getInt(
						EXPORT_TOP_SITES_SELECTED_COLUMN_KEY + i,
						ReportTemplate.toTopSitesColumnId(i));
			}
			return selected;
		}
		// Other types have no export column list.
		return null;
	}

	/**
	 * Maps a default position to a rank export column. Positions 0..7 map to themselves and
	 * position 8 maps to column 10; later positions shift down by one, so 9 gives 8 and 10 gives
	 * 9.
	 */
	private static final int getDisplayColumnIndex(final int col) {
		if (col <= 7)
			return col;
		else if (col == 8)
			return 10;
		else
			return col - 1;
	}

	private static final int toTopSitesColumnId(final int col) {
		return col;
	}

	public void setExportInsertIntoQuotes(boolean val) {
		this.putBoolean(EXPORT_RANK_INSERT_INTO_QUOTES_KEY,val);
	}
	
	public boolean isInsertIntoQuotes() {
		// Defaults to true, so exported values are quoted unless the template turns it off.
		return getBoolean(EXPORT_RANK_INSERT_INTO_QUOTES_KEY,true);
	}
	
	@Override
	public String getDisplayLabel(int range) {
		// Takes a range value, not an index: 20 gives the "range.val" label formatted with 1 and
		// 20. Values not in RANGE_VALUES give null.
		switch (range) {
		case RANGE_ALL:
			return LocalizedStrings.format(Application.getResourceBundle(),
					"position.range.all");
		case RANGE_10:
			return LocalizedStrings.format(Application.getResourceBundle(), "range.val",
					Integer.toString(1), Integer.toString(10));
		case RANGE_20:
			return LocalizedStrings.format(Application.getResourceBundle(), "range.val",
					Integer.toString(1), Integer.toString(20));
		case RANGE_30:
			return LocalizedStrings.format(Application.getResourceBundle(), "range.val",
					Integer.toString(1), Integer.toString(30));
		case RANGE_40:
			return LocalizedStrings.format(Application.getResourceBundle(), "range.val",
					Integer.toString(1), Integer.toString(40));
		case RANGE_50:
			return LocalizedStrings.format(Application.getResourceBundle(), "range.val",
					Integer.toString(1), Integer.toString(50));
		case RANGE_100:
			return LocalizedStrings.format(Application.getResourceBundle(), "range.val",
					Integer.toString(1), Integer.toString(100));
		default:
			return null;
		}
	}

	public ReportTemplate() {
		super(-1);
	}

	public ReportTemplate(int reportId, String templateName, boolean isReport,
			String outputFile) {
		// Does not call setDefaults, so unset keys read their getter defaults. isReport is stored
		// as the global flag.
		setId(reportId);
		setTitle(templateName);
		setTemplateName(templateName);
		setGlobal(isReport);
		setBasePath(outputFile);
	}

	public ReportTemplate(final int templateKind) {
		// Not global, so isAllUrls reads the stored flag instead of always answering true.
		super(templateKind);
		setGlobal(false);
	}

	/**
	 * Copies the settings and selections of another template.
	 * 
	 * @param t
	 */
	public ReportTemplate(ReportTemplate t) {
		// The base copy runs first, and the settings below are then written again from t's
		// getters. Derived values therefore become stored values in the copy: getDateId, for
		// example, may fall back to t's last loaded day.
		super(t);
		projectName = t.projectName;
		projectId = t.projectId;
		setDateId(t.getDateId());
		setPrevDay(t.getPrevDay());
		setChartPosRange(t.getChartPosRange());

		// Explicit selections are copied only while the matching "all" flag is off. With it on,
		// the getters rebuild the list from the loaded result sets on each call.
		setAllSes(t.isAllSes());

		if (!t.isAllSes())
			setSelectedSes(t.getSelectedSes());

		setAllQueries(t.isAllQueries());

		if (!t.isAllQueries())
			setSelectedQueries(t.getSelectedQueries());

		setAllQueryCategories(t.isAllQueryCategories());

		if (!t.isAllQueryCategories()) {
			setSelectedCategories(t.getCategories());
		}
		// Runs after setSelectedCategories, which rebuilt the id set from the category objects, so
		// the copy ends with exactly t's id set.
		setCategoryIds(t.getCategoryIds());

		setAllUrls(t.isAllUrls());

		if (!t.isAllUrls())
			setSelectedPages(t.getSelectedPages());

		setTemplateKindValue(t.getTemplateKindValue());
		// Only export templates copy the export column choice, taken as t reports it through
		// getExportSelectedColumns.
		if (t.getTemplateKindValue() == TEMPLATE_KIND_EXPORT) {
			setExportRankSelectedColumns(t.getExportSelectedColumns());
		}
		
		// Each copy gets its own table model. The filter results, cached filter and multiple-date
		// template objects are shared with t, not duplicated.
		dataCache = new ReportTableModel(this);
		filterResults = t.filterResults;
		filter = t.filter;
		multipleDateTemplate = t.multipleDateTemplate;
	}

	public boolean isTemplateFileUsed() {
		// With the global style, the transform settings decide; otherwise only a customized XSL
		// counts as using a template file.
		if (isUseGlobalStyle()) {
			// the top-sites report (type 1) has no HTML writer of its own: its HTML is always its
			// XML through the transform
			return getType() == 1 || ReportUtils.isTransformInUse(getType(),
					isMultipleDate());
		}
		return isCustomizeXsl();
	}

	@Override
	public String getCssFilePath(boolean replace) {
		// When an XSL transform produces the output, no separate CSS path is given.
		if (isTemplateFileUsed()) {
			return null;
		}		
		return super.getCssFilePath(replace);
	}

	
	/** 
	 * Returns all the days in report range
	 */
	public ArrayList getDaysInRange()
	{
		// Only export templates (types 8 and 9) get a list; other types return null, not an empty
		// list.
		if (!isExportReport())
			return null;
			
		ArrayList daysInRange = new ArrayList();
		int start = getChartFromDate();
		int stop = getChartToDate();
		// A stop of 0 means open-ended and is replaced by today's julian day, so every day from
		// start on is kept.
		if (stop == 0) {
			stop = new JulianDay().GetJulianDay();
		}
		for (Iterator i = days.iterator(); i.hasNext();) {
			DateEntry de = (DateEntry) i.next();
			JulianDay jd = de.getJulianDay();
			int day = jd.GetJulianDay();
			// Both ends are inclusive. The result holds JulianDay objects, not DateEntry.
			if (start <= day && day <= stop)
				daysInRange.add(jd);
		}
		return daysInRange;
	}

	public void setDefaults() {
		// Type 0 and extension 2 are stored first because refreshColumnNames, called below, picks
		// its column list from them.
		setType(0);
		setExtension(2);

		setFilter(0);
		setCharts(false);
		setLegend(false);
		setColor(true);
		setHfSetIdOnly(-1);

		setPrevDay(-1);
		setShowComparison(true);
		setHighlight(false);
		setHighlightFilter(8);
		setVisibility(false);
		setOverviewVisibility(true);
		setGrouping(0);
		setSeSort(0);
		setQuerySort(0);
		setUrlSort(0);
		setHfSetIdOnly(-1); // no header/footer set
		setNoResults(true);
		setBasePath("");

		setShowLegend(true);
		setChartMin(0L);
		setChartMax(10L);
		setChartStart(-1);
		setChartStop(-1);
		setChartTimeRange(0);
		// RANGE_ALL is 0 and index 0 of RANGE_VALUES is RANGE_ALL, so the stored index and the
		// value coincide here.
		setChartPosRange(RANGE_ALL);
		setHideData(false);
		setUseGlobalStyle(true);
		setCustomizeXsl(false);
		setXslFile("");

		setOverviewOneTable(false);
		setInsertPageBreak(false);
		setDateId(-1);
		refreshColumnNames();

		setPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
		setPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);

		setFtpPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
		setFtpPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);

		// The base defaults run last, after this class's values are stored.
		super.resetDefaults(null);
	}
	
	public int getVisibilityPosition() {
		// Defaults to 1.
		return getInt(VISIBILITY_POSITION_KEY,1);
	}

	public void setVisibilityPosition(int position) {
		putInt(VISIBILITY_POSITION_KEY, position);
	}

	/**
	 * Set by a caller and handed back unchanged by getDataCollection; nothing else in this class
	 * reads it.
	 */
	private Collection sourceCollection;

	public void setSourceCollection(final Collection list) {
		this.sourceCollection = list;
	}

	public Collection getDataCollection() {
		return sourceCollection;
	}

	public int getVisibilityFilter() {
		return getInt(VISIBILITY_FILTER_KEY, 0);
	}

	public void setVisibilityFilter(int filter) {
		putInt(VISIBILITY_FILTER_KEY, filter);
	}

	/**
	 * One char per flag: {true, false, true} becomes "101". getVisibilityEnabledColumns ignores
	 * the string unless its length equals the visibility label count.
	 */
	public void setVisibilityEnabledColumns(boolean[] enabledColumns) {
		StringBuffer sb = new StringBuffer(enabledColumns.length);
		for (int i = 0; i < enabledColumns.length; i++) {
			if (enabledColumns[i])
				sb.append("1");
			else
				sb.append("0");
		}
		putString(VISIBILITY_ENABLED_COLUMNS_KEY, sb.toString());
	}

	public boolean[] getVisibilityEnabledColumns() {
		String sbool = getString(VISIBILITY_ENABLED_COLUMNS_KEY, null);
		final boolean[] visEnabled;

		// A missing or wrong-length string, for example one stored for a different column set,
		// enables every column.
		if (sbool == null
				|| sbool.length() != VisibilityTableOutputPanel.labelKeys.length) {
			visEnabled = new boolean[VisibilityTableOutputPanel.labelKeys.length];

			for (int i = 0; i < visEnabled.length; i++) {
				visEnabled[i] = true;
			}

		} else {

			visEnabled = new boolean[sbool.length()];
			for (int i = 0; i < sbool.length(); i++) {
				visEnabled[i] = sbool.charAt(i) == '1';
			}
			// With comparison hidden, indexes 5 to 9 and 16 are forced off. This applies only to a
			// decoded stored string; the all-true default is returned unchanged.
			if (!isComparisonShown()) {
				visEnabled[5] = visEnabled[6] = visEnabled[7] = visEnabled[8] = visEnabled[9] = visEnabled[16] = false;
			}

		}
		return visEnabled;
	}

	public void setVisibilityEnabledCharts(boolean[] enabledCharts) {
		StringBuffer sb = new StringBuffer(enabledCharts.length);
		for (int i = 0; i < enabledCharts.length; i++) {
			if (enabledCharts[i])
				sb.append("1");
			else
				sb.append("0");
		}
		putString(VISIBILITY_ENABLED_CHARTS_KEY, sb.toString());
	}

	public boolean[] getVisibilityEnabledCharts() {
		String sbool = getString(VISIBILITY_ENABLED_CHARTS_KEY, null);
		final boolean[] chartsEnabled;
		// Same rule for charts: anything but a string of CHART_NAMES.length chars enables every
		// chart.
		if (sbool == null || sbool.length() != CHART_NAMES.length) {
			chartsEnabled = new boolean[CHART_NAMES.length];

			for (int i = 0; i < chartsEnabled.length; i++) {
				chartsEnabled[i] = true;
			}

		} else {

			chartsEnabled = new boolean[sbool.length()];
			for (int i = 0; i < sbool.length(); i++) {
				chartsEnabled[i] = sbool.charAt(i) == '1';
			}

		}
		return chartsEnabled;
	}

	/**
	 * Column count per type: fixed arrays for types 0 and 2, plus one extra column for types 4 and
	 * 3 when isNoResults is set. Type 1 counts the selection plus one, and type 5 counts the
	 * selection for a page report or else the number of selected pages.
	 */
	public int getVisibilityColumnCount() {
		final int type = getType();
		if (type == 0)
			return CurrentRankReport.COLUMN_ORDER.length;
		if (type == 4)
			return KeywordRankReport.FIRST_COLUMNS.length + (isNoResults() ? 1 : 0);
		if (type == 3)
			return SERankReport.columnOrder.length + (isNoResults() ? 1 : 0);
		if (type == 1)
			return getSelectedColumnCount() + 1;
		if (type == 2)
			return OverviewRankReport.ALL_INDEXES.length;
		if (type == 5) {
			if (VisibilityReport2.isPageReport(this))
				return getSelectedColumnCount();
			final Collection list = getSelectedPages();
			return list == null ? 0 : list.size();
		}
		return getSelectedColumnCount();
	}

	public void refreshColumnNames() {
		final int type = getType();
		final int[] columnNames;
		final boolean csvExport = getExtension() == 3;
		// Writes the type's default column list into SELECTED_COLUMNS, replacing any user choice;
		// CSV output (extension 3) picks the export lists. Types other than 0..5 store what
		// joinIndexes makes of null.
		if (type == 0) {
			columnNames = csvExport ? CurrentRankReport.EXPORT_COLUMNS : CurrentRankReport.SORT_COLUMNS;
		} else if (type == 4) {
			columnNames = csvExport ? KeywordRankReport.ORDER_WITHOUT_CATEGORY : KeywordRankReport.DEFAULT_ORDER;
		} else if (type == 3) {
			columnNames = csvExport ? SERankReport.allColumnOrder : SERankReport.columnOrder;
		} else if (type == 1) {
			columnNames = TopSitesReport.DEFAULT_SELECTION;
		} else if (type == 2) {
			columnNames = OverviewRankReport.RANK_INDEXES;
		} else if (type == 5) {
			columnNames = VisibilityTableOutputPanel.compactColumnOrder;
		} else {
			columnNames = null;
		}
		setSelectedColumns(columnNames);
	}

	/**
	 * Parses a null flag string, so each type gets its built-in defaults: every column on except
	 * the notSelected ids, and, without an enterprise or server license, the listed disabled ids.
	 */
	public boolean[] getDefaultEnabledColumns() {
		final int type = getType();

		if (type == 0) {
			final int[] disabled = LicenseManager.isEnterpriseOrServer() ? null
					: new int[] { 5, 6, 13, 14 };
			return parseEnabledColumns(null, keysById(0, CurrentRankReport.ORDERED_COLUMNS), disabled,
					new int[] { 6, 13, 14 });
		} else if (type == 4) {
			return parseEnabledColumns(null, keysById(4, KeywordRankReport.FULL_COLUMNS), null, null);
		} else if (type == 3) {
			return parseEnabledColumns(null, keysById(3, SERankReport.allColumnOrder), null, null);
		} else if (type == 1) {
			final int[] disabled = LicenseManager.isEnterpriseOrServer() ? null
					: new int[] { 1, 2, 5, 6 };
			return parseEnabledColumns(null, TopSitesReport.DEFAULT_COLUMN_KEYS, disabled,
					new int[] { 2, 5, 6 });
		} else if (type == 2) {
			final int[] disabled = LicenseManager.isEnterpriseOrServer() ? null
					: new int[] { 0, 1, 2, 3 };
			return parseEnabledColumns(null, keysById(2, OverviewRankReport.ALL_INDEXES), disabled,
					new int[] { 1, 2, 3 });
		} else if (type == 5) {
			return parseVisibilityEnabled(null);
		}
		return null;
	}

	public boolean isShowAllColumns() {
		// Read from application storage, default true.
		return AbstractApplication.GetApplicationStorage().getBoolean(SHOW_ALL_COLUMNS_KEY, true);
	}

	public void setShowAllColumns(boolean showAllColumns) {
		AbstractApplication.GetApplicationStorage().setBoolean(SHOW_ALL_COLUMNS_KEY, showAllColumns);
	}

	public boolean isAllColumnsSelected() {
		// With column selection disabled, getSelectedColumns returns null, which counts as all
		// columns selected.
		final int[] selectedColumns = getSelectedColumns();
		if (selectedColumns == null) {
			return true;
		}
		return selectedColumns.length == getColumnIds().length;
	}

	public int getSelectedColumnCount() {
		final int[] selectedColumns = getSelectedColumns();
		if (selectedColumns == null) {
			return 0;
		}
		return selectedColumns.length;
	}

	public int[] getSelectedColumns() {
		if (!isColumnSelectionEnabled())
			return null;

		// Runs only for a stored template (id not -1) that still has old-format flags and no
		// import marker. It orders the enabled ids by the stored column order, saves them as the
		// new selection and sets the marker, so later calls skip this block.
		if (getId() != -1 && getString(ENABLED_COLUMNS_KEY, null)!=null
				&& getString(OLD_COLUMN_PREFS_IMPORTED, null) == null) {

			// convert the column settings stored in the old format once

			final boolean[] enabled = getColumnFlags();
			final int[] order = getDefaultColumnOrder();
			final int[] selected = enabledInOrder(order, enabled);
			setSelectedColumns(selected);
			putString(ReportTemplate.OLD_COLUMN_PREFS_IMPORTED, "1");
			return selected;
		}

		if (getType() != 2) {
			// normal reports
			final ColumnSpec[] specs = getColumnSpecs();
			final Vector toIds = new Vector();
			for (ColumnSpec spec : specs) {
				if (spec.isSelected()) {
					toIds.add(spec);
				}
			}
			return ColumnSpec.getWidths((ColumnSpec[]) toIds.toArray(new ColumnSpec[toIds.size()]));
		} else {
			// overview reports
			return getOverviewColumns();
		}

	}

	/**
	 * Filters the overview specs by what the input type and grouping display, using each spec's
	 * getWidth value. Values 0..3 need includeLandeTo, 4 needs includeAvgRank and 5 needs
	 * includeNumbers; any other value is dropped.
	 */
	private int[] getOverviewColumns() {
		if (getType() != 2) {
			return null;
		}
		if (!isColumnSelectionEnabled()) {
			return null;
		}
		final int group = getGrouping();
		final int type = getOverviewInputType();

		boolean includeAvgRank = false;
		boolean includeLandeTo = false;
		boolean includeNumbers = false;

		// Input type 0: grouping 0 keeps 4 and 5, any other grouping keeps 0..3. Type 1: grouping
		// 0 keeps 4 and other groupings keep 0..3, with 5 added for one table. Type 2: grouping 0
		// keeps 5, and one table adds 0..3.
		switch (type) {
		case 0:
			if (group == 0) {
				includeAvgRank = true;
				includeNumbers = true;
			} else {
				includeLandeTo = true;
			}
			break;
		case 1:
			if (group == 0) {
				includeAvgRank = true;
			} else {
				includeLandeTo = true;
			}
			includeNumbers = isOverviewOneTable();
			break;
		case 2:
			if (group == 0) {
				includeNumbers = true;
			}
			includeLandeTo = isOverviewOneTable();
			break;
		}

		final ColumnSpec[] specs = getColumnSpecs();
		final Vector ids = new Vector();
		for (ColumnSpec spec : specs) {
			if (!spec.isSelected())
				continue;
			switch (spec.getWidth()) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (includeLandeTo)
					ids.add(spec);
				break;
			case 4:
				if (includeAvgRank)
					ids.add(spec);
				break;
			case 5:
				if (includeNumbers)
					ids.add(spec);
				break;
			}
		}

		return ColumnSpec.getWidths((ColumnSpec[]) ids.toArray(new ColumnSpec[ids.size()]));
	}

	/**
	 * Dispatches on type. Each builder returns null unless the type matches, and types outside
	 * 0..5 give null.
	 */
	public ColumnSpec[] getColumnSpecs() {
		switch (getType()) {
		case 0:
			return getCurrentRankColumns();
		case 1:
			return getTopSitesColumns();
		case 2:
			return getOverviewColumnsList();
		case 3:
			return getSeRankColumns();
		case 4:
			return getKeywordRankColumns();
		case 5:
			return getVisibilityColumns();
		}
		return null;
	}

	/**
	 * Builds one ColumnSpec per column id of type 0, carrying its label, default sort position,
	 * current order, and the selected and editable flags after the license, CSV and title rules.
	 */
	public ColumnSpec[] getCurrentRankColumns() {
		if (getType() != 0)
			return null;
		final boolean csvExport = getExtension() == 3;
		final String s = getString(SELECTED_COLUMNS, "");
		final int[] selected = ReportUtils.parseIndexes(s, (int[]) null,
				(int[]) null);

		final int[] fields = getColumnIds();
		final ColumnSpec[] specs = new ColumnSpec[fields.length];
		int fieldIndex = 0;
		for (final int field : fields) {
			final String key = CurrentRankReport.getColumnKey(field);
			final String label = LocalizedStrings.format(Application.getResourceBundle(), key);
			final int sortOrder = CurrentRankReport.indexOfColumn(field);

			final int order;
			// With no stored selection, each column takes its default position except id 6, which
			// starts unselected (order -1). Otherwise order is the id's position in the stored
			// list, or -1 when absent.
			if (s.length() == 0) {
				if (field == 6) {
					order = -1;
				} else {
					order = sortOrder;
				}
			} else {
				order = ReportUtils.indexOf(selected, field);
			}
			final boolean selectedColumn = order != -1;
			final ColumnSpec colSpec;
			boolean editable = true;
			boolean selectedForUse = selectedColumn;
			// Without an enterprise or server license, ids 5, 6, 13 and 14 are unselected and
			// locked whatever is stored.
			if (!LicenseManager.isEnterpriseOrServer()) {
				if (field == 5
						|| field == 6
						|| field == 13
						|| field == 14) {
					selectedForUse = false;
					editable = false;
				}
			}

			// CSV rank columns are locked. Fields 8, 9 and the URL (7, the views' tree column) are
			// always on, 10 follows the alternate path setting, and the other rank columns keep
			// their stored selection.
			if (csvExport) {
				if (ReportUtils.contains(CurrentRankReport.SE_COLUMNS, field) || field == CurrentRankReport.URL_COLUMN) {
					// Example: for field 9 in CSV output, selectedForUse becomes true and editable
					// false even if the stored selection leaves it out.
					if (field == 8 || field == 9 || field == CurrentRankReport.URL_COLUMN) {
						selectedForUse = true;
						editable = false;
					} else if (field == 10) {
						selectedForUse = isNoResults();
						editable = false;
					} else {
						editable = false;
					}

				}
			}
			
			// When the application setting for title and description columns is 0, ids 11 and 12
			// are turned off and locked. This runs last, so it overrides the CSV rules above.
			if (Application.GetTitleDescriptionColumnsInReports() == 0
					&& (field == 11 || field == 12)) {
				editable = false;
				selectedForUse = false;
			}
			
			// order keeps the stored position even where selectedForUse was overridden above; both
			// values are passed on.
			colSpec = new ColumnSpec(label,sortOrder, order, selectedForUse,
					editable, field, key);
			specs[fieldIndex++] = colSpec;
		}
		return specs;
	}

	public ColumnSpec[] getKeywordRankColumns() {
		if (getType() != 4)
			return null;
		final boolean csvExport = getExtension() == 3;
		final String s = getString(SELECTED_COLUMNS, "");
		final int[] selected = ReportUtils.parseIndexes(s, (int[]) null,
				(int[]) null);

		final int[] fields = getColumnIds();
		final ColumnSpec[] specs = new ColumnSpec[fields.length];
		int fieldIndex = 0;
		for (final int field : fields) {
			final String key = KeywordRankReport.getColumnKey(field);
			final String label = LocalizedStrings.format(Application.getResourceBundle(), key);
			final int sortOrder = KeywordRankReport.indexOfColumn(field);

			final int order;
			// By default every column is selected except id 9.
			if (s.length() == 0) {
				if (field == 9) {
					order = -1;
				} else {
					order = sortOrder;
				}
			} else {
				order = ReportUtils.indexOf(selected, field);
			}
			
			final boolean selectedColumn = order != -1;
			final ColumnSpec colSpec;
			boolean selectedForUse = selectedColumn;
			boolean editable = true;
			
			if (csvExport) {
				// In CSV output, ids 6, 7 and 12 are forced on, id 8 follows isNoResults, and the
				// other EXTRA_COLUMNS keep their selection but are locked.
				if(ReportUtils.contains(KeywordRankReport.EXTRA_COLUMNS,field)) {					
					if(field == 7 || field == 6 || field == 12) {
						selectedForUse = true;
						editable = false;
					} else if (field == 8) {
						selectedForUse = isNoResults();
						editable = false;
					} else {
						editable = false;
					}
					
				}
			}
			
			// The title setting at 0 turns off and locks ids 10 and 11.
			if (Application.GetTitleDescriptionColumnsInReports() == 0
					&& (field == 10 || field == 11)) {
				editable = false;
				selectedForUse = false;
			}

			colSpec = new ColumnSpec(label,sortOrder, order, selectedForUse,
					editable, field, key);
			specs[fieldIndex++] = colSpec;
		}
		return specs;
	}

	public ColumnSpec[] getSeRankColumns() {
		if (getType() != 3)
			return null;
		final boolean csvExport = getExtension() == 3;
		final String s = getString(SELECTED_COLUMNS, "");
		final int[] selected = ReportUtils.parseIndexes(s, (int[]) null,
				(int[]) null);

		final int[] fields = getColumnIds();
		final ColumnSpec[] specs = new ColumnSpec[fields.length];
		int fieldIndex = 0;
		for (final int field : fields) {
			final String key = SERankReport.getColumnKey(field);
			final String label = LocalizedStrings.format(Application.getResourceBundle(), key);
			final int sortOrder = SERankReport.getColumnIndex(field);

			final int order;
			// Unlike the other rank builders, no column starts unselected by default.
			if (s.length() == 0) {
					order = sortOrder;
			} else {
				order = ReportUtils.indexOf(selected, field);
			}

			final boolean selectedColumn = order != -1;
			final ColumnSpec colSpec;
			boolean selectedForUse = selectedColumn;
			boolean editable = true;

			if (csvExport) {
				// In CSV output, ids 6 and 7 are forced on, id 8 follows isNoResults, and the
				// other seColumns are locked.
				if (ReportUtils.contains(SERankReport.seColumns, field)) {
					
					if(field == 6 || field == 7) {
						selectedForUse = true;
						editable = false;
						} else if (field == 8) {
						selectedForUse = isNoResults();	
						editable = false;
					} else {
						editable = false;
					}
				}
			}
			
			// The title setting at 0 turns off and locks ids 9 and 10.
			if (Application.GetTitleDescriptionColumnsInReports() == 0
					&& (field == 9 || field == 10)) {
				editable = false;
				selectedForUse = false;
			}
			
			colSpec = new ColumnSpec(label,sortOrder, order, selectedForUse,
					editable, field, key);
			specs[fieldIndex++] = colSpec;
		}
		return specs;
	}

	public ColumnSpec[] getTopSitesColumns() {
		if (getType() != 1)
			return null;

		final String s = getString(SELECTED_COLUMNS, "");
		final int[] selected = ReportUtils.parseIndexes(s, (int[]) null,
				(int[]) null);

		final int[] fields = getColumnIds();
		final ColumnSpec[] specs = new ColumnSpec[fields.length];
		int fieldIndex = 0;
		for (final int field : fields) {
			final String key = TopSitesReport.getColumnKey(field);
			final String label = LocalizedStrings.format(Application.getResourceBundle(), key);
			// The default sort position comes from TopSitesReport.getColumnWidth.
			final int sortOrder = TopSitesReport.getColumnWidth(field);

			final int order;
			// With no stored selection, every top-sites column starts unselected.
			if (s.length() == 0) {
				order = -1;
			} else {
				order = ReportUtils.indexOf(selected, field);
			}
			final boolean selectedColumn = order != -1;
			final ColumnSpec colSpec;
			boolean editable = true;
			boolean selectedForUse = selectedColumn;
			// Without an enterprise or server license, ids 1, 2, 5 and 6 are unselected and
			// locked.
			if (!LicenseManager.isEnterpriseOrServer()) {
				if (field == 1
						|| field == 2
						|| field == 5
						|| field == 6) {
					selectedForUse = false;
					editable = false;
				}
			}
			colSpec = new ColumnSpec(label, sortOrder,order, selectedForUse, editable,
					field, key);
			specs[fieldIndex++] = colSpec;
		}
		return specs;
	}

	public ColumnSpec[] getOverviewColumnsList() {
		if (getType() != 2)
			return null;

		final String s = getString(SELECTED_COLUMNS, "");
		final int[] selected = ReportUtils.parseIndexes(s, (int[]) null,
				(int[]) null);

		final int[] fields = getColumnIds();
		final ColumnSpec[] specs = new ColumnSpec[fields.length];
		int fieldIndex = 0;
		for (final int field : fields) {
			final String key = OverviewRankReport.getLabelKey(field);
			final String label = LocalizedStrings.format(Application.getResourceBundle(), key);
			final int sortOrder = OverviewRankReport.getDataKindIndex(field);

			final int order;

			// Overview columns also start unselected when nothing is stored.
			if (s.length() == 0) {
				order = -1;
			} else {
				order = ReportUtils.indexOf(selected, field);
			}
			final boolean selectedColumn = order != -1;
			final ColumnSpec colSpec;
			boolean editable = true;
			boolean selectedForUse = selectedColumn;
			// Without an enterprise or server license, ids 0 to 3 are unselected and locked.
			if (!LicenseManager.isEnterpriseOrServer()) {
				if (field == 0
						|| field == 1
						|| field == 2
						|| field == 3) {
					selectedForUse = false;
					editable = false;
				}
			}
			colSpec = new ColumnSpec(label, sortOrder,order, selectedForUse, editable,
					field, key);

			specs[fieldIndex++] = colSpec;
		}
		return specs;
	}

	public ColumnSpec[] getVisibilityColumns() {
		if (getType() != 5) {
			return null;
		}
		final String s = getString(SELECTED_COLUMNS, "");
		final int[] selected = ReportUtils.parseIndexes(s, (int[]) null, (int[]) null);
		final int[] fields = getColumnIds();
		final ColumnSpec[] specs = new ColumnSpec[fields.length];

		int fieldIndex = 0;
		for (int fi = 0; fi < fields.length; fi++) {
			final int field = fields[fi];
			final String key = VisibilityTableOutputPanel.getColumnLabelKey(field);
			final String label = LocalizedStrings.format(Application.getResourceBundle(), key);
			final int sortOrder = VisibilityTableOutputPanel.getColumnIndex(field);

			final int order;
			// With no stored selection, every visibility column takes its default position, so all
			// start selected.
			if (s.length() == 0) {
				order = sortOrder;
			} else {
				order = ReportUtils.indexOf(selected, field);
			}

			final boolean selectedColumn = order != -1;
			boolean editable = true;
			boolean selectedForUse = selectedColumn;

			// Without an enterprise or server license, ids 18 to 21 are unselected and locked.
			if (!LicenseManager.isEnterpriseOrServer()) {
				if (field == 18
						|| field == 19
						|| field == 20
						|| field == 21) {
					selectedForUse = false;
					editable = false;
				}
			}
			
			final ColumnSpec colSpec = new ColumnSpec(label, sortOrder,order,
					selectedForUse, editable, field, key);

			specs[fieldIndex++] = colSpec;
		}
		return specs;
	}

	public void setSelectedColumns(int[] selected) {
		putString(SELECTED_COLUMNS, ReportUtils.joinIndexes(selected));
	}

	/**
	 * The id list that drives every spec builder. For type 4 CSV output it also depends on
	 * organize-by-categories; types outside 0..5 give null.
	 */
	public int[] getColumnIds() {
		final int type = getType();
		int[] columns = null;
		final boolean csvExport = getExtension() == 3;
		switch (type) {
		case 2:
			columns = OverviewRankReport.ALL_INDEXES;
			break;
		case 0:
			columns = csvExport ? CurrentRankReport.ORDERED_COLUMNS : CurrentRankReport.COLUMN_ORDER;
			break;
		case 1:
			columns = TopSitesReport.COLUMN_IDS;
			break;
		case 3:
			columns = csvExport ? SERankReport.allColumnOrder : SERankReport.columnOrder;
			break;
		case 4:
			if (!csvExport) {
				columns = KeywordRankReport.FIRST_COLUMNS;
			} else {
				columns = isOrganizeByCategories() ? KeywordRankReport.FULL_COLUMNS
						: KeywordRankReport.EXPORT_COLUMNS;
			}
			break;
		case 5:
			columns = VisibilityTableOutputPanel.columnOrder;
			break;
		}
		return columns;
	}

	/**
	 * Decodes the old enabled-flags string per type, first padding or rewriting strings written in
	 * older layouts.
	 */
	@Override
	public boolean[] getColumnFlags() {
		final String flags = getString(ENABLED_COLUMNS_KEY, (String) null);
		final int type = getType();

		final boolean[] ret;
		final boolean csvExport = getExtension() == 3;
		switch (type) {
		case 0: {
			final String tf = normalizeEnabledColumns(flags);
			final int[] disabled = LicenseManager.isEnterpriseOrServer() ? null
					: new int[] { 5, 6, 13, 14 };
			ret = parseEnabledColumns(tf,
					keysById(0, CurrentRankReport.ORDERED_COLUMNS),
					disabled, new int[] { 6, 13, 14 });
		}
			break;
		case 1: {
			// An old six-char all-'1' string is rewritten to all '0' by normalizeFlags. When
			// comparison is shown, the first flag is then turned back on.
			final boolean bypass = isAllFlagsSet(flags,
					TopSitesReport.COLUMN_KEYS.length);
			String tf = normalizeFlags(flags, TopSitesReport.COLUMN_KEYS);

			if (bypass && tf != null && isComparisonShown()) {
				char[] nf = tf.toCharArray();
				nf[0] = '1';
				tf = new String(nf);
			}
			final int[] disabled = LicenseManager.isEnterpriseOrServer() ? null
					: new int[] { 1, 2, 5, 6 };
			ret = parseEnabledColumns(tf, TopSitesReport.COLUMN_KEYS, disabled,
					new int[] { 2, 5, 6 });
		}
			break;
		case 2: {
			final int inputType = getOverviewInputType();
			final int grouping = getGrouping();
			// For input type 2, or types 0 and 1 with grouping 0, the overview has no
			// flag-controlled columns, and an empty array is returned before any parsing.
			if ((inputType == 2)
					|| (inputType == 1 && grouping == 0)
					|| (inputType == 0 && grouping == 0)) {
				return new boolean[0];
			}
			String tf = normalizeFlags(flags, keysById(2, OverviewRankReport.ALL_INDEXES));
			final int[] disabled = LicenseManager.isEnterpriseOrServer() ? null
					: new int[] { 0, 1 };
			ret = parseEnabledColumns(tf, keysById(2, OverviewRankReport.ALL_INDEXES), disabled,
					new int[] { 1, 2, 3 });
		}
			break;
		case 3: {
			final String tf = normalizeEnabledColumns(flags);
			ret = parseEnabledColumns(tf,
					keysById(3, SERankReport.allColumnOrder), null, null);
		}
			break;
		case 4: {
			final String tf = normalizeEnabledColumns(flags);
			ret = parseEnabledColumns(tf,
					keysById(4, KeywordRankReport.FULL_COLUMNS), null,
					null);
		}
			break;
		case 5:
			ret = parseVisibilityEnabled(flags);
			break;
		default:
			// Other types use a fixed six-flag format. A missing or wrong-length string enables
			// all six, and with comparison hidden flags 1 and 2 are cleared.
			if (flags == null || flags.length() != 6) {
				ret = new boolean[] { true, true, true, true, true, true };
			} else {
				ret = new boolean[flags.length()];
				for (int i = 0; i < flags.length(); i++) {
					ret[i] = flags.charAt(i) == '1';
				}
			}
			if (!isComparisonShown()) {
				ret[1] = ret[2] = false;
			}
			break;
		}
		return ret;
	}

	/**
	 * The storage key of a column id of the report type: current rank (0), overview (2), search
	 * engine rank (3) and keyword rank (4). Other types and unknown ids give null.
	 */
	private static String columnKey(final int type, final int id) {
		switch (type) {
		case 0:
			return CurrentRankReport.getColumnKey(id);
		case 2:
			return OverviewRankReport.getLabelKey(id);
		case 3:
			return SERankReport.getColumnKey(id);
		case 4:
			return KeywordRankReport.getColumnKey(id);
		}
		return null;
	}

	/**
	 * One storage key per entry of ids, in the same order, so the keys can serve as the storage
	 * prefixes of a column order over ids.
	 */
	private static String[] keysOf(final int type, final int[] ids) {
		final String[] keys = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			keys[i] = columnKey(type, ids[i]);
		}
		return keys;
	}

	/**
	 * One key per column id from 0 to the largest id in ids, for enabled-column flags, which are
	 * indexed by column id. Ids the list does not hold get a null key.
	 */
	private static String[] keysById(final int type, final int[] ids) {
		// Example: ids {0, 3, 7} give an array of 8 keys in which entries 1, 2, 4, 5 and 6 are
		// null. An empty ids array gives an empty array.
		int max = -1;
		for (final int id : ids) {
			max = Math.max(max, id);
		}
		final String[] keys = new String[max + 1];
		for (final int id : ids) {
			keys[id] = columnKey(type, id);
		}
		return keys;
	}

	/**
	 * The ids of order whose enabled flag (indexed by column id) is set, in order. Ids beyond the
	 * flags count as disabled.
	 */
	private static int[] enabledInOrder(final int[] order, final boolean[] enabled) {
		// Two passes: the first counts matches so the result can be sized exactly, the second
		// fills it. Order {3, 0, 9} with flags {true, false, false, true} gives {3, 0}.
		int count = 0;
		for (final int id : order) {
			if (id >= 0 && id < enabled.length && enabled[id])
				count++;
		}
		final int[] result = new int[count];
		count = 0;
		for (final int id : order) {
			if (id >= 0 && id < enabled.length && enabled[id])
				result[count++] = id;
		}
		return result;
	}

	/**
	 * Keys and defaults are built from the same id list, so prefix i and default i describe the
	 * same column, as loadColumnOrder requires.
	 */
	private int[] getDefaultColumnOrder() {
		final int type = getType();
		
		final boolean csvExport = getExtension() == 3;
		switch (type) {
		case 5:
			return loadColumnOrder(VisibilityTableOutputPanel.labelKeys,
					VisibilityTableOutputPanel.columnOrder);
		case 1:
			return loadColumnOrder(TopSitesReport.COLUMN_KEYS,
					TopSitesReport.COLUMN_IDS);
		case 0:
			return loadColumnOrder(keysOf(0, csvExport ? CurrentRankReport.ORDERED_COLUMNS
					: CurrentRankReport.COLUMN_ORDER), csvExport ? CurrentRankReport.ORDERED_COLUMNS
					: CurrentRankReport.COLUMN_ORDER);
		case 4:
			return loadColumnOrder(keysOf(4, csvExport ? KeywordRankReport.EXPORT_COLUMNS
					: KeywordRankReport.FIRST_COLUMNS), csvExport ? KeywordRankReport.EXPORT_COLUMNS
					: KeywordRankReport.FIRST_COLUMNS);
		case 3:
			return loadColumnOrder(keysOf(3, csvExport ? SERankReport.allColumnOrder
					: SERankReport.columnOrder), csvExport ? SERankReport.allColumnOrder
					: SERankReport.columnOrder);
		case 2:
			return loadColumnOrder(keysOf(2, OverviewRankReport.ALL_INDEXES),
					OverviewRankReport.ALL_INDEXES);
		}
		return null;
	}

	/**
	 * Map column index to corresponding visibility column id
	 */
	public int getVisibilityColumnId(final int columnIndex) {
		// Maps a table position from 0 to 12 to a fixed visibility column id; any other position
		// gives 0.
		switch (columnIndex) {
		case 0:
			return 18;
		case 1:
			return 19;
		case 2:
			return 8;
		case 3:
			return 9;
		case 4:
			return 10;
		case 5:
			return 2;
		case 6:
			return 3;
		case 7:
			return 20;
		case 8:
			return 21;
		case 9:
			return 22;
		case 10:
			return 23;
		case 11:
			return 37;
		case 12:
			return 38;
		}

		return 0;
	}

	/**
	 * Reads each chart's position under its own key. A value that ReportUtils.isUnusedIn rejects
	 * is set to -1, and fillUnassigned then fills the gaps from the default order.
	 */
	public int[] getChartOrder() {
		int[] order = new int[CHART_NAMES.length];
		boolean invalid = false;

		for (int i = 0; i < CHART_NAMES.length; i++) {
			order[i] = getInt(VISIBILITY_CHART_ORDER_KEY + CHART_NAMES[i],
					CHART_ORDER_DEFAULT[i]);
			if (!ReportUtils.isUnusedIn(CHART_ORDER_DEFAULT, order[i], i, order)) {
				invalid = true;
				order[i] = -1;
			}
		}
		if (invalid)
			ReportUtils.fillUnassigned(CHART_ORDER_DEFAULT, order);
		return order;
	}

	/**
	 * order needs at least CHART_NAMES.length entries, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setChartOrder(int[] order) {
		for (int i = 0; i < CHART_NAMES.length; i++) {
			putInt(VISIBILITY_CHART_ORDER_KEY + CHART_NAMES[i], order[i]);
		}
	}

	/**
	 * Same scheme as getChartOrder, keyed by visibility label keys with columnOrder as the
	 * defaults.
	 */
	public int[] getVisibilityColumnOrder() {
		int[] order = new int[VisibilityTableOutputPanel.labelKeys.length];
		boolean invalid = false;
		for (int i = 0; i < VisibilityTableOutputPanel.labelKeys.length; i++) {
			order[i] = getInt(VISIBILITY_COLUMN_ORDER_KEY
					+ VisibilityTableOutputPanel.labelKeys[i],
					VisibilityTableOutputPanel.columnOrder[i]);
			if (!ReportUtils.isUnusedIn(VisibilityTableOutputPanel.columnOrder, order[i], i,
					order)) {
				invalid = true;
				order[i] = -1;
			}
		}
		if (invalid)
			ReportUtils.fillUnassigned(VisibilityTableOutputPanel.columnOrder, order);
		return order;
	}

	public void setVisibilityColumnOrder(int[] order) {
		for (int i = 0; i < VisibilityTableOutputPanel.labelKeys.length; i++) {
			putInt(VISIBILITY_COLUMN_ORDER_KEY + VisibilityTableOutputPanel.labelKeys[i],
					order[i]);
		}
	}

	@Override
	public void setColumnFlags(boolean[] flags) {
		// A null argument stores the type's default flags from getDefaultEnabledColumns.
		if (flags == null) {
			flags = getDefaultEnabledColumns();
		}
		final StringBuffer buf = new StringBuffer(flags.length);
		for (int i = 0; i < flags.length; i++) {
			buf.append(flags[i] ? "1" : "0");
		}
		putString(ENABLED_COLUMNS_KEY, buf.toString());
	}

	/**
	 * Picks the transform, then copies the header and footer transforms next to it as header.xslt
	 * and footer.xslt, taken from the template's header/footer set or the application defaults. A
	 * missing transform is logged and its path returned without copying, and copy failures are
	 * only logged. The path must contain File.separator, or the substring call throws.
	 */
	public String prepareTransform() {
		final CompanyInfo info = getHeaderFooter();
		final String path;
		if (this.isUseGlobalStyle()) {
			path = ReportUtils.getTransformPathSetting(getType(),
					this.isMultipleDate());
		} else {
			path = getXslFile();
		}
		final File transform = new File(path);
		if (!transform.exists()) {
			AbstractApplication.log(Level.WARNING, LocalizedStrings
					.format(Application.getResourceBundle(), "xsl.file.missing", path));
			return path;
		}
		final String headerPath;
		final String footerPath;
		if (info != null) {
			headerPath = info.getHtmlHeaderFile();
			footerPath = info.getHtmlFooterFile();
		} else {
			headerPath = CompanyInfo.getTransformPath(true);
			footerPath = CompanyInfo.getTransformPath(false);
		}
		final File source = new File(headerPath);
		final File dest = new File(path.substring(0, path
				.lastIndexOf(File.separator))
				+ File.separator + "header.xslt");

		try {
			FileUtils.copyFile(source, dest);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, LocalizedStrings.format(
					Application.getResourceBundle(), "file.copy.error", source.getPath(), dest
							.getPath()), e);
		}

		final File source2 = new File(footerPath);
		final File dest2 = new File(path.substring(0, path
				.lastIndexOf(File.separator))
				+ File.separator + "footer.xslt");
		try {
			FileUtils.copyFile(source2, dest2);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, LocalizedStrings.format(
					Application.getResourceBundle(), "file.copy.error", source2.getPath(),
					dest2.getPath()), e);
		}
		return path;
	}

	// graphics options

	public void setHideData(boolean hide) {
		putBoolean(HIDE_DATA_KEY, hide);
	}

	public boolean isHideData() {
		return getBoolean(HIDE_DATA_KEY, false);
	}

	/**
	 * Declared after its accessors; static initialization makes the order irrelevant.
	 */
	public static final String HIDE_DATA_KEY = "ReportTemplateHideData";

	public boolean isOverviewVisibility() {
		return getBoolean(OVERVIEW_VISIBILITY_KEY, true);
	}

	public void setOverviewVisibility(boolean show) {
		putBoolean(OVERVIEW_VISIBILITY_KEY, show);
	}

	public boolean isVisibility() {
		return getBoolean(VISIBILITY_KEY, false);
	}

	public void setVisibility(boolean show) {
		putBoolean(VISIBILITY_KEY, show);
	}

	public boolean isVisibilityPerSE() {
		return getBoolean(VISIBILITY_PER_SE_KEY, false);
	}

	public void setVisibilityPerSE(boolean show) {
		putBoolean(VISIBILITY_PER_SE_KEY, show);
	}

	public boolean isSeparateChartPerSe() {
		return getBoolean(VISIBILITY_SEPARATE_CHART_PER_SE_KEY, false);
	}

	public void setSeparateChartPerSe(boolean separate) {
		putBoolean(VISIBILITY_SEPARATE_CHART_PER_SE_KEY, separate);
	}

	public boolean isDisplayTableSummary() {
		return getBoolean(DISPLAY_TABLE_SUMMARY_KEY, false);
	}

	public void setDisplayTableSummary(boolean show) {
		putBoolean(DISPLAY_TABLE_SUMMARY_KEY, show);
	}

	/**
	 * False for multiple-date templates and for types 5 and 2. Otherwise true for every extension
	 * except 3 (CSV) and 5 (XML).
	 */
	public boolean isUseTableSummaryOff() {

		if (this.isMultipleDate()) {
			return false;
		}

		final int reportType = getType();

		if (reportType == 5
				|| reportType == 2) {
			return false;
		}

		final int extension = getExtension();
		return !(extension == 3 || extension == 5);
	}
	
	public boolean isHideDataEnabled() {
		// Requires isEnabled. The overview ties hiding data to overview visibility; other types
		// tie it to charts.
		if (!isEnabled())
			return false;

		if (getType() == 2) {
			return isHideData() && isOverviewVisibility();
		}
		return isHideData() && isCharts();
	}

	// end graphics options

	public int getSeSort() {
		return getInt(SE_SORT_KEY, 0);
	}

	public void setSeSort(int se_sort) {
		putInt(SE_SORT_KEY, se_sort);
	}

	public int getQuerySort() {
		int sort = getInt(QUERY_SORT_KEY, 2);
		// Sorts 5 and 6 fall back to the default 2 when isNoResults is off, whatever is stored.
		if (!isNoResults()
				&& (sort == 5 || sort == 6))
			return 2;
		return sort;
	}

	public void setQuerySort(int query_sort) {
		putInt(QUERY_SORT_KEY, query_sort);
	}

	public int getVisibilitySortColumn() {
		return getInt(VISIBILITY_SORT_COLUMN_KEY, -1);
	}

	public void setVisibilitySortColumn(int sortColumn) {
		putInt(VISIBILITY_SORT_COLUMN_KEY, sortColumn);
	}

	public int getVisibilitySortOrder() {
		return getInt(VISIBILITY_SORT_ORDER_KEY, 0);
	}

	public void setVisibilitySortOrder(int sortOrder) {
		putInt(VISIBILITY_SORT_ORDER_KEY, sortOrder);
	}

	public int getUrlSort() {
		return getInt(URL_SORT_KEY, 2);
	}

	public void setUrlSort(int url_sort) {
		putInt(URL_SORT_KEY, url_sort);
	}

	public boolean isAllSes() {
		// The "all" flags default to true, so a new template uses every search engine, query,
		// category and URL.
		return getBoolean(ALL_SES_KEY, true);
	}

	public void setAllSes(boolean allSes) {
		putBoolean(ALL_SES_KEY, allSes);
	}

	public boolean isAllQueries() {
		return getBoolean(ALL_QUERIES_KEY, true);
	}

	public void setAllQueries(boolean all) {
		putBoolean(ALL_QUERIES_KEY, all);
	}

	public boolean isAllQueryCategories() {
		return getBoolean(ALL_QUERY_CATEGORIES_KEY, true);
	}

	public void setAllQueryCategories(boolean all) {
		putBoolean(ALL_QUERY_CATEGORIES_KEY, all);
	}

	public void setOverviewInputType(int type) {
		putInt(OVERVIEW_INPUT_TYPE_KEY, type);
	}

	public int getOverviewInputType() {
		return getInt(OVERVIEW_INPUT_TYPE_KEY, OVERVIEW_INPUT_TYPE_DEFAULT);
	}

	/**
	 * Picks the two axes of an overview table from input type and grouping, and getSortedSourceB
	 * returns the other axis of the same pair. Input type 0 with grouping 0 gives the sorted pages
	 * here and the queries in B. Unknown input types give null.
	 */
	public Collection getSortedSourceA() {
		int t = getOverviewInputType();
		boolean seTitle = getGrouping() == 0;
		switch (t) {
		case 0:
			return seTitle ? getSortedSes()
					: getSortedQueriesByResults();
		case 1:
			return seTitle ? getSortedSes() : getSortedSelectedSes();
		case 2:
			return seTitle ? getSortedSelectedSes()
					: getSortedQueriesByResults();
		}
		return null;
	}

	public Collection getSortedSourceB() {
		int t = getOverviewInputType();
		boolean seTitle = getGrouping() == 0;
		switch (t) {
		case 0:
			return seTitle ? getSortedQueriesByResults()
					: getSortedSes();
		case 1:
			return seTitle ? getSortedSelectedSes() : getSortedSes();
		case 2:
			return seTitle ? getSortedQueriesByResults()
					: getSortedSelectedSes();
		}
		return null;
	}

	public boolean isAllUrls() {
		// A global template always uses all URLs, whatever is stored.
		return isGlobal() || getBoolean(ALL_URLS_KEY, true);
	}

	public void setAllUrls(boolean allUrls) {
		putBoolean(ALL_URLS_KEY, allUrls);
	}

	public boolean isOrganizeByCategories() {
		// For the overview, the stored value is honored only for an input type other than 1 with
		// grouping 0; otherwise the answer is false.
		if (getType() == 2) {
			int grouping = getGrouping();
			if (getOverviewInputType() == 1
					|| grouping != 0) {
				return false;
			}
		}
		return getBoolean(ORGANIZE_BY_CATEGORIES_KEY, false);
	}

	public void setOrganizeByCategories(boolean val) {
		putBoolean(ORGANIZE_BY_CATEGORIES_KEY, val);
	}

	public AbstractList getSelectedSes() {
		// With "all" on, builds a fresh list of Integer ids from the search engine values under
		// key "1", empty when nothing is loaded. Otherwise it returns domainList itself, which is
		// null until a selection is set.
		if (isAllSes()) {
			ArrayList al = new ArrayList();
			if(searchEngineResults==null)
				return al;
			Collection vect = searchEngineResults.GetValues("1");
			if (vect != null) {
				for (Iterator i = vect.iterator(); i.hasNext();) {
					al.add(Integer.valueOf((String) i.next()));
				}
			}
			return al;
		}
		return domainList;
	}

	/**
	 * Copies the selected pages and sorts them with the project's view comparator, unsorted if
	 * none is made. Without a project it falls back to getSortedSes, which sorts by the loaded
	 * preferences.
	 */
	public AbstractList getSesList(final AWRProjectInformation pi) {

		final ArrayList pages = (ArrayList) getSelectedPages();

		final ArrayList listCopy = new ArrayList();

		if (pages != null)
			listCopy.addAll(pages);

		if (pi != null) {
			final DomainComparator sec = ReportUtils.createReportView(pi,
					this);
			if (sec != null)
				Collections.sort(listCopy, sec);
			return listCopy;
		}

		return getSortedSes();
	}

	public AbstractList getSortedSes() {

		final ArrayList pages = (ArrayList) getSelectedPages();
		final ArrayList listCopy = new ArrayList();

		if (pages != null)
			listCopy.addAll(pages);

		// The copy is sorted only when project preferences are loaded.
		if (preferences != null) {
			Collections.sort(listCopy, ReportUtils.createReportViewFromResults(
					preferences, this));
		}

		return listCopy;
	}

	public AbstractList getSortedQueries(final AWRProjectInformation pi) {

		final ArrayList queries = (ArrayList) getFilteredQueries();

		// Without a project, the queries are sorted by the loaded results instead of the project's
		// keyword settings.
		if (pi == null) {
			return this.getSortedQueriesByResults();
		}

		final ArrayList queriesCopy = new ArrayList();

		if (queries != null)
			queriesCopy.addAll(queries);

		Collections.sort(queriesCopy, ReportUtils.createKeywordsSettings(pi,
				this));

		return queriesCopy;
	}

	public AbstractList getSortedQueriesByResults() {

		final ArrayList queries = (ArrayList) getFilteredQueries();

		final ArrayList queriesCopy = new ArrayList();

		if (queries != null)
			queriesCopy.addAll(queries);

		Collections.sort(queriesCopy, ReportUtils
				.createKeywordsSettingsFromResults(this));

		return queriesCopy;
	}

	/**
	 * Copies cs. null leaves any earlier override in place, so this method never clears it.
	 */
	public void setOverrideList(final Collection cs)
	{
		if(cs==null)
			return;
		overrideList = new ArrayList();
		overrideList.addAll(cs);
	}

	public AbstractList getSortedSelectedSes() {
		
		// An override set through setOverrideList is returned as is, skipping the selection and
		// the sort.
		if(overrideList!=null)
		{
			return overrideList;
		}

		final ArrayList domains = (ArrayList) getSelectedSes();

		final ArrayList listCopy = new ArrayList();

		if (domains != null)
			listCopy.addAll(domains);

		Collections.sort(listCopy, getColumnComparator());

		return listCopy;
	}

	/**
	 * Reads the sort column from the loaded preferences, default 5. The preferences must be
	 * loaded, and a non-numeric value throws NumberFormatException.
	 */
	private int getSearchEngineSortColumn() {
		final Object object = getPreferencesResult().GetValue(
				"SearchEngineSelection.SortByColumn");
		if (object == null) {
			return 5;
		}
		return Integer.parseInt((String) object);
	}

	private SearchEngineComparator columnComparator = null;

	/**
	 * Built once and cached, so later changes to the SE sort or the preferences do not reach it.
	 */
	public SearchEngineComparator getColumnComparator() {
		if (columnComparator == null) {
			columnComparator = new SearchEngineComparator();
			columnComparator.setResultSet(Application.GetStorage().getSeResultSet());
			columnComparator.setSortColumn(getSearchEngineSortColumn());
			columnComparator.setAscending(getSeSort() == 0);
		}
		return columnComparator;
	}
	
	public AbstractList getSelectedQueries() {
		// With "all" on, returns a fresh list of every loaded Query, empty before loading;
		// otherwise the stored queryList itself.
		if (isAllQueries()) {
			ArrayList al = new ArrayList();
			if(queryResults==null) {
				return al;
			}
			Collection vect = queryResults.GetValues(1);
			if (vect != null) {
				for (Iterator i = vect.iterator(); i.hasNext();) {
					al.add((Query) i.next());
				}
			}
			return al;
		}
		return queryList;
	}

	public QueryResultSet getQueryResultSet() {
		return queryResults;
	}

	/**
	 * All queries when "all" is on. Otherwise the union of the picked queries and every query
	 * matched by a selected category, deduplicated through a HashSet, so list order is not kept.
	 * queryResults must be loaded.
	 */
	public AbstractList getFilteredQueries() {
		final Vector allQueries = queryResults.GetValues(1);
		if (isAllQueries()) {
			final ArrayList out = new ArrayList();
			if (allQueries != null) {
				out.addAll(allQueries);
			}
			return out;
		}
		final HashSet set = new HashSet();
		if (queryList != null) {
			set.addAll(queryList);
		}
		if (categoryIds != null) {
			for (Iterator i = categoryIds.iterator(); i.hasNext();) {
				final QueryCategory qc = (QueryCategory) categoriesById.get(i.next());
				if (qc != null) {
					final ArrayList matchingQueries = qc
							.MatchesQueries(allQueries);
					if (matchingQueries != null) {
						set.addAll(matchingQueries);
					}
				}
			}
		}
		return new ArrayList(set);
	}

	/**
	 * Resolves the selected ids once into categoryList and returns that cache afterwards. Ids
	 * missing from categoriesById are skipped.
	 */
	public AbstractList getCategories() {
		if (isAllQueryCategories()) {
			return getAllCategories();
		}
		if (categoryList != null) {
			return categoryList;
		}
		categoryList = new ArrayList();
		if (categoriesById == null || categoryIds == null) {
			return categoryList;
		}
		for (Iterator i = categoryIds.iterator(); i.hasNext();) {
			final QueryCategory qc = (QueryCategory) categoriesById.get(i.next());
			if (qc != null) {
				categoryList.add(qc);
			}
		}
		return categoryList;
	}

	/**
	 * Sorts the list from getCategories in place, which may be the cached categoryList itself.
	 */
	public AbstractList getSortedCategories() {
		final ArrayList orig = (ArrayList) getCategories();
		CategoryManager.sortCategories(orig);
		return orig;
	}

	public ArrayList getAllCategories() {
		ArrayList out = new ArrayList();
		if (categoriesById != null) {
			out.addAll(categoriesById.values());
		}
		// When organizing by categories, a pseudo category with id -1 is appended to hold keywords
		// that match no category.
		if (isOrganizeByCategories()) {
			QueryCategory qc = new QueryCategory();
			qc.SetID(-1);
			qc.SetName(LocalizedStrings.format(Application.getResourceBundle(),
					"not.matched.keywords"));
			out.add(qc);
		}
		return out;
	}

	public boolean isQueryIdSelected(int queryId) {
		if (queryIds == null) {
			return false;
		}
		return queryIds.contains(queryId);
	}

	public boolean isCategoryIdSelected(int categoryId) {
		if (categoryIds == null) {
			return false;
		}
		return categoryIds.contains(categoryId);
	}

	
	public boolean hasQueryId(int queryId) {
		if (queryResults == null) {
			return false;
		}
		// Query results are keyed first by the constant 1, then by query id.
		return queryResults.GetValue(Integer.valueOf(1), Integer.valueOf(queryId)) != null;
	}

	public AbstractList getSelectedPages() {
		// With all URLs on, builds a fresh list of pages in GetKeysReversed id order; otherwise it
		// returns the stored domainPageList.
		if (isAllUrls()) {
			ArrayList al = new ArrayList();
			Collection pages = domainPages == null ? null : domainPages.GetKeysReversed();
			if (pages != null) {
				for (Iterator i = pages.iterator(); i.hasNext();) {
					Integer id = (Integer) i.next();
					al.add(domainPages.GetPageForId(id));
				}
			}
			return al;
		}
		return domainPageList;
	}

	/**
	 * The selected pages as the given project holds them: each page is looked up by id in the
	 * project's domains; a page the project does not hold is kept as stored.
	 */
	public AbstractList getDomainPagesFor(AWRProjectInformation project) {
		final AbstractList pages = getSelectedPages();
		if (pages == null || project == null)
			return pages;
		final ArrayList result = new ArrayList(pages.size());
		for (Object o : pages) {
			final DomainPage page = (DomainPage) o;
			final DomainPage own = page == null ? null : project.GetDomainPage(page.GetId());
			result.add(own != null ? own : page);
		}
		return result;
	}

	/**
	 * True for the PDF (extension 0) and HTML (extension 2) formats, the formats whose report
	 * colors can be chosen.
	 */
	public boolean isHtmlOrPdfFormat() {
		final int ext = getExtension();
		return ext == 0 || ext == 2;
	}

	public boolean isOverviewOneTable() {
		return getBoolean(OVERVIEW_ONE_TABLE_KEY, false);
	}

	public void setOverviewOneTable(boolean val) {
		putBoolean(OVERVIEW_ONE_TABLE_KEY, val);
	}

	public boolean isShowGainLoss() {
		return getBoolean(OVERVIEW_SHOW_GAIN_LOSS_KEY, false);
	}

	public void setOverviewShowGainLoss(boolean val) {
		putBoolean(OVERVIEW_SHOW_GAIN_LOSS_KEY, val);
	}

	@Override
	public int getPrevDayRef() {
		// Resolves the comparison code to a julian day. With PREVDAY_LAST_DAYS, report day 200 and
		// a compare count of 7, the result is the first loaded day at or after 193 that is not the
		// report day.
		final int prevDay = getPrevDay();
		switch (prevDay) {
		case PREVDAY_SELECTED:
			final int tempDateId = this.getDateId();
			// Searches from the newest day for the report day and returns the day before it. If
			// the report day is the first or is not loaded, control reaches the final return,
			// which gives the code -1.
			for (int i = days.size() - 1; i >= 0; --i) {
				final DateEntry de = (DateEntry) days.get(i);
				final JulianDay jd = de.getJulianDay();
				if (jd.GetJulianDay() == tempDateId) {
					if (i > 0) {
						final DateEntry prev = (DateEntry) days.get(i - 1);
						final JulianDay previousJd = prev.getJulianDay();
						return previousJd.GetJulianDay();
					}
				}
			}
			break;
		case PREVDAY_FIRST:
			// Needs at least two loaded days; otherwise -1.
			return days.size() > 1 ? ((DateEntry) days.get(0)).getJulianDay()
					.GetJulianDay() : -1;
		case PREVDAY_LAST_DAYS:
			return getNextDay(getDateId() - getCompareCount());
		case PREVDAY_WEEK:
			// getNextDay picks the first loaded day at or after the day that GetJulianWeek,
			// GetJulianMonth or GetJulianYear returns for the report day.
			return getNextDay(new JulianDay(getDateId()).GetJulianWeek());
		case PREVDAY_MONTH:
			return getNextDay(new JulianDay(getDateId()).GetJulianMonth());
		case PREVDAY_YEAR:
			return getNextDay(new JulianDay(getDateId()).GetJulianYear());
		}

		// A non-negative stored value is already a julian day and is returned as is.
		return prevDay;
	}

	/**
	 * Public identifier written in the DOCTYPE of the report XML when DTDs are used; it names the
	 * report type, the system identifier (ReportUtils.loadSchema) names the DTD file.
	 */
	public String getDocumentType() {
		return "-//evdevel//DTD Report " + getType() + "//EN";
	}

	private static final String COMPARE_COUNT_KEY = "ReportTemplateCompareCount";

	/**
	 * How many days back the "last days" comparison (PREVDAY_LAST_DAYS) reaches; at least 1,
	 * 7 when nothing is stored.
	 */
	public int getCompareCount() {
		return Math.max(1, getInt(COMPARE_COUNT_KEY, 7));
	}

	public void setCompareCount(int days) {
		// Stores at least 1: 0 or a negative count is saved as 1.
		putInt(COMPARE_COUNT_KEY, Math.max(1, days));
	}

	public boolean isHighlight() {
		return getBoolean(HIGHLIGHT_KEY, false);
	}

	public void setHighlight(boolean val) {
		putBoolean(HIGHLIGHT_KEY, val);
	}

	public boolean isBestPosWebsite() {
		return getBoolean(BEST_POS_WEBSITE_KEY,false);
	}

	public void setBestPosWebsite(boolean val) {
		putBoolean(BEST_POS_WEBSITE_KEY, val);
	}

	public int getHighlightFilter() {
		return getInt(HIGHLIGHT_FILTER_KEY, 8);
	}

	public void setHighlightFilter(int highlightFilter) {
		putInt(HIGHLIGHT_FILTER_KEY, highlightFilter);
	}

	// Base column name on which the rank report is sorted

	public String getSortColumnName() {
		// Returns the resource key of the column that heads the sort, chosen by type and grouping;
		// grouping 0 picks the first name of each pair.
		int type = getType();
		int group = getGrouping();
		switch (type) {
		case 3:
			return group == 0 ? "cr.se" : "url.title";
		case 4:
			return group == 0 ? "url.title" : "query.title";
		case 2:
			return group == 0 ? "cr.se" : "query.title";
		}
		return group == 0 ? "cr.se" : "query.title";
	}

	public String getSeSortName() {
		// Maps the stored sort code to a resource key; unknown codes give null.
		switch (getSeSort()) {
		case 0:
			return "ascending";
		case 1:
			return "descending";
		case 2:
			return "overview.table";
		case 3:
			return "adcending.pos";
		case 4:
			return "descending.pos";
		}
		return null;
	}

	public String getUrlSortName() {
		switch (getUrlSort()) {
		case 0:
			return "ascending";
		case 1:
			return "descending";
		case 2:
			return "prjset.button";
		case 3:
			return "adcending.pos";
		case 4:
			return "descending.pos";
		}
		return null;
	}

	public String getQuerySortName() {
		switch (getQuerySort()) {
		case 0:
			return "ascending";
		case 1:
			return "descending";
		case 2:
			return "prjset.button";
		case 3:
			return "overview.table";
		case 4:
			return "adcending.pos";
		case 5:
			return "descending.pos";
		}
		return null;
	}

	public int getGrouping() {
		return getInt(GROUPING_KEY, 0);
	}

	public void setGrouping(int grouping) {
		putInt(GROUPING_KEY, grouping);
	}
	
	public int getVisibilityGrouping() {
		return getInt(VISIBILITY_GROUPING_KEY, 0);
	}

	public void setVisibilityGrouping(int grouping) {
		putInt(VISIBILITY_GROUPING_KEY, grouping);
	}

	@Override
	public void setDateId(int dateId) {
		// Stores the day under the same key that getReportId reads; getDateId then resolves
		// through getBaseJulianDay.
		putInt(SELECTED_CURRENT_DAY_KEY, dateId);
	}

	@Override
	public int getDateId() {
		return getBaseJulianDay(null);
	}

	private static final String SELECTED_CURRENT_DAY_KEY = "ReportTemplate.kSelectedCurrentDay";

	@Override
	public int getReportId() {
		// Returns the stored selected day, or NO_SELECTED_DAY when none is stored.
		return getInt(SELECTED_CURRENT_DAY_KEY, NO_SELECTED_DAY);
	}

	public Vector getDaysVector() {
		// Type 6 uses the competition days in extraDays; every other type uses the loaded report
		// days.
		if (getType() == 6)
			return extraDays;
		return days;
	}

	@Override
	public int getBaseJulianDay(ProjectInformation pi) {
		// A stored day wins. Otherwise the newest day of the given project (a sorted copy of its
		// days) or of the loaded days is used, and with no days at all, today.
		int jul = getReportId();
		if (jul != -1)
			return jul;

		Vector days;
		if (pi == null) {
			days = this.days;
		} else {
			final Collection c = ((AWRProjectInformation) pi)
					.GetAllDays();
			days = new Vector();
			if (c != null)
				days.addAll(c);
			Collections.sort(days);
		}

		if (days.size() > 0) {
			int index = days.size() - 1;
			final DateEntry de = (DateEntry) days.get(index);
			return de.getJulianDay().GetJulianDay();
		}

		if (jul == -1) {
			JulianDay today = new JulianDay();
			return today.GetJulianDay();
		}
		return jul;

	}

	public boolean isLastDaySelected() {
			// No stored day means the latest day is used, so the answer is true. Otherwise the
			// stored day is compared with the last loaded day, and the answer is false when no
			// days are loaded.
			if (getReportId() == -1)
			return true;
		final int dateId = getDateId();
		final int count = days.size();
		if (count > 0) {
			final DateEntry de = (DateEntry) days.get(count - 1);
			final JulianDay eDay = de.getJulianDay();
			return dateId == eDay.GetJulianDay();
		}
		return false;
	}

	public void setSelectedSes(AbstractList selectedSes) {
		// Refills the existing list, so a list obtained earlier from getSelectedSes sees the
		// change.
		if (domainList == null)
			domainList = new ArrayList();
		else
			domainList.clear();
		if (selectedSes != null) {
			domainList.addAll(selectedSes);
		}
	}

	public void setCategoryIds(Collection ids) {
		// Copies ids into the existing set; null leaves it empty.
		if (categoryIds != null) {
			categoryIds.clear();
		} else {
			categoryIds = new HashSet();
		}

		if (ids != null) {
			categoryIds.addAll(ids);
		}
	}
	
	public void setSelectedCategories(AbstractList selectedCategories) {
		// Keeps categoryList and categoryIds in step. null entries go into the list but add no id.
		if (categoryList == null) {
			categoryList = new ArrayList();
			categoryIds = new HashSet();
		} else {
			categoryList.clear();
			categoryIds.clear();
		}
		if (selectedCategories != null) {
			categoryList.addAll(selectedCategories);
			
			for (final QueryCategory qc: (AbstractList<QueryCategory>) selectedCategories) {
				if (qc == null) {
					continue;
				}
				categoryIds.add(qc.GetID());
			}
		}
	}

	public void setSelectedQueries(AbstractList selectedQueries) {
		// Rebuilds queryIds alongside queryList so isQueryIdSelected matches the list.
		if (queryList == null) {
			queryList = new ArrayList();
			queryIds = new IntHashSet();
		} else {
			queryList.clear();
			queryIds.clear();
		}
		if (selectedQueries != null) {
			queryList.addAll(selectedQueries);
			for (final Query q: (AbstractList<Query>) selectedQueries) {
				queryIds.add(q.GetID());
			}
		}
	}

	public void setSelectedPages(AbstractList selectedPages) {
		if (domainPageList == null)
			domainPageList = new ArrayList();
		else
			domainPageList.clear();
		if (selectedPages != null) {
			domainPageList.addAll(selectedPages);
		}
	}

	public String getFilterName() {
		// With no filter (id 0, or none found), the name is FilterCombo's text for entry 0.
		if (getFilterObject() == null) {
			return FilterCombo.GetText(0);
		}
		return getFilterObject().GetName();
	}

	@Override
	public String getTitle() {
		return getString("ReportTemplateTitle",
				DEFAULT_REPORT_TITLE);
	}

	@Override
	public String getFolderName() {
		return buildReportTitle(null);
	}

	@Override
	public String getOutputFilePath() {
		// Creates the base directory as a side effect. The name is the folder name from
		// buildReportTitle plus a format extension: extension 1 gives ".xls", and CSV takes its
		// extension from report preferences. Unknown extensions add none.
		String fileName = getFolderName();
		StringBuffer sb = new StringBuffer();

		sb.append(getBaseDir());
		File file = new File(sb.toString());
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!getBaseDir().endsWith(File.separator)) {
			sb.append(File.separator);
		}
		sb.append(fileName);
		switch (getExtension()) {
		case 0:
			sb.append(".pdf");
			break;
		case 1:
			sb.append(".xls");
			break;
		case 2:
			sb.append(".html");
			break;
		case 3:
			String separator = ReportPreferencesPanel.getCsvFileExtension();
			sb.append(".");
			sb.append(separator);
			break;
		case 4:
			sb.append(".txt");
			break;
		case 5:
			sb.append(".xml");
			break;
		}
		return sb.toString();
	}

	@Override
	public String getTemplateFilePath() {

		final Date theDate;
		// Type 1 always uses today's date; other types use the report day.
		if (getDateId() != -1 && getType() != 1) {
			JulianDay day = new JulianDay(getDateId());
			theDate = day.GetGregorianDate();
		} else {
			theDate = new Date();
		}

		final String fileNameNoExt = getFolderName();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Prefix of the HTML resource folder: the date as yyyy-MM-dd, an underscore, then the MD5
		// string of the folder name, so reports with the same title and day share one folder.
		final String fileNamePrefix = sdf.format(theDate) + "_"
				+ AbstractApplication.getStringMD5(fileNameNoExt);
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseDir());
		if (!getBaseDir().endsWith(File.separator)) {
			sb.append(File.separator);
		}
		sb.append(fileNamePrefix);

		return sb.toString();
	}

	public String getStylesCssPath() {
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseDir());
		if (!getBaseDir().endsWith(File.separator)) {
			sb.append(File.separator);
		}
		sb.append("styles.css");
		return sb.toString();
	}

	public String joinUrls(String delimiter) {
		// Joins the names of the queries sorted by results.
		return joinNames(getSortedQueriesByResults(), 0, delimiter);
	}

	public String getAllUrlsJoined() {
		return joinNames(getSortedQueriesByResults(), 0, ", ");
	}

	public String getSelectedSeNames() {
		return joinNames(getSortedSes(), 1, ", ");
	}

	public String joinPageNames(String delimiter) {
		return joinNames(getSortedSes(), 1, delimiter);
	}

	public HashtableResultSet getPreferencesResult() {
		return preferences;
	}

	public String joinSeNames(String delimiter) {
		return joinNames(getSortedSelectedSes(), -1, delimiter);
	}

	public String getAllVisibleJoined() {
		return joinNames(getSortedSelectedSes(), -1, ", ");
	}

	/**
	 * Puts the delimiter only between items, and a null list gives "". Each item must be of the
	 * class its resource type expects, or the cast throws ClassCastException.
	 */
	private String joinNames(final AbstractList objects,
			final int resourceType, final String del) {
		if (objects == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (final Iterator it = objects.iterator(); it.hasNext();) {
			final Object obj = it.next();
			switch (resourceType) {
			case RESOURCE_QUERY:
				sb.append(((Query) obj).GetName());
				break;
			case RESOURCE_PAGE:
				sb.append(((DomainPage) obj).toString());
				break;
			case RESOURCE_SEARCH_ENGINE:
				sb
						.append(SearchEngineRegistry.getInstance()
								.getDisplayNameById(((Integer) obj).intValue()));
				break;
			}
			if (it.hasNext()) {
				sb.append(del);
			}
		}
		return sb.toString();
	}

	public void deleteOutputFile() {
		deleteOutput(false);
	}

	public void deleteOutput(final boolean removeResourceDir) {
		final String reportPath = getOutputFilePath();
		File file = new File(reportPath);
		// A saved report's file is removed when the JVM exits; otherwise it is deleted now.
		if (isSave()) {
			file.deleteOnExit();
		} else {
			file.delete();
		}

		// For HTML output the resource folder named by getTemplateFilePath is removed the same
		// way, but only when removeResourceDir is false.
		if (getExtension() == 2 && !removeResourceDir) {
			final String templatePath = getTemplateFilePath();
			final File directory = new File(templatePath);

			if (isSave()) {
				FileUtils.deleteOnExitRecursive(directory);
			} else {
				FileUtils.deleteRecursive(directory);
			}
		}
	}
	
	/**
	 * The project the template is bound to (name and id), set when the template is loaded for a
	 * project or created for it; -1 and null while it is bound to none.
	 */
	private String projectName;
	private int projectId = -1;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	/**
	 * True when the template is set to be generated after each update, for all projects or for
	 * the project it is bound to.
	 */
	public boolean isGeneratedAfterUpdate() {
		return ProjectBase.storageContains(-1, getId())
				|| ProjectBase.storageContains(getProjectId(), getId());
	}

	/**
	 * Loads the project data of the template for the project it already belongs to.
	 */
	@Override
	public void doLoad(ProjectDatabase3 project, ApplicationDatabase storage) {
		doLoadWithId(project, storage, getProjectName(), getProjectId());
	}

	// used when report is loaded from the database
	@Override
	public void doLoadWithId(ProjectDatabase3 project, ApplicationDatabase storage,
			String projectName, int projectId) {
		// The project binding is set first because ReportInputReader loads categories for
		// getProjectId().
		setProjectName(projectName);
		setProjectId(projectId);

		/*
		 * read project resources
		 */

		if (projectInformation != null) {

			// An already loaded project supplies its result sets directly. Competition results
			// start as an empty set on this path, and the days are replaced by the project's days.
			queryResults = ((AWRProjectInformation) projectInformation)
					.GetQueryResultSet();
			domains = ((AWRProjectInformation) projectInformation)
					.GetDomainResultSet();
			domainPages = ((AWRProjectInformation) projectInformation)
					.GetDomainPagesResultSet();
			competitionResults = new CompetitionResultSet();
			searchEngineResults = ((AWRProjectInformation) projectInformation)
					.GetSearchEnginesResultSet();
			Collection c = ((AWRProjectInformation) projectInformation)
					.GetAllDays();
			if (days == null)
				days = new Vector();
			else
				days.clear();
			if (c != null)
				days.addAll(c);
			preferences = projectInformation.GetPreferences();

		} else {
			// Otherwise a reader created once and reused fills the same fields from the project
			// database; see ReportInputReader.
			if (readerTask == null)
				readerTask = new ReportInputReader();

			AbstractProject.readDatabases(project, storage, readerTask);
		}


		// A template that has never been saved (id -1) has no stored selection to restore.
		if (this.getId() == -1) {
			return;
		}

		// Project templates restore pages, search engines and queries from per-template id lists,
		// dropping ids that no longer resolve. Global templates keep only search engines, read
		// from application storage.
		if (!isGlobal()) {

			if (!isAllUrls()) {
				ArrayList pageIdsList = ProjectStorage.readReportURLs(getId(),
						project);
				ArrayList pages = new ArrayList();
				for (Iterator i = pageIdsList.iterator(); i.hasNext();) {
					Integer id2 = (Integer) i.next();
					DomainPage dp = getDomainPage(id2);
					if (dp != null) {
						pages.add(dp);
					}
				}
				setSelectedPages(pages);
			}

			if (!isAllSes()) {
				setSelectedSes(ProjectStorage.readReportSEs(getId(), project, searchEngineResults
						.GetValues("1")));
			}

			if (!isAllQueries()) {
				ArrayList queryIdList = ProjectStorage.readReportQueries(
						getId(), project, queryResults.GetValues(Integer
								.valueOf(1)), this);
				ArrayList queries = new ArrayList();
				for (Iterator i = queryIdList.iterator(); i.hasNext();) {
					Integer id2 = (Integer) i.next();
					Query q = getQueryById(id2);
					if (q != null) {
						queries.add(q);
					}
				}
				setSelectedQueries(queries);
			}
		} else {
			if (!isAllSes()) {
				setSelectedSes(ProjectStorage.readAllReportSEs(getId(), storage));
			}

		}
	}

	/* a cached instance of the filter assigned to this report */
	private Filter filter;

	public void setFilterObject(final Filter filter) {
		this.filter = filter;
	}

	public Filter getFilterObject() {
		// Filter id 0 means no filter. The cached filter is reused while its id matches the stored
		// one, and looked up again after the id changes.
		if (getFilter() == 0) {
			return null;
		}
		if (filter == null) {
			filter = FilterRegistry.getFilter(getFilter(), filterResults);
		}
		if (filter == null)
			return null;
		if (filter.GetID() != getFilter()) {
			filter = FilterRegistry.getFilter(getFilter(), filterResults);
		}
		return filter;	
	}

	public int getColorMode() {
		if (!isColor())
			return 0;
		// 0 for black and white; otherwise 2 or 1, depending on the application's
		// ShowSquarePrintable setting.
		return AbstractApplication.ShowSquarePrintable() ? 2 : 1;
		
	}

	@Override
	public boolean isColor() {
		return getBoolean("ReportTemplateColor", true);
	}

	@Override
	public void setColor(boolean color) {
		putBoolean("ReportTemplateColor", color);
	}

	
	private HashtableResultSet searchEngineResults;
	
	public HashtableResultSet getSearchEngineResults() {
		return searchEngineResults;	
	}
	
	private DomainPageResultSet domainPages;
	
	public DomainPageResultSet getDomainPagesResultSet() {
		return domainPages;	
	}

	public DomainPage getDomainPage(Integer id) {
		// Requires the domain pages to be loaded.
		return domainPages.GetPageForId(id);
	}
	
	private DomainsResultSet domains;
	
	public DomainsResultSet getDomainsResultSet() {
		return domains;
	}

	public Query getQuery(int qid) {
		return getQueryById(Integer.valueOf(qid));

	}

	public Query getQueryById(Integer qid) {
		return (Query) queryResults.GetValue(Integer.valueOf(1), qid);

	}

	/**
	 * Returns -1 for a null name, for results not loaded, or for an unknown name.
	 */
	public int getQueryIdByName(final String name) {
		if (name == null)
			return -1;
		final Query query = queryResults == null ? null : (Query) queryResults
				.GetValueReversed(name);
		if (query == null)
			return -1;
		return query.GetID();
	}

	public Query getQueryByName(String name)
	{
		getFilteredQueries();
		return (Query) queryResults.GetValueReversed(name);
	}
	
	public Long getCompetition(int id1, int id2) {
		// Falls back to CompetitionResultSet.kNoCompetition, so callers never receive null.
		Long comp = competitionResults.GetCompetition(id1, id2);
		if (comp != null)
			return comp;
		return CompetitionResultSet.kNoCompetition;
	}


	// saves the selected inputs into the database
	@Override
	public void saveSelection(final ProjectDatabase3 project, final ApplicationDatabase currentStorage) {
	
		// Category ids are saved for global templates too. A failure there is logged and does not
		// undo the input written before it.
		if (!isGlobal()) {
			ProjectStorage.writeReportInput(project, getId(),
					getSelectedQueries(), getSelectedSes(), getSelectedPages());
		} else {
			ProjectStorage.saveReportSEs(currentStorage, getId(),getSelectedSes());
		}

		try {
			AwebrankApplication.saveReportTemplateCategoryIds(getId(), categoryIds, currentStorage);
		} catch (Exception e) {
			Application.log(Level.INFO, "error saving the template keyword categories", e);
		}
	}
	
	private File zipFile;
	
	@Override
	public File getZipFile() {
		
		// Reuses the zip while its file still exists. A failed creation is logged and the earlier
		// value is returned, which may be null.
		if(zipFile!=null && zipFile.exists())
			return zipFile;
		try {
			zipFile = createZipFile();
		} catch (Exception e) {
			
			AbstractApplication.log(Level.INFO, "Could not create zip file for template id " + this.getId(), e);
			
		}
		return zipFile;
	}
	
	@Override
	protected File createZipFile() throws IOException {
		
		// Writes name.zip beside the output file, with entries relative to the output's parent
		// folder. For HTML it adds the resource folder, the images and, for a local style that is
		// not embedded, the style folder; styles.css when a transform is used; and finally the
		// output file.
		final ZipOutputStream zos;
		final String absolutePath = getOutputFilePath();
		final String nameNoExtension = absolutePath.substring(0, absolutePath
				.lastIndexOf('.'));
		final String parentDir = absolutePath.substring(0, absolutePath
				.lastIndexOf(File.separator) + 1);
		zos = new ZipOutputStream(new FileOutputStream(nameNoExtension + ".zip"));

		// HTML reports also carry their resource folders

		boolean isHtmlReport = (this.getExtension() == 2);

		if (isHtmlReport) {
			final String templatePath = getTemplateFilePath();
			final File templateDir = new File(templatePath);
			if (templateDir.exists()) {
				FileUtils.addDirectoryToZip(templatePath, zos, parentDir, null);
			}
			final String imageDir = getImagesPath();
			final File imageDirFile = new File(imageDir);
			if (imageDirFile.exists()) {
				FileUtils.addDirectoryToZip(imageDir, zos, parentDir, null);
			}
			if(ReportHtmlBuilder.isLocalStyle(this) && !ReportHtmlBuilder.isStyleEmbedded(this))
			{
			final String cssDir = getStyleDir();
			final File cssDirFile = new File(cssDir);
			if (cssDirFile.exists()) {
				FileUtils.addDirectoryToZip(cssDir, zos, parentDir, null);
			}
			}
		}

		String outFileName = getOutputFilePath();
		if (isTemplateFileUsed() && isHtmlReport) {

			// add the styles.css file from the template directory
			outFileName = outFileName.replaceAll("\\.xml$", ".html");
			String templateDirName = outFileName.substring(0, outFileName
					.lastIndexOf(File.separator));
			String cssFile = templateDirName + File.separator + "styles.css";
			FileUtils.addFileToZip(zos, new File(cssFile), parentDir);

		}

		// add the output file
		FileUtils.addFileToZip(zos, new File(outFileName), parentDir);

		zos.close();
		return new File(nameNoExtension + ".zip");
	}
	
	/**
	 * Stores the column order of this report.
	 * 
	 * @param order
	 *            each column gets the id of the column
	 * 
	 * @param columnPrefixes
	 *            storage prefixes for this report
	 */
	protected void setColumnOrders(final int[] order,final String[] columnPrefixes) {
		// Prefixes beyond the length of order get 0.
		for (int i = 0; i < columnPrefixes.length; i++) {
			if (i < order.length) {
				putInt(COLUMN_ORDER_KEY + columnPrefixes[i], order[i]);
			} else {
				putInt(COLUMN_ORDER_KEY + columnPrefixes[i], 0);
			}
		}
	}
	
	/**
	 * CSV output of types 0, 4 and 3, whose rank columns the column builders and
	 * parseEnabledColumns lock or force on.
	 */
	private boolean isNewRankLayout() {
		final int type = this.getType();
		return this.getExtension() == 3
							&& (type == 0 
							|| type == 4 
							|| type == 3);
	}
		
	/**
	 * Reads the stored column ordering of the report.
	 * @param columnPrefixes storage prefixes used for each column key
	 * @param defaults default order for each column if the selected columns are not up to date
	 * @return an int array that is coded the following way: each column cell gets the id of the column to be displayed at that position
	 * 0 maps to first column and so on
	 * 
	 */
	private int[] loadColumnOrder(final String [] columnPrefixes, final int [] defaults) {
		int[] order = new int[columnPrefixes.length];
		boolean invalid = false;
		int newCount = 0;
		final boolean newColumns = isNewRankLayout();
		
		for (int i = 0; i < columnPrefixes.length; i++) {  
			// defaults must be at least as long as columnPrefixes.
			order[i] = getInt(ReportTemplate.COLUMN_ORDER_KEY + columnPrefixes[i],defaults[i]);
			if (!ReportUtils.isUnusedIn(defaults, order[i], i, order)){
				invalid = true;
				order[i] = -1;
				// Rejected entries are counted only in the new rank layout; the switch below tests
				// this count.
				if(newColumns) {
					newCount++;
				}
			} 
		}
		
		if (invalid) {
			
			// when only the rank columns are missing, put them in front
			
			switch(getType()) {
			// When exactly the expected number of entries was rejected, the kept entries shift
			// right and the rank columns go first. For type 0 with 4 rejections, entries
			// 0..length-5 move four places right, dropping the last four, and ids 8, 9, 10 and 7
			// take positions 0 to 3.
			case 0:
				if(newCount == 4) {
					for(int i=order.length-4-1;i>=0;--i)
						order[i+4]=order[i];
 					order[0]=8;
 					order[1]=9;
 					order[2]=10;
 					order[3]=7;
				}
				break;
			case 4:
				if(newCount == 3) {
					for(int i=order.length-3-1;i>=0;--i)
						order[i+3]=order[i];
 					order[0]=7;
 					order[1]=6;
 					order[2]=8;
				}
				break;
			case 3:
				if(newCount == 3) {
					for(int i=order.length-3-1;i>=0;--i)
						order[i+3]=order[i];
					order[0]=6;
					order[1]=7;
					order[2]=8;
				}
					break;
			}
			// Fills every remaining -1 from the defaults.
			ReportUtils.fillUnassigned(defaults, order);
		}
		
		return order;
	}

	/**
	 * Decodes '0'/'1' flags indexed by column id. A null string turns everything on except the
	 * disabled and notSelected ids. A shorter string is read as far as it goes and the rest is
	 * off: "101" with five keys gives true, false, true, false, false. A longer string is cut to
	 * keys.length.
	 */
	protected boolean[] parseEnabledColumns(final String tf,
			final String keys[], final int[] disabled, final int[] notSelected) {
		boolean[] ret;

		if (tf == null) {
			ret = new boolean[keys.length];
			for (int i = 0; i < ret.length; i++) {
				if (disabled != null
						&& (i == disabled[0] || i == disabled[1])) {
					ret[i] = false;
				} else {
					ret[i] = true;
					if (notSelected != null) {
						for (int j = 0; j < notSelected.length; ++j) {
							if (notSelected[j] == i) {
								ret[i] = false;
								break;
							}
						}
					}

				}
			}
		} else if (tf.length() < keys.length) {
			ret = new boolean[keys.length];
			int i;
			for (i = 0; i < tf.length(); i++) {
				if (disabled != null && (i == disabled[0] || i == disabled[1])) {
					ret[i] = false;
				} else {
					ret[i] = tf.charAt(i) == '1';
				}
			}
			while (i < ret.length) {
				ret[i++] = false;
			}
		} else {
			ret = new boolean[keys.length];
			for (int i = 0; i < ret.length; i++) {
				if (disabled != null
						&& (i == disabled[0] || i == disabled[1])) {
					ret[i] = false;
				} else {
					ret[i] = tf.charAt(i) == '1';
				}
			}
		}
		
		// The new rank layout then forces its fixed flags: 8 and 9 on for type 0, 6 and 7 on for
		// types 4 and 3, and the no-results column following isNoResults. keys must be long enough
		// for these indexes.
		if(isNewRankLayout()) {
			switch(this.getType()) {
			case 0:
				ret[8]=true;
				ret[9]=true;
				ret[10] = isNoResults();
				break;
			case 4:
				ret[7]=true;
				ret[6]=true;
				ret[8] = isNoResults();
				break;
			case 3:
				ret[6]=true;
				ret[7]=true;
				ret[8] = isNoResults();
				break;
			}
		}
		return ret;
	}

	protected boolean[] parseVisibilityEnabled(String sbool) {
		final boolean[] ret;
		// A missing or wrong-length string enables everything except 18 and 19 when there is no
		// enterprise or server license. A stored string clears 18 to 21 without that license, and
		// with comparison hidden also clears 5 to 9 and 16.
		if (sbool==null	|| sbool.length() != VisibilityTableOutputPanel.labelKeys.length) {
			ret = new boolean[VisibilityTableOutputPanel.labelKeys.length];
			for (int i = 0; i < ret.length; i++) {
				if (i == 18
						|| i == 19) {
					if (!LicenseManager.isEnterpriseOrServer()) {
						ret[i] = false;
						continue;
					}
				}
				ret[i] = true;
			}

		} else {
			ret = new boolean[sbool.length()];
			for (int i = 0; i < sbool.length(); i++) {
				if (i == 18
						|| i == 19
						|| i == 20
						|| i == 21) {
					if (!LicenseManager.isEnterpriseOrServer()) {
						ret[i] = false;
						continue;
					}
				}
				ret[i] = sbool.charAt(i) == '1';
			}
			if (!isComparisonShown()) {
				ret[5] = ret[6] = ret[7] = ret[8] = ret[9] = ret[16] = false;
			}
		}
		return ret;
	}

	public FilterResultSet getFilterResults() {
		return filterResults;
	}

	public void setFilterResults(FilterResultSet filterResults) {
		this.filterResults = filterResults;
	}

	public HashSet getCategoryIds() {
		return categoryIds;
	}

	public IntHashTable getCategoriesById() {
		return categoriesById;
	}

	public CompetitionResultSet getCompetitionResults() {
		return competitionResults;
	}
	
	/**
	 * Ids of the picked queries, kept in step with queryList by setSelectedQueries.
	 */
	private IntHashSet queryIds;
	private ArrayList categoryList;
	// selected category ids
	private HashSet categoryIds;
	/**
	 * All query categories of the bound project by id, loaded by ReportInputReader.
	 */
	private IntHashTable categoriesById;


	private ArrayList queryList;
	//variables used when the template is loaded from the database
	private ReportInputReader readerTask;
	private ArrayList domainList;
	private ArrayList domainPageList;
	private HashtableResultSet preferences;
	/**
	 * ReportInputReader sorts it ascending and drops the current update day.
	 */
	protected Vector days = new Vector();
	// extra history days
	protected Vector extraDays = new Vector();

	/**
	 * Filled by load and shared with copies.
	 */
	private FilterResultSet filterResults;

	private QueryResultSet queryResults;
	
	private CompetitionResultSet competitionResults;

	/**
	 * Runs through AbstractProject.readDatabases and fills the outer template's fields directly.
	 * days and extraDays are refilled in place; the other result sets are replaced.
	 */
	class ReportInputReader extends ProjectDataAccess {

		@Override
		public String getTitle() {
			return "ReportInputReader";
		}

		@Override
		public void execute() throws SQLite.Exception {
			queryResults = ProjectStorage.readQueries(this, null);
			domains = ProjectStorage.readDomains(this, null);
			// Reads domain pages after the domains because their lookup needs the domain set.
			domainPages = ProjectStorage.readDomainPages(this,null,domains);
			competitionResults = ProjectStorage.readCompetitionResults(true, this, null);
			final ArrayList categoryFilter = AwebrankApplication.readSeListData(this);
			// The search engine list is read through the category filter from the SE list data.
			searchEngineResults = ProjectStorage.readSearchEngines(this, null, true, categoryFilter);

			HashtableResultSet daysResult = new HashtableResultSet(new int[] {
					0, -1, 0 });
			
			this.queryInto(SqlStatements.selectAllDays(),
					daysResult);
			Vector tdays = Project.GetAllDays(daysResult);
			days.clear();
			if (tdays != null)
				days.addAll(tdays);
			Collections.sort(days);

			daysResult = new HashtableResultSet(new int[] { 0, -1, 0 });
			this.queryInto(
					SqlStatements.selectCompetitionDays(), daysResult);
			tdays = Project.GetAllDays(daysResult);
			extraDays.clear();
			if (tdays != null)
				extraDays.addAll(tdays);
			Collections.sort(extraDays);

			// Only the newest day is checked. The current update day is dropped from days, while
			// extraDays keeps it.
			if (days.size() > 0) {
				final int lastNdx = days.size() - 1;
				final DateEntry lastDay = (DateEntry) days.get(lastNdx);
				if (lastDay.getJulianDay().GetJulianDay() == Project
						.GetUpdateDay()) {
					days.remove(lastNdx); // if current update day do not include
				}
			}

			// read preferences
			preferences = new HashtableResultSet(new int[] { 0, -1, 1 }, false,true);
			preferences = ProjectBase.loadPreferencesInto(this, preferences);
			
			// Stored category ids exist only for a saved template (id >= 0); a new one keeps its
			// current set.
			if (ReportTemplate.this.getId() >= 0) {
				categoryIds = AwebrankApplication.readReportTemplateCategoryIds(ReportTemplate.this.getId(),this);
			}
			
			// Categories come from the bound project id, so setProjectId must run before the
			// reader.
			categoriesById = AwebrankApplication.loadQueryCategoriesFor(this, ReportTemplate.this.getProjectId());
		}
	}

	/**
	 * Table model returned as the template handler; the copy constructor gives each copy its own.
	 */
	private ReportTableModel dataCache = new ReportTableModel(this);
	
	@Override
	public RecordSet getTemplateHandler() {
		return dataCache;
	}
	
	
	public boolean isCurrentRankLike() {
		// Types 0, 3 and 4, the three that share the current-rank column handling in this class.
		final int type = getType();
		return type == 0
			|| type == 3
			|| type == 4;
	}

	@Override
	public int[] getOrderIds() {
		return null;
		
	}

	@Override
	public int[] getSubIds(int level) {
		return null;
		
	}

	@Override
	public String getLabel(int level) {
		return "";
		
	}

	@Override
	public String getFieldValue(int level, int order) {
		return "";
		
	}

	@Override
	public Icon getIcon(int level, int order) {
		return null;
	}
	
	@Override
	public boolean isEnabled() {

		final int rt = getType();
		final int ext = getExtension();

		// Enabled only for types 0, 1, 3, 4 and 5 in formats other than 1, 3 and 4, which leaves
		// PDF, HTML and XML.
		if ((rt != 0 && rt != 1 && rt != 3 && rt != 4 && rt != 5)
				|| ext == 4 || ext == 3 || ext == 1)
			return false;

		return true;
	}

	public boolean isColumnSelectionEnabled() {
		// Never for multiple-date templates. For the overview it is off only for input type 2
		// shown in separate tables with a grouping other than 0; types outside 0..5 give false.
		if (this.isMultipleDate()) {
			return false;
		}
		final int reportType = getType();
		if (reportType == 0 || reportType == 3
				|| reportType == 4
				|| reportType == 5
				|| reportType == 1) {
			return true;
		} else if (reportType == 2) {
			final int inputType = getOverviewInputType();
			final int group = getGrouping();

			if (inputType != 2) {
				return true;
			}
			if (!isOverviewOneTable() && group != 0) {
				return false;
			}
			return true;
		}

		return false;
	}

	public boolean isBasicOutputFormat() {
		final int ext = getExtension();
		// False only for text (4) and CSV (3).
		return (ext != 4 && ext != 3);
	}

	public boolean isCsvOrXmlPlain() {
		final int ext = getExtension();
		// True for PDF (0) or HTML (2) when comparison is shown.
		return (ext == 0 || ext == 2) && isComparisonShown();
	}

	@Override
	public int[] getColumns() {
		// Export types 8 and 9 offer only CSV and XML; types 0 to 6 offer all six formats, and
		// others none.
		final int reportType = getType();
		switch (reportType) {
		case 8:
		case 9:
			return CSV_XML_FORMAT_IDS;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return ALL_FORMAT_IDS;
		}
		return null;
	}

	@Override
	public String getNameOf(int id) {
		switch (id) {
		case 2:
			return FORMAT_HTML;
		case 0:
			return FORMAT_PDF;
		case 3:
			return FORMAT_CSV;
		case 5:
			return FORMAT_XML;
		case 4:
			return FORMAT_TEXT;
		case 1:
			return FORMAT_EXCEL;
		}
		return null;
	}

	private static final String FORMAT_HTML = "HTML";
	private static final String FORMAT_PDF = "PDF";
	private static final String FORMAT_CSV = "CSV";
	private static final String FORMAT_XML = "XML";
	private static final String FORMAT_TEXT = "Text";
	private static final String FORMAT_EXCEL = "Excel";

	private static final int ALL_FORMAT_IDS[] = { 0, 1, 2, 3, 4, 5 };

	private static final int CSV_XML_FORMAT_IDS[] = { 3, 5 };

	/**
	 * Creates a report template to be saved in the database
	 * 
	 * @param type
	 *            the report type
	 * @return a template
	 */
	public static ReportTemplate createTemplate(final int type, final Project project) {
		// Returns null when a global template already has the localized "export.report" name.
		return createNamedTemplate(type, LocalizedStrings.format(Application
				.getResourceBundle(), "export.report"), project);
	}

	public static final int EXPORT_RANK_TYPE = 8;

	/**
	 * Once setTempMode has run, getBaseDir points to the application temp folder; nothing turns it
	 * off again.
	 */
	private boolean tempMode = false;

	public void setTempMode() {
		tempMode = true;
	}

	public boolean createBaseDir() {
		File dir = new File(getBaseDir());
		if (!dir.exists()) {
			return dir.mkdirs();
		}
		return true;
	}

	@Override
	public String getBaseDir() {
		// Templetized saves add the subfolder from buildPath under the default path.
		if (!tempMode) {
			String path = getDefaultPath();
			if (isSaveTempletized()) {
				path = path + File.separator + AbstractReportTemplate.buildPath(this);
			}
			return path;
		}
		return Application.GetApplicationFolder() + File.separator + "temp";
	}

	@Override
	public boolean hasItem(int option) {
		return false;
	}

	public DomainPage findDomainPage(String domain, String page) {
		// Looks up the domain value, then scans its page ids for an exact page match. Returns null
		// when pages are not loaded, the domain is unknown, or no page matches.
		final DomainValue value = domainPages == null ? null : (DomainValue) domainPages.GetValue(domain);
		if (value == null) {
			return null;
		}
		final Collection pageIds = domainPages.GetSecondaryKeys(value.GetId());
		if (pageIds == null) {
			return null;
		}
		for (Iterator i = pageIds.iterator(); i.hasNext();) {
			final Integer pageId = (Integer) i.next();
			final DomainPage candidate = (DomainPage) domainPages.GetValue(Integer.valueOf(value.GetId()), pageId);
			if (candidate.GetPage().equals(page)) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public String getReportTitle() {
		// Report titles for types 0 to 6 and export names for types 8 and 9; any other type gives
		// null.
		switch (getType()) {
		case 0:
			return ReportUtils.reportTitles[0];
		case 1:
			return ReportUtils.reportTitles[1];
		case 2:
			return ReportUtils.reportTitles[2];
		case 3:
			return ReportUtils.reportTitles[3];
		case 4:
			return ReportUtils.reportTitles[4];
		case 5:
			return ReportUtils.reportTitles[5];
		case 6:
			return ReportUtils.reportTitles[6];
		case 8:
			return ReportUtils.exportReportNames[0];
		case 9:
			return ReportUtils.exportReportNames[1];
		}
		return null;
	}

	// true for a stored flag string of the old six column format
	private boolean isAllFlagsSet(String flags, int count) {
		// True only for a six-char all-'1' string when the expected count is not six: "111111" is
		// true with count 8 and false with count 6, and "111101" is false.
		if (flags == null) {
			return false;
		}
		if (flags.length() == count) {
			return false;
		}
		boolean allSet = true;
		final int length = flags.length();
		if (length == 6) {
			for (int i = 0; i < length; i++) {
				allSet = allSet && flags.charAt(i) == '1';
			}
		} else {
			allSet = false;
		}
		return allSet;
	}

	private String normalizeEnabledColumns(String flags) {
		// Pads or trims a stored flag string to the type's key count; an old all-'1' six-char
		// string first loses its last char. Added positions get '1' in the new rank layout and '0'
		// otherwise, so "111111" with 12 keys outside the new layout becomes "11111" plus seven
		// '0'. Types other than 0, 3 and 4, and null or empty flags, give null.
		final boolean newLayout = isNewRankLayout();
		String[] keys = null;
		switch (getType()) {
		case 0:
			keys = keysById(0, CurrentRankReport.ORDERED_COLUMNS);
			break;
		case 3:
			keys = keysById(3, SERankReport.allColumnOrder);
			break;
		case 4:
			keys = keysById(4, KeywordRankReport.FULL_COLUMNS);
			break;
		}
		if (flags != null && keys != null && flags.length() != 0) {
			final char[] chars = new char[keys.length];
			int i = 0;
			int length = flags.length();
			if (isAllFlagsSet(flags, keys.length)) {
				length--;
			}
			while (i < Math.min(length, chars.length)) {
				chars[i] = flags.charAt(i++);
			}
			while (i < chars.length) {
				chars[i++] = newLayout ? '1' : '0';
			}
			return new String(chars);
		}
		return null;
	}

	private String normalizeFlags(String flags, String[] keys) {
		// Leaves a current string unchanged, and rewrites an old all-'1' six-char string to all
		// '0' of the key count. null or empty gives null.
		if (flags != null && keys != null && flags.length() != 0) {
			if (isAllFlagsSet(flags, keys.length)) {
				final char[] chars = new char[keys.length];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = '0';
				}
				flags = new String(chars);
			}
			return flags;
		}
		return null;
	}

	@Override
	public void applyProject(AbstractProject project) {
	}

	/**
	 * Binds the new template to the project and turns on every input; the caller sets id, type and
	 * name.
	 */
	private static ReportTemplate newTemplateForProject(Project project) {
		final ReportTemplate newTemplate = new ReportTemplate();
		
		//assign the report to its parent project
		newTemplate.setProjectId(project.GetID());
		newTemplate.setProjectName(project.getName());
		
		newTemplate.setPath(project.GetReportsSaveFolder());
		
		newTemplate.setDefaults();
		newTemplate.setAllQueries(true);
		newTemplate.setAllSes(true);

		newTemplate.setAllUrls(true);
		
		return newTemplate;
	}
	
	private static ReportTemplate createNamedTemplate(int type, String name, Project project) {

		// A name already used by a global template (ignoring case) yields null.
		if (isGlobalTemplateNamed(name)) {
			return null;
		}

		final ReportTemplate newTemplate = newTemplateForProject(project);		
		newTemplate.setId(-1);
		newTemplate.setType(type);
		newTemplate.setTitle(name);
		newTemplate.setTemplateName(name);
		newTemplate.setTemplateKindValue(TEMPLATE_KIND_EXPORT);

		// Export templates are CSV, with every column selected as the identity list 0..n-1 for
		// their type.
		newTemplate.setExtension(3);

		// set csv sep to the global setting from preferences
		newTemplate.setCsvSeparator(ReportPreferencesPanel.getCsvSeparator());

		if (type == EXPORT_RANK_TYPE) {
			int[] nColumns = new int[ExportRankReport.columnTitles.length];
			for (int i = 0; i < nColumns.length; i++) {
				nColumns[i] = i;
			}
			newTemplate.setExportRankSelectedColumns(nColumns);
		} else if (type == 9) {
			int[] nColumns = new int[TopSitesExportReport.COLUMN_HEADERS.length];
			for (int i = 0; i < nColumns.length; i++) {
				nColumns[i] = i;
			}
			newTemplate.setExportTopSitesSelectedColumns(nColumns);
		}

		return newTemplate;
	}
	
	private static void addTemplateToList(final ArrayList templates, final int id,
			final int type, final String name, final Project project) {

		
		// Skips names taken by a global template. setDefaults filled type 0 columns, so
		// refreshColumnNames runs again after setType to match the real type.
		if (isGlobalTemplateNamed(name)) {
			return;
		}

		final ReportTemplate newTemplate = newTemplateForProject(project);
		newTemplate.setId(id);
		newTemplate.setType(type);
		newTemplate.setTitle(name);
		newTemplate.setTemplateName(name);
		templates.add(newTemplate);
		newTemplate.setGlobal(false);
		newTemplate.refreshColumnNames();
	}
	
	/**
	 * After an update of the project: generates each report template of the project, or global
	 * one, that is set to be generated after the updates of this project or of all projects.
	 */
	public static void generateAfterUpdate(final Project project) {
		// Skipped for a null or unloaded project. It reads the same flag keys that store writes,
		// by project id and by -1.
		if (project == null || !project.IsLoaded())
			return;
		final ArrayList templates = Application.GetStorage().getProjectTemplateList(project.GetID());
		if (templates == null)
			return;
		for (Iterator i = templates.iterator(); i.hasNext();) {
			final ReportUITemplate template = (ReportUITemplate) i.next();
			if (template != null && (ProjectBase.storageContains(project.GetID(), template.GetId())
					|| ProjectBase.storageContains(-1, template.GetId()))) {
				project.GenerateReport(template);
			}
		}
	}

	private static boolean isGlobalTemplateNamed(String name) {

		// Scans every cached template of every project; only a global one with the same name,
		// ignoring case, counts.
		final ReportTemplatesResultSet rrs = Application.GetStorage().getReportTemplateCache();

		for (Iterator i = rrs.GetKeys().iterator();i.hasNext();) {
			final Integer projectId = (Integer) i.next();
			for (Iterator j = rrs.GetSecondaryKeys(projectId).iterator();j.hasNext();) {
				final Integer id = (Integer) j.next();
				final ReportUITemplate rt = (ReportUITemplate) rrs.GetValue(projectId, id);
				if (rt.GetName().equalsIgnoreCase(name)) {
					if (rt.IsGlobal())
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates the default templates of a project
	 * 
	 * @param project
	 */
	public static void createDefaultTemplates(final Project project) {

		final ResourceBundle bundle = Application.getResourceBundle();

		final ArrayList templates = new ArrayList();
		// Seven unsaved templates (id -1) of types 0 to 6, saved in one call; a name taken by a
		// global template is left out.
		addTemplateToList(templates, -1, 0, LocalizedStrings
				.format(bundle, "report.current.rank"),project);
		addTemplateToList(templates, -1, 1, LocalizedStrings
				.format(bundle, "report.top.sites"),project);
		addTemplateToList(templates, -1, 2, LocalizedStrings
				.format(bundle, "report.urls"),project);
		addTemplateToList(templates, -1, 3, LocalizedStrings
				.format(bundle, "report.se.rank"),project);
		addTemplateToList(templates, -1, 4, LocalizedStrings
				.format(bundle, "report.query.rank"),project);
		addTemplateToList(templates, -1, 5, LocalizedStrings
				.format(bundle, "visibility.report"),project);
		addTemplateToList(templates, -1, 6, LocalizedStrings
				.format(bundle, "reports.competition.name"),project);

		Application.GetStorage().saveProjectReportTemplates(project.GetStorage(), templates);
	}

	/**
	 * check if this is an export report
	 */
	public boolean isExportReport() {
		return getType()==8 || getType() == 9;
	}

	// multiple date settings
	private static final String MULTIPLE_DATE_KEY = "MultipleDate";
	/**
	 * The id defaults to -2, which load treats as a built-in item found by
	 * MULTIPLE_DATE_TEMPLATE_INDEX_KEY.
	 */
	private static final String MULTIPLE_DATE_TEMPLATE_ID_KEY = "MultipleDateTemplateID";
	private static final String PROJECT_MULTIPLE_DATE_TEMPLATE_KEY = "ProjectMultipleDateTemplate";
	private static final String MULTIPLE_DATE_TEMPLATE_INDEX_KEY = "MultipleDateTemplateIndex";

	private IdentifiedItem multipleDateTemplate;

	public boolean isMultipleDate() {
		return this.getBoolean(MULTIPLE_DATE_KEY, false);
	}

	public void setMultipleDate(boolean multiple) {
		this.putBoolean(MULTIPLE_DATE_KEY, multiple);
	}

	public int getMultipleDateTemplateId() {
		return this.getInt(MULTIPLE_DATE_TEMPLATE_ID_KEY, -2);
	}

	public void setMultipleDateTemplateId(int templateId) {
		this.putInt(MULTIPLE_DATE_TEMPLATE_ID_KEY, templateId);
	}

	public int getMultipleDateTemplateIndex() {
		return this.getInt(MULTIPLE_DATE_TEMPLATE_INDEX_KEY, 0);
	}

	public void setMultipleDateTemplateIndex(int ix) {
		this.putInt(MULTIPLE_DATE_TEMPLATE_INDEX_KEY, ix);
	}

	public boolean isProjectMultipleDateTemplate() {
		return getBoolean(PROJECT_MULTIPLE_DATE_TEMPLATE_KEY, false);
	}

	public void setProjectMultipleDateTemplate(boolean val) {
		putBoolean(PROJECT_MULTIPLE_DATE_TEMPLATE_KEY, val);
	}

	public IdentifiedItem getMultipleDateTemplate() {
		return multipleDateTemplate;
	}

	public void setMultipleDateTemplate(IdentifiedItem multipleDateTemplate) {
		this.multipleDateTemplate = multipleDateTemplate;
	}


	@Override
	public String getDefaultPath() {
		// Saved reports go to the project reports folder, with a trigger or export subfolder by
		// kind, or to the stored default path; unsaved ones go to a per-instance temp folder.
		if (this.isSave()) {
			if (isUseProjectReportsPath()) {
				String path = AbstractProject
						.resolveReportsFolder(projectName,this.getProjectPreferences());
				if (this.getTemplateKindValue() == TEMPLATE_KIND_TRIGGER) {
					// Adds a separator only when the path does not already end with one.
					if (path.lastIndexOf(File.separator) != path.length() - 1) {
						path += File.separator;
					}
					path += "trigger";
				} else if (this.getTemplateKindValue() == TEMPLATE_KIND_EXPORT) {
					if (path.lastIndexOf(File.separator) != path.length() - 1) {
						path += File.separator;
					}
					path += "export";
				}
				return path;
			} else {
				return getDefaultPathValue();
			}
		} else {
			return getTempFolder();
		}
	}

	private String tempFolder = null;

	/**
	 * Built once per instance as application folder/temp/<current millis>/<project name>; later
	 * calls reuse it, so every output of the instance shares one folder.
	 */
	private String getTempFolder() {
		if (tempFolder != null) {
			return tempFolder;
		}
		final String timeStamp = Long.toString(System.currentTimeMillis());
		tempFolder = AbstractApplication.GetApplicationFolder()
				+ File.separator + "temp" + File.separator + timeStamp
				+ File.separator + projectName;
		return tempFolder;
	}

	public String getReportsFolder(Project project) {
		final StringBuffer sb = new StringBuffer();
		String path;
		// Uses the project's own reports folder only for unsaved reports with project paths;
		// otherwise getDefaultPath decides.
		if (isUseProjectReportsPath() && !isSave()) {
			path = project.GetReportsSaveFolder();
			if (getTemplateKindValue() == TEMPLATE_KIND_TRIGGER) {
				if (path.lastIndexOf(File.separator) != path.length() - 1) {
					path = path + File.separator;
				}
				path = path + "trigger";
			} else if (getTemplateKindValue() == TEMPLATE_KIND_EXPORT) {
				if (path.lastIndexOf(File.separator) != path.length() - 1) {
					path = path + File.separator;
				}
				path = path + "export";
			}
		} else {
			path = getDefaultPath();
		}
		if (isSaveTempletized()) {
			final int lastSeparator = path.lastIndexOf(File.separator);
			final String subfolder = AbstractReportTemplate.buildPath(this);
			// The templetized subfolder is appended only when the path does not already end with
			// it.
			if (!path.endsWith(subfolder)) {
				if (lastSeparator == path.length() - 1) {
					sb.append(path);
					sb.append(subfolder);
				} else {
					sb.append(path);
					sb.append(File.separator);
					sb.append(subfolder);
				}
			}
		} else {
			sb.append(path);
		}
		return sb.toString();
	}
	
	/**
	 * The kind is kept through setTemplateKindValue instead, so the base kind property is neither
	 * stored nor loaded.
	 */
	@Override
	public void setTemplateKind(int templateKind) { 
		// do not store in properties
	}
	
	@Override
	public int getTemplateKind() {
		//do not load
		return -1;
	}

	@Override
	public String getNameFor(AbstractProject project) {
		return ReportUtils.reportSummaryHtml(this, true);
	}

	public HashtableResultSet getProjectPreferences() {
		return preferences;
	}

	@Override
	public void load(final ApplicationDatabase storage, final ProjectDatabase3 project,
			final String projectName, final int projectId) {
		// Runs the base load first, then reads the filter set from application storage and
		// resolves the filter from it.
		super.load(storage, project, projectName, projectId);
		{
			filterResults = new FilterResultSet();
		AbstractProject.readApplicationSettings(storage, new ProjectDataAccess() {

			@Override
			public void execute() throws SQLite.Exception,
					ConfigurationException {
				AwebrankApplication.readFilterSet(this,filterResults);
			}

			@Override
			public String getTitle() {
				return "Filter Reader on Load Template";
			}
		});
		}
		filter = FilterRegistry.getFilter(getFilter(), filterResults);

		//initialize the multiple variables if set
		if (this.isMultipleDate()) {
			final int mdId = this.getMultipleDateTemplateId();
			// Id -2 selects a built-in item by stored index. Otherwise the template comes from
			// application settings as a DateRange2, or, for a project template, from the project
			// database as a DateSelection.
			if (mdId == -2) {
				multipleDateTemplate = IdentifiedItem
						.findById(getMultipleDateTemplateIndex());
			} else {
				final boolean isProject = isProjectMultipleDateTemplate();
				if (!isProject) {
					final ResultSet set2 = new ResultSet();
					AbstractProject.readApplicationSettings(storage,
							new ProjectDataAccess() {

								@Override
								public void execute() throws SQLite.Exception,
										ConfigurationException {
									this.insert(
											SqlStatements.selectDateCriteriaTemplate(mdId), set2);
								}

								@Override
								public String getTitle() {
									return "GetProjectMultipleDateTemplate";
								}

							});
					if (set2.GetRowCount() > 0) {
						final String [] vals = (String[]) set2.GetRows().get(0);
						// Row columns in order: project id, name, template id, period, end and
						// mode. A non-numeric value throws NumberFormatException.
						final int templateProjectId = Integer.parseInt(vals[0]);
						final String name = vals[1];
						final int templateId = Integer.parseInt(vals[2]);
						final int period = Integer.parseInt(vals[3]);
						final int end = Integer.parseInt(vals[4]);
						final int mode = Integer.parseInt(vals[5]);

						multipleDateTemplate = new DateRange2(templateId, end,
								period, mode, name, templateProjectId);

					}
				} else {
					final ResultSet set2 = new ResultSet();
					final HashtableResultSet set3 = new HashtableResultSet(
							new int[] { 0, -1, 1 }, true, false);
					AbstractProject.readDatabases(project, new ProjectDataAccess() {

						@Override
						public void execute() throws SQLite.Exception,
								ConfigurationException {
							this.queryInto(SqlStatements.selectDateListTemplate(mdId),
									set2);
							this.queryInto(SqlStatements.selectDateListTemplateDays(mdId),
									set3);
						}

						@Override
						public String getTitle() {
							return "GetApplicationtMultipleDateTemplate";
						}

					});
					if (set2.GetRowCount() > 0) {
						final String[] vals = (String[]) set2.GetRows().get(0);
						final String templateProjectId = (vals[0]);
						final String name = vals[1];
						final Vector vdays = new Vector();

						// The day rows are keyed by the template's project id as a string.
						final Collection vs = set3.GetValues(templateProjectId);
						if (vs != null) {
							for (Iterator i = vs.iterator(); i.hasNext();) {
								final String projDay = (String) i.next();
								final DateEntry de = new DateEntry(projDay, "0");
								// Keeps days that are loaded for this template, plus entries whose
								// julian mDay is -1.
								if (this.days.contains(de)
										|| de.julianDay.mDay == -1) {
									vdays.add(de);
								}
							}
						}

						multipleDateTemplate = new DateSelection(name, vdays,
								Integer.parseInt(templateProjectId));
					}
				}
			}

		}

	}

	public int getNextDay(int date) {
		// Returns the first loaded day at or after date that is not the report day, or -1 when
		// there is none. Days 100, 105 and 110 with report day 105 and date 101 give 110. The scan
		// follows list order, so it finds the earliest match only when days is ascending.
		if (days == null || days.size() == 0)
			return -1;
		for (int i = 0; i < days.size(); ++i) {
			final DateEntry d = (DateEntry) days.get(i);
			if (d.getJulianDay().GetJulianDay() >= date) {
				if (d.getJulianDay().GetJulianDay() != getDateId()) {
					return d.getJulianDay().GetJulianDay();
				}
			}
		}
		return -1;
	}
}
