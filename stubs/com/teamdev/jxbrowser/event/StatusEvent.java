/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.jxbrowser.event;

import java.util.EventObject;

/** A status text of the browser (the failure of a load). */
public class StatusEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String status;

    public StatusEvent(Object source, String status) {
        super(source);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
