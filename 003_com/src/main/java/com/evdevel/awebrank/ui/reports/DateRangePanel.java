package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.data.DateEntry;
import com.evdevel.data.InputValues;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.DateComparePanel;
import com.evdevel.util.JulianDay;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The date header of a report view: the date to show and the date to compare it to, chosen among
 * the days the project holds rank data for (top-sites days for the top sites report). It listens
 * to the report's input panel (websites, keywords or search engines), keeps the last input
 * selection for the output panels, and has the report reload it (dates first, then the output
 * panels listening to its date changes).
 */
public class DateRangePanel extends DateComparePanel
{
	/** Report kinds the panel serves, as the views pass them. */
	public static final int TYPE_TOP_SITES = 5;

	private TreeSelectionInputPanel inputPanel;
	/** The view (or report) the panel is the date header of. */
	private Object host;
	private int reportType;
	private InputValues inputValues;
	private boolean needsRefresh = true;
	private boolean useSeidSelection;

	public DateRangePanel(AbstractSettingsPanel report, TreeSelectionInputPanel inputPanel, AbstractViewPanel view, int reportType)
	{
		super(report);
		this.inputPanel = inputPanel;
		this.host = view;
		this.reportType = reportType;
	}

	/**
	 * With an output panel as host, refresh always queues the load, because only a view host can
	 * be inactive.
	 */
	public DateRangePanel(AbstractSettingsPanel report, TreeSelectionInputPanel inputPanel, CompletableOutputPanel outputPanel, int reportType)
	{
		super(report);
		this.inputPanel = inputPanel;
		this.host = outputPanel;
		this.reportType = reportType;
	}

	/**
	 * Makes the given view (or report) the one the panel belongs to: a refresh while that view is
	 * not active only marks it for refresh.
	 */
	public void setInputPanel(Object host)
	{
		this.host = host;
	}

	/**
	 * In search engine group mode the report shows every engine of the selection, not only the
	 * first one.
	 */
	public void setUseSeidSelection(boolean useSeidSelection)
	{
		this.useSeidSelection = useSeidSelection;
	}


	/**
	 * The input selection last received from the report's input panel (null before any).
	 */
	public InputValues getInputValues()
	{
		// Until an input event arrives, the selection is read from the input panel on every call
		// and not kept.
		if (inputValues == null && inputPanel != null)
			return getInputFor(inputPanel);
		return inputValues;
	}

	@Override
	public void inputChanged(InputChangedEvent event)
	{
		// The selection is kept before the base class handles the event, so anything that handling
		// triggers already sees it through getInputValues.
		inputValues = event.GetInput();
		super.inputChanged(event);
	}

	/**
	 * The dates are loaded again on the next refresh of the report.
	 */
	public void markNeedsRefresh()
	{
		needsRefresh = true;
	}

	/**
	 * True once the dates are loaded and no reload is pending.
	 */
	public boolean isCompleted()
	{
		// needsRefresh starts true, so the panel is not complete until showResults has run at
		// least once.
		return isLoaded() && !needsRefresh;
	}

	public boolean isReady()
	{
		return isCompleted();
	}

	/**
	 * The user asked for the report: it is loaded.
	 */
	public void commit()
	{
		refresh();
	}

	/**
	 * Has the report load the panel (its dates, then the panels listening to it); a view that is
	 * not active only gets a refresh request.
	 */
	public void refresh()
	{
		AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Refresh called");
		// An inactive view only gets a mark and a refresh request. Nothing is queried while it is
		// hidden.
		if (host instanceof AbstractViewPanel && !((AbstractViewPanel) host).isActive())
		{
			markNeedsRefresh();
			((AbstractViewPanel) host).requestRefresh();
			return;
		}
		// The report runs the queued actions. This panel is the only action queued, and its
		// showResults fills the dates.
		Vector actions = new Vector();
		actions.add(this);
		getOwner().addActions(actions);
	}

	@Override
	public void beforeQuery()
	{
	}

	/**
	 * Loads the days of the project into the date combos; the date change then reaches the output
	 * panels.
	 */
	@Override
	public void showResults()
	{
		// The days are read through this panel's own connection: the refresh running it holds the
		// project lock, which a read through the project would wait for.
		Project project = (Project) getOwner().getProject();
		Vector dates;
		if (reportType == TYPE_TOP_SITES)
		{
			dates = new Vector();
			ResultSet days = new ResultSet();
			try
			{
				// A failed query is logged and leaves the day list empty. The combos then get no
				// dates and the refresh still completes.
				queryInto(SqlStatements.selectTopSitesDates(), days);
			}
			catch (SQLite.Exception e)
			{
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
			}
			for (Iterator it = days.GetRows().iterator(); it.hasNext();)
				dates.add(new DateEntry(Integer.parseInt(((String[]) it.next())[0]), true));
		}
		else
		{
			dates = project.GetAllDays(this);
		}
		// This is cleared before setDates, so listeners reached by the date change already see the
		// panel as complete.
		needsRefresh = false;
		setDates(dates);
	}

	@Override
	public JulianDay getStartDay()
	{
		// The start is the date shown and the end the date compared to.
		return selectedDate.getJulianDay();
	}

	@Override
	public JulianDay getEndDay()
	{
		return compareDate.getJulianDay();
	}

	/**
	 * True when the input values name a selection (websites, keywords or engines); the input lists
	 * hand their selections on as SpecialItemType values.
	 */
	private static boolean isSelection(InputValues values)
	{
		// Null values or values without keys count as no selection, and no report reloads.
		return values != null && !values.getKeys().isEmpty();
	}

	/**
	 * Whether a new input selection makes the keyword rank report load its data again.
	 */
	public static boolean matchesKeyword(InputValues values)
	{
		return isSelection(values);
	}

	/**
	 * Whether a new input selection makes the search engine rank report load its data again.
	 */
	public static boolean matchesSerank(InputValues values)
	{
		return isSelection(values);
	}

	/**
	 * Whether a new input selection makes the given current rank report load its data again: only
	 * while the report is shown.
	 */
	public static boolean matchesCurrentRank(AbstractSettingsPanel report, InputValues values)
	{
		// An inactive or missing report never reloads, whatever the selection.
		return report != null && report.isActive() && isSelection(values);
	}

	/**
	 * Whether a new input selection makes the given visibility report load its data again: only
	 * while the report is shown.
	 */
	public static boolean matchesVisibility(AbstractSettingsPanel report, InputValues values)
	{
		return report != null && report.isActive() && isSelection(values);
	}
}
