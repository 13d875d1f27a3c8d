/*
 * Runs one paged web query against a JSON search endpoint through commons-httpclient and keeps the
 * outcome in fields for later reading. Callers construct it, optionally change count, offset or
 * key, then call search(). search() builds the query URL, sends a GET through the shared
 * connection manager, decompresses and reads the body, and parses the JSON into a list of URLs or
 * URL/title/description triples. It returns one of the RESULT_ constants, and the getters then
 * expose the results, total, body length, HTTP status and any API error from that call. Each call
 * overwrites this state, so one instance holds only the latest call's outcome.
 */
package com.evdevel.util.search.client;

import com.evdevel.AbstractApplication;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.LocalizedStrings;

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

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client connecting to Bing search engine API, via HTTP and retrieving
 * web page references based on a given query.
 */
public class BingApiClient {

    /**
     * Page size sent as web.count until setCount changes it.
     */
    public static final int DEFAULT_COUNT = 10;

    /**
     * RESULT_FAILURE covers a null key, a non-200 status other than 407, and I/O or unexpected
     * errors. RESULT_PARSE_ERROR covers malformed or unexpected JSON and API errors whose code is
     * not listed below.
     */
    public static final int RESULT_FAILURE = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_PROXY_AUTH = 2;
    public static final int RESULT_PARSE_ERROR = 3;
    public static final int RESULT_API_ERROR = 4;

    /**
     * search() returns RESULT_API_ERROR only when the last reported API error has one of these
     * codes; any other code gives RESULT_PARSE_ERROR.
     */
    public static final int ERROR_CODE_1002 = 1002;
    public static final int ERROR_CODE_2001 = 2001;
    public static final int ERROR_CODE_2002 = 2002;
    public static final int ERROR_CODE_2003 = 2003;
    
    /**
     * ArrayList of String or String[3]
     */
    private ArrayList		results;
    /**
     * Reset to 0 at the start of each request, and left at 0 when the response has no Total.
     */
    private long			totalResults;
    /**
     * Character count of the decompressed body after its lines are joined without separators.
     */
    private int				bodyLength;

    /**
     * Request parameters placed into the URL by search(); a null appId makes search() fail before
     * any request is sent.
     */
    private String			appId;
    private String			query;
    private int				count;
    private int				offset;
    private boolean			withDetails;

    /**
     * HTTP status of the last request, or 0 when no response was received.
     */
    private int				statusCode;
    private String			errorMessage;

    /**
     * Taken from the last entry of the response's Errors array; 0 when no error was reported.
     */
    private int				apiErrorCode;
    private String			apiMessage;

    private ProxySettings	proxySettings;
    private int				connectionTimeout;
    private int				soTimeout;
    private int				retryCount;
    /**
     * search() writes its timeouts into this manager's params, so the change reaches every client
     * that shares the manager.
     */
    private MultiThreadedHttpConnectionManager connectionManager;

    private static final String ENDPOINT_URL = "http://api.search.live.net/json.aspx";

    /**
     * Chosen from the Content-Encoding header; any value other than gzip or deflate (ignoring
     * case) is read as identity.
     */
    private static final int ENCODING_IDENTITY = 0;
    private static final int ENCODING_GZIP = 1;
    private static final int ENCODING_DEFLATE = 2;

    /**
     * Constructor to set up the search client.
     */
    public BingApiClient(String appId, String query, ProxySettings proxySettings
            , MultiThreadedHttpConnectionManager connectionManager
            , int soTimeout, int connectionTimeout, int retryCount, boolean withDetails) {

        this.appId = appId;
        this.query = query;
        this.proxySettings = proxySettings;
        this.offset = 0;
        this.count = DEFAULT_COUNT;
        this.connectionManager = connectionManager;
        this.soTimeout = soTimeout;
        this.connectionTimeout = connectionTimeout;
        this.retryCount = retryCount;
        this.withDetails = withDetails;
    }

    /**
     * Takes effect on the next search() and is sent unchecked as web.count.
     */
    public void setCount(int count){
        this.count = count;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int search() {
        // This check runs before any state is reset, so results, status and API fields from a
        // previous call survive this return.
        if (appId == null) {
            AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId),
                    "NULL Bing API key");
            this.errorMessage = "NULL Bing API key";
            return RESULT_FAILURE;
        }

