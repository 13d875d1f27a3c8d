package com.evdevel.util.keywordanalyzer;

import java.util.ResourceBundle;

/**
 * A factor that could not be measured for the page (its value is empty); the overview leaves it
 * out.
 */
public class ExcludedFactor extends AnalysisFactor {

	/**
	 * Differs from AnalysisFactor only in type. getGroups makes one for a detail whose value is
	 * null or empty.
	 */
	public ExcludedFactor(KeywordDetail detail, ResourceBundle bundle) {
		super(detail, bundle);
	}
}
