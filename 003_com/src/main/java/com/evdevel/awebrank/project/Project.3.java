package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.BestPositionData;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.ProjectQueries;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportTrigger;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;
import javax.swing.JOptionPane;

/**
 * Keeps two open stores, caseStore and storage. RenameProject closes both and, when the rename
 * fails, reopens both under the unchanged name.
 */
public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener {
    private MonthStorage caseStore;
    private ProjectStorage storage;

    /**
     * Reads the matched URL IDs for a set of keyword IDs through the project storage. getResult()
     * is null until execute() has run.
     */
    private class CollectionUrlReader extends ProjectDataAccess {
        public CollectionUrlReader(IntHashSet keyIds) {
            this.keyIds = keyIds;
        }

        private IntHashSet keyIds;
        private IntHashSet result;

        public IntHashSet getResult() {
            return result;
        }

        @Override
        public void execute() throws SQLite.Exception {
            result = Project.this.GetStorage().getMatchedURLIdsForSet(keyIds, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReaderForCollection";
        }
    }

    /**
     * Reads the URL IDs matched to a single URL ID. getResult() is null until execute() has run.
     */
    private class ProjectURLReader extends ProjectDataAccess {
        public ProjectURLReader(int urlId) {
            this.urlId = urlId;
        }

        private int urlId;
        private IntHashSet urlIds;

        public IntHashSet getResult() {
            return urlIds;
        }

        @Override
        public void execute() throws SQLite.Exception {
            urlIds = Project.this.GetStorage().getMatchedURLIdSet(urlId, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReader";
        }
    }

    /**
     * Map key made of a search engine ID and a URL ID. Both fields default to -1 and stay public
     * and mutable, so a key must not be changed while it sits in a hashed collection.
     */
    public static class ProjectPageKey {
        public int seId = -1;
        public int urlId = -1;

        public ProjectPageKey(int inSeId, int inUrlId) {
            seId = inSeId;
            urlId = inUrlId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ProjectPageKey))
                return false;
            ProjectPageKey key = (ProjectPageKey) o;
            return seId == key.seId && urlId == key.urlId;
        }

        @Override
        public int hashCode() {
            // Hashes the text form, which is built only from the two fields that equals compares,
            // so equal keys always hash alike. For example, (3, 17) hashes "[SE 3] : [URL 17]".
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
    }

    /**
     * Returns true only when the storage rename succeeds. A case-insensitive match with the
     * current name is refused with a warning. A match with another project needs the user's
     * confirmation.
     */
    public boolean RenameProject(String name, boolean asTemplate) {
        boolean allProjectsSuccess;
        if (projectName.equalsIgnoreCase(name)) {
            JOptionPane.showMessageDialog(GetUIFrame(), LocalizedStrings.getString(Application.getResources(), "identical.names"), LocalizedStrings.getString(Application.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        ArrayList<String> allProjects = Application.GetApplicationStorage().getAvailableProjectNamesFiltered(true);
        Iterator<String> iter = allProjects.iterator();
        while (iter.hasNext()) {
            String projName = iter.next();
            if (name.equalsIgnoreCase(projName)) {
                if (JOptionPane.showConfirmDialog(GetUIFrame(), LocalizedStrings.getString(Application.getResources(), "project.dialog.warning.text", name), LocalizedStrings.getString(Application.getResources(), "warning"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                    return false;
            }
        }
        // The prompt may hand back a different name. In that case the method starts again with it,
        // so every check above runs again on the new name.
        String newName = promptValidProjectName(name);
        if (name != null && newName != null) {
            if (!newName.equalsIgnoreCase(name))
                return RenameProject(newName, asTemplate);
            ArrayList<AbstractReportTemplate> reportTemplates = null;
            ArrayList<AbstractReportTemplate> exportTemplates = null;
            ArrayList<ReportTrigger> triggers = null;
            // Templates and triggers are read here, while the stores are still open, because both
            // stores are closed a few lines below.
            if (asTemplate) {
                reportTemplates = GetReportTemplates();
                exportTemplates = GetExportTemplates(Application.GetApplicationStorage(), this);
                triggers = GetTriggers();
            } else {
                updateProjectSchedulers(GetID(), name, Application.GetApplicationStorage());
            }
            // Preferences are saved and both stores closed before the storage rename runs.
            SavePrefs();
            caseStore.close();
            storage.close();
            // The project info is taken under the old ID before renaming, so its ID can be carried
            // over to the record for the new name.
            ProjectInformation prjInfo = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectInfo(projectId);
            RenameProjectStatus status = Application.GetApplicationStorage().renameProject(getProjectName(), newName, asTemplate);
            if (status != null && status.IsSuccess()) {
                if (!asTemplate) {
                    ProjectInformation projInfo = new ProjectInformation(newName, prjInfo);
                    projInfo.SetProjectId(prjInfo.GetProjectId());
                    AbstractApplication.GetApplicationStorage().updateProject(projInfo);
                }
                // The refreshed project list is what saveReports uses to look up the ID of the new
                // name.
                ProjectResultSet projects = Application.GetStorage().refreshProjects(null, true);
                SetProjectName(name, true);
                if (asTemplate)
                    saveReports(name, projects, reportTemplates, exportTemplates, triggers);
            } else if (status != null) {
                String connectedHosts = status.GetConnectedClientsInfo();
                if (connectedHosts != null) {
                    JOptionPane.showMessageDialog(
                            GetUIFrame(),
                            LocalizedStrings.getString(Application.getResources(), "rename.failed.prj.in.use", getProjectName(), connectedHosts),
                            LocalizedStrings.getString(Application.getResources(), "error"),
                            JOptionPane.ERROR_MESSAGE);
                } else
                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), status.GetErrorMessage(), LocalizedStrings.getString(AbstractApplication.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
                try {
                    caseStore.switchDatabase(projectName);
                } catch (ConfigurationException ex) {
                    AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(Application.getResources(), "error.db.cannot.reload"), ex);
                }
                try {
                    storage = ProjectStorage.getInstance(projectName, false, this);
                } catch (ConfigurationException ex) {
                    AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(Application.getResources(), "error.proj.db.cannot.reload"), ex);
                }
                return false;
            }
            allProjectsSuccess = true;
        } else
            return false;
        return allProjectsSuccess;
    }

    /**
     * Copies templates and triggers to the project named newName. Only entries whose templetized
     * flag is false are copied. Each ID is reset to -1 before saving. Every report and export
     * entry must be a ReportTemplate, or the cast throws.
     */
    private void saveReports(String newName, ProjectResultSet projectsList, ArrayList<AbstractReportTemplate> reportTemplates, ArrayList<AbstractReportTemplate> exportTemplates, ArrayList<ReportTrigger> triggers) {
        int projectID = projectsList.GetIdForProjectName(newName);
        ArrayList<ReportTemplate> saveTemplates = new ArrayList<ReportTemplate>();
        if (reportTemplates != null)
            for (AbstractReportTemplate obj : reportTemplates)
                if (!obj.isTempletizedFlag()) {
                    obj.setId(-1);
                    obj.setTempletizedFlag(false);
                    saveTemplates.add((ReportTemplate) obj);
                }
        if (exportTemplates != null)
            for (AbstractReportTemplate obj : exportTemplates)
                if (!obj.isTempletizedFlag()) {
                    obj.setId(-1);
                    obj.setTempletizedFlag(false);
                    saveTemplates.add((ReportTemplate) obj);
                }
        if (triggers != null)
            for (ReportTrigger trigger : triggers)
                if (!trigger.isTempletizedFlag()) {
                    trigger.setId(-1);
                    trigger.setTempletizedFlag(false);
                    saveTemplates.add(trigger);
                }
        Application.GetStorage().saveReportTemplates(projectID, saveTemplates);
    }

    /**
     * Runs the four range deletes inside one begin/commit block, so they are applied together.
     */
    private void deleteCurrentMonth(int fromDay, int toDay) {
        updateDatabase(new ProjectStorage.UpdateAdapter() {
            @Override
            public String getUpdaterName() {
                return "DeleteCurrentProjectMonthAdapter";
            }

            @Override
            public void performUpdate() throws SQLite.Exception {
                execute("begin; ");
                execute(ProjectQueries.deleteRankDataBetween(fromDay, toDay));
                execute(ProjectQueries.deleteTopSitesInTimeBetween(fromDay, toDay));
                execute(ProjectQueries.deleteVisibilityInTimeBetween(fromDay, toDay));
                execute(ProjectQueries.deleteVisibilityInTimeForSeBetween(fromDay, toDay));
                execute("commit; ");
            }
        });
    }

    /**
     * Clears all rank, top-site and visibility data in one begin/commit block. Only after the
     * update is queued does caseStore get released, and only when releaseStore is set.
     */
    private void resetCurrentMonth(boolean releaseStore) {
        updateDatabase(new ProjectUpdater() {
            @Override
            public String getUpdaterName() {
                return "ResetCurrentProjectMonthAdapter";
            }

            @Override
            public void performUpdate() throws SQLite.Exception {
                execute("begin; ");
                execute(ProjectQueries.deleteAllRankData());
                execute(ProjectQueries.deleteAllTopSitesInTime());
                execute(ProjectQueries.deleteAllVisibilityInTime());
                execute(ProjectQueries.deleteAllVisibilityInTimeForSe());
                execute("commit; ");
            }
        });
        if (releaseStore)
            caseStore.release();
    }

    /**
     * Returns -1 when there is no result set or no entry for the day. The lookup key uses -1 as
     * its third field.
     */
    private int getBestPosition(BestPosResultSet bestPositions, int seId, int urlId, int day) {
        if (bestPositions == null)
            return -1;
        BestPositionData bestPositionData = (BestPositionData) bestPositions.GetValue(new ProjectStorage.SEKeywordURL(seId, urlId, -1), day);
        return bestPositionData == null ? -1 : bestPositionData.GetBestPosition();
    }

    /**
     * Fills previous and best positions into data and adds data to result. Nothing is added when
     * data or result is null.
     */
    private void fillRankData(DatabaseAccess db, HashSet result, RankData data, BestPosResultSet bestPositions, final int showOnlyDataForPeriod, final HashtableResultSet previousPeriodPageSet, final ProjectStorage.SEKeywordUrlDay previousPeriodKey, final ProjectStorage.SEKeywordURL currentKey, final IntHashSetResultSet urlPages, boolean findURLPages, final IntHashSetResultSet domainPageURLs, DomainPageResultSet domainPages, DomainsResultSet domains, DoubleHashtableResultSet urls, boolean isDebug, SimpleSEKeywordURLResultSet seUrlKeywordIds) throws SQLite.Exception {
        if (data == null || result == null)
            return;
        String prevURL;
        if (findURLPages) {
            if (data.GetPosition() >= 0) {
                Color col = GetURLColor(data.GetURL(), urlPages, db);
                if (col == null)
                    return;
                data.SetURLColor(col);
                data.SetDisplayString(GetURLDisplayString(data.GetURL(), urlPages, db, domains, domainPages));
            }
        }
        // From here on, every path, including each early return, adds data to result in the
        // finally block.
        try {
            updateBestPositions(data, bestPositions, currentKey, urlPages, domainPageURLs, urls, db, -1, null);
            // A negative period stops after the best positions, with no previous-period
            // comparison.
            if (showOnlyDataForPeriod < 0)
                return;
            // A previous position of -2 leaves the previous-period lookup out.
            if (data.GetPrevPosition() == -2)
                return;
            SimpleRankData prev = null;
            ProjectStorage.SEKeywordUrlDay adjPeriodKey = null;
            boolean ranked = data.GetPosition() >= 0;
            Object prevPeriod = previousPeriodPageSet.GetValue(previousPeriodKey, data.GetURLID());
            // A URL ending in "/" with no entry falls back to its slash-less form. When the period
            // key names a URL, a copy of the key is rewritten to that URL ID, and the shared key
            // is left untouched.
            if (prevPeriod == null && data.GetURL().endsWith("/")) {
                int testUrlId = GetURLID(TextEscaper.withoutTrailingSlash(data.GetURL()), db);
                if (testUrlId != -1) {
                    if (previousPeriodKey.urlId == -1)
                        prevPeriod = previousPeriodPageSet.GetValue(previousPeriodKey, testUrlId);
                    else {
                        ProjectStorage.SEKeywordUrlDay tmpKey = new ProjectStorage.SEKeywordUrlDay(previousPeriodKey);
                        tmpKey.setUrlId(testUrlId);
                        prevPeriod = previousPeriodPageSet.GetValue(tmpKey, testUrlId);
                    }
                }
            }
            // Nothing recorded for this URL: gather the previous data of the other URLs on the same pages
            if (prevPeriod == null) {
                // Returns without a previous position when the URL has no matched pages.
                ArrayList prevPeriods = null;
                IntHashSet pageIds = urlPages.GetValues(data.GetURLID());
                if (pageIds == null || pageIds.size() == 0)
                    return;
                prevURL = null;
                int pageIdIds[] = pageIds.getKeys();
                int i = 0;
                do {
                    if (i >= pageIdIds.length)
                        break;
                    int pageId = pageIdIds[i];
                    DomainPage page = domainPages.GetPageForId(pageId);
                    if (page != null) {
                        IntHashSet pageURLIds = domainPageURLs.GetValues(page.GetId());
                        if (pageURLIds != null) {
                            int idsIds[] = pageURLIds.getKeys();
                            for (int j = 0; j < idsIds.length; j++) {
                                int testURLId = idsIds[j];
                                // One adjPeriodKey is reused across candidates. It only aliases
                                // previousPeriodKey when that key has no URL, and in that case it
                                // is never modified.
                                if (previousPeriodKey.urlId != -1) {
                                    if (adjPeriodKey == null)
                                        adjPeriodKey = new ProjectStorage.SEKeywordUrlDay(previousPeriodKey.isDay, previousPeriodKey.seId, previousPeriodKey.keywordId, testURLId);
                                    else {
                                        adjPeriodKey.isDay = previousPeriodKey.isDay;
                                        adjPeriodKey.seId = previousPeriodKey.seId;
                                        adjPeriodKey.keywordId = previousPeriodKey.keywordId;
                                        adjPeriodKey.urlId = testURLId;
                                    }
                                } else
                                    adjPeriodKey = previousPeriodKey;
                                Object candPeriod = previousPeriodPageSet.GetValue(adjPeriodKey, testURLId);
                                if (candPeriod != null) {
                                    // For ranked data outside debug, a candidate counts only if
                                    // its path without domain matches this URL's path, ignoring
                                    // case. An empty path on one side matches only when the other
                                    // side's path is in the project URL set.
                                    if (ranked && !isDebug) {
                                        FoundURL foundUrl = GetURL(urls, testURLId);
                                        if (foundUrl == null)
                                            continue;
                                        if (prevURL == null)
                                            prevURL = TextEscaper.withoutDomain(data.GetURL());
                                        String foundURLWoDom = foundUrl.GetURLWithoutDomain();
                                        if (prevURL.length() == 0) {
                                            if (foundURLWoDom.length() > 0 && !GetStorage().getProjectUrlSet().contains(foundURLWoDom))
                                                continue;
                                        } else if (foundURLWoDom.length() <= 0) {
                                            if (!GetStorage().getProjectUrlSet().contains(prevURL))
                                                continue;
                                        } else if (foundURLWoDom.compareToIgnoreCase(prevURL) != 0)
                                            continue;
                                    }
                                    if (prevPeriods == null)
                                        prevPeriods = new ArrayList();
                                    // Stored values are either one SimpleRankData or an ArrayList
                                    // of them, and both forms are merged into one list.
                                    if (candPeriod instanceof SimpleRankData)
                                        prevPeriods.add(candPeriod);
                                    else
                                        prevPeriods.addAll((ArrayList) candPeriod);
                                }
                            }

                        }
                    }
                    i++;
                } while (true);
                if (prevPeriods == null)
                    return;
                prevPeriod = prevPeriods;
            }
            // Picks the first candidate. A ranked (>= 0) candidate replaces an unranked one, and a
            // lower ranked position replaces a higher one. For example, positions -1, 7, 3 give 3.
            if (prevPeriod instanceof SimpleRankData)
                prev = (SimpleRankData) prevPeriod;
            else {
                Iterator candidates = ((ArrayList) prevPeriod).iterator();
                do {
                    if (!candidates.hasNext())
                        break;
                    SimpleRankData candidate = (SimpleRankData) candidates.next();
                    if (prev == null)
                        prev = candidate;
                    else if (prev.GetPosition() < 0) {
                        if (candidate != null && candidate.GetPosition() >= 0)
                            prev = candidate;
                    } else if (candidate != null && candidate.GetPosition() >= 0 && prev.GetPosition() > candidate.GetPosition())
                        prev = candidate;
                } while (true);
            }
            if (prev == null)
                return;
            data.SetPrevPosition(prev.GetPosition());
            // When the URL is unranked now but ranked before, data switches to the URL that
            // ranked, so the display shows where the rank came from.
            if (findURLPages && data.GetPosition() < 0 && prev.GetPosition() >= 0) {
                ProjectStorage.SEKeywordURL prevKey = (ProjectStorage.SEKeywordURL) seUrlKeywordIds.GetValue(prev.GetSEKeyURLId());
                if (prevKey != null && data.GetURLID() != prevKey.mURLID) {
                    FoundURL foundUrl = GetURL(urls, prevKey.mURLID);
                    prevURL = foundUrl != null ? foundUrl.GetURL() : null;
                    if (prevURL != null) {
                        data.SetURLID(prevKey.mURLID);
                        data.SetURL(prevURL);
                        data.SetDisplayString(GetURLDisplayString(prevURL, urlPages, db, domains, domainPages));
                    }
                }
            }
            // For unranked or debug data, best positions are merged again using the previous URL.
            // With a URL ID given, the best position can only improve.
            if ((!ranked || isDebug) && seUrlKeywordIds != null) {
                ProjectStorage.SEKeywordURL prevKey = (ProjectStorage.SEKeywordURL) seUrlKeywordIds.GetValue(prev.GetSEKeyURLId());
                if (prevKey != null) {
                    prevURL = GetURLText(urls, prevKey.mURLID);
                    if (prevKey.mURLID != -1 && prevURL != null)
                        updateBestPositions(data, bestPositions, currentKey, urlPages, domainPageURLs, urls, db, prevKey.mURLID, prevURL);
                }
            }
        } finally {
            result.add(data);
            if (data.GetPosition() >= 0 || data.GetURLID() != -1)
                data.SetMatchedPages(urlPages);
        }
    }

    /**
     * With urlID -1, the URL of data is used and its best position and date are overwritten. With
     * any other ID, urlText must be that URL's text, and the result is merged only when it beats
     * the current best.
     */
    private void updateBestPositions(RankData data, BestPosResultSet bestPositions, com.evdevel.awebrank.project.ProjectStorage.SEKeywordURL currentKey, IntHashSetResultSet urlPages, IntHashSetResultSet domainPageURLs, DoubleHashtableResultSet urls, DatabaseAccess db, int urlID, String urlText) {
        if (bestPositions == null || currentKey == null)
            return;
        int urlIdToLook = urlID == -1 ? data.GetURLID() : urlID;
        String urlToLook = urlText == null ? data.GetURL() : urlText;
        String sDomain = urlText == null ? data.GetDomain() : TextEscaper.domainOf(urlText);
        BestPositionData bestPositionData = (BestPositionData) bestPositions.GetValue(currentKey, urlIdToLook);
        if (bestPositionData == null)
            return;
        // Other URLs of the same pages may be this URL under a domain alias
        if (urlPages != null && domainPageURLs != null) {
            IntHashSet pageIdSet = urlPages.GetValues(urlIdToLook);
            if (pageIdSet != null) {
                String theOtherDomain = null;
                int pageIDs[] = pageIdSet.getKeys();
                for (int j = 0; j < pageIDs.length; j++) {
                    int pageId = pageIDs[j];
                    DomainPage page = GetStorage().getDomainPages(db).GetPageForId(pageId);
                    if (page != null) {
                        String pageDomain = page.GetDomain().GetDomain();
                        // Decides which alias rule applies: whether this URL is on the page's own
                        // domain or on one of the page's other domains.
                        boolean isMyDomain = sDomain.equals(pageDomain);
                        IntHashSet urlIds = domainPageURLs.GetValues(pageId);
                        if (urlIds != null) {
                            int ids[] = urlIds.getKeys();
                            for (int l = 0; l < ids.length; l++) {
                                int urlID2 = ids[l];
                                if (urlID2 == urlIdToLook)
                                    continue;
                                FoundURL url = (FoundURL) urls.GetValueReversed(urlID2);
                                if (url == null)
                                    continue;
                                String otherDomain = url.GetURLDomain();
                                // theOtherDomain is only ever sDomain, so candidates on this URL's
                                // own domain are skipped.
                                if (theOtherDomain == null)
                                    theOtherDomain = sDomain;
                                if (theOtherDomain.equals(otherDomain))
                                    continue;
                                ArrayList aliases = page.GetDomain().GetAliases();
                                if (aliases == null || aliases.size() == 0)
                                    continue;
                                String oURLText = url.GetURL();
                                // Aliases are applied as regular expressions. A "*" becomes ".*"
                                // and both URLs are normalized first. A pattern that does not
                                // compile is skipped through the empty catch.
                                if (isMyDomain) {
                                    for (Iterator aliasIter = aliases.iterator(); aliasIter.hasNext();) {
                                        String alias = (String) aliasIter.next();
                                        try {
                                            boolean containsWildCard = alias.indexOf('*') != -1;
                                            boolean theSame = false;
                                            if (!containsWildCard)
                                                theSame = oURLText.replaceAll(alias, pageDomain).equals(urlToLook);
                                            else
                                                theSame = TextEscaper.normalizeUrl(oURLText).replaceAll(alias.replace("*", ".*"), pageDomain).equals(TextEscaper.normalizeUrl(urlToLook));
                                            if (theSame) {
                                                BestPositionData bestPositionData1 = (BestPositionData) bestPositions.GetValue(currentKey, urlID2);
                                                if (bestPositionData1 == null)
                                                    continue;
                                                // The same rule is used in all three merges. A
                                                // ranked position replaces an unranked one, and a
                                                // smaller ranked position replaces a larger one. For
                                                // example, 12 against 5 keeps 5, and -1 against 9
                                                // keeps 9.
                                                if (bestPositionData.GetBestPosition() < 0) {
                                                    if (bestPositionData1.GetBestPosition() >= 0)
                                                        bestPositionData = bestPositionData1;
                                                } else if (bestPositionData1.GetBestPosition() >= 0 && bestPositionData.GetBestPosition() > bestPositionData1.GetBestPosition())
                                                    bestPositionData = bestPositionData1;
                                            }
                                        } catch (PatternSyntaxException ex) {
                                        }
                                    }

                                } else {
                                    for (Iterator aliasIter = aliases.iterator(); aliasIter.hasNext();) {
                                        String alias = (String) aliasIter.next();
                                        if (alias.equals(otherDomain))
                                            continue;
                                        boolean containsWildCard = alias.indexOf('*') != -1;
                                        boolean theSame = false;
                                        if (!containsWildCard) {
                                            theSame = oURLText.replaceAll(otherDomain, alias).equals(urlToLook);
                                        } else {
                                            // A wildcard alias needs equal hosts and equal paths.
                                            // After that, either domain only has to match the
                                            // alias pattern.
                                            if (!TextEscaper.hostOf(urlToLook).equals(TextEscaper.hostOf(oURLText)))
                                                continue;
                                            if (!TextEscaper.withoutDomain(urlToLook).equals(TextEscaper.withoutDomain(oURLText)))
                                                continue;
                                            String regex = alias.replace("*", ".*");
                                            theSame = theOtherDomain.matches(regex) || otherDomain.matches(regex);
                                        }
                                        if (theSame) {
                                            BestPositionData bestPositionData1 = (BestPositionData) bestPositions.GetValue(currentKey, urlID2);
                                            if (bestPositionData1 == null)
                                                continue;
                                            if (bestPositionData.GetBestPosition() < 0) {
                                                if (bestPositionData1.GetBestPosition() >= 0)
                                                    bestPositionData = bestPositionData1;
                                            } else if (bestPositionData1.GetBestPosition() >= 0 && bestPositionData.GetBestPosition() > bestPositionData1.GetBestPosition())
                                                bestPositionData = bestPositionData1;
                                        }
                                    }

                                    // Independent of any alias, the candidate also counts when
                                    // swapping its domain for the page domain yields this URL.
                                    if (oURLText.replaceAll(otherDomain, pageDomain).equals(urlToLook)) {
                                        BestPositionData bestPositionData1 = (BestPositionData) bestPositions.GetValue(currentKey, urlID2);
                                        if (bestPositionData1 == null)
                                            continue;
                                        if (bestPositionData.GetBestPosition() < 0) {
                                            if (bestPositionData1.GetBestPosition() >= 0)
                                                bestPositionData = bestPositionData1;
                                        } else if (bestPositionData1.GetBestPosition() >= 0 && bestPositionData.GetBestPosition() > bestPositionData1.GetBestPosition())
                                            bestPositionData = bestPositionData1;
                                    }
                                }
                            }

                        }
                    }
                }

            }
        }
        int bestPos = bestPositionData.GetBestPosition();
        int date = bestPositionData.GetDay();
        // For the URL of data itself, the slash-less variant wins when its best position is equal
        // or lower. For example, "/x/" and "/x" both at 4 take the date stored for "/x".
        if (urlID == -1) {
            String url = data.GetURL();
            BestPositionData s = null;
            if (url.endsWith("/")) {
                int noSlashURLID = GetURLID(TextEscaper.withoutTrailingSlash(url), db);
                if (noSlashURLID != -1)
                    s = (BestPositionData) bestPositions.GetValue(currentKey, noSlashURLID);
            }
            // An entry at -1 for the slash-less URL is ignored, and the URL's own best is used.
            if (s != null && s.GetBestPosition() != -1) {
                if (s.GetBestPosition() <= bestPositionData.GetBestPosition()) {
                    data.SetBest(s.GetBestPosition());
                    data.SetBestDate(s.GetDay());
                } else {
                    data.SetBest(bestPos);
                    data.SetBestDate(date);
                }
            } else {
                data.SetBest(bestPos);
                data.SetBestDate(date);
            }
        } else if (bestPos >= 0 && (data.GetBest() < 0 || data.GetBest() > bestPos)) {
            data.SetBest(bestPos);
            data.SetBestDate(date);
        }
    }

    /**
     * A null keyword set gives an empty list. The set's monitor is held while its IDs are
     * combined. This overload passes 2 where the keyword overloads pass 1.
     */
    public ArrayList GetSERankData(DatabaseDelegate database, int seID, AbstractList searchedKeywordsSet, int fromDay, int toDay) {
        ArrayList keywordIds = new ArrayList();
        if (searchedKeywordsSet == null)
            return keywordIds;
        SimpleSEKeywordURLResultSet seUrlKeywordIds = null;
        synchronized (searchedKeywordsSet) {
            seUrlKeywordIds = GetStorage().getCombinedIDs(seID, -1, searchedKeywordsSet, database);
        }
        return getRankDataForKeywords(database, seUrlKeywordIds, searchedKeywordsSet, seID, fromDay, toDay, Application.ShowOnlyBestInUIReports(), 2, null);
    }

    /**
     * The single keyword ID is passed as a one-entry list of its decimal text. For example, 42
     * becomes ["42"].
     */
    public ArrayList GetSERankData(DatabaseAccess db, ArrayList seIds, int seId, int keywordId, int fromDay, int toDay, boolean showOnlyBest) {
        SimpleSEKeywordURLResultSet seUrlKeywordIds = GetStorage().getSEURLKeywordIds(seIds, seId, keywordId, db);
        ArrayList searchedKeywordsSet = new ArrayList();
        searchedKeywordsSet.add(Integer.toString(keywordId));
        return getRankDataForKeywords(db, seUrlKeywordIds, searchedKeywordsSet, seId, fromDay, toDay, showOnlyBest, 2, seIds);
    }

    public ArrayList GetKeywordsRankData(ReportSection section, AbstractList searchedSearchEngines, int groupId, int pageId, int fromDay, int toDay, boolean showOnlyBest) {
        SimpleSEKeywordURLResultSet seUrlKeywordIds = GetStorage().getSEURLKeywordIds(searchedSearchEngines, groupId, pageId, section);
        ArrayList searchedPagesSet = new ArrayList();
        searchedPagesSet.add(Integer.toString(pageId));
        return getRankDataForKeywords(section, seUrlKeywordIds, searchedPagesSet, groupId, fromDay, toDay, showOnlyBest, 1, searchedSearchEngines);
    }

    public ArrayList GetKeywordsRankData(DatabaseDelegate database, int groupId, AbstractList searchedKeywordsSet, int fromDay, int toDay) {
        ArrayList ret = new ArrayList();
        if (searchedKeywordsSet == null)
            return ret;
        SimpleSEKeywordURLResultSet seUrlKeywordIds = null;
        synchronized (searchedKeywordsSet) {
            seUrlKeywordIds = GetStorage().getCombinedIDs(-1, groupId, searchedKeywordsSet, database);
        }
        // The searched names are turned into domain page IDs before the rank data is read.
        return getRankDataForKeywords(database, seUrlKeywordIds, GetStorage().getDomainPages(database).GetDomainPageIDsForNames(searchedKeywordsSet), groupId, fromDay, toDay, Application.ShowOnlyBestInUIReports(), 1, null);
    }

}
