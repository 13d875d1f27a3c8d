package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ReportSettings;
import com.evdevel.StatefulTask;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectContext;
import com.evdevel.db.SqlQueries;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.db.LocalProjectDb;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Recipient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * The open project's storage: its project database (project.db) and the project preferences
 * kept in it (table ProjectPreferences, key/value). One project is open at a time
 * (currentProject). The database is the local file, or the one in the shared data folder
 * while the data is on a server (the StatefulTask state flag).
 */
public abstract class ProjectBase extends StatefulTask {

	/**
	 * The open project shared by the whole application; only one is open at a time.
	 */
	protected static ProjectBase currentProject;

	/**
	 * Static, so it holds the file of the last project opened by any instance. The client e-mail
	 * read-error log names it.
	 */
	protected static String projectName;

	/**
	 * Holds the last failure to connect a project database until clearErrors; callers can check it
	 * without catching the exception.
	 */
	private static ConfigurationException configurationError;

	private ProjectDatabase3 database;

	private AbstractProject ownerProject;

	/** key (column 0) -> value (column 1) */
	private HashtableResultSet preferences = newPreferenceSet();

	protected ProjectBase() {
	}

	protected ProjectBase(String projectFile, boolean readDatabases, AbstractProject ownerProject)
			throws ConfigurationException {
		openProject(projectFile, readDatabases, ownerProject);
	}

	private static HashtableResultSet newPreferenceSet() {
		// Key from column 0 and value from column 1, with no secondary key (-1). This is the
		// layout every preference query here fills.
		return new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
	}

	/** The project database schema (set once at start). */
	public static void setSchema(SchemaSource schema) {
		LocalProjectDb.setSchema(schema);
	}

	/** Whether the project databases are in the server's data folder. */
	public static boolean isServerDatabase() {
		return getStateFlag();
	}

	public static ConfigurationException getConfigurationError() {
		return configurationError;
	}

	public static void clearErrors() {
		configurationError = null;
	}

	protected static void setConfigurationError(ConfigurationException e) {
		configurationError = e;
	}

	/**
	 * Opens the project's database (creating it when new), reads its preferences when
	 * readDatabases is set, then lets the subclass reset its caches (afterOpen).
	 */
	public void openProject(String projectFile, boolean readDatabases, AbstractProject ownerProject)
			throws ConfigurationException {
		// Reopening the same instance closes the previous database first, so it is not left open
		// once the field points to the new one.
		if (database != null) {
			database.close();
		}
		// Set before connecting, so after a failed open it still names the file that failed.
		projectName = projectFile;
		this.ownerProject = ownerProject;
		// The server state flag picks the source: the project database in the server's data
		// folder, or the local one under the base location.
		database = isServerDatabase() ? (ProjectDatabase3) ProjectDatabase.getProjectDatabase(projectFile, false)
				: ProjectContext.getInstance(AbstractApplication.GetBaseLocation(), projectFile);
		try {
			// The database returned may already be open; connect only when it is not.
			if (!database.isOpen()) {
				database.connect(true);
			}
		} catch (ConfigurationException e) {
			// On failure the preferences are not reset and afterOpen does not run. The cache still
			// holds the previous project's values.
			setConfigurationError(e);
			throw e;
		}
		// A new empty set, so nothing from the previous project survives. With readDatabases false
		// it stays empty and every getter returns its default.
		preferences = newPreferenceSet();
		if (readDatabases) {
			loadPreferences();
		}
		// Runs last, so subclasses rebuilding their caches already see the new database and
		// preferences.
		afterOpen();
	}

	public ProjectDatabase3 getDatabase() {
		return database;
	}

	public ProjectDatabase3 getProjectDatabase() {
		return getDatabase();
	}

	/** The project that opened this storage (null when opened for a single job). */
	public AbstractProject getProject() {
		return ownerProject;
	}

	/** The data folder holding the project folders. */
	public String getDataFolder() {
		return AbstractApplication.GetBaseLocation();
	}

	public boolean isDatabaseEmpty() {
		// True when there is no database or it is closed, not when it has no rows.
		return getDatabase() == null || !getDatabase().isOpen();
	}

	/** Ends the use of the project: closes its database. */
	public void execute() {
		close();
	}

	public synchronized void close() {
		// The field keeps the closed database; isDatabaseEmpty then reports it as empty.
		if (database != null) {
			database.close();
		}
	}

	/** Called after the database is opened: subclasses reset what they cached of the last one. */
	public abstract void afterOpen() throws ConfigurationException;

	/** The project's own SMTP account (kept in its preferences). */
	public abstract ServerEmailAccount getEmailClient();

