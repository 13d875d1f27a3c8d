/*
 * Writes a competition report as a PDF with iText. The constructor creates the document and writer
 * and opens the document; the public methods then add the header, the paged grid through
 * writeTable, the footer or a no-data message, and Close ends the PDF. writeTable splits the data
 * columns into pages of rowsPerPage columns and calls buildPage for each page. buildPage builds
 * one PdfPTable with a header row and one row per entry of rows, turning each PositionChange into
 * a cell through createCell. Each row vector lines up with the columns vector: index 0 holds the
 * row label and index j holds the value for column j.
 */
package com.evdevel.awebrank.reports.competition;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.overview.OverviewPdfReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.awt.Color;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Vector;
import java.util.logging.Level;

public class PdfReportBuilder extends ReportBase {
    /**
     * Source of the report, its template settings and its project; getSettings and getProject cast
     * from it.
     */
    private CompetitionReport2 params;
    /**
     * Bookmark set by createOutline when the header is added.
     */
    private PdfOutline outline = null;
    /**
     * Page rectangle handed to setupTable; the widths themselves are relative percentages computed
     * from the column count alone.
     */
    private Rectangle tableRect;
    /**
     * Relative widths written by computeColumnWidths, one for the label column and one shared by
     * every data column.
     */
    private float firstColumnWidth;
    /**
     * Lower bound for the label column's relative width; also used as the leading of header and
     * label phrases.
     */
    private final float minColumnWidth = 20f;
    /**
     * Number of data columns (not rows) placed on each page; writeTable may shrink it to the
     * actual column count.
     */
    private int rowsPerPage;
    private float otherColumnWidth;
    private static NumberFormat numberFormat = ReportUtils.numberFormat;
    /**
     * Computed once when the class loads, from the PDF font size preference at that moment; later
     * preference changes do not affect it.
     */
    private static float leading = ReportUtils.getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize());
    private boolean hasSummaryTable = false;

    /**
     * verticalMode can be:
     * 0 - never, 1 - always, 2 - when the column count exceeds verticalNumber
     */
    private int verticalMode = -1;
    /**
     * Column threshold for verticalMode 2, read from application storage in the constructor with a
     * default of 8.
     */
    private int verticalNumber = -1;

    /**
     * Set by writeTable before any buildPage call; tells buildPage whether rows are labelled by
     * IdentifiedLabel with Query headers, or the reverse, when it builds rank links.
     */
    private boolean isCompetitionView;
    private boolean showNewMarks;

    /**
     * The writer and its page event are set up before document.open(), so the footer or page
     * events apply from the first page. The storage keys PdfSesVertical (default 2) and
     * PdfSesVerticalNumber (default 8) drive isLongRow.
     */
    PdfReportBuilder(CompetitionReport2 params) throws Exception {
        super(ReportUtils.getHeaderText(params.getReport()));
        this.params = params;
        ReportTemplate settings = getSettings();
        document = ReportUtils.createDocument(settings);
        writer = ReportUtils.createPdfWriter(document, this.params);
        rowsPerPage = ReportUtils.getChartHeight();
        if (settings.isShowLegendOnEachPage()) {
            footer = new PageNumberFooter(ReportUtils.getHeaderText(params.getReport()));
            writer.setPageEvent(footer);
        } else {
            initPageEvents();
        }
        document.open();

        tableRect = ReportUtils.pageRectangle(6);
        ApplicationBase2 storage = Application.GetStorage();
        verticalMode = storage.getInt("PdfSesVertical", 2);
        verticalNumber = storage.getInt("PdfSesVerticalNumber", 8);
        
        hasSummaryTable = params.getReport().isDisplayTableSummary();
    }

    /**
     * Monochrome templates ignore the requested colour. The font comes from
     * ReportUtils.getCachedFont at the preference size and normal style; if that throws, null is
     * returned and the Chunk gets that null font.
     */
    private Font createFont(Color color) {
        if (!getSettings().isColor())
            color = Color.black;

        try {
            return ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, color);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * One header row lets iText repeat the column headers if the table breaks across pages.
     */
    private void setupTable(PdfPTable table, int columnCount, Rectangle rectangle) throws Exception {
        table.setWidths(computeColumnWidths(columnCount, rectangle));
        table.setWidthPercentage(100f);
        table.setHeaderRows(1);
    }

    /**
     * Widths are relative and the table fills 100% of the width.
     */
    private float[] computeColumnWidths(int columnCount, Rectangle rectangle) {
        float[] columnWidths = new float[columnCount];

        // Integer division: for 8 columns 100 / 8 gives 12, not 12.5, before it is stored as a
        // float.
        otherColumnWidth = 100 / columnCount; // each column width is page width / column number
        // From 6 columns on the even share is below 20: for 8 columns the label gets 20 and each
        // other column (100 - 20) / 7, about 11.43; for 4 columns all get 25, and for 5 all get
        // 20.
        if (otherColumnWidth < minColumnWidth) { // if this value is below the minimum allowed
            firstColumnWidth = minColumnWidth; // set this as width of firs column
            otherColumnWidth = (100 - minColumnWidth) / (columnCount - 1); // and divide the available space to the rest of the columns
        } else
            firstColumnWidth = otherColumnWidth; // else, set the same width for all columns (the calculated one)

        for (int i = 0; i < columnCount; i++) {   //initialize the columnWidths arrey
            columnWidths[i] = i == 0 ? firstColumnWidth : otherColumnWidth;
        }

        return columnWidths;
    }

    /**
     * fromRow is the zero-based page index. Returns one table holding a header row plus one row
     * per entry in rows, each made of the label cell and this page's slice of value cells.
     */
    private PdfPTable buildPage(Vector columns, Vector rows, int fromRow) throws Exception {
        boolean alternateColors = ReportPreferencesPanel.isUseReportAlternateColor();
        Font font = createFont(Color.black);
        URL rankChangedUrl = null;

        /*calculate where to desplay on this page*/
        int firstRow = rowsPerPage * fromRow;
        // Index 0 of columns is the label header, so data columns start at 1: with rowsPerPage 10,
        // page 0 covers indexes 1 to 10 and page 2 covers 21 to 30, with the exclusive end capped
        // at columns.size().
        firstRow += 1; //there is a label header in the first column
        int lastRow = firstRow + rowsPerPage;
        if (lastRow > columns.size())
            lastRow = columns.size();
        
        // Data columns on this page; the table gets one more for the label column.
        int pageColumnCount = lastRow - firstRow;
        boolean isLongRow = isLongRow(pageColumnCount);
        PdfPTable table = new PdfPTable(pageColumnCount + 1); // + 1 is for the projects column

        setupTable(table, pageColumnCount + 1, tableRect);

        PdfPCell cell;

        // The first cell is the label header, left-aligned with only a bottom border.
        if (columns.size() > 0) {   // if there are column headers that should be shown
            Phrase phrase = new Phrase(minColumnWidth, new Chunk(columns.get(0).toString(), font));
            cell = new PdfPCell(phrase);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setBorder(Rectangle.BOTTOM);

            // Rotated headers: the cell is made as tall as the text is wide, and a cell event
            // draws the text turned.
            if (isLongRow) {
                cell.setFixedHeight(OverviewPdfReport.phraseWidth(phrase));
                cell.setCellEvent(new OverviewPdfReport.RotatedTextCellEvent(PdfPCell.ALIGN_LEFT));
            }

            table.addCell(cell);

            Font columnFont;
            for (int i = firstRow; i < lastRow; i++) { // for each of the columns that should be shown
                
                // Column headers are either IdentifiedLabel, in black with a link to
                // SearchEngineRegistry's query URL for its id, or Query, in the query's own
                // colour.
                if (columns.get(i) instanceof IdentifiedLabel) {
                    URL url = SearchEngineRegistry.getQueryUrl(((IdentifiedLabel)columns.get(i)).getId());
                    columnFont = createFont(Color.black);
                    Chunk urlChunk = new Chunk(columns.get(i).toString(), columnFont);
                    urlChunk.setAnchor(url);                    
                    cell = new PdfPCell(new Phrase(minColumnWidth, urlChunk));
                } else if (columns.get(i) instanceof Query) {
                    columnFont = createFont(((Query)columns.get(i)).GetColor());
                    cell = new PdfPCell(new Phrase(minColumnWidth, new Chunk(columns.get(i).toString(), columnFont)));
                }
                cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                cell.setBorder(Rectangle.BOTTOM);

                if (isLongRow) {
                    // Every rotated header gets the height computed for the label header's phrase,
                    // so all header cells share one height.
                    cell.setFixedHeight(OverviewPdfReport.phraseWidth(phrase));
                    cell.setCellEvent(new OverviewPdfReport.RotatedTextCellEvent(PdfPCell.ALIGN_LEFT));
                }

                table.addCell(cell);

            }
        }

        // Rows are only read when the first row has at least one element; each entry of rows must
        // be a Vector.
        if (rows.size() > 0) { // if there is any data in these rows
            if (((Vector)rows.get(0)).size() > 0 ) {
                Chunk chunk;
                Font rowFont;
                for (int i = 0; i < rows.size(); i++) { //for each row
                    cell = null;
                    Color textColor = null;

                    // Row labels follow the same two cases as the column headers: a linked black
                    // IdentifiedLabel or a coloured Query.
                    if (((Vector)rows.get(i)).get(0) instanceof IdentifiedLabel) {
                        URL url = SearchEngineRegistry.getQueryUrl(((IdentifiedLabel)((Vector)rows.get(i)).get(0)).getId());
                        rowFont = createFont(Color.black);
                        chunk = new Chunk(((IdentifiedLabel)((Vector)rows.get(i)).get(0)).toString(), rowFont);
                        chunk.setAnchor(url);                    
                        cell = new PdfPCell(new Phrase(minColumnWidth, chunk));
                    } else if (((Vector)rows.get(i)).get(0) instanceof Query) { // add Query object
                        // The Query's colour is kept in textColor so that row's value cells use
                        // the same font colour.
                        textColor = ((Query)((Vector)rows.get(i)).get(0)).GetColor();
                        rowFont = createFont(textColor);
                        cell = new PdfPCell(new Phrase(minColumnWidth, new Chunk(((Query)((Vector)rows.get(i)).get(0)).toString(), rowFont)));
                    }

                    cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                    cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setLeading(leading, 0);
                    // Odd rows (1, 3, ...) get the alternate background when that preference is
                    // on.
                    if (alternateColors && (i % 2 == 1)) {
                        cell.setBackgroundColor(new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
                    }

                    table.addCell(cell);

                    // j indexes both columns and the row vector, so each row must hold as many
                    // entries as columns.
                    for (int j = firstRow; j < lastRow; j++) { // for each of the selected columns for this page
                        Color fontColor = Color.black;
                        if (((Vector)rows.get(i)).get(0) instanceof Query) {
                            if (textColor != null)
                                fontColor = textColor;
                        }
                        
                        Color bkColor = Color.white;
                        if (alternateColors && i % 2 == 1)
                            bkColor = ReportPreferencesPanel.getReportAlternateColor();

                        // The cast requires every value cell to hold a PositionChange or null.
                        PositionChange pc = (PositionChange)((Vector)rows.get(i)).get(j);
                        // The IdentifiedLabel id and the Query come from opposite sides depending
                        // on the view: the row label and the column header in competition view,
                        // and the reverse otherwise.
                        if (isCompetitionView)
                            rankChangedUrl = ReportUtils.getSearchPageUrl(((IdentifiedLabel)((Vector)rows.get(i)).get(0)).getId(), (Query)columns.get(j), 1);
                        else
                            rankChangedUrl = ReportUtils.getSearchPageUrl(((IdentifiedLabel)columns.get(j)).getId(), (Query)((Vector)rows.get(i)).get(0), 1);

                        // A cell is drawn when pc is enabled, or when it is disabled but the
                        // competition-not-match preference is on; otherwise an empty cell with the
                        // row background keeps the grid aligned.
                        if (pc != null && ((ReportPreferencesPanel.isCompetitionNotMatch() && !pc.getEnabled()) || pc.getEnabled())) {
                            try {
                                // If createCell throws, a blank cell with the same background is
                                // added instead, so the row still has one cell per column.
                                cell = createCell(pc, fontColor, bkColor, rankChangedUrl);
                                table.addCell(cell);
                            } catch (Exception ex) {
                                // fall back to an empty cell
                                Font f = createFont(fontColor);
                                chunk = new Chunk(" ", f);
                                cell = new PdfPCell(new Phrase(chunk));

                                cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                                cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                cell.setLeading(leading, 0);
                                cell.setBorder(Rectangle.NO_BORDER);
                                cell.setBackgroundColor(new BaseColor(bkColor));

                                table.addCell(cell);
                            }

                        } else { // no pc for this cell, or it is hidden
                            cell = new PdfPCell(new Phrase());  // empty cell
                            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
                            cell.setNoWrap(false);
                            cell.setLeading(leading, 0);
                            cell.setBorder(Rectangle.NO_BORDER);
                            cell.setBackgroundColor(new BaseColor(bkColor));

                            table.addCell(cell);
                        }
                    } //next table cell
                } //next table row
            }
        }
        return table;
    }

    /**
     * Returns null when ReportUtils.getChangeImage throws.
     */
    private Image getIcon(int index) {
        Image img = null;
        try {
            img = ReportUtils.getChangeImage(index);
        } catch (Exception ex) {
        }
        return img;
    }

    /**
     * The image is shifted 2 points down (y offset -2) and linked to url.
     */
    private Chunk createIconChunk(Image image, URL url) {
        Chunk ch = new Chunk(image, 0, -2);
        ch.setAnchor(url);
        return ch;
    }

    /**
     * Values of 1000 and above go through the shared ReportUtils NumberFormat, and smaller ones
     * through plain toString, so 999 gives "999". A null argument fails the instanceof test and
     * yields a single space.
     */
    public static String formatNumber(Long num) {
        if (num instanceof Long) {
            if (num >= 1000L)
                return numberFormat.format(num);
            else
                return num.toString();
        } else
            return " ";
    }

    /**
     * Builds one value cell from a PositionChange: an icon, a plain rank, or a nested table of
     * rank and change, with fontColor for text, bkColor for the background and url as the link.
     */
    private PdfPCell createCell(PositionChange pc, Color fontColor, Color bkColor, URL url) {
        Image imgCell = null;

        // Change states map to ReportUtils.getChangeImage indexes: -3 to 1, -2 to 0, -1 to 7, 0 to
        // 3, 1 to 6 and 2 to 4; any other state leaves imgCell null.
        switch (pc.getChangeState()) {
            case -3 :   imgCell = getIcon(1);break;
            case -2 :   imgCell = getIcon(0);break;
            case -1 : imgCell = getIcon(7);break;
            case 0 : imgCell = getIcon(3);break;
            case 1 :  imgCell = getIcon(6);break;
            case 2 :  imgCell = getIcon(4);break;
        }

        Chunk checkedChunk = null;
        Chunk imgchunk = null;
        Chunk minusChunk = null;

        Font f = createFont(fontColor);

        PdfPCell cell;
        // Without a previous rank, states -3 and -2 show only the linked icon, and other states
        // show the current rank as unlinked text.
        if (!pc.hasPreviousRank()) { //if this call is not embeded
            // and no previous rank
            if (pc.getChangeState() == -3 || pc.getChangeState() == -2) {
                Phrase phrase  = new Phrase(createIconChunk(imgCell, url));
                cell = new PdfPCell(phrase);
            } else {
                Phrase phrase  = new Phrase(new Chunk(formatNumber(pc.getCurrentRank()), f));
                cell = new PdfPCell(phrase);
            }
        } else { //if this cell is embeded
            // With a previous rank, states -3 and -2 again show only the icon; other states get a
            // nested two-column table with the linked rank right-aligned on the left and the icon
            // plus the difference on the right.
            if (pc.getChangeState() == -3 || pc.getChangeState() == -2) {
                Phrase phrase  = new Phrase(createIconChunk(imgCell, url));
                cell = new PdfPCell(phrase);
            } else {
                PdfPCell emebededCell = null;

                //add the rank ( |22
                Chunk chunk = new Chunk(formatNumber(pc.getCurrentRank()), f);
                chunk.setAnchor(url);                    
                Phrase phrase  = new Phrase(chunk);
                emebededCell = new PdfPCell(phrase);
                emebededCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                emebededCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                emebededCell.setBorder(Rectangle.NO_BORDER);
                emebededCell.setLeading(leading, 0);
                emebededCell.setBackgroundColor(new BaseColor(bkColor));


                //add the difference (-22)
                phrase  = new Phrase();
                // State 0 shows the icon and a blank instead of a difference.
                if (pc.getChangeState() == -3 || pc.getChangeState() == -2 || pc.getChangeState() == 0) {
                    phrase.add(createIconChunk(imgCell, url));
                    phrase.add(new Chunk(" "));
                } else {
                    phrase.add(createIconChunk(imgCell, url));
                    if (pc.getChangeState() == -2 || pc.getChangeState() == -3)
                        chunk = new Chunk(" ");
                    else {
                        chunk = new Chunk(formatNumber(pc.getDifference()), f);
                        chunk.setAnchor(url);                    
                    }
                    phrase.add(chunk);
                }

                cell = new PdfPCell(phrase);
                cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setLeading(leading, 0);
                cell.setBackgroundColor(new BaseColor(bkColor));

                //put those two cells in a special embeded table

                PdfPTable table = new PdfPTable(2);
                table.setHeaderRows(0);
                float[] relativeWidths = {50f, 50f};
                try {
                    table.setWidths(relativeWidths);
                } catch (DocumentException ex) {
                }
                table.setWidthPercentage(100f);

                table.addCell(emebededCell);
                table.addCell(cell);

                cell  = new PdfPCell(table);
            }
        }

        // Common styling is applied last to whichever cell was built, including the wrapper around
        // a nested table.
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setNoWrap(false);
        cell.setLeading(leading, 0);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setBackgroundColor(new BaseColor(bkColor));
        return cell;
    }


    /**
     * Renders the paged grid, then the optional summary. columns.size() counts the label header
     * plus the data columns, and isCompetitionView must match the data's shape because buildPage
     * casts labels and headers by it.
     */
    public void writeTable(Vector columns, Vector rows, boolean isCompetitionView, CompetitionSummaryTable summaryTable) {
        this.isCompetitionView = isCompetitionView;
        showNewMarks = ReportPreferencesPanel.isCompetitionNotMatch();

        /* if there are less rows than rows per page */
        if ((rowsPerPage + 1) > columns.size())
            rowsPerPage = columns.size() - 1;

        // Ceiling division: 23 data columns at 10 per page gives 2, and since 20 < 23 a third page
        // is added.
        int pageCounter = (columns.size() - 1) / rowsPerPage;// - 1 for projects column
        if (pageCounter == 0 || (pageCounter * rowsPerPage) < (columns.size() - 1))
            pageCounter += 1;

        // Each page's table is followed by a blank line, with a page break between pages but not
        // after the last; a page that throws is printed and skipped.
        for (int i = 0; i < pageCounter; i++) {
            try {
                PdfPTable table = buildPage(columns, rows, i);
                table.getDefaultCell().setBorder(Rectangle.BOTTOM);
                document.add(table);

                Paragraph blankLine = new Paragraph(Application.LINE_SEPARATOR);
                blankLine.setLeading(10f);
                document.add(blankLine);

                if (i < pageCounter - 1 )
                    document.newPage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /* summary table */
        if (hasSummaryTable) {
            try {
                PdfPTable table = new PdfPTable(summaryTable.getColumnCount());
                table.setWidthPercentage(100f);

                for (int i = 0; i < summaryTable.getColumnCount(); i++)
                    table.addCell(ReportUtils.createPdfCell(summaryTable.getValueAt(0, i).toString()));

                for (int i = 0; i < summaryTable.getColumnCount(); i++)
                    table.addCell(ReportUtils.createPdfCell(summaryTable.getValueAt(1, i).toString()));

                document.add(table);

                Paragraph blankLine = new Paragraph(Application.LINE_SEPARATOR);
                blankLine.setLeading(10f);
                document.add(blankLine);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The bookmark is created before the header is written, so it points at the page where the
     * header appears. Failures are logged at INFO level with the output path.
     */
    public void AddHeader() {
        try {
            ReportTemplate settings = getSettings();
            createOutline(ReportUtils.getHeaderText(settings));
            ReportUtils.addReportHeader(document, settings, getProject());
        } catch (Exception ex) {
            String msg = LocalizedStrings.format(bundle, "pdf.document.error.header", getSettings().getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, ex);
        }
    }

    /**
     * Adds the filter paragraph in place of data; both catch branches log the exception at INFO
     * level.
     */
    public void AddNoDataMessage() {
        try {
            document.add(ReportUtils.createFilterParagraph(getSettings()));
        } catch (DocumentException ex) {
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Adds the description table; the last argument passes whether the report is saved without a
     * prompt.
     */
    public void AddFooter() {
        ReportTemplate settings = getSettings();
        try {
            ReportUtils.addDescriptionTable(document, writer, settings, params.isSaveWithoutPrompt());
        } catch (Exception ex) {
            String msg = LocalizedStrings.format(bundle, "pdf.document.error.header", settings.getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, ex);
        }
    }

    /**
     * Closing the document finishes the PDF; any exception is swallowed.
     */
    public void Close() {
        try {
            document.close();
        } catch (Exception ex) {
        }
    }

    private ReportTemplate getSettings() {
        return (ReportTemplate)params.getReportSettings();
    }

    private Project getProject() {
        return (Project)params.getProject();
    }

    /**
     * FITH with the page height points the bookmark at the top of the current page, fitted to its
     * width.
     */
    private void createOutline(String title) throws Exception {
        PdfDestination dest = new PdfDestination(PdfDestination.FITH, document.getPageSize().getHeight());
        PdfContentByte contentByte = writer.getDirectContent();
        outline = new PdfOutline(contentByte.getRootOutline(), dest, title);
        contentByte.addOutline(outline, title);
    }

    /**
     * Mode 2 compares against the page's data-column count: with the default 8, a page of 9
     * columns rotates its headers and a page of 8 does not. Any other mode value, including the
     * initial -1, keeps headers horizontal.
     */
    private boolean isLongRow(int rowSize) {
        boolean longRow = false;

        switch (verticalMode) {
            case 0:  longRow = false; break;
            case 1:  longRow = true; break;
            case 2:  longRow = verticalNumber < rowSize ? true : false; break;
            default: longRow = false;
        }

        return longRow;
    }
}
