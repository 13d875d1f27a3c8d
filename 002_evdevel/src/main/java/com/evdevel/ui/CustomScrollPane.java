/*
 * Wraps a component in a custom viewport that draws a background image in the bottom-right corner
 * of the visible area, and redraws that corner on scrolling, resizing and child changes.
 * Separately, the pane's paint draws an optional centered message and, when an update action is
 * set, a play button beside it. Painting records the button bounds in mPlayImageRectangle, and the
 * mouse handler reads them to switch the cursor, show the tooltip and run the action on press.
 * Until the first paint with an action set, the rectangle stays null and the mouse does nothing.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.quickaction.QuickActionsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Scroll pane that paints a background icon in the bottom right corner of its
 * viewport and can show a centered message with an optional play button.
 */
public class CustomScrollPane extends JScrollPane {

    private static final String kAlmRes = "com/evdevel/ui/domains.png";
    private static final String kAwrRes = "com/evdevel/ui/contexthelp/alm.png";
    /**
     * Loaded once when the class is initialized, choosing kAlmRes when GetApplicationType returns
     * 1 and kAwrRes for any other value.
     */
    public static final Image kBackground = Toolkit.getDefaultToolkit()
            .createImage(ClassLoader.getSystemResource(AbstractApplication
            .GetApplicationType() == 1 ? kAlmRes : kAwrRes));

    private Image mBackgroundImage;
    private String mBackgroundMessage;

