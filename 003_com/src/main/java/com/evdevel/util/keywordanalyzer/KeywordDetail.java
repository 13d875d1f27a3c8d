package com.evdevel.util.keywordanalyzer;

/**
 * One checked factor of a keyword optimization analysis: the factor key (also the label key of
 * the bundle), the value found on the page, the points it earned of the most it can earn, and
 * whether it already meets the advice. The description and advice texts are the bundle entries
 * "key.description" and "key.advice", formatted with the argument.
 */
public class KeywordDetail {

	private String key;
	private String value;
	private Object arg;
	private double score;
	private int maxScore;
	private boolean upToDate;

	public KeywordDetail(String key, String value, Object arg, double score, int maxScore, boolean upToDate) {
		this.key = key;
		this.value = value;
		this.arg = arg;
		this.score = score;
		this.maxScore = maxScore;
		this.upToDate = upToDate;
	}

	/** The factor key under which the value is stored. */
	public String getKey() {
		return key;
	}

	/** @see #getKey */
	public String getKeyword() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Object getArg() {
		return arg;
	}

	public String getDescriptionKey() {
		return key + ".description";
	}

	public String getAdviceKey() {
		return key + ".advice";
	}

	public double getScore() {
		return score;
	}

	public int getMaxScore() {
		return maxScore;
	}

	public boolean isUpToDate() {
		return upToDate;
	}

	/** The points earned, whole. */
	public int getCount() {
		return (int) score;
	}

	/** The most points the factor can earn. */
	public int getWeight() {
		return maxScore;
	}
}
