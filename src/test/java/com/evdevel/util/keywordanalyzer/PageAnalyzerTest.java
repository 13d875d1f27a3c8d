/*
 * Checks PageAnalyzer: a helper writes HTML to a temporary file and parses it, then the tests read
 * the term maps for title, description, headings and body, whose ScoreFormat values give counts
 * and densities. One test guards against a hang on misordered object tags, and one checks how
 * matchKeywords marks the phrases of two lists.
 */
package com.evdevel.util.keywordanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evdevel.util.suggestions.SuggestionLogger;

class PageAnalyzerTest
{
	private static final SuggestionLogger QUIET = new SuggestionLogger()
	{
		public void logInfo(String msg) {}
		public void logWarning(String msg) {}
		public void logMessage(String msg) {}
		public void logError(String msg, Throwable t) {}
		public void log(Level level, String msg, Throwable t) {}
	};

	@TempDir
	File folder;

	/**
	 * The page is written as UTF-8 and analyzed as if served from a fixed example URL.
	 */
	private PageAnalyzer analyze(String html) throws Exception
	{
		File page = new File(folder, "page.html");
		Writer out = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
		out.write(html);
		out.close();
		PageAnalyzer analyzer = new PageAnalyzer(page, "http://www.example.com/garden.html", -1, 2, QUIET, null);
		analyzer.parse();
		return analyzer;
	}

	@Test
	void pageTermsAreCountedWhereTheyStand() throws Exception
	{
		PageAnalyzer page = analyze("<html><head><title>Green Garden Tools &amp; more</title>"
			+ "<meta name=\"description\" content=\"Garden tools for every garden\"></head>"
			+ "<body><h1>Garden tools</h1><p>We sell garden tools. Our garden tools last.</p>"
			+ "<a href=\"http://www.example.com/a\">garden tools</a><img src=\"x.png\" alt=\"garden\"></body></html>");

		// The &amp; entity in the title is decoded.
		assertEquals("Green Garden Tools & more", page.getTitle());
		ScoreFormat inTitle = (ScoreFormat) page.getTitleTermMap().get("garden tools");
		assertNotNull(inTitle);
		assertEquals(1, inTitle.getCount());
		// The description holds garden twice, so its count is 2; single words are keys as well as
		// two-word phrases.
		assertEquals(2, ((ScoreFormat) page.getDescriptionTermMap().get("garden")).getCount());
		assertNotNull(page.getHeadingTermMap().get("garden tools"));
		ScoreFormat inBody = (ScoreFormat) page.getBodyTermMap().get("garden tools");
		// The h1, two sentences and the link text hold the phrase, but only at least 3 is
		// required, with a density strictly between 0 and 1.
		assertTrue(inBody.getCount() >= 3);
		assertTrue(inBody.getDensity() > 0 && inBody.getDensity() < 1);
		assertFalse(page.getBodyTermMap().containsKey("garden garden"));
	}

	@Test
	void onlyHeadingElementsGiveHeadingTerms() throws Exception
	{
		PageAnalyzer page = analyze("<html><head><title>Green Garden</title></head>"
			+ "<body><h2>Garden tools</h2><p>Fresh seeds</p><hr><p>Flower pots</p></body></html>");

		// Only the h2 text becomes heading terms; the title and the paragraphs on either side of
		// the hr stay out.
		assertNotNull(page.getHeadingTermMap().get("garden tools"));
		assertFalse(page.getHeadingTermMap().containsKey("green garden"));
		assertFalse(page.getHeadingTermMap().containsKey("fresh seeds"));
		assertFalse(page.getHeadingTermMap().containsKey("flower pots"));
	}

	@Test
	void linkWithClosingObjectTagBeforeOpeningOneIsParsed() throws Exception
	{
		// The preemptive timeout fails the test instead of hanging if parsing loops on the stray
		// closing object tag.
		PageAnalyzer page = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> analyze(
			"<html><head><title>Garden</title></head><body>"
			+ "<a href=\"http://www.example.com/a\">garden tools</object> for sale <object data=\"x.swf\">movie</object></a>"
			+ "</body></html>"));

		// The link text before the stray tag is still counted in the body.
		assertNotNull(page.getBodyTermMap().get("garden tools"));
	}

	@Test
	void comparedPhrasesAreMarkedChangedAddedOrRemoved()
	{
		ArrayList older = new ArrayList();
		ArrayList newer = new ArrayList();
		older.add(new ScoreFormat("garden", 3, 0.1, 1, 0, false));
		older.add(new ScoreFormat("tools", 2, 0.05, 1, 0, false));
		newer.add(new ScoreFormat("garden", 5, 0.2, 1, 0, false));
		newer.add(new ScoreFormat("seeds", 1, 0.01, 1, 0, false));

		// Both returned flags must be true; the statuses are written into the ScoreFormat objects
		// of the lists passed in.
		boolean[] differ = PageAnalyzer.matchKeywords(older, newer, true, true, false, false);

		assertTrue(differ[0]);
		assertTrue(differ[1]);
		// garden is in both lists with a different count and density, so the older entry is
		// MATCH_FAILED; tools, only in the older list, is MATCH_ABSENT_OTHER, and seeds, only in
		// the newer one, is MATCH_ABSENT.
		assertEquals(PageAnalyzer.MATCH_FAILED, ((ScoreFormat) older.get(0)).getStatus());
		assertEquals(PageAnalyzer.MATCH_ABSENT_OTHER, ((ScoreFormat) older.get(1)).getStatus());
		assertEquals(PageAnalyzer.MATCH_ABSENT, ((ScoreFormat) newer.get(1)).getStatus());
	}
}
