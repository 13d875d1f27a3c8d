/*
 * Shows search engine ranking history as a chart, together with a settings panel and a text
 * filter. The constructor links a ChartRange input panel to the inner SERankChartOutputPanel in
 * both directions and adds the input panel to the report's input container. The settings and
 * filter panels are built lazily and are registered with the ReportController on every get.
 * processData reads the selected engine, query and pages from the shared input panels. It then
 * uses the pending ChangeType and the refreshRequested flag to decide whether to reload chart data
 * or only refilter the series already loaded. A series is drawn only if its key starts with the
 * selected engine name and, when filtering is enabled, it matches the filter text.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ChartRange;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

public class SERankChartView extends OutputView {
   
   private ReportController reportController;
   /**
    * Set by both refresh paths. It forces a data reload in updateChart and stops the input panel's
    * filter setting from being read there. It is cleared once processing finishes.
    */
   private boolean refreshRequested;
   public static final String LEGEND_DIV_SE_KEY="LegendDivSE";
   
   
   private UIOutputViewManager outputViewManager;
   private SERankChartOutputPanel chartOutputPanel;
   private ChartRange chartInputPanel;
   private ReportInputPanel inputPanelContainer;
   /**
    * Values offered for the position range in the settings panel.
    */
   private ArrayList positionOptions;
   private ResourceBundle resourceBundle;
   private JPanel filterPanel;
   private FilterComponent filterComponent;
   private JPanel settingsPanel;   

   public SERankChartView(ReportPanel reportPanel, ReportInputPanel inputPanelContainer, UIOutputViewManager outputViewManager)
   {
      super(reportPanel);
      
      // The report panel must also be a ReportController, otherwise this cast throws
      // ClassCastException.
      this.reportController = (ReportController) reportPanel;
      this.outputViewManager = outputViewManager;
      this.inputPanelContainer = inputPanelContainer;
      this.positionOptions = new ArrayList();
      positionOptions.add("10");
      positionOptions.add("20");
      positionOptions.add("30");
      positionOptions.add("40");
      positionOptions.add("50");
      positionOptions.add("100");
      
      resourceBundle = Application.GetResourceBundle();
      
      chartOutputPanel = new SERankChartOutputPanel(reportPanel);
      // The input panel and output panel each receive a reference to the other, and the input
      // panel is added to the shared container. This lets position and day-range queries go
      // through chartInputPanel.
      chartInputPanel = new ChartRange(reportPanel, inputPanelContainer, this);
      chartOutputPanel.setInputPanel(chartInputPanel);
      inputPanelContainer.addInputPanel(chartInputPanel);
      chartInputPanel.setOutputPanel(chartOutputPanel);
   }
   
   public JulianDay getEndDay() {
      // A new JulianDay is built from the input panel's day id on each call.
      return new JulianDay(chartInputPanel.getEndDayId());
   }
   
   public JulianDay getStartDay() {
      return new JulianDay(chartInputPanel.getStartDayId());
   }
   
   public int getFirstPosition() {
      return chartInputPanel.getFirstPosition();
   }
   
   public int getLastPosition() {
      return chartInputPanel.getLastPosition();
   }

   @Override
   public ReportInputSource getInputPanel() {
      
      return this.chartInputPanel;
   }

   @Override
   public JPanel createSettingsPanel() {
   	this.settingsPanel = this.chartInputPanel.createPanel(positionOptions);
   	return this.settingsPanel;
	}
   
   @Override
   public JPanel getSettingsPanel() {      
   	// The panel is built on first use, but it is registered with the controller on every call.
   	if (settingsPanel==null)
   		createSettingsPanel();
   	reportController.registerSettingsPanel(settingsPanel);
		return settingsPanel;
	}

	@Override
	public void setFilterVisible(boolean visible){	   
	   // filterPanel is assigned only in createFilterPanel, so that method must have run before
	   // this one and isFilterVisible are called.
	   this.filterPanel.setVisible(visible);
	}
	
	@Override
	public boolean isFilterVisible(){	   
	   return this.filterPanel.isVisible();
	}
	
	@Override
	public AbstractReportPanel getOutputPanel() {
		return this.chartOutputPanel;
	}
   
   @Override
   public JComponent getChartComponent() {
      
      return this.chartOutputPanel.getChartPanel();
   }
   
   @Override
   public JComponent attachChartComponent() {
      
      // The chart panel is registered with the controller each time it is attached.
      JPanel settingsPanel = chartOutputPanel.getChartPanel();
      this.reportController.registerChartPanel(settingsPanel);
      return settingsPanel;
   }
   
   @Override
   public JPanel createFilterPanel() {
      // The filter component is created once, with empty text and the first criterion selected,
      // and is reused whenever the filter panel is rebuilt.
      if (this.filterComponent==null){
          this.filterComponent = new FilterComponent(resourceBundle);
          this.filterComponent.SetCustomTooltip(resourceBundle.getString("url.title"));
          this.filterComponent.SetFilterText("");
          this.filterComponent.SetSelectedIndex(0);      
       }

       // A new wrapper panel is built on every call, holding the same filter component aligned to
       // the west.
       this.filterPanel = new JPanel(new BorderLayout());  	
      JPanel innerPanel = new JPanel(new GridBagLayout());
     
      innerPanel.setBorder( BorderFactory.createEmptyBorder()  );
      
      GridBagConstraints c = new GridBagConstraints();
      c.gridy = 0;
      c.gridx = 0;
      c.insets = new Insets(3,0,4,0);      
      innerPanel.add(filterComponent, c);
      this.filterPanel.add(innerPanel, BorderLayout.WEST);
  	   // Initial visibility follows whether the controller has filtering enabled.
  	   setFilterVisible(reportController.isFilterEnabled());
        
      return this.filterPanel;
   }
   
   @Override
   public JPanel getFilterPanel() {
	   if (this.filterPanel==null)
		   createFilterPanel();
	   reportController.registerFilterPanel(filterPanel);
	   return filterPanel;
   }
   
   @Override
   public UIOutputViewManager getOutputViewManager() {
      
      return outputViewManager;
   }
   
   public void refresh() {
      
      ((Project)getReportPanel().getProject()).SetUIReportOutputView(getReportPanel(), this.outputViewManager);
      // Sets refreshRequested before asking the report panel to update only the chart's input
      // panel, so the next processing pass reloads data.
      Vector ReportInputPanels = new Vector();
      ReportInputPanels.add(this.chartInputPanel);
      refreshRequested = true;
      getReportPanel().updateInputPanels(ReportInputPanels);
   }
   
   @Override
   public void onActivate() {
      
      ((Project)getReportPanel().getProject()).SetUIReportOutputView(getReportPanel(), this.outputViewManager);        
      // Activation redraws from current inputs without setting refreshRequested.
      refreshChart();
   }
   
   @Override
   public void loadSettings() {
      
      // The input settings are loaded first, then the legend height, then the view manager's
      // settings from project storage, keyed by this report's id.
      this.chartInputPanel.loadSettings();
      this.chartOutputPanel.initLegendHeight();
      
      AWRUIOutputViewManager manager = (AWRUIOutputViewManager)outputViewManager;
      manager.loadViewSettings( reportController.getProject().GetProjectStorage(), getReportPanel().getReportId());
   }
   
   @Override
   public void saveSettings() {
      
      // Mirrors loadSettings, writing the same three groups back to storage.
      this.chartInputPanel.saveSettings();
      this.chartOutputPanel.storeLegendHeight();
      AWRUIOutputViewManager manager = (AWRUIOutputViewManager)outputViewManager;
      manager.saveViewSettings( reportController.getProject().GetProjectStorage(), getReportPanel().getReportId());
   }

   /**
	 * Check if data is ready
	 */
	public boolean hasData() {	    
	    // Data counts as ready only when both the input panel and the output panel report it.
	    return (chartInputPanel.isDataReady() && chartOutputPanel.isDataReady());      
	}

	@Override
	public String getIconPath() {
		return "com/evdevel/awebrank/ui/chart.png";
	}
   
   public void refreshChart()
   {
      // The position range is applied from the input panel before the chart is reset and redrawn.
      chartOutputPanel.setUpdating(true);
      chartOutputPanel.setPositionRange(chartInputPanel.getFirstPosition(), chartInputPanel.getLastPosition());
      chartOutputPanel.resetChart();
      chartOutputPanel.redraw();
   }

   /**
    * Get Series map
    */
   public HashMap getSeriesMap() {
	   return chartOutputPanel.getSeriesMap();
   }

