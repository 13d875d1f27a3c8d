/*
 * Holds the settings for one CSV import: a string map of persisted options, filled from the
 * application storage whenever the object is constructed or reset and written back by
 * saveToApplicationStorage, plus in-memory import state such as headers, column indices, date and
 * time formats, queries and domain values. The typed getters and setters for the persisted options
 * go through the StoredEntity put and get overrides, which keep every value as a string and encode
 * booleans as "1" or "0". The lookup sets for query names and page URLs, and the column layout,
 * are built lazily and dropped by the setters of the data they are built from. Column names are
 * mapped to search engine ids through a static cache shared by all instances.
 */
package com.evdevel.awebrank.imports.csv;

import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.settings2.StoredEntity;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Used to store the import template.
 * <p>
 * The import settings are also stored to the application storage.
 */
public class ImportCsvTemplate extends StoredEntity {

    /**
     * Returned by lookupTypeId for an empty, null or unrecognised name, so getColumnId gives the
     * same -1 for a name mapped to an unknown type as for a name never mapped.
     */
    private static final Integer UNKNOWN_ID = -1;
    /**
     * Marks a column index or row offset that has not been chosen; reset puts it in all five
     * column fields and rowOffset, and getLayout passes it to ColumnMapping unchanged.
     */
    public static final int UNSET_VALUE = -100;

    private static final boolean DEFAULT_FLAG = false;

    /**
     * These keys are used both in the settings map and in the application storage, so
     * loadFromStorage and saveToApplicationStorage move each option under the same name.
     */
    private static String HEADER_ON_FIRST_ROW_KEY = "ImportCSVTemplate.kHeaderOnFirstRow";
    private static final String EMPTY_STRING = "";

    private static final String INPUT_FILE_PATH_KEY = "ImportCSVTemplate.kCSVInputFilePath";

    private static final String DEFAULT_SEPARATOR = ",";
    private static final String DEFAULT_QUOTE = "\"";

    private static final String CSV_SEPARATOR_KEY = "ImportCSVTemplate.kCSVCSVSeparator";

    private static final String TEXT_DELIMITER_KEY = "ImportCSVTemplate.kCSVTextDelimiter";
    private static final String DEFAULT_ENCODING = "UTF-8";

    private static String FILE_ENCODING_KEY = "ImportCSVTemplate.kCSVFileEncoding";
    private static String COMPUTE_VISIBILITY_KEY = "ImportCSVTemplate.kCSVComputVisibility";

    /**
     * Default for the use-system-encoding flag when the application storage holds no value for it.
     */
    private static boolean defaultUseSystemFileEncoding = true;

    private static final String USE_SYSTEM_ENCODING_KEY
    = "ImportCSVTemplate.kUseSystemFileEncoding";

    private static final String RANK_HIGH_POSITION_KEY = "ImportCSVTemplate.kRankHighPositionStr";

    /**
     * Default rank high position, used when the application storage or the settings map has no
     * parsable value.
     */
    private static final int DEFAULT_LEVEL = 1;

    /**
     * Set to UNSET_VALUE by reset, unlike startRow, which starts at 0; afterwards only its own
     * getter and setter touch it.
     */
    private int rowOffset;
    public static final int MODE_STANDARD = 1;
    public static final int MODE_EXTENDED = 2;

    /**
    * Settings.
    */
    private HashMap settings;

    /**
    * Column names mapped to search engine IDs.
    */
    private HashMap columnIds;

    private AbstractList fieldNames;

    private AbstractList fieldAliases;
    /**
     * Display name to search engine id, static and so shared by every instance; null until the
     * first non-empty lookupTypeId call.
     */
    private static HashMap nameToIdCache;
    private AbstractList filterValues;
    private ColumnMapping layout;
    private String[] headers;
    private String dateFormat;
    private int[] keyColumns;
    private int firstColumn;
    private int secondColumn;
    private int thirdColumn;
    private int fourthColumn;
    private int fifthColumn;
    private HashMap valueMap;
    private AbstractList queries;
    private AbstractList domainPages;
    /**
     * Lazy caches for containsQueryName and containsPageUrl; null means not yet built, and
     * setQueries or setDomainValues put them back to null.
     */
    private HashSet queryNames;
    private HashSet pageUrls;
    private AbstractList domainValues;
    private AbstractList selectedValues;
    private String timeZone;
    private String timeFormat;
    private int startRow;
    private boolean importEnabled;
    private boolean validationEnabled;

