package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.seo.TableMeta;

/**
 * One checked factor of a keyword optimization analysis: the factor (its key is also the label
 * key of the bundle and the key the value is stored under), the value found on the page and the
 * argument the texts are formatted with. The points follow from the value by the factor's rule,
 * so a value read back from the database scores as it did when measured. The description and
 * advice texts are the bundle entries "key.description" and "key.advice".
 */
public class KeywordDetail {

	private TableMeta.Factor factor;
	private String value;
	private Object arg;

	public KeywordDetail(TableMeta.Factor factor, String value, Object arg) {
		this.factor = factor;
		this.value = value;
		this.arg = arg;
	}

	/** The factor key under which the value is stored. */
	public String getKey() {
		return factor.getKey();
	}

	/** @see #getKey */
	public String getKeyword() {
		return getKey();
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
		return getKey() + ".description";
	}

	public String getAdviceKey() {
		return getKey() + ".advice";
	}

	/**
	 * Worked out from the value on every call, so setValue also changes the score.
	 */
	public double getScore() {
		return factor.score(value);
	}

	public int getMaxScore() {
		return factor.getMaxScore();
	}

	/** True when the factor earns all its points. */
	public boolean isUpToDate() {
		// The fractional score is compared with the whole maximum, so a factor short by any
		// fraction is not up to date.
		return getScore() >= getMaxScore();
	}

	/** The points earned, whole. */
	public int getCount() {
		// Truncated towards zero, so 2.9 points reads as 2.
		return (int) getScore();
	}

	/** The most points the factor can earn. */
	public int getWeight() {
		return getMaxScore();
	}
}
