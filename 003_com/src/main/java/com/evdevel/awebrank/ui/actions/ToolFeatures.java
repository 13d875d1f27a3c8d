/*
 * Fills the inherited actions map with integer keys 1 to 15, each mapped to a FeatureAction whose
 * execute opens a dialog, research tool, settings window or report. Most actions work on the
 * shared project field and cast it to Project, so this manager needs a Project instance or those
 * actions throw ClassCastException when run. Actions 6, 7, 12 and 13 check a LicenseManager flag
 * first and show the feature-not-available message instead when it is off.
 */
package com.evdevel.awebrank.ui.actions;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.LocalSettingsManager;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.SuggestCompetition;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewToolSettingsManager;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordscategory.KeywordsCategoriesManager;
import com.evdevel.bookmarks.Bookmark;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.features.FeatureAction;
import com.evdevel.ui.features.FeaturesManager;
import com.evdevel.ui.proxies.ProxyManager;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ToolFeatures extends FeaturesManager
{
	public ToolFeatures(AbstractProject project)
	{
		super(project);
	}
	
	/**
	 * Keys are the ids callers use to find an action; because put replaces the value of an
	 * existing key, reusing a number here would silently drop the earlier action.
	 */
	@Override
	protected void buildActions()
	{
		actions.put(1, new FeatureAction ()
		{
			public void execute()
			{
				// The query values from GetQueries(null).GetValues(1) are copied into a new
				// ArrayList, so the manager works on its own list rather than the collection the
				// project returned.
				KeywordsCategoriesManager manager = new KeywordsCategoriesManager((Project) project,  
						new ArrayList(((Project) project).GetQueries(null).GetValues(1)));
				manager.ShowDialog();
			}
		});
		
		actions.put(2, new FeatureAction ()
		{
			public void execute()
			{
				// Only the constructor runs here; unlike actions 5, 12 and 13, no API tool is
				// selected afterwards.
				KeywordAPIResearchTool tool = new KeywordAPIResearchTool((Project) project);
			}
		});
		
		actions.put(3, new FeatureAction ()
		{
			public void execute()
			{
				String urlOption = AbstractUserInterface.GetSimpleResource("competition.suggest.url");
				String domainOption = AbstractUserInterface.GetSimpleResource("competition.suggest.domain");
				boolean defaultOption = Application.GetStorage().getBoolean("DefaultSuggestCompetitors", false);

				// The choice made last time is preselected: a stored true for
				// DefaultSuggestCompetitors selects the domain option, and false (the default)
				// selects the URL option.
				Object opt = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), "",
						"", JOptionPane.INFORMATION_MESSAGE, null,
						new Object[] {urlOption, domainOption},
						defaultOption ? domainOption : urlOption);

				// A null result means the dialog was cancelled, so the stored default is left
				// unchanged and no tool opens.
				if (opt == null) return;
				// Comparing references works because showInputDialog returns the chosen element of
				// the options array itself.
				boolean isDomain = (opt == domainOption);
				// The choice is saved so the next run of this action preselects it.
				Application.GetStorage().setBoolean("DefaultSuggestCompetitors", isDomain);

				SuggestCompetition tool = new SuggestCompetition((Project) project, isDomain);
				tool.ShowDialog();
			}
		});
		
		actions.put(4, new FeatureAction ()
		{
			public void execute()
			{
				// Unlike the other actions, this one uses application-wide proxy categories from
				// application storage and does not touch the project.
				ProxyManager manager = new ProxyManager(AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted());
				manager.Show();
			}
		});
		
		actions.put(5, new FeatureAction ()
		{
			public void execute()
			{
				KeywordAPIResearchTool tool = new KeywordAPIResearchTool((Project) project);
				tool.SelectAPITool(7);
			}
		});
		
		actions.put(6, new FeatureAction ()
		{
			public void execute()
			{
				// License gate; without local settings only the not-available message is shown.
				if (LicenseManager.isLocalSettingsAvailable())
				{
					LocalSettingsManager localSettingsManager = new LocalSettingsManager((Project) project);
					localSettingsManager.setVisible(true);
				}
				else
					UserInterface.DisplayFeatureNotAvailableMessage();
			}
		});
		
		actions.put(7, new FeatureAction ()
		{
			public void execute()
			{
				if (LicenseManager.isAdwordsPreviewAvailable())
				{
					AdwordsPreviewToolSettingsManager adwordsPreviewToolSettingsManager = new AdwordsPreviewToolSettingsManager((Project) project);
					adwordsPreviewToolSettingsManager.setVisible(true);
				}
				else
					UserInterface.DisplayFeatureNotAvailableMessage();
					
			}
		});
		
		actions.put(8, new FeatureAction ()
		{
			public void execute()
			{
				 ((UserInterface) project.GetUserInterface()).DisplayWebsiteOptimisation(null, true);
			}
		});
		
		actions.put(9, new FeatureAction ()
		{
			public void execute()
			{
				ProjectDialog projectDialog = new ProjectDialog((Project) project);
				projectDialog.showSelectedTab(UserInterface.getMainFrame());
			}
		});
		
		actions.put(10, new FeatureAction ()
		{
			public void execute()
			{
				// The bookmark targets the report at position 4 and stores every setting as a
				// string, resetting input, view, display filter and filter component indexes to 0,
				// with filters and the category tree enabled.
				Bookmark bookmark = new Bookmark(4);
				bookmark.putProperty("input index", 		Integer.toString(0));
				bookmark.putProperty("active view index", 		Integer.toString(0));
				
				bookmark.putProperty("filters enabled", 		Boolean.toString(true));
				bookmark.putProperty("categories tree selected", Boolean.toString(true));
				bookmark.putProperty("display filter index", 	Integer.toString(0));
				bookmark.putProperty("filter component text", "");
				bookmark.putProperty("filter component index", 	Integer.toString(0));
				bookmark.putProperty("category filter id", 		Integer.toString(-1));
				
				// If the project has no panel at that position, the action does nothing.
				AbstractSettingsPanel report = project.getUiItemAt(bookmark.getPosition());
				if (report != null) 
				{
					// The report is selected first, and its settings table is applied only after
					// that.
					UserInterface.GetInstance((Project)project).SelectBookmarkReport(report);
					report.setSettingsTable(bookmark.getProperties());
				}
			}						
		});
		
		actions.put(11, new FeatureAction ()
		{
			public void execute()
			{
				Bookmark bookmark = new Bookmark(4);
				bookmark.putProperty("input index", 		Integer.toString(0));
				// Same report position as action 10, but this action switches to view index 2 and
				// sets no filter properties.
				bookmark.putProperty("active view index", 		Integer.toString(2));
				
				AbstractSettingsPanel report = project.getUiItemAt(bookmark.getPosition());
				if (report != null) 
				{
					UserInterface.GetInstance((Project)project).SelectBookmarkReport(report);
					report.setSettingsTable(bookmark.getProperties());
				}
			}						
		});
		
		actions.put(12, new FeatureAction ()
		{
			public void execute()
			{
				if (LicenseManager.isKeywordResearchAvailable())
				{
					KeywordAPIResearchTool tool = new KeywordAPIResearchTool((Project) project);
					// Opens the research tool with API tool 3; action 13 uses 2, and action 5 uses
					// 7 without a license check.
					tool.SelectAPITool(3);
				}
				else
					UserInterface.DisplayFeatureNotAvailableMessage();
			}						
		});
		
		actions.put(13, new FeatureAction ()
		{
			public void execute()
			{
				if (LicenseManager.isKeywordResearchAvailable())
				{
					KeywordAPIResearchTool tool = new KeywordAPIResearchTool((Project) project);
					tool.SelectAPITool(2);
				}
				else
					UserInterface.DisplayFeatureNotAvailableMessage();
			}						
		});
		
		actions.put(14, new FeatureAction ()
		{
			// Opens the same website optimisation display as action 8 and then selects tab 2 of
			// the view it returns.
			public void execute()
			{
				((UserInterface) project.GetUserInterface()).DisplayWebsiteOptimisation(null, true).selectTab(2);
			}						
		});
		
		actions.put(15, new FeatureAction ()
		{
			public void execute()
			{
				((UserInterface)project.GetUserInterface()).CreateReportTemplate();
			}						
		});
	}	
}