@Override
public String getTitle() {	
	return ReportUtils.chartTitle;
}

   class SERankChartOutputPanel extends ChartOutputPanelBase{

      /**
       * The legend size is cached from project storage under getStorageKey(), with a default of 0.
       * selectedEngineIndex is -1 until processData records the selected engine id.
       */
      private int legendStorageId = -1;
      private int selectedEngineIndex = -1;
      
      public SERankChartOutputPanel(ReportPanel reportPanel) {
         super(reportPanel, true, "cr.pos", true);
      }


      @Override
      public void refresh() {
         // An inactive view defers the refresh; an active one sets refreshRequested and asks the
         // parent panel for a refresh.
         if (!SERankChartView.this.isViewActive()) {
            SERankChartView.this.deferRefresh();
            return;
         }
            
         Application.log(Level.FINEST, "[" + getPanelName() + "] Refresh called");
         refreshRequested = true;
         getParentPanel().requestRefresh(this);
      }
      
      public void onSourceChanged( ChangeType cType) {
         
         
      }
      
      @Override
      public String getInfoText() {
         
         return null;
      }
      
      @Override
      public String getPanelName() {
	
         return "SERankChartOutputPanel";
      }
      
      @Override
      public synchronized void processData() {

         Application.log(Level.FINEST, "[" + getPanelName() + "] Process & Refresh UI.");
         int seId = SEInputPanel.getDefault( (Project)getParentPanel().getProject() ).getSelectedSEId();

         Query query = KeywordInputPanel.getInstance((Project)getParentPanel().getProject() ).getSelectedQuery();
         // A missing query is passed on as id -1.
         int qId = (query != null) ? query.GetID() : -1;

         AbstractList urls = URLInputPanel.getInstance((Project)getParentPanel().getProject()).getSelectedPages();
         int startDayId = chartInputPanel.getStartDayId();
         int endDayId = chartInputPanel.getEndDayId();

         this.selectedEngineIndex = seId;
         
         //Init search engine legend panel size
         initLegendSize(qId, urls);
         
         // With no earlier data, the chart is marked as having no data and then fully processed,
         // without consulting pending changes.
         if (!isDataReady()) {

            //The chart doesn't have previous data. The default view is set as 'no data to display'.
            setDataAvailable(false);
            processChartData(startDayId, endDayId, qId, urls,
               chartInputPanel.getFirstPosition(), chartInputPanel.getLastPosition());
            return;
         }

         // A null pending change goes to updateChart, which decides between a reload and a
         // refilter based on refreshRequested and the filter setting.
         ChangeType cType = reportController.getPendingChange(SERankChartView.this);

         if (cType == null) {
            updateChart(startDayId, endDayId, seId, qId, urls);
            return;
         }

         // Data-changing flags cause a full reload, and project or URL changes also clear the
         // filter text first. Flags that only affect the view just refilter. Any other flags
         // redraw nothing, but the pending change is still cleared.
         if (hasDataChangeFlags(cType)) {
            if (cType.HasFlag(ChangeType.kProjectChanged) ||
               cType.HasFlag(ChangeType.kUrlsChanged)) {
               filterComponent.SetFilterText("");
            }
            processChartData(startDayId, endDayId,
               qId, urls, chartInputPanel.getFirstPosition(), chartInputPanel.getLastPosition());
         } else if (hasStatusFlags(cType)){
            prepareFiltering();
            filterData();
         }

         // Both markers are cleared so the same change is not handled again on the next call.
         refreshRequested = false;
         reportController.setPendingChange(SERankChartView.this, null);
      }
      
      @Override
      public AbstractResultSet getResultSet() { return null; }
      
      @Override
      public JulianDay getRangeEndDay() {
         
         return new JulianDay( chartInputPanel.getEndDayId());
      }
      
      @Override
      public JulianDay getRangeStartDay() {
         
         return new JulianDay( chartInputPanel.getStartDayId());
      }
      
      @Override
      public int getChartMode() {
        
         return 1;
      }
      
      
      public void storeLegendHeight() {
         // Only a positive height is stored under LEGEND_DIV_SE_KEY; zero or a negative height
         // leaves the stored value as it was.
         int dimension = getLegendHeight();
         if(dimension>0)
          getParentPanel().getProject().GetProjectStorage().SetInt( LEGEND_DIV_SE_KEY, dimension);
      }
      
      
      @Override
      public void updateRange() {
         // The last position from the input panel becomes the maximum position before the axis is
         // updated.
         setMaxPosition( chartInputPanel.getLastPosition());
         updateAxis();
      }
      

      
      boolean isDataUpdate(ChangeType cType) {
         
         // Returns true only when the kDataUpdated bit is set; a null change type returns false.
         if (cType == null) return false;
         
         if ( (cType.GetFlags() & ChangeType.kDataUpdated) == ChangeType.kDataUpdated) {
            return true;
         }
         return false;
      }
      
      
      public void initLegendHeight() {
         
         // The default legend height is 80% of the main frame height minus 100. For example, a
         // 1000-pixel frame gives (1000 - 100) * 0.8 = 720. A stored value takes priority over
         // this default.
         int height = (int)( (UserInterface.getMainFrame().getHeight() - 100 )*0.8);
         legendStorageId = getParentPanel().getProject().GetProjectStorage().GetInt(getStorageKey(), 0);
         setLegendHeight(getParentPanel().getProject().GetProjectStorage().GetInt(
                  LEGEND_DIV_SE_KEY, height));
      }
      
      /**
       * Check if an series should be displayed on the chart or not.
       */
      @Override
      public boolean matchesFilter( String searchString ) {
         
         // Every series passes when filtering is disabled or the filter text is empty; otherwise
         // the ReportUtils simple filter decides.
         if( !reportController.isFilterEnabled() )
            return true;
         
         if ( filterComponent.GetFilterText().length() == 0)
            return true;
      
         //Test the simple filter
         if (ReportUtils.matchesSimpleFilter(filterComponent, searchString)){
            return true;
         }
            
         return false;
      }
      
      /**
       *
       * Filter to show only the series corresponding to the selected Search Engine
       */
      @Override
      public boolean matchesSeries(TimeSeries ts, String searchString) {
         
         // If no engine name exists for the selected id, every series is shown. The " - " suffix
         // makes the match exact on the name: with engine "Engine A", the key "Engine A - page"
         // matches but "Engine AB - page" does not.
         String selectedSEName = SearchEngineRegistry.getInstance().getEngineName(selectedEngineIndex);
         
         if ( selectedSEName == null)
            return true;
         
         String serieName = ts.getKey().toString();
         if(serieName.startsWith(selectedSEName + " - ")) {            
            return true;
         }
         
         return false;
      }
      
      @Override
      public int getStoredLegendSize() {
         
         // The size is re-read from storage on every call, defaulting to 0, and the cached field
         // is updated.
         legendStorageId = getParentPanel().getProject().GetProjectStorage().GetInt(getStorageKey(), 0);
         return legendStorageId;
      }

      @Override
      public int getRefreshMode() {
         
         return 0;
      }
      
      @Override
      public void onClose() {
         
      }

      private void updateChart(int startDayId,
            int endDayId, final int seId, final int qId, final AbstractList urls) {
         
         DataFilterSetting fSetting = null;
         // The input panel's filter setting is consulted only when no refresh was requested; a
         // requested refresh always reloads.
         if (!refreshRequested) {
            
            fSetting = chartInputPanel.getFilterSetting();
         }

         //reprocess data
         boolean refreshDataNeeded = false; 
         if( fSetting != null){
            
            //exit if no data change
            if( fSetting.getChangeCode() == -3){
               
               return;
            }
            
            // Data is reloaded when ReportContext says the setting needs it or a refresh was
            // requested; otherwise only the loaded series are refiltered.
            refreshDataNeeded = ReportContext.requiresReload(fSetting) || refreshRequested;
         }else {//no filtering change
            
            refreshDataNeeded = refreshRequested;
         }
         
         if(refreshDataNeeded) { //reprocess data
         
            processChartData(startDayId, endDayId, qId, urls,
               chartInputPanel.getFirstPosition(), chartInputPanel.getLastPosition());
         }else 
         {
            prepareFiltering();
            filterData();
         }

         refreshRequested = false;
      }

      /**
       * These flags change the data behind the chart, so processData reloads for any of them.
       */
      private boolean hasDataChangeFlags(ChangeType cType) {
         if ((cType.HasFlag(ChangeType.kProjectChanged)) ||
            (cType.HasFlag(ChangeType.kUrlsChanged)) ||
            (cType.HasFlag( ChangeType.kQueryChanged)) ||
            (cType.HasFlag( ChangeType.kEngineChanged)) ||
            (cType.HasFlag(ChangeType.kDateRangeChanged)) ||
            (cType.HasFlag(ChangeType.kDataUpdated)) ||
            (cType.HasFlag(ChangeType.kPositionRangeChanged)) ||
            (cType.HasFlag(ChangeType.kRankingsAdded)) ||
            (cType.HasFlag( ChangeType.kRankingsRemoved)) ||
            (cType.HasFlag( ChangeType.kSettingsChanged))) {
            
            return true;
         }

         return false;
      }

      /**
       * These flags change only which loaded series are shown, so processData refilters without
       * reloading.
       */
      private boolean hasStatusFlags(ChangeType cType) {
         if ((cType.HasFlag( ChangeType.kViewChanged)) ||
            (cType.HasFlag( ChangeType.kFilterChanged)) ||
            (cType.HasFlag( ChangeType.kSelectionChanged))) {
            
            return true;
         }
         return false;
      }   
   }//SERankChartOutputPanel
   
   /**
    * Filter pane created with the default criteria; its FilterData hook refilters the chart's
    * loaded series.
    */
   private class FilterComponent extends FilterPane{
      public FilterComponent(ResourceBundle strRez) {        
         
         super(strRez,true); 
         AddDefaultCriterias();
      }
      
      @Override
      public void FilterData(){
         chartOutputPanel.filterData();
      }
    
   }
}//SERankChartView
