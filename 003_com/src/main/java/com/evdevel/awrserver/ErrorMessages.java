/*
 * Turns numeric server error codes into localized message text. Each public constant is a distinct
 * integer code, and errorMessage switches on that code to choose a resource key under the
 * "srv.err." prefix. It then resolves the key through LocalizedStrings against the bundle that
 * ServerApplication supplies. Constants and switch cases must stay paired, because a code with no
 * case returns null instead of text.
 */
package com.evdevel.awrserver;

import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.util.LocalizedStrings;

import java.util.ResourceBundle;

/**
 * Holds only static members, so callers use the constants and errorMessage directly without an
 * instance.
 */
public class ErrorMessages
{
	/**
	 * Codes run consecutively from 1 to 75 with no gaps or repeats. Two constants with the same
	 * value would not compile, because the switch below would then have duplicate case labels.
	 */
	public static final int MISSING_PROJECT_NAME = 1;
	public static final int NO_ACTIVE_PROJECT = 2;
	public static final int UNKNOWN_COMMAND = 3;
	public static final int CANNOT_ACQUIRE_PROJECT_LOCK = 4;
	public static final int CANNOT_RELEASE_PROJECT_LOCK = 5;
	public static final int MISSING_PROJECT_LOCK = 6;
	public static final int PROJECT_ALREADY_OPEN = 7;
	public static final int CANNOT_ACQUIRE_APPLICATION_LOCK = 8;
	public static final int CANNOT_RELEASE_APPLICATION_LOCK = 9;
	public static final int MISSING_APPLICATION_LOCK = 10;
	public static final int MISSING_USERNAME = 11;
	public static final int MISSING_PASSWORD = 12;
	public static final int AUTHENTICATION_FAILED = 13;
	public static final int ALREADY_LOGGED_IN = 14;
	public static final int NOT_LOGGED_IN = 15;
	public static final int MISSING_DATABASE_CODE = 16;
	public static final int MISSING_SQL_STATEMENT = 17;
	public static final int INVALID_DATABASE_CODE = 18;
	public static final int CANNOT_OPEN_PROJECT = 19;
	public static final int CANNOT_CLOSE_PROJECT = 20;
	public static final int CANNOT_LOGOUT = 21;
	public static final int CANNOT_CHECK_PROJECT_LOCK = 22;
	public static final int APPLICATION_STORAGE_SQL_FAILED = 23;
	public static final int PROJECT_STORAGE_SQL_FAILED = 24;
	public static final int MONTH_STORAGE_SQL_FAILED = 25;
	public static final int INVALID_PROJECT_NAME = 26;
	public static final int PROJECT_NOT_FOUND = 27;
	public static final int CANNOT_ACQUIRE_PROJECT_UPDATE_LOCK = 28;
	public static final int CANNOT_RELEASE_PROJECT_UPDATE_LOCK = 29;
	/**
	 * NO_PROJECT_UPDATE_LOCK (30) and MISSING_PROJECT_UPDATE_LOCK (43) are separate codes with
	 * separate keys, so merging them would change which text a caller gets.
	 */
	public static final int NO_PROJECT_UPDATE_LOCK = 30;
	public static final int CANNOT_CHECK_PROJECT_UPDATE_LOCK = 31;
	public static final int MISSING_MONTH_QUERY_START_DATE = 32;
	public static final int INVALID_MONTH_QUERY_START_DATE = 33;
	public static final int MISSING_MONTH_QUERY_END_DATE = 34;
	public static final int INVALID_MONTH_QUERY_END_DATE = 35;
	public static final int MISSING_MONTH_QUERY_TYPE = 36;
	public static final int INVALID_MONTH_QUERY_TYPE = 37;
	public static final int MISSING_MONTH_QUERY_SQL_STATEMENT = 38;
	public static final int MISSING_CLIENT_DB_VERSION = 39;
	public static final int INVALID_CLIENT_DB_VERSION = 40;
	public static final int UNSUPPORTED_CLIENT_DB_VERSION = 41;
	public static final int PROJECT_MONTH_CHANGE_FAILED = 42;
	public static final int MISSING_PROJECT_UPDATE_LOCK = 43;
	public static final int CANNOT_DELETE_PROJECT = 44;
	public static final int CANNOT_RENAME_PROJECT = 45;
	public static final int MISSING_INTERVAL = 46;	
	public static final int INVALID_INTERVAL_DATES = 47;
	public static final int DATABASE_NAME_NOT_SPECIFIED = 48;
	public static final int MISSING_REMOVE_MONTH_DATA_FILENAME = 49;
	public static final int MISSING_REMOVE_MONTH_DATA_START_DATE = 50;
	public static final int MISSING_REMOVE_MONTH_DATA_END_DATE = 51;
	public static final int INVALID_REMOVE_MONTH_DATA_START_DATE = 52;
	public static final int INVALID_REMOVE_MONTH_DATA_END_DATE = 53;
	public static final int CANNOT_REMOVE_PROJECT_DB_MONTH_DATA = 54;
	public static final int CANNOT_GET_DATABASE_NAMES_IN_INTERVAL = 55;
	public static final int CANNOT_REMOVE_PROJECT_DB_MONTH_FILE = 56;
	/**
	 * The key for this code copies the constant name exactly as it stands, like every other key
	 * here.
	 */
	public static final int CANNOT_IF_CURRENT_MONTH_DB_NAME = 57;
	public static final int CANNOT_GET_PROJECT_CONNECTED_CLIENT_INFO = 58;
	public static final int CANNOT_ACQUIRE_PROJECT_BACKUP_RESTORE_LOCK = 59;
	public static final int CANNOT_RELEASE_PROJECT_BACKUP_RESTORE_UPDATE_LOCK = 60;
	public static final int NO_PROJECT_BACKUP_RESTORE_LOCK = 61;
	public static final int CANNOT_CHECK_PROJECT_BACKUP_RESTORE_LOCK = 62;
	public static final int BACKUP_RESTORE_TO_TEMP_FAILED = 63;
	public static final int CHECK_IF_PROJECT_CAN_BE_RESTORED_FAILED = 64;
	public static final int PROJECT_RESTORED_FROM_TEMP_FAILED = 65;
	public static final int RESTORE_TEMPLATES_FAILED = 66;
	public static final int TEMP_FOLDER_COULD_NOT_BE_REMOVED = 67;
	public static final int CANNOT_DELETE_PROJECT_PREVIOUS_DATABASES = 68;
	public static final int BACKUP_PROJECT_FAILED = 69;
	public static final int MISSING_PREV_DATE = 70;
	public static final int OPEN_PREV_FAILED = 71;
	public static final int CLOSE_PREV_FAILED = 72;
	public static final int PROJECT_NEEDS_MIGRATE = 73;
	public static final int CANNOT_MIGRATE_PROJECT = 74;
	/**
	 * This is the highest code. A new error takes 76 and needs a matching case in errorMessage and
	 * an entry in the resource bundle; without the case, errorMessage returns null for it.
	 */
	public static final int CORRUPT_PROJECT = 75;
	
