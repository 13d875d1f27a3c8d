package com.evdevel.awrserver.db;

import java.util.Vector;

public class RenameProjectStatus extends ProjectOperationFailed
{
    /**
     * rename is either a "full success" (new name created, old one was deleted)
     * or a partial success: new name was created 
     * ... or no successful at all
     */
    private boolean success;
    
    /**
     * True only when the old name was removed. Success with this false is the partial case.
     */
    private boolean srcDeleted;
    
    private String errorMessage;
    
    public static final long serialVersionUID = 1111111L;

    public RenameProjectStatus(boolean success, boolean srcDeleted, Vector<ProjectProperties> connectedProjects)
    {
        super(connectedProjects);
        this.success = success;
        this.srcDeleted = srcDeleted;
    }
    
    public void SetErrorMessage(String msg)
    {
        errorMessage = msg;
    }
    
    public String GetErrorMessage()
    {
        return errorMessage;
    }
    
    public boolean IsSuccess()
    {
        return success;
    }
    
    public boolean IsSrcDeleted()
    {
        return srcDeleted;
    }

    public String AsString() 
    {
        // The success flag is printed directly followed by any message, with no separator. For
        // example, false with message "x" gives "falsex".
        return success + (errorMessage == null ? "" : errorMessage);
    }
}
