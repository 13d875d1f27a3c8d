package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.awebrank.ui.reports.ChartTimeSeries;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlNormalizer;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * Chart showing the rank of the project's keywords over time.
 */
public class KeywordRankChart extends AWRChart
{
   //---------------------------------------------------------------------- //
   // PRIVATE INSTANCE DATA MEMBERS
   //---------------------------------------------------------------------- //

   private SimpleSEKeywordURLResultSet keywordUrlResults;
   private Project project;
   protected HashSet queryFilter;

   //------------------------------------------------------------------------//

   //---------------------------------------------------------------------- //
   // CONSTANT DEFINITIONS
   //---------------------------------------------------------------------- //

   // keys used for saving the last used range for this class
   public static final String VALUE_RANGE_START_KEY     = "KeywordRankChart.ValueRangeStart"; //NOI18N
   public static final String VALUE_RANGE_END_KEY       = "KeywordRankChart.ValueRangeEnd"; //NOI18N
   public static final String VALUE_RANGE_MIN_CUSTOM_KEY= "KeywordRankChart.ValueRangeMinCustom"; //NOI18N
   public static final String VALUE_RANGE_MAX_CUSTOM_KEY= "KeywordRankChart.ValueRangeMaxCustom"; //NOI18N
   public static final String TIME_RANGE_START_KEY      = "KeywordRankChart.TimeRangeStart"; //NOI18N
   public static final String TIME_RANGE_END_KEY        = "KeywordRankChart.TimeRangeEnd"; //NOI18N
   public static final String TIME_RANGE_CUSTOM_START_KEY = "KeywordRankChart.TimeRangeCustomStart"; //NOI18N
   public static final String TIME_RANGE_CUSTOM_END_KEY   = "KeywordRankChart.TimeRangeCustomEnd"; //NOI18N
   public static final String LAST_SELECTED_VALUE_RANGE_INDEX_KEY = "KeywordRankChart.LastSelectedValueRangeIndex"; //NOI18N

   //------------------------------------------------------------------------//


   //---------------------------------------------------------------------- //
   // CONSTRUCTORS
   //---------------------------------------------------------------------- //
   public KeywordRankChart (InterfaceContext context, boolean disabled, String orderField, boolean hasLegend)
   {
      super (context, disabled, orderField, hasLegend, true, null);
   }

   /**
    * Constructor
    *
    * @param startDate
    * @param endDate
    */
   public KeywordRankChart (Project project, int searchEngineID, int timeSpan, ArrayList filteredQueries,
                            int startDate, int endDate, int valmax, int bestDisp,
                            boolean disabled, DatabaseAccess dataSource)
   {
      super (null, false, "cr.pos", true, disabled, dataSource); //NOI18N

      this.project = project;

      if (filteredQueries != null)
      {
         queryFilter = new HashSet(filteredQueries);
      }
      setActive(false);

      // An open-ended range, with a start but no end, runs up to today; when both are zero they
      // pass through unchanged.
      if ((endDate == 0) && (startDate != 0))
      {   // use the current date as the end date
         JulianDay endDay = new JulianDay();
         endDate = endDay.GetJulianDay();
      }

      // construct the chart
      initRange (startDate, endDate, searchEngineID, timeSpan, valmax, bestDisp);
   }
   
   public KeywordRankChart (Project project, int searchEngineID, AbstractList chronos, int startDate,
         int endDate, int valmax, int bestDisp, boolean disabled, DatabaseAccess dataSource)
   {
      super (null, false, "cr.pos", true, disabled, dataSource); //NOI18N

      this.project = project;

      setActive(false);

      // construct the chart
      loadRankData (startDate, endDate, searchEngineID, chronos, valmax, bestDisp);
   }

   //------------------------------------------------------------------------//

   private void initRange (int start, int end, int searchEngineID, int timeSpan,
                           int vtmax, int exactDisp)
   {
      startJulian  = start;   // initialize the start day
      endJulian = end;          // initialize the end day

      // A single time span is wrapped as a one-item list so both constructors share loadRankData.
      ArrayList period = new ArrayList ();
      period.add (Integer.valueOf(timeSpan));

      loadRankData (start, end, searchEngineID, (AbstractList) period, vtmax, exactDisp);
   }
   
