/*
 * Base for views that redraw when project or ranking events touch their keyword and query. Project
 * events store the path as keyword, the selected query and the query list, then call the
 * subclass's refresh. While a project is loading, from onProjectCreated until onProjectChanged,
 * these calls are held back, and onProjectChanged then refreshes once.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectListener;
import com.evdevel.awebrank.ranking.RankingListener;
import com.evdevel.awebrank.searchengine.Query;

import java.util.ArrayList;

abstract class AbstractProjectRefresher
  implements ProjectListener, RankingListener
{
  protected String keyword;
  protected Query query;
  protected ArrayList queries;
  private boolean loading = false;

  public void onResult(String engineName, Query query, long time)
  {
    if ((this.keyword == null) || (this.query == null)) return;
    // Matches the result's query by identity, not equality, so an equal but distinct Query object
    // does not trigger a refresh.
    if ((engineName.compareToIgnoreCase(this.keyword) == 0) && (query == this.query))refresh();
  }


  protected abstract void refresh();

  public void onProjectCreated(Project project)
  {
    this.loading = true;
  }

  public void onProjectClosed(Project project)
  {
  }

  public void onProjectChanged(Project project)
  {
    this.loading = false;
    refresh();
  }

  public void onProjectPathChanged(Project project, String path)
  {
    this.keyword = path;
    if (!this.loading)refresh();
  }

  public void onQueryChanged(Project project, Query selectedQuery)
  {
    this.query = selectedQuery;
    if (!this.loading)refresh();
  }

  public void onListChanged(Project project, ArrayList queries)
  {
    this.queries = queries;
    if (!this.loading)refresh();
  }
}
