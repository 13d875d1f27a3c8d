/*
 * Checks a keyword optimization analysis of one page. A subclass runs the analysis in its
 * constructor, the test collects each detail's value by key and checks some factor values, and it
 * requires every category and factor to be labelled in the rank application's bundle. It then
 * builds a second analysis without a page, sets the same values onto its details, and expects the
 * same score and maximum.
 */
package com.evdevel.util.keywordanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evdevel.util.suggestions.SuggestionLogger;

class KeywordOptimizationItemTest
{
	/**
	 * Drops every message so the analysis logs nothing.
	 */
	private static final SuggestionLogger QUIET = new SuggestionLogger()
	{
		public void logInfo(String msg) {}
		public void logWarning(String msg) {}
		public void logMessage(String msg) {}
		public void logError(String msg, Throwable t) {}
		public void log(Level level, String msg, Throwable t) {}
	};

	/** An analysis without Moz access (the preferences are not there in a test). */
	static class Analysis extends KeywordOptimizationItem
	{
		Analysis(String keyword, String url, byte depth, File page) throws Exception
		{
			// The analysis runs at once, so each instance can be scored as soon as it is built;
			// with a null page the score starts at 0.
			super(keyword, url, null, depth, page, QUIET, null, "", "");
			runAnalysis();
		}

		protected String getDefaultHost()
		{
			return "";
		}

		protected String getDefaultAlternateHost()
		{
			return "";
		}
	}

	@TempDir
	File folder;

	/**
	 * Flattens all categories into one map from detail key to value; a key found in two categories
	 * keeps the later value.
	 */
	private static HashMap values(KeywordOptimizationItem item)
	{
		HashMap values = new HashMap();
		for (Iterator c = item.getCategories().iterator(); c.hasNext();)
		{
			for (Iterator e = ((KeywordCategory) c.next()).getEntries().iterator(); e.hasNext();)
			{
				KeywordDetail detail = (KeywordDetail) e.next();
				values.put(detail.getKey(), detail.getValue());
			}
		}
		return values;
	}

	@Test
	void aPageIsScoredAndAStoredAnalysisScoresTheSame() throws Exception
	{
		File page = new File(folder, "page.html");
		Writer out = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
		out.write("<html><head><title>Garden tools for every garden</title>"
			+ "<meta name=\"description\" content=\"Garden tools and seeds\"></head><body>"
			+ "<h1>Garden tools</h1><p>Our garden tools are made to last. Good garden tools save time.</p>"
			+ "<a href=\"/spades.html\">garden tools: spades</a></body></html>");
		out.close();

		// domain.rank is expected to read 4, the same as the depth passed here, and the keyword's
		// words appear in the URL's host.
		Analysis analysis = new Analysis("Garden Tools", "http://www.garden-tools.example/shop/tools.html", (byte) 4, page);
		HashMap measured = values(analysis);
		assertEquals("1.0", measured.get("kw.in.domain"));
		assertEquals("1", measured.get("kw.in.title"));
		assertEquals("1", measured.get("kw.in.description"));
		assertEquals("4", measured.get("domain.rank"));
		// The score must lie strictly between 0 and the maximum.
		assertTrue(analysis.getScore() > 0 && analysis.getScore() < analysis.getMaxScore());
		// the website optimisation window labels each category and factor from the rank program's bundle
		ResourceBundle bundle = ResourceBundle.getBundle("com.evdevel.awebrank.Application");
		for (Iterator c = analysis.getCategories().iterator(); c.hasNext();)
		{
			KeywordCategory category = (KeywordCategory) c.next();
			assertTrue(bundle.containsKey(category.getName()), category.getName());
			for (Iterator e = category.getEntries().iterator(); e.hasNext();)
			{
				KeywordDetail detail = (KeywordDetail) e.next();
				// Heading entries are skipped; every other detail needs its key, its description
				// key and its advice key in the bundle, and a failure names the key.
				if (!(detail instanceof KeywordHeading))
				{
					assertTrue(bundle.containsKey(detail.getKey()) && bundle.containsKey(detail.getDescriptionKey())
						&& bundle.containsKey(detail.getAdviceKey()), detail.getKey());
				}
			}
		}

		// read back from storage: no page, the values set by key as KeywordOptimizationReader does
		Analysis stored = new Analysis("Garden Tools", "http://www.garden-tools.example/shop/tools.html", (byte) 4, null);
		// Before any value is set, the rebuilt analysis scores 0.
		assertEquals(0, stored.getScore());
		for (Iterator c = stored.getCategories().iterator(); c.hasNext();)
		{
			ArrayList entries = ((KeywordCategory) c.next()).getEntries();
			for (int i = 0; i < entries.size(); i++)
			{
				KeywordDetail detail = (KeywordDetail) entries.get(i);
				// Values are looked up by getKeyword() in a map keyed by getKey(), so the test
				// relies on the two giving the same string.
				detail.setValue((String) measured.get(detail.getKeyword()));
			}
		}
		assertEquals(analysis.getScore(), stored.getScore());
		assertEquals(analysis.getMaxScore(), stored.getMaxScore());
	}
}
