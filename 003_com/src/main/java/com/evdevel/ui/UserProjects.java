/*
 * Modal dialog for choosing which projects each user profile may open. Show refuses to open unless
 * the current user's access group level is 0 and at least one profile has a nonzero level.
 * FillLists then creates one UserEntry per such profile, each holding a ProjectEntry with a check
 * state for every known project. Picking a user in the combo box shows that user's entries in the
 * list, where clicks toggle them. OK writes every entry back into the users-to-projects table and
 * asks application storage to save it.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.LocalizedStrings;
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

public class UserProjects extends JDialog {
    
    public UserProjects(HashtableResultSet usersToProjects, UserProfile [] profiles, ArrayList allProjects) {
        // Passing true to the JDialog constructor makes the dialog modal, so setVisible(true) in
        // Show blocks until OK or Cancel hides it.
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "assign.projects"), true);    
        mUsersToProjects = usersToProjects;
        mProfiles = profiles;
        mAllProjects = allProjects;
        BuildDialog();
    }
    
    /**
     * Only builds and wires the components; the combo box and list stay empty until FillLists runs
     * from Show.
     */
    private void BuildDialog() {
        mUsers = new JCombo();
        mAssignAll = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "assign.all"));
        
        mProjects = new JList();
        mOk = new JButton(AbstractUserInterface.okLabel);
        mCancel = new JButton(AbstractUserInterface.cancelLabel);
        mSelectAll = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sel.all"));
        mDeselectAll = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sel.none"));
        
        mProjects.addMouseListener(new ProjectClickListener());
        mProjects.setCellRenderer(new ListItemRenderer());
        mUsers.setRenderer(new UserAndProjectsRenderer());
        
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        topPanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "user.profile") + ":"));
        topPanel.add(Box.createHorizontalStrut(3));
        topPanel.add(mUsers);
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,3,0));
        buttonPanel.add(mAssignAll);
        buttonPanel.add(mSelectAll);
        buttonPanel.add(mDeselectAll);
        
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(buttonPanel, BorderLayout.NORTH);
        centerPanel.add(new JScrollPane(mProjects), BorderLayout.CENTER);
        
        mSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Select(true);
            }
        });
        
        mDeselectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Select(false);
            }
        });
        
        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoOk();
            }
        });
        
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoCancel();
            }
        });

        // Ticking the box marks the selected user as assigned and disables the project list and
        // the select buttons; unticking makes them editable again.
        mAssignAllAction = new EnabledActionListener() {
            @Override
            public void perform() {
                UserEntry item = (UserEntry)mUsers.getSelectedItem();
                item.assigned = mAssignAll.isSelected();
                EnableControls(!mAssignAll.isSelected());
            }
        };
        
        mAssignAll.addActionListener(mAssignAllAction);
        
        // Only the SELECTED half of a selection change reloads, so switching users loads the new
        // user once and ignores the deselection of the old one.
        mUsers.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    LoadUser();
                }
            }
        });
        
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,3,0));
        bottomPanel.add(mOk);
        bottomPanel.add(mCancel);
        
        JPanel panel = (JPanel)getContentPane();
        panel.setLayout(new BorderLayout(3,3));
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(bottomPanel, BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }
    
    /**
     * Sets the check state of every project entry of the current user. The entries are changed in
     * place, with no list model event, so the list is repainted by hand.
     */
    private void Select(boolean state) {
        UserEntry item = (UserEntry)mUsers.getSelectedItem();
        Vector<ProjectEntry> projects = (Vector<ProjectEntry>)item.getItems();
        for (ProjectEntry project : projects) {
            project.setSelected(state);
        }
        
        mProjects.repaint();
        mProjects.revalidate();
    }
    
    private void DoOk() {
        setVisible(false);
        Save();
    }
    
    private void DoCancel() {
        setVisible(false);
    }
    
    /**
     * The list shows the user's own ProjectEntry vector, so toggles change those entries directly
     * and survive switching to another user and back.
     */
    private void LoadUser() {
        UserEntry item = (UserEntry)mUsers.getSelectedItem();
        mProjects.setListData(item.getItems());
        mProjects.repaint();
        mProjects.revalidate();
        
        EnableControls(!item.assigned);

        // Update the check box without triggering its action
        mAssignAllAction.setEnabled(false);
        mAssignAll.setSelected(item.assigned);
        mAssignAllAction.setEnabled(true);        
    }
    
    private void EnableControls(boolean enable) {
        mProjects.setEnabled(enable);
        mSelectAll.setEnabled(enable);
        mDeselectAll.setEnabled(enable);
    }
    
    private void Save() {
        // CleanupAll runs before anything is written, and only users listed in the combo box are
        // written back.
        mUsersToProjects.CleanupAll();
        for (int i = 0; i < mUsers.getItemCount(); i++) {
            UserEntry item = (UserEntry)mUsers.getItemAt(i);
            // Assigned users get no values written, which UserEntry reads back as assigned.
            if (!item.assigned) {
                // The "*" marker is written even when no project is checked, so this key always
                // gets a value and the user does not read back as assigned.
                mUsersToProjects.PutKeyValue(Integer.toString(item.profile.GetId()), "*");
                Vector<ProjectEntry> projects = (Vector<ProjectEntry>)item.getItems();
                for (ProjectEntry project : projects) {
                    if (project.isSelected()) {
                        // Example: profile id 7 with Alpha checked and Beta not writes "*" and
                        // "Alpha" under the key "7".
                        mUsersToProjects.PutKeyValue(Integer.toString(item.profile.GetId()), project.getName());
                    }
                }   
            }
        }
        
        AbstractApplication.GetApplicationStorage().saveUserProjects();
    }
    
    private void FillLists() {
        UserProfile [] profiles = mProfiles;
        for (UserProfile profile : profiles) {
            // Profiles with access group level 0 are left out of the dialog, matching the check in
            // Show.
            if (profile.GetAccessGroupLevelId() != 0) {
                UserEntry item = new UserEntry(profile, mUsersToProjects, mAllProjects);
                mUsers.addItem(item);
            }
        }
        
        // The first item added becomes the combo box selection, so this fills the list for the
        // first listed user. Show has already made sure at least one such user exists.
        UserEntry item = ((UserEntry)mUsers.getSelectedItem());
        mProjects.setListData(item.getItems());
    }
    
    public void Show() {
        // Only a user whose own access group level is 0 may open the dialog; anyone else gets an
        // error message instead.
        if (AbstractApplication.GetUserProfile().GetAccessGroupLevelId() != 0) {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "assign.projects.deny"),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // If no profile has a nonzero level there is no one to assign projects to, so a warning is
        // shown and the dialog stays closed.
        boolean empty = true;
        UserProfile [] profiles = mProfiles;
        for (UserProfile profile : profiles) {
			if (profile.GetAccessGroupLevelId() != 0) {
				empty = false;
				break;
			}
        }
        
        if (empty) {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "assign.projects.warning"),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        FillLists();
        
        setSize(400, 400);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
        
    }
    
    /**
     * One combo box row: a profile, one ProjectEntry per known project, and assigned, which is
     * true when the table holds no values for the profile's id.
     */
    class UserEntry {
        private UserProfile profile;
        private Vector projectItems;
        private boolean assigned;
        public UserEntry(UserProfile profile, HashtableResultSet usersToProjects, ArrayList allProjects) {
            this.profile = profile;
            projectItems = new Vector();
            Collection assignedProjects = usersToProjects.GetValues(Integer.toString(profile.GetId()));
            // Null and empty both count as assigned, but only null checks every project, because
            // contains is false for all projects on an empty collection. Example: values {"*",
            // "Alpha"} with projects Alpha and Beta give assigned false, Alpha checked and Beta
            // unchecked.
            assigned = ((assignedProjects == null) || (assignedProjects.size() == 0));
            
            for (String project : (ArrayList<String>)allProjects) {
                ProjectEntry item = new ProjectEntry(project, (assignedProjects == null) || assignedProjects.contains(project));
                projectItems.add(item);
            }
        }
        public UserProfile getProfile() {
            return profile;
        }
        public Vector getItems() {
            return projectItems;
        }
    }
    
    /**
     * A project name with its check state for one user; each user has a separate set of entries.
     */
    class ProjectEntry {
        private String name;
        private boolean selected;
        public ProjectEntry(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }
        public boolean isSelected() {
            return selected;
        }
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        public String getName() {
            return name;
        }
    }
    
    /**
     * Shows each combo entry by the profile's user name.
     */
    class UserAndProjectsRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            UserEntry item = (UserEntry)value;
            setText(item.getProfile().GetUserName());
            
            return c;
        }
    }
    
    /**
     * One check box is reused to paint every cell, so each call must set the text, check state and
     * enabled state. The check reflects the entry's selected flag, not the list selection, and the
     * box greys out when the list is disabled.
     */
    class ListItemRenderer extends JCheckBox implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setOpaque(false);
            
            ProjectEntry item = (ProjectEntry)value;
            setText(item.getName());
            setSelected(item.isSelected());
            setEnabled(list.isEnabled());
            return this;
        }
    }
    
    class ProjectClickListener extends MouseAdapter {

        /**
         * Flips the check state of the list's selected value on each press and repaints, since the
         * entry is changed in place; a press with nothing selected does nothing.
         */
        public void mousePressed(MouseEvent e) {
            JList list = (JList)e.getSource();
            ProjectEntry item = (ProjectEntry)list.getSelectedValue();
            if (item == null) {
				return;
			}
            
            item.setSelected(!item.isSelected());
            list.repaint();
            list.revalidate();
        }
    }
    
    /**
     * Table read by UserEntry and rebuilt on OK; for each profile id it holds "*" and project
     * names.
     */
    private HashtableResultSet mUsersToProjects;
    private UserProfile [] mProfiles;
    private ArrayList mAllProjects;
    
    /**
     * Kept as a field so LoadUser can switch it off while setting the check box from the loaded
     * user.
     */
    private EnabledActionListener mAssignAllAction;
    
    private JComboBox mUsers;
    private JList mProjects;
    private JCheckBox mAssignAll;
    private JButton mOk;
    private JButton mCancel;
    private JButton mSelectAll;
    private JButton mDeselectAll;
}
