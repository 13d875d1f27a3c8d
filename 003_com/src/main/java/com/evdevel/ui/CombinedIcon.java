/*
 * Paints two Icons as one: side by side, stacked, or laid over each other, depending on the axis.
 * getIconWidth and getIconHeight give the combined box, and paintIcon passes that box to
 * paintAligned, which shifts each icon inside it by an alignment before painting it. The axis and
 * alignment constants come from SwingConstants.
 */
package com.evdevel.ui;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Render two icons next to each other, or one above the other.
 * The axis is LEFT or RIGHT for a row (RIGHT paints the second icon first),
 * TOP or BOTTOM for a column (BOTTOM paints the second icon first);
 * any other axis paints both icons over each other.
 */
public class CombinedIcon implements Icon, SwingConstants {
	Icon first, second;
	int axis;
	int horizontalAlignment;
	int verticalAlignment;

	public CombinedIcon(
		Icon first,
		Icon second) {
		this(first, second, LEFT);
	}
	public CombinedIcon(
		Icon first,
		Icon second,
		int axis) {
		// Both alignments default to CENTER, so in a row the shorter icon is centred vertically.
		this(first, second, axis, CENTER, CENTER);
	}
	public CombinedIcon(
		Icon first,
		Icon second,
		int axis,
		int horizontalAlignment,
		int verticalAlignment) {
		super();
		this.first = first;
		this.second = second;
		this.axis = axis;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
	}
	public void paintIcon(
		java.awt.Component c,
		java.awt.Graphics g,
		int x,
		int y) {
		int totalWidth = getIconWidth();
		int totalHeight = getIconHeight();
		Icon i1, i2;
		
		// In a row the horizontal alignment field is not used: each icon gets its own x with LEFT,
		// and only the vertical alignment applies. Example: a 16x16 first icon and an 8x10 second
		// one, centred, make a 24x16 box; the second is painted at x+16, y+3.
		if (axis == LEFT || axis == RIGHT) {
			if (axis == LEFT) {
				i1 = first;
				i2 = second;
			} else {
				i1 = second;
				i2 = first;
			}
			paintAligned(c, g, i1, x, y, totalWidth, totalHeight, LEFT, verticalAlignment);
			paintAligned(
				c,
				g,
				i2,
				x + i1.getIconWidth(),
				y,
				totalWidth,
				totalHeight,
				LEFT,
				verticalAlignment);
		} else if (axis == TOP || axis == BOTTOM) {
			if (axis == TOP) {
				i1 = first;
				i2 = second;
			} else {
				i1 = second;
				i2 = first;
			}
			// In a column the second icon starts below the first one's height, and only the
			// horizontal alignment applies within the widest width.
			paintAligned(c, g, i1, x, y, totalWidth, totalHeight, horizontalAlignment, TOP);
			paintAligned(
				c,
				g,
				i2,
				x,
				y + i1.getIconHeight(),
				totalWidth,
				totalHeight,
				horizontalAlignment,
				TOP);
		} else {
			// Both icons share the same box and alignment, and the second is painted last, over
			// the first.
			i1 = first;
			i2 = second;
			paintAligned(
				c,
				g,
				i1,
				x,
				y,
				totalWidth,
				totalHeight,
				horizontalAlignment,
				verticalAlignment);
			paintAligned(
				c,
				g,
				i2,
				x,
				y,
				totalWidth,
				totalHeight,
				horizontalAlignment,
				verticalAlignment);
		}
	}
	void paintAligned(
		java.awt.Component c,
		java.awt.Graphics g,
		Icon i,
		int x,
		int y,
		int totalWidth,
		int totalHeight,
		int horizontalAlignment,
		int verticalAlignment) {
		// Any value other than LEFT or RIGHT centres, and an odd leftover rounds down; widths 16
		// and 9 give an offset of 3.
		switch (horizontalAlignment) {
			case LEFT :
				break;
			case RIGHT :
				x = x + totalWidth - i.getIconWidth();
				break;
			default :
				x = x + (totalWidth - i.getIconWidth()) / 2;
		}
		switch (verticalAlignment) {
			case TOP :
				break;
			case BOTTOM :
				y = y + totalHeight - i.getIconHeight();
				break;
			default :
				y = y + (totalHeight - i.getIconHeight()) / 2;
		}
		i.paintIcon(c, g, x, y);
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	public int getIconWidth() {
		int toRet = 0;
		// Only a row adds the widths; a column or an overlay takes the wider icon.
		if (axis == LEFT || axis == RIGHT) {
			toRet = first.getIconWidth() + second.getIconWidth();
		} else {
			toRet = Math.max(first.getIconWidth(), second.getIconWidth());
		}
		return toRet;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	public int getIconHeight() {
		int toRet = 0;
		if (axis == TOP || axis == BOTTOM) {
			toRet = first.getIconHeight() + second.getIconHeight();
		} else {
			toRet = Math.max(first.getIconHeight(), second.getIconHeight());
		}
		return toRet;
	}

}
