/*
 * Writes the results of one rank-checking task into the project database and gathers visibility
 * figures across all tasks run through the same updater. apply() stores the task and
 * performUpdate() picks a path: a RankCheck only writes changed page-rank values, while a RankJob
 * writes competition results, dates, rank rows, best positions and top sites inside two
 * transactions, one opened through prepare and one through execute. addRankData resolves each rank
 * row to a URL id and drops rows matching no domain page, then computeVisibility folds the best
 * position per domain page into the shared visibilityByPage and visibilityByKey maps.
 * saveVisibility later adds stored rank data not touched by this run and writes both maps, so
 * releaseResources must come after it.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.crawl.RankCheck;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ChangeFlags;
import com.evdevel.marker.Tagged;
import com.evdevel.project.ArgumentProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.ui.util.GrowableBitSet;
import com.evdevel.util.IntHashSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class ProjectUpdater extends ArgumentProjectUpdater {
	/**
	 * Reported through getEventSource; always carries change type 8, plus type 10 when import
	 * options were given.
	 */
	private DatabaseChangeInfo eventSource;

	private int projectId;

	/**
	 * When above zero, computeVisibility reads stored overview data for this period instead of the
	 * job's new rankings; saveVisibility passes it to ComputeOverviewRankData.
	 */
	private int overviewPeriod;

	/**
	 * Keyed by engine id and keyword id as strings; a hit makes performUpdate replace earlier
	 * dates and delete earlier rank rows instead of only adding.
	 */
	private HashtableResultSet previousResults;

	/**
	 * Null means a full update; otherwise isPartialUpdate inspects its kind, size and level.
	 */
	private ImportOptions updateOptions;

	private Project project;

	/**
	 * Makes addDayToAllDays run once per updater, at the first RankJob, however many jobs follow.
	 */
	private boolean fullUpdateDone = false;

	// URL ids that match no domain page; their rank data is skipped
	private IntHashSet ignoredUrlIds;

	/**
	 * Handed to UpdateBest on every job, so it accumulates across all jobs of this updater.
	 */
	private HashMap bestPositions = new HashMap();

	/**
	 * One DomainRow per domain page id, filled by computeVisibility for each job and completed by
	 * saveVisibility.
	 */
	private HashMap visibilityByPage = new HashMap();

	/**
	 * One DomainRow per search engine and domain page pair (ProjectPageKey), filled alongside
	 * visibilityByPage.
	 */
	private HashMap visibilityByKey = new HashMap();

	/**
	 * Bits set for the engine, keyword and URL ids of every ranked row handled in this run;
	 * saveVisibility leaves these ids out of the stored data it reloads.
	 */
	private GrowableBitSet visibleIds = new GrowableBitSet();
	
	/**
	 * The five-argument constructor sets Integer.MIN_VALUE to mean not yet loaded;
	 * computeVisibility then reads the project maximum once and keeps it.
	 */
	private int maxPriority;
	
	private Tagged task;
	
	/**
	 * URL ids whose title and description were written in this run; created lazily by
	 * resolveUrlTags.
	 */
	private GrowableBitSet processedUrlIds;

	public ProjectUpdater(int projectId, Project project,
			ImportOptions updateOptions, HashtableResultSet previousResults,
			int overviewPeriod) {
		// Chains to the one-argument constructor, which stores the project and creates
		// ignoredUrlIds.
		this(project);

		this.projectId = projectId;
		this.overviewPeriod = overviewPeriod;

		if (updateOptions == null) {
			this.eventSource = new DatabaseChangeInfo(
					DatabaseChangeInfo.CHANGE_TYPE_8);
		} else {
			this.eventSource = new DatabaseChangeInfo(
					DatabaseChangeInfo.CHANGE_TYPE_10);
			this.eventSource.addFlags(DatabaseChangeInfo.CHANGE_TYPE_8);
		}

		this.updateOptions = updateOptions;
		this.maxPriority = Integer.MIN_VALUE;
		this.previousResults = previousResults;
	}

	public ProjectUpdater(Project project) {
		this.project = project;
		this.ignoredUrlIds = new IntHashSet();
	}

	/**
	 * Null options count as a full update; otherwise a value other than -1 in any of kind, size or
	 * level makes it partial, so -1 in all three is still full.
	 */
	public boolean isPartialUpdate() {
		if (updateOptions == null)
			return false;

		return updateOptions.getKind() != -1 || updateOptions.getSize() != -1
				|| updateOptions.getLevel() != -1;
	}
	
	/**
	 * If the primary target carries rank values, it is written on its own, outside a transaction,
	 * and the target list is ignored; otherwise every listed target is written inside one
	 * begin/commit. A SQLite failure is rethrown without rollback; any other failure is logged and
	 * rolls back the open transaction.
	 */
	private void runUpdateTask(RankCheck rankCheck) throws SQLite.Exception {
		boolean inTransaction = false;
		Object target = rankCheck.getTarget();
		try {
			// True for a DomainValue, DomainPage or FoundURL even when nothing changed, which
			// still ends the method here.
			if (saveRankChange(target)) {
				return;
			}

			ArrayList targets = rankCheck.getTargets();
			prepare("begin; ");
			inTransaction = true;
			if (targets != null) {
				Iterator i = targets.iterator();
				while (i.hasNext()) {
					Object target2 = i.next();
					saveRankChange(target2);
				}
			}
			prepare("commit; ");
		} catch (SQLite.Exception x) {
			// Propagates as is, leaving any open transaction to the caller.
			throw x;
		} catch (Throwable x) {
			AbstractApplication.log(Level.INFO, "Unknown exception during project update ", x);
			if (inTransaction) {
				prepare("ROLLBACK;");
			}
		}
		return;
	}
	
	@Override
	public void apply(Tagged task) {
		this.task = task;
	}

	@Override
	public void performUpdate() throws SQLite.Exception {

		// Nothing to do until apply has supplied a task.
		if (task == null) {
			return;
		}
		if (task instanceof RankCheck) {
			runUpdateTask((RankCheck) task);
			return;
		}

		boolean inTransaction = false;
		boolean inTransaction2 = false;
		try {
			// Any task that is neither a RankCheck nor a RankJob fails this cast and is only
			// logged by the Throwable handler below.
			RankJob job = (RankJob) task;
			int engineId = job.getEngineId();
			int keywordId = job.getQuery().GetID();

			ProjectStorage storage = (ProjectStorage) this.project
					.GetProjectStorage();
			// First transaction, driven through prepare; it is committed before the second one,
			// which uses execute.
			prepare("begin; ");
			inTransaction = true;
			storage.updateCompetitionResult(engineId, keywordId, job.getTimestamp(), this);

			if (PerformanceOptionsPanel.isEnabled()) {
				storage.updateCompetitionResultOnDay(engineId, keywordId, job.getTimestamp(),
						this.projectId, this);
			}

			// For example, when previousResults holds a value under engine "3" and keyword "12",
			// dates are updated and the old rank rows for that pair are deleted before new ones
			// are added.
			boolean doFullUpdate = previousResults != null
					&& previousResults.GetValue(Integer.toString(engineId),
							Integer.toString(keywordId)) != null;

			// reuse the results of an earlier check of this engine and keyword
			if (doFullUpdate) {
				storage.updateDates(engineId, keywordId, this.projectId,
						this.project.GetProjectTopSitesInTimeDepth() != -1, this);
				saveRankRows(engineId, keywordId, this.projectId);
			} else {
				storage.addSEKeywordUpdatedToday(engineId, keywordId, this);
				storage.addDates(engineId, keywordId, this.projectId,
						this.project.GetProjectTopSitesInTimeDepth() != -1, this);
			}

			// The day entry is shared by all keywords, so it is added only for the first job.
			if (!this.fullUpdateDone) {
				storage.addDayToAllDays(this.projectId, this);
				this.fullUpdateDone = true;
			}

			ReversedSEKeywordURLResultSet rUrls = this.project.GetStorage()
					.getReversedSEKeywordURLs(engineId, keywordId, (DatabaseAccess) this);

			// Second transaction for rank rows, visibility ids, best positions and top sites.
			execute("begin; ");
			inTransaction2 = true;
			if (job.getPageRankings() != null) {
				// Only positive URL ids are already known; rows with other ids are resolved later
				// by addRankData.
				ArrayList search = new ArrayList();
				Iterator i = job.getPageRankings().iterator();
				while (i.hasNext()) {
					RankData rd = (RankData) i.next();
					int urlId = rd.GetURLID();
					if (urlId > 0)
						search.add(Integer.valueOf(rd.GetURLID()));
				}
				// Maps each known URL id to the domain page ids it matches.
				IntResultSet match = this.project.GetStorage().getProjectURLIds(search,
						this);
				// addRankData may remove rows from the job's list, so visibility and best
				// positions below see only the rows it kept.
				addRankData(job, job.getPageRankings(), engineId, keywordId,
						rUrls, match);

				computeVisibility(job.getPageRankings(), job, rUrls, match);

				// Stored best positions are read first, then deleted, recomputed by UpdateBest
				// against bestPositions and inserted again.
				BestPosResultSet bestPosResults = this.project.GetBestPosResults(engineId, keywordId, this);
				this.project.GetStorage().deleteBestPositionData(engineId, keywordId, (Collection) null, this);
				ProjectStorage.SEKeywordURL parameter = new ProjectStorage.SEKeywordURL(engineId, keywordId, -1);
				this.project.UpdateBest(this.projectId, job	.getPageRankings(), bestPosResults, this.bestPositions, this, parameter, match);

				if (bestPosResults != null) {
					this.project.InsertBestPosResults(bestPosResults, engineId, keywordId,	this, rUrls, parameter);
				}
			}

			// The ids are fetched before the delete so addTopSitesWithCounter can compare the new
			// rankings with what existed.
			SEKeywordURLResultSet allTopSitesBeforeInsert = this.project
					.GetStorage().getTopSitesCombinedIDs(engineId, keywordId, this);
			this.project.GetStorage().deleteTopSites(engineId, keywordId, this.projectId,
					this, allTopSitesBeforeInsert.GetKeys());

			if (job.getEngineRankings() != null) {
				this.project.GetStorage().addTopSitesWithCounter(
						engineId,
						keywordId,
						job.getEngineRankings(),
						this.projectId,
						this.project.GetProjectTopSitesInTimeDepth(),
						this,
						allTopSitesBeforeInsert,
						null);
			}
			prepare("commit; ");
			execute("commit; ");
		} catch (SQLite.Exception x) {
			throw x;
		} catch (Throwable x) {
			// Non-SQLite failures are logged and both open transactions are rolled back in the
			// order they were opened.
			AbstractApplication.log(Level.INFO, "Unknown exception during project update ", x);
			if (inTransaction) {
				prepare("ROLLBACK;");
			}
			if (inTransaction2) {
				execute("ROLLBACK;");
			}
		}
		return;
	}

	/**
	 * Iterates over a copy because rows are removed from data while walking it. Each row gets a
	 * URL id, rows matching no domain page are dropped, titles and descriptions become ids, and
	 * every ranked row appends one insert statement to buff. If any row was dropped the job
	 * recomputes positions, and all buffered inserts run in a single execute whose failure is
	 * logged, not thrown.
	 */
	private void addRankData(RankJob v, ArrayList data, int engineId,
			int keywordId, ReversedSEKeywordURLResultSet rUrls,
			IntResultSet match) {
		StringBuffer buff = new StringBuffer();

		ArrayList tmpData = new ArrayList(data);
		Iterator i = tmpData.iterator();

		while (i.hasNext()) {
			RankData rankData = (RankData) i.next();
			Integer key = rankData.GetURLID();

			Integer urlId = null;
			// A negative id means the URL is new to this row: it is looked up by text and, if
			// still negative, added together with its matching pages.
			if (key < 0) {
				urlId = this.project.GetURLID(rankData.GetURL(), this);

				if (urlId < 0) {
					urlId = this.project.AddURLMatched(
							rankData.GetURL(),
							rankData.GetMatchingURLs(), this);
				}
			} else {
				// Ids found earlier to match no page are dropped at once, without repeating the
				// page search.
				if (this.ignoredUrlIds.contains(key)) {
					data.remove(rankData);
					continue;
				}
				urlId = key;

				int[] urls4 = match == null ? (int[]) null : match
						.GetValues(urlId);
				// With no stored match, the URL is compared against all project domains and their
				// domain and index aliases.
				if (urls4 == null || urls4.length == 0) {
					Collection pageIds = this.project.GetStorage()
							.getDomains(this).GetValues();
					
					
						ArrayList match2 = AbstractRankTask.findMatchingPages(
								rankData.GetURL(), pageIds, this.project.GetStorage().getDomainAliases(this), this.project.GetStorage().getIndexAliases(this));

						if (match2 == null || match2.size() == 0) {
							// Remembered for the rest of this updater's life so later jobs skip
							// the same URL.
							this.ignoredUrlIds.add(key);
							data.remove(rankData);
							continue;
						}
						this.project.GetStorage().addMatchingURLs(
								urlId, match2, this);
						rankData.SetMatchingURLs(match2);				
					}
			}

			resolveTitleIds(rankData);
			resolveUrlTags(rankData, urlId.intValue(), buff);

			int id2;
			// A negative position marks an unranked row: it keeps its URL id but gets no rank row.
			if (rankData.GetPosition() >= 0) {
				id2 = this.project.GetStorage().addSEKeywordURL(engineId, keywordId,
						urlId, this, rUrls);

				String insertRankData = SqlStatements.insertRankData(id2,
						this.projectId, rankData.GetPosition(), rankData.GetPage());
				buff.append(insertRankData + "\n");

				if (rankData.GetSEURLTitleID() != -1
						|| rankData.GetSEURLDescriptionID() != -1) {
					// The stored triple holds title id, description id and owning project id. If
					// none exists a row is inserted; if it differs, a row owned by this project is
					// updated, while one owned by another project is left and a row for this
					// project is inserted.
					int[] existingTitleAndDescriptionId = this.project.GetStorage()
							.getTitleDescriptionForSEKeyUrlId(id2, this);

					if (existingTitleAndDescriptionId == null) {
						this.project.GetStorage().insertRankDataTitleDescription(
								id2,
								rankData.GetSEURLTitleID(),
								rankData.GetSEURLDescriptionID(),
								this.projectId, this);
					} else if (existingTitleAndDescriptionId[0] != rankData
							.GetSEURLTitleID()
							|| existingTitleAndDescriptionId[1] != rankData
									.GetSEURLDescriptionID()) {
						if (existingTitleAndDescriptionId[2] == this.projectId) {
							this.project.GetStorage()
									.updateRankDataTitleDescription(id2,
											rankData.GetSEURLTitleID(),
											rankData.GetSEURLDescriptionID(),
											this.projectId, this);
						} else {
							this.project
									.GetStorage()
									.insertRankDataTitleDescription(id2,
											rankData.GetSEURLTitleID(),
											rankData.GetSEURLDescriptionID(),
											this.projectId, this);
						}
					}
				}
			}
			// Written back so computeVisibility and UpdateBest see the resolved id.
			rankData.SetURLID(urlId.intValue());
		}

		// Sizes differ only if rows were removed, which shifts the positions of the remaining
		// ones.
		if (tmpData.size() != data.size())
		{
			v.computePositions();
		}
		try {
			execute(buff.toString());
		} catch (SQLite.Exception x) {
			AbstractApplication.log(Level.INFO, "Failed to add rank data ", x);
		}
	}

	/**
	 * For ranked rows only, turns title and description text into ids: an existing id is looked up
	 * first and a new one inserted when the lookup gives -1. Ids already set, or text that is
	 * null, are left as they are.
	 */
	private void resolveTitleIds(RankData rd) {
		if (rd.GetPosition() < 0) {
			return;
		}
		if (rd.GetSEURLTitleID() == -1 && rd.GetSEURLTitle() != null) {
			int id = this.project.GetStorage().getURLTitleId(
					rd.GetSEURLTitle(), this);

			if (id == -1) {
				id = this.project.GetStorage().insertURLTitle(
						rd.GetSEURLTitle(), this);
			}
			rd.SetSEURLTitleID(id);
		}
		if (rd.GetSEURLDescriptionID() == -1 && rd.GetSEURLDescription() != null) {
			int id = this.project.GetStorage().getURLMetaDescription(
					rd.GetSEURLDescription(), this);

			if (id == -1) {
				id = this.project.GetStorage().insertURLMetaDescription(
						rd.GetSEURLDescription(), this);
			}
			rd.SetSEURLDescriptionID(id);
		}
	}

	/**
	 * Same text-to-id resolution for the page's own title tag and meta description, but written at
	 * most once per URL id in a run. Later rows for that URL copy the ids from the project's
	 * cached FoundURL instead of touching the database again.
	 */
	private void resolveUrlTags(RankData rd, int urlId, StringBuffer buff) {
		if (rd.GetURLMetaDescription() == null && rd.GetURLTitleTag() == null) {
			return;
		}
		if (processedUrlIds == null) {
			processedUrlIds = new GrowableBitSet(1000);
		}
		
		// already stored during this update: take the ids from the cached URL
		if (processedUrlIds.contains(urlId)) {
			FoundURL url = project.GetURL(urlId, this);
			rd.SetURLTitleTagID(url.mTitleID);
			rd.SetURLMetaDescriptionID(url.mDescriptionID);
			return;
		}
			
		int descriptionId = rd.GetURLMetaDescriptionID();
		int urlTagId = rd.GetURLTitleTagID();
			
		// When the text is null the id stays -1 and -1 is stored on the row.
		if (descriptionId == -1) {
			if (rd.GetURLMetaDescription() != null) {
				descriptionId = this.project.GetStorage().getURLMetaDescription(rd.GetURLMetaDescription(), this);
				if (descriptionId == -1) {
					descriptionId = this.project.GetStorage().insertURLMetaDescription(rd.GetURLMetaDescription(), this);
				}
			}
			
			rd.SetURLMetaDescriptionID(descriptionId);
		}
		
		if (urlTagId == -1) {
			if (rd.GetURLTitleTag() != null) {
				urlTagId = this.project.GetStorage().getURLTitleId(rd.GetURLTitleTag(), this);
				if (urlTagId == -1) {
					urlTagId = this.project.GetStorage().insertURLTitle(rd.GetURLTitleTag(), this);
				}
			}
			
			rd.SetURLTitleTagID(urlTagId);
		}

		// Keeps the cached URL in step with the new ids and text, and drops the task's cached
		// title for it so it is read again.
		FoundURL url = this.project.GetURL(urlId, this);
		if (url != null) {
			url.SetTitleID(urlTagId);
			url.SetDescriptionID(descriptionId);
			url.SetTitle(rd.GetURLTitle());
			url.SetDescription(rd.GetURLMetaDescription());
			
			if (task instanceof AbstractRankTask) {
				((AbstractRankTask)task).removeCachedTitle(url.GetURL());
			}
		}
		int[] existingTitleAndDescriptionId = this.project.GetStorage().getURLTitleDescriptionForId(urlId, this);

		if (existingTitleAndDescriptionId == null) {
			this.project.GetStorage().insertURLTitleDescription
					(urlId, urlTagId, descriptionId, this.projectId, this);
		} else if (existingTitleAndDescriptionId[0] != urlTagId
				|| existingTitleAndDescriptionId[1] != descriptionId) {
			if (existingTitleAndDescriptionId[2] == this.projectId) {
				this.project.GetStorage().updateURLTitleDescription(urlId,
						urlTagId, descriptionId, this.projectId, (DatabaseAccess) this);
			} else {
				this.project.GetStorage().insertURLTitleDescription(urlId,
						urlTagId, descriptionId, this.projectId, this);
			}

		}
		processedUrlIds.testAndSet(urlId);
	}

	public void markFullUpdateToday() throws SQLite.Exception {

		// Only a full update, one without import options, records this project id under the
		// FullUpdateToday preference.
		if (this.updateOptions == null)
			this.project.GetProjectStorage().savePreference(
					"FullUpdateToday",
					Integer.toString(this.projectId));
	}

	public ChangeFlags getEventSource() {
		return eventSource;
	}

	@Override
	public String getUpdaterName() {
		return "ProjectUpdater";
	}

	/**
	 * Finds the best ranking per domain page for one job and adds it to the visibility rows. With
	 * overviewPeriod above zero the rows come from stored overview data, keeping only day entries
	 * with a position; a null result ends the method, and an error falls back to the job's own
	 * rankings.
	 */
	private void computeVisibility(ArrayList newrankings, RankJob j,
			ReversedSEKeywordURLResultSet rUrls, IntResultSet match) {
		if (newrankings == null) {
			return;
		}

		ArrayList previousRankings = null;
		try {
			if (overviewPeriod > 0) {
				int keywordId = j.getQuery().GetID();
				int seId = j.getEngineId();
				HashMap rankingsByDomain = project.GetOverviewReportRankData(
						this, keywordId, seId, this.project.GetDomainPagesIDs(this),
						this.projectId, this.overviewPeriod, true, newrankings);

				if (rankingsByDomain == null) {
					return;
				}
				previousRankings = new ArrayList();
				Iterator i = rankingsByDomain.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry e = (Map.Entry) i.next();
					ProjectStorage.SEKeywordUrlDay se = (ProjectStorage.SEKeywordUrlDay) e
							.getKey();
					if (se.isDay) {
						OverviewRankData rd = (OverviewRankData) e.getValue();
						if (rd.GetPosition() >= 0) {
							previousRankings.add(e.getValue());
						}
					}
				}
			} else
				previousRankings = newrankings;
		} catch (Throwable x) {
			AbstractApplication.log(
					Level.INFO,
					"Error computing previous rank data values for visibility",
					x);
			previousRankings = newrankings;
		}
		// best ranking per domain page; a negative position means not ranked
		HashMap rankingsByDomain = new HashMap();
		Iterator i = previousRankings.iterator();
		int position;
		while (i.hasNext()) {
			RankData rd = (RankData) i.next();
			position = rd.GetPosition();
			int urlId = rd.GetURLID();
			// Ranked rows record their engine, keyword and URL id so saveVisibility does not count
			// them again.
			if (rd.GetPosition() >= 0) {
				int id = this.project.GetStorage().addSEKeywordURL(
						j.getEngineId(), j.getQuery().GetID(),
						urlId, this, rUrls);
				this.visibleIds.testAndSet(id);
			}
			// The pages come from the row's own matching list, or else from the match lookup by
			// URL id.
			if (rd.GetMatchingURLs() != null) {
				Iterator i2 = rd.GetMatchingURLs().iterator();
				while (i2.hasNext()) {
					DomainPage domainPage = (DomainPage) i2.next();
					Integer id = domainPage.GetId();
					RankData current = (RankData) rankingsByDomain
							.get(id);
					// Replacement rule: an empty or unranked slot takes any row, and a ranked slot
					// takes only a smaller non-negative position. For example, page 7 offered rows
					// at 5, then 2, then -1 keeps the row at 2.
					if (current == null
							|| current.GetPosition() < 0
							|| (position < current.GetPosition() && position >= 0)) {
						rankingsByDomain.put(id, rd);
					}
				}
			} else if (match != null) {
				int[] domainPageIds = match.GetValues(urlId);
				if (domainPageIds != null) {
					int[] domainPageIds_ = domainPageIds;
					for (int k = 0; k < domainPageIds_.length; k++) {
						Integer id = new Integer(domainPageIds_[k]);
						RankData current = (RankData) rankingsByDomain
								.get(id);
						if (current == null
								|| current.GetPosition() < 0
								|| (position < current.GetPosition() && position >= 0)) {
							rankingsByDomain.put(id, rd);
						}
					}
				}
			}
		}
		if (maxPriority == Integer.MIN_VALUE) {
			maxPriority = this.project.GetMaximumPriority(this);
		}
		// Visibility rows are bounded by the project search depth and by the priority loaded once
		// above.
		int depth = this.project.GetProjectSearchDepth(true);
		Iterator i_ = rankingsByDomain.entrySet().iterator();
		while (i_.hasNext()) {
			Map.Entry e = (Map.Entry) i_.next();
			Integer id = (Integer) e.getKey();
			RankData value = (RankData) e.getValue();

			DomainRow domainRow = (DomainRow) this.visibilityByPage.get(id);

			if (domainRow == null) {
				domainRow = new DomainRow();
				domainRow.setMaxPriority(maxPriority);
				domainRow.setMaxPosition(depth);

				// Rank mode is the number of engines returned by GetValues("1") and rank position
				// the number of active queries; the per-engine row below sets only the latter.
				Collection searchEngines = this.project.GetSearchEngines(this)
						.GetValues("1");
				if (searchEngines != null) {
					domainRow.setRankMode(searchEngines.size());
				}

				Collection allQueriesCollection = this.project.GetStorage().getQueries(
						this).GetActiveQueries();
				if (allQueriesCollection != null) {
					domainRow.setRankPosition(allQueriesCollection.size());
				}
				this.visibilityByPage.put(id, domainRow);
			}
			// The query is attached before recording so the row can be told apart from other
			// keywords' rows.
			value.AttachQuery(j.getQuery());
			domainRow.recordOverview(value);

			int seId = j.getEngineId();
			int pageId = id.intValue();

			Project.ProjectPageKey pageKey = new Project.ProjectPageKey(seId,
					pageId);
			DomainRow pageRow = (DomainRow) this.visibilityByKey.get(pageKey);
			if (pageRow == null) {
				pageRow = new DomainRow();
				pageRow.setMaxPriority(maxPriority);
				pageRow.setMaxPosition(depth);

				Collection allQueriesCollection = this.project.GetStorage().getQueries(
						this).GetActiveQueries();
				if (allQueriesCollection != null) {
					pageRow.setRankPosition(allQueriesCollection.size());
				}
				this.visibilityByKey.put(pageKey, pageRow);
			}
			pageRow.recordOverview(value);
		}
	}

	/**
	 * Skipped for partial updates. Otherwise an anonymous updater is run through updateDatabase;
	 * for every domain page it reloads stored rank data for active engines and queries, leaves out
	 * ids in visibleIds, and folds the day entries into the same two maps. One transaction then
	 * removes visibility with mode 2 and inserts both maps.
	 */
	public void saveVisibility() {
		if (isPartialUpdate())
			return;

		com.evdevel.project.ProjectUpdater up = new com.evdevel.project.ProjectUpdater() {

			@Override
			public String getUpdaterName() {
				return "SaveVisibilityAdapter";
			}

			@Override
			public void performUpdate() throws SQLite.Exception {
				Collection searchEngines = project.GetStorage()
						.getSearchEngines(this).GetValues("1");
				ArrayList domainPageIds = project.GetDomainPagesIDs(this);
				ArrayList activeQueryIds = project.GetActiveQueriesIDs(this);
				IntHashSet engineIds = new IntHashSet();

				for (Iterator i = searchEngines.iterator(); i.hasNext();) {
					String val = (String) i.next();
					// Engine ids arrive as strings and are parsed; a non-numeric value would throw
					// out of performUpdate.
					engineIds.add(Integer.parseInt(val));
				}
				IntHashSet queryIds = new IntHashSet();
				for (int i = 0; i < activeQueryIds.size(); i++) {
					queryIds.add(((Integer) activeQueryIds.get(i))
							.intValue());
				}
				for (int j = 0; j < domainPageIds.size(); j++) {
					Integer domainPageId = (Integer) domainPageIds.get(j);
					// Overview data is computed one page at a time, so a failure loses only that
					// page, which is logged.
					ArrayList onePage = new ArrayList();
					onePage.add(domainPageId);

					SimpleSEKeywordURLResultSet results = project.GetStorage()
							.getSimpleSEKeywordURLsByIds(engineIds, queryIds, domainPageId.intValue(), this);

					// skip entries already counted by the current update
					HashSet allowedRankData = new HashSet();
					if (results != null) {
						for (Iterator i = results.GetKeys().iterator(); i
								.hasNext();) {
							Integer id = (Integer) i.next();
							if (!visibleIds.contains(id.intValue())) {
								allowedRankData.add(id);
							}
						}
					}

					try {
						int maximumPriority = project.GetMaximumPriority(this);
						int searchDepth = project.GetProjectSearchDepth(true);

						HashMap overviewData = project.ComputeOverviewRankData(
								this, onePage, allowedRankData, projectId,
								overviewPeriod, true, results);

						if (overviewData != null) {
							// Previous positions are added to the overview data before it is
							// recorded.
							HashMap resultsWithPreviousPositions = project
									.ComputeOverviewPreviousPosition(overviewData,
											projectId);

							Iterator iterator = resultsWithPreviousPositions
									.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry e = (Map.Entry) iterator.next();
								ProjectStorage.SEKeywordUrlDay se = (ProjectStorage.SEKeywordUrlDay) e
										.getKey();
								// Only day entries are counted, as in computeVisibility.
								if (!se.isDay) {
									continue;
								}
								OverviewRankData rd = (OverviewRankData) e
										.getValue();
								Integer urlId = se.urlId;

								DomainRow domainRow = (DomainRow) visibilityByPage
										.get(urlId);

								if (domainRow == null) {
									domainRow = new DomainRow();
									domainRow.setMaxPriority(maximumPriority);
									domainRow.setMaxPosition(searchDepth);

									if (searchEngines != null) {
										domainRow.setRankMode(searchEngines
												.size());
									}

									if (activeQueryIds != null) {
										domainRow.setRankPosition(activeQueryIds
												.size());
									}
									visibilityByPage.put(urlId, domainRow);
								}
								domainRow.recordOverview(rd);
								Project.ProjectPageKey pageKey = new Project.ProjectPageKey(
										rd.GetSEId(), urlId.intValue());
								DomainRow pageRow = (DomainRow) visibilityByKey
										.get(pageKey);
								if (pageRow == null) {
									pageRow = new DomainRow();
									pageRow.setMaxPriority(maximumPriority);
									pageRow.setMaxPosition(searchDepth);
									if (activeQueryIds != null) {
										pageRow.setRankPosition(activeQueryIds
												.size());
									}
									visibilityByKey.put(pageKey, pageRow);
								}
								pageRow.recordOverview(rd);
							}
						}
					} catch (Exception x) {
						AbstractApplication.log(Level.INFO,
								"Error computing visibility for project "
										+ project.getProjectName() + " and page "
										+ domainPageId, x);
					}
				}
				// A SQLite failure here is logged and not rethrown, and no rollback is issued.
				try {
					execute("begin; ");
					project.RemoveVisibility(projectId, this, 2);
					project.InsertVisibility(visibilityByPage, projectId, this,
							visibilityByKey);
					execute("commit; ");
				} catch (SQLite.Exception x) {
					AbstractApplication.log(Level.INFO,
							"Visibility data could not be saved for project "
									+ project.getProjectName(), x);
				}
			}
		};
		this.project.updateDatabase(up);
	}

	/**
	 * Issues an update statement only when the object's page rank changed. Returns true for a
	 * DomainValue, DomainPage or FoundURL, changed or not, and false for any other object,
	 * including null.
	 */
	private boolean saveRankChange(Object o) throws SQLite.Exception {
		if (o instanceof DomainValue) {
			DomainValue v = (DomainValue) o;
			if (v.GetPageRankChanged()) {
				prepare(SqlStatements.updateDomain(v));
			}
		} else if (o instanceof DomainPage) {
			DomainPage p = (DomainPage) o;
			if (p.GetPageRankChanged()) {
				prepare(SqlStatements.updatePage(p));
			}
		} else if (o instanceof FoundURL) {
			FoundURL u = (FoundURL) o;
			if (u.GetPageRankChanged()) {
				prepare(SqlStatements.updateUrlRanks(u));
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Deletes this project's stored rank rows for every combined id of the keyword and engine;
	 * note the keyword id comes first in the lookup.
	 */
	public void saveRankRows(int engineId, int keywordId, int projectId) throws SQLite.Exception {
		execute(SqlStatements.deleteRankDataForKeys(this.project.GetStorage().getCombinedIDsResult(
				keywordId, engineId, (AbstractList) null, (DatabaseAccess) this).GetRows(),
				projectId));
	}

	/**
	 * Drops all per-run state and clears the static task caches; afterwards the updater cannot run
	 * another job or saveVisibility, since these fields are used without null checks.
	 */
	public void releaseResources() {
		this.task = null;
		this.bestPositions = null;
		this.ignoredUrlIds = null;
		this.eventSource = null;
		this.previousResults = null;
		this.ignoredUrlIds = null;
		this.bestPositions = null;
		this.visibilityByPage = null;
		this.visibilityByKey = null;
		this.visibleIds = null;		
		this.task = null;
		this.processedUrlIds = null;
		AbstractRankTask.clearCaches();
	}
}
