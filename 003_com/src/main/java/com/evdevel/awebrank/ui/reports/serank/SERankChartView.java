/*
 * Shows a search-engine rank chart for the project's selected keyword query, pages and date range,
 * with a filter pane for narrowing the visible series. The anonymous ChartReportPanel supplies the
 * date and value-range controls and loads a notes series from the project. The inner output
 * panel's showResults gathers the current search engine, query and pages, then chooses between a
 * full loadData, a rebuild of the chart data, or no reload, based on whether the chart is ready,
 * which change event the host recorded, and the shared refreshPending flag. getTable and setTable
 * save and restore the combo indexes and filter state as string values.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.ChartReportPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.charts.TimeRangeSelector;
import com.evdevel.data.InputValues;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;

import java.awt.FlowLayout;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

public class SERankChartView extends AbstractViewPanel {
	/**
	 * Owner cast to SERankReport in the constructor; any other owner type fails with
	 * ClassCastException there.
	 */
	private SERankReport host;
	private UIOutputViewManager outputViewManager;
	/**
	 * Set by refreshOnShow and reload to force the next showResults to call loadData; cleared once
	 * showResults or refreshIfChanged finishes.
	 */
	private boolean refreshPending;
	private TreeSelectionInputPanel inputModel;
	/**
	 * Value-range choices, kept as strings, handed to chartModel.buildPanel when the header panel
	 * is built.
	 */
	private ArrayList rangeOptions;
	
	public final static String LEGEND_DIV_KEY = "LegendDivSE";
	public final static String FILTERS_ENABLED_KEY = "filters enabled";
	public final static String FILTER_TEXT_KEY = "filter component text";
	public final static String FILTER_INDEX_KEY = "filter component index";
	public final static String RANGE_COMBO_INDEX_KEY = "range combo index";
	public final static String TIMERANGE_COMBO_INDEX_KEY = "timerange combo index";
	
	private SERankChartOutputPanel chartOutputPanel;
	private ChartReportPanel chartModel;
	/**
	 * Built by getHeaderPanel and reused by getBodyPanel, so both return the same panel once
	 * built.
	 */
	private JPanel chartPanel;
	private FilterComponent filterComponent;
	private ResourceBundle bundle;
	/**
	 * Created by getFooterPanel; onFocusChanged and canClose dereference it, so the footer or
	 * toolbar panel must be built before either is called.
	 */
	private JPanel filterPanel;

  // ------------------------------------------------------------------------
	
	public SERankChartView(AbstractSettingsPanel owner,
			               TreeSelectionInputPanel inputModel,
		                   UIOutputViewManager outputViewManager) {
		super(owner);
		host = (SERankReport)owner;
		this.outputViewManager = outputViewManager;
		this.inputModel = inputModel;
		// Six choices, from 10 up to 100.
		rangeOptions = new ArrayList();
	    rangeOptions.add("10");
	    rangeOptions.add("20");
	    rangeOptions.add("30");
	    rangeOptions.add("40");
	    rangeOptions.add("50");
	    rangeOptions.add("100");
	    bundle = Application.getResourceBundle();
	    
	    chartOutputPanel = new SERankChartOutputPanel(owner);
	    
	    // processResultSet leaves its result in the inherited series field, which the output panel
	    // reads through chartModel.getSeries().
	    chartModel = new ChartReportPanel(owner, inputModel, this) {
	      @Override
	      public void processResultSet(DatabaseAccess db) {
	        // With notes disabled, or with no selected pages, the series is cleared rather than left
	        // from a previous query.
	        if(!AWRChart.isNotesEnabled()) {
	          series = null;
	          return;
	        }
	        
	        KeywordInputPanel keywordInput = KeywordInputPanel.getSelectionPanel(
	            (Project) getOwner().getProject());
	        Query query = keywordInput.getCurrentQuery();
	        // Without a current query, -1 is passed to GetSERankNotes as the query id.
	        int queryId = (query != null) ? query.GetID() : -1;
	        
	        AbstractList selectedPages = URLInputPanel.getInstance(
	            (Project) getOwner().getProject()).getSelectedPages();
	        if (selectedPages == null || selectedPages.size() == 0) {
	          series = null;
	          return;
	        }
	        
	        Project project = (Project) getOwner().getProject();
	        // Stays null when no selected page yields a domain, and is passed to GetSERankNotes as
	        // null in that case.
	        ArrayList domains = null;
	        for (Iterator iterator = selectedPages.iterator(); iterator.hasNext();) {
	          DomainPage dp = (DomainPage) iterator.next();
	          DomainValue domainValue = null;
	          
	          // Null pages and pages without a domain are skipped, so domains holds at most one
	          // entry per selected page.
	          if (dp != null) {
	            domainValue = dp.GetDomain();
	          }
	          
	          if (domainValue != null) {
	            if (domains == null) {
	              domains = new ArrayList();
	            }
	            domains.add(domainValue);
	          }
	        }
	        
	        series = project.GetSERankNotes(db, queryId, domains);
	      }
	    };
	    // Lets the output panel take its date range from chartModel.
	    chartOutputPanel.setDateRangeSource(chartModel);
	    inputModel.addInputListener(chartModel);
	    // The output panel takes the notes series processResultSet fills from chartModel.getSeries()
	    // when it reloads (applyList in its reset).
	}
	
  // ------------------------------------------------------------------------
	
	public JulianDay getStartDay() {
		return new JulianDay(chartModel.getStartDate());
	}
	public JulianDay getEndDay() {
		return new JulianDay(chartModel.getEndDate());
	}
	public long getRangeStart() {
		return chartModel.getMinValue();
	}
	public long getRangeEnd() {
		return chartModel.getMaxValue();
	}
	
	@Override
	public AbstractDatePanel getPageModel() {
		return chartModel;
	}
	@Override
	public JPanel getHeaderPanel() {
		chartPanel = chartModel.buildPanel(rangeOptions);
		return chartPanel;
	}
	@Override
	public JPanel getBodyPanel() {
		// Builds the panel only if getHeaderPanel has not yet run, then registers it with the host
		// as its date-range component.
		if (chartPanel == null)
			getHeaderPanel();
		
		host.setDateRangeComponent(chartPanel);
		return chartPanel;
	}
	@Override
	public void onFocusChanged(boolean main) {
		filterPanel.setVisible(main);
	}
	@Override
	public boolean canClose() {
		return filterPanel.isVisible();
	}
	@Override
	public CompletableOutputPanel getActionBar() {
		return chartOutputPanel;
	}
	@Override
	public JComponent getTitleComponent() {
		return chartOutputPanel.getMainPanel();
	}
	@Override
	public JComponent getMenuComponent() {
		JPanel p = chartOutputPanel.getMainPanel();
		host.setOutputComponent(p);
		return p;
	}
	
	@Override
	public JPanel getFooterPanel() {
		// The filter component is created once with empty text and index 0, so its state survives
		// later calls, while the wrapping panel is rebuilt on each call.
		if (filterComponent == null) {
			filterComponent = new FilterComponent(bundle);
			filterComponent.SetCustomTooltip(bundle.getString("url.title"));
			filterComponent.SetFilterText("");
			filterComponent.SetSelectedIndex(0);
	    }
		filterPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5,2));
		filterPanel.add(filterComponent);
		// Initial visibility follows the host's multiple-date mode, the same condition
		// isSeriesEnabled uses to decide whether filtering applies.
		this.onFocusChanged(host.isMultipleDateMode());
		return filterPanel;
	}
	@Override
	public JPanel getToolbarPanel() {
		// Reuses the footer's filter panel if it exists and registers it with the host.
		if (filterPanel == null)
			getFooterPanel();
		host.setFilterComponent(filterPanel);
		return filterPanel;
	}
	
	@Override
	public UIOutputViewManager getOutputViewManager() {
		return outputViewManager;
	}
	
	/**
	 * Queues chartModel as an action with refreshPending set, so the following showResults skips
	 * the cached chart data and reloads.
	 */
	public void refreshOnShow() {
		Project project = (Project) getApplication().getProject();
		project.SetUIReportOutputView(getApplication(), outputViewManager);
		Vector state = new Vector();
		state.add(chartModel);	
		refreshPending = true;
    	getApplication().addActions(state);
	}
	
	@Override
	public void refresh() {
		Project project = (Project) getApplication().getProject();
		project.SetUIReportOutputView(getApplication(), outputViewManager);
		updateChartRange();
	}
	@Override
	public void onDeactivate() {
		chartModel.onRefresh();
		chartOutputPanel.setupLegend();
		
		AWRUIOutputViewManager reportOutput = (AWRUIOutputViewManager) outputViewManager;
		reportOutput.loadFilterState(host.getProject().GetProjectStorage(),
			getApplication().getTitleKey());
	}

	@Override
	public void save() {
		chartModel.onDataChanged();
		
		chartOutputPanel.saveLegendState();
		
		AWRUIOutputViewManager reportOutput = (AWRUIOutputViewManager) outputViewManager;
		reportOutput.saveFilterState(host.getProject().GetProjectStorage(),
				getApplication().getTitleKey());
	}
	
	public boolean isReady() {
		// Ready only when both the chart model allows custom input and the output panel is ready.
		return chartModel.isCustomAllowed() &&
			chartOutputPanel.isReady();
	}

	@Override
	public String getName() {
		return "com/evdevel/ui/images/chart.png";
	}
	
	/**
	 * Pushes chartModel's min and max values to the chart, refreshing markers before the range and
	 * tooltips and annotations after it.
	 */
	public void updateChartRange() {
		chartOutputPanel.updateMarkers(true);
		chartOutputPanel.updateRange(chartModel.getMinValue(), chartModel.getMaxValue());
		chartOutputPanel.updateTooltips();
		chartOutputPanel.refreshAnnotations();
	}

	public HashMap getChartProperties() {
		return chartOutputPanel.getSeriesMap();
	}

	@Override
	public String getHelpTopic() {
		return ReportUtils.crChart;
	}

	public Hashtable getTable() {
		// All values are stored as strings, which setTable parses back with Integer.parseInt and
		// Boolean.parseBoolean.
		Hashtable hashtable = new Hashtable();
		
		RangeCombo rangeCombo = chartModel.getRangeCombo();
		int rangeIndex = rangeCombo.getSelectedIndex();
		// A selection on the last item is saved as 0; with six items, index 5 is stored as "0" and
		// index 2 as "2". With no selection, -1 is stored as is.
		if(rangeIndex < rangeCombo.getItemCount() - 1) {
		  hashtable.put(RANGE_COMBO_INDEX_KEY, Integer.toString(rangeIndex));
  	} else {
  	  hashtable.put(RANGE_COMBO_INDEX_KEY, Integer.toString(0));
  	}
  	
  	TimeRangeSelector timeRangeCombo = chartModel.getRangeSelector();
  	int timeRangeIndex = timeRangeCombo.getSelectedIndex();
  	if (timeRangeIndex < timeRangeCombo.getItemCount() - 1) {
  		hashtable.put(TIMERANGE_COMBO_INDEX_KEY, Integer.toString(timeRangeIndex));
  	} else {
  		hashtable.put(TIMERANGE_COMBO_INDEX_KEY, Integer.toString(0));
  	}
    
  
  	AWRUIOutputViewManager outputView = (AWRUIOutputViewManager)outputViewManager;
    // Filter text and index are saved only when the output view reports filtering selected;
    // otherwise only the disabled flag is written.
    if (outputView.isFilterSelected()) {
      hashtable.put(FILTERS_ENABLED_KEY, Boolean.toString(true));
      hashtable.put(FILTER_TEXT_KEY, filterComponent.GetFilterText());
      hashtable.put(FILTER_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));
    } else {
      hashtable.put(FILTERS_ENABLED_KEY, Boolean.toString(false));
    }
		return hashtable;
	}

	 public void setTable(Hashtable params) {
		 // Expects both combo keys to be present; a missing key gives a null string and parseInt
		 // throws NumberFormatException.
		 chartModel.getRangeCombo().setSelectedIndex(Integer.parseInt(
			(String)params.get(RANGE_COMBO_INDEX_KEY)));
		 
		 chartModel.getRangeSelector().setSelectedIndex(Integer.parseInt(
			(String)params.get(TIMERANGE_COMBO_INDEX_KEY)));
    
		 AWRUIOutputViewManager outputView = (AWRUIOutputViewManager)outputViewManager;
    // Filter text and index keys are read only when filtering was saved as enabled, and
    // filterComponent must already exist.
    if (Boolean.parseBoolean((String) params.get(FILTERS_ENABLED_KEY))) {
      outputView.syncFilterState(Boolean.valueOf(true));
      
      filterComponent.SetSelectedIndex(Integer.parseInt((String) params.get(FILTER_INDEX_KEY)));
      filterComponent.SetFilterText((String) params.get(FILTER_TEXT_KEY));
    } else {
      outputView.syncFilterState(Boolean.valueOf(false));
    }
  
  
  // Reload runs last so the chart is rebuilt with the restored ranges and filter.
  chartOutputPanel.reload();
  }
   
  // ------------------------------------------------------------------------
	   class SERankChartOutputPanel extends SERankChart {
	    /**
	     * legendSeriesId takes the stored value-range index; selectedRangeIndex holds the selected
	     * search-engine id that isSeriesSelected matches series keys against.
	     */
	    private int legendSeriesId = -1,
            selectedRangeIndex = -1;

	    public SERankChartOutputPanel(AbstractSettingsPanel owner) { 
	    	super(owner, true, "cr.pos", true);
	    }
	    

	    public void reload() {
	    // An inactive view only requests a refresh; an active one sets refreshPending and queues
	    // this panel, so showResults then does a full load.
	    if (!SERankChartView.this.isActive()) {
	    	SERankChartView.this.requestRefresh();
	    } else {
	    	Application.log(Level.FINEST, "[" + getLogName()
	    		+ "] Refresh called");
	    	
	    	refreshPending = true;
	    	getInput().addAction(this);
	    }
	    }
	    
	    public void onStatusChanged(DatabaseChangeInfo info) {
	    }
	    @Override
	    public String getQuery() {
	    	return null;
	    }
	    @Override
	    public String getLogName() {
	    	return "SERankChartOutputPanel";
	    }
	    
	    @Override
	    public synchronized void showResults() {
	      AbstractList selectedPages;
	      int queryId, startDate, endDate, selectedSeId;
	      
	      Application.log(Level.FINEST, "[" + getLogName()
	    		    + "] Process & Refresh UI.");
	      
	            // get input parameters
	            SEInputPanel selector =
	                    SEInputPanel.getInstance((Project) getInput().getProject());
	            selectedSeId = selector.getSelectedSEID();
	      
	            KeywordInputPanel keywordInput =
	              KeywordInputPanel.getSelectionPanel((Project)getInput().getProject());
	            Query query = keywordInput.getCurrentQuery();
	            queryId = (query != null) ? query.GetID() : -1;
	      
	            selectedPages = URLInputPanel.getInstance(
	                    (Project)getInput().getProject()).getSelectedPages();
	      
	      startDate = SERankChartView.this.chartModel.getStartDate();
	      endDate = SERankChartView.this.chartModel.getEndDate();
	      
	      // Stored before any reload so isSeriesSelected filters by the search engine chosen now.
	      selectedRangeIndex = selectedSeId;
	      // prefill UI data
	      applyList(SERankChartView.this.chartModel.getSeries());
	      
	      // output is missing
	      if (!isReady()) {
	        // When the output is not ready, the panel is built and data loaded, and the method
	        // returns before refreshPending and the host's recorded event are cleared.
	        buildPanel(false);
	        loadData(startDate, endDate, queryId, selectedPages,
	            SERankChartView.this.chartModel.getMinValue(), SERankChartView.this.chartModel.getMaxValue());
	        return;
	      }
	      
	      DatabaseChangeInfo info =
	              host.getEventFor(SERankChartView.this);
	      
	      // no change event recorded
	      if (info == null) {
	        // refreshIfChanged clears refreshPending itself; the host event is already null here.
	        refreshIfChanged(startDate, endDate, selectedSeId,
	            queryId, selectedPages);
	        return;
	      }
	      // filter & incremental state
	      else if (needsFullReload(info)) {
	        // Full reloads triggered by either of these two change types also clear the filter
	        // text first.
	        if (info.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) ||
	            info.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1)) {
	          filterComponent.SetFilterText("");
	        }
	        
	        loadData(startDate, endDate, queryId, selectedPages,
	            SERankChartView.this.chartModel.getMinValue(), SERankChartView.this.chartModel.getMaxValue());
	      }
	      else if (needsFilterReload(info)) {
	        buildChartData();
	        refreshLater();
	      }
	      refreshPending = false;
	      host.setEventFor(SERankChartView.this, null);
	    }
	    // State
	    @Override
	    public AbstractResultSet getResultSet() {
	    	return null;
	    }
	    @Override
	    public JulianDay getEndDay() {
	    	return new JulianDay(SERankChartView.this.chartModel.getEndDate());
	    }
	    @Override
	    public JulianDay getStartDay() {
	    	return new JulianDay(SERankChartView.this.chartModel.getStartDate());
	    }
	    
	    // Data
	    @Override
	    public int getDateRangeMode() { return 1; }
	    	
	    // UI
	    public void saveLegendState() {
	    	// Non-positive divider positions are not saved, so a stored value is never overwritten
	    	// with 0 or less.
	    	int value = getDividerLocation();
	    	if (value > 0)
	    		getInput().getProject().GetProjectStorage().setIntPreference(LEGEND_DIV_KEY, value);
	    }

	     public void onZoomChanged() {
      	 // Zoom width comes from chartModel's max value; annotations are reset so they are redrawn
      	 // for the new zoom.
      	 setZoomMillis(SERankChartView.this.chartModel.getMaxValue());
      	 resetAnnotations();
	     }

	    public void setupLegend() {
        // Default divider is 70% of the main frame height less 100; a 900-pixel frame gives .7 *
        // 800 = 560, used only when no LEGEND_DIV_KEY preference is stored.
        int max = (int) (.7 * (UserInterface.getMainFrame().getHeight() - 100));
        int valueIdx =
          getInput().getProject().GetProjectStorage().getIntPreference(getLastSelectedValueRangeIndexKey(), 0);
        
        this.restoreDividerLocation(getInput().getProject().GetProjectStorage().getIntPreference(
        		  LEGEND_DIV_KEY, max));
        this.legendSeriesId = valueIdx;
    }
     @Override
     public boolean isSeriesEnabled(String seriesName) {
     	// In single-date mode, and when the filter text is empty, every series is enabled;
     	// otherwise ReportUtils.matchesFilter decides by series name.
     	if (!host.isMultipleDateMode()) {
     		return true;
     	}
         String criteria = filterComponent.GetFilterText();

         if (criteria.length() == 0) {
             return true;
         }

         if (ReportUtils.matchesFilter(filterComponent, seriesName)) { 
             return true;
         } else {
             return false;
        }
    }
     @Override
     public boolean isSeriesSelected(TimeSeries series, String seriesName) {
        // Series are selected by key prefix: with display name "E" for the stored id, a key "E -
        // page" matches and "F - page" does not. An id without a display name selects every
        // series.
        String se = SearchEngineRegistry.getInstance().getDisplayNameById(
            selectedRangeIndex);
        if (se == null) return true;
        
        String seriesKey = series.getKey().toString();
        if (seriesKey.startsWith(se + " - ")) return true;
        
        return false;
    }
    
    @Override
    public int getValueRangeIndex() {
        // Reads the stored index, defaulting to 0, and records it in legendSeriesId as a side
        // effect.
        int rangeIndex =
                getInput().getProject().GetProjectStorage().getIntPreference(
                    getLastSelectedValueRangeIndexKey(), 0);
        legendSeriesId = rangeIndex;
        return rangeIndex;
    }
    @Override
    public int getQueryTarget() {
    	return 0;
    }
    @Override
    public void beforeQuery() {
    }
    
    // Data comparisons
    boolean isFlagSet(DatabaseChangeInfo dbChangeInfo) {
    	// True only when every bit of CHANGE_TYPE_3 is set in the flags; a null info gives false.
    	if (dbChangeInfo == null) return false;
    	int flags = dbChangeInfo.getFlags();
    	if ((flags & DatabaseChangeInfo.CHANGE_TYPE_3) ==
    		DatabaseChangeInfo.CHANGE_TYPE_3) return true;
		 return false;
    }
    
    private void refreshIfChanged(int startDate, int endDate,
    		int selectedSeId,
    		int queryId, AbstractList selectedPages) {
    	InputValues inputValues = null;
    	boolean refresh;
    	
    	// reuse the current chart data unless a refresh is pending
    	if (!refreshPending) {	
    		inputValues = SERankChartView.this.chartModel.getChartData();
    	}
    	// inputValues is non-null only when no refresh is pending, so a pending refresh always
    	// leads to loadData.
    	if (inputValues != null) {
    		// Chart data of type -3 ends the method without any reload.
    		if (inputValues.getType() == -3) {
    			return;
    		}
    		// Reloads when DateRangePanel.matchesSerank accepts the current chart data; otherwise
    		// the existing data is rebuilt and redrawn.
    		refresh = DateRangePanel.matchesSerank(inputValues) ||
    			refreshPending;
    	} else {
    		refresh = refreshPending;
    	}
    	// new filter/date changed/snapshot
    	if (refresh) {
    	    loadData(startDate, endDate, queryId,
    	    		selectedPages, SERankChartView.this.chartModel.getMinValue(),
    	    		SERankChartView.this.chartModel.getMaxValue());
    	}
    	// just matcher change
    	else {
    		buildChartData();
    		refreshLater();
    	}
    	refreshPending = false;	
    }

    private boolean needsFullReload(DatabaseChangeInfo dbChangeInfo) {
    	// Any one of these ten change types forces a database reload in showResults.
    	return dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_12) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_13) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9);
    	
    }
    private boolean needsFilterReload(DatabaseChangeInfo dbChangeInfo) {
    	// These four change types only rebuild the chart data from what is already loaded.
    	return dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_7) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6) ||
    		dbChangeInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4);
    	}
	   }
  

  // ------------------------------------------------------------------------
  
  private class FilterComponent extends FilterPane {
  	public FilterComponent(ResourceBundle bundle) {
  		super(bundle, true);
  		// Adds the FilterPane's default criteria before first use.
  		AddDefaultCriterias();
  	}
  	@Override
  	public void FilterData() {
	  // A filter change only calls refreshLater on the output panel; no new query is queued here.
	  chartOutputPanel.refreshLater();
  	}
  }
}
