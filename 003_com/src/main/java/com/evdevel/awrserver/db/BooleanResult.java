/*
 * Wraps one boolean as a serializable database result. AsString gives its text form, so true
 * yields "true".
 */
package com.evdevel.awrserver.db;

public class BooleanResult extends AbstractSimpleResult {

    public static final long serialVersionUID = 1111111L;

    private boolean mValue;

    public BooleanResult( boolean value ){
        super();
        mValue = value;
    }

    public boolean GetValue(){
        return mValue;
    }

    @Override
    public String AsString(){
        return String.valueOf( mValue );
    }

}
