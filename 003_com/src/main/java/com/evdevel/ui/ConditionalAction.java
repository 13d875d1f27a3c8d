/*
 * Swing action that runs the subclass's ActionPerformed only while its own enabled flag is set, a
 * flag separate from AbstractAction's enabled property.
 */
package com.evdevel.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class ConditionalAction extends AbstractAction
{
  private boolean mEnabled;

  public ConditionalAction( boolean enableNow )
  {
    mEnabled = enableNow;    
  }

  /**
   * Changes only the private flag; isEnabled and any bound buttons do not see it, so the control
   * stays clickable but the action does nothing.
   */
  public void SetEnabled( boolean isEnabled )
  {
    mEnabled = isEnabled;
  }

  abstract public void ActionPerformed( ActionEvent e );

  public void actionPerformed(ActionEvent e)
  {	//only act when this object is enabled
  	if( !mEnabled )
    	return;

    //perform the action
    ActionPerformed( e );
  }

}
