package com.evdevel.awebrank.reports.rank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Drives a day-by-day rank export: each section fills one day's rows through the current text or
 * XML writer, keeping the previous day's data for position comparisons.
 */
public class ExportRankReport extends AbstractReportGenerator
{

  public ExportRankReport(AbstractProject table, AbstractReportTemplate settings, boolean auto)
      throws IOException, DocumentException
  {
    super(table, settings, auto);
    // The per-day cache is only built when a previous-position column is shown or the report is a
    // list type; otherwise rankCache stays null and no previous-day data is kept.
    boolean createTable = (needsPosition() || ReportUtils.isListReportType(getRankReportSettings())) ? true
        : false;
    if (createTable)
    {
      // Keys on three levels, matching the search engine and keyword pair plus the URL id used in
      // fillReportData.
      rankCache = new HashtableResultSet(new int[] { 0, 1, 2 }, true, false);
    }
    else
    {
      rankCache = null;
    }               
    // Stays true until some day writes rows; confirmProceed uses it to skip empty reports.
    firstRun = true;
  }

  @Override
  public String getReportName()
  {
    return LocalizedStrings.getString(bundle, "report.export.rank");
  }

  @Override
  public boolean needsSummaryStep()
  {
    return false;
  }

  @Override
  public ReportSection buildReport()
  {
    return null;
  }

  @Override
  public boolean hasFinalStep()
  {
    return false;
  }

  @Override
  public ReportSection createTable(Object startDate, Object endDate)
  {
    return null;
  }

  @Override
  public ReportSection createRecordSection(Object tName, Object day)
  {
    return new ExportRankSection(this, (JulianDay) tName);
  }

  @Override
  public ReportSection createCrossTab(Object rowField, Object colField, Object info,
      Object tName)
  {
    return null;
  }

  @Override
  public ReportSection createGroupSection(Object string, Collection jVector)
  {
    return null;
  }

  @Override
  public ReportSection createListSection(Object start, Object end, Collection tablesList)
  {
    return null;
  }

  @Override
  public ReportSection createMatrix(Collection collection, Collection jVector)
  {
    return null;
  }

  @Override
  public ReportSection createFilteredSection(Collection collection, Object o)
  {
    return null;
  }

  @Override
  public IReportWriter getReportWriter()
  {
    return reportWriter;
  }

  @Override
  public void initialize()
  {
    keywordUrlResults = null;
    /** Clear cached results */
    ((Project) getProject()).ResetBestPositionCache();
    /* if the output is to be zipped, zip the directory */
    ReportTemplate settings = (ReportTemplate) getReportSettings();
    if (settings.isZip())
    {
      // Zipping runs at initialize time, before writeContent sends or exports the report.
      ReportUtils.zipOutput(settings);
    }
  }

  /**
   * Generate content to output file.
   */
  @Override
  public void writeContent()
  {
    ReportTemplate report = getRankReportSettings();

    // Nothing is sent, exported or run when no rows were written and empty reports are not
    // allowed.
    if (!confirmProceed())
    {
      return;
    }

    Project table = (Project) getProject();
    ReportUtils.sendReport(table, report, true);
    ReportUtils.exportReport(table, report);

    // The post command runs only when it is turned on; a failure is logged and does not stop
    // the export.
    if (report.isUseCommand())
    {
      try
      {
        ReportUtils.runExternalCommand(report);
      }
      catch (IOException e)
      {
        AbstractApplication.log(Level.INFO, "Error on running template post command "
            + report.getCommand(), e);
      }
    }
  }

