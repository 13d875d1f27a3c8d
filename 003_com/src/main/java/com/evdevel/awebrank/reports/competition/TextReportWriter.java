/*
 * Renders a competition report as paginated fixed-width plain text. The constructor fixes the line
 * width and page length from ReportUtils and opens the output file. writeTable then sizes the
 * columns to fill that width and prints padded rows. writeColumnHeaders, newPageIfFull and
 * AddFooter share the linesWritten and pageNumber counters to break pages, repeat the header row
 * and number pages. The expected order is AddHeader, writeTable or AddNoDataMessage, AddFooter,
 * then Close: AddHeader sets linesWritten for the first page, and AddFooter pads from that count
 * to the page bottom.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.reports.IReportWriter;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.Vector;

public class TextReportWriter implements IReportWriter {

	private PrintWriter writer;
	private int width; // chars per line of the report
	/**
	 * Defaults for the data and first columns; writeTable replaces both when the page is wide
	 * enough and otherwise keeps them as the minimum widths.
	 */
	private int columnWidth = 25;
	private int firstColumnWidth = 30;
	private final int linesPerPage; //lines per page of report
	private int linesWritten = 0; //lines written for each page of report
	private int pageNumber = 0; //nr of pages of report
	private int minWidth = 50;	//minimum width for the resulting text file
	private Vector columnHeaders;
	private CompetitionReport2 context;
    private boolean hasSummary = false;

    private ResourceBundle resources = Application.getResourceBundle();

    TextReportWriter(CompetitionReport2 context) throws Exception {
		this.context = context;
		width = ReportUtils.charactersPerLine(6);
		linesPerPage = ReportUtils.linesPerPage(6);

		// Checked before the file is opened, so a too-narrow page setting throws
		// ColumnWidthException without creating any output.
		if(width < this.minWidth) {
			throw new ReportUtils.ColumnWidthException();
		}
		writer = ReportUtils.openReportWriter(this.context.prepareOutputFile(),
                                                 getReport());
		// Read once here; when false, writeTable never touches its summary argument.
		hasSummary = context.getReport().isDisplayTableSummary();

	}

	public void writeTable(
            Vector columnHeaders, Vector rowHeaders, CompetitionSummaryTable summary) {
		int colWidth;
		int firstColumnWidth;

		this.columnHeaders = columnHeaders;

		/*adjust column width so that we use entire page width*/
		colWidth = (width - this.firstColumnWidth) / (columnHeaders.size() - 1);
		firstColumnWidth = width - (columnHeaders.size() - 1) * colWidth;
		if (colWidth < this.columnWidth) {
            width = this.firstColumnWidth + this.columnWidth * (columnHeaders.size() - 1);
        } else {
			this.firstColumnWidth = firstColumnWidth;
			this.columnWidth = colWidth;
		}

		writeColumnHeaders();//write the first row of each page

		// Checked before the first row in case the header lines already reached the page limit.
		newPageIfFull();
		//write all the rows
		for (int row = 0; row < rowHeaders.size(); row++) {
			StringBuffer currentRow = new StringBuffer();
			//write cells
			for (int col = 0; col < ((Vector)rowHeaders.get(0)).size(); col++) {
				if(col == 0) {
					currentRow.append(
							ReportUtils.padString(
							((Vector)rowHeaders.get(row)).get(col).toString(),
							this.firstColumnWidth,
							0 ));
				} else {
					String data = "";
					com.evdevel.awebrank.ui.reports.competition.table.PositionChange pc =
						(PositionChange) ((Vector)rowHeaders.get(row)).get(col);
					// The test reduces to: the cell is enabled, or the not-match preference is
					// set. Any other cell, including a null one, becomes blanks padded to the
					// column width so the following columns stay aligned.
					if (pc != null && 
							((ReportPreferencesPanel.isCompetitionNotMatch()
							&& !pc.getEnabled()) || pc.getEnabled())) {
						data = pc.toString();
					}
					currentRow.append(ReportUtils.padString(data,
							this.columnWidth,
							2 ));					
				}
			}
			writer.println(currentRow.toString());
			linesWritten++;

			// After a page break the column headers are repeated at the top of the new page.
			if(newPageIfFull() == true) {
				writeColumnHeaders();
			}
		}
        // summary table
        if (hasSummary) {
            // summary table
            writer.println();
            // row 1
            StringBuffer sRow1 = new StringBuffer();
            // Each summary cell gets an equal share of the width by integer division, so five
            // columns on a 130-character line get 26 characters each. Only summary rows 0 and 1
            // are printed, and no page check follows them.
            for (int i = 0; i < summary.getColumnCount(); i++) {
                sRow1.append(ReportUtils.padString(summary.getValueAt(0, i).toString(),
                        width / summary.getColumnCount(),
                        2));
            }
            writer.println(sRow1.toString());
            linesWritten++;
            // row 2
            StringBuffer sRow2 = new StringBuffer();
            for (int i = 0; i < summary.getColumnCount(); i++) {
                sRow2.append(ReportUtils.padString(summary.getValueAt(1, i).toString(),
                        width / summary.getColumnCount(),
                        2));
            }
            writer.println(sRow2.toString());
            linesWritten++;
        }
    }

	private void writeColumnHeaders() {
		writer.println();
		StringBuffer currentRow = new StringBuffer();
		for (int col = 0; col < columnHeaders.size(); col++) {
			if(col == 0) {
				currentRow.append(ReportUtils.padString(
						columnHeaders.get(col).toString(),
						this.firstColumnWidth, 0 ));
			} else {
				currentRow.append(ReportUtils.padString(
							columnHeaders.get(col).toString(),
							this.columnWidth, 2 ));
			}
		}
		writer.println(currentRow.toString());
		writer.println();
		// A blank line, the header row and another blank line count as three lines toward the page
		// limit.
		linesWritten += 3;
	}

	/*
	 * Write the header for 1st page
	 */
	public void AddHeader() {
        ReportTemplate report = getReport();
        //company
        ReportUtils.writeCompanyHeader(writer, report, this.width);
		ReportUtils.printHeader(report, writer, width);
		//print the date, comp date and filter name row
		writer.println(ReportUtils.padString(ReportHtmlHelper.csvEscape(report), width,
												2));
		// filter description
		if(report instanceof TriggerReportTemplate) {
			writer.println(ReportUtils.padString(ReportUtils.getFilterDescription(
					(TriggerReportTemplate) report), width, 2));
			// The count restarts here for the first page; lines written by writeCompanyHeader and
			// printHeader are not added to it.
			linesWritten = 4;
		} else {
			linesWritten = 3;
		}
		writer.println();
		linesWritten++;
	}

	public void AddNoDataMessage() {
		writer.println();
        String message = "";
        message = ReportUtils.filterSummaryText(getReport());
        writer.println(message);
        writer.println();
	}

	public void AddFooter() {
        ReportTemplate report = getReport();
		String text;
		ReportUtils.writeSignatureLines(writer, report, width);

		//the footer must be at the bottom of the page
		while(linesWritten++ < this.linesPerPage - 2) {
			writer.println();
		}
		//write the page number
		text = LocalizedStrings.getString(resources,"cr.pg") + " " + (++pageNumber);
		writer.println(ReportUtils.padString(text, width, 2));
		writer.println();
	}

	public void Close() {
		writer.close();
	}

	//@return true if new page is created
	private boolean newPageIfFull() {
		String text;
		// Breaks only when the count reaches exactly linesPerPage - 4, which leaves room for the
		// four-line trailer below. Resetting linesWritten to 0 starts the count for the next page.
		if (linesWritten == this.linesPerPage - 4) 	{
			pageNumber++;
			writer.println();
			text = LocalizedStrings.getString(resources,"cr.pg") + " " + pageNumber;
			writer.println(ReportUtils.padString(text,
							width, 2 ));
			writer.println();
			writer.println();

			linesWritten = 0;
			return true;
		}
		return false;
	}

	private ReportTemplate getReport() {
		return (ReportTemplate)this.context.getReportSettings();
	}

}