    public ImportCsvTemplate() {
        // Every instance starts from reset, so the settings map is loaded from the application
        // storage as soon as the object exists.
        this.reset();
    }

    /**
    * Clears and then initializes the data structure.
    */
    public void reset() {
        // Creates fresh settings and columnIds maps and reloads the persisted options, so unsaved
        // put calls made before reset are discarded and the column name mapping is emptied.
        this.initMaps();
        this.fieldNames = null;
        this.fieldAliases = null;
        this.filterValues = null;
        this.layout = null;
        this.headers = null;
        this.dateFormat = null;
        this.keyColumns = null;

        this.fifthColumn = ImportCsvTemplate.UNSET_VALUE;
        this.fourthColumn = ImportCsvTemplate.UNSET_VALUE;
        this.thirdColumn = ImportCsvTemplate.UNSET_VALUE;
        this.secondColumn = ImportCsvTemplate.UNSET_VALUE;
        this.firstColumn = ImportCsvTemplate.UNSET_VALUE;
        this.rowOffset = ImportCsvTemplate.UNSET_VALUE;
        this.valueMap = null;
        this.queries = null;
        this.domainPages = null;
        this.domainValues = null;
        this.selectedValues = null;
        this.queryNames = null;
        this.pageUrls = null;

        this.timeZone = null;
        this.timeFormat = null;
        this.startRow = 0;

        // Both flags default to enabled and are not persisted.
        this.importEnabled = true;
        this.validationEnabled = true;
    }

    public void saveToApplicationStorage() {
        ApplicationBase2 appStorage = Application.GetApplicationStorage();

        // Writes every entry of the settings map as a string under its own key, including any key
        // added through the put methods beyond those loadFromStorage reads.
        for (Iterator it = this.settings.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();

            appStorage.setString((String)entry.getKey(), (String)entry.getValue());
        }
    }

    public void setHeaderOnFirstRow(boolean headerOnFirstRow) {

        // Stored as "1" or "0" by putBoolean; the value only reaches the application storage when
        // saveToApplicationStorage is called.
        this.putBoolean(HEADER_ON_FIRST_ROW_KEY, headerOnFirstRow);
    }

    public boolean isHeaderOnFirstRow() {

        return getBoolean(HEADER_ON_FIRST_ROW_KEY, DEFAULT_FLAG);
    }

    public void setFileEncoding(String fileEncoding) {

        this.putString(FILE_ENCODING_KEY, fileEncoding);
    }

    public void setComputeVisibility(boolean computeVisibility) {

        this.putBoolean(COMPUTE_VISIBILITY_KEY, computeVisibility);
    }

    public boolean isComputeVisibility() {

        // Defaults to true, unlike the header flag, which defaults to false.
        return getBoolean(COMPUTE_VISIBILITY_KEY, true);
    }

    public String getFileEncoding() {

        return getString(FILE_ENCODING_KEY, DEFAULT_ENCODING);
    }

    public void setTextDelimiter(String textDelimiter) {

        putString(TEXT_DELIMITER_KEY, textDelimiter);
    }

    public String getTextDelimiter() {

        return getString(TEXT_DELIMITER_KEY, DEFAULT_QUOTE);
    }

    public void setCsvSeparator(String csvSeparator) {

        putString(CSV_SEPARATOR_KEY, csvSeparator);
    }

    public String getCsvSeparator() {

        return getString(CSV_SEPARATOR_KEY, DEFAULT_SEPARATOR);
    }

    public void setInputFilePath(String inputFilePath) {

        putString(INPUT_FILE_PATH_KEY, inputFilePath);
    }

    public String getInputFilePath() {

        return getString(INPUT_FILE_PATH_KEY, EMPTY_STRING);
    }

    public boolean isValidationEnabled() {

        return this.validationEnabled;
    }

    public void setValidationEnabled(boolean validationEnabled) {

        this.validationEnabled = validationEnabled;
    }

    public boolean isImportEnabled() {

        return this.importEnabled;
    }

    public void setImportEnabled(boolean importEnabled) {

        this.importEnabled = importEnabled;
    }

