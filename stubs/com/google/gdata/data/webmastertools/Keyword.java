/*
 * Stand-in for the webmaster tools classes of the Google Data API client, which gdata core
 * (com.google.gdata:core, served) lacks and no package registry serves. Built on gdata core; the
 * sign-in service is not rebuilt: WebmasterToolsService refuses credentials with an
 * AuthenticationException, and the feed types read the site and keyword feeds with gdata core.
 */
package com.google.gdata.data.webmastertools;

import com.google.gdata.data.ValueConstruct;
import com.google.gdata.util.common.xml.XmlNamespace;

/** A keyword element (wt:keyword) of a keywords feed; its text is the keyword. */
public class Keyword extends ValueConstruct {

    public static final XmlNamespace NAMESPACE = new XmlNamespace("wt", "http://schemas.google.com/webmasters/tools/2007");

    public static final String ELEMENT = "keyword";

    public Keyword() {
        super(NAMESPACE, ELEMENT, null);
    }
}
