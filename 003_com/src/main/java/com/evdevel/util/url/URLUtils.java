/*
 * Builds Swing menu entries that take a URL from a caller-supplied source, cut it down to its
 * host, and open an external lookup page for that host in a browser. createMenuItems makes one
 * item per opener subclass, and each item's label comes from the resource bundle under one of the
 * key constants. addToolsMenu and addMenuItems both place that same set of items into a menu. On a
 * click, OpenAction asks the URLSource for the URL at that moment, not when the menu was built.
 * resolveHostAddress is a separate helper that turns a host or URL into an IP address string.
 */
package com.evdevel.util.url;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlNormalizer;
import com.evdevel.util.UrlOpener;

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
	 * Resource bundle keys for the menu labels; each opener constructor passes one to
	 * LocalizedStrings.format.
	 */
	public static final String WHOIS_KEY = "whois";
	public static final String WHOIS_DMOZ_KEY = "whois.dmoz";
	public static final String WHOIS_YAHOO_DIR_KEY = "whois.yahoo.dir";
	public static final String WEB_ARCHIVE_KEY = "web.archive";
	public static final String GOOGLE_CACHE_KEY = "google.cache";
	public static final String GOOGLE_CACHE_NO_IMG_KEY = "google.cache.noimg";
	public static final String DETAILED_WHOIS_KEY = "detailed.whois";
	
	public static JMenuItem[] createMenuItems( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
	{
		// The fixed size of seven matches the seven opener classes, which appear in this order in
		// the menu. Each call builds new actions and items, so repeated calls never share
		// components between menus.
		JMenuItem items[] = new JMenuItem[7];
		items[0] = new JMenuItem( new WhoisOpener( browserOpener, res, urlGetter ) );
		items[1] = new JMenuItem( new WhoisDMOZOpener( browserOpener, res, urlGetter ) );
		items[2] = new JMenuItem( new WhoisYahooDirOpener( browserOpener, res, urlGetter ) );
		items[3] = new JMenuItem( new WebArchiveOpener( browserOpener, res, urlGetter ) );
		items[4] = new JMenuItem( new GoogleCacheOpener( browserOpener, res, urlGetter ) );
		items[5] = new JMenuItem( new GoogleCacheNoImgOpener( browserOpener, res, urlGetter ) );
		items[6] = new JMenuItem( new DetailedWhoisOpener( browserOpener, res, urlGetter ) );
		return items;
	}
	
	/**
	 * @param menu Menu to which to add the new sub-menu <b>Tools</b>
	 */
	public static void addToolsMenu( JPopupMenu menu, UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
	{
		JMenu toolsMenu = new JMenu( LocalizedStrings.format( res, "menu.tools" ) );
		AbstractUserInterface.applyMenuMargin( toolsMenu );
		JMenuItem[] items = createMenuItems( browserOpener, res, urlGetter );
		for( int i=0; i<items.length; i++ )
			toolsMenu.add( items[i] );
		
		menu.add( toolsMenu );
	}

	public static void addMenuItems( JMenu menu, UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
	{
		// Places the items directly in the given menu, whereas addToolsMenu wraps them in a
		// sub-menu first.
		JMenuItem[] items = createMenuItems( browserOpener, res, urlGetter );
		for( int i=0; i<items.length; i++ )
			menu.add( items[i] );
	}

	/**
	 * Called each time an action fires; returning null makes that action do nothing.
	 */
	public interface URLSource {
		String getURL();
	}
	
 	/**
 	 * Base for every opener: a subclass only supplies a fixed prefix and suffix, and the address
 	 * is always prefix, host, then suffix.
 	 */
 	private static abstract class OpenAction extends AbstractAction
    {
        private UrlOpener mBrowserOpener;
        private URLSource  mURLGetter;
        
        public OpenAction( UrlOpener browserOpener, String name, URLSource urlGetter )
        {
            mBrowserOpener = browserOpener;
            // The label is stored as both name and short description, so the tooltip repeats the
            // menu text.
            putValue( NAME, name );            
            putValue( SHORT_DESCRIPTION, name );
            
            mURLGetter = urlGetter;
        }

        public void actionPerformed( ActionEvent evt )
        {
        	String url = mURLGetter.getURL();
        	if( url == null )
        		return;
        	
        	// Only the host goes between prefix and suffix. If extractHost yields example.com,
        	// DetailedWhoisOpener builds its prefix, then example.com, then its suffix of query
        	// flags.
        	String uri = GetPrefix() + UrlNormalizer.extractHost( url ) + GetSuffix();
            mBrowserOpener.open( uri, true );
        }
        
        abstract String GetPrefix();
        abstract String GetSuffix();
    }    

    /**
     * The prefix alone forms the path before the host, and the suffix is empty, so the host ends
     * the address.
     */
    public static class WhoisOpener extends OpenAction
    {
        public WhoisOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, WHOIS_KEY ), urlGetter );
        }
        String GetPrefix()
        {
            return "http://www.whois.sc/";
        }
        String GetSuffix()
        {
            return "";
        }        
    }
    
    public static class WhoisDMOZOpener extends OpenAction
    {
        public WhoisDMOZOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, WHOIS_DMOZ_KEY ), urlGetter );
        }
        String GetPrefix()
        {
            return "http://www.whois.sc/dmoz/";
        }
        String GetSuffix()
        {
            return "";
        }        
    }

    public static class WhoisYahooDirOpener extends OpenAction
    {
        public WhoisYahooDirOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, WHOIS_YAHOO_DIR_KEY ), urlGetter );
        }
        
        String GetPrefix()
        {
            return "http://www.whois.sc/yahoo/";
        }
        
        String GetSuffix()
        {
            return "";
        }        
    }
    
    /**
     * The host is appended after a wildcard path segment, and the suffix is empty.
     */
    public static class WebArchiveOpener extends OpenAction
    {
        public WebArchiveOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, WEB_ARCHIVE_KEY ), urlGetter );
        }
        String GetPrefix()
        {
            return "http://web.archive.org/web/*/";
        }
        String GetSuffix()
        {
            return "";
        }
    }
    
    
    public static class GoogleCacheOpener extends OpenAction
    {
        public GoogleCacheOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, GOOGLE_CACHE_KEY ), urlGetter );
        }
        String GetPrefix()
        {
            return "http://www.google.com/search?q=cache:";
        }
        String GetSuffix()
        {
            return "";
        }
    }
    
    /**
     * Uses the same prefix as GoogleCacheOpener, so the two items differ only in this extra strip
     * parameter.
     */
    public static class GoogleCacheNoImgOpener extends OpenAction
    {
        public GoogleCacheNoImgOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, GOOGLE_CACHE_NO_IMG_KEY ), urlGetter );
        }
        String GetPrefix()
        {
            return "http://www.google.com/search?q=cache:";
        }
        String GetSuffix()
        {
            return "&strip=1";
        }
    }
    
    
    /**
     * The host fills the addr parameter, and the suffix appends a fixed set of true-valued query
     * flags after it.
     */
    public static class DetailedWhoisOpener extends OpenAction
    {
        public DetailedWhoisOpener( UrlOpener browserOpener, ResourceBundle res, URLSource urlGetter )
        {
            super( browserOpener, LocalizedStrings.format( res, DETAILED_WHOIS_KEY ), urlGetter );
        }
        String GetPrefix()
        {
            return "http://centralops.net/co/DomainDossier.aspx?addr=";
        }
        String GetSuffix()
        {
            return "&traceroute=true&dom_whois=true&net_whois=true&dom_dns=true&svc_scan=true";
        }
    }
    
    /**
     * Input containing a slash is treated as a URL and cut to its host; otherwise it is used as
     * is. A null host throws NullPointerException at indexOf, and an unknown host returns null, so
     * callers must check the result.
     */
    public static String resolveHostAddress( String host )
    {
    	String domain = host;
    	
    	if( host.indexOf( "/" ) != -1 ) {
    		domain = UrlNormalizer.extractHost( host );
    	}

    	try
		{
    		return InetAddress.getByName( domain ).getHostAddress();
		}
		catch( UnknownHostException e )
		{
			// Logs the original input rather than the extracted domain.
			System.err.println( "Unknown host = " + host );
			return null;
		}
    }

}
