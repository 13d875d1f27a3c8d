/*
 * Callback through which snapshot fetching reports progress and checks cancellation.
 */
package com.evdevel.keywordanalyzer.wayback;

public interface WayBackProgressCallback
{
	public void SetTotalNumber(int total);
    public void Increment();
    public void Cancel();
    public boolean IsCanceled();
}
