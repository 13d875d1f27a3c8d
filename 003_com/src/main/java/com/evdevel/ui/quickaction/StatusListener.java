package com.evdevel.ui.quickaction;

/*****
 * Notified when a quick actions panel is expanded or collapsed.
 *****/
public interface StatusListener
{
    /**
     * inStatus is true when the panel became expanded and false when it collapsed.
     */
    public void onStatusChanged( QuickActionsPanel inPanel, boolean inStatus );
}//StatusListener
