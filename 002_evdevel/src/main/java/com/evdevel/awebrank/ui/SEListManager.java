/*
 * Shows the saved search engine lists in a modal dialog, as a tree with each list and its engines
 * beneath it, and lets the user create, edit, rename, activate or deactivate, and delete them. The
 * lists are read once from application storage into mSELists. Each change updates that list in
 * memory and saves it back with saveRecord or deleteRecord, then RefreshTree rebuilds the tree
 * model from the same list. The nested EditList dialog picks the engines of a new or existing
 * list, and NewFromProjectDialog lets the user tick projects whose engines seed a new list. The
 * activation button acts on the current tree selection, so RefreshTreeActivation runs after each
 * selection or toggle to keep its label in step.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ProjectLoader;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.SearchEngineRecord;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.db.ProgressFilter;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.EngineSortOrder;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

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
import java.util.Iterator;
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
 * Tree model
 * <p/>
 * - root
 * - SE List 1
 * -- se1
 * -- se2
 * -- se3
 * - SE List 2
 * - SE List 3
 */
public class SEListManager extends JDialog {

    /**
     * Rebuilt from scratch by BuildTreeModel on every refresh; the root holds one node per list,
     * and each list node holds one SearchEngineEntry node per engine id.
     */
    private DefaultTreeModel mModel;
    /**
     * Raw list of SearchEngineRecord objects taken from storage; BuildTreeModel sorts it in place,
     * Delete removes from it and EditList.DoOk appends new lists to it, so it is the source of
     * every tree rebuild.
     */
    private ArrayList mSELists;

    /**
     * When true, edit, rename and delete are disabled and the selection handler never enables the
     * activation button.
     */
    private boolean mReadOnly = false;

    private JTree mSEListTree;

    private JButton mActivateList;
    private JButton mEdit;
    private JButton mDelete;
    private JButton mAdd;
    private JButton mClose;
    private JButton mRename;

    /**
     * Passed to ProjectLoader.load when NewFromProject reads engines from other projects.
     */
    private Project mProject;

    /**
     * Button labels swapped by RefreshTreeActivation: kActivate for an inactive list or disabled
     * engine, kDectivate for an active list or enabled engine.
     */
    private final static String kActivate = Messages.get("buttons.activate");
    private final static String kDectivate = Messages.get("se.inactive");
    /**
     * Shared comparator that orders lists, engine entries and project items before they are shown.
     */
    private static final EngineSortOrder kToStringComparator = new EngineSortOrder();



