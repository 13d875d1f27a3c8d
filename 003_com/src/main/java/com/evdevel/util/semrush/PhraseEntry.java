package com.evdevel.util.semrush;

/**
 * A keyword a domain or URL ranks (or advertises) for: its position, monthly searches, competition,
 * landing URL, cost per click, share of the site's traffic and number of results.
 */
public class PhraseEntry {

	private final String keyword;
	private final int position;
	private final int visits;
	/**
	 * Competition, cost per click and traffic share are floats; SemrushClient gives 0 for any it
	 * cannot parse.
	 */
	private final float competition;
	private final String url;
	private final float cpc;
	private final float trafficPercent;
	private final long resultCount;

	/**
	 * The order differs from the column list: competition comes before the URL and the cost per
	 * click.
	 */
	public PhraseEntry(String keyword, int position, int visits, float competition, String url, float cpc,
			float trafficPercent, long resultCount) {
		this.keyword = keyword;
		this.position = position;
		this.visits = visits;
		this.competition = competition;
		this.url = url;
		this.cpc = cpc;
		this.trafficPercent = trafficPercent;
		this.resultCount = resultCount;
	}

	public String getKeyword() {
		return keyword;
	}

	public int getPosition() {
		return position;
	}

	public int getVisits() {
		return visits;
	}

	public float getCompetition() {
		return competition;
	}

	public String getUrl() {
		return url;
	}

	public float getCpc() {
		return cpc;
	}

	public float getTrafficPercent() {
		return trafficPercent;
	}

	public long getResultCount() {
		return resultCount;
	}
}
