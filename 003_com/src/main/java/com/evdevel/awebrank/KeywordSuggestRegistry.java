/*
 * Keeps one shared registry of keyword-suggestion providers, each an IKeywordSuggest object that
 * serves one or more source tags. The private constructor fills two maps, either from a fixed list
 * of class names when running in IDE mode or by scanning every .class entry of a jar next to the
 * application and keeping the classes that implement IKeywordSuggest. Lookups then go from a tag
 * to its provider (getSuggest, getUrl, getDisplay, getImage) or from a normalized URL back to a
 * tag (getSourceForHost). getSources returns the tags ordered by display text. Callers reach the
 * registry through getInstance.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.keywordsuggest.IKeywordSuggest;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.UrlNormalizer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.Level;

import javax.swing.ImageIcon;

public class KeywordSuggestRegistry {

	// key = source tag, value = IKeywordSuggest
	private HashMap suggestBySource = new HashMap();
	
	// key = normalized source URL, value = source tag
	private HashMap sourceByHost = new HashMap();
	
	/**
	 * Tags from suggestBySource sorted by display text; built on the first getSources call and
	 * then reused.
	 */
	private ArrayList sortedSources;
	
	/**
	 * Created lazily by getInstance and held for the life of the class.
	 */
	private static KeywordSuggestRegistry instance;
	private static final ResourceBundle resources = AbstractApplication.getResourceBundle();

	/**
	 * Loads provider classes from the chosen jar; stays null in IDE mode or when the jar URL can't
	 * be built, and loadSuggestClass is only reached after it is set.
	 */
	private URLClassLoader loader;
	
	public static KeywordSuggestRegistry getInstance() {
		if (instance == null)
			instance = new KeywordSuggestRegistry();
		return instance;
	}
	
	/**
	 * Provider classes come from the build path in IDE mode and from the jar in any other mode.
	 */
	private KeywordSuggestRegistry() {
		if (AbstractApplication.IsInIDEMode()) {
			registerDefaults();
			return;
		}
		String jarPath = AbstractApplication.getJarDirectory();
		File jarFile = new File(jarPath, "awrse_new.jar");
		if (jarFile.exists()) {
			try {
				// Opening the new jar only tests that it is readable; if opening fails, the older
				// awrse.jar is used instead.
				new JarFile(jarFile);
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, LocalizedStrings.getString(resources, "jar.open.error") + " " + jarFile, e);
				jarFile = new File(jarPath, "awrse.jar");
			}
		}
		else {
			jarFile = new File(jarPath, "awrse.jar");
		}
		AbstractApplication.log(Level.FINE, "Loading classes from: " + jarFile);
		try {
			URL[] urls = new URL[] { FileUtils.toUrl(jarFile) };
			loader = new URLClassLoader(urls);
		}
		catch (MalformedURLException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "loader.create.error") + " " + jarFile.toString(), e);
			// With no loader the maps stay empty, so getSources returns an empty list and every
			// lookup returns null.
			return;
		}
		try {
			JarFile f = new JarFile(jarFile);
			Enumeration entries = f.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().toString();
				// The class name is the entry path up to the first ".class", with slashes turned
				// into dots; for example "a/b/C.class" becomes "a.b.C" and "a/b/C$D.class" becomes
				// "a.b.C$D".
				int index = name.indexOf(".class");
				if (index != -1) {
					String className = name.substring(0, index).replaceAll("/", ".");
					loadSuggestClass(className);
				}
			}
		}
		catch (IOException e) {
			// Classes registered before the read failed stay in the maps.
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "jar.open.error") + " " + jarFile);
		}
	}

	private void loadSuggestClass(String className) {
		try {
			Class clazz = loader.loadClass(className);
			// Classes that don't implement IKeywordSuggest are skipped without being instantiated,
			// so helper classes in the jar are harmless.
			if (!IKeywordSuggest.class.isAssignableFrom(clazz))
				return;
			// Needs an accessible no-argument constructor. Abstract types and interfaces throw
			// InstantiationException, which is ignored below.
			IKeywordSuggest suggest = (IKeywordSuggest) clazz.newInstance();
			// One provider object is stored under every tag it reports. A tag reported by two
			// classes keeps the provider of whichever class is loaded last.
			for (String source : (ArrayList<String>) suggest.GetKeywordSuggestSources()) {
				suggestBySource.put(source, suggest);
				String url = suggest.GetURL(source);
				// The reverse map is keyed by the normalized URL, so two tags whose URLs normalize
				// alike leave only the later tag.
				sourceByHost.put(UrlNormalizer.normalize(url), source);
			}
		}
		catch (ClassNotFoundException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "class.not.found") + " " + className, e);
		}
		catch (IllegalAccessException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "illegal.access") + " " + className, e);
		}
		catch (InstantiationException e) {
		}
	}
	
	/**
	 * Registers eight built-in providers by class name, in this order; later entries overwrite
	 * earlier ones on duplicate tags.
	 */
	public void registerDefaults()
	{
        registerSuggest("com.evdevel.awebrank.keywordsuggest.Wordtracker");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.SevenSearch");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.Google");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.Miva");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.Wordpot");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.AMPKeywords");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.Yahoo");
        registerSuggest("com.evdevel.awebrank.keywordsuggest.MSN");
	}
	
	private void registerSuggest(String className)
	{
		try {
			// Uses Class.forName rather than the jar loader, so these classes must be on the
			// application's own class path.
			IKeywordSuggest suggest = (IKeywordSuggest) Class.forName(className).newInstance();
			for (String source : (ArrayList<String>) suggest.GetKeywordSuggestSources()) {
				suggestBySource.put(source, suggest);

				String url = suggest.GetURL(source);
				sourceByHost.put(UrlNormalizer.normalize(url), source);
			}
		}
		catch (ClassNotFoundException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "class.not.found") + " " + className, e);
		}
		catch (IllegalAccessException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "illegal.access") + " " + className, e);
		}
		catch (InstantiationException e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "instantiation.error") + " " + className, e);
		}
		catch (Exception e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resources, "instantiation.error") + " " + className, e);
		}
	}

	/**
	 * Lookup is exact, so the host must already be in the form UrlNormalizer.normalize produces;
	 * an unknown host yields null.
	 */
	public String getSourceForHost(String host) {
		return (String) sourceByHost.get(host);
	}
	
	public IKeywordSuggest getSuggest(String source) {
		return (IKeywordSuggest) suggestBySource.get(source);
	}

	/**
	 * The list is cached and returned directly, so later registrations don't appear in it and
	 * callers share the same list object.
	 */
	public ArrayList getSources() {
		if (sortedSources == null) {
			sortedSources = new ArrayList(suggestBySource.keySet());
			Collections.sort(sortedSources, new SuggestComparator());
		}
		return sortedSources;
	}

	/**
	 * getSuggest returns null for an unknown tag, so this method and the two below throw
	 * NullPointerException in that case.
	 */
	public String getUrl(String source) {
		return getSuggest(source).GetURL(source);
	}
	
	public String getDisplay(String source) {
		return getSuggest(source).GetDisplay(source);
	}
	
	public ImageIcon getImage(String source) {
		return getSuggest(source).GetImage(source);
	}
	
	class SuggestComparator implements Comparator {
		
		public int compare(Object o1, Object o2) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			
			// Orders by String.compareTo of the display texts, which is case-sensitive, so
			// uppercase initials sort before lowercase ones.
			return getDisplay(s1).compareTo(getDisplay(s2));
		}
		
	}
}
