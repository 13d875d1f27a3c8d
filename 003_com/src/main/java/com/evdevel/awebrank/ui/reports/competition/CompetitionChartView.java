/*
 * Builds a report view that shows a competition chart in its header and body and a filter bar in
 * its footer and toolbar. Layout, filtering and configuration are handed to a
 * CompetitionChartPanel controller. The chart loads competition notes from the project only when
 * notes are enabled. getTable saves the view state as a Hashtable of strings, and setTable
 * restores it. If the controller is not yet configured, setTable keeps the state in pendingFilters
 * until applyPendingState runs. The filter panel must exist, by calling getFooterPanel or
 * getToolbarPanel, before onFocusChanged, canClose or a filter-enabled applyState is called,
 * because they use filterPanel and filterComponent.
 */
package com.evdevel.awebrank.ui.reports.competition;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ChartReportPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.charts.TimeRangeSelector;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 *  The Competition Chart panel, containing the Competition Chart report.
 */
public class CompetitionChartView extends AbstractViewPanel
{

  /**
   * Keys of the Hashtable written by getTable and read by applyState; every value stored under
   * them is a String.
   */
  public static final String FILTERS_ENABLED_KEY = "filters enabled";
  public static final String RANGE_COMBO_INDEX_KEY = "range combo index";
  public static final String TIMERANGE_COMBO_INDEX_KEY = "timerange combo index";
  public static final String FILTER_COMPONENT_INDEX_KEY = "filter component index";
  public static final String FILTER_COMPONENT_TEXT_KEY = "filter component text";
  
  /**
   * State received by setTable while the controller was unconfigured; it is kept by reference and
   * cleared once applyPendingState applies it.
   */
  private Hashtable pendingFilters;
  
  Project project;
  private JPanel chartPanel;//The panel with the chart.
  // The latest chart created;
  private ChartReportPanel chart;
  // The controller of this chart view.
  private CompetitionChartPanel controller;
  // An output view manager to store the output views specific for this report type
  private AWRUIOutputViewManager outputManager;

  // the strings for the gui
  private static final ResourceBundle bundle = Application.getResourceBundle();
  private static final String tooltip = LocalizedStrings.getString(CompetitionChartView.bundle, "reports.competition.chart.tooltip");
  /**
   * Range values handed to chart.buildPanel each time the header is built: six decimal strings
   * from one million to one hundred billion, each ten times the one before.
   */
  private ArrayList rangeValues;
  // contains the filterComponent, used for enabling/disabling
  private JPanel filterPanel;
  // filter panels
  private FilterComponent filterComponent;

  /**
   * Constructor of the competition report chart-based view
   * <p>
   * @param aSettings the settings object
   * @param skm the key selection model
   */
  public CompetitionChartView(AbstractSettingsPanel aSettings, TreeSelectionInputPanel skm, UIOutputViewManager aOVM)
  {
    super(aSettings);
    outputManager = (AWRUIOutputViewManager) aOVM;
    // The controller is created before the chart because the chart's processResultSet reads
    // controller.getQueriesById().
    controller = new CompetitionChartPanel(aSettings, this);

    //
    // Create the chart views
    //
    rangeValues = new ArrayList();
    rangeValues.add("1000000"); // million
    rangeValues.add("10000000"); // 10 million
    rangeValues.add("100000000"); // 100 million
    rangeValues.add("1000000000"); // billion
    rangeValues.add("10000000000"); // 10 billion
    rangeValues.add("100000000000"); // 100 billion

    // The project is read before the chart is built because processResultSet uses it;
    // getApplication must return a CompetitionReport, or this cast throws ClassCastException.
    project = (Project) ((CompetitionReport) getApplication()).getProject();

    chart = new ChartReportPanel(aSettings, skm, this)
    {
      public void processResultSet(DatabaseAccess dbaccess)
      {
       // With notes disabled, series is cleared and the database query is skipped entirely.
       if(!AWRChart.isNotesEnabled())
       {
        series=null;
        return;
       }
       // Notes are fetched for the project's selected keys and selected search engine, using the
       // controller's queries-by-id map.
       series=project.GetCompetitionNotes(dbaccess, project.GetSelectedKeys(),controller.getQueriesById(),project.GetSelectedSEID());       
      }
    };

    // The chart is wired to the controller before outputs are registered, and it is added as an
    // input listener so key selection changes reach it.
    controller.setChartReportPanel(chart);
    controller.registerOutputs();
    skm.addInputListener(chart);
    // The chart panel takes its date range from the range panel.
    controller.setDateRangeSource(chart);

  }

  /*
   * (non-Javadoc)
   * @see com.evdevel.ui.AbstractViewPanel#getHeaderPanel()
   */
  public JPanel getHeaderPanel()
  {
    // Each call rebuilds the panel and replaces chartPanel; a null result returns an empty panel
    // but leaves chartPanel null, so getBodyPanel will try to build again.
    chartPanel = chart.buildPanel(rangeValues);
    if(chartPanel != null)
    {
      return chartPanel;
    }
    else
    {
      return new JPanel();
    }
  }

