/*
 * Paints a one-pixel bevel, raised or lowered, around a component, with a highlight colour and a
 * shadow colour. Inner colours passed to the constructors are used as given. When they are null,
 * each paint derives them from the component's background: brighter for the highlight, darker for
 * the shadow. CreateLowered and CreateRaised each hand out one shared instance, created on first
 * use, whose colours are always derived.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class SingleBevelBorder extends AbstractBorder
{
    public static final int RAISED = 0;
    public static final int LOWERED = 1;
    /**
     * RAISED or LOWERED; any other value makes paintBorder draw nothing.
     */
    protected int bevelType;
    
    protected Color highlightOuter;
    protected Color highlightInner;
    protected Color shadowInner;
    protected Color shadowOuter;

    private static SingleBevelBorder mLoweredBevel;
    private static SingleBevelBorder mRaisedBevel;

    
    //***************************************************************/
    public SingleBevelBorder(int bevelType)
    {
        this.bevelType = bevelType;
    }
    
    /**
     * Derives the outer highlight as a brighter highlight and the inner shadow as a brighter
     * shadow, so both arguments must be non-null.
     */
    public SingleBevelBorder(int bevelType, Color highlight, Color shadow)
    {
        this(bevelType,highlight.brighter(),highlight,shadow,shadow.brighter());
    }
    
    public SingleBevelBorder(int bevelType, Color highlightOuter, Color highlightInner, Color shadowOuter,Color shadowInner)
    {
        this(bevelType);
        this.highlightOuter = highlightOuter;
        this.highlightInner = highlightInner;
        this.shadowOuter = shadowOuter;
        this.shadowInner = shadowInner;
    }    
    
    //***************************************************************/
    static public SingleBevelBorder CreateLowered() 
    {
        // Created lazily and then reused, so every caller shares one border with no fixed colours.
        if (mLoweredBevel == null)
        {
            mLoweredBevel = new SingleBevelBorder(LOWERED);
        }
        
        return (mLoweredBevel);
    }
    
    
    //***************************************************************/
    static public SingleBevelBorder CreateRaised() 
    {
        if (mRaisedBevel == null)
        {
            mRaisedBevel = new SingleBevelBorder(RAISED);
        }
        
        return (mRaisedBevel);
    }    
    

    //***************************************************************/
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        if (bevelType == RAISED)
            paintRaisedBevel(c, g, x, y, width, height);
        else if (bevelType == LOWERED)
            paintLoweredBevel(c, g, x, y, width, height);
    }

    //***************************************************************/
    public Insets getBorderInsets(Component c)
    {
        // One pixel on each side, matching the single line the bevel paints.
        return new Insets(1,1,1,1);
    }
    
    //***************************************************************/
    public Insets getBorderInsets(Component c, Insets insets)
    {
        // Fills the caller's Insets object instead of allocating a new one.
        insets.bottom = 1;
        insets.right = 1;
        insets.top = 1;
        insets.left = 1;
        return insets;
    }
    
    //***************************************************************/
    public Color getHighlightInnerColor(Component c)
    {
        // A null field falls back to the component's current background, so the border follows
        // later background changes.
        return highlightInner != null ? highlightInner:
                                        c.getBackground().brighter();
    }
    
    //***************************************************************/
    public Color getShadowInnerColor(Component c)
    {
        return shadowInner != null ? shadowInner  : c.getBackground().darker();
    }

    
    //***************************************************************/
    public int getBevelType()
    {
        return bevelType;
    }
    
    public boolean isBorderOpaque()
    {
        // Reported opaque because every pixel of the one-pixel edge is painted by one of the four
        // lines.
        return true;
    }
    
    //***************************************************************/
    protected void paintRaisedBevel(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();
        
        int h = height;
        int w = width;

        // Translating lets the lines use coordinates from 0; the translation and colour are undone
        // afterwards. Example with width 10 and height 5: highlight covers x=0 for y 0..3 and y=0
        // for x 1..8; shadow covers y=4 for x 0..9 and x=9 for y 0..3.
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

    
    //***************************************************************/
    protected void paintLoweredBevel(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color oldColor = g.getColor();
        int h = height;
        int w = width;
        
        g.translate(x, y);
        
        // Lowered swaps the roles: shadow on the left and top edges, highlight on the bottom and
        // right, so the area looks sunk.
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
