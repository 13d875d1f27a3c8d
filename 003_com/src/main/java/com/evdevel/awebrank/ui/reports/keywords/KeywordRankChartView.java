/*
 * Shows the keyword rank chart report. The chart draws rank series for the selected keywords
 * between the dates chosen in a date-range header. A footer toolbar holds a URL filter, a
 * keyword-category combo and a clear button. The view wires an anonymous ChartReportPanel, which
 * loads keyword rank notes for the selected pages' domains, to RankChartOutputPanel, which reads
 * that panel's dates, value range and series when it shows results. The refreshPending2 flag and
 * the report's pending view event together decide whether showResults reloads rank data from the
 * database or only rebuilds series from data it already holds. getTable and setTable move the
 * combo indexes and filter state to and from a string Hashtable.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.ChartReportPanel;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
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
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jfree.data.time.TimeSeries;

/**
 * The report passed to the constructor must be a KeywordRankReport because it is cast without a
 * check. Most panel getters build their components lazily, so getFooterPanel must have run before
 * onFocusChanged, setTable, getTable or getSelectedCategory is used.
 */
public class KeywordRankChartView extends AbstractViewPanel
{
	// Instance

	private KeywordRankReport report;
	private UIOutputViewManager outputViewManager; // the manager for filter saving

	private TreeSelectionInputPanel inputPanel; // the input panel connected to the view
	private ArrayList<String> rangeOptions; // the list of combo range options

	// Components

	private RankChartOutputPanel rankPanel; // the rank chart panel
	private ChartReportPanel chartView; // the view model for the chart and date range combos

	/**
	 * refreshOnShow and RankChartOutputPanel.onReset set this flag just before they queue work.
	 * While it is true, refreshOrRebuild skips the chart data check and reloads rank data.
	 * showResults and refreshOrRebuild clear it once a reload or rebuild has been chosen.
	 */
	private boolean refreshPending2; // the refresh notification flag

	// User interface

	private JPanel chartPanel; // the view panel
	private FilterComponent filterComponent; // the filter component for URLs

	private KeywordCategoryFilter categoryCombo; // a combo used to select the keyword category
	private AbstractClearFiltersButton clearFiltersButton;
	private JPanel categoryPanel; // the panel containing the category selection

	private ResourceBundle bundle; // the instance language bundle
	private JPanel filterPanel; // the filter toolbar panel

	// Project storage keys

	public static final String LEGEND_DIV_KEY = "LegendDivQ"; //$NON-NLS-1$

	/**
	 * These keys name the entries in the Hashtable from getTable, and setTable reads them back.
	 * Every value in that table is a String.
	 */
	public static final String FILTERS_ENABLED_KEY = "filters enabled"; //$NON-NLS-1$

	public static final String FILTER_TEXT_KEY = "filter component text"; //$NON-NLS-1$

	public static final String FILTER_INDEX_KEY = "filter component index"; //$NON-NLS-1$

	public static final String CATEGORY_FILTER_KEY = "category filter id"; //$NON-NLS-1$

	public static final String RANGE_COMBO_INDEX_KEY = "range combo index"; //$NON-NLS-1$

	public static final String TIMERANGE_COMBO_INDEX_KEY = "timerange combo index"; //$NON-NLS-1$

	// ////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////

