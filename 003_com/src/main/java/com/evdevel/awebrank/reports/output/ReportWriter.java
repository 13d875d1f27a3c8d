/*
 * Turns ranking results into an XML report of search positions over time, grouped either by page
 * or by query, with one subgroup and one table of items for each page and query pair. Every
 * section is written to a main writer and, in e-mail mode, again to a secondary XML writer that
 * uses embedded image references instead of file paths. The expected call order is the
 * constructor, setRows, AddHeader, addChart once per page and query, AddFooter, then Close. Both
 * writers share currentGroup, which tracks the open group so a group is closed only when the next
 * section belongs to a different one.
 */
package com.evdevel.awebrank.reports.output;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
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
import java.net.URL;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class ReportWriter extends AbstractReportWriter implements RowsReceiver {
	/**
	 * Supplies the report settings, the project, the output file and the save-without-prompt flag
	 * used by the footer.
	 */
	private SearchEngineRankTimeReport context;
	private ResourceBundle resources = Application.getResourceBundle();
	private PrintWriter mainWriter;
	/**
	 * Created only in e-mail mode and stays null otherwise, which is why Close checks it.
	 */
	private PrintWriter xmlWriter;
	private boolean groupByPage;
	/**
	 * Name of the open group, which is the page name or the query display text depending on
	 * groupByPage; null means no group is open.
	 */
	private String currentGroup;
	private boolean xmlEnabled;
	/**
	 * Dates, as JulianDay values, that become the column headers of every item table; writeItems
	 * iterates this, so setRows must run before the first addChart that carries positions.
	 */
	private Vector columns;

	ReportWriter(SearchEngineRankTimeReport context) throws Exception {
		this(context, false);
	}

	/**
	 * The charset for the secondary writer is taken from the template extension, and the main
	 * writer is opened before the secondary one.
	 */
	ReportWriter(SearchEngineRankTimeReport context, boolean emailMode)
			throws Exception {
		this.context = context;
		ReportTemplate report_settings = getReport();
		File file = this.context.prepareOutputFile();
		String sCharSet = ReportUtils.getReportCharset(report_settings
				.getExtension());
		mainWriter = ReportUtils.openReportWriter(file, report_settings);

		this.xmlEnabled = emailMode;
		if (xmlEnabled) {
			// For example, with a template in use, "report.html" becomes "reporte.xml".
			String xml_file_path = ReportUtils.getSecondaryXmlPath(report_settings);
			xmlWriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(xml_file_path), sCharSet)));
			// The secondary XML file is removed when the JVM exits.
			new File(xml_file_path).deleteOnExit();
		}

		if (report_settings.isEmail()) {
			ReportUtils.clearCaches();
			ReportUtils.clearImageCache();
		}

		// grouping mode 0 groups the report by page
		groupByPage = report_settings.getGrouping() == 0;
	}

	/**
	 * Resolves the query id and domain id through the template, then hands the data to whichever
	 * grouping the constructor chose, so one call emits at most one subgroup per writer.
	 */
	@Override
	public void addChart(Integer query_id, Integer domain_id,
			AbstractList positionList, JFreeChart chart) {

		ReportTemplate report_settings = getReport();

		Query query = report_settings.getQuery(query_id.intValue());
		DomainPage page;
		page = report_settings.getDomainPage(domain_id);

		if (groupByPage)
			writeGroupsByPage(page, query, positionList, chart);
		else
			writeGroupsByQuery(page, query, positionList, chart);
	}

	/**
	 * Writes the same header to both writers, adapting image references to each.
	 */
	public void AddHeader() {
		writeReportHeader(mainWriter);
		if (xmlEnabled)
			writeReportHeader(xmlWriter);
	}

	/**
	 * Closes any open group on each writer before the message and then clears currentGroup, so the
	 * footer will not close a group a second time.
	 */
	public void AddNoDataMessage() {
		String msg = ReportUtils.noDataMessageXml(getReport());

		if (currentGroup != null)
			mainWriter.println("\t</group>");
		mainWriter.println(msg);
		if (xmlEnabled) {
			if (currentGroup != null)
				xmlWriter.println("\t</group>");
			xmlWriter.println(msg);
		}

		currentGroup = null;

	}

	/**
	 * With save-without-prompt set, the report header element is closed here and the no-data path
	 * is taken; otherwise only a still-open group is closed before the shared footer and the
	 * closing report tag.
	 */
	private void writeFooter(PrintWriter writer) {
		// add the no data message if no data was entered in either xml
		if (context.isSaveWithoutPrompt()) {
			writer.println("\t</reportheader>");
			ReportUtils.addNoDataMessage(this);
		}
		// or close the last gropup if we have data
		else if (currentGroup != null)
			writer.println("\t</group>");

		ReportUtils.writeReportFooter(writer, getReport());
		writer.println("</report>");
	}

	/**
	 * writeFooter reads currentGroup without clearing it, so both writers close the same open
	 * group.
	 */
	public void AddFooter() {
		writeFooter(mainWriter);
		if (xmlEnabled)
			writeFooter(xmlWriter);
	}

	/**
	 * Closing each PrintWriter flushes its buffered output to the file, so nothing written after
	 * AddFooter is saved unless Close follows.
	 */
	public void Close() {
		mainWriter.close();
		if (xmlWriter != null)
			xmlWriter.close();
	}

	/**
	 * @return Returns the report.
	 */
	private ReportTemplate getReport() {
		return (ReportTemplate) context.getReportSettings();
	}

	/**
	 * @return Returns the project.
	 */
	private Project getProject() {
		return (Project) context.getProject();
	}

	/**
	 * Emits one subgroup for a query inside the group of its page, opening a new page group
	 * whenever the page differs from currentGroup.
	 */
	private void writeGroupByPage(PrintWriter writer, DomainPage page,
			Query query, AbstractList positionList, JFreeChart chart) {

		String sPageName = null;
		if (page != null)
			sPageName = page.toString();
		else
			sPageName = "";
		// An empty or null list with no chart and no open group produces no output at all.
		boolean bPositionListEmpty = (positionList == null || positionList
				.size() == 0);
		if (bPositionListEmpty && chart == null && currentGroup == null)
			return;

		ReportTemplate report_settings = getReport();

		if (isNewGroup(sPageName, Application.GetQueryPrintableDisplay(query))) {
			if (currentGroup != null) {
				writer.println("\t</group>");
			}

			// The previous group is closed but there is nothing to put in a new one, so no group
			// is opened. currentGroup is reset so the next section starts a fresh group; in e-mail
			// mode only on the xml pass, so that pass closes the group too.
			if (bPositionListEmpty && chart == null) {
				if (!writer.equals(mainWriter) || !xmlEnabled)
					currentGroup = null;
				return;
			}

			writer.println("\t<group>");
			writer.println("\t\t<name>" + TextEscaper.escapeUrl(sPageName)
					+ "</name>");
			// In e-mail mode only the second pass, on the XML writer, records the group, so both
			// passes see the same old value; with pages A then B, the main pass sees A, closes it
			// and opens B, and the XML pass still sees A and does the same before storing B.
			if (!writer.equals(mainWriter) && xmlEnabled)
				currentGroup = sPageName;
			else if (!xmlEnabled)
				currentGroup = sPageName;

			if (report_settings.isColor())
				writer.println("\t\t<color>#"
						+ ReportUtils.toHexString(ReportUtils.getPageColor(
								report_settings, page)) + "</color>");
			writer.println("\t\t<url>" + TextEscaper.escapeUrl(sPageName)
					+ "</url>");
		}

		// check again, if finding a change in page no other line were written
		if (bPositionListEmpty && chart == null)
			return;

		// Within a page group, each subgroup is named after the query.
		writer.println("\t\t<subgroup>");
		writer
				.println("\t\t\t<name>"
						+ TextEscaper.escapeXml(Application
								.GetQueryPrintableDisplay(query)) + "</name>");

		if (report_settings.isColor())
			writer.println("\t\t\t<color>#"
					+ ReportUtils.toHexString(ReportUtils.getQueryColor(
							report_settings, query)) + "</color>");

		// Empty charts are skipped; the image file name is built from the MD5 of the query name
		// and the page name.
		if (chart != null && !ReportUtils.isChartEmpty(chart)) {
			try {
				// write the chart image
				String sFilePath = ReportUtils.saveChartAsPng(chart,
						AbstractApplication.getStringMD5(query.GetName()),
						sPageName, report_settings.getTemplateFilePath());

				// The main output points at the saved PNG path, while the secondary output points
				// at an embedded image reference built from that path.
				if (writer.equals(mainWriter))
					writer.println("\t\t\t<chartimagepath>" + sFilePath
							+ "</chartimagepath>");
				else
					writer.println("\t\t\t<chartimagepath>"
							+ ReportUtils.addEmbeddedImageRef(sFilePath)
							+ "</chartimagepath>");
			} catch (IOException exc) {
				// A failed image save is logged, and the subgroup still gets its items and its
				// closing tag.
				String message = LocalizedStrings.format(resources,
						"html.chart.error", sPageName, query, report_settings
								.getOutputFilePath());
				AbstractApplication.log(Level.INFO, message, exc);

			}
		}

		if (!bPositionListEmpty)
			writeItems(writer, sPageName, query, positionList);
		writer.println("\t\t</subgroup>");
	}

	/**
	 * Main pass first, XML pass second, which the currentGroup update rule relies on.
	 */
	private void writeGroupsByQuery(DomainPage page, Query query,
			AbstractList positionList, JFreeChart chart) {
		writeGroupByQuery(mainWriter, page, query, positionList, chart);
		if (xmlEnabled)
			writeGroupByQuery(xmlWriter, page, query, positionList, chart);
	}

	/**
	 * Mirror of writeGroupByPage with roles swapped: the group is named and coloured after the
	 * query, and each subgroup after a page, with its URL.
	 */
	private void writeGroupByQuery(PrintWriter writer, DomainPage page,
			Query query, AbstractList positionList, JFreeChart chart) {
		String sPageName = null;
		if (page != null)
			sPageName = page.toString();
		else
			sPageName = "";

		boolean bPositionListEmpty = (positionList == null || positionList
				.size() == 0);
		if (bPositionListEmpty && chart == null && currentGroup == null)
			return;

		ReportTemplate report_settings = getReport();

		if (isNewGroup(sPageName, Application.GetQueryPrintableDisplay(query))) {

			if (currentGroup != null) {
				writer.println("\t</group>");
			}

			if (bPositionListEmpty && chart == null) {
				if (!writer.equals(mainWriter) || !xmlEnabled)
					currentGroup = null;
				return;
			}

			writer.println("\t<group>");
			writer
					.println("\t\t<name>"
							+ TextEscaper.escapeXml(Application
									.GetQueryPrintableDisplay(query))
							+ "</name>");
			// Same rule as the page grouping: only the second pass records the group in e-mail
			// mode.
			if (!writer.equals(mainWriter) && xmlEnabled)
				currentGroup = Application.GetQueryPrintableDisplay(query);
			else if (!xmlEnabled)
				currentGroup = Application.GetQueryPrintableDisplay(query);
			if (report_settings.isColor())
				writer
						.println("\t\t<color>#"
								+ ReportUtils.toHexString(ReportUtils
										.getQueryColor(report_settings, query))
								+ "</color>");
		}

		// check again, if finding a change in page no other line were written
		if (bPositionListEmpty && chart == null)
			return;

		writer.println("\t\t<subgroup>");
		writer.println("\t\t\t<name>" + TextEscaper.escapeUrl(sPageName)
				+ "</name>");

		if (report_settings.isColor())
			writer.println("\t\t\t<color>#"
					+ ReportUtils.toHexString(ReportUtils.getPageColor(
							report_settings, page)) + "</color>");

		writer.println("\t\t\t<url>" + TextEscaper.escapeUrl(sPageName)
				+ "</url>");

		if (chart != null && !ReportUtils.isChartEmpty(chart)) {
			try {
				// write the chart image
				String sFilePath = ReportUtils.saveChartAsPng(chart,
						AbstractApplication.getStringMD5(query.GetName()),
						sPageName, report_settings.getTemplateFilePath());

				if (writer.equals(mainWriter))
					writer.println("\t\t\t<chartimagepath>" + sFilePath
							+ "</chartimagepath>");
				else
					writer.println("\t\t\t<chartimagepath>"
							+ ReportUtils.addEmbeddedImageRef(sFilePath)
							+ "</chartimagepath>");

			} catch (IOException exc) {
				String message = LocalizedStrings.format(resources,
						"html.chart.error", query, sPageName, report_settings
								.getOutputFilePath());

				AbstractApplication.log(Level.INFO, message, exc);
				exc.printStackTrace();
			}
		}

		if (!bPositionListEmpty)
			writeItems(writer, sPageName, query, positionList);

		writer.println("\t\t</subgroup>");
	}

	private void writeGroupsByPage(DomainPage page, Query query,
			AbstractList positionList, JFreeChart chart) {
		writeGroupByPage(mainWriter, page, query, positionList, chart);
		if (xmlEnabled)
			writeGroupByPage(xmlWriter, page, query, positionList, chart);
	}

	/**
	 * With no open group the answer is always true; otherwise only the name for the active
	 * grouping mode is compared, so a change of query inside the same page group does not start a
	 * new group.
	 */
	private boolean isNewGroup(String page_name, String query_name) {
		if (currentGroup == null)
			return true;

		if (groupByPage)
			return !currentGroup.equals(page_name);

		return !currentGroup.equals(query_name);
	}

	/**
	 * Write searchengine - keyword / position combinations to the stream
	 * 
	 * @param page_name
	 * @param query
	 * @param multiValue
	 */
	private void writeItems(PrintWriter writer, String page_name, Query query,
			AbstractList multiValue) {
		// Writes the column headers once, then one item per row, each holding a search engine, an
		// optional competition count, an optional search URL, the page URL and one value per date.
		ReportTemplate report_settings = getReport();

		// write column headers
		writer.println("\t\t\t<itemheader>");
		writer.println("\t\t\t\t<searchengine>"
				+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
						"cr.se")) + "</searchengine>");
		writer.println("\t\t\t\t<url>"
				+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
						"cr.url")) + "</url>");

		writer.println("\t\t\t\t<columns>");
		// One column header per date, formatted with the application date formatter.
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			JulianDay jd = (JulianDay) iter.next();
			writer.println("\t\t\t\t<column>"
					+ AbstractApplication.GetDateFormatter().formatJulianDay(jd)
					+ "</column>");
		}

		writer.println("\t\t\t\t</columns>");
		writer.println("\t\t</itemheader>");
		SearchEngineRegistry seRegistry = SearchEngineRegistry.getInstance();
		// create rank by search engines, keywords and url

		for (Iterator iter = multiValue.iterator(); iter.hasNext();) {
			// rowIndex identifies the sub-engine of the row and is also the key for the
			// competition lookup.
			MultipleDateOutputPanel.MultipleDateRow multipleRow = (MultipleDateOutputPanel.MultipleDateRow) iter
					.next();

			// write an item xml

			// write the item header
			writer.println("\t\t\t<item>");

			// Only ampersands are escaped in the display name.
			String subname = seRegistry.getSubEngineName(multipleRow.rowIndex);
			String subdisplayname = SearchEngineRegistry.getInstance()
					.getDisplayName(subname);
			// A sub-engine with no registered engine has no display name and gets an empty element.
			writer.println("\t\t\t\t<searchengine>"
					+ (subdisplayname == null ? "" : subdisplayname.replaceAll("&", "&amp;"))
					+ "</searchengine>");

			try {
				// A missing competition value or any failure in the lookup leaves the element out
				// without logging.
				if (report_settings.isNoResults()) {
					Long competition = getReport().getCompetition(
							multipleRow.rowIndex, query.GetID());
					writer.println("\t\t\t\t<competition>"
							+ competition.toString() + "</competition>");
				}
			} catch (Exception exc) {
			}

			try {
				// check if search engine search query; a sub-engine with no registered engine
				// gets no sekeyurl, and the rest of its item is still written
				ISearchEngine engine = SearchEngineRegistry.getInstance()
						.getEngineBySubName(subname);

				if (engine != null) {
					URL searchEngineQuery = null;
					// Engines implementing ISearchEngine4 build the URL through GetQueryURL1;
					// others use GetQueryURL. Both receive a new Query built from the current one,
					// start index 0 and the sub-engine name.
					if (engine instanceof ISearchEngine4) {
						ISearchEngine4 searchEngine4 = (ISearchEngine4) engine;
						searchEngineQuery = searchEngine4.GetQueryURL1(new Query(
								query), 0, subname);
					} else {
						searchEngineQuery = engine.GetQueryURL(
								new Query(query), 0, subname);
					}
					writer.println("\t\t\t\t<sekeyurl>"
							+ TextEscaper.escapeUrl(searchEngineQuery.toString())
							+ "</sekeyurl>");
				}
			} catch (Exception exc) {
				// A failure while building the URL is logged and the item continues with the page
				// URL.
				AbstractApplication.log(Level.INFO, exc.getMessage(), exc);
			}

			writer.println("\t\t\t\t<url>"
					+ TextEscaper.escapeUrl(multipleRow.prefix) + "</url>");
			if (report_settings.isColor())
				writer.println("\t\t\t\t<urlcolor>#"
						+ ReportUtils.toHexString(multipleRow.backgroundColor)
						+ "</urlcolor>");

			// Values are written in the same order as the column headers.
			for (int i = 0; i < multipleRow.positions.length; i++) {
				String position = null;
				boolean isHighlighted = false;

				// When the not-match preference is on and the value is -3, position stays null and
				// highlight false, giving an empty position element; otherwise stored positions
				// are zero-based, so 4 is written as "5".
				int posVal = multipleRow.getPosition(i);
				// a position of -2 is written as 0 (not found)
				if ((!ReportPreferencesPanel.isMultipleDateNotMatch())
						|| (posVal != -3)) {
					position = (multipleRow.positions[i] == -2) ? "0"
							: Integer.toString(multipleRow.positions[i] + 1);
					// Highlighting compares each position with the one in the previous column, and
					// the first column is compared against -2.
					isHighlighted = ReportUtils.isPositionHighlighted(
							multipleRow.positions[i],
							i == 0 ? -2
									: multipleRow.positions[i - 1],
							getReport());
				}

				// write column
				writer.println("\t\t\t\t<value>");
				writer
						.println("\t\t\t\t\t<position>"
								+ (position == null ? "" : position)
								+ "</position>");
				writer.println("\t\t\t\t\t<highlight>" + isHighlighted
						+ "</highlight>");
				writer.println("\t\t\t\t</value>");

			}
			writer.println("\t\t\t</item>");
		}
	}

	/**
	 * The main writer gets image links and URLs, and the secondary writer gets the matching
	 * embedded-image forms, including company details written in that mode.
	 */
	public void writeReportHeader(PrintWriter writer) {
		ReportTemplate report_settings = getReport();

		writer.println(ReportUtils.buildReportXmlHeader(report_settings));

		// local data
		writer.println("\t<reportlocaldata>");

		if (report_settings.isShowLegend())
			ReportUtils.writeLegend(writer, report_settings);

		writer.println("\t\t<legendicons>");
		if (writer.equals(mainWriter))
			writer.print(ReportUtils.buildImageLinksXml(report_settings));
		else
			writer.print(ReportUtils.buildCidImageXml(
					report_settings.getImagesPath(), report_settings));

		writer.println("\t\t</legendicons>");
		writer
				.println("\t\t<top>"
						+ TextEscaper.escapeXml(LocalizedStrings.getString(
								resources, "report.gotop")) + "</top>");

		if (writer.equals(mainWriter))
			writer.println("\t\t<topicon>"
					+ ReportUtils.getToTopImageUrl(report_settings)
					+ "</topicon>");
		else
			writer.println("\t\t<topicon>"
					+ ReportUtils.getToTopImageCid(report_settings)
					+ "</topicon>");

		if (report_settings.isComparisonEnabled())
			writer.println("\t\t<comparetotext>"
					+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
							"compare.to")) + "</comparetotext>");

		// alternate row color
		Color alternateColor = ReportPreferencesPanel
				.getReportAlternateColor();
		// A disabled alternate colour falls back to white so the element is always present.
		if (!ReportPreferencesPanel.isUseReportAlternateColor())
			alternateColor = Color.WHITE;
		writer.println("\t\t<alternate_color>"
				+ ("#" + ReportUtils.toHexString(alternateColor))
				+ "</alternate_color>");

		// filter text
		writer.println("\t\t<filter>"
				+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
						"filter.label")) + "</filter>");
		writer.println("\t\t<searchEngines_text>"
				+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
						"se.title")) + ":</searchEngines_text>");
		writer.println("\t\t<keywords_text>"
				+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
						"query.title")) + ":</keywords_text>");
		writer.println("\t\t<urls_text>"
				+ TextEscaper.escapeXml(LocalizedStrings.getString(resources,
						"url.title")) + ":</urls_text>");

		writer.println("\t</reportlocaldata>");
		// report header
		writer.println("\t<reportheader>");
		if (writer.equals(mainWriter))
			ReportUtils.writeCompanyDetails(writer, report_settings, false);
		else
			ReportUtils.writeCompanyDetails(writer, report_settings, true);

		// report title
		writer.println("\t\t<title>"
				+ report_settings.getTitle().replaceAll("&", "&amp;")
				+ "</title>");
		// project name
		writer.println("\t\t<project>"
				+ getProject().getName().replaceAll("&", "&amp;") + "</project>");

		writer.println("\t</reportheader>");

	}

	/**
	 * Stores the date list that every later item table uses for its headers.
	 */
	public void setRows(Vector columns) {
		this.columns = columns;
	}
}
