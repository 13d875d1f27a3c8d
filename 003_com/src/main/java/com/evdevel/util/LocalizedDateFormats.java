/*
 * Holds the date and time formatters: a switchable date format taken from configuration or the
 * default locale, a fixed HH:mm:ss time format, an ISO yyyy-MM-dd format and a month-year format
 * made on first use. The constructor reads flags from the configuration and calls setPattern,
 * which builds a SimpleDateFormat for the pattern and locale or falls back to the default locale's
 * medium format. Pattern lists for choosing a format are built lazily and cached. The methods at
 * the end forward to these under other names.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class LocalizedDateFormats {
	public static final String KEY_USE_LOCALE = "kUseLocale";
	public static final String KEY_SHORT_FORMAT = "kShortCustomFormat";
	public static final String KEY_LONG_FORMAT = "kLongCustomFormat";
	public static final String KEY_LAST_DATE_IS_SHORT = "kLastDateIsShort";

	public static final String FORMAT_LONG_DATE = "MMM d, yyyy";
	public static final String FORMAT_SHORT_DATE = "dd/MM/yy";
	public static final String FORMAT_TIME = "HH:mm:ss";
	public static final String FORMAT_ISO_DATE = "yyyy-MM-dd";

	/**
	 * SimpleDateFormat keeps parse and format state, so the methods using timeFormat, dateFormat
	 * and monthYearFormat are synchronized on this instance.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat(FORMAT_TIME);
	private DateFormat dateFormat;	
	
	private ArrayList shortPatterns;
	private ArrayList allPatterns;
	private ArrayList longPatterns;
	/**
	 * Static, so setPattern on any instance changes what getPattern returns on every instance.
	 */
	private static String currentPattern;
	private String[] separators = {"/", ".", "-"};
	
	private com.evdevel.ApplicationBase2 config;
	private Locale locale;
	
	private SimpleDateFormat monthYearFormat = null;
	
    private SimpleDateFormat isoFormat = new SimpleDateFormat(FORMAT_ISO_DATE);
 	
	/**
	 * @param config configuration instance to retrieve properties from
	 */
	private LocalizedDateFormats(com.evdevel.ApplicationBase2 config, Locale locale){
		this.config = config;
		this.locale = locale;

		// Without a configuration both flags keep their default true, so the locale format is used
		// and config is never read.
		boolean kUseLocale = true;
		boolean lastDateIsShort = true;
		if(this.config != null){
			kUseLocale = config.getBoolean(KEY_USE_LOCALE, true);
			lastDateIsShort = config.getBoolean(KEY_LAST_DATE_IS_SHORT, true);
		}

		// An empty pattern makes setPattern pick the default locale's medium format; otherwise the
		// stored short or long custom pattern is used, with FORMAT_SHORT_DATE or FORMAT_LONG_DATE
		// passed to getString as the fallback.
		if (kUseLocale)
			setPattern("");
		else if (lastDateIsShort)
			setPattern(config.getString(KEY_SHORT_FORMAT, FORMAT_SHORT_DATE));
		else
			setPattern(config.getString(KEY_LONG_FORMAT, FORMAT_LONG_DATE));
	}
	
	public LocalizedDateFormats(com.evdevel.ApplicationBase2 config){
		this(config, AbstractApplication.GetLocale());
	}
	
	/**
	 * Only affects patterns applied by later setPattern calls; the current dateFormat keeps the
	 * locale it was built with.
	 */
	public void setLocale(Locale locale){
		this.locale = locale;
	}

	/**
	 * Built once and cached, so the same list object is returned afterwards. Each short pattern is
	 * copied with its spaces replaced by each separator, taken in the order -, ., /, and the
	 * space-separated originals go last: 8 patterns give 32 entries, the first dd-MM-yy and the
	 * last yyyy dd MM.
	 */
	public ArrayList getAllPatterns(){		
		if (allPatterns != null)
			return allPatterns;

		ArrayList alist = getShortPatterns();
		allPatterns = new ArrayList();
		for (int i = separators.length - 1; i >= 0; i--){
			final String separator = separators[i];
			ArrayList temp = new ArrayList();
			temp.ensureCapacity(alist.size());
			for (Iterator iter = alist.iterator(); iter.hasNext();) {
				String item = (String) iter.next();
				temp.add(item.replaceAll(" ", separator));
			}

			allPatterns.addAll(temp);
		}
		allPatterns.addAll(alist);
		return allPatterns;
	}

	public ArrayList getShortPatterns(){
		if (shortPatterns == null)
			loadShortPatterns();
		return shortPatterns;
	}
	
	public ArrayList getLongPatterns(){
		if (longPatterns == null)
			loadLongPatterns();
		return longPatterns;
	}	
	
	public String[] getSeparators(){
		return separators;
	}
	
	/**
	 * Falls back to Date.toString while no date format is set.
	 */
	public synchronized String formatWithDateFormat(Date d) {
		if (dateFormat == null)
			return d.toString();
		return dateFormat.format(d);
	}	 

	public synchronized String formatMillis(long millis){
		return timeFormat.format(new Date(millis));
	}
	
	public synchronized String formatTime(Date date) {
		return timeFormat.format(date);
	}

    /**
     * Builds a new formatter on each call; e.g. pattern yyyy-MM-dd gives the layout yyyy-MM-dd
     * HH:mm:ss.SSS, in the default locale.
     */
    public static String formatMillisWithPattern(long millis, String pattern) {
        return new SimpleDateFormat(pattern + " " + FORMAT_TIME + ".SSS").format(new Date(millis));
    }

	public synchronized String formatMonthYear(Date date) {
		return getMonthYearFormat().format(date);
	}

	public synchronized long parseTime(String time) throws ParseException {
		return timeFormat.parse(time).getTime();
	}
	
	public synchronized Date parseDate(String aDate) throws ParseException {
		return dateFormat.parse(aDate);
	}	
	
	/**
	 * Changes the format for date fields.
	 * An empty or null pattern selects the medium date format of the default locale.
	 * If the pattern is invalid, the default locale format is used and
	 * <b>kUseLocale</b> is set to true in the configuration.
	 * @param newPattern The pattern to change all date formats to
	 */
	public synchronized void setPattern(final String newPattern) throws IllegalArgumentException {
		// Blank input, whitespace only included, selects the locale default instead of a pattern.
		if (newPattern == null || newPattern.trim().length() == 0){
			useSystemDefault();
			return;
		}
		String p = newPattern.trim();
		try {
			dateFormat = null;
			dateFormat = new SimpleDateFormat(p, locale);
			currentPattern = p;
		}catch (IllegalArgumentException e){
			// SimpleDateFormat rejects an invalid pattern with IllegalArgumentException; the
			// fallback then records kUseLocale so later instances start with the locale format
			// too.
			useSystemDefault();
			config.setBoolean(KEY_USE_LOCALE, true);
		}
	}	

	public String getPattern() {
		return currentPattern;
	}

	public synchronized DateFormat getDateFormat() {
		return dateFormat;
	}	

	private synchronized void useSystemDefault(){
		dateFormat = null;
		// Uses the JVM default locale, not the locale field; the cast relies on the returned
		// DateFormat being a SimpleDateFormat so its pattern can be stored.
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
		currentPattern = ((SimpleDateFormat) dateFormat).toPattern();
	}
	
	private synchronized SimpleDateFormat getMonthYearFormat(){
		// Created on first use in the default locale and reused afterwards.
		if (monthYearFormat == null)
			monthYearFormat = new SimpleDateFormat("MMM, yyyy");
		return monthYearFormat;
	}
	
	/**
	 * Spaces mark where a separator goes; getAllPatterns replaces them.
	 */
	private void loadShortPatterns(){
		shortPatterns = new ArrayList(); 
		shortPatterns.add("dd MM yy" );
		shortPatterns.add("MM dd yy" );
		shortPatterns.add("yy MM dd" );
		shortPatterns.add("yy dd MM" );
		shortPatterns.add("dd MM yyyy" );
		shortPatterns.add("MM dd yyyy" );
		shortPatterns.add("yyyy MM dd" );
		shortPatterns.add("yyyy dd MM" );
	}
	
	private void loadLongPatterns(){
		longPatterns = new ArrayList();
		longPatterns.add("MMM d, yyyy"); // Sep 19, 2006
		longPatterns.add("d MMM, yyyy"); // 19 Sep, 2006
		longPatterns.add("E, MMM d, yyyy"); // Tue, Sep 19, 2006
		longPatterns.add("E, d MMM, yyyy"); // Tue, 19 Sep, 2006
		longPatterns.add("EEEE, MMMM d, yyyy"); // Tuesday, September 19, 2006
		longPatterns.add("EEEE, d MMMM, yyyy"); // Tuesday, 19 September, 2006
	}

	public String formatJulianDay(JulianDay jd) {
        return isoFormat.format(jd.GetGregorianDate());
    }

    /**
     * String representation of the specified date in YYYY-MM-DD format
     * @param date The date to format
     * @return The formatted string
     */
    public String formatIso(Date date) {
        return isoFormat.format(date);
    }

	/** @see #formatWithDateFormat */
	public String format(Date date) {
		return formatWithDateFormat(date);
	}

	/** @see #formatWithDateFormat */
	public String formatDate(Date date) {
		return formatWithDateFormat(date);
	}

	/** @see #formatWithDateFormat */
	public String formatFull(Date date) {
		return formatWithDateFormat(date);
	}

	/** @see #formatJulianDay */
	public String format(JulianDay jd) {
		return formatJulianDay(jd);
	}

	/** @see #formatMonthYear */
	public String formatYearMonth(Date date) {
		return formatMonthYear(date);
	}

	/** @see #setPattern */
	public void validatePattern(String pattern) throws IllegalArgumentException {
		// Applies the pattern as well, changing this formatter; an invalid one switches to the
		// locale default rather than reaching the caller as an exception.
		setPattern(pattern);
	}

	/** @see #getShortPatterns */
	public ArrayList getShortFormats() {
		return getShortPatterns();
	}

	/** @see #getLongPatterns */
	public ArrayList getLongFormats() {
		return getLongPatterns();
	}

	/** @see #getAllPatterns */
	public ArrayList getFormats() {
		return getAllPatterns();
	}

	/** @see #getSeparators */
	public String[] getDelimiters() {
		return getSeparators();
	}
}
