/*
 * Stand-in for part of an embedded web browser library (com.teamdev.jxbrowser / com.teamdev.xpcom /
 * teamdev.jxdesktop, a commercial wrapper of a native browser engine), which no package registry
 * serves. The engine is not rebuilt: WebBrowser is a plain Swing view that fetches the page it is
 * given over HTTP (through the proxy set in Services.getProxyConfiguration()) and shows its HTML.
 */
package teamdev.jxdesktop;

public class PlatformContext {

    public static boolean isMacOS() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }

    /** Mac OS X 10.4. */
    public static boolean isTiger() {
        return isMacOS() && System.getProperty("os.version", "").startsWith("10.4");
    }
}
