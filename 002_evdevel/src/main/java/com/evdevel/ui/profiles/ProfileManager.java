/*
 * Manages user profiles in a dialog. Every stored profile is loaded into mProfiles, and the ones
 * not marked deleted are shown in a single-selection list. Add, Edit and Remove act on that vector
 * and are guarded by access rights. Add appends a profile and Remove only marks one through
 * Delete(), so FillFromVector rebuilds the list from the vector after each change. Storage is
 * written only when the dialog closes: DoClose passes the whole vector, deleted entries included,
 * to saveProfiles. The constructor builds the dialog, fills it and shows it in one call.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProfileManager extends EscapeDialog
  {
    public ProfileManager(Project2 Prj)
      {
        super(AbstractUserInterface.getMainFrame(), Messages.getMessage(AbstractApplication.GetResourceBundle(), "user.profile.manager"), true);

        // Closing from the window frame goes through DoClose, the same as the Close button, so
        // profile changes are saved either way.
        addWindowListener(new WindowAdapter()
          {
            public void windowClosing(WindowEvent e)
              {
                DoClose();
              }
          });

        mProfiles = new Vector();
        mList = new JList();
        mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mList.addListSelectionListener(new ListSelectionListener()
          {
            public void valueChanged(ListSelectionEvent e)
              {
                // With no selection, Edit and Remove are both disabled.
                if(mList.getSelectedIndex() == -1)
                  {
                    mEdit.setEnabled(false);
                    mRemove.setEnabled(false);
                  }
                else
                  {
                    UserProfile SelProfile = (UserProfile)mList.getSelectedValue();

                    mEdit.setEnabled(true);
                    // Remove stays disabled for a profile whose id is -1 and for the logged-in
                    // user's own profile, matched by id. For example, if the current user's id is
                    // 3, selecting profile 3 enables only Edit.
                    if(SelProfile.GetId() == -1 || SelProfile.GetId() == AbstractApplication.GetUserProfile().GetId())
                      mRemove.setEnabled(false);
                    else
                      mRemove.setEnabled(true);
                  }
              }
          });

        mAdd = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.add"));
        mAdd.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                // Adding needs the right checked as HasRight(0). Without it the deny message is
                // shown and nothing changes.
                if(!AbstractApplication.HasRight(0))
                  {
                    ShowDenyMessage();
                    return;
                  }

                EditProfile Dlg = new EditProfile(null, ProfileManager.this);

                // The new profile is read back from the dialog right after it is constructed. A
                // null result leaves the list untouched. On success, the current user is also
                // written to preferences unless the flag says they are already there.
                if(Dlg.GetUserProfile() != null)
                  {
                    mProfiles.add(Dlg.GetUserProfile());
                    FillFromVector();
                    SaveCurrentUserIfNecessary();
                  }
              }
          });

        mRemove = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.remove"));
        mRemove.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                // Removing needs HasRight(1). Even with that right, the logged-in user's own
                // profile is refused, which backs up the disabled button.
                if(!AbstractApplication.HasRight(1))
                  {
                    ShowDenyMessage();
                    return;
                  }

                if(IsTheSameUser())
                  {
                    JOptionPane.showMessageDialog(ProfileManager.this, Messages.getMessage(AbstractApplication.GetResourceBundle(), "cannot.delete.same.user"), Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                  }

                UserProfile Profile = (UserProfile)mList.getSelectedValue();

                // The profile is marked through Delete() only after a Yes answer. It stays in
                // mProfiles, and FillFromVector rebuilds the list, leaving out every profile whose
                // IsDeleted() is true.
                if(JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(), Messages.getMessage(AbstractApplication.GetResourceBundle(), "del.user", Profile.GetUserName()), Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                  {
                    Profile.Delete();
                    FillFromVector();
                  }

              }
          });

        mEdit = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.edit"));
        mEdit.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                // Editing is allowed with HasRight(2), or without it when the selected profile is
                // the logged-in user's own.
                if(!AbstractApplication.HasRight(2) && !IsTheSameUser())
                  {
                    ShowDenyMessage();
                    return;
                  }

                UserProfile SelProfile = (UserProfile)mList.getSelectedValue();

                new EditProfile(SelProfile, ProfileManager.this);

                // When the edited profile belongs to the logged-in user, the application's current
                // user and access group are set again from it. The access group is looked up from
                // the profile's access group level id.
                if(SelProfile.GetId() == AbstractApplication.GetUserProfile().GetId())
                  {
                    AbstractApplication.SetUser(SelProfile);
                    AbstractApplication.SetUserAccessGroup(AbstractApplication.GetAccessGroup(SelProfile.GetAccessGroupLevelId()));
                  }
              }
          });

        mClose = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.close"));

        mClose.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                DoClose();
              }
          });

        JPanel bs = new JPanel(new FlowLayout());
        bs.add(mClose);

        // Every stored profile is copied into mProfiles, which then serves as the single source
        // for the list, the name check and the final save.
        UserProfile ApplicationUsers[] = AbstractApplication.GetApplicationStorage().getUserProfiles();
        for(int i = 0; i < ApplicationUsers.length; i++)
          mProfiles.add(ApplicationUsers[i]);
        FillFromVector();

        JPanel MainPanel = (JPanel)getContentPane();
        MainPanel.setLayout(new BorderLayout(3, 3));
        MainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        MainPanel.add(bs, BorderLayout.SOUTH);

        JPanel ButPan = new JPanel(new BorderLayout());

        JPanel VButtonsPanel = new JPanel(new GridLayout(3, 1, 3, 3));
        VButtonsPanel.add(mAdd);
        VButtonsPanel.add(mEdit);
        VButtonsPanel.add(mRemove);

        ButPan.add(VButtonsPanel, BorderLayout.NORTH);

        MainPanel.add(new JScrollPane(mList), BorderLayout.CENTER);
        MainPanel.add(ButPan, BorderLayout.EAST);

        // With an empty list this selects nothing, so Edit and Remove are disabled here.
        mList.setSelectedIndex(0);
        if(mList.getSelectedIndex() == -1)
          {
            mEdit.setEnabled(false);
            mRemove.setEnabled(false);
          }

        setSize(300, 300);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
      }

    /**
     * Compares by id, not by reference. Returns false when nothing is selected.
     */
    private boolean IsTheSameUser()
      {
        UserProfile Profile = (UserProfile)mList.getSelectedValue();

        if(Profile == null)
          return false;

        if(AbstractApplication.GetUserProfile().GetId() == Profile.GetId())
          return true;

        return false;
      }

    private JList mList;
    private JButton mAdd, mRemove, mEdit, mClose;
    /**
     * Holds every profile this dialog knows about, including those marked deleted. Only
     * FillFromVector filters them out.
     */
    private Vector mProfiles;

    /**
     * Static, so it needs no dialog instance. The message box is parented on the main frame.
     */
    public static void ShowDenyMessage()
      {
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), Messages.getMessage(AbstractApplication.GetResourceBundle(), "user.deny"), Messages.getMessage(AbstractApplication.GetResourceBundle(), "Warning"), JOptionPane.ERROR_MESSAGE);
      }

    /**
     * Builds a fresh vector of the profiles whose IsDeleted() is false and hands it to the list,
     * replacing the list's data.
     */
    private void FillFromVector()
      {
        Vector V = new Vector();
        for(int i = 0; i < mProfiles.size(); i++)
          {
            UserProfile p = (UserProfile)mProfiles.get(i);

            if(!p.IsDeleted())
              V.add(p);
          }
        mList.setListData(V);
      }

    /**
     * Hides the dialog and then saves the full vector, so deleted profiles reach saveProfiles too.
     * Remove alone changes nothing in storage.
     */
    private void DoClose()
      {
        setVisible(false);

        AbstractApplication.GetApplicationStorage().saveProfiles(mProfiles);
      }

    /**
     * Exact, case-sensitive match against the names of non-deleted profiles only, so a deleted
     * profile's name counts as free. N must not be null, because equals is called on it.
     */
    public boolean NameExists(String N)
      {
        for(int i = 0; i < mProfiles.size(); i++)
          {
            UserProfile p = (UserProfile)mProfiles.get(i);

            if(p.IsDeleted())
              continue;

            if(N.equals(p.GetUserName()))
              return true;
          }

        return false;
      }

    /**
     * Acts only when the LastUserNameExistsInPrefs flag is false or missing. In that case it
     * stores the logged-in user's name under LastUserName and the value of GetEncPassword under
     * LastUserPassword.
     */
    private void SaveCurrentUserIfNecessary()
      {
        boolean b = AbstractApplication.GetPreferences().getBoolean("LastUserNameExistsInPrefs", false);

        if(b)
          return;

        AbstractApplication.GetPreferences().put("LastUserName", AbstractApplication.GetUserProfile().GetUserName());
        AbstractApplication.GetPreferences().put("LastUserPassword", AbstractApplication.GetUserProfile().GetEncPassword());
      }
  }
