/*
 * Builds the data for the visibility report and hands it to a writer picked from the template's
 * output extension. The constructor reads the selected column ids and creates the writer once.
 * writeReport then builds the domain rows, or takes the preset reportData, and passes them to the
 * writer's populate together with any chart items stored on the TableData. buildRows gathers
 * overview rank data per URL id into DomainRow objects, filters and sorts them, and for a
 * TableData also builds the VisibilityChart list. initialize may transform a template file first,
 * and writeContent sends and exports the finished report.
 */
package com.evdevel.awebrank.reports.excel;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportBase2;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityChart;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Visibility report; picks the writer for the report's output format
 */
public class VisibilityReport extends ReportBase2 {

  /**
   * Writer slots filled by createReportWriter. It runs once, from the constructor, so only the
   * slot matching the extension is set; extensions 2 and 5 share the xmlWriter slot.
   */
  private ExcelReportWriter excelWriter;

  private TextReportWriter htmlWriter;

  private XmlReportWriter xmlWriter;

  private VisibilityReport2 csvWriter;

  private VisibilityExcelReport textWriter;

  private PdfVisibilityReport defaultWriter;

  public static final int TYPE_DOMAIN = 0;

  public static final int TYPE_PAGE = 1;

  private final static java.util.ResourceBundle messages = Application.getResourceBundle();

  /* whether the report file was transformed */
  private boolean transformed;

  /**
   * Selected column ids, read from the template in the constructor; XmlReportWriter reads them
   * back through getColumnIndexes to pick labels and rank values.
   */
  private int[] columnIndexes;

  /**
   * The writer chosen by createReportWriter; it stays null when that method caught an error or met
   * an extension it does not map.
   */
  private com.evdevel.reports.IReportWriter reportWriter;

  /**
   * Rows handed to the writer by the last writeReport call; null before that call, or when
   * buildRows gathered no rank data.
   */
  private AbstractList rows;

  /**
   * Column ids are read before the writer is created. An IOException from writer creation leaves
   * the constructor; other errors are logged there and leave reportWriter null.
   */
  public VisibilityReport(final AbstractProject project, final AbstractReportTemplate report, final boolean hasOverride)
      throws IOException {
    super(project, report, hasOverride);
    columnIndexes = ((ReportTemplate) report).getSelectedColumns();
    reportWriter = createReportWriter();
  }

  public AbstractList getRows() {
    return rows;
  }

  public int[] getColumnIndexes() {
    return columnIndexes;
  }

  @Override
  public String getReportName() {
    return LocalizedStrings.getString(messages, "report.visibility");
  }

  @Override
  public boolean needsSummaryStep() {
    return false;
  }

  @Override
  public ReportSection buildReport() {
    return null;
  }

  @Override
  public boolean hasFinalStep() {
    return false;
  }

  @Override
  public ReportSection createTable(Object id, Object params) {
    return null;
  }

  /**
   * Of the section factories here, this is the only one that returns a section; it wraps this
   * report in a TableData.
   */
  @Override
  public ReportSection createRecordSection(Object id, Object params) {
    return new TableData(this);
  }

  @Override
  public ReportSection createCrossTab(Object id, Object params, Object xaxis, Object yaxis) {
    return null;
  }

  @Override
  public ReportSection createGroupSection(Object id, Collection args) {
    return null;
  }

  @Override
  public ReportSection createListSection(Object id, Object groups, Collection args) {
    return null;
  }

  @Override
  public ReportSection createMatrix(Collection dataList, Collection args) {
    return null;
  }

  @Override
  public ReportSection createFilteredSection(Collection args, Object parentSection) {
    return null;
  }

