/*
 * Declares the application's relational schema as three name-keyed maps of SQL text: table
 * definitions, delete triggers and a single index, each filled by one of the overridden init hooks
 * of AbstractSchemaSource. Each TableSpec pairs a CREATE TABLE statement with the keys of the
 * indexes and triggers that belong to that table, and some also carry INSERT statements that seed
 * rows: a default administrator profile, two access groups, and the rights granted to each group.
 * The triggers run before a row is deleted and remove dependent rows in link and option tables. As
 * a result, deleting a project, report template, scheduler template, condition or profile also
 * clears the rows that refer to it. A single instance is created lazily through getInstance, and
 * the schema version given on that first call is handed to the base constructor.
 */
package com.evdevel.awebrank.db.schema;

import com.evdevel.AbstractApplication;
import com.evdevel.db.schema.AbstractSchemaSource;
import com.evdevel.db.schema.TableSpec;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.SqlEscaper;

import java.util.Hashtable;

/**
 * Schema source for this application. The constructor is private, so an instance can only be
 * obtained through getInstance.
 */
public class AppDatabaseSchema extends AbstractSchemaSource {
	/**
	 * Shared instance. It stays null until the first getInstance call and is never replaced
	 * afterwards.
	 */
	private static AppDatabaseSchema instance;
	
	/**
	 * Builds the instance on the first call only. Any later call returns that same object, and its
	 * version argument is ignored. For example, getInstance(5) followed by getInstance(6) returns
	 * the object that was built with version 5 both times.
	 */
	public static AppDatabaseSchema getInstance(int version) {
		if (instance == null) {
			instance = new AppDatabaseSchema(version);
		}
		
		return instance;
	}

	/**
	 * Passes the version straight to AbstractSchemaSource. Callers reach this constructor only
	 * through getInstance.
	 */
	private AppDatabaseSchema(int version) {
		super(version);
	}

