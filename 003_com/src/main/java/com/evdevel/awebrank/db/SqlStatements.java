/*
 * Builds SQL statement text for the application's database, with one static method per statement
 * over report templates, trigger conditions, search engines, keywords, URLs, rank data,
 * visibility, top sites, notes, domains, pages, date templates, lists and keyword categories. No
 * method here runs anything; callers take the returned string and hand it to whatever executes
 * SQL. Most text values pass through SqlEscaper.escapeSql and are wrapped in single quotes, while
 * numbers are spliced in directly and booleans become 1 or 0. Several builders return null or an
 * empty string instead of SQL when their input leaves nothing to ask, so callers must check the
 * result before running it. Shared state is read from Application (the current user's id) and from
 * the SearchEngineRegistry singleton (which sub-engine ids exist).
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.dates.DateRange2;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.dates.DateSelection;
import com.evdevel.awebrank.datetemplates.DateCriteriaTemplate;
import com.evdevel.awebrank.project.Note;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.project.QueryFilterItem;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.searchengine.LocalObject;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewLocation;
import com.evdevel.data.DateEntry;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.SqlEscaper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Static-only holder: each builder returns a new string made from its arguments, plus, in a few
 * methods, values read from Application and SearchEngineRegistry at build time.
 */
public class SqlStatements
{
	/**
	 * Private so the class cannot be instantiated; all access goes through the static builders.
	 */
	private SqlStatements() {}

	/* basic operations */
	//non-query
	public static String updateReportTemplate(int pProjectId, int updatedTemplateId,
		String updatedReportTemplateName, 
		String updatedDescription,
		boolean updatedIsEnabled)
	{
		// The OR ROLLBACK conflict clause, which is SQLite syntax, makes a constraint failure
		// abort the statement and roll back the enclosing transaction. The statement also rewrites
		// projectid, so the same call can move a template to another project, and it stores the
		// enabled flag as 1 or 0.
		return "update or rollback ReportTemplates SET name = '" + SqlEscaper.escapeSql(updatedReportTemplateName) + "', " +
		"description = '" + SqlEscaper.escapeSql(updatedDescription) + "', " +
		"projectid = " + pProjectId + ", " +
		"Enabled = " + (updatedIsEnabled ? "1" : "0") + " " +
		"WHERE ID=" + updatedTemplateId + ";";
	}

	public static String insertReportTemplate(TriggerReportTemplate pTemplate, int pProjectId)
	{
		// The description column receives the template's base path, IsTrigger receives
		// getTemplateKindValue(), and Enabled receives the getAllProjects() flag as 1 or 0. The
		// name and path are escaped and quoted; the project id and kind value are spliced in as
		// numbers.
		return "insert or rollback into ReportTemplates (name, description, projectID, IsTrigger, Enabled) values ('" +
			SqlEscaper.escapeSql(pTemplate.getTemplateName()) + "', '" +
			SqlEscaper.escapeSql(pTemplate.getBasePath()) + "', " +
			pProjectId + ", " + pTemplate.getTemplateKindValue() + ", " +
			(pTemplate.getAllProjects() ? "1" : "0") + ");";
	}

	//queries
	public static String selectTriggerReportTemplates()
	{
		// Picks the rows whose IsTrigger value is 1; the five columns come back in the order ID,
		// Name, ProjectID, Description, Enabled, and readers take them by position.
		return "SELECT ID, Name, ProjectID, Description, Enabled FROM ReportTemplates WHERE IsTrigger=1;";
	}
	
	public static String selectTriggerReportTemplatesForProject(int pProjectID)
	{
		// Rows stored with ProjectID -1 are matched for every project id passed; for project 7 the
		// filter reads IsTrigger=1 AND (ProjectID=-1 OR ProjectID=7).
		return "SELECT ID, Name, ProjectID, Description, Enabled FROM ReportTemplates WHERE IsTrigger=1 AND (ProjectID=-1 OR ProjectID=" + pProjectID + ");";
	}

	public static String selectSecondaryTriggerReportTemplates()
	{
		// Same shape as selectTriggerReportTemplates but for IsTrigger=2, and the fifth column
		// returned is IsTrigger rather than Enabled, so a reader written for the first query
		// cannot be reused unchanged.
		return "SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates WHERE IsTrigger=2;";
	}

	public static String selectSecondaryTriggerReportTemplatesForProject(int pProjectID)
	{
		// Project-scoped form of the query above, again also matching rows whose ProjectID is -1.
		return "SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates WHERE IsTrigger=2 AND (ProjectID=-1 OR ProjectID=" + pProjectID + ");";
	}
	
	public static String selectConditionSeIds(int pConditionId)
	{
		// The argument is compared with TriggerID, not ConditionID, so it must be a trigger id;
		// each returned row pairs one ConditionID of that trigger with one SEID.
		return "SELECT ConditionID, SEID FROM ConditionsSETable WHERE TriggerID=" + pConditionId + ";";
	}

	public static String selectConditionKeyIds(int pConditionId)
	{
		// Same lookup as selectConditionSeIds against the keyword link table, returning
		// ConditionID and KeyID pairs for one TriggerID.
		return "SELECT ConditionID, KeyID FROM ConditionsKeyTable WHERE TriggerID=" + pConditionId + ";";
	}

	public static String selectConditionPageIds(int pConditionId)
	{
		// Same lookup against the URL link table; the PageID column holds the linked id.
		return "SELECT ConditionID, PageID FROM ConditionsURLTable WHERE TriggerID=" + pConditionId + ";";
	}

	public static String insertConditionSe(int pTriggerId, int pConditionId, int pSeId)
	{
		// One link row per (trigger, condition, search engine); the matching delete below removes
		// all SE links of a trigger at once, so a trigger's links can be replaced by deleting and
		// then inserting them again.
		return "INSERT OR ROLLBACK INTO ConditionsSETable (TriggerID,ConditionID,SEID) VALUES (" + pTriggerId + "," + pConditionId + "," + pSeId + ");";
	}

	public static String insertConditionKey(int pTriggerId, int pConditionId, int pKeyId)
	{
		return "INSERT OR ROLLBACK INTO ConditionsKeyTable (TriggerID,ConditionID,KeyID) VALUES (" + pTriggerId + "," + pConditionId + "," + pKeyId + ");";
	}

	public static String insertConditionUrl(int pTriggerId, int pConditionId, int pPageId)
	{
		return "INSERT OR ROLLBACK INTO ConditionsURLTable (TriggerID,ConditionID,PageID) VALUES (" + pTriggerId + "," + pConditionId + "," + pPageId + ");";
	}

	/**
	 * Removes every SE link of the trigger, whatever its ConditionID, so it affects all conditions
	 * of that trigger together.
	 */
	public static String deleteConditionSe(int pTriggerId)
	{
		return "DELETE FROM ConditionsSETable WHERE TriggerID=" + pTriggerId + ";";
	}

	public static String deleteConditionKey(int pTriggerId)
	{
		return "DELETE FROM ConditionsKeyTable WHERE TriggerID=" + pTriggerId + ";";
	}

	public static String deleteConditionUrl(int pTriggerId)
	{
		return "DELETE FROM ConditionsURLTable WHERE TriggerID=" + pTriggerId + ";";
	}

	public static String selectMultipleConditions()
	{
		// Reads the flags for every trigger and condition at once; no filter is applied, so
		// callers group the rows by TriggerID themselves.
		return "SELECT TriggerID, ConditionID, AllSes, AllKeys, AllURLs FROM MultipleConditionsTable;";
	}

	public static String deleteMultipleConditions(int pTriggerId)
	{
		return "DELETE FROM MultipleConditionsTable WHERE TriggerID=" + pTriggerId + ";";
	}

	public static String insertMultipleCondition(int pTriggerId, int pConditionId, boolean pAllSes, boolean pAllKeys, boolean pAllUrls)
	{
		// Each boolean flag is written as 1 or 0, matching how the columns are read back by
		// selectMultipleConditions.
		return "INSERT OR ROLLBACK INTO MultipleConditionsTable (TriggerID,ConditionID, AllSes, AllKeys, AllURLs) VALUES (" + pTriggerId + "," + pConditionId + "," + 
			(pAllSes ? 1 : 0) + "," + (pAllKeys ? 1 : 0) + "," + (pAllUrls ? 1 : 0) + ");";
	}
	
	public static String selectConditions()
	{
		// Returns every condition; the IsSimple column tells a reader which flag value was stored
		// by insertCondition or updateCondition.
		return "SELECT ConditionID, Name, IsSimple FROM ConditionsTable;";
	}

	public static String deleteCondition(int pConditionId)
	{
		return "DELETE FROM ConditionsTable WHERE ConditionID=" + pConditionId + ";";
	}

	public static String insertCondition(boolean pIncludeConditionId, String pName, boolean pIsSimple)
	{
		// With pIncludeConditionId false the ConditionID column is left out, so the database
		// supplies it; with true the row always gets the same id, and if that column carries a
		// uniqueness constraint a second such insert fails and OR ROLLBACK undoes the transaction.
		if (pIncludeConditionId)
		{
			//insert with the fixed condition id 1000
			return "INSERT OR ROLLBACK INTO ConditionsTable (ConditionID, Name, IsSimple) VALUES (1000,'" + SqlEscaper.escapeSql(pName) + "'," + (pIsSimple ? 1 : 0) + ");";
		}
		else
			return "INSERT OR ROLLBACK INTO ConditionsTable (Name, IsSimple) VALUES ('" + SqlEscaper.escapeSql(pName) + "'," + (pIsSimple ? 1 : 0) + ");";
	}

	public static String updateCondition(int pCondID, String pCondName, boolean pCondIsSimple)
	{
		// Rewrites both the name (escaped and quoted) and the IsSimple flag of one condition; the
		// id itself is not changed.
		return "UPDATE OR ROLLBACK ConditionsTable SET Name='" + SqlEscaper.escapeSql(pCondName) + "',IsSimple=" + (pCondIsSimple ? 1 : 0) + " WHERE ConditionID=" + pCondID + ";";
	}

	public static String selectSimpleConditions()
	{
		// Returns all simple conditions; Criteria, Condition and Value are numeric columns written
		// by insertSimpleCondition and updateSimpleCondition.
		return "SELECT SimpleConditionID, Criteria, Condition, Value FROM SimpleConditionsTable;";
	}

	public static String deleteSimpleCondition(int pSimpleConditionId)
	{
		return "DELETE FROM SimpleConditionsTable WHERE SimpleConditionID=" + pSimpleConditionId + ";";
	}

	public static String updateSimpleCondition(int pSimpleConditionID, int pNewSimpleConditionCriteria, int pNewSimpleConditionCondition, int pNewSimpleConditionValue)
	{
		// All four values are ints spliced in directly, so no escaping is involved.
		return "UPDATE OR ROLLBACK SimpleConditionsTable SET Criteria=" + pNewSimpleConditionCriteria + ",Condition=" + pNewSimpleConditionCondition + ", Value=" + pNewSimpleConditionValue + " WHERE SimpleConditionID=" + pSimpleConditionID + ";";
	}

	public static String insertSimpleCondition(int pSimpleConditionID, int pSimpleConditionCriteria, int pSimpleConditionCondition, int pSimpleConditionValue)
	{
		// The SimpleConditionID is supplied by the caller rather than by the database, so the
		// caller chooses which id the row gets.
		return "INSERT OR ROLLBACK INTO SimpleConditionsTable(SimpleConditionID,Criteria,Condition,Value) values (" + pSimpleConditionID + "," +  pSimpleConditionCriteria + "," + pSimpleConditionCondition + "," + pSimpleConditionValue + ");";
	}

	/**
	 * The ordering by ComplexConditionID and then ConditionOrder lets a reader rebuild each
	 * complex condition's operands in the sequence given by the pCcOrder values passed to
	 * insertComplexCondition.
	 */
	public static String selectComplexConditions()
	{
		//select the complex conditions ordered by ComplexConditionID and by ConditionOrder
		return "SELECT ComplexConditionID, ConditionID, Operation, Negation FROM ComplexConditionTable ORDER BY ComplexConditionID ASC, ConditionOrder ASC;";
	}

	public static String deleteComplexCondition(int pComplexCondId)
	{
		// Removes every operand row of one complex condition, so an edit can delete them all and
		// insert the new list.
		return "DELETE FROM ComplexConditionTable WHERE ComplexConditionID=" + pComplexCondId +";";
	}

	public static String insertComplexCondition(int pCcComplexId, int pCcCondId, int pCcOperation, boolean pCcNegation, int pCcOrder)
	{
		// One row per operand; Negation is stored as 1 or 0 and ConditionOrder takes pCcOrder,
		// which decides the operand's place when selectComplexConditions reads them back.
		return "INSERT OR ROLLBACK INTO ComplexConditionTable (ComplexConditionID, ConditionID, Operation, Negation, ConditionOrder) VALUES (" +
			pCcComplexId + "," +
			pCcCondId + "," +
			pCcOperation + "," +
			(pCcNegation ? 1 : 0) + "," +
			pCcOrder + ");";
	}

	public static String insertReportTemplateNoEnabled(ReportTemplate pTemplate, int pProjectId)
	{
		// Differs from insertReportTemplate by taking any ReportTemplate and leaving the Enabled
		// column out of the insert, so that column gets the table default; description again
		// receives the base path.
		return "insert or rollback into ReportTemplates (name, description, projectID, IsTrigger) values ('" +
			SqlEscaper.escapeSql(pTemplate.getTemplateName()) + "', '" +
			SqlEscaper.escapeSql(pTemplate.getBasePath()) + "', " +
			pProjectId + ", " + pTemplate.getTemplateKindValue() + ");";
	}

	public static String insertReportTemplateProject(int pReportTemplateId, int pProjectId)
	{
		// Link row between a report template and a project; deleteReportTemplateProjects below
		// clears all links of one template in one statement.
		return "INSERT OR ROLLBACK INTO ReportTemplateProjects (ReportTemplateID, ProjectID) VALUES (" + pReportTemplateId + "," + pProjectId + ");";
	}

	public static String deleteReportTemplateProjects(int pReportTemplateId)
	{
		return "DELETE FROM ReportTemplateProjects WHERE ReportTemplateID=" + pReportTemplateId + ";";
	}


	public static String selectSearchEngineActivity()
	{
		// Returns the Active flag first and the ID second; readers take the columns by position.
		return "SELECT Active, ID FROM SearchEngines;";
	}

	public static String selectSearchEngineSettings()
	{
		return "SELECT ID, ResultsPerPage, UseGlobalResultsPerPage FROM SearchEnginesSettings;";
	}

	public static String replaceSearchEngineSettings(SearchEngineProjectInfo pSearchEngine)
	{
		// INSERT OR REPLACE deletes any row that conflicts on a unique key before inserting, so
		// the same statement creates or overwrites an engine's settings; the global-results flag
		// is stored as 1 or 0.
		return "INSERT OR REPLACE INTO SearchEnginesSettings (ID, ResultsPerPage, UseGlobalResultsPerPage) VALUES (" + 
			pSearchEngine.GetID() + "," +
			pSearchEngine.GetResultsPerPage() + "," + 
			(pSearchEngine.GetUseGlobalResPerPage() ? 1 : 0) + 
			")";
	}

	public static String insertSearchEngine(boolean pActive, int pID)
	{
		// Active is written as 1 or 0 in front of the engine id, following the column order given.
		return "INSERT OR ROLLBACK INTO SearchEngines (Active, ID) VALUES (" + 
				(pActive ? 1 : 0) + ", " + pID + ");";
	}

	public static String deleteSearchEngine(int pID)
	{
		return "DELETE FROM SearchEngines WHERE ID=" + pID + ";";
	}

	public static String updateSearchEngineActive(int pID, boolean pActive)
	{
		// Changes only the Active flag of the engine with this ID.
		return "UPDATE OR ROLLBACK SearchEngines SET Active=" + (pActive ? 1 : 0) + " WHERE ID=" + pID + ";";
	}

