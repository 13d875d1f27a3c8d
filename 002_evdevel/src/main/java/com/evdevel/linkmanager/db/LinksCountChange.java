/*
 * Pairs a current links count with a previous one. The constructor sets both, and each has its own
 * getter and setter.
 */
package com.evdevel.linkmanager.db;

public class LinksCountChange
{
    private int linksCount, previousLinksCount;
    
    public LinksCountChange(int currentCount, int previousLC)
    {
        linksCount = currentCount;
        previousLinksCount = previousLC;
    }
    
    public void SetLinksCount(int linksCount)
    {
        this.linksCount = linksCount;
    }
    
    public int GetLinksCount()
    {
        return linksCount;
    }
    
    public void SetPreviousLinksCount(int previousLinksCount)
    {
        this.previousLinksCount = previousLinksCount;
    }
    
    public int GetPreviousLinksCount()
    {
        return previousLinksCount;
    }
}
