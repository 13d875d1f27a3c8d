/*
 * Exports stored top sites, one day at a time, to delimited text or XML. The generator makes one
 * DaySection per day. Each section's prepare calls writeDay, which loads the engine, keyword and
 * URL combinations from storage on its first call, fetches that day's rows and hands them to the
 * ExportWriter. The writer turns each site into one line or row element, with AddHeader writing
 * the column titles and AddFooter closing XML output. The combinations and the firstRun flag are
 * shared by all days of a run, and writeContent checks firstRun before sending, exporting and
 * running the template's command.
 */
package com.evdevel.awebrank.reports.export2;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesExportCellData;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Top sites data export (Enterprise): for each day of the report's range, one line per top site
 * stored for the selected search engines and keywords, with the columns the template selects, as
 * delimited text or XML.
 */
public class TopSitesExportReport extends AbstractReportGenerator
{
  private static final ResourceBundle bundle = Application.getResourceBundle();

  /**
   * Column ids index COLUMN_HEADERS and are the values held in the template's selected column
   * list; ExportWriter.value maps each id to a site field.
   */
  public static final int COLUMN_DATE = 0;
  public static final int COLUMN_SEARCH_ENGINE = 1;
  public static final int COLUMN_KEYWORDS = 2;
  public static final int COLUMN_URL = 3;
  public static final int COLUMN_POSITION = 4;
  public static final int COLUMN_PAGE_RANK = 5;
  public static final int COLUMN_ALEXA_RANK = 6;
  public static final int COLUMN_MOZ_RANK = 7;
  public static final int COLUMN_DOMAIN_MOZ_RANK = 8;

  /** Column titles, by column id. */
  public static final String[] COLUMN_HEADERS = {
      LocalizedStrings.getString(bundle, "date"),
      LocalizedStrings.getString(bundle, "cr.se"),
      LocalizedStrings.getString(bundle, "keywords.modify.lbl"),
      LocalizedStrings.getString(bundle, "cr.url"),
      LocalizedStrings.getString(bundle, "cr.pos"),
      LocalizedStrings.getString(bundle, "page.rank"),
      LocalizedStrings.getString(bundle, "alexarank"),
      LocalizedStrings.getString(bundle, "mozRank"),
      LocalizedStrings.getString(bundle, "Domain mozRank") };

  /**
   * The site ranks are the extra columns a template may leave out; date, engine, keyword, URL
   * and position are always exported.
   */
  public static boolean isExtraColumn(int column)
  {
    // Example: id 6 (Alexa rank) counts as extra, id 4 (position) does not.
    return column >= COLUMN_PAGE_RANK && column <= COLUMN_DOMAIN_MOZ_RANK;
  }

  /**
   * Null when the output kind is neither 3 nor 5, or when opening the output file failed.
   */
  private final IReportWriter reportWriter;
  /** Stored top site combinations of the selected engines and keywords, read once. */
  private SEKeywordURLResultSet combinations;
  /** True until some day wrote rows. */
  private boolean firstRun = true;

  public TopSitesExportReport(AbstractProject project, AbstractReportTemplate settings, boolean auto)
      throws IOException, DocumentException
  {
    super(project, settings, auto);
    // The writer is built in the constructor so the output file is open before any day section
    // runs; on failure createWriter has already logged and completed generation.
    reportWriter = createWriter();
  }

  /** Kind 3 writes delimited text, kind 5 XML; other kinds have no writer. */
  private IReportWriter createWriter()
  {
    // The template's extension code picks the format, and code 5 also switches the writer to XML.
    int kind = getSettings().getExtension();
    if (kind != 3 && kind != 5)
      return null;
    try
    {
      return new ExportWriter(kind == 5);
    }
    catch (Exception e)
    {
      // An error opening the file is logged with the output path and ends generation instead of
      // propagating, so construction still finishes with a null writer.
      AbstractApplication.log(Level.SEVERE,
          LocalizedStrings.getString(bundle, "report.error") + " " + getReportSettings().getOutputFilePath(), e);
      completeGeneration();
      return null;
    }
  }

  @Override
  public String getReportName()
  {
    return LocalizedStrings.getString(bundle, "report.top.sites");
  }

  @Override
  public IReportWriter getReportWriter()
  {
    return reportWriter;
  }

  /** One section per day of the range. */
  @Override
  public ReportSection createRecordSection(Object day, Object unused)
  {
    // The first argument is one day of the range; the second is ignored.
    return new DaySection(this, (JulianDay) day);
  }

  @Override
  public ReportSection createTable(Object first, Object second)
  {
    // This export uses only per-day record sections, so this and the other section factories
    // return null.
    return null;
  }

