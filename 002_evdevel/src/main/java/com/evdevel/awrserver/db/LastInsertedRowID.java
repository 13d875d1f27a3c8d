/*
 * Simple result carrying an int row id; AsString gives its decimal text, so 42 becomes "42".
 */
package com.evdevel.awrserver.db;

/**
 * wrapper for a table row id
 */
public class LastInsertedRowID extends AbstractSimpleResult
{
    public static final long serialVersionUID = 1111111L;
    
    private int rowId;

    public LastInsertedRowID(int id) {
    	rowId = id;
	}
    
    public int GetID() {
        return rowId;
    }
    
    public String AsString() {        
        return String.valueOf(rowId);
    }
}
