/*
 * Provides a dialog for creating, editing, deleting, renaming and copying stored project lists. It
 * shows a combo of all lists sorted by name and a read-only pane with the project names of the
 * selected list. Show builds the components, fills the combo from application storage and
 * preselects the list passed earlier to SetProjectList. Every button action ends by refilling the
 * combo from storage. The refill fires the combo's item listener, which refreshes the pane and the
 * button states. Rename and delete also unschedule, and may reschedule, the scheduled tasks tied
 * to the list id.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.scheduler.ScheduledTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class implements project list manager dialog.
 * Note: the close button closes the dialog.
 */
public class ProjectListManager extends EscapeDialog
{
    /**
     * Read-only pane listing the names of the projects in the selected list; its size is what
     * CanEditOrDeleteList checks.
     */
    private JList mList;
    private JComboBox mProjectListCombo;

    private JButton mNew;
    private JButton mEdit;
    private JButton mDelete;
    private JButton mRename;
    private JButton mDuplicate;

    private JFrame mParentFrame;
    private ProjectResultSet mProjectResultSet;
    private ProjectList mDefaultProjectList;
    /**
     * Position of mDefaultProjectList in the sorted combo, or -1 until FillProjectListCombo finds
     * a matching id. It is written only on a match, so a later refill without a match keeps the
     * earlier value.
     */
    private int mDefaultProjectListIndex;
    /**
     * Orders the lists by name, ignoring case, before they are added to the combo.
     */
    private Comparator mProjectListComparator;

    public ProjectListManager(JFrame parent, ProjectResultSet projectResultSet)
    {
        super(parent, Messages.getString(AbstractApplication.GetResourceBundle(), "manage.project.list"), true);
        mDefaultProjectListIndex = -1;
        mProjectListComparator = new ProjectListNameComparator();
        mParentFrame = parent;
        mProjectResultSet = projectResultSet;
        // The check must follow the call to super, because a constructor has to call super first.
        // A null result set therefore fails before the dialog can be shown.
        if (mProjectResultSet == null)
        {
            throw new IllegalArgumentException("The project result set cannot be null!");
        }
    }

    public void Show()
    {
        BuildPanel();
        // With no lists in storage, the user is first offered the add dialog. If the refill still
        // yields no lists, the method returns and the dialog is never made visible.
        if (mProjectListCombo.getItemCount() == 0)
        {
            AddProjectListDialog dialog = new AddProjectListDialog(this, null);
            FillProjectListCombo();

            if (mProjectListCombo.getItemCount() == 0)
                return;
        }

        setSize(400, 300);
        setLocationRelativeTo(mParentFrame);

        // The default index is computed while BuildPanel fills the combo, so SetProjectList must
        // be called before Show for the preselection to take effect.
        if (mDefaultProjectListIndex >= 0 && mDefaultProjectListIndex < mProjectListCombo.getItemCount())
        {
            mProjectListCombo.setSelectedIndex(mDefaultProjectListIndex);
        }

        setVisible(true);
    }

    public void SetProjectList(ProjectList list)
    {
        // Only the id of this list is used, to find its position among the lists read from
        // storage.
        mDefaultProjectList = list;
    }

    ProjectResultSet GetProjectResultSet()
    {
        return mProjectResultSet;
    }

    /**
     * Prompts until the user either cancels, which returns null, or enters a name that is not
     * blank after trimming and not reported as existing by storage. Each rejected entry shows a
     * warning and re-prompts recursively with initialName again, not with the rejected text. For
     * example, "  Weekly " is checked and returned as "Weekly", while "   " triggers the
     * empty-name warning.
     */
    String GetNewProjectListName(String initialName)
    {
        String requestedProjectListName = JOptionPane.showInputDialog(this, Messages.getString(AbstractApplication.GetResourceBundle(), "prj.list.name"), initialName);
        if (requestedProjectListName == null)
        {
            return null;
        } else if (requestedProjectListName.trim().length() == 0)
        {
            JOptionPane.showMessageDialog(this, Messages.getString(AbstractApplication.GetResourceBundle(), "prj.list.name.empty"), Messages.getString(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            return GetNewProjectListName(initialName);
        } else
        {
            // The trimmed text is both what storage is asked about and what is returned, so the
            // checked name and the saved name are the same.
            boolean isDuplicate = AbstractApplication.GetApplicationStorage().ProjectListNameExists(requestedProjectListName.trim());
            if (isDuplicate)
            {
                JOptionPane.showMessageDialog(this, Messages.getString(AbstractApplication.GetResourceBundle(), "prj.list.name.duplicate"), Messages.getString(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return GetNewProjectListName(initialName);
            } else
            {
                return requestedProjectListName.trim();
            }
        }
    }

    /**
     * Places the combo at the top, the project-name pane in the centre, the action buttons on the
     * right and the close button at the bottom.
     */
    private void BuildPanel()
    {
        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout(3, 3));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel selectProjectListPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
                3, 0));
        JLabel label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "prj.list") + ":");
        selectProjectListPanel.add(label);

