package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.emailclient.EmailClient;
import com.evdevel.emailclient.EmailMessage;
import com.evdevel.keywordanalyzer.SiteDownloader;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.project.ClientEmail;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.userlogger.LogEvent;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;
import com.evdevel.util.SqlEscaper;
import com.evdevel.util.UserProfile;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Recipient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

/**
 * Static builders that return SQLite statement text, with no instance state and no database
 * access. Text values are escaped with SqlEscaper and wrapped in single quotes, while numbers and
 * ids are appended as they are. Several methods return more than one statement joined in a single
 * string, so the caller must run the result as a script, not as a single prepared statement.
 */
public class SqlQueries {
    /**
     * Statement prefixes for dropTable, dropTrigger and dropIndex. The trailing space separates
     * the keyword from the name appended after it.
     */
    private static final String DROP_TABLE = "DROP TABLE ";
    private static final String DROP_TRIGGER = "DROP TRIGGER ";
    private static final String DROP_INDEX = "DROP INDEX ";
    private static final String STATEMENT_END = ";";

    /**
     * Transaction control fragments for callers to wrap generated statements in. Each "insert or
     * rollback" or "update or rollback" statement relies on an open transaction, because SQLite's
     * ROLLBACK conflict clause undoes the whole transaction when a constraint fails, not just that
     * one statement.
     */
    public static final String BEGIN_SHORT = "begin; ";
    public static final String COMMIT = "commit; ";
    public static final String VACUUM = "vacuum; ";
    public static final String BEGIN_TRANSACTION = "begin transaction;";
    public static final String ROLLBACK  = "rollback; ";
    
    /**
     * Protected so the class is never instantiated directly but can still be subclassed to reach
     * toSqlBoolean.
     */
    protected SqlQueries() {
    }

    public static String selectReportTemplateProjects() {
        // The select will look like this:
        //        SELECT
        //            ReportTemplateID, ProjectID
        //        FROM
        //            ReportTemplateProjects;
        return "SELECT ReportTemplateID, ProjectID FROM ReportTemplateProjects;";
    }

    /**
     * The template's base path goes into the description column, and its kind value goes into
     * IsTrigger. A projectId below zero marks the template as shared by all projects, as
     * selectReportTemplateOptionValue and selectReportTemplatesForProject show.
     */
    public static String insertReportTemplate(AbstractReportTemplate n_AbsReportTemplate, int n_ProjectId) {
        // The insert will look like this:
        //        insert or rollback into ReportTemplates (name, description, projectID, IsTrigger)
        //        values ('abc', 'description', -1, 0);
        return "insert or rollback into ReportTemplates (name, description, projectID, IsTrigger)" +
                " values ('" + SqlEscaper.escapeSql(n_AbsReportTemplate.getTemplateName()) + "', '" +
                SqlEscaper.escapeSql(n_AbsReportTemplate.getBasePath()) + "', " + n_ProjectId +
                ", " + n_AbsReportTemplate.getTemplateKindValue() + ");";
    }

    public static String deleteReportTemplateOptions(int n_ReportTemplateId)
    {
        // The delete will look like this:
        //        delete from ReportTemplateOptions
        //        where ReportTemplateID = n_ReportTemplateId;
        return "delete from ReportTemplateOptions where ReportTemplateID = " + n_ReportTemplateId + ";";
    }

    public static String insertReportTemplateOption(int n_ReportTemplateId, String key, String value)
    {
        // The insert will look like this:
        //        insert or rollback into ReportTemplateOptions(ReportTemplateID,key,value)
        //        values(1,'id','100');
        return "insert or rollback into ReportTemplateOptions (ReportTemplateID, key, value)" +
                " values (" + n_ReportTemplateId + ", '" +
                SqlEscaper.escapeSql(key) +
                "','" + SqlEscaper.escapeSql(value) + "');";
    }

    /**
     * Seven DELETE statements in one string, each ending with ';'. Run as one script inside a
     * transaction so the related tables are cleared together.
     */
    public static String deleteAllReportTemplateData() {
        StringBuffer sb = new StringBuffer("DELETE FROM ReportTemplates;");
        sb.append("DELETE FROM ReportTemplateEmails;");
        sb.append("DELETE FROM ReportTemplateFTPProfiles;");
        sb.append("DELETE FROM SchedulerTemplates;");
        sb.append("DELETE FROM SchedulerTemplateOptions;");
        sb.append("DELETE FROM ReportTemplateOptions;");
        sb.append("DELETE FROM ReportTemplateHeaderFooter;");
        return sb.toString();
    }
    
    /**
     * Returns "" for a null or empty list, so callers must skip execution rather than run an empty
     * IN list. Otherwise it returns three DELETE statements that share the same id list.
     */
    public static String deleteReportTemplatesByIds(ArrayList<Integer> reportTemplateIds) {
    	//check entry list
    	if(reportTemplateIds == null || reportTemplateIds.size() == 0)
    		return "";
    	
    	//create a list of ids, string separated by ','
    	StringBuffer sb=new StringBuffer();
    	// Builds the comma-separated id list; a separator is written only when another id follows.
    	// For example, [4, 9, 12] gives "4,9,12".
    	for(Iterator<Integer> iter=reportTemplateIds.iterator();iter.hasNext();)
    	{
    		sb.append(iter.next());
    		if(iter.hasNext())
    		{
    			sb.append(",");
    		}
    	}
    	
    	// The list is computed once and reused by all three statements, so they always delete the
    	// same set of template ids.
    	String inList=sb.toString();

    	//create the sql
        //        The delete will look like this:
        //        DELETE FROM ReportTemplatesSeTable WHERE ReportTemplateID IN (reportTemplateIds);
        //        and the same for ReportTemplatesKeyTable and ReportTemplatesURLTable
    	sb=new StringBuffer("DELETE FROM ReportTemplatesSeTable WHERE ReportTemplateID IN (");
    	sb.append(inList);
    	sb.append(");");
    	
    	sb.append("DELETE FROM ReportTemplatesKeyTable WHERE ReportTemplateID IN (");
    	sb.append(inList);
    	sb.append(");");
    	
    	sb.append("DELETE FROM ReportTemplatesURLTable WHERE ReportTemplateID IN (");
    	sb.append(inList);
    	sb.append(");");
    	
    	return sb.toString();
    }

    /**
     * Matches both shared templates (projectID below zero) and the given project's own templates.
     * A key can therefore return several rows, one per matching template, which is why the name
     * and id come back with the value.
     */
    public static String selectReportTemplateOptionValue(int n_ProjectId, String key)
    {
        // The select will look like this:
        //        Select rto.Value, rt.name, rt.id from reporttemplates rt, reporttemplateoptions rto
        //        where (rt.projectID<0 or rt.projectID = n_ProjectId) and rto.ReportTemplateID=rt.id and rto.key='key';
        StringBuffer sb = new StringBuffer();
        String key2Search = SqlEscaper.escapeSql(key);
        sb.append("Select rto.Value, rt.name, rt.id from ");
        sb.append("reporttemplates rt, reporttemplateoptions rto where ");
        sb.append("(rt.projectID<0 or rt.projectID = ");
        sb.append(n_ProjectId);
        sb.append(") and ");
        sb.append("rto.ReportTemplateID=rt.id and rto.key='");
        sb.append(key2Search);
        sb.append("';");
        return sb.toString();
    }

    public static String selectReportTemplateHeaderFooters() {
        // The select will look like this:
        //        SELECT ReportTemplateID, HeaderFooterID FROM
        //        ReportTemplateHeaderFooter;
        return "SELECT ReportTemplateID, HeaderFooterID FROM ReportTemplateHeaderFooter;";
    }

    /**
     * Returns "" for a null or blank url so the caller can skip it. The alias is stored trimmed,
     * so " a " and "a" give the same row.
     */
    public static String insertIndexAlias(String url)
    {
    	if(url==null)
    	{
    		return "";
    	}
    	// Trim before the emptiness test so a whitespace-only url is treated as empty.
    	url=url.trim();
    	if(url.length()==0)
    	{
    		return "";
    	}
    	
    	//        The insert will look like this:
    	//        insert or rollback into IndexAliases values ('alias');
    	return "insert or rollback into IndexAliases values ('" + SqlEscaper.escapeSql(url) + "');";
    }

    
	public static String deleteIndexAliases()
	{
		//        The delete will look like this:
		//		  delete from IndexAliases
	    return "DELETE FROM IndexAliases;";
	}

	public static String selectIndexAliases()
	{
		//        The select will look like this:
		//        select * from IndexAliases;
		return "select * from IndexAliases;";
	}

	public static String selectReportTemplateFtpProfiles() {
        // The select will look like this:
        //        SELECT ReportTemplateID, FtpProfileID FROM
        //        ReportTemplateFTPProfiles
        return "SELECT ReportTemplateID, FtpProfileID FROM ReportTemplateFTPProfiles;";
    }

    public static String selectReportTemplateEmails() {
        // The select will look like this:
        //        SELECT ReportTemplateId, EmailID, EmailParameter
        //        FROM ReportTemplateEmails
        return "SELECT ReportTemplateId, EmailID, EmailParameter FROM ReportTemplateEmails;";
    }
    
    public static String selectHeaderFooterOptions(int n_HeaderFooterId) {
        // The select will look like this:
        //        SELECT key, value FROM HeaderFooterOptions
        //        WHERE HeaderFooterID = n_HeaderFooterId
        return "SELECT key, value FROM HeaderFooterOptions WHERE HeaderFooterID = " + n_HeaderFooterId + ";";
    }

    public static String insertHeaderFooter(String name) {
        // The insert will look like this:
        //        insert or rollback INTO HeaderFooter (name) 
        //        VALUES('name');
        return "insert or rollback INTO HeaderFooter (name) VALUES('" + SqlEscaper.escapeSql(name) + "');";
    }

    /**
     * The id is a String and is appended without quotes, so it must already be numeric text.
     */
    public static String insertHeaderFooterOption(String headerFooterId, String key, String value) {
        // The insert will look like this:
        //        insert or rollback INTO HeaderFooterOptions (HeaderFooterID, key, value) 
        //        VALUES(HeaderFooterID, 'key','value');
        return "insert or rollback INTO HeaderFooterOptions (HeaderFooterID, key, value) " +
                "VALUES (" + headerFooterId + ", '" + SqlEscaper.escapeSql(key) + "', '" +
                SqlEscaper.escapeSql(value) + "');";
    }

    /**
     * The id is appended without quotes, so it must be numeric text.
     */
    public static String deleteHeaderFooterOptions(String n_HeaderFooterId) {
        // The delete will look like this:
        //        DELETE FROM HeaderFooterOptions WHERE HeaderFooterID=headerFooterId
        return "DELETE FROM HeaderFooterOptions WHERE HeaderFooterID=" + n_HeaderFooterId + ";";
    }

    public static String updateHeaderFooterName(String id, String name) {
        // The update will look like this:
        //        UPDATE HeaderFooter SET Name='name' WHERE Id=id
        return "update or rollback HeaderFooter SET Name='" + SqlEscaper.escapeSql(name) + "' WHERE ID=" + id + ";";
    }

    public static String updateSchedulerTemplateName(String id, String name) {
        // The update will look like this:
        //        UPDATE SchedulerTemplates SET Name='SchedulerTemplatesName' WHERE ID=SchedulerTemplatesID
        return "update or rollback SchedulerTemplates SET Name='" + SqlEscaper.escapeSql(name) + "' WHERE ID=" + id + ";";
    }

    public static String selectHeaderFooters() {
        // The select will look like this:
        //        SELECT id, name FROM HeaderFooter
        return "SELECT id, name FROM HeaderFooter;";
    }

    public static String selectSchedulerTemplateIdsForProjectAndType(int projectId, int schedulerType) {
        // The select will look like this:
        //        SELECT ID FROM SchedulerTemplates WHERE ProjectID=projectId AND Type=schedulerType
        return "SELECT ID FROM SchedulerTemplates WHERE ProjectID=" + projectId + " AND Type=" + schedulerType + ";";
    }

    public static String selectAllSchedulerTemplates() {
        // The select will look like this:
        //        SELECT ProjectID, Type, ID FROM SchedulerTemplates
        return "SELECT ProjectID, Type, ID FROM SchedulerTemplates;";
    }

    public static String selectSchedulerTemplatesByProject(int projectId) {
        // The select will look like this:
        //        SELECT ProjectID, Type, ID FROM SchedulerTemplates WHERE ProjectID=projectId;
        return "SELECT ProjectID, Type, ID FROM SchedulerTemplates WHERE ProjectID=" + projectId + ";";
    }

