/*
 * Builds and drives the current-rank report view: the constructor links the CurrentRankColumns
 * table, the input panel and a shared ReportContext, and an ExtendedCurrentRankOutputPanel does
 * the drawing. A filter bar holds a filter combo, a criteria pane and a column-selector button.
 * Combo changes and pane filtering both run the same output-panel sequence: filter, refresh,
 * update view. A boolean mode is set from two menu items or toggleMode and is mirrored into the
 * pane's second criterion label. loadSettings reads the mode, filter state and column order and
 * selection from project storage, and saveSettings writes them back. Both use the combo and pane
 * that only createFilterPanel creates, so the filter bar must be built first.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Main panel for extended report (current rank against search engines)
 *  
 */
public class ExtendedCurrentRankView extends OutputView implements ReportInputListener
{
    /**
     * loadSettings checks menu item 0 when this is true and item 1 when it is false; the menu
     * listener flips it only when the clicked item disagrees with it.
     */
    private boolean extendedMode;
    
    private boolean savedExtendedMode;
    
    public static final String MODE_SETTING_KEY = "ExtendedCurrentRankMode";
    
    /**
     * Default for MODE_SETTING_KEY when project storage holds no value, so a project without a
     * stored mode starts with extendedMode true.
     */
    public static final boolean ENABLED = true;
    
    /**
     * Key prefixes: each column name from CurrentRankColumns.ITEM_NAMES is appended, giving one
     * stored order entry and one stored selected flag per column.
     */
    public static final String ITEMS_SELECTED_KEY = "ExtendedCurrentRankItemsSelected";
    public static final String ITEMS_KEY = "ExtendedCurrentRankItems";
    /**
     * Indexed like ITEM_NAMES. When selectedItems is rebuilt, each entry is also read as a column
     * index into itemSelected, so every value must lie within 0..ITEM_NAMES.length-1.
     */
    private int[] itemOrder;
    private boolean[] itemSelected;
    /**
     * Column indices to show, in display order. The field is null until loadItemSettings runs, and
     * getSelectedItemCount reports that as zero.
     */
    private int[] selectedItems;
    
    private JPanel filterPanel;
    
    private JPanel mainPanel;
    
    private JCheckBoxMenuItem[] modeMenuItems;
    
    private ExtendedCurrentRankOutputPanel outputPanel;
    
    private ReportContext reportView;
    /**
     * Resolved once when the class loads, so the tooltip text is fixed for the life of the class.
     */
    private static final ResourceBundle resourceBundle = Application.GetResourceBundle();
    private static final String tooltip = Messages.getString(resourceBundle,"extended.tooltip");
    
    private ReportInputPanel inputPanel;
    
    private UIOutputViewManager outputViewManager;
    
    private CurrentRankColumns rankReport;
    
    private JButton columnButton;
    
    private FilterCombo filterCombo;
    
    private JLabel filterLabel;
    private ExtendedFilterPane filterPane;
    
    /**
     * Filter id the combo settled on in loadSettings after applying the stored FILTER_KEY value.
     */
    private int savedFilterId;
    
    /**
     * FILTER_CHOICE_KEY and SUB_FILTER_CHOICE_KEY hold the pane's criteria indices,
     * FILTER_TEXT_KEY holds its text, and FILTER_KEY holds the combo's filter id.
     */
    public static final String FILTER_CHOICE_KEY = "SECurrentRankReportURLQueryFilterChoice";
    public static final String SUB_FILTER_CHOICE_KEY = "SubSECurrentRankReportURLQueryFilterChoice";
    public static final String FILTER_TEXT_KEY = "SECurrentRankReportURLQueryFilter";
    public static final String FILTER_KEY = "ExtendedCurrentRankFilter";

    /**
     * The ReportContext is built around the table, the input panel and this view. The output panel
     * receives that context, this view registers as its input listener, and the input panel is
     * then pointed at the same context, so all of them share one context.
     */
    ExtendedCurrentRankView(CurrentRankColumns table, ReportInputPanel panel, UIOutputViewManager manager)
    {
        super(table);
        rankReport = table;
        outputViewManager = manager;
        inputPanel = panel;
        reportView = new ReportContext(table, inputPanel, this, 1);
        outputPanel = new ExtendedCurrentRankOutputPanel(table, reportView, this);
        reportView.addReportInputListener(this);
        inputPanel.setReportContext(reportView);
    }

