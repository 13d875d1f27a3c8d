/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.event.LocationEvent;
import com.teamdev.jxbrowser.event.ProgressEvent;
import com.teamdev.jxbrowser.event.RequestListener;
import com.teamdev.jxbrowser.event.SecurityEvent;
import com.teamdev.jxbrowser.event.StateEvent;
import com.teamdev.jxbrowser.event.StatusEvent;
import com.teamdev.xpcom.ProxyConfiguration;
import com.teamdev.xpcom.ProxyServerAuthInfo;
import com.teamdev.xpcom.Services;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.codec.binary.Base64;

public class WebBrowser {

    private static final String BLANK = "about:blank";

    private static final Pattern ELEMENT_INNER_HTML = Pattern.compile(
            "\\s*document\\.getElementsByTagName\\(\\s*['\"](\\w+)['\"]\\s*\\)\\[(\\d+)\\]\\.innerHTML\\s*;?\\s*");

    private static final Pattern SELECTION = Pattern.compile("\\s*document\\.getSelection\\(\\)\\s*;?\\s*");

    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    private final JEditorPane view;

    private final JScrollPane component;

    private final List listeners = new ArrayList();

    private final LinkedList backHistory = new LinkedList();

    private final LinkedList forwardHistory = new LinkedList();

    private String location = BLANK;

    private String source = "";

    /** Counts the loads; a load whose number is no longer current is dropped. */
    private int loadNumber;

