/*
 * Holds the settings of one report template and builds the names and paths of its output. Almost
 * every option lives as a string in one key/value result set: the typed put methods write "1"/"0"
 * or decimal text, and the get methods parse it back, returning the caller's default when a key is
 * absent or will not parse. loadInternal first runs a ProjectDataAccess callback that fills the
 * FTP and header/footer result sets. When a ProjectInformation has been set, those sets are taken
 * from or stored in ProjectInformation, so it must be set before loading. The callback's results
 * then set the header/footer id, FTP ids, options and email recipients, while
 * loadFromProjectStorage fills the same state from project storage through the inner
 * TemplateReader. Output folders and file names are joined from five numbered path components
 * whose order and selection are kept as comma-separated strings; subclasses supply the base
 * directory, output file, columns and item data.
 */
package com.evdevel.settings2;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ReportSettings;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ReportFTPResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.ftp.FtpBook;
import com.evdevel.util.mail.Recipient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;

/**
 * The put and get overrides below route every StoredEntity option into resultSet rather than any
 * other store, so getKeys lists exactly the keys held there.
 */
public abstract class AbstractReportTemplate extends StoredEntity {
	public static final String KEY_TYPE = "ReportTemplateType";
	public static final String KEY_EXTENSION = "ReportTemplateExtension";
	public static final String KEY_FILTER = "ReportTemplateFilter";
	public static final String KEY_EMAIL = "ReportTemplateEmail";
	public static final String KEY_NOTIFY_EMAIL = "ReportTemplateNotifyEmail";
	public static final String KEY_USE_FTP = "ReportTemplateUseFTP";
	public static final String KEY_SAVE = "ReportTemplateSave";
	public static final String KEY_OPEN = "ReportTemplateOpen";
	public static final String KEY_CHARTS = "ReportTemplateCharts";
	public static final String KEY_COLOR = "ReportTemplateColor";
	public static final String KEY_PATH = "ReportTemplatePath";
	public static final String KEY_LEGEND = "ReportTemplateLegend";
	public static final String KEY_ZIP = "ReportTemplateZip";
	public static final String KEY_SEND_EMAIL_CONFIRMATION = "ReportTemplateSendEmailConfirmation";
	public static final String KEY_UPLOAD_AS_ZIP = "ReportTemplateUploadAsZip";
	public static final String KEY_EMAIL_TEXT = "ReportTemplateEmailText";
	public static final String KEY_CHART_MIN_VALUE = "ReportTemplateChartMinValue";
	public static final String KEY_CHART_MAX_VALUE = "ReportTemplateChartMaxValue";
	public static final String KEY_CHART_START_DATE = "ReportTemplateChartStartDate";
	public static final String KEY_CHART_STOP_DATE = "ReportTemplateChartStopDate";
	public static final String KEY_CHART_TIME_RANGE_INDEX = "ReportTemplateChartTimeRangeIndex";
	public static final String KEY_CHART_POS_RANGE_INDEX = "ReportTemplateChartPosRangeIndex";
	public static final String KEY_TITLE = "ReportTemplateTitle";
	public static final String KEY_CUSTOM_FILE_NAME = "ReportTemplateCustomFileName";
	public static final String KEY_CUSTOM_HAS_DEFAULT_NAME = "ReportTemplateCustomHasDefaultName";
	public static final String KEY_CUSTOM_HAS_DATE_IN_NAME = "ReportTemplateCustomHasDateInName";
	public static final String KEY_CUSTOM_HAS_TIME_IN_NAME = "ReportTemplateCustomHasTimeInName";
	public static final String KEY_CUSTOM_HAS_PROJECT_IN_NAME = "ReportTemplateCustomHasProjectInName";
	public static final String KEY_SHOW_LEGEND = "ReportTemplateShowLegend";
	public static final String KEY_SHOW_LEGEND_EACH_PAGE = "ReportTemplateShowLegendOnEachPage";
	/**
	 * The keys declared private here share resultSet with the public ReportTemplate keys; only the
	 * key text differs.
	 */
	private static final String KEY_RANK_GENERATE_AS_ZIP = "export.rank.generate.as.zip";
	private static final String KEY_FTP_TEMPLETIZED_PATH = "kCreateFTPTempletizedPath";
	/**
	 * Order keys hold component ids joined by commas, such as "0,2,3,1,4"; selection keys hold one
	 * 1 or 0 per component id, such as "1,0,1,1,0".
	 */
	private static final String KEY_TEMPLETIZED_PATH_ORDER = "kTempletizedPathComponentsOrder";
	private static final String KEY_TEMPLETIZED_PATH_SELECTION = "kTempletizedPathComponentsSelection";
	private static final String KEY_TEMPLETIZED_FTP_ORDER = "kTempletizedFTPPathComponentsOrder";
	private static final String KEY_TEMPLETIZED_FTP_SELECTION = "kTempletizedFTPPathComponentsSelection";
	private static final String KEY_CUSTOM_PREVIOUS_DATE = "kCustomPreviousDate";
	private static final String KEY_CUSTOM_PREVIOUS_DATE_VALUE = "kCustomPreviousDateValue";

	private static final String KEY_STYLE_DIR = "style";
	private static final String KEY_USE_GLOBAL_STYLE = "AbstractReportTemplate.kUseGlobalStyle";
	/**
	 * Default for isGlobalStyle; resetDefaults also writes it for KEY_USE_GLOBAL_STYLE_2.
	 */
	private static final boolean DEFAULT_FLAG_TRUE = true;
	private static final String KEY_WEB_CSS_STYLE = "AbstractReportTemplate.kWEBCSSStyle";
	/**
	 * Default for getWebCssStyle and the starting value of getPrevDateString.
	 */
	private static final String EMPTY_STRING = "";
	// used for local CSS style
	private static final String KEY_LOCAL_CSS_STYLE = "AbstractReportTemplate.kLocalCSSStyle";
	public static final String STYLE_CLASSIC = "classic";
	private static final String KEY_IS_LOCAL_CSS_STYLE = "AbstractReportTemplate.kIsLocalCSSStyle";
	private static final boolean DEFAULT_FLAG_TRUE_2 = true;
	// whether the CSS style is embedded in the report
	private static final String KEY_IS_CSS_STYLE_EMBEDDED = "AbstractReportTemplate.kIsCSSStyleEmbedded";
	private static final boolean DEFAULT_FLAG_TRUE_3 = true;
	/**
	 * Kept only by reference through setNames and getNames; the copy constructor does not carry it
	 * over.
	 */
	private String[] styleNames;
	// whether the email text is read from a text file
	private static final String KEY_USE_INSERT_EMAIL_FILE_TEXT = "AbstractReportTemplate.kUseInserEmailFileText";
	private static final boolean DEFAULT_FLAG_FALSE = false;
	// path of the text file holding the email text
	private static final String KEY_INSERT_EMAIL_FILE_TEXT_PATH = "AbstractReportTemplate.kInsertEmailFileTextPath";
	/**
	 * Default for getInsertEmailFileTextPath; resetDefaults also writes it as the email subject
	 * text.
	 */
	private static final String EMPTY_STRING_2 = "";

	public static final String KEY_DAY = "ReportTemplateDay";
	public static final String KEY_PREV_DAY = "ReportTemplatePrevDay";
	public static final String KEY_SHOW_COMPARISON = "ReportTemplateShowComparison";

	public static final String KEY_USE_GLOBAL_STYLE_2 = "ReportTemplateUseGlobalStyle";
	public static final String KEY_EMAIL_SUBJECT_TEXT = "ReportTemplateEmailSubjectText";
	public static final String KEY_SAVE_TEMPLETIZED = "ReportTemplateSaveTempletized";
	public static final String KEY_USE_PROJECT_REPORTS_PATH = "kUseProjectReportsPath";
	public static final boolean DEFAULT_FLAG_TRUE_4 = true;
	public static final String KEY_USE_DEFAULT_EMAIL_SUBJECT = "ReportTemplateUseDefaultEmailSubject";
	public static final String KEY_APPEND_PROJECT_NAME_SUBJECT = "AppendProjectNameSubject";
	public static final String KEY_CUSTOMIZE_XSL = "ReportTemplateCustomizeXSL";
	public static final String KEY_XSL_FILE = "ReportTemplateXSLFile";
	public static final String KEY_NO_RESULTS = "ReportTemplateNoResults";
	public static final String KEY_INSERT_PAGE_BREAK = "ReportTemplateInsertPageBreak";

	public static final int RANGE_ALL = 0;
	public static final int RANGE_WEEK = 1;
	public static final int RANGE_MONTH = 2;
	public static final int RANGE_QUARTER = 3;
	public static final int RANGE_HALF_YEAR = 4;

	/**
	 * Entries are component ids as numbered in getPathComponent: 0 template name, 1 report title,
	 * 2 year, 3 month, 4 title text. The matching selection array is indexed by component id, not
	 * by position, so this default pair yields template name, year, month.
	 */
	public static final int[] PATH_DEFAULT_ORDER = { 0, 2, 3, 1, 4 };
	public static final boolean[] PATH_DEFAULT_SELECTION = { true, false, true, true, false };
	/**
	 * With its selection this pair yields report title, year, month; the path getters return these
	 * arrays when nothing is stored under their keys.
	 */
	public static final int[] PATH_ALT_ORDER = { 1, 2, 3, 0, 4 };
	public static final boolean[] PATH_ALT_SELECTION = { false, true, true, true, false };

