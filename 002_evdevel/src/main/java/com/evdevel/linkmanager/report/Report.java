package com.evdevel.linkmanager.report;

import com.evdevel.AbstractApplication;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.linkmanager.db.LinkCounts;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.db.LinkSet;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.search.SearchCriteria;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.RecordSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TextEscaper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;

/**
 * A link manager report template (the framework's report template, stored with its options in
 * the application database). Generating it writes an HTML page into the project's reports folder:
 * the links count each search engine gave for each target URL on the report day, with the count
 * of the update before it, and the list of the sites linking to the project's domains. Its kind
 * (the report type chosen in Reports > New report) chooses the part of the project's data it
 * writes; a template of no kind writes the two parts its column flags choose.
 */
public class Report extends AbstractReportTemplate {

	/**
	 * Stored as one '0' or '1' per part, in COLUMN_ order: "10" shows the counts table only.
	 */
	public static final String KEY_COLUMNS = "LinkReportColumns";

	public static final String KEY_TEMPLATE_KIND = "LinkReportTemplateKind";

	/** The view options of the new-report command, kept with the template's other options. */
	public static final String KEY_VARIANT = "LinkReportVariant";

	public static final String KEY_ADVANCED = "LinkReportAdvanced";

	public static final String KEY_PATH_MODE = "LinkReportPathMode";

	/** The parts of the page: the links counts table and the link partners list. */
	public static final int COLUMN_COUNTS = 0;

	public static final int COLUMN_PARTNERS = 1;

	/**
	 * Must equal the number of parts, since it fixes the length of the stored flags.
	 */
	private static final int COLUMN_COUNT = 2;

	/** The output format code of HTML (the framework's extension codes: 0 pdf, 1 xls, 2 html ...). */
	public static final int EXTENSION_HTML = 2;

	private String projectName = "";

	public Report() {
		super();
		setExtension(EXTENSION_HTML);
	}

	public Report(int id) {
		super(id);
		setExtension(EXTENSION_HTML);
	}

	/**
	 * A missing flag, or one past the end of a short string, counts as shown. Null shows both
	 * parts; "0" hides the counts and shows the partners. Any character but '1' hides its part.
	 */
	public boolean[] getColumnFlags() {
		String flags = getString(KEY_COLUMNS, null);
		boolean[] columns = new boolean[COLUMN_COUNT];
		for (int i = 0; i < COLUMN_COUNT; i++) {
			columns[i] = flags == null || i >= flags.length() || flags.charAt(i) == '1';
		}
		return columns;
	}

	/**
	 * Always writes COLUMN_COUNT characters. A null or short array turns its missing entries into
	 * '1'.
	 */
	public void setColumnFlags(boolean[] cols) {
		StringBuffer flags = new StringBuffer();
		for (int i = 0; i < COLUMN_COUNT; i++) {
			flags.append(cols == null || i >= cols.length || cols[i] ? '1' : '0');
		}
		putString(KEY_COLUMNS, flags.toString());
	}

	/**
	 * The name of the report's file: the template's name and the project's.
	 */
	public String getNameFor(AbstractProject project) {
		// An empty or missing template name becomes "Links", giving for example "Links - Shop".
		// Without a project, the name last stored by applyProject or generate is used.
		String name = getTemplateName() == null || getTemplateName().length() == 0 ? "Links" : getTemplateName();
		String forProject = project != null ? project.getProjectName() : projectName;
		return forProject == null || forProject.length() == 0 ? name : name + " - " + forProject;
	}

	public String getReportTitle() {
		String title = getTitle();
		// An empty title falls back to the file name.
		return title.length() > 0 ? title : getNameFor(null);
	}

	/**
	 * The link report reads the project when it is generated; loading takes the template's name.
	 */
	public void doLoadWithId(ProjectDatabase3 db, ApplicationDatabase storage, String title, int version) {
		// An existing template name is kept; the title only fills a missing one.
		if (getTemplateName() == null && title != null) {
			setTemplateName(title);
		}
		setVersion(version);
	}

	public void doLoad(ProjectDatabase3 db, ApplicationDatabase storage) {
		doLoadWithId(db, storage, getTemplateName(), getVersion());
	}

	/**
	 * Keeps the chosen report day in the template's options.
	 */
	public void saveSelection(ProjectDatabase3 project, ApplicationDatabase storage) {
		putInt(KEY_DAY, getDateId());
	}

