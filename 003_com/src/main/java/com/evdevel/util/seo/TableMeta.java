package com.evdevel.util.seo;

import java.util.ArrayList;
import java.util.List;

/**
 * The factors a keyword optimization analysis scores, each with the category it is shown in, the
 * most points it earns and the rule that turns the measured value into points; plus the Moz
 * client for the link factors (null when no Moz access is set).
 */
public class TableMeta {

	/** Full points from the lower bound on; half below it, when above zero. */
	public static final int AT_LEAST = 0;
	/** Full points between the bounds; half outside them, when above zero. */
	public static final int WITHIN = 1;
	/** Points in proportion to the value, full from the upper bound on. */
	public static final int SCALED = 2;

	/**
	 * One scored factor.
	 */
	public static class Factor {
		private final String key;
		private final int category;
		private final int maxScore;
		private final int rule;
		/**
		 * AT_LEAST reads only low; SCALED reads only high, the value that earns full points.
		 */
		private final double low;
		private final double high;

		public Factor(String key, int category, int maxScore, int rule, double low, double high) {
			this.key = key;
			this.category = category;
			this.maxScore = maxScore;
			this.rule = rule;
			this.low = low;
			this.high = high;
		}

		public String getKey() {
			return key;
		}

		public int getCategory() {
			return category;
		}

		public int getMaxScore() {
			return maxScore;
		}

		/** The points for a measured value; a value that is not a number earns none. */
		public double score(String value) {
			double v;
			try {
				// A null value fails in trim and, like text that is no number, earns 0.
				v = Double.parseDouble(value.trim());
			} catch (Exception e) {
				return 0;
			}
			switch (rule) {
				case AT_LEAST:
					// Half points may be fractional: the 250-word body factor (most 5) gives 2.5
					// for 120 words and 0 for none.
					return v >= low ? maxScore : (v > 0 ? maxScore / 2.0 : 0);
				case WITHIN:
					// A title of 80 characters against 10 to 70 (most 5) gives 2.5.
					return (v >= low && v <= high) ? maxScore : (v > 0 ? maxScore / 2.0 : 0);
				default:
					// Every rule other than AT_LEAST and WITHIN scores this way: domain rank 4 of
					// 10 gives 4.0, and 250 external links against 100 are capped at 10.
					return v <= 0 ? 0 : maxScore * Math.min(1.0, v / high);
			}
		}
	}

	private final ArrayList factors = new ArrayList();

	private final SeoMozClient mozClient;

	public TableMeta(SeoMozClient mozClient) {
		this.mozClient = mozClient;
	}

	public void addFactor(Factor factor) {
		factors.add(factor);
	}

	/** The factors, in the order they are shown. */
	public List getFactors() {
		// This is the live list, so changes made through it change the table.
		return factors;
	}

	public SeoMozClient getMozClient() {
		return mozClient;
	}
}
