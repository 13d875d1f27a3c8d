package com.evdevel.awebrank.searchengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * A rank check asks an engine for the query URL of a keyword, then hands it each fetched results
 * page to read the result links, their titles and the next-page link (crawl/GenericSearchWorker).
 */
class SearchEnginePageTest
{
	private static final String RESULT =
		"<dl class=main_result><a href=\"/r?1\" onmouseover=\"window.status='%s'\">%s</a>"
		+ "<span class=\"main_result_description\"> %s </span><br /></dl>\n";

	private static String resultsPage(boolean withNext)
	{
		return "<html><body>\n"
			+ String.format(RESULT, "www.example.com/shop/", "Example <b>Widgets</b>", "Blue widgets for sale")
			+ String.format(RESULT, "http://other.example.org/widgets?a=1&amp;b=2", "Other widgets", "More")
			+ (withNext ? "<a href=\"/search?search=blue+widgets&amp;start=11\" class=\"navb\">Next</a>" : "")
			+ "</body></html>";
	}

	@Test
	void registeredEngineBuildsItsQueryAndReadsAResultsPage() throws Exception
	{
		// as the program starts: its class set and a language chosen; with no licence the
		// registry offers the Free edition's engines
		AbstractApplication.setAppClass(Application.class);
		AbstractApplication.getPreferences().put(AbstractApplication.applicationLanguageKey, "en");
		SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
		int id = "AOL".hashCode();
		assertTrue(registry.isValidSubEngineId(Integer.valueOf(id)));
		ISearchEngine4 engine = (ISearchEngine4) registry.getEngineById(id);

		assertEquals("http://search.aol.com/aol/search?query=", SearchEngineRegistry.getQueryUrl(id).toString());
		assertEquals("http://search.aol.com/aol/search?query=blue+widgets",
			engine.GetQueryURL1(new Query("blue widgets"), 0, "AOL").toString());

		String page = "<html><body><a class=\"find\" href=\"http://ads.example.com/\">Ad</a><!--sMSL-->\n"
			+ "<a class=\"find\" href=\"http://www.example.com/shop/\">Example</a>\n"
			+ "<a class=\"find\" target='_blank' href=\"www.other.example.org/widgets.html\">Other</a>\n"
			+ "<!--eMSL--><a href=\"search?query=blue+widgets&amp;page=2\"><span class=\"nextRes\">Next</span></a></body></html>";
		ArrayList links = new ArrayList();
		engine.GetURLsFromPage1(page, links, "AOL");
		assertEquals(2, links.size());
		assertEquals("http://www.example.com/shop/", links.get(0));
		assertEquals("http://www.other.example.org/widgets.html", links.get(1));
		String next = engine.GetNext1(page, "AOL");
		assertEquals("http://search.aol.com/aol/search?query=blue+widgets&page=2", next);
		assertFalse(((ISearchEngineParser) engine).IsLastPage(links.size(), next, "AOL", true));
	}

	@Test
	void countryEngineBuildsItsQueryAndReadsAResultsPage() throws Exception
	{
		// set up the way the registry does it: create, Init, list the sub-engines
		ISearchEngine engine = new Anzwers();
		((ISearchEngine4) engine).Init();
		String subEngine = "Anzwers.au.cntr";
		assertTrue(engine.GetSubSearchEngineList().contains(subEngine));
		assertEquals("com/evdevel/awebrank/searchengine/au.gif", ((ISearchEngine2) engine).GetImageName(subEngine));

		assertEquals("http://www.anzwers.com.au/search?search=blue+widgets&cc=au",
			((ISearchEngine4) engine).GetQueryURL1(new Query("blue widgets"), 0, subEngine).toString());

		ArrayList results = new ArrayList();
		((ISearchEngineTitleDescription) engine).GetURLsTitleDescriptionFromPage(resultsPage(true), results, subEngine, true);
		assertEquals(2, results.size());
		assertArrayEquals(new String[] { "http://www.example.com/shop/", "Example <b>Widgets</b>", "Blue widgets for sale" },
			(String[]) results.get(0));
		assertEquals("http://other.example.org/widgets?a=1&b=2", ((String[]) results.get(1))[0]);

		String next = ((ISearchEngine4) engine).GetNext1(resultsPage(true), subEngine);
		assertEquals("http://www.anzwers.com.au/search?search=blue+widgets&start=11", next);
		ISearchEngineParser parser = (ISearchEngineParser) engine;
		assertFalse(parser.IsLastPage(results.size(), next, subEngine, true));

		// without titles the links come as plain strings; a page with no next link is the last one
		ArrayList links = new ArrayList();
		assertTrue(engine.ExtractURLsFromPage(resultsPage(false), links, "Anzwers.au"));
		assertEquals("http://www.example.com/shop/", links.get(0));
	}

