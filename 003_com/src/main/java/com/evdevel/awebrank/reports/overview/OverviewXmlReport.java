/*
 * Writes an overview ranking report as XML into the output file prepared by the owning
 * OverviewReport. When the report is emailed unzipped with a template file, it also writes a
 * second copy, deleted on JVM exit, whose image and icon references differ from the main file's.
 * Each addRow call writes the shared header at most once: localized labels, then a reportheader
 * block that addRow or AddNoDataMessage closes. After that it writes one group element. Inside a
 * group, table columns, row cells and gain/loss values follow one order: the one-table column, the
 * selected report columns, then the secondary items. AddFooter finishes both copies and Close
 * releases them.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportTableModel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The owning report is expected to call the constructor, then addRow or AddNoDataMessage as
 * needed, then AddFooter and finally Close; AddFooter writes the closing report element, so
 * nothing can follow it.
 */
public class OverviewXmlReport extends AbstractReportWriter {
	/**
	 * Application bundle from which every localized label in the output is read through
	 * LocalizedStrings.
	 */
	private ResourceBundle messages;
	/**
	 * Set by addRow or AddNoDataMessage just before the header is written; AddHeader writes
	 * nothing while it is false, and both callers test it first, so the header is written at most
	 * once.
	 */
	private boolean headerWritten;
	private OverviewReport overviewReport;
	private PrintWriter xmlWriter;
	/**
	 * Writer for the emailed copy; it is opened only when create is true and stays null otherwise.
	 */
	private PrintWriter childWriter;
	/**
	 * True only when the report is emailed, not zipped and uses a template file; it decides
	 * whether every write is repeated on childWriter.
	 */
	private boolean create;
	/**
	 * Together with createdChild, makes addRow close the reportheader element once per writer,
	 * each tracked separately.
	 */
	private boolean created;
	private boolean createdChild;

