/*
 * Callback that receives each ReportInputChangedEvent a date panel fires.
 */
package com.evdevel.event;

import java.util.EventListener;

public interface ReportInputChangedListener extends EventListener
{

    void reportInputChanged(ReportInputChangedEvent event);
}
