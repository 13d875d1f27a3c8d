package com.evdevel.util.search;

import com.evdevel.util.ProxySettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Sends the GET requests of the search web services.
 */
public class HttpRequestHelper {

	/**
	 * Requests the service URL with the parameters and returns the whole reply.
	 *
	 * @param timeout the socket timeout in milliseconds (0 keeps the client's)
	 * @param proxy the proxy to go through, or null
	 * @throws IOException when the service can't be reached or answers with an error status
	 */
	public static InputStream execute(HttpClient client, String url, Properties params, int timeout,
			ProxySettings proxy) throws IOException {
		GetMethod method = new GetMethod(url);
		try {
			ArrayList pairs = new ArrayList();
			for (Enumeration names = params.propertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				pairs.add(new NameValuePair(name, params.getProperty(name)));
			}
			// setQueryString encodes the names and values; the order follows the Properties
			// enumeration.
			method.setQueryString((NameValuePair[]) pairs.toArray(new NameValuePair[pairs.size()]));
			// Set on this request only; the client's own setting stays as it is.
			if (timeout > 0) {
				method.getParams().setSoTimeout(timeout);
			}
			if (proxy != null) {
				proxy.authenticate(client, method);
			}
			int status = client.executeMethod(method);
			byte[] body = method.getResponseBody();
			// A reply that is not 200 but has a body is returned like a success, so the caller
			// gets error documents such as an Error reply to parse.
			if (status != HttpStatus.SC_OK && (body == null || body.length == 0)) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			// The body is read in full before finally releases the connection, so the stream can
			// still be read afterwards.
			return new ByteArrayInputStream(body == null ? new byte[0] : body);
		} finally {
			method.releaseConnection();
		}
	}
}