	/**
	 * Throws if the output file or the second copy cannot be opened. The charset derived from the
	 * extension is applied to the child stream here, while the main writer is opened by
	 * ReportUtils.openReportWriter from the settings.
	 */
	OverviewXmlReport(OverviewReport overviewReport) throws Exception {
		this.messages = Application.getResourceBundle();
		this.overviewReport = overviewReport;

		ReportTemplate settings = getSettings();
		((ReportTableModel) settings.getTemplateHandler())
				.setProject(getProject());
		File file = this.overviewReport.prepareOutputFile();

		String encoding = ReportUtils.getReportCharset(settings.getExtension());
		this.xmlWriter = ReportUtils.openReportWriter(file, settings);

		// For example, an emailed report that is not zipped and uses a template file gets the
		// second copy, while any zipped report gets none.
		this.create = settings.isEmail() && !settings.isZip()
				&& settings.isTemplateFileUsed();
		if (this.create) {
			// The detail copy's path is built by putting "e" in front of the ".xml" extension.
			String childXmlFilePath = ReportUtils.getSecondaryXmlPath(settings);

			// second XML copy, removed when the JVM exits
			this.childWriter = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(childXmlFilePath), encoding)));
			new File(childXmlFilePath).deleteOnExit();
		}

		// Emailed reports clear the ReportUtils caches and the image cache before any XML is
		// built.
		if (settings.isEmail()) {
			ReportUtils.clearCaches();
			ReportUtils.clearImageCache();
		}

		this.headerWritten = false;
	}

	@Override
	public void addRow(RowSource item, DomainRow visibility,
			AbstractList items) {
		// A null list ends the call before any header is written, so such a call leaves both files
		// untouched.
		if (items == null) {
			return;
		}

		// The flag is set before AddHeader because AddHeader returns without writing while it is
		// still false; save-without-prompt reports never get the header through this path.
		if (!this.headerWritten && !this.overviewReport.isSaveWithoutPrompt()) {
			this.headerWritten = true;

			AddHeader();

			ReportTemplate settings = getSettings();

			if (!this.created && this.xmlWriter != null) {
				this.created = true;

				// The overview item list goes inside the header only when visibility is off and
				// the visibility position is 0; with position 1, writeClosing writes it after all
				// groups instead.
				if (this.overviewReport.getItems() != null) {
					if (!settings.isOverviewVisibility()
							&& settings.getVisibilityPosition() == 0) {
						ReportUtils.writeXml(this.overviewReport.getItems(),
								settings, this.xmlWriter, "\t\t");
					}
				}
				// Closes the reportheader element that writeLocalData leaves open.
				this.xmlWriter.println("\t</reportheader>");
			}

			if (!this.createdChild && this.childWriter != null) {
				this.createdChild = true;

				if (this.overviewReport.getItems() != null) {
					if (!settings.isOverviewVisibility()
							&& settings.getVisibilityPosition() == 0) {
						ReportUtils.writeXml(this.overviewReport.getItems(),
								settings, this.childWriter, "\t\t");
					}
				}
				this.childWriter.println("\t</reportheader>");
			}
		}

		// The group is written on every call, also after the header is done; writeGroup itself
		// skips save-without-prompt reports.
		writeGroup(this.xmlWriter, visibility, item, items);

		if (this.create) {
			writeGroup(this.childWriter, visibility, item, items);
		}
	}

	/**
	 * Writes the local data and opens reportheader on each copy, but only once a caller has set
	 * headerWritten; called directly before that, it does nothing.
	 */
	public void AddHeader() {
		if (!this.headerWritten) {
			return;
		}

		writeLocalData(this.xmlWriter);

		if (this.create) {
			writeLocalData(this.childWriter);
		}
	}

	private void writeEmptyMessage(PrintWriter writer) {
		writer.println(ReportUtils.noDataMessageXml(getSettings()));
	}

	/**
	 * If no header exists yet, writes it and closes reportheader without the overview item list,
	 * then appends the no-data message to each copy. If addRow already wrote the header, only the
	 * message is added.
	 */
	public void AddNoDataMessage() {
		if (!this.headerWritten) {
			this.headerWritten = true;

			AddHeader();

			if (this.xmlWriter != null) {
				// Uses print rather than println, so the no-data message starts on the same line
				// as the closing tag.
				this.xmlWriter.print("</reportheader>");
			}

			if (this.childWriter != null) {
				this.childWriter.print("</reportheader>");
			}
		}

		writeEmptyMessage(this.xmlWriter);

		if (this.create) {
			writeEmptyMessage(this.childWriter);
		}

	}

	/**
	 * Finishes one copy. With visibility off and position 1, the overview items are written one
	 * tab deep after all groups, followed by the footer and the closing report element.
	 */
	private void writeClosing(PrintWriter writer) {
		ReportTemplate settings = getSettings();

		if (((!this.overviewReport.isSaveWithoutPrompt()) && (this.overviewReport
				.getItems() != null))) {
			if (!settings.isOverviewVisibility()
					&& settings.getVisibilityPosition() == 1) {
				ReportUtils.writeXml(this.overviewReport.getItems(), settings,
						writer, "\t");
			}
		}

		ReportUtils.writeReportFooter(writer, settings);

		writer.println("</report>");
	}

	/**
	 * In one-table mode the whole report is a single group of the sorted rows, with the result
	 * table as visibility and no group item. It goes through addRow so that the header is written
	 * first if needed.
	 */
	public void AddFooter() {

		ReportTemplate settings = getSettings();
		if (settings.isOverviewOneTable()) {
			ArrayList items = this.overviewReport.getSortedRows();
			AbstractList sortedItems = (AbstractList) items;

			DomainRow visibility = this.overviewReport.getResultTable();
			addRow(null, visibility, sortedItems);
		}

		if (this.overviewReport.isSaveWithoutPrompt()) {
			ReportUtils.addNoDataMessage(this);
		}

		// Writes the closing report element, so every addRow and no-data call must come before
		// AddFooter.
		writeClosing(this.xmlWriter);
		if (this.create) {
			writeClosing(this.childWriter);
		}
	}

	/**
	 * Closing each PrintWriter flushes its buffered XML to disk; the main writer is closed without
	 * a null check because the constructor always opens it or throws.
	 */
	public void Close() {
		this.xmlWriter.close();

		if (this.childWriter != null) {
			this.childWriter.close();
		}
	}

	/**
	 * Settings are fetched from the owning report on every call rather than cached; a
	 * TriggerReportTemplate also passes this cast, which writeLocalData relies on.
	 */
	private ReportTemplate getSettings() {
		return ((ReportTemplate) this.overviewReport.getReportSettings());
	}

	private Project getProject() {
		return ((Project) this.overviewReport.getProject());
	}

	/**
	 * Writes everything that precedes the groups for one copy: the XML header, then the
	 * reportlocaldata block of labels, colors and icon references. It then opens reportheader and
	 * writes the company details, title, project, dates and trigger conditions, leaving the
	 * element open. The main and child copies are told apart by identity, since PrintWriter
	 * inherits Object.equals.
	 */
	private void writeLocalData(PrintWriter writer) {
		ReportTemplate settings = getSettings();

		writer.println(ReportUtils.buildReportXmlHeader(settings));
		writer.println("\t<reportlocaldata>");

		int[] selectedColumns = settings.getSelectedColumns();
		if ((selectedColumns != null) && (selectedColumns.length > 0)) {
			for (int i = 0; i < selectedColumns.length; i++) {
				int column = selectedColumns[i];

				String text = ReportUtils.getColumnHeader(column, settings);

				// Column ids 0 to 5 each get their own label element and any other id gets none
				// here, although writeGroup and writeRows still write a column and a cell for it.
				switch (column) {
				case 0:
					writer.println("\t\t\t<googleranktext>" + text
							+ "</googleranktext>");
					break;
				case 1:
					writer.println("\t\t\t<alexaranktext>" + text
							+ "</alexaranktext>");
					break;
				case 2:
					writer.println("\t\t\t<mozranktext>" + text
							+ "</mozranktext>");
					break;
				case 3:
					writer.println("\t\t\t<domainmozranktext>" + text
							+ "</domainmozranktext>");
					break;
				case 4:
					writer.println("\t\t\t<competitiontext>" + text
							+ "</competitiontext>");
					break;
				case 5:
					writer.println("\t\t\t<prioritytext>" + text
							+ "</prioritytext>");
					break;
				}
			}
		}

		// Legend texts need the legend to be shown and the report not to be saved without prompt;
		// legend icons below need only the latter.
		if (settings.isShowLegend() && !this.overviewReport.isSaveWithoutPrompt()) {
			writer.println("\t\t<legendtext>");

			writer.println("\t\t\t<added>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"kw.analysis.added")) + "</added>");
			writer.println("\t\t\t<notranked>"
					+ TextEscaper
							.escape(LocalizedStrings.getString(messages, "data.not.found"))
					+ "</notranked>");
			writer.println("\t\t\t<dropped>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.dropped")) + "</dropped>");
			writer.println("\t\t\t<movedup>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.up")) + "</movedup>");
			writer.println("\t\t\t<moveddown>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.down")) + "</moveddown>");
			writer.println("\t\t\t<notchanged>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"not.changed")) + "</notchanged>");
			writer.println("\t\t\t<moveddownnumber>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"legend.message")) + "</moveddownnumber>");
			writer.println("\t\t\t<notupdated>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"not.updated")) + "</notupdated>");

			writer.println("\t\t</legendtext>");
		}

		if (!this.overviewReport.isSaveWithoutPrompt()) {
			writer.println("\t\t<legendicons>");

			// The main file gets image links, while the emailed copy gets the CID image XML built
			// from the images path.
			if (writer.equals(this.xmlWriter)) {
				writer.print(ReportUtils.buildImageLinksXml(settings));
			} else {
				writer.print(ReportUtils.buildCidImageXml(
						settings.getImagesPath(), settings));
			}

			writer.println("\t\t</legendicons>");
		}

		if (settings.isComparisonEnabled()) {
			writer.println("\t\t<comparetotext>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"compare.to")) + "</comparetotext>");
		}

		// In one-table mode the heading follows the overview input type; otherwise a fixed
		// localized label is used.
		if (settings.isOverviewVisibility()) {
			String s = null;
			if (settings.isOverviewOneTable()) {
				int inputType = settings.getOverviewInputType();
				s = ReportUtils.visibilityLabel(inputType);
				s = TextEscaper.escape(s);
			} else {
				s = LocalizedStrings.getString(messages, "visibility.for");
				s = TextEscaper.escape(s);
			}
			writer.println("\t\t<visibilityfor>" + s + "</visibilityfor>");
			writer.println("\t\t<visibilitytext>");

			// These labels use the same element names as the counts written by writeVisibility, so
			// each count has a caption under the same name.
			writer.println("\t\t\t<first_place>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"first.place")) + "</first_place>");
			writer.println("\t\t\t<top10>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.top10")) + "</top10>");
			writer.println("\t\t\t<top20>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.top20")) + "</top20>");
			writer.println("\t\t\t<top30>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.top30")) + "</top30>");
			writer.println("\t\t\t<movedup>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.up")) + "</movedup>");
			writer.println("\t\t\t<moveddown>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.down")) + "</moveddown>");
			writer.println("\t\t\t<gainloss>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"gain.loss")) + "</gainloss>");
			writer.println("\t\t\t<notchanged>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"not.changed")) + "</notchanged>");
			writer.println("\t\t\t<added>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"kw.analysis.added")) + "</added>");
			writer.println("\t\t\t<dropped>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.dropped")) + "</dropped>");
			writer.println("\t\t\t<ranked>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.ranked")) + "</ranked>");
			writer.println("\t\t\t<notranked>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"current.filter.notranked")) + "</notranked>");
			writer.println("\t\t\t<visibility_score>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"visibility.score")) + "</visibility_score>");
			writer.println("\t\t\t<visibility_percent>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"visibility.percent")) + "</visibility_percent>");
			writer.println("\t\t\t<keywords>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"query.title")) + "</keywords>");
			writer.println("\t\t\t<search_engines>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							"se.title")) + "</search_engines>");

			writer.println("\t\t</visibilitytext>");
		}

		writer.println("\t\t<top>"
				+ TextEscaper.escape(LocalizedStrings.getString(messages,
						"report.gotop")) + "</top>");

		// Same identity test as the legend icons: a URL for the main file, a CID reference for the
		// emailed copy.
		if (writer.equals(this.xmlWriter)) {
			writer.println("\t\t<topicon>" + ReportUtils.getToTopImageUrl(settings)
					+ "</topicon>");
		} else {
			writer.println("\t\t<topicon>"
					+ ReportUtils.getToTopImageCid(settings) + "</topicon>");
		}

		// With alternate row coloring turned off the color is white, so the alternate_color
		// element is always written.
		Color color = ReportPreferencesPanel.getReportAlternateColor();
		if (!ReportPreferencesPanel.isUseReportAlternateColor()) {
			color = Color.WHITE;
		}
		String xml = ReportUtils.toHexString(color);
		writer.println("\t\t<alternate_color>#" + xml + "</alternate_color>");

		writer.println("\t\t<filter>"
				+ TextEscaper.escape(LocalizedStrings.getString(messages,
						"filter.label")) + "</filter>");
		
		// These three labels get a colon appended after escaping.
		writer.println("\t\t<searchEngines_text>"
				+ TextEscaper.escape(LocalizedStrings.getString(messages,
						"se.title")) + ":</searchEngines_text>");
		
		writer.println("\t\t<keywords_text>"
				+ TextEscaper.escape(LocalizedStrings.getString(messages,
						"query.title")) + ":</keywords_text>");
		
		writer.println("\t\t<urls_text>"
				+ TextEscaper.escape(LocalizedStrings.getString(messages,
						"url.title")) + ":</urls_text>");

		if (ReportPreferencesPanel.isUseColorChanges()) {
			writer.println("\t\t<highlightcolorchange/>");
		}

		writer.println("\t</reportlocaldata>");

		writer.println("\t<reportheader>");

		// The last argument is true only for the emailed copy.
		ReportUtils.writeCompanyDetails(writer, settings, !writer
				.equals(this.xmlWriter));

		writer.println("\t\t<title>"
				+ settings.getTitle().replaceAll("&", "&amp;") + "</title>");

		writer.println("\t\t<project>"
				+ getProject().getName().replaceAll("&", "&amp;") + "</project>");

		// The report date is stored as a Julian day id and converted to a Gregorian date before
		// formatting.
		writer.println("\t\t<date>"
				+ Application.GetDateFormatter().formatWithDateFormat(
						new JulianDay(settings.getDateId()).GetGregorianDate())
				+ "</date>");

		if (settings.isComparisonEnabled()) {
			// A previous-day reference of zero or less is written as the text None instead of a
			// date.
			int prevDateId = settings.getPrevDayRef();
			writer.println("\t\t<previousdate>"
					+ (prevDateId > 0 ? Application
							.GetDateFormatter()
							.formatWithDateFormat(new JulianDay(prevDateId)
									.GetGregorianDate())
							: "None") + "</previousdate>");
		}

		// Only trigger templates add a description of their conditions; the reportheader element
		// stays open after this.
		if (settings instanceof TriggerReportTemplate) {
			TriggerReportTemplate triggerSettings = (TriggerReportTemplate) settings;
			writer.println("\t\t<conditions>"
					+ triggerSettings.describeConditions().replaceAll("&",
							"&amp;") + "</conditions>");
		}
	}

	/**
	 * Writes one group element for one copy: an optional name and color for the group item, column
	 * headers, then rows written directly or under categories. Gain/loss totals and visibility
	 * counts follow when enabled. Nothing is written for save-without-prompt reports or a null
	 * list.
	 */
	private void writeGroup(PrintWriter writer, DomainRow visibility,
			RowSource item, AbstractList items) {
		if (this.overviewReport.isSaveWithoutPrompt()) {
			return;
		}

		if (items == null) {
			return;
		}

		ReportTemplate settings = getSettings();
		writer.println("\t<group>");

		if (item != null) {
			String itemText = ReportUtils.getItemDisplayText(item, false);

			// Kind 2 items are written with escapeRaw and all others with escape; every name in
			// the group follows the same split.
			if (item.getKind() == 2) {
				writer.println("\t\t<name>"
						+ TextEscaper.escapeRaw(itemText) + "</name>");
			} else {
				writer.println("\t\t<name>" + TextEscaper.escape(itemText)
						+ "</name>");
			}

			if (settings.isColor()) {
				Color color = ReportUtils.getItemColor(item);
				String xml = ReportUtils.toHexString(color);
				writer.println("\t\t<color>#" + xml + "</color>");
			}
		}

		AbstractList headerColumns = this.overviewReport.getSecondaryItems();

		// One-table mode adds a leading column labelled by input type 0, 1 or 2; it lines up with
		// the extrarow that writeRows adds to each row.
		if (settings.isOverviewOneTable()) {
			String columnI18Key = "";
			switch (settings.getOverviewInputType()) {
			case 0:
				columnI18Key = "cr.se";
				break;
			case 1:
				columnI18Key = "query.title";
				break;
			case 2:
				columnI18Key = "cr.url";
				break;
			}

			writer.println("\t\t<tablecolumn>");
			writer.println("\t\t\t<name>"
					+ TextEscaper.escape(LocalizedStrings.getString(messages,
							columnI18Key)) + "</name>");
			writer.println("\t\t</tablecolumn>");
		}

		// With hide-data on, no column headers, rows or gain/loss values are written, only the
		// group name, color and visibility.
		if (!settings.isHideDataEnabled()) {
			int[] reportColumnIds = settings.getSelectedColumns();
			// The report columns are written as table headers whenever at least one is selected,
			// matching the one cell that the rows write for each selected column.
			if ((reportColumnIds != null) && (reportColumnIds.length > 0)) {
				for (int i = 0; i < reportColumnIds.length; i++) {
					int reportColumnId = reportColumnIds[i];
					String reportName = ReportUtils.getColumnHeader(
							reportColumnId, settings);

					writer.println("\t\t<tablecolumn>");

					writer.println("\t\t\t<name>"
							+ TextEscaper.escape(reportName) + "</name>");
					writer.println("\t\t\t<color>#"
							+ ReportUtils.toHexString(Color.black)
							+ "</color>");

					writer.println("\t\t</tablecolumn>");
				}
			}

			for (Iterator it = headerColumns.iterator(); it.hasNext();) {
				RowSource headerInputItem = (RowSource) it.next();

				String headerInputItemText = ReportUtils.getItemDisplayText(
						headerInputItem, true);

				writer.println("\t\t<tablecolumn>");

				if (headerInputItem.getKind() == 2) {
					writer.println("\t\t\t<name>"
							+ TextEscaper.escapeRaw(headerInputItemText) + "</name>");
				} else {
					writer.println("\t\t\t<name>"
							+ TextEscaper.escape(headerInputItemText)
							+ "</name>");
				}

				if (settings.isColor()) {
					Color color = ReportUtils.getItemColor(headerInputItem);
					String xml = ReportUtils.toHexString(color);
					writer.println("\t\t\t<color>#" + xml + "</color>");
				}

				writer.println("\t\t</tablecolumn>");
			}

			writeCategories(writer, visibility, item, items);

			if (settings.isShowGainLoss()) {
				writeGainLoss(writer, items);
			}
		}

		// The counts passed in are the sizes of the selected search engine and query lists, not
		// the number of rows in this group.
		if (settings.isOverviewVisibility()) {
			writeVisibility(writer, visibility, settings.getSelectedSes()
					.size(), settings.getSelectedQueries().size());
		}

		writer.println("\t</group>");
	}

	/**
	 * Without category organization, rows go straight under the group. Otherwise CategoryManager
	 * groups a Vector copy of the rows by the template's categories, and the keys are sorted. Each
	 * category is written as a category element whose rows are indented one extra tab.
	 */
	private void writeCategories(PrintWriter writer, DomainRow visibility,
			RowSource item, AbstractList rows) {
		ReportTemplate settings = getSettings();

		if (!settings.isOrganizeByCategories()) {
			writeRows(writer, visibility, item, rows, "");
		} else {
			ArrayList categories = (ArrayList) settings.getCategories();

			HashMap rowsByCategory = CategoryManager.groupByCategory(
					categories, new Vector(rows));
			ArrayList categoryNames = new ArrayList(rowsByCategory.keySet());
			CategoryManager.sortCategories(categoryNames);

			for (Iterator t = categoryNames.iterator(); t.hasNext();) {
				QueryCategory category = (QueryCategory) t.next();
				// A null key and a category with no rows produce no element, so rows grouped under
				// a null key are not written.
				if (category != null) {
					ArrayList categoryRows = (ArrayList) rowsByCategory
							.get(category);
					if ((categoryRows != null) && (categoryRows.size() > 0)) {
						writer.println("\t\t<category>");
						writer.println("\t\t\t<name>"
								+ TextEscaper.escape(category.GetName())
								+ "</name>");

						writeRows(writer, visibility, item, categoryRows, "\t");

						writer.println("\t\t</category>");
					}
				}
			}
		}
	}

	/**
	 * Writes one tablerow per InputSet with a name, an optional color and, in one-table mode, an
	 * extrarow for the row's input. It then writes one cell per selected report column and one
	 * rank cell per secondary item. singleTab is prefixed to every line so that rows nested in a
	 * category sit one level deeper.
	 */
	public void writeRows(PrintWriter writer, DomainRow visibility,
			RowSource item, AbstractList rows, String singleTab) {
		ReportTemplate settings = getSettings();

		boolean showExtraRow = settings.isOverviewOneTable();
		int[] reportColumnIds = settings.getSelectedColumns();
		for (Iterator it = rows.iterator(); it.hasNext();) {
			InputSet row = (InputSet) it.next();
			RowSource rowInputItem = row.getRowInput();

			String rowInputItemText = ReportUtils.getItemDisplayText(
					rowInputItem, false);

			Color color = ReportUtils.getItemColor(rowInputItem);

			writer.println(singleTab + "\t\t<tablerow>");
			if (rowInputItem.getKind() == 2) {
				writer.println(singleTab + "\t\t\t<name>"
						+ TextEscaper.escapeRaw(rowInputItemText) + "</name>");
			} else {
				writer.println(singleTab + "\t\t\t<name>"
						+ TextEscaper.escape(rowInputItemText) + "</name>");
			}

			if (settings.isColor()) {
				writer.println(singleTab + "\t\t\t<color>#"
						+ ReportUtils.toHexString(color) + "</color>");
			}

			OverviewRankData[] rankData = null;
			int l = 0;

			// The extrarow names the row's input, matching the one-table column that writeGroup
			// adds.
			if (showExtraRow) {
				writer.println(singleTab + "\t\t\t<extrarow>");

				RowSource rowInput = row.getInput();
				String rowInputText = ReportUtils.getItemDisplayText(rowInput,
						false);
				if (rowInput.getKind() == 2) {
					writer.println(singleTab + "\t\t\t\t<name>"
							+ TextEscaper.escapeRaw(rowInputText) + "</name>");
				} else {
					writer.println(singleTab + "\t\t\t\t<name>"
							+ TextEscaper.escape(rowInputText) + "</name>");
				}
				if (settings.isColor()) {
					Color rowColor = ReportUtils
							.getItemColor(row.getInput());
					writer.println(singleTab + "\t\t\t\t<color>#"
							+ ReportUtils.toHexString(rowColor) + "</color>");
				}
				writer.println(singleTab + "\t\t\t</extrarow>");
			}
			if ((reportColumnIds != null) && (reportColumnIds.length > 0)) {
				for (int i = 0; i < reportColumnIds.length; i++) {
					int reportColumnId = reportColumnIds[i];
					writer.println(singleTab + "\t\t\t<tablecell>");
					String reportColumnName = ReportUtils.getColumnHeader(
							reportColumnId, settings);

					writer.println(singleTab + "\t\t\t\t<name>"
							+ TextEscaper.escape(reportColumnName) + "</name>");

					DomainPage page = null;
					switch (reportColumnId) {
					case 0:
					case 1:
					case 2:
					case 3:
						// Page ranks come from the row item's source when it is a DomainPage;
						// otherwise the row input's source is cast to DomainPage and must be one.
						if ((rowInputItem.getSource() instanceof DomainPage)) {
							page = (DomainPage) rowInputItem.getSource();
						} else {
							page = (DomainPage) row.getInput().getSource();
						}

						if (reportColumnId == 1) {
							writer.println(ReportUtils.toXmlRank(
									page.GetAlexaPageRank(), singleTab
											+ "\t\t\t\t", reportColumnId));
						}

						if (reportColumnId == 2) {
							writer.println(ReportUtils.toXmlRank(
									page.GetMozPageRank(), singleTab
											+ "\t\t\t\t", reportColumnId));
						}

						// Ids 1 and 2 are tested on their own, while 3 and 0 share an if/else
						// chain, so each of the four ids writes exactly one rank.
						if (reportColumnId == 3) {
							writer.println(ReportUtils.toXmlRank(
									page.GetDomainMozRank(), singleTab
											+ "\t\t\t\t", reportColumnId));
						} else if (reportColumnId == 0) {
							writer.println(ReportUtils.toXmlRank(
									page.GetGooglePageRank(), singleTab
											+ "\t\t\t\t", reportColumnId));
						}
						break;
					case 4:
						writer.println(singleTab + "\t\t\t\t<competition>");

						long value = 0;
						// Input type 0 reads the value from a QueryRow and every other type from a
						// ValueRow, so the row item must be of the matching class.
						if (settings.getOverviewInputType() == 0) {
							value = ((QueryRow) rowInputItem).getValue();
						} else {
							value = ((ValueRow) rowInputItem).getValue();
						}
						writer.println(singleTab + "\t\t\t\t\t" + value);
						writer.println(singleTab + "\t\t\t\t</competition>");
						break;
					case 5:
						writer.println(singleTab + "\t\t\t\t<priority>");

						int priority = 0;
						// For input types 0 and 2 the Query comes from the row item, otherwise
						// from the row's input; either must be a QueryRow whose source is a Query.
						if ((settings.getOverviewInputType() == 2)
								|| (settings.getOverviewInputType() == 0)) {
							priority = ((Query) ((QueryRow) rowInputItem)
									.getSource()).GetPriority();
						} else {
							priority = ((Query) ((QueryRow) row.getInput())
									.getSource()).GetPriority();
						}
						writer.println(singleTab + "\t\t\t\t\t" + priority);
						writer.println(singleTab + "\t\t\t\t</priority>");
					}

					writer.println(singleTab + "\t\t\t</tablecell>");
				}
			}

			// rankData is read through l in step with the secondary items, so it must have at
			// least as many entries as there are secondary items; l restarts at 0 for every row.
			rankData = row.getRankData();
			for (Iterator hi = this.overviewReport.getSecondaryItems()
					.iterator(); hi.hasNext();) {
				RowSource headerItem = (RowSource) hi.next();

				String headerItemName = ReportUtils.getItemDisplayText(
						headerItem, false);

				writer.println(singleTab + "\t\t\t<tablecell>");
				if (headerItem.getKind() == 2) {
					writer.println(singleTab + "\t\t\t\t<name>"
							+ TextEscaper.escapeRaw(headerItemName) + "</name>");
				} else {
					writer.println(singleTab + "\t\t\t\t<name>"
							+ TextEscaper.escape(headerItemName) + "</name>");
				}

				int position = 0;
				int previous = 0;

				// Stored positions are shifted by one for output: a stored position of 0 and
				// previous of 4 are written as 1 and 5. A previous of -2 is written as 0, and so
				// is -1 after the shift. A missing entry writes -2 for both, so -2 marks no data
				// and 0 marks no previous position.
				if (rankData[l] != null) {
					position = rankData[l].GetPosition()
							+ 1;
					if (rankData[l].GetPrevPosition() == -2) {
						previous = 0;
					} else {
						previous = rankData[l]
								.GetPrevPosition() + 1;
					}

					if (ReportUtils.isOverviewHighlighted(
							rankData[l], settings)) {
						writer.println(singleTab + "\t\t\t\t<highlight/>");
					}

				} else {
					position = -2;
					previous = -2;
				}
				writer.println(singleTab + "\t\t\t\t<position>" + position
						+ "</position>");
				writer.println(singleTab + "\t\t\t\t<previous>" + previous
						+ "</previous>");

				writer.println(singleTab + "\t\t\t</tablecell>");
				l++;
			}

			writer.println(singleTab + "\t\t</tablerow>");
		}
	}

	/**
	 * Writes the visibility counts of one group from the DomainRow; nothing is written when it is
	 * null or the report is saved without prompt.
	 */
	private void writeVisibility(PrintWriter writer, DomainRow visibility,
			int numberOfSearchEngines, int numberOfQueries) {
		if ((visibility == null) || (this.overviewReport.isSaveWithoutPrompt())) {
			return;
		}

		writer.println("\t\t<visibility>");

		writer.println("\t\t\t<first_place>" + visibility.getFirstPlaceCount()
				+ "</first_place>");
		writer.println("\t\t\t<top10>" + visibility.getTop10Count() + "</top10>");
		writer.println("\t\t\t<top20>" + visibility.getTop20Count() + "</top20>");
		writer.println("\t\t\t<top30>" + visibility.getTop30Count() + "</top30>");
		writer.println("\t\t\t<movedup>" + visibility.getRaiseCount()
				+ "</movedup>");
		writer.println("\t\t\t<moveddown>" + visibility.getDropCount()
				+ "</moveddown>");
		writer.println("\t\t\t<gainloss>" + visibility.getNetMoveCount()
				+ "</gainloss>");
		writer.println("\t\t\t<notchanged>" + visibility.getSameCount()
				+ "</notchanged>");
		writer.println("\t\t\t<added>" + visibility.getNewCount() + "</added>");
		writer.println("\t\t\t<dropped>" + visibility.getLostCount()
				+ "</dropped>");
		writer.println("\t\t\t<ranked>" + visibility.getFoundCount() + "</ranked>");
		writer.println("\t\t\t<notranked>" + visibility.getNotFoundCount()
				+ "</notranked>");
		writer.println("\t\t\t<visibility_score>"
				+ visibility.getPositionScoreSum() + "</visibility_score>");

		// Keeps at most two decimals and drops trailing zeros, so 40.0 becomes 40 and 33.3333
		// becomes 33.33; the decimal separator follows the default locale.
		NumberFormat format = new DecimalFormat("#.##");

		writer.println("\t\t\t<visibility_percent>"
				+ format.format(visibility.getVisibilityPercent())
				+ "</visibility_percent>");
		writer.println("\t\t\t<keywords>" + numberOfQueries + "</keywords>");
		writer.println("\t\t\t<search_engines>" + numberOfSearchEngines
				+ "</search_engines>");

		writer.println("\t\t</visibility>");
	}

	/**
	 * Writes two summary rows under gainlossvalues: net movement per rank column, then per column
	 * the number of rows that gained minus those that lost. Each row opens with a label and zero
	 * placeholders for the one-table column and the selected report columns, so its values line up
	 * with the table columns.
	 */
	private void writeGainLoss(PrintWriter writer, AbstractList rows) {
		ReportTemplate settings = getSettings();

		// Missing settings, an empty list, a null first row or null first rank data write nothing,
		// not even the gainlossvalues element.
		if (settings == null || rows == null || rows.size() == 0)
			return;

		InputSet firstInputSet = (InputSet) rows.get(0);
		if (firstInputSet == null)
			return;

		OverviewRankData[] rankData = firstInputSet.getRankData();
		if (rankData == null)
			return;

		// The column count comes from the first row only; every row must have rank data at least
		// this long.
		int n = rankData.length;

		int[] values = new int[n];

		boolean showExtraRow = settings.isOverviewOneTable();

		writer.println("\t\t<gainlossvalues>");

		String text = ReportUtils.overviewLabel(0, settings.getGrouping() == 0, settings.getOverviewInputType());

		writer.println("\t\t\t<netgainlossvalue>");

		writer.println("\t\t\t\t<text>");
		writer.println("\t\t\t\t\t" + text);
		writer.println("\t\t\t\t</text>");

		if (showExtraRow) {
			writer.println("\t\t\t\t<value>0</value>");
		}

		int[] reportColumnIds = settings.getSelectedColumns();
		if ((reportColumnIds != null) && (reportColumnIds.length > 0)) {
			for (int i = 0; i < reportColumnIds.length; i++) {
				writer.println("\t\t\t\t<value>0</value>");
			}
		}

		for (int i = 0; i < n; i++) {
			int gain = 0;
			int loss = 0;
			int netGainLoss = 0;

			for (Iterator it = rows.iterator(); it.hasNext();) {
				InputSet row = (InputSet) it.next();
				OverviewRankData[] dataColumns = row.getRankData();
				OverviewRankData dataInput = dataColumns[i];
				if (dataInput == null) {
					continue;
				}

				int position = dataInput.GetPosition();
				int prevPosition = dataInput.GetPrevPosition();
				// Rows whose current or previous position is negative are left out of the net sum
				// and of both counts.
				if (position < 0 || prevPosition < 0) {
					continue;
				}

				// Movement is previous minus current, so moving up is positive. Previous 5 and
				// current 2 give 3, while previous 1 and current 4 give -3. Together those two
				// rows net to 0.
				int n1 = -1 * (position - prevPosition);
				netGainLoss += n1;
				if (n1 == 0) {
					continue;
				}
				if (n1 > 0) {
					gain++;
				} else {
					loss++;
				}
			}
			writer.println("\t\t\t\t<value>");
			writer.println("\t\t\t\t\t" + netGainLoss);
			writer.println("\t\t\t\t</value>");
			// Holds gains minus losses for the second section; three rows moving up and one moving
			// down give 2, and unchanged rows count toward neither.
			values[i] = (gain - loss);
		}
		writer.println("\t\t\t</netgainlossvalue>");

		// The second label uses id 1 where the first used 0, with the same grouping flag and input
		// type.
		text = ReportUtils.overviewLabel(1, settings.getGrouping() == 0, settings.getOverviewInputType());

		writer.println("\t\t\t<gainlossvalue>");

		writer.println("\t\t\t\t<text>");
		writer.println("\t\t\t\t\t" + text);
		writer.println("\t\t\t\t</text>");

		if (showExtraRow) {
			writer.println("\t\t\t\t<value>0</value>");
		}

		if ((reportColumnIds != null) && (reportColumnIds.length > 0)) {
			for (int i = 0; i < reportColumnIds.length; i++) {
				writer.println("\t\t\t\t<value>0</value>");
			}
		}

		for (int i = 0; i < values.length; i++) {
			writer.println("\t\t\t\t<value>");
			writer.println("\t\t\t\t\t" + values[i]);
			writer.println("\t\t\t\t</value>");
		}
		writer.println("\t\t\t</gainlossvalue>");

		writer.println("\t\t</gainlossvalues>");
	}
}
