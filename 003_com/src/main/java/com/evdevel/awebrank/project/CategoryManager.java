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

/**
 * Static cache of category lists sorted by name, rebuilt lazily. A dirty flag marks when the cache
 * must be rebuilt; every mutator below sets it through refreshAll().
 */
public class CategoryManager
{
    private static ArrayList cachedCategories = null;
    private static boolean categoriesDirty = true;
    private static ArrayList cachedSecondaryCategories = null;
    private static boolean secondaryCategoriesDirty = true;
    
    private static ArrayList listeners;
    
    /**
     * Each mutator writes to storage first and then calls refreshAll(). The order matters:
     * listeners reload straight away, so storage must already hold the change when they read it
     * back.
     */
    public static void updateCategory(final QueryCategory category, int projectId)
    {
        Application.GetStorage().addKeywordCategory(category, projectId);
        refreshAll();
    }
    
    public static void moveCategory(final QueryCategory category, int projectId)
    {
        Application.GetStorage().renameKeywordCategory(category, projectId);
        refreshAll();
    }
    
    public static void removeCategory(final QueryCategory category, int projectId)
    {
        Application.GetStorage().updateKeywordCategory(category, projectId);
        refreshAll();
    }
    
    public static void setCategoryOrder(QueryCategory category, int projectId)
    {
        Application.GetStorage().deleteKeywordCategory(category, projectId);
        refreshAll();
    }
    
    public static IntHashTable getCategoryTable()
    {
        return Application.GetStorage().getGlobalCategories();
    }
    
    public static IntHashTable getSecondaryCategoryTable()
    {
        return Application.GetStorage().getAllCategories();
    }
    
    /**
     * Returns the primary categories sorted case-insensitively by name, or null when the table is
     * null or empty. On that null path the dirty flag stays set, so the next call checks storage
     * again. The list returned is the shared cache itself, so callers must not change it.
     */
    public static ArrayList getSortedCategories()
    {
        if (CategoryManager.categoriesDirty)
        {
            final IntHashTable table = getCategoryTable();
            if (table == null || table.size() == 0)
            {
                return null;
            }
            CategoryManager.cachedCategories = new ArrayList(table.values());
            // A raw Comparator is used, which is why compare() casts each element to
            // QueryCategory. Any other element type in the table would throw ClassCastException
            // here.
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
            // Cleared only after a successful sort. If the sort throws, the next call rebuilds the
            // list.
            CategoryManager.categoriesDirty = false;
        }
        return CategoryManager.cachedCategories;
    }
    
