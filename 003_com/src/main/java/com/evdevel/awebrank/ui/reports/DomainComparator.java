/*
 * Comparator for DomainValue objects, and for DomainPage objects by domain first and then by page.
 * It uses a DomainValueComparator that ReportUtils builds from project settings, a result set or a
 * template. The reverse flag starts as that comparator's ascending flag and is pushed back into
 * the comparators on each comparison.
 */
package com.evdevel.awebrank.ui.reports;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.resultset.HashtableResultSet;

import java.util.Comparator;

public class DomainComparator implements Comparator
{
	
	private DomainPageComparator pageComparator = new DomainPageComparator();
	private DomainValueComparator valueComparator;
		
	/**
	 * Starts as valueComparator.isAscending() and is passed to setAscending before each
	 * comparison, so setReverse(true) makes both comparators ascending.
	 */
	private boolean reverse; 
	
	public DomainComparator(AWRProjectInformation project)
	{
		valueComparator = ReportUtils.getUrlSettings(project);
		this.reverse = valueComparator.isAscending();
	}
	
	public DomainComparator(HashtableResultSet urls)
	{
		valueComparator = ReportUtils.createUrlSettings(urls);
		this.reverse = valueComparator.isAscending();
	}
	
	public DomainComparator(AWRProjectInformation project, ReportTemplate template)
	{
		valueComparator = ReportUtils.createUrlsSettings(project, template);
		this.reverse = valueComparator.isAscending();
	}
	
	public DomainComparator(HashtableResultSet urls, ReportTemplate template)
	{
		valueComparator = ReportUtils.createUrlsSettingsFromResults(urls, template);
		this.reverse = valueComparator.isAscending();
	}
	
	public int compare(Object obj1, Object obj2)
	{
		// Mixed or other types compare as equal, so such pairs keep their relative order in a
		// stable sort.
		if ( (obj1 instanceof DomainValue) && (obj2 instanceof DomainValue))
		{
			return compareValues((DomainValue)obj1, (DomainValue)obj2);
		}
		else if ((obj1 instanceof DomainPage) && (obj2 instanceof DomainPage))
		{
			return comparePages((DomainPage)obj1, (DomainPage)obj2);
		}
		else
			return 0;
	}	
	
	public boolean getReverse()
	{
		return reverse;
	}
	
	public void setReverse(boolean stateValue)
	{
		reverse = stateValue;
	}
	
	private int compareValues(DomainValue dmv1, DomainValue dmv2)
	{		
		// Set on each call so that a setReverse change takes effect on the next comparison.
		valueComparator.setAscending(reverse);
		// Nulls sort before non-null values whatever reverse is set to.
		if (dmv1 == null && dmv2 == null)
			return 0;
		if (dmv1 == null)
			return -1;
		if (dmv2 == null)
			return 1;
		return valueComparator.compare(dmv1, dmv2);		
	}
	
	private int comparePages(DomainPage dmp1, DomainPage dmp2)
	{
		valueComparator.setAscending(reverse);
		pageComparator.setAscending(reverse); 
		
		DomainValue obj1 = dmp1.GetDomain();
		DomainValue obj2 = dmp2.GetDomain();
		
		if (obj1 == null && obj2 == null)
			return 0;
		if (obj1 == null)
			return -1;
		if (obj2 == null)
			return 1;
		// Pages of the same domain are ordered by pageComparator; pages of different domains are
		// ordered by their domains.
		if (obj1.equals(obj2))
			return pageComparator.compare(dmp1, dmp2);
		else
			return valueComparator.compare(obj1, obj2);
	}
}
