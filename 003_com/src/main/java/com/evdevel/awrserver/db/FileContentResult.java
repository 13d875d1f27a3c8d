package com.evdevel.awrserver.db;

/**
 * This class encapsulates a file content returned as a query result
 *
 */
public class FileContentResult extends AbstractSimpleResult {

    public static final long serialVersionUID = 1111111L;

    private byte[] mValue;

    /**
     * constructor
     * 
     * @param value
     */
    public FileContentResult( byte[] value ){
        super();
        // The array is kept as passed, not copied, so later changes by the caller show through
        // GetValue.
        mValue = value;
    }

    /**
     * @return the file content
     */
    public byte[] GetValue(){
        return mValue;
    }

    /**
     * this method returns a string representation of the byte array
     */
    @Override
    public String AsString(){
        return ( mValue == null ? "" : String.valueOf( mValue ) );
    }

}
