/*
 * Builds a report output view that shows data across several dates, joining a MultipleDateInput
 * range controller to an output panel that subclasses supply through createOutputPanel. The
 * constructor links the controller, the report input panel and the output panel, and fills a combo
 * of maximum-value choices; picking one makes the output panel recompute its chart bounds. A
 * filter bar, built once on demand, holds a label, a filter combo and a filter pane; choosing a
 * filter refreshes the output panel, or reloads data when the report is not ready. Settings go to
 * project storage under keys made of the subclass's prefix plus fixed suffixes. getFilterBar or
 * getFilterPanel must run before loadSettings, hasVisibleFilter or setFilterVisible, since these
 * use the controls it creates.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.changes.ChangeType;
import com.evdevel.awebrank.dates.DateTemplate;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputListener;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.Messages;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Subclasses supply the output panel, the storage key prefix, and the lookup and assignment of a
 * ChangeType filter for a view.
 */
public abstract class MultipleDateView extends OutputView implements ReportInputListener{

    /**
     * Supplies the date selection and acts as input source for both the report input panel and the
     * report panel; it also keeps a reference to the output panel.
     */
    private MultipleDateInput rangeController;
    private RangeCombo rangeCombo;
    private MultipleDateOutputPanel outputPanel;
    private UIOutputViewManager viewManager;
    private ReportInputPanel inputPanel;
    private Project project;
    private FilterCombo filterCombo;
    private JLabel filterLabel;
    private FilterComponent filterPane;
    private JPanel filterPanel;
    /**
     * The key suffixes below are appended to getStorageKeyPrefix(), so prefix P gives keys such as
     * P.RangeIndex.
     */
    public static final String RANGE_INDEX_KEY=".RangeIndex";
    private JPanel rangePanel;
    private static final String MULTIPLE_DATE_ID_KEY = ".MultipleDateID";
    private static final String MULTIPLE_DATE_INDEX_KEY = ".MultipleDateIndex";
    public static final String MULTIPLE_DATE_FILTER_KEY = ".MultipleDateFilter";
    /**
     * Range combo index used when storage has no saved value; index 0 is the "all" entry that the
     * constructor adds first.
     */
    public static final int DEFAULT_INDEX=0;
    
    public MultipleDateView(ReportPanel forReport, ReportInputPanel inputPanel, 
            UIOutputViewManager viewManager, int visualizerType) {
    
        super(forReport);
        this.viewManager=viewManager;
        this.inputPanel = inputPanel;
        // The controller takes this view, the output panel is built from the controller, and then
        // it is handed back to it, so these steps must stay in this order.
        rangeController = new MultipleDateInput(forReport, inputPanel,this);
        outputPanel = createOutputPanel(forReport, rangeController, this, visualizerType);
        rangeController.setOutputPanel(outputPanel);
        inputPanel.setInputSource(rangeController);
        rangeController.bindOutputPanel(outputPanel);
        // The report panel's data is cast to Project; loadSettings and saveSettings use its
        // storage.
        project=(Project)getReportPanel().getData();
        rangeCombo=new RangeCombo();
        ArrayList arr=new ArrayList();
        arr.add("10");arr.add("20");arr.add("30");arr.add("40");arr.add("50");
        arr.add("100");arr.add("200");arr.add("300");arr.add("400");arr.add("500");arr.add("1000");
        // Eleven numeric entries plus the "all" entry make twelve rows, so every item is listed
        // without scrolling.
        rangeCombo.setMaximumRowCount(arr.size()+1);
        // The localized "all" entry goes first at index 0, which puts the numbers at index 1 and
        // up; index 3, for example, selects "30".
        rangeCombo.addItem(Messages.getString(AbstractApplication.GetResourceBundle(), "position.range.all"));
       
        for(int i=0;i<arr.size();i++){
            rangeCombo.addItem(arr.get(i));
        }
        
        rangeCombo.addItemListener(new ItemListener() {
             public void itemStateChanged(ItemEvent e) {
                 // Only SELECTED events count, because a change also fires DESELECTED for the old
                 // item, and bounds are updated only while the output panel is valid.
                 if(e.getStateChange()==ItemEvent.SELECTED &&
                         outputPanel.isValid()){
                     outputPanel.updateChartBounds();
                 }
             }
        });
        
    }
    
    public abstract boolean isMultipleDateEnabled();
    public abstract ChangeType findFilter(OutputView dateView);
    public abstract void setFilter(OutputView dateView, ChangeType filter);
    @Override
    public JPanel getHeaderPanel() {
        
        // The header and the footer both receive the same cached range panel.
        return createRangePanel();        
        
    }
    
