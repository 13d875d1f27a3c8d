/*
 * Renders CSSStyleItem entries in a Swing list or combo box, showing the style name with its first
 * letter upper-cased as the text and the item's CSS file name as the tooltip, and setting the
 * list's selection or normal colours by the isSelected flag.
 */
package com.evdevel.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class CSSStyleComboRender extends DefaultListCellRenderer 
{

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
	{
		// selection colours are applied explicitly below
		JLabel lblValue = (JLabel)super.getListCellRendererComponent( list, value, index, cellHasFocus, cellHasFocus );
		CSSStyleItem item = (CSSStyleItem) value;
		// A null value, such as an empty combo selection, clears both text and tooltip so no stale
		// text from an earlier cell remains.
		if( item == null )
		{
			lblValue.setText( null );
			lblValue.setToolTipText( null );
			return lblValue;
		}
		lblValue.setText( GetElementName((CSSStyleItem) value) );
		lblValue.setToolTipText( item.getCssFileName() );
		
		if( isSelected )
		{
			lblValue.setBackground( list.getSelectionBackground() );
			lblValue.setForeground( list.getSelectionForeground() );
		}
		else
		{
			lblValue.setBackground( list.getBackground() );
			lblValue.setForeground( list.getForeground() );
		}
		return lblValue;
	}
	
	/**
	 * Upper-cases only the first character, so "heading" becomes "Heading" and "Heading" is
	 * returned as is; a null or empty style name gives null, which leaves the label blank.
	 */
	private String GetElementName( CSSStyleItem item )
	{
		if( item == null )
			return "";
		String name = item.getStyleName();
		if( name == null || name.length() == 0 )
			return null;
		if( Character.isUpperCase( name.charAt(0) ) )
		{
			return name;
		}
		else
		{
			return Character.toUpperCase( name.charAt(0) ) + name.substring(1);
		}
	}
}