  @Override
  public ReportSection createCrossTab(Object row, Object column, Object value, Object value2)
  {
    return null;
  }

  @Override
  public ReportSection createGroupSection(Object value, Collection rows)
  {
    return null;
  }

  @Override
  public ReportSection createListSection(Object value, Object value2, Collection rows)
  {
    return null;
  }

  @Override
  public ReportSection createMatrix(Collection rows, Collection columns)
  {
    return null;
  }

  @Override
  public ReportSection createFilteredSection(Collection rows, Object value)
  {
    return null;
  }

  @Override
  public ReportSection buildReport()
  {
    return null;
  }

  @Override
  public boolean needsSummaryStep()
  {
    // There is no summary or final step: output is written as each day's section prepares.
    return false;
  }

  @Override
  public boolean hasFinalStep()
  {
    return false;
  }

  @Override
  public void initialize()
  {
    // Clearing the combinations makes the first writeDay of this run read them again from storage.
    combinations = null;
    if (getSettings().isZip())
      ReportUtils.zipOutput(getSettings());
  }

  /** Sends or exports the file, unless no day wrote rows and empty reports are not sent. */
  @Override
  public void writeContent()
  {
    // If firstRun is still true, no day returned rows, and the report is skipped unless the
    // preferences ask for empty reports to be sent.
    if (firstRun && !ReportPreferencesPanel.isSendEmptyReports())
      return;
    Project project = (Project) getProject();
    ReportTemplate report = getSettings();
    // The report is sent, then exported, and only after that is the optional post command run.
    ReportUtils.sendReport(project, report, true);
    ReportUtils.exportReport(project, report);
    if (report.isUseCommand())
    {
      try
      {
        ReportUtils.runExternalCommand(report);
      }
      catch (IOException e)
      {
        // A failing command is only logged at INFO level, and the report already sent and exported
        // stays as it is.
        AbstractApplication.log(Level.INFO, "Error on running template post command " + report.getCommand(), e);
      }
    }
  }

  /** Writes the top sites of one day, for every selected engine and keyword. */
  void writeDay(ReportSection section, JulianDay day)
  {
    Project project = (Project) getProject();
    ReportTemplate settings = getSettings();
    if (combinations == null)
    {
      // The combinations depend only on the template's keywords and engines, so they are read on
      // the first day and reused for every later day.
      combinations = project.GetStorage().getTopSitesKeywordIds(settings.getFilteredQueries(), settings.getSelectedSes(),
          null, section);
    }
    // Position filter as {min, max}, taken from the template.
    int[] range = new int[] { settings.getMinPosition(), settings.getMaxPosition() };
    // Ranks are requested only when a selected column needs them: columns {0,3,6} ask for them
    // because 6 is extra, while {0,3,4} do not.
    boolean withRanks = hasExtraColumn(settings.getExportSelectedColumns());
    ArrayList rows = project.GetExportTopSitesReportData(combinations, section, day, range, withRanks, null, null);
    // A day without rows writes nothing and leaves firstRun unchanged.
    if (rows.size() > 0)
    {
      ((ExportWriter) reportWriter).setRowCount(rows, day.GetJulianDay());
      // Records that at least one day wrote output, which writeContent checks.
      firstRun = false;
    }
  }

  private static boolean hasExtraColumn(int[] columns)
  {
    // A null selection counts as having no extra column.
    for (int i = 0; columns != null && i < columns.length; i++)
    {
      if (isExtraColumn(columns[i]))
        return true;
    }
    return false;
  }

  private ReportTemplate getSettings()
  {
    return (ReportTemplate) getReportSettings();
  }

  /** The section of one day. */
  static class DaySection extends ReportSection
  {
    private final JulianDay day;

    DaySection(AbstractReportGenerator generator, JulianDay day)
    {
      super(generator);
      this.day = day;
    }

    @Override
    public String getTitle()
    {
      // A Julian day of -1 gets neither a title nor column titles; any other day shows the
      // progress note key and the day's text.
      return day.GetJulianDay() == -1 ? null : "report.generating.note1";
    }

    @Override
    public String[] getColumnTitles()
    {
      return day.GetJulianDay() == -1 ? null : new String[] { day.toString() };
    }

    /**
     * Runs the export for this day; the query methods below return empty values because writeDay
     * fetches the data itself.
     */
    @Override
    public void prepare()
    {
      ((TopSitesExportReport) report).writeDay(this, day);
    }

    @Override
    public void beforeQuery()
    {
    }