    @Override
    public JPanel getFilterBar() {
        // Built once; later calls return the same panel, so the listener below is added only once.
        if (filterPanel != null) {
            return filterPanel;
        }
        
        // filter panel
        filterPanel = new JPanel(new BorderLayout());
        JPanel filterLeftSide= new JPanel(new GridBagLayout());
        
        filterPanel.add(filterLeftSide,"West");
        GridBagConstraints gbc= new GridBagConstraints();
        gbc.gridy=0;
        gbc.gridx=0;
        gbc.insets=new Insets(0,4,0,4);
        gbc.anchor=GridBagConstraints.WEST;
        filterLeftSide.setBorder(BorderFactory.createEmptyBorder(
                	1,
                	0,
                	2,
                	0));
        filterPanel.add(filterLeftSide,BorderLayout.WEST);
        // filter label 
        filterLabel = new JLabel(Messages.getString("current.filter"));
        filterLeftSide.add(filterLabel,gbc);
        
        // filter combo box 
        filterCombo= new FilterCombo();
        FilterComboBinder.bind(filterCombo);
        gbc.gridx=1;
        filterLeftSide.add(filterCombo,gbc);
        
        filterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(getReportPanel().isReportEnabled() &&
                        isReportReady()){
                    // Starts at 0, the default filter, so a null selection applies that filter.
                    int selectedID=0; //default filter
                    Integer combSelected=(Integer)filterCombo.getSelectedItem();
                    if(combSelected!=null)
                        selectedID=combSelected.intValue();
                    //check if the user selected "Define Filter" option
                    if(selectedID==-2){
                        // DefineFilter returns the ID that replaces -2; the result is then checked
                        // against the current filter like any other choice.
                        selectedID=filterCombo.DefineFilter();
                    }
                    
                    //check if this filter was already applied
                    boolean changesOld2False=false;
                    
                    // changesOld2False is true only when the combo's current filter ID is -1; it
                    // is passed on to refreshTable.
                    if(filterCombo.GetSelectedFilterID()==-1){
                        changesOld2False=true;
                    }
                    // Choosing the filter that is already applied returns early, so nothing is
                    // refreshed.
                    if(selectedID==filterCombo.GetSelectedFilterID()){
                        return;
                    }
                    
                    // The new filter is stored first, then the table is refreshed and the view
                    // updated.
                    filterCombo.SetSelectedFilter(selectedID);
                    outputPanel.refreshTable(changesOld2False);
                    outputPanel.updateView();
                    
                }else{
                    // While the report is disabled or not ready, any combo action reloads data
                    // instead of applying a filter.
                    reloadData();
                }
            }
        });
        
        // filter pane
        if(filterPane==null){
            filterPane= new FilterComponent(AbstractApplication.GetResourceBundle());
        }
        gbc.gridx+=1;
        filterLeftSide.add(filterPane,gbc);
                
        return filterPanel;
    }
    
    public SimpleFilterPane getFilterPane(){
        return filterPane;
    }
    
    @Override
    public boolean hasVisibleFilter() {
        // True only when all three controls are visible.
        return filterLabel.isVisible()&&filterCombo.isVisible()&&filterPane.isVisible();
    }
    
    /**
     * Shows or hides the filter label, the FilterComboBox and the FilterPane by
     * calling setVisible(boolean) for these controls.
     * @param visible boolean which defines the controls visibility
     */
    @Override
    public void setFilterVisible(boolean visible) {
        filterLabel.setVisible(visible);
        filterCombo.setVisible(visible);
        filterPane.setVisible(visible);
        filterPanel.updateUI();
    }

    /**
     * Filter pane whose FilterData action re-registers the output panel.
     */
    private class FilterComponent extends SimpleFilterPane{
        public FilterComponent(ResourceBundle bundle){
            super(true,bundle);
        }
        
        @Override
        public void FilterData(){
            outputPanel.registerPanel();
        }

    }
    
    @Override
    public JComponent getMainComponent() {        
        return outputPanel.getPanel();
    }

    @Override
    public ReportInputSource getInputSource() {
        return rangeController;
    }
    
    @Override
    public JPanel getFooterPanel() {     
       
        return createRangePanel(); 
    }
    
    private JPanel createRangePanel(){
        // Built on the first call from the controller's panel and reused afterwards.
        if (rangePanel != null) 
            return rangePanel;
        // status panel
        JPanel statusPanel = rangeController.getPanel();        
         
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        // Left to right: label, 3 px gap, range combo, 3 px gap, the controller's status panel.
        p.add(new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "maximum.value")+":"));
        p.add(Box.createHorizontalStrut(3));
        p.add(rangeCombo);
        p.add(Box.createHorizontalStrut(3));
        p.add(statusPanel);
        rangePanel=p;
        return rangePanel;     
    }
    
    @Override
    public JPanel getFilterPanel(){
        // Builds the filter bar when needed, so callers get a panel without calling getFilterBar
        // themselves.
        if(filterPanel==null)
            getFilterBar();
        return filterPanel;
    }
    
    public int getSelectedRangeIndex(){
        return rangeCombo.getSelectedIndex();
    }
    
    public String getSelectedRangeValue(){
        // Returns the item text, such as "30", or the localized "all" text at index 0.
        return (String)rangeCombo.getSelectedItem();
    }
    
    
    
    @Override
    public String getIconPath() {        
        return "com/evdevel/awebrank/ui/table.png";
    }
    
    @Override
    public UIOutputViewManager getOutputManager() {        
        return viewManager;
    }
    
    public FilterCombo getFilterCombo() {
        return filterCombo;
    }
    
    public boolean isChangeShownInView(){
        return AbstractApplication.ShowChangeInMultipleDateView();
    }
    
    public Filter getSelectedFilter(){
        return filterCombo.GetSelectedFilter();
    }
    
    @Override
    public JComponent getOutputComponent() {        
        return outputPanel.getPanel();
    }
    @Override
    public String getTitle() {
        return Messages.getString("multi.date.view");
    }

    protected abstract MultipleDateOutputPanel createOutputPanel(ReportPanel forReport,
            MultipleDateInput dateInput, MultipleDateView view, int visualizerType);
    
    @Override
    public AbstractReportPanel getOutputPanel() {        
        return outputPanel;
    }

    @Override
    public void loadSettings() {        
        // Each read has a default for a missing key: range index 0, date ID -2, date index 0,
        // filter 0.
        int idx=project.GetStorage().getInt(getStorageKeyPrefix()+RANGE_INDEX_KEY,DEFAULT_INDEX);
        rangeCombo.setSelectedIndex(idx);
        
        int dateId=project.GetStorage().getInt(getStorageKeyPrefix()+MULTIPLE_DATE_ID_KEY,-2);
        int dateIdx=project.GetStorage().getInt(getStorageKeyPrefix()+MULTIPLE_DATE_INDEX_KEY,0);
        // The date ID and index are passed to the controller as one pair.
        rangeController.setDateSelection(dateId, dateIdx);
        
        int filterId=project.GetStorage().getInt(getStorageKeyPrefix()+MULTIPLE_DATE_FILTER_KEY,0);
        // Uses filterCombo, so the filter bar must already have been built.
        filterCombo.SetSelectedFilter(filterId);
        
        outputPanel.restoreLayout();       
    }
    protected abstract String getStorageKeyPrefix();

    @Override
    public void saveSettings() {        
        // Nothing is written unless both the controller and the output panel are valid, which
        // leaves earlier stored values in place.
        if(!isValid())
            return;
        project.GetStorage().setInt(getStorageKeyPrefix()+RANGE_INDEX_KEY,rangeCombo.getSelectedIndex());
        // The template's ID and index are saved under the same keys that loadSettings reads back
        // as a pair.
        DateTemplate tmpl=rangeController.getDateTemplate();
        project.GetStorage().setInt(getStorageKeyPrefix()+MULTIPLE_DATE_ID_KEY,tmpl.getId());
        project.GetStorage().setInt(getStorageKeyPrefix()+MULTIPLE_DATE_INDEX_KEY, tmpl.getIndex());
        project.GetStorage().setInt(getStorageKeyPrefix()+MULTIPLE_DATE_FILTER_KEY,filterCombo.GetSelectedFilterID());
        outputPanel.saveLayout();
        
    }

    /**
     * Registers the view manager with the project and adds the range controller as an input
     * source; registerOutputView does only the first of these.
     */
    public void attachToReport() {        
        ((Project)getReportPanel().getData()).SetUIReportOutputView(getReportPanel(), viewManager);
        getReportPanel().addInputSource(rangeController);

    }
    @Override
    public void registerOutputView() {
        ((Project)getReportPanel().getData()).SetUIReportOutputView(getReportPanel(), viewManager);
    }
    /**
     * Input change events are ignored here.
     */
    public void onInputChanged(ReportInputChangedEvent e) {
        
    }
    
    public boolean isValid(){
        // Valid only when both the controller and the output panel are valid; saveSettings depends
        // on this.
        return rangeController.isValid()&&outputPanel.isValid();
    }
    
    public UIOutputViewManager getViewManager() {
        return viewManager;
    }
    
}
