/*
 * Collects the parts of an HTML head section and renders them as a string or onto a PrintWriter: a
 * title fixed at construction, link elements, meta tags and one style block. The add methods only
 * append. The link and meta lists are created on first use, and the style on the first
 * addStyleCode call. A null field therefore means nothing was added, and rendering skips it. Each
 * list is rendered in insertion order.
 */
package com.evdevel.htmlgenerator;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.ListIterator;

class HtmlHead
{
   private String title;
   private LinkedList links;
   private HtmlStyle style;
   private LinkedList metaTags;
   
   public void addStylesheet(String pHref)
   {
      addStylesheet(pHref, null);
   }
   
   /**
    * Builds a link with rel stylesheet and type text/css; pMedia is null when called from the
    * one-argument overload.
    */
   public void addStylesheet(String pHref, String pMedia)
   {
      addLink(new HtmlLink(null, "stylesheet", pHref, pMedia, "text/css", null));
   }
   
   public HtmlStyle getStyle()
   {
      return style;
   }
   
   public void addStyleCode(String pSelector, String pCode)
   {
      if (style == null)
      {
         style = new HtmlStyle();
      }
      style.AddHtmlCode(pSelector, pCode);
   }
   
   public void addLink(HtmlLink pLink)
   {
      if (links == null)
      {
         links = new LinkedList();
      }
      links.add(pLink);
   }
   
   /**
    * Appends a meta Tag with http-equiv and content attributes. Nothing is deduplicated, so
    * repeating a name yields two tags.
    */
   public void addMetaHttpEquiv(String attrName, String attrContent)
   {
      Attributes attrs = new Attributes();
      attrs.add(new HtmlAttribute("http-equiv", attrName));
      attrs.add(new HtmlAttribute("content", attrContent));
      
      Tag t = new Tag("meta", attrs, false);
      if (metaTags == null)
      {
         metaTags = new LinkedList();
      }
      metaTags.add(t);
   }
   
   /**
    * Same as addMetaHttpEquiv, but uses a name attribute instead of http-equiv.
    */
   public void addMetaName(String pName, String pContent)
   {
      Attributes attrs = new Attributes();
      attrs.add(new HtmlAttribute("name", pName));
      attrs.add(new HtmlAttribute("content", pContent));
      
      Tag t = new Tag("meta", attrs, false);
      if (metaTags == null)
      {
         metaTags = new LinkedList();
      }
      metaTags.add(t);
   }
   
   /**
    * Places meta tags before links and then the style, relying on each element's toString. A null
    * title is printed as the text null.
    */
   public String toString()
   {
      StringBuffer linksCode = new StringBuffer("");
      if (links != null)
      {
         ListIterator iterator = links.listIterator();
         while (iterator.hasNext())
         {
            linksCode.append(iterator.next());
         }
      }
      
      StringBuffer metasCode = new StringBuffer("");
      if (metaTags != null)
      {
         ListIterator iterator = metaTags.listIterator();
         while (iterator.hasNext())
         {
            metasCode.append(iterator.next());
         }
      }
      
      return "<head>\n  <title>" + title + "</title>\n" 
         + metasCode.toString() 
         + linksCode.toString() 
         + ((style != null) ? style.toString() : "")
         + "</head>";
   }
   
   public void writeTo(PrintWriter pFile, boolean isForBrowse)
   {
      // Writes links before meta tags, the reverse of toString, and passes isForBrowse on to every
      // element and to the style.
      pFile.println("<head>\n  <title>" + title + "</title>");
      if (links != null)
      {
         ListIterator iterator = links.listIterator();
         while (iterator.hasNext())
         {
            ((HtmlLink)iterator.next()).toFile(pFile, isForBrowse);
         }
      }
      if (metaTags != null)
      {
         ListIterator iterator = metaTags.listIterator();
         while (iterator.hasNext())
         {
            ((Tag)iterator.next()).toFile(pFile, isForBrowse);
         }
      }
      if (style != null)
      {
         style.toFile(pFile, isForBrowse);
      }
      pFile.println("</head>");
   }
   
   public HtmlHead(String pTitle)
   {
      title = pTitle;
   }
}
