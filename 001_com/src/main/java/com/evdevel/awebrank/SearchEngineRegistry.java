/*
 * Builds a list of ISearchEngine instances when it is constructed, which the lookup methods then
 * search by engine name or sub-engine name. If Updater reports an install directory, the
 * constructor picks awrse_new.jar when it exists and opens, otherwise awrse.jar. It then loads
 * every class entry in that jar through its own URLClassLoader and keeps the ones that implement
 * ISearchEngine. Without an install directory it falls back to a fixed list of class names, loaded
 * through Class.forName. Failures are logged to the Logger passed in and never thrown, so the
 * registry may end up partly or fully empty.
 */
package com.evdevel.awebrank;

import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.util.Updater;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages a registry of ISearchEngine implementations.
 */
public class SearchEngineRegistry 
{
    /**
     * Holds ISearchEngine instances in the order they were loaded; the find methods return the
     * first match in this order.
     */
    private ArrayList engines;
    private Logger log;
    /**
     * Stays null when there is no install directory or the jar URL cannot be built; otherwise
     * loadEngineClass loads every jar class through it.
     */
    private URLClassLoader loader = null;
    private final String jarName = "awrse.jar";
    private final String newJarName = "awrse_new.jar";
    
    /**
     * Constructs a <code>SearchEngineRegistry</code> object.  The registry
     * maintains a list of active search engines.
     */
    public SearchEngineRegistry(Logger log) 
    {
        this.log = log;
        engines = new ArrayList();

        // Get the install directory from the Updater
        String installDir = Updater.getInstallDirectory(this.getClass().getClassLoader());

        // If we don't have an install directory, fail back to Class.forName loading
        if(installDir == null) {
            loadDefaultEngines();
        }
        else {
            // Try and load classes from the new jar file
            File jarFile = new File(installDir, newJarName);

            // Opening the new jar here only tests whether it is readable; on any failure the
            // constructor falls back to the regular jar.
            if(jarFile.exists()) {
                try {
                    JarFile jf = new JarFile(jarFile);
                }
                catch(Exception e) {
                    log.log(Level.SEVERE, "Error opening jar file: " + jarFile, e);
                    jarFile = new File(installDir, jarName);
                }
            }
            else {
                jarFile = new File(installDir, jarName);
            }
            
            log.log(Level.FINE, "Loading classes from: " + jarFile);
            
            URL[] urls = null;

            try {
                urls = new URL[1];
                urls[0] = jarFile.toURL();
                loader = new URLClassLoader(urls);
            }
            catch(MalformedURLException mue) {
                log.log(Level.SEVERE, "Error creating class loader from: " + jarFile.toString(), mue);
                // Leaves the registry empty and the loader null, because no jar classes can be
                // loaded.
                return;
            }

            try {
                JarFile jf = new JarFile(jarFile);

                Enumeration jarEntries = jf.entries();

                while(jarEntries.hasMoreElements()) {
                    String fileName = jarEntries.nextElement().toString();

                    // Turns a jar entry path into a binary class name, e.g. "com/x/Google.class"
                    // becomes "com.x.Google"; directory entries and other resources have no
                    // ".class" and are skipped.
                    int classEnding = fileName.indexOf(".class");

                    if(classEnding != -1) {
                        // Edit the name of the file to a class name and load
                        fileName = fileName.substring(0, classEnding);
                        fileName = fileName.replaceAll("/", ".");
                        loadEngineClass(fileName);
                    }
                }
            }
            catch(IOException ioe) {
                // Engines loaded before the error stay registered.
                log.log(Level.SEVERE, "Error opening jar file: " + jarFile);
            }
        }
    }

    /*** loads search engines ***/

    public void loadDefaultEngines() 
    {
        // Each name is resolved with Class.forName, so these classes must be on the registry's own
        // classpath; a missing one is logged and skipped.
        registerEngine("com.evdevel.awebrank.searchengine.Aardvark");
        registerEngine("com.evdevel.awebrank.searchengine.AlltheWeb");
        registerEngine("com.evdevel.awebrank.searchengine.Altavista");
        registerEngine("com.evdevel.awebrank.searchengine.Ananzi");
        registerEngine("com.evdevel.awebrank.searchengine.AOL");
        registerEngine("com.evdevel.awebrank.searchengine.Askjeeves");
        registerEngine("com.evdevel.awebrank.searchengine.Dmoz");
        registerEngine("com.evdevel.awebrank.searchengine.ExactSeek");
        registerEngine("com.evdevel.awebrank.searchengine.Excite");
        registerEngine("com.evdevel.awebrank.searchengine.Google");
        registerEngine("com.evdevel.awebrank.searchengine.IWon");
        registerEngine("com.evdevel.awebrank.searchengine.Hotbot");
        registerEngine("com.evdevel.awebrank.searchengine.Lycos");
        registerEngine("com.evdevel.awebrank.searchengine.Looksmart");
        registerEngine("com.evdevel.awebrank.searchengine.MSN");
        registerEngine("com.evdevel.awebrank.searchengine.Netscape");
        registerEngine("com.evdevel.awebrank.searchengine.Nomade");
        registerEngine("com.evdevel.awebrank.searchengine.Overture");
        registerEngine("com.evdevel.awebrank.searchengine.Teoma");
        registerEngine("com.evdevel.awebrank.searchengine.Voila");
        registerEngine("com.evdevel.awebrank.searchengine.Yahoo");
    }

