/*
 * Event reporting which load stage a project is in (kPreLoad, kLoading or kPostLoad), with the
 * project as its source.
 */
package com.evdevel.event;

import com.evdevel.project.AbstractProject;

import java.util.EventObject;

public class ProjectLoadEvent extends EventObject
{

    public static final int kPreLoad = 0;
    public static final int kLoading = 1;
    public static final int kPostLoad = 2;

    private int mStatus;

    public ProjectLoadEvent(AbstractProject appProj, int status)
    {
        super(appProj);
        mStatus = status;
    }

    public int GetStatus()
    {
        return mStatus;
    }

    public String toString()
    {
        // Any status other than 0 or 1 prints as postload, so an unknown value reads like
        // kPostLoad.
        return "[ProjectLoadEvent] status : " + (mStatus == kPreLoad ? "preLoad" : (mStatus == kLoading ? "loading" : "postload"));
    }
}
