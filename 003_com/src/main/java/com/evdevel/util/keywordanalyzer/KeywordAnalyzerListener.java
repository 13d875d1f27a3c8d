package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.StopSignal;

/**
 * Follows a KeywordAnalyzer run: it is told which page is read and can stop the run.
 */
public interface KeywordAnalyzerListener extends StopSignal {

	/**
	 * Called as the run moves on; the message names the page being read.
	 */
	public void setProgressMessage(String message);

	public void setProgressNote(String message);
}
