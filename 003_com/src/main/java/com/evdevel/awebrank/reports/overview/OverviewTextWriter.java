/*
 * Writes the overview report as separator-delimited text to an output file opened in the
 * constructor. Each addRow call writes one section: a heading row of secondary item titles, then
 * one line per input grouped by category through writeGrouped and writeCategory, then a block of
 * filter counts. AddHeader and AddFooter frame the sections, and in one-table mode AddFooter
 * writes the single combined section itself through addRow. Every method shares the one writer and
 * separator, and only Close ends the writer, so it has to come last. The headerWritten flag keeps
 * the top item records from repeating across sections.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportTableModel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

public class OverviewTextWriter extends AbstractReportWriter {
    /**
     * Supplies the settings, items, output file, sorted rows and save mode; every layout choice
     * reads settings through getSettings.
     */
    private OverviewReport renderer;
    private ResourceBundle bundle = Application.getResourceBundle();

    private PrintWriter writer;
    private final String separator;
    /**
     * Set once the item records have been printed above the first section, so later addRow calls
     * skip them.
     */
    private boolean headerWritten;

    /**
     * Binds the template's table model to the project, then opens the output and fixes one
     * separator for every line written.
     */
    OverviewTextWriter(OverviewReport renderer) throws Exception {
        this.renderer = renderer;

        ReportTemplate settings = getSettings();
        ReportTableModel totm = (ReportTableModel) settings.getTemplateHandler();
        totm.setProject((Project) this.renderer.getProject());

        writer = ReportUtils.openReportWriter(this.renderer.prepareOutputFile(), settings);
        separator = ReportUtils.csvSeparator();
    }

    /**
     * Writes one section for the given rows. In one-table mode parent is null, because AddFooter
     * calls this with no parent and the result table as df. Rows are written only when inputsets
     * is non-null and data is not hidden.
     */
    public void addRow(RowSource parent, DomainRow df, AbstractList inputsets) {
        ReportTemplate settings = getSettings();
        String parentTitle = null;

        if (!headerWritten) {
            // Records go above the sections only when items exist, overview visibility is off and
            // the position is 0; position 1 is handled in AddFooter instead.
            if (renderer.getItems() != null && !settings.isOverviewVisibility())
                if (settings.getVisibilityPosition() == 0) {
                    headerWritten = true;
                    writer.println();
                    ReportUtils.writeRecords(renderer.getItems(), settings, writer, separator);
                    writer.println();
                }
        }

        // Without a parent title, the heading gets a leading empty cell and an input-type label,
        // and writeCategory adds a matching extra cell to each row.
        if (!settings.isOverviewOneTable()) {
            parentTitle = ReportUtils.getItemDisplayText(parent, true);
        }

        writer.println();
        if (parentTitle != null) {
            writer.print(ReportHtmlHelper.csvEscape(parentTitle) + separator);
        } else {
            String inputTitle = "";
            // Input types 0, 1 and 2 choose the label key; any other type leaves the key as an
            // empty string.
            switch (settings.getOverviewInputType()) {
                case 0:
                    inputTitle = "cr.se";
                    break;
                case 1:
                    inputTitle = "query.title";
                    break;
                case 2:
                    inputTitle = "cr.url";
                    break;
            }

            // The leading separator leaves the first cell empty, above the row titles.
            writer.print(separator + ReportHtmlHelper.csvEscape(LocalizedStrings.getString(bundle, inputTitle)) + separator);
        }
        int[] s = settings.getSelectedColumns();
        // metaColumns tells writeCategory to fill one cell per selected column code, in the same
        // order as these header cells.
        boolean metaColumns = (s != null && s.length > 0);
        if (metaColumns) {
            for (int i = 0; i < s.length; i++) {
                writer.print(ReportHtmlHelper.csvEscape(ReportUtils.getColumnHeader(s[i], settings)) + separator);
            }
        }
        StringBuffer sb = new StringBuffer();
        // When data is hidden, the secondary titles and all data rows are skipped, and only the
        // summary follows.
        if (!settings.isHideDataEnabled()) {
            // Adds one heading cell per secondary item, in the order the renderer returns them.
            Iterator it = renderer.getSecondaryItems().iterator();
            while (it.hasNext()) {
                RowSource source = (RowSource) (it.next());
                String title = ReportUtils.getItemDisplayText(source, true);
                sb.append(ReportHtmlHelper.csvEscape(title) + separator);
            }
            writer.print(sb.toString() + Application.LINE_SEPARATOR);

            if (inputsets != null)
                writeGrouped(inputsets, parentTitle, metaColumns);
        }
        // The two sorted source sizes feed the last two summary lines.
        writeFilterSummary(df, settings.getSortedSourceA().size(), settings.getSortedSourceB().size());
    }

    /**
     * Without category organization, all rows go out as one unnamed block. Otherwise the rows are
     * grouped by the template's categories and the category keys are sorted. Each non-null
     * category with at least one row is then written under its name, and rows keyed under null are
     * left out.
     */
    public void writeGrouped(AbstractList rows, String parentTitle, boolean metaColumns) {

        if (!getSettings().isOrganizeByCategories()) {
            writeCategory(null, rows, parentTitle, metaColumns);
            return;
        }

        // The rows are copied into a Vector for the grouping call, and the template's categories
        // must be an ArrayList or the cast throws.
        HashMap map = CategoryManager.groupByCategory((ArrayList) getSettings().getCategories(), new Vector(rows), true);
        ArrayList list = new ArrayList(map.keySet());

        CategoryManager.sortCategories(list);

        Iterator it = list.iterator();
        while (it.hasNext()) {
            QueryCategory category = (QueryCategory) it.next();
            if (category == null)
                continue;

            ArrayList items = (ArrayList) map.get(category);
            if (items == null || items.size() <= 0) {
                continue;
            }

            writeCategory(category.GetName(), items, parentTitle, metaColumns);
        }
    }

    /**
     * Writes an optional category name line, then one line per InputSet. Each line holds the row
     * title, an input cell when there is no parent title, one cell per selected column and one
     * cell per rank entry. When gain/loss is shown, two totals lines for these same rows follow,
     * so with grouping on the totals are per category.
     */
    public void writeCategory(String name, AbstractList rows, String parentTitle, boolean metaColumns) {
        ReportTemplate settings = getSettings();
        int[] s = settings.getSelectedColumns();
        if (name != null) {
            writer.print(name + separator + Application.LINE_SEPARATOR);
        }

        Iterator it = rows.iterator();
        while (it.hasNext()) {
            InputSet set = (InputSet) (it.next());
            RowSource input = set.getRowInput();
            String title = ReportUtils.getItemDisplayText(input, false);
            writer.print(ReportHtmlHelper.csvEscape(title) + separator);

            StringBuffer sb = new StringBuffer();
            // This extra cell is only needed when the section has no shared heading, matching the
            // extra header cell written in addRow.
            if (parentTitle == null) {
                sb.append(ReportHtmlHelper.csvEscape(ReportUtils.getItemDisplayText(set.getInput(), false)) + separator);
            }
            if (metaColumns) {
                RowSource source = set.getRowInput();
                for (int i = 0; i < s.length; i++) {
                    // Codes 0 to 3 are rank metrics read from a DomainPage, 4 is a value and 5 is
                    // a query priority; any other code adds no cell.
                    switch (s[i]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // A fresh RankData is made for each cell, and only the metric matching
                            // this code is set on it before formatting.
                            RankData data = new RankData(title, -1, -1);
                            DomainPage dp = null;
                            // The page comes from the row input when that is a DomainPage;
                            // otherwise the set's input must hold one, or the cast throws.
                            if (source.getSource() instanceof DomainPage) {
                                dp = (DomainPage) source.getSource();
                            } else {
                                dp = (DomainPage) set.getInput().getSource();
                            }
                            if (s[i] == 0) {
                                data.SetGooglePageRank(dp.GetGooglePageRank());
                            }
                            if (s[i] == 1) {
                                data.SetAlexaPageRank(dp.GetAlexaPageRank());
                            }
                            if (s[i] == 2) {
                                data.SetMozPageRank(dp.GetMozPageRank());
                            }
                            if (s[i] == 3) {
                                data.SetDomainMozRank(dp.GetDomainMozRank());
                            }
                            sb.append(ReportHtmlHelper.csvEscape(ReportUtils.formatRankValue(settings, s[i], data)) + separator);
                            break;
                        case 4:
                            long cpc = 0;
                            // Input type 0 expects the row input to be a QueryRow, and any other
                            // type expects a ValueRow.
                            if (settings.getOverviewInputType() == 0) {
                                cpc = ((QueryRow) source).getValue();
                            } else {
                                cpc = ((ValueRow) source).getValue();
                            }

                            // The value is appended as a plain number, without escaping or
                            // formatting.
                            sb.append(cpc + separator);
                            break;
                        case 5:
                            int priority = 0;
                            // For input types 0 and 2 the priority comes from the row input's
                            // Query; for other types it comes from the set's input. Both must be
                            // QueryRows that hold a Query.
                            if ((settings.getOverviewInputType() == 2) || (settings.getOverviewInputType() == 0)) {
                                priority = ((Query) ((QueryRow) source).getSource()).GetPriority();
                            } else {
                                priority = ((Query) ((QueryRow) set.getInput()).getSource()).GetPriority();
                            }
                            sb.append(priority + separator);
                            break;
                    }
                }
            }

            OverviewRankData[] rankData = set.getRankData();
            for (int i = 0; i < rankData.length; i++) {
                // Adds one cell per rank entry, formatted as a position by the shared helper.
                sb.append(ReportHtmlHelper.csvEscape(ReportUtils.formatOverviewPosition(rankData[i], settings)) + separator);
            }
            writer.print(sb.toString() + Application.LINE_SEPARATOR);
        }

        if (settings.isShowGainLoss()) {
            writeTotals(s, writer, rows);
        }
    }

    /**
     * Prints the header text and header line, then a filter description only for trigger
     * templates, then a blank line.
     */
    public void AddHeader() {
        ReportTemplate settings = getSettings();
        ReportUtils.writeHeaderText(writer, settings, separator);
        writer.println(ReportUtils.getHeaderLine(settings, separator));

        if (settings instanceof TriggerReportTemplate) {
            writer.println(ReportUtils.getFilterDescription((TriggerReportTemplate) settings));
        }

        writer.println();
    }

    /**
     * With null settings the message is an empty line between blank lines. Otherwise the localized
     * text is filled with the dates, filter name, visible items, engine names and URLs in that
     * order.
     */
    public void AddNoDataMessage() {
        writer.println();
        String s = "";
        ReportTemplate settings = getSettings();
        if (settings != null) {
            s = LocalizedStrings.format(bundle, "report.nodata", settings.getDateString(),
                    settings.getPrevDateString(), settings.getFilterName(),
                    settings.getAllVisibleJoined(),
                    settings.getSelectedSeNames(),
                    settings.getAllUrlsJoined());
        }
        writer.println(s);
        writer.println();
    }

    public void AddFooter() {
        ReportTemplate settings = getSettings();
        // In one-table mode, all sorted rows are written here as a single section with no parent,
        // summarized from the result table.
        if (settings.isOverviewOneTable()) {
            ArrayList rows = renderer.getSortedRows();
            addRow(null, renderer.getResultTable(), rows);
        }

        // Saving without prompt routes through the shared no-data helper with this writer; the
        // same mode also skips the trailing records and the filter summary.
        if (renderer.isSaveWithoutPrompt())
            ReportUtils.addNoDataMessage(this);

        if (!renderer.isSaveWithoutPrompt() && renderer.getItems() != null && !settings.isOverviewVisibility()) {
            // Position 1 puts the records after all sections; position 0 was handled in addRow.
            if (settings.getVisibilityPosition() == 1) {
                writer.println();
                ReportUtils.writeRecords(renderer.getItems(), settings, writer, separator);
                writer.println();
            }
        }

        ReportUtils.writeFooterText(writer, (AbstractReportTemplate) settings, separator);
    }

    public void Close() {
        writer.close();
    }

    /**
     * Prints one label and value line per domain row count, then the visibility percent and the
     * two source sizes. B is printed under the query label and A under the engine label. Nothing
     * is printed when df is null or when saving without prompt.
     */
    private void writeFilterSummary(DomainRow df, int A, int B) {
        if (df == null || renderer.isSaveWithoutPrompt())
            return;

        ResourceBundle bundle = Application.getResourceBundle();
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("first.place")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getFirstPlaceCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.top10")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getTop10Count())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.top20")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getTop20Count())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.top30")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getTop30Count())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.up")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getRaiseCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.down")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getDropCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("gain.loss")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getNetMoveCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("not.changed")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getSameCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("kw.analysis.added")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getNewCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.dropped")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getLostCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.ranked")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getFoundCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("current.filter.notranked")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getNotFoundCount())));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("visibility.score")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(df.getPositionScoreSum())));

        // The pattern keeps at most two decimals and drops trailing zeros, so 33.333 prints as
        // 33.33% and 12.0 as 12%.
        NumberFormat format = new DecimalFormat("#.##");
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("visibility.percent")) + separator + ReportHtmlHelper.csvEscape(format.format(df.getVisibilityPercent()) + "%"));

        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("query.title")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(B)));
        writer.println(ReportHtmlHelper.csvEscape(bundle.getString("se.title")) + separator + ReportHtmlHelper.csvEscape(Integer.valueOf(A)));
    }

    private ReportTemplate getSettings() {
        return (ReportTemplate) renderer.getReportSettings();
    }

    // Writes the summed position change row and the gain/loss count row
    private void writeTotals(int[] metaColumns, PrintWriter writer, AbstractList rows) {
        ReportTemplate settings = getSettings();
        if (settings == null)
            return;
        if (rows == null || rows.size() == 0)
            return;

        // The first row fixes the number of rank columns, and each later row is indexed up to that
        // count.
        InputSet set = (InputSet) (rows.get(0));
        if (set == null || set.getRankData() == null)
            return;

        int dataSize = set.getRankData().length;
        int[] totals = new int[dataSize];
        // In one-table mode an extra empty cell keeps the totals under the rank columns, past the
        // input cell.
        boolean showCategoryNames = settings.isOverviewOneTable();
        String metricsTitle = ReportUtils.overviewLabel(0, settings.getGrouping() == 0, settings.getOverviewInputType());
        writer.print(ReportHtmlHelper.csvEscape(metricsTitle));
        writer.print(separator);
        if (showCategoryNames)
            writer.print(separator);

        // Empty cells skip over the selected metadata columns so the totals line up with the rank
        // data.
        if (metaColumns != null && metaColumns.length > 0) {
            for (int i = 0; i < metaColumns.length; i++) {
                writer.print(separator);
            }
        }

        // For each rank column, sums the position changes across all rows and counts the rows that
        // rose or fell. Missing entries and entries unranked on either day add nothing.
        for (int i = 0; i < dataSize; i++) {
            int gd = 0;
            int gcount = 0, lcount = 0;
            Iterator it = rows.iterator();

            while (it.hasNext()) {
                InputSet currset = (InputSet) (it.next());
                OverviewRankData dat = currset.getRankData()[i];

                if (dat == null) {
                    continue;
                }

                int last = dat.GetPosition(), delta = dat.GetPrevPosition();
                if (last < 0 || delta < 0) {
                    // position was not ranked in that day, ignore the value
                    continue;
                }

                // delta holds the previous position, so a rise is positive: from 8 to 3 gives d =
                // -(3 - 8) = 5, counted as a gain.
                int d = -1 * (last - delta);
                gd += d;

                if (d == 0) {
                    continue;
                }

                if (d > 0) {
                    gcount++;
                    continue;
                }

                lcount++;
            }
            writer.print(ReportHtmlHelper.csvEscape(ReportUtils.formatSignedCount(gd)));
            writer.print(separator);
            // The net mover count is gains minus losses, so 4 rises and 1 drop store 3.
            totals[i] = gcount - lcount;
        }

        writer.print(Application.LINE_SEPARATOR);
        // Label code 1 titles the gain/loss line, where code 0 titled the summed-change line
        // above.
        String gainLossTitle = ReportUtils.overviewLabel(1, settings.getGrouping() == 0, settings.getOverviewInputType());
        writer.print(ReportHtmlHelper.csvEscape(gainLossTitle));
        writer.print(separator);
        if (showCategoryNames)
            writer.print(separator);

        if (metaColumns != null && metaColumns.length > 0) {
            for (int i = 0; i < metaColumns.length; i++) {
                writer.print(separator);
            }
        }

        for (int i = 0; i < totals.length; i++) {
            writer.print(ReportHtmlHelper.csvEscape(ReportUtils.formatSignedCount(totals[i])));
            writer.print(separator);
        }

        writer.print(Application.LINE_SEPARATOR);
    }
}
