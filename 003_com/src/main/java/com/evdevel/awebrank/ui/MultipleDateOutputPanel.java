/*
 * Shows rank positions for several dates as a chart above a table, where each row has fixed
 * leading columns followed by one position per date. Data moves from showResults into reloadData,
 * which configures the data store with the selected date and can load fresh data. reloadData then
 * fills, filters, sorts and charts the rows and rebuilds the table model on the Swing event
 * thread. The data store is shared by every part: its filtered rows feed the table model copy and
 * the selection-driven chart colouring, and its row comparator drives both sorting and the header
 * sort icons. The split divider, the fixed column widths and the width resize mode are saved in
 * project storage under keys built from the log name.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankChartBase;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.charts.ChartPanelWithLocale;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.ColumnResizeMenu;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.treetable.TableHeaderEvent;
import com.evdevel.ui.treetable.TableHeaderListener;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.jfree.chart.axis.NumberAxis;

public abstract class MultipleDateOutputPanel extends CompletableOutputPanel
{
	// Visual controls
	//

	private JPanel             mainPanel;
	private JSplitPane         splitPane;
	private JPanel             chartPanel;
	private JPanel             tablePanel;
	/**
	 * Its first fixedColumnCount columns hold the name and, where present, the prefix; every later
	 * column is one date from the data store.
	 */
	protected FixedColumnsTable table;
	/**
	 * Replaced by a new instance on each rebuildTable, so hold no reference to it across a
	 * rebuild.
	 */
	protected TableModel       tableModel;

	protected MultipleSelectDatePanel reportParams;

	protected ChartPanelWithLocale chart;
	protected MultipleDateView     dateView;

	protected RankChartBase dataStore;

	// UI
	//

	private static final String DIV_LOCATION_SUFFIX = ".DivLocation";
	private static final String COLUMN_WIDTH_SUFFIX = ".FirstColumnWidth";

	private static final int DEFAULT_COLUMN_WIDTH = 200;

	/**
	 * Remembers widths only for the fixed columns; the date columns are sized by the auto-resize
	 * mode or by columnWidthResizer.
	 */
	private int[]              columnWidths;
	private int                fixedColumnCount     = 2;
	/**
	 * lastDataSet and lastDataKey hold the last seen input so updateFromSelection can tell whether
	 * a reload is needed; both start null, so the first non-null value always counts as a change.
	 */
	private TypedValues        lastDataSet          = null;
	private InputValues        lastDataKey          = null;
	private static final String RESIZE_MODE_SUFFIX   = "MultipleDateColumnWidthResizeMode";
	private              ColumnWidthResizer columnWidthResizer;

	public MultipleDateOutputPanel(AbstractSettingsPanel input,
			MultipleSelectDatePanel reportParams, MultipleDateView dateView,
			int fixedColumnCount,
			RankChartBase dataStore)
	{
		this(input, reportParams, dateView, fixedColumnCount, dataStore, null);
	}

	/**
	 * When no comparator is given, a RowComparator offset by fixedColumnCount is created; either
	 * way sorting starts on column 0, the name column, and the comparator is installed on the data
	 * store before any rows are sorted.
	 */
	public MultipleDateOutputPanel(AbstractSettingsPanel input,
	                               MultipleSelectDatePanel reportParams, MultipleDateView dateView,
	                               int fixedColumnCount,
	                               RankChartBase dataStore, RowComparator comparator)
	{
		super(input);
		this.dataStore = dataStore;

		this.reportParams = reportParams;
		this.dateView     = dateView;
		if (comparator == null)
			comparator = new RowComparator(fixedColumnCount);
		comparator.setSortColumn(0);

		this.dataStore.setRowComparator(comparator);

		this.fixedColumnCount = fixedColumnCount;
		// Sized once from fixedColumnCount; restoreLayout, saveLayout and rebuildTable all loop
		// over this length.
		columnWidths          = new int[this.fixedColumnCount];
		columnWidthResizer    = new ColumnWidthResizer();
	}

	protected abstract String[] getFixedColumnNames();

	@Override
	public JulianDay getEndDay()
	{ return null; }

	@Override
	public JulianDay getStartDay()
	{ return null; }

	@Override
	public int getDateRangeMode()
	{
		return 2;
	}

	@Override
	public String getLogName()
	{
		return getInput().getTitleKey() + ".MultipleDateOutputPanel";
	}

	@Override
	public String getQuery()
	{ return null; }

	@Override
	public AbstractResultSet getResultSet()
	{ return null; }

	@Override
	public int getQueryTarget()
	{ return 0; }

	// OutputPanel interface
	//


	@Override
	public synchronized void showResults()
	{


		// The filter combo is re-initialised on every call; resetting its selected item is queued
		// on the event thread so it runs after the current event finishes.
		dateView.getFilterCombo().InitFilters(dateView.shouldShowChange(), this);
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				dateView.getFilterCombo().ResetSelectedItem();
			}
		});

		// The first call always does a full load and marks the panel completed; saveLayout stores
		// nothing until then.
		if (!isCompleted())
		{
			dateView.flushPendingSettings();

			reloadData(true);
			markCompleted();

			return;
		}

		// A null change means no database-level setting changed, so only the page input and the
		// data key are checked for differences.
		DatabaseChangeInfo change = dateView.createModel(dateView.getOutputViewManager().getSelectedView());
		if (change == null)
		{
			updateFromSelection();
			return;
		}

		// A change to the data scope (project, keywords, engines, sites, dates and similar) needs
		// a full load, while a filter or sorting change only refills and refilters the rows
		// already loaded.
		if (needsReload(change))
			reloadData(true);
		else
		if (needsRebuild(change))
		{
			reloadData(false);
			refreshTable();
		}
		dateView.applyModel(dateView.getOutputViewManager().getSelectedView(), null);
	}

	private void updateFromSelection()
	{
		// reload becomes true when applyDataKeyChange reports it for a new key, or whenever the
		// data set differs; the data-set check runs second, so it can turn a false into true but
		// never the other way round.
		TypedValues dataValues = getDataInput(dateView.getOutputViewManager().getSelectedView().getPageModel());
		InputValues dataKey    = reportParams.getCurrentData();

		// A changed data key or data set may require a reload.
		boolean reload = false;

		if (dataKey != null && !dataKey.equals(lastDataKey))
		{
			lastDataKey = dataKey;
			reload      = applyDataKeyChange(dataKey);
		}

		if (dataValues != null && !dataValues.equals(lastDataSet))
		{
			lastDataSet = dataValues;
			reload      = true;
		}

		// Rows are refilled and the table rebuilt even when reload is false; only the loadData
		// step depends on the flag.
		reloadData(reload);
		refreshTable();
	}

	protected abstract boolean applyDataKeyChange(InputValues dataKey);

	/**
	 * May be called from any thread; the formatting work always runs on the event thread.
	 */
	public void refreshTable()
	{
		if (EventQueue.isDispatchThread())
			applyTableFormatting();
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					applyTableFormatting();
				}
			});
	}

	private void applyTableFormatting()
	{
		ReportUtils.setHorizontalLines(table, ReportPreferencesPanel.isUseAlternateColor());
		table.repaint();
	}
	private boolean needsReload(DatabaseChangeInfo change)
	{
		return change.hasChange(DatabaseChangeInfo.CHANGE_PROJECT) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_KEYWORDS) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_SEARCH_ENGINES) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_WEBSITES) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_DATE_RANGE) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_GROUPS) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_LOCATIONS) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_DEPTH) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_COMPETITORS) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_TAGS) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_PAGES);
	}

	private boolean needsRebuild(DatabaseChangeInfo change)
	{
		return change.hasChange(DatabaseChangeInfo.CHANGE_FILTER) ||
		change.hasChange(DatabaseChangeInfo.CHANGE_SORTING);
	}

	/**
	 * The selected date is handed to the data store before loadData so a load reads the current
	 * selection; prepareData and rebuildTable run whatever the flag is.
	 */
	private void reloadData(boolean reloadData)
	{
		IdentifiedItem date = reportParams.getSelectedDate();



		dataStore.setConfig(date);

		if (reloadData)
			loadData();

		prepareData();
		rebuildTable();
	}


	/**
	 * Unlike refreshTableData, this can refilter first; pass true to keep the current filtered
	 * rows and only resort them.
	 */
	public void updateTableData(boolean doNotFilter)
	{
		if (!doNotFilter)
			filterRows();
		dataStore.sortRows();
		tableModel.SetData(dataStore.getFilteredRows(), dataStore.getDays());
		tableModel.fireTableDataChanged();
	}


	/**
	 * Rebuilds the filtered rows and the filtered series map from scratch, and sets each row's
	 * changes array, which the renderer and comparator read in place of positions.
	 */
	protected synchronized void filterRows()
	{
		dataStore.getFilteredRows().clear();
		dataStore.getSeriesCopy().clear();

		// With the range disabled, every row and series passes through unfiltered and the changes
		// of an earlier filter are cleared.
		if (!dateView.isRangeEnabled())
		{
			for (Object o : dataStore.getRows())
				((MultipleDateRow) o).changes = null;
			dataStore.getFilteredRows().addAll(dataStore.getRows());
			dataStore.getSeriesCopy().putAll(dataStore.getSeriesByName());
			return;
		}

		OverviewRankData rd = null;
		for (Object o : dataStore.getRows())
		{
			MultipleDateRow row  = (MultipleDateRow) o;
			// A row passes the text filter when its name matches, or when its non-null prefix
			// matches.
			boolean         show = FilterMatcher.matchesSimplePane(dateView.getFilterPane(), row.name);
			if (row.prefix != null)
				show = show || FilterMatcher.matchesSimplePane(dateView.getFilterPane(), row.prefix);

			if (!show)
				continue;

			// With no filter selected, every row that passed the text filter is shown with its raw
			// positions.
			Filter filter = dateView.getSelectedFilter();
			if (filter == null)
			{
				dataStore.getFilteredRows().add(row);
				row.changes = null;
				continue;
			}

			boolean addRow = false;
			// changes gets one entry per date; a row is added when at least one date matches, and
			// a date that does not match is stored as HIDDEN_POSITION only while the not-match
			// preference is on, otherwise its position is kept.
			row.changes = new int[row.positions.length];
			for (int k = 0; k < row.positions.length; k++)
			{
				int pos     = row.positions[k];
				// The first date has no earlier date, so its previous position is -2, the value a
				// new MultipleDateRow gives every missing position.
				int prevPos = k == 0 ? -2 : row.positions[k - 1];
				// A single OverviewRankData is created lazily and reused for every date of every
				// row, with its two positions overwritten each time.
				if (rd == null)
					rd = new OverviewRankData();
				rd.SetPosition(pos);
				rd.SetPrevPosition(prevPos);


				// For this filter id the test depends on the row rather than on each position: a
				// non-null, non-black text colour or an SERankReport application marks every date
				// as matching.
				if (filter.GetID() == 17)
				{
					if (row.textColor != null && !row.textColor.equals(Color.BLACK) || dateView.getApplication() instanceof SERankReport)
					{
						addRow = true;
						row.changes[k] = pos;
					} else
					{
						if (ReportPreferencesPanel.isMultipleDateNotMatch())
							row.changes[k] = MultipleDateRow.HIDDEN_POSITION;
						else
							row.changes[k] = pos;

					}
				}
				else
				{
					if (filter.MatchesRankData(rd))
					{
						addRow         = true;
						row.changes[k] = pos;
					} else
					{
						if (ReportPreferencesPanel.isMultipleDateNotMatch())
							row.changes[k] = MultipleDateRow.HIDDEN_POSITION;
						else
							row.changes[k] = pos;
					}

				}

			}

			if (addRow)
				dataStore.getFilteredRows().add(row);
		}

		// Chart series are filtered only by the text pane, by their key string, never by the
		// selected filter.
		for (Map.Entry entry : (Set<Map.Entry>) dataStore.getSeriesByName().entrySet())
		{
			if (FilterMatcher.matchesSimplePane(dateView.getFilterPane(), entry.getKey().toString()))
				dataStore.getSeriesCopy().put(entry.getKey(), entry.getValue());
		}
	}

	// Datastore & UI implementation
	//

	protected abstract void loadData();

	/**
	 * The order matters: rows must exist before filtering, filtering produces the rows that get
	 * sorted, and the chart is populated afterwards.
	 */
	protected void prepareData()
	{
		dataStore.fillRows(this);
		filterRows();
		dataStore.sortRows();
		dataStore.populateChart();
	}

	/**
	 * Resorts the filtered rows already present without refiltering, as after a header click.
	 */
	public void refreshTableData()
	{
		dataStore.sortRows();
		tableModel.SetData(dataStore.getFilteredRows(), dataStore.getDays());
		tableModel.fireTableDataChanged();
	}

	private void rebuildTable()
	{
		// Runs on the event thread because it replaces the table model and touches the chart
		// dataset.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				// The current fixed column widths are saved first, since setting a new model
				// resets column widths; they are put back after the resize mode has been applied.
				if (table.IsInitialized() && table.GetColumnCount() > 0)
					for (int i = 0; i < columnWidths.length; i++)
						columnWidths[i] = table.GetColumnWidth(i);

				tableModel = new TableModel();
				tableModel.SetData(dataStore.getFilteredRows(), dataStore.getDays());
				table.setModel(tableModel);
				// With more than 10 columns, auto-resizing is turned off and the stored resize
				// mode sizes the columns; this is also the condition under which the popup width
				// menu is offered.
				if (table.GetColumnCount() > 10)
					table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				else
					table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

				if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS)
					columnWidthResizer.setColumnWidths(columnWidthResizer.getMode(), table);

				dataStore.getChart()
						.getDataset().FireAllChanges();

				for (int i = 0; i < columnWidths.length; i++)
					table.SetColumnWidth(i, columnWidths[i]);

				resetChartBounds();
			}

		});
	}


	/**
	 * Range index 0 means automatic chart bounds with the lower y bound at 0.5; any other index
	 * shows positions 1 to the integer parsed from the range value.
	 */
	public void resetChartBounds()
	{
		if (dateView.getRangeIndex() == 0)
		{
			chart.restoreAutoDomainBounds();
			chart.restoreAutoRangeBounds();
			((NumberAxis) chart.getChart().getXYPlot().getRangeAxis()).setLowerBound(0.5);
		} else
		{
			setChartRange(1, Integer.parseInt(dateView.getRangeValue()), true);
		}
	}

	/**
	 * Does nothing until createPanel has created the chart; the axes are always reset to automatic
	 * bounds with a lower y bound of 0.5 first.
	 */
	public void setChartRange(int lowBound, int upperBound, boolean showData)
	{
		if (chart == null)
			return;

		chart.restoreAutoDomainBounds();
		chart.restoreAutoRangeBounds();
		NumberAxis yAxis = (NumberAxis) chart.getChart().getXYPlot().getRangeAxis();
		yAxis.setLowerBound(0.5);

		if (showData)
		{
			// minValue is the 0.5 just set, so bounds are clamped against it: lowBound 0 with
			// upperBound 10 becomes (int) 0.5, which is 0, while the range passed by
			// resetChartBounds, 1 to n, is left as it is.
			double minValue = yAxis.getLowerBound();
			// When both bounds are zero or negative, the chart range is not updated and the
			// automatic bounds stay in place.
			if (upperBound <= 0 && lowBound <= 0)
				return;

			if ((upperBound < minValue))
				dataStore.getChart()
						.updateRange(lowBound, upperBound);
			else
			{
				if ((lowBound < minValue))
					lowBound = (int) minValue;
				dataStore.getChart()
						.updateRange(lowBound, upperBound);
			}

		} else
			dataStore.getChart()
					.updateRange(lowBound, upperBound);
	}

	protected Project getProject()
	{
		return (Project) getInput().getProject();
	}

	@Override
	public void beforeQuery()
	{
	}

	// OutputPanel interface
	//

	public void registerPanel()
	{ getInput().addAction(this); }

	public void restoreLayout()
	{
		// Default divider position is half of the main frame height less 100; a 900-pixel frame
		// gives 400.
		int defaultLocation = (int) ((UserInterface.getMainFrame().getHeight() - 100) * 0.5);
		final int dividerLocation = getProject().GetStorage()
				.getIntPreference(getLogName() + DIV_LOCATION_SUFFIX, defaultLocation);

		if (EventQueue.isDispatchThread())
			splitPane.setDividerLocation(dividerLocation);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{ splitPane.setDividerLocation(dividerLocation); }
			});

		// Each fixed column width is read from its own key, the log name, suffix and column index,
		// defaulting to 200.
		for (int i = 0; i < columnWidths.length; i++)
			columnWidths[i] = getProject().GetStorage()
					.getIntPreference(getLogName() + COLUMN_WIDTH_SUFFIX + i, DEFAULT_COLUMN_WIDTH);

		// Loads the stored resize mode so the next rebuild of a wide table uses it.
		columnWidthResizer.onResize();
	}

	/**
	 * Skipped before the first showResults completes, so layout defaults are never stored over
	 * saved values from a panel that never showed data.
	 */
	public void saveLayout()
	{
		if (!isCompleted())
			return;

		getProject().GetStorage()
				.setIntPreference(getLogName() + DIV_LOCATION_SUFFIX,
				                  splitPane.getDividerLocation());
		for (int i = 0; i < columnWidths.length; i++)
			getProject().GetStorage()
					.setIntPreference(getLogName() + COLUMN_WIDTH_SUFFIX + i,
					                  table.IsInitialized() ? table.GetColumnWidth(i) : columnWidths[i]);

		columnWidthResizer.onRefresh();
	}

	/**
	 * Built once; later calls return the same panel.
	 */
	public JPanel createPanel()
	{
		if (mainPanel != null)
			return mainPanel;

		// Layout
		//

		mainPanel = new JPanel(new BorderLayout());

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// A resize weight of 1.0 gives all extra height to the top component, the chart.
		splitPane.setResizeWeight(1.0);

		mainPanel.add(splitPane, BorderLayout.CENTER);

		// The chart must exist in the data store before the chart panel wraps it.
		dataStore.createChart(true, "cr.pos", true, false, AbstractApplication.getResourceBundle());

		chart = new ChartPanelWithLocale(dataStore.getChart().getChart());

		chartPanel = new JPanel(new BorderLayout());
		splitPane.setTopComponent(chartPanel);
		chartPanel.add(chart, BorderLayout.CENTER);

		// Table
		//

		tablePanel = new JPanel(new BorderLayout());
		splitPane.setBottomComponent(tablePanel);
		tableModel = new TableModel();
		// Starts with an empty model; rebuildTable installs the real TableModel once data is
		// prepared.
		table      = new FixedColumnsTable(new DefaultTableModel(), fixedColumnCount);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setDefaultRenderer(Object.class, new CellRenderer());
		table.SetHeaderRenderer(new TableHeaderRenderer());
		UserInterface.setupTable(table);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 1));
		table.getTableHeader().setReorderingAllowed(false);
		table.setRowHeight(table.getRowHeight());
		table.AddHeaderListener(new HeaderClickListener());
		table.AddMouseListener(new TableMouseHandler());
		tablePanel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
		table.AddListSelectionListener(new SelectionListener());

		return mainPanel;
	}


	// Methods
	//

	private String formatColumnDate(JulianDay jd)
	{
		// One kind of date selection, chosen by its unit and selection values, shows column
		// headers through the application date formatter; every other selection uses the JulianDay
		// text.
		IdentifiedItem date = reportParams.getSelectedDate();
		if (date instanceof DateRange2 && ((DateRange2) date).getUnit() ==
				2 && ((DateRange2) date).getSelection() !=
				3)
		{
			return Application.GetDateFormatter().format(jd.GetGregorianDate());
		} else
			return jd.toString();
	}

	/**
	 * Selected table rows map to chart series through getRowKey, so series keys must equal the row
	 * display names for highlighting to work.
	 */
	public void updateChartColors()
	{
		int[] selectedRows = table.getSelectedRows();
		Hashtable rows = new Hashtable();

		for (int row : selectedRows)
		{
			// Uses the view row index directly as an index into the filtered rows, which matches
			// because the table model copies the filtered rows in their current order.
			MultipleDateRow dRow = (MultipleDateRow) dataStore.getFilteredRows().get(row);
			rows.put(getRowKey(dRow), dRow);
		}

		for (int i = 0; i < dataStore.getChart()
				.getDataset().getSeriesCount(); i++)
		{
			ChartTimeSeries series = (ChartTimeSeries) dataStore.getChart()
					.getDataset().getSeries(i);

			// With no selection every series is drawn opaque; otherwise selected series are opaque
			// and all others are faded.
			if (selectedRows.length == 0)
			{
				// Draw the series fully opaque.
				series.SetColor(copyColor(series.GetColor()));
				chart.getChart().getXYPlot().getRenderer().setSeriesPaint(i, series
						.GetColor());
			} else
			{
				if (rows.containsKey(series.getKey()))
				{
					series.SetColor(copyColor(series.GetColor()));
					chart.getChart().getXYPlot().getRenderer().setSeriesPaint(i, series
							.GetColor());
				} else
				{
					series.SetColor(semiTransparentColor(series.GetColor()));
					chart.getChart().getXYPlot().getRenderer().setSeriesPaint(i, series
							.GetColor());
				}
			}
		}

		dataStore.getChart()
				.getDataset().FireAllChanges();
	}

	/**
	 * Subclasses can override this when their chart series use a different key.
	 */
	protected String getRowKey(MultipleDateRow series)
	{
		return series.getDisplayName();
	}

	public RankChartBase getDataStore()
	{
		return dataStore;
	}

	private Color copyColor(Color color)
	{
		return new Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * The stored value, default 20, is passed straight to the Color constructor as the alpha
	 * component, which that constructor reads on a 0 to 255 scale.
	 */
	private Color semiTransparentColor(Color color)
	{
		return new Color(color.getRed(), color.getGreen(), color.getBlue(),
		                 Application.GetStorage()
				                 .getInt("kAlphaChannelPercent", 20));
	}

	// Inner classes
	//

	class TableModel extends AbstractTableModel
	{
		private Vector mDataCopy;
		private Vector mColumnsCopy;

		public int getColumnCount()
		{

			// Reports 0 columns until SetData has been called; after that the count is the number
			// of dates plus the fixed columns.
			return mColumnsCopy == null ? 0 :
					mColumnsCopy.size() + fixedColumnCount;
		}

		@Override
		public String getColumnName(int column)
		{
			if (mColumnsCopy == null)
				return null;

			if (column < fixedColumnCount)
				return getFixedColumnNames()[column];

			return formatColumnDate(
					(JulianDay) mColumnsCopy.get(
							column - fixedColumnCount));

		}

		public int getRowCount()
		{ return mDataCopy == null ? 0 : mDataCopy.size(); }

		/**
		 * Returns the whole row for every column; CellRenderer picks the column's value out of it.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return (MultipleDateRow) mDataCopy.get(rowIndex);
		}

		public void SetData(Vector data, Vector columns)
		{
			// Keep own copies of the data and columns
			//

			mDataCopy    = new Vector(data);
			mColumnsCopy = new Vector(columns);
		}
	}

	class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Recolouring waits until the selection has finished changing, so a drag selection
			// updates the chart once.
			if (e.getValueIsAdjusting())
				return;

			updateChartColors();
		}
	}

	/*
	 * A custom renderer for column headers.
	 */
	class TableHeaderRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(
					table, value, isSelected, hasFocus, row, column);
			JTableHeader header = table.getTableHeader();

			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);

			setForeground(header.getForeground());
			setBackground(header.getBackground());

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			// The sort arrow appears only on the header whose index equals the comparator's sort
			// column, pointing up for ascending order.
			if (column == dataStore.getRowComparator().getSortColumn())
			{
				if (dataStore.getRowComparator().isAscending())
					setIcon(ResourceIcons.iconUp);
				else
					setIcon(ResourceIcons.iconDown);
			} else
				setIcon(null);
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return c;
		}
	}

	class CellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent
		(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column
		)
		{
			// Each cell receives the whole row; a null row returns the renderer with whatever text
			// it last held.
			MultipleDateRow data = (MultipleDateRow) value;
			if (data == null)
				return this;

			if (column < fixedColumnCount)
			{
				// Column 0 shows the name (escaped only in UrlReportPanel), and any other fixed
				// column shows the escaped prefix; the swatch colour is the text colour for column
				// 0 and the background colour elsewhere.
				if (column == 0)
				{
					if (MultipleDateOutputPanel.this instanceof UrlReportPanel)
						setText(TextEscaper.escape(data.name));
					else
						setText(data.name);
				} else
					setText(TextEscaper.escape(data.prefix));
				setHorizontalAlignment(SwingConstants.LEFT);
				SetColor(isSelected, getForeground(), table.getSelectionForeground(), table.getSelectionBackground(), row);
				setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				return SquareSwatchUtil.decorateWithSquare(this, isSelected, column, column, column == 0 ? data.textColor : data.backgroundColor, false);
			}

			// Filtered change values take priority over raw positions, and the date index is the
			// column less the fixed column count.
			int currentValue = (data.changes == null ? data.positions[column - fixedColumnCount] : data.changes[column - fixedColumnCount]);

			if (!AbstractApplication.ShowChangeInMultipleDateView())
			{

				// Stored positions are zero-based, so 0 displays as 1; HIDDEN_POSITION shows blank
				// and any other negative value, such as the default -2, shows a dash.
				if (currentValue == MultipleDateRow.HIDDEN_POSITION)
					setText("");
				else if (currentValue < 0)
					setText("-");
				else
					setText(Integer.toString(currentValue + 1));
				setHorizontalAlignment(SwingConstants.CENTER);
				SetColor(isSelected, getForeground(), table.getSelectionForeground(), table.getSelectionBackground(), row);
				return SquareSwatchUtil.decorateWithSquare(this, isSelected, column, 0, data.textColor, false);

			} else
			{

				int[] rankDataArray = new int[2];
				rankDataArray[0] = currentValue;

				// The previous value always comes from raw positions, not the filtered changes,
				// and the first date column uses -2 as its previous position.
				if (column - fixedColumnCount - 1 >= 0)
					rankDataArray[1] = data.positions[column - fixedColumnCount - 1];
				else
					rankDataArray[1] = -2;

				OverviewReportOutputPanel.PositionAndChangePanel returnPanel = new OverviewReportOutputPanel.PositionAndChangePanel();
				// Negative positions show an empty position text, and a hidden position also gets
				// no change icon or text.
				returnPanel.SetPosition(currentValue >= 0 ? Integer.toString(currentValue + 1) : "");


				if (currentValue != MultipleDateRow.HIDDEN_POSITION)
					returnPanel.SetChange(OverviewRankData
							.GetChangeIcon(rankDataArray[0],
							               rankDataArray[1],
							               true),

					                      OverviewRankData
							                      .GetChangeText(rankDataArray[0],
							                                     rankDataArray[1]));

				SetColor(returnPanel, row, isSelected, data.textColor);
				return returnPanel;
			}
		}

		/**
		 * Unselected cells use the row colour as text colour only when squares are off; background
		 * is white, or alternates by even and odd row when the alternate-colour preference is on.
		 */
		private void SetColor(OverviewReportOutputPanel.PositionAndChangePanel comp, int row, boolean isSelected, Color foreground)
		{
			if (isSelected)
			{
				comp.setTextColor(table.getSelectionForeground());
				comp.setBackgroundColor(table.getSelectionBackground());
			} else
			{
				if (!AbstractApplication.ShowSquare())
				{
					comp.setTextColor(foreground);
				} else
				{
					comp.setTextColor(Color.BLACK);
				}
				comp.setBackgroundColor(Color.WHITE);
				if (ReportPreferencesPanel.isUseAlternateColor())
				{
					comp.SetBackgroundColor((row % 2 == 0) ? ReportPreferencesPanel.whiteColor : ReportPreferencesPanel
							.getAlternateColor());
				}
			}
		}


		private void SetColor(boolean isSelected, Color foreground, Color selectionForeground, Color selectionBackground, int row)
		{
			if (isSelected) {
				setForeground(selectionForeground);
				setBackground(selectionBackground);
			} else {
				setForeground(foreground);
				setBackground(ReportUtils.getRowColor(row));
			}
		}
	}

	/**
	 * One table row and chart line: positions holds a zero-based rank per date, and changes, when
	 * not null, holds the filtered values that replace them for display and sorting.
	 */
	public static class MultipleDateRow
	{
		public int[] positions;
		public int[] changes;
		public String name;
		public String prefix;
		public Color textColor;
		public Color backgroundColor;
		public int rowIndex;
		public int lastPosition;

		/**
		 * Sits below the -2 used for missing positions, so both count as negative for display and
		 * sorting but can still be told apart.
		 */
		public static final int HIDDEN_POSITION = -3;

		public MultipleDateRow(int length)
		{
			positions = new int[length];
			for (int i = 0; i < positions.length; i++)
				positions[i] = -2;
		}

		public int getPosition(int index)
		{
			return changes == null ? positions[index] : changes[index];
		}

		public String getDisplayName()
		{
			// Prefix "a" and name "b" give "a b"; a null prefix gives just the name.
			return (this.prefix == null ? "" : this.prefix + " ") + this.name;
		}
	}

	private class TableMouseHandler extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			showPopupMenu(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			showPopupMenu(e);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() == 1)
				return; // don't handle single clicks here
		}

		private void showPopupMenu(MouseEvent e)
		{
			if (!e.isPopupTrigger())
				return;

			int clickedRow = table.rowAtPoint(e.getPoint());
			int column     = table.columnAtPoint(e.getPoint());
			// The clicked row is selected first, which also recolours the chart through the
			// selection listener.
			table.changeSelection(clickedRow, column, false, false);

			JPopupMenu p = null;
			// The width menu is offered only when auto-resize is off, that is when the table has
			// more than 10 columns.
			if (table.getAutoResizeMode() != JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS)
			{
				p = new JPopupMenu();
				p.add(columnWidthResizer.getMenu());
			}

			if (p != null)
				p.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	class HeaderClickListener implements TableHeaderListener
	{
		public void onHeaderClick(TableHeaderEvent e)
		{
			int columnIndex = e.getColumnIndex();

			// Resorts without refiltering; the repaint refreshes the header sort arrows.
			dataStore.getRowComparator().setSortColumn(columnIndex);
			refreshTableData();
			e.getSource().getComponent().repaint();
		}
	}

	public static class RowComparator extends ColumnComparator
	{

		private int columnOffset;

		public RowComparator(int columnOffset)
		{
			this.columnOffset = columnOffset;
		}

		/**
		 * Rows whose date counts differ compare as equal, and a column past the last date falls
		 * back to sorting by name.
		 */
		@Override
		protected int compareByColumn(Object o1, Object o2, int column, boolean ascending)
		{
			MultipleDateRow rd1 = (MultipleDateRow) o1;
			MultipleDateRow rd2 = (MultipleDateRow) o2;

			if (rd1.positions.length != rd2.positions.length)
				return 0;

			int idx = column - columnOffset;
			if (idx >= rd1.positions.length)
				column = 0;
			int changeVal = 0;

			int rslt;
			switch (column)
			{
			case 0: // Name
				rslt = compareNames(rd1, rd2);
				break;

			case 1: // Prefix

				// With more than one fixed column, column 1 is the prefix; otherwise column 1 is
				// the first date column, with idx 0.
				if (columnOffset > 1)
					rslt = rd1.prefix.compareToIgnoreCase(rd2.prefix);
				else
				{
					int a = rd1.changes == null ? rd1.positions[idx] : rd1.changes[idx];
					int b = rd2.changes == null ? rd2.positions[idx] : rd2.changes[idx];

					a = (a < 0) ? Integer.MAX_VALUE : a;
					b = (b < 0) ? Integer.MAX_VALUE : b;

					rslt = a - b;
				}
				break;

			default:
				int a = rd1.changes == null ? rd1.positions[idx] : rd1.changes[idx];
				int b = rd2.changes == null ? rd2.positions[idx] : rd2.changes[idx];

				// Missing or hidden positions, which are negative, become Integer.MAX_VALUE, so
				// ascending order puts them after every real rank.
				a = (a < 0) ? Integer.MAX_VALUE : a;
				b = (b < 0) ? Integer.MAX_VALUE : b;

				rslt = a - b;
			}

			// Descending order simply negates the result, so equal rows stay equal.
			return ascending ? rslt : -rslt;
		}

		public int compareNames(MultipleDateRow rd1, MultipleDateRow rd2)
		{
			return rd1.name.compareToIgnoreCase(rd2.name);
		}
	}

	/**
	 * Modes 0 to 3 stand for fit, large, medium and small; the mode is kept in project storage
	 * under the log name, with 2 as the default.
	 */
	private class ColumnWidthResizer extends ColumnResizeMenu
	{
		@Override
		public void onResize()
		{
			setMode(((ProjectStorage) getProject().GetProjectStorage())
					.getIntPreference(getLogName() + RESIZE_MODE_SUFFIX, 2));
		}

		@Override
		public void onRefresh()
		{
			((ProjectStorage) getProject().GetProjectStorage())
					.setIntPreference(getLogName() + RESIZE_MODE_SUFFIX, getMode());
		}

		@Override
		protected void onFitSelected()
		{
			setColumnWidths(0, table);
		}

		@Override
		protected void onLargeSelected()
		{
			setColumnWidths(1, table);
		}

		@Override
		protected void onMediumSelected()
		{
			setColumnWidths(2, table);
		}

		@Override
		protected void onSmallSelected()
		{
			setColumnWidths(3, table);
		}

		public void setColumnWidths(int mode, FixedColumnsTable table)
		{
			Font tableFont = table.getTableHeader().getFont();
            int columnsAmount = table.getColumnCount();
            int remainder  = table.GetFixedColumnCount();

            for (int i = 0; i < columnsAmount; i++)
            {
	            // Fit mode uses the header text width plus 20 pixels of padding; the other modes
	            // use 200, 100 and 60 pixels.
	            int maxWidth = 200;

                switch (mode)
                {
                	case 0:
		                String columnName  = table.getColumnName(i);
		                maxWidth = table.getTableHeader().getFontMetrics(tableFont).stringWidth(columnName) + 20;
		                setCheckedItems(true, false, false, false);
		                break;
	                case 1:
		                maxWidth = 200;
		                setCheckedItems(false, false, false, true);
		                break;
                    case 2:
                         maxWidth = 100;
                         setCheckedItems(false, false, true, false);
                         break;
                    case 3:
                         maxWidth = 60;
                         setCheckedItems(false, true, false, false);
                         break;
                }
                // Each width is written to the column index shifted by the table's fixed column
                // count.
                table.SetColumnWidth(i + remainder, maxWidth);
            }
            table.repaint();
		}
	}
}