    public static String selectSchedulerTemplateTypeByName(String templateName) {
        // The select will look like this:
        //        SELECT Type FROM SchedulerTemplates WHERE name='templateName'
        return "SELECT Type FROM SchedulerTemplates WHERE name='" + SqlEscaper.escapeSql(templateName) + "';";
    }

    public static String selectSchedulerTemplateNameById(int templateId) {
        // The select will look like this:
        //        SELECT Name FROM SchedulerTemplates WHERE Id=templateId
        return "SELECT Name FROM SchedulerTemplates WHERE Id=" + templateId + ";";
    }

    public static String selectSchedulerTemplateProjectIdByName(String templateName) {
        // The select will look like this:
        //        SELECT ProjectID FROM SchedulerTemplates WHERE name='templateName'
        return "SELECT ProjectID FROM SchedulerTemplates WHERE name='" + SqlEscaper.escapeSql(templateName) + "';";
    }

    public static String selectSchedulerTemplateIdByName(String name ) {
        // The select will look like this:
        //        SELECT ID FROM SchedulerTemplates WHERE name='templateName'
        return "SELECT ID FROM SchedulerTemplates WHERE name='" + SqlEscaper.escapeSql(name) + "';";
    }

    public static String selectSchedulerTemplateIdsByType(int schedulerType) {
        // The select will look like this:
        //        SELECT ID FROM SchedulerTemplates WHERE type=schedulerType
        return "SELECT ID FROM SchedulerTemplates WHERE Type=" + schedulerType + ";";
    }

    public static String selectSchedulerTemplateOptions(int templateId) {
        // The select will look like this:
        //        SELECT Key, Value FROM SchedulerTemplateOptions WHERE TemplateID=templateId
        return "SELECT Key, Value FROM SchedulerTemplateOptions WHERE TemplateID=" + templateId + ";";
    }

    public static String insertSchedulerTemplate(int projectId, int schedulerType, String templateName) {
        // The insert will look like this:
        //        insert or rollback INTO SchedulerTemplates (Name, ProjectID, Type) values('templateName', projectId, schedulerType);
        return "insert or rollback INTO SchedulerTemplates (Name, ProjectID, Type) " +
               "values('" + SqlEscaper.escapeSql(templateName) + "', " +
               projectId + ", " + schedulerType + ");";
    }

    /**
     * schedulerTemplateId is inserted unquoted, so it must be numeric text.
     */
    public static String insertSchedulerTemplateOption(String schedulerTemplateId, String key, String value) {
        // The insert will look like this:
        //        insert or rollback INTO SchedulerTemplateOptions (TemplateID, Key, Value) VALUES (schedulerTemplateId, 'key','value');
        return "insert or rollback INTO SchedulerTemplateOptions (TemplateID, Key, Value) " +
               "VALUES (" + schedulerTemplateId + ", '" + SqlEscaper.escapeSql(key) + "', '" + SqlEscaper.escapeSql(value) + "');";
    }

    public static String deleteSchedulerTemplateOptions(String schedulerTemplateId) {
        // The delete will look like this:
        //        DELETE FROM SchedulerTemplateOptions WHERE TemplateID=schedulerTemplateId
        return "DELETE FROM SchedulerTemplateOptions WHERE TemplateID=" + schedulerTemplateId + ";";
    }

    /**
     * Returns only templates whose Type equals 2.
     */
    public static String selectSchedulerTemplatesOfType2() {
        // The select will look like this:
        //        SELECT id, name FROM SchedulerTemplates WHERE Type=2
        return "SELECT id, name FROM SchedulerTemplates WHERE Type=2;";
    }

    public static String selectNonTriggerReportTemplates() {
        // The select will look like this:
        //        SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates WHERE IsTrigger=0;
        return "SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates WHERE IsTrigger=0;";
    }

    public static String selectAllReportTemplates() {
        // The select will look like this:
        //        SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates;
        return "SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates;";
    }

    /**
     * ProjectID = -1 selects the shared templates, so a project sees its own non-trigger templates
     * plus the shared ones.
     */
    public static String selectReportTemplatesForProject(int n_projectId) {
        // The select will look like this:
        //        SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates WHERE IsTrigger=0 AND (ProjectID=-1 OR ProjectID=n_projectId);
        return "SELECT ID, Name, ProjectID, Description, IsTrigger FROM ReportTemplates WHERE IsTrigger=0 AND (ProjectID=-1 OR ProjectID=" + n_projectId + ");";
    }

    /**
     * The fifth column is the constant 0 for every row, so callers reading an IsTrigger column get
     * 0 regardless of what is stored.
     */
    public static String selectReportTemplatesWithTriggerFlagZero() {
        // The select will look like this:
        //        SELECT ID, Name, ProjectID, Description, 0 FROM ReportTemplates;
        return "SELECT ID, Name, ProjectID, Description, 0 FROM ReportTemplates;";
    }

    public static String deleteSchedulerTemplate(String schedulerTemplateId) {
        // The delete will look like this:
        //        DELETE FROM SchedulerTemplates WHERE ID=SchedulerTemplateId
        return "DELETE FROM SchedulerTemplates WHERE ID=" + schedulerTemplateId + ";";
    }

    public static String insertMultipleSchedulerProject(String schedulerTemplateId, String projectName) {
        // The insert will look like this:
        //        insert or rollback INTO MultipleSchedulerProjects (TemplateID, ProjectName) VALUES(schedulerTemplateId, 'projectName');
        return "insert or rollback INTO MultipleSchedulerProjects (TemplateID, ProjectName) " +
               "VALUES(" + schedulerTemplateId + ", '" + SqlEscaper.escapeSql(projectName) + "');";
    }

    public static String selectMultipleSchedulerProjects(int schedulerTemplateId) {
        // The select will look like this:
        //        SELECT ProjectName FROM MultipleSchedulerProjects WHERE TemplateID=schedulerTemplateId;
        return "SELECT ProjectName FROM MultipleSchedulerProjects WHERE TemplateID=" + schedulerTemplateId + ";";
    }

    public static String deleteMultipleSchedulerProjects(String schedulerTemplateId) {
        // The delete will look like this:
        //        DELETE FROM MultipleSchedulerProjects WHERE TemplateID=schedulerTemplateId
        return "DELETE FROM MultipleSchedulerProjects WHERE TemplateID=" + schedulerTemplateId + ";";
    }
    
    /**
     * Renames every row that holds the old project name, across all scheduler templates.
     */
    public static String updateMultipleSchedulerProjectName(String oldProjectName, String newProjectName) {
        // The update will look like this:
        //        UPDATE OR ROLLBACK MultipleSchedulerProjects SET ProjectName='newProjectName' WHERE ProjectName='oldProjectName';
        return "UPDATE OR ROLLBACK MultipleSchedulerProjects SET ProjectName='" 
        + SqlEscaper.escapeSql(newProjectName) + "' WHERE ProjectName='" 
        + SqlEscaper.escapeSql(oldProjectName) + "';";
    }

    public static String renameSchedulerTemplate(String schedulerTemplateId, String schedulerTemplateName) {
        // The update will look like this:
        //        UPDATE OR ROLLBACK SchedulerTemplates SET Name='schedulerTemplateName' WHERE ID=schedulerTemplateId;
        return "update or rollback SchedulerTemplates SET Name='" + SqlEscaper.escapeSql(schedulerTemplateName) + "' WHERE ID=" + schedulerTemplateId + ";";
    }

    // Projects
    public static String selectProjects() {
        // The select will look like this:
        //        SELECT ID, Name, Description, CreationDate, LastBackupDate, LastUpdateDate,
        //        Size FROM Project;
        return "SELECT ID, Name, Description, CreationDate, LastBackupDate, LastUpdateDate, Size" +
                " FROM Project;";
    }

    /**
     * Returns null for a null project, unlike updateProject, which returns "". A missing creation,
     * backup or update date, or a missing size, is stored as -1.
     */
    public static String insertProject(ProjectInformation n_project) {
        // The inserts will look like this:
        //        insert or rollback INTO Project (Name, Description, CreationDate, LastBackupDate,
        //        LastUpdateDate, Size) VALUES ('name', 'description', -1, -1, -1, -1);
        String projectName;
        String projectDescription;
        String creationDate, lastBackupDate, lastUpdateDate;
        String size;
        // -1 is the stored value for "not set" and is used both for missing dates and for a
        // missing size.
        String nullDate = String.valueOf(-1);

        if (n_project == null)
        {
            return null;
        }
        
        projectName = n_project.GetProjectName();
        projectDescription = n_project.GetProjectDescription();

        JulianDay creationDateTemp = n_project.GetCreationDate();
        creationDate = (creationDateTemp != null) ? 
                        String.valueOf(creationDateTemp.GetJulianDay()) : nullDate;

        JulianDay lastBackupDateTemp = n_project.GetLastBackupDate();
        lastBackupDate = (lastBackupDateTemp != null) ? 
                    String.valueOf(lastBackupDateTemp.GetJulianDay()) : nullDate;

        JulianDay lastUpdateDateTemp = n_project.GetLastUpdateDate();
        lastUpdateDate = (lastUpdateDateTemp != null) ? String.valueOf(lastUpdateDateTemp.GetJulianDay()) : nullDate;
        
        Long sizeTemp = n_project.GetSize();
        // A null size is stored as -1, the same marker as an unset date.
        size = (sizeTemp != null) ? sizeTemp.toString() : nullDate;
        
        return "insert or rollback INTO Project (Name, Description, CreationDate, LastBackupDate, LastUpdateDate, Size)"
                + " VALUES ('" + SqlEscaper.escapeSql(projectName) + "', '" +
                        SqlEscaper.escapeSql(projectDescription) + "', " +
                        creationDate + ", " + lastBackupDate + ", " + lastUpdateDate + ", " +
                        size + ");";
    }

    public static String deleteProjectByName(String n_ProjectName) {

        //        The delete will look like this:
        //        DELETE FROM Project WHERE Name = 'proj1name';
        return "DELETE FROM Project WHERE Name = '" + SqlEscaper.escapeSql(n_ProjectName) + "';";
    }

    /**
     * Returns "" for a null project. Missing dates and size are written as -1, mirroring
     * insertProject, so a round trip keeps the marker.
     */
    public static String updateProject(ProjectInformation n_proj) {
        // The update will look like this:
        //        update or rollback Project SET Name='PrjName', Description='PrjDescr', CreationDate=1,
        //        LastBackupDate=2, LastUpdateDate=3, Size=4 WHERE ID= 1;                                
        if (n_proj == null) {
            return "";
        }

        int projectId = n_proj.GetProjectId();
        String name = n_proj.GetProjectName();
        String descr = n_proj.GetProjectDescription();
        String creationDate, lastBackupDate, lastUpdateDate;
        String size;
        String nullDate = String.valueOf(-1);

        JulianDay creationDateTemp = n_proj.GetCreationDate();
        creationDate = (creationDateTemp == null) ? nullDate : String.valueOf(creationDateTemp.GetJulianDay());
        
        JulianDay lastBackupDateTemp = n_proj.GetLastBackupDate();
        lastBackupDate = (lastBackupDateTemp == null) ? nullDate : String.valueOf(lastBackupDateTemp.GetJulianDay());

        JulianDay lastUpdateDateTemp = n_proj.GetLastUpdateDate();
        lastUpdateDate = (lastUpdateDateTemp == null) ? nullDate : String.valueOf(lastUpdateDateTemp.GetJulianDay());

        Long sizeTemp = n_proj.GetSize();
        size = (sizeTemp == null) ? nullDate : sizeTemp.toString();

        StringBuffer sb = new StringBuffer();
        sb.append("update or rollback Project SET Name='");
        sb.append(SqlEscaper.escapeSql(name));
        sb.append("', ");
        sb.append("Description='");
        sb.append(SqlEscaper.escapeSql(descr));
        sb.append("', ");
        sb.append("CreationDate=");
        sb.append(creationDate);
        sb.append(", ");
        sb.append("LastBackupDate=");
        sb.append(lastBackupDate);
        sb.append(", ");
        sb.append("LastUpdateDate=");
        sb.append(lastUpdateDate);
        sb.append(", ");
        sb.append("Size=");
        sb.append(size);
        sb.append(" ");
        sb.append("WHERE ID=");
        sb.append(projectId);
        sb.append(";");

        return sb.toString();
    }
    
