/*
 * Keeps the keyword categories of the current storage in two name-sorted caches, forwards category
 * changes to storage, and splits result rows into per-category buckets. Each change method writes
 * through Application.GetStorage() and then calls refreshAll, which marks both caches dirty and
 * calls reloadKeepingSelection on every registered KeywordCategoryFilter. The sorted getters
 * rebuild a cache from the matching storage table only while its dirty flag is set. All state here
 * is static and shared by every caller. The groupByCategory overloads apply each category's
 * MatchesQuery to rank rows, multi-date rows or InputSet rows, and sortCategories orders the
 * resulting keys with the ID -1 bucket last.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.util.IntHashTable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class CategoryManager
{
    /**
     * Name-sorted list built from the global category table by getSortedCategories, only while
     * categoriesDirty is true; the same list instance is returned to every caller until the next
     * rebuild.
     */
    private static ArrayList cachedCategories = null;
    /**
     * Starts true so the first getSortedCategories call builds the cache; invalidateCache and
     * refreshAll set it back to true.
     */
    private static boolean categoriesDirty = true;
    /**
     * Counterpart of cachedCategories, built from getAllCategories and guarded by
     * secondaryCategoriesDirty.
     */
    private static ArrayList cachedSecondaryCategories = null;
    private static boolean secondaryCategoriesDirty = true;
    
    /**
     * KeywordCategoryFilter instances notified on each invalidation, in registration order; stays
     * null until the first addListener call creates it.
     */
    private static ArrayList listeners;
    
    /**
     * Hands the category and project ID to storage's addKeywordCategory, then calls refreshAll so
     * the caches and listeners pick up the change.
     */
    public static void updateCategory(final QueryCategory category, int projectId)
    {
        Application.GetStorage().addKeywordCategory(category, projectId);
        refreshAll();
    }
    
    /**
     * Passes the category and project ID to storage's renameKeywordCategory, then refreshes caches
     * and listeners.
     */
    public static void moveCategory(final QueryCategory category, int projectId)
    {
        Application.GetStorage().renameKeywordCategory(category, projectId);
        refreshAll();
    }
    
    /**
     * Passes the category and project ID to storage's updateKeywordCategory, then refreshes caches
     * and listeners.
     */
    public static void removeCategory(final QueryCategory category, int projectId)
    {
        Application.GetStorage().updateKeywordCategory(category, projectId);
        refreshAll();
    }
    
    /**
     * Passes the category and project ID to storage's deleteKeywordCategory, then refreshes caches
     * and listeners.
     */
    public static void setCategoryOrder(QueryCategory category, int projectId)
    {
        Application.GetStorage().deleteKeywordCategory(category, projectId);
        refreshAll();
    }
    
    /**
     * Fetched from storage on every call with no caching; getSortedCategories adds the cache on
     * top.
     */
    public static IntHashTable getCategoryTable()
    {
        return Application.GetStorage().getGlobalCategories();
    }
    
    /**
     * Source for getSortedSecondaryCategories and hasCategoryNamed, fetched from storage on every
     * call.
     */
    public static IntHashTable getSecondaryCategoryTable()
    {
        return Application.GetStorage().getAllCategories();
    }
    
    public static ArrayList getSortedCategories()
    {
        // While the flag is clear, the cached list is returned without touching storage.
        if (CategoryManager.categoriesDirty)
        {
            final IntHashTable table = getCategoryTable();
            // An empty or missing table returns null and leaves categoriesDirty set, so the next
            // call queries storage again rather than reusing an older cache.
            if (table == null || table.size() == 0)
            {
                return null;
            }
            CategoryManager.cachedCategories = new ArrayList(table.values());
            // Orders by name ignoring case, so "apple" comes before "Banana"; GetName() must be
            // non-null for every category or the comparison throws.
            Collections.sort(CategoryManager.cachedCategories, new Comparator()
            {
                public int compareCategories(final QueryCategory queryCategory, final QueryCategory queryCategory2)
                {
                    return queryCategory.GetName().compareToIgnoreCase(queryCategory2.GetName());
                }
                
                @Override
                public int compare(final Object o, final Object o2)
                {
                    return this.compareCategories((QueryCategory)o, (QueryCategory)o2);
                }
            });
            CategoryManager.categoriesDirty = false;
        }
        return CategoryManager.cachedCategories;
    }
    
    public static ArrayList getSortedSecondaryCategories()
    {
        // Same dirty check, null-on-empty result and case-insensitive name sort as
        // getSortedCategories, applied to the all-categories table.
        if (CategoryManager.secondaryCategoriesDirty)
        {
            final IntHashTable table = getSecondaryCategoryTable();
            if (table == null || table.size() == 0)
            {
                return null;
            }
            CategoryManager.cachedSecondaryCategories = new ArrayList(table.values());
            Collections.sort(CategoryManager.cachedSecondaryCategories, new Comparator()
            {
                public int compareCategories(final QueryCategory queryCategory, final QueryCategory queryCategory2)
                {
                    return queryCategory.GetName().compareToIgnoreCase(queryCategory2.GetName());
                }
                
                @Override
                public int compare(final Object o, final Object o2)
                {
                    return this.compareCategories((QueryCategory)o, (QueryCategory)o2);
                }
            });
            CategoryManager.secondaryCategoriesDirty = false;
        }
        return CategoryManager.cachedSecondaryCategories;
    }
    
    public static boolean hasCategoryNamed(final String name)
    {
        // A null name never matches.
        if (name == null)
        {
            return false;
        }
        // Searches the all-categories table, not the global one. The name test is case-sensitive,
        // so "News" does not match a category named "news", even though the sorted lists order
        // names ignoring case.
        final IntHashTable intHashTable = getSecondaryCategoryTable();
        final int[] keySetInt = intHashTable.keySetInt();
        for (int length = keySetInt.length, i = 0; i < length; ++i)
        {
            final QueryCategory queryCategory = (QueryCategory)intHashTable.get(keySetInt[i]);
            if (queryCategory != null && queryCategory.GetName() != null && queryCategory.GetName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * There is no duplicate check, so registering the same filter twice makes it reload twice per
     * invalidation.
     */
    public static synchronized void addListener(final KeywordCategoryFilter e)
    {
        if (CategoryManager.listeners == null)
        {
            CategoryManager.listeners = new ArrayList();
        }
        CategoryManager.listeners.add(e);
    }
    
    /**
     * Marks both caches dirty and calls reloadItems on each listener; refreshAll differs only in
     * calling reloadKeepingSelection. Both are synchronized with addListener, so another thread
     * cannot add a listener while this loop runs.
     */
    public static synchronized void invalidateCache()
    {
        CategoryManager.categoriesDirty = true;
        CategoryManager.secondaryCategoriesDirty = true;
        if (CategoryManager.listeners != null)
        {
            for (final KeywordCategoryFilter keywordCategoryFilter : (ArrayList<KeywordCategoryFilter>) CategoryManager.listeners)
            {
                keywordCategoryFilter.reloadItems();
            }
        }
    }
    
    /**
     * Called by every storage-changing method above after its storage call returns.
     */
    public static synchronized void refreshAll()
    {
        CategoryManager.categoriesDirty = true;
        CategoryManager.secondaryCategoriesDirty = true;
        if (CategoryManager.listeners != null)
        {
            for (final KeywordCategoryFilter keywordCategoryFilter : (ArrayList<KeywordCategoryFilter>) CategoryManager.listeners)
            {
                keywordCategoryFilter.reloadKeepingSelection();
            }
        }
    }
    
    /**
     * Same as the three-argument form with addUnmatched false, so no "not matched" bucket is added unless a
     * category with ID -1 is present in categories.
     */
    public static HashMap groupByCategory(final ArrayList categories, final ArrayList rows)
    {
        return groupByCategory(categories, rows, false);
    }
    
    /**
     * Groups rank rows by every category whose MatchesQuery accepts the row's query. A row can
     * land in several buckets. Rows that match nothing go to an unmatched list, which appears in
     * the result only when addUnmatched is true or categories holds a category with ID -1. Returns null when rows
     * is null. When categories is null, every row counts as unmatched.
     */
    public static HashMap groupByCategory(final ArrayList categories, final ArrayList rows, boolean addUnmatched)
    {
        if (rows == null)
        {
            return null;
        }
        // Keys are the caller's QueryCategory objects. A bucket list is created on the first
        // matching row, so a category that matches no row gets no entry.
        final HashMap<QueryCategory, ArrayList<RankData>> hashMap = new HashMap<>();
        final ArrayList<RankData> unmatchedRows = new ArrayList<>();
        if (categories != null)
        {
            // Example: categories A and B, with row r1 matching both and r2 matching neither, give
            // {A:[r1], B:[r1]}, and r2 goes to the unmatched list.
            for (final RankData rankData : (ArrayList<RankData>) rows)
            {
                boolean matched = false;
                for (final QueryCategory queryCategory : (ArrayList<QueryCategory>) categories)
                {
                    // A category with ID -1 in the input acts as a request for the unmatched
                    // bucket, so addUnmatched is switched on here. It has that effect only when rows holds
                    // at least one row, because this check sits inside the row loop.
                    if (queryCategory.GetID() == -1)
                    {
                        addUnmatched = true;
                    }
                    if (queryCategory.MatchesQuery(rankData.GetAttachedQuery()))
                    {
                        if (hashMap.get(queryCategory) == null)
                        {
                            final ArrayList<RankData> value = new ArrayList<>();
                            value.add(rankData);
                            hashMap.put(queryCategory, value);
                        }
                        else
                        {
                            hashMap.get(queryCategory).add(rankData);
                        }
                        matched = true;
                    }
                }
                // A row counts as unmatched only when no category accepted it.
                if (!matched)
                {
                    unmatchedRows.add(rankData);
                }
            }
        }
        else
        {
            unmatchedRows.addAll(rows);
        }
        // When added, the unmatched bucket is a fresh category with ID -1 and the localized
        // not-matched name, and it is put into the map even when its list is empty.
        if (addUnmatched)
        {
            final QueryCategory unmatchedCategory = new QueryCategory();
            unmatchedCategory.SetID(-1);
            unmatchedCategory.SetName(UserInterface.GetSimpleResource("not.matched.keywords"));
            hashMap.put(unmatchedCategory, unmatchedRows);
        }
        return hashMap;
    }
    
    public static HashMap groupByCategory(final ArrayList categories, final AbstractList rows, final QueryResultSet set)
    {
        return groupByCategory(categories, rows, set, false);
    }
    
    /**
     * Same grouping for multi-date rows, where each row's query is looked up in set by rowIndex.
     * Unlike the other forms, a null rows argument is not checked: it throws NullPointerException.
     */
    public static HashMap groupByCategory(final ArrayList categories, final AbstractList rows, final QueryResultSet set, boolean addUnmatched)
    {
        final HashMap<QueryCategory, ArrayList<MultipleDateOutputPanel.MultipleDateRow>> hashMap = new HashMap<>();
        final ArrayList<MultipleDateOutputPanel.MultipleDateRow> unmatchedRows = new ArrayList<>();
        if (categories != null)
        {
            // Each row's query is read as set.GetQuery(rowIndex), so every rowIndex must be a
            // valid index into set.
            for (final MultipleDateOutputPanel.MultipleDateRow multipleDateRow : (AbstractList<MultipleDateOutputPanel.MultipleDateRow>) rows)
            {
                boolean matched = false;
                for (final QueryCategory queryCategory : (ArrayList<QueryCategory>) categories)
                {
                    // Same ID -1 switch as in the RankData form; it takes effect only when rows is
                    // non-empty.
                    if (queryCategory.GetID() == -1)
                    {
                        addUnmatched = true;
                    }
                    if (queryCategory.MatchesQuery(set.GetQuery(multipleDateRow.rowIndex)))
                    {
                        if (hashMap.get(queryCategory) == null)
                        {
                            final ArrayList<MultipleDateOutputPanel.MultipleDateRow> value = new ArrayList<>();
                            value.add(multipleDateRow);
                            hashMap.put(queryCategory, value);
                        }
                        else
                        {
                            hashMap.get(queryCategory).add(multipleDateRow);
                        }
                        matched = true;
                    }
                }
                if (!matched)
                {
                    unmatchedRows.add(multipleDateRow);
                }
            }
        }
        else
        {
            unmatchedRows.addAll(rows);
        }
        // Adds the fresh ID -1 bucket, even when it is empty, as the other forms do.
        if (addUnmatched)
        {
            final QueryCategory unmatchedCategory = new QueryCategory();
            unmatchedCategory.SetID(-1);
            unmatchedCategory.SetName(UserInterface.GetSimpleResource("not.matched.keywords"));
            hashMap.put(unmatchedCategory, unmatchedRows);
        }
        return hashMap;
    }
    
    public static HashMap groupByCategory(final ArrayList categories, final Vector vector)
    {
        return groupByCategory(categories, vector, false);
    }
    
    /**
     * Groups InputSet rows by category. It returns null for a null vector, treats a null
     * categories list as all rows unmatched, and treats a category with ID -1 as a request for the
     * unmatched bucket.
     */
    public static HashMap groupByCategory(final ArrayList categories, final Vector vector, boolean addUnmatched)
    {
        if (vector == null)
        {
            return null;
        }
        final HashMap<QueryCategory, ArrayList<InputSet>> hashMap = new HashMap<>();
        final ArrayList<InputSet> unmatchedRows = new ArrayList<>();
        if (categories != null)
        {
            for (final InputSet inputSet : (Vector<InputSet>) vector)
            {
                boolean matched = false;
                for (final QueryCategory queryCategory : (ArrayList<QueryCategory>) categories)
                {
                    if (queryCategory.GetID() == -1)
                    {
                        addUnmatched = true;
                    }
                    // The source is reread for every category. Any exception from getRowInput,
                    // getSource or the cast leaves query null, so such a row matches no category
                    // and ends up unmatched.
                    Query query = null;
                    try
                    {
                        query = (Query)inputSet.getRowInput().getSource();
                    }
                    catch (Exception ex) {}
                    if (query != null && queryCategory.MatchesQuery(query))
                    {
                        if (hashMap.get(queryCategory) == null)
                        {
                            final ArrayList<InputSet> value = new ArrayList<>();
                            value.add(inputSet);
                            hashMap.put(queryCategory, value);
                        }
                        else
                        {
                            hashMap.get(queryCategory).add(inputSet);
                        }
                        matched = true;
                    }
                }
                if (!matched)
                {
                    unmatchedRows.add(inputSet);
                }
            }
        }
        else
        {
            unmatchedRows.addAll(vector);
        }
        if (addUnmatched)
        {
            final QueryCategory unmatchedCategory = new QueryCategory();
            unmatchedCategory.SetID(-1);
            unmatchedCategory.SetName(UserInterface.GetSimpleResource("not.matched.keywords"));
            hashMap.put(unmatchedCategory, unmatchedRows);
        }
        return hashMap;
    }
    
    /**
     * Sorts in place. A category with ID -1, the not-matched bucket built by groupByCategory, goes
     * after all others, and the rest are ordered by name ignoring case. Example: [Zeta, the ID -1
     * bucket, alpha] becomes [alpha, Zeta, the ID -1 bucket].
     */
    public static void sortCategories(final ArrayList list)
    {
        Collections.sort(list, new Comparator()
        {
            public int compareCategories(final QueryCategory queryCategory, final QueryCategory queryCategory2)
            {
                if (queryCategory.GetID() == -1)
                {
                    return 1;
                }
                if (queryCategory2.GetID() == -1)
                {
                    return -1;
                }
                return queryCategory.GetName().compareToIgnoreCase(queryCategory2.GetName());
            }
            
            @Override
            public int compare(final Object o, final Object o2)
            {
                return this.compareCategories((QueryCategory)o, (QueryCategory)o2);
            }
        });
    }
}
