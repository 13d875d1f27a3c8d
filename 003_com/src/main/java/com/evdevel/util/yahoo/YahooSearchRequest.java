package com.evdevel.util.yahoo;

import java.math.BigInteger;
import java.util.Properties;

/**
 * The parameters of one web search request: the query, the 1-based position of the first result
 * and the number of results (10).
 */
public class YahooSearchRequest {

	private static final int RESULTS = 10;

	private String query;

	/**
	 * 1 asks for the first result; 11 would give the second page of 10.
	 */
	private BigInteger start = BigInteger.ONE;

	public YahooSearchRequest(String query) {
		this.query = query;
	}

	public void setStart(BigInteger start) {
		this.start = start;
	}

	/** The request parameters, with the application id. */
	Properties toParameters(String appId) {
		Properties params = new Properties();
		params.put("appid", appId);
		params.put("query", query);
		// A null start, query or id fails here, since Properties refuses null values.
		params.put("start", start.toString());
		params.put("results", Integer.toString(RESULTS));
		return params;
	}
}
