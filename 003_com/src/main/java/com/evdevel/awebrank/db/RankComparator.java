/*
 * Orders RankData records by one sort key at a time: the RadixComparator base is built with a
 * column, group, kind and page size, and it calls compareDigit with a key number. Each key maps to
 * a helper that compares one property of the two records. Query and search-engine ordering go to
 * comparators that are fetched lazily from the project, so setProject, or the matching setter,
 * must run before those keys are compared. The ascending flag is applied directly only to
 * position, and it is passed on to the search-engine comparator.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.util.RadixComparator;

import java.util.Comparator;

public class RankComparator extends RadixComparator
{
  protected ReportTemplate reportModel;
  protected Project project;
  protected boolean ascending = true;
  
  private QueryComparator queryComparator;
  private SearchEngineComparator seComparator;
  protected boolean sortBySeId = false;
  private static final int DEFAULT_SORT_KIND = 8;
  private static final int DEFAULT_PAGE_SIZE = 16;
  private static final int DEFAULT_GROUP_SIZE = 3;
  private static final int DEFAULT_SORT_COLUMN = 1;
  
  public static final int SORT_QUERY = 6;
  public static final int SORT_POSITION = 1;
  public static final int SORT_SE_ID = 7;
  public static final int SORT_PRIORITY = 8;
  
  public RankComparator()
  {
    super(DEFAULT_SORT_COLUMN, DEFAULT_GROUP_SIZE, DEFAULT_SORT_KIND, DEFAULT_PAGE_SIZE);
  }
  
  public void setReportModel(ReportTemplate reportModel)
  {
    this.reportModel = reportModel;
  }
  
  public void setProject(Project prj)
  {
    project = prj;
  }
  
  public RankComparator(int column, int group, int kind, int pageSize)
  {
    super(column, group, kind, pageSize);
  }
  
  @Override
  public int compareDigit(Object a, Object b, int digit)
  {
    RankData A = (RankData)a;
    RankData B = (RankData)b;
    if (A == B) {
      return 0;
    }
    if (A == null) {
      return -1;
    }
    if (B == null) {
      return 1;
    }
    switch (digit)
    {
    case 0: 
      return compareUrl(A, B);
    case SORT_POSITION: 
      return comparePosition(A, B);
    case 2: 
      return comparePrevPosition(A, B);
    case 4: 
      return comparePage(A, B);
    case 5: 
      return compareBest(A, B);
    case SORT_QUERY: 
      return compareQuery(A, B);
    case SORT_SE_ID: 
      return compareSeId(A, B);
    case SORT_PRIORITY: 
      return comparePriority(A, B);
    }
    return 0;
  }
  
  public void setSortBySeId(boolean flag)
  {
    sortBySeId = flag;
  }
  
  public Comparator getQueryComparator()
  {
    if (queryComparator == null) {
      queryComparator = project.GetQueryComparator();
    }
    return queryComparator;
  }
  
  public void setSeComparator(SearchEngineComparator comp)
  {
    seComparator = comp;
  }
  
  public void setQueryComparator(QueryComparator qc)
  {
    queryComparator = qc;
  }
  
  /**
   * Each call re-applies the current ascending flag and the stored sort column (default 5) before
   * returning. This keeps the shared comparator in step with later preference changes.
   */
  public SearchEngineComparator getSeComparator()
  {
    if (seComparator == null) {
      seComparator = project.GetSEComparator();
    }
    if ((project != null) && (project.GetStorage() != null))
    {
      int compareOption = project.GetStorage().getIntPreference("SearchEngineSelection.SortByColumn", 5);
      seComparator.setAscending(ascending);
      seComparator.setSortColumn(compareOption);
    }
    return seComparator;
  }
  
  public void setAscending(boolean aValue)
  {
    ascending = aValue;
  }
  
  /**
   * Compares numeric labels built from the search-engine id and query id, with a null label read
   * as 0. Larger values sort first: labels 12 and 7 give a difference of 5, and the method returns
   * -1. A record without a query compares equal.
   */
  protected int compareSeId(RankData A, RankData B)
  {
    if ((A.GetAttachedQuery() == null) || (B.GetAttachedQuery() == null)) return 0;
    String identifierA = ReportUtils.formatPositionLabel(reportModel, A.GetSEId(), A.GetAttachedQuery().GetID(), false);
    String identifierB = ReportUtils.formatPositionLabel(reportModel, B.GetSEId(), B.GetAttachedQuery().GetID(), false);
    
    long numericA = identifierA == null ? 0L : Long.parseLong(identifierA);
    long numericB = identifierB == null ? 0L : Long.parseLong(identifierB);
    long comparison = numericA - numericB;
    if (comparison < 0L) {
      return 1;
    }
    if (comparison == 0L) {
      return 0;
    }
    return -1;
  }
  
  /**
   * Lower priority sorts first, and a record without a query counts as priority 0.
   */
  protected int comparePriority(RankData A, RankData B)
  {
    int priorityA = A.GetAttachedQuery() == null ? 0 : A.GetAttachedQuery().GetPriority();
    int priorityB = B.GetAttachedQuery() == null ? 0 : B.GetAttachedQuery().GetPriority();
    return priorityA - priorityB;
  }
  
  protected int compareQuery(RankData A, RankData B)
  {
    // Query-sort mode 1 orders names descending and mode 0 ascending, both ignoring case. Mode 2,
    // any other mode, and the case of no report model use the project's query comparator.
    if (!sortBySeId)
    {
      int comparison;
      if ((A.GetAttachedQuery() == null) || (B.GetAttachedQuery() == null)) return 0;
      int direction = ascending ? 1 : -1;
      if (reportModel == null) {
        return getQueryComparator().compare(A.GetAttachedQuery(), B.GetAttachedQuery());
      }
      comparison = reportModel.getQuerySort();
      switch (comparison)
      {
      case 1: 
        return -1 * A.GetAttachedQuery().GetName().compareToIgnoreCase(B.GetAttachedQuery().GetName());
      case 0: 
        return 1 * A.GetAttachedQuery().GetName().compareToIgnoreCase(B.GetAttachedQuery().GetName());
      case 2: 
        Query queryA = A.GetAttachedQuery();
        if (queryA == null) return 0;
        Query queryB = B.GetAttachedQuery();
        if (queryB == null) return 0;
        return getQueryComparator().compare(queryA, queryB);
      }
      return getQueryComparator().compare(A.GetAttachedQuery(), B.GetAttachedQuery());
    }
    // In search-engine mode the ids are compared as decimal strings through the search-engine
    // comparator.
    return getSeComparator().compare(Integer.toString(A.GetSEId()), Integer.toString(B.GetSEId()));
  }
  
  protected int compareBest(RankData A, RankData B)
  {
    // A negative best value maps to Integer.MAX_VALUE, so not-found sorts last. Both operands are
    // non-negative, so the subtraction cannot overflow. The same mapping is used for page and
    // previous position.
    return (A.GetBest() < 0 ? Integer.MAX_VALUE : A.GetBest()) - (B.GetBest() < 0 ? Integer.MAX_VALUE : B.GetBest());
  }
  
  private int compareNullableStrings(String textA, String textB)
  {
    if ((textA == null) || (textB == null)) {
      return textA == null ? (textB == null ? 0 : -1) : 1;
    }
    return textA.compareTo(textB);
  }
  
  protected int compareUrl(RankData A, RankData B)
  {
    String urlA = A.GetURL();
    String urlB = B.GetURL();
    return compareNullableStrings(urlA, urlB);
  }
  
  protected int compareTitle(RankData A, RankData B)
  {
    String titleA = A.GetURLTitle();
    String titleB = B.GetURLTitle();
    return compareNullableStrings(titleA, titleB);
  }
  
  protected int compareDescription(RankData A, RankData B)
  {
    String descriptionA = A.GetURLDescription();
    String descriptionB = B.GetURLDescription();
    return compareNullableStrings(descriptionA, descriptionB);
  }
  
  /**
   * Higher rank sorts first, because B is subtracted from A's side. For Google (0) and Moz (2, 3)
   * a missing rank on A returns MAX_VALUE. Every other type is cast to AlexaRank, and there a
   * missing rank on B returns MAX_VALUE instead.
   */
  public int comparePageRank(RankData A, RankData B, int rankType)
  {
    PageRank rankA = A.GetPageRank(rankType);
    PageRank rankB = B.GetPageRank(rankType);
    if (rankA == rankB) return 0;
    if (rankType == 0)
    {
      if (rankA == null) return Integer.MAX_VALUE;
      if (rankB == null) return Integer.MIN_VALUE;
      return ((GoogleRank)rankB).GetPageRank() - ((GoogleRank)rankA).GetPageRank();
    }
    if ((rankType == 2) || (rankType == 3))
    {
      if (rankA == null) return Integer.MAX_VALUE;
      if (rankB == null) return Integer.MIN_VALUE;
      return Float.compare(((MozRank)rankB).GetPageRank(), ((MozRank)rankA).GetPageRank());
    }
    if (rankB == null) return Integer.MAX_VALUE;
    if (rankA == null) return Integer.MIN_VALUE;
    return ((AlexaRank)rankB).GetPageRank() - ((AlexaRank)rankA).GetPageRank();
  }
  
  protected int comparePage(RankData A, RankData B)
  {
    return (A.GetPage() < 0 ? Integer.MAX_VALUE : A.GetPage()) - (B.GetPage() < 0 ? Integer.MAX_VALUE : B.GetPage());
  }
  
  protected int comparePrevPosition(RankData A, RankData B)
  {
    return (A.GetPrevPosition() < 0 ? Integer.MAX_VALUE : A.GetPrevPosition()) - (B.GetPrevPosition() < 0 ? Integer.MAX_VALUE : B.GetPrevPosition());
  }
  
  protected int comparePosition(RankData A, RankData B)
  {
    int valueA = A.GetPosition() < 0 ? Integer.MAX_VALUE : A.GetPosition();
    int valueB = B.GetPosition() < 0 ? Integer.MAX_VALUE : B.GetPosition();
    // Example: position 2 against not-found maps to 2 - MAX_VALUE, which is negative, so the found
    // record comes first. Descending order negates the difference.
    return ascending ? valueA - valueB : -(valueA - valueB);
  }
}
