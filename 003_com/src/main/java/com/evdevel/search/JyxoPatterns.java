/*
 * Holds Jyxo patterns, address, name and encoding for result links, the next page link and the
 * total count.
 */
package com.evdevel.search;

public class JyxoPatterns {

    public static final String siteUrl = "http://jyxo.1188.cz";

    public static final String engineName = "Jyxo";

    public static final String encoding = "UTF-8";

    /**
     * The quotes around r are optional, and the link must carry class=ri and an onmousedown return
     * handler.
     */
    public static final String resultLinkPattern = "<div\\s+class='*r'*[^>]*?><A\\s+HREF=\"(.*?)\"[^>]*?class=ri[^>]*?onmousedown=\"return";

    public static final String nextPagePattern = "html.*href=\"(.*?)\"\\s+accesskey=\"N\">Dal..\\s+&raquo";

    public static final String totalCountPattern = "<div\\s+class=\"wrn\">Jyxo\\s+nalezlo\\s+<b>(.*?)</b>";
}
