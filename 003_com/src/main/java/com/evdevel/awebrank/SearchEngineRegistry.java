/*
 * Builds and holds the one set of search-engine objects the application queries. In IDE mode it
 * loads a fixed list of classes by name from the application class path. Otherwise it scans a jar
 * beside the application and instantiates each class in it that implements ISearchEngine. Each
 * engine is initialised and given the static local-area and preview-tool settings when it is
 * registered, so setLocalSettings has to run before the first getInstance; reset lets a later
 * getInstance rebuild with new settings. Once all engines are registered, buildSubEngineMaps
 * indexes every allowed sub-engine name both by name and by its hash code, which then serves as
 * the numeric sub-engine id for lookups, display names and query URLs.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.searchengine.IGoogleAdwordsPreviewLanguages;
import com.evdevel.awebrank.searchengine.IGoogleAdwordsPreviewTool;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.ISearchEngineBaseName;
import com.evdevel.awebrank.searchengine.ISearchEngineWithLocalSettings;
import com.evdevel.awebrank.searchengine.ITranslationSource;
import com.evdevel.awebrank.searchengine.LocalObject;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewLocation;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * Instances come only from getInstance, and the constructor does all the loading. When getInstance
 * returns, the registry is either fully populated or was left with its sub-engine maps null
 * because the jar could not be used.
 */
public class SearchEngineRegistry
{
    /**
     * Results of getSearchMatchType. A country match ranks above a language match, which ranks
     * above none.
     */
    public static final int MATCH_NONE = 0;
    public static final int MATCH_COUNTRY = 1;
    public static final int MATCH_LANGUAGE = 2;
    /**
     * Maps the main engine name from GetName() to the engine. A second engine with the same name
     * replaces the first in this map, while engines keeps both.
     */
    private HashMap enginesByName;
    /**
     * Every successfully registered engine, in registration order: jar entry order in jar mode, or
     * the order of the calls in registerBuiltInEngines.
     */
    private ArrayList engines;
    /**
     * Only set in jar mode. It stays null in IDE mode, where classes come from the application's
     * own class loader.
     */
    private URLClassLoader loader = null;
    /**
     * Used only to build localized log text for load failures. It is set before any registration
     * so that those failures can be reported.
     */
    private ResourceBundle messages;
    /**
     * Loaded lazily by getResourceBundle and then kept for the life of this registry, so a later
     * locale change only shows in a newly built registry.
     */
    private ResourceBundle searchEngineBundle;
    /**
     * Created lazily by getInstance; reset sets it back to null.
     */
    private static SearchEngineRegistry instance;
    /**
     * Name of the jar chosen by the constructor. It is never assigned in IDE mode.
     */
    private static String jarFileName;
    /**
     * True once setLocalSettings has run, and false again after reset.
     */
    private static boolean configured = false;
    /**
     * Location entries given to each ISearchEngineWithLocalSettings engine at registration. While
     * this is null, such engines get no entries.
     */
    private static ArrayList localObjects;
    /**
     * Preview-tool locations given to preview-capable engines at registration. While this is null,
     * nothing is given.
     */
    private static ArrayList previewConfigs;
    /**
     * Engines that also implement ITranslationSource, appended during registration. The list is
     * static, so reset must clear it before the next registry refills it.
     */
    private static ArrayList translationSources = new ArrayList();

    /**
     * Maps a sub-engine name to the GetName() of the engine that provides it. It is null until
     * buildSubEngineMaps runs.
     */
    private HashMap subEngineNames;
    /**
     * Maps a sub-engine id (the sub name's hashCode) to the sub name. It stays null when the
     * constructor returned before building the maps, and hasSubEngineId treats that as accepting
     * every id.
     */
    private IntHashTable subEngineIds;

    // search engines available in the Free edition
    private final static String[] defaultEngineNames =
    {
        "Google",
        "AOL",
        "Alexa",
        "Hotbot",
        "Altavista.web",
        "Askjeeves",
        "Metacrawler"
    };
    /**
     * Filled from defaultEngineNames the first time a Free-edition check runs, then reused.
     */
    private HashSet allowedEngineNames;

    /**
     * Returns null in server mode without creating anything. Otherwise it builds the registry on
     * the first call and returns that same object until reset.
     */
    public static SearchEngineRegistry getInstance()
    {
        if (AbstractApplication.IsInServerMode()) {
            return null;
        }

        if (instance == null)
        {
            instance = new SearchEngineRegistry();
        }
        return instance;
    }

