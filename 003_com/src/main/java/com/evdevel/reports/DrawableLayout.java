/*
 * Holds a JFreeChart Drawable together with its size and a clipping rectangle that marks the part
 * of it to show. The size and bounds objects are stored as passed and changed in place by the
 * setters. The getters hand back copies made with clone and getBounds2D, so changing a returned
 * value leaves the stored state untouched.
 */
package com.evdevel.reports;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.Drawable;

public class DrawableLayout {

  public DrawableLayout(Drawable drawable, Dimension2D drawableSize, Rectangle2D clippingBounds) {
    this.drawable = drawable;
    this.drawableSize = drawableSize;
    this.clippingBounds = clippingBounds;
  }

  /**
   * The new layout shares the same Drawable instance but gets its own cloned size through
   * getDrawableSize; the clipping bounds are stored as given, not copied.
   */
  public DrawableLayout(DrawableLayout copy, Rectangle2D clippingBounds) {
    this(copy.getDrawable(), copy.getDrawableSize(), clippingBounds);
  }

  public Drawable getDrawable() {
    return drawable;
  }

  public Dimension2D getDrawableSize() {
    return (Dimension2D) drawableSize.clone();
  }

  /**
   * setSize copies the width and height into the existing object, so the final field keeps its
   * identity and every holder of it sees the change.
   */
  public void setDrawableSize(Dimension2D dim) {
    drawableSize.setSize(dim);
  }
  
  public Rectangle2D getClippingBounds() {
    return clippingBounds.getBounds2D();
  }

  public void setClippingBounds(Rectangle2D r) {
    clippingBounds.setRect(r);
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getName());
    sb.append("={Drawable=");
    sb.append(getDrawable());
    sb.append(", drawableSize=");
    sb.append(getDrawableSize());
    sb.append(", ClippingBounds=");
    sb.append(getClippingBounds());
    sb.append("}");
    return sb.toString();
  }
  
  private final Drawable drawable;

  /**
   * The size of the <code>Drawable</code>.
   * 
   * @see java.awt.geom.Rectangle2D#getHeight()
   * @see java.awt.geom.Rectangle2D#getWidth()
   */
  private final Dimension2D drawableSize;

  /**
   * A rectangle describing the portion of the <code>Drawable</code> to display.
   */
  private final Rectangle2D clippingBounds;
}
