package com.evdevel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import net.java.balloontip.styles.BalloonTipStyle;
import net.java.balloontip.utils.FlipUtils;

/**
 * BallonTip style that displays a rounded border rectangle
 * and a triangle that forms an acute angle at the bottom
 * of the rectangle
 */
public class RoundedBalloonStyle extends BalloonTipStyle {
	private int horizontalInset, verticalInset;
	private Color fillColor, borderColor;
	
	/**
	 * Constructor 
	 * @param hroundness Horizontal roundness factor (pixels per horizontal rounded corner)
	 * @param vroundness Vertical roundness factor (pixels per vertical rounded corner)
	 */
	public RoundedBalloonStyle(int hroundness, int vroundness, Color fillColor, Color borderColor) {
		horizontalInset = hroundness;
		verticalInset = vroundness;
		this.fillColor = fillColor;
		this.borderColor = borderColor;
	}
	/**
	 * Provides insets in order to reserve space for the border of this style
	 * to display itself in.
	 * @param c A reference to the balloon
	 * @return An {@link Insets} object that stores the reserved space for the border to paint in
	 */
	public Insets getBorderInsets(Component c) {
		// The pointer's height, verticalOffset, is reserved above the body when flipped and below
		// it otherwise.
		if (flipY)
			return new Insets(verticalOffset+verticalInset, horizontalInset, verticalInset,
					horizontalInset);
		else
			return new Insets(verticalInset, horizontalInset, verticalInset+verticalOffset,
					horizontalInset);
	}
	
	/**
	 * Paints the border of the balloon.
	 * Use the {@link #flipY} and the {@link #flipX} booleans to determine whether
	 * coordinates should be mirrored.
	 * @param c A reference to the balloon
	 * @param g The graphical context to paint with
	 * @param x The left margin of the window
	 * @param y The top margin of the window
	 * @param width The total width of the window
	 * @param height The total height of the window
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		
		// The rounded body leaves verticalOffset pixels free on the pointer's side, and its
		// outline is one pixel smaller so the stroke stays inside the bounds.
		int yRect = (flipY)?(y+verticalOffset):y;
		
		g.setColor(fillColor);
		g.fillRoundRect(x, yRect, width, height-verticalOffset, horizontalInset*2, verticalInset*2);
		g.setColor(borderColor);
		g.drawRoundRect(x, yRect, width-1, height-verticalOffset-1, horizontalInset*2, verticalInset*2);

		// The pointer is a right triangle 10 pixels wide, with its top edge on the body's bottom
		// line, its left edge at horizontalOffset, and its tip verticalOffset pixels lower.
		int[] xcc = new int[]{ x+horizontalOffset, x+horizontalOffset+10, x+horizontalOffset};
		int[] ycc = new int[]{ y+height-verticalOffset-1, y+height-verticalOffset-1, y+height-1};

		if(this.flipY) {
			// mirror the pointer across the horizontal axis
			int y0 = height-1;
			Point p;
			for(int i = 0; i < xcc.length; i++) {
	            p = FlipUtils.flipHorizontally(xcc[i], ycc[i], y0);
				xcc[i] = p.x;
				ycc[i] = p.y;
			}
		}
		
		if(this.flipX) {
			
			// mirror the pointer across the vertical axis
			int x0 = width-1;
			Point p;
			for(int i = 0; i < xcc.length; i++) {
	            p = FlipUtils.flipVertically(xcc[i], ycc[i], x0);
				xcc[i] = p.x;
				ycc[i] = p.y;
			}
		}
		
		g.setColor(fillColor);
		g.fillPolygon(xcc, ycc, 3);
		// Draw the two outer edges of the pointer
		g.setColor(borderColor);
		
		g.drawLine(xcc[0], ycc[0], xcc[2], ycc[2]);
		g.drawLine(xcc[1], ycc[1], xcc[2], ycc[2]);
		// The edge shared with the body is redrawn in fill color to hide the body's outline there,
		// and its two ends are painted back in border color so the outline meets the pointer.
		g.setColor(fillColor);
		g.drawLine(xcc[0], ycc[0], xcc[1], ycc[1]);
		g.setColor(borderColor);
		g.drawLine(xcc[0], ycc[0], xcc[0], ycc[0]);
		g.drawLine(xcc[1], ycc[1], xcc[1], ycc[1]);
	}

	/**
	 * Return the minimal space needed on the horizontal axis
	 * between the pointer and the balloon's window.  
	 * @return The minimal offset required to realize a point appearance for the style
	 */
	public int getMinimalHorizontalOffset() {
		// The pointer must clear the rounded corner, so its offset from the edge is at least the
		// corner width plus verticalOffset.
		return horizontalInset + verticalOffset;
	}

}
