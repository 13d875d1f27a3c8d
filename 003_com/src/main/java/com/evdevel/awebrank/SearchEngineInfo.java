/*
 * Holds one search engine's query settings as a serializable value: results per page, a random
 * delay range, sleep after a number of searches, sleep after failures, and an importance.
 * GetSearchEngineInfoInstance looks the name up in SearchEngineRegistry and picks one of two
 * preset profiles. Every constructor funnels into the fifteen-argument one, which turns an
 * importance of -1 into the registry's engine weight. The name and display name are resolved
 * lazily from the registry by ID and cached in their fields. A static set of three engine names,
 * built on first use, decides the default flag.
 */
package com.evdevel.awebrank;

import com.evdevel.awebrank.searchengine.ISearchEngine;

import java.io.Serializable;
import java.util.HashSet;

public class SearchEngineInfo implements Serializable {

    /**
     * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
     */
    public static final long serialVersionUID = (long) 1111111;

    private int mID;

    private String mName;

    private String mDisplayName;

    private String mCustomName;

    private int mGlobalResultsPerPage;

    private boolean mPrefered;

    private boolean mOverrideGlobalSleep;

    private int mRandomDelayStart;

    private int mRandomDelayEnd;

    private boolean mSleepSearch;

    private int mSleepSearchMin;

    private int mSleepSearchQueries;

    // sleep when too many fails
    private boolean mSleepFails;

    private int mSleepFailsMin;

    private int mSleepFailsLimit;

    // the importance of search engine
    private int mImportance;
    
    // is the search engine in the default searchengines set?
    private boolean mDefault;

    /**
     * Built on first use by GetDefaultSEs and shared by all instances; it holds plain engine
     * names.
     */
    private static HashSet mDefaultSEs;

    /**
     * The two named engine groups get a slower profile, with the global sleep override on and a
     * random delay of 25–30 instead of 15–20. Every other name, including unknown ones, gets the
     * private constructor's defaults. In both cases the default flag depends only on whether the
     * name is one of the three default names.
     */
    public static SearchEngineInfo GetSearchEngineInfoInstance(String engineName) {
        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(engineName);

        // For an unknown name such as "mozRank", engine is null and the default settings are
        // returned.
        if (engine == null) {
            return new SearchEngineInfo(engineName);
        } else if (engine.GetName().equals("Yahoo Engines") || engine.GetName().equals("Alexa")) {
            return new SearchEngineInfo(engineName.hashCode(), 10, false, true, 25, 30, false, 5, 100, false, 3, 15, -1, IsDefaultSE(engineName), engineName);
        } else {
            return new SearchEngineInfo(engineName);
        }    
    }
    
    /**
     * Default profile: the ID is the name's hashCode, so the name must not be null. It uses 10
     * results per page, not preferred, no sleep override, delay 15–20, sleep-on-search off with
     * values 5 and 100, and sleep-on-fails off with values 3 and 15. Importance is -1, so the
     * registry weight is fetched; the custom name stays null.
     */
    private SearchEngineInfo(String name){
      this(name.hashCode(), 10, false, false, 15, 20, false, 5, 100, false, 3, 15, -1, IsDefaultSE(name), name); 
    }
    
    public SearchEngineInfo(
            int id,
            int globalResultsPerPage,
            boolean prefered,
            boolean overrideGlobalSleep,
            int randomStart,
            int randomEnd,
            boolean sleepOnSearch,
            int sleepOnSearchMin,
            int sleepOnSearchQueries,
            boolean sleepOnFails,
            int sleepOnFailsMin,
            int sleepOnFailsLimit,
            int importance,
            boolean mDefault,
            String name) 
            {    
        this.mID = id;
        this.mName = name;
        this.mGlobalResultsPerPage = globalResultsPerPage;
        this.mPrefered = prefered;
        this.mOverrideGlobalSleep = overrideGlobalSleep;
        this.mRandomDelayStart = randomStart;
        this.mRandomDelayEnd = randomEnd;
        this.mSleepSearch = sleepOnSearch;
        this.mSleepSearchMin = sleepOnSearchMin;
        this.mSleepSearchQueries = sleepOnSearchQueries;
        this.mSleepFails = sleepOnFails;
        this.mSleepFailsMin = sleepOnFailsMin;
        this.mSleepFailsLimit = sleepOnFailsLimit;
        // -1 is the sentinel for using the registry weight of this name; any other value,
        // including 0, is stored as given. mName is assigned above, so the lookup uses the passed
        // name.
        this.mImportance = (importance == -1) ? SearchEngineRegistry.getEngineWeight(mName) : importance;
        this.mDefault = mDefault;
    }
    
