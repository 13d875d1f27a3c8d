/*
 * A report section that holds one search engine and query pair with its row data and hands them to
 * TopSitesReport2.writeTopSites when prepared. Column titles are the engine display name and the
 * printable query, or the string "null" in both when either index is missing. It runs no
 * result-set query, so the query, result set and day-range overrides return null or 0, and
 * beforeQuery does nothing.
 */
package com.evdevel.awebrank.reports.export;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

public class TopSitesReportSection extends ReportSection {
  private Integer searchEngineIndex;
  private Integer queryIndex;
  private ArrayList cellData;

  public TopSitesReportSection(AbstractReportGenerator _generator,Integer searchEngineIndex,
      Integer queryIndex,  ArrayList data) {
    super(_generator);
    this.searchEngineIndex=searchEngineIndex;
    this.queryIndex=queryIndex;
    cellData = data;
  }

  @Override
  public String getTitle(){
    return "report.generating.note";
  }

  @Override
  public String[] getColumnTitles(){
    String[]titles=new String[2];
    // Both indexes must be non-null to look up names; the query name is read from the report's
    // settings template.
    if(searchEngineIndex!=null && queryIndex!=null){
      titles[0] =SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineIndex);
      titles[1] = Application.GetQueryPrintableDisplay(((ReportTemplate)report.getReportSettings()).getQuery(queryIndex.intValue()));
    }else{
      titles[1] = "null";
      titles[0] = "null";
    }
    return titles;
  }

  @Override
  public void prepare(){
    ((TopSitesReport2)report).writeTopSites(this,searchEngineIndex,queryIndex,cellData);
  }

  @Override
  public String getQuery(){
    return null;
  }

  @Override
  public String getLogName(){
    return "Top Sites Report Section";
  }

  @Override
  public AbstractResultSet getResultSet(){
    return null;
  }

  @Override
  public int getDateRangeMode(){
    return 0;
  }

  @Override
  public JulianDay getStartDay(){
    return null;
  }

  @Override
  public JulianDay getEndDay(){
    return null;
  }

  @Override
  public int getQueryTarget(){
    return 0;
  }

  @Override
  public void beforeQuery(){
  }
}
