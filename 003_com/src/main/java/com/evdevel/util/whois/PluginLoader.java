/*
 * Builds a table of WhoisQuery instances, a table of DirectoryLookup instances and a single
 * RankSource from plugin classes. In autodetect mode it creates a fixed list of built-in classes
 * through Class.forName. Otherwise it opens the jar at path/filename, builds a URLClassLoader for
 * it and tries every top-level class in the jar against all three interfaces. WhoisQuery instances
 * are stored under each suffix they report, DirectoryLookup instances under getName(), and each
 * RankSource found replaces the one before it. Callers read the results through getPlugin,
 * getLinkSource and getInfoGatherer after the constructor returns.
 */
package com.evdevel.util.whois;

import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.suggestions.SuggestionLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * The PluginLoader registers the WhoisQuery, DirectoryLookup and RankSource classes
 * found in a plugin jar, or the built-in ones when auto-detecting.
 */
public class PluginLoader {

  /**
   * Stays null in autodetect mode and when the jar URL cannot be built; the load* methods
   * dereference it, so they are only called from the jar scan after it has been assigned.
   */
  private URLClassLoader loader = null;
  private ResourceBundle  messages;
  private SuggestionLogger logger;
  private RankSource gatherer;
  /**
   * Maps a suffix string to a WhoisQuery instance; one instance can sit under several keys, and a
   * later class that reports the same suffix overwrites the earlier entry.
   */
  private Hashtable plugins;
  /**
   * Keyed by DirectoryLookup.getName(); two sources with the same name keep only the last one
   * registered.
   */
  private Hashtable linkSources;