   protected void loadRankData (int start, int end, int searchEngineID,
         AbstractList chronos, long vtmax, long exactDisp)
   {
      startJulian  = start;   // initialize the start day
      endJulian = end;          // initialize the end day

      // With no search engine (-1) or no periods, earlier results are released and nothing is
      // loaded.
      if ((searchEngineID != -1) && (chronos != null) && (chronos.size() != 0))
      {
         keywordUrlResults = getProject ().GetStorage ().
               getCombinedIDs (-1, searchEngineID, chronos, getDataSource ());

         resultSet = getProject ().GetRankChartData (getDataSource (), start, end,
                                                     keywordUrlResults.GetKeys ());
      } else {
         if (resultSet != null)
         {
            resultSet.CleanupAll ();
         }
         resultSet = null;
         keywordUrlResults = null;
      }

      // if there is no data, then just return
      if (resultSet == null) {
         return;
      }
      
      // build the chart by traversing the data set
      buildSeries ();

      // With a legend the redraw is deferred; otherwise it happens now with the given value
      // limits.
      if (hasLegend ())
      {
         refreshLater ();
      } else {
         // no legend, just redisplay the graph
         refreshChart (vtmax, exactDisp);
      }
   }

   //------------------------------------------------------------------------//

   /**
    * Sets the queries shown as the notes of the chart.
    *
    * @param noteList The list of queries to be displayed as the notes
    */
   protected void setQueries (ArrayList noteList)
   {
      setNotes (noteList);
   }

   //------------------------------------------------------------------------//

   //---------------------------------------------------------------------- //
   // ACCESS METHODS RELATED TO THIS CHART
   //---------------------------------------------------------------------- //

   public String getValueRangeMaxCustomKey () {
      return VALUE_RANGE_MAX_CUSTOM_KEY;
   }

   public String getValueRangeMinCustomKey () {
      return VALUE_RANGE_MIN_CUSTOM_KEY;
   }
   public String getValueRangeStartKey () {
      return VALUE_RANGE_START_KEY;
   }
   public String getValueRangeEndKey () {
      return VALUE_RANGE_END_KEY;
   }
   public String getTimeRangeStartKey () {
      return TIME_RANGE_START_KEY;
   }
   public String getTimeRangeEndKey () {
      return TIME_RANGE_END_KEY;
   }
   public String getTimeRangeCustomStartKey () {
      return TIME_RANGE_CUSTOM_START_KEY;
   }
   public String getTimeRangeCustomEndKey () {
      return TIME_RANGE_CUSTOM_END_KEY;
   }
   public String getLastSelectedIndexKey () {
      return "KeywordRankChart.LastSelectedIndex"; //NOI18N
   }
   public String getLastSelectedValueRangeIndexKey () {
      return LAST_SELECTED_VALUE_RANGE_INDEX_KEY;
   }

   public int getChartStyle ()
   {
      return selectedIndex;
   }

   //------------------------------------------------------------------------//

   public void onReset ()
   {
   }

   public void setUpdating (boolean updating)
   {
      int counter = 0;
      Collection values = null;

      // if the series map is null, just return
      if (getSeriesMap() == null)
      {
         return;
      }

      // reload the alpha channel percent
      seriesLimit = Application.GetStorage().getInt ("kAlphaChannelPercent", 20);

      try
      {
         // continuous chart
         if (active)
         {
            values = getSeriesMap().values();
            Iterator it = values.iterator();

            while (it.hasNext())
            {
               Object seriesMapElem = it.next();
               counter = addSeries (seriesMapElem, counter, true);
            }
         } else { // non-continuous chart
            values = getSeriesMap().values();
            Iterator it = values.iterator();

            while (it.hasNext())
            {
               Object seriesMapElem = it.next();
               counter = addSeries (seriesMapElem, counter, false);
            }
         }
      } catch (ConcurrentModificationException ccme) {
         AbstractApplication.log (Level.INFO, LocalizedStrings.getString (bundle, "unknown.exception") + ccme); //$NON-NLS-1$
      }

      // refresh the order of the series in the legend
      if (updating)
      {
         updateLegendOrder ();
      }
   }

   //---------------------------------------------------------------------- //
   // IMPLEMENTATION of AWRChart
   //---------------------------------------------------------------------- //

   public boolean isSeriesEnabled (String seriesKey)
   {
      return false;
   }

   public boolean isSeriesSelected (TimeSeries set, String name)
   {
      return false;
   }

