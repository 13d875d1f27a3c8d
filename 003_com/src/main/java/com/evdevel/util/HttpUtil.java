package com.evdevel.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * An auxiliary class to help connect to the Web using the Apache Commons HTTP client.
 */
public class HttpUtil
{
    /**
     * Redirects stop once the counter passes this value.
     */
    private static int maxRedirects = 10;
    
  
    /**
     * Connects to the given URL and returns a reader for the response.
     * Handles authentication as needed. If charset is not null, uses the UTF-8
     * encoding to interpret response characters. Returns null if the response
     * has no body.
     * 
     * @throws HttpException
     *             if the connection has problems
     * @throws IOException
     *             if the connection has problems
     */
    public static BufferedReader fetchReader(URL url, int timeout,
            int maxRetryCount, String charset, HttpAuthHandler authHandler,
            HashMap formInput, String defaultAgent) throws HttpException,
            IOException
    {
        return (executeRequest(url, timeout, maxRetryCount, charset,
                authHandler, formInput, null, defaultAgent));
    }

    /**
     * Connects to the given URL and returns a reader for the response. Reuses
     * the given HttpMethod and changes its User-Agent field. Handles
     * authentication as needed. If charset is not null, uses the UTF-8 encoding to
     * interpret response characters. Returns null if the response has no body.
     * Open connections can be freed up if needed by
     * calling HttpMethod.releaseConnection().
     * 
     * @throws HttpException
     *             if the connection has problems
     * @throws IOException
     *             if the connection has problems
     */
    public static BufferedReader fetchReaderWithMethod(URL url, int timeout,
            int maxRetryCount, String charset, HttpAuthHandler authHandler,
            HashMap formInput, HttpMethod method) throws HttpException,
            IOException
    {
        return (executeRequest(
                url,
                timeout,
                maxRetryCount,
                charset,
                authHandler,
                formInput,
                method,
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1"));
    }

    /**
     * Connects to the given URL and returns a reader for the response. Handles
     * authentication as needed, using the given agent string. Posts the form
     * input if it is not null. If charset is not null, uses the UTF-8 encoding
     * to interpret response characters. Returns null if the response has no body.
     * 
     * @throws HttpException
     *             if the connection has problems
     * @throws IOException
     *             if the connection has problems
     */
    public static BufferedReader executeRequest(URL url, int timeout,
            int maxRetryCount, String charset, HttpAuthHandler authHandler,
            HashMap formInput, HttpMethod method, String agent)
            throws HttpException, IOException
    {
        MultiThreadedHttpConnectionManager connectionManager = null;
        connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setStaleCheckingEnabled(true);
        // The per-host connection limit is 1; the retry count configures the retry handler.
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(
                1);
        HttpClient client = new HttpClient(connectionManager);
        client.getParams().setParameter(
                "http.method.retry-handler",
                new org.apache.commons.httpclient.DefaultHttpMethodRetryHandler(
                        maxRetryCount, false));

        client.getParams().setSoTimeout(timeout);
        client.getParams().setConnectionManagerTimeout(timeout);
        client.getHttpConnectionManager().getParams()
                .setConnectionTimeout(timeout);

        if (formInput == null)
        {
            if (method == null)
            {
                method = new GetMethod(url.toString());
            }
            // Redirects are followed only for GET. A POST goes through without this setting.
            method.setFollowRedirects(true);
        }
        else
        {
            PostMethod methodPost = null;

            if (method == null)
            {
                methodPost = new PostMethod(url.toString());
            }
            else
            {
                // A method passed in together with form input must be a PostMethod, otherwise a
                // ClassCastException is thrown.
                methodPost = (PostMethod) method;
            }

            methodPost.getParams().setParameter("http.protocol.content-charset",
                    charset);

            for (Map.Entry pairs : (Set<Map.Entry>) formInput.entrySet())
            {
                methodPost.addParameter((String) pairs.getKey(),
                        (String) pairs.getValue());
            }

            method = methodPost;
        }

        method.setRequestHeader(new Header("User-Agent", agent));
        if (authHandler != null)
            authHandler.authenticate(client, method);

        client.getParams().setBooleanParameter(
                "http.protocol.allow-circular-redirects", true);
        client.executeMethod(method);

        // Any non-null charset is read as UTF-8. With a null charset, the platform default is
        // used.
        BufferedReader reader = readerFor(method, charset);

		/* the connection is not released here; the returned reader still uses it */

        return (reader);
    }

    /**
     * Connects to the given URL and returns a reader for the response. Handles
     * authentication as needed. If charset is not null, uses the UTF-8 encoding to
     * interpret response characters. Returns null if the response has no body.
     * 
     * @throws HttpException
     *             if the connection has problems
     * @throws IOException
     *             if the connection has problems
     */
    public static BufferedReader fetchReaderWithAgent(URL url, int timeout,
            int maxRetryCount, String charset, HttpAuthHandler authHandler,
            String agent) throws HttpException, IOException
    {
        return (fetchReader(url, timeout, maxRetryCount, charset,
                authHandler, null, agent));
    }

    /**
     * Connects to the given URL and returns a stream for it. Handles
     * authentication as needed.
     */
    public static InputStream openStream(URL sourceRef, int timeout,
            HttpAuthHandler authHandler) throws Exception
    {
        return openAuthenticatedStream(sourceRef, timeout, authHandler, null,
                null);
    }

    /**
     * Connects to the given URL and returns a source stream for it. Handles
     * authentication as needed using the given credentials, which can be null
     * for unauthenticated projects.
     */
    public static InputStream openAuthenticatedStream(URL sourceRef,
            int timeout, HttpAuthHandler authHandler, String user,
            String passwd) throws Exception
    {
        return (openStreamOnPort(sourceRef, timeout, authHandler, user, passwd,
                -1));
    }

    /**
     * Connects to the given URL and returns the executed method. Handles
     * authentication as needed using the given credentials, which can be null
     * for unauthenticated projects.
     */
    public static HttpMethod connect(URL sourceRef, int timeout,
            HttpAuthHandler authHandler, String user, String passwd, int port)
            throws Exception
    {
        return (connectWithRetries(sourceRef, timeout, authHandler, user,
                passwd, port, 3));
    }

    /**
     * Connects to the given URL, following redirects, and returns the executed
     * method. Handles authentication as needed using the given credentials,
     * which can be null for unauthenticated projects. A port of -1 selects the
     * default port of the protocol. Throws an exception for 4xx and 5xx responses.
     */
    public static HttpMethod connectWithRetries(URL sourceRef, int timeout,
            HttpAuthHandler authHandler, String user, String passwd, int port,
            int retries) throws Exception
    {
        HttpClient client;
        boolean sslControl = false;
        MultiThreadedHttpConnectionManager connectionManager = null;
        HttpMethod method = null;

        connectionManager = new MultiThreadedHttpConnectionManager();

        connectionManager.getParams().setStaleCheckingEnabled(true);
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(1);
        client = new HttpClient(connectionManager);
        client.getHttpConnectionManager().getParams()
                .setConnectionTimeout(timeout);
        client.getParams().setSoTimeout(timeout);
        client.getParams().setConnectionManagerTimeout(timeout);
        client.getParams().setBooleanParameter(
                "http.protocol.allow-circular-redirects", true);
        client.getParams().setParameter(
                "http.method.retry-handler",
                new org.apache.commons.httpclient.DefaultHttpMethodRetryHandler(
                        retries, false));

        String protocol = sourceRef.getProtocol();
        if (protocol.equals("https"))
            sslControl = true;
        // Port -1 is turned into 443 for https and 80 for everything else.
        if (port == -1)
            port = sslControl ? 443 : 80;

        if (sslControl)
        {
            Protocol authhttps = new Protocol("https",
                    new SSLProtocolSocketFactory(), port);
            client.getHostConfiguration().setHost(sourceRef.getHost(), port,
                    authhttps);
            method = new GetMethod();
            // On the https path, the path and the query string of sourceRef go into the request.
            method.setURI(new URI(sourceRef.getPath(), false));
            method.setQueryString(sourceRef.getQuery());
        }
        else
        {
            method = new GetMethod(sourceRef.toString());
            client.getHostConfiguration().setHost(sourceRef.getHost(), port);
        }

        if (user != null && passwd != null)
        {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                    user, passwd);
            org.apache.commons.httpclient.HttpState state = new org.apache.commons.httpclient.HttpState();
            state.setCredentials(new AuthScope(sourceRef.getHost(), port, null),
                    creds);
            client.setState(state);
        }
        method.setFollowRedirects(true);

        Header agentHeader = new org.apache.commons.httpclient.Header(
                "User-Agent",
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
        method.setRequestHeader(agentHeader);
        method.setRequestHeader(new org.apache.commons.httpclient.Header(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));


        if (authHandler != null)
            authHandler.authenticate(client, method);
        int responseCode = client.executeMethod(method);
        BufferedInputStream stream = null;

        Header locationHeader = null;
        String location = null;
        int count = 0;

        while (responseCode == 301 || // Moved Permanently
                responseCode == 302 || // Found
                responseCode == 303 || // See Other
                responseCode == 307) // Temporary Redirect
        {
            if ((locationHeader = method.getResponseHeader("location")) == null)
                break;
            if ((location = locationHeader.getValue()) == null)
                break;
            // Only locations starting with "/" get the original scheme and host added. Other
            // relative forms are passed to GetMethod as they are.
            if (location.startsWith("/"))
                location = sourceRef.getProtocol() + "://" + sourceRef.getHost()
                        + location;
            // The previous response's connection is released before the redirect is executed.
            method.releaseConnection();
            method = new GetMethod(location);
            Header acceptEncodingHeader = new org.apache.commons.httpclient.Header(
                    "accept-encoding", "identity");
            method.setRequestHeader(acceptEncodingHeader);
            method.setRequestHeader(agentHeader);
            method.getParams().setParameter(
                    "http.method.retry-handler",
                    new org.apache.commons.httpclient.DefaultHttpMethodRetryHandler(
                            retries, false));


            if (authHandler != null)
                authHandler.authenticate(client, method);
            client.getParams().setBooleanParameter(
                    "http.protocol.allow-circular-redirects", true);
            responseCode = client.executeMethod(method);
            // The counter is checked after each request, so up to maxRedirects plus 2 redirects
            // are executed.
            if (count++ > maxRedirects)
                break;
        }

        // Detect HTTP errors after following redirects.
        if (responseCode >= 400)
        {
            String responseText = HttpStatus.getStatusText(responseCode);
            responseText += " " + responseCode;
            throw new Exception(responseText);
        }
        return (method);

    }

    /**
     * Connects to the given URL and returns a source stream for it. Handles
     * authentication as needed using the given credentials, which can be null
     * for unauthenticated projects.
     */
    public static InputStream openStreamWithRetries(URL sourceRef, int timeout,
            HttpAuthHandler authHandler, String user, String passwd, int port,
            int retries) throws Exception
    {
        return (connectWithRetries(sourceRef, timeout, authHandler, user,
                passwd, port, retries).getResponseBodyAsStream());
    }

    /**
     * Connects to the given URL and returns a source stream for it. Handles
     * authentication as needed using the given credentials, which can be null
     * for unauthenticated projects.
     */
    public static InputStream openStreamOnPort(URL sourceRef, int timeout,
            HttpAuthHandler authHandler, String user, String passwd, int port)
            throws Exception
    {
        return (openStreamWithRetries(sourceRef, timeout, authHandler, user,
                passwd, port, 3));
    }

    public static final int bufferSize = 4096;

    /**
     * Calls the given URL and gives back the return code and the body as a
     * String. If readBody is false, or the response is a 4xx or 5xx error,
     * does not return the body. Handles authentication as needed.
     * 
     * @throws Exception
     */
    public static HttpResponse fetchStatusAndBody(URL url, int connectTimeout,
            int readTimeout, HttpAuthHandler authHandler, boolean readBody)
            throws Exception
    {
        MultiThreadedHttpConnectionManager connectionManager = null;
        connectionManager = new MultiThreadedHttpConnectionManager();

        connectionManager.getParams().setStaleCheckingEnabled(true);
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(1);

        HttpClient client = new HttpClient(connectionManager);
        client.getHttpConnectionManager().getParams()
                .setConnectionTimeout(connectTimeout);
        client.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
        client.getParams().setSoTimeout(readTimeout);
        client.getParams().setConnectionManagerTimeout(connectTimeout);
        // A retry count of 0 turns off automatic retries for this request.
        client.getParams().setParameter("http.method.retry-handler",
                new org.apache.commons.httpclient.DefaultHttpMethodRetryHandler(0, false));

        HttpMethod method = new GetMethod(url.toString());

        method.setFollowRedirects(true);
        method.setRequestHeader(new org.apache.commons.httpclient.Header("User-Agent",
                "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1"));

        if (authHandler != null)
            authHandler.authenticate(client, method);
        int responseCode = client.executeMethod(method);

        // Detect detectable HTTP errors after authentication.

        if (responseCode >= 400 || !readBody)
            return new HttpResponse(responseCode, null);

        BufferedReader reader = null;
        InputStreamReader stream_reader = null;
        InputStream stream = null;
        StringBuffer body;
        body = new StringBuffer();

        try
        {
            String line;

            // check the header for gzip and deflate compression
            int encoding = encodingNone;

            Header resp_header;

            if ((resp_header = method.getResponseHeader("Content-Encoding")) != null)
            {
                if (resp_header.getValue().equalsIgnoreCase("gzip"))
                    encoding = encodingGzip;

                // When both checks run, deflate wins only if the header value is exactly
                // "deflate". Any other value leaves the body undecoded.
                if (resp_header != null)
                    if (resp_header.getValue().equalsIgnoreCase("deflate"))
                        encoding = encodingDeflate;

            }

            switch (encoding)
            {
            case encodingGzip:
                stream = new GZIPInputStream(method.getResponseBodyAsStream());
                break;
            case encodingDeflate:
                stream = new BufferedInputStream(new InflaterInputStream(
                        method.getResponseBodyAsStream(), new Inflater(true)));
                break;
            default:
                stream = method.getResponseBodyAsStream();
                break;
            }

            stream_reader = new InputStreamReader(stream, "UTF-8");
            reader = new BufferedReader(stream_reader);
            line = null;

            // Every line ends up with "\n", whatever the original line endings were, and that
            // includes a trailing newline.
            while ((line = reader.readLine()) != null)
            {
                body.append(line).append("\n");
            }

            // abort drops the connection instead of returning it to the pool.
            method.abort();
        }
        finally
        {
            if (reader != null)
                reader.close();
        }

        return new HttpResponse(responseCode, body.toString());
    }

    public static class HttpResponse
    {
        private String body;
        private int statusCode;

        public HttpResponse(int code, String body)
        {
            this.body = body;
            this.statusCode = code;
        }

        public int getStatusCode()
        {
            return this.statusCode;
        }

        public String getBody()
        {
            return this.body;
        }
    }

    public static BufferedReader readerFor(HttpMethod method, String charset)
            throws IOException
    {
        if (method == null)
            return null;
        InputStream stream = method.getResponseBodyAsStream();
        if (stream == null)
            return null;

        InputStreamReader streamReader = null;
		{
			// Any non-null charset selects UTF-8. A null charset uses the platform default.
			if (charset != null)
				streamReader = new InputStreamReader(stream, "UTF-8");
			else
				streamReader = new InputStreamReader(stream);
		}
        BufferedReader reader = new BufferedReader(streamReader);
        return (reader);
    }

    // encoding types
    private static final int encodingNone = 0;

    private static final int encodingGzip = 1;

    private static final int encodingDeflate = 2;

    public static StringBuffer decodeBytes(ByteBuffer byteBuffer_,
            String encoding, int bufferSize) throws IOException,
            UnsupportedEncodingException
    {
        if (byteBuffer_ == null || encoding == null)
            return null;

        // The whole backing array is decoded, ignoring the buffer's position and limit. A buffer
        // without an accessible array throws.
        ByteArrayInputStream byte_stream = new ByteArrayInputStream(
                byteBuffer_.array());
        InputStreamReader inputStream = null;

        inputStream = new InputStreamReader(byte_stream, encoding);

        // we will process the content one buffer at a time
        int charsRead = 0;
        StringBuffer wholeContent = new StringBuffer();
        // The char buffer always uses the class constant, and the bufferSize parameter only sizes
        // the BufferedReader.
        char[] buffer = new char[HttpUtil.bufferSize];

        BufferedReader bufferedReader = null;
        bufferedReader = new BufferedReader(inputStream, bufferSize);

        try
        {
            while ((charsRead = bufferedReader.read(buffer, 0, buffer.length)) != -1)
                wholeContent.append(buffer, 0, charsRead);
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return wholeContent;
    }

}
