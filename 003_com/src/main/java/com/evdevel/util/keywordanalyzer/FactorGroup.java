package com.evdevel.util.keywordanalyzer;

import java.util.ArrayList;

/**
 * A category of a KeywordAnalysis as the optimization overview shows it: its name (a bundle key),
 * the points its factors earned and the factors.
 */
public class FactorGroup {

	private final String name;
	/**
	 * The group's points cut to a whole number.
	 */
	private final int value;
	/**
	 * The list passed in, not a copy.
	 */
	private final ArrayList factors;

	public FactorGroup(String name, int value, ArrayList factors) {
		this.name = name;
		this.value = value;
		this.factors = factors;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	/** AnalysisFactor elements; an ExcludedFactor was not measured. */
	public ArrayList getFactors() {
		return factors;
	}
}
