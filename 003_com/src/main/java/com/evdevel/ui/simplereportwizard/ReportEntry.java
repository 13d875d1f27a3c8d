/*
 * Holds one selectable report kind: its name, description, small thumbnail and large preview icon,
 * plus the rectangle where the list last drew its thumbnail. The list renderer stores that
 * rectangle through setBounds, and the mouse handlers test it with containsPoint. The lazily built
 * preview button opens a PreviewImage for the entry. Subclasses supply the report template through
 * getReportType.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public abstract class ReportEntry
{
    protected String name;
    protected String description;
    protected ImageIcon thumbnail;
    protected ImageIcon previewIcon;
    /**
     * Null until the first setBounds call, which makes containsPoint return false for rows that
     * have never been rendered.
     */
    private Rectangle bounds;
    private JButton previewButton;

    /**
     * Read from the application resource bundle once, when the class is initialised, and shared by
     * every entry.
     */
    private static final String MAGNIFY_TEXT =
        LocalizedStrings.format(
        AbstractApplication.getResourceBundle(),
            "magnify");

    public ReportEntry(
        String name,
        String description,
        ImageIcon thumbnail,
        ImageIcon previewIcon)
    {
        this.name = name;
        this.description = description;
        this.thumbnail = thumbnail;
        this.previewIcon = previewIcon;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public ImageIcon getThumbnail()
    {
        return thumbnail;
    }

    public ImageIcon getPreviewIcon()
    {
        return previewIcon;
    }

    public void setBounds(Rectangle bounds)
    {
        this.bounds = bounds;
    }

    public boolean containsPoint(Point point)
    {
        return (bounds == null) ? false : bounds.contains(point);
    }

    public abstract AbstractReportTemplate getReportType();

    /**
     * Built on the first call and cached, so every later call returns the same button carrying a
     * single listener.
     */
    public JButton getPreviewButton()
    {
        if(previewButton != null)
        {
            return previewButton;
        }

        previewButton =
            new JButton(MAGNIFY_TEXT);
        previewButton.setBackground(Color.WHITE);

        if(OsDetector.isMac())
        {
            previewButton.setMargin(AbstractUserInterface.getDefaultInsets());
            previewButton.setContentAreaFilled(false);
        }


        previewButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // The entry name doubles as the preview window title, and the large preview
                    // icon is shown rather than the thumbnail.
                    PreviewImage image =
                        new PreviewImage(previewIcon,  name);
                    image.Show();
                }
            });
        return previewButton;
    }
}
