package com.evdevel.ftpbrowser.ui.tree;

import com.evdevel.ftpbrowser.ui.AbstractFtpPanel;
import com.evdevel.util.FileEntry;
import com.evdevel.util.RemoteTransport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree view of the FTP browser: the folders of the server as a tree whose nodes are listed
 * when they are first expanded. The selected folder is the view's path.
 */
public class FilesTreePanel extends AbstractFtpPanel
{
	private final JPanel panel;
	private final JTree tree;
	private final DefaultTreeModel model;
	private DefaultMutableTreeNode rootNode;
	/** The node whose folder the running listing reads. */
	private DefaultMutableTreeNode listedNode;

	public FilesTreePanel(JDialog dialog, RemoteTransport ftp)
	{
		super();
		this.dialog = dialog;
		this.ftpClient = ftp;
		pathStack = new ArrayList();
		// The path starts at the root, matching the root node.
		pathStack.add(ROOT_FILE);
		rootNode = new FolderNode(ROOT_FILE);
		// asksAllowsChildren makes folder nodes show as expandable before they are listed.
		model = new DefaultTreeModel(rootNode, true);
		tree = new JTree(model);
		tree.setCellRenderer(new FolderRenderer());
		tree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillExpand(TreeExpansionEvent event)
			{
				FolderNode node = (FolderNode) event.getPath().getLastPathComponent();
				// a folder is listed the first time it is opened
				if (!node.listed && isListingFinished())
				{
					// Set before listing, because listFolder builds the listed path from
					// pathStack.
					pathStack = toPathStack(event.getPath());
					listFolder(node);
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event)
			{
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// A cleared selection keeps the last path.
				if (e.getNewLeadSelectionPath() != null)
					pathStack = toPathStack(e.getNewLeadSelectionPath());
			}
		});
		panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	@Override
	public JComponent getView()
	{
		return panel;
	}

	@Override
	public ArrayList getPathStack()
	{
		return pathStack;
	}

	/**
	 * Opens the tree at the path and lists its folder.
	 */
	@Override
	public void showFiles(ArrayList paths)
	{
		pathStack = paths;
		listFolder(nodeFor(paths));
	}

	/**
	 * Opens the tree at the path and shows the given listing of its folder.
	 */
	@Override
	public void showFilesAndPaths(ArrayList paths, ArrayList listing)
	{
		pathStack = paths;
		// The node filled by showListing.
		listedNode = nodeFor(paths);
		files = listing;
		showListing(listing);
	}

	/**
	 * The listing of the folder being read: its sub-folders become the node's children.
	 */
	@Override
	public void showListing(final ArrayList listing)
	{
		// Captured now because listedNode may change before the runnable runs.
		final DefaultMutableTreeNode node = listedNode;
		if (listing == null || node == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// A repeated listing replaces the node's children.
				node.removeAllChildren();
				for (int i = 0; i < listing.size(); i++)
				{
					FileEntry entry = (FileEntry) listing.get(i);
					// Links count as folders. "." and the parent entry are left out so the tree
					// does not loop back on itself.
					if ((entry.IsFolder() || entry.IsSymbolicLink()) && !entry.GetName().equals(PARENT_NAME)
							&& !entry.GetName().equals("."))
						node.add(new FolderNode(entry));
				}
				((FolderNode) node).listed = true;
				// Children were changed directly on the node, so the model must be told.
				model.nodeStructureChanged(node);
				TreePath path = new TreePath(node.getPath());
				tree.expandPath(path);
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
			}
		});
	}

	/**
	 * The folder could not be listed: the path goes back to its parent folder.
	 */
	@Override
	public void clearView()
	{
		// The root entry is never removed.
		if (pathStack.size() > 1)
			pathStack.remove(pathStack.size() - 1);
	}

	private void listFolder(DefaultMutableTreeNode node)
	{
		listedNode = node;
		startListing(pathToString(pathStack));
	}

	/**
	 * The node of the path, adding the folders of the path that the tree does not hold yet.
	 */
	private DefaultMutableTreeNode nodeFor(ArrayList paths)
	{
		// Compared by reference, so a different root entry object starts a new tree even if it has
		// the same name. An empty path keeps the current root.
		if (!paths.isEmpty() && ((FolderNode) rootNode).entry != paths.get(0))
		{
			// a new start path (its root is named after the server): a new tree
			rootNode = new FolderNode((FileEntry) paths.get(0));
			model.setRoot(rootNode);
		}
		DefaultMutableTreeNode node = rootNode;
		for (int i = 1; i < paths.size(); i++)
		{
			FileEntry entry = (FileEntry) paths.get(i);
			DefaultMutableTreeNode child = null;
			for (int c = 0; c < node.getChildCount() && child == null; c++)
			{
				FolderNode candidate = (FolderNode) node.getChildAt(c);
				// Children are matched by name, not by entry object.
				if (candidate.entry.GetName().equals(entry.GetName()))
					child = candidate;
			}
			if (child == null)
			{
				child = new FolderNode(entry);
				// Inserted through the model so the tree shows the node.
				model.insertNodeInto(child, node, node.getChildCount());
			}
			node = child;
		}
		return node;
	}

	private static ArrayList toPathStack(TreePath path)
	{
		ArrayList stack = new ArrayList();
		Object[] nodes = path.getPath();
		for (int i = 0; i < nodes.length; i++)
			stack.add(((FolderNode) nodes[i]).entry);
		return stack;
	}

	private static class FolderNode extends DefaultMutableTreeNode
	{
		final FileEntry entry;
		boolean listed;

		FolderNode(FileEntry entry)
		{
			// Allows children, so it shows as a folder even while it has none.
			super(entry, true);
			this.entry = entry;
		}
	}

	private static class FolderRenderer extends DefaultTreeCellRenderer
	{
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			setText(((FolderNode) value).entry.GetName());
			// Every node shows the folder icon, leaves included.
			setIcon(getFolderIcon());
			return this;
		}
	}
}
