/*
 * Keeps all registered quick actions panels in one expanded or collapsed state, stored under the
 * "ShowQuickActions" preference with a default of true. register applies the stored state to each
 * new panel and gives it one shared listener. When any panel reports a change, propagateStatus
 * saves the change and pushes it to the other panels.
 */
package com.evdevel.ui.quickaction;

import com.evdevel.AbstractApplication;

import java.util.Vector;

/*****
 * Keeps all quick actions panels in the same expanded/collapsed state and stores it in the preferences.
 *****/
public class QuickActionsManager
{
    private static Vector panels;
    private static StatusListener statusListener;
    private static final String SHOW_QUICK_ACTIONS_KEY = "ShowQuickActions";

    public static void register( QuickActionsPanel panel )
    {
        if( panel == null )
            return;
        if( panels == null )
            panels = new Vector();
        if( statusListener == null )
        {
            statusListener = new StatusListener()
            {
                public void onStatusChanged(QuickActionsPanel panel, boolean status)
                {
                    propagateStatus( panel, status );
                }
            };
        }
        panels.add( panel );
        boolean status = AbstractApplication.getPreferences().getBoolean( SHOW_QUICK_ACTIONS_KEY, true );
        panel.ShowPanel( status );
        panel.SetStatusListener( statusListener );
    }

    private static void propagateStatus( QuickActionsPanel inPanel, boolean inStatus )
    {
        AbstractApplication.getPreferences().putBoolean( SHOW_QUICK_ACTIONS_KEY, inStatus );
        for( int i = 0; i < panels.size(); i++ )
        {
            QuickActionsPanel panel = (QuickActionsPanel) panels.get( i );
            // The reporting panel already shows the new state. ShowPanel on the others turns off
            // their notification, so this loop never calls back into itself.
            if( !panel.equals( inPanel ) )
                panel.ShowPanel( inStatus );
        }//for..

    }//propagateStatus
}//QuickActionsManager
