package com.evdevel.linkmanager.ui.view.se;

import com.evdevel.sorting.ColumnComparator;

import java.util.Vector;

/**
 * Orders the rows of the search engine overview (a Vector per row: the name in column 0, the
 * current and compared values of each column after it) by one column: names case-insensitively,
 * values by the current value, then the compared one (higher counts first, as the overview's own
 * comparator orders them), then the name; a missing value (-1) sorts after every real value.
 */
public class RowComparator extends ColumnComparator
{
  @Override
  protected int compareByColumn( Object o1, Object o2, int column, boolean ascending )
  {
    Vector row1 = (Vector)o1;
    Vector row2 = (Vector)o2;
    // A column missing from either row compares as equal, so the rows keep their order.
    if( column < 0 || column >= row1.size() || column >= row2.size() )
      return 0;

    // String.valueOf turns a null name into "null" instead of throwing.
    String name1 = String.valueOf( row1.get( 0 ) );
    String name2 = String.valueOf( row2.get( 0 ) );
    int diff;
    if( column == 0 )
      diff = name1.compareToIgnoreCase( name2 );
    else
    {
      SearchEngineOverview.CompareToData d1 = (SearchEngineOverview.CompareToData)row1.get( column );
      SearchEngineOverview.CompareToData d2 = (SearchEngineOverview.CompareToData)row2.get( column );
      diff = compareValues( d1.GetCurrentPosition(), d2.GetCurrentPosition() );
      if( diff == 0 )
        diff = compareValues( d1.GetPreviousPosition(), d2.GetPreviousPosition() );
      if( diff == 0 )
        diff = name1.compareToIgnoreCase( name2 );
    }
    // Descending flips the whole result, so missing values (-1) come first there.
    return ascending ? diff : -diff;
  }

  private static int compareValues( int v1, int v2 )
  {
    if( v1 == v2 )
      return 0;
    if( v1 == -1 )
      return 1;
    if( v2 == -1 )
      return -1;
    // Higher first: compareValues(5, 3) is -1 and compareValues(-1, 3) is 1, so when ascending 5
    // comes before 3 and -1 comes last.
    return v1 > v2 ? -1 : 1;
  }
}
