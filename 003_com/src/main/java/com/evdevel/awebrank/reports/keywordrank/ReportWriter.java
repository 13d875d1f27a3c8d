/*
 * Writes a keyword rank report as XML to a main output file and, optionally, to a second XML file
 * that refers to images through embedded image references instead of file paths. Calls are
 * expected in the order constructor, AddHeader, addChart once per engine and page (or
 * AddNoDataMessage), AddFooter, then Close: writeHeader leaves reportheader open, the first
 * addChart closes it, and the footer closes the last open group. The grouping setting picks one of
 * two layouts: groups per search engine holding subgroups per page, or groups per page holding
 * subgroups per search engine. Both outputs share lastGroupWritten, so a new group tag is written
 * only when the engine or page changes.
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.AppPreferences;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class ReportWriter extends AbstractReportWriter {

	/**
	 * Report being written; supplies the settings, project, output file, optional header items and
	 * the save-without-prompt flag.
	 */
	private RankReport source;
	private ResourceBundle messages;
	private PrintWriter mainWriter;
	/**
	 * Null unless a secondary output was requested; hasSecondaryWriter mirrors that choice.
	 */
	private PrintWriter secondaryWriter;
	/**
	 * Chooses the engine-first layout in addChart and makes isNewGroup compare sub-engine names
	 * rather than page descriptions.
	 */
	private boolean isGrouped;
	/**
	 * Key of the currently open group (sub-engine name in the engine-first layout, page
	 * description in the page-first layout); null means no group is open, so AddNoDataMessage and
	 * writeFooter skip the closing group tag.
	 */
	private String lastGroupWritten;
	private boolean hasSecondaryWriter;
	/**
	 * Records that the closing reportheader tag has reached the main output;
	 * secondaryHeaderWritten does the same for the secondary file, so each file closes the tag
	 * once.
	 */
	private boolean headerWritten;
	private boolean secondaryHeaderWritten;


	/**
	 * Opens the main output through ReportUtils and, when needSecondary is true, a buffered writer
	 * for the secondary file using the charset chosen for the report's extension.
	 */
	ReportWriter(RankReport report, boolean needSecondary) throws Exception {
		this.messages = Application.getResourceBundle();
		this.source = report;
		ReportTemplate settings = getSettings();
		File output = this.source.prepareOutputFile();
		String charset = ReportUtils.getReportCharset(settings.getExtension());
		mainWriter = ReportUtils.openReportWriter(output, settings);
		if(needSecondary) {
			// The secondary file path comes from the main path: "r.html" becomes "re.xml".
			String temp = ReportUtils.getSecondaryXmlPath(settings);
			secondaryWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), charset)));
			File outFile = new File(temp);
			// The secondary file is marked for deletion when the JVM exits, so it does not outlive
			// the run.
			outFile.deleteOnExit();
		}
		hasSecondaryWriter = needSecondary;
		// grouping 0 groups the report by search engine
		isGrouped = settings.getGrouping() == 0;
		this.hasSecondaryWriter = needSecondary;
		// Email reports clear the shared font and image caches.
		if (settings.isEmail()) {
			ReportUtils.clearFontCaches();
			ReportUtils.clearImageCache();
		}
	}

	@Override
	public void addChart(Integer searchEngineId, Integer pageId, AbstractList ranks, JFreeChart chart) {
		ReportTemplate rs = getSettings();
		if (!headerWritten && mainWriter != null) {
			headerWritten = true;
			if (source.getItems() != null && rs.getVisibilityPosition() == 0)
				ReportUtils.writeXml(source.getItems(), rs, mainWriter, "\t\t");

			mainWriter.println("\t</reportheader>");
		}
		if (!secondaryHeaderWritten && secondaryWriter != null) {
			secondaryHeaderWritten = true;

			if (source.getItems() != null && rs.getVisibilityPosition() == 0)
				ReportUtils.writeXml(source.getItems(), rs, secondaryWriter, "\t\t");

			secondaryWriter.println("\t</reportheader>");
		}

		DomainPage dp = getSettings().getDomainPage(pageId);
		String subGroupName = SearchEngineRegistry.getInstance().getSubEngineName(searchEngineId);
		// Engine-first layout when grouping is 0, otherwise page-first; both write to the main
		// output and then the secondary.
		if (isGrouped)
			writeToBothOutputs(subGroupName, dp, ranks, chart);
		else
			writeSubgroupToBoth(subGroupName, dp, ranks, chart);
	}

	/**
	 * Writes the local data block and the opening of reportheader to each output; the tag stays
	 * open until addChart or writeFooter closes it.
	 */
	public void AddHeader() {
		writeHeader(mainWriter);
		if (hasSecondaryWriter)
			writeHeader(secondaryWriter);
	}


	/**
	 * Closes any open group, writes the no-data element to each output, then clears
	 * lastGroupWritten so writeFooter does not close the group again.
	 */
	public void AddNoDataMessage() {
		String noDataXml = ReportUtils.noDataMessageXml(getSettings());

		if (lastGroupWritten != null)
			mainWriter.println("\t</group>");
		mainWriter.println(noDataXml);

		if (hasSecondaryWriter) {
			if (lastGroupWritten != null)
				secondaryWriter.println("\t</group>");
			secondaryWriter.println(noDataXml);
		}
		lastGroupWritten = null;
	}

	/**
	 * Shared by both outputs; because lastGroupWritten is not cleared here, the secondary pass
	 * sees the same open group as the main pass and closes it too.
	 */
	private void writeFooter(PrintWriter out) {
		ReportTemplate rs = getSettings();
		// In save-without-prompt mode the header tag is closed here if still open and the no-data
		// message is added to this file.
		if (source.isSaveWithoutPrompt()) {
			// Selects the header flag of the output being written; if addChart never ran for it,
			// the reportheader tag is closed here.
			if (!(out.equals(mainWriter) ? headerWritten : secondaryHeaderWritten))
				out.print("</reportheader>");
			if (lastGroupWritten != null)
				out.println("\t</group>");
			out.println(ReportUtils.noDataMessageXml(rs));
		} else if (lastGroupWritten != null)
			out.println("\t</group>");

		// Header items placed at visibility position 1 go after the groups, unless the report is
		// saved without prompt.
		if (!source.isSaveWithoutPrompt() && source.getItems() != null 
				&& rs.getVisibilityPosition() == 1)
			ReportUtils.writeXml(source.getItems(), rs, out, "\t");

		ReportUtils.writeReportFooter(out, rs);
		out.println("</report>");
	}

	public void AddFooter() {
		writeFooter(mainWriter);
		if (hasSecondaryWriter)
			writeFooter(secondaryWriter);
	}

	/**
	 * Closing flushes the buffered writers; XML still in the buffers does not reach the files
	 * until this runs.
	 */
	public void Close() {
		mainWriter.close();
		if (secondaryWriter != null)
			secondaryWriter.close(); 
	}

	private ReportTemplate getSettings() {
		return (ReportTemplate)source.getReportSettings();
	}

	private Project getProject() {
		return (Project)source.getProject();
	}

	/**
	 * Writes one page subgroup in the engine-first layout, opening a new engine group first when
	 * the engine changes.
	 */
	private void writeSubgroup(PrintWriter out, String subGroupName,
			DomainPage dp, AbstractList ranks, JFreeChart chart) {
		String pageDescription = null; 
		if(dp != null)
			pageDescription = dp.toString(); 
		else
			pageDescription = ""; 
		boolean hasItems = ranks != null && ranks.size() != 0;
		boolean hasChart = chart != null;
		// Before any group is open, a page with no ranks and no chart produces nothing; once a
		// group is open, an empty subgroup is still written.
		if (!hasItems && !hasChart && lastGroupWritten == null)
			return;
		String searchEngineName = SearchEngineRegistry.getInstance().getDisplayName(subGroupName);
		ReportTemplate rs = getSettings();
		if (this.isNewGroup(subGroupName, pageDescription)){
			if(lastGroupWritten != null)
				out.println("\t</group>");
			out.println("\t<group>");
			out.println("\t\t<name>" + TextEscaper.escapeXml(searchEngineName) + "</name>");
			// With a secondary output, the shared key advances only on the secondary pass, so the
			// main pass and the secondary pass both see the key from before this call and open the
			// same groups. Without a secondary output it advances on the main pass.
			if(!out.equals(mainWriter) && hasSecondaryWriter)
				lastGroupWritten = subGroupName;
			else if (!hasSecondaryWriter)
				lastGroupWritten = subGroupName;
			// The main output links the engine image by path; the secondary output uses the image
			// reference from getEngineImageCid.
			if(out.equals(mainWriter))
				mainWriter.println("\t\t<seimagepath>" + ReportUtils.getImagePath(rs, subGroupName.hashCode()) + "</seimagepath>");
			else
			{
				ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineBySubName(subGroupName);
				out.println("\t\t<seimagepath>" + ReportUtils.getEngineImageCid(searchEngine, rs, subGroupName.hashCode()) + "</seimagepath>");
			}
			out.print("\t\t<seurl>");
			// If the URL cannot be built, the exception is swallowed and the element is left
			// empty.
			try {
				out.print(this.getSearchUrl(subGroupName));
			} catch(Exception ex) {
				// ignore
			}
			out.println("</seurl>");
		}
		out.println("\t\t<subgroup>");
		out.println("\t\t\t<name>" + TextEscaper.escapeText(pageDescription) + "</name>");
		// In color mode the page color from ReportUtils is written as a hex value after a hash
		// sign.
		if (rs.isColor())
			out.println("\t\t\t<color>#" + ReportUtils.toHexString(ReportUtils.getPageColor(rs, dp)) + "</color>");
		// Unlike writeSubgroupSection, this layout writes a chart whenever one is present and not
		// empty, without checking isCharts; a failed save is logged at INFO and the chart element
		// is omitted.
		if (hasChart && !ReportUtils.isChartEmpty(chart)) {
			try {
				String filePath = ReportUtils.saveChartAsPng(chart, subGroupName, pageDescription, rs.getTemplateFilePath());
				out.print("\t\t\t<chartimagepath>");
				if(out.equals(mainWriter)){
					out.print(filePath);
				} else {
					out.print(ReportUtils.addEmbeddedImageRef(filePath));
				}
				out.println("</chartimagepath>"); 	
			} catch (IOException e) {
				String msg = LocalizedStrings.format(messages, "html.chart.error",
						searchEngineName, pageDescription, rs.getOutputFilePath());
				AbstractApplication.log(Level.INFO, msg, e);
			}
		}
		if (hasItems)
			writeItemsGrouped(out, subGroupName, ranks, rs.isOrganizeByCategories());
		out.println("\t\t</subgroup>");
	}


	/**
	 * The main output goes first; the secondary pass must run last because that is where
	 * lastGroupWritten advances.
	 */
	private void writeToBothOutputs(String searchEngineName, DomainPage dp, AbstractList ranks, JFreeChart chart) {
		writeSubgroup(this.mainWriter, searchEngineName, dp, ranks, chart);
		if (this.hasSecondaryWriter)
			this.writeSubgroup(this.secondaryWriter, searchEngineName, dp, ranks, chart);
	}

	/**
	 * Example: grouped, open group "A"; a call for "A" returns false and only a subgroup is added,
	 * while "B" returns true and closes "A" first. With no open group the result is always true.
	 */
	private boolean isNewGroup(String subGroupName, String pageDescription) {
		if (lastGroupWritten == null) 		
			return true;
		else if (isGrouped)	
			return !lastGroupWritten.equals(subGroupName);
		else 
			return !lastGroupWritten.equals(pageDescription);
	}

	/**
	 * Builds the engine's URL for an empty query at page 0, using GetQueryURL1 when the engine
	 * implements ISearchEngine4 and GetQueryURL otherwise; the result is escaped for XML text.
	 */
	private String getSearchUrl(String subGroupName) throws MalformedURLException, UnsupportedEncodingException {
		ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineBySubName(subGroupName); 
		URL url = null;
		if( (searchEngine instanceof ISearchEngine4))
			url = ((ISearchEngine4)searchEngine).GetQueryURL1(new Query(""), 0, subGroupName);
		else
			url = searchEngine.GetQueryURL(new Query(""), 0, subGroupName);
		return TextEscaper.escapeText(url.toString());
	}

	/**
	 * Without category organization all items are written flat; otherwise ranks are split by the
	 * template's categories and each non-empty category gets its own element, with items indented
	 * one extra tab.
	 */
	private void writeItemsGrouped(PrintWriter out, String subEngine, AbstractList ranks, boolean byCategory) {
		if(!byCategory)
			writeItems(out, subEngine, ranks, "");
		else {
			HashMap groups = CategoryManager.groupByCategory((ArrayList)getSettings().getCategories(), (ArrayList) ranks);
			ArrayList list = new ArrayList(groups.keySet());
			// Category keys are sorted so categories appear in a stable order in every output.
			CategoryManager.sortCategories(list);

			for(QueryCategory cat : (ArrayList<QueryCategory>)list) {
				// Ranks grouped under a null category key are not written.
				if(cat == null)
					continue;
				ArrayList aList = (ArrayList)groups.get(cat);
				if(aList != null && aList.size() > 0) {
					out.println("\t\t\t<category>");
					// The category name is escaped.
					out.println("\t\t\t\t<name>" + TextEscaper.escapeXml(cat.GetName()) + "</name>");
					writeItems(out, subEngine, aList, "\t");
					out.println("\t\t\t</category>");
				}						
			}
		}

	}

	/**
	 * Writes one item per RankData; the prefix adds indentation when the items sit inside a
	 * category element.
	 */
	private void writeItems(PrintWriter out, String subGroupName, AbstractList ranks, String prefix) {
		ReportTemplate rs = getSettings();
		for (RankData rd : (AbstractList<RankData>) ranks) {			
			out.println(prefix + "\t\t\t<item>");
			out.println(prefix + "\t\t\t\t<keyword>"
					+ TextEscaper.escapeXml(Application.GetQueryPrintableDisplay(rd.GetAttachedQuery())) 
					+ "</keyword>");
			/**
			 * Write competition
			 */
			try {
				if(rs.isNoResults()){
					// Competition is looked up by the sub-engine name's hash and the keyword id; a
					// null value or any exception leaves the element out.
					Long compValue = this.getSettings().getCompetition(subGroupName.hashCode(), rd.GetKeyId());
					out.println(prefix + "\t\t\t\t<competition>" + compValue.toString() + "</competition>");
				}
			} catch (Exception e) {	}

			/**
			 * Write Search Engine keyword URL
			 */
			try {
				// Per-keyword engine URL, built the same way as getSearchUrl but with the rank's
				// attached query; a failure is logged at INFO and the element is omitted.
				ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineBySubName(subGroupName); 
				URL url = null;
				if( (searchEngine instanceof ISearchEngine4))
					url = ((ISearchEngine4)searchEngine).GetQueryURL1(rd.GetAttachedQuery(), 0, subGroupName);
				else
					url = searchEngine.GetQueryURL(rd.GetAttachedQuery(), 0, subGroupName);
				out.println(prefix + "\t\t\t\t<sekeyurl>" + TextEscaper.escapeText(url.toString()) + "</sekeyurl>");
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO,e.getMessage(),e);
			}
			// Color mode adds the keyword color from the template and the URL color stored on the
			// rank.
			if (rs.isColor()) {
				if (rs.isColor()) {
					out.println(prefix + "\t\t\t\t<keycolor>#" + ReportUtils.toHexString(ReportUtils.getQueryColor(this.getSettings(), rd.GetAttachedQuery())) + "</keycolor>");
				}
				out.println(prefix + "\t\t\t\t<urlcolor>#" + ReportUtils.toHexString(rd.GetURLColor()) + "</urlcolor>");
			}
			out.println(prefix + "\t\t\t\t<highlight>" + ReportUtils.isOverviewHighlighted(rd, rs) + "</highlight>");
			// Tags appear in the order of the selected columns, matching the labels writeHeader
			// puts in itemheader; column ids with no case below produce no tag.
			int[] columns = rs.getSelectedColumns();
			String temp;

			if (columns != null && columns.length > 0)
				for (int cIndex = 0; cIndex < columns.length; cIndex++) {
					int column = columns[cIndex];
					temp = ReportUtils.getRankCellValue(rs, column, rd);
					switch (column) {
					case 0:
						out.println(prefix + "\t\t\t\t<position>" + temp + "</position>");
						break;

					case 1:
						out.println(prefix + "\t\t\t\t<previous>" + temp + "</previous>");
						break;

					case 2:
						out.println(prefix + "\t\t\t\t<change>" + temp + "</change>");
						break;

					case 3:
						out.println(prefix + "\t\t\t\t<page>" + temp + "</page>");
						break;

					case 4:
						out.println(prefix + "\t\t\t\t<best>" + temp + "</best>");
						break;

					case 9:
						out.println(prefix + "\t\t\t\t<priority>" + temp + "</priority>");
						break;

					// The URL column writes the rank's display string instead of the cell value
					// from getRankCellValue.
					case 5:
						out.println(prefix + "\t\t\t\t<url>" + TextEscaper.escapeText(rd.GetDisplayString()) + "</url>");
						break;

					case 10:
						// A null title yields an empty element; otherwise the escaped cell value
						// is written, not the raw title. Column 11 does the same for the
						// description.
						String urlTitle = rd.GetURLTitle();
						if (urlTitle == null)
							urlTitle = "";
						else
							urlTitle = TextEscaper.escapeText(temp);
						out.println(prefix + "\t\t\t\t<urltitle>" + urlTitle + "</urltitle>");
						break;

					case 11:
						String urlDesc = rd.GetURLDescription();
						if (urlDesc == null)
							urlDesc = "";
						else
							urlDesc = TextEscaper.escapeText(temp);
						out.println(prefix + "\t\t\t\t<urldescription>" + urlDesc + "</urldescription>");
						break;
					}
				}
			out.println(prefix + "\t\t\t</item>");
		}

	}

	/**
	 * Writes one engine subgroup in the page-first layout: a new group named by the page
	 * description, with its color, opens when the page changes, and the subgroup carries the
	 * engine name, image and URL.
	 */
	private void writeSubgroupSection(PrintWriter out, String subEngine, DomainPage dp, 
			AbstractList ranks, JFreeChart chart) {
		String pageDescription = null; 
		if(dp != null)
			pageDescription = dp.toString(); 
		else
			pageDescription = ""; 
		boolean hasItems = ranks != null && ranks.size() != 0;
		boolean hasChart = chart != null;
		if (!hasItems && !hasChart && this.lastGroupWritten == null)
			return;
		String searchEngineName = SearchEngineRegistry.getInstance().getDisplayName(subEngine);
		ReportTemplate rs = getSettings(); 
		boolean isNewGroup = this.isNewGroup(subEngine, pageDescription); 
		if (isNewGroup) {	
			if(this.lastGroupWritten != null)
				out.println("\t</group>");
			out.println("\t<group>");
			out.println("\t\t<name>" + TextEscaper.escapeText(pageDescription) + "</name>");
			// Same rule as in writeSubgroup: the shared key advances only on the last pass, but
			// here it holds the page description that isNewGroup compares in this layout.
			if(!out.equals(mainWriter) && hasSecondaryWriter)
				lastGroupWritten = pageDescription;
			else if (!hasSecondaryWriter)
				lastGroupWritten = pageDescription;
			if (rs.isColor())
				out.println("\t\t<color>#" + ReportUtils.toHexString(ReportUtils.getPageColor(this.getSettings(), dp)) + "</color>");
		}
		out.println("\t\t<subgroup>");
		out.println("\t\t\t<name>" + TextEscaper.escapeXml(searchEngineName) + "</name>");
		if(out.equals(mainWriter))
			mainWriter.println("\t\t\t<seimagepath>" + ReportUtils.getImagePath(rs, subEngine.hashCode()) + "</seimagepath>");
		else
		{
			ISearchEngine searchEngine = SearchEngineRegistry.getInstance().getEngineBySubName(subEngine);
			out.println("\t\t\t<seimagepath>" + ReportUtils.getEngineImageCid(searchEngine, rs, subEngine.hashCode()) + "</seimagepath>");
		}
		out.print("\t\t\t<seurl>");
		try {
			out.print(this.getSearchUrl(subEngine));
		} catch(Exception ex) {
			// ignore
		}
		out.println("</seurl>");

		// Charts are written only when the template enables them and the chart is present and not
		// empty.
		if (rs.isCharts()) 
			if (hasChart && !ReportUtils.isChartEmpty(chart)) {
				try {
					String filePath = ReportUtils.saveChartAsPng(chart, subEngine, pageDescription, rs.getTemplateFilePath());
					out.print("\t\t\t<chartimagepath>");
					if(out.equals(mainWriter)){
						out.print(filePath);
					} else {
						out.print(ReportUtils.addEmbeddedImageRef(filePath));
					}
					out.println("</chartimagepath>"); 			
				} catch (IOException e) {
					String msg = LocalizedStrings.format(messages, "html.chart.error",
							searchEngineName, pageDescription, rs.getOutputFilePath());
					AbstractApplication.log(Level.INFO, msg, e);
				}
			}
		if (hasItems)
			writeItemsGrouped(out, subEngine, ranks, rs.isOrganizeByCategories());
		out.println("\t\t</subgroup>");
	}

	/**
	 * Main first, then secondary, so both passes see the same open group before the key advances.
	 */
	private void writeSubgroupToBoth(String subEngine, DomainPage dp,
			AbstractList ranks, JFreeChart chart) {
		this.writeSubgroupSection(this.mainWriter, subEngine, dp, ranks, chart);
		if (this.hasSecondaryWriter)
			this.writeSubgroupSection(this.secondaryWriter, subEngine, dp, ranks, chart);
	}

	/**
	 * Writes the report XML header, the localized labels and icons the template needs, then opens
	 * reportheader with company details, title, project, dates and any trigger conditions.
	 */
	private void writeHeader(PrintWriter out) {
		ReportTemplate rs = getSettings();
		out.println(ReportUtils.buildReportXmlHeader(rs));
		out.println("\t<reportlocaldata>");

		if (rs.isShowLegend())
			ReportUtils.writeLegend(out,rs);

		out.println("\t\t<legendicons>");
		// Legend icons are file links in the main output and embedded image references in the
		// secondary.
		if(out.equals(mainWriter)) {
			out.print(ReportUtils.buildImageLinksXml(rs));
		} else {
			out.print(ReportUtils.buildCidImageXml(rs.getImagesPath(),rs));
		}
		out.println("\t\t</legendicons>");

		out.println("\t\t<itemheader>");
		out.println("\t\t\t<keyword>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "query.title")) + "</keyword>");
		int[] columns = rs.getSelectedColumns();
		// Column labels come from the resource bundle and use the same column-to-tag mapping as
		// writeItems, so header and item elements line up.
		if (columns != null && columns.length > 0)
			for (int cIndex = 0; cIndex < columns.length; cIndex++) {
				int column = columns[cIndex];
				switch (column) {
				case 0:
					out.println("\t\t\t<position>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.pos")) + "</position>");
					break;

				case 1:
					out.println("\t\t\t<previous>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.lpos")) + "</previous>");
					break;

				case 2:
					out.println("\t\t\t<change>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.changes")) + "</change>");
					break;

				case 3:
					out.println("\t\t\t<page>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.pg")) + "</page>");
					break;

				case 4:
					out.println("\t\t\t<best>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.best")) + "</best>");
					break;

				case 5:
					out.println("\t\t\t<url>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "cr.url")) + "</url>");
					break;

				case 9:
					out.println("\t\t\t<priority>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "keywords.title.custom")) + "</priority>");
					break;

				case 10:
					out.println("\t\t\t<urltitle>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "kw.tab.title")) + "</urltitle>");
					break;

				case 11:
					out.println("\t\t\t<urldescription>" 
								+ TextEscaper.escapeXml(LocalizedStrings.getString(messages, "event.description"))
								+ "</urldescription>");
					break;	

				}
			}
		out.println("\t\t</itemheader>");

		out.println("\t\t<top>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "report.gotop")) + "</top>");
		if(out.equals(mainWriter))
			out.println("\t\t<topicon>" + ReportUtils.getToTopImageUrl(rs) + "</topicon>");
		else
			out.println("\t\t<topicon>" + ReportUtils.getToTopImageCid(rs) + "</topicon>");
		boolean isCompare = rs.isComparisonEnabled(); 
		if (isCompare)
			out.println("\t\t<comparetotext>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "compare.to")) + "</comparetotext>");
		Color alternateColor = AppPreferences.getReportAlternateColor();
		// When the alternate row color is disabled, white is written so the alternate rows look
		// like ordinary rows.
		if (!AppPreferences.isUseReportAlternateColor())
			alternateColor = Color.WHITE;
		out.println("\t\t<alternate_color>#" + ReportUtils.toHexString(alternateColor) + "</alternate_color>");
		out.println("\t\t<filter>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "filter.label")) + "</filter>");
		out.println("\t\t<searchEngines_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "se.title")) + ":</searchEngines_text>");
		out.println("\t\t<keywords_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "query.title")) + ":</keywords_text>");
		out.println("\t\t<urls_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(messages, "url.title")) + ":</urls_text>");
		out.println("\t</reportlocaldata>");

		out.println("\t<reportheader>");
		// The last argument is true only for the secondary output.
		if (out.equals(mainWriter)) {
			ReportUtils.writeCompanyDetails(out, rs, false);
		} else {
			ReportUtils.writeCompanyDetails(out, rs, true);
		}

		// Only ampersands are escaped in the title and project name.
		out.println("\t\t<title>" + rs.getTitle().replaceAll("&", "&amp;") + "</title>");
		out.println("\t\t<project>" + getProject().getName().replaceAll("&", "&amp;") + "</project>");
		out.println("\t\t<date>" + Application.GetDateFormatter().formatWithDateFormat(new JulianDay(rs.getDateId()).GetGregorianDate()) + "</date>");
		if (isCompare) {
			int prevDay = rs.getPrevDayRef();
			// A previous day reference of 0 or less is written as "None" instead of a date.
			out.println("\t\t<previousdate>" + (prevDay > 0 ? Application.GetDateFormatter().formatWithDateFormat(new JulianDay(prevDay).GetGregorianDate()) : "None") + "</previousdate>");
		}
		// Only trigger reports add their condition description, with ampersands escaped.
		if( rs instanceof TriggerReportTemplate ){
			out.println("\t\t<conditions>" + ((TriggerReportTemplate)rs).describeConditions().replaceAll("&", "&amp;") + "</conditions>");
		}
	}

}
