/*
 * Draws a chart legend as a filled, outlined box of items and returns the part of the drawing area
 * left over for the plot. Each item is a small circle in the item's own paint, followed by its
 * label. draw reads the anchor bits to choose between a wrapped horizontal layout and a single
 * vertical column. layoutItems measures every item through createDrawableItem before it paints
 * anything. Items are taken from the chart's plot on each layout, unless the legend was built with
 * explicit items, in which case addItem fills the legend's own collection.
 */
package com.evdevel.awebrank.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.DrawableLegendItem;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.event.LegendChangeEvent;

/*
 *  	A class used to display and customize graph text legend
 */

public class ChartLegend extends Legend {

    /**
     * The default font.
     */
    public static final Font DEFAULT_FONT
            = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * The outline stroke.
     */
    private Stroke outlineStroke;

    /**
     * The outline paint.
     */
    private Paint outlinePaint;

    /**
     * The paint used to fill the legend background.
     */
    private Paint legendBackground;

    /**
     * The font.
     */
    private Font itemFont;

    /**
     * The paint.
     */
    private Paint textPaint;

    private Stroke itemStroke = new BasicStroke(0.5F);
    private Paint itemPaint = Color.gray;

    /**
     * When true, items is a collection owned by this legend and filled by addItem. When false,
     * layoutItems replaces items with the plot's legend items on every call.
     */
    private boolean explicitItems = false;
    private LegendItemCollection items = null;

	/*
 * ---------------------------------------------------------------------
	* Constructors.
	*---------------------------------------------------------------------
	 */

    /**
     * Creates a new legend using default settings.
     */
    public ChartLegend(JFreeChart chart) {
        // Defaults are a white background, a default BasicStroke outline in gray, and 10-point
        // sans-serif labels in black.
        this(chart, Color.white, new BasicStroke(),
                Color.gray, DEFAULT_FONT, Color.black
        );
    }

    public ChartLegend(JFreeChart chart, boolean explicitItems) {
        this(chart, Color.white, new BasicStroke(),
                Color.gray, DEFAULT_FONT, Color.black
        );
        // Only a true flag creates the private collection. With false the legend behaves like the
        // one-argument constructor, and items stays null until the first layout.
        if (explicitItems) {
            this.explicitItems = explicitItems;
            items = new LegendItemCollection();
        }
    }

    public ChartLegend(JFreeChart chart,
                       Paint legendBackground,
                       Stroke outlineStroke, Paint outlinePaint,
                       Font itemFont, Paint textPaint
    ) {
        super(chart);
        this.legendBackground = legendBackground;
        this.outlineStroke = outlineStroke;
        this.outlinePaint = outlinePaint;
        this.itemFont = itemFont;
        this.textPaint = textPaint;
    }

	/*
 * ---------------------------------------------------------------------
	*	Methods
	*---------------------------------------------------------------------
	*/

    /**
     * Returns the paint used to fill the legend background.
     *
     * @return The paint.
     */
    public Paint getLegendBackground() {
        return legendBackground;
    }

    /**
     * Fixed gap of 3 units between the legend box and the edges of the drawing area, also used
     * when shrinking the area handed back to the plot.
     */
    private int getItemPadding() {
        return 3;
    }

    /**
     * Sets the paint used to fill the legend background.
     *
     * @param background the paint.
     */
    public void setLegendBackground(Paint background) {
        this.legendBackground = background;
        // Each setter in this class stores its value and then fires a LegendChangeEvent, so
        // listeners learn that the legend's look changed.
        notifyListeners(new LegendChangeEvent(this));
    }

    /**
     * Returns the outline stroke.
     *
     * @return The stroke.
     */
    public Stroke getOutlineStroke() {
        return outlineStroke;
    }

    /**
     * Sets the outline stroke.
     *
     * @param stroke the stroke.
     */
    public void setOutlineStroke(Stroke stroke) {
        this.outlineStroke = stroke;
        notifyListeners(new LegendChangeEvent(this));
    }

