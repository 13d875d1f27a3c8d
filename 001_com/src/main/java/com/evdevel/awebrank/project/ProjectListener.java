/*
 * Callbacks for a Project being created, changed, closed or moved (with its previous path), and
 * for a change to one of its queries or lists.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.searchengine.Query;

import java.util.ArrayList;

public interface ProjectListener{
	public void onProjectChanged(Project p);
	public void onProjectCreated(Project p);
	public void onProjectClosed(Project p);
	public void onProjectPathChanged(Project p, String oldPath);
	public void onQueryChanged(Project p, Query q);
	public void onListChanged(Project p, ArrayList list);
}
