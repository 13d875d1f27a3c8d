package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.data.CalendarComboBoxViewDefault;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

/*
 * This class contains the panel that manages the DatePanel components. 
 * Extend it if you want to change/extend some of its capabilities.
 */
public class DatePanel
{
    protected JComboBox startRangeCombo;
    protected JComboBox stopRangeCombo;

    private CalendarComboBox startCalendar;
    private CalendarComboBox stopCalendar;
    
    private JLabel startLabel;
    private JLabel stopLabel;
    
    /** The starting day of the range */
    protected int startDay;
    /** The stoping day of the range */
    protected int stopDay;
    
    public static final int BEGINNING = 0;
    public static final int LAST_UPDATE = -1;
    
    protected static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
    
    public static final String DEFAULT_RANGE_START = com.evdevel.util.Messages.getString( resourceBundle, "backup.beginning" );
    public static final String DEFAULT_RANGE_STOP  = com.evdevel.util.Messages.getString( resourceBundle, "lastupdate" );
    public static final String DEFAULT_CUSTOM_RANGE = com.evdevel.util.Messages.getString( resourceBundle, "backup.button.select" );
    
    /** The dialog containing this panel */
    protected JDialog owner;
    /** The date listener used by the start calendar */
    private DateListener startDateListener;
    /** Controls when the start date listener is enabled */
    private boolean startListenerEnabled;
    /** The date listener used by the stop calendar  */
    private DateListener stopDateListener;
    /** Controls when the stop date listener is enabled */
    private boolean stopListenerEnabled;
    /** The accessor that manages the data & domain object */
    protected Project2 project;
  
    /** The current selected index start combo box JComboBox*/
    private int startSelectedIndex = -1;
    
    /*
     * Class constructor. Stores the project and the dialog.
     * @param project The manager that accesses the data.
     * @param aDialog The dialog containing the component built by this class.
     */
    public DatePanel( Project2 project, JDialog aDialog )
    {
        owner = aDialog;
        this.project = project;
    }
    
    /**
     * Sets the new dialog containing this panel.
     */
    public void setOwner( JDialog aDialog )
    {
    	owner = aDialog;
    }
    
    /**
     * Resets the start day and the stop day to the last update.
     */
    public void reset()
    {
        // -1 is LAST_UPDATE, so both ends fall back to the last update and the calendars are
        // disabled until a custom date is chosen.
        startDay = -1;
        stopDay = -1;
		setCalendarEnabled( startCalendar, false );
		setCalendarEnabled( stopCalendar, false );
		
        startRangeCombo.setSelectedItem(IntegerUtils.valueOf( startDay ));
        // This records the index that isRangeValid restores when a later start selection is
        // rejected.
        startSelectedIndex = startRangeCombo.getSelectedIndex();
            
        stopRangeCombo.setSelectedItem(IntegerUtils.valueOf( stopDay ));

        refreshRangeDates();
    }
    
    /**
     * Refreshes the ranges dates after the changes in the combo boxes.
     */
    protected void refreshRangeDates()
    {
	    	// A null selection ends the refresh early, so the stop calendar is also left untouched
	    	// when the start combo has no selection.
	    	Integer startItem = (Integer)startRangeCombo.getSelectedItem();
	    if ( startItem == null ) return;
			int startIndex = startItem.intValue();
		    applyRangeMode( startCalendar, startDateListener, startIndex );

			Integer stopItem = (Integer)stopRangeCombo.getSelectedItem();
		if ( stopItem == null ) return;
			int stopIndex = stopItem.intValue();
	    	applyRangeMode( stopCalendar, stopDateListener, stopIndex );
    }
    