    /**
     * Returns the outline paint.
     *
     * @return The paint.
     */
    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    /**
     * Sets the outline paint.
     *
     * @param paint the paint.
     */
    public void setOutlinePaint(Paint paint) {
        this.outlinePaint = paint;
        notifyListeners(new LegendChangeEvent(this));
    }

    /**
     * Returns the font.
     *
     * @return The font.
     */
    public Font getItemFont() {
        return itemFont;
    }

    /**
     * Sets the font.
     *
     * @param font the font.
     */
    public void setItemFont(Font font) {
        this.itemFont = font;
        notifyListeners(new LegendChangeEvent(this));
    }

    /**
     * Returns the text paint.
     *
     * @return The text paint.
     */
    public Paint getTextPaint() {
        return textPaint;
    }

    /**
     * Sets the text paint.
     *
     * @param paint the paint.
     */
    public void setTextPaint(Paint paint) {
        this.textPaint = paint;
        notifyListeners(new LegendChangeEvent(this));
    }


    /**
     * Returns the item stroke.
     */
    public Stroke getItemStroke() {
        return itemStroke;
    }

    public void setItemStroke(Stroke s) {
        itemStroke = s;
        notifyListeners(new LegendChangeEvent(this));
    }


    /**
     * Returns the item paint.
     */
    public Paint getItemPaint() {
        return itemPaint;
    }

    /**
     * Sets the item paint.
     */
    public void setItemPaint(Paint p) {
        itemPaint = p;
        notifyListeners(new LegendChangeEvent(this));
    }

    public Rectangle2D draw(Graphics2D g2d,
                            Rectangle2D rectangle2D,
                            ChartRenderingInfo chartRenderingInfo) {

        // Bit 0 of the anchor selects the wrapped horizontal layout. Bit 1 puts the legend against
        // the far edge: the bottom in horizontal mode, the right in vertical mode.
        boolean horizontal
                = (getAnchor() & 1) != 0;

        boolean anchorRight
                = (getAnchor() & 2) != 0;

        return layoutItems
                (g2d, rectangle2D, horizontal, anchorRight);
    }

