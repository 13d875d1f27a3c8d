/*
 * Holds one rank lookup (Google, Alexa or mozRank) for a single target and writes the result back
 * into that target, into a list of related records, or into the project. A caller builds it with
 * the target and an optional list, moves it through the state byte inherited from RankCheckBase
 * (new, ready, paused, succeeded, done), and on success calls updateRank. updateRank picks the
 * branch by the target's class and the rank type, then stores the new rank together with the
 * previous value and today's Julian day.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.util.ArrayList;
import java.util.Iterator;

public class RankCheck extends RankCheckBase
{
	/**
	 * Values of rankType; they decide which rank fields updateRank writes, which name getRankName
	 * returns and which engine getSearchEngine returns.
	 */
	public static final int GOOGLE_TYPE = 0;
	public static final int ALEXA_TYPE = 1;
	public static final int MOZ_PAGE_TYPE = 2;
	public static final int MOZ_DOMAIN_TYPE = 3;
	public static final String MOZ_RANK_LABEL = "mozRank";
	public static final String DOMAIN_MOZ_RANK_LABEL = "Domain mozRank";
	
	/**
	 * The record to update: a DomainValue, DomainPage or FoundURL. Any other object goes to the
	 * last branch of updateRank, which casts it to String when it calls the project setters.
	 */
	private Object target;
	/**
	 * Optional related records that receive a Google or mozRank result when target is none of the
	 * three record types; null means the project setters are used instead.
	 */
	private ArrayList targets;
	/**
	 * getIndex here returns this value, not the base class index, which stays 0 because the
	 * no-argument base constructor runs.
	 */
	private int index2;
	private Project project;
	private int rankType;
	private int responseCode;
	private String errorMessage;

	public RankCheck(Project project, int index2, int type, Object target, ArrayList targets)
	{
		this.project = project;
		this.rankType = type;
		this.target = target;
		this.targets = targets;
		this.index2 = index2;
		// Starts the check in STATE_NEW with no error message and a response code of 0.
		reset();
	}
	public RankCheck(Project project, int index2, int type, Object target)
	{
		this(project, index2, type, target, null);
	}

	public void markDone()
	{
		state = STATE_DONE;
	}
	
	public int getIndex()
	{
		return index2;
	}
	/**
	 * Return type of the ranking check.
	 * @return one of the <code>*_TYPE</code> constants
	 */
	public int getRankType()
	{
		return rankType;
	}

	public String getTargetUrl()
	{
		if(target == null) return "";
		String url = target.toString();
		if(url.indexOf("://") == -1) return "http://" + url;
		return url;
	}
	
	public String getDisplayUrl()
	{
		if(target instanceof DomainPage)
		{
			DomainPage domainPage = (DomainPage)target;
			DomainValue domain = domainPage.GetDomain();

			String domainName = TextEscaper.combineDomain(domain.GetDomain(), domain.GetAliases());
			return "http://" + domainName + "/" + domainPage.GetPage();
		}
		else if(target instanceof DomainValue)
		{
			DomainValue domain = (DomainValue) target;
			String domainName = TextEscaper.combineDomain(domain.GetDomain(), domain.GetAliases());
			return "http://" + domainName;
		}
		// Any other target falls back to its toString value, with no scheme added, unlike
		// getTargetUrl.
		return target.toString();
	}
	
	public Object getTarget()
	{
		return target;
	}
	
	public ArrayList getTargets()
	{
		return targets;
	}

	public void markSucceeded()
	{
		state = STATE_SUCCEEDED;
	}
	
	public boolean isSucceeded()
	{
		return state == STATE_SUCCEEDED;
	}

	public String getRankName()
	{
		// Google and Alexa names come from the localized resource bundle; both mozRank types
		// return MOZ_RANK_LABEL, and an unknown type gives an empty string.
		if(rankType == GOOGLE_TYPE)
			return LocalizedStrings.format(Application.getResourceBundle(), "page.rank");
		else if(rankType == ALEXA_TYPE)
			return LocalizedStrings.format(Application.getResourceBundle(), "alexarank");
		else if (rankType == MOZ_PAGE_TYPE  || rankType == MOZ_DOMAIN_TYPE)
			return MOZ_RANK_LABEL;
		else if (rankType == MOZ_DOMAIN_TYPE)
			return DOMAIN_MOZ_RANK_LABEL;
		else
			return "";
	}

	public boolean isFinished()
	{
		// Both DONE and SUCCEEDED count as finished, so markDone ends a check without marking it
		// successful.
		return (state == STATE_DONE || state == STATE_SUCCEEDED);
	}

	public void reset()
	{
		state = STATE_NEW;
		// Clearing the error and the code here means getStatusReport reflects only the next
		// attempt after a rerun.
		errorMessage = null;
		responseCode = 0;
	}

	public void updateRank(float rank)
	{
		// Passes -1 as the domain mozRank, so a MOZ_DOMAIN_TYPE check that reaches a DomainValue
		// through this overload stores -1.
		updateRank(rank, -1);			
	}
	
	public void updateRank(float rank, float dmozRank)
	{
		// Today's Julian day number becomes the previous-rank date whenever an old rank is moved
		// into the prev fields.
		JulianDay today = new JulianDay();
		int d = today.GetJulianDay();
		if(target instanceof DomainValue)
		{
			DomainValue targetValue = (DomainValue)target;
			if(rankType == GOOGLE_TYPE)
			{
				// Writes only if the rank was not yet marked updated or differs from the stored
				// one. A stored -2 means no earlier rank, so it is not copied to the prev fields.
				// For example, stored 3 and new 5 give prev 3, prev date today and rank 5. The
				// float is truncated on storing, so 4.7 is saved as 4.
				if(!targetValue.GetGoogleRankUpdated() || targetValue.GetGoogleRank() != rank)
				{
					if (targetValue.GetGoogleRank() != -2){
						targetValue.SetGooglePrevRank(targetValue.GetGoogleRank());
						targetValue.SetGoogleRankPrevDate(d);
					}
					targetValue.SetGoogleRank((int)rank);		
					targetValue.SetGoogleRankUpdated(true);	
					targetValue.SetPageRankChanged(true);								
				}
			}	
			else if(rankType == ALEXA_TYPE)
			{
				if(!targetValue.GetAlexaRankUpdated() || targetValue.GetAlexaRank() != rank)
				{
					if (targetValue.GetAlexaRank() != -2){
						targetValue.SetAlexaPrevRank(targetValue.GetAlexaRank());
						targetValue.SetAlexaRankPrevDate(d);
					}
					targetValue.SetAlexaRank((int)rank);
					targetValue.SetAlexaRankUpdated(true);
					targetValue.SetPageRankChanged(true);													
				}					
			}
			else if (rankType == MOZ_DOMAIN_TYPE)
			{
				// Domain mozRank takes the dmozRank argument instead of rank and is stored as a
				// float without truncation.
				if(!targetValue.GetMozRankUpdated() || targetValue.GetMozRank() != dmozRank)
				{
					if (targetValue.GetMozRank() != -2){
						targetValue.SetMozPrevRank(targetValue.GetMozRank());
						targetValue.SetMozRankPrevDate(d);
					}
					targetValue.SetMozRank(dmozRank);
					targetValue.SetMozRankUpdated(true);
					targetValue.SetPageRankChanged(true);													
				}									
			}
		}
		else if(target instanceof DomainPage)
		{ 
			// A DomainPage accepts only Google and page mozRank; Alexa and domain mozRank checks
			// leave it unchanged.
			DomainPage dp = (DomainPage)target;
			if(rankType == GOOGLE_TYPE)
			{
				if(!dp.GetGoogleRankUpdated() || dp.GetGoogleRank() != rank)
				{
					if (dp.GetGoogleRank() != -2){
						dp.SetGooglePrevRank(dp.GetGoogleRank());
						dp.SetGoogleRankPrevDate(d);
					}
					dp.SetGoogleRank((int)rank);
					dp.SetPageRankChanged(true);
					dp.SetGoogleRankUpdated(true);
				}
			}
			else if (rankType == MOZ_PAGE_TYPE)
			{
				if(!dp.GetMozRankUpdated() || dp.GetMozRank() != rank)
				{
					if (dp.GetMozRank() != -2){
						dp.SetMozPrevRank(dp.GetMozRank());
						dp.SetMozRankPrevDate(d);
					}
					dp.SetMozRank(rank);
					dp.SetPageRankChanged(true);
					dp.SetMozRankUpdated(true);					
				}				
			}
			
		}		
		else if(target instanceof FoundURL)
		{
			// A FoundURL follows the same rules as a DomainPage.
			FoundURL dp = (FoundURL)target;
			if(rankType == GOOGLE_TYPE)
			{ 
				if(!dp.GetGoogleRankUpdated() || dp.GetGoogleRank() != rank)
				{
					if (dp.GetGoogleRank() != -2){
						dp.SetGooglePrevRank(dp.GetGoogleRank());
						dp.SetGoogleRankPrevDate(d);
					}
					dp.SetGoogleRank((int)rank);
					dp.SetPageRankChanged(true);
					dp.SetGoogleRankUpdated(true);
				}
			}
			else if (rankType == MOZ_PAGE_TYPE)
			{
				if(!dp.GetMozRankUpdated() || dp.GetMozRank() != rank)
				{
					if (dp.GetMozRank() != -2){
						dp.SetMozPrevRank(dp.GetMozRank());
						dp.SetMozRankPrevDate(d);
					}
					dp.SetMozRank(rank);
					dp.SetPageRankChanged(true);				
					dp.SetMozRankUpdated(true);
				}
			}
		}
		else 
		{
			if(rankType == GOOGLE_TYPE)
			{ 
				// With no targets list, the String target is written straight to the project.
				// Otherwise every DomainValue, DomainPage and FoundURL in the list gets the same
				// rank, and any other entry is skipped.
				if(targets == null)
					project.SetGooglePageRank((String)target, (int)rank);
				else
				{	
					Object targetValue = null;
					Iterator iter = targets.iterator();
					while(iter.hasNext())
					{
						targetValue = iter.next();
						if(targetValue instanceof DomainValue)
						{
							DomainValue targetDomain = (DomainValue)targetValue;
							if(!targetDomain.GetGoogleRankUpdated() || targetDomain.GetGoogleRank() != rank)
							{
								if (targetDomain.GetGoogleRank() != -2){
									targetDomain.SetGooglePrevRank(targetDomain.GetGoogleRank());
									targetDomain.SetGoogleRankPrevDate(d);
								}
								targetDomain.SetGoogleRank((int)rank);	
								targetDomain.SetPageRankChanged(true);
								targetDomain.SetGoogleRankUpdated(true);
							}
						}
						else if(targetValue instanceof DomainPage)
						{
							DomainPage targetPage = (DomainPage)targetValue;
							if(!targetPage.GetGoogleRankUpdated() || targetPage.GetGoogleRank() != rank)
							{
								if (targetPage.GetGoogleRank() != -2){
									targetPage.SetGooglePrevRank(targetPage.GetGoogleRank());
									targetPage.SetGoogleRankPrevDate(d);
								}
								targetPage.SetGoogleRank((int)rank);	
								targetPage.SetPageRankChanged(true);					
								targetPage.SetGoogleRankUpdated(true);					
							}
						}	
						else if(targetValue instanceof FoundURL)
						{
							FoundURL targetPage = (FoundURL)targetValue;
							if(!targetPage.GetGoogleRankUpdated() || targetPage.GetGoogleRank() != rank)
							{
								if (targetPage.GetGoogleRank() != -2){
									targetPage.SetGooglePrevRank(targetPage.GetGoogleRank());
									targetPage.SetGoogleRankPrevDate(d);
								}
								targetPage.SetGoogleRank((int)rank);	
								targetPage.SetPageRankChanged(true);					
								targetPage.SetGoogleRankUpdated(true);					
							}
						}
					}
				}
			}
			// Both mozRank types share this branch: DomainValue entries take dmozRank, while pages
			// and found URLs take rank.
			if(rankType == MOZ_PAGE_TYPE || rankType == MOZ_DOMAIN_TYPE)
			{
				if(targets == null)
					project.SetMozPageRank((String)target, rank);
				else
				{	
					Object targetValue = null;
					Iterator iter = targets.iterator();
					while(iter.hasNext())
					{
						targetValue = iter.next();
						if(targetValue instanceof DomainValue)
						{
							DomainValue targetDomain = (DomainValue)targetValue;
							if(!targetDomain.GetMozRankUpdated() || targetDomain.GetMozRank() != dmozRank)
							{
								if (targetDomain.GetMozRank() != -2){
									targetDomain.SetMozPrevRank(targetDomain.GetMozRank());
									targetDomain.SetMozRankPrevDate(d);
								}
								targetDomain.SetMozRank(dmozRank);	
								targetDomain.SetPageRankChanged(true);
								targetDomain.SetMozRankUpdated(true);
							}
						}
						else if(targetValue instanceof DomainPage)
						{
							DomainPage targetPage = (DomainPage)targetValue;
							if(!targetPage.GetMozRankUpdated() || targetPage.GetMozRank() != rank)
							{
								if (targetPage.GetMozRank() != -2){
									targetPage.SetMozPrevRank(targetPage.GetMozRank());
									targetPage.SetMozRankPrevDate(d);
								}
								targetPage.SetMozRank(rank);	
								targetPage.SetPageRankChanged(true);					
								targetPage.SetMozRankUpdated(true);					
							}
						}	
						else if(targetValue instanceof FoundURL)
						{
							FoundURL targetPage = (FoundURL)targetValue;
							if(!targetPage.GetMozRankUpdated() || targetPage.GetMozRank() != rank)
							{
								if (targetPage.GetMozRank() != -2){
									targetPage.SetMozPrevRank(targetPage.GetMozRank());
									targetPage.SetMozRankPrevDate(d);
								}
								targetPage.SetMozRank(rank);	
								targetPage.SetPageRankChanged(true);					
								targetPage.SetMozRankUpdated(true);					
							}
						}
					}
				}
			}
			if(rankType == ALEXA_TYPE)
			{
				// Alexa ranks go only to the project, with the target cast to String, whatever
				// targets holds.
				project.SetAlexaPageRank((String)target, (int)rank);
			}
			
		}
	}
	public void setPaused(boolean pause)
	{
		// Pausing only moves READY to PAUSED, and resuming only moves PAUSED back to READY; checks
		// in any other state stay as they are.
		if(pause)
		{
			if(state == STATE_READY)
				state = STATE_PAUSED;
		}
		else
		{
			if(state == STATE_PAUSED)
				state = STATE_READY;
		}
	}
	public boolean isPaused()
	{
		return state == STATE_PAUSED;
	}

	public int getResponseCode()
	{		
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;	
	}
	
	public void setErrorMessage(String message)
	{
		errorMessage = message;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public String getEngineName()
	{
		// Any type other than Google or Alexa reports mozRank.
		if (rankType == GOOGLE_TYPE)
		{
			return "Google";
		} else if (rankType == ALEXA_TYPE)
		{
		    return "Alexa";
		}
		else
		{
		    return "mozRank";
		}
	}
	
	public ISearchEngine getSearchEngine()
	{
		// mozRank checks get no registered engine, so callers receive null for them.
		if(rankType == GOOGLE_TYPE)
			return SearchEngineRegistry.getInstance().getEngineBySubName("Google");
		else if(rankType == ALEXA_TYPE)
			return SearchEngineRegistry.getInstance().getEngineBySubName("Alexa");
		else
			return null;
	}
	
}
