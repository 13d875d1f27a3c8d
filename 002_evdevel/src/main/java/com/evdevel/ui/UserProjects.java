/*
 * Builds a modal dialog for choosing which projects each user profile with an access level other
 * than 0 may use, backed by a key/value result set keyed by profile id. Show checks that the
 * current user has access level 0 and that at least one other-level profile exists, then FillLists
 * wraps each such profile in a UserAssignment holding one ProjectItem per known project. Choosing
 * a user in the combo box loads that user's items into the checkbox list; the assign-all box, the
 * select/deselect buttons and mouse clicks change only these in-memory items. OK clears the whole
 * mapping, rewrites it from every user in the combo box and saves application storage, while
 * Cancel only hides the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.Messages;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * User projects setup dialog
 */
public class UserProjects extends JDialog
{
    /**
     * Users to projects map
     */
    private HashtableResultSet mUsersToProjects;

    /**
     * All users profiles
     */
    private UserProfile[] mProfiles;

    /**
     * All projects
     */
    private ArrayList mAllProjects;

    /**
     * Projects
     */
    private JList mProjects;

    /**
     * Assign all checkbox
     */
    private JCheckBox mAssignAll;

    /**
     * User selector
     */
    private JComboBox mUsers;

    /**
     * Assign all action
     */
    private AssignAllAction mAssignAllAction;

    /**
     * Ok button
     */
    private JButton mOk;

    /**
     * Cancel button
     */
    private JButton mCancel;

    /**
     * Select all
     */
    private JButton mSelectAll;

    /**
     * Deselect all
     */
    private JButton mDeselectAll;

    /**
     * Class UserAssignment
     */
    class UserAssignment
    {
        /**
         * Profile
         */
        private UserProfile profile;

        /**
         * Projects
         */
        private Vector projects;

        /**
         * Assign all
         */
        private boolean assignAll;

        /**
         * Constructor
         */
        public UserAssignment(UserProfile aProfile, HashtableResultSet aUsersToProjects, ArrayList aAllProjects)
        {
            profile = aProfile;
            projects = new Vector();
            // Looks up the stored project names under the profile id written as a decimal string,
            // the same key Save writes.
            Collection userProjects = aUsersToProjects.GetValues(Integer.toString(aProfile.GetId()));
            // No stored entry, or an empty one, means the user is not restricted to a project
            // list.
            assignAll = (userProjects == null || userProjects.size() == 0);

            for (Iterator iter = aAllProjects.iterator(); iter.hasNext();)
            {
                String projectName = (String) iter.next();
                // With no entry at all every item starts ticked; with an empty collection
                // assignAll is still true but every item starts unticked. For a user stored with
                // projects A and B out of A, B and C, items A and B start ticked, C does not, and
                // assignAll is false.
                ProjectItem projectItem = new ProjectItem(projectName, userProjects == null || userProjects.contains(projectName));
                projects.add(projectItem);
            }
        }

        /**
         * GetProfile
         */
        public UserProfile getProfile()
        {
            return profile;
        }

        /**
         * GetProjects
         */
        public Vector getProjects()
        {
            // Returns the live vector, so Select, the mouse toggle and the list view all change
            // the same ProjectItem objects that Save later reads.
            return projects;
        }
    }

    /**
     * Class ProjectItem
     */
    class ProjectItem
    {
        /**
         * Name
         */
        private String name;

        /**
         * Selected
         */
        private boolean selected;

        /**
         * Constructor
         */
        public ProjectItem(String aName, boolean aSelected)
        {
            name = aName;
            selected = aSelected;
        }

        /**
         * Checks if the item is selected
         */
        public boolean isSelected()
        {
            return selected;
        }

        /**
         * Selects or deselects the item
         */
        public void setSelected(boolean aSelected)
        {
            selected = aSelected;
        }

        /**
         * Returns the item text
         */
        public String getName()
        {
            return name;
        }
    }

    /**
     * Constructor
     */
    public UserProjects(HashtableResultSet aUsersToProjects, UserProfile[] aProfiles, ArrayList aAllProjects)
    {
        // Opens as a modal child of the main frame; the combo box stays empty until Show calls
        // FillLists.
        super(AbstractUserInterface.getMainFrame(), Messages.getString("assign.projects"), true);
        mUsersToProjects = aUsersToProjects;
        mProfiles = aProfiles;
        mAllProjects = aAllProjects;

        BuildDialog();
    }