	public static String selectKeywords()
	{
		// Nine columns in a fixed order that readers consume by position; the same columns are
		// written by insertKeyword.
		return "SELECT ID, Name, Color, Priority, Active, PrioritySource, IndexOrder, IsDelimiter, Translation FROM Keywords;";
	}

	public static String insertKeyword(Query pQuery)
	{
		// A null translation is replaced by an empty string before escaping, so the Translation
		// column gets '' rather than the word null. The name is escaped and quoted, and the flags
		// become 1 or 0.
		return "INSERT OR ROLLBACK INTO " +
			"Keywords (Name, Color, Priority, Active, PrioritySource, IndexOrder, IsDelimiter, Translation) VALUES" +
			" ('" + SqlEscaper.escapeSql(pQuery.GetName()) + "', " + pQuery.GetQueryColor() + ", " + pQuery.GetPriority() + ", " +
			(pQuery.GetActive() ? 1 : 0) + ", " + pQuery.GetPrioritySource() + ", " + pQuery.GetIndex() + "," +
			(pQuery.IsDelimiter() ? 1 : 0) + ", '" + SqlEscaper.escapeSql(pQuery.GetTranslation() == null ? "" : pQuery.GetTranslation()) + "');";
	}

	public static String deleteKeyword(int pId)
	{
		return "DELETE FROM Keywords WHERE ID=" + pId + ";";
	}

	public static String updateKeyword(Query pQuery)
	{
		// Rewrites flags, colour, priority, index order and translation of the keyword with
		// GetID(), but never its Name; a null translation again becomes an empty string.
		return "UPDATE OR ROLLBACK Keywords SET " +
			"Active=" + (pQuery.GetActive() ? 1 : 0) +
			", Color=" + pQuery.GetQueryColor() +
			", Priority=" + pQuery.GetPriority() +
			", PrioritySource=" + pQuery.GetPrioritySource() + 
			", IndexOrder=" + pQuery.GetIndex()+
			", IsDelimiter=" + (pQuery.IsDelimiter() ? 1 : 0) +
			", Translation='" + SqlEscaper.escapeSql(pQuery.GetTranslation() == null ? "" : pQuery.GetTranslation()) + "'" +
			" WHERE ID = " + pQuery.GetID() + "; ";
	}

	public static String selectSearchEnginesForUser()
	{
		// The user id is read from Application.GetUserProfile() when the string is built, so the
		// query only returns engines stored for the profile active at that moment.
		return "SELECT ID, ResultsPerPage, Prefered, OverrideGlobal, RandomDelayStart, RandomDelayEnd," +
			"SleepSearch, SleepSearchMin, SleepSearchQueries, SleepFails, SleepFailsMin, SleepFailsLimit, Importance, " +
			"IsDefault, CustomName, Name FROM SearchEngines where UserID=" + 
			Application.GetUserProfile().GetId() + ";";
	}

	public static String replaceSearchEngineForUser(SearchEngineInfo pSei)
	{
		// The returned string holds two statements, a DELETE and then an INSERT, so it must go to
		// an executor that runs several statements from one string.
		StringBuffer buf = new StringBuffer();
		// Deleting first removes the user's existing row for this engine id, so the following
		// INSERT with the same ID and user does not collide with it; reversing the order would
		// leave the old row in place.
		buf.append("DELETE FROM SearchEngines where ID="+ pSei.GetID()+ " and UserId=" + Application.GetUserProfile().GetId()+";");
		
		// The ResultsPerPage column takes GetGlobalResultsPerPage(), SleepSearchQueries takes
		// GetSleepOnSearchLimit(), and the user id comes from the active profile. A null custom
		// name is concatenated as the text null, which SQL reads as NULL, while a present one is
		// escaped and quoted.
		buf.append("INSERT OR ROLLBACK INTO SearchEngines (ID, Name, ResultsPerPage, Prefered, OverrideGlobal, " +
				"RandomDelayStart, RandomDelayEnd,SleepSearch, SleepSearchMin, SleepSearchQueries, SleepFails, " +
				"SleepFailsMin, SleepFailsLimit, UserId, Importance, IsDefault, CustomName) VALUES (" + 
				pSei.GetID() + 
				",'" + SqlEscaper.escapeSql(pSei.GetName()) + "', " +
				pSei.GetGlobalResultsPerPage() + ", " +
				(pSei.GetPrefered() ? 1 : 0) + ", "+
				(pSei.GetOverrideGlobalSleep() ? 1 : 0) + ", "+
				
				pSei.GetRandomDelayStart() + ", " + 
				pSei.GetRandomDelayEnd() + ", " + 
				(pSei.GetSleepOnSearch() ? 1 : 0) + ", " + 
				pSei.GetSleepOnSearchMinutes() + ", " + 
				pSei.GetSleepOnSearchLimit() + "," + 
				(pSei.GetSleepOnFails() ? 1 : 0) + ", " + 
				pSei.GetSleepOnFailsMinutes() + ", " + 
				pSei.GetSleepOnFailsLimit() + "," + 
				Application.GetUserProfile().GetId() + "," +
				pSei.GetImportance() + ", " +
				(pSei.GetDefault() ? 1 : 0) + ", " +
				(pSei.GetCustomName() == null ? null : "'" + SqlEscaper.escapeSql(pSei.GetCustomName()) + "'") +
				");");
		return buf.toString();
	}

	public static String selectUrls()
	{
		// Ten columns in fixed order, matching the fields that updateUrlRanks writes back.
		return "SELECT ID, URLText, PageRank, PrevPageRank, PrevPageRankDate, PageRankUpdated, " +
			"MozRank, PrevMozRank, PrevMozRankDate, MozRankUpdated FROM URLs;";
	}

	public static String selectUrlIdsWithoutPageRank()
	{
		// Lists URLs whose PageRankUpdated flag is 0; after resetPageRankUpdated sets the flag to
		// 0 on every row, all URLs appear here until updateUrlRanks stores 1 for them.
		return "SELECT ID FROM URLs WHERE PageRankUpdated=0;";
	}
	
	public static String resetPageRankUpdated()
	{
		// Clears the flag on every URL row at once, with no WHERE clause.
		return "UPDATE OR ROLLBACK URLs SET PageRankUpdated=0;";
	}	
	
	public static String selectUrlIdsWithoutMozRank()
	{
		// Moz counterpart of selectUrlIdsWithoutPageRank, driven by the MozRankUpdated flag.
		return "SELECT ID FROM URLs WHERE MozRankUpdated=0;";
	}
	
	public static String resetMozRankUpdated()
	{
		// Clears MozRankUpdated on every URL row, so all URLs are listed again by
		// selectUrlIdsWithoutMozRank.
		return "UPDATE OR ROLLBACK URLs SET MozRankUpdated=0;";
	}	

	public static String updateUrlText(String pURLText, int pID)
	{
		// A null text yields an empty string instead of SQL, so callers must skip empty results
		// rather than run them.
		if (pURLText == null)
			return "";

		StringBuffer sb = new StringBuffer("UPDATE OR ROLLBACK URLs SET ");
		sb.append("URLText='");
		sb.append(SqlEscaper.escapeSql(pURLText));
		sb.append("' WHERE ID=");
		sb.append(pID);
		sb.append(";");

		return sb.toString();
	}

	public static String updateUrlRanks(FoundURL pFoundURL)
	{
		// A null argument yields an empty string. Otherwise both the Google and the Moz rank
		// fields of the URL are rewritten together, with each updated flag stored as 1 or 0, keyed
		// by GetID().
		if (pFoundURL == null)
			return "";

		StringBuffer sb = new StringBuffer("UPDATE OR ROLLBACK URLs SET ");
		sb.append("PageRank=");
		sb.append(pFoundURL.GetGoogleRank());
		sb.append(",");
		sb.append("PrevPageRank=");
		sb.append(pFoundURL.GetGooglePrevRank());
		sb.append(",");
		sb.append("PrevPageRankDate=");
		sb.append(pFoundURL.GetGoogleRankPrevDate());
		sb.append(",");
		sb.append("PageRankUpdated=");
		sb.append(pFoundURL.GetGoogleRankUpdated() ? "1" : "0");
		sb.append(",");
		sb.append("MozRank=");
		sb.append(pFoundURL.GetMozRank());
		sb.append(",");
		sb.append("PrevMozRank=");
		sb.append(pFoundURL.GetMozPrevRank());
		sb.append(",");
		sb.append("PrevMozRankDate=");
		sb.append(pFoundURL.GetMozRankPrevDate());
		sb.append(",");
		sb.append("MozRankUpdated=");
		sb.append(pFoundURL.GetMozRankUpdated() ? "1" : "0");
		sb.append(" WHERE ID=");
		sb.append(pFoundURL.GetID());
		sb.append(";");

		return sb.toString();
	}

	public static String insertUrl(String pURLText)
	{
		// A new URL row starts with PageRank and MozRank both -2, the same starting values
		// insertPage uses; other columns take their defaults.
		return "INSERT OR ROLLBACK INTO URLs (URLText, PageRank, MozRank) VALUES ('" + 
			SqlEscaper.escapeSql(pURLText) + "'," + -2 + "," + -2 + ");";
	}

	public static String insertMatchedUrl(int pPageId, int pUrlId)
	{
		// Records that a URL belongs to a page; the many select and delete builders below query
		// this MatchedURLs table from either side.
		return "INSERT OR ROLLBACK INTO MatchedURLs (PageID, URLID) VALUES (" + pPageId + ", " + pUrlId + ");";
	}

	public static String selectMatchedUrlsForPage(int pPageId, Collection pUrlIds)
	{
		StringBuffer sb = new StringBuffer("SELECT URLID FROM MatchedURLs WHERE PageID = ");
		sb.append(pPageId);

		// With no URL ids given the statement filters by page only and returns every URL matched
		// to it; for page 4 and ids [7, 9] it becomes SELECT URLID FROM MatchedURLs WHERE PageID =
		// 4 AND URLID IN (7,9);
		if (pUrlIds == null || pUrlIds.size() == 0)
		{
			sb.append(";");
			
			return sb.toString();
		}

		sb.append(" AND URLID IN (");
		
		// A comma is written only when another element follows, so the list never ends with a
		// comma; each element is appended through its string form.
		for (Iterator i=pUrlIds.iterator() ; i.hasNext() ; )
		{
			sb.append(i.next());
			
			if (i.hasNext())
				sb.append(",");
		}
		
		sb.append(");");
		
		return sb.toString();
	}

	public static String selectMatchedUrlsForPages(Collection pPageIds, IntHashSet pUrlIds)
	{
		// Unlike selectMatchedUrlsForPage this returns null when no page ids are given, and
		// callers must handle that.
		if (pPageIds == null || pPageIds.size() == 0)
			return null;
		
		StringBuffer sb = new StringBuffer("SELECT PageID, URLID FROM MatchedURLs WHERE PageID IN (");
			
		for (Iterator i=pPageIds.iterator() ; i.hasNext() ; )
		{
			sb.append(i.next());
			
			if (i.hasNext())
				sb.append(",");
		}
		
		sb.append(")");

		// The URL filter is optional: a null or empty set leaves the statement filtered by pages
		// only. The ids come from getKeys(), in whatever order the set yields them.
		if (pUrlIds != null && pUrlIds.size() > 0)
		{
			int[] url_ids = pUrlIds.getKeys();
			
			sb.append(" AND URLID IN (");
			
			for (int g=0 ; g<url_ids.length ; g++)
			{
				sb.append(url_ids[g]);
				
				if (g < url_ids.length - 1)
					sb.append(",");
			}
			sb.append(")");
		}
		
		sb.append(";");
		
		return sb.toString();
	}

	public static String deleteMatchedUrlsForPage(int pPageId)
	{
		return "DELETE FROM MatchedURLs WHERE PageID = " + pPageId + ";";
	}

	public static String selectPagesForUrl(int pUrlId)
	{
		return "SELECT PageID FROM MatchedURLs WHERE URLID = " + pUrlId + ";";
	}

	public static String selectPageMatchesByUrlIds(IntHashSet pIds)
	{
		if (pIds == null || pIds.size() == 0)
			return null;

		// Returns null for a null or empty set; otherwise the set's keys form the IN list, with
		// the comma written before every element except the first.
		StringBuffer sb = new StringBuffer("SELECT URLID, PageID FROM MatchedURLs WHERE URLID IN (");
		int[] ids = pIds.getKeys();

		for (int g = 0; g < ids.length; g++)
		{
			if (g > 0)
				sb.append(",");

			sb.append(ids[g]);
		}

		sb.append(");");

		return sb.toString();
	}

	public static String selectPageMatchesByUrlList(ArrayList pIds)
	{
		if (pIds == null || pIds.size() == 0)
			return null;

		// List form of the same query; elements are written with toString(), so the list may hold
		// Integer or any value whose string is a valid number.
		StringBuffer sb = new StringBuffer("SELECT URLID, PageID FROM MatchedURLs WHERE URLID IN (");

		for (Iterator iter = pIds.iterator(); iter.hasNext();)
		{
			sb.append(iter.next().toString());

			if (iter.hasNext())
				sb.append(",");
		}

		sb.append(");");

		return sb.toString();
	}

	public static String selectPageMatchesByUrlSet(IntHashSet pIds)
	{
		if (pIds == null || pIds.size() == 0)
			return null;

		// A third form of the same statement from an IntHashSet, placing the comma after every
		// element but the last; the resulting SQL matches selectPageMatchesByUrlIds.
		StringBuffer sb = new StringBuffer("SELECT URLID, PageID FROM MatchedURLs WHERE URLID IN (");
		int[] ids = pIds.getKeys();

		for (int g = 0; g < ids.length; g++)
		{
			sb.append(Integer.toString(ids[g]));

			if (g < ids.length - 1)
				sb.append(",");
		}

		sb.append(");");

		return sb.toString();
	}

	public static String insertSeKeywordUrl(int pSeID, int pKeyID, int pURLID)
	{
		// One row per search engine, keyword and URL; the row's ID is what BestPosition.SeKeyURLID
		// refers to, as the joins in selectBestPositions and deleteBestPositions show.
		return "INSERT OR ROLLBACK INTO SeKeywordURL (SeID, KeyID, URLID) VALUES (" + pSeID + ", " + pKeyID + ", " + pURLID + ");";
	}

	public static String insertTopSitesSeKeywordUrl(int pSeID, int pKeyID, int pURLID)
	{
		// Same triple for the top-sites table, which is kept separately from SeKeywordURL.
		return "INSERT OR ROLLBACK INTO TopSitesSeKeywordURL (SeID, KeyID, URLID) VALUES (" + pSeID + ", " + pKeyID + ", " + pURLID + ");";
	}
	public static String selectSeKeywordUrlBySeAndKey(int pSeId, int pKeyId)
	{
		// Returns all URL rows found for one engine and keyword pair.
		return "SELECT ID, SeID, KeyID, URLID FROM SeKeywordURL WHERE SeID=" + pSeId + " AND KeyID=" + pKeyId + ";";
	}
	
	public static String selectAllSeKeywordUrls()
	{
		return "SELECT ID, SeID, KeyID, URLID FROM SeKeywordURL;";
	}

	public static String selectTopSitesSeKeywordUrlBySeAndKey(int pSeID, int pKeyID)
	{
		return "SELECT ID, SeID, KeyID, URLID FROM TopSitesSeKeywordURL WHERE SeID=" + pSeID + " AND KeyID=" + pKeyID + ";";
	}

	public static String selectAllTopSitesSeKeywordUrls()
	{
		return "SELECT ID, SeID, KeyID, URLID FROM TopSitesSeKeywordURL;";
	}

	public static String deleteUpdateToday()
	{
		// Empties UpdateToday; deleteAllUpdateToday builds the same statement.
		return "DELETE FROM UpdateToday;";
	}

