/*
 * A style tag preset with type="text/css"; content is added like any Tag.
 */
package com.evdevel.htmlgenerator;

public class HtmlStyle extends Tag
{

	public HtmlStyle() {
		super("style", new HtmlAttribute("type", "text/css"));
	}

}