	public void setTemplateKind(int templateKind) {
		putInt(KEY_TEMPLATE_KIND, templateKind);
	}

	public int getTemplateKind() {
		// -1 means no kind, which makes generate take its default branch and follow the column
		// flags.
		return getInt(KEY_TEMPLATE_KIND, -1);
	}

	/** The counts table's rows: 0 the target URLs, 1 the search engines (the overview's two groupings). */
	public void setVariant(int variant) {
		putInt(KEY_VARIANT, variant);
	}

	public int getVariant() {
		return getInt(KEY_VARIANT, 0);
	}

	/** Whether the link partners list shows each page's description too. */
	public void setAdvanced(boolean advanced) {
		putBoolean(KEY_ADVANCED, advanced);
	}

	public boolean isAdvanced() {
		return getBoolean(KEY_ADVANCED, false);
	}

	/** How a link partner is written: 2 its page's URL, 3 its site, else its title. */
	public void setPathMode(int mode) {
		putInt(KEY_PATH_MODE, mode);
	}

	public int getPathMode() {
		return getInt(KEY_PATH_MODE, 0);
	}

	/**
	 * The project's reports folder (the program's reports folder for the project), or the path
	 * saved with the template.
	 */
	public String getDefaultPath() {
		String projectFolder = AbstractApplication.GetCurrentInstance() != null
				? AbstractApplication.GetCurrentInstance().GetGlobalReportsPath(projectName)
				: AbstractApplication.GetApplicationFolder() + File.separator + "Reports" + File.separator + projectName;
		// With the project reports path chosen, a path saved under KEY_PATH is ignored. Otherwise
		// the project folder is only the fallback.
		return isUseProjectReportsPath() ? projectFolder : getString(KEY_PATH, projectFolder);
	}

	public String getBaseDir() {
		return getDefaultPath();
	}

	/**
	 * The julian day the report shows (-1: the last update).
	 */
	public int getReportId() {
		return getInt(KEY_DAY, -1);
	}

	/**
	 * The julian day it compares with (-1: the update before the report day).
	 */
	public int getPrevDayRef() {
		return getInt(KEY_PREV_DAY, -1);
	}

	/**
	 * The HTML file the report is written to (its folder is created).
	 */
	public String getOutputFilePath() {
		// Calling this creates the folder as a side effect.
		File folder = new File(getBaseDir());
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The same name on each run, so generating again overwrites the page.
		return new File(folder, getFolderName() + ".html").getPath();
	}

	/**
	 * The prefix of the report's resource files: its day and the MD5 of its name.
	 */
	public String getTemplateFilePath() {
		// A report day of 0 or less dates the prefix with today. The MD5 keeps the prefix free of
		// the name's characters.
		Date day = getReportId() > 0 ? new JulianDay(getReportId()).GetGregorianDate() : new Date();
		return new File(getBaseDir(), new SimpleDateFormat("yyyy-MM-dd").format(day) + "_"
				+ AbstractApplication.getStringMD5(getFolderName())).getPath();
	}

