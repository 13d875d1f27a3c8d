package com.evdevel.util.browsers;

import com.evdevel.AbstractApplication;
import com.evdevel.util.UrlOpener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * This class can contain different browser destination paths, each with a name.
 * It can decide which is the external browser that should be used for opening
 * various links.
 */
public class BrowserRegistry {

    private Browser defaultBrowser;
    private Vector browsers;
    private static BrowserRegistry instance;
    /**
     * The file name includes the application type, so each application type keeps its own browser
     * list.
     */
    private static final String configFileName = "browsers" + AbstractApplication.GetApplicationType() + ".conf";
    private static final String countKey = "BrowserCount";
    private static final String nameKey = "BrowserName";
    private static final String pathKey = "BrowserPath";
    private static final String defaultKey = "BrowserDefault";

    /** 
     * Loads configuration data from the user's folder
     */
    private BrowserRegistry() {
        load();
    }

    public boolean open(String url, boolean isLocal) {
        return openWithOptions(url, isLocal, false);
    }

    /**
     * When no default browser is set, the platform URL opener is used and its result is returned.
     * A chosen browser always reports true, because its launch result is not checked.
     */
    public boolean openWithOptions(String url, boolean isLocal, boolean useCommandLine) {
        
        if (defaultBrowser == null) {
            // if the default browser is not valid, we should use the standard OpenURL
            return UrlOpener.openUrlWithOptions(url, isLocal, useCommandLine);
        }
        defaultBrowser.open(url, useCommandLine);
        return true;
    }

    /**
     * Returns the singleton instance
     * @return - a BrowserRegistry instance 
     */
    public static BrowserRegistry getInstance() {
        // Created lazily and without synchronization, so it should only be used from one thread,
        // such as the Swing event thread.
        if (instance == null) {
            instance = new BrowserRegistry();
        }

        return instance;
    }

    /**
     * Loads the configuration data into the instance
     */
    public void load() {
        // Starts with an empty list, so a missing or unreadable file leaves no browsers and no
        // default. The default browser itself is not reset here.
        browsers = new Vector();

        // parse the file
        String userDirectory = AbstractApplication.getUserDataDirectory();
        File file = new File(userDirectory, configFileName);
        FileInputStream fis = null;

        if (!file.exists()) {
            return; //if file doesn't exist, stop load operation
        }

        try {
            // open stream to read file
            fis = new FileInputStream(file);
            Properties prop = new Properties();
            // load file in object of Properties type
            prop.load(fis);
            // Indexes run from 0 to count-1. An entry without a name or path is skipped. If
            // several entries are marked with "1", the last one becomes the default.
            int count = Integer.parseInt(prop.getProperty(countKey, "0"));

            for (int i = 0; i < count; i++) {
                // get browser parameters
                String name = prop.getProperty(nameKey + i, null);
                if (name == null) {
                    continue;
                }
                String path = prop.getProperty(pathKey + i, null);
                if (path == null) {
                    continue;
                }
                String isDefault = prop.getProperty(defaultKey + i, "0");
                Browser b = new Browser(name, path);
                browsers.add(b);
                if (isDefault.equals("1")) {
                    defaultBrowser = b;
                }
            }
        } catch (Exception ex) {
            // cannot load properties
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ex1) {
                }
            }
        }
    }

    /**
     * Saves into a file the state of the BrowserRegistry object
     */
    public void save() {
        String userDirectory = AbstractApplication.getUserDataDirectory();
        File file = new File(userDirectory, configFileName);
        // The file is rewritten as a whole from the in-memory state. Entries are renumbered from 0
        // each time, so gaps left in an older file disappear.
        file.delete();
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            Properties prop = new Properties();
            prop.put(countKey, Integer.toString(browsers.size()));
                // obtain browser parameters
            for (int i = 0; i < browsers.size(); i++) {
                Browser b = (Browser) browsers.get(i);
                prop.put(nameKey + i, b.getName());
                prop.put(pathKey + i, b.getPath());
                String isDefault = "0";
                // The default is found by object identity, so it must be one of the objects in the
                // list for its flag to be written.
                if (b == defaultBrowser) {
                    isDefault = "1";
                }
                prop.put(defaultKey + i, isDefault);
            }

            prop.store(fos, "Browser configurations");
        } catch (Exception ex) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ex1) {
                }
            }
        }
    }

    /**
     * Returns a vector of browsers 
     * @return - the browsers vector
     */
    public Vector getBrowsers() {
        return browsers;
    }

    public void addBrowser(Browser browser, boolean makeDefault) {
        browsers.add(browser);
        if (makeDefault) {
            defaultBrowser = browser;
        }
        save();
    }

    public void removeBrowser(Browser browser) {
        browsers.remove(browser);
        if (defaultBrowser == browser) {
            defaultBrowser = null;
        }
        save();
    }

    public void setDefaultBrowser(Browser browser) {
        defaultBrowser = browser;
        save();
    }

    public Browser getDefaultBrowser() {
        return defaultBrowser;
    }
}