    public SearchEngineInfo(
            int id,
            int globalResultsPerPage,
            boolean prefered,
            boolean overrideGlobalSleep,
            int randomStart,
            int randomEnd,
            boolean sleepOnSearch,
            int sleepOnSearchMin,
            int sleepOnSearchQueries,
            boolean sleepOnFails,
            int sleepOnFailsMin,
            int sleepOnFailsLimit,
            int importance,
            boolean mDefault,
            String customName,
            String name) 
            {
        // Delegates first, then adds the custom name, the only field the fifteen-argument form
        // leaves unset.
        this(id, globalResultsPerPage, prefered, overrideGlobalSleep, randomStart, randomEnd, sleepOnSearch, sleepOnSearchMin, sleepOnSearchQueries, sleepOnFails, sleepOnFailsMin, sleepOnFailsLimit, importance, mDefault, name); 
        this.mCustomName = customName;
    }
    

    /**
     * Goes through the getters, so a null name is resolved from the registry before copying; the
     * cached display name is not copied and is looked up again on first use.
     */
    public SearchEngineInfo(SearchEngineInfo copy) 
    {        
        this(copy.GetID(), copy.GetGlobalResultsPerPage(), copy.GetPrefered(), copy.GetOverrideGlobalSleep(), copy.GetRandomDelayStart(), copy.GetRandomDelayEnd(), copy.GetSleepOnSearch(), copy.GetSleepOnSearchMinutes(), copy.GetSleepOnSearchLimit(), copy.GetSleepOnFails(), copy.GetSleepOnFailsMinutes(), copy.GetSleepOnFailsLimit(), copy.GetImportance(), copy.GetDefault(), copy.GetCustomName(), copy.GetName());                  
    }

    public int GetID() {
        return mID;
    }

    /**
     * A null name is filled in from the registry by ID on the first call and then kept.
     */
    public String GetName() {
        if (mName == null) {
            mName = SearchEngineRegistry.getInstance().getSubEngineName(mID);
        }

        return mName;
    }

    public String GetCustomName() {
        return mCustomName;
    }
    
    public void SetCustomName(String mCustomName) {
        this.mCustomName = mCustomName;
    }
    
    public int GetGlobalResultsPerPage() {
        return mGlobalResultsPerPage;
    }

    public void SetGlobalResultsPerPage(int mGlobalResultsPerPage) {
        this.mGlobalResultsPerPage = mGlobalResultsPerPage;
    }

    public boolean GetPrefered() {
        return mPrefered;
    }

    /**
     * Resolved once through the engine found by ID, passing the sub-engine name, and then cached
     * for the object's life.
     */
    public String GetDisplayName() {
        if (mDisplayName == null) {
            ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineById(mID);

            mDisplayName = engine.GetDisplayName(GetName());
        }
        return mDisplayName;
    }

    public void SetPrefered(boolean mPrefered) {
        this.mPrefered = mPrefered;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || !(obj instanceof SearchEngineInfo)) {
            return false;
        }

        final SearchEngineInfo other = (SearchEngineInfo) obj;