  /**
   * Fetch the data specific to this report for the given day and passes it to
   * the report writer.
   * 
   * @param section
   * @param day
   */
  void fillReportData(ReportSection section, JulianDay day)
  {
    Project table = (Project) getProject();
    ReportTemplate settings = (ReportTemplate) getReportSettings();
    // Positions outside [min, max] from the settings are excluded from the fetched data.
    int[] range = new int[2];
    range[0] = settings.getMinPosition();
    range[1] = settings.getMaxPosition();
    HashtableResultSet result = table.GetExportRankReportRankData(keywordUrlResults, section,
        day, range, rankCache, showBest, showPageRank, settings.getSelectedSes(), settings
            .getFilteredQueries(), settings.getSelectedPages());
    // Rows are looked up by the day number; a day with no entry writes nothing and leaves the
    // cache unchanged.
    Collection querySet = result.GetValues(Integer.valueOf(day.GetJulianDay()));
    if (querySet == null)
    {
      return;
    }
    ArrayList rankData = null;
    if (querySet instanceof ArrayList)
    {
      rankData = (ArrayList) querySet;
    }
    else
    {
      // Non-list collections are copied so filtering gets an ArrayList.
      rankData = new ArrayList(querySet);
    }
    rankData = filterRankList((Project) getProject(), settings, rankData);
    if (rankData != null)
    {
      AbstractReportWriter ereport = (AbstractReportWriter) getReportWriter();
      ereport.setRowCount(rankData, day.GetJulianDay());
      // Set only when the filtered list is non-null, even if it is empty.
      firstRun = false;
    }
    /** Keep this day's data in the cache for the next day */
    if (rankCache != null)
    {
      // The cache is replaced, not merged, so it holds exactly this day's unfiltered rows for the
      // next day.
      rankCache.CleanupAll();
      for (Iterator it1 = querySet.iterator(); it1.hasNext();)
      {
        RankData current = (RankData) it1.next();

        Project.SEKey seIdKey = new Project.SEKey(current.GetSEId(), current
            .GetKeyId());
        Integer urlId = Integer.valueOf(current.GetURLID());
        rankCache.PutKeyValue(seIdKey, urlId, current);
      }
    }
    Application.CallGCIfNecessary();
  }

  /**
   * Method to filter the rank data with the report's filter.
   * 
   * @param table -
   *          the <code>Project</code> object.
   * @param report -
   *          the <code>ReportTemplate</code> object.
   * @param data -
   *          the <code>ArrayList</code> with rank data.
   * @return filtered ArrayList
   */
  private ArrayList filterRankList(Project table, ReportTemplate report, ArrayList data)
  {
    if (data == null || report == null || table == null)
    {
      return null;
    }
    return (ArrayList) ReportUtils.filterList(report.getFilterObject(), data, table, true);
  }

  /**
   * @param day
   * @return ColumnText, cached or just generated for the first time
   */
  String getColumnText(int day)
  {
    // The cache is static, so date texts are shared by all reports until a writer clears it.
    if (columnTextCache == null)
    {
      columnTextCache = new HashMap();
    }
    Integer dayVal = (Integer) day;
    String result = (String) columnTextCache.get(dayVal);
    if (result == null)
    {
      result = ReportUtils.formatJulianDay(day);
      columnTextCache.put(dayVal, result);
    }
    return result;
  }

  /**
   * Clears cached data
   */
  void clearColumnTextCache()
  {
    columnTextCache = null;
  }

  void loadResults(ReportSection section)
  {
    /**
     * Cached data, load it only once
     */
    if (keywordUrlResults != null)
    {
      return;
    }
    ReportTemplate report = getRankReportSettings();
    AbstractList keywords = report.getFilteredQueries();
    AbstractList engines = report.getSelectedSes();
    AbstractList pages = report.getSelectedPages();
    keywordUrlResults = ((Project) getProject()).GetStorage().getSEURLKeywordIdsByCollections(engines, pages, keywords, section);
  }

