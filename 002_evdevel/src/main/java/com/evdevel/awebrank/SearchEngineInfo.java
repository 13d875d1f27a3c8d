package com.evdevel.awebrank;

import java.io.Serializable;

/**
 * Class used as the value of a search engine object.
 */
public class SearchEngineInfo implements Serializable {

	/**
	 * The stream identifier is fixed, so serialized instances stay readable only while the field
	 * layout is compatible.
	 */
	public static final long serialVersionUID = 1111111L;
	private int mID;
	private String mName;
	private int mResultsPerPage;
	private boolean mPrefered;
	private String mDisplayName;

	private boolean mOverrideGlobalSleep;
	private boolean mSleepSearch;
	private int     mSleepSearchMin;
	private int     mSleepSearchQueries;
	private int     mRandomDelayStart;
	private int     mRandomDelayEnd;
	private int     mImportance;
	

	/**
	 * Creates a search engine with default settings.
	 * @param name Name of the search engine; its hash code is used as the ID
	 */
	public SearchEngineInfo(String name) {
		// Defaults: 10 results per page, not preferred, no sleep override, random delay 5 to 15,
		// sleep off, 5 minutes per 100 queries, importance -1. The ID is the name's hash code, so
		// equal names get equal IDs and a null name throws.
		this(name.hashCode(), name, 10, false, false, 5, 15, false, 5, 100, -1);
	}

	/**
	 * Value object constructor.
	 * @param id An identifier unique to each search engine
	 * @param name Normally the display name of the search engine
	 * @param resPerPage Number of results per page in the search engine results
	 * @param prefered Is the search engine set to be displayed in reports of
	 *		various kind
	 */
	public SearchEngineInfo(int id, String name, int resPerPage, boolean prefered,
			boolean customSleep, int randomDelayStart, int randomDelayEnd,
			boolean sleepSearch, int sleepSearchMin, int sleepSearchQueries,
			int importance) {

		mID = id;
		mName = name;
		mResultsPerPage = resPerPage;
		mPrefered = prefered;

		mOverrideGlobalSleep = customSleep;
		mRandomDelayStart = randomDelayStart;
		mRandomDelayEnd = randomDelayEnd;
		mSleepSearch = sleepSearch;
		mSleepSearchMin = sleepSearchMin;
		mSleepSearchQueries = sleepSearchQueries;

		mImportance = importance;
	}

	/**
	 * Copy constructor; it leaves the display name unset, so the copy looks it up again on first
	 * use.
	 */
	public SearchEngineInfo(SearchEngineInfo other) {
		this(other.GetID(), other.GetName(), other.GetResultsPerPage(),
				other.GetPrefered(), other.GetOverrideGlobalSleep(),
				other.GetRandomDelayStart(), other.GetRandomDelayEnd(),
				other.GetSleepOnSearch(), other.GetSleepOnSearchMinutes(),
				other.GetSleepOnSearchLimit(), other.GetImportance()
				);
	}

	/**
	 * Property accessor: GetID
	 * @return The ID property value.
	 */
	public int GetID() {
		return mID;
	}

	/**
	 * Property accessor: GetName
	 * @return The Name property value.
	 */
	public String GetName() {
		return mName;
	}

	/**
	 * Property accessor: GetResultsPerPage
	 * @return The ResultsPerPage property value.
	 */
	public int GetResultsPerPage() {
		return mResultsPerPage;
	}

	public void SetResultsPerPage(int resultsPerPage) {
		mResultsPerPage = resultsPerPage;
	}

	/**
	 * Property accessor: GetPrefered
	 * @return The Prefered property value.
	 */
	public boolean GetPrefered() {
		return mPrefered;
	}

	/**
	 * Lazily resolved from the registry by name and cached. It requires that the registry knows
	 * this engine's name.
	 */
	public String GetDisplayName() {
		if (mDisplayName == null)
			mDisplayName = SearchEngineRegistry.getInstance().getEngine(mName).GetDisplayName(mName);
		return mDisplayName;
	}

	public void SetPrefered(boolean prefered) {
		mPrefered = prefered;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof already rejects null; the explicit check only makes this visible.
		if (obj == null || !(obj instanceof SearchEngineInfo))
			return false;

		SearchEngineInfo other = (SearchEngineInfo) obj;
		// Two instances match when both names are null and the IDs agree; otherwise both names
		// must be present and every setting must match. The ID is not compared in that second
		// case.
		return (mID == other.mID && mName == null && other.mName == null) ||
				(mName != null && other.mName != null &&
				mName.equals(other.mName) &&
				mResultsPerPage == other.mResultsPerPage &&
				mPrefered == other.mPrefered &&
				mOverrideGlobalSleep == other.mOverrideGlobalSleep &&
				mRandomDelayStart == other.mRandomDelayStart &&
				mRandomDelayEnd == other.mRandomDelayEnd &&
				mSleepSearch == other.mSleepSearch &&
				mSleepSearchQueries == other.mSleepSearchQueries &&
				mSleepSearchMin == other.mSleepSearchMin &&
				mImportance == other.mImportance);
	}

	public int hashCode() {
		// Only the ID, preferred flag, results per page and name feed the hash. The sleep, delay
		// and importance settings do not.
		int hash = 7;
		hash += 31 * hash + mID;
		hash += 31 * hash + (mPrefered ? 1 : 0);
		hash += 31 * hash + mResultsPerPage;
		hash += 31 * hash + (null == mName ? 0 : mName.hashCode());
		return hash;
	}

	public String toString() {
		return Integer.toString(mID, 10) + " " + mName;
	}

	public void SetOverrideGlobalSleep(boolean overrideGlobalSleep) {
		mOverrideGlobalSleep = overrideGlobalSleep;
	}

	public boolean GetOverrideGlobalSleep() {
		return mOverrideGlobalSleep;
	}

	public void SetSleepOnSearch(boolean sleep) {
		mSleepSearch = sleep;
	}

	public boolean GetSleepOnSearch() {
		return mSleepSearch;
	}

	public void SetSleepOnSearchMinutes(int minutes) {
		mSleepSearchMin = minutes;
	}

	public int GetSleepOnSearchMinutes() {
		return mSleepSearchMin;
	}

	public int GetSleepOnSearchLimit() {
		return mSleepSearchQueries;
	}

	public void SetSleepOnSearchLimit(int limit) {
		mSleepSearchQueries = limit;
	}

	public void SetRandomDelayStart(int seconds) {
		mRandomDelayStart = seconds;
	}

	public void SetRandomDelayEnd(int seconds) {
		mRandomDelayEnd = seconds;
	}

	public int GetRandomDelayStart() {
		return mRandomDelayStart;
	}

	public int GetRandomDelayEnd() {
		return mRandomDelayEnd;
	}

	public int GetImportance() {
		return mImportance;
	}

	public void SetImportance(int importance) {
		mImportance = importance;
	}

	/**
	 * Copies every setting except the ID, name and display name, so the identity of this engine
	 * stays unchanged.
	 */
	public void CopyProps(SearchEngineInfo se) {
		SetPrefered(se.GetPrefered());
		SetOverrideGlobalSleep(se.GetOverrideGlobalSleep());
		SetRandomDelayStart(se.GetRandomDelayStart());
		SetRandomDelayEnd(se.GetRandomDelayEnd());
		SetSleepOnSearch(se.GetSleepOnSearch());
		SetSleepOnSearchMinutes(se.GetSleepOnSearchMinutes());
		SetSleepOnSearchLimit(se.GetSleepOnSearchLimit());
		SetResultsPerPage(se.GetResultsPerPage());
		SetImportance(se.GetImportance());
	}

}
