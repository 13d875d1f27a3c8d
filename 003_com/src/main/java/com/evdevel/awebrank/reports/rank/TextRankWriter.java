/*
 * Writes the rank export as delimited text. The constructor opens the output with the CSV encoding
 * and BOM preferences, reads the separator and the selected column indexes from the template, and
 * resets the shared date-text cache. The header and every row then follow that same column order.
 * Each row comes from one RankData passed to setRowCount, with the engine name and the printable
 * query resolved before the cells are built.
 */
package com.evdevel.awebrank.reports.rank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

public class TextRankWriter extends AbstractReportWriter
{
  /**
   * Constructor
   * 
   * @param report
   * @throws Exception
   */
  TextRankWriter(final ExportRankReport report) throws Exception
  {
    this.report = report;
    writer = ReportUtils.createWriter(this.report.prepareOutputFile(),
        ReportPreferencesPanel.getCsvEncoding(), ReportPreferencesPanel.isCsvWithBom());
    // When the template asks for zipped output, the plain output file is marked for deletion when
    // the JVM exits, so it does not outlive the process.
    if (getReport().isZip())
    {
      new File(getReport().getOutputFilePath()).deleteOnExit();
    }    
    // The date-text cache is static in ExportRankReport, so clearing it here makes this writer
    // start empty and format each day anew.
    this.report.clearColumnTextCache();
    separator = getReport().getCsvSeparator();
    columns = getReport().getExportSelectedColumns();
  }

  public void AddHeader()
  {
    writeHeader();
  }

  public void AddNoDataMessage()
  {
    // nothing to be done there
  }

  @Override
  public void setRowCount(final Collection rankData, int day)
  {
    if (rankData == null)
    {
      return;
    }
    for (Iterator it = rankData.iterator(); it.hasNext();)
    {
      RankData rd = (RankData) it.next();
      // The keyword text is looked up in the template by the row's keyword id, and the engine name
      // comes from the registry by engine id.
      this.writeRow(SearchEngineRegistry.getInstance().getDisplayNameById(rd
          .GetSEId()), Application.GetQueryPrintableDisplay(getReport()
          .getQueryById(rd.GetKeyId())), rd, day);
    }
  }

  public void AddFooter()
  {
    // nothing to be done there
  }

  public void Close()
  {
    writer.close();
  }

  /**
   * Writes the contents of a row.
   */
  private void writeRow(String srchengine, String query, RankData rankData, final int day)
  {
    StringBuffer sb = new StringBuffer();
    final int[] locColumns = this.columns;

    // Cells follow the selected column order, and each one, including the last, is followed by the
    // separator; for columns {0, 2, 6} and a comma, a row reads date,query,position, with a
    // trailing comma. An index without a case adds only a separator, which leaves an empty cell.
    for (int i = 0; i < locColumns.length; i++)
    {
      switch (locColumns[i])
      {
        case ExportRankReport.COLUMN_URL:
        {
          sb.append(ReportUtils.quoteForCsv(getReport(),rankData.GetDisplayString()));
          break;
        }
        case ExportRankReport.COLUMN_KEYWORDS:
        {
          sb.append(ReportUtils.quoteForCsv(getReport(),query));
          break;
        }
        case ExportRankReport.COLUMN_SEARCH_ENGINE:
        {
          sb.append(ReportUtils.quoteForCsv(getReport(),srchengine));
          break;
        }
        case ExportRankReport.COLUMN_DATE:
        {
          // The date comes from the per-day cache and, unlike the text cells, is not passed
          // through CSV quoting.
          sb.append(report.getColumnText(day));
          break;
        }
        case ExportRankReport.COLUMN_PAGE_RANK:
        {
          sb.append(ReportUtils.formatPageRank(rankData.GetPageRank(0)));
          break;
        }
        case ExportRankReport.COLUMN_ALEXA_RANK:
        {
          sb.append(ReportUtils.formatPageRank(rankData.GetPageRank(1)));
          break;
        }
        case ExportRankReport.COLUMN_POSITION:
        {
          sb.append(ReportUtils.formatIndex(rankData.GetPosition()));
          break;
        }
        case ExportRankReport.COLUMN_PREV_POSITION:
        {
          sb.append(ReportUtils.formatIndex(rankData.GetPrevPosition()));
          break;
        }
        case ExportRankReport.COLUMN_CHANGES:
        {
          sb.append(ReportUtils.rankChangeSymbol(rankData.GetPrevPosition(),
              rankData.GetPosition()));
          break;
        }
        case ExportRankReport.COLUMN_BEST:
        {
          sb.append(ReportUtils.formatIndex(rankData.GetBest()));
          break;
        }
        case ExportRankReport.COLUMN_PAGE:
        {
          sb.append(ReportUtils.formatIndex(rankData.GetPage()));
          break;
        }
      }
      sb.append(separator);
    }
    writer.println(sb.toString());
  }

  /** member variable */
  private ExportRankReport report;

  private PrintWriter writer;

  private int[] columns;

  /** CSV Separator */
  private final String separator;

  private ReportTemplate getReport()
  {
    return (ReportTemplate) report.getReportSettings();
  }

  private void writeHeader()
  {
    final int[] locColumns = this.columns;
    final String[] labels = ExportRankReport.columnTitles;
    ReportTemplate report2 = getReport();
    for(int i = 0; i < locColumns.length; i++)
    {        
      // Header titles are picked by column index from columnTitles, so every selected index must
      // lie in 0..10; as in the rows, each title is followed by the separator.
      writer.print(ReportUtils.quoteForCsv(report2, labels[locColumns[i]]) + separator);  
    }
    writer.println();
  }
}
