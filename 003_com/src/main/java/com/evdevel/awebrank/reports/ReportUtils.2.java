package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.excel.ExcelReportWriter;
import com.evdevel.awebrank.reports.excel.PdfVisibilityReport;
import com.evdevel.awebrank.reports.excel.TextReportWriter;
import com.evdevel.awebrank.reports.excel.VisibilityExcelReport;
import com.evdevel.awebrank.reports.excel.VisibilityReport2;
import com.evdevel.awebrank.reports.excel.XmlReportWriter;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ReportUtils extends ReportHtmlHelper
{
	public final static String keywordsModifyLabel = LocalizedStrings.format7(ReportUtils.resourceBundle, "keywords.modify.lbl");
	public final static String crSe = LocalizedStrings.format7(ReportUtils.resourceBundle, "cr.se");
	public final static String urlLabel = LocalizedStrings.format7(ReportUtils.resourceBundle, "cr.url");
	public final static String crPos = LocalizedStrings.format7(ReportUtils.resourceBundle, "cr.pos");

	public final static int DEFAULT_VALUE = 0;

	public static void printCell(PrintWriter pw, ReportSettings settings, int column, int row, String separator)
	{
		// Cells are written only when the settings report no results; any null argument writes
		// nothing.
		if (separator == null || pw == null || settings == null || !settings.isNoResults())
			return;

		String tempCell = "";

		tempCell = settings.getCompetition(column, row).toString();

		pw.print(ReportHtmlHelper.csvEscape((Object) tempCell));
		pw.print(separator);
	}

	public static void writeLegend(PrintWriter pw, ReportSettings settings, String separator)
	{
		if (settings == null || pw == null)
			return;

		pw.println();

		// Types 0, 3 and 4 share the indexed column header; other types except 1 print only the
		// blank lines.
		switch (settings.getType())
		{
		case 0:
		case 3:
		case 4:
			writeIndexedColumns(pw, settings, separator);
			break;
		case 1:
		{
			pw.print(ReportHtmlHelper.csvEscape((Object) keywordsModifyLabel) + separator);

			writeCompetitionHeader(pw, settings, separator);

			pw.print(ReportHtmlHelper.csvEscape((Object) crSe) + separator);
			pw.print(ReportHtmlHelper.csvEscape((Object) crPos) + separator);
			pw.print(ReportHtmlHelper.csvEscape((Object) urlLabel) + separator);

			int[] cols = settings.getSelectedColumns();
			if (cols != null)
			{
				for (int i = 0; i < cols.length; i++)
				{
					String header = getColumnHeader(cols[i], settings);
					pw.print(ReportHtmlHelper.csvEscape((Object) header) + separator);
				}
			}
			break;

		}
		}
		pw.println();
	}

	public static void runExternalCommand(ReportSettings settings) throws IOException
	{
		// Commands run only for overview or visibility reports; a null, empty or blank command
		// does nothing.
		if (settings == null || !settings.isOverviewOrVisibility())
			return;

		String cmd = settings.getCommand();

		if (cmd == null)
			return;

		cmd = cmd.trim();
		// if it is empty then no command execution should be performed
		if (cmd.length() == 0)
			return;

		// The parameter is appended after a single space even when it is empty, leaving a trailing
		// space in the command line.
		cmd = cmd + " " + settings.getCommandParam();

		File curDir = new File(settings.getBaseDir());

		Runtime rt = Runtime.getRuntime();
		// The external command runs with the report base directory as its working directory; only
		// its error stream is read, so anything it writes to standard output is ignored.
		InputStream in = rt.exec(cmd, null, curDir).getErrorStream();

		if (in == null)
			return;

		BufferedReader input = null;

		try
		{
			input = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuffer buffer = new StringBuffer();
			// Reading blocks until the process closes its error stream, so the report thread waits
			// for the command to finish writing errors.
			while ((line = input.readLine()) != null)
			{
				buffer.append(line).append(LINE_SEPARATOR);
			}

			// Error output is logged at INFO level; read failures are swallowed below, so a
			// failing command never aborts report generation.
			if (buffer.length() > 0)
				AbstractApplication.log(Level.INFO, "Errors when executing " + cmd + "\r\n" + buffer);
		}
		catch (Exception err)
		{

		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (IOException err)
			{
			}
		}
	}

	public static String columnTitle(ReportSettings settings, boolean swaped)
	{
		boolean grouped = false;

		int inputType = settings.getOverviewInputType();

		// Grouping 0 means grouped; swapping inverts it so the caller can get the title of the
		// other axis.
		grouped = settings.getGrouping() == 0;
		if (swaped)
		{
			grouped = !grouped;
		}

		ResourceBundle bundle = Application.getResourceBundle();
		switch (inputType)
		{
		case 0:
		{
			return (grouped ? bundle.getString("url.title") : bundle.getString("query.title"));
		}
		case 1:
		{
			return (grouped ? bundle.getString("url.title") : bundle.getString("se.title"));
		}
		case 2:
		{
			return (grouped ? bundle.getString("se.title") : bundle.getString("query.title"));
		}
		}

		// An input type other than 0, 1 or 2 gives null.
		return null;
	}

	public static void zipOutput(ReportSettings settings)
	{
		// When zipping, the output folder is packed into a zip named after the folder inside the
		// base directory; failures are logged and no exception reaches the caller.
		if (!settings.isRankGenerateAsZip())
			return;

		ZipOutputStream zipout = null;
		try
		{
			String folderName = settings.getFolderName();

			// name of the zip file
			StringBuffer temp = new StringBuffer(settings.getBaseDir());
			// A separator is added only when the base directory lacks one, so the zip path never
			// has a doubled separator.
			if (!settings.getBaseDir().endsWith(File.separator))
			{
				temp.append(File.separator);
			}
			temp.append(folderName);
			temp.append(".zip");

			// name of the folder that will be added to the resulted zip.
			String inputFilename = settings.getOutputFilePath();

			// the zipped folder with results.
			File in = new File(inputFilename);

			zipout = new ZipOutputStream(new FileOutputStream(new File(temp.toString())));

			FileUtils.addFileToZip(zipout, in, settings.getBaseDir());

			// Closing here and again in finally is harmless; the second close covers the path
			// where an exception skipped this one.
			zipout.close();
		}
		catch (Exception err)
		{
			AbstractApplication.log(Level.INFO, err.getMessage(), err);
		}
		finally
		{
			if (zipout != null)
			{
				try
				{
					zipout.close();
				}
				catch (IOException err1)
				{
				}
			}
		}
	}

	// Picks the overview label for an input type; swapped selects the label of the other grouping.
	public static String overviewLabel(int labelKind, boolean swapped, int inputType)
	{
		// Label kind 0 selects titles and 1 captions; any other kind or input type gives null.
		if (labelKind == 0)
		{
			if (swapped)
			{
				switch (inputType)
				{
				case 0:
					return OverviewRankReport.QUERY_TITLE;
				case 1:
				case 2:
					return OverviewRankReport.SE_TITLE;
				}
			}
			else
			{
				switch (inputType)
				{
				case 0:
				case 1:
					return OverviewRankReport.URL_TITLE;
				case 2:
					return OverviewRankReport.QUERY_TITLE;
				}
			}
		}
		else if (labelKind == 1)
		{
			if (swapped)
			{
				switch (inputType)
				{
				case 0:
					return OverviewRankReport.QUERY_CAPTION;
				case 1:
				case 2:
					return OverviewRankReport.SE_CAPTION;
				}
			}
			else
			{
				switch (inputType)
				{
				case 0:
				case 1:
					return OverviewRankReport.URL_CAPTION;
				case 2:
					return OverviewRankReport.QUERY_CAPTION;
				}
			}
		}
		return null;
	}

	/**
	 * Formats a rank together with its change since the previous check; null, negative or unknown
	 * rank kinds all give "-".
	 */
	public static String formatPageRank2(PageRank pageRank)
	{
		if (pageRank == null)
			return "-";

		if (pageRank instanceof GoogleRank)
		{
			GoogleRank prank = (GoogleRank) pageRank;
			int rank = prank.GetPageRank();
			if (rank < 0)
				return "-";

			// A previous rank of -1 means there is nothing to compare against, so only the current
			// rank is shown.
			int preRank = prank.GetPrevPageRank();
			if (preRank == -1)
				if (rank >= 0)
					return Integer.toString(rank);
				else
					return "-";

			if (rank == preRank)
				return Integer.toString(rank);

			// For this rank a lower value than before prints "-": rank 3 after 5 gives "3-2", rank
			// 5 after 3 gives "5+2".
			if (rank < preRank)
				return rank + "-" + Math.abs((preRank - rank));
			else
				return rank + "+" + Math.abs((preRank - rank));
		}
		else if (pageRank instanceof AlexaRank)
		{
			AlexaRank prank = (AlexaRank) pageRank;
			int rank = prank.GetPageRank();
			if (rank < 0)
				return "-";

			int preRank = prank.GetPrevPageRank();
			if (preRank == -1)
				if (rank >= 0)
					return Integer.toString(rank);
				else
					return "-";

			if (rank == preRank)
				return Integer.toString(rank);

			// Here the sign is reversed: a higher number prints "-", so rank 120 after 100 gives
			// "120-20" and rank 80 after 100 gives "80+20".
			if (rank > preRank)
				return rank + "-" + Math.abs((preRank - rank));
			else
				return rank + "+" + Math.abs((preRank - rank));
		}
		else if (pageRank instanceof MozRank)
		{
			MozRank prank = (MozRank) pageRank;
			float rank = prank.GetPageRank();
			if (rank < 0)
				return "-";

			float preRank = prank.GetPrevPageRank();
			if (preRank == -1)
				if (rank >= 0)
					return twoDecimalFormat.format(rank);
				else
					return "-";

			if (rank == preRank)
				return twoDecimalFormat.format(rank);

			// Same sign rule as the first branch but with two-decimal formatting, so 4.5 after
			// 5.25 gives the change as 0.75 under that format.
			if (rank < preRank)
			{
				return twoDecimalFormat.format(rank) + "-" + twoDecimalFormat.format(Math.abs((preRank - rank)));
			}
			else
			{
				return twoDecimalFormat.format(rank) + "+" + twoDecimalFormat.format(Math.abs((preRank - rank)));
			}
		}

		return "-";
	}

	public static void addToPdf(Collection data, ReportSettings settings, Document document) throws Exception
	{
		int type = settings.getType();
		// Types 1 and 5 and settings without client files produce no visibility section; the same
		// guard opens every writer below so all formats stay in step.
		if (type == 1 || type == 5 || !settings.hasClientFiles())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		// Type 5 never reaches this check because the guard above returns for it, so only type 2
		// gets the localized title.
		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.format7(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}

		Font fnt = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.BOLDITALIC, Color.BLACK);
		Chunk chunk = new Chunk(title, fnt);
		Paragraph df = new Paragraph(new Phrase(14f, chunk));
		df.setAlignment(Element.ALIGN_LEFT);
		document.add(df);
		Paragraph par = new Paragraph(Application.NEW_LINE);
		par.setLeading(10);
		document.add(par);

		// State is reset before each section so values left from a previous report do not leak
		// into this one.
		PdfVisibilityReport.resetState();

		Rectangle pageRectangle = PdfVisibilityReport.rectangleFor(settings);

		PdfVisibilityReport.writeColumnHeaders(settings, data, cols, pageRectangle);
		if (VisibilityReport2.isPageReport(settings))
		{
			PdfVisibilityReport.writeRecordsPaged(settings, data, document, pageRectangle, cols);
		}
		else
		{
			PdfVisibilityReport.writeRecordsSingle(settings, data, document, pageRectangle, cols);
		}
	}

	public static void writeXml(Collection data, ReportSettings settings, PrintWriter pw, String separator)
	{
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.hasClientFiles())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String tagSuffix = null;

		// Type 2 is written as the visibilityforall element and every other allowed type as
		// visibility; the suffix carries the closing bracket, so the same string builds both open
		// and close tags.
		if (type != 2)
		{
			tagSuffix = "visibility>";
		}
		else
		{
			tagSuffix = "visibilityforall>";
		}

		pw.println(separator + "<" + tagSuffix);
		XmlReportWriter.writeTableIndented(settings, pw, data,cols,separator);
		pw.println(separator + "</" + tagSuffix);

	}

	/**
	 * Returns the next free row index; on the early return the passed index comes back unchanged
	 * so callers can chain sections.
	 */
	public static int writeExcelSection(Collection data, ReportSettings settings, HSSFWorkbook wb, HSSFSheet sheet, int rowIndex, short columnWidth)
	{
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.hasClientFiles())
		{
			return rowIndex;
		}
		
		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		// Rows are created with a short cast, so row indices above the short range would wrap.
		HSSFRow row = sheet.createRow((short) rowIndex);
		row.createCell(0).setCellValue("");
		row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		rowIndex++;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.format7(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}
		
		row = sheet.createRow((short) rowIndex);
		row.createCell(0).setCellValue(title);

		HSSFCellStyle style = wb.createCellStyle();
		HSSFFont font = wb.createFont();
		font.setFontHeightInPoints(ReportPreferencesPanel.getExcelFontSize());
		font.setFontName(ReportPreferencesPanel.getExcelFontName());
		font.setColor((short) 0);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font.setItalic(true);
		style.setFont(font);
		row.getCell(0).setCellStyle(style);

		rowIndex++;

		// Caches are cleared so styles from an earlier workbook are not reused in this one.
		VisibilityExcelReport.resetCaches();

		if (VisibilityReport2.isPageReport(settings))
		{
			rowIndex = VisibilityExcelReport.writeValueRows(settings, data, cols, wb, sheet, rowIndex, columnWidth);
		}
		else
		{
			rowIndex = VisibilityExcelReport.writeValueTable(settings, data, cols, wb, sheet, rowIndex, columnWidth);
		}

		row = sheet.createRow((short) rowIndex);
		row.createCell(0).setCellValue("");
		row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		rowIndex++;

		return rowIndex;
	}

	public static void writeTextReport(Collection data, ReportSettings settings, PrintWriter pw)
	{
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.hasClientFiles())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.format7(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}
		pw.println(padString(title, 40, 0));

		TextReportWriter.resetCounters();

		if (VisibilityReport2.isPageReport(settings))
		{
			int columnWidth = TextReportWriter.getColumnWidth(settings, cols.length);
			int perPage = TextReportWriter.getColumnsPerPage(settings, cols.length);
			// A per-page count of zero means no splitting, which also avoids dividing by zero
			// below.
			if (perPage == 0)
			{
				TextReportWriter.writeRecordsAll(settings, data, pw, cols, columnWidth, perPage);
			}
			else
			{
				// Ceiling division: 10 columns at 4 per page gives 2 full pages plus one more for
				// the remaining 2, so 3 pages.
				int pages = cols.length / perPage;
				if (((float) cols.length / perPage - pages) > 0)
					pages++;
				for (int i = 0; i < pages; i++)
				{
					TextReportWriter.writeRecords(settings, data, pw, cols, columnWidth, perPage, i * perPage);
				}
			}
		}
		else
		{
			// In the non-paged layout the width and paging are computed from the number of records
			// instead of columns.
			int columnWidth = TextReportWriter.getColumnWidth(settings, data.size());
			int perPage = TextReportWriter.getColumnsPerPage(settings, data.size());

			if (perPage == 0)
			{
				TextReportWriter.writeVisibleColumnsAll(settings, data, pw, cols, columnWidth, perPage);
			}
			else
			{
				// Same ceiling division as above, applied to records: 7 records at 3 per page
				// gives 3 pages.
				int pages = data.size() / perPage;
				if (((float) data.size() / perPage - pages) > 0)
					pages++;
				for (int i = 0; i < pages; i++)
				{
					TextReportWriter.writeVisibleColumns(settings, data, pw, cols, columnWidth, perPage, i * perPage);
				}
			}
		}
	}

	public static void writeRecords(Collection data, ReportSettings settings, PrintWriter pw, String separator)
	{
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.hasClientFiles())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.format7(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}

		pw.println(ReportHtmlHelper.csvEscape((Object) title));

		if (VisibilityReport2.isPageReport(settings))
		{
			ExcelReportWriter.writeRows(settings, cols, data, pw, separator);
		}
		else
		{
			ExcelReportWriter.writeRowsSimple(cols, data, pw, separator, settings);
		}
	}

	public static PdfPCell createPdfCell(String text) throws Exception
	{
		Font font = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
		Chunk chunk = new Chunk(text, font);
		PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
		// Subtracting -5 adds five points, so a 10 point font gives a fixed leading of 15.
		cell.setLeading(subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5.0F), 0);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setNoWrap(true);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		return cell;
	}

	/**
	 * Holds a slice of rank records with its index; total stays null when the two-argument
	 * constructor is used.
	 */
	public static class RankSlice
	{
		public RankData[] rankData;
		public int index;
		public Integer total;

		public RankSlice(RankData[] rankData, int index)
		{
			super();
			this.rankData = rankData;
			this.index = index;
		}

		public RankSlice(RankData[] rankData, Integer total, int index)
		{
			super();
			this.rankData = rankData;
			this.index = index;
			this.total = total;
		}

	}

	/**
	 * Maps a column id to its text for one column set; the same id means different columns in
	 * different sets, and an id not listed returns null.
	 */
	private static String cellValue(int columnId, int columnSet, RankData data, String keyword, String embedded, String region, String languaje)
	{
		if (columnSet == 0)
		{
			switch (columnId)
			{
			case 0:
				return formatIndex(data.GetPosition());
			case 1:
				return formatIndex(data.GetPrevPosition());
			case 2:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());
			case 3:
				return formatIndex(data.GetPage());
			case 4:
				return formatIndex(data.GetBest());
			case 5:
				return formatPageRank2(data.GetGooglePageRank());
			case 6:
				return formatPageRank2(data.GetAlexaPageRank());
			case 7:
				return data.GetDisplayString();
			case 8:
				return region;
			case 9:
				return keyword;
			case 10:
				return languaje;
			case 11:
				return data.GetURLTitle();
			case 12:
				return data.GetURLDescription();
			case 13:
				return formatPageRank2(data.GetMozPageRank());
			case 14:
				return formatPageRank2(data.GetDomainMozRank());

			}
		}
		else if (columnSet == 4)
		{
			switch (columnId)
			{
			case 0:
				return formatIndex(data.GetPosition());
			case 1:
				return formatIndex(data.GetPrevPosition());
			case 2:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());
			case 3:
				return formatIndex(data.GetPage());
			case 4:
				return formatIndex(data.GetBest());
			case 5:
				return data.GetDisplayString();
			case 6:
				return keyword;
			case 7:
				return region;
			case 8:
				return languaje;
			case 9: // Priority
				// Unlike the other columns this one dereferences the attached query, so the record
				// must have one.
				return numberOrDash(data.GetAttachedQuery().GetPriority(), false);
			case 10: // Title
				return data.GetURLTitle();
			case 11: // Description
				return data.GetURLDescription();
			case 12:
				return embedded;
			}
		}
		else if (columnSet == 3)
		{
			switch (columnId)
			{
			case 0:
				return formatIndex(data.GetPosition());
			case 1:
				return formatIndex(data.GetPrevPosition());
			case 2:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());
			case 3:
				return formatIndex((data.GetPage()));
			case 4:
				return formatIndex((data.GetBest()));
			case 5:
				return data.GetDisplayString();
			case 6:
				return region;
			case 7:
				return keyword;
			case 8:
				return languaje;
			case 9:
				return data.GetURLTitle();
			case 10:
				return data.GetURLDescription();
			}
		}
		else if (columnSet == 1)
		{
			switch (columnId)
			{
			case 0:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());

			case 1:
				GoogleRank rank2 = data.GetGooglePageRank();
				if (rank2 != null)
				{
					return numberOrDash(rank2.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 2:
				AlexaRank tempRank = data.GetAlexaPageRank();
				if (tempRank != null)
				{
					return numberOrDash(((tempRank).GetPageRank()), false);
				}
				else
				{
					return "-";
				}

			case 5:
				MozRank mozRank = data.GetMozPageRank();
				if (mozRank != null)
				{
					return floatOrDash(mozRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 6:
				MozRank domainRank = data.GetDomainMozRank();
				if (domainRank != null)
				{
					return floatOrDash(domainRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}
			}
		}
		else if (columnSet == 2)
		{
			switch (columnId)
			{
			case 0:
				GoogleRank tempRank = data.GetGooglePageRank();
				if (tempRank != null)
				{
					return numberOrDash(tempRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 1:
				AlexaRank alexaRank = data.GetAlexaPageRank();
				if (alexaRank != null)
				{
					return numberOrDash(alexaRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}
			case 2:
				MozRank mozRank = data.GetMozPageRank();
				if (mozRank != null)
				{
					return floatOrDash(mozRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 3:
				MozRank domainRank = data.GetDomainMozRank();
				if (domainRank != null)
				{
					return floatOrDash(domainRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}
			}
		}

		// column not available;
		return null;
	}

}
