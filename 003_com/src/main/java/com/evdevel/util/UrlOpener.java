/*
 * Opens URLs and files in one of two ways. The instance methods go through BrowserRegistry on a
 * background GroupThread. The static openUrl methods launch a platform command directly: "open" on
 * Mac, rundll32 with FileProtocolHandler on Windows, and otherwise a fixed list of browser
 * executables tried in order. The resource bundle is static, and the most recently constructed
 * instance sets it.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.browsers.BrowserRegistry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class UrlOpener {

	private static ResourceBundle bundle;
	
	public UrlOpener (ResourceBundle bundle) {
		// Writes the static field, which replaces the bundle used by every instance and by the
		// static methods.
		this.bundle = bundle;
	}
    
    public void openFile(String file) {
    	// Files keep their scheme, unlike open, which passes keepScheme as false.
    	openInBackground(file, true, true);
    }
	/**
	 * Opens url in a browser window, on a background thread.
	 * @param url url to be opened
	 */
	public void open(String url) {
            openInBackground (url, true, false);
	}
        
        public void open(String url, boolean convertFileUrls) {
            openInBackground (url, convertFileUrls, false);
        }
        
	/**
	 * Returns at once. The boolean from the browser registry is discarded, so the caller never
	 * learns whether opening worked.
	 */
	public void openInBackground (final String url, final boolean useShortcut, final boolean keepScheme) {
            new GroupThread() {
                @Override
                public void run() {
                    openWithBrowser(url, useShortcut, keepScheme);
                }
            }.start();
	}

	private boolean openWithBrowser(String url, boolean useShortcut, boolean keepScheme) {
        return BrowserRegistry.getInstance().openWithOptions(url, useShortcut, keepScheme);
	}

	private static final String BROWSERS [] = {
		"netscape",
		"mozilla",
		"konqueror",
		"htmlview",
                "firefox"
	};

    public static boolean openUrl(String url, boolean convertFileUrls) {
        return openUrlWithOptions(url, convertFileUrls, false);
    }

	public static boolean openUrlWithOptions(String url, boolean convertFileUrls, boolean keepScheme) {
        if (url == null) {
            return false;
        }
        // Only http and https URLs are encoded, and the encoding happens before the scheme is
        // stripped below.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            url = TextEscaper.encodeUrl(url, "UTF-8");
        }
        
        String fileName = null;
        String command [];
        
        // Unless keepScheme is set, any URL containing "://" loses its scheme before it reaches
        // the command.
        if (!keepScheme && url.contains("://")) {
        	url = TextEscaper.stripProtocol(url);
        }
        
		if (OsDetector.isMac()) {
            command = new String [2];
            command [0] = "open";
			command [1] = url;
		} else if (OsDetector.isWindows()) {
                    command = new String [3];
                    command [0] = "rundll32";
                    command [1] = "url.dll,FileProtocolHandler";
                    try {
                        if (convertFileUrls) {
                            // With convertFileUrls, the URL is written into a temporary .url
                            // shortcut and the shortcut's path is opened. If writing fails, the
                            // encoded URL is passed instead.
                            command [2] = createInternetShortcut(url);
                        } else {
                            command[2] = url;
                        }
                    } catch (IOException e) {
                        command[2] = TextEscaper.encodeUrl(url, "UTF-8");
                    }
                } else {
                    command = new String [2];
                    command [1] = TextEscaper.encodeUrl(url, "UTF-8").replaceAll ("file[:]/", "file:///");
            	for (int i = 0; i < BROWSERS.length; i++) {
                    command[0] = BROWSERS[i];
                    try {
                        // Success here means the process started. This branch does not wait for
                        // it, and the first browser that launches wins.
                        Runtime.getRuntime ()
                            .exec (command);
                        return true;
                    } catch (IOException e) {
                            // ignore & try another one
                        }
                }
                return false;
           }
        try {
        	Process process = Runtime.getRuntime().exec(command);
        	int p = process.waitFor();
        	// On Mac and Windows the command is waited for, and only exit code 0 counts as
        	// success.
        	return p == 0;
        } catch (IOException e) {
        	AbstractApplication.log(
        			Level.SEVERE, LocalizedStrings.getString(bundle, "url.open.error") + " " + url, e);
        } catch (InterruptedException e) {
        	AbstractApplication.log(
        			Level.SEVERE, LocalizedStrings.getString(bundle, "url.open.error") + " " + url, e);
        }
        return false;
		
	}
	public static String createInternetShortcut(String url) throws IOException {
		// Writes an INI-style shortcut with an [InternetShortcut] section and a URL line. The file
		// is deleted when the JVM exits, and its canonical path is returned.
		File shortcutFile = File.createTempFile("OpenInBrowser", ".url");

	    File canonical = shortcutFile.getCanonicalFile();

	    canonical.deleteOnExit();
	    PrintWriter pw = new PrintWriter(new FileWriter(canonical));
	    pw.println("[InternetShortcut]");
	    pw.println("URL=" + url);
	    pw.close();
	    return canonical.getCanonicalPath();
	}
}
