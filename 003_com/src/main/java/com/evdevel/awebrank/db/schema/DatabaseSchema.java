/*
 * Builds the SQL that defines the project database in three maps, each keyed by object name. The
 * tables map holds CREATE TABLE statements wrapped in TableSpec objects, the triggers map holds
 * CREATE TRIGGER text and the indexes map holds CREATE INDEX text. Each TableSpec names, by key,
 * the indexes and triggers that belong to its table, so those names must match keys put into the
 * maps in initIndexes and initTriggers. One shared instance is handed out by getInstance, and its
 * version number goes to the superclass. The SQL uses SQLite syntax such as AUTOINCREMENT and
 * INSERT OR ROLLBACK.
 */
package com.evdevel.awebrank.db.schema;

import com.evdevel.db.schema.AbstractSchemaSource;
import com.evdevel.db.schema.TableSpec;

import java.util.Hashtable;

/**
 * Project database schema: tables, triggers and indexes.
 */
public class DatabaseSchema extends AbstractSchemaSource {
	
	/**
	 * Shared instance, created lazily by getInstance; nothing in this class resets it once it is
	 * set.
	 */
	private static DatabaseSchema instance;
	/**
	 * Returns the shared schema. The version argument takes effect only on the first call, because
	 * later calls return the existing object unchanged. For example, getInstance(3) followed by
	 * getInstance(4) gives back the object built with version 3 both times.
	 */
	public static DatabaseSchema getInstance(int version)
	{
		if(instance == null)
			instance = new DatabaseSchema(version); 
		
		return instance;
	}	
	/**
	 * Private, so instances come only through getInstance. The version is passed straight to
	 * AbstractSchemaSource.
	 */
	private DatabaseSchema(int version)
	{
		// The superclass receives the version before any of the init methods below are reached
		// through this constructor.
		super(version);
	}	
	
