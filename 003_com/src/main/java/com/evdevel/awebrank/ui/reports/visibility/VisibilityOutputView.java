/*
 * Shows a visibility report as a chart, with a date-range panel above it and a filter combo panel
 * below it. The constructor wires three parts together: the tree input panel notifies a
 * CompareChartRangePanel, the range panel notifies the inner VisibilityChartPanel, and the chart
 * reads its dates back from the range panel. The selected filter id is a static field, so every
 * instance shares it; save() writes it to project storage and onDeactivate() reads it back.
 * getFooterPanel() must run before onFocusChanged, canClose, onActivate and onDeactivate, because
 * they use the panel and combo it creates. The inner chart's showResults() picks a first load, a
 * conditional reload, or a reaction to pending database change flags kept on the report, and may
 * then offer a visibility update on a background thread.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.CompareChartRangePanel;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.charts.TimeRangeSelector;
import com.evdevel.data.InputValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class VisibilityOutputView extends AbstractViewPanel {

  /**
   * When false, the filter combo's action listener returns at once without touching the chart.
   */
  private boolean filterListenerEnabled = true;
  private Project project;
  private boolean detailed;
  private AWRUIOutputViewManager outputViewManager;
  private VisibilityReport report;
  private JPanel chartComponent;
  /**
   * Range choices handed to rangePanel.buildPanel when the header is built.
   */
  private ArrayList rangeItems;
  private CompareChartRangePanel rangePanel;
  private VisibilityChartPanel chartOutput;
  private TreeSelectionInputPanel inputPanel;
  private JPanel filterPanel;
  private ResourceBundle bundle = Application.getResourceBundle();
  private FilterCombo filterCombo;
  /**
   * Static, so a filter change in one view is seen by every other instance; onActivate compares
   * against it to resync its own combo.
   */
  private static int selectedFilterId;
  public static final String LEGEND_DIV_KEY = "LegendDivV";
  public static final String FILTER_KEY = "VisibilityFilter";
  /**
   * Used by onDeactivate when project storage has no value under FILTER_KEY.
   */
  public static final int DEFAULT_FILTER_ID = 18;
  /**
   * Application-wide flag; once the user ticks the "do not show again" box it is set true and
   * showVisibilityUpdateDialog returns early from then on.
   */
  private static final String DISABLE_AUTO_SHOW_KEY = "DisableAutoShowVisiUpdate";

  /**
   * Keys of the string table written by getTable and read back by setTable.
   */
  public static final String RANGE_COMBO_KEY = "range combo index";
  public static final String TIME_RANGE_COMBO_KEY = "timerange combo index";
  public static final String DISPLAY_FILTER_KEY = "display filter index";
  public static final String FILTERS_ENABLED_KEY = "filters enabled";

  public VisibilityOutputView(VisibilityReport report, TreeSelectionInputPanel inputPanel,
      UIOutputViewManager manager, boolean detailed) {
    super(report);
    this.detailed = detailed;
    outputViewManager = (AWRUIOutputViewManager) manager;
    this.inputPanel = inputPanel;
    rangeItems = new ArrayList();
    rangeItems.add("10");
    rangeItems.add("20");
    rangeItems.add("30");
    rangeItems.add("40");
    rangeItems.add("50");
    rangeItems.add("100");
    chartOutput = new VisibilityChartPanel(report);
    // The anonymous subclass loads notes for the selected pages. When notes are disabled it sets
    // series to null, so applyRows later receives null instead of stale notes.
    rangePanel = new CompareChartRangePanel(report, inputPanel, VisibilityOutputView.this) {
      @Override
      public void processResultSet(DatabaseAccess da) {
        if (!AWRChart.isNotesEnabled()) {
          series = null;
          return;
        }

        AbstractList pages = URLInputPanel.getInstance((Project) getOwner().getProject()).getSelectedPages();
        series = project.GetVisibilityNotes(da, pages);
      }
    };
    // The chart pulls start and end dates from rangePanel, while rangePanel pushes range changes
    // to the chart and input changes flow into rangePanel.
    chartOutput.setDateRangeSource(rangePanel);
    rangePanel.addListener(chartOutput);
    inputPanel.addInputListener(rangePanel);
    // report is taken from getApplication() and project is derived from it; processResultSet
    // relies on project being set here.
    this.report = (VisibilityReport) getApplication();
    this.project = (Project) this.report.getProject();
  }

  public boolean isDetailed() {
    return detailed;
  }

  @Override
  public AbstractDatePanel getPageModel() {
    return rangePanel;
  }

  @Override
  public JPanel getHeaderPanel() {
    // Builds a fresh range panel on every call and caches it, so the body panel shows the same
    // component.
    chartComponent = rangePanel.buildPanel(rangeItems);
    return chartComponent;
  }

  @Override
  public JPanel getBodyPanel() {
    // Builds the header first if needed, so the header and the body always return the same
    // instance.
    if(chartComponent == null)
      getHeaderPanel();
    report.bindDateRangeHelp(chartComponent);
    return chartComponent;
  }

  @Override
  public CompletableOutputPanel getActionBar() {
    return chartOutput;
  }

  @Override
  public JComponent getTitleComponent() {
    return chartOutput.getMainPanel();
  }

  @Override
  public JComponent getMenuComponent() {
    report.bindOutputAndDescHelp(chartOutput.getMainPanel());
    return chartOutput.getMainPanel();
  }

  @Override
  public JPanel getFooterPanel() {
    // Each call creates a new panel and combo and replaces the fields; getToolbarPanel reuses an
    // existing panel instead.
    filterPanel = new JPanel(new WrapLayout(0, 5, 2));
    JLabel label = new JLabel(LocalizedStrings.getString(bundle, "current.filter"));
    filterPanel.add(label);
    filterCombo = new FilterCombo(3, (byte) -1, false);
    filterCombo.ResetItems(null, Application.GetStorage());
    filterPanel.add(filterCombo);
    filterCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(!filterListenerEnabled)
          return;

        // A null selection counts as filter id 0. A selection equal to the shared id returns
        // early, so re-selecting, for example, 18 while 18 is active does not rebuild the series.
        int filterId = 0;
        Integer filterInteger = (Integer) filterCombo.getSelectedItem();
        if(filterInteger != null)
          filterId = filterInteger.intValue();
        if(filterId == selectedFilterId)
          return;

        // The shared id is updated before the chart is rebuilt, so onActivate in other instances
        // detects the change.
        selectedFilterId = filterId;
        filterCombo.SetSelectedFilter(selectedFilterId);
        chartOutput.setChartType(selectedFilterId);
        chartOutput.buildSeries();
        chartOutput.refreshLater();
      }
    });
    // Hides the panel straight away if the report view is not ready yet.
    onFocusChanged(report.isViewReady());
    return filterPanel;
  }

  @Override
  public void onFocusChanged(boolean focused) {
    filterPanel.setVisible(focused);
  }

  @Override
  public boolean canClose() {
    // Whether the view may close follows the filter panel's visibility, which onFocusChanged sets
    // from focus.
    return filterPanel.isVisible();
  }

  @Override
  public JPanel getToolbarPanel() {
    // Reuses the footer panel when it exists, so both slots bind help to the same component.
    if(filterPanel == null)
      filterPanel = getFooterPanel();
    report.bindFilterHelp(filterPanel);
    return filterPanel;
  }

  @Override
  public UIOutputViewManager getOutputViewManager() {
    return outputViewManager;
  }

  @Override
  public void refresh() {
    Project project = (Project) getApplication().getProject();
    // Registers this view with the project before reloading, so the project knows the current
    // output view.
    project.SetUIReportOutputView(getApplication(), outputViewManager);
    reloadChartData();
  }

  public void reloadChartData() {
    // Updates markers, the value range taken from rangePanel's min and max, tooltips and
    // annotations, in that order.
    chartOutput.updateMarkers(true);
    chartOutput.updateRange(rangePanel.getMinValue(), rangePanel.getMaxValue());
    chartOutput.updateTooltips();
    chartOutput.refreshAnnotations();
  }

  @Override
  public void onDeactivate() {
    Project project = (Project) getApplication().getProject();
    // Restores the shared id from storage, falling back to DEFAULT_FILTER_ID. The combo update is
    // posted to the Swing event queue, so it runs after this method returns.
    selectedFilterId = project.GetStorage().getIntPreference(FILTER_KEY, DEFAULT_FILTER_ID);
    chartOutput.setChartType(selectedFilterId);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        filterCombo.setSelectedItem(selectedFilterId);
      }
    });
    rangePanel.onRefresh();
    chartOutput.loadStoredLayout();
    outputViewManager.loadFilterState(getApplication().getProject().GetProjectStorage(),
        getApplication().getTitleKey());
  }

  @Override
  public void save() {
    Project project = (Project) getApplication().getProject();
    // Persists the shared filter id that onDeactivate reads back, then stores the range state,
    // legend height and filter state.
    project.GetStorage().setIntPreference(FILTER_KEY, selectedFilterId);
    rangePanel.onDataChanged();
    chartOutput.saveLegendHeight();
    outputViewManager.saveFilterState(getApplication().getProject().GetProjectStorage(),
        getApplication().getTitleKey());
  }

  public HashMap getChartData() {
    return chartOutput.getSeriesMap();
  }

  @Override
  public String getName() {
    return "com/evdevel/ui/images/chart.png";
  }

  @Override
  public String getHelpTopic() {
    // Detailed views take their help topic from the resource bundle; others use the report-wide
    // chart topic.
    if(detailed)
      return LocalizedStrings.getString(bundle, "detailed.chart");
    else
      return ReportUtils.crChart;
  }

  public void refreshOnShow() {
    Project project = (Project) getApplication().getProject();
    project.SetUIReportOutputView(getApplication(), outputViewManager);
    // Hands rangePanel to the application as the only input panel for its actions.
    Vector inputPanels = new Vector();
    inputPanels.add(rangePanel);
    getApplication().addActions(inputPanels);
  }

  public boolean isReady() {
    // Ready only when the range panel allows custom input and the chart has completed a load;
    // clearSelection checks this.
    return rangePanel.isCustomAllowed() && chartOutput.isCompleted();
  }

  @Override
  public void onActivate() {
    // Another instance may have changed the shared filter id; if this combo differs, it is
    // resynced and the series rebuilt.
    if(filterCombo.GetSelectedFilterID() != selectedFilterId) {
      filterCombo.SetSelectedFilter(selectedFilterId);
      filterCombo.ResetSelectedItem();
      chartOutput.setChartType(selectedFilterId);
      chartOutput.buildSeries();
      chartOutput.refreshLater();
    }
  }

  private void scheduleAutoShowUpdate() {
    // Runs the dialog on a GroupThread rather than on the calling thread, so showResults is not
    // held up by the modal prompt.
    GroupThread updateThread = new GroupThread() {
      @Override
      public void run() {
        showVisibilityUpdateDialog();
      }
    };
    updateThread.start();
  }

  private void showVisibilityUpdateDialog() {
    if(Application.GetApplicationStorage().getBoolean(DISABLE_AUTO_SHOW_KEY, false))
      return;
    Object[] message = new Object[3];
    JComboBox combo = new JCombo();
    JCheckBox checkBox = new JCheckBox(LocalizedStrings.getString(bundle, "button.donotshowagain"));
    combo.addItem(LocalizedStrings.getString(bundle, "update.visibility.global"));
    combo.addItem(LocalizedStrings.getString(bundle, "update.visibility.se"));
    combo.addItem(LocalizedStrings.getString(bundle, "update.visibility.both"));
    // Preselects the third choice. UpdateVisibility receives the chosen index, 0 to 2, in the
    // order the items were added.
    combo.setSelectedIndex(2);
    message[0] = LocalizedStrings.getString(bundle, "update.empty.visibility");
    message[1] = combo;
    message[2] = checkBox;
    String title = LocalizedStrings.getString(bundle, "update.visibility");
    int option = JOptionPane.showConfirmDialog(UserInterface.getFrame(), message, title,
        JOptionPane.OK_CANCEL_OPTION);
    // The "do not show again" choice is stored even when the dialog is cancelled.
    if(checkBox.isSelected())
      Application.GetApplicationStorage().setBoolean(DISABLE_AUTO_SHOW_KEY, true);
    if(option != JOptionPane.OK_OPTION)
      return;
    Project project = (Project) getApplication().getProject();
    project.UpdateVisibility(combo.getSelectedIndex());
  }

  public Hashtable getTable() {
    Hashtable table = new Hashtable();
    RangeCombo rangeCombo = rangePanel.getRangeCombo();
    int tick = rangeCombo.getSelectedIndex();
    // The last item in the range combo is saved as index 0. With six items, index 3 is stored as
    // "3", but index 5 is stored as "0".
    if(tick < rangeCombo.getItemCount() - 1) {
      table.put(RANGE_COMBO_KEY, Integer.toString(tick));
    } else {
      table.put(RANGE_COMBO_KEY, Integer.toString(0));
    }
    TimeRangeSelector timeRangeSelector = rangePanel.getRangeSelector();
    tick = timeRangeSelector.getSelectedIndex();
    // The time-range selector follows the same rule: its last entry is saved as index 0.
    if(tick < timeRangeSelector.getItemCount() - 1) {
      table.put(TIME_RANGE_COMBO_KEY, Integer.toString(tick));
    } else {
      table.put(TIME_RANGE_COMBO_KEY, Integer.toString(0));
    }
    // The display filter is written only when filters are enabled, and is read from the combo's
    // selected item as an Integer.
    if(outputViewManager.isFilterSelected()) {
      table.put(FILTERS_ENABLED_KEY, Boolean.toString(true));
      table.put(DISPLAY_FILTER_KEY, Integer.toString(((Integer) filterCombo.getSelectedItem()).intValue()));
    } else {
      table.put(FILTERS_ENABLED_KEY, Boolean.toString(false));
    }
    return table;
  }

  public void setTable(Hashtable table) {
    RangeCombo rangeCombo = rangePanel.getRangeCombo();
    // Expects string values under the keys getTable writes; the display filter key is read only
    // when the enabled flag parses as true.
    int configTick = Integer.parseInt((String) table.get(RANGE_COMBO_KEY));
    rangeCombo.setSelectedIndex(configTick);
    TimeRangeSelector timeRangeSelector = rangePanel.getRangeSelector();
    configTick = Integer.parseInt((String) table.get(TIME_RANGE_COMBO_KEY));
    timeRangeSelector.setSelectedIndex(configTick);
    AWRUIOutputViewManager manager = outputViewManager;
    if(Boolean.parseBoolean((String) table.get(FILTERS_ENABLED_KEY))) {
      manager.syncFilterState(true);
      int filterIndex = Integer.parseInt((String) table.get(DISPLAY_FILTER_KEY));
      filterCombo.setSelectedItem(filterIndex);
    } else {
      manager.syncFilterState(false);
    }
    // Ends by requesting a refresh through the chart, so the restored selections take effect.
    chartOutput.clearSelection();
  }

  public String getSelectedFilterName() {
    // If the combo has no filter object yet, one is set from the selected Integer item before the
    // name is looked up; null is returned whenever the combo, filter or name is missing.
    if(filterCombo != null && filterCombo.GetSelectedFilter() == null) {
      Integer filterInteger = (Integer) filterCombo.getSelectedItem();
      filterCombo.SetSelectedFilter(filterInteger);
    }
    if(filterCombo == null || filterCombo.GetSelectedFilter() == null
            || filterCombo.GetSelectedFilter().GetName() == null)
      return null;
    else
      return filterCombo.GetSelectedFilter().GetName();
  }

  /**
   * Chart bound to the enclosing view: it reads dates and notes from the outer rangePanel and
   * triggers the outer auto-update prompt.
   */
  class VisibilityChartPanel extends VisibilityChart {
    /**
     * Set by clearSelection and cleared after showResults or refreshWithOptions; while set,
     * refreshWithOptions always reloads data.
     */
    private boolean refreshRequested;

    public VisibilityChartPanel(AbstractSettingsPanel owner) {
      super(owner, true, null, VisibilityOutputView.this.detailed, VisibilityOutputView.this);
    }

    public void loadStoredLayout() {
      // Default divider position is 70% of the frame height minus 100; an 800-pixel frame gives
      // (800-100)*0.7 = 490.
      int defaultValue = (int) ((UserInterface.getFrame().getHeight() - 100) * 0.7);
      // Restores the last selected value-range index from project storage, defaulting to 0.
      selectedIndex = getInput().getProject().GetProjectStorage().getIntPreference(getLastSelectedValueRangeIndexKey(), 0);
      int loc = getInput().getProject().GetProjectStorage().getIntPreference(LEGEND_DIV_KEY, defaultValue);
      // stored positions of 20 or less are treated as unset
      int dividerLocation = (loc <= 20) ? defaultValue : loc;
      restoreDividerLocation(dividerLocation);
    }

    public void saveLegendHeight() {
      int dividerLocation = getDividerLocation();
      // Only positive positions are saved, so a panel that was never laid out does not overwrite
      // the stored value.
      if(dividerLocation > 0)
        getInput().getProject().GetProjectStorage().setIntPreference(LEGEND_DIV_KEY,
            dividerLocation);
    }

    @Override
    public void onNotesEnabled() {
      // Zooms to the range panel's maximum value before resetting annotations.
      setZoomMillis(VisibilityOutputView.this.rangePanel.getMaxValue());
      resetAnnotations();
    }

    protected void applyRows(ArrayList rows) {
      setNotes(rows);
    }

    @Override
    public void clearSelection() {
      // If the outer view is not ready, the refresh is handed to the outer view. Otherwise the
      // flag is set and this chart is queued as an action on the report.
      if(!VisibilityOutputView.this.isReady()) {
        VisibilityOutputView.this.requestRefresh();
        return;
      }
      Application.log(Level.FINEST, "[" + getLogName() + "] Refresh called");
      refreshRequested = true;
      getInput().addAction(this);
    }

    @Override
    public String getLogName() {
      return "VisibilityOutputPanel";
    }

    @Override
    public void showResults() {
      Application.log(Level.FINEST, "[" + getLogName() + "] Process & Refresh UI.");
      int startDate = VisibilityOutputView.this.rangePanel.getStartDate();
      int endDate = VisibilityOutputView.this.rangePanel.getEndDate();
      int startIndex = VisibilityOutputView.this.rangePanel.getCompareTimeRangeStart();
      int endIndex = VisibilityOutputView.this.rangePanel.getCompareTimeRangeStop();
      boolean processCompare = VisibilityOutputView.this.rangePanel.isCompareEnabled();

      // The current page selection is also stored in pageList for use by the chart.
      AbstractList pages = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();
      pageList = pages;
      SEInputPanel selectedSearchEngine = SEInputPanel.getMultiSelectInstance(getProject());
      HashSet searchEngine = null;
      // Search engine ids are passed only in detailed mode; otherwise loadData receives null.
      if (detailed)
        searchEngine = selectedSearchEngine.getSelectedIds();
      // Notes loaded by the range panel's processResultSet are applied before any data load.
      applyRows(VisibilityOutputView.this.rangePanel.getSeries());

      // First use: build the panel and load everything, whatever change flags are pending.
      if(!isCompleted()) {
        buildPanel(false);
        loadData(startDate, endDate,
            VisibilityOutputView.this.rangePanel.getMinValue(),
            VisibilityOutputView.this.rangePanel.getMaxValue(),
            pages, searchEngine, processCompare, startIndex, endIndex);
        if(VisibilityOutputView.this.chartOutput.hasNoVisibility())
          scheduleAutoShowUpdate();
        return;
      }
      DatabaseChangeInfo reloadFlags = ((VisibilityReport) getInput()).getEventForView(VisibilityOutputView.this);
      // With no pending database event for this view, the decision falls to refreshWithOptions and
      // the refresh flag.
      if(reloadFlags == null) {
        refreshWithOptions(startDate, endDate, processCompare, startIndex, endIndex);
        if(VisibilityOutputView.this.chartOutput.hasNoVisibility())
          scheduleAutoShowUpdate();
        return;
      }
      // Full-reload change types take priority over filter-reset types. If neither group matches,
      // nothing is reloaded, but the flags are still cleared below.
      if(needsFullRefresh(reloadFlags)) {
        pages = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();
        loadData(startDate, endDate,
            VisibilityOutputView.this.rangePanel.getMinValue(),
            VisibilityOutputView.this.rangePanel.getMaxValue(),
            pages, searchEngine, processCompare, startIndex, endIndex);
      } else if(needsFilterReset(reloadFlags)) {
        buildSeries();
        refreshLater();
      }
      refreshRequested = false;
      // Clears the pending event so the next call takes the path with no event.
      VisibilityOutputView.this.report.setEventForView(VisibilityOutputView.this, null);
      if(VisibilityOutputView.this.chartOutput.hasNoVisibility())
        scheduleAutoShowUpdate();
    }

    /**
     * Change types that require reloading data from the database.
     */
    private boolean needsFullRefresh(DatabaseChangeInfo reloadFlags) {
      return reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9);
    }

    /**
     * Change types that need only the series rebuilt from data already loaded.
     */
    private boolean needsFilterReset(DatabaseChangeInfo reloadFlags) {
      return reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_7)
          || reloadFlags.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11);
    }

    private void refreshWithOptions(int startDate, int endDate,
        boolean processCompare, int startIndex, int endIndex) {
      boolean reload = false;
      InputValues lastData = null;
      // Stored chart data is consulted only when no refresh was requested, so a pending refresh
      // always reloads regardless of matchesVisibility.
      if (!refreshRequested)
        lastData = VisibilityOutputView.this.rangePanel.getChartData();

      if (lastData != null)
        reload = DateRangePanel.matchesVisibility((VisibilityReport) getInput(), lastData) || refreshRequested;
      else
        reload = refreshRequested;
      if (reload) {
        AbstractList pages = URLInputPanel.getInstance((Project) getInput().getProject()).getSelectedPages();
        SEInputPanel selectedSearchEngine = SEInputPanel.getMultiSelectInstance(getProject());
        HashSet searchEngine = null;
        if (detailed)
          searchEngine = selectedSearchEngine.getSelectedIds();
        loadData(startDate, endDate,
            VisibilityOutputView.this.rangePanel.getMinValue(),
            VisibilityOutputView.this.rangePanel.getMaxValue(),
            pages, searchEngine, processCompare, startIndex, endIndex);
      } else {
        // No reload is needed, so the series is rebuilt from data already loaded and the repaint
        // is scheduled.
        buildSeries();
        refreshLater();
      }
      refreshRequested = false;
    }

    @Override
    public JulianDay getStartDay() {
      // Wraps the range panel's integer start date as a JulianDay; getEndDay does the same with
      // the end date.
      int startDate = VisibilityOutputView.this.rangePanel.getStartDate();
      return new JulianDay(startDate);
    }

    @Override
    public JulianDay getEndDay() {
      int endDate = VisibilityOutputView.this.rangePanel.getEndDate();
      return new JulianDay(endDate);
    }
  }

}
