/*
 * Confirmation dialog, with a "don't show again" option under DIALOG_NAME, showing two localized
 * messages; confirming imports the given top-sites list into the project.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.DontShowAgainDialog;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;

public class TopSitesImportDialog extends DontShowAgainDialog
{
		private Project project;
		private ArrayList topSites;
		
		/**
		 * Resolved once from the inherited bundle at class load and shared by all instances.
		 */
		private static Object[] messages = new Object[]
		{
			LocalizedStrings.getString(bundle, "urlchange.message2"),
			LocalizedStrings.getString(bundle, "urlchange.message3"),
		};
		public static final String DIALOG_NAME = "websitesshowupdatedialog";

		public TopSitesImportDialog(Project project, ArrayList topSites)
		{
			super(true, DIALOG_NAME, null, messages);
			this.project = project;
			this.topSites = topSites;
		}

		@Override
		protected void onConfirmed()
		{
			project.ImportDataFromTopSites(topSites);
		}
}
