/*
 * Starts the application. main sets the English locale, loads language resources, checks the Java
 * version and, if Init accepts the arguments, runs StartApplication. StartApplication picks a path
 * from the license state: a registration dialog, a switch into a stored trial data folder followed
 * by a fresh decision, an expired-maintenance notice before start, the main window, or the trial
 * dialog. ensureStorage and shutdownStorage open or close application storage before these paths.
 * storageInitialized limits the reinitialize-and-retry branch to one pass.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.registration.MainWindow;
import com.evdevel.linkmanager.registration.RegistrationDialog;
import com.evdevel.linkmanager.registration.RegistrationStarter;
import com.evdevel.linkmanager.registration.TrialDialog;
import com.evdevel.util.Message;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Entry point for application
 */
public class LinkManager
{
    private static Application application;

    /**
     * Set once the reinitialize branch has run, so the recursive StartApplication call cannot take
     * that branch again and loop.
     */
    private static boolean storageInitialized = false;

    public static void main(String[] args)
    {
        Application.setLocale(Locale.ENGLISH);
        Application.InitLanguage();

        application = Application.GetInstance();
        // When the Java version is below 1.4 this exits before Init is reached.
        checkJavaVersion();

        if (application.Init(args))
        {
            StartApplication();
        }
    }

    public static void StartApplication()
    {
        // Registered means the key is exactly 32 characters long or the license is a trial; any
        // other key length without a trial goes to the unregistered branch.
        boolean isRegistered = LicenseManager.GetLicenseKey().length() == 32 || LicenseManager.IsTrial();
        
        boolean isAvailable = LicenseManager.IsAvailable();
        
        if (isRegistered)
        {
            if (isAvailable)
            {
                if (LicenseManager.IsLicenseValid())
                {
                    if (!LicenseManager.IsTrial())
                    {
                        Preferences prefs = Preferences.userNodeForPackage(Application
                                .getAppClass());
                        // Read under a fixed preference key; the folder must also exist on disk
                        // for the trial switch below to be taken.
                        String trialDataDir = prefs
                                .get("TrialDataDir4.3", "");
                        File trialPath = new File(trialDataDir);
                        if (!LicenseManager.IsTrialModeSet() || !trialPath.exists())
                        {
                            // trial mode was not set OR trial directory does not
                            // exist
                            if (Application.ShowUI())
                            {
                                ensureStorage();
                                new RegistrationDialog(null, LicenseManager.IsTrial()).ShowDialog();
                            }
                        }
                        else
                        {
                            // Moves the folder, project location, logging and license over to the
                            // trial data, then decides again with the reloaded license; the return
                            // below stops this outer call from going further.
                            LicenseManager.SetTrialMode(true);
                            Application.SetApplicationFolder(trialDataDir, false);
                            Application.SetNewProjectLocation();
                            Application.configureLogging(false, false);
                            LicenseManager.ReloadLicense();
                            StartApplication();
                        }
                        return;
                    }
                    else
                    {
                        if (!Application.ShowUI())
                        {
                            // A trial license without a UI ends the process with code -14.
                            Application.Exit(-14);
                        }
                        else
                        {
                            // First pass only: open storage, reinitialize the license and decide
                            // again; on that retry storageInitialized is true, so the dialog
                            // branch runs instead.
                            if (LicenseManager.ShouldReinitialize() && storageInitialized == false)
                            {
                                storageInitialized = true;
                                Application.GetApplicationStorage(true);
                                LicenseManager.Reinitialize();
                                
                                StartApplication();
                            }
                            else
                            {
                                Application.GetApplicationStorage(true);
                                new RegistrationDialog(null, LicenseManager.IsTrial())
                                        .ShowDialog();
                            }
                            return;
                        }
                    }
                }
                // Reached when IsLicenseValid is false. Storage is closed and preferences
                // reloaded, the notice is shown only with a UI, and the application starts either
                // way.
                shutdownStorage();
                if (Application.ShowUI())
                {
                    // license is invalid or expired
                    Application.ShowMaintanaceExpired(application);
                }
                
                application.start();
            } else {            
                // Registered but IsAvailable is false: the main window opens with registration
                // prompts turned off in both classes.
                ensureStorage();
                MainWindow.SetShowRegistration(false);
                RegistrationStarter.SetShowRegistration(false);
                new MainWindow();
            }
        }
        else
        {
            // Unregistered: if available, the same main window path is taken; otherwise storage is
            // closed and the trial dialog is shown.
            if (isAvailable) {
                ensureStorage();
                MainWindow.SetShowRegistration(false);
                RegistrationStarter.SetShowRegistration(false);
                new MainWindow();
            } else {
                
                shutdownStorage();
                // trial start
                new TrialDialog();
            }            
        }
    }

    private static void ensureStorage()
    {
        // Opens storage only when none is open, so repeated calls reuse the existing one.
        if (Application.GetApplicationStorage() == null) {
            Application.GetApplicationStorage(true);
        }
    }

    private static void shutdownStorage() 
    {
        // might not be initialized
        try
        {
            // Storage may never have been opened on these paths, so any exception from closing is
            // ignored and preferences still load.
            Application.CloseApplicationStorage();
        }
        catch (Exception e)
        {
        }
        
        application.loadPreferences();
    }

    private static void checkJavaVersion()
    {
        String version = System.getProperty("java.version");
        // Plain string comparison: "1.3.1" sorts below "1.4", while "1.8.0" sorts above it.
        if (version.compareTo("1.4") < 0)
        {
            ResourceBundle rb = Application
                    .GetResourceBundle();
            String message = Message.Arg(rb, "error.java.version", version);
            System.err.println(message);
            JOptionPane.showMessageDialog(null, message, Message.Arg(rb, "error"),
                    JOptionPane.ERROR_MESSAGE);
            AbstractApplication.Exit(-1);
        }
    }
}
