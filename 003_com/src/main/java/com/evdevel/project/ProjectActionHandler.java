/*
 * Package-private contract for a project action such as GENERATE or REFRESH: it reports its
 * project, action name, view and Integer progress, runs through execute and signals notifyDone and
 * finish.
 */
package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.ui.DatabaseDelegate;

/**
 * Internal use.
 */
interface ProjectActionHandler extends ProjectItem {
    String GENERATE = "generate";
    
    String REFRESH = "refresh";
    
    void notifyDone();
    
    void finish();
    
    String getProjectName();

    String getActionName();

    DatabaseDelegate getView();
    
    Integer getProgress();

    void execute() throws ConfigurationException, LockException;
}
