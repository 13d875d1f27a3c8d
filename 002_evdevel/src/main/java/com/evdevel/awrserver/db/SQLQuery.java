/*
 * Carries one query as a serializable value: a database code fixed at construction, plus SQL
 * select text and a result set, both null until they are set.
 */
package com.evdevel.awrserver.db;

import com.evdevel.resultset.AbstractResultSet;

import java.io.Serializable;

public class SQLQuery  implements Serializable
{
	public static final long serialVersionUID = 1111111L;


	public SQLQuery(int databaseCode)
	{
		mDatabaseCode = databaseCode;
		mSqlSelect = null;
		mResultSet = null;
	}

	public String GetSqlSelect()
	{
		return mSqlSelect;
	}


	public void SetSqlSelect(String sqlSelect)
	{
		mSqlSelect = sqlSelect;
	}


	public AbstractResultSet GetResultSet()
	{
		return mResultSet;
	}


	public void SetResultSet(AbstractResultSet resultSet)
	{
		mResultSet = resultSet;
	}


	public int GetDatabaseCode()
	{
		return mDatabaseCode;
	}


	/**
	 * Clears only the SQL text; the result set and the database code are kept.
	 */
	public void Reset()
	{
		mSqlSelect = null;
	}


	protected int mDatabaseCode;
	protected String mSqlSelect;
	protected AbstractResultSet mResultSet;


}