    @Override
    public ReportInputSource getReportPanel()
    {
        return reportView;
    }

    /**
     * Returns the end date of this report
     */
    
    public int getEndJulianDay()
    {
        return reportView.getEndDateInput().getDate().GetJulianDay();
    }
    
    /**
     * Returns the start date of this report
     */
    
    public int getStartJulianDay()
    {
        return reportView.getStartDateInput().getDate().GetJulianDay();
    }

    @Override
    public JPanel getMainPanel()
    {
        // Lazily takes the context's input panel; later calls return the same cached panel.
        if (mainPanel == null)
            mainPanel = reportView.getInputPanel();
        return mainPanel;
    }

    @Override
    public JPanel getRootPanel()
    {
        // Ensures mainPanel is non-null before the table attaches it; the attach runs again on
        // every call.
        if (mainPanel == null)
            getMainPanel();
        rankReport.attachInputPanel(mainPanel);
        return mainPanel;
    }
    
    @Override
    public boolean isFilterSupported()
    {
        return true;
    }

    /**
     * Returns an array indicating the order of the selected items
     */

    public int[] getItemOrder()
    {
        return itemOrder;
    }

    /**
     * Returns an array containing the result set columns that are selected
     */

    @Override
    public int[] getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * Returns the number of selected items
     */
        
    public int getSelectedItemCount()
    {
        return selectedItems != null ? selectedItems.length : 0;
    }

    /**
     * Returns an array of flags indicating if an item is selected (used when
     * configuring)
     */

    public boolean[] getItemSelectedFlags()
    {
        return itemSelected;
    }

    /**
     * Flips the mode and resets the output panel. With forceNotification true, the flip happens
     * only while the mode is false, so such a call can turn the mode on but never off. With false,
     * it always flips.
     */
    public void toggleMode(boolean forceNotification)
    {
        if (forceNotification && extendedMode)
            return;
        extendedMode = !extendedMode;

        outputPanel.resetView();
    }

