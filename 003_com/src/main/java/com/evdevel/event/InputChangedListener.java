/*
 * Callback that receives each InputChangedEvent an input panel fires.
 */
package com.evdevel.event;

import java.util.EventListener;

public interface InputChangedListener extends EventListener
{

    void inputChanged(InputChangedEvent inputChangedEvt);
}
