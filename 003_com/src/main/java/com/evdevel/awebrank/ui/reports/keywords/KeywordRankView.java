/*
 * Builds the view for a keyword rank report. The header and body are the date-range panel, the
 * action bar is the output panel, and the footer, also used as the toolbar, holds a display-filter
 * combo, a text filter pane, a keyword category drop-down and buttons to clear filters and choose
 * columns. onDeactivate reads column layout and filter settings from project storage, and save
 * writes them back. getTable and setTable export and re-apply the filter state as a map of
 * strings; setTable holds the map until the output panel has completed. getFooterPanel must run
 * before onDeactivate, onFocusChanged or canClose, because those methods use the widgets it
 * creates.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

public class KeywordRankView extends AbstractViewPanel implements ReportInputChangedListener
{
	/**
	 * The columns whose isSelected() is true, ordered by ColumnSpec.toSortedArray; set by
	 * loadColumns and setVisibleColumns.
	 */
	private ColumnSpec[] visibleColumns;
	/**
	 * One spec for each id in KeywordRankReport.FIRST_COLUMNS, hidden or not; it stays null until
	 * loadColumns or setVisibleColumns runs, which save checks for.
	 */
	private ColumnSpec[] allColumns;

	/**
	 * Prefix of a per-column key; the stored value is the column's position, or -1 when the column
	 * is hidden.
	 */
	public static final String COLUMNS_KEY = "KeywordRankColumns"; //$NON-NLS-1$
	/**
	 * Set to true once importColumnItems has run, so the older order and visibility keys are read
	 * at most once.
	 */
	public static final String ITEMS_IMPORTED_KEY = "KeywordRankItemsImported"; //$NON-NLS-1$
	public static final String ITEMS_KEY = "KeywordRankItems"; //$NON-NLS-1$							
	public static final String ITEMS_SELECTED_KEY = "KeywordRankItemsSelected"; //$NON-NLS-1$

	/**
	 * Stores the id of the selected display filter.
	 */
	public static final String FILTER_KEY = "KeywordRankFilter"; //$NON-NLS-1$
	public static final String QUERY_FILTER_CRITERIA_KEY = "QueryRank.Filter.Criteria"; //$NON-NLS-1$
	public static final String SUB_QUERY_FILTER_CRITERIA_KEY = "SubQueryRank.Filter.Criteria"; //$NON-NLS-1$
	public static final String QUERY_FILTER_CONTENT_KEY = "QueryRank.Filter.Content"; //$NON-NLS-1$
	/**
	 * Used when a stored criteria index is negative; index 0 is the URL criterion, the first one
	 * added to the filter pane.
	 */
	public static final int DEFAULT_CRITERIA_INDEX = 0;

	/**
	 * The filter id as loaded in onDeactivate; save compares against it and writes FILTER_KEY only
	 * when the selection changed.
	 */
	private int savedFilterId;
	private KeywordRankReport report;
	private UIOutputViewManager outputViewManager;
	private TreeSelectionInputPanel inputPanel;
	private DateRangePanel reportView;
	private KeywordRankOutputPanel outputPanel;
	private JPanel topPanel;
	private JPanel mainPanel;
	private JLabel filterLabel;
	private ResourceBundle bundle = Application.getResourceBundle();
	private JButton selectColumnsButton;
	private FilterCombo filterCombo;
	private FilterComponent filterComponent;
	private AbstractClearFiltersButton clearFiltersButton;
	/**
	 * Filter text as loaded in onDeactivate, compared in save in the same way as savedFilterId.
	 */
	private String savedFilterText;
	private KeywordCategoryFilter categoryCombo;
	private JPanel categoryPanel;

	/**
	 * Keys of the map exchanged by getTable and applySettings; every value is a String.
	 */
	public static final String DISPLAY_FILTER_INDEX = "display filter index"; //$NON-NLS-1$
	public static final String FILTERS_ENABLED = "filters enabled"; //$NON-NLS-1$
	public static final String FILTER_COMPONENT_TEXT = "filter component text"; //$NON-NLS-1$
	public static final String FILTER_COMPONENT_CRITERIA = "filter component criteria"; //$NON-NLS-1$
	public static final String FILTER_COMPONENT_SUBCRITERIA = "filter component subcriteria"; //$NON-NLS-1$
	public static final String CATEGORY_FILTER_ID = "category filter id"; //$NON-NLS-1$

	public KeywordRankView(AbstractSettingsPanel report, TreeSelectionInputPanel inputPanel, UIOutputViewManager outputViewManager)
	{
		super(report);
		this.report = (KeywordRankReport) report;
		this.outputViewManager = outputViewManager;
		this.inputPanel = inputPanel;

		reportView = new DateRangePanel(report, this.inputPanel, this, 2);
		outputPanel = new KeywordRankOutputPanel(report, reportView, this);
		// Links the date panel back to this view after the output panel has been built around it.
		reportView.setInputPanel(this);

		// Input-panel changes go straight to the date panel through this listener, which is why
		// reportInputChanged below does nothing.
		this.inputPanel.addInputListener(reportView);
	}

	public FilterCombo getFilterCombo()
	{
		return filterCombo;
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
	public AbstractDatePanel getPageModel()
	{
		return reportView;
	}

	public int getStartJulianDay()
	{
		return reportView.getSelectedDate().getJulianDay().GetJulianDay();
	}

	public int getEndJulianDay()
	{
		return reportView.getCompareDate().getJulianDay().GetJulianDay();
	}

	@Override
	public JPanel getHeaderPanel()
	{
		// Built lazily on the first call and reused; getBodyPanel returns this same panel.
		if (topPanel == null)
		{
			topPanel = reportView.getPanel();
		}

		return topPanel;
	}

	@Override
	public JPanel getBodyPanel()
	{
		if (topPanel == null)
		{
			getHeaderPanel();
		}

		// Help is attached on every call, after the header panel is guaranteed to exist.
		report.setComparisonHelp(topPanel);

		return topPanel;
	}

	@Override
	public CompletableOutputPanel getActionBar()
	{
		return outputPanel;
	}

	public boolean hasEndDate()
	{
		// A compare-date Julian day of -1 means no end date is set.
		return reportView.getCompareDate().getJulianDay().GetJulianDay() != -1;
	}

	public void reportInputChanged(ReportInputChangedEvent event)
	{}

	@Override
	public JComponent getTitleComponent()
	{
		return outputPanel.getMainPanel();
	}

	@Override
	public JComponent getMenuComponent()
	{
		JPanel panel = outputPanel.getPanel();
		report.setOutputHelp(panel);
		return panel;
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
	public JPanel getFooterPanel()
	{
		// The footer is built only once; later calls, including getToolbarPanel, get the same
		// panel.
		if (mainPanel != null)
		{
			return mainPanel;
		}

		// WrapLayout lets the filter widgets flow onto extra rows when the footer is narrow.
		JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));
		panel.setBorder(BorderFactory.createEmptyBorder());
		filterLabel = new JLabel(LocalizedStrings.getString(bundle, "current.filter"));
		panel.add(filterLabel);

		filterCombo = new FilterCombo();
		FilterRegistry.registerCombo(filterCombo);
		panel.add(filterCombo);
		filterCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// While the report or this view is inactive the new selection is not applied; only
				// a refresh is requested.
				if (!report.isActive() || !isActive())
				{
					requestRefresh();
					return;
				}

				int filterId = 0;
				Integer item = (Integer) filterCombo.getSelectedItem();
				if (item != null)
				{
					filterId = item.intValue();
				}
				// The item -2 means defining a new filter; DefineFilter's returned id is then used
				// instead.
				if (filterId == -2)
				{
					filterId = filterCombo.DefineFilter();
				}

				// Choosing the filter that is already active returns early and does not rebuild
				// the rows.
				if (filterId == filterCombo.GetSelectedFilterID())
					return;
				filterCombo.SetSelectedFilter(filterId);
				outputPanel.populateRows(null, true);
			}
		});
		filterComponent = new FilterComponent(bundle);
		// The order of these two calls fixes the criteria indices: 0 is URL and 1 is query, which
		// the stored criteria preferences refer to.
		filterComponent.AddCriteria(bundle.getString("url.title"), null, UserInterface.logoIcon); //$NON-NLS-1$
		filterComponent.AddCriteria(bundle.getString("query.title"), null, UserInterface.keywordIcon); //$NON-NLS-1$

		panel.add(filterComponent);

		categoryPanel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 2, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = 0;
		JLabel categoryLabel = new JLabel(LocalizedStrings.getString(bundle, "kw.categ.sel"));
		categoryPanel.add(categoryLabel, constraints);
		categoryCombo = new KeywordCategoryFilter((Project) report.getProject());
		categoryCombo.getDropDown().addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// The listener can fire while the drop-down is being filled, so a missing report
				// is ignored.
				if (report == null)
				{
					return;
				}
				if (!report.isActive() || !isActive())
				{
					requestRefresh();
					return;
				}
				// A category change hands the output panel to the report as an action, instead of
				// repopulating rows directly as the filter combo does.
				report.addAction(outputPanel);
			}
		});
		constraints.gridx++;
		constraints.weightx = 1F;
		categoryPanel.add(categoryCombo.getDropDown(), constraints);
		panel.add(categoryPanel);

		// Fills the drop-down from the project's keyword categories after its listener is already
		// attached.
		categoryCombo.reloadItems();

		selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
		selectColumnsButton.setFocusable(false);
		selectColumnsButton.setToolTipText(LocalizedStrings.getString(bundle, "currentrank.selectcolumns.title")); //$NON-NLS-1$
		// The button is pinned to 24 by 22 pixels only on Windows; other platforms keep the
		// look-and-feel size.
		if (OsDetector.isWindows())
		{
			selectColumnsButton.setMinimumSize(new Dimension(24, 22));
			selectColumnsButton.setMaximumSize(new Dimension(24, 22));
			selectColumnsButton.setPreferredSize(new Dimension(24, 22));
			selectColumnsButton.setSize(new Dimension(24, 22));
		}

		selectColumnsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				selectColumns();
			}
		});

		clearFiltersButton = new AbstractClearFiltersButton(bundle)
		{
			@Override
			public void ClearFilters()
			{
				// Resets to filter 0, empty text and category 0, then rebuilds the rows and
				// reattaches the output panel to the report.
				filterCombo.SetSelectedFilter(0);
				filterComponent.SetFilterText(""); //$NON-NLS-1$
				categoryCombo.selectCategory(0);
				outputPanel.populateRows(null, true);
				outputPanel.attachToReport();
			}
		};

		panel.add(clearFiltersButton);
		panel.add(selectColumnsButton);
		// mainPanel must be assigned before onFocusChanged, which calls mainPanel.updateUI().
		mainPanel = panel;
		// The filter widgets start visible only when the report is in multi-date mode.
		onFocusChanged(report.isMultiDateMode());
		return mainPanel;
	}

	@Override
	public JPanel getToolbarPanel()
	{
		// The toolbar and the footer are the same panel; the toolbar only adds the filter help.
		if (mainPanel == null)
		{
			mainPanel = getFooterPanel();
		}
		report.setFilterHelp(mainPanel);
		return mainPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}

	@Override
	public boolean canClose()
	{
		// True only when the label, filter combo, filter pane, column button and category panel
		// are all visible; the clear-filters button is not checked.
		return filterLabel.isVisible() && filterCombo.isVisible() && filterComponent.isVisible()
				&& selectColumnsButton.isVisible() && categoryPanel.isVisible();
	}

	@Override
	public void onFocusChanged(boolean inMultiDateMode)
	{
		filterLabel.setVisible(inMultiDateMode);
		filterCombo.setVisible(inMultiDateMode);
		filterComponent.setVisible(inMultiDateMode);
		selectColumnsButton.setVisible(inMultiDateMode);
		categoryPanel.setVisible(inMultiDateMode);
		clearFiltersButton.setVisible(inMultiDateMode);
		// Refreshes the panel so that the changes in visibility take effect on screen.
		mainPanel.updateUI();
	}

	public void refreshOnShow()
	{
		((Project) report.getProject()).SetUIReportOutputView(report, outputViewManager);
		report.addAction(reportView);
	}

	@Override
	public void refresh()
	{
		((Project) report.getProject()).SetUIReportOutputView(report, outputViewManager);
	}

	@Override
	public void onActivate()
	{
		// The date panel is queued as a report action only when the project finds the compare date
		// and the selected date different.
		if (((Project) report.getProject()).DatesAreDifferent(reportView.getCompareDate().getJulianDay().GetJulianDay(), reportView.getSelectedDate().getJulianDay().GetJulianDay()))
		{
			report.addAction(reportView);
		}
	}

	@Override
	public void onDeactivate()
	{
		// Restores columns, output layout, display filter, filter criteria and filter text from
		// project storage; the footer widgets must already exist.
		ProjectStorage storage = ((Project) report.getProject()).GetStorage();
		loadColumns(storage);
		outputPanel.initialize();
		filterCombo.SetSelectedFilter(storage.getIntPreference(FILTER_KEY, 0));
		// Kept so that save can tell whether the selection changed.
		savedFilterId = filterCombo.GetSelectedFilterID();
		int url = storage.getIntPreference(QUERY_FILTER_CRITERIA_KEY, DEFAULT_CRITERIA_INDEX);
		// A negative stored index falls back to criterion 0, and the sub-criterion below does the
		// same.
		if (url < 0)
		{
			url = DEFAULT_CRITERIA_INDEX;
		}
		int filter = storage.getIntPreference(SUB_QUERY_FILTER_CRITERIA_KEY, DEFAULT_CRITERIA_INDEX);
		if (filter < 0)
		{
			filter = DEFAULT_CRITERIA_INDEX;
		}

		((AWRUIOutputViewManager) outputViewManager).loadFilterState(report.getProject().GetProjectStorage(), report.getTitleKey());

		// Syncs the combo's shown item to the filter id that was just restored.
		filterCombo.setSelectedItem(filterCombo.GetSelectedFilterID());
		filterComponent.SetSelectedIndex(url, filter);
		// With nothing stored the text is empty, so save writes it only after the user types a
		// filter.
		savedFilterText = storage.getPreference(QUERY_FILTER_CONTENT_KEY, ""); //$NON-NLS-1$
		filterComponent.SetFilterText(savedFilterText);
	}

	@Override
	public void save()
	{
		ProjectStorage storage = ((Project) report.getProject()).GetStorage();
		outputPanel.saveLayout();
		// The filter id and the filter text are written only when changed, but both criteria
		// indices are written on every save.
		if (filterCombo.GetSelectedFilterID() != savedFilterId)
		{
			storage.setIntPreference(FILTER_KEY, filterCombo.GetSelectedFilterID());
		}

		if (!filterComponent.GetFilterText().equals(savedFilterText))
		{
			storage.savePreference(QUERY_FILTER_CONTENT_KEY, filterComponent.GetFilterText());
		}

		storage.setIntPreference(QUERY_FILTER_CRITERIA_KEY, filterComponent.GetSelectedCriteria());
		storage.setIntPreference(SUB_QUERY_FILTER_CRITERIA_KEY, filterComponent.GetSelectedSubCriteria());

		((AWRUIOutputViewManager) outputViewManager).saveFilterState(report.getProject().GetProjectStorage(), report.getTitleKey());

		// Each column's child index is stored under COLUMNS_KEY plus its getText() value.
		if (allColumns != null)
		{
			for (ColumnSpec column : allColumns)
			{
				String key = column.getText();
				storage.setIntPreference(COLUMNS_KEY + key, column.getChildIndex());
			}
		}
	}

	public boolean isReady()
	{
		return reportView.isLoaded();
	}

	@Override
	public String getName()
	{
		// The view's name is the path of its table icon.
		return "com/evdevel/ui/images/table.png";
	}

	public ExtendedFilterPane getFilterPane()
	{
		return filterComponent;
	}

	public int getSelectedFilterId()
	{
		return filterCombo.GetSelectedFilterID();
	}

	public Filter getSelectedFilter()
	{
		return filterCombo.GetSelectedFilter();
	}

	public QueryCategory getSelectedCategory()
	{
		return categoryCombo.getSelectedCategory();
	}

	@Override
	public String getHelpTopic()
	{
		return ReportUtils.normalTooltip;
	}

	/**
	 * import old column settings (ordering and visibility)<br>
	 */
	public void importColumnItems(ProjectStorage storage)
	{
		// The import runs only once per project storage.
		if (storage.getBooleanPreference(ITEMS_IMPORTED_KEY, false))
		{
			return;
		}

		boolean importRequired = false;

		int[] order = new int[KeywordRankReport.HEADER_KEYS.length];
		boolean noColumnOrders = true;
		for (int columnIndex = 0; columnIndex < order.length; columnIndex++)
		{
			// Older order per header key; -1 means nothing was stored for that column.
			order[columnIndex] = storage.getIntPreference(ITEMS_KEY + KeywordRankReport.HEADER_KEYS[columnIndex], -1);

			if (order[columnIndex] != -1)
			{
				noColumnOrders = false;
			}

			// An entry that ReportUtils.isUnusedIn rejects against DEFAULT_ORDER and the entries
			// already read is cleared to -1 and marks the order for repair.
			if (!ReportUtils.isUnusedIn(KeywordRankReport.DEFAULT_ORDER, order[columnIndex], columnIndex, order))
			{
				order[columnIndex] = -1;
				importRequired = true;
			}
		}

		// With no older order stored at all there is nothing to convert; the import is only marked
		// done.
		if (noColumnOrders)
		{
			storage.setBooleanPreference(ITEMS_IMPORTED_KEY, true);
			return;
		}

		if (importRequired)
		{
			// Fills the cleared slots from DEFAULT_ORDER.
			ReportUtils.fillUnassigned(KeywordRankReport.DEFAULT_ORDER, order);
		}

		// Columns count as visible unless an older ITEMS_SELECTED_KEY entry says otherwise.
		boolean[] visible = new boolean[KeywordRankReport.HEADER_KEYS.length];
		for (int columnIndex = 0; columnIndex < visible.length; columnIndex++)
		{
			visible[columnIndex] = true;
		}

		for (int index = 0; index < KeywordRankReport.HEADER_KEYS.length; index++)
		{
			visible[index] = storage.getBooleanPreference(ITEMS_SELECTED_KEY + KeywordRankReport.HEADER_KEYS[index], visible[index]);
		}

		// The column ids that are both ordered and visible; their array index becomes their stored
		// position, so ids {6, 0, 2} store key(6)=0, key(0)=1 and key(2)=2.
		int[] visibleItems = ReportUtils.filterIndices(order, visible);
		// store the position of each visible column
		for (int index = 0; index < visibleItems.length; index++)
		{
			String column = KeywordRankReport.getColumnKey(visibleItems[index]);
			storage.setIntPreference(COLUMNS_KEY + column, index);
		}

		// Any FIRST_COLUMNS id left out of the visible list is stored as -1, so loadColumns treats
		// it as hidden instead of using its default order.
		for (int column : KeywordRankReport.FIRST_COLUMNS)
		{
			if (!ReportUtils.contains(visibleItems, column))
			{
				String key = KeywordRankReport.getColumnKey(column);
				storage.setIntPreference(COLUMNS_KEY + key, -1);
			}
		}

		storage.setBooleanPreference(ITEMS_IMPORTED_KEY, true);
	}

	private void loadColumns(ProjectStorage storage)
	{
		importColumnItems(storage);
		// Builds one spec for each id in FIRST_COLUMNS, after importColumnItems has turned any
		// older settings into COLUMNS_KEY entries.
		ColumnSpec[] columns = new ColumnSpec[KeywordRankReport.FIRST_COLUMNS.length];
		int visibleCount = 0;
		for (int index = 0; index < columns.length; index++)
		{
			int id = KeywordRankReport.FIRST_COLUMNS[index];
			String key = KeywordRankReport.getColumnKey(id);

			String description = LocalizedStrings.getString(Application.getResourceBundle(), key);
			int order = KeywordRankReport.indexOfColumn(id);
			// columns 9, 10 and 11 are hidden unless stored otherwise
			int pref = storage.getIntPreference(COLUMNS_KEY + key, ((id == 10) || (id == 11) || (id == 9)) ? -1 : order);
			// With nothing stored, a column whose indexOfColumn is 4 gets pref 4 and is visible,
			// while id 9 gets -1 and is hidden.
			boolean isVisible = (pref != -1);
			boolean isVisibleModifiable = true;
			if (isVisible)
			{
				visibleCount++;
			}

			// When GetTitleDescriptionColumnsInReports() is 0, ids 10 and 11 are forced hidden and
			// cannot be switched on, whatever is stored.
			if ((Application.GetTitleDescriptionColumnsInReports() == 0) && ((id == 10) || (id == 11)))
			{
				isVisibleModifiable = false;
				isVisible = false;
			}

			columns[index] = new ColumnSpec(description, order, pref, isVisible, isVisibleModifiable, id, key);
		}

		allColumns = columns;
		Vector visibleColumnsVector = new Vector();
		for (ColumnSpec allColumn : allColumns)
		{
			if (allColumn.isSelected())
			{
				visibleColumnsVector.add(allColumn);
			}
		}
		visibleColumns = ColumnSpec.toSortedArray(visibleColumnsVector);
	}

	private void selectColumns()
	{
		SelectColumns dialog = new SelectColumns(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "currentrank.selectcolumns.title"), allColumns); //$NON-NLS-1$
		AbstractTreeEntry[] columnsToDisplay = dialog.Show();
		// A null result means the dialog was cancelled, and the columns stay as they are.
		if (columnsToDisplay == null)
		{
			return;
		}

		for (int i = 0; i < allColumns.length; i++)
		{
			// The returned entries replace allColumns slot by slot, so the dialog must return at
			// least allColumns.length entries.
			allColumns[i] = (ColumnSpec) columnsToDisplay[i];
		}

		// Recomputes the visible columns from the new selection before the output panel rebuilds
		// its columns.
		setVisibleColumns(allColumns);
		outputPanel.refreshColumns();
	}

	public void setVisibleColumns(ColumnSpec[] columnSpecs)
	{
		// The specs are stored through ColumnSpec.copyOf, not as the caller's array.
		allColumns = ColumnSpec.copyOf(columnSpecs);

		int size = 0;
		for (int i = 0; i < allColumns.length; i++)
		{
			if (allColumns[i].isSelected())
			{
				size++;
			}
		}

		Vector columnsVector = new Vector();
		for (ColumnSpec allColumn : allColumns)
		{
			if (allColumn.isSelected())
			{
				columnsVector.add(allColumn);
			}
		}

		visibleColumns = ColumnSpec.toSortedArray(columnsVector);
	}

	public Hashtable getTable()
	{

		Hashtable hashtable = new Hashtable();
		// Filter details go into the map only when the output view manager reports a filter as
		// selected; otherwise the map holds just FILTERS_ENABLED set to false.
		if (((AWRUIOutputViewManager) outputViewManager).isFilterSelected())
		{
			hashtable.put(FILTERS_ENABLED, Boolean.toString(true));
			hashtable.put(DISPLAY_FILTER_INDEX, Integer.toString(filterCombo.GetSelectedFilterID()));
			hashtable.put(FILTER_COMPONENT_TEXT, filterComponent.GetFilterText());
			hashtable.put(FILTER_COMPONENT_CRITERIA, Integer.toString(filterComponent.GetSelectedCriteria()));
			hashtable.put(FILTER_COMPONENT_SUBCRITERIA, Integer.toString(filterComponent.GetSelectedSubCriteria()));
			if (categoryCombo.getSelectedCategory() != null)
			{
				hashtable.put(CATEGORY_FILTER_ID, Integer.toString(categoryCombo.getSelectedCategory().GetID()));
			} else
			{
				// -1 stands for no selected category.
				hashtable.put(CATEGORY_FILTER_ID, Integer.toString(-1));
			}

		} else
		{
			hashtable.put(FILTERS_ENABLED, Boolean.toString(false));
		}

		return hashtable;
	}

	/**
	 * Settings received by setTable before the output panel completed; applied and cleared by
	 * applyPendingSettings.
	 */
	private Hashtable pendingSettings;

	public void applyPendingSettings()
	{
		if (pendingSettings != null)
		{
			applySettings(pendingSettings);
			pendingSettings = null;
		}
	}

	public void applySettings(Hashtable hashtable)
	{

		// check if a filter was selected
		AWRUIOutputViewManager manager = (AWRUIOutputViewManager) outputViewManager;
		// A missing FILTERS_ENABLED value parses as false; when it is true, every other key
		// written by getTable must be present, or parseInt throws NumberFormatException.
		if (Boolean.parseBoolean((String) hashtable.get(FILTERS_ENABLED)))
		{
			manager.syncFilterState(true);
			filterCombo.SetSelectedFilter(Integer.parseInt((String) hashtable.get(DISPLAY_FILTER_INDEX)));
			filterComponent.SetFilterText((String) hashtable.get(FILTER_COMPONENT_TEXT));
			filterComponent.SetSelectedIndex(Integer.parseInt((String) hashtable.get(FILTER_COMPONENT_CRITERIA)), Integer.parseInt((String) hashtable.get(FILTER_COMPONENT_SUBCRITERIA)));
			categoryCombo.selectCategory(Integer.parseInt((String) hashtable.get(CATEGORY_FILTER_ID)));
		} else
		{
			manager.syncFilterState(false);
		}

	}

	public void setTable(Hashtable hashtable)
	{
		// Settings that arrive before the output is complete are kept for applyPendingSettings,
		// and rows are not rebuilt on this path.
		if (outputPanel.isCompleted() == false)
		{ // output not completed yet, keep the settings to apply later
			pendingSettings = hashtable;
			return;
		} else
		{
			applySettings(hashtable);
		}
		// After the settings are applied immediately, rows are rebuilt and the output panel is
		// reattached to the report.
		outputPanel.populateRows(null, true);
		outputPanel.attachToReport();
	}

	/**
	 * Filter pane whose filter action rebuilds the report rows with the current text and criteria.
	 */
	class FilterComponent extends ExtendedFilterPane
	{

		public FilterComponent(ResourceBundle aResBundle)
		{
			super(aResBundle);
		}

		@Override
		public void FilterData()
		{
			outputPanel.populateRows(null, true);
		}
	}

}
