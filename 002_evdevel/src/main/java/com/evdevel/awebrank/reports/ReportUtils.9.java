/*
 * Static helpers build the shared parts of rank reports. They produce iText PDF pieces (writer,
 * title block, site footer, status legend, scaled chart), Excel sheet pieces through POI HSSF
 * (project header, filter summary, site footer) and image references for engine images. The Excel
 * writers take a starting row, and two of them return the next free row, so a caller can chain
 * them down one sheet. Plain and bold-italic fonts are cached per color in static maps until
 * clearStyleCaches is called. embedImage collects content-ID image entries in a static map until
 * clearImageRefs is called, so both are state shared by every report built in the process.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.project.Project2;
import com.evdevel.reports.ScaledChart;
import com.evdevel.settings.RecipientSource;
import com.evdevel.settings.SiteInfo;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.Messages;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.jfree.chart.JFreeChart;

public class ReportUtils extends ColorUtil {

	/**
	 * Groups a rank data array with an index and an optional limit; limit stays null when the
	 * two-argument constructor is used.
	 */
	public static class RankBundle {
		public RankData[] rankData;
		public int	      index;
		public Integer    limit;

		public RankBundle(RankData[] rd, int index) {
			this.rankData = rd;
			this.index = index;
		}

		public RankBundle(RankData[] rd, Integer limit, int index) {
			this.rankData = rd;
			this.index = index;
			this.limit = limit;
		}
	}

	/**
	 * Put in front of the bare image file name by imagePath when imagePathMode is nonzero.
	 */
	private static String	imagePathPrefix;
	/**
	 * Zero makes imagePath copy the engine image into the report image directory and return a
	 * relative images/ link. Any other value makes imagePath use imagePathPrefix instead, and
	 * makes embedImage mark its copied file for deletion when the JVM exits.
	 */
	private static int		imagePathMode;
	/**
	 * Plain fonts created by getFont, keyed by color; null until the first request and again after
	 * clearStyleCaches.
	 */
	private static HashMap	fontCache;
	/**
	 * Bold-italic counterpart of fontCache, kept as a separate map so both styles can use the same
	 * color key.
	 */
	private static HashMap	boldItalicFontCache;

	/**
	 * Opens the output file at once, so a bad path fails here before any content is added; this
	 * method neither opens nor closes the document.
	 */
	public static PdfWriter createPdfWriter(final Document document, final ReportOutput report_)
			throws Exception {
		final PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(report_.getOutputPath()));
		// Outline page mode makes PDF viewers show the bookmark panel when the file is opened.
		if (ReportColors.isOpenWithBookmarks()) {
			writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
		}
		return writer;
	}

	/**
	 * Copies the engine's image into the report image directory and returns a cid: reference for
	 * an HTML body. It records the name-to-file pair in embeddedImages so the image can be
	 * attached under that content ID. The engine must implement ISearchEngine2 or the cast throws
	 * ClassCastException.
	 */
	public static String embedImage(final ISearchEngine engine, final ReportSettings report_, final int engine_id) {
		File imageFile = null;

		final String imageRelPath = ((ISearchEngine2) engine)
				.GetImageName(SearchEngineRegistry.getInstance().getById(engine_id));

		// An engine with no image name yields an empty string, and nothing is copied or recorded.
		if (imageRelPath == null) {
			return "";
		}

		final String engineImagePth = getSearchEngineImageName(engine_id);
		final String imageOutPath = report_.getImageDir();
		final String copiedImageFileName = copyFileToDir(engineImagePth, imageOutPath);

		// In the nonzero mode the copy in the image directory is temporary and is removed when the
		// JVM exits.
		if (imagePathMode != 0) {
			imageFile = new File(imageOutPath + "/" + copiedImageFileName);
			imageFile.deleteOnExit();
		}

		// Only the last path segment of the image name is used. For example, image name
		// se/logo.gif with image directory out gives out/logo.gif, while the returned reference
		// stays cid:se/logo.gif.
		final String tPath = report_.getImageDir() + "/" + imageRelPath.substring(imageRelPath.lastIndexOf("/") + 1);

		final StringBuffer imgSB = new StringBuffer();

		imgSB.append("cid:" + imageRelPath);

		// Recording is skipped when some earlier name already maps to the same file, so one file
		// is listed only once even if several names lead to it.
		if (!embeddedImages.containsValue(tPath)) {
			embeddedImages.put(imageRelPath, tPath);
		}

		return imgSB.toString();
	}

	/**
	 * Returns the src value for an engine's image in a generated page; only mode zero copies the
	 * file.
	 */
	public static String imagePath(final ReportSettings report_, final int engine_id) {
		String noImageImgSrc = null;

		// Example: if copyFileToDir returns g.png, the result is the relative path images/g.png.
		if (imagePathMode == 0) {
			final String engineImagePth = getSearchEngineImageName(engine_id);
			final String imageOutPath = report_.getImageDir();

			final String copiedImageFileName = copyFileToDir(engineImagePth, imageOutPath);
			noImageImgSrc = "images/" + copiedImageFileName;
		} else {
			final String engineImagePth = getSearchEngineImageName(engine_id);
			// Keeps the text after the last slash. With no slash, lastIndexOf gives -1, so the
			// whole path is kept; a path ending in /g.png gives imagePathPrefix followed by g.png.
			final String imgLclPath = engineImagePth.substring(engineImagePth.lastIndexOf("/") + 1);
			noImageImgSrc = imagePathPrefix + imgLclPath;
		}

		return noImageImgSrc;
	}

	/**
	 * Appends the site footer to the PDF: optionally the color legend first, then a one-column
	 * table holding the site address and a clickable site URL.
	 */
	public static void addSiteInfo(final Document document, final PdfWriter writer, final ReportSettings report_, final boolean addedColorLegend)
			throws Exception {
		// The legend is added only for compare reports with colors enabled. It is skipped for
		// chart reports, when the caller already added one, and when it is hidden. Report type 2
		// selects the eight-column layout with extra entries.
		if (report_.isCompareEnabled() && report_.isColorsEnabled() && !report_.isChartReport() && !addedColorLegend
				&& !report_.isLegendHidden()) {
			addLegend(document, writer, report_.getType() == 2);
		}

		final SiteInfo siteInfo = report_.getSiteInfo();

		// Without site info, the legend may still have been added above; only the footer table is
		// skipped.
		if (siteInfo == null) {
			return;
		}

		final String addressBuf = siteInfo.getAddress();
		PdfPTable addressTable = null;

		if (isNotEmpty(addressBuf)) {
			final Font stFont = getPdfFont(10, Font.NORMAL, Color.BLACK);
			final Chunk stChunk = new Chunk(addressBuf + "\n", stFont);
			final Paragraph stParagraph = new Paragraph(14, stChunk);
			stParagraph.setAlignment(Paragraph.ALIGN_CENTER);

			// The table is created only when there is something to put in it; an empty cell is
			// placed before the address.
			addressTable = new PdfPTable(1);

			final PdfPCell space = new PdfPCell(new Phrase(""));
			space.setVerticalAlignment(Element.ALIGN_BOTTOM);
			space.setBorderWidth(0);
			addressTable.addCell(space);

			final PdfPCell empty = new PdfPCell(stParagraph);
			empty.setVerticalAlignment(Element.ALIGN_MIDDLE);
			empty.setHorizontalAlignment(Element.ALIGN_CENTER);
			empty.setBorderWidth(0);

			addressTable.addCell(empty);
		}

		String urlString = siteInfo.getUrl();

		if (isNotEmpty(urlString) && !urlString.matches("\\w+://.*")) {
			urlString = "http://" + urlString;
		}

		if (siteInfo.isUrlVisible() && isNotEmpty(urlString)) {
			final Chunk sfChunk = new Chunk(urlString);
			// The anchor turns the text into a link to the same URL.
			sfChunk.setAnchor(urlString);

			final Font sFont = getPdfFont(10, Font.NORMAL, Color.BLUE);

			sfChunk.setFont(sFont);
			final Paragraph sfParagraph = new Paragraph(sfChunk);
			sfParagraph.setAlignment(Paragraph.ALIGN_CENTER);

			final PdfPCell empty = new PdfPCell(sfParagraph);
			empty.setVerticalAlignment(Element.ALIGN_MIDDLE);
			empty.setHorizontalAlignment(Element.ALIGN_CENTER);
			empty.setBorderWidth(0);

			// Created here when there was no address, so a URL alone still gets a table.
			if (addressTable == null) {
				addressTable = new PdfPTable(1);
			}

			addressTable.addCell(empty);
		}

		if (addressTable != null) {
			addressTable.setHorizontalAlignment(Element.ALIGN_CENTER);

			// When the table is wider than the page, a new page is started before adding it.
			if (fitsOnPage(addressTable, writer)) {
				document.add(addressTable);
			} else {
				document.newPage();
				document.add(addressTable);
			}
		}
	}

	/**
	 * Writes a plain-text summary of the report filter starting at rowIndex and returns the row
	 * after it. Example: starting at 0 with one engine, one query and one URL, the rows are 0
	 * blank, 1 no-data message, 2 filter, 3 blank, 4 engine title, 5 engine, 6 blank, 7 query
	 * title, 8 query, 9 blank, 10 URL title, 11 URL, and 13 is returned.
	 */
	public static int writeFilterSummary(final HSSFWorkbook workBook, final HSSFSheet sheet, final ReportSettings report_,
			int rowIndex) {
		// A null report writes nothing and returns the row index unchanged.
		if (report_ == null) {
			return rowIndex;
		}

		HSSFCell detailCell;
		HSSFRow row;
		int i;

		// Create cell style for formatting
		final HSSFCellStyle detailCellStyle = workBook.createCellStyle();
		detailCellStyle.setFont(getFont(workBook, (short) 0, false));
		detailCellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

		// Labels use a bold font created in the workbook on each call rather than one of the fonts
		// cached by getFont.
		final HSSFCellStyle labelCellStyle = workBook.createCellStyle();
		final HSSFFont headerFont = workBook.createFont();
		headerFont.setFontName(ReportColors.getFontName());
		headerFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		labelCellStyle.setFont(headerFont);
		labelCellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

		// An empty spacer row comes before the summary.
		row = sheet.createRow((short) rowIndex);

		rowIndex++;
		row = sheet.createRow((short) rowIndex);

		detailCell = getOrCreateCell(row, (short) 0);

		String s = Messages.getString(resources, "report.nodata");

		// The message is cut at its last colon, so text such as No data: becomes No data; text
		// with no colon is used whole.
		if (s.lastIndexOf(':') != -1) {
			s = s.substring(0, s.lastIndexOf(':'));
		}

		sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 6));
		detailCell.setCellValue(s);
		detailCell.setCellStyle(detailCellStyle);

		rowIndex++;
		row = sheet.createRow((short) rowIndex);

		detailCell = getOrCreateCell(row, (short) 0);
		detailCell.setCellStyle(labelCellStyle);
		detailCell.setCellValue(Messages.getString(resources, "filter.label"));
		detailCell = getOrCreateCell(row, (short) 1);
		detailCell.setCellStyle(detailCellStyle);
		detailCell.setCellValue(report_.getFilterText());

		// Leaves this row blank and moves to the next row for the engine title.
		rowIndex++;
		row = sheet.createRow((short) rowIndex);
		rowIndex++;

		detailCell = getOrCreateCell(sheet.createRow((short) rowIndex), (short) 0);
		detailCell.setCellStyle(labelCellStyle);

		// Section titles are bold and merged over columns 0 and 1; the items below them sit in
		// column 1.
		sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 1));

		detailCell.setCellValue(Messages.getString(resources, "se.title"));

		rowIndex++;

		// Engine names arrive as one string separated by comma and space. An empty string splits
		// into a single empty token, which still produces one "- " row.
		final String[] tokens = (report_.getSearchEngineNames()).split(", ");
		i = 0;

		while (i < tokens.length) {
			// The post-increment uses the current row and then advances, so each item gets its own
			// row and the loop ends with rowIndex on the first unused row.
			row = sheet.createRow((short) rowIndex++);
			detailCell = getOrCreateCell(row, (short) 1);
			detailCell.setCellStyle(detailCellStyle);
			final StringBuffer buf = new StringBuffer();
			buf.append("- ").append(tokens[i]);
			detailCell.setCellValue(buf.toString());
			i++;
		}

		row = sheet.createRow((short) rowIndex);
		rowIndex++;

		detailCell = getOrCreateCell(sheet.createRow((short) rowIndex), (short) 0);
		detailCell.setCellStyle(labelCellStyle);

		sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 1));

		detailCell.setCellValue(Messages.getString(resources, "query.title"));
		rowIndex++;

		// Queries follow the same split-and-list pattern as the engines.
		final String[] t = (report_.getQueries()).split(", ");
		i = 0;

		while (i < t.length) {
			row = sheet.createRow((short) rowIndex++);
			detailCell = getOrCreateCell(row, (short) 1);
			detailCell.setCellStyle(detailCellStyle);
			final StringBuffer buf = new StringBuffer();
			buf.append("- ").append(t[i]);
			detailCell.setCellValue(buf.toString());
			i++;
		}

		row = sheet.createRow((short) rowIndex);
		rowIndex++;

		detailCell = getOrCreateCell(sheet.createRow((short) rowIndex), (short) 0);
		detailCell.setCellStyle(labelCellStyle);

		sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 1));

		detailCell.setCellValue(Messages.getString(resources, "url.title"));
		rowIndex++;

		// URLs are listed the same way as engines and queries.
		final String[] p = (report_.getUrls()).split(", ");
		i = 0;

		while (i < p.length) {
			row = sheet.createRow((short) rowIndex++);
			detailCell = getOrCreateCell(row, (short) 1);
			detailCell.setCellStyle(detailCellStyle);
			final StringBuffer buf = new StringBuffer();
			buf.append("- ").append(p[i]);
			detailCell.setCellValue(buf.toString());
			i++;
		}

		// Skips one more row, so the next content is separated from the last URL by a blank row.
		rowIndex++;

		return rowIndex;
	}

	/**
	 * True when the table's total width is at most the page width; only widths are compared.
	 */
	private static boolean fitsOnPage(final PdfPTable table, final PdfWriter writer) {
		return table.getTotalWidth() <= writer.getPageSize().getWidth();
	}

	/**
	 * Writes the site address and, when visible, the site URL as centered rows merged over columns
	 * 0 to 5, starting at rowIndex. Nothing is returned, so the caller must allow for up to two
	 * rows itself.
	 */
	public static void writeSiteInfo(final HSSFSheet sheet, final ReportSettings report_, int rowIndex,
			final HSSFWorkbook workBook) {
		// Create cell style for formatting
		final HSSFCellStyle detailCellStyle = workBook.createCellStyle();
		detailCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		detailCellStyle.setFont(getFont(workBook, (short) 0, false));

		HSSFCell detailCell = null;

		final SiteInfo siteInfo = report_.getSiteInfo();

		if (siteInfo != null) {

			final String addressBuf = siteInfo.getAddress();

			if (isNotEmpty(addressBuf)) {
				HSSFRow row = sheet.createRow((short) rowIndex);
				detailCell = getOrCreateCell(row, (short) 0);
				sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 5));
				detailCell.setCellValue(addressBuf);
				detailCell.setCellStyle(detailCellStyle);
				rowIndex++;
			}

			final String urlString = siteInfo.getUrl();

			if (siteInfo.isUrlVisible() && isNotEmpty(urlString)) {
				HSSFRow row = sheet.createRow((short) rowIndex);
				detailCell = getOrCreateCell(row, (short) 0);
				sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 5));
				detailCell.setCellValue(urlString);
				detailCell.setCellStyle(detailCellStyle);
				rowIndex++;
			}
		}
	}

	/**
	 * Dropping both maps makes the next getFont calls create fresh fonts in the workbook passed to
	 * them. Those fonts pick up any change to the configured font name or size.
	 */
	public static void clearStyleCaches() {
		fontCache = null;
		boldItalicFontCache = null;
	}

	/**
	 * Returns a font of the configured name and size in the given color, bold italic when asked,
	 * reusing one font per color and style. Example: two calls with color 0 and false return the
	 * same HSSFFont object. The cache ignores which workbook is passed, so a cached font belongs
	 * to the workbook of the first request.
	 */
	public static HSSFFont getFont(final HSSFWorkbook workBook, final short color, final boolean isBoldItalic) {
		HSSFFont font = null;

		if (!isBoldItalic) {
			// Each map is created on first use.
			if (fontCache != null) {
				font = (HSSFFont) fontCache.get(color);
				if (font != null) {
					return font;
				}
			} else {
				fontCache = new HashMap();
			}
		} else {
			if (boldItalicFontCache != null) {
				font = (HSSFFont) boldItalicFontCache.get(color);
				if (font != null) {
					return font;
				}
			} else {
				boldItalicFontCache = new HashMap();
			}
		}

		// Font size and name are read only when a font is created; cached fonts keep the values
		// they were made with.
		font = workBook.createFont();
		final short fontSize = ReportColors.getFontSize();
		font.setFontHeightInPoints(fontSize);
		font.setFontName(ReportColors.getFontName());
		font.setColor(color);

		if (!isBoldItalic) {
			// The key is the short color autoboxed to Short, which matches the lookups above since
			// the parameter is always a short.
			fontCache.put(color, font);
		} else {
			font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			font.setItalic(true);

			boldItalicFontCache.put(color, font);
		}
		return font;
	}

	/**
	 * Builds the sheet header from row 0 and returns the first row for the report body. Site
	 * details fill a left block in columns 0 to 2, and location details sit in column 3 through
	 * the report's last column on the first rows. Title, project, date and chart-filter rows span
	 * the full width.
	 */
	public static int writeProjectHeader(final HSSFWorkbook workBook, final HSSFSheet sheet, final ReportSettings report_,
			final Project project) {
		int rowIndex = 0;
		HSSFCell detailCell = null;
		HSSFRow row = null;
		// Create cell style for formatting
		final HSSFCellStyle detailCellStyle = workBook.createCellStyle();
		final HSSFFont headerFont = getFont(workBook, (short) 0, false);

		detailCellStyle.setFont(headerFont);
		detailCellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

		final HSSFCellStyle detailCellStyleProject = workBook.createCellStyle();
		detailCellStyleProject.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		detailCellStyleProject.setFont(headerFont);

		final HSSFCellStyle detailCellStyleLocation = workBook.createCellStyle();
		detailCellStyleLocation.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		detailCellStyleLocation.setFont(headerFont);

		int mergeDetailFirstColumn = -1;
		// Right edge of every full-width and right-block merge, taken from the report.
		final short mergeDetailLastColumn = (short) report_.getLastColumn();

		final SiteInfo siteInfo = report_.getSiteInfo();

		if (siteInfo != null) {

			// Company info, contact name and site URL each take a row in the left block only when
			// non-empty, so later rows move up when one is missing.
			final String addressBuf = siteInfo.getCompanyInfo();

			if (isNotEmpty(addressBuf)) {
				row = sheet.createRow((short) rowIndex);
				detailCell = getOrCreateCell(row, (short) 0);
				sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 2));
				detailCell.setCellValue(addressBuf);
				detailCell.setCellStyle(detailCellStyle);
				rowIndex++;
			}

			final String nameBuf = siteInfo.getContactName();

			if (isNotEmpty(nameBuf)) {
				row = sheet.createRow((short) rowIndex);
				detailCell = getOrCreateCell(row, (short) 0);
				sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 2));
				detailCell.setCellValue(nameBuf);
				detailCell.setCellStyle(detailCellStyle);
				rowIndex++;
			}

			String mainPageLocationUrlString = siteInfo.getUrl();

			if (isNotEmpty(mainPageLocationUrlString)) {
				row = sheet.createRow((short) rowIndex);
				detailCell = getOrCreateCell(row, (short) 0);
				sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 2));

				if (!mainPageLocationUrlString.toLowerCase().matches("\\w+://.*")) {
					mainPageLocationUrlString = "http://" + mainPageLocationUrlString;
				}

				detailCell.setCellValue(mainPageLocationUrlString);
				detailCell.setCellStyle(detailCellStyle);

				rowIndex++;
			}

			// Location rows are counted from 0 separately from rowIndex: the label goes on row 0,
			// and the location URL on row 1, or on row 0 when there is no label.
			short mainPageLocationLabelIndex = 0;
			final String mainPageLocationLabel = siteInfo.getLocationLabel();

			if (isNotEmpty(mainPageLocationLabel)) {
				// A missing row at the target index means fewer left-block rows were written, and
				// in that case rowIndex equals the target index, so the row created at rowIndex is
				// the intended one.
				HSSFRow labelRow = sheet.getRow(mainPageLocationLabelIndex);

				if (labelRow == null) {
					labelRow = sheet.createRow((short) rowIndex);
					sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 2));
					rowIndex++;
				}

				detailCell = getOrCreateCell(labelRow, (short) 3);
				sheet.addMergedRegion(new Region(mainPageLocationLabelIndex, (short) 3, mainPageLocationLabelIndex,
						mergeDetailLastColumn));
				detailCell.setCellValue(mainPageLocationLabel);
				detailCell.setCellStyle(detailCellStyleProject);

				mainPageLocationLabelIndex++;
			}
			// Example: with company info and contact name on rows 0 and 1, the label goes into row
			// 0 column 3 and the location URL into row 1 column 3, and rowIndex stays 2.
			final short mainPageLocationUrlStringIndex = mainPageLocationLabelIndex;

			String mainPageLocationUrlStringLabel = siteInfo.getLocationUrl();

			if (isNotEmpty(mainPageLocationUrlStringLabel)) {
				// Same rule as for the label: when this row is missing, rowIndex equals this
				// index.
				HSSFRow urlRow = sheet.getRow(mainPageLocationUrlStringIndex);

				if (urlRow == null) {
					urlRow = sheet.createRow((short) rowIndex);
					sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) 2));
					rowIndex++;
				}

				detailCell = getOrCreateCell(urlRow, (short) 3);
				sheet.addMergedRegion(new Region(mainPageLocationUrlStringIndex, (short) 3,
						mainPageLocationUrlStringIndex, mergeDetailLastColumn));

				if (!mainPageLocationUrlStringLabel.toLowerCase().matches("\\w+://.*")) {
					mainPageLocationUrlStringLabel = "http://" + mainPageLocationUrlStringLabel;
				}

				detailCell.setCellValue(mainPageLocationUrlStringLabel);
				detailCell.setCellStyle(detailCellStyleProject);
			}
		}

		String label = report_.getTitle();

		if (isNotEmpty(label)) {
			row = sheet.createRow((short) rowIndex);
			detailCell = getOrCreateCell(row, (short) 0);
			sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, mergeDetailLastColumn));
			detailCell.setCellValue(label);
			detailCell.setCellStyle(detailCellStyleLocation);
			rowIndex++;
		}

		// The project row is always created, holding an empty string when project names are
		// excluded, so the rows below keep their positions.
		row = sheet.createRow((short) rowIndex);
		detailCell = getOrCreateCell(row, (short) 0);
		sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, mergeDetailLastColumn));

		if (Application.IncludeProjectNameInReportHeader()) {
			detailCell.setCellValue(Messages.getString(resources, "prj.project") + " " + project.getName());
		} else {
			detailCell.setCellValue("");
		}
		detailCell.setCellStyle(detailCellStyleLocation);
		rowIndex++;

		// rowIndex is not advanced after the date row; the increments below account for it.
		if (!report_.isDateHidden()) {
			row = sheet.createRow((short) rowIndex);
			detailCell = getOrCreateCell(row, (short) 0);
			sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, mergeDetailLastColumn));
			detailCell.setCellValue(ColorUtil.sendingDate((RecipientSource) report_));
			detailCell.setCellStyle(detailCellStyleLocation);
		}

		// For chart reports the filter label goes on the row after the date; when the date is
		// hidden, the date's row is left blank.
		if (report_ instanceof ChartReportSettings) {

			rowIndex++;

			row = sheet.createRow((short) rowIndex);
			detailCell = getOrCreateCell(row, (short) 0);
			detailCell.setCellValue(filterLabel((ChartReportSettings) report_));
			detailCell.setCellStyle(detailCellStyleLocation);

			sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, mergeDetailLastColumn));
		}

		// Two increments move past the last written row and leave one blank row before the body.
		// Example: a non-chart report with the date on row 5 returns 7.
		rowIndex++;
		rowIndex++;

		// detailCell here always carries the shared centered style of the title, project, date and
		// filter rows, so these calls change that style object for every cell that uses it.
		detailCell.getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		detailCell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);

		return rowIndex;
	}

	/**
	 * Writes the PDF title block after writeDocumentHeader. It adds a bold 16-point centered title
	 * when one is set, then one centered 10-point paragraph with the optional project line, the
	 * sending date and, for chart settings, the filter label.
	 */
	public static void addReportHeader(final Document document, final RecipientSource report_, final Project2 project)
			throws Exception {
		writeDocumentHeader(document, report_);

		final String label = report_.getTitle();

		if (isNotEmpty(label)) {
			final Font lFont = getPdfFont(16, Font.BOLD, Color.BLACK);
			final Chunk pch = new Chunk(label, lFont);
			final Paragraph p = new Paragraph(new Phrase(20, pch));
			p.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(p);
		}

		final StringBuffer sb = new StringBuffer();

		if (Application.IncludeProjectNameInReportHeader()) {
			sb.append(Messages.getString(resources, "prj.project")).append(" ").append(project.getName())
					.append(AbstractApplication.NEWLINE);
		}
		sb.append(sendingDate(report_));

		if (report_ instanceof ChartReportSettings) {
			sb.append(AbstractApplication.NEWLINE).append(filterLabel((ChartReportSettings) report_));
		}

		// Two trailing newlines leave space between the header and the content that follows.
		sb.append(AbstractApplication.NEWLINE).append(AbstractApplication.NEWLINE);

		final Font dFont = getPdfFont(10, Font.NORMAL, Color.BLACK);
		final Chunk pch = new Chunk(sb.toString(), dFont);
		final Paragraph p = new Paragraph(new Phrase(14, pch));
		p.setAlignment(Paragraph.ALIGN_CENTER);

		document.add(p);
	}

	/**
	 * Empties the shared map filled by embedImage; without this call, entries accumulate across
	 * reports.
	 */
	public static void clearImageRefs() {
		ReportUtils.embeddedImages.clear();
	}

	/**
	 * Adds the status legend as a centered table at 70 percent width. Any exception while building
	 * or adding it is caught here, so callers never see a failure from the legend.
	 */
	private static void addLegend(final Document document, final PdfWriter writer, final boolean weeklyReport) {
		try {
			PdfPTable legendTable = null;

			if (weeklyReport) {
				// Eight columns hold four image-and-text entries per row; six columns hold three.
				legendTable = new PdfPTable(8);
			} else {
				legendTable = new PdfPTable(6);
			}

			ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/notfound.png",
					Messages.getString(resources, "current.filter.notranked"), 1, 4);
			ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/added.png",
					Messages.getString(resources, "kw.analysis.added"), 1, 0);

			// The eight-column layout adds a not-updated entry to the first row.
			if (weeklyReport) {
				ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/dropped.png",
						Messages.getString(resources, "current.filter.dropped"), 1, 0);
				ReportUtils.addLegendCell(legendTable, "com/evdevel/awebrank/ui/notupdated.png",
						Messages.getString(resources, "not.updated"), 1, 8);
			} else {
				ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/dropped.png",
						Messages.getString(resources, "current.filter.dropped"), 1, 8);
			}

			ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/moved-up.png",
					Messages.getString(resources, "current.filter.up"), 2, 4);
			ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/moved-down.png",
					Messages.getString(resources, "current.filter.down"), 2, 0);

			if (weeklyReport) {
				ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/not-ranked.png",
						Messages.getString(resources, "not.changed"), 2, 0);
				// A blank entry with no image pads the second row to four entries, the same as the
				// first row.
				ReportUtils.addLegendCell(legendTable, null, "", 2, 8);
			} else {
				ReportUtils.addLegendCell(legendTable, "com/evdevel/ui/not-ranked.png",
						Messages.getString(resources, "not.changed"), 2, 8);
			}

			if (weeklyReport) {
				// Widths alternate a narrow image column and a wide text column in a 4 to 20
				// ratio.
				legendTable.setWidths(new float[] { 4, 20, 4, 20, 4, 20, 4, 20 });
			} else {
				legendTable.setWidths(new float[] { 4, 20, 4, 20, 4, 20 });
			}

			legendTable.setWidthPercentage(70);
			legendTable.setHorizontalAlignment(Element.ALIGN_CENTER);

			if (fitsOnPage(legendTable, writer)) {
				document.add(legendTable);
			} else {
				document.newPage();
				document.add(legendTable);
			}

		} catch (final Exception e) {
		}
	}

	/**
	 * Draws the chart directly onto the current page's content, scaled to fit between the margins.
	 * Example on a 595 by 842 page with 36-point margins: the area is 523 by 730, or 710 for a
	 * chart report, and the chart top sits 56 points below the page top, or 76 for a chart report.
	 */
	public static void addChart(final Document document, final PdfWriter writer, final JFreeChart chart,
			final ReportSettings report_) throws Exception {
		final float leftMargin = document.leftMargin();
		final float rightMargin = document.rightMargin();
		final float topMargin = document.topMargin();
		final float bottomMargin = document.bottomMargin();

		final Rectangle rect = document.getPageSize();
		final float height = rect.getHeight();
		final float width = rect.getWidth();
		final float availableWidth = width - leftMargin - rightMargin;
		// 40 points of height are held back, and 20 more for chart reports, matching the extra
		// offset added to startY below.
		float availableHeight = height - topMargin - bottomMargin - 40;

		final boolean chartReport = report_.isChartReport();

		if (chartReport) {
			availableHeight -= 20;
		}

		final Rectangle2D pdfArea = new Rectangle2D.Float(0, 0, width, height);
		final ScaledChart scaledChart = new ScaledChart(chart, new Dimension((int) availableWidth, (int) availableHeight),
				pdfArea);

		final float startX = leftMargin;
		float startY = topMargin + 20;

		if (chartReport) {
			startY += 20;
		}

		PdfContentByte pc = writer.getDirectContent();
		// The graphics area is startY shorter than the page, so its top edge lies startY below the
		// page top; the translate then shifts its origin right by the left margin.
		final Graphics2D g2 = pc.createGraphics(startX + (float) pdfArea.getWidth(),
				document.getPageSize().getHeight() - startY);
		g2.translate(startX, 0);

		// The chart is drawn at the size ScaledChart reports, not at the available size passed to
		// it.
		final Dimension2D dim = scaledChart.getSize();
		final Rectangle2D.Float scaledPDFArea = new Rectangle2D.Float(0f, 0f, (float) dim.getWidth(),
				(float) dim.getHeight());

		scaledChart.getChart().draw(g2, scaledPDFArea);

		// iText writes the graphics into the page content when they are disposed.
		g2.dispose();
	}

	/**
	 * Adds the same legend entries as addLegend to a table the caller supplies, passing false as
	 * the last addTableRow argument and using the data-not-found text for the first entry. The
	 * caller sets the column count and widths. Exceptions are caught here, so a failure can leave
	 * the table partly filled.
	 */
	public static void addLegendRows(final PdfPTable table, final boolean weeklyReport) {
		try {
			ReportUtils.addTableRow(table, "com/evdevel/ui/notfound.png", Messages.getString(resources, "data.not.found"),
					1, 4, false);
			ReportUtils.addTableRow(table, "com/evdevel/ui/added.png", Messages.getString(resources, "kw.analysis.added"),
					1, 0, false);

			if (weeklyReport) {
				ReportUtils.addTableRow(table, "com/evdevel/ui/dropped.png",
						Messages.getString(resources, "current.filter.dropped"), 1, 0, false);
				ReportUtils.addTableRow(table, "com/evdevel/awebrank/ui/notupdated.png",
						Messages.getString(resources, "not.updated"), 1, 8, false);
			} else {
				ReportUtils.addTableRow(table, "com/evdevel/ui/dropped.png",
						Messages.getString(resources, "current.filter.dropped"), 1, 8, false);
			}

			ReportUtils.addTableRow(table, "com/evdevel/ui/moved-up.png", Messages.getString(resources, "current.filter.up"),
					2, 4, false);
			ReportUtils.addTableRow(table, "com/evdevel/ui/moved-down.png",
					Messages.getString(resources, "current.filter.down"), 2, 0, false);

			if (weeklyReport) {
				ReportUtils.addTableRow(table, "com/evdevel/ui/not-ranked.png", Messages.getString(resources, "not.changed"),
						2, 0, false);
				ReportUtils.addTableRow(table, null, "", 2, 8, false);
			} else {
				ReportUtils.addTableRow(table, "com/evdevel/ui/not-ranked.png", Messages.getString(resources, "not.changed"),
						2, 8, false);
			}

			table.setHorizontalAlignment(Element.ALIGN_CENTER);
		} catch (final Exception e) {
		}
	}

	/**
	 * Differs from the direct addTableRow calls in addLegendRows only by passing true as the last
	 * argument.
	 */
	private static void addLegendCell(final PdfPTable legendTable, final String fileName, final String text,
			final int hGap, final int vGap) throws Exception {
		ReportUtils.addTableRow(legendTable, fileName, text, hGap, vGap, true);
	}
}
