/*
 * Paints a full-screen screenshot behind its parent dialog, shifted by its own screen position, so
 * that it draws the part of the desktop it covers. The constructor captures the screen once,
 * registers itself with the dialog for component and focus events, and starts a GroupThread on
 * itself. Moving, resizing or showing the dialog repaints from the stored screenshot. A focus
 * change calls refresh, which repaints and sets mRefreshRequested only while both the component
 * and the dialog are visible.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;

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

public class TransparentBackground extends JComponent implements
		ComponentListener, WindowFocusListener, Runnable
{
	protected Image mBackground;

	private JDialog mFrame;

	public boolean mRefreshRequested = true;

	public TransparentBackground(JDialog parent)
	{
		mFrame = parent;
		UpdateBackground();
		mFrame.addComponentListener(this);
		mFrame.addWindowFocusListener(this);
		GroupThread t = new GroupThread(this);
		t.start();

	}

	public void UpdateBackground()
	{
		try
		{

			// Creating a Robot or capturing the screen can throw, for example on a headless
			// display. The exception is logged and mBackground keeps its previous value.
			Robot robot = new Robot();
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			mBackground = robot.createScreenCapture(new Rectangle(0, 0,
					(int) dim.getWidth(), (int) dim.getHeight()));
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Exception occured on UI:", e);
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		Point position = getLocationOnScreen();
		// With the component at screen position (200,150), the screenshot is drawn at (-200,-150),
		// so the screen pixel (200,150) lands at the component's (0,0).
		Point offset = new Point(-position.x, -position.y);
		g.drawImage(mBackground, offset.x, offset.y, null);
	}

	public void componentHidden(ComponentEvent e)
	{

	}

	public void componentMoved(ComponentEvent e)
	{
		repaint();
	}

	public void componentResized(ComponentEvent e)
	{
		repaint();
	}

	public void componentShown(ComponentEvent e)
	{
		repaint();
	}

	public void windowGainedFocus(WindowEvent e)
	{
		refresh();
	}

	public void windowLostFocus(WindowEvent e)
	{
		refresh();
	}

	public void refresh()
	{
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
