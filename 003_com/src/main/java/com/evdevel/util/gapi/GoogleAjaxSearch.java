/*
 * Builds a web-search request URL from an API key, query and start offset, sends it through Apache
 * Commons HttpClient on a shared connection manager, and parses the JSON reply into a list of
 * result URLs, or {url, title, content} triples, plus an estimated total. Callers construct the
 * object, optionally call setStart or setApiKey, then call execute, which returns one of the
 * STATUS_ constants. The getters expose state that execute resets and then fills, so they only
 * mean something after a call. openResponseReader decodes the body as gzip, raw deflate or plain,
 * depending on the Content-Encoding header.
 */
package com.evdevel.util.gapi;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.APIPanel;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes a Google AjaxAPI query and stores the result.
 */
public class GoogleAjaxSearch {
	/**
	 * Return codes of execute. STATUS_OUT_OF_RANGE means the service rejected the start offset,
	 * which lets a caller stop paging.
	 */
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_OK = 0;
	public static final int STATUS_OUT_OF_RANGE = 1;
	public static final int STATUS_PROXY_AUTH = 2;
	public static final int STATUS_FAILURE = 3;
	public static final int STATUS_INVALID_KEY = 4;
	/**
	 * Holds String urls or String[3] arrays, depending on withDetails. It is created on the first
	 * parsed result and later cleared rather than replaced, so it stays null until some call has
	 * yielded a result.
	 */
	private ArrayList results;
	private long estimatedCount;
	private APIPanel.GoogleAjaxKey apiKey;
	private String query;
	private ProxySettings proxySettings;
	/**
	 * Sent as the start parameter of the request; it is 0 unless setStart changes it.
	 */
	private int start;
	private MultiThreadedHttpConnectionManager connectionManager;
	private int soTimeout;
	private int connectionTimeout;
	private int retryCount;
	/**
	 * Character count of the joined response lines, set only once the body parses as JSON.
	 */
	private int contentLength;
	private boolean withDetails;
	private static final String SEARCH_URL = "http://ajax.googleapis.com/ajax/services/search/web?v=1.0&rsz=large";
	private int httpStatus;
	private int responseStatus;
	private String responseDetails;
	private String errorMessage;
	/**
	 * Internal codes that execute passes to openResponseReader to choose the decoder.
	 */
	private static final int ENCODING_NONE = 0;
	private static final int ENCODING_GZIP = 1;
	private static final int ENCODING_DEFLATE = 2;

	/**
	 * Creates a new Google AjaxAPI search for the specified query and API key
	 * @param withDetails If set, search results store also title and snippet
	 */
	public GoogleAjaxSearch(APIPanel.GoogleAjaxKey apiKey, String query, ProxySettings proxy, 
			MultiThreadedHttpConnectionManager connectionManager, int soTimeout, int connectionTimeout, int retryCount, boolean withDetails) {
		this.apiKey = apiKey;
		this.query = query;
		this.proxySettings = proxy;
		this.start = 0;
		this.connectionManager = connectionManager;
		this.soTimeout = soTimeout;
		this.connectionTimeout = connectionTimeout;
		this.retryCount = retryCount;
		this.withDetails = withDetails;
	}