	/**
	 * Fills the tables map with one TableSpec per table, keyed by table name.
	 */
	@Override
	protected void initTables() {
		// Each call assigns a fresh Hashtable, so a second run discards the earlier entries
		// instead of merging with them. Hashtable iteration does not follow insertion order, so
		// the order of the put calls below does not fix the creation order. In every TableSpec,
		// the second argument lists keys of the indexes map and the third lists keys of the
		// triggers map. A fourth argument, where present, holds seed INSERTs: an administrator
		// with ID -1 whose password comes from AbstractApplication.getStringMD5 escaped by
		// SqlEscaper, groups 0 and 1, seven rights rows for group 0 and four for group 1.
		tables = new Hashtable<String, TableSpec>();
		
		// Preferences are stored as Key/Value pairs for each userId, and userId defaults to -1.
		// The fkdelete_User_id trigger removes a user's rows when that profile is deleted. Because
		// the seeded administrator also has ID -1, deleting that profile would remove every row
		// stored with the default userId.
		tables.put("GlobalPreferences", new TableSpec(  
			"CREATE TABLE GlobalPreferences( \n" +
			"   Key TEXT NOT NULL, \n" +
			"     Value TEXT, \n" +
			"     userId INTEGER NOT NULL DEFAULT -1 \n" +
			"); \n",
			null, null));

		// Log entries with separate integer Date and Time columns. This is the only TableSpec here
		// that names an index: idx_date, built in initIndexes on the Date column. The parent ID
		// columns default to -1 when a row is not tied to a project or multi-project run.
		tables.put("UserLogger", new TableSpec(
				"CREATE TABLE UserLogger ( \n" +
				"   Type INTEGER NOT NULL, \n" +
				"   Source INTEGER NOT NULL, \n" +
				"   ProjectName TEXT NOT NULL, \n" +
				"   Date INTEGER NOT NULL, \n" +
				"   Time INTEGER NOT NULL, \n" +
				"   Message TEXT NOT NULL, \n" +
				"   PrjParentID INTEGER NOT NULL DEFAULT -1, \n" +
				"   MultiParentID INTEGER NOT NULL DEFAULT -1 \n" +
				"); \n",
				new String[] {"idx_date"}, null));

		// Names fkdelete_HeaderFooter_id as its trigger. Deleting a header/footer therefore also
		// clears its HeaderFooterOptions rows and its report-template links.
		tables.put("HeaderFooter", new TableSpec(
				"CREATE TABLE HeaderFooter ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT NOT NULL); \n",
				null,
				new String[] {"fkdelete_HeaderFooter_id"}));
		
		// Key/Value option rows for each header/footer. Here both Key and Value are text and
		// required, unlike ReportTemplateOptions, whose Key is an integer.
		tables.put("HeaderFooterOptions", new TableSpec(
				"CREATE TABLE HeaderFooterOptions ( \n" +
				"   HeaderFooterID INTEGER REFERENCES HeaderFooter(ID) ON DELETE CASCADE, \n" +
				"   Key TEXT NOT NULL, \n" +
				"   Value TEXT NOT NULL); \n",
				null, null));
		
		// Name is UNIQUE, which matters because fkdelete_Project_id removes
		// MultipleSchedulerProjects rows by project name rather than by ID. With unique names,
		// each project's name matches only its own rows. The date columns and Size default to -1.
		tables.put("Project", new TableSpec(
				"CREATE TABLE Project ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT UNIQUE NOT NULL, \n" +
				"   Description TEXT DEFAULT \"\", \n" +
				"   CreationDate INTEGER DEFAULT -1, \n" +
				"   LastBackupDate INTEGER DEFAULT -1, \n" +
				"   LastUpdateDate INTEGER DEFAULT -1, \n" +
				"   Size INTEGER DEFAULT -1 \n" +
				"); \n",
				null,
				new String[] {"fkdelete_Project_id"}));

		// ProjectID may be null. Templates whose ProjectID matches a deleted project are removed
		// by fkdelete_Project_id, and each such deletion then fires fkdelete_ReportTemplates_id.
		// IsTrigger defaults to 0 and Enabled defaults to 1.
		tables.put("ReportTemplates", new TableSpec(
				"CREATE TABLE ReportTemplates ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   ProjectID INTEGER, \n" +
				"   Name TEXT NOT NULL, \n" +
				"   Description TEXT NOT NULL, \n" +
				"   ProjectList INTEGER, \n" +
				"   IsTrigger INTEGER DEFAULT 0,  " +
				 " Enabled INTEGER DEFAULT 1); \n", 
				null,
				new String[] {"fkdelete_ReportTemplates_id"}));

		// EmailAddress is UNIQUE, so a second insert with the same address is rejected. The
		// fkdelete_Emails_id trigger removes the report-template links of a deleted address.
		tables.put("Emails", new TableSpec(
				"CREATE TABLE Emails ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   EmailAddress TEXT UNIQUE NOT NULL, \n" +
				"   FirstName TEXT, \n" +
				"   LastName TEXT, \n" +
				"   Company TEXT); \n",
				null,
				new String[] {"fkdelete_Emails_id"}));

		// Port defaults to 21 and both timeouts default to -1. The four proxy columns ProxyServer,
		// ProxyPort, ProxyMethod and ProxyUser are NOT NULL with no default, so every insert must
		// supply them even when UseProxy is 0.
		tables.put("FTPProfiles",  new TableSpec(
				"CREATE TABLE FTPProfiles ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT UNIQUE NOT NULL, \n" +
				"   Server TEXT NOT NULL, \n" +
				"   Port INTEGER DEFAULT 21, \n" +
				"   User TEXT DEFAULT \"anonymous\", \n" +
				"   Password TEXT, \n" +
				"   RemoteFolder TEXT DEFAULT \"/\", \n" +
				"   ConnectionMode TEXT DEFAULT \"active\", \n" +
				"   UseProxy INTEGER DEFAULT 0, \n" +
				"   ProxyServer TEXT NOT NULL, \n" +
				"   ProxyPort INTEGER NOT NULL, \n" +
				"   ProxyMethod TEXT NOT NULL, \n" +
				"   ProxyUser TEXT NOT NULL, \n" +
				"   ProxyPassword TEXT, \n" +
				"   useDefaultTimeOut INTEGER DEFAULT 1, \n" +
 				"   ConnectionTimeOut INTEGER DEFAULT -1, \n" +
 				"   ReadTimeOut INTEGER DEFAULT -1, \n" +
 				"   FTPServerType INTEGER DEFAULT 0 \n" +
				"); \n", 
				null, 
				new String[] {"fkdelete_FTPProfiles_id"}));

		// ID is NOT NULL but is neither a primary key nor UNIQUE, so the schema itself does not
		// reject two rows with the same ID. RandomDelayStart and RandomDelayEnd default to 5 and
		// 15. No trigger is attached to this table.
		tables.put("SearchEngines",  new TableSpec(
				"CREATE TABLE SearchEngines ( \n" +
				"   ID INTEGER NOT NULL, \n" +
				"   Name TEXT NOT NULL, \n" +
				"   ResultsPerPage INTEGER DEFAULT 10, \n" +
				"   Prefered INTEGER DEFAULT 0, \n" +
				"   OverrideGlobal INTEGER DEFAULT 0, \n" +
	            "   RandomDelayStart INTEGER DEFAULT 5, \n" +
	            "   RandomDelayEnd INTEGER DEFAULT 15, \n" +
	            "   SleepSearch INTEGER DEFAULT 0, \n" +
	            "   SleepSearchMin INTEGER DEFAULT 5, \n" +
	            "   SleepSearchQueries INTEGER DEFAULT 100, \n" +
	            "   SleepFails INTEGER DEFAULT 0, \n" +
	            "   SleepFailsMin INTEGER DEFAULT 3, \n" +
	            "   SleepFailsLimit INTEGER DEFAULT 15, \n" +
                "   UserId INTEGER DEFAULT -1, \n" +
                "   Importance INTEGER DEFAULT -1, \n" +
                "   IsDefault INTEGER DEFAULT 0, \n" +
                "   CustomName TEXT \n" +
				"); \n",
				null, null));

		// Link table between report templates and email addresses. Rows are cleared from either
		// side by fkdelete_ReportTemplates_id or fkdelete_Emails_id. EmailParameter defaults to
		// TO:.
		tables.put("ReportTemplateEmails",  new TableSpec(
				"CREATE TABLE ReportTemplateEmails ( \n" +
				"   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
				"   EmailID INTEGER REFERENCES EMAILS(ID) ON DELETE CASCADE, \n" +
				"   EmailParameter VARCHAR(30) DEFAULT \"TO:\" \n" +
				"); \n",
				null, null));

		// Link table between report templates and FTP profiles. Rows are removed by the delete
		// trigger of either parent.
		tables.put("ReportTemplateFTPProfiles",  new TableSpec(
				"CREATE TABLE ReportTemplateFTPProfiles ( \n" +
				"   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
				"   FTPProfileID INTEGER REFERENCES FTPProfiles(ID) ON DELETE CASCADE \n" +
				"); \n",
				null,
				null));

		// Option rows for a report template, with an integer Key and a required text Value. They
		// are removed when the template is deleted.
		tables.put("ReportTemplateOptions",  new TableSpec(
				"CREATE TABLE ReportTemplateOptions ( \n" +
				"   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
				"   Key INTEGER NOT NULL, \n" +
				"   Value TEXT NOT NULL); \n",
				null, null));

		// Links a report template to its projects. The rows are cleared when either the template
		// or the project is deleted.
		tables.put("ReportTemplateProjects",  new TableSpec(
				"CREATE TABLE ReportTemplateProjects ( \n" +
				"   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
				"   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE); \n",
				null, null));

		// ProjectID is required, and fkdelete_Project_id deletes these rows along with their
		// project. The table's own trigger, delete_SchedulerTemplates_ID, then clears its options,
		// its project-name rows and its report links.
		tables.put("SchedulerTemplates",  new TableSpec(
				"CREATE TABLE SchedulerTemplates ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				"   Name TEXT, \n" +
				"   ProjectID INTEGER NOT NULL, \n" +
				"   Type INTEGER NOT NULL); \n",
				null, 
				new String[] {"delete_SchedulerTemplates_ID"}));

		// Integer Key and text Value pairs for each scheduler template.
		// delete_SchedulerTemplates_ID removes them by TemplateID.
		tables.put("SchedulerTemplateOptions",  new TableSpec(
				"CREATE TABLE SchedulerTemplateOptions ( \n" +
				"   TemplateID INTEGER REFERENCES SchecedulerTemplates(ID) ON DELETE CASCADE, \n" +
				"   Key INTEGER NOT NULL, \n" +
				"   Value TEXT NOT NULL); \n",
				null, null));

		// Stores each project as a name string, not an ID. Rows are removed by TemplateID when a
		// scheduler template is deleted, and by ProjectName when a project is deleted.
		tables.put("MultipleSchedulerProjects",  new TableSpec(
				"CREATE TABLE MultipleSchedulerProjects ( \n" +
				"   TemplateID INTEGER REFERENCES SchecedulerTemplates(ID) ON DELETE CASCADE, \n" +
				"   ProjectName TEXT); \n",
				null, null));

		// Links report templates to header/footers. fkdelete_ReportTemplates_id or
		// fkdelete_HeaderFooter_id removes the rows.
		tables.put("ReportTemplateHeaderFooter",  new TableSpec(
				"CREATE TABLE ReportTemplateHeaderFooter ( \n" +
				"   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
				"   HeaderFooterID INTEGER REFERENCES HeaderFooter(ID) ON DELETE CASCADE \n" +
				"); \n",
				null, null));

		// Named project lists. Their member rows in ProjectListProjects are cleared by the
		// fkdelete_ProjectLists_id trigger.
		tables.put("ProjectLists",  new TableSpec(
				"CREATE TABLE ProjectLists ( \n" +
				"   ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				"   Name TEXT\n" +
				"); \n",
				null, null));
		
		// Members of a project list. IndexOrder holds a member's position and defaults to -1. Rows
		// are removed when either the list or the project is deleted.
		tables.put("ProjectListProjects",  new TableSpec(
				"CREATE TABLE ProjectListProjects ( \n" +
				"   ProjectListID INTEGER REFERENCES ProjectLists(ID) ON DELETE CASCADE,\n" +
				"   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE, \n" +
				"   IndexOrder INTEGER DEFAULT -1 \n" +
				"); \n",
				null, null));

		// Holds a single integer column named version.
		tables.put("VersionInfo",  new TableSpec(
				"CREATE TABLE VersionInfo ( \n" +
				"     version integer \n" +
				");\n",
				null, null));
		
		// Pairs a project with a report template. Rows are removed by fkdelete_Project_id or
		// fkdelete_ReportTemplates_id, whichever parent is deleted.
		tables.put("GenerateAfterUpdate",  new TableSpec(
				"CREATE TABLE GenerateAfterUpdate ( \n" +
				"   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE,\n" +
				"   TemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE \n" +
				"); \n",
				null, null));

		// A three-way link between scheduler template, project and report template. Each of the
		// three parents' delete triggers clears the rows that point at that parent.
		tables.put("SchedulerReports",  new TableSpec(
				"CREATE TABLE SchedulerReports ( \n" +
				"   SchedulerID INTEGER REFERENCES SchedulerTemplates(ID) ON DELETE CASCADE,\n" +
				"   ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE,\n" +
				"   ReportID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE \n" +
				"); \n",
				null, null));


        // == create table Category
        tables.put("Category", new TableSpec(
        "CREATE TABLE Category (\n" +
	        " ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
	        " Name TEXT,\n" +
	        " Description TEXT\n" +
        "); \n",
        null,
        new String[] {"fkdelete_Category_id"}));


        // == create table ProjectCategories
        tables.put("ProjectCategories", new TableSpec(
        "CREATE TABLE ProjectCategories (\n" +
	        " CategoryId INTEGER REFERENCES Category(ID) ON DELETE CASCADE,\n" +
	        " ProjectId INTEGER REFERENCES Project(ID) ON DELETE CASCADE\n" +
        ");\n",
        null, null));

        // == create table MultipleConditionsTable
        tables.put("MultipleConditionsTable", new TableSpec(
        "CREATE TABLE MultipleConditionsTable (\n" +
	        " TriggerID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
	        " ConditionID INTEGER,\n" +
            " AllSes INTEGER DEFAULT 1, \n" +
            " AllKeys INTEGER DEFAULT 1, \n" +
            " AllURLs INTEGER DEFAULT 1 \n" +
        ");\n",
        null, null));

        // == create table ConditionsTable
        tables.put("ConditionsTable", new TableSpec(
        "CREATE TABLE ConditionsTable (\n" +
	        " ConditionID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
	        " Name TEXT NOT NULL,\n" +
	        " IsSimple INTEGER\n" +
        ");\n",
        null, null));

        // == create table SimpleConditionsTable
        tables.put("SimpleConditionsTable", new TableSpec(
        "CREATE TABLE SimpleConditionsTable (\n" +
	        " SimpleConditionID INTEGER UNIQUE REFERENCES " +
                                     "ConditionsTable(ConditionID) ON DELETE CASCADE, \n" +
	        " Criteria INTEGER,\n" +
	        " Condition INTEGER,\n" +
	        " Value INTEGER\n" +
        ");\n",
        null, null));

        // == create table ComplexConditionTable
        tables.put("ComplexConditionTable", new TableSpec(
        "CREATE TABLE ComplexConditionTable (\n" +
	        " ComplexConditionID INTEGER REFERENCES " +
                                     "ConditionsTable(ConditionID) ON DELETE CASCADE, \n" +
	        " ConditionID INTEGER INTEGER REFERENCES " +
                                     "ConditionsTable(ConditionID) ON DELETE CASCADE,\n" +
	        " Operation INTEGER,\n" +
	        " Negation INTEGER,\n" +
	        " ConditionOrder INTEGER\n" +
        ");\n",
        null, null));


        // == create table UserProfiles
        tables.put("UserProfiles", new TableSpec(
        "CREATE TABLE UserProfiles ( \n" +
	        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
	        "     username varchar(256) NOT NULL, \n" +
	        "     password varchar(256), \n" +
	        "     accessLevel INTEGER NOT NULL DEFAULT 0 \n" +
        ");\n",
        null,
        new String[] {"fkdelete_User_id"},
        new String[]{"insert into UserProfiles (ID, username, password, accessLevel) values (-1, 'Administrator', '" + SqlEscaper.escapeSql(AbstractApplication.getStringMD5("")) + "', 0);"}));

        // == create table AccessGroup
        tables.put("AccessGroup", new TableSpec(
        "CREATE TABLE AccessGroup ( \n" +
	        "     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
	        "     name varchar(256) unique NOT NULL \n" +
        ");\n",
        null, null, 
        new String[] {
        "insert into AccessGroup (ID, name) values (0, '" + AccessGroup.GetAdminDefault().GetName() + "');", //admin group
        "insert into AccessGroup (ID, name) values (1, '" + AccessGroup.GetUserDefault().GetName() + "');" //user group
        }));

        //=== create table Accessgroup Rights
        
        tables.put("AccessGroupRights", new TableSpec(
        "CREATE TABLE AccessGroupRights ( \n" +
	        "     GID INTEGER NOT NULL, \n" +
	        "     RID INTEGER NOT NULL \n" +
        ");\n",
        null, null, new String[] {
        		"insert into AccessGroupRights values(0, 3);",
                "insert into AccessGroupRights values(0, 5);",
                "insert into AccessGroupRights values(0, 4);",
                "insert into AccessGroupRights values(0, 6);",
                "insert into AccessGroupRights values(0, 2);",
                "insert into AccessGroupRights values(0, 0);",
                "insert into AccessGroupRights values(0, 1);",
                "insert into AccessGroupRights values(1, 3);",
                "insert into AccessGroupRights values(1, 5);",
                "insert into AccessGroupRights values(1, 6);",
                "insert into AccessGroupRights values(1, 4);"
        }));
        
        //=== create table LocalSettings
        tables.put("LocalSettings", new TableSpec(
        "CREATE TABLE LocalSettings ( \n" +
	        "     Name varchar(256) unique NOT NULL, \n" +
	        "     Longitude varchar(256), \n" +
	        "     Latitude varchar(256), \n" +
	        "     SLongitude varchar(256), \n" +
	        "     SLatitude varchar(256)" +
        ");\n",
        null, null));
        
        // Host is the only required column. The remaining location and language fields are
        // optional strings of up to 256 characters.
        tables.put("AdwordsSettings", new TableSpec(
        "CREATE TABLE AdwordsSettings ( \n" +
	        "     Host varchar(256) NOT NULL, \n" +
	        "     Country varchar(256), \n" +
	        "     CountryCode varchar(256), \n" +
	        "     Region varchar(256), \n" +
	        "     RegionCode varchar(256), \n" +
	        "     City varchar(256), \n" +
	        "     Language varchar(256) default '' \n" +
        ");\n",
        null, null));

        //=== create table Layouts
        tables.put("Layouts", new TableSpec(
        "CREATE TABLE Layouts ( \n" +
	        "     Name varchar(256) unique NOT NULL, \n" +
	        "     Reports varchar(256)" +
        ");\n",
        null, null));

        //=== create table Proxies
        tables.put("Proxies", new TableSpec(
        "CREATE TABLE Proxies ( \n" +
	        "     ID Integer Primary Key AUTOINCREMENT, \n" +
	        "     Server varchar(256), \n" +
	        "     User varchar(256), \n" +
	        "     Password varchar(256), \n" +
	        "     UseAuthentication Integer default 0, \n" +
	        "     Port Integer default 8080, \n" +
	        "     UseNTLM Integer default 0, \n" +
	        "     IsDefault Integfer default 0" +
        ");\n",
        null, null));

        //=== create table ProxiesCategories
        tables.put("ProxiesCategories", new TableSpec(
        "CREATE TABLE ProxiesCategories ( \n" +
	        "     ID Integer Primary Key AUTOINCREMENT, \n" +
	        "     Name varchar(256) \n" +
        ");\n",
        null, null));
        //=== create table ProxiesCategoriesProxies
        tables.put("ProxiesCategoriesProxies", new TableSpec(
        "CREATE TABLE ProxiesCategoriesProxies ( \n" +
	        "     CategoryID Integer, \n" +
	        "     ProxyID Integer \n" +
        ");\n",
        null, null));

        // The autoincrement ID sits after the progress columns, so an INSERT that lists values
        // without naming columns must follow this exact column order. RunStatus defaults to 1.
        // fkdelete_Project_id removes a project's rows by PrjID.
        tables.put("PrjUpdate", new TableSpec(
        "CREATE TABLE PrjUpdate ( \n" +
	        "  PrjID integer, \n" +
	        "  Percent integer, \n" +
	        "  StartAt integer, \n" +
	        "  WorkerLeftStep1 integer, \n" +
	        "  WorkerLeftStep2 integer, \n" +
	        "  EstimatePerWorker integer, \n" +
	        "  IP varchar(256), \n" +
	        "  User varchar(256), \n" +
	        "  LaunchSource integer, \n" +
	        "  LastRecordTime integer, \n" +
	        "  Status integer, \n" +
	        "  ParentID integer, \n" +
	        "  ID integer primary key autoincrement, \n" +
	        "  RunStatus integer default 1 \n" +
        ");\n",
        null, null));

        // Progress rows for multi-project runs, with the project set kept as text in List and
        // Projects. Estimate defaults to 0 and SchedulerID defaults to -1. No trigger removes
        // these rows.
        tables.put("MultipleUpdate", new TableSpec(
        "CREATE TABLE MultipleUpdate ( \n" +
	        "  CurrentPrj integer, \n" +
	        "  Percent integer, \n" +
	        "  StartAt integer, \n" +
	        "  IP varchar(256), \n" +
	        "  User varchar(256), \n" +
	        "  LaunchSource integer, \n" +
	        "  LastRecordTime integer, \n" +
	        "  Status integer, \n" +
	        "  Estimate integer not null default 0, \n" +
	        "  List TEXT, \n" +
	        "  Projects TEXT, \n" +
	        "  SchedulerID integer not null default -1, \n" +
	        "  ID integer primary key autoincrement \n" +
        ");\n",
        null, null));

        // Links a user ID to a project by name string. No trigger clears this table.
        tables.put("UserProjects", new TableSpec(
        "CREATE TABLE UserProjects ( \n" +
	        "  UserID integer, \n" +
	        "  Project varchar(256) \n" +
        ");\n",
        null, null));

        // Stand-alone rows made of integer criterium, type, value and operation codes under a
        // name. No other table or trigger in this schema refers to this table.
        tables.put("MultipleSelectDateTemplates", new TableSpec(
        "CREATE TABLE MultipleSelectDateTemplates ( \n" +
	        "  ID integer primary key autoincrement, \n" +
	        "  Name varchar(256), \n" +
	        "  Criterium integer, \n" +
	        "  Type integer, \n" +
	        "  Value integer, \n" +
	        "  Operation integer \n" +
        ");\n",
        null, null));

        // == create table SEList
        tables.put("SELists", new TableSpec(
        "CREATE TABLE SELists ( \n" +
	        "  ID integer primary key autoincrement, \n" +
	        "  Name varchar(256), \n" +
            "  Active INTEGER DEFAULT 1 \n" +
        ");\n",
        null,
        new String[] {"fkdelete_SEList_id"}));

        // == create table SEListItems
        tables.put("SEListItems", new TableSpec(
        "CREATE TABLE SEListItems ( \n" +
	        "  SEListID INTEGER REFERENCES SELists(ID) ON DELETE CASCADE, \n" +
	        "  SEID INTEGER NOT NULL,  " +
             " Active INTEGER DEFAULT 1 \n" +
        ");\n",
        null, null));

        // == create table ReportTemplatesSeTable
        tables.put("ReportTemplatesSeTable", new TableSpec(
        "CREATE TABLE ReportTemplatesSeTable ( \n" +
	        "      ReportTemplateID INTEGER NOT NULL, \n" +
	        "      SeID INTEGER REFERENCES SearchEngines(ID)" +
        ");\n",
        null, null));

        // == create table Notes
        tables.put("Notes", new TableSpec(
        "CREATE TABLE Notes ( \n" +
	        "     Id INTEGER PRIMARY KEY, \n" +
	        "     Date INTEGER NOT NULL, \n" +
	        "     Message TEXT NOT NULL, \n" +
	        "     Priority INTEGER DEFAULT -1, \n" +
	        "      Color INTEGER DEFAULT 0" +
        ");\n",
        null, null));
        
        // == create KeywordsCategory table
        tables.put("KeywordsCategory", new TableSpec(
        "CREATE TABLE KeywordsCategory ( \n" +
	        "     Id INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
	        "     Name varchar(256), \n" +
	        "     Type INTEGER, \n" +
	        "     ProjectId INTEGER \n" +
        ");\n",
        null, null));
        // == create KeywordsCategoryProjects table
        tables.put("KeywordsCategoryProjects", new TableSpec(
        "CREATE TABLE KeywordsCategoryProjects ( \n" +
	        "     KeywordsCategoryId INTEGER, \n" +
	        "     ProjectId INTEGER \n" +
        ");\n",
        null, null));
        // == create KeywordsCategoryItems table
        tables.put("KeywordsCategoryItems", new TableSpec(
        "CREATE TABLE KeywordsCategoryItems ( \n" +
	        "     Id INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
	        "     CategoryId INTEGER, \n" +
	        "     PatternType INTEGER, \n" +
	        "     Pattern varchar(256), \n" +
	        "     Negation INTEGER, \n" +
	        "     Operation INTEGER DEFAULT 2 \n" +
        ");\n",
        null, null));
        
        // == create ReportTemplateKeywordsCategory table
        tables.put("ReportTemplateKeywordsCategory", new TableSpec(
        "CREATE TABLE ReportTemplateKeywordsCategory ( \n" +
	        "     ReportTemplateID INTEGER, \n" +
	        "     CategoryID INTEGER \n" +
        ");\n",
        null, null));
        
        // == create ProjectFTPs table 
        tables.put("ProjectFTPs", new TableSpec(
        "CREATE TABLE ProjectFTPs ( \n" +
	        "     ProjectID INTEGER REFERENCES Project(ID) ON DELETE CASCADE, \n" +
	        "     FTPID INTEGER  REFERENCES FTPProfiles(ID) ON DELETE CASCADE\n" +
        ");\n",
        null, null));

        
	}