    /**
     * Item positions are computed relative to the legend's own top-left corner, and the whole box
     * is later moved into place by a translation. The returned rectangle is rectangleForDrawing
     * minus the legend strip and its padding.
     */
    protected java.awt.geom.Rectangle2D layoutItems
            (java.awt.Graphics2D g2d, java.awt.geom.Rectangle2D rectangleForDrawing,
             boolean horizontal, boolean anchorRight
            ) {

        if (!explicitItems)
            items = getChart().getPlot().getLegendItems();

        // With no items nothing is drawn, and the full area is returned for the plot.
        if (items == null || items.getItemCount() <= 0)
            return rectangleForDrawing;

        Rectangle2D legendArea = new Rectangle2D.Double();
        Point2D legendAreaPosition = new Point2D.Double();

        DrawableLegendItem[] positionedItems =
                new DrawableLegendItem[items.getItemCount()];

        g2d.setFont(itemFont);

        if (horizontal) {
            // These are the row limits. For example, with x 0 and width 200, minX is 3 and maxX is
            // 200 - 6 - 1 = 193.
            double minX = rectangleForDrawing.getX()
                    + getItemPadding();
            double maxX = rectangleForDrawing.getX()
                    + rectangleForDrawing.getWidth()
                    - 2 * getItemPadding() - 1;

            //	Widest completed row
            double oldMaxRowWidth = 0.0;
            //	Current running row width
            double maxRowWidth = 0.0;
            //	Tallest item so far
            double maxRowHeight = 0.0;
            //	Height of completed rows
            double maxHeight = 0.0;


            boolean firstInLine = true;
            for (int i = 0; i < items.getItemCount(); i++) {

                //	Lay out next item; if it doesn't fit,
                //	wrap to a new row

                positionedItems[i] = createDrawableItem
                        (g2d, items.get(i),
                                maxRowWidth, maxHeight);


                // The first item in a row is always kept. An item wider than the area therefore
                // still gets a row of its own, and the same index is never stepped back twice in a
                // row.
                if (!firstInLine) {
                    // Example: an item built at row offset 150 with width 50 gives 150 + 50 + 3 =
                    // 203 > 193. The row closes, its height is added to maxHeight, and i is
                    // stepped back so the same item is rebuilt at offset 0 of the new row.
                    if (positionedItems[i].getX()
                            + positionedItems[i].getWidth() + minX > maxX) {
                        oldMaxRowWidth = Math.max(oldMaxRowWidth,
                                maxRowWidth);
                        maxRowWidth = 0.0;
                        maxHeight += maxRowHeight;
                        firstInLine = true;
                        // This item starts the new row
                        i = i - 1;
                        continue;
                    }
                }

                //	Record new current dimensions
                maxRowHeight = Math.max(maxRowHeight,
                        positionedItems[i].getHeight());
                // The next item in this row starts at the summed width of the items placed before
                // it.
                maxRowWidth += positionedItems[i].getWidth();

                firstInLine = false;

            }

            // The legend width is the widest row, counting the last row, which is still open.
            double legendWidth = Math.max(oldMaxRowWidth, maxRowWidth);

            // The last row adds maxRowHeight, which is the tallest item seen in any row so far.
            double legendHeight = maxHeight + maxRowHeight;

            //	Create and position overall legend area
            legendArea = new Rectangle2D.Double
                    (0, 0, legendWidth, legendHeight);
            double legendY = 0;
            // A bottom-anchored box sits one padding above the lower edge; otherwise it sits one
            // padding below the top edge. In both cases the box is centred horizontally.
            if (anchorRight) {
                legendY = rectangleForDrawing.getY()
                        + rectangleForDrawing.getHeight()
                        - legendHeight
                        - getItemPadding();
            } else {
                legendY = ((rectangleForDrawing.getY())
                        + getItemPadding());
            }
            double legendX = rectangleForDrawing.getX() +
                    rectangleForDrawing.getWidth() / 2.0 - legendWidth / 2.0;

            legendAreaPosition = new Point2D.Double
                    (legendX, legendY);

        } else {

            //	Stack the items in a single column and
            //	find total height and width of legend items
            double totalHeight = 0;
            double totalWidth = 0;

            g2d.setFont(itemFont);
            // Each item starts at x 0 directly under the previous one. totalHeight is therefore
            // both the next item's y and, at the end, the column height.
            for (int i = 0; i < positionedItems.length; i++) {
                positionedItems[i] = createDrawableItem
                        (g2d, items.get(i), 0, totalHeight);
                totalHeight += positionedItems[i].getHeight();
                totalWidth = Math.max(totalWidth,
                        positionedItems[i].getWidth());
            }

            //	Create and position overall legend area
            legendArea = new Rectangle2D.Float(0, 0,
                    (float) totalWidth, (float) totalHeight);

            // Right anchoring puts the box one padding inside the right edge; otherwise it sits
            // one padding inside the left edge. Vertically it is centred in the area.
            double legendX = anchorRight
                    ? rectangleForDrawing.getMaxX() - totalWidth - getItemPadding()
                    : rectangleForDrawing.getX() + getItemPadding();

            double legendY = rectangleForDrawing.getY()
                    + rectangleForDrawing.getHeight() / 2.0 - totalHeight / 2.0;

            legendAreaPosition = new Point2D.Double(legendX, legendY);
        }

        //	Draw legend area background
        double xd = legendAreaPosition.getX();
        double yd = legendAreaPosition.getY();
        // The translation makes item coordinates, which start at the legend origin, land inside
        // the positioned box. It is undone after the items are drawn, so later chart drawing is
        // not offset.
        g2d.translate(xd, yd);
        g2d.setPaint(legendBackground);
        g2d.fill(legendArea);
        //	Draw outline
        g2d.setPaint(outlinePaint);
        g2d.setStroke(outlineStroke);
        g2d.draw(legendArea);

        //	Draw each item
        for (int i = 0; i < positionedItems.length; i++) {

            //	Draw sample marker
            g2d.setPaint(positionedItems[i].getItem().getPaint());
            // The marker takes the legend item's own paint, while every label uses textPaint and
            // itemFont.
            g2d.fill(positionedItems[i].getMarker());

            //	Draw label
            g2d.setPaint(textPaint);
            g2d.setFont(itemFont);
            g2d.drawString
                    (positionedItems[i].getItem().getLabel(),
                            (float) positionedItems[i].getLabelPosition().getX(),
                            (float) positionedItems[i].getLabelPosition().getY()
                    );
        }

        //	Remove translation
        g2d.translate(-xd, -yd);

        //	Return shrunk inner area
        if (horizontal) {
            // A top-anchored legend pushes the plot down by the legend height plus one padding; a
            // bottom legend leaves y unchanged. In both cases the height shrinks by the legend
            // height plus two paddings.
            double fy = anchorRight
                    ? rectangleForDrawing.getY()
                    : rectangleForDrawing.getY()
                    + legendArea.getHeight() + getItemPadding();

            return new Rectangle2D.Double
                    (rectangleForDrawing.getX(),
                            fy,
                            rectangleForDrawing.getWidth(),
                            rectangleForDrawing.getHeight()
                                    - legendArea.getHeight() - 2 * getItemPadding()
                    );
        } else {
            // The vertical case works the same way along x. A left legend shifts the plot right by
            // its width plus two paddings, and in both cases the width shrinks by that amount.
            double x0 = anchorRight
                    ? rectangleForDrawing.getX()
                    : rectangleForDrawing.getX()
                    + legendArea.getWidth() + 2 * getItemPadding();

            return new Rectangle2D.Double
                    (x0,
                            rectangleForDrawing.getY(),
                            rectangleForDrawing.getWidth()
                                    - legendArea.getWidth() - 2 * getItemPadding(),
                            rectangleForDrawing.getHeight()
                    );
        }
    }