    public AbstractList getFilterValues() {

        return this.filterValues;
    }

    public void setFilterValues(AbstractList filterValues) {

        this.filterValues = filterValues;
    }

    public AbstractList getFieldNames() {

        return this.fieldNames;
    }

    public void setFieldNames(AbstractList fieldNames) {

        // Clearing acts on the list instance held until now, so a caller that got it from
        // getFieldNames also sees it emptied.
        if (this.fieldNames != null) {
            this.fieldNames.clear();
        }

        // The argument must not be null; its entries are copied one by one, each cast to String,
        // instead of the list being kept by reference.
        Iterator it = fieldNames.iterator();

        while (it.hasNext()) {

            //the list is created only when there is something to add, so it stays null otherwise
            String fieldName = (String)it.next();

            if (this.fieldNames == null) {
                this.fieldNames = new ArrayList();
            }

            this.fieldNames.add(fieldName);
        }
    }

    public void setSelectedValues(AbstractList selectedValues) {

        this.selectedValues = selectedValues;
    }

    public AbstractList getSelectedValues() {

        return this.selectedValues;
    }

    public void setDomainValues(AbstractList domainValues) {

        this.domainValues = domainValues;
        // Dropping the URL set makes the next containsPageUrl call rebuild it from the new domain
        // values.
        this.pageUrls = null;
    }

    public AbstractList getDomainValues() {

        return this.domainValues;
    }

    public void setDomainPages(AbstractList domainPages) {

        this.domainPages = domainPages;
    }

    public AbstractList getDomainPages() {

        return this.domainPages;
    }

    public boolean containsPageUrl(String pageUrl) {

        // The URL set is built on the first call after the domain values are set, from the domain
        // values present at that time, so domainValues must be set before this is called.
        if (this.pageUrls == null) {
            this.pageUrls = new HashSet();

            for (Iterator it = this.domainValues.iterator(); it.hasNext();) {
                DomainValue domainValue = (DomainValue)it.next();

                // Every page of every domain value adds its toURL string, so a lookup needs an
                // exact string match.
                for (Iterator it2 = domainValue.GetPages().iterator(); it2.hasNext();) {
                    DomainPage domainPage = (DomainPage)it2.next();

                    this.pageUrls.add(domainPage.toURL());
                }
            }
        }

        return this.pageUrls.contains(pageUrl);
    }

    public boolean containsColumnId(int searchEngineId) {

        // The int is boxed and compared by equals against every mapped id in a linear scan;
        // because unrecognised names are stored as -1, passing -1 returns true whenever any column
        // name was not recognised.
        return this.columnIds.values().contains(searchEngineId);
    }

    public boolean containsQueryName(String queryName) {

        // The name set is built on the first call after the queries are set, from the current
        // queries, so queries must be set before this is called.
        if (this.queryNames == null) {
            this.queryNames = new HashSet();

            for (Iterator it = this.queries.iterator(); it.hasNext();) {
                Query query = (Query)it.next();

                // Names are matched exactly, and duplicate query names collapse into one set
                // entry.
                this.queryNames.add(query.GetName());
            }
        }

        return this.queryNames.contains(queryName);
    }

    public AbstractList getQueries() {

        return this.queries;
    }

    public void setValueMap(HashMap valueMap) {

        this.valueMap = valueMap;
    }

    public HashMap getValueMap() {

        return this.valueMap;
    }

    public void setQueries(AbstractList queries) {

        this.queries = queries;
        // Clearing the name set makes the next containsQueryName call rebuild it from these
        // queries.
        this.queryNames = null;
    }

    public int getColumnId(String typeString) {

        Integer id = (Integer)this.columnIds.get(typeString);

        // Returns -1 both for a name that is not a key and for one stored with UNKNOWN_ID.
        return id == null ? (-1) : id.intValue();
    }

    public AbstractList getValidColumnIds() {

        Collection values = this.columnIds.values();

        if (values == null) {
            return new ArrayList();
        }

        // Only ids the registry accepts through hasSubEngineId are kept, so -1 entries from
        // unrecognised names are dropped unless the registry knows that id; an id mapped from two
        // column names appears twice.
        AbstractList list = new ArrayList(values);
        AbstractList results = new ArrayList();
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();

        for (Iterator it = list.iterator(); it.hasNext();) {
            Integer id = (Integer)it.next();

            if ((id != null) && registry.hasSubEngineId(id.intValue())) {
                results.add(id);
            }
        }

        return results;
    }

