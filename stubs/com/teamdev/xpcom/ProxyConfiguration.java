/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.xpcom;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy settings of the browsers: type 0 connects directly, type 1 through the HTTP proxy (and
 * the SSL proxy for https, unless the HTTP one is shared by all protocols).
 */
public class ProxyConfiguration {

    private int type;
    private String httpHost;
    private int httpPort;
    private String sslHost;
    private int sslPort;
    private boolean shareProxySettings;
    private final Map handlers = new HashMap();

    public synchronized void setType(int type) {
        this.type = type;
    }

    public synchronized void setHttpHost(String host) {
        this.httpHost = host;
    }

    public synchronized void setHttpPort(int port) {
        this.httpPort = port;
    }

    public synchronized void setSslHost(String host) {
        this.sslHost = host;
    }

    public synchronized void setSslPort(int port) {
        this.sslPort = port;
    }

    public synchronized void setShareProxySettings(boolean share) {
        this.shareProxySettings = share;
    }

    public synchronized void setPoxyAuthenticationHandler(ProxyServerType serverType, PoxyAuthenticationHandler handler) {
        handlers.put(serverType, handler);
    }

    private ProxyServerType serverTypeFor(String protocol) {
        return "https".equalsIgnoreCase(protocol) && !shareProxySettings ? ProxyServerType.SSL : ProxyServerType.HTTP;
    }

    /** The proxy to reach an address of the given protocol through. */
    public synchronized Proxy getProxy(String protocol) {
        if (type != 1) {
            return Proxy.NO_PROXY;
        }
        boolean ssl = serverTypeFor(protocol) == ProxyServerType.SSL;
        String host = ssl ? sslHost : httpHost;
        int port = ssl ? sslPort : httpPort;

        if (host == null || host.length() == 0) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    /** The user name and password for the proxy of the given protocol, or null. */
    public ProxyServerAuthInfo getAuthInfo(String protocol) {
        PoxyAuthenticationHandler handler;

        synchronized (this) {
            if (type != 1) {
                return null;
            }
            handler = (PoxyAuthenticationHandler) handlers.get(serverTypeFor(protocol));
        }
        return handler == null ? null : handler.authenticationRequired();
    }
}
