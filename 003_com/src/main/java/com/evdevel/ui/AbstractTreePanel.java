/*
 * Base for a Swing panel showing a two-level tree: subclasses supply the JTree, its view, the
 * InputTreeModel and renderer installation, while this class wraps the view in a scroll pane,
 * fills the tree and manages selection. First-level nodes are added under the model root by name,
 * each with optional second-level children, and selections are given as a parent name plus an
 * optional child name matched against node content text. refreshView marks the panel loaded and
 * updates the tree on the event dispatch thread, showing a placeholder node when the root is
 * empty.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputValues;
import com.evdevel.ui.util.CleanTreeCellRenderer;
import com.evdevel.util.UrlParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

abstract public class AbstractTreePanel extends AbstractInputPanel {

	private boolean loaded; // specify if panel was loaded
	
	protected Image backgroundImage;
	/**
	 * Joins parent and child names when selected paths are turned into URLs, and ends parent-only
	 * names in isSelectionDifferent.
	 */
	protected final String separator = "/";
	

	public static final int MODE_SINGLE = 1; // only a single path can be selected
	public static final int MODE_DISCONTIGUOUS = 4; // selection made of multiple disjoint intervals
	/**
	 * These values go straight to TreeSelectionModel.setSelectionMode, where 1 means single-path
	 * and 4 means discontiguous selection.
	 */
	private static final int DEFAULT_SELECTION_MODE = MODE_DISCONTIGUOUS;

	private int selectionMode = DEFAULT_SELECTION_MODE;
	/**
	 * Content of the node shown, with the tree disabled, when a refresh finds the root empty; null
	 * means no placeholder is added.
	 */
	private Object placeholder;
	protected InputTreeNode rootNode;
	protected boolean selectable = true;

	private com.evdevel.ui.CustomScrollPane scrollPane;
	private JPanel panel;



	public AbstractTreePanel(InterfaceContext context) {
		this(context, DEFAULT_SELECTION_MODE);
	}

	public AbstractTreePanel(InterfaceContext context, int selectionMode) {
		super(context);
		this.selectionMode = selectionMode;
		rootNode = new InputTreeNode(null, true, "*", false, null, true);
		// initComponents must create the tree, because getTree is read right after it to apply the
		// selection mode.
		initComponents();
		getTree().getSelectionModel().setSelectionMode(this.selectionMode);

	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public JPanel createPanelWithImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
		return getOrCreatePanel(new CleanTreeCellRenderer());
	}
	public JPanel createPanel() {
		return getOrCreatePanel(new CleanTreeCellRenderer());
	}
	
	public JPanel createPanelWithRenderer(TreeCellRenderer renderer , Image backgroundImage) {
		this.backgroundImage = backgroundImage;
		return getOrCreatePanel(renderer);
	}

	/**
	 * The panel is built once; later calls return the cached panel and ignore their renderer, and
	 * a null renderer falls back to CleanTreeCellRenderer.
	 */
	public JPanel getOrCreatePanel(TreeCellRenderer renderer) {
		if (panel == null) {
			buildPanel(renderer != null ? renderer : new CleanTreeCellRenderer());
		}
		return panel;
	}
	
	abstract protected InputTreeModel getTreeModel();
	public TreeNode getRootNode() {
		return (TreeNode) getTreeModel().getRoot();
	}
	
	/**
	 * backgroundImage is read once here and passed to the scroll pane, so it must be set before
	 * the first panel request.
	 */
	private void buildPanel(TreeCellRenderer renderer) {
		panel = new JPanel(new BorderLayout());

		installRenderer(renderer);


		JComponent view = getTreeView();
		view.setOpaque(false);
		scrollPane = new com.evdevel.ui.CustomScrollPane(view, backgroundImage);

		panel.add(scrollPane, BorderLayout.CENTER);
		afterPanelBuilt();
	}

	/**
	 * Before the panel exists the image is only stored for buildPanel; afterwards it goes to the
	 * scroll pane and the field is left unchanged.
	 */
	protected void setBackgroundImage(Image image) 
	{
		if (scrollPane != null)
		{
			scrollPane.SetBackgroundImage(image);
		}
		else
		{
			backgroundImage = image;
		}
	}
	
	protected abstract void afterPanelBuilt();
	protected abstract void initComponents();
	abstract public JTree getTree();
	abstract public JComponent getTreeView();
	
	abstract protected void installRenderer(TreeCellRenderer renderer);
	abstract public void reloadData();
	public void setSelectable(boolean selectable) { this.selectable = selectable; }
	public boolean isSelectable() { return selectable; }
	
	/**
	 * Removes every first-level node from the model root and notifies the tree; does nothing when
	 * the model has no root.
	 */
	synchronized protected void clearTree(){
		InputTreeNode internalRootNode = (InputTreeNode) getTreeModel().getRoot();
		if (internalRootNode != null) {
			internalRootNode.clearChildren();
			getTree().treeDidChange();
		}
		
	}
	
	synchronized protected void addNode(Object node, Object child) {
		addNode(node, child, null);
	}

	synchronized protected void addNode(Object node, Object child,
			Color ncolor) {
		if (node == null)
			return;

		Collection childs = new ArrayList();
		childs.add(child);
		addNode(node, childs, ncolor);
	}

	synchronized protected void addNode(Object node, Collection childs) {
		addNode(node, childs, null);
	}
	
	synchronized protected void addNode(NodeSpec nodeSpec) {
		if (nodeSpec == null)
			return;

		addNode(nodeSpec.getName(), nodeSpec.getChildren(), nodeSpec.getColor());
	}

	
	/**
	 * Finds or creates the first-level node named by name.toString(), then adds one second-level
	 * node per element of children. Only newly created nodes get ncolor; an existing parent keeps
	 * its color. An AddChild failure is logged at FINEST as already in the tree and skipped, so
	 * duplicates do not abort the loop. With null children only the parent is ensured; an empty
	 * collection adds nothing below it.
	 */
	synchronized protected void addNode(Object name, Collection children,
			Color ncolor) {
		if (name == null)
			return;

		Vector newChilds = ((children != null) ? new Vector(children) : null);
		InputTreeNode node = getTreeModel().getNodeByName(name.toString());
		if (node == null) {

			node = new InputTreeNode(newChilds, true, name, false,
					(InputTreeNode) getTreeModel().getRoot(), true);
			node.SetColor(ncolor);
			InputTreeNode internalRootNode = (InputTreeNode) getTreeModel().getRoot();
			try {
				internalRootNode.AddChild(node);
			} catch (Exception e) {
				AbstractApplication.log(Level.FINEST, "Node allready in tree "+ name);
			}
		}

		if (children == null)
			return;

		InputTreeNode childNode = null;
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			Object child = iter.next();
			childNode = new InputTreeNode(null, false, child, false, node, true);
			childNode.SetColor(ncolor);

			try {
				node.AddChild(childNode);
			} catch (Exception e) {
				AbstractApplication.log(Level.FINEST, "Node allready in tree "+ child);
			}
		}
	}
	


	public final void clearTreeSelection() {
		getTree().getSelectionModel().clearSelection();
	}

	/**
	 * Compares the current selection with insPaths as sets of strings. Each selected path deeper
	 * than the root contributes its first-level text followed by either its second-level text or
	 * the separator, so a parent "a" selected alone yields "a/".
	 */
	public final boolean isSelectionDifferent(String[] insPaths) {
		TreePath[] selPaths = getTree().getSelectionPaths();
		// Null or empty insPaths with no selection counts as unchanged; exactly one side empty
		// counts as changed.
		if ((insPaths == null || insPaths.length == 0) && (selPaths == null))
			return false;

		if ((insPaths == null || insPaths.length == 0) && (selPaths != null))
			return true;

		if ((insPaths != null && insPaths.length > 0) && (selPaths == null))
			return true;

		ArrayList selected = new ArrayList();
		int i = 0;
		TreePath path;
		while (selPaths != null && i < selPaths.length) {
			path = selPaths[i];
			if (path.getPathCount() > 1) {
				String name = path.getPathComponent(1).toString();
				name += (path.getPathCount() > 2 ? path.getPathComponent(2)
						.toString() : separator);

				selected.add(name);
			}
			i++;
		}

		List original = null;
		if (insPaths != null)
			original = Arrays.asList(insPaths);
		else
			original = new ArrayList();

		// Mutual containsAll ignores order and duplicates, so ["x","x"] matches ["x"].
		if (!(selected.containsAll(original) && original
				.containsAll(selected)))
			return true;

		return false;
	}

	/**
	 * Same set comparison as isSelectionDifferent, but each selected path becomes a UrlParser
	 * built from parent or parent + separator + child, compared by UrlParser equality. Text that
	 * fails to parse is logged at INFO and left out of the set.
	 */
	public final boolean isSelectionDifferentUrls(UrlParser[] insPaths) {
		TreePath[] selPaths = getTree().getSelectionPaths();
		if ((insPaths == null || insPaths.length == 0) && (selPaths == null))
			return false;

		if ((insPaths == null || insPaths.length == 0) && (selPaths != null))
			return true;

		if ((insPaths != null && insPaths.length > 0) && (selPaths == null))
			return true;

		ArrayList selected = new ArrayList();
		int i = 0;
		TreePath path;
		while (selPaths != null && i < selPaths.length) {
			path = selPaths[i];
			if (path.getPathCount() > 1) {
				String name = path.getPathComponent(1).toString();
				name += (path.getPathCount() > 2 ? separator
						+ path.getPathComponent(2).toString() : "");

				try {
					selected.add(new UrlParser(name, true));
				} catch (MalformedURLException ex) {
					AbstractApplication.log(Level.INFO,
							"Failed to parse URL: " + name
									+ " when checking for selection changes",
							ex);
				}
			}
			i++;
		}

		List original = null;
		if (insPaths != null)
			original = Arrays.asList(insPaths);
		else
			original = new ArrayList();

		if (!(selected.containsAll(original) && original
				.containsAll(selected)))
			return true;

		return false;
	}

	/**
	 * Replaces the selection: for each non-null URL with non-empty text, the node is found by host
	 * and path with query (host alone when the URL is invalid), paths are collected, then added in
	 * one call. URLs with no matching node add nothing.
	 */
	public void selectUrls(UrlParser[] urls) {
		clearTreeSelection();

		Vector collection = new Vector();
		for (int i = 0; urls != null && i < urls.length; i++) {
			if ((urls[i] != null) && (urls[i].getUrl().compareTo("") != 0)) {
				selectPath(urls[i].getHost(), urls[i].isInvalid() ? null
						: urls[i].getPathWithQuery(), collection);
			}
		}

		TreePath[] paths = new TreePath[collection.size()];
		int i = 0;
		for (Iterator iter = collection.iterator(); iter.hasNext();) {
			TreePath element = (TreePath) iter.next();
			paths[i++] = element;
		}
		
		getTree().addSelectionPaths(paths);
	}

	public final boolean selectPath(String parentName, String childName) {
		return selectPath(parentName, childName, (Vector) null);
	}

	/**
	 * With a non-empty parent name the result is whether selectChild found and selected the node.
	 * With a null or empty parent name a search still runs when the tree has rows, but the result
	 * is always false.
	 */
	public final boolean selectPath(String parentName, String childName,
			Vector collection) {

		if (parentName != null && parentName.length() != 0) {
			if ((AbstractApplication.GetApplicationType() == 1)
					&& (childName == null || childName.length() == 0)) {
				return selectChild(parentName, null, collection);
			}

			return selectChild(parentName, childName, collection);
		} else {
			getTreeModel().getNodeByName(parentName);
			if (getTree().getRowCount() > 0)
				selectChild(parentName, childName, collection);
		}
		return false;
	}

	/**
	 * A null collection selects the path immediately; otherwise the path is only collected for a
	 * later batch selection.
	 */
	private void addPath(InputTreeNode node, JTree tree, Vector collection) {
		TreePath path = null;
		InputTreeNode[] nodes = node.getPathNodes();
		path = new TreePath(nodes);
		if (collection != null)
			collection.add(path);
		else
			tree.addSelectionPath(path);

	}

	/**
	 * Returns true if the needed child was found
	 */
	private boolean selectChild(String parentName, String childName,
			Vector collection) {
		// First-level nodes are scanned in order for content text equal to parentName. A match
		// lacking the requested child does not end the scan, so a later parent with the same text
		// can still supply it; a null or empty childName selects the first matching parent.
		InputTreeNode root = (InputTreeNode) getTreeModel().getRoot();
		InputTreeNode child = null;
		JTree tree = getTree();
		Vector childs = root.getChildsAsVector();
		if (childs == null)
			return false;
		Iterator iter = childs.iterator();
		while (iter.hasNext()) {
			child = (InputTreeNode) iter.next();
			if (child != null) {
				if (child.GetContent().toString().equals(parentName)) {
					if (childName != null && childName.length() != 0) {
						InputTreeNode subChild = child
								.GetChildByName(childName);
						if (subChild != null) {
							addPath(subChild, tree, collection);
							return true;
						}
					} else {
						addPath(child, getTree(), collection);
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Returns without marking the panel loaded when the model or its root is missing; otherwise
	 * the update runs directly on the event dispatch thread or is queued onto it.
	 */
	synchronized public void refreshView(){
		if (getTreeModel()==null || getTreeModel().getRoot()==null) return;
		
		// Set loaded regardless pushing the runnable
		if (!loaded) loaded = true;
		if(EventQueue.isDispatchThread()) {
			updateTreeView();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateTreeView();
				}
			});
		}
		return;
	}
	
	/**
	 * An empty root with a placeholder set gets the placeholder as a childless first-level node
	 * and a disabled tree; any other state re-enables the tree. The root is then reported changed
	 * to the model before revalidation and repaint.
	 */
	private void updateTreeView(){
		InputTreeNode internalRootNode = (InputTreeNode) getTreeModel().getRoot();
		if (internalRootNode.getChildCount() == 0 && placeholder != null){
			addNode(placeholder, new ArrayList());
			getTree().setEnabled(false);
		} else {
			getTree().setEnabled(true);
		}
		getTreeModel().valueForPathChanged(new TreePath(internalRootNode), internalRootNode);
		getTree().invalidate();
		getTree().revalidate();
		getTree().repaint();
	}
	
	/**
	 * Root handles appear only when some first-level node has children, so a flat list of parents
	 * shows no expand handles.
	 */
	public void updateRootHandles() {
		getTree().setShowsRootHandles(hasChildNodes(getTree()));
		getTree().revalidate();
		getTree().repaint();
	}
	
	private boolean hasChildNodes(JTree tree) {
		Vector childs = ((InputTreeNode) tree.getModel().getRoot()).getChildsAsVector();
		if (childs != null) {
			for (Iterator iter = childs.iterator(); iter.hasNext();) {
				InputTreeNode child = (InputTreeNode) iter.next();
				if (child.getChildCount() > 0)
					return true;
			}
		}
		return false;
	}
	
	public void setPlaceholder(Object placeholder) {
		this.placeholder = placeholder;
	}
	
	public abstract void applyData(InputValues values);

	
	
}