    public void clearColumnIds() {

        this.columnIds.clear();
    }

    public void putColumnId(String dataTypeItemName, Integer value) {

        // Null names or ids are ignored, so this method never puts a null key or value into the
        // map.
        if ((value == null) || (dataTypeItemName == null)) {
            return;
        }

        this.columnIds.put(dataTypeItemName, value);
    }

    public AbstractList getColumnNames() {

        // Returns a copy in HashMap iteration order, so changing the list does not change the
        // mapping.
        return new ArrayList(this.columnIds.keySet());
    }

    public void setColumnNames(AbstractList columnNames) {

        // Replaces the whole mapping; each name gets the id whose registry display name equals it,
        // so a column named after no registered engine maps to -1.
        this.columnIds.clear();

        for (Iterator it = columnNames.iterator(); it.hasNext();) {
            String name = (String)it.next();
            Integer searchEngineId = lookupTypeId(name);

            this.columnIds.put(name, searchEngineId);
        }
    }

    public AbstractList getFieldAliases() {

        return this.fieldAliases;
    }

    public void setFieldAliases(AbstractList fieldAliases) {

        this.fieldAliases = fieldAliases;
    }

    public boolean isUseSystemFileEncoding() {

        return getBoolean(USE_SYSTEM_ENCODING_KEY, defaultUseSystemFileEncoding);
    }

    public void setUseSystemFileEncoding(boolean useSystemFileEncoding) {

        putBoolean(USE_SYSTEM_ENCODING_KEY, useSystemFileEncoding);
    }

    public void setLayout(ColumnMapping columnMapping) {

        this.layout = columnMapping;
    }

    public ColumnMapping getLayout() {

        // Built from the key columns and the five column indices current at the first call; the
        // individual column and key-column setters do not drop the cached layout, while
        // setHeaders, the presets, reset and setLayout(null) do.
        if (this.layout == null) {
            this.layout = new ColumnMapping(this.keyColumns, this.firstColumn,
                    this.secondColumn,
                    this.thirdColumn, this.fourthColumn, this.fifthColumn);

        }

        return this.layout;
    }

    public void setHeaders(String[] headers) {

        this.headers = headers;
        // Drops the cached layout so the next getLayout call builds a new one.
        this.layout = null;
    }

    public String getHeader(int idx) {

        // A negative or out-of-range index, or a null header array, gives null instead of an
        // exception.
        if ((this.headers != null) && (idx >= 0) && (idx < this.headers.length)) {
            return this.headers[idx];
        }

        return null;
    }

    public int indexOfHeader(String header) {

        if ((this.headers == null) || (header == null)) {
            return -1;
        }

        // Returns the first match and is case sensitive; for headers Date, Query, Date the result
        // for Date is 0.
        for (int i = 0; i < this.headers.length; i++) {
            if (header.equals(this.headers[i])) {
                return i;
            }
        }

        return -1;
    }

    public String[] getHeaders() {

        return this.headers;
    }

    public int getHeaderCount() {

        if (this.headers == null) {
            return 0;
        }

        return this.headers.length;
    }

    public void setDateFormat(String dateFormat) {

        this.dateFormat = dateFormat;
    }

    public String getDateFormat() {

        return this.dateFormat;
    }

    public int getFifthColumn() {

        return this.fifthColumn;
    }

    public void setFifthColumn(int fifthColumn) {

        this.fifthColumn = fifthColumn;
    }

    public int getRowOffset() {

        return this.rowOffset;
    }

    public void setRowOffset(int rowOffset) {

        this.rowOffset = rowOffset;
    }

    public int getFirstColumn() {

        return this.firstColumn;
    }

    public void setFirstColumn(int firstColumn) {

        this.firstColumn = firstColumn;
    }

    public int getFourthColumn() {

        return this.fourthColumn;
    }

    public void setFourthColumn(int fourthColumn) {

        this.fourthColumn = fourthColumn;
    }

    public int getThirdColumn() {

        return this.thirdColumn;
    }

    public void setThirdColumn(int thirdColumn) {

        this.thirdColumn = thirdColumn;
    }