    @Override
    public JCheckBoxMenuItem[] getModeMenuItems()
    {
        // Builds the two items on the first call and returns the same array afterwards, so a
        // single listener pair is ever attached.
        if (modeMenuItems == null)
        {
            modeMenuItems = new JCheckBoxMenuItem[2];
            modeMenuItems[0] = new JCheckBoxMenuItem(Messages.getString(Application
                    .GetResourceBundle(), "se.title"));
            modeMenuItems[1] = new JCheckBoxMenuItem(Messages.getString(Application
                    .GetResourceBundle(), "query.title"));
            
            // One listener serves both items. The mode changes only when the clicked item is now
            // checked and the mode disagrees with it. Example: mode false and item 0 checked gives
            // mode true and a view reset; clicking item 0 again with mode true does nothing.
            ActionListener listener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (e.getSource().equals(modeMenuItems[0]))
                    {
                        if (modeMenuItems[0].isSelected() && !extendedMode)
                        {
                            extendedMode = !extendedMode;
                            outputPanel.resetView();
                        }    
                    }
                    else
                    {
                        if (modeMenuItems[1].isSelected() && extendedMode)
                        {
                            extendedMode = !extendedMode;
                            outputPanel.resetView();
                        }    
                    }                    
                    // Whichever item was clicked, the report's view mode ends up as 1.
                    if( ((CurrentRankColumns) getReport()).getViewMode() != 1){
                        ((CurrentRankColumns) getReport()).setViewMode(1);
                    }                
                }
            };
            modeMenuItems[0].addActionListener(listener);
            modeMenuItems[1].addActionListener(listener);
        }
        return modeMenuItems;
    }

    /**
     * Returns the title for the grouping box on the reports settings panel
     */
    
    @Override
    public String getGroupingTitle()
    {
        return Messages.getString(AbstractApplication.GetResourceBundle(), "extcr.grouping");
    }
    
    /**
     * Can current rank report have a start date?
     */

    public boolean hasStartDate()
    {
        // A Julian day of -1 from the start date input means there is no start date.
        return reportView.getStartDateInput().getDate().GetJulianDay() != -1;
    }

    /**
     * The constructor registers this view with the context, but input changes need no action here.
     */
    public void onInputChanged(ReportInputChangedEvent event) {}

    @Override
    public AbstractReportPanel getOutputPanelView()
    {
        return outputPanel;
    }
    
    /**
     * Return the component used in the footer
     */
    
    @Override
    public JComponent getFooterComponent()
    {
        return outputPanel.getPanel();
    }
    
    /**
     * Returns the component that will be added to the settings panel
     */
    
    @Override
    public JComponent getSettingsComponent()
    {
        JPanel panel = outputPanel.getPanelComponent();
        // The table is handed the settings panel each time it is requested.
        rankReport.attachSettingsPanel(panel);
        return panel;
    }
    
    @Override
    public JPanel createFilterPanel()
    {
        // Built only once; later calls, including those through getFilterBarPanel, return the
        // cached panel.
        if (filterPanel != null) return filterPanel;
        
        /* create filter panel and filter combo box*/
        filterPanel = new JPanel(new BorderLayout());
        // The controls sit in one GridBagLayout row on the WEST side of the BorderLayout and are
        // placed left to right by increasing gridx.
        JPanel insets = new JPanel(new GridBagLayout());
        filterPanel.add(insets, BorderLayout.WEST);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(0, 4, 0, 4);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        insets.setBorder(BorderFactory.createEmptyBorder(1,0,2,0));
        filterPanel.add(insets, BorderLayout.WEST);
        
        filterLabel = new JLabel(Messages.getString(resourceBundle, "current.filter"));
        insets.add(filterLabel, gridBagConstraints);
        
        filterCombo = new FilterCombo();
        // Combo items are Integer filter ids, as the cast in the listener below relies on.
        FilterComboBinder.fill(filterCombo);
        gridBagConstraints.gridx = 1;
        insets.add(filterCombo, gridBagConstraints);
        
        filterCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reacts only when the report has results and this view is active; otherwise the
                // change goes to onFilterChangeRejected.
                if (getReport().hasResults() && isViewActive())
	            {
		            int filterId = 0;
		            // A null selection counts as filter id 0.
		            Integer item = (Integer)filterCombo.getSelectedItem();
		            if (item != null)
		                filterId = item.intValue();
		            if (filterId == -2) // calls custom dialog
		                filterId = filterCombo.DefineFilter();
		            // changed the filter ID, repaint the report
		            if (filterId == filterCombo.GetSelectedFilterID())
		                return;
		            // Reached only when the id differs from the active one, so choosing the
		            // current filter, or a dialog that returns it, skips the reload.
		            filterCombo.SetSelectedFilter(filterId);

		            // Passing null asks the output panel to refilter and rebuild from its own data
		            // before redrawing.
		            outputPanel.filterRankData(null);
		            outputPanel.refreshResults((SEResultSet) null);
		            outputPanel.updateView();
	            }
	            else
	                onFilterChangeRejected();
            }
        });
        
        // The first criterion is always URL. The second depends on whether the output panel is
        // query based when the bar is built, and updateModeLabels later relabels it whenever the
        // mode is loaded.
        filterPane = new FilterComponent(resourceBundle);
        filterPane.AddCriteria(resourceBundle.getString("url.title"), null,
                UserInterface.urlIcon);
        if(outputPanel.isQueryBased())
        {
        	filterPane.AddCriteria(resourceBundle.getString("query.title"), null,
        			UserInterface.keywordIcon);
        }
        else
        {
        	filterPane.AddCriteria(resourceBundle.getString("se.title"), null,
        			UserInterface.searchEngineIcon);
        	
        }
    
        
        // gridx 2 for the pane and gridx 3 for the button, after the label at 0 and the combo at
        // 1.
        gridBagConstraints.gridx++;
        insets.add(filterPane, gridBagConstraints);
        
        gridBagConstraints.gridx++;
        columnButton = new JButton(ButtonIcons.selectColumns);
        columnButton.setFocusable(false);
        columnButton.setToolTipText(Messages.getString(resourceBundle, "currentrank.selectcolumns.title"));
        // The fixed 24x22 size is applied only when DisplayUtil asks for fixed button sizes.
        if (DisplayUtil.useFixedButtonSize())
        {
            columnButton.setMinimumSize(new Dimension(24, 22));
            columnButton.setMaximumSize(new Dimension(24, 22));
            columnButton.setPreferredSize(new Dimension(24, 22));
            columnButton.setSize(new Dimension(24, 22));	  
        }
        // Insets and anchor change only after the pane is added, so only the button gets the
        // bottom inset and NORTH anchor.
        gridBagConstraints.insets = new Insets(0,4,2,4);
        gridBagConstraints.anchor = GridBagConstraints.NORTH;         
        insets.add(columnButton, gridBagConstraints);
        columnButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showColumnSelector();
            }});
        
        // Initial visibility follows the table's setting.
        setFilterVisible(rankReport.isFilterVisible());        
        
        return filterPanel;
    }    
    
    @Override
    public boolean isFilterPanelVisible ()
    {
        // True only when all four controls are visible.
        boolean isVisible = filterLabel.isVisible() && filterCombo.isVisible();
        return isVisible && filterPane.isVisible() && columnButton.isVisible();        
    }
    
    @Override
    public void setFilterVisible(boolean visible)
    {
        filterLabel.setVisible(visible);
        filterCombo.setVisible(visible);
        filterPane.setVisible(visible);
        columnButton.setVisible(visible);
        filterPanel.updateUI();
    }
    
    public int getSelectedFilterId()
    {
        return filterCombo.GetSelectedFilterID();
    }

    public Filter getSelectedFilter()
    {
        return filterCombo.GetSelectedFilter();
    }

    public String getFilterText()
    {
        return filterPane.GetFilterText();
    }
    
    public int getSelectedCriteria()
    {
        return filterPane.GetSelectedCriteria();
    }    
    
    public ExtendedFilterPane getFilterPane()
    {
        return filterPane;
    }
    
    @Override
    public JPanel getFilterBarPanel()
    {        
        // Builds the bar if needed. The table receives the pane on every call, not just the first.
        if (filterPanel == null)
            filterPanel = createFilterPanel();
        
        rankReport.attachFilterPane(filterPane);
        
        return filterPanel;
    }
    
    @Override
    public UIOutputViewManager getOutputViewManager()
    {
        return outputViewManager;
    }
    
    /**
     * Saves the table column width and report input panel settings in a 
     * MainInput report
     */

    public void applyReportView()
    {
        ((Project) getReport().getProject()).SetUIReportOutputView(getReport(), outputViewManager);
        // The context becomes the report's data source after the output view is stored in the
        // project.
        getReport().setDataSource(reportView);
    }

    // Saves the table column width and output panel data in a main input report
    @Override
    public void applyOutputView()
    {
        ((Project) getReport().getProject()).SetUIReportOutputView(getReport(), outputViewManager);
    }
    
    /**
     * Changes the report panel data source if the dates changed as a result of
     * normalizing
     */
    
    @Override
    public void refreshIfDatesChanged()
    {
        // Reattaches the context as data source only when the project reports that its dates
        // differ from the context's start and end days.
        if (((Project) getReport().getProject()).DatesAreDifferent(reportView.getStartDateInput().getDate()
                .GetJulianDay(), reportView.getEndDateInput().getDate().GetJulianDay()))        
            getReport().setDataSource(reportView);
    }
    
    public boolean isExtendedMode()
    {
    	return extendedMode;
    }
    
    @Override
    public void loadSettings()
    {
        ProjectStorage2 ts = rankReport.getProject().GetProjectStorage();
        
        // Column order and selection are loaded first, ahead of the mode and
        // outputPanel.initialize.
        loadItemSettings((ProjectStorage) ts);
        
        // A missing key yields ENABLED, which is true.
        this.extendedMode = ts.getBoolean(MODE_SETTING_KEY, ENABLED);
        if (extendedMode)
            getModeMenuItems()[0].setSelected(true);
        else
            getModeMenuItems()[1].setSelected(true);
        // Remembered so that saveSettings writes the mode only when it differs from the loaded
        // or last saved value.
        savedExtendedMode = extendedMode;
        // Relabels pane item 1 and clears the pane's text.
        updateModeLabels();
        outputPanel.initialize();
        
        
        // Negative stored choices are clamped to 0 before they reach the pane.
        int filterChoice = ts.getInt(FILTER_CHOICE_KEY, 0);
        if (filterChoice < 0)
            filterChoice = 0;
        int subFilterChoice = ts.getInt(SUB_FILTER_CHOICE_KEY, 0);
        if (subFilterChoice < 0)
            subFilterChoice = 0;
        
        // The id the combo resolved, not the raw stored value, is kept as savedFilterId.
        filterCombo.SetSelectedFilter(ts.getInt(FILTER_KEY, 0));
        savedFilterId = filterCombo.GetSelectedFilterID();
        
        ((AWRUIOutputViewManager)outputViewManager).restoreFilterState(rankReport.getProject().GetProjectStorage(), getReport().getReportKey());
        filterPane.SetSelectedIndex(filterChoice, subFilterChoice);
        
        String filter = ts.getString(FILTER_TEXT_KEY, ""); 
        // Set after updateModeLabels, so the clear done there does not wipe the restored text.
        filterPane.SetFilterText(filter);
        // Resyncs the combo's displayed item to the id it selected, boxed to match the Integer
        // items.
        filterCombo.setSelectedItem(IntegerUtils.valueOf(filterCombo.GetSelectedFilterID()));
        
    }
    
    @Override
    public void saveSettings()
    {
        // The output panel stores its column state before any keys are written.
        outputPanel.saveColumnState();
        ProjectStorage2 ts = rankReport.getProject().GetProjectStorage();
        if (extendedMode != savedExtendedMode)
        {
            // The mode is written only when it differs from the value last loaded or saved.
            ts.setBoolean(MODE_SETTING_KEY, extendedMode);
            savedExtendedMode = extendedMode;
        }
        // Criteria, sub-criteria and text are written on every save.
        ts.setInt(FILTER_CHOICE_KEY, filterPane.GetSelectedCriteria());
        ts.setInt(SUB_FILTER_CHOICE_KEY, filterPane.GetSelectedSubCriteria());
        ts.setString(FILTER_TEXT_KEY, filterPane.GetFilterText());
        if(filterCombo.getSelectedIndex() != savedFilterId)
            ts.setInt(FILTER_KEY, getSelectedFilterId());
        ((AWRUIOutputViewManager)outputViewManager).saveFilterState(rankReport.getProject().GetProjectStorage(), getReport().getReportKey());

        // Both arrays are read up to ITEM_NAMES.length, so loadItemSettings must have run before a
        // save.
        for(int i=0; i < CurrentRankColumns.ITEM_NAMES.length; i++)
            ts.setInt(ITEMS_KEY + CurrentRankColumns.ITEM_NAMES[i], itemOrder[i]);
        
        for (int i=0; i < CurrentRankColumns.ITEM_NAMES.length; i++)
            ts.setBoolean(ITEMS_SELECTED_KEY + CurrentRankColumns.ITEM_NAMES[i],
					itemSelected[i]);
	}

	
	public boolean isDataReady()
	{
		return reportView.isDataReady();
	}
	
	@Override
	public String getIconPath()
	{
		return "com/evdevel/awebrank/ui/tree.png";
	}

	public ExtendedCurrentRankOutputPanel getRankOutputPanel()
	{
	    return outputPanel;
	}
	
	void updateModeLabels()
	{
		if (extendedMode)
		{
			filterPane.SetTextForItem(1, resourceBundle.getString("query.title"));
			filterPane.SetIconForItem(1, UserInterface.keywordIcon);
		}
		else
		{
			filterPane.SetTextForItem(1, resourceBundle.getString("se.title"));
			filterPane.SetIconForItem(1, UserInterface.searchEngineIcon);
		}
		filterPane.ClearFilterText();
	}
	
	@Override
	public String getTooltip()
	{
	    return tooltip;
	}
	
	
	/**
	 * Rebuilds itemOrder, itemSelected and selectedItems from storage and falls back to
	 * CurrentRankColumns.DEFAULT_ORDER for missing order keys.
	 */
	public void loadItemSettings(ProjectStorage ts)
	{
	    this.itemOrder = new int[CurrentRankColumns.ITEM_NAMES.length];
        boolean orderDiff = false;        
        for (int i=0; i < itemOrder.length; i++)
	    {
            itemOrder[i] = ts.getInt(ITEMS_KEY + CurrentRankColumns.ITEM_NAMES[i], CurrentRankColumns.DEFAULT_ORDER[i]);
            // An entry that ReportUtils rejects becomes -1 and sets orderDiff; the whole array,
            // with its -1 slots, then goes once to fillMissingOrder.
            if (!ReportUtils.isValidOrderEntry(CurrentRankColumns.DEFAULT_ORDER, itemOrder[i], i, itemOrder))
            {
                itemOrder[i] = -1;
                orderDiff = true;
            }
	    }
        if (orderDiff)
            ReportUtils.fillMissingOrder(CurrentRankColumns.DEFAULT_ORDER, itemOrder);
        
        // Defaults: every column on except 6, and 5 also off while the feature is disabled.
        // Example: with the feature enabled, 5 is true and 6 is false; with it disabled, both are
        // false.
        this.itemSelected = new boolean[CurrentRankColumns.ITEM_NAMES.length];
        for (int i=0; i < itemSelected.length; i++)
	    {
            // columns 5 and 6 are only available when the feature is enabled
            if ((i == 5 
                    || i == 6)
                    && !FeatureFlags.isFeatureEnabled())
            {
                itemSelected[i] = false;
            }
            else
            {
    	        if(i == 6)
    	            itemSelected[i] = false;
    	        else
    	            itemSelected[i] = true;
            }
	    }

        // Stored flags override the defaults, except that 5 and 6 stay false while the feature is
        // disabled, whatever storage holds.
        for (int i=0; i < CurrentRankColumns.ITEM_NAMES.length; i++)
        {
            if ((i == 5 
                    || i == 6)
                    && !FeatureFlags.isFeatureEnabled())
            {
                itemSelected[i] = false;
            }
            else
            {
                itemSelected[i] = ts.getBoolean(ITEMS_SELECTED_KEY + CurrentRankColumns.ITEM_NAMES[i],
                   itemSelected[i]);
            }
        }

        // Derived from the final order and flags, so it matches both arrays after loading.
        selectedItems = ReportUtils.getSelectedColumns(itemOrder, itemSelected);
	}
	
    /**
     * Opens the selector with the current arrays and DEFAULT_ORDER; a Show() result of 1 returns
     * early and leaves all three arrays unchanged.
     */
    private void showColumnSelector()
    {
        SelectItemsAndOrder s = new SelectItemsAndOrder(UserInterface.getMainFrame(), resourceBundle, 
        		CurrentRankColumns.ITEM_NAMES, itemOrder, itemSelected, 
        		Messages.getString(resourceBundle,"currentrank.selectcolumns.title"), 
        		CurrentRankColumns.DEFAULT_ORDER);
        // Columns 5 and 6 are locked in the dialog while the feature is disabled.
        if (!FeatureFlags.isFeatureEnabled())
            s.SetCannotSelect(new int[]{5, 6});
                
        if (s.Show() == 1)
            return;
        
        int[] newItemOrder = s.GetOrder();
        boolean[] newItemSelected = s.GetSelect();        

        boolean isDirty = false;
        // One differing entry is enough to replace the whole array with the dialog's array and
        // mark the view dirty.
        for (int i = 0; i < newItemOrder.length; i++)
        {
            if (newItemOrder[i] != itemOrder[i])
            {
                isDirty = true;
                itemOrder = newItemOrder;
            }
        }
        
        for (int i = 0; i < newItemSelected.length; i++)
        {
            if (newItemSelected[i] != itemSelected[i])
            {
                isDirty = true;
                itemSelected = newItemSelected;
            }
        }

        // Reapplied after adopting the dialog's flags, so 5 and 6 stay off while the feature is
        // disabled.
        for (int i = 0; i < itemSelected.length; i++)
        {
            if ((i == 5 
                    || i == 6)
                && !FeatureFlags.isFeatureEnabled())
            {
                itemSelected[i] = false;
            }
        }
        
        if (isDirty)
        {
            // Two passes: count the set flags to size the array, then walk itemOrder and copy each
            // column whose flag is set. Example: order {2,0,1} and flags {true,false,true} give a
            // count of 2 and selectedItems {2,1}.
            int count = 0;
            for (int i = 0; i < itemSelected.length; i++)
            {
                if (itemSelected[i])
                    count++;
            }
	        
            selectedItems = new int[count];	        
	        int j = 0;
	        for (int i = 0; i < itemSelected.length; i++)
	        {
	            if (itemSelected[itemOrder[i]])
	                selectedItems[j++] = itemOrder[i];
	        }

            // The output panel reloads its model only when the order or the selection changed.
            outputPanel.reloadModel();
        }
    }
    
    /** Returns the filter combo box instance. */
    public FilterCombo getFilterCombo()
    {
        return filterCombo;
    }
    
    /**
     * An inner class, so the pane's filter action can reach this view's output panel.
     */
    class FilterComponent extends ExtendedFilterPane
    {
        public FilterComponent(ResourceBundle bundle)
        {
            super(bundle);
        }

        /**
         * Runs the same refilter, rebuild and redraw sequence as the filter combo listener, but
         * without the results and active-view checks.
         */
        @Override
        public void FilterData()
        {
            outputPanel.filterRankData(null);
            outputPanel.refreshResults((SEResultSet) null);
            outputPanel.updateView();
        }
    }
}
