package com.evdevel.awrserver.db;

import com.evdevel.resultset.AbstractResultSet;

import java.io.Serializable;

/**
 * This class encapsulates all the necessary information to describe a query
 *
 */
public class SQLQuery implements Serializable {

    public static final long serialVersionUID = 1111111L;

    protected int mDatabaseCode;

    protected String mSqlSelect;

    protected AbstractResultSet mResultSet;

    public SQLQuery( int destDbCode ){
        mDatabaseCode = destDbCode;
        mSqlSelect = null;
        mResultSet = null;
    }

    public String GetSqlSelect(){
        return mSqlSelect;
    }

    public void SetSqlSelect( String select ){
        mSqlSelect = select;
    }

    public AbstractResultSet GetResultSet(){
        return mResultSet;
    }

    public void SetResultSet( AbstractResultSet resultSet ){
        mResultSet = resultSet;
    }

    public int GetDatabaseCode(){
        return mDatabaseCode;
    }

    /**
     * reset the internal fields so that the query can be reused
     */
    public void Reset(){
        // Only the select text is cleared; the database code and result set stay.
        mSqlSelect = null;
    }

    @Override
    public String toString(){
        // Returns null until a select is set.
        return mSqlSelect;
    }

}
