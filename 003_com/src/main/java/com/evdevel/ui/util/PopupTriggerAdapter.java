/*
 * Passes mouse presses and releases to `onPopupTrigger` only when `isPopupTrigger` is true. Both
 * events are checked because platforms differ in which one carries the popup trigger.
 */
package com.evdevel.ui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public abstract class PopupTriggerAdapter extends MouseAdapter
{
	public void mousePressed( MouseEvent e)
    {
        handlePopup( e );    
    }
    
	public void mouseReleased( MouseEvent e)
    {
        handlePopup( e );    
    }
	
	private void handlePopup( MouseEvent e )
    {
        if( !e.isPopupTrigger() )
            return;
        
        onPopupTrigger( e );
    }
	
	public abstract void onPopupTrigger( MouseEvent e );
}
