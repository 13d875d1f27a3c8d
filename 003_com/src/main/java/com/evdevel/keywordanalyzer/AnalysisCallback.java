/*
 * Declares a single no-argument hook that is called on completion.
 */
package com.evdevel.keywordanalyzer;

public interface AnalysisCallback
{
	public void onComplete();
}
