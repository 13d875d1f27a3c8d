/*
 * Shows the competition table, which crosses tracked queries with search engines for a chosen
 * date, optionally against a compare date, with a summary table below it. showResults checks
 * whether the date range panel now holds different date objects, then uses the database change
 * event and the input's value kind to decide what to reload. updateTable pushes the selection and
 * orientation into the CompetitionModel, refills it through project storage only when needed,
 * sorts it and lays out the columns on the Swing event thread. queryMode chooses which axis lies
 * on the headers and keeps separate sort settings per orientation. getOrCreatePanel must run
 * first, since model stays null until then and updateTable does nothing without it.
 */
package com.evdevel.awebrank.ui.reports.competition;

import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.competition.summary.CompetitionSummaryTable;
import com.evdevel.awebrank.ui.reports.competition.table.ColumnWidthManager;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionModel;
import com.evdevel.awebrank.ui.reports.competition.table.CompetitionTable;
import com.evdevel.awebrank.ui.reports.competition.table.SizeSaveListener;
import com.evdevel.awebrank.ui.reports.competition.table.TableMouseListener;
import com.evdevel.data.DateEntry;
import com.evdevel.data.DateEntryCopy;
import com.evdevel.data.InputValues;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.JulianDay;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class CompetitionTablePanel extends CompletableOutputPanel
{
	private boolean queryMode = true; // true => keywords on table headers; false => search engines on table headers
	/**
	 * The orientation the model was last filled for; when it differs from queryMode, updateTable
	 * refills the model.
	 */
	private boolean lastQueryMode = queryMode;
	/**
	 * Starts true so that the first updateTable fills the model.
	 */
	private boolean needsRebuild = true;

	// user-configurable sorting options
	private int queryModeSortColumn = 0, seModeSortColumn = 0;
	/**
	 * Separate sort column and order per orientation, loaded from and saved to project storage
	 * under the keys below.
	 */
	private boolean queryModeSortOrder = false, seModeSortOrder = false;

	private JPanel panel = null;

	private CompetitionTable table;
	private CompetitionModel model;
	private CompetitionSummaryTable summaryTable;
	private HashMap queryMap;
	private HashMap seMap;
	private CompetitionValueMap valueMap = new com.evdevel.awebrank.ui.reports.competition.CompetitionValueMap();
	/**
	 * Holds the selected date's values only when a compare date is set; reloadData sets it to null
	 * otherwise.
	 */
	private CompetitionValueMap previousValueMap = new com.evdevel.awebrank.ui.reports.competition.CompetitionValueMap();

	/**
	 * Above this many columns, auto-resize is turned off and a horizontal scroll bar is always
	 * shown.
	 */
	private static final int COLUMN_THRESHOLD = 5;

	/**
	 * Assigned lazily by loadSortSettings; saveSortSettings dereferences it, so loading must come
	 * first.
	 */
	private ProjectStorage storage = null;

	private AbstractViewPanel viewPanel;

	private Vector selectedQueries;
	private int selectedSEId;

	/**
	 * Compared by reference in checkDatesChanged, so a new but equal DateEntry still counts as a
	 * change.
	 */
	private DateEntry compareDate = null;
	private DateEntry selectedDate = null;
	/**
	 * True when the compare date's Julian day is not -1.
	 */
	private boolean hasCompareDate = false;

	/**
	 * Cached page model of the view panel, set on the first checkDatesChanged call.
	 */
	private DateRangePanel dateRangePanel = null;

	private ColumnWidthManager widthManager;
	private String filterText = "";
	private int filterMode = -1;

	private Filter filter;
	
	/**
	 * The "cols" keys hold the query-mode sort and the "rows" keys hold the search-engine-mode
	 * sort.
	 */
	private String colsSortedColumnKey = "competition.table.keys.on.cols.sorted.column";
	private String colsSortingOrderKey = "competition.table.keys.on.cols.sorting.order";
	
	private String rowsSortedColumnKey = "competition.table.keys.on.rows.sorted.column";
	private String rowsSortingOrderKey = "competition.table.keys.on.rows.sorting.order";

	public CompetitionTablePanel(AbstractSettingsPanel interfaceContext, AbstractViewPanel viewPanel)
	{
		super(interfaceContext);
		this.viewPanel = viewPanel;
	}

	@Override
	public JulianDay getEndDay()
	{
		return null;
	}

	@Override
	public JulianDay getStartDay()
	{
		return null;
	}

	@Override
	public int getDateRangeMode()
	{
		return 0;
	}

	@Override
	public String getLogName()
	{
		// The log name depends on the orientation, so each orientation gets its own name.
		if(queryMode)
			return "CompetitionQueryReportOutputPanel";

		return "CompetitionSEReportOutputPanel";
	}

	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}

	@Override
	public int getQueryTarget()
	{
		return 0;
	}

	private int getSelectedSEId()
	{
		return ((Project) getInput().getProject()).GetSelectedSEID();
	}

	private Vector getSelectedQueries()
	{
		return ((Project) getInput().getProject()).GetSelectedKeysCompetition(this);
	}

	private HashMap getQueryMap()
	{
		return ((Project) getInput().getProject()).GetStorage().getQueryMap(this);
	}

	private CompetitionValueMap getValueMapForDate(int julianDay)
	{
		return ((Project) getInput().getProject()).GetStorage().getCompetitionData(julianDay, this);
	}

	/**
	 * The storage receives an iterator over the engine IDs together with the query map.
	 */
	private CompetitionValueMap buildValueMap(HashMap seMap, HashMap queryMap)
	{
		Iterator it = seMap.keySet().iterator();

		return ((Project) getInput().getProject()).GetStorage().getCompetitionTable(it, queryMap, this);
	}

	private HashMap getSearchEngineMap()
	{
		return ((Project) getInput().getProject()).GetStorage().getSearchEngineMap(this);
	}

	/**
	 * Without a compare date, a DateEntryCopy selection loads the whole table through
	 * getCompetitionTable, and any other selection loads a single day. selectedDate must already
	 * be set by checkDatesChanged. It always marks the model for refilling.
	 */
	private void reloadData()
	{
		seMap = getSearchEngineMap();
		queryMap = getQueryMap();

		if(!hasCompareDate)
		{
			previousValueMap = null;

			if(selectedDate instanceof DateEntryCopy)
				valueMap = buildValueMap(seMap, queryMap);
			else
				valueMap = getValueMapForDate(selectedDate.getJulianDay().GetJulianDay());
		}
		else
		{
			// The current values come from the compare date, and the selected date supplies the
			// previous values.
			valueMap = getValueMapForDate(compareDate.getJulianDay().GetJulianDay());
			previousValueMap = getValueMapForDate(selectedDate.getJulianDay().GetJulianDay());
		}

		selectedQueries = getSelectedQueries();
		selectedSEId = getSelectedSEId();
		
		needsRebuild = true;
	}

	private boolean checkDatesChanged()
	{
		boolean needsRefresh = false;
		if (dateRangePanel == null)
		{
			dateRangePanel = ((DateRangePanel)viewPanel.getPageModel());
		}

		DateEntry compareDate = dateRangePanel.getCompareDate();
		DateEntry selectedDate = dateRangePanel.getSelectedDate();

		// Both fields are always overwritten, whether or not a change was found.
		if ((compareDate != this.compareDate))//check if compare date or select date has changed
		{
			needsRefresh = true;
		}

		if (selectedDate != this.selectedDate)
		{
			needsRefresh = true;
		}
		this.compareDate = compareDate;
		this.selectedDate = selectedDate;

		// compareDate must not be null here, because its Julian day is read.
		this.hasCompareDate = (compareDate.getJulianDay().GetJulianDay() != -1);
		return needsRefresh;
	}

	@Override
	public void showResults()
	{
		// checkDatesChanged runs first and sets dateRangePanel, which the else branch reads.
		DatabaseChangeInfo eventInfo = ((CompetitionReport)getInput()).getEventInfoForView(((CompetitionReport)getInput()).getActiveView());
		//rebuild the value map if the dates have changed
		if(checkDatesChanged())
			reloadData();
		else
		{
			if (eventInfo != null)
			{
				 // If both the keyword and competition-data flags are set, reloadData runs twice.
				 if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_KEYWORDS))
				  {
					reloadData();
				  }
				if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_COMPETITION_DATA))
				{
					reloadData();
				}
				else if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_SELECTION))
				{
					queryMap = getQueryMap();
				}
				else if (eventInfo.hasChangeType(DatabaseChangeInfo.CHANGE_TYPE_SEARCH_ENGINE_SELECTION))
				{
					reloadData();
				}
			}
			// The value kind decides the extra work: -1 and 1 reload everything, -2 and -3 refresh
			// only the query map and selection, other kinds add nothing, and missing input values
			// reload everything. Exceptions from these reloads are swallowed.
			InputValues selectedDate2 = dateRangePanel.getInputValues();

			if (selectedDate2 != null)
			{
				if (selectedDate2.getValueKind() == -1)
				{
					try
					{
						reloadData();
					}
					catch (Exception ex) {}
				}
				else if ((selectedDate2.getValueKind() == -2) || (selectedDate2.getValueKind() == -3))
				{
					queryMap = getQueryMap();
					selectedQueries = getSelectedQueries();
					selectedSEId = getSelectedSEId();
				}
				else if (selectedDate2.getValueKind() == 1)
				{
					try
					{
						reloadData();
					}
					catch (Exception ex) {}
				}
			}
			else
			{
				try
				{
					reloadData();
				}
				catch (Exception ex) {}
			}
		}
		// The table is updated on every call, even when nothing was reloaded.
		updateTable();

	}

	private void applySortingToModel()
	{
		// Does nothing before getOrCreatePanel has built the model.
		if(model == null)
			return;

		if(queryMode)
		{
			model.SetSortingColumn(queryModeSortColumn);
			model.SetSortingOrder(queryModeSortOrder);
		}
		else
		{
			model.SetSortingColumn(seModeSortColumn);
			model.SetSortingOrder(seModeSortOrder);
		}
	}

	public void loadSortSettings()
	{
		if (storage == null)
		{
			storage = getProject().GetStorage();
		}

		// The current field values act as defaults when no preference is stored.
		queryModeSortColumn = storage.getIntPreference(colsSortedColumnKey, queryModeSortColumn);
		queryModeSortOrder = storage.getBooleanPreference(colsSortingOrderKey, queryModeSortOrder);

		seModeSortColumn = storage.getIntPreference(rowsSortedColumnKey, seModeSortColumn);
		seModeSortOrder = storage.getBooleanPreference(rowsSortingOrderKey, seModeSortOrder);

		applySortingToModel();
		// The stored widths and resize modes are read and applied to the table.
		widthManager.onResize();
		widthManager.restoreWidth();
	}

	public void saveSortSettings()
	{
		// The fields are stored, not the model's live sort, so saveSortingFromModel must run first
		// to keep the user's latest sorting.
		storage.setIntPreference(colsSortedColumnKey, queryModeSortColumn);
		storage.setBooleanPreference(colsSortingOrderKey, queryModeSortOrder);

		storage.setIntPreference(rowsSortedColumnKey, seModeSortColumn);
		storage.setBooleanPreference(rowsSortingOrderKey, seModeSortOrder);

		// The current first-column width is taken and the widths and modes are stored.
		widthManager.saveWidth();
		widthManager.onRefresh();
	}

	public synchronized void setFilter(String txt, int mode, Filter f)
	{
		this.filterText = txt;
		this.filterMode = mode;
		this.filter = f;

		// Forces a refill, so the new filter is applied by fillCompetitionTable.
		requestRefresh();
	}

	public void requestRefresh()
	{
		needsRebuild = true;
		updateTable();
	}

	@Override
	public void beforeQuery()
	{
	}

	public void registerOutput()
	{
		getInput().addAction(this);
	}

	public JPanel getOrCreatePanel()
	{
		if(panel == null)
		{
			panel = new JPanel(new BorderLayout());

			model = new CompetitionModel(getProject());

			table = new CompetitionTable(model, this);

			// One width manager is shared by the mouse listener and the header resize listener.
			widthManager = new ColumnWidthManager(table);

			table.AddMouseListener(new TableMouseListener(table, widthManager));
			table.AddHeaderResizeListener(new SizeSaveListener(widthManager));

			summaryTable = new CompetitionSummaryTable();

			panel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
			panel.add(summaryTable, BorderLayout.SOUTH);
		}

		return panel;
	}

	public JPanel getPanelIfCreated()
	{
		return panel;
	}

	private void updateTable()
	{
		// Returns until the panel has been built and reloadData has loaded both maps.
		if(model == null || queryMap == null || seMap == null)
			return;

		model.SetKeysOnHeaders(queryMode);
		model.SetSelectedQueries(selectedQueries);
		model.SetSelectedSEID(selectedSEId);

		// A refill happens only after an orientation change or a reload or filter request;
		// otherwise the existing contents are only sorted again.
		if(lastQueryMode != queryMode || needsRebuild)
		{
			needsRebuild = false;
			lastQueryMode = queryMode;

			QueryCategory category = ((CompetitionTableView) viewPanel).getCategory();

			// The storage fills both the model and the summary table in one pass, using both value
			// maps, the category and the filter.
			getProject().GetStorage().fillCompetitionTable(model, queryMap, seMap, valueMap, previousValueMap, category,
					filterMode, filterText, filter, summaryTable);
		}

		model.Sort();

		updateColumnLayout(model.getColumnCount());
	}

	/**
	 * Returns the live model and summary table in a new array; the objects themselves are not
	 * copied.
	 */
	public Object saveState()
	{
		return new Object[] { model, summaryTable };
	}

	/**
	 * Copies the model's sort into the fields of the current orientation, so it must run before
	 * setQueryMode switches modes, or the sort lands in the other orientation's fields.
	 */
	public void saveSortingFromModel()
	{
		if(queryMode)
		{
			queryModeSortColumn = model.GetSortingColumn();
			queryModeSortOrder = model.GetSortingOrder();
		}
		else
		{
			seModeSortColumn = model.GetSortingColumn();
			seModeSortOrder = model.GetSortingOrder();
		}
	}

	private void updateColumnLayout(final int columnCount)
	{
		// Runs directly on the event thread; from any other thread the layout is posted there,
		// since it changes Swing components.
		if (EventQueue.isDispatchThread())
		{
			applyColumnLayout(columnCount);
		}
		else
		{
			SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							applyColumnLayout(columnCount);
						}
					}
			);
		}
	}

	private void applyColumnLayout(int columnCount)
	{
		CustomScrollPane scrollPane = (CustomScrollPane) table.GetScroll();
		// For example, 6 columns turn auto-resize off with an always-visible scroll bar, while 5
		// or fewer resize the following columns and show the bar only when needed.
		if (columnCount > CompetitionTablePanel.COLUMN_THRESHOLD)
		{
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		}
		else
		{
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}

		scrollPane.repaint();

		// Horizontal grid lines are hidden when alternate row colors are enabled.
		if (!ReportPreferencesPanel.isUseAlternateColor())
		{
			table.setShowHorizontalLines(true);
		}
		else
		{
			table.setShowHorizontalLines(false);
		}

		table.setModel(model);
		// Stored widths are reapplied after the model is set on the table.
		widthManager.restoreWidth();
	}
	public void setQueryMode(boolean queryMode)
	{
		// Does nothing when the mode is unchanged.
		if(this.queryMode != queryMode)
		{
			// Keeping the old mode here makes it differ from the new one, so updateTable refills
			// the model; the new orientation's sort is applied before that.
			lastQueryMode = this.queryMode;
			this.queryMode = queryMode;

			applySortingToModel();

			updateTable();
		}
	}

	private Project getProject()
	{
		return (Project) ((CompetitionReport) getInput()).getProject();
	}

	public boolean isQueryMode()
	{
		return queryMode;
	}
}
