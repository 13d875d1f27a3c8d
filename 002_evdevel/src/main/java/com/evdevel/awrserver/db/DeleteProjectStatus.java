/*
 * Records what a project deletion did: whether the project database and the project directory were
 * removed, and the directory's path. The connected clients list is handed to the
 * ProjectOperationFailed parent.
 */
package com.evdevel.awrserver.db;

import java.util.Vector;

public class DeleteProjectStatus extends ProjectOperationFailed
{
    private boolean projectDbDeleted;
    private boolean projectDirDeleted;
    private String projectDirectory;
    
    public static final long serialVersionUID = 1111111L;
    
    public String AsString() {

        // mConnectedClientsInfo is inherited from the parent; when it is null only the two flags
        // are printed, otherwise its toString follows on a new line.
        return "ProjectDbDeleted "+projectDbDeleted+" mProjectDirDeleted = "+projectDirDeleted+"\n"+(mConnectedClientsInfo == null?"":mConnectedClientsInfo.toString());
    }
    
    public DeleteProjectStatus(boolean projectDbDeleted, boolean projectDirDeleted, String projectDirectory,
            Vector<ProjectProperties> connectedClientsInfo)
    {
        super(connectedClientsInfo);
        this.projectDbDeleted = projectDbDeleted;
        this.projectDirDeleted = projectDirDeleted;
        this.projectDirectory = projectDirectory;
    }

    public boolean IsProjectDbDeleted()
    {
        return projectDbDeleted;
    }

    public boolean IsProjectDirDeleted()
    {
        return projectDirDeleted;
    }
    
    public String GetProjectDirectory()
    {
        return projectDirectory;
    }
}
