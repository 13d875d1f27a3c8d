package com.evdevel.awrserver.db;

import java.util.Vector;

/**
 * Reports how far a project delete got, plus the connected-client info inherited from
 * ProjectOperationFailed.
 */
public class DeleteProjectStatus extends ProjectOperationFailed {

    public static final long serialVersionUID = 1111111L;

    private boolean mProjectDbDeleted;

    private boolean mProjectDirDeleted;

    private String mProjectDirectory;

    @Override
    public String AsString(){
        // E.g. both flags true and no clients give "ProjectDbDeleted true mProjectDirDeleted =
        // true" and a newline; the project directory is not included.
        return "ProjectDbDeleted " + mProjectDbDeleted
               + " mProjectDirDeleted = " + mProjectDirDeleted + "\n"
               + ( ( mConnectedClientsInfo == null ) ? "" : mConnectedClientsInfo
                                                                .toString() );
    }

    /**
     * 
     * @param projectDbDeleted -
     *            true if the project was deleted from the database
     * @param projectDirDeleted -
     *            true if the project directory was deleted
     * @param projectDir -
     *            the project directory
     * @param cci -
     *            connected clients info
     */
    public DeleteProjectStatus( boolean projectDbDeleted, boolean projectDirDeleted,
                               String projectDir, Vector cci ){
        super( cci );
        mProjectDbDeleted = projectDbDeleted;
        mProjectDirDeleted = projectDirDeleted;
        mProjectDirectory = projectDir;
    }

    public boolean IsProjectDbDeleted(){
        return mProjectDbDeleted;
    }

    public boolean IsProjectDirDeleted(){
        return mProjectDirDeleted;
    }

    public String GetProjectDirectory(){
        return mProjectDirectory;
    }
}
