package com.evdevel.ui;

import com.evdevel.search.SearchCriteria;

/**
 * The comparison a report view shows: the data of a current day against that of a compared day.
 */
public interface ComparisonOutput
{
  /**
   * The criteria of the current day; getComparedCriteria gives the other side.
   */
  SearchCriteria getCurrentCriteria();

  SearchCriteria getComparedCriteria();

  boolean isComparing();
}