    /**
     *   Applies range mode (beginning, last update) to one of the calendard boxes.
     */
    protected void applyRangeMode( CalendarComboBox box, DateListener dateListener, int index )
    {
       // sets date for beginning and last update, to the corresponding calendar box
       box.getCalendarComponent().removeDateListener(dateListener);
       // A custom Julian day number matches neither case, so a custom selection keeps whatever
       // date the user picked.
       switch ( index )
       {
           case BEGINNING:
               box.setDate( (new JulianDay( getStartDay() )).GetGregorianDate() );
               break;

           case LAST_UPDATE:
               box.setDate( (new JulianDay( getStopDay() )).GetGregorianDate() );
               break;
       }
       
       box.getCalendarComponent().addDateListener(dateListener);
    }
    
    /**
     * Setup the combo boxes.
     * @param start The start position.
     * @param stop The stop position.
     */
    public void setRange( int start, int stop )
    {
		// Both listeners stay detached while this method moves the calendars, so none of these
		// programmatic date changes are validated. They are attached again at the end.
		startCalendar.getCalendarComponent().removeDateListener( startDateListener );
		startListenerEnabled = false;
		stopCalendar.getCalendarComponent().removeDateListener( stopDateListener );
		stopListenerEnabled = false;
		
        startLabel.setText(com.evdevel.util.Messages.getString(resourceBundle, "backup.timerangestart")+": ");
        startDay = start;
        // 0 and -1 are the BEGINNING and LAST_UPDATE markers. startDay is replaced by the
        // project's real day, so after this call it holds a Julian day number rather than a
        // marker.
        if ( startDay == 0 ) // beginning
        {	
			setCalendarEnabled( startCalendar, false );
			startDay = project.GetFirstUpdateDay();
			startCalendar.setDate( (new JulianDay( startDay )).GetGregorianDate() );
			startRangeCombo.setSelectedItem( IntegerUtils.valueOf( 0 ));
        }
        else if ( startDay == -1 ) // last update
        {
			setCalendarEnabled( startCalendar, false );
			startDay = project.GetLastUpdateDay();
			startCalendar.setDate( (new JulianDay( startDay )).GetGregorianDate() );
			startRangeCombo.setSelectedItem(IntegerUtils.valueOf( -1 ));
        }
        else // specific date
        {
			setCalendarEnabled( startCalendar, true );
			startCalendar.setDate( (new JulianDay( startDay )).GetGregorianDate() );
            // In both combos a custom date is the last item, so it is selected by position. The
            // stored value is the day the panel was built, not this date.
            startRangeCombo.setSelectedIndex( startRangeCombo.getItemCount() - 1 );
        }
        startSelectedIndex = startRangeCombo.getSelectedIndex();
            
        stopLabel.setText(com.evdevel.util.Messages.getString(resourceBundle, "backup.timerangestop")+": " );
        stopDay = stop;
        if ( stopDay == -1 ) // Last update
        {
			setCalendarEnabled( stopCalendar, false );
			stopDay = project.GetLastUpdateDay();
			stopCalendar.setDate((new JulianDay(stopDay)).GetGregorianDate());
			stopRangeCombo.setSelectedItem(IntegerUtils.valueOf( -1 ));
        }
        else
        {
			setCalendarEnabled( stopCalendar, true );
			stopCalendar.setDate((new JulianDay(stopDay)).GetGregorianDate());
            stopRangeCombo.setSelectedIndex(stopRangeCombo.getItemCount() - 1);
        }

		startCalendar.getCalendarComponent().addDateListener( startDateListener );
		startListenerEnabled = true;
		stopCalendar.getCalendarComponent().addDateListener( stopDateListener );
		stopListenerEnabled = true;
    }
    
    /**
     * Build the panel containing all of the swing objects.
     * @return The newly created panel.
     */
    public JPanel buildPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel( gridbag );
        startLabel = new JLabel( com.evdevel.util.Messages.getString( resourceBundle, "backup.timerangestart" ) + ": " );
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets( 4, 4, 4, 4 );
        panel.add( startLabel, c );