  /**
   * Do not generate report if nothing to report on.
   * 
   * @return true only if there is no firstRun or if there is firstRun flag and
   *         "send empty reports(force report)" is selected.
   */
  private boolean confirmProceed()
  {
    // check if need to confirm...
    if (firstRun && !ReportPreferencesPanel.isSendEmptyReports())
    {
      // The condition is always false, so when the flag check applies the method returns false
      // without asking.
      if (Application.ShowUI() && false)
      {
        // pop up dialog with yes/no options
        int selected = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
            "message");
        if (selected != JOptionPane.YES_OPTION)
        {
          return false; // no report at the end
        }
      }
      else
      {
        return false; // no report at the end
      }
    }
    return true;
  }

  /**
   * Determine PageRank columns
   * 
   * @return true if a page rank column is part of the report
   */
  private boolean needsPageRank()
  {
    return (hasColumn(COLUMN_PAGE_RANK) || hasColumn(COLUMN_ALEXA_RANK));
  }

  /**
   * Determine Best columns
   */
  private boolean needsBest()
  {
    return hasColumn(COLUMN_BEST);
  }

  /**
   * Determine Position columns
   */
  private boolean needsPosition()
  {
    return hasColumn(COLUMN_PREV_POSITION);
  }

  /**
   * Determine column kind
   */
  public static boolean isRankColumn(int index)
  {
    // True for page rank, Alexa, previous position, changes, best and page; false for date,
    // engine, keywords, URL and current position.
    return (index < COLUMN_DATE || index > COLUMN_URL)
        && (index != COLUMN_POSITION);
  }

  /**
   * Find if column column is part of the report
   */
  private boolean hasColumn(int columnIndex)
  {
    ReportTemplate fileReport = getRankReportSettings();
    int[] cols = fileReport.getExportSelectedColumns();
    for (int i = 0; i < cols.length; i++)
    {
      if (cols[i] == columnIndex)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return settings as ReportTemplate
   */
  private ReportTemplate getRankReportSettings()
  {
    return (ReportTemplate) getReportSettings();
  }

  public IReportWriter createWriter() throws IOException, DocumentException
  {
    try
    {
      // Only kind 3 (delimited text) and 5 (XML) have writers; any other kind yields null.
      int type = getRankReportSettings().getExtension();

      switch (type)
      {
        // delimited text writer
        case 3:
          // Each writer is created once per report and reused on later calls.
          return (textWriter == null) ? (textWriter = new TextRankWriter(this))
              : textWriter; 
        // xml writer
        case 5:
          return (xmlWriter == null) ? (xmlWriter = new XmlRankWriter(this))
              : xmlWriter;
        default:
          return null;
      }
    }
    catch (ReportUtils.ColumnWidthException e)
    {
      AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle,
          "text.column.error"));
      // Setup failures end generation and return null instead of propagating.
      completeGeneration();
      return null;
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle,
          "report.error")
          + " " + getReportSettings().getOutputFilePath(), e);
      completeGeneration();
      return null;
    }
  }

  /** Writers */
  private IReportWriter reportWriter = createWriter(); // stores the current writer.

  private TextRankWriter textWriter; // delimited text

  private XmlRankWriter xmlWriter; // Xml

  /** Data options */
  private boolean showBest = needsBest();

  private boolean showPageRank = needsPageRank();

  private SEKeywordURLResultSet keywordUrlResults;

  /** RankData cache */
  private HashtableResultSet rankCache;

  /** State */
  private boolean firstRun; // true until rows have been written

  /** Bundles the localization properties file */
  private static final ResourceBundle bundle = Application.getResourceBundle();

  /** Column indexes */
  public static final int COLUMN_DATE = 0;

  public static final int COLUMN_SEARCH_ENGINE = 1;

  public static final int COLUMN_KEYWORDS = 2;

  public static final int COLUMN_URL = 3;

  public static final int COLUMN_PAGE_RANK = 4;

  public static final int COLUMN_ALEXA_RANK = 5;

  public static final int COLUMN_POSITION = 6;

  public static final int COLUMN_PREV_POSITION = 7;

  public static final int COLUMN_CHANGES = 8;

  public static final int COLUMN_BEST = 9;

  public static final int COLUMN_PAGE = 10;

  /** Column titles */
  public static final String[] columnTitles = {
      LocalizedStrings.getString(bundle, "date"),
      LocalizedStrings.getString(bundle, "cr.se"),
      LocalizedStrings.getString(bundle, "keywords.modify.lbl"),
      LocalizedStrings.getString(bundle, "cr.url"),
      LocalizedStrings.getString(bundle, "page.rank"),
      LocalizedStrings.getString(bundle, "alexarank"),
      LocalizedStrings.getString(bundle, "cr.pos"),
      LocalizedStrings.getString(bundle, "cr.lpos"),
      LocalizedStrings.getString(bundle, "cr.changes"),
      LocalizedStrings.getString(bundle, "cr.best"),
      LocalizedStrings.getString(bundle, "cr.pg") };

  static private HashMap columnTextCache;
}
