/*
 * Builds a JavaHelp window. The constructor loads the help set located through the class loader,
 * wraps it in a JHelp viewer with the navigator shown and opens the starting topic. It then sizes
 * and places the frame from values saved in user preferences. showTopic later switches the viewer
 * that the constructor created to another topic id.
 */
package com.evdevel.awebrank.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.swing.JFrame;

import com.evdevel.util.LocalizedStrings;

public class HelpFrame extends JFrame
{
    private HelpSet m_helpSet;
    private JHelp m_jHelp;
    private Logger m_logger;
    private ResourceBundle m_bundle;

    /**
     * Create help frame
     * @param parent Parent frame
     * @param logger Logger
     * @param bundle Resource bundle for the log messages
     */
    public HelpFrame(JFrame parent, Logger logger, ResourceBundle bundle)
    {
        this.m_logger = logger;
        this.m_bundle = bundle;

        // Geometry comes from the user preference node for this package. A width or height of
        // zero, which is also the default for an absent key, makes the frame use the screen size
        // below instead.
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        int frameWidth = prefs.getInt("HelpFrameWidth", 0);
        int frameHeight = prefs.getInt("HelpFrameHeight", 0);
        int frameX = prefs.getInt("HelpFrameX", 0);
        int frameY = prefs.getInt("HelpFrameY", 0);

        try
        {
            ClassLoader classLoader = this.getClass().getClassLoader();
            // Find the help set configuration file
            URL url = HelpSet.findHelpSet(classLoader, "jhelpset");
            m_helpSet = new HelpSet(classLoader, url);
            this.setTitle(m_helpSet.getTitle());
            m_jHelp = new JHelp(m_helpSet);
            try
            {
                // Select the initial topic
                m_jHelp.setCurrentID("N10001");
            }
            catch (BadIDException e)
            {
                m_logger.log(Level.SEVERE, LocalizedStrings.format(m_bundle, "help.itemnotfound"), e);
            }

            // The parent is optional; with null the frame keeps its default icon.
            if (parent != null)
            {
                this.setIconImage(parent.getIconImage());
            }
            
            m_jHelp.setNavigatorDisplayed(true);
            this.getContentPane().add(m_jHelp, BorderLayout.CENTER);
            // pack() lays out the viewer first, and the setSize call below then replaces the
            // packed size.
            this.pack();

            Dimension dim = null;
            if (frameWidth != 0 && frameHeight != 0)
            {
                dim = new Dimension(frameWidth, frameHeight);
            }
            else
            {
                // For example, on a 1920x1080 screen with no saved size the frame becomes
                // 1920x1040, because 40 pixels of height are left free.
                dim = Toolkit.getDefaultToolkit().getScreenSize();
                dim.height -= 40;
            }

            // With no stored position both coordinates default to 0, which is the top-left corner.
            this.setLocation(frameX, frameY);
            this.setSize(dim);
        }
        catch (HelpSetException e)
        {
            // When the help set cannot be loaded, the message is logged without the exception, and
            // the frame is left without a viewer or title.
            m_logger.log(Level.SEVERE, LocalizedStrings.format(m_bundle, "help.filenotpresent"));
        }
    }

    /**
     * Show the help topic identified by the given key
     *
     * @param key Help topic id
     */
    public void showTopic(String key)
    {
        // JHelp throws BadIDException for an unknown id, and unlike in the constructor it is not
        // caught here.
        m_jHelp.setCurrentID(key);
    }
}
