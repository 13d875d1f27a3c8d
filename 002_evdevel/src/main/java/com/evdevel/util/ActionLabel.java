/*
 * Makes a Swing label behave like a clickable link: it shows a hand cursor, can draw an underline
 * beneath its text, and runs the subclass's PerformAction when the mouse is pressed. A nested
 * listener turns the text dark red while the pointer is over it and restores a stored color when
 * it leaves.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/** 
 * Class needed to make JLabel behave like a link
 */
public abstract class ActionLabel extends JLabel
{
    private boolean mUnderLine;
    /**
     * Runs on each mouse press, before any release or click.
     */
    public abstract void PerformAction();
    
    public ActionLabel(String text )
    {
        // The underline is drawn by default.
        this(text, true);
    }
    
    public ActionLabel(String text, boolean line)
    {
        super(text);
        mUnderLine = line;
        // The listener also sets the initial dark blue foreground.
        addMouseListener(new HoverListener(this));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    
    // paint underlined when text is to be
    public void paint(Graphics g)
    {
        super.paint(g);
        if(mUnderLine) 
        {
            Graphics2D g2 = (Graphics2D)g;
            int width = getFontMetrics(getFont()).stringWidth(getText());
            int altwidth = 0;
            // The underline starts after the icon and its gap, so a 16-pixel icon with a 4-pixel
            // gap starts the line at x=20.
            if(getIcon()!=null) altwidth = getIcon().getIconWidth() + getIconTextGap();
            // The line sits one font height below the top of the label.
            int height = getFontMetrics(getFont()).getHeight();
            g2.setColor(getForeground());
            g2.drawLine(altwidth,height, altwidth+width, height);
        }
    }
    
    private class HoverListener extends MouseAdapter
    {
    	private JLabel label;
    	private Color exitColor = Color.blue.darker();
    	
    	/**
    	 * This changes only the color restored on exit, not the color set in the constructor.
    	 */
    	public void setExitColor(Color color)
    	{
    		exitColor = color;
    	}
    	
    	public HoverListener(JLabel label)
    	{
    		this.label = label;
            label.setForeground(Color.blue.darker());
    	}
    	
        public void mousePressed(MouseEvent e) 
        {
            PerformAction();
        }

        public void mouseEntered(MouseEvent e) 
        {
            label.setForeground(Color.red.darker());
        }

        public void mouseExited(MouseEvent e) 
        {
            label.setForeground(exitColor);
        }
    }
}
