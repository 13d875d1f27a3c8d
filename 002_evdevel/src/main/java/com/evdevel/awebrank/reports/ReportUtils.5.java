/*
 * Static helpers for report output. One group turns report settings into HTML summary blocks
 * (chart, filter, sort, selected columns, legend, colour, no-results, visibility), each wrapped in
 * a div and indented with a caller-supplied unit; most of them cast the settings to
 * ReportSettings. A second group writes "no data" summaries as XML, plain text, HTML or a PDF
 * paragraph from the settings' filter, search engine, keyword and URL text, which it splits on ",
 * ". The remaining methods gate email sending and upload on the settings, ask for email
 * confirmation, and run an XSLT template over an XML report to produce the HTML output file.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankColumns;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankController;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.awebrank.ui.reports.serank.ReportController;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.settings.RecipientSource;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.FileUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.jfree.chart.JFreeChart;

public class ReportUtils extends ColorUtil
{    
  /**
   * HTML line break placed between lines inside the div blocks built below.
   */
  private static final String NEW_LINE = "<br>";
                                     
  /**
   * Holds a rank data array with a position in it and an optional maximum rank; the two-argument
   * constructor leaves maxRank null.
   */
  public static class RankBundle
  {
    public int index = 0;
    public RankData rankData [];
    /**
     * Boxed Integer, so null marks a bundle built without a maximum rank.
     */
    public Integer maxRank;
    
    public RankBundle (RankData rankData [], int index)
    {
      this.rankData = rankData;
      this.index = index;
    }

    public RankBundle (RankData rankData [], Integer maxRank, int index)
    {
      this.rankData = rankData;
      this.index = index;
      this.maxRank = maxRank;
    }
  }
      
  /**
   * Returns an empty string when the settings have no chart option. When the chart is switched off
   * it returns right after the "no" answer, with none of the detail lines.
   */
  private static String chartSettingsHtml (RecipientSource settings, String indentationUnit)
  {
    if (! settings.hasChartOption ())
      return "";
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    
    result.append (Messages.getString(Application.GetResourceBundle(), "cr.chart") + ": ");
    result.append ("</b>");
    
    if (! settings.isShowChart ())
    {
      result.append (Messages.getString(Application.GetResourceBundle(), "no"));
      return result.toString ();
    }
    else
    {
      result.append (Messages.getString(Application.GetResourceBundle(), "yes"));
    }
    result.append ("<br>");
    
    // Detail lines get two indentation units, so they sit one level below the bold header.
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (Messages.getString(Application.GetResourceBundle(), "pref.tab.timerange") + ": ");
    result.append (formatTimeRange (settings.getChartTimeRange ()));
    result.append ("<br>");
    
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (Messages.getString(Application.GetResourceBundle(), "maximum.value") + ": ");
    result.append (settings.formatMaxValue (settings.getMaxValue ()));
    result.append ("<br>");
    
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (Messages.getString(Application.GetResourceBundle(), "show.legend") + ": ");
    if (settings.isShowChartLegend ())
      result.append ((Messages.getString(Application.GetResourceBundle(), "yes")));
    else
      result.append (Messages.getString(Application.GetResourceBundle(), "no"));
    result.append ("<br>");
    
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (Messages.getString(Application.GetResourceBundle(), "show.only.charts") + ": ");
    // The cast requires the settings to be a ReportSettings instance, or a ClassCastException is
    // thrown.
    if (((ReportSettings) settings).isShowOnlyCharts ())
      result.append ((Messages.getString(Application.GetResourceBundle(), "yes")));
    else
      result.append (Messages.getString(Application.GetResourceBundle(), "no"));
    result.append ("<br>");
    
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (Messages.getString(Application.GetResourceBundle(), "show.legend") + ": ");
    if (((ReportSettings) settings).isShowLegend ())
      result.append ((Messages.getString(Application.GetResourceBundle(), "yes")));
    else
      result.append (Messages.getString(Application.GetResourceBundle(), "no"));
    result.append ("</div>");
    
    return result.toString ();
  }
  
  /**
   * BasicReportSettings gives an empty string; any other settings are cast to ReportSettings for
   * the filter text and highlight state.
   */
  private static String filterHtml (RecipientSource settings, String indentationUnit)
  {
    if (settings instanceof BasicReportSettings)
      return "";
    
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "report.filter"));
    result.append ("</b>");
    result.append (NEW_LINE);
    String filterBy = Messages.getString(Application.GetResourceBundle(), "filter.by");
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (filterBy);
    result.append ("&nbsp;");
    result.append (((ReportSettings)settings).getFilterText ());

    // The highlight line is added only when data highlighting is on; its text comes from
    // FilterCombo.GetText for the stored highlight filter.
    if (((ReportSettings)settings).isHighlightData ())
    {
      result.append (NEW_LINE);
      result.append (indentationUnit);
      result.append (indentationUnit);
      result.append (Messages.getString(resources, "report.data.highlight"));
      result.append (":");
      result.append (FilterCombo.GetText (((ReportSettings)settings).getHighlightFilter ()));
    }
    result.append ("</div>");
    return result.toString ();
  }
                                 
  /**
   * Builds two div blocks: the sort reference (search engine, query and, for some report types,
   * URL) and the order-by value. The stored values are themselves passed to Messages.getString as
   * keys.
   */
  private static String sortHtml (RecipientSource settings, String indentationUnit)
  {
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");    
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "sort.ref.tip"));
    result.append ("</b>");    
    result.append (NEW_LINE);

    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append ( Messages.getString(resources, "se.title") + ":");
    result.append (
      Messages.getString(resources, ((ReportSettings)settings).getSortSearchEngine()));
    result.append (NEW_LINE);
    
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (Messages.getString(resources, "query.title") + ":");
    result.append (
      Messages.getString(resources, ((ReportSettings)settings).getSortQuery()));

    result.append (NEW_LINE);
    
    int reportType = ((ReportSettings) settings).getReportType ();
    
    // Types 0 and 1 are the ones selectedColumnsHtml maps to the CurrentRankColumns and
    // TopSitesReport column names; for them no sort URL line is written.
    if (reportType != 0 && reportType != 1) 
    {         
      result.append (indentationUnit);
      result.append (indentationUnit);
      result.append (Messages.getString(resources, "url.title") + ":");
      result.append (Messages.getString(resources, ((ReportSettings)settings).getSortUrl ()));
      result.append (NEW_LINE);
    }
    result.append ("</div>");
    
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "order.by"));
    result.append ("</b>");
    result.append (NEW_LINE);    
    String value = Messages.getString(resources, ((ReportSettings)settings).getOrderBy ());
    result.append (indentationUnit);
    result.append (indentationUnit);
    result.append (value);
    result.append (NEW_LINE);
    result.append ("</div>");
    
    return result.toString ();
  }

  /**
   * Returns an empty string when column selection is off. Otherwise it writes "yes" if every
   * column flag is set, or "no" followed by one list item per selected column.
   */
  private static String selectedColumnsHtml (RecipientSource rs2, String indentationUnit)
  {
    ReportSettings rs1 = (ReportSettings)rs2;
    StringBuffer result = new StringBuffer ();
    if (!rs1.isSelectColumns ())
      return result.toString ();
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "currentrank.selectcolumns.check"));
    result.append ("</b> :");
    
    // Starts as true and stops at the first unselected column; an empty flag array therefore
    // counts as all selected.
    boolean selectAll = true;
    boolean [] selected = rs1.getSelectedColumns ();
    for (int i = 0; i < selected.length; i++) 
    {
      if (! selected[i]) {
        selectAll = false;
        break;
      }
    }
    if (selectAll)
    {
      result.append (Messages.getString(Application.GetResourceBundle(), "yes"));
    }
    else
    {
      result.append (Messages.getString(Application.GetResourceBundle(), "no"));

      for (int i = 0; i < selected.length; i++)
      {
        if (selected[i])
        {
          String columnLabel;
          // column names depend on the report type
          switch (rs2.getReportType ())
          {
          case 0:
            columnLabel = Messages.getString(
              resources, 
              CurrentRankColumns.columnNames [i]);
            break;
          case 1:
            columnLabel = Messages.getString(
              resources, 
              TopSitesReport.columnNames [i]);
            break;
          case 2:
            columnLabel = Messages.getString(
              resources, 
              OverviewReport.columnNames [i]);
            break;
          case 3:
            columnLabel = Messages.getString(
              resources, 
              ReportController.columnNames [i]);
            break;
          case 4:
            columnLabel = Messages.getString(
              resources, 
              KeywordRankController.columnNames [i]);
            break;
          case 5:
            columnLabel = Messages.getString(
              resources, 
              VisibilityTableOutputPanel.columnNames [i]);
            break;
          default:
            columnLabel = null;
          }
          result.append (NEW_LINE);
          result.append (indentationUnit);
          result.append (indentationUnit);
          result.append (wrapListItem (columnLabel));
        }
      }
    }
    result.append ("</div>");
    return result.toString ();
  }
  
  /**
   * Always writes the legend yes/no line; the "on each page" line is added only in page mode 0.
   */
  private static String legendHtml (RecipientSource settings, String indentationUnit)
  {
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");
    result.append (indentationUnit);
    
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "show.legend") + ": ");
    result.append ("</b>");
    
    result.append (Messages.getString(Application.GetResourceBundle(), settings.isShowLegend () ? "yes" : "no")); 
    result.append ("</div>");
    
    if (((ReportSettings) settings).getPageMode () == 0)
    {
      result.append ("<div>");
      result.append (indentationUnit);    
      result.append ("<b>");
      result.append (Messages.getString(Application.GetResourceBundle(), "show.legend") + " " + 
                     Messages.getString(Application.GetResourceBundle(), "show.legend.each.page")  + ": ");
      result.append ("</b>");
      result.append (Messages.getString(Application.GetResourceBundle(), settings.isShowLegendOnEachPage () ? "yes" : "no"));
      result.append ("</div>");
    }
    return result.toString ();
  }
  
  /**
   * One div with the coloured-report flag as a localized yes/no.
   */
  private static String reportColorHtml (RecipientSource settings, String indentationUnit)
  {
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");
    result.append (indentationUnit);

    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "pref.tab.reportcolor") + ": ");
    result.append ("</b>");

    result.append (Messages.getString(Application.GetResourceBundle(), settings.isColoredReport () ? "yes" : "no")); 
    result.append ("</div>");
    return result.toString ();
  }

  /**
   * One div telling whether reports are produced when there are no results.
   */
  private static String noResultsHtml (RecipientSource settings, String indentationUnit)
  {
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "custom.report.nores") + ": ");
    result.append ("</b>");
    result.append (Messages.getString(Application.GetResourceBundle(), settings.isShowNoResults () ? "yes" : "no"));
    result.append ("</div>");
    return result.toString ();
  }
  
  /**
   * The visibility and one-table lines are always written; the page-break line is added only for
   * page modes 0 and 1.
   */
  private static String visibilityHtml (RecipientSource settings, String indentationUnit)
  {
    StringBuffer result = new StringBuffer ();
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "insert.visibility") + ": ");
    result.append ("</b>");
    result.append (Messages.getString(Application.GetResourceBundle(), 
      ((ReportSettings) settings).isInsertVisibility () ? "yes" : "no")); 
    result.append ("</div>");
    
    result.append ("<div>");
    result.append (indentationUnit);
    result.append ("<b>");
    result.append (Messages.getString(Application.GetResourceBundle(), "overview.one.table") + ": ");
    result.append ("</b>");
    result.append (Messages.getString (Application.GetResourceBundle(), 
      ((ReportSettings) settings).isOverviewOneTable () ? "yes" : "no")); 
    result.append ("</div>");
    
    int pageOutputMode = ((ReportSettings) settings).getPageMode ();
    if (pageOutputMode == 0 || 
        pageOutputMode == 1)
    {
      result.append ("<div>");
      result.append (indentationUnit);
      result.append ("<b>");
      result.append (Messages.getString(Application.GetResourceBundle(), "overview.page.break") + ": ");
      result.append ("</b>");
      result.append (Messages.getString (Application.GetResourceBundle(), 
        ((ReportSettings) settings).isOverviewPageBreak () ? "yes" : "no")); 
      result.append ("</div>");
    }
    return result.toString ();
  }
  
  /**
   * Does nothing unless upload is enabled in the settings; otherwise an FtpUploader built for the
   * project does the upload.
   */
  public static void uploadReport (Project project, ReportSettings reportSettings)
  {
    if (!reportSettings.isUploadEnabled ())
      return;
    FtpUploader ftpUploader = new FtpUploader (project, null);
    ftpUploader.upload (reportSettings);
  }
  
  /**
   * True only for a non-null collection and 0 <= index < size; for a size of 3, indexes 0 to 2
   * pass, while 3 and -1 fail.
   */
  public static boolean isValidIndex (Collection c, int index)
  {
    if (c == null)
      return false;
    return (index >= 0 && index < c.size ());
  }
  
  /**
   * Checks run in this order: email flag, scheduled-upload skip, user confirmation, optional
   * template transform in preview mode, and then the Emailer send.
   */
  public static void sendReport (Project project, ReportSettings settings, boolean previewMode)
  {
    if (!settings.isSendEmail ())
    {
      return;
    }
    
    // When upload and scheduled upload are both on, this method returns without sending anything.
    boolean isScheduledEMailReport = 
      settings.isUploadEnabled () && 
      settings.isScheduledUpload ();
    
    if (isScheduledEMailReport)
      return;

    // Confirmation is asked only with the UI shown and outside batch mode; a refusal cancels the
    // send.
    if (Application.ShowUI () &&
       ! Project.isBatchMode () &&
       ! confirmEmail (settings, 
          Messages.getString (resources, "send.report.to.quest")))
      return;
    
    // The transform runs only for a custom template in page mode 2, in preview, when the template
    // has not yet been applied. A failure is logged at INFO level and the email is still sent.
    if (settings.hasCustomTemplate () && settings.getPageMode () == 2 &&
        previewMode && ! settings.isTemplateApplied ())
    {
      try
      {
        transformReport2 (settings);
        // replaceAll treats ".xml" as a regex in which "." matches any character; "report.xml"
        // becomes "reporte.xml", which is deleted when the JVM exits.
        File outPutXmlReport = new File (FileUtil.toAbsolute (new File (settings.getReportPath ())).toString ().replaceAll (".xml", "e.xml"));
        outPutXmlReport.deleteOnExit ();
      }  
      catch (Exception ex)  
      {
        AbstractApplication.log (Level.INFO, ex.getMessage (), ex);
      }
    }    
    Emailer emailer = new Emailer (project.getUserInterface ());
    emailer.sendEmail (settings, project);
  }

  /**
   * With null settings only the empty noDataMessage element is written. Otherwise it holds the
   * message, the escaped filter text and three lists built by toXmlList.
   */
  public static String noDataXml (ReportSettings settings)
  {
    StringBuffer r = new StringBuffer ();
    
    r.append ("\t<noDataMessage>");
    r.append (Application.LINE_SEPARATOR);

    if (settings != null)
    {
      String bundledReportCaption = Messages.getString(resources, "report.nodata");
      r.append ("\t\t<message>");
      // The message is cut just before its last colon, so "No data: x" yields "No data";
      // filterSummary keeps the colon instead.
      if (bundledReportCaption.lastIndexOf (':') != -1)
        r.append (bundledReportCaption.substring (0, bundledReportCaption.lastIndexOf (':')));
      else
        r.append (bundledReportCaption);
      r.append ("</message>");
      r.append (Application.LINE_SEPARATOR);

      r.append ("\t\t<filter>");
      r.append (UrlUtils.escapeXml (settings.getFilterText ()));
      r.append ("</filter>");
      r.append (Application.LINE_SEPARATOR);

      r.append ("\t\t<searchEngines>");
      r.append (Application.LINE_SEPARATOR);
      r.append (toXmlList (settings.getSearchEnginesText (), "se"));
      r.append ("\t\t</searchEngines>");
      r.append (Application.LINE_SEPARATOR);

      r.append ("\t\t<keywords>");
      r.append (Application.LINE_SEPARATOR);
      r.append (toXmlList (settings.getKeywordsText (), "keyword"));
      r.append ("\t\t</keywords>");
      r.append (Application.LINE_SEPARATOR);

      r.append ("\t\t<urls>");
      r.append (Application.LINE_SEPARATOR);
      r.append (toXmlList (settings.getUrlsText (), "url"));
      r.append ("\t\t</urls>");
      r.append (Application.LINE_SEPARATOR);
    }
    r.append ("\t</noDataMessage>");
    return r.toString ();    
  }

  /**
   * Returns true when there is output to show. In chart mode (chart output in page mode 0, 2 or 5)
   * that is true unless the chart is missing or empty and empty charts are set to be skipped.
   * Otherwise it is true only for a non-null, non-empty data list.
   */
  public static boolean isReportEmpty (ReportSettings settings, 
    AbstractList outputData, JFreeChart chart)
  {          
    boolean emptyData = 
      outputData == null || 
      outputData.size () == 0;
    
    boolean chartsOutput = settings.isChartOutput () && 
      (settings.getPageMode () == 2 ||
       settings.getPageMode () == 0 || 
       settings.getPageMode () == 5);
      
    // A null chart counts as empty without calling isChartEmpty.
    boolean emptyChart = chart == null || isChartEmpty (chart);
    
    if (chartsOutput)
      return (emptyChart && ReportColors.isSkipEmptyCharts ()) ? false : true;
    else
      return ! emptyData;
  }

  /**
   * Splits on the exact ", " sequence and writes one escaped element per piece; "a, b" gives two
   * elements, while an empty string gives one empty element because split returns a single empty
   * piece.
   */
  private static String toXmlList (String valueList, String valueTag)
  {    
    StringBuffer r = new StringBuffer ();
    
    String [] values = valueList.split (", ");
    for (int i = 0; i < values.length; i++)
    {
      r.append ("\t\t\t");
      r.append ("<");
      r.append (valueTag);
      r.append (">");
      r.append (UrlUtils.escapeXml (values [i]));
      r.append ("</");
      r.append (valueTag);
      r.append (">");
      r.append (Application.LINE_SEPARATOR);
    }
    return r.toString ();
  }
  
  /**
   * Returns true without a dialog for a null message or settings, a hidden UI, batch mode, or
   * confirmation turned off. Otherwise only the YES button (value 0) returns true; NO or closing
   * the dialog returns false.
   */
  public static boolean confirmEmail (ReportSettings settings, String message)
  {
    if (message == null || settings == null)
      return true;
    
    if(!Application.ShowUI () || Project.isBatchMode () || !settings.isConfirmEmail ())
      return true;
    
    int choice = JOptionPane.showConfirmDialog (UserInterface.getMainFrame (), 
      message, 
      Messages.getString(resources, "addressbook.email"), JOptionPane.YES_NO_OPTION); 
    return choice == 0;
  }
  
  /**
   * Wraps the plain-text summary from noDataText in newlines, sets it in the black body font with
   * a leading of 14, and aligns it left.
   */
  public static Paragraph noDataParagraph (ReportSettings settings) throws Exception
  {
    String noDataText = ReportUtils.noDataText (settings);
    Font textFont = ReportUtils.createFont (ReportColors.getBodyFont (), Font.NORMAL, Color.BLACK); 
    Chunk textChunk = new Chunk ("\n" + noDataText + "\n", textFont);
    
    Paragraph result = new Paragraph (14, textChunk);
    result.setAlignment (Paragraph.ALIGN_LEFT);
    return result;
  }
  
  /**
   * Plain-text form of filterSummary, using the platform line separator and a tab-dash prefix for
   * each item.
   */
  public static String noDataText (ReportSettings settings)
  {
    String filterPrefix = "\t- ";
    String newLine = Application.LINE_SEPARATOR;
    return filterSummary (settings, newLine, filterPrefix, false);
  }
  
  /**
   * Null settings give an empty string. htmlMode only adds <B> tags around the labels; the line
   * break and item prefix come from the caller.
   */
  public static String filterSummary (ReportSettings settings, String newLine, String filterPrefix, boolean htmlMode)
  {
    StringBuffer r = new StringBuffer ();
    String noDataMessage = null;
    
    if (settings != null)
    {
      noDataMessage = Messages.getString (resources, "report.nodata");
      
      // The message is kept through its last colon, so "No data: x" becomes "No data:".
      if (noDataMessage.lastIndexOf (':') != -1)
        noDataMessage = noDataMessage.substring (0, noDataMessage.lastIndexOf (':') + 1);
        
      r.append (noDataMessage);
      r.append (newLine);
      
      if (! htmlMode)
        r.append (Messages.getString (resources, "filter.label"));
      else
      {
        r.append ("<B>");
        r.append (Messages.getString (resources, "filter.label"));
        r.append ("</B>");
      }
      r.append (" ");
      r.append (settings.getFilterText ());
      
      r.append (newLine);
      
      if (! htmlMode)
      {
        r.append (Messages.getString (resources, "se.title"));  
        r.append (": ");
      }
      else
      {
        r.append ("<B>");
        r.append (Messages.getString (resources, "se.title"));  
        r.append (": ");
        r.append ("</B>");
      }
      r.append (newLine);
      // Each search engine is written on its own prefixed line.
      r.append (wrapItems (settings.getSearchEnginesText(), ", ", newLine, filterPrefix));
      
      // wrapItems already ends with a line break, so this extra break leaves a blank line before
      // the next section.
      r.append (newLine);
      
      if (! htmlMode)
      {
        r.append (Messages.getString (resources, "query.title"));
        r.append (": ");
      }
      else
      {
        r.append ("<B>");
        r.append (Messages.getString (resources, "query.title"));
        r.append (": ");
        r.append ("</B>");
      }
      r.append (newLine);
      r.append (wrapItems (settings.getKeywordsText(), ", ", newLine, filterPrefix));
      
      r.append (newLine);
      
      if (! htmlMode)
      {
        r.append (Messages.getString (resources, "url.title"));
        r.append (": ");
      }
      else
      {
        r.append ("<B>");
        r.append (Messages.getString (resources, "url.title"));
        r.append (": ");
        r.append ("</B>");
      }
      r.append (newLine);
      r.append (wrapItems (settings.getUrlsText(), ", ", newLine, filterPrefix));
    }
    return r.toString (); 
  }
  
  /**
   * split treats the separator as a regex; ", " contains no special characters, so it splits
   * literally. Every piece, including the last, is followed by newLine.
   */
  private static String wrapItems (String items, String separator, String newLine, String filterPrefix)
  {
    String [] values = items.split (separator);
    StringBuffer result = new StringBuffer ();
    for (int i = 0; i < values.length; i++)
    {
      result.append (filterPrefix);
      result.append (values [i]);
      result.append (newLine);
    }
    return result.toString ();
  }
  
  /**
   * Converts a zero-based rank to a one-based label, so 0 becomes "1"; any negative rank gives an
   * empty label.
   */
  public static String rankLabel (int rank)
  {
    if (rank < 0)
      return "";
    return Integer.toString (rank + 1);
  }
  
  /**
   * False in two cases: report type 2 with chart output, or any other report type with the legend
   * off. Every other combination gives true.
   */
  private static boolean isFilterAllowed (ReportSettings settings)
  {
    boolean result = true;
    boolean reportWithoutChart = settings.getReportType () != 2 &&
                                 ! settings.isShowLegend ();
                                 
    boolean reportWithChart = settings.isChartOutput () && settings.getReportType () == 2;
    if (reportWithoutChart || reportWithChart)
      result = false;
      
    return result;
  }
  
  /**
   * Copies styles.css from the transforms folder next to the report and transforms the XML report,
   * whose path is the report path with ".html" replaced by "e.xml", into the output path. The
   * copied stylesheet and the output file are both marked for deletion when the JVM exits.
   */
  public static void transformReport2 (ReportSettings reportSettings) throws TransformerException, IOException  
  {  
    File stylesFile = new File (ReportUtils.getStylesCssPath ());
    FileUtil.copyFile (new File (ReportUtils.getTransformsFolder () + "styles.css"), stylesFile);
    stylesFile.deleteOnExit ();
    
    String inputXmlReport = FileUtil.toAbsolute (new File (reportSettings.getReportPath ())).toString ().replaceAll (".html", "e.xml"); 
    String outputHtmlReport = reportSettings.getOutputPath ();
    
    // TransformerFactory.newInstance reads this system property, so it must be set before that
    // call for the application's factory class to be used to compile the template.
    System.setProperty ("javax.xml.transform.TransformerFactory", 
      AbstractApplication.TRANSFORMER_FACTORY_CLASS);
      
    TransformerFactory tFactory = TransformerFactory.newInstance ();
    
    File transformFile = new File (reportSettings.getTemplatePath ());
        
    Transformer transform = 
      tFactory.newTransformer (new StreamSource (transformFile.toURI().toString()));  

    // The property is JVM-wide, so every later newInstance call anywhere in the process gets the
    // JDK's internal XSLTC factory.
    System.setProperty ("javax.xml.transform.TransformerFactory", 
      "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
          
    // The stream is closed in the finally block, so the output file handle is released even when
    // the transform throws.
    FileOutputStream outputStream = new FileOutputStream (outputHtmlReport);
    try
    {
      transform.transform (new StreamSource (inputXmlReport), 
                           new StreamResult (outputStream)); 
    }
    finally
    {
      outputStream.close ();
    }
    
    File tempFile = new File (outputHtmlReport);
    
    // The generated HTML exists only until the JVM exits.
    tempFile.deleteOnExit ();
  }   
}
