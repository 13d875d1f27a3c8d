package com.evdevel.awebrank.ui.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Note;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.awebrank.ui.reports.inputpanels.AddUserNotesAction;
import com.evdevel.charts.Chart;
import com.evdevel.charts.ChartTimeSeriesDataItem;
import org.jfree.chart.annotations.XYLineAnnotation;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.InterfaceContext;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.UiUtils;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYAnnotationEntity;
import org.jfree.chart.labels.AbstractXYItemLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.ChartDataset;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;

/**
 * Common parent class for the report charts. It provides the following functionality:
 * <ul>
 * <li>A report-specific right click popup menu
 * <li>Methods for adding/removing/updating the user notes annotations
 * <li>Tooltip generation
 * <li>Range marker rendering
 * <li>Adding series to the dataset
 * </ul>
 */
public abstract class AWRChart extends Chart
{   
    protected boolean markerAllowed;
    
    /** 
     * Julian days for the beginning and end of the displayed range.
     * Placeholder series are added for these days.
     */
    protected int startJulian;
    protected int endJulian;
    
    protected boolean hasData;

    protected int rangeMode;
    
    protected int pageCount;

    protected HashtableResultSet resultSet;

    protected int selectedIndex = -1;


    //** Markers *************************************************************************/
    
    protected class ChartMouseAdapter extends ZoomMouseListener
    {        
        @Override
        public void mouseReleased(MouseEvent evt)
        {
            // user double clicked the mouse -> edit note
            if (evt.getClickCount() == 2)
            {
                // Convert the click from screen pixels to chart coordinates by removing the
                // panel's left inset and undoing its horizontal scale, so it can be compared with
                // entity bounds.
                int x = (int) ((evt.getX() - chartPanel.getInsets().left) / chartPanel.getScaleX());

                ChartRenderingInfo chartInfo = chartPanel.getChartRenderingInfo();
                EntityCollection entityCollection = chartInfo.getPlotInfo().getOwner().getEntityCollection();

                if (entityCollection == null)
                {
                    return;
                }

                // Stop at the first annotation within the tolerance. If nothing is within 3
                // pixels, the double click does nothing.
                for (final Iterator iterator = entityCollection.iterator(); iterator.hasNext();)
                {
                    final ChartEntity entity = (ChartEntity) iterator.next();
                    if (entity instanceof XYAnnotationEntity)
                    {
                        // A note annotation is a vertical line, so the right edge of its hit area
                        // gives the line's x position.
                        final int entityX = (int) entity.getArea().getBounds2D().getMaxX();
                        // consider being inside the correct entity if x coordinates are within 3 pixels
                        if (Math.abs(entityX - x) <= 3)
                        {
                            // Annotations are looked up by tooltip text, the same key
                            // registerAnnotation stores them under. Two notes with identical
                            // tooltip text share one entry, and the last one registered wins.
                            NoteAnnotation noteEntry = (NoteAnnotation) seriesMap.get(entity.getToolTipText());
                            if (noteEntry != null)
                            {
                                // enable editing ...
                                NotesDialog.EditUserNote(getProject(), noteEntry.note);
                                return;
                            }
                        }
                    }
                }
            }
            else
            {
                // pass event further
                handleZoomClick(evt);
            }
        }    
    }

    /** whether the chart is active */
    protected boolean active = true;
    protected boolean extraFlag;
    /** series limit passed on when styling the series */
    protected int seriesLimit;
    private static final int maxSeries = 3;
    /** data source of the chart. May be null. */
    private DatabaseAccess dataSource;

    
    public AWRChart(InterfaceContext settingsPanel, boolean allowMouse, String title, boolean keys, boolean tooltip, DatabaseAccess dataSource)
    {
        this(settingsPanel, allowMouse, title, keys, tooltip, true, dataSource);
    }

    public AWRChart(InterfaceContext settingsPanel, boolean allowMouse, String title, boolean keys, boolean tooltip,
            boolean markerAllowed, DatabaseAccess dataSource)
    {
        super(settingsPanel, allowMouse, title, keys, tooltip);
        this.dataSource = dataSource;
        this.markerAllowed = markerAllowed;
        buildPanel(false);
        if (allowMouse)
        {
            chartPanel.addMouseListener(new ChartMouseAdapter());
        }
    }

     /**
      * Checks if the notes are enabled
      * @return <code>true</code> if chart notes are enabled.
      */
    public static boolean isNotesEnabled()
    {
        return Application.GetApplicationStorage().getBoolean(useNotesKey, defaultUseNotes);
    }

    /**
     * Checks if the chart is active
     * @return <code>true</code> if the chart is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Convenience method to return a project
     * @return project handle
     */
    public Project getProject()
    {
        return (Project) getInput().getProject();
    }
    
    /**
     * Set active state
     * @param active <code>true</code> for active contents
     */
    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    /**
     * Gets the series limit
     * @return the series limit
     */
    public int getSeriesLimit()
    {
        return seriesLimit;
    }
    
    /**
     * Sets the series limit
     * @param seriesLimit
     */
    public void setSeriesLimit(int seriesLimit)
    {
        this.seriesLimit = seriesLimit;
    }
    
    private ChartReportPanel dateRangeSource;
    
