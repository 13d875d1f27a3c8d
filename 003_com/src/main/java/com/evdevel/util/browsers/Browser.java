package com.evdevel.util.browsers;

import com.evdevel.util.FileUtils;
import com.evdevel.util.OsDetector;
import com.evdevel.util.SystemHelper;
import com.evdevel.util.TextEscaper;

import java.io.File;

/**
 * This represents a browser class
 */
public class Browser {

    private String name,
            path;

    /** Constructs a new browser instance. This is not added to the 
     * registry until it is added.
     *
     * @param name - the name of the browser
     * @param path - the path to the executable
     */
    public Browser(String name, String path) {
        super();
        this.path = path;
        this.name = name;
    }

    /** Returns the name of this browser
     *
     * @return the name of the browser
     */
    public String getName() {
        return name;
    }

    /** Returns the path to this browser
     *
     * @return the path to the browser
     */
    public String getPath() {
        return path;
    }

    /** Opens a URL in this browser
     *
     * @param url - the url to open
     * @param isLocal - whether the url is a local url or not
     */
    public void open(String url, boolean isLocal) {
        if (!isLocal) {
            //  if the path is not local, then we need to escape it
            url = TextEscaper.getRelativePath(url);
        }

        // On other systems the executable is started directly with the URL as its single argument,
        // passed as an array so spaces in the path survive.
        if (!OsDetector.isMac()) {
            // run the browser executable directly with the url
            String[] command = {null, null};
            command[0] = path;
            command[1] = url;
            SystemHelper.runCommand(command);
        } else {
            // this is Mac OS X
            // we need to generate a redirecting HTML
            // and open that one instead
            boolean isTemp = false;
            if (url.indexOf("://") != -1) {
                File f;
                try {
                    f = File.createTempFile("redir", ".html");
                    FileUtils.writeString(f.getAbsolutePath(), buildRedirectHtml(url));
                    url = f.getAbsolutePath();
                    isTemp = true;
                } catch (Exception ex) {
                    
                }
            } else {
                // this is a local file
                try {
                    File helpFile = new File(url);
                    File parentDir = helpFile.getParentFile(); // the parent dir

                    // For a local file the redirect page is written next to the target, so the
                    // relative file name used as the redirect target resolves correctly. If this
                    // fails, url stays the original file.
                    File f = File.createTempFile("redir", ".html", parentDir);
                    FileUtils.writeString(f.getAbsolutePath(), buildRedirectHtml(helpFile.getName()));
                    url = f.getAbsolutePath();
                    isTemp = true;

                } catch (Exception ex) {
                    // this is not critical
                }
            }
            
            File u = new File(url);
            // The command is passed as an array with the absolute file path, so spaces in the
            // browser path survive.
            SystemHelper.runCommand(new String[] {"open", "-a", path, u.getAbsolutePath()});

            if (isTemp) {
                u.deleteOnExit();
            }
        }
    }

    /**
     * Redirects twice: a meta refresh after 1 second, and an immediate JavaScript assignment on
     * load. Each copy of the URL is escaped for its own context.
     */
    private String buildRedirectHtml(String url) {
        StringBuffer content = new StringBuffer(
                "<html><meta http-equiv=\"refresh\" content=\"1;url=");
        content.append(escapeHtmlAttribute(url));
        content.append("\">");
        content.append("<body onLoad=\"window.location='" + escapeJavaScriptString(url) + "';\"></body>");
        content.append("</html>");
        return content.toString();
    }

    private static String escapeHtmlAttribute(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJavaScriptString(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /** Sets the path to this browser
     *
     * @param path - the new path to the browser
     */
    public void setPath(String path) {
        this.path = path;
    }

    /** Sets the name of the browser
     *
     * @param name - the new name for the browser
     */
    public void setName(String name) {
        this.name = name;
    }
}
