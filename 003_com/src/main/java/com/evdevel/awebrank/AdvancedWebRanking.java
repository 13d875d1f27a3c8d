/*
 * Starts the desktop client: main gets the application singleton, checks the runtime version and,
 * if Init accepts the arguments, hands off to StartApplication. StartApplication reads the license
 * state from LicenseManager and picks one dialog or start path. It can call itself after changing
 * trial or key state, and the static restartedOnce flag limits the previous-key retry to one pass
 * per process. The dialog paths keep or create application storage through
 * ensureApplicationStorage, while the start and welcome paths release it and reinitialize the
 * default storage.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.awebrank.registration.CustomerInfoDialog;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.registration.ProxySettingsDialog;
import com.evdevel.awebrank.registration.RegistrationWelcomeDialog;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Main class.
 */
public class AdvancedWebRanking
{

	private static Application application;

	/**
	 * Set before the recursive call that applies the previous key, so a second expired result
	 * shows the expired dialog instead of retrying again.
	 */
	private static boolean restartedOnce;

	/**
	 *
	 * @param args
	 */
	public static void main(String[] args)
	{
		application = Application.GetInstance();
		checkJavaVersion();
		// When Init returns false, nothing is started and main simply returns.
		if (application.Init(args))
		{
			StartApplication();
		}
	}

	/** starts the UI according to the license state. danger: recursion
	 */
	public static void StartApplication()
	{

		// Counts as corrupted only when all three hold: the key is not 32 characters long, this is
		// not a new version, and the key fails validation; a 32-character key is never treated as
		// corrupted here.
		boolean licCorrupted = LicenseManager.getSerialKey().length() != 32
				&& !LicenseManager.isNewVersion()
				&& !LicenseManager.hasValidKey();

		boolean licExpired = LicenseManager.isExpired();

		if (!licCorrupted)
		{
			if (licExpired)
			{
				if (LicenseManager.isTrialOver())
				{
					if (!LicenseManager.isNewVersion())
					{
						// Reuses the data folder saved under the "TrialDataFolder7.5" preference:
						// if maintenance is still valid and that folder exists, trial mode is
						// switched on against it, the project location and default storage are
						// reset, the license is saved and startup runs again.
						Preferences prefs = Preferences.userNodeForPackage(
							Application.getAppClass());
						String lastTrialDataFolder = prefs.get(
							"TrialDataFolder7.5", "");

						File trialFolder = new File(lastTrialDataFolder);
						if (LicenseManager.hasValidMaintenance() && trialFolder.exists())
						{
							LicenseManager.setTrialMode(true);

							Application.SetApplicationFolder(
								lastTrialDataFolder, false);

							Application.SetNewProjectLocation();

							application.initStorageDefault();
							LicenseManager.save();

							// automatically start the application
							StartApplication();

						} else if (Application.ShowUI())
						{
							ensureApplicationStorage();
							LicenseExpiredDialog diag = new LicenseExpiredDialog(
								null, LicenseManager.isNewVersion(), false, true);
							diag.ShowDialog();
						}
						return;
					}

					if (Application.ShowUI())
					{
						// restart once with the previous key applied
						if (LicenseManager.hasPreviousKey() && !restartedOnce)
						{
							restartedOnce = true;
							Application.GetApplicationStorage(true);
							LicenseManager.applyPreviousKey();

							StartApplication();
							return;
						}

						Application.GetApplicationStorage(true);
						// ask user to update
						LicenseExpiredDialog diag = new LicenseExpiredDialog(null,
							LicenseManager.isNewVersion(), false, true);
						diag.ShowDialog();
						return;
					}
					// Reached only without a UI, since both UI branches above return first.
					Application.Exit(-14);
				}

				// Expired but trial not over: storage is released, the maintenance notice is shown
				// when there is a UI, and the application thread is started unless it is already
				// running.
				releaseStorage();
				if (Application.ShowUI())
				{
					Application.ShowMaintanaceExpired(application);
				}
				if (!application.isAlive())
				{
					application.start();
				}
			}
			else
			{
				ensureApplicationStorage();
				CustomerInfoDialog.setFullForm(false);
				ProxySettingsDialog.setOnlineMode(false);
				new CustomerInfoDialog();
			}
		}
		else
		{
			if (licExpired)
			{
				ensureApplicationStorage();
				CustomerInfoDialog.setFullForm(false);
				ProxySettingsDialog.setOnlineMode(false);
				new CustomerInfoDialog();
			} else
			{
				releaseStorage();
				// show license / key input/ renew dialog
				new RegistrationWelcomeDialog();
			}
		}

	}

	private static void ensureApplicationStorage()
	{
		if (Application.GetApplicationStorage() == null)
		{
			Application.GetApplicationStorage(true);
		}
	}

	private static void releaseStorage()
	{
		try
		{
			ApplicationBase2 appStorage = Application.GetApplicationStorage();
			if (appStorage != null)
			{
				appStorage.execute();
			}
		} catch (Exception e)
		{
			// ignored
		}

		application.initStorageDefault();
	}

	/**
	 * Compares the version strings lexically, so "1.3.1" sorts before "1.4" and triggers the
	 * localized error on stderr and in a dialog, followed by exit.
	 */
	private static void checkJavaVersion()
	{
		String version = System.getProperty("java.version");

		if (version.compareTo("1.4") < 0)
		{
			ResourceBundle localizedStrings = Application.getResourceBundle();
			String message = LocalizedStrings.format(
				localizedStrings, "error.java.version", version);

			System.err.println(message);
			JOptionPane.showMessageDialog(null, message,
				LocalizedStrings.getString(localizedStrings, "error"),
				JOptionPane.ERROR_MESSAGE);

			AbstractApplication.Exit(-1);
		}
	}
}
