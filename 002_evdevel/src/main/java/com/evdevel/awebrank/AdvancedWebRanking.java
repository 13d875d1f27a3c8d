/*
 * Starts the desktop application and chooses what the user sees first. main gets the Application
 * singleton, checks the Java version and lets Application.Init process the arguments, then calls
 * StartApplication. StartApplication reads the registration, trial and expiry state from
 * FeatureFlags and either starts the application, shows a license-ended dialog, opens the trial
 * registration dialog or runs the registration wizard. In two branches it switches the data folder
 * or checks the storage and then calls itself again, so the decision is made afresh with the
 * updated flags.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.awebrank.registration.RegistrationHelper;
import com.evdevel.awebrank.registration.RegistrationWizard;
import com.evdevel.awebrank.registration.TrialRegistrationDialog;
import com.evdevel.util.Messages;

import java.io.File;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Main application class.
 *
 */
public class AdvancedWebRanking {
	/**
	 * Assigned in main; releaseResources calls tryLoadDatabase on it, so main must run before
	 * StartApplication reaches that step.
	 */
	private static Application application;
	// guards the storage check so that it runs only once
	private static boolean storageReady = false;

	public static void main(String[] args) {
		application = Application.GetInstance();
		
		checkJavaVersion();
		// A false result ends startup before any registration or license handling takes place.
		if (!application.Init(args))
			return;
		StartApplication();
	}

	public static void StartApplication() {
		// A key counts as a registration only when it has exactly 32 characters; a 31-character
		// key with no license is treated as unregistered.
		boolean isRegistered = (FeatureFlags.getRegistrationKey().length() == 32) || FeatureFlags.isLicensed();
		boolean isTrial = FeatureFlags.isTrial();

		if (isRegistered)
			if (isTrial) {
				if (FeatureFlags.isExpired()) {
					if (!FeatureFlags.isLicensed()) {
						String path = Preferences.userNodeForPackage(Application.GetInstanceClass()).get(
								"TrialDataFolder6.3", "");
						File folder = new File(path);
						// When trial data exists and the stored folder is present, the application
						// switches to that folder, rebuilds its logger, refreshes the flags and
						// runs the whole decision again.
						if (FeatureFlags.hasTrialData() && folder.exists()) {
							FeatureFlags.setUseTrialData(true);
							Application.SetApplicationFolder(path, false);
							Application.SetNewProjectLocation();
							Application.SetUpLogger(false, false);
							FeatureFlags.update();
							StartApplication();
						} else {
							if (Application.ShowUI()) {
								ensureStorage();
								new LicenseEndedDialog(null, FeatureFlags.isLicensed())
										.ShowDialog();
							}
						}
						// Returning here keeps an expired, unlicensed start from falling through
						// to application.start below.
						return;
					} else {
						if (Application.ShowUI()) {
							// The first pass with a pending check opens the storage, runs the
							// check and starts over; storageReady sends the second pass to the
							// dialog, which prevents endless recursion.
							if (FeatureFlags.isStorageCheckPending()
									&& !storageReady) {
								storageReady = true;
								Application.GetApplicationStorage(true);
								FeatureFlags.checkStorage();
								StartApplication();
							} else {
								Application.GetApplicationStorage(true);
								new LicenseEndedDialog(null, FeatureFlags.isLicensed())
										.ShowDialog();
							}
							return;
						} else {
							Application.Exit(-14);
						}
					}
				}
				// release the storage before starting
				releaseResources();
				
				if (Application.ShowUI()) {
					Application.ShowMaintanaceExpired(application);
				}
				application.start();
			} else {
				// Registered but not on trial: the trial registration dialog is shown, with the
				// registration helper turned off.
				ensureStorage();
				TrialRegistrationDialog.setFirstRun(false);
				RegistrationHelper.setEnabled(false);
				new TrialRegistrationDialog();
			}
		else {
			if (isTrial) {
				ensureStorage();
				TrialRegistrationDialog.setFirstRun(false);
				RegistrationHelper.setEnabled(false);
				new TrialRegistrationDialog();
			} else {
				// release the storage before registering
				releaseResources();
				new RegistrationWizard();
			}
		}

	}

	/**
	 * Storage is opened only when none is open yet.
	 */
	private static void ensureStorage() {
			if (Application.GetApplicationStorage() == null) {
				Application.GetApplicationStorage(true);
			}
	}
	
	private static void releaseResources() {
		// Errors while closing are ignored so that tryLoadDatabase always runs afterwards.
		try {
			ApplicationStorage storage = Application.GetApplicationStorage();
			if (null != storage) {
				storage.close();
			}
		} catch (Exception e){
			// do nothing
		}
		application.tryLoadDatabase();
	}

	private static void checkJavaVersion() {
		String versionStr = System.getProperty("java.version");

		// This is a plain string comparison. "1.3.1" is lower than "1.4" and fails. "1.8.0"
		// passes, and so does "11", because '1' sorts after '.'.
		if (versionStr.compareTo("1.4") < 0) {
			ResourceBundle labels = Application.GetResourceBundle();
			String msg;

			msg = Messages.getString(labels, "error.java.version", versionStr);
			System.err.println(msg);
			JOptionPane.showMessageDialog(null, msg, Messages.getString(labels, "error"),
					JOptionPane.ERROR_MESSAGE);
			AbstractApplication.Exit(-1);
		}
	}

}