	/**
	 * The report's name made fit for a file name.
	 */
	public String getFolderName() {
		// Replaces each of \ / : * ? " < > | with '_': "Links - a/b" becomes "Links - a_b".
		return getNameFor(null).replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** The link report keeps no row cache: it reads the project when generated. */
	public RecordSet getTemplateHandler() {
		return null;
	}

	/** The framework's projects are the rank program's; generate(Project) takes the link project. */
	public void applyProject(AbstractProject project) {
		projectName = project == null ? "" : project.getProjectName();
	}

	/** The parts the report can show. */
	public int[] getSelectedIds() {
		return new int[] { COLUMN_COUNTS, COLUMN_PARTNERS };
	}

	public String getDisplayLabel(int itemType) {
		return itemType == COLUMN_COUNTS ? "Links count" : itemType == COLUMN_PARTNERS ? "Link partners" : "";
	}

	/** The parts come in one fixed order. */
	public int[] getOrderIds() {
		return getSelectedIds();
	}

	/** The parts have no sub-levels. */
	public int[] getSubIds(int type) {
		return null;
	}

	/**
	 * Writes the report of a project (loaded) to getOutputFilePath() and marks it completed.
	 *
	 * @return the file written
	 */
	public File generate(Project project) throws IOException, SQLite.Exception {
		// Set first: the output path and title below are built from projectName.
		projectName = project.getName();
		// Stays false if writing throws, since setCompleted(true) runs only after the file is
		// closed.
		setCompleted(false);
		File file = new File(getOutputFilePath());
		Vector days = project.getUpdateDays();
		// A saved day above 0 wins. Otherwise the last update day is used, which is the newest
		// since the days come oldest first; with no update days, today's julian day is used.
		int day = getReportId() > 0 ? getReportId() : days.isEmpty() ? new JulianDay().GetJulianDay()
				: ((Integer) days.lastElement()).intValue();
		boolean[] columns = getColumnFlags();

		// UTF-8 here matches the charset declared in the page's meta tag. The finally block closes
		// the file even when writing fails part way.
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			String title = TextEscaper.escapeHtml(getReportTitle());
			out.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>" + title
					+ "</title></head><body>\n<h1>" + title + "</h1>\n<p>" + TextEscaper.escapeHtml(project.getName()) + ", "
					+ new SimpleDateFormat("yyyy-MM-dd").format(new JulianDay(day).GetGregorianDate()) + "</p>\n");
			// the kind chosen in Reports > New report gives the part of the project's data written
			switch (getTemplateKind()) {
			case 0: // possible referrers: the pages the engines listed, as the referrers view reads them
			case 7: // referrers by search engine
				writeReferrers(out, project, day, getTemplateKind() == 7);
				break;
			case 1: // verified referrers: the link partners, as the links view reads them
				writePartners(out, project.getLinkPartners());
				break;
			case 2: // search-engine links
				writeCounts(out, project, day);
				break;
			case 3: // link text: the link texts' counts for each domain, as the link text overview reads them
			case 5: // link text overview: the link texts' totals
				writeLinkTexts(out, project, day, getTemplateKind() == 5);
				break;
			case 6: // domain information: the domains' last links counts, as the link popularity view reads them
				writePopularity(out, project);
				break;
			case 8: // referrer information: the link partners' title, category and description
				writePartnerTable(out, project.getLinkPartners());
				break;
			// Every other kind, including -1 (none set), writes the parts the column flags choose.
			default:
				if (columns[COLUMN_COUNTS]) {
					writeCounts(out, project, day);
				}
				if (columns[COLUMN_PARTNERS]) {
					writePartners(out, project.getLinkPartners());
				}
			}
			out.write("</body></html>\n");
		} finally {
			out.close();
		}
		setCompleted(true);
		AbstractApplication.log(Level.FINE, "Report written: " + file);
		return file;
	}

	private void writeCounts(Writer out, Project project, int day) throws IOException, SQLite.Exception {
		Hashtable engines = project.getSearchEngines();
		OvertureRequestConfigurer requests = project.getSettings().getRequestConfigurer(this);
		// Sorted, so engine columns or rows come in name order.
		Vector names = new Vector(engines.keySet());
		java.util.Collections.sort(names);
		Vector urls = new Vector();
		Hashtable counts = new Hashtable();
		for (Iterator d = project.getTargetDomains().getDomains().iterator(); d.hasNext();) {
			Collection targets = requests.getUrls(((TargetDomain) d.next()).GetID());
			// getUrls may give null for a domain; that domain adds no URLs.
			for (Iterator u = targets == null ? null : targets.iterator(); u != null && u.hasNext();) {
				TargetUrl url = (TargetUrl) u.next();
				for (Iterator it = names.iterator(); it.hasNext();) {
					String name = (String) it.next();
					// The engines table maps an engine's name to its ID held as a decimal string.
					LinksCountChange count = project.getLinksCount(Integer.parseInt((String) engines.get(name)),
							url.getId().intValue(), day);
					if (count != null) {
						// A tab joins URL key and engine name. The lookup below must build the key
						// in the same order.
						counts.put(url.getKey() + "\t" + name, count);
					}
				}
				urls.add(url.getKey());
			}
		}
		boolean byEngine = getVariant() == 1;
		Vector rows = byEngine ? names : urls;
		// Copied, so inserting the header label does not also change the row list when the two
		// share a Vector. listIterator(1) then skips that label.
		Vector cols = new Vector(byEngine ? urls : names);
		cols.add(0, byEngine ? "Search engine" : "URL");
		Vector table = new Vector();
		for (Iterator r = rows.iterator(); r.hasNext();) {
			String row = (String) r.next();
			Vector cells = new Vector();
			cells.add(row);
			for (Iterator it = cols.listIterator(1); it.hasNext();) {
				String col = (String) it.next();
				// When grouping by engine, col holds the URL and row the engine, so the key is
				// rebuilt URL first.
				LinksCountChange count = (LinksCountChange) counts.get(byEngine ? col + "\t" + row : row + "\t" + col);
				// A missing count shows "-". A previous count below 0 means there is nothing to
				// compare, so no change is appended: 120 after 100 shows "120 (+20)".
				cells.add(count == null ? "-" : count.GetLinksCount()
						+ (count.GetPreviousLinksCount() < 0 ? "" : " (" + change(count) + ")"));
			}
			table.add(cells);
		}
		writeTable(out, cols, table);
	}

	/** A table: a header row and rows of cells (null: empty), each a Vector of texts. */
	private static void writeTable(Writer out, Vector header, Vector rows) throws IOException {
		out.write("<table border=\"1\">\n<tr>");
		for (Iterator it = header.iterator(); it.hasNext();) {
			out.write("<th>" + TextEscaper.escapeHtml(String.valueOf(it.next())) + "</th>");
		}
		out.write("</tr>\n");
		for (Iterator r = rows.iterator(); r.hasNext();) {
			out.write("<tr>");
			for (Iterator it = ((Vector) r.next()).iterator(); it.hasNext();) {
				Object cell = it.next();
				out.write("<td>" + (cell == null ? "" : TextEscaper.escapeHtml(cell.toString())) + "</td>");
			}
			out.write("</tr>\n");
		}
		out.write("</table>\n");
	}

	private static Vector cells(String[] texts) {
		return new Vector(java.util.Arrays.asList(texts));
	}

	/** The referrers the engines listed on the day (the referrers view's query), by page or by engine. */
	private static void writeReferrers(Writer out, Project project, int day, boolean byEngine) throws IOException,
			SQLite.Exception {
		Vector rows = new Vector();
		// day is an int, so it goes into the SQL as a plain number. The LEFT JOIN keeps referrers
		// with no search engine, and their engine cell is written empty.
		Vector found = project.readRows("SELECT r.Url, d.Domain, s.Name FROM GatheredReferrerURL r "
				+ "JOIN TargetDomain d ON d.ID = r.TargetDomainID LEFT JOIN SearchEngine s ON s.ID = r.SearchEngineID "
				+ "WHERE r.Date = " + day + " ORDER BY " + (byEngine ? "s.Name, r.Url;" : "r.Url;"));
		for (Iterator it = found.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			// By engine, the columns are reordered to engine, URL, domain to match the header
			// below.
			rows.add(byEngine ? cells(new String[] { row[2], row[0], row[1] }) : cells(row));
		}
		writeTable(out, cells(byEngine ? new String[] { "Search engine", "URL", "Domain" } : new String[] { "URL", "Domain",
				"Search engine" }), rows);
	}

	/** The link texts read up to the day (the link text overview's link set): each domain's count, or the totals. */
	private static void writeLinkTexts(Writer out, Project project, int day, boolean totals) throws IOException {
		LinkSet links = project.loadLinkSet(Report.class, new SearchCriteria(project, day), null);
		Collection domains = project.getTargetDomains().getDomains();
		Vector header = cells(totals ? new String[] { "Link text", "Links", "Image links", "Nofollow links" }
				: new String[] { "Link text" });
		// Per-domain columns only without totals. Rows iterate the same collection below, so cells
		// line up with these headers.
		for (Iterator d = domains.iterator(); !totals && d.hasNext();) {
			header.add(((TargetDomain) d.next()).GetDomain());
		}
		Vector texts = new Vector(links.getLinkTexts());
		java.util.Collections.sort(texts);
		Vector rows = new Vector();
		for (Iterator it = texts.iterator(); it.hasNext();) {
			String text = (String) it.next();
			Vector row = new Vector();
			row.add(text);
			int total = 0, image = 0, nofollow = 0;
			for (Iterator d = domains.iterator(); d.hasNext();) {
				LinkCounts counts = links.getCounts(text, ((TargetDomain) d.next()).GetID());
				if (!totals) {
					// A domain without this link text gets an empty cell.
					row.add(counts == null ? null : Integer.valueOf(counts.getTotalCount()));
				} else if (counts != null) {
					// Totals add up every domain: 3 links on one domain and 2 on another give 5.
					total += counts.getTotalCount();
					image += counts.getImageCount();
					nofollow += counts.getNofollowCount();
				}
			}
			if (totals) {
				row.add(Integer.valueOf(total));
				row.add(Integer.valueOf(image));
				row.add(Integer.valueOf(nofollow));
			}
			rows.add(row);
		}
		writeTable(out, header, rows);
	}

	/** Each domain's last links count of each engine (the link popularity view's query). */
	private static void writePopularity(Writer out, Project project) throws IOException, SQLite.Exception {
		Vector rows = new Vector();
		Vector found = project.readRows(Project.LAST_ROOT_LINKS_COUNTS_SQL);
		for (Iterator it = found.iterator(); it.hasNext();) {
			rows.add(cells((String[]) it.next()));
		}
		writeTable(out, cells(new String[] { "Domain", "Search engine", "Links" }), rows);
	}

	/** The link partners with the links view's columns. */
	private static void writePartnerTable(Writer out, Collection partners) throws IOException {
		Vector rows = new Vector();
		for (Iterator it = partners.iterator(); it.hasNext();) {
			LinkPartner partner = (LinkPartner) it.next();
			rows.add(cells(new String[] { partner.getUrl(), partner.getTitle(), partner.getCategory(), partner.getDescription() }));
		}
		writeTable(out, cells(new String[] { "URL", "Title", "Category", "Description" }), rows);
	}

	private static String change(LinksCountChange count) {
		// Only a positive change gets "+"; a negative one carries its own "-", and no change gives
		// "0". Example: 90 after 100 gives "-10".
		int diff = count.GetLinksCount() - count.GetPreviousLinksCount();
		return diff > 0 ? "+" + diff : String.valueOf(diff);
	}

	private void writePartners(Writer out, Collection partners) throws IOException {
		out.write("<h2>Link partners</h2>\n<ul>\n");
		for (Iterator it = partners.iterator(); it.hasNext();) {
			LinkPartner partner = (LinkPartner) it.next();
			String url = TextEscaper.escapeHtml(partner.getUrl());
			// Path mode 2 writes the URL, 3 the host, and anything else the title, falling back to
			// the URL when there is no title.
			String text = getPathMode() == 2 ? url : getPathMode() == 3 ? TextEscaper.escapeHtml(site(partner.getUrl()))
					: partner.getTitle() == null ? url : TextEscaper.escapeHtml(partner.getTitle());
			out.write("<li><a href=\"" + url + "\">" + text + "</a>"
					+ (partner.getCategory() == null ? "" : " [" + TextEscaper.escapeHtml(partner.getCategory()) + "]")
					+ (isAdvanced() && partner.getDescription() != null ? " " + TextEscaper.escapeHtml(partner.getDescription()) : "")
					+ "</li>\n");
		}
		out.write("</ul>\n");
	}

	private static String site(String url) {
		try {
			// An unparsable URL is written whole.
			return new java.net.URL(url).getHost();
		} catch (java.net.MalformedURLException e) {
			return url;
		}
	}

	/** The parts have no labels of their own beside getDisplayLabel. */
	public String getLabel(int id) {
		return getDisplayLabel(id);
	}

	/** The report has no per-field values outside its generated page. */
	public String getFieldValue(int i, int j) {
		return "";
	}

	/** The parts show no icons. */
	public Icon getIcon(int reportType, int j) {
		return null;
	}

	/** The link report writes HTML only. */
	public boolean isEnabled() {
		// Any other extension disables the template.
		return getExtension() == EXTENSION_HTML;
	}

	/** The output formats it offers: HTML. */
	public int[] getColumns() {
		return new int[] { EXTENSION_HTML };
	}

	public String getNameOf(int index) {
		return index == EXTENSION_HTML ? "HTML" : "";
	}

	/** The report holds no items besides its two parts. */
	public boolean hasItem(int id) {
		return id == COLUMN_COUNTS || id == COLUMN_PARTNERS;
	}
}
