/*
 * Drives the license-type step of the registration wizard, passing the three edition keys to the
 * superclass. On a trial, advance continues to a full-form CustomerInfoDialog in online mode.
 * Otherwise it reloads the license and, if an interface was given, refreshes it. moveBack returns
 * to RegistrationWelcomeDialog.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.UserInterface;

public class LicenseRegistrationDialog extends com.evdevel.registration.TrialTypeDialog
{
    private static final String editions[] =
    {
        "enterprise",
        "professional",
        "pref.pagesetup.standard"
    };

    private UserInterface userInterface;


    public LicenseRegistrationDialog(UserInterface userInterface, String installerTitle, boolean allowBack)
    {
        super(editions, installerTitle, "com/evdevel/ui/images/logo-awr.png", allowBack, "http://www.vendor.example/feats-list.html");
        this.userInterface = userInterface;
    }


    public LicenseRegistrationDialog(String installerTitle, boolean allowBack)
    {
        // Passing null as the interface makes advance skip the frame title update and the project
        // notification.
        this(null, installerTitle, allowBack);
    }


    @Override
    protected void advance(boolean showTrialDownload)
    {
        closeIfFinished();
        super.advance(showTrialDownload);
        // The trial flag is read only after super.advance has run. On the non-trial branch,
        // license storage is disabled for the reload and the notification, then re-enabled.
        if(trial)
        {
            //continue with full form
            CustomerInfoDialog.setFullForm(true);
            ProxySettingsDialog.setOnlineMode(true);
            new CustomerInfoDialog();
        }else{
            LicenseManager.setStorageEnabled(false);
            LicenseManager.reloadLicense();
            if(userInterface != null)
            {
                userInterface.SetUIFrameTitle(-1);
                DatabaseChangeInfo info = new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_11);
                Application.GetCurrentProject().notifyFlagsChanged(info);
            }
           LicenseManager.setStorageEnabled(true);
        }

    }


    @Override
    protected void moveBack()
    {
        closeIfFinished();
        new RegistrationWelcomeDialog();
    }
    
    
    @Override
    public int getDefaultTypeIndex(){
      // The preselected type comes from loadTrialType rather than a fixed index.
      return loadTrialType();
    }
}
