package com.evdevel.targets;

import java.util.Collection;

/**
 * The target URLs and domains the user ticked in the main window's side panel; the report views
 * grey out the rows of targets that are not selected.
 */
public interface TargetSelection
{
    /**
     * True when the URL or domain is ticked.
     */
    public boolean isSelected(String urlOrDomain);

    /**
     * The ticked URLs (Strings).
     */
    public Collection getSelectedUrls();
}
