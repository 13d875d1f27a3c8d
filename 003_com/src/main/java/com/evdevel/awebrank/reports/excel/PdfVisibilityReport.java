package com.evdevel.awebrank.reports.excel;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.overview.OverviewPdfReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityChart;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * PDF Visibility report
 */
public class PdfVisibilityReport extends ReportBase {
	private VisibilityReport context;

	private static final ResourceBundle messages = Application
			.getResourceBundle();

	private PdfOutline outline = null;

	private static final float MIN_COLUMN_PERCENT = 15;

	/**
	 * These layout fields are static, so they are shared by every instance and written by
	 * prepareLayout. resetState must run before a report is laid out, and two reports must not be
	 * built at the same time.
	 */
	private static int columnCount; // count of columns in table, without page name column

	private static int rowsPerTable; // data columns per table when the report is split into several tables

	private static int tableCount;

	private static int lastTableRows; // data columns of the last table

	private Rectangle pageRect;

	private static boolean verticalLayout;

	/** Max length of column name, after which it is truncated. */
	private static final int MAX_TEXT_LENGTH = 50;

	// minimum width for metric data (Inches)
	private static float MIN_COLUMN_WIDTH = 1.25f;

	private static float MIN_COLUMN_WIDTH_FALLBACK = 0.33f;

	public PdfVisibilityReport(VisibilityReport context) throws Exception

	{
		super(ReportUtils.getHeaderText(context.getReport()));

		// Clears the static layout left over from the previous report before this one computes its
		// own.
		resetState();

		this.context = context;
		pageRect = ReportUtils.pageRectangle(2);

		ReportTemplate definition = getDefinition();
		document = ReportUtils.createDocument(definition);
		writer = ReportUtils.createPdfWriter(document, this.context);

		//add page number to page footer
		if (definition.isShowLegendOnEachPage()) {
			writer.setPageEvent(new PageNumberFooter(true, ReportUtils
					.getHeaderText(context.getReport())));
		} else {
			initPageEvents();
		}

		document.open();

	}

	/**
	 * Writes the report tables and the chart pages.
	 */
	@Override
	public void populate(Collection AvMetaData, ArrayList chartPageList) {
		// Must run before the add*Tables calls. It sets columnCount, verticalLayout and the table
		// split that they read.
		prepareLayout(getDefinition(), AvMetaData, context.getColumnIndexes(),
				pageRect);
		if (AvMetaData != null && AvMetaData.size() > 0) {
			if (VisibilityReport2.isPageReport(getDefinition())) {
				addTransposedTables(getDefinition(), AvMetaData, document,
						pageRect, context.getColumnIndexes());
			} else {
				addTables(getDefinition(), AvMetaData, document, pageRect,
						context.getColumnIndexes());
			}

		}

		// pdf is generated, we should generate charts
		if (chartPageList != null) {
			Iterator iter = chartPageList.iterator();
			while (iter.hasNext()) {
				VisibilityChart chartPage = (VisibilityChart) iter.next();
				document.newPage();
				try {
					ReportUtils.drawChart(document, writer, chartPage
							.getChart(), getDefinition());
				} catch (Exception ex) {
					Application.log(Level.INFO, "Cannot write chart "
							+ chartPage.getLogName(), ex);
				}

				// after the last chart, start a new page when the legend is shown
				if (!iter.hasNext() && getDefinition().isShowLegend()){
					document.newPage();
				}	
			}
		}
		

		
	}

	/**
	 * Returns the page rectangle for the given report template.
	 * 
	 * @param definition
	 * @return Rectangle
	 */
	public static Rectangle rectangleFor(ReportTemplate definition) {
		// Types 2 and 5 share the same page rectangle. Any other type returns null, so callers
		// must handle null.
		switch (definition.getType()) {
		case 0:
			return ReportUtils.pageRectangle(0);
		case 2:
		case 5:
			return ReportUtils.pageRectangle(2);
		case 3:
			return ReportUtils.pageRectangle(3);
		case 4:
			return ReportUtils.pageRectangle(4);
		default:
			return null;
		}

	}

	/**
	 * Add the Headers to the PDF Document
	 */
	public void AddHeader() {
		ReportTemplate definition = getDefinition();
		Project project = this.getProject();
		try {
			//Add the bookmark
			addOutline(ReportUtils.getHeaderText(definition));
			//Add Header with report name
			ReportUtils.addReportHeader(document, definition, project);
		} catch (Exception ex) {
			String error = LocalizedStrings.format(messages,
					"pdf.document.error.header", definition.getOutputFilePath());
			AbstractApplication.log(Level.INFO, error, ex);
		}
	}

