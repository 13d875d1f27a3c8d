/*
 * Builds a link tag with no content and no end tag, adding href (with hrefAlt as its alternate),
 * rel, type and title only for non-null arguments. relAlt and rel each add their own rel
 * attribute, relAlt first.
 */
package com.evdevel.htmlgenerator;

/**
 * Represents an HTML link
 */
public class HtmlLink extends Tag
{

    public HtmlLink( String rel,
		     String relAlt,
		     String href, 
		     String hrefAlt,
		     String type,
		     String title )
    {
	// With closure false, an empty Tag renders as <link ...> with no slash.
	super("link", false);
	
	Attributes attributes = new Attributes();
	
	if (href != null)
	{
	    attributes.add(new HtmlAttribute("href", href, hrefAlt));
	}
	
	if (relAlt != null)
	{
	    attributes.add(new HtmlAttribute("rel", relAlt));
	}
	
	if (rel != null)
	{
	    attributes.add(new HtmlAttribute("rel", rel));
	}
	
	if (type != null)
	{
	    attributes.add(new HtmlAttribute("type", type));
	}

	if (title != null)
	{
	    attributes.add(new HtmlAttribute("title", title));
	}
	
	setAttributes(attributes);
    }

}
