/*
 * Checks TextEscaper's two jobs: HTML entity escaping that unescape reverses, and URL handling
 * that splits an address into domain and page path, swaps the www alias and normalizes spellings
 * so equal addresses compare equal; UrlNormalizer.simplify is checked alongside.
 */
package com.evdevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TextEscaperTest
{
	@Test
	void escapedTextReadsBackUnchanged()
	{
		String url = "http://example.com/a?x=1&y=<2>\"'";
		String escaped = TextEscaper.escape(url);
		assertEquals("http://example.com/a?x=1&amp;y=&lt;2&gt;&quot;&#39;", escaped);
		assertEquals(url, TextEscaper.unescape(escaped));
		// Named and decimal entities are decoded, and an unknown entity is kept as written.
		assertEquals("a b \u00e9 &unknown;", TextEscaper.unescape("a&nbsp;b &#233; &unknown;"));
	}

	@Test
	void numericEntitiesBeyondTheBasicPlaneReadBackWhole()
	{
		// The decimal and hex forms of a code point above U+FFFF both decode to its surrogate
		// pair.
		assertEquals("smile \uD83D\uDE00 \uD83D\uDE00", TextEscaper.unescape("smile &#128512; &#x1F600;"));
	}

	@Test
	void urlsSplitIntoDomainAndPageAsProjectsStoreThem()
	{
		String url = "HTTP://User@WWW.Example.com:8080/dir/page.html?q=1";
		// The scheme and the user part are dropped and the host is lowercased, but the port stays.
		assertEquals("www.example.com:8080", TextEscaper.getDomain(url));
		assertEquals("dir/page.html?q=1", TextEscaper.stripDomain(url, TextEscaper.getDomain(url)));
		assertEquals("dir/page.html?q=1", TextEscaper.withoutDomain("www.example.com/dir/page.html?q=1"));
		// A page path that is only a slash gives null rather than an empty string.
		assertNull(TextEscaper.getPagePath("http://example.com/", "example.com"));
		assertEquals("page", TextEscaper.getPagePath("example.com/page", "example.com"));
		assertEquals("www.example.com", TextEscaper.getDomainAlias("Example.com"));
		assertEquals("example.com", TextEscaper.getDomainAlias("www.example.com"));
		assertEquals("example.com", TextEscaper.getParentDomain("news.example.com"));
	}

	@Test
	void normalizedUrlsMatchWhateverTheirSpelling()
	{
		assertEquals(TextEscaper.normalizeUrl("http://www.example.com/Page"),
			TextEscaper.normalizeUrl(" WWW.Example.COM/Page "));
		assertEquals("http://example.com", TextEscaper.normalizeUrl("example.com/"));
		assertEquals("https://example.com/a", TextEscaper.normalizeUrl("https://Example.com/a"));
		// simplify drops the scheme, www, the trailing slash, the query and the fragment.
		assertEquals("example.com/a", UrlNormalizer.simplify("http://www.example.com/a/?x=1#top"));
	}
}