    public int[] getKeyColumns() {

        return this.keyColumns;
    }

    public void setKeyColumns(int[] keyColumns) {

        this.keyColumns = keyColumns;
    }

    public int getSecondColumn() {

        return this.secondColumn;
    }

    public void setSecondColumn(int secondColumn) {

        this.secondColumn = secondColumn;
    }

    public void setStartRow(int i) {

        this.startRow = i;
    }

    public int getStartRow() {

        return this.startRow;
    }

    public String getTimeFormat() {

        return this.timeFormat;
    }

    public void setTimeFormat(String timeFormat) {

        this.timeFormat = timeFormat;
    }

    public String getTimeZone() {

        return this.timeZone;
    }

    public void setTimeZone(String timezone) {

        this.timeZone = timezone;
    }

    //-------------------------------------------- Predefined templates
    public void applyUsDatePreset() {

        // two key columns, month-first dates
        this.keyColumns = new int[] {
                0, 1
        };
        this.firstColumn = 10;
        this.secondColumn = 9;
        this.thirdColumn = 4;
        this.fourthColumn = 3;
        this.fifthColumn = 8;
        this.dateFormat = "MM/dd/yyyy";

        // Dropping the cached layout makes the next getLayout call use this preset's columns.
        this.layout = null;
    }

    public void applyEuDatePreset() {

        // one key column, day-first dates separated by dots
        this.keyColumns = new int[] {
                1
        };
        this.firstColumn = 2;
        this.secondColumn = 3;
        this.thirdColumn = 5;
        this.fourthColumn = 6;
        this.fifthColumn = 0;
        this.dateFormat = "dd.MM.yyyy";

        this.layout = null;
    }

    public void applyDashDatePreset() {

        // One key column at index 0, every data column at index 0, and dash-separated day-first
        // dates.
        this.keyColumns = new int[] {
                0
        };
        this.firstColumn = 0;
        this.secondColumn = 0;
        this.thirdColumn = 0;
        this.fourthColumn = 0;
        this.fifthColumn = 0;
        this.dateFormat = "dd-MM-yyyy";

        this.layout = null;
    }

    public void setRankHighPosition(int rankHighPosition) {

        this.putInt(RANK_HIGH_POSITION_KEY, rankHighPosition);
    }

    public int getRankHighPosition() {

        // Parses the stored string, so setRankHighPosition(3) reads back as 3, and an unparsable
        // value gives DEFAULT_LEVEL.
        return getInt(RANK_HIGH_POSITION_KEY, DEFAULT_LEVEL);
    }

    //--------------- StoredSettings
    /**
    * Returns a boolean value from internal storage, given the supplied key. If no object is found for the key,
    * return the supplied default.
    * @param key the key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this value has not yet been set.
    */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result;
        String value = (String)this.settings.get(key);

        if (value == null) {
            return defaultValue;
        }

        // Seeding valueInt with the default's 0 or 1 makes an unparsable string fall back to the
        // default; any parsed number other than 1 gives false, so "1" is true and "0", "2" or "-1"
        // are false.
        int valueInt = defaultValue ? 1 : 0;

        try {
            valueInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {

            // keep the default value
        }

        result = (valueInt == 1);

        return result;
    }

    /**
    * Returns an integer value from the internal storage, given the supplied key. If no object is found for the key,
    * then the supplied default is returned.
    * @param key the key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this value has not yet been set.
    */
    @Override
    public int getInt(String key, int defaultValue) {
        Object obj = this.settings.get(key);

        String value = null;

        // Non-string values are turned into text with toString before parsing, so an Integer put
        // into the map directly still reads back; a missing key returns the default.
        if ((obj != null) && !(obj instanceof String)) {
            value = obj.toString();
        } else {
            value = (String)obj;
        }

        if (value == null) {
            return defaultValue;
        }

        int result = defaultValue;

        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {

            // keep the default value
        }

        return result;
    }

