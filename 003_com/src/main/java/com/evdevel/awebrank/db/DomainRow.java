/*
 * Holds one domain page's ranking statistics for one sequence, either loaded from a stored row of
 * numeric strings or built up one query result at a time through recordOverview. When change
 * tracking is on, a second DomainRow in previousStats collects the same counters from each
 * result's previous position, so both snapshots grow in step. The derived getters (visibility,
 * average traffic, net movement) and passesFilter read these counters. setMaxPriority and
 * setMaxPosition must be called before recording, because the weighted traffic term divides by
 * both.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.db.DatabaseAccess;

import java.awt.Color;

public class DomainRow
{
  private DomainPage domainPage;
  private int rankIndex;
  private int sequence;
  private int maxPriority;
  private int maxPosition;
  private int rankMode;
  private int rankPosition;
  private int totalCount;
  private int foundCount;
  private int notFoundCount;
  private int weightedTraffic;
  private int top3Count;
  private int top5Count;
  private int top10Count;
  private int top20Count;
  private int top30Count;
  private int firstPlaceCount;
  private int positionScoreSum;
  private int droppedCount;
  private int raisedCount;
  private int newCount;
  private int lostCount;
  private int sameCount;
  private int dropDistance;
  private int raiseDistance;
  /**
   * Counters for the earlier sequence; null when tracking is off, unless set through
   * setPreviousStats.
   */
  private DomainRow previousStats;
  /**
   * Cleared by the three-argument constructor when no earlier sequence exists. recordOverview then
   * skips reading previous positions.
   */
  private boolean trackPrevious = true;
  
  public static final Class selfClass = new DomainRow().getClass();
  
  public DomainRow()
  {
  }
  
  /**
   * A non-negative previousSequence creates an empty previous-stats row tagged with that sequence.
   * A negative one turns tracking off.
   */
  public DomainRow(int aSequence, int previousSequence, DatabaseAccess aDatabaseAccess)
  {
    sequence = aSequence;
    if (previousSequence >= 0)
    {
      previousStats = new DomainRow();
      previousStats.setSequence(previousSequence);
    }
    else
    {
      trackPrevious = false;
    }
  }
  
  public void setDomainPage(DomainPage domainpage)
  {
    domainPage = domainpage;
  }
  
  /**
   * Column layout: in normal mode, page id, sequence, then the counters, with rankMode at 12 and
   * rankPosition at 13. Overview mode puts rankIndex at index 1, shifts the counters one place
   * right and fixes rankMode at 1. Columns 14 to 21 are optional: a short row stops parsing at the
   * first missing index, and the rest stay 0. A null row leaves every field at its default with no
   * domain page.
   */
  public DomainRow(Project project, DatabaseAccess dbAccess, String[] rowData, boolean isOverviewMode) throws Exception
  {
    if (rowData == null) {
      return;
    }
    if (!isOverviewMode)
    {
      int domainPageId = Integer.parseInt(rowData[0]);
      domainPage = project.GetStorage().getDomainPages(dbAccess).GetPageForId(Integer.valueOf(domainPageId));
      if (domainPage == null) {
        throw new Exception("Domain page not found for id=" + domainPageId);
      }
      sequence = Integer.parseInt(rowData[1]);
      firstPlaceCount = Integer.parseInt(rowData[2]);
      top5Count = Integer.parseInt(rowData[3]);
      top10Count = Integer.parseInt(rowData[4]);
      top20Count = Integer.parseInt(rowData[5]);
      top30Count = Integer.parseInt(rowData[6]);
      foundCount = Integer.parseInt(rowData[7]);
      notFoundCount = Integer.parseInt(rowData[8]);
      positionScoreSum = Integer.parseInt(rowData[9]);
      weightedTraffic = Integer.parseInt(rowData[10]);
      totalCount = Integer.parseInt(rowData[11]);
      rankMode = Integer.parseInt(rowData[12]);
      rankPosition = Integer.parseInt(rowData[13]);
      try
      {
        top3Count = Integer.parseInt(rowData[14]);
        droppedCount = Integer.parseInt(rowData[15]);
        dropDistance = Integer.parseInt(rowData[16]);
        raisedCount = Integer.parseInt(rowData[17]);
        raiseDistance = Integer.parseInt(rowData[18]);
        sameCount = Integer.parseInt(rowData[19]);
        newCount = Integer.parseInt(rowData[20]);
        lostCount = Integer.parseInt(rowData[21]);
      }
      catch (Exception ex) {}
    }
    else
    {
      int domainPageId = Integer.parseInt(rowData[0]);
      rankIndex = Integer.parseInt(rowData[1]);
      domainPage = project.GetStorage().getDomainPages(dbAccess).GetPageForId(Integer.valueOf(domainPageId));
      if (domainPage == null) {
        throw new Exception("Domain page not found for id=" + domainPageId);
      }
      sequence = Integer.parseInt(rowData[2]);
      firstPlaceCount = Integer.parseInt(rowData[3]);
      top5Count = Integer.parseInt(rowData[4]);
      top10Count = Integer.parseInt(rowData[5]);
      top20Count = Integer.parseInt(rowData[6]);
      top30Count = Integer.parseInt(rowData[7]);
      foundCount = Integer.parseInt(rowData[8]);
      notFoundCount = Integer.parseInt(rowData[9]);
      positionScoreSum = Integer.parseInt(rowData[10]);
      weightedTraffic = Integer.parseInt(rowData[11]);
      totalCount = Integer.parseInt(rowData[12]);
      rankMode = 1;
      rankPosition = Integer.parseInt(rowData[13]);
      try
      {
        top3Count = Integer.parseInt(rowData[14]);
        droppedCount = Integer.parseInt(rowData[15]);
        dropDistance = Integer.parseInt(rowData[16]);
        raisedCount = Integer.parseInt(rowData[17]);
        raiseDistance = Integer.parseInt(rowData[18]);
        sameCount = Integer.parseInt(rowData[19]);
        newCount = Integer.parseInt(rowData[20]);
        lostCount = Integer.parseInt(rowData[21]);
      }
      catch (Exception ex) {}
    }
  }
  
  public int getRankIndex()
  {
    return rankIndex;
  }
  
  /**
   * Adds one query result to the counters. A negative position means not found. A found position
   * below 30 adds 30 minus the position to positionScoreSum, so first place (0) adds 30 and
   * position 29 adds 1. The top-N tiers nest, so position 2 increments top3, top5, top10, top20
   * and top30.
   */
  public void recordOverview(OverviewRankData rankData)
  {
    int prevPosition = -1;
    if (rankData == null) {
      return;
    }
    totalCount += 1;
    int position = rankData.GetPosition();
    // prevPosition stays -1 when tracking is off. A later non-null previousStats then records the
    // result as not found.
    boolean trackingChanges = trackPrevious;
    if (trackingChanges)
    {
      if (previousStats == null) {
        previousStats = new DomainRow();
      }
      prevPosition = rankData.GetPrevPosition();
    }
    if (position < 0)
    {
      notFoundCount += 1;
      if ((trackingChanges) && (prevPosition >= 0)) {
        lostCount += 1;
      }
    }
    else
    {
      foundCount += 1;
      if (position < 30) {
        positionScoreSum += 30 - position;
      }
      if (position == 0) {
        firstPlaceCount += 1;
      }
      if (position < 3) {
        top3Count += 1;
      }
      if (position < 5) {
        top5Count += 1;
      }
      if (position < 10) {
        top10Count += 1;
      }
      if (position < 20) {
        top20Count += 1;
      }
      if (position < 30) {
        top30Count += 1;
      }
      if (trackingChanges)
      {
        // A previous position of exactly -2, with the report preference set, counts as unchanged
        // rather than new. Any other negative previous position counts as new.
        boolean countsNewAsNotChanged = prevPosition != -2;
        if ((!countsNewAsNotChanged) && (ReportPreferencesPanel.isShowNewAsNotChangedFlag())) {
          sameCount += 1;
        } else if (prevPosition < 0) {
          newCount += 1;
        } else {
          // A smaller index than before, for example position 3 after 7, gives -4 and increments
          // droppedCount with distance 4. A larger index increments raisedCount.
          int positionChange = position - prevPosition;
          if (positionChange == 0) {
            sameCount += 1;
          } else if (positionChange < 0)
          {
            droppedCount += 1;
            dropDistance += Math.abs(positionChange);
          }
          else
          {
            raisedCount += 1;
            raiseDistance += positionChange;
          }
        }
      }
    }
    Query attachedQuery = rankData.GetAttachedQuery();
    // weight of the query relative to the highest priority
    float weight = 0.0F;
    if (maxPriority > 0) {
      weight = (float) attachedQuery.GetPriority() / maxPriority * 1000.0F;
    }
    if (position >= 0) {
      weightedTraffic = ((int)(weightedTraffic + weight * (maxPosition - position) / maxPosition));
    }
    if (previousStats == null) {
      return;
    }
    previousStats.totalCount += 1;
    if (prevPosition < 0) {
      previousStats.notFoundCount += 1;
    } else {
      previousStats.foundCount += 1;
      if (prevPosition == 0) {
        previousStats.firstPlaceCount += 1;
      }
      if (prevPosition < 3) {
        previousStats.top3Count += 1;
      }
      if (prevPosition < 5) {
        previousStats.top5Count += 1;
      }
      if (prevPosition < 10) {
        previousStats.top10Count += 1;
      }
      if (prevPosition < 20) {
        previousStats.top20Count += 1;
      }
      if (prevPosition < 30)
      {
        previousStats.positionScoreSum += 30 - prevPosition;
        previousStats.top30Count += 1;
      }
      // The previous snapshot reuses the current query's weight, applied to the previous position.
      previousStats.weightedTraffic = ((int)(previousStats.weightedTraffic + weight * (maxPosition - prevPosition) / maxPosition));
    }
  }
  
  /**
   * Example: two samples at positions 0 and 14 give a score sum of 30+16 = 46. 100*46/60 is 76.67
   * here, and getVisibilityPercent rounds it to 77. Both need totalCount above zero to give a
   * finite result.
   */
  public float getVisibilityRate()
  {
    int FULL_VISIBILITY_SCORE = 30;
    return 100.0F * positionScoreSum / (totalCount * FULL_VISIBILITY_SCORE);
  }
  
  public int getAverageTraffic()
  {
    // Integer division, so the fraction is dropped. It needs at least one recorded sample.
    return weightedTraffic / totalCount;
  }
  
  public int getVisibilityPercent()
  {
    int FULL_VISIBILITY_SCORE = 30;
    return Math.round(100.0F * positionScoreSum / (totalCount * FULL_VISIBILITY_SCORE));
  }
  
  public int getNetDropDistance()
  {
    return dropDistance - raiseDistance;
  }
  
  public int getNetMoveCount()
  {
    return droppedCount - raisedCount;
  }
  
  public int getPositionScoreSum()
  {
    return positionScoreSum;
  }
  
  public int getDropDistance()
  {
    return dropDistance;
  }
  
  public int getRaiseDistance()
  {
    return raiseDistance;
  }
  
  public int getDropCount()
  {
    return droppedCount;
  }
  
  public int getRaiseCount()
  {
    return raisedCount;
  }
  
  public int getNewCount()
  {
    return newCount;
  }
  
  public int getLostCount()
  {
    return lostCount;
  }
  
  public int getSameCount()
  {
    return sameCount;
  }
  
  public int getFirstPlaceCount()
  {
    return firstPlaceCount;
  }
  
  public int getTop10Count()
  {
    return top10Count;
  }
  
  public int getTop5Count()
  {
    return top5Count;
  }
  
  public int getTop20Count()
  {
    return top20Count;
  }
  
  public int getTop3Count()
  {
    return top3Count;
  }
  
  public int getTop30Count()
  {
    return top30Count;
  }
  
  public int getNotFoundCount()
  {
    return notFoundCount;
  }
  
  public int getFoundCount()
  {
    return foundCount;
  }
  
  /**
   * After recordOverview every sample lands in exactly one of the two counters, so this equals
   * totalCount. Rows loaded from stored data carry both counts as read.
   */
  public int getSampleCount()
  {
    return foundCount + notFoundCount;
  }
  
  public int getWeightedTraffic()
  {
    return weightedTraffic;
  }
  
  public int getSequence()
  {
    return sequence;
  }
  
  public int getRankMode()
  {
    return rankMode;
  }
  
  public int getRankPosition()
  {
    return rankPosition;
  }
  
  public int getTotalCount()
  {
    return totalCount;
  }
  
  public DomainPage getDomainPage()
  {
    return domainPage;
  }
  
  public int getDomainId()
  {
    return domainPage.GetId();
  }
  
  public void setSequence(int aSequence)
  {
    sequence = aSequence;
  }
  
  public void setRankMode(int aMode)
  {
    rankMode = aMode;
  }
  
  public void setRankPosition(int aPosition)
  {
    rankPosition = aPosition;
  }
  
  public DomainRow getPreviousStats()
  {
    return previousStats;
  }
  
  public void setPreviousStats(DomainRow prev)
  {
    previousStats = prev;
  }
  
  /**
   * Codes outside the listed cases pass every row. Code 1 passes when any of dropped, raised, new
   * or lost is non-zero.
   */
  public boolean passesFilter(int aType)
  {
    switch (aType)
    {
    case 1: 
      return hasAnyMovement();
    case 2: 
      return foundCount > 0;
    case 3: 
      return foundCount == 0;
    case 18: 
      return firstPlaceCount > 0;
    case 19: 
      return top5Count > 0;
    case 8: 
      return top10Count > 0;
    case 9: 
      return top20Count > 0;
    case 36: 
      return top3Count > 0;
    case 10: 
      return top30Count > 0;
    case 4: 
      return droppedCount > 0;
    case 5: 
      return raisedCount > 0;
    case 6: 
      return newCount > 0;
    case 7: 
      return lostCount > 0;
    case 17: 
      return hasDomainColor();
    }
    return true;
  }
  
  private boolean hasAnyMovement()
  {
    return (droppedCount > 0) || (raisedCount > 0) || (lostCount > 0) || (newCount > 0);
  }
  
  /**
   * A domain whose colour is exactly black counts as having no colour.
   */
  private boolean hasDomainColor()
  {
    if (domainPage.GetDomain().GetColor().equals(Color.BLACK)) {
      return false;
    }
    return true;
  }
  
  public void setMaxPriority(int aMaxPriority)
  {
    maxPriority = aMaxPriority;
  }
  
  public void setMaxPosition(int aMaxPosition)
  {
    maxPosition = aMaxPosition;
  }
}
