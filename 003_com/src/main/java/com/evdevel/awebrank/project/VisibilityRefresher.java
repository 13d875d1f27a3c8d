/*
 * Rebuilds a project's stored visibility figures for a range given by setRange, working from
 * stored overview rank data rather than a new rank job. refreshVisibility clears the maps selected
 * by mode, then folds each day entry whose domain page still exists into a DomainRow per page, per
 * engine and page, or both. performUpdate runs that refresh and then, in one transaction, removes
 * the visibility for rangeStart and mode and inserts the maps. Without setRange both bounds stay
 * 0.
 */
package com.evdevel.awebrank.project;

import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.project.ProjectUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VisibilityRefresher extends ProjectUpdater {

	// 0: per page, 1: per search engine and page, 2: both
	private int mode;

	/**
	 * Passed with rangeEnd to the overview query and to every DomainRow; rangeStart also selects
	 * what RemoveVisibility deletes.
	 */
	private int rangeStart;

	private int rangeEnd;
	
	private Project project;

	private HashMap visibilityByPage = new HashMap();

	private HashMap visibilityByKey = new HashMap();

	public VisibilityRefresher(Project project, int mode) {
		this.project = project;
		this.mode = mode;
	}

	public void setRange(int rangeStart, int rangeEnd) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}
		
	private void refreshVisibility() {
		// Only the maps used by the mode are reset; in modes 0 and 1 the other map stays empty but
		// is still passed to InsertVisibility.
		if (mode == 2 || mode == 0) {
			if (visibilityByPage == null) {
				visibilityByPage = new HashMap();
			} else {
				visibilityByPage.clear();
			}
		}

		if (mode == 2 || mode == 1) {
			if (visibilityByKey == null) {
				visibilityByKey = new HashMap();
			} else {
				visibilityByKey.clear();
			}
		}
		
		Collection queries = this.project.GetStorage().getQueries(this).GetActiveQueries();
		Collection searchEngines = this.project.GetSearchEngines(this).GetValues("1");
		ArrayList pageIds = this.project.GetDomainPagesIDs(this);
		
		HashMap visibilityData = this.project.GetOverviewReportRankData(
				this, queries, searchEngines, pageIds, rangeStart, rangeEnd, 
				true);
		int maximumPriority = this.project.GetMaximumPriority(this);
		int searchDepth = this.project.GetProjectSearchDepth(true);
		if (visibilityData != null) {
			Iterator i = visibilityData.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				ProjectStorage.SEKeywordUrlDay key = (ProjectStorage.SEKeywordUrlDay) e.getKey();
				if (!key.isDay) {
					continue;
				}

				OverviewRankData rankData = (OverviewRankData) e.getValue();				
				Integer pageId = key.urlId;
				
				// Rank data for a page that no longer exists is skipped.
				DomainPage page = project.GetStorage().getDomainPages(this).GetPageForId(pageId);
				if (page == null) {
					continue;
				}
				
				if (this.mode == 2 || mode == 0) {
					DomainRow pageRow = (DomainRow) visibilityByPage.get(pageId);
					if (pageRow == null) {
						// Unlike the rows in ProjectUpdater, these rows know their range and page.
						pageRow = new DomainRow(this.rangeStart, this.rangeEnd, this);
						pageRow.setMaxPriority(maximumPriority);
						pageRow.setMaxPosition(searchDepth);

						pageRow.setDomainPage(page);

						if (searchEngines != null) {
							pageRow.setRankMode(searchEngines.size());
						}

						if (queries != null) {
							pageRow.setRankPosition(queries.size());
						}
						visibilityByPage.put(pageId, pageRow);
					}
					pageRow.recordOverview(rankData);
				}
				
				if (this.mode == 2 || mode == 1) {
					Project.ProjectPageKey pageKey = new Project.ProjectPageKey(
							key.seId, pageId.intValue());
					DomainRow domainRow = (DomainRow) this.visibilityByKey
							.get(pageKey);
					if (domainRow == null) {
						domainRow = new DomainRow(this.rangeStart, rangeEnd, this);
						domainRow.setMaxPriority(maximumPriority);
						domainRow.setMaxPosition(searchDepth);
						domainRow.setDomainPage(page);

						if (queries != null) {
							domainRow.setRankPosition(queries.size());
						}
						visibilityByKey.put(pageKey, domainRow);
					}
					domainRow.recordOverview(rankData);
				}
			}
		}
	}

	@Override
	public void performUpdate() throws SQLite.Exception, ConfigurationException {
		refreshVisibility();
		execute("begin; ");
		this.project.RemoveVisibility(this.rangeStart, this, mode);
		this.project.InsertVisibility(visibilityByPage, this.rangeStart, this,
				visibilityByKey);
		execute("commit; ");
	}
}
