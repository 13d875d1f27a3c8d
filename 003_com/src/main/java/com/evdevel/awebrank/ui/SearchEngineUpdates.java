/*
 * Starts a search engine update check. ShowSearchEngineUpdates builds an instance and runs
 * ReadServerData on a background GroupThread, so the caller is not blocked. The constructor passes
 * the base class the new and current jar names, the maintenance license state and renewal address,
 * and a check endpoint chosen by whether the license is a trial.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.ui.AbstractSearchEngineUpdates;

public class SearchEngineUpdates extends AbstractSearchEngineUpdates {

	public static void ShowSearchEngineUpdates() {
		final SearchEngineUpdates seu = new SearchEngineUpdates();
		new GroupThread() {
			public void run() {
				seu.ReadServerData();
			}
		}.start();
	}

	protected SearchEngineUpdates() {
		super("awrse_new.jar", "awrse.jar",
		LicenseManager.isMaintenanceExpired(), LicenseManager.getMaintenanceDay(),
		LicenseExpiredDialog.GetMantenanceURL(),
                "7.5",
                Application.GetInstance(),
      LicenseManager.isTrial()?"http://www.updates.example/trial/check.php":"http://www.updates.example/newupdate/check.php",
      "http://www.updates.example/newupdate/new.txt",
                PerformanceOptionsPanel.getReadTimeOut(), PerformanceOptionsPanel.getConnectionTimeOut(), LicenseManager.isTrial()?LicenseManager.getTrialInfo():LicenseManager.getLicenseInfo());
	}
}
