/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.jxbrowser.event;

import java.util.EventObject;

/** The page was loaded over a secure (https) or a plain connection. */
public class SecurityEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final boolean secure;

    public SecurityEvent(Object source, boolean secure) {
        super(source);
        this.secure = secure;
    }

    public boolean isSecure() {
        return secure;
    }
}