	public static String selectTopSitesSeKeywordUrlsFiltered(Collection pKeyIds, Collection pSeIds, Collection pUrlIds)
	{
		// Each filter is added only when its collection is non-null; an empty but non-null
		// collection still writes an empty IN list, which SQLite evaluates as matching no row.
		// has_where decides whether a filter starts with where or with AND.
		StringBuffer sb = new StringBuffer("SELECT ID, SeID, KeyID, URLID FROM TopSitesSeKeywordURL ");
		boolean has_where = false;
		
		//key ids
		if (pKeyIds != null)
		{
			has_where = true;
			sb.append(" where KeyID in (");
			for (Iterator i=pKeyIds.iterator() ; i.hasNext() ; )
			{
				// Key elements may be Query objects, written as their GetID(), or plain ids
				// written as they print.
				Object k = i.next();
				if (k instanceof Query)
					sb.append(((Query) k).GetID());
				else
					sb.append(k);
				
				if (i.hasNext())
					sb.append(", ");
			}
			sb.append(")");
		}
		
		//se ids
		if (pSeIds != null)
		{
			// The engine filter opens the WHERE clause only when no key filter came before it.
			if (!has_where)
			{
				sb.append(" where SeID in (");
				has_where = true;
			}
			else
				sb.append(" AND SeID in (");

			for (Iterator i=pSeIds.iterator() ; i.hasNext() ; )
			{
				sb.append(i.next());
				if (i.hasNext())
					sb.append(", ");
			}
			sb.append(")");
		}

		//url ids
		if (pUrlIds != null)
		{
			// URL elements may be DomainPage objects, written as GetId(), or plain ids; they are
			// compared directly with URLID, not resolved through MatchedURLs.
			if (!has_where)
			{
				sb.append(" where URLID IN (");
				has_where = true;
			}
			else
				sb.append(" AND URLID IN (");

			for (Iterator i=pUrlIds.iterator(); i.hasNext();)
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);

				if (i.hasNext())
					sb.append(", ");
			}
			sb.append(")");
		}

		sb.append(";");

		return sb.toString();
	}

	public static String deleteAllDaysBetween(int pFromDate, int pToDate)
	{
		StringBuffer sb = new StringBuffer();
		
		// Both bounds are inclusive: for 100 and 110 every AllDays row dated 100 through 110 is
		// removed.
		sb.append("DELETE FROM AllDays WHERE Date <= ");
		sb.append(pToDate);
		sb.append(" AND ");
		sb.append("Date >= ");
		sb.append(pFromDate);
		sb.append(" ;");
		
		return sb.toString();
	}
	
	public static String insertUpdateToday(int pSeId, int pKeyId)
	{
		// Marks an engine and keyword pair in UpdateToday; selectUpdateToday reads every column
		// back with SELECT *.
		return "INSERT OR ROLLBACK INTO UpdateToday (SEID, KeyID) VALUES (" + pSeId + ", " + pKeyId + ");";
	}

	public static String selectUpdateToday()
	{
		return "SELECT * FROM UpdateToday;";
	}

	public static String updateDatesAddInTopSites(int pSeID, int pKeyID, int pDate, boolean pAddInTopSites)
	{
		// Sets the top-sites flag (1 or 0) on the Dates row for one engine, keyword and date; a
		// missing row is not created.
		return "UPDATE OR ROLLBACK Dates SET AddInTopSitesTime = " + 
			(pAddInTopSites ? 1 : 0) + " WHERE SEID = " + pSeID + 
			" AND KEYID = " + pKeyID + " AND Date = " + pDate + " ;";
	}

	public static String insertDates(int pSEID, int pKeyID, int pDate, boolean pAddInTopSites)
	{
		// The flag becomes 1 or 0; the row is keyed by engine, keyword and date for the update
		// builders above and below.
		return "INSERT OR ROLLBACK INTO Dates (SEID, KeyID, Date, AddInTopSitesTime) VALUES (" + 
			pSEID + ", " + pKeyID + ", " + pDate + ", " + (pAddInTopSites ? 1 : 0) + ");";
	}

	public static String updateDates(int pSEID, int pKeyID, int pDate, boolean pAddInTopSites)
	{
		// Same effect as updateDatesAddInTopSites but without the OR ROLLBACK clause, so a failure
		// follows the database's default conflict handling.
		return "UPDATE Dates SET AddInTopSitesTime=" + (pAddInTopSites ? 1 : 0) +
			" WHERE SEID=" + pSEID + " AND KeyID=" + pKeyID + " AND Date=" + pDate + ";";
	}

	public static String selectDistinctDatesForSeKey(int pSeId, int pKeyId)
	{
		// Returns null when the engine id is not a registered sub-engine and the keyword id is
		// negative; otherwise both ids go into the filter and only dates flagged AddInTopSitesTime
		// = 1 are returned.
		if (!SearchEngineRegistry.getInstance().hasSubEngineId(pSeId) && pKeyId < 0)
			return null;
		
		StringBuffer sb = new StringBuffer("SELECT DISTINCT Date FROM Dates");
		sb.append(" WHERE SeID = "); sb.append(pSeId); sb.append(" AND KeyID = "); sb.append(pKeyId);
		sb.append(" AND AddInTopSitesTime = 1");		
		sb.append(";");

		return sb.toString();
	}
	
	public static String selectDistinctDates(int pSeId, int pKeyId)
	{
		// Unlike selectDistinctDatesForSeKey, each filter here is written only when it is valid:
		// the engine when the registry knows it, the keyword when it is 0 or more.
		SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
		
		if (!reg.hasSubEngineId(pSeId) && pKeyId < 0)
			return null;
		
		//prepare the where clause
		String se_where = null, key_where = null;
		
		// For a registered engine 12 and keyword -1 the result is SELECT DISTINCT Date FROM Dates
		// WHERE SEID=12;
		if (reg.hasSubEngineId(pSeId))
			se_where = "SEID=" + pSeId;
		
		if (pKeyId >= 0)
			key_where = "KeyID=" + pKeyId;
		
		StringBuffer sb = new StringBuffer("SELECT DISTINCT Date FROM Dates");

		// The null guard above ensures at least one filter exists, and AND is written only when
		// both are present.
		if (se_where != null || key_where != null)
		{
			sb.append(" WHERE ");
			if (se_where != null)
			{
				sb.append(se_where);
				if (key_where != null)
					sb.append(" AND ");
			}
			if (key_where != null)
				sb.append(key_where);
		}
		
		sb.append(";");

		return sb.toString();
	}

	public static String selectAllDays()
	{
		return "SELECT Date FROM AllDays;";
	}

	public static String selectCompetitionDays()
	{
		return "SELECT Date FROM AllDays where HasCompetition = 1;";
	}

	public static String selectTopSitesDates()
	{
		// The flag is compared with the text '1'; GROUP BY Date yields one row per date and ORDER
		// BY sorts them ascending.
		return "SELECT Date FROM Dates WHERE AddInTopSitesTime='1' GROUP BY Date ORDER BY Date;";
	}

	public static String replaceAllDay(int pDate, boolean pHasCompetition)
	{
		// INSERT OR REPLACE overwrites an existing row that conflicts on a unique key, so calling
		// this again for the same date replaces its HasCompetition value.
		return "INSERT OR REPLACE INTO AllDays (Date, HasCompetition) VALUES (" + pDate + ", " +
			(pHasCompetition ? 1 : 0) +	");";
	}

	public static String updateAllDayCompetition(int pDate, boolean pHasCompetition)
	{
		// Changes only an existing day row; unlike replaceAllDay it creates nothing when the date
		// is absent.
		return "UPDATE AllDays SET HasCompetition = " + (pHasCompetition ? 1 : 0) +
			" WHERE Date = " + pDate + ";";
	}

	public static String insertRankData(int pSEKeyURLID, int pDate, int pPosition, int pPage)
	{
		return "INSERT OR ROLLBACK INTO RankData (SEKeyURLID, Date, Position, Page) VALUES (" + 
			pSEKeyURLID + ", " + pDate + ", " + pPosition + ", " + pPage + ");";
	}

	public static String insertRankDataTitleDescription(int pSEKeyURLID, int pDate, int pTitleId, int pDescriptionId)
	{
		// A title or description id of -1 is written as SQL NULL, so the stored row has NULL in
		// that column rather than -1.
		return "INSERT OR ROLLBACK INTO RankDataTitleDescription (SEKeyURLID, Date, URLSETitleID, URLSEDescriptionID) VALUES (" 
				+ pSEKeyURLID + ", " + pDate + ", " 
				+(pTitleId==-1? "NULL": pTitleId) + ", " 
				+(pDescriptionId==-1?"NULL":pDescriptionId) + ");";
	}

	public static String insertVisibilityInTime(int pPageId, int pDate, DomainRow pDomain)
	{
		// Values are matched to the column list by position only, so adding or moving a column
		// means moving its value to the same place. For example Ranked receives getFoundCount()
		// and Visibility receives getPositionScoreSum().
		return "INSERT OR ROLLBACK INTO VisibilityInTime " +
			"(PageID, Date, FirstPlace, Top3, Top5, Top10, Top20, Top30, Ranked, NotRanked, " +
			"Visibility, LandeTo, Updated, SEs, Keys, MovedUp, NetMovedUp, MovedDown, " +
			"NetMovedDown, NotChanged, Added, Dropped) VALUES (" +
			pPageId + ", " + pDate + ", " +
			pDomain.getFirstPlaceCount() + ", " +
			pDomain.getTop3Count() + ", " +
			pDomain.getTop5Count() + ", " +
			pDomain.getTop10Count() + ", " +
			pDomain.getTop20Count() + ", " +
			pDomain.getTop30Count() + ", " +
			pDomain.getFoundCount() + ", " +
			pDomain.getNotFoundCount() + ", " +
			pDomain.getPositionScoreSum() + ", " +
			pDomain.getWeightedTraffic() + ", " +
			pDomain.getTotalCount() + ", " +
			pDomain.getRankMode() + ", " +
			pDomain.getRankPosition() + "," +
			pDomain.getDropCount() + "," +
			pDomain.getDropDistance() + "," +
			pDomain.getRaiseCount() + "," +
			pDomain.getRaiseDistance() + "," +
			pDomain.getSameCount() + "," +
			pDomain.getNewCount() + "," +
			pDomain.getLostCount() + ");";
	}

	public static String insertVisibilityInTimeForSe(int pPageId, int pSeId, int pDate, DomainRow pDomain)
	{
		// Same layout as insertVisibilityInTime with SEID added after PageID and without the SEs
		// column, so the values after getTotalCount() shift up by one place.
		return "INSERT OR ROLLBACK INTO VisibilityInTimeForSE " +
			"(PageID, SEID, Date, FirstPlace, Top3, Top5, Top10, Top20, Top30, Ranked, NotRanked, " +
			"Visibility, LandeTo, Updated, Keys, MovedUp, NetMovedUp, MovedDown, " +
			"NetMovedDown, NotChanged, Added, Dropped) VALUES (" +
			pPageId + ", " + pSeId + ", " + pDate + ", " +
			pDomain.getFirstPlaceCount() + ", " +
			pDomain.getTop3Count() + ", " +
			pDomain.getTop5Count() + ", " +
			pDomain.getTop10Count() + ", " +
			pDomain.getTop20Count() + ", " +
			pDomain.getTop30Count() + ", " +
			pDomain.getFoundCount() + ", " +
			pDomain.getNotFoundCount() + ", " +
			pDomain.getPositionScoreSum() + ", " +
			pDomain.getWeightedTraffic() + ", " +
			pDomain.getTotalCount() + ", " +
			pDomain.getRankPosition() + "," +
			pDomain.getDropCount() + "," +
			pDomain.getDropDistance() + "," +
			pDomain.getRaiseCount() + "," +
			pDomain.getRaiseDistance() + "," +
			pDomain.getSameCount() + "," +
			pDomain.getNewCount() + "," +
			pDomain.getLostCount() + ");";
	}

	/**
	 * Selects VisibilityInTime rows filtered by pages and a date range.
	 */
	public static String selectVisibilityInTimeRange(int pFromDate, int pToDate, Collection pPageId)
	{
		// Page elements may be DomainPage objects, written as GetId(), or plain ids. The date
		// range is applied when either bound is nonzero and then uses both bounds, so 0 and 5
		// gives Date >=0 AND Date<=5. Grouping by PageID and Date yields one row per page and day,
		// oldest first.
		StringBuffer sb = new StringBuffer("SELECT * FROM VisibilityInTime");
		
		boolean has_where = false;
		
		//page ids
		if (pPageId != null && pPageId.size() > 0)
		{
			sb.append(" WHERE PageID IN (");
			for (Iterator i=pPageId.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);
				// The closing parenthesis is written by the last iteration, which is why the loop
				// only runs after the non-empty check.
				if (i.hasNext())
					sb.append(", ");
				else
					sb.append(") ");
			}
			has_where = true;
		}
		
		if (pFromDate != 0 || pToDate != 0)
		{
			if (has_where)
				sb.append(" AND Date >=");
			else
				sb.append(" WHERE Date >=");
			
			sb.append(pFromDate);

			sb.append(" AND Date<=");
			sb.append(pToDate);
		}
		sb.append(" GROUP BY PageID, Date ORDER BY Date ASC;");
		
		return sb.toString();
	}
	
	public static String selectVisibilityInTimeDesc(int pCurrentDate, int pPreviousDate, Collection pPageId)
	{
		// When pCurrentDate is nonzero only rows on that date or on pPreviousDate are kept; SQLite
		// accepts == as equality. The descending order puts each page's current-date row before
		// its previous-date row.
		StringBuffer sb = new StringBuffer("SELECT * FROM VisibilityInTime");
		boolean has_where = false;
		
		//page ids
		if (pPageId != null && pPageId.size() > 0)
		{
			sb.append(" WHERE PageID IN (");
			for (Iterator i=pPageId.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);
				if (i.hasNext())
					sb.append(", ");
				else
					sb.append(") ");
			}
			has_where = true;
		}
		
		//date current prev
		if (pCurrentDate != 0)
		{
			// With a current date of 0 no date filter is written and every date of the selected
			// pages is returned, newest first.
			if (has_where)
				sb.append(" AND (Date == ");
			else
				sb.append(" WHERE (Date == ");
			
			sb.append(pCurrentDate);

			sb.append(" OR Date == ");
			sb.append(pPreviousDate);
			sb.append(")");
		}
		sb.append(" GROUP BY PageID, Date ORDER BY Date DESC;");
		
		return sb.toString();
	}
	
	public static String deleteVisibilityInTime(int pDate)
	{
		// Removes the VisibilityInTime rows of one date only; the per-engine table is cleared
		// separately by deleteVisibilityInTimeForSE.
		return "DELETE FROM VisibilityInTime WHERE Date=" + pDate + ";";
	}

	public static String deleteVisibilityInTimeForSE(int pDate)
	{
		return "DELETE FROM VisibilityInTimeForSE WHERE Date=" + pDate + ";";
	}

	public static String selectVisibilityInTime(int pDate)
	{
		// Returns every column of the VisibilityInTime rows stored for one date.
		return "SELECT * FROM VisibilityInTime WHERE Date=" + pDate + ";";
	}

	/**
	 * select VisibilityInTimeForSE on specified date and search engine
	 */
	public static String selectVisibilityInTimeForSE(int pDate, int pSEID)
	{
		// Both the date and the engine must match; SELECT * returns the columns in table order.
		return "SELECT * FROM VisibilityInTimeForSE WHERE Date=" + pDate + " AND SEID=" + pSEID + ";";
	}


	/**
	 * Selects VisibilityInTimeForSE rows filtered by pages, a date range and search engines.
	 */
	public static String selectVisibilityInTimeForSeRange(int pFromDate, int pToDate, Collection pPageId, Collection pSeIDs)
	{
		// Like selectVisibilityInTimeRange with an extra SEID filter. For pages [3], dates 100 to
		// 110 and engines [2, 5] it yields, spacing aside, SELECT * FROM VisibilityInTimeForSE
		// WHERE PageID IN (3) AND Date >=100 AND Date<=110 AND SEID IN(2,5) GROUP BY PageID, SEID,
		// Date ORDER BY Date ASC;
		StringBuffer sb = new StringBuffer("SELECT * FROM VisibilityInTimeForSE");
		boolean has_where = false;
		
		//page ids
		if (pPageId != null && pPageId.size() > 0)
		{
			sb.append(" WHERE PageID IN (");
			for (Iterator i=pPageId.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);
				if (i.hasNext())
					sb.append(", ");
				else
					sb.append(") ");
			}
			has_where = true;
		}
		
		if (pFromDate != 0 || pToDate != 0)
		{
			if (has_where)
				sb.append(" AND Date >=");
			else
				sb.append(" WHERE Date >=");
			
			sb.append(pFromDate);

			sb.append(" AND Date<=");
			sb.append(pToDate);
			// has_where is set after the date filter here, unlike in selectVisibilityInTimeRange,
			// because a SEID filter may still follow and must then start with AND.
			has_where = true;
		}

		//sub engine ids
		if (pSeIDs != null && pSeIDs.size() > 0)
		{
			// Engine ids are written as they print; no DomainPage or Query conversion is applied
			// to them.
			if (has_where)
				sb.append(" AND SEID IN(");
			else
				sb.append(" WHERE SEID IN(");
			
			//add
			for (Iterator i=pSeIDs.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				sb.append(k);
				if (i.hasNext())
					sb.append(",");
			}
			
			sb.append(")");
		}
		
		sb.append(" GROUP BY PageID, SEID, Date ORDER BY Date ASC;");
		
		return sb.toString();
	}
	

	public static String selectVisibilityInTimeForSeDesc(int pCurrentDate, int pPreviousDate, Collection pPageId, Collection pSeIDs)
	{
		// Per-engine form of selectVisibilityInTimeDesc; the current and previous dates are
		// matched with ==, and the SEID filter joins with AND when anything came before it.
		StringBuffer sb = new StringBuffer("SELECT * FROM VisibilityInTimeForSE");
		boolean has_where = false;
		
		//page ids
		if (pPageId != null && pPageId.size() > 0)
		{
			sb.append(" WHERE PageID IN (");
			for (Iterator i=pPageId.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);
				if (i.hasNext())
					sb.append(", ");
				else
					sb.append(") ");
			}
			has_where = true;
		}
		
		//date current prev
		if (pCurrentDate != 0)
		{
			if (has_where)
				sb.append(" AND (Date == ");
			else
				sb.append(" WHERE (Date == ");
			
			sb.append(pCurrentDate);

			sb.append(" OR Date == ");
			sb.append(pPreviousDate);
			sb.append(")");
			has_where = true;
		}

		//sub engine ids
		if (pSeIDs != null && pSeIDs.size() > 0)
		{
			if (has_where)
				sb.append(" AND SEID IN(");
			else
				sb.append(" WHERE SEID IN(");
			
			//add
			for (Iterator i=pSeIDs.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				sb.append(k);
				if (i.hasNext())
					sb.append(",");
			}
			sb.append(")");
		}
		sb.append(" GROUP BY PageID, SEID, Date ORDER BY Date DESC;");
		return sb.toString();
	}
	
	public static String deleteRankDataForKeys(Vector pKeyUrlIds, int pDate)
	{
		// Each Vector element must be a String array whose first entry is the SEKeyURLID; any
		// other entries are ignored. Only rows on pDate are deleted.
		StringBuffer sb = new StringBuffer("DELETE FROM RankData WHERE SEKeyURLID IN (");
		for (int g = 0; g < pKeyUrlIds.size(); g++)
		{
			String[] pair = (String[]) pKeyUrlIds.elementAt(g);
			sb.append(pair[0]);

			if (g < pKeyUrlIds.size() - 1)
				sb.append(", ");
		}
		sb.append(") AND Date=" + pDate + ";");

		return sb.toString();
	}

	public static String selectRankDataForDates(String pKeyUrlIdsString, int pFirstDate, int pSecondDate)
	{
		// pKeyUrlIdsString must already be a comma-separated id list; it is inserted verbatim. A
		// null list returns null.
		if (pKeyUrlIdsString == null)
			return null;
		
		StringBuffer sb = new StringBuffer("SELECT Date, SEKeyURLID, Position, Page FROM RankData WHERE SEKeyURLID IN (");
		sb.append(pKeyUrlIdsString);

		sb.append(") AND Date IN (");
		sb.append(pFirstDate);
		sb.append(", ");
		sb.append(pSecondDate);
		sb.append(")");
		// Rows with a negative Position are left out, so only stored positions of 0 or more come
		// back for the two dates.
		sb.append(" AND Position >= 0;");
		return sb.toString();
	}

	public static String selectRankDataTitleDescription(String pKeyUrlIdsString, int pDate)
	{
		if(pKeyUrlIdsString == null)
			return null;
		
		StringBuffer sb = new StringBuffer("SELECT SEKeyURLID, URLSETitleID, URLSEDescriptionID FROM RankDataTitleDescription WHERE SEKeyURLID IN (");
		sb.append(pKeyUrlIdsString);
		
		sb.append(") AND Date IN ");
		// The subquery picks the latest date on or before pDate across the whole table, not one
		// per id, so an id with no row on exactly that date returns nothing.
		sb.append("(select max(date) from RankDataTitleDescription WHERE DATE<=").append(pDate);
		sb.append(");");
		
		return sb.toString();
	}

	public static String selectUrlTitleDescription(String pKeyUrlIdsString, int pDate)
	{
		if(pKeyUrlIdsString == null)
			return null;
		
		StringBuffer sb = new StringBuffer("SELECT URLID, URLTitleID, URLDescriptionID FROM URLTitleDescription WHERE URLID IN (");
		sb.append(pKeyUrlIdsString);
		
		sb.append(") AND Date IN ");
		// Same table-wide latest-date rule as selectRankDataTitleDescription, applied to
		// URLTitleDescription and keyed by URLID.
		sb.append("(select max(date) from urltitledescription WHERE DATE<=").append(pDate);
		sb.append(");");
		
		return sb.toString();
	}
	
	public static String selectRankDataInRange(int pDate, int[] pRange)
	{
		// pRange must hold two entries; both bounds are shifted down by one before comparing with
		// Position, so {1, 10} gives Position >= 0 AND Position <= 9. If either bound is 0 no
		// position filter is added.
		StringBuffer buf = new StringBuffer("SELECT SEKeyURLID, Position, Page from RankData where Date=" + pDate);
		if (pRange[0] != 0 && pRange[1] != 0)
		{
			int min = pRange[0] - 1, max = pRange[1] - 1;
			buf.append(" AND Position >= " + min + " AND Position <= " + max);
		}
		return buf.toString();
	}

	public static String selectTopSitesInTimeInRange(int pDate, int[] pRange)
	{
		// Same range rule as selectRankDataInRange, applied to the Pos column; {1, 20} gives Pos
		// >= 0 AND Pos <= 19.
		StringBuffer buf = new StringBuffer("SELECT ID, Pos FROM TopSitesInTime WHERE Date = " + pDate);
		if(pRange[0] != 0 && pRange[1] != 0)
		{
			int min = pRange[0] - 1, max = pRange[1] - 1;
			buf.append(" AND Pos >= " + min + " AND Pos <= " + max);
		}
		
		return buf.toString();
	}

	public static String selectRankDataForUrlsInRange(String pKeyUrlIdsString, int pFromDate, int pToDate)
	{
		// A null id list returns an empty string here, while selectRankDataForDates returns null
		// for the same input, so callers test for different results.
		if (pKeyUrlIdsString == null)
			return "";
		
		StringBuffer sb = new StringBuffer("SELECT Date, SEKeyURLID, Position, Page from RankData where");
		
		sb.append(" SEKeyURLID IN (");
		sb.append(pKeyUrlIdsString);
		sb.append(")");

		// The date range is written only when a bound is nonzero, and then uses both bounds
		// inclusively; grouping keeps one row per SEKeyURLID and date.
		if (pFromDate != 0 || pToDate != 0)
		{
			sb.append(" AND Date >=");
			sb.append(pFromDate);	
	
			sb.append(" AND Date<=");
			sb.append(pToDate);
		}

		sb.append(" GROUP BY SEKeyURLID, Date ORDER BY Date ASC;");
		
		return sb.toString();
	}

	public static String selectRankDataForUrlsOnDates(String pKeyUrlIdsString, Collection pDates)
	{
		if (pKeyUrlIdsString == null)
			return "";
		
		StringBuffer sb = new StringBuffer("SELECT Date, SEKeyURLID, Position, Page from RankData where");
		
		sb.append(" SEKeyURLID IN (");
		sb.append(pKeyUrlIdsString);
		sb.append(")");

		// A null date collection means no date filter, so every date of the listed ids is
		// returned.
		if (pDates != null)
		{
			sb.append(" AND Date IN (");

			for (Iterator i=pDates.iterator() ; i.hasNext() ; )
			{
				// Each element must be a DateEntry; its julianDay.mDay value is what gets compared
				// with the Date column.
				sb.append(((DateEntry) i.next()).julianDay.mDay);

				if (i.hasNext())
					sb.append(",");
			}	
	
			sb.append(")");
		}

		sb.append(" GROUP BY SEKeyURLID, Date ORDER BY Date ASC;");
		
		return sb.toString();
	}

	public static String selectSeKeywordUrls(ArrayList pSeIds, int pKeyId, int pUrlId)
	{
		// no_ses is true when no engine ids are given. The statement is null only when all three
		// filters are missing; pUrlId is used as a page id, resolved to URL ids through
		// MatchedURLs.
		boolean no_ses = (pSeIds != null && pSeIds.size() > 0) ? false : true;

		if (pUrlId < 0 && pKeyId < 0 && no_ses)
			return null;

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ID, SEID, KeyID, URLID FROM SeKeywordURL");

		// The filters are built in a second buffer and attached only if something was written
		// after the WHERE keyword. For key 4, engines [1, 2] and id -1 the result reads WHERE
		// KeyID=4 and  SEID IN (1, 2);
		StringBuffer buf2 = new StringBuffer("");
		buf2.append(" WHERE ");

		if(pUrlId >= 0)
		{
			buf2.append("URLID IN (SELECT URLID FROM MatchedURLs WHERE PageID = " + pUrlId + ")");
			if (pKeyId >= 0 || !no_ses)
				buf2.append(" AND ");
		}

		if(pKeyId >= 0)
		{
			buf2.append("KeyID=" + pKeyId);
			if (no_ses == false)
				buf2.append(" and ");
		}

		if (no_ses == false)
		{
			buf2.append(" SEID IN (");
			for (Iterator i=pSeIds.iterator() ; i.hasNext() ; )
			{
				buf2.append(i.next());
				if (i.hasNext())
					buf2.append(", ");
			}
			buf2.append(")");
		}

		if (buf2.toString().length() > " WHERE ".length())
			sb.append(buf2.toString());

		sb.append(";");

		return sb.toString();
	}

	public static String selectSeKeywordUrlsFiltered(Collection pKeyIds, Collection pSeIds, Collection pPageIds)
	{
		// Returns null only when all three collections are null or empty; each non-empty
		// collection adds one IN filter written by appendIdList.
		if ((pKeyIds == null || pKeyIds.size() == 0) &&
		    (pSeIds == null || pSeIds.size() == 0) &&
		    (pPageIds == null || pPageIds.size() == 0))
		{
			return null;
		}

		StringBuffer buf = new StringBuffer("SELECT ID, SEID, KeyID, URLID FROM SeKeywordURL WHERE");
		// first_and turns true once a filter has been written, so each later filter is prefixed
		// with AND.
		boolean first_and = false;

		//key ids
		if (pKeyIds != null && pKeyIds.size() > 0)
		{
			buf.append(" KeyID IN (");
			appendIdList(buf, pKeyIds);
			first_and = true;			
			buf.append(") ");
		}

		//se ids
		if (pSeIds != null && pSeIds.size() > 0)
		{
			if (first_and)
				buf.append(" AND ");

			buf.append(" SEID IN (");
			appendIdList(buf, pSeIds);
			buf.append(") ");

			first_and = true;
		}

		//page ids
		if (pPageIds != null && pPageIds.size() > 0)
		{
			if (first_and)
				buf.append(" AND ");

			buf.append(" URLID IN (");
			// Page ids are resolved to URL ids through MatchedURLs, so the filter matches every
			// URL attached to the listed pages.
			buf.append("SELECT URLID FROM MatchedURLs WHERE PageID IN (");
			appendIdList(buf, pPageIds);
			buf.append("))");
		}

		return buf.toString();
	}

	public static String selectSeKeywordUrlsForPage(int pId)
	{
		// Returns every SeKeywordURL row whose URL is matched to the given page, for all engines
		// and keywords.
		return "SELECT ID, SeID, KeyID, URLID FROM SeKeywordURL WHERE URLID IN " +
			"(SELECT URLID FROM MatchedURLs WHERE PageID=" + pId + ");";
	}

	public static String selectSeKeywordUrlForSeKeyPage(int pSeId, int pKeyId, int pPageId)
	{
		// Narrows selectSeKeywordUrlsForPage to one engine and one keyword.
		return "SELECT ID, SeID, KeyID, URLID FROM SeKeywordURL " +
			"WHERE SEID=" + pSeId + " AND KeyID=" + pKeyId + " AND " + 
			"URLID IN (SELECT URLID FROM MatchedURLs WHERE PageID=" + pPageId + ");";
	}

	public static String selectSeKeywordUrlsByList(AbstractList pKeyIds, int pSeId, int pUrlId)
	{
		// no_keys is true when the key list is null or empty. The engine filter is added only when
		// the registry knows pSeId as a sub-engine, and the page filter only when pUrlId is 0 or
		// more.
		boolean no_keys = (pKeyIds != null && pKeyIds.size() > 0) ? false : true;
		SearchEngineRegistry er = SearchEngineRegistry.getInstance();

		// With no page, no registered engine and no keys there is nothing to filter on and null is
		// returned.
		if (pUrlId < 0 && !er.hasSubEngineId(pSeId) && no_keys)
			return null;

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ID, SEID, KeyID, URLID FROM SeKeywordURL");

		StringBuffer buf2 = new StringBuffer("");
		buf2.append(" WHERE ");

		if (pUrlId >= 0)
		{
			buf2.append("URLID IN (SELECT URLID FROM MatchedURLs WHERE PageID = " + pUrlId + ")");
			if (er.hasSubEngineId(pSeId) || !no_keys)
				buf2.append(" AND ");
		}

		// For page 5, registered engine 2 and keys [8] the filter becomes URLID IN (SELECT URLID
		// FROM MatchedURLs WHERE PageID = 5) AND SEID=2 and  KeyID IN (8).
		if (er.hasSubEngineId(pSeId))
		{
			buf2.append("SEID=" + pSeId);
			if (no_keys == false)
				buf2.append(" and ");
		}

		if (no_keys == false)
		{
			buf2.append(" KeyID IN (");
			for (Iterator i=pKeyIds.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof Query)
					buf2.append(((Query) k).GetID());
				else
					buf2.append(k);

				if (i.hasNext())
					buf2.append(", ");
			}
			buf2.append(")");
		}

		if (buf2.toString().length() > " WHERE ".length())
			sb.append(buf2.toString());

		sb.append(";");

		return sb.toString();
	}

	public static String selectSeKeywordUrlsWhere(Collection pKeyIds, Collection pSeIds, Collection pUrlIds)
	{
		// Each filter is added only for a non-null collection; an empty non-null collection still
		// writes an empty IN list, which SQLite treats as matching no row.
		StringBuffer sb = new StringBuffer("select ID, SEID, KeyID, URLID from SeKeywordURL");
		boolean has_where = false;
		
		//key ids
		if (pKeyIds != null)
		{
			has_where = true;
			sb.append(" where KeyID in (");
			for (Iterator i=pKeyIds.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof Query)
					sb.append(((Query) k).GetID());
				else
					sb.append(k);
				
				if (i.hasNext())
					sb.append(", ");
			}
			sb.append(")");
		}
		
		//se ids
		if (pSeIds != null)
		{
			if (!has_where)
			{
				sb.append(" where SEID in (");
				has_where = true;
			}
			else
				sb.append(" AND SEID in (");
			
			//add
			for (Iterator i=pSeIds.iterator() ; i.hasNext() ; )
			{
				sb.append(i.next());
				if (i.hasNext())
					sb.append(", ");
			}
			sb.append(")");
		}

		//url ids
		if (pUrlIds != null)
		{
			if (!has_where)
			{
				// Page elements, DomainPage or plain ids, are resolved to URL ids through
				// MatchedURLs, so the subquery needs two closing parentheses.
				sb.append(" where URLID in ( SELECT URLID FROM MatchedURLs WHERE PageID IN (");
				has_where = true;
			}
			else
				sb.append(" AND URLID in ( SELECT URLID FROM MatchedURLs WHERE PageID IN (");
			
			//add
			for (Iterator i=pUrlIds.iterator() ; i.hasNext();)
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);
					
				if(i.hasNext())
					sb.append(", ");
			}
			sb.append("))");
		}

		sb.append(";");

		return sb.toString();
	}

	public static String selectSeKeywordUrlsForKeyList(int pKeyID, int pSeID, AbstractList pKeywordURLs)
	{
		// key_all is true when the registry knows pSeID and then adds the SEID filter; sub_all is
		// true when no pages are given, so no page filter is written.
		boolean key_all = SearchEngineRegistry.getInstance().hasSubEngineId(pSeID);
		boolean sub_all = (pKeywordURLs == null || pKeywordURLs.size() == 0) ? true : false;

		// For key -1, an unregistered engine and no pages nothing would follow the where keyword,
		// so null is returned.
		if (pKeyID < 0 && !key_all && sub_all)
			return null;

		StringBuffer sb = new StringBuffer("Select ID, SEID, KeyID, URLID from SeKeywordURL where ");

		if (pKeyID >= 0)
		{
			sb.append("KeyID=" +  pKeyID);
			if (key_all || !sub_all)
				sb.append(" and ");
		}

		if (key_all)
		{
			sb.append("SEID=" +  pSeID);
			if (!sub_all)
				sb.append(" and ");
		}

		if (!sub_all)
		{
			sb.append(" URLID IN (SELECT URLID FROM MatchedURLs WHERE PageID IN (");
			for (Iterator i=pKeywordURLs.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);

				if (i.hasNext())
					sb.append(", ");
			}
			sb.append("))");
		}

		sb.append(";");
		return sb.toString();
	}

	public static String selectSeKeywordUrlIds(int pKeyID, int pSeID, AbstractList pKeywordURLs)
	{
		boolean key_all = SearchEngineRegistry.getInstance().hasSubEngineId(pSeID);
		boolean sub_all = (pKeywordURLs == null || pKeywordURLs.size() == 0) ? true : false;

		if (pKeyID < 0 && !key_all && sub_all)
			return null;

		// Same filters as selectSeKeywordUrlsForKeyList but returns only the ID column, for
		// callers that need SEKeyURL ids alone.
		StringBuffer sb = new StringBuffer("Select ID from SeKeywordURL where ");

		if (pKeyID >= 0)
		{
			sb.append("KeyID=" +  pKeyID);
			if (key_all || !sub_all)
				sb.append(" and ");
		}

		if (key_all)
		{
			sb.append("SEID=" +  pSeID);
			if (!sub_all)
				sb.append(" and ");
		}

		if (!sub_all)
		{
			sb.append(" URLID IN (SELECT URLID FROM MatchedURLs WHERE PageID IN (");
			for (Iterator i=pKeywordURLs.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				if (k instanceof DomainPage)
					sb.append(((DomainPage) k).GetId());
				else
					sb.append(k);

				if (i.hasNext())
					sb.append(", ");
			}
			sb.append("))");
		}

		sb.append(";");
		return sb.toString();
	}

	public static String insertBestPosition(BestPositionData pData, int pSeKeyID)
	{
		// Stores the best position and its day for one SeKeywordURL row id.
		return "INSERT OR ROLLBACK INTO BestPosition (SeKeyURLID, Position, Date) VALUES (" + 
			pSeKeyID + ", " + pData.GetBestPosition() + ", " + pData.GetDay() + ");";
	}

	public static String deleteBestPositions(int pSEID, int pKeyID, Collection pURLIDs)
	{
		// Best positions are removed through the engine and keyword's SeKeywordURL ids; the
		// closing parenthesis of the subquery is written last, after the optional URL filter.
		StringBuffer sb = new StringBuffer("DELETE FROM BestPosition WHERE SeKeyURLID IN ");
		sb.append("(SELECT ID FROM SeKeywordURL WHERE SeID=" + pSEID + " AND KeyID=" + pKeyID);

		// The optional filter takes URL ids directly, not page ids; without it every best position
		// of the engine and keyword pair is removed.
		if (pURLIDs != null && pURLIDs.size() > 0)
		{
			sb.append(" AND URLID IN (");

			for (Iterator i=pURLIDs.iterator() ; i.hasNext() ; )
			{
				Object k = i.next();
				sb.append(k);

				if (i.hasNext())
					sb.append(", ");
			}

			sb.append(")");
		}

		sb.append(");");

		return sb.toString();
	}

	public static String insertCompetition(int pSEID, int pKeyID, long pNumberOfResults)
	{
		// INSERT or replace keeps one row per conflicting key, so a later count for the same
		// engine and keyword replaces the earlier one; the count is a long.
		return "INSERT or replace INTO Competition (SeID, KeyID, NumberOfResults) VALUES (" + 
			pSEID + ", " + pKeyID + ", " + pNumberOfResults + ");";
	}
	
	public static String insertCompetitionInTime(int pSEID, int pKeyID, long pNumberOfResults, int pDate)
	{
		// Per-date form of insertCompetition; the replace clause lets a repeated update for the
		// same day overwrite its count.
		return "INSERT or REPLACE INTO CompetitionInTime (SeID, KeyID, NumberOfResults, Date) VALUES (" + 
			pSEID + ", " + pKeyID + ", " + pNumberOfResults + ", " + pDate + ");";
	}

	public static String selectCompetition()
	{
		return "SELECT SeID, KeyID, NumberOfResults FROM Competition;";
	}

	public static String selectCompetitionInTime(int pDate)
	{
		// Returns the counts stored for every engine and keyword on one date.
		return "SELECT SeID, KeyID, NumberOfResults FROM CompetitionInTime where Date = " + pDate + ";";
	}

	public static String selectBestPositions(int pSeId, int pKeyId, Collection pUrlIds)
	{
		// Joins BestPosition with SeKeywordURL and filters by engine, keyword and optional URL
		// ids; each row carries the position data plus the engine, keyword and URL it belongs to.
		StringBuffer sb = new StringBuffer("SELECT ");
		sb.append("bp.SeKeyURLID, bp.Position, bp.Date, ");
		sb.append("sku.SeID, sku.KeyID, sku.URLID ");
		sb.append("FROM BestPosition bp, SeKeywordURL sku ");
		sb.append("WHERE ");
		sb.append("sku.SeID=").append(pSeId).append(" AND ");
		sb.append("sku.KeyID=").append(pKeyId);

		if (pUrlIds != null && pUrlIds.size() > 0)
		{
			sb.append(" AND sku.URLID IN (");
			for (Iterator i = pUrlIds.iterator(); i.hasNext();)
			{
				sb.append(i.next());
				if (i.hasNext())
					sb.append(", ");
			}
			sb.append(")");
		}

		// The join condition is written last so it follows whichever filters came before.
		sb.append(" AND bp.SeKeyURLID = sku.ID;");

		return sb.toString();
	}
	
	public static String selectBestPositionsWithUrls(String pKeyUrlIdsString)
	{		
		//prepare the query
		StringBuffer sb = new StringBuffer("SELECT bp.SeKeyURLID, bp.Position, bp.Date, " + 
			"sku.SeID, sku.KeyID, sku.URLID, u.URLText FROM BestPosition bp, SeKeywordURL sku, URLs u WHERE ");
		
		// The id list is inserted verbatim as a comma-separated string; the three-table join adds
		// each URL's text to the best position.
		sb.append(" bp.SeKeyURLID IN (");
		sb.append(pKeyUrlIdsString);
		sb.append(")");
		
		sb.append(" AND bp.SeKeyURLID = sku.ID AND sku.URLID = u.ID;");

		return sb.toString();
	}

	public static String deleteTopSites(int pSeId, int pKeyId)
	{
		// Removes the top-sites rows of one engine and keyword pair, so a new list can then be
		// inserted with insertTopSites.
		return "DELETE FROM TopSites WHERE SeID=" + pSeId + " AND KeyID=" + pKeyId + ";";
	}

	public static String insertTopSites(int pSeId, int pKeyId, int pUrlId)
	{
		return "INSERT OR ROLLBACK INTO TopSites (SeID, KeyID, URLID) VALUES (" +
			pSeId + ", " + pKeyId + ", " + pUrlId + ");";
	}

	public static String insertTopSitesUrl(String pUrl)
	{
		// Hash stores String.hashCode() of the raw URL text; that function is fixed by the Java
		// platform, so selectTopSitesUrlsByHashes can recompute the same value in a later run.
		return "INSERT OR ROLLBACK INTO TopSitesURLs (URLText, Hash) VALUES ('" + SqlEscaper.escapeSql(pUrl) + 
		"'," + pUrl.hashCode() + ");";
	}
	
	public static String insertTopSitesUrlWithId(String pUrl, int pId)
	{
		// Same as insertTopSitesUrl but with a caller-chosen ID.
		return "INSERT OR ROLLBACK INTO TopSitesURLs (ID, URLText, Hash) VALUES (" +
			pId + ",'" + SqlEscaper.escapeSql(pUrl) + "'," + pUrl.hashCode() + ");";
	}

	public static String selectTopSitesUrlsByIds(ArrayList pIds)
	{
		if (pIds == null || pIds.size() == 0)
			return null;
		
		StringBuffer sb = new StringBuffer("SELECT ID, URLText FROM TopSitesURLs WHERE ID IN(");
		
		for (Iterator iter = pIds.iterator(); iter.hasNext();)
		{
			// Each element is cast to Integer, so a list holding any other type throws
			// ClassCastException while building.
			sb.append((Integer)iter.next());
			if(iter.hasNext())
				sb.append(", ");
		}
		
		sb.append(");");
		
		return sb.toString();
	}
	
	public static String selectTopSitesUrlText(int pUrlId)
	{
		return "SELECT URLText FROM TopSitesURLs WHERE ID =" + pUrlId + ";";
	}

	public static String selectTopSitesUrlsByHashes(ArrayList pUrls)
	{
		if (pUrls == null || pUrls.size() == 0)
			return null;
		
		// The hash filter narrows the rows first, and the URLText filter then keeps only exact
		// text matches, since two different strings can share a hash code.
		StringBuffer sb = new StringBuffer("SELECT ID, URLText FROM TopSitesURLs WHERE Hash IN( ");
		
		for (Iterator iter = pUrls.iterator(); iter.hasNext();)
		{
			sb.append(((String)iter.next()).hashCode());
			if (iter.hasNext())
				sb.append(", ");
		}

		sb.append(") ");
		// The URL texts are escaped and quoted here, while the hashes above are computed from the
		// unescaped text to match insertTopSitesUrl.
		sb.append(" AND URLText IN(");
		
		for (Iterator iter = pUrls.iterator(); iter.hasNext();)
		{
			String value = (String)iter.next();
			sb.append("'");
			sb.append(SqlEscaper.escapeSql(value));
			sb.append("'");
			if(iter.hasNext())
				sb.append(", ");
		}
		sb.append(");");
		
		return sb.toString();
	}

	public static String selectTopSitesWithUrls(int pSeId, int pKeyId)
	{
		// Inner join, so top-sites rows whose URLID has no TopSitesURLs row are not returned.
		return "SELECT URLText, URLID FROM TopSites INNER JOIN TopSitesURLs ON TopSites.URLID = " +
			"TopSitesURLs.ID WHERE SeID=" + pSeId + " AND KeyID=" + pKeyId + ";";
	}

	public static String selectTopSitesInTimeIds(Collection pUrlIds, int pDate)
	{
		StringBuffer sb = new StringBuffer("SELECT ID, Pos FROM TopSitesInTime ");
		sb.append("where ID in (");

		// pUrlIds is iterated without a null check, so callers must pass a collection.
		for (Iterator i = pUrlIds.iterator(); i.hasNext();)
		{
			sb.append(i.next());
			if (i.hasNext())
				sb.append(", ");
		}
		sb.append(")");
		sb.append(" AND Date=" + pDate + ";");

		return sb.toString();
	}

	public static String insertTopSitesInTime(int pId, int pDate, int pPos)
	{
		// The VALUES order is id, position, date, while the parameters arrive as id, date,
		// position.
		return "INSERT OR ROLLBACK INTO TopSitesInTime (ID, Pos, Date) VALUES (" +
			pId + ", " + pPos + ", " + pDate + ");";
	}
	
	public static String deleteTopSitesInTime(Collection pList, int pDate)
	{
		if (pList == null || pList.size() == 0)
			return null;
		
		// Returns null for a null or empty list; otherwise the closing parenthesis of the IN list
		// is written by the last iteration.
		StringBuffer sb = new StringBuffer("DELETE FROM TopSitesInTime WHERE ID IN(");
		for (Iterator iter = pList.iterator(); iter.hasNext();)
		{			
			sb.append(iter.next());
			if (iter.hasNext())
			 sb.append(",");
			else 
			 sb.append(")");
		}
		sb.append(" AND Date=");
		sb.append(pDate);
		sb.append(";");
		
		return sb.toString();
	}

	/* notes */
	public static String selectNoteWithDetails(int pNoteId)
	{
		// Returns one note with its engine, keyword and domain ids; selectNote below returns only
		// date, message and priority.
		return "SELECT Date, SeID, KeyID, DomainID, Message, Priority " + 
			"FROM Notes WHERE Id=" + pNoteId;
	}

	public static String selectNote(int pNoteId)
	{
		return "SELECT Date, Message, Priority FROM Notes WHERE Id=" + pNoteId;
	}

	public static String selectAllNotes()
	{
		return "SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes";
	}

	public static String selectAllNotesBasic()
	{
		return "SELECT Id, Date, Message, Priority FROM Notes";
	}

	public static String selectNotesForDate(int pDate)
	{
		// Lists every note of one date with all its ids.
		StringBuffer sb = new StringBuffer("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes WHERE Date=");
		sb.append(pDate);
		sb.append(";");
		return sb.toString();
	}

	public static String selectNotesBasicForDate(int pDate)
	{
		// Basic form of selectNotesForDate, without the engine, keyword and domain columns.
		StringBuffer sb = new StringBuffer("SELECT Id, Date, Message, Priority FROM Notes WHERE Date=");
		sb.append(pDate);
		sb.append(";");
		return sb.toString();
	}

	public static String selectNotesFiltered(int pDate, int pSeId, int pKeyId, int pDomainId)
	{
		// The date filter is always present. The engine filter is added only for an id the
		// registry knows, and the keyword and domain filters only when they are not -1.
		StringBuffer sb = new StringBuffer("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes WHERE Date=");
		sb.append(pDate);

		//se id param
		if(SearchEngineRegistry.getInstance().hasSubEngineId(pSeId))
		{
			sb.append(" AND SeID=");
			sb.append(pSeId);
		} 

		//key id param
		if (pKeyId != -1)
		{
			sb.append(" AND KeyID=");
			sb.append(pKeyId);
		}

		//domain id param
		if (pDomainId != -1)
		{
			sb.append(" AND DomainID=");
			sb.append(pDomainId);
		}

		//universal notes
		if (pSeId != -1 || pKeyId != -1 || pDomainId != -1)
		{
			// When any of the three ids is not -1, the UNION adds that date's notes whose engine,
			// keyword and domain are all -1. For date 500, keyword 3 and the others -1 this gives
			// ... WHERE Date=500 AND KeyID=3 UNION ... WHERE Date=500 AND SeID = -1 AND KeyID = -1
			// AND DomainID = -1;
			sb.append(" UNION ");
			sb.append("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes WHERE Date=");
			sb.append(pDate);
			sb.append(" AND SeID = -1");
			sb.append(" AND KeyID = -1");
			sb.append(" AND DomainID = -1");
		}

		sb.append(";");

		return sb.toString();
	}

	public static String selectNotesForDomains(Collection pDomains)
	{
		if (pDomains == null || pDomains.size() == 0)
			return "";
		
		// Returns an empty string for no domains. Each element must be a DomainPage; the id
		// written is that of its domain, followed by a comma that the final -2 entry closes.
		StringBuffer sb = new StringBuffer("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes WHERE DomainID IN (");
		for (Iterator iter = pDomains.iterator(); iter.hasNext();)
		{
			DomainPage dp = (DomainPage)iter.next();
			sb.append(dp.GetDomain().GetId());
			sb.append(",");
		}
		
		sb.append(-2);//add the universal note
		sb.append(")");
		
		return sb.toString();
	}

	public static String selectNotesForKeyAndSe(int pKeyId, int pSeId)
	{
		StringBuilder sb = new StringBuilder();
		// Matches notes whose keyword is the given id or -2 and whose engine is the given id or
		// -2.
		sb.append("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes WHERE "
				+ "(KeyID="+pKeyId+" OR KeyID="+-2+") AND (SEID="+pSeId+ " OR SEID="+-2+");");
		return sb.toString();
	}

	public static String selectNotesForSeAndDomains(int pSeId, ArrayList pDomains)
	{
		// The engine clause matches the given id or -2; the domain clause always ends with
		// DomainID=-2, with a DomainID IN list placed before it when domains are given.
		StringBuffer sb = new StringBuffer("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority FROM Notes WHERE (SEID=");
		sb.append(Integer.toString(pSeId));
		sb.append(" OR SEID="); sb.append(-2);
		sb.append(") ");

		//add domain pages
		sb.append(" AND (");
		
		if (pDomains != null && pDomains.size()>0)
		{
			// DomainValue elements are written as GetId(); any other element is written through
			// toString().
			sb.append("DomainID IN (");
			for (Iterator iter = pDomains.iterator(); iter.hasNext();)
			{
				Object dp = iter.next();
				if(dp == null)
					continue;
				
				if (dp instanceof DomainValue)
					sb.append(Integer.toString(((DomainValue)dp).GetId()));
				else
					sb.append(dp.toString());
			
				if (iter.hasNext())
					sb.append(",");
			}
			sb.append(") OR ");
		}
		sb.append(" DomainID="); sb.append(-2); sb.append(")");
		
		return sb.toString();
	}

	public static String selectNotesForKeyAndDomains(int pKeyId, ArrayList pDomainIds)
	{
		// Same shape as selectNotesForSeAndDomains with the keyword taking the engine's place:
		// KeyID is the given id or -2, and DomainID is in the list or -2.
		StringBuffer sb = new StringBuffer("SELECT Id, Date, SEID, KeyID, DomainID, Message, Priority FROM Notes WHERE (KeyID=");
		sb.append(Integer.toString(pKeyId));
		sb.append(" OR KeyID="); sb.append(-2);
		sb.append(") AND (");
		
		// Without ids, the clause reads "( DomainID=-2)".
		if (pDomainIds != null && pDomainIds.size()>0)
		{
			sb.append(" DomainID IN (");
			for (Iterator iter = pDomainIds.iterator(); iter.hasNext();)
			{
				Object dp = iter.next();

				if (dp instanceof DomainValue)
					sb.append(Integer.toString(((DomainValue)dp).GetId()));
				else
					sb.append(dp.toString());

				if (iter.hasNext())
					sb.append(",");
			}
			sb.append(") OR");
		}
		sb.append(" DomainID="); sb.append(-2);
		sb.append(")");
		
		return sb.toString();
	}

	public static String selectNotesForSeAndKeys(Vector pKeywordIds, Integer pSearchEngineId)
	{
		StringBuilder sb = new StringBuilder("SELECT Id, Date, SeID, KeyID, DomainID, Message, Priority ");
		// The keyword clause keeps notes with KeyID -2 even when the id list is empty, because the
		// empty IN list then matches nothing and only the -2 branch applies.
		sb.append("FROM Notes WHERE (SeID="+pSearchEngineId+" OR SeID="+(-2)+") AND (KeyID="+(-2)+" OR KeyID IN (");
		
		if (pKeywordIds != null && pKeywordIds.size() >0)
		{
			// All ids but the last are written with a trailing comma, and the last is written
			// after the loop, so the list never ends in a comma.
			for (int i = 0; i < pKeywordIds.size()-1; i++) 
			{
				Object id = pKeywordIds.get(i);
				sb.append(id);
				sb.append(", ");
			}
			sb.append(pKeywordIds.get(pKeywordIds.size()-1));
		}
		sb.append("));");
		return sb.toString(); 
	}

	public static String insertNote(Note pNote)
	{
		// getQuery() and getDomain() must both be non-null, since their ids are read directly;
		// Priority receives getType() and the message is escaped and quoted.
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT OR ROLLBACK INTO Notes");
		sb.append("(Date, KeyID, SEID, DomainID, Message, Priority) VALUES (");
		sb.append(pNote.getDate());
		sb.append(", ");
		sb.append(pNote.getQuery().GetID());
		sb.append(", ");
		sb.append(pNote.getSearchEngineId());
		sb.append(", ");
		sb.append(pNote.getDomain().GetId());
		sb.append(", '" + SqlEscaper.escapeSql(pNote.getMessage()) + "', ");
		sb.append(pNote.getType());
		sb.append(");");
		return sb.toString();
	}

	public static String insertNoteBasic(Note pNote)
	{
		// Writes only date, message and priority; the engine, keyword and domain columns take the
		// table defaults.
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT OR ROLLBACK INTO Notes");
		sb.append("(Date, Message, Priority) VALUES (");
		sb.append(pNote.getDate());
		sb.append(", '" + SqlEscaper.escapeSql(pNote.getMessage()) + "', ");
		sb.append(pNote.getType());
		sb.append(");");
		return sb.toString();
	}

	public static String updateNoteField(String pField, int pCurrentId, int pReplacementId)
	{
		// pField is spliced in unescaped as a column name, so it must be a Notes column such as
		// KeyID, SEID or DomainID; every note holding pCurrentId in that column gets
		// pReplacementId.
		return "UPDATE OR ROLLBACK Notes " + 
			"SET " + pField + "=" + pReplacementId + 
			" WHERE " + pField + "=" + pCurrentId + ";";
	}

	public static String updateNote(Note pNote)
	{
		// A null note yields an empty string. Otherwise message, priority, date and all three ids
		// are rewritten for the note with getId(), so getQuery() and getDomain() must not be null.
		if (pNote == null)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE OR ROLLBACK Notes SET ");
		sb.append("Message='" + SqlEscaper.escapeSql(pNote.getMessage()) + "', ");
		sb.append("Priority=");
		sb.append(pNote.getType());
		sb.append(", ");
		sb.append("Date=");
		sb.append(pNote.getDate());
		sb.append(", ");
		sb.append("KeyID=");
		sb.append(pNote.getQuery().GetID());
		sb.append(", ");
		sb.append("SEID=");
		sb.append(pNote.getSearchEngineId());
		sb.append(", ");
		sb.append("DomainID=");
		sb.append(pNote.getDomain().GetId());
		sb.append(" WHERE Id=");
		sb.append(pNote.getId());
		sb.append(";");
		return sb.toString();
	}

	public static String updateNoteBasic(Note pNote)
	{
		// A null note yields an empty string; only message, priority and date are rewritten,
		// leaving the engine, keyword and domain ids untouched.
		if (pNote == null)
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE OR ROLLBACK Notes SET ");
		sb.append("Message='" + SqlEscaper.escapeSql(pNote.getMessage()) + "', ");
		sb.append("Priority=");
		sb.append(pNote.getType());
		sb.append(", ");
		sb.append("Date=");
		sb.append(pNote.getDate());
		sb.append(" WHERE Id=");
		sb.append(pNote.getId());
		sb.append(";");
		return sb.toString();
	}

	public static String deleteAllNotes()
	{
		return "DELETE FROM Notes;";
	}

	public static String deleteNote(Note pNote)
	{
		if (pNote == null)
			return "";
		// A null note yields an empty string instead of a statement.
		return "DELETE FROM Notes WHERE Id=" + pNote.getId() + ";";
	}

	/* submitter */
	public static String selectSubmitters()
	{
		// Returns engine id, comment and date for every row, in the column order replaceSubmitter
		// writes them.
		return "SELECT seid, comment, date FROM Submitter"; 
	}

	/* report template operations */
	public static String selectReportTemplateSeIds(int pReportTemplateId)
	{
		return "SELECT SeID FROM ReportTemplatesSETable WHERE ReportTemplateId=" + pReportTemplateId + ";";
	}

	public static String selectReportTemplateKeyIds(int pReportTemplateId)
	{
		return "SELECT KeyID FROM ReportTemplatesKeyTable WHERE ReportTemplateId=" + pReportTemplateId + ";";
	}

	public static String selectReportTemplateUrlIds(int pReportTemplateId)
	{
		return "SELECT PageId FROM ReportTemplatesURLTable WHERE ReportTemplateId=" + pReportTemplateId + ";";
	}

	public static String deleteReportTemplateSeIds(int pReportTemplateId)
	{
		return "DELETE FROM ReportTemplatesSETable WHERE ReportTemplateId=" + pReportTemplateId + ";";
	}

	public static String insertReportTemplateSe(int pReportTemplateId, int pSeId)
	{
		// No column list is given, so the values follow the table's own column order: template id
		// first, engine id second.
		return "INSERT OR ROLLBACK INTO ReportTemplatesSETable VALUES (" + pReportTemplateId + "," + pSeId + ");";
	}

	public static String deleteReportTemplateKeys(int pReportTemplateId)
	{
		return "DELETE FROM ReportTemplatesKeyTable WHERE ReportTemplateId=" + pReportTemplateId + ";";
	}

	public static String insertReportTemplateKey(int pReportTemplateId, int pKeyId)
	{
		// Keyword link row, again relying on the table's column order.
		return "INSERT OR ROLLBACK INTO ReportTemplatesKeyTable VALUES (" + pReportTemplateId + "," + pKeyId + ");";
	}

	public static String deleteReportTemplateUrls(int pReportTemplateId)
	{
		return "DELETE FROM ReportTemplatesURLTable WHERE ReportTemplateId=" + pReportTemplateId + ";";
	}

	public static String insertReportTemplateUrl(int pReportTemplateId, int pUrlId)
	{
		// URL link row; selectReportTemplateUrlIds reads the second value back as PageId.
		return "INSERT OR ROLLBACK INTO ReportTemplatesURLTable VALUES (" + pReportTemplateId + "," + pUrlId + ");";
	}

	public static String selectDomains()
	{
		// Eighteen columns in fixed order, read by position; updateDomain writes the same rank
		// fields back.
		return "SELECT ID, Domain, Color, StopIfFound, IndexOrder, AlexaRank, " +
			"PageRank, PrevPageRank, PrevPageRankDate, AlexaPrevPageRank, AlexaPrevPageRankDate, ForAliasShowDomain, " +
			"PageRankUpdated, AlexaRankUpdated, MozRank, PrevMozRank, PrevMozRankDate, MozRankUpdated FROM Domains;";
	}

	public static String resetDomainRankUpdated(boolean pGoogle, boolean pAlexa, boolean pMoz)
	{
		// Each chosen flag is reset on every domain row. A comma is written only when a later flag
		// is also chosen, so google false with alexa and moz true gives SET
		// AlexaRankUpdated=0,MozRankUpdated=0;
		StringBuffer sb = new StringBuffer("UPDATE OR ROLLBACK Domains SET ");
				
		if (pGoogle)
		{
			sb.append("PageRankUpdated=0");
			if (pAlexa || pMoz)
				sb.append(",");
		}
		
		if (pAlexa)
		{
			sb.append("AlexaRankUpdated=0");
			if (pMoz)
				sb.append(",");
		}
		
		if (pMoz)
		{
			sb.append("MozRankUpdated=0");
		}
				
		sb.append(";");
		
		return sb.toString();
	}
	
	public static String insertDomain(DomainValue pDomain)
	{
		// Only the domain text, colour and index come from the object; StopIfFound and
		// ForAliasShowDomain are stored as 0 and the three ranks start at -2.
		StringBuffer sb = new StringBuffer("INSERT OR ROLLBACK INTO Domains(Domain, Color, StopIfFound, " +
				"IndexOrder, PageRank, AlexaRank, MozRank, ForAliasShowDomain) VALUES ('");
		
		sb.append(SqlEscaper.escapeSql(pDomain.GetDomain()));
		sb.append("',");
		sb.append(pDomain.GetRGBColor());
		sb.append(",");
		sb.append("0");
		sb.append(",");
		sb.append(pDomain.GetIndex());
		sb.append(",");
		sb.append(-2);
		sb.append(",");
		sb.append(-2);
		sb.append(",");
		sb.append(-2);
		sb.append(",");
		sb.append("0");
		sb.append(");");

		return sb.toString();
	}
	
	public static String deleteDomain(DomainValue pDomain)
	{
		return "DELETE FROM Domains WHERE ID=" + pDomain.GetId() + ";";
	}

	public static String updateDomain(DomainValue pDomain)
	{
		if (pDomain == null)
			return "";

		
		// A null domain yields an empty string. Every rank and flag column is rewritten from the
		// object, StopIfFound is always set to 0, and the booleans become 1 or 0.
		StringBuffer sb = new StringBuffer("UPDATE OR ROLLBACK Domains SET Domain=");
		sb.append("'"); sb.append(SqlEscaper.escapeSql(pDomain.GetDomain())); sb.append("',");
		sb.append("Color="); sb.append(pDomain.GetRGBColor()); sb.append(",");
		sb.append("StopIfFound=0,");
		sb.append("IndexOrder="); sb.append(pDomain.GetIndex()); sb.append(",");
		sb.append("AlexaRank="); sb.append(pDomain.GetAlexaRank()); sb.append(",");
		sb.append("PageRank="); sb.append(pDomain.GetGoogleRank()); sb.append(",");
		sb.append("PrevPageRank="); sb.append(pDomain.GetGooglePrevRank()); sb.append(",");
		sb.append("PrevPageRankDate="); sb.append(pDomain.GetGoogleRankPrevDate()); sb.append(",");
		sb.append("AlexaPrevPageRank="); sb.append(pDomain.GetAlexaPrevRank()); sb.append(",");
		sb.append("AlexaPrevPageRankDate="); sb.append(pDomain.GetAlexaRankPrevDate()); sb.append(",");
		sb.append("ForAliasShowDomain="); sb.append(pDomain.GetForAliasShowDomain() ? "1" : "0"); sb.append(",");
		sb.append("PageRankUpdated="); sb.append(pDomain.GetPageRankUpdated() ? "1" : "0"); sb.append(",");
		sb.append("AlexaRankUpdated="); sb.append(pDomain.GetAlexaRankUpdated() ? "1" : "0"); sb.append(",");
		sb.append("MozRank="); sb.append(pDomain.GetMozRank());	sb.append(",");
		sb.append("PrevMozRank="); sb.append(pDomain.GetMozPrevRank()); sb.append(",");
		sb.append("PrevMozRankDate="); sb.append(pDomain.GetMozRankPrevDate()); sb.append(",");
		sb.append("MozRankUpdated="); sb.append(pDomain.GetMozRankUpdated() ? "1" : "0"); sb.append(" ");
		sb.append("WHERE ID="); sb.append(pDomain.GetId());
		sb.append(";");
		return sb.toString();
	}

	public static String selectAliases()
	{
		// Each row pairs a domain name with one alias, sorted by domain and then alias; domains
		// without aliases do not appear.
		return "SELECT Dom.Domain, Ali.DomainAlias " +
			"FROM Aliases Ali, Domains Dom " +
			"WHERE Ali.DomainID=Dom.id " + 
			"order by Dom.Domain, Ali.DomainAlias;";
	}

	public static String insertAlias(int pDomainId, String pAliasDomain)
	{
		// A null alias or a domain id of -1 yields an empty string instead of a statement.
		if (pAliasDomain == null || pDomainId == -1)
			return "";
		
		return "INSERT OR ROLLBACK INTO Aliases(DomainID, DomainAlias) VALUES (" +
			pDomainId + ",'" + SqlEscaper.escapeSql(pAliasDomain) + "');";
	}
	
	public static String deleteAlias(int pDomainId, String pAliasDomain)
	{
		if (pAliasDomain == null || pDomainId == -1)
			return "";
		
		// Deletes only the alias whose escaped text matches exactly for the given domain; the same
		// guards as insertAlias apply.
		return "DELETE FROM Aliases WHERE DomainID=" + 
			pDomainId + " AND DomainAlias='" + SqlEscaper.escapeSql(pAliasDomain) + "'";
	}

	public static String selectPages()
	{
		return "SELECT ID, Page, DomainID, StopIfFound, PageRank, PrevPageRank, PrevPageRankDate, PageRankUpdated, " +
			"MozRank, PrevMozRank, PrevMozRankDate, MozRankUpdated FROM Pages;";
	}

	public static String insertPage(DomainPage pPage)
	{
		if (pPage == null)
			return "";

		// A null page yields an empty string; new pages start with PageRank and MozRank at -2,
		// like new URLs, and StopIfFound is stored as 1 or 0.
		StringBuffer sb = new StringBuffer("INSERT OR ROLLBACK INTO Pages(Page, DomainID, " + 
				"StopIfFound, PageRank, MozRank ) ");
		sb.append("VALUES ('");
		sb.append(SqlEscaper.escapeSql(pPage.GetPage()));
		sb.append("',");
		sb.append(pPage.GetDomainId());
		sb.append(",");
		sb.append(pPage.GetStopIfFound() ? "1" : "0");
		sb.append(",");
		sb.append(-2);
		sb.append(",");
		sb.append(-2);
		sb.append(");");
		
		return sb.toString();
	}
	
	public static String deletePage(int pPageId)
	{
		return "DELETE FROM Pages WHERE ID=" + pPageId + ";";
	}

	public static String resetPagePageRankUpdated()
	{
		return "UPDATE OR ROLLBACK Pages SET PageRankUpdated=0;";
	}

	public static String resetPageMozRankUpdated()
	{
		return "UPDATE OR ROLLBACK Pages SET MozRankUpdated=0;";
	}

	public static String updatePage(DomainPage pPage)
	{
		if (pPage == null)
			return "";
		
		// A null page yields an empty string. The page text, stop flag and all rank fields are
		// rewritten for the page with GetId(), while DomainID is left unchanged.
		StringBuffer sb = new StringBuffer("UPDATE OR ROLLBACK Pages SET Page='");
		sb.append(SqlEscaper.escapeSql(pPage.GetPage())); 
		sb.append("', StopIfFound=");
		sb.append(pPage.GetStopIfFound() ? "1" : "0");
		sb.append(",");
		sb.append("PageRank=");
		sb.append(pPage.GetGoogleRank());
		sb.append(",");
		sb.append("PrevPageRank=");
		sb.append(pPage.GetGooglePrevRank());
		sb.append(",");
		sb.append("PrevPageRankDate=");
		sb.append(pPage.GetGoogleRankPrevDate());
		sb.append(",");
		sb.append("PageRankUpdated=");
		sb.append(pPage.GetGoogleRankUpdated() ? "1" : "0");
		sb.append(",");
		sb.append("MozRank=");
		sb.append(pPage.GetMozRank());
		sb.append(",");
		sb.append("PrevMozRank=");
		sb.append(pPage.GetMozPrevRank());
		sb.append(",");
		sb.append("PrevMozRankDate=");
		sb.append(pPage.GetMozRankPrevDate());
		sb.append(",");
		sb.append("MozRankUpdated=");
		sb.append(pPage.GetMozRankUpdated() ? "1" : "0");
		sb.append(" WHERE ID=" + pPage.GetId());
		
		return sb.toString();
	}
	
	/* delete all records */
	public static String deleteAllTopSites()
	{
		// Unfiltered deletes follow, each emptying one whole table.
		return "DELETE FROM TopSites;";
	}
	

	public static String deleteAllDays()
	{
		return "DELETE FROM AllDays;";
	}

	public static String deleteAllUpdateToday()
	{
		return "DELETE FROM UpdateToday;";
	}

	public static String deleteAllUrls()
	{
		return "DELETE FROM URLs;";
	}

	public static String deleteAllBestPositions()
	{
		return "DELETE FROM BestPosition;";
	}

	public static String deleteAllCompetition()
	{
		return "DELETE FROM Competition;";
	}
	
	public static String deleteAllMatchedUrls()
	{
		return "DELETE FROM MatchedURLs;";
	}

	public static String deleteAllSeKeywordUrls()
	{
		return "DELETE FROM SeKeywordURL;";
	}

	public static String deleteAllTopSitesSeKeywordUrls()
	{
		return "DELETE FROM TopSitesSeKeywordURL;";
	}

	public static String deleteAllTopSitesUrls()
	{
		return "DELETE FROM TopSitesURLs;";
	}

	public static String deleteAllDates()
	{
		return "DELETE FROM Dates;";
	}

	public static String resetURLTitles()
	{
		// The three reset builders clear titles, descriptions and the URL-to-title links, each in
		// its own statement.
		return "DELETE FROM URLTitles;";
	}

	public static String resetURLDescriptions()
	{
		return "DELETE FROM URLDescription;";
	}

	public static String resetTitleDescriptions()
	{
		return "DELETE FROM URLTitleDescription;";
	}

	/**
	 * The title stored with the latest title/description row of the URL.
	 */
	public static String selectTitleByURLId(int pUrlId)
	{
		// Orders the URL's title rows newest first and keeps one; a URL without rows returns
		// nothing.
		return "SELECT t.URLTitle FROM URLTitles t, URLTitleDescription d WHERE d.URLID=" + pUrlId +
			" AND t.ID=d.URLTitleID ORDER BY d.Date DESC LIMIT 1;";
	}

	public static String deleteDatesBetween(int pFromDate, int pToDate)
	{
		StringBuffer sb = new StringBuffer();
		// Inclusive on both ends, like deleteAllDaysBetween.
		sb.append("DELETE FROM Dates WHERE Date <= ");
		sb.append(pToDate);
		sb.append(" AND ");
		sb.append("Date >= ");
		sb.append(pFromDate);
		sb.append(" ;");
		
		return sb.toString();
	}
	
	public static String replaceSubmitter(String pSeId, int pDate, String pComment)
	{
		// No column list is given, so values follow the table order of engine id, comment, date.
		// pSeId is inserted unquoted and must therefore hold a number, while the date is written
		// as quoted text.
		return 	"insert or replace into submitter values (" +
			pSeId + ",'" +
			SqlEscaper.escapeSql(pComment) + "','" +
			pDate + "');";
	}

	public static String selectGlobalPreferences()
	{
		return "select * from GlobalPreferences;";
	}

	public static String deleteRankDataBetween(int pFromDate, int pToDate)
	{
		StringBuffer sb = new StringBuffer();
		
		// Inclusive range delete; the range builders that follow clear TopSitesInTime and both
		// visibility tables the same way.
		sb.append("DELETE FROM RankData WHERE Date >= ");
		sb.append(pFromDate);
		sb.append(" AND Date <=");
		sb.append(pToDate);
		sb.append(";");
		
		return sb.toString();
	}
	
	public static String deleteTopSitesInTimeBetween(int pFromDate, int pToDate)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("DELETE FROM TopSitesInTime WHERE Date >= ");
		sb.append(pFromDate);
		sb.append(" AND Date <= ");
		sb.append(pToDate);
		sb.append(";");
		
		return sb.toString();
	}

	public static String deleteVisibilityInTimeBetween(int pFromDate, int pToDate)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("DELETE FROM VisibilityInTime WHERE Date >= ");
		sb.append(pFromDate);
		sb.append(" AND Date <= ");
		sb.append(pToDate);
		sb.append(";");
		
		return sb.toString();
	}
	
	public static String deleteVisibilityInTimeForSeBetween(int pFromDate, int pToDate)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("DELETE FROM VisibilityInTimeForSE WHERE Date >= ");
		sb.append(pFromDate);
		sb.append(" AND Date <= ");
		sb.append(pToDate);
		sb.append(";");
		
		return sb.toString();
	}

	public static String deleteAllRankData()
	{
		return "DELETE FROM RankData;";
	}
	
	public static String deleteAllTopSitesInTime()
	{
		return "DELETE FROM TopSitesInTime;";
	}

	public static String deleteAllVisibilityInTime()
	{
		return "DELETE FROM VisibilityInTime;";
	}

	public static String deleteAllVisibilityInTimeForSe()
	{
		return "DELETE FROM VisibilityInTimeForSE;";
	}

	private static void appendIdList(StringBuffer pSb, Collection pData)
	{
		// Null buffer or data leaves the buffer unchanged.
		if (pSb == null || pData == null)
			return;

		String e = null;
		for (Iterator i=pData.iterator() ; i.hasNext() ; )
		{
			// Null elements are skipped and write nothing.
			Object o = i.next();
			if (o == null)
				continue;
			
			String s_id = null;
			// DomainPage elements give their page id, Query elements their query id, and anything
			// else its toString() value.
			if (o instanceof DomainPage)
				s_id = Integer.toString(((DomainPage) o).GetId());
			else if (o instanceof Query)
				s_id = Integer.toString(((Query) o).GetID());
			else
				s_id = o.toString();

			pSb.append(s_id);
			if (i.hasNext())
				pSb.append(",");
		}
	}

	public static String selectGenerateAfterUpdateTemplates()
	{
		// Returns the ids of report templates listed in GenerateAfterUpdate.
		return "select ReportTemplateId from GenerateAfterUpdate;";
	}

	/* local settings */
	public static String selectLocalSettings()
	{
		// Five text columns in the order insertLocalSettings writes them.
		return "select Name, Longitude, Latitude, SLongitude, SLatitude from LocalSettings;";
	}

	public static String deleteLocalSettings()
	{
		return "delete from LocalSettings;";
	}

	public static String insertLocalSettings(LocalObject pLocal)
	{
		// All five values are escaped and quoted text; SLongitude and SLatitude receive the
		// longitude and latitude spans.
		return "insert into LocalSettings (Name, Longitude, Latitude, SLongitude, SLatitude) values('" +
			SqlEscaper.escapeSql(pLocal.GetName()) + "','" +
			SqlEscaper.escapeSql(pLocal.GetLongitude()) + "','" +
			SqlEscaper.escapeSql(pLocal.GetLatitude()) + "','" +
			SqlEscaper.escapeSql(pLocal.GetLongitudeSpan()) + "','" +
			SqlEscaper.escapeSql(pLocal.GetLatitudeSpan()) + "');";
	}

	/* adwords settings */
	public static String selectAdwordsSettings()
	{
		// Reads the seven columns insertAdwordsSetting writes; the basic form below leaves out
		// Language.
		return "select Host, Country, CountryCode, Region, RegionCode, City, Language from AdwordsSettings;";
	}

	public static String selectAdwordsSettingsBasic()
	{
		return "select Host, Country, CountryCode, Region, RegionCode, City from AdwordsSettings;";
	}

	public static String deleteAdwordsSettings()
	{
		return "delete from AdwordsSettings;";
	}

	public static String insertAdwordsSetting(AdwordsPreviewLocation pSettings)
	{
		// The columns hold the location's fields in the order loadAdwordsSettings reads them back
		// into the AdwordsPreviewLocation constructor. Null values become empty strings.
		return "insert into AdwordsSettings (Host, Country, CountryCode, Region, RegionCode, City, Language) values('" +
			SqlEscaper.escapeSql(pSettings.getLanguageName() == null ? "" : pSettings.getLanguageName()) + "','" +
			SqlEscaper.escapeSql(pSettings.getFallbackCountryName() == null ? "" : pSettings.getFallbackCountryName()) + "','" +
			SqlEscaper.escapeSql(pSettings.getCountryCode() == null ? "" : pSettings.getCountryCode()) + "','" +
			SqlEscaper.escapeSql(pSettings.getFallbackRegionName() == null ? "" : pSettings.getFallbackRegionName()) + "','" +
			SqlEscaper.escapeSql(pSettings.getRegionCode() == null ? "" : pSettings.getRegionCode()) + "','" +
			SqlEscaper.escapeSql(pSettings.getFallbackLanguageName() == null ? "" : pSettings.getFallbackLanguageName()) + "','" +
			SqlEscaper.escapeSql(pSettings.getLanguageCode() == null ? "" : pSettings.getLanguageCode()) + "');";
	}

	public static String selectDatesSeKeys(int pDate, Collection pSeIds, Collection pKeyIds)
	{
		// The date filter is always present. Engine ids are written as they print, and keyword
		// elements may be Query objects, written as GetID().
		StringBuffer sb = new StringBuffer("SELECT SEID, KeyID from Dates where Date=").append(pDate);

		//se ids
		if (pSeIds != null && pSeIds.size() > 0)
		{
			sb.append(" AND SEID IN (");
			for (Iterator i = pSeIds.iterator(); i.hasNext();)
			{
				sb.append(i.next());
				if (i.hasNext())
					sb.append(",");
			}
			sb.append(") ");
		}

		//key ids
		if (pKeyIds != null && pKeyIds.size() > 0)
		{
			sb.append(" AND KeyID IN (");
			for (Iterator i = pKeyIds.iterator(); i.hasNext();)
			{
				Object k = i.next();
				if (k instanceof Query)
					sb.append(((Query) k).GetID());
				else
					sb.append(k);

				if (i.hasNext())
					sb.append(",");
			}
			sb.append(") ");
		}

		sb.append(";");

		return sb.toString();
	}

	/* multiple select date templates */
	public static String insertDateCriteriaTemplate(DateCriteriaTemplate pTemplate)
	{
		// Name is escaped and quoted; the four numeric fields are spliced in and the ID is left to
		// the database.
		return "INSERT INTO MultipleSelectDateTemplates (Name, Criterium, Type, Value, Operation) VALUES('" +
			SqlEscaper.escapeSql(pTemplate.getName()) + "', " + pTemplate.getCriterium() + "," +
			pTemplate.getType() + "," + pTemplate.getValue() + "," + pTemplate.getOperation() + ");";
	}

	public static String updateDateCriteriaTemplate(DateCriteriaTemplate pTemplate)
	{
		// Rewrites all five fields of the template with getId().
		return "UPDATE MultipleSelectDateTemplates SET Name='" + SqlEscaper.escapeSql(pTemplate.getName()) +
			"', Criterium=" + pTemplate.getCriterium() +
			", Type=" + pTemplate.getType() +
			", Value=" + pTemplate.getValue() +
			", Operation=" + pTemplate.getOperation() +
			" WHERE ID=" + pTemplate.getId() + ";";
	}

	/**
	 * A relative date range is stored in the same row layout, read back by
	 * AwebrankApplication.readSimpleMultipleDates: Criterium = from-last flag, Type = unit,
	 * Value = count, Operation = selection rule.
	 */
	public static String insertDateCriteriaTemplate(DateRange2 pRange)
	{
		// Builds a DateCriteriaTemplate from the range's fields and delegates, so both overloads
		// emit the same statement format.
		return insertDateCriteriaTemplate(new DateCriteriaTemplate(pRange.getKey(), pRange.getLabel(),
			pRange.getFromLast(), pRange.getUnit(), pRange.getCount(), pRange.getSelection()));
	}

	public static String updateDateCriteriaTemplate(DateRange2 pRange)
	{
		return updateDateCriteriaTemplate(new DateCriteriaTemplate(pRange.getKey(), pRange.getLabel(),
			pRange.getFromLast(), pRange.getUnit(), pRange.getCount(), pRange.getSelection()));
	}

	public static String deleteDateCriteriaTemplate(DateCriteriaTemplate pTemplate)
	{
		return "DELETE FROM MultipleSelectDateTemplates WHERE ID=" + pTemplate.getId() + ";";
	}

	public static String insertDateTemplate(DateSelection pTemplate)
	{
		// A date list template stores only its name in MultipleSelectDateTemplates; its days go to
		// MultipleSelectDateTemplateDays keyed by getKey().
		return "INSERT INTO MultipleSelectDateTemplates (Name) VALUES ('" + SqlEscaper.escapeSql(pTemplate.getLabel()) + "');";
	}

	public static String updateDateTemplate(DateSelection pTemplate)
	{
		return "UPDATE MultipleSelectDateTemplates SET Name='" + SqlEscaper.escapeSql(pTemplate.getLabel()) +
			"' WHERE ID=" + pTemplate.getKey() + ";";
	}

	public static String insertDateTemplateDay(DateSelection pTemplate, int pDay)
	{
		// One row per day of a date list template; deleteDateTemplateDays removes them all so the
		// list can be written again.
		return "INSERT INTO MultipleSelectDateTemplateDays (TemplateID,Day) VALUES (" + pTemplate.getKey() + "," + pDay + ");";
	}

	public static String deleteDateTemplateDays(DateSelection pTemplate)
	{
		return "DELETE FROM MultipleSelectDateTemplateDays WHERE TemplateID=" + pTemplate.getKey() + ";";
	}

	public static String deleteDateTemplate(DateSelection pTemplate)
	{
		return "DELETE FROM MultipleSelectDateTemplates WHERE ID=" + pTemplate.getKey() + ";";
	}

	public static String selectDateCriteriaTemplates()
	{
		// Criteria templates and date list templates share MultipleSelectDateTemplates; this query
		// returns the criteria columns for every row.
		return "SELECT ID, Name, Criterium, Type, Value, Operation FROM MultipleSelectDateTemplates;";
	}

	public static String selectDateCriteriaTemplate(int pTemplateId)
	{
		return "SELECT ID, Name, Criterium, Type, Value, Operation FROM MultipleSelectDateTemplates WHERE ID=" + pTemplateId + ";";
	}

	public static String selectDateTemplates()
	{
		// Returns only ID and Name; the days come from selectDateTemplateDays.
		return "SELECT ID, Name FROM MultipleSelectDateTemplates;";
	}

	public static String selectDateTemplateDays()
	{
		return "SELECT TemplateID, Day FROM MultipleSelectDateTemplateDays;";
	}

	public static String selectDateListTemplate(int pTemplateId)
	{
		return "SELECT ID, Name FROM MultipleSelectDateTemplates WHERE ID=" + pTemplateId + ";";
	}

	public static String selectDateListTemplateDays(int pTemplateId)
	{
		return "SELECT TemplateID, Day FROM MultipleSelectDateTemplateDays WHERE TemplateID=" + pTemplateId + ";";
	}

	/* search engine lists */
	public static String insertSeList(String pName)
	{
		return "INSERT INTO SELists (Name) VALUES ('" + SqlEscaper.escapeSql(pName) + "');";
	}

	public static String updateSeList(IdFilterRule pList)
	{
		// Rewrites name and active flag (1 or 0) of the list with getId().
		return "UPDATE SELists SET Name='" + SqlEscaper.escapeSql(pList.getName()) +
			"', Active=" + (pList.isEnabled() ? 1 : 0) + " WHERE ID=" + pList.getId() + ";";
	}

	public static String deleteSeList(int pListId)
	{
		return "DELETE FROM SELists WHERE ID=" + pListId + ";";
	}

	public static String selectSeLists()
	{
		return "SELECT ID, Name, Active FROM SELists;";
	}

	public static String selectSeListItems()
	{
		return "SELECT SEListID, SEID, Active FROM SEListItems;";
	}

	public static String deleteSeListItems(int pListId)
	{
		return "DELETE FROM SEListItems WHERE SEListID=" + pListId + ";";
	}

	public static String[] insertSeListItems(IdFilterRule pList)
	{
		// One INSERT is built per included engine id, so the array length equals the included
		// set's size and an empty set gives an empty array; order follows getKeys().
		IntHashSet ids = pList.getIncluded();
		String[] statements = new String[ids.size()];
		int index = 0;
		for (int seId : ids.getKeys())
		{
			//an item is active unless it is in the list's inactive set
			int active = !pList.getExcluded().contains(seId) ? 1 : 0;
			// Each statement ends with a newline so the array's entries can be run one by one or
			// joined into a single script.
			statements[index++] = "INSERT INTO SEListItems (SEListID, SEID, Active) VALUES(" + pList.getId() + "," +
				seId + "," + active + ");\n";
		}
		return statements;
	}

	public static String insertSearchEngineList(int pId, boolean pActive)
	{
		// Active is written as 1 or 0.
		return "INSERT INTO SearchEngineLists (ID, Active) VALUES (" + pId + "," + (pActive ? 1 : 0) + ");";
	}

	public static String deleteAllSearchEngineLists()
	{
		return "DELETE FROM SearchEngineLists;";
	}

	public static String selectSearchEngineLists()
	{
		return "SELECT ID, Active FROM SearchEngineLists;";
	}

	/* url titles and descriptions */
	public static String selectUrlTitleId(String pTitle)
	{
		// Looks up a title by its String.hashCode() and then by exact escaped text, matching the
		// hash insertUrlTitle stores.
		return "SELECT ID FROM URLTitles WHERE Hash=" + pTitle.hashCode() + " AND URLTitle='" + SqlEscaper.escapeSql(pTitle) + "';";
	}

	public static String selectUrlTitle(int pTitleId)
	{
		return "SELECT URLTitle FROM URLTitles WHERE ID=" + pTitleId + ";";
	}

	public static String insertUrlTitle(String pTitle)
	{
		// Stores the hash of the unescaped title next to the escaped title text.
		return "INSERT INTO URLTitles (Hash, URLTitle) VALUES (" + pTitle.hashCode() + ",'" + SqlEscaper.escapeSql(pTitle) + "');";
	}

	public static String selectUrlDescriptionId(String pDescription)
	{
		return "SELECT ID FROM URLDescription WHERE Hash=" + pDescription.hashCode() + " AND URLDescription='" +
			SqlEscaper.escapeSql(pDescription) + "';";
	}

	public static String selectUrlDescription(int pDescriptionId)
	{
		return "SELECT URLDescription FROM URLDescription WHERE ID=" + pDescriptionId + ";";
	}

	public static String insertUrlDescription(String pDescription)
	{
		return "INSERT INTO URLDescription (Hash, URLDescription) VALUES (" + pDescription.hashCode() + ",'" +
			SqlEscaper.escapeSql(pDescription) + "');";
	}

	public static String insertUrlTitleDescription(int pUrlId, int pTitleId, int pDescriptionId, int pDate)
	{
		// Values follow the column order URL, date, title, description, while the parameters
		// arrive as URL, title, description, date.
		return "INSERT INTO URLTitleDescription (URLID, Date, URLTitleID, URLDescriptionID) VALUES (" +
			pUrlId + "," + pDate + "," + pTitleId + "," + pDescriptionId + ");";
	}

	public static String countUrlTitleDescription(int pUrlId, int pDate)
	{
		// Returns a single count of rows for the URL and date; together with
		// updateUrlTitleDescription this lets a caller update an existing row instead of inserting
		// another.
		return "SELECT COUNT(URLID) FROM URLTitleDescription WHERE URLID=" + pUrlId + " AND DATE=" + pDate + ";";
	}

	public static String selectLatestUrlTitleDescription(int pUrlId)
	{
		// max(date) is taken over the whole table, not per URL, so a URL without a row on that
		// latest date returns nothing.
		return "SELECT URLTitleID, URLDescriptionID, Date FROM urltitledescription WHERE URLID=" + pUrlId +
			" AND date in (select max(date) from urltitledescription);";
	}

	public static String updateUrlTitleDescription(int pUrlId, int pTitleId, int pDescriptionId, int pDate)
	{
		// Rewrites the title and description ids for one URL and date.
		return "UPDATE URLTitleDescription SET URLTitleID=" + pTitleId + ", URLDescriptionID=" + pDescriptionId +
			" WHERE URLID=" + pUrlId + " AND DATE=" + pDate + ";";
	}

	public static String updateRankDataTitleDescription(int pSeKeyUrlId, int pDate, int pTitleId, int pDescriptionId)
	{
		return "UPDATE RankDataTitleDescription SET URLSETitleID=" + pTitleId + ", URLSEDescriptionID=" + pDescriptionId +
			" WHERE SEKeyURLID=" + pSeKeyUrlId + " AND Date=" + pDate + ";";
	}

	public static String selectLatestRankDataTitleDescription(int pSeKeyUrlId)
	{
		// Same table-wide latest-date rule as selectLatestUrlTitleDescription, applied to
		// RankDataTitleDescription.
		return "SELECT URLSETitleID, URLSEDescriptionID, Date FROM RankDataTitleDescription WHERE SEKeyURLID=" + pSeKeyUrlId +
			" AND date in (select max(date) from RankDataTitleDescription);";
	}

	/* keyword categories */
	public static String selectKeywordsCategoryId(String pName)
	{
		// Looks a category up by its exact escaped name.
		return "SELECT ID FROM KeywordsCategory WHERE Name='" + SqlEscaper.escapeSql(pName) + "';";
	}

	public static String insertKeywordsCategory(QueryCategory pCategory)
	{
		// Name is escaped and quoted; the type is numeric, and ID is left to the database.
		return "INSERT INTO KeywordsCategory(Name, Type) VALUES ('" + SqlEscaper.escapeSql(pCategory.GetName()) + "', " +
			pCategory.GetType() + ");";
	}

	public static String insertKeywordsCategoryProject(int pCategoryId, int pProjectId)
	{
		return "INSERT INTO KeywordsCategoryProjects(KeywordsCategoryId, ProjectId) VALUES (" + pCategoryId + ", " + pProjectId + ");";
	}

	public static String insertKeywordsCategoryItem(int pCategoryId, QueryFilterItem pItem)
	{
		// One pattern row per item; the pattern text is escaped and quoted and Negation is written
		// as 1 or 0.
		return "INSERT INTO KeywordsCategoryItems(CategoryId, PatternType, Pattern, Negation, Operation) VALUES (" +
			pCategoryId + ", " + pItem.GetPatternType() + ", '" + SqlEscaper.escapeSql(pItem.GetPattern()) + "', " +
			(pItem.GetNegation() ? 1 : 0) + ", " + pItem.GetOperation() + ");";
	}

	public static String updateKeywordsCategory(QueryCategory pCategory)
	{
		// Changes only the category's name; its type, items and projects are untouched.
		return "UPDATE KeywordsCategory SET Name = '" + SqlEscaper.escapeSql(pCategory.GetName()) + "' WHERE Id = " +
			pCategory.GetID() + ";";
	}

	public static String deleteKeywordsCategory(int pCategoryId)
	{
		return "DELETE FROM KeywordsCategory WHERE Id = " + pCategoryId + ";";
	}

	public static String deleteKeywordsCategoryProjects(int pCategoryId)
	{
		return "DELETE FROM KeywordsCategoryProjects WHERE KeywordsCategoryId = " + pCategoryId + ";";
	}

	public static String deleteKeywordsCategoryItems(int pCategoryId)
	{
		return "DELETE FROM KeywordsCategoryItems WHERE CategoryId = " + pCategoryId + ";";
	}

	public static String selectKeywordsCategoriesForProject(int pProjectId)
	{
		//categories bound to the project, to all projects (-1) or to no project at all
		return "SELECT Id, Name, Type FROM KeywordsCategory WHERE    Id IN (SELECT KeywordsCategoryId FROM KeywordsCategoryProjects WHERE ProjectId = " +
			pProjectId + " OR ProjectId  = -1)" +
			"OR Id NOT IN (SELECT KeywordsCategoryId FROM KeywordsCategoryProjects)";
	}

	public static String selectKeywordsCategories()
	{
		return "SELECT Id, Name, Type FROM KeywordsCategory;";
	}

	public static String selectKeywordsCategoryProjects(int pCategoryId)
	{
		// Returns the project ids a category is linked to.
		return "SELECT ProjectId FROM KeywordsCategoryProjects WHERE KeywordsCategoryId = " + pCategoryId + ";";
	}

	public static String selectKeywordsCategoryItems(int pCategoryId)
	{
		return "SELECT Id, PatternType, Pattern, Negation, Operation FROM KeywordsCategoryItems WHERE CategoryId = " + pCategoryId + ";";
	}

	public static String selectReportTemplateCategories(int pReportTemplateId)
	{
		// Returns the keyword categories linked to a report template.
		return "SELECT CategoryID from ReportTemplateKeywordsCategory WHERE ReportTemplateID=" + pReportTemplateId + ";";
	}

	public static String deleteReportTemplateCategories(int pReportTemplateId)
	{
		return "DELETE from ReportTemplateKeywordsCategory WHERE ReportTemplateID=" + pReportTemplateId + ";";
	}

	public static String insertReportTemplateCategory(int pReportTemplateId, int pCategoryId)
	{
		// Link row between a report template and a category.
		return "INSERT INTO ReportTemplateKeywordsCategory (ReportTemplateID, CategoryID) VALUES (" + pReportTemplateId + "," +
			pCategoryId + ");";
	}

	public static String selectHasCompetition(int pDate)
	{
		// Returns the flag for one day, or no row if the day is absent.
		return "SELECT HasCompetition FROM AllDays WHERE Date=" + pDate + ";";
	}

	public static String selectCompetitionInRange(int pFromDate, int pToDate, int pSeId, Vector pKeyIds)
	{
		// BETWEEN is inclusive on both ends; the keyword list is always opened, so an empty or
		// null list yields an empty IN list that matches no row.
		StringBuffer sb = new StringBuffer("SELECT KeyID, Date, NumberOfResults FROM CompetitionInTime WHERE Date BETWEEN ");
		sb.append(pFromDate);
		sb.append(" AND ");
		sb.append(pToDate);
		sb.append(" AND SeID = ");
		sb.append(pSeId);
		// Keyword ids are written as they print, with commas only between them.
		sb.append(" AND KeyID IN (");

		if (pKeyIds != null && pKeyIds.size() > 0)
		{
			for (int g = 0; g < pKeyIds.size(); g++)
			{
				sb.append(pKeyIds.get(g));
				if (g < pKeyIds.size() - 1)
					sb.append(",");
			}
		}

		sb.append(");");

		return sb.toString();
	}

	public static String selectLastDay()
	{
		// MAX over an empty table returns a single NULL value rather than no row.
		return "SELECT MAX(Date) FROM AllDays;";
	}
}
