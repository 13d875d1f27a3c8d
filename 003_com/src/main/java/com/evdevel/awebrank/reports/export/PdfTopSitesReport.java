/*
 * Builds a PDF top-sites report with iText, one section per search engine and query pair. Each
 * section is a table with a caption row, a header row and one row per ranked site, followed by a
 * summary table and, when given, a chart on its own page. The constructor opens the document and
 * fixes the column count and widths once from the selected columns, so every table built later
 * shares that layout. AddHeader creates the root bookmark that section and entry bookmarks are
 * nested under, so it is called before sections are written, and Close ends the document. The
 * inner page event handler shares _inChartSection and _needsNewPage with writeSectionBody to
 * decide whether a chart still needs a page break.
 */
package com.evdevel.awebrank.reports.export;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportBase;
import com.evdevel.awebrank.reports.PageNumberFooter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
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
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

public class PdfTopSitesReport extends ReportBase
{
    /**
     * Total table columns: one for position, two spanned by the URL, then one per selected rank
     * column; computeColumnWidths sets it.
     */
    private int _columnCount;
    /**
     * Relative widths, one per table column, in the same order as the cells added to each row.
     */
    private float[] _columnWidths;
    private TopSitesReport2     _params;
    /**
     * Set by the page event handler when a page ends while a chart section is in progress, meaning
     * a break has already happened; writeSectionBody then skips its own newPage before the chart
     * and resets the flag.
     */
    private boolean            _needsNewPage = false;

    /**
     * True only between deciding a section has a chart and adding the chart's page break, so page
     * ends in that window can be detected.
     */
    private boolean            _inChartSection = false;
    /**
     * True when the grouping setting is 0: bookmark sections are search engines with queries as
     * entries; otherwise sections are queries with engines as entries.
     */
    private boolean _primaryLabelFirst;
    //  support for PDF Outlines
    private String _lastSectionTitle;
    /**
     * Bookmark tree: root (report title), then section (engine or query), then entry
     * (_chartOutline, the other label), then the chart bookmark under the entry.
     */
    private PdfOutline _rootOutline = null;
    private PdfOutline _sectionOutline = null;
    private PdfOutline _chartOutline = null;
    /**
     * Records whether the first section has been placed; addQuerySection uses it so the first
     * section never gets the optional page break.
     */
    private boolean firstPageStarted;


    /**
     * Order matters: the document is created before the writer bound to it, and the page event is
     * registered before open so the first page also gets footer handling.
     */
    PdfTopSitesReport(TopSitesReport2 params) throws Exception 
    {
        super(ReportUtils.getHeaderText(params.getReport()));
        _params = params;
        ReportTemplate settings = getSettings();
        /*
         *  create document
         */
        document = ReportUtils.createDocument(settings);
        /*
         *  create writer
         */
        writer = ReportUtils.createPdfWriter(document,_params);
        /*
         *  set up page events
         */
        footer = new PageEventHandler(ReportUtils.getHeaderText(params
                .getReport()));
        writer.setPageEvent(footer);
        // initPageEvents runs only when the legend is not drawn on each page; PageEventHandler
        // checks the same setting and then skips the legend itself.
        if (!settings.isShowLegendOnEachPage())
        {
            initPageEvents();
        }
        /*
         *  Open document
         */
        document.open();
        // Column widths are derived from the selected columns here, once, and reused for every
        // section table.
        _primaryLabelFirst = settings.getGrouping() == 0;
        computeColumnWidths();
    }

    /**
     * Unboxes both indexes, so a null searchEngine or query throws before any output;
     * writeSectionBody catches its own failures and logs them.
     */
    @Override
    public void addChart(Integer searchEngine, Integer query, AbstractList data,
            JFreeChart chart) {
        writeSectionBody(searchEngine.intValue(), query.intValue(), data,
                chart);
    }

    /**
     * Adds the root bookmark and the report header; any failure is logged with the output file
     * path and the report goes on without a header.
     */
    public void AddHeader()
    {
        ReportTemplate settings = getSettings();
        try
        {
            addRootOutline(ReportUtils.getHeaderText(settings));
            ReportUtils.addReportHeader(document, settings, getProject());
        }
        catch (Exception e)
        {
            String msg = LocalizedStrings.format(bundle,
                    "pdf.document.error.header", settings
                            .getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, e);
        }
    }