    /**
     * Same as getSortedCategories, but built from the secondary table with its own cache and flag.
     * A change to one table still marks both as dirty.
     */
    public static ArrayList getSortedSecondaryCategories()
    {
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
    
    /**
     * Exact, case-sensitive name match against the secondary table only, unlike the
     * case-insensitive sort order above. A null name always gives false.
     */
    public static boolean hasCategoryNamed(final String name)
    {
        if (name == null)
        {
            return false;
        }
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
     * Synchronized so the listener list is created only once and the add cannot overlap a
     * notification loop in invalidateCache or refreshAll.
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
     * Marks both caches dirty and has every filter reload its items. Compare refreshAll, which
     * asks filters to keep their current selection instead.
     */
    public static synchronized void invalidateCache()
    {
        CategoryManager.categoriesDirty = true;
        CategoryManager.secondaryCategoriesDirty = true;
        if (CategoryManager.listeners != null)
        {
            // Listeners are called while the class lock is held. A listener that calls addListener
            // from another thread during this loop would block until the loop ends.
            for (final KeywordCategoryFilter keywordCategoryFilter : (ArrayList<KeywordCategoryFilter>) CategoryManager.listeners)
            {
                keywordCategoryFilter.reloadItems();
            }
        }
    }
    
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
     * Same as the three-argument form with b false, so no "not matched" bucket is added unless a
     * category with ID -1 is present in list.
     */
    public static HashMap groupByCategory(final ArrayList list, final ArrayList list2)
    {
        return groupByCategory(list, list2, false);
    }
    
    /**
     * Groups rank rows by every category whose MatchesQuery accepts the row's query. A row can
     * land in several buckets. Rows that match nothing go to an unmatched list, which appears in
     * the result only when b is true or list holds a category with ID -1. Returns null when list2
     * is null. When list is null, every row counts as unmatched.
     */
    public static HashMap groupByCategory(final ArrayList list, final ArrayList list2, boolean b)
    {
        if (list2 == null)
        {
            return null;
        }
        final HashMap<QueryCategory, ArrayList<RankData>> hashMap = new HashMap<>();
        final ArrayList<RankData> list3 = new ArrayList<>();
        if (list != null)
        {
            for (final RankData rankData : (ArrayList<RankData>) list2)
            {
                boolean b2 = false;
                for (final QueryCategory queryCategory : (ArrayList<QueryCategory>) list)
                {
                    // A category with ID -1 in the input acts as a request for the unmatched
                    // bucket, so b is switched on here. It has that effect only when list2 holds
                    // at least one row, because this check sits inside the row loop.
                    if (queryCategory.GetID() == -1)
                    {
                        b = true;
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
                        b2 = true;
                    }
                }
                if (!b2)
                {
                    list3.add(rankData);
                }
            }
        }
        else
        {
            list3.addAll(list2);
        }
        if (b)
        {
            // A new ID -1 category is built for the unmatched bucket. It is never the same object
            // as a -1 category passed in, so whether both keys end up in the map depends on
            // QueryCategory's equals and hashCode.
            final QueryCategory queryCategory2 = new QueryCategory();
            queryCategory2.SetID(-1);
            queryCategory2.SetName(UserInterface.GetSimpleResource("not.matched.keywords"));
            hashMap.put(queryCategory2, list3);
        }
        return hashMap;
    }
    
    public static HashMap groupByCategory(final ArrayList list, final AbstractList list2, final QueryResultSet set)
    {
        return groupByCategory(list, list2, set, false);
    }
    
    /**
     * Same grouping for multi-date rows, where each row's query is looked up in set by rowIndex.
     * Unlike the other forms, a null list2 is not checked: it throws NullPointerException.
     */
    public static HashMap groupByCategory(final ArrayList list, final AbstractList list2, final QueryResultSet set, boolean b)
    {
        final HashMap<QueryCategory, ArrayList<MultipleDateOutputPanel.MultipleDateRow>> hashMap = new HashMap<>();
        final ArrayList<MultipleDateOutputPanel.MultipleDateRow> list3 = new ArrayList<>();
        if (list != null)
        {
            for (final MultipleDateOutputPanel.MultipleDateRow multipleDateRow : (AbstractList<MultipleDateOutputPanel.MultipleDateRow>) list2)
            {
                boolean b2 = false;
                for (final QueryCategory queryCategory : (ArrayList<QueryCategory>) list)
                {
                    if (queryCategory.GetID() == -1)
                    {
                        b = true;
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
                        b2 = true;
                    }
                }
                if (!b2)
                {
                    list3.add(multipleDateRow);
                }
            }
        }
        else
        {
            list3.addAll(list2);
        }
        if (b)
        {
            final QueryCategory queryCategory2 = new QueryCategory();
            queryCategory2.SetID(-1);
            queryCategory2.SetName(UserInterface.GetSimpleResource("not.matched.keywords"));
            hashMap.put(queryCategory2, list3);
        }
        return hashMap;
    }
    
    public static HashMap groupByCategory(final ArrayList list, final Vector vector)
    {
        return groupByCategory(list, vector, false);
    }
    
    /**
     * Same grouping for overview InputSets. Returns null for a null vector.
     */
    public static HashMap groupByCategory(final ArrayList list, final Vector vector, boolean b)
    {
        if (vector == null)
        {
            return null;
        }
        final HashMap<QueryCategory, ArrayList<InputSet>> hashMap = new HashMap<>();
        final ArrayList<InputSet> list2 = new ArrayList<>();
        if (list != null)
        {
            for (final InputSet inputSet : (Vector<InputSet>) vector)
            {
                boolean b2 = false;
                for (final QueryCategory queryCategory : (ArrayList<QueryCategory>) list)
                {
                    if (queryCategory.GetID() == -1)
                    {
                        b = true;
                    }
                    Query query = null;
                    // Any failure while reading the row's query, including a ClassCastException,
                    // is swallowed. Such a row then matches no category and ends up in the
                    // unmatched bucket.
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
                        b2 = true;
                    }
                }
                if (!b2)
                {
                    list2.add(inputSet);
                }
            }
        }
        else
        {
            list2.addAll(vector);
        }
        if (b)
        {
            final QueryCategory queryCategory2 = new QueryCategory();
            queryCategory2.SetID(-1);
            queryCategory2.SetName(UserInterface.GetSimpleResource("not.matched.keywords"));
            hashMap.put(queryCategory2, list2);
        }
        return hashMap;
    }
    
    /**
     * Sorts in place by name, ignoring case. A category with ID -1 is always placed last, so the
     * unmatched bucket trails the real categories.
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
