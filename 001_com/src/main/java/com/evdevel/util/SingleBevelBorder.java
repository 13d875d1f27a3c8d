package com.evdevel.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel bevel border. Only the inner highlight and inner shadow colors are used in painting; a
 * null color is derived from the component's background.
 */
public class SingleBevelBorder extends AbstractBorder
{
	//---------------------------------------------------------------------
	//  Types
	//---------------------------------------------------------------------

	/** Identifies a border which appears raised */
	public static final int RAISED = 0;
	/** Identifies a border which appears lowered */
	public static final int LOWERED = 1;

	//---------------------------------------------------------------------
	//  Instance Variables
	//---------------------------------------------------------------------

	protected int      bevelType;
	protected Color    highlightOuter;
	protected Color    highlightInner;
	protected Color    shadowOuter;
	protected Color    shadowInner;

	//---------------------------------------------------------------------
	//  Class Variables
	//---------------------------------------------------------------------

	private static SingleBevelBorder loweredInstance;
	private static SingleBevelBorder raisedInstance;

	//---------------------------------------------------------------------
	//  Constructor
	//---------------------------------------------------------------------

	/**
	 * Creates a bevel border of the specified type.
	 * The border's colors will be derived from the background color
	 * of the component passed into the paintBorder method. 
	 *
	 * @param bevelType  the type of bevel for the border
	 */
	public SingleBevelBorder(int bevelType)
	{
		this.bevelType = bevelType;
	}

	/**
	 * Creates a bevel border of the specified type 
	 * using the specified highlighting and shadowing.  The 
	 * outer highlight and inner shadow colors will be brighter 
	 * than the specified colors.
	 * 
	 * @param bevelType		the type of bevel for the border
	 * @param highlight     the color to use for the bevel highlight
	 * @param shadow        the color to use for the bevel shadow
	 */
	public SingleBevelBorder(int bevelType, Color highlight, Color shadow)
	{
		// Outer highlight and inner shadow are the brighter versions of the given colors.
		this(bevelType, highlight.brighter(), highlight, shadow, shadow.brighter());
	}

	/**
	 * Creates a bevel border of the specified type with the specified
	 * highlighted and shadowed colors.
	 *
	 * @param bevelType 	 the type of bevel for the border
	 * @param highlightOuter the color to use for the bevel outer highlight
	 * @param highlightInner the color to use for the bevel inner highlight
	 * @param shadowOuter    the color to use for the bevel outer shadow 
	 * @param shadowInner    the color to use for the bevel inner shadow
	 */
	public SingleBevelBorder(int bevelType, 
						Color highlightOuter, Color highlightInner, 
						Color shadowOuter, Color shadowInner)
	{
		this(bevelType);
		this.highlightOuter = highlightOuter;
		this.highlightInner = highlightInner;
		this.shadowOuter = shadowOuter;
		this.shadowInner = shadowInner;
	}

	//---------------------------------------------------------------------
	//  Public API
	//---------------------------------------------------------------------

	/** Returns a LOWERED <code>SingleBevelBorder</code> */  
	public static SingleBevelBorder CreateLowered()
	{
		if (loweredInstance == null)
		{
			loweredInstance = new SingleBevelBorder(LOWERED);
		}

		return loweredInstance;
	}

	/** Returns a RAISED <code>SingleBevelBorder</code> */  
	public static SingleBevelBorder CreateRaised()
	{
		if (raisedInstance == null)
		{
			raisedInstance = new SingleBevelBorder(RAISED);
		}

		return raisedInstance;
	}

	//----------------------------------------------------------------------
	//  javax.swing.border.Border API 
	//----------------------------------------------------------------------