    /**
     * Creates a new Plugin loader.
     *
     * @param path The path to the directory containing the plugin jar
     * @param filename The name of the plugin jar
     * @param bundle The localized messages
     * @param log The logger to use
     * @param autodetect True to register the built-in classes instead of scanning the jar
     */
  public PluginLoader(String path, String filename, ResourceBundle bundle, SuggestionLogger log, boolean autodetect) {
    plugins = new Hashtable();
    linkSources = new Hashtable();
    messages = bundle;
    logger = log;

    // Returns early, so no jar is read, loader stays null and only the built-in classes are
    // registered.
    if (autodetect) {
      initPlugins();
      return;
    }


    File file = new File(path, filename);


    // Opens the jar only to check that it can be read; a failure is logged and loading goes on
    // with the same path, so the scan below reports its own error if it cannot open the jar
    // either.
    if (file.exists()) {
      try {
        JarFile jar = new JarFile(file);
      }
      catch (Exception x) {
        logger.logError(LocalizedStrings.getString(messages, "jar.open.error") + " " + file, x);
        file = new File(path, filename);
      }
    }
    else {
      file = new File(path, filename);
    }


    logger.log(Level.FINE, "Loading classes from: " + file, null);

    try {
      URL[] urls = new URL[1];
      urls[0] = FileUtils.toUrl(file);
      // The parent is the loader of WhoisQuery, so plugin classes that refer to the interfaces
      // resolve to the same Class objects used in the isAssignableFrom checks.
      loader = new URLClassLoader(urls, WhoisQuery.class.getClassLoader());
    }
    catch (java.net.MalformedURLException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "loader.create.error") + " " + file.toString(), e);
      return;
    }

    try {
      JarFile jar = new JarFile(file);
      Enumeration entries = jar.entries();
      while (entries.hasMoreElements()) {
        Object obj = entries.nextElement();
        String filepath = obj.toString();
        // Keeps only entries containing ".class" and no '$'. For example, "com/x/FooWhois.class"
        // becomes "com.x.FooWhois", while "com/x/Foo$1.class" and "META-INF/MANIFEST.MF" are
        // skipped.
        int indexClass = filepath.indexOf(".class");
        int indexInner = filepath.indexOf("$");
        if (indexClass != -1 && indexInner == -1) {
          String classPath = filepath.substring(0, indexClass).replaceAll("/", ".");
          // Each class goes through all three loaders, so a class implementing more than one
          // interface is registered in each place, and a class that fits none is skipped without a
          // log entry.
          loadPlugin(classPath);
          loadLinkSource(classPath);
          loadGatherer(classPath);
        }
      }
    }
    catch (IOException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "jar.open.error") + " " + file, e);
    }

  }

  public void initPlugins() {
    registerPlugin("com.evdevel.util.whois.DomainWhoisParser");
    registerPlugin("com.evdevel.util.whois.FrWhois");
    registerPlugin("com.evdevel.util.whois.DeWhois");
    registerPlugin("com.evdevel.util.whois.ItWhois");
    registerPlugin("com.evdevel.util.whois.OrgWhois");
    registerPlugin("com.evdevel.util.whois.UkWhois");
    registerPlugin("com.evdevel.util.whois.UsWhois");
    
    registerLinkSource("com.evdevel.util.whois.DmozDirectory");
    registerLinkSource("com.evdevel.util.whois.YahooDirectory");

    // Only one rank source is kept, so if further registerGatherer calls were added, the last one
    // would win.
    registerGatherer("com.evdevel.util.whois.AlexaRankLookup");
  }
  /**
   * Returns the RankSource plugin that was loaded, or null if none was found.
   */
  public RankSource getInfoGatherer() {
    return gatherer;
  }


  private void registerPlugin(String classPath) {

    try {
      System.out.println("CLASS = " + classPath);
      Class clazz = Class.forName(classPath);
      // Classes of the wrong type return silently; only load and instantiation failures are
      // logged.
      if (!WhoisQuery.class.isAssignableFrom(clazz)) return;

      if (clazz.isInterface() || isAbstractClass(clazz)) return;
      // newInstance needs a public no-argument constructor; without one, InstantiationException or
      // IllegalAccessException is logged and the class is skipped.
      WhoisQuery plugin = (WhoisQuery)(clazz.newInstance());
      String[] suffixes = plugin.getSuffixes();
      // A plugin that reports null suffixes is still instantiated but is never stored, so
      // getPlugin cannot reach it.
      if(suffixes != null) {
        for(int i = 0; i < suffixes.length; i++) {
          plugins.put(suffixes[i], plugin);
        }
      }

    }
    catch (java.lang.ClassNotFoundException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found") + " " + classPath, e);
    }
    catch (java.lang.IllegalAccessException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access") + " " + classPath, e);
    }
    catch (java.lang.InstantiationException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classPath, e);
      e.printStackTrace();
    }

  }





  private void registerLinkSource(String classPath) {
    try {
      Class clazz = Class.forName(classPath);
      if (!DirectoryLookup.class.isAssignableFrom(clazz)) return;

      if (clazz.isInterface() || isAbstractClass(clazz)) return;
      DirectoryLookup source = (DirectoryLookup)(clazz.newInstance());
      linkSources.put(source.getName(), source);
    }
    catch (java.lang.ClassNotFoundException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found") + " " + classPath, e);
    }
    catch (java.lang.IllegalAccessException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access") + " " + classPath, e);
    }
    catch (java.lang.InstantiationException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classPath, e);
    }

  }

  private void registerGatherer(String classPath) {
    try {
      Class clazz = Class.forName(classPath);
      if (!RankSource.class.isAssignableFrom(clazz)) return;

      if (clazz.isInterface() || isAbstractClass(clazz)) return;
      // Overwrites any earlier gatherer rather than adding to it.
      gatherer = (RankSource)(clazz.newInstance());
    }
    catch (java.lang.ClassNotFoundException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found") + " " + classPath, e);
    }
    catch (java.lang.IllegalAccessException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access") + " " + classPath, e);
    }
    catch (java.lang.InstantiationException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classPath, e);
    }

  }


  private void loadLinkSource(String classPath) {

    try {
      // The class is resolved through the jar loader, so its parent loader can also supply a class
      // with the same name.
      Class clazz = loader.loadClass(classPath);
      if (!DirectoryLookup.class.isAssignableFrom(clazz)) return;

      if (clazz.isInterface() || isAbstractClass(clazz)) return;
      DirectoryLookup source = (DirectoryLookup)(clazz.newInstance());
      linkSources.put(source.getName(), source);
    }
    catch (java.lang.ClassNotFoundException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found") + " " + classPath, e);
    }
    catch (java.lang.IllegalAccessException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access") + " " + classPath, e);
    }
    catch (java.lang.InstantiationException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classPath, e);
    }

  }

  private void loadGatherer(String classPath) {
    try {
      Class clazz = loader.loadClass(classPath);
      if (!RankSource.class.isAssignableFrom(clazz)) return;

      if (clazz.isInterface() || isAbstractClass(clazz)) return;
      // During the jar scan the entries are visited in the order the jar returns them, so the last
      // RankSource in that order is the one getInfoGatherer returns.
      gatherer = (RankSource)(clazz.newInstance());
    }
    catch (java.lang.ClassNotFoundException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found") + " " + classPath, e);
    }
    catch (java.lang.IllegalAccessException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access") + " " + classPath, e);
    }
    catch (java.lang.InstantiationException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classPath, e);
    }

  }

  private void loadPlugin(String classPath) {

    try {
      Class clazz = loader.loadClass(classPath);
      if (!WhoisQuery.class.isAssignableFrom(clazz)) return;

      if (clazz.isInterface() || isAbstractClass(clazz)) return;
      WhoisQuery plugin = (WhoisQuery)(clazz.newInstance());
      String[] suffixes = plugin.getSuffixes();
      if(suffixes != null) {
        for(int i = 0; i < suffixes.length; i++) {
          plugins.put(suffixes[i], plugin);
        }
      }

    }
    catch (java.lang.ClassNotFoundException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found") + " " + classPath, e);
    }
    catch (java.lang.IllegalAccessException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access") + " " + classPath, e);
    }
    catch (java.lang.InstantiationException e) {
      logger.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classPath, e);
    }

  }

  public WhoisQuery getPlugin(String domain) {
    // This is an exact key match against registered suffixes, so the caller must pass a string
    // such as ".co.uk" exactly as the plugin reported it, not a full host name. It returns null
    // when no plugin matches.
    return (WhoisQuery)plugins.get(domain);
  }

  public DirectoryLookup getLinkSource(String name) {
    // Returns null for an unknown name or when no directory source was registered.
    return (DirectoryLookup) linkSources.get(name);
  }

  public static boolean isAbstractClass(Class clazz) {
    return Modifier.isAbstract(clazz.getModifiers());
  }
}
