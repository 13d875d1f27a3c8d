/*
 * Writes a competition report as delimited text through a PrintWriter that the constructor opens
 * on the context's prepared output file. Every method writes to that one open stream in call
 * order, so the expected sequence is AddHeader, then writeTable or AddNoDataMessage, then
 * AddFooter and Close. Each field is passed through ReportHtmlHelper.csvEscape and followed by the
 * separator from ReportUtils.csvSeparator, so each table line ends with a trailing separator.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.reports.IReportWriter;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.Vector;

public class CsvReportWriter implements IReportWriter {

	private PrintWriter writer;
	private CompetitionReport2 context;
	/**
	 * Read once in the constructor, so one delimiter is used throughout the file this writer
	 * produces.
	 */
	private final String separator;
	
	private static final ResourceBundle resources = 
		Application.getResourceBundle();

	CsvReportWriter(CompetitionReport2 context) throws Exception{
		this.context = context;
		ReportTemplate report = getReport();
		writer = ReportUtils.openReportWriter(this.context.prepareOutputFile(), report);
		separator = ReportUtils.csvSeparator();
	}
	
	public void writeTable(Vector columnsVector, Vector rowsVector) {
		/*
		 * Begin with an empty row, then the column names
		 */
		writer.println();
		for (int col = 0; col < columnsVector.size(); col++) {
			writer.print(ReportHtmlHelper.csvEscape(
					columnsVector.get(col).toString()) + separator);
		}
		writer.println();

		/*
		 * Write all rows
		 */
		for (int row = 0; row < rowsVector.size(); row++) {
			// The cell count comes from the first row, so every row must have at least that many
			// cells; an empty rowsVector writes only the blank line and the header line.
			for (int rowcol = 0; rowcol < ((Vector) rowsVector.get(0)).size(); rowcol++) {
				if(rowcol==0) {
					//write the first cell of the row
					writer.print(ReportHtmlHelper.csvEscape(
							(((Vector)rowsVector.get(row)).get(rowcol)).toString()) + separator);
				} else {
					//write a data cell
					Object obj = ((Vector)rowsVector.get(row)).get(rowcol);
					com.evdevel.awebrank.ui.reports.competition.table.PositionChange pc = 
						(PositionChange) obj;
					// The test reduces to: the cell is enabled, or the not-match preference is
					// set. A null cell, or a disabled one without the preference, becomes an empty
					// field so later columns stay aligned.
					if (pc != null && 
						((ReportPreferencesPanel.isCompetitionNotMatch()
						&& !pc.getEnabled()) || pc.getEnabled())) {
						writer.print(ReportHtmlHelper.csvEscape(
									(((Vector)rowsVector.get(row)).get(rowcol)).toString()) + separator);						
					} else {
						writer.print(ReportHtmlHelper.csvEscape("") + separator);
					}
				}
			}
			writer.println();
		}
	}

	/*
	 * Write the header for 1st page
	 */
	public void AddHeader() {
		ReportTemplate report = getReport();
		// Print the text header for the top of the file
		ReportUtils.writeHeaderText(writer,report, separator);
		writer.println(ReportUtils.getHeaderLine(report, separator)); // Print the report description
		if (report instanceof TriggerReportTemplate) {
			writer.println(ReportUtils.getFilterDescription((TriggerReportTemplate) report));
		}
	}
	
	public void AddNoDataMessage() {
		writer.println();
		String buf = "";
		// Without report settings the message is an empty line between the two blank lines.
		if(getReport() != null) {
			buf = LocalizedStrings.format(resources, "report.nodata", 
					new Object[] {
						getReport().getDateString(),
						getReport().getPrevDateString(),
						getReport().getFilterName(),
						getReport().getAllVisibleJoined(),
						getReport().getSelectedSeNames(),
						getReport().getAllUrlsJoined()
			});
		}
		writer.println(buf);
		writer.println();
	}
	
	public void AddFooter() {
		ReportTemplate report = getReport();
		// The footer helper takes an AbstractReportTemplate, so the settings object must also be
		// one or this cast throws ClassCastException.
		ReportUtils.writeFooterText(writer, (AbstractReportTemplate) report, separator);
	}
	
	public void Close() {
		writer.close();
	}
	
	private ReportTemplate getReport() {
		// Re-read from the context on each call rather than cached; settings that are not a
		// ReportTemplate fail the cast.
		return (ReportTemplate)this.context.getReportSettings();
	}
}