        startRangeCombo = new JComboBox();
        populateStartCombo();
        setStartRenderer();
        startRangeCombo.addItemListener( new ComboItemListener( startRangeCombo ) );
        // The calendars must exist before refreshRangeDates or setRange runs. Both of those
        // dereference them.
        startCalendar = new CalendarComboBox();
    	startCalendar.getCalendarComponent().setCalendarRendererProvider(new CalendarRendererProviderRoundRect());
        startCalendar.setDateFormat( AbstractApplication.GetDateFormatter().getDateFormat() );
		
        c.gridx = 1;
        c.gridy = 1;
        panel.add( startRangeCombo , c);
        c.gridx = 2;
        panel.add( startCalendar , c);
            
        stopLabel = new JLabel( com.evdevel.util.Messages.getString( resourceBundle, "backup.timerangestop" ) + ": " );
        c.gridx = 0;
        c.gridy = 2;
        panel.add( stopLabel, c );
            
        stopRangeCombo = new JComboBox();
        populateStopCombo();
        setStopRenderer();
        stopRangeCombo.addItemListener( new ComboItemListener( stopRangeCombo ) );
        stopCalendar = new CalendarComboBox();
        stopCalendar.getCalendarComponent().setCalendarRendererProvider(new CalendarRendererProviderRoundRect());
        stopCalendar.setDateFormat( AbstractApplication.GetDateFormatter().getDateFormat() );
            
        c.gridx = 1;
        c.gridy = 2;
        panel.add( stopRangeCombo, c );
            
        c.gridx = 2;
        panel.add( stopCalendar, c );

        // The enabled flag lets the combo listener and setRange mute validation without having to
        // remove the listener.
        startDateListener = new DateListener() {
			public void dateChanged(Date date) {
				if( !startListenerEnabled )
					return;
				
				validateBoxDate( startCalendar );
				
				startCalendar.revalidate();
				startCalendar.repaint();
			}
		};
		startCalendar.getCalendarComponent().addDateListener( startDateListener );
		startListenerEnabled = true;

		stopDateListener = new DateListener() {
			public void dateChanged(Date date) {
				if( !stopListenerEnabled )
					return;
				
				validateBoxDate( stopCalendar );

				stopCalendar.revalidate();
				stopCalendar.repaint();
			}
		};
		stopCalendar.getCalendarComponent().addDateListener( stopDateListener );
		stopListenerEnabled = true;
		
