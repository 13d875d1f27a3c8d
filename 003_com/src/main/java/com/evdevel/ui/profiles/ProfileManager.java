/*
 * Lets the user add, edit and delete user profiles in a dialog. It works on an in-memory Vector
 * loaded from the application storage and writes that Vector back only when the dialog closes.
 * Deleted profiles are only flagged and stay in the Vector, so FillFromVector filters them out of
 * the JList while the close path still saves them. Every add, remove and edit action first checks
 * a numbered application right. Edits to the logged-in user's own profile are pushed back into the
 * application's current user and access group.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.UserProfile;
import com.evdevel.util.LocalizedStrings;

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

/**
 * This is the dialog that handles the user profiles
 */
public class ProfileManager extends EscapeDialog
{
  private JList mList;
  private JButton mAdd, mRemove, mEdit, mClose;
  /**
   * Holds every profile loaded or added in this session, including ones flagged as deleted; the
   * JList shows only a filtered copy, and this Vector is what DoClose saves.
   */
  private Vector mProfiles;
  

  /**
   * The profile manager
   * @param project project
   */
  public ProfileManager(AbstractProject project)
  {
	super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"user.profile.manager"), true);
	
	// Closing the window from its frame goes through the same DoClose path as the Close button, so
	// profile changes are saved either way.
	addWindowListener(new WindowAdapter()
    {
	  public void windowClosing(WindowEvent e)
	  {	
	    DoClose();
	  }
    });

	mProfiles= new Vector();

    mList= new JList();
    mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // This listener uses mEdit and mRemove, which are created further down, so the selection must
    // not change before those buttons are built.
    mList.addListSelectionListener(new ListSelectionListener()
    {
	  public void valueChanged(ListSelectionEvent e)
	  {
		if(mList.getSelectedIndex()==-1)
		{
		  mEdit.setEnabled(false);
          mRemove.setEnabled(false);
		}
		else
		{
		  UserProfile up= (UserProfile) mList.getSelectedValue();

		  mEdit.setEnabled(true);
		  // Remove is offered only for a profile whose id is not -1 and which is not the logged-in
		  // user, while Edit stays enabled for any selection.
		  if(up.GetId()!=-1 && up.GetId()!=AbstractApplication.GetUserProfile().GetId())
		    mRemove.setEnabled(true);
		  else
			mRemove.setEnabled(false);
		}
	  }
    });

    mAdd= new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.add"));
    mAdd.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // right 0: add user profiles
        if(!AbstractApplication.HasRight(0))
        {
          ShowDenyMessage();
          return;
        }
        
        // A null profile from EditProfile means nothing was created, so the list and the
        // preferences are left untouched.
        EditProfile ep= new EditProfile(null, ProfileManager.this);
        
        if(ep.GetUserProfile()!=null)
        {
          mProfiles.add(ep.GetUserProfile());
          FillFromVector();
          
          //This is only for new user profiles
          SaveCurrentUserIfNecessary();
        }
      }
    });

    mRemove= new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.remove"));
    mRemove.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // right 1: delete user profiles
        if(!AbstractApplication.HasRight(1))
        {
          ShowDenyMessage();
          return;
        }

        // Even with the delete right, the logged-in user's own profile cannot be removed; this
        // repeats the check the selection listener uses to disable the button.
        if(IsTheSameUser())
        {
          JOptionPane.showMessageDialog(ProfileManager.this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"cannot.delete.same.user") , LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.WARNING_MESSAGE);
          return;
        }
        else
        {
          UserProfile up= (UserProfile) mList.getSelectedValue();
          
          if(JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.format(AbstractApplication.getResourceBundle(),"del.user",up.GetUserName()) , LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
          {
        	// Delete only flags the profile, so it stays in mProfiles, drops out of the list on
        	// refill, and is saved with the rest on close.
        	up.Delete();
            FillFromVector();
          }
        }
      }
    });

    mEdit= new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.edit"));
    mEdit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // right 2: edit user profiles; users may always edit their own profile
        if(!AbstractApplication.HasRight(2)
           && !IsTheSameUser())
        {
          ShowDenyMessage();
          return;
        }
        
        
        UserProfile up= (UserProfile) mList.getSelectedValue();
        
        new EditProfile(up, ProfileManager.this);
        
        //There is an update to the current user
        if(up.GetId()==AbstractApplication.GetUserProfile().GetId())
        {
          AbstractApplication.SetUser(up);
          AbstractApplication.SetUserAccessGroup(AbstractApplication.GetAccessGroup(up.GetAccessGroupLevelId()));
        }
      }
    });
    

    mClose= new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.close"));
    mClose.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        DoClose();
      }
    });	
    
    
    JPanel southpanel = new JPanel(new FlowLayout());
    southpanel.add(mClose);


    // The list starts from the storage's profiles, and later changes go only to mProfiles until
    // DoClose.
    UserProfile[]users = AbstractApplication.GetApplicationStorage().getUserProfiles();
    for (int i = 0; i < users.length; i++)
      mProfiles.add(users[i]);
    
    FillFromVector();
    
    JPanel panel = (JPanel) getContentPane();

    panel.setLayout(new BorderLayout(3, 3));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(southpanel, BorderLayout.SOUTH);
    
    JPanel east= new JPanel(new BorderLayout());
    JPanel eastNorth= new JPanel(new GridLayout(3,1,3,3));
    
    eastNorth.add(mAdd);
    eastNorth.add(mEdit);
    eastNorth.add(mRemove);
    
    east.add(eastNorth, BorderLayout.NORTH);
    
    
    panel.add(new JScrollPane(mList), BorderLayout.CENTER);
    panel.add(east, BorderLayout.EAST);
    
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
   * Returns false when nothing is selected, so the callers treat an empty selection as some other
   * user.
   */
  private boolean IsTheSameUser()
  {
	UserProfile up= (UserProfile) mList.getSelectedValue();
	if(up==null) 
		return false;
	else  	
      return AbstractApplication.GetUserProfile().GetId()==up.GetId();
  }

  /**
   * Because it is static, it needs no ProfileManager instance, and it parents the message on the
   * main frame.
   */
  static public void ShowDenyMessage()
  {
    JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"user.deny"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"Warning"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Rebuilds the JList contents from mProfiles, skipping profiles flagged as deleted; it is called
   * after every add and remove so the list matches the Vector.
   */
  private void FillFromVector()
  {
    Vector shownProfiles= new Vector();
    for(int i=0; i<mProfiles.size();i++)
    {
      UserProfile up= (UserProfile) mProfiles.get(i);
      
      if(up.IsDeleted())
    	continue;
      
      shownProfiles.add(up);
    }
    
    mList.setListData(shownProfiles);
  }
  
  /**
   * Hides the dialog and saves the whole Vector through the application storage, including
   * profiles flagged as deleted.
   */
  private void DoClose()
  {
	setVisible(false);
	
	AbstractApplication.GetApplicationStorage().saveUserProfiles(mProfiles);
  }

  /**
   * Profiles flagged as deleted are ignored, so a removed profile's name can be reused; the match
   * is exact and case-sensitive through String.equals.
   */
  public boolean NameExists(String name)
  {
	for(int i=0; i<mProfiles.size(); i++)
	{
	  UserProfile up= (UserProfile) mProfiles.get(i);
	  
	  if(up.IsDeleted())
		continue;
	  
	  if(name.equals(up.GetUserName()))
		return true;
	}
	
	return false;
  }
  
  
  
  /**
   * Runs after a new profile is added: unless the LastUserNameExistsInPrefs flag is set, it writes
   * the logged-in user's name and the value of GetEncPassword under LastUserName and
   * LastUserPassword.
   */
  private void SaveCurrentUserIfNecessary()
  {
	if(AbstractApplication.getPreferences().getBoolean("LastUserNameExistsInPrefs", false))
	  return;
	
	AbstractApplication.getPreferences().put("LastUserName", AbstractApplication.GetUserProfile().GetUserName());
	AbstractApplication.getPreferences().put("LastUserPassword", AbstractApplication.GetUserProfile().GetEncPassword());	
  }
}
