/*
 * Supplies a tree-table with three levels: an empty DefaultMutableTreeNode as the root, the
 * CategoryNode objects in the categories list as its children, and each category's project entries
 * as leaves. getChild, getChildCount, isLeaf and getValueAt decide what to return from the node's
 * runtime type, so the root must stay a DefaultMutableTreeNode and must not be used for any other
 * node. The five column headers are localized from resource keys. updateSelection marks each entry
 * whose project name appears in the UI's list.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;

public class ProjectTreeModel extends AbstractTreeTableModel
{
	private static final ResourceBundle resources = AbstractApplication.getResourceBundle();
	
	public static final String[] COLUMN_NAMES = {"prj.menu", "creation.date", "lastbackup", "lastupdate", "project.size"};
	
	private ArrayList<CategoryNode> categories;
	
	public ProjectTreeModel()
	{
		// The root is replaced with an empty DefaultMutableTreeNode, which the navigation methods
		// recognise by its type.
		super(null);
		root = new DefaultMutableTreeNode();
		categories = new ArrayList<CategoryNode>();
	}
	
	
	/**
	 * Return the list of categories contained in this model
	 * @return the categories contained in this model
	 */
	public ArrayList getCategories()
	{
		// Returns the live list, so changes made by callers show up in the tree.
		return categories;
	}
	/**
	 * @see com.evdevel.ui.treetable.TreeTableModel#getRoot()
	 */
	public Object getRoot()
	{
		return root;
	}

	/**
	 * Stores the caller's list itself rather than a copy.
	 */
	public void setCategories(ArrayList categoryList)
	{
		this.categories = categoryList;
	}

	/**
	 * Update the selection in the model based on the current selection in ProjectManagerUI and on the projects
	 * contained by this model
	 * @param ui user interface of project manager
	 */
	public void updateSelection(ProjectManagerUI ui)
	{
		// With no categories or no UI list, the existing selection flags stay as they are.
		if (categories == null || categories.size() == 0)
			return ;
		
		ArrayList uiProjectList = ui.getProjectsList();
		if (uiProjectList == null)
			return;
		
		CategoryNode cNode;
		ArrayList nodeProjectList;
		ProjectEntry nodeEntry;
		
		for (Iterator it = categories.iterator(); it.hasNext();)
		{
			cNode = (CategoryNode)it.next();
			nodeProjectList = cNode.getProjects();
			
			if (nodeProjectList == null || nodeProjectList.size() == 0)
				continue;
			
			for (Iterator itNode = nodeProjectList.iterator(); itNode.hasNext();)
			{
				nodeEntry = (ProjectEntry)itNode.next();
				// Matching is by project name. For example, with a UI list of ["A"], entry "A"
				// becomes selected and entry "B" is cleared.
				nodeEntry.setSelected(uiProjectList.contains(nodeEntry.getProjectInformation().GetProjectName()));
			}
		}
	}
	
	/**
	 * Replace the current category list with categoryList
	 * @param categoryList the list to use
	 */
	public void updateCategories(ArrayList categoryList)
	{
		// A null argument empties the current list in place, so holders of the list returned by
		// getCategories also see it empty.
		if (categoryList == null)
			categories.clear();
		else
			categories = categoryList;
	}
	
	/** 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}
	/** 
	 * @see com.evdevel.ui.treetable.TreeTableModel#getColumnName(int)
	 */
	public String getColumnName(int column)
	{
		// The column index selects the resource key, so an index outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		return LocalizedStrings.getString(resources, COLUMN_NAMES[column]);
	}

	public Class getColumnClass(int column)
	{
		// Column 0 reports TreeTableModel.class to mark it as the tree column. The other columns
		// report Integer.
		if (column == 0)
			return TreeTableModel.class;
		else
			return Integer.class;
	}

	/** 
	 * @see com.evdevel.ui.treetable.TreeTableModel#getValueAt(Object, int)
	 */
	public Object getValueAt(Object node, int column)
	{
	    // The root returns itself for every column.
	    if (node instanceof DefaultMutableTreeNode)
	        return node;
	    if (node instanceof CategoryNode)
	    {
			// A category row has a value only in column 4, its ProjectCategory. The other cells
			// are null.
			if (column == 4)
				return ((CategoryNode)node).getCategory();
			else
				return null;
		}
		else
		{
			// Project entries are returned whole for every column.
			return node;
		}
	}
	/** 
	 * @see com.evdevel.ui.treetable.TreeTableModel#getChild(Object, int)
	 */
	public Object getChild(Object node, int index)
	{
	    // The children of the root are the categories, in list order.
	    if (node instanceof DefaultMutableTreeNode)
	        return categories.get(index);
		if (node instanceof CategoryNode)
		{
			ArrayList projects = ((CategoryNode)node).getProjects();
			if (projects != null)
				return projects.get(index);
		}
		// Leaves, unknown nodes and categories with a null project list have no children.
		return null;
	}

	/** 
	 * @see com.evdevel.ui.treetable.TreeTableModel#getChildCount(Object)
	 */
	public int getChildCount(Object node)
	{
	    if (node instanceof DefaultMutableTreeNode)
	        return categories.size();
		if (node instanceof CategoryNode )
		{
			ArrayList projects = ((CategoryNode)node).getProjects();
			if ( projects != null)
				return projects.size();
		}
		return 0;
	}

	/**
	 * @see com.evdevel.ui.treetable.TreeTableModel#isLeaf(Object)
	 */
	public boolean isLeaf(Object node)
	{
		// Only the root and category nodes can have children. Every other node is a leaf.
		return ((node instanceof CategoryNode) || (node instanceof DefaultMutableTreeNode))? false:true;
	}
	
	/**
	 * This node represents a category of projects
	 *
	 */
	public static class CategoryNode
	{
		private ProjectCategory category;
		/**
		 * Holds the project entries shown under this category. It may be null, which the model
		 * treats as having no children.
		 */
		private ArrayList projects;
		
		public CategoryNode(ProjectCategory category, ArrayList projects)
		{
			this.category = category;
			this.projects = projects;
		}
		
		public ProjectCategory getCategory()
		{
			return category;
		}
		
		public ArrayList getProjects()
		{
			return projects;
		}
	}
}