    private static Font mBigFont = new Font("Arial", Font.PLAIN, 13);
    private static Image mPlayImage = Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("com/evdevel/ui/Play.png"));
    /**
     * Bounds of the play button from the last paint, or null when no button was drawn; this is the
     * only hit area the mouse handler tests.
     */
    private Rectangle mPlayImageRectangle = null;
    private ExtendedJViewPort viewPort;
    private UpdateAction mUpdateAction = null;

    /**
     * Neither the extended viewport nor the play-button mouse handler is installed here, though
     * the message painting in paint still applies.
     */
    public CustomScrollPane() {
        super();
    }

    public CustomScrollPane(Component comp, Image image) {
        this(comp, (Color)null, image);
    }

    /**
     * With a null color and image, the four-argument constructor copies colors from comp, so comp
     * must be non-null.
     */
    public CustomScrollPane(Component comp) {
        this(comp, (Image)null);
    }

    public CustomScrollPane(Component comp, Color scrollColor) {
        this(comp, scrollColor, null);
    }

    public CustomScrollPane(Component comp, Color scrollColor, Image image) {
        super();
        // One handler instance serves both press and move events, sharing the button rectangle.
        PlayImageMouseHandler psm = new PlayImageMouseHandler();
        addMouseListener(psm);
        addMouseMotionListener(psm);
        mBackgroundImage = image;
        viewPort = new ExtendedJViewPort();
        viewPort.setOpaque(true);

        // add adjustment listeners that will paint the icon while scrolling
        // the panel
        
        getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            // The icon's position depends on the visible rectangle, which shifts on every scroll
            // step, so the new corner must be repainted.
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                viewPort.PaintIcon();
            }
        });

        getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            public void adjustmentValueChanged(AdjustmentEvent ae) {
                viewPort.PaintIcon();
            }
        });

        // A given color paints the whole viewport; otherwise the viewport matches the wrapped
        // component's colors.
        if (scrollColor != null) {
            viewPort.setForeground(scrollColor);
            viewPort.setBackground(scrollColor);
        } else {
            viewPort.setForeground(comp.getForeground());
            viewPort.setBackground(comp.getBackground());
        }

        // The custom viewport must be installed first so setViewportView puts comp into it rather
        // than into the default viewport.
        this.setViewport(viewPort);
        this.setViewportView(comp);
        setOpaque(true);
        updateUI();
    }

    public void SetBackgroundImage(Image image) {
        mBackgroundImage = image;
        // The image is read on the viewport's next paint, so a repaint is enough to show or remove
        // it.
        viewPort.repaint();
        viewPort.revalidate();
        this.setViewport(viewPort);        
    }

    /**
     * Passing null removes the message and, on the next paint, the play button and its hit area.
     */
    public void SetBackgroundMessage(String message) {
        mBackgroundMessage = message;
        viewPort.repaint();
        repaint();
    }

    /**
     * If a background message is set, it is drawn centered in the visible
     * area, followed by a play button when an update action is set
     */
    public void paint(Graphics graphics) {
        // Drawn after super.paint so the message sits on top of the viewport contents.
        super.paint(graphics);
        if (mBackgroundMessage != null) {
            Rectangle visibleRect = getVisibleRect();
            Font previousFont = graphics.getFont();
            graphics.setFont(mBigFont);
            int textWidth = getFontMetrics(mBigFont).stringWidth(mBackgroundMessage);
            int textHeight = getFontMetrics(mBigFont).getHeight();
            // Image.getWidth and getHeight return -1 while the image is still loading, which
            // shifts the layout slightly until it is loaded.
            int imageWidth = mPlayImage.getWidth(this);
            // Example: visible width 400, text 150, image 16 gives x = (400 - 166) / 2 = 117; the
            // button then starts at 117 + 150 + 5 = 272.
            int x = (visibleRect.width - (textWidth + imageWidth)) / 2;
            int y = (visibleRect.height - textHeight) / 2;
            int imageHeight = mPlayImage.getHeight(this);
            // y is the text baseline, so moving up half the text height and half the image height
            // centers the button on the text; with heights 16 and 16 and y 142, imageY is 126.
            int imageY = y - textHeight / 2 - imageHeight / 2;
            int imageX = x + textWidth;
            imageX += 5;
            Graphics2D g2 = ((Graphics2D)graphics);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            graphics.drawString(mBackgroundMessage, x, y);

            if (mUpdateAction != null) {
                // The gradient fills only the button background; the saved paint is restored so
                // the image and outline use the normal color.
                Paint p = g2.getPaint();
                g2.setPaint(new GradientPaint(imageX, imageY, Color.GRAY, imageX + imageWidth, imageY + imageHeight, Color.WHITE));
                graphics.fillRoundRect(imageX, imageY, imageWidth + 6, imageHeight + 6, 6, 6);
                g2.setPaint(p);
                graphics.drawImage(mPlayImage, imageX + 3, imageY + 3, this);
                graphics.drawRoundRect(imageX, imageY, imageWidth + 6, imageHeight + 6, 6, 6);
                // The 6 pixels added to width and height match the 3-pixel inset of the image on
                // each side.
                mPlayImageRectangle = new Rectangle(imageX, imageY, imageWidth + 6, imageHeight + 6);
            } else {
                mPlayImageRectangle = null;
            }

            // The font is restored so later painting with the same Graphics is not affected.
            graphics.setFont(previousFont);
        } else {
            mPlayImageRectangle = null;
        }
    }

    class PlayImageMouseHandler implements MouseListener, MouseMotionListener {

        public void mouseClicked(MouseEvent arg0) {            
        }

        public void mouseEntered(MouseEvent arg0) {
        }

        public void mouseExited(MouseEvent arg0) {
        }

        /**
         * The action runs on press, not click, and only when a button was painted and an action is
         * still set.
         */
        public void mousePressed(MouseEvent arg0) {
            if (mPlayImageRectangle == null) {
                return;
            }

            if (mUpdateAction == null) {
                return;
            }

            // Cursor and tooltip are reset before perform so they do not linger if the action
            // changes or clears the message.
            if (mPlayImageRectangle.contains(arg0.getPoint())) {
                CustomScrollPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                CustomScrollPane.this.setToolTipText(null);
                mUpdateAction.perform();
            }
        }

        public void mouseReleased(MouseEvent arg0) {
        }

        public void mouseDragged(MouseEvent arg0) {
        }

        /**
         * Each move re-tests the hit area, so the hand cursor and tooltip appear only while the
         * pointer is over the button.
         */
        public void mouseMoved(MouseEvent arg0) {
            if (mPlayImageRectangle == null) {
                CustomScrollPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                CustomScrollPane.this.setToolTipText(null);
                return;
            }

            if (mUpdateAction == null) {
                CustomScrollPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                CustomScrollPane.this.setToolTipText(null);
                return;
            }

            if (mPlayImageRectangle.contains(arg0.getPoint())) {
                CustomScrollPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                // The html wrapper makes Swing render the tooltip as HTML, and BreakString is
                // called with a width of 30.
                CustomScrollPane.this.setToolTipText("<html>" + QuickActionsPanel.BreakString(mUpdateAction.getTooltip() + "</html>", 30));
            } else {
                CustomScrollPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                CustomScrollPane.this.setToolTipText(null);
            }
        }
    }

    /**
     * No repaint happens here; the button appears on the next paint, while clearing the rectangle
     * at once removes the old hit area.
     */
    public void SetUpdateAction(UpdateAction updateAction) {
        mUpdateAction = updateAction;

        if (mUpdateAction == null) {
            mPlayImageRectangle = null;
        }
    }

    /**
     * This is the customized viewport of the CustomScrollPane. Other than
     * the view port functionality, it will paint the background image on the
     * bottom right corner of the parent scroll pane.
     */
    class ExtendedJViewPort extends JViewport {

        /**
         * Any change to the viewport's size, position or visibility moves the corner, so every
         * such event triggers a full repaint.
         */
        public ExtendedJViewPort() {
            super();

            // listen for component related events, in order to update painting
            // of the icon
            addComponentListener(new ComponentListener() {

                public void componentHidden(ComponentEvent arg0) {
                    ExtendedJViewPort.this.repaint();
                }

                public void componentMoved(ComponentEvent arg0) {
                    ExtendedJViewPort.this.repaint();
                }

                public void componentResized(ComponentEvent arg0) {
                    ExtendedJViewPort.this.repaint();
                }

                public void componentShown(ComponentEvent arg0) {
                    ExtendedJViewPort.this.repaint();
                }
            });

            // Adding or removing the view repaints so the icon is redrawn over the new content.
            addContainerListener(new ContainerListener() {

                public void componentAdded(ContainerEvent arg0) {
                    ExtendedJViewPort.this.repaint();
                }

                public void componentRemoved(ContainerEvent arg0) {
                    ExtendedJViewPort.this.repaint();
                }
            });
        }

        /**
         * Identify the location where the icon should be and paint it there
         */
        public void PaintIcon() {
            // Only the corner region is repainted, which is cheaper than repainting the whole
            // viewport on each scroll step.
            if (mBackgroundImage == null) {
                return;
            }

            Rectangle visibleRect = getVisibleRect();

            if (visibleRect == null) {
                return;
            }

            // Example: a 32x32 image in visible rectangle (0, 100, 400, 300) gives a 37-pixel
            // square at x = 363, y = 100 + 300 - 37 = 363.
            int iconWidth = mBackgroundImage.getWidth(this) + 5;
            int x = visibleRect.x + visibleRect.width - iconWidth;
            int iconHeight = mBackgroundImage.getHeight(this) + 5;
            int y = visibleRect.y + visibleRect.height - iconHeight;

            ExtendedJViewPort.this.repaint(new Rectangle(x, y, iconWidth, iconHeight));
        }

        /**
         * Paint the icon
         */
        @Override
        public void paint(Graphics graphics) {
            super.paint(graphics);

            if (mBackgroundImage != null) {
                Rectangle visibleRect = getVisibleRect();

                if (visibleRect != null) {
                    // This matches the PaintIcon region: the image sits 5 pixels in from the right
                    // and bottom edges.
                    int x = visibleRect.x + visibleRect.width - mBackgroundImage.getWidth(this) - 5;
                    int y = visibleRect.y + visibleRect.height - mBackgroundImage.getHeight(this) - 5;

                    // The icon is skipped when the viewport is too small to keep 5 pixels clear on
                    // the left and top; for example, width 30 with a 32-pixel image gives a
                    // negative x.
                    if (x > 5 && y > 5) {
                        graphics.drawImage(mBackgroundImage, x, y, this);
                    }
                }
            }
        }
    }
}
