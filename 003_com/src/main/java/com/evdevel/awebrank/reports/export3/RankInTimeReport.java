/*
 * Represents one engine-and-query section of the rank-in-time report. It stores the indices and
 * rank rows, and prepare hands them to the owning RankInTimeReport2, whose writeRankRows produces
 * the output. It runs no query and has no result set or date range, so those overrides return null
 * or 0.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class RankInTimeReport extends ReportSection
{
   private Integer dateIndex;
   private Integer queryIndex;
   private ArrayList rankList;

   RankInTimeReport(AbstractReportGenerator report, Integer date, Integer query,
                    ArrayList rankList)
   {
      super(report);
      dateIndex = date;
      queryIndex = query;
      this.rankList = rankList;
   }

   @Override
   public String getTitle()
   {
      // Returns the same string for every section.
      return "report.generating.note";
   }

   @Override
   public String[] getColumnTitles()
   {
      // The titles are the engine display name and the printable query. If either index is null,
      // both become the literal text "null".
      String[] columnTitles = new String[2];
      if ( (dateIndex != null) && (queryIndex != null))
      {
         columnTitles[0] = SearchEngineRegistry.getInstance().getDisplayNameById(dateIndex);
         ReportTemplate rs = (ReportTemplate)report.getReportSettings();
         Query q = rs.getQuery(queryIndex.intValue());
         columnTitles[1] = Application.GetQueryPrintableDisplay(q);
      }
      else
      {
         columnTitles[0] = columnTitles[1] = "null";
      }
      return columnTitles;
   }

   @Override
   public void prepare()
   {
      // The generator passed to the constructor must be a RankInTimeReport2, or this cast fails.
      RankInTimeReport2 reportJob = (RankInTimeReport2)report;
      reportJob.writeRankRows(this, dateIndex, queryIndex, rankList);
   }

   @Override
   public String getQuery()
   {
      return null;
   }

   @Override
   public String getLogName()
   {
      return "Current Rank In Time Report Section";
   }

   @Override
   public void beforeQuery()
   {
   }

   @Override
   public AbstractResultSet getResultSet()
   {
      return null;
   }

   @Override
   public int getDateRangeMode()
   {
      return 0;
   }

   @Override
   public JulianDay getStartDay()
   {
      return null;
   }

   @Override
   public JulianDay getEndDay()
   {
      return null;
   }

   @Override
   public int getQueryTarget()
   {
      return 0;
   }


}