    WebBrowser() {
        view = new JEditorPane();
        view.setEditable(false);
        view.setEditorKit(new HTMLEditorKit());
        view.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent event) {
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
                    navigate(event.getURL().toExternalForm());
                }
            }
        });
        component = new JScrollPane(view);
    }

    public Component getComponent() {
        return component;
    }

    public void addRequestListener(RequestListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public synchronized String getLocationURL() {
        return location;
    }

    /** Loads the page of the address, keeping the current one in the back history. */
    public synchronized void navigate(String url) {
        if (!location.equals(url)) {
            backHistory.addFirst(location);
            forwardHistory.clear();
        }
        load(url);
    }

    public synchronized void goBack() {
        if (!backHistory.isEmpty()) {
            forwardHistory.addFirst(location);
            load((String) backHistory.removeFirst());
        }
    }

    public synchronized void goForward() {
        if (!forwardHistory.isEmpty()) {
            backHistory.addFirst(location);
            load((String) forwardHistory.removeFirst());
        }
    }

    public synchronized void refresh() {
        load(location);
    }

    /** Drops the load under way. */
    public synchronized void stop() {
        loadNumber++;
    }

    /**
     * No script engine runs here: the expressions read the page as loaded, that is
     * document.getElementsByTagName('tag')[n].innerHTML and document.getSelection(). Any other
     * script gives null.
     */
    public String evaluateScript(String script) {
        Matcher element = ELEMENT_INNER_HTML.matcher(script);

        if (element.matches()) {
            String page;

            synchronized (this) {
                page = source;
            }
            return innerHtml(page, element.group(1), Integer.parseInt(element.group(2)));
        }
        if (SELECTION.matcher(script).matches()) {
            return view.getSelectedText();
        }
        return null;
    }

    static String innerHtml(String page, String tag, int index) {
        Matcher open = Pattern.compile("<" + tag + "(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(page);

        // Opening tags are counted and the closing tag is found in the page text as fetched, not
        // in a parsed document. So a tag written inside a comment or a script string still counts.
        // A tag nested in one of its own kind, such as a div in a div, ends at the first closing
        // tag that follows. A browser engine instead returns the serialized content of the element
        // in its parsed document.
        for (int i = 0; open.find(); i++) {
            if (i == index) {
                Matcher close = Pattern.compile("</" + tag + "\\s*>", Pattern.CASE_INSENSITIVE).matcher(page);

                return close.find(open.end()) ? page.substring(open.end(), close.start()) : page.substring(open.end());
            }
        }
        // a page without a body tag still has a body: all of it
        return "body".equalsIgnoreCase(tag) && index == 0 ? page : null;
    }

    private void load(final String url) {
        final int number = ++loadNumber;

        location = url;
        new Thread("WebBrowser " + url) {
            public void run() {
                fireState(url, true);
                if (isCurrent(number)) {
                    fireLocation(url);
                }
                String page;
                String failure = null;

                try {
                    page = BLANK.equals(url) ? "" : fetch(url, number);
                } catch (IOException e) {
                    failure = e.toString();
                    page = "<html><body><p>" + escape(url) + "</p><p>" + escape(failure) + "</p></body></html>";
                }
                if (show(url, page, number) && failure != null) {
                    fireStatus(failure);
                }
                fireState(url, false);
            }
        }.start();
    }

    private synchronized boolean isCurrent(int number) {
        return number == loadNumber;
    }

    private String fetch(String url, int number) throws IOException {
        URL address = new URL(url);
        ProxyConfiguration proxy = Services.getProxyConfiguration();
        URLConnection connection = address.openConnection(proxy.getProxy(address.getProtocol()));
        ProxyServerAuthInfo auth = proxy.getAuthInfo(address.getProtocol());

        if (auth != null && auth.getUserName() != null && auth.getUserName().length() > 0) {
            String credentials = auth.getUserName() + ":" + (auth.getPassword() == null ? "" : auth.getPassword());

            connection.setRequestProperty("Proxy-Authorization", "Basic " + new String(Base64.encodeBase64(credentials.getBytes("ISO-8859-1")), "ISO-8859-1"));
        }
        fireSecurity("https".equalsIgnoreCase(address.getProtocol()));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[8192];
            int read;

            while ((read = in.read(buffer)) != -1 && isCurrent(number)) {
                bytes.write(buffer, 0, read);
                fireProgress(bytes.size());
            }
        } finally {
            in.close();
        }
        String charset = null;
        Matcher declared = CHARSET.matcher(String.valueOf(connection.getContentType()));

        if (declared.find()) {
            charset = declared.group(1);
        } else {
            String head = new String(bytes.toByteArray(), 0, Math.min(bytes.size(), 2048), "ISO-8859-1");
            Matcher meta = CHARSET.matcher(head);

            if (meta.find()) {
                charset = meta.group(1);
            }
        }
        try {
            return new String(bytes.toByteArray(), charset == null ? "UTF-8" : charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(bytes.toByteArray(), "UTF-8");
        }
    }

    /**
     * Shows the page when its load is still the current one.
     */
    private boolean show(final String url, final String page, int number) {
        synchronized (this) {
            if (number != loadNumber) {
                return false;
            }
            source = page;
        }
        final HTMLEditorKit kit = (HTMLEditorKit) view.getEditorKit();
        final HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();

        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            if (!BLANK.equals(url)) {
                document.setBase(new URL(url));
            }
            kit.read(new StringReader(page), document, 0);
        } catch (Exception e) {
            // the view shows what could be read of the page
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                view.setDocument(document);
                view.setCaretPosition(0);
            }
        });
        return true;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private RequestListener[] listeners() {
        synchronized (listeners) {
            return (RequestListener[]) listeners.toArray(new RequestListener[listeners.size()]);
        }
    }

    private void fireState(String url, boolean started) {
        RequestListener[] all = listeners();

        for (int i = 0; i < all.length; i++) {
            all[i].stateChanged(new StateEvent(this, url, started));
        }
    }

    private void fireLocation(String url) {
        RequestListener[] all = listeners();

        for (int i = 0; i < all.length; i++) {
            all[i].locationChanged(new LocationEvent(this, url));
        }
    }

    private void fireProgress(long current) {
        RequestListener[] all = listeners();

        for (int i = 0; i < all.length; i++) {
            all[i].progressChanged(new ProgressEvent(this, current));
        }
    }

    private void fireSecurity(boolean secure) {
        RequestListener[] all = listeners();

        for (int i = 0; i < all.length; i++) {
            all[i].securityChanged(new SecurityEvent(this, secure));
        }
    }

    private void fireStatus(String status) {
        RequestListener[] all = listeners();

        for (int i = 0; i < all.length; i++) {
            all[i].statusChanged(new StatusEvent(this, status));
        }
    }
}