	/**
	 * Add the appropriate no data message to the Pdf document 
	 */
	public void AddNoDataMessage() {

		try {
			document.add(ReportUtils.createFilterParagraph(getDefinition()));
		} catch (DocumentException ex) {
			AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Add footer content to the pdf document.
	 */
	public void AddFooter() {
		// Footer info is added only when the report is saved without a prompt.
		if (context.isSaveWithoutPrompt())
			ReportUtils.addNoDataMessage(this);

		try {
			ReportUtils.addDescriptionTable(document, writer,
					getDefinition(), context.isSaveWithoutPrompt());
		} catch (Exception ex) {
			String error = LocalizedStrings.format(messages,
					"pdf.document.error.header", getDefinition()
							.getOutputFilePath());
			AbstractApplication.log(Level.INFO, error, ex);
		}

	}

	/**
	 * Close the pdf document
	 */
	public void Close() {
		// Errors while closing are ignored.
		try {
			document.close();

		} catch (Exception ex) {
		}
	}

	/**
	 * Resets report state.
	 */
	public static void resetState() {
		verticalLayout = false;
		rowsPerTable = 0;
		lastTableRows = 0;
		columnCount = 0;
		tableCount = 0;
	}

	/**
	 * Prepares layout for report.
	 * 
	 * @param definition
	 * @param AvMetaData
	 * @param columnsIndexes
	 * @param pageRect
	 */
	public static void prepareLayout(ReportTemplate definition,
			Collection AvMetaData, int[] columnsIndexes, Rectangle pageRect) {
		ApplicationBase2 storage = Application.GetStorage();
		columnCount = 0;

		// In page reports the data columns are the selected metrics. Otherwise each item of
		// AvMetaData becomes a column.
		if (VisibilityReport2.isPageReport(definition)) {
			columnCount = columnsIndexes.length;

		} else
			columnCount = AvMetaData == null ? 0 : AvMetaData.size();

		// 0 = never vertical, 1 = always vertical, 2 = vertical above a column count
		switch (storage.getInt("PdfSesVertical", 2)) {
		case 0:
			verticalLayout = false;
			break;
		case 1:
			verticalLayout = true;
			break;
		case 2:
			int pdfSesVerticalNumber = storage.getInt(
					"PdfSesVerticalNumber", 8);
			// With the default threshold of 8, a ninth data column switches the layout to
			// vertical.
			verticalLayout = pdfSesVerticalNumber < columnCount;
			break;
		}

		float[] columnWidths = computeColumnWidths(definition, columnCount,
				pageRect);

		// not all columns fit in a single table
		if (columnWidths.length < columnCount + 1) {
			computeTableLayout(columnCount, columnWidths.length - 1);
		}
	}

	/**
	 * Adds tables with pages as rows and metrics as columns.
	 * 
	 * @param definition
	 * @param AvMetaData
	 * @param document
	 * @param pageRect
	 * @param columnsIndexes
	 */
	public static void addTransposedTables(ReportTemplate definition,
			Collection AvMetaData, Document document, Rectangle pageRect,
			int[] columnsIndexes) {
		PdfPTable[] tables;
		PdfPTable table;
		try {
			if (!hasMultipleTables()) {
				table = new PdfPTable(columnCount + 1);
				setTableWidths(definition, table, columnCount, pageRect);
				addLabelRow(definition, table, -1, columnsIndexes);
				addPageRows(definition, table, AvMetaData, -1, columnsIndexes);
				table.getDefaultCell().setBorder(0);
				document.add(table);
				Paragraph para = new Paragraph(Application.LINE_SEPARATOR);
				para.setLeading(10f);
				document.add(para);
			} else {
				tables = new PdfPTable[tableCount];
				int start;
				int num;
				for (int i = 0; i < tableCount; i++) {
					num = 0;
					// The last table uses lastTableRows only when the columns do not divide evenly
					// by rowsPerTable. Otherwise every table holds rowsPerTable columns.
					if (i == tableCount - 1 && columnCount % rowsPerTable != 0) {
						num = lastTableRows;

					} else
						num = rowsPerTable;

					table = new PdfPTable(num + 1);
					setTableWidths(definition, table, num, pageRect);
					start = i * rowsPerTable;
					addLabelRow(definition, table, start, columnsIndexes);
					addPageRows(definition, table, AvMetaData, start, columnsIndexes);

					tables[i] = table;
				}
				for (int i = 0; i < tableCount; i++) {
					document.add(tables[i]);
					Paragraph para = new Paragraph(Application.LINE_SEPARATOR);
					para.setLeading(10f);
					document.add(para);

				}
			}
		} catch (Exception ex) {
			
			String error = "Error creating visibility report "
					+ definition.getOutputFilePath();
			AbstractApplication.log(Level.INFO, error, ex);
		}
	}

	/**
	 * Adds tables with metrics as rows and pages as columns.
	 * 
	 * @param definition
	 * @param AvMetaData
	 * @param document
	 * @param pageRect
	 * @param columnsIndexes
	 */

	public static void addTables(ReportTemplate definition,
			Collection AvMetaData, Document document, Rectangle pageRect,
			int[] columnsIndexes) {
		PdfPTable[] tables;

		PdfPTable table;

		try {
			if (!hasMultipleTables()) {
				table = new PdfPTable(columnCount + 1);
				setTableWidths(definition, table, columnCount, pageRect);
				addPageNameColumn(definition, table, AvMetaData, -1);
				addMetricRows(definition, table, AvMetaData, -1, columnsIndexes);
				table.getDefaultCell().setBorder(0);
				document.add(table);
				Paragraph para = new Paragraph(Application.LINE_SEPARATOR);
				para.setLeading(10f);
				document.add(para);
			} else {
				tables = new PdfPTable[tableCount];
				int start, num;

				for (int i = 0; i < tableCount; i++) {
					num = 0;
					// Same split as in addTransposedTables: the last table is shorter only when
					// columnCount % rowsPerTable is not 0.
					if (i == tableCount - 1 && columnCount % rowsPerTable != 0) {
						num = lastTableRows;
					} else
						num = rowsPerTable;
					table = new PdfPTable(num + 1);
					setTableWidths(definition, table, num, pageRect);
					start = i * rowsPerTable;
					addPageNameColumn(definition, table, AvMetaData, start);
					addMetricRows(definition, table, AvMetaData, start, columnsIndexes);

					tables[i] = table;
				}
				for (int i = 0; i < tableCount; i++) {
					document.add(tables[i]);
					Paragraph para = new Paragraph(Application.LINE_SEPARATOR);
					para.setLeading(10f);
					document.add(para);

				}
			}
		} catch (Exception ex) {
			String error = "Error creating visibility report "
					+ definition.getOutputFilePath();
			AbstractApplication.log(Level.INFO, error, ex);		}
	}

	/**
	 * Returns the report template definition
	 * 
	 * @return Report Template Definition
	 */
	private ReportTemplate getDefinition() {
		return (ReportTemplate) context.getReportSettings();
	}

	/**
	 * Returns the current Project
	 * 
	 * @return Project representing current project
	 */
	private Project getProject() {
		return (Project) context.getProject();
	}

	/**
	 * Adds an outline to the current document
	 * 
	 * @param outlineName
	 *            String representing the name for the outline
	 * @throws Exception
	 */
	private void addOutline(String outlineName) throws Exception {
		// The outline target fits the page width at the top of the current page.
		PdfDestination dest = new PdfDestination(PdfDestination.FITH,
				document.getPageSize().getHeight());

		PdfContentByte cb = writer.getDirectContent();
		// Filling outlines
		outline = new PdfOutline(cb.getRootOutline(), dest, outlineName);
		// Writing the outline to
		cb.addOutline(outline, outlineName);
	}

	/**
	 * Calculates column width percents. The first column gets at least
	 * MIN_COLUMN_PERCENT; if the data columns are too narrow or too many,
	 * fewer columns are returned.
	 * 
	 * @param definition
	 * @param columnCount_
	 *            Number of columns (without page name column).
	 * @param pageRect
	 * @return float[] Column width percents.
	 */
	private static float[] computeColumnWidths(ReportTemplate definition,
			int columnCount_, Rectangle pageRect) {
		int totalColumnCount = columnCount_ + 1;
		float[] columnWidthPercents = new float[totalColumnCount];

		// 1. 'Linear' table: equal columns.
		float commonColumnPercent = 100 / totalColumnCount;
		if (commonColumnPercent < MIN_COLUMN_PERCENT) {
			// The label column keeps 15 percent and the data columns share the other 85 percent.
			// Zero data columns never reach this branch, because 100 / 1 is not below 15.
			float columnPercent = (100f - MIN_COLUMN_PERCENT) / columnCount_;
			columnWidthPercents[0] = MIN_COLUMN_PERCENT;
			for (int i = 0; i < columnCount_; i++)
				columnWidthPercents[i + 1] = columnPercent;

		} else {// normal way
			for (int i = 0; i < totalColumnCount; i++)
				columnWidthPercents[i] = commonColumnPercent;

		}

		// 2. Check the data column width against the minimum width.
		// width of a page and vertical options impact this
		float width = pageRect.getWidth();
		width -= PageSetupPrefs.getPageLeft();
		width -= PageSetupPrefs.getPageRight();

		int firstDataColumn = 1;
		// Guards the case of no data columns, where only the label column exists.
		if (columnWidthPercents.length <= firstDataColumn)
			firstDataColumn = 0;
		float dataColumnPercent = columnWidthPercents[firstDataColumn];
		// The page width is in points, 72 per inch, and the percent is divided by 100. For example
		// 720 points at 10 percent gives 1 inch.
		float dataColumnWidth = width * dataColumnPercent / 7200f; // Inches (72*100)
		float minDataColumnWidth = 0;
		if (!verticalLayout) {
			minDataColumnWidth = MIN_COLUMN_WIDTH;

		} else
			if (definition.isComparisonEnabled()
					&& definition.getPrevDayRef() != -1) {
				minDataColumnWidth = MIN_COLUMN_WIDTH;

			} else
				minDataColumnWidth = MIN_COLUMN_WIDTH_FALLBACK;

		int maxColumnCount = ReportUtils.getColumnsPerPage() + 1;
		// Despite its name, this is true when there are more columns than the per-page maximum
		// allows.
		boolean isColumnNumbersFit = maxColumnCount < columnWidthPercents.length;
		if (dataColumnWidth < minDataColumnWidth || isColumnNumbersFit) {
			// 3. Calculate column count per page.
			int firstColumnCount = (int) (0.85f * width / 72f / minDataColumnWidth);
			if (maxColumnCount < firstColumnCount)
				firstColumnCount = maxColumnCount;

			// 4. Calculate column percents.
			float dataColumnsPercent = (100 - MIN_COLUMN_PERCENT)
					/ firstColumnCount;

			// The array length here becomes the per-page column count, counting the label column,
			// that prepareLayout passes on.
			columnWidthPercents = new float[firstColumnCount];
			// 5. Set column widths.
			columnWidthPercents[0] = MIN_COLUMN_PERCENT;

			for (int i = 1; i < firstColumnCount; i++)
				columnWidthPercents[i] = dataColumnsPercent;
		}

		return columnWidthPercents;
	}

	/**
	 * Computes how the columns are split into several tables: the table count,
	 * the columns per table and the columns of the last table.
	 * 
	 * @param columnCount int Number of columns (without page name column).
	 * @param maxColumnPerPage int Max columns per page.
	 */
	private static void computeTableLayout(int columnCount, int maxColumnPerPage) {
		tableCount = columnCount / maxColumnPerPage +
				(((columnCount % maxColumnPerPage) == 0) ? 0 : 1);
		// Spreads the columns evenly instead of filling every table to the maximum. 10 columns
		// over 3 tables average 3.33.
		float f = (float) columnCount / tableCount; // average columns per table
		int avg = Math.round(f);
		// Math.round rounds 3.33 down to 3, so 1 is added when the average had a fraction, giving
		// 4. An average of 3.5 already rounds to 4 and gets nothing more.
		avg += ((f - (float) avg > 0f) ? 1 : 0); // round up
		// With 4 columns per table, 3 tables hold 12 columns, so the last table has 12 - 10 = 2
		// missing and keeps 4 - 2 = 2 columns.
		int n = avg * tableCount - columnCount; // columns missing from the last table
		lastTableRows = avg - n;
		// A value above zero here is what makes hasMultipleTables return true. resetState sets it
		// back to 0 for a single table.
		rowsPerTable = avg;

	}

	/**
	 * Makes cell, which contains an up or down change image.
	 * 
	 * @param change Change value.
	 * @param shadeRow Shaded row flag.
	 * @return PdfPCell Gain/loss cell.
	 */
	private static PdfPCell gainLossCell(int change, boolean shadeRow) {
		PdfPCell cell = new PdfPCell();
		try {
			Image imgChange = null;
			Color clr = Color.BLACK;
			boolean useColors = ReportPreferencesPanel.isUseColorChanges();
			if (change > 0) {
				imgChange = ReportUtils.createChangeImage(1, 0);
				if (useColors) {
					clr = Color.BLUE;
				}
			} else if (change == 0) {
				imgChange = ReportUtils.createChangeImage(0, 0);
			} else {
				imgChange = ReportUtils.createChangeImage(0, 1);
				if (useColors) {
					clr = Color.RED;
				}
			}

			String valueText = "";
			String changeText = "";
			if (Math.abs(change) == 0) {
				valueText = "";
				changeText = "";
			} else {
				valueText = String.valueOf(Math.abs(change));
				changeText = "";
			}

			cell = pairCell(valueText, changeText, imgChange, shadeRow, clr,
					Element.ALIGN_CENTER);

		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Failed to add gain/loss cell", ex);
		}
		return cell;
	}

	/**
	 * PdfVisibilityReport.intValueCell
	 * 
	 * @param cur
	 *            current position
	 * @param prev
	 *            previous position
	 * @param avmetricIndex
	 *            metric index
	 * @param clr
	 *            row font color
	 * @param shadeRow
	 *            shaded row flag
	 */
	private static PdfPCell intValueCell(int cur, int prev, int avmetricIndex,
			Color clr, boolean shadeRow) throws Exception {

		String valueText = null;
		Image imgChange = null;
		String changeText = null;

		if (cur < 0) {
			valueText = "-";
			changeText = "";
		} else {
			valueText = Integer.toString(cur);
			if (prev < 0) { // previous is no data
				changeText = "";

			} else {
				// Metric 18 passes its arguments to the change image as (prev, cur), the reverse
				// of other metrics, so the up and down direction is flipped for it.
				if (avmetricIndex == 18) {
					imgChange = ReportUtils.createRankChangeImage(prev, cur,
							false);
					changeText = ReportUtils.formatPositionDelta(prev, cur);
				} else {
					imgChange = ReportUtils.createRankChangeImage(cur, prev,
							false);
					changeText = ReportUtils.formatPositionDelta(prev, cur);

				}

			}
		}
		return pairCellWithType(valueText, changeText, imgChange, shadeRow,
				clr, Element.ALIGN_CENTER, avmetricIndex);

	}

	/**
	 * PdfVisibilityReport.floatValueCell
	 * 
	 * @param cur
	 *            float current, shifted down by one (negative means no data); the value shown
	 *            adds 1 back
	 * @param prev
	 *            float previous, shifted down by one
	 * @param avmetricIndex
	 *            metric index
	 * @param clr
	 *            row font color
	 * @param shadeRow
	 *            shaded row flag
	 */
	private static PdfPCell floatValueCell(float cur, float prev,
			int avmetricIndex, Color clr, boolean shadeRow) throws Exception {
		String valueText = null;
		Image imgChange = null;
		String changeText = null;

		if (cur < 0) {
			valueText = "-";
			changeText = "";
		} else
		{
			valueText = "";
			changeText = "";

			if (avmetricIndex == 18) {
				valueText = Integer.toString((int) cur + 1);
				if (prev < 0) { // previous is no data
					changeText = "";

				} else {
					imgChange = ReportUtils.createRankChangeImage(prev, cur,
							false);
					changeText = ReportUtils.formatPositionDelta((int) prev,
							(int) cur);

				}
			} else if (avmetricIndex == 19) {
				valueText = Integer.toString((int) cur + 1);
				if (prev < 0) { // previous is no data
					changeText = "";

				} else {
					imgChange = ReportUtils.createRankChangeImage(cur, prev,
							false);
					changeText = ReportUtils.formatPositionDelta((int) prev,
							(int) cur);

				}
			} else if (avmetricIndex == 20
					|| avmetricIndex == 21) {

				// The value is shown without its sign. A negative value never reaches this point,
				// because it is caught by the no-data branch above.
				valueText = ReportUtils.twoDecimalFormat.format(Math.abs(cur + 1));
				if (prev < 0) { // previous is no data
					changeText = "";

				} else {
					imgChange = ReportUtils.createRankChangeImage(prev, cur,
							false);
					changeText = ReportUtils.formatRankDeltaDefault(prev, cur);

				}

			}
		}
		return pairCellWithType(valueText, changeText, imgChange, shadeRow,
				clr, Element.ALIGN_CENTER, avmetricIndex);

	}

	/**
	 * Checks if report has multiple tables
	 * 
	 * @return true if has multiple tables
	 */
	private static boolean hasMultipleTables() {
		// True only after computeTableLayout has run, since rowsPerTable stays 0 while everything
		// fits in one table.
		return rowsPerTable > 0;
	}

	/**
	 * Utils method sets table widths.
	 * 
	 * @param table
	 * @param columnWidths
	 * @throws Exception
	 */
	private static void applyWidths(PdfPTable table, float[] columnWidths)
			throws Exception {
		table.setWidths(columnWidths);
		table.setWidthPercentage(100f);
		// Repeats the first row as a header on every page a table spans.
		table.setHeaderRows(1);
	}

	/**
	 * Calculates and sets widths for the table.
	 * 
	 * @param definition
	 * @param table
	 * @param columnCount
	 * @param pageRect
	 * @throws Exception
	 */
	private static void setTableWidths(ReportTemplate definition,
			PdfPTable table, int columnCount, Rectangle pageRect)
			throws Exception {
		float[] columnWidths = computeColumnWidths(definition, columnCount,
				pageRect);
		applyWidths(table, columnWidths);
	}

	/**
	 * Adds the header row with the page names.
	 * 
	 * @param definition
	 * @param table
	 * @param AvMetaData
	 * @param labelLeft start index, or -1 for all pages
	 * @throws Exception
	 */
	private static void addPageNameColumn(ReportTemplate definition,
			PdfPTable table, Collection AvMetaData, int labelLeft)
			throws Exception {
		PdfPCell dataCell = null;
		String string = null;
		// For types 2 and 5 the corner cell stays empty.
		if (definition.getType() == 2
				|| definition.getType() == 5) {
			string = "";
		} else {
			string = LocalizedStrings.getString(messages, "report.visibility");
		}
		dataCell = headerCell(string);
		table.addCell(dataCell);

		DomainPage row;
		int c = 0;
		for (Iterator i = AvMetaData.iterator(); i.hasNext();) {
			if (labelLeft < 0 || //all	
					(c < labelLeft + rowsPerTable && labelLeft <= c)) {
				row = ((DomainRow) i.next()).getDomainPage();

				Color color = ReportUtils.getPageColor(definition, row);
				dataCell = textCell(row.toString(), Element.ALIGN_CENTER, color);
				table.addCell(dataCell);

			} else {
				i.next();
			}
			c++;
		}
	}

	/**
	 * Adds the header row with the metric labels.
	 * 
	 * @param definition
	 * @param table 
	 * @param labelLeft start index, or -1 for all metrics
	 * @param columnsIndexes 
	 * @throws Exception
	 */
	private static void addLabelRow(ReportTemplate definition,
			PdfPTable table, int labelLeft, int columnsIndexes[])
			throws Exception {
		PdfPCell dataCell = null;
		String string;
		if (definition.getType() == 2
				|| definition.getType() == 5) {
			string = LocalizedStrings.getString(messages, "domain.page");
		} else
			string = LocalizedStrings.getString(messages, "report.visibility");
		dataCell = headerCell(string);
		table.addCell(dataCell);

		for (int avMetricsTableIndex = 0; avMetricsTableIndex < columnsIndexes.length; avMetricsTableIndex++) {

			string = LocalizedStrings.getString(messages,
					VisibilityTableOutputPanel.labelKeys[columnsIndexes[avMetricsTableIndex]]);

			if (labelLeft < 0 || //all	
					(avMetricsTableIndex < labelLeft + rowsPerTable && labelLeft <= avMetricsTableIndex)) {
				dataCell = textCell(string, Element.ALIGN_CENTER, Color.BLACK);

				table.addCell(dataCell);
			}
		}
	}

	/**
	 * Adds one row per metric, with one cell per page.
	 * 
	 * @param definition
	 * @param table
	 * @param AvMetaData
	 * @param labelLeft start index, or -1 for all pages
	 * @param columnsIndexes
	 * @throws Exception
	 */
	private static void addMetricRows(ReportTemplate definition,
			PdfPTable table, Collection AvMetaData, int labelLeft,
			int[] columnsIndexes) throws Exception {

		PdfPCell dataCell = null;
		Color color;
		String string;

		int rowCount = 0;
		int avmetricIndex;

		float current;
		float previous;
		boolean isAlternateColor_ = ReportPreferencesPanel
				.isUseReportAlternateColor();
		boolean isComparison = definition.isComparisonEnabled()
				&& definition.getPrevDayRef() != -1;

		for (int avMetricsTableIndex = 0; avMetricsTableIndex < columnsIndexes.length; avMetricsTableIndex++) {
			// Shading is counted per metric row, so every other row is shaded, starting with the
			// first.
			boolean shadeRow = (rowCount++ % 2) == 0 && isAlternateColor_;

			string = LocalizedStrings.getString(messages,
					VisibilityTableOutputPanel.labelKeys[columnsIndexes[avMetricsTableIndex]]);

			dataCell = valueCell(string, shadeRow, Color.BLACK,
					Element.ALIGN_LEFT);
			table.addCell(dataCell);

			int col = 0;
			for (Iterator j = AvMetaData.iterator(); j.hasNext();) {
				// Selects the pages that belong to this table's slice of columns. Pages outside
				// the slice are consumed without adding a cell.
				if (labelLeft < 0 || //all	
						(col < labelLeft + rowsPerTable && labelLeft <= col)) {
					DomainRow avRowMetaData = (DomainRow) j.next();

					float ranks[] = ReportUtils.getRankValues(
							avRowMetaData, avMetricsTableIndex, columnsIndexes);

					current = ranks[0];
					previous = ranks[1];

					// Values are stored shifted up by one, so after this step a negative value
					// means no data. Callers that need the stored value add 1 back.
					current--;
					previous--;

					avmetricIndex = columnsIndexes[avMetricsTableIndex];
					if (isComparison) {
						color = Color.BLACK;
						if (ReportPreferencesPanel.isUseColorChanges())
							color = ReportUtils.getDeltaColor(current, previous);

						if (avmetricIndex == 16
								|| avmetricIndex == 17) {
							// Passes the unshifted stored value, because this cell shows the
							// change itself and not a position.
							dataCell = gainLossCell((int) ranks[0], shadeRow);

						} else if (avmetricIndex == 18
								|| avmetricIndex == 20
								|| avmetricIndex == 21
								|| avmetricIndex == 19) {

							// Passes the shifted values, because floatValueCell checks for
							// no data with its own less-than-zero test.
							dataCell = floatValueCell(current, previous,
									avmetricIndex, color, shadeRow);
						} else {
							dataCell = pairCellWithType(ReportUtils
									.formatRankPosition((int) current),
									ReportUtils.formatPositionDelta(
											(int) previous, (int) current),
									ReportUtils.createRankChangeImage(
											(int) previous, (int) current,
											false), shadeRow, color,
									Element.ALIGN_CENTER, avmetricIndex);

						}

					} else if (current < 0) {

						if (avmetricIndex == 18
								|| avmetricIndex == 20
								|| avmetricIndex == 21
								|| avmetricIndex == 19) {

							dataCell = valueCell("-", shadeRow,
									Color.BLACK, Element.ALIGN_CENTER);

						} else {
							// The flag tells whether a previous value existed, which separates a
							// lost entry from one never present.
							dataCell = ReportUtils.createChangeCell(shadeRow,
									Element.ALIGN_CENTER, previous >= 0, false);
						}
					} else {
						if (avmetricIndex == 20
								|| avmetricIndex == 21) {

							dataCell = valueCell(
									ReportUtils.formatFloat(current),
									shadeRow, Color.BLACK, Element.ALIGN_CENTER);

						} else {
							dataCell = valueCell(
									ReportUtils.formatIndex((int) current),
									shadeRow, Color.BLACK, Element.ALIGN_CENTER);

						}
					}
					table.addCell(dataCell);
				} else
					j.next();
				col++;
			}

		}
	}

	/**
	 * Adds one row per page, with one cell per metric.
	 * 
	 * @param definition
	 * @param table
	 * @param AvMetaData
	 * @param labelLeft start index, or -1 for all metrics
	 * @param columnsIndexes
	 * @throws Exception
	 */
	private static void addPageRows(ReportTemplate definition,
			PdfPTable table, Collection AvMetaData, int labelLeft,
			int[] columnsIndexes) throws Exception {

		PdfPCell dataCell = null;
		Color color;
		String string;

		int rowCount = 0;
		int avmetricIndex;

		float current;
		float previous;
		DomainPage avRowData;

		boolean isAlternateColor_ = ReportPreferencesPanel
				.isUseReportAlternateColor();
		boolean isComparison = definition.isComparisonEnabled()
				&& definition.getPrevDayRef() != -1;

		for (Iterator row = AvMetaData.iterator(); row.hasNext();) {
			DomainRow avRowMetaData = (DomainRow) row.next();
			avRowData = avRowMetaData.getDomainPage();

			boolean shadeRow = (rowCount++ % 2) == 0 && isAlternateColor_;

			string = avRowData.toString();

			color = Color.BLACK;
			// The page color is used only when color is enabled in the template and the page has a
			// domain.
			if (definition.isColor()) {

				DomainValue dv = avRowData.GetDomain();
				if (dv != null)
					color = dv.GetColor();
			}

			dataCell = pageCell(avRowData, shadeRow, color, Element.ALIGN_LEFT);
			table.addCell(dataCell);

			for (int avMetricsTableIndex = 0; avMetricsTableIndex < columnsIndexes.length; avMetricsTableIndex++)

			{
				// In page reports the table slices split the metrics, so the window is tested
				// against the metric index. Every page still gets a row in each table.
				if (labelLeft < 0 || //all	
						(avMetricsTableIndex < labelLeft +
						rowsPerTable && labelLeft <= avMetricsTableIndex)) {

					float ranks[] = ReportUtils.getRankValues(
							avRowMetaData,
							avMetricsTableIndex, columnsIndexes);

					current = ranks[0];
					previous = ranks[1];
					// Same shift by one as in addMetricRows: a negative value means no data.
					current--;
					previous--;

					avmetricIndex = columnsIndexes[avMetricsTableIndex];
					if (isComparison) {
						color = Color.BLACK;
						if (ReportPreferencesPanel.isUseColorChanges())
							color = ReportUtils.getDeltaColor(current, previous);

						if (avmetricIndex == 16
								|| avmetricIndex == 17) {
							dataCell = gainLossCell((int) ranks[0], shadeRow);

						} else if (avmetricIndex == 18
								|| avmetricIndex == 20
								|| avmetricIndex == 21
								|| avmetricIndex == 19) {
							dataCell = floatValueCell(current, previous,
									avmetricIndex, color, shadeRow);
						} else {
							dataCell = pairCellWithType(ReportUtils
									.formatRankPosition((int) current),
									ReportUtils.formatPositionDelta(
											(int) previous, (int) current),
									ReportUtils.createRankChangeImage(
											(int) previous, (int) current,
											false), shadeRow, color,
									Element.ALIGN_CENTER, avmetricIndex);

						}

					} else if (current < 0) {

						if (avmetricIndex == 18
								|| avmetricIndex == 20
								|| avmetricIndex == 21
								|| avmetricIndex == 19) {
							dataCell = valueCell("-", shadeRow,
									Color.BLACK, Element.ALIGN_CENTER);

						} else {
							dataCell = ReportUtils.createChangeCell(shadeRow,
									Element.ALIGN_CENTER, previous >= 0, false);
						}
					} else {
						if (avmetricIndex == 20
								|| avmetricIndex == 21) {

							dataCell = valueCell(
									ReportUtils.formatFloat(current),
									shadeRow, Color.BLACK, Element.ALIGN_CENTER);

						} else {
							dataCell = valueCell(
									ReportUtils.formatIndex((int) current),
									shadeRow, Color.BLACK, Element.ALIGN_CENTER);

						}
					}

					table.addCell(dataCell);
				}
			}
		}
	}

	/**
	 * Creates a header cell with the given label.
	 * 
	 * @param labelText Label text.
	 * @return PdfPCell
	 * @throws Exception
	 */
	private static PdfPCell headerCell(String labelText) throws Exception {
		PdfPCell pdfCell = null;
		if (labelText != null) {
			Color color = Color.BLACK;
			Font boldFont = ReportUtils.getCachedFont(
					ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, color);
			Chunk chunk = new Chunk(labelText, boldFont);
			// The label is also set as the anchor of the chunk.
			chunk.setAnchor(labelText);

			Phrase dataPhrase = new Phrase(20f, chunk);
			pdfCell = new PdfPCell(dataPhrase);
		} else {
			pdfCell = new PdfPCell(new Phrase());
		}
		float leading2 = ReportUtils.getAdjustedMargin(ReportPreferencesPanel
				.getPdfFontSize());
		pdfCell.setLeading(leading2, 0f);
		pdfCell.setBorder(Rectangle.BOTTOM);
		pdfCell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);

		return pdfCell;
	}

	/**
	 * Creates a label cell, rotated in vertical layout.
	 * 
	 * @param cellText Value to add to cell.
	 * @param alignment Cell alignment.
	 * @param color Font color.
	 * @return PdfPCell
	 * @throws Exception
	 */
	private static PdfPCell textCell(String cellText, int alignment,
			Color color) throws Exception {
		Phrase dataPhrase;
		PdfPCell pdfCell;

		if (cellText != null && cellText.length() > MAX_TEXT_LENGTH) {
			// Keeps 49 characters plus an ellipsis, so the result is 52 characters long.
			cellText = cellText.substring(0, (MAX_TEXT_LENGTH - 1)) + "...";
		}

		Font normalFont = ReportUtils.getCachedFont(ReportPreferencesPanel
				.getPdfFontSize(), Font.NORMAL, color);

		dataPhrase = new Phrase(cellText, normalFont);
		pdfCell = new PdfPCell(dataPhrase);
		

		pdfCell.setBorder(Rectangle.BOTTOM);
		pdfCell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
		pdfCell.setHorizontalAlignment(alignment);

		if (verticalLayout) {
			// When rotated, the cell height must fit the text length, so the height is set to the
			// text width.
			pdfCell.setFixedHeight(phraseWidth(dataPhrase));
			pdfCell.setCellEvent(new OverviewPdfReport.RotatedTextCellEvent());
		}

		return pdfCell;
	}

	/**
	 * Creates a table cell with a link to the page.
	 * 
	 * @param avRowData page to be shown
	 * @param shadeRow shaded row flag
	 * @param clr font color
	 * @param alignment cell alignment
	 * @return PdfPCell
	 * @throws Exception
	 */
	private static PdfPCell pageCell(DomainPage avRowData, boolean shadeRow,
			Color clr, int alignment) throws Exception {
		PdfPCell dataCell = null;
		Phrase dataPhrase;
		Font normalFont = ReportUtils.getCachedFont(ReportPreferencesPanel
				.getPdfFontSize(), Font.NORMAL, clr);
		

        String str = avRowData.toString();
       	Chunk p = new Chunk(str, normalFont);
        // Makes the page name a link to the page URL.
        p.setAnchor(avRowData.toURL());
        dataPhrase = new Phrase(20f, p);
		
		dataCell = new PdfPCell(dataPhrase);
		float leading2 = ReportUtils.getAdjustedMargin(ReportPreferencesPanel
				.getPdfFontSize());
		dataCell.setLeading(leading2, 0f);
		dataCell.setBorder(0);
		dataCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		dataCell.setHorizontalAlignment(alignment);
		dataCell.setNoWrap(false);
		// The shading preference is checked again here, so callers can pass shadeRow without
		// checking it themselves.
		if (shadeRow && ReportPreferencesPanel.isUseReportAlternateColor()) {
			dataCell.setBackgroundColor(new BaseColor(ReportPreferencesPanel
					.getReportAlternateColor()));
		}
			
		return dataCell;
	}

	/**
	 * Creates cell for given value. Cell collects color, font size.
	 * 
	 * @param labelText Value to add to cell.
	 * @param shadeRow Flag indicating if alternate color is used in cell background.
	 * @param color Font color.
	 * @param alignment Cell alignment.
	 * @return PdfPCell
	 * @throws Exception
	 */
	private static PdfPCell valueCell(String labelText, boolean shadeRow,
			Color color, int alignment) throws Exception {
		Chunk chunk;
		PdfPCell dataCell;

		Font normalFont = ReportUtils.getCachedFont(ReportPreferencesPanel
				.getPdfFontSize(), Font.NORMAL, color);
		chunk = new Chunk(labelText, normalFont);

		Phrase dataPhrase = new Phrase(20f, chunk);
		dataCell = new PdfPCell(dataPhrase);
		float leading2 = ReportUtils.getAdjustedMargin(ReportPreferencesPanel
				.getPdfFontSize());
		dataCell.setLeading(leading2, 0f);
		dataCell.setBorder(0);
		dataCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		dataCell.setHorizontalAlignment(alignment);
		dataCell.setNoWrap(false);
		if (shadeRow) {
			if (ReportPreferencesPanel.isUseReportAlternateColor())
				dataCell.setBackgroundColor(new BaseColor(
						ReportPreferencesPanel.getReportAlternateColor()));
		}

		return dataCell;
	}

	/**
	 * Add image to the table cell.
	 * 
	 * @param valueText 
	 * @param changeText 
	 * @param image 
	 * @param shadeRow
	 * @param color
	 * @param align
	 * @return pdf table cell
	 * @throws Exception
	 */
	private static PdfPCell pairCell(String valueText, String changeText,
			Image image, boolean shadeRow, Color color, int align)
			throws Exception {

		// The value -2 matches no metric index, so the full value-and-change pair is always built.
		return pairCellWithType(valueText, changeText, image, shadeRow, color,
				align, -2);
	}

	/**
	 * Add image to the table cell.
	 * 
	 * @param valueText 
	 * @param changeText 
	 * @param image 
	 * @param shadeRow
	 * @param color
	 * @param align
	 * @param chartType metric index; 19 gives a cell with the value only
	 * @return pdf table cell
	 * @throws Exception
	 */
	private static PdfPCell pairCellWithType(String valueText,
			String changeText, Image image, boolean shadeRow, Color color,
			int align, int chartType) throws Exception {
		Chunk chunk;
		PdfPCell dataCell;
		Font normalFont;

		float[] columnWidths;
		PdfPTable table;

		normalFont = ReportUtils.getCachedFont(ReportPreferencesPanel
				.getPdfFontSize(), Font.NORMAL, color);
		chunk = new Chunk(valueText, normalFont);

		//create pair sub-cell
		table = new PdfPTable(2);
		// Splits the cell in two halves: the value is right-aligned against the change, which is
		// left-aligned.
		columnWidths = new float[] { 50, 50 };
		table.setWidths(columnWidths);
		table.setWidthPercentage(100f);

		dataCell = new PdfPCell(new Phrase(chunk));
		dataCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		dataCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		dataCell.setBorder(0);

		float leading = ReportUtils
				.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize());
		dataCell.setLeading(leading, 0f);
		
		// For metric 19 the value cell is returned on its own, without the nested table. The
		// change text and image are dropped.
		if (chartType == 19) {
			dataCell.setBorder(0);
			dataCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
			dataCell.setHorizontalAlignment(align);
			dataCell.setNoWrap(false);
			if (shadeRow) {
				if (ReportPreferencesPanel.isUseReportAlternateColor())
					dataCell.setBackgroundColor(new BaseColor(
							ReportPreferencesPanel.getReportAlternateColor()));
			}
			return dataCell;
		}

		table.addCell(dataCell);

		Phrase phrase = new Phrase();
		if (image != null) {
			// The offset of -2 lowers the image a little so it lines up with the baseline of the
			// text.
			phrase.add(new Chunk(image, 0, -2));

		}
		phrase.add(new Chunk(changeText, normalFont));
		dataCell = new PdfPCell(phrase);
		dataCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		dataCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		dataCell.setBorder(0);
		dataCell.setLeading(leading, 0f);

		table.addCell(dataCell);

		dataCell = new PdfPCell(table);
		dataCell.setBorder(0);
		dataCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		dataCell.setHorizontalAlignment(align);
		dataCell.setNoWrap(false);
		if (shadeRow) {
			if (ReportPreferencesPanel.isUseReportAlternateColor())
				dataCell.setBackgroundColor(new BaseColor(
						ReportPreferencesPanel.getReportAlternateColor()));
		}
		return dataCell;
	}

	/**
	 * Calculates width of paragraph in points.
	 * 
	 * @param phrase
	 * @return float 
	 */
	private static float phraseWidth(Phrase phrase) {
		float width = 0f;
		ArrayList chunkList = new ArrayList(phrase.getChunks());
		int listSize = chunkList.size();
		for (int i = 0; i < listSize; i++) {
			Chunk chunk = (Chunk) chunkList.get(i);
			Map attrs = chunk.getAttributes();
			if (attrs != null) {
				Object[] obj = (Object[]) attrs.get("IMAGE");
				if (obj != null) {
					Image image = (Image) obj[0];
					// Image chunks count their image width instead of their text.
					width += image.getWidth();
					continue;
				}
			}
			Font font = chunk.getFont();
			BaseFont bfont = font.getBaseFont();
			String text = chunk.getContent();
			// Chunks whose font has no base font add nothing, which can understate the width.
			if (bfont != null) {
				width += bfont.getWidthPoint(text, font.getSize());
			}
		}
		return width;
	}
}
