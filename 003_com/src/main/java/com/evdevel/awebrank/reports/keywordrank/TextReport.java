/*
 * Writes a keyword rank report as separator-delimited text through one PrintWriter, opened by the
 * constructor on the context's output file. AddHeader writes the header lines, each addChart call
 * writes the rows for one engine and domain page, and AddFooter writes the closing text. Close
 * must come last because it closes the shared writer. The headerWritten and chartWritten flags
 * make the legend and the leading chart records appear at most once. Chart records go either
 * before the first section (chart start 0) or into the footer (chart start 1, when the context is
 * not in save-without-prompt mode).
 */
package com.evdevel.awebrank.reports.keywordrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

/**
 * report manager for text reports
 *
 */
public class TextReport extends AbstractReportWriter
{
  /** true if the header was written */
  private boolean headerWritten = false;
  /** true if the chart was written */
  private boolean chartWritten;
  
  /** context refrence */
  private RankReport context;
  /** report separator */
  private String separator;
  
  /**
   * Supplies the localized no-data message.
   */
  private ResourceBundle bundle = Application.getResourceBundle();
  /** reference to the output stream */
private PrintWriter writer;
  
  /**
   * creates a new instance of <code>TextReport</code>
   *
   * @param context   reference to context
   * @throws Exception if any error is encountered
   */
  TextReport(RankReport context) throws Exception
  {
    // The context must be set first because getReport reads the settings from it.
    this.context = context;
    ReportTemplate report = getReport();
    separator = ReportUtils.csvSeparator();
    writer = ReportUtils.openReportWriter(this.context.prepareOutputFile(), report);
  }

  @Override
  public void addChart(Integer engineId, Integer domainPageId, AbstractList rankData, JFreeChart chart)
  {
	ReportTemplate report = getReport();

	//Still wanna show chart when there is no data
	if (!chartWritten && context.getItems() != null &&
		report.getChartStart() == 0)
	{
	  chartWritten = true;
	  writer.println();
	  ReportUtils.writeRecords(context.getItems(), report, writer, separator);
	  writer.println();
	}

	// Null or empty rank data stops here, so the legend waits for the first section that has rows.
	if ((rankData != null && rankData.size() != 0) == false)
		return;

    if (!headerWritten)
    {
      ReportUtils.writeLegend(writer, getReport(), separator);
      headerWritten = true;
	}

    writeGrouped(engineId, domainPageId, rankData);
  }

  private void writeGrouped(Integer engineId, Integer domainPageId, AbstractList rankData)
  {
    //return write simple
    if (getReport().isOrganizeByCategories() == false)
    {
      writeUngrouped(engineId, domainPageId, rankData);
      return;
    }

    // Groups rows as the HTML report does. Categories are sorted, null keys and empty groups are
    // skipped, and the category name becomes the title passed to formatting.
    HashMap groups = CategoryManager.groupByCategory((ArrayList) getReport().getCategories(), (ArrayList) rankData);
    ArrayList categories = new ArrayList(groups.keySet());
    CategoryManager.sortCategories(categories);

    for (Iterator it = categories.iterator(); it.hasNext();)
    {
      QueryCategory category = (QueryCategory) it.next();
      if (category == null)
        continue;

      ArrayList group = (ArrayList) groups.get(category);
      if (group == null || group.size() <= 0)
        continue;

      writeCategory(engineId, domainPageId, group, category.GetName());
    }
  }

  public void writeUngrouped(Integer engineId, Integer domainPageId, AbstractList rankData)
  {
    writeCategory(engineId, domainPageId, rankData, null);
  }

  /**
   * Writes one line per row with one escaped field per selected column. Each field is followed by
   * the separator, so with separator "," three columns give "a,b,c,".
   */
  public void writeCategory(Integer engineId, Integer domainPageId, AbstractList rankData,
      String categoryTitle)
  {
    String engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);

    for (Iterator it = rankData.iterator(); it.hasNext();)
    {
      RankData data = (RankData) it.next();

      String competition = null;
      // Competition is looked up only when the report's no-results flag is set; otherwise null is
      // passed to formatting.
      if(getReport().isNoResults())
      {
        // Competition (the engine's result count for the keyword) is looked up for each row's key
        // and engine and written as text.
        Long queryResultData = getReport().getCompetition(engineId.intValue(), data.GetKeyId());
        competition = queryResultData.toString();
      }

      int[] columns = getReport().getSelectedColumns();
      for (int i = 0; i < columns.length; i++)
      {
        String value = ReportUtils.formatRankCellWithAffixes(getReport(), columns[i],
              data, Application.GetQueryPrintableDisplay(data.GetAttachedQuery()),
              categoryTitle, engine, competition);
        writer.print(ReportHtmlHelper.csvEscape(value) + separator);
      }

      writer.println();
    }
  }

  /**
   * adds the report header
   */
  public void AddHeader()
  {
	// Writes the header text, the column header line, a filter description for trigger templates,
	// and then a blank line.
	ReportTemplate report = getReport();
	ReportUtils.writeHeaderText(writer, report, separator);

	writer.println(ReportUtils.getHeaderLine(report, separator));
	if (report instanceof TriggerReportTemplate)
	{
	  writer.println(ReportUtils.getFilterDescription((TriggerReportTemplate) report));
	}
	writer.println();
  }


  /**
   * adds the report footer
   */
  public void AddFooter()
  {
	ReportTemplate report = getReport();

	// In save-without-prompt mode the no-data handling runs, and the chart records below are
	// skipped.
	if (context.isSaveWithoutPrompt())
        ReportUtils.addNoDataMessage(this);

	// With chart start 1 the chart records come after all sections, framed by blank lines.
	if (context.isSaveWithoutPrompt() == false && context.getItems() != null &&
		  report.getChartStart() == 1)
	{
	  writer.println();
	  ReportUtils.writeRecords(context.getItems(), report, writer, separator);
	  writer.println();
	}

	ReportUtils.writeFooterText(writer, (AbstractReportTemplate) report, separator);
  }

  /**
   * adds the no data message
   */
  public void AddNoDataMessage()
  {
	writer.println();
	// The message stays empty when there are no report settings, so only blank lines are written.
	String message="";
	ReportTemplate report = getReport();
	if (report!= null)
		message = LocalizedStrings.format(bundle,
			"report.nodata",
			report.getDateString(),
			report.getPrevDateString(),
			report.isNoResults(),
			report.getDataCollection(),
			report.getFilterName(),
			report.getAllUrlsJoined()
		);
	writer.println(message);
	writer.println();
  }

  /**
   * closes the output writer
   */
  public void Close()
  {
	// No output can be written after this call.
	writer.close();
  }

  private ReportTemplate getReport()
  {
    return (ReportTemplate) context.getReportSettings();
  }
}
