package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RemoteProjectDb extends LocalProjectDb 
{
    private static RemoteProjectDb instance;
    private static boolean instanceReady = false;

    /**
     * Each open replaces the singleton. The previous instance is closed first, and readiness reads
     * false until the new one is built.
     */
    public static RemoteProjectDb open(String projectName, String fileName, String baseDirectory)
    {
        if (instance == null)
        {
            instance = new RemoteProjectDb(projectName, fileName, baseDirectory);                
        }
        else
        {
            instanceReady = false;
            instance.close();
            instance = new RemoteProjectDb(projectName, fileName, baseDirectory);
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

    private RemoteProjectDb(String projectName, String fileName, String baseDirectory)
    {
        super(projectName, fileName, baseDirectory);
    }

    /**
     * The project database in the shared data folder (the server's base location).
     * @param shared always true: the file is in the shared data folder
     * @param readOnly opened for reading only
     */
    protected RemoteProjectDb(String projectName, boolean shared, boolean readOnly)
    {
        super(projectName, DB_FILE_NAME, AbstractApplication.GetBaseLocation());
        setReadOnly(readOnly);
    }

    @Override
    public void connect(boolean newDatabase) throws ConfigurationException 
    {
        open(newDatabase, getOpenMode());
    }

    /**
     * A client takes no file lock of its own here: its project lock is the server's (begin prj,
     * through the month database), which locks this file for it; the server locks it itself.
     */
    @Override
    public void reconnect(boolean exclusive) throws FileNotFoundException, IOException
    {
        if (!AbstractApplication.IsRemoteDatabaseAccess())
            super.reconnect(exclusive);
    }

    @Override
    public void createFile() throws IOException
    {
        if (!AbstractApplication.IsRemoteDatabaseAccess())
            super.createFile();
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
