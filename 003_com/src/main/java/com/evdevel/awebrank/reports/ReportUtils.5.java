package com.evdevel.awebrank.reports;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.rank.ExportRankReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.ReportHtmlHelper;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ReportUtils extends ReportHtmlHelper {

	/**
	 * Builds the "Input" part of a report summary: global flag and grouping (not for trigger
	 * templates), then engines, queries and, except for type 6, URLs. An "all" flag replaces each
	 * list with one localized line.
	 */
	private static String buildSettingsSummary(AWRProjectInformation project, AbstractReportTemplate reportTemplate) {
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer sb = new StringBuffer();

		// Input
		sb.append(wrapInH2Plain(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "input")));

		if (!(reportTemplate instanceof TriggerReportTemplate)) {
			sb.append("<div>");
			sb.append(tab);
			sb.append("<b>");
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "global") + ": ");
			sb.append("</b>");
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(),
					reportTemplate.isTempletizedFlag() ? "yes" : "no"));
			sb.append("</div>");

			if (reportTemplate.getType() == 2) {
				sb.append("<div>");
				sb.append(tab);
				sb.append("<b>");
				sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "extcr.grouping") + ": ");
				sb.append("</b>");
				ReportSettings reportSettings = (ReportSettings) reportTemplate;
				String grouping = null;
				// Any input type other than 0 or 1 falls to URL grouping, so unknown values still
				// show a label.
				switch (reportSettings.getOverviewInputType()) {
				case 0:
					grouping = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "se.title");
					break;
				case 1:
					grouping = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "query.title");
					break;
				default:
					grouping = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "url.title");
					break;
				}
				sb.append(grouping);
				sb.append("</div>");
			}

		}
		// search engines
		ReportSettings reportSettings = (ReportSettings) reportTemplate;
		String smartTitle = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "se.title");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(toHtml(smartTitle));
		sb.append("</b>");
		StringBuffer seBuffer = new StringBuffer();
		int line = 0;
		if (!reportSettings.isAllSes()) {
			Collection<Integer> ses = reportSettings.getSearchEngineIds();
			if (ses != null) {
				Iterator<Integer> it = ses.iterator();
				// The post-increment compares the count before this item, so up to 102 engines are
				// listed (line values 0 through 101) before the cut; the check runs after
				// it.hasNext(), so an exhausted iterator never bumps the counter.
				while (it.hasNext() && line++ <= 100) {
					seBuffer.append(tab);
					seBuffer.append(tab);
					Integer engineId = it.next();
					String engine = null;
					if (engineId != null) {
						engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
					}
					seBuffer.append(toHtml(engine == null ? "" : engine));
					if (it.hasNext()) {
						seBuffer.append("<br>");
					}
				}
				// Reached with items left only when the 102-item cap stopped the loop; the list
				// then ends with the "and more" text instead of the remaining engines.
				if (it.hasNext()) {
					seBuffer.append(tab);
					seBuffer.append(tab);
					seBuffer.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "and.more"));
				}
			}
		} else {
			seBuffer.append(tab);
			seBuffer.append(tab);
			seBuffer.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "all.ses"));
			seBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(seBuffer.toString());
		sb.append("</div>");

		// queries
		line = 0;
		StringBuffer queriesBuffer = new StringBuffer();
		String queriesText = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "query.title");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(toHtml(queriesText));
		sb.append("</b>");
		if (!reportSettings.isAllQueries()) {
			Collection<Query> queries = reportSettings.getSelectedQueries(project);
			if (queries != null) {
				Iterator<Query> it = queries.iterator();
				// Same cap as the engine list: at most 102 queries are written before the "and
				// more" marker.
				while (it.hasNext() && line++ <= 100) {
					queriesBuffer.append(tab);
					queriesBuffer.append(tab);
					Query query = it.next();
					queriesBuffer.append(toHtml(query == null ? "" : query.toString()));
					if (it.hasNext()) {
						queriesBuffer.append("<br>");
					}
				}
				// Only true when the cap cut the list short, since the loop otherwise runs until
				// the iterator is empty.
				if (it.hasNext()) {
					queriesBuffer.append(tab);
					queriesBuffer.append(tab);
					queriesBuffer.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "and.more"));
				}
			}
		} else {
			queriesBuffer.append(tab);
			queriesBuffer.append(tab);
			queriesBuffer.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "all.queries"));
			queriesBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(queriesBuffer.toString());
		sb.append("</div>");

		// Type 6 reports have no URL section, which matches the sort section leaving out the URL
		// sort for that type.
		if (reportSettings.getType() != 6) {
			// urls
			StringBuffer websitesBuffer = new StringBuffer();
			String websitesText = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "url.title");
			sb.append(tab); // tab
			sb.append("<b>");
			sb.append(toHtml(websitesText));
			sb.append("</b>");
			if (!reportSettings.isAllUrls()) {
				Collection<DomainPage> websites = null;
				// Without a project the template's own stored pages are listed; with one, the
				// pages are resolved against that project.
				if (project == null)
					websites = reportSettings.getDomainPages();
				else
					websites = reportSettings.getDomainPagesFor(project);

				if (websites != null) {
					Iterator<DomainPage> it = websites.iterator();
					// Unlike engines and queries, URLs are not capped, so every selected page is
					// listed.
					while (it.hasNext()) {
						websitesBuffer.append(tab);
						websitesBuffer.append(tab);
						DomainPage dp = it.next();
						websitesBuffer.append(toHtml(dp == null ? "" : dp.toString()));
						if (it.hasNext()) {
							websitesBuffer.append("<br>");
						}
					}
				}
			} else {
				websitesBuffer.append(tab);
				websitesBuffer.append(tab);
				websitesBuffer.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "all.project.urls"));
				websitesBuffer.append("<br>");
			}

			sb.append("<div>");
			sb.append(websitesBuffer.toString());
			sb.append("</div>");
		}
		return sb.toString();
	}

	/**
	 * Builds the engines, queries and URLs lists for one trigger condition; unlike the settings
	 * summary, none of the lists is capped, and titles are not bolded.
	 */
	public static String buildConditionSummary(AWRProjectInformation project, TriggerConditionsResultSet.Condition condition,
			TriggerReportTemplate trt) {
		// A null condition yields an empty summary rather than an empty section list.
		if (condition == null)
			return "";
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer sb = new StringBuffer();

		// search engines
		String smartTitle = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "se.title");
		sb.append(tab); // tab
		sb.append(toHtml(smartTitle));
		StringBuffer seBuffer = new StringBuffer();
		if (!condition.GetAllSes()) {
			Collection<Integer> ses = condition.GetSortedSEs(trt);
			if (ses != null) {
				Iterator<Integer> it = ses.iterator();
				while (it.hasNext()) {
					seBuffer.append(tab);
					seBuffer.append(tab);
					Integer engineId = it.next();
					String engine = null;
					if (engineId != null) {
						engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
					}
					seBuffer.append(toHtml(engine == null ? "" : engine));
					if (it.hasNext()) {
						seBuffer.append("<br>");
					}
				}
			}
		} else {
			seBuffer.append(tab);
			seBuffer.append(tab);
			seBuffer.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "all.ses"));
			seBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(seBuffer.toString());
		sb.append("</div>");

		// queries
		StringBuffer queriesBuffer = new StringBuffer();
		String queriesText = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "query.title");
		sb.append(tab); // tab
		sb.append(toHtml(queriesText));
		if (!condition.GetAllKeys()) {
			Collection<Query> queries = condition.GetSortedQueries(project, trt);
			if (queries != null) {
				Iterator<Query> it = queries.iterator();
				while (it.hasNext()) {
					queriesBuffer.append(tab);
					queriesBuffer.append(tab);
					Query query = it.next();
					queriesBuffer.append(toHtml(query == null ? "" : query.toString()));
					if (it.hasNext()) {
						queriesBuffer.append("<br>");
					}
				}
			}
		} else {
			queriesBuffer.append(tab);
			queriesBuffer.append(tab);
			queriesBuffer.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "all.queries"));
			queriesBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(queriesBuffer.toString());
		sb.append("</div>");

		// urls
		StringBuffer websitesBuffer = new StringBuffer();
		String websitesText = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "url.title");
		sb.append(tab); // tab
		sb.append(toHtml(websitesText));
		if (!condition.GetAllURLs()) {
			Collection<?> websites = condition.GetSortedWebSites(project, trt);
			if (websites != null) {
				Iterator<?> it = websites.iterator();
				while (it.hasNext()) {
					websitesBuffer.append(tab);
					websitesBuffer.append(tab);
					Object obj = it.next();
					DomainPage dp = null;
					// Sites may come as page ids or as DomainPage objects; ids are resolved
					// through the template when there is no project, otherwise through the
					// project.
					if (obj instanceof Integer) {
						Integer dpId = (Integer) obj;
						if (project == null)
							dp = trt.getDomainPageById(dpId);
						else
							dp = project.GetDomainPage(dpId);
					} else {
						if (obj instanceof DomainPage) {
							dp = (DomainPage) obj;
						} else {
							// Elements of any other type are skipped without output; if the
							// skipped element is last, the previous entry has already written a
							// trailing "<br>".
							continue;
						}
					}
					websitesBuffer.append(toHtml(dp == null ? "" : dp.toString()));
					if (it.hasNext()) {
						websitesBuffer.append("<br>");
					}
				}

			}
		} else {
			websitesBuffer.append(tab);
			websitesBuffer.append(tab);
			websitesBuffer.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "all.project.urls"));
			websitesBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(websitesBuffer.toString());
		sb.append("</div>");

		return sb.toString();
	}

	/**
	 * Output summary used for overview or visibility reports, which show exported columns and
	 * command settings instead of chart, sort and legend sections.
	 */
	private static String buildOutputSummary(ReportSettings reportSettings) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle res = Application.getResourceBundle();
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		sb.append(wrapInH2Plain(com.evdevel.util.LocalizedStrings.format7(res, "output")));
		sb.append(buildReportFormatHtml(reportSettings, tab));
		sb.append(buildSelectedColumnsSection(reportSettings, tab));
		sb.append(buildFilterSection(reportSettings, tab));
		// The CSV separator is shown only when the extension is 3.
		if (reportSettings.getExtension() == 3) {
			sb.append(buildCsvSeparatorSection(reportSettings, tab));
		}
		sb.append(buildExecCommandSection(reportSettings, tab));
		sb.append(buildRankExecSummary(reportSettings, tab));
		return sb.toString();
	}

	// Exec Command for rank export
	private static String buildExecCommandSection(ReportSettings reportSettings, String tab) {
		ResourceBundle res = Application.getResourceBundle();
		StringBuffer sb = new StringBuffer();
		sb.append("<br>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(res, "export.report.exec.command") + ": ");
		sb.append("</b>");
		sb.append("&nbsp;&nbsp;");
		sb.append(reportSettings.isUseCommand() ? com.evdevel.util.LocalizedStrings.format7(resourceBundle, "yes")
				: com.evdevel.util.LocalizedStrings.format7(resourceBundle, "no"));
		sb.append("<br>");
		return sb.toString();
	}

	private static String buildRankExecSummary(ReportSettings reportSettings, String tab) {
		ResourceBundle res = Application.getResourceBundle();
		StringBuffer sb = new StringBuffer();
		sb.append("<br>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(res, "export.rank.exec.command.summary") + ": ");
		sb.append("</b>");
		sb.append("<br>");
		sb.append(tab);
		// Command and parameters are joined with one space and inserted as is; a null part appears
		// as the text "null".
		sb.append(reportSettings.getCommand() + " " + reportSettings.getCommandParam());
		return sb.toString();
	}

	private static String buildCsvSeparatorSection(ReportSettings reportSettings, String tab) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle res = Application.getResourceBundle();
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(res, "pref.report.csv.separator") + ": ");
		sb.append("</b>");
		sb.append("&nbsp;&nbsp;");
		sb.append(reportSettings.getCsvSeparator());
		sb.append("<br>");
		return sb.toString();
	}

	private static String buildSelectedColumnsSection(ReportSettings reportSettings, String tab) {
		ResourceBundle res = Application.getResourceBundle();
		StringBuffer sb = new StringBuffer();
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(res, "export.rank.selected.columns") + ":");
		sb.append("</b>");
		int[] indexes = reportSettings.getColumnIndexes();
		String[] tabNames = ExportRankReport.columnTitles;
		for (int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			sb.append("<li>");
			// Each index is used directly into the column titles, so an index outside that array
			// throws ArrayIndexOutOfBoundsException.
			sb.append(tabNames[index]);
			sb.append("</li>");
		}
		return sb.toString();
	}

	/**
	 * Overview and visibility settings return early with the output summary; other reports list
	 * the sections in display order below.
	 */
	private static String buildReportHtml(AbstractReportTemplate og) {
		ReportSettings reportSettings = (ReportSettings) og;
		if (reportSettings.isOverviewOrVisibility())
			return buildOutputSummary(reportSettings);
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer sb = new StringBuffer();

		sb.append(wrapInH2Plain(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "output")));

		sb.append(buildReportFormatHtml(og, tab));
		
		sb.append(buildChartSection(og, tab));
		
		sb.append(buildFilterSection(og, tab));
		sb.append(buildHeaderFooterHtml(og, tab));
		
		sb.append(buildSortSection(og, tab));
		// Selected columns for current rank report
		sb.append(buildCurrentRankColumnsSection(og, tab));

		// Colors
		if (((ReportSettings) og).isNotHtmlOrPdfFormat()) {
			sb.append(buildReportColorSection(og, tab));
		}
		// Legend
		sb.append(buildLegendSection(og, tab));

		// Type 2 gets the visibility block in place of the no-results block; the two checks are
		// exclusive.
		if (((ReportSettings) og).getType() != 2) {
			sb.append(noResultsHtml(og, tab));
		}
		if (og.getType() == 2) {
			sb.append(visibilityHtml(og, tab));
		}
		return sb.toString();
	}

	// Chart Options
	private static String buildChartSection(AbstractReportTemplate og, String tab) {
		// A disabled template has no chart line at all, not even a "no".
		if (!og.isEnabled()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "cr.chart") + ": ");
		sb.append("</b>");
		// With charts off only "no" is shown and the div is closed there, skipping the chart
		// options.
		if (!og.isCharts()) {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "no"));
			return sb.toString();
		}
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "yes"));
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "pref.tab.timerange")
				+ ": ");
		sb.append(timeRangeLabel(og.getChartTimeRange()));
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(
				com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "maximum.value") + ": ");
		sb.append(og.getDisplayLabel(og.getChartPosRange()));
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "show.legend") + ": ");
		if (og.isLegend()) {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "yes"));
		} else {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "no"));
		}
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(
				com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "show.only.charts") + ": ");
		if (((ReportSettings) og).isHideData()) {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "yes"));
		} else {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "no"));
		}
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "show.legend") + ": ");
		if (((ReportSettings) og).isShowLegend()) {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "yes"));
		} else {
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "no"));
		}
		sb.append("</div>");
		return sb.toString();
	}

	// Filter
	private static String buildFilterSection(AbstractReportTemplate og, String tab) {
		// Trigger templates have no filter, so nothing is written; every other template is cast to
		// ReportSettings below.
		if (og instanceof TriggerReportTemplate) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "report.filter"));
		sb.append("</b>");
		sb.append("<br>");
		String filterByText = com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "filter.by");
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(filterByText);
		sb.append("&nbsp;");
		sb.append(((ReportSettings) og).getFilterName());

		if (((ReportSettings) og).isHighlight()) {
			sb.append("<br>");
			sb.append(tab); // tab
			sb.append(tab);
			sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "report.data.highlight"));
			sb.append(":");
			sb.append(FilterCombo.GetText(((ReportSettings) og).getHighlightFilter()));
		}
		sb.append("</div>");
		return sb.toString();
	}

	// sort
	private static String buildSortSection(AbstractReportTemplate og, String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "sort.ref.tip"));
		sb.append("</b>");
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "se.title") + ":");
		sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, ((ReportSettings) og).getSeSortName()));
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "query.title") + ":");
		sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, ((ReportSettings) og).getQuerySortName()));
		sb.append("<br>");
		int ogType = ((ReportSettings) og).getType();
		// The URL sort is shown only for types other than 0, 1 and 6.
		if (ogType != 0 && ogType != 1 && ogType != 6) {
			sb.append(tab); // tab
			sb.append(tab);
			sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "url.title") + ":");
			sb.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, ((ReportSettings) og).getUrlSortName()));
			sb.append("<br>");
		}
		sb.append("</div>");

		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "order.by"));
		sb.append("</b>");
		sb.append("<br>");
		// The sort column name is used as a resource key, so it must exist in the bundle.
		String orderBy = com.evdevel.util.LocalizedStrings.format7(resourceBundle, ((ReportSettings) og).getSortColumnName());
		String orderByText = orderBy;
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(orderByText);
		sb.append("<br>");
		sb.append("</div>");
		return sb.toString();
	}

	// Selected columns for current rank report
	private static String buildCurrentRankColumnsSection(AbstractReportTemplate og, String tab) {
		StringBuffer sb = new StringBuffer();
		if (((ReportSettings) og).isColumnSelectionEnabled()) {
			sb.append("<div>");
			sb.append(tab);
			sb.append("<b>");
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(),
					"currentrank.selectcolumns.check"));
			sb.append("</b>");
			sb.append(" :");

			if (((ReportSettings) og).isShowAllColumns()) {
				sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "yes"));
			} else {
				sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "no"));
				int[] indexes = ((ReportSettings) og).getSelectedColumns();
				for (int i = 0; i < indexes.length; i++) {
					// Columns with no header are left out instead of printed as empty lines.
					String text = getColumnHeader(indexes[i], (ReportSettings) og);
					if (text != null) {
						sb.append("<br>");
						sb.append(tab); // tab
						sb.append(tab);
						sb.append(toHtml(text));
					}
				}
			}
			sb.append("</div>");
		}
		return sb.toString();
	}

	// Legend
	private static String buildLegendSection(AbstractReportTemplate og, String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(
				com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "show.legend") + ": ");
		sb.append("</b>");
		sb.append(
				com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), og.isShowLegend() ? "yes" : "no"));
		sb.append("</div>");
		// The per-page legend option is shown only when the extension is 0.
		if (((ReportSettings) og).getExtension() == 0) {
			sb.append("<div>");
			sb.append(tab);
			sb.append("<b>");
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "show.legend")
					+ " " + com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "show.legend.each.page")
					+ ": ");
			sb.append("</b>");
			sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(),
					og.isShowLegendOnEachPage() ? "yes" : "no"));
			sb.append("</div>");
		}
		return sb.toString();
	}

	// Colors
	private static String buildReportColorSection(AbstractReportTemplate og, String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "pref.tab.reportcolor")
				+ ": ");
		sb.append("</b>");
		sb.append(
				com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), og.isColor() ? "yes" : "no"));
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * Holds a run of rank data with its offset and, when the second constructor is used, an
	 * average; avg stays null with the first constructor.
	 */
	public static class RankSlice {
		public RankSlice(RankData[] rankData, int offset) {
			super();
			this.rankData = rankData;
			this.offset = offset;
		}

		public RankSlice(RankData[] rankData, Integer avg, int offset) {
			super();
			this.rankData = rankData;
			this.offset = offset;
			this.avg = avg;
		}

		public int offset;
		public RankData[] rankData;
		public Integer avg;
	}

}
