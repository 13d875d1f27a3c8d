/*
 * Paints a gradient image from the classpath beneath the panel's own painting and its children.
 * The image is loaded on first paint and reused after that. Each move, resize, show or hide of the
 * panel, and each child it gains or loses, triggers a repaint so the image is drawn again.
 */
package com.evdevel.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {

    private Image mBackgoundImage;


    public GradientPanel(LayoutManager layout) {
        super(layout);

        addComponentListener(new ComponentListener() {

            public void componentHidden(ComponentEvent e) {
                repaint();
            }

            public void componentMoved(ComponentEvent e) {
                repaint();
            }

            public void componentResized(ComponentEvent e) {
                repaint();
            }

            public void componentShown(ComponentEvent e) {
                repaint();
            }

        });

        addContainerListener(new ContainerListener() {

            public void componentAdded(ContainerEvent e) {
                repaint();
            }

            public void componentRemoved(ContainerEvent e) {
                repaint();
            }
        });
    }

    @Override
    public void paint(Graphics graphics) {
        InitImage();
        // Passing this as image observer repaints the panel as the image data arrives, since the
        // image may not be fully loaded at the first paint.
        graphics.drawImage(mBackgoundImage, 0, 0, this);
        super.paint(graphics);
    }

    private void InitImage() {
        if (mBackgoundImage != null) {
            return;
        }
        // ClassLoader.getSystemResource finds the image through the system class loader; the
        // cached image serves every later paint.
        mBackgoundImage = Toolkit.getDefaultToolkit().createImage(
                ClassLoader.getSystemResource("com/evdevel/ui/images/gradient.png"));
    }
}