    /**
     * Sets the source for this chart's start and end dates
     * @param panel
     */
    public void setDateRangeSource(ChartReportPanel panel)
    {
        dateRangeSource = panel;
    }
    
    /**
     * Checks if the domain range is unbounded. It also takes into account the preferences of the reports.
     *
     * @return <code>true</code> if the domain range is unbounded
     */
    public boolean isDomainUnbounded()
    {
        // If empty charts are not suppressed in preferences, the domain never counts as unbounded.
        // Otherwise a missing chart or dataset, or a dataset with no domain bounds, does.
        if (!ReportPreferencesPanel.isNoEmptyCharts())
        {
            return false;
        }

        if (getChart() == null || getDataset() == null)
        {
            return true;
        }
            
        Range r = getDataset().getDomainBounds(true);
        return (r == null); 
    }
    
    /**
     * Redraws the markers without the alternating color
     */
    public void resetMarkers()
    {
        drawMarkers();
        resetRange();
    }
    
    /**
     * Updates the markers if markers already on
     * @param load true is markers should be loaded from properties
     */
    public void updateMarkers(boolean load)
    {
        if (!markerAllowed)
        {
            return;
        }
        if (load)
        {
            // The stored preference decides the state here, and the marker settings are reloaded
            // before any drawing.
            boolean displayMark = (Application.GetStorage().getBoolean(displayMarksKey, markersDefault));
            loadMarkerSettings();
            if (!displayMark)
            {
                resetMarkers();
                showMarkerAction.SetName(false);
                return;
            }
        }
        drawAlternatingMarkers();
        showMarkerAction.SetName(true);
        resetRange();
    }
    