	public KeywordRankChartView(AbstractSettingsPanel inputPanel, TreeSelectionInputPanel ownerPanel, UIOutputViewManager outputViewManager)
	{
		super(inputPanel);
		// The same settings panel is kept twice: once through the superclass and once as a
		// KeywordRankReport, for its help, date-mode and view-event methods.
		report = (KeywordRankReport) inputPanel;
		this.outputViewManager = outputViewManager;

		this.inputPanel = ownerPanel;

		// setup the rank combo options

		rangeOptions = new ArrayList<String>();
		// These strings are the choices handed to chartView.buildPanel in getHeaderPanel.
		rangeOptions.add("10"); //$NON-NLS-1$
		rangeOptions.add("20"); //$NON-NLS-1$
		rangeOptions.add("30"); //$NON-NLS-1$
		rangeOptions.add("40"); //$NON-NLS-1$
		rangeOptions.add("50"); //$NON-NLS-1$
		rangeOptions.add("100"); //$NON-NLS-1$

		// setup the internal panel components

		bundle = Application.getResourceBundle();
		rankPanel = new RankChartOutputPanel(inputPanel);
		chartView = new ChartReportPanel(inputPanel, ownerPanel, this)
		{
			@Override
			public void processResultSet(DatabaseAccess dataAccess)
			{
				// When notes are switched off, series is set to null, so the rank panel gets no
				// note series through setQueries.
				if (AWRChart.isNotesEnabled() == false)
				{
					series = null;
					return;
				}

				int seID = SEInputPanel.getInstance((Project)getOwner().getProject()).getSelectedSEID();
				AbstractList pages = URLInputPanel.getInstance((Project)getOwner().getProject()).getSelectedPages();
				// With no selected pages there are no domains to ask about, so the lookup is
				// skipped.
				if (pages == null || pages.size() == 0)
				{
					series = null;
					return;
				}

				Project project = (Project)getOwner().getProject();

				// collect the domains of the selected pages
				ArrayList<DomainValue> domains = null;
				// Null pages and pages without a domain are skipped. The list is created only when
				// a first domain is found, so it can still be null when it reaches
				// GetKeywordRankNotes.
				for (DomainPage pageObject : (AbstractList<DomainPage>) pages)
				{
					DomainValue domain = null;
					if (pageObject != null)
						domain = pageObject.GetDomain();
					if (domain != null)
					{
						if (domains == null)
							domains = new ArrayList<DomainValue>();
						domains.add(domain);
					}
				}

				// What this stores is the series that RankChartOutputPanel.showResults passes to
				// setQueries through chartView.getSeries().
				series = project.GetKeywordRankNotes(dataAccess, seID, domains);
			}
		};
		// connect the two date range sources
		rankPanel.setDateRangeSource(chartView);

		// connect this view to the input panel
		this.inputPanel.addInputListener(chartView);
		// The rank panel takes the notes series that processResultSet fills from
		// chartView.getSeries() when it reloads (see RankChartOutputPanel.reset).
	}

	// ////////////////////////////////////////////////////
	// Operations
	// ////////////////////////////////////////////////////

	public JulianDay getStartJulianDay()
	{
		// Returns a day built from the chart's start date.
		return new JulianDay(chartView.getStartDate());
	}

	public JulianDay getEndJulianDay()
	{
		// Returns a day built from the chart's end date, the mirror of getStartJulianDay above.
		return new JulianDay(chartView.getEndDate());
	}

	@Override
	public void onFocusChanged(boolean focused)
	{
		// Hides or shows the category combo, the whole filter toolbar and the clear button
		// together. These fields are set only in getFooterPanel, so that method must run first.
		categoryPanel.setVisible(focused);
		filterPanel.setVisible(focused);
		clearFiltersButton.setVisible(focused);
	}

	@Override
	public boolean canClose()
	{
		// Closing is allowed only while the filter toolbar is visible, which getFooterPanel ties
		// to the report's multi-date mode.
		return filterPanel.isVisible();
	}

	public long getStartMillis() { return chartView.getMinValue(); }
	public long getEndMillis() { return chartView.getMaxValue(); }

	@Override
	public AbstractDatePanel getPageModel() { return chartView; }

	@Override
	public JPanel getHeaderPanel()
	{
		// Each call builds a new panel from chartView and replaces chartPanel. getBodyPanel calls
		// this only when chartPanel is still null.
		chartPanel = chartView.buildPanel(rangeOptions);
		return chartPanel;
	}

	@Override
	public JPanel getBodyPanel()
	{
		if (chartPanel == null)
			getHeaderPanel();

		report.setDateRangeHelp(chartPanel);
		return chartPanel;
	}

	@Override
	public CompletableOutputPanel getActionBar()
	{
		return rankPanel;
	}

	@Override
	public javax.swing.JComponent getTitleComponent()
	{
		return rankPanel.getMainPanel();
	}

	@Override
	public JComponent getMenuComponent()
	{
		JPanel chartTitle = rankPanel.getMainPanel();
		report.setOutputHelp(chartTitle);
		return chartTitle;
	}

