package com.evdevel.awebrank;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Undecorated dialog that draws one image and lets the launching thread wait until it has been
 * painted once.
 */
public class SplashWindow extends JDialog {
    private Image splashImage;

    private boolean paintCalled = false;

    public SplashWindow(Image image) {
        super();
        setUndecorated(true);
        splashImage = image;

        // load the image
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(splashImage, 0);

        try {
            // Blocks until the image is loaded so its width and height are known; an interrupt is
            // ignored and sizing goes on.
            mt.waitForID(0);
        } catch (InterruptedException ie) {}

        // center the splash screen
        int imgWidth = splashImage.getWidth(this);
        int imgHeight = splashImage.getHeight(this);
        setSize(imgWidth, imgHeight);
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window; for a 1920x1080 screen and a 600x400 image the origin is (660, 340).
        int x = (screenDim.width - imgWidth) / 2;
        int y = (screenDim.height - imgHeight) / 2;
        setLocation(x, y);
    }

    /**
     * Draws straight away without clearing the background first.
     */
    @Override
    public void update(Graphics g) {
        g.setColor(getForeground());
        paint(g);
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(splashImage, 0, 0, this);
        // notify the main thread that the paint method was executed
        if (!paintCalled) {
            paintCalled = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public static Window splash(Image image) {
        SplashWindow splashWindow = new SplashWindow(image);

        // show the splash screen
        splashWindow.toFront();
        splashWindow.setVisible(true);

        // the currently executing thread waits to build the main window
        // until the splash screen is painted
        if (!EventQueue.isDispatchThread()) {
            synchronized (splashWindow) {
                // wait for paint execution
                while (!splashWindow.paintCalled) {
                    try {
                        splashWindow.wait();
                    } catch (InterruptedException ie) {}
                }
            }
        }
        // return the Window object for disposal later
        return splashWindow;
    }

}