  public JPanel getFooterPanel()
  {
    // Created once and then reused, so the footer and the toolbar return the same panel instance.
    if(filterPanel == null)
    {
      filterPanel = createFilterPanel();
    }
    return filterPanel;
  }

  public JComponent getTitleComponent()
  {
    return controller.getChartPanel();
  }

  public AbstractDatePanel getPageModel()
  {
    return getChart();
  }

  private ChartReportPanel getChart()
  {
    return chart;
  }

  public JPanel getBodyPanel()
  {
    // Reuses the panel already built by getHeaderPanel and builds one only if none exists yet.
    if(chartPanel == null)
      return getHeaderPanel();
    else
      return chartPanel;
  }

  public JPanel getToolbarPanel()
  {
    return getFooterPanel();
  }

  public FilterPane getFilterComponent()
  {
    return filterComponent;
  }

  public String getName()
  {
    // The name returned is an image resource path, not a display title.
    return "com/evdevel/ui/images/chart.png";
  }

  public UIOutputViewManager getOutputViewManager()
  {
    return outputManager;
  }

  public JComponent getMenuComponent()
  {
    return controller.getChartPanel();
  }

  public String getHelpTopic()
  {
    return tooltip;
  }

  public CompletableOutputPanel getActionBar()
  {
    return controller;
  }

  public void onDeactivate()
  {
    controller.restoreLayout();

  }