	/**
	 * Starting point for the search
	 * @param start Starting result number
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Changes the API key used in this search
	 */
	public void setApiKey(APIPanel.GoogleAjaxKey apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Substitutes a fixed text for a null key so that building log messages never calls toString
	 * on null.
	 */
	private String describeKey(APIPanel.GoogleAjaxKey key) {
		if (key == null) {
			return "NULL GoogleAjaxKey";
		}
		return key.toString();
	}

	/**
	 * Executes the search
	 * @return one of the {@link #STATUS_ERROR} and so on
	 */
	public int execute() {
		StringBuffer url = new StringBuffer(SEARCH_URL);
		// Without a key no request is sent; the failure is logged and recorded in errorMessage.
		if (apiKey == null) {
			AbstractApplication.log(
				Level.INFO, 
				LocalizedStrings.format(
					AbstractApplication.getResourceBundle(),
					"google.ajax.api.fail", 
					query, 
					describeKey(apiKey)),
				"NULL Google Ajax API key");
			errorMessage = "NULL Google Ajax API key";
			return STATUS_ERROR;
		}
		url.append("&key=").append(apiKey.getKey());
		try {
			// The query is URL-encoded as UTF-8 so spaces and reserved characters survive, e.g. "a
			// b&c" becomes "a+b%26c".
			url.append("&q=").append(URLEncoder.encode(query, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		url.append("&start=").append(start);
		GetMethod method = null;
		BufferedReader input = null;
		// Every result field is reset before the request, so the getters never report values left
		// from an earlier call, whichever path this call returns through.
		if (results != null) {
			results.clear();
		}
		estimatedCount = 0;
		httpStatus = 0;
		responseStatus = 0;
		contentLength = 0;
		responseDetails = null;
		errorMessage = null;
		StringBuilder content = null;
		try {
			// A new client is made on each call but draws from the pooled connections; timeouts
			// are set on both the manager's parameters and the client's parameters.
			HttpClient client = new HttpClient(connectionManager);
			client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
			client.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
			client.getParams().setSoTimeout(soTimeout);
			client.getParams().setConnectionManagerTimeout(connectionTimeout);
			method = new GetMethod(url.toString());
			// The Referer is built from the domain stored with the key.
			method.setRequestHeader(new Header("Referer", "http://" + apiKey.getDomain()));
			method.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
			method.setRequestHeader(new Header("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"));
			method.setRequestHeader(new Header("Accept", "*/*"));
			method.setRequestHeader(new Header("Keep-Alive", "keep-alive"));
			method.setRequestHeader(new Header("Connection", "300"));
			method.setRequestHeader(new Header("Accept-Language", "en-us,en;q=0.5"));

			method.setRequestHeader(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; " +
					"en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1"));
			// The retry handler repeats the request up to retryCount times on I/O failure; false
			// means a request that was already fully sent is not retried.
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(
					retryCount, false));
			// Proxy credentials are applied to the client and method before the request is
			// executed.
			if (proxySettings != null) {
				proxySettings.authenticate(client, method);
			}
			client.getParams().setBooleanParameter(HttpClientParams.ALLOW_CIRCULAR_REDIRECTS, true);
			httpStatus = client.executeMethod(method);
			// The header value is compared ignoring case; a missing header or any other value
			// leaves ENCODING_NONE.
			Header contentEncoding = method.getResponseHeader("Content-Encoding");
			int encodingId = ENCODING_NONE;
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				encodingId = ENCODING_GZIP;
			}
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate")) {
				encodingId = ENCODING_DEFLATE;
			}
			// The reader is opened before the status checks; whichever branch returns, the finally
			// block closes it and releases the connection.
			input = openResponseReader(method, encodingId);
			// HTTP 407 means the proxy wants credentials; it is reported both to the user logger
			// and to the application log.
			if (httpStatus == HttpsURLConnection.HTTP_PROXY_AUTH) {
				UserLogger.getInstance().logMessage(2, LocalizedStrings.getString(
					AbstractApplication.getResourceBundle(), "proxyauth"));
				AbstractApplication.log(
					Level.SEVERE, 
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "proxyauth"));
				return STATUS_PROXY_AUTH;
			}
			// Any other non-200 HTTP status returns STATUS_ERROR without reading the body.
			if (httpStatus != HttpsURLConnection.HTTP_OK) {
				AbstractApplication.log(
					Level.INFO,
					LocalizedStrings.format(
						AbstractApplication.getResourceBundle(), 
						"google.ajax.api.fail", 
						query, 
						describeKey(apiKey)));
				return STATUS_ERROR;
			}
			content = new StringBuilder();
			String line;
			// readLine strips line terminators, so lines are joined with no separator; the JSON
			// still parses because newlines between tokens are only whitespace.
			while ((line = input.readLine()) != null) {
				content.append(line);
			}

			JSONObject all = null;
			try {
				all = new JSONObject(content.toString());
				contentLength = content.length();
				// The body carries its own status code, separate from the HTTP status, so an HTTP
				// 200 reply can still report an error here.
				Integer rStatus = (Integer) all.get("responseStatus");
				Object detailsObj = all.get("responseDetails");
				responseDetails = (detailsObj instanceof String) ? (String) detailsObj : null;
				responseStatus = Integer.parseInt(rStatus.toString());
				// A 403 in the body is reported as an invalid key.
				if (responseStatus == HttpsURLConnection.HTTP_FORBIDDEN) {
					AbstractApplication.log(
						Level.INFO,
						LocalizedStrings.format(
							AbstractApplication.getResourceBundle(), 
							"google.ajax.api.fail", 
							query, 
							describeKey(apiKey)) + LocalizedStrings.format(
								AbstractApplication.getResourceBundle(), 
								"google.ajax.api.fail1", rStatus.toString(), responseDetails));
					return STATUS_INVALID_KEY;
				} else if (responseStatus != HttpsURLConnection.HTTP_OK) {
					// A 400 with the details "out of range start" returns at once without logging,
					// since it marks the end of the available pages.
					if (responseStatus == HttpsURLConnection.HTTP_BAD_REQUEST && responseDetails != null && responseDetails.toString().equals("out of range start")) {
						return STATUS_OUT_OF_RANGE;
					}
					AbstractApplication.log(
						Level.INFO,
						LocalizedStrings.format(
							AbstractApplication.getResourceBundle(), 
							"google.ajax.api.fail", 
							query, 
							describeKey(apiKey)) + LocalizedStrings.format(
								AbstractApplication.getResourceBundle(), 
								"google.ajax.api.fail1", rStatus.toString(), responseDetails));
					// 400
					if (responseStatus == HttpsURLConnection.HTTP_BAD_REQUEST && responseDetails != null && responseDetails.toString().equals("invalid key")) {
						return STATUS_INVALID_KEY;
					}
					// Any other body status that is not 200 returns STATUS_FAILURE.
					return STATUS_FAILURE;
				}
				Object responseData = all.get("responseData");
				// A JSON null responseData fails this instanceof test and counts as a failure; a
				// missing key makes get throw instead, which lands in the JSONException handler
				// below.
				if (!(responseData instanceof JSONObject)) {
					AbstractApplication.log(
						Level.INFO,
						LocalizedStrings.format(
							AbstractApplication.getResourceBundle(), 
							"google.ajax.api.fail", 
							query, 
							describeKey(apiKey)) + LocalizedStrings.format(
								AbstractApplication.getResourceBundle(), 
								"google.ajax.api.fail1", rStatus.toString(), responseDetails));
					return STATUS_FAILURE;
				}
				JSONObject rData = (JSONObject) responseData;
				// Each result is read from the results array of responseData; a missing array or
				// wrong type throws and ends the parse.
				JSONArray resultsData = (JSONArray) rData.get("results");
				for (int i = 0; i < resultsData.length(); i++) {
					JSONObject result = resultsData.getJSONObject(i);
					if (results == null) {
						results = new ArrayList();
					}
					String pageUrl = (String) result.get("url");
					// The url is URL-decoded, so "a%20b" becomes "a b".
					pageUrl = URLDecoder.decode(pageUrl, "UTF-8");
					// With details, the entry is a three-element array in the order url, title,
					// content.
					if (withDetails) {

						String pageTitle = (String) result.get("title");
						String desc = (String) result.get("content");
						String[] info = { pageUrl, pageTitle, desc };
						results.add(info);
					} else {
						results.add(pageUrl);
					}
				}
				try {
					
					// The cursor is optional: a missing key throws a JSONException that is
					// swallowed here. The count arrives as a string, e.g. "12300" becomes 12300L,
					// and a non-numeric value leaves estimatedCount at 0.
					Object cursor = rData.get("cursor");
					if (cursor != null) {
						Object countInfo = ((JSONObject) cursor).get("estimatedResultCount");
						try {
							if (countInfo != null) estimatedCount = Long.parseLong((String) countInfo);
						} catch (NumberFormatException nfe) {
						}
					}
				} catch (JSONException th) {
				}
			} catch (JSONException th) {
				// Parse errors log the raw content for diagnosis and return STATUS_FAILURE,
				// leaving errorMessage null.
				AbstractApplication.log(
					Level.INFO, 
					LocalizedStrings.format(
						AbstractApplication.getResourceBundle(), 
						"google.ajax.api.fail", 
						query, 
						describeKey(apiKey)),
					th);
				AbstractApplication.log(
							Level.INFO,
							"Received Google AjaxAPI content:" + (content == null ? "null" : content.toString()));
				return STATUS_FAILURE;
			}
		} catch (IOException e) {
			// I/O failures set errorMessage to a localized connection message.
			AbstractApplication.log(
				Level.INFO, 
				LocalizedStrings.format(
					AbstractApplication.getResourceBundle(), 
					"google.ajax.api.fail", 
					query, 
					describeKey(apiKey)),
				e);
			errorMessage = LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(),
				"google.ajax.api.conex");
			return STATUS_ERROR;
		} catch(Exception e) {
			// Any other exception, such as a ClassCastException from an unexpected JSON type,
			// returns STATUS_ERROR with the exception's own message.
			AbstractApplication.log(Level.INFO, 
				LocalizedStrings.format(
					AbstractApplication.getResourceBundle(),
					"google.ajax.api.fail",
					query,
					describeKey(apiKey)),
				e);
			errorMessage = e.getMessage();
			return STATUS_ERROR;
		}
		finally {
			// This block runs for every return above, giving the connection back to the shared
			// manager and closing the reader.
			if (method != null)
				method.releaseConnection();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Reached only after the whole body has parsed and the results have been collected.
		return STATUS_OK;
	}

	/**
	 * Getter
	 * @return Search results: urls, or {url, title, content} arrays when details are requested
	 */
	public ArrayList getResults() {
		// Returns the live list, not a copy; it is null if no call has produced a result yet.
		return results;
	}

	/**
	 * Getter
	 * @return Estimated number of results
	 */
	public long getEstimatedCount() {
		return estimatedCount;
	}

	/**
	 * Getter
	 * @return Length in characters of the received response content, set after execute()
	 */
	public int getContentLength() {
		return contentLength;
	}

	/**
	 * Getter
	 * @return Response status from Google's server
	 */
	public int getResponseStatus() {
		// Status code from the JSON body; it is 0 when the body was never parsed.
		return responseStatus;
	}

	/**
	 * Getter
	 * @return Error message sent by Google's server
	 */
	public String getResponseDetails() {
		return responseDetails;
	}

	/**
	 * Getter
	 * @return Error message set on failure
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Getter
	 * @return HTTP status code after web call was made
	 */
	public int getHttpStatus() {
		// Stays 0 if the request never completed.
		return httpStatus;
	}

	/**
	 * Open reader for http method response
	 */
	private BufferedReader openResponseReader(HttpMethod httpMethod, int encodingMode) throws IOException {
		// A null method yields a null reader instead of an exception.
		if (httpMethod == null){
			return null;
		}
		InputStream stream = null;

		switch (encodingMode) {
		case ENCODING_GZIP:
			stream = new GZIPInputStream(httpMethod.getResponseBodyAsStream());
			break;
		case ENCODING_DEFLATE:
			// Inflater(true) decodes raw deflate data with no zlib header or checksum.
			stream = new BufferedInputStream(new InflaterInputStream(httpMethod.getResponseBodyAsStream(),
					new Inflater(true)));
			break;
		default:
			stream = httpMethod.getResponseBodyAsStream();
			break;
		}
		if (stream == null) {
			return null;
		}
		// The bytes are always decoded as UTF-8, whatever charset the response declares.
		InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
		return new BufferedReader(isr);
	}

}
