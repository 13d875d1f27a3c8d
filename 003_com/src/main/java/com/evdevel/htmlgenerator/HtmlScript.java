/*
 * A script tag with a type attribute, whose code is stored as raw HtmlCode so it is never
 * HTML-escaped. The two-argument form supplies separate email output.
 */
package com.evdevel.htmlgenerator;

public class HtmlScript extends Tag
{

	public static final String kJavaScript = "text/javascript";

    public static HtmlScript CreateJavaScript() {
        return new HtmlScript(kJavaScript);
    }

	public HtmlScript(String type) {
		super("script");
		addAttribute("type", type);
	}

	public void AddScriptCode(String scriptCode) {
		AddHtmlCode(scriptCode);
	}

	public void AddScriptCode(String scriptCode, String scriptCodeEmail) {
		AddHtmlCode(scriptCode, scriptCodeEmail);
	}
}