	@Test
	void resultLinksAndNamesAreNormalised() throws Exception
	{
		SearchEngine engine = new SearchEngine();
		Pattern link = Pattern.compile("<a href=\"([^\"]*)\">");
		ArrayList urls = engine.GetURLs(new ArrayList(),
			"<a href=\"www.example.com/a%252Fb?q=1&amp;r=2\"> <a href=\"https://secure.example.com/ x / y\">",
			link, "UTF-8");
		// decoded until no escape is left, entities and spaces around slashes removed, scheme added
		assertEquals("http://www.example.com/a/b?q=1&r=2", urls.get(0));
		assertEquals("https://secure.example.com/x/y", urls.get(1));

		// engines whose pages give title, description and URL in another order name the groups
		Pattern json = Pattern.compile("\\{\"title\":\"(.*?)\",\"description\":\"(.*?)\",\"url\":\"(.*?)\"\\}");
		ArrayList items = engine.GetURLs(new ArrayList(),
			"{\"title\":\"T\",\"description\":\"D\",\"url\":\"www.example.net/\"}", json, "UTF-8", true, new int[] { 3, 1, 2 });
		assertArrayEquals(new String[] { "http://www.example.net/", "T", "D" }, (String[]) items.get(0));

		// engines whose results are names (local businesses, products) keep the plain text
		ArrayList names = engine.GetTitles(new ArrayList(), "<h3><a href=\"/biz/1\"> Joe&#39;s \n <b>Pizza</b> </a></h3>",
			Pattern.compile("<h3><a href=[^>]*>(.*?)</a>", Pattern.DOTALL), "UTF-8");
		assertEquals("Joe's Pizza", names.get(0));

		// a link group that takes no part in a match spoils the whole page
		Exception e = assertThrows(Exception.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable
			{
				new SearchEngine().GetURLs(new ArrayList(), "<a name=\"top\">", Pattern.compile("<a (?:href=\"(.*?)\"|name=\"top\")>"), "UTF-8");
			}
		});
		assertEquals("Error parsing page.", e.getMessage());
	}

	// report links ask for 1-based pages: page 1 is the first page, page 2 the second
	@Test
	void pageNLinksAskForThatPage() throws Exception
	{
		Query query = new Query("blue widgets");
		assertEquals("http://www.datazin.com/search.php?q=blue+widgets&page=2",
			new Datazin().GetQueryURLForPageN(query, 2, "Datazin").toString());
		assertTrue(new Excite().GetQueryURLForPageN(query, 2, "Excite.es").toString().endsWith("&offset=10"));
		Izito izito = new Izito();
		assertEquals("http://www.izito.com/?q=blue+widgets&s=all&a=all&where=web_izito",
			izito.GetQueryURLForPageN(query, 1, "Izito", 0).toString());
		assertEquals("http://www.izito.com/?q=blue+widgets&s=all&a=all&where=web_izito&pg=2",
			izito.GetQueryURLForPageN(query, 2, "Izito", 0).toString());
		assertEquals("http://nzs.resultspage.com/search?w=blue+widgets&srt=25",
			new Nzs().GetQueryURLForPageN(query, 2, "Nzs").toString());
		assertEquals("http://search.seznam.cz/?q=blue+widgets&w=blue+widgets&from=11&count=10",
			new Seznam().GetQueryURLForPageN(query, 2, "Seznam", 2).toString());
	}

	// the crawler follows an absolute next link, and a page with no next link ends paging
	@Test
	void nextLinksAreFollowedAndPagingEndsWithoutOne() throws Exception
	{
		assertEquals("http://cgi.search.biglobe.ne.jp/cgi-bin/search_lp?q=blue&start=10",
			new Biglobe().GetNext("<html><a href=\"/cgi-bin/search_lp?q=blue&amp;start=10\" class=\"nextPage\">", "Biglobe"));
		Furl furl = new Furl();
		String next = furl.GetNext("<html><body>results</body></html>", "Furl");
		assertTrue(furl.IsLastPage(10, next, "Furl", true));
	}

	@Test
	void placesThatDifferOnlyInTheirSpansDiffer()
	{
		assertFalse(new LocalObject("Boston", "42.35", "-71.05", "0.1", "0.2")
			.equals(new LocalObject("Boston", "42.35", "-71.05", "0.2", "0.1")));
	}

	@Test
	void resultWithoutDescriptionKeepsTheNextResult() throws Exception
	{
		String page = "<p class=\"title_center\"><h2><a href=\"http://www.example.com/\">Example</a></h2></p>\n"
			+ "<p class=\"title_center\"><h2><a href=\"http://www.example.org/\">Other</a></h2></p>\n"
			+ "<p class=\"description_center\"> Blue widgets </p>";
		ArrayList results = new ArrayList();
		new Peeplo().GetURLsTitleDescriptionFromPage(page, results, "Peeplo", true);
		assertEquals(2, results.size());
		assertArrayEquals(new String[] { "http://www.example.org/", "Other", "Blue widgets" }, (String[]) results.get(1));
	}

	@Test
	void rollyoResultWithoutDescriptionKeepsTheNextResult() throws Exception
	{
		String page = "<dl><dt><a rel=\"nofollow\" href=\"http://www.example.com/\">Example</a></dt></dl>\n"
			+ "<dl><dt><a rel=\"nofollow\" href=\"http://www.example.org/\">Other</a></dt><dd> Blue widgets </dd></dl>";
		ArrayList results = new ArrayList();
		new Rollyo().GetURLsTitleDescriptionFromPage(page, results, "Rollyo", true);
		assertEquals(2, results.size());
		assertArrayEquals(new String[] { "http://www.example.com/", "Example", null }, (String[]) results.get(0));
		assertArrayEquals(new String[] { "http://www.example.org/", "Other", "Blue widgets" }, (String[]) results.get(1));
	}

	// a result group with no link of its own adds nothing, so later results keep their positions
	@Test
	void yahooResultWithoutLinkAddsNoURL() throws Exception
	{
		String page = "<ol><li><div class=\"res\"><span class=url>www.example.com/shop/</span></div></li>\n"
			+ "<li><div class=\"res\"><h3>Also try: blue widgets</h3></div></li>\n"
			+ "<li><div class=\"res\"><span class=url>www.example.org/</span></div></li></ol>";
		ArrayList links = new ArrayList();
		new Yahoo().GetURLsFromPage(page, links, "Yahoo");
		assertEquals(2, links.size());
		assertEquals("http://www.example.org/", links.get(1));
	}

	// a next link in quotes is followed without its quotes
	@Test
	void quotedNextLinkIsFollowed() throws Exception
	{
		assertEquals("http://www.webmenu.com/?query=blue+widgets&pg=2",
			new Webmenu().GetNext("<html><a href=\"?query=blue+widgets&amp;pg=2\">Next</a>", "Webmenu"));
	}

	// a page with page-number links but no next arrow is the last; page links keep the query
	@Test
	void zvoonPagingKeepsToTheQuery() throws Exception
	{
		Zvoon zvoon = new Zvoon();
		String next = zvoon.GetNext(
			"<html><td><a class=\"v-11\" href=\"annuaire-francophone/recherche,0,1,blue+widgets.html\">1</a></td>", "Zvoon");
		assertTrue(zvoon.IsLastPage(10, next, "Zvoon", true));
		assertEquals("http://www.zvoon.net/annuaire-francophone/recherche,0,2,blue+widgets.html",
			zvoon.GetQueryURLForPageN(new Query("blue widgets"), 2, "Zvoon").toString());
	}

	// page links add the page to the first page's address or query string
	@Test
	void pageNLinksExtendTheQueryString() throws Exception
	{
		Query query = new Query("blue widgets");
		assertEquals("http://www.webalta.ru/search?q=blue+widgets&page=2",
			new Webalta().GetQueryURLForPageN1(query, 2, "Webalta").toString());
		assertEquals("http://webbes.de/search.jsp?p=2&id=0&search=blue+widgets&range=0&stype=0",
			new Webbes().GetQueryURLForPageN(query, 2, "Webbes").toString());
		assertEquals("http://www.winoo.com/search/index.cfm?s=blue+widgets&m=a&x=0&y=0&p=2",
			new Winoo().GetQueryURLForPageN(query, 2, "Winoo").toString());
		assertEquals("http://boardreader.com/s/blue%20widgets.html?o=10",
			new Boardreader().GetQueryURLForPageN(query, 2, "Boardreader").toString());
		assertEquals("http://search.onseek.com/exact/seek/onseek/?query=blue+widgets&start=3&offset=&lang=ENG",
			new Onseek().GetQueryURLForPageN(query, 3, "Onseek").toString());
	}

	// a later page of a sub-engine that posts its query asks for that page, in the URL and in the
	// posted parameters
	@Test
	void espottingPageNAsksForThatPage() throws Exception
	{
		Espotting espotting = new Espotting();
		Query query = new Query("blue widgets");
		assertEquals("http://www.miva.com/fr/content/search/results.asp?page=2",
			espotting.GetQueryURLForPageN(query, 2, "Espotting.fr").toString());
		assertEquals("2", espotting.GetPostParameters().get("page"));
		assertEquals("http://www.miva.com/it/content/search/results.asp?page=3",
			espotting.GetQueryURLForPageN(query, 3, "Espotting.it").toString());
		assertEquals("3", espotting.GetPostParameters().get("page"));
		assertEquals("http://www.espotting.com/espottingresults.asp?keyword=blue%20widgets&page=2",
			espotting.GetQueryURLForPageN(query, 2, "Espotting").toString());
	}

	// a later page's link carries that page's number once, in the query string
	@Test
	void fastbotPageNAsksForThatPage() throws Exception
	{
		assertEquals("http://www.fastbot.de/index.php?query=blue+widgets&page=3",
			new Fastbot().GetQueryURLForPageN(new Query("blue widgets"), 3, "Fastbot").toString());
	}

	// the link to a later page, as opened for a rank position, asks for that page
	@Test
	void iwonPageNAsksForThatPage() throws Exception
	{
		IWon iwon = new IWon();
		Query query = new Query("blue widgets");
		assertEquals("http://iwon.ask.com/web?q=blue+widgets", iwon.GetQueryURLForPageN(query, 1, "IWon").toString());
		assertEquals("http://iwon.ask.com/web?q=blue+widgets&page=3", iwon.GetQueryURLForPageN(query, 3, "IWon").toString());
	}

	// page 2 starts at the eleventh result, page 3 at the 21st
	@Test
	void myspacePageNStartsAtThatPagesFirstResult() throws Exception
	{
		MySpace myspace = new MySpace();
		Query query = new Query("blue widgets");
		assertTrue(myspace.GetQueryURLForPageN(query, 2, "MySpace").toString().endsWith("&type=Web&s=10"));
		assertTrue(myspace.GetQueryURLForPageN(query, 3, "MySpace.video").toString().endsWith("&type=MySpaceTV&s=20"));
	}

	// a results page with a next link is not the last; one without it is
	@Test
	void optusnetPagingFollowsTheNextLink() throws Exception
	{
		Optusnet optusnet = new Optusnet();
		optusnet.Init();
		String results = "<html><body><div id=\"results\"><ul><li><h3><a href=\"http://www.example.com/shop/\">Example</a></h3></li></ul></div>";
		ArrayList links = new ArrayList();
		assertFalse(optusnet.ExtractURLsFromPage(results
			+ "<a class=\"sb_pagN\" href=\"/results.aspx?q=blue+widgets&amp;first=11\" onmousedown=\"x\">Next</a></body></html>",
			links, "Optusnet"));
		assertEquals("http://www.example.com/shop/", links.get(0));
		links = new ArrayList();
		assertTrue(optusnet.ExtractURLsFromPage(results + "</body></html>", links, "Optusnet"));
		assertEquals(1, links.size());
	}

	// a Softpedia page link asks for that page in the engine's own page parameter
	@Test
	void softpediaPageNAsksForThatPage() throws Exception
	{
		assertEquals("http://www.softpedia.com/dyn-search.php?search_term=blue%20widgets&p_page=3",
			new Softpedia().GetQueryURLForPageN(new Query("blue widgets"), 3, "Softpedia").toString());
	}

	// the South African 24.com engine searches South Africa, the plain one the world
	@Test
	void twentifourEnginesSearchTheirOwnScope() throws Exception
	{
		Twentifour twentifour = new Twentifour();
		assertEquals("http://search.24.com/search?q=blue+widgets&s=SA",
			twentifour.GetQueryURL(new Query("blue widgets"), 0, "24.com.za").toString());
		assertEquals("http://search.24.com/search?q=blue+widgets&s=WORLD",
			twentifour.GetQueryURL(new Query("blue widgets"), 0, "24.com").toString());
	}

	// a Ya page link carries one start offset, that of the page asked for
	@Test
	void yaPageNCarriesOneStart() throws Exception
	{
		assertEquals("http://busca.ya.com/search?q=blue+widgets&origen=box&destino=web&gl=ES&rbpref=all&start=20",
			new Ya().GetQueryURLForPageN(new Query("blue widgets"), 3, "Ya", 0).toString());
	}

	// a query is sent and its results page read in the engine's charset; image pages are read
	// with the image pattern
	@Test
	void enginesEncodeAndReadAsTheirSitesDo() throws Exception
	{
		// a Chinese, a Japanese, a Thai and a Polish keyword come back whole from the query sent
		String cn = "\u84dd\u8272", jp = "\u691c\u7d22", th = "\u0e04\u0e49\u0e19\u0e2b\u0e32", pl = "\u017c\u00f3\u0142w";
		Baidu baidu = new Baidu();
		Wp wp = new Wp();
		String[][] sent = {
			{ cn, "wd", baidu.GetEncoding("Baidu"), baidu.GetQueryURLForPageN(new Query(cn), 1, "Baidu").toString() },
			{ jp, "wd", baidu.GetEncoding("Baidu.jp"), baidu.GetQueryURLForPageN(new Query(jp), 1, "Baidu.jp").toString() },
			{ th, "q", new Sanook().GetEncoding(), new Sanook().GetQueryURL(new Query(th), 0, "Sanook", 0).toString() },
			{ pl, "szukaj", wp.GetEncoding(), wp.GetQueryURL(new Query(pl), 0, "Wirtualna Polska", 0).toString() } };
		for (String[] s : sent)
			assertEquals(s[0], java.net.URLDecoder.decode(s[3].replaceAll(".*[?&]" + s[1] + "=|&.*", ""), s[2]));
		ArrayList links = new ArrayList();
		assertFalse(new Ok().ExtractURLsFromPage("<html><td><a href=\"http://www.example.com/a.jpg\" onclick=\"x\"><img></a></td>"
			+ "<a href=\"/katalogus?q=blue&amp;offset=12\" class=\"n\"><span>tov&aacute;bb</span></a></html>", links, "Ok.images"));
		assertEquals("http://www.example.com/a.jpg", links.get(0));
	}
}
