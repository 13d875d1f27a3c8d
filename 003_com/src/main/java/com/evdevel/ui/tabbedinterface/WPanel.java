/*
 * A white JPanel built to sit in a JScrollPane: it stretches to the viewport's width, scrolls
 * vertically, and snaps unit scrolls to multiples of maxUnitIncrement pixels. Highlight and
 * RemoveHighlight swap the background between a given colour and white.
 */
package com.evdevel.ui.tabbedinterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class WPanel extends JPanel implements Scrollable {
  /**
   * Step in pixels for unit scrolling and the overlap kept by a block scroll; it must be above
   * zero or the divisions below throw.
   */
  private int maxUnitIncrement = 10;

  public WPanel() {
    setBackground(Color.white);
  }

  public WPanel(boolean isDoubleBuffered) {
    super(isDoubleBuffered);
    setBackground(Color.white);
  }

  public WPanel(LayoutManager layout, boolean isDoubleBuffered) {
    super(layout, isDoubleBuffered);
    setBackground(Color.white);
  }

  public WPanel(LayoutManager layout) {
    super(layout);
    setBackground(Color.white);
  }

  public void Highlight(Color color) {
    setBackground(color);
    repaint();
  }

  public void RemoveHighlight() {
    setBackground(Color.white);
    repaint();
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Get the current position.
    int currentPosition = 0;
    if (orientation == SwingConstants.HORIZONTAL)
      currentPosition = visibleRect.x;
    else
      currentPosition = visibleRect.y;

    // Return the number of pixels between currentPosition
    // and the nearest tick mark in the indicated direction.
    if (direction < 0) {
      // Distance back to the previous multiple: with a step of 10 at position 23 it is 3, while at
      // exactly 20 it is 0 and a full 10 is returned instead.
      int newPosition = currentPosition - (currentPosition / maxUnitIncrement) * maxUnitIncrement;
      return (newPosition == 0) ? maxUnitIncrement : newPosition; 
    } else {
      // Distance forward to the next multiple: at 23 it is 30 minus 23, or 7, and at 20 it is a
      // full 10.
      return ((currentPosition / maxUnitIncrement) + 1) * maxUnitIncrement - currentPosition ;
    }
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // A block scroll moves one visible width or height less one step, so a strip of that size
    // stays in view.
    if (orientation == SwingConstants.HORIZONTAL)
      return visibleRect.width - maxUnitIncrement;
    else
      return visibleRect.height - maxUnitIncrement;
  }

  /**
   * True keeps the panel as wide as the viewport, so there is no horizontal scrolling; false for
   * height lets it grow taller and scroll vertically.
   */
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public void setMaxUnitIncrement(int aMaxUnitIncrement) {
    maxUnitIncrement = aMaxUnitIncrement;
  }
}