	public static final String PARAM_MANAGER_TEMPLATES = "manager.templates";
	public static final String PARAM_REP_TYPE = "rep.type";
	public static final String PARAM_YEAR = "year";
	public static final String PARAM_MONTH = "month";
	public static final String PARAM_PRJ_MENU = "prj.menu";

	/**
	 * Holds the values of the five PARAM_ constants above, in the same order.
	 */
	public static final String[] PARAM_NAMES = { "manager.templates", "rep.type", "year", "month", "prj.menu" };
	private static final String KEY_GROUP_BY_VALUE = "ReportTemplateGroupByValue";
	private static final String KEY_USE_HEADER_FOOTER = "ReportTemplateUseHeaderFooter";

	private String templateName;
	/** Whether the template belongs to all projects (stored with project id -1). */
	private boolean global;
	/** Set when a generation of the report has finished (see ReportGenerateTask). */
	private volatile boolean completed;
	private boolean templatizedFlag = false;
	/**
	 * Backing store for all options; the copy constructor refills it, loadInternal clears and
	 * replaces it for stored templates, and loadFromProjectStorage swaps in the reader's set.
	 */
	protected HashtableResultSet resultSet = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
	/**
	 * Filled lazily by getFtpIds from ftpResultSet while null; setFtpIds replaces it, and
	 * TemplateReader.execute writes it directly.
	 */
	private int[] ftpIds;
	/**
	 * List of Recipient objects that have a non-null address; null until the first setClientFiles
	 * call, after which the same list object is cleared and refilled.
	 */
	private ArrayList clientFiles;

	/**
	 * A value of -1 means no header/footer set, and headerFooter is then null.
	 */
	private int hfSetId;
	private CompanyInfo headerFooter;

	private String basePath;
	/**
	 * -1 makes getDateString use the current date; any other value is read as a Julian day.
	 */
	private int dateId = -1;
	/**
	 * Set in loadFromProjectStorage when the project storage holds this template's id under the
	 * current project id.
	 */
	protected boolean flagG;
	/**
	 * Set in loadFromProjectStorage when the storage holds this template's id under project id -1;
	 * isMatched reports it only for templetized templates.
	 */
	protected boolean matched;
	private File zipFile;
	protected boolean flagV;

	protected ResourceBundle bundle = AbstractApplication.getResourceBundle();
	protected boolean tempFlag;

	public static final int TIME_RANGE_ZERO = 0;
	public static final int TIME_RANGE_ONE = 1;
	public static final int TIME_RANGE_TWO = 2;
	public static final int TIME_RANGE_THREE = 3;
	public static final int TIME_RANGE_FOUR = 4;
	public static final int TIME_RANGE_FIVE = 5;

	/**
	 * Days subtracted from today's Julian day in getChartFromDate for time range indexes one to
	 * five.
	 */
	public static final int DAYS_WEEK = 7;
	public static final int DAYS_WEEK_2 = 7;
	public static final int DAYS_MONTH = 30;
	public static final int DAYS_QUARTER = 90;
	public static final int DAYS_HALF_YEAR = 180;
	public static final int DAYS_YEAR = 365;

	protected static final int[] RANGE_INDEXES = { TIME_RANGE_ZERO, TIME_RANGE_ONE, TIME_RANGE_TWO, TIME_RANGE_THREE,
			TIME_RANGE_FOUR, TIME_RANGE_FIVE };

	/**
	 * Read by isTypeOne and the kind-value accessors; separate from the abstract getTemplateKind
	 * and setTemplateKind.
	 */
	protected int templateKind;

	/**
	 * Values stored under KEY_CHART_POS_RANGE_INDEX; POS_NONE is both the reset value and the read
	 * default.
	 */
	public static final int POS_NONE = 0;
	public static final int POS_LEFT = 1;
	public static final int POS_RIGHT = 2;
	private boolean boolFlag = true;
	protected String title;
	/**
	 * Filter i is stored under this prefix plus i, so filter 3 uses the key
	 * "ReportTemplateFilter_3".
	 */
	protected static final String FILTER_KEY_PREFIX = "ReportTemplateFilter_";

	/**
	 * Values of KEY_EXTENSION; createZipFile adds the template and image folders only when the
	 * extension equals EXTENSION_TYPE_TWO.
	 */
	public static final int EXTENSION_TYPE_ZERO = 0;
	public static final int EXTENSION_TYPE_ONE = 1;
	public static final int EXTENSION_TYPE_TWO = 2;
	public static final int EXTENSION_TYPE_THREE = 3;
	public static final int EXTENSION_TYPE_FOUR = 4;
	public static final int EXTENSION_TYPE_FIVE = 5;

	/**
	 * Id -1 marks a template not stored yet; loadInternal then keeps the options already set on it
	 * instead of reloading them.
	 */
	public AbstractReportTemplate() {
		this(-1);
	}

	/**
	 * Returns -1 here and can be overridden; buildReportTitle converts the value with JulianDay to
	 * date the file name whenever it differs from today's Julian day.
	 */
	public int getBaseJulianDay(ProjectInformation pi) {
		return -1;
	}

	public abstract boolean[] getColumnFlags();

	public abstract void setColumnFlags(boolean[] cols);

