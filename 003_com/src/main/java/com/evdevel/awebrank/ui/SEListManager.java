/*
 * A modal Swing dialog that shows the stored search-engine lists (IdFilterRule) as a tree. Each
 * list is a top-level node, and the list's included engine ids become its child nodes. Engines in
 * the list's excluded set are drawn disabled. The dialog sorts mSELists and rebuilds it into
 * mModel in BuildTreeModel, and it changes that list in place. Create, edit, rename and delete
 * save through Application.GetStorage() and then call RefreshTree to rebuild the tree, while
 * toggling activation saves and only repaints. Lists are created or edited in the inner EditList
 * dialog, which wraps SelectSearchEngines; a new list can also be seeded with the engines assigned
 * to projects picked in NewFromProjectDialog. Read-only mode keeps every selection-dependent
 * button disabled.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.AwrProjectLoader;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Search Engine list manager
 *
 */
public class SEListManager extends JDialog
{
    /** Tree that lists all the Search Engine lists */
    private JTree mSEListTree;

    /** Tree model */
    private DefaultTreeModel mModel;

    /** List of Search Engine lists */
    private ArrayList mSELists;

    /**
     * Toggles the enabled state of the selected list or the active state of the selected engine;
     * its text switches between kActivate and kDectivate in RefreshTreeActivation.
     */
    private JButton mActivateList;

    private JButton mEdit;

    private JButton mDelete;

    private JButton mAdd;

    private JButton mClose;

    private JButton mRename;

    /**
     * Opens SEListAssign for the list that owns the current selection, even when an engine child
     * is selected.
     */
    private JButton mAssign;

    /**
     * Passed on to SelectSearchEngines and to the project loader in NewFromProject.
     */
    private Project mProject;

    /**
     * When true, ActivateButtons forces the five selection-dependent buttons off and the selection
     * handler skips relabelling; mAdd and mClose are not affected.
     */
    private boolean mReadOnly = false;

    /** Modified search engine properties (for editing) */
    ArrayList mModifiedSeProps;