    /**
     * Order matters here. Both engine collections are created before any registration; IDE mode
     * returns early after the built-in list; in jar mode buildSubEngineMaps runs only after every
     * jar entry has been tried.
     */
    private SearchEngineRegistry()
    {
        enginesByName = new HashMap();
        engines = new ArrayList();

        messages = Application.getResourceBundle();

        // In IDE mode the engine classes are on the normal class path, so no jar is looked up and
        // jarFileName is left unset.
        if (AbstractApplication.IsInIDEMode())
        {
            registerBuiltInEngines();
            return;
        }

        String jarDir = AbstractApplication.getJarDirectory();
        // The newer jar is preferred when it exists. Any failure to open it as a jar falls back to
        // awrse.jar.
        File jarFile = new File(jarDir, "awrse_new.jar");
        if (jarFile.exists()) {
            try {
                // Opening the jar here only tests that it can be read as a jar; the JarFile object
                // is not used afterwards.
                new JarFile(jarFile);
            }
            catch (Exception ex) {
                // fall back to the old jar file
                AbstractApplication.log(Level.INFO, LocalizedStrings.getString(messages, "jar.open.error") + " " + jarFile, ex);
                jarFile = new File(jarDir, "awrse.jar");
            }
        }
        else {
            jarFile = new File(jarDir, "awrse.jar");
        }
        // Records which jar was actually chosen, for getJarFileName.
        jarFileName = jarFile.getName();

        AbstractApplication.log(Level.FINE, "Loading classes from: " + jarFile);

        // Builds a class loader over just the chosen jar. Engine classes and, through
        // getResourceBundle, the search-engine bundle are both resolved through it.
        URL urls[] = new URL[1];
        try
        {
            urls[0] = FileUtils.toUrl(jarFile);
            // A URLClassLoader built this way has the system class loader as its parent.
            loader = new URLClassLoader(urls);
        }
        catch (MalformedURLException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "loader.create.error") + " " + jarFile.toString(), ex);
            // Without a loader nothing is registered, and both sub-engine maps stay null.
            return;
        }

        try {
            JarFile jf = new JarFile(jarFile);
            Enumeration entries = jf.entries();
            while (entries.hasMoreElements()) {
                String entry = entries.nextElement().toString();
                // Each entry whose path contains .class becomes a binary class name. For example,
                // com/x/Foo.class becomes com.x.Foo, and com/x/Foo$1.class becomes com.x.Foo$1.
                // loadEngineFromJar then discards anything that does not implement ISearchEngine.
                int index = entry.indexOf(".class");
                if (index != -1) {
                    loadEngineFromJar(entry.substring(0, index).replaceAll("/", "."));
                }
            }
            // Runs after the loop so that the sub names of every loaded engine are indexed. An
            // IOException opening the jar skips this and leaves the maps null.
            buildSubEngineMaps();
        }
        catch (IOException ex) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "jar.open.error") + " " + jarFile);
        }
    }

    /**
     * Null until a registry has been built in jar mode.
     */
    public static String getJarFileName() {return jarFileName;}

    /**
     * Produces a sample URL for a sub-engine id by asking its engine for the URL of an empty
     * query, with 0 as the second argument. ISearchEngine4 engines use GetQueryURL1 and all others
     * use GetQueryURL. An unknown id gives null, and so does any exception from the engine, which
     * is logged at INFO.
     */
    public static URL getQueryUrl(int subEngineId) {
        if (!SearchEngineRegistry.getInstance().hasSubEngineId(subEngineId))
            return null;

        String subEngineName = SearchEngineRegistry.getInstance().getSubEngineName(subEngineId);
        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(subEngineName);
        Query q = new Query("");
        URL queryUrl = null;
        try {
            if (engine instanceof ISearchEngine4) {

                queryUrl = ((ISearchEngine4)(engine)).GetQueryURL1(q, 0, subEngineName);
            }
            else {
                queryUrl = engine.GetQueryURL(q, 0, subEngineName);
            }
        }
        catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Error retrieving the search engine url for " + subEngineName, ex);
        }

        return queryUrl;
    }

    /**
     * Registers the built-in engine classes by fully qualified name through the application class
     * loader. A class that fails to load or construct is logged and skipped, and the rest still
     * register. The call order sets the order of the engines list.
     */
    public void registerBuiltInEngines(){
        registerEngine("com.evdevel.awebrank.searchengine.Funnel");
        registerEngine("com.evdevel.awebrank.searchengine.Scrubtheweb");
        registerEngine("com.evdevel.awebrank.searchengine.Myway");
        registerEngine("com.evdevel.awebrank.searchengine.In");
        registerEngine("com.evdevel.awebrank.searchengine.Bbc");
        registerEngine("com.evdevel.awebrank.searchengine.Twentifour");
        registerEngine("com.evdevel.awebrank.searchengine.Sonet");
        registerEngine("com.evdevel.awebrank.searchengine.Sesam");
        registerEngine("com.evdevel.awebrank.searchengine.Exalead");
        registerEngine("com.evdevel.awebrank.searchengine.Websearch");
        registerEngine("com.evdevel.awebrank.searchengine.Canada");
        registerEngine("com.evdevel.awebrank.searchengine.Ya");
        registerEngine("com.evdevel.awebrank.searchengine.Webmenu");
        registerEngine("com.evdevel.awebrank.searchengine.Zoznam");
        registerEngine("com.evdevel.awebrank.searchengine.Arcor");
        registerEngine("com.evdevel.awebrank.searchengine.Orange");
        registerEngine("com.evdevel.awebrank.searchengine.Gazeta");
        registerEngine("com.evdevel.awebrank.searchengine.WWW163com");
        registerEngine("com.evdevel.awebrank.searchengine.Ok");
        registerEngine("com.evdevel.awebrank.searchengine.Info");
        registerEngine("com.evdevel.awebrank.searchengine.Comcast");
        registerEngine("com.evdevel.awebrank.searchengine.Answers");
        registerEngine("com.evdevel.awebrank.searchengine.Splatsearch");
        registerEngine("com.evdevel.awebrank.searchengine.Where2go");
        registerEngine("com.evdevel.awebrank.searchengine.Mywebsearch");
        registerEngine("com.evdevel.awebrank.searchengine.Infospace");
        registerEngine("com.evdevel.awebrank.searchengine.Nzpages");
        registerEngine("com.evdevel.awebrank.searchengine.Nzs");
        registerEngine("com.evdevel.awebrank.searchengine.Indexnz");
        registerEngine("com.evdevel.awebrank.searchengine.Nzsearch");
        registerEngine("com.evdevel.awebrank.searchengine.Searchnz");
        registerEngine("com.evdevel.awebrank.searchengine.Netfinder");
        registerEngine("com.evdevel.awebrank.searchengine.Monstercrawler");
        registerEngine("com.evdevel.awebrank.searchengine.Genieknows");
        registerEngine("com.evdevel.awebrank.searchengine.Globalspec");
        registerEngine("com.evdevel.awebrank.searchengine.Ansearch");
        registerEngine("com.evdevel.awebrank.searchengine.Walla");
        registerEngine("com.evdevel.awebrank.searchengine.Geona");
        registerEngine("com.evdevel.awebrank.searchengine.Dir");
        registerEngine("com.evdevel.awebrank.searchengine.Acoon");
        registerEngine("com.evdevel.awebrank.searchengine.Bellnet");
        registerEngine("com.evdevel.awebrank.searchengine.Amfibi");
        registerEngine("com.evdevel.awebrank.searchengine.Fastbot");
        registerEngine("com.evdevel.awebrank.searchengine.Leit");
        registerEngine("com.evdevel.awebrank.searchengine.Abadoor");
        registerEngine("com.evdevel.awebrank.searchengine.Arabul");
        registerEngine("com.evdevel.awebrank.searchengine.Icq");
        registerEngine("com.evdevel.awebrank.searchengine.Atlas");
        registerEngine("com.evdevel.awebrank.searchengine.Araby");
        registerEngine("com.evdevel.awebrank.searchengine.Digg");
        registerEngine("com.evdevel.awebrank.searchengine.Tradepage");
        registerEngine("com.evdevel.awebrank.searchengine.Paisvasco");
        registerEngine("com.evdevel.awebrank.searchengine.Hispavista");
        registerEngine("com.evdevel.awebrank.searchengine.Intute");
        registerEngine("com.evdevel.awebrank.searchengine.Scirus");
        registerEngine("com.evdevel.awebrank.searchengine.Free");
        registerEngine("com.evdevel.awebrank.searchengine.Soso");
        registerEngine("com.evdevel.awebrank.searchengine.Noogle");
        registerEngine("com.evdevel.awebrank.searchengine.Pandia");
        registerEngine("com.evdevel.awebrank.searchengine.Arama");
        registerEngine("com.evdevel.awebrank.searchengine.Adresgezgini");
        registerEngine("com.evdevel.awebrank.searchengine.Cnn");
        registerEngine("com.evdevel.awebrank.searchengine.Turkarama");
        registerEngine("com.evdevel.awebrank.searchengine.Optusnet");
        registerEngine("com.evdevel.awebrank.searchengine.Clubinternet");
        registerEngine("com.evdevel.awebrank.searchengine.Accoona");
        registerEngine("com.evdevel.awebrank.searchengine.Ntlworld");
        registerEngine("com.evdevel.awebrank.searchengine.BabElWeb");
        registerEngine("com.evdevel.awebrank.searchengine.Anoox");
        registerEngine("com.evdevel.awebrank.searchengine.Yelo");
        registerEngine("com.evdevel.awebrank.searchengine.Suchbiene");
        registerEngine("com.evdevel.awebrank.searchengine.Directories");
        registerEngine("com.evdevel.awebrank.searchengine.Stopdog");
        registerEngine("com.evdevel.awebrank.searchengine.Searchsight");
        registerEngine("com.evdevel.awebrank.searchengine.Onseek");
        registerEngine("com.evdevel.awebrank.searchengine.Infotiger");
        registerEngine("com.evdevel.awebrank.searchengine.Hon");
        registerEngine("com.evdevel.awebrank.searchengine.Redzee");
        registerEngine("com.evdevel.awebrank.searchengine.Yell");
        registerEngine("com.evdevel.awebrank.searchengine.Qango");
        registerEngine("com.evdevel.awebrank.searchengine.Izito");
        registerEngine("com.evdevel.awebrank.searchengine.Skynet");
        registerEngine("com.evdevel.awebrank.searchengine.Naver");
        registerEngine("com.evdevel.awebrank.searchengine.Empas");
        registerEngine("com.evdevel.awebrank.searchengine.Daum");
        registerEngine("com.evdevel.awebrank.searchengine.Goop");
        registerEngine("com.evdevel.awebrank.searchengine.Mediaset");
        registerEngine("com.evdevel.awebrank.searchengine.Aonde");

        registerEngine("com.evdevel.awebrank.searchengine.Alice");
        registerEngine("com.evdevel.awebrank.searchengine.Parseek");
        registerEngine("com.evdevel.awebrank.searchengine.Gogo");
        registerEngine("com.evdevel.awebrank.searchengine.Sagool");
        registerEngine("com.evdevel.awebrank.searchengine.Webinfo");
        registerEngine("com.evdevel.awebrank.searchengine.AvantFind");
        registerEngine("com.evdevel.awebrank.searchengine.Meta");
        registerEngine("com.evdevel.awebrank.searchengine.Suomi24");
        registerEngine("com.evdevel.awebrank.searchengine.Timway");
        registerEngine("com.evdevel.awebrank.searchengine.Marsflag");

        registerEngine("com.evdevel.awebrank.searchengine.Jekoo");
        registerEngine("com.evdevel.awebrank.searchengine.Atweb");
        registerEngine("com.evdevel.awebrank.searchengine.Rediff");
        registerEngine("com.evdevel.awebrank.searchengine.Krstarica");
        registerEngine("com.evdevel.awebrank.searchengine.Mynet");
        registerEngine("com.evdevel.awebrank.searchengine.LasEmpresas");
        registerEngine("com.evdevel.awebrank.searchengine.Achei");
        registerEngine("com.evdevel.awebrank.searchengine.MySpace");
        registerEngine("com.evdevel.awebrank.searchengine.Webalta");
        registerEngine("com.evdevel.awebrank.searchengine.Winoo");
        registerEngine("com.evdevel.awebrank.searchengine.Wotbox");
        registerEngine("com.evdevel.awebrank.searchengine.Takitudo");
        registerEngine("com.evdevel.awebrank.searchengine.KellySearch");

        registerEngine("com.evdevel.awebrank.searchengine.Centrum");
        registerEngine("com.evdevel.awebrank.searchengine.Allesklar");
        registerEngine("com.evdevel.awebrank.searchengine.Furl");
        registerEngine("com.evdevel.awebrank.searchengine.Vihtori");
        registerEngine("com.evdevel.awebrank.searchengine.Stumbleupon");
        registerEngine("com.evdevel.awebrank.searchengine.Opendirectory");

        registerEngine("com.evdevel.awebrank.searchengine.Delicious");
        registerEngine("com.evdevel.awebrank.searchengine.Technorati");

        registerEngine("com.evdevel.awebrank.searchengine.Seznam");
        registerEngine("com.evdevel.awebrank.searchengine.Delfi");
        registerEngine("com.evdevel.awebrank.searchengine.WWW");
        registerEngine("com.evdevel.awebrank.searchengine.Neti");
        registerEngine("com.evdevel.awebrank.searchengine.Ayna");
        registerEngine("com.evdevel.awebrank.searchengine.Najdi");
        registerEngine("com.evdevel.awebrank.searchengine.Arabo");
        registerEngine("com.evdevel.awebrank.searchengine.Indexa");
        registerEngine("com.evdevel.awebrank.searchengine.Vindex");

        registerEngine("com.evdevel.awebrank.searchengine.Aardvark");
        registerEngine("com.evdevel.awebrank.searchengine.Abacho");
        registerEngine("com.evdevel.awebrank.searchengine.About");
        registerEngine("com.evdevel.awebrank.searchengine.Actimonde");
        registerEngine("com.evdevel.awebrank.searchengine.Aeiou");
        registerEngine("com.evdevel.awebrank.searchengine.Alexa");
        registerEngine("com.evdevel.awebrank.searchengine.AlltheWeb");
        registerEngine("com.evdevel.awebrank.searchengine.Altavista");
        registerEngine("com.evdevel.awebrank.searchengine.Ananzi");
        registerEngine("com.evdevel.awebrank.searchengine.AOL");
        registerEngine("com.evdevel.awebrank.searchengine.Arianna");
        registerEngine("com.evdevel.awebrank.searchengine.Askjeeves");
        registerEngine("com.evdevel.awebrank.searchengine.Aport");
        registerEngine("com.evdevel.awebrank.searchengine.A9");
        registerEngine("com.evdevel.awebrank.searchengine.Austronaut");
        registerEngine("com.evdevel.awebrank.searchengine.Business");
        registerEngine("com.evdevel.awebrank.searchengine.Clix");
        registerEngine("com.evdevel.awebrank.searchengine.Clusty");
        registerEngine("com.evdevel.awebrank.searchengine.Dmoz");
        registerEngine("com.evdevel.awebrank.searchengine.DinoOnline");
        registerEngine("com.evdevel.awebrank.searchengine.Entireweb");
        registerEngine("com.evdevel.awebrank.searchengine.ExactSeek");
        registerEngine("com.evdevel.awebrank.searchengine.Eniro");
        registerEngine("com.evdevel.awebrank.searchengine.Euroseek");
        registerEngine("com.evdevel.awebrank.searchengine.Excite");
        registerEngine("com.evdevel.awebrank.searchengine.Fireball");
        registerEngine("com.evdevel.awebrank.searchengine.Fresheye");
        registerEngine("com.evdevel.awebrank.searchengine.Freenet");
        registerEngine("com.evdevel.awebrank.searchengine.Froogle");
        registerEngine("com.evdevel.awebrank.searchengine.Gigablast");
        registerEngine("com.evdevel.awebrank.searchengine.Go");
        registerEngine("com.evdevel.awebrank.searchengine.Godado");
        registerEngine("com.evdevel.awebrank.searchengine.Goo");
        registerEngine("com.evdevel.awebrank.searchengine.Google");
        registerEngine("com.evdevel.awebrank.searchengine.IlTrovatore");
        registerEngine("com.evdevel.awebrank.searchengine.Ixquick");
        registerEngine("com.evdevel.awebrank.searchengine.Infoseek");
        registerEngine("com.evdevel.awebrank.searchengine.Interia");
        registerEngine("com.evdevel.awebrank.searchengine.Iol");
        registerEngine("com.evdevel.awebrank.searchengine.IWon");
        registerEngine("com.evdevel.awebrank.searchengine.Jayde");
        registerEngine("com.evdevel.awebrank.searchengine.Jubii");
        registerEngine("com.evdevel.awebrank.searchengine.Kanoodle");
        registerEngine("com.evdevel.awebrank.searchengine.Kataweb");
        registerEngine("com.evdevel.awebrank.searchengine.Hotbot");
        registerEngine("com.evdevel.awebrank.searchengine.Icerocket");
        registerEngine("com.evdevel.awebrank.searchengine.Ilse");
        registerEngine("com.evdevel.awebrank.searchengine.Lycos");
        registerEngine("com.evdevel.awebrank.searchengine.Libero");
        registerEngine("com.evdevel.awebrank.searchengine.Leta");
        registerEngine("com.evdevel.awebrank.searchengine.MailRu");
        registerEngine("com.evdevel.awebrank.searchengine.Mamma");
        registerEngine("com.evdevel.awebrank.searchengine.Metacrawler");
        registerEngine("com.evdevel.awebrank.searchengine.MSN");
        registerEngine("com.evdevel.awebrank.searchengine.Netscape");
        registerEngine("com.evdevel.awebrank.searchengine.Nomade");
        registerEngine("com.evdevel.awebrank.searchengine.Onet");
        registerEngine("com.evdevel.awebrank.searchengine.Ozu");
        registerEngine("com.evdevel.awebrank.searchengine.Rambler");
        registerEngine("com.evdevel.awebrank.searchengine.Sapo");
        registerEngine("com.evdevel.awebrank.searchengine.Searchch");
        registerEngine("com.evdevel.awebrank.searchengine.Search");
        registerEngine("com.evdevel.awebrank.searchengine.Sensis");
        registerEngine("com.evdevel.awebrank.searchengine.Spray");
        registerEngine("com.evdevel.awebrank.searchengine.Teoma");
        registerEngine("com.evdevel.awebrank.searchengine.Terra");
        registerEngine("com.evdevel.awebrank.searchengine.Tiscali");
        registerEngine("com.evdevel.awebrank.searchengine.Toile");
        registerEngine("com.evdevel.awebrank.searchengine.TOnline");
        registerEngine("com.evdevel.awebrank.searchengine.UKDirectory");
        registerEngine("com.evdevel.awebrank.searchengine.UKNetGuide");
        registerEngine("com.evdevel.awebrank.searchengine.Virgilio");
        registerEngine("com.evdevel.awebrank.searchengine.Voila");
        registerEngine("com.evdevel.awebrank.searchengine.Vinden");
        registerEngine("com.evdevel.awebrank.searchengine.Wanadoo");
        registerEngine("com.evdevel.awebrank.searchengine.Web");
        registerEngine("com.evdevel.awebrank.searchengine.Whatuseek");
        registerEngine("com.evdevel.awebrank.searchengine.Wp");
        registerEngine("com.evdevel.awebrank.searchengine.Yahoo");
        registerEngine("com.evdevel.awebrank.searchengine.Yandex");
        registerEngine("com.evdevel.awebrank.searchengine.Kvasir");
        registerEngine("com.evdevel.awebrank.searchengine.Startsiden");
        registerEngine("com.evdevel.awebrank.searchengine.Szukacz");
        registerEngine("com.evdevel.awebrank.searchengine.Gooru");
        registerEngine("com.evdevel.awebrank.searchengine.Netsprint");
        registerEngine("com.evdevel.awebrank.searchengine.Zvoon");
        registerEngine("com.evdevel.awebrank.searchengine.Bluewin");
        registerEngine("com.evdevel.awebrank.searchengine.Zoeken");
        registerEngine("com.evdevel.awebrank.searchengine.Baidu");
        registerEngine("com.evdevel.awebrank.searchengine.Mweb");
        registerEngine("com.evdevel.awebrank.searchengine.WebWombat");
        registerEngine("com.evdevel.awebrank.searchengine.Sohu");
        registerEngine("com.evdevel.awebrank.searchengine.Sina");
        registerEngine("com.evdevel.awebrank.searchengine.Tessame");
        registerEngine("com.evdevel.awebrank.searchengine.GoogleProducts");
        registerEngine("com.evdevel.awebrank.searchengine.Nigma");

        registerEngine("com.evdevel.awebrank.searchengine.Skyrock");
        registerEngine("com.evdevel.awebrank.searchengine.Globo");
        registerEngine("com.evdevel.awebrank.searchengine.Guruji");
        registerEngine("com.evdevel.awebrank.searchengine.Metager2");

        registerEngine("com.evdevel.awebrank.searchengine.YouTube");
        registerEngine("com.evdevel.awebrank.searchengine.Azet");
        registerEngine("com.evdevel.awebrank.searchengine.SunStar");
        registerEngine("com.evdevel.awebrank.searchengine.Tut");
        registerEngine("com.evdevel.awebrank.searchengine.Scroogle");
        registerEngine("com.evdevel.awebrank.searchengine.Shopzilla");
        registerEngine("com.evdevel.awebrank.searchengine.Wikio");
        registerEngine("com.evdevel.awebrank.searchengine.GoGreece");
        registerEngine("com.evdevel.awebrank.searchengine.Softpedia");
        registerEngine("com.evdevel.awebrank.searchengine.Cuil");
        registerEngine("com.evdevel.awebrank.searchengine.Lastminute");
        registerEngine("com.evdevel.awebrank.searchengine.TheFind");
        registerEngine("com.evdevel.awebrank.searchengine.Anzwers");
        registerEngine("com.evdevel.awebrank.searchengine.ChristianDirectory");
        registerEngine("com.evdevel.awebrank.searchengine.Hakia");
        registerEngine("com.evdevel.awebrank.searchengine.Ahijuna");
        registerEngine("com.evdevel.awebrank.searchengine.Sogou");
        registerEngine("com.evdevel.awebrank.searchengine.GouGou");
        registerEngine("com.evdevel.awebrank.searchengine.YellowBook");
        registerEngine("com.evdevel.awebrank.searchengine.Naaptol");

        registerEngine("com.evdevel.awebrank.searchengine.Superpages");
        registerEngine("com.evdevel.awebrank.searchengine.Local");
        registerEngine("com.evdevel.awebrank.searchengine.Citysearch");
        registerEngine("com.evdevel.awebrank.searchengine.Yelp");
        registerEngine("com.evdevel.awebrank.searchengine.Merchantcircle");

        registerEngine("com.evdevel.awebrank.searchengine.Openlist");
        registerEngine("com.evdevel.awebrank.searchengine.YellowBot");
        registerEngine("com.evdevel.awebrank.searchengine.Clarin");
        registerEngine("com.evdevel.awebrank.searchengine.Lo");
        registerEngine("com.evdevel.awebrank.searchengine.Shopwiki");
        registerEngine("com.evdevel.awebrank.searchengine.Gulesider");
        registerEngine("com.evdevel.awebrank.searchengine.Nate");
        registerEngine("com.evdevel.awebrank.searchengine.Peeplo");
        registerEngine("com.evdevel.awebrank.searchengine.Searchles");
        registerEngine("com.evdevel.awebrank.searchengine.Francite");
        registerEngine("com.evdevel.awebrank.searchengine.Cercat");
        registerEngine("com.evdevel.awebrank.searchengine.Witch");
        registerEngine("com.evdevel.awebrank.searchengine.Bizrate");
        registerEngine("com.evdevel.awebrank.searchengine.Folkd");
        registerEngine("com.evdevel.awebrank.searchengine.Siciliano");
        registerEngine("com.evdevel.awebrank.searchengine.JoeAnt");
        registerEngine("com.evdevel.awebrank.searchengine.Congoo");
        registerEngine("com.evdevel.awebrank.searchengine.CometQuery");
        registerEngine("com.evdevel.awebrank.searchengine.ZapMeta");
        registerEngine("com.evdevel.awebrank.searchengine.Guardian");
        registerEngine("com.evdevel.awebrank.searchengine.Rollyo");
        registerEngine("com.evdevel.awebrank.searchengine.Yebol");
        registerEngine("com.evdevel.awebrank.searchengine.QualiGO");
        registerEngine("com.evdevel.awebrank.searchengine.Jyxo");
        registerEngine("com.evdevel.awebrank.searchengine.SevenSearch");
        registerEngine("com.evdevel.awebrank.searchengine.Kazzoom");

        registerEngine("com.evdevel.awebrank.searchengine.Websquash");
        registerEngine("com.evdevel.awebrank.searchengine.Uol");
        registerEngine("com.evdevel.awebrank.searchengine.MetaBot");
        registerEngine("com.evdevel.awebrank.searchengine.Biglobe");
        registerEngine("com.evdevel.awebrank.searchengine.Cipinet");
        registerEngine("com.evdevel.awebrank.searchengine.Masterseek");
        registerEngine("com.evdevel.awebrank.searchengine.SearchEurope");
        registerEngine("com.evdevel.awebrank.searchengine.ZeroTwo");
        registerEngine("com.evdevel.awebrank.searchengine.BestOfTheWeb");
        registerEngine("com.evdevel.awebrank.searchengine.OneRiot");

        registerEngine("com.evdevel.awebrank.searchengine.Kazazz");
        registerEngine("com.evdevel.awebrank.searchengine.SearchORama");
        registerEngine("com.evdevel.awebrank.searchengine.BaziBaza");
        registerEngine("com.evdevel.awebrank.searchengine.Netsearch");
        registerEngine("com.evdevel.awebrank.searchengine.LaTecla");
        registerEngine("com.evdevel.awebrank.searchengine.LookClick");
        registerEngine("com.evdevel.awebrank.searchengine.SonicRun");
        registerEngine("com.evdevel.awebrank.searchengine.Amidalla");
        registerEngine("com.evdevel.awebrank.searchengine.AxxaSearch");
        registerEngine("com.evdevel.awebrank.searchengine.Daleboo");
        registerEngine("com.evdevel.awebrank.searchengine.Xmarks");
        registerEngine("com.evdevel.awebrank.searchengine.Alleba");
        registerEngine("com.evdevel.awebrank.searchengine.Growyn");
        registerEngine("com.evdevel.awebrank.searchengine.Paran");

        registerEngine("com.evdevel.awebrank.searchengine.Webcrawler");
        registerEngine("com.evdevel.awebrank.searchengine.Reddit");
        registerEngine("com.evdevel.awebrank.searchengine.SlideShare");
        registerEngine("com.evdevel.awebrank.searchengine.Boardreader");
        registerEngine("com.evdevel.awebrank.searchengine.Startpagina");
        registerEngine("com.evdevel.awebrank.searchengine.Dogpile");

        registerEngine("com.evdevel.awebrank.searchengine.Alibaba");
        registerEngine("com.evdevel.awebrank.searchengine.InsiderPages");
        registerEngine("com.evdevel.awebrank.searchengine.Sanook");
        registerEngine("com.evdevel.awebrank.searchengine.Sortprice");
        registerEngine("com.evdevel.awebrank.searchengine.DuckDuckGo");
        registerEngine("com.evdevel.awebrank.searchengine.Jafose");
        registerEngine("com.evdevel.awebrank.searchengine.Moofid");

        // needs to be done after all the engines registration
        buildSubEngineMaps();
    }

    /**
     * Returns a live key view of the current map. buildSubEngineMaps replaces the map object, so a
     * view taken earlier keeps showing the old names.
     */
    public Collection getSubEngineNames(){
        return subEngineNames.keySet();
    }

    /**
     * The ids are the hash codes of the allowed sub names, as stored by buildSubEngineMaps.
     */
    public Collection getSubEngineIds(){
        return subEngineIds.keySetInteger();
    }

    /**
     * Two-step lookup: sub name to main engine name, then main name to engine. It returns null for
     * a sub name that was not indexed, including names filtered out in the Free edition.
     */
    public ISearchEngine getEngineBySubName(String subName){
        String mainEngine = (String)subEngineNames.get(subName);
        if (mainEngine != null){
            return (ISearchEngine)enginesByName.get(mainEngine);
        }
        return null;
    }

    /**
     * Resolves the id to its sub name first, then uses the same two maps as getEngineBySubName.
     * Despite its name, the value held in sub is the main engine name.
     */
    public ISearchEngine getEngineById(int id){
        String sub = (String)subEngineNames.get(getSubEngineName(id));
        if (sub != null){
            return (ISearchEngine)enginesByName.get(sub);
        }
        return null;
    }

    /**
     * For engines implementing ISearchEngineBaseName, a stored custom name wins. If the custom
     * name already contains the base name, ignoring case, it is returned as is: base Foo with
     * custom "foo local" gives "foo local". Otherwise the engine builds the shown name from it.
     * Without a custom name, the engine's own GetDisplayName for the sub name is used.
     */
    public String getDisplayName(String subName) {
        if (subName == null) {return null;}

        ISearchEngine engine = getEngineBySubName(subName);
        if (engine == null)
            return null;

        // Check for custom name
        if (engine instanceof ISearchEngineBaseName) {
            // The settings entry is found by the sub name's hashCode, the same value used as the
            // sub-engine id.
            SearchEngineInfo se = Application.GetSearchEngine(subName.hashCode());
            if (se.GetCustomName() != null) {
                ISearchEngineBaseName engineBaseName = (ISearchEngineBaseName)engine;
                if (se.GetCustomName().toLowerCase().indexOf(engineBaseName.GetBaseName().toLowerCase()) != -1) //by default use full name
                    return se.GetCustomName();
                return engineBaseName.GetCustomName(se.GetCustomName());
            }
        }

        // This lookup goes through the singleton rather than this instance. Both are the same
        // object whenever this registry came from getInstance.
        ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
        return se != null ? se.GetDisplayName(subName) : null;
    }

    /**
     * When getSubEngineName yields null, getDisplayName returns null.
     */
    public String getDisplayNameById(int id){
        return getDisplayName(SearchEngineRegistry.getInstance().getSubEngineName(id));
    }

    /**
     * Country support is checked first. An engine that accepts the given value both as a country
     * and as a language therefore gives MATCH_COUNTRY. The same string is passed to both checks.
     */
    public int getSearchMatchType(ISearchEngine engine, String country){
        if (engine.GetSearchInCountry(country) || engine.GetSearchInLanguage(country))
        {
            if (engine.GetSearchInCountry(country)){
                return SearchEngineRegistry.MATCH_COUNTRY;
            }
            return SearchEngineRegistry.MATCH_LANGUAGE;
        }
        return SearchEngineRegistry.MATCH_NONE;
    }

    /**
     * Keyed by main engine name from GetName(), not by sub name, so engines whose sub names were
     * filtered out in the Free edition are still found here.
     */
    public ISearchEngine getEngineByName(String name){
        return (ISearchEngine)enginesByName.get(name);
    }

    /**
     * Only sub names that passed isSubEngineAllowed are present.
     */
    public boolean hasSubEngine(String subName){
        return subEngineNames.containsKey(subName);
    }

    /**
     * Returns the internal list itself, so a caller's changes to it change the registry.
     */
    public ArrayList getEngines(){
        return engines;
    }

    /**
     * Loads the bundle through the class loader of a registered engine, so it is found wherever
     * the engine classes live, in the jar or on the class path. It uses the application locale at
     * the time of the first call.
     */
    public ResourceBundle getResourceBundle(){
        if (searchEngineBundle == null){
             searchEngineBundle = ResourceBundle.getBundle("com.evdevel.awebrank.searchengine.SearchEngine", Application.GetLocale(), getEngineClass().getClassLoader());
        }
        return searchEngineBundle;
    }

    public Class getEngineClass(){
        // Takes the first value in HashMap iteration order, which is unspecified, so any
        // registered engine may be the one chosen. With no engines registered, next() throws
        // NoSuchElementException.
        return ((ISearchEngine)enginesByName.values().iterator().next()).getClass();
    }

    /**
     * Accepts a decimal string id; for example, "-12" is checked as -12. Null, empty or
     * non-numeric input fails parsing and gives false.
     */
    public boolean isValidSubEngine(String subId) {
        try {
            return isValidSubEngineId(Integer.valueOf(subId));
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Returns false for null; any other value is unboxed and passed to hasSubEngineId.
     */
    public boolean isValidSubEngineId(Integer subId) {
        if (subId == null) {return false;}
        return hasSubEngineId(subId);
    }

    /**
     * Before the maps exist, every id is reported as present. Validation therefore accepts all ids
     * when the constructor never built the maps.
     */
    public boolean hasSubEngineId(int id) {
    	if(subEngineIds == null) {
    		return true;
    	}
        return subEngineIds.containsKey(id);
    }

    /**
     * The id is a sub name's hashCode, as stored by buildSubEngineMaps.
     */
    public String getSubEngineName(int id) {
        return (String)subEngineIds.get(id);
    }

    /**
     * Rebuilds both maps from scratch from every registered engine's GetSubSearchEngineList,
     * skipping names not allowed in the Free edition. A sub name offered by two engines maps to
     * whichever engine HashMap iteration reaches last.
     */
    private void buildSubEngineMaps(){
        subEngineNames = new HashMap();
        subEngineIds = new IntHashTable();
        for(Iterator it = enginesByName.values().iterator(); it.hasNext();){
            ISearchEngine  engine = (ISearchEngine)it.next();
            ArrayList subList = engine.GetSubSearchEngineList();
            for(Iterator subIt = subList.iterator(); subIt.hasNext();){
                String subName = (String)subIt.next();
                if (!isSubEngineAllowed(subName)) {
                    continue;
                }
                // The value is the engine's main name, which is the key into enginesByName.
                subEngineNames.put(subName, engine.GetName());
                // The id is the sub name's String.hashCode, which depends only on the string
                // contents, so the same name gives the same id on every run.
                subEngineIds.put(subName.hashCode(), subName);
            }
        }
    }


    /**
     * Instantiates the class by name through its public no-argument constructor. In order, it
     * calls Init for ISearchEngine4, gives the engine the static local settings and, for
     * IGoogleAdwordsPreviewLanguages, the preview settings, records translation sources, and
     * finally indexes the engine. An exception before indexing leaves the engine out of both
     * engine collections.
     */
    private void registerEngine(String classname)
    {
        try
        {
            Class engineClass = Class.forName(classname);
            ISearchEngine engine = (ISearchEngine) engineClass.newInstance();

            // Init is called before any settings are added, so those additions reach an already
            // initialised engine.
            if (engine instanceof ISearchEngine4) {
                ((ISearchEngine4)engine).Init();
            }

            // Each LocalObject is applied in list order, with its name, latitude, longitude and
            // both spans. When setLocalSettings has not run, nothing is applied.
            if (engine instanceof ISearchEngineWithLocalSettings) {
            ISearchEngineWithLocalSettings localEngine = (ISearchEngineWithLocalSettings) engine;
                //Add search engine local configurations to engines
                if(localObjects != null) {
                    for (int i = 0; i < localObjects.size(); i++) {
                        LocalObject o = (LocalObject) localObjects.get(i);
                    	localEngine.AddSearchEngineLocale(o.GetName(), o.GetLatitude(),
                    		o.GetLongitude(), o.GetLatitudeSpan(), o.GetLongitudeSpan());
                    }
                }
            }

            // Only the seven-argument preview configuration for IGoogleAdwordsPreviewLanguages is
            // applied on this path. IGoogleAdwordsPreviewTool engines are not configured here,
            // unlike in loadEngineFromJar.
            if (engine instanceof IGoogleAdwordsPreviewLanguages && previewConfigs != null) {
                IGoogleAdwordsPreviewLanguages languagesEngine = (IGoogleAdwordsPreviewLanguages) engine;
                for (int i = 0; i < previewConfigs.size(); i ++) {
                    AdwordsPreviewLocation previewLocation = (AdwordsPreviewLocation) previewConfigs.get(i);
                    languagesEngine.AddPreviewToolConfiguration
                    (
                        previewLocation.getLanguageName(),
                        previewLocation.getFallbackCountryName(),
                        previewLocation.getCountryCode(),
                        previewLocation.getFallbackRegionName(),
                        previewLocation.getRegionCode(),
                        previewLocation.getFallbackLanguageName(),
                        previewLocation.getLanguageCode()
                    );
                }
            }

            // Added to the shared static list before the engine is indexed.
            if (engine instanceof ITranslationSource) {
                translationSources.add((ITranslationSource)engine);
            }

            // Indexed by GetName(). A duplicate name replaces the map entry, while the list keeps
            // both engines.
            enginesByName.put(engine.GetName(), engine);
            engines.add(engine);
        }
        catch (ClassNotFoundException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found")+ " " + classname, ex);
        }
        catch (IllegalAccessException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access")+ " " + classname, ex);
        }
        catch (InstantiationException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + classname, ex);
        }
        catch (Exception ex) {
            AbstractApplication.log(Level.SEVERE,  LocalizedStrings.getString(messages, "instantiation.error") + " " + classname, ex);
        }
    }

    /**
     * Jar-path counterpart of registerEngine. The class is loaded through the jar's loader and is
     * skipped without logging unless it is assignable to ISearchEngine, so other classes in the
     * jar are ignored. Only the three reflection exceptions are caught here; any other exception
     * propagates to the constructor, which catches only IOException around the jar loop.
     */
    private void loadEngineFromJar(String className){
         try
        {
            Class engineClass = loader.loadClass(className);
            // An interface or abstract class that extends ISearchEngine passes this check but then
            // fails at newInstance with InstantiationException, which is logged below.
            if (!ISearchEngine.class.isAssignableFrom(engineClass)) {
                return; // this is a different class
            }

            ISearchEngine engine = (ISearchEngine) engineClass.newInstance();

            if (engine != null) {
                if (engine instanceof ISearchEngine4) {
                    ((ISearchEngine4)engine).Init();
                }
                if (engine instanceof ISearchEngineWithLocalSettings) {
                    ISearchEngineWithLocalSettings engineWithLocalSettings = (ISearchEngineWithLocalSettings) engine;
                    if(localObjects != null) {
                        for (int i = 0; i < localObjects.size(); i++) {
                            LocalObject o = (LocalObject) localObjects.get(i);
                            engineWithLocalSettings.AddSearchEngineLocale(o.GetName(), o.GetLatitude(),
                            o.GetLongitude(), o.GetLatitudeSpan(), o.GetLongitudeSpan());
                        }
                    }
                }

                // IGoogleAdwordsPreviewLanguages takes precedence: an engine implementing both
                // preview interfaces gets only the seven-argument configuration.
                if (engine instanceof IGoogleAdwordsPreviewLanguages) {
                    if (previewConfigs != null) {
                        IGoogleAdwordsPreviewLanguages languagesEngine = (IGoogleAdwordsPreviewLanguages) engine;
                        for (int i = 0; i < previewConfigs.size(); i ++) {
                            AdwordsPreviewLocation previewLocation = (AdwordsPreviewLocation) previewConfigs.get(i);
                            languagesEngine.AddPreviewToolConfiguration
                            (
                                previewLocation.getLanguageName(),
                                previewLocation.getFallbackCountryName(),
                                previewLocation.getCountryCode(),
                                previewLocation.getFallbackRegionName(),
                                previewLocation.getRegionCode(),
                                previewLocation.getFallbackLanguageName(),
                                previewLocation.getLanguageCode()
                            );
                        }
                    }
                }

                else if (engine instanceof IGoogleAdwordsPreviewTool) {
                    if (previewConfigs != null) {
                        IGoogleAdwordsPreviewTool toolEngine = (IGoogleAdwordsPreviewTool)engine;
                         for (int i = 0; i < previewConfigs.size(); i ++) {
                            AdwordsPreviewLocation previewLocation = (AdwordsPreviewLocation) previewConfigs.get(i);
                            // The tool form takes six values: null in second place, and the region
                            // display name where the other form has the fallback region name.
                            toolEngine.AddPreviewToolConfiguration
                            (
                                previewLocation.getLanguageName(),
                                null,
                                previewLocation.getCountryCode(),
                                previewLocation.getRegionDisplayName(),
                                previewLocation.getRegionCode(),
                                previewLocation.getFallbackLanguageName()
                            );
                        }
                    }
                }

                // Recorded only for engines that were instantiated; the shared list is cleared
                // only by reset.
                if (engine instanceof ITranslationSource) {
                    translationSources.add((ITranslationSource) engine);
                }

                enginesByName.put(engine.GetName(), engine);
                engines.add(engine);
            }

            // Reached only for ISearchEngine classes that were instantiated. Skipped classes
            // return earlier without a log entry.
            AbstractApplication.log(Level.FINE, "Loaded class: " + className);
        }
        catch (ClassNotFoundException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "class.not.found")+ " " + className, ex);
        }
        catch (IllegalAccessException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "illegal.access")+ " " + className, ex);
        }
        catch (InstantiationException ex)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "instantiation.error") + " " + className, ex);
        }
    }

    /**
     * Fixed ranking weights of 1000, 700, 500 and 300 for the four names checked below, and 0 for
     * null or any other name. Names are compared only by hashCode, so any string with an equal
     * hash code gets the same weight.
     */
    public static int getEngineWeight(String subEngineName) {
        if (subEngineName == null) {
            return 0;
        }

        int hCode = subEngineName.hashCode();
        if (hCode == "Google".hashCode()) {
            return 1000;
        }
        if (hCode == "Yahoo".hashCode()) {
            return 700;
        }
        if (hCode == "MSN".hashCode())
        {
            return 500;
        }
        if (hCode == "Live.com".hashCode())
        {
            return 300;
        }
        return 0;
    }

    /**
     * Copies both lists, so the caller's later changes do not reach the registry. A null argument
     * throws from the ArrayList constructor. Engines receive settings only at registration, so
     * these must be set before the registry is built. To apply new settings to a built registry,
     * call reset, then this method, then getInstance, because reset clears the configured flag.
     */
    @SuppressWarnings("unchecked")
    public static void setLocalSettings(ArrayList localSettings, ArrayList previewSettings) {
        localObjects = new ArrayList(localSettings);
        previewConfigs = new ArrayList(previewSettings);
        configured = true;
    }

    /**
     * Drops the singleton so the next getInstance builds a fresh registry, which applies the
     * current settings. localObjects and previewConfigs are kept; the translation sources are
     * those of the next registry.
     */
    public static void reset() {
        instance = null;
        // Cleared because registration only appends to this list, so a rebuilt registry would
        // otherwise list each translation source twice.
        translationSources.clear();
        // Clears the flag even though the settings lists are kept, so isConfigured reports false
        // until setLocalSettings runs again.
        configured = false;
    }

    public static boolean isConfigured() {
        return configured;
    }

    /**
     * Returns the shared static list itself. reset clears this same list, so a reference a caller
     * still holds is emptied too.
     */
    public static ArrayList getTranslationSources() {
        return translationSources;
    }

    /**
     * Outside the Free edition every sub name passes. In the Free edition only exact,
     * case-sensitive matches with defaultEngineNames pass. Engines whose sub names are rejected
     * stay registered; only their sub names are left out of the maps.
     */
    private boolean isSubEngineAllowed(String subName) {
        if (!LicenseManager.isFreeEdition()) {
            return true;
        }

        // Filled lazily and then reused, so later Free-edition checks only do a set lookup.
        if (allowedEngineNames == null) {
            allowedEngineNames = new HashSet();
            for (String s : defaultEngineNames) {
                allowedEngineNames.add(s);
            }
        }
        return allowedEngineNames.contains(subName);
    }
}
