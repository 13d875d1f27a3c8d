package com.evdevel.settings2;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.resultset.HashtableResultSet;

import java.io.File;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * A header/footer template of the reports: the company and client names, addresses and logos,
 * the footer text, an optional HTML header and the XSL header/footer transforms. It is stored in
 * the application database as a HeaderFooter row (id, name) with its HeaderFooterOptions
 * (key, value); the option keys are the property names below.
 */
public class CompanyInfo {

	public static final String COMPANY_NAME = "CompanyName";
	public static final String COMPANY_ADDRESS = "CompanyAddress";
	public static final String COMPANY_WEB_ADDRESS = "CompanyWebAddress";
	public static final String COMPANY_LOGO = "CompanyLogo";
	public static final String COMPANY_WEB_LOGO = "CompanyWebLogo";
	public static final String SELECT_COMPANY_LOGO = "SelectCompanyLogo";
	public static final String SELECT_COMPANY_WEB_LOGO = "SelectCompanyWebLogo";
	public static final String ADD_COMPANY_WEB_ADDRESS = "AddCompanyWebAddress";
	public static final String CLIENT_NAME = "ClientName";
	public static final String CLIENT_WEB_ADDRESS = "ClientWebAddress";
	public static final String CLIENT_LOGO = "ClientLogo";
	public static final String CLIENT_WEB_LOGO = "ClientWebLogo";
	public static final String SELECT_CLIENT_LOGO = "SelectClientLogo";
	public static final String SELECT_CLIENT_WEB_LOGO = "SelectClientWebLogo";
	public static final String FOOTER_TEXT = "FooterText";
	public static final String USE_HTML_HEADER = "UseHTMLHeader";
	public static final String HTML_HEADER = "HTMLHeader";
	public static final String HTML_HEADER_FILE = "HtmlHeaderFile";
	public static final String HTML_FOOTER_FILE = "HtmlFooterFile";

	protected ResourceBundle bundle = AbstractApplication.getResourceBundle();

	/**
	 * -1 means not yet stored: save then adds a new template, and load() reads nothing.
	 */
	private int id = -1;

	private String name;

	/** The folder of an old header/footer settings set (see HeaderFooterLoader). */
	private String settingsPath;

	/**
	 * Key from column 0, value from column 1, no secondary key.
	 */
	private HashtableResultSet options = newOptions();

	public CompanyInfo() {
	}

	public CompanyInfo(int id) {
		this.id = id;
	}

	/** A copy of the template, without its id (it is saved as a new one). */
	public CompanyInfo(CompanyInfo other) {
		// The id stays -1, so saving the copy adds a new template. The options go into a set of
		// its own, so changing the copy leaves the original's set alone.
		this.name = other.name;
		this.settingsPath = other.settingsPath;
		for (Iterator i = other.options.GetKeys().iterator(); i.hasNext();) {
			Object key = i.next();
			options.PutKeyValue(key, other.options.GetValue(key));
		}
	}

	/**
	 * Values go through the setters, so a null string is stored as "".
	 */
	public CompanyInfo(String name, String companyName, String companyAddress, String companyWebAddress,
			String companyLogo, String clientName, String clientWebAddress, String footerText,
			boolean addCompanyWebAddress, boolean selectCompanyLogo, String companyWebLogo, String clientLogo,
			boolean selectClientLogo, String clientWebLogo) {
		this.name = name;
		setCompanyName(companyName);
		setCompanyAddress(companyAddress);
		setCompanyWebAddress(companyWebAddress);
		setCompanyLogo(companyLogo);
		setClientName(clientName);
		setClientWebAddress(clientWebAddress);
		setFooterText(footerText);
		setAddCompanyWebAddress(addCompanyWebAddress);
		setSelectCompanyLogo(selectCompanyLogo);
		setCompanyWebLogo(companyWebLogo);
		setClientLogo(clientLogo);
		setSelectClientLogo(selectClientLogo);
		setClientWebLogo(clientWebLogo);
	}

	private static HashtableResultSet newOptions() {
		return new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
	}

	/** The default XSL transform of the report header (true) or footer (false). */
	public static String getTransformPath(boolean header) {
		return AbstractApplication.GetStylesFolder() + File.separator + (header ? "header.xsl" : "footer.xsl");
	}

	/* storage */

	/** Reads the options of this template from the given application database. */
	public void load(ApplicationDatabase db) {
		// Replaces the whole set: options not in the database are dropped. Unlike load(), no id -1
		// check is made.
		options = ReportSettings.loadHeaderFooterOptions(id, db, newOptions());
	}

	/** Reads the options of this template from the application storage. */
	public void load() {
		// A template never saved has nothing to read.
		if (id == -1) {
			return;
		}
		load(AbstractApplication.GetApplicationStorage().getStorage());
	}

