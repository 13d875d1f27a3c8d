/*
 * Writes a keyword-ranking report as XML: one file through the main writer and, for e-mailed
 * reports built from a template file, a second copy through an extended writer whose image
 * references use embedded-image ids instead of relative paths. The expected call order is
 * AddHeader, then addChart once per search engine and query pair, then AddFooter and Close. Each
 * entry becomes a group element with subgroup children, and the open group is tracked in
 * currentGroup so that later entries know when to close it and open a new one. When both writers
 * are in use, every entry is written to the main writer first and then to the extended one, and
 * only the second pass updates currentGroup.
 */
package com.evdevel.awebrank.reports.export;

import com.evdevel.awebrank.db.PageRank;
import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Implements the report-writer callbacks by printing XML text directly. The output is well-formed
 * only if the callbacks come in the order header, entries, footer.
 */
public class XmlReportWriter extends AbstractReportWriter {

	/**
	 * Opens the main output file straight away, so a failure in preparing or opening it surfaces
	 * as an exception from the constructor. The extended writer is created here too when it is
	 * needed, so both writers exist before the first write.
	 */
	XmlReportWriter(TopSitesReport2 report) throws Exception {
		this.report = report;
		final ReportTemplate config = getConfig();
		final File file = report.prepareOutputFile();
		final String charsetName = ReportUtils.getReportCharset(config.getExtension());
		writer = ReportUtils.openReportWriter(file, config);
		// The second copy is produced only for an e-mailed, unzipped report that uses a template
		// file; every later write checks this flag before touching extendedWriter.
		hasExtendedWriter = config.isEmail() && !config.isZip() && config.isTemplateFileUsed();
		if (hasExtendedWriter) {
			// Appends "e" before the .xml suffix. For example, report.html becomes reporte.xml.
			// The file is removed when the JVM exits.
			String extendedOutputFileName = ReportUtils.getSecondaryXmlPath(config);
			// The extended file uses the charset derived from the report extension, while the main
			// writer gets its encoding from openReportWriter.
			extendedWriter = new PrintWriter(
					new BufferedWriter(new OutputStreamWriter(new FileOutputStream(extendedOutputFileName), charsetName)));
			new File(extendedOutputFileName).deleteOnExit();
		}
		// For e-mailed reports the shared caches and image cache are cleared before any content is
		// written, so embedded images are collected for this report alone.
		if (config.isEmail()) {
			ReportUtils.clearCaches();
			ReportUtils.clearImageCache();
		}
	}

	/**
	 * Resolves the engine's sub-name from its registry key and the query from the template, then
	 * hands the entry to the grouping-specific writer.
	 */
	@Override
	public void addChart(Integer searchEngineKey, Integer queryKey, AbstractList cellList, JFreeChart chart) {
		writeEntry(SearchEngineRegistry.getInstance().getSubEngineName(searchEngineKey), getConfig().getQuery(queryKey), cellList,
				chart);
	}

	/**
	 * Writes an identical header to both outputs, except that image references differ per writer
	 * inside writeHeader.
	 */
	public void AddHeader() {
		writeHeader(writer);
		if (hasExtendedWriter) {
			writeHeader(extendedWriter);
		}
	}

	/**
	 * Prints the same precomputed no-data XML to both writers.
	 */
	public void AddNoDataMessage() {
		final String noDataMessage = ReportUtils.noDataMessageXml(getConfig());
		writer.println(noDataMessage);
		if (hasExtendedWriter) {
			extendedWriter.println(noDataMessage);
		}
	}

	/**
	 * Closes any open group, then ends the document. When the report is saved without a prompt,
	 * the work is delegated to ReportUtils.addNoDataMessage, which receives this writer, and the
	 * main writer's closing group tag is not printed here. The extended writer closes its group
	 * whenever currentGroup is set, and its footer comes from the same template call.
	 */
	public void AddFooter() {
		if (report.isSaveWithoutPrompt()) {
			ReportUtils.addNoDataMessage(this);
		} else if (currentGroup != null) {
			writer.println("	</group>");
		}

		ReportUtils.writeReportFooter(writer, getConfig());
		writer.println("</report>");
		if (hasExtendedWriter) {
			if (currentGroup != null) {
				extendedWriter.println("	</group>");
			}

			ReportUtils.writeReportFooter(extendedWriter, getConfig());
			extendedWriter.println("</report>");
		}
	}