    /**
     * Writes the filter description paragraph; exceptions are logged rather than propagated.
     */
    public void AddNoDataMessage()
    {
        Paragraph paragraph;
        try
        {
            paragraph = ReportUtils.createFilterParagraph(getSettings());
            document.add(paragraph);
        }
        catch (DocumentException e)
        {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * When saving without a prompt, the no-data message is written first, then the description
     * table; failures are logged with the output path.
     */
    public void AddFooter()
    {
        try
        {
            if (_params.isSaveWithoutPrompt())
            {
                ReportUtils.addNoDataMessage(this);
            }
            ReportUtils.addDescriptionTable(document, writer,
                    getSettings(), _params.isSaveWithoutPrompt());
        }
        catch (Exception e)
        {
            String msg = LocalizedStrings.format(bundle,
                    "pdf.document.error.header", getSettings()
                            .getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, e);
        }
    }

    /**
     * Closing finishes the PDF; exceptions from close are swallowed.
     */
    public void Close()
    {
        try
        {
            document.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The destination uses type 2 with the page height as its top, so the bookmark points at the
     * top of the current page.
     */
    private void addRootOutline(String title) throws Exception
    {
        PdfDestination destination = new PdfDestination(2, document.getPageSize().getHeight());
        PdfContentByte contentByte = writer.getDirectContent();
        _rootOutline = new PdfOutline(contentByte.getRootOutline(), destination, title);
        contentByte.addOutline(_rootOutline, title);
    }

    private ReportTemplate getSettings()
    {
        return (ReportTemplate)_params.getReportSettings();
    }

    private Project getProject()
    {
        return (Project)_params.getProject();
    }

    /**
     * Widths are relative and the table spans 100% of the usable page width; with data shown, the
     * first two rows (query caption and column header) repeat at the top of every page the table
     * runs onto.
     */
    private void applyColumnWidths(PdfPTable table) throws Exception
    {
        table.setWidths(_columnWidths);
        table.setWidthPercentage(100);
        /*
         *  support the setting to "don't show data"
         */
        if (!getSettings().isHideDataEnabled())
        {
            table.setHeaderRows(2); //header of main table and header of query/search engine
        }
    }

    /**
     * Header cells have only a 1-point bottom border, centered vertically, in black at the
     * preference font size.
     */
    private PdfPCell createHeaderCell(String value, int align) throws Exception
    {
        Font font = ReportUtils.getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
        Chunk chunk = new Chunk(value, font);
        PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
        cell.setLeading(ReportUtils.subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5), 0);
        cell.setBorder(Rectangle.BOTTOM);
        cell.setBorderWidth(1);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(align);
        return cell;
    }

    /**
     * The header row's cells fill the table exactly: position (1) plus URL (colspan 2) plus one
     * per selected column, matching _columnCount.
     */
    private void addHeaderRow(PdfPTable table) throws Exception
    {
        /*
         * Add header: 1st column: position (always)
         */
        table.addCell(createHeaderCell(LocalizedStrings
                .format(bundle, "cr.pos"), Element.ALIGN_CENTER));
        /*
         *  2nd column URL/title (always)
         */
        PdfPCell urlCell = createHeaderCell(LocalizedStrings.format(
                bundle, "cr.url"), Element.ALIGN_LEFT);
        urlCell.setColspan(2);
        table.addCell(urlCell);
        /*
         *  other columns: the selected ranks...
         */
        int[] colIds = getSettings().getSelectedColumns();
        if (colIds != null && colIds.length > 0)
        {
            for (int i = 0; i < colIds.length; i++)
            {
                addColumnHeader(colIds[i], table);
            }
        }
    }

    /**
     * Adds rank columns, according to the columns selected by user.
     */
    private void addColumnHeader(int columnId, PdfPTable table) throws Exception
    {
        if(table == null)
        {
            return;
        }
        PdfPCell cell = null;
        if(columnId == 2) // Alexa rank
        {
            cell = createHeaderCell(LocalizedStrings.format(bundle,"alexarank"), Element.ALIGN_CENTER);
        }
        if(columnId == 5) // mozRank
        {
            cell = createHeaderCell("mozRank", Element.ALIGN_CENTER);
        }
        if(columnId == 6) // domain mozRank
        {
            cell = createHeaderCell("Domain mozRank", Element.ALIGN_CENTER);
        }
        else if(columnId == 1) // page rank
        {
            cell = createHeaderCell(LocalizedStrings.format(bundle,"filter.rank"), Element.ALIGN_CENTER);
        }
        else if(columnId == 0) // position changes
        {
            cell = createHeaderCell(LocalizedStrings.format(bundle,"cr.changes"), Element.ALIGN_CENTER);
        }
        if(cell != null)
        {
            table.addCell(cell);
        }
    }

    /**
     * Writes the caption row and registers the bookmarks for this section; it also decides page
     * breaks before the section.
     */
    private void addQuerySection(PdfPTable table, int searchEngineIndex,
            int queryIndex) throws Exception
    {
        /*
         *  support the setting "don't show data"
         */
        if (getSettings().isHideDataEnabled())
        {
            // With data hidden, only the first section forces a new page; later sections get no
            // break here.
            if (!firstPageStarted)
            {
                firstPageStarted = true;
                document.newPage();
            }
        }
        else
            if (firstPageStarted)
            {
                // With data shown, the first section starts on the current page and each later one
                // gets a page break only if the setting asks for it.
                if (getSettings().isInsertPageBreak())
                {
                    document.newPage();
                }
            }
            else
            {
                firstPageStarted = true;
            }
        Query query = getSettings().getQuery(queryIndex);
        String queryTitle = Application.GetQueryPrintableDisplay(query);
        // Bookmarks point at the current page, so they are added after any page break above.
        addQueryOutline(searchEngineIndex, queryTitle);
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        String subEngineName = registry
                .getSubEngineName(searchEngineIndex);
        URL url = ReportUtils.getSearchEngineUrl(getSettings(),
                searchEngineIndex, queryIndex);
        /*
         *  count
         */
        PdfPCell countCell = ReportUtils.createLinkCell(ReportUtils
                .getCountSuffix(getSettings(), searchEngineIndex,
                        queryIndex), queryTitle, ReportUtils
                .getQueryColor(getSettings(), query), url, false);
        float leading = ReportUtils.subtractFloat(
                ReportPreferencesPanel.getPdfFontSize(), -2);
        countCell.setLeading(leading, 0.2f);
        countCell.setBorder(Rectangle.BOTTOM);
        countCell.setBorderWidth(1);
        countCell.setUseAscender(true);
        countCell.setUseDescender(true);
        countCell.setUseBorderPadding(true);
        countCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        // The caption row splits _columnCount between two cells so it fills one table row; for 6
        // columns both get 3, for 5 columns the left gets 2 and the right 3.
        int leftColSpan = _columnCount / 2;
        int rightColSpan;
        if (_columnCount % 2 != 0)
        {
            rightColSpan = 1 + leftColSpan;
        }
        else
        {
            rightColSpan = leftColSpan;
        }
        countCell.setColspan(leftColSpan);
        table.addCell(countCell);
        /*
         *  picture + search engine display name + url link
         */
        Phrase phrase = null;
        phrase = new Phrase(20);
        // The engine icon is loaded from the application jars and scaled to 70%; if its URL is
        // malformed the icon is skipped and only the name is shown.
        if (ReportPreferencesPanel.isInsertSearchEnginesPictures())
        {
            try
            {
                Image img = Image.getInstance(Application
                        .GetURLOfImageFromJar(((ISearchEngine2) SearchEngineRegistry
                                .getInstance().getEngineById(
                                        searchEngineIndex)).GetImageName(subEngineName),
                                true, "awr.jar", SearchEngineRegistry
                                        .getJarFileName(), "awrse.jar"));
                img.scalePercent(70);
                Chunk chunk = new Chunk(img, 0, 0);
                phrase.add(chunk);
            }
            catch (MalformedURLException e)
            {
            }
        }
        Font font = ReportUtils.getCachedFont(ReportPreferencesPanel
                .getPdfFontSize(), Font.NORMAL, Color.BLACK);
        String name = SearchEngineRegistry.getInstance().getDisplayName(
                subEngineName);
        // The leading space separates the name from the icon; the name links to the same search
        // engine URL as the count cell.
        Chunk chunk = new Chunk(" " + name, font);
        chunk.setAnchor(url);
        phrase.add(chunk);
        PdfPCell seNameCell = new PdfPCell(phrase);
        seNameCell.setUseAscender(true);
        seNameCell.setUseDescender(true);
        seNameCell.setUseBorderPadding(true);
        seNameCell.setLeading(leading, 0.2f);
        seNameCell.setBorder(Rectangle.BOTTOM);
        seNameCell.setBorderWidth(1);
        seNameCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        seNameCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        seNameCell.setColspan(rightColSpan);
        table.addCell(seNameCell);
    }

    /**
     * Remembers the title so addQueryOutline can tell when the section changes, and nests the
     * section bookmark under the root.
     */
    private void addSectionOutline(String title)
    {
        _lastSectionTitle = title;
        PdfDestination destination = new PdfDestination(2, document.getPageSize().getHeight());
        PdfContentByte contentByte = writer.getDirectContent();
        _sectionOutline = new PdfOutline(_rootOutline, destination, _lastSectionTitle);
        contentByte.addOutline(_sectionOutline, _lastSectionTitle);
    }

    /**
     * Nests a localized chart bookmark under the entry bookmark created by the latest
     * addQueryOutline call.
     */
    private void addChartOutline()
    {
        PdfDestination destination = new PdfDestination(2, document.getPageSize().getHeight());
        PdfContentByte contentByte = writer.getDirectContent();
        String chartTitle = bundle.getString("cr.chart");
        contentByte.addOutline(new PdfOutline(_chartOutline, destination, chartTitle), chartTitle);
    }

    /**
     * Picks section and entry labels from the grouping setting, then adds the entry under the
     * current section.
     */
    private void addQueryOutline(int engineIndex, String queryTitle)
    {
        String sectionTitle = null;
        String entryTitle = null;
        if (_primaryLabelFirst)
            {
                sectionTitle = SearchEngineRegistry.getInstance()
                        .getDisplayNameById(engineIndex);
                entryTitle = queryTitle;
            }
            else
            {
                sectionTitle = queryTitle;
                entryTitle = SearchEngineRegistry.getInstance()
                        .getDisplayNameById(engineIndex);
            }
            // A new section bookmark is made only when the section title differs from the previous
            // one, so consecutive pairs with the same engine (or query) share one section.
            if(_lastSectionTitle == null)
            {
                addSectionOutline(sectionTitle);
            }
            else
            {
                if(! _lastSectionTitle.equals(sectionTitle))
                {
                    addSectionOutline(sectionTitle);
                }
            }
            PdfDestination destination = new PdfDestination(2, document.getPageSize().getHeight());
            PdfContentByte contentByte = writer.getDirectContent();
            _chartOutline = new PdfOutline(_sectionOutline, destination, entryTitle);
            contentByte.addOutline(_chartOutline, entryTitle);
    }


    /**
     * Builds a borderless body cell; highlighted rows use bold italic, and alternate rows get the
     * preference background color.
     */
    private PdfPCell createTextCell(String text, boolean isAlternate,Color color, int align, boolean isHighlighted) throws Exception
    {
        int fontType = isHighlighted ? Font.ITALIC + Font.BOLD
                : Font.NORMAL;
        Font font = ReportUtils.getCachedFont(ReportPreferencesPanel
                .getPdfFontSize(), fontType, color);
        Chunk chunk = new Chunk(text, font);
        PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
        cell.setLeading(ReportUtils
                .getAdjustedMargin(ReportPreferencesPanel
                        .getPdfFontSize()), 0);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(align);
        cell.setNoWrap(false);
        if (isAlternate)
        {
            BaseColor alternateColor = new BaseColor(ReportPreferencesPanel
                    .getReportAlternateColor());
            cell.setBackgroundColor(alternateColor);
        }
        return cell;
    }

    /**
     * Same styling as createTextCell, but the text becomes a link when it parses as a URL;
     * otherwise it stays plain text.
     */
    private PdfPCell createLinkCell(String text, boolean isAlternate, Color color, int align, boolean isHighlighted) throws Exception
    {
        int fontType = isHighlighted ? Font.ITALIC + Font.BOLD
                : Font.NORMAL;
        Font font = ReportUtils.getCachedFont(ReportPreferencesPanel
                .getPdfFontSize(), fontType, color);
        Chunk chunk = new Chunk(text, font);
        try
        {
            chunk.setAnchor(new URL(text));
        }
        catch (MalformedURLException e)
        {
        }
        PdfPCell cell = new PdfPCell(new Phrase(20, chunk));
        cell.setLeading(ReportUtils
                .getAdjustedMargin(ReportPreferencesPanel
                        .getPdfFontSize()), 0);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(align);
        cell.setNoWrap(false);
        if (isAlternate)
        {
            BaseColor alternateColor = new BaseColor(ReportPreferencesPanel
                    .getReportAlternateColor());
            cell.setBackgroundColor(alternateColor);
        }
        return cell;
    }

    /**
     *  writes rank data cell
     */
    private void addRankCell(int columnId, CellData cell, boolean isAlternate, Color color, boolean isHighlighted, PdfPTable table)
            throws Exception
    {
        if (columnId == 2) // Alexa rank
        {
            table.addCell(ReportUtils.createRankCell(columnId,
                    isAlternate,color, isHighlighted,
                    1, cell.GetAlexaPageRank()));
        }
        else if (columnId == 1) // page rank
        {
            table.addCell(ReportUtils.createRankCell(columnId,
                    isAlternate, color, isHighlighted,
                    0, cell.GetGooglePageRank()));
        }
        else if (columnId == 5) // mozRank
        {
            table.addCell(ReportUtils.createRankCell(columnId,
            		isAlternate, color, isHighlighted,
                    2, cell.GetMozPageRank()));
        }
        else if (columnId == 6) // domain mozRank
        {
            table.addCell(ReportUtils.createRankCell(columnId,
            		isAlternate, color, isHighlighted,
                    3, cell.GetDomainMozRank()));
        }
        else if (columnId == 0) // position changes
        {
            table.addCell(ReportUtils.buildLabelCell(ReportUtils
                    .formatPositionDelta(cell.mPrevPosition, cell.mPosition),
                    ReportUtils.createChangeImage(cell.mPrevPosition,
                            cell.mPosition), isAlternate,color, isHighlighted));
        }
    }

    /**
     * Writes one section: table, then summary table, then an optional chart on its own page; any
     * failure is logged with the file path, engine name and query name, and later sections still
     * run.
     */
    private void writeSectionBody(int searchEngineIndex, int queryIndex, AbstractList data, JFreeChart chart)
    {
        try
        {
            PdfPTable table = null;
            // A section with no rows but a non-empty chart still gets a table with caption and
            // header; with neither, no table is built and nothing but chart handling runs.
            boolean hasContent = (data != null && data.size() != 0)
                    || (chart != null && !ReportUtils.isChartEmpty(chart));
            boolean hasData = data != null && data.size() != 0;
            if (hasContent)
            {
                /*
                 *  create and configure table
                 */

                table = new PdfPTable(_columnCount);
                applyColumnWidths(table);
                /*
                 *  query caption
                 */
                addQuerySection(table, searchEngineIndex, queryIndex);
                /*
                 *  table header row
                 */
                addHeaderRow(table);
            }
            /*
             *  non-header rows: position, URL, optional columns...
             */

            int rowNumber = 0;
            // Alternate shading is decided once per section, so the row counter restarts at 0 for
            // each table.
            boolean useAlternateColors = ReportPreferencesPanel
                    .isUseReportAlternateColor();
            ReportTemplate settings = getSettings();
            if (hasData)
            {
            	Iterator<CellData> iter = data.iterator();
            	while (iter.hasNext())
            	{
            		CellData cellData = iter.next();
                    
                    //						set up row colours
                    boolean isAlternate = (rowNumber++ % 2 == 0)
                            && useAlternateColors;
                    Color color=null;
                    // In color mode each row takes its URL color; otherwise all text is black.
                    if (getSettings().isColor())
                    {
                        color=cellData.GetURLColor();
                    }
                    else
                    {
                        color=Color.BLACK;
                    }
                    
                    boolean isHighlighted = ReportUtils.isHighlighted(
                            cellData, settings);
                    table.addCell(createTextCell(ReportUtils
                            .formatIndex(cellData.mPosition), isAlternate,
                            color, Element.ALIGN_CENTER,
                            isHighlighted));
                    PdfPCell urlCell = createLinkCell(cellData
                            .GetDisplayString(), isAlternate,color,
                            Element.ALIGN_LEFT, isHighlighted);
                    urlCell.setColspan(2);
                    table.addCell(urlCell);
                    // Rank cells follow the same selected-column order as addHeaderRow, keeping
                    // each value under its header.
                    int[] colIds = settings.getSelectedColumns();
                    if (colIds != null && colIds.length > 0)
                    {
                        for (int i = 0; i < colIds.length; i++)
                        {
                            addRankCell(colIds[i], cellData, isAlternate, color,
                                    isHighlighted, table);
                        }
                    }
                }
            }
            // The table is non-null exactly when hasContent is true, so the summary table is
            // written only for sections that got a table.
            if (table != null)
            {
                table
                        .getDefaultCell()
                        .setBorder(Rectangle.NO_BORDER);
                document.add(table);
                /*
                 *  add summary (summary table + chart)
                 */
                ReportUtils.addSummaryTable(getSettings(), data,
                        document, true);
            }
            //add chart
            if (chart != null)
            {
                // From here until the page break below, the page event handler sets _needsNewPage
                // if the spacer or earlier output ends the page.
                _inChartSection = true;
            }
            if (hasData)
            {
                Paragraph spacer = new Paragraph(Application.LINE_SEPARATOR);
                spacer.setLeading(10);
                document.add(spacer);
            }
            // If no page ended during the chart section, a newPage moves the chart to a fresh
            // page; if one did, the break is skipped to avoid an empty page.
            if (chart != null)
            {
                if (!_needsNewPage)
                {
                    document.newPage();
                }
                _inChartSection = false;
                // An empty chart gets no bookmark and no drawing, but the page break above still
                // happens.
                if (!ReportUtils.isChartEmpty(chart))
                {
                    addChartOutline();
                    ReportUtils.drawChart(document, writer, chart,(ReportTemplate)_params.getReportSettings());
                    startNewPage();
                }
                _needsNewPage = false;
            }
        }
        catch (Exception e)
        {
            String seName=SearchEngineRegistry.getInstance()
            .getDisplayNameById(searchEngineIndex);
            Query q=getSettings().getQuery(queryIndex);
            String msg = LocalizedStrings.format(bundle,
                    "pdf.document.error", getSettings().getOutputFilePath(),seName,q.GetName());
            AbstractApplication.log(Level.INFO, msg, e);
        }
    }

    /**
     * Example: three selected columns give count 5, a width of 10 each, _columnCount 6 and widths
     * [10, 50, 10, 10, 10, 10]; the URL spans columns 1 and 2 (60 of 100). With no selection the
     * widths are [25, 50, 25].
     */
    private void computeColumnWidths()
    {
        final int URL_COL_SPAN = 2;
        int count = URL_COL_SPAN;
        float columnWidth;
        int[] colIds = getSettings().getSelectedColumns();
        count += (colIds == null) ? 0 : colIds.length;
        columnWidth = 50f / count;
        _columnCount = 1 + count;
        _columnWidths = new float[_columnCount];
        for (int i = 0; i < _columnWidths.length; i++)
        {
            if (i == 1)
            {
                _columnWidths[i] = 50;
            }
            else
            {
                _columnWidths[i] = columnWidth;
            }
        }
    }

    /**
     * Inner class so it can read the report settings and set the outer chart flags at each page
     * end.
     */
    class PageEventHandler extends PageNumberFooter
    {
        public PageEventHandler(String header)
        {
            super(header);
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document)
        {
            // The inherited footer and legend drawing runs only when the legend is shown on each
            // page.
            if (((ReportTemplate) _params.getReportSettings()).isShowLegendOnEachPage())
            {
                super.onEndPage(writer, document);
            }
            // Marks that a page break occurred during a chart section, which writeSectionBody
            // reads before placing the chart.
            if (_inChartSection)
            {
                _needsNewPage = true;
            }
        }
    }
}
