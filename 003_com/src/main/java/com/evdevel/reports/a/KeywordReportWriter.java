/*
 * Report writer that can be told which Website the keyword report covers.
 */
package com.evdevel.reports.a;

import com.evdevel.keywordanalyzer.Website;
import com.evdevel.reports.IReportWriter;

public interface KeywordReportWriter extends IReportWriter {
  
  void setWebsite(Website w);
}
