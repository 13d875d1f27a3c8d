/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.xpcom;

public class Xpcom {

    private static boolean initialized;

    public static synchronized void initialize() {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static boolean isMacOSX() {
        return System.getProperty("os.name", "").startsWith("Mac OS X");
    }
}