	/**
	 * Fills tables with one TableSpec per table, keyed by the exact table name used in its CREATE
	 * TABLE text. Each TableSpec call takes the CREATE statement, an array of index names and an
	 * array of trigger names, and some calls pass a fourth array. For IndexAliases that fourth
	 * array holds INSERT statements that seed six default page names, each with OR ROLLBACK so a
	 * constraint conflict undoes the enclosing transaction. A null array means the table has no
	 * entries of that kind.
	 */
	@Override
	protected void initTables()
	{
		// A fresh raw Hashtable replaces any earlier map on each call, so entries come only from
		// the puts below. The map keeps no record of the order of these puts. SQLite enforces
		// REFERENCES and ON DELETE CASCADE clauses only when its foreign_keys setting is on; the
		// triggers listed for Keywords, Domains, Pages and MultipleSelectDateTemplates remove
		// dependent rows whatever that setting is.
		tables = new Hashtable();

		//----- SearchEngines -----
		tables.put("SearchEngines", new TableSpec(
			"CREATE TABLE SearchEngines ( \n" +			
			"     ID INTEGER PRIMARY KEY, \n" +
			"     Active INTEGER DEFAULT 1 \n" +
			");\n",
			null,
			new String[] {"update_SEs_Active"}
		)); 
		
		//------ SearchEngineLists -----
		tables.put("SearchEngineLists", new TableSpec(
			"CREATE TABLE SearchEngineLists ( \n" +			
			"     ID INTEGER PRIMARY KEY, \n" +
			"     Active INTEGER DEFAULT 1 \n" +
			");\n",
			null,
			null
		)); 
		
		//----- Keywords -----
		tables.put("Keywords", new TableSpec(
			"CREATE TABLE Keywords ( \n" +
			"     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
			"     Name TEXT NOT NULL, \n" +
			"     Color INTEGER DEFAULT 0, \n" +
			"     Active INTEGER DEFAULT 1, \n" +
			"     Priority INTEGER DEFAULT 0, \n" +
			"     PrioritySource INTEGER DEFAULT 0, \n" +
			"     IndexOrder INTEGER DEFAULT -1, \n" +
			"     Language TEXT DEFAULT '', \n" +
			"     IsDelimiter INTEGER DEFAULT 0, \n" +
			"     Translation TEXT DEFAULT '' \n" +
			");\n",
			null,
			new String[] {"delete_Key", "update_Keywords_Active"}
					)); 
		
		//----- Domains -----
		tables.put("Domains", new TableSpec(
			"CREATE TABLE Domains ( \n" +
			"     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
			"     Domain TEXT NOT NULL, \n" +
			"     Color INTEGER DEFAULT 0, \n" +
			"     StopIfFound INTEGER, \n" +
			"     IndexOrder INTEGER DEFAULT 0, \n" +
			"     AlexaRank INTEGER DEFAULT -2, \n" +
			"     PageRank INTEGER DEFAULT -2, \n" +
			"     PrevPageRank INTEGER DEFAULT -1, \n" +
			"     PrevPageRankDate INTEGER DEFAULT -1, \n" +
			"     AlexaPrevPageRank INTEGER DEFAULT -1, \n" +
			"     AlexaPrevPageRankDate INTEGER DEFAULT -1, \n" +
			"     ForAliasShowDomain INTEGER DEFAULT 0, \n" +
			"     PageRankUpdated INTEGER DEFAULT 0, \n" +
			"     AlexaRankUpdated INTEGER DEFAULT 0, \n" +
			"     MozRank FLOAT DEFAULT -2, \n" +
			"     PrevMozRank FLOAT DEFAULT -1, \n" +
			"     PrevMozRankDate INTEGER DEFAULT -1, \n" +
			"     MozRankUpdated INTEGER DEFAULT 0 \n" +
			");\n",
			null,
			new String[] {"fkdelete_Domains_id"}
					
			)); 		
		
		//----- VersionInfo -----
		tables.put("VersionInfo", new TableSpec(
			"CREATE TABLE VersionInfo ( \n" +
			"     version integer \n" +
			");\n",
			null,
			null
		)); 		
		
		//----- Pages -----
		tables.put("Pages", new TableSpec(
			"CREATE TABLE Pages ( \n" +
			"     ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
			"     Page TEXT, \n" +
			"     DomainID INTEGER REFERENCES Domains(ID), \n" +
			"     StopIfFound INTEGER, \n" +
			"     Color INTEGER DEFAULT 0, \n" +
			"     PageRank INTEGER DEFAULT -2, \n" +
			"     PrevPageRank INTEGER DEFAULT -1, \n" +
			"     PrevPageRankDate INTEGER DEFAULT -1, \n" +
			"     PageRankUpdated INTEGER DEFAULT 0, \n" +
			"     MozRank FLOAT DEFAULT -2, \n" +
			"     PrevMozRank FLOAT DEFAULT -1, \n" +
			"     PrevMozRankDate INTEGER DEFAULT -1, \n" +
			"     MozRankUpdated INTEGER DEFAULT 0 \n" +
			");\n",
			null,
			new String[] {"fkdelete_Pages_id"}
		)); 
		
		//----- Aliases -----
		tables.put("Aliases", new TableSpec(
			"CREATE TABLE Aliases ( \n" +
			"     DomainID INTEGER REFERENCES Domains(ID), \n" +
			"     DomainAlias TEXT NOT NULL \n" +
			");\n",
			null,
			null
		));
		
		//----- IndexAliases -----
		tables.put("IndexAliases", new TableSpec(
			"CREATE TABLE IndexAliases ( \n" +
			"     Alias TEXT NOT NULL \n" +
			");\n",
			null,
			null,
			new String[] {
					 "insert OR ROLLBACK into IndexAliases values ('index.html');\n",
					 "insert OR ROLLBACK into IndexAliases values ('index.htm');\n",
					 "insert OR ROLLBACK into IndexAliases values ('index.php');\n",
					 "insert OR ROLLBACK into IndexAliases values ('index.jsp');\n",
					 "insert OR ROLLBACK into IndexAliases values ('default.asp');\n",
					 "insert OR ROLLBACK into IndexAliases values ('default.aspx');"}
		));
		
		//----- ProjectPreferences -----
		tables.put("ProjectPreferences", new TableSpec(
			"CREATE TABLE ProjectPreferences ( \n" +
			"     Key TEXT UNIQUE NOT NULL, \n" +
			"     Value TEXT \n" +
			");\n",
			null,
			null
		));
		
		//----- Notes -----
		tables.put("Notes", new TableSpec(
			"CREATE TABLE Notes ( \n" +
			"     Id INTEGER PRIMARY KEY, \n" +
			"     Date INTEGER NOT NULL, \n" +
			"     SeID INTEGER NOT NULL REFERENCES SearchEngines(ID), \n" +
			"     KeyID INTEGER NOT NULL REFERENCES Keywords(ID), \n" +
			"     DomainID INTEGER NOT NULL REFERENCES Domains(ID), \n" +
			"     Message TEXT NOT NULL, \n" +
			"     Priority INTEGER DEFAULT -1, \n" +
			"      Color INTEGER DEFAULT 0);\n",
			null,
			null
		));
		
		//----- URLs -----
		tables.put("URLs", new TableSpec(
			"CREATE TABLE URLs ( \n" +
			"      ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
			"      URLText TEXT NOT NULL, \n" +
			"      PageRank INTEGER DEFAULT -2, \n" +
			"      PrevPageRank INTEGER DEFAULT -1, \n" +
			"      PrevPageRankDate INTEGER DEFAULT -1, \n" +
			"      PageRankUpdated INTEGER DEFAULT 0, \n" +
			"      MozRank FLOAT DEFAULT -2, \n" +
			"      PrevMozRank FLOAT DEFAULT -1, \n" +
			"      PrevMozRankDate INTEGER DEFAULT -1, \n" +
			"      MozRankUpdated INTEGER DEFAULT 0 \n" +
			");\n",
			null,
			null
		));
		
		//----- MatchedURLs -----
		tables.put("MatchedURLs", new TableSpec(
			"CREATE TABLE MatchedURLs ( \n" +
			"     PageID INTEGER NOT NULL, \n" +
			"     URLID INTEGER REFERENCES URLs(ID));\n",			
			new String[] {"idx_matchedurls"},
			null
		));
		
		//----- TopSitesURLs -----
		tables.put("TopSitesURLs", new TableSpec(
			"CREATE TABLE TopSitesURLs ( \n" +
			"      ID INTEGER PRIMARY KEY, \n" +
			"      URLText TEXT NOT NULL, \n" +
			"      Hash INTEGER DEFAULT 0 \n" +
			");\n",
			new String[] {"idx_topsitesurls"},
			null
		));
		
		//----- TopSites -----
		tables.put("TopSites", new TableSpec(
			"CREATE TABLE TopSites ( \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID), \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID), \n" +
			"      URLID INTEGER REFERENCES TopSitesURLs(ID));\n",
			null,
			null
		));
		
		//----- SeKeywordURL -----
		tables.put("SeKeywordURL", new TableSpec(
			"CREATE TABLE SeKeywordURL ( \n" +
			"      ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID), \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID), \n" +
			"      URLID INTEGER REFERENCES URLs(ID));\n",
			new String[] {"idx_sekey","idx_key","idx_seurl","idx_url","idx_se","idx_sekeyurl","idx_keyurl"},
			null
		));

		//----- BestPosition -----
		tables.put("BestPosition", new TableSpec(
			"CREATE TABLE BestPosition ( \n" +
			"      SeKeyURLID INTEGER REFERENCES SeKeywordURL(ID), \n" +
			"      Position INTEGER NOT NULL, \n" +
			"      Date INTEGER);\n",
			new String[] {"idx_best"},
			null
		)); 
		
		//----- Submitter -----
		tables.put("Submitter", new TableSpec(
			"CREATE TABLE Submitter ( \n" +
			"      SeID INTEGER primary key, \n" +
			"      Comment TEXT, \n" +
			"      Date INTEGER);\n",
			null,
			null
		)); 

		//----- Competition -----
		tables.put("Competition", new TableSpec(
			"CREATE TABLE Competition ( \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID), \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID), \n" +
			"      NumberOfResults INTEGER DEFAULT 0);\n",
			new String[] {"idx_competitionsekey"},
			null
		));
		
		//----- GenerateAfterUpdate -----
		tables.put("GenerateAfterUpdate", new TableSpec(
			"CREATE TABLE GenerateAfterUpdate ( \n" +
			"      ReportTemplateID INTEGER NOT NULL);\n",
			null,
			null
		));
		
		//----- ReportTemplatesSeTable -----
		tables.put("ReportTemplatesSeTable", new TableSpec(
			"CREATE TABLE ReportTemplatesSeTable ( \n" +
			"      ReportTemplateID INTEGER NOT NULL, \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID));\n",
			null,
			null
		));
		
		//----- ReportTemplatesKeyTable -----
		tables.put("ReportTemplatesKeyTable", new TableSpec(
			"CREATE TABLE ReportTemplatesKeyTable ( \n" +
			"      ReportTemplateID INTEGER NOT NULL, \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID));\n",
			null,
			null
		));
		
		//----- ReportTemplatesURLTable -----
		tables.put("ReportTemplatesURLTable", new TableSpec(
			"CREATE TABLE ReportTemplatesURLTable ( \n" +
			"      ReportTemplateID INTEGER NOT NULL, \n" +
			"      PageID INTEGER REFERENCES Pages(ID));\n",
			null,
			null
		));
		
		//----- ConditionsSETable -----
		tables.put("ConditionsSETable", new TableSpec(
			"CREATE TABLE ConditionsSETable( \n" +
			"     ConditionID INTEGER NOT NULL, \n" +
			"     SEID INTEGER REFERENCES SearchEngines(ID), \n" +
			"     TriggerID INTEGER NOT NULL);\n",			
			null,
			null
		));
		
		//----- ConditionsKeyTable -----
		tables.put("ConditionsKeyTable", new TableSpec(
			"CREATE TABLE ConditionsKeyTable ( \n" +
			"     ConditionID INTEGER NOT NULL, \n" +
			"     KeyID INTEGER REFERENCES Keywords(ID), \n" +
			"     TriggerID INTEGER NOT NULL \n" +
			");\n",			
			null,
			null
		));
		
		//----- ConditionsURLTable -----		
		tables.put("ConditionsURLTable", new TableSpec(
			"CREATE TABLE ConditionsURLTable ( \n" +
			"      ConditionID INTEGER NOT NULL, \n" +
			"      PageID INTEGER REFERENCES Pages(ID), \n" +
			"      TriggerID INTEGER NOT NULL \n" +
			");\n",			
			null,
			null
		));
		
		//----- AllDays -----
		tables.put("AllDays", new TableSpec(
			"CREATE TABLE AllDays ( \n" +
			"      Date INTEGER NOT NULL, \n" +
			"       HasCompetition INTEGER NOT NULL DEFAULT 0);\n",
			null,
			null
		));
		
		//----- UpdateToday -----
		tables.put("UpdateToday", new TableSpec(
			"CREATE TABLE UpdateToday ( \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID), \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID));\n",
			null,
			null
		));		
		
		//----- Dates -----
		tables.put("Dates", new TableSpec(
			"CREATE TABLE Dates ( \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID), \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID), \n" +
			"      Date INTEGER NOT NULL, \n" +
			"      AddInTopSitesTime INTEGER DEFAULT 0);\n",		
			new String[] {"idx_datessekey","idx_dateskey","idx_datesse"},
			null
		));	
		
		//----- TopSitesSeKeywordURL -----
		tables.put("TopSitesSeKeywordURL", new TableSpec(
			"CREATE TABLE TopSitesSeKeywordURL ( \n" +
			"      ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
			"      SeID INTEGER REFERENCES SearchEngines(ID), \n" +
			"      KeyID INTEGER REFERENCES Keywords(ID), \n" +
			"      URLID INTEGER REFERENCES TopSitesURLs(ID));\n",
			new String[] {"idx_topsitessekey","idx_topsitesurl"},
			null
		));			
		
		//----- ReportTemplates -----
		tables.put("ReportTemplates", new TableSpec(
				    "CREATE TABLE ReportTemplates ( \n" +
				    "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				    "   ProjectID INTEGER, \n" +
				    "   Name TEXT NOT NULL, \n" +
				    "   Description TEXT NOT NULL \n" +
				    "); \n",
				null,
				null
		));
		
		//----- ReportTemplateEmails -----
		tables.put("ReportTemplateEmails", new TableSpec(
				    "CREATE TABLE ReportTemplateEmails ( \n" +
				    "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
				    "   EmailID INTEGER REFERENCES EMAILS(ID) ON DELETE CASCADE, \n" +
				    "   EmailParameter VARCHAR(30) DEFAULT \"TO:\" \n" +
				    "); \n",
				null,
				null
		));
		
		//----- ReportTemplateFTPProfiles -----
		tables.put("ReportTemplateFTPProfiles", new TableSpec(
				    "CREATE TABLE ReportTemplateFTPProfiles ( \n" +
				    "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
				    "   FTPProfileID INTEGER REFERENCES FTPProfiles(ID) ON DELETE CASCADE \n" +
				    "); \n",
				null,
				null
		));
		
		//----- SchedulerTemplates -----
		tables.put("SchedulerTemplates",new TableSpec(
				   "CREATE TABLE SchedulerTemplates ( \n" +
				   "   ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				   "   Name TEXT, \n" +
				   "   ProjectID INTEGER NOT NULL, \n" +
				   "   Type INTEGER NOT NULL); \n", 
				   null,
				   null
		));
		
		//----- SchedulerTemplateOptions -----
		tables.put("SchedulerTemplateOptions",new TableSpec(
				   "CREATE TABLE SchedulerTemplateOptions ( \n" +
				   "   TemplateID INTEGER REFERENCES SchecedulerTemplates(ID) ON DELETE CASCADE, \n" +
				   "   Key INTEGER NOT NULL, \n" +
				   "   Value TEXT NOT NULL); \n", 
				   null,
				   null
		));
		
		//----- ReportTemplateOptions -----
		tables.put("ReportTemplateOptions",new TableSpec(
				   "CREATE TABLE ReportTemplateOptions ( \n" +
				   "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE, \n" +
				   "   Key INTEGER NOT NULL, \n" +
				   "   Value TEXT NOT NULL); \n", 
				   null,
				   null
		));
		
		//----- ReportTemplateHeaderFooter -----
		tables.put("ReportTemplateHeaderFooter", new TableSpec(
				    "CREATE TABLE ReportTemplateHeaderFooter ( \n" +
				    "   ReportTemplateID INTEGER REFERENCES ReportTemplates(ID) ON DELETE CASCADE,\n" +
				    "   HeaderFooterID INTEGER REFERENCES HeaderFooter(ID) ON DELETE CASCADE \n" +				    
				    "); \n",
				null,
				null
		));
		
		//----- MultipleSelectDateTemplates -----
		tables.put("MultipleSelectDateTemplates",new TableSpec(
				   "CREATE TABLE MultipleSelectDateTemplates ( \n" +
				   "  ID integer primary key autoincrement, \n" +
				   "  Name varchar(256) \n" +
				   ");\n",
				   null,
				   new String[] {"fkdelete_MultipleSelectDateTemplates"}				   
		));
		
		//----- MultipleSelectDateTemplateDays -----
		tables.put("MultipleSelectDateTemplateDays",new TableSpec(
				   "CREATE TABLE MultipleSelectDateTemplateDays ( \n" +
				   "  TemplateID integer, \n" +
				   "  Day integer \n" +
				   ");\n",
				   null,
				   null				   
		));
		
		//----- ClientEmails -----
		tables.put("ClientEmails", new TableSpec(
				   "CREATE TABLE ClientEmails ( \n" +
				   "     Name varchar(255), \n" +
				   "     Email varchar(255) \n" +
				   "); \n", 
				   null,
				   null,
				   null
		));
		
		//----- URLTitles -----
		tables.put("URLTitles",new TableSpec(
				   "CREATE TABLE URLTitles ( \n" +
				   "  ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				   "  Hash INTEGER NOT NULL, \n" +
				   "  URLTitle VARCHAR(255)\n" +
				   "); \n",
				   new String[] {"idx_urltitle"},
				   null,
				   null
		));
		
		//----- URLDescription -----
		tables.put("URLDescription", new TableSpec(
				   "CREATE TABLE URLDescription ( \n" +
				   "  ID INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
				   "  Hash INTEGER NOT NULL, \n" +
				   "  URLDescription VARCHAR(1024)\n" +
				   "); \n",
				   new String[] {"idx_urldescription"},
				   null,
				   null
		));		
		
		//----- URLTitleDescription -----
		tables.put("URLTitleDescription", new TableSpec(
				   "CREATE TABLE URLTitleDescription ( \n" +
				   "     URLID INTEGER NOT NULL, \n" +
				   "     Date INTEGER NOT NULL, \n" +
				   "     URLTitleID INTEGER, \n" +
				   "     URLDescriptionID INTEGER \n" +
				   ");\n",
				   new String[] {"idx_urltitledescription"},
				   null
		));
		
		//----- RankDataTitleDescription -----
		tables.put("RankDataTitleDescription", new TableSpec(
				   "CREATE TABLE RankDataTitleDescription ( \n" +
				   "     SEKeyURLID INTEGER NOT NULL, \n" +
				   "     Date INTEGER NOT NULL, \n" +
				   "     URLSETitleID INTEGER, \n" +
				   "     URLSEDescriptionID INTEGER \n" +
				   ");\n",
				   new String[] {"idx_rankdatatitledescription"},
				   null
		));

		//SE Results Per Page settings
		tables.put("SearchEnginesSettings", new TableSpec(
				   "CREATE TABLE SearchEnginesSettings ( \n" +
				   "   ID INTEGER PRIMARY KEY, \n" +
				   "   ResultsPerPage INTEGER DEFAULT 10, \n" +
				   "   UseGlobalResultsPerPage INTEGER DEFAULT 0 \n" +
				   "); \n",
				   null,
				   null
		));
		
		//SE Bookmarks
		tables.put("Bookmarks", new TableSpec(
				"CREATE TABLE Bookmarks ( \n" +
				" ID INTEGER PRIMARY KEY,\n" +
				" Name TEXT, \n" +
				" ReportID INTEGER NOT NULL DEFAULT -1 \n" +
				"); \n",
				null,
				null
		));
		
		// Each item is tied to a bookmark only by the BookmarkID value. No REFERENCES clause or
		// trigger in this schema links the two tables, so nothing here removes a bookmark's items
		// when the bookmark is deleted.
		tables.put("BookmarksItems", new TableSpec(
				"CREATE TABLE BookmarksItems ( \n" +
				" BookmarkID INTEGER,\n" +
				" Key TEXT, \n" +
				" Value TEXT \n" +
				"); \n",
				null,
				null
		));
		
		//Website Analysis by Keyword
		tables.put("KeywordAnalysisWebsites", new TableSpec(
				"CREATE TABLE KeywordAnalysisWebsites ( \n" +
				" ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				" Website TEXT \n" +
				"); \n",
				null,
				null
		));
		
		// WebsiteID links each page to a KeywordAnalysisWebsites row by value only; no constraint
		// or trigger in this schema joins the two tables. The Page column is declared on the same
		// line as WebsiteID.
		tables.put("KeywordAnalysisWebsitePages", new TableSpec(
				"CREATE TABLE KeywordAnalysisWebsitePages ( \n" +
				" ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				" WebsiteID INTEGER NOT NULL, Page TEXT \n" +
				"); \n",
				null,
				null
		));

		//Bookmarks
		tables.put("Bookmarks", new TableSpec(
				"CREATE TABLE Bookmarks ( \n" +
				" ID INTEGER PRIMARY KEY,\n" +
				" Name TEXT, \n" +
				" ReportID INTEGER NOT NULL \n" +
				"); \n",
				null,
				null
		));
		
		// Key and Value are free text with no UNIQUE constraint, so one bookmark can hold any
		// number of item rows, including rows that repeat a key.
		tables.put("BookmarksItems", new TableSpec(
				"CREATE TABLE BookmarksItems ( \n" +
				" BookmarkID INTEGER,\n" +
				" Key TEXT, \n" +
				" Value TEXT \n" +
				"); \n",
				null,
				null
		));
		
		//Website optimization tables
		tables.put("WebsiteOptimization", new TableSpec(
				"CREATE TABLE WebsiteOptimization ( \n" +
				" ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
				" Website TEXT NOT NULL, \n" +
				" Keyword TEXT NOT NULL, \n" +
				" Date INTEGER NOT NULL \n" +
				"); \n",
				null,
				null
		));
		
		// Holds key and value pairs for one WebsiteOptimization row, and both KEY and VALUE are
		// NOT NULL. As with the bookmark items, the parent link is a plain integer with no
		// REFERENCES clause or cleanup trigger.
		tables.put("WebsiteOptimizationValues", new TableSpec(
				"CREATE TABLE WebsiteOptimizationValues ( \n" +
				" WebsiteOptimizationID INTEGER,\n" +
				" KEY TEXT NOT NULL, \n" +
				" VALUE TEXT NOT NULL \n" +
				"); \n",
				null,
				null
		));
	}	

