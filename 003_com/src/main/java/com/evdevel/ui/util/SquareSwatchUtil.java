package com.evdevel.ui.util;

import com.evdevel.AbstractApplication;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The SquareSwatchUtil provides 2 services: <br>
 * <ol>
 * <li>The <code>decorateWithSquare</code> method will decorate the given
 * Component received by ListCellRenderers with a square icon (with the given
 * color)</li>
 * <li>The <code>SquareIcon</code> that can also be used separately by
 * renderers and editors</li>
 * </ol>
 * 
 * <pre><COMMENT>
 * Example of use:
 * 
 * public Component getListCellRendererComponent(JList list, Object value,
 *         int index, boolean isSelected, boolean cellHasFocus) {
 *     JLabel label = (JLabel) super.getListCellRendererComponent( list,
 *                                                                 value,
 *                                                                 index,
 *                                                                 isSelected,
 *                                                                 cellHasFocus);
 * 
 *     return (JComponent) SquareSwatchUtil.decorateWithSquare( label,
 *                                                              isSelected,
 *                                                              index,
 *                                                              this.getSelectedIndex(),
 *                                                              this.colors[ index ],
 *                                                              false); // opaque background
 * }
 * 
 * The SquareIcon can be used for example:
 * 
 * JLabel label = new JLabel();
 * label.setIcon( new SquareIcon( color, false ));
 * label.setText( "Default Color" );
 * </COMMENT></pre>
 * 
 * @see SquareIcon
 */
public class SquareSwatchUtil
{
	/**
	 * Decorates the component with the square icon (by placing it in a panel
	 * next to a label holding the square icon)
	 * 
	 * When squares are shown, the foreground is set to white for a selected
	 * component and to black otherwise; only the element at the selected
	 * index gets wrapped with the square.
	 * When squares are not shown, an unselected component gets the given
	 * color as foreground.
	 * 
	 * @param component
	 *            Component to decorate
	 * @param isSelected
	 *            is the component selected or not
	 * @param index
	 *            index of the element in the list
	 * @param selectedIndex
	 *            index of the element that gets the square
	 * @param color
	 *            color of the square
	 * @param transparent
	 *            <code>true</code> if background of the swatch should
	 *            be transparent (as opposed by a solid color background)
	 * @return the decorated component
	 */
	public static Component decorateWithSquare(
			Component component,
			boolean isSelected,
			int index,
			int selectedIndex,
			Color color,
			boolean transparent )
	{
		// Squares are shown but this row is not the selected one, so it only gets a contrasting
		// foreground and is returned unwrapped.
		if ( AbstractApplication.ShowSquare() && index != selectedIndex )
		{

			if ( isSelected )
			{
				component.setForeground( Color.white );
			} 
			else 
			{
				component.setForeground( Color.black );
			}
		}

		// Only the row at selectedIndex is wrapped in a panel with the square; every other row
		// keeps its own component.
		if ( AbstractApplication.ShowSquare() && index == selectedIndex )
		{
			JLabel lbl = new JLabel();
			lbl.setIconTextGap( 0 );
			lbl.setOpaque( false );
			if ( isSelected )
			{
				component.setForeground( Color.white );
			} 
			else 
			{
				component.setForeground( Color.black );
			}
			// Black maps to a null icon color, so black is drawn as the dotted gray frame rather
			// than a filled black square.
			if ( color.equals(Color.black))
			{
				lbl.setIcon( 
					new SquareIcon( null, transparent ));
			}
			else
			{
				lbl.setIcon( 
					new SquareIcon( color, transparent ));
			}
			
			// BorderLayout puts the square at the left edge and lets the original component fill
			// the rest of the cell.
			JPanel p = new JPanel( new BorderLayout() );
			p.add( lbl, BorderLayout.WEST );
			p.add( component, BorderLayout.CENTER );
			// The panel copies the component's background so a selected row keeps its highlight
			// behind the square.
			p.setBackground( component.getBackground());
			// A transparent swatch leaves the panel non-opaque so the list background shows
			// through.
			p.setOpaque( !transparent );
			// This cast needs a JComponent; a plain AWT Component here throws ClassCastException.
			p.setToolTipText( ((JComponent) component).getToolTipText());
			return p;
		} else if ( !isSelected && !AbstractApplication.ShowSquare() ){
			component.setForeground( color );
		}
		return component;
	}

