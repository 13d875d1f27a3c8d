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

	public SunkenSeparator(int paramInt)
	{
		this(paramInt, true);
	}

	public SunkenSeparator(int paramInt, boolean paramBoolean)
	{
		mMargin = paramInt;

		setOpaque(true);

		mHorizontal = paramBoolean;
		// Only the thickness is fixed at two pixels. At construction the size is still zero, so
		// the length comes from the layout.
		if (paramBoolean)
		{
			setPreferredSize(new Dimension(getWidth(), 2));
		}
		else
		{
			setPreferredSize(new Dimension(2, getHeight()));
		}
	}

	/**
	 * The height is always forced to two pixels, even for a vertical separator.
	 */
	public void setSize(Dimension paramDimension)
	{
		super.setSize(new Dimension(paramDimension.width, 2));
	}

	public void setSize(int paramInt1, int paramInt2)
	{
		super.setSize(paramInt1, 2);
	}

	public Dimension getMinimumSize()
	{
		return kMinDim;
	}

	/**
	 * Draws a two-pixel line in the separator colour with a white line next to it, giving a sunken
	 * look. mMargin pulls both ends inward.
	 */
	public void paint(Graphics paramGraphics)
	{
		if (mHorizontal)
		{
			paramGraphics.setColor(mFirstLineColor);
			paramGraphics.drawLine(0 + mMargin, 0, getWidth() - mMargin, 0);

			paramGraphics.setColor(Color.WHITE);
			paramGraphics.drawLine(0 + mMargin, 1, getWidth() - mMargin, 1);
		}
		else
		{
			paramGraphics.setColor(mFirstLineColor);
			paramGraphics.drawLine(0, mMargin, 0, getHeight() - mMargin);

			paramGraphics.setColor(Color.WHITE);
			paramGraphics.drawLine(1, mMargin, 1, getHeight() - mMargin);
		}
	}
}