	/**
	 * Fills triggers with CREATE TRIGGER text keyed by trigger name. The keys must equal the names
	 * listed in the TableSpec calls above, such as update_SEs_Active for SearchEngines and
	 * delete_Key for Keywords. The two update triggers have a WHEN clause on OLD.Active = 0, so
	 * they fire on any update of a row that was inactive before it, whatever column changes. For
	 * example, updating search engine 5 from Active 0 to Active 1 first sets SEID to -1 on every
	 * Notes row that had SEID 5, and only then changes the engine row.
	 */
	@Override
	protected void initTriggers()
	{
		// A fresh map replaces any earlier one. Every trigger runs BEFORE the row change, so
		// OLD.ID still names the row being changed. The delete triggers run once per deleted row
		// and either delete dependent rows or set the Notes column to -1, which keeps the Notes
		// NOT NULL columns filled. They chain: deleting domain 7 removes its Aliases and Pages
		// rows, and SQLite fires fkdelete_Pages_id for each of those page deletions, removing the
		// page's MatchedURLs, ReportTemplatesURLTable and ConditionsURLTable rows.
		triggers = new Hashtable();
		
		//Set the SeID in Notes to -1 when an inactive SE is updated
		triggers.put("update_SEs_Active", 
			"CREATE TRIGGER update_SEs_Active \n" +
			"BEFORE UPDATE ON SearchEngines \n" +
			"WHEN OLD.Active = 0 BEGIN\n" +
			"   UPDATE Notes SET SEID=-1 WHERE SEID = OLD.ID; \n" +
			"END; \n"
		);		
		
		//Set the KeyID in Notes to -1 when an inactive Keyword is updated
		triggers.put("update_Keywords_Active", 
			"CREATE TRIGGER update_Keywords_Active \n" +
			"BEFORE UPDATE ON Keywords \n" +
			"WHEN OLD.Active = 0  BEGIN\n" +
			"   UPDATE Notes SET KeyID=-1 WHERE KeyID = OLD.ID; \n" +
			"END; \n"
		);		
		
		//delete foreign key   
		triggers.put("delete_Key", 
			"CREATE TRIGGER delete_Key \n" +
			"BEFORE DELETE ON Keywords \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from Competition WHERE KeyId = OLD.ID; \n" +
			"   DELETE from ReportTemplatesKeyTable WHERE KeyID = OLD.ID; \n" +
			"   DELETE from ConditionsKeyTable WHERE KeyID = OLD.ID; \n" +
			"   DELETE from UpdateToday WHERE KeyID = OLD.ID; \n" +
			"   DELETE from Dates WHERE KeyID = OLD.ID; \n" +
			"   DELETE from TopSites WHERE KeyID = OLD.ID; \n" +
			"   DELETE from SeKeywordURL WHERE KeyID = OLD.ID; \n" +
			"   DELETE from TopSitesSeKeywordURL WHERE KeyID = OLD.ID; \n" +
			"   UPDATE Notes SET KeyID=-1 WHERE KeyID = OLD.ID; \n" +
			"END; \n"
		);

		//delete foreign key
		triggers.put("fkdelete_Domains_id", 
			"CREATE TRIGGER fkdelete_Domains_id \n" +
			"BEFORE DELETE ON Domains \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from Aliases WHERE DomainID = OLD.ID; \n" +
			"   DELETE from Pages WHERE DomainID = OLD.ID; \n" +
			"   UPDATE Notes SET DomainID=-1 WHERE DomainID = OLD.ID; \n" +
			"END; \n"
		);
		
		//delete foreign keys
		triggers.put("fkdelete_Pages_id", 
			"CREATE TRIGGER fkdelete_Pages_id \n" +
			"BEFORE DELETE ON Pages \n" +
			"FOR EACH ROW BEGIN \n" +
			"   DELETE from MatchedURLs WHERE PageID = OLD.ID; \n" +
			"   DELETE from ReportTemplatesURLTable WHERE PageID = OLD.ID; \n" +
			"   DELETE from ConditionsURLTable WHERE PageID = OLD.ID; \n" +
			"END; \n"
		);
		
		//delete MultipleSelectDateTemplates
		triggers.put("fkdelete_MultipleSelectDateTemplates",
				"CREATE TRIGGER fkdelete_MultipleSelectDateTemplates \n" +
				"BEFORE DELETE ON MultipleSelectDateTemplates \n" +
				"FOR EACH ROW BEGIN \n" +
				"   DELETE from MultipleSelectDateTemplateDays WHERE TemplateID = OLD.ID; \n" +
				"END; \n"
			);
	}

