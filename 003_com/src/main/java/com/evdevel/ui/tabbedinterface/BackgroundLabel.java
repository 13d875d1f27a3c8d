/*
 * Panel that paints an image behind its children, either once at the origin or tiled horizontally
 * across a width. The one-argument constructor draws the image once; the two-argument one tiles it
 * across a fixed width or across the current width. Every constructor runs the private one, which
 * repaints on resize, move, show, hide and child changes so the drawing follows the panel's size.
 * The preferred height always equals the image height.
 */
package com.evdevel.ui.tabbedinterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BackgroundLabel extends JPanel {

    private boolean mRepetitive;

    private ImageIcon mIcon;

    /**
     * Tiling width in pixels, or kExtendAsNeeded to tile across whatever width the panel currently
     * has.
     */
    private int mWidth = kExtendAsNeeded;

    public final static int kExtendAsNeeded = -1;

    /**
     * Private because it sets no icon; each public constructor chains here to get the repaint
     * listeners and then sets mIcon, which paint and getPreferredSize need.
     */
    private BackgroundLabel() {
        super(new BorderLayout());
        addComponentListener(new ComponentListener() {
            public void componentHidden(ComponentEvent e) {
                BackgroundLabel.this.repaint();
            }

            public void componentMoved(ComponentEvent e) {
                BackgroundLabel.this.repaint();
            }

            public void componentResized(ComponentEvent e) {
                BackgroundLabel.this.repaint();
            }

            public void componentShown(ComponentEvent e) {
                BackgroundLabel.this.repaint();
            }

        });
        
        addContainerListener(new ContainerListener() {
            public void componentAdded(ContainerEvent e) {
                BackgroundLabel.this.repaint();
            }

            public void componentRemoved(ContainerEvent e) {
                BackgroundLabel.this.repaint();
            }

        });
        
    }

    public BackgroundLabel(ImageIcon icon) {
        this();
        mRepetitive = false;
        mIcon = icon;
    }

    /**
     * Tiling mode; pass kExtendAsNeeded as width to fill the panel's width.
     */
    public BackgroundLabel(ImageIcon icon, int width) {
        this();
        mRepetitive = true;
        mIcon = icon;
        mWidth = width;
    }

    public void SetImage(ImageIcon icon) {
        mIcon = icon;
        repaint();
    }


    public void paint(Graphics g) {
        if (mRepetitive) {
            // tile the image horizontally, clipping the last tile
            int width = mWidth == kExtendAsNeeded ? getWidth() : mWidth;
            for (int x = 0; x < width; x += mIcon.getIconWidth()) {
                g.drawImage(mIcon.getImage(), x, 0, Math.min(mIcon.getIconWidth(), width - x), mIcon.getIconHeight(),
                        this);
            }
        }
        else {
            g.drawImage(mIcon.getImage(), 0, 0, mIcon.getIconWidth(), mIcon.getIconHeight(), this);
        }
        // paint is overridden without calling super.paint, so children are only drawn because of
        // this call, after and therefore above the image.
        paintChildren(g);
    }

    /**
     * Fixed tiling reports the given width, e.g. 120 with a 20-pixel-high icon gives 120x20;
     * extend-as-needed takes the layout's width; a single image reports the icon's own size.
     */
    public Dimension getPreferredSize() {
        if (mRepetitive) {
            if (mWidth != kExtendAsNeeded) {
                return new Dimension(mWidth, mIcon.getIconHeight());
            }
            else {
                Dimension superPref = super.getPreferredSize();
                return new Dimension(superPref.width, mIcon.getIconHeight());
            }
        }
        else {
            return new Dimension(mIcon.getIconWidth(), mIcon.getIconHeight());
        }
    }
}
