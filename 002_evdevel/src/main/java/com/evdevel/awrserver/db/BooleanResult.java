/*
 * Simple result wrapping one boolean; AsString renders it as "true" or "false".
 */
package com.evdevel.awrserver.db;

public class BooleanResult extends AbstractSimpleResult
{
    public static final long serialVersionUID = 1111111L;
    
    private boolean value;
    
    public BooleanResult(boolean v)
    {
        value = v;
    }
    
    public boolean GetValue() {
        return value;
    }
    
    public String AsString() {        
        return String.valueOf(value);
    }
}
