/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.jxbrowser.event;

import java.util.EventObject;

/** A request of the browser started or stopped. */
public class StateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String requestUrl;

    private final boolean started;

    public StateEvent(Object source, String requestUrl, boolean started) {
        super(source);
        this.requestUrl = requestUrl;
        this.started = started;
    }

    public String getRequestUrlName() {
        return requestUrl;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStoped() {
        return !started;
    }
}