	/**
	 * Returns the localized text for a code, or null when the code has no case. For example,
	 * errorMessage(3) selects "srv.err.unknowncommand" and returns its localized text, while
	 * errorMessage(0) or errorMessage(76) returns null.
	 */
	public static String errorMessage (int code)
	{
		// The bundle is fetched on every call, before the switch and even for codes that end in
		// null, so the current bundle from ServerApplication is always used.
		ResourceBundle bundle = ServerApplication.getResourceBundle();
		// Null means that no case matched; the switch has no default branch, so the value stays
		// null for unknown codes.
		String key = null;
		
		// Each case sets the key and breaks. A missing break would fall through and overwrite the
		// key with the next case's key, returning the wrong message.
		switch (code)
		{
			// Each key is "srv.err." followed by the constant name in lower case with the
			// underscores removed. For example, MISSING_PROJECT_NAME becomes
			// "srv.err.missingprojectname"; new cases should keep this pattern so the keys match
			// the bundle.
			case MISSING_PROJECT_NAME:				
				key = "srv.err.missingprojectname";				
				break;
			case NO_ACTIVE_PROJECT:
				key = "srv.err.noactiveproject";				
				break;
			case UNKNOWN_COMMAND:
				key = "srv.err.unknowncommand";				
				break;
			// Project lock failures are split into acquire, release and missing-lock codes, each
			// with its own key, so each of the three steps reports its own text.
			case CANNOT_ACQUIRE_PROJECT_LOCK:
				key = "srv.err.cannotacquireprojectlock";				
				break;
			case CANNOT_RELEASE_PROJECT_LOCK:
				key = "srv.err.cannotreleaseprojectlock";				
				break;
			case MISSING_PROJECT_LOCK:
				key = "srv.err.missingprojectlock";				
				break;
			case PROJECT_ALREADY_OPEN:
				key = "srv.err.projectalreadyopen";				
				break;
			case CANNOT_ACQUIRE_APPLICATION_LOCK:
				key = "srv.err.cannotacquireapplicationlock";				
				break;
			case CANNOT_RELEASE_APPLICATION_LOCK:
				key = "srv.err.cannotreleaseapplicationlock";				
				break;
			case MISSING_APPLICATION_LOCK:
				key = "srv.err.missingapplicationlock";				
				break;
			// Missing username and missing password are separate codes from a failed
			// authentication, so an absent field and a rejected login resolve to different texts.
			case MISSING_USERNAME:
				key = "srv.err.missingusername";				
				break;
			case MISSING_PASSWORD:
				key = "srv.err.missingpassword";				
				break;
			case AUTHENTICATION_FAILED:
				key = "srv.err.authenticationfailed";				
				break;
			case ALREADY_LOGGED_IN:
				key = "srv.err.alreadyloggedin";				
				break;
			case NOT_LOGGED_IN:
				key = "srv.err.notloggedin";				
				break;
			case MISSING_DATABASE_CODE:
				key = "srv.err.missingdatabasecode";				
				break;
			case MISSING_SQL_STATEMENT:
				key = "srv.err.missingsqlstatement";				
				break;
			case INVALID_DATABASE_CODE:
				key = "srv.err.invaliddatabasecode";				
				break;
			case CANNOT_OPEN_PROJECT:
				key = "srv.err.cannotopenproject";				
				break;
			case CANNOT_CLOSE_PROJECT:
				key = "srv.err.cannotcloseproject";				
				break;
			case CANNOT_LOGOUT:
				key = "srv.err.cannotlogout";				
				break;
			case CANNOT_CHECK_PROJECT_LOCK:
				key = "srv.err.cannotcheckprojectlock";				
				break;
			// SQL failures have three separate codes for the application, project and month
			// storage levels, so the message shows which level failed.
			case APPLICATION_STORAGE_SQL_FAILED:
				key = "srv.err.applicationstoragesqlfailed";				
				break;
			case PROJECT_STORAGE_SQL_FAILED:
				key = "srv.err.projectstoragesqlfailed";				
				break;
			case MONTH_STORAGE_SQL_FAILED:
				key = "srv.err.monthstoragesqlfailed";				
				break;
			case INVALID_PROJECT_NAME:
				key = "srv.err.invalidprojectname";				
				break;
			case PROJECT_NOT_FOUND:
				key = "srv.err.projectnotfound";				
				break;
			case CANNOT_ACQUIRE_PROJECT_UPDATE_LOCK:
				key = "srv.err.cannotacquireprojectupdatelock";				
				break;
			case CANNOT_RELEASE_PROJECT_UPDATE_LOCK:
				key = "srv.err.cannotreleaseprojectupdatelock";				
				break;
			case NO_PROJECT_UPDATE_LOCK:
				key = "srv.err.noprojectupdatelock";				
				break;
			case CANNOT_CHECK_PROJECT_UPDATE_LOCK:
				key = "srv.err.cannotcheckprojectupdatelock";				
				break;
			// Each month query parameter has its own missing and invalid code, so an absent date
			// and an unparsable date map to different keys.
			case MISSING_MONTH_QUERY_START_DATE:
				key = "srv.err.missingmonthquerystartdate";				
				break;
			case INVALID_MONTH_QUERY_START_DATE:
				key = "srv.err.invalidmonthquerystartdate";				
				break;
			case MISSING_MONTH_QUERY_END_DATE:
				key = "srv.err.missingmonthqueryenddate";				
				break;
			case INVALID_MONTH_QUERY_END_DATE:
				key = "srv.err.invalidmonthqueryenddate";				
				break;
			case MISSING_MONTH_QUERY_TYPE:
				key = "srv.err.missingmonthquerytype";				
				break;
			case INVALID_MONTH_QUERY_TYPE:
				key = "srv.err.invalidmonthquerytype";				
				break;
			case MISSING_MONTH_QUERY_SQL_STATEMENT:
				key = "srv.err.missingmonthquerysqlstatement";				
				break;
			// The client database version has three codes: missing, invalid and unsupported. A
			// value that is present and well formed but not accepted therefore gets its own
			// message.
			case MISSING_CLIENT_DB_VERSION:
				key = "srv.err.missingclientdbversion";				
				break;
			case INVALID_CLIENT_DB_VERSION:
				key = "srv.err.invalidclientdbversion";				
				break;
			case UNSUPPORTED_CLIENT_DB_VERSION:
				key = "srv.err.unsupportedclientdbversion";				
				break;
			case PROJECT_MONTH_CHANGE_FAILED:
				key = "srv.err.projectmonthchangefailed";				
				break;
			case MISSING_PROJECT_UPDATE_LOCK:
				key = "srv.err.missingprojectupdatelock";				
				break;
			case CANNOT_DELETE_PROJECT:
				key = "srv.err.cannotdeleteproject";				
				break;
			case CANNOT_RENAME_PROJECT:
				key = "srv.err.cannotrenameproject";				
				break;
			case MISSING_INTERVAL:
				key = "srv.err.missinginterval";				
				break;				
			case INVALID_INTERVAL_DATES:
				key = "srv.err.invalidintervaldates";				
				break;
			case DATABASE_NAME_NOT_SPECIFIED:
				key = "srv.err.databasenamenotspecified";				
				break;
			// Removing month data uses its own set of missing and invalid codes, separate from the
			// month query codes above, even where the parameters look alike.
			case MISSING_REMOVE_MONTH_DATA_FILENAME:
				key = "srv.err.missingremovemonthdatafilename";				
				break;
			case MISSING_REMOVE_MONTH_DATA_START_DATE:
				key = "srv.err.missingremovemonthdatastartdate";				
				break;
			case MISSING_REMOVE_MONTH_DATA_END_DATE:
				key = "srv.err.missingremovemonthdataenddate";				
				break;
			case INVALID_REMOVE_MONTH_DATA_START_DATE:
				key = "srv.err.invalidremovemonthdatastartdate";				
				break;
			case INVALID_REMOVE_MONTH_DATA_END_DATE:
				key = "srv.err.invalidremovemonthdataenddate";				
				break;
			case CANNOT_REMOVE_PROJECT_DB_MONTH_DATA:
				key = "srv.err.cannotremoveprojectdbmonthdata";				
				break;
			case CANNOT_GET_DATABASE_NAMES_IN_INTERVAL:
				key = "srv.err.cannotgetdatabasenamesininterval";				
				break;
			case CANNOT_REMOVE_PROJECT_DB_MONTH_FILE:
				key = "srv.err.cannotremoveprojectdbmonthfile";				
				break;
			case CANNOT_IF_CURRENT_MONTH_DB_NAME:		
				key = "srv.err.cannotifcurrentmonthdbname";				
				break;	
			case CANNOT_GET_PROJECT_CONNECTED_CLIENT_INFO:		
				key = "srv.err.cannotgetprojectconnectedclientinfo";				
				break;	
			// The backup and restore lock follows the same acquire, release, none and check
			// pattern as the project update lock codes.
			case CANNOT_ACQUIRE_PROJECT_BACKUP_RESTORE_LOCK:
				key = "srv.err.cannotacquireprojectbackuprestorelock";				
				break;
			case CANNOT_RELEASE_PROJECT_BACKUP_RESTORE_UPDATE_LOCK:
				key = "srv.err.cannotreleaseprojectbackuprestoreupdatelock";				
				break;
			case NO_PROJECT_BACKUP_RESTORE_LOCK:
				key = "srv.err.noprojectbackuprestorelock";				
				break;
			case CANNOT_CHECK_PROJECT_BACKUP_RESTORE_LOCK:
				key = "srv.err.cannotcheckprojectbackuprestorelock";				
				break;
			// The restore steps each have their own code: copying to the temporary folder,
			// checking whether the project can be restored, restoring from the temporary folder,
			// restoring templates and removing the temporary folder. The returned text therefore
			// shows which stage failed.
			case BACKUP_RESTORE_TO_TEMP_FAILED:
				key = "srv.err.backuprestoretotempfailed";				
				break;
			case CHECK_IF_PROJECT_CAN_BE_RESTORED_FAILED:
				key = "srv.err.checkifprojectcanberestoredfailed";				
				break;
			case PROJECT_RESTORED_FROM_TEMP_FAILED:
				key = "srv.err.projectrestoredfromtempfailed";				
				break;
			case RESTORE_TEMPLATES_FAILED:
				key = "srv.err.restoretemplatesfailed";				
				break;
			case TEMP_FOLDER_COULD_NOT_BE_REMOVED:
				key = "srv.err.tempfoldercouldnotberemoved";				
				break;
			case CANNOT_DELETE_PROJECT_PREVIOUS_DATABASES:
				key = "srv.err.cannotdeleteprojectpreviousdatabases";				
				break;
			case BACKUP_PROJECT_FAILED:		
				key = "srv.err.backupprojectfailed";				
				break;
			case MISSING_PREV_DATE:
				key = "srv.err.missingprevdate";				
				break;
			case OPEN_PREV_FAILED:
				key = "srv.err.openprevfailed";				
				break;
			case CLOSE_PREV_FAILED:
				key = "srv.err.closeprevfailed";				
				break;
			// The migration and corruption codes are the last entries. Any new case goes after
			// them, with a matching constant of 76 or higher.
			case PROJECT_NEEDS_MIGRATE:
				key = "srv.err.projectneedsmigrate";				
				break;
			case CANNOT_MIGRATE_PROJECT:
				key = "srv.err.cannotmigrateproject";				
				break;
			case CORRUPT_PROJECT:
				key = "srv.err.corruptproject";				
				break;
		}
		// The null check returns before the lookup, so LocalizedStrings is only called with one of
		// the keys above. Callers must handle a null result for any code outside 1 to 75.
		return key == null ? null : LocalizedStrings.getString(bundle, key);
	}
}
