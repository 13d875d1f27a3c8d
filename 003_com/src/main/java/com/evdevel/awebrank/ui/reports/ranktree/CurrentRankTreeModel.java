/*
 * Tree-table model for rank results. An empty DefaultMutableTreeNode root has RankGroup objects as
 * its children, and each group's RankData rows are the leaves. loadGroups rebuilds the group list
 * from a map keyed by ProjectStorage.CompetitionEntry. In keyword mode it sorts the entries by
 * query using the keyword panel's comparator; otherwise it sorts by search engine id with a
 * SearchEngineComparator configured from project preferences. setKeywordMode must be called before
 * loadGroups to have any effect, and the constructor always loads with keyword mode off. Column
 * count and names come from the view's visible columns, with the URL column first.
 */
package com.evdevel.awebrank.ui.reports.ranktree;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankView;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
* Not synchronised: the model can be modified just by calling loadGroups
*/
public class CurrentRankTreeModel extends AbstractTreeTableModel
{
  private AbstractViewPanel view;
  private boolean keywordMode;
  private ResourceBundle bundle = Application.getResourceBundle();
  /**
   * The root's children in display order; loadGroups clears and refills this list in place.
   */
  private Vector groups = new Vector();
  private SearchEngineComparator sorter;
  private Query query;
  private int offset;

  public CurrentRankTreeModel(HashMap aGroups, AbstractViewPanel aVP)
  {
   // The root is left null for the superclass and set by resetRoot after the groups are loaded.
   super(null);
   view = aVP;
   sorter = new SearchEngineComparator();
   loadGroups(aGroups, null);
   resetRoot();
  }

  public void loadGroups(HashMap aGroups, SEResultSet aResultSet)
  {
   // The sorter's result set is replaced only when one is given; otherwise it keeps the previous
   // one.
   if(aResultSet != null)
     sorter.setResultSet(aResultSet);
  
   // Groups are cleared before the null and empty checks, so a null or empty map leaves the model
   // with no groups.
   groups.clear();
  
   if(aGroups == null)
     return;

   Collection set = aGroups.keySet();
   if(set.size() == 0)
   {
    // empty node
    return;
   }

   // first sort the entries
   QueryComparator qc = null;
   // A keyword comparator is looked up only in keyword mode; otherwise qc stays null and the
   // search engine sorter is used.
   if(keywordMode)
    qc = KeywordInputPanel.getSelectionPanel(
                                 (Project) view.getApplication().getProject()).getComparator();
   List entries = new ArrayList();
  
   // this serves just for searching the corresponding entry (by forid / keyword)
   HashMap map = new HashMap();
  
   Iterator itr = set.iterator();
   while(itr.hasNext())
   {
    ProjectStorage.CompetitionEntry entry = (ProjectStorage.CompetitionEntry) itr.next();
     
    if(keywordMode)
    {
     // mapping from query -> ceentry
     Query ceQuery = entry.query;
     entries.add(ceQuery);
     map.put(ceQuery, entry);
    }
    else
    {
     // mapping from forid -> ceentry
     String ceForid = Integer.toString(entry.seId);
     entries.add(ceForid);
     map.put(ceForid, entry);
    }
   }

   if(qc != null)
    Collections.sort(entries, qc);
   else
    Collections.sort(entries, createComparator());
  
   itr = entries.iterator();
   while(itr.hasNext())
   {
    ProjectStorage.CompetitionEntry entry = (ProjectStorage.CompetitionEntry) map.get(itr.next());
    RankGroup grp;
    if(keywordMode)
    {
     // In keyword mode a group is keyed by keyword id and keeps its query; otherwise it is keyed
     // by seId. Its rows are the map's value for that entry.
     grp = new RankGroup(entry.keywordId, (ArrayList) aGroups.get(entry));
     grp.query = entry.query;
    }
    else
     grp = new RankGroup(entry.seId, (ArrayList) aGroups.get(entry));

    // The entry's competition value is copied onto the group as its sort value.
    grp.sortValue = entry.competitionValue;
    groups.add(grp);
   }
  }

  public void setQuery(Query aQuery)
  {
   query = aQuery;
  }

  public Query getQuery()
  {
   return query;
  }

  public void setOffset(int aOffset)
  {
   offset = aOffset;
  }

  public int getOffset()
  {
   return offset;
  }

  public void setKeywordMode(boolean aArg)
  {
   keywordMode = aArg;
  }

  public void resetRoot()
  {
   root = new DefaultMutableTreeNode();
  }

  public Object getRoot()
  {
   return root;
  }

  public boolean hasGroups()
  {
   return (groups.size() != 0);
  }

  public Object getChild(Object parent, int index)
  {
   if(parent instanceof DefaultMutableTreeNode)
    return groups.get(index);
   else if(parent instanceof RankGroup)
    return ((RankGroup) parent).rows.get(index);
   else
    return null;
  }

  public int getChildCount(Object parent)
  {
   if(parent instanceof DefaultMutableTreeNode)
    // the root node contains the groups
    return groups.size();
   else if(parent instanceof RankGroup)
    // a rank group contains rows
    return ((RankGroup) parent).rows.size();
   return 0;
  }

  public boolean isLeaf(Object node)
  {
   // Only RankData nodes are leaves, so a RankGroup with no rows is still shown as an expandable
   // node.
   if(node instanceof RankData)
    return true;
   return false;
  }

  public int getColumnCount()
  {
   // The view must be an ExtendedCurrentRankView. Visible columns plus the URL column: 3 visible
   // columns give 4. Without a view or columns the count is 0.
   if(view != null && ((ExtendedCurrentRankView) view).getVisibleColumns() != null)
    return ((ExtendedCurrentRankView) view).getVisibleColumns().length + 1;
   return 0;
  }

  public String getColumnName(int column)
  {
   if(column == 0)
    return LocalizedStrings.getString(bundle, "cr.url");
  
   // Column n uses the text of visible column n-1 as a bundle key, because column 0 is the URL.
   if(view != null && ((ExtendedCurrentRankView) view).getVisibleColumns() != null)
    return LocalizedStrings.getString(bundle, ((ExtendedCurrentRankView) view).getVisibleColumns()[column-1].getText());
  
   return "";
  }

  public Class getColumnClass(int column)
  {
   // Column 0 is the tree column; every other column renders the RankData row itself.
   if(column == 0)
    return TreeTableModel.class;
   return RankData.class;
  }

  public Object getValueAt(Object node, int column)
  {
   if(node instanceof RankGroup)
   {
    // A group shows its key in column 0 and null in every other column; a RankData row shows its
    // URL in column 0 and the row object elsewhere.
    if(column == 0)
    {
     // key is the forid or, in keyword mode, the query id
     return ((RankGroup) node).key;
    }
    else if(column == 1)
     return null;
   }
   else if(node instanceof RankData)
   {
    RankData crow = (RankData) node;
    switch(column)
    {
     case 0: return crow.GetURL();
     default: return crow;
    }
   }
   return null;
  }

  public static class RankGroup
  {
   public int key;
   public Query query;
   public ArrayList rows;
   public long sortValue;

   RankGroup(int aKey, ArrayList aRows)
   {
    key = aKey;
    rows = aRows;
   }
  }

  private Comparator createComparator()
  {
   // When the preferences are unset, sorting defaults to column 5, ascending.
   sorter.setSortColumn(view.getApplication().getProject().GetProjectStorage().getIntPreference("SearchEngineSelection.SortByColumn", 5));
   sorter.setAscending(view.getApplication().getProject().GetProjectStorage().getBooleanPreference("SearchEngineSelection.SortOrder", true));
   return sorter;
  }
}
