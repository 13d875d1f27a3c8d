/*
 * Authenticates users against the application storage database, and runs statements or queries on
 * a connection the caller supplies. Each execute wrapper attaches the connection to this object,
 * runs the SQL through inherited helpers, then detaches it. authenticate takes the application
 * lock, checks the credentials, reads the user profile and its access group with rights, then
 * releases the lock. readUserData and readAccessGroup rely on the connection that authenticate has
 * attached.
 */
package com.evdevel.awrserver.application;

import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.StorageAccess;
import com.evdevel.awrserver.server.ServerLogger;
import com.evdevel.db.StorageQueries;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;
import com.evdevel.util.IntegerUtils;

import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

class Application extends StorageAccess
{

	boolean acquireLock(Integer clientId, DatabaseConnection connection, boolean waitForLock)
	{
		return lockApplication(clientId, connection, null, null, waitForLock);
	}

	boolean releaseLock(Integer clientId, DatabaseConnection connection)
	{
		return unlockApplication(clientId, connection, null, null);
	}

	final void executeStatement(DatabaseConnection connection, String statement) throws SQLite.Exception
	{
		attachConnection(this, null, null, connection);
		runStatement(statement);
		detachConnection(this);
	}

	final void executeQuery(DatabaseConnection connection, String statement, AbstractResultSet rs) throws SQLite.Exception
	{
		attachConnection(this, null, null, connection);
		runQuery(statement, rs);
		detachConnection(this);
	}

	/**
	 * Reads the last insert id through the attached connection, so it reflects the latest insert
	 * made on that same connection.
	 */
	final int executeScalar(DatabaseConnection connection) throws SQLite.Exception
	{
		attachConnection(this, null, null, connection);
		int lid = getLastInsertId();
		detachConnection(this);
		return lid;
	}

	@Override
	protected void prepareClient(Integer clientId)
	{
	}

	@Override
	protected void releaseClient(Integer clientId)
	{
	}

	/**
	 * Returns null when user or password is null, when the credentials match no row, when reading
	 * fails, or when the lock cannot be released. It throws LockException only when the lock
	 * cannot be acquired, after waiting for it.
	 */
	ServerAccessData authenticate(Integer clientId, DatabaseConnection connection, String user, String password, String hostname) throws LockException
	{
		if (user == null || password == null)
			return null;

		// Acquire the application lock
		if (lockApplication(clientId, connection, null, null, true) == false)
		{
			ServerLogger.Log(Level.INFO,"Failed authenticating user '" + //$NON-NLS-1$
					user + "@" + hostname + " : cannot acquire the application lock"); //$NON-NLS-1$ //$NON-NLS-2$
			throw new LockException("Authentication failed : cannot acquire the application lock");
		}

		attachConnection(this, null, null, connection);

		// Read user data
		SerializableResultSet rs = new SerializableResultSet();
		ServerAccessData accessData=null;
		try
		{
			runQuery(StorageQueries.selectUserByCredentials (user, password), rs);
			// Any matching row counts as success; readUserData then queries again by user name
			// only.
			if (rs.GetRowCount() > 0)
			{
				accessData = readUserData(user);
			}
			else
			{
				ServerLogger.Log(Level.INFO,"Failed authenticating user " + user + "@" + hostname + " : invalid user name or password");
			}
		}
		catch (SQLite.Exception e)
		{
			ServerLogger.Log(Level.INFO,"Failed reading user " + user + "@" + hostname +
					" right from the application storage database: ", e);
		}
		
		detachConnection(this);
		// A failed release throws away even successfully read access data.
		if (unlockApplication(clientId, connection, null, null) == false)
		{
			ServerLogger.Log(Level.FINE,"Failed authenticating user " + user + "@" + hostname +
					" : cannot release the application lock");
			return null;
		}
		return accessData;
	}

