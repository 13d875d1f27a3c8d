/*
 * Models one HTML element as a LinkedList of children, each a nested Tag, an HTML-escaped String
 * or a raw HtmlCode. It also holds a lowercased name, an Attributes list, an end-tag flag and an
 * email destination. toString renders the tree recursively. toFile streams it to a PrintWriter,
 * skipping tags meant for the other destination, passing forEmail to attributes and HtmlCode,
 * indenting by depth, and stopping when a Savable reports dirty. Static factories build common
 * elements, three of them shared lazily created instances, and a static pretty-format flag governs
 * line breaks and indentation for every tag at once.
 */
package com.evdevel.htmlgenerator;

import com.evdevel.event.Savable;
import com.evdevel.util.TextEscaper;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class Tag extends LinkedList
{
	/**
	 * Created on the first AddCustomStyleAttribute call and kept, so later calls extend the same
	 * style attribute instead of adding another.
	 */
	private HtmlAttribute mCustomStyleAttribute;
	/**
	 * A child holding markup added without escaping. getOutput returns alternateText only for
	 * email output and only when it is set, otherwise text.
	 */
	public static class HtmlCode
	{
		private String text;
        private String alternateText;

		HtmlCode(String text) {
			this.text = text;
		}

        HtmlCode(String text, String alternateText) {
			this.text = text;
            this.alternateText = alternateText;
		}

        public String getOutput(boolean forEmail) {
            if(forEmail == false) {
                return text;
            } else {
                if(alternateText == null) {
                    return text;
                }
                return alternateText;
            }
        }

		/**
		 * toString, and thus Tag.toString, always shows the non-email text.
		 */
		public String toString() {
			return text;
		}
	}

	private Attributes mAttributes;
	private String mTagName;
	private boolean mCloseTag;
	/**
	 * Static, so SetPrettyFormat changes the output of every Tag in the process.
	 */
	private static boolean mPrettyFormat = false;

	/**
	 * Only toFile consults the email destination; toString renders every tag regardless.
	 */
	private static final int kOnlyOnEmail = 1;
	private static final int kNotOnEmail = 2;
	private static final int kAlsoOnEmail = 0;

	private int mEmailDestionation = kAlsoOnEmail;

	/**
	 * Created on first use by their getters, without synchronization. The same object is returned
	 * each time, so changing one changes it wherever it was added.
	 */
	private static Tag mBRTag;
	private static Tag mDivClearTag;
	private static Tag mTopAnchor;

	public static final String kHrefAttributeName = "href";
	public static final String kParagraphTag = "p";
	public static final String kClassAttributeName = "class";
	public static final String kBRTag = "br";
	public static final String kATag = "a";
	public static final String kTableTag = "table";
	public static final String kTableCaptionTag = "caption";
	public static final String kTableHeaderTag = "th";
	public static final String kTableRowTag = "tr";
	public static final String kTableColTag = "td";
	public static final String kImgTag = "img";
	public static final String kSrcAttributeName = "src";
	public static final String kAltAttributeName = "alt";
	public static final String kDivTag = "div";
	public static final String kIDAttribute = "id";
	public static final String kBodyTag = "body";
	public static final String kTitleAttributeName = "title";
	public static final String kStyleAttributeName = "style";
	public static final String kUnorderedListTag = "ul";
	public static final String kListItemTag = "li";
	public static final String kSpanTag = "span";
	public static final String kLinkTag = "link";
	public static final String kTypeAttributeName = "type";
	public static final String kRelAttributeName = "rel";
	public static final String kRevAttributeName = "rev";
	public static final String kScriptTag = "script";
	public static final String kStyleTag = "style";
	public static final String kClearStyle = "clear";


	public void SetOnlyOnEmail() {
		mEmailDestionation = kOnlyOnEmail;
	}

	public void SetNotEmail() {
		mEmailDestionation = kNotOnEmail;
	}

	public String GetTagName() {
		return mTagName;
	}

	/**
	 * Returns Attributes.toString, which is either empty or starts with a space.
	 */
	public String GetAttributes() {
		return mAttributes.toString();
	}

	static Tag CreateBodyTag()
	{
		return new Tag(kBodyTag);
	}

	/**
	 * The style value becomes a class attribute through SetStyle. The caption, header, row,
	 * column, list, div, image, paragraph and table factories likewise put their style argument
	 * into class.
	 */
	public static Tag CreateSpanTag(String style) {
		Tag span = new Tag(kSpanTag);
		if(style != null) {
			span.SetStyle(style);
		}
		return span;
	}
	
	public static Tag CreateSpanTag() {
	  return CreateSpanTag(null);
	}
	
	public static Tag CreateTableCaptionTag() {
	  return CreateTableCaptionTag(null);
	}
	
	public static Tag CreateTableCaptionTag(String style) {
	  Tag tableCaption = new Tag(kTableCaptionTag);
	  if(style != null) {
	    tableCaption.addAttribute(kClassAttributeName, style);
	  }
	  return tableCaption;
	}
	
	public static Tag CreateTableHeaderTag() {
	  return CreateTableHeaderTag(null);
	}
	
	public static Tag CreateTableHeaderTag(String style) {
    Tag headerTag = new Tag(kTableHeaderTag);
    if(style != null) {
      headerTag.addAttribute(kClassAttributeName, style);
    }
    return headerTag;
	}

	public static Tag CreateTableRowTag() {
		return new Tag(kTableRowTag);
	}

	public static Tag CreateTableRowTag(String style) {
    Tag headerTag = new Tag(kTableRowTag);
    if(style != null) {
      headerTag.addAttribute(kClassAttributeName, style);
    }
    return headerTag;
	}

    public static Tag CreateTableColumnTag() {
        return CreateTableColumnTag(null);
    }
	
	public static Tag CreateTableColumnTag(String style) {
    Tag headerTag = new Tag(kTableColTag);
    if(style != null) {
      headerTag.addAttribute(kClassAttributeName, style);
    }
    return headerTag;
	}

    public static Tag CreateUnordererdListTag() {
    	return CreateUnordererdListTag(null);
    }
    
    public static Tag CreateUnordererdListTag(String style) {
    	Tag unorderedList = new Tag(kUnorderedListTag);
	    if (style != null) {
	    	unorderedList.addAttribute(kClassAttributeName, style);
	    }
	    return unorderedList;
    }
    
    public static Tag CreateListItemTag() {
    	return CreateListItemTag(null);
    }
    
    public static Tag CreateListItemTag(String style) {
    	Tag listItem = new Tag(kListItemTag);
	    if (style != null) {
	    	listItem.addAttribute(kClassAttributeName, style);
	    }
	    return listItem;
    }

    public static Tag CreateDivTag() {
      return CreateDivTag(null);
    }

    public static Tag CreateDivTag(String style) {
      Tag div = new Tag(kDivTag);
      if(style != null) {
        div.addAttribute(kClassAttributeName, style);
      }
      return div;
    }

    public static Tag CreateImgTag(String strSrc, boolean setSize)
	{
		 return CreateImgTag(strSrc, null, null, setSize);
	}

	public static Tag CreateImgTag(String strSrc, String strSrcEmail, boolean setSize)
	{
		 return CreateImgTag(strSrc, strSrcEmail, null, setSize);
	}

	/**
	 * src is added when either source is given, with strSrcEmail as its alternate. alt is always
	 * present but empty. setSize adds the shared kWidth16 and kHeight16 objects, so every sized
	 * image holds the same two attribute instances.
	 */
	public static Tag CreateImgTag(String strSrc, String strSrcEmail,
                                   String strStyle, boolean setSize)
	{
		Tag img = new Tag(kImgTag);
        if (strSrc != null || strSrcEmail != null)
        {
            HtmlAttribute srcAttribute = new HtmlAttribute(kSrcAttributeName, strSrc, strSrcEmail);
            img.addAttribute(srcAttribute);
        }
        img.addAttribute(kAltAttributeName, "");

        if(setSize) {
           img.addAttribute(kWidth16);
           img.addAttribute(kHeight16);
        }

                if (strStyle != null)
                {
                        img.addAttribute(kClassAttributeName, strStyle);
                }

        return img;
	}

	public static Tag GetTopAnchor()
	{
		// The single space child keeps the anchor non-empty, so it renders with content and an end
		// tag instead of the self-closing form.
		if (mTopAnchor == null)
		{
		mTopAnchor = new Tag("a", new HtmlAttribute("name", "top"));
		mTopAnchor.add(" ");
		}
		return mTopAnchor;
	}


	public static Tag GetBRTag()
	{
		if (mBRTag == null)
		{
			// With closure false, the empty br renders as <br> with no slash or end tag.
			mBRTag = new Tag(kBRTag, false);
		}
		return mBRTag;
	}

	public static Tag GetDivClearTag()
	{
		if (mDivClearTag == null)
		{
			// As with the top anchor, the space child forces an end tag; the class is kClearStyle.
			mDivClearTag = new Tag(kDivTag);
			mDivClearTag.add(" ");
			mDivClearTag.SetStyle(kClearStyle);
		}

		return mDivClearTag;
	}

	public static Tag CreateParagraphTag(String style)
	{
		Tag p = new Tag(kParagraphTag);

		if (style != null)
		{
			p.addAttribute(kClassAttributeName, style);
		}
		return p;
	}

	public static Tag CreateParagraphTag()
	{
		return CreateParagraphTag(null);
	}



    public static Tag CreateExternalLinkTag(String href, String cssClass, String text) {
        return CreateLinkTag(href, cssClass, text, false);
    }

    public static Tag CreateInternalLinkTag(String href, String cssClass, String text) {
        return CreateLinkTag(href, cssClass, text, true);
    }



	public static Tag CreateTableTag()
	{
		return CreateTableTag(null);
	}

	public void SetStyle(String style)
	{
		// Null is ignored. Repeated calls add further class attributes rather than replacing the
		// first, since Attributes is a plain list.
		if (style == null) return;
                this.addAttribute(kClassAttributeName, style);
	}

	public static Tag CreateTableTag(String style)
	{
		Tag table = new Tag(kTableTag);
		if (style != null)
		{
			table.addAttribute(kClassAttributeName, style);
		}
		return table;
	}

	public static void SetPrettyFormat(boolean mPrettyFormat) {
		Tag.mPrettyFormat = mPrettyFormat;
	}

	public void AddHtmlCode(String value) {
        AddHtmlCode(value, null);
	}
    
    public void AddHtmlCode(String value, String alternateValue) {
        // Null values are dropped. super.add stores the HtmlCode directly, because this class's
        // add would escape its toString text.
        if (value == null) return;
        super.add(new HtmlCode(value, alternateValue));
    }

	/**
	 * Every non-Tag object, an HtmlCode included, is reduced to escaped text, so markup must go
	 * through AddHtmlCode. Null is refused and reported as false.
	 */
	public boolean add(Object obj) {
		if (obj == null) return false;
		boolean toReturn = false;
		if (obj instanceof Tag) {
			toReturn = super.add(obj);
		} else {
			toReturn = super.add(TextEscaper.escapeHTML(obj.toString()));
		}
		return toReturn;
	}

	/**
	 * Each element goes through add, so nulls are skipped and text is escaped. Returns true for
	 * any non-null collection, even an empty one.
	 */
	public boolean addCollection(Collection collection) {
		if (collection == null) return false;
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			add(iter.next());
		}
		return true;
	}

    /**
     * Constructor
     */
	public Tag(String tagName)
	{
            // New tags close by default. tagName is lowercased, so a null name throws
            // NullPointerException.
            mCloseTag = true;
            mTagName = tagName.toLowerCase();
            mAttributes = new Attributes();
	}

    /**
     * Constructor
     */
	public Tag(String tagName, boolean closure)
	{
            this(tagName);
            mCloseTag = closure;
	}

    /**
     * Constructor
     */
	public Tag(String tagName, Attributes attributes)
	{
	    this(tagName);
	    // Holds the caller's Attributes object itself, so later changes to it show up in this tag.
	    mAttributes = attributes;
	}

	public Tag(String tagName, HtmlAttribute attribute)
	{
	    this(tagName);
	    mAttributes = new Attributes();
	    mAttributes.add(attribute);
	}


    /**
     * Constructor
     */
	public Tag(String tagName, Attributes attributes, boolean closure)
	{
            this(tagName, attributes);
            mCloseTag = closure;
	}

    /**
     * Constructor
     */
	public Tag(String tagName, String attributes)
	{
            this(tagName);
            // The string is parsed by Attributes, so malformed input throws
            // IllegalArgumentException from here.
            mAttributes = new Attributes(attributes);
	}

    /**
     * Constructor
     * Creates a new object with attributes found in a string, as in HTML tag.
     * The attributes' format is: attr="value" attr="value".
     * @param tagName the name of the html tag
     */
	public Tag(String tagName, String attributes, boolean closure)
	{
            this(tagName, attributes);
            mCloseTag = closure;

	}

    /**
     * Constructor
     */
	public Tag(String tagName, Attributes attributes, List content)
	{
            // This constructor does not chain to Tag(String), so mCloseTag keeps Java's default
            // false unless the closure variant sets it. LinkedList's own constructor copies
            // content, so those entries bypass add's escaping and null check.
            super(content);
            mTagName = tagName.toLowerCase();
            mAttributes = attributes;
	}


    /**
     * Constructor
     */
	public Tag(String tagName, Attributes attributes, List content, boolean closure)
	{
            this(tagName, attributes, content);
            mCloseTag = closure;
	}

	public boolean getClose() {
            return mCloseTag;
	}

	public void setClose(boolean closure) {
            mCloseTag = closure;
	}

	/**
	 * Two spaces per level, and only when pretty format is on: level 3 gives six spaces, level 0
	 * gives none.
	 */
	public String getIdent(int ident)
	{
		if (!mPrettyFormat || (ident == 0)) return "";
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < ident; i ++) {
			ret.append("  ");
		}
		return ret.toString();
	}

   /**
    * returns a string representing the Tag
    */
   public String toString()
   {
        StringBuffer ret = new StringBuffer();
        // Always level zero here, so toString never indents, and nested tags render through their
        // own toString at level zero too.
        String indent = getIdent(0);
        ret.append(indent);
        ret.append("<" + this.mTagName);
        ret.append(mAttributes.toString());

        // An empty tag is written in one piece: <name attrs/> when it closes, <name attrs> when it
        // does not.
        if (this.size() == 0)
        {
            // Actually, close tag should mean "any closing tag",
            // but for this implementation it's good enough
            if (mCloseTag) {
						  ret.append("/");
						}
            ret.append(">");

						return ret.toString();
        }
        else
        {
          ret.append(">");
          if (mPrettyFormat) ret.append("\n");
        }


	ListIterator it = super.listIterator();

        while (it.hasNext())
        {
          Object o = it.next();
          // Only String children get the pretty-format prefix and line break; Tags and HtmlCode
          // are appended through their own toString.
          if (o instanceof String) {
						if (mPrettyFormat) ret.append(indent + " ");
            ret.append(o.toString());
	    if (mPrettyFormat) ret.append("\n");
	  }
          else {
						ret.append(o.toString());
					}
	}

	if (mCloseTag)
	{
	    ret.append(indent);
            ret.append("</" + this.mTagName + ">");
            if (mPrettyFormat) ret.append("\n");
        }

        return ret.toString();
  }

	public void toFile(PrintWriter pw, boolean forEmail)
	{
		toFile(null, pw, forEmail);
	}

	public void toFile(Savable savable, PrintWriter pw, boolean forEmail)
	{
		int ident = 0;
		toFile(savable, pw, ident, forEmail);
	}
		
	public void toFile(Savable savable, PrintWriter pw, int ident, boolean forEmail)
	{
		// Tags marked only-on-email are skipped in normal output, and tags marked not-on-email are
		// skipped in email output, along with all their children.
		if (forEmail == false &&
			mEmailDestionation == kOnlyOnEmail)
		{
			return;
		}

		if (forEmail == true &&
			mEmailDestionation== kNotOnEmail)
		{
			return;
		}

		// A dirty Savable stops output before the tag opens. The same check between children below
		// can leave an opened tag without its end tag.
		if (savable != null && savable.isDirty()) return;

		String sIndent = getIdent(ident);
        pw.print(sIndent);
    	pw.print("<" + this.mTagName);
        mAttributes.toFile(pw, forEmail);

        if (this.size() == 0)
        {
            // Actually, close tag should mean "any closing tag",
            // but for this implementation it's good enough
            if (mCloseTag) pw.print("/");
            pw.print(">");
            if (mPrettyFormat) pw.println();
            return;
        }
        else
        {
          pw.print(">");
          if (mPrettyFormat) pw.println();
        }


	    ListIterator it = super.listIterator();
			while (it.hasNext())
	    {
		if (savable != null && savable.isDirty()) return;
		Object o = it.next();

		// HtmlCode is written raw in its email or normal form, and Strings were escaped when
		// added. Anything else is cast to Tag and written one level deeper.
		if (o instanceof HtmlCode)
		{
			if (mPrettyFormat)pw.print(sIndent +"  ");
			pw.print(((HtmlCode) o).getOutput(forEmail));
			if (mPrettyFormat) pw.println();
		}
		else if (o instanceof String) 
		{
			if (mPrettyFormat)pw.print(sIndent +"  ");
			pw.print(o.toString());
			if (mPrettyFormat) pw.println();
		}
		else 
		{
			Tag tag = (Tag) o;
			tag.toFile(savable, pw, ident + 1, forEmail);
		}
	}

        // The end tag uses this tag's own indent, matching its opening line.
        if (mCloseTag)
        {
            pw.print(sIndent);
            pw.print("</" + this.mTagName + ">");
            if (mPrettyFormat) pw.println();
        }

    }



    public Attributes getAttributes() {
        return this.mAttributes;
    }

    /**
     * Sets the new values of the tag's attributes
     * @param attributes (class Attributes) - the tag's new attributes
     */
    public void setAttributes(Attributes attributes) {
        this.mAttributes = attributes;
    }

    /**
     * Example: calling with color:red and then margin:0 yields one style attribute whose value is
     * color:red;margin:0.
     */
    public void AddCustomStyleAttribute(String style) {
        if(mCustomStyleAttribute == null) {
            mCustomStyleAttribute = new HtmlAttribute(kStyleAttributeName, style);
            mAttributes.add(mCustomStyleAttribute);
        } else {
            String existingStyle = mCustomStyleAttribute.getValue();
            String newStyle = existingStyle + ";" + style;
            mCustomStyleAttribute.setValue(newStyle);
        }
    }


    public void addAttribute(String name, String value) {
      mAttributes.add(new HtmlAttribute(name, value));
    }

    public void addAttribute(String name) {
      mAttributes.add(new HtmlAttribute(name));
    }
    
    public void addAttribute(HtmlAttribute htmlAttribute) {
      mAttributes.add(htmlAttribute);
    }
    
    /**
     * Attributes are added in the order class, href, onclick. The text goes through add and is
     * therefore HTML-escaped.
     */
    private static Tag CreateLinkTag(String href, String cssClass, String text, boolean internal)
    {
                Tag link = new Tag(kATag);
        if (cssClass != null)
                {
                        link
                        .addAttribute(kClassAttributeName, cssClass);
                }
                if (href != null)
                {
                        link
                        .addAttribute(kHrefAttributeName, href);
                }
                // External links open href with window.open and return false from onclick, so the
                // browser does not also follow the href.
                if (!internal)
                {
                        link
                        .addAttribute("onclick", "window.open('" + escapeJsString(href) + "',''); return false;");
                }
                if (text != null)
                {
                        link.add(text);
                }
                return link;
    }

    /**
     * Escapes href for the single-quoted JavaScript string in onclick. Quotes, &, < and > become
     * hex escapes, a backslash is doubled, and line breaks become \n and \r, e.g. a'b becomes
     * a\x27b. Null returns null.
     */
    private static String escapeJsString(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\x27"); break;
                case '"': sb.append("\\x22"); break;
                case '&': sb.append("\\x26"); break;
                case '<': sb.append("\\x3C"); break;
                case '>': sb.append("\\x3E"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private static final HtmlAttribute kWidth16 = new HtmlAttribute("width", "16");
    private static final HtmlAttribute kHeight16 = new HtmlAttribute("height", "16");
    
    /**
     * Hashes the full rendered markup, so the value changes whenever the name, attributes or
     * children change, and each call renders the whole subtree.
     */
    public int hashCode() {
      return toString().hashCode();
    }
    
}