    public ArrayList getEngines() 
    {
        // Returns the live internal list, so callers that change it change the registry.
        return(engines);
    }

    public ArrayList getSubEngineNames() 
    {
        // Concatenates every engine's sub-engine list in registry order; duplicates across engines
        // are kept.
        ArrayList names = new ArrayList();

        for(Iterator i = engines.iterator(); i.hasNext(); ) {
            ISearchEngine engine = (ISearchEngine)i.next();
            names.addAll(engine.GetSubSearchEngineList());
        }

        return(names);
    }

    public ISearchEngine findEngineBySubName(String name) 
    {
        // Returns the first engine whose sub-engine list holds the name, ignoring case, or null
        // when none does; a null name throws NullPointerException from compareToIgnoreCase.
        ISearchEngine found = null;

        for(Iterator i = engines.iterator(); i.hasNext(); ) {

            found = (ISearchEngine)i.next();

            for(Iterator j = found.GetSubSearchEngineList().iterator(); j.hasNext(); ) {
                if(name.compareToIgnoreCase((String)j.next()) == 0)
                    return(found);
            }

            // Resetting here makes the final return null when the loop ends without a match.
            found = null;
        }

        return(found);
    }

    public ISearchEngine findEngineByName(String name) 
    {
        // Same first-match, case-insensitive search as findEngineBySubName, but against each
        // engine's GetName value.
        ISearchEngine found = null;

        for(Iterator i = engines.iterator(); i.hasNext(); ) {

            found = (ISearchEngine)i.next();

            if(name.compareToIgnoreCase(found.GetName()) == 0) {
                return(found);
            }

            found = null;
        }

        return(found);
    }

    public boolean hasSubEngine(String name) 
    {
        // Rebuilds the full sub-engine name list on every call before scanning it.
        for(Iterator i = getSubEngineNames().iterator(); i.hasNext(); ) {
            if(((String)i.next()).compareToIgnoreCase(name) == 0)
                return(true);
        }

        return(false);
    }

    public URLClassLoader getEngineClassLoader() {
        return loader;
    }

    private void registerEngine(String engineClass) 
    {
        try {
            // Needs a public no-argument constructor; the three logged exceptions skip the engine
            // without stopping the rest.
            ISearchEngine engine = (ISearchEngine)Class.forName(engineClass).newInstance();
            engines.add(engine);
        }
        catch(ClassNotFoundException cnfe) {
            log.log(Level.SEVERE,
                    "Could not find class " + engineClass,
                    cnfe);
        }
        catch(IllegalAccessException iae) {
            log.log(Level.SEVERE, "Illegal access for " + engineClass, iae);
        }
        catch(InstantiationException ie) {
            log.log(Level.SEVERE,
                    "Instantiation error for " + engineClass, ie);
        }
    }

    private void loadEngineClass(String name) 
    {
        try {
            // Relies on the loader the constructor created; every class in the jar passes through
            // here, including helpers that are not engines.
            Class clazz = loader.loadClass(name);

            // If the class isn't a ISearchEngine implementation, move on to the next one.
            if(!ISearchEngine.class.isAssignableFrom(clazz)) {
                // Quietly skips support classes, so only ISearchEngine implementations are
                // instantiated.
                return;
            }

            // Abstract implementations reach this line and fail with InstantiationException, which
            // is logged below.
            ISearchEngine engine = (ISearchEngine)clazz.newInstance();

            if(engine != null) {
                engines.add(engine);
            }

            log.log(Level.FINE, "Loaded class: " + name);
        }
        catch(ClassNotFoundException cnfe) {
            log.log(Level.SEVERE, "Could not find class " + name, cnfe);
        }
        catch(IllegalAccessException iae) {
            log.log(Level.SEVERE, "Illegal access for " + name, iae);
        }
        catch(InstantiationException ie) {
            log.log(Level.SEVERE, "Instantiation error for " + name, ie);
        }
    }
}