    /**
     * Measures one label with the current font and builds its marker, label baseline and bounds at
     * offset (x, y). Example with ascent 10, descent 3 and leading 0: size is 13, the label starts
     * 2 + 14.95 = 16.95 right of x, the circle has diameter 9.1 at 2 + 1.95 from the corner, and
     * the item is 2*2 + 13 = 17 high.
     */
    private DrawableLegendItem createDrawableItem
            (Graphics2D g2d, LegendItem item, double x, double y) {

        //	Padding around each item
        int padw = 2;
        FontMetrics fontMetrics = g2d.getFontMetrics();
        LineMetrics metrics = fontMetrics.getLineMetrics
                (item.getLabel(), g2d);

        float ascent = metrics.getAscent();
        float size = ascent + metrics.getDescent()
                + metrics.getLeading();

        DrawableLegendItem drawableItem =
                new DrawableLegendItem(item);

        Point2D position = new Point2D.Float
                ((float) (x + padw + 1.15F * size),
                        (float) (y + padw + ascent));
        drawableItem.setLabelPosition(position);

        float markerWidth = size * 0.7F;
        float markerHeight = markerWidth;

        Ellipse2D marker = new Ellipse2D.Float
                ((float) (x + padw + 0.15F * size),
                        (float) (y + padw + 0.15F * size),
                        markerWidth, markerHeight);

        drawableItem.setMarker(marker);

        //	Calculate height so include padding and label descent

        Rectangle2D bounds = fontMetrics.getStringBounds
                (item.getLabel(), g2d);

        // The width runs from x to the end of the label, plus half an ascent of slack. For a
        // 40-wide label in the example above that is 16.95 + 40 + 5 = 61.95.
        drawableItem.setBounds
                (x, y, (float) (drawableItem.getLabelPosition()
                        .getX() - x
                        + bounds.getWidth()
                        + 0.5 * ascent),
                        2 * padw + size
                );

        return drawableItem;
    }


    /*
        Add a LegendItem to this legend
    */
    public void addItem(String label, Paint paint) {
        // Builds a legend item with an empty description whose fill and outline paint are both the
        // given paint. The items collection exists beforehand only when the legend was built with
        // explicitItems set to true.
        LegendItem item = new LegendItem
                (label, "", null, paint, paint, null);
        items.add(item);
    }

}
