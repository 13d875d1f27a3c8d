/*
 * Writes the rank export as XML. The constructor opens the output through ReportUtils with the
 * template's settings and reads the selected column indexes. AddHeader emits the prologue and a
 * header with one col element per selected column, setRowCount emits one row element per RankData,
 * and AddFooter emits the closing </data> tag, so a complete document needs those calls in that
 * order before Close. Cells follow the same column order as the header.
 */
package com.evdevel.awebrank.reports.rank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.util.TextEscaper;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

public class XmlRankWriter extends AbstractReportWriter
{

  public XmlRankWriter(ExportRankReport report) throws Exception
  {
    this.report = report;
    writer = ReportUtils.openReportWriter(this.report.prepareOutputFile(), getReport());
    if (getReport().isZip())
    {
      new File(getReport().getOutputFilePath()).deleteOnExit();
    }
    // Resets the static date-text cache shared with the text writer, so this writer formats each
    // day anew.
    this.report.clearColumnTextCache();
    columns = getReport().getExportSelectedColumns();
  }


  /** Writes xml prolog, document's root and its header */
  public void AddHeader()
  {
    writer.println(ReportUtils.buildDataXmlPrologue(getReport()));

    writer.print("\t<header>");

    final int[] columns = this.columns;
    final String[] labels = ExportRankReport.columnTitles;
    for (int i = 0; i < columns.length; i++)
    {
      final String columnName = labels[columns[i]];
      // Column titles are written as they are, without XML escaping, and are looked up by column
      // index, so each selected index must lie in 0..10.
      writer.print("<col>" + columnName + "</col>");
    }

    writer.println("</header>");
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
      writer.print("\t<row>");
      this.writeRow(
          SearchEngineRegistry.getInstance().getDisplayNameById(rd.GetSEId()),
          Application.GetQueryPrintableDisplay(rd.GetAttachedQuery()), rd,
          day);
      writer.println("</row>");
    }
  }

  public void AddNoDataMessage()
  {
  // nothing to be done there for xml reports
  }


  public void AddFooter()
  {
    writer.print("</data>");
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
    final int[] columns = this.columns;

    for (int i = 0; i < columns.length; i++)
    {
      // Each known column adds one cell element; an index without a case adds nothing, so such a
      // row has fewer cells than the header has col elements.
      switch (columns[i])
      {
        case ExportRankReport.COLUMN_URL:
        {
          sb.append("<cell><val>");
          // The URL text goes through escapeXmlText, while keyword and engine names go through
          // escapeXml.
          sb.append(TextEscaper.escapeXmlText(rankData.GetDisplayString()));
          sb.append("</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_KEYWORDS:
        {
          String sqlx = TextEscaper.escapeXml(query);
          sb.append("<cell><val>" + sqlx + "</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_SEARCH_ENGINE:
        {
          String sqlx = TextEscaper.escapeXml(srchengine);
          sb.append("<cell><val>" + sqlx + "</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_DATE:
        {
          // The cached date string is inserted without escaping.
          sb.append("<cell><val>" + report.getColumnText(day) + "</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_PAGE_RANK:
	      {
	        sb.append("<cell>");
	        // Rank cells hold the fragment built by toXmlRankWithIndent directly, without a val
	        // element; the last argument is 0 here for PageRank and 1 for the Alexa column.
	        sb.append(ReportUtils.toXmlRankWithIndent(rankData.GetGooglePageRank(), "", false, 0));
	        sb.append("</cell>");
	        break;
	      }
	      case ExportRankReport.COLUMN_ALEXA_RANK:
        {
          sb.append("<cell>");
          sb.append(ReportUtils.toXmlRankWithIndent(rankData.GetAlexaPageRank(), "", false, 1));
          sb.append("</cell>");
          break;
        }
        case ExportRankReport.COLUMN_POSITION:
        {
          int position = rankData.GetPosition();
          sb.append("<cell><val>" + ReportUtils.formatIndex(position) + "</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_PREV_POSITION:
        {
          sb.append("<cell><val>");
          sb.append(ReportUtils.formatIndex(rankData.GetPrevPosition()));
          sb.append("</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_CHANGES:
        {
          sb.append("<cell><val>");
          sb.append(ReportUtils.rankChangeSymbol(rankData.GetPrevPosition(), rankData
              .GetPosition()));
          sb.append("</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_BEST:
        {
          sb.append("<cell><val>");
          sb.append(ReportUtils.formatIndex(rankData.GetBest()));
          sb.append("</val></cell>");
          break;
        }
        case ExportRankReport.COLUMN_PAGE:
        {
          sb.append("<cell><val>");
          sb.append(ReportUtils.formatIndex(rankData.GetPage()));
          sb.append("</val></cell>");
          break;
        }
      }
    }
    writer.print(sb.toString());
  }

  /** member variable */
  private ExportRankReport report;

  private PrintWriter writer;

  private int[] columns;

  private ReportTemplate getReport()
  {
    return (ReportTemplate) report.getReportSettings();
  }

}