	/**
	 * Paints the border for the specified component with the 
	 * specified position and size.
	 * @param c the component for which this border is being painted
	 * @param g the paint graphics
	 * @param x the x position of the painted border
	 * @param y the y position of the painted border
	 * @param width the width of the painted border
	 * @param height the height of the painted border
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// Any bevelType other than RAISED or LOWERED paints nothing.
		if (bevelType == RAISED)
		{
			paintRaised(c, g, x, y, width, height);
		}
		else if (bevelType == LOWERED)
		{
			paintLowered(c, g, x, y, width, height);
		}
	}
  
	/**
	 * Returns the insets of the border 
	 * @param c the component for which this border insets value applies
	 */
	public Insets getBorderInsets(Component c)
	{
		// One pixel on each side, matching the single lines drawn by paintRaised and paintLowered.
		return new Insets(1, 1, 1, 1);
	}

	/**
	 * Reinitialize the insets parameter with this Border's current Insets. 
	 * @param c the component for which this border insets value applies
	 * @param insets the object to be reinitialized
	 */
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// Fills the given object instead of allocating a new Insets.
		insets.bottom = 1;
		insets.right = 1;
		insets.top = 1;
		insets.left = 1;
		return insets;
	}

	/**
	 * Returns the inner highlight color of the <code>SingleBevelBorder</code>,
	 * derived from the component when it has not been specified.
	 *
	 * @param c  the component for which this border is being painted
	 * @return the inner highlight color 
	 */
	public Color getHighlightInnerColor(Component c)
	{
		return (highlightInner != null) ? highlightInner : c.getBackground().brighter();
	}

	/**
	 * Returns the inner shadow color of the <code>SingleBevelBorder</code>,
	 * derived from the component when it has not been specified.
	 *
	 * @param c  the component for which this border is being painted
	 * @return the inner shadow color
	 */
	public Color getShadowInnerColor(Component c)
	{
		return (shadowInner != null) ? shadowInner : c.getBackground().darker();
	}

	/**
	 * Returns the type of bevel that border displays.
	 * This will be RAISED or LOWERED.
	 */
	public int getBevelType()
	{
		return bevelType;
	}

	/**
	 * Returns true to indicate that this border fills every 
	 * pixel with its paint.
	 */
	public boolean isBorderOpaque()
	{
		// True because the four lines drawn by either paint method together cover every pixel of
		// the one-pixel edge.
		return true;
	}

	//---------------------------------------------------------------------
	//  Implementation
	//---------------------------------------------------------------------

	protected void paintRaised(Component c, Graphics g, int x, int y,
							   int width, int height)
	{
		Color oldColor = g.getColor();
		int h = height;
		int w = width;

		// Drawing uses coordinates relative to the border's origin; the translation and the old
		// color are restored at the end because the Graphics is shared with other painting.
		g.translate(x, y);

		// inner highlight
		g.setColor(getHighlightInnerColor(c));
		// Highlight on the left column and top row, shadow on the bottom row and right column. For
		// w = 4 and h = 3 the left column covers y 0 to 1, the top row x 1 to 2, the bottom row x
		// 0 to 3 and the right column y 0 to 1.
		g.drawLine(0, 0, 0, h-2);
		g.drawLine(1, 0, w-2, 0);    

		// inner shadow
		g.setColor(getShadowInnerColor(c));
		g.drawLine(0, h-1, w-1, h-1);
		g.drawLine(w-1, 0, w-1, h-2);

		g.translate(-x, -y);
		g.setColor(oldColor);
	}

	protected void paintLowered(Component c, Graphics g, int x, int y,
								int width, int height)
	{
		Color oldColor = g.getColor();
		int h = height;
		int w = width;

		g.translate(x, y);

		// inner shadow
		g.setColor(getShadowInnerColor(c));
		// Reversed from paintRaised: shadow covers the full left column and top row, highlight the
		// bottom row and the right column between them.
		g.drawLine(0, 0, 0, h-1);
		g.drawLine(1, 0, w-1, 0);
    
		// inner highlight 
		g.setColor(getHighlightInnerColor(c));
		g.drawLine(1, h-1, w-1, h-1);
		g.drawLine(w-1, 1, w-1, h-2);
    
		g.translate(-x, -y);
		g.setColor(oldColor);
	}

}
