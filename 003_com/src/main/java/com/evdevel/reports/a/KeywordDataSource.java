/*
 * RecordSet adapter for keyword data. reset fills sourceRows by calling the subclass's loadRows on
 * the project database. findRows, insertRow and selectRows then serve either those loaded rows or
 * the URLs of a given Website. Most other RecordSet methods return fixed values such as null, 0,
 * -1, false or a single row. Until reset has run, sourceRows is null, so the key-type-0 paths
 * return null or throw.
 */
package com.evdevel.reports.a;

import com.evdevel.data.DateEntry;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.settings2.RecordSet;

import java.util.Collection;
import java.util.Vector;

public abstract class KeywordDataSource implements RecordSet {
  
  public KeywordDataSource(ProjectDatabase3 databaseFromLog) {
    this.database = databaseFromLog;
  }
  
  public void reset() {
    // Each call loads a fresh Vector and replaces the previous one; reload leaves the rows as they
    // are.
    sourceRows = loadRows(database);
  }
  
  public void reload() {
    
  }
  
  public int getRowCount() {
    return 1;
  }
  
  public int getColumnCount() {
    return -1;
  }
  
  public int getKind() {
    return -1;
  }
  
  public boolean isEmpty() {
    return false;
  }
  
  public int[] getColumnTypes() {
    return null;
  }
  
  public int getValueIndex(int setIndex) {
    return 0;
  }
  
  public String getColumnName(int columnIndex) {
    return null;
  }
  
  public boolean isDirty() {
    return false;
  }
  
  public int[] getSortOrder() {
    return null;
  }
  
  public int getKeyIndex(int setIndex) {
    // Set 0 reports key index 2, and every other set reports 0.
    if (setIndex == 0) {
      return 2;
    }
    return 0;
  }
  
  public String getKeyName(int keyIndex) {
    return null;
  }
  
  public boolean isOpen() {
    return false;
  }
  
  public int[] getIndexes() {
    return null;
  }
  
  public String getTitle(int setIndex) {
    return null;
  }
  
  public Vector toVector() {
    return null;
  }
  
  public void setRange(int start, int end, Collection values) {
  }
  
  public DateEntry getRecord(int rowIndex) {
    return null;
  }
  
  public String getLabel(int index) {
    return null;
  }
  
  public abstract Vector loadRows(ProjectDatabase3 inDatabase);
  
  // key type 0: all loaded rows, key type 1: the URLs of the given website
  public Collection findRows(int setIndex, Object keyValue, int keyType) {
    // Any other keyType returns null, and a null website returns null instead of failing on the
    // cast.
    if (keyType == 0) {
      return getRows();
    } else if (keyType == 1) {
      if (keyValue == null) {
        return null;
      }
      return ((Website)keyValue).GetURLs();
    }
    return null;
  }
 
  private Collection getRows() {
    return sourceRows;
  }
  
  public int insertRow(int setIndex, Object values, int keyType) {
    // Counts rather than inserts: keyType 0 gives the number of loaded rows and throws
    // NullPointerException before reset; keyType 1 gives the website's URL count, for example 3
    // for a site with three URLs, or 0 for null; any other type gives 0.
    switch (keyType) {
      case 0:
        return getRows().size();
      case 1:
        if (values == null) {
          return 0;
        }
        return ((Website)values).GetURLs().size();
    }
    return 0;
  }
  
  public Collection selectRows(int setIndex, int keyType) {
    // Only set 0 returns the loaded rows, and keyType is ignored; every other set gives null.
    switch (setIndex) {
      case 0:
        return sourceRows;
    }
    return null;
  }
  
  private Vector sourceRows;
  
  private ProjectDatabase3 database;
}
