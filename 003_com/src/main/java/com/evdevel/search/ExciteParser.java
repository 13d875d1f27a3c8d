/*
 * Gathers regular-expression strings for several result-page layouts and locales of one engine.
 * Most come in pairs: a full pattern yielding URL, title and optional description, and a link-only
 * pattern with the same opening. Separate next-page and count patterns exist per language, so the
 * caller must pick the set that fits the page it fetched.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Excite.
 */
public class ExciteParser {
    public final static String baseUrl = "http://msxml.excite.com/";
    public final static String engineName = "Excite";
    public final static String charset = "UTF-8";
    /**
     * Alternative charset beside the UTF-8 default.
     */
    public final static String japaneseCharset = "Shift-JIS";
    /**
     * Either quote style is accepted throughout. Group 1 is the URL from the onMouseOver status
     * text, group 2 the anchor text, and group 3 the optional listingDescriptionLink text.
     */
    public final static String resultPattern = "class=(?:\"|')resultsLink(?:\"|')\\s+onMouseOver="
            + "(?:\"|')window\\.status=(?:\"|')(.*?)(?:\"|');\\s*return[^>]*?>(.*?)</a>(?:.*?"
            + "class=(?:\"|')listingDescriptionLink(?:\"|')[^>]*?>(.*?)</a>)?";
    /**
     * Opening of resultPattern only, so group 1 is the URL and there are no title or description
     * groups.
     */
    public final static String resultLinkPattern = "class=(?:\"|')resultsLink(?:\"|')\\s+onMouseOver="
            + "(?:\"|')window\\.status=(?:\"|')(.*?)(?:\"|');\\s*return";
    /**
     * The greedy .* picks the last link labelled Next. Its id attribute may be absent.
     */
    public final static String nextPagePattern =
            "<html.*href=\"(.*?)\"(?:\\s+id=\"nextPagetop\")*>Next";
    /**
     * Group 1 is the text between "N of " and the closing span.
     */
    public final static String resultCountPattern =
            "\\d+\\s+of\\s+(.*?)</span>";
    /**
     * The optional ?u= prefix and %26url%3D tail are left out of group 1, so a redirect link
     * yields only its embedded target. Group 2 is the title and group 3 the optional summary cell.
     */
    public final static String hitPattern = "</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)"
            + "\\s+class=\"hit\">\\s+<a\\s+href=\"(?:[^>]*?\\?u=)*(.*?)(?:%26url%3D[^>]*?)*\">"
            + "(.*?)</a>(?:.*?<td\\s+class=\"summary\">(.*?)</td>)?";
    /**
     * Same opening as hitPattern, yielding the URL only.
     */
    public final static String hitLinkPattern = "</FONT>\\s*(?:</div>|</blockquote>)\\s+<(?:div|blockquote)"
            + "\\s+class=\"hit\">\\s+<a\\s+href=\"(?:[^>]*?\\?u=)*(.*?)(?:%26url%3D[^>]*?)*\">";
    
    /**
     * Quotes around the href are optional. The label may be written as &gt;&gt; or as a literal
     * >>.
     */
    public final static String nextPageLinkPattern = "<html.*<a\\s+href=\"*([^\"]*?)\"*"
            + "(?:\\s+[^>]*?)*>[^<]*?(?:&gt;&gt;|>>)";
    /**
     * Group 1 drops an optional redirect prefix ending in &u=. It ends at one of four attribute
     * endings. Group 2 is the result_title span and group 3 the optional description.
     */
    public final static String resultWithDescriptionPattern = "<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")"
            + "(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+"
            + "class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">).*?<span "
            + "class=\"result_title\">\\s*(.*?)\\s*</span>(?:.*?<span "
            + "class=\"description\">\\s*(.*?)\\s*<span class=\"link\">)?";
    /**
     * URL-only counterpart of resultWithDescriptionPattern.
     */
    public final static String linkOnlyPattern = "<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")"
            + "(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+"
            + "class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">)";
    /**
     * Italian-language next link. It is found by its class="next" anchor and the label text.
     */
    public final static String nextPageItalianPattern = "<html.*<a\\s+class=\"next\"\\s+"
            + "href=(?:\"|')(.*?)(?:\"|')[^>]*?>successiva";
    /**
     * Matches exactly the same text as linkOnlyPattern.
     */
    public final static String linkPattern = "<a\\s+class=\"[^\"]*?\"\\s+href=(?:'|\")"
            + "(?:http://\\S+[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'"
            + "|'\\s+class='results'|\"\\s+class=\"results\"|\"\\s+target=\"blank\">)";
    /**
     * Same shape as nextPageItalianPattern; only the label word differs. The same holds for the
     * English, German, Dutch and Spanish variants.
     */
    public final static String nextPageFrenchPattern = "<html.*<a\\s+class=\"next\"\\s+"
            + "href=(?:\"|')(.*?)(?:\"|')[^>]*?>suivant";
    public final static String nextPageEnglishPattern = "<html.*<a\\s+class=\"next\"\\s+"
            + "href=(?:\"|')(.*?)(?:\"|')[^>]*?>next";
    public final static String nextPageGermanPattern = "<html.*<a\\s+class=\"next\"\\s+"
            + "href=(?:\"|')(.*?)(?:\"|')[^>]*?>n&auml;chste";
    public final static String nextPageDutchPattern = "<html.*<a\\s+class=\"next\"\\s+"
            + "href=(?:\"|')(.*?)(?:\"|')[^>]*?>verder";
    /**
     * The first span may use class 'ht' or class "curr_res". Group 1 is the total after "de".
     */
    public final static String resultCountSpanishPattern = "<span\\s+class=(?:'ht'|\"curr_res\")>\\d+\\s*"
            + "\\-\\s*\\d+</span>\\s+de\\s+<span\\s+class=\"curr_res\">(.*?)</span>";
    /**
     * Only single-quoted hrefs inside a <li> are accepted.
     */
    public final static String shortLinkPattern = "<li><a href='(?:http://\\S+"
            + "[.](?:excite|ask)[.]\\S+?(?:&u=))*(.*?)(?:'\\s+class='c_green'|'\\s+class='results')";
    /**
     * Unlike the other language variants, [^>]*? keeps group 1 from running past the closing angle
     * bracket of the tag.
     */
    public final static String nextPageSpanishPattern = "<html.*<a\\s+class=\"next\"\\s+"
            + "href=(?:\"|')([^>]*?)(?:\"|')[^>]*?>siguiente";
    /**
     * Needs no opening span before the range, so it also matches where only the closing span is
     * present.
     */
    public final static String resultCountDutchPattern = "\\d+\\s*\\-\\s*\\d+</span>\\s+de\\s+<span\\s+"
            + "class=\"curr_res\">(.*?)</span>";
    /**
     * Both range numbers and the total must sit in curr_res spans joined by "von".
     */
    public final static String resultCountGermanPattern = "<span\\s+class=\"curr_res\">\\d+\\s+\\-\\s+"
            + "\\d+</span>\\s+von\\s+<span\\s+class=\"curr_res\">(.*?)</span>";
    /**
     * Same as the German form but joined by "van".
     */
    public final static String resultCountFlemishPattern = "<span\\s+class=\"curr_res\">\\d+\\s+\\-\\s+"
            + "\\d+</span>\\s+van\\s+<span\\s+class=\"curr_res\">(.*?)</span>";
    /**
     * Requires a preceding closing </li>, so the first list item on a page cannot match.
     */
    public final static String linkPattern2 = "</li>\\s*<li><a\\s+href='(.*?)'\\s+class='results'\\s+>";
}
