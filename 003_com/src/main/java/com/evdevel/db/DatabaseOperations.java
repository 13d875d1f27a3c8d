/*
 * Declares the connection, file, transaction and schema-upgrade operations a project database
 * offers. It also holds three string constants that name kinds of schema object.
 */
package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.util.JulianDay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public interface DatabaseOperations {

	public static final String TABLE = "table";
	public static final String INDEX = "index";
	public static final String TRIGGER = "trigger";	

	// db operation
	public void connect(boolean create) throws ConfigurationException;
	public boolean isOpen();	
	public String getFilePath();	
	public boolean isConnected();
	public boolean isReadOnly();	
	public void reconnect(boolean readOnly) throws FileNotFoundException, IOException, ConfigurationException, LockException;
	// db file operations
	public void createFile() throws IOException, ConfigurationException;
	public boolean isFileMissing();
	public boolean isDirty();
	
	public ArrayList listBetween(JulianDay from, JulianDay to);

	public boolean close();
	public void commit();
	
	public DbSchemaUpgradeTool getUpgradeTool();

}
