/*
 * Sits inside a scroll pane with its width stretched to the viewport and its height scrolling at
 * the panel's preferred size. Unit scrolling snaps the visible edge to multiples of
 * `maxUnitIncrement`. Block scrolling moves one viewport less one unit, so one unit of content
 * stays in view after each page.
 */
package com.evdevel.ui.util;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/** A panel that always tracks the viewport width
 */

public class VerticalScrollablePanel extends JPanel implements Scrollable 
{ 
	public VerticalScrollablePanel(LayoutManager layout) 
	{ 
		super(layout); 
	} 

	public Dimension getPreferredScrollableViewportSize() 
	{ 
		return getPreferredSize(); 
	} 

	public int getScrollableUnitIncrement(Rectangle visibleRect, 
	int orientation, int direction) 
	{ 
		// For an edge at 25 and a unit of 10: scrolling back returns 25 − 20 = 5, landing on 20,
		// and scrolling forward returns 30 − 25 = 5, landing on 30.
		int currentPosition = (orientation == SwingConstants.HORIZONTAL) ? visibleRect.x : visibleRect.y;
	
		if (direction < 0) 
		{
			int newPosition = currentPosition - (currentPosition / maxUnitIncrement)
								* maxUnitIncrement;
			
			// When the edge is already on a multiple, for example 30, the remainder is 0, so a
			// full unit is returned instead of a zero-length step.
			return (newPosition == 0) ? maxUnitIncrement : newPosition;
		} 
		else 
		{
			return ((currentPosition / maxUnitIncrement) + 1)
					* maxUnitIncrement - currentPosition;
		}
	} 

	public int getScrollableBlockIncrement(Rectangle visibleRect, 
	int orientation, int direction) 
	{ 
		// For a 300-pixel viewport and a unit of 10, a page scroll moves 290 pixels.
		return (orientation == SwingConstants.HORIZONTAL) ? visibleRect.width - maxUnitIncrement : visibleRect.height - maxUnitIncrement;
	} 

	public boolean getScrollableTracksViewportWidth() 
	{ 
		return true; 
	} 

	public boolean getScrollableTracksViewportHeight() 
	{ 
		return false; 
	} 

	public void setMaxUnitIncrement(int pixels) 
	{ 
		// Must be positive, because `getScrollableUnitIncrement` divides by this value.
		maxUnitIncrement = pixels; 
	} 
	
	private int maxUnitIncrement = 10; 
}
