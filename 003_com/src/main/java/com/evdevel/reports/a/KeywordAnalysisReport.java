/*
 * Report generator for keyword analysis. Its only working section factory is createRecordSection;
 * every other create method and buildReport return null, and the summary and final steps are
 * switched off.
 */
package com.evdevel.reports.a;

import com.evdevel.AbstractApplication;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Collection;

public abstract class KeywordAnalysisReport extends AbstractReportGenerator {

  public KeywordAnalysisReport(AbstractProject project, AbstractReportTemplate template, boolean useProjectImageFolder)
      throws IOException, DocumentException {
    super(project, template, useProjectImageFolder);
    // buildReport2 runs from inside this constructor, so in a subclass it executes before that
    // subclass's field initializers and constructor body have run.
    buildReport2();
  }

  protected abstract void buildReport2() throws IOException, DocumentException;

  @Override
  public String getReportName() {
    // The report name is looked up from the application resource bundle under the key
    // kw.analysis.opt.title.
    return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"kw.analysis.opt.title");
  }

  @Override
  public boolean needsSummaryStep() {
    return false;
  }

  @Override
  public boolean hasFinalStep() {
    return false;
  }

  @Override
  public ReportSection buildReport() {
    return null;
  }

  @Override
  public IReportWriter getReportWriter() {
    // The field is typed as KeywordReportWriter, which adds setWebsite to the plain IReportWriter
    // contract.
    return writer;
  }

  @Override
  public ReportSection createCrossTab(Object Data, Object columnValuesFromUI, Object rowValuesFromUI,
      Object Anything) {
    return null;
  }

  @Override
  public ReportSection createFilteredSection(Collection databaseColumnNameAndFilter, Object selectedColumnsFromUI) {
    return null;
  }

  @Override
  public ReportSection createGroupSection(Object Data, Collection databaseColumnNames) {
    return null;
  }

  @Override
  public ReportSection createListSection(Object selectedColumnsFromUI, Object Anything, Collection databaseColumnNames) {
    return null;
  }

  @Override
  public ReportSection createMatrix(Collection databaseColumnName, Collection filterColumn) {
    return null;
  }

  @Override
  public ReportSection createRecordSection(Object selectedRecordFromUI, Object Data) {
    // One section is created on first use and then reused: later calls only swap its website, so
    // every call returns the same object. The record must be a Website or the cast throws
    // ClassCastException, and the Data argument is ignored.
    if (keywordSection == null) {
      keywordSection = new KeywordAnalysisSection(this, (Website) selectedRecordFromUI);
    } else {
      keywordSection.setWebsite((Website) selectedRecordFromUI);
    }
    return keywordSection;
  }

  @Override
  public ReportSection createTable(Object columnValuesFromUI, Object Data) {
    return null;
  }
  
  private KeywordReportWriter writer;
  /**
   * Null until the first createRecordSection call.
   */
  private KeywordAnalysisSection keywordSection;

}