	/**
	 * Fills the triggers map. Each key equals the trigger name inside its SQL, so the names listed
	 * in TableSpec can point to these entries. Every trigger runs BEFORE DELETE FOR EACH ROW and
	 * uses OLD to reach the row being deleted.
	 */
	@Override
	protected void initTriggers() {
		// Assigns a fresh map, so calling the method again replaces all earlier trigger entries.
		triggers = new Hashtable<String, String>();
		
		// Runs before a ComplexConditionTable row is deleted. It removes the child condition named
		// by that row's ConditionID, but only when the child's Name equals the literal in the
		// WHERE clause; children with any other Name stay. The SimpleConditionsTable delete comes
		// first because its subquery reads ConditionsTable, which the second statement then
		// empties for that ID.
		triggers.put("delete_StaticConditions_ID", 
			"CREATE TRIGGER delete_StaticConditions_ID \n" +
			"BEFORE DELETE ON ComplexConditionTable \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE FROM SimpleConditionsTable WHERE SimpleConditionID IN (SELECT ConditionID FROM ConditionsTable WHERE ConditionID = OLD.ConditionID AND Name='');" +
			"   DELETE from ConditionsTable WHERE ConditionID = OLD.ConditionID AND Name=''; \n" +
			"END; \n");

		// Deleting a user profile removes that user's GlobalPreferences rows. The UserID match
		// works against the userId column because SQL identifiers are case-insensitive.
		triggers.put("fkdelete_User_id", 
				"CREATE TRIGGER fkdelete_User_id \n" +
				"BEFORE DELETE ON UserProfiles \n" +
				"FOR EACH ROW BEGIN \n" +
				"   DELETE from GlobalPreferences WHERE UserID = OLD.ID; \n" +
				"END; \n");
		
		// Clears every reference to a deleted condition. ComplexConditionTable is purged both
		// where the condition is the parent (ComplexConditionID) and where it is a child
		// (ConditionID). Its SimpleConditionsTable row and its MultipleConditionsTable links are
		// removed as well. Rows deleted here from ComplexConditionTable also meet that table's own
		// BEFORE DELETE trigger.
		triggers.put("delete_Conditions_ID", 
				"CREATE TRIGGER delete_Conditions_ID \n" +
				"BEFORE DELETE ON ConditionsTable \n" +
				"FOR EACH ROW BEGIN \n" +
                "   DELETE from MultipleConditionsTable WHERE ConditionID = OLD.ConditionID; \n" +
                "   DELETE from ComplexConditionTable WHERE ComplexConditionID = OLD.ConditionID; \n" +
                "   DELETE from ComplexConditionTable WHERE ConditionID = OLD.ConditionID; \n" +
                "   DELETE from SimpleConditionsTable WHERE SimpleConditionID = OLD.ConditionID; \n" +
				"END; \n");
		
		// Removes a scheduler template's options, project-name rows and report links. It fires
		// both for a direct delete and when fkdelete_Project_id removes the template along with
		// its project.
		triggers.put("delete_SchedulerTemplates_ID",
			"CREATE TRIGGER delete_SchedulerTemplates_ID \n" +
			"BEFORE DELETE ON SchedulerTemplates \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from SchedulerTemplateOptions WHERE TemplateID = OLD.ID; \n" +
			"   DELETE from MultipleSchedulerProjects WHERE TemplateID = OLD.ID; \n" +
			"   DELETE from SchedulerReports WHERE SchedulerID = OLD.ID; \n" +
			"END; \n");
		
		// Clears every table that refers to a report template by ID. This covers project, option,
		// header/footer, email and FTP links, GenerateAfterUpdate, SchedulerReports, search-engine
		// rows and keyword categories. It also clears MultipleConditionsTable, whose TriggerID
		// column holds the template ID.
		triggers.put("fkdelete_ReportTemplates_id",
			"CREATE TRIGGER fkdelete_ReportTemplates_id \n" +
			"BEFORE DELETE ON ReportTemplates \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from ReportTemplateProjects WHERE ReportTemplateID = OLD.ID; \n" +
			"   DELETE from ReportTemplateOptions WHERE ReportTemplateID = OLD.ID; \n" +
			"   DELETE from ReportTemplateHeaderFooter WHERE ReportTemplateID = OLD.ID; \n" +
			"   DELETE from ReportTemplateEmails WHERE ReportTemplateID = OLD.ID; \n" +
			"   DELETE from ReportTemplateFTPProfiles WHERE ReportTemplateID = OLD.ID; \n" +
			"   DELETE from GenerateAfterUpdate WHERE TemplateID = OLD.ID; \n" +
			"   DELETE from GenerateAfterUpdate WHERE TemplateID = OLD.ID; \n" +
			"   DELETE from SchedulerReports WHERE ReportID = OLD.ID; \n" +
			
                "   DELETE from MultipleConditionsTable WHERE TriggerID = OLD.ID; \n" +
                "   DELETE from ReportTemplatesSeTable WHERE ReportTemplateID = OLD.ID; \n" +
                "   DELETE from ReportTemplateKeywordsCategory WHERE ReportTemplateID = OLD.ID; \n" +
            "END; \n");

        // Deleting a keyword category removes its pattern items, its project links and its
        // report-template links. Each is matched on the category ID.
        triggers.put("fkdelete_KeywordsCategory_id",
                "CREATE TRIGGER fkdelete_KeywordsCategory_id \n" +
                        "BEFORE DELETE ON KeywordsCategory \n" +
                        "FOR EACH ROW BEGIN \n" +
                        "   DELETE from KeywordsCategoryItems WHERE CategoryId = OLD.Id; \n" +
                        "   DELETE from KeywordsCategoryProjects WHERE KeywordsCategoryId = OLD.Id; \n" +
                        "   DELETE from ReportTemplateKeywordsCategory WHERE CategoryId = OLD.ID; \n" +
                        "END; \n"
        );

	// Deleting an FTP profile removes its report-template links and its project links, both
	// matched on the profile ID.
	triggers.put("fkdelete_FTPProfiles_id",
			"CREATE TRIGGER fkdelete_FTPProfiles_id \n" +
			"BEFORE DELETE ON FTPProfiles \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from ReportTemplateFTPProfiles WHERE FTPProfileID = OLD.ID; \n" +
                    "   DELETE from ProjectFTPs WHERE FTPID = OLD.ID; \n" +
			"END; \n");

		// Deleting an email address removes the rows that attach it to report templates.
		triggers.put("fkdelete_Emails_id",
			"CREATE TRIGGER fkdelete_Emails_id \n" +
			"BEFORE DELETE ON Emails \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from ReportTemplateEmails WHERE EmailID = OLD.ID; \n" +
			"END; \n");

		// Deleting a header/footer removes its option rows and its report-template links.
		triggers.put("fkdelete_HeaderFooter_id",
			"CREATE TRIGGER fkdelete_HeaderFooter_id \n" +
			"BEFORE DELETE ON HeaderFooter \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from HeaderFooterOptions WHERE HeaderFooterID = OLD.ID; \n" +
			"   DELETE from ReportTemplateHeaderFooter WHERE HeaderFooterID = OLD.ID; \n" +
			"END; \n");

		// The project's scheduler templates and report templates are deleted first, and each of
		// those deletions fires its own table's trigger. The remaining link rows are then cleared.
		// For a project with ID 7 named Site, this means rows with ProjectID or PrjID 7, plus
		// MultipleSchedulerProjects rows whose ProjectName is Site.
		triggers.put("fkdelete_Project_id",
			"CREATE TRIGGER fkdelete_Project_id \n" +
			"BEFORE DELETE ON Project \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from SchedulerTemplates WHERE ProjectID = OLD.ID; \n" +
			"   DELETE from ReportTemplates WHERE ProjectID = OLD.ID; \n" +
			"   DELETE from ReportTemplateProjects WHERE ProjectID = OLD.ID; \n" +
			"   DELETE from MultipleSchedulerProjects WHERE ProjectName = OLD.Name; \n" +
			"   DELETE from GenerateAfterUpdate WHERE ProjectID = OLD.ID; \n" +
			"   DELETE from ProjectListProjects WHERE ProjectID = OLD.ID; \n" +
			"   DELETE from SchedulerReports WHERE ProjectID = OLD.ID; \n" +
			"   DELETE from ProjectCategories WHERE ProjectId = OLD.ID; \n" +
			"   DELETE from PrjUpdate WHERE PrjID = OLD.ID; \n" +
			"   DELETE from KeywordsCategoryProjects WHERE ProjectID = OLD.Id; \n" +
			"   DELETE from ProjectFTPs WHERE ProjectID = OLD.Id; \n" +
		"END; \n");


		//triggers for categories
		triggers.put("fkdelete_Category_id",
			"CREATE TRIGGER fkdelete_Category_id \n" +
			"BEFORE DELETE ON Category \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from ProjectCategories WHERE CategoryId = OLD.ID; \n" +
                "END; \n");


		// Deleting a project list removes its member rows from ProjectListProjects.
		triggers.put("fkdelete_ProjectLists_id",
			"CREATE TRIGGER fkdelete_ProjectLists_id \n" +
			"BEFORE DELETE ON ProjectLists \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from ProjectListProjects WHERE ProjectListID = OLD.ID; \n" +
			"END; \n");

        // Deleting a search-engine list removes its SEListItems rows.
        triggers.put("fkdelete_SEList_id",
            "CREATE TRIGGER fkdelete_SEList_id \n" +
            "BEFORE DELETE ON SELists \n" +
            "FOR EACH ROW BEGIN \n" +
            "   DELETE from SEListItems WHERE SEListID = OLD.ID; \n" +
            "END; \n");


		// Deleting a proxy category removes its links to proxies in ProxiesCategoriesProxies. The
		// proxies themselves are kept.
		triggers.put("fkdelete_ProxiesCategories_id",
			"CREATE TRIGGER fkdelete_ProxiesCategories_id \n" +
			"BEFORE DELETE ON ProxiesCategories \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from ProxiesCategoriesProxies WHERE CategoryID = OLD.ID; \n" +
                "END; \n");


	}

	/**
	 * Fills the indexes map, whose keys are the names that a TableSpec's second argument refers
	 * to.
	 */
	@Override
	protected void initIndexes() {
		// Assigns a fresh map each call, so earlier index entries are discarded.
		indexes = new Hashtable<String, String>();

		// The idx_date entry, listed by the UserLogger TableSpec, indexes that table's Date
		// column.
		indexes.put("idx_date",
				"CREATE INDEX idx_date ON UserLogger ( Date ); \n");
	}
	
}