  /**
   * Builds the sorted and filtered domain rows and, for a TableData, its charts
   */
  public static ArrayList buildRows(Project project, ReportTemplate settings, DatabaseAccess db) {
    // With no project or settings, returns null before touching the database; writeReport then
    // writes only if the TableData already holds chart items.
    if (project == null || settings == null) {
      return null;
    }
    Collection ses = settings.getSelectedSes();
    Collection queries = settings.getFilteredQueries();
    Collection pages;
    Collection dataCollection = settings.getDataCollection();
    // With a data collection set, pages is a new list holding its entries, and the query uses
    // those pages; otherwise the template's selected pages are used.
    if (dataCollection != null) {
      pages = new ArrayList();
      pages.addAll(dataCollection);
    } else {
      pages = settings.getSelectedPages();
    }

    // Rank data is skipped only for a TableData with hidden data and extension 0, 2 or 5; rows
    // then stays null and only charts can be prepared.
    boolean rankData = true;
    // check if should get rank data
    if (db instanceof TableData) {
      if (settings.isHideDataEnabled()
          && (settings.getExtension() == 2 || settings.getExtension() == 0 || settings.getExtension() == 5)) {
        rankData = false;
      }
    }
    ArrayList rows = null;
    if (rankData) {
      // to retrieve visibility data, a DomainRow object will be created
      HashMap rawData;
      // -1 is passed as the previous day when comparison is off; otherwise the template's
      // previous-day reference is passed, and each row is built with both day ids.
      int prevDayId = settings.isComparisonEnabled() ? settings.getPrevDayRef() : -1;
      rawData = project.GetOverviewReportRankData(db, queries, ses, pages, settings.getDateId(), prevDayId, true);
      // create domain rows from raw data
      HashMap domainRows = new HashMap();
      int maxPriority = project.GetMaximumPriority(db);
      int searchDepth = project.GetProjectSearchDepth(true);
      // Entries are keyed by engine, keyword, URL and day. Keys that are not day entries are
      // skipped, and the rest are merged into one DomainRow per URL id. Example: three day entries
      // for URL 7 from two engines give a single row for 7 that records all three.
      if (rawData != null) {
        for (Iterator itr = rawData.entrySet().iterator(); itr.hasNext();) {
          Map.Entry entry = (Map.Entry) itr.next();
          ProjectStorage.SEKeywordUrlDay suk = (ProjectStorage.SEKeywordUrlDay) entry.getKey();
          if (!suk.isDay) {
            continue;
          }
          OverviewRankData rd = (OverviewRankData) entry.getValue();
          Integer urlId = suk.urlId;
          DomainPage page = project.GetStorage().getDomainPages(db).GetPageForId(urlId);
          DomainRow domainRow = (DomainRow) domainRows.get(urlId);
          // The first entry for a URL creates its row, using the maximum priority and search depth
          // looked up once before the loop.
          if (domainRow == null) {
            domainRow = new DomainRow(settings.getDateId(), prevDayId, db);
            domainRow.setMaxPriority(maxPriority);
            domainRow.setMaxPosition(searchDepth);
            domainRow.setDomainPage(page);
            // The row counts its samples itself (recordOverview), so the engine and keyword
            // counts need not be set.
            domainRows.put(urlId, domainRow);
          }
          domainRow.recordOverview(rd);
        }
      }
      // build the rows collection, applying visibility filter
      rows = new ArrayList();
      // The template's general filter applies only when its type is 5; any other type uses the
      // visibility filter instead.
      int filter = settings.getFilter();
      if (settings.getType() != 5) {
        filter = settings.getVisibilityFilter();
      }
      for (Iterator itr = domainRows.values().iterator(); itr.hasNext();) {
        DomainRow row = (DomainRow) itr.next();
        if (row.passesFilter(filter)) {
          rows.add(row);
        }
      }

      // sort rows for report tables
      if (rows.size() > 0) {
        RankComparator cmp = new RankComparator(project, settings);
        if (settings.getVisibilitySortOrder() != 2) {
          cmp.setDescending(settings.getVisibilitySortOrder() == 0);
        } else {
          cmp.setDomainComparator(ReportUtils.createUrlSettings(project.GetStorage().getPreferences()));
          cmp.setDescending(true);
        }
        Collections.sort(rows, cmp);
      }

    } // rank data

    if (dataCollection != null) {
      pages.removeAll(dataCollection);
    }

    // prepare charts for TableData
    boolean hasCharts = false;
    // Charts need a TableData, charts turned on, and extension 0, 2 or 5. With data shown, at
    // least one row is also needed; with hidden data, charts are built even though no rows exist.
    if (db instanceof TableData) {
      if (settings.isCharts()
          && (settings.getExtension() == 0 || settings.getExtension() == 2 || settings.getExtension() == 5)
          && (settings.isHideDataEnabled()
              || (!settings.isHideDataEnabled() && rows != null && rows.size() != 0))) {
        if (rankData) {
          hasCharts = !(rows == null || rows.size() == 0);
        } else {
          hasCharts = true;
        }
      }
      if (hasCharts) {
        ArrayList chartItems = null;
        // The chart list is stored on the TableData itself, and writeReport later passes it to
        // populate as the items argument.
        chartItems = buildVisibilityItems(settings, db, project);
        ((TableData) db).setRows(chartItems);
      }
    }

    return rows;
  }

