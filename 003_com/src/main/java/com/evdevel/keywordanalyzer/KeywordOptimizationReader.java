package com.evdevel.keywordanalyzer;

import com.evdevel.ConfigurationException;
import com.evdevel.db.SqlQueries;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.keywordanalyzer.KeywordCategory;
import com.evdevel.util.keywordanalyzer.KeywordDetail;
import com.evdevel.util.keywordanalyzer.KeywordOptimizationItem;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reader for the optimization values related to the given {@link KeywordOptimizationItem}
 */
public class KeywordOptimizationReader extends ProjectDataAccess
{
	private KeywordOptimizationItem analysis;

	/**
	 * Sets the {@link KeywordOptimizationItem} to read the optimization values for
	 */
	public void setAnalysis(KeywordOptimizationItem analysis)
	{
		this.analysis = analysis;
	}

	//overrides
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws SQLite.Exception, ConfigurationException
	{
		// With no analysis set, execute does nothing and reads nothing from the database.
		if(analysis == null)
			return;

		// read the data from the database
		ResultSet rs = new ResultSet();
		// Keyed by keyword, so if the query returns the same keyword twice, the later row wins.
		// Hashtable also rejects null keys and values, so a row with a null column would throw
		// here.
		Hashtable<String, String> optimizations = new Hashtable<String, String>();
		queryInto(SqlQueries.selectWebsiteOptimizationValues(analysis.getId()), rs);

		for(int i = 0; i < rs.GetRowCount(); i++)
		{
			String[] row = (String[]) rs.GetRows().get(i);
			// Each row is expected to hold the keyword in column 0 and the value in column 1.
			optimizations.put(row[0], row[1]);
		}

		// update the analysis results with the optimization values
		KeywordCategory c;
		KeywordDetail d;
		// go through all categories in the analysis
		ArrayList categories = analysis.getCategories();
		for(int i = 0; i < categories.size(); i++)
		{
			c = (KeywordCategory) categories.get(i);
			// go through all keyword details in the category
			ArrayList entries = c.getEntries();
			for(int j = 0; j < entries.size(); j++)
			{
				d = (KeywordDetail) entries.get(j);
				//	find if there is a matching optimization value for this keyword
				if(optimizations.get(d.getKeyword()) != null)
				{
					// 	if it is then update the details value with the new value
					d.setValue(optimizations.get(d.getKeyword()));
				}
			}
		}
	}

	//overrides
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTitle()
	{
		return "KeywordOptimizationReader";
	}
}
