/*
 * Lays out a container as left and right columns of equal width around a fixed 50-pixel centre
 * column. The child at index 0 fills the left column at full height, index 1 sits in the centre at
 * its preferred height and vertically centred, and index 2 fills the right column. Higher indexes
 * are not positioned. Preferred and minimum sizes are not computed from the children:
 * `captureSize` records the container's own current and minimum sizes, and the size methods report
 * those. A static `styleButton` helper applies a shared button look.
 */
package com.evdevel.ui.util;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.OsDetector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;

public class ThreeColumnLayout implements LayoutManager 
{
	private static final int centerWidth = 50;
	/**
	 * Only appears in `toString`. Layout never uses it.
	 */
	private int vgap;
	
	public ThreeColumnLayout() 
	{
		this(5);
	}
	
	public ThreeColumnLayout(int vgap) 
	{
		this.vgap = vgap;
	}
	
	/**
	 * Not used by this layout.
	 */
	public void addLayoutComponent(String name, Component comp) 
	{
	}
	
	/**
	 * Not used by this layout.
	 */
	public void removeLayoutComponent(Component comp) {

	}
	
	public static void styleButton(JButton button)
	{
		// Non-Windows platforms get the bevel border, padding and default insets. Every platform
		// gets a non-focusable button.
		if( !OsDetector.isWindows() )
        {
	        button.setBorder( BorderFactory.createCompoundBorder( 
        		    SingleBevelBorder.CreateRaised(), 
        		    BorderFactory.createEmptyBorder( 1, 4, 1, 4 ) ));
        	button.setMargin( AbstractUserInterface.getDefaultInsets() );
        }

        button.setFocusable(false);
	}
	 
	 private int minWidth = 0;
	 private int minHeight = 0;
	 private int containerWidth = 0;
	 private int containerHeight = 0;
	 private boolean needsLayout = true;

	 private void captureSize( Container target )
	 {
		  containerWidth = target.getWidth();
		  containerHeight = target.getHeight();
		  minWidth =  target.getMinimumSize().width;
		  minHeight =  target.getMinimumSize().height;
	}

	/**
	 * Reports the container's current size, so this layout never asks its parent for more room
	 * than it already has.
	 */
	public Dimension preferredLayoutSize(Container target) 
	{
		Dimension dim = new Dimension(0, 0);
		captureSize( target );
			
		dim.width = containerWidth;
		dim.height = containerHeight;
		needsLayout = false;
		
		return dim;
	}

	/**
	 * Returns the captured minimum size of the container, which already includes its insets.
	 *
	 */
	public Dimension minimumLayoutSize(Container target) 
	{
		// Returns whatever `captureSize` last stored, or 0×0 if neither `preferredLayoutSize` nor
		// `layoutContainer` has captured yet.
		Dimension dim = new Dimension(0, 0);

		dim.width = minWidth; 
		dim.height = minHeight;
		needsLayout = false;

		return dim;
	}
	
	/**
	 * Lays out the specified container.
	 */
	public void layoutContainer(Container target) {
		int n = target.getComponentCount();
		
		// `needsLayout` starts true and is only ever cleared, so this capture can happen only
		// before either size method has run.
		if( needsLayout )
			captureSize( target );
			
		int width = target.getWidth();
		int height = target.getHeight();
		
		Dimension dim;
		Component c;
		
		// Column width = (width − 50) / 2. For width 450, each side is 200: left covers 0–200,
		// centre 200–250, right 250–450. An odd remainder leaves one unused pixel at the right
		// edge.
		width -= centerWidth;
		width /= 2;
		
		for ( int i = 0 ; i < n ; i++ )
		{
			c = target.getComponent(i);
			
			if (c.isVisible()) 
			{
				dim = c.getPreferredSize();
			
				// Slots are chosen by child index, not by visible order, so a hidden child 0
				// leaves the left column empty instead of shifting child 1 into it.
				switch ( i )
				{
					case 0 : // left
						c.setBounds( 0, 0, width, height);
						break;
						
					case 1 : // center
						// For a height of 100 and a preferred height of 24, the centre child is
						// placed at y = 38.
						c.setBounds( width, (height - dim.height)/2, centerWidth, dim.height );
						break;
						
					case 2 : // right
						c.setBounds( width + centerWidth, 0, width, height );
						break;
					
					default: ;
				}
			}
		}		
	}
	
	/**
	 * Returns a string representation of this layout.
	 */
	public String toString() 
	{
		return getClass().getName() + "[vgap=" + vgap + "]";
	}
}