	/**
	 * Icon which allows to represent a standard square swatch.
	 * A <code>null</code> color is painted as a dotted gray frame.
	 * 
	 * @see #decorateWithSquare(Component, boolean, int, int, Color, boolean)
	 */
	static class SquareIcon implements Icon
	{
		/**
		 * Prevents repetitive allocation for the same dotted stroke
		 */
		private static final BasicStroke dottedStroke = new BasicStroke( 1,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
				new float[] { 1f }, 0f );

		/**
		 * Color of the square
		 */
		private Color	color;

		/**
		 * Makes the icon wider and moves the square one pixel down
		 */
		private boolean wide;

		/**
		 * @param color
		 *            color of the square
		 * @param wide
		 *            makes the icon wider and moves the square one pixel down
		 */
		public SquareIcon( Color color, boolean wide )
		{
			this.color = color;
			this.wide = wide;
		} // SquareIcon

		/*
		 * (non-Javadoc)
		 * @see javax.swing.Icon#getIconHeight()
		 */
		public int getIconHeight()
		{
			return 16;
		} // getIconHeight

		/*
		 * (non-Javadoc)
		 * @see javax.swing.Icon#getIconWidth()
		 */
		public int getIconWidth()
		{
			// The wide form adds 3 pixels, 17 against 14, matching the square moved one pixel down
			// in paintIcon.
			return wide ? 17 : 14;
		} // getIconWidth

		/*
		 * (non-Javadoc)
		 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics,
		 * int, int)
		 */
		public void paintIcon( Component c, Graphics g, int x, int y )
		{
			// Assumes a Java2D Graphics, since setStroke and draw(Shape) need Graphics2D.
			Graphics2D g2 = (Graphics2D) g;
			if ( color == null )
			{
				// dotted line
				g2.setStroke( dottedStroke );
				g2.setColor( Color.gray );
				// The rectangle is placed in icon space, not at x and y, so the square stays at a
				// fixed offset from the cell origin; draw covers 11x11 pixels, from 3 to 13 wide
				// and 4 to 14 high.
				g2.draw( new Rectangle( 3, wide ? 5 : 4, 10, 10 ) );
			} // if
			else
			{
				// fill with color
				g2.setColor( color );
				// Fill and frame use the same rectangle; the later black draw outlines the filled
				// area.
				g2.fill( new Rectangle( 3, wide ? 5 : 4, 10, 10 ) );
				// frame line
				g2.setColor( Color.black );
				g2.draw( new Rectangle( 3, wide ? 5 : 4, 10, 10 ) );
			} // else
		} // paintIcon
	} // SquareIcon

	/**
	 * Sets the square icon and the foreground color for the specified label.
	 * A <code>null</code> color gives a dotted square.
	 * @param label
	 *            label to update
	 * @param color
	 *            color to set
	 * @see #decorateWithSquare(Component, boolean, int, int, Color, boolean)
	 */
	public static void setSquareColor( JLabel label, Color color )
	{
		label.setIcon( new SquareIcon( color, false ) );
		// The text takes the same color as the square; a null color is passed on to setForeground.
		label.setForeground( color );
	} // setSquareColor

	/**
	 * Sets the square icon for the specified label.
	 * A <code>null</code> color gives a dotted square.
	 * @param label
	 *            label to update
	 * @param color
	 *            color to set
	 * @see #decorateWithSquare(Component, boolean, int, int, Color, boolean)
	 */
	public static void setSquareIcon( JLabel label, Color color )
	{
		label.setIcon( new SquareIcon( color, false ) );
	} // setSquareIcon
} // SquareSwatchUtil
