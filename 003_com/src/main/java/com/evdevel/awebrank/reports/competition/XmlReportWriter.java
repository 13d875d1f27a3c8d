/*
 * Emits a competition report as an XML document, which writeFooter ends with the closing report
 * tag. AddHeader writes a reportlocaldata block of localized labels, legend icons and the
 * alternate row colour, then a reportheader block with company details, title, project and dates.
 * writeTable emits the table element with its column and row data. AddNoDataMessage, AddFooter and
 * Close finish and close the document. Every public step except writeTable writes to the primary
 * writer and, when hasSecondWriter is set, repeats the same section on secondWriter.
 * writeReportHeader picks image references by checking whether the stream it was given is the
 * primary writer.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

public class XmlReportWriter extends AbstractReportWriter {
	private ResourceBundle resources = Application.getResourceBundle();
	private PrintWriter writer;
	private PrintWriter secondWriter;
	/**
	 * -1 means no group element is open; writeNoData closes the group when the value is anything
	 * else and then resets it to -1.
	 */
	private int groupLevel = -1;
	/**
	 * Copy of the writeTable argument; it decides which cell of a row and which column supply the
	 * id and the Query for each data cell's link.
	 */
	private boolean keysOnCols;
	private CompetitionReport2 source;
    private boolean hasSecondWriter;

    /**
     * Only the primary writer is opened here, on the source's prepared output file; secondWriter
     * stays null.
     */
    XmlReportWriter(CompetitionReport2 source, boolean isSEC508Compliance) throws Exception {
		this.source = source;
		ReportTemplate report = getReport();
		writer = ReportUtils.openReportWriter(source.prepareOutputFile(), report);
	}

	@Override
	public void AddHeader() {
		writeReportHeader(writer);
        if (hasSecondWriter) {
            writeReportHeader(secondWriter);
        }
	}

    /**
     * Each label is looked up in the application bundle and escaped before it goes into its
     * element. The notavailable and notupdated elements both use the not.updated key, so they
     * carry the same text.
     */
    public void writeLegendText(PrintWriter out, ReportTemplate report) {
        out.println("\t\t<legendtext>");
        out.println("\t\t\t<added>"
                + TextEscaper.escape(LocalizedStrings.getString(resources,"reports.competition.table.tooltip.added"))
                + "</added>");
        out.println("\t\t\t<notavailable>"
                + TextEscaper.escape(LocalizedStrings.getString(resources,"not.updated"))
                + "</notavailable>");
        out.println("\t\t\t<movedup>"
                + TextEscaper.escape(LocalizedStrings.getString(resources,"reports.competition.table.tooltip.movedup"))
                + "</movedup>");
        out.println("\t\t\t<moveddown>"
                + TextEscaper.escape(LocalizedStrings.getString(resources,"reports.competition.table.tooltip.moveddown"))
                + "</moveddown>");
        out.println("\t\t\t<notchanged>"
                + TextEscaper.escape(LocalizedStrings.getString(resources,"reports.competition.table.tooltip.nochange"))
                + "</notchanged>");
        out.println("\t\t\t<notupdated>"
                + TextEscaper.escape(LocalizedStrings.getString(resources,"not.updated"))
                + "</notupdated>");
        out.println("\t\t</legendtext>");
    }

	private void writeReportHeader(PrintWriter out) {
		ReportTemplate report = getReport();
		// XML document header
		out.println(ReportUtils.buildReportXmlHeader(report));
		out.println("\t<reportlocaldata>");
		// The legend text is written only when the report shows a legend, but the legendicons
		// element that follows is written in every case.
		if (getReport().isShowLegend()) {
			writeLegendText(out, report);
		}

		out.println("\t\t<legendicons>");
        // PrintWriter does not override equals, so this is an identity test. The primary file gets
        // image links from buildImageLinksXml, and any other stream gets the buildCidImageXml form
        // built from the images path. The same test chooses the to-top icon below.
        if (out.equals(writer)) {
		    out.print(ReportUtils.buildImageLinksXml(report));
        } else {
            out.print(ReportUtils.buildCidImageXml(getReport().getImagesPath(), getReport()));
        }
		out.println("\t\t</legendicons>");
		out.println("\t\t<top>"
				+ TextEscaper.escape(LocalizedStrings.getString(resources,"report.gotop"))
				+ "</top>");
        if (out.equals(writer)) {
		    out.println("\t\t<topicon>" + ReportUtils.getToTopImageUrl(report) + "</topicon>");
        } else {
            out.println("\t\t<topicon>" + ReportUtils.getToTopImageCid(getReport()) + "</topicon>");
        }
		// Read once and used both for the compare-to label here and for the previousdate element
		// in the header.
		boolean isComparisonEnabled = report.isComparisonEnabled();
		if (isComparisonEnabled) {
			out.println("\t\t<comparetotext>"
                            + TextEscaper.escape(LocalizedStrings.getString(resources,"compare.to"))
							+ "</comparetotext>");
		}
		// write the alternate row color
		Color color = ReportPreferencesPanel.getReportAlternateColor();
		// When alternate colouring is off, white is written instead of leaving the element out, so
		// the element is present in every header.
		if (!ReportPreferencesPanel.isUseReportAlternateColor())
			color = Color.WHITE;
		out.println("\t\t<alternate_color>#" + ReportUtils.toHexString(color)
				+ "</alternate_color>");
		out.println("\t</reportlocaldata>");

		// header
		out.println("\t<reportheader>");
        // The last argument is true only when writing to the second stream.
        ReportUtils.writeCompanyDetails(out, getReport(), out.equals(secondWriter));
		// Title and project name are escaped for XML like the other fields.
		out.println("\t\t<title>" + TextEscaper.escapeXml(getReport().getTitle())
				+ "</title>");
		// project
		out.println("\t\t<project>" + TextEscaper.escapeXml(getProject().getName())
				+ "</project>");
		// date
		out
				.println("\t\t<date>"
						+ Application.GetDateFormatter().formatWithDateFormat(
								new JulianDay(getReport().getDateId())
										.GetGregorianDate()) + "</date>");
		// A previous-day reference of 0 or below is written as None. A positive value is treated
		// as a Julian day number and formatted with the application's date format.
		if (isComparisonEnabled) {
			int reportDate = report.getPrevDayRef();
			out.println("\t\t<previousdate>"
							+ (reportDate > 0 ? Application.GetDateFormatter()
									.formatWithDateFormat(
											new JulianDay(reportDate)
													.GetGregorianDate())
									: "None") + "</previousdate>");
		}
		writer.println("\t</reportheader>");
	}

	public void writeTable(Vector columnsVector, Vector rowsVector,
			boolean keysOnCols) {
		this.keysOnCols = keysOnCols;
		// begin the table tree
		writer.println("\t<table>");
		// write if keys are on columns
		writer.print("\t\t<keysOnCols>");
		// Printed as the literal text true or false.
		writer.print(this.keysOnCols);
		writer.println("</keysOnCols>");
		// write the column data
		if (columnsVector.size() > 0) {
			writer.println("\t\t<columns>");
			for (int col = 0; col < columnsVector.size(); col++) {
				writer.println("\t\t\t<column>");
				// if searches are on columns, write the query color
				if (columnsVector.get(col) instanceof Query) {
                    Color color;
					writer.print("\t\t\t\t<color>#");
					if (getReport().isColor())
						color = ((Query)columnsVector.get(col)).GetColor();
					else
						color = Color.black;
					writer.print(ReportUtils.toHexString(color));
					writer.println("</color>");
				} else if (columnsVector.get(col) instanceof IdentifiedLabel) {
					writer.print("\t\t\t\t<link>");
					URL actualLink = SearchEngineRegistry.getQueryUrl(
								((IdentifiedLabel)columnsVector.get(col)).getId()
					);
					String idLink = TextEscaper.escape(actualLink.toString());
					writer.print(idLink);
					writer.println("</link>");
				}
				writer.print("\t\t\t\t<name>");
				writer.print(TextEscaper.escape(columnsVector.get(col).toString()));
				writer.println("</name>");
				writer.println("\t\t\t</column>");
			}
			writer.println("\t\t</columns>");
		}
		// write the row data
		if (rowsVector.size() > 0
				&& ((Vector)rowsVector.get(0)).size() > 0) {
			writer.println("\t\t<rows>");
			for (int row = 0; row < rowsVector.size(); row++) {
				writer.println("\t\t\t<row>");
				for (int rowcol = 0; rowcol < ((Vector) rowsVector.get(0))
						.size(); rowcol++) {
					writer.println("\t\t\t\t<datacell>");
                    Color color;
					// competition case, rowsVector are of Query type
					if (((Vector)rowsVector.get(row)).get(rowcol) instanceof Query) {
						Query q = (Query) ((Vector) rowsVector.get(row))
								.get(rowcol);
						// write the query name
						writer.print("\t\t\t\t\t<rowname>");
						writer.print(TextEscaper.escape(q.toString()));
						writer.println("</rowname>");
						writer.print("\t\t\t\t\t<color>#");
						if (getReport().isColor())
							color = q.GetColor();
						else
							color = Color.black;
						writer.print(ReportUtils.toHexString(color));
						writer.println("</color>");
					} else if (((Vector)rowsVector.get(row)).get(rowcol)
							instanceof IdentifiedLabel) {
						IdentifiedLabel idLabel = (IdentifiedLabel) ((Vector)rowsVector
								.get(row)).get(rowcol);
						writer.print("\t\t\t\t\t<rowname>");
						writer.print(TextEscaper.escape(idLabel.toString()));
						writer.println("</rowname>");
						writer.print("\t\t\t\t\t<link>");
						URL idLink = SearchEngineRegistry.getQueryUrl(
								((IdentifiedLabel)((Vector)rowsVector.get(row)).get(rowcol)).getId()
						);
						writer.print(TextEscaper.escape(idLink.toString()));
						writer.println("</link>");
					} else {
						// write the data cells
						PositionChange pc = (PositionChange) ((Vector) rowsVector
								.get(row)).get(rowcol);
						String rankString = null;
						String prevRankString = null;
						// Current rank text: a null cell or null rank gives ?, change state -2
						// gives ?, change state -3 gives -, and anything else gives the rank
						// number.
						if (pc != null && pc.getCurrentRank() != null) {
							if (pc.getChangeState() == -2) {
								rankString = "?";
							} else if (pc.getChangeState() == -3) {
								rankString = "-";
							} else {
								rankString = pc.getCurrentRank().toString();
							}
						} else {
							rankString = "?"; // means not updated
						}
						//write the first rank
						writer.print("\t\t\t\t\t<position>");
						// A null cell leaves the position empty. The condition reduces to:
						// enabled, or the "display not match" preference is set.
						if (pc != null && (
								(ReportPreferencesPanel.isCompetitionNotMatch()
								&& !pc.getEnabled()) || pc.getEnabled())) {
							writer.print(TextEscaper
									.escape(rankString));									
						}	
						writer.println("</position>");
						// Previous rank text: a null cell or null rank gives ?, a positive rank
						// gives its number, -1 gives ?, and 0 gives -.
						if (pc == null || pc.getPreviousRank() == null) {
							prevRankString = "?";
						} else if (pc.getPreviousRank() > 0L) {
							prevRankString = pc.getPreviousRank().toString();
						} else if (pc.getPreviousRank().longValue() == -1L) {
							prevRankString = "?";
						} else if (pc.getPreviousRank().longValue() == 0L) {
							prevRankString = "-";
						}
						//write the previous rank
						writer.print("\t\t\t\t\t<prevpos>");
						// Like the current position, the previous position is written when the
						// cell is enabled or the "display not match" preference is on.
						if (pc != null && (
								(ReportPreferencesPanel.isCompetitionNotMatch()
								&& !pc.getEnabled()) || pc.getEnabled())) {
							writer.print(TextEscaper
									.escape(prevRankString));									
						}
						writer.println("</prevpos>");
						writer.print("\t\t\t\t\t<link>");
						URL url;
						// With keys on columns, the row's first cell must be an IdentifiedLabel
						// and the column a Query; otherwise the column is the IdentifiedLabel and
						// the row's first cell the Query. Any other mix throws ClassCastException,
						// and columnsVector must have at least as many entries as a row has cells.
						if (keysOnCols) {
							url = ReportUtils.getSearchPageUrl(
									((IdentifiedLabel)((Vector)rowsVector.get(row)).get(0)).getId().intValue(),
									(Query) columnsVector.get(rowcol), 1);
						} else {
							url = ReportUtils.getSearchPageUrl(
									((IdentifiedLabel)columnsVector.get(rowcol)).getId().intValue(),
									(Query) ((Vector) rowsVector.get(row)).get(0), 1);
						}
						// prepare the exported non-local link
						writer.print(TextEscaper.escape(url.toString()));
						writer.println("</link>");
					}
					writer.println("\t\t\t\t</datacell>");
				}
				writer.println("\t\t\t</row>");
			}
			writer.println("\t\t</rows>");
		}
		writer.println("\t</table>");
	}

	@Override
	public void AddNoDataMessage() {
		writeNoData(writer);
		if (hasSecondWriter) {
			writeNoData(secondWriter);
		}
	};

	private void writeNoData(PrintWriter out) {
		String noDataMessage = ReportUtils.noDataMessageXml(getReport());
		// close the open group
		if (groupLevel != -1) {
			out.println("\t</group>");
		}
		out.println(noDataMessage);
		groupLevel = -1;
	}

	@Override
	public void AddFooter() {
		writeFooter(writer);
		if (hasSecondWriter) {
			writeFooter(secondWriter);
		}
	}

	private void writeFooter(PrintWriter out) {
		// report footer
		ReportUtils.writeReportFooter(out, getReport());
		out.println("</report>");
	}

	@Override
	public void Close() {
		// close the report
		closeWriter(writer);
		if (hasSecondWriter) {
			closeWriter(secondWriter);
		}
	}

	public void closeWriter(PrintWriter out) {
		out.close();
	}
	
	/**
	 * Re-read from the source on each call rather than cached.
	 */
	private ReportTemplate getReport() {
		return (ReportTemplate)this.source.getReportSettings();
	}

	/**
	 * Like getReport, this is cast from the source on each call.
	 */
	private Project getProject() {
		return (Project)this.source.getProject();
	}

}