    /**
     * Sets and applies the specified color
     * @param color
     */
    public void applyMarkerColor(Color color)
    {
        // The alpha is always taken from alphaIntensity, not from the given color. dateRangeSource
        // must already be set before this is called.
        markerColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alphaIntensity);
        saveMarkerSettings();
        updateRange(dateRangeSource.getMinValue(), dateRangeSource.getMaxValue());
        ((Project)getInput().getProject()).NotifyChartPreferencesChanged();
    }
    
    /**
     * Sets the range step
     * @param step
     */
    public void setRangeStep(int step)
    {
        rangeStep = step;
    }
    
    /**
     * Updated the value for the tooltips visibility
     * according to settings
     */
    public void updateTooltips()
    {
        if (getChart() == null)
            return;
        
        XYPlot plot = getChart().getXYPlot();
        
        MyTooltipGenerator tooltipGenerator = null;
        // Without a main frame the generator is null, which turns tooltips off.
        if (UserInterface.getMainFrame() != null)
            tooltipGenerator = new MyTooltipGenerator();
        
        ((XYLineAndShapeRenderer) plot.getRenderer()).setBaseToolTipGenerator(tooltipGenerator);    
    }
    
    /**
     * Refreshes the notes annotations if available
     */
    public void refreshAnnotations()
    {
        if (getChart() == null)
            return;
        onDataUpdated();
        
        if (isNotesEnabled())
        {
            onNotesEnabled();
        }
        else
        {
           removeAnnotations();
        }
        
    }
    
    /**
     * Sets the notes to show the ones that are visible in the current interval. This is not needed
     * if the notes are already set and need only to be updated. In that case just refresh the chart.
     * 
     * @param a - the notes that were read from the database for current interval
     */
    public void setNotes(ArrayList a)
    {
        itemList = a;
    }
    
    /**
     * Gets the notes set for this chart
     * @return the notes list
     */
    public ArrayList getNotes()
    {
        return itemList;
    }

    /**
     * Removes annotations from plot
     */
    public void removeAnnotations()
    {
        XYPlot plot = getChart().getXYPlot();

        if (null != seriesMap)
        {
            for (NoteAnnotation noteAnnotation : (Collection<NoteAnnotation>) seriesMap.values())
            {
                plot.removeAnnotation(noteAnnotation.annotation);
            }
            seriesMap.clear();
        }
    }

    /**
     * Removes all annotations and redraws them
     */
    public void resetAnnotations()
    {
        removeAnnotations();
        drawAnnotations();
    }
    
    /**
     * When extending class detects savings for the notes, 
     * this method should be implemented to draw them on the chart 
     */
    public void onNotesEnabled()
    {
        // empty impl.
    }
        
    /**
     * Updates the domain range and redraws the notes annotations
     * @param start
     * @param end
     */
    public void setDomainRange(int start, int end)
    {
        super.updateRange(start, end);
        // The range is updated first, so the notes are redrawn against the new axis range.
        clearAnnotations();        
    }
    
    /**
     * Refreshes the chart later by calling {@link SwingUtilities#invokeLater(Runnable)}
     */
    public void refreshLater()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Refresh, markers, range and notes run in this order on the event thread.
                // markCompleted runs only after all of them.
                refreshChart(dateRangeSource.getMinValue(), dateRangeSource.getMaxValue());
                updateMarkers(true);
                updateRange(dateRangeSource.getMinValue(), dateRangeSource.getMaxValue());
                if (isNotesEnabled())
                    onNotesEnabled();
                else
                    removeAnnotations();
                markCompleted();
            }
        });
    }
      
    //** Tooltip Generator ************************************************************************/
    
    class DebugTooltipGenerator implements XYToolTipGenerator
    {
        public String generateToolTip(XYDataset arg0, int arg1, int arg2)
        {
            System.out.println(arg1+" "+arg2);
            return "Tooltip";
        }
    }

    public class MyTooltipGenerator extends AbstractXYItemLabelGenerator implements XYToolTipGenerator
    {
        public String generateToolTip(XYDataset dataset, int series, int item)
        {            
            ChartTimeSeries chartSeries = (ChartTimeSeries)((ChartDataset)dataset).getSeries(series);
            TimeSeriesDataItem seriesItem = chartSeries.getDataItem(item);
            Date tooltipDate = null;
            
            // Items that carry their own tooltip date use it. Others fall back to the start of
            // their period.
            if (seriesItem instanceof ChartTimeSeriesDataItem)
                tooltipDate = ((ChartTimeSeriesDataItem)seriesItem).GetTooltipDate();
            else
                tooltipDate = seriesItem.getPeriod().getStart();
            
            String tooltipName = chartSeries.GetTooltipName();
            // The y value is truncated to int for display.
            int tooltipValue = (int)dataset.getYValue(series, item);
            
            return "[" + AbstractApplication.GetDateFormatter().formatDate(tooltipDate) + "] " + tooltipName + " " + tooltipValue;
        }
    }
    
    
    //** Helper Actions ************************************************************************/
    private String showMarkerLabel = LocalizedStrings.getString(bundle, "chart.show.marker");
    private String hideMarkerLabel = LocalizedStrings.getString(bundle, "chart.hide.marker");
    private Color markerPaint = new Color(255, 255, 255, 7); 
    
    protected static class NoteAnnotation
    {
        XYLineAnnotation annotation;
        Note note;
        
        public NoteAnnotation(XYLineAnnotation annot, Note note)
        {
            annotation = annot;
            this.note = note;
        }
    }
    public static final String displayMarksKey = "DisplayMarks";
    public static final boolean markersDefault = true;
    /**
     * Marker color, alpha and step are static, so every chart shares them, along with the stored
     * preferences.
     */
    private static Color markerColor = new Color(0x0,0x0,0x0,7);
   
    public static final String rangeKey = "Range";
    public static final int defaultRange = 10;
    
    private static int rangeStep = 10;
    private EditMarkerDialog markerDialog;
    private long zoomMillis = 0L;
    
    public void setZoomMillis(long zoomMillis)
    {
        this.zoomMillis = zoomMillis;
    }

    class ShowMarkerAction extends AbstractAction
    {
        public ShowMarkerAction()
        {
            LoadPrefs();
        }
        
        public void SetName(boolean hide)
        {
            if (hide)
            {
                this.putValue("Name", hideMarkerLabel);
            }
            else
            {
                this.putValue("Name", showMarkerLabel);
            }
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The label names the next action. A "hide" label means markers are currently shown,
            // so clicking it stores false and draws the faint bands.
            if (getValue(Action.NAME).equals(hideMarkerLabel))
            {
                SavePrefs();
                resetMarkers();
                this.putValue("Name", showMarkerLabel);                
            }
            else
            {
                SavePrefs();
                updateMarkers(false);
                this.putValue("Name", hideMarkerLabel);
            }
            updateRange(dateRangeSource.getMinValue(), dateRangeSource.getMaxValue());
            ((Project)getInput().getProject()).NotifyChartPreferencesChanged();
        }    
        private void SavePrefs()
        {
            AwebrankApplication storage = Application.GetStorage();
            // This runs before the label flips. A "hide" label therefore means markers are being
            // turned off.
            if (getValue(Action.NAME).equals(hideMarkerLabel))
                storage.setBoolean(displayMarksKey, false);
            else
                storage.setBoolean(displayMarksKey, true);
           
        }
        private void LoadPrefs()
        {
            AwebrankApplication storage = Application.GetStorage();
            if (storage.getBoolean(displayMarksKey, markersDefault))
                this.putValue("Name", hideMarkerLabel);
            else
                this.putValue("Name", showMarkerLabel);
        }
    }
    
    class SetupMarkerAction extends AbstractAction
    {
        public SetupMarkerAction()
        {
            this.putValue("Name", LocalizedStrings.getString(bundle, "markers.settings"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            showMarkerDialog();
        }
    }
    
    //** Marker preferences constants **/
    
    public static final String markColorRedKey   = "MarkColorRed";
    public static final String markColorGreenKey = "MarkColorGreen";
    public static final String markColorBlueKey  = "MarkColorBlue";
    
    public static final int defaultRed   = 0x00;
    public static final int defaultGreen = 0x00;
    public static final int defaultBlue  = 0x00;
    
    public static final String alphaIntensityKey = "AlphaIntensity";
    public static final int defaultAlpha = 7;
    private static int alphaIntensity = 7;
    private ShowMarkerAction showMarkerAction;
    
    public class EditMarkerDialog extends EscapeDialog
    {
    	private JSpinner mRange;
    	private JButton mChooseColorButton;
    	private JTextField mColorShowTextField;
    	private JSpinner mMarkerAlpha;
    	private JButton mOK;
    	private JButton mCancel;

        public EditMarkerDialog(JFrame parent, String title)
        {
            super(parent, title, true);
            CreateEditMarkersDialog();
        }

        public void Show()
        {
        	Refresh();
        	this.setVisible(true);
        }

        public void Hide()
        {
            setVisible(false);
        }

        public JDialog GetDialog()
        {
            return this;
        }

        private void CreateEditMarkersDialog()
        {
            JPanel markersPanel = (JPanel) this.getContentPane();
            markersPanel.setLayout(new BorderLayout());

            JPanel mainPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.fill = GridBagConstraints.HORIZONTAL;

            mainPanel.add(CreateEditMarkersPanel(), gc);
            gc.gridy++;
            mainPanel.add(CreateButtonsPanel(), gc);

            markersPanel.add(mainPanel, BorderLayout.CENTER);
            this.pack();

            SetDialogSize();
            setLocationRelativeTo(UserInterface.getMainFrame());
        }

        private void SetDialogSize()
        {
        	Dimension dim = this.getSize();
        	// The packed width is widened by 30 pixels, and the height is unchanged.
        	dim.setSize(dim.width + 30, dim.getHeight());
        	this.setSize(dim);
        }

        private JPanel CreateEditMarkersPanel()
        {
            JPanel rangePanel = new JPanel();
            rangePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "page.marker")));
            rangePanel.setLayout(new GridBagLayout());
    
            GridBagConstraints gc = new GridBagConstraints();
            JLabel label = new JLabel(LocalizedStrings.getString(bundle, "marker.range"));
            gc.gridx = 0;
            gc.gridy = 0;
            gc.insets = new Insets(4, 4, 4, 4);
            gc.anchor = GridBagConstraints.EAST;
            rangePanel.add(label, gc);
    
            // The band height is limited to 1-100, which keeps the marker loops from using a zero
            // step.
            SpinnerNumberModel model = new SpinnerNumberModel(rangeStep, 1, 100, 1);
            mRange = new JSpinner(model);
    
            gc.gridx = 1;
            gc.insets = new Insets(4, 0, 4, 4);
            gc.anchor = GridBagConstraints.WEST;
    
            rangePanel.add(mRange, gc);
           
            label = new JLabel(LocalizedStrings.getString(bundle, "cr.color"));
            gc.gridx = 0;
            gc.gridy = 1;
            gc.insets = new Insets(4, 4, 4, 4);
            gc.anchor = GridBagConstraints.EAST;
            rangePanel.add(label, gc);
    
            gc.gridx = 1;
            gc.insets = new Insets(4, 0, 4, 4);
            rangePanel.add(CreateColorPanel(), gc);
            
            label = new JLabel(LocalizedStrings.getString(bundle, "marker.alpha"));
            gc.gridx = 0;
            gc.gridy = 2;
            gc.insets = new Insets(4, 4, 4, 4);
            rangePanel.add(label, gc);
            
            // Alpha ranges from 0 to 255, as java.awt.Color requires.
            model = new SpinnerNumberModel(markerColor.getAlpha(), 0, 255, 1);
            mMarkerAlpha = new JSpinner(model);
            
    
            gc.gridx = 1;
            gc.insets = new Insets(4, 0, 4, 4);
            gc.anchor = GridBagConstraints.WEST;
    
            rangePanel.add(mMarkerAlpha, gc);
    
            return rangePanel;
        }
    
        private JPanel CreateColorPanel()
        {
            JPanel colorPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
    
            gc.insets = new Insets(0, 0, 0, 2);
            gc.anchor = GridBagConstraints.CENTER;
            gc.weightx = 1;
            gc.gridwidth = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            mColorShowTextField = new JTextField(4);
            mColorShowTextField.setEditable(false);
            colorPanel.add(mColorShowTextField, gc);
    
            gc.gridx = 1;
            gc.fill = GridBagConstraints.NONE;
            gc.insets = new Insets(0, 0, 0, 0);
    
            mChooseColorButton = new JButton(LocalizedStrings.getString(bundle, "..."));
            mChooseColorButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    Color clr = mColorShowTextField.getBackground();
                    Color c = UiUtils.chooseColor(LocalizedStrings.getString(bundle, "keywords.choose.title"), GetDialog(), clr, "MarkerColors");
                    if (c != null)
                        mColorShowTextField.setBackground(c);
                }
            });
            colorPanel.add(mChooseColorButton, gc);

            return colorPanel;
        }

        private JPanel CreateButtonsPanel()
        {
        	JPanel mainPanel = new JPanel();
        	mainPanel.setLayout(new GridBagLayout());
        	
        	GridBagConstraints linkConstraints = new GridBagConstraints();
        	linkConstraints.anchor = GridBagConstraints.CENTER;
        	linkConstraints.insets = new Insets(6, 4, 4, 4);
            mOK = new JButton(UserInterface.okLabel);
            mOK.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Color clr = mColorShowTextField.getBackground();
                    // alphaIntensity is set before applyMarkerColor, because that method rebuilds
                    // the color with the stored alpha.
                    int a = (Integer) mMarkerAlpha.getModel().getValue();
                    alphaIntensity = a;
                    clr = new Color(clr.getRed(), clr.getGreen(), clr.getBlue(), a);
                    int r = (Integer) mRange.getModel().getValue();
                    setRangeStep(r);
                    applyMarkerColor(clr);
                    Hide();
                }
            });
            
            mCancel = new JButton(UserInterface.cancelLabel);
            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancel discards any edits by reloading the fields from the current static
                    // settings.
                    setVisible(false);
                    Refresh();
                }
            });
            linkConstraints.gridx = 0;
            linkConstraints.gridy = 0;
            mainPanel.add(mOK, linkConstraints);
            linkConstraints.gridx = 1;
            mainPanel.add(mCancel, linkConstraints);
            return mainPanel;
        }
        
        public void Refresh()
        {
        	mRange.setValue(rangeStep);
        	// The swatch shows the color fully opaque. Transparency is edited separately in the
        	// alpha spinner.
        	Color c = new Color(markerColor.getRed(), markerColor.getGreen(), markerColor.getBlue(), 255);
        	mColorShowTextField.setBackground(c);
        	mMarkerAlpha.setValue(alphaIntensity);
        }
    }
    
    class AWRChartExportAction extends Chart.ExportAction
    {
        @Override
    	public void actionPerformed(ActionEvent e)
        {
            if (!LicenseManager.isAtLeastProfessional())
            {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            super.actionPerformed(e);
        }
    };
        
    //** User notes ***************************************************************************/
    public static final String useNotesKey = "UseChartsNotes";
    public static final boolean defaultUseNotes = true;
    private static DisplayUserNotes displayNotesAction;
    private static AddUserNotesAction addNotesAction;
    private static Project addNotesProject;
        
    static class DisplayUserNotes extends AbstractAction
    {
        private static final String kDisplay = LocalizedStrings.getString(Application.getResourceBundle(), "chart.show.notes");
        private static final String kHide = LocalizedStrings.getString(Application.getResourceBundle(),"chart.hide.notes"); 
        private Project mCurrentProject;
        
        public DisplayUserNotes(Project currentProject)
        {
            LoadPrefs();
            mCurrentProject = currentProject;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // After storing the preference, all charts of the project are notified so they redraw
            // or remove their notes.
            if (getValue(Action.NAME).equals(kDisplay))
            {
                SavePrefs();
                this.putValue("Name", kHide);
            }
            else
            {
                SavePrefs();
                this.putValue("Name", kDisplay);
            }
            NotesDialog.NotifyCharts(mCurrentProject);
        }

        private void SavePrefs()
        {
            AwebrankApplication storage = Application.GetStorage();
            // This runs before the label flips. A "hide" label therefore means notes are being
            // turned off.
            if (getValue(Action.NAME).equals(kHide))
                storage.setBoolean(useNotesKey, false);
            else
                storage.setBoolean(useNotesKey, true);
        }

        private void LoadPrefs()
        {
            AwebrankApplication storage = Application.GetStorage();
            if (storage.getBoolean(useNotesKey, defaultUseNotes))
                this.putValue("Name", kHide);
            else
                this.putValue("Name", kDisplay);
        }
    }
    
    private static AddUserNotesAction getAddNotesAction(Project project)
    {
        // The action is shared while the same project is passed in. A different project gets a
        // new instance.
        if (addNotesAction == null || addNotesProject != project)
        {
            addNotesAction = new AddUserNotesAction(project);
            addNotesProject = project;
        }
        return addNotesAction;   
    }
    
    private static DisplayUserNotes getDisplayNotesAction(Project project)
    {
        // The action is shared while the same project is passed in. A different project gets a
        // new instance.
        if (displayNotesAction == null || displayNotesAction.mCurrentProject != project)
           displayNotesAction = new DisplayUserNotes(project);
        return displayNotesAction;    
    }

    
    /** Creates a popup menu for the chart panel */
    @Override
    protected void configurePopupMenu()
    {
        // These indices refer to the default menu built by the superclass. Each remove shifts
        // later items down, so the order of the steps below matters. Two removals at index 7 drop
        // two consecutive items, and zoom in, zoom out, fit and a separator then take indices 7 to
        // 10.
        popupMenu = chartPanel.getPopupMenu();
        popupMenu.remove(7);
        popupMenu.remove(7);
        
        popupMenu.add(new JMenuItem(new ZoomInAction()), 7);
        popupMenu.add(new JMenuItem(new ZoomOutAction()), 8);
        popupMenu.add(new JMenuItem(new FitAction()), 9);
        JPopupMenu.Separator separator = new JPopupMenu.Separator();
        popupMenu.add(separator, 10);
        
        // After the inserts above, index 11 holds the next two default items, and both are
        // dropped.
        popupMenu.remove(11);
        popupMenu.remove(11);
      
      	showMarkerAction = new ShowMarkerAction();
		JMenuItem markerItem = new JMenuItem(showMarkerAction);
		popupMenu.add(markerItem, 11);
		// Marker entries are always inserted so that the indices after them stay fixed. They are
		// only hidden when markers are not allowed.
		markerItem.setVisible(markerAllowed);
						
		markerItem = new JMenuItem(new SetupMarkerAction());
		popupMenu.add(markerItem, 12);
		markerItem.setVisible(markerAllowed);
						
		separator = new JPopupMenu.Separator();
		popupMenu.add(separator, 13);
		separator.setVisible(markerAllowed);
						
		// The notes actions are shared static instances, so every chart's menu drives the same
		// stored preference.
		popupMenu.add(new JMenuItem(getAddNotesAction(getProject())), 14);
		       
        popupMenu.add(new JMenuItem(getDisplayNotesAction(getProject())), 15);

        // Replace the export and save actions from superclass        
        popupMenu.remove(3);
        // Index 3 is replaced before index 2, so the removal at 2 does not shift the item just
        // placed at 3.
        popupMenu.add(new JMenuItem(new AWRChartExportAction()), 3);
        popupMenu.remove(2);
        popupMenu.add(new JMenuItem(new SaveAsAction()), 2);    

        // remove the first two items        
        popupMenu.remove(0);
        popupMenu.remove(0);
    }
    
    /// Chart data methods

    /**
     * Adds one time series to dataset
     * If <code>object</code> parameter is a time series, it will be simply added to dataset.
     * If it is a map or array of time series they all will be added.
     * Realize that series must be from {@link ChartTimeSeries}
     * @param object time series, map or array to be added
     * @param colorIndex index used to obtain a color for the series
     * @param addEmptySeries if <code>true</code> empty series will be added to dataset
     * @return the color index incremented with the number of added series
     */
    protected int addSeries(Object object, int colorIndex, boolean addEmptySeries)
    {
        if (object == null)
        {
            return colorIndex;
        }
        else
        if (object instanceof TimeSeries)
        {
            TimeSeries series = (TimeSeries) object;

            // A series is styled only if it has items or empty series are allowed, and, when a
            // legend exists, only if its key is enabled there. Skipped series do not consume a
            // color index.
            if ((addEmptySeries || series.getItemCount() != 0) &&
                (!hasLegend() || isSeriesEnabled(series.getKey().toString())))
            {
                applySeriesStyle(series, colorIndex++, getSeriesLimit());
            }
        }
        else
        if (object instanceof ArrayList)
        {
            colorIndex = addSeriesFromCollection((ArrayList) object, addEmptySeries, colorIndex);
        }
        else
        if (object instanceof HashMap)
        {
            colorIndex = addSeriesFromCollection(((HashMap)object).values(), addEmptySeries, colorIndex);
        }
        else
        if (object instanceof Hashtable)
        {
            colorIndex = addSeriesFromCollection(((Hashtable)object).values(), addEmptySeries, colorIndex);
        }
        
        return colorIndex;
    }

    /**
     * Adds multiple series to dataset
     * @param collection  collection to be added
     * @param addEmptySeries if <code>true</code> empty series will be added to dataset
     * @param colorIndex index used to obtain a color for the series
     * @return the color index incremented with the number of added series
     */
    protected int addSeriesFromCollection(Collection collection, boolean addEmptySeries, int colorIndex)
    {
        for (Object o : collection)
        {
            // Nested lists are added recursively with a running color index. Elements that are
            // neither lists nor time series are ignored.
            if (o instanceof ArrayList)
            {
                colorIndex = addSeriesFromCollection((ArrayList) o, addEmptySeries, colorIndex);
            }
            else
            if (o instanceof TimeSeries)
            {
                TimeSeries series = (TimeSeries) o;

                if ((addEmptySeries || series.getItemCount() != 0) &&
                    (!hasLegend() || isSeriesEnabled(series.getKey().toString())))
                {
                    applySeriesStyle(series, colorIndex++, getSeriesLimit());
                } 
            }
        }
        
        return colorIndex;
    }    

    /**
     * Adds empty but named series to the map for the start and end days, drawn in black.
     *
     * @param map - the map where to add data
     * @param begin - must be non-zero for the series to be added
     * @param end - must be non-zero for the series to be added
     * @param key - The key (series name)
     * @param rankDate - the rank date to set
     */
    protected void addDefaultSeries(HashMap map, int begin, int end, String key, int rankDate)
    {
        // Placeholders added through this method are always black and not copied.
        addSeriesToMap(map, begin, end, key, Color.BLACK, false, rankDate);
    }

    /**
     * Adds empty but named series to the map for the start and end days, if those days are missing.
     *
     * @param map - the map to add to
     * @param size - must be non-zero for the series to be added
     * @param bigSize - must be non-zero for the series to be added
     * @param name - the series name
     * @param c - the series color
     * @param copy - passed on to the series
     * @param days - the rank date to set
     */
    protected void addSeriesToMap(HashMap map, int size, int bigSize, String name, Color c, boolean copy, int days)
    {
        setRankDate(days);

        // Both values must be non-zero. Otherwise no placeholders are added, but the rank date is
        // still set.
        if (size != 0 && bigSize != 0)
        {
            String displayName = name;

            JulianDay jd = new JulianDay(startJulian);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(jd.GetGregorianDate());
            // Noon keeps the instant well inside the day, so a boundary case cannot resolve to the
            // neighbouring day.
            calendar.set(Calendar.HOUR_OF_DAY, 12); // otherwise JFreeChart may add new day when ties
            Day day = new Day(calendar.getTime());

            // A placeholder is added only when the map has no series for that day yet. Existing
            // data for the start or end day is never replaced.
            if (map.get(day) == null)
            {
                if (displayName != null)
                {
                    TimeSeries series;

                    series = new ChartTimeSeries(displayName, c, copy);
                    // The placeholder value lies far below zero. It gives the series a point on
                    // this day, so the domain reaches from startJulian to endJulian even when
                    // there is no data.
                    series.add(day, -1E07);
                    map.put(day, series);
                }
            }

            // The same placeholder step is repeated for the end day of the displayed range.
            jd = new JulianDay(endJulian);

            calendar.setTime(jd.GetGregorianDate());
            calendar.set(Calendar.HOUR_OF_DAY, 12); // otherwise JFreeChart may add new day when ties
            day = new Day(jd.GetGregorianDate());

            if (map.get(day) == null)
            {
                if (displayName != null)
                {
                    TimeSeries series;

                    series = new ChartTimeSeries(displayName, c, copy);
                    series.add(day, -1E07);
                    map.put(day, series);
                }
            }
        }
    }

    
    // Annotations
    
    private void clearAnnotations()
    {
        // When notes are disabled or no list has been set, nothing happens, and any annotations
        // already on the plot stay there.
        if (!isNotesEnabled())
        {
            return;
        }
        
        if (null == itemList)
        {
            return;
        }

        XYPlot plot = getChart().getXYPlot();
        
        if (null != seriesMap)
        {
            for (NoteAnnotation noteAnnotation : (Collection<NoteAnnotation>) seriesMap.values())
            {
                plot.removeAnnotation(noteAnnotation.annotation);
            }
            seriesMap.clear();
        }
        
        drawAnnotations();
    }
    
    private void drawAnnotations()
    {
        if (!isNotesEnabled())
        {
            return;
        }
        
        if (null == itemList)
        {
            return;
        }

        XYPlot plot = getChart().getXYPlot();

        DateAxis horizontalAxis = (DateAxis)plot.getDomainAxis();
        DateRange range = (DateRange)horizontalAxis.getRange();
      
        // Only notes whose day lies inside the current domain axis range are drawn.
        for (Note pNote : (ArrayList<Note>)itemList)
        {
            if (isInRange(range, pNote.getDate()))
            {
                addAnnotation(pNote);
            }
        }
    }
      
    private boolean isInRange(DateRange range, int day)
    {
        JulianDay upperDay = new JulianDay(range.getUpperDate());
        int upper = upperDay.GetJulianDay();
        JulianDay lowerDay = new JulianDay(range.getLowerDate());
        int lower = lowerDay.GetJulianDay();
                
        // Both ends are inclusive, and they are compared as Julian day numbers of the axis range.
        if (upper >= day && lower <= day)
        {
            return true;
        }
        return false;
    }
    
    private double getRangeMax()
    {
    	XYPlot plot = getChart().getXYPlot();
    	if (zoomMillis == 0)
    	{
    		return plot.getRangeAxis().getRange().getUpperBound();
    	}
    	else
    	{
    		double upperBound = plot.getRangeAxis().getRange().getUpperBound();
    		// When a zoom span is set, the notes' lines reach 10% above the axis top. For example,
    		// an upper bound of 50 gives 55.
    		return upperBound + upperBound / 10.0;
    	}
    }
      
    
    private void addAnnotation(Note pNote)
    {
        XYPlot plot = getChart().getXYPlot();
        
        // The line is drawn at the first millisecond of the note's day. It runs vertically from 0
        // up to getRangeMax().
        long gregorianDateMillis = new Day(pNote.getGregorianDate()).getFirstMillisecond();

        double maxY = getRangeMax(); 
        long minX = gregorianDateMillis;

        double maxX = minX;
        double minY = 0;
        
        XYLineAnnotation note = new XYLineAnnotation(minX, maxY, maxX, minY, annotationStroke, fadeColor(pNote.getColor()));
        
        String formattedNoteDate = Application.GetDateFormatter().formatDate(pNote.getGregorianDate());
        
        String priority = null;
             
        // Type 1 maps to to-do, -1 maps to important, and any other value falls back to normal.
        switch (pNote.getType())
        {
        case 1: // to do
            priority = NotesDialog.kTODO;
            break;
        case -1: // important
            priority = NotesDialog.kImportant;
            break;
        default:
            priority = NotesDialog.kNormal;
            break;
        }
        
        note.setToolTipText(buildTooltip(formattedNoteDate, priority, pNote.getMessage(), pNote.getColor()));
        
        plot.addAnnotation(note);
        registerAnnotation(note, pNote);
    }
           
    private String buildTooltip(String date, String priority, String message, Color color)
    {
        StringBuffer strBuf = new StringBuffer("<html><body><b>");
        strBuf.append(date).append("&nbsp;-&nbsp;");
        strBuf.append("<font color=\"").append(TextEscaper.toHexString(color)).append("\">");;
        strBuf.append(priority).append("</font></b><br>");
        strBuf.append("<font color=\"").append(TextEscaper.toHexString(color)).append("\">");
        
        // The message is wrapped at 30 characters, and the resulting newlines become HTML breaks
        // so the tooltip shows several lines.
        String wrappedText = AbstractUserInterface.wrapLines(message, 30);
        
        strBuf.append(wrappedText.replaceAll("\n", "<br>"));
        strBuf.append("</font></body></html>");
        
        return strBuf.toString();
    }
    
    private void registerAnnotation(XYLineAnnotation annot, Note pNote)
    {
        if (null == seriesMap)
        {
            seriesMap = new HashMap<String, NoteAnnotation>();
        }
        
        NoteAnnotation noteEntry = new NoteAnnotation(annot, pNote);
        // The annotation is registered under its tooltip text, which is the key the double-click
        // handler looks up.
        seriesMap.put(annot.getToolTipText(), noteEntry);
    }
    
    
    //** Marker Methods ***********************************************************************/
    private void drawAlternatingMarkers()
    {
        getChart().getXYPlot().clearRangeMarkers();
        if (chartPanel != null)
            chartPanel.restoreAutoBounds();

        // The axis upper bound is truncated to int, and it is read after the auto bounds are
        // restored so the bands cover the full data range.
        int range = (int)getChart().getXYPlot().getRangeAxis().getUpperBound();

        boolean isOrange = false;
        int i = 0;
        int j = -1;

        // Bands alternate starting with the faint paint. For example, an upper bound of 25 with
        // step 10 gives 0-10 faint, 10-20 colored and 20-30 faint.
        for (i = 0; i < range; i += rangeStep)
        {
            addMarker(isOrange, i, i + rangeStep);
            isOrange = !isOrange;
        }

        // One extra band past the loop covers the top of the axis, and it takes the same paint as
        // the last band. In the example above, 30-40 is faint. With an upper bound of 0 the loop
        // is skipped, and this single band 0-step is colored.
        addMarker(!isOrange, i, i + rangeStep);  
    }

    private void loadMarkerSettings()
    {
        AwebrankApplication storage = Application.GetStorage();
        rangeStep = storage.getInt(rangeKey, defaultRange);
       
        int red = storage.getInt(markColorRedKey, defaultRed);
        int green = storage.getInt(markColorGreenKey, defaultGreen);
        int blue = storage.getInt(markColorBlueKey, defaultBlue);
        alphaIntensity = storage.getInt(alphaIntensityKey, defaultAlpha);
        markerColor = new Color(red, green, blue, alphaIntensity);   
    }

    private void addMarker(boolean isOrange, int start, int end)
    {
        IntervalMarker im = new IntervalMarker(start, end);
        // No outline, so adjacent bands meet without visible borders.
        im.setOutlinePaint(null);

        if (isOrange)
        {
            im.setPaint(markerColor);
        }
        else
        {
            // markerPaint is white with alpha 7, which is almost transparent.
            im.setPaint(markerPaint);
        }
        getChart().getXYPlot().addRangeMarker(im, Layer.BACKGROUND);    
    }
    
    // (re)create the markers
    private void drawMarkers()
    {
        getChart().getXYPlot().clearRangeMarkers();  
        if (chartPanel != null)
            chartPanel.restoreAutoBounds();
        
        int range = (int)getChart().getXYPlot().getRangeAxis().getUpperBound();
        boolean isOrange = false;
        int i=0;
        
        // All bands use the faint paint with a fixed step of 10, so markers are effectively hidden
        // while the range stays filled. The stored rangeStep is ignored here.
        for (i=0; i<range; i+=10)
            addMarker(isOrange, i, i+10);
        
        addMarker(isOrange, i, i+10);    	
    }
    private void showMarkerDialog() 
    {
    	if (markerDialog == null)
    		markerDialog = new EditMarkerDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(bundle, "markers.settings"));
   
    	markerDialog.Show();
    }
    private void saveMarkerSettings()
    {
        AwebrankApplication storage = Application.GetStorage();
        storage.setInt(rangeKey, rangeStep);
        
        storage.setInt(markColorRedKey, markerColor.getRed());
        storage.setInt(markColorGreenKey, markerColor.getGreen());
        storage.setInt(markColorBlueKey, markerColor.getBlue()); 
        storage.setInt(alphaIntensityKey, alphaIntensity); 		
    }
    
    /**
     * Always returns <code>false</code>
     */
    @Override
    protected boolean isDataAvailable()
    {
        return false;
    }

    /**
     * Get the {@link DatabaseAccess} that is associated with this chart, or the chart itself if there is none
     */
    protected DatabaseAccess getDataSource()
    {
        // When no source was given, the chart itself serves as the data source, so the result is
        // never null.
        return dataSource == null ? this : dataSource;
    }

    /**
     * Gets a {@code FoundURL} from the project
     * @param qName qualified name of {@code FoundURL} to load
     * @param dataSource dataSourse to use for the load
     * @return the found URL, or <code>null</code> if the name does not end in a path segment without a dot
     */
    protected FoundURL getFoundURL(String qName, DatabaseAccess dataSource)
    {
        if (!qName.matches("\\w+://.+?/[^/.]+?"))   // treat the url as a directory
            return null;
        qName += "/";
        return getProject().GetURL(qName, dataSource);
    }

    /**
     * Convenience method for checking if a key is present within a range.
     * @param high upper limit
     * @param low lower limit
     * @param intHashSet keys to check
     * @return <code>true</code> if one or more keys are present within the interval
     */
    protected boolean hasKeyInRange(int high, int low, IntHashSet intHashSet)
    {
        // A negative low, a null set or an empty set always gives false. Note that the high bound
        // comes first in the parameter list.
        if (low < 0 || intHashSet == null || intHashSet.size() == 0)
        {
            return false;
        }
        for (int key : intHashSet.getKeys())
        {
            // Both bounds are exclusive. With low 5 and high 10, the keys 5 and 10 do not count
            // but 6 does.
            if (low < key && key < high)
                return true;
        }

        return false;
    }
}
