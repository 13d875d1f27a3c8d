package com.evdevel.util.semrush;

/**
 * The figures of a keyword: cost per click, number of results, competition, monthly searches,
 * the searches trend of the last twelve months (shares of the best month, oldest first) and the
 * searches of the last month.
 */
public class PhraseStats {

	private final String keyword;
	private final float cpc;
	private final long results;
	private final float competition;
	private final long volume;
	private final String trend;

	public PhraseStats(String keyword, float cpc, long results, float competition, long volume, String trend) {
		this.keyword = keyword;
		this.cpc = cpc;
		this.results = results;
		this.competition = competition;
		this.volume = volume;
		// A null trend is kept as empty so that the share methods need no null check.
		this.trend = trend == null ? "" : trend;
	}

	public String getKeyword() {
		return keyword;
	}

	public float getCpc() {
		return cpc;
	}

	public long getResults() {
		return results;
	}

	public float getCompetition() {
		return competition;
	}

	public long getVolume() {
		return volume;
	}

	/** The monthly shares as the service gives them, comma separated. */
	public String getTrend() {
		return trend;
	}

	/** The mean of the monthly shares, null when there is no trend. */
	public Float getAverageTrend() {
		float[] shares = shares();
		if (shares.length == 0) {
			return null;
		}
		float sum = 0;
		for (int i = 0; i < shares.length; i++) {
			sum += shares[i];
		}
		// For example, the shares 1, 0.5 and 0 give 0.5.
		return Float.valueOf(sum / shares.length);
	}

	/** The searches of the last month: the volume scaled by the last month's share. */
	public long getAltVolume() {
		float[] shares = shares();
		if (shares.length == 0) {
			return volume;
		}
		// For example, volume 1000 with a last share of 0.8 gives 800.
		return Math.round(volume * shares[shares.length - 1]);
	}

	private float[] shares() {
		// A blank trend means there are no shares, so both callers fall back.
		if (trend.trim().length() == 0) {
			return new float[0];
		}
		String[] parts = trend.split(",");
		float[] shares = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			try {
				shares[i] = Float.parseFloat(parts[i].trim());
			} catch (NumberFormatException e) {
				// An unreadable share counts as 0 and still lowers the average.
				shares[i] = 0;
			}
		}
		return shares;
	}
}
