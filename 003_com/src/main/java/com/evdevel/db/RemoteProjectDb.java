package com.evdevel.db;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;

public class RemoteProjectDb extends LocalProjectDb 
{
    private static RemoteProjectDb instance;
    private static boolean instanceReady = false;

    /**
     * Each open replaces the singleton. The previous instance is closed first, and readiness reads
     * false until the new one is built.
     */
    public static RemoteProjectDb open(String dbHost, String dbPort, String projectPath)
    {
        if (instance == null)
        {
            instance = new RemoteProjectDb(dbHost, dbPort, projectPath);                
        }
        else
        {
            instanceReady = false;
            instance.close();
            instance = new RemoteProjectDb(dbHost, dbPort, projectPath);
        }
        instanceReady = true;
        return instance;
    }

    /**
     * Returns whether the instance has been fully created.
     */
    public static boolean isInstanceReady()
    {
        return instanceReady;
    }

    private RemoteProjectDb(String dbHost, String dbPort, String projectPath)
    {
        super(dbHost, dbPort, projectPath);
    }

    @Override
    public void connect(boolean newDatabase) throws ConfigurationException 
    {
        open(newDatabase, getOpenMode());
    }
    
    /**
     * Always null; this class never records an error.
     */
    public ProjectOperationFailed getLastError() 
    {
        return null;
    }

    public DeleteProjectStatus getDeleteStatus() 
    {
        return null;
    }
}
