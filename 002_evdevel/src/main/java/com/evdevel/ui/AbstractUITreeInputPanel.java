/*
 * Presents input choices as a JTree and turns the user's selection into a DataFilterSetting.
 * initTree wraps the inherited rootNode in a NodeTreeModel and a CustomTree; the selection
 * listener calls collectSelection, which reads the selected paths, groups the second-level node
 * names by their top-level type node and passes the result to applySelection. NodeTreeModel serves
 * the tree from TreeNode objects and notifies registered listeners, retrying structure-change
 * notices that throw. CustomTree scrolls each new selection into view and logs exceptions from
 * selection calls instead of passing them on.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.ui.util.CleanTreeCellRenderer;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public abstract class AbstractUITreeInputPanel extends AbstractUIInputPanel {
    private JTree tree;
    private NodeTreeModel treeModel;
    /**
     * Number of retries after a listener's first failed structure-change notice.
     */
    private static final int MAX_RETRIES = 3;

    public AbstractUITreeInputPanel(ReportPanel panel) {
        super(panel);
    }

    public AbstractUITreeInputPanel(ReportPanel panel, int listSelectionModel) {
        super(panel, listSelectionModel);
    }

    @Override
    protected UITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    protected void initTree() {
        // The model keeps rootNode as it is at this moment.
        treeModel = new NodeTreeModel();
        treeModel.setRoot(rootNode);
        tree = new CustomTree(getTreeModel());
        tree.setShowsRootHandles(false);
    }

    @Override
    public JTree getTree() {
        return tree;
    }

    @Override
    public JComponent getComponent() {
        return getTree();
    }

    @Override
    protected void setCellRendererSafely(final TreeCellRenderer renderer) {
        // Swing components should be changed only on the event dispatch thread, so calls from
        // other threads are posted with invokeLater and applied later.
        if (EventQueue.isDispatchThread()) {
            applyCellRenderer(renderer);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    applyCellRenderer(renderer);
                }
            });
        }
    }

    /**
     * A null renderer falls back to CleanTreeCellRenderer. Hiding the root and showing handles
     * makes each top-level type node look like its own expandable root.
     */
    private void applyCellRenderer(TreeCellRenderer renderer) {
        tree.setCellRenderer(renderer != null ? renderer : new CleanTreeCellRenderer());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
    }

    @Override
    public void addSelectionListener() {
        TreeSelectionListener listener = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                collectSelection();
            }
        };
        getTree().addTreeSelectionListener(listener);
    }

    protected DataFilterSetting createSelectionData() {
        return new DataFilterSetting();
    }

    @Override
    public synchronized void collectSelection() {
        // While collection is switched off, tree selection events leave the applied selection
        // unchanged.
        if (!selectionEnabled) {
            return;
        }

        TreePath[] paths = getTree().getSelectionPaths();
        DataFilterSetting selection = createSelectionData();

        // Path component 0 is the hidden root, 1 the type node and 2 a value under it; deeper
        // components are ignored, so selecting root/Files/docs/a.txt records only "docs" under
        // "Files". A null paths array skips the loop and applies an empty selection.
        for (int i = 0; paths != null && i < paths.length; i++) {
            TreePath path = paths[i];
            Object type = path.getPathCount() > 1 ? path.getPathComponent(1) : null;
            if (path.getPathCount() > 2) {
                String child = path.getPathComponent(2).toString();
                // The value "/" is stored as the empty string.
                selection.getList(type.toString(), true).add(child.compareTo("/") == 0 ? "" : child);
            } else if (type != null) {
                UITreeNode typeNode;
                // Type nodes are looked up by name in the model, so a name that is not found
                // contributes nothing.
                typeNode = getTreeModel().findNode(type.toString());

                if (typeNode != null) {
                    ArrayList scopes = selection.getList(type.toString(), false);

                    if (typeNode.getChildCount() > 0) {
                        for (Enumeration e = typeNode.children(); e.hasMoreElements();) {
                            String value = ((UITreeNode) e.nextElement()).getUserObject().toString();
                            scopes.add(value.compareTo("/") == 0 ? "" : value);
                        }
                    }
                }
            }
        }

        applySelection(selection);
    }

    /**
     * Serves the JTree from UITreeNode objects under root; each fire method wraps a node's path in
     * a TreeModelEvent and hands it to every registered listener.
     */
    static class NodeTreeModel implements UITreeModel {

        private UITreeNode root;

        /**
         * Created on the first addTreeModelListener call; a listener already present is not added
         * again.
         */
        private Vector listeners;

        public void setRoot(UITreeNode newRoot) {
            root = newRoot;
        }

        public Object getRoot() {
            return root;
        }

        public int getChildCount(Object node) {
            return ((TreeNode) node).getChildCount();
        }

        public boolean isLeaf(Object aNode) {
            TreeNode node = (TreeNode) aNode;
            // A node that allows children but currently has none is still shown as a leaf.
            return (node.getAllowsChildren() == false || node.getChildCount() == 0);
        }

        public synchronized void addTreeModelListener(TreeModelListener listener) {
            if (listeners == null) {
                listeners = new Vector();
            }
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }

        public synchronized void removeTreeModelListener(TreeModelListener lis) {
            if (listeners != null) {
                listeners.remove(lis);
            }
        }

        public Object getChild(Object node, int index) {
            return ((TreeNode) node).getChildAt(index);
        }

        public int getIndexOfChild(Object parent, Object child) {
            return ((TreeNode) parent).getIndex((TreeNode) child);
        }

        /**
         * Treats newValue as the changed node and fires a structure change for it instead of
         * storing a value; with no listeners it returns early, and any exception is logged at
         * INFO.
         */
        public synchronized void valueForPathChanged(TreePath path, Object newValue) {
            if (listeners == null) {
                return;
            }
            UITreeNode selectedNode = (UITreeNode) newValue;
            try {
                fireStructureChanged(selectedNode);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Exception during AbstractUIInputTree notifyTreeStructureChanged " + selectedNode, e);
            }
        }

        public synchronized void fireNodeInserted(UITreeNode node) {
            fireNodesInserted(new TreeModelEvent(this, node.getPath()));
        }

        public synchronized void fireNodeRemoved(UITreeNode node) {
            fireNodesRemoved(new TreeModelEvent(this, node.getPath()));
        }

        public synchronized void fireStructureChanged(UITreeNode node) {
            fireStructureChangedWithRetry(new TreeModelEvent(this, node.getPath()));
        }

        public synchronized void fireNodeChanged(UITreeNode node) {
            fireNodesChanged(new TreeModelEvent(this, node.getPath()));
        }

        public synchronized void fireNodesChanged(TreeModelEvent e) {
            for (int i = 0; i < listeners.size(); i++) {
                ((TreeModelListener) listeners.elementAt(i)).treeNodesChanged(e);
            }
        }

        public synchronized void fireNodesInserted(TreeModelEvent e) {
            for (int i = 0; i < listeners.size(); i++) {
                ((TreeModelListener) listeners.elementAt(i)).treeNodesInserted(e);
            }
        }

        public synchronized void fireNodesRemoved(TreeModelEvent e) {
            for (int i = 0; i < listeners.size(); i++) {
                ((TreeModelListener) listeners.elementAt(i)).treeNodesRemoved(e);
            }
        }

        /**
         * Each listener is called until its call succeeds or retries exceed MAX_RETRIES, sleeping
         * 200 ms after each failure: with MAX_RETRIES at 3, a listener that always throws is
         * called 4 times over about 800 ms before the next listener is tried. An interrupt during
         * the sleep is ignored.
         */
        public synchronized void fireStructureChangedWithRetry(TreeModelEvent e) {
            for (int i = 0; i < listeners.size(); i++) {
                TreeModelListener listener = (TreeModelListener) listeners.elementAt(i);
                boolean success = false;
                int retries = 0;
                while (!success) {
                    try {
                        listener.treeStructureChanged(e);
                        success = true;
                    } catch (Exception ex) {
                        success = false;
                        retries++;
                        AbstractApplication.log(Level.INFO, "AbstractUIInputTree Refresh Retry #" + retries);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ie) {
                        }
                    }
                    if (success || retries > MAX_RETRIES) {
                        break;
                    }
                }
            }
        }

        public UITreeNode findNode(String name) {
            // A null root yields null instead of a search.
            return (root == null ? null : root.findNode(name));
        }
    }

    /**
     * Keeps the newly selected row or path scrolled into view.
     */
    public static class CustomTree extends JTree {

        public CustomTree(TreeModel model) {
            super(model);
        }

        @Override
        public void setSelectionRow(int row) {
            super.setSelectionRow(row);
            scrollRowToVisible(row);
        }

        /**
         * Exceptions from selecting or scrolling are logged at INFO and not rethrown, so the
         * caller continues with whatever selection the tree kept.
         */
        @Override
        public void setSelectionPath(TreePath p_add) {
            try {
                super.setSelectionPath(p_add);
                scrollPathToVisible(p_add);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Exception occured while setting selection path : AbstractUIInputTreePanel.setSelectionPath(TreePath) method", e);
            }
        }

        @Override
        public void addSelectionPath(TreePath p_add) {
            try {
                super.addSelectionPath(p_add);
                scrollPathToVisible(p_add);
            } catch (Exception e) {
                // After a failed add, the tree is revalidated before the exception is logged.
                this.revalidate();
                AbstractApplication.log(Level.INFO, "Exception occured while adding selection path : AbstractUIInputTreePanel.addSelectionPath(TreePath) method", e);
            }
        }

    }

}