    @Override
    public String getQuery()
    {
      return null;
    }

    @Override
    public String getLogName()
    {
      return "TopSitesExport Report Section";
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

  /** Writes the selected columns as delimited text (a header line, then a line per site) or XML. */
  class ExportWriter extends AbstractReportWriter
  {
    private final boolean xml;
    private final PrintWriter writer;
    /**
     * Selected column ids in output order; each one indexes both COLUMN_HEADERS and value().
     */
    private final int[] columns;
    private final String separator;

    ExportWriter(boolean xml) throws Exception
    {
      this.xml = xml;
      ReportTemplate settings = getSettings();
      File file = prepareOutputFile();
      // XML goes through the report writer, while delimited text uses the CSV encoding and
      // byte-order-mark preferences.
      writer = xml ? ReportUtils.openReportWriter(file, settings)
          : ReportUtils.createWriter(file, ReportPreferencesPanel.getCsvEncoding(), ReportPreferencesPanel.isCsvWithBom());
      if (settings.isZip())
        new File(settings.getOutputFilePath()).deleteOnExit();
      columns = settings.getExportSelectedColumns();
      separator = settings.getCsvSeparator();
    }

    public void AddHeader()
    {
      ReportTemplate settings = getSettings();
      if (xml)
      {
        // XML output gets the prologue, then one header element listing every selected title,
        // escaped.
        writer.println(ReportUtils.buildDataXmlPrologue(settings));
        writer.print("\t<header>");
        for (int i = 0; i < columns.length; i++)
          writer.print("<col>" + TextEscaper.escapeXml(COLUMN_HEADERS[columns[i]]) + "</col>");
        writer.println("</header>");
        return;
      }
      // In text mode every title is quoted for CSV and followed by the separator, the last one
      // included, so with ';' the header line ends in ';'.
      for (int i = 0; i < columns.length; i++)
        writer.print(ReportUtils.quoteForCsv(settings, COLUMN_HEADERS[columns[i]]) + separator);
      writer.println();
    }

    @Override
    public void setRowCount(Collection rows, int day)
    {
      // The day is formatted once and used for every row of this call.
      String date = ReportUtils.formatJulianDay(day);
      for (Iterator it = rows.iterator(); it.hasNext();)
      {
        TopSitesExportCellData site = (TopSitesExportCellData) it.next();
        // Each site becomes one printed line; XML rows start with a tab like the header element.
        StringBuffer line = new StringBuffer(xml ? "\t<row>" : "");
        for (int i = 0; i < columns.length; i++)
        {
          String value = value(columns[i], site, date);
          // In text mode the date column is written unquoted and the other values are quoted, each
          // followed by the separator. Example: columns {0,3} give the date, ';', the quoted URL
          // and a final ';'.
          if (xml)
            line.append("<cell><val>").append(TextEscaper.escapeXml(value)).append("</val></cell>");
          else
            line.append(columns[i] == COLUMN_DATE ? value : ReportUtils.quoteForCsv(getSettings(), value)).append(separator);
        }
        if (xml)
          line.append("</row>");
        writer.println(line.toString());
      }
    }

    private String value(int column, TopSitesExportCellData site, String date)
    {
      // An unknown column id yields an empty value rather than an error.
      switch (column)
      {
      case COLUMN_DATE:
        return date;
      case COLUMN_SEARCH_ENGINE:
        return site.GetSeName();
      case COLUMN_KEYWORDS:
        return site.GetQueryName();
      case COLUMN_URL:
        return site.GetURL();
      case COLUMN_POSITION:
        // Position and the four ranks go through ReportUtils formatting; engine, keyword and URL
        // are written as the site returns them.
        return ReportUtils.formatIndex(site.GetPosition());
      case COLUMN_PAGE_RANK:
        return ReportUtils.formatPageRank(site.GetGooglePageRank());
      case COLUMN_ALEXA_RANK:
        return ReportUtils.formatPageRank(site.GetAlexaPageRank());
      case COLUMN_MOZ_RANK:
        return ReportUtils.formatPageRank(site.GetMozPageRank());
      case COLUMN_DOMAIN_MOZ_RANK:
        return ReportUtils.formatPageRank(site.GetDomainMozRank());
      default:
        return "";
      }
    }

    /**
     * An export with no rows adds no message.
     */
    public void AddNoDataMessage()
    {
    }

    public void AddFooter()
    {
      // Only XML needs a closing element; text output ends with the last row line.
      if (xml)
        writer.print("</data>");
    }

    public void Close()
    {
      // Releases the output file; nothing can be written through this writer afterwards.
      writer.close();
    }
  }
}