    /**
    * Returns a long value from the internal storage, given the supplied key. If no object is found for the key,
    * then the supplied default is returned.
    * @param key the key whose associated value is to be returned.
    * @param defaultValue the value to be returned in the event that this value has not yet been set.
    */
    @Override
    public long getLong(String key, long defaultValue) {
        String value = (String)this.settings.get(key);

        if (value == null) {
            return defaultValue;
        }

        long result = defaultValue;

        try {
            // A string that is not a number, or is outside the long range, leaves the default in
            // place.
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {

            // keep the default value
        }

        return result;
    }

    @Override
    public Set getKeys() {

        // Returns the map's live key view, so removing a key from it removes that setting.
        return this.settings.keySet();
    }

    @Override
    public String getString(String key, String defaultValue) {
        // Since loadFromStorage fills each persisted key, the default here only applies to keys
        // never loaded or put, or stored with a null value.
        String value = (String)this.settings.get(key);

        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        int valueAsInt = value ? 1 : 0;

        this.settings.put(key, String.valueOf(valueAsInt));
    }

    @Override
    public void putInt(String key, int value) {
        this.settings.put(key, String.valueOf(value));
    }

    @Override
    public void putLong(String key, long value) {
        this.settings.put(key, String.valueOf(value));
    }

    @Override
    public void putString(String key, String value) {
        // A null value is stored as it is, and getString then returns its default for that key.
        this.settings.put(key, value);
    }

    private static Integer lookupTypeId(String typeString) {

        // Empty or null names go straight to UNKNOWN_ID without touching the registry.
        if ((typeString == null) || (typeString.length() == 0)) {
            return UNKNOWN_ID;
        }

        // Filled only once, on the first non-empty lookup, so engines registered or renamed later
        // are not seen; ids without a display name are skipped, and when two ids share a name the
        // one iterated last wins.
        if (nameToIdCache == null) {
            nameToIdCache = new HashMap();

            SearchEngineRegistry registry = SearchEngineRegistry.getInstance();

            for (Iterator it = registry.getSubEngineIds().iterator(); it.hasNext();) {
                Integer id = (Integer)it.next();
                String name = registry.getDisplayNameById(id.intValue());

                if (name != null) {
                    nameToIdCache.put(name, id);
                }
            }
        }

        Integer result = (Integer)nameToIdCache.get(typeString);

        if (result == null) {
            return UNKNOWN_ID;
        }

        return result;
    }

    private void initMaps() {
        this.settings = new HashMap();
        this.columnIds = new HashMap();

        // Loading runs after the maps are created because it writes into settings.
        this.loadFromStorage();
    }

    private void loadFromStorage() {
        ApplicationBase2 appStorage = Application.GetApplicationStorage();

        // Each persisted option is copied into settings with the same default its getter uses, and
        // booleans are normalised to "1" or "0" so getBoolean can parse them.
        boolean hasHeader = appStorage.getBoolean(HEADER_ON_FIRST_ROW_KEY, DEFAULT_FLAG);

        this.settings.put(HEADER_ON_FIRST_ROW_KEY, hasHeader ? "1" : "0");

        boolean useSystemEncoding = appStorage.getBoolean(USE_SYSTEM_ENCODING_KEY,
                defaultUseSystemFileEncoding);

        this.settings.put(USE_SYSTEM_ENCODING_KEY, (useSystemEncoding ? "1" : "0"));

        String inputFile = appStorage.getString(INPUT_FILE_PATH_KEY, EMPTY_STRING);

        this.settings.put(INPUT_FILE_PATH_KEY, inputFile);

        String quote = appStorage.getString(TEXT_DELIMITER_KEY, DEFAULT_QUOTE);

        this.settings.put(TEXT_DELIMITER_KEY, quote);

        String csvSeparator = appStorage.getString(CSV_SEPARATOR_KEY, DEFAULT_SEPARATOR);

        this.settings.put(CSV_SEPARATOR_KEY, csvSeparator);

        String charset = appStorage.getString(FILE_ENCODING_KEY, DEFAULT_ENCODING);

        this.settings.put(FILE_ENCODING_KEY, charset);

        boolean computeVisibility = appStorage.getBoolean(COMPUTE_VISIBILITY_KEY, true);

        this.settings.put(COMPUTE_VISIBILITY_KEY, (computeVisibility ? "1" : "0"));

        int rankLevel = appStorage.getInt(RANK_HIGH_POSITION_KEY, DEFAULT_LEVEL);

        // Stored as text like every other setting, so a stored level of 5 becomes "5".
        this.settings.put(RANK_HIGH_POSITION_KEY, String.valueOf(rankLevel));

    }

}
