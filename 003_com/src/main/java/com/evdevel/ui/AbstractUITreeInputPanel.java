/*
 * Shows input data in a JTree and turns the current selection into an InputValues result.
 * initComponents builds a DefaultInputTreeModel rooted at rootNode and wraps it in a CustomTree.
 * afterPanelBuilt hooks selection changes to reloadData, which reads the selected paths, collects
 * names per top-level parent and passes the result to setInput. The nested model sends structure,
 * insert, remove and change events to its registered listeners, retrying structure notices that
 * fail. Renderer changes are always applied on the event dispatch thread.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputValues;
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

/**
 * This class displays input data contained in a tree structure.
 */
public abstract class AbstractUITreeInputPanel extends AbstractTreePanel
{
    /**
     * Created in initComponents and null until then.
     */
    private JTree tree;
    private DefaultInputTreeModel model;
    
    private final static int DEFAULT_LEVEL = 3;

    /**
     * Creates an AbstractUIInputTree with depth = any
     *
     * @param parent the owner of the panel
     */
    public AbstractUITreeInputPanel(InterfaceContext parent)
    {
        super(parent);
    }

    /**
     * Creates an AbstractUIInputTree
     *
     * @param parent the owner of the panel
     * @param selectionMode the tree selection mode
     */
    public AbstractUITreeInputPanel(InterfaceContext parent, int selectionMode)
    {
        super(parent, selectionMode);
    }

    @Override
    protected InputTreeModel getTreeModel()
    {
        return model;
    }

    @Override
    protected void initComponents()
    {
        model = new DefaultInputTreeModel();
        // The root is set before the tree is built, so the tree sees rootNode as its root from the
        // start.
        model.setRoot(rootNode);

        tree = new CustomTree(getTreeModel());
        // applyRenderer later hides the root and turns handles on, overriding this setting.
        tree.setShowsRootHandles(false);
    }

    @Override
    public JTree getTree()
    {
        return tree;
    }

    /**
     * Returns the component that displays the tree.
     *
     * @return a JTree
     */
    @Override
    public JComponent getTreeView()
    {
        return getTree();
    }

