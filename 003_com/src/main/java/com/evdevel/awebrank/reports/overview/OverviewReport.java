/*
 * Builds an overview ranking report from a project's report template, turning each record source
 * into result rows and handing them to a writer picked by the template's extension. The
 * constructor picks and caches that writer. createRecordSection builds an OverviewSection with the
 * primary and secondary item lists, which getOverviewItems and getSecondaryItems derive once from
 * the template's input type and grouping. fillResultRows pulls rank data from the project through
 * buildRankData and turns it into rows with ReportUtils.buildOverviewRows. Without one-table mode,
 * each call replaces resultRows and passes them straight to the writer. In one-table mode the rows
 * pile up in resultRows, and getSortedRows sorts them later with the comparator that
 * createSortComparator sets up.
 */
package com.evdevel.awebrank.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.OverviewRankComparator;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.reports.excel.VisibilityReport;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportSEView;
import com.evdevel.awebrank.ui.reports.overview.OverviewSnapshot;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class OverviewReport extends ReportBase2 {

        /**
         * Cached primary row items; null until getOverviewItems first runs, which then always
         * leaves a list (possibly empty) here.
         */
        private ArrayList overviewItems;
        /**
         * Cached secondary row items, filled the same way by getSecondaryItems.
         */
        private ArrayList secondaryItems;
        private static final ResourceBundle resourceBundle = Application.getResourceBundle();
        /**
         * Rows produced by fillResultRows: replaced on each call unless the template asks for one
         * table, in which case they accumulate across calls.
         */
        private ArrayList resultRows;
        /**
         * Database DomainRow shared with buildOverviewRows and the writer; created when both
         * visibility flags are on, or taken from a snapshot.
         */
        private DomainRow domainRow;
        /**
         * This field and the other writer fields below each cache one writer instance created on
         * demand by createReportWriter; the switch there shows which class each holds.
         */
        private TextOverviewReport excelWriter;
        /**
         * Sort state built once by createSortComparator and reused afterwards; it stays null when
         * no sort setting equals 3, and getSortedRows then keeps rows in build order.
         */
        private OverviewRankComparator sortComparator;
        private OverviewPdfReport textWriter;
        private ColumnValue htmlWriter;
        private OverviewHtmlReport csvWriter;
        private OverviewTextWriter xmlWriter;
        private OverviewXmlReport pdfWriter;
        /**
         * Writer chosen once in the constructor; may be null when createReportWriter failed or met
         * an unlisted extension.
         */
        private IReportWriter reportWriter;

        public OverviewReport(AbstractProject project, AbstractReportTemplate ap, boolean flag)
                throws IOException, DocumentException {
            super(project, ap, flag);
            // Runs after the superclass constructor because createReportWriter reads the extension
            // and template-file flag from getReport().
            reportWriter = createReportWriter();
        }

        @Override
        public String getReportName() {
            return LocalizedStrings.getString(resourceBundle, "report.urls");
        }

        @Override
        public boolean needsSummaryStep() {
            return false;
        }

        @Override
        public ReportSection buildReport() {
            return null;
        }

        @Override
        public void onStart() {
            // Logs a no-data entry only when saving without a prompt and the settings are not a
            // TriggerReportTemplate; both branches then return without further work.
            if (isSaveWithoutPrompt() && !(getReportSettings() instanceof TriggerReportTemplate)) {
                ReportUtils.logNoDataReport((Project) getProject(), (ReportTemplate) getReportSettings());
                return;
            } else {
                return;
            }
        }

        public DomainRow getResultTable() {
            return domainRow;
        }

        @Override
        public boolean hasFinalStep() {
            return false;
        }

        @Override
        public ReportSection createTable(Object obj, Object obj1) {
            return null;
        }

        /**
         * Casts obj to RowSource and ignores obj1; the item lists come from the caches, so every
         * section gets the same primary and secondary lists.
         */
        @Override
        public ReportSection createRecordSection(Object obj, Object obj1) {
            ArrayList arraylist = getOverviewItems();
            ArrayList arraylist1 = getSecondaryItems();
            return new OverviewSection(this, (RowSource) obj, arraylist, arraylist1);
        }

        @Override
        public ReportSection createMatrix(Collection collection, Collection collection1) {
            return null;
        }

        @Override
        public ReportSection createFilteredSection(Collection collection, Object obj) {
            return null;
        }

        @Override
        public ReportSection createGroupSection(Object obj, Collection collection) {
            return null;
        }

        @Override
        public ReportSection createListSection(Object obj, Object obj1, Collection collection) {
            return null;
        }

        @Override
        public ReportSection createCrossTab(Object obj, Object obj1, Object obj2, Object obj3) {
            return null;
        }

        @Override
        public IReportWriter getReportWriter() {
            return reportWriter;
        }

        /**
         * Maps the report extension 0 to 5 to a writer, creating each writer on first use and
         * returning the same instance on later calls. IOException and DocumentException propagate
         * to the caller, while a column width error or any other exception is logged and followed
         * by completeGeneration and a null result.
         */
        public IReportWriter createReportWriter() throws IOException, DocumentException {
            try {
                switch (getReport().getExtension()) {
                    case 0:
                        if (textWriter == null) {
                            textWriter = new OverviewPdfReport(this);
                        }
                        return textWriter;

                    case 1:
                        if (htmlWriter == null) {
                            htmlWriter = new ColumnValue(this);
                        }
                        return htmlWriter;

                    // Extension 2 gives one of two writers: the one in csvWriter without a
                    // template file, or the one in pdfWriter when a template file is used.
                    case 2:
                        if (!getReport().isTemplateFileUsed()) {
                            if (csvWriter == null) {
                                csvWriter = new OverviewHtmlReport(this);
                            }
                            return csvWriter;
                        }
                        // Shares the pdfWriter field with extension 5, so a template-file
                        // extension 2 and extension 5 get the same instance.
                        if (pdfWriter == null) {
                            pdfWriter = new OverviewXmlReport(this);
                        }
                        return pdfWriter;

                    case 3:
                        if (xmlWriter == null) {
                            xmlWriter = new OverviewTextWriter(this);
                        }
                        return xmlWriter;

                    case 4:
                        if (excelWriter == null) {
                            excelWriter = new TextOverviewReport(this);
                        }
                        return excelWriter;

                    case 5:
                        if (pdfWriter == null) {
                            pdfWriter = new OverviewXmlReport(this);
                        }
                        return pdfWriter;
                }
                // Any extension outside 0 to 5 yields no writer and no log entry.
                return null;

            } catch (IOException ioexception) {
                throw ioexception;
            } catch (DocumentException documentexception) {
                throw documentexception;
            } catch (com.evdevel.awebrank.reports.ReportUtils.ColumnWidthException columnwidthexception) {
                // The column width error is logged with a fixed message and without the exception
                // or output path.
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resourceBundle, "text.column.error"));
            } catch (Exception exception) {
                AbstractApplication.log(Level.SEVERE,
                        (new StringBuilder(String.valueOf(LocalizedStrings.getString(resourceBundle, "report.error"))))
                                .append(" ").append(getReportSettings().getOutputFilePath()).toString(), exception);
            }
            // Reached only after a logged failure; the method then finishes generation and returns
            // null.
            completeGeneration();
            return null;
        }

        @Override
        public void initialize() {
            // withOptions is reset to false on every call, so it is true only when
            // generateReportFile succeeds and returns true.
            boolean flag = false;
            withOptions = flag;
            ReportTemplate reportsettings = getReport();
            // Only extension 2 with a template file runs the file generation; a failure is logged
            // and leaves withOptions false.
            if (reportsettings.getExtension() == 2 && reportsettings.isTemplateFileUsed())
                try {
                    withOptions = ReportUtils.generateReportFile(reportsettings);

                } catch (Exception exception) {
                    AbstractApplication.log(Level.SEVERE, "Transformation error", exception);
                }
        }

        /**
         * Returns null before any rows exist; otherwise sorts resultRows in place on every call
         * when a comparator is set, so callers see the list itself, not a copy.
         */
        public ArrayList getSortedRows() {
            if (resultRows == null)
                return null;
            if (sortComparator != null)
                Collections.sort(resultRows, sortComparator);
            return resultRows;
        }

        /**
         * Builds result rows for one record source. Rows come from the database, with arraylist
         * and arraylist1 as the primary and secondary items, or from the reportData snapshot when
         * one is present. They are then written at once or kept for one-table output.
         */
        void fillResultRows(ReportSection reportsection, RowSource rowsource, ArrayList arraylist,
                ArrayList arraylist1) {
            ReportTemplate reportsettings = getReport();
            // The visibility rows are built at most once, while items is null, and before the
            // input check below, so an empty section can still trigger them.
            if (reportsettings.isVisibility() && items == null && !reportsettings.isOverviewVisibility())
                items = VisibilityReport.buildRows((Project) getProject(), reportsettings, reportsection);
            // A missing source or an empty primary or secondary list produces no rows and leaves
            // resultRows and the writer untouched.
            if (rowsource == null || arraylist == null || arraylist.size() == 0 || arraylist1 == null
                    || arraylist1.size() == 0)
                return;
            boolean appendMode;
            if (reportsettings.isOverviewOneTable())
                appendMode = true;
            else
                appendMode = false;
            // In one-table mode existing rows are kept so that later sections append to them;
            // otherwise the list is cleared for this section.
            if (resultRows == null)
                resultRows = new ArrayList();
            else if (!appendMode)
                resultRows.clear();
            if (reportData == null) {
                int i = reportsettings.getDateId();
                int j = reportsettings.getPrevDayRef();
                ArrayList sources = new ArrayList();
                sources.add(rowsource);
                // Passes the secondary list, the primary list and a one-element list holding this
                // source, together with the template's date id and previous-day reference.
                HashMap hashmap = buildRankData(reportsection, arraylist1, arraylist, sources, i, j);
                String s = null;
                boolean flag1;
                // flag1 is true only for grouping 0 and is passed to buildOverviewRows with the
                // input type k.
                if (reportsettings.getGrouping() == 0)
                    flag1 = true;
                else
                    flag1 = false;
                // Also fills sortComparator as a side effect when a sort setting equals 3, so it
                // is ready before rows are built.
                OverviewRankComparator overviewrankcomparator = createSortComparator(reportsection);
                int k = reportsettings.getOverviewInputType();
                boolean fillEmptyCells = ReportPreferencesPanel.isDisplayNotMatch();
                CompetitionResultSet competitionresultset = reportsettings.getCompetitionResults();
                if (!appendMode) {
                    // A fresh DomainRow is made for every section when both visibility flags are
                    // on; otherwise the previous value is passed along.
                    if (reportsettings.isVisibility() && reportsettings.isOverviewVisibility())
                        domainRow = new DomainRow();
                    // The result replaces resultRows outright and may be null; the check below
                    // treats null like an empty list.
                    resultRows = ReportUtils.buildOverviewRows(hashmap, sources, arraylist1, arraylist,
                            overviewrankcomparator, ((ReportTemplate) getReportSettings()).getFilterObject(), s, -1,
                            flag1, k, domainRow, fillEmptyCells,
                            (reportsettings instanceof TriggerReportTemplate)
                                    ? ((TriggerReportTemplate) reportsettings).getConditions()
                                    : null,
                            reportsection, competitionresultset);
                } else {
                    // In one-table mode a single DomainRow is created once and shared by all
                    // sections.
                    if (reportsettings.isVisibility() && reportsettings.isOverviewVisibility() && domainRow == null)
                        domainRow = new DomainRow();
                    // No comparator is passed here because the rows of all sections are sorted
                    // together later by getSortedRows.
                    ArrayList newRows = ReportUtils.buildOverviewRows(hashmap, sources, arraylist1, arraylist,
                            null, ((ReportTemplate) getReportSettings()).getFilterObject(), s, -1, flag1, k,
                            domainRow, fillEmptyCells,
                            (reportsettings instanceof TriggerReportTemplate)
                                    ? ((TriggerReportTemplate) reportsettings).getConditions()
                                    : null,
                            reportsection, competitionresultset);
                    // A null result from one section adds nothing instead of wiping the rows
                    // gathered so far.
                    if (newRows != null)
                        resultRows.addAll(newRows);
                }
            } else {
                // A snapshot replaces rows and DomainRow outright, even in one-table mode, which
                // drops rows appended by earlier calls.
                OverviewSnapshot overviewsnapshot = (OverviewSnapshot) reportData;
                resultRows = new ArrayList();
                resultRows.addAll(overviewsnapshot.getItems());
                domainRow = overviewsnapshot.getSource();
            }
            // Any non-empty result turns saveWithoutPrompt off; an empty or null result leaves it
            // as it was.
            if (resultRows != null && resultRows.size() != 0)
                saveWithoutPrompt = false;
            // One-table mode defers writing; it only makes sure the comparator exists for the
            // later sorted read.
            if (appendMode) {
                if (sortComparator == null)
                    sortComparator = createSortComparator(reportsection);
                return;
            } else {
                ((AbstractReportWriter) getReportWriter()).addRow(rowsource, domainRow, resultRows);
                return;
            }
        }

        /**
         * Queries the project for rank data, reordering the three lists by input type and
         * grouping. Inputs i and j are the date id and previous-day reference, and an input type
         * outside 0 to 2 returns null.
         */
        private HashMap buildRankData(ReportSection reportsection, AbstractList abstractlist, AbstractList abstractlist1,
                AbstractList abstractlist2, int i, int j) {
            HashMap hashmap = null;
            ReportTemplate reportsettings = (ReportTemplate) getReportSettings();
            int k = reportsettings.getOverviewInputType();
            boolean flag;
            if (reportsettings.getGrouping() == 0)
                flag = true;
            else
                flag = false;
            // The order of the three lists depends on the input type and the grouping
            switch (k) {
                // Traced with fillResultRows' names: type 0, grouping 0 sends (primary, source,
                // secondary); type 0 with other grouping sends (secondary, source, primary).
                case 0:
                    if (flag)
                        hashmap = ((Project) getProject()).GetOverviewDatabaseRankData(reportsection,
                                abstractlist1, abstractlist2, abstractlist, i, j, reportsettings.isVisibility());
                    else
                        hashmap = ((Project) getProject()).GetOverviewDatabaseRankData(reportsection,
                                abstractlist, abstractlist2, abstractlist1, i, j, reportsettings.isVisibility());
                    break;

                // Type 1 puts the source list first: grouping 0 gives (source, primary,
                // secondary), other grouping gives (source, secondary, primary).
                case 1:
                    if (flag)
                        hashmap = ((Project) getProject()).GetOverviewDatabaseRankData(reportsection,
                                abstractlist2, abstractlist1, abstractlist, i, j, reportsettings.isVisibility());
                    else
                        hashmap = ((Project) getProject()).GetOverviewDatabaseRankData(reportsection,
                                abstractlist2, abstractlist, abstractlist1, i, j, reportsettings.isVisibility());
                    break;

                // Type 2 keeps the source list last: grouping 0 gives (primary, secondary,
                // source), other grouping gives (secondary, primary, source).
                case 2:
                    if (flag)
                        hashmap = ((Project) getProject()).GetOverviewDatabaseRankData(reportsection,
                                abstractlist1, abstractlist, abstractlist2, i, j, reportsettings.isVisibility());
                    else
                        hashmap = ((Project) getProject()).GetOverviewDatabaseRankData(reportsection,
                                abstractlist, abstractlist1, abstractlist2, i, j, reportsettings.isVisibility());
                    break;
            }
            return hashmap;
        }

        /**
         * Returns true for an empty array as well as an array of only nulls; a null array throws
         * NullPointerException on the length read.
         */
        public static boolean isAllNull(RankData arankdata[]) {
            for (int i = 0; i < arankdata.length; i++)
                if (arankdata[i] != null)
                    return false;

            return true;
        }

        /**
         * Returns the cached comparator when one exists. Otherwise it runs the three setting
         * checks in the order Se, Url, then Query sort, and each setting equal to 3 reloads the
         * comparator, so the last load wins. The result stays null when none equals 3.
         */
        private OverviewRankComparator createSortComparator(ReportSection reportsection) {
            if (sortComparator != null)
                return sortComparator;
            boolean flag;
            // flag is true only when the input type is not 2 and the grouping is not 0; for
            // example input type 1 with grouping 1 keeps the comparator's columns.
            if (getReport().getOverviewInputType() == 2 || getReport().getGrouping() == 0)
                flag = false;
            else
                flag = true;
            initSortIfNeeded(reportsection);
            initSortOnOption(reportsection);
            initSortOnFlag(reportsection);
            // In every other case the column set is cleared with null after loading.
            if (!flag && sortComparator != null)
                sortComparator.setColumns((int[]) null);
            return sortComparator;
        }

        /**
         * Builds the primary items on first call and caches them, including an empty list, so
         * later template changes are not picked up. Type 0 gives queries for grouping 0, otherwise
         * pages. Type 1 gives Ses values for grouping 0, otherwise pages. Type 2 gives queries for
         * grouping 0, otherwise Ses values.
         */
        ArrayList getOverviewItems() {
            if (overviewItems != null)
                return overviewItems;
            ReportTemplate reportsettings = getReport();
            switch (reportsettings.getOverviewInputType()) {
                case 0:
                    buildQueryItems(reportsettings);
                    break;

                case 1:
                    buildIntegerItems(reportsettings);
                    break;

                case 2:
                    buildMixedItems(reportsettings);
                    break;
            }
            // Unknown input types and empty template selections both end with an empty list rather
            // than null.
            if (overviewItems == null)
                overviewItems = new ArrayList();
            return overviewItems;
        }

        /**
         * Cached like the primary list. Type 0 gives pages for grouping 0, otherwise queries. Type
         * 1 gives pages for grouping 0, otherwise Ses values. Type 2 gives Ses values for grouping
         * 0, otherwise queries.
         */
        ArrayList getSecondaryItems() {
            if (secondaryItems != null)
                return secondaryItems;
            ReportTemplate reportsettings = getReport();
            switch (reportsettings.getOverviewInputType()) {
                case 0:
                    buildSecondaryMixedItems(reportsettings);
                    break;

                case 1:
                    buildSecondaryPageItems(reportsettings);
                    break;

                case 2:
                    buildSecondaryIntegerItems(reportsettings);
                    break;
            }
            if (secondaryItems == null)
                secondaryItems = new ArrayList();
            return secondaryItems;
        }

        /**
         * The live view's comparator is reused only when the open view matches the current
         * grouping and input type; otherwise a fresh sort state is built from the project. If the
         * active view is not an OverviewReportSEView, a fresh sort state is built from the project.
         */
        private OverviewRankComparator findOutputPanel(ReportSection reportsection) {
            ChoiceGroup choicegroup = ChoiceGroup.getInstance();
            Object obj = null;
            ReportTemplate reportsettings = (ReportTemplate) getReportSettings();
            boolean flag = reportsettings.getGrouping() == 0;
            // The live view is consulted only with the UI shown and an OverviewRankReport as the
            // current choice.
            if (Application.ShowUI() && (choicegroup.getSelected() instanceof OverviewRankReport)) {
                OverviewRankReport overviewrankreport = (OverviewRankReport) choicegroup.getSelected();
                AbstractViewPanel abstractviewpanel = overviewrankreport.getActiveView();
                if (abstractviewpanel instanceof OverviewReportSEView)
                    if (((OverviewReportSEView) abstractviewpanel).isSearchEngineMode() != flag
                            || overviewrankreport.getInputIndex() != reportsettings.getOverviewInputType()) {
                        obj = OverviewReportOutputPanel.createSortStateFor((Project) getProject(), flag,
                                reportsection);
                    } else {
                        obj = ((OverviewReportSEView) abstractviewpanel).getOutputSortState();
                        // A matching view without a stored sort state gets one derived from its
                        // active view.
                        if (obj == null)
                            obj = OverviewReportOutputPanel.createSortStateForView(
                                    (OverviewReportSEView) ((OverviewRankReport) choicegroup.getSelected())
                                            .getActiveView());
                    }
            }
            // Covers a headless run, another selected choice, a view of another type, and a null
            // from either view helper.
            if (obj == null)
                obj = OverviewReportOutputPanel.createSortStateFor((Project) getProject(), flag, reportsection);
            return ((OverviewRankComparator) obj);
        }

        /**
         * Turns each entry of getSortedSourceA into a string key in source order: the ID for a
         * Query, the id for a DomainPage, the hash code as text for a String, or toString for
         * anything else.
         */
        private AbstractList collectQueryKeys() {
            ReportTemplate reportsettings = (ReportTemplate) getReportSettings();
            AbstractList abstractlist = new ArrayList();
            for (Iterator iterator = reportsettings.getSortedSourceA().iterator(); iterator.hasNext();) {
                Object obj = iterator.next();
                if (obj instanceof Query)
                    abstractlist.add(String.valueOf(((Query) obj).GetID()));
                else if (obj instanceof DomainPage)
                    abstractlist.add(String.valueOf(((DomainPage) obj).GetId()));
                else if (obj instanceof String)
                    abstractlist.add(String.valueOf(((Object) (obj.toString())).hashCode()));
                else
                    abstractlist.add(String.valueOf(obj.toString()));
            }

            return abstractlist;
        }

        // Moves the sort to the column whose key matches the comparator's sort key
        private OverviewRankComparator adjustSelection(OverviewRankComparator overviewrankcomparator) {
            if (overviewrankcomparator == null)
                return overviewrankcomparator;
            String s = overviewrankcomparator.getSortKey();
            if (s == null)
                return overviewrankcomparator;
            // The direction is read before relocation and set again at the end, so it is kept even
            // if sortBy changes it.
            boolean flag = overviewrankcomparator.isAscending();
            AbstractList abstractlist = collectQueryKeys();
            int i = overviewrankcomparator.getSortColumn();
            String s1 = null;
            try {
                // An out-of-range sort column is caught and treated as no key, which forces the
                // search below.
                s1 = abstractlist.get(i) == null ? null : abstractlist.get(i).toString();
            } catch (IndexOutOfBoundsException indexoutofboundsexception) {
            }
            if (s.equals(s1))
                return overviewrankcomparator;
            for (int j = 0; j < abstractlist.size(); j++) {
                Object obj = abstractlist.get(j);
                if (obj != null && s.equals(obj.toString())) {
                    // The new column is offset by 2 plus the comparator's column count; for
                    // example a match at j = 1 with 3 columns sorts by column 6.
                    overviewrankcomparator.sortBy((j + 2) + overviewrankcomparator.getColumnCount());
                    overviewrankcomparator.setSortKey(s);
                    break;
                }
            }

            // When no key matches, the column stays as it was and only the direction is applied
            // again.
            overviewrankcomparator.setAscending(flag);
            return overviewrankcomparator;
        }

        /**
         * Loads the comparator only when the Se sort setting is 3.
         */
        private void initSortIfNeeded(ReportSection reportsection) {
            if (((ReportTemplate) getReportSettings()).getSeSort() != 3)
                return;
            loadSortComparator(reportsection);
        }

        /**
         * With the UI shown the comparator comes from the open view or the project; headless runs
         * build it from the project. adjustSelection and the later setColumns call act on the
         * value returned by copy(), not on the comparator obtained from the view.
         */
        private void loadSortComparator(ReportSection reportsection) {

            OverviewRankComparator overviewrankcomparator = Application.ShowUI()
                    ? findOutputPanel(reportsection)
                    : OverviewReportOutputPanel.createSortState((Project)getProject(),reportsection);
            sortComparator = adjustSelection(overviewrankcomparator.copy());
        }

        /**
         * Loads the comparator only when the query sort setting is 3.
         */
        private void initSortOnFlag(ReportSection reportsection) {
            if (((ReportTemplate) getReportSettings()).getQuerySort() != 3)
                return;
            loadSortComparator(reportsection);
        }

        /**
         * Loads the comparator only when the URL sort setting is 3.
         */
        private void initSortOnOption(ReportSection reportsection) {
            if (((ReportTemplate) getReportSettings()).getUrlSort() != 3)
                return;
            loadSortComparator(reportsection);
        }

        private Project getProject2() {
            return (Project) getProject();
        }

        /**
         * Fills overviewItems with a ValueRow per Integer from getSelectedSes for grouping 0, or a
         * row-package DomainRow per selected page otherwise.
         */
        private void buildIntegerItems(ReportTemplate reportsettings) {
            if (reportsettings.getGrouping() == 0) {
                for (Iterator iterator = reportsettings.getSelectedSes().iterator(); iterator.hasNext();) {
                    Integer integer = (Integer) iterator.next();
                    ValueRow valuerow = new ValueRow(getProject2(), integer);
                    // The list is created only on the first element, so an empty selection leaves
                    // the field null for getOverviewItems to replace.
                    if (overviewItems == null)
                        overviewItems = new ArrayList();
                    overviewItems.add(valuerow);
                }

            } else {
                for (Iterator iterator1 = reportsettings.getSelectedPages().iterator(); iterator1.hasNext();) {
                    DomainPage domainpage = (DomainPage) iterator1.next();
                    // This DomainRow is the rows-package class built from the page and its id, not
                    // the database DomainRow held in the domainRow field.
                    com.evdevel.awebrank.ui.reports.overview.rows.DomainRow domainrow = new com.evdevel.awebrank.ui.reports.overview.rows.DomainRow(
                            getProject2(), domainpage.GetId(), domainpage);
                    if (overviewItems == null)
                        overviewItems = new ArrayList();
                    overviewItems.add(domainrow);
                }

            }
        }

        /**
         * Fills overviewItems with a QueryRow per filtered query for grouping 0, or a page row per
         * selected page otherwise.
         */
        private void buildQueryItems(ReportTemplate reportsettings) {
            if (reportsettings.getGrouping() == 0) {
                for (Iterator iterator = reportsettings.getFilteredQueries().iterator(); iterator.hasNext();) {
                    Query query = (Query) iterator.next();
                    QueryRow queryrow = new QueryRow(
                            getProject2(), query.GetID(), query);
                    if (overviewItems == null)
                        overviewItems = new ArrayList();
                    overviewItems.add(queryrow);
                }

            } else {
                for (Iterator iterator1 = reportsettings.getSelectedPages().iterator(); iterator1.hasNext();) {
                    DomainPage domainpage = (DomainPage) iterator1.next();
                    com.evdevel.awebrank.ui.reports.overview.rows.DomainRow domainrow = new com.evdevel.awebrank.ui.reports.overview.rows.DomainRow(
                            getProject2(), domainpage.GetId(), domainpage);
                    if (overviewItems == null)
                        overviewItems = new ArrayList();
                    overviewItems.add(domainrow);
                }

            }
        }

        /**
         * Fills overviewItems with a QueryRow per filtered query for grouping 0, or a ValueRow per
         * selected Ses Integer otherwise.
         */
        private void buildMixedItems(ReportTemplate reportsettings) {
            if (reportsettings.getGrouping() == 0) {
                for (Iterator iterator = reportsettings.getFilteredQueries().iterator(); iterator.hasNext();) {
                    Query query = (Query) iterator.next();
                    QueryRow queryrow = new QueryRow(
                            getProject2(), query.GetID(), query);
                    if (overviewItems == null)
                        overviewItems = new ArrayList();
                    overviewItems.add(queryrow);
                }

            } else {
                for (Iterator iterator1 = reportsettings.getSelectedSes().iterator(); iterator1.hasNext();) {
                    Integer integer = (Integer) iterator1.next();
                    ValueRow valuerow = new ValueRow(getProject2(), integer);
                    if (overviewItems == null)
                        overviewItems = new ArrayList();
                    overviewItems.add(valuerow);
                }

            }
        }

        /**
         * Fills secondaryItems with a page row per selected page for grouping 0, or a ValueRow per
         * selected Ses Integer otherwise.
         */
        private void buildSecondaryPageItems(ReportTemplate reportsettings) {
            if (reportsettings.getGrouping() == 0) {
                for (Iterator iterator = reportsettings.getSelectedPages().iterator(); iterator.hasNext();) {
                    DomainPage domainpage = (DomainPage) iterator.next();
                    com.evdevel.awebrank.ui.reports.overview.rows.DomainRow domainrow = new com.evdevel.awebrank.ui.reports.overview.rows.DomainRow(
                            getProject2(), domainpage.GetId(), domainpage);
                    if (secondaryItems == null)
                        secondaryItems = new ArrayList();
                    secondaryItems.add(domainrow);
                }

            } else {
                for (Iterator iterator1 = reportsettings.getSelectedSes().iterator(); iterator1.hasNext();) {
                    Integer integer = (Integer) iterator1.next();
                    ValueRow valuerow = new ValueRow(getProject2(), integer);
                    if (secondaryItems == null)
                        secondaryItems = new ArrayList();
                    secondaryItems.add(valuerow);
                }

            }
        }

        /**
         * Fills secondaryItems with a page row per selected page for grouping 0, or a QueryRow per
         * filtered query otherwise.
         */
        private void buildSecondaryMixedItems(ReportTemplate reportsettings) {
            if (reportsettings.getGrouping() == 0) {
                for (Iterator iterator = reportsettings.getSelectedPages().iterator(); iterator.hasNext();) {
                    DomainPage domainpage = (DomainPage) iterator.next();
                    com.evdevel.awebrank.ui.reports.overview.rows.DomainRow domainrow = new com.evdevel.awebrank.ui.reports.overview.rows.DomainRow(
                            getProject2(), domainpage.GetId(), domainpage);
                    if (secondaryItems == null)
                        secondaryItems = new ArrayList();
                    secondaryItems.add(domainrow);
                }

            } else {
                for (Iterator iterator1 = reportsettings.getFilteredQueries().iterator(); iterator1.hasNext();) {
                    Query query = (Query) iterator1.next();
                    QueryRow queryrow = new QueryRow(
                            getProject2(), query.GetID(), query);
                    if (secondaryItems == null)
                        secondaryItems = new ArrayList();
                    secondaryItems.add(queryrow);
                }

            }
        }

        /**
         * Fills secondaryItems with a ValueRow per selected Ses Integer for grouping 0, or a
         * QueryRow per filtered query otherwise.
         */
        private void buildSecondaryIntegerItems(ReportTemplate reportsettings) {
            if (reportsettings.getGrouping() == 0) {
                for (Iterator iterator = reportsettings.getSelectedSes().iterator(); iterator.hasNext();) {
                    Integer integer = (Integer) iterator.next();
                    ValueRow valuerow = new ValueRow(getProject2(), integer);
                    if (secondaryItems == null)
                        secondaryItems = new ArrayList();
                    secondaryItems.add(valuerow);
                }

            } else {
                for (Iterator iterator1 = reportsettings.getFilteredQueries().iterator(); iterator1.hasNext();) {
                    Query query = (Query) iterator1.next();
                    Integer integer1 = query.GetID();
                    QueryRow queryrow = new QueryRow(
                            getProject2(), integer1, query);
                    if (secondaryItems == null)
                        secondaryItems = new ArrayList();
                    secondaryItems.add(queryrow);
                }

            }
        }

    }
