package com.evdevel.linkmanager.searchengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * Finding link partners by keyword: a keyword query puts the engine in link-partner mode, and the
 * result page is read block by block, the address coming from the ourl attribute or, without
 * one, from the link behind the engine's redirect.
 */
class LinkPartnerResultsTest {

    /**
     * Three blocks: one with ourl, one with only a redirect link holding the encoded address, and
     * one repeating the first address.
     */
    private static final String PAGE = "<html><body><ol>"
            + "<li id=\"r1\"><div class=\"res\"><div class=\"sm-hd\"><h3><a class=\"yschttl spt\" href=\"http://rds.example/x\""
            + " ourl=\"http://www.partner-one.example/links.html\">Partner One</a></h3></div>"
            + "<div class=\"abstr\">Add your link</div></div></li>"
            + "<li id=\"r2\"><div class=\"res\"><div class=\"sm-hd\"><h3><a class=\"yschttl spt\""
            + " href=\"http://rds.yahoo.com/_ylt=A0/**http%3a//www.partner-two.example/resources%2520page.html\">Partner Two</a></h3></div></div></li>"
            + "<li id=\"r3\"><div class=\"res\"><div class=\"sm-hd\"><h3><a class=\"yschttl spt\" href=\"http://rds.example/y\""
            + " ourl=\"http://www.partner-one.example/links.html\">Partner One again</a></h3></div></div></li>"
            + "</ol></body></html>";

    @Test
    void keywordSearchReadsEachPartnerOnce() throws Exception {
        AvantFind engine = new AvantFind();
        // This query puts the engine in link-partner mode, which the page reading below relies on.
        engine.GetQuery("link exchange", "", new HashMap(), 1);

        ArrayList links = new ArrayList();
        // Holds the addresses already taken, so the third block's repeat is skipped.
        HashSet seen = new HashSet();
        engine.GetURLsFromPage(PAGE, links, seen, "");

        // The redirect part after ** is decoded: %3a becomes ":", and %2520 ends as "+" in the
        // address.
        assertEquals(Arrays.asList("http://www.partner-one.example/links.html",
                "http://www.partner-two.example/resources+page.html"), links);
    }

    // a language read from the settings, not the literal itself, still picks that language's pages
    @Test
    void keywordSearchInALanguageFromTheSettingsKeepsTheLanguage() throws Exception {
        SELangCountryParam language = new SELangCountryParam();
        language.SetSearchInLanguage(true);
        // Built at run time, so the value is a different String instance from the literal "en", as
        // a value read from settings would be.
        language.SetSearchLang(new StringBuilder("e").append('n').toString());
        HashMap parameters = new HashMap();
        parameters.put(SearchEngine.LANG_SEARCH, language);

        assertEquals("http://otsing.delfi.ee/en/find?c=web&q=link%20exchange",
                new Delfi().GetQuery("link exchange", "Delfi", parameters, 0).toString());
    }

    // an ampersand in the keyword stays part of the keyword
    @Test
    void keywordWithAnAmpersandIsSentWhole() throws Exception {
        String query = new WebWombat().GetQuery("links & partners", "WebWombat", new HashMap(), 0).getQuery();

        // Only the part before &ri= is compared. The & in the keyword is sent as %26 and the
        // spaces as +.
        assertEquals("ix=links+%26+partners", query.substring(0, query.indexOf("&ri=")));
    }

    // several domains typed into "From domain" stay one vs value
    @Test
    void fromDomainsSeparatedBySpacesAreSentEncoded() throws Exception {
        HashMap parameters = new HashMap();
        parameters.put(SearchEngine.TWO, new SEParameter(0, "a.example b.example&x"));

        // Spaces become + and & becomes %26, so the value stays one vs parameter.
        assertEquals("ei=UTF-8&fr=yfp-t-702&p=links&vs=a.example+b.example%26x",
                new YahooUK().GetQuery("links", "YahooUK", parameters, 0).getQuery());
    }
}
