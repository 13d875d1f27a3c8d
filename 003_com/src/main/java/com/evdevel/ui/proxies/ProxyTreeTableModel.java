/*
 * Builds a two-level tree for a tree table. A DefaultMutableTreeNode root holds category nodes,
 * and each category node holds proxy nodes for the settings in one ProxySettingsGroup. The second
 * constructor sets each category's expanded and selected flags and each proxy's enabled flag from
 * two lists: group indexes to show in full and proxy modes to enable. getChild, getChildCount and
 * isLeaf walk the tree by node type, and getValueAt maps a proxy node and a column to a cell
 * value. sortGroups orders the proxies inside each category with the comparator, whose column and
 * direction come from the base class.
 */
package com.evdevel.ui.proxies;

import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class ProxyTreeTableModel extends AbstractProxiesTableModel
{
	private Vector categories;
	private AbstractProxiesTableModel.ProxySortComparator comparator;

	public ProxyTreeTableModel ()
	{
		super(null);
		root = new DefaultMutableTreeNode();
		categories = new Vector();
		comparator = new ProxyComparator();
	}

	public ProxyTreeTableModel(Vector allCategories, ArrayList proxiesTree, ArrayList categoriesTree)
	{
		super(null);
		root = new DefaultMutableTreeNode();
		categories = new Vector();
		comparator = new ProxyComparator();

		for(Iterator it=allCategories.iterator(); it.hasNext();)
		{
			ProxySettingsGroup category = (ProxySettingsGroup)it.next();

			// The default category is dropped only when it has no settings; other empty categories
			// are still added.
			if( category.getGroupIndex() == ProxyManager.kDefaultProxiesCategoryId &&
				category.getSettings().size() == 0)
			{
				continue;
			}

			ProxyCategoryNode node = new ProxyCategoryNode(category);
			Vector children = new Vector();
			int selectedProxies = 0;
			// ArrayList.contains matches by equals after boxing, so categoriesTree must hold the
			// same boxed type that getGroupIndex returns; the same holds for proxiesTree and
			// getProxyMode below.
			if(categoriesTree.contains(category.getGroupIndex()))
			{
				// all proxies of this category are displayed
				node.setExpanded(true);

				for( Iterator itt=category.getSettings().iterator(); itt.hasNext();)
				{
					children.add(new ProxySettingsNode((ProxySettings)itt.next(), true));
				}
			}
			else
			{
				node.setExpanded(false);

				for( Iterator itt=category.getSettings().iterator(); itt.hasNext();)
				{
					ProxySettings ps = (ProxySettings)itt.next();

					if(proxiesTree.contains(ps.getProxyMode()))
					{
						selectedProxies++;
						// this proxy should be displayed
						children.add(new ProxySettingsNode(ps, true));

						// set this category in selected state
						node.setSelected(true);
					}
					else
					{
						children.add(new ProxySettingsNode(ps, false));
					}
				}

				// A category whose proxies are all enabled is expanded as well. With 2 of 3
				// matching, the category is selected but collapsed; with 3 of 3 it is selected and
				// expanded; an empty category matches 0 of 0, so it is expanded but not selected.
				if(selectedProxies == category.getSettings().size() )
				{
					node.setExpanded(true);
				}
			}

			node.setChildren(children);
			categories.add(node);
		}
	}

	@Override
	public AbstractProxiesTableModel.ProxySortComparator getComparator()
	{
		return comparator;
	}

	public Vector getCategories() { return categories; }

	@Override
	public Object getRoot() { return root; }

	@Override
	public void sortGroups()
	{
		// Only the proxies inside each category are sorted; the categories keep the order they
		// were added in.
		if(categories != null && categories.size() > 0)
		{
			for (Iterator it = categories.iterator(); it.hasNext();)
			{
				ProxyCategoryNode categoryNode = (ProxyCategoryNode) it.next();
				Vector children = categoryNode.getChildren();
				if (children != null)
				{
					Collections.sort(children, comparator);
				}
			}
		}
	}

	public Object getValueAt(Object node, int column)
	{
		if(node == null)
			return null;

		// The root returns itself as its value, and category nodes give null in every column.
		if(node instanceof DefaultMutableTreeNode)
			return node;

		if(node instanceof ProxyCategoryNode)
		{
			return null;
		}

		if(node instanceof ProxySettingsNode)
		{
			ProxySettings proxy = ((ProxySettingsNode)node).getSettings();

			// Columns outside 0 to 5 fall through to the final line, which returns the node
			// itself.
			switch(column)
			{
				case 0:
					return proxy.getUsername();

				case 1:
					return proxy.getTimeout();

				case 2:
					return new Boolean(proxy.isPreemptive());

				case 3:
					return proxy.getRealm();

				case 4:
					return new Boolean(proxy.isConfigured());

				case 5:
					return proxy.getState();
			}
		}

		return node;
	}

	public Object getChild(Object node, int position)
	{
		// The root's children are the category list, so position indexes it directly; Vector.get
		// throws ArrayIndexOutOfBoundsException for a position out of range.
		if(node instanceof DefaultMutableTreeNode)
			return categories.get(position);

		if(node instanceof ProxyCategoryNode)
		{
			Vector children = ((ProxyCategoryNode)node).getChildren();
			if(children != null)
				return children.get(position);
		}

		return null;
	}

	public int getChildCount(Object node)
	{
		if(node instanceof DefaultMutableTreeNode)
			return categories.size();

		if(node instanceof ProxyCategoryNode)
		{
			Vector children = ((ProxyCategoryNode)node).getChildren();
			if(children != null)
				return children.size();
		}

		// Proxy nodes and any other objects report no children.
		return 0;
	}

	@Override
	public boolean isLeaf(Object node)
	{
		// Categories and the root stay non-leaf even with no children, so an empty category still
		// reports itself as a branch.
		if(node instanceof ProxyCategoryNode || node instanceof DefaultMutableTreeNode)
			return false;

		return true;
	}

	public class ProxySettingsNode
	{
		private boolean enabled;
		private ProxySettings settings;

		/**
		 * This constructor leaves enabled false.
		 */
		public ProxySettingsNode(ProxySettings settings)
		{
			this.settings = settings;
		}

		public ProxySettingsNode(ProxySettings settings, boolean enabled)
		{
			this.settings = settings;
			this.enabled = enabled;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public boolean isEnabled()
		{
			return enabled;
		}

		public void setSettings(ProxySettings settings)
		{
			this.settings = settings;
		}

		public ProxySettings getSettings()
		{
			return settings;
		}
	}

	public class ProxyCategoryNode
	{
		private boolean expanded;
		private boolean selected;
		private ProxySettingsGroup category;
		private Vector children;

		public ProxyCategoryNode(ProxySettingsGroup category)
		{
			this.category = category;
		}

		public ProxyCategoryNode(ProxySettingsGroup category, Vector children)
		{
			this.category = category;
			this.children = children;
		}

		public void setExpanded(boolean expanded)
		{
			this.expanded = expanded;
		}

		public boolean isExpanded()
		{
			return expanded;
		}

		public void setSelected(boolean selected)
		{
			this.selected = selected;
		}

		public boolean isSelected()
		{
			return selected;
		}

		public void setCategory(ProxySettingsGroup category)
		{
			this.category = category;
		}

		public ProxySettingsGroup getCategory()
		{
			return category;
		}

		public void setChildren(Vector proxies)
		{
			this.children = proxies;
		}

		public Vector getChildren()
		{
			return children;
		}
	}

	/**
	 * Compares proxy nodes by the inherited sortColumn; any other pair counts as equal.
	 */
	private static class ProxyComparator extends ProxySortComparator
	{
		public int compare( Object o1, Object o2 )
		{
	      Object object1 = null;
	      Object object2 = null;

			if(o1 instanceof ProxySettingsNode && o2 instanceof ProxySettingsNode)
			{
				ProxySettings proxy1 = ((ProxySettingsNode)o1).getSettings();
				ProxySettings proxy2 = ((ProxySettingsNode)o2).getSettings();

				int result = 0;

				// Column 5, the state column in getValueAt, has no case here, so sorting on it
				// gives 0 for every pair, and Collections.sort, being stable, keeps the current
				// order.
				switch(sortColumn)
				{
					case 0:
						result = proxy1.getUsername().compareTo(proxy2.getUsername());
						break;

					case 1:
						result = new Integer(proxy1.getTimeout()).compareTo(new Integer(proxy2.getTimeout()));
						break;

					case 2:
						// Boolean.compareTo puts false before true.
						result = new Boolean(proxy1.isPreemptive()).compareTo(new Boolean(proxy2.isPreemptive()));
						break;

					case 3:
						result = proxy1.getRealm().compareTo(proxy2.getRealm());
						break;

					case 4:
						result = new Boolean(proxy1.isConfigured()).compareTo(new Boolean(proxy2.isConfigured()));
						break;
				}

				// Multiplying by the inherited ascending value flips the sign when that value is
				// negative, which reverses the order.
				return result * ascending;
			}

			return 0;
		}
	}
}