	/**
	 * Fills indexes with CREATE INDEX text keyed by index name. The names given in the second
	 * TableSpec argument, such as idx_matchedurls for MatchedURLs, are the keys used here, so
	 * renaming an index means changing both places. A composite index serves queries that fix its
	 * leading columns, starting from the first one.
	 */
	@Override
	protected void initIndexes()
	{
		// A fresh map replaces any earlier one on each call.
		indexes = new Hashtable();
		
		//create indexes
		indexes.put("idx_se", "CREATE INDEX idx_se ON SeKeywordURL ( SeID ); \n");
		// Serves lookups of SeKeywordURL rows by keyword alone, including the KeyID = OLD.ID
		// delete that delete_Key runs on this table.
		indexes.put("idx_key", "CREATE INDEX idx_key ON SeKeywordURL ( KeyID ); \n");
		// Serves lookups of all search engine and keyword pairs in which one URL appears.
		indexes.put("idx_url", "CREATE INDEX idx_url ON SeKeywordURL ( URLID ); \n");
		// Serves queries that fix both SeID and KeyID, such as fetching every URL ranked for one
		// keyword on one engine.
		indexes.put("idx_sekey", "CREATE INDEX idx_sekey ON SeKeywordURL ( SeID, KeyID ); \n");
		// Serves queries that fix SeID and URLID, such as finding every keyword for which one URL
		// appears on one engine.
		indexes.put("idx_seurl", "CREATE INDEX idx_seurl ON SeKeywordURL ( SeID, URLID ); \n");
		// Serves queries that fix KeyID and URLID across all engines.
		indexes.put("idx_keyurl", "CREATE INDEX idx_keyurl ON SeKeywordURL ( KeyID, URLID ); \n");
		// With all three IDs fixed, this index leads straight to the single SeKeywordURL row,
		// whose ID is the key used by BestPosition and RankDataTitleDescription.
		indexes.put("idx_sekeyurl", "CREATE INDEX idx_sekeyurl ON SeKeywordURL ( SeID, KeyID, URLID ); \n");

		// Serves Dates lookups by engine alone.
		indexes.put("idx_datesse", "CREATE INDEX idx_datesse ON Dates ( SeID ); \n");
		// Serves Dates lookups by keyword, including the Dates delete run by delete_Key.
		indexes.put("idx_dateskey", "CREATE INDEX idx_dateskey ON Dates ( KeyID ); \n");
		// Serves Dates lookups that fix both engine and keyword.
		indexes.put("idx_datessekey", "CREATE INDEX idx_datessekey ON Dates ( SeID, KeyID ); \n");
		// Adds Date as a third column, so a query that fixes SeID and KeyID can also narrow to a
		// date range, or read rows in Date order, from the index.
		indexes.put("idx_datessekeydate", "CREATE INDEX idx_datessekeydate ON Dates ( SeID, KeyID , Date); \n");

		// UNIQUE allows at most one Competition row per SeID and KeyID pair. A second plain INSERT
		// for the same pair fails with a constraint error unless it uses a conflict clause such as
		// OR REPLACE. SQLite treats NULLs as distinct in a unique index, so rows with a NULL SeID
		// or KeyID are not limited this way.
		indexes.put("idx_competitionsekey", "CREATE UNIQUE INDEX idx_competitionsekey ON Competition ( SeID, KeyID ); \n");

		// Finds the BestPosition rows for one SeKeywordURL ID without scanning the table.
		indexes.put("idx_best", "CREATE INDEX idx_best ON BestPosition ( SeKeyURLID ); \n");
		
		// Matches the PageID = OLD.ID delete in fkdelete_Pages_id, so deleting a page can find its
		// MatchedURLs rows by index.
		indexes.put("idx_matchedurls", "CREATE INDEX idx_matchedurls ON MatchedURLs ( PageID ); \n");
		
		// Serves top-site lookups that fix an engine and keyword pair.
		indexes.put("idx_topsitessekey", "CREATE INDEX idx_topsitessekey ON TopSitesSeKeywordURL ( SeID, KeyID ); \n");
		// Serves lookups of the engine and keyword pairs in which one top-site URL appears.
		indexes.put("idx_topsitesurl", "CREATE INDEX idx_topsitesurl ON TopSitesSeKeywordURL ( URLID ); \n"); 
		
		// Titles are found by Hash. The column is not unique, so a lookup by hash can return more
		// than one row.
		indexes.put("idx_urltitle", "CREATE INDEX idx_urltitle ON URLTitles ( Hash ); \n");
		// Same scheme as the title index: descriptions are found by Hash, and a lookup may match
		// several rows.
		indexes.put("idx_urldescription", "CREATE INDEX idx_urldescription ON URLDescription ( Hash ); \n");
		// Finds the dated title and description links of one URL.
		indexes.put("idx_urltitledescription", "CREATE INDEX idx_urltitledescription ON URLTitleDescription ( URLID ); \n");
		// Finds the dated title and description links of one SeKeywordURL row.
		indexes.put("idx_rankdatatitledescription", "CREATE INDEX idx_rankdatatitledescription ON RankDataTitleDescription ( SEKeyURLID ); \n");

		// Lets a top-site URL be found by its Hash value; Hash defaults to 0 and is not unique, so
		// a lookup can match several rows.
		indexes.put("idx_topsitesurls", "CREATE INDEX idx_topsitesurls ON TopSitesURLs ( Hash ); \n");
	}
	
}