	public abstract void setEmailClient(ServerEmailAccount emailClient);

	/* preferences */

	/** Reads the project preferences from the database into the cache. */
	public void loadPreferences() {
		preferences = loadPreferences(getDatabase());
	}

	/** The preferences (key, value) of the given project database. */
	public static HashtableResultSet loadPreferences(ProjectDatabase3 db) {
		// A null database gives an empty set, never null.
		final HashtableResultSet result = newPreferenceSet();
		if (db == null) {
			return result;
		}
		AbstractProject.readDatabases(db, new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlQueries.selectProjectPreferences(), result);
			}

			@Override
			public String getTitle() {
				return "ProjectPreferencesReader";
			}
		});
		return result;
	}

	/** Reads the preferences of the project database bound to the given job into the set. */
	public static HashtableResultSet loadPreferencesInto(DatabaseAccess job, HashtableResultSet target)
			throws SQLite.Exception {
		// The target is not cleared; rows are added to what it already holds.
		job.queryInto(SqlQueries.selectProjectPreferences(), target);
		return target;
	}

	public HashtableResultSet getPreferences() {
		return preferences;
	}

	/** The stored value of a preference in a preferences set, null when absent. */
	public static String getStoredValue(String key, HashtableResultSet prefs) {
		// A null set or key reads as absent.
		if (prefs == null || key == null) {
			return null;
		}
		Object value = prefs.GetValue(key);
		return value == null ? null : value.toString();
	}

	public static int getIntValue(String key, int def, HashtableResultSet prefs) {
		String value = getStoredValue(key, prefs);
		if (value == null) {
			return def;
		}
		try {
			// Surrounding spaces are ignored: " 42 " gives 42. Text that does not parse, such as
			// "4.2", gives the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBooleanValue(String key, boolean def, HashtableResultSet prefs) {
		String value = getStoredValue(key, prefs);
		if (value == null) {
			return def;
		}
		// Unlike a missing key, any stored text other than "true" (any case) gives false, not the
		// default. For example, "yes" gives false.
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	public String getPreference(String key) {
		return getStoredValue(key, preferences);
	}

	public String getPreference(String key, String def) {
		String value = getPreference(key);
		return value == null ? def : value;
	}

	public int getIntPreference(String key, int def) {
		return getIntValue(key, def, preferences);
	}

	public boolean getBooleanPreference(String key, boolean def) {
		return getBooleanValue(key, def, preferences);
	}

	public void setIntPreference(String key, int value) {
		savePreference(key, String.valueOf(value));
	}

	public void setBooleanPreference(String key, boolean value) {
		savePreference(key, String.valueOf(value));
	}

	public double getDoublePreference(String key, double def) {
		String value = getPreference(key);
		if (value == null) {
			return def;
		}
		try {
			// Any Java double literal is accepted: "1e3" gives 1000.0; unparsable text gives the
			// default.
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setDoublePreference(String key, double value) {
		savePreference(key, String.valueOf(value));
	}

	/** Writes every cached preference to the project database (after a bulk change or import). */
	public void savePreferences() {
		// With no database nothing is written and the cache is left as it is.
		if (getDatabase() == null) {
			return;
		}
		// Each cached key is written with insert-or-replace, so rows the cache lacks stay in the
		// table. A null value is stored as "".
		final HashtableResultSet all = preferences;
		AbstractProject.updateDatabase(getDatabase(), new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				for (Iterator it = all.GetKeys().iterator(); it.hasNext();) {
					Object key = it.next();
					Object value = all.GetValue(key);
					prepare(SqlQueries.insertOrReplaceProjectPreference(key.toString(),
							value == null ? "" : value.toString()));
				}
			}
		});
	}

	/** Stores a preference (subclasses decide whether an unchanged value is written again). */
	public void savePreference(String key, String value) {
		putPreference(key, value);
	}

	/** Writes the preference to the project database and the cache. */
	protected void putPreference(final String key, final String value) {
		// The cache is updated first, so with no database the value is kept in memory only.
		preferences.PutKeyValue(key, value);
		if (getDatabase() == null) {
			return;
		}
		AbstractProject.updateDatabase(getDatabase(), new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				prepare(SqlQueries.insertOrReplaceProjectPreference(key, value));
			}
		});
	}

	/* report templates */

	/**
	 * Whether the report template is generated after each update of the project
	 * (projectId -1: of every project), as the application storage records it.
	 */
	public static boolean storageContains(int projectId, int templateId) {
		// The storage keeps template ids as strings, hence the Integer.toString before contains;
		// null reads as not set.
		Collection ids = AbstractApplication.GetApplicationStorage().getGenerateAfterUpdateTemplateIds(projectId);
		return ids != null && ids.contains(Integer.toString(templateId));
	}

	/** Sets whether the report template is generated after each update of the project (-1: all). */
	public static void setStorageFlag(int projectId, int templateId, boolean on) {
		AbstractApplication.GetApplicationStorage().setGenerateAfterUpdateTemplate(projectId, templateId, on);
	}

	/** The stored options (key, value) of the report template, from the application storage. */
	public static HashtableResultSet loadTemplateSettings(int projectId, int templateId) {
		return ReportSettings.loadReportTemplateOptionsInto(newPreferenceSet(), templateId,
				AbstractApplication.GetApplicationStorage().getStorage());
	}

	/* the copies of the project's report templates and schedulers kept in the project database */

	/** The report templates of the project kept in its database (its own and the shared ones). */
	public ArrayList loadReportTemplates(final int projectId) {
		final ResultSet rows = new ResultSet();
		readProjectDatabase(new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				// ProjectID -1 marks a template shared by all projects. Column order ID, Name,
				// ProjectID, Description is what the row indexes below rely on.
				queryInto("SELECT ID, Name, ProjectID, Description FROM ReportTemplates WHERE ProjectID=-1 OR ProjectID="
						+ projectId + ";", rows);
			}

			@Override
			public String getTitle() {
				return "ProjectReportTemplatesReader";
			}
		});
		// With no database the rows stay empty and the list is empty.
		ArrayList templates = new ArrayList();
		for (int i = 0; i < rows.GetRows().size(); i++) {
			String[] row = (String[]) rows.GetRows().get(i);
			// The flag passed is true for a shared template (ProjectID -1).
			templates.add(new ReportUITemplate(Integer.parseInt(row[0]), row[1], Integer.parseInt(row[2]) == -1, row[3]));
		}
		return templates;
	}

	/** The id of the project's scheduler of the given type kept in its database, -1 when none. */
	public int getSchedulerId(final int type) {
		final ResultSet rows = new ResultSet();
		// Storage opened without an owner project queries project id -1.
		final int projectId = ownerProject == null ? -1 : ownerProject.GetID();
		readProjectDatabase(new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlQueries.selectSchedulerTemplateIdsForProjectAndType(projectId, type), rows);
			}

			@Override
			public String getTitle() {
				return "ProjectSchedulerIdReader";
			}
		});
		// No row gives -1. With several rows, the first row's first column is used.
		if (rows.GetRows().size() == 0) {
			return -1;
		}
		return Integer.parseInt(((String[]) rows.GetRows().get(0))[0]);
	}

	/** Reads the options of the scheduler kept in the project database into the set. */
	public void loadResultSet(final int schedulerId, final HashtableResultSet target) {
		// Cleared before reading, so with no database the set ends up empty rather than keeping
		// old options.
		target.CleanupAll();
		readProjectDatabase(new ProjectDataAccess() {
			@Override
			public void execute() throws SQLite.Exception {
				queryInto(SqlQueries.selectSchedulerTemplateOptions(schedulerId), target);
			}

			@Override
			public String getTitle() {
				return "ProjectSchedulerOptionsReader";
			}
		});
	}

	/** Keeps the options of the scheduler in the project database (replacing the earlier copy). */
	public void saveResultSet(final int schedulerId, final HashtableResultSet options) {
		if (getDatabase() == null) {
			return;
		}
		AbstractProject.updateDatabase(getDatabase(), new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				String id = Integer.toString(schedulerId);
				// The delete and the inserts run between begin and commit as one transaction, so
				// the options are replaced as a whole.
				prepare("begin;");
				prepare(SqlQueries.deleteSchedulerTemplateOptions(id));
				for (Iterator it = options.GetKeys().iterator(); it.hasNext();) {
					Object key = it.next();
					Object value = options.GetValue(key);
					prepare(SqlQueries.insertSchedulerTemplateOption(id, key.toString(),
							value == null ? "" : value.toString()));
				}
				prepare("commit;");
			}
		});
	}

	/** Writes what changed in the project storage: the cached preferences. */
	public void saveChanges() {
		savePreferences();
	}

	/* the settings of a report template kept in the project database, read by a job on it */

	/** Reads the options (key, value) of the report template into the set. */
	public HashtableResultSet readInto(HashtableResultSet set, int templateId, DatabaseAccess job)
			throws SQLite.Exception {
		// Cleared first so the set holds only this template's options.
		set.CleanupAll();
		job.queryInto(SqlQueries.selectReportTemplateOptions(templateId), set);
		return set;
	}

	/** The id of the header/footer of the report template, -1 when it has none. */
	public int getHeaderFooterId(int templateId, DatabaseAccess job) throws SQLite.Exception {
		// Template id (column 0) maps to header/footer id (column 1). The lookup key is the id as
		// a string.
		HashtableResultSet set = new HashtableResultSet(new int[] { 0, -1, 1 });
		job.queryInto(SqlQueries.selectReportTemplateHeaderFooters(), set);
		Object id = set.GetValue(Integer.toString(templateId));
		return id == null ? -1 : Integer.parseInt(id.toString());
	}

	/** The ids of the FTP profiles the report template uploads to, null when none. */
	public int[] getFtpProfileIds(int templateId, DatabaseAccess job) throws SQLite.Exception {
		HashtableResultSet set = new HashtableResultSet(new int[] { 0, -1, 1 });
		job.queryInto(SqlQueries.selectReportTemplateFtpProfiles(), set);
		// All values stored under the template id: one template can upload to several profiles.
		Collection values = set.GetValues(Integer.toString(templateId));
		// No profiles give null, not an empty array.
		if (values == null) {
			return null;
		}
		int[] ids = new int[values.size()];
		int index = 0;
		for (Iterator i = values.iterator(); i.hasNext();) {
			ids[index++] = Integer.parseInt(i.next().toString());
		}
		return ids;
	}

	/** The recipients of the report template: the addresses of the book it is sent to. */
	public ArrayList loadKeyedEntries(int templateId, DatabaseAccess job, AddressBook book) throws SQLite.Exception {
		// Template id is the key, column 1 is the secondary key (the address id), and column 2 is
		// the value handed to each Recipient.
		HashtableResultSet set = new HashtableResultSet(new int[] { 0, 1, 2 });
		job.queryInto(SqlQueries.selectReportTemplateEmails(), set);
		String templateKey = Integer.toString(templateId);
		Collection emailIds = set.GetSecondaryKeys(templateKey);
		ArrayList recipients = new ArrayList();
		// Returns an empty list, never null, when the template has no addresses or no book is
		// given.
		if (emailIds == null || book == null) {
			return recipients;
		}
		for (Iterator i = emailIds.iterator(); i.hasNext();) {
			String key = (String) i.next();
			MailAddress address = book.getAddress(Integer.parseInt(key));
			// Ids no longer in the book are skipped.
			if (address != null) {
				recipients.add(new Recipient(address, (String) set.GetValue(templateKey, key)));
			}
		}
		return recipients;
	}

	/* the client e-mail addresses of the project (table ClientEmails) */

	/**
	 * The client e-mail addresses (ClientEmail) of the project, read by the given job on its
	 * database, or by a job of its own when none is given.
	 */
	public ArrayList getClientEmails(DatabaseAccess job) {
		final ResultSet rows = new ResultSet();
		if (job != null) {
			try {
				job.queryInto(SqlQueries.selectClientEmails(), rows);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO, "Cannot read the client e-mails of project " + projectName, e);
			}
		} else {
			readProjectDatabase(new ProjectDataAccess() {
				@Override
				public void execute() throws SQLite.Exception {
					queryInto(SqlQueries.selectClientEmails(), rows);
				}

				@Override
				public String getTitle() {
					return "ClientEmailsReader";
				}
			});
		}
		ArrayList emails = new ArrayList();
		for (int i = 0; i < rows.GetRows().size(); i++) {
			String[] row = (String[]) rows.GetRows().get(i);
			// Column 0 and column 1 of the client e-mail query, in that order.
			emails.add(new ClientEmail(row[0], row[1]));
		}
		return emails;
	}

	/** Replaces the client e-mail addresses of the project with the given ClientEmail list. */
	public void setClientEmails(final ArrayList emails) {
		if (getDatabase() == null) {
			return;
		}
		AbstractProject.updateDatabase(getDatabase(), new ProjectUpdater() {
			@Override
			public void performUpdate() throws SQLite.Exception {
				// Delete-all then insert in one transaction. An empty list removes every client
				// address.
				prepare("begin;");
				prepare(SqlQueries.deleteClientEmails());
				for (Iterator i = emails.iterator(); i.hasNext();) {
					prepare(SqlQueries.insertClientEmail((ClientEmail) i.next()));
				}
				prepare("commit;");
			}
		});
	}

	private void readProjectDatabase(ProjectDataAccess reader) {
		// With no database the reader never runs, so callers' result sets stay empty.
		if (getDatabase() != null) {
			AbstractProject.readDatabases(getDatabase(), reader);
		}
	}
}
