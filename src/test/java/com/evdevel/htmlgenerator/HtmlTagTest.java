/*
 * Renders Tag trees to a string through toFile, once for a browser and once for an e-mail. The
 * tests check which children are kept in each form, which of a tag's two HTML codes is written,
 * how empty tags close, and that added text is escaped while HTML code is written unchanged.
 */
package com.evdevel.htmlgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * How a report's tags are written for the browser and for an e-mail.
 */
class HtmlTagTest {

	/**
	 * A PrintWriter around a StringWriter lets the output be read back as a string; flush pushes
	 * out anything the PrintWriter still buffers.
	 */
	private static String render(Tag tag, boolean forEmail) {
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		tag.toFile(pw, forEmail);
		pw.flush();
		return out.toString();
	}

	@Test
	void browserOutputSkipsEmailOnlyTagsAndUsesTheNormalCode() {
		Tag body = Tag.CreateDivTag();
		Tag onlyEmail = Tag.CreateSpanTag();
		onlyEmail.add("mail-only");
		onlyEmail.SetOnlyOnEmail();
		body.add(onlyEmail);
		body.AddHtmlCode("<img src=\"chart.png\">", "<img src=\"cid:chart\">");

		String html = render(body, false);

		assertFalse(html.contains("mail-only"));
		assertTrue(html.contains("<img src=\"chart.png\">"));
		assertFalse(html.contains("cid:chart"));
	}

	@Test
	void emptyTagsCloseThemselvesUnlessTheyHaveNoClosure() {
		// A div with no content is written self-closed as "<div/>"; trim removes surrounding
		// whitespace and line breaks.
		assertEquals("<div/>", render(Tag.CreateDivTag(), false).trim());
		// A br tag built with false as its second argument is written with no closing at all.
		assertEquals("<br>", render(new Tag(Tag.kBRTag, false), false).trim());
	}

	@Test
	void emailOutputKeepsEmailOnlyTagsDropsBrowserOnlyOnesAndUsesTheEmailCode() {
		Tag body = Tag.CreateDivTag();
		Tag onlyEmail = Tag.CreateSpanTag();
		onlyEmail.add("mail-only");
		onlyEmail.SetOnlyOnEmail();
		body.add(onlyEmail);
		Tag notEmail = Tag.CreateSpanTag();
		notEmail.add("browser-only");
		notEmail.SetNotEmail();
		body.add(notEmail);
		body.AddHtmlCode("<img src=\"chart.png\">", "<img src=\"cid:chart\">");

		String html = render(body, true);

		assertTrue(html.contains("mail-only"));
		assertFalse(html.contains("browser-only"));
		assertTrue(html.contains("<img src=\"cid:chart\">"));
		assertFalse(html.contains("chart.png"));
	}

	@Test
	void addedTextIsEscapedButHtmlCodeIsWrittenAsIs() {
		Tag paragraph = Tag.CreateParagraphTag();
		paragraph.add("Rank < 10 & rising");
		// Both codes are the same, so this check holds in either output form.
		paragraph.AddHtmlCode("<b>bold</b>", "<b>bold</b>");

		String html = render(paragraph, false);

		// "<" is written as &lt; and "&" as &amp;.
		assertTrue(html.contains("Rank &lt; 10 &amp; rising"));
		assertTrue(html.contains("<b>bold</b>"));
	}
}
