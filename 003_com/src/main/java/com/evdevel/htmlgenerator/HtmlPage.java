/*
 * Assembles an HTML 4.01 strict page from an HtmlHead and a body Tag, either as a String or
 * written to a file. Callers fill the head through the delegating add methods and the body through
 * addBodyObject and addBodyCode, then call writeToFile or toString. Both emit a literal <body>
 * wrapper around the body tag's children, so the body tag's own name and attributes are never
 * output. writeToFile consults an optional Savable at several points and stops emitting content
 * once it reports dirty.
 */
package com.evdevel.htmlgenerator;

import com.evdevel.AbstractApplication;
import com.evdevel.event.Savable;
import com.evdevel.util.ReportHtmlHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ListIterator;
import java.util.logging.Level;

public class HtmlPage
{
    private String charset;
    private HtmlHead head;
    private Tag              body;

    public HtmlPage(String contentType)
    {
        this(contentType, "UTF-8");
    }

    public HtmlPage(String contentType, String charset)
    {
    	head = new HtmlHead(contentType);
    	body = Tag.CreateBodyTag();
        this.charset = charset;
        // Every page starts with a Content-Type http-equiv entry naming the charset, text/html;
        // charset=UTF-8 by default.
        putHeadEntry("Content-Type", "text/html; charset=" + this.charset);
    }

    
    public void setHeadProperty(String key, String value)
    {
    	head.addMetaName(key, value);
    }

    
    
    public void addHeadCode(String value)
    {
        head.addStylesheet(value);
    }
    
    public void addHeadMeta(String httpEquiv, String content)
    {
      head.addStylesheet(httpEquiv, content);
    }
        
    public void addHeaderEntry(String key, String value) {
    	if (key != null) {
            head.addStyleCode(key, value);
        }
    }

    public void addHeaderName(String key) {
    	if (key != null) {
            head.addStyleCode(key, null);
        }
	}
    
    public void addCssRule(String cssClass, String rule) {
        // Selector and rule are passed as one key: cssClass warn with rule {color:red} becomes
        // .warn{color:red}.
        this.addHeaderName("."+ cssClass + rule);
	}
    
    public void addHeadLink(HtmlLink link) {
    	head.addLink(link);
    }
    
    public void addBodyObject(Object object)
    {
    	// Tags are kept as nodes. Anything else is reduced to its toString text, which Tag.add
    	// then HTML-escapes, so markup belongs in addBodyCode.
    	if (object instanceof Tag)
    	{
    		body.add(object);
    	}
    	else
    	{
    		body.add(object.toString());
    	}
    }

    
    
    public void addBodyCode(String value)
    {
    	body.AddHtmlCode(value);
    }

    
    
    public void writeToFile(Savable task, File file, boolean forEmail, boolean append)
    {
		// Checked before the file is opened, so a dirty task leaves the file untouched.
		if (task != null && task.isDirty()) return;

	    PrintWriter writer = null;
		try
		{
			// Normal output goes through ReportHtmlHelper with the page charset and append flag.
			// The email branch opens its own FileOutputStream, which replaces the file's contents,
			// so append has no effect there.
			if (forEmail == false)
			{
				writer = ReportHtmlHelper.createWriter(file, charset, append);				
			}
			else
			{
			    // For email, always use UTF-8
			    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
			            new FileOutputStream(file), "UTF-8")));
			}
			
            writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"");
            writer.println("               \"http://www.w3.org/TR/html4/strict.dtd\">");
            writer.println("<html>");
			// Returning here still runs finally, which closes the writer with only the doctype and
			// <html> lines written.
			if (task != null && task.isDirty()) return;

	        head.writeTo(writer, forEmail);
			writer.println();
	        writer.println("<body>");
   			// The Savable is passed down so writeBody and nested Tag.toFile calls can stop between
   			// children; the closing lines below are still written afterwards.
   			writeBody(task, writer, forEmail);
	        writer.println("</body>");
            writer.println("</html>");
		}
		catch (UnsupportedEncodingException ue)
		{
			// Encoding and I/O failures are only logged at INFO; the caller gets no signal that
			// the file is incomplete.
			AbstractApplication.log(Level.INFO, ue.getMessage(), ue);
		}
		catch (IOException ie)
		{
			AbstractApplication.log(Level.INFO, ie.getMessage(), ie);
		}
		finally
		{
			if (writer != null) writer.close();
		}
    }



    /**
     * Builds the same page in memory without dirty checks, using non-email output, so HtmlCode
     * children contribute their primary text.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        // Header comment:
        buff.append(
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"\n");
        buff.append(
            "               \"http://www.w3.org/TR/html4/strict.dtd\">\n");
        buff.append(
            "<html>\n");

        // Head area:
        buff.append(head.toString());
        buff.append("\n");

        // Body area:
        buff.append("<body>\n");
        String bodyContent = buildBody();
        if(bodyContent != null) {
		          buff.append(bodyContent);
		        }
        buff.append("</body>\n");
        buff.append("</html>");

        return buff.toString();
    }

    public String getCharset()
    {
        return this.charset;
    }

    private String buildBody()
    {
        if(body == null) {
					return null;
				}

        StringBuffer buff = new StringBuffer();
	ListIterator it = body.listIterator();
    	while (it.hasNext())
    	{
    		Object o = it.next();
    		buff.append(o.toString());
    	}
    	return buff.toString();
    }

        /**
         * Mirrors Tag.toFile for the body's direct children at indent level zero. Objects that are
         * not a String, Tag or HtmlCode are skipped silently.
         */
        private void writeBody(Savable task, PrintWriter pw, boolean forEmail)
        {
            if (body == null) return;

            ListIterator it = body.listIterator();
            while (it.hasNext())
    	    {
		if (task != null && task.isDirty()) return;
		Object o = it.next();
		if (o instanceof String)
		{
			pw.print(o.toString());
		}
		else if (o instanceof Tag)
		{
		    ((Tag) o).toFile(task, pw, forEmail);
		}
		else if (o instanceof Tag.HtmlCode)
		{
		    pw.print(((Tag.HtmlCode) o).getOutput(forEmail));
		}
    	    }

        }


    private void putHeadEntry(String key, String value)
    {
    	head.addMetaHttpEquiv(key, value);
    }

}