    /**
     * kActivate is the label shown while the selected list or engine is inactive, and kDectivate
     * while it is active.
     */
    private static final String kActivate = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "buttons.activate");
    private static final String kDectivate = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.inactive");

    /**
     * Sorts by toString(), so lists, SearchEngineNode (its name) and ProjectItem (its name) are
     * all ordered by their displayed text.
     */
    private static final ToStringComparator kToStringComparator = new ToStringComparator();

    /**
     * Ctor
     * @param modifiedSeProps modified properties for search engines, used when editing
     */
    public SEListManager(Project project, boolean pReadOnly, ArrayList modifiedSeProps)
    {
        // Modal, owned by the main frame, so Show() blocks until the dialog is hidden.
        super(UserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selist.manager"), true);

        mReadOnly = pReadOnly;
        mProject = project;
        // This dialog sorts this list, appends new lists to it and removes deleted ones from it
        // directly.
        mSELists = Application.GetStorage().getSeLists();
        mModifiedSeProps = modifiedSeProps;
        // Must run before the JTree is created, because it is what assigns mModel.
        BuildTreeModel();
        
        mSEListTree = new JTree(mModel);
        mSEListTree.setCellRenderer(new TreeRenderer());
        mSEListTree.setShowsRootHandles(true);
        mSEListTree.setRootVisible(false);
        // Single selection keeps GetSelectedList, activation and the assign action working on
        // exactly one path.
        mSEListTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mSEListTree.addTreeSelectionListener(new TreeSelectionHandler());
        
        mActivateList = new JButton(kActivate);
        // Disabled until a tree row is selected and the mouse is released over the tree, or
        // RefreshTree runs with a selection.
        mActivateList.setEnabled(false);
        mActivateList.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoClickActivate();
            }
        });
        
        // For quick ExpandAll/Collapse all tree nodes
        mSEListTree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent ev)
            {
                showPopupMenu(ev);
            }

            // Button enabling is tied to the mouse release here; TreeSelectionHandler only
            // relabels the activate button.
            public void mouseReleased(MouseEvent ev) 
            {
                showPopupMenu(ev);
                ActivateButtons(mSEListTree.getSelectionCount() > 0);
            }

            private void showPopupMenu(MouseEvent ev)
            {
                // Both press and release call this, because Swing platforms differ in which of the
                // two events is the popup trigger.
                if (!ev.isPopupTrigger()) return;
                
                JPopupMenu expandMenu = new JPopupMenu();
                
                JMenuItem expand = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "expand"));
                expand.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        ExpandAllNodes();
                    }
                });
                
                JMenuItem collapse = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "collapse"));
                collapse.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        CollapseAllNodes();
                    }
                });
                
                expandMenu.add(expand);
                expandMenu.add(collapse);
                expandMenu.show(ev.getComponent(), ev.getX(), ev.getY());
            }

        });
        // Runs after mSEListTree is assigned, which ExpandAllNodes needs.
        ExpandAllNodes();
        
        JPanel cont = (JPanel) getContentPane();
        cont.setLayout(new BorderLayout(3, 3));
        cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.list")));
        JScrollPane scroll = new CustomScrollPane(mSEListTree);
        top.add(scroll, "Center");
        
        cont.add(top, "Center");
        
        mClose = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.close"));
        mClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        
        JPanel bottom = new JPanel(new FlowLayout());
        bottom.add(mClose);
        cont.add(bottom, "South");
        // BuildControlButtons creates mEdit, mDelete, mAdd, mRename and mAssign, which
        // ActivateButtons touches, so it has to run before any mouse release can call
        // ActivateButtons.
        cont.add(BuildControlButtons(), "East");
    }
   
    /**
     * Activate buttons based on Search Engine list selection
     * @param enable flag that indicates if list selected 
     */
    private void ActivateButtons(boolean enable)
    {
        // Read-only mode overrides the caller's flag, so no selection can enable these buttons.
        if (mReadOnly)
            enable = false;
        
        mAssign.setEnabled(enable);
        mDelete.setEnabled(enable);
        mEdit.setEnabled(enable);
        mActivateList.setEnabled(enable);
        mRename.setEnabled(enable);
    }

    /**
     * Build control buttons
     * @return panel with buttons
     */
    private JPanel BuildControlButtons()
    {
        mEdit = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.edit"));
        mDelete = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.delete"));
        mAdd = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.selist.create"));
        mRename = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.rename"));
        mAssign = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "assign.headerfooter.template") + "...");
        // Safe only here, after all five buttons exist; mActivateList was already created in the
        // constructor.
        ActivateButtons(false);
        
        JPanel cont = new JPanel(new BorderLayout());
        // Seven rows match the seven components added below, including the blank label used as a
        // spacer.
        JPanel buttons = new JPanel(new GridLayout(7, 1, 3, 3));
        cont.add(buttons, BorderLayout.NORTH);
        
        mAdd.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The create button opens a popup with two choices: an empty new list, or a list
                // seeded from projects.
                JPopupMenu createOptions = new JPopupMenu();
                JMenuItem defaultSelection = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "create.simple"));
                defaultSelection.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        New();
                    }
                });
                
                createOptions.add(defaultSelection);
                
                
                JMenuItem projectSelection = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "create.from.prj"));
                projectSelection.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        NewFromProject();
                    }
                });
                
                createOptions.add(projectSelection);
                // Placed at (0, button height), so the menu drops just below the button.
                createOptions.show(mAdd, 0, mAdd.getHeight());
            }
        });
        
        mEdit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Edit();
            }
        });
        
        mRename.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Rename();
            }
        });
        
        mDelete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Delete();
            }
        });
        
        mAssign.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                IdFilterRule selected = GetSelectedList();
                if (selected == null)
                    return;
                
                new SEListAssign(SEListManager.this, selected);
            }
        });
        
        buttons.add(mAdd);
        buttons.add(mEdit);
        buttons.add(mRename);
        buttons.add(mActivateList);
        // An empty label leaves a gap that separates Delete and Assign from the other buttons.
        buttons.add(new JLabel());
        buttons.add(mDelete);
        buttons.add(mAssign);
        
        return cont;
    }

    /**
     * Show manager
     */
    public void Show()
    {
        setSize(400, 400);
        setLocationRelativeTo(UserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Refresh search engine tree
     */
    private void RefreshTree()
    {
        // Builds a fresh model from mSELists, re-sorting it, and then re-expands every node and
        // re-evaluates the buttons from whatever selection the tree still has.
        BuildTreeModel();
        mSEListTree.setModel(mModel);
        mSEListTree.repaint();
        ExpandAllNodes();
        ActivateButtons(mSEListTree.getSelectionCount() > 0);
    }
    
    /**
     * Build model for search engine tree
     */
    private void BuildTreeModel()
    {   
        // first of all, sort engine list by name
        Collections.sort(mSELists, kToStringComparator);
        
        // The root has no user object and is hidden by setRootVisible(false), so its children
        // appear as top-level rows.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        for (IdFilterRule seList : (ArrayList<IdFilterRule>)mSELists)
        {
            // The list node's user object is the IdFilterRule itself, so the renderer draws it
            // with the list's toString().
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(seList);
            
            IntHashSet included = seList.getIncluded();
            IntHashSet excluded = seList.getExcluded();
            
            ArrayList subNodes = new ArrayList();
            
            // Only included ids become children, and the excluded set only decides each child's
            // active flag. For example, included {3,7} and excluded {7} give two children, with
            // engine 7 inactive and drawn disabled.
            int ids[] = included.getKeys();
            
            for (int id : ids)
            {
                SearchEngineNode seNode = new SearchEngineNode();
                ISearchEngine se = SearchEngineRegistry.getInstance().getEngineById(id);
                // Ids the registry does not know are skipped and are not shown, but they remain in
                // the list's included set.
                if (se != null)
                {
                    seNode.name = SearchEngineRegistry.getInstance().getDisplayNameById(id);
                    seNode.engineId = id;
                    seNode.active = !excluded.contains(id);
                    // The icon is looked up through the engine using its sub-engine name, so
                    // engines that share an implementation can still show different images.
                    seNode.icon = se.GetImage(SearchEngineRegistry.getInstance().getSubEngineName(id));
                    subNodes.add(seNode);
                }
            }
            
            // sort search engines by name
            Collections.sort(subNodes, kToStringComparator);
            
            // Children are added only after sorting by display name, so each list's engines appear
            // alphabetically.
            for (SearchEngineNode nodeObj : (ArrayList<SearchEngineNode>)subNodes)
                node.add(new DefaultMutableTreeNode(nodeObj));
            
            root.add(node);
        }

        // Each call creates a new model that the caller must set on the tree, as RefreshTree does.
        mModel = new DefaultTreeModel(root);
    }

    /**
     * Expand all nodes of search engine tree
     */
    public void ExpandAllNodes()
    {
        // Expanding can disturb the selection, so the selection is saved first and restored
        // afterwards.
        TreePath path = mSEListTree.getSelectionPath();

        try
        {
            // getRowCount() is re-read on each pass, because expanding a row inserts its children
            // below it; this also lets the loop reach nested rows that have just become visible.
            for (int i = 0; i < mSEListTree.getRowCount(); i++)
                mSEListTree.expandRow(i);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            // The failure is only logged at FINE, and the saved selection is still restored below.
            AbstractApplication.log(Level.FINE, "Cannot expand tree!", aioobe);
        }

        mSEListTree.setSelectionPath(path);
    }

    /**
     * Collapse all nodes of search engine tree
     */
    public void CollapseAllNodes()
    {
        TreePath path = mSEListTree.getSelectionPath();
        try
        {
            // Collapsing row i removes its child rows, so the next index lands on the next
            // top-level row; the re-read row count stops the loop.
            for (int i = 0; i < mSEListTree.getRowCount(); i++)
                mSEListTree.collapseRow(i);
        }
        catch (ArrayIndexOutOfBoundsException aioobe)
        {
            AbstractApplication.log(Level.FINE, "Cannot collapse tree!", aioobe);
        }
        mSEListTree.setSelectionPath(path);
    }

    /**
     * Edit search engine list
     */
    private void Edit()
    {
        // Does nothing when nothing is selected; otherwise it edits the list that owns the
        // selection.
        IdFilterRule list = GetSelectedList();
        if (list != null)
            new EditList(list).Show();
    }
    
   /** 
    * Get selected search engine list
    * @return selected list, or the list of the selected search engine; <code>null</code> if nothing is selected
    */
    private IdFilterRule GetSelectedList()
    {
        TreePath selectedPath = mSEListTree.getSelectionPath();
        if (selectedPath == null)
            return null;

        // With single selection, the last path component is the selected node.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();

        // The user object is either an IdFilterRule (a list row) or a SearchEngineNode, whose
        // parent node holds the list; the hidden root is never selectable.
        Object seObj = treeNode.getUserObject();
        IdFilterRule list = null;
        if (seObj instanceof IdFilterRule)
        {
            list = (IdFilterRule)seObj;
        }
        else
        {
            // can only be a search engine
            list = (IdFilterRule)((DefaultMutableTreeNode)treeNode.getParent()).getUserObject();   
        }
        
        return list;
    }
    
    /**
     * Create new Search Engine list
     */
    private void New()
    {
        // Passing null makes EditList open as a new list and ask for a name when OK is pressed.
        new EditList(null).Show();
    }

    /**
     * Rename selected Search Engine list
     */
    private void Rename()
    {
        IdFilterRule selList = GetSelectedList();
        if (selList == null)
            return;

        // The current name is suggested, and the list itself is passed as listIgnore, so keeping
        // the same name does not count as a duplicate.
        String newListName = GetValidTemplateName(this, selList.getName(), selList);
        if (newListName != null)
        {
            selList.setName(newListName);
            // The rename is saved straight away; the refresh that follows re-sorts the tree under
            // the new name.
            Application.GetStorage().saveSeList(selList, null);
            
            RefreshTree();
        }
    }
    
    /**
     * Delete selected Search Engine list
     */
    private void Delete()
    {
        IdFilterRule list = GetSelectedList();
        // Only an explicit YES goes ahead; closing the confirmation dialog counts as no.
        if (list != null && JOptionPane.showConfirmDialog(this, LocalizedStrings.format(Application.getResourceBundle(), "manager.delete", list.getName()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            // The list is deleted from storage by id and from the in-memory list by reference,
            // then the tree is rebuilt without it.
            Application.GetStorage().deleteSeList(list.getId());
            mSELists.remove(list);
            RefreshTree();
        }
    }

    /**
     * Prompt the user for a SE list name, asking again if the name is empty or duplicate
     * @param parent Parent for nested dialogs.
     * @param name first name to suggest
     * @param listIgnore ignore this list
     * @return chosen name of the template, <code>null</code> if canceled
     */
    private String GetValidTemplateName(Component parent, String name, IdFilterRule listIgnore)
    {
        // showInputDialog returns null on cancel, which ends the prompt loop with null.
        String newListName = JOptionPane.showInputDialog(parent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "new.template.name"), name);

        if (newListName == null)
            return null;

        // The input is trimmed, so an entry of only spaces counts as empty, and a name like "  A "
        // is stored as "A".
        newListName = newListName.trim();
        
        if ((newListName.length() == 0))
        {
            // empty name
            JOptionPane.showMessageDialog(parent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.emptyrename"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            // Re-prompts by recursion with the original suggestion; each rejected entry adds one
            // stack frame until a valid name or a cancel.
            return GetValidTemplateName(parent, name, listIgnore);
        }
        else
        {
           // The match is exact and case-sensitive via equals(), so "Main" and "main" can coexist;
           // listIgnore is compared by identity.
           for (IdFilterRule seList : (ArrayList<IdFilterRule>)mSELists)
           {
               if (seList != listIgnore && seList.getName().equals(newListName))
               {
                   // another with the same name
                   JOptionPane.showMessageDialog(parent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "duplicate.name"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                   // Re-prompts with the rejected name as the suggestion, so the user can amend it
                   // instead of retyping it.
                   return GetValidTemplateName(parent, newListName, listIgnore);
               }
           }
        }

        return newListName;
    }
    
    /**
     * Tree selection listener 
     */
    class TreeSelectionHandler implements TreeSelectionListener
    {
        public void valueChanged(TreeSelectionEvent e)
        {
            // In read-only mode the activate button keeps its label, since it stays disabled
            // anyway.
            if (mReadOnly)
                return;
            
            RefreshTreeActivation();
        }
    }

    /**
     * Renderer for search engine tree
     */
    private static class TreeRenderer extends DefaultTreeCellRenderer
    {
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean lea, int row, boolean hasFocus)
        {
            // The superclass sets the text, colours and an enabled state taken from the tree;
            // below, only the icon and, for some nodes, the enabled look are overridden.
            Component rend = super.getTreeCellRendererComponent(tree, value, sel, expanded, lea, row, hasFocus);

            if (value instanceof DefaultMutableTreeNode)
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

                Object seObj = node.getUserObject();

                if (seObj instanceof SearchEngineNode)
                {
                    SearchEngineNode seNode = (SearchEngineNode)seObj;
                    
                    // Inactive engines are drawn disabled; for active ones the enabled state
                    // already set by the superclass call stays in place.
                    setIcon(seNode.icon);

                    if (!seNode.active)
                        setEnabled(false);
                }
                else if (seObj instanceof IdFilterRule)
                {
                    IdFilterRule seList = (IdFilterRule)seObj;
                    setIcon(ResourceIcons.iconFile);
                    // A list row looks disabled exactly when the list itself is disabled.
                    setEnabled(seList.isEnabled());
                }
            }

            return rend;
        }
    }

    /** 
     * Label for nodes in search engines tree
     */
    private static class SearchEngineNode
    {
        /** Search engine name */
        public String name;
        /** Search engine icon */
        public ImageIcon icon;
        /** Search engine active flag */
        public boolean active;
        /** Search engine id */
        public int engineId;
        
        /**
         * The returned name is both the tree label and the sort key used by kToStringComparator.
         */
        public String toString()
        {
            return name;
        }
    }

    /**
     * Search engine list editor
     */
    class EditList extends EscapeDialog
    {
        /** {@link SelectSearchEngines} control */
        private SelectSearchEngines mSelectSearchEngines;

        /** List that was edited */
        private IdFilterRule mSEList;

        private JButton mOK;

        private JButton mCancel;

        /**
         * Id -1 marks an unsaved list (as built by NewFromProject), so that case also gets the
         * "new list" title.
         */
        public EditList(IdFilterRule seList)
        {
            super(SEListManager.this, 
                    (seList == null || seList.getId() == -1) ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "new.se.list") : LocalizedStrings.format(Application.getResourceBundle(), "edit.se.list", seList.getName()),
                    true);

            mSEList = seList;

            // The ids are copied as boxed Integers into plain lists, which is the form
            // SelectSearchEngines is given.
            ArrayList included = new ArrayList();
            ArrayList excluded = new ArrayList();
            
            if (mSEList != null)
            {
                int ids[] = mSEList.getIncluded().getKeys();
                for (int id : ids)
                    included.add(id);
               
                int idsEx[] = mSEList.getExcluded().getKeys();
                for (int id : idsEx)
                    excluded.add(id);
            }

            // Shares mModifiedSeProps with the selector, so engine property changes made here go
            // to the list handed in by this manager's creator.
            mSelectSearchEngines = new SelectSearchEngines(mProject, included, excluded, false, mModifiedSeProps);

            mOK = new JButton(UserInterface.okLabel);
            mCancel = new JButton(UserInterface.cancelLabel);

            JPanel controls = new JPanel(new FlowLayout());

            controls.add(mOK);
            controls.add(mCancel);

            mOK.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    DoOk();
                }
            });

            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Cancel only hides the dialog, so mSEList and storage stay unchanged.
                    setVisible(false);
                }
            });

            JPanel cont = (JPanel)getContentPane();
            cont.setLayout(new BorderLayout(3, 3));
            cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            cont.add(controls, BorderLayout.SOUTH);
            cont.add(mSelectSearchEngines.createMainPanel(), BorderLayout.CENTER);
        }

        /**
         * Ok button implementation. Asks for list name if the list is new.
         */
        private void DoOk()
        {
            // validate user selection
            if (mSelectSearchEngines.getSelectedIds().size() == 0)
            {
                // A list must contain at least one engine; the editor stays open for correction.
                JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "selist.nose"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // For a list seeded from projects (id -1), a new IdFilterRule is built under the
            // chosen name, and the engine settings are then taken from the selector.
            if (mSEList == null || mSEList.getId() == -1) // new
            {
                // Passing null for listIgnore checks the name against every existing list; a
                // cancel leaves the editor open.
                String name = GetValidTemplateName(this, null, null);
                if (name == null)
                    return;

                // Appended to mSELists so later duplicate checks and the rebuilt tree include it;
                // RefreshTree sorts it into place.
                mSEList = new IdFilterRule(name);
                mSELists.add(mSEList);
            }
            
            // The included and excluded sets are replaced wholesale by the selector's current
            // state.
            mSEList.setIncluded(mSelectSearchEngines.getSelectedIds());
            mSEList.setExcluded(mSelectSearchEngines.getInactiveIds());
            
            // Engine properties are persisted before the list is saved and the tree rebuilt.
            mSelectSearchEngines.persistEngineInfo();
            
            Application.GetStorage().saveSeList(mSEList, null);
            setVisible(false);
            SEListManager.this.RefreshTree();
        }

        /**
         * Show editor
         */
        public void Show()
        {
            // A fixed 600x400 size, centred over the manager.
            setSize(600, 400);
            setLocationRelativeTo(SEListManager.this);
            setVisible(true);
        }
    }
    
    /**
     * Changes text on activate button based on current selected node type (list, or search engine)
     */
    public void RefreshTreeActivation()
    {
        // Each early return leaves the button label as it was.
        TreePath selPath = mSEListTree.getSelectionPath();
        if (selPath == null)
            return;

        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
        if (treeNode == null)
            return;
        
        Object listObj = treeNode.getUserObject();
        // The hidden root is the only node built without a user object.
        if (listObj == null)
            return;
        
        if (listObj instanceof IdFilterRule)
        {
            IdFilterRule seList = (IdFilterRule)listObj;
            if (seList.isEnabled())
                mActivateList.setText(kDectivate);
            else
                mActivateList.setText(kActivate);
        }
        else
        {
            // Any non-list user object here was created by BuildTreeModel as a SearchEngineNode.
            SearchEngineNode engineNode = (SearchEngineNode)listObj;
            if (engineNode.active)
                mActivateList.setText(kDectivate);
            else
                mActivateList.setText(kActivate);
        }
    }
    
    /**
     * Toggles the selected list's enabled flag, or the selected engine's active flag within its
     * parent list, saves the list and relabels the button.
     */
    private void DoClickActivate()
    {
        TreePath selPath = mSEListTree.getSelectionPath();
        if (selPath == null)
            return;

        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
        if (treeNode == null)
            return;
        
        Object listObj = treeNode.getUserObject();
        
        if (listObj instanceof IdFilterRule)
        {
            IdFilterRule seList = (IdFilterRule)listObj;
            if (seList.isEnabled())
            {
                // Disabling a list needs confirmation, while enabling one happens straight away.
                if (JOptionPane.showConfirmDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "selist.deactivate.message", seList.getName()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            }
            
            seList.setEnabled(!seList.isEnabled());
            Application.GetStorage().saveSeList(seList, null);
            
            // Only a repaint is needed, because the node's user object was changed in place.
            mSEListTree.repaint();
            
            RefreshTreeActivation();
        }
        else if (listObj instanceof SearchEngineNode)
        {
            SearchEngineNode engineNode = (SearchEngineNode)listObj;
            // The node flag is flipped first, so the value sent to the list and the label refresh
            // below both see the new state.
            engineNode.active = !engineNode.active;
            
            IdFilterRule seList = (IdFilterRule)((DefaultMutableTreeNode)treeNode.getParent()).getUserObject();
            
            // The engine id and its new active flag are passed to the parent list, which is then
            // saved as a whole.
            seList.setExcludedId(engineNode.engineId, engineNode.active);
            Application.GetStorage().saveSeList(seList, null);
            
            mSEListTree.repaint();

            RefreshTreeActivation();
        }
    }
    
    /**
     * Create new Search Engine list from project
     */
    private void NewFromProject()
    {
        // get list of projects from GetProjectResultSet
        ProjectResultSet prs = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null);
        
        // The dialog is modal, so Show() returns only after OK or cancel, and the outcome is read
        // afterwards.
        NewFromProjectDialog npid = new NewFromProjectDialog(prs);
        npid.Show();
        
        // mCanceled stays true unless OK was pressed, so closing the dialog any other way also
        // ends here.
        if (npid.IsCanceled())
            return;
            
        ArrayList projects = npid.GetSelectedProjects();
        ArrayList failedLoading = new ArrayList();
        IdFilterRule newList = null;
        // When no project is ticked, this falls back to an empty new-list editor.
        if (projects.size() > 0)
        {
            // The union of engine ids across all chosen projects; the set collapses ids that
            // several projects share.
            IntHashSet included = new IntHashSet();
            
            for (String projectName : (ArrayList<String>)projects)
            {
                AWRProjectInformation projectInformation = null;
                try
                {
                    // A fresh loader is created for each project.
                    AwrProjectLoader awrProjectLoader = AwrProjectLoader.loadInstance(
                            Application.GetBaseLocation(), null, true);
                    
                    // Stage 0 reads the project's information first, which is enough to check its
                    // database version.
                    projectInformation = (AWRProjectInformation)
                    awrProjectLoader.loadInformation(projectName, mProject, 0, null);
                    
                    // A version-changed project is recorded as failed; its loader is still
                    // executed, and it is then skipped.
                    if (projectInformation.HasDBVersionChanged())
                        failedLoading.add(projectName);
                    
                    projectInformation.SetIgnoreSELists(true);
                    
                    if (projectInformation.HasDBVersionChanged())
                    {
                        awrProjectLoader.execute();
                        continue;
                    }

                    // Stage 1 loads again, passing the stage-0 information in, before the engine
                    // ids are read.
                    projectInformation = (AWRProjectInformation)
                    awrProjectLoader.loadInformation(projectName, mProject, 1, projectInformation);
                    awrProjectLoader.execute();
                }
                catch (Exception e)
                {
                    // A project that throws is logged and skipped but not added to failedLoading,
                    // so it counts neither as loaded nor as failed below.
                    AbstractApplication.log(Level.INFO, "Could not load project information", e);
                    continue;
                }

                // get assigned ids
                ArrayList pIds = projectInformation.GetSearchEngines();
                if (pIds != null)
                    for (int i = 0; i < pIds.size(); i++)
                        included.add(Integer.parseInt(pIds.get(i).toString()));
            }
            
            // Only when every chosen project is version-changed (for example 2 chosen, 2 failed)
            // does this report an error and stop.
            if (projects.size() == failedLoading.size())
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "failed.selist.project.none"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
                
                return;
            }
            
            if (failedLoading.size() > 0)
            {
                // notify user of failed projects
                StringBuffer failed = new StringBuffer();
                // The failed names are joined with commas, for example "a,b", and shown in a
                // single message.
                for (int i = 0; i < failedLoading.size(); i++)
                {
                    if (i != 0)
                        failed.append(",");
                    
                    failed.append((String)failedLoading.get(i));
                }
                
                // The user may go on with the projects that did load, or stop here.
                if (JOptionPane.showConfirmDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "failed.selist.project", failed.toString()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            }
            
            // Id -1 with an empty name makes EditList treat the list as new and ask for a name on
            // OK; the engines start as the project union and the excluded set starts empty.
            newList = new IdFilterRule(-1, "", true, included, new IntHashSet());
            new EditList(newList).Show();
        }
        else
        {
            // nothing for us to do, create default selection
            new EditList(null).Show();
        }
    }

    /**
     * A project name with a tick flag that ProjectListClickHandler toggles and GetSelectedProjects
     * reads.
     */
    private static class ProjectItem
    {
        public String name;
        public boolean selected;

        public ProjectItem(String name)
        {
            this.name = name;
            this.selected = false;
        }

        public String toString()
        {
            return name;
        }
    }

    class NewFromProjectDialog extends EscapeDialog
    {
        private ProjectResultSet mProjectResultSet;
        /**
         * Stays true unless OK is pressed.
         */
        private boolean mCanceled = true;
        private JButton mPrjListOK;
        private JButton mPrjListCancel;
        private JList mProjectsList;
        private Vector mProjects;

        public NewFromProjectDialog(ProjectResultSet prs)
        {
            super(SEListManager.this, 
                  LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sel.prj.selist"), 
                  true);
            
            mProjectResultSet = prs;
            
            Collection projects = mProjectResultSet.GetProjectsNames();
            
            mProjectsList = new JList();
            mProjectsList.setCellRenderer(new ListRenderer());
            mProjectsList.addMouseListener(new ProjectListClickHandler());
            
            mProjects = new Vector();
            for (String pName : (Collection<String>)projects)
                mProjects.add(new ProjectItem(pName));
            
            // Sorted by name before display, so list row indexes match positions in mProjects,
            // which the click handler relies on.
            Collections.sort(mProjects, kToStringComparator);
            
            mProjectsList.setListData(mProjects);
            
            mPrjListOK = new JButton(UserInterface.okLabel);
            mPrjListCancel = new JButton(UserInterface.cancelLabel);
            
            mPrjListOK.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    mCanceled = false;
                    setVisible(false);
                }
            });
            
            mPrjListCancel.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                   setVisible(false);
               }
            });
            
            JPanel cont = (JPanel)getContentPane();
            cont.setLayout(new BorderLayout(3, 3));
            cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            
            JPanel controls = new JPanel(new FlowLayout());
            controls.add(mPrjListOK);
            controls.add(mPrjListCancel);
            
            cont.add(controls, BorderLayout.SOUTH);
            cont.add(new JScrollPane(mProjectsList), BorderLayout.CENTER);
        }
        
        public void Show()
        {
            setSize(400, 300);
            setLocationRelativeTo(SEListManager.this);
            setVisible(true);
        }
        
        /**
         * Returns the ticked project names in display (sorted) order, or an empty list if none is
         * ticked.
         */
        public ArrayList GetSelectedProjects()
        {
            ArrayList prjs = new ArrayList();
            for (ProjectItem prjItem : (Vector<ProjectItem>)mProjects)
            {
                if (prjItem.selected)
                    prjs.add(prjItem.name);
            }
            
            return prjs;
        }
        
        public boolean IsCanceled()
        {
            return mCanceled;
        }
        class ProjectListClickHandler extends MouseAdapter
        {
            public void mousePressed(MouseEvent e)
            {
                // Only clicks in the leftmost 20 pixels, where the checkbox is drawn, toggle a
                // project; other clicks just select the row.
                if (e.getX() > 20)
                    return;
                JList list = mProjectsList;
                
                // locationToIndex gives -1 when there is no row to map the point to.
                int index = list.locationToIndex(e.getPoint());
                
                if (index != -1)
                {
                    // The index is valid in mProjects because the JList was filled from this same
                    // Vector.
                    ProjectItem prjItem = (ProjectItem)mProjects.get(index);
                    prjItem.selected = !prjItem.selected;
                    list.repaint();
                }
            }
        }
    }
    
    /**
     * A single JCheckBox is reconfigured for every row and returned, as Swing list renderers
     * usually are.
     */
    static class ListRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            ProjectItem prjItem = (ProjectItem)value;
            
            setSelected(prjItem.selected);
            
            if (isSelected)
            {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else 
            {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }
            // Reset on each call, so state from a previous row does not carry over.
            setEnabled(true);
            
            setText(prjItem.name);
            
            return this;
        }
    }
}