        apiErrorCode = 0;
        apiMessage   = null;
        // Only the query is URL-encoded; the key is appended as is. For example, the query "a b"
        // becomes query=a+b.
        StringBuffer urlBuffer = new StringBuffer(ENDPOINT_URL);
        urlBuffer.append("?Appid=").append(appId);
        try {
            urlBuffer.append("&query=").append(URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException wontHappen) {wontHappen.printStackTrace();}
        urlBuffer.append("&sources=web");
        urlBuffer.append("&Market=en-us");
        urlBuffer.append("&Web.Options=DisableHostCollapsing");
        urlBuffer.append("&web.count=").append(count);
        urlBuffer.append("&web.offset=").append(offset);

        GetMethod getMethod = null;
        BufferedReader responseReader = null;

        // The list is cleared rather than replaced, so a list obtained earlier from getResults()
        // is emptied as well. It stays null until some response contains a result.
        if (this.results != null) {
            this.results.clear();
        }
        this.totalResults = 0;

        statusCode = 0;
        bodyLength = 0;
        this.errorMessage = null;
        StringBuilder responseContent = null;
        try { // Create a method instance.
            HttpClient httpClient = new HttpClient(connectionManager);
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
            httpClient.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
            httpClient.getParams().setSoTimeout(soTimeout);
            // connectionTimeout also bounds the wait for a free pooled connection.
            httpClient.getParams().setConnectionManagerTimeout(connectionTimeout);
            getMethod = new GetMethod(urlBuffer.toString());
            // gzip or deflate is requested here; openReader picks the matching decoder from the
            // response header.
            getMethod.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
            getMethod.setRequestHeader(new Header("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7"));
            getMethod.setRequestHeader(new Header("Accept", "*/*"));
            getMethod.setRequestHeader(new Header("Keep-Alive", "300"));
            getMethod.setRequestHeader(new Header("Connection", "keep-alive"));
            getMethod.setRequestHeader(new Header("Accept-Language", "en-us,en;q=0.5"));
            getMethod.setRequestHeader(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1"));
            // Retries up to retryCount times on recoverable I/O failures, but the false flag stops
            // retries once the request has been fully sent.
            getMethod.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(retryCount, false));

            if (this.proxySettings != null) {
                this.proxySettings.authenticate(httpClient, getMethod);
            }
            httpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);

            // Only the status is returned here; the body stream is read further down.
            statusCode = httpClient.executeMethod(getMethod);
            Header contentEncoding = getMethod.getResponseHeader("Content-Encoding");
            int encoding = ENCODING_IDENTITY;
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                encoding = ENCODING_GZIP;
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate"))
                encoding = ENCODING_DEFLATE;
            // Read the response body.
            responseReader = openReader(getMethod, encoding);
            // 407 is the HTTP status for proxy authentication required; it is shown in the user
            // log and the body is never read.
            if(statusCode == 407) {
                UserLogger.getInstance().logMessage(2, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "proxyauth"));
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "proxyauth"));
                return RESULT_PROXY_AUTH;
            }
            if(statusCode != 200)
            {
                AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId));
                return RESULT_FAILURE;
            }
            //Response status code 200 indicates success
            responseContent = new StringBuilder();
            String curLine;
            // Dropping line breaks leaves JSON valid, because raw newlines can appear only between
            // tokens.
            while ((curLine = responseReader.readLine()) != null) {
                responseContent.append(curLine);
            }
            bodyLength = responseContent.length();

            // Parse JSON response
            JSONObject json = new JSONObject(responseContent.toString());
            // A missing key throws JSONException, which the outer catch turns into
            // RESULT_PARSE_ERROR.
            Object val = json.get("SearchResponse");
            if (!(val instanceof JSONObject)) {
                AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId));
                return RESULT_PARSE_ERROR;
            }
            json = (JSONObject) val;
            try { //Check if API returned errors
                // A missing Errors key throws JSONException, and the inner catch ignores it so
                // parsing goes on to Web. When the key is present, each entry overwrites code and
                // message, so the last entry decides the result. For example, codes [2001, 5000]
                // give RESULT_PARSE_ERROR, and an empty array leaves the code at 0 with the same
                // result.
                val = ((JSONObject)val).get("Errors");
                if(val != null) {
                    JSONArray ja = (JSONArray)val;
                    for(int i=0; i<ja.length(); i++) { //Sequential errors, overwriting code and message
                        JSONObject error = ja.getJSONObject(i);
                        // A Code that is not a JSON integer throws ClassCastException, which the
                        // generic catch turns into RESULT_FAILURE.
                        this.apiErrorCode = ((Integer)error.get("Code")).intValue();
                        this.apiMessage = (String)error.get("Message");
                        AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId)
                                    + LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail1", this.apiErrorCode, this.apiMessage));
                    }
                    if(this.apiErrorCode == ERROR_CODE_2002 || this.apiErrorCode == ERROR_CODE_2001 || this.apiErrorCode == ERROR_CODE_2003 ||this. apiErrorCode == ERROR_CODE_1002)
                        return RESULT_API_ERROR;
                    else
                        return RESULT_PARSE_ERROR;
                }
            } catch (JSONException jsone) {/*Do nothing*/}

            val = json.get("Web");
            if(!(val instanceof JSONObject)) {
                AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId));
                return RESULT_PARSE_ERROR;
            }
            json = (JSONObject) val;
            val = null;
            // Without a Results key the call still succeeds, leaving the list empty or null.
            if (json.has("Results")) {
                JSONArray ja = (JSONArray)json.get("Results");
                for(int i = 0; i < ja.length(); i++) {
                    JSONObject curResultJo = ja.getJSONObject(i);
                    if(results == null){
                        results = new ArrayList();
                    }
                    // Undoes percent-encoding as UTF-8, so "%20" and "+" both become spaces.
                    String url = URLDecoder.decode((String)curResultJo.get("Url"), "UTF-8");
                    // Each entry is either String[]{url, title, description} or the plain URL
                    // string. A missing Title or Description throws JSONException, and entries
                    // already added stay in the list.
                    if(this.withDetails) {
                        String title = (String)curResultJo.get("Title");
                        String description = (String)curResultJo.get("Description");
                        String[] details = new String[3];
                        details[0] = url;
                        details[1] = title;
                        details[2] = description;
                        results.add(details);
                    }
                    else
                        results.add(url);
                }
            }
            try {
                // A missing Total throws JSONException, which is ignored, leaving the total at 0.
                val = json.get("Total");
                if(val != null) {
                    try {
                        // A non-numeric "Total" throws ClassCastException, which is caught below
                        // as a general failure.
                        this.totalResults = ((Number) val).longValue();
                    } catch (NumberFormatException nfe) {/*Do nothing*/}
                }
            } catch(JSONException jsone) {/*Do nothing*/}
        } catch(JSONException jsone) {
            // The raw body is logged for diagnosis; errorMessage stays null on this path.
            AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId), jsone);
            AbstractApplication.log(Level.INFO, "Received Bing API content:" + (responseContent == null ? "null" : responseContent.toString()));
            return RESULT_PARSE_ERROR;
        } catch (IOException ioe) {
            // Covers connect and read timeouts and decompression failures; errorMessage gets a
            // localized connection message.
            AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId), ioe);
            this.errorMessage = LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.conex");
            return RESULT_FAILURE;
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "bing.api.fail", query, appId), e);
            // Reached, for example, by ClassCastException on unexpected JSON value types;
            // errorMessage is the exception's own message.
            this.errorMessage = e.getMessage();
            return RESULT_FAILURE;
        } finally {
            if (getMethod != null) {
                // Returns the connection to the shared manager's pool whether or not the body was
                // read.
                getMethod.releaseConnection();
            }
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Reached only after Web parsing completes.
        return RESULT_OK;
    }

    /**
     * Returns the live internal list, which is null if no response has ever contained a result.
     * Its entries are Strings or String[3] depending on withDetails.
     */
    public ArrayList getResults() {
        return this.results;
    }

    public long getTotal() {
        return totalResults;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getApiErrorCode() {
        return apiErrorCode;
    }

    public String getApiMessage() {
        return apiMessage;
    }

    /**
     * Wraps the body stream in the decoder for the given encoding and always decodes the text as
     * UTF-8, whatever charset the response declares. It returns null when there is no method or no
     * body stream; search() then fails with RESULT_FAILURE when it reads the body.
     */
    private BufferedReader openReader(HttpMethod method, int encoding) throws IOException {
        InputStream responseBodyIn = null;
        if (method == null) {
            return null;
        }
        switch (encoding) {
        case ENCODING_GZIP:
            // GZIPInputStream reads the gzip header in its constructor, so a malformed body raises
            // IOException here, before the status is checked.
            responseBodyIn = new GZIPInputStream(method.getResponseBodyAsStream());
            break;
        case ENCODING_DEFLATE:
            // Inflater(true) expects raw deflate data with no zlib header or checksum.
            responseBodyIn = new BufferedInputStream(new InflaterInputStream(method.getResponseBodyAsStream(),
                    new Inflater(true)));
            break;
        case ENCODING_IDENTITY:
        default:
            responseBodyIn = method.getResponseBodyAsStream();
            break;
        }

        if (responseBodyIn == null) {
            // no response body input
            return null;
        }

        InputStreamReader inReader = new InputStreamReader(responseBodyIn, "UTF-8");
        return new BufferedReader(inReader);
    }

}
