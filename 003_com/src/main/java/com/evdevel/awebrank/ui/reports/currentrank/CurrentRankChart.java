package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlNormalizer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * This class extends AWRChart and implements the chart for current ranks.
 */
public class CurrentRankChart extends AWRChart
{
	private SimpleSEKeywordURLResultSet resultSet2;
	/**
	 * Key for value range start index persistence
	 */
	public static final String VALUE_RANGE_START_KEY = "CurrentRankChart.ValueRangeStart";
	/**
	 * Key for value range end index persistence
	 */
	public static final String VALUE_RANGE_END_KEY = "CurrentRankChart.ValueRangeEnd";
	/**
	 * Key for time range start index persistence
	 */
	public static final String TIME_RANGE_START_KEY = "CurrentRankChart.TimeRangeStart";
	/**
	 * Key for time range end index persistence
	 */
	public static final String TIME_RANGE_END_KEY = "CurrentRankChart.TimeRangeEnd";
	/**
	 * Key for time range custom start date persistence
	 */
	public static final String TIME_RANGE_CUSTOM_START_KEY = "CurrentRankChart.TimeRangeCustomStart";
	/**
	 * Key for time range custom end date persistence
	 */
	public static final String TIME_RANGE_CUSTOM_END_KEY = "CurrentRankChart.TimeRangeCustomEnd";
	/**
	 * Key for last selected value range index persistence
	 */
	public static final String LAST_SELECTED_VALUE_RANGE_INDEX_KEY = "CurrentRankChart.LastSelectedValueRangeIndex";
	/**
	 * Set of filtered pages.
	 */	
	private HashSet pageFilter;

	/**
	 * Project reference
	 */
	private Project project;
	
	public CurrentRankChart(Project project, InterfaceContext i, boolean dropDowns)
	{
		super(i, dropDowns, "cr.pos", true, true, null);
		this.project = project;
	}

