package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A <code>JComboBox</code> used to provide formatting for integer
 * valued elements. It will show a range instead of a number
 */


public class RangeCombo extends JCombo
{
	private ValuesRender mRender;
	
	public RangeCombo()
	{
		super();
	}
	
	/**
	 * Adds an item and specialize
	 * the first time this is called
	 */
	public void addItem(Object item)
	{
		// The custom renderer is installed lazily, on the first added item, so an empty combo
		// keeps the default renderer.
		if (mRender == null) {
			mRender = new ValuesRender();
			setRenderer(mRender);
		}
		super.addItem(item);
	}
	
	/**
	 * This renderer is a specialized renderer for displaying
	 * integers that are used as a range (firstval - lastval)
	 */
	private static class ValuesRender extends DefaultListCellRenderer
	{
		private final String kMessage = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"backup.stop");
	
		public ValuesRender()
		{
			super();
		}
	
		/**
		 * Returns the component that will handle the rendering
		 * @param list the list to be rendered
		 * @param value the value to render
		 * @param index the index of the rendered value
		 * @param isSelected is item in the list selected
		 * @param cellHasFocus does this component have the focus?
		 * @return the component handling the rendering
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{		
			Component comp = super.getListCellRendererComponent(list, value, index,  isSelected, cellHasFocus);
			if( value != null )
			{
		    	// Items are assumed to be strings. A non-string value would throw
		    	// ClassCastException here.
		    	String toShow = (String)value;
		    	try {
		    		long val = Long.parseLong(toShow);
		    		// Numeric items are shown as a range from 1. For example, "5" becomes "1
		    		// <message> 5". Values that are not numbers are shown unchanged.
		    		toShow = "1 " + kMessage + " " + val;
		    	}
		    	catch (Exception e) {
		    	}
				setText( toShow );
		    }
		    return comp;
		}	
		
	}
}
