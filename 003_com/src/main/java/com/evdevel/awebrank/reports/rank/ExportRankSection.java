/*
 * Represents one day of the rank export: the section carries a JulianDay, and its prepare step
 * asks the owning ExportRankReport to load the keyword/URL id set (loaded once and then reused for
 * every later day) and then to fetch, filter and hand that day's rank rows to the report writer.
 * The query, result set and date range hooks return nothing, since the data flows through the
 * generator rather than through a section query.
 */
package com.evdevel.awebrank.reports.rank;

import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

public class ExportRankSection extends ReportSection
{

  /**
   * Constructor that assigns day
   */
  public ExportRankSection(AbstractReportGenerator generator, JulianDay day)
  {
    super(generator);
    this.day = day;
  }

  /**
   * @return title
   */
  @Override
  public String getTitle()
  {
    // A day number of -1 yields no title; any other day yields the same fixed resource key.
    if (day.GetJulianDay() == -1)
    {
      return null;
    }
    return "report.generating.note1";
  }

  /**
   * @returns array of final column titles
   */
  @Override
  public String[] getColumnTitles()
  {
    if (day != null && day.GetJulianDay() != -1)
    {
      return new String[] { day.toString() };
    }     
    return null;
  }

  /**
   * Loads the results and writes the data of this section's day
   */
  @Override
  public void prepare()
  {
    ExportRankReport exportRankReport = (ExportRankReport) report;
    exportRankReport.loadResults(this);
    exportRankReport.fillReportData(this, day);
  }

  @Override
  public void beforeQuery()
  {
    // nothing to do here
  }

  @Override
  public String getQuery()
  {
    return null;
  }

  @Override
  public String getLogName()
  {
    return "ExportRank Report Section";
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

  /** Internal variables */
  private JulianDay day;
}
