package com.evdevel.awrserver.db;

/**
 * Carries one int row ID to the client; AsString gives its decimal form, e.g. 42 becomes "42".
 */
public class LastInsertedRowID extends AbstractSimpleResult {

    public static final long serialVersionUID = 1111111L;

    private int mID;

    /**
     * constructor
     * 
     * @param id
     */
    public LastInsertedRowID( int id ){
        super();
        mID = id;
    }

    /**
     * @return the ID of the last inserted row
     */
    public int GetID(){
        return mID;
    }

    /**
     * this method translates the int ID into its string representation
     */
    @Override
    public String AsString(){
        return String.valueOf( mID );
    }

}
