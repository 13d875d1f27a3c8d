/*
 * Presents rank data as a two-level tree table: a root node holds one CategoryNode per category,
 * in CategoryManager's sort order, and each CategoryNode's children are the entries of its queries
 * list. getChild and getChildCount decide the level from the node's type. getValueAt puts the
 * category in the first column and returns RankData nodes themselves. Column count and names come
 * from the ExtendedKeywordRankView's visible columns, plus one leading tree column.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class KeywordRankTableModel extends AbstractTreeTableModel
{
    //---------------------------------------------------------------------- //
    // PRIVATE INSTANCE DATA MEMBERS
    //---------------------------------------------------------------------- //
    private ResourceBundle messages = Application.getResourceBundle();
    private AbstractViewPanel view;
    /**
     * Children of the root, in sorted category order; rebuilt by loadCategories.
     */
    private Vector categoryNodes = new Vector();
    //------------------------------------------------------------------------//

    public static class CategoryNode
    {
        public int categoryId;
        public QueryCategory category;
        public ArrayList queries;

        /**
         * Keeps the given list itself, so later changes to it appear as children; cat must not be
         * null because its ID is read here.
         */
        CategoryNode(QueryCategory cat, ArrayList queries)
        {
            this.category = cat;
            categoryId = cat.GetID();
            this.queries = queries;
        }
    }

    public KeywordRankTableModel(HashMap categories, AbstractViewPanel view)
    {
        super(null);
        this.view = view;

        loadCategories(categories);
        resetRoot();
    }

    public void resetRoot()
    {
        root = new DefaultMutableTreeNode();
    }

    @Override
    public Object getRoot()
    {
        return root;
    }

    public int getColumnCount()
    {
        // Column 0 is the tree column, so three visible columns give a count of four; with no view
        // or no visible columns the table has no columns.
        if (view == null || ((ExtendedKeywordRankView)view).getVisibleColumns() == null)
        {
            return 0;
        }
        return ((ExtendedKeywordRankView)view).getVisibleColumns().length + 1;
    }

    public String getColumnName(int column)
    {
        if (column == 0)
        {
            return LocalizedStrings.getString (messages, "query.title");
        }

        if (view == null || ((ExtendedKeywordRankView)view).getVisibleColumns() == null)
        {
            return "";
        }

        // Shifted by one because column 0 is the query column: column 1 maps to visible column 0.
        return LocalizedStrings.getString (messages, ((ExtendedKeywordRankView)view).getVisibleColumns()[column -1].getText());
    }

    @Override
    public Class getColumnClass(int column)
    {
        if (column == 0)
        {
            return TreeTableModel.class;
        }

        return RankData.class;
    }

    public Object getValueAt(Object node, int column)
    {
        Object value;

        if (node instanceof CategoryNode)
        {
            if (column == 0)
            {
                value = ((CategoryNode)node).category;
            }
            else value = null;
        }
        else if (node instanceof RankData)
        {
            // A RankData row returns itself whatever the column.
            return((RankData)node);
        }
        else 
        {
            value = null;
        }

        return value;
    }

    public Object getChild(Object object, int index)
    {
        // Any DefaultMutableTreeNode is treated as the root, whose children are the category
        // nodes; other node types have no children.
        if (object instanceof DefaultMutableTreeNode)
        {
            return categoryNodes.get(index);
        }
        else if (object instanceof CategoryNode)
        {
            return((CategoryNode)object).queries.get(index);
        }
        else return null;
    }

    public int getChildCount(Object object)
    {
        if (object instanceof DefaultMutableTreeNode)
        {
            return categoryNodes.size();
        }
        else if (object instanceof CategoryNode)
        {
            return((CategoryNode)object).queries.size();
        }
        else return 0;
    }

    public void loadCategories(HashMap categories)
    {
        // Cleared first so that a null map leaves an empty tree rather than stale categories.
        categoryNodes.clear();

        if (categories == null)
        {
            return;
        }
        //get categories
        ArrayList cats = new ArrayList(categories.keySet());
        CategoryManager.sortCategories(cats);

        ArrayList queries;
        for (Iterator it = cats.iterator(); it.hasNext();)
        {
            QueryCategory category = (QueryCategory) it.next();
            // Each map value must be an ArrayList, or this cast fails.
            queries = (ArrayList) categories.get(category);
            CategoryNode categoryNode = new CategoryNode(category, queries);
            categoryNodes.add(categoryNode);
        }
    }

    public boolean hasCategories()
    {
        return (categoryNodes.size() != 0);
    }
}
