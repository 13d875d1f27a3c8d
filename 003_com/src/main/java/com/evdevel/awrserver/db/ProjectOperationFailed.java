/*
 * Carries a list of connected-client entries as a serializable result, with a count and a
 * newline-joined text form. The delete and rename status results build on it.
 */
package com.evdevel.awrserver.db;

import java.util.Vector;

public class ProjectOperationFailed extends AbstractSimpleResult {
    public static final long serialVersionUID = 1111111L;

    protected char kSeparator = '\n';

    protected Vector mConnectedClientsInfo;

    public ProjectOperationFailed( Vector cci ){
        super();
        mConnectedClientsInfo = cci;
    }

    public final int GetConnectedClientCount(){
        return ( mConnectedClientsInfo == null ? 0 : mConnectedClientsInfo.size() );
    }

    /**
     * Returns null, not an empty string, for a missing or empty list. Entries are joined with
     * kSeparator and no trailing separator, so "a", "b" give "a\nb".
     */
    public final String GetConnectedClientsInfo(){
        if( mConnectedClientsInfo == null || mConnectedClientsInfo.size() == 0 ){
            return null;
        }

        StringBuffer strbuf = new StringBuffer();
        for( int i = 0; i < mConnectedClientsInfo.size(); i++ ){
            strbuf.append( mConnectedClientsInfo.get( i ) );
            if( i < mConnectedClientsInfo.size() - 1 ){
                strbuf.append( kSeparator );
            }
        }
        return strbuf.toString();
    }

    @Override
    public String AsString(){
        // Vector.toString adds brackets and commas, unlike GetConnectedClientsInfo.
        return ( ( mConnectedClientsInfo == null ) ? "" : mConnectedClientsInfo
                                                             .toString() );
    }

}
