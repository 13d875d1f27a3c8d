/*
 * Keyword analysis report section that holds the Website to report on. The Website can be replaced
 * through setWebsite, which lets the owning report reuse one instance. It answers the
 * database-delegate hooks with no query, no result set, no start or end day, and empty prepare and
 * beforeQuery steps.
 */
package com.evdevel.reports.a;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

public class KeywordAnalysisSection extends ReportSection {

  public KeywordAnalysisSection(AbstractReportGenerator report, Website website) {
    super(report);
    this.website = website;
  }
  
  @Override
  public String getTitle() {
    // Returns the resource key itself rather than a looked-up text, unlike getColumnTitles, which
    // localizes its single title through the resource bundle.
    return "gen.report.title";
  }

  @Override
  public String[] getColumnTitles() {
    return new String[] {LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"kw.analysis.opt.title")};
  }
  
  @Override
  public void prepare() {
  }
  
  public void setWebsite(Website website) {
    this.website = website;
  }
  
  @Override
  public AbstractResultSet getResultSet() {
    return null;
  }

  @Override
  public String getQuery() {
    return null;
  }

  @Override
  public String getLogName() {
    return "KeywordAnalysisReportSection";
  }

  @Override
  public void beforeQuery() {
  }

  @Override
  public int getDateRangeMode() {
    return -1;
  }

  @Override
  public JulianDay getStartDay() {
    return null;
  }

  @Override
  public JulianDay getEndDay() {
    return null;
  }

  @Override
  public int getQueryTarget() {
    return 1;
  }

  /**
   * Set by the constructor and replaced by setWebsite.
   */
  private Website website;

}
