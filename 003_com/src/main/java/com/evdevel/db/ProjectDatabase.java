/*
 * Keeps one shared ProjectDatabase. getProjectDatabase closes any stored object and stores a new
 * one built from the folder and the read-only flag, while the public constructor builds an
 * updatable database that is never stored. getDeleteStatus and getLastError both return null.
 */
package com.evdevel.db;

import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;

public class ProjectDatabase extends RemoteProjectDb  {
    private static ProjectDatabase instance;

    public static ProjectDatabase getProjectDatabase(String folder, boolean readOnly) {
        if (instance == null) {
            instance = new ProjectDatabase(folder, readOnly);
        } else {
            instance.close();
            instance =  new ProjectDatabase(folder, readOnly);
        }

        return instance;
    }

    private ProjectDatabase(String folder, boolean readOnly)  {
        super(folder,true, readOnly);
    }

    /** The project database of the given project, opened for update. */
    public ProjectDatabase(String folder)  {
        this(folder, false);
    }

    public DeleteProjectStatus getDeleteStatus(){
        return null;
    } 

    @Override
    public ProjectOperationFailed getLastError(){
        return null;
    }    
}
