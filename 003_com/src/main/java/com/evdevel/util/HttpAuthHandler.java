/*
 * Contract for authenticating an HTTP client call: authenticate prepares the client and the
 * method, and the getters expose the username, timeout, realm, scheme, preemptive mode and enabled
 * state.
 */
package com.evdevel.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Interface for preemptive HTTP authorization.
 */
public interface HttpAuthHandler {
    
    public void authenticate(HttpClient httpClient, HttpMethod method);
    
    public String getUsername();
    
    public int getTimeout();
    
    public boolean isPreemptive();

    public String getRealm();

    public String getScheme();

    public boolean isEnabled();
}
