/*
 * Places a container's visible children in one row. Both size queries add up the children's widths
 * plus the gaps and take the tallest height. layoutContainer reuses the preferred total to find
 * the spare width it hands out. Hidden children take neither width nor a gap.
 */
package com.evdevel.ui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components of a container out in one row, left to right, each as high as the
 * container; the width left over beyond their preferred widths is shared out evenly.
 */
public class HorizontalLayout implements LayoutManager
{
	/**
	 * Pixels between neighbouring visible children, with none before the first or after the last.
	 */
	private final int gap;

	public HorizontalLayout()
	{
		this(5);
	}

	public HorizontalLayout(int gap)
	{
		this.gap = gap;
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return layoutSize(parent, false);
	}

	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Insets insets = parent.getInsets();
			int count = visibleCount(parent);
			if (count == 0)
				return;
			int height = parent.getHeight() - insets.top - insets.bottom;
			int extra = parent.getWidth() - layoutSize(parent, true).width;
			// Example: width 300, no insets, gap 5 and preferred widths 100 and 80 give a total of
			// 185, extra 115 and share 57, so the widths are 157 and 137; the pixel left by the
			// integer division stays unused. In a container narrower than the total, share is 0
			// and the children overflow its right edge.
			int share = Math.max(0, extra) / count;
			int x = insets.left;
			for (int i = 0; i < parent.getComponentCount(); i++)
			{
				Component c = parent.getComponent(i);
				if (!c.isVisible())
					continue;
				int width = c.getPreferredSize().width + share;
				c.setBounds(x, insets.top, width, height);
				x += width + gap;
			}
		}
	}

	private Dimension layoutSize(Container parent, boolean preferred)
	{
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		int count = 0;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			width += d.width;
			height = Math.max(height, d.height);
			count++;
		}
		// Zero or one visible child adds no gap.
		if (count > 1)
			width += gap * (count - 1);
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	private static int visibleCount(Container parent)
	{
		int count = 0;
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			if (parent.getComponent(i).isVisible())
				count++;
		}
		return count;
	}
}