	/**
	 * Expects at least one row with columns id, login, display name and access group level id in
	 * that order. An empty result makes get(0) throw, and a non-numeric id or level makes parseInt
	 * throw.
	 */
	private ServerAccessData readUserData (String user)
	throws SQLite.Exception
	{
		int id;
		String login, displayName;
		int accessGroupLevelId;

		ResultSet rs = new ResultSet();
		runQuery(StorageQueries.selectUser(user), rs);
		String[] cells = (String[]) rs.GetRows().get(0);
		id = Integer.parseInt(cells[0]);
		login = cells[1];
		displayName = cells[2];
		accessGroupLevelId = Integer.parseInt(cells[3]);
		UserProfile userProfile = new UserProfile(id,login,displayName,accessGroupLevelId);
		AccessGroup accessGroup = readAccessGroup(userProfile.GetAccessGroupLevelId());
		return new ServerAccessData(userProfile, accessGroup, null);
	}

	/**
	 * The first cell of the first row is the group name. Level 0 gets every right from
	 * GetAllAccessRights without querying the rights table. Other levels get one right per row,
	 * taken from the first column, and duplicates collapse in the HashSet.
	 */
	private AccessGroup readAccessGroup (int accessGroupLevelId)
	throws SQLite.Exception
	{
		String accessGroupLevelName;

		ResultSet rs = new ResultSet();
		runQuery(StorageQueries.selectAccessGroup(accessGroupLevelId), rs);
		String[] cells = (String[]) rs.GetRows().get(0);
		accessGroupLevelName = cells[0];
		HashSet accessRights = new HashSet ();
		if (accessGroupLevelId == 0)
		{
			//  Level 0 has all rights
			int[] allRights = AccessGroup.GetAllAccessRights();
			for (int i=0; i<allRights.length; ++i)
				accessRights.add(IntegerUtils.box(allRights[i]));
		}
		else
		{
			rs = new ResultSet();
			runQuery(StorageQueries.selectAccessRights(accessGroupLevelId), rs);
			Vector rows = rs.GetRows();
			for (int i=0; i<rows.size(); ++i)
			{
				cells = (String[]) rows.get(i);
				accessRights.add(IntegerUtils.parse(cells[0]));
			}
		}
		return new AccessGroup(accessGroupLevelName, accessRights, accessGroupLevelId);
	}
	


	/**
	 * Keeps every row passed to the newrow callback. mInSync turns true on the first row and goes
	 * back to false on CleanupAll.
	 */
	private static class SerializableResultSet extends AbstractResultSet
	{  
		public static final long serialVersionUID = 1111111L;
		private Vector mRows = new Vector();

		public SerializableResultSet()
		{
			mInSync = false;
		}

		//  Callback functions to fill the result set

		public void columns(String[] colnames)
		{
		}

		public void types(String[] types)
		{
		}

		public boolean newrow(String[] cols)
		{
			mRows.add(cols);
			if (!mInSync)
				mInSync = true;
			// Returning false lets the query go on delivering further rows.
			return false;
		}

		//  Read functions

		public String[] GetRowAt(int row)
		{
			return (mRows == null) ? null : (String [])mRows.get(row);
		}

		public int GetRowCount()
		{
			return (mRows == null) ? 0 : mRows.size();
		}

		public void CleanupAll()
		{
			mRows.clear();
			mInSync = false;
		}

		/**
		 * For rows {"a","b"} and {"c"}, this yields "row#1 : a b \nrow#2 : c \n", with a trailing
		 * space after each cell.
		 */
		public String AsString()
		{
			StringBuffer sb = new StringBuffer();
			String [] row;
			for (int i=0; mRows!=null && i<mRows.size(); ++i) 
			{
				row = (String[])mRows.get(i);
				sb.append("row#").append(i+1).append(" : ");
				for (int j = 0; j<row.length; ++j)
					sb.append(row[j]).append(" ");
				sb.append("\n");
			}
			return sb.toString();
		}

		/**
		 * Does nothing, so the destination is left unchanged.
		 */
		public void ShallowCopy(AbstractResultSet destination) {}
	}
	
	
}
