/*
 * Runs one client connection as a text command protocol with four states: initial, greeted, logged
 * in and project open. Each command string enters processCommand, which picks a handler from the
 * current state and the command's prefix. The handler parses its arguments from the string, calls
 * the ProjectManager, the ApplicationManager or the application storage, and then either returns a
 * result object or writes "OK" or a "Failed ..." line into the shared response buffer. Handlers
 * share the fields threadId, clientInfo and projectName, and login, openProject, closeProject and
 * logout move the state between them. SQL commands are routed by a numeric code to the
 * application, project, month or previous-month executor, each of which calls its unlock or
 * releaseLock in a finally block once its lock check has passed.
 */
package com.evdevel.awrserver.server;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.LicenseManager;
import com.evdevel.awrserver.ErrorMessages;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.AbstractDatabaseResult;
import com.evdevel.awrserver.db.BooleanResult;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.awrserver.db.SQLCrossMonthQuery;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.awrserver.application.ApplicationManager;
import com.evdevel.awrserver.registry.ProjectManager;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Holds per-connection state; none of its methods synchronize, and the fields change as commands
 * move the session through its states.
 */
class ClientSession
{
	private static final boolean active = true;

	/**
	 * Field separator for the failure lines that reportError builds.
	 */
	private static final char separator = ' ';

	/**
	 * The states count up from 0: initial 0, greeted 1, logged in 2, project open 3; each is
	 * derived from the one before, so the order is fixed.
	 */
	private static final int initialState = 0;
	private static final int greetedState = initialState + 1;
	private static final int loggedInState = greetedState + 1;
	private static final int projectOpenState = loggedInState + 1;

	/**
	 * Starts at initialState, so the first command, whatever its text, gets only the greeting.
	 */
	private int state = initialState;

	/**
	 * Set at login to the database alias the client authenticated with.
	 */
	private String userName;

	/**
	 * Name of the open project; openProject sets it and releaseProject clears it to null, and the
	 * project-scoped handlers pass it to ProjectManager.
	 */
	private String projectName;

	/**
	 * Key under which ProjectManager and ApplicationManager track this session's locks, projects
	 * and clients.
	 */
	private Integer threadId = null;

	/**
	 * Built from the connection's host; at login its label gets the user name and its code gets
	 * the host name sent in the command, and openProject stores the project path in it.
	 */
	private ServerEntry clientInfo = null;

	private ProjectManager projectManager;

	private ApplicationManager applicationManager;

	/**
	 * Reused text buffer: processCommand creates it on first use and empties it before each later
	 * command, and handlers append "OK" or failure text to it, so reportError relies on
	 * processCommand having run first.
	 */
	private StringBuffer response;

	/**
	 * Text returned to the first command of a session.
	 */
	private String greeting;

	/**
	 * Stores the collaborators; the session starts in initialState with no user and no project.
	 */
	ClientSession( Integer threadIdObj, String greetingString,
				   ProjectManager projectMgr,
				   ApplicationManager applicationMgr,
						  String host)
	{
		threadId = threadIdObj;
		// Its getName value is the host passed to authenticate and shown in log lines.
		clientInfo = new ServerEntry(host);
		greeting = greetingString;
		projectManager = projectMgr;
		applicationManager = applicationMgr;
	}

	/**
	Executes a command and returns the response string.

	@param command the command string

	@return the response string
	*/
	Object execute( String command)
	{
		// Text commands carry no query object, so the sql branch parses the statement out of the
		// command string.
		return processCommand( command, null);
	}