    public static String deleteProjectById(int projectId)
    {
        // The delete will look like this:
        //        DELETE FROM Project WHERE ID=Id;
        return "DELETE FROM Project WHERE ID=" + projectId + ";";
    }

    public static String deleteReportTemplate(int reportTemplateId)
    {
        // The delete will look like this:
        //        DELETE FROM ReportTemplates WHERE ID=reportTemplateId;
        return "DELETE FROM ReportTemplates WHERE ID=" + reportTemplateId + ";";
    }
    
    public static String deleteReportTemplateHeaderFooters(int reportTemplateId)
    {
        // The delete will look like this:
        //        DELETE FROM ReportTemplateHeaderFooter WHERE ReportTemplateID = reportTemplateId;
        return "DELETE FROM ReportTemplateHeaderFooter WHERE ReportTemplateID=" + reportTemplateId + ";";
    }

    public static String insertReportTemplateHeaderFooter(int n_reportTemplateId, int n_headerFooterId)
    {
        // The insert will look like this:
        //        insert or rollback INTO ReportTemplateHeaderFooter (ReportTemplateID, HeaderFooterID)
        //        VALUES (reportTemplateId,headerFooterId);
        return "insert or rollback INTO ReportTemplateHeaderFooter (ReportTemplateID, HeaderFooterID) VALUES (" + n_reportTemplateId + "," + n_headerFooterId + ");";
    }

    public static String updateReportTemplate(int projid, int templatId, String templateName, String description) {
        // The update will look like this:
        //        update or rollback ReportTemplates SET name = 'template name_', description = 'c:\00\ttn',
        //        projectid = -1 WHERE id=templateId;
        StringBuffer sb = new StringBuffer();
        sb.append("update or rollback ReportTemplates SET name = '");
        sb.append(SqlEscaper.escapeSql(templateName));
        sb.append("', ");
        sb.append("description = '");
        sb.append(SqlEscaper.escapeSql(description));
        sb.append("', ");
        sb.append("projectid = ");
        sb.append(projid);
        sb.append(" WHERE ID=");
        sb.append(templatId);
        sb.append(";");
        return sb.toString();
    }

