package com.evdevel.ui.tabbedinterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel whose background is an image, either drawn once or repeated down the panel. Children are
 * painted over it.
 */
public class VerticalBackgroundLabel extends JPanel
{
	/**
	 * Paint the background of this label with a given image, repeated vertically.
	 * 
	 * @param icon the image that will be painted.
	 * @param height the height to fill, or kExtendAsNeeded to fill the whole component height
	 */
	public VerticalBackgroundLabel (ImageIcon icon, int height)
	{
		this();
		mRepetitive = true;
		mIcon = icon;
		mHeight = height;
	}

	/**
	 * Paint the background of this label with the given image.
	 * 
	 * @param icon the image that will be painted.
	 */
	public VerticalBackgroundLabel (ImageIcon icon)
	{
		this();
		
		mRepetitive = false;
		mIcon = icon;
	}

	private VerticalBackgroundLabel ()
	{
		super(new BorderLayout());
		
		// Repaints on any move, resize, show or hide, and on child changes, so the tiled
		// background always matches the current size.
		addComponentListener(new ComponentListener ()
			{
				public void componentHidden (ComponentEvent e)
				{
					repaint();
				}

				public void componentMoved (ComponentEvent e)
				{
					repaint();
				}

				public void componentResized (ComponentEvent e)
				{
					repaint();
				}

				public void componentShown (ComponentEvent e)
				{
					repaint();
				}
			});
		addContainerListener(new ContainerListener ()
			{
				public void componentAdded (ContainerEvent e)
				{
					repaint();
				}

				public void componentRemoved (ContainerEvent e)
				{
					repaint();
				}
			});
	}

	public void SetImage(ImageIcon icon)
	{
		mIcon = icon;
		repaint();
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	public void paint (Graphics g)
	{
		int i;
		if (mRepetitive)
		{
			int height = (kExtendAsNeeded == mHeight) ? getHeight() : mHeight;
			for (i = 0; i < height; i += Math.max(1, mIcon.getIconHeight()))
				g.drawImage(mIcon.getImage(), 0, i, mIcon.getIconWidth(), mIcon.getIconHeight(), this);
		}
		else
			g.drawImage(mIcon.getImage(), 0, 0, mIcon.getIconWidth(), mIcon.getIconHeight(), this);
		// The children are painted after the image so they appear on top of it.
		paintChildren(g);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize ()
	{
		// The width always comes from the icon. With a fixed height, the preferred height is that
		// height. Otherwise the layout's preferred height is used, e.g. icon width 8 with a 20
		// pixel tall child gives 8x20.
		if (mRepetitive)
		{
			if (kExtendAsNeeded != mHeight)
				return new Dimension(mIcon.getIconWidth(), mHeight);
			else
			{
				Dimension dim = super.getPreferredSize();
				return new Dimension(mIcon.getIconWidth(), dim.height);
			}
		}
		else
			return new Dimension(mIcon.getIconWidth(), mIcon.getIconHeight());
	}

	private boolean   mRepetitive;
	private ImageIcon mIcon;
	private int       mHeight = kExtendAsNeeded;

	/**
	 * A height of -1 means fill the whole component height.
	 */
	public final static int kExtendAsNeeded = -1;
}
