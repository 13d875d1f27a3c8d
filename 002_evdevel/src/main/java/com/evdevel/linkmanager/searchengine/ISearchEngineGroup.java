/*
 * Declares one accessor for an integer parent id, which the existing note says is set to 0.
 */
package com.evdevel.linkmanager.searchengine;

public interface ISearchEngineGroup {

  /**
   * Parent, set 0
   */
  public int GetParentId();

}
