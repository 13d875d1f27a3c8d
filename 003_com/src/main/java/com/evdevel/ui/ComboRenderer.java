/*
 * Renders combo or list entries as an opaque panel with a text label in the centre and an icon
 * label at the west, colouring the panel and text by selection state and sizing the text label to
 * fit the entry's toString text.
 */
package com.evdevel.ui;

import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ComboRenderer extends JPanel implements ListCellRenderer
{

	private JLabel text, icon;

	public ComboRenderer()
	{
		super( new BorderLayout() );
		setOpaque( true );
		text = new JLabel();
		icon = new JLabel();
		text.setOpaque( false );
		text.setBorder( BorderFactory.createEmptyBorder( 0, 3, 0, 0 ) );
		add( text, BorderLayout.CENTER );
		add( icon, BorderLayout.WEST );
		// Border width is chosen by the Java version OsDetector reports: 1 pixel on each side
		// unless isJava15 is true, then none.
		if( !OsDetector.isJava15() )
			setBorder( BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );
        else
        {
            setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
        }
	}

	public Component getListCellRendererComponent( JList list, Object value,
												   int index, boolean isSelected,
												   boolean cellHasFocus )
	{
		if( isSelected )
		{
			setBackground( list.getSelectionBackground() );
			setForeground( list.getSelectionForeground() );
			text.setForeground( list.getSelectionForeground() );
		}
		else
		{
			setBackground( list.getBackground() );
			setForeground( list.getForeground() );
			
			text.setForeground( list.getForeground() );
		}
		// Value must be non-null; toString is called without a check.
		String sval = value.toString();

		FontMetrics fm = text.getFontMetrics( text.getFont() );
		int linePixelHeight = fm.getHeight();
		// Width is the text width plus 10 pixels of slack, e.g. 50 pixel text gives a 60 pixel
		// label, and height is one font line; all three sizes are set so layout cannot shrink the
		// label.
		int linePixelWidth = fm.stringWidth( sval ) + 10;
		Dimension fixedSize = new Dimension( linePixelWidth, linePixelHeight );
		text.setPreferredSize( fixedSize );
		text.setSize( fixedSize );
		text.setMinimumSize( fixedSize );

		text.setText( sval );
		return this;
	}
}
