/*
 * Hosts the search engine rank report's view. The constructor wires a DateRangePanel and a
 * SERankOutputPanel to the report and to the tree selection host; the header and body panels
 * expose the date input, and the footer and toolbar share one panel holding the filter combo, the
 * filter text pane and the clear and column buttons. onDeactivate reads columns, sort state,
 * filter id, criteria and filter text from project storage into these widgets. save writes them
 * back, and writes the filter id and text only when they differ from what onDeactivate loaded.
 * getTable and setTable carry the filter state as strings in a Hashtable, and setTable holds it in
 * pendingState until the output panel is completed.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SERankView extends AbstractViewPanel implements
		ReportInputChangedListener
{
	/**
	 * Older per-column preference keys, used only by importColumnSettings; once importedItemsKey
	 * is true they are no longer read.
	 */
	public static final String importedItemsKey = "SERankItemsImported";
	public static final String itemsKey = "SERankItems";
	public static final String selectedItemsKey = "SERankItemsSelected";

	/**
	 * Prefix for each column's stored position: columnsKey plus the column key, where -1 means the
	 * column is hidden.
	 */
	public static final String columnsKey = "SERankColumns";
	/**
	 * Only the selected columns, in the order ColumnSpec.toSortedArray gives; rebuilt by
	 * loadColumns and setColumns.
	 */
	private ColumnSpec[] visibleColumns;
	/**
	 * One ColumnSpec per entry of SERankReport.columnOrder; stays null until loadColumns or
	 * setColumns runs.
	 */
	private ColumnSpec[] allColumns;

	private JLabel currentFilterLabel;
	private SERankReport serankReport;
	private TreeSelectionInputPanel inputPanelHost;
	private DateRangePanel inputPanel;
	private SERankOutputPanel outputPanel;
	private JPanel inputPanelComponent;
	private ResourceBundle resourceBundle = Application.getResourceBundle();
	private JButton selectColumnsButton;
	private FilterCombo filterCombo;
	private FilterComponent filterComponent;
	private AbstractClearFiltersButton clearFiltersButton;

	public static final String filterKey = "SERankFilter";
	public static final int NO_FILTER = 0;
	/**
	 * Filter id and text as loaded by onDeactivate; save compares against them to skip writes when
	 * nothing changed.
	 */
	private int savedFilterId;
	private String savedFilterContent;

	public static final String criteriaKey = "SERank.Filter.Criteria";
	public static final String subCriteriaKey = "SubSERank.Filter.Criteria";
	public static final String filterContentKey = "SERank.Filter.Content";

	private JPanel filterPanel;
	private UIOutputViewManager outputViewManager;

	/**
	 * Keys of the Hashtable built by getTable and read by restoreState; every value is stored as a
	 * String.
	 */
	public static final String displayFilterIndexKey = "display filter index";
	public static final String filtersEnabledKey = "filters enabled";
	public static final String filterTextKey = "filter component text";
	public static final String filterCriteriaKey = "filter component criteria";
	public static final String filterSubCriteriaKey = "filter component subcriteria";
	
	/**
	 * State handed to setTable before the output panel was completed; restorePendingState applies
	 * it once and then clears it.
	 */
	private Hashtable pendingState;
	
	public SERankView(AbstractSettingsPanel parent,
			TreeSelectionInputPanel panelHost, UIOutputViewManager manager)
	{
		super(parent);

		// The parent must be a SERankReport, or this cast throws ClassCastException.
		this.serankReport = (SERankReport) parent;
		this.outputViewManager = manager;
		inputPanelHost = panelHost;
		inputPanel = new DateRangePanel(parent, inputPanelHost, this, 3);
		outputPanel = new SERankOutputPanel(parent, inputPanel, this);

		inputPanel.setInputPanel(this);
		// Registers the date panel with the tree selection host so that selection changes reach
		// it.
		inputPanelHost.addInputListener(inputPanel);
	}

	public int getEndDay()
	{
		// The end day is the selected date and the start day (below) is the compare date, both as
		// Julian day numbers.
		return inputPanel.getSelectedDate().getJulianDay().GetJulianDay();
	}

	public int getStartDay()
	{
		return inputPanel.getCompareDate().getJulianDay().GetJulianDay();
	}

	@Override
	public AbstractDatePanel getPageModel()
	{
		return inputPanel;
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

	@Override
	public JPanel getHeaderPanel()
	{
		// The date panel's component is built once and cached, so the header and body hand out the
		// same instance.
		if (inputPanelComponent == null)
			inputPanelComponent = inputPanel.getPanel();

		return inputPanelComponent;
	}

	@Override
	public JPanel getBodyPanel()
	{
		if (inputPanelComponent == null)
			getHeaderPanel();

		serankReport.setComparisonDateComponent(inputPanelComponent);
		return inputPanelComponent;
	}

	@Override
	public CompletableOutputPanel getActionBar()
	{
		return outputPanel;
	}

	@Override
	public JComponent getTitleComponent()
	{
		return outputPanel.getTablePanel();
	}

	@Override
	public JComponent getMenuComponent()
	{
		JPanel panel = outputPanel.getPanel();
		serankReport.setOutputComponent(panel);
		return panel;
	}

	public boolean hasDateRange()
	{
		// A compare date whose Julian day is -1 counts as having no date range.
		return inputPanel.getCompareDate().getJulianDay().GetJulianDay() != -1;
	}

	public FilterCombo getFilterCombo()
	{
		return filterCombo;
	}

	/**
	 * Does nothing here; the host's input events go to inputPanel, which was registered as a
	 * listener in the constructor.
	 */
	public void reportInputChanged(ReportInputChangedEvent event)
	{
	}

	@Override
	public JPanel getFooterPanel()
	{
		// Built only once; later calls return the cached panel, so the listeners below are
		// attached a single time.
		if (filterPanel != null)
			return filterPanel;

		JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));
		panel.setBorder(BorderFactory.createEmptyBorder());

		currentFilterLabel = new JLabel(LocalizedStrings.getString(
				resourceBundle, "current.filter"));
		panel.add(currentFilterLabel);

		filterCombo = new FilterCombo();
		FilterRegistry.registerCombo(filterCombo);
		panel.add(filterCombo);
		filterCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Reacts only when both the application and this view are active; otherwise it
				// asks for a refresh.
				if (getApplication().isActive() && isActive())
				{
					// A null selection is treated as filter 0, the same value as NO_FILTER.
					int n = 0;
					Integer selectedItem = (Integer) filterCombo
							.getSelectedItem();

					if (selectedItem != null)
					{
						n = selectedItem;
					}

					// -2 is the "define filter" entry
					if (n == -2)
					{
						// DefineFilter returns the id of the filter to select next.
						n = filterCombo.DefineFilter();
					}

					// Picking the filter that is already active skips the reload; for example,
					// choosing filter 3 while 3 is selected returns here.
					if (n == filterCombo.GetSelectedFilterID())
						return;

					filterCombo.SetSelectedFilter(n);
					// Reloads the table so that the newly selected filter is applied.
					outputPanel.loadData(-1, null, -1, -1, false, true);
				}
				else
				{
					requestRefresh();
				}
			}
		});

		filterComponent = new FilterComponent(resourceBundle);
		// Criteria are added in this order, URL first and then search engine.
		filterComponent.AddCriteria(resourceBundle.getString("url.title"),
				null, UserInterface.logoIcon);
		filterComponent.AddCriteria(resourceBundle.getString("se.title"), null,
				UserInterface.searchEngineIcon);
		panel.add(filterComponent);

		selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
		selectColumnsButton.setFocusable(false);
		selectColumnsButton.setToolTipText(LocalizedStrings.getString(
				resourceBundle, "currentrank.selectcolumns.title"));
		// The fixed 24x22 size is applied only on Windows.
		if (OsDetector.isWindows())
		{
			selectColumnsButton.setMinimumSize(new Dimension(24, 22));
			selectColumnsButton.setMaximumSize(new Dimension(24, 22));
			selectColumnsButton.setPreferredSize(new Dimension(24, 22));
			selectColumnsButton.setSize(new Dimension(24, 22));
		}
		selectColumnsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showSelectColumnsDialog();
			}
		});

		clearFiltersButton = new AbstractClearFiltersButton(resourceBundle)
		{
			@Override
			public void ClearFilters()
			{
				// Resets the combo to filter 0 and empties the text before the reload, so the
				// table is loaded without either filter.
				filterCombo.SetSelectedFilter(0);

				filterComponent.SetFilterText("");

				outputPanel
						.loadData(-1, null, -1, -1,
								false, true);
				outputPanel.attachToController();
			}
		};
		panel.add(clearFiltersButton);
		panel.add(selectColumnsButton);
		filterPanel = panel;

		// Initial visibility follows the report's multiple-date mode; this must run after every
		// widget and filterPanel exist, because onFocusChanged dereferences them all.
		onFocusChanged(serankReport.isMultipleDateMode());
		return filterPanel;
	}

	public int getSelectedFilterId()
	{
		return filterCombo.GetSelectedFilterID();
	}

	public Filter getSelectedFilter()
	{
		return filterCombo.GetSelectedFilter();
	}

	public ExtendedFilterPane getFilterComponent()
	{
		return filterComponent;
	}

	@Override
	public JPanel getToolbarPanel()
	{
		// The toolbar and the footer are the same panel instance.
		if (filterPanel == null)
			filterPanel = getFooterPanel();

		serankReport.setFilterComponent(filterPanel);
		return filterPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}

	public void refreshOnShow()
	{
		((Project) getApplication().getProject()).SetUIReportOutputView(
				getApplication(), outputViewManager);
		// Unlike refresh, this also queues the date panel as an application action.
		getApplication().addAction(inputPanel);
	}

	public String getFilterText()
	{
		return filterComponent.GetFilterText();
	}

	public int getSelectedCriteria()
	{
		return filterComponent.GetSelectedCriteria();
	}

	@Override
	public void refresh()
	{
		((Project) getApplication().getProject()).SetUIReportOutputView(
				getApplication(), outputViewManager);
	}

	@Override
	public void onActivate()
	{
		// verify that date has changed
		if (((Project) getApplication().getProject()).DatesAreDifferent(inputPanel
				.getCompareDate().getJulianDay().GetJulianDay(), inputPanel
				.getSelectedDate().getJulianDay().GetJulianDay()))
		{
			getApplication().addAction(inputPanel);
		}
	}

	@Override
	public void onDeactivate()
	{
		// Uses filterCombo and filterComponent, so getFooterPanel or getToolbarPanel must have run
		// first.
		ProjectStorage projectStorage = ((Project) serankReport.getProject())
				.GetStorage();

		loadColumns(projectStorage);

		outputPanel.initSortState();

		// Absent a stored value, the filter falls back to NO_FILTER (0); the id actually selected
		// becomes the baseline for save.
		filterCombo.SetSelectedFilter(projectStorage.getIntPreference(
				SERankView.filterKey, SERankView.NO_FILTER));
		savedFilterId = filterCombo.GetSelectedFilterID();

		// Negative stored criteria are clamped to 0 before they are passed to SetSelectedIndex.
		int filterCriteria = projectStorage.getIntPreference(criteriaKey, 0);
		if (filterCriteria < 0)
			filterCriteria = 0;

		int filterSubCriteria = projectStorage.getIntPreference(subCriteriaKey, 0);
		if (filterSubCriteria < 0)
			filterSubCriteria = 0;

		((AWRUIOutputViewManager) outputViewManager)
				.loadFilterState(serankReport.getProject()
						.GetProjectStorage(), getApplication().getTitleKey());
		filterComponent.SetSelectedIndex(filterCriteria, filterSubCriteria);
		// Brings the combo's displayed item in line with the selected filter id.
		filterCombo.setSelectedItem(filterCombo.GetSelectedFilterID());

		// A missing stored text loads as an empty string, which also becomes the baseline.
		savedFilterContent = projectStorage.getPreference(
				SERankView.filterContentKey, "");
		filterComponent.SetFilterText(savedFilterContent);
	}

	@Override
	public void save()
	{
		ProjectStorage projectStorage = ((Project) serankReport.getProject())
				.GetStorage();

		outputPanel.saveSortState();

		// The filter id is written only when it differs from the id loaded in onDeactivate.
		if (filterCombo.GetSelectedFilterID() != savedFilterId)
		{
			projectStorage.setIntPreference(SERankView.filterKey,
					filterCombo.GetSelectedFilterID());
		}

		if (!filterComponent.GetFilterText().equals(savedFilterContent))
		{
			projectStorage.savePreference(filterContentKey, filterComponent.GetFilterText());
		}

		// Criteria and sub-criteria are written on every save, changed or not.
		projectStorage.setIntPreference(criteriaKey, filterComponent.GetSelectedCriteria());
		projectStorage.setIntPreference(subCriteriaKey,
				filterComponent.GetSelectedSubCriteria());
		
		((AWRUIOutputViewManager) outputViewManager).saveFilterState(serankReport.getProject().GetProjectStorage(), getApplication().getTitleKey());

		// Column positions are skipped while allColumns is still null; otherwise each column's
		// child index is stored under columnsKey plus its text.
		if (allColumns != null)
		{
			for (ColumnSpec colSpec : allColumns)
			{
				String colKey = colSpec.getText();

				projectStorage.setIntPreference(columnsKey + colKey, colSpec.getChildIndex());
			}
		}
	}

	public boolean isReady()
	{
		return inputPanel.isCompleted();
	}

	@Override
	public String getName()
	{
		return "com/evdevel/ui/images/table.png";
	}

	@Override
	public String getHelpTopic()
	{
		return ReportUtils.normalTooltip;
	}

	public void importColumnSettings(ProjectStorage projectStorage)
	{
		// Runs at most once per storage: after importedItemsKey is set, later calls return
		// immediately.
		if (projectStorage.getBooleanPreference(importedItemsKey, false))
			return;

		int cnt;
		int[] columnIndices = new int[SERankReport.columnKeys.length];
		boolean needFixUnusedCols = false;
		boolean newSettings = false;

		for (cnt = 0; cnt < columnIndices.length; cnt++)
		{
			// An older stored index reads as -1 when absent, and any index other than -1 marks the
			// settings as present.
			columnIndices[cnt] = projectStorage.getIntPreference(itemsKey
					+ SERankReport.columnKeys[cnt], -1);
			if (columnIndices[cnt] != -1)
			{
				newSettings = true;
			}

			// An index that ReportUtils.isUnusedIn rejects is reset to -1, and the missing slots
			// are filled afterwards.
			if (!ReportUtils.isUnusedIn(SERankReport.columnOrder,
					columnIndices[cnt], cnt, columnIndices))
			{
				columnIndices[cnt] = -1;
				needFixUnusedCols = true;
			}
		}

		// With no older settings there is nothing to migrate, so only the import flag is set.
		if (!newSettings)
		{
			projectStorage.setBooleanPreference(importedItemsKey, true);
			return;
		}

		if (needFixUnusedCols)
		{
			ReportUtils.fillUnassigned(SERankReport.columnOrder, columnIndices);
		}

		// Every column starts visible and takes its older visibility flag when one is stored.
		boolean[] visibleCols = new boolean[SERankReport.columnKeys.length];
		for (cnt = 0; cnt < visibleCols.length; cnt++)
		{
			visibleCols[cnt] = true;
		}

		for (cnt = 0; cnt < SERankReport.columnKeys.length; cnt++)
		{
			visibleCols[cnt] = projectStorage.getBooleanPreference(selectedItemsKey
					+ SERankReport.columnKeys[cnt], visibleCols[cnt]);
		}

		int orderedCols[] = ReportUtils
				.filterIndices(columnIndices, visibleCols);

		// Each visible column gets its rank as its new position; for example, if orderedCols is
		// {6, 1}, the key of id 6 gets 0 and the key of id 1 gets 1.
		for (cnt = 0; cnt < orderedCols.length; cnt++)
		{
			String key = SERankReport.getColumnKey(orderedCols[cnt]);
			projectStorage.setIntPreference(columnsKey + key, cnt);
		}

		// Every id in columnOrder that is missing from orderedCols is stored as -1, which means
		// hidden.
		for (int v : SERankReport.columnOrder)
		{
			if (!ReportUtils.contains(orderedCols, v))
			{
				String key = SERankReport.getColumnKey(v);
				projectStorage.setIntPreference(columnsKey + key, -1);
			}
		}

		projectStorage.setBooleanPreference(importedItemsKey, true);
	}

	public void loadColumns(ProjectStorage projectStorage)
	{
		// The import runs first so that migrated positions are in storage before they are read
		// below.
		importColumnSettings(projectStorage);
		ColumnSpec[] columns = new ColumnSpec[SERankReport.columnOrder.length];

		int visibleCount = 0;
		for (int i = 0; i < columns.length; i++)
		{
			int id = SERankReport.columnOrder[i];
			String key = SERankReport.getColumnKey(id);
			String text = LocalizedStrings.getString(Application
					.getResourceBundle(), key);
			int defaultPos = SERankReport.getColumnIndex(id);
			// When nothing is stored, ids 9 and 10 default to -1 (hidden) and every other id
			// defaults to its SERankReport.getColumnIndex position.
			int pos = projectStorage.getIntPreference(columnsKey + key,
							(id == 9 || id == 10) ? -1
									: defaultPos);
			boolean visible = pos != -1;
			boolean editable = true;

			if (visible)
				++visibleCount;

			// special case for title and description columns
			if (Application.GetTitleDescriptionColumnsInReports() == 0
					&& (id == 9 || id == 10))
			{
				visible = false;
				editable = false;
			}

			columns[i] = new ColumnSpec(text, defaultPos, pos, visible,
					editable, id, key);
		}

		allColumns = columns;
		Vector vect = new Vector();

		for (int i = 0; i < allColumns.length; i++)
		{
			ColumnSpec column = allColumns[i];
			if (column.isSelected())
			{
				vect.add(column);
			}
		}

		visibleColumns = ColumnSpec.toSortedArray(vect);
	}

	@Override
	public boolean canClose()
	{
		// True only when all four of these footer widgets are visible, that is, after
		// onFocusChanged(true).
		return currentFilterLabel.isVisible() && filterCombo.isVisible()
				&& filterComponent.isVisible()
				&& selectColumnsButton.isVisible();
	}

	@Override
	public void onFocusChanged(boolean focused)
	{
		currentFilterLabel.setVisible(focused);
		filterCombo.setVisible(focused);
		filterComponent.setVisible(focused);
		selectColumnsButton.setVisible(focused);
		clearFiltersButton.setVisible(focused);
		// updateUI repaints the panel so that the visibility changes take effect.
		filterPanel.updateUI();
	}

	private void showSelectColumnsDialog()
	{
		SelectColumns dialog = new SelectColumns(AbstractUserInterface
				.getMainFrame(), LocalizedStrings.getString(Application
				.getResourceBundle(), "currentrank.selectcolumns.title"),
				allColumns);

		AbstractTreeEntry[] result = dialog.Show();

		// A null result means the dialog was dismissed, so the columns stay unchanged.
		if (result == null)
			return;

		for (int i = 0; i < allColumns.length; i++)
		{
			// The dialog's entries replace the columns by index, so its result is expected to be
			// at least as long as allColumns.
			allColumns[i] = (ColumnSpec) result[i];
		}

		setColumns(allColumns);

		outputPanel.refreshTable();
	}

	public void setColumns(ColumnSpec[] newColumns)
	{
		// The view keeps its own copy of the given columns and rebuilds visibleColumns from the
		// selected ones.
		allColumns = ColumnSpec.copyOf(newColumns);

		int visibleCount = 0;
		for (int i = 0; i < allColumns.length; ++i)
		{
			if (allColumns[i].isSelected())
			{
				++visibleCount;
			}
		}

		Vector vect = new Vector();

		for (int i = 0; i < allColumns.length; ++i)
		{
			ColumnSpec column = allColumns[i];
			if (column.isSelected())
			{
				vect.add(column);
			}
		}

		visibleColumns = ColumnSpec.toSortedArray(vect);
	}

	class FilterComponent extends ExtendedFilterPane
	{
		public FilterComponent(ResourceBundle bundle)
		{
			super(bundle);
		}

		@Override
		public void FilterData()
		{
			// Applying the text filter reloads the table in the same way the combo does.
			outputPanel.loadData(-1, null, -1, -1,
					false, true);
		}
	};
	
	public Hashtable getTable()
	{
		Hashtable tabState = new Hashtable();
		
		// The full filter state is recorded only when the output view manager reports a filter as
		// selected; otherwise only a false flag is stored.
		if (((AWRUIOutputViewManager)outputViewManager).isFilterSelected())
		{
			tabState.put(filtersEnabledKey, Boolean.toString(true));
			tabState.put(displayFilterIndexKey, Integer.toString(filterCombo.GetSelectedFilterID()));
			tabState.put(filterTextKey, filterComponent.GetFilterText());
			tabState.put(filterCriteriaKey, Integer.toString(filterComponent.GetSelectedCriteria()));
			tabState.put(filterSubCriteriaKey, Integer.toString(filterComponent.GetSelectedSubCriteria()));
		}
		else
		{
			tabState.put(filtersEnabledKey, Boolean.toString(false));
		}
		
		return tabState;
	}
	
	public void restorePendingState()
	{
		if (pendingState != null)
		{
			restoreState(pendingState);
			pendingState = null;
		}
	}
	
	public void restoreState(Hashtable state)
	{
		AWRUIOutputViewManager outputViewManager = (AWRUIOutputViewManager)this.outputViewManager;

		// A missing or non-"true" flag parses to false; when the flag is true, every integer entry
		// must be present, or Integer.parseInt throws.
		boolean filtersEnabled = Boolean.parseBoolean((String)state.get(filtersEnabledKey));
		
		if (filtersEnabled)
		{
			outputViewManager.syncFilterState(true);
			filterCombo.SetSelectedFilter(Integer.parseInt((String)state.get(displayFilterIndexKey)));
			filterComponent.SetFilterText((String)state.get(filterTextKey));
			filterComponent.SetSelectedIndex(Integer.parseInt((String)state.get(filterCriteriaKey)), Integer.parseInt((String)state.get(filterSubCriteriaKey)));
		}
		else
		{
			outputViewManager.syncFilterState(false);
		}
	}
	
	public void setTable(Hashtable state)
	{
		// While the output panel is not completed, the state is parked in pendingState;
		// restorePendingState applies it later without reloading the table.
		if (!outputPanel.isCompleted())
		{
			pendingState = state;
			return;
		}
		
		restoreState(state);
		// After the restore, the table is reloaded with the restored filter and the panel is
		// reattached to its controller.
		outputPanel.loadData(-1, null, -1, -1, false, true);
		outputPanel.attachToController();
	}
}
