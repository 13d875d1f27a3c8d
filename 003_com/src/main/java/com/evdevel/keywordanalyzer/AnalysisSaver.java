/*
 * Saves a keyword optimization analysis to the database as one header row plus one value row for
 * each entry of each category, all between a begin and a commit statement. The save time and the
 * id read after the header insert are written back onto the analysis object, so the caller sees
 * them once the update has run.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.ConfigurationException;
import com.evdevel.db.SqlQueries;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.util.keywordanalyzer.KeywordCategory;
import com.evdevel.util.keywordanalyzer.KeywordDetail;
import com.evdevel.util.keywordanalyzer.KeywordOptimizationItem;

import java.util.ArrayList;
import java.util.Iterator;

public class AnalysisSaver
	extends ProjectUpdater
{
	private KeywordOptimizationItem analysis;

	public void setAnalysis(KeywordOptimizationItem analysis)
	{
		this.analysis = analysis;
	}
	

	@Override
	public void performUpdate()
		throws SQLite.Exception, ConfigurationException
	{
		// When no analysis has been set, nothing is saved and no transaction is started.
		if(analysis== null)
			return;
		
		ArrayList categories= analysis.getCategories();
		
		prepare("begin; ");
		
		long calendar= System.currentTimeMillis();
			
		/* first create a row for the optimization */
		prepare(SqlQueries.insertWebsiteOptimization(analysis.getDomain(), analysis.getAnalysisName(), calendar));
		analysis.setTimestamp(calendar);
		/* fetch its id from the database */
		int optId= getSecondaryLastInsertId();
		analysis.setId(optId);
		/* store a value row for each entry of every category */
		for(Iterator iter= categories.iterator(); iter.hasNext(); )
		{
			KeywordCategory category= (KeywordCategory) iter.next();
			ArrayList details= category.getEntries();
			for(int i= 0; i< details.size(); i++)
			{
				KeywordDetail detail= (KeywordDetail) details.get(i);
				prepare(SqlQueries.insertWebsiteOptimizationValue(optId, detail.getKey(), detail.getValue()));
			}//end for details
		}//end for categories
		
		prepare("commit; ");
		
	}
}
