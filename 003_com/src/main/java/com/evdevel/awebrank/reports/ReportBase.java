package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.reports.PageDecorator;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.ResourceBundle;

/**
 * Base class for PDF reports.
 */
public abstract class ReportBase extends AbstractReportWriter {

	private boolean headerWritten;
	/**
	 * The report title.
	 */
	private String reportTitle;
	protected static final ResourceBundle bundle = Application.getResourceBundle();
	/**
	 * The current document being built for this report.
	 */
	protected Document document;

	/**
	 * The iText engine that creates actual PDF data.
	 */
	protected PdfWriter writer;

	/**
	 * The page decorator to use for headers and footers.
	 */
	protected PageNumberFooter footer;

	/**
	 * The default table width percentage.
	 */
	public static final float DEFAULT_WIDTH_PERCENT = 70f;

	public static final float NO_LIMIT = -2f;

	public static final float LINE_SPACING = 0.2f;

	public static final int COLUMN_COUNT = 6;
	/**
	 * Use this constructor to initialize the report engine.
	 */
	public ReportBase(String title) {
		this.reportTitle = title;
	}

	/**
	 * Starts a new page without the legend in its footer.
	 */
	protected void startNewPage() {
		// The footer field may be null. Then the page is started without touching the legend. The
		// document must already be set.
		if (footer != null) {
			footer.skipNextPage();
		}
		document.newPage();
	}

	/**
	 * Registers the page decorator on the writer, once.
	 */
	protected void initPageEvents() {
		// The flag is set even when registration fails, so a failed registration is never retried.
		if (headerWritten) {
			return;
		}
		try {
            // This registers a PageDecorator built from the title and the PDF preferences, not the
            // footer field.
            writer.setPageEvent(new PageDecorator(reportTitle, ReportUtils.getCachedFont(10, Font.NORMAL, Color.BLACK),
                    ReportPreferencesPanel.isPdfPageNumberFlag(), ReportPreferencesPanel.getPdfPageNumberAlignmentFlag()));
		} catch (Exception e) {
			// Errors are ignored.
		}
		headerWritten = true;
	}

}
