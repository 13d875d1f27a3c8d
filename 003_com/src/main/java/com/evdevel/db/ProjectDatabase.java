package com.evdevel.db;

import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;

/**
 * Singleton whose every request closes the previous instance and opens a new one.
 */
public class ProjectDatabase extends RemoteProjectDb  {
    private static ProjectDatabase instance;

    public static ProjectDatabase getProjectDatabase(String folder, boolean forUpdate) {
        if (instance == null) {
            instance = new ProjectDatabase(folder, forUpdate);
        } else {
            instance.close();
            instance =  new ProjectDatabase(folder, forUpdate);
        }

        return instance;
    }

    private ProjectDatabase(String folder, boolean forUpdate)  {
        // The second argument is always true for this class.
        super(folder,true, forUpdate);
    }

    public DeleteProjectStatus getDeleteStatus(){
        return null;
    } 

    @Override
    public ProjectOperationFailed getLastError(){
        return null;
    }    
}
