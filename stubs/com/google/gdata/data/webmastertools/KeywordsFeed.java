/*
 * Stand-in for the webmaster tools classes of the Google Data API client, which gdata core
 * (com.google.gdata:core, served) lacks and no package registry serves. Built on gdata core; the
 * sign-in service is not rebuilt: WebmasterToolsService refuses credentials with an
 * AuthenticationException, and the feed types read the site and keyword feeds with gdata core.
 */
package com.google.gdata.data.webmastertools;

import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Entry;
import com.google.gdata.data.ExtensionDescription;
import com.google.gdata.data.ExtensionProfile;

import java.util.List;

/** The keywords of a site: the wt:keyword elements of the feed. */
public class KeywordsFeed extends BaseFeed<KeywordsFeed, Entry> {

    public KeywordsFeed() {
        super(Entry.class);
    }

    public void declareExtensions(ExtensionProfile profile) {
        super.declareExtensions(profile);
        profile.declare(KeywordsFeed.class, new ExtensionDescription(Keyword.class, Keyword.NAMESPACE, Keyword.ELEMENT, false, true, false));
    }

    public List<Keyword> getKeywords() {
        return getRepeatingExtension(Keyword.class);
    }
}
