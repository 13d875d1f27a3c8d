/*
 * Holds Yahoo regular expressions for several page layouts and locales: result links, next page
 * links, total counts, and sections delimited by markers. Several link patterns skip redirect
 * prefixes so that group 1 is the target address. Section patterns capture a block for later
 * matching.
 */
package com.evdevel.search;

public class YahooPatterns {

    /**
     * The non-capturing prefix skips redirect wrappers up to URN=, &amp;s_cu= or &u=, so group 1
     * holds the target address without trailing &amp; parameters.
     */
    public static final String resultTitleLinkPattern = "<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:[^\"]*?(?:URN=|&amp;s_cu=|&u=))*([^\"]*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"";

    /**
     * Group 1 drops a clickedItemURN= wrapper and the prefixes of the listed ad hosts ending at
     * q%3d, adurl%3d or loc%253D, and stops at a quote or an encoded ampersand.
     */
    public static final String resultItemLinkPattern = "<li[^>]*class\\s*=\\s*\"resultItem\"><a.*?href\\s*=\\s*\"(?:\\S+[?]\\S*clickedItemURN=)*(?:http\\S+[.](?:google|googleadservices|mediaplex)[.]\\S+(?:q[%]3d|adurl[%]3d|loc[%]253D))*(.*?)(?:\"|[%]26)";

    /**
     * Unlike nextPageSpanPattern, this pattern allows whitespace between the link and its nextRes
     * span.
     */
    public static final String nextPageLinkPattern = "<html.*<a\\s+href=\"(.*?)\">\\s*<span\\s+class=\"nextRes\">";

    public static final String findLinkPattern = "<a\\s+class=\"find[^<]*?\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";

    public static final String nextPageSpanPattern = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\"";

    /**
     * Group 1 runs from Web Results to sponsored links, or to the end of input when that heading
     * is absent.
     */
    public static final String webResultsSectionPattern = "Web\\s+Results(.*?)(?:sponsored\\s+links|\\z)";

    /**
     * Works like resultTitleLinkPattern, but the prefixes must be free of whitespace and may also
     * end in an encoded &u=.
     */
    public static final String resultUrlPattern = "<li\\s+about=\"r\\d+\">.*?<a[^>]*?href=\"(?:\\S+&u=|\\S+%26u%3D|\\S+URN=|\\S+&amp;s_cu=)*(.*?)(?:&amp[^\"]*?)*\"\\s+property=\"f\\:title\"";

    /**
     * Group 1 is the urn value, ending at the closing quote or at &rank= followed by digits.
     */
    public static final String redirectLinkPattern = "<td>\\s*<a\\s+href=\"redir[?]urn=(.*?)(?:\"|&rank=\\d+)";

    public static final String gspNextPagePattern = "<span\\s+class=\"gspPageNext\"><a\\s+href=\"(.*?)\">";

    public static final String frenchNextPagePattern = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Suivant";

    public static final String spanishNextPagePattern = "<html.*href=\"(.*?)\"><span\\s+class=\"nextRes\">Siguiente";

    public static final String bigImageLinkPattern = "class=\"grandvisuel\"><a\\s+href=\"(.*?)\">";

    public static final String findResultPattern = "class=\"find\"(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=|\\S+&amp;s_cu=)*(.*?)(?:&amp;|%26|\")";

    /**
     * Group 1 is the bold total after the upperLimit span.
     */
    public static final String upperLimitTotalPattern = "<span\\s+id=\"upperLimit\">\\d+</span></b>&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";

    public static final String ofAboutCountPattern = "&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";

    public static final String frenchTotalCountPattern = "sur(?:\\s+|&nbsp;)un\\s+total\\s+de\\s*&nbsp;<b>(.*?)</b>";

    /**
     * Group 1 is not trimmed, so it keeps any surrounding spaces.
     */
    public static final String spanishResultsCountPattern = "<span\\s+class=\"MatchingResultsLegend\">Se\\s+encontraron(.*?)resultados\\s+sobre";

    public static final String upperLimitResultsCountPattern = "<span\\s+id=\"upperLimit\">\\d+</span></b>[^<]*?<b>(.*?)</b>";

    /**
     * These three section patterns capture text between comment or div markers;
     * mslDivSectionPattern also stops at </html>.
     */
    public static final String mslSectionPattern = "<!--sMSL-->(.*?)(?:<!--eMSL MSLS-->)";

    public static final String dividerMslSectionPattern = "<!--eDIVIDER--><!--sMSL-->(.*?)<!--eMSL-->";

    public static final String mslDivSectionPattern = "<div\\s+class=\"MSL\">(.*?)(?:<\\!\\-\\-sSLMS\\-\\-><div\\s+class=\"SLL\">|</html>)";

}