   protected boolean isIndexSelected (int index)
   {
      return false;
   }

   /**
    * Return ths SeriesStyle of the series
    * @param set
    * @return The SeriesStyle of the series
    */
   public SeriesStyle getSeriesStyle (TimeSeries set)
   {
      // Empty series get no style and no entry in the colour groups.
      if (set.getItemCount() == 0) {
         return null;
      }
      String seriesKey   = set.getKey().toString(); // associate this series with its key
      SeriesStyle style = getStyle (seriesKey);
      if (style != null) {
         return style;
      }
      Color color = ((ChartTimeSeries)set).GetColor();
      int shape;

      ArrayList sameColorKeys = getSeriesByColor (color);
      if (sameColorKeys == null) {
         // if there isn't another series with the same color,
         // create a new vector with all the keys of series with this color
         sameColorKeys = new ArrayList();
         sameColorKeys.add (seriesKey);
         putSeriesByColor (color, sameColorKeys);
      } else {
         if (!sameColorKeys.contains (seriesKey)) {
            // if the vector doesn't already contain this key, add it to the list
            sameColorKeys.add (seriesKey);
         }
      }
      // there are 10 shapes, 0 to 9, that are used for shape;
      // choose the shape of this series from the set possible
      shape = (sameColorKeys.indexOf (seriesKey) % 10);

      style = new SeriesStyle (shape, color, null);
      putStyle (seriesKey, style);
      return style;
   }

   /**
    * Update the order in which series are showed in the Legend component
    */
   private void updateLegendOrder ()
   {
      ArrayList seriesKeys = null;
      if (getSeriesKeys() == null) {
         seriesKeys = new ArrayList();
      } else {
         // The keys are copied before sorting so the chart's own key collection keeps its order.
         seriesKeys = new ArrayList (getSeriesKeys());
      }
      // to order the legend, simply sort the list of keys
      Collections.sort (seriesKeys);
      // notify the legend to redisplay
      populateLegend (seriesKeys);
   }


   protected boolean isQueryVisible (Query keyword)
   {
      return false;
   }

   //------------------------------------------------------------------------//

   @Override
   public Project getProject ()
   {
      if (project == null)
      {   // get the project from the parent report
         // Constructors that take no project read it from the parent report's input.
         return (Project)getInput().getProject();
      }
      return project;
   }

