/*
 * Draws a one-pixel bevel: a raised border lights the top and left edges and shades the bottom and
 * right, a lowered one does the reverse, and any other type draws nothing. Colors come from the
 * inner highlight and shadow fields or, when those are null, from the component's background made
 * brighter or darker. Insets are always 1 on every side. The static factories return a shared
 * light-gray line border instead of an instance of this class.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A class which implements a single bevelled border
 * 
 * May not work exactly like the class in the Swing package
 * 
 * @see javax.swing.border.BevelBorder
 * 
 */
public class SingleBevelBorder extends AbstractBorder {

	/**
	 * Raised style of bevel
	 */
	public static final int RAISED = 0;

	/**
	 * Lowered or inset style of bevel
	 */
	public static final int LOWERED = 1;

	protected int bevelType;

	protected Color highlightOuter, highlightInner, shadowInner, shadowOuter;

	private static Border mLoweredBevel;

	private static Border mRaisedBevel;

    public SingleBevelBorder(int bevelType) {
        this.bevelType = bevelType;
    }

    public SingleBevelBorder(int bevelType, Color highlight, Color shadow) {
        // Derives the missing colors: the outer highlight is highlight.brighter() and the inner
        // shadow is shadow.brighter(), so neither argument may be null.
        this(bevelType, highlight.brighter(), highlight, shadow, shadow.brighter());
    }

    public SingleBevelBorder(int bevelType, Color highlight, Color highlightInner, Color shadow, Color shadowInner) {
        this(bevelType);
        this.highlightOuter = highlight;
        this.highlightInner = highlightInner;
        this.shadowOuter = shadow;
        this.shadowInner = shadowInner;
    }

    /**
     * Built on the first call and shared by all later callers; CreateRaised keeps a separate
     * light-gray line border of its own.
     */
    public static Border CreateLowered() {
        if (mLoweredBevel == null) {
        	mLoweredBevel = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        }
        return mLoweredBevel;
    }

    public static Border CreateRaised() {
        if (mRaisedBevel == null) {
        	mRaisedBevel = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
        }
        return mRaisedBevel;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        if (bevelType == RAISED) {
            paintRaisedBevel(c, g, x, y, width, height);
        } else if (bevelType == LOWERED) {
            paintLoweredBevel(c, g, x, y, width, height);
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // One pixel on each side, matching the single lines drawn by the paint methods.
        return new Insets(1, 1, 1, 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills and returns the caller's Insets instance rather than allocating a new one.
        insets.bottom = insets.right = insets.top = insets.left = 1;
        return insets;
    }

    public Color getHighlightInnerColor(Component c) {
        return highlightInner != null ? highlightInner : c.getBackground().brighter();
    }

    public Color getShadowInnerColor(Component c) {
        return shadowInner != null ? shadowInner : c.getBackground().darker();
    }

    public int getBevelType() {
        return bevelType;
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

    protected void paintRaisedBevel(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        int h = height;
        int w = width;

        // Coordinates are shifted to the border's origin and back again, and the old color is
        // restored, so the Graphics state is unchanged for the caller. Example with width 10 and
        // height 5: highlight runs down x=0 from y 0 to 3 and across y=0 from x 1 to 8, while
        // shadow covers the whole bottom row y=4 and the right column x=9 from y 0 to 3.
        g.translate(x, y);

        g.setColor(getHighlightInnerColor(c));
        g.drawLine(0, 0, 0, h - 2);
        g.drawLine(1, 0, w - 2, 0);

        g.setColor(getShadowInnerColor(c));
        g.drawLine(0, h - 1, w - 1, h - 1);
        g.drawLine(w - 1, 0, w - 1, h - 2);

        g.translate(-x, -y);
        g.setColor(oldColor);
    }

    protected void paintLoweredBevel(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        int h = height;
        int w = width;

        g.translate(x, y);

        // Shadow takes the full left column and top row; highlight fills the bottom row from x=1
        // and the right column between the corners.
        g.setColor(getShadowInnerColor(c));
        g.drawLine(0, 0, 0, h - 1);
        g.drawLine(1, 0, w - 1, 0);

        g.setColor(getHighlightInnerColor(c));
        g.drawLine(1, h - 1, w - 1, h - 1);
        g.drawLine(w - 1, 1, w - 1, h - 2);

        g.translate(-x, -y);
        g.setColor(oldColor);
    }
}
