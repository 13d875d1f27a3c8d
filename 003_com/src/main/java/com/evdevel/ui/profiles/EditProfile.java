/*
 * Shows a modal dialog that creates a user profile, or changes the access group and password of an
 * existing one. The constructor fills a combo with the groups from storage, preselects the
 * profile's group, and sets the name field and the starting password hash. SetPass can replace
 * that hash through PasswordDialog. DoOk either builds a new UserProfile with id -2 or updates the
 * given one, and GetUserProfile returns it only after a successful OK. The ProfileManager is used
 * only to reject duplicate user names.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.UserProfile;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditProfile extends EscapeDialog
{
    private UserProfile mUserProfile;
    private boolean mOkPressed = false;
    private JComboBox mAccessGroup;
    private JTextField mUserName;
    private JButton mSetPass;
    private JButton mOk;
    private JButton mCancel;
    private String mPassword;
    private ProfileManager mProfileManager;

    public EditProfile(UserProfile userProfile, ProfileManager manager)
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "edit.user"), true);

        mProfileManager = manager;

        mAccessGroup = new JCombo();

        AccessGroup[] aGroups = AbstractApplication.GetApplicationStorage().getAccessGroups();
        mUserProfile = userProfile;

        // Falls back to index 0 when the profile is new or its group id matches none of the
        // groups, so the first group starts selected.
        int sIndex = 0;

        for (int i = 0; i < aGroups.length; i++)
        {
            if ((mUserProfile != null) && (mUserProfile.GetAccessGroupLevelId() == aGroups[i].GetId()))
            {
                sIndex = i;
            }

            mAccessGroup.addItem(aGroups[i]);
        }

        mAccessGroup.setSelectedIndex(sIndex);

        mUserName = new JTextField(15);

        mSetPass = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "set.pass"));
        mSetPass.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                SetPass();
            }
        });

        if (mUserProfile == null)
        {
            // A new profile starts with the MD5 of the empty string as its password until SetPass
            // supplies another.
            mPassword = AbstractApplication.getStringMD5("");
        }
        else
        {
            // An existing profile's user name cannot be changed here.
            mUserName.setEditable(false);
            mUserName.setText(mUserProfile.GetUserName());

            mPassword = mUserProfile.GetEncPassword();

            // The group can be changed only by a user with HasRight(2) who is not editing their
            // own profile. The check below then locks the combo for a profile with id -1
            // regardless.
            if (!AbstractApplication.HasRight(2) || (AbstractApplication.GetUserProfile().GetId() == mUserProfile.GetId()))
            {
                mAccessGroup.setEnabled(false);
            }
            else
            {
                mAccessGroup.setEnabled(true);
            }

            if (mUserProfile.GetId() == -1)
            {
                mAccessGroup.setEnabled(false);
            }
        }

        mOk = new JButton(AbstractUserInterface.okLabel);
        mCancel = new JButton(AbstractUserInterface.cancelLabel);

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

        JPanel panCenter = new JPanel(new GridBagLayout());


        GridBagConstraints cns = new GridBagConstraints();

        cns.insets = new Insets(0, 0, 3, 3);

        cns.gridy = 0;
        cns.gridx = 0;
        cns.anchor = GridBagConstraints.EAST;
        panCenter.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftpbook.user") + ":"), cns);

        cns.gridx = 1;
        cns.anchor = GridBagConstraints.WEST;
        panCenter.add(mUserName, cns);

        cns.gridy++;

        cns.gridx = 0;
        cns.anchor = GridBagConstraints.EAST;
        panCenter.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "access.group") + ":"), cns);

        cns.gridx = 1;
        cns.anchor = GridBagConstraints.WEST;
        panCenter.add(mAccessGroup, cns);

        cns.gridy++;

        cns.gridx = 0;
        cns.gridwidth = 2;
        cns.anchor = GridBagConstraints.CENTER;
        panCenter.add(mSetPass, cns);

        panCenter.setBorder(BorderFactory.createTitledBorder(""));

        JPanel panSouth = new JPanel(new FlowLayout());
        panSouth.add(mOk);
        panSouth.add(mCancel);

        JPanel contentPane = (JPanel) getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        contentPane.add(panCenter, BorderLayout.CENTER);
        contentPane.add(panSouth, BorderLayout.SOUTH);

        if (!OsDetector.isMac())
        {
            // The window is 300 wide here and 350 wide on a Mac.
            setSize(300, 200);
        }
        else
        {
            setSize(350, 200);
        }

        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    public UserProfile GetUserProfile()
    {
        // Returns null after Cancel or when OK never succeeded. For an edit, the returned object
        // is the one passed in, now updated.
        if (mOkPressed)
        {
            return mUserProfile;
        }

        return null;
    }

    private void SetPass()
    {
        String password = PasswordDialog.enterNewPassword();

        if (password != null)
        {
            // A null from PasswordDialog keeps the previous hash.
            mPassword = password;
        }
    }

    private void DoOk()
    {
        // Set before validation, so a rejected name leaves this true while the dialog stays open;
        // DoCancel resets it.
        mOkPressed = true;
        AccessGroup g = (AccessGroup) mAccessGroup.getSelectedItem();

        if (mUserProfile == null)
        {
            // An empty name and a duplicate name share one warning, and either keeps the dialog
            // open for correction.
            if ((mUserName.getText().trim().length() == 0) || mProfileManager.NameExists(mUserName.getText()))
            {
                JOptionPane.showMessageDialog(EditProfile.this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "username.not.empty", mUserName.getText()), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                return;
            }

            // The new profile gets id -2, the current password hash and the selected group's id.
            mUserProfile = new UserProfile(-2, mUserName.getText(), mPassword, g.GetId());
        }
        else
        {
            // An existing profile takes the combo's group even when the combo was disabled, in
            // which case it still holds the preselected group.
            mUserProfile.SetAccessGroup(g.GetId());
            mUserProfile.SetPassword(mPassword);
        }

        setVisible(false);
    }

    private void DoCancel()
    {
        mOkPressed = false;
        setVisible(false);
    }
}