   protected void buildSeries ()
   {
      if ((resultSet == null) || (keywordUrlResults == null))
      {
         return;
      }
      
      // maps the display name of each query to its series, one entry for each URL
      HashMap data = new HashMap ();
      String firstDescription = null;
      Query firstQuery = null;

      // Keys are numeric strings, so this sort is lexicographic; ordering stays correct only while
      // all keys have the same digit count.
      Vector timeSpans = new Vector (resultSet.GetKeys ());
      Collections.sort (timeSpans);

      active  = Application.GetStorage ().getBoolean ("ContinousGraphs", false); //NOI18N
      extraFlag = Application.GetStorage ().getBoolean ("ShowBestInGraphs", false); //NOI18N

      int maxDate = -1;
      QueryCategory category = null;
      if (getInput () != null)
      {
         // The category filter comes from the report's third view; this cast requires that view to
         // be a KeywordRankChartView.
         category = ((KeywordRankChartView)((KeywordRankReport)getInput()).getView (2)).getSelectedCategory();
      }

      // for non-continuous graphs
      HashSet previousValues = null;
      // when the data are not continuous graph relatead it build a list containging all
      // time spans inside the requested intervals.
      IntHashSet allTimeSpans = null;

      /*** for each time span (from the first to the last period) ***/

      for (int i=0; i < timeSpans.size (); i++)
      {
         String key = (String) timeSpans.get (i);
         int timeSpan = Integer.parseInt (key);

         // for non-continuous graphs
         HashSet currentValues = null;

         // it's used only for non-continuous graphs
         boolean specialCase = false;

         if (!active)
         {
            // previous time span in the result set
            int previousTimeSpan = -1;
            if (i > 0)
            {
               previousTimeSpan = Integer.parseInt ((String)timeSpans.get (i - 1));
            }

            // load the set of all the days of the project, once
            if (allTimeSpans == null)
            {
               // The full set of project days is loaded once, on the first span, and reused for
               // every later span.
               allTimeSpans = getProject ().GetAllDaysSet (getDataSource ());
            }

            // if there are missed time spans from timeSpan up to previousTimeSpan it
            // means we entered in a special case
            specialCase = hasKeyInRange (timeSpan, previousTimeSpan, allTimeSpans);

            // for every time span initialize the HashSet
            currentValues = new HashSet ();
         }

         JulianDay day = new JulianDay (timeSpan);
         // The last span in sorted order gives the latest date, which is passed on as the chart's
         // maximum date.
         if (i == (timeSpans.size () - 1))
         {
            maxDate = day.GetJulianDay ();
         }

         // process all the entries for this time span

         for (String secondaryKey : (Collection<String>) resultSet.GetSecondaryKeys (key))
         {

            int combinedID = -1;
            try
            {
               // Secondary keys that do not parse stay at -1 and are skipped below; -1 is
               // therefore never a usable combined ID.
               combinedID = Integer.parseInt (secondaryKey);
            } catch (NumberFormatException ex)
            {
            }

            if (combinedID == -1)
            {
               continue;
            }

            ProjectStorage.SEKeywordURL seKeywordURL = (ProjectStorage.SEKeywordURL)keywordUrlResults.GetValue (combinedID);

            if (seKeywordURL == null)
            {
               continue;
            }

            int urlID = seKeywordURL.mURLID;
            int keywordID = seKeywordURL.mKeywordID;

            Query query = getProject ().GetStorage ().loadQueryById (getDataSource (),
                                                                       keywordID);
            // skip over queries that are not desired to be shown
            if ((query == null) || (category != null && !category.MatchesQuery (query)) ||
                (queryFilter != null) && !queryFilter.contains (query))
            {
               continue;
            }

            // skip over queries that are not active to be shown
            if (!getProject ().IsKeywordActive (keywordID, getDataSource ()))
            {
               continue;
            }

            // Get the URL string and the best place from the result set
            String url = getProject ().GetURLText (urlID, getDataSource ());

            if (url == null)
            {
               continue;
            }

            // When a preferred URL is found, its text replaces the stored URL, so different stored
            // URLs can merge into one series.
            FoundURL urlObj = getFoundURL (url, getDataSource ());
            int preferredURLID = -1;
            if (urlObj != null)
            {
               url = urlObj.GetURL ();
               preferredURLID = urlObj.GetID ();
            }
            String dispURL = UrlNormalizer.toDisplayUrl (getProject ().GetURLDisplayString (url, getDataSource ()));

            String display = Application.GetQueryUIDisplay (query);

            String value = (String)resultSet.GetValue (key, secondaryKey);
            if (value == null)
            {
               continue;
            }
            // The short URL form goes into the series key as well, so URLs that shorten to the
            // same text share a series.
            if (extraFlag)
            {
               dispURL = UrlNormalizer.toShortUrl (dispURL);
            }
            int rank = Integer.parseInt (value);
            if (rank < 0)
            {
               continue;
            }

            if (active)
            {  // this key is associated with a collection of series - one for each URL
               Hashtable series = new Hashtable ();  // contains the string of the URL that matches with some (time) URL
               ChartTimeSeries cts;

               String dispname = display + " - " + dispURL;   //NOI18N
               // The first series that passes every filter is remembered and later passed to
               // addSeriesToMap with its colour; black is used when nothing passed.
               if (firstQuery == null)
               {
                  firstDescription = dispname;
                  firstQuery = query;
               }
               // Continuous data is keyed by display name, then by display URL, with one series
               // per pair.
               if (!data.containsKey (display))
               {
                  cts = new ChartTimeSeries (dispname, query.GetColor(), isQueryVisible (query));
                  series.put (dispURL, cts);
                  data.put(display, series);
               } else {
                  series = (Hashtable) data.get (display);
                  if (!series.containsKey (dispURL))
                  {
                     cts = new ChartTimeSeries (dispname, query.GetColor(), isQueryVisible (query));
                     series.put (dispURL, cts);
                  } else {
                     cts = (ChartTimeSeries) series.get (dispURL);
                  }
               }
               try
               {
                  // Stored ranks are zero-based, so one is added to plot them from 1; a negative
                  // rank was already skipped as "no position".
                  rank++;
                  Day date = new Day(day.GetGregorianDate ());
                  // keep only the best rank for this day
                  TimeSeriesDataItem tsd = cts.getDataItem (date);
                  if ( tsd == null)
                  {
                     cts.add (date, rank);
                  } else {
                     // A lower number is a better rank, so an existing point for this day is
                     // replaced only when the new rank is smaller; several URLs or entries on one
                     // day collapse to the best one.
                     if (tsd.getValue().intValue() > rank)
                     {
                        cts.addOrUpdate (date, rank);
                     }
                  }
               } catch (org.jfree.data.general.SeriesException ex)
               {
               }
            } else {
               // Same one-based shift as the continuous branch, held as a double for the time
               // series.
               double valueDouble = 1 + rank;
               ArrayList vec = null;

               // use the printable display name when the chart has no legend
               String oldName = hasLegend () ? Application.GetQueryUIDisplay (query) : Application.GetQueryPrintableDisplay (query);

               // determine if the set of entries for this keyword have been created yet
               HashMap values = (HashMap) data.get (oldName);
               if (values == null)
               {
                  values = new HashMap ();
                  data.put (oldName, values);
               }
               vec = (ArrayList) values.get (dispURL);
               if (vec == null)
               {   // create a new list to hold the series
                  vec = new ArrayList ();
                  values.put (dispURL, vec);
               }

               // try to get an existing series
               ChartTimeSeries timeSeries = null;
               // The last series in the list is the open segment; earlier ones end at a gap.
               int index = vec.size() - 1;

               String name = oldName + " - " + dispURL; 

               if (firstQuery == null)    // remember the first series
               {
                  firstDescription = name;
                  firstQuery = query;
               }

               if (index < 0) {
                  // create a new series
                  timeSeries = new ChartTimeSeries (name, query.GetColor(),
                                                    isQueryVisible (query));
                  vec.add (timeSeries);
               } else {
                  // get an existing series that can be used in the series
                  timeSeries = (ChartTimeSeries) vec.get (index);
               }

               // On the first time span there is no previous set, so every name counts as new
               // there.
               boolean oldCase = (previousValues == null) ? false : previousValues.contains (name);

               // start a new series if time spans are missing before this one, or if
               // this key was not present in the previous time span, so that no line
               // is drawn over the gap
               if ((specialCase || !oldCase && !currentValues.contains (name))
                     && timeSeries.getItemCount() > 0)
               {
                  // This segment is created without the query colour or visibility flag, unlike
                  // the first segment.
                  timeSeries = new ChartTimeSeries (name);
                  vec.add (timeSeries);
               }

               // add this key to the current values
               currentValues.add (name);

               try
               {
                  Day date = new Day(day.GetGregorianDate ());
                  if (extraFlag)
                  {
                     // keep only the best rank for this day
                     TimeSeriesDataItem tsd = timeSeries.getDataItem (date);
                     if ( tsd == null)
                     {
                        timeSeries.add (date, valueDouble);
                     } else {
                        if (tsd.getValue().intValue() > valueDouble)
                        {
                           timeSeries.addOrUpdate (date, valueDouble);
                        }
                     }
                  } else {
                     timeSeries.add (date, valueDouble);
                  }
               } catch (SeriesException ex) {
               }
            }
         }

         // set the current values the previous ones for non-continuous
         if (!active)
         {
            // Only names seen in this span count as present when the next span checks for
            // continuity.
            previousValues = currentValues;
         }

         // finished processing for this time span
      }

      addSeriesToMap(data, startJulian, endJulian, firstDescription,
                     (firstQuery != null) ? firstQuery.GetColor() : Color.BLACK, 
                     isQueryVisible (firstQuery), maxDate);
      setSeriesMap (data);
   }

   //---------------------------------------------------------------------- //
   // REPORT DATA, not provided by this chart
   //---------------------------------------------------------------------- //

   @Override
   public AbstractResultSet getResultSet ()
   {
      return null;
   }

   @Override
   public JulianDay getStartDay ()
   {
      return null;
   }

   @Override
   public JulianDay getEndDay ()
   {
      return null;
   }

   @Override
   public int getDateRangeMode ()
   {
      return 0;
   }

   @Override
   public String getLogName ()
   {
      return null;
   }

   @Override
   public String getQuery ()
   {
      return null;
   }

   @Override
   public int getQueryTarget ()
   {
      return 0;
   }

   @Override
   public void beforeQuery ()
   {
   }

   @Override
   public void showResults ()
   {
   }
}
