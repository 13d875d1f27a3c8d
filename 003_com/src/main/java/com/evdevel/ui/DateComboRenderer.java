/*
 * Renders DateEntry values in a list or combo box, showing a localised "no updates" text for an
 * entry whose Julian day is -1 and the entry's own string form otherwise.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DateEntry;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.util.logging.Level;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DateComboRenderer extends DefaultListCellRenderer
{
  /**
   * Read from the application resource bundle once, when the class loads.
   */
  public static final String kNoUpdates = LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "cr.noupdate" ) ;
  
  @Override
  public Component getListCellRendererComponent( JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
	{
		// The default renderer first sets colours and the value's string form; the code below only
		// replaces the text.
		super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus);
		if( value !=null )
		{
			try
			{
				 DateEntry date = (DateEntry)value;
				 // A Julian day of -1 marks the "no update" entry; any other day shows
				 // date.toString().
				 if( date.getJulianDay().GetJulianDay() ==-1 )
					setText( kNoUpdates );
				 else
					setText( date.toString() );
			}
			catch( Exception ex )
			{
				// A non-DateEntry value or a failing conversion is logged, and the cell keeps the
				// text the default renderer gave it.
				AbstractApplication.log(Level.INFO,  "unable to convert datecombo value from string to long", ex );
			}
		}
		return this;
	}
}
