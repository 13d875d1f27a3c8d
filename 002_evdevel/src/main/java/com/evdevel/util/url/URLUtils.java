/*
 * Builds menu items that each read a URL from a caller-supplied URLGetter when clicked, reduce it
 * to its host with UrlUtils.getHost, and open a lookup page for that host (whois, directory,
 * archive or cache views) through a BrowserOpener. createMenuItems is where all seven actions are
 * made; addToPopupMenu wraps them in a localized submenu, while addToMenu appends them to an
 * existing menu. Each action subclass supplies only a fixed prefix and suffix, and OpenAction
 * joins them around the host. resolveHostAddress separately turns a URL or host name into an IP
 * address string.
 */
package com.evdevel.util.url;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.BrowserOpener;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class URLUtils
{

    /**
     * A new array and new items are made on every call, so two menus never share a JMenuItem,
     * which Swing allows in only one parent at a time. Array order is the order shown in the menu.
     * The URL is not read here; each action asks urlgetter for it when it is clicked.
     */
    public static JMenuItem[] createMenuItems(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
    {
        javax.swing.JMenuItem ajmenuitem[] = new javax.swing.JMenuItem[7];
        ajmenuitem[0] = new JMenuItem((new WhoisOpener(browserOpener, resources, urlgetter)));
        ajmenuitem[1] = new JMenuItem((new WhoisDMOZOpener(browserOpener, resources, urlgetter)));
        ajmenuitem[2] = new JMenuItem((new WhoisYahooDirOpener(browserOpener, resources, urlgetter)));
        ajmenuitem[3] = new JMenuItem((new WebArchiveOpener(browserOpener, resources, urlgetter)));
        ajmenuitem[4] = new JMenuItem((new GoogleCacheOpener(browserOpener, resources, urlgetter)));
        ajmenuitem[5] = new JMenuItem((new GoogleCacheNoImgOpener(browserOpener, resources, urlgetter)));
        ajmenuitem[6] = new JMenuItem((new DetailedWhoisOpener(browserOpener, resources, urlgetter)));
        return ajmenuitem;
    }

    public static void addToPopupMenu(JPopupMenu popupmenu, BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
    {
        // The submenu label comes from the resource key "menu.tools"; only the popup path gets
        // this wrapping submenu.
        JMenu jmenu = new JMenu(Messages.getString(resources, "menu.tools"));
        com.evdevel.ui.AbstractUserInterface.applyMenuMargin(jmenu);
        javax.swing.JMenuItem ajmenuitem[] = createMenuItems(browserOpener, resources, urlgetter);
        for(int i = 0; i < ajmenuitem.length; i++)
            jmenu.add(ajmenuitem[i]);

        popupmenu.add(jmenu);
    }

    /**
     * The items are appended flat after whatever jmenu already holds, with no submenu.
     */
    public static void addToMenu(JMenu jmenu, BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
    {
        javax.swing.JMenuItem ajmenuitem[] = createMenuItems(browserOpener, resources, urlgetter);
        for(int i = 0; i < ajmenuitem.length; i++)
            jmenu.add(ajmenuitem[i]);

    }

    public static String resolveHostAddress(String s)
    {
    	String s1=null;
    	
        // a full URL is reduced to its host part first
        if(s.indexOf("/") != -1)
            s1 = com.evdevel.util.UrlUtils.getHost(s);
        else
            s1 = s;
        try
        {
            return InetAddress.getByName(s1).getHostAddress();
        }
        catch(UnknownHostException unknownhostexception)
        {
            System.err.println("Unknown host = " + s);
        }
        return null;
    }

    /**
     * These keys equal the resource keys the action constructors look up, though the constructors
     * pass the literals directly.
     */
    public static final String WHOIS_KEY = "whois";
    public static final String WHOIS_DMOZ_KEY = "whois.dmoz";
    public static final String WHOIS_YAHOO_DIR_KEY = "whois.yahoo.dir";
    public static final String WEB_ARCHIVE_KEY = "web.archive";
    public static final String GOOGLE_CACHE_KEY = "google.cache";
    public static final String GOOGLE_CACHE_NO_IMG_KEY = "google.cache.noimg";
    public static final String DETAILED_WHOIS_KEY = "detailed.whois";

    /**
     * Called at click time; returning null makes the action do nothing.
     */
    public static interface URLGetter
    {

    	abstract String getURL();

    }

    /**
     * Shared base for the seven actions: subclasses differ only in the text placed before and
     * after the host.
     */
    private static abstract class OpenAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            String s = mURLGetter.getURL();
            if(s == null)
                return;
            // With a URL whose host is "example.com", the web archive action opens its prefix
            // followed by "example.com", and the suffix is empty.
            mBrowserOpener.openUrl(GetPrefix() + com.evdevel.util.UrlUtils.getHost(s) + GetSuffix(), true);
        }

        abstract String GetPrefix();

        abstract String GetSuffix();

        private BrowserOpener mBrowserOpener;
        private URLGetter mURLGetter;

        public OpenAction(BrowserOpener browserOpener, String s, URLGetter urlgetter)
        {
            mBrowserOpener = browserOpener;
            // "Name" and "ShortDescription" are the values of Action.NAME and
            // Action.SHORT_DESCRIPTION, so the localized text serves as both menu label and
            // tooltip.
            putValue("Name", s);
            putValue("ShortDescription", s);
            mURLGetter = urlgetter;
        }
    }


    /**
     * The suffix starts with "&" because the host fills the first query parameter, so further
     * parameters must follow it.
     */
    public static class DetailedWhoisOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://centralops.net/co/DomainDossier.aspx?addr=";
        }

        @Override
        String GetSuffix()
        {
            return "&traceroute=true&dom_whois=true&net_whois=true&dom_dns=true&svc_scan=true";
        }

        public DetailedWhoisOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "detailed.whois"), urlgetter);
        }
    }


    /**
     * Uses the same prefix as GoogleCacheOpener; only the added "&strip=1" parameter tells the two
     * apart.
     */
    public static class GoogleCacheNoImgOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://www.google.com/search?q=cache:";
        }

        @Override
        String GetSuffix()
        {
            return "&strip=1";
        }

        public GoogleCacheNoImgOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "google.cache.noimg"), urlgetter);
        }
    }


    /**
     * An empty suffix leaves the host as the last part of the query.
     */
    public static class GoogleCacheOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://www.google.com/search?q=cache:";
        }

        @Override
        String GetSuffix()
        {
            return "";
        }

        public GoogleCacheOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "google.cache"), urlgetter);
        }
    }


    /**
     * The host is appended as a path after the prefix's wildcard segment.
     */
    public static class WebArchiveOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://web.archive.org/web/*/";
        }

        @Override
        String GetSuffix()
        {
            return "";
        }

        public WebArchiveOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "web.archive"), urlgetter);
        }
    }


    /**
     * Same site as WhoisOpener, with an extra path segment before the host.
     */
    public static class WhoisYahooDirOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://www.whois.sc/yahoo/";
        }

        @Override
        String GetSuffix()
        {
            return "";
        }

        public WhoisYahooDirOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "whois.yahoo.dir"), urlgetter);
        }
    }


    /**
     * Same pattern as WhoisYahooDirOpener with a different path segment.
     */
    public static class WhoisDMOZOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://www.whois.sc/dmoz/";
        }

        @Override
        String GetSuffix()
        {
            return "";
        }

        public WhoisDMOZOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "whois.dmoz"), urlgetter);
        }
    }


    /**
     * The plain lookup: prefix plus host, nothing after it.
     */
    public static class WhoisOpener extends URLUtils.OpenAction
    {

        @Override
        String GetPrefix()
        {
            return "http://www.whois.sc/";
        }

        @Override
        String GetSuffix()
        {
            return "";
        }

        public WhoisOpener(BrowserOpener browserOpener, ResourceBundle resources, URLGetter urlgetter)
        {
            super(browserOpener, Messages.getString(resources, "whois"), urlgetter);
        }
    }

}
