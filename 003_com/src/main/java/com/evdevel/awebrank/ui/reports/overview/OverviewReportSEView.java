/*
 * Swing view for the overview rank report, built twice with isUrlView true or false and shown
 * through an AWRUIOutputViewManager. It creates a DateRangePanel as the header and an
 * OverviewReportOutputPanel for the rows. The toolbar holds a display filter combo, a text search
 * pane, a category drop-down, a categories-tree check box, a column chooser and a clear button.
 * Activation and selection calls decide whether the view only refreshes its controls or queues the
 * date panel to reload data. Column choices, filters and sort state go to ProjectStorage under
 * keys suffixed with isUrlView. selectedFilterId and filterText are static, so both views share
 * them.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.OverviewRankComparator;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.FilterPane;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OverviewReportSEView extends AbstractViewPanel implements ReportInputChangedListener
{
	/**
	 * Static, so a display filter chosen in one view carries over to the other;
	 * syncFilterSelection and refreshFilterCombo push it back into this view's combo.
	 */
	private static int selectedFilterId;
	/**
	 * Stored with isUrlView appended (for example "CriteriaOverviewFilter" + "true"), so each view
	 * keeps its own search criterion index.
	 */
	public static final String CRITERIA_FILTER_KEY = "CriteriaOverviewFilter";
	private JButton selectColumnsButton;
	private JPanel filterPanel;
	protected JCheckBox showCategoriesCheckBox;
	private KeywordCategoryFilter categoryFilter;
	private JPanel categoryPanel;

	private JPanel datePanel;
	private OverviewReportOutputPanel outputPanel;
	private DateRangePanel inputPanel;
	private TreeSelectionInputPanel url_kwInputPanel;
	private AWRUIOutputViewManager viewManager;
	private OverviewRankReport overviewRepObj;
	private JPanel filterRow;
	private JLabel currentFilterLabel;
	private static final ResourceBundle resourceBundle = Application.getResourceBundle();
	private static final String sesTitle = LocalizedStrings.getString(resourceBundle, "overview.ses");
	private static final String kwTitle = LocalizedStrings.getString(resourceBundle, "overview.kw");
	private static final String urlOrderTitle = LocalizedStrings.getString(resourceBundle, "overview.order.urls");
	private FilterCombo filterCombo;
	private AbstractClearFiltersButton clearFiltersButton;
	private JPanel rootPanel;
	private ActionListener filterListener;
	private boolean filterListening;
	/**
	 * Fallback display filter id when FILTER_KEY has no stored value, and the id restored by the
	 * clear button.
	 */
	private int defaultFilterId = 0;
	public static final String FILTER_KEY = "OverviewFilter";
	private boolean showCategoriesTreeByDefault = false;
	public static final String SHOW_CATEGORIES_TREE_KEY = "OverviewShowCategoriesTree";

	private boolean isUrlView;

	public static final String ITEMS_IMPORTED_KEY = "OverviewItemsImported";
	public static final String ITEMS_SELECTED_KEY = "OverviewItemsSelected";
	public static final String ITEMS_KEY = "OverviewItems";
	public static final String COLUMNS_KEY = "OverviewColumns";
	/**
	 * All columns in ALL_INDEXES order, rebuilt by loadState or replaced by setColumnSpecs; stays
	 * null until one of them runs.
	 */
	private ColumnSpec[] columnSpecs;
	/**
	 * The selected subset of columnSpecs in ColumnSpec.toSortedArray order, which
	 * getVisibleColumns then narrows per input.
	 */
	private ColumnSpec[] visibleColumnSpecs;

	public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";
	public static final String FILTERS_ENABLED_KEY = "filters enabled";

	public static final String FILTER_TEXT_KEY = "filter component text";
	public static final String FILTER_INDEX_KEY = "filter component index";

	public static final String CATEGORY_FILTER_ID_KEY = "category filter id";
	public static final String CATEGORIES_TREE_SELECTED_KEY = "categories tree selected";

	/**
	 * The date panel is built first because the output panel takes it as an argument. Registering
	 * it as a listener on the tree input panel routes URL and keyword selection changes to it.
	 */
	OverviewReportSEView(OverviewRankReport o, TreeSelectionInputPanel a, UIOutputViewManager me, boolean isUrlView)
	{
		super(o);
		this.overviewRepObj = o;
		viewManager = (AWRUIOutputViewManager) me;
		this.url_kwInputPanel = a;
		this.isUrlView = isUrlView;
		this.inputPanel = new com.evdevel.awebrank.ui.reports.DateRangePanel(overviewRepObj,
			this.url_kwInputPanel, this, 4);

		outputPanel = new OverviewReportOutputPanel(overviewRepObj, inputPanel, isUrlView, this);

		inputPanel.setInputPanel(this);
		this.url_kwInputPanel.addInputListener(inputPanel);
	}

	public FilterCombo getFilterCombo() {
		return this.filterCombo;
	}

	public Project getProject()
	{
		return (Project) getReport().getProject();
	}

	public OverviewRankReport getReport()
	{
		return (OverviewRankReport) super.getApplication();
	}

	/**
	 * Only a change to true does anything, and only while the view is selected. A pending refresh
	 * takes priority and is cleared here. Otherwise a date panel that has not loaded yet gets the
	 * full refreshOnShow path, and a loaded one only refreshes its controls.
	 */
	@Override
	public void setActive(boolean active)
	{
		if (this.active == active) return;
		this.active = active;
		if (this.active)
		{
			this.activated = true;
			if (selected)
			{
				if (refreshPending)
				{
					reactivate();
					refreshPending = false;
				} else if (!isReady())
				{
					refreshOnShow();
				} else
				{
					refresh();
				}
			}
		}
	}

	/**
	 * With force, the view refreshes its controls whatever the previous state. Otherwise the full
	 * path runs when the view goes from unselected to selected, or when a refresh is pending.
	 * Example: false to true with nothing pending calls refreshOnShow, and true to true with a
	 * refresh pending calls reactivate.
	 */
	@Override
	public void setSelected(boolean selected, boolean force)
	{
		if (force)
		{
			this.selected = selected;
			refresh();
			return;
		}

		boolean reactivating = (!this.selected || refreshPending) && selected;
		this.selected = selected;
		if (reactivating)
		{
			if (refreshPending) reactivate();
			else
				refreshOnShow();
		} else
			refresh();
	}

	@Override
	public AbstractDatePanel getPageModel()
	{
		return this.inputPanel;
	}

	/**
	 * Julian day number of the selected date in the date panel.
	 */
	public int getFromDayNumber()
	{
		return inputPanel.getSelectedDate().getJulianDay().GetJulianDay();
	}

	/**
	 * Julian day number of the compare date; hasEndDate treats -1 here as no end date.
	 */
	public int getEndDayNumber()
	{
		return inputPanel.getCompareDate().getJulianDay().GetJulianDay();
	}

	/**
	 * Built once from the date panel and cached; getBodyPanel returns the same panel.
	 */
	@Override
	public JPanel getHeaderPanel()
	{
		if (datePanel == null)
			datePanel = inputPanel.getPanel();
		return datePanel;
	}

	@Override
	public JPanel getBodyPanel()
	{
		if (datePanel == null)
			getHeaderPanel();
		this.overviewRepObj.setDateHelpContext(datePanel);
		return datePanel;
	}

	@Override
	public CompletableOutputPanel getActionBar()
	{
		return outputPanel;
	}

	/**
	 * Current sort order, kept by the output panel.
	 */
	public OverviewRankComparator getOutputSortState()
	{
		return outputPanel.getSortState();
	}

	/**
	 * True for the view built for search engines (the first view), which sorts and groups by
	 * search engine; false for the keyword view.
	 */
	public boolean isSearchEngineMode()
	{
		return isUrlView;
	}

	public boolean hasEndDate()
	{
		return inputPanel.getCompareDate().getJulianDay().GetJulianDay() != -1;
	}

	public void reportInputChanged(ReportInputChangedEvent e)
	{
	}
	
	/**
	 * Deferred to the Swing event thread. The listener flag is cleared while the item is set, so
	 * an active view's combo listener returns before applying anything. SetSelectedFilter then
	 * applies the shared id itself.
	 */
	public void syncFilterSelection()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				filterListening = false;
				filterCombo.setSelectedItem(OverviewReportSEView.selectedFilterId);
				filterListening = true;
				filterCombo.SetSelectedFilter(OverviewReportSEView.selectedFilterId);
			}
		});
	}

	/**
	 * Each call makes a new root panel. When the caller is a GroupThread, the output panel is
	 * added later on the event thread, so the returned panel may still be empty at first.
	 */
	@Override
	public JComponent getTitleComponent()
	{
		rootPanel = new JPanel(new BorderLayout());

		if (Thread.currentThread() instanceof GroupThread)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addOutputPanel();
				}
			});
		}
		else
		{
			this.addOutputPanel();
		}


		return rootPanel;
	}

	private void addOutputPanel()
	{
		rootPanel.add(outputPanel.getPanel(), BorderLayout.CENTER);
	}

	/**
	 * Returns the panel made by the latest getTitleComponent call and is null before it.
	 */
	@Override
	public JComponent getMenuComponent()
	{
		overviewRepObj.setOutputHelpContext(rootPanel);
		return rootPanel;
	}

	/**
	 * These visibility accessors are null-safe because the controls exist only after
	 * getFooterPanel has run; before that the getters report false.
	 */
	public void setSelectColumnsVisible(boolean visible)
	{
		if (selectColumnsButton != null)
			selectColumnsButton.setVisible(visible);
	}

	public boolean isCategoriesTreeVisible()
	{
		return categoryPanel != null ? categoryPanel.isVisible() : false;
	}

	public void setCategoriesTreeVisible(boolean visible)
	{
		if (categoryPanel != null)
			categoryPanel.setVisible(visible);
	}

	public void setShowCategoriesCheckVisible(boolean visible)
	{
		if (showCategoriesCheckBox != null)
			showCategoriesCheckBox.setVisible(visible);
	}

	public void setShowCategoriesChecked(boolean show)
	{
		if (showCategoriesCheckBox != null)
			showCategoriesCheckBox.setSelected(show);
	}

	public boolean isShowCategoriesChecked()
	{
		return showCategoriesCheckBox != null ? showCategoriesCheckBox.isSelected() : false;
	}

	public boolean isSelectColumnsVisible()
	{
		return selectColumnsButton != null ? selectColumnsButton.isVisible() : false;
	}

	/**
	 * Builds a new toolbar on every call and registers its combo with FilterRegistry. The stored
	 * filter is selected before the listener is attached, so that first selection fires nothing.
	 */
	@Override
	public JPanel getFooterPanel()
	{
		filterRow = new JPanel(new BorderLayout());
		currentFilterLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "current.filter"));
		filterRow.add(currentFilterLabel, BorderLayout.WEST);
		filterCombo = new FilterCombo();
		FilterRegistry.registerCombo(filterCombo);
		filterRow.add(filterCombo, BorderLayout.EAST);
		ProjectStorage st = ((Project) getApplication().getProject()).GetStorage();
		filterCombo.SetSelectedFilter(st.getIntPreference(FILTER_KEY, defaultFilterId));
		filterCombo.setSelectedItem(filterCombo.GetSelectedFilterID());
		// While the report or view is inactive, a combo change only requests a refresh and resets
		// the sort. When active, choosing the same id as the current filter does nothing unless
		// the current filter id is -1, which forces a reset. Example: current 3, pick 5 stores 5
		// in the shared id, applies it, queues the output panel and hides unselected views.
		filterListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!getApplication().isActive() || !isActive())
				{
					requestRefresh();
					outputPanel.resetSortPosition();
					return;
				}

				if (!filterListening) return;
				int id = 0;
				Integer item = (Integer)filterCombo.getSelectedItem();
				if (item != null) id = item;
				if (id == -2) // define new filter
				{
					id = filterCombo.DefineFilter();
				}
				boolean reset = false;
				if (filterCombo.GetSelectedFilterID() == -1)
				{
					reset = true;
				}
				if (!reset)
				{
					if (id == filterCombo.GetSelectedFilterID())
						return;
				}
				selectedFilterId = id;
				filterCombo.SetSelectedFilter(id);
				if (reset) outputPanel.resetSortPosition();
				getApplication().addAction(outputPanel);
				viewManager.hideUnselected();
			}
		};
		filterCombo.addActionListener(filterListener);
		filterListening = true;
		// The search pane starts with the shared filterText and an input-dependent tooltip.
		filterComponent = new FilterComponent(resourceBundle);
		refreshFilterComponent();

		// WrapLayout lets the toolbar controls flow onto more rows when the window is narrow.
		WrapLayout fl = new WrapLayout(FlowLayout.LEFT, 5, 2);

		filterPanel = new JPanel(fl);
		filterPanel.add(filterRow);
		filterPanel.add(filterComponent);

		// Label in column 0; the drop-down in column 1 takes the spare width and height.
		categoryPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 2, 0, 0);
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		JLabel categoryComboLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "kw.categ.sel"));
		categoryPanel.add(categoryComboLabel, gbc);
		categoryFilter = new KeywordCategoryFilter((Project) getApplication().getProject());
		// A category change rebuilds nothing while inactive; it only requests a refresh for later.
		categoryFilter.getDropDown().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent)
			{
				if (getApplication() == null) return;
				if (!getApplication().isActive() || !isActive())
				{
					requestRefresh();
					return;
				}

				outputPanel.activateView();
			}
		});
		gbc.gridx++;gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		categoryPanel.add(categoryFilter.getDropDown(), gbc);
		filterPanel.add(categoryPanel);
		categoryFilter.reloadItems();

		showCategoriesCheckBox = new JCheckBox("Show Categories Tree");
		showCategoriesCheckBox.setFocusable(false);
		// Toggling the tree switches the output panel's active view, then runs refreshOnShow to
		// resync filters and control visibility.
		showCategoriesCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent)
			{
				outputPanel.updateActiveView();
				outputPanel.activateView();
				refreshOnShow();
			}
		});
		filterPanel.add(showCategoriesCheckBox);

		selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
		selectColumnsButton.setFocusable(false);
		selectColumnsButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "currentrank.selectcolumns.title"));
		// On Windows, all four sizes are pinned to 24x22 so every layout manager keeps the icon
		// button square-ish.
		if (OsDetector.isWindows())
		{
			selectColumnsButton.setMinimumSize(new Dimension(24, 22));
			selectColumnsButton.setMaximumSize(new Dimension(24, 22));
			selectColumnsButton.setPreferredSize(new Dimension(24, 22));
			selectColumnsButton.setSize(new Dimension(24, 22));
		}

		selectColumnsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				showSelectColumnsDialog();
			}
		});

		// Resets the shared filter id, the search text on both pane and output panel, and the
		// category to 0, then activates the view once with everything cleared.
		clearFiltersButton = new AbstractClearFiltersButton(resourceBundle)
		{
			@Override
			public void ClearFilters()
			{
				selectedFilterId = 0;
				filterCombo.SetSelectedFilter(0);
				filterComponent.SetFilterText("");
				filterText = "";
				outputPanel.setSearchText(filterText);
				categoryFilter.selectCategory(0);
				outputPanel.activateView();
			}
		};
		filterPanel.add(clearFiltersButton);

		filterPanel.add(selectColumnsButton);
		// All filter controls stay hidden until the report output is ready.
		updateSettingsVisibility(getReport().isOutputReady());

		return filterPanel;
	}

	/**
	 * True only when the filter controls are shown. For input index 1 the category panel is not
	 * required, because updateCategoriesTreeVisibility hides it for that input.
	 */
	@Override
	public boolean canClose()
	{
		boolean b1 = currentFilterLabel.isVisible() && filterCombo.isVisible();
		boolean b2;

		int inputIndex = ((OverviewRankReport) getApplication()).getInputIndex();
		if (1 == inputIndex)
			b2 = b1 && filterComponent.isVisible();
		else
			b2 = b1 && filterComponent.isVisible() && categoryPanel.isVisible();

		return b2;
	}


	public void updateSettingsVisibility(boolean visible)
	{
		this.filterRow.setVisible(visible);
		this.filterComponent.setVisible(visible);
		this.currentFilterLabel.setVisible(visible);
		this.filterCombo.setVisible(visible);
		this.filterComponent.setVisible(visible);
		this.categoryPanel.setVisible(visible);
		this.showCategoriesCheckBox.setVisible(visible);
		this.selectColumnsButton.setVisible(visible);
		this.clearFiltersButton.setVisible(visible);
		this.filterPanel.updateUI();
	}

	public DateRangePanel getDateRangePanel()
	{
		return this.inputPanel;
	}

	/**
	 * Builds the toolbar once; later calls reuse it, which keeps getFooterPanel from registering
	 * another combo.
	 */
	@Override
	public JPanel getToolbarPanel()
	{
		if (filterPanel == null)
		{
			filterPanel = getFooterPanel();
		}

		overviewRepObj.setFilterHelpContext(filterPanel);
		return filterPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return viewManager;
	}

	public void reactivate()
	{
		refreshOnShow();
	}

	/**
	 * Fuller than refresh: it resyncs the combo without firing, and queues the date panel when the
	 * project's DatesAreDifferent check is false for the two Julian days. The visibility updates
	 * target the manager's selected view, which may be the other instance.
	 */
	public void refreshOnShow()
	{
		refreshFilterCombo();
		((Project) this.getApplication().getProject()).SetUIReportOutputView(this.getApplication(), viewManager);
		int compareDate = this.inputPanel.getCompareDate().getJulianDay().GetJulianDay();
		int selectedDate = this.inputPanel.getSelectedDate().getJulianDay().GetJulianDay();
		if (!((Project) getApplication().getProject()).DatesAreDifferent(compareDate, selectedDate))
			getApplication().addAction(inputPanel);

		((OverviewReportSEView) viewManager.getSelectedView()).updateSelectColumnsVisibility();
		((OverviewReportSEView) viewManager.getSelectedView()).updateCategoriesTreeVisibility();
		((OverviewReportSEView) viewManager.getSelectedView()).updateShowCategoriesVisibility();
	}

	/**
	 * Re-registers the view manager on the project and updates the selected view's controls, with
	 * no data reload.
	 */
	@Override
	public void refresh()
	{
		((Project) this.getApplication().getProject()).SetUIReportOutputView(this.getApplication(), viewManager);
		((OverviewReportSEView) viewManager.getSelectedView()).updateSelectColumnsVisibility();
		((OverviewReportSEView) viewManager.getSelectedView()).updateCategoriesTreeVisibility();
		((OverviewReportSEView) viewManager.getSelectedView()).updateShowCategoriesVisibility();
	}

	/**
	 * The opposite date test to refreshOnShow. Data is queued when DatesAreDifferent is true or
	 * the output panel asks for a rebuild.
	 */
	@Override
	public void onActivate()
	{
		int compareDate = this.inputPanel.getCompareDate().getJulianDay().GetJulianDay();
		int selectedDate = this.inputPanel.getSelectedDate().getJulianDay().GetJulianDay();

		if (((Project) this.getApplication().getProject()).DatesAreDifferent(compareDate, selectedDate) ||
				outputPanel.needsRebuild())
		{
			getApplication().addAction(this.inputPanel);
		}
	}

	/**
	 * Columns are grouped by their width value: 0 to 3, 4, and 5. The input index and isUrlView
	 * choose which groups show. Example: index 1, isUrlView false, three keywords selected shows
	 * groups 0 to 3 and 5 and drops 4. Index 2 with one URL in the URL view shows only group 5.
	 * Any other index shows nothing. Returns null while visibleColumnSpecs is null.
	 */
	public ColumnSpec[] getVisibleColumns()
	{
		int viewIndex = ((OverviewRankReport) this.getApplication()).getInputIndex();
		Project project = (Project) this.getApplication().getProject();
		boolean multipleUrls = project.GetSelectedURLIds().size() > 1;
		Vector kws = project.GetSelectedKeys();
		boolean multipleKeywords = (kws != null) && (kws.size() > 1);

		boolean showWidth0 = false;
		boolean showWidth4 = false;
		boolean showWidth5 = false;
		switch (viewIndex)
		{
			case 0:
				if (isUrlView)
				{
					showWidth4 = true;
					showWidth5 = true;
				}
				else showWidth0 = true;
				break;
			case 1:
				if (isUrlView)
				{
					showWidth4 = true;
				}
				else showWidth0 = true;
				showWidth5 = multipleKeywords;
				break;
			case 2:
				if (isUrlView)
					showWidth5 = true;
				showWidth0 = multipleUrls;
				break;
		}

		if (visibleColumnSpecs == null) return visibleColumnSpecs;
		Vector<ColumnSpec> cs = new Vector<ColumnSpec>();
		for (ColumnSpec spec : visibleColumnSpecs)
		{
			switch (spec.getWidth())
			{
				case 0:
				case 1:
				case 2:
				case 3:
					if (showWidth0) cs.add(spec);
					break;
				case 4:
					if (showWidth4) cs.add(spec);
					break;
				case 5:
					if (showWidth5) cs.add(spec);
					break;
			}
		}

		return ColumnSpec.toSortedArray(cs);
	}

	/**
	 * Discards unsaved changes by reloading everything from storage: columns, widths, shared
	 * filter id, tree check box (URL view only) and manager filter state. A negative stored
	 * criterion index becomes 0, and the search text is cleared.
	 */
	@Override
	public void onDeactivate()
	{
		ProjectStorage st = (ProjectStorage) getApplication().getProject().GetProjectStorage();
		loadState(st);
		outputPanel.restoreColumnWidths();
		selectedFilterId = st.getIntPreference(FILTER_KEY, defaultFilterId);
		filterCombo.SetSelectedFilter(selectedFilterId);
		if (isUrlView)
			setShowCategoriesChecked(st.getBooleanPreference(SHOW_CATEGORIES_TREE_KEY, showCategoriesTreeByDefault));
		outputPanel.updateActiveView();
		viewManager.loadFilterState(getApplication().getProject().GetProjectStorage(), getApplication().getTitleKey());
		int index = st.getIntPreference(CRITERIA_FILTER_KEY + isUrlView, 0);
		filterComponent.SetSelectedIndex(index < 0 ? 0 : index);
		filterComponent.SetFilterText("");
		filterText = "";
	}

	/**
	 * Counterpart of onDeactivate. Each column's child index is written under COLUMNS_KEY plus its
	 * text and isUrlView.
	 */
	@Override
	public void save()
	{
		outputPanel.saveSortState();
		ProjectStorage st = (ProjectStorage) getApplication().getProject().GetProjectStorage();
		int index = filterComponent.GetSelectedIndex();
		st.setIntPreference(CRITERIA_FILTER_KEY + isUrlView, index);
		st.setIntPreference(FILTER_KEY, selectedFilterId);
		if (isUrlView)
			st.setBooleanPreference(SHOW_CATEGORIES_TREE_KEY, isShowCategoriesChecked());

		viewManager.saveFilterState(getApplication().getProject().GetProjectStorage(), getApplication().getTitleKey());
		if (columnSpecs != null)
		{
			for (ColumnSpec spec : columnSpecs)
			{
				String text = spec.getText();
				int pos = spec.getChildIndex();
				st.setIntPreference(COLUMNS_KEY + text + isUrlView, pos);
			}
		}
	}

	/**
	 * Ready once the date panel has loaded its data.
	 */
	public boolean isReady()
	{
		return this.inputPanel.isLoaded();
	}

	/**
	 * Returns an image resource path that differs per view.
	 */
	@Override
	public String getName()
	{
		if (isUrlView)
			return "com/evdevel/ui/images/overview1.png";
		else
			return "com/evdevel/ui/images/overview2.png";
	}

	public int getSelectedFilterId()
	{
		return selectedFilterId;
	}

	public Filter getSelectedFilter()
	{
		return filterCombo.GetSelectedFilter();
	}

	public String getFilterText()
	{
		return filterComponent.GetFilterText();
	}

	public QueryCategory getCategory()
	{
		return categoryFilter.getSelectedCategory();
	}

	public boolean isUrlView()
	{
		return isUrlView;
	}

	/**
	 * One spec per ALL_INDEXES entry. Rank columns default to a position equal to their width, and
	 * other columns default to -1, so they are hidden with no stored value. Without an enterprise
	 * or server license, keys 0 to 3 are disabled and hidden whatever is stored.
	 */
	private static ColumnSpec[] loadColumnSpecs(ProjectStorage st, boolean isUrlView)
	{
		ColumnSpec[] specs = new ColumnSpec[OverviewRankReport.ALL_INDEXES.length];
		for (int i = 0; i < specs.length; ++i)
		{
			int key = OverviewRankReport.ALL_INDEXES[i];
			String name = OverviewRankReport.getLabelKey(key);
			String text = LocalizedStrings.getString(Application.getResourceBundle(), name);

			int width = OverviewRankReport.getDataKindIndex(key);
			// a stored position of -1 marks a hidden column
			int def = ReportUtils.contains(OverviewRankReport.RANK_INDEXES, key) ? width : -1;
			int pos = st.getIntPreference(COLUMNS_KEY + name + isUrlView, def);
			boolean visible = pos != -1;
			boolean enabled = true;
			if (!LicenseManager.isEnterpriseOrServer())
			{
				if (key == 1 || key == 0 || key == 2 || key == 3)
				{
					enabled = false;
					visible = false;
				}
			}
			specs[i] = new ColumnSpec(text, width, pos, visible, enabled, key, name);
		}

		return specs;
	}

	/**
	 * Imports the older item preferences first, so loadColumnSpecs reads the converted COLUMNS_KEY
	 * entries.
	 */
	public void loadState(ProjectStorage st)
	{
		importItemsIfNeeded(st);

		this.columnSpecs = loadColumnSpecs(st, isUrlView);

		Vector<ColumnSpec> cs = new Vector<ColumnSpec>();
		for (ColumnSpec spec : columnSpecs)
			if (spec.isSelected()) cs.add(spec);
		this.visibleColumnSpecs = ColumnSpec.toSortedArray(cs);
	}

	/**
	 * Reads the older per-slot item indexes, defaulting to -1. Returns null when no slot was ever
	 * stored. Entries that ReportUtils.isUnusedIn rejects are cleared and refilled by
	 * fillUnassigned. Slot 1 defaults to unselected, and slots 0 and 1 are forced off without a
	 * license. Only the selected slots are returned.
	 */
	private static int[] loadItemIndexes(ProjectStorage st, boolean isUrlView)
	{
		int[] items = new int[OverviewRankReport.SHORT_KEYS.length];
		boolean hasItems = false, fillItems = false;
		for (int i = 0; i < items.length; ++i)
		{
			items[i] = st.getIntPreference(ITEMS_KEY + OverviewRankReport.SHORT_KEYS[i] + isUrlView, -1);
			if (items[i] != -1) hasItems = true;
			if (!ReportUtils.isUnusedIn(OverviewRankReport.ALL_INDEXES, items[i], i, items))
			{
				items[i] = -1;
				fillItems = true;
			}
		}

		if (!hasItems) return null;

		if (fillItems)
			ReportUtils.fillUnassigned(OverviewRankReport.ALL_INDEXES, items);

		boolean[] selected = new boolean[OverviewRankReport.SHORT_KEYS.length];
		for (int i = 0; i < selected.length; ++i)
		{
			if (!LicenseManager.isEnterpriseOrServer() && (i == 0 || i == 1))
				selected[i] = false;
			else if (i == 1)
				selected[i] = false;
			else
				selected[i] = true;
		}

		for (int i = 0; i < OverviewRankReport.SHORT_KEYS.length; ++i)
			if (LicenseManager.isEnterpriseOrServer() || (i != 0 && i != 1))
				selected[i] = st.getBooleanPreference(ITEMS_SELECTED_KEY + OverviewRankReport.SHORT_KEYS[i] + isUrlView, selected[i]);
			else
				selected[i] = false;

		items = ReportUtils.filterIndices(items, selected);
		return items;
	}

	/**
	 * One-time conversion guarded by ITEMS_IMPORTED_KEY. That key has no isUrlView suffix, so once
	 * either view runs this, neither imports again. The list order becomes each column's position,
	 * and indexes missing from the list get -1.
	 */
	public void importItemsIfNeeded(ProjectStorage st)
	{
		if (st.getBooleanPreference(ITEMS_IMPORTED_KEY, false)) return;

		int[] items = loadItemIndexes(st, isUrlView);
		if (items == null)
		{
			st.setBooleanPreference(ITEMS_IMPORTED_KEY, true);
			return;
		}
		for (int i = 0; i < items.length; ++i)
		{
			String name = OverviewRankReport.getLabelKey(items[i]);
			st.setIntPreference(COLUMNS_KEY + name + isUrlView, i);
		}
		for (int i : OverviewRankReport.ALL_INDEXES)
		{
			if (!ReportUtils.contains(items, i))
			{
				String name = OverviewRankReport.getLabelKey(i);
				st.setIntPreference(COLUMNS_KEY + name + isUrlView, -1);

			}
		}
		st.setBooleanPreference(ITEMS_IMPORTED_KEY, true);
	}

	/**
	 * Static, so callers without a view can get the column indexes. It uses the older items while
	 * they are not imported, and otherwise the widths of the selected, sorted column specs.
	 */
	public static int[] getItemIndexes(Project project, boolean isUrlView)
	{
		ProjectStorage st = (ProjectStorage) project.GetProjectStorage();

		int[] items = null;
		if (!st.getBooleanPreference(ITEMS_IMPORTED_KEY, false))
		{
			items = loadItemIndexes(st, isUrlView);
		}

		if (items == null)
		{
			ColumnSpec[] specs = OverviewReportSEView.loadColumnSpecs(st, isUrlView);
			Vector<ColumnSpec> cs = new Vector<ColumnSpec>();
			for (ColumnSpec spec : specs)
				if (spec.isSelected()) cs.add(spec);
			items = ColumnSpec.getWidths(ColumnSpec.toSortedArray(cs));
		}

		return items;
	}

	/**
	 * Help topic per input index and view; an unknown index gives an empty string.
	 */
	@Override
	public String getHelpTopic()
	{
		switch (((OverviewRankReport) getApplication()).getInputIndex())
		{
			case 0:
				if (isUrlView) return urlOrderTitle;
				else return kwTitle;
			case 1:
				if (isUrlView) return urlOrderTitle;
				else
					return sesTitle;
			case 2:
				if (isUrlView) return sesTitle;
				else
					return kwTitle;
		}
		return "";
	}

	int getFilterComponentIndex()
	{
		return filterComponent.GetSelectedIndex();
	}

	String getFilterComponentText()
	{
		return filterComponent.GetFilterText();
	}

	/**
	 * True while the competition column (width group OverviewRankReport.COLUMN_COMPETITION) is
	 * among the visible columns; the keyword list's tooltips and double click follow it.
	 */
	public boolean isCompetitionVisible()
	{
		ColumnSpec[] specs = getVisibleColumns();
		if (specs == null)
			return false;
		for (ColumnSpec spec : specs)
		{
			if (spec.getWidth() == OverviewRankReport.COLUMN_COMPETITION)
				return true;
		}
		return false;
	}

	/**
	 * True when the current input shows at least one rank column next to the title column.
	 */
	public boolean isExtraEnabled()
	{
		ColumnSpec[] specs = getVisibleColumns();
		return specs != null && specs.length > 0;
	}

	/**
	 * Resyncs the filter controls (search text, tooltip and display filter) with the stored
	 * state after the filter list was rebuilt.
	 */
	public void resetState()
	{
		refreshFilterCombo();
	}

	/**
	 * Restores the visibility of the column chooser and the categories controls for the current
	 * input (the rules differ for the per-engine input, index 2).
	 */
	public void resetDefaults()
	{
		updateSelectColumnsVisibility();
		updateCategoriesTreeVisibility();
		updateShowCategoriesVisibility();
	}

	/**
	 * Before the first rows are built, only the selected view stays shown.
	 */
	public void prepareRankView()
	{
		hideUnselectedViews();
	}

	/**
	 * After the report's input changed: the column chooser follows the new input.
	 */
	public void updateColumns()
	{
		updateSelectColumnsVisibility();
	}

	/**
	 * After the report's input changed: the search field's text and tooltip (what it searches
	 * depends on the input) are resynced.
	 */
	public void updateFilters()
	{
		refreshFilterComponent();
	}

	/**
	 * After the report's input changed: the sort state stored for the new input is read again.
	 */
	public void updateSorting()
	{
		outputPanel.loadColumnsState();
	}

	/**
	 * After the report's input changed: the categories tree and its check box follow the new
	 * input (this view draws no chart of its own; the chart view has its own update).
	 */
	public void updateChart()
	{
		updateCategoriesTreeVisibility();
		updateShowCategoriesVisibility();
	}

	/**
	 * Refreshes the caption the view shows for its input in the search field's tooltip.
	 */
	public void updateCaption()
	{
		refreshFilterComponent();
	}

	void hideUnselectedViews()
	{
		viewManager.hideUnselected();
	}

	/**
	 * Tooltip text for the search pane, naming what the search matches for this view and input; an
	 * unknown index gives an empty string.
	 */
	String getFilterLabel()
	{
		int viewIndex = ((OverviewRankReport) getApplication()).getInputIndex();
		if (isUrlView)
		{
			switch (viewIndex)
			{
				case 0:
					return resourceBundle.getString("query.title");
				case 1:
					return resourceBundle.getString("cr.se");
				case 2:
					return resourceBundle.getString("query.title");
			}
		}
		else
		{
			switch (viewIndex)
			{
				case 0:
					return resourceBundle.getString("url.title");
				case 1:
					return resourceBundle.getString("url.title");
				case 2:
					return resourceBundle.getString("cr.se");
			}
		}
		return "";
	}

	/**
	 * The listener flag is cleared around setSelectedItem so that, while active, the combo
	 * listener does not reapply the filter.
	 */
	void refreshFilterCombo()
	{
		refreshFilterComponent();
		filterListening = false;
		filterCombo.setSelectedItem(selectedFilterId);
		filterListening = true;
	}

	void refreshFilterComponent()
	{
		filterComponent.SetFilterText(filterText);
		filterComponent.SetCustomTooltip(getFilterLabel());
	}

	/**
	 * Hidden until output is ready. For input 2, the keyword view hides the chooser when
	 * buildInputItems has at most one entry. Example: one engine hides it; two engines show it.
	 */
	public void updateSelectColumnsVisibility()
	{
		OverviewRankReport r = (OverviewRankReport) getApplication();

		if (!r.isOutputReady())
		{
			setSelectColumnsVisible(false);
			return;
		}

		if (r.getInputIndex() == 2)
		{
			ArrayList items = r.buildInputItems();
			boolean multipleEngines = (items == null ? 0 : items.size()) > 1;
			if (!multipleEngines && !isUrlView)
				setSelectColumnsVisible(false);
			else
				setSelectColumnsVisible(true);
		}
		else
			setSelectColumnsVisible(true);
	}

	/**
	 * The category panel shows for every input except index 1.
	 */
	public void updateCategoriesTreeVisibility()
	{
		OverviewRankReport r = (OverviewRankReport) getApplication();
		if (!r.isOutputReady())
		{
			setCategoriesTreeVisible(false);
			return;
		}

		int inputIndex = r.getInputIndex();
		if (inputIndex != 1)
			setCategoriesTreeVisible(true);
		else
			setCategoriesTreeVisible(false);
	}

	/**
	 * The check box shows only in the URL view for inputs 0 and 2. Once output is ready, the
	 * output panel then updates its active view even when the box is hidden.
	 */
	public void updateShowCategoriesVisibility()
	{
		OverviewRankReport r = (OverviewRankReport) getApplication();
		if (!r.isOutputReady())
		{
			setShowCategoriesCheckVisible(false);
			return;
		}
		int inputIndex = r.getInputIndex();
		if ((inputIndex != 2
				&& inputIndex != 0)
				|| !isUrlView)
			setShowCategoriesCheckVisible(false);
		else
			setShowCategoriesCheckVisible(true);

		outputPanel.updateActiveView();
	}

	/**
	 * A null result means the dialog was cancelled. Otherwise each returned entry replaces the
	 * spec at the same index, the visible list is recomputed, and the output panel reloads its
	 * column state.
	 */
	private void showSelectColumnsDialog()
	{
		SelectColumns dlg = new SelectColumns(
				AbstractUserInterface.getMainFrame(),
				LocalizedStrings.getString(Application.getResourceBundle(), "currentrank.selectcolumns.title"),
				columnSpecs);
		AbstractTreeEntry[] result = dlg.Show();
		if (result == null)
			return;

		for (int i = 0; i < columnSpecs.length; i++)
			columnSpecs[i] = (ColumnSpec) result[i];

		setColumnSpecs(columnSpecs);
		outputPanel.loadColumnsState();
	}

	/**
	 * Keeps the given specs and recomputes the visible list from the selected ones, sorted.
	 */
	public void setColumnSpecs(ColumnSpec[] columnSpecs)
	{
		this.columnSpecs = ColumnSpec.copyOf(columnSpecs);
		int count = 0;
		for (int idx = 0; idx < this.columnSpecs.length; idx++)
			if (this.columnSpecs[idx].isSelected())
				count++;

		Vector<ColumnSpec> cs = new Vector<ColumnSpec>();
		for (ColumnSpec spec : this.columnSpecs)
			if (spec.isSelected()) cs.add(spec);
		this.visibleColumnSpecs = ColumnSpec.toSortedArray(cs);
	}

	/**
	 * FilterData stores the pane text in the shared filterText and hides unselected views. The
	 * rows are rebuilt inside a ProjectDataAccess passed to readDatabases, so the rebuild runs
	 * through the project's database reader.
	 */
	private class FilterComponent extends FilterPane
	{
		public FilterComponent(ResourceBundle bundle)
		{
			super(bundle, true);
			AddDefaultCriterias();
		}

		@Override
		public void FilterData()
		{
			filterText = GetFilterText();
			viewManager.hideUnselected();
			outputPanel.setSearchText(filterText);
			ProjectDataAccess reader = new ProjectDataAccess()
			{
				@Override
				public void execute() throws SQLite.Exception
				{
					outputPanel.rebuildRows(-1, -1, false, this);
				}

				@Override
				public String getTitle()
				{
					return "OverviewReportSEView.FilterData.Reader";
				}
			};
			getApplication().getProject().readDatabases(reader);
		}
	}

	// -------------------------------------------------
	// Saved data management
	private FilterComponent filterComponent;
	/**
	 * Static, shared by both views, and restored into the pane by refreshFilterComponent.
	 */
	private static String filterText = "";

	/**
	 * Settings given to setTable before the output panel completes; applied once by
	 * applyPendingSettings.
	 */
	private Hashtable pendingSettings = null;

	/**
	 * Every value is stored as a string. The filter entries are written only while the manager's
	 * filter is selected, and a missing category is stored as -1. The tree check box is always
	 * included.
	 */
	public Hashtable getTable()
	{
		Hashtable h = new Hashtable();

		if (viewManager.isFilterSelected())
		{
			h.put(FILTERS_ENABLED_KEY, Boolean.toString(true));

			h.put(DISPLAY_FILTER_INDEX_KEY, Integer.toString(filterCombo.GetSelectedFilterID()));
			h.put(FILTER_TEXT_KEY, filterComponent.GetFilterText());
			h.put(FILTER_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));

			if (categoryFilter.getSelectedCategory() != null)
				h.put(CATEGORY_FILTER_ID_KEY, Integer.toString(categoryFilter.getSelectedCategory().GetID()));
			else
				h.put(CATEGORY_FILTER_ID_KEY, Integer.toString(-1));
		} else
		{
			h.put(FILTERS_ENABLED_KEY, Boolean.toString(false));
		}

		h.put(CATEGORIES_TREE_SELECTED_KEY, Boolean.toString(isShowCategoriesChecked()));

		return h;
	}

	public void applyPendingSettings()
	{
		if (pendingSettings == null) return;
		applySettings(pendingSettings);
		pendingSettings = null;
	}

	/**
	 * This expects the string values written by getTable. When filters are enabled, a missing
	 * or non-numeric entry makes parseInt throw.
	 */
	public void applySettings(Hashtable h)
	{
		// if filters were used
		AWRUIOutputViewManager manager = viewManager;
		boolean areFiltersEnabled = Boolean.parseBoolean((String) h.get(FILTERS_ENABLED_KEY));
		if (areFiltersEnabled)
		{
			manager.syncFilterState(Boolean.valueOf(true));
			selectedFilterId = Integer.parseInt((String) h.get(DISPLAY_FILTER_INDEX_KEY));
			filterCombo.SetSelectedFilter(selectedFilterId);
			filterComponent.SetSelectedIndex(Integer.parseInt((String) h.get(FILTER_INDEX_KEY)));
			filterComponent.SetFilterText((String) h.get(FILTER_TEXT_KEY));
			categoryFilter.selectCategory(Integer.parseInt((String) h.get(CATEGORY_FILTER_ID_KEY)));
		} else
		{
			manager.syncFilterState(Boolean.valueOf(false));
		}

		setShowCategoriesChecked(Boolean.parseBoolean((String) h.get(CATEGORIES_TREE_SELECTED_KEY)));
		outputPanel.updateActiveView();
	}

	/**
	 * Before the output panel completes, the table is kept for later, and a newer table replaces
	 * an older one. After completion it is applied at once and the view activated.
	 */
	public void setTable(Hashtable h)
	{
		if (!outputPanel.isCompleted())
		{
			pendingSettings = h;
		} else
		{
			applySettings(h);
			outputPanel.activateView();
		}
	}
}