		return panel;
    }
    
    /** 
     * Populate the start range combo box
     */
    protected void populateStartCombo()
    {
        Vector vec = new Vector();
        
        vec.add( IntegerUtils.valueOf(BEGINNING) );
        vec.add( IntegerUtils.valueOf(LAST_UPDATE) );
        // The third entry is today's Julian day number. Any value other than 0 or -1 is treated as
        // a custom date, and the renderer labels it as such.
        vec.add( IntegerUtils.valueOf(new JulianDay().GetJulianDay()) );
        
        DatePanel.VectorComboModel model = new DatePanel.VectorComboModel( vec );
        startRangeCombo.setModel( model );
    }
    
    /** 
     * Set the cell renderer for the start range combo box
     */
    protected void setStartRenderer()
    {
        DatePanel.DateComboBoxRenderer renderer = new DatePanel.DateComboBoxRenderer();
        startRangeCombo.setRenderer( renderer );
    }
    
    /** 
     * Populate the stop range combo box
     */
    protected void populateStopCombo()
    {
        Vector vec = new Vector();
        
        // The stop combo offers no BEGINNING entry, so stopDay is only ever -1 or a Julian day
        // number.
        vec.add(IntegerUtils.valueOf(LAST_UPDATE));
        vec.add(IntegerUtils.valueOf(new JulianDay().GetJulianDay()));
        
        DatePanel.VectorComboModel model = new DatePanel.VectorComboModel( vec );
        stopRangeCombo.setModel( model );
    }
    
    /** 
     * Set the cell renderer for the stop range combo box
     */
    protected void setStopRenderer()
    {
        DatePanel.DateComboBoxRenderer renderer = new DatePanel.DateComboBoxRenderer();
        stopRangeCombo.setRenderer( renderer );
    }

    public boolean isFirstItemSelected()
    {
    	return startRangeCombo.getSelectedIndex() == 0;
    }
    
    /**
     * Returns the start of the period.
     * @return The start of the period for which this backup is configured.
     */
    public int getStartDay()
    {
		// For BEGINNING the real first-update day is cached in startDay, so the marker is lost.
		// LAST_UPDATE is looked up again on each call.
		if ( startDay == BEGINNING )
		{
			startDay = project.GetFirstUpdateDay();
		}
		else if ( startDay == LAST_UPDATE )
		{
			return project.GetLastUpdateDay();
		}
		
        return startDay;
    }

    /**
     * Returns the end of the period.
     * @return The end of the period for which this backup is configured.
     */
    public int getStopDay()
    {
		if ( stopDay == LAST_UPDATE )
		{
			return project.GetLastUpdateDay();
		}
    
		return stopDay;
	}
	
	public boolean isStartBeginning()
	{
		Integer startItem = (Integer)startRangeCombo.getSelectedItem();
		return ( startItem != null && startItem.intValue() == BEGINNING );
	}

    public boolean isStartLastUpdate()
    {
    	Integer startItem = (Integer)startRangeCombo.getSelectedItem();
    	return ( startItem != null && startItem.intValue() == LAST_UPDATE );
    }

    public boolean isStopLastUpdate()
    {
    	Integer stopItem = (Integer)stopRangeCombo.getSelectedItem();
    	return ( stopItem != null && stopItem.intValue() == LAST_UPDATE );
    }
	
	/**
	 * Enable/disable all calendar box components to achieve correct painting
	 * */
	private void setCalendarEnabled( CalendarComboBox box, boolean enabled )
	{
		// The box is repainted before the children change state. The calendar's children are
		// toggled one by one because only that gives correct painting.
		box.revalidate();
		box.repaint();
		
		Component[] components  = box.getComponents();
		
		for ( int i = 0; i < components.length; ++i )
		{
			components[ i ].setEnabled( enabled );
		}
	}
	
	private void validateBoxDate( CalendarComboBox box )
	{
		Date date = box.getDate();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime( date );
		
		// Calendar.MONTH counts from 0, so the month is given one added. For example, March gives
		// 2, and 2 + 1 = 3.
		int day = cal.get( Calendar.DAY_OF_MONTH );
		int month = cal.get( Calendar.MONTH );
		int year = cal.get( Calendar.YEAR );

		JulianDay jday = new JulianDay( year, month + 1, day );
		JulianDay today = new JulianDay();

		if ( box.equals( startCalendar ) )
		{
			// the start date was selected
			
			int stopDay = this.stopDay;
			if ( this.stopDay == -1 ) stopDay = new JulianDay().GetJulianDay();
			
			int start = jday.GetJulianDay();
			
			// A start date is accepted only if it is no later than today and no later than the
			// stop date. On rejection the box goes back to getStartDay().
			if ( today.GetJulianDay() >= start && stopDay >= start )
			{
				// the start date is valid, save it
				startDay = jday.GetJulianDay();
			}
			else
			{
				JOptionPane.showMessageDialog(
					null,									// parent
					com.evdevel.util.Messages.getString( resourceBundle, "backup.timerange.warning.start" ),	// text
					com.evdevel.util.Messages.getString( resourceBundle, "error" ),							// title
					JOptionPane.ERROR_MESSAGE );							// icon
				
				// we reset the date back
				box.setDate( (new JulianDay( getStartDay() )).GetGregorianDate() );
			}
		}
		else
		{
			// the stop date was selected
			int stop = jday.GetJulianDay();
			// The stop date must lie between the start day and today, inclusive. getStartDay()
			// turns a marker such as 0 or -1 into a real day.
			if ( stop >= getStartDay() && stop <= today.GetJulianDay() )
			{
				// the stop date is valid, save it
				stopDay = jday.GetJulianDay();
			}
			else
			{
				JOptionPane.showMessageDialog(
					null,														// parent
					com.evdevel.util.Messages.getString(resourceBundle, "backup.timerange.warning.stop"),				// text
					com.evdevel.util.Messages.getString(resourceBundle, "error"),										// title
					JOptionPane.ERROR_MESSAGE );								// type of dialog
				
				// we reset the date back
				box.setDate((new JulianDay(getStopDay())).GetGregorianDate());
			}
		}
	}

    /**
     * This class is used by the combo boxes to provide default values
     */
    protected static class VectorComboModel implements ComboBoxModel 
    {
        public Vector items;
        private Object selection;
        
        public VectorComboModel( Vector vec )
        {
            items = vec;
        }
        public Object getSelectedItem()
        {
            return this.selection;
        }
        public void setSelectedItem(Object anItem)
        {
            // A value not in the list clears the selection to null. Every caller that casts the
            // selection to Integer therefore checks for null.
            this.selection = items.indexOf( anItem ) > -1 ? anItem : null;
        }
        public int getSize()
        {
            return items.size();
        }
        public Object getElementAt(int param)
        {
            return items.elementAt( param );
        }
        /**
         * Listeners are never registered, so changes to items do not notify the combo box. The
         * list is expected to stay fixed after it is built.
         */
        public void addListDataListener(ListDataListener aListener)
        {
            
        }
        public void removeListDataListener( ListDataListener aListener)
        {
            
        }
    };
    
    /**
     * This class is used to do the rendering of the date combo boxes
     */
    protected static class DateComboBoxRenderer extends DefaultListCellRenderer 
    {
        private String mDefaultRangeStartStr;
        private String mDefaultRangeStopStr;
        private String mDefaultCustomRangeStr;
        
        public DateComboBoxRenderer()
        {
            this( 
                DatePanel.DEFAULT_RANGE_START, 
                DatePanel.DEFAULT_RANGE_STOP, 
                DatePanel.DEFAULT_CUSTOM_RANGE 
                );
        }
        
        public DateComboBoxRenderer( String startStr, String stopStr, String customStr )
        {
            mDefaultRangeStartStr = startStr;
            mDefaultRangeStopStr  = stopStr;
            mDefaultCustomRangeStr = customStr;
        }

		@Override
        public Component getListCellRendererComponent( JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus ) 
        {
            Integer intObj = (Integer)value;
            // A null value, which means no selection, leaves the previous text on the reused
            // renderer.
            if ( intObj == null ) return this;

            int dayNumber = intObj;

            switch ( dayNumber )
            {
                case BEGINNING:
                    setText( mDefaultRangeStartStr );
                    break;

                case LAST_UPDATE:
                    setText( mDefaultRangeStopStr );
                    break;

                default:
                    setText( mDefaultCustomRangeStr );
            }

            if ( isSelected ) 
            {
                setBackground( list.getSelectionBackground() );
                setForeground( list.getSelectionForeground() );
            } 
            else 
            {
                setBackground( list.getBackground() );
                setForeground( list.getForeground() );
            }
            return this;
        }
        
    };
  
    /*
     * This is an internal class used by the range combo boxes of the DatePanel class. 
     * Extend it or write another version if want to change the DatePanel logic.
     */
    protected class ComboItemListener implements ItemListener
    {
        /** The combo box for which this listener is registered */
        private JComboBox combo;
   
        /*
         * Class constructor.
         * @param comboBox The combo box for which this listener is registered.
         */
        public ComboItemListener( JComboBox comboBox )
        {
            combo = comboBox;
            if ( null == combo )
            {
                throw new IllegalArgumentException( "The combo box cannot be null!" );
            }
        }
        
        /**
         * Method invoked when an item is selected in the combo box.
         */
        public void itemStateChanged( ItemEvent e )
        {
			// While setRange or isRangeValid holds the flag false, selection events from that
			// combo are ignored. This stops re-entry during programmatic changes.
			if( e.getSource().equals( startRangeCombo ) && !startListenerEnabled )
				return;
			
			if( e.getSource().equals( stopRangeCombo ) && !stopListenerEnabled )
				return;
			
            if ( e.getStateChange() == ItemEvent.SELECTED )
            {
            	Integer selectedItem = (Integer)combo.getSelectedItem();
            	if( selectedItem == null )	
            		return;
    
                int selectedIndex = selectedItem.intValue();   
                // In this branch the value is a marker, not a Julian day number.
                if ( selectedIndex == BEGINNING || selectedIndex == LAST_UPDATE )
                {
					// the beginning or the last update is selected, disable the calendar
					if ( combo.equals( startRangeCombo ) )
					{
						// A start marker that would fall after the stop is rejected. isRangeValid
						// restores the previous start selection and startDay is kept.
						if ( !isRangeValid( selectedIndex, stopDay ) ) return;
						startDay = selectedIndex;
					}
					else if ( combo.equals( stopRangeCombo ) )
					{
						stopDay = selectedIndex;
					}

					setRangeEnabled( false );
                }
                else
                {
					setRangeEnabled( true );
									
					if ( combo.equals( startRangeCombo ) )
					{
						( (CalendarComboBoxViewDefault)startCalendar.getCalendarComboBoxView() ).getButtonDown().doClick();
					}
					else
					{
						( (CalendarComboBoxViewDefault)stopCalendar.getCalendarComboBoxView() ).getButtonDown().doClick();					
					}
                }
				
				if ( combo.equals( startRangeCombo ) )
				{
					// keep track of current start selected index, for future restore
					startSelectedIndex = combo.getSelectedIndex();
				}
				
				refreshRangeDates();
            }
        }

		/**
		 * Markers are first turned into real days. BEGINNING becomes the first update day and
		 * LAST_UPDATE becomes the last update day, then the two days are compared.
		 */
		private boolean isRangeValid( int start, int stop )
		{
			if ( start == BEGINNING )
			{
				start = project.GetFirstUpdateDay();
			}
			else if ( start == LAST_UPDATE )
			{
				start = project.GetLastUpdateDay();
			}
			if ( stop == LAST_UPDATE )
			{
				stop = project.GetLastUpdateDay();
			}
			else if( stop == BEGINNING )
			{
				stop = project.GetFirstUpdateDay();
			}
			
			if ( start > stop ) {
		    	JOptionPane.showMessageDialog(
											  null,						// parent
											  com.evdevel.util.Messages.getString( resourceBundle, "backup.timerange.warning.start" ),	// text
											  com.evdevel.util.Messages.getString( resourceBundle, "error" ),							// title
											  JOptionPane.ERROR_MESSAGE );							// icon
		    	
				// restore the selection and disable the item state listener, since the 
				// selection procedure will trigger this ItemListener as well
				boolean listenerWasEnabled = false;
				// The flag is cleared so that restoring the selection does not run
				// itemStateChanged again and show the dialog a second time.
				if ( startListenerEnabled )
				{
					startListenerEnabled = false;
					listenerWasEnabled = true;
				}
		    	combo.setSelectedIndex( startSelectedIndex );
				if ( listenerWasEnabled )
				{
					// Because the flag was set to false just above, negating it puts it back to
					// true.
					startListenerEnabled = !startListenerEnabled;
				}
				
				return false;
			}
			
			return true;
		}

		private void setRangeEnabled( boolean enabled )
		{
			if ( combo.equals( startRangeCombo ) )
			{
				setCalendarEnabled( startCalendar, enabled );
			}
			else if ( combo.equals( stopRangeCombo ) )
			{
				setCalendarEnabled( stopCalendar, enabled );
			}
		}
    }
}