    /**
     * The model must be built from mSELists before the JTree is created, and the tree must exist
     * before ExpandAllNodes runs; readOnly is stored first because BuildControlButtons, called at
     * the end, reads it.
     */
    public SEListManager(Project project, boolean readOnly) {
        super(UserInterface.getMainFrame(), Messages.get("selist.manager"), true);
        mReadOnly = readOnly;
        mProject = project;

        mSELists = Application.GetStorage().getSELists();
        BuildTreeModel();
        mSEListTree = new JTree(mModel);
        mSEListTree.setCellRenderer(new TreeRenderer());
        mSEListTree.setShowsRootHandles(true);
        // The root is hidden and handles are shown, so each list appears as a top-level expandable
        // node.
        mSEListTree.setRootVisible(false);
        mSEListTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mSEListTree.addTreeSelectionListener(new TreeSelectionHandler());

        mActivateList = new JButton(kActivate);
        // Stays disabled until a tree selection reaches TreeSelectionHandler, which does nothing
        // in read-only mode.
        mActivateList.setEnabled(false);
        mActivateList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoClickActivate();
            }
        });


        mSEListTree.addMouseListener(new MouseAdapter() {

            // Both press and release are checked because Swing reports the popup trigger on
            // different events depending on the platform.
            public void mousePressed(final MouseEvent e) {
                showPopupMenu(e);
            }

            public void mouseReleased(final MouseEvent e) {
                showPopupMenu(e);
            }

            private void showPopupMenu(final MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                final JPopupMenu popup = new JPopupMenu();
                JMenuItem item = new JMenuItem(Messages.get("expand"));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        ExpandAllNodes();
                    }
                });
                JMenuItem item2 = new JMenuItem(Messages.get("collapse"));
                item2.addActionListener(new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        CollapseAllNodes();
                    }
                });
                popup.add(item);
                popup.add(item2);
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });

        // Opens every list on first display so all engines are visible.
        ExpandAllNodes();

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // add tree
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.setBorder(BorderFactory.createTitledBorder(Messages.get("se.list")));
        treePanel.add(new CustomScrollPane(mSEListTree), BorderLayout.CENTER);
        contentPane.add(treePanel, BorderLayout.CENTER);

        // add close button
        mClose = new JButton(Messages.get("button.close"));
        mClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Only hides the dialog; since it is modal, this returns control to the caller of
                // Show.
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(mClose);

        contentPane.add(buttons, BorderLayout.SOUTH);
        // BuildControlButtons also places mActivateList, which is created earlier in this
        // constructor, so this call must come after that button exists.
        contentPane.add(BuildControlButtons(), BorderLayout.EAST);
    }


    /**
     * Add controll buttons
     * @return buttons panel
     */
    private JPanel BuildControlButtons() {
        mEdit = new JButton(Messages.get("button.edit"));
        mDelete = new JButton(Messages.get("manager.button.delete"));
        mAdd = new JButton(Messages.get("button.selist.create"));
        mRename = new JButton(Messages.get("button.rename"));

        // Add stays enabled even in read-only mode; only the buttons that change existing lists
        // are disabled here.
        if (mReadOnly) {
            mEdit.setEnabled(false);
            mDelete.setEnabled(false);
            mRename.setEnabled(false);
        }

        JPanel p = new JPanel(new BorderLayout());
        // Six rows in order: add, edit, rename, activate, an empty label as a spacer, and delete;
        // placing p0 in the NORTH of p keeps the buttons at their preferred height instead of
        // stretching them over the dialog.
        JPanel p0 = new JPanel(new GridLayout(6, 1, 3, 3));
        p.add(p0, BorderLayout.NORTH);

        mAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                JMenuItem miNew = new JMenuItem(Messages.get("create.simple"));
                miNew.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        New();
                    }
                });
                menu.add(miNew);
                JMenuItem miFromProject = new JMenuItem(Messages.get("create.from.prj"));
                miFromProject.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        NewFromProject();
                    }
                });
                menu.add(miFromProject);
                // Shown directly below the Add button, using its height as the vertical offset.
                menu.show(mAdd, 0, mAdd.getHeight());
            }
        });
        mEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Edit();
            }
        });
        mRename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Rename();
            }
        });
        mDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Delete();
            }
        });

        p0.add(mAdd);
        p0.add(mEdit);
        p0.add(mRename);
        p0.add(mActivateList);
        p0.add(new JLabel());
        p0.add(mDelete);

        return p;
    }


    /**
     * Show the manager.
     */
    public void Show() {
        // The dialog is modal, so setVisible blocks until Close hides it.
        setSize(400, 400);
        setLocationRelativeTo(UserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Reload tree model from storage.
     */
    private void RefreshTree() {
        // Rebuilds from the in-memory mSELists rather than re-reading storage, so callers must
        // update that list first; a new model loses all expansion state, hence the ExpandAllNodes
        // call.
        BuildTreeModel();
        mSEListTree.setModel(mModel);
        mSEListTree.repaint();

        ExpandAllNodes();
    }

    /**
     * Build tree model from SE lists.
     */
    private void BuildTreeModel() {
        // sort lists
        Collections.sort(mSELists, kToStringComparator);

        // The root has no user object; GetSelectedList and DoClickActivate rely on the depth being
        // exactly root, then list, then engine.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (Object mSEList : mSELists) {
            SearchEngineRecord list = (SearchEngineRecord) mSEList;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(list);
            IntHashSet used = list.getEngineIds();
            IntHashSet disabled = list.getDisabledIds();

            // sort SEs
            ArrayList<SearchEngineEntry> entryList = new ArrayList<SearchEngineEntry>();
            // Each engine id of the list becomes an entry with its registry name, its icon and an
            // enabled flag that is false only when the id is also in the disabled set; for example
            // used {3, 7} with disabled {7} gives entry 3 enabled and entry 7 disabled.
            for (int id : used.getKeys()) {
                SearchEngineEntry entry = new SearchEngineEntry();
                ISearchEngine engine = SearchEngineRegistry.getInstance().getEngine(id);
                entry.name = SearchEngineRegistry.getInstance().getName(id);
                entry.engineId = id;
                entry.enabled = !disabled.contains(id);
                // The engine object supplies the icon for the registry's image key of this id.
                entry.icon = engine.GetImage(SearchEngineRegistry.getInstance().getImageKey(id));
                entryList.add(entry);
            }
            // Sorting per list keeps engines in comparator order under each list node, whatever
            // the id order in the set.
            Collections.sort(entryList, kToStringComparator);

            for (SearchEngineEntry entry : entryList) {
                node.add(new DefaultMutableTreeNode(entry));
            }
            root.add(node);
        }

        mModel = new DefaultTreeModel(root);
    }

    /**
     * Expand all tree nodes
     */
    public void ExpandAllNodes() {
        // The selection path is saved and restored around the loop so expanding does not lose the
        // node the activation button refers to.
        TreePath ps = mSEListTree.getSelectionPath();
        try {
            // getRowCount is read on each pass, so rows revealed by expanding row i are visited
            // too, which opens nested nodes at any depth.
            for (int i = 0; i < mSEListTree.getRowCount(); i++)
                mSEListTree.expandRow(i);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // we can ignore this error and continue
            AbstractApplication.log(Level.FINE, "Cannot expand tree!", ex);
        }
        mSEListTree.setSelectionPath(ps);
    }

    /**
     * Collapse all tree nodes
     */
    public void CollapseAllNodes() {
        // Same save and restore as ExpandAllNodes; collapsing row i hides its children, so the
        // next index lands on the next list rather than on a child.
        TreePath ps = mSEListTree.getSelectionPath();
        try {
            for (int i = 0; i < mSEListTree.getRowCount(); i++)
                mSEListTree.collapseRow(i);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // we can ignore this error and continue
            AbstractApplication.log(Level.FINE, "Cannot collapse tree!", ex);
        }
        mSEListTree.setSelectionPath(ps);
    }

    /**
     * Does nothing without a selection; when an engine node is selected, GetSelectedList returns
     * its parent, so the whole list is edited.
     */
    private void Edit() {
        SearchEngineRecord sl = GetSelectedList();
        if (sl != null) {
            EditList dlg = new EditList(sl);
            dlg.Show();
        }
    }

    /**
     * Get the SE list that is active based on tree selection.
     *
     * @return active list or null
     */
    private SearchEngineRecord GetSelectedList() {
        TreePath p = mSEListTree.getSelectionPath();
        if (p == null) {
            return null;
        }

        // With the hidden root, a selected node is either a list node or an engine node one level
        // below it.
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) p.getLastPathComponent();
        SearchEngineRecord list;
        if (n.getUserObject() instanceof SearchEngineRecord) {
            list = (SearchEngineRecord) n.getUserObject();
        } else {
            // Engine nodes carry a SearchEngineEntry, so the owning list is the parent's user
            // object.
            DefaultMutableTreeNode n2 = (DefaultMutableTreeNode) n.getParent();
            list = (SearchEngineRecord) n2.getUserObject();
        }
        return list;

    }

    /**
     * Show EditList dialog to create a new empty list.
     */
    private void New() {
        // Passing null makes EditList show the new-list title and ask for a name in DoOk.
        EditList dlg = new EditList(null);
        dlg.Show();
    }

    /**
     * Rename SE list.
     * Ask user for a unique name then save the updated list to storage.
     */
    private void Rename() {
        SearchEngineRecord sl = GetSelectedList();
        if (sl != null) {
            // The current name prefills the prompt, and passing sl lets the list keep its own name
            // without a duplicate warning.
            String name = GetValidTemplateName(this, sl.getName(), sl);
            if (name == null) {
                return;
            }
            // The record is changed in place, so the same object inside mSELists carries the new
            // name when the tree is rebuilt and re-sorted.
            sl.setName(name);
            Application.GetStorage().saveRecord(sl, null);
            RefreshTree();
        }
    }

    private void Delete() {
        SearchEngineRecord sl = GetSelectedList();
        if (sl != null) {
            // Nothing is removed unless the user answers Yes; closing the confirmation also counts
            // as no.
            int res = JOptionPane.showConfirmDialog(this, Messages.get(Application.GetResourceBundle(),
                                                                       "manager.delete", sl.getName()),
                                                    Messages.get("warning"),
                                                    JOptionPane.YES_NO_OPTION);
            if (res != JOptionPane.YES_OPTION) {
                return;
            }
            // Storage deletes by id, then the same object is removed from mSELists so the rebuilt
            // tree no longer shows it.
            Application.GetStorage().deleteRecord(sl.getId());
            mSELists.remove(sl);
            RefreshTree();
        }
    }


    /**
     * Ask user for a name for the SE list.
     * The name entered should be unique and not empty.
     *
     * @param value When this method is used to rename a list
     * @param rec   the list that will be renamed.
     */
    private String GetValidTemplateName(Component cmp, String value, SearchEngineRecord rec) {
        // Cancel returns null, and callers treat null as abort; otherwise the input is trimmed, so
        // blank input is rejected and the prompt repeats with the original value.
        String title = Messages.get("new.template.name");
        String name = JOptionPane.showInputDialog(cmp, title, value);
        if (name == null) {
            return null;
        }
        name = name.trim();

        if (name.length() == 0) {
            JOptionPane.showMessageDialog(cmp, Messages.get("manager.emptyrename"),
                                          Messages.get("warning"), JOptionPane.WARNING_MESSAGE);
            // Each invalid answer recurses into a fresh prompt, so the method returns only a
            // non-empty unique name or null.
            return GetValidTemplateName(cmp, value, rec);
        }

        Iterator it = mSELists.iterator();
        while (it.hasNext()) {
            SearchEngineRecord sl = (SearchEngineRecord) it.next();
            // The identity check skips the list being renamed, so keeping its current name is
            // accepted; for a new list rec is null and every list is checked.
            if (sl == rec) {        // cannot compare to itself
                continue;
            }
            // Exact, case-sensitive match against the trimmed input: with lists A and B, renaming
            // B to ' A ' trims to A, warns, and prompts again prefilled with A.
            if (sl.getName().equals(name)) {
                JOptionPane.showMessageDialog(cmp, Messages.get("duplicate.name"),
                                              Messages.get("warning"), JOptionPane.WARNING_MESSAGE);
                return GetValidTemplateName(cmp, name, rec);
            }
        }
        return name;
    }


    /**
     * Toggle the activation of the selected SE list, or of the selected SE
     * inside its list.
     */
    private void DoClickActivate() {
        // Acts on whichever node is selected: a list node toggles the list's active flag, and an
        // engine node toggles that engine inside its parent list.
        TreePath p = mSEListTree.getSelectionPath();
        if (p == null) {
            return;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) p.getLastPathComponent();
        if (node == null) {
            return;
        }

        Object obj = node.getUserObject();
        if (obj instanceof SearchEngineRecord) {
            SearchEngineRecord list = (SearchEngineRecord) obj;
            // Only deactivation asks for confirmation; an inactive list is activated at once.
            if (list.isActive()) {
                int res = JOptionPane.showConfirmDialog(this, Messages.get(AbstractApplication.GetResourceBundle(), "selist.deactivate.message", list.getName()), Messages.get("warning"),
                                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (res != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            list.setActive(!list.isActive());
            // The change is saved straight away, then the label is refreshed by hand because the
            // selection did not change and no selection event fires.
            Application.GetStorage().saveRecord(list, null);
            mSEListTree.repaint();
            RefreshTreeActivation();
        } else if (obj instanceof SearchEngineEntry) {
            SearchEngineEntry entry = (SearchEngineEntry) obj;
            // The entry flag and the record's disabled set are changed together, so the tree
            // display and the saved record agree without a rebuild.
            entry.enabled = !entry.enabled;
            SearchEngineRecord list = (SearchEngineRecord) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
            list.setEngineEnabled(entry.engineId, entry.enabled);
            // The whole parent list is saved, since the enabled state of an engine lives in the
            // list record.
            Application.GetStorage().saveRecord(list, null);

            mSEListTree.repaint();
            RefreshTreeActivation();
        }
    }


    /**
     * Refresh the activate button according to the currently selected
     * tree node
     */
    public void RefreshTreeActivation() {
        // enable 'activate/deactivate' for any selection
        TreePath p = mSEListTree.getSelectionPath();
        // Without a selection, the button keeps its previous label and enabled state.
        if (p == null) {
            return;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) p.getLastPathComponent();
        if (node == null) {
            return;
        }
        Object obj = node.getUserObject();
        if (obj == null) {
            return;
        }

        // The label offers the opposite of the current state: an active list or enabled engine
        // shows kDectivate, otherwise kActivate.
        if (obj instanceof SearchEngineRecord) {
            mActivateList.setEnabled(true);
            SearchEngineRecord list = (SearchEngineRecord) node.getUserObject();
            if (list.isActive()) {
                mActivateList.setText(kDectivate);
            } else {
                mActivateList.setText(kActivate);
            }
        } else {
            mActivateList.setEnabled(true);
            // Any non-list user object is taken to be an engine entry, matching the two levels
            // that BuildTreeModel creates.
            SearchEngineEntry entry = (SearchEngineEntry) obj;
            if (entry.enabled) {
                mActivateList.setText(kDectivate);
            } else {
                mActivateList.setText(kActivate);
            }
        }
    }

    class TreeSelectionHandler implements TreeSelectionListener {

        public void valueChanged(TreeSelectionEvent e) {
            // Returning early in read-only mode keeps the activation button disabled, since
            // nothing else enables it.
            if (mReadOnly) {
                return;
            }
            RefreshTreeActivation();
        }
    }

    /**
     * One engine under a list node; toString supplies the text the tree shows for it.
     */
    private static class SearchEngineEntry {
        public String name;
        public ImageIcon icon;
        /**
         * False when the id is in the list's disabled set; DoClickActivate flips it in place.
         */
        public boolean enabled;
        public int engineId;


        public String toString() {
            return name;
        }
    }

    /**
     * Display the SEs with their icons and the lists with a special icon.
     * Disabled SEs and inactive lists are displayed as disabled.
     */
    private static class TreeRenderer extends DefaultTreeCellRenderer {

        /* (non-Javadoc)
         * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The super call sets the text, colours and enabled state for this cell first, so a
            // disabled look set below does not carry over to the next cell drawn with this shared
            // renderer.
            Component cmp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object obj = node.getUserObject();
                if (obj instanceof SearchEngineEntry) {
                    SearchEngineEntry entry = (SearchEngineEntry) obj;
                    setIcon(entry.icon);
                    if (!entry.enabled) {
                        // Disabled engines are drawn greyed out next to their own icon.
                        setEnabled(false);
                    }
                } else if (obj instanceof SearchEngineRecord) {
                    SearchEngineRecord list = (SearchEngineRecord) obj;
                    // Every list uses the same icon, and an inactive list is drawn disabled.
                    setIcon(ButtonIcons.newIcon);
                    setEnabled(list.isActive());
                }
            }

            return cmp;
        }
    }

    /**
     * Modal engine picker for one list; a null list or a record with id -1 is treated as new, so
     * DoOk asks for a name and creates the record, while any other record is updated in place.
     */
    class EditList extends EscapeDialog {
        private SelectSearchEngines mSelectSearchEngines;
        private SearchEngineRecord mSEList;

        private JButton mOK;
        private JButton mCancel;

        /**
         * Edit the indicated SE list. If null is passed then
         * a new empty SE list will be created.
         *
         * @param list SE list to edit or null
         */
        public EditList(SearchEngineRecord list) {
            // The title is chosen before the fields are set, so it tests list directly; a record
            // with id -1 gets the new-list title even when it already carries engines.
            super(SEListManager.this, ((list != null) && (list.getId() != -1)) ?
                                      Messages.get(Application.GetResourceBundle(), "edit.se.list", list.getName()) :
                                      Messages.get("new.se.list"), true);
            mSEList = list;

            // The id sets are copied into plain lists of boxed integers for SelectSearchEngines;
            // with a null list both stay empty.
            ArrayList used = new ArrayList();
            ArrayList disabled = new ArrayList();

            if (mSEList != null) {
                int[] ids = mSEList.getEngineIds().getKeys();
                for (int id : ids) {
                    used.add(id);
                }

                ids = mSEList.getDisabledIds().getKeys();
                for (int id1 : ids) {
                    disabled.add(id1);
                }
            }

            mSelectSearchEngines = new SelectSearchEngines(null, used, disabled, false);

            mOK = new JButton(UserInterface.okButtonText);
            mCancel = new JButton(UserInterface.cancelButtonText);

            JPanel pnlButtons = new JPanel(new FlowLayout());
            pnlButtons.add(mOK);
            pnlButtons.add(mCancel);


            mOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    DoOk();
                }
            });
            mCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    setVisible(false);
                }
            });

            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new BorderLayout(3, 3));
            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            contentPane.add(pnlButtons, BorderLayout.SOUTH);
            contentPane.add(mSelectSearchEngines.getPanel(), BorderLayout.CENTER);
        }

        /**
         * Refuses to close with no engine selected; the dialog stays open so the user can fix the
         * selection.
         */
        private void DoOk() {
            if (mSelectSearchEngines.getSelectedIds().size() == 0) {
                JOptionPane.showMessageDialog(this, Messages.get("selist.nose"),
                                              Messages.get("warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // For a new list the name is asked here; cancelling the prompt leaves this dialog open
            // and creates nothing.
            if ((mSEList == null) || (mSEList.getId() == -1)) {
                // new list
                String name = GetValidTemplateName(this, null, null);
                if (name == null) {
                    return;
                }

                // A fresh record replaces the id -1 seed from NewFromProject and is appended to
                // mSELists before saving, so RefreshTree shows it.
                mSEList = new SearchEngineRecord(name);
                mSELists.add(mSEList);
            }
            // Both the selected and the inactive ids come from the picker, so engines removed
            // there also leave the record.
            mSEList.setEngineIds(mSelectSearchEngines.getSelectedIds());
            mSEList.setDisabledIds(mSelectSearchEngines.getInactiveIds());
            mSelectSearchEngines.storeSelection();
            Application.GetStorage().saveRecord(mSEList, null);
            setVisible(false);
            // Rebuilding after hiding keeps the manager tree in step with the record just saved.
            RefreshTree();
        }

        public void Show() {
            setSize(600, 400);
            setLocationRelativeTo(SEListManager.this);
            setVisible(true);
        }
    }

    /**
     * Lets the user tick projects, gathers the engine ids they use, and opens EditList seeded with
     * them; with nothing ticked it falls back to a plain new list.
     */
    private void NewFromProject() {
        // The cast picks the ProgressFilter overload for the null argument.
        ProjectResultSet rs = AbstractApplication.GetApplicationStorage().getProjectResultSet((ProgressFilter) null);
        NewFromProjectDialog dlg = new NewFromProjectDialog(rs);
        // Show blocks because the dialog is modal, so IsCanceled is read only after the user
        // closes it.
        dlg.Show();
        if (dlg.IsCanceled()) {
            return;
        }

        ArrayList projectNames = dlg.GetSelectedProjects();
        // Names of selected projects whose database version changed; they add no engines.
        ArrayList clone = new ArrayList();

        if (projectNames.size() > 0) {
            // A set, so an engine used by several projects is added once.
            IntHashSet engines = new IntHashSet();
            for (Object projectName : projectNames) {
                // get the engines for those projects
                AWRProjectInformation info;
                try {
                    // A new loader is opened and closed for each project.
                    ProjectLoader dispatcher = ProjectLoader.openLoader(Application.GetApplicationFolder(), null, true);
                    info = (AWRProjectInformation) dispatcher.load(projectName.toString(), mProject, 0, null);

                    // The first load returns the information used for the version check; a changed
                    // version records the project and skips the second load.
                    if (info.HasDBVersionChanged()) {
                        clone.add(projectName.toString());
                    }

                    info.SetIgnoreSELists(true);
                    if (info.HasDBVersionChanged()) {
                        dispatcher.close();
                        continue;
                    }

                    // The second load receives the first result and fills in its engine names.
                    info = (AWRProjectInformation) dispatcher.load(projectName.toString(), mProject, 1, info);
                    dispatcher.close();
                } catch (Exception e) {
                    AbstractApplication.log(Level.INFO, "Could not load project information", e);
                    continue;
                }
                ArrayList names = info.GetSearchEngines();
                if (names != null) {
                    for (int i = 0; i < names.size(); i++) {
                        // Engine names are parsed as integer ids; a non-numeric one throws
                        // NumberFormatException here, outside the try.
                        String name = names.get(i).toString();
                        engines.add(Integer.parseInt(name));
                    }
                }
            }

            // Creation is abandoned only when every selected project had a changed version; for
            // example 3 selected and 3 in clone shows the error, while 3 selected and 1 in clone
            // goes on to the warning.
            if (projectNames.size() == clone.size()) {
                JOptionPane.showMessageDialog(this, Messages.get(AbstractApplication.GetResourceBundle(), "failed.selist.project.none"), Messages.get("error"), JOptionPane.ERROR_MESSAGE);
                return;
            } else if (clone.size() > 0) {
                // Project names are joined with commas, so clone [a, c] gives 'a,c' in the
                // message.
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < clone.size(); i++) {
                    if (i != 0) {
                        buf.append(",");
                    }
                    buf.append(clone.get(i));
                }
                int res = JOptionPane.showConfirmDialog(this, Messages.get(AbstractApplication.GetResourceBundle(), "failed.selist.project", buf.toString()), Messages.get("warning"),
                                                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (res != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // Id -1 makes EditList and DoOk treat this seed as a new list, so only the gathered
            // engine ids carry over and the user still chooses a name.
            SearchEngineRecord list = new SearchEngineRecord(-1, "", true, engines, new IntHashSet());

            EditList edit = new EditList(list);
            edit.Show();
        } else {
            // create new
            EditList edit = new EditList(null);
            edit.Show();
        }
    }

    /**
     * Modal checklist of all projects; the caller reads IsCanceled and GetSelectedProjects after
     * Show returns.
     */
    class NewFromProjectDialog extends EscapeDialog {
        /**
         * Starts true, so closing the dialog any way other than OK counts as cancel.
         */
        private boolean mCanceled = true;

        //gui
        private JButton mPrjListOK;
        private JButton mPrjListCancel;

        private JList mProjectsList;
        /**
         * ProjectItem objects in display order; the JList shows this vector, so its indices match
         * the list's row indices.
         */
        private Vector mProjects;


        private ProjectResultSet mProjectResultSet;


        public NewFromProjectDialog(ProjectResultSet resultSet) {
            super(SEListManager.this, Messages.get("sel.prj.selist"), true);

            // build the project list
            mProjectResultSet = resultSet;

            // Each name is cast to String and becomes an unticked item.
            Collection projectNames = mProjectResultSet.GetProjectsNames();

            mProjectsList = new JList();
            mProjectsList.setCellRenderer(new ListRenderer());
            mProjectsList.addMouseListener(new ProjectClickListener());

            mProjects = new Vector();
            for (Object projectName : projectNames) {
                String name = (String) projectName;
                mProjects.add(new ProjectItem(name));
            }

            // Sorted before setListData, so the mouse listener can map a row index straight back
            // into mProjects.
            Collections.sort(mProjects, kToStringComparator);

            mProjectsList.setListData(mProjects);

            mPrjListOK = new JButton(UserInterface.okButtonText);
            mPrjListCancel = new JButton(UserInterface.cancelButtonText);

            //add listeners
            mPrjListOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mCanceled = false;
                    setVisible(false);
                }
            });

            mPrjListCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });

            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new BorderLayout(3, 3));
            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JPanel pnlButtons = new JPanel(new FlowLayout());
            pnlButtons.add(mPrjListOK);
            pnlButtons.add(mPrjListCancel);

            contentPane.add(pnlButtons, BorderLayout.SOUTH);
            contentPane.add(new JScrollPane(mProjectsList), BorderLayout.CENTER);
        }

        public void Show() {
            setSize(400, 300);
            setLocationRelativeTo(SEListManager.this);
            setVisible(true);
        }

        /**
         * Reads the tick flags, not the JList selection, so highlighting a row without clicking
         * its box does not select that project.
         */
        public ArrayList GetSelectedProjects() {
            ArrayList lst = new ArrayList();
            for (Object mProject : mProjects) {
                ProjectItem item = (ProjectItem) mProject;
                if (item.selected) {
                    lst.add(item.name);
                }
            }

            return lst;
        }

        public boolean IsCanceled() {
            return mCanceled;
        }


        class ProjectClickListener extends MouseAdapter {
            public void mousePressed(MouseEvent e) {
                // only clicks on the check box area toggle the selection
                if (e.getX() <= 20) {
                    // locationToIndex returns -1 only for an empty list; a click below the last
                    // row maps to the nearest row.
                    int idx = mProjectsList.locationToIndex(e.getPoint());
                    if (idx != -1) {
                        ProjectItem item = (ProjectItem) mProjects.get(idx);
                        mProjectResultSet.GetIdForProjectName(item.name);

                        // Flips the item's flag and repaints, since the renderer draws the box
                        // from that flag.
                        item.selected = !item.selected;
                        mProjectsList.repaint();
                    }
                }
            }
        }
    }

    /**
     * One project row; selected is the tick state that ListRenderer draws and GetSelectedProjects
     * reads.
     */
    private static class ProjectItem {
        public String name;
        public boolean selected;

        public ProjectItem(String name) {
            this.name = name;
            selected = false;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * One check box instance is reused to draw every row, so each call resets the tick, colours,
     * enabled state and text.
     */
    static class ListRenderer extends JCheckBox implements ListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            ProjectItem item = (ProjectItem) value;
            // The tick comes from the item, while isSelected only picks the highlight colours of
            // the JList selection.
            setSelected(item.selected);

            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }

            setEnabled(true);
            setText(item.name);
            return this;
        }
    }
}
