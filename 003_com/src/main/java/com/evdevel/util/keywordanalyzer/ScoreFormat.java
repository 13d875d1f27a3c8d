package com.evdevel.util.keywordanalyzer;

import java.awt.Color;
import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * One term of a page analysis: a word, an n-gram or a whole sentence (a base term, shown as the
 * original phrase), with how often it occurs, its density (occurrences per words of its length
 * in the text), its prominence (how near the start of the sentences it stands, 0-100) and, after
 * two analyses are compared, its match status (PageAnalyzer.MATCH_*).
 */
public class ScoreFormat implements Serializable {

	public static final long serialVersionUID = 1111111;

	/** The class the phrase tables register their renderer for. */
	public static final Class TYPE = ScoreFormat.class;

	/** Formats the scores shown on a 0-10 scale. */
	public static final DecimalFormat formatter = new DecimalFormat("0.0");

	/**
	 * Densities within 0.00005 of each other count as equal, so 0.01234 and 0.01238 match.
	 */
	private static final double DENSITY_TOLERANCE = 0.00005;

	private String term;
	private int count;
	private double score;
	private int wordCount;
	private int prominence;
	private boolean baseTerm;

	private long locationSum;
	private int locationCount;

	/**
	 * Every term counts as found until a comparison sets another status.
	 */
	private int matchStyle = PageAnalyzer.MATCH_FOUND;
	private Color color;

	/**
	 * @param term the word, phrase or sentence
	 * @param count the occurrences counted so far
	 * @param score the density, -1 when it does not apply
	 * @param wordCount the number of words of the term
	 * @param prominence the prominence, -1 when it does not apply
	 * @param baseTerm true for a whole sentence
	 */
	public ScoreFormat(String term, int count, double score, int wordCount, int prominence, boolean baseTerm) {
		this.term = term;
		this.count = count;
		this.score = score;
		this.wordCount = wordCount;
		this.prominence = prominence;
		this.baseTerm = baseTerm;
	}

	/** Counts one more occurrence. */
	public void add() {
		count++;
	}

	/**
	 * Takes in the place of one occurrence: the word at the given index of a sentence of the given
	 * length. The prominence is the average over the occurrences of 100 for the first word down
	 * towards 0 for the last one.
	 */
	public void setLocationScore(int index, int sentenceLength) {
		// An empty sentence is skipped and does not count as an occurrence.
		if (sentenceLength <= 0) {
			return;
		}
		// The first word scores 100 and the last 100/length: index 0 of 4 gives 100, index 3 gives
		// 25. The sum is kept in a long.
		locationSum += (100L * (sentenceLength - index)) / sentenceLength;
		locationCount++;
		// A truncated whole-number average over the occurrences so far: 100 and 25 give 62.
		prominence = (int) (locationSum / locationCount);
	}

	/**
	 * True when this term and the other one agree in each measure the comparison uses.
	 */
	public boolean matches(ScoreFormat other, boolean useOccurrences, boolean useDensity, boolean useProminence) {
		if (other == null) {
			return false;
		}
		// Occurrences and prominence must be exactly equal; only the density has a tolerance.
		if (useOccurrences && count != other.count) {
			return false;
		}
		if (useDensity && Math.abs(score - other.score) > DENSITY_TOLERANCE) {
			return false;
		}
		if (useProminence && prominence != other.prominence) {
			return false;
		}
		return true;
	}

	public String getTerm() {
		return term;
	}

	public String getPhrase() {
		return term;
	}

	public String getKeyword() {
		return term;
	}

	public int getCount() {
		return count;
	}

	public int getOccurrences() {
		return count;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public double getDensity() {
		return score;
	}

	public int getWordCount() {
		return wordCount;
	}

	public int getProminence() {
		return prominence;
	}

	public boolean isBaseTerm() {
		return baseTerm;
	}

	public boolean isOriginal() {
		return baseTerm;
	}

	public int getStatus() {
		return matchStyle;
	}

	public void setMatchStyle(int matchStyle) {
		this.matchStyle = matchStyle;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public String toString() {
		return term;
	}
}
