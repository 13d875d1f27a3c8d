/*
 * Checks the whois package. A PluginLoader built with null arguments and true registers built-in
 * parsers by domain suffix, link sources by name and an info gatherer, and the registrar reply
 * parser reads dates and contacts from a text reply. The logger throws on logError and on SEVERE
 * messages, so any error logged during loading fails the test.
 */
package com.evdevel.util.whois;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import com.evdevel.util.suggestions.SuggestionLogger;

class WhoisPluginTest
{
	private static final SuggestionLogger FAIL_ON_ERROR = new SuggestionLogger()
	{
		public void logInfo(String msg) {}
		public void logWarning(String msg) {}
		public void logMessage(String msg) {}
		public void logError(String msg, Throwable t) { throw new AssertionError(msg); }
		public void log(Level level, String msg, Throwable t) { if (level == Level.SEVERE) throw new AssertionError(msg); }
	};

	@Test
	void builtInPluginsAreRegisteredBySuffixAndName()
	{
		PluginLoader loader = new PluginLoader(null, null, null, FAIL_ON_ERROR, true);
		assertTrue(loader.getPlugin(".com") instanceof DomainWhoisParser);
		assertTrue(loader.getPlugin(".co.uk") instanceof UkWhois);
		assertTrue(loader.getPlugin(".de") instanceof DeWhois);
		assertTrue(loader.getPlugin(".org") instanceof OrgWhois);
		assertTrue(loader.getLinkSource("DMOZ") instanceof DmozDirectory);
		assertTrue(loader.getLinkSource("Yahoo") instanceof YahooDirectory);
		assertTrue(loader.getInfoGatherer() instanceof AlexaRankLookup);
	}

	@Test
	void registrarReplyGivesDatesAndContacts() throws Exception
	{
		DomainWhoisParser parser = new DomainWhoisParser();
		// whoisText is set directly so that parseGoDaddy runs without a lookup; the dates are
		// written as dd-Mon-yy.
		parser.whoisText = "Registrant:\n"
			+ "Created on: 02-Mar-04\n"
			+ "Last Updated on: 15-Jan-09\n"
			+ "Expires on: 02-Mar-12\n"
			+ "Administrative Contact: Smith, John john@example.com\n"
			+ "Technical Contact: Doe, Jane jane@example.com\n";
		parser.parseGoDaddy();

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// The two-digit years 04, 09 and 12 become 2004, 2009 and 2012.
		assertEquals("2004-03-02", day.format(parser.getCreatedDate()));
		assertEquals("2009-01-15", day.format(parser.getUpdatedDate()));
		assertEquals("2012-03-02", day.format(parser.getExpiryDate()));
		Vector contacts = parser.getContacts();
		assertEquals(2, contacts.size());
		String[] first = (String[]) contacts.get(0);
		assertEquals("John", first[0]);
		assertEquals("Smith", first[1]);
		assertEquals("john@example.com", first[2]);
	}
}
