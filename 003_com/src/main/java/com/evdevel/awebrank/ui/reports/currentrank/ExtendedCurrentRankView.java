/*
 * Swing view for an extended current-rank report. It supplies a date-range header, a footer
 * toolbar with a saved-filter combo, a text filter pane, a keyword-category drop-down, a
 * clear-filters button and a column selector, and it keeps its settings in project storage. The
 * constructor links a DateRangePanel to the input panel and passes it, with this view, to the
 * output panel that renders results. onDeactivate reads column layout, grouping mode and filter
 * choices from storage, and save writes them back. getTable and setTable turn the grouping and
 * filter state into a Hashtable of strings; setTable holds the table until the output panel
 * reports completion, and applyPendingState applies it later.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.ui.util.ResourceIcons;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExtendedCurrentRankView extends AbstractViewPanel implements ReportInputChangedListener
{	
	/**
	 * seGroupEnabled is the current grouping mode; true matches menu item 0 (search engine) and
	 * false matches item 1 (query). seGroupSaved holds the value last read from or written to
	 * storage, so save writes the mode only when it has changed.
	 */
	private boolean seGroupEnabled, seGroupSaved;
	
	/**
	 * Storage key for the grouping mode; defaultFlag (true, search-engine grouping) is used when
	 * the key is absent.
	 */
	public static final String modeKey = "ExtendedCurrentRankMode";
	public static final boolean defaultFlag = true;
	/**
	 * Set once loadItemSettings has converted the item-based preferences, so the conversion runs
	 * at most once per project.
	 */
	public static final String itemsImportedKey = "ExtendedCurrentRankItemsImported";
	/**
	 * Prefixes joined with a column key: itemsSelectedKey and itemsKey hold the visibility and
	 * position read by the conversion, and columnsKey holds the position used now, where -1 means
	 * hidden.
	 */
	public static final String itemsSelectedKey = "ExtendedCurrentRankItemsSelected";
 	public static final String itemsKey = "ExtendedCurrentRankItems";
 	public static final String columnsKey = "ExtendedCurrentRankColumns";
 	
 	/**
 	 * allColumns has one spec per CurrentRankReport.COLUMN_ORDER entry, in that order;
 	 * visibleColumns is the selected subset sorted by ColumnSpec.toSortedArray. Both stay null
 	 * until loadColumns or setColumns runs.
 	 */
 	private ColumnSpec[] visibleColumns, allColumns;
	
	private JPanel toolbarPanel;
	private JPanel reportPanel;

	private JCheckBoxMenuItem[] groupMenuItems;

	private ExtendedCurrentRankOutputPanel outputPanel;
	
	/**
	 * Page model for this view; its selected date gives the start Julian day and its compare date
	 * gives the end.
	 */
	private DateRangePanel resultsController;
	private static final ResourceBundle bundle = Application.getResourceBundle();
	private TreeSelectionInputPanel inputPanel;
	private UIOutputViewManager outputViewManager;
	private CurrentRankReport report;
	
	private JButton selectColumnsButton;
	
	/**
	 * The toolbar controls below are created only in getFooterPanel, so onFocusChanged, canClose,
	 * onDeactivate, save, getTable and applyState need the footer to be built first.
	 */
	private FilterCombo              filterCombo;
	private JLabel                   filterLabel;
	private ExtendedFilterPane       filterPane;
	private AbstractClearFiltersButton clearFiltersButton;

	/**
	 * Filter id the combo held right after onDeactivate loaded it; save compares the current
	 * selection against it.
	 */
	private int savedFilterId;

	private KeywordCategoryFilter categorySelector;
	private JPanel categoryPanel;
	


	/**
	 * Storage keys for the filter pane's criterion index, subcriterion index and text, and for the
	 * saved-filter combo id.
	 */
	public static final String seFilterChoiceKey       = "SECurrentRankReportURLQueryFilterChoice";
	public static final String subSeFilterChoiceKey    = "SubSECurrentRankReportURLQueryFilterChoice";
	public static final String seFilterTextKey         = "SECurrentRankReportURLQueryFilter";
	public static final String filterKey = "ExtendedCurrentRankFilter";
	
	/**
	 * Keys of the table built by getTable and read by applyState; every value is stored as a
	 * String.
	 */
	public static final String seGroupStateKey = "se group";
	public static final String displayFilterIndexKey = "display filter index";
	public static final String filtersEnabledKey = "filters enabled";
	public static final String filterComponentTextKey = "filter component text";
	public static final String filterComponentCriteriaKey = "filter component criteria";
	public static final String filterComponentSubcriteriaKey = "filter component subcriteria";
	public static final String categoryFilterIdKey = "category filter id";
	
	/**
	 * Table passed to setTable before the output panel completed; applyPendingState applies it
	 * once and then clears it.
	 */
	private Hashtable pendingState;
	
	ExtendedCurrentRankView(CurrentRankReport report, TreeSelectionInputPanel input, UIOutputViewManager outputviewmgr)
	{
		super(report);
		this.report = report;
		outputViewManager = outputviewmgr;
		
		inputPanel = input;
		
		// The date panel is created before the output panel, because the output panel's
		// constructor takes it.
		this.resultsController = new DateRangePanel(report, inputPanel, this, 1);
		
		outputPanel = new ExtendedCurrentRankOutputPanel(report, resultsController, this);
        
		// reportInputChanged on this view has an empty body, so events delivered through this
		// registration do nothing here; input changes reach the date panel through the next line.
		resultsController.addListener(this);
		inputPanel.addInputListener(resultsController);
	}

	@Override
	public AbstractDatePanel getPageModel() 
	{
		return this.resultsController;
	}
	
	public int getStartJulianDay()
	{
		return this.resultsController.getSelectedDate().getJulianDay().GetJulianDay();
	}
	
	/**
	 * Returns -1 when no compare date is set, which is the case hasEndDate checks for.
	 */
	public int getEndJulianDay()
	{
		return this.resultsController.getCompareDate().getJulianDay().GetJulianDay();
	}	
	
	@Override
	public JPanel getHeaderPanel()
	{
		// The date panel's panel is fetched once and cached; getBodyPanel returns the same object.
		if(reportPanel == null)
			reportPanel = this.resultsController.getPanel();

		return reportPanel;
	}
	
	@Override
	public JPanel getBodyPanel()
	{
		// Makes sure the shared panel exists before it is registered as the comparison-date help
		// component.
		if(reportPanel == null)
			getHeaderPanel();
		report.setComparisonDateHelpComponent(reportPanel);
        return reportPanel;
	}
	
	@Override
	public boolean hasMenu()
	{
		return true;
	}
	
	public int getColumnCount()
	{
		// Returns 0 until loadColumns or setColumns has filled allColumns.
		if (allColumns != null)
			return allColumns.length;
		else
			return 0;
	}
	
	public ColumnSpec[] getVisibleColumns()
	{
		return visibleColumns;
	}
	
	@Override
	public int[] getDefaultColumnWidths()
	{
		return ColumnSpec.getWidths(visibleColumns);
	}

	public void setSeGroupMode(boolean newstate)
	{
		// Returns without action when the requested mode already holds, so resetView runs only on
		// a real change. The menu items are left as they are; applyState syncs them afterwards.
		if ((newstate && seGroupEnabled) || (! newstate && ! seGroupEnabled))
		{
			return;
		}
		
		seGroupEnabled = ! seGroupEnabled;
		outputPanel.resetView();
	}
	
	@Override
	public JCheckBoxMenuItem[] getMenuItems()
	{
		// The two items are built once. Index 0 selects search-engine grouping and index 1 selects
		// query grouping; both share one listener.
		if (groupMenuItems == null)
		{
			groupMenuItems = new JCheckBoxMenuItem[]
			{
				new JCheckBoxMenuItem(LocalizedStrings.getString(Application.getResourceBundle(), "se.title")),
				new JCheckBoxMenuItem(LocalizedStrings.getString(Application.getResourceBundle(), "query.title"))
			};

			ActionListener listener = new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// viewidx is 0, the search-engine item; viewidx+1 is the query item. Any
					// source other than item 0 is handled as item 1.
					int viewidx = 0;
					if (event.getSource().equals(groupMenuItems[viewidx]))
					{
						if (groupMenuItems[viewidx].isSelected() && ! seGroupEnabled)
						{
							seGroupEnabled = ! seGroupEnabled;
							outputPanel.resetView();
						}
					}
					else
					{
						if (groupMenuItems[viewidx+1].isSelected() && seGroupEnabled)
						{
							seGroupEnabled = ! seGroupEnabled;
							outputPanel.resetView();
						}
					}
					// The report is switched to view index 1 after any click, even when the
					// grouping did not change.
					if (((CurrentRankReport)getApplication()).getActiveViewIndex() != 1)
						((CurrentRankReport)getApplication()).setActiveViewIndex(1);

				}

			};
			groupMenuItems[0].addActionListener(listener);
			groupMenuItems[1].addActionListener(listener);
		}
		return groupMenuItems;

	}

	@Override
	public String getSubtitle()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "extcr.grouping");
	}

	public boolean hasEndDate()
	{
		// A compare day of -1 means that no end date is selected.
		return (this.resultsController.getCompareDate().getJulianDay().GetJulianDay() == -1) ? false : true;
	}
	
		
	public void reportInputChanged(ReportInputChangedEvent changeEvent)
	{
	}

	@Override
	public CompletableOutputPanel getActionBar()
	{
		return outputPanel;
	}
		
	
	@Override
	public JComponent getTitleComponent()
	{
		return outputPanel.getPanel();
		
	}

	@Override
	public JComponent getMenuComponent()
	{
		JPanel panel = outputPanel.getCreatedPanel();
		report.setOutputHelpComponent(panel);
		return panel;
	}

	@Override
	public JPanel getFooterPanel()
	{
		// The toolbar is built once and cached; getToolbarPanel also builds it through this
		// method.
		if (toolbarPanel != null)
			return toolbarPanel;

		toolbarPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));

		filterLabel = new JLabel(LocalizedStrings.getString(bundle, "current.filter"));
		toolbarPanel.add(filterLabel);

		filterCombo = new FilterCombo();
		FilterRegistry.registerCombo(filterCombo);
		toolbarPanel.add(filterCombo);

		filterCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evnt)
			{
				// Filtering runs only when both the application and this view are active;
				// otherwise a refresh is requested instead.
				if (getApplication().isActive() && isActive())
				{
					// Combo items are Integer filter ids, and an empty selection counts as 0. The
					// value -2 means the filter is taken from filterCombo.DefineFilter. For
					// example, choosing id 5 while id 3 is selected sets filter 5 and re-filters,
					// while choosing 3 again returns at once.
					int iChanged = 0;
					Integer selItem = (Integer)filterCombo.getSelectedItem();
					if (selItem != null)
					{
						iChanged = selItem.intValue();
					}
					if (iChanged == -2)
					{
						iChanged = filterCombo.DefineFilter();
					}
					if (iChanged == filterCombo.GetSelectedFilterID())
					{
						return;
					}

					filterCombo.SetSelectedFilter(iChanged);

					// Same re-filter sequence as FilterComponent.FilterData: apply filters, reload
					// results, then mark the output as completed.
					outputPanel.applyFilters(null);
					outputPanel.loadResults((SEResultSet) null);
					outputPanel.markCompleted();
				}
				else
					requestRefresh();
			}
		});

		filterPane = new FilterComponent(bundle);
		filterPane.AddCriteria(bundle.getString("url.title"), null, UserInterface.logoIcon);
		// The second criterion is picked from the output panel's keyword mode at build time;
		// updateFilterItemLabels later relabels item 1 from seGroupEnabled.
		if (outputPanel.isKeywordMode())
			filterPane.AddCriteria(bundle.getString("query.title"), null, UserInterface.keywordIcon);
		else
			filterPane.AddCriteria(bundle.getString("se.title"), null, UserInterface.searchEngineIcon);
 		
 		toolbarPanel.add(filterPane);
 		
 		// Label in grid column 0, drop-down in column 1; weightx 1.0 lets the drop-down take any
 		// spare width.
 		categoryPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0,2,0,0);
		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel categoryLabel = new JLabel(LocalizedStrings.getString(bundle, "kw.categ.sel"));
		categoryPanel.add(categoryLabel, gbc);
		gbc.gridx += 1;
		gbc.weightx = 1.0;
 		categorySelector = new KeywordCategoryFilter((Project)getApplication().getProject());

		categorySelector.getDropDown().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evnt)
			{
				// Returns early when the view has no application yet; otherwise a category change
				// queues the output panel as an application action.
				if (getApplication() == null)
					return;
				if (getApplication().isActive() && isActive())
					getApplication().addAction(outputPanel);
				else
					requestRefresh();
			}

		});

		categoryPanel.add(categorySelector.getDropDown(), gbc);
		toolbarPanel.add(categoryPanel);
		// Fills the drop-down from the project after the listener is registered.
		categorySelector.reloadItems();
		
		selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
		selectColumnsButton.setFocusable(false);
		selectColumnsButton.setToolTipText(LocalizedStrings.getString(bundle, "currentrank.selectcolumns.title"));
		// The 24x22 fixed size is applied only on Windows.
		if (OsDetector.isWindows()) {
			selectColumnsButton.setMinimumSize(new Dimension(24,22));
			selectColumnsButton.setMaximumSize(new Dimension(24,22));
			selectColumnsButton.setPreferredSize(new Dimension(24,22));
			selectColumnsButton.setSize(new Dimension(24,22));

		}
		selectColumnsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				showColumnSelector();
			}
		});
 		
		this.clearFiltersButton = new AbstractClearFiltersButton (bundle) {
			@Override
			public void ClearFilters() {
				
				// Resets the saved filter to id 0, empties the text, selects category 0, then
				// refreshes the output once.
				filterCombo.SetSelectedFilter(0);
				filterPane.SetFilterText("") ;
				categorySelector.selectCategory(0);
				outputPanel.refreshView();
			}
		};
		toolbarPanel.add(clearFiltersButton);

		toolbarPanel.add(selectColumnsButton);

        // The controls start visible only when the report has multiple dates enabled.
        onFocusChanged(this.report.isMultipleDateEnabled());
		return toolbarPanel;
	}
	
	@Override
	public boolean canClose(){
		// True only when the label, combo, filter pane, column button and category panel are all
		// visible; the clear-filters button is not checked.
		boolean fullIcon = filterLabel.isVisible() && filterCombo.isVisible();
		return fullIcon && filterPane.isVisible() && selectColumnsButton.isVisible() && categoryPanel.isVisible();
	}
	
	
	

    @Override
    public void onFocusChanged(boolean focusGained){
        filterLabel.setVisible(focusGained);
        filterCombo.setVisible(focusGained);

        filterPane.setVisible(focusGained);
        selectColumnsButton.setVisible(focusGained);

        categoryPanel.setVisible(focusGained);
        clearFiltersButton.setVisible(focusGained);

		toolbarPanel.updateUI();
    }

	public int getSelectedFilterId() {
		return filterCombo.GetSelectedFilterID();
	}
	
	public Filter getSelectedFilter(){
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

	public ExtendedFilterPane getFilterPane() {
		return filterPane;
	}

	@Override
	public JPanel getToolbarPanel()
	{
		if(toolbarPanel == null)
		{
			toolbarPanel = this.getFooterPanel();
		}
		// filterPane is registered as the filter help component on every call, not just on the
		// first build.
		report.setFilterHelpComponent(filterPane);
		return toolbarPanel;
	}
	
	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return this.outputViewManager;
	}
	
	public void refreshOnShow()
	{
		((Project)this.getApplication().getProject()).SetUIReportOutputView(this.getApplication(), outputViewManager);
		this.getApplication().addAction(resultsController);
	}
	
	@Override
	public void refresh()
	{
		((Project)this.getApplication().getProject()).SetUIReportOutputView(this.getApplication(), outputViewManager);
	}

	@Override
	public void onActivate()
	{
		Project activeProject = (Project)this.getApplication().getProject();
		// The date panel is queued only when the project reports that the compare and selected
		// days differ.
		if(activeProject.DatesAreDifferent(resultsController.getCompareDate().getJulianDay().GetJulianDay(), resultsController.getSelectedDate().getJulianDay().GetJulianDay()) == true)
		{
			this.getApplication().addAction(resultsController);
		}

	}

	public boolean isSeGroupMode()
	{
		return seGroupEnabled;
	}

	@Override
	public void onDeactivate()
	{
		// Loads every setting from project storage: columns, grouping mode with matching menu
		// item, filter labels, output panel state, filter indices, saved filter and text.
		ProjectBase projectStorage = this.report.getProject().GetProjectStorage();
		this.loadColumns((ProjectStorage) projectStorage);
		seGroupEnabled = projectStorage.getBooleanPreference(modeKey, defaultFlag);
		if (seGroupEnabled)
			getMenuItems()[0].setSelected(true);
		else
			getMenuItems()[1].setSelected(true);
		seGroupSaved = seGroupEnabled;

		// Must run before the filter text is restored, because updateFilterItemLabels clears the
		// text.
		updateFilterItemLabels();

		outputPanel.restoreState();
		//load choices

		int filterChoiceIdx = projectStorage.getIntPreference(seFilterChoiceKey, 0);
		// Negative stored indices are clamped to 0, the first criterion.
		if (filterChoiceIdx < 0)
			filterChoiceIdx = 0;
		int subIdxFilter = projectStorage.getIntPreference(subSeFilterChoiceKey, 0);
		if (subIdxFilter < 0)
			subIdxFilter = 0;

		int filterIDToUse = projectStorage.getIntPreference(filterKey, 0);
		this.filterCombo.SetSelectedFilter(filterIDToUse);
		// The id is read back from the combo after it is set, instead of reusing the stored value.
		this.savedFilterId = this.filterCombo.GetSelectedFilterID();
		
		((AWRUIOutputViewManager)outputViewManager).loadFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
		
		filterPane.SetSelectedIndex(filterChoiceIdx, subIdxFilter);
		
		String filterTxt = projectStorage.getPreference(seFilterTextKey, "");
		filterPane.SetFilterText(filterTxt);

		// Brings the combo's displayed item in line with the selected id. If this fires the combo
		// listener while the view is active, the listener finds the id already selected and
		// returns without re-filtering.
		this.filterCombo.setSelectedItem(this.filterCombo.GetSelectedFilterID());
		
	}

	@Override
	public void save()
	{
		outputPanel.saveState();
		
		ProjectBase storage = report.getProject().GetProjectStorage();
		// The mode is written only when it differs from the value loaded in onDeactivate or last
		// saved.
		if (seGroupEnabled != seGroupSaved)
		{
			storage.setBooleanPreference(modeKey, seGroupEnabled);
			seGroupSaved = seGroupEnabled;
		}

		//save filters
		int indexOfSearchEngineSelected = this.filterPane.GetSelectedCriteria();
		storage.setIntPreference(seFilterChoiceKey, indexOfSearchEngineSelected);
		indexOfSearchEngineSelected = this.filterPane.GetSelectedSubCriteria();
		storage.setIntPreference(subSeFilterChoiceKey, indexOfSearchEngineSelected);

		String filterTxt = this.filterPane.GetFilterText();
		storage.savePreference(seFilterTextKey, filterTxt);

		if (this.filterCombo.getSelectedIndex() != this.savedFilterId)
		{
			storage.setIntPreference(filterKey, this.getSelectedFilterId());
		}
		((AWRUIOutputViewManager)outputViewManager).saveFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
		// now, save column info
		if (allColumns != null)
		{
			// Each column's current child index is stored under columnsKey joined with the
			// column's text.
			for (ColumnSpec col : allColumns)
			{
				String key = col.getText();
				storage.setIntPreference(columnsKey + key, col.getChildIndex());
			}
		}
	}

	public boolean isReady()
	{
		// Ready once the date panel has loaded.
		return this.resultsController.isLoaded();
	}

	@Override
	public String getName() {
		
		// Returns an image resource path instead of a display name.
		return "com/evdevel/ui/images/tree.png";
	}

	public ExtendedCurrentRankOutputPanel getExtendedOutputPanel()
	{
		return outputPanel;
	}

	void updateFilterItemLabels()
	{
		// selection 0 is only ever URL, but selection 1 varies with se mode
		if (seGroupEnabled)
		{
			filterPane.SetTextForItem(1, bundle.getString("query.title"));
			filterPane.SetIconForItem(1, UserInterface.keywordIcon);
		}
		else
		{
			filterPane.SetTextForItem(1, bundle.getString("se.title"));
			filterPane.SetIconForItem(1, UserInterface.searchEngineIcon);
		}

		// The filter text is cleared every time, so callers that restore text must do it after
		// this call.
		filterPane.ClearFilterText();
	}

	@Override
	public String getHelpTopic()
	{
		return ReportUtils.extendedTooltip;
	}

	/**
	 * One-time conversion of item-based preferences into columnsKey positions, skipped once
	 * itemsImportedKey is set. Stored positions that ReportUtils.isUnusedIn rejects are reset to
	 * -1 and marked changed. When nothing was stored at all, the flag is set and nothing else is
	 * written.
	 */
	public void loadItemSettings(ProjectStorage projectStorage)
	{
		boolean imported = projectStorage.getBooleanPreference(itemsImportedKey, false);

		if (imported)
			return;

		//see at least one key has something
		int[] displayPosition = new int[CurrentRankReport.BASIC_COLUMN_KEYS.length];
		boolean changed = false;
		boolean oneExists = false;
		for (int displayIndex = 0; displayIndex < displayPosition.length; displayIndex++)
		{
			displayPosition[displayIndex] = projectStorage.getIntPreference(itemsKey + CurrentRankReport.BASIC_COLUMN_KEYS[displayIndex], -1);
			if (displayPosition[displayIndex] != -1)
				oneExists = true;
			
			if (!ReportUtils.isUnusedIn(CurrentRankReport.COLUMN_ORDER, displayPosition[displayIndex], displayIndex, displayPosition))
			{
				changed = true;
				displayPosition[displayIndex] = -1;
			}
		}

		if (!oneExists)
		{
			projectStorage.setBooleanPreference(itemsImportedKey, true);
			return;
		}

		if(changed)
		{
			// Runs only when some positions were rejected, giving unassigned entries a place in
			// COLUMN_ORDER.
			ReportUtils.fillUnassigned(CurrentRankReport.COLUMN_ORDER, displayPosition);
		}

		boolean[] show = new boolean[CurrentRankReport.BASIC_COLUMN_KEYS.length];
		for (int displayIndex = 0; displayIndex < show.length; displayIndex++)
		{
			// Default visibility: index 6 is hidden by default under any license, and index 5 is
			// hidden too without an enterprise or server license. Example: with such a license,
			// index 5 defaults to shown and index 6 to hidden.
			if(((displayIndex == 5) || (displayIndex == 6)) && ! LicenseManager.isEnterpriseOrServer())
				show[displayIndex] = false;
			else if (displayIndex == 6)
				show[displayIndex] = false;
			else
				show[displayIndex] = true;
		}

		boolean[] shown = new boolean[CurrentRankReport.BASIC_COLUMN_KEYS.length];

		for(int displayIndex = 0; displayIndex < CurrentRankReport.BASIC_COLUMN_KEYS.length; displayIndex++)
		{
			// Without an enterprise or server license, indices 5 and 6 stay hidden whatever was
			// stored; every other index uses its stored flag, falling back to the default above.
			if(((displayIndex == 5) || (displayIndex == 6)) && ! LicenseManager.isEnterpriseOrServer())
				shown[displayIndex] = false;
			else
				shown[displayIndex] = projectStorage.getBooleanPreference(itemsSelectedKey + CurrentRankReport.BASIC_COLUMN_KEYS[displayIndex], show[displayIndex]);
		}

		// Column ids whose shown flag is true, ordered by their positions. Example: if this gives
		// {2,0,4}, id 2 is stored at position 0, id 0 at 1 and id 4 at 2.
		int[] outputPosition = ReportUtils.filterIndices(displayPosition, shown);

		//save the items in indices 0 -> n
		for (int outputIndex = 0; outputIndex < outputPosition.length; outputIndex++)
		{
			String key = CurrentRankReport.getColumnKey(outputPosition[outputIndex]);
			projectStorage.setIntPreference(columnsKey + key, outputIndex);
		}

		//save anything hidden as -1
		for(int item: CurrentRankReport.COLUMN_ORDER)
		{
			if(!ReportUtils.contains(outputPosition, item))
			{
				String key = CurrentRankReport.getColumnKey(item);
				projectStorage.setIntPreference(columnsKey + key, -1);
			}
		}

		//say we're done
		projectStorage.setBooleanPreference(itemsImportedKey, true);
	}
	
	public void loadColumns(ProjectStorage storage) {

		// The conversion runs first so that columnsKey positions exist before they are read.
		loadItemSettings(storage);

		ColumnSpec[] cols = new ColumnSpec[CurrentRankReport.COLUMN_ORDER.length];
		for (int columnIndex = 0; columnIndex < cols.length; columnIndex++) {
			int index = CurrentRankReport.COLUMN_ORDER[columnIndex];
			String key = CurrentRankReport.getColumnKey(index);
			String text = LocalizedStrings.getString(Application.getResourceBundle(), key);
			int modelIndex = CurrentRankReport.indexOfColumn(index);
			
			boolean enabled = true;
			// these columns are hidden unless a position was stored for them
			int defaultPosition = (index != 11 && index != 12 && index != 6 &&
									index != 13 && index != 14) ?
											modelIndex : -1;
			int position = storage.getIntPreference(columnsKey + key, defaultPosition);
			boolean visible = (position != -1);
			
			// Ids 5, 6, 13 and 14 are disabled and hidden without an enterprise or server license,
			// whatever position was stored.
			if(!LicenseManager.isEnterpriseOrServer() && (index == 6 ||
						index == 5  || index == 13  ||
						index == 14))
			{	
				enabled = false;
				visible = false;
			}
			
			// Ids 11 and 12 are disabled and hidden when the title/description setting is 0.
			if((Application.GetTitleDescriptionColumnsInReports() == 0) && (index == 11 ||
		            index == 12))
		    {
				enabled = false;
				visible = false;
		    }
				
			cols[columnIndex] = new ColumnSpec(text, modelIndex, position, visible, enabled, index, key);
		}
		allColumns = cols;

		// get the visible columns
		Vector vCol = new Vector();
		// Only specs that report themselves selected become visible, sorted by
		// ColumnSpec.toSortedArray.
		for (ColumnSpec col : allColumns)
		{
			if (col.isSelected())
				vCol.add(col);
		}
		visibleColumns = ColumnSpec.toSortedArray(vCol);
	}

	public QueryCategory getSelectedCategory(){
		return categorySelector.getSelectedCategory();
	}

	private void showColumnSelector()
	{
		SelectColumns selector = new SelectColumns(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "currentrank.selectcolumns.title"), allColumns);
		AbstractTreeEntry[] entries = selector.Show();
		// A null result from the dialog leaves the columns unchanged.
		if (entries == null)
			return;
		// Entries are copied back by index, so the dialog's result must match allColumns in length
		// and order.
		for (int i=0; i < allColumns.length; i++)
			allColumns[i] = (ColumnSpec)entries[i];
		setColumns(allColumns);

		outputPanel.refreshModel();
	}
	
	public void setColumns(ColumnSpec[] allColumns)
	{
		// Keeps a copy made with ColumnSpec.copyOf, then rebuilds visibleColumns from the selected
		// specs in the same way loadColumns does.
		this.allColumns = ColumnSpec.copyOf(allColumns);
		
		int count = 0;
		for (int i=0; i < this.allColumns.length; i++)
			if (this.allColumns[i].isSelected())
				++count;

		Vector vCol = new Vector();
		for (ColumnSpec col : this.allColumns)
		{
			if (col.isSelected())
				vCol.add(col);
		}
		visibleColumns = ColumnSpec.toSortedArray(vCol);
	}

	public FilterCombo getFilterCombo()
	{
		return filterCombo;
	}

	public Hashtable getTable() {
		Hashtable toReturn = new Hashtable();
		toReturn.put(seGroupStateKey, Boolean.toString(isSeGroupMode()));
		//get filter state, if needed
		if (((AWRUIOutputViewManager)outputViewManager).isFilterSelected())
		{
			toReturn.put(filtersEnabledKey, Boolean.toString(true));
			toReturn.put(displayFilterIndexKey, Integer.toString(this.filterCombo.GetSelectedFilterID()));
			toReturn.put(filterComponentTextKey, this.filterPane.GetFilterText());
			toReturn.put(filterComponentCriteriaKey, Integer.toString(this.filterPane.GetSelectedCriteria()));
			toReturn.put(filterComponentSubcriteriaKey, Integer.toString(this.filterPane.GetSelectedSubCriteria()));

			if (this.categorySelector.getSelectedCategory() != null)
				toReturn.put(categoryFilterIdKey, Integer.toString(this.categorySelector.getSelectedCategory().GetID()));
			else
				toReturn.put(categoryFilterIdKey, Integer.toString(-1));


		}
		else
			toReturn.put(filtersEnabledKey, Boolean.toString(false));

		return toReturn;
	}

	public void applyPendingState() {
		// Applies the held table at most once; later calls do nothing until setTable stores
		// another one.
		if (pendingState != null)
		{
			applyState(pendingState);
			pendingState = null;
		}
	}

	public void applyState(Hashtable table) {
		//set itself from this information
		setSeGroupMode(Boolean.parseBoolean((String) table.get(seGroupStateKey)));

		if (seGroupEnabled)
			getMenuItems()[0].setSelected(true);
		else
			getMenuItems()[1].setSelected(true);
		
		AWRUIOutputViewManager awrOutputMgr = (AWRUIOutputViewManager)outputViewManager;
		// When filters are enabled, every filter key must be present: Integer.parseInt throws
		// NumberFormatException on a missing (null) value.
		if (Boolean.parseBoolean((String) table.get(filtersEnabledKey)))
		{
			awrOutputMgr.syncFilterState(true);

			//go and restore the filters
			this.filterCombo.SetSelectedFilter(Integer.parseInt((String) table.get(displayFilterIndexKey)));
			this.filterPane.SetFilterText((String) table.get(filterComponentTextKey));
			this.filterPane.SetSelectedIndex(Integer.parseInt((String) table.get(filterComponentCriteriaKey)), Integer.parseInt((String) table.get(filterComponentSubcriteriaKey)));

			this.categorySelector.selectCategory(Integer.parseInt((String) table.get(categoryFilterIdKey)));

		}
		else
			awrOutputMgr.syncFilterState(false);
	}
	
	public void setTable(Hashtable table) {
		//or it's not loaded yet and we have to wait
		if (!outputPanel.isCompleted())
		{
			// A later call before completion replaces any table already held.
			pendingState = table;
			return;
		}

		// Once the output panel is complete, the state is applied and the output is refreshed at
		// once.
		applyState(table);
		outputPanel.refreshView();
	}

	/**
	 * Filter pane whose FilterData re-runs the output panel's filtering with null arguments, as
	 * the combo listener does.
	 */
	class FilterComponent extends ExtendedFilterPane
	{
		public FilterComponent(ResourceBundle bundle)
		{
			super(bundle);
		}

		@Override
		public void FilterData()
		{
			outputPanel.applyFilters(null);
			outputPanel.loadResults((SEResultSet) null);
			outputPanel.markCompleted();
		}
	}

}