  /**
   * Walks the chart order and builds charts for each entry that is enabled, or for all entries
   * when show-all is set. Without per-engine mode it builds one chart with no engine list. With
   * per-engine mode it builds either one combined chart for the selected engines or one chart per
   * selected engine. Charts with an unbounded domain are dropped. Example: order {2,0}, both
   * enabled, separate charts and engines {3,8} give four charts: 2/3, 2/8, 0/3, 0/8.
   */
  private static ArrayList buildVisibilityItems(ReportTemplate settings, DatabaseAccess db, Project project) {
    ArrayList items = new ArrayList();
    int[] chartOrder = settings.getChartOrder();
    boolean[] chartEnabled = settings.getVisibilityEnabledCharts();
    for (int i = 0; i < chartOrder.length; i++) {
      // chartEnabled is indexed by the chart id taken from chartOrder, not by the loop position i.
      if (settings.isShowAllVisibilityCharts() || chartEnabled[chartOrder[i]]) {
        VisibilityChart chart;
        if (!settings.isVisibilityPerSE()) {
          chart = new VisibilityChart(db, settings.getVisibilityColumnId(chartOrder[i]), settings.getSelectedPages(), settings
              .getChartFromDate(), settings.getChartToDate(), settings.getChartMin(), settings.getChartMax(), settings.isLegend(),
              project, null, settings.isCompareRange(), settings.getCompareStart(), settings.getCompareStop());
          if (!chart.isDomainUnbounded()) {
            items.add(chart);
          }
        } else { // combined chart
          if (!settings.isSeparateChartPerSe()) { // only one combined chart
            chart = new VisibilityChart(db, settings.getVisibilityColumnId(chartOrder[i]), settings.getSelectedPages(), settings
                .getChartFromDate(), settings.getChartToDate(), settings.getChartMin(), settings.getChartMax(), settings.isLegend(),
                project, settings.getSelectedSes(), settings.isCompareRange(), settings.getCompareStart(), settings.getCompareStop());
            if (!chart.isDomainUnbounded()) {
              items.add(chart);
            }
          } else { // one combined chart per each Search Engine
            AbstractList seIds = settings.getSelectedSes();
            // With no selected engines, no per-engine chart is built for this chart id, and the
            // loop moves on to the next one.
            if (seIds == null) {
              continue;
            }
            for (Iterator it = seIds.iterator(); it.hasNext();) {
              Integer seId = (Integer) it.next();
              ArrayList one = new ArrayList();
              one.add(seId);
              chart = new VisibilityChart(db, settings.getVisibilityColumnId(chartOrder[i]), settings.getSelectedPages(), settings
                  .getChartFromDate(), settings.getChartToDate(), settings.getChartMin(), settings.getChartMax(), settings
                  .isLegend(), project, one, settings.isCompareRange(), settings.getCompareStart(), settings.getCompareStop());
              if (!chart.isDomainUnbounded()) {
                items.add(chart);
              }
            }
          }
        }
      }
    }
    return items;
  }

