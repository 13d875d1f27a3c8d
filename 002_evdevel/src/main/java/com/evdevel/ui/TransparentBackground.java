/*
 * Imitates a transparent window background. It captures a screenshot of the whole screen and
 * paints the part of it that lies behind this component. The capture is taken in the constructor
 * and again only when UpdateBackground is called. Moving, resizing or showing the owning dialog
 * triggers a repaint of the stored image. Focus changes go through refresh, which repaints only
 * while both the component and the dialog are visible. The constructor also starts a
 * BackgroundTask that runs this object's run method.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JDialog;

@SuppressWarnings("serial")
public class TransparentBackground extends JComponent implements ComponentListener, WindowFocusListener, Runnable
{
	private JDialog mFrame;
	protected Image mBackground;
	
	/**
	 * Set to true by refresh after each repaint it issues. It starts true.
	 */
	public boolean mRefreshRequested = true;
	  
	public TransparentBackground(JDialog pFrame)
	{
		mFrame = pFrame;
		
		// initialize the background image
		UpdateBackground();
		
		// listen for actions on the frame
		mFrame.addComponentListener(this);
		// The screen is captured before these listeners are registered, so the first paint already
		// has an image.
		mFrame.addWindowFocusListener(this);
		
		new BackgroundTask(this).start();
	}
	
	/** Asks the operating system to take a picture of the current screen.
	 */
	public void UpdateBackground()
	{
		try
		{
			Robot 		       l_Robot = new Robot();
			Dimension		   l_ScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle 		   l_Bounds = new Rectangle(0,0,(int)l_ScreenSize.getWidth(),(int)l_ScreenSize.getHeight());
			// Captures a rectangle from 0,0 the size of the default screen. Repaints reuse this
			// snapshot until UpdateBackground is called again.
			mBackground = l_Robot.createScreenCapture(l_Bounds);
			
			System.out.println(mBackground);
		}
		catch ( Exception pExc )
		{
			// When capture fails, mBackground keeps its previous image, which is null on the first
			// call.
			AbstractApplication.log(Level.INFO, "Exception occured on UI:", pExc);
		}
	}
	
	public void paintComponent(Graphics pGraphics)
	{
		// find out where we are on screen
		Point  l_LocationOnScreen = getLocationOnScreen();
		// Negating the screen position puts the matching screen pixel under the component's
		// origin. For example, a component at screen (100, 50) draws the image at (-100, -50).
		Point l_ComponentLocation = new Point(-l_LocationOnScreen.x, -l_LocationOnScreen.y);
		pGraphics.drawImage(mBackground, l_ComponentLocation.x, l_ComponentLocation.y, null);
	}

	public void componentShown(ComponentEvent pComponentEvent)
	{
		repaint();
	}

	public void componentResized(ComponentEvent pComponentEvent)
	{
		repaint();
	}

	public void componentMoved(ComponentEvent pComponentEvent)
	{
		repaint();
	}

	public void componentHidden(ComponentEvent pComponentEvent)
	{}

	public void windowGainedFocus(WindowEvent e)
	{
		refresh();
	}


	public void windowLostFocus(WindowEvent e)
	{
		refresh();
	}
	
	/** Issues a repaint, if the window (frame) is visible.
	 */
	public void refresh()
	{
		// Both checks are needed because the component can be visible while its dialog is hidden.
		// The refresh repaints the old snapshot and does not capture the screen again.
		if (isVisible() && mFrame.isVisible())
		{
			repaint();
			
			mRefreshRequested = true;
		}
	}

	public void run()
	{
	}
}
