/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.jxbrowser;

import com.teamdev.xpcom.Xpcom;

public class WebBrowserFactory {

    private static final WebBrowserFactory instance = new WebBrowserFactory();

    public static WebBrowserFactory getInstance() {
        return instance;
    }

    /** Creates a browser; Xpcom.initialize() must have run before. */
    public WebBrowser createBrowser() {
        if (!Xpcom.isInitialized()) {
            throw new IllegalStateException("Xpcom is not initialized");
        }
        return new WebBrowser();
    }
}
