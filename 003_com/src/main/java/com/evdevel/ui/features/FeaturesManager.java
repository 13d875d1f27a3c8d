/*
 * Maps integer ids to FeatureAction callbacks that subclasses register in buildActions, and runs
 * the callback for a given id.
 */
package com.evdevel.ui.features;

import com.evdevel.project.AbstractProject;
import com.evdevel.util.IntHashTable;

public abstract class FeaturesManager
{
    protected AbstractProject project;
    protected IntHashTable actions;

    protected FeaturesManager(AbstractProject proj)
    {
        project = proj;
        actions = new IntHashTable();
        // Runs during construction, before any subclass fields are initialised, so buildActions
        // cannot rely on them.
        buildActions();
    }
    
    protected abstract void buildActions();
    
    public void runAction(int actionId)
    {
        FeatureAction action = (FeatureAction)actions.get(actionId);
        
        // An id with no registered action is silently ignored.
        if (action != null)
        {
            action.execute();
        }
    }
}
