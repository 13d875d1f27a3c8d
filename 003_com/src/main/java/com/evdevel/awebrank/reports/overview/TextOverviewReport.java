/*
 * Writes an overview rank report as fixed-width plain text, with one row per input set and one
 * column per secondary item, plus optional extra rank, volume and priority columns, category
 * grouping, gain/loss rows and a totals block. The constructor sizes the layout from the
 * characters per line and lines per page, then opens the single output writer. AddHeader, addRow,
 * AddFooter and Close all write through that writer, and Close releases it. When the secondary
 * items do not fit the width, addRow splits them into horizontal pages of itemsPerPage columns and
 * repeats the header block for each slice. The shared linesOnPage and pageNumber counters tell
 * every printing method where to pad out a page and emit a page-number footer and a project/date
 * header.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTableModel;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

public class TextOverviewReport extends AbstractReportWriter
{
    /**
     * Supplies the report template, project, secondary items, sorted rows, result table and output
     * file used throughout.
     */
    private OverviewReport settings;
    /**
     * Number of secondary-item columns printed per horizontal slice; 0 means all columns fit on
     * one width and isPaged returns false.
     */
    private int itemsPerPage;
    private ResourceBundle bundle = Application.getResourceBundle();

    /**
     * Opened in the constructor and shared by every print method; only Close closes it.
     */
    private PrintWriter writer;

    /**
     * Characters per line for this report kind; every cell width below is computed as a percentage
     * of this value.
     */
    private final int lineWidth;
    //if the lineWidth size is very small, a ColumnWidthException is thrown when creating the report.

    private final int pageHeight;
    private static final int LABEL_WIDTH = 40;//in characters
    /**
     * Running count of lines on the current printed page, compared against pageHeight to decide
     * when to break the page.
     */
    private int linesOnPage = 0;
    /**
     * Incremented just before each page-number footer is printed, so the first footer reads 1.
     */
    private int pageNumber = 0;

    /**
     * Keeps the top visibility table to a single copy even when addRow is called once per header
     * group.
     */
    private boolean visibilityPrinted;

    /**
     * Throws ColumnWidthException when the width leaves no room for even one data column.
     */
    TextOverviewReport(OverviewReport settings) throws Exception
    {
        this.settings = settings;
        lineWidth = ReportUtils.charactersPerLine(2);
        pageHeight = ReportUtils.linesPerPage(2);
        ((ReportTableModel) getReport().getTemplateHandler()).setProject(getProject());

        // The label column takes 40 characters; the remaining width is shared by data columns of
        // at least 14 characters each.
        int restOfWidth = lineWidth - LABEL_WIDTH;

        if (restOfWidth < 14)
            throw new ReportUtils.ColumnWidthException();

        // Example: with lineWidth 120, restOfWidth is 80. With 4 items, 80/4 = 20 > 14, so the
        // report is unpaged. With 10 items, 8 is not > 14, so itemsPerPage = 80/14 = 5. An empty
        // item list divides to infinity and is unpaged.
        if ((float)restOfWidth / (float)settings.getSecondaryItems().size() > 14)
            itemsPerPage = 0;
        else
            itemsPerPage = restOfWidth / 14;//paged report

        // Opened last, so a ColumnWidthException thrown above leaves no writer open.
        writer = ReportUtils.openReportWriter(settings.prepareOutputFile(), getReport());
    }

    /**
     * With a header, prints one header group. AddFooter passes a null header to print the whole
     * result table at once.
     */
    @Override
    public void addRow(RowSource header, DomainRow summaryRow, AbstractList selectedKeywords)
    {
        // A null row list prints nothing at all, including the summary block.
        if (selectedKeywords == null)
            return;

        ReportTemplate report = getReport();
        // The visibility table goes at the top only when visibility is on, not embedded in the
        // overview, and at position 0.
        if(report.isVisibility() && !report.isOverviewVisibility() && report.getVisibilityPosition()==0 && !visibilityPrinted)// - TOP -
        {
            visibilityPrinted=true;
            writer.println();
            try
            {
                ReportUtils.writeTextReport(settings.getItems(), report, writer);
            }
            catch (ReportUtils.ColumnWidthException cwe)
            {
                // A too-narrow visibility table is only logged, and the rank data is still
                // written.
                AbstractApplication.log(Level.INFO, "Failed to add visibility "+ cwe, cwe);
            }
            writer.println();
        }

        // With hide data enabled, only the optional visibility table and the summary are printed.
        if(!report.isHideDataEnabled())
        {
            if(!isPaged())
            {
                printPageBlock(header, -1);
                printGroups(header, selectedKeywords, -1, getReport().isOrganizeByCategories());
            }
            else
            {
                int resultCount = settings.getSecondaryItems().size();
                // Ceiling division: with 12 items and 5 per page, 12/5 = 2 and 2.4 - 2 > 0, giving
                // 3 slices that start at 0, 5 and 10.
                int pages = resultCount / itemsPerPage;
                if ((float) resultCount / itemsPerPage - pages > 0) 
                    pages += 1;
    
                for (int i = 0; i < pages; i++)
                {
                    // Each slice repeats the column header block and all rows, restricted to
                    // columns start through start + itemsPerPage - 1.
                    int start = i * itemsPerPage;
                    printPageBlock(header, start);
                    printGroups(header, selectedKeywords, start, getReport().isOrganizeByCategories());
                }
            }
        } 
        // Passes the sizes of sorted source A and sorted source B, which printSummary labels as
        // engines and queries respectively.
        printSummary(summaryRow, report.getSortedSourceA().size(), report.getSortedSourceB().size());
    }//END PRINT ROWS

    /**
     * Records how many lines the header took, so the page-break arithmetic starts from the right
     * count.
     */
    public void AddHeader()
    {
        ReportTemplate report = getReport();
        ReportUtils.writeCompanyHeader(writer, report, lineWidth);
        ReportUtils.printHeader(report, writer, lineWidth);
        writer.println(ReportUtils.padString(ReportHtmlHelper.csvEscape(report), lineWidth, 2));
        if (report instanceof TriggerReportTemplate)
        {
            writer.println(ReportUtils.padString(ReportUtils.getFilterDescription((TriggerReportTemplate) report), lineWidth, 2));
            // A trigger report adds a filter description line, so four lines are counted instead
            // of three.
            linesOnPage = 4;
        }
        else
            linesOnPage = 3;
    }

    /**
     * Prints the filter summary between blank lines, so the reader sees why the report has no
     * rows.
     */
    public void AddNoDataMessage()
    {
        //if no data available after filtering print filter message
        writer.println();
        String no_data = "";
        String filterMessage = ReportUtils.filterSummaryText(getReport());
        writer.println(filterMessage);
        writer.println();
    }

    /**
     * Completes the last page: optional one-table output, optional bottom visibility table,
     * signatures, blank padding and a final page-number line.
     */
    public void AddFooter()
    {
        ReportTemplate report = getReport();
        // In one-table mode the full result table is printed here as a single block, with a null
        // header.
        if (report.isOverviewOneTable())
        {
            ArrayList selectedKeywords = settings.getSortedRows();//for printing keywords names
            addRow(null, settings.getResultTable(), selectedKeywords);
        }
        // In save-without-prompt mode, printSummary prints nothing, and the no-data message from
        // ReportUtils is added instead.
        if(settings.isSaveWithoutPrompt())
            ReportUtils.addNoDataMessage(this);

        // The bottom visibility table is printed only when position is 1 and the report is not in
        // save-without-prompt mode.
        if(!settings.isSaveWithoutPrompt() && (
                report.isVisibility()
                        && !report.isOverviewVisibility()
                        && report.getVisibilityPosition()==1))// - BOTTOM -
        {
            writer.println();
            try
            {
                ReportUtils.writeTextReport(settings.getItems(), report, writer);
            }
            catch (ReportUtils.ColumnWidthException cwe)
            {
                AbstractApplication.log(Level.INFO, "Failed to add visibility "+ cwe, cwe);
            }
            writer.println();
        }

        // Padding example: with pageHeight 60 and linesOnPage 50, the loop prints 8 blank lines
        // (counts 50 to 57) before the footer is printed.
        ReportUtils.writeSignatureLines(writer, getReport(), lineWidth);

        //Print remaining lines on page
        while (linesOnPage++ < pageHeight - 2) writer.println();
        //Print page footer
        writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, "cr.pg") + " "+ (++pageNumber), lineWidth, 2));
        // Trailing blank line after the final page number.
        writer.println();
    }

    /**
     * Must be the last call, because every other method writes through the writer closed here.
     */
    public void Close()
    {
        writer.close();
    }

    /**
     * Prints the counts from a filter group row between dashed rules; it does nothing for a null
     * row or in save-without-prompt mode.
     */
    private void printSummary(DomainRow filterGroupRow, int secondaryItemsSize, int rowItemsSize)
    {
        if (filterGroupRow == null || settings.isSaveWithoutPrompt())
            return;

        ResourceBundle bundle = Application.getResourceBundle();
        writer.println("-----------");
        writer.println(bundle.getString("first.place")+ ": "+ filterGroupRow.getFirstPlaceCount());
        writer.println(bundle.getString("current.filter.top10")+ ": "+ filterGroupRow.getTop10Count());
        writer.println(bundle.getString("current.filter.top20")+ ": "+ filterGroupRow.getTop20Count());
        writer.println(bundle.getString("current.filter.top30")+ ": "+ filterGroupRow.getTop30Count());
        writer.println(bundle.getString("current.filter.up")+ ": "+ filterGroupRow.getRaiseCount());
        writer.println(bundle.getString("current.filter.down")+ ": "+ filterGroupRow.getDropCount());
        writer.println(bundle.getString("gain.loss")+ ": "+ filterGroupRow.getNetMoveCount());
        writer.println(bundle.getString("not.changed")+ ": "+ filterGroupRow.getSameCount());
        writer.println(bundle.getString("kw.analysis.added")+ ": "+ filterGroupRow.getNewCount());
        writer.println(bundle.getString("current.filter.dropped")+ ": "+ filterGroupRow.getLostCount());
        writer.println(bundle.getString("current.filter.ranked")+ ": "+ filterGroupRow.getFoundCount());
        writer.println(bundle.getString("current.filter.notranked")+ ": "+ filterGroupRow.getNotFoundCount());
        writer.println(bundle.getString("visibility.score")+ ": "+ filterGroupRow.getPositionScoreSum());
        // "#.##" prints at most two decimals and drops trailing zeros, so 12.5 prints as 12.5 and
        // 33.333 prints as 33.33.
        NumberFormat visibilityPercentFormat = new DecimalFormat("#.##");
        writer.println(bundle.getString("visibility.percent")+ ": "+ visibilityPercentFormat.format(filterGroupRow.getVisibilityPercent()) +"%");
        writer.println(bundle.getString("query.title")+ ": "+ rowItemsSize);
        writer.println(bundle.getString("se.title")+ ": "+ secondaryItemsSize);
        writer.println("-----------");
    }

    /**
     * Re-read on each call rather than cached, so it always reflects the current settings object.
     */
    private ReportTemplate getReport()
    {
        return (ReportTemplate) settings.getReportSettings();
    }

    private Project getProject()
    {
        return (Project) settings.getProject();
    }

    /**
     * Prints a column header block; start is the first column of a slice, or -1 to include every
     * column.
     */
    private void printPageBlock(RowSource header, int start)
    {
        ReportTemplate report = getReport();
        String viewHeader = ReportUtils.getItemDisplayText(header, true);

        // Breaks the page when a six-line block would not fit. With pageHeight 60 and linesOnPage
        // 53, 59 >= 59, so 60-53-2 = 5 blank lines pad the page first.
        if (linesOnPage + 6 >= pageHeight - 1)//- 1 is used for avoiding paging the last line
        {
            int remainingLines = pageHeight - linesOnPage - 2;
            // If linesOnPage is already past pageHeight - 2, the count is negative and no padding,
            // footer or new header is printed.
            if (remainingLines >= 0)
            {
                //Print remaining lines on page
                for (int i = 0; i < remainingLines; i++)
                {
                    writer.println();
                }

                pageNumber++;
                writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, "cr.pg") + " "+ pageNumber, lineWidth, 2));

                writer.println();

                //Print only page header
                writer.println(ReportUtils.formatPaddedValue(lineWidth, LocalizedStrings.getString(bundle, "prj.project") + " "+ getProject().getName(), 50.0f, 0) +
                        ReportUtils.formatPaddedValue(lineWidth, Application.GetDateFormatter().formatWithDateFormat(new JulianDay(report.getDateId()).GetGregorianDate()), 50.0f, 1));

                // The new page starts with only the project/date header line counted.
                linesOnPage = 1;
            }
        }

        writer.println();

        // Grouped tables use the header item's text; in one-table mode the title is the input type
        // (0, 1 or 2 mapped to engine, query or URL keys).
        if (!report.isOverviewOneTable())
        {
            writer.println(ReportUtils.padString(viewHeader, lineWidth, 0));
        }
        else
        {
            String columnName = "";
            switch(report.getOverviewInputType())
            {
                case 0 : columnName = "cr.se"; break;
                case 1 : columnName = "query.title"; break;
                case 2 : columnName = "cr.url"; break;
            }
            writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, columnName), lineWidth, 0));
        }

        // Blank label area so the column titles line up above the data cells that follow each row
        // label.
        writer.print(ReportUtils.padString("", LABEL_WIDTH, 0));

        // Ends the line and returns with linesOnPage unchanged, because no column titles are
        // printed when data is hidden.
        if (report.isHideDataEnabled())
        {
            writer.println();
            return;
        }

        StringBuffer row = new StringBuffer();//builds the column header line
        AbstractList column = settings.getSecondaryItems();

        // Cell width as a percentage of the line. With lineWidth 120, unpaged and 4 columns, this
        // gives 80/120*100/4 ≈ 16.7%. A null header adds one slot for the input-type column.
        float pageWidth = 0f;
        if (header != null)
            pageWidth = (float) (lineWidth - LABEL_WIDTH) / (float) lineWidth * 100.0f / (isPaged() ? itemsPerPage : column.size());
        else
            pageWidth = (float) (lineWidth - LABEL_WIDTH) / (float) lineWidth * 100.0f / (isPaged() ? itemsPerPage : (column.size() + 1));

        //column for the overview input type, added when there is no header row
        if (header == null)
        {
            // This title sits over the cell in which printRankRows prints each row's input name in
            // one-table mode.
            String columnName = "";
            switch(getReport().getOverviewInputType())
            {
            case 0 : columnName = "cr.se"; break;
            case 1 : columnName = "query.title"; break;
            case 2 : columnName = "cr.url"; break;
            }
            row.append(ReportUtils.formatPaddedText(lineWidth, LocalizedStrings.getString(bundle, columnName), pageWidth, 1));
            
        }

        // Titles for the optional extra columns, printed before the secondary-item columns to
        // match the cell order in printRankRows.
        int[] selectedColumns = report.getSelectedColumns();// - RANK COLUMNS -
        if(selectedColumns != null && selectedColumns.length > 0)
        {
            for(int j=0; j<selectedColumns.length; j++)
            {                                      
                int column1 = (Integer) selectedColumns[j];
                String header1 = ReportUtils.getColumnHeader(column1, report);
                row.append(ReportUtils.formatPaddedText(lineWidth, header1, pageWidth, 1));
            }
        }

        int cnt = 0;
        for (RowSource source: (AbstractList<RowSource>) column)
        {
            // Window filter: with start 5 and itemsPerPage 5, only indexes 5 to 9 are printed;
            // start -1 prints every item.
            if (start < 0 || (start >= 0 && cnt < start + itemsPerPage && start <= cnt))
            { 
                String displayText = ReportUtils.getItemDisplayText(source, true);
                row.append(ReportUtils.formatPaddedText(lineWidth, displayText, pageWidth, 1));
            }
            cnt++;
        }
        writer.println(row.toString());
        // Counts the block as four lines for the page-break checks.
        linesOnPage += 4;
    }

    /**
     * Fixed by the constructor, so a report is either paged for every addRow call or for none.
     */
    private boolean isPaged()
    {
        return (itemsPerPage > 0);
    }

    /**
     * Prints all rows either as one list or split under category headings, passing the same column
     * slice through.
     */
    private void printGroups(RowSource header, AbstractList selectedKeywords, int start, boolean isGroupedByCategory)
    {
        if (!isGroupedByCategory)
            printRankRows(header, null, selectedKeywords, start);
        else
        {
            // Groups the rows by the report's categories, then sorts the categories, so headings
            // appear in a stable order.
            HashMap categorizedRows = CategoryManager.groupByCategory((ArrayList<QueryCategory>)
                    getReport().getCategories(), new Vector(selectedKeywords), true);
            ArrayList categories = new ArrayList(categorizedRows.keySet());//get categories
            CategoryManager.sortCategories(categories);
            for (QueryCategory category: (ArrayList<QueryCategory>) categories)
            {
                // Entries under a null category key are skipped.
                if (category == null)
                    continue;
                printRankRows(header, category.GetName(), (AbstractList) categorizedRows.get(category), start);
            }
        }
    }

    /**
     * Prints one line per input set: a 40-character label, then the optional name cell, the extra
     * columns and the rank cells of the current slice.
     */
    private void printRankRows(RowSource header, String category, AbstractList selectedKeywords, int start)
    {
        if (category != null)
            writer.println(ReportUtils.padString(category, lineWidth, 0));

        ReportTemplate report = getReport();
        boolean printNames = report.isOverviewOneTable();

        // Uses the same width formula as printPageBlock, so the cells line up under the column
        // titles.
        float pageWidth = 0f;
        AbstractList columns = settings.getSecondaryItems();
        if (header != null)
            pageWidth = (float) (lineWidth - LABEL_WIDTH) / (float) lineWidth * 100.0f / (isPaged() ? itemsPerPage : columns.size());
        else
            pageWidth = (float) (lineWidth - LABEL_WIDTH) / (float) lineWidth * 100.0f / (isPaged() ? itemsPerPage : (columns.size() + 1));

        for (InputSet inputSet: (AbstractList<InputSet>) selectedKeywords)// - K/R/P/VISIBILITY - ROWS
        {
            linesOnPage++;
            // A page break fires only when the count lands exactly on pageHeight - 2. It prints a
            // footer and the project/date header, sets the count to 2, then printPageBlock repeats
            // the column titles and adds 4.
            if (linesOnPage == pageHeight - 2)
            {
                pageNumber++;
                writer.println();
                writer.println(ReportUtils.padString(LocalizedStrings.getString(bundle, "cr.pg") + " "+ pageNumber, lineWidth, 2));
                writer.println();
                //Print page header
                writer.println(ReportUtils.formatPaddedValue(lineWidth, LocalizedStrings.getString(bundle, "prj.project") + " "+ getProject().getName(), 50.0f, 0) +
                        ReportUtils.formatPaddedValue(lineWidth, Application.GetDateFormatter().formatWithDateFormat(new JulianDay(report.getDateId()).GetGregorianDate()), 50.0f, 1));
                linesOnPage = 2;
                printPageBlock(header, start);
            }

            //print rowTitle
            String inputName = ReportUtils.getItemDisplayText(inputSet.getRowInput(), false);
            // The row label comes from the row input, padded or cut to the label width.
            writer.print(ReportUtils.padString(inputName, LABEL_WIDTH, 0));

            StringBuffer row = new StringBuffer();
            // In one-table mode, rows from different inputs share one table, so each row also
            // shows its own input name.
            if (printNames)
            {
                String displayText = ReportUtils.getItemDisplayText(inputSet.getInput(), false);
                row.append(ReportUtils.formatPaddedValue(lineWidth, displayText, pageWidth, 1));
            }

            int[] selectedColumns = report.getSelectedColumns();
            if(selectedColumns != null && selectedColumns.length > 0)
            {
                // The visibility row is the row input, which supplies the page, query or value for
                // the extra columns.
                RowSource visibilityRow = inputSet.getRowInput();
                for(int j=0; j<selectedColumns.length; j++)
                {
                    //column: page rank, keyword volume or keyword priority
                    int column = (Integer) selectedColumns[j];
                    String cellValue = null;
                    switch(column)
                    {
                        case 0: // Google PageRank
                        case 1: // Alexa rank
                        case 2: // Moz PageRank
                        case 3: // Moz domain rank
                        {
                            
                            // Starts with placeholder -1 ranks and sets only the requested rank,
                            // so formatRankValue sees the single chosen value.
                            RankData rankData = new RankData(inputName, -1, -1);                            
                            DomainPage domainPage = null;
                            // The page comes from the row input when it is a DomainPage, and
                            // otherwise from the input.
                            if (visibilityRow.getSource() instanceof DomainPage)
                                domainPage = (DomainPage)visibilityRow.getSource();
                            else
                                domainPage = (DomainPage)inputSet.getInput().getSource();
                            
                            if (column == 1)
                            	rankData.SetAlexaPageRank(domainPage.GetAlexaPageRank());
                            else if (column == 0)
                                rankData.SetGooglePageRank(domainPage.GetGooglePageRank());
                            else if (column == 2)
                                rankData.SetMozPageRank(domainPage.GetMozPageRank());
                            else if (column == 3)
                                rankData.SetDomainMozRank(domainPage.GetDomainMozRank());
                                
                            cellValue = ReportUtils.formatRankValue(report, column, rankData);
                            break;
                        }
                        case 5 : // keyword priority
                            int priority = 0;
                            // For input types 0 and 2 the query is the row input; for other types
                            // it is the input itself.
                            if (report.getOverviewInputType() == 2 ||
                                    report.getOverviewInputType() == 0)
                                priority = ((Query) ((QueryRow)visibilityRow).getSource()).GetPriority();
                            else
                                priority = ((Query) ((QueryRow)inputSet.getInput()).getSource()).GetPriority();

                            cellValue = Integer.toString(priority); break;
                        case 4 : // keyword volume
                            long volume = 0;
                            // For input type 0 the volume comes from a QueryRow; for any other
                            // type the row is read as a ValueRow.
                            if (report.getOverviewInputType() == 0)
                                volume = ((QueryRow)visibilityRow).getValue();
                            else
                                volume = ((ValueRow)visibilityRow).getValue();
                            cellValue = Long.toString(volume); break;
                    }//switch end
                    row.append(ReportUtils.formatPaddedValue(lineWidth, cellValue, pageWidth, 1));
                }
            }
            OverviewRankData[] rank = inputSet.getRankData();// - RANK DATA
            for (int i = 0; i < rank.length; i++)
            {
                // Same column window as the header, so the rank cells stay aligned with the item
                // titles of the current slice.
                if (start < 0 || (start >= 0 && i < start + itemsPerPage && start <= i))
                    row.append(ReportUtils.formatPaddedValue(lineWidth, ReportUtils.formatOverviewPosition(rank[i], report), pageWidth, 1));
            }
            writer.println(row.toString());
        }
        // Gain/loss lines follow the rows of each group or category, using only that group's rows.
        if (report.isShowGainLoss())
            printChangeRows(header, writer, selectedKeywords, pageWidth, start);
    }//END PRINT RANK ROWS

    /**
     * Writes two lines under a group: the net position change summed per column, then the count of
     * risers minus fallers per column.
     */
    private void printChangeRows(RowSource header, PrintWriter writer, AbstractList selectedKeywords, float pageWidth, int start)
    {
        ReportTemplate report = getReport();
        // An empty or missing row list leaves nothing to total, so no lines are written.
        if (report == null || selectedKeywords == null || selectedKeywords.size() == 0) return;

        InputSet inputSet = (InputSet) selectedKeywords.get(0);
        if (inputSet == null) return;

        OverviewRankData[] rankData = inputSet.getRankData();
        if (rankData == null) return;

        int count;

        // Example: with 12 columns, 5 per page and start 10, count is min(5, 2) = 2. Every row's
        // rank array is indexed by the first row's length.
        if (isPaged())
            count = Math.min(itemsPerPage, rankData.length - start);
        else
            count = rankData.length;

        boolean printNames = report.isOverviewOneTable();
        String upImprove = ReportUtils.overviewLabel(0, report.getGrouping() == 0, report.getOverviewInputType());
        writer.print(ReportUtils.padString(upImprove, LABEL_WIDTH, 0));
        // Blank cells under the name and extra columns keep the totals aligned with the rank
        // cells.
        if (printNames)
            writer.print(ReportUtils.formatPaddedValue(lineWidth, "", pageWidth, 1));

        int[] selectedColumns = report.getSelectedColumns();
        if(selectedColumns != null && selectedColumns.length > 0)
        {
            for(int j=0; j<selectedColumns.length; j++)
            {
                writer.print(ReportUtils.formatPaddedValue(lineWidth, "", pageWidth, 1));
            }
        }
        // Unpaged calls pass start -1, so the column loop begins at 0.
        int first = Math.max(start, 0);
        int[] totals = new int[count];

        for (int s = first; s < first + totals.length; s++)
        {
            int total = 0;
            int improve = 0;
            int drop = 0;

            for (int r = 0; r < selectedKeywords.size(); r++)
            {
                inputSet = (InputSet) selectedKeywords.get(r);
                rankData = inputSet.getRankData();
                OverviewRankData overviewRankData = rankData[s];
                if (overviewRankData == null) continue;

                int position = new Integer(overviewRankData.GetPosition());
                int prevPosition = new Integer(overviewRankData.GetPrevPosition());
                // A negative current or previous position means unranked, so that row adds nothing
                // to the column's totals.
                if (position < 0 || prevPosition < 0)
                {
                    continue;
                }

                // Positive means the row moved up. From 5 to 3 gives +2 and from 4 to 6 gives -2,
                // so the total is 0, with one riser and one faller.
                int improvement = (position - prevPosition) * -1;

                // Total of all gain .....
                total += improvement;

                if (improvement != 0)
                {
                    if (improvement > 0)
                    {
                        improve += 1;
                    }
                    else
                    {
                        drop += 1;
                    }
                }
            }//each row
            
            writer.print(ReportUtils.formatPaddedValue(lineWidth, ReportUtils.formatSignedCount(total), pageWidth, 1));
            // Stored for the second line; in the example above this is 1 - 1 = 0.
            totals[s - first] = (improve - drop);
        }//each column

        // Ends the first line; print is used, so the line separator must be written explicitly.
        writer.print(Application.LINE_SEPARATOR);

        // Second label line, followed by the same blank alignment cells as the first.
        String downImprove = ReportUtils.overviewLabel(1, report.getGrouping() == 0, report.getOverviewInputType());
        writer.print(ReportUtils.padString(downImprove, LABEL_WIDTH, 0));
        if (printNames)
            writer.print(ReportUtils.formatPaddedValue(lineWidth, "", pageWidth, 1));
        if(selectedColumns != null && selectedColumns.length > 0)
        {
            for(int j=0; j<selectedColumns.length; j++)
            {
                writer.print(ReportUtils.formatPaddedValue(lineWidth, "", pageWidth, 1));
            }
        }
        for (int i = 0; i < totals.length; i++)
        {
            writer.print(ReportUtils.formatPaddedValue(lineWidth, ReportUtils.formatSignedCount(totals[i]), pageWidth, 1));
        }//each column
        writer.print(Application.LINE_SEPARATOR);
    }

}//END TextOverviewReport CLASS