	public void refreshChart()
	{
		// Redraws from data already held, with no reload: markers, the x range from chartView's
		// current min and max values, tooltips and annotations.
		rankPanel.updateMarkers(true);
		rankPanel.updateRange(chartView.getMinValue(), chartView.getMaxValue());
		rankPanel.updateTooltips();
		rankPanel.refreshAnnotations();
	}

	@Override
	public JPanel getFooterPanel()
	{
		JPanel rrLabel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));

		// The filter component is created once and kept, so its text and criterion survive later
		// calls that rebuild the toolbar. The category panel, combo and clear button are replaced
		// on every call.
		if (filterComponent == null)
		{
			filterComponent = new FilterComponent(bundle);
			filterComponent.SetCustomTooltip(bundle.getString("url.title")); //$NON-NLS-1$
			filterComponent.SetFilterText(""); //$NON-NLS-1$
			filterComponent.SetSelectedIndex(0);
		}
		rrLabel.add(filterComponent);

		/* category selection combo */

		categoryPanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 2, 0, 0);
		c.gridx = 0;
		c.gridy = 0;

		JLabel cLabel = new JLabel(LocalizedStrings.getString(bundle, "kw.categ.sel"));
		categoryPanel.add(cLabel, c);

		categoryCombo = new KeywordCategoryFilter( (Project) getApplication().getProject());
		categoryCombo.getDropDown().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A category change reloads the chart right away only when both the application
				// and this view are active. Otherwise the view only asks for a later refresh.
				if (getApplication() == null)
					return;
				if (getApplication().isActive() && isActive())
				{
					getApplication().addAction(rankPanel);
				}
				else
					requestRefresh();
			}
		});

		c.gridx++;
		c.weightx = 1.0;
		categoryPanel.add(categoryCombo.getDropDown(), c);

		rrLabel.add(categoryPanel);

		// Fills the combo from the project's categories after its listener is attached.
		categoryCombo.reloadItems();

		clearFiltersButton = new AbstractClearFiltersButton(bundle)
		{
			@Override
			public void ClearFilters()
			{
				// Clears the filter text and selects category 0, then onReset reloads the chart
				// or, if the view is inactive, asks for a refresh.
				filterComponent.SetFilterText("");
				categoryCombo.selectCategory(0);

				rankPanel.onReset();
			}

		};
		rrLabel.add(clearFiltersButton);

		filterPanel = rrLabel;
		// The toolbar is shown only in multi-date mode and hidden otherwise.
		onFocusChanged(report.isMultiDateMode());

		return filterPanel;
	}

	@Override
	public JPanel getToolbarPanel()
	{
		if (filterPanel == null)
			getFooterPanel();

		report.setFilterHelp(filterPanel);
		return filterPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}

	public void refreshOnShow()
	{
		((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);

		// Only chartView is queued. Setting refreshPending2 first makes the next showResults
		// reload rank data instead of just rebuilding series.
		Vector reports = new Vector();
		reports.add(chartView);

		refreshPending2 = true;
		getApplication().addActions(reports);
	}

	@Override
	public void refresh()
	{
		((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);

		// Draws again from data already held, as refreshChart does, after pointing the project at
		// this view's output manager.
		refreshChart();
	}

	@Override
	public void onDeactivate()
	{
		// On deactivation the legend divider is restored from project storage, and the filter
		// state is loaded back from storage under the application's title key.
		chartView.onRefresh();
		rankPanel.computeLegendHeight();

		// restore the filter state from the project
		AWRUIOutputViewManager outputView = (AWRUIOutputViewManager) outputViewManager;
		outputView.loadFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
	}

	@Override
	public void save()
	{
		// Does the reverse of onDeactivate: the divider height and the filter state are written to
		// project storage.
		chartView.onDataChanged();
		rankPanel.saveLegendHeight();

		// save project data
		AWRUIOutputViewManager outputView = (AWRUIOutputViewManager)outputViewManager;
		outputView.saveFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
	}

	public boolean isReady()
	{
		// Ready only when the chart's date panel and the rank panel both say so.
		return chartView.isReady() && rankPanel.isReady();
	}

	@Override
	public String getName()
	{
		return "com/evdevel/ui/images/chart.png"; //$NON-NLS-1$
	}

	public java.util.HashMap getSeriesMap()
	{
		return rankPanel.getSeriesMap();
	}

	@Override
	public String getHelpTopic()
	{
		return ReportUtils.crChart;
	}

	public QueryCategory getSelectedCategory()
	{
		return categoryCombo.getSelectedCategory();
	}

	public Hashtable getTable()
	{
		Hashtable retorno = new Hashtable();

		// first, write the range combo index; the last item is stored as 0
		RangeCombo range = chartView.getRangeCombo();
		// For example, with a combo of 4 items, indexes 0 to 2 are stored as they are and index 3
		// is stored as "0". A restored table therefore selects the first item in place of the
		// last.
		int index = range.getSelectedIndex();
		if (index < range.getItemCount() - 1)
			retorno.put(RANGE_COMBO_INDEX_KEY, Integer.toString(index));
		else
			retorno.put(RANGE_COMBO_INDEX_KEY, Integer.toString(0));

		// second, write the time range index; the last item is stored as 0
		TimeRangeSelector timerange = chartView.getRangeSelector();
		index = timerange.getSelectedIndex();
		if (index < timerange.getItemCount() - 1)
			retorno.put(TIMERANGE_COMBO_INDEX_KEY, Integer.toString(index));
		else
			retorno.put(TIMERANGE_COMBO_INDEX_KEY, Integer.toString(0));

		// third, write the filters if they had been enabled

		AWRUIOutputViewManager uiManager = (AWRUIOutputViewManager)outputViewManager;
		// The filter entries are written only while the output manager reports the filter as
		// selected. Otherwise only the "false" flag goes into the table.
		if (uiManager.isFilterSelected())
		{
			retorno.put(FILTERS_ENABLED_KEY, Boolean.toString(true));

			retorno.put(FILTER_TEXT_KEY, filterComponent.GetFilterText());
			retorno.put(FILTER_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));

			// A category id of -1 is stored when no category is selected.
			if(categoryCombo.getSelectedCategory() != null)
			retorno.put(CATEGORY_FILTER_KEY, Integer.toString(categoryCombo.getSelectedCategory().GetID()));

			else
			retorno.put(CATEGORY_FILTER_KEY, Integer.toString(-1));
		}
		else
			retorno.put(FILTERS_ENABLED_KEY, Boolean.toString(false));

		return retorno;
	}

	public void setTable(Hashtable table)
	{
		// first, restore the range combo index
		chartView.getRangeCombo().setSelectedIndex(Integer.parseInt((String) table.get(RANGE_COMBO_INDEX_KEY)));
		// second, restore the time range index
		chartView.getRangeSelector().setSelectedIndex(Integer.parseInt((String) table.get(TIMERANGE_COMBO_INDEX_KEY)));

		// third, read the filters if they had been enabled

		AWRUIOutputViewManager uiManager = (AWRUIOutputViewManager)outputViewManager;
		// A missing or non-"true" entry reads as false, because Boolean.parseBoolean returns false
		// for null. The numeric entries go through Integer.parseInt, which throws
		// NumberFormatException when an entry is missing, so the table must hold every key that
		// getTable writes.
		boolean enabled = Boolean.parseBoolean((String)table.get(FILTERS_ENABLED_KEY));
		if (enabled)
		{
			uiManager.syncFilterState(Boolean.valueOf(true));

			// The criterion index is restored before the text. The category is picked by the
			// stored value, which may be -1.
			filterComponent.SetSelectedIndex(Integer.parseInt((String)table.get(FILTER_INDEX_KEY)));
			filterComponent.SetFilterText((String)table.get(FILTER_TEXT_KEY));

			categoryCombo.selectCategory(Integer.parseInt((String)table.get(CATEGORY_FILTER_KEY)));
		}
		else
			uiManager.syncFilterState(Boolean.valueOf(false));

		// Restoring ends with a reload, or with a refresh request if the view is inactive.
		rankPanel.onReset();
	}

	// ////////////////////////////////////////////////////
	// Nested classes
	// ////////////////////////////////////////////////////

	class RankChartOutputPanel extends KeywordRankChart
	{
		/**
		 * Starts at -1 and holds the last value read from project storage under
		 * getLastSelectedValueRangeIndexKey().
		 */
		private int storageIndex;

		public RankChartOutputPanel(AbstractSettingsPanel settings)
		{
			super(settings, true, "cr.pos", true); //$NON-NLS-1$
			storageIndex = -1;
		}

		@Override
		public void onReset()
		{
			// While the view is inactive, nothing is queued; the view only asks for a refresh.
			if (KeywordRankChartView.this.isActive() == false)
			{
				KeywordRankChartView.this.requestRefresh();
				return;
			}

			AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Refresh called");  //$NON-NLS-1$//$NON-NLS-2$
			// The flag is set before this panel is queued, so that its showResults goes through a
			// full reload.
			refreshPending2 = true;
			getInput().addAction(this);
		}

		public void onFilterEvent(DatabaseChangeInfo reason) { }

		@Override
		public String getQuery() { return null; }

		@Override
		public String getLogName() { return "KeywordRankChartOutputPanel"; }

		@Override
		public void onNotesEnabled()
		{
			setZoomMillis(chartView.getMaxValue());

			resetAnnotations();
		}

		@Override
		protected boolean isQueryVisible(Query query)
		{
			Vector queries = (Vector) KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getQueriesCopy();
			// A null query list or a null query counts as visible. Otherwise the query is visible
			// only if some selected query has the same id, and the loop stops at the first match.
			if (queries == null || query == null)
				return true;

			boolean m = false;
			Iterator itr = queries.iterator();
			int id = query.GetID();

			while (itr.hasNext() && m == false)
				if (id == ((Query) itr.next()).GetID())
					m = true;

			return m;
		}

		@Override
		public synchronized void showResults()
		{
			AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Process & Refresh UI."); //$NON-NLS-1$ //$NON-NLS-2$

			int startDate = chartView.getStartDate();
			int endDate = chartView.getEndDate();
			int seID = SEInputPanel.getInstance((Project) getInput().getProject()).getSelectedSEID();
			Query currentQuery = KeywordInputPanel.getSelectionPanel((Project) getInput().getProject()).getCurrentQuery();

			int qID = (currentQuery != null) ? currentQuery.GetID() : -1;

			AbstractList pages = URLInputPanel.getInstance((Project)getInput().getProject()).getSelectedPages();
			// The note series from chartView is handed to the chart before the load or rebuild
			// below.
			setQueries(chartView.getSeries());

			// The first showResults, before any data is loaded, always loads rank data for the
			// current dates, search engine, pages and value range.
			if (isReady() == false)
			{
				// data not loaded yet

				loadRankData(startDate, endDate, seID, pages, chartView.getMinValue(), chartView.getMaxValue());
			}
			else
			{
				// react to the pending view event
				DatabaseChangeInfo event = report.getViewEvent(KeywordRankChartView.this);
				// With no pending view event, refreshOrRebuild uses refreshPending2 and the chart
				// data to choose between reload and rebuild.
				if (event == null)
				{
					refreshOrRebuild(startDate, endDate, seID, qID, pages);
					return;
				}

				// Refresh types are tested before rebuild types, so an event that carries both
				// kinds reloads. An event that matches neither does nothing, but it is still
				// cleared below.
				if (isRefreshAction(event))
				{
					// these change types also clear the URL filter
					if (event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) ||
						event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1))
					{
						filterComponent.SetFilterText("");
					}

					loadRankData(startDate, endDate, seID, pages,  chartView.getMinValue(), chartView.getMaxValue());
				}
				else
				if (isRebuildAction(event))
				{
					buildSeries();
					refreshLater();
				}

				// The flag and the stored view event are cleared after the event is handled, so it
				// is not handled again.
				refreshPending2 = false;
				report.setViewEventInfo(KeywordRankChartView.this, null);
			}
		}

		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}

		@Override
		public JulianDay getEndDay() { return new JulianDay(chartView.getEndDate()); }

		@Override
		public JulianDay getStartDay() { return new JulianDay(chartView.getStartDate()); }

		@Override
		public int getDateRangeMode() { return 1; }

		public void saveLegendHeight()
		{
			// Only a positive divider location is saved, so a missing or collapsed divider leaves
			// the stored value as it was.
			int height = getDividerLocation();
			if (height > 0)
			{
				getInput().getProject().GetProjectStorage().
						setIntPreference(LEGEND_DIV_KEY, height);
			}
		}

		public void computeLegendHeight()
		{
			// The default is 70 percent of the main frame height less 100. For example, an
			// 800-pixel frame gives (800 - 100) * 0.7 = 490.
			int defaultHeight = (int) ((UserInterface.getMainFrame().getHeight() - 100) * 0.7);
			storageIndex = getInput().getProject().GetProjectStorage().
					getIntPreference(getLastSelectedValueRangeIndexKey(), 0);
			int height = getInput().getProject().GetProjectStorage().
					getIntPreference(LEGEND_DIV_KEY, defaultHeight);
			// A stored height of 20 or less is ignored and replaced by the default, so the legend
			// cannot be restored almost shut.
			if (height <= 20)
				height = defaultHeight;

			restoreDividerLocation(height);
		}

		@Override
		public boolean isSeriesEnabled(String queryString)
		{
			// Outside multi-date mode, and when the filter text is empty, every series is enabled.
			// Otherwise each query string must match the URL filter.
			if (report.isMultiDateMode() == false)
				return true;

			String qText = filterComponent.GetFilterText();
			if (qText.length() == 0)
				return true;

			return (ReportUtils.matchesFilter(filterComponent, queryString));
		}

		@Override
		public boolean isSeriesSelected(TimeSeries series, String query)
		{
			ChartTimeSeries s = (ChartTimeSeries)series;
			return s.IsSelected();
		}

		@Override
		public int getChartStyle()
		{
			// Reads the stored style again on every call, with 0 when nothing is stored, and keeps
			// it in storageIndex.
			storageIndex = getInput().getProject().GetProjectStorage().
					getIntPreference(getLastSelectedValueRangeIndexKey(), 0);

			return storageIndex;
		}

		@Override
		public int getQueryTarget() { return 0; }

		@Override
		public void beforeQuery() { }

		// //////////////////////////////////////////////////
		// Operations
		// //////////////////////////////////////////////////

		private void refreshOrRebuild(int startDate, int endDate, int seID, int qID, AbstractList pages)
		{
			InputValues values = null;
			// The chart data is read only when no refresh is pending. A pending refresh always
			// reloads.
			if (refreshPending2 == false)
				values = chartView.getChartData();

			boolean reload;
			if (values != null)
			{
				// A chart data type of -2 ends the method at once, with no load and no rebuild.
				// refreshPending2 is already false on this path.
				if (values.getType() == -2)
					return;

				// Example: with refreshPending2 false, if DateRangePanel.matchesKeyword accepts
				// the chart data, rank data is reloaded; if it does not, the series are rebuilt
				// from loaded data and drawn later.
				reload = DateRangePanel.matchesKeyword(values) ||
								 refreshPending2;
			}
			else
				reload = refreshPending2;

			if (reload)
				loadRankData(startDate, endDate, seID, pages,  chartView.getMinValue(), chartView.getMaxValue());
			else
			{
				buildSeries();
				refreshLater();
			}

			refreshPending2 = false;
		}

		/**
		 * The refresh test and the rebuild test below look at different change-type constants. The
		 * refresh set is the one that sends showResults back to loadRankData.
		 */
		private boolean isRefreshAction(DatabaseChangeInfo event)
		{
			return event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_10) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_1) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_2) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_11) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_3) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_4) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_15) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_16) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_8) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_9);
		}

		private boolean isRebuildAction(DatabaseChangeInfo event)
		{
			return event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_5) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_7) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_6) ||
					event.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_0);
		}
	}

	private class FilterComponent extends FilterPane
	{
		// ////////////////////////////////////////////////////
		// Constructors
		// ////////////////////////////////////////////////////

		public FilterComponent(ResourceBundle bundle)
		{
			super(bundle, true);
			AddDefaultCriterias();
		}

		// ////////////////////////////////////////////////////
		// Operations
		// ////////////////////////////////////////////////////

		@Override
		public void FilterData()
		{
			// A change in the filter only asks for a later redraw. isSeriesEnabled then reads the
			// new filter text, and nothing is reloaded from the database.
			rankPanel.refreshLater();
		}
	}
}
