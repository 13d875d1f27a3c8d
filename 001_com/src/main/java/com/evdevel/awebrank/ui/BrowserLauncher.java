package com.evdevel.awebrank.ui;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.evdevel.util.OsDetector;

/**
 * <code>BrowserLauncher</code> is used to open the default web browser.
 *
 */
public class BrowserLauncher {
    
    /**
     * Creates a new instance of BrowserLauncher 
     * @param logger The current logger used for reporting exceptions
     */
    public BrowserLauncher(Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Tries to invoke the default OS browser.
     * If the current system is a Windows OS, the following parameters are passed to the Runtime exec method.
     * <ol><li> rundll32</li>
     *     <li> url.dll,FileProtocolHandler</li>
     *     <li>url (The URL is encoded: if it ends with .html it is changed to .ht%6D%6C 
     * and if it ends with .htm it is changed to .ht%6D)</li></ol>
     * If the current system is an Apple Mac OS, the command is 
     * open url
     * In the other cases, the <code>String</code>[] BROWSER_COMMANDS is used.
     */
    public boolean openUrl(String url) {
        // cmd[0] is filled from BROWSER_COMMANDS in the last branch below.
        String[] cmd = new String[] {null, url};
        
        if(OsDetector.isMac()) {
            cmd = new String[] {"open", url};
        } else if(OsDetector.isWindows()) {
            cmd = new String[3];
            cmd[0] = "rundll32";
            cmd[1] = "url.dll,FileProtocolHandler";
            String encodedUrl = url;
            // Only the extension at the end of the address is replaced.
            if(encodedUrl.endsWith(".html"))  encodedUrl = encodedUrl.replaceAll("\\.html$", ".ht%6D%6C");
            if(encodedUrl.endsWith(".htm"))   encodedUrl = encodedUrl.replaceAll("\\.htm$",  ".ht%6D");
            cmd[2] = encodedUrl;
        } else {
            // Each command is tried in turn; the first one that starts is reported as success
            // without waiting for it to exit.
            for (String str : BROWSER_COMMANDS) {
                cmd[0] = str;
                
                try {
                    Runtime.getRuntime().exec(cmd);
                    
                    return true;
                } catch(IOException e) {
                    // Try the next browser
                }
            }
            
            return false;
        }
        
        try {
            // On Mac and Windows the launcher is waited for, and success means it exited with 0.
            return Runtime.getRuntime().exec(cmd).waitFor() == 0;
        } catch(IOException ioe) {
            logger.log(Level.SEVERE, "Error opening URL: "+url, ioe);
        } catch(InterruptedException ie) {
            logger.log(Level.SEVERE, "Error opening URL: "+url, ie);
        }
        
        return false;
    }

    //A reference to the logger that may be used for reporting messages
    private final Logger logger;
    
    //The possible browser commands to invoke the OS default browser
    private static final String[] BROWSER_COMMANDS = {
        "netscape",
        "mozilla",
        "konqueror",
        "htmlview"
    };
}
