/*
 * Shows a modal dialog for listing, inspecting, creating, editing and marking access groups
 * deleted. The combo box is filled from a Vector that is loaded from application storage and then
 * sorted. Picking a group redraws the rights list through FillRightsList, where the shared
 * Renderer draws each right as a checkbox, greyed out unless the group has it. New and Edit open
 * the inner EditAccessGroupDialog, which either changes a group in place or builds a new one from
 * its checkbox list. After OK, and after Remove, the whole Vector is saved and reloaded from
 * storage so that the combo matches what was stored.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ToStringComparator;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class AccessGroupManager extends EscapeDialog
{
    private JButton mClose;
    private JList mAccessProperties;
    private JComboBox mAccessGroups;
    private JButton mNew;
    private JButton mEdit;
    private JButton mRemove;

    /**
     * Working copy of all groups as last read from storage. LoadAccessGroups replaces its contents
     * and FillComboList sorts it in place. New, Edit and Remove each pass it whole to
     * saveAccessGroups, so a group changed or added here is persisted only through this list.
     */
    private Vector mAccessGroupsData = new Vector();


    public AccessGroupManager()
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "accessgroup.manager"), true);

        mAccessGroups = new JCombo();
        // This first load runs before the item listener is attached and before mAccessProperties
        // exists, so selection changes while the combo fills cannot reach FillRightsList with a
        // null list. The FillComboList call after BuildContent refills the combo once both are in
        // place.
        LoadAccessGroups();
        mAccessGroups.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ev)
            {
                // Item events also come for deselection and while removeAllItems empties the
                // combo, so the current selection is read here rather than the event's item. A
                // null selection leaves the list as it was.
                AccessGroup selectedValue = (AccessGroup) mAccessGroups.getSelectedItem();

                if (selectedValue == null)
                {
                    return;
                }

                FillRightsList(selectedValue, mAccessProperties);
            }
        });

        mAccessProperties = new JList();
        // The default Renderer greys out rights the group lacks. This list has no mouse listener,
        // so its checkboxes only display rights.
        mAccessProperties.setCellRenderer(new Renderer());

        mClose = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.close"));
        mClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                AccessGroupManager.this.setVisible(false);
            }
        });

        mNew = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.new"));
        mNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                New();
            }
        });

        mRemove = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.delete"));
        mRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                Remove();
            }
        });

        mEdit = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.edit"));
        mEdit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                Edit();
            }
        });

        BuildContent();
        // Refills the combo now that the listener and the rights list both exist, so the list
        // shows the rights of whichever group the combo ends up selecting.
        FillComboList();

        setSize(400, 350);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        // Close only hides the dialog. Nothing is saved there, because each change is saved by its
        // own action.
        setVisible(true);
    }

    /**
     * Draws each AccessRightItem as a checkbox. One instance is reused for every row, so each call
     * resets colours, text and checked state from the item. With mDisableNotSelected true,
     * unchecked rights are also drawn disabled; with false, setEnabled is never called, so the
     * editor's rows all look clickable.
     */
    static class Renderer extends JCheckBox implements ListCellRenderer
    {
        private boolean mDisableNotSelected = true;

        public Renderer(boolean disableNotSelected)
        {
            mDisableNotSelected = disableNotSelected;
        }

        public Renderer()
        {
            this(true);
        }

        public Component getListCellRendererComponent(JList lst, Object object, int selectedIndex,
                                                      boolean isSel, boolean hasFocus)
        {
            if (isSel)
            {
                setForeground(lst.getSelectionForeground());
                setBackground(lst.getSelectionBackground());
            }
            else
            {
                setForeground(lst.getForeground());
                setBackground(lst.getBackground());
            }

            // A null item keeps whatever text and checked state the previous row left on this
            // shared component.
            AccessRightItem item = (AccessRightItem) object;

            if (item != null)
            {
                setText(item.getName());
                setSelected(item.isSelected());

                if (mDisableNotSelected)
                {
                    setEnabled(item.isSelected());
                }
            }

            return this;
        }
    }

    /**
     * One row of a rights list: a right's display name and id, plus whether it is checked. Clicks
     * in the editor flip it through toggle and SetRights reads it back, so the AccessGroup itself
     * is untouched until OK.
     */
    static class AccessRightItem
    {
        private String name;
        private boolean selected;
        private int rightId;

        public AccessRightItem(String name, boolean selected, int rightId)
        {
            this.name = name;
            this.selected = selected;
            this.rightId = rightId;
        }

        public String getName()
        {
            return name;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public int getRightId()
        {
            return rightId;
        }

        public void toggle()
        {
            selected = !selected;
        }
    }

    private void BuildContent()
    {
        JPanel contentPane = (JPanel) getContentPane();

        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        top.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "access.group") + ":"));
        top.add(Box.createHorizontalStrut(3));
        top.add(mAccessGroups);

        JPanel buttom = new JPanel(new FlowLayout());
        buttom.add(mClose);

        JPanel center = new JPanel(new BorderLayout(3, 3));

        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(mAccessProperties), BorderLayout.CENTER);
        left.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "rights")));
        center.add(left, BorderLayout.CENTER);

        JPanel buttonGrid = new JPanel(new GridLayout(3, 1, 0, 3));
        buttonGrid.add(mNew);
        buttonGrid.add(mEdit);
        buttonGrid.add(mRemove);

        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(buttonGrid, BorderLayout.NORTH);
        center.add(buttonsPanel, BorderLayout.EAST);

        contentPane.add(top, BorderLayout.NORTH);
        contentPane.add(center, BorderLayout.CENTER);
        contentPane.add(buttom, BorderLayout.SOUTH);
    }

    /**
     * Builds one row per id from GetAllAccessRights, in that order, and checks a row when the
     * group HasRight that id. A null group, as for a new group, leaves every row unchecked. Fresh
     * items are made on each call, so toggles in one list never leak into another list or back
     * into the group.
     */
    private static void FillRightsList(AccessGroup item, JList lst)
    {
        int[] rights = AccessGroup.GetAllAccessRights();
        Vector items = new Vector();

        for (int i = 0; i < rights.length; i++)
        {
            items.add(new AccessRightItem(AccessGroup.GetPropertyName(rights[i]), item == null ? false : item.HasRight(rights[i]), rights[i]));
        }

        lst.setListData(items);
        lst.updateUI();
    }

    /**
     * Modal editor for one access group, or for a new one when given null. The name field and
     * checkbox list are read only in DoOk; the caller checks IsOkPressed and takes a new group
     * from GetAccessGroup.
     */
    class EditAccessGroupDialog extends EscapeDialog
    {
        private JList mRightsList;
        private JTextField mName;
        private JButton mOk;
        private JButton mCancel;
        private AccessGroup mAccessGroup;
        private boolean mOkPressed = false;

        public EditAccessGroupDialog(AccessGroup ag)
        {
            super(AccessGroupManager.this,
                    ag == null ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "accessgroup.new") : LocalizedStrings.format(AbstractApplication.getResourceBundle(), "accessgroup.edit", ag.GetName()),
                    true);

            mAccessGroup = ag;

            mName = new JTextField();
            mRightsList = new JList();

            mOk = new JButton(AbstractUserInterface.okLabel);
            mCancel = new JButton(AbstractUserInterface.cancelLabel);

            mRightsList.setCellRenderer(new Renderer(false));

            mOk.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    DoOk();
                }
            });

            mCancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    DoCancel();
                }
            });

            // Rows start from the group's current rights. Because of Renderer(false) above,
            // unchecked rights are drawn enabled too.
            FillRightsList(mAccessGroup, mRightsList);

            mRightsList.addMouseListener(new MouseListener()
            {
                public void mouseClicked(MouseEvent e)
                {
                    Point p = e.getPoint();
                    // locationToIndex returns the nearest cell, so -1 comes only from an empty
                    // list. Any other click flips one row, and repaint shows its new state.
                    int idx = mRightsList.locationToIndex(p);

                    if (idx == -1)
                    {
                        return;
                    }

                    ListModel model = mRightsList.getModel();
                    Object elem = model.getElementAt(idx);
                    ((AccessRightItem) elem).toggle();
                    mRightsList.repaint();
                }

                public void mouseEntered(MouseEvent e)
                {
                }

                public void mouseExited(MouseEvent e)
                {
                }

                public void mousePressed(MouseEvent e)
                {
                }

                public void mouseReleased(MouseEvent e)
                {
                }
            });

            if (mAccessGroup != null)
            {
                mName.setText(mAccessGroup.GetName());
            }

            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new BorderLayout(3, 3));

            JPanel panCenter = new JPanel(new BorderLayout());
            panCenter.add(new JScrollPane(mRightsList), BorderLayout.CENTER);
            panCenter.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "rights")));
            contentPane.add(panCenter, BorderLayout.CENTER);

            JPanel panTop = new JPanel(new BorderLayout(3, 3));
            panTop.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "name") + ":"), BorderLayout.WEST);
            panTop.add(mName, BorderLayout.CENTER);
            contentPane.add(panTop, BorderLayout.NORTH);

            JPanel buttom = new JPanel(new FlowLayout());
            buttom.add(mOk);
            buttom.add(mCancel);
            contentPane.add(buttom, BorderLayout.SOUTH);

            contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            setSize(300, 350);
            setLocationRelativeTo(AccessGroupManager.this);
            // New and Edit read IsOkPressed right after construction. They rely on this call not
            // returning until DoOk or DoCancel hides the dialog.
            setVisible(true);
        }

        private void DoOk()
        {
            // The name is trimmed before both the empty check and the uniqueness test, so "  " is
            // rejected and " Sales " clashes with an existing "Sales".
            String newName = mName.getText().trim();

            if (newName.length() == 0)
            {
                JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"name.not.empty"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Every check runs before any change, so a warning returns with the dialog still open
            // and the group untouched.
            if (mAccessGroup == null)
            {
                if (NameExists(newName))
                {
                    JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(),"accessgroup.exists", newName), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // A new group starts with id -1 and no rights, then takes exactly the checked
                // rows.
                mAccessGroup = new AccessGroup(newName, new HashSet(), -1);

                SetRights(mAccessGroup);
            }
            else
            {
                // An unchanged name skips NameExists, which would otherwise find the group itself
                // in mAccessGroupsData and reject it.
                if (!newName.equals(mAccessGroup.GetName()))
                {
                    if (NameExists(newName))
                    {
                        JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(),"accessgroup.exists", newName), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    mAccessGroup.SetName(newName);
                }

                // mAccessGroup is the same object held in the manager's mAccessGroupsData, so
                // renaming and SetRights change that list directly; Edit then saves it.
                SetRights(mAccessGroup);
            }

            mOkPressed = true;
            setVisible(false);
        }

        private void DoCancel()
        {
            // Cancel changes nothing, because toggles lived only in the AccessRightItem rows.
            mOkPressed = false;
            setVisible(false);
        }

        public boolean IsOkPressed()
        {
            return mOkPressed;
        }

        public AccessGroup GetAccessGroup()
        {
            return mAccessGroup;
        }

        /**
         * Replaces rather than merges: all rights are cleared, then each checked row's id is
         * added, so a right unchecked in the list is dropped from the group.
         */
        private void SetRights(AccessGroup ag)
        {
            ag.ClearRights();

            for (int i = 0; i < mRightsList.getModel().getSize(); i++)
            {
                AccessRightItem ar = (AccessRightItem) mRightsList.getModel().getElementAt(i);

                if (ar.isSelected())
                {
                    ag.AddRight(ar.getRightId());
                }
            }
        }
    }

    private void FillComboList()
    {
        // Emptying the combo first keeps each reload from adding duplicate entries.
        mAccessGroups.removeAllItems();

        // Sorting reorders mAccessGroupsData itself, so the combo shows the groups in the list's
        // new order.
        Collections.sort(mAccessGroupsData, new ToStringComparator());

        for (int i = 0; i < mAccessGroupsData.size(); i++)
        {
            AccessGroup item = (AccessGroup) mAccessGroupsData.get(i);
            mAccessGroups.addItem(item);
        }
    }


    private void New()
    {
        EditAccessGroupDialog d = new EditAccessGroupDialog(null);

        if (d.IsOkPressed())
        {
            // The group joins the working list before saving because saveAccessGroups takes the
            // whole list. The reload then replaces every entry with what storage returns.
            mAccessGroupsData.add(d.GetAccessGroup());
            AbstractApplication.GetApplicationStorage().saveAccessGroups(mAccessGroupsData);
            LoadAccessGroups();
        }
    }

    private void Remove()
    {
        AccessGroup selectedValue = (AccessGroup) mAccessGroups.getSelectedItem();

        // Groups with id 0 or named "User" are refused before any question is asked.
        if ((selectedValue.GetId() == 0) || selectedValue.GetName().equals("User"))
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.deladmin"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Yes keeps the default group from GetUserDefault, No asks for a target group, and Cancel
        // or closing the dialog aborts.
        int res = JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.format(AbstractApplication.getResourceBundle(),"accessgroup.remove", selectedValue.GetName()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.YES_NO_CANCEL_OPTION);

        if ((res == JOptionPane.CANCEL_OPTION) || (res == JOptionPane.CLOSED_OPTION))
        {
            return;
        }

        boolean bForceRemove = false;

        // "No" lets the user pick the group that receives the members; otherwise they go to the default group
        if (res == JOptionPane.NO_OPTION)
        {
            bForceRemove = true;
        }

        AccessGroup newAccessGroup = AccessGroup.GetUserDefault();

        if (bForceRemove)
        {
            // Sized for every group but the one being removed. For example, with groups of ids 0,
            // 1 and 5 and id 5 removed, the array holds groups 0 and 1 in list order.
            Object[] availableGroups = new Object[mAccessGroupsData.size() - 1];
            int k = 0;

            for (int i = 0; i < mAccessGroupsData.size(); i++)
            {
                AccessGroup ag = (AccessGroup) mAccessGroupsData.get(i);

                if (ag.GetId() != selectedValue.GetId())
                {
                    availableGroups[k] = ag;
                    k++;
                }
            }

            Object selectedGroup = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.moveusers"),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"),
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    availableGroups,
                    null);

            // Cancelling the chooser aborts the whole removal, and nothing has been changed yet.
            if (selectedGroup == null)
            {
                return;
            }

            newAccessGroup = (AccessGroup) selectedGroup;
        }

        // The group stays in the list. SetDeleted receives the id of the target group, and then
        // the full list, this group included, is saved.
        selectedValue.SetDeleted(newAccessGroup.GetId());

        AbstractApplication.GetApplicationStorage().saveAccessGroups(mAccessGroupsData);
        LoadAccessGroups();
    }

    private void Edit()
    {
        AccessGroup selectedValue = (AccessGroup) mAccessGroups.getSelectedItem();

        // Only id 0 is refused here; Remove also refuses the group named "User".
        if (selectedValue.GetId() == 0)
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"accessgroup.changeadmin"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        EditAccessGroupDialog d = new EditAccessGroupDialog(selectedValue);

        // The dialog has already applied its changes to selectedValue, so only the save and reload
        // remain.
        if (d.IsOkPressed())
        {
            AbstractApplication.GetApplicationStorage().saveAccessGroups(mAccessGroupsData);
            LoadAccessGroups();
        }
    }

    /**
     * After each save the list and combo are rebuilt from refreshAccessGroups(true), which
     * replaces the objects held before. A null or empty result leaves both empty.
     */
    private void LoadAccessGroups()
    {
        mAccessGroupsData.removeAllElements();

        AccessGroup[] ags = AbstractApplication.GetApplicationStorage().refreshAccessGroups(true);

        if ((ags != null) && (ags.length > 0))
        {
            for (int i = 0; i < ags.length; i++)
            {
                mAccessGroupsData.add(ags[i]);
            }
        }

        FillComboList();
    }

    /**
     * Exact, case-sensitive comparison against every group in the working list, including the one
     * being edited.
     */
    private boolean NameExists(String name)
    {
        for (int i = 0; i < mAccessGroupsData.size(); i++)
        {
            AccessGroup ag = (AccessGroup) mAccessGroupsData.get(i);

            if (ag.GetName().equals(name))
            {
                return true;
            }
        }

        return false;
    }
}