        mProjectListCombo = new JComboBox();
        mNew = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.button.new"));
        mEdit = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.edit"));
        mDelete = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "manager.button.delete"));
        mRename = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.rename"));
        mDuplicate = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.copy"));

        // Only SELECTED events are handled. A change of selection fires DESELECTED for the old
        // item and SELECTED for the new one, so the work runs once per change.
        mProjectListCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                boolean editable = true;
                ProjectList prjList;

                if (e.getStateChange() == ItemEvent.DESELECTED)
                {
                    return;
                }

                Object item = mProjectListCombo.getSelectedItem();
                if (item == null)
                {
                    return;
                } else
                {
                    prjList = (ProjectList) item;
                }

                // the list with id -2 cannot be edited, deleted or renamed
                if (prjList.GetId() == -2)
                {
                    editable = false;
                }

                EnableButtons(editable);
                DescribeList(prjList);
            }
        });
        mProjectListCombo.setRenderer(new ProjectListRender());

        // mList must exist before FillProjectListCombo runs below. Adding the first item selects
        // it, and the item listener then calls DescribeList, which writes into mList.
        mList = new JList();
        mList.setCellRenderer(new ListRender());
        // The pane cannot take focus and ListRender never draws a selection, so it only displays
        // names.
        mList.setFocusable(false);

        FillProjectListCombo();
        selectProjectListPanel.add(mProjectListCombo);
        // Describes the selected list here as well, so the pane is filled when the dialog opens.
        if (mProjectListCombo.getSelectedItem() != null)
        {
            DescribeList((ProjectList) mProjectListCombo.getSelectedItem());
        }

        content.add(selectProjectListPanel, BorderLayout.NORTH);
        content.add(new JScrollPane(mList), BorderLayout.CENTER);
        content.add(BuildButtonsPanel(), BorderLayout.EAST);
        content.add(GetOkCancelPanel(), BorderLayout.SOUTH);
    }

    /**
     * Only Edit, Delete and Rename follow the flag; New and Copy stay enabled, so the id -2 list
     * can still be copied.
     */
    private void EnableButtons(boolean enable)
    {
        if (mEdit != null)
            mEdit.setEnabled(enable);
        if (mDelete != null)
            mDelete.setEnabled(enable);
        if (mRename != null)
            mRename.setEnabled(enable);
    }

    private JPanel GetOkCancelPanel()
    {
        JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));

        // Close only hides the dialog and saves nothing here, since each action has already
        // written its change to storage.
        JButton closeButton = new JButton(Messages.getString(AbstractApplication.GetResourceBundle(), "button.close"));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                setVisible(false);
            }
        });

        pnl.add(closeButton);


        return pnl;
    }

    private JPanel BuildButtonsPanel()
    {
        // One grid row per action button, five in all. The grid sits at the top of a BorderLayout
        // panel, so the buttons keep their preferred height instead of stretching to fill the
        // dialog.
        JPanel buttons = new JPanel(new GridLayout(5, 1, 3, 3));

        mNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The selected index is restored after the refill if it is still in range. Because
                // the combo is sorted by name, that index may now hold a different list.
                int sel = mProjectListCombo.getSelectedIndex();

                AddProjectListDialog dialog = new AddProjectListDialog(ProjectListManager.this, null);

                // Refills the combo from storage, so a list that the add dialog stored now
                // appears.
                FillProjectListCombo();
                if (sel >= 0 && sel < mProjectListCombo.getItemCount())
                    mProjectListCombo.setSelectedIndex(sel);
            }
        });


        mEdit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Refused when some projects of the list are missing from the pane; see
                // CanEditOrDeleteList.
                if (!CheckForEditOrDelete())
                    return;

                int sel = mProjectListCombo.getSelectedIndex();

                AddProjectListDialog dialog = new AddProjectListDialog(ProjectListManager.this, (ProjectList) mProjectListCombo.getSelectedItem());

                FillProjectListCombo();

                if (sel >= 0 && sel < mProjectListCombo.getItemCount())
                    mProjectListCombo.setSelectedIndex(sel);
            }

        });

        mDelete.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!CheckForEditOrDelete())
                {
                    return;
                }

                ProjectList prjList = (ProjectList) mProjectListCombo.getSelectedItem();
                if (prjList == null)
                {
                    return;
                }

                // The confirmation text is formatted with the list name; any answer other than
                // Yes, including closing the box, cancels.
                int result = JOptionPane.showConfirmDialog(ProjectListManager.this, Messages.getFormattedString(AbstractApplication.GetResourceBundle(), "prj.list.del.conf", prjList.GetName()), Messages.getString(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION);
                if (result != JOptionPane.YES_OPTION)
                {
                    return;
                }

                // Storage is asked to delete the list whatever its id, but its tasks are removed
                // only for ids of zero or more. With keepStored false, each task that unschedules
                // is also deleted from storage.
                AbstractApplication.GetApplicationStorage().DeleteProjectList(prjList.GetId());
                if (prjList.GetId() >= 0)
                {
                    DeleteProjectListTasks(prjList.GetId(), false);
                }

                FillProjectListCombo();

                // After the refill the first list is selected; when no list is left, the dialog is
                // hidden.
                if (mProjectListCombo.getItemCount() > 0)
                    mProjectListCombo.setSelectedIndex(0);
                else
                    setVisible(false);
            }
        });

        mRename.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!CheckForEditOrDelete())
                {
                    return;
                }

                ProjectList prjList = (ProjectList) mProjectListCombo.getSelectedItem();
                if (prjList == null)
                {
                    return;
                }

                // The prompt starts with the current name.
                String requestedProjectListName = GetNewProjectListName(prjList.GetName());
                if (requestedProjectListName == null)
                {
                    return;
                }

                // With scheduling enabled, the user must confirm first; declining leaves both the
                // name and the tasks unchanged.
                if (DisplayUtil.isSchedulingEnabled())
                {
                    int result = JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(), Messages.getString(AbstractApplication.GetResourceBundle(), "sch.ren.prjlist"), Messages.getString(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (result != JOptionPane.YES_OPTION)
                    {
                        return;
                    }
                }

                // The order matters here. Tasks of a stored list are unscheduled, but kept in
                // storage, before the new name is saved, and the active ones are scheduled again
                // only after the save and the combo refill.
                if (prjList.GetId() >= 0)
                    DeleteProjectListTasks(prjList.GetId(), true);

                // The name is changed on the object taken from the combo, so the save writes the
                // same id under the new name.
                prjList.SetName(requestedProjectListName);
                AbstractApplication.GetApplicationStorage().SaveProjectList(prjList);

                FillProjectListCombo();

                if (prjList.GetId() >= 0)
                    AddProjectListTasks(prjList.GetId());

                // Index 0 is selected rather than the renamed list, whose position can move with
                // its new name. Renaming "Alpha" to "Zeta" among "Beta" and "Gamma" moves it from
                // the first slot to the last.
                if (mProjectListCombo.getItemCount() > 0)
                    mProjectListCombo.setSelectedIndex(0);
            }
        });

        mDuplicate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!CheckForEditOrDelete())
                {
                    return;
                }

                ProjectList prjList = (ProjectList) mProjectListCombo.getSelectedItem();
                if (prjList == null)
                {
                    return;
                }

                // The suggested name is the current name plus " - Copy", e.g. "Weekly - Copy".
                // Whatever the user enters is still checked for blanks and duplicates.
                String requestedProjectListName = GetNewProjectListName(prjList.GetName() + " - Copy");
                if (requestedProjectListName == null)
                {
                    return;
                }

                // id -1 marks a list that is not stored yet
                if (prjList.GetId() == -2)
                {
                    // The id -2 list is not changed in place: a new list is built from a copy of
                    // its projects. Any other list object is itself renamed and given id -1, so it
                    // is saved as a list not yet stored. The refill that follows reloads every
                    // list from storage.
                    prjList = new ProjectList(requestedProjectListName, -1, new HashSet(prjList.GetProjects()));
                } else
                {
                    prjList.SetName(requestedProjectListName);
                    prjList.SetId(-1);
                }

                AbstractApplication.GetApplicationStorage().SaveProjectList(prjList);

                FillProjectListCombo();

                if (mProjectListCombo.getItemCount() > 0)
                    mProjectListCombo.setSelectedIndex(0);
            }
        });

        buttons.add(mNew);
        buttons.add(mEdit);
        buttons.add(mDelete);
        buttons.add(mRename);
        buttons.add(mDuplicate);

        JPanel pnl1 = new JPanel(new BorderLayout(3, 3));
        pnl1.add(buttons, BorderLayout.NORTH);

        return pnl1;
    }


    /**
     * Rebuilds the combo from storage. Lists are collected from the result set, sorted by name and
     * added in that order, while the position of the default list is recorded. Removing and adding
     * items fires the combo's item listener, so the pane and buttons follow the newly selected
     * item.
     */
    private void FillProjectListCombo()
    {
        mProjectListCombo.removeAllItems();

        ProjectListResultSet projectListResultSet = AbstractApplication.GetApplicationStorage().GetProjectLists(true);
        Set keys = projectListResultSet.GetKeys();
        Vector projectLists = new Vector();

        for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
        {
            projectLists.add((ProjectList) projectListResultSet.GetValue(iterator.next()));
        }
        // Sorting before adding makes the combo indexes follow name order. Stored "beta", "Alpha"
        // and "gamma" appear as Alpha, beta, gamma, and a default of "beta" gets index 1.
        Collections.sort(projectLists, mProjectListComparator);

        for (int i = 0; i < projectLists.size(); ++i)
        {
            if (mDefaultProjectList != null && ((ProjectList) projectLists.elementAt(i)).GetId() == mDefaultProjectList.GetId())
            {
                mDefaultProjectListIndex = i;
            }
            mProjectListCombo.addItem(projectLists.elementAt(i));
        }

        mProjectListCombo.revalidate();
    }

    /**
     * Lists the names of those elements that have project information and whose project still
     * exists in storage. Other elements are left out, and CanEditOrDeleteList relies on that gap.
     */
    private void DescribeList(ProjectList prjList)
    {
        ArrayList projectListElements = prjList.GetProjects();
        Vector prjNames = new Vector();

        for (Iterator iterator = projectListElements.iterator(); iterator.hasNext(); )
        {
            ProjectListElement element = (ProjectListElement) iterator.next();
            ProjectInformation prj = element.GetProjectInformation();

            if (prj != null && AbstractApplication.GetApplicationStorage().ProjectExists(prj.GetProjectName()))
            {
                prjNames.add(prj.GetProjectName());
            }
        }
        mList.setListData(prjNames);
        mList.revalidate();
    }

    /**
     * Compares the number of names shown with the number of elements in the selected list; the two
     * differ only when DescribeList skipped some. For example, 2 names shown for a 3-element list
     * whose third project no longer exists gives false. A selected item is required.
     */
    private boolean CanEditOrDeleteList()
    {
        ProjectList prjList = (ProjectList) mProjectListCombo.getSelectedItem();

        if (mList.getModel().getSize() == prjList.GetProjects().size())
        {
            return true;
        }

        return false;
    }

    /**
     * Wraps CanEditOrDeleteList with a warning when the answer is false. The edit, delete, rename
     * and copy actions all stop on false.
     */
    public boolean CheckForEditOrDelete()
    {
        boolean can = CanEditOrDeleteList();

        if (!can)
            JOptionPane.showMessageDialog(this, Messages.getDefaultString("prj.list.cannotedit"), Messages.getDefaultString("warning"), JOptionPane.WARNING_MESSAGE);

        return can;
    }


    /**
     * Holds a name, an id and a checked flag for one row of a list whose mouse presses are handled
     * by CheckToggleListener.
     */
    static class CheckableItem
    {
        private String name;
        private int id;
        private boolean checked;

        public CheckableItem(String str, int row, boolean bool)
        {
            name = str;
            id = row;
            checked = bool;
        }

        public int getId()
        {
            return id;
        }

        public void setChecked(boolean bool)
        {
            checked = bool;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Flips the checked flag of the row under a mouse press, so the list model must hold
     * CheckableItem values. Presses on a disabled list, or where locationToIndex returns -1, are
     * ignored.
     */
    static class CheckToggleListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            JList lst = (JList) e.getSource();
            if (!lst.isEnabled())
            {
                return;
            }

            int index = lst.locationToIndex(e.getPoint());
            if (index == -1)
            {
                return;
            }

            CheckableItem item = (CheckableItem) lst.getModel().getElementAt(index);
            item.setChecked(!item.isChecked());
            // A repaint is needed because the flag lives in the item itself, and setChecked sends
            // the model no change event.
            lst.repaint();
        }
    }


    /**
     * Renders rows with selection and focus forced off, so the name pane never shows a highlighted
     * row.
     */
    static class ListRender extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // Set the attribute of the super first
            super.getListCellRendererComponent(list, value, index, false, false);
            return this;
        }
    }

    /**
     * Unschedules every task that belongs to the given list. Unless keepStored is set, a task is
     * then deleted from storage, only when Unschedule reports success.
     */
    public void DeleteProjectListTasks(int prjListId, boolean keepStored)
    {
        ScheduledTask tmpT = null;
        ArrayList tasks = new ArrayList();
        // Loads the scheduled tasks into the list; the loop below keeps only those whose list id
        // matches.
        AbstractApplication.LoadProjectSchedulers(tasks, -1, true, AbstractApplication.GetApplicationStorage());

        for (Iterator iterator = tasks.iterator(); iterator.hasNext(); )
        {
            ScheduledTask t = (ScheduledTask) iterator.next();
            if (t != null && t.GetProjectListId() == prjListId)
            {
                // Rename calls this with keepStored true, so those tasks stay in storage and
                // AddProjectListTasks can schedule them again after the save.
                if (t.Unschedule(AbstractApplication.GetApplicationStorage()) && !keepStored)
                    AbstractApplication.GetApplicationStorage().DeleteScheduledTask(t);
            }
        }
    }

    /**
     * Schedules again each active task tied to the given list id, reading tasks the same way
     * DeleteProjectListTasks does. Inactive tasks stay unscheduled.
     */
    public void AddProjectListTasks(int prjListId)
    {
        ScheduledTask startedT = null;
        ArrayList tasks = new ArrayList();
        AbstractApplication.LoadProjectSchedulers(tasks, -1, true, AbstractApplication.GetApplicationStorage());

        for (Iterator iterator = tasks.iterator(); iterator.hasNext(); )
        {
            ScheduledTask t = (ScheduledTask) iterator.next();
            if (t != null && t.IsActive() && t.GetProjectListId() == prjListId)
            {
                t.Schedule(AbstractApplication.GetApplicationStorage());
            }
        }
    }


    /**
     * Compares lists by name ignoring case, so "alpha" and "Alpha" tie. Collections.sort is
     * stable, so tied lists keep the order in which FillProjectListCombo collected them.
     */
    public static class ProjectListNameComparator implements Comparator
    {
        public ProjectListNameComparator()
        {
        }

        public int compare(Object o1, Object o2)
        {
            return compareNames((ProjectList) o1, (ProjectList) o2);
        }

        public int compareNames(ProjectList pl1, ProjectList pl2)
        {
            return pl1.GetName().compareToIgnoreCase(pl2.GetName());
        }
    }

    /**
     * Shows each list in the combo by its name; a null value keeps the text set by the superclass.
     */
    public static class ProjectListRender extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            Component item = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            ProjectList projectList = (ProjectList) value;
            if (projectList != null)
            {
                setText(projectList.GetName());
            }
            return item;
        }
    }
}
