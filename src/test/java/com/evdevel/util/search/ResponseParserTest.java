/*
 * Checks ResponseParser on XML search replies: a web result set gives totals, the first position
 * and results with title, URL and cache size; a set whose Result elements hold only text is read
 * as suggestions with that text as title; and an Error reply throws.
 */
package com.evdevel.util.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.evdevel.util.search.model.SearchResult;
import com.evdevel.util.search.model.SearchResults;

class ResponseParserTest
{
	@Test
	void webResultsAndSuggestionsAreRead() throws Exception
	{
		String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<ResultSet totalResultsAvailable=\"1200\" totalResultsReturned=\"2\" firstResultPosition=\"11\">"
			+ "<Result><Title>Garden &amp; tools</Title><Summary>All for the garden</Summary>"
			+ "<Url>http://www.example.com/</Url><ClickUrl>http://www.example.com/</ClickUrl>"
			+ "<Cache><Url>http://cache.example.com/1</Url><Size>1024</Size></Cache></Result>"
			+ "<Result><Title>Second</Title><Url>http://www.example.org/a</Url></Result>"
			+ "</ResultSet>";
		SearchResults results = ResponseParser.parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
		// The ResultSet attributes become Integer totals; totalResultsReturned is not checked.
		assertEquals(1200, results.getTotalResultsAvailable().intValue());
		assertEquals(11, results.getFirstResultPosition().intValue());
		List list = results.getResult();
		assertEquals(2, list.size());
		SearchResult first = (SearchResult) list.get(0);
		// The &amp; entity in Title is decoded.
		assertEquals("Garden & tools", first.getTitle());
		assertEquals("http://www.example.com/", first.getUrl());
		// The cache size is kept as the text of its element, not as a number.
		assertEquals("1024", first.getCache().getSize());

		// There is no XML declaration here, and each Result holds bare text.
		String suggestions = "<ResultSet><Result>garden tools</Result><Result>garden seeds</Result></ResultSet>";
		List related = ResponseParser.parse(new ByteArrayInputStream(suggestions.getBytes("UTF-8"))).getResult();
		assertEquals("garden seeds", ((SearchResult) related.get(1)).getTitle());
	}

	@Test
	void anErrorReplyIsRefused()
	{
		// Any Exception type passes, so the test fixes only that an Error root fails.
		assertThrows(Exception.class, new Executable()
		{
			public void execute() throws Throwable
			{
				ResponseParser.parse(new ByteArrayInputStream(
					"<Error><Message>invalid value: appid</Message></Error>".getBytes("UTF-8")));
			}
		});
	}
}
