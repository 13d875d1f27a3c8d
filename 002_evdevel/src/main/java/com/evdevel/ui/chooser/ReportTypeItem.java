package com.evdevel.ui.chooser;

import com.evdevel.settings2.AbstractReportTemplate;
import javax.swing.ImageIcon;

/**
 * One report type offered by the ReportTypeChooser: its name, description, a thumbnail for the
 * list and a large preview; createOptions builds a new report template of the type.
 */
public abstract class ReportTypeItem
{
    private final String name;
    private final String description;
    private final ImageIcon thumbnail;
    private final ImageIcon preview;

    /**
     * Icons may be null; the list and the preview then show no image.
     */
    public ReportTypeItem(String name, String description, ImageIcon thumbnail, ImageIcon preview)
    {
        this.name = name;
        this.description = description;
        this.thumbnail = thumbnail;
        this.preview = preview;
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

    public ImageIcon getPreview()
    {
        return preview;
    }

    /**
     * A new report template of this type, not stored yet.
     */
    public abstract AbstractReportTemplate createOptions();

    /**
     * The list shows this text beside the thumbnail, since DefaultListCellRenderer labels a cell
     * with toString().
     */
    public String toString()
    {
        return name;
    }
}