	/**
	 * Copies each key/value pair into this object's own resultSet, so later puts on the copy leave
	 * the source's map unchanged. The ftpIds array and the headerFooter object are shared with the
	 * source. Title text, projectInformation, the FTP book and result set, matched, flagG,
	 * completed, available and templateKind keep their defaults.
	 */
	public AbstractReportTemplate(AbstractReportTemplate source) {
		super(source.getId());

		HashtableResultSet hrs = source.resultSet;
		Set keys = hrs.GetKeys();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object value = hrs.GetValue(key);
			resultSet.PutKeyValue(key, value);
		}
		setTempletizedFlag(source.isTempletizedFlag());
		// The date id is taken from source.getDateId().
		setDateId(source.getDateId());
		// setHfSetIdOnly runs with no database and no projectInformation, so for an id other than
		// -1 it loads a CompanyInfo from application storage; the next line then replaces that
		// object with the source's own.
		setHfSetIdOnly(source.getHfSetId());
		headerFooter = source.headerFooter;
		// setClientFiles copies into a new list and drops recipients whose address is null, so the
		// copy's list is independent of the source's.
		setClientFiles(source.getClientFiles());
		setFtpIds(source.getFtpIds());
		setBasePath(source.getBasePath());
		setTemplateName(source.getTemplateName());
		setGlobal(source.isGlobal());
		setFlagV(source.isFlagV());
		setTempFlag(source.isTempFlag());
		setBoolFlag(source.isBoolFlag());
	}

	public AbstractReportTemplate(int id) {
		super(id);
	}

	public void setTitleText(String title) {
		this.title = title;
	}

	public String getTitleText() {
		return title;
	}

	public void setTempFlag(boolean newFlag) {
		tempFlag = newFlag;
	}

	public boolean isTempFlag() {
		return tempFlag;
	}

	public abstract String getNameFor(AbstractProject project);

	public HashtableResultSet getResultSet() {
		return resultSet;
	}

	public abstract String getReportTitle();

	/**
	 * Returns the text of one path component by id: 0 template name, or the localized
	 * "manager.templates" in square brackets when unnamed; 1 report title; 2 current year; 3
	 * current month; 4 title text. Any other id gives null.
	 */
	public String getPathComponent(int i) {

		Object obj = null;
		switch (i) {
		case 0:
			obj = this.getTemplateName();
			if (obj != null) {
				return obj.toString();
			} else {
				ResourceBundle guiRes = AbstractApplication.getResourceBundle();
				return "[" + LocalizedStrings.getString(guiRes, "manager.templates") + "]";
			}
		case 1:
			return getReportTitle();
		case 2:
			GregorianCalendar cal = new GregorianCalendar();
			return Integer.toString(cal.get(Calendar.YEAR));
		case 3:
			cal = new GregorianCalendar();
			// Calendar.MONTH counts from zero, hence the +1; one-digit months are padded, so March
			// gives "03" while November stays "11".
			String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
			return month.length() < 2 ? "0" + month : month;
		case 4:
			return this.getTitleText();
		}
		return null;
	}

	/**
	 * Uses the platform separator with the template's own stored order and selection.
	 */
	public static String buildPath(AbstractReportTemplate template) {
		return buildPath(template, File.separator);
	}

	public static String buildPath(AbstractReportTemplate template, String sep) {
		return buildPathWith(template, template.getPathOrder(), template.getPathSelection(), sep);
	}

	/**
	 * fs lists component ids in output order, and fb tells for each component id whether it is
	 * used. The first pass counts the selected ids to size users; the second keeps the selected
	 * ids in fs order. They are then joined by sep without a trailing separator. Example: fs
	 * {0,2,3,1,4} with fb {true,false,true,true,false} gives users {0,2,3}, that is template name,
	 * year and month. fs needs at least fb.length entries, each a valid index into fb, and at
	 * least one component must be selected, since users[0] is read even when users is empty.
	 */
	public static String buildPathWith(AbstractReportTemplate template, int[] fs, boolean[] fb, String sep) {
		String pathRepr = "";

		int k = 0;
		for (int i = 0; i < fb.length; ++i) {
			if (fb[i]) {
				k++;
			}
		}

		int[] users = new int[k]; // number of selected components

		k = 0;
		for (int i = 0; i < fb.length; ++i) {
			// The selection is looked up by the component id fs[i], not by the position i.
			if (fb[fs[i]]) {
				users[k++] = fs[i];
			}
		}

		k = users.length - 1; // we must avoid adding an extra separator so no
								// we go till length - 1 and add the last
		int i;
		for (i = 0; i < k; ++i) {
			pathRepr += template.getPathComponent(users[i]) + sep;
		}
		pathRepr += template.getPathComponent(users[i]);
		// Every run of whitespace is removed, including whitespace inside components, so "My
		// Report" becomes "MyReport".
		if (ReportHtmlHelper.isTrimSpacesFromReportName()) {
			pathRepr = pathRepr.replaceAll("\\s+", "");
		}
		return pathRepr;
	}

	public void setLocalCssStyleFlag(boolean flag) {
		putBoolean(KEY_IS_LOCAL_CSS_STYLE, flag);
	}

	public boolean isLocalCssStyleFlag() {
		return getBoolean(KEY_IS_LOCAL_CSS_STYLE, DEFAULT_FLAG_TRUE_2);
	}

	public void setCssStyleEmbedded(boolean flag) {
		putBoolean(KEY_IS_CSS_STYLE_EMBEDDED, flag);
	}

	public boolean isCssStyleEmbedded() {
		return getBoolean(KEY_IS_CSS_STYLE_EMBEDDED, DEFAULT_FLAG_TRUE_3);
	}

	public String getWebCssStyle() {
		return getString(KEY_WEB_CSS_STYLE, EMPTY_STRING);
	}

	public void setWebCssStyle(String value) {
		putString(KEY_WEB_CSS_STYLE, value);
	}

	/**
	 * The stored name, or "classic" when none is stored, is passed through
	 * ReportHtmlBuilder.stripCssPath before it is returned.
	 */
	public String getLocalCssStyle() {
		return ReportHtmlBuilder.stripCssPath(getString(KEY_LOCAL_CSS_STYLE, STYLE_CLASSIC));
	}

	public void setLocalCssStyle(String value) {
		putString(KEY_LOCAL_CSS_STYLE, value);
	}

	public void setGlobalStyle(boolean flag) {
		putBoolean(KEY_USE_GLOBAL_STYLE, flag);
	}

	public boolean isGlobalStyle() {
		return getBoolean(KEY_USE_GLOBAL_STYLE, DEFAULT_FLAG_TRUE);
	}

	/**
	 * Base directory, a separator when the base lacks one, then the folder name plus ".zip". This
	 * path is built independently of createZipFile, which derives its name from the output file
	 * path.
	 */
	public String getZipFilePath() {
		StringBuffer buffer = new StringBuffer(getBaseDir());
		if (!getBaseDir().endsWith(File.separator)) {
			buffer.append(File.separator);
		}
		buffer.append(getFolderName());
		buffer.append(".zip");
		return buffer.toString();
	}

	public void setRankGenerateAsZip(boolean flag) {
		putBoolean(KEY_RANK_GENERATE_AS_ZIP, flag);
	}

	public void setUseInsertEmailFileText(boolean flag) {
		putBoolean(KEY_USE_INSERT_EMAIL_FILE_TEXT, flag);
	}

	public boolean isUseInsertEmailFileText() {
		return getBoolean(KEY_USE_INSERT_EMAIL_FILE_TEXT, DEFAULT_FLAG_FALSE);
	}

	public void setInsertEmailFileTextPath(String value) {
		putString(KEY_INSERT_EMAIL_FILE_TEXT_PATH, value);
	}

	public String getInsertEmailFileTextPath() {
		return getString(KEY_INSERT_EMAIL_FILE_TEXT_PATH, EMPTY_STRING_2);
	}

	public boolean isRankGenerateAsZip() {
		return getBoolean(KEY_RANK_GENERATE_AS_ZIP, false);
	}

	@Override
	public Set getKeys() {
		return resultSet.GetKeys();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		// Booleans are stored as "1" or "0", the only format getBoolean reads back reliably.
		int v = value ? 1 : 0;

		resultSet.PutKeyValue(key, String.valueOf(v));
	}

	@Override
	public void putInt(String key, int value) {
		resultSet.PutKeyValue(key, String.valueOf(value));
	}

	@Override
	public void putLong(String key, long value) {
		resultSet.PutKeyValue(key, String.valueOf(value));
	}

	@Override
	public void putString(String key, String value) {
		resultSet.PutKeyValue(key, value);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		// Values must be Strings or the cast fails. An absent key or unparsable text gives def;
		// any parsed number other than 1 gives false, so "2" reads false and "true" reads as def.
		String v = (String) resultSet.GetValue(key, null);

		int vi = def ? 1 : 0;

		try {
			if (v != null) {
				vi = Integer.parseInt(v);
			}
		} catch (NumberFormatException nfx) {
			vi = def ? 1 : 0;
		}

		return (vi == 1) ? true : false;
	}

	/**
	 * An absent key or non-numeric text such as "abc" returns def; "12" returns 12.
	 */
	@Override
	public int getInt(String key, int def) {
		String v = (String) resultSet.GetValue(key, null);

		int vi = def;

		try {
			if (v != null) {
				vi = Integer.parseInt(v);
			}
		} catch (NumberFormatException nfx) {
			vi = def;
		}

		return vi;
	}

	@Override
	public String getString(String key, String def) {
		// A stored empty string is returned as is; def is used only when the key is absent.
		String v = (String) resultSet.GetValue(key, null);
		if (v != null) {
			return v;
		}
		return def;
	}

	@Override
	public long getLong(String key, long def) {
		String v = (String) resultSet.GetValue(key, null);

		long vi = def;

		try {
			if (v != null) {
				vi = Long.parseLong(v);
			}
		} catch (NumberFormatException nfx) {
			vi = def;
		}

		return vi;
	}

	/**
	 * Writes the default values of the listed keys; any other key in resultSet is left unchanged.
	 */
	public void resetDefaults(AbstractProject project) {

		setTempletizedFlag(false);
		// -1 is the day value written on reset.
		putInt(KEY_DAY, -1);

		putBoolean(KEY_CUSTOM_HAS_DEFAULT_NAME, true);
		putBoolean(KEY_CUSTOM_HAS_DATE_IN_NAME, true);

		putBoolean(KEY_CUSTOM_HAS_TIME_IN_NAME, false);

		putBoolean(KEY_SHOW_LEGEND, true);
		putBoolean(KEY_SHOW_LEGEND_EACH_PAGE, false);

		putBoolean(KEY_SAVE_TEMPLETIZED, true);
		putInt(KEY_CHART_MIN_VALUE, 0);
		putInt(KEY_CHART_MAX_VALUE, 0);
		putInt(KEY_CHART_START_DATE, 0);
		putInt(KEY_CHART_STOP_DATE, 0);
		putInt(KEY_CHART_TIME_RANGE_INDEX, TIME_RANGE_ZERO);
		putInt(KEY_CHART_POS_RANGE_INDEX, POS_NONE);

		putBoolean(KEY_USE_GLOBAL_STYLE_2, DEFAULT_FLAG_TRUE);
		putBoolean(KEY_USE_DEFAULT_EMAIL_SUBJECT, DEFAULT_FLAG_TRUE_4);
		// Written as true here, while isAppendProjectNameSubject falls back to false only when the
		// key is absent.
		putBoolean(KEY_APPEND_PROJECT_NAME_SUBJECT, DEFAULT_FLAG_TRUE_4);
		putString(KEY_EMAIL_SUBJECT_TEXT, EMPTY_STRING_2);

		setNotifyEmail(false);

		// default custom path: template name, year and month
		setPathOrder(PATH_DEFAULT_ORDER);
		setPathSelection(PATH_DEFAULT_SELECTION);
		setFtpPathOrder(PATH_DEFAULT_ORDER);
		setFtpPathSelection(PATH_DEFAULT_SELECTION);
	}

	public void setFilterValue(int i, int v) {
		putInt(FILTER_KEY_PREFIX + i, v);
	}

	public int getFilterValue(int i) {
		return getInt(FILTER_KEY_PREFIX + i, 0);
	}

	public boolean isUseHeaderFooter() {
		return getBoolean(KEY_USE_HEADER_FOOTER, false);
	}

	public void setUseHeaderFooter(boolean flag) {
		putBoolean(KEY_USE_HEADER_FOOTER, flag);
	}

	/**
	 * Returns the value stored under the id as decimal text, or -1 when the set is null or the key
	 * is missing; non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	private int readIntFromSet(int id, HashtableResultSet hrs) {
		if (hrs == null) {
			return -1;
		}

		String r = (String) hrs.GetValue(Integer.toString(id));
		if (r == null) {
			return -1;
		} else {
			return Integer.parseInt(r);
		}
	}

	public void load(final ApplicationDatabase db, final ProjectDatabase3 pDb, String title, int version) {
		loadInternal(db, pDb, title, version, true);
	}

	/**
	 * Order matters here. The settings callback must run first because it sets ftpResultSet and
	 * fills htRes; the header/footer id, FTP ids and options are read from those results
	 * afterwards. The subclass load runs only when doLoad is true, and the email recipients come
	 * last.
	 */
	private void loadInternal(final ApplicationDatabase db, final ProjectDatabase3 pDb, String title, int version,
			boolean doLoad) {
		this.title = title;
		setVersion(version);
		// read the data from database
		final HashtableResultSet htRes = new HashtableResultSet(new int[] { 0, -1, 1 });
		AbstractProject.readApplicationSettings(db, new ProjectDataAccess() {

			@Override
			public void execute() throws SQLite.Exception, ConfigurationException {

				// Without projectInformation the FTP settings are read on every load; with one
				// they are read once, stored through ProjectInformation, and reused by later
				// loads.
				if (projectInformation == null) {
					ftpResultSet = ReportSettings.loadFtpSettings(this, ftpResultSet);
				} else {
					if (ProjectInformation.GetReportsFTPResultSet() == null) {
						ftpResultSet = ReportSettings.loadFtpSettings(this, ftpResultSet);
						ProjectInformation.SetReportsFTPResultSet(ftpResultSet);
					} else {
						ftpResultSet = ProjectInformation.GetReportsFTPResultSet();
					}

				}

				if (projectInformation == null) {
					ReportSettings.loadHeaderFooterTemplates(this, htRes);
				} else {
					// When projectInformation already holds a header/footer set, htRes stays empty
					// here and the set from projectInformation is used below instead.
					if (projectInformation.GetReportsHFResultSet() == null) {
						ReportSettings.loadHeaderFooterTemplates(this, htRes);
						projectInformation.SetReportsHFResultSet(htRes);
					}
				}

			}

			@Override
			public String getTitle() {
				return "AbstractReportTemplateReader";
			}

		});

		HashtableResultSet hfRS = null;
		if (projectInformation != null) {
			hfRS = projectInformation.GetReportsHFResultSet();
		} else {
			hfRS = htRes;
		}

		// Looks up this template's id in the header/footer set; -1 when it is not listed.
		int hfSetId = readIntFromSet(getId(), hfRS);
		setHfSetId(hfSetId, db);

		if (projectInformation != null) {
			ftpBook = ProjectInformation.GetFTPBook();
		} else {
			ftpBook = ReportSettings.loadFtpProfiles(db, null);
		}

		// Relies on the callback above having set ftpResultSet.
		setFtpIds(ftpResultSet.GetFTPIds(this.getId()));
		// The old options are cleared before the reload, so keys missing from the database do not
		// survive; a template not stored yet (id -1) has none there and keeps those set on it.
		if (getId() != -1) {
			resultSet.CleanupAll();
			// The value returned by loadReportTemplateOptionsInto replaces the field.
			resultSet = ReportSettings.loadReportTemplateOptionsInto(resultSet, this.getId(), db);
		}

		// False when called through loadFrom, which passes no project database.
		if (doLoad) {
			doLoadWithId(pDb, db, title, version);
		}

		HashtableResultSet emailRS = null;
		// Without projectInformation a fresh email set is used on each load; otherwise one shared
		// set is created on first use and reused, and the project's address book is passed along.
		if (projectInformation == null) {
			emailRS = new HashtableResultSet(new int[] { 0, 1, 2 });
		} else {
			if (ProjectInformation.GetReportEmails() == null) {
				ProjectInformation.SetReportEmails(new HashtableResultSet(new int[] { 0, 1, 2 }));
			}
			emailRS = ProjectInformation.GetReportEmails();
		}

		setClientFiles(ReportSettings.loadReportEmailsFor(this.getId(), db, projectInformation == null ? null
				: ProjectInformation.GetAddressBook(), emailRS));
	}

	/**
	 * Reloads using the current title text, version -1 and the storage of the given settings,
	 * without calling the subclass's doLoadWithId.
	 */
	public void loadFrom(ReportSettings emailSettings) {
		loadInternal(emailSettings.getStorage(), null, title, -1, false);
	}

	/**
	 * Saving is done by the application storage's saveReportTemplate with the given project and
	 * this template.
	 */
	public void store(AbstractProject project, ApplicationDatabase storage) {
		AbstractApplication.GetApplicationStorage().saveReportTemplate(project, this);
	}

	public abstract void doLoadWithId(ProjectDatabase3 db, ApplicationDatabase storage, String title, int version);

	public abstract void doLoad(ProjectDatabase3 db, ApplicationDatabase storage);

	/** Saves the input selection of the template (its engines, keywords, pages) in the project database. */
	public abstract void saveSelection(ProjectDatabase3 project, ApplicationDatabase storage);

	/**
	 * Queries ftpResultSet only while the field is null and returns null when neither is
	 * available; once the array is set it is kept until setFtpIds replaces it.
	 */
	public int[] getFtpIds() {
		if (ftpIds == null) {
			ftpIds = ftpResultSet == null ? null : ftpResultSet.GetFTPIds(this.getId());
		}
		return ftpIds;
	}

	public void setFtpIds(int[] ftpIds) {
		this.ftpIds = ftpIds;
	}

	public ArrayList getStoredList(int id) {
		return AbstractApplication.GetApplicationStorage().getClientFtpIds(id);
	}

	public void setCreateFtpTempletizedPath(boolean set) {
		putBoolean(KEY_FTP_TEMPLETIZED_PATH, set);
	}

	public boolean isCreateFtpTempletizedPath() {
		return getBoolean(KEY_FTP_TEMPLETIZED_PATH, false);
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this template's
	 * recipients.
	 */
	public ArrayList getClientFiles() {
		return clientFiles;
	}

	/**
	 * The existing list is cleared and refilled in place, so the argument must not be that same
	 * list. Every element must be a Recipient, and entries with a null address are dropped.
	 */
	public void setClientFiles(ArrayList clientFiles) {
		if (this.clientFiles == null) {
			this.clientFiles = new ArrayList();
		} else {
			this.clientFiles.clear();
		}

		if (clientFiles != null) {
			for (Iterator i = clientFiles.iterator(); i.hasNext();) {
				Recipient r = (Recipient) i.next();
				if (r.getAddress() != null) {
					this.clientFiles.add(r);
				}
			}
		}
	}

	/**
	 * Volatile, so a value written on one thread is seen by other threads that read it.
	 */
	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	public void setTempletizedFlag(boolean isTempletized) {
		this.templatizedFlag = isTempletized;
	}

	public boolean isTempletizedFlag() {
		return this.templatizedFlag;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getBasePath() {
		// Never returns null; an unset base path reads as an empty string.
		return basePath == null ? "" : basePath;
	}

	public int getType() {
		return getInt(KEY_TYPE, 0);
	}

	public void setType(int type) {
		putInt(KEY_TYPE, type);
	}

	public int getFilter() {
		return getInt(KEY_FILTER, 0);
	}

	public void setFilter(int filter) {
		putInt(KEY_FILTER, filter);
	}

	public boolean isEmail() {
		return getBoolean(KEY_EMAIL, false);
	}

	public void setEmail(boolean email) {
		putBoolean(KEY_EMAIL, email);
	}

	public boolean isNotifyEmail() {
		return getBoolean(KEY_NOTIFY_EMAIL, false);
	}

	public void setNotifyEmail(boolean notifyEmail) {
		putBoolean(KEY_NOTIFY_EMAIL, notifyEmail);
	}

	public boolean isCharts() {
		return getBoolean(KEY_CHARTS, true);
	}

	public void setCharts(boolean charts) {
		putBoolean(KEY_CHARTS, charts);
	}

	public boolean isSave() {
		return getBoolean(KEY_SAVE, true);
	}

	public void setSave(boolean flag) {
		putBoolean(KEY_SAVE, flag);
	}

	/**
	 * When the file option is on, the text comes from the file at the stored path; if reading
	 * fails the error is logged and null is returned instead of the stored text.
	 */
	public String getEmailText() {
		String res = null;
		if (!isUseInsertEmailFileText()) {
			res = getString(KEY_EMAIL_TEXT, "");
		} else {
			String path = getInsertEmailFileTextPath();
			File f = new File(path);
			try {
				res = FileUtils.readFile(f);
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Cannot read email text file " + f.getAbsolutePath(), e);
			}
		}
		return res;
	}

	public void setEmailText(String text) {
		putString(KEY_EMAIL_TEXT, text);
	}

	public boolean isColor() {
		return getBoolean(KEY_COLOR, true);
	}

	public void setColor(boolean color) {
		putBoolean(KEY_COLOR, color);
	}

	public abstract void setTemplateKind(int templateKind);

	public abstract int getTemplateKind();

	public int getHfSetId() {
		return hfSetId;
	}

	/**
	 * -1 clears headerFooter. Any other id builds a CompanyInfo named from the header/footer list:
	 * read from the given database, from application storage when the database is null, or from
	 * ProjectInformation when projectInformation is set. The name is null when the id is not in
	 * the list, and details are loaded only when projectInformation is null.
	 */
	public void setHfSetId(int hfSetId, ApplicationDatabase database) {
		this.hfSetId = hfSetId;
		if (this.hfSetId == -1) {
			headerFooter = null;
		} else {
			headerFooter = new CompanyInfo(this.hfSetId);

			DoubleHashtableResultSet setRs = null;
			if (projectInformation == null) {
				if (database != null) {
					setRs = ReportSettings.loadHeaderFooterList(database, null);
				} else {
					setRs = AbstractApplication.GetApplicationStorage().getHeaderFooterList();
				}

			} else {
				setRs = ProjectInformation.GetHFResultSet();
			}

			String r = (String) setRs.GetValue(Integer.toString(this.hfSetId));
			headerFooter.setName(r);

			if (projectInformation == null) {
				if (database != null) {
					headerFooter.load(database);
				} else {
					headerFooter.load();
				}
			}

		}
	}

	/**
	 * Passing no database makes setHfSetId read from application storage when projectInformation
	 * is null.
	 */
	public void setHfSetIdOnly(int id) {
		setHfSetId(id, null);
	}

	/**
	 * Falls back to -1 when the current id is no longer in the application storage's header/footer
	 * list, then rebuilds headerFooter for the resulting id.
	 */
	public final void refreshHfSetId() {

		DoubleHashtableResultSet setRs = AbstractApplication.GetApplicationStorage().getHeaderFooterList();

		if ((String) setRs.GetValue(Integer.toString(this.hfSetId)) == null) {
			hfSetId = -1;
		}
		setHfSetIdOnly(hfSetId);
	}

	/**
	 * Returns null while the header/footer option is off, even if a set id is held.
	 */
	public CompanyInfo getHeaderFooter() {
		if (!isUseHeaderFooter()) {
			return null;
		}
		return headerFooter;
	}

	public boolean isLegend() {
		return getBoolean(KEY_LEGEND, true);
	}

	public void setLegend(boolean legend) {
		putBoolean(KEY_LEGEND, legend);
	}

	public void setOpen(boolean open) {
		putBoolean(KEY_OPEN, open);
	}

	public boolean isOpen() {
		return getBoolean(KEY_OPEN, true);
	}

	public static final String IMAGES_DIR = "images";

	/**
	 * The base directory, a separator when the base lacks one, then "images"; for a base of "out"
	 * this gives "out" + separator + "images".
	 */
	public String getImagesPath() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getBaseDir());
		if (!getBaseDir().endsWith(File.separator)) {
			buffer.append(File.separator);
		}
		buffer.append(IMAGES_DIR);
		return buffer.toString();
	}

	public String getStyleSubdir() {
		// Always uses a forward slash, whatever the platform separator.
		return KEY_STYLE_DIR + "/";
	}

	/**
	 * Builds the report file name; the date part is the report's base date.
	 */
	public String buildReportTitle(ProjectInformation pi) {
		JulianDay today = new JulianDay();
		int today_jd = today.GetJulianDay();
		int base_jd = getBaseJulianDay(pi);

		Date base_date = null;
		// When the base day is today, the current moment is used so the time part reflects now;
		// otherwise the Gregorian date of the base day is used.
		if (today_jd != base_jd) {
			JulianDay baseDate = new JulianDay(getBaseJulianDay(pi));
			base_date = baseDate.GetGregorianDate();
		} else {
			base_date = new Date();
		}

		String base = null;
		String date = null;
		String name = null;

		// The base name is the template name, or the localized "manager.new.title" when the
		// template has none.
		if (this.getTemplateName() != null) {
			name = this.getTemplateName();
		} else {
			ResourceBundle guiRes = AbstractApplication.getResourceBundle();
			name = LocalizedStrings.getString(guiRes, "manager.new.title");
		}

		// The project name comes from pi, or from the title text when pi is null.
		String project_name = null;
		if (pi != null) {
			project_name = pi.GetProjectName();
		} else {
			project_name = title;
		}

		// The custom name is used only when the default-name flag is off and the name is not
		// empty. Example: template "Weekly", project "Shop", project-in-name and date on, time off
		// gives "Weekly_Shop_" followed by the date as yyyy-MM-dd.
		if (isCustomHasDefaultName() || getCustomFileName() == null || getCustomFileName().length() == 0) {
			base = name;
		} else {
			base = getCustomFileName();
		}

		if (isCustomHasProjectInName()) {
			base = base + "_" + project_name;
		}

		if (isCustomHasDateInName()) {
			SimpleDateFormat sdf = null;
			if (isCustomHasTimeInName()) {
				sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm");
			} else {
				sdf = new SimpleDateFormat("yyyy-MM-dd");
			}
			date = sdf.format(base_date);
			base = base + "_" + date;
		}

		if (ReportHtmlHelper.isTrimSpacesFromReportName()) {
			base = base.replaceAll("\\s+", "");
		}

		return base;
	}

	/**
	 * True only when templateKind equals 1.
	 */
	public boolean isTypeOne() {
		return templateKind == 1;
	}

	public int getTemplateKindValue() {
		return templateKind;
	}

	public void setTemplateKindValue(int templateKind) {
		this.templateKind = templateKind;
	}

	public abstract String getDefaultPath();

	/**
	 * With the project reports path option on (the default), the folder is the project's reports
	 * folder, or getDefaultPath when pi is null. With it off, the folder is the stored KEY_PATH,
	 * which defaults to ReportHtmlHelper.getReportsFolder().
	 */
	public String getOutputDir(ProjectInformation pi) {
		String dir = null;
		if (isUseProjectReportsPath()) {
			if (pi == null) {
				dir = getDefaultPath();
			} else {
				dir = AbstractProject.resolveReportsFolder(pi);
			}
		} else {
			dir = getDefaultPathValue();
		}
		return dir;
	}

	/**
	 * With a null pi the base directory is returned and the templetized option is ignored;
	 * otherwise the component path from buildPath is appended when that option is on, which is its
	 * default.
	 */
	public String getFullPath(ProjectInformation pi) {
		if (pi == null) {
			return getBaseDir();
		}
		String fullPath = getOutputDir(pi);
		if (isSaveTempletized()) {
			fullPath += File.separator + AbstractReportTemplate.buildPath(this);
		}
		return fullPath;
	}

	public String getDefaultPathValue() {
		return getString(KEY_PATH, ReportHtmlHelper.getReportsFolder());
	}

	public abstract String getBaseDir();

	public void setPath(String path) {
		putString(KEY_PATH, path);
	}

	public void setSendEmailConfirmation(boolean notification) {
		putBoolean(KEY_SEND_EMAIL_CONFIRMATION, notification);
	}

	public boolean isSendEmailConfirmation() {
		return getBoolean(KEY_SEND_EMAIL_CONFIRMATION, true);
	}

	public void setUploadAsZip(boolean flag) {
		putBoolean(KEY_UPLOAD_AS_ZIP, flag);
	}

	public boolean isUploadAsZip() {
		return getBoolean(KEY_UPLOAD_AS_ZIP, false);
	}

	public boolean isUseFtp() {
		return getBoolean(KEY_USE_FTP, false);
	}

	public void setUseFtp(boolean val) {
		putBoolean(KEY_USE_FTP, val);
	}

	public void setZip(boolean flag) {
		putBoolean(KEY_ZIP, flag);
	}

	public boolean isZip() {
		return getBoolean(KEY_ZIP, false);
	}

	/**
	 * Read as an int while setChartMin stores a long; a stored value outside the int range fails
	 * Integer.parseInt and reads back as 0.
	 */
	public int getChartMin() {
		return getInt(KEY_CHART_MIN_VALUE, 0);
	}

	public void setChartMin(long min) {
		putLong(KEY_CHART_MIN_VALUE, min);
	}

	public int getChartMax() {
		return getInt(KEY_CHART_MAX_VALUE, 0);
	}

	public void setChartMax(long max) {
		putLong(KEY_CHART_MAX_VALUE, max);
	}

	public int getChartPosRange() {
		return getInt(KEY_CHART_POS_RANGE_INDEX, POS_NONE);
	}

	public void setChartPosRange(int chartPosRange) {
		putInt(KEY_CHART_POS_RANGE_INDEX, chartPosRange);
	}

	public int getChartStart() {
		return getInt(KEY_CHART_START_DATE, -1);
	}

	public void setChartStart(int start) {
		putInt(KEY_CHART_START_DATE, start);
	}

	/**
	 * Indexes one to five count back from today's Julian day, so index 2 gives today minus 30.
	 * Index zero gives 0. Any other index, including negative ones, uses the stored start, or 0
	 * when that is unset (-1) or not positive.
	 */
	public int getChartFromDate() {
		switch (getChartTimeRange()) {
		case TIME_RANGE_ZERO:
			return 0;
		case TIME_RANGE_ONE:
			return new JulianDay().GetJulianDay() - DAYS_WEEK;
		case TIME_RANGE_TWO:
			return new JulianDay().GetJulianDay() - DAYS_MONTH;
		case TIME_RANGE_THREE:
			return new JulianDay().GetJulianDay() - DAYS_QUARTER;
		case TIME_RANGE_FOUR:
			return new JulianDay().GetJulianDay() - DAYS_HALF_YEAR;
		case TIME_RANGE_FIVE:
			return new JulianDay().GetJulianDay() - DAYS_YEAR;
		default:
			if (getChartStart() <= 0) {
				return 0;
			} else {
				return getChartStart();
			}
		}
	}

	/**
	 * Only indexes above five use the stored stop, which is -1 when unset; every other index,
	 * including negative ones, ends today.
	 */
	public int getChartToDate() {
		if (getChartTimeRange() > TIME_RANGE_FIVE) {
			return getChartStop();
		} else {
			return new JulianDay().GetJulianDay();
		}
	}

	public int getChartStop() {
		return getInt(KEY_CHART_STOP_DATE, -1);
	}

	public void setChartStop(int stop) {
		putInt(KEY_CHART_STOP_DATE, stop);
	}

	public int getChartTimeRange() {
		return getInt(KEY_CHART_TIME_RANGE_INDEX, TIME_RANGE_ZERO);
	}

	public void setChartTimeRange(int range) {
		putInt(KEY_CHART_TIME_RANGE_INDEX, range);
	}

	public String getCustomFileName() {
		// Returns an empty string while the default-name flag is on, whatever name is stored.
		if (isCustomHasDefaultName()) {
			return "";
		}
		return getString(KEY_CUSTOM_FILE_NAME, "");
	}

	public void setCustomFileName(String customFileName) {
		putString(KEY_CUSTOM_FILE_NAME, customFileName);
	}

	// get the FTP path components selection
	public boolean[] getFtpPathSelection() {
		boolean[] res = new boolean[PATH_DEFAULT_ORDER.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = false;
		}
		String r = getString(KEY_TEMPLETIZED_FTP_SELECTION, null);
		if (r != null) {
			String[] path = r.split(",");
			for (int i = 0; i < path.length; i++) {
				int j = 1;
				try {
					j = Integer.parseInt(path[i]);
				} catch (Exception e) {
					j = 1;
				}
				res[i] = (j == 1 ? true : false);
			}
		} // nothing stored yet: use the alternative selection
		else {
			res = PATH_ALT_SELECTION;
		}
		return res;
	}

	// set the FTP path components selection
	public void setFtpPathSelection(boolean[] pathSelection) {
		if (pathSelection == null) {
			pathSelection = new boolean[PATH_DEFAULT_SELECTION.length];
		}
		// building the path components selection
		StringBuffer pathSelectionStr = new StringBuffer();
		int i = 0;
		int k = pathSelection.length - 1; // we must avoid adding an extra
											// separator so no we go till length
											// - 1 and add 0 or 1 at the end
		for (i = 0; i < k; i++) {
			pathSelectionStr.append((pathSelection[i] ? 1 : 0) + ",");
		}
		pathSelectionStr.append(pathSelection[i] ? 1 : 0);
		putString(KEY_TEMPLETIZED_FTP_SELECTION, pathSelectionStr.toString());
	}

	// set the custom file name path components selection
	public void setPathSelection(boolean[] pathSelection) {
		if (pathSelection == null) {
			pathSelection = new boolean[PATH_DEFAULT_SELECTION.length];
		}
		// building the path components selection
		StringBuffer pathSelectionStr = new StringBuffer();
		int i = 0;
		int k = pathSelection.length - 1; // we must avoid adding an extra
											// separator so no we go till length
											// - 1 and add 0 or 1 at the end
		for (i = 0; i < k; i++) {
			pathSelectionStr.append((pathSelection[i] ? 1 : 0) + ",");
		}
		pathSelectionStr.append(pathSelection[i] ? 1 : 0);
		putString(KEY_TEMPLETIZED_PATH_SELECTION, pathSelectionStr.toString());
	}

	// get the custom file name path components selection
	public boolean[] getPathSelection() {
		boolean[] res = new boolean[PATH_DEFAULT_ORDER.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = false;
		}
		String r = getString(KEY_TEMPLETIZED_PATH_SELECTION, null);
		if (r != null) {
			String[] path = r.split(",");
			for (int i = 0; i < path.length; i++) {
				int j = 1;
				try {
					j = Integer.parseInt(path[i]);
				} catch (Exception e) {
					j = 1;
				}
				res[i] = (j == 1 ? true : false);
			}
		} // nothing stored yet: use the alternative selection
		else {
			res = PATH_ALT_SELECTION;
		}
		return res;
	}

	// set the FTP path components order
	public void setFtpPathOrder(int[] pathOrder) {
		if (pathOrder == null) {
			pathOrder = PATH_ALT_ORDER;
		}
		// building the path order
		StringBuffer pathOrderStr = new StringBuffer();
		int i = 0;
		int k = pathOrder.length - 1; // we must avoid adding an extra separator
										// so no we go till length - 1 and add
										// last value at the end
		for (i = 0; i < k; i++) {
			pathOrderStr.append(pathOrder[i] + ",");
		}
		pathOrderStr.append(pathOrder[i]);
		putString(KEY_TEMPLETIZED_FTP_ORDER, pathOrderStr.toString());
	}

	// get the FTP path components order
	public int[] getFtpPathOrder() {
		int[] res = new int[PATH_DEFAULT_ORDER.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = i;
		}
		String r = getString(KEY_TEMPLETIZED_FTP_ORDER, null);
		if (r == null) {
			res = PATH_ALT_ORDER;
		} else {
			String[] path = r.split(",");
			for (int i = 0; i < path.length; i++) {
				int j = -1;
				try {
					j = Integer.parseInt(path[i]);
				} catch (Exception e) {
					j = -1;
				}
				res[i] = j;
			}
		}
		return res;
	}

	// set the custom file name path components order
	public void setPathOrder(int[] pathOrder) {
		if (pathOrder == null) {
			pathOrder = PATH_ALT_ORDER;
		}
		// building the path order
		StringBuffer pathOrderStr = new StringBuffer();
		int i = 0;
		int k = pathOrder.length - 1; // we must avoid adding an extra separator
										// so no we go till length - 1 and add
										// last value at the end
		for (i = 0; i < k; i++) {
			pathOrderStr.append(pathOrder[i] + ",");
		}
		pathOrderStr.append(pathOrder[i]);
		putString(KEY_TEMPLETIZED_PATH_ORDER, pathOrderStr.toString());
	}

	// get the custom file names components order
	public int[] getPathOrder() {
		int[] res = new int[PATH_DEFAULT_ORDER.length];
		for (int i = 0; i < res.length; i++) {
			res[i] = i;
		}
		String r = getString(KEY_TEMPLETIZED_PATH_ORDER, null);
		if (r == null) {
			res = PATH_ALT_ORDER;
		} else {
			String[] path = r.split(",");
			for (int i = 0; i < path.length; i++) {
				int j = -1;
				try {
					j = Integer.parseInt(path[i]);
				} catch (Exception e) {
					j = -1;
				}
				res[i] = j;
			}
		}
		return res;
	}

	public boolean isCustomHasDateInName() {
		return getBoolean(KEY_CUSTOM_HAS_DATE_IN_NAME, true);
	}

	public boolean isCustomHasTimeInName() {
		return getBoolean(KEY_CUSTOM_HAS_TIME_IN_NAME, false);
	}

	public void setCustomHasDateInName(boolean dateInName) {
		putBoolean(KEY_CUSTOM_HAS_DATE_IN_NAME, dateInName);
	}

	public void setCustomHasTimeInName(boolean timeInName) {
		putBoolean(KEY_CUSTOM_HAS_TIME_IN_NAME, timeInName);
	}

	public boolean isCustomHasDefaultName() {
		return getBoolean(KEY_CUSTOM_HAS_DEFAULT_NAME, true);
	}

	public void setCustomHasDefaultName(boolean defaultName) {
		putBoolean(KEY_CUSTOM_HAS_DEFAULT_NAME, defaultName);
	}

	public boolean isCustomHasProjectInName() {
		// When the key is absent, the default follows the default-name flag: true for default
		// names and false for custom names.
		boolean defaultHasink = isCustomHasDefaultName() ? true : false;

		return getBoolean(KEY_CUSTOM_HAS_PROJECT_IN_NAME, defaultHasink);
	}

	public void setCustomHasProjectInName(boolean projectInName) {
		putBoolean(KEY_CUSTOM_HAS_PROJECT_IN_NAME, projectInName);
	}

	public void setShowLegend(boolean flag) {
		putBoolean(KEY_SHOW_LEGEND, flag);
	}

	public boolean isShowLegend() {
		return getBoolean(KEY_SHOW_LEGEND, true);
	}

	public void setShowLegendOnEachPage(boolean flag) {
		putBoolean(KEY_SHOW_LEGEND_EACH_PAGE, flag);
	}

	public boolean isShowLegendOnEachPage() {
		// Reads true only while the legend itself is shown.
		return isShowLegend() && getBoolean(KEY_SHOW_LEGEND_EACH_PAGE, false);
	}

	/**
	 * Reads the KEY_TITLE option, unlike getTitleText, which returns the title field set by load.
	 */
	public String getTitle() {
		return getString(KEY_TITLE, "");
	}

	public void setTitle(String title) {
		putString(KEY_TITLE, title);
	}

	public int getGroupBy() {
		return getInt(KEY_GROUP_BY_VALUE, -1);
	}

	public void setGroupBy(int groupBy) {
		putInt(KEY_GROUP_BY_VALUE, groupBy);
	}

	public abstract int getReportId();

	public int getDateId() {
		return dateId;
	}

	public void setDateId(int dateId) {
		this.dateId = dateId;
	}

	public void setShowComparison(boolean value) {
		putBoolean(KEY_SHOW_COMPARISON, value);
	}

	public boolean isComparisonShown() {
		return getBoolean(KEY_SHOW_COMPARISON, true);
	}

	public int getPrevDay() {
		return getInt(KEY_PREV_DAY, -1);

	}

	public void setPrevDay(int prev_day) {
		putInt(KEY_PREV_DAY, prev_day);
	}

	/**
	 * Reads the same key and default as isComparisonShown.
	 */
	public boolean isComparisonEnabled() {
		return getBoolean(KEY_SHOW_COMPARISON, true);

	}

	public boolean isUseGlobalStyle() {
		return getBoolean(KEY_USE_GLOBAL_STYLE_2, true);
	}

	public void setUseGlobalStyle(boolean value) {
		putBoolean(KEY_USE_GLOBAL_STYLE_2, value);
	}

	/**
	 * When ReportHtmlBuilder reports a local style, an embedded style gives null and otherwise the
	 * path is the style directory plus the style name and ".css". Without a local style, useGlobal
	 * gives null and otherwise the web style name is returned.
	 */
	public String getCssFilePath(boolean useGlobal) {
		if (ReportHtmlBuilder.isLocalStyle(this)) { // use new styles
			if (ReportHtmlBuilder.isStyleEmbedded(this)) {
				return null;
			} else {
				String styleDir = getStyleDir();
				String cssStyle = ReportHtmlBuilder.getStyleName(this);
				return styleDir + File.separator + cssStyle + ".css";
			}
		}

		if (useGlobal) {
			return null;
		} else {
			return ReportHtmlBuilder.getWebStyleName(this);
		}
	}

	public String getStyleDir() {
		return getStyleDirPath(false);
	}

	/**
	 * A separator is added only when the base directory does not already end in the platform
	 * separator, '/' or '\\'. shortPath leaves out the "style" part, so a base "out" gives "out" +
	 * separator, and the full form gives "out" + separator + "style".
	 */
	public String getStyleDirPath(boolean shortPath) {
		Object storage = null;
		String baseDir = getBaseDir();
		String styleDir = shortPath ? "" : KEY_STYLE_DIR;
		if (baseDir.endsWith(File.separator) || baseDir.endsWith("/") || baseDir.endsWith("\\")) {
			storage = baseDir + styleDir;
		} else {
			storage = baseDir + File.separator + styleDir;
		}
		return (String) storage;
	}

	public String getEmailSubjectText() {
		return getString(KEY_EMAIL_SUBJECT_TEXT, "");
	}

	public void setEmailSubjectText(String emailSubjectText) {
		putString(KEY_EMAIL_SUBJECT_TEXT, emailSubjectText);
	}

	public void setSaveTempletized(boolean flag) {
		putBoolean(KEY_SAVE_TEMPLETIZED, flag);
	}

	public boolean isSaveTempletized() {
		return getBoolean(KEY_SAVE_TEMPLETIZED, true);
	}

	public void setUseProjectReportsPath(boolean val) {
		putBoolean(KEY_USE_PROJECT_REPORTS_PATH, val);
	}

	public boolean isUseProjectReportsPath() {
		return getBoolean(KEY_USE_PROJECT_REPORTS_PATH, DEFAULT_FLAG_TRUE_4);
	}

	public boolean isUseDefaultEmailSubject() {
		return getBoolean(KEY_USE_DEFAULT_EMAIL_SUBJECT, true);
	}

	public void setUseDefaultEmailSubject(boolean val) {
		putBoolean(KEY_USE_DEFAULT_EMAIL_SUBJECT, val);
	}

	public boolean isAppendProjectNameSubject() {
		return getBoolean(KEY_APPEND_PROJECT_NAME_SUBJECT, false);
	}

	public void setAppendProjectNameSubject(boolean val) {
		putBoolean(KEY_APPEND_PROJECT_NAME_SUBJECT, val);
	}

	/**
	 * Formats the current date with the application's formatter unless a date id is set, in which
	 * case that Julian day is formatted instead.
	 */
	public String getDateString() {
		String date = null;
		int datId = getDateId();
		date = AbstractApplication.GetDateFormatter().format(new GregorianCalendar().getTime());
		if (datId != -1) {
			date = AbstractApplication.GetDateFormatter().format(new JulianDay(datId).GetGregorianDate());
		}
		return date;
	}

	/**
	 * Uses the stored previous day first, then the subclass's getPrevDayRef, and gives an empty
	 * string when both are -1.
	 */
	public String getPrevDateString() {
		String prevDate = AbstractReportTemplate.EMPTY_STRING;
		int prevDate_jd = getPrevDay();
		if (prevDate_jd != -1) {
			prevDate = AbstractApplication.GetDateFormatter()
					.format(new JulianDay(prevDate_jd).GetGregorianDate());
		} else {
			prevDate_jd = getPrevDayRef();
			if (prevDate_jd != -1) {
				prevDate = AbstractApplication.GetDateFormatter().format(
						new JulianDay(prevDate_jd).GetGregorianDate());
			}
		}

		return prevDate;
	}

	public boolean isCustomizeXsl() {
		return getBoolean(KEY_CUSTOMIZE_XSL, false);
	}

	public void setCustomizeXsl(boolean customizeXsl) {
		putBoolean(KEY_CUSTOMIZE_XSL, customizeXsl);
	}

	public String getXslFile() {
		return getString(KEY_XSL_FILE, "");
	}

	public void setXslFile(String xslFile) {
		putString(KEY_XSL_FILE, xslFile);
	}

	public void setNoResults(boolean flag) {
		putBoolean(KEY_NO_RESULTS, flag);
	}

	public boolean isNoResults() {
		return getBoolean(KEY_NO_RESULTS, true);
	}

	public boolean isInsertPageBreak() {
		return getBoolean(KEY_INSERT_PAGE_BREAK, true);
	}

	public void setInsertPageBreak(boolean flag) {
		putBoolean(KEY_INSERT_PAGE_BREAK, flag);
	}

	public void setExtension(int type) {
		putInt(KEY_EXTENSION, type);
	}

	public int getExtension() {
		return getInt(KEY_EXTENSION, 0);
	}

	/**
	 * Collects the URLs of the selected FTP profiles only when FTP is on and ids exist; ids
	 * missing from the loaded FTP book are skipped. The URLs, the email text and the KEY_TITLE
	 * option are then passed to ReportHtmlHelper.replaceReportVariables.
	 */
	public String getFullTitle() {
		String title = getTitle();
		StringBuffer sBuf = new StringBuffer();
		int[] ids = getFtpIds();
		if (ids != null && isUseFtp()) {
			for (int i = 0; i < ids.length; i++) {
				FtpSettings fs = findItem(ids[i]);
				if (fs != null) {
					sBuf.append(fs.getUrl());
					if (i < ids.length - 1) {
						sBuf.append(", ");
					}
				}
			}
		}

		String fullTitle = ReportHtmlHelper.replaceReportVariables(getEmailText(), title, sBuf.toString());

		return fullTitle;
	}

	public abstract int getPrevDayRef();

	public abstract String getOutputFilePath();

	public abstract String getTemplateFilePath();

	public abstract String getFolderName();

	public abstract RecordSet getTemplateHandler();

	public abstract void applyProject(AbstractProject project);

	public abstract int[] getSelectedIds();

	public abstract String getDisplayLabel(int itemType);

	public abstract int[] getOrderIds();

	public abstract int[] getSubIds(int type);

	public abstract String getLabel(int id);

	public abstract String getFieldValue(int i, int j);

	public abstract Icon getIcon(int reportType, int j);

	public abstract boolean isEnabled();

	public abstract int[] getColumns();

	public abstract String getNameOf(int index);

	public abstract boolean hasItem(int id);

	public boolean isBoolFlag() {
		return boolFlag;
	}

	public void setBoolFlag(boolean boolFlag) {
		this.boolFlag = boolFlag;
	}

	/**
	 * The zip is created on first use and again whenever the file has gone from disk. If creation
	 * fails, the error is logged and the previous field value is returned, which may be null.
	 */
	public File getZipFile() {
		if (zipFile == null || !zipFile.exists()) {
			try {
				zipFile = createZipFile();
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Could not create zip file for template id " + getId(), e);
			}
		}
		return zipFile;
	}

	/**
	 * The zip takes the output file path without its extension plus ".zip", so "dir/report.html"
	 * gives "dir/report.zip". The output path must contain a '.', and its directory part, trailing
	 * separator included, is passed to FileUtils as templateFolderName.
	 */
	protected File createZipFile() throws IOException {
		String outputFilePath = getOutputFilePath();
		String zipFilePath = outputFilePath.substring(0, outputFilePath.lastIndexOf('.'));
		String templateFolderName = outputFilePath.substring(0,
				outputFilePath.lastIndexOf(File.separator) + 1);

		FileOutputStream fos = new FileOutputStream(zipFilePath + ".zip");
		ZipOutputStream zipOut = new ZipOutputStream(fos);

		// 2 is EXTENSION_TYPE_TWO; only then are the template and image folders added, and only
		// those that exist.
		boolean htmlTemplate = getExtension() == 2;
		if (htmlTemplate) {
			String templateDir = getTemplateFilePath();
			String imgDir = getImagesPath();

			File currentFile = new File(templateDir);
			if (currentFile.exists()) {
				FileUtils.addDirectoryToZip(templateDir, zipOut, templateFolderName, null);
			}
			currentFile = new File(imgDir);
			if (currentFile.exists()) {
				FileUtils.addDirectoryToZip(imgDir, zipOut, templateFolderName, null);
			}
		}

		String currentFilePath = getOutputFilePath();
		// create zip
		File currentFile = new File(currentFilePath);
		// The output file itself is added for every extension type.
		FileUtils.addFileToZip(zipOut, currentFile, templateFolderName);

		zipOut.close();
		return new File(zipFilePath + ".zip");
	}

	public void setNames(String[] disStyleNames) {
		this.styleNames = disStyleNames;
	}

	public String[] getNames() {
		return styleNames;
	}

	/**
	 * Builds the application folder plus "temp", creating that directory when missing, then the
	 * output file's base name without its extension plus "e.html"; an output "weekly.html" gives
	 * "weeklye.html" there. The output file name must contain a '.'.
	 */
	public String getTempHtmlPath() {
		String path = getOutputFilePath();
		StringBuffer outputDir = new StringBuffer();
		outputDir.append(AbstractApplication.GetApplicationFolder());
		outputDir.append(File.separator);
		outputDir.append("temp");
		File temp = new File(outputDir.toString());
		if (!temp.exists() || !temp.isDirectory()) {
			temp.mkdirs();
		}
		outputDir.append(File.separator);
		outputDir.append(path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf(".")));
		outputDir.append("e.html");
		return outputDir.toString();
	}

	/**
	 * The subclass load runs first, with the project's database, the application storage, the
	 * project name and the project id. TemplateReader then reads the stored options, header/footer
	 * id, FTP ids and recipients, and its result set becomes this template's resultSet. Because
	 * the reader is reused, a later call's init clears that same set before reading it again.
	 */
	public void loadFromProjectStorage(AbstractProject project) {

		doLoadWithId(project.GetProjectStorage().getDatabase(), AbstractApplication.GetApplicationStorage()
				.getStorage(), project.getProjectName(), project.GetID());

		AddressBook clAb = AbstractApplication.GetApplicationStorage().getAddressBook();

		if (reader == null) {
			reader = new TemplateReader();
		}
		reader.init(project, clAb);
		project.readDatabases(reader);

		setHfSetIdOnly(reader.getLastId());
		setFtpIds(reader.getTemplateIds());
		// Copied first because getTemplateClientFiles returns this template's own list, which
		// setClientFiles clears before reading its argument.
		setClientFiles(reader.getTemplateClientFiles() == null ? null : new ArrayList(reader.getTemplateClientFiles()));
		resultSet = reader.getResultSet();

		// Project id -1 stands for the shared storage entry; the current project id sets flagG.
		matched = ProjectBase.storageContains(-1, this.getId());
		flagG = ProjectBase.storageContains(project.GetID(), this.getId());

	}

	/**
	 * Created on first use by loadFromProjectStorage and reused afterwards.
	 */
	private TemplateReader reader;

	/**
	 * loadFromProjectStorage passes an instance to project.readDatabases and then reads the
	 * results through the getters; execute writes ftpIds and clientFiles of the enclosing template
	 * directly.
	 */
	class TemplateReader extends ProjectDataAccess {
		private AbstractProject project = null;
		private int lastId = -1;
		private HashtableResultSet resultSet = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
		private AddressBook storage;

		/**
		 * Must be called before each use; it resets lastId and clears the reader's result set.
		 */
		public void init(AbstractProject project, AddressBook storage) {
			this.project = project;
			lastId = -1;
			this.storage = storage;
			resultSet.CleanupAll();
		}

		@Override
		public void execute() throws SQLite.Exception {
			ProjectBase pb = this.project.GetProjectStorage();
			// The set returned by readInto replaces the reader's own set.
			resultSet = pb.readInto(resultSet, AbstractReportTemplate.this.getId(), this);
			lastId = pb.getHeaderFooterId(AbstractReportTemplate.this.getId(), this);

			ftpIds = pb.getFtpProfileIds(AbstractReportTemplate.this.getId(), this);
			setClientFiles(pb.loadKeyedEntries(AbstractReportTemplate.this.getId(), this, storage));
		}

		public ArrayList getTemplateClientFiles() {
			return AbstractReportTemplate.this.clientFiles;
		}

		public int[] getTemplateIds() {
			return AbstractReportTemplate.this.ftpIds;
		}

		public int getLastId() {
			return lastId;
		}

		public HashtableResultSet getResultSet() {
			return resultSet;
		}

		@Override
		public String getTitle() {
			return "ReportTemplateReader";
		}

	}

	@Override
	public String toString() {
		// Gives text such as "[ 5 : Weekly ]" for id 5 and template name "Weekly".
		return "[ " + getId() + " : " + templateName + " ]";
	}

	public boolean isFlagV() {
		return flagV;
	}

	public void setFlagV(boolean flagV) {
		this.flagV = flagV;
	}

	public void setCustomPrevious(boolean set) {
		putBoolean(KEY_CUSTOM_PREVIOUS_DATE, set);
	}

	public void setCustomPreviousValue(int value) {
		putInt(KEY_CUSTOM_PREVIOUS_DATE_VALUE, value);
	}

	public boolean isCustomPrevious() {
		return getBoolean(KEY_CUSTOM_PREVIOUS_DATE, false);
	}

	public int getCustomPreviousValue() {
		// Returns 7 when no value is stored.
		return getInt(KEY_CUSTOM_PREVIOUS_DATE_VALUE, 7);
	}

	private ReportFTPResultSet ftpResultSet;
	private FtpBook ftpBook;

	/**
	 * Profiles are matched by comparing the id with getId(). Returns null when no book is loaded or
	 * nothing matches.
	 */
	public FtpSettings findItem(int id) {
		if (ftpBook == null) {
			return null;
		}
		Set set = ftpBook.getProfiles();
		// The first profile with a matching id in the set's iteration order is returned.
		for (Iterator it = set.iterator(); it.hasNext();) {
			FtpSettings fs = (FtpSettings) it.next();
			if (fs.getId() == id) {
				return fs;
			}
		}
		return null;
	}

	public boolean isDisabled() {
		return false;
	}
	
	private boolean available = false;

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Always false for a template that is not templetized.
	 */
	public boolean isMatched() {
		return !isTempletizedFlag() ? false : matched;
	}

	/**
	 * On a template that is not templetized the value is forced to false, so calling
	 * setTempletizedFlag(true) afterwards still leaves matched false.
	 */
	public void setMatched(boolean matched2) {
		if( ! isTempletizedFlag() ) {
			matched2 = false;
		}
		this.matched = matched2;
	}

	public void setFlagG(boolean flagG) {
		this.flagG = flagG;
	}

	public boolean isFlagG() {
		return flagG;
	}

	/**
	 * While null, loading reads the settings straight from the databases; when set, the shared
	 * FTP, header/footer and email sets are used and stored through ProjectInformation.
	 */
	protected ProjectInformation projectInformation;

	public void setProjectInformation(ProjectInformation projectInformation) {
		this.projectInformation = projectInformation;
	}

	private static final String KEY_USE_PROJECT_CLIENT_EMAILS = "UseProjectClientEmails";
	private static final boolean DEFAULT_FLAG_FALSE_2 = false;
	private static final String KEY_USE_PROJECT_CLIENT_FTPS = "UseProjectClientFTPs";
	private static final boolean DEFAULT_FLAG_FALSE_3 = false;

	/**
	 * Returns false when the key is absent.
	 */
	public boolean isUseProjectClientEmails() {
		return getBoolean(KEY_USE_PROJECT_CLIENT_EMAILS, DEFAULT_FLAG_FALSE_2);
	}

	public void setUseProjectClientEmails(boolean value) {
		putBoolean(KEY_USE_PROJECT_CLIENT_EMAILS, value);
	}

	/**
	 * Returns false when the key is absent.
	 */
	public boolean isUseProjectClientFtps() {
		return getBoolean(KEY_USE_PROJECT_CLIENT_FTPS, DEFAULT_FLAG_FALSE_3);
	}

	public void setUseProjectClientFtps(boolean value) {
		putBoolean(KEY_USE_PROJECT_CLIENT_FTPS, value);
	}

}
