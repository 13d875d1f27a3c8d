/*
 * Checks how EmailMessage parses a retrieved message given as an array of lines. Headers run up to
 * the first blank line and the body follows it. A folded header line joins the one above, angle
 * brackets are dropped from the Message-ID, the index stands in for a missing ID, and the time of
 * day comes from the date header.
 */
package com.evdevel.emailclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class EmailMessageTest {

	@Test
	void retrievedMessageIsSplitIntoHeadersAndBodyWithFoldedHeadersJoined() {
		String[] raw = {
			"From: Ann <ann@example.org>",
			"To: bob@example.org",
			"Subject: Weekly",
			"  rank report",
			"CC: carl@example.org",
			"Message-ID: <abc.123@example.org>",
			"",
			"first line",
			"",
			"Subject: not a header",
		};
		EmailMessage message = new EmailMessage(raw);

		assertEquals("Ann <ann@example.org>", message.getFrom());
		assertEquals("bob@example.org", message.getTo());
		assertEquals("Weekly rank report", message.getSubject());
		assertEquals("carl@example.org", message.getCc());
		assertEquals("abc.123@example.org", message.getId());
		// Five headers, not six, because the folded line belongs to Subject.
		assertEquals(5, message.getHeaders().length);
		assertArrayEquals(new String[] { "first line", "", "Subject: not a header" }, message.getBody(null));
	}

	@Test
	void messageWithoutIdIsKnownByItsIndex() {
		EmailMessage message = new EmailMessage(new String[] { "Subject: hi", "", "body" });
		message.setIndex(7);
		assertEquals("7", message.getId());
		// the computed size counts each line with its line break and the blank separator line
		assertEquals(("Subject: hi".length() + 2) + 2 + ("body".length() + 2), message.getSize());
	}

	@Test
	void dateAtNoonKeepsItsTimeOfDay() {
		TimeZone zone = TimeZone.getDefault();
		// With UTC as the default zone, the +0000 date keeps its 12:30:05 time of day; the finally
		// block restores the previous zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			EmailMessage message = new EmailMessage();
			message.setDateString("Tue, 15 Jun 2010 12:30:05 +0000");
			// 12*3600 + 30*60 + 5 = 45005 seconds since midnight.
			assertEquals(12 * 3600 + 30 * 60 + 5, message.getTimeSeconds());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
