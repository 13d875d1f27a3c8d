package com.evdevel.event;

import java.util.EventListener;

/**
 * Listener for ProjectLoadEvent notifications across the load stages.
 */
public interface ProjectLoadListener extends EventListener
{
    /**
     * Notification that a project has been loaded.
     * @param event The project load status.
     */
    void projectLoaded(ProjectLoadEvent event);
}
