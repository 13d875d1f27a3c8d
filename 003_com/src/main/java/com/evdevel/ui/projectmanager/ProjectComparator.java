/*
 * Orders project rows, given either as two ProjectEntry wrappers or as two ProjectInformation
 * objects, by the column chosen with setSortColumn and in the direction chosen with setAscending.
 * Null arguments are settled before any field is read, and a mixed pair compares as equal. The
 * date and size columns fall back to a case-insensitive name comparison on ties. The sort column
 * starts at -1, so until it is set, any non-null pair of matching types compares as 0.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.project.ProjectInformation;
import com.evdevel.util.JulianDay;

import java.util.Comparator;

public class ProjectComparator implements Comparator
{
    /**
     * Boxed results are returned by compareNulls, so that null can mean both values are present.
     */
    private final Integer LESS = -1;
    private final Integer GREATER =  1;
    private final Integer EQUAL = 0;
    /**
     * Holds 1 or -1 and multiplies every value comparison. Null checks are not multiplied, so a
     * null always sorts before a non-null value in either direction.
     */
    private int direction = 1;
    private int sortColumn = -1;
    /**
     * Holds the column that was active before the latest setSortColumn call.
     */
    private int previousSortColumn = -1;
    
    // these are possible sort columns.
	// they are the same as the order in ProjectTreeModel
	static final public int SORT_BY_NAME = 0;
	static final public int SORT_BY_CREATION_DATE = 1;
	static final public int SORT_BY_BACKUP_DATE = 2;
	static final public int SORT_BY_UPDATE_DATE = 3;
	static final public int SORT_BY_SIZE = 4;
        
	/** 
     * compares first to second and returns o number 
     * < 0 if (first < second)
     * = 0 if (first = second)
     * > 0 if (first > second)
     * @see java.util.Comparator#compare(Object, Object)
     */
    public int compare(Object first, Object second)
    {
        // For example, compare(null, x) returns -1 and compare(null, null) returns 0.
        Integer nullStatus = compareNulls(first, second);
        if (nullStatus != null)
	        return nullStatus.intValue();
        
		Object firstObj = null;
		Object secondObj = null;
		ProjectInformation firstProjectInfo;
		ProjectInformation secondProjectInfo;
		
		// the objects can be display objects or project information objects
		// we want project information objects
		if (first instanceof ProjectEntry && second instanceof ProjectEntry)
		{
		    // Entries are unwrapped so that both accepted input forms are sorted by the same
		    // project fields.
		    firstProjectInfo = ((ProjectEntry)first).getProjectInformation();
		    secondProjectInfo = ((ProjectEntry)second).getProjectInformation();
		}
		else if (first instanceof ProjectInformation && second instanceof ProjectInformation)
		{
		    firstProjectInfo = (ProjectInformation)first;
		    secondProjectInfo = (ProjectInformation)second;
		}
		else
		    return 0;
        
        // if comparing something other than project names, there could be ties.
		int compareResult = 0;
		JulianDay firstDate;
		JulianDay secondDate;
		
        switch (sortColumn)
        {
            case SORT_BY_NAME:
                return compareNames(firstProjectInfo, secondProjectInfo);
            case SORT_BY_CREATION_DATE:
                firstDate = firstProjectInfo.GetCreationDate();
                secondDate = secondProjectInfo.GetCreationDate();
                // A project with no creation date sorts ahead of one that has a date.
                Integer dateStatus = compareNulls(firstDate, secondDate);
        	    if (dateStatus != null)
        	        return dateStatus.intValue();
        	    
                // For example, days 2450000 and 2450003 give -3 when ascending and 3 when
                // descending. Equal days go to the name comparison, which also follows the
                // direction.
                compareResult = (firstDate.GetJulianDay() - secondDate.GetJulianDay())*direction;
                if (compareResult == 0)
                    return compareNames(firstProjectInfo, secondProjectInfo);
                else
                    return compareResult;
            case SORT_BY_BACKUP_DATE:
                firstDate = firstProjectInfo.GetLastBackupDate();
                secondDate = secondProjectInfo.GetLastBackupDate();
                dateStatus = compareNulls(firstDate, secondDate);
        	    if (dateStatus != null)
        	        return dateStatus.intValue();
        	    
                compareResult = (firstDate.GetJulianDay() - secondDate.GetJulianDay())*direction;
                if (compareResult == 0)
                    return compareNames(firstProjectInfo, secondProjectInfo);
                else
                    return compareResult;
            case SORT_BY_UPDATE_DATE:
                firstDate = firstProjectInfo.GetLastUpdateDate();
                secondDate = secondProjectInfo.GetLastUpdateDate();
                dateStatus = compareNulls(firstDate, secondDate);
        	    if (dateStatus != null)
        	        return dateStatus.intValue();
        	    
                compareResult = (firstDate.GetJulianDay() - secondDate.GetJulianDay())*direction;
                if (compareResult == 0)
                    return compareNames(firstProjectInfo, secondProjectInfo);
                else
                    return compareResult;
            case SORT_BY_SIZE:
                Long firstSize = firstProjectInfo.GetSize();
                Long secondSize = secondProjectInfo.GetSize();
                // A missing size sorts ahead of a known size.
                Integer sizeStatus = compareNulls(firstSize, secondSize);
        	    if (sizeStatus != null)
        	        return sizeStatus.intValue();
        	    
                // Sizes are compared as longs, so values beyond the int range compare by their
                // real magnitude.
                compareResult = firstSize.compareTo(secondSize)*direction;
                if (compareResult == 0)
                    return compareNames(firstProjectInfo, secondProjectInfo);
                else
                    return compareResult;
            default:
                // Covers the initial -1 and any unknown column.
                return 0;//don't change order
        }
    }
    
    /**
     * Null names sort first. Otherwise the comparison ignores case, so "alpha" and "Alpha" tie at
     * 0.
     */
    private int compareNames(ProjectInformation firstProjectInfo, ProjectInformation secondProjectInfo)
    {
        String firstName = firstProjectInfo.GetProjectName();
        String secondName = secondProjectInfo.GetProjectName();
        
        Integer status = compareNulls(firstName, secondName);
	    if (status != null)
	        return status.intValue();
        
        // For example, "Beta" against "alpha" is positive when ascending and negative when
        // descending.
        return firstName.compareToIgnoreCase(secondName) * direction;
    }
    
    /**
     * Returns null only when both values are present, which tells the caller to compare the values
     * themselves.
     */
    private Integer compareNulls(Object first, Object second)
    {
        // handle case of nulls
	    if (first == null && second == null)
	        return EQUAL;
	    else if (first != null && second == null)
	        return GREATER;
	    else if (first == null && second != null)
	        return LESS;
	    else return null;
    }
    
    public void setAscending(boolean isAscending)
    {
        if (isAscending)
            direction = 1;
        else
            direction = -1;
    }
    
    /**
     * Only a direction of 1 counts as ascending.
     */
    public boolean isAscending()
    {
        if (direction == 1)
            return true;
        else
            return false;
    }
    
    public void setSortColumn(int column)
    {
        // The old column is saved before it is overwritten, so setting the same column twice
        // leaves both fields equal.
        previousSortColumn = sortColumn;
        sortColumn = column;
    }
    
    public int getSortColumn()
    {
        return sortColumn;
    }
    
    public int getPreviousSortColumn()
    {
        return previousSortColumn;
    }
}