    @Override
    protected void installRenderer(final TreeCellRenderer renderer)
    {
        // always change the renderer on EDT
        if (EventQueue.isDispatchThread())
        {
            applyRenderer(renderer);
        } else
        {
            // Off the event dispatch thread the change is queued, so installRenderer returns
            // before the renderer is applied.
            SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            applyRenderer(renderer);
                        }
                    });
        }
    }

    private void applyRenderer(TreeCellRenderer renderer)
    {
        // fall back to the default renderer when none is given
        tree.setCellRenderer(renderer != null ? renderer : new CleanTreeCellRenderer());
        // With the root hidden, top-level parents show as roots, and the handles let them expand.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
    }

    @Override
    public void afterPanelBuilt()
    {
        // Every selection change, including clearing the selection, rebuilds the input through
        // reloadData.
        TreeSelectionListener listener = new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent tse)
            {
                // reload data on selection
                reloadData();
            }
        };

        getTree().addTreeSelectionListener(listener);
    }

    /**
     * Subclasses can override this to supply the object reloadData fills; the default is a new
     * empty InputValues.
     */
    protected InputValues createResult()
    {
        return new InputValues();
    }

    /**
     * Package selected tree nodes into the result InputValues
     */
    @Override
    public synchronized void reloadData()
    {
        // While the panel is not selectable, selection changes are ignored and no input is set.
        if (!selectable)
        {
            return;
        }

        // This is null when nothing is selected; the loop condition then skips to setInput with an
        // empty result.
        TreePath[] paths =
                getTree().getSelectionPaths();

        InputValues result = createResult();
        for (int i = 0; (paths != null) && (i < paths.length); i++)
        {
            TreePath path = paths[i];

            // parent is the first element in the tree path
            Object parent = (path.getPathCount() > 1) ? path.getPathComponent(1) : null;

            // Component 0 is the hidden root, 1 a top-level parent and 2 a child; deeper
            // components are not read. For example, [root, src, a.txt] adds "a.txt" to the list
            // for "src".
            boolean isFilesChild = (path.getPathCount() > 2);

            if (isFilesChild)
            {
                // add the leaf
                Object child = path.getPathComponent(2);
                String theChild = child.toString();

                // a "/" leaf is stored as the empty string
                theChild = (theChild.compareTo("/") == 0) ? "" : theChild;

                // The second argument is true for a single picked child and false when a whole
                // parent is taken.
                ArrayList list = result.getOrCreateList(parent.toString(), true);
                list.add(theChild);
            } else if (parent != null)
            {
                // a parent is selected: include all its children
                InputTreeNode parentNode =
                        getTreeModel().getNodeByName(parent.toString());

                if (parentNode != null)
                {
                    ArrayList list = result.getOrCreateList(parent.toString(), false);
                    if (parentNode.getChildCount()>0)
                    {
                        for (Enumeration en = parentNode.children(); en.hasMoreElements();)
                        {
                            InputTreeNode childNode = (InputTreeNode) en.nextElement();
                            Object child = childNode.GetContent();
                            child = (child.toString().compareTo("/") == 0) ? "" :
                                    child.toString();
                            list.add(child);
                        }
                    }
                }
            }
        }

        // set input values everywhere
        setInput(result);
    }

    /**
     * Serves InputTreeNode objects to the tree. Structure queries delegate to TreeNode, and each
     * change method builds a TreeModelEvent from the node's path and sends it to every registered
     * listener.
     */
    static class DefaultInputTreeModel implements InputTreeModel
    {
        private InputTreeNode root;
        /**
         * Created on the first addTreeModelListener call.
         */
        private Vector listeners;

        public void setRoot(InputTreeNode root)
        {
            this.root = root;
        }

        public Object getRoot()
        {
            return root;
        }

        public int getChildCount(Object parent)
        {
            TreeNode node = (TreeNode) parent;
            return node.getChildCount();
        }

        public boolean isLeaf(Object node)
        {
            TreeNode treeNode = (TreeNode) node;
            // Nodes that disallow children, or have none, are shown as leaves.
            return !treeNode.getAllowsChildren() || (treeNode.getChildCount() == 0);
        }

        public synchronized void addTreeModelListener(TreeModelListener l)
        {
            if (listeners == null)
            {
                listeners = new Vector();
            }

            // A listener that is already registered is not added twice, so it gets one notice per
            // event.
            if (listeners.contains(l))
            {
                return;
            }

            listeners.add(l);
        }

        public synchronized void removeTreeModelListener(TreeModelListener l)
        {
            if (listeners != null)
            {
                listeners.remove(l);
            }
        }

        public Object getChild(Object parent, int index)
        {
            TreeNode treeNode = (TreeNode) parent;
            return treeNode.getChildAt(index);
        }

        public int getIndexOfChild(Object parent,
                Object child)
        {

            TreeNode treeNode = (TreeNode) parent;
            TreeNode childTreeNode = (TreeNode) child;
            return treeNode.getIndex(childTreeNode);
        }

        public synchronized void valueForPathChanged(TreePath path, Object newValue)
        {
            if (listeners == null)
            {
                return;
            }

            // newValue is not stored: it is treated as an InputTreeNode whose subtree is announced
            // as changed. Nothing happens while no listener is registered, and failures are logged
            // at INFO.
            InputTreeNode node = (InputTreeNode) newValue;
            try
            {
                fireStructureChanged(node);
            } catch (Exception exc)
            {
                AbstractApplication.log(Level.INFO, "Exception during AbstractUIInputTree notifyTreeStructureChanged " + node, exc);
            }
        }

        public synchronized void addNode(InputTreeNode node)
        {
            TreeModelEvent event = new TreeModelEvent(this, node.getPathNodes());
            fireNodesInserted(event);
        }

        public synchronized void removeNode(InputTreeNode node)
        {
            TreeModelEvent event = new TreeModelEvent(this, node.getPathNodes());
            fireNodesRemoved(event);
        }

        public synchronized void fireStructureChanged(InputTreeNode node)
        {
            TreeModelEvent event = new TreeModelEvent(this, node.getPathNodes());
            fireStructureChanged(event);
        }

        public synchronized void fireNodesChanged(InputTreeNode node)
        {
            TreeModelEvent event = new TreeModelEvent(this, node.getPathNodes());
            fireNodesChanged(event);
        }

        public synchronized void fireNodesChanged(TreeModelEvent event)
        {
            // Listeners are notified in the order they were registered.
            for (int i = 0; i < listeners.size(); i++)
            {
                TreeModelListener listener =
                        (TreeModelListener) listeners.elementAt(i);
                listener.treeNodesChanged(event);
            }
        }

        public synchronized void fireNodesInserted(TreeModelEvent event)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                TreeModelListener listener =
                        (TreeModelListener) listeners.elementAt(i);
                listener.treeNodesInserted(event);
            }
        }

        public synchronized void fireNodesRemoved(TreeModelEvent event)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                TreeModelListener listener =
                        (TreeModelListener) listeners.elementAt(i);
                listener.treeNodesRemoved(event);
            }
        }

        public synchronized void fireStructureChanged(TreeModelEvent event)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                TreeModelListener listener =
                        (TreeModelListener) listeners.elementAt(i);
                boolean OK = true;
                int kRetry = 0;
                // Each listener gets up to four attempts. After a failure kRetry grows and the
                // thread sleeps 200 ms; once kRetry reaches 4 the loop moves on to the next
                // listener. An interrupted sleep is ignored, and the model's lock stays held
                // during the sleeps.
                do
                {
                    try
                    {
                        OK = true;
                        listener.treeStructureChanged(event);
                    } catch (Exception exc)
                    {
                        OK = false;
                        kRetry++;
                        AbstractApplication.log(Level.INFO, "AbstractUIInputTree Refresh Retry #" + kRetry);
                        try
                        {
                            Thread.sleep(200);
                        } catch (InterruptedException ex)
                        {
                            ;
                        }
                    }
                } while (!OK && kRetry <= 3); // at most 3 retries
            }
        }

        public InputTreeNode getNodeByName(String name)
        {
            // With no root set yet the lookup yields null, which reloadData treats as no node.
            if (root == null)
            {
                return null;
            }

            return root.GetChildByName(name);
        }
    }

    /**
     * JTree whose selection setters also scroll the selected row or path into view.
     */
    public static class CustomTree extends JTree
    {
        public CustomTree(TreeModel treeModel)
        {
            super(treeModel);
        }

        public void setSelectionRow(int row)
        {
            super.setSelectionRow(row);
            // Scrolls after selecting, so the selected row becomes visible.
            scrollRowToVisible(row);
        }

        public void setSelectionPath(TreePath path)
        {
            // Any exception from selecting or scrolling is logged at INFO and not passed to the
            // caller.
            try
            {
                super.setSelectionPath(path);
                scrollPathToVisible(path);
            } catch (Exception exc)
            {
                AbstractApplication.log(Level.INFO, "Exception occured while setting selection path : AbstractUIInputTreePanel.setSelectionPath(TreePath) method", exc);
            }
        }

        public void addSelectionPath(TreePath path)
        {
            try
            {
                super.addSelectionPath(path);
                scrollPathToVisible(path);
            } catch (Exception exc)
            {
                // On failure the tree is revalidated before logging, which setSelectionPath does
                // not do.
                revalidate();
                AbstractApplication.log(Level.INFO, "Exception occured while adding selection path : AbstractUIInputTreePanel.addSelectionPath(TreePath) method", exc);
            }
        }
    }
}
