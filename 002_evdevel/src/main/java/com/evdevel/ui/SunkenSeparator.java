/*
 * Paints a two-pixel etched line: a first line in a plain JSeparator's foreground colour, then a
 * white line beside it. It can run horizontally or vertically, and the margin is left empty at
 * both ends.
 */
package com.evdevel.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;

public class SunkenSeparator extends JComponent
{
	private static final Dimension kMinDim = new Dimension(10, 2);
	/**
	 * Colour of the separator's first line, the foreground of a plain JSeparator.
	 */
	public static final Color kSeparatorFirstLineColor = (new JSeparator()).getForeground();
	private Color mFirstLineColor = kSeparatorFirstLineColor;
	private boolean mHorizontal = true;
	private int mMargin;

	public SunkenSeparator()
	{
		this(0);
	}

	public SunkenSeparator(int margin)
	{
		this(margin, true);
	}

	public SunkenSeparator(int margin, boolean horizontal)
	{
		mMargin = margin;

		setOpaque(true);

		mHorizontal = horizontal;
		if (horizontal)
		{
			setPreferredSize(new Dimension(getWidth(), 2));
		}
		else
		{
			setPreferredSize(new Dimension(2, getHeight()));
		}
	}

	/**
	 * Both setSize overloads force the height to 2, whatever height is asked for.
	 */
	public void setSize(Dimension size)
	{
		super.setSize(new Dimension(size.width, 2));
	}

	public void setSize(int width, int height)
	{
		super.setSize(width, 2);
	}

	public Dimension getMinimumSize()
	{
		return kMinDim;
	}

	/**
	 * The drawn line is inset by the margin at each end. For example, a width of 100 and a margin
	 * of 5 draw from x 5 to x 95 on rows 0 and 1.
	 */
	public void paint(Graphics g)
	{
		if (mHorizontal)
		{
			g.setColor(mFirstLineColor);
			g.drawLine(0 + mMargin, 0, getWidth() - mMargin, 0);

			g.setColor(Color.WHITE);
			g.drawLine(0 + mMargin, 1, getWidth() - mMargin, 1);
		}
		else
		{
			g.setColor(mFirstLineColor);
			g.drawLine(0, mMargin, 0, getHeight() - mMargin);

			g.setColor(Color.WHITE);
			g.drawLine(1, mMargin, 1, getHeight() - mMargin);
		}
	}
}