    /**
     * BuildDialog
     */
    private void BuildDialog()
    {
        mUsers = new JComboBox();
        mAssignAll = new JCheckBox(Messages.getString("assign.all"));
        mProjects = new JList();
        mOk = new JButton(AbstractUserInterface.okButtonText);
        mCancel = new JButton(AbstractUserInterface.cancelButtonText);
        mSelectAll = new JButton(Messages.getString("sel.all"));
        mDeselectAll = new JButton(Messages.getString("sel.none"));

        // Ticking is handled by the mouse listener and drawn by the checkbox renderer, since a
        // plain JList keeps no per-row check state.
        mProjects.addMouseListener(new ProjectToggleListener());
        mProjects.setCellRenderer(new ListItemRenderer());
        mUsers.setRenderer(new UserAndProjectsRenderer());

        JPanel pUserPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pUserPanel.add(new JLabel(Messages.getString("user.profile") + ":"));
        pUserPanel.add(Box.createHorizontalStrut(3));
        pUserPanel.add(mUsers);

        JPanel pAssignPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        pAssignPanel.add(mAssignAll);
        pAssignPanel.add(mSelectAll);
        pAssignPanel.add(mDeselectAll);

        JPanel pListPanel = new JPanel(new BorderLayout());
        pListPanel.add(pAssignPanel, BorderLayout.NORTH);
        pListPanel.add(new JScrollPane(mProjects), BorderLayout.CENTER);

        mSelectAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Select(true);
            }
        });

        mDeselectAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Select(false);
            }
        });

        mOk.addActionListener(new ActionListener()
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
                DoCancel();
            }
        });

        // Copies the checkbox state into whichever user is currently chosen and disables the
        // project controls while all projects are assigned; the cast assumes the combo box holds a
        // selected item.
        mAssignAllAction = new AssignAllAction()
        {
            @Override
            public void onAssignAllChanged()
            {
                ((UserAssignment) mUsers.getSelectedItem()).assignAll = mAssignAll
                        .isSelected();
                EnableControls(!mAssignAll.isSelected());
            }
        };

        mAssignAll.addActionListener(mAssignAllAction);

        mUsers.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                // Changing the choice fires a DESELECTED event for the old user and a SELECTED one
                // for the new user, so loading only on SELECTED reloads once per change.
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    LoadUser();
                }
            }
        });

        //
        // Align OK and Cancel buttons
        //
        JPanel pButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
        pButtonPanel.add(mOk);
        pButtonPanel.add(mCancel);

        JPanel pContentPane = (JPanel) getContentPane();
        pContentPane.setLayout(new BorderLayout(3, 3));
        pContentPane.add(pUserPanel, BorderLayout.NORTH);
        pContentPane.add(pListPanel, BorderLayout.CENTER);
        pContentPane.add(pButtonPanel, BorderLayout.SOUTH);
        pContentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Select
     */
    private void Select(boolean value)
    {
        // Changes the stored items of the chosen user rather than the list's selection; the list
        // model sends no event for this, so the list is repainted by hand.
        UserAssignment ua = (UserAssignment) mUsers
                .getSelectedItem();

        Vector projects = ua.getProjects();
        for (Iterator iter = projects.iterator(); iter.hasNext();)
        {
            ProjectItem selectable = (ProjectItem) iter.next();
            selectable.setSelected(value);
        }
        mProjects.repaint();
        mProjects.revalidate();
    }

    /**
     * DoOk
     */
    private void DoOk()
    {
        // Save reads every user in the combo box, so edits made to several users before OK are all
        // kept.
        setVisible(false);
        Save();
    }

    /**
     * DoCancel
     */
    private void DoCancel()
    {
        setVisible(false);
    }

    /**
     * LoadUser
     */
    private void LoadUser()
    {
        UserAssignment ua = (UserAssignment) mUsers
                .getSelectedItem();

        // Shows the chosen user's own item vector, so later toggles act directly on that user's
        // state.
        mProjects.setListData(ua.getProjects());
        mProjects.repaint();
        mProjects.revalidate();
        // Project controls are enabled only for a user restricted to a project list.
        EnableControls(!ua.assignAll);
        mAssignAllAction.setSuppressed(false);
        mAssignAll.setSelected(ua.assignAll);
        mAssignAllAction.setSuppressed(true);
    }

    /**
     * EnableControls
     */
    private void EnableControls(boolean assignedProjects)
    {
        mProjects.setEnabled(assignedProjects);
        mSelectAll.setEnabled(assignedProjects);
        mDeselectAll.setEnabled(assignedProjects);
    }

    /**
     * Save
     */
    private void Save()
    {
        // Clears every stored entry first, so a user left in assign-all mode ends up with no
        // entry, which the UserAssignment constructor reads back as assign-all.
        mUsersToProjects.CleanupAll();
        for (int i = 0; i < mUsers.getItemCount(); i++)
        {
            UserAssignment ua = (UserAssignment) mUsers
                    .getItemAt(i);

            if (!ua.assignAll)
            {
                // The '*' entry is written before any project, so a restricted user with nothing
                // ticked still has an entry under their id. For id 7 with projects A and C ticked,
                // the entries become 7 to '*', 7 to A and 7 to C.
                mUsersToProjects.PutKeyValue(Integer.toString(ua.profile
                        .GetId()), "*");

                for (Iterator iter = ua.getProjects().iterator(); iter
                        .hasNext();)
                {
                    ProjectItem item = ((ProjectItem) iter.next());
                    if (item.isSelected())
                        mUsersToProjects.PutKeyValue(Integer.toString(ua.profile
                                .GetId()), item.getName());
                }
            }
        }

        // Persists the whole application storage once the mapping has been rebuilt.
        AbstractApplication.GetApplicationStorage().Save();
    }

    /**
     * FillLists
     */
    private void FillLists()
    {
        for (int i = 0; i < mProfiles.length; i++)
        {
            UserProfile profile = mProfiles[i];

            //Do not include the admin profile
            if (profile.GetAccessGroupLevelId() != 0)
            {
                // Only profiles with an access level other than 0 get an entry, matching the check
                // in Show.
                UserAssignment ua = new UserAssignment(profile, mUsersToProjects, mAllProjects);
                // Adding the first item to the empty combo box selects it, which fires the item
                // listener and runs LoadUser for that user.
                mUsers.addItem(ua);
            }
        }

        //Fill list
        UserAssignment ua = (UserAssignment) mUsers.getSelectedItem();
        // Show calls this only after finding at least one such profile, so a selected item exists
        // here.
        mProjects.setListData(ua.getProjects());
    }

    /**
     * Show
     */
    public void Show()
    {
        // Only a current user whose access level is 0 may open the dialog; anyone else gets an
        // error message and nothing is built.
        if (AbstractApplication.GetUserProfile().GetAccessGroupLevelId() != 0)
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.getString("assign.projects.deny"), Messages
                            .getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The flag stays true only when every profile has level 0, meaning there is no user to
        // assign projects to; in that case a warning is shown instead of the dialog.
        boolean bHasProfiles = true;
        for (int i = 0; i < mProfiles.length; i++)
        {
            UserProfile profile = mProfiles[i];

            if (profile.GetAccessGroupLevelId() != 0)
            {
                bHasProfiles = false;
                break;
            }
        }

        if (bHasProfiles)
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.getString("assign.projects.warning"), Messages
                            .getString("warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        FillLists();
        // Because the dialog is modal, setVisible blocks here until OK or Cancel hides it.
        setSize(400, 400);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Class ListItemRenderer implements ListCellRenderer
     */
    class ListItemRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus)
        {
            // One checkbox instance paints every row: text and tick come from the ProjectItem, the
            // list's own selection highlight is not drawn, and rows grey out while the list is
            // disabled in assign-all mode.
            setOpaque(false);
            ProjectItem item = (ProjectItem) value;
            setText(item.getName());
            setSelected(item.isSelected());
            setEnabled(list.isEnabled());

            return this;
        }
    }

    /**
     * Class UserAndProjectsRenderer
     */
    class UserAndProjectsRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus)
        {
            // The superclass supplies the selection colours and returns this same label, so
            // replacing its text with the user name changes the component returned.
            Component renderer = super.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
            UserAssignment ua = (UserAssignment) value;
            setText(ua.getProfile().GetUserName());
            return renderer;
        }
    }

    /**
     * Class ProjectToggleListener
     */
    class ProjectToggleListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent ev)
        {
            // Acts on the row the list has selected when the press is handled, and pressing a
            // selected row again toggles it back; with no selected row nothing happens.
            JList list = (JList) ev.getSource();
            ProjectItem item = (ProjectItem) list
                    .getSelectedValue();
            if (item == null)
                return;
            item.setSelected(!item.isSelected());
            list.repaint();
            list.revalidate();
        }
    }
}