  /**
   * Uses the preset reportData when it exists; otherwise it builds rows with tableData as the
   * database access. The writer is called only when there are rows or chart items. Clearing
   * saveWithoutPrompt then keeps XmlReportWriter.AddFooter from adding its no-data message.
   */
  public void writeReport(TableData tableData) {
    if (reportData == null) {
      rows = buildRows((Project) getProject(), getReport(), tableData);
    } else {
      rows = (AbstractList) reportData;
    }
    if ((rows != null && rows.size() > 0) || (tableData != null && tableData.getRows() != null && tableData.getRows().size() > 0)) {
      saveWithoutPrompt = false;
      try {
        ((AbstractReportWriter) getReportWriter()).populate(rows, tableData != null ? tableData.getRows() : null);
      } catch (ReportUtils.ColumnWidthException e) {
        AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "text.column.error"));
        getReportWriter().Close();
        // delete the incorrect file
        (new File(getReport().getOutputFilePath())).delete();
        completeGeneration();
      }
    }
  }

  @Override
  public IReportWriter getReportWriter() {
    return reportWriter;
  }

  /**
   * Only extension 2 with a template file is transformed. transformed stays false when that step
   * throws, and writeContent passes the flag on to sendReport.
   */
  @Override
  public void initialize() {
    transformed = false;
    ReportTemplate reportSettings = (ReportTemplate) getReportSettings();
    if (reportSettings.getExtension() == 2 && reportSettings.isTemplateFileUsed()) {
      try {
        transformed = ReportUtils.generateReportFile(reportSettings);
      } catch (Exception e) {
        AbstractApplication.log(Level.SEVERE, "Transformation error", e);
      }
    }
  }

  @Override
  public void writeContent() {
    // Nothing is sent or exported when confirmEmptyReport returns false; otherwise the report is
    // sent first and exported after.
    if (!confirmEmptyReport()) {
      return;
    }
    final ReportTemplate settings = getReport();
    Project project = (Project) getProject();
    ReportUtils.sendReport(project, settings, transformed);
    ReportUtils.exportReport(project, settings);
  }

  /**
   * Maps the extension to a writer: 0 gives PdfVisibilityReport, 1 VisibilityExcelReport, 2
   * VisibilityReport2 (or XmlReportWriter when a template file is used), 3 ExcelReportWriter, 4
   * TextReportWriter and 5 XmlReportWriter. Any other value returns null. IOException is rethrown
   * to the constructor; a column width error or any other exception is logged, ends generation and
   * returns null.
   */
  private IReportWriter createReportWriter() throws IOException {
    try {
      switch (getReport().getExtension()) {
      case 0:
        if (defaultWriter == null) {
          defaultWriter = new PdfVisibilityReport(this);
        }
        return defaultWriter;
      case 1:
        if (textWriter == null) {
          textWriter = new VisibilityExcelReport(this);
        }
        return textWriter;
      case 2:
        if (!getReport().isTemplateFileUsed()) {
          if (csvWriter == null) {
            csvWriter = new VisibilityReport2(this);
          }
          return csvWriter;
        }
        if (xmlWriter == null) {
          xmlWriter = new XmlReportWriter(this);
        }
        return xmlWriter;
      case 3:
        if (excelWriter == null) {
          excelWriter = new ExcelReportWriter(this);
        }
        return excelWriter;
      case 4:
        if (htmlWriter == null) {
          htmlWriter = new TextReportWriter(this);
        }
        return htmlWriter;
      case 5:
        if (xmlWriter == null) {
          xmlWriter = new XmlReportWriter(this);
        }
        return xmlWriter;
      }
    } catch (final IOException e) {
      throw e;
    } catch (ReportUtils.ColumnWidthException e) {
      AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "text.column.error"));
      completeGeneration();
    } catch (final Exception e) {
      AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "report.error") + " " + getReportSettings().getOutputFilePath(), e);
      completeGeneration();
    }
    return null;
  }

  /**
   * Reuses the table panel's row comparator; the only override supplies the sort column from the
   * template's visibility sort column.
   */
  public static class RankComparator extends VisibilityTableOutputPanel.RowComparator {
    private ReportTemplate settings;

    RankComparator(Project project, ReportTemplate settings) {
      super(project);
      this.settings = settings;
    }

    @Override
    public int getSortColumnId() {
      return settings.getVisibilitySortColumn();
    }
  }
}
