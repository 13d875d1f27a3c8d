/*
 * Multiple-date output panel for keyword ranks, backed by a KeywordRankChart, with fixed query and
 * URL columns. loadData sets the selected category, search engine and selected pages as filters,
 * then loads the store into this panel. Rows are ordered by QueryOrderEntry, which looks up each
 * row's query and applies the project's query comparator.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.KeywordRankChart;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.data.InputValues;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.util.LocalizedStrings;

import java.util.AbstractList;

public class QueryRankOutputPanel extends MultipleDateOutputPanel {
    private static final String[] COLUMN_TITLES = new String[]{
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "query.title"),
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "cr.url")};
        
    public QueryRankOutputPanel(AbstractSettingsPanel settingsPanel, MultipleSelectDatePanel meDate, MultipleDateView dateView, int sourceIndex) {
        super(settingsPanel, meDate, dateView, sourceIndex, new KeywordRankChart((Project) settingsPanel.getProject()));
        
        // Rows are sorted by query through the project's comparator instead of by row position.
        dataStore.setRowComparator(new QueryOrderEntry(sourceIndex, (Project) settingsPanel.getProject()));
    }

    protected void loadData()
    {
        int seSelection = getProject().GetSelectedSEID();
        URLInputPanel panel = URLInputPanel.getInstance(getProject());
        AbstractList pages = panel.getSelectedPages();

        ((KeywordRankChart) dataStore).setCategory(
           ((KeywordRankReport.KeywordsMultipleDateView)dateView).getSelectedCategory());
        
        dataStore.setFiltersWithFilteredRows(-1, seSelection, pages);
        dataStore.load(this);
    }

    protected boolean applyDataKeyChange(InputValues data)
    {
        // A data key change applies only when DateRangePanel.matchesKeyword accepts the data.
        return DateRangePanel.matchesKeyword(data);
    }
    
    protected String[] getFixedColumnNames()
    {
       return COLUMN_TITLES;
    }
    
   public static class QueryOrderEntry extends RowComparator
   {
      private Project project;
      
      public QueryOrderEntry(int sourceIndex, Project project)
      {
         super(sourceIndex);
         this.project = project;
         // Sorting starts on column 0, the query column.
         setSortColumn(0);
      }

      /**
       * Each row's rowIndex is used as a query id for the storage lookup; the project's query
       * comparator then decides the order.
       */
      public int compareNames(MultipleDateRow row1, MultipleDateRow row2)
      {      
         Query entry1 = project.GetStorage().getQueryById(row1.rowIndex);
         Query entry2 = project.GetStorage().getQueryById(row2.rowIndex);
         return project.GetQueryComparator().compare(entry1, entry2);
      }
   }    

}