    /**
     * Lists the indexes and triggers attached to the given tables, for example so they can be
     * dropped with dropIndex or dropTrigger. SQLite's automatic sqlite_autoindex_ indexes are
     * excluded because DROP INDEX cannot remove them, and sqlite_sequence is excluded because it
     * is an internal table.
     */
    public static String selectTriggersAndIndexesForTables(Set n_TablesTransferred) {
        StringBuffer sb;
        String tableName;
        
        sb = new StringBuffer();
        sb.append("select type, name  from sqlite_master ");
        sb.append("where type in (");
        sb.append("'").append("index").append("', ");
        sb.append("'").append("trigger").append("'");
        sb.append(") and ");
        sb.append("tbl_name!='sqlite_sequence' and ");
        sb.append("not (name like 'sqlite_autoindex_%') and ");
        sb.append("tbl_name in (");
        // The table names are written quoted and comma separated. For example, {"VersionInfo",
        // "Project"} gives 'VersionInfo', 'Project'. The order follows the set's iterator.
        Iterator iterator = n_TablesTransferred.iterator();
        while(iterator.hasNext()) {
            tableName = (String)iterator.next();
            sb.append("'").append(tableName).append("'");
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(")");
//        To verify and obtain a trigger or index for table transferred the statement will be like this:
//        select type, name  from sqlite_master where type in ('index', 'trigger') and tbl_name!='sqlite_sequence'
//        and not (name like 'sqlite_autoindex_%')         
//        and tbl_name in ('VersionInfo', 'Project');
        sb.append(";");
        return sb.toString();
    }
    
    /**
     * The name is appended as is, without quoting.
     */
    public static String dropTable(String tableName) {
        StringBuffer sb = new StringBuffer();
//        The DROP TABLE statement for 'tableName' will be like this:
//        DROP TABLE tableName;        
        sb.append(DROP_TABLE);
        sb.append(tableName);
        sb.append(STATEMENT_END);
        return sb.toString();
    }

    /**
     * The name is appended as is, without quoting, as returned by
     * selectTriggersAndIndexesForTables.
     */
    public static String dropTrigger(String triggerName) {
        StringBuffer sb = new StringBuffer();
//        The DROP TRIGGER statement for 'triggerName' will be like this:
//        DROP TRIGGER triggerName;        
        sb.append(DROP_TRIGGER);
        sb.append(triggerName);
        sb.append(STATEMENT_END);
        return sb.toString();
    }

    /**
     * The name is appended as is, without quoting, as returned by
     * selectTriggersAndIndexesForTables.
     */
    public static String dropIndex(String indexName) {
        StringBuffer sb = new StringBuffer();
//        The DROP INDEX statement for 'indexName' will be like this:
//        DROP INDEX indexName;        
        sb.append(DROP_INDEX);
        sb.append(indexName);
        sb.append(STATEMENT_END);
        return sb.toString();
    }

    public static String deleteVersionInfo() {
        //        The delete query will be like this:
        //        delete from VersionInfo;
        return "delete from VersionInfo;";
    }
    
    /**
     * VersionInfo is expected to hold one row, so run deleteVersionInfo first.
     */
    public static String insertVersionInfo(int version)
    {
        //        The insert query will be like this:
        //        insert or rollback into VersionInfo values (version);
        return "insert or rollback into VersionInfo values (" + version + ");";
    } 
    
    public static String selectVersionInfo() {
        // The select will look like this:
        //        select version from VersionInfo;
        return "select version from VersionInfo;";
    }

    /**
     * Returns "" for a null profile. The row id is taken from getSocketTimeout(), which is the
     * same value updateFtpProfile matches on and insertFtpProfile requires to be -1.
     */
    public static String deleteFtpProfile(FtpSettings n_ftpProfile)
    {
        // The delete will look like this:
        //        delete from FTPProfiles where ID= n_ftpProfileId
        String deleteFtpProfile = "";
        if (n_ftpProfile == null)
        {
            return deleteFtpProfile;
        }
        // The statement has no trailing ';'.
        deleteFtpProfile = "delete from FTPProfiles where ID=" + n_ftpProfile.getSocketTimeout();
        return deleteFtpProfile;
    }
    
    public static String selectFtpProfiles() {
        //        The select query will be like this:
        //        select id, name, server, port, user, password, remotefolder, connectionmode, 
        //        useproxy, proxyserver, proxyport, proxymethod, proxyuser, proxypassword,
        //        useDefaultTimeOut, ConnectionTimeOut, ReadTimeOut, FTPServerType 
        //        from FTPProfiles;
        String PROFILES_SQL = "select id, name, server, port, user, password, " +
                "remotefolder, connectionmode, useproxy, proxyserver, proxyport, proxymethod, proxyuser, proxypassword," +
                " useDefaultTimeOut, ConnectionTimeOut, ReadTimeOut, FTPServerType " +
                "from FTPProfiles;";
        return PROFILES_SQL;
    }
    
    /**
     * Returns "" for a null profile. Each column is filled from the FtpSettings getter appended
     * after it, so keep column and getter pairs together when reordering. The row is chosen by
     * getSocketTimeout().
     */
    public static String updateFtpProfile(FtpSettings n_ftpProfile) {
        //        The update query will be like this:
        //        update FTPProfiles SET Name='profile1', Server='server1', Port='2000', 
        //        User='user1', Password='password1', RemoteFolder='remoteFolder1',
        //        ConnectionMode='Active', UseProxy='true', ProxyServer='proxyServer1', 
        //        ProxyPort='1000', ProxyMethod='NativeSocks', ProxyUser='proxyUser1', 
        //        ProxyPassword='proxyPassword1',
        //        useDefaultTimeOut=1, ConnectionTimeOut=-1, ReadTimeOut =-1, 
        //        FTPServerType='UnixServer' WHERE ID=1;
        if (n_ftpProfile == null)
        {
            return "";
        }

        StringBuffer updateFtpProfile = new StringBuffer("update or rollback FTPProfiles SET Name='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getName()));
        updateFtpProfile.append("', Server='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getHost()));
        updateFtpProfile.append("', Port='");
        // Numeric and boolean values here are written inside quotes, so they are stored as text,
        // whereas insertFtpProfile writes the port unquoted.
        updateFtpProfile.append(n_ftpProfile.getPort());
        updateFtpProfile.append("', User='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getUser()));
        updateFtpProfile.append("', Password='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getEncodedRemotePath()));
        updateFtpProfile.append("', RemoteFolder='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getRemoteDir()));
        updateFtpProfile.append("', ConnectionMode='");
        updateFtpProfile.append(n_ftpProfile.getTransferModeName());
        updateFtpProfile.append("', UseProxy='");
        updateFtpProfile.append(n_ftpProfile.isKeepAliveEnabled());
        updateFtpProfile.append("', ProxyServer='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getKeyFile()));
        updateFtpProfile.append("', ProxyPort='");
        updateFtpProfile.append(n_ftpProfile.getLocalPort());
        updateFtpProfile.append("', FTPServerType='");
        updateFtpProfile.append(n_ftpProfile.getRetries());
        updateFtpProfile.append("', ProxyMethod='");
        updateFtpProfile.append(n_ftpProfile.getConnectTimeout());
        updateFtpProfile.append("', ProxyUser='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getPassphrase()));
        updateFtpProfile.append("', ProxyPassword='");
        updateFtpProfile.append(SqlEscaper.escapeSql(n_ftpProfile.getEncodedPrivateKey()));
        updateFtpProfile.append("', useDefaultTimeOut=");
        updateFtpProfile.append((n_ftpProfile.isEnabled()? 1 : 0));
        updateFtpProfile.append(", ConnectionTimeOut=");
        updateFtpProfile.append(n_ftpProfile.getDataTimeout());
        updateFtpProfile.append(", ReadTimeOut =");
        updateFtpProfile.append(n_ftpProfile.getControlTimeout());
        updateFtpProfile.append(" WHERE ID=");
        // The row key comes from getSocketTimeout(), the same value deleteFtpProfile and
        // insertProjectFtps use as the profile id.
        updateFtpProfile.append(n_ftpProfile.getSocketTimeout());
        updateFtpProfile.append(";");

        return updateFtpProfile.toString();
    }
    
    /**
     * Returns "" for a null profile or when getSocketTimeout() is not -1. Only a profile whose id
     * is still -1 is inserted, so saving an already stored profile yields no statement. The value
     * order must match the column list, with getRetries() last for FTPServerType.
     */
    public static String insertFtpProfile(FtpSettings n_ftpProfile) {
        //        The insert query will be like this:
        //        insert or rollback into FTPProfiles(name, server, port, user, password, remotefolder,connectionmode,useproxy, proxyserver, proxyport, proxymethod, proxyuser, proxypassword, useDefaultTimeOut, ConnectionTimeOut, ReadTimeOut, FTPServerType) 
        //        values('name_', 'server',21,'user','password', 'remotefolder',  'Active','false', 'proxyserver', 1080, 'NativeSocks','proxyuser','proxypassword', 1, -1,-1,'ProdigyServer');
        String insertFtpProfile = "";
        if (n_ftpProfile == null || n_ftpProfile.getSocketTimeout() !=-1)
        {
            return insertFtpProfile;
        }

        insertFtpProfile = "insert or rollback into FTPProfiles (name, server, port, user, password, remotefolder," +
                " connectionmode,useproxy, proxyserver, proxyport, proxymethod, proxyuser, proxypassword, " +
                "useDefaultTimeOut, ConnectionTimeOut, ReadTimeOut, FTPServerType) " +
                "values ('" +
                SqlEscaper.escapeSql(n_ftpProfile.getName()) + "', " +
                "'" + SqlEscaper.escapeSql(n_ftpProfile.getHost()) + "',"+
                n_ftpProfile.getPort() + ", " +
                "'" + SqlEscaper.escapeSql(n_ftpProfile.getUser()) + "', " +
                "'" + SqlEscaper.escapeSql(n_ftpProfile.getEncodedRemotePath()) + "', " +
                "'" + SqlEscaper.escapeSql(n_ftpProfile.getRemoteDir()) + "', " +
                "'" + n_ftpProfile.getTransferModeName() + "', " +
                "'" + n_ftpProfile.isKeepAliveEnabled() + "', " +
                "'" + SqlEscaper.escapeSql(n_ftpProfile.getKeyFile()) + "',"+
                n_ftpProfile.getLocalPort() + "," +
                n_ftpProfile.getConnectTimeout() + ",'" +
                SqlEscaper.escapeSql(n_ftpProfile.getPassphrase()) + "', " +
                "'" + SqlEscaper.escapeSql(n_ftpProfile.getEncodedPrivateKey()) + "'," +
                (n_ftpProfile.isEnabled() ? 1 : 0) + "," +
                n_ftpProfile.getDataTimeout() + "," +
                n_ftpProfile.getControlTimeout() + "," +
                n_ftpProfile.getRetries() + 
                ");";
        return insertFtpProfile;
    }

    /**
     * Sets the password column of every FTPProfiles row to the same value: the literal "password"
     * encoded by a fresh FtpSettings built from the application resources. There is no WHERE clause.
     */
    public static String updateAllFtpPasswords()
    {
		FtpSettings ftp = new FtpSettings(AbstractApplication.getResourceBundle());
		ftp.setRemotePath("password");
		    	
			return "UPDATE FTPProfiles SET password='" + 
	    	SqlEscaper.escapeSql(ftp.getEncodedRemotePath())  + 
	        "';"; 
    }

    /**
     * The statement has no trailing ';'.
     */
    public static String deleteProjectPreference(String key) {
        //        The delete query will be like this:
        //        DELETE FROM ProjectPreferences WHERE key = 'key';
        return "DELETE FROM ProjectPreferences WHERE key='" + SqlEscaper.escapeSql(key) + "'";
    }
    
    /**
     * Blanks the stored email password for all users. The statement has no trailing ';'.
     */
    public static String clearEmailPassword()
    {
        //        The update query will be like this:
        //    	  UPDATE GlobalPreferences SET value='' WHERE key='EmailPass'";
        return "UPDATE GlobalPreferences SET value='' WHERE key='EmailPass'";
    }

    public static String selectEmails() {
        // The select will look like this:
        //        select ID, EmailAddress, FirstName, LastName, Company from Emails;
        return "select ID, EmailAddress, FirstName, LastName, Company from Emails;";
    }

    /**
     * The statement has no trailing ';'.
     */
    public static String deleteEmail(int emailId) {
        // The delete will look like this:
        //        delete from emails where Id=1;
        return "delete from emails where Id=" + emailId;
    }

    /**
     * Returns "" for a null address. The row is matched by address.getId().
     */
    public static String updateEmail(MailAddress address) {
        // The update will look like this:
        //        update or rollback emails SET EmailAddress = 'sa', FirstName = 'fn',
        //        LastName = 'ls', Company = 'cp' where ID=1;
        if (address == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("update or rollback emails SET EmailAddress='");
        sb.append(SqlEscaper.escapeSql(address.getAddress()));
        sb.append("', FirstName='");
        sb.append(SqlEscaper.escapeSql(address.getFirstName()));
        sb.append("', LastName='");
        sb.append(SqlEscaper.escapeSql(address.getLastName()));
        sb.append("', Company='");
        sb.append(SqlEscaper.escapeSql(address.getCompany()));
        sb.append("' where ID=");
        sb.append(address.getId());
        sb.append(";");

        return sb.toString();
    }

    /**
     * Returns "" for a null address or when getId() is not -1. Only an address not yet stored is
     * inserted, and the id is left for the database to assign.
     */
    public static String insertEmail(MailAddress address) {
        // The insert will look like this:
        //        insert or rollback into emails (EmailAddress, FirstName, LastName, Company) values('sa',
        //        'fn', 'ls', 'cp');
        if (address == null || address.getId() != -1)
        {
        	return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("insert or rollback into emails (EmailAddress, FirstName, LastName, Company) values('");
        sb.append(SqlEscaper.escapeSql(address.getAddress()));
        sb.append("', ");
        sb.append("'");
        sb.append(SqlEscaper.escapeSql(address.getFirstName()));
        sb.append("', ");
        sb.append("'");
        sb.append(SqlEscaper.escapeSql(address.getLastName()));
        sb.append("', ");
        sb.append("'");
        sb.append(SqlEscaper.escapeSql(address.getCompany()));
        sb.append("');");

        return sb.toString();
    }


    public static String deleteReportTemplateEmails(int reportTemplateId) {
        // Will return like this STATEMENT: "delete from ReportTemplateEmails where ReportTemplateId=" + id;
        return "delete from ReportTemplateEmails where ReportTemplateId=" + reportTemplateId + ";";
    }

    /**
     * The recipient type's toString() is stored as EmailParameter, so changing that text changes
     * what is stored. recipient and its address must be non-null.
     */
    public static String insertReportTemplateEmail(int reportTemplateId, Recipient recipient) {
        // Will return like this STATEMENT: "insert or rollback into ReportTemplateEmails (ReportTemplateId, EmailId, EmailParameter) values (x, emailId, paramValue)"
        StringBuilder sb = new StringBuilder();
        sb.append("insert or rollback into ReportTemplateEmails (ReportTemplateId, EmailId, EmailParameter)");
        sb.append(" values (");
        sb.append(reportTemplateId).append(",");
        sb.append(recipient.getAddress().getId());
        sb.append(", '");
        sb.append(SqlEscaper.escapeSql(recipient.getRecipientType().toString()));
        sb.append("');");

        return sb.toString();
    }

    public static String deleteReportTemplateFtpProfiles(int reportTemplateId) {
        // Will return like this STATEMENT: "delete from ReportTemplateFTPProfiles where ReportTemplateId=" + id;
        return "delete from ReportTemplateFTPProfiles where ReportTemplateId=" + reportTemplateId + ";";
    }

    public static String insertReportTemplateFtpProfile(int reportTemplateId, int ftpId) {
        // Will return like this STATEMENT: "insert or rollback into ReportTemplateFTPProfiles (ReportTemplateId, FTPProfileId) values (x, y)"
        StringBuilder sb = new StringBuilder();
        sb.append("insert or rollback into ReportTemplateFTPProfiles (ReportTemplateId, FTPProfileId)");
        sb.append(" values (");
        sb.append(reportTemplateId).append(",").append(ftpId).append(");");

        return sb.toString();
    }

    public static String selectReportTemplateOptions(int templateId) {
        // The query will look like this:
        //        select key, value from ReportTemplateOptions where ReportTemplateID = 1;
        return "select key, value from ReportTemplateOptions where ReportTemplateID = " + templateId + ";";
    }

    public static String deleteReportTemplateOptionsById(int templateId) {
        // The delete query will be like this:
        //        delete from ReportTemplateOptions where ReportTemplateID
        // = reportTemplateId;
        return "delete from ReportTemplateOptions where ReportTemplateID = " + templateId + ";";
    }

    /**
     * An "or replace" insert overwrites the existing row when the key conflicts with a unique
     * constraint, instead of failing.
     */
    public static String insertOrReplaceProjectPreference(String key, String value) {
        // The query will look like this:
        //        insert or replace into ProjectPreferences  (key, value) values('imagefolder',
        // 'xxx');
        String keySql = SqlEscaper.escapeSql(key);
        String valueSql = SqlEscaper.escapeSql(value);
        return "insert or replace into ProjectPreferences (key, value) values('"
                + keySql
                + "', '"
                + valueSql
                + "');";
    }

    // PROJECT PREFERENCES
    public static String selectProjectPreferences() {
        // The query will look like this:
        //        select key, value from ProjectPreferences;
        return "select key, value from ProjectPreferences;";
    }

    /**
     * A userId of -1 marks a default preference. insertDefaultGlobalPreference uses it, and
     * selectGlobalPreferencesForCurrentUser falls back to it when no user is logged in.
     */
    public static String insertGlobalPreference(String key, String value, int userId) {
        // The query will look like this:
        //        insert into GlobalPreferences  (key, value, userid) values('imagefolder', 'xxx', -1);
        String keySql = SqlEscaper.escapeSql(key);
        String valueSql = SqlEscaper.escapeSql(value);
        return "insert into GlobalPreferences (key, value, userid) values('" + keySql + "', '" + valueSql + "', " + userId + ");";
    }

    public static String deleteGlobalPreferences(int userId) {
        // The query will look like this:
        //        DELETE FROM GlobalPreferences WHERE userid=userId;
        return "DELETE FROM GlobalPreferences WHERE userid=" + userId + ";";
    }

    public static String insertDefaultGlobalPreference(String key, String value) {
        // The query will look like this:
        //        insert into GlobalPreferences  (key, value, userid) values('imagefolder', 'xxx', -1);
        return insertGlobalPreference(key, value, -1);
    }

    // CATEGORY
    public static String selectCategoriesWithProjects() {
        // The select will look like this:
        //        SELECT Category.ID, Category.Name, Category.Description, ProjectCategories.ProjectId FROM Category LEFT JOIN ProjectCategories ON Category.ID = ProjectCategories.CategoryId
        return "SELECT Category.ID, Category.Name, Category.Description, ProjectCategories.ProjectId FROM Category LEFT JOIN ProjectCategories ON Category.ID = ProjectCategories.CategoryId";
    }

    public static String insertCategory(String name, String description) {
        // The query will look like this:
        //        INSERT INTO Category (Name, Description) VALUES ('name', 'description');
        return "INSERT INTO Category (Name, Description) VALUES ('" + SqlEscaper.escapeSql(name) + "', '" + SqlEscaper.escapeSql(description) + "');";
    }

    public static String deleteCategory(int categoryId) {
        // The query will look like this:
        //        DELETE FROM Category WHERE ID=categoryId;
        return "DELETE FROM Category WHERE ID=" + categoryId + ";";
    }

    public static String updateCategory(int categoryId, String name, String description) {
        // The query will look like this:
        //        UPDATE Category SET Name='name', Description='description' WHERE ID=categoryId;
        return "UPDATE Category SET Name='" + SqlEscaper.escapeSql(name) + "', Description='" + SqlEscaper.escapeSql(description) + "' WHERE ID=" + categoryId + ";";
    }

    // PROJECT LISTS
    public static String selectProjectLists() {
        // The query will look like this:
        //        SELECT pl.ID, pl.Name, plp.ProjectID, plp.IndexOrder FROM ProjectLists  pl, ProjectListProjects plp where pl.ID==plp.ProjectListID union SELECT ID, Name, -2, 0 FROM ProjectLists where ID not in (select ProjectListId from ProjectListProjects);
        return "SELECT pl.ID, pl.Name, plp.ProjectID, plp.IndexOrder " +
            "FROM ProjectLists  pl, ProjectListProjects plp " +
            "where pl.ID==plp.ProjectListID " +
            "union " +
            "SELECT ID, Name, -2, 0 FROM ProjectLists " +
            "where ID not in (select ProjectListId from ProjectListProjects);";
    }

    public static String insertProjectList(String name) {
        // The query will look like this:
        //        insert into ProjectLists (name) values ('name');
        return "insert into ProjectLists (name) values ('" + SqlEscaper.escapeSql(name) + "');";
    }

    public static String updateProjectListName(String name, int id) {
        // The query will look like this:
        //        update ProjectLists set name='name' where Id=id;
        return "update ProjectLists set name='" + SqlEscaper.escapeSql(name) + "' where Id=" + id + ";";
    }

    /**
     * A delete followed by one insert per project, returned as a single script. Run it inside a
     * transaction, or a failure after the delete leaves the category without projects. An empty
     * list yields only the delete, which clears the category. Elements must be ProjectInformation.
     */
    public static String replaceCategoryProjects(int categoryId, ArrayList n_Projects) {
        StringBuffer updateProjectCategories = new StringBuffer();
        updateProjectCategories.append("DELETE FROM ProjectCategories WHERE CategoryId=" + categoryId + ";");

        Iterator iterator = n_Projects.iterator();
        while (iterator.hasNext()) {
            ProjectInformation projectInformation = (ProjectInformation)iterator.next();
            int projectId = projectInformation.GetProjectId();
            updateProjectCategories.append("INSERT INTO ProjectCategories (CategoryId, ProjectId) values (" + categoryId + "," + projectId + ");");
        }
        return updateProjectCategories.toString();
    }

    /**
     * Same pattern as replaceCategoryProjects: clear the list, then insert each element with its
     * IndexOrder. Elements must be ProjectListElement, and an empty collection just empties the
     * list.
     */
    public static String replaceProjectListProjects(int projectListId, Collection n_ProjectListElements) {
        StringBuffer sb = new StringBuffer();

        sb.append("delete from ProjectListProjects where ProjectListId=" + projectListId + ";");

        Iterator iterator = n_ProjectListElements.iterator();
        ProjectListElement element;

        while (iterator.hasNext()) {
            element = (ProjectListElement)iterator.next();
            sb.append("insert into ProjectListProjects (ProjectListId, ProjectId, IndexOrder) values (");
            sb.append(projectListId);
            sb.append(",");
            sb.append(element.GetProjectInformation().GetProjectId());
            sb.append(",");
            sb.append(element.GetIndexOrder());
            sb.append(");");

        }

        return sb.toString();
    }

    public static String deleteProjectList(int projectListId) {
        return "delete from ProjectLists where Id=" + projectListId + ";";
    }

    public static String selectGenerateAfterUpdateProjects() {
        return "select ProjectID, TemplateID from GenerateAfterUpdate;";
    }

    public static String selectGenerateAfterUpdateTemplates() {
        return "select TemplateID, ProjectID from GenerateAfterUpdate;";
    }

    /**
     * Joins GenerateAfterUpdate to Project by id so the caller can look templates up by project
     * name.
     */
    public static String selectTemplateIdsForProjectName(String projectName) {
        // The query will look like this:
        //        select TemplateID from GenerateAfterUpdate, Project where ProjectID=ID and Name='PROJNAME'";
        return "select TemplateID from GenerateAfterUpdate, Project where ProjectID=ID and Name='"  + SqlEscaper.escapeSql(projectName) + "';";
    }

    public static String deleteGenerateAfterUpdate(int projectId, int templateId) {
        String delete =  "delete from GenerateAfterUpdate where ProjectID=" + projectId + " and TemplateID=" + templateId + ";";
        return delete;
    }

    public static String insertGenerateAfterUpdate(int projectId, int templateId) {
        // The query will look like this:
        //        insert into GenerateAfterUpdate (ProjectID, TemplateID) values (x, y);
        return "insert into GenerateAfterUpdate (ProjectID, TemplateID) values (" + projectId + "," + templateId + ");";
    }

    public static String deleteGenerateAfterUpdateByProject(int projectId) {
        // The query will look like this:
        //        delete from GenerateAfterUpdate where ProjectID=" + projectId + ";";
        return "delete from GenerateAfterUpdate where ProjectID=" + projectId + ";";
    }

    public static String deleteGenerateAfterUpdateByTemplate(int templateId) {
        // The query will look like this:
        //        delete from GenerateAfterUpdate where TemplateID=" + templateId + ";";
        return "delete from GenerateAfterUpdate where TemplateID=" + templateId + ";";
    }

    public static String selectSchedulerReports() {
        // The query will look like this:
        //        select SchedulerId, ProjectId, ReportId from SchedulerReports;
        return "select SchedulerId, ProjectId, ReportId from SchedulerReports;";
    }

    public static String insertSchedulerReport(int schedulerId, int projectId, int reportId) {
        // The query will look like this:
        //        insert into SchedulerReports (SchedulerId, ProjectId, ReportId)
        // values(1,1,1);
        return "insert into SchedulerReports (SchedulerId, ProjectId, ReportId) values (" + schedulerId + "," + projectId + "," + reportId + ");";
    }

    public static String deleteSchedulerReports(int schedulerId) {
        // The query will look like this:
        //        delete from SchedulerReports where SchedulerId=" + schedulerId + ";";
        return "delete from SchedulerReports where SchedulerId=" + schedulerId + ";";
    }

    public static String selectUserProfiles() {
        // The query will look like this:
        //        select id, username, password, accessLevel from UserProfiles;";
        return "select id, username, password, accessLevel from UserProfiles;";
    }

    public static String selectUserProfileByUsername(String username) {
        // The query will look like this:
        //        select id, username, password, accessLevel from UserProfiles where username='" +
        //        username + "';";
        return "select id, username, password, accessLevel from UserProfiles where username='" + SqlEscaper.escapeSql(username) + "';";
    }

    public static String deleteUserProfile(int profileId) {
        // The query will look like this:
        //        delete from UserProfiles where id=" + profileId + ";";
        return "delete from UserProfiles where id=" + profileId + ";";
    }

    /**
     * Only password and access level are updated, and the username is never changed here. The
     * stored password is the encoded value from GetEncPassword().
     */
    public static String updateUserProfile(UserProfile n_UserProfile) {
        // The query will look like this:
        //        update UserProfiles set password='" + password + "',accessLevel=" + accessLevel +
        //        " where id=" + profileId + ";";
        String password = n_UserProfile.GetEncPassword();
        password = SqlEscaper.escapeSql(password);
        return "update UserProfiles set password='" + password + "',accessLevel=" +
                n_UserProfile.GetAccessGroupLevelId() + " where id=" + n_UserProfile.GetId() + ";";
    }

    public static String insertUserProfile(UserProfile n_UserProfile) {
        // The query will look like this:
        //        insert into UserProfiles (username, password, accessLevel) values('" + username +
        //        "', '" + password + "', " + accessLevel + ");";
        String username = n_UserProfile.GetUserName();
        String password = n_UserProfile.GetEncPassword();
        username = SqlEscaper.escapeSql(username);
        password = SqlEscaper.escapeSql(password);
        return "insert into UserProfiles (username, password, accessLevel) values('" + username +
                "', '" + password + "', " + n_UserProfile.GetAccessGroupLevelId() + ");";
    }

    public static String selectAccessGroups() {
        // The query will look like this:
        //        "select ID, Name from AccessGroup;"
        return "select ID, Name from AccessGroup;";
    }

    /**
     * Moves every user at one access level to another, for example before deleteAccessGroup
     * removes the old group.
     */
    public static String updateUserAccessLevel(int accessLevel, int accessLevelNew) {
        // The query will look like this:
        //        "update UserProfiles set accessLevel=" + accessLevelNew + " where accessLevel=" +
        //        accessLevel + ";"
        return "update UserProfiles set accessLevel=" + accessLevelNew + " where accessLevel=" + accessLevel + ";";
    }

    public static String deleteAccessGroup(int id) {
        // The query will look like this:
        //        "delete from AccessGroup where ID=" + id + ";"
        return "delete from AccessGroup where ID=" + id + ";";
    }

    public static String insertAccessGroup(String name) {
        // The query will look like this:
        //        "insert into AccessGroup (name) values('" + name + "');"
        return "insert into AccessGroup (name) values('" + SqlEscaper.escapeSql(name) + "');";
    }

    public static String updateAccessGroup(AccessGroup n_AccessGroup) {
        // The query will look like this:
        //        "update AccessGroup set name=" + "'" + name + "'" + " where ID=" + id + ";"
        return "update AccessGroup set name='" + SqlEscaper.escapeSql(n_AccessGroup.GetName()) + "' where ID=" + n_AccessGroup.GetId() + ";";
    }

    public static String insertAccessGroupRight(int groupId, int resourceId) {
        // The query will look like this:
        //        "insert into AccessGroupRights values(" + groupId + ", " + resourceId + ");"
        return "insert into AccessGroupRights values(" + groupId + ", " + resourceId + ");";
    }

    public static String deleteAccessGroupRights(int groupId) {
        // The query will look like this:
        //        "delete from AccessGroupRights where GID=" + groupId + ";"
        return "delete from AccessGroupRights where GID=" + groupId + ";";
    }

    public static String selectAccessGroupRights(int groupId) {
        // The query will look like this:
        //        "select RID from AccessGroupRights where GID=" + groupId + ";"
        return "select RID from AccessGroupRights where GID=" + groupId + ";";
    }

    public static String selectAnalysisData(int websiteUrlId, int date) {
        // The query will look like this:
        //        "select PageRank, AlexaRank, DomainIp from AnalysisData where WebsiteURLId=" +
        //        websiteUrlId + " and Date=" + date + ";"
        return "select PageRank, AlexaRank, DomainIp from AnalysisData where WebsiteURLId=" + websiteUrlId + " and Date=" + date + ";";
    }

    public static String deleteAnalysisData(int websiteUrlId, int date) {
        // The query will look like this:
        //        "delete from AnalysisData where WebsiteURLId=" + websiteUrlId + " and Date=" + date
        // + ";"
        return "delete from AnalysisData where WebsiteURLId=" + websiteUrlId + " and Date=" + date + ";";
    }

    /**
     * The values are appended in the order site id, domain rank, page rank, host, and julian day,
     * matching the columns WebsiteURLId, PageRank, AlexaRank, DomainIp, and Date in that order.
     */
    public static String insertAnalysisData(SiteDownloader n_SiteDownloader) {
        // The query will look like this:
        //        insert into AnalysisData (WebsiteURLId, PageRank, AlexaRank, DomainIp, Date)
        //        values(websiteUrlId,pageRank,alexaRank, 'domainIp',date);
        return "insert into AnalysisData (WebsiteURLId, PageRank, AlexaRank, DomainIp, Date) values(" + n_SiteDownloader.getSiteId() + "," + n_SiteDownloader.getDomainRank() + "," + n_SiteDownloader.getPageRank() + ", '" + SqlEscaper.escapeSql(n_SiteDownloader.getHost()) + "'," + n_SiteDownloader.getJulianDay() + ");";
    }

    /**
     * Maps the folder type to a ContactID filter: -1→0, 0→-2, 1→-3, 2→-4, 3→contactid>=0, 4→-5.
     * The stored values come from insertContactHistory, so both mappings must change together.
     * Rows with date -1 are left out.
     */
    public static String selectContactHistory(int type) {
        // The query will look like this:
        //        select Sender, Recipient, CC, BCC, Time, Subject, Message, Date, Read, ID, UID from
        //        ContactHistory where contactid=" + contactid + " and date!=-1;"
        String contactid = null;
        if (type == -1) {
            contactid = "contactid=0";
        } else if (type == 0) {
            contactid = "contactid=-2";
        } else if (type == 1) {
            contactid = "contactid=-3";
        } else if (type == 2) {
            contactid = "contactid=-4";
        } else if (type == 3) {
            contactid = "contactid>=0";
        } else if (type == 4) {
            contactid = "contactid=-5";
        }
        return "select Sender, Recipient, CC, BCC, Time, Subject, Message, Date, Read, ID, UID from ContactHistory where " + contactid + " and date!=-1;";
    }

    public static String updateContactHistoryContact(int historyid, int contactid) {
        // The query will look like this:
        //        "update ContactHistory set contactid=" + contactid + " where ID=" + historyid +
        //        ";"
        return "update ContactHistory set contactid=" + contactid + " where ID=" + historyid + ";";
    }

    public static String selectContactHistoryUids() {
        // The query will look like this:
        //         select UID from ContactHistory;
        return "select UID from ContactHistory;";
    }

    /**
     * Counts unread rows (read=0) using the same type-to-ContactID mapping as
     * selectContactHistory, except that type 3 uses contactid>0, and any other value falls back to
     * contactid=0.
     */
    public static String selectUnreadContactCount(int contact) {
        // The query will look like this:
        //        select count(*) from ContactHistory where contactid=" + contact + " and date!=-1 and read=0;
        String contactid = null;
        if (contact == -1) {
            contactid = "contactid=0";
        } else if (contact == 0) {
            contactid = "contactid=-2";
        } else if (contact == 1) {
            contactid = "contactid=-3";
        } else if (contact == 2) {
            contactid = "contactid=-4";
        } else if (contact == 3) {
            contactid = "contactid>0";
        } else if (contact == 4) {
            contactid = "contactid=-5";
        } else {
            contactid = "contactid=0";
        }
        return "select count(*) from ContactHistory where " + contactid + " and date!=-1 and read=0;";
    }

    public static String markContactHistoryRead(int selection) {
        // The query will look like this:
        //        update ContactHistory set READ=1 where ID=" + selection + ";
        return "update ContactHistory set READ=1 where ID=" + selection + ";";
    }

    /**
     * Stores ContactID by type: 3→0, 0→-2, 1→-3, 2→-4. These are the values selectContactHistory
     * and selectUnreadContactCount filter on.
     */
    public static String insertContactHistory(EmailMessage n_EmailMessage, int n_ContactType) {
        // The query will look like this:
        //        insert into ContactHistory (ContactID, Date, Time, Sender, Recipient, CC, BCC,
        //        Subject, Message, RequestSent, ErrorMessage, Read, UID) values (0, date, time,
        //        'sender', 'recipient', 'cc', 'bcc', 'subject', 'message', 1, '' , 1,'uid');
        String contactid = null;
        if (n_ContactType == 3) {
            contactid = "0";
        } else if (n_ContactType == 0) {
            contactid = "-2";
        } else if (n_ContactType == 1) {
            contactid = "-3";
        } else if (n_ContactType == 2) {
            contactid = "-4";
        }

        StringBuffer insertStatement = new StringBuffer();
        insertStatement.append("insert into ContactHistory ");
        insertStatement.append("(ContactID, Date, Time, Sender, Recipient, CC, BCC, Subject, Message, RequestSent, ErrorMessage, Read, UID) ");
        insertStatement.append("values (");
        insertStatement.append(contactid);
        // When the julian day or the time is unknown (-1), the raw date string goes into Date and
        // a single space into Time. Otherwise the two numbers are stored.
        if (n_EmailMessage.getJulianDay() == -1 || n_EmailMessage.getTimeSeconds() == -1) {
            insertStatement.append(", '");
            insertStatement.append(SqlEscaper.escapeSql(n_EmailMessage.getDateString())).append("', " + "' '" + ",");
        } else {
            insertStatement.append(", ");
            insertStatement.append(n_EmailMessage.getJulianDay());
            insertStatement.append(", ");
            insertStatement.append(n_EmailMessage.getTimeSeconds());
            insertStatement.append(", ");
        }
        String from = "";
        if (n_EmailMessage.getFrom() != null) {
            from = SqlEscaper.escapeSql(n_EmailMessage.getFrom());
        }
        insertStatement.append("'").append(from).append("', ");

        String to = "";
        if (n_EmailMessage.getTo() != null) {
            to = SqlEscaper.escapeSql(n_EmailMessage.getTo());
        }
        insertStatement.append("'").append(to).append("', ");

        String cc = "";
        if (n_EmailMessage.getCc() != null) {
            cc = SqlEscaper.escapeSql(n_EmailMessage.getCc());
        }
        insertStatement.append("'").append(cc).append("', ");

        // The BCC column is filled from getPriority().
        String bcc = "";
        if (n_EmailMessage.getPriority() != null) {
            bcc = SqlEscaper.escapeSql(n_EmailMessage.getPriority());
        }
        insertStatement.append("'").append(bcc).append("', ");

        String subject = "";
        if (n_EmailMessage.getSubject() != null) {
            subject = SqlEscaper.escapeSql(n_EmailMessage.getSubject());
        }
        insertStatement.append("'").append(subject).append("', ");

        String message = EmailClient.extractBodyText(n_EmailMessage);
        message = SqlEscaper.escapeSql(message);
        insertStatement.append("'").append(message).append("', ");

        // RequestSent is always 1 and ErrorMessage is always empty.
        insertStatement.append("1").append(", ");
        insertStatement.append("'").append("").append("' ");

        // Read is 1 only for type 3, so only those rows start out as read, and the others count
        // toward selectUnreadContactCount.
        if(n_ContactType != 3) {
            insertStatement.append(", 0,'");
        } else {
            insertStatement.append(", 1,'");
        }

        insertStatement.append(SqlEscaper.escapeSql(n_EmailMessage.getId()));
        insertStatement.append("');");

        return insertStatement.toString();
    }

    public static String selectQuickTexts() {
        // The query will look like this:
        //        select QuickText from QuickText;
        return "select QuickText from QuickText;";
    }

    public static String deleteQuickTexts() {
        // The query will look like this:
        //        delete from QuickText;
        return "delete from QuickText;";
    }

    public static String insertQuickText(String text) {
        // The query will look like this:
        //        insert into QuickText values('" + text + "');
        return "insert into QuickText values('" + SqlEscaper.escapeSql(text) + "');";
    }

    public static String selectUserProfileByCredentials(String username, String password) {
        // The query will look like this:
        //        select * from UserProfiles where username='" + username + "' and password='" +
        // password + "';");
        return "select * from UserProfiles where username='" + SqlEscaper.escapeSql(username) + "' and password='" + SqlEscaper.escapeSql(password) + "';";
    }

    public static String selectUserAccessLevels() {
        // The query will look like this:
        //        "select accesslevel from UserProfiles;";
        return "select accesslevel from UserProfiles;";
    }

    /**
     * Falls back to userId -1, the default preferences, when no user profile is set.
     */
    public static String selectGlobalPreferencesForCurrentUser() {
        // The query will look like this:
        //        select * from GlobalPreferences where userId=" + userId +
        return "select * from GlobalPreferences where userId=" + (AbstractApplication.GetUserProfile() == null ? - 1 : AbstractApplication.GetUserProfile().GetId()) + ";";
    }

    public static String selectAccessGroupName(int resourceId) {
        //        "select Name from AccessGroup where ID=" + resourceId + ";";
        return "select Name from AccessGroup where ID=" + resourceId + ";";
    }

    // LAYOUTS
    public static String selectLayouts() {
        return "select name,reports from layouts;";
    }
    
    public static String deleteLayouts() {
        return "delete from layouts;";
    }
    
    public static String insertLayout(ReportLayout n_ReportLayout) {
        return "insert into layouts values('" + SqlEscaper.escapeSql(n_ReportLayout.getName()) + "','"
            + SqlEscaper.escapeSql(n_ReportLayout.toStorageString()) + "');";
    }
    
    public static String deleteProxy(ProxySettings n_settings)
    {
        // The row id comes from getProxyMode().
        return "DELETE FROM Proxies WHERE ID=" + n_settings.getProxyMode() + ";";
    }

    /**
     * A getProxyMode() of -1 means the proxy has no stored row yet, so an INSERT is built. Any
     * other value is the row ID to update. The column/getter pairs are the same in both branches
     * and must stay in step.
     */
    public static String saveProxy(ProxySettings n_Proxy)
    {
        if(n_Proxy.getProxyMode()==-1)
        {
            StringBuffer sb=new StringBuffer("INSERT INTO Proxies (Server, User, Password, UseAuthentication, Port, UseNTLM, IsDefault) values(");
            sb.append("'"+SqlEscaper.escapeSql(n_Proxy.getUsername())+"',");
            sb.append("'"+SqlEscaper.escapeSql(n_Proxy.getRealm())+"',");
            sb.append("'"+SqlEscaper.escapeSql(n_Proxy.getScheme())+"',");
            sb.append(toSqlBoolean(n_Proxy.isPreemptive())+",");
            sb.append(n_Proxy.getTimeout()+",");
            sb.append(toSqlBoolean(n_Proxy.isUseNtlm())+",");
            sb.append(toSqlBoolean(n_Proxy.isConfigured())+");");
            return sb.toString();
        }
        else
        {
            StringBuffer sb=new StringBuffer("UPDATE Proxies SET ");
            sb.append("Server='"+SqlEscaper.escapeSql(n_Proxy.getUsername())+"',");
            sb.append("User='"+SqlEscaper.escapeSql(n_Proxy.getRealm())+"',");
            sb.append("Password='"+SqlEscaper.escapeSql(n_Proxy.getScheme())+"',");
            sb.append("UseAuthentication="+toSqlBoolean(n_Proxy.isPreemptive())+",");
            sb.append("Port="+n_Proxy.getTimeout()+",");
            sb.append("UseNTLM="+toSqlBoolean(n_Proxy.isUseNtlm())+",");
            sb.append("IsDefault="+toSqlBoolean(n_Proxy.isConfigured())+" ");
            sb.append("WHERE ID="+n_Proxy.getProxyMode()+";");
            return sb.toString();
        }
    }
    
    public static String selectProxyCategories()
    {
        return "SELECT * FROM ProxiesCategories;";
    }

    public static String selectProxiesInCategory(int n_categoryId)
    {
        StringBuffer sb=new StringBuffer();
        sb.append("SELECT ProxyID FROM ProxiesCategoriesProxies WHERE CategoryID = ");
        sb.append(n_categoryId);
        sb.append(";");
        return sb.toString();
    }

    public static String selectUngroupedProxies()
    {
        StringBuffer sb=new StringBuffer();
        // GROUP BY Server keeps one row per server, so duplicate servers appear once. Ordered by
        // ID.
        sb.append("SELECT ID FROM Proxies WHERE ID NOT IN (SELECT ProxyID FROM ProxiesCategoriesProxies) GROUP BY Server ORDER BY ID;");
        return sb.toString();
    }
    
    public static String deleteProxyCategory(ProxySettingsGroup n_Group)
    {
    	return "DELETE FROM ProxiesCategories WHERE ID = " + n_Group.getGroupIndex() + ";";
    }

    public static String deleteProxyCategoryLinks(ProxySettingsGroup n_Group)
    {
        return "DELETE FROM ProxiesCategoriesProxies WHERE CategoryID = " + n_Group.getGroupIndex() + ";";
    }

    public static String insertProxyCategory(ProxySettingsGroup n_Group)
    {
        StringBuffer sb=new StringBuffer("INSERT INTO ProxiesCategories (Name) VALUES('");
        String name =SqlEscaper.escapeSql(n_Group.getGroupName());
        sb.append(name + "');");
        return sb.toString();
    }

    public static String updateProxyCategory(ProxySettingsGroup n_Group)
    {
        StringBuffer sb=new StringBuffer("UPDATE ProxiesCategories SET Name = '"); 
        String newName=SqlEscaper.escapeSql(n_Group.getGroupName());
        sb.append(newName + "'");
        sb.append(" WHERE ID = " + n_Group.getGroupIndex() + ";");
        return sb.toString();
    }
    
    public static String proxiesOfCategoryQuery(int n_Group)
    {
        // SELECT ProxyID FROM ProxiesCategoriesProxies WHERE CategoryID=n_Group;
        return "SELECT ProxyID FROM ProxiesCategoriesProxies WHERE CategoryID=" + n_Group + ";";
    }

    public static String insertProxyCategoryLink(int n_Group,int n_ProxyId)
    {
    	StringBuffer sb=new StringBuffer("INSERT INTO ProxiesCategoriesProxies (CategoryID, ProxyID) VALUES(");
    	sb.append(n_Group);
    	sb.append(", " + n_ProxyId + ");");
    	return sb.toString();
    }
    
    public static String selectProxies()
    {
        // GROUP BY Server returns one row per server, like selectUngroupedProxies.
        return "SELECT ID, Server, User, Password, UseAuthentication, Port, UseNTLM, IsDefault from Proxies GROUP BY Server ORDER BY ID;";
    }

    

    /**
     * Booleans are stored as 1 and 0.
     */
    protected static String toSqlBoolean(boolean n_Value) 
    {
        return n_Value ? "1" : "0";
    }

    /**
     * Active means Status is none of 4, 5, 7, 9, 11 or 12 and the row was refreshed within the
     * last 600000 ms. For example, at now = 1,000,000 ms, LastRecordTime must exceed 400,000. Keep
     * the status list in step with selectInactivePrjUpdates and countInactivePrjUpdates.
     */
    public static String selectActivePrjUpdates()
    {
        long currentTimeMillis = System.currentTimeMillis();
        
        // records not refreshed in the last 600000 ms (ten minutes) count as inactive
        return "SELECT PrjID, Percent, StartAt, WorkerLeftStep1, " +
                    "WorkerLeftStep2, EstimatePerWorker, IP, User, " +
                    "LaunchSource, LastRecordTime, Status, ParentID, Name " +
                    "FROM PrjUpdate, Project PRJ " +
                    "WHERE PrjID=PRJ.ID AND " +
                    " Status!=4" +
                    " AND Status!=5" +
                    " AND Status!=7" +
                    " AND Status!=9" +
                    " AND Status!=11" +
                    " AND Status!=12" +
                    " AND LastRecordTime>" + (currentTimeMillis - 600000L) + ";";
    }

    /**
     * The complement of selectActivePrjUpdates: one of the listed statuses, or not refreshed for
     * more than 600000 ms. Each call reads the clock itself, so the cut-off moves between calls.
     */
    public static String selectInactivePrjUpdates()
    {
        long currentTimeMillis = System.currentTimeMillis();
        
        return  "SELECT PrjID, Percent, StartAt, WorkerLeftStep1, " +
                "WorkerLeftStep2, EstimatePerWorker, IP, User, " +
                "LaunchSource, LastRecordTime, Status, ParentID, Name " +
                "FROM PrjUpdate, Project PRJ " +
                "WHERE PrjID=PRJ.ID AND " +
                " (Status=4" +
                " OR Status=5" +
                " OR Status=7" +
                " OR Status=12" +
                " OR Status=9" +
                " OR Status=11" +
                " OR LastRecordTime<" + (currentTimeMillis - 600000L) + ");";
    }
    
    /**
     * Counts the rows that selectInactivePrjUpdates() returns.
     */
	public static String countInactivePrjUpdates() {
        // The filter must stay identical to selectInactivePrjUpdates so the count matches the rows
        // returned.
        long currentTimeMillis = System.currentTimeMillis();
        
        return "SELECT COUNT(*) " +
	        "FROM PrjUpdate, Project PRJ " +
	        "WHERE PrjID=PRJ.ID AND " +
	        " (Status=4" +
	        " OR Status=5" +
	        " OR Status=7" +
	        " OR Status=12" +
	        " OR Status=9" +
	        " OR Status=11" +
	        " OR LastRecordTime<" + (currentTimeMillis - 600000L) + ");";
	}	
    
    /**
     * Active multiple updates are those with Status not 4 or 5 and refreshed within the last
     * 600000 ms.
     */
    public static String selectActiveMultipleUpdates()
    {
    	long currentTimeMillis = System.currentTimeMillis();
    	
        return  "SELECT CurrentPrj, Percent, StartAt, IP, User, LaunchSource, LastRecordTime, " +
        		"Status, List, Projects, SchedulerID, Estimate " +
        		"FROM MultipleUpdate " +
                "WHERE Status!=4" +
                " AND Status!=5" +
                " AND LastRecordTime>" + (currentTimeMillis - 600000L) + ";";
    }
    
    /**
     * A multiple update is inactive if it is finished (Status 4 or 5), stale by more than 600000
     * ms, or has any child PrjUpdate (ParentID equal to its StartAt) that is itself inactive under
     * the selectInactivePrjUpdates rules.
     */
    public static String selectInactiveMultipleUpdates()
    {
        long currentTimeMillis = System.currentTimeMillis();
        
        return  "SELECT CurrentPrj, Percent, StartAt, IP, User, LaunchSource, LastRecordTime, " +
        		"Status, List, Projects, SchedulerID " +
        		"FROM MultipleUpdate " +
                "WHERE Status=4" +
                " OR Status=5" +
                " OR LastRecordTime<" + (currentTimeMillis - 600000L) +
                " OR StartAt IN (" +
                " SELECT ParentID FROM PrjUpdate " + 
                " WHERE MultipleUpdate.StartAt=ParentID AND " +
                " (Status=4" +
                " OR Status=5" +
                " OR Status=7" +
                " OR Status=9" +
                " OR Status=11" +
                " OR Status=12" +
                " OR LastRecordTime<" + (currentTimeMillis - 600000L) + "));";
    }

	/**
	 * When false, counts the same rows as selectInactiveMultipleUpdates, including the child
	 * PrjUpdate check. When true, only the update's own Status and LastRecordTime are tested.
	 */
	public static String countMultipleUpdates(boolean withSchedulerUpdates) {
        long currentTimeMillis = System.currentTimeMillis();
        
	    if (false == withSchedulerUpdates) {
	        return "SELECT COUNT(*) " +
            		"FROM MultipleUpdate " +
                    "WHERE Status=4" +
                    " OR Status=5" +
                    " OR LastRecordTime<" + (currentTimeMillis - 600000L) +
                    " OR StartAt IN (" +
                    " SELECT ParentID FROM PrjUpdate " + 
                    " WHERE MultipleUpdate.StartAt=ParentID AND " +
                    " (Status=4" +
                    " OR Status=5" +
                    " OR Status=7" +
                    " OR Status=12" +
                    " OR Status=9" +
                    " OR Status=11" +
                    " OR LastRecordTime<" + (currentTimeMillis - 600000L) + "));";
	    } else {
	        return   "SELECT COUNT(*) " +
            		 "FROM MultipleUpdate " +
                     "WHERE Status=4" +
                     " OR Status=5" +
                     " OR LastRecordTime<" + (currentTimeMillis - 600000L) + ";";
	    }
	}

    /**
     * The values are appended in column order: pending uploads and downloads go to WorkerLeftStep1
     * and WorkerLeftStep2, chunk size to EstimatePerWorker, and getStartTime2() to ParentID.
     * ParentID is what the multiple-update queries compare against MultipleUpdate.StartAt.
     */
    public static String insertPrjUpdate(TaskProgress n_TaskProgress)
    {
        return  "INSERT OR ROLLBACK INTO PrjUpdate (  " + 
                "PrjID, " +
                "Percent, " +
                "StartAt, " +
                "WorkerLeftStep1, " +
                "WorkerLeftStep2, " +
                "EstimatePerWorker, " +
                "IP, " +
                "User, " +
                "LaunchSource, " +
                "LastRecordTime, " +
                "Status, " +
                "ParentID" +
                ") VALUES(" +
                n_TaskProgress.getTaskId() + "," +
                n_TaskProgress.getState() + "," +
                n_TaskProgress.getStartTime() + "," +
                n_TaskProgress.getPendingUploads() + "," +
                n_TaskProgress.getPendingDownloads() + "," +
                n_TaskProgress.getChunkSize() + "," +
                "'" + SqlEscaper.escapeSql(n_TaskProgress.getDescription()) + "'," +
                "'" + SqlEscaper.escapeSql(n_TaskProgress.getName()) + "'," +
                n_TaskProgress.getKind() + "," +
                n_TaskProgress.getEndTime() + "," +
                n_TaskProgress.getResult() + "," +
                n_TaskProgress.getActualStartTime() +
                ");";
    }

    public static String updatePrjUpdate(TaskProgress n_TaskProgress)
    {
        return  "UPDATE OR ROLLBACK PrjUpdate " +
                "SET " +
                "Percent=" + n_TaskProgress.getState() + "," +
                "WorkerLeftStep1=" + n_TaskProgress.getPendingUploads() + "," +
                "WorkerLeftStep2=" + n_TaskProgress.getPendingDownloads() + "," +
                "EstimatePerWorker=" + n_TaskProgress.getChunkSize() + "," +
                "LaunchSource=" + n_TaskProgress.getKind() + "," +
                "LastRecordTime=" + n_TaskProgress.getEndTime() + "," +
                "Status=" + n_TaskProgress.getResult() + " " +
                "WHERE ID=" + n_TaskProgress.getId() + ";"; 
    }
    
    public static String selectPrjUpdateRunStatus(TaskProgress n_TaskProgress)
    {
        return  "SELECT RunStatus " +
        		"FROM PrjUpdate " + 
                " WHERE ID=" + n_TaskProgress.getId() + ";"; 
    }

    /**
     * Marks every PrjUpdate row that shares this StartAt, not just one row by ID.
     */
    public static String updatePrjUpdateRunStatusByStartAt(TaskProgress n_TaskProgress)
    {
        return  "UPDATE PrjUpdate " +
                "SET " +
                "RunStatus=10" +
                " WHERE StartAt=" + n_TaskProgress.getStartTime() + ";"; 
    }
    
    /**
     * Estimate always starts at 0. updateMultipleUpdate later writes it from getLastModified().
     * SchedulerID is filled from getProjectCount().
     */
    public static String insertMultipleUpdate(ProjectListItem n_ProjectListItem)
    {
        return  "INSERT OR ROLLBACK INTO MultipleUpdate " +
                "(CurrentPrj, Percent, StartAt, IP, User, LaunchSource, LastRecordTime, Status, Estimate, List, Projects, SchedulerID) " +
                "VALUES(" +
                n_ProjectListItem.getRowIndex() + "," +
                n_ProjectListItem.getState() + "," +
                n_ProjectListItem.getStartTime() + "," +
                "'" + SqlEscaper.escapeSql(n_ProjectListItem.getName()) + "'," +
                "'" + SqlEscaper.escapeSql(n_ProjectListItem.getDescription()) + "'," +
                n_ProjectListItem.getKind() + "," +
                n_ProjectListItem.getEndTime() + "," +
                n_ProjectListItem.getResult() + ", 0, " + // Estimate is inserted as 0
                "'" + SqlEscaper.escapeSql(n_ProjectListItem.getLabelText()) + "'," +
                "'" + SqlEscaper.escapeSql(n_ProjectListItem.getNamesText()) + "', " +
                n_ProjectListItem.getProjectCount() + ");";
    }

    public static String updateMultipleUpdate(ProjectListItem n_ProjectListItem)
    {
        return  "UPDATE OR ROLLBACK MultipleUpdate " +
                "SET " +
                "CurrentPrj=" + n_ProjectListItem.getRowIndex() + ", " + 
                "Percent=" + n_ProjectListItem.getState() + "," +
                "LastRecordTime=" + n_ProjectListItem.getEndTime() + "," +
                "Status=" + n_ProjectListItem.getResult() + ", " + 
                "Estimate=" + n_ProjectListItem.getLastModified() +  " " +
                "WHERE ID=" + n_ProjectListItem.getId() + ";"; 
        }

    /**
     * Returns "" for a null event. PrjParentID and MultiParentID are filled from
     * getProjectCreatedTime() and getProjectUpdatedTime(), the keys selectUserLog filters on.
     */
    public static String insertUserLogEntry(LogEvent logEvent)
    {
        StringBuffer insertSql = new StringBuffer();
        if (null == logEvent)
        {
            return insertSql.toString();
        }
        insertSql.append("INSERT OR ROLLBACK INTO UserLogger (Type, Source, ProjectName, Date, Time, ");
        insertSql.append("Message, ");
    	insertSql.append("PrjParentID, MultiParentID");//keys for parent Project and Multiple
        insertSql.append(")");
        insertSql.append(" VALUES (");
        insertSql.append(logEvent.type);
        insertSql.append(", ");
        insertSql.append(logEvent.source);
        insertSql.append(", '");
        insertSql.append(SqlEscaper.escapeSql(logEvent.project));
        insertSql.append("', ");
        insertSql.append(logEvent.julianDay);
        insertSql.append(", ");
        insertSql.append(logEvent.timestamp);
        insertSql.append(", '");
        insertSql.append(SqlEscaper.escapeSql(logEvent.description));

        insertSql.append("',");
        insertSql.append(logEvent.getProjectCreatedTime());//PrjParentID
        insertSql.append(",");
        insertSql.append(logEvent.getProjectUpdatedTime());//MultiParentID
        insertSql.append(");");
        return insertSql.toString();
    }
    
    public static String deleteUserLog()
    {
    	return "DELETE FROM UserLogger;";
    }
    
    public static String selectUserLogDates()
    {
    	return "SELECT DISTINCT Date FROM UserLogger;";
    }
    
    public static String selectUserLogByProject(String projectName)
    {
        StringBuffer selectUserLogSql = new StringBuffer();
        selectUserLogSql.append("SELECT Type, Source, Date, Time FROM UserLogger");
        selectUserLogSql.append(" where ProjectName='" + SqlEscaper.escapeSql(projectName) + "';"); 
        return selectUserLogSql.toString();
    }

    /**
     * Builds one WHERE clause from at most one date filter: an exact day, or else a whole month
     * when year > 0, or else parent ids only. Optional parent ids and type are then added with
     * AND. A value of -1 for a parent id or type means "no filter".
     */
    public static String selectUserLog(int year, int month,
							    		long parenPrjId, long parentMultiId,
							    		JulianDay date, int type)
    {
    	// Stays true until a WHERE has been written, so the type filter knows whether to start
    	// with WHERE or AND.
    	boolean filtered = true;
    	
        StringBuffer selectUserLogSql = new StringBuffer();
        selectUserLogSql.append("SELECT Type, Source, ProjectName, Date, Time FROM UserLogger");

        if(null!=date && date.mDay != -1)
        {
        	selectUserLogSql.append(" WHERE Date=");
        	filtered = false;
        	selectUserLogSql.append(date.mDay );
            
            if(parenPrjId != -1)
            {
            	selectUserLogSql.append(" AND PrjParentID=");
            	selectUserLogSql.append(parenPrjId);
            }

         
            if(parentMultiId != -1)
            {
            	selectUserLogSql.append(" AND MultiParentID=");
            	selectUserLogSql.append(parentMultiId);
            }
            
        } else  if(year > 0 )
        {

        	// Calendar.MONTH is zero-based, so month 0 is January. The calendar keeps the current
        	// time of day, but only the julian day number is used.
        	Calendar cal = new GregorianCalendar();
        	cal.set(Calendar.YEAR, year);
        	cal.set(Calendar.MONTH, month);
        	cal.set(Calendar.DAY_OF_MONTH, 1);
        	int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        	
	        selectUserLogSql.append(" WHERE Date in (");
	        filtered = false;
	        int i = 1;
	        // Days before the month's last day are written inside the loop and the last day after
	        // it, giving one julian day per day of the month.
	        for(; i< lastDay; i++)
	        {
	        	cal.set(Calendar.DAY_OF_MONTH, i);
	        	selectUserLogSql.append(new JulianDay(cal.getTime()).GetJulianDay());
	        	selectUserLogSql.append(", ");
	        }
	        	cal.set(Calendar.DAY_OF_MONTH, i);
	        	selectUserLogSql.append(new JulianDay(cal.getTime()).GetJulianDay());
	        	

	            selectUserLogSql.append(")");
	            if(parenPrjId != -1)
	            {
	            	selectUserLogSql.append(" AND PrjParentID=");
	            	selectUserLogSql.append(parenPrjId);
	            }

	         
	            if(parentMultiId != -1)
	            {
	            	selectUserLogSql.append(" AND MultiParentID=");
	            	selectUserLogSql.append(parentMultiId);
	            }      	
        }
        else if(parenPrjId != -1 || parentMultiId != -1)
        {
        	// Written only when at least one parent id is set. The inner AND appears only when
        	// both ids are present.
        	selectUserLogSql.append(" WHERE ");
        	filtered = false;
        	
        	if(parenPrjId != -1)
            {
            	selectUserLogSql.append(" PrjParentID=");
            	selectUserLogSql.append(parenPrjId);
            	
            	if(parentMultiId != -1)
            		selectUserLogSql.append(" AND ");
            }

         
            if(parentMultiId != -1)
            {
            	selectUserLogSql.append(" MultiParentID=");
            	selectUserLogSql.append(parentMultiId);
            }
        	
        }
        
        // Adds the type filter with WHERE or AND depending on whether a filter was already
        // written.
        if(type != -1)
        {
	        if(!filtered)
	        {
	        	selectUserLogSql.append(" AND Type=");
	        	selectUserLogSql.append(type);  		
	        } else
	        {
	        	selectUserLogSql.append(" WHERE Type=");
	            selectUserLogSql.append(type);        	
	        }
        }

        selectUserLogSql.append(";");
        return selectUserLogSql.toString();
    }
    
    public static String selectUserProjects()
    {
    	return "SELECT UserID, Project FROM UserProjects;";
    }
    
    public static String deleteUserProjects()
    {
    	return "DELETE FROM UserProjects;";
    }

    public static String insertUserProject(String userId, String project)
    {
    	return "INSERT INTO UserProjects (UserID,Project) VALUES ('"
    	+ SqlEscaper.escapeSql(userId)
    	+ "', '"
    	+ SqlEscaper.escapeSql(project)
    	+ "');";
    }

    public static String updateUserProject(String oldProject, String newProject)
    {
    	return "UPDATE UserProjects SET Project='"
    	+ SqlEscaper.escapeSql(newProject)
    	+ "' WHERE Project='"
    	+ SqlEscaper.escapeSql(oldProject)
    	+ "';";
    }
    
    public static String deleteClientEmails()
    {
    	return "DELETE FROM ClientEmails;";
    }

    public static String insertClientEmail(ClientEmail n_ClientEmail)
    {
    	return "INSERT INTO ClientEmails VALUES('"
    	+ SqlEscaper.escapeSql(n_ClientEmail.getName())
    	+ "','"
    	+ SqlEscaper.escapeSql(n_ClientEmail.getAddress())
    	+ "');";
    }
    
    public static String selectClientEmails()
    {
    	return "SELECT Name, Email FROM ClientEmails;";
    }

    public static String selectProjectFtpIds(int projectId)
    {
        // The select will look like this:
        //        SELECT FTPID FROM ProjectFTPs WHERE ProjectID=projectId
        return "SELECT FTPID FROM ProjectFTPs WHERE ProjectID=" + projectId + ";";        
    }

    /**
     * One INSERT per profile, separated by newlines. A null or empty list returns "". The FTP id
     * is read from getSocketTimeout(), the same value used as the FTPProfiles row id, and elements
     * must be FtpSettings.
     */
    public static String insertProjectFtps(ArrayList n_ProjectsFtps, int projectId)
    {
    	StringBuffer sb = new StringBuffer("");
    	if(null != n_ProjectsFtps && n_ProjectsFtps.size() > 0)
    	{
	    	for(int i= 0; i < n_ProjectsFtps.size(); i++)
	    	{
	        // The insert will look like this:
	        //        INSERT INTO ProjectFTPs VALUES (projectId, ftpId);
	    		sb.append("INSERT INTO ProjectFTPs VALUES (");
	    		sb.append(projectId);
	    		sb.append(", ");
	    		sb.append(((FtpSettings)n_ProjectsFtps.get(i)).getSocketTimeout());
	    		sb.append(");\n");
	    	}
    	}
    	
    	return sb.toString();
    }

    /**
     * One DELETE per profile for this project, with the same id source and empty-input rule as
     * insertProjectFtps.
     */
    public static String deleteProjectFtps(ArrayList n_ProjectsFtps, int projectId)
    {
    	StringBuffer sb = new StringBuffer("");
    	if(null != n_ProjectsFtps && n_ProjectsFtps.size() > 0)
    	{
	    	for(int i= 0; i < n_ProjectsFtps.size(); i++)
	    	{
	    		sb.append("DELETE FROM ProjectFTPs WHERE ProjectID = ");
	    		sb.append(projectId);
	    		sb.append(" and FTPID = ");
	    		sb.append(((FtpSettings)n_ProjectsFtps.get(i)).getSocketTimeout());
	    		sb.append(";\n");
	    	}
    	}
    	
    	return sb.toString();
    }

    public static String deleteTargetToReferrerZeroLinks()
    {
    	return "delete from TargetToReferrer where LinksCount=0;";
    }
    
    public static String selectDistinctTargetsZeroLinks()
    {
    	return "select distinct(targetid), date from targettoreferrer where linkscount=0;";
    }
    
    public static String selectDistinctReferrersZeroLinks()
    {
    	return "select distinct(referrerid), date from targettoreferrer where linkscount=0;";
    }
    
    public static String insertUpdatedTargetZeroLinks(int targetid, int date)
    {
    	return "insert into UpdatedTargetsZeroLinks (TargetID, Date) values (" 
	    	+ targetid
	    	+ "," + date
	    	+ ");";
    }
    
    public static String insertUpdatedReferrerZeroLinks(int referrerid, int date)
    {
    	return "insert into UpdatedReferrersZeroLinks (ReferrerID, Date) values ("
	    	+ referrerid
	    	+ "," + date
	    	+ ");";
    }
    
	public static String selectProjectPreferenceValue(String key) 
	{
		return "select value from ProjectPreferences where key='" 
			+ SqlEscaper.escapeSql(key) 
			+ "';";
	}
	
	
	public static String insertBookmark(String bookmarkName,int reportId) {
        // The insert will look like this:
        //        INSERT INTO Bookmarks (Name,ReportID) VALUES('name',1);
	    
		return "INSERT INTO Bookmarks (Name,ReportID) VALUES('" + SqlEscaper.escapeSql(bookmarkName) + "',"+reportId+");";
	}
	
	
	public static String selectBookmarks(){
		return "SELECT * FROM Bookmarks;";
	}

	public static String selectBookmarkItems(int bookmarkId){
		StringBuffer sql=new StringBuffer();
		sql.append("SELECT Key, Value FROM BookmarksItems WHERE");
		sql.append(" BookmarkID=");
		sql.append(bookmarkId);
		sql.append(";");
		return sql.toString();
	}
	
	public static String insertBookmarkItem(int bookmarkId,String key,String value) {     
        // The insert will look like this:
        //        INSERT INTO BookmarksItems (BookmarkID, Key, Value) VALUES(1,'key','value');
	    
		return "INSERT INTO BookmarksItems (BookmarkID, Key, Value) VALUES("+bookmarkId+", '"+ SqlEscaper.escapeSql(key)+"', '"+SqlEscaper.escapeSql(value)+"');";
	}
	
	public static String deleteBookmark(int bookmarkId){
		return "DELETE FROM Bookmarks WHERE ID="+bookmarkId+";";
	}
	
	public static String deleteBookmarkItems(int bookmarkId){
		return "DELETE FROM BookmarksItems WHERE BookmarkID ="+bookmarkId+";";
	}
	

	public static String selectKeywordAnalysisWebsites()
	{
		return "SELECT ID, Website FROM KeywordAnalysisWebsites;";
	}


	
	/**
	 * The ids in IntHashSet are stored negated, so each key is negated back. For example, keys {3,
	 * 7} give "ID IN(-3,-7)". An empty set yields "ID IN()".
	 */
	public static String deleteKeywordAnalysisWebsites(IntHashSet n_Ids)
	{
		//DELETE FROM KeywordAnalysisWebsites WHERE ID IN(-keys[0],...,-keys[n-1]);
		StringBuffer sb=new StringBuffer("DELETE FROM KeywordAnalysisWebsites WHERE ID IN(");
		int[] keys=n_Ids.getKeys();
		for(int i=0;i<keys.length;i++)
		{
			if(i!=0)
			{
				sb.append(",");
			}
			sb.append(-keys[i]);
		}
		sb.append(");");
		return sb.toString();
	}

	public static String selectKeywordAnalysisWebsitePages()
	{
		return "SELECT ID, WebsiteID, Page FROM KeywordAnalysisWebsitePages;";
	}

	/**
	 * Same negation as deleteKeywordAnalysisWebsites. For example, key 1 gives ID -1.
	 */
	public static String deleteKeywordAnalysisWebsitePages(IntHashSet n_Ids)
	{
		//DELETE FROM KeywordAnalysisWebsitePages WHERE ID IN(-1);
		StringBuffer sb=new StringBuffer("DELETE FROM KeywordAnalysisWebsitePages WHERE ID IN(");
		int[] keys=n_Ids.getKeys();		
		for(int i=0;i<keys.length;i++)
		{
			if(i!=0)
			{
				sb.append(",");
			}
			sb.append(-keys[i]);
		}
		sb.append(");");
		return sb.toString();
	}
	
	public static String insertKeywordAnalysisWebsite(Website n_Website)
	{
		//INSERT INTO KeywordAnalysisWebsites (Website) VALUES('domain');
		return "INSERT INTO KeywordAnalysisWebsites (Website) VALUES('"+SqlEscaper.escapeSql(n_Website.GetDomain())+"');";
	}
	
	public static String insertKeywordAnalysisWebsitePage(Website n_Website,WebsiteURL n_Page)
	{
		//INSERT INTO KeywordAnalysisWebsitePages (WebsiteID, Page) VALUES(-1, 'url');
		return "INSERT INTO KeywordAnalysisWebsitePages (WebsiteID, Page) VALUES("+n_Website.GetId()+", '"+SqlEscaper.escapeSql(n_Page.GetURL())+"');";
	}

	/**
	 * The statement has no trailing ';', and it removes the key for every userid.
	 */
	public static String deleteGlobalPreference(String key) {
        //        The delete query will be like this:
        //        DELETE FROM GlobalPreferences WHERE key = 'key';
        return "DELETE FROM GlobalPreferences WHERE key='" + SqlEscaper.escapeSql(key) + "'";
	}

	/**
	 * Log rows are looked up by their Time value, so two entries with the same time both match.
	 */
	public static String selectUserLogMessage(long time){
		return "SELECT Message FROM UserLogger where Time="+time+";";
	}
	
	
    public static String insertWebsiteOptimization(String website, String keyword, long date)
    {
    	return "INSERT INTO WebsiteOptimization (Website, Keyword, Date) VALUES('"+SqlEscaper.escapeSql(website)+"', '"+SqlEscaper.escapeSql(keyword)+"', "+date+");";
    }

    public static String insertWebsiteOptimizationValue(int websiteOptimizationId, String key, String value)
    {
    	return "INSERT INTO WebsiteOptimizationValues (WebsiteOptimizationID, KEY, VALUE) VALUES("+websiteOptimizationId+", '"+SqlEscaper.escapeSql(key)+"', '"+SqlEscaper.escapeSql(value)+"');";
    }
    
    public static String selectWebsiteOptimizations()
    {
    	return "SELECT ID, Website, Keyword, Date FROM WebsiteOptimization;";
    }

    public static String selectWebsiteOptimizationValues(int websiteOptimizationId)
    {
    	return "SELECT KEY, VALUE FROM WebsiteOptimizationValues WHERE WebsiteOptimizationID="+websiteOptimizationId+";";
    }

}
