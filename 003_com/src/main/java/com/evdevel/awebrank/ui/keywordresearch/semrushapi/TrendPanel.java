/*
 * Draws a small bar chart from a list of Float fractions, one bar per entry from left to right,
 * each as tall as its fraction of the panel height.
 */
package com.evdevel.awebrank.ui.keywordresearch.semrushapi;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

public class TrendPanel extends JPanel {
	private static Color kTrendColor = new Color(124, 138, 45);
	public static TrendPanel kPaintPanel = new TrendPanel();
	
	private ArrayList mTrend;
	
	public TrendPanel()
	{
		mTrend = null;
		
		
		this.setSize(12, 6);
		this.setPreferredSize(getSize());
	}
	
	public void setTrend(ArrayList trend)
	{
		mTrend = trend;
	}
	
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		g.setColor(this.getBackground());
		g.drawRect(0, 0, getWidth(), getHeight());
		if (mTrend == null || mTrend.size() == 0) 
			return;
		
		g.setColor(kTrendColor);

		int values = mTrend.size();
		// Integer division: 5 values on the 12-pixel width gives 2-pixel bars, leaving 2 pixels
		// empty on the right.
		int width = getWidth() / values;
		int maxHeight = getHeight();
		
		for (int i = 0; i < values; i++)
		{
			// Each entry must be a Float; 0.5 on the 6-pixel height gives a 3-pixel bar rising
			// from the bottom edge.
			int height = (int)((Float)mTrend.get(i) * maxHeight);
			g.fillRect(i * width, maxHeight - height, width, height);
		}
		
		g.setColor(getBackground());
	}
}
