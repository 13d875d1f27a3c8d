/*
 * Loads log events from the application storage into lists of LogEvent, and can report progress
 * and honour cancellation through an optional LoggerState listener. Each result row is an array of
 * strings parsed in base 10. The per-project queries give four columns (type, source, day,
 * timestamp), with the project taken from the key. The range query gives five columns, with the
 * project in column 2. The list is created only when the first row qualifies, so callers receive
 * null for an empty result as well as for a null key or a cancelled load.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;

import SQLite.Exception;

public class LogEventReader {
    /**
     * May be null; then all notifications are skipped and a load is never cancelled.
     */
    private LoggerState listener;

	public LogEventReader(){
	    this(null);
	}
	
	public LogEventReader(LoggerState listener){
	    this.listener = listener;
	    notifyStarted();
	}
	
	/**
	 * Synchronized on the reader, so two loads through one instance run one after the other and do
	 * not interleave notifications to its listener.
	 */
	public synchronized ArrayList loadBySource(final String key) throws SQLite.Exception {
		if(key == null) return null;
	
		notifyStarted();

		ResultSet rows = AbstractApplication.GetApplicationStorage().getLogEventsForProject(key);
		notifyTotal(rows.GetRowCount());
		
		LogEvent obj = null;
		ArrayList list = null;
		String[] row = null;
		
		int progress = 0;
		for(int i = 0; i < rows.GetRowCount(); i++){
		    // A disabled listener means cancelled: the partial list is dropped and notifyFinished
		    // is not called.
		    if (isCancelled()){
		        return null;
		    }
		    
			row = (String[])rows.GetRows().get(i);
			
			// Shorter rows are skipped without notice. Here only kept rows advance progress,
			// unlike loadByRange, which counts every row.
			if (row.length >= 4){
				obj = new LogEvent();
				obj.type = Integer.parseInt(row[0], 10);
				obj.source = Integer.parseInt(row[1], 10);
				obj.julianDay = Integer.parseInt(row[2], 10);
				obj.timestamp = Long.parseLong(row[3], 10);
				obj.project = key;
				
				if(list == null){
					list = new ArrayList();
				}
				
				list.add(obj);
				
			    notifyProgress(progress++);
				
			}
		}
        // Example: three kept rows report progress 0, 1 and 2 in the loop, and then 3 here.
        notifyProgress(progress++);
		notifyFinished();
		
		return list;	
	}
	
	/**
	 * Static, so it has no listener: there is no progress reporting and no cancellation.
	 */
	public static ArrayList loadBySourceFiltered(final String key, DatabaseAccess filter) throws Exception{
	    if (key == null){
	        return null;
	    }

	    ResultSet rows;
	    rows = AbstractApplication.GetApplicationStorage().readLogEventsForProject(key, filter);
	    
	    LogEvent obj = null;
	    ArrayList list = null;
	    String[] row = null;
	    
	    for(int i = 0; i < rows.GetRowCount(); i++){
	        row = (String[])rows.GetRows().get(i);
	        
	        if (row.length >= 4){
	            obj = new LogEvent();
	            obj.type = Integer.parseInt(row[0], 10);
	            obj.source = Integer.parseInt(row[1], 10);
	            obj.julianDay = Integer.parseInt(row[2], 10);
	            obj.timestamp = Long.parseLong(row[3], 10);
	            obj.project = key;
	            
	            if(list == null){
	                list = new ArrayList();
	            }
	            
	            list.add(obj);
	        }
	    }
	    
	    return list;   
	}
	
	
	public synchronized ArrayList loadByRange(final int fromIndex, final int toIndex, 
										      final long fromTimeStamp, final long toTimeStamp, 
										      final JulianDay day, final int ONLY_IF_ANSWERED
	)throws Exception {
		
	    notifyStarted();
		ResultSet rows = AbstractApplication.GetApplicationStorage().readLogEventsFiltered(fromIndex, toIndex, fromTimeStamp, toTimeStamp, day, ONLY_IF_ANSWERED);

		notifyTotal(rows.GetRowCount());
		
		LogEvent obj = null;
		ArrayList list = null;
		String[] row = null;
		
		int progress = 0;
		for(int i = 0; i < rows.GetRowCount(); i++){
		    if (isCancelled()){
		        return null;
		    }

			row = (String[])rows.GetRows().get(i);
			
			// Expected column order: type, source, project, julianDay, timestamp.
			if (row.length >= 5){
				obj = new LogEvent();
				obj.type = Integer.parseInt(row[0], 10);
				obj.source = Integer.parseInt(row[1], 10);
				obj.project = row[2];
				obj.julianDay = Integer.parseInt(row[3], 10);
				obj.timestamp = Long.parseLong(row[4], 10);
				
				if(list == null){
					list = new ArrayList();
				}
				list.add(obj);
			}
			
            notifyProgress(progress++);
			
		}
		
        notifyProgress(progress++);
        notifyFinished();

        return list;
	}
	
	private void notifyFinished(){
	    if (listener == null) return;
	    
	    listener.reset();
	}

    private void notifyStarted(){
        if (listener == null) return;
        
        listener.resetState();
    }

    private void notifyTotal(int total){
        // A disabled listener receives neither the total nor progress updates.
        if ((listener == null) || (listener.isDisabled())) return;
        
        listener.setSubState(total);
    }
    

    
    private void notifyProgress(int current){
        if ((listener == null) || (listener.isDisabled())) return;
        
        listener.setState(current);
    }

	private boolean isCancelled(){
	    if (listener == null) return false;
	    
	    return listener.isDisabled();
	}
	
}