	/**
	 * Closes the main writer and, if one was opened, the extended writer, which flushes their
	 * buffered output to disk.
	 */
	public void Close() {
		writer.close();
		if (extendedWriter != null) {
			extendedWriter.close();
		}
	}

	private ReportTemplate getConfig() {
		return (ReportTemplate) report.getReportSettings();
	}

	private Project getProject() {
		return (Project) report.getProject();
	}

	/**
	 * A grouping value of 0 groups by search engine, with one subgroup per query. Any other value
	 * groups by query, with one subgroup per engine.
	 */
	private void writeEntry(String searchEngineName, Query query, AbstractList cellList, JFreeChart chart) {
		if (getConfig().getGrouping() == 0) {
			writeEntryToAll(searchEngineName, query, cellList, chart);
		} else {
			writeSimpleEntryToAll(searchEngineName, query, cellList, chart);
		}
	}

	/**
	 * Writes one engine-grouped entry to a single writer. A new group element is opened when the
	 * engine changes, and each query becomes a subgroup holding its key URL, chart, competition
	 * value and items. An entry that has neither cells nor a chart writes nothing, except that it
	 * still closes a group it has displaced.
	 */
	private void writeGroupEntry(PrintWriter printWriter, String sub_engine_name, Query query, AbstractList cellList,
								 JFreeChart chart) {
		final boolean hasCellList = cellList != null && cellList.size() != 0;
		// With no data and no open group there is nothing to close, so the call leaves
		// currentGroup unchanged.
		if (!hasCellList && chart == null && currentGroup == null) {
			return;
		}
		final ReportTemplate currentConfig = getConfig();

		final SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
		final String searchEngineDescription = registry.getDisplayName(sub_engine_name);
		final String queryDescription = Application.GetQueryPrintableDisplay(query);
		// For example, if currentGroup is "a" and the entry is for engine "b", the group for "a"
		// is closed here before the group for "b" is opened.
		if (isNewGroup(sub_engine_name, queryDescription)) {
			if (currentGroup != null) {
				printWriter.println("	</group>");
			}

			// An empty entry for a new engine closes the previous group but opens no new one.
			// currentGroup is then cleared so that the footer will not close the group a second
			// time.
			if (!hasCellList && chart == null) {
				// only the last writer that receives the entry clears the group
				if (!printWriter.equals(writer) || !hasExtendedWriter) {
					currentGroup = null;
				}
				return;
			}

			printWriter.println("	<group>");
			printWriter.println("		<name>" + TextEscaper.escapeXml(searchEngineDescription) + "</name>");
			// only the last writer that receives the group records it
			if (!printWriter.equals(writer) && hasExtendedWriter) {
				currentGroup = sub_engine_name;
			} else {
				if (!hasExtendedWriter) {
					currentGroup = sub_engine_name;
				}
			}
			// The main file links the engine icon by its image path, while the extended copy
			// refers to it by the id of an embedded image.
			if (printWriter.equals(writer)) {
				printWriter.println(
						"		<seimagepath>" + ReportUtils.getImagePath(currentConfig, sub_engine_name.hashCode()) + "</seimagepath>");
			} else {
				ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(sub_engine_name);
				printWriter.println(
						"		<seimagepath>" + ReportUtils.getEngineImageCid(engine, currentConfig, sub_engine_name.hashCode()) + "</seimagepath>");
			}
		}
		// Reached when an empty entry belongs to the group that is already open: nothing is added
		// and the group stays open.
		if (!hasCellList && chart == null) {
			return;
		}
		printWriter.println("		<subgroup>");
		printWriter.println("			<name>" + TextEscaper.escapeXml(Application.GetQueryPrintableDisplay(query)) + "</name>");
		if (currentConfig.isColor()) {
			printWriter.println("			<color>#" + ReportUtils.toHexString(ReportUtils.getQueryColor(currentConfig, query)) + "</color>");
		}

		// The query is copied before its URL is built, and page 0 is requested. Any failure is
		// logged and only the sekeyurl element is left out.
		try {
			final ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(sub_engine_name);
			URL send = null;
			if (engine instanceof ISearchEngine4) {
				ISearchEngine4 newEngine = (ISearchEngine4) engine;
				send = newEngine.GetQueryURL1(new Query(query), 0, sub_engine_name);
			} else {
				send = engine.GetQueryURL(new Query(query), 0, sub_engine_name);
			}
			printWriter.println("			<sekeyurl>" + TextEscaper.escapeUrl(send.toString()) + "</sekeyurl>");
		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		// Charts that are absent or empty produce no image. If saving the PNG fails, the error is
		// logged with a localized message and the subgroup is written without a chart path.
		if (chart != null && !ReportUtils.isChartEmpty(chart)) {
			try {
				final String chart_name = saveChartImage(chart, sub_engine_name, query.GetName());
				if (printWriter.equals(writer)) {
					printWriter.println("			<chartimagepath>" + chart_name + "</chartimagepath>");
				} else {
					printWriter.println("			<chartimagepath>" + ReportUtils.addEmbeddedImageRef(chart_name) + "</chartimagepath>");
				}
			} catch (IOException e) {
				final String message = LocalizedStrings.format(resources, "html.chart.error", searchEngineDescription,
						query, currentConfig.getOutputFilePath());
				AbstractApplication.log(Level.INFO, message, e);
			}
		}
		// Any exception here, including a null competition value, only drops the competition
		// element.
		try {
			if (currentConfig.isNoResults()) {
				final Long competitionValue = currentConfig.getCompetition(sub_engine_name.hashCode(), query.GetID());
				printWriter.println("			<competition>" + competitionValue.toString() + "</competition>");
			}
		} catch (Exception e) {
		}
		if (hasCellList) {
			writeItems(printWriter, cellList);
		}
		printWriter.println("		</subgroup>");
	}

	/**
	 * The main writer goes first so that the extended writer's pass is the one that updates
	 * currentGroup. Both passes therefore see the same previous group.
	 */
	private void writeEntryToAll(String sub_engine_name, Query query, AbstractList cellList, JFreeChart chart) {
		writeGroupEntry(writer, sub_engine_name, query, cellList, chart);
		if (hasExtendedWriter) {
			writeGroupEntry(extendedWriter, sub_engine_name, query, cellList, chart);
		}
	}

	/**
	 * Compares the open group with the key for the active grouping: the engine sub-name when
	 * grouping is 0, otherwise the query's display text. With no open group, every entry starts a
	 * new one.
	 */
	private boolean isNewGroup(String sub_engine_name, String queryDisplayName) {
		if (currentGroup == null) {
			return true;
		}
		if (getConfig().getGrouping() == 0) {
			return !currentGroup.equals(sub_engine_name);
		}
		return !currentGroup.equals(queryDisplayName);
	}

	/**
	 * Saves the chart as a PNG, with size taken from the report preferences, in the images
	 * directory, creating that directory if needed. It returns a path relative to the directory's
	 * parent. For example, an images path ending in "imgs" and a suffix "se1" give "imgs/se1-<md5
	 * of query>.png".
	 */
	private String saveChartImage(JFreeChart chart, String suffix, String query) throws IOException {
		final String chart_name = suffix + "-" + AbstractApplication.getStringMD5(query) + ".png";
		final String imgPath = getConfig().getImagesPath();
		final File chartsDir = new File(imgPath);
		chartsDir.mkdirs();
		ChartUtilities.saveChartAsPNG(new File(imgPath + File.separator + chart_name), chart,
				ReportPreferencesPanel.getChartHtmlWidth(),
				ReportPreferencesPanel.getChartHtmlHeight());
		// use relative path of the image
		return imgPath.substring(imgPath.lastIndexOf(File.separator) + 1, imgPath.length()) + "/" + chart_name;
	}

	/**
	 * Writes one query-grouped entry. The group carries the query name, its colour and the
	 * competition value, and each engine becomes a subgroup with its key URL, icon, chart and
	 * items. Unlike writeGroupEntry, an entry without data still opens a group and writes a
	 * subgroup whenever some group is already open.
	 */
	private void writeSimpleEntry(PrintWriter printWriter, String se_name, Query query, AbstractList cellList, JFreeChart chart) {
		final boolean hasCellList = cellList != null && cellList.size() != 0;
		if (!hasCellList && chart == null && currentGroup == null) {
			return;
		}
		final SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
		final String searchEngineDescription = registry.getDisplayName(se_name);
		final ReportTemplate currentConfig = getConfig();

		final String queryDisplayName = Application.GetQueryPrintableDisplay(query);
		// A change of query closes the previous group. The new group is always opened here, even
		// for an entry without data.
		if (isNewGroup(se_name, queryDisplayName)) {
			if (currentGroup != null) {
				printWriter.println("	</group>");
			}

			printWriter.println("	<group>");
			printWriter.println("		<name>" + TextEscaper.escapeXml(Application.GetQueryPrintableDisplay(query)) + "</name>");
			// only the last writer that receives the group records it
			if (!printWriter.equals(writer) && hasExtendedWriter) {
				currentGroup = Application.GetQueryPrintableDisplay(query);
			} else {
				if (!hasExtendedWriter) {
					currentGroup = Application.GetQueryPrintableDisplay(query);
				}
			}
			if (currentConfig.isColor()) {
				printWriter.println("		<color>#" + ReportUtils.toHexString(ReportUtils.getQueryColor(getConfig(), query)) + "</color>");
			}
			// Competition sits at group level here, taken from the first engine in the group. A
			// failure only omits the element.
			try {
				if (currentConfig.isNoResults()) {
					final Long competitionValue = getConfig().getCompetition(se_name.hashCode(), query.GetID());

					printWriter.println("			<competition>" + competitionValue.toString() + "</competition>");
				}
			} catch (Exception e) {
			}
		}
		printWriter.println("		<subgroup>");
		printWriter.println("			<name>" + TextEscaper.escapeXml(searchEngineDescription) + "</name>");

		// The icon path is written inside the same try block as the URL, so a failure while
		// building the URL drops both elements.
		try {
			ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(se_name);
			URL send = null;
			if (engine instanceof ISearchEngine4) {
				ISearchEngine4 newEngine = (ISearchEngine4) engine;
				send = newEngine.GetQueryURL1(new Query(query), 0, se_name);
			} else {
				send = engine.GetQueryURL(new Query(query), 0, se_name);
			}
			printWriter.println("			<sekeyurl>" + TextEscaper.escapeUrl(send.toString()) + "</sekeyurl>");
			if (printWriter.equals(writer)) {
				printWriter.println(
						"			<seimagepath>" + ReportUtils.getImagePath(currentConfig, se_name.hashCode()) + "</seimagepath>");
			} else {
				engine = SearchEngineRegistry.getInstance().getEngineBySubName(se_name);
				printWriter.println(
						"		<seimagepath>" + ReportUtils.getEngineImageCid(engine, currentConfig, se_name.hashCode()) + "</seimagepath>");
			}

		} catch (MalformedURLException e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		// The chart file name is keyed on the engine and the query name, so the same pair
		// overwrites the same PNG on a rerun.
		if (chart != null && !ReportUtils.isChartEmpty(chart)) {
			try {
				final String chart_name = saveChartImage(chart, se_name, query.GetName());
				if (printWriter.equals(writer)) {
					printWriter.println("			<chartimagepath>" + chart_name + "</chartimagepath>");
				} else {
					printWriter.println("			<chartimagepath>" + ReportUtils.addEmbeddedImageRef(chart_name) + "</chartimagepath>");
				}
			} catch (IOException e) {
				final String message = LocalizedStrings.format(resources, "html.chart.error", searchEngineDescription,
						query, currentConfig.getOutputFilePath());
				AbstractApplication.log(Level.INFO, message, e);
			}
		}
		// A null or empty list only gives an empty subgroup, and the early return above only
		// catches a null list when no group is open.
		if (cellList != null) {
			writeItems(printWriter, cellList);
		}
		printWriter.println("		</subgroup>");
	}

	/**
	 * Calls the writers in the same order as writeEntryToAll, for the same reason: the extended
	 * writer is the last pass and the one that records currentGroup.
	 */
	private void writeSimpleEntryToAll(String se_name, Query query, AbstractList cellList, JFreeChart chart) {
		writeSimpleEntry(writer, se_name, query, cellList, chart);
		if (hasExtendedWriter) {
			writeSimpleEntry(extendedWriter, se_name, query, cellList, chart);
		}
	}

	/**
	 * Writes one item element per cell, in list order. Each item holds the highlight flag, the
	 * URL, an optional URL colour and the position, followed by one element for each selected
	 * column.
	 */
	private void writeItems(PrintWriter printWriter, AbstractList cellList) {
		final ReportTemplate currentConfig = getConfig();
		for (final Iterator iterator = cellList.iterator(); iterator.hasNext();) {
			final CellData cellData = (CellData) iterator.next();
			final String urlString = cellData.mURL;
			printWriter.println("			<item>");
			printWriter.println("				<highlight>" + ReportUtils.isHighlighted(cellData, currentConfig) + "</highlight>");
			printWriter.println("				<url>" + TextEscaper.escapeUrl(urlString) + "</url>");
			if (getConfig().isColor()) {
				printWriter.println("				<urlcolor>#" + ReportUtils.toHexString(cellData.GetURLColor()) + "</urlcolor>");
			}
			// Positions are stored zero-based, so a stored position of 0 is printed as 1.
			printWriter.println("				<pos>" + String.valueOf(cellData.mPosition + 1) + "</pos>");

			// Column ids are emitted in the template's selected order. Ids 1, 2, 5 and 6 map to
			// rank values with type indexes 0 to 3, id 0 adds the previous position, and any other
			// id writes nothing.
			final int inStat[] = currentConfig.getSelectedColumns();
			if (inStat != null && inStat.length > 0) {
				for (int i = 0; i < inStat.length; i++) {
					switch (inStat[i]) {
					case 1: {
						final PageRank tagPr = cellData.GetGooglePageRank();
						final String strGooglePr = ReportUtils.toXmlRank(tagPr, "				", 0);
						printWriter.println(strGooglePr);
						break;
					}
					case 2: {
						final PageRank tagPr = cellData.GetAlexaPageRank();
						final String strAlexaPr = ReportUtils.toXmlRank(tagPr, "				", 1);
						printWriter.println(strAlexaPr);
						break;
					}
					case 5: {
						final PageRank mozPr = cellData.GetMozPageRank();
						final String strMozPr = ReportUtils.toXmlRank(mozPr, "				", 2);
						printWriter.println(strMozPr);
						break;
					}
					case 6: {
						final PageRank mozPr = cellData.GetDomainMozRank();
						final String strDomainMozPr = ReportUtils.toXmlRank(mozPr, "				", 3);
						printWriter.println(strDomainMozPr);
						break;
					}
					// Like the current position, the previous position is shifted by one, so a
					// stored value of 4 prints as 5.
					case 0: {
						printWriter.println("				<previousposition>" + String.valueOf(cellData.mPrevPosition + 1)
								+ "</previousposition>");
						break;
					}
					default:
						break;
					}
				}
			}
			printWriter.println("			</item>");
		}
	}

	/**
	 * Writes the document header and the reportlocaldata block, which holds the legend, the column
	 * labels in the same order as writeItems, the navigation and filter texts and the legend
	 * icons. It then writes reportheader with company details, title, project and dates. Labels
	 * come from the resource bundle and are XML-escaped.
	 */
	private void writeHeader(PrintWriter printWriter) {
		final ReportTemplate currentConfig = getConfig();
		printWriter.println(ReportUtils.buildReportXmlHeader(currentConfig));
		printWriter.println("	<reportlocaldata>");
		if (getConfig().isComparisonEnabled() && getConfig().isComparisonEnabled()) {
			ReportUtils.writeLegend(printWriter, currentConfig);
		}

		printWriter.println("		<itemheader>");
		printWriter.println("			<position>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "cr.pos")) + "</position>");
		printWriter.println("			<url>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "cr.url")) + "</url>");
		final int inStat[] = currentConfig.getSelectedColumns();
		if (inStat != null && inStat.length > 0) {
			for (int i = 0; i < inStat.length; i++) {
				final int columnId = inStat[i];
				switch (columnId) {
				case 1:
					final String googlePRText = TextEscaper.escapeXml(ReportUtils.getColumnHeader(columnId, currentConfig));
					printWriter.println("			<googleranktext>" + googlePRText + "</googleranktext>");
					break;
				case 2:
					final String alexaPRText = TextEscaper.escapeXml(ReportUtils.getColumnHeader(columnId, currentConfig));
					printWriter.println("			<alexaranktext>" + alexaPRText + "</alexaranktext>");
					break;
				case 5:
					final String mozPRText = TextEscaper.escapeXml(ReportUtils.getColumnHeader(columnId, currentConfig));
					printWriter.println("			<mozranktext>" + mozPRText + "</mozranktext>");
					break;
				case 6:
					final String domainMozPRText = TextEscaper.escapeXml(ReportUtils.getColumnHeader(columnId, currentConfig));
					printWriter.println("			<domainmozranktext>" + domainMozPRText + "</domainmozranktext>");
					break;
				case 0:
					printWriter.println("			<previous>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "cr.lpos")) + "</previous>");
					printWriter
							.println("			<change>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "cr.changes")) + "</change>");
					break;
				default:
					break;
				}
			}
		}
		printWriter.println("		</itemheader>");
		printWriter.println("		<top>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "report.gotop")) + "</top>");
		// The back-to-top icon, like the other images, is a URL in the main file and an
		// embedded-image id in the extended copy.
		if (printWriter.equals(writer)) {
			printWriter.println("		<topicon>" + ReportUtils.getToTopImageUrl(currentConfig) + "</topicon>");
		} else {
			printWriter.println("		<topicon>" + ReportUtils.getToTopImageCid(currentConfig) + "</topicon>");
		}

		// When alternate row colouring is switched off, white is written, so the element is
		// present in every report.
		Color alternatePanelcolor = ReportPreferencesPanel.getAlternateColor();
		if (!ReportPreferencesPanel.isUseReportAlternateColor()) {
			alternatePanelcolor = Color.WHITE;
		}
		printWriter.println("		<alternate_color>#" + ReportUtils.toHexString(alternatePanelcolor) + "</alternate_color>");
		printWriter.println("		<filter>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "filter.label")) + "</filter>");
		printWriter.println("		<searchEngines_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "se.title")) + ":</searchEngines_text>");
		printWriter.println("		<keywords_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "query.title")) + ":</keywords_text>");
		printWriter.println("		<urls_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "url.title")) + ":</urls_text>");

		final boolean compEnabled = currentConfig.isComparisonEnabled();
		if (compEnabled) {
			printWriter.println("		<comparetotext>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "compare.to")) + "</comparetotext>");
		}

		printWriter.println("		<legendicons>");
		// The legend icons are printed as a prebuilt XML fragment without a trailing newline:
		// links for the main file, embedded-image entries built from the images path for the
		// extended copy.
		if (printWriter.equals(writer)) {
			printWriter.print(ReportUtils.buildImageLinksXml(currentConfig));
		} else {
			printWriter.print(ReportUtils.buildCidImageXml(currentConfig.getImagesPath(), currentConfig));
		}
		printWriter.println("		</legendicons>");
		printWriter.println("	</reportlocaldata>");

		printWriter.println("	<reportheader>");
		// The boolean selects the embedded-image form of the company details for the extended
		// copy.
		if (printWriter.equals(writer)) {
			ReportUtils.writeCompanyDetails(printWriter, currentConfig, false);
		} else {
			ReportUtils.writeCompanyDetails(printWriter, currentConfig, true);
		}

		// Title and project name are escaped for XML like the other text.
		printWriter.println("		<title>" + TextEscaper.escapeXml(currentConfig.getTitle()) + "</title>");
		printWriter.println("		<project>" + TextEscaper.escapeXml(getProject().getName()) + "</project>");
		// The report date is stored as a Julian day number and converted to a Gregorian date
		// before being formatted.
		final String date = Application.GetDateFormatter().formatWithDateFormat(new JulianDay(currentConfig.getDateId()).GetGregorianDate());
		printWriter.println("		<date>" + date + "</date>");
		if (compEnabled) {
			// A comparison day of 0 or less means there is no earlier report, and the literal text
			// "None" is written instead of a date.
			final int julianDay_comparedTo = currentConfig.getPrevDayRef();
			final String previousdate = (julianDay_comparedTo > 0)
					? Application.GetDateFormatter().formatWithDateFormat(new JulianDay(julianDay_comparedTo).GetGregorianDate())
							: "None";
					printWriter.println("		<previousdate>" + previousdate + "</previousdate>");
		}
		printWriter.println("	</reportheader>");
	}

	/**
	 * Key of the group element that is currently open: the engine sub-name when grouping is 0,
	 * otherwise the query's display text. A null value means no group is open.
	 */
	private String currentGroup;
	/**
	 * Main output, always open between the constructor and Close.
	 */
	private PrintWriter writer;
	/**
	 * Second output, opened only when hasExtendedWriter is true; otherwise it stays null.
	 */
	private PrintWriter extendedWriter;
	/**
	 * Set once in the constructor; every write method checks it before using extendedWriter.
	 */
	private boolean hasExtendedWriter;
	private ResourceBundle resources = Application.getResourceBundle();
	private TopSitesReport2 report;
}
