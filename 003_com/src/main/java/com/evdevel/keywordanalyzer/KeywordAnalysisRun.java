/*
 * A keyword optimization item that runs its analysis as soon as it is constructed. It builds its
 * table metadata lazily and only once, taking the schema hosts from the supplied host pair or
 * falling back to the default hosts. toString gives a one-line label made of the keywords, the
 * url, the formatted date and a zero-padded time.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HttpAuthHandler;
import com.evdevel.util.suggestions.SuggestionLogger;
import com.evdevel.util.keywordanalyzer.KeywordOptimizationItem;
import com.evdevel.util.seo.SchemaState;
import com.evdevel.util.seo.TableMeta;

import java.io.File;
import java.util.Calendar;
import java.util.ResourceBundle;

public class KeywordAnalysisRun
	extends KeywordOptimizationItem
{
	public KeywordAnalysisRun(String keywords, String url, HttpAuthHandler httpAuth, byte depth, File cacheFolder,
		SuggestionLogger logger, ResourceBundle res, String hostName, String alternateHost)
		throws Exception
	{
		super(keywords, url, httpAuth, depth, cacheFolder, logger, res, hostName, alternateHost);
		// Because this runs inside the constructor, any failure comes out as a constructor
		// exception and no run object is returned.
		runAnalysis();
	}
	

	@Override
	protected TableMeta buildTableMeta()
	{
		if(!tableBuilt)
		{
			SchemaState schemaState = null;
			// The supplied hosts are used only when hostName and alternateHost are both non-empty.
			// If either one is null or empty, both default hosts are used instead.
			if (hostName != null && hostName.length() > 0 && alternateHost != null && alternateHost.length() > 0) {
				schemaState = new SchemaState(hostName, alternateHost, AbstractApplication.getLogBridge());
			} else {
				schemaState = new SchemaState(getDefaultHost(), getDefaultAlternateHost(), AbstractApplication.getLogBridge());
			}
			tableMeta = schemaState.createTableMeta(keywords, depth);
			tableBuilt = true;
		}
		return tableMeta;
	}

	public String toString()
	{
		int hour = timestamp.get(Calendar.HOUR_OF_DAY);
		int minute = timestamp.get(Calendar.MINUTE);
		int second = timestamp.get(Calendar.SECOND);
		
		// Single digits are padded, so hour 7 becomes "07" and hour 14 stays "14".
		String hours = hour > 9 ? Integer.toString(hour) : "0" + hour;
		String minutes= minute > 9 ? Integer.toString(minute) : "0" + minute;
		String seconds= second > 9 ? Integer.toString(second) : "0" + second;
		
		return keywords + " - " + url + " - "  + 
			AbstractApplication.GetDateFormatter().format(timestamp.getTime()) + " " + 
			hours + ":" + minutes + ":" + seconds;
	}


}
