/*
 * Stand-in for the webmaster tools classes of the Google Data API client, which gdata core
 * (com.google.gdata:core, served) lacks and no package registry serves. Built on gdata core; the
 * sign-in service is not rebuilt: WebmasterToolsService refuses credentials with an
 * AuthenticationException, and the feed types read the site and keyword feeds with gdata core.
 */
package com.google.gdata.client.webmastertools;

import com.google.gdata.client.GoogleService;
import com.google.gdata.util.AuthenticationException;

public class WebmasterToolsService extends GoogleService {

    public static final String WEBMASTER_TOOLS_SERVICE = "sitemaps";

    public WebmasterToolsService(String applicationName) {
        super(WEBMASTER_TOOLS_SERVICE, applicationName);
    }

    /** There is no sign-in service here: the credentials are always refused. */
    public void setUserCredentials(String username, String password) throws AuthenticationException {
        // GoogleService itself would sign in here; this stub never does.
        throw new AuthenticationException("Sign-in to the " + WEBMASTER_TOOLS_SERVICE
                + " service is not available; credentials of " + username + " not accepted");
    }
}
