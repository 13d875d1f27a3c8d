/*
 * Checks LocalizedStrings against an in-memory bundle: format fills the {0} and {1} placeholders
 * from its arguments, getString returns the pattern unformatted, and a missing key or a null
 * bundle yields the key itself.
 */
package com.evdevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class LocalizedStringsTest
{
	private static final ResourceBundle BUNDLE = new ListResourceBundle()
	{
		protected Object[][] getContents()
		{
			return new Object[][] { { "days.ago", "{0} days ago" }, { "no.access", "Can't open {0} with {1}" } };
		}
	};

	@Test
	void messagesAreFormattedAndMissingKeysShowThemselves()
	{
		assertEquals("3 days ago", LocalizedStrings.format(BUNDLE, "days.ago", "3"));
		assertEquals("Can't open a.txt with vi", LocalizedStrings.format(BUNDLE, "no.access", "a.txt", "vi"));
		assertEquals("{0} days ago", LocalizedStrings.getString(BUNDLE, "days.ago"));
		// The bare key comes back even though an argument is given, so nothing is formatted into
		// it.
		assertEquals("missing.key", LocalizedStrings.format(BUNDLE, "missing.key", "x"));
		assertEquals("days.ago", LocalizedStrings.getString(null, "days.ago"));
	}
}
