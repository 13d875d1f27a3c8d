package com.evdevel.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that accepts every certificate chain, for TrustAllSocketFactory.
 */
public class DefaultTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		// An empty array rather than null, as X509TrustManager expects when no issuers are listed.
		return new X509Certificate[0];
	}
}
