package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.LocalizedStrings;

import java.util.ResourceBundle;

/**
 * One factor of a KeywordAnalysis as the optimization overview shows it: its name (a bundle key),
 * its description, the measured value and the points it earned.
 */
public class AnalysisFactor {

	private final KeywordDetail detail;
	private final ResourceBundle bundle;

	public AnalysisFactor(KeywordDetail detail, ResourceBundle bundle) {
		this.detail = detail;
		this.bundle = bundle;
	}

	public String getName() {
		return detail.getKey();
	}

	public String getDescription() {
		// The detail's argument is filled into the localized description.
		return LocalizedStrings.format(bundle, detail.getDescriptionKey(), detail.getArg());
	}

	/** The measured value, 0 when it is not a number. */
	public double getValue() {
		try {
			// Null, blank or non-numeric values all give 0.
			return Double.parseDouble(detail.getValue().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The points earned, whole, as the overview cell shows them. */
	public Object getScore() {
		// Boxed as an Integer; the count, not the fractional score, is shown.
		return Integer.valueOf(detail.getCount());
	}
}