        // Compares the ID and the numeric and flag settings but not the name, the custom name or
        // the sleep-on-fails flag, so instances differing only in those are equal.
        return (mID == other.mID)
                && (mGlobalResultsPerPage == other.mGlobalResultsPerPage)
                && (mPrefered == other.mPrefered)
                && (mOverrideGlobalSleep == other.mOverrideGlobalSleep)
                && (mRandomDelayStart == other.mRandomDelayStart)
                && (mRandomDelayEnd == other.mRandomDelayEnd)
                && (mSleepSearch == other.mSleepSearch)
                && (mSleepSearchQueries == other.mSleepSearchQueries)
                && (mSleepSearchMin == other.mSleepSearchMin)
                && (mSleepFailsLimit == other.mSleepFailsLimit)
                && (mSleepFailsMin == other.mSleepFailsMin)
                && (mImportance == other.mImportance)
                && (mDefault == other.mDefault);
    }

    @Override
    public int hashCode() {
        // Each step adds 31 times the running hash to itself, which multiplies it by 32 and adds
        // the term. With ID 0, not preferred and 10 results: 7 → 224 → 7168 → 229386. Only ID,
        // preferred flag and results per page feed it, and equals compares all three; int overflow
        // wraps silently.
        int hash = 7;
        hash += 31 * hash + mID;
        hash += 31 * hash + (mPrefered ? 1 : 0);
        hash += 31 * hash + mGlobalResultsPerPage;
        return hash;
    }

    @Override
    public String toString() {
        // Base-10 ID followed by the name, which may trigger the lazy registry lookup.
        return Integer.toString(mID, 10) + " " + GetName();
    }

    public void SetOverrideGlobalSleep(boolean mOverrideGlobalSleep) {
        this.mOverrideGlobalSleep = mOverrideGlobalSleep;
    }

    public boolean GetOverrideGlobalSleep() {
        return mOverrideGlobalSleep;
    }

    public void SetSleepOnSearch(boolean mSleepSearch) {
        this.mSleepSearch = mSleepSearch;
    }

    public boolean GetSleepOnSearch() {
        return mSleepSearch;
    }

    public void SetSleepOnSearchMinutes(int mSleepSearchMin) {
        this.mSleepSearchMin = mSleepSearchMin;
    }

    public int GetSleepOnSearchMinutes() {
        return mSleepSearchMin;
    }

    public void SetSleepOnSearchLimit(int mSleepSearchQueries) {
        this.mSleepSearchQueries = mSleepSearchQueries;
    }

    public int GetSleepOnSearchLimit() {
        return mSleepSearchQueries;
    }

    public void SetRandomDelayStart(int mRandomDelayStart) {
        this.mRandomDelayStart = mRandomDelayStart;
    }

    public int GetRandomDelayStart() {
        return mRandomDelayStart;
    }

    public void SetRandomDelayEnd(int mRandomDelayEnd) {
        this.mRandomDelayEnd = mRandomDelayEnd;
    }

    public int GetRandomDelayEnd() {
        return mRandomDelayEnd;
    }

    public void SetSleepOnFails(boolean mSleepFails) {
        this.mSleepFails = mSleepFails;
    }

    public boolean GetSleepOnFails() {
        return mSleepFails;
    }

    public void SetSleepOnFailsMinutes(int mSleepFailsMin) {
        this.mSleepFailsMin = mSleepFailsMin;
    }

    public int GetSleepOnFailsMinutes() {
        return mSleepFailsMin;
    }

    public void SetSleepOnFailsLimit(int mSleepFailsLimit) {
        this.mSleepFailsLimit = mSleepFailsLimit;
    }

    public int GetSleepOnFailsLimit() {
        return mSleepFailsLimit;
    }

    public void SetImportance(int mImportance) {
        this.mImportance = mImportance;

    }

    public int GetImportance() {
        return mImportance;
    }
    
    public void SetDefault(boolean mDefault) {
        this.mDefault = mDefault;
    }

    public boolean GetDefault() {
        return mDefault;
    }
    
    /**
     * Copies all search engine properties to this object properties.
     */
    public void CopyProps(SearchEngineInfo seInfo) {
        // Leaves the ID, name and cached display name untouched, so the target keeps its identity
        // while taking every setting, including the custom name.
        this.SetPrefered(seInfo.GetPrefered());
        this.SetOverrideGlobalSleep(seInfo.GetOverrideGlobalSleep());
        this.SetRandomDelayStart(seInfo.GetRandomDelayStart());
        this.SetRandomDelayEnd(seInfo.GetRandomDelayEnd());
        this.SetSleepOnSearch(seInfo.GetSleepOnSearch());
        this.SetSleepOnSearchMinutes(seInfo.GetSleepOnSearchMinutes());
        this.SetSleepOnSearchLimit(seInfo.GetSleepOnSearchLimit());
        this.SetSleepOnFails(seInfo.GetSleepOnFails());
        this.SetSleepOnFailsMinutes(seInfo.GetSleepOnFailsMinutes());
        this.SetSleepOnFailsLimit(seInfo.GetSleepOnFailsLimit());
        this.SetGlobalResultsPerPage(seInfo.GetGlobalResultsPerPage());
        this.SetImportance(seInfo.GetImportance());
        this.SetDefault(seInfo.GetDefault());
        this.SetCustomName(seInfo.GetCustomName());
    }

    private static HashSet GetDefaultSEs() {
        if (mDefaultSEs != null) {
            return mDefaultSEs;
        }
        mDefaultSEs = new HashSet();
        mDefaultSEs.add("Google");
        mDefaultSEs.add("Yahoo");
        mDefaultSEs.add("Live.com");
        return mDefaultSEs;
    }

    /**
     * Checks the current name, resolved if needed, so the result can differ from the mDefault flag
     * when that flag was set explicitly.
     */
    public boolean IsDefault() {
        return IsDefaultSE(GetName());
    }

    /**
     * Exact, case-sensitive match against the three fixed names; a null name gives false because
     * the set holds no null.
     */
    public static boolean IsDefaultSE(String name) {
        return GetDefaultSEs().contains(name);
    }

}