  /**
   * Unlike refresh, this also queues the chart with the application's actions so its report is
   * recomputed when the view is shown.
   */
  public void refreshOnShow()
  {
    ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputManager);
    Vector reportToRefresh = new Vector();
    reportToRefresh.add(chart);
    getApplication().addActions(reportToRefresh);
  }

  public void refresh()
  {
    ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputManager);
  }

  /*
   * (non-Javadoc)
   * @see com.evdevel.ui.AbstractViewPanel#save()
   */
  public void save()
  {
    controller.saveDividerLocation();
  }

  public boolean isReady()
  {
    // The view is ready only when the output manager is frozen and both the chart and the
    // controller report themselves configured.
    return outputManager.isFrozen() && chart.isConfigured() && controller.isConfigured();
    }

 
  private JPanel createFilterPanel()
  {
    JPanel bottomPanel = new JPanel(new GridBagLayout());
    bottomPanel.setBorder(BorderFactory.createEmptyBorder());
    GridBagConstraints gbc = new GridBagConstraints();

    // The filter component outlives panel rebuilds; only the first call sets it up, with empty
    // text and criterion index 0.
    if(filterComponent == null)
    {
      filterComponent = new FilterComponent(CompetitionChartView.bundle);
      filterComponent.SetCustomTooltip(CompetitionChartView.bundle.getString("filter.by"));
      filterComponent.SetFilterText("");
      filterComponent.SetSelectedIndex(0);
      filterComponent.setBorder(BorderFactory.createEmptyBorder());
    }
    // add the filter component to the panel
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.insets = new Insets(3, 4, 5, 4);
    bottomPanel.add(filterComponent, gbc);

    filterPanel = new JPanel(new BorderLayout());
    filterPanel.add(bottomPanel, BorderLayout.WEST);
    // This call must come after filterPanel is assigned, since onFocusChanged uses it; the panel
    // is shown only when filtering is enabled for the project.
    this.onFocusChanged(outputManager.isFilterEnabledForProject());

    return filterPanel;
  }
  
  public Hashtable getTable()
  {
    Hashtable tableobj = new Hashtable();

    // get the range combo
    RangeCombo rangeCombo = chart.getRangeCombo();
    int rangeComboIndex = rangeCombo.getSelectedIndex();
    // The last combo entry is never saved; it is stored as index 0 instead. For example, with 4
    // items a selected index of 2 is saved as "2" and index 3 as "0".
    if(rangeComboIndex < rangeCombo.getItemCount() - 1)
    {
      tableobj.put(CompetitionChartView.RANGE_COMBO_INDEX_KEY, Integer.toString(rangeComboIndex));
    }
    else
    {
      tableobj.put(CompetitionChartView.RANGE_COMBO_INDEX_KEY, Integer.toString(0));
    }
    // get timerangeselector
    TimeRangeSelector timeRangeSelector = chart.getRangeSelector();
    int timeRangeSelectorIndex = timeRangeSelector.getSelectedIndex();
    // Same rule for the time range selector: its last entry is saved as index 0.
    if(timeRangeSelectorIndex < timeRangeSelector.getItemCount() - 1)
    {
      tableobj.put(CompetitionChartView.TIMERANGE_COMBO_INDEX_KEY, Integer.toString(timeRangeSelectorIndex));
    }
    else
    {
      tableobj.put(CompetitionChartView.TIMERANGE_COMBO_INDEX_KEY, Integer.toString(0));
    }
    // the filter component
    if(outputManager.isFilterSelected())
    {
      // Filter text and criterion index are saved only when a filter is selected; applyState reads
      // them only when this flag is "true".
      tableobj.put(CompetitionChartView.FILTERS_ENABLED_KEY, Boolean.toString(true));
      tableobj.put(CompetitionChartView.FILTER_COMPONENT_TEXT_KEY, filterComponent.GetFilterText());
      tableobj.put(CompetitionChartView.FILTER_COMPONENT_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));
    }else{
      tableobj.put(CompetitionChartView.FILTERS_ENABLED_KEY, Boolean.toString(false));
    }    

    return tableobj;
  }

  public void setTable(Hashtable t)
  {
    // Until the controller is configured, the state is held and applied later by
    // applyPendingState, which also applies the filter.
    if (!controller.isConfigured())
    {
      pendingFilters = t;
    }else{
      applyState(t);     
      // After the state is restored, the filter is applied again using the restored text and
      // criterion.
      controller.applyFilter(filterComponent.GetFilterText(), filterComponent.GetSelectedIndex());
    }
  }

  
  public void applyPendingState()
  {
    if (pendingFilters != null)
    {
      applyState(pendingFilters);
      controller.applyFilter(filterComponent.GetFilterText(), filterComponent.GetSelectedIndex());
      // Cleared so that the pending state is applied only once.
      pendingFilters = null;
    }            
  }
  
  /**
   * Both combo index keys must hold integer strings, because Integer.parseInt throws
   * NumberFormatException on a missing key. The filter keys are read only when FILTERS_ENABLED_KEY
   * parses as true, and that path needs filterComponent to already exist.
   */
  public void applyState(Hashtable t)
  {
    // apply the settings
    chart.getRangeCombo().setSelectedIndex(Integer.parseInt((String) t.get(CompetitionChartView.RANGE_COMBO_INDEX_KEY)));
    chart.getRangeSelector().setSelectedIndex(Integer.parseInt((String) t.get(CompetitionChartView.TIMERANGE_COMBO_INDEX_KEY)));
    AWRUIOutputViewManager outputMgr = outputManager;
    if (Boolean.parseBoolean((String)t.get(CompetitionChartView.FILTERS_ENABLED_KEY)))
    {
      outputMgr.syncFilterState(Boolean.valueOf(true));
      filterComponent.SetSelectedIndex(Integer.parseInt((String) t.get(CompetitionChartView.FILTER_COMPONENT_INDEX_KEY)));
      filterComponent.SetFilterText((String) t.get(CompetitionChartView.FILTER_COMPONENT_TEXT_KEY));
    }
    else{
      outputMgr.syncFilterState(Boolean.valueOf(false));
    }
  }
 
  /*
   * (non-Javadoc)
   * @see com.evdevel.ui.AbstractViewPanel#onFocusChanged(boolean)
   */
  public void onFocusChanged(boolean visible)
  {    
    filterPanel.setVisible(visible);
    // updateUI is called after changing visibility so the panel's look is refreshed.
    filterPanel.updateUI();
  }

  /*
   * (non-Javadoc)
   * @see com.evdevel.ui.AbstractViewPanel#canClose()
   */
  public boolean canClose()
  {
    // The view can close only while its filter panel is visible.
    return filterPanel.isVisible();
  }

  /**
   * Private inner class FilterComponent used to give a different set of filter options than the default ones
   */
  private class FilterComponent extends FilterPane
  {
    /**
     * Four localized criterion labels, which AddCompetitionCriterias adds to the pane in this
     * order.
     */
    final String[] filterCriterias = new String[] { LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.contains"),
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "exact.match"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.beginswith"),
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "filter.regex") };

    public FilterComponent(ResourceBundle bundle)
    {
      super(bundle, true);
      AddCompetitionCriterias();
    }

    public void AddCompetitionCriterias()
    {
      ArrayList logCriterias = GetCompetitionFilterCriterias();
      for(Iterator itlogCriterias = logCriterias.iterator(); itlogCriterias.hasNext();)
      {
        String criteria = (String) itlogCriterias.next();
        // Each criterion is added with a null second argument.
        AddCriteria(criteria, null);
      }
    }

    ArrayList GetCompetitionFilterCriterias()
    {
      ArrayList filterCriterias = new ArrayList();
      filterCriterias.add(this.filterCriterias[0]);
      filterCriterias.add(this.filterCriterias[1]);
      filterCriterias.add(this.filterCriterias[2]);
      filterCriterias.add(this.filterCriterias[3]);
      return filterCriterias;
    }

    /*
     * Method FilterData overridden from FilterPane
     * @see com.evdevel.util.FilterPane#FilterData()
     */
    public void FilterData()
    {
      // Overridden so that filtering runs through the view's controller, using the current text
      // and the selected criterion index.
      controller.applyFilter(GetFilterText(), GetSelectedIndex());
    }
  }
}
