package com.evdevel.awebrank.crawl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.resultset.DoubleHashtableResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The rules the rank check uses to decide which project page a search result stands for.
 */
class AbstractRankTaskTest
{
	/**
	 * A new result set on each call, so no test shares one with another. It is passed wherever the
	 * domain alias rows are expected.
	 */
	private static DoubleHashtableResultSet noAliases()
	{
		return new DoubleHashtableResultSet(new int[] { 0, 1, 1, 1, 0 });
	}

	@Test
	void pagePathRules()
	{
		HashSet keywords = new HashSet(Arrays.asList(new String[] { "index.html" }));
		// an empty page stands for the whole domain
		assertTrue(AbstractRankTask.matchesPagePath("", "/any/path", null));
		// "/" is the root only, or an index page named in the keyword set
		assertTrue(AbstractRankTask.matchesPagePath("/", "", null));
		// "/index.html" counts as the root only because the keyword set names "index.html".
		assertTrue(AbstractRankTask.matchesPagePath("/", "/index.html", keywords));
		assertFalse(AbstractRankTask.matchesPagePath("/", "/other.html", keywords));
		// any other page is a case-insensitive prefix of the result's path
		assertTrue(AbstractRankTask.matchesPagePath("/Products", "/products/item.html", null));
		// The page must be a prefix of the result's path. Merely sharing the domain is not enough.
		assertFalse(AbstractRankTask.matchesPagePath("/about", "/products/item.html", null));
		// a result on another domain gives no path at all
		assertFalse(AbstractRankTask.matchesPagePath("", null, null));
	}

	@Test
	void resultUrlIsMatchedToTheProjectPagesOfItsDomain()
	{
		DomainValue site = new DomainValue("http://example.com");
		DomainPage products = new DomainPage("/products", false, -1);
		DomainPage about = new DomainPage("/about", false, -1);
		site.AddPage(products);
		site.AddPage(about);
		ArrayList domains = new ArrayList();
		domains.add(site);

		// The return value is the result's path on the domain, the part that matchesPagePath
		// compares.
		assertEquals("/products/item.html",
			AbstractRankTask.matchDomain("http://example.com", "http://example.com/products/item.html", noAliases()));

		// Only "/products" is a prefix of the path, so "/about" is left out.
		ArrayList pages = AbstractRankTask.findMatchingPages("http://example.com/products/item.html", domains, noAliases(), null);
		assertEquals(1, pages.size());
		// The match is the page object added to the domain itself, not a copy.
		assertSame(products, pages.get(0));

		// a result of a competitor matches none of the project's pages
		assertNull(AbstractRankTask.findMatchingPages("http://other.org/products/item.html", domains, noAliases(), null));
	}
}
