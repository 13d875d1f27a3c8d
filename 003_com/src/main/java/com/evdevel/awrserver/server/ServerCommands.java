/*
 * Holds the string names of the server commands, two separator characters, a read-only mode token
 * and two numbered level scales. The class has no behaviour; it only gathers these shared
 * constants in one place.
 */
package com.evdevel.awrserver.server;

public class ServerCommands
{
	/**
	 * Names use mixed styles, such as camel case, lower case and several words separated by
	 * spaces. String comparison is case-sensitive, so "KeepAlive" and "updatestyles" must be sent
	 * exactly as written here.
	 */
	public static final String CMD_IS_IP_ALLOWED             = "isIPAllowed";
	public static final String CMD_LOGIN                     = "login";
	public static final String CMD_LOGOUT                    = "logout";
	public static final String CMD_CHANGE_USER               = "changeUser";
	public static final String CMD_LIST_PROJECTS             = "listProjects";
	public static final String CMD_LIST_ALL_PROJECTS         = "listAllProjects";
	public static final String CMD_OPEN                      = "open";
	public static final String CMD_NEEDS_MIGRATE             = "needsMigrate";
	/**
	 * Contains a space and begins with the "open" command name, so a matcher that checks prefixes
	 * or only the first word must test "open new" before "open".
	 */
	public static final String CMD_OPEN_NEW                  = "open new";
	public static final String CMD_CLOSE                     = "close";
	public static final String CMD_DELETE_PROJECT            = "deleteProject";
	public static final String CMD_RENAME                    = "rename";
	public static final String CMD_DUPLICATE                 = "duplicate";
	public static final String CMD_GET_PROJECT_SIZE          = "getProjectSize";
	public static final String CMD_BEGIN_PRJ                 = "begin prj";
	/**
	 * "begin prj" is a prefix of this name, just as "begin app" is a prefix of "begin app
	 * exclusive", so the longer name has to be tested first whenever prefix matching is used.
	 */
	public static final String CMD_BEGIN_PRJ_EXCLUSIVE       = "begin prj exclusive";
	public static final String CMD_END_PRJ                   = "end prj";
	public static final String CMD_BEGIN_UPDATE              = "begin update";
	public static final String CMD_END_UPDATE                = "end update";
	public static final String CMD_IS_UPDATING               = "isUpdating";
	public static final String CMD_BEGIN_APP                 = "begin app";
	public static final String CMD_BEGIN_APP_EXCLUSIVE       = "begin app exclusive";
	public static final String CMD_END_APP                   = "end app";
	public static final String CMD_QUIT                      = "quit";
	public static final String CMD_SQL                       = "sql";
	public static final String CMD_SELECT                    = "select";
	public static final String CMD_LAST_INSERTED_ID          = "lastInsertedID";
	public static final String CMD_DATE_SQL                  = "dateSql";
	public static final String CMD_TRY_CHANGE_MONTH          = "tryChangeMonth";
	public static final String CMD_GET_DB_NAMES_IN_INTERVAL  = "getDbNamesInInterval";
	public static final String CMD_IS_CURRENT_DB_NAME        = "isCurrentDbName";
	public static final String CMD_REMOVE_DB_FILE            = "removeDbFile";
	public static final String CMD_REMOVE_DB_DATA            = "removeDbData";
	public static final String CMD_GET_CONNECTED_CLIENTS     = "getConnectedClients";
	public static final String CMD_LIST_STYLES               = "listStyles";
	public static final String CMD_LIST_STYLE_CONTENT        = "listStyleContent";
	public static final String CMD_GET_FILE_CONTENT          = "getFileContent";
	public static final String CMD_LIST_BACKUPS              = "listBackups";
	public static final String CMD_RESTORE_BACKUP_TO_TEMP    = "restoreBackupToTemp";
	public static final String CMD_TEMP_PROJECT_CAN_BE_RESTORED = "tempProjectCanBeRestored";
	public static final String CMD_RESTORE_PROJECT_FROM_TEMP = "restoreProjectFromTemp";
	public static final String CMD_DELETE_TEMP_RESTORE_FOLDER = "deleteTempRestoreFolder";
	public static final String CMD_IS_BACKUP_RESTORING       = "isBackupRestoring";
	/**
	 * These two names are "begin" and "end" followed by a single word with no space, unlike the
	 * "prj" and "app" pairs.
	 */
	public static final String CMD_BEGIN_BACKUP_RESTORE      = "begin backuprestore";
	public static final String CMD_END_BACKUP_RESTORE        = "end backuprestore";
	public static final String CMD_CREATE_ERROR_REPORT_ZIP   = "createErrorReportZipFile";
	public static final String CMD_DELETE_PREVIOUS_DATABASES = "deletePreviousDatabases";
	public static final String CMD_BACKUP_PROJECT            = "backupProject";
	public static final String CMD_GET_BACKUP_FILE           = "getBackupFile";
	public static final String	CMD_OPEN_PREVIOUS_DATABASE     = "openPreviousDatabase";
	public static final String	CMD_CLOSE_PREVIOUS_DATABASE    = "closePreviousDatabase";
	public static final String	CMD_UPDATE_STYLES              = "updatestyles";
	public static final String	CMD_SAVE_SERVER_TRIAL_LICENSE  = "saveServerTrialLicense" ;
	public static final String  CMD_SAVE_SERVER_LICENSE_ID     = "saveServerLicenseID";
	public static final String  CMD_IS_PROJECT_IN_USE          = "isProjectInUse";
	public static final String  CMD_KEEP_ALIVE                 = "KeepAlive";
	                                                                
	/**
	 * Space and tab are the two separator characters defined here, which matters because several
	 * command names above contain spaces themselves.
	 */
	public static final char SPACE_CHAR = ' ';
	public static final char TAB_CHAR   = '\t';
	                                         
	public static final String READ_ONLY_MODE = "ro";
	                                         
	/**
	 * Both level scales use the values 1 to 4, so an integer alone does not show whether it is a
	 * user level or an admin level.
	 */
	public static final int USER_LEVEL_1 = 1;
	public static final int USER_LEVEL_2 = 2;
	public static final int USER_LEVEL_3 = 3;
	public static final int USER_LEVEL_4 = 4;
	                                       
	public static final int ADMIN_LEVEL_1 = 1;
	public static final int ADMIN_LEVEL_2 = 2;
	public static final int ADMIN_LEVEL_3 = 3;
	public static final int ADMIN_LEVEL_4 = 4;
	
	
}
