package org.jfree.chart.title;

import java.awt.Color;

import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.plot.Plot;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.VerticalAlignment;

/**
 * The program's own legend of a chart saved as an image (a class of the program, in JFreeChart's
 * package): the plot's legend items on a white background, left-aligned and wrapped over as many
 * rows as the chart width needs.
 */
public class MyLegendTitle extends LegendTitle
{
	public MyLegendTitle(Plot plot)
	{
		super(plot, new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, 4, 2),
				new ColumnArrangement());
		setBackgroundPaint(Color.white);
	}
}
