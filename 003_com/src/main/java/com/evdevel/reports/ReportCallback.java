/*
 * Declares one no-argument callback, notifyDone, for implementers to receive a completion notice.
 */
package com.evdevel.reports;

public interface ReportCallback
{
    void notifyDone();

}
