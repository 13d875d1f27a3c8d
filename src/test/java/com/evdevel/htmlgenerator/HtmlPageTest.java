/*
 * Builds an HtmlPage holding a paragraph, an e-mail-only div and a browser-only div, writes it to
 * a file in the temporary folder and reads the text back. The checks cover the title, escaped
 * text, which div is kept, which of the paragraph's two HTML codes is written, and the closing
 * html tag.
 */
package com.evdevel.htmlgenerator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlPageTest {

	@TempDir
	File folder;

	@Test
	void emailReportKeepsEmailPartsEscapesTextAndUsesEmailCode() throws Exception {
		HtmlPage page = new HtmlPage("Rank report");
		Tag paragraph = Tag.CreateParagraphTag();
		paragraph.add("Rank < 10 & rising");
		page.addBodyObject(paragraph);
		Tag onlyEmail = Tag.CreateDivTag();
		onlyEmail.add("mail-only");
		onlyEmail.SetOnlyOnEmail();
		page.addBodyObject(onlyEmail);
		Tag notEmail = Tag.CreateDivTag();
		notEmail.add("browser-only");
		notEmail.SetNotEmail();
		page.addBodyObject(notEmail);
		// The code pair is added after the paragraph is already on the page, yet the output holds
		// it, so the page writes the tag's content at write time.
		paragraph.AddHtmlCode("<img src=\"chart.png\">", "<img src=\"cid:chart\">");

		File file = new File(folder, "report.html");
		// The assertions below expect the e-mail form of the page from this call.
		page.writeToFile(null, file, true, false);
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

		assertTrue(html.contains("<title>Rank report</title>"));
		assertTrue(html.contains("Rank &lt; 10 &amp; rising"));
		assertTrue(html.contains("mail-only"));
		assertFalse(html.contains("browser-only"));
		assertTrue(html.contains("<img src=\"cid:chart\">"));
		assertFalse(html.contains("chart.png"));
		// trim drops trailing whitespace, so the document must end with the closing html tag.
		assertTrue(html.trim().endsWith("</html>"));
	}
}