	public CurrentRankChart(Project project, int selectedURLID, int selectedSEID, ArrayList urlFilter,
			int startJulian, int endJulian, int lastChartUpdate, int refreshRate, boolean longTermReport, 
			DatabaseAccess db)
	{
		super(null, false, "cr.pos", true, longTermReport, db);
		this.project = project;
				
		if (urlFilter != null)
			pageFilter = new HashSet(urlFilter);
		
		buildPanel(false);
			
		// An open-ended range with a start date runs up to today.
		if (endJulian == 0 && startJulian != 0)
			endJulian = (new JulianDay()).GetJulianDay();
		loadRange(startJulian, endJulian, selectedURLID, selectedSEID, lastChartUpdate, refreshRate);
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#loadRange(int, int, int, int, long, long)
	 */
	public void loadRange(int startJulian, int endJulian, int selectedURLID, int selectedSEID, 
		long lastChartUpdate, long refreshRate)
	{
		//no URL or search engine selected, the keyword set is cleared
		if (selectedURLID == -1 || selectedSEID == -1)
		{
			// Clearing resultSet2 makes buildSeries return early, so the chart is not rebuilt; the
			// old result set is only cleaned up.
			if (resultSet != null)
				resultSet.CleanupAll();
			resultSet2 = null;
		}
		else
		{
			// The view passes the search engine id as selectedURLID and the keyword id as selectedSEID
			// (see CurrentRankChartView.loadRange); every ranked URL of that pair is charted.
			SimpleSEKeywordURLResultSet ssk = getProject().GetStorage().getSimpleSEKeywordURLs(
					java.util.Collections.singletonList(Integer.valueOf(selectedURLID)),
					java.util.Collections.singletonList(Integer.valueOf(selectedSEID)), null, getDataSource());			
			resultSet2 = ssk;
			resultSet = getProject().GetRankChartData(getDataSource(), startJulian, endJulian, ssk.GetKeys());
		}
		// Nothing is loaded yet, so the stored range and the chart are left unchanged.
		if (resultSet == null)
			return;
				
		this.startJulian = startJulian;
		this.endJulian = endJulian;
		
		buildSeries();
		// With a legend the refresh is deferred; otherwise it runs now, subject to the update time
		// and refresh rate.
		if(hasLegend())
			refreshLater();
		else
			refreshChart(lastChartUpdate, refreshRate);	
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#isHighlighted(java.lang.String)
	 */
	protected boolean isHighlighted(String s)
	{
		return false;
	}
	
	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#applyNotes(java.util.ArrayList)
	 */
	protected void applyNotes(ArrayList notes)
	{
		setNotes(notes);
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#reload()
	 */
	public void reload() 
	{
	}
	
	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getValueRangeMaxCustomKey()
	 */
	public String getValueRangeMaxCustomKey()
	{
		return "CurrentRankChart.ValueRangeMaxCustom";
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getValueRangeMinCustomKey()
	 */
	public String getValueRangeMinCustomKey()
	{
		return "CurrentRankChart.ValueRangeMinCustom";
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getValueRangeStartKey()
	 */
	public String getValueRangeStartKey()
	{
		return VALUE_RANGE_START_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getValueRangeEndKey()
	 */
	public String getValueRangeEndKey()
	{
		return VALUE_RANGE_END_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getTimeRangeStartKey()
	 */
	public String getTimeRangeStartKey()
	{
		return TIME_RANGE_START_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getTimeRangeEndKey()
	 */
	public String getTimeRangeEndKey()
	{
		return TIME_RANGE_END_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getTimeRangeCustomStartKey()
	 */
	public String getTimeRangeCustomStartKey()
	{
		return TIME_RANGE_CUSTOM_START_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getTimeRangeCustomEndKey()
	 */
	public String getTimeRangeCustomEndKey()
	{
		return TIME_RANGE_CUSTOM_END_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getLastSelectedIndexKey()
	 */
	public String getLastSelectedIndexKey()
	{
		return "CurrentRankChart.LastSelectedIndex";
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getLastSelectedValueRangeIndexKey()
	 */
	public String getLastSelectedValueRangeIndexKey()
	{
		return LAST_SELECTED_VALUE_RANGE_INDEX_KEY;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getRankCount()
	 */
	public int getRankCount()
	{
		// Returns the selected index as the rank count.
		return selectedIndex;
	}

	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#setUpdating(boolean)
	 */
	public void setUpdating(boolean order)
	{
		// Does nothing until buildSeries has produced a series map.
		if (getSeriesMap() == null)
			return;

		int limit = Application.GetStorage().getInt("kAlphaChannelPercent", 20);
		this.setSeriesLimit(limit);

		int addedSeries = 0;
		try
		{
			if (isActive())
			{
				// Continuous mode holds one TimeSeries per name; otherwise each map value is a
				// list of segments, added one by one.
				addSeriesFromCollection(getSeriesMap().values(), true, addedSeries);
			} else
				for (Iterator i = getSeriesMap().values().iterator(); i.hasNext(); )
					addedSeries = addSeries(i.next(), addedSeries, false);
		} catch (ConcurrentModificationException e)
		{
			Application.log(Level.INFO, LocalizedStrings.getString(Application.getResourceBundle(), "unknown.exception") + e);
		}

		if (order)
			sortRanks();
	}
	
	/**
	 * Sorts the series keys and fills the legend with them.
	 */
	private void sortRanks()
	{
		// sort ranks
		ArrayList sortedKeys;
		if (getSeriesKeys() == null)
			sortedKeys = new ArrayList();
		else
			sortedKeys = new ArrayList(getSeriesKeys());
		Collections.sort(sortedKeys);
		populateLegend(sortedKeys);
	}

	/**
	 * @see com.evdevel.charts.ChartStyleProvider#isSeriesEnabled(java.lang.String)
	 */
	public boolean isSeriesEnabled(String key)
	{
		return false;
	}

	/**
	 * @see com.evdevel.charts.ChartStyleProvider#isSeriesSelected(org.jfree.data.time.TimeSeries, java.lang.String)
	 */
	public boolean isSeriesSelected(TimeSeries timeSeries, String key)
	{
		return false;
	}

	/**
	 * Styles are cached per series key. Series sharing a colour get different stroke bases by
	 * order of first request, wrapping after ten: the eleventh key with the same colour reuses
	 * base 0.
	 */
	public com.evdevel.charts.SeriesStyle getSeriesStyle(TimeSeries timeSeries)
	{
		// An empty series gets no style and nothing is cached for it.
		if (timeSeries.getItemCount() == 0)
			return null;
		
		String key = timeSeries.getKey().toString();
		com.evdevel.charts.SeriesStyle stroke = getStyle(key);
		if (stroke != null)
			return stroke;
		
		Color color = ((ChartTimeSeries)timeSeries).GetColor();
		ArrayList seriesKeys = getSeriesByColor(color);
		if (seriesKeys == null)
		{
			seriesKeys = new ArrayList();
			seriesKeys.add(key);
			putSeriesByColor(color, seriesKeys);
		}
		else if (!seriesKeys.contains(key))
			seriesKeys.add(key);
		
		int base = seriesKeys.indexOf(key)%10;
		stroke = new com.evdevel.charts.SeriesStyle(base, color, null);
		putStyle(key, stroke);
		return stroke;
	}

	/**
	 * Builds chart series from dataSource
	 */
	protected void buildSeries()
	{
		if ((resultSet == null) || (resultSet2 == null))
			return; // No data to build series with			

		// The julian-day keys are strings, so this sort is lexicographic; it matches numeric order
		// only while every key has the same number of digits, and the gap and last-day logic below
		// rely on that order.
		Vector v = new Vector(resultSet.GetKeys());
		HashMap seriesMap = new HashMap();
		JulianDay dayJulian;

		// Filtering data members.
		HashSet validURLIds = null;
		HashSet invalidURLIds = null;
		String firstURL = null;
		
		if (pageFilter != null)
		{
			validURLIds = new HashSet();
			invalidURLIds = new HashSet();
		}

		Collections.sort(v);
		
		this.setActive(Application.GetStorage().getBoolean("ContinousGraphs", false));
		this.extraFlag = Application.GetStorage().getBoolean("ShowBestInGraphs", false);
		
		// Build the URLIDs set
		int lastJulian = -1;
		// First pass only collects the URL ids referenced in the range, so all URLs can be fetched
		// in one GetURLs call and reused for colour and display lookups in the second pass.
		IntHashSet URLIDs = new IntHashSet();
		for (int i = 0; i < v.size(); i++)
		{
			String julianStr = (String) v.get(i);
			dayJulian = new JulianDay(Integer.parseInt(julianStr));
			if (i == v.size() - 1)
				lastJulian = dayJulian.GetJulianDay();

			Collection c = resultSet.GetSecondaryKeys(julianStr);
			for (Iterator it = c.iterator(); it.hasNext(); )
			{
				String currentId =(String) it.next();
				
				int id = -1;
				try
				{
					id = Integer.parseInt(currentId);
				}
				catch (NumberFormatException e)
				{
				}
				
				if (id == -1)
					continue;
					
				ProjectStorage.SEKeywordURL sku = (ProjectStorage.SEKeywordURL) resultSet2.GetValue(id);
				if (sku == null)
					continue;
				int URLID = sku.mURLID;
				URLIDs.add(URLID);
			}
		}
		IntHashSetResultSet urlurls = getProject().GetStorage().getProjectURLsForMatchedURL(URLIDs, getDataSource()); 

		HashSet visitedStringIDs = null;
		IntHashSet daysSet = null;

		// iterate on reportJulians, retrieve values, update charts
		for (int index = 0; index < v.size(); index++)
		{			
			String julianStr = (String) v.get(index);
			int currentJulianInt = Integer.parseInt(julianStr);
			
			// Non-continuous mode: track the series seen on this day and gaps between days.
			HashSet currentVisitedStringIDs = null;
			boolean hasInterval = false;
			// In non-continuous mode a series is split into segments, so a line is not drawn
			// across days where this entry had no rank.
			if (!active)
			{
				int previousJulian = -1;
				if(index > 0)
				{
					String previousJulianStr = (String) v.get(index - 1);
					previousJulian = Integer.parseInt(previousJulianStr);
				}
				if (daysSet == null)
					daysSet = getProject().GetAllDaysSet(getDataSource());
				// hasInterval is true when another project day lies between the previous and
				// current key, which forces a new segment even for a series seen on the previous
				// day.
				hasInterval = hasKeyInRange(currentJulianInt, previousJulian, daysSet);
				currentVisitedStringIDs = new HashSet();
			}
			
			dayJulian = new JulianDay(currentJulianInt);
			if (index == v.size() - 1)
				lastJulian = dayJulian.GetJulianDay();

			// We need all of the SEKeywordURL objects that are associated to the current
			// interesting day.
			Collection c = resultSet.GetSecondaryKeys(julianStr);
			for (Iterator it = c.iterator(); it.hasNext(); )
			{
				String currentId =(String) it.next();
				
				int id = -1;
				try
				{
					id = Integer.parseInt(currentId);
				}
				catch (NumberFormatException e)
				{
				}
				
				if (id == -1)
					continue;
					
				ProjectStorage.SEKeywordURL sku = (ProjectStorage.SEKeywordURL) resultSet2.GetValue(id);
				if (sku == null)
					continue;

				// First of all, the current series validity must be established,
				// by checking if the sku matches the selected page filter.
				int URLID = sku.mURLID;
				// Filter results are cached per URL id in validURLIds or invalidURLIds, so
				// matchesPageFilter, which queries storage, runs at most once per URL.
				if (pageFilter != null)
				{	
					boolean isInvalidId = false;
					Integer currentURLID = URLID;
					boolean validAsURL = validURLIds.contains(currentURLID);					
					boolean invalidAsURL = invalidURLIds.contains(currentURLID);
					
					if (!validAsURL && !invalidAsURL)
					{
						// The current URLID was not added as valid nor invalid,
						// so we now perform the check.
						if (!matchesPageFilter(currentURLID, getDataSource()))
						{
							// The current keyword does not match the filter, so
							// we can continue with the other URLID::SEKeyword set.
							isInvalidId = true;
							invalidURLIds.add(currentURLID);
						}
						else 
							validURLIds.add(currentURLID);
					}
					else if (invalidAsURL)
						isInvalidId = true;
					
					if (isInvalidId)
						continue;
				}
				
				String urlTxt = getProject().GetURLText(URLID, getDataSource());
				if (urlTxt == null)
					continue;
					
				String tmpUrl = urlTxt;
				FoundURL url = getFoundURL(tmpUrl,getDataSource());
				if (url != null)
				{
					tmpUrl = url.GetURL();
					url.GetID();
				}
				
				Color clr = getProject().GetURLColor(urlTxt, urlurls, getDataSource());
				if (clr == null)
					continue;
					
				String urlDisplay = getProject().GetURLDisplayString(tmpUrl, urlurls, getDataSource());

				if (urlDisplay == null)
					continue;

				String displayString = UrlNormalizer.normalize(urlDisplay);
				// The value stored under (day, entry id) is a zero-based position; a missing or
				// negative value means the entry is skipped for that day.
				String key = (String) resultSet.GetValue(julianStr, currentId);
				if (key == null)
					continue;
					
				if (extraFlag)
					displayString = UrlNormalizer.simplify(displayString);
				int pos = Integer.parseInt(key);
				if (pos < 0)
					continue;
				
			
				if (active)
				{
					TimeSeries series = (TimeSeries) seriesMap.get(displayString);
					if (series == null)
					{
						series = new ChartTimeSeries(displayString, clr, isHighlighted(urlDisplay));
						seriesMap.put(displayString, series);
						if (firstURL == null)
							firstURL = tmpUrl;
					}
					try
					{
						// Positions are shown one-based, so a stored 0 is plotted as rank 1.
						int navPos = pos + 1;
						Day day = new Day(dayJulian.GetGregorianDate());
						TimeSeriesDataItem dataItem = series.getDataItem(day);
						if (dataItem != null)
						{
							// When several entries map to the same display string on one day, the
							// smallest rank wins; for example an existing 7 is replaced by 3,
							// while a later 9 is ignored.
							if (dataItem.getValue().intValue() > navPos)
								series.addOrUpdate(day, navPos);
						}
						else series.add(day, navPos);
					} catch (SeriesException e)
					{
						// Duplicate dates are not allowed in TimeSeries.
					}
				}
				else
				{
					double dpos = 1 + pos;
					ArrayList arr = (ArrayList) seriesMap.get(displayString);
					if(arr == null)
					{
						arr = new ArrayList();
						seriesMap.put(displayString, arr);
						if (firstURL == null)
							firstURL = tmpUrl;
					}
					
					TimeSeries series;
					
					//  Get the correct series.
					series = getOrCreateSeries(arr, displayString, urlDisplay, clr);
					
					boolean visited = false;
					if (visitedStringIDs == null)
						visited = false;
					else
						visited = visitedStringIDs.contains(displayString);
					
					// A new segment starts after a gap, or when the name was not seen on the
					// previous day, unless it was already seen earlier today; an empty series is
					// reused instead of leaving an empty segment.
					if((hasInterval || !visited) && !currentVisitedStringIDs.contains(displayString))
					{
						if (series.getItemCount() > 0)
						{
							series = new ChartTimeSeries(displayString, clr, isHighlighted(urlDisplay));
							arr.add(series);
						}
					}
					// Recorded for every point so that a second entry with the same name on the
					// same day stays in the current segment.
					currentVisitedStringIDs.add(displayString);

					try
					{
						Day day = new Day(dayJulian.GetGregorianDate());
						// With ShowBestInGraphs only the best rank per day is kept; without it the
						// second add for a day throws and is dropped, so the first value read
						// wins.
						if (extraFlag)
						{
							TimeSeriesDataItem dataItem = series.getDataItem(day);
							if (dataItem != null)
							{
								if (dataItem.getValue().intValue() > dpos)
									series.addOrUpdate(day, dpos);
							}
							else series.add(day, dpos);
						}
						else series.add(day, dpos);
					} catch (SeriesException e1){}
				}
			}
			// Only the previous day's names are carried over, so a name missing for one day starts
			// a new segment the next time it appears.
			if (!active)
				visitedStringIDs = currentVisitedStringIDs;
		}
		
		// Black and a null key are used when no series was created, for example when every entry
		// was filtered out.
		Color color = Color.BLACK;
		String firstKey = null;
		if (firstURL != null)
		{
			color = getProject().GetURLColor(firstURL, urlurls, getDataSource());
			String firstURLDisplay = getProject().GetURLDisplayString(firstURL, urlurls, getDataSource());
			firstKey = UrlNormalizer.normalize(firstURLDisplay);	
		}
		
		this.addSeriesToMap(seriesMap, startJulian, endJulian, firstKey, color, isHighlighted(firstKey), lastJulian);
		setSeriesMap(seriesMap);
	}

	/**
	 * Checks for a match between a given url id and the selected page.
	 * 
	 * @param currentId A URL ID as an object type.
	 * @param dataSource The data source used to look up the URL's pages.
	 * @return True if match found, false otherwise.
	 */
	private boolean matchesPageFilter(Integer currentId, DatabaseAccess dataSource)
	{		
		// A URL matches when any of its pages is in pageFilter; a URL with no pages never matches.
		IntHashSet urlIds = getProject().GetStorage().getMatchedURLIds(currentId, dataSource);
		
		if (urlIds == null || urlIds.size() == 0)
			return false;
			
		int[] ids = urlIds.getKeys();
		for (int i = 0; i <ids.length; i++)
		{
			DomainPage dp = getProject().GetStorage().getDomainPages(getDataSource()).GetPageForId(ids[i]);
			if (pageFilter.contains(dp))
				return true;
		}
		return false;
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
	public AbstractResultSet getResultSet()
	{
		return null;
	}

	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public String getLogName()
	{
		return null;
	}

	@Override
	public void beforeQuery()
	{	
	}

	@Override
	public int getDateRangeMode()
	{
		return 0;		
	}
	
	@Override
	public int getQueryTarget()
	{
		return 0;
	}
	
	@Override
	public void showResults()
	{
	}

	
	/**
	 * @see com.evdevel.awebrank.ui.reports.AWRChart#getProject()
	 */
	@Override
	public Project getProject()
	{
		// Charts built without a project follow the project currently selected in the interface
		// context.
		if (project == null)
			return (Project)getInput().getProject();
		else return project;
	}
	private TimeSeries getOrCreateSeries(ArrayList arr, String displayName,
			String displayString, Color clr)
	{
		// The last segment in the list is the current one; an empty list gets its first segment
		// here.
		int pos = arr.size() - 1;
		TimeSeries series = null;

		if (pos < 0)
		{
			series = new ChartTimeSeries(displayName, clr, isHighlighted(displayString));
			arr.add(series);
		}
		else
		{
			series = (TimeSeries) arr.get(pos);
		}
		return series;
	}		
}
