package com.evdevel.util.yahoo;

import com.evdevel.util.ProxySettings;
import com.evdevel.util.search.HttpRequestHelper;
import com.evdevel.util.search.ResponseParser;
import com.yahoo.search.SearchException;
import com.yahoo.search.WebSearchResults;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;

/**
 * Runs web searches through the Yahoo web search service with an application key.
 */
public class YahooSearchClient {

	public static final String WEB_SEARCH_URL = "http://api.search.yahoo.com/WebSearchService/V1/webSearch";

	private String apiKey;

	private ProxySettings proxySettings;

	public YahooSearchClient(String apiKey, ProxySettings proxySettings) {
		this.apiKey = apiKey;
		this.proxySettings = proxySettings;
	}

	/**
	 * Every later search of this client uses the new key.
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * @param timeout the socket timeout in milliseconds
	 * @throws SearchException when the service refuses the request (a bad key, for one)
	 */
	public WebSearchResults search(HttpClient client, YahooSearchRequest request, int timeout)
			throws IOException, SearchException {
		// A failure to reach the service leaves as IOException, since this call is outside the
		// try.
		InputStream reply = HttpRequestHelper.execute(client, WEB_SEARCH_URL, request.toParameters(apiKey), timeout,
				proxySettings);
		try {
			// Any failure while parsing or building the results becomes a SearchException that
			// carries only the message; the cause is dropped.
			return new WebSearchResults(ResponseParser.parse(reply));
		} catch (Exception e) {
			throw new SearchException(e.getMessage());
		}
	}
}
