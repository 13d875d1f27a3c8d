/*
 * Builds and drives one Swing view of the overview report: a toolbar with a saved-filter combo, a
 * text criteria filter and a column selector, plus the output panel it wraps. A ReportContext
 * created in the constructor links the report model, the input panel and this view, and supplies
 * the from/to dates used when the report is generated. Showing the view or selecting its tab
 * decides whether to regenerate the report or only reactivate it. Column order, column selection,
 * criteria index and saved filter are persisted in project storage under keys suffixed with the
 * isSecondary flag. The saved filter index and the filter text are static, so every instance
 * shares them.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportOutputModel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.BackgroundTask;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputListener;
import com.evdevel.project.ProjectTask;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.FilterPane;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.IntegerUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OverviewReportSEView extends OutputView implements ReportInputListener 
{
	OverviewReportSEView(OverviewReport report, ReportInputPanel inputPanel, UIOutputViewManager manager, boolean isSecondary)
	{
		super(report);
		this.reportModel = report;
		this.outputViewManager = (AWRUIOutputViewManager)manager;
		this.inputPanel = inputPanel;
		this.isSecondary = isSecondary;

		// The context is created before the output panel because the panel receives it, and it is
		// handed back to the input panel so both sides use the same dates and pending-change
		// state.
		reportController = new ReportContext(report, this.inputPanel, this, 4);
		outputPanel = new OverviewReportOutputPanel(report, reportController, this.isSecondary,this);
		reportController.addReportInputListener(this);
		this.inputPanel.setReportContext(reportController);
	}	

	public FilterCombo getFilterCombo()
	{
		return filterCombo;
	}
	
	public Project getProject()
	{
		return (Project)getReportModel().getProject();
	}
	
	public OverviewReport getReportModel()
	{
		return (OverviewReport)super.getModel();
	}    
    

	/**
	 * Acts only when the shown state actually flips; on becoming visible with the tab selected, it
	 * prefers a pending update, regenerates when there are no pending input changes, and otherwise
	 * just reactivates the view.
	 */
	@Override
	public void setShown(boolean isShown)
	{
		if (shown != isShown)
		{
			shown = isShown;
			if (shown)
			{
				wasShown = true;
                if (tabSelected)
                {
    				if (pendingUpdate)
    				{
    					applyPendingChanges();
    					pendingUpdate = false;
    				}
    				else
    				{
    					if (!hasPendingChanges())
    						applyReport();
    					else
    						activateView();
    				}

                }
			}
		}
	}

	@Override
	public void setTabSelected(boolean currentTabIsSecondary, boolean forceOff)
	{
		// A forced call records the new tab flag and reactivates the view without ever
		// regenerating.
		if (forceOff)
		{
			tabSelected = currentTabIsSecondary;
			activateView();			
			return;
		}
		
		// Apply runs only when the incoming flag is true and either the tab was not selected
		// before or an update is pending; e.g. tabSelected=true, pendingUpdate=false,
		// currentTabIsSecondary=true gives false, so the view is only reactivated.
		boolean needsApply = (tabSelected && !pendingUpdate) || !currentTabIsSecondary ? false: true;
		tabSelected = currentTabIsSecondary;
		if (needsApply)
		{
			if (pendingUpdate)
			{
				applyPendingChanges();
			}
			else
				applyReport();
		}
		else
			activateView();
	}

	@Override
	public ReportInputSource getInputSource()
	{
		return reportController;
	}

	public int getToJulianDay()
	{
		return reportController.getToDatePicker().getDate().GetJulianDay();
	}
	
	public int getFromJulianDay()
	{
		return reportController.getFromDatePicker().getDate().GetJulianDay();
	}
	
	@Override
	public JPanel getInputPanel()
	{
		if (reportPanel == null)
		{
			reportPanel = reportController.createPanel();
		}
		
		return reportPanel;	
	}

	@Override
	public JPanel showInputPanel()
	{
		if (reportPanel == null)
			getInputPanel();

		reportModel.setInputPanel(reportPanel);

		return reportPanel;
	}

	@Override
	public AbstractReportPanel getOutputPanel()
	{
		return outputPanel;
	}
	
	public ReportOutputModel getOutputModel()
	{
		return outputPanel.getOutputModel();
	}
	
	/**
	 * Returns false only when the from date picker reports Julian day -1.
	 */
	public boolean hasFromDate()
	{
		return reportController.getFromDatePicker().getDate().GetJulianDay() != -1;
	}

	public void reportInputChanged(ReportInputChangedEvent e)
	{
	}

	/**
	 * Runs on the Swing thread; the combo item is set while ignoreFilterEvents is false so the
	 * filter listener returns early, then the filter is applied straight to the combo without
	 * regenerating output.
	 */
	public void restoreSavedFilter()
	{
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{				
					ignoreFilterEvents = false;
					filterCombo.setSelectedItem(IntegerUtils.toInteger(savedFilterIndex));
                    ignoreFilterEvents = true;
					filterCombo.SetSelectedFilter(savedFilterIndex);
				}
			});
			
	}
	
	/**
	 * When called on a BackgroundTask thread the output panel is added later on the Swing thread,
	 * so the returned panel may still be empty at return time; on other threads it is filled at
	 * once.
	 */
	@Override
	public JComponent createOutputComponent()
	{
		mainPanel = new JPanel(new BorderLayout());
        if (Thread.currentThread() instanceof BackgroundTask)
        {
        	SwingUtilities.invokeLater(new Runnable()
                                       {
            public void run()
            {
                addOutputPanel();
            } 
        }
                                      );
        }
        else
            addOutputPanel();
        
		return mainPanel;
	}

    private void addOutputPanel()
    {
        mainPanel.add(outputPanel.getComponent(), BorderLayout.CENTER);
    }

	@Override
	public JComponent showOutputComponent()
	{
		reportModel.setOutputComponent(mainPanel);
		return mainPanel;
	}
    
    public void setColumnsButtonVisible(boolean b)
    {
        if (columnsButton != null)
            columnsButton.setVisible(b);
    }
    
    public boolean isColumnsButtonVisible()
    {
        if (columnsButton != null)
            return columnsButton.isVisible();
        else
            return false;
        
    }

	/**
	 * The stored filter is pushed into the combo before the listener is attached, so this initial
	 * selection does not trigger an output update.
	 */
	@Override
	public JPanel createToolbar()
	{
		GridBagConstraints c = new GridBagConstraints();
		filterPanel = new JPanel(new GridBagLayout());
		filterLabel = new JLabel(Messages.getString(resourceBundle, "current.filter"));
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3, 4, 4, 4);
		filterPanel.add(filterLabel, c);
		filterCombo = new FilterCombo();
		FilterComboBinder.bind(filterCombo);
		c.gridx = 1;
		c.gridy = 0;
		c.ipadx = 4;
		filterPanel.add(filterCombo, c);
		ProjectStorage ps = ((Project)getModel().getProject()).GetStorage();
		// OVERVIEW_FILTER_KEY carries no isSecondary suffix, so primary and secondary views read
		// and write the same saved filter.
		filterCombo.SetSelectedFilter(ps.getInt(OVERVIEW_FILTER_KEY, defaultFilterIndex));
		filterCombo.setSelectedItem(IntegerUtils.toInteger(filterCombo.GetSelectedFilterID()));
		
		filterListener = new ActionListener()
						 {
			public void actionPerformed(ActionEvent e)
			{
                // If the model is inactive or this is not the current view, the change only
                // invalidates the view and clears the output, leaving the saved filter untouched.
                if (!getModel().isActive() || !isCurrentView())

				{
                    invalidateView();
                    outputPanel.reset();
                    return;
                }
                
                // The listener proceeds only while ignoreFilterEvents is true; callers set it
                // false around programmatic combo changes to suppress this handler.
                if( ! ignoreFilterEvents)
                {
                    return;
                }
				int newFilter = 0;
				Integer selectedObj = (Integer)filterCombo.getSelectedItem();
				if (selectedObj != null)
					newFilter = selectedObj.intValue();
				
				// Item -2 makes the combo define a new filter, and the id it returns becomes the
				// selection.
				if (newFilter == -2)
				{
					newFilter = filterCombo.DefineFilter();
				}

				boolean isInitialValue = false;
				// A current filter id of -1 counts as the first selection, which always proceeds
				// and clears the output before the update.
				if (filterCombo.GetSelectedFilterID() == -1)
					isInitialValue = true;

				// Reselecting the filter already in force does nothing, avoiding a needless
				// regeneration.
				if (!isInitialValue && newFilter == filterCombo.GetSelectedFilterID())
				{
					return;
				}
								
				// Storing in the static field makes the choice visible to every overview view and
				// to saveSettings.
				savedFilterIndex = newFilter;
				filterCombo.SetSelectedFilter(newFilter);
				
				if (isInitialValue)
					outputPanel.reset();
				
				getModel().updateOutput(outputPanel);
				
				
				outputViewManager.refreshViews();
			} 
		};
		filterCombo.addActionListener(filterListener);

        // Enabled only after the listener is attached, so the listener acts on user selections
        // from here on.
        ignoreFilterEvents = true;
		filterComponent = new FilterComponent(resourceBundle);
		refreshFilterText();
		
		filterComponentPanel = new JPanel(new GridBagLayout());
		c.fill = GridBagConstraints.NONE;
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1.0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.ipadx = 0;
		c.insets = new Insets(0,0,0,0);
		// Compact mode pins the criteria filter to 200 by 22 pixels.
		if (DisplayUtil.usesCompactFilterSize())
		{
			filterComponent.setPreferredSize(new Dimension(200, 22));
		}
		filterComponentPanel.add(filterComponent, c);
		
		FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
		fl.setVgap(0);
		fl.setHgap(0);
		toolbarPanel = new JPanel(fl);
		toolbarPanel.add(filterPanel);
		toolbarPanel.add(filterComponentPanel);
		
		// adauga butonul de column selector
		columnsButton = new JButton(ButtonIcons.SELECT_COLUMNS);
        columnsButton.setFocusable(false);
		columnsButton.setToolTipText(Messages.getString(resourceBundle, "currentrank.selectcolumns.title"));
		// Fixed button mode pins every size of the column button to 24 by 22 pixels.
		if(DisplayUtil.usesFixedButtonSize())
			{
			columnsButton.setMinimumSize(new Dimension(24,22));
			columnsButton.setMaximumSize(new Dimension(24,22));
			columnsButton.setPreferredSize(new Dimension(24,22));
			columnsButton.setSize(new Dimension(24,22));
			}
		
		JPanel colSelectPanel = new JPanel(new GridBagLayout());
		c.insets = new Insets(0,4,2,0);
		colSelectPanel.add(columnsButton, c);
		toolbarPanel.add(colSelectPanel);
		columnsButton.addActionListener(new ActionListener()
							{
			public void actionPerformed(ActionEvent e)
			{
				showColumnSelector();
			}
		});

		// All toolbar parts are created before this call because setToolbarVisible touches each of
		// them.
		setToolbarVisible(getReportModel().isToolbarEnabled());
		return toolbarPanel;
	}
	
	@Override
	public boolean isToolbarVisible()
	{
		// The columns button is not part of this check, since updateColumnsButtonVisibility may
		// hide it while the rest of the toolbar stays visible.
		boolean s0 = filterLabel.isVisible() && filterCombo.isVisible(); 
		s0 = s0 && filterComponent.isVisible(); 
		
		return s0;
	}

	@Override
	public void setToolbarVisible(boolean s)
	{
		filterPanel.setVisible(s);
		filterComponentPanel.setVisible(s);
		filterLabel.setVisible(s);
		filterCombo.setVisible(s);
		filterComponent.setVisible(s);
		columnsButton.setVisible(s);
		// updateUI is called so the panel refreshes its look after its children change visibility.
		toolbarPanel.updateUI();
	}

	public ReportContext getReportController()
	{
		return reportController;
	}

	/**
	 * The toolbar is built once, on first request, and is handed to the report model on every
	 * call.
	 */
	@Override
	public JPanel showToolbar()
	{
		if (toolbarPanel == null)
		{
			toolbarPanel = createToolbar();
		}

		reportModel.setToolbarPanel(toolbarPanel);

		return toolbarPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}

	public void applyPendingChanges()
	{
		applyReport();
	}

	/**
	 * Reapplies the shared filter selection first, then registers this view with the project, and
	 * generates only when the project does not report the two Julian days as different.
	 */
	public void applyReport()
	{
		refreshFilterSelection();

		((Project)getModel().getProject()).SetUIReportOutputView(getModel(), outputViewManager);
		int from = reportController.getFromDatePicker().getDate().GetJulianDay();
		int to = reportController.getToDatePicker().getDate().GetJulianDay();
		if (!((Project)getModel().getProject()).DatesAreDifferent(from, to))
			getModel().generate(reportController);

         // The button update goes through the manager's current view, which may be a different
         // instance from this one.
         OverviewReportSEView view = (OverviewReportSEView )outputViewManager.getCurrentView();
         view.updateColumnsButtonVisibility();
	}

	@Override
	public void activateView()
	{
		((Project)getModel().getProject()).SetUIReportOutputView(getModel(), outputViewManager);
        OverviewReportSEView view = (OverviewReportSEView )outputViewManager.getCurrentView();
        view.updateColumnsButtonVisibility();
	}
	
	/**
	 * Unlike applyReport, this regenerates when the project reports the dates as different or the
	 * output panel is dirty.
	 */
	@Override
	public void refreshIfNeeded()
	{
		int from = reportController.getFromDatePicker().getDate().GetJulianDay();
		int to = reportController.getToDatePicker().getDate().GetJulianDay();
		if (((Project)getModel().getProject()).DatesAreDifferent(from, to) || outputPanel.isDirty())
			getModel().generate(reportController);

	}
	
	public int[] getItemIds()
	{
		return itemIds;
	}
	
	@Override
	public int[] getSelectedItemIds()
	{
		return selectedItemIds;
	}

	public int getSelectedItemCount()
	{
		if (selectedItemIds != null)
			return selectedItemIds.length;
		else
			return 0;
	}	
	
	public boolean[] getItemSelected()
	{
		return itemSelected;
	}
	
	/**
	 * Order matters: item settings are loaded before the output panel restores its own settings,
	 * and the filter text is cleared on load rather than restored.
	 */
	@Override
	public void loadSettings()
	{
		ProjectStorage ps = (ProjectStorage)getModel().getProject().GetProjectStorage();
		loadItemSettings(ps);
		outputPanel.restoreSettings();
		
		savedFilterIndex = ps.getInt(OVERVIEW_FILTER_KEY, defaultFilterIndex);
		filterCombo.SetSelectedFilter(savedFilterIndex);

		outputViewManager.loadSettings(getModel().getProject().GetProjectStorage(), getModel().getSettingsKey());
		
		// The key concatenates the boolean, e.g. "CriteriaOverviewFilterfalse" for the primary
		// view; a negative stored index is treated as 0.
		int savedFilterType = ps.getInt(CRITERIA_FILTER_KEY + this.isSecondary, 0);
		filterComponent.SetSelectedIndex(savedFilterType < 0 ? 0 : savedFilterType);
		filterComponent.SetFilterText("");
		filterText = "";
	}

	/**
	 * Writes one order entry and one selection entry per item name, keyed like "OverviewItems" +
	 * name + "true" for the secondary view, so itemIds and itemSelected must already be loaded.
	 */
	@Override
	public void saveSettings()
	{
		outputPanel.storeSettings();
		
		ProjectStorage ps = (ProjectStorage)getModel().getProject().GetProjectStorage();
		int savedFilterType = filterComponent.GetSelectedIndex();
		ps.putInt(CRITERIA_FILTER_KEY + this.isSecondary, savedFilterType);
		ps.putInt(OVERVIEW_FILTER_KEY, savedFilterIndex);
		
		outputViewManager.saveSettings(getModel().getProject().GetProjectStorage(), getModel().getSettingsKey());
		
		for (int i = 0; i < OverviewReport.ITEM_NAMES.length; i++)
		{
			ps.putInt(OVERVIEW_ITEMS_KEY + OverviewReport.ITEM_NAMES[i] + this.isSecondary, itemIds[i]);
		}
		for (int i = 0; i < OverviewReport.ITEM_NAMES.length; i++)
		{
			ps.putBoolean(OVERVIEW_ITEMS_SELECTED_KEY + OverviewReport.ITEM_NAMES[i] + this.isSecondary, itemSelected[i]);
		}
	}

	public boolean hasPendingChanges()
	{
		return reportController.hasPendingChanges();
	}

	@Override
	public String getIconPath()
	{
		if (!isSecondary)
			return "com/evdevel/awebrank/ui/overview2.png";
		else
			return "com/evdevel/awebrank/ui/overview1.png";
	}

	public int getSavedFilterIndex()
	{
		return savedFilterIndex;
	}
	
	public Filter getSelectedFilter()
	{
		return filterCombo.GetSelectedFilter();
	}
	
	public boolean isSecondary()
	{
		return isSecondary;
	}
	
	/**
	 * Reads the stored column order, falling back to DEFAULT_ITEM_ORDER per slot; each slot
	 * ReportUtils rejects is marked -1, and the order is repaired once after the loop.
	 */
	public void loadItemSettings(ProjectStorage ps)
	{
		itemIds = new int[OverviewReport.ITEM_NAMES.length];
		
		boolean invalidDefault = false;
		for (int i = 0; i < itemIds.length; i++)
		{
			itemIds[i] = ps.getInt(OVERVIEW_ITEMS_KEY + OverviewReport.ITEM_NAMES[i] + this.isSecondary, OverviewReport.DEFAULT_ITEM_ORDER[i]);
			if (!ReportUtils.isValidItem(OverviewReport.DEFAULT_ITEM_ORDER, itemIds[i], i, itemIds))
			{
				itemIds[i] = -1;
				invalidDefault = true;
			}
		}
		
		if (invalidDefault)
		{
			ReportUtils.repairOrder(OverviewReport.DEFAULT_ITEM_ORDER, itemIds);
		}
		
		itemSelected = new boolean[OverviewReport.ITEM_NAMES.length];
		// Defaults: item 1 is unselected and item 0 is selected only when URL items are enabled;
		// every other item is selected.
		for (int i = 0; i < itemSelected.length; i++)
		{
			// items 0 and 1 are only available when the feature flag is on; item 1 is off by default
			if ((i == 0 || i == 1) && !FeatureFlags.urlItemsEnabled())
				itemSelected[i] = false;
			else if (i == 1)
				itemSelected[i] = false;
			else
			itemSelected[i] = true;
		}
		
		for (int i = 0; i < OverviewReport.ITEM_NAMES.length; i++)
		{
			// Stored choices override the defaults except for items 0 and 1 while the flag is off;
			// e.g. a stored true for item 0 still yields false.
			if ((i == 0 || i == 1) && !FeatureFlags.urlItemsEnabled())
				itemSelected[i] = false;
			else
			itemSelected[i] = ps.getBoolean(OVERVIEW_ITEMS_SELECTED_KEY + OverviewReport.ITEM_NAMES[i] + this.isSecondary, itemSelected[i]);
		}
		
		selectedItemIds = ReportUtils.getSelectedItems(itemIds, itemSelected);
	}

	/**
	 * Static counterpart of loadItemSettings that needs only a project; it applies no feature-flag
	 * rule, so every item defaults to selected before stored values are read.
	 */
	public static int[] readItemSettings(Project p, boolean isSecondary)
	{
		ProjectStorage ps = (ProjectStorage)p.GetProjectStorage();
		int[] items = new int[OverviewReport.ITEM_NAMES.length];
		
		boolean invalidDefault = false;
		for (int i = 0; i < items.length; i++)
		{
			items[i] = ps.getInt(OVERVIEW_ITEMS_KEY + OverviewReport.ITEM_NAMES[i] + isSecondary, OverviewReport.DEFAULT_ITEM_ORDER[i]);
			if (!ReportUtils.isValidItem(OverviewReport.DEFAULT_ITEM_ORDER, items[i], i, items))
			{
				items[i] = -1;
				invalidDefault = true;
			}
		}
		
		if (invalidDefault)
		{
			ReportUtils.repairOrder(OverviewReport.DEFAULT_ITEM_ORDER, items);
		}
		
		boolean[] itemSelected = new boolean[OverviewReport.ITEM_NAMES.length];
		for (int i = 0; i < itemSelected.length; i++)
		{
			itemSelected[i] = true;
		}
		
		for (int i = 0; i < OverviewReport.ITEM_NAMES.length; i++)
		{
			itemSelected[i] = ps.getBoolean(OVERVIEW_ITEMS_SELECTED_KEY + OverviewReport.ITEM_NAMES[i] + isSecondary, itemSelected[i]);
		}
		
		return ReportUtils.getSelectedItems(items, itemSelected);		
	}
	
	/**
	 * The title depends on the model mode and the isSecondary flag; e.g. mode 1 gives the URLs
	 * title for the secondary view and the search engines title for the primary one, and an
	 * unknown mode gives an empty string.
	 */
	@Override
	public String getTitle()
	{
		OverviewReport model = (OverviewReport)getModel();
		int mode = model.getMode();
		
		switch(mode)
		{
			case 0:
				if (isSecondary)
					return urlsTitleKey;
				else 
					return keywordTitleKey;
			case 1:
				if (isSecondary)
					return urlsTitleKey;
				else 
					return sesTitleKey;
			case 2:
				if (isSecondary)
					return sesTitleKey;
				else 
					return keywordTitleKey;
		}
		
		return "";
	}
	
	int getFilterIndex()
	{
		return filterComponent.GetSelectedIndex();
	}
	
	String getFilterText()
	{
		return filterComponent.GetFilterText();
	}
	
	void refreshOutput()
	{
		outputViewManager.refreshViews();
	}
	
    /**
     * Chooses the tooltip text for the criteria filter from the same mode and isSecondary pair;
     * e.g. mode 2 gives "cr.se" for the primary view and "query.title" for the secondary one.
     */
    String getFilterTitle()
    {
        OverviewReport model = (OverviewReport)getModel();
        int mode = model.getMode();
        
        if (!this.isSecondary)
        {
            switch(mode)
            {
            	case 0:
            		return resourceBundle.getString("url.title");
            	case 1:
                    return resourceBundle.getString("url.title");
            	case 2:
            		return resourceBundle.getString("cr.se");
            }
        }
        else
        {
            switch(mode)
            {
            	case 0:
                    return resourceBundle.getString("query.title");
            	case 1:
            		return resourceBundle.getString("cr.se");
            	case 2:
                    return resourceBundle.getString("query.title");
            }
            	
        }
        
        return "";
    }
	
    /**
     * Sets the combo to the shared saved filter with the listener disabled, so reapplying the
     * selection never regenerates output by itself.
     */
    void refreshFilterSelection()
    {
        refreshFilterText();
        
        ignoreFilterEvents = false;
        filterCombo.setSelectedItem(IntegerUtils.toInteger(savedFilterIndex));
        ignoreFilterEvents = true;
    }
    void refreshFilterText()
    {
        filterComponent.SetFilterText(filterText);
        filterComponent.SetCustomTooltip(getFilterTitle());
    }
    
    
    /**
     * Hidden whenever the toolbar is disabled; shown for the primary view outside mode 2;
     * otherwise shown only in mode 2 with more than one selected entry, e.g. three selected gives
     * visible, one gives hidden.
     */
    public void updateColumnsButtonVisibility()
    {
        if (!this.getReportModel().isToolbarEnabled())
        {
            this.setColumnsButtonVisible(false);
            return;
        }
        int mode = ((OverviewReport)getModel()).getMode();

        if (mode != 2 && ! isSecondary)
        {
            setColumnsButtonVisible(true);
        }
        else
        {
            ArrayList list = this.getReportModel().getSelection(); 
            // A null selection counts as zero entries.
            int count = list==null? 0: list.size();
            
            boolean mustAll = count > 1;
            if (mode == 2 && mustAll)
            {
                setColumnsButtonVisible(true);
            }
            else
                setColumnsButtonVisible(false);
        }
    }

    private void showColumnSelector()
    {
    	SelectItemsAndOrder selectItems  =
            new SelectItemsAndOrder(UserInterface.getMainFrame(), resourceBundle, 
                    						OverviewReport.ITEM_NAMES, itemIds, itemSelected, 
                    						Messages.getString(resourceBundle, "currentrank.selectcolumns.title"),OverviewReport.DEFAULT_ITEM_ORDER);
        // With URL items disabled, items 0 and 1 cannot be selected in the dialog.
        if (!FeatureFlags.urlItemsEnabled())
    		selectItems.SetCannotSelect(new int[] {0, 1});
        selectItems.SetCannotDeselectAll(false);

        // A Show result of 1 ends the method with no changes applied.
        if (selectItems.Show() == 1)
            return;

        int[] itemIds_ = selectItems.GetOrder();
        boolean[] itemSelected_ = selectItems.GetSelect();
        
        boolean changed = false;
        for (int i=0; i<itemIds_.length; i++)
        {
            if (itemIds_[i] != itemIds[i])
            {
                changed  = true;
                itemIds = itemIds_;
            }
        }

        for (int i=0; i < itemSelected_.length; i++)
        {
            if (itemSelected_[i] != itemSelected[i])
            {
                changed = true;
                itemSelected = itemSelected_;
            }
        }
    	
        // Items 0 and 1 are forced off again while the flag is off, whatever the dialog returned.
        for (int i=0; i < itemSelected.length; i++)
        {
        	if ((i == 0 || i == 1) && ! FeatureFlags.urlItemsEnabled())
        		itemSelected[i] = false;
        }
        
        if (changed)
        {
        	// Selected ids are collected in display order by walking itemIds and keeping each id
        	// whose selection flag is set.
        	int selectedCount=0;
        	for (int i=0; i < itemSelected.length; i++)
                if (itemSelected[i]) selectedCount++;
        	selectedItemIds = new int[selectedCount];
        	int j=0;
        	for (int i=0; i < itemSelected.length; i++)
                if (itemSelected[itemIds[i]]) selectedItemIds[j++] = itemIds[i];
        	
            // The output panel redraws its columns only when the order or the selection changed.
            outputPanel.updateColumns();
        }
    }
    
	private JLabel filterLabel;
	private FilterCombo filterCombo;
	private JPanel toolbarPanel;
    private JButton columnsButton; 

	private JPanel filterPanel;
    private FilterComponent filterComponent;
    private JPanel filterComponentPanel;
    
	private JPanel  reportPanel;
	private OverviewReportOutputPanel outputPanel;
	private JPanel mainPanel;
	private ActionListener filterListener;
	private boolean ignoreFilterEvents;
	/**
	 * Static, so every view instance shares one saved filter index.
	 */
	private static int savedFilterIndex = 0;
	private int defaultFilterIndex = 0;
	public static final String OVERVIEW_FILTER_KEY = "OverviewFilter"; 
	
	/**
	 * Static, so text typed in any view's criteria filter is shared by all instances.
	 */
	private static String filterText = "";
	
	public static final String CRITERIA_FILTER_KEY = "CriteriaOverviewFilter";
	private static final ResourceBundle resourceBundle = Application.GetResourceBundle();

	private static final String sesTitleKey = Messages.getString(resourceBundle, "overview.ses");
	private static final String keywordTitleKey = Messages.getString(resourceBundle, "overview.kw");
	private static final String urlsTitleKey = Messages.getString(resourceBundle, "overview.order.urls");

	private OverviewReport reportModel;

	private ReportContext reportController;

	private ReportInputPanel inputPanel;

	private AWRUIOutputViewManager outputViewManager;
	
	public static final String OVERVIEW_ITEMS_SELECTED_KEY = "OverviewItemsSelected";
	public static final String OVERVIEW_ITEMS_KEY = "OverviewItems";
	private int[] itemIds;
	private boolean[] itemSelected;
	private int[] selectedItemIds;

	private boolean isSecondary  = false;
	
    /**
     * Criteria text filter whose FilterData stores the typed text, refreshes the views and then
     * reloads the output on a project task.
     */
    private class FilterComponent extends FilterPane
    {
        public FilterComponent(ResourceBundle rb)
        {
            super(rb, true);
            AddDefaultCriterias();
        }
        
        @Override
        public void FilterData()
        {
            // The text is saved in the shared static field before the refresh so refreshFilterText
            // and other views pick it up.
            filterText = GetFilterText();
	            outputViewManager.refreshViews();
	            outputPanel.setFilterText(filterText);
	            // The reload runs as a ProjectTask passed to the project; it calls refresh with -1
	            // for both numeric arguments and itself as the task.
	            ProjectTask task = new ProjectTask()
	            {
	            	@Override
	            	public void execute() throws SQLite.Exception
	            	{
	            		outputPanel.refresh(-1, -1, false, this);
	            	}
					@Override
					public String getName()
					{
						return "OverviewReportSEView.FilterData.Reader";
					}
	            };

	            OverviewReportSEView.this.getModel().getProject().runTask(task);
        }
    }

}
