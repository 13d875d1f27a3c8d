/*
 * Stand-in for the webmaster tools classes of the Google Data API client, which gdata core
 * (com.google.gdata:core, served) lacks and no package registry serves. Built on gdata core; the
 * sign-in service is not rebuilt: WebmasterToolsService refuses credentials with an
 * AuthenticationException, and the feed types read the site and keyword feeds with gdata core.
 */
package com.google.gdata.data.webmastertools;

import com.google.gdata.data.BaseFeed;

/** The sites of the account. */
public class SitesFeed extends BaseFeed<SitesFeed, SitesEntry> {

    public SitesFeed() {
        super(SitesEntry.class);
    }
}
