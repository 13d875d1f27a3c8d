/*
 * Loads context help articles from an XML file on the classpath into static title and content maps
 * keyed by article id, and returns them as HelpEntry objects bound to a component. setBasePath
 * must be called before the first getContextHelp, which loads the file lazily on that first call;
 * later calls reuse the same maps. The file is picked by the application language, with a fallback
 * to an unsuffixed default file.
 */
package com.evdevel.ui.contexthelp;

import com.evdevel.AbstractApplication;
import com.evdevel.util.XmlUtils;

import java.net.URL;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContextHelpCatalog
{
	// XML help file nodes and attributes
	public static final String articleTag = "article";
	public static final String titleTag = "title";
	public static final String contentTag = "content";
	public static final String idAttribute = "id";

	/**
	 * Prefix joined directly to the file name, so it must carry its own trailing separator; if it
	 * is still null at first lookup, loading throws.
	 */
	private static String basePath;
	/**
	 * Filled together by loadHelp; both being non-null means a load has already been attempted.
	 */
	private static Hashtable<String, String> titles;
	private static Hashtable<String, String> contents;

	private final static String baseName = "contexthelp";
	private final static String extension = ".xml";

	/** Get the context help informations for a component. */
	public static HelpEntry getContextHelp(String id, JComponent component)
	{
		loadHelp();

		// A null id yields a placeholder entry and never reaches the maps.
		if (id == null)
		{
			return new HelpEntry(component, "Empty component", "Empty component content");
		}

		String title = titles.get(id);
		String content = contents.get(id);
		// An unknown id still produces an entry, carrying a null title or content; the log line is
		// written only when the application shows its UI.
		if ((title == null || content == null) && AbstractApplication.ShowUI())
		{
			AbstractApplication.log(Level.INFO, "The specified id [" + id + "] does not exist in the help file");
		}

		return new HelpEntry(component, title, content);
	}

	/** Loads the context help file dictionary */
	private static void loadHelp()
	{
		if (contents != null && titles != null)
		{
			return;
		}

		if (basePath == null)
		{
			throw new RuntimeException("The path of the context help file was not specified");
		}

		// The maps exist before parsing starts, so a failed load leaves them empty rather than
		// null and later calls do not retry.
		titles = new Hashtable<String, String>();
		contents = new Hashtable<String, String>();

		try
		{
			// load the help file
			Document doc = XmlUtils.loadDocument(findHelpUrl());

			int count = XmlUtils.countElements(doc, articleTag);
			for (int i = 0; i < count; i++)
			{
				Element element = XmlUtils.getNthElement(doc, articleTag, i);

				String title = XmlUtils.getElementText(element, titleTag);
				String content = XmlUtils.getElementText(element, contentTag);
				String id = element.getAttribute(idAttribute);

				if (id != null)
				{
					titles.put(id, title);
					contents.put(id, content);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure is only logged; every lookup then finds nothing.
			AbstractApplication.log(Level.INFO, "Could not load context help from XML file", ex);
		}
	}

	/** Find the XML URL for the current language or for the default */
	private static URL findHelpUrl()
	{
		URL url = null;

		String language = AbstractApplication.getLanguage2();
		// Example: base path "help/" and language "fr" try "help/contexthelp_fr.xml" first, then
		// "help/contexthelp.xml" when that is absent.
		url = ClassLoader.getSystemResource(basePath + baseName + "_" + language + extension);

		if (url == null)
		{
			// Only a fallback for a non-English language is logged.
			if (!language.equalsIgnoreCase("en"))
			{
				AbstractApplication.log(Level.INFO, "Context help was not found for language " + language + ". Default will be loaded");
			}

			url = ClassLoader.getSystemResource(basePath + baseName + extension);
		}

		return url;
	}

	/** Set the base dir for the Context Help xml file */
	public static void setBasePath(String basePath)
	{
		ContextHelpCatalog.basePath = basePath;
	}
}
