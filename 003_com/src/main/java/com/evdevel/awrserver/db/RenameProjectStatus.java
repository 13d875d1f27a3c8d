package com.evdevel.awrserver.db;

import java.util.Vector;

public class RenameProjectStatus extends ProjectOperationFailed {

    public static final long serialVersionUID = 1111111L;

    private boolean mSuccess;

    private boolean mSrcDeleted;

    /**
     * Null until SetErrorMessage is called; the constructor never sets it.
     */
    private String mErrorMessage;

    /**
     * 
     * @param success -
     *            true if everything went ok
     * @param srcDeleted -
     *            true if the source project was deleted
     * @param cci -
     *            connected clients info
     */
    public RenameProjectStatus( boolean success, boolean srcDeleted, Vector cci ){
        super( cci );
        mSuccess = success;
        mSrcDeleted = srcDeleted;
    }

    /**
     * @param message -
     *            set error message
     */
    public void SetErrorMessage( String message ){
        mErrorMessage = message;
    }

    /**
     * 
     * @return error message
     */
    public String GetErrorMessage(){
        return mErrorMessage;
    }

    public boolean IsSuccess(){
        return mSuccess;
    }

    public boolean IsSrcDeleted(){
        return mSrcDeleted;
    }

    @Override
    public String AsString(){
        // Flag and message are joined with no separator, e.g. false and "busy" give "falsebusy"; a
        // null message adds nothing.
        return mSuccess + ( mErrorMessage == null ? "" : mErrorMessage );
    }
}