	/** Writes the template to the application storage (a new one when its id is -1). */
	public void save() {
		AbstractApplication.GetApplicationStorage().saveHeaderFooter(id, name, options);
	}

	public HashtableResultSet getOptions() {
		return options;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSettingsPath(String path) {
		this.settingsPath = path;
		// The path becomes the name only when no name is set.
		if (name == null) {
			name = path;
		}
	}

	public String getSettingsName() {
		return settingsPath;
	}

	/* options */

	protected String get(String key) {
		Object value = options.GetValue(key);
		return value == null ? null : value.toString();
	}

	protected void set(String key, String value) {
		// Null is stored as "", so get returns "" rather than null for a value set to null.
		options.PutKeyValue(key, value == null ? "" : value);
	}

	protected boolean getFlag(String key) {
		// Missing or any text other than "true" (any case) reads as false.
		return Boolean.valueOf(get(key)).booleanValue();
	}

	protected void setFlag(String key, boolean value) {
		set(key, String.valueOf(value));
	}

	public String getCompanyName() { return get(COMPANY_NAME); }
	public void setCompanyName(String v) { set(COMPANY_NAME, v); }
	public String getCompanyAddress() { return get(COMPANY_ADDRESS); }
	public void setCompanyAddress(String v) { set(COMPANY_ADDRESS, v); }
	public String getCompanyWebAddress() { return get(COMPANY_WEB_ADDRESS); }
	public void setCompanyWebAddress(String v) { set(COMPANY_WEB_ADDRESS, v); }
	public String getCompanyLogo() { return get(COMPANY_LOGO); }
	public void setCompanyLogo(String v) { set(COMPANY_LOGO, v); }
	public String getCompanyWebLogo() { return get(COMPANY_WEB_LOGO); }
	public void setCompanyWebLogo(String v) { set(COMPANY_WEB_LOGO, v); }
	public boolean getSelectCompanyLogo() { return getFlag(SELECT_COMPANY_LOGO); }
	public void setSelectCompanyLogo(boolean v) { setFlag(SELECT_COMPANY_LOGO, v); }
	public boolean getSelectCompanyWebLogo() { return getFlag(SELECT_COMPANY_WEB_LOGO); }
	public void setSelectCompanyWebLogo(boolean v) { setFlag(SELECT_COMPANY_WEB_LOGO, v); }
	public boolean getAddCompanyWebAddress() { return getFlag(ADD_COMPANY_WEB_ADDRESS); }
	public void setAddCompanyWebAddress(boolean v) { setFlag(ADD_COMPANY_WEB_ADDRESS, v); }
	public String getClientName() { return get(CLIENT_NAME); }
	public void setClientName(String v) { set(CLIENT_NAME, v); }
	public String getClientWebAddress() { return get(CLIENT_WEB_ADDRESS); }
	public void setClientWebAddress(String v) { set(CLIENT_WEB_ADDRESS, v); }
	public String getClientLogo() { return get(CLIENT_LOGO); }
	public void setClientLogo(String v) { set(CLIENT_LOGO, v); }
	public String getClientWebLogo() { return get(CLIENT_WEB_LOGO); }
	public void setClientWebLogo(String v) { set(CLIENT_WEB_LOGO, v); }
	public boolean getSelectClientLogo() { return getFlag(SELECT_CLIENT_LOGO); }
	public void setSelectClientLogo(boolean v) { setFlag(SELECT_CLIENT_LOGO, v); }
	public boolean getSelectClientWebLogo() { return getFlag(SELECT_CLIENT_WEB_LOGO); }
	public void setSelectClientWebLogo(boolean v) { setFlag(SELECT_CLIENT_WEB_LOGO, v); }
	public String getFooterText() { return get(FOOTER_TEXT); }
	public void setFooterText(String v) { set(FOOTER_TEXT, v); }
	public boolean getUseHTMLHeader() { return getFlag(USE_HTML_HEADER); }
	public void setUseHTMLHeader(boolean v) { setFlag(USE_HTML_HEADER, v); }
	public String getHTMLHeader() { return get(HTML_HEADER); }
	public void setHTMLHeader(String v) { set(HTML_HEADER, v); }

	/** The XSL transform of the report header; the default one when none is set. */
	public String getHtmlHeaderFile() {
		String path = get(HTML_HEADER_FILE);
		// Unset or "" falls back to header.xsl in the styles folder.
		return path == null || path.length() == 0 ? getTransformPath(true) : path;
	}

	public void setHtmlHeaderFile(String v) { set(HTML_HEADER_FILE, v); }

	/** The XSL transform of the report footer; the default one when none is set. */
	public String getHtmlFooterFile() {
		String path = get(HTML_FOOTER_FILE);
		// Unset or "" falls back to footer.xsl in the styles folder.
		return path == null || path.length() == 0 ? getTransformPath(false) : path;
	}

	public void setHtmlFooterFile(String v) { set(HTML_FOOTER_FILE, v); }
}
