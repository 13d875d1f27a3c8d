/*
 * Keeps one process-wide ProjectContext over a LocalProjectDb, built through getInstance under a
 * shared lock. Each getInstance call closes any previous instance before building its replacement.
 * createForTest installs an instance directly when called from a class whose name contains "test".
 * connect opens the database with index creation turned on.
 */
package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.ProjectOperationFailed;

public class ProjectContext extends LocalProjectDb 
{
    private static ProjectContext instance;
    private static boolean instanceReady = false;
    private static final Object instanceLock = new Object();

    /**
     * If close or the constructor throws, instanceReady stays false and the field may still point
     * at the closed instance.
     */
    public static ProjectContext getInstance(String dbHost, String projectPath)
    {
        synchronized(instanceLock)
        {
            if (instance == null)
            {
                instance = new ProjectContext(dbHost, projectPath);                
            }
            else
            {
                instanceReady = false;
                instance.close();
                instance = new ProjectContext(dbHost, projectPath);
            }
            instanceReady = true;
            return instance;
        }
    }
    
    public static ProjectContext createForTest(String dbHost, String projectPath, Object test)
    {
        // Class.toString gives "class " plus the full name, lowercased. For example, class DbTest
        // gives "class com.evdevel.db.dbtest", which passes the check.
        String testClass = test.getClass().toString().toLowerCase();
        if (testClass.indexOf("test") == -1)
        {
            throw new RuntimeException("Caller must be a junit test class");
        }
        
        // Replaces the shared instance without taking instanceLock, closing the previous instance
        // or changing instanceReady.
        instance = new ProjectContext(dbHost, projectPath);                
        return instance;
    }

    /**
     * Returns whether the instance has been fully created.
     */
    public static boolean isInstanceReady()
    {
        synchronized(instanceLock)
        {
            return instanceReady;
        }
    }

    private ProjectContext(String dbHost, String projectPath)
    {
        super(dbHost, projectPath);
    }

    @Override
    public void connect(boolean newDatabase) throws ConfigurationException 
    {
        // connect always asks for indexes; call saveWithOptions directly to open without them.
        saveWithOptions(newDatabase, true);
    }
    
    public void saveWithOptions(boolean newDatabase, boolean createIndexes) throws ConfigurationException 
    {
        openDatabase(newDatabase, getOpenMode(), createIndexes);
    }

    public ProjectOperationFailed getLastError() 
    {
        // Always returns null.
        return null;
    }
}