	/**
	Executes a command and returns the result object.

	@param command the command string
	@param resultSet query object for sql commands

	@return the response object
	*/
	Object processCommand( String command, Object resultSet)
	{
		// Quit is answered in any state
		if( command != null && command.equals( "quit"))
			return "Bye";
		// setLength(0) drops the previous command's output, so each reply carries only this
		// command's text.
		if( response == null)
			response = new StringBuffer();
		else
			response.setLength( 0);
		// Now check state
		if( state == initialState)
		{
			// Any first command is answered with the greeting alone and moves the session to
			// greetedState; the client must then send login.
			response.append( greeting);
			state = greetedState;
		}
		else if( state == greetedState)
		{
			// In greetedState only login is accepted; on success the access data object is the
			// reply, on failure the error text is returned and the state stays greeted.
			ServerAccessData serverData = login( command);
			if( serverData != null)
				return serverData;
		}
		else if( state != loggedInState && state != projectOpenState)
		{
			// Unknown command
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			// Runs only when state holds none of the four defined values; the command is appended
			// once more after the failure text.
			response.append( " ");
			response.append( command);
		}
		else if( command.startsWith( "login"))
			reportError( ErrorMessages.ALREADY_LOGGED_IN, command);
		else if( command.startsWith( "changeUser"))
			changeUser( command);
		else if( command.startsWith( "restoreBackupToTemp"))
			restoreBackupToTemp( command);
		else if(command.startsWith("saveServerLicenseID"))
			saveServerLicenseID(command);
		else if(command.startsWith("saveServerTrialLicense"))
			return saveServerTrialLicense(command);
		else if( command.startsWith( "backupProject"))
			backupProject( command);
		else if( command.startsWith( "getBackupFile"))
		{
			FileContentResult resultObj = getBackupFile( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "tempProjectCanBeRestored"))
			tempProjectCanBeRestored( command);
		else if( command.startsWith( "restoreProjectFromTemp"))
			restoreProjectFromTemp( command);
		else if( command.startsWith( "deleteTempRestoreFolder"))
			deleteTempRestoreFolder( command);
		else if( command.startsWith( "createErrorReportZipFile"))
		{
			FileContentResult resultObj = createErrorReportZipFile( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.equals( "isUpdating"))
		{
			// The bare "isUpdating" lists this client's projects; "isUpdating <name>" reaches the
			// startsWith branch below only because this exact match is tested first.
			ArrayList resultObj = listUpdatingProjects( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "isUpdating"))
			isUpdating( command);
		else if( command.startsWith( "isBackupRestoring"))
			isBackupRestoring( command);
		else if( command.startsWith( "begin backuprestore"))
			beginBackupRestore( command);
		else if( command.startsWith( "end backuprestore"))
			endBackupRestore( command);
		else if( command.startsWith( "listBackups"))
		{
			ArrayList resultObj = listBackups( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.equals( "updatestyles"))
			updateStyles( command);
		else if( command.equals( "listStyles"))
		{
			ArrayList resultObj = listStyles( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "listStyleContent"))
		{
			ArrayList resultObj = listStyleContent( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "getFileContent"))
		{
			FileContentResult resultObj = getFileContent( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "getProjectSize"))
		{
			Long resultObj = getProjectSize( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.equals( "logout"))
			logout( command);
		else if( command.equals( "listAllProjects") || command.equals( "listProjects"))
		{
			ArrayList resultObj = listProjects( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.equals( "begin app") || command.equals( "begin app exclusive"))
			beginApp( command);
		else if( command.equals( "end app"))
			endApp( command);
		else if( command.startsWith( "deleteProject"))
		{
			DeleteProjectStatus resultObj = deleteProject( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "isProjectInUse"))
		{
			ArrayList resultObj = listProjectUsers( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "rename"))
		{
			RenameProjectStatus resultObj = renameProject( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "duplicate"))
		{
			RenameProjectStatus resultObj = duplicateProject( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.equals( "getConnectedClients"))
		{
			ProjectOperationFailed resultObj = getConnectedClients( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( command.startsWith( "sql"))
		{
			// A query object passed by the caller takes precedence over the SQL text in the
			// command string.
			AbstractDatabaseResult resultObj = null;
			if( resultSet != null)
				resultObj = executeSqlQuery( resultSet);
			else
				resultObj = executeSql( command);
			if( resultObj != null)
				return resultObj;
		}
		else if( state == loggedInState)
		{
			// Only a logged-in session without an open project gets here: apart from needsMigrate,
			// any command not matched above is handled as an open request.
			if( command.startsWith( "needsMigrate"))
				return (checkNeedsMigrate( command));
			else
				openProject( command);
		}
		else if( state == projectOpenState)
			if( command.startsWith( "open ") || command.startsWith( "open new"))
				reportError( ErrorMessages.PROJECT_ALREADY_OPEN, command);
			else if( command.equals( "close"))
				closeProject( command);
			else if( command.startsWith( "openPreviousDatabase"))
				openPreviousDatabase( command);
			else if( command.startsWith( "closePreviousDatabase"))
				closePreviousDatabase( command);
			else if( command.equals( "begin update"))
				beginProjectUpdate( command);
			else if( command.equals( "end update"))
				endProjectUpdate( command);
			else if( command.equals( "begin prj") || command.equals( "begin prj exclusive"))
				beginProject( command);
			else if( command.equals( "end prj"))
				endProject( command);
			else if( command.startsWith( "getDbNamesInInterval"))
			{
				ArrayList resultObj = getDbNamesInInterval( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "isCurrentDbName"))
			{
				BooleanResult resultObj = isCurrentDbName( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "removeDbFile"))
				removeDbFile( command);
			else if( command.startsWith( "removeDbData"))
				removeDbData( command);
			else if( command.equals( "deletePreviousDatabases"))
				deletePreviousDatabases( command);
			else if( command.equals( "tryChangeMonth"))
				tryChangeMonth( command);
			else if( command.startsWith( "sql"))
			{
				AbstractDatabaseResult resultObj = null;
				if( resultSet != null)
					resultObj = executeSqlQuery( resultSet);
				else
					resultObj = executeSql( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.equals( "dateSql"))
			{
				// dateSql has no text form: its query and date range must come in resultSet as an
				// SQLCrossMonthQuery.
				AbstractDatabaseResult resultObj = executeCrossMonthQuery( resultSet);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "deleteProject"))
			{
				DeleteProjectStatus resultObj = deleteProject( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "isProjectInUse"))
			{
				ArrayList resultObj = listProjectUsers( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "rename"))
			{
				RenameProjectStatus resultObj = renameProject( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "createErrorReportZipFile"))
			{
				FileContentResult resultObj = createErrorReportZipFile( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "saveServerLicenseID"))
			{
				saveServerLicenseID( command);
			}
			else if( command.startsWith( "saveServerTrialLicense"))
			{
				return saveServerTrialLicense( command);
			}
			else if( command.startsWith( "restoreBackupToTemp"))
				restoreBackupToTemp( command);
			else if( command.startsWith( "backupProject"))
				backupProject( command);
			else if( command.startsWith( "getBackupFile"))
			{
				FileContentResult resultObj = getBackupFile( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "tempProjectCanBeRestored"))
				tempProjectCanBeRestored( command);
			else if( command.startsWith( "deleteTempRestoreFolder"))
				deleteTempRestoreFolder( command);
			else if( command.startsWith( "restoreProjectFromTemp"))
				restoreProjectFromTemp( command);
			else if( command.startsWith( "listBackups"))
			{
				ArrayList resultObj = listBackups( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "duplicate"))
			{
				RenameProjectStatus resultObj = duplicateProject( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.equals( "updatestyles"))
				updateStyles( command);
			else if( command.equals( "listStyles"))
			{
				ArrayList resultObj = listStyles( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "getFileContent"))
			{
				FileContentResult resultObj = getFileContent( command);
				if( resultObj != null)
					return resultObj;
			}
			else if( command.startsWith( "listStyleContent"))
			{
				ArrayList resultObj = listStyleContent( command);
				if( resultObj != null)
					return resultObj;
			}
			else
			{
				// Unknown command
				reportError( ErrorMessages.UNKNOWN_COMMAND, command);
				response.append( " ");
				response.append( command);
			}

		// Handlers that return no result object leave "OK" or failure text in response, and that
		// text becomes the reply; if they wrote nothing, the reply is an empty string.
		return response.toString();
	}

	/**
	Responds with "OK" if the specified project needs migration,
	"No" otherwise.
	*/
	private String checkNeedsMigrate( String command)
	{
		// Check command validity
		String cmd = "needsMigrate";
		// Requires the keyword at position 0; the dispatcher's startsWith test already ensures
		// this for its own calls.
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			// The error text lands in response, but processCommand returns this method's string,
			// so the client sees only "No"; the text survives only in the INFO log line
			// reportError writes.
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return "No";
		}

		// Get project name
		String projectName = command.substring(index + cmd.length()).trim();
		// The name is everything after the keyword, trimmed, e.g. "needsMigrate  Sales " gives
		// "Sales".
		if( projectName.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return "No";
		}

		// Check whether the project needs migration
		try
		{
			// "OK" only when projectManager.detachClient returns true for this thread and project.
			if( projectManager.detachClient( projectName, threadId))
				return "OK";
			else
				return "No";
		}
		catch( ConfigurationException confex)
		{
			// A configuration failure reads as "No", with no log entry and nothing added to
			// response.
			return "No";
		}
	}

	/**
	Deletes a project.
	*/
	private DeleteProjectStatus deleteProject( String command)
	{
		// Check command validity
		String cmd = "deleteProject";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		// Get project name
		String name = command.substring(index + cmd.length()).trim();
		if( name.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return null;
		}

		// The project's data file must exist, so an unknown name fails with PROJECT_NOT_FOUND
		// before ProjectManager is asked.
		if( !ServerApplication.dataFileExists( name))
		{
			reportError( ErrorMessages.PROJECT_NOT_FOUND, command);
			return null;
		}

		try
		{
			// The status object from ProjectManager is the reply; if this method returns null,
			// processCommand replies with the response text instead.
			return projectManager.deleteProject( threadId, name);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot delete project '"
					+ name + "' for server thread ID : " + threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_DELETE_PROJECT, command);
			return null;
		}
	}

	/**
	Lists all users of a project. If the project is not found,
	returns an empty array list.
	*/
	private ArrayList listProjectUsers( String command)
	{
		// Check command validity
		String cmd = "isProjectInUse";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		// Get project name
		String projectName = command.substring(index + cmd.length()).trim();
		if( projectName.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return null;
		}

		// A missing project is not an error here: the reply is an empty list.
		if( !ServerApplication.dataFileExists( projectName))
			return (new ArrayList());

		try
		{
			// The clients reported by getOtherClients are copied into an ArrayList, and a null
			// vector also becomes an empty list, so a null return from this method signals only an
			// error written to response.
			Vector clientList = projectManager.getOtherClients( threadId, projectName);
			if( clientList != null)
				return (new ArrayList( clientList));
			else
				return (new ArrayList());
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot retrieve connected "
					+ "clients list for project '" + projectName
					+ "' and server thread ID : " + threadId  + " ", confex);
			reportError( ErrorMessages.CANNOT_DELETE_PROJECT, command);
			return null;
		}
	}

	/**
	Renames a project.
	*/
	private RenameProjectStatus renameProject( String command)
	{
		// Check command validity
		String cmd = "rename";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		// Get old project name and new project name
		int separatorPos = command.indexOf( '\t');
		// The old name runs from the keyword to the first tab, e.g. "rename Old\tNew" gives "Old".
		String oldProjectName = command.substring(index + cmd.length(), separatorPos).trim();
		// The new name starts after the keyword, the trimmed old name and two more characters (the
		// space and the tab): for "rename Old\tNew" that is 6 + 3 + 2 = 11, the index of "N". The
		// offset therefore requires exactly one space before the old name and no padding around
		// it.
		String newProjectName = command.substring(index + cmd.length()
							+ oldProjectName.length() + 2).trim();
		if( oldProjectName.length() == 0 || newProjectName.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return null;
		}

		// Check for required project
		if( !ServerApplication.dataFileExists( oldProjectName))
		{
			reportError( ErrorMessages.PROJECT_NOT_FOUND, command);
			return null;
		}

		try
		{
			// false asks for a rename; duplicateProject passes true to the same call.
			return projectManager.renameProject( threadId, oldProjectName,
										newProjectName, false);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot rename project '"
					+ oldProjectName + "' to project '" + newProjectName
					+ "'for server thread ID : " + threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_RENAME_PROJECT, command);
			return null;
		}
	}
	
	/**
	 * Duplicates an existing project to target project.
	 */
	private RenameProjectStatus duplicateProject( String command)
	{
		// Check command validity
		String cmd = "duplicate";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		// Get project name
		int separatorPos = command.indexOf( '\t');
		// Uses the same tab layout and offset arithmetic as renameProject: source name, tab,
		// target name.
		String sketchPath = command.substring(index + cmd.length(), separatorPos).trim();
		String targetLogdiPath = command.substring(index + cmd.length()
							+ sketchPath.length() + 2).trim();
		if( sketchPath.length() == 0 || targetLogdiPath.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return null;
		}

		// Check for required project
		if( !ServerApplication.dataFileExists( sketchPath))
		{
			reportError( ErrorMessages.PROJECT_NOT_FOUND, command);
			return null;
		}

		try
		{
			// Duplication goes through renameProject with the last flag set to true.
			return projectManager.renameProject( threadId, sketchPath, targetLogdiPath, true);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot duplicate project '"
					+ sketchPath + "' to project '" + targetLogdiPath + "' for server thread ID : " + threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_RENAME_PROJECT, command);
			return null;
		}
	}

	/**
	Returns information on the clients connected to the current project.
	*/
	private ProjectOperationFailed getConnectedClients( String command)
	{
		// Check command validity
		String cmd = "getConnectedClients";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		try
		{
			// Asks about the session's current projectName; the object returned by getFailure is
			// sent to the client as the reply.
			return projectManager.getFailure( threadId, projectName);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot get info on connected clients to project '"
					+ projectName + "' for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_GET_PROJECT_CONNECTED_CLIENT_INFO, command);
			return null;
		}
	}

	/**
	Logs in the current user.

	@return the ServerAccessData, or null if an error occurs.
	*/
	private ServerAccessData login( String command)
	{
		// Check command validity
		String cmd = "login";
		// A first command other than login gets NOT_LOGGED_IN, because in the greeted state
		// nothing else is accepted.
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.NOT_LOGGED_IN, command);
			return null;
		}

		// Deal with version
		int indexStart = index + cmd.length() + 1;
		// Expected layout: "login <version>\t<alias>\t<password>\t<host>". This test needs at
		// least one character after "login ": for "login " the length is 6 and indexStart is 6,
		// and 6 > 5 rejects it.
		if(indexStart > command.length() - 1) // there's no chance to have version
		{
			reportError( ErrorMessages.MISSING_CLIENT_DB_VERSION, command);
			return null;
		}
		// Without a tab after the version there is no alias, hence MISSING_USERNAME.
		int separatorPos = command.indexOf( '\t', indexStart);
		if( separatorPos < 0)
		{
			reportError( ErrorMessages.MISSING_USERNAME, command);
			return null;
		}
		// The version is the text between the space and the first tab.
		String version = command.substring( indexStart, separatorPos);
		try
		{
			// A version that isVersionMatching cannot parse surfaces as NumberFormatException and
			// is reported below as INVALID_CLIENT_DB_VERSION.
			if(!ServerApplication.isVersionMatching(version))
			{
				// The command holds the password, so it is not reported
				reportError(ErrorMessages.UNSUPPORTED_CLIENT_DB_VERSION,cmd);
				return null;
			}
		}
		catch (NumberFormatException e)
		{
			reportError(ErrorMessages.INVALID_CLIENT_DB_VERSION,cmd);
			return null;
		}

		// Moves past the first tab to the start of the alias.
		index = separatorPos + 1;
		// Get database name and password
		if(index > command.length() - 1) // then there's no chance to have database and password
		{
			reportError( ErrorMessages.MISSING_USERNAME, command);
			return null;
		}
		// The second tab separates the alias from the password.
		separatorPos = command.indexOf( '\t', index);
		if( separatorPos < 0)
		{
			reportError( ErrorMessages.MISSING_PASSWORD, command);
			return null;
		}
		// Get the connected client's host's name
		int lastSeparatorPos = command.indexOf('\t', separatorPos +1);
		String dbAlias = command.substring( index, separatorPos);
		// The password runs between the second and third tabs and the host name is the rest, e.g.
		// "login 5\tadm\tpw\tpc1" gives version "5", alias "adm", password "pw" and host "pc1".
		String dbPassword = command.substring( separatorPos + 1, lastSeparatorPos);
		String hostName  = command.substring(lastSeparatorPos + 1);

		try
		{
			// Authenticates the alias and password against the application storage, passing the
			// connection host from clientInfo rather than the host name sent in the command.
			ServerAccessData clientServerData = applicationManager.authenticate( threadId,
										ServerApplication.GetApplicationStorage().getStorage(),
										dbAlias, dbPassword, clientInfo.getName());
			if( clientServerData == null)
			{
				reportError( ErrorMessages.AUTHENTICATION_FAILED, cmd);
				return null;
			}
			// Registers the host name from the command together with the connection host, then
			// stores that host's instance count in the access data sent back.
			applicationManager.userConnect(hostName, clientInfo.getName());
			clientServerData.SetConnectedClientIPCount(applicationManager.getUserInstanceCount(hostName));
			// Login state is committed only after authenticate and userConnect succeed; disconnect
			// later passes the same code and name to userDisconnect.
			userName = dbAlias;
			clientInfo.setLabel( userName);
			clientInfo.setCode(hostName);
			state = loggedInState;
			ServerApplication.log( Level.FINEST, "Logged in as user '"
					+ clientInfo.getLabel() + "' from host "
					+ clientInfo.getName());
			return clientServerData;
		}
		catch( LockException lockex)
		{
			// A lock failure leaves the state greeted and reports only the keyword, not the line
			// holding the password.
			reportError( ErrorMessages.CANNOT_ACQUIRE_APPLICATION_LOCK, cmd);
			return null;
		}
	}

	/**
	Logouts the current user.
	*/
	private void logout( String command)
	{
		// Check command validity
		String cmd = "logout";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}

		try
		{
			// Unlock project
			releaseProject();
			// releaseProject runs first, so if it throws, the label and the state stay unchanged.
			ServerApplication.log( Level.FINEST, "Logged out as user '"
								  + clientInfo.getLabel() + " from host " + clientInfo.getName());
			// Back to greetedState: the next command must be a login.
			clientInfo.setLabel( null);
			state = greetedState;
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot logout user '"
									+ clientInfo.getLabel() + "' for server thread ID : "
									+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_LOGOUT, command);
		}
	}

	/**
	Lists all projects, visible or all depending on command type.
	*/
	private ArrayList listProjects( String command)
	{
		// The boolean passed to getAvailableProjectNamesFiltered is true only for listAllProjects;
		// that flag is the only difference between the two commands.
		boolean listAllProjects = command.equals( "listAllProjects");
		if( !(command.equals( "listProjects") || listAllProjects))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		return ServerApplication.GetApplicationStorage().getAvailableProjectNamesFiltered( listAllProjects);
	}

	/**
	Opens a project in the specified access mode.
	*/
	private void openProject( String command)
	{
		// Check command validity
		String openCmd = "open";
		// A trailing tab plus "ro" asks for read-only access, e.g. "open Sales\tro".
		String readOnlyCmd = "\tro";
		String cmd = openCmd;
		boolean newCmd = false;
		boolean readOnly = false;
		// "open new " must be followed by a space; it skips the existence check below, and its
		// read-only suffix is not examined.
		int index = command.indexOf( openCmd + " new ");
		if(index == 0) // "open new"
		{
			newCmd = true;
			cmd = openCmd + " new";
		}
		else
		{
			index = command.indexOf( openCmd);
			// Only a plain open looks for the read-only suffix.
			readOnly = command.endsWith( readOnlyCmd);
		}

		// Get project name
		int separatorPos;
		// A read-only name ends at the tab before "ro"; otherwise it runs to the end of the
		// command.
		if( readOnly)
			separatorPos = command.indexOf( readOnlyCmd);
		else
			separatorPos = command.length();

		// In the logged-in state, any line that does not start with "open" ends here with
		// NO_ACTIVE_PROJECT.
		if( index != 0)
		{
			reportError( ErrorMessages.NO_ACTIVE_PROJECT, command);
			return;
		}

		// The name starts one past the keyword, e.g. "open Sales\tro" gives cmdLength 5 and
		// separatorPos 10, so the name is "Sales"; for "open new X" cmdLength is 9. The name is
		// not trimmed.
		int cmdLength = index + cmd.length() + 1;
		// possible mismatch if command contains only "open"
		if( cmdLength > command.length() - 1)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return;
		}
		String newProjectName = command.substring( cmdLength,
										 separatorPos);
		// Check for required project, unless a new one is opened
		if( !newCmd && !ServerApplication.dataFileExists( newProjectName))
		{
			reportError( ErrorMessages.PROJECT_NOT_FOUND, command);
			return;
		}

		// projectName and clientInfo's path are set before ProjectManager opens the project, so
		// they keep the new name even when the open throws and the state stays logged in.
		projectName = newProjectName;
		clientInfo.setPathEnabled( projectName, readOnly);
		try
		{
			// The last argument is true for read-write opens.
			projectManager.openProject( threadId, clientInfo, !readOnly);
			state = projectOpenState;
			// The state is already projectOpenState when a read-only open of a project that
			// isInUse is answered with PROJECT_NEEDS_MIGRATE.
			if( readOnly && projectManager.isInUse( projectName))
				reportError( ErrorMessages.PROJECT_NEEDS_MIGRATE, command);
			else
				response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			// The exception status picks the error: kSqliteFailed gives CANNOT_MIGRATE_PROJECT,
			// kCorruptDatabase gives CORRUPT_PROJECT, and any other status gives
			// CANNOT_OPEN_PROJECT.
			if( confex.GetStatus() == ConfigurationException.kSqliteFailed)
			{
				reportError( ErrorMessages.CANNOT_MIGRATE_PROJECT, command);
				ServerApplication.log( Level.SEVERE, "Cannot migrate project '"
						+ clientInfo.getPath() + "' for server thread ID : "
						+ threadId + " ", confex);
			}
			else if( confex.GetStatus() == ConfigurationException.kCorruptDatabase)
			{
				reportError( ErrorMessages.CORRUPT_PROJECT, command);
				ServerApplication.log( Level.SEVERE, "Cannot open corrupt project '"
						+ clientInfo.getPath() + "' for server thread ID : "
						+ threadId + " ", confex);
			}
			else
			{
				ServerApplication.log( Level.SEVERE, "Cannot open project '"
						+ clientInfo.getPath() + "' for server thread ID : "
						+ threadId + " ", confex);
				reportError( ErrorMessages.CANNOT_OPEN_PROJECT, command);
			}
		}
	}

	/**
	Closes a project.
	*/
	private void closeProject( String command)
	{
		try
		{
			// Unlock project
			releaseProject();
			// Back to logged in, where the next command that is not handled in both states is
			// treated as an open request.
			state = loggedInState;
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot close project '"
									+ clientInfo.getPath() + "' for server thread ID : "
									+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_CLOSE_PROJECT, command);
		}
	}

	/**
	 * Shared by closeProject and logout. It closes the project in ProjectManager first and only
	 * then clears the path in clientInfo and projectName, so if closeProject throws, neither is
	 * cleared.
	 */
	private void releaseProject() throws ConfigurationException
	{
			// Unlock project
			projectManager.closeProject( threadId, projectName);
	
			clientInfo.setPathEnabled( null, false);
			projectName = null;
	}

	/**
	Changes the user name.
	*/
	private void changeUser( String command)
	{
		int separatorPos = 0;
		// Check command validity
		String cmd = "changeUser";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}

		// At least one character must follow "changeUser "; the rest, trimmed, becomes the new
		// name.
		int cmdLength = index + cmd.length() + 1;
		// possible mismatch if command contains only "changeUser"
		if( cmdLength > command.length() - 1)
		{
			reportError( ErrorMessages.MISSING_USERNAME, command);
			return;
		}
		String newUserName = command.substring( cmdLength).trim();
		// Only the clientInfo label changes; userName and the authenticated login stay as they
		// are.
		clientInfo.setLabel( newUserName);
		response.append( "OK");
	}

	/**
	Acquires a lock for updating the current project.
	*/
	private void beginProjectUpdate( String command)
	{
		if( command.indexOf( "begin update") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		try
		{
			// The update lock is taken through pauseClient on the current project, and
			// endProjectUpdate pairs with it through refreshClient.
			projectManager.pauseClient( threadId, projectName);
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,"Cannot acquire project '"
					+ projectName + "' update lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_ACQUIRE_PROJECT_UPDATE_LOCK, command);
		}
	}

	/**
	Releases the lock acquired for project updating.
	*/
	private void endProjectUpdate( String command)
	{
		if( command.indexOf( "end update") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		try
		{
			// A failure is logged and reported as CANNOT_RELEASE_PROJECT_UPDATE_LOCK.
			projectManager.refreshClient( threadId, projectName);
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,
					"Cannot release project '" + projectName
					+ "' update lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_RELEASE_PROJECT_UPDATE_LOCK, command);
		}
	}

	/**
	 * Listing of updating projects names.
	 */
	private ArrayList listUpdatingProjects( String command)
	{
		try
		{
			// On failure this logs and returns null without touching response, so the reply is an
			// empty string.
			return  projectManager.getProjectsForClient( threadId);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,
					"Cannot get the project update list for server thread ID : "
					+ threadId + " ", confex);
			return null;
		}
	}

	/**
	Check if the requested project is updating.
	*/
	private void isUpdating( String command)
	{
		String projectName = null;
		if( command.indexOf( "isUpdating") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		try
		{
			// Skips the keyword and one separator character; if the command is too short for that,
			// the exception handler turns it into MISSING_PROJECT_NAME.
			projectName = command.substring( "isUpdating".length() + 1).trim();
		}
		catch( Exception ex)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return;
		}
		try
		{
			// A true hasAccess gives "OK"; otherwise the reply is NO_PROJECT_UPDATE_LOCK, which
			// reportError does not log.
			if( projectManager.hasAccess( threadId, projectName))
				response.append( "OK");
			else
				reportError( ErrorMessages.NO_PROJECT_UPDATE_LOCK, command);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,
					"Cannot check the project '" + projectName
					+ "' update lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_UPDATE_LOCK, command);
		}
	}

	/**
	Check if the requested project is being backed up or restored.
	*/
	private void isBackupRestoring( String command)
	{
		if( command.indexOf( "isBackupRestoring") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// The project name follows the keyword and one separator character, trimmed.
		String projectName = command.substring( "isBackupRestoring".length() + 1).trim();
		try
		{
			// A true isOwner gives "OK"; otherwise the reply is NO_PROJECT_BACKUP_RESTORE_LOCK,
			// which is also left out of the log.
			if( projectManager.isOwner( threadId, projectName))
				response.append( "OK");
			else
				reportError( ErrorMessages.NO_PROJECT_BACKUP_RESTORE_LOCK, command);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,
					"Cannot check the project '" + projectName
					+ "' backup/restore lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_BACKUP_RESTORE_LOCK, command);
		}
	}

	/**
	Acquires the backup/restore lock for the requested project.
	*/
	private void beginBackupRestore( String command)
	{
		if( command.indexOf( "begin backuprestore") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// "begin backuprestore Sales" gives the project "Sales".
		String projectName = command.substring( "begin backuprestore".length() + 1).trim();
		try
		{
			// The backup/restore lock is taken through projectManager.unlock; endBackupRestore
			// releases it through releaseSession.
			projectManager.unlock( threadId, projectName);
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,
					"Cannot check the project '" + projectName
					+ "' backup/restore lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_ACQUIRE_PROJECT_BACKUP_RESTORE_LOCK, command);
		}
	}

	/**
	Releases the backup/restore lock for the requested project.
	*/
	private void endBackupRestore( String command)
	{
		if( command.indexOf( "end backuprestore") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		String projectName  = command.substring( "end backuprestore".length() + 1).trim();
		try
		{
			// Pairs with the unlock call in beginBackupRestore.
			projectManager.releaseSession( threadId, projectName);
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE,
					"Cannot check the project '" + projectName
					+ "' backup/restore lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_RELEASE_PROJECT_BACKUP_RESTORE_UPDATE_LOCK, command);
		}
	}

	private void tempProjectCanBeRestored( String command)
	{
		if( command.indexOf( "tempProjectCanBeRestored") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// The folder name follows the keyword and one separator character, trimmed.
		String folderName = command.substring( "tempProjectCanBeRestored".length() + 1).trim();
		if( folderName == null || folderName.length() == 0)
		{
			reportError( ErrorMessages.CHECK_IF_PROJECT_CAN_BE_RESTORED_FAILED, command);
			return;
		}
		// A false result is answered with the plain word "TooManyDays", not with a failure line.
		if(ServerApplication.GetApplicationStorage().canRestoreTempProject( folderName, threadId))
			response.append( "OK");
		else
			response.append( "TooManyDays");
	}

	private void restoreProjectFromTemp( String command)
	{
		if( command.indexOf( "restoreProjectFromTemp") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// Layout "restoreProjectFromTemp <folder>\t<project>": the folder runs from the first
		// space to the first tab and the project comes after the tab.
		int index = command.indexOf( ' ');
		int separatorPos = command.indexOf( '\t');
		String tempFolder = command.substring( index, separatorPos).trim();
		String projectName = command.substring( separatorPos + 1).trim();
		if( tempFolder == null || projectName == null
			|| tempFolder.length() == 0 || projectName.length() == 0)
		{
			reportError( ErrorMessages.PROJECT_RESTORED_FROM_TEMP_FAILED, command);
			return;
		}
		Vector clientList = null;
		try
		{
			// If getOtherClients throws, the exception is dropped and the restore goes ahead as if
			// nobody else were connected.
			clientList = projectManager.getOtherClients( threadId, projectName);
		}
		catch( ConfigurationException confex){}
		// When other clients are connected, their entries are sent one per line instead of "OK"
		// and nothing is restored.
		if( clientList != null && clientList.size() > 0)
		{
			for( Iterator iter = clientList.iterator(); iter.hasNext(); )
			{
				response.append( iter.next());
				if( iter.hasNext())
					response.append( "\n");
			}
			return;
		}
		if( ServerApplication.GetApplicationStorage().restoreProjectFromTemp( tempFolder, projectName, threadId.intValue()))
			response.append( "OK");
		else
			reportError( ErrorMessages.PROJECT_RESTORED_FROM_TEMP_FAILED, command);
	}

	private void deleteTempRestoreFolder( String command)
	{
		if( command.indexOf( "deleteTempRestoreFolder") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		String tempFolder = null;
		// The folder name is everything after the first space, trimmed.
		tempFolder = command.substring(command.indexOf( ' ')).trim();
		if( tempFolder == null || tempFolder.length() == 0)
		{
			reportError( ErrorMessages.TEMP_FOLDER_COULD_NOT_BE_REMOVED, command);
			return;
		}
		// "OK" is appended whatever deleteTempRestoreFolder did, because it returns nothing to
		// check.
		ServerApplication.GetApplicationStorage().deleteTempRestoreFolder( tempFolder, threadId);
		response.append( "OK");
	}

	/**
	Backs up a project.
	*/
	private void backupProject( String command)
	{
		// Check command validity
		String cmd = "backupProject";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}

		// The project alias is everything after the first space, trimmed.
		String alias = command.substring( command.indexOf( ' ')).trim();
		if( alias == null || alias.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return;
		}

		try
		{
			// A true result from saveSerializedEntry, called with only the alias set, gives "OK";
			// a false result or any exception both end in BACKUP_PROJECT_FAILED, and only the
			// exception is logged.
			if( ServerApplication.GetApplicationStorage().saveSerializedEntry(alias, null, null, null))
			{
				response.append( "OK");
				return;
			}
		}
		catch( Exception ex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot backup project '"
									+ alias + "'", ex);
		}
		reportError( ErrorMessages.BACKUP_PROJECT_FAILED, command);
	}

	/**
	Restores a project backup into a temporary folder.
	*/
	private void restoreBackupToTemp( String command)
	{
		// Check command validity
		String cmd = "restoreBackupToTemp";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}

		// Layout "restoreBackupToTemp <backup file>\t<project name>".
		int separatorPos = command.indexOf( '\t');
		String backupFile = command.substring( command.indexOf( ' '), separatorPos).trim();
		String logdiName = command.substring( separatorPos + 1).trim();
		if( backupFile == null || logdiName == null
			|| backupFile.length() == 0 || logdiName.length() == 0)
		{
			reportError( ErrorMessages.BACKUP_RESTORE_TO_TEMP_FAILED, command);
			return;
		}

		try
		{
			// As in backupProject, a false result and an exception both fall through to
			// BACKUP_RESTORE_TO_TEMP_FAILED.
			if( ServerApplication.GetApplicationStorage().restoreBackupToTemp( backupFile, null, logdiName, threadId.intValue()))
			{
				response.append( "OK");
				return;
			}
		}
		catch( Exception ex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot restore project '"
									+ logdiName + "' from temporary folder for server thread ID : "
									+ threadId + " ", ex);
		}
		reportError( ErrorMessages.BACKUP_RESTORE_TO_TEMP_FAILED, command);
	}

	/**
	Acquire an application database lock.
	*/
	private void beginApp( String command)
	{
		if( command.indexOf( "begin app") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// The exclusive suffix asks for an exclusive application lock; plain "begin app" asks for
		// a shared one.
		boolean exclusive = command.indexOf( "begin app exclusive") == 0;
		// Failure here comes only from a false tryLock result; no checked exception is involved.
		if( applicationManager.tryLock( threadId, ServerApplication.GetApplicationStorage().getStorage(), exclusive))
			response.append( "OK");
		else
			reportError( ErrorMessages.CANNOT_ACQUIRE_APPLICATION_LOCK, command);
	}

	/**
	Releases an application database lock.
	*/
	private void endApp( String command)
	{
		// Answers "OK" after releaseLock without checking whether a lock was held.
		applicationManager.releaseLock( threadId);
		response.append( "OK");
	}

	/**
	Acquires the lock on the current project, shared or exclusive.
	*/
	private void beginProject( String command)
	{
		if( command.indexOf( "begin prj") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// "begin prj exclusive" asks for exclusive access to the current project; plain "begin
		// prj" asks for shared access.
		boolean exclusive = command.indexOf( "begin prj exclusive") == 0;
		try
		{
			// A false acquireLock result and a logged ConfigurationException both end in
			// CANNOT_ACQUIRE_PROJECT_LOCK.
			if( projectManager.acquireLock( threadId, projectName, exclusive))
			{
				response.append( "OK");
				return;
			}
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot acquire project '"
					+ projectName + "' lock for server thread ID : "
					+ threadId + " ", confex);
		}
		reportError( ErrorMessages.CANNOT_ACQUIRE_PROJECT_LOCK, command);
	}

	/**
	Releases the lock on the current project.
	*/
	private void endProject( String command)
	{
		try
		{
			// The project lock is released through canAccess; its return value is not used, so
			// only an exception counts as failure.
			projectManager.canAccess( threadId, projectName);
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot release project '"
					+ projectName + "' lock for server thread ID : "
					+ threadId + " ", confex);
			reportError( ErrorMessages.CANNOT_RELEASE_PROJECT_LOCK, command);
		}
	}

	private FileContentResult getFileContent( String command)
	{
		if( !command.startsWith( "getFileContent"))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		int firstspace = command.indexOf( ' ');
		int tabspace = command.indexOf('\t');
		String openFileName = command.substring( firstspace, tabspace).trim();
		String openFolder = command.substring( tabspace +1).trim();
		// A null result from the storage makes processCommand send the (empty) response text
		// instead.
		return ServerApplication.GetApplicationStorage().getFileContent( openFileName, openFolder);
	}

	private ArrayList listStyles( String command)
	{
		if( !command.equals( "listStyles"))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		return ServerApplication.GetApplicationStorage().listStyles();
	}

	private ArrayList listStyleContent( String command)
	{
		if( !command.startsWith( "listStyleContent"))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		// The style name is everything after the first space, trimmed.
		String styleName = command.substring( command.indexOf( ' ')).trim();
		return ServerApplication.GetApplicationStorage().getStyleFileNames( styleName);
	}

	private ArrayList listBackups( String command)
	{
		if( !command.startsWith( "listBackups"))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		// Text after the keyword is ignored; the storage gets null as its argument.
		return ServerApplication.GetApplicationStorage().listBackups( null);
	}

	/**
	Parses and executes a command of the form "sql &lt;dbType&gt;\t&lt;statement&gt;".

	@param command the command passed by the client

	@return the database result, or <code>null</code>
	*/
	private AbstractDatabaseResult executeSql( String command)
	{
		AbstractDatabaseResult result = null;
		// Stays -1 until the code in the command parses as an integer.
		int dbType = -1;
		int command_Length = command.length();
		long t0=0;

		// t0 is taken only when timing is enabled; the finally block then records the command, the
		// time span and the result size.
		if (AbstractApplication.timingEnabled)
			t0 = System.currentTimeMillis();

		try
		{
			// Check command validity
			String cmd = "sql";
			int index = command.indexOf( cmd);
			if( index != 0)
			{
				reportError( ErrorMessages.UNKNOWN_COMMAND, command);
				return null;
			}

			// Layout "sql <code>\t<statement>", e.g. "sql 2\tselect * from t": indexStart is 4,
			// the tab is at 5, the code is "2" and the statement "select * from t" goes to the
			// project executor.
			int indexStart = index + cmd.length() + 1;
			if(indexStart > command_Length - 1)
			{
				reportError( ErrorMessages.MISSING_DATABASE_CODE, command);
				return null;
			}
			int separatorPos = command.indexOf( '\t', indexStart);
			if( separatorPos < 0)
			{
				reportError( ErrorMessages.MISSING_SQL_STATEMENT, command);
				return null;
			}
			String dbTypeStr = command.substring( indexStart, separatorPos);
			try
			{
				dbType = Integer.parseInt( dbTypeStr);
			}
			catch( NumberFormatException nfe)
			{
				reportError( ErrorMessages.INVALID_DATABASE_CODE, command);
				return null;
			}
			String sql = command.substring( separatorPos + 1).trim();
			// Codes 1 to 4 select the application, project, month and previous-month executor; any
			// other number gives INVALID_DATABASE_CODE.
			switch( dbType)
			{
				case 1 :
					result = executeAppSql( sql, null);
					return result;
	
				case 2 :
					result = executeProjectSql( sql, null);
					return result;
	
				case 3 :
					result = executeMonthSql( sql, null);
					return result;
	
				case 4 :
					return executePrevMonthSql( sql, null);
	
				default :
					reportError( ErrorMessages.INVALID_DATABASE_CODE, command);
					return null;
			}
		}
		finally {
		    // Runs on every exit, including the early error returns, where result is still null
		    // and the size is logged as -1.
		    long t1 = System.currentTimeMillis();
		    if (AbstractApplication.timingEnabled) {
		    	int size=-1; //size in bytes of result if a select, if not sent, -1
		    	// A serialization failure leaves the size at -1.
		    	if(  result != null)
		    	{
		    		try
		    		{	size = FileUtils.serializedSize( result);  }
		    		catch ( Exception e) {}
		    	}
		    	AbstractApplication.timingSessions.add(new AbstractApplication.TimingEntry(command+" size = "+size, t0, t1));
		    }
		}
	}

	/**
	Executes a SQL query or statement against a database.
	This method is available only in the logged-in state.

	@param resultSet the command passed by the client

	@return the database result, or <code>null</code>
	*/
	private AbstractDatabaseResult executeSqlQuery( Object resultSet)
	{
		AbstractDatabaseResult resultSetValue = null;
		long t0=0;

		if (AbstractApplication.timingEnabled)
			t0 = System.currentTimeMillis();
		SQLQuery query = (SQLQuery) resultSet;

		try
		{
			// Check command validity
			if( !(resultSet instanceof SQLQuery) &&
				!(resultSet instanceof SQLCrossMonthQuery))
			{
				reportError( ErrorMessages.UNKNOWN_COMMAND, ( (SQLQuery) resultSet).GetSqlSelect());
				return null;
			}

			query = (SQLQuery) resultSet;
			// A database code of -1 marks a query that has none.
			if( query.GetDatabaseCode() == -1)
			{
				reportError( ErrorMessages.MISSING_DATABASE_CODE, query.GetSqlSelect());
				return null;
			}
			if( query.GetSqlSelect() == null)
			{
				reportError( ErrorMessages.MISSING_SQL_STATEMENT, query.GetSqlSelect());
				return null;
			}

			// Codes 2 to 4 are logged at FINE with memory usage logged before and after. A
			// Throwable in one of them breaks out of the switch and is answered with
			// INVALID_DATABASE_CODE, like an unknown code; case 1 has no such catch.
			switch( query.GetDatabaseCode())
			{
				case 1:
					resultSetValue = executeAppSql( query.GetSqlSelect(), query.GetResultSet());
					return resultSetValue;
				case 2:
					try
					{
						ServerApplication.log( Level.FINE, "### project.db query: " + query.GetSqlSelect());
						ServerApplication.logMemoryUsageIfDue( true);
						resultSetValue = executeProjectSql( query.GetSqlSelect(), query.GetResultSet());
						return resultSetValue;
					}
					catch( Throwable thr)
					{
						break;
					}
					finally
					{
						ServerApplication.logMemoryUsageIfDue( true);
					}
				case 3:
					try
					{
						ServerApplication.log( Level.FINE, "### month.db query: " + query.GetSqlSelect());
						ServerApplication.logMemoryUsageIfDue( true);
						resultSetValue = executeMonthSql( query.GetSqlSelect(), query.GetResultSet());
						return resultSetValue;
					}
					catch( Throwable thr)
					{
						break;
					}
					finally
					{
						ServerApplication.logMemoryUsageIfDue( true);
					}
				case 4:
					try
					{
						ServerApplication.log( Level.FINE, "### prevmonth.db query: " + query.GetSqlSelect());
						ServerApplication.logMemoryUsageIfDue( true);
						resultSetValue = executePrevMonthSql( query.GetSqlSelect(), query.GetResultSet());
						return resultSetValue;
					}
					catch( Throwable thr)
					{
						break;
					}
					finally
					{
						ServerApplication.logMemoryUsageIfDue( true);
					}
				default:
					break;
			}
			reportError( ErrorMessages.INVALID_DATABASE_CODE, query.GetSqlSelect());
			return null;
		}
		finally{
			
			long t1 = System.currentTimeMillis();
			if (AbstractApplication.timingEnabled){
				
		    	int size=-1; //size in bytes of result if a select, if not sent, -1
		    	// The size is measured on the query's own result set, which the select branches
		    	// fill in place, not on the returned value.
		    	if( query.GetResultSet() != null)
		    	{
		    		try
		    		{	size = FileUtils.serializedSize( query.GetResultSet());  }
		    		catch ( Exception e) {}
		    	}
				AbstractApplication.timingSessions.add(new AbstractApplication.TimingEntry(resultSet.toString()+" size = "+size, t0, t1));
			}
		}
	}

	/**
	Executes a cross month SQL query against the project month databases.
	This method is available only when a project is open.

	@param resultSetObj the command passed by the client

	@return the filled result set, or <code>null</code>
	*/
	private AbstractDatabaseResult executeCrossMonthQuery( Object resultSetObj)
	{
		int dateIntervalType = -1;
		JulianDay startDate, endDate;

		// Check query type validity
		if( !(resultSetObj instanceof SQLCrossMonthQuery))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, resultSetObj.toString());
			return null;
		}

		SQLCrossMonthQuery query = (SQLCrossMonthQuery) resultSetObj;
		// An interval type of -1 marks a query that has none.
		if( query.GetDateIntervalType() == -1)
		{
			reportError( ErrorMessages.MISSING_MONTH_QUERY_TYPE, query.GetSqlSelect());
			return null;
		}
		if( query.GetSqlSelect() == null)
		{
			reportError( ErrorMessages.MISSING_MONTH_QUERY_SQL_STATEMENT, query.GetSqlSelect());
			return null;
		}

		dateIntervalType = query.GetDateIntervalType();
		String sql = query.GetSqlSelect();
		AbstractResultSet result = query.GetResultSet();
		// The raw start and end values from the query become JulianDay objects before the shared
		// executor runs.
		startDate = new JulianDay( query.GetStartDate());
		endDate = new JulianDay( query.GetEndDate());
		// The interval type is passed as the dbType selector of executeCrossMonthSql.
		return executeCrossMonthSql( dateIntervalType, sql,
										result, startDate, endDate);
	}

	/**
	Tries to change month name for a project.
	*/
	private void tryChangeMonth( String command)
	{
		// Check command validity
		String cmd = "tryChangeMonth";
		if( !command.equals( cmd))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}

		try
		{
			// A true hasAccess result is answered with MISSING_PROJECT_UPDATE_LOCK; the month
			// change through releaseProject runs only when hasAccess returns false.
			if( projectManager.hasAccess( threadId, projectName))
				reportError( ErrorMessages.MISSING_PROJECT_UPDATE_LOCK, command);
			else
				try
				{
					projectManager.releaseProject( projectName);
					response.append( "OK");
				}
				catch( ConfigurationException confex)
				{
					ServerApplication.log( Level.SEVERE,
											"Failed changing the month database for project '"
											+ projectName + "'  : ", confex);
					reportError( ErrorMessages.PROJECT_MONTH_CHANGE_FAILED, command);
				}
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot check lock on project '"
									+ projectName + "' for server thread ID : " + threadId, confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_UPDATE_LOCK, command);
		}
	}

	/**
	Executes an application database SQL query.

	@param command the command to execute
	@param resultSet the ResultSet to populate

	@return the filled result set, the last inserted row ID or <code>null</code>
	*/
	private AbstractDatabaseResult executeAppSql( String command,
												  AbstractResultSet resultSet)
	{
		// Needs the application lock taken with begin app; without it nothing is executed.
		if( !applicationManager.isLocked( threadId))
			reportError( ErrorMessages.MISSING_APPLICATION_LOCK, command);
		else
		{
			try
			{
				// Return a result containing all column names and all data
				if( firstWordEquals( command, "select"))
				{
					// Statements whose first word is select fill the caller's result set in place
					// and return it. The exact text "lastInsertedID" returns executeCount wrapped
					// in LastInsertedRowID. Any other text runs as a statement, answers "OK" and
					// returns null.
					applicationManager.executeQuery( ServerApplication.GetApplicationStorage().getStorage(), command, resultSet);
					return resultSet;
				}
				else if( command.equals( "lastInsertedID"))
					return new LastInsertedRowID( applicationManager.executeCount( ServerApplication.GetApplicationStorage().getStorage()));
				else
				{
					applicationManager.execute( ServerApplication.GetApplicationStorage().getStorage(), command);
					response.append( "OK");
					return null;
				}
			}
			catch( SQLite.Exception e)
			{
				ServerApplication.log( Level.SEVERE, "Failed executing sql statement '"
										+ command + "' against the application storage database : ", e);
			}
			finally
			{
				// Runs whether the statement succeeds or throws, but only on the branch where the
				// lock was held.
				applicationManager.unlock( threadId);
			}
			// Reached only after a SQLite.Exception, since every other path has already returned.
			reportError( ErrorMessages.APPLICATION_STORAGE_SQL_FAILED, command);
		}
		return null;
	}

	/**
	Executes a project database SQL query.

	@param command the command to execute
	@param resultSet the ResultSet to populate

	@return the filled result set, the last inserted row ID or <code>null</code>
	*/
	private AbstractDatabaseResult executeProjectSql( String command, AbstractResultSet resultSet)
	{
		try
		{
			// Needs this thread to hold the project lock; a failing check is reported as
			// CANNOT_CHECK_PROJECT_LOCK below.
			if( !projectManager.hasLock( threadId, projectName))
				reportError( ErrorMessages.MISSING_PROJECT_LOCK, command);
			else
			{
				try
				{
					// Return a result containing all column names
					// and all data
					if( firstWordEquals( command, "select"))
					{
						// Selects go to importResultSet and fill the caller's result set.
						// "lastInsertedID" is answered from getVersion. Other statements go to
						// setProjectOption and answer "OK".
						projectManager.importResultSet( projectName, command, resultSet);
						return resultSet;
					}
					else if( command.equals( "lastInsertedID"))
						return new LastInsertedRowID( projectManager.getVersion( projectName));
					else
					{
						projectManager.setProjectOption( projectName, command);
						response.append( "OK");
						return null;
					}
				}
				catch( SQLite.Exception e)
				{
					ServerApplication.log( Level.SEVERE, "Failed executing sql statement '"
											+ command + "' against the project storage database : ", e);
				}
				finally
				{
					// Runs after every attempt on the locked branch, success or SQLite failure.
					projectManager.releaseLock( threadId, projectName);
				}
				// Reached only after a SQLite.Exception.
				reportError( ErrorMessages.PROJECT_STORAGE_SQL_FAILED, command);
			}
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot check lock on project '"
									+ projectName + "' for server thread ID : " + threadId, confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_LOCK, command);
		}
		return null;
	}

	/**
	Executes a month database SQL query.

	@param command the command to execute
	@param resultSet the ResultSet to populate

	@return the filled result set, the last inserted row ID or <code>null</code>
	*/
	private AbstractDatabaseResult executeMonthSql( String command, AbstractResultSet resultSet)
	{
		try
		{
			if( !projectManager.hasLock( threadId, projectName))
				reportError( ErrorMessages.MISSING_PROJECT_LOCK, command);
			else
			{
				try
				{
					// Return a result containing all column names and all data
					if( firstWordEquals( command, "select"))
					{
						// The false flag marks the month path; executePrevMonthSql passes true to
						// the same applyResultSet and applyChange calls.
						projectManager.applyResultSet( projectName, command, resultSet, false);
						return resultSet;
					}
					else if( command.equals( "lastInsertedID"))
						return new LastInsertedRowID( projectManager.getRevision( projectName));
					else
					{
						// "lastInsertedID" is answered from getRevision; any other statement goes
						// to applyChange and answers "OK".
						projectManager.applyChange( projectName, command, false);
						response.append( "OK");
						return null;
					}
				}
				catch( SQLite.Exception e)
				{
					ServerApplication.log( Level.SEVERE, "Failed executing sql statement '"
											+ command + "' against the month storage database : ", e);
				}
				finally
				{
					projectManager.releaseLock( threadId, projectName);
				}
				reportError( ErrorMessages.MONTH_STORAGE_SQL_FAILED, command);
			}
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot check lock on project '"
									+ projectName + "' for server thread ID : " + threadId, confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_LOCK, command);
		}
		return null;
	}

	/**
	Executes a previous month database SQL query.

	@param command the command to execute
	@param resultSet the ResultSet to populate

	@return the filled result set, or <code>null</code>
	*/
	private AbstractDatabaseResult executePrevMonthSql( String command, AbstractResultSet resultSet)
	{
		try
		{
			if( !projectManager.hasLock( threadId, projectName))
				reportError( ErrorMessages.MISSING_PROJECT_LOCK, command);
			else
			{
				try
				{
					// Return a result containing all column names and all data
					if( firstWordEquals( command, "select"))
					{
						// Passes true where executeMonthSql passes false.
						projectManager.applyResultSet( projectName, command, resultSet, true);
						return resultSet;
					}
					else
					{
						// There is no lastInsertedID case here, so that text is sent to
						// applyChange like any other statement.
						projectManager.applyChange( projectName, command, true);
						response.append( "OK");
						return null;
					}
				}
				catch( SQLite.Exception e)
				{
					ServerApplication.log( Level.SEVERE, "Failed executing sql statement '"
											+ command + "' against the month storage database : ", e);
				}
				finally
				{
					projectManager.releaseLock( threadId, projectName);
				}
				reportError( ErrorMessages.MONTH_STORAGE_SQL_FAILED, command);
			}
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot check lock on project '"
									+ projectName + "' for server thread ID : " + threadId, confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_LOCK, command);
		}
		return null;
	}

	/**
	Checks a SQL string against a "first word".

	@param sql the string to test
	@param firstWord the first word to look for

	@return <code>true</code> if sql's first word equals the input one
	*/
	private boolean firstWordEquals( String sql, String firstWord)
	{
		// A null or empty statement counts as no match.
		if( sql == null || sql.length() == 0)
			return false;

		boolean retval = false;
		int firstSpacePos = sql.indexOf( ' ');
		// Only a space ends the first word: "SELECT *" matches "select" case-insensitively, but
		// "select\t*" has no space and " select x" has its space at 0, so neither matches.
		if( firstSpacePos > 0)
		{

			String sqlFirstWord = sql.substring( 0, firstSpacePos);
			retval = sqlFirstWord.equalsIgnoreCase( firstWord);
		}
		return retval;
	}

	/**
	Executes a database SQL query.

	@param dbType the type of the date interval
	@param command the command to execute
	@param resultSet the ResultSet to populate
	@param startDate start date of the interval
	@param endDate end date of date interval

	@return the filled result set, or <code>null</code>
	*/
	private AbstractDatabaseResult executeCrossMonthSql( int dbType,
														 String command,
														 AbstractResultSet resultSet,
														 JulianDay startDate,
														 JulianDay endDate)
	{
		try
		{
			// Needs this thread to hold the project lock.
			if( !projectManager.hasLock( threadId, projectName))
				reportError( ErrorMessages.MISSING_PROJECT_LOCK, command);
			else
			{
				try
				{
					// Return a result containing all column names and all data
					if( firstWordEquals( command, "select"))
					{
						// Only select statements are run. Types 1 and 4 use the whole start-to-end
						// range, while types 2 and 3 use only the start date.
						switch( dbType)
						{
							case 1 :
								projectManager.storeRange( projectName, command, resultSet,
														startDate, endDate);
								return resultSet;

							case 2 :
								projectManager.storeDay( projectName, command, resultSet, startDate);
								return resultSet;
	
							case 3 :
								projectManager.replaceDay( projectName, command, resultSet, startDate);

								return resultSet;
							case 4 :
								projectManager.replaceRange( projectName, command, resultSet, startDate, endDate);
								return resultSet;
	
							default :
							// This return sits inside the try, so the finally block still calls
							// releaseLock.
							return null; 
							
							}
						}
				}
				catch( SQLite.Exception e)
				{
					ServerApplication.log( Level.SEVERE, "Failed executing "
											+ "cross month database sql statement '"
											+ command + "' against the month storage database : ", e);
				}
				finally
				{
					projectManager.releaseLock( threadId, projectName);
				}
				// Reached after a SQLite failure or when the statement is not a select, since
				// non-select statements are never run here.
				reportError( ErrorMessages.MONTH_STORAGE_SQL_FAILED, command);
			}
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot check lock on project '"
									+ projectName + "' for server thread ID : " + threadId, confex);
			reportError( ErrorMessages.CANNOT_CHECK_PROJECT_LOCK, command);
		}
		return null;
	}

	/**
	Appends an error response and logs it, except for codes 30 and 61.

	@param code the error code
	@param command the command that triggered the error
	*/
	private void reportError(int code, String command)
	{
		// Builds "Failed <code> State=<n> <command>", then the message text, the state and the
		// command again, all separated by spaces; e.g. a failure in the logged-in state starts
		// "Failed <code> State=2".
		response.append( "Failed").append( separator).append( code)
			.append( separator).append( "State=" + state)
			.append( separator).append( command);
		
		response.append( separator).append( ErrorMessages.errorMessage( code))
			.append( separator).append( "State=" + state)
			.append( separator).append( command);
		// The two lock-check answers skip logging; any other failure is logged at INFO together
		// with host, user and project.
		if( code == ErrorMessages.NO_PROJECT_UPDATE_LOCK || code == ErrorMessages.NO_PROJECT_BACKUP_RESTORE_LOCK )
			return;
		
		StringBuffer info = new StringBuffer();
		if( clientInfo == null)
		{
			info.append( "Client info is NULL").append( ' ');
		}
		else
		{
			info.append( "ClientHost=").append( clientInfo.getName()).append( ' ');
			info.append( "UserName=").append( clientInfo.getLabel()).append( ' ');
			info.append( "Project=").append( clientInfo.getPath()).append( ' ');
		}
		ServerApplication.log( Level.INFO, response.toString() + " [" + info.toString() + "]");
	}

	/**
	Gets a list of database file names from project storage for min-max interval.
	*/
	private ArrayList getDbNamesInInterval( String command)
	{
		// Get start and end values from command
		int startDateEnd = command.indexOf( ( char)9);
		int startDateYear = -1;
		int endDateYear = -1;
		String startDateYearString = null;
		String endDateYearString = null;
		if(startDateEnd == -1)
		{
			reportError( ErrorMessages.MISSING_INTERVAL, command);
			return null;
		}
		// Layout "getDbNamesInInterval <start>\t<end>", e.g. "getDbNamesInInterval 10\t12": the
		// start is read from index 21 up to the tab at 23, giving "10", and the end from 20 + 2 +
		// 2 = 24, giving "12".
		startDateYearString = command.substring( "getDbNamesInInterval".length() + 1, startDateEnd);
		endDateYearString = command.substring( "getDbNamesInInterval".length() +
											   startDateYearString.length() + 2);
		Exception ex = null;
		try
		{
			startDateYear = Integer.parseInt( startDateYearString.trim());
			endDateYear = Integer.parseInt( endDateYearString.trim());
		}
		catch( Throwable thr)
		{
			// Any parse failure of either bound, caught as Throwable, gives
			// INVALID_INTERVAL_DATES.
			reportError( ErrorMessages.INVALID_INTERVAL_DATES, command);
			return null;
		}
		try
		{
			// On success the list is the reply; otherwise the exception is kept in ex, the finally
			// block logs it once, and the error is reported after it.
			return projectManager.getRecords( threadId,projectName,
									startDateYear, endDateYear);
		}
		catch( ConfigurationException confex)
		{
			ex = confex;
		}
		catch( LockException lex)
		{
			ex = lex;
		}
		finally
		{
			if( ex != null)
				ServerApplication.log( Level.SEVERE, "Cannot retrieve "
										+ "database names in interval for server thread ID : "
										+ threadId + " ", ex);
		}
		reportError( ErrorMessages.CANNOT_GET_DATABASE_NAMES_IN_INTERVAL, command);
		return null;
	}

	/**
	Checks whether the database name is the current one in the project storage.
	*/
	private BooleanResult isCurrentDbName( String command)
	{
		try
		{
			// The database name is the rest of the command after the keyword, trimmed.
			String dbName = command.substring( "isCurrentDbName".length()).trim();
			if(dbName.length() == 0)
			{
				reportError( ErrorMessages.DATABASE_NAME_NOT_SPECIFIED, command);
				return null;
			}
			return projectManager.validateName( projectName, dbName);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot check for the current "
									+ "month database name on project '"
									+ projectName + "' for server thread ID : "
									+ threadId, confex);
			reportError( ErrorMessages.CANNOT_IF_CURRENT_MONTH_DB_NAME, command);
		}
		return null;
	}

	/**
	Removes a month database file from the current project.
	*/
	private void removeDbFile( String command)
	{
		Exception ex = null;
		// The month database name is the rest of the command after the keyword, trimmed.
		String month = command.substring( "removeDbFile".length()).trim();
		if(month.length() == 0)
		{
			reportError( ErrorMessages.DATABASE_NAME_NOT_SPECIFIED, command);
			return;
		}
		try
		{
			// assignOwner with the month name does the removal; "OK" follows only when it returns
			// normally.
			projectManager.assignOwner( threadId, projectName, month);
			response.append( "OK");
			return;
		}
		catch( ConfigurationException confex)
		{
			ex = confex;
		}
		catch( LockException lockex)
		{
			ex = lockex;
		}
		finally
		{
			// Logs only when an exception was caught; the success path has already returned.
			if( ex != null)
				ServerApplication.log( Level.SEVERE, "Cannot delete month "
										+ "database file '" + month + "' for project '"
										+ projectName + "' for server thread ID : "
										+ threadId, ex);
		}
		// Exception occured, error must be reported
		reportError( ErrorMessages.CANNOT_REMOVE_PROJECT_DB_MONTH_FILE, command);
	}

	/**
	Deletes data for the specified database file name between specified Julian dates.
	*/
	private void removeDbData( String command)
	{
		int separatorPos = 0;
		// Check command validity
		String cmd = "removeDbData";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}

		// Get month db name
		int cmdLength = index + cmd.length() + 1;
		// possible mismatch if command contains only "removeDbData"
		if( cmdLength > command.length() - 1)
		{
			reportError( ErrorMessages.MISSING_REMOVE_MONTH_DATA_FILENAME, command);
			return;
		}
		// Layout "removeDbData <month>\t<start>\t<end>" with integer Julian days, e.g.
		// "removeDbData m1\t100\t130": the month is read from 13 up to the tab at 15, giving "m1",
		// the start from 16 up to the tab at 19, giving "100", and the end is "130".
		separatorPos = command.indexOf( ( char)9, cmdLength);
		if(separatorPos < 0)
		{
			reportError( ErrorMessages.MISSING_REMOVE_MONTH_DATA_START_DATE, command);
			return;
		}
		// The month name is taken as is, without trimming.
		String month = command.substring( cmdLength, separatorPos);
		// Get start date
		cmdLength = separatorPos + 1;
		// possible mismatch if command contains only "removeDbData month"
		if( cmdLength > command.length() - 1)
		{
			reportError( ErrorMessages.MISSING_REMOVE_MONTH_DATA_START_DATE, command);
			return;
		}
		separatorPos = command.indexOf( ( char)9, cmdLength);
		if(separatorPos < 0)
		{
			reportError( ErrorMessages.MISSING_REMOVE_MONTH_DATA_END_DATE, command);
			return;
		}
		String startDateString = command.substring( cmdLength, separatorPos).trim();
		JulianDay startDate = null;
		try
		{
			// The start must parse as an integer Julian day; otherwise
			// INVALID_REMOVE_MONTH_DATA_START_DATE.
			startDate = new JulianDay( Integer.parseInt( startDateString));
		}
		catch( NumberFormatException nfe)
		{
			reportError( ErrorMessages.INVALID_REMOVE_MONTH_DATA_START_DATE, command);
			return;
		}
		// Get end date
		String endDateString = command.substring( separatorPos + 1).trim();
		JulianDay endDate = null;
		Exception ex = null;
		try
		{
			endDate = new JulianDay( Integer.parseInt( endDateString));
		}
		catch( NumberFormatException nfe)
		{
			reportError( ErrorMessages.INVALID_REMOVE_MONTH_DATA_END_DATE, command);
			return;
		}
		try
		{
			// storeData receives the plain day numbers taken back out of the JulianDay objects.
			projectManager.storeData( threadId, projectName, month,
							   startDate.GetJulianDay(), endDate.GetJulianDay());
			response.append( "OK");
			return;
		}
		catch( SQLite.Exception sqle)
		{
			ex = sqle;
		}
		catch( ConfigurationException confex)
		{
			ex = confex;
		}
		catch( LockException lockex)
		{
			ex = lockex;
		}
		finally
		{
			if( ex != null)
				ServerApplication.log( Level.SEVERE, "Cannot delete project db "
										+ "monthly data for project '" + projectName
										+ "' for server thread ID : " + threadId, ex);
		}
		// Exception occured, error must be reported
		reportError( ErrorMessages.CANNOT_REMOVE_PROJECT_DB_MONTH_DATA, command);
	}

	/**
	Deletes the previous month databases for the project.
	*/
	private void deletePreviousDatabases( String command)
	{
		// Check command validity
		String cmd = "deletePreviousDatabases";
		int index = command.indexOf( cmd);
		if( index != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		Exception ex = null;
		try
		{
			// commitProject does the deletion; a ConfigurationException or LockException is logged
			// and reported below.
			projectManager.commitProject( threadId, projectName);
			response.append( "OK");
			return;
		}
		catch( ConfigurationException confex)
		{
			ex = confex;
		}
		catch( LockException lockex)
		{
			ex = lockex;
		}
		finally
		{
			if( ex != null)
				ServerApplication.log( Level.SEVERE, "Cannot delete project "
										+ "previous month databases for project '" + projectName
										+ "' for server thread ID : " + threadId, ex);
		}
		// Exception occured, error must be reported
		reportError( ErrorMessages.CANNOT_DELETE_PROJECT_PREVIOUS_DATABASES, command);
	}

	/**
	* Disconnects the client.
	 */
	void disconnect()
	{
		// Closes every project ProjectManager records for this thread; a failure is logged and
		// does not stop the userDisconnect call below.
		try
		{
			projectManager.closeClientProjects( threadId);
		}
		catch( ConfigurationException confex)
		{
			ServerApplication.log( Level.SEVERE, "Cannot close the projects of server thread ID : " + threadId + " ", confex);
		}
		// Uses the host name from the login command (clientInfo's code) and the connection host,
		// the same pair passed to userConnect.
		applicationManager.userDisconnect(clientInfo.getCode(), clientInfo.getName());
	}

	/**
	 * Updates the client application styles.
	 */
	private void updateStyles( String command)
	{
		if( !command.equals( "updatestyles"))
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// A false result appends a bare "Failed" with no code and is not logged.
		if(ServerApplication.GetApplicationStorage().updateStyles())
			response.append( "OK");
		else
			response.append( "Failed");
	}

	/**
	* Saves the server license ID.
	 */
	private void saveServerLicenseID( String command)
	{
		if(command.indexOf( "saveServerLicenseID") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		// The license ID is the text after the keyword and one separator character, trimmed.
		int indexStart = command.indexOf( "saveServerLicenseID") + "saveServerLicenseID".length();
		String licenseId = command.substring(indexStart + 1).trim();
		// Stored through the static LicenseManager, so it is not tied to this session.
		LicenseManager.setLicenseId( licenseId);
		response.append( "OK");
	}
	
	/**
	* Saves the server trial license.
	 */
	private ServerAccessData saveServerTrialLicense( String command)
	{
		if( command.indexOf( "saveServerTrialLicense") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		int indexStart = command.indexOf( "saveServerTrialLicense") + "saveServerTrialLicense".length();
		// The trial license text is only written to the log; the reply is an access data object
		// built with null arguments.
		String trialLicenseString = command.substring( indexStart + 1).trim();
		ServerApplication.log( trialLicenseString);
		return new ServerAccessData( null, null, null);
	}
	
	/**
	 * Read the content of the specified file and return the array of bytes
	 */
	private FileContentResult createErrorReportZipFile( String command)
	{
		if( command.indexOf( "createErrorReportZipFile") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}

		// The file name is the rest of the command after the keyword, trimmed.
		String errorReportZipFile = command.substring( "createErrorReportZipFile".length()).trim();

		// The application storage builds the error report zip and hands back its content.
		return ServerApplication.GetApplicationStorage().getErrorReportZipFile( errorReportZipFile);
	}
	
	/**
	 * Read the content of the file and return the array of bytes
	 */
	private FileContentResult getBackupFile( String command)
	{
		if( command.indexOf( "getBackupFile") != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		String backupZipFile = command.substring( "getBackupFile".length()).trim();
		// Resolving "." inside the backup folder lets getCanonicalPath produce the folder's own
		// path for the containment check.
		File backupFolder = new File( ServerApplication.GetApplicationStorage().getBackupFolder(), ".");
		String backupZipFullPath = new File( ServerApplication.GetApplicationStorage().getBackupFolder(), backupZipFile).getAbsolutePath();
		
		// read the content of that file and return it to the client
		byte[] buffer = null;
		try
		{
			File backupZip = new File( backupZipFullPath);
			// A name whose canonical path falls outside the backup folder, e.g. "../x.zip", is
			// refused with an IOException that is logged at INFO.
			if( !isInsideFolder( backupFolder, backupZip))
				throw new IOException( "The file is not located in the backup folder");
			buffer = FileUtils.readBytes( backupZip);
		}
		catch( IOException e)
		{
			AbstractApplication.log( Level.INFO, "Cannore read the content of the file "
					+ backupZipFullPath, e);
		}
		// After any read failure, buffer stays null and a FileContentResult wrapping null is still
		// returned, so the reply is that object, not error text.
		return new FileContentResult( buffer);
	}

	/**
	 * Checks whether a file lies within the given folder.
	 */
	private static boolean isInsideFolder( File folder, File file) throws IOException
	{
		// Both paths are canonicalized, so "." and ".." segments and symbolic links are resolved
		// before the prefix comparison.
		String folderPath = folder.getCanonicalPath();
		if( !folderPath.endsWith( File.separator))
			folderPath += File.separator;
		// The separator added above stops a sibling from matching: for folder "/data/backups",
		// "/data/backups2/a.zip" does not start with "/data/backups/".
		return file.getCanonicalPath().startsWith( folderPath);
	}

	/**
	 *	Returns the size of the specified project
	 */
	private Long getProjectSize( String command)
	{
		String comm = "getProjectSize";
		int commandPos = command.indexOf(comm);
		if(commandPos != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return null;
		}
		
		// The name must follow a space after the keyword, e.g. "getProjectSize Sales" gives
		// "Sales".
		commandPos = command.indexOf( ' ', commandPos + comm.length());
		if( commandPos < 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return null;
		}
		String projectName = command.substring( commandPos).trim();
		// A blank name gives MISSING_PROJECT_NAME; otherwise the storage's Long is the reply, and
		// a null Long falls back to the empty response text.
		if( projectName == null || projectName.length() == 0)
		{
			reportError( ErrorMessages.MISSING_PROJECT_NAME, command);
			return null;
		}
		else
		return ServerApplication.GetApplicationStorage().getProjectSize( projectName);
	}
	
	/**
	 * Opens the previous month database for the given Julian date.
	 */
	private void openPreviousDatabase( String command)
	{
		String cmd = "openPreviousDatabase";
		int commandPos = command.indexOf(cmd);
		if(commandPos != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		commandPos = command.indexOf( ' ', commandPos + cmd.length());
		if( commandPos < 0)
		{
			reportError( ErrorMessages.MISSING_PREV_DATE, command);
			return;
		}
		// The date is an integer Julian day taken from the text after the keyword, trimmed.
		String dateString = command.substring( commandPos).trim();
		JulianDay date = null;
		try
		{
			date = new JulianDay( Integer.parseInt( dateString));
			// The Julian day is converted to its Gregorian date before it is passed to
			// setLastModified.
			projectManager.setLastModified( projectName, date.GetGregorianDate());
			response.append( "OK");
		}
		catch( NumberFormatException nfe)
		{
			// A date that does not parse is reported as MISSING_PREV_DATE.
			reportError( ErrorMessages.MISSING_PREV_DATE, command);
		}
		catch( ConfigurationException confex)
		{
			reportError( ErrorMessages.OPEN_PREV_FAILED, command);
			ServerApplication.log( Level.SEVERE, "Cannot open prev month database for "
									+ "project '" + projectName + "' and date : " + dateString + " ", confex);
		}
	}

	/**
	 * Closes the previous month database.
	 */
	private void closePreviousDatabase( String command)
	{
		String cmd = "closePreviousDatabase";
		int commandPos = command.indexOf(cmd);
		if(commandPos != 0)
		{
			reportError( ErrorMessages.UNKNOWN_COMMAND, command);
			return;
		}
		try
		{
			// commitDates closes the previous-month database; a failure is reported as
			// OPEN_PREV_FAILED and then logged.
			projectManager.commitDates( projectName);
			response.append( "OK");
		}
		catch( ConfigurationException confex)
		{
			reportError( ErrorMessages.OPEN_PREV_FAILED, command);
			ServerApplication.log( Level.SEVERE, "Cannot close prev month database "
									+ "for project '" + projectName + "'" , confex);
		}
	}
}
