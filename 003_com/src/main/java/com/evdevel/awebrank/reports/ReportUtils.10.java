package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.project.AbstractProject;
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
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ReportUtils extends ReportHtmlHelper {

    /**
     * Static caches shared by every report in this JVM; they are not synchronized, so concurrent
     * exports would share them.
     */
    static private HashMap fontCache;
    static private HashMap boldItalicFontCache2;
    static private String imagePathPrefix;
    static private int exportMode;
    
    /**
     * A slice of rank data with a position index. total is left null by the two-argument
     * constructor.
     */
    public static class RankSlice {

        public RankData[] rankData;
        public int index;
        public Integer total;

        public RankSlice(RankData[] Ranks, int Index) {
            rankData = Ranks;
            index = Index;
        }

        public RankSlice(RankData[] Ranks, Integer Total, int Index) {
            rankData = Ranks;
            index = Index;
            total = Total;
        }
    }

    /**
     * Compares the table's total width with the page width. A table whose width is set as a
     * percentage may report a total width of 0 here, which always counts as fitting.
     */
    private static boolean fitsOnPage(PdfPTable table, PdfWriter writer) {
        return table.getTotalWidth() <= writer.getPageSize().getWidth();
    }

    /**
     * Opens the output file stream right away; the document owns the stream from here on.
     */
    public static PdfWriter createPdfWriter(Document doc, ReportBase2 report) throws Exception {
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(report.prepareOutputFile()));
        if (ReportPreferencesPanel.isShowOutlines()) {
            writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
        }
        return writer;
    }

    /**
     * The header text always ends with two line separators, giving blank space before the first
     * table; the block is wrapped in a one-cell table so it can be bottom-aligned and laid out
     * right-to-left.
     */
    public static void addReportHeader(Document doc, AbstractReportTemplate template, AbstractProject prj) throws Exception {
        addHeaderToPdf(doc, template, ReportPreferencesPanel.isPdfRightToLeft());
        String title = template.getTitle();
        if (isNotEmpty(title)) {
            Font font = getCachedFont(16, Font.BOLD, Color.BLACK);
            Paragraph p = new Paragraph(new Phrase(20, new Chunk(title, font)));
            p.setAlignment(Paragraph.ALIGN_CENTER);
            doc.add(p);
        }
        StringBuffer buf = new StringBuffer();
        if (Application.IncludeProjectNameInReportHeader()) {
            buf.append(LocalizedStrings.format(resourceBundle, "prj.project") + " " + prj.getProjectName() + AbstractApplication.LINE_SEPARATOR);
        }
        buf.append(ReportHtmlHelper.buildDateComparisonHtml(template));

        if (template instanceof TriggerReportTemplate) {
            buf.append(AbstractApplication.LINE_SEPARATOR);
            buf.append(getFilterDescription((TriggerReportTemplate) template));
        }

        buf.append(AbstractApplication.LINE_SEPARATOR);
        buf.append(AbstractApplication.LINE_SEPARATOR);
        Font font = getCachedFont(10, Font.NORMAL, Color.BLACK);
        Paragraph p = new Paragraph(new Phrase(14, new Chunk(buf.toString(), font)));
        p.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPTable tableContent = new PdfPTable(new float[]{100f});
        final PdfPCell cell = new PdfPCell(p);
        // A fixed 12pt leading, with no multiplier, keeps the multi-line header tight regardless
        // of font size.
        cell.setLeading(12, 0);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setNoWrap(false);
        if (ReportPreferencesPanel.isPdfRightToLeft()) {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        } else {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
        }
        tableContent.addCell(cell);
        doc.add(tableContent);
    }

    /**
     * Builds the icon legend in two rows of icon and label pairs. Type 2 uses four pairs per row,
     * type 6 and all other types use three. Any exception drops the legend silently instead of
     * failing the report.
     */
    private static void addLegendTable(Document doc, PdfWriter pdfWriter, int type) {
        try {
            PdfPTable legend = null;

            if (type == 2) {

                legend = new PdfPTable(8);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notfound.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.notranked"),
                        1, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/added.png",
                        LocalizedStrings.format(resourceBundle, "kw.analysis.added"),
                        1, Rectangle.NO_BORDER);
                // This check is always true inside the type == 2 branch; it keeps the second and
                // fourth columns of the first row filled.
                if (type == 2) {
                    addLegendEntry(legend,
                            "com/evdevel/ui/images/dropped.png",
                            LocalizedStrings.format(resourceBundle, "current.filter.dropped"),
                            1, Rectangle.NO_BORDER);
                    addLegendEntry(legend,
                            "com/evdevel/ui/images/notupdated.png",
                            LocalizedStrings.format(resourceBundle, "not.updated"),
                            1, Rectangle.RIGHT);
                }
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-up.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.up"),
                        2, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-down.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.down"),
                        2, Rectangle.NO_BORDER);
                if (type == 2) {
                    addLegendEntry(legend,
                            "com/evdevel/ui/images/notchanged.png",
                            LocalizedStrings.format(resourceBundle, "not.changed"),
                            2, Rectangle.NO_BORDER);
                    // An empty entry pads the second row to four pairs, because a PdfPTable only
                    // emits complete rows.
                    addLegendEntry(legend, null, "",
                            2, Rectangle.RIGHT);
                }

                // The widths array must have one value per column: 8 here, 6 in the other
                // branches. A length mismatch throws and the legend is dropped.
                legend.setWidths(new float[]{4, 20, 4, 20, 4, 20, 4, 20});

            } else if (type == 6) {
                legend = new PdfPTable(6);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/added.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.added"),
                        1, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-up.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.movedup"),
                        1, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-down.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.moveddown"),
                        1, Rectangle.RIGHT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notchanged.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.nochange"),
                        2, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notupdated.png",
                        LocalizedStrings.format(resourceBundle, "not.updated"),
                        2, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        null,
                        "",
                        2, Rectangle.RIGHT);
                legend.setWidths(new float[]{4, 20, 4, 20, 4, 20});
                
            } else {
                legend = new PdfPTable(6);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notfound.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.notranked"),
                        1, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/added.png",
                        LocalizedStrings.format(resourceBundle, "kw.analysis.added"),
                        1, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/dropped.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.dropped"),
                        1, Rectangle.RIGHT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-up.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.up"),
                        2, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-down.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.down"),
                        2, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notchanged.png",
                        LocalizedStrings.format(resourceBundle, "not.changed"),
                        2, Rectangle.RIGHT);
                legend.setWidths(new float[]{4, 20, 4, 20, 4, 20});
            }

            legend.setWidthPercentage(70);
            legend.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fitsOnPage(legend, pdfWriter)) {
                doc.add(legend);
            } else {
                // When the legend does not fit the remaining page width, it starts on a new page.
                doc.newPage();
                doc.add(legend);
            }
        } catch (Exception e) {
            // the legend is left out when it can't be built
        }
    }

    public static void addDescriptionTable(Document doc, PdfWriter pdfWriter, ReportSettings settings, boolean noData) throws Exception {
        // The legend is added here only once, at the end, when it is enabled, not hidden, there is
        // data, and it is not already repeated on each page.
        if (settings.isCsvOrXmlPlain() && settings.isShowLegend() && !settings.isHideDataEnabled() && !noData && !settings.isShowLegendOnEachPage()) {

            addLegendTable(doc, pdfWriter, settings.getType());
        }
        CompanyInfo companyInfo = settings.getHeaderFooter();
        if (companyInfo == null) {
            return;
        }
        PdfPTable descriptionTable = null;
        String footerText = companyInfo.getFooterText();
        if (isNotEmpty(footerText)) {
            Font font = getCachedFont(10, Font.NORMAL, Color.BLACK);
            Chunk chunk = new Chunk(footerText + "\n", font);
            Paragraph p = new Paragraph(14f, chunk);
            p.setAlignment(Paragraph.ALIGN_CENTER);

            descriptionTable = new PdfPTable(1);
            // An empty borderless first row puts space above the footer text.
            PdfPCell cellEmpty = new PdfPCell(new Phrase(""));
            cellEmpty.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cellEmpty.setBorderWidth(0);
            descriptionTable.addCell(cellEmpty);

            PdfPCell cell = new PdfPCell(p);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setBorderWidth(0);
            if (ReportPreferencesPanel.isPdfRightToLeft()) {
                cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            } else {
                cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
            }
            descriptionTable.addCell(cell);
        }

        String companyWebAddress = companyInfo.getCompanyWebAddress();
        if (isNotEmpty(companyWebAddress) && !companyWebAddress.matches("\\w+://.*")) {
            companyWebAddress = "http://" + companyWebAddress;
        }
        if (companyInfo.getAddCompanyWebAddress() && isNotEmpty(companyWebAddress)) {
            Chunk c = new Chunk(companyWebAddress);
            c.setAnchor(companyWebAddress);
            c.setFont(getCachedFont(10, Font.NORMAL, Color.BLUE));
            Paragraph p = new Paragraph(c);
            p.setAlignment(Paragraph.ALIGN_CENTER);

            PdfPCell cell = new PdfPCell(p);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setBorderWidth(0);
            // The table may not exist yet when there is no footer text; then it holds only the
            // link.
            if (descriptionTable == null) {
                descriptionTable = new PdfPTable(1);
            }
            descriptionTable.addCell(cell);
        }
        if (descriptionTable != null) {
            descriptionTable.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fitsOnPage(descriptionTable, pdfWriter)) {
                doc.add(descriptionTable);
            } else {
                doc.newPage();
                doc.add(descriptionTable);
            }
        }
    }

    /**
     * Writes the filter summary starting at row and returns the next free row. A null settings
     * writes nothing and returns row unchanged. Rows are cast to short, so sheets beyond 32767
     * rows overflow.
     */
    public static int writeFilterSummary(HSSFWorkbook wb, HSSFSheet sheet, ReportSettings settings, int row) {
        if (settings == null) {
            return row;
        }
        HSSFRow xlsRow = null;
        HSSFCell xlsCell = null;
        //get a left aligned style
        HSSFCellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFont(getCachedExcelFont(wb, (short) 0, false));
        headerStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        //get a section style
        HSSFCellStyle sectionStyle = wb.createCellStyle();
        HSSFFont font = wb.createFont();
        font.setFontName(ReportPreferencesPanel.getExcelFont());
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        sectionStyle.setFont(font);
        sectionStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        //row Empty
        sheet.createRow((short) row);
        row++;

        //adjust to the next row
        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        String filterHeader = LocalizedStrings.format(resourceBundle, "report.nodata");
        // Drops everything from the last ':' in the localized text so it can serve as a heading;
        // text without ':' is used whole.
        int indexOfPoint = filterHeader.lastIndexOf(':');
        if (indexOfPoint != -1) {
            filterHeader = filterHeader.substring(0, indexOfPoint);
        }


        sheet.addMergedRegion(new MergeRegion(row, 0, row, 6));
        xlsCell.setCellValue(filterHeader);

        //style a merged cell
        xlsCell.setCellStyle(headerStyle);

        row++;
        //Print the filter name and description
        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        xlsCell.setCellStyle(sectionStyle);
        xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "filter.label"));


        xlsCell = getOrCreateCell(xlsRow, 1);
        //style a merged cell
        xlsCell.setCellStyle(headerStyle);
        xlsCell.setCellValue(settings.getFilterName());
        //row Empty
        row++;
        xlsRow = sheet.createRow((short) row);

        //Print the search engines
        row++;
        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        xlsCell.setCellStyle(sectionStyle);
        sheet.addMergedRegion(new MergeRegion(row, 0, row, 1));
        xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "se.title"));
        //seValues
        row++;
        // Each joined value is split on ", ", one row per item. An empty string still gives one
        // row holding just "- ".
        String[] seValues = settings.getAllVisibleJoined().split(", ");
        for (int i = 0; i < seValues.length; i++) {
            xlsRow = sheet.createRow((short) row++);
            xlsCell = getOrCreateCell(xlsRow, 1);
            xlsCell.setCellStyle(headerStyle);
            xlsCell.setCellValue("- " + seValues[i]);
        }

        //row Empty
        xlsRow = sheet.createRow((short) row);
        row++;
        //query

        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        xlsCell.setCellStyle(sectionStyle);
        sheet.addMergedRegion(new MergeRegion(row, 0, row, 1));
        xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "query.title"));

        row++;
        final String[] sitesValues = settings.getAllUrlsJoined().split(", ");

        for (int i = 0; i < sitesValues.length; i++) {
            xlsRow = sheet.createRow((short) row++);
            xlsCell = getOrCreateCell(xlsRow, 1);
            xlsCell.setCellStyle(headerStyle);
            xlsCell.setCellValue("- " + sitesValues[i]);
        }
        // Type 6 reports skip this last section.
        if (settings.getType() != 6) {
            //row Empty
            xlsRow = sheet.createRow((short) row);
            row++;
            xlsRow = sheet.createRow((short) row);
            xlsCell = getOrCreateCell(xlsRow, 0);

            xlsCell.setCellStyle(sectionStyle);
            sheet.addMergedRegion(new MergeRegion(row, 0, row, 1));
            xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "url.title"));
            //Print the sites
            row++;
            final String[] queryValues = settings.getSelectedSeNames().split(", ");

            for (int i = 0; i < queryValues.length; i++) {
                xlsRow = sheet.createRow((short) row++);
                xlsCell = getOrCreateCell(xlsRow, 1);

                xlsCell.setCellStyle(headerStyle);
                xlsCell.setCellValue("- " + queryValues[i]);

            }

        }
        //row Empty
        row++;
        return row;
    }

    /**
     * Writes the footer text and then the company address, each merged across columns 0 to 5.
     * Nothing is written when there is no header/footer info. The final row is not returned to the
     * caller.
     */
    public static void writeDescriptionRows(HSSFSheet sheet, ReportSettings settings, int row, HSSFWorkbook wb) {
        HSSFRow xlsRow = null;
        HSSFCell xlsCell = null;
        HSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        cellStyle.setFont(getCachedExcelFont(wb, (short) 0, false));
        CompanyInfo companyInfo = settings.getHeaderFooter();
        if (companyInfo == null) {
            return;
        }
        String footerText = companyInfo.getFooterText();
        if (isNotEmpty(footerText)) {
            xlsRow = sheet.createRow((short) row);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new MergeRegion(row, 0, row, 5));
            xlsCell.setCellValue(footerText);
            xlsCell.setCellStyle(cellStyle);
            row++;
        }
        String companyWebAddress = companyInfo.getCompanyWebAddress();

        if (companyInfo.getAddCompanyWebAddress() && isNotEmpty(companyWebAddress)) {
            xlsRow = sheet.createRow((short) row);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new MergeRegion(row, 0, row, 5));
            xlsCell.setCellValue(companyWebAddress);
            xlsCell.setCellStyle(cellStyle);
            row++;
        }
    }

    /**
     * A width of -1 makes the header use the visible column count as its merge width.
     */
    public static int writeSheetHeader(HSSFWorkbook wb, HSSFSheet sheet, ReportSettings settings, Project prj) {
        return writeHeaderRows(wb, sheet, settings, prj, -1);
    }

    public static int writeHeaderRows(HSSFWorkbook wb, HSSFSheet sheet, ReportSettings settings, Project prj, int tableWidth) {
        int line = 0;
        HSSFRow xlsRow = null;
        HSSFCell xlsCell = null;
        HSSFCellStyle leftAlignStyle = wb.createCellStyle();
        HSSFFont font = getCachedExcelFont(wb, (short) 0, false);

        leftAlignStyle.setFont(font);
        leftAlignStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        HSSFCellStyle rightAlignStyle = wb.createCellStyle();
        rightAlignStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        rightAlignStyle.setFont(font);

        HSSFCellStyle centerStyle = wb.createCellStyle();
        centerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        centerStyle.setFont(font);

        short cols = -1;
        // -1 means "use the visible column count from settings"; any other value is taken as the
        // last merged column.
        if (tableWidth != -1) {
            cols = (short) tableWidth;
        } else {
            cols = (short) settings.getVisibilityColumnCount();
        }
        CompanyInfo companyInfo = settings.getHeaderFooter();
        if (companyInfo != null) {
            String companyName = companyInfo.getCompanyName();
            if (isNotEmpty(companyName)) {
                xlsRow = sheet.createRow(line);
                xlsCell = getOrCreateCell(xlsRow, 0);
                sheet.addMergedRegion(new MergeRegion(line, 0, line, 2));
                xlsCell.setCellValue(companyName);
                xlsCell.setCellStyle(leftAlignStyle);
                line++;
            }
            String companyAddress = companyInfo.getCompanyAddress();
            if (isNotEmpty(companyAddress)) {
                xlsRow = sheet.createRow((short) line);
                xlsCell = getOrCreateCell(xlsRow, 0);
                sheet.addMergedRegion(new MergeRegion(line, 0, line, 2));
                xlsCell.setCellValue(companyAddress);
                xlsCell.setCellStyle(leftAlignStyle);
                line++;
            }

            String companyWebAddress = companyInfo.getCompanyWebAddress();
            if (isNotEmpty(companyWebAddress)) {
                xlsRow = sheet.createRow((short) line);
                xlsCell = getOrCreateCell(xlsRow, 0);
                sheet.addMergedRegion(new MergeRegion(line, 0, line, 2));
                //adds the "http://" prefix if the prefix doesn't exists and the companyWebAdress it is not null or an empty string
                if (!companyWebAddress.toLowerCase().matches("\\w+://.*")) {
                    companyWebAddress = "http://" + companyWebAddress;
                }
                xlsCell.setCellValue(companyWebAddress);
                xlsCell.setCellStyle(leftAlignStyle);
                line++;
            }

            /*Print client */
            // the client lines go to column 3, counting their own rows from the top
            short clientRow = 0;
            String clientName = companyInfo.getClientName();
            if (isNotEmpty(clientName)) {
                // Client lines reuse rows already written for the company block, placing the
                // client text in column 3 beside them. A new row is created only when row
                // clientRow does not exist yet, and that new row is created at line, not at
                // clientRow.
                xlsRow = sheet.getRow(clientRow);
                if (xlsRow == null) {
                    xlsRow = sheet.createRow((short) line);
                    sheet.addMergedRegion(new MergeRegion(line, 0, line, 2));
                    line++;
                }

                xlsCell = getOrCreateCell(xlsRow, 3);
                // The merge spans columns 3 through cols. With tableWidth -1 the width comes from
                // the visible column count, so a count below 3 gives a region whose last column is
                // before its first.
                sheet.addMergedRegion(new MergeRegion(clientRow, 3, clientRow, cols));
                xlsCell.setCellValue(clientName);
                xlsCell.setCellStyle(rightAlignStyle);
                clientRow++;
            }



            String clientWebAddress = companyInfo.getClientWebAddress();
            if (isNotEmpty(clientWebAddress)) {
                // If a client name was written, this looks at the next row down; otherwise it
                // shares row 0 with the first company line.
                xlsRow = sheet.getRow(clientRow);
                if (xlsRow == null) {
                    xlsRow = sheet.createRow((short) line);
                    sheet.addMergedRegion(new MergeRegion(line, 0, line, 2));
                    line++;
                }

                xlsCell = getOrCreateCell(xlsRow, 3);
                sheet.addMergedRegion(new MergeRegion(clientRow, 3, clientRow, cols));
                if (!clientWebAddress.toLowerCase().matches("\\w+://.*")) {
                    clientWebAddress = "http://" + clientWebAddress;
                }
                xlsCell.setCellValue(clientWebAddress);
                // clientRow is not advanced after the web address, unlike after the client name.
                xlsCell.setCellStyle(rightAlignStyle);

            }
        }
        /*
         * Print the report titleText.
         * If there are any titleText specified, then those will be printed before the description.
         */
        String titleText = settings.getTitle();
        if (isNotEmpty(titleText)) {
            xlsRow = sheet.createRow((short) line);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new MergeRegion(line, 0, line, cols));
            xlsCell.setCellValue(titleText);
            xlsCell.setCellStyle(centerStyle);
            line++;
        }
        //write each specified description 
        xlsRow = sheet.createRow((short) line);
        xlsCell = getOrCreateCell(xlsRow, 0);
        sheet.addMergedRegion(new MergeRegion(line, 0, line, cols));

        if (Application.IncludeProjectNameInReportHeader()) {
            xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "prj.project") + " " + prj.getProjectName());
        } else {
            xlsCell.setCellValue("");
        }
        xlsCell.setCellStyle(centerStyle);

        line++;

        // In multiple-date mode no date row is written, but line is not advanced here either, so
        // the filter row or the final increments follow straight after the project row.
        if (!settings.isMultipleDate()) {
            xlsRow = sheet.createRow((short) line);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new MergeRegion(line, 0, line, cols));
            String datesLabel = buildDateComparisonHtml(settings);

            xlsCell.setCellValue(datesLabel);
            xlsCell.setCellStyle(centerStyle);
        }

        // The filter description goes on its own row below the date row, so line is advanced
        // before creating it.
        if (settings instanceof TriggerReportTemplate) {
            line++;
            xlsRow = sheet.createRow((short) line);
            xlsCell = getOrCreateCell(xlsRow, 0);
            String filterF3Descr = getFilterDescription((TriggerReportTemplate) settings);
            xlsCell.setCellValue(filterF3Descr);
            xlsCell.setCellStyle(centerStyle);
            sheet.addMergedRegion(new MergeRegion(line, 0, line, cols));
        }
        // Two increments leave one blank row between the header block and whatever the caller
        // writes next.
        line++;
        line++;

        // This changes the shared style object the last written cell points to (the date, filter
        // or project cell), so every cell using centerStyle is affected, not just this one.
        xlsCell.getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
        xlsCell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);

        // Returns the line value before the post-increment, so the caller gets the row after the
        // two trailing blank rows; the increment itself has no lasting effect.
        return line++;
    }

    /**
     * Dropping both maps forces fresh fonts from the next workbook passed to getCachedExcelFont.
     */
    public static void clearFontCaches2() {
        fontCache = null;
        boldItalicFontCache2 = null;
    }

    /**
     * Fonts are cached per color in two static maps, one plain and one bold italic. A cached font
     * belongs to the workbook that created it, so clearFontCaches2 must be called before starting
     * a new workbook, or fonts from the previous workbook are returned.
     */
    public static HSSFFont getCachedExcelFont(HSSFWorkbook wb, short color, boolean boldItalic) {
        if (!boldItalic) {
            if (fontCache != null) {
                // The short color is autoboxed to Short, so the lookup key must stay a short; an
                // int key would never match.
                HSSFFont font = (HSSFFont) fontCache.get(color);
                if (font != null) {
                    return font;
                }
            } else {
                fontCache = new HashMap<>();
            }
        } else if (boldItalicFontCache2 != null) {
            HSSFFont font = (HSSFFont) boldItalicFontCache2.get(color);
            if (font != null) {
                return font;
            }
        } else {
            boldItalicFontCache2 = new HashMap<>();
        }
        // Size and face come from the preferences at first creation only; later preference changes
        // do not reach cached fonts until the caches are cleared.
        HSSFFont font = wb.createFont();
        font.setFontHeightInPoints(ReportPreferencesPanel.getExcelFontSize());
        font.setFontName(ReportPreferencesPanel.getExcelFont());
        font.setColor(color);
        if (!boldItalic) {
            fontCache.put(color, font);
        } else {
            // Bold and italic are applied only to fonts in the second cache, so the two caches
            // never share an instance for the same color.
            font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            font.setItalic(true);
            boldItalicFontCache2.put(color, font);
        }
        return font;
    }

    /**
     * Returns "" when the engine supplies no image name, otherwise a "cid:" reference keyed by
     * that name. This relies on engine being an ISearchEngine2; the cast fails for any other
     * implementation.
     */
    public static String getEngineImageCid(ISearchEngine engine, ReportSettings template, int se) {
        Object filePath = null;
        String name = ((ISearchEngine2) engine).GetImageName(SearchEngineRegistry.getInstance().getSubEngineName(se));
        if (name == null) {
            return "";
        }
        String code = getSearchEngineImageName(se);
        String imagesPath = template.getImagesPath();
        String fileName = ReportUtils.copyFile2(code, imagesPath);
        // When exportMode is not 0, the copied image is scheduled for deletion at JVM exit, so it
        // only needs to live for the current export.
        if (exportMode != 0) {
            new File(imagesPath + "/" + fileName).deleteOnExit();
        }
        filePath = template.getImagesPath();
        String imageName = name.substring(name.lastIndexOf("/") + 1);

        imageName = filePath + "/" + imageName;
        StringBuffer buff = new StringBuffer();
        buff.append("cid:" + name);
        // The first entry for a given file path is kept. A later name that maps to the same path
        // is not added, so the same image is not registered twice.
        if (!imageIdMap.containsValue(imageName)) {
            imageIdMap.put(name, imageName);
        }
        return buff.toString();
    }

    public static String getImagePath(ReportSettings template, int seIndex) {
        String filePath = null;
        // Mode 0 copies the image next to the report and returns a relative "images/..." path.
        // Other modes return imagePathPrefix plus the bare file name, for example prefix "x/" and
        // code "a/b/g.png" give "x/g.png".
        if (exportMode == 0) {
            String code = getSearchEngineImageName(seIndex);
            String context = ReportUtils.copyFile2(code, template.getImagesPath());
            filePath = "images/" + context;
        } else {
            String code = getSearchEngineImageName(seIndex);
            code = code.substring(code.lastIndexOf("/") + 1);
            filePath = imagePathPrefix + code;
        }
        return filePath;
    }

    /**
     * Clears the shared image id map so the next report does not reuse references from the
     * previous one.
     */
    public static void clearImageCache() {
        imageIdMap.clear();
    }
}
