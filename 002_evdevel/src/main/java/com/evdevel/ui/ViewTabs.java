package com.evdevel.ui;

import com.evdevel.linkmanager.db.DomainStore;
import com.evdevel.linkmanager.ui.ComparisonView;

/**
 * The tabs of a report: its views share the comparison views and the domain selection of the
 * report's side panel.
 */
public interface ViewTabs
{
  /**
   * Adds a view that shares the comparison with the report's other tabs.
   */
  void addComparisonView( ComparisonView view );

  /** The domains selected in the side panel; empty for all. */
  DomainStore getDomainSelection();
}
