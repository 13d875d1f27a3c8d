package org.jfree.chart.title;

import com.evdevel.AbstractApplication;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.Plot;
import org.jfree.data.Range;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Size2D;
import org.jfree.ui.VerticalAlignment;

/**
 * The program's own legend of a chart saved as an image (a class of the program, in JFreeChart's
 * package): the plot's legend items on a white background, left-aligned and wrapped over as many
 * rows as the chart width needs.
 * <p>
 * With a restricted height the legend takes at most the share of the chart height that the
 * report preferences give (AbstractApplication.GetChartLegendPercent()); the rows beyond it are
 * cut off.
 */
public class MyLegendTitle extends LegendTitle
{
	private boolean restrictHeight;

	public MyLegendTitle(Plot plot)
	{
		// Items flow left to right, with a gap of 4 between items and 2 between rows.
		super(plot, new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, 4, 2),
				new ColumnArrangement());
		setBackgroundPaint(Color.white);
	}

	public void SetRestrictHeight(boolean restrict)
	{
		restrictHeight = restrict;
	}

	public boolean isRestrictHeight()
	{
		return restrictHeight;
	}

	@Override
	public Size2D arrange(Graphics2D g2, RectangleConstraint constraint)
	{
		// Without a height limit there is nothing to take a share of.
		if (!restrictHeight || constraint.getHeightConstraintType() == LengthConstraintType.NONE)
			return super.arrange(g2, constraint);
		// A range limit gives its upper bound, a fixed limit its height.
		double available = constraint.getHeightConstraintType() == LengthConstraintType.RANGE
				? constraint.getHeightRange().getUpperBound() : constraint.getHeight();
		// Read at every layout; 400 high with 25 percent gives 100.
		double maxHeight = available * AbstractApplication.GetChartLegendPercent() / 100.0;
		Size2D size = super.arrange(g2, constraint.toRangeHeight(new Range(0.0, maxHeight)));
		// The height is capped even when the rows need more; draw clips whatever lies below it.
		return new Size2D(size.getWidth(), Math.min(size.getHeight(), maxHeight));
	}

	@Override
	public Object draw(Graphics2D g2, Rectangle2D area, Object params)
	{
		if (!restrictHeight)
			return super.draw(g2, area, params);
		// The clip is put back in finally, so the rest of the chart is not cut to the legend's
		// area even when drawing fails.
		Shape savedClip = g2.getClip();
		g2.clip(area);
		try
		{
			return super.draw(g2, area, params);
		}
		finally
		{
			g2.setClip(savedClip);
		}
	}
}
