/*
 * Contract for map-search importing: query URLs, paging, extracting entries and websites from
 * result pages, and a sleep time.
 */
package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;

public interface IGoogleMapsWebImporter {

    public String GetQueryURL(String localitySearchTerm);

    public String GetWebPagesQueryURLNext(String page);

    public ArrayList GetMapQueryElements(String resultPage);

    public ArrayList GetDetailWebsites(String site);

    public long GetSleepTime();
    
    public String GetWebSitesURL(String localitySearchTerm);
}
