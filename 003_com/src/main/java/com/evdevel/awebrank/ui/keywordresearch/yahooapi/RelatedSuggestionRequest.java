/*
 * Sends a related-suggestion query to the Yahoo! web search service and turns the reply into
 * suggestion results. The constructor fixes the application id, the proxy settings and a table of
 * three service URLs. searchRelatedSuggestions puts the query, the id and a fixed result count
 * into request parameters and executes them through HttpRequestHelper against the
 * related-suggestion URL. It then parses the returned stream into a ResultSet and wraps that in
 * SuggestionResults. Parse failures reach the caller as SearchException.
 */
package com.evdevel.awebrank.ui.keywordresearch.yahooapi;

import com.evdevel.util.ProxySettings;
import com.evdevel.util.search.HttpRequestHelper;
import com.evdevel.util.search.ResponseParser;
import com.yahoo.rest.RestException;
import com.yahoo.search.RelatedSuggestionResults;
import com.yahoo.search.SearchException;
import com.yahoo.search.web.v1.ResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;

public class RelatedSuggestionRequest {

    private static final String WEB_SEARCH_URL_KEY = "web_search_service_url";

    private static final String SPELLING_URL_KEY = "spelling_suggestion_service_url";

    private static final String RELATED_URL_KEY = "related_suggestion_service_url";

    private static final String APP_ID_KEY = "appid";

    private static final String QUERY_KEY = "query";

    private static final String RESULTS_KEY = "results";

    private String appId;

    private Properties serviceUrls;

    private ProxySettings proxySettings;

    public RelatedSuggestionRequest(String applicationId,
        ProxySettings proxySettings) {
        this.appId = applicationId;
        this.serviceUrls = defaultServiceUrls();
        this.proxySettings = proxySettings;
    }

    /**
     * Affects only calls made after it, because the id is read again when each request's
     * parameters are built.
     */
    public void setAppId(String applicationId) {
        this.appId = applicationId;
    }

    public ProxySettings getProxySettings() {
        return this.proxySettings;
    }

    public RelatedSuggestionResults searchRelatedSuggestions(
            HttpClient client, String query, int timeout)
            throws IOException, SearchException, RestException {
        Properties params = new Properties();
        params.put(QUERY_KEY, query);
        params.put(APP_ID_KEY, appId);
        // The count is sent as the string "50" on every call.
        params.put(RESULTS_KEY, "50");

        Object result1;
        // The helper's result is cast to InputStream and the parsed object to ResultSet, so any
        // other type fails here with ClassCastException.
        result1 = HttpRequestHelper.execute(client, serviceUrls
                .getProperty(RELATED_URL_KEY), params, timeout, proxySettings);

        ResultSet result = (ResultSet) parseResponse((InputStream) result1);
        return new SuggestionResults(result);
    }

    /**
     * Turns any exception from ResponseParser, checked or unchecked, into a SearchException that
     * carries only its message, so callers handle one exception type for parse failures.
     */
    private Object parseResponse(InputStream source) throws SearchException {
        Object result = null;
        try {
            result = ResponseParser.parse(source);
        } catch (Exception e) {
            throw new SearchException(e.getMessage());
        }

        return result;
    }

    /**
     * Builds a fresh Properties table on each call, so each request object holds its own service
     * URLs under the key constants above.
     */
    private static Properties defaultServiceUrls() {
        Properties props = new Properties();

        props.put(WEB_SEARCH_URL_KEY, "http://api.search.yahoo.com/WebSearchService/V1/webSearch");
        props.put(SPELLING_URL_KEY, "http://api.search.yahoo.com/WebSearchService/V1/spellingSuggestion");
        props.put(RELATED_URL_KEY, "http://api.search.yahoo.com/WebSearchService/V1/relatedSuggestion");

        return props;
    }
}
