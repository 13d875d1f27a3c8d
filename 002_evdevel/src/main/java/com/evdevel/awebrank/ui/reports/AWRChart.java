/*
 * Extends the shared date-axis chart with three extras. It draws horizontal background bands along
 * the range axis, shows user notes as vertical lines at their dates, and rebuilds the popup menu
 * with zoom, marker, note and export items. Band colour, alpha and height are static, so every
 * instance shares them. Those settings are loaded from preference storage by
 * setMarkersVisible(true) and written back by setMarkerColor. Each applyRange call rebuilds the
 * note lines for the newly visible domain, and a double-click near a line opens that note for
 * editing. setupPopupMenu must run before setMarkersVisible, and setChartRange before
 * setMarkerColor, refreshMarkersLater or the show-markers action, because those dereference the
 * action and the range.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.NoteRecord;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.awebrank.ui.reports.inputpanels.AddUserNotesAction;
import com.evdevel.charts.Chart;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ReportPanel;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYAnnotationEntity;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.ui.Layer;

public abstract class AWRChart extends Chart
{
	/**
	 * When false, setMarkersVisible returns at once and the marker menu items are built but
	 * hidden.
	 */
	private boolean markersAllowed;
	

	/**
	 * Julian day numbers of the first and last day; addDayBoundarySeries turns them into the
	 * boundary points.
	 */
	protected int startDay;
	protected int endDay;
	protected HashtableResultSet resultSet;
	protected int currentIndex = -1;
	private EditMarkerDialog markerDialog;
	/**
	 * Visible day interval that marker and note refreshes re-apply; it stays null until
	 * setChartRange is called.
	 */
	private ChartRange range;
	
	public static final String DISPLAY_MARKS_KEY = "DisplayMarks";
	public static final boolean markersEnabledDefault = true;
	
	private String showMarkerLabel = Messages.getString(resources, "chart.show.marker");
	private String hideMarkerLabel = Messages.getString(resources, "chart.hide.marker");
	/**
	 * Almost transparent white (alpha 7 of 255), used for the bands that are not painted with
	 * markerColor.
	 */
	private Color markerFill = new Color(255, 255, 255, 7);	
	
	public static final String MARK_COLOR_RED_KEY = "MarkColorRed";
	public static final String MARK_COLOR_GREEN_KEY = "MarkColorGreen";
	public static final String MARK_COLOR_BLUE_KEY = "MarkColorBlue";
	
	public static final int defaultRed = 0;
	public static final int defaultGreen = 0;
	public static final int defaultBlue = 0;
	public static final String ALPHA_INTENSITY_KEY = "AlphaIntensity";
	public static final int defaultAlpha = 7;
	
	/**
	 * Static, so a change made from any chart's dialog recolours the bands of every chart; the
	 * initial value matches the stored defaults.
	 */
	private static Color markerColor =  new Color(0, 0, 0, 7);
	
	public static final String RANGE_KEY = "Range";
	public static final int defaultRange = 10;
	
	/**
	 * Alpha kept apart from markerColor so the settings dialog and saveMarkerPrefs can read and
	 * write it directly.
	 */
	private static int markerAlpha = 7;
	/**
	 * Height of each background band in range-axis units; it must be positive or the band loop in
	 * drawMarkerBands never ends.
	 */
	private static int markerRange = 10;
	
	private ShowMarkerAction showMarkerAction;
	
	/**
	 * Holds NoteRecord objects, as the cast in addNoteAnnotations requires.
	 */
	private ArrayList userNotes;
	/**
	 * Created on first use and keyed by tooltip text, which is also how the double-click listener
	 * finds a note; a later note with identical tooltip text replaces the earlier entry.
	 */
	private HashMap noteAnnotations;
	private static final BasicStroke annotationStroke = new BasicStroke(2.5f);
	/**
	 * A longer subject is cut to 37 characters plus "...", so a tooltip subject never exceeds 40
	 * characters.
	 */
	private static final int maxTooltipLength = 40;
	/**
	 * Alpha applied to every note colour, so note lines are partly see-through.
	 */
	private static final int noteAlpha = 50; 
	
	/**
     * When non-zero, note annotations are drawn above the range axis upper bound.
     **/
    private int rangeOffset = 0;
	    	
	public static final String USE_CHARTS_NOTES_KEY = "UseChartsNotes";
	public static final boolean chartsNotesDefault = true;
			
	/**
	 * Both note actions are static and created once, with the project of the first chart that
	 * builds its popup menu; later charts reuse them.
	 */
	private static DisplayUserNotes displayNotesAction;
	private static AddUserNotesAction addNotesAction;
	
	protected boolean selected;
	/**
	 * Passed to setSeriesStyle for every series this chart styles.
	 */
	protected int seriesOffset;
	
	private static final int maxDepth = 3;

	public AWRChart(ReportPanel rp, boolean multiChart, String tn,
			boolean useComparisonClips, boolean displayYAxis){
		// Markers are allowed by default.
		this(rp, multiChart, tn, useComparisonClips, displayYAxis, true);
	}
	
	public AWRChart(ReportPanel rp, boolean multiChart, String tn,
			boolean useComparisonClips, boolean displayYAxis, boolean areMarkersAllowed){
		super(rp, multiChart, tn, useComparisonClips, displayYAxis);
		this.markersAllowed = areMarkersAllowed;
		
		// Double-click note editing and cursor zoom are installed only in multi-chart mode.
		setLegendVisible(false);
		
		if (multiChart) {
		    chartPanel.addMouseListener(new NoteClickListener());
		}
	}
	
	@Override
	public boolean usesDateAxis()
	{
	    // Must stay true because the note code casts the domain axis to DateAxis and its range to
	    // DateRange.
	    return true;
	}
	
	public static boolean isChartNotesEnabled() {
        // Reads application storage with a default of true; both the note-line builders and the
        // menu label depend on this value.
        return Application.GetApplicationStorage().getBoolean(USE_CHARTS_NOTES_KEY, chartsNotesDefault);
    }
	
	public boolean isSelected() {
        return selected;
    }
	
	public Project getProject() {
	    // Assumes the report panel is owned by a Project; any other owner throws
	    // ClassCastException.
	    return (Project)getReportPanel().getOwner();
	}
	
	public void setSelected(boolean selected) {
        this.selected = selected;
    }
	
	public int getSeriesOffset() {
        return seriesOffset;
    }

    public void setSeriesOffset(int offset) {
        seriesOffset = offset;
    }

	/**
	 * Set current range
	 * @param range
	 */
	public void setChartRange(ChartRange range)
	{
		this.range = range;
	}

	
	/**
	 * True when the dataset reports no domain bounds.
	 */
	public boolean isDomainUnbounded()
	{
		// Returns false whenever domain bounds are turned off, and true while the chart or dataset
		// is not built yet; otherwise it is true only when the dataset yields null bounds.
		if (!ReportColors.useDomainBounds())
			return false;
		if (getJFreeChart() != null && getDataset() != null)
			return (getDataset().getDomainBounds(true) == null);
		return true;
	}
	
	public void clearMarkers()
	{
		// Instead of removing the bands, this redraws the fixed default pattern, which uses the
		// faint fill for every band.
		drawDefaultMarkers();			
		fitToPage();
	}
	
	/**
	 * Display range markers on chart.
	 * Color is detected in default color storage and applied with
	 * the saved alpha
	 * @param drawMarkers true to reload the marker preferences first
	 */
	public void setMarkersVisible(boolean drawMarkers)
	{
	    if (!markersAllowed) {
	        return;
	    }
		
	    // Only a true argument re-reads the stored preferences; with false, the bands are drawn
	    // from the current static values whatever the stored display flag says.
	    if (drawMarkers)
		{
			boolean display = Application.GetStorage().getBoolean(DISPLAY_MARKS_KEY, markersEnabledDefault);
			loadMarkerPrefs();
			if (!display) {
				clearMarkers();
				showMarkerAction.SetName(false);
				return;
			}
		}
		
		drawMarkerBands();		
		// showMarkerAction exists only after setupPopupMenu has run.
		showMarkerAction.SetName(true);
		fitToPage();		
	}
	
	public void setMarkerColor(Color newColor){
		// Alpha comes from markerAlpha, not from newColor, so callers must update markerAlpha
		// first; the saved preferences include the current markerRange.
		markerColor = new Color(newColor.getRed(),newColor.getGreen(), newColor.getBlue(), markerAlpha);
		saveMarkerPrefs();
		// Re-applies the current interval, which also rebuilds the note lines, before every chart
		// in the project is notified.
		applyRange(range.getFirstDay(), range.getLastDay());
		((Project)getReportPanel().getOwner()).NotifyChartPreferencesChanged();
	}
	
	/**
	 * Change the interval used when rendering markers.
	 * @param markerRange
	 */
	public void setMarkerRange(int markerRange)
	{
		//holds the interval used when displaying checkered markers on charts
		AWRChart.markerRange = markerRange;
	}
	
	/**
	 * Installs the date based tool tip generator on the renderer,
	 * or clears it when no main window is present.
	 */
	public void updateTooltipGenerator()
	{
		// Nothing happens before the JFreeChart exists.
		if(getJFreeChart() == null)
			return;
		
		XYPlot plot = (XYPlot) getJFreeChart().getXYPlot();
		StandardXYToolTipGenerator t = null;		
		
		if (UserInterface.getMainFrame() != null) {
			// In this JFreeChart pattern {1} is the x value (formatted as a date), {0} the series
			// key and {2} the y value, giving tooltips such as "[date] Series 12"; without a main
			// frame the generator stays null and tooltips are cleared.
			t = new StandardXYToolTipGenerator("[{1}] {0} {2}", 
					Application.GetDateFormatter().getDateFormat(), NumberFormat.getInstance());
		}
		
		((XYLineAndShapeRenderer) plot.getRenderer()).setBaseToolTipGenerator(t);
	}
	
	public void redrawNotes()
	{
		if(getJFreeChart() == null) {
			return;
		}
		// Needs a built chart; the actual redraw is delegated to clearSeries.
		clearSeries();
	}

	public void setUserNotes(ArrayList userNotes)
	{
		this.userNotes = userNotes;
	}

	public ArrayList getUserNotes()
	{
		return userNotes;
	}
	
	public void removeNoteAnnotations() {
	    // The chart must already exist; only annotations recorded in noteAnnotations are removed,
	    // and other plot annotations are left alone.
	    XYPlot plot = getJFreeChart().getXYPlot();	    
	    if (noteAnnotations != null) {
	        for (NoteAnnotation noteAnnotation : (Collection<NoteAnnotation>) noteAnnotations.values()) {
                plot.removeAnnotation(noteAnnotation.annotation);  
            }
	        noteAnnotations.clear();
	    }
	}
	
	public void resetNoteAnnotations() {
	    // Unlike rebuildNoteAnnotations, this removes the lines even when notes are disabled, and
	    // the add step then does nothing, so it also clears notes from the chart.
	    removeNoteAnnotations();
	    addNoteAnnotations();
	}
	
	public void onDataChanged() {
	};
	
	/**
	 * @param firstVisible
	 * @param lastVisible
	 */
	@Override
	public void applyRange(int firstVisible, int lastVisible)
	{
	    // Note lines are rebuilt after the range change because only notes inside the new visible
	    // domain get lines, and each line's height depends on the range axis top.
	    super.applyRange(firstVisible, lastVisible);
	    rebuildNoteAnnotations();
	}

	public void refreshMarkersLater()
	{
		// Runs later on the Swing event thread, in a fixed order. Data is reloaded first so the
		// range axis upper bound is current when the bands are counted. Markers are then redrawn
		// from stored preferences, the interval is re-applied (which rebuilds notes), and the
		// chart is updated.
		SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						//load a new range
						reload(range.getFirstDay(), range.getLastDay());
						//keep markers visibility
						setMarkersVisible(true);
						//fix the current interval
						applyRange(range.getFirstDay(), range.getLastDay());
						//update visuals
						updateChart();
					}
			});
	}

	public void setRangeOffset(int offset) {
	    rangeOffset = offset;
	}
	
	@Override
	protected void setupPopupMenu(){
		// Works by position in the ChartPanel's default menu, and each remove(i) shifts the later
		// items up by one. Calling remove(6) twice therefore drops the two items that started at 6
		// and 7; the zoom items and separator then fill indices 6 to 9.
		popupMenu = chartPanel.getPopupMenu();

		popupMenu.remove(6);
		popupMenu.remove(6);
		
		// Add zoomin/out/fit menu items in the order we need
		popupMenu.add(new JMenuItem(new ZoomInAction()), 6);
		// Each add at an index pushes the items already there down, so these calls build the order
		// zoom in, zoom out, fit, separator.
		popupMenu.add(new JMenuItem(new ZoomOutAction()), 7);
		popupMenu.add(new JMenuItem(new FitAction()), 8);
		popupMenu.add(new JPopupMenu.Separator(), 9);
				
		// Two more default items, now at index 10, are dropped before the marker items take their
		// place.
		popupMenu.remove(10);
		popupMenu.remove(10);
		
		showMarkerAction = new ShowMarkerAction();
		JMenuItem item = new JMenuItem(showMarkerAction);
		// Show Markers item
		popupMenu.add(item, 10);
		// Marker items are hidden rather than left out, so the note items still land at indices 13
		// and 14.
		item.setVisible(markersAllowed);                
		// Markers Settings item
		item = new JMenuItem(new SetupMarkerAction());
		popupMenu.add(item, 11);
		item.setVisible(markersAllowed);
		
		//separator
		JSeparator separator = new JPopupMenu.Separator();
		popupMenu.add(separator, 12);
		separator.setVisible(markersAllowed);
		
		//user added notes
		item = new JMenuItem(getAddNotesAction(getProject()));
		popupMenu.add(item, 13);
		item = new JMenuItem(getDisplayNotesAction(getProject()));
		popupMenu.add(item, 14);

		//export action that checks feature availability
        popupMenu.add(new JMenuItem(new AWRChartExportAction()), 3);		
        
        // The export item was just inserted at 3, so index 2 still holds a default item, which is
        // replaced by the custom save action.
        popupMenu.remove(2);			
		popupMenu.add(new JMenuItem(new SaveAsAction()), 2);
		// Removing index 0 twice drops the first two items, and the save action at 2 becomes the
		// first entry.
		popupMenu.remove(0);
		popupMenu.remove(0);
	}
	
	/**
	 * Add the object (expected to be of
	 * type 'TimeSeries', or a collection of 'TimeSeries') to the
	 * global dataset.
	 * @param obj
	 * @param count
	 * @return The number of series added
	 */
	protected int addDataset(Object obj, int count,
							 boolean visible)
	{
		// count is the next style index, not a total. Each styled series uses it and then
		// increases it, so starting from 0 the result equals the number added. For example, with
		// count 3, visible false and a HashMap holding two filled series and one empty one, styles
		// 3 and 4 are used and 5 is returned.
		if (obj == null)
			return count;

		if (obj instanceof TimeSeries) {
			TimeSeries timeSeries = (TimeSeries) obj;
			if (!visible) {
				// Empty series are dropped only when visible is false.
				if (timeSeries.getItemCount() == 0) {
					return count;
				}
			}
			// While the data table is shown, only series selected there are charted.
			if (isTableVisible() && !isSeriesSelected(
				timeSeries.getKey().toString()))
				return count;
			setSeriesStyle(timeSeries, count++, getSeriesOffset());
		}
		else if (obj instanceof ArrayList) {
			count = addDatasets((ArrayList) obj, visible, count);
		}
		else if (obj instanceof HashMap) {
			HashMap map = (HashMap) obj;
			// HashMap iteration order is unspecified, so the style index each map value receives
			// can differ between runs.
			count = addDatasets(map.values(), visible, count);
		}
		else if (obj instanceof Hashtable) {
			Hashtable map = (Hashtable) obj;
			count = addDatasets(map.values(), visible, count);
		}
		// Objects of any other type leave count unchanged.
		return count;
	}

	/**
	 * Add the series found in the collection to the global dataset.
	 * @param coll
	 * @param visible If false, empty series are skipped.
	 * @return The number of series added
	 */
	protected int addDatasets(Collection coll,
							  boolean visible, int count)
	{
		TimeSeries timeSeries;
		for (Iterator iterator = coll.iterator(); iterator.hasNext(); ) {
			Object obj = iterator.next();
			// Only nested ArrayLists are followed; maps or other collections inside the collection
			// are skipped.
			if (obj instanceof ArrayList) {
				count = addDatasets((ArrayList)obj, visible, count);
			}
			else if (obj instanceof TimeSeries)
			{
				timeSeries = (TimeSeries) obj;
				if (!visible) {
					if (timeSeries.getItemCount() == 0) {
						continue;
					}
				}
				if (isTableVisible() && !isSeriesSelected(
					timeSeries.getKey().toString()))
					continue;
				// Same skip rules as addDataset, applied to each element in turn.
				setSeriesStyle(timeSeries, count++, getSeriesOffset());
			}
		}
		return count;
	}

	/**
	 * Append black day boundary series at the start and end days.
     */
    protected void addDayBoundary(HashMap map, int currentIndex, int max, String label, int currentDay)
    {
        // Boundary points are black and not temporary.
        addDayBoundarySeries(map, currentIndex, max, label, Color.BLACK, false, currentDay);
	}
		
    /**
     * Append a day boundary series with the value -1 at the start day and at the end day,
     * unless the map already holds one for that day.
     */
    protected void addDayBoundarySeries(HashMap boundary, int currentIndex, int max, 
    									String key, Color color, boolean temporaryPoint, int day) {
        // The Julian day is stored before the early return, so it is set even when no boundary is
        // added.
        setJulianDay(day);
        if (currentIndex == 0 || max == 0) {
            return;
        }
        
        TimeSeries serie = null;
        String dayBoundaryKey = key;
        Date date = new JulianDay(startDay).GetGregorianDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moves the start date to noon before it becomes a Day, keeping it inside the calendar
        // day.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        Day start = new Day(calendar.getTime());
        // The map is keyed by Day, so an existing entry for that day blocks a second boundary
        // series; a null key adds nothing.
        if (boundary.get(start) == null && dayBoundaryKey != null) {
            serie = new ChartTimeSeries(dayBoundaryKey, Day.class, color, temporaryPoint);
            serie.add(start, -1);
            boundary.put(start , serie);
        }
        
        date = new JulianDay(endDay).GetGregorianDate();        
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        // This Day is built from a fresh date for endDay; when startDay equals endDay, the earlier
        // entry makes this check fail and only one series is added.
        Day end = new Day(new JulianDay(endDay).GetGregorianDate());
        if (boundary.get(end) == null && dayBoundaryKey != null) {
            serie = new ChartTimeSeries(dayBoundaryKey, Day.class, color, temporaryPoint);
            serie.add(end, -1);
            boundary.put(end, serie);
        }        
    }
    
    private static AddUserNotesAction getAddNotesAction(Project proj)
    {
        // The project argument matters only on the first call; later calls return the cached
        // action.
        if (addNotesAction == null)
            addNotesAction = new AddUserNotesAction(proj);
        return addNotesAction;
    }
    
    private static DisplayUserNotes getDisplayNotesAction(Project proj)
    {
        if (displayNotesAction == null)
            displayNotesAction = new DisplayUserNotes(proj);
        return displayNotesAction;
    }

    private void rebuildNoteAnnotations() {
        // When notes are disabled or unset, this returns before removing anything, so existing
        // lines stay on the plot.
        if (!isChartNotesEnabled())
            return;
        if (userNotes == null)
            return;
        
        XYPlot plot = getJFreeChart().getXYPlot();
        
        //remove the existing note annotations from the chart 
        if (noteAnnotations != null) {
            for (NoteAnnotation noteAnnotation : (Collection<NoteAnnotation>) noteAnnotations.values()) {
                plot.removeAnnotation(noteAnnotation.annotation);  
            }
            noteAnnotations.clear();
        }
        addNoteAnnotations();
    }
    
    private void addNoteAnnotations() {
        if (!isChartNotesEnabled() || userNotes == null) {
            return;
        }
        
        //add annotations for the notes inside the visible domain
        DateRange range = (DateRange) ((DateAxis)getJFreeChart().getXYPlot().getDomainAxis()).getRange();
        for (NoteRecord n : (ArrayList<NoteRecord>) userNotes) {
            if (isInRange(range, n.getJulianDay())) {
                addNoteAnnotation(n);
            }
        }
    }

    /**
     * @param range
     * @param date julian day
     * @return true if the day lies inside the range
     */
    private boolean isInRange(DateRange range, int date) {
        // Both ends are inclusive: with visible days 100 to 110, a note on day 110 is shown and
        // one on day 111 is not.
        int maxjulianDay = new JulianDay(range.getUpperDate()).GetJulianDay();
        int minjulianDay = new JulianDay(range.getLowerDate()).GetJulianDay();
        return maxjulianDay >= date && minjulianDay <= date;  
    }

    private Color withNoteAlpha(Color color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), noteAlpha);
    }

    private double getRangeTop() {
        XYPlot plot = getJFreeChart().getXYPlot();
        // Any non-zero offset adds a fixed 10.0, whatever its value: with an upper bound of 250,
        // note lines reach 260.
        if (rangeOffset == 0) {
            return plot.getRangeAxis().getRange().getUpperBound();
        }
        return plot.getRangeAxis().getRange().getUpperBound() + 10.0;
    }
    
    private void addNoteAnnotation(NoteRecord note) {
        XYPlot plot = getJFreeChart().getXYPlot();
        // The line is vertical at the first millisecond of the note's day and runs from the range
        // top down to zero.
        long noteDate = new Day(note.getDate()).getFirstMillisecond();        
        double range = getRangeTop();
        XYLineAnnotation a = new XYLineAnnotation(noteDate, range, noteDate, 0, annotationStroke, withNoteAlpha(note.getColor()));
        String date = Application.GetDateFormatter().format(note.getDate());
        String priority = null;
        switch(note.getPriority()){
            case -1:
                priority = NotesDialog.kImportant;
                break;
            case 1:
                priority = NotesDialog.kTODO;
                break;
            default:
                priority = NotesDialog.kNormal;
        }   
        String tooltipSubject = note.getSubject();
        if (tooltipSubject != null && tooltipSubject.length() > maxTooltipLength) {
            tooltipSubject = tooltipSubject.substring(0, maxTooltipLength - 3) + "...";
        }
        // A null subject appears as "null"; this text is also the map key the double-click lookup
        // relies on.
        String noteStr = "[" + date + "] " + priority + ": " + tooltipSubject;
        a.setToolTipText(noteStr);
        plot.addAnnotation(a);
        registerNoteAnnotation(a, note);
    }

    private void registerNoteAnnotation(XYLineAnnotation a, NoteRecord note) {
        if (noteAnnotations == null) {
            noteAnnotations = new HashMap();
        }
        NoteAnnotation annotation = new NoteAnnotation(a, note);
        // Registration must follow setToolTipText, because the tooltip is the key.
        noteAnnotations.put(a.getToolTipText(), annotation);
    }
	
    private void drawMarkerBands()
    {
        XYPlot plot = getJFreeChart().getXYPlot();                
        // Removes every range marker on the plot, not only bands, then restores auto bounds so the
        // upper bound reflects the data.
        plot.clearRangeMarkers();
        if (chartPanel != null){
            chartPanel.restoreAutoBounds();
        }
        
        // Despite its name, this holds the range axis upper bound, truncated to an int.
        int domainRightTime = (int)getJFreeChart().getXYPlot().getRangeAxis().getUpperBound();
        boolean strongBand;

        int ts = -1, te = -1;
        ts = 0; strongBand = false;
        // Bands start at 0, alternate faint and strong beginning with faint, and stop once they
        // reach the upper bound. With an upper bound of 35 and markerRange 10, this gives faint
        // 0-10, strong 10-20, faint 20-30 and strong 30-40.
        for (te = ts; te < domainRightTime; te+= markerRange)
        {
            addMarkerBand(strongBand, te, te + markerRange);
            strongBand = !strongBand;
        }
        // One more band past the end: in that example the flag is false after four toggles, so
        // 40-50 is strong; with a bound of 0 or below, only a strong 0 to markerRange band is
        // drawn.
        addMarkerBand(!strongBand, te, te + markerRange);
    }

	private void loadMarkerPrefs(){
		PreferenceStorage storage = Application.GetStorage();
		// Values missing from storage fall back to black at alpha 7 and bands 10 units high.
		markerRange = storage.getInt(RANGE_KEY, defaultRange);
		int markR = storage.getInt(MARK_COLOR_RED_KEY, defaultRed);
		int markG = storage.getInt(MARK_COLOR_GREEN_KEY, defaultGreen);
		int markB = storage.getInt(MARK_COLOR_BLUE_KEY, defaultBlue);
		markerAlpha = storage.getInt(ALPHA_INTENSITY_KEY, defaultAlpha);
		markerColor = new Color(markR,markG,markB, markerAlpha);
	}
	
	/**
	 * @param strong true to paint with the marker color
	 * @param start
	 * @param end
	 */
	private void addMarkerBand(boolean strong, int start, int end)
	{			
		IntervalMarker im = new IntervalMarker(start, end);		
		
		im.setOutlinePaint(null);
		if (strong)
			im.setPaint(markerColor);
		else
			im.setPaint(markerFill);
		// Background layer, so the band is painted behind the data.
		getJFreeChart().getXYPlot().addRangeMarker(im, Layer.BACKGROUND);
	}
	
	private void drawDefaultMarkers()
	{		
		XYPlot plot = getJFreeChart().getXYPlot();
		
		plot.clearRangeMarkers();
		
		if (chartPanel != null)
			chartPanel.restoreAutoBounds();
			
		int domainRightTime = (int)getJFreeChart().getXYPlot().getRangeAxis().getUpperBound();
		boolean strongBand;
		
		int ts = -1, te = -1;
		ts = 0; strongBand = false;
		// The step is fixed at 10 and strongBand never changes, so every band uses the faint fill;
		// with an upper bound of 25 the bands are 0-10, 10-20, 20-30 and the extra 30-40.
		for (te = ts; te < domainRightTime; te+= 10)
			addMarkerBand(strongBand, te, te + 10);
		
		addMarkerBand(strongBand, te, te + 10);
	}
	
	private void showMarkerDialog(){
		// Built once per chart and reused; Show reloads the fields from the current static values
		// each time.
		if (markerDialog == null)
			markerDialog = new EditMarkerDialog(UserInterface.getMainFrame(), Messages.getString(resources, "markers.settings"));
		markerDialog.Show();
	}


	private void saveMarkerPrefs()
	{
		PreferenceStorage storage = Application.GetStorage();
		storage.putInt(RANGE_KEY, markerRange);
		storage.putInt(MARK_COLOR_RED_KEY, markerColor.getRed());
		storage.putInt(MARK_COLOR_GREEN_KEY, markerColor.getGreen());
		storage.putInt(MARK_COLOR_BLUE_KEY, markerColor.getBlue());
		// Alpha is saved from markerAlpha rather than from markerColor's own alpha.
		storage.putInt(ALPHA_INTENSITY_KEY, markerAlpha);
	}
	
	@Override
	protected boolean isMultiSeries() {
		return false;
	}
	
	/**
	 * Pairs a note with the annotation that displays it
	 */
	protected static class NoteAnnotation
	{
	    /**
	     * Links a plot line to its note so the double-click handler can open that note.
	     */
	    XYLineAnnotation annotation;
	    NoteRecord note;
	    
	    public NoteAnnotation(XYLineAnnotation ln, NoteRecord note)
	    {
	        this.annotation = ln;
	        this.note = note;
	    }
	}

    /**
     * Shows chart notes. Switches from Display to Hide context. Notifies each chart through project container to apply changes
     */
    static class DisplayUserNotes extends AbstractAction
    { 
        /**
         * The action name always shows the next step: Hide while notes are shown, Display while
         * they are hidden.
         */
        private static final String kDisplay = Messages.getString(Application.GetResourceBundle(), "chart.show.notes");
        private static final String kHide = Messages.getString(Application.GetResourceBundle(), "chart.hide.notes");
        private Project mCurrentProject;
        
        public DisplayUserNotes(Project currentProj){
        	LoadPrefs();
        	mCurrentProject = currentProj;
        }   
        	
        public void actionPerformed(ActionEvent ae)
        {   
            if (getValue(Action.NAME).equals(kDisplay)){ 
                // Saving happens before the name flips. When the name is Display, SavePrefs stores
                // true and the name becomes Hide; the reverse stores false.
                SavePrefs();
                putValue(Action.NAME, kHide);
            }
            else{ 
                SavePrefs();
                putValue(Action.NAME, kDisplay);
            }
            // Charts are notified only after the preference is saved, so they rebuild with the new
            // value.
            NotesDialog.NotifyCharts(mCurrentProject);            
        }
        
        private void SavePrefs()
        {
            PreferenceStorage storage = Application.GetStorage();
            if (getValue(Action.NAME).equals(kHide)) {
                storage.putBoolean(USE_CHARTS_NOTES_KEY, false);
            }
            else {
                storage.putBoolean(USE_CHARTS_NOTES_KEY, true);
            }
        }
        
        private void LoadPrefs()
        {           
            PreferenceStorage storage = Application.GetStorage();
            // The first label follows the stored preference, which defaults to showing notes.
            if (storage.getBoolean(USE_CHARTS_NOTES_KEY, chartsNotesDefault)) {
                putValue(Action.NAME, kHide);
            }
            else {
                putValue(Action.NAME, kDisplay);
            }
        }
    }
    
    class ShowMarkerAction extends AbstractAction
	{
		public ShowMarkerAction() {
		    LoadPrefs();
        }
		
		public void SetName(boolean isMarkersVisible) {
			if (isMarkersVisible) {
			    putValue(Action.NAME, hideMarkerLabel);
			}
			else {
			    putValue(Action.NAME, showMarkerLabel);
		    }
        }

		public void actionPerformed(ActionEvent ae)
		{   
			// A Hide label means the bands are visible: the preference is set to false and the
			// bands are reset to the faint default.
			if (getValue(Action.NAME).equals(hideMarkerLabel)){
				SavePrefs();
				clearMarkers();
				putValue(Action.NAME, showMarkerLabel);
			}
			else{
				SavePrefs();
				// Passing false draws bands from the current static settings without re-reading
				// preferences; setMarkersVisible also sets the name, and the next line sets it
				// again.
				setMarkersVisible(false);
				putValue(Action.NAME, hideMarkerLabel);
			}
			// Needs range to be set; afterwards every chart in the project is notified.
			applyRange(range.getFirstDay(), range.getLastDay());
            ((Project)getReportPanel().getOwner()).NotifyChartPreferencesChanged();            
		}
		
		private void SavePrefs()
		{
			PreferenceStorage storage = Application.GetStorage();
			if (getValue(Action.NAME).equals(hideMarkerLabel))
				storage.putBoolean(DISPLAY_MARKS_KEY, false);
			else 
				storage.putBoolean(DISPLAY_MARKS_KEY, true);
		}
		
		private void LoadPrefs()
		{			
			PreferenceStorage storage = Application.GetStorage();
			if (storage.getBoolean(DISPLAY_MARKS_KEY, markersEnabledDefault))
				putValue(Action.NAME, hideMarkerLabel);
			else
				putValue(Action.NAME, showMarkerLabel);
		}
	}
    
    class SetupMarkerAction extends AbstractAction
	{
		public SetupMarkerAction() {
		    putValue(Action.NAME, Messages.getString(resources, "markers.settings"));
       }

		public void actionPerformed(ActionEvent ae){
			showMarkerDialog();
		}
	}
    
    protected class NoteClickListener extends ZoomMouseListener
    { 
        protected NoteClickListener() {
            super();
        }
        
        //open the notes dialog when user double click on an annotation
        @Override
        public void mouseReleased(MouseEvent e)
        {   
            if (e.getClickCount() == 2){
                //e coordinates are given relative to chartPanel. Adjust positioning relative to rendering info
                Insets ins = chartPanel.getInsets();
                // Mouse x is relative to the panel, so the left inset is subtracted and the result
                // divided by the panel scale to get chart coordinates.
                int x = (int) ((e.getX() - ins.left) / chartPanel.getScaleX());
                ChartRenderingInfo info = chartPanel.getChartRenderingInfo();
                EntityCollection entities = info.getPlotInfo().getOwner().getEntityCollection();
                if (entities == null)
                    return;
                
                for (Iterator iter = entities.iterator(); iter.hasNext(); ) {
                    ChartEntity entity = (ChartEntity) iter.next();
                    if (entity instanceof XYAnnotationEntity){
                        // Only x is checked: an annotation matches when its right edge is within 3
                        // pixels. The first match with a registered note opens the editor and
                        // stops the search.
                        Rectangle2D area = entity.getArea().getBounds2D();
                        //tolerance set to 3 pixels
                        if (Math.abs((int)area.getMaxX() - x) <= 3){
                            //detect annotation
                            NoteAnnotation n = (NoteAnnotation) noteAnnotations.get(entity.getToolTipText());
                            if (n != null) {
                                NotesDialog.EditUserNote(getProject(), n.note);
                                return;
                            }
                        }
                    }
                }
            }
            else{
                // Any release with a click count other than 2, including the first release of a
                // double-click, zooms at the cursor.
                zoomAtCursor(e);
            }
        }
    } 

	public class EditMarkerDialog extends EscapeDialog{

		private JSpinner mRange;//holds the interval the user wants to display on the graph
		private JButton mChooseColorButton;
		private JTextField mColorShowTextField;
		private JSpinner mMarkerAlpha;
		private JButton mOK;
		private JButton mCancel;
		
		public EditMarkerDialog(JFrame frame, String title){
			// The true flag makes the dialog modal.
			super(frame, title, true);
			CreateEditMarkersDialog();

		}
		
		public void Show(){
			Refresh();
			setVisible(true);				
		}
		
		public void Hide(){
			setVisible(false);				
		}
		
		public JDialog GetDialog(){
			return this;
		}
		
		private void CreateEditMarkersDialog(){			
			JPanel panel = (JPanel)getContentPane();
			panel.setLayout(new BorderLayout());
			
			JPanel pnl = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.gridx = 0;
			gbc.gridy = 0;			
			gbc.fill = GridBagConstraints.HORIZONTAL;
			pnl.add(CreateEditMarkersPanel(), gbc);
			gbc.gridy++;
			pnl.add(CreateButtonsPanel(), gbc);
			
			getContentPane().add(pnl, BorderLayout.CENTER);
			
			pack();
			
			SetDialogSize();
			
			setLocationRelativeTo(UserInterface.getMainFrame());
		}
		
		private void SetDialogSize(){
			Dimension size = getSize();			
			// Widens the packed dialog by 30 pixels and keeps its height.
			size.setSize(size.width + 30, size.getHeight());			
			setSize(size);
		}
		
		private JPanel CreateEditMarkersPanel(){
			JPanel panel = new JPanel();
			
			TitledBorder frame = BorderFactory.createTitledBorder(Messages.getString(resources, "page.marker"));
			panel.setBorder(frame);
			panel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			
			JLabel label = new JLabel(Messages.getString(resources, "marker.range"));
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(4, 4, 4, 4);
			gbc.anchor = GridBagConstraints.EAST;
			panel.add(label, gbc);
			
	    	// Range runs from 1 to 100; SpinnerNumberModel throws IllegalArgumentException if the
	    	// stored markerRange falls outside that range.
	    	SpinnerNumberModel model = new SpinnerNumberModel(markerRange, 1, 100, 1);
			mRange = new JSpinner(model);
			gbc.gridx = 1;
			gbc.insets = new Insets(4, 0, 4, 4);
			gbc.anchor = GridBagConstraints.WEST;
			panel.add(mRange, gbc);
			
			label = new JLabel(Messages.getString(resources, "cr.color"));
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets(4, 4, 4, 4);
			gbc.anchor = GridBagConstraints.EAST;
			panel.add(label, gbc);
			
			gbc.gridx = 1;
			gbc.insets = new Insets(4, 0, 4, 4);
			panel.add(CreateColorPanel(), gbc);
			
			label = new JLabel(Messages.getString(resources, "marker.alpha"));
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.insets = new Insets(4, 4, 4, 4);
			panel.add(label, gbc);
			
	    	model = new SpinnerNumberModel(markerColor.getAlpha(), 0, 255, 1);
			mMarkerAlpha = new JSpinner(model);
			gbc.gridx = 1;
			gbc.insets = new Insets(4, 0, 4, 4);
			gbc.anchor = GridBagConstraints.WEST;
			panel.add(mMarkerAlpha, gbc);
			
			return panel;
		}
		
		private JPanel CreateColorPanel(){
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 2);
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.weightx = 1;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// This field is not editable and only shows the chosen colour through its background.
			mColorShowTextField = new JTextField(4);
			mColorShowTextField.setEditable(false);
			panel.add(mColorShowTextField, gbc);
			
			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(0, 0, 0, 0);
			mChooseColorButton = new JButton(Messages.getString(resources, "..."));
			mChooseColorButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
					    // The chooser starts from the current swatch; a cancelled chooser returns
					    // null and the swatch stays unchanged.
					    Color color = JColorChooser.showDialog(GetDialog(), Messages.getString(resources, "keywords.choose.title"),
								                               mColorShowTextField.getBackground());
					    if (color != null)
					    	mColorShowTextField.setBackground(color);			                       
					}
				});
			panel.add(mChooseColorButton, gbc);
			return panel;
		}
		
		private JPanel CreateButtonsPanel(){
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());	
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(6, 4, 4, 4);
			mOK = new JButton(UserInterface.okButtonText);
			mOK.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						// Order matters here. markerAlpha and markerRange must be set before
						// setMarkerColor, because that method rebuilds the colour from markerAlpha
						// (dropping result's own alpha) and saves the range with it.
						Color aux = mColorShowTextField.getBackground();
						int alpha = ((Integer)mMarkerAlpha.getModel().getValue()).intValue();
						markerAlpha = alpha;
						Color result = new Color(aux.getRed(), aux. getGreen(), aux.getBlue(), alpha);
						int range = ((Integer)mRange.getModel().getValue()).intValue();
						setMarkerRange(range);
						setMarkerColor(result);
						Hide();
					}
				});
			mCancel = new JButton(UserInterface.cancelButtonText);
			mCancel.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae){
					    // Cancel hides the dialog and reloads the fields, discarding unsaved
					    // edits.
					    setVisible(false);
					    Refresh();
					}
				});
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			panel.add(mOK, gbc);
			gbc.gridx = 1;
			panel.add(mCancel, gbc);
			
			return panel;
		}
		
		public void Refresh(){
			mRange.setValue(IntegerUtils.valueOf(markerRange));
			// The swatch is shown opaque so a low alpha does not wash it out; alpha is edited only
			// in its own spinner.
			Color aux = new Color(markerColor.getRed(), markerColor.getGreen(), markerColor.getBlue(), 255);
			mColorShowTextField.setBackground(aux);
			mMarkerAlpha.setValue(IntegerUtils.valueOf(markerAlpha));
		}
		
	}

    class AWRChartExportAction extends ExportAction {
        
        AWRChartExportAction() {
            super();
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Outside the full version, a notice is shown and the export never runs.
            if (!FeatureFlags.isFullVersion()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            
            super.actionPerformed(e);
        }
    }
	
	
}
