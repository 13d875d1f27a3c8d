package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.adwordspreviewtool.AdwordsPreviewToolSettingsManager;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.awebrank.ui.keywordscategory.KeywordsCategoriesManager;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.db.Transaction;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteAnalysisDialog;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.profiles.AccessGroupManager;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Main window user interface; it builds the Options and Tools menus and gates licensed features,
 * showing the feature-not-available dialog when the edition is too low.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

	public static final boolean FEATURE_FLAG = false;

	public static int[] keyCodes;

	private static final ResourceBundle resourceBundle;

	public static ImageIcon logoIcon;

	/** The Search engine icon */
	public static ImageIcon searchEngineIcon;

	/** The Keyword icon */
	public static ImageIcon keywordIcon;

	public KeywordSuggestTool keywordSuggestTool;

	private static ImageIcon submissionIcon;

	/**
	 * Static nested action, so it reaches the project through the shared instance rather than an
	 * enclosing object; it opens only for enterprise or server licenses.
	 */
	static class OpenAdwordsPreviewToolSettings extends AbstractAction {

		public OpenAdwordsPreviewToolSettings() {
			putValue(NAME, LocalizedStrings.getText(resourceBundle,
					"adwords.settings.manager")
					+ "...");
			putValue(Action.SMALL_ICON, transparentIcon);
			putValue("TINY_ICON", transparentIcon);
		}

		public void actionPerformed(ActionEvent e) {
			if (LicenseManager.isEnterpriseOrServer()) {
				AdwordsPreviewToolSettingsManager dlg = new AdwordsPreviewToolSettingsManager(
						(Project) instance.getActiveProject());
				dlg.setVisible(true);
			} else
				DisplayFeatureNotAvailableMessage();
		}
	}

	class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

		public ReportTemplatesDialog(Collection parentHandlers,
				AbstractProject project) {
			super(parentHandlers, project);
		}

		@Override
		protected AbstractReportTemplate generateReport(ReportUITemplate t, int tail) {
			Boolean sorted = null;
			// The report list's tail index picks the sort: 2 asks for sorted output, 1 for
			// unsorted, and any other value leaves the order undecided by passing null.
			if (tail == 2)
				sorted = Boolean.TRUE;
			else if (tail == 1)
				sorted = Boolean.FALSE;
			// The -1 and the three flags are fixed for every template generated from this dialog,
			// so all reports built here share the same options apart from sorting.
			return GenerateUIReport(t, -1, sorted, false, true, false);
		}

		/**
		 * Selection is refused while the project is busy, without a message, and refused with a
		 * warning when the project has no valid inputs to report on.
		 */
		@Override
		protected boolean validateSelection() {
			if (project.isBusy())
				return false;
			if (!project.HasValidInputs()) {
				String message = LocalizedStrings.getText(resourceBundle,
						"report.empty.warning.text");
				String warning = LocalizedStrings.getText(resourceBundle,
						"warning");
				JOptionPane.showMessageDialog(getParentWindow(), message,
						warning, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

	}

	/**
	 * Action for the address book; the large icon goes in SMALL_ICON and the 16 pixel one in
	 * TINY_ICON, which the menu builders read back and set on the menu item.
	 */
	private class AddressBookAction extends AbstractAction {
		public AddressBookAction() {
			URL imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/addressbook.png");
			ImageIcon icon = new ImageIcon(imageLocation);
			putValue(Action.SMALL_ICON, icon);

			imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/addressbook16.png");
			icon = new ImageIcon(imageLocation);
			putValue("TINY_ICON", icon);
			 
			putValue(Action.NAME, LocalizedStrings.getText(resourceBundle,
					"addressbook.button"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getText(
					resourceBundle, "addressbook.tooltip"));
			putValue(Action.MNEMONIC_KEY, 
					KeyEvent.VK_A);
		}

		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isAtLeastProfessional()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			DisplayAddressBook();
		}
	}

	private class FtpBookAction extends AbstractAction {
		public FtpBookAction() {
			URL imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/ftp-book-ftp24x24.png");
			ImageIcon icon = new ImageIcon(imageLocation);
			putValue(Action.SMALL_ICON, icon);

			imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
			icon = new ImageIcon(imageLocation);
			putValue("TINY_ICON", icon);
			 
			putValue(Action.NAME, LocalizedStrings.getText(resourceBundle,
					"ftpbook.button"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getText(
					resourceBundle, "ftpbook.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isAtLeastProfessional()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			DisplayFtpProfiles();
		}
	}

	private class PrefsAction extends AbstractAction {
		public PrefsAction() {
			URL imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/prefs.png");
			ImageIcon icon = new ImageIcon(imageLocation);
			putValue(Action.SMALL_ICON, icon);

			imageLocation = ClassLoader
					.getSystemResource("com/evdevel/ui/images/prefs16.png");
			icon = new ImageIcon(imageLocation);
			putValue("TINY_ICON", icon);
			 
			putValue(Action.NAME, LocalizedStrings.getText(resourceBundle,
					"prefs.button"));
			putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getText(
					resourceBundle, "prefs.tooltip"));
			putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			putValue(Action.MNEMONIC_KEY,
					KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent e) {
			DisplayNewPreferences(-1);
		}
	}

	private void createOptionsMenu(JMenuBar bar) {
		JMenu menu = new JMenu(LocalizedStrings.getText(resourceBundle,
				"options.menu"));
		menu.setMnemonic(KeyEvent.VK_O);
		
		Action action = new PrefsAction();
		JMenuItem item = new JMenuItem(action);
		// The menu item takes the TINY_ICON value because the action's SMALL_ICON holds the larger
		// toolbar image.
		final ImageIcon icon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon);
		menu.add(item);
		
		action = new AddressBookAction();
		item = new JMenuItem(action);

		final ImageIcon tinyIcon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(tinyIcon);
		menu.add(item);

		action = new FtpBookAction();
		item = new JMenuItem(action);

		final ImageIcon tissiIcon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(tissiIcon);
		menu.add(item);
		
		// create headers footers menu
		final JMenu headersMenu = new JMenu(resourceBundle.getString("headers.footers"));
		applyMenuMargin(headersMenu);
		URL imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/headerfooter.png");
		headersMenu.setIcon(new ImageIcon(imageLocation));
		
		menu.add(headersMenu);
		// The headers and footers submenu is rebuilt each time it opens, so it always shows the
		// current project's entries.
		headersMenu.addMenuListener(new MenuListener() {
			
			public void menuDeselected(MenuEvent e) {
			}
			
			public void menuSelected(MenuEvent e) {
				populateHeadersFootersMenu(headersMenu, project);
			}
			
			public void menuCanceled(MenuEvent e) {
			}
		});
		
		menu.addSeparator();

		createLayoutMenu(menu);
		
		JMenu profileMenu = new JMenu(LocalizedStrings.getText(resourceBundle,
				"user.profiles"));
		applyMenuMargin(profileMenu);
		profileMenu.setIcon(transparentIcon);
		menu.add(profileMenu);

		// The profile submenu is rebuilt on every open for the same reason, so profiles added
		// meanwhile appear.
		profileMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent ev) {
				buildProfileMenu(profileMenu);
			}
			public void menuDeselected(MenuEvent ev) {
			}
			public void menuCanceled(MenuEvent ev) {
			}
		});

		menu.addSeparator();
		
		JMenuItem projectListItem = new JMenuItem(LocalizedStrings.getText(
				resourceBundle, "manage.project.list")
				+ "...");
		projectListItem.setIcon(transparentIcon);
		projectListItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (!LicenseManager.isAtLeastProfessional()) {
							DisplayFeatureNotAvailableMessage();
							return;
						}
						ShowProjectListManager();
					}
				});
		menu.add(projectListItem);

		JMenuItem multipleSelMan = new JMenuItem(LocalizedStrings.getText(
				resourceBundle, "multi.sel.dates.man.menu")
				+ "...");
		multipleSelMan.setIcon(transparentIcon);
		multipleSelMan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Vector templates = GetProject()
						.GetMultipleSelectDateTemplates(null);
				MultipleSelectDateManager dlg = new MultipleSelectDateManager(
						GetProject().GetAllDays((Transaction) null), templates, GetProject());
				dlg.Show();
				if (dlg.GetTemplatesChanged())
					((Project) project).NotifyMultipleDateTemplatesChanged();
			};
		});
		menu.add(multipleSelMan);
		
		JMenuItem searchEngManItem = new JMenuItem(LocalizedStrings.getText(AbstractApplication.getResourceBundle(), "selist.manager") + "...");
		searchEngManItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ArrayList defaultTEsList = new ArrayList();
				SEListManager dlgSEs = new SEListManager(GetProject(),
						GetProject().IsReadOnly(getParentWindow()),
						defaultTEsList);
				dlgSEs.Show();
				// All listeners are notified after the search engine dialog closes, whether or not
				// anything was changed.
				GetProject().NotifyAllChanged();
			}
		});
		searchEngManItem.setIcon(transparentIcon);
		menu.add(searchEngManItem);


		JMenuItem ktItem = new JMenuItem(LocalizedStrings.getText(AbstractApplication.getResourceBundle(), "manage.keyword.categories") + "...");
		ktItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Collection keywordCollection = ((Project) project).GetQueries(null).GetActiveQueries();
				ArrayList defaultKsList = new ArrayList();
				// The active query collection may be null; the categories dialog then starts with
				// an empty default list.
				if (keywordCollection != null)
					defaultKsList.addAll(keywordCollection);
				new KeywordsCategoriesManager((Project) project, defaultKsList).ShowDialog();
			}
		});
		ktItem.setIcon(transparentIcon);
		menu.add(ktItem);
		menu.addSeparator();
		
		JMenuItem manageAgItem = new JMenuItem(LocalizedStrings.getText(
				AbstractApplication.getResourceBundle(), "accessgroup.manager")
				+ "...");
		manageAgItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isLoginRequired()) {
					showNoRightsWarning();
					return;
				}
				// Only the access group with id 0 may edit access groups; every other group gets a
				// warning and the manager is not opened.
				if (AbstractApplication.GetUserAccessGroup().GetId() != 0) {
					JOptionPane.showMessageDialog(
							getParentWindow(),
							LocalizedStrings.getText(
									AbstractApplication.getResourceBundle(),
									"accessgroup.cannot.edit"),
							LocalizedStrings.getText(
									AbstractApplication.getResourceBundle(),
									"warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				new AccessGroupManager();
			}
		});
		manageAgItem.setIcon(transparentIcon);
		menu.add(manageAgItem);

		JMenuItem manageProxies = new JMenuItem(LocalizedStrings.getText(
				AbstractApplication.getResourceBundle(), "manage.proxies")
				+ "...");
		manageProxies.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ShowProxyManager();
			}
		});
		manageProxies.setIcon(transparentIcon);
		menu.add(manageProxies);
		
		addBrowserManagerItem(menu);
		
		bar.add(menu);
	}

	private void createToolsMenu(JMenuBar bar) {
		JMenu menu = new JMenu(LocalizedStrings.getText(resourceBundle,
				"tools.menu"));
		menu.setMnemonic(KeyEvent.VK_T);
		
		Action action = new OpenProgressAction();
		JMenuItem item = new JMenuItem(action);
		final ImageIcon icon = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon);
		menu.add(item);

		action = new OpenSubmitterAction();
		item = new JMenuItem(action);
		final ImageIcon icon2 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon2);
		menu.add(item);

		action = new ViewLogAction();
		item = new JMenuItem(action);
		final ImageIcon icon3 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon3);
		menu.add(item);

		action = new ShowUserNotesDialogAction();
		item = new JMenuItem(action);
		final ImageIcon icon4 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon4);
		menu.add(item);

		JMenu krMenu = new JMenu(GetSimpleResource("kw.research"));
		menu.add(krMenu);

		action = new KeywordToolAction();
		item = new JMenuItem(action);
		final ImageIcon icon5 = (ImageIcon) action.getValue("TINY_ICON");
		// The keyword research submenu carries the action's tiny icon, while its item uses the
		// transparent icon to keep alignment with the other entries.
		krMenu.setIcon(icon5);
		
		item.setIcon(transparentIcon);

		krMenu.add(item);

		item = new JMenuItem(GetSimpleResource("api.research.tool"));
		item.setIcon(transparentIcon);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isAtLeastStandard()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new KeywordAPIResearchTool(GetProject());
			}
		});
		krMenu.add(item);

		JMenu vuMenu = new JMenu(LocalizedStrings.getText(resourceBundle,
				"update.visibility"));
		menu.add(vuMenu);
		vuMenu.setIcon(transparentIcon);
		applyMenuMargin(vuMenu);
		addVisibilityMenuItems(vuMenu);
		
		action = new OpenLocalSettings();
		item = new JMenuItem(action);
		final ImageIcon icon6 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon6);
		menu.add(item);
		
		action = new OpenAdwordsPreviewToolSettings();
		item = new JMenuItem(action);
		final ImageIcon icon7 = (ImageIcon) action.getValue("TINY_ICON");
		item.setIcon(icon7);
		menu.add(item);
		
		item = new JMenuItem(LocalizedStrings.getText(
				Application.getResourceBundle(), "website.optimisation"));
		item.setIcon(getUiImageIcon("wo16"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DisplayWebsiteOptimisation(null, true);
			}
		});
		menu.add(item);

		bar.add(menu);
	}
	
	/**
	 * Returns the opened dialog, or null when the license is below Standard or an analysis dialog
	 * is already open, in which case that dialog is brought to the front instead.
	 */
	public AWRKeywordOptimisationUI DisplayWebsiteOptimisation(String url, boolean cacheEnabled) {
		if (!LicenseManager.isAtLeastStandard()) {
			DisplayFeatureNotAvailableMessage();
			return null;
		}
		if(WebsiteAnalysisDialog.isOpen()) {
			WebsiteAnalysisDialog.bringToFront();
			return null;
		}
		// Keyword names come from stored queries; a null collection leaves the list empty.
		Collection kwCollection = GetProject().GetStorage().loadQueries(null);
		final ArrayList kwList = new ArrayList();
		if (kwCollection!= null){
			for (Iterator iter = kwCollection.iterator(); iter
					.hasNext();) {
				Query kw = (Query) iter.next();
				kwList.add(kw.GetName());
			}
		}
		
		final ArrayList domainList = new ArrayList();
		// Websites are read inside a database transaction; each entry is the domain, a slash and
		// one stored URL, so a site with two URLs adds two entries.
		ProjectDataAccess transaction = new ProjectDataAccess() {
			@Override
			public String getTitle() {
				return "Website Optimization Website Reader";
			}
			@Override
			public void execute() throws SQLite.Exception, ConfigurationException {
				final Website[] webs = GetProject().GetWebsites(this);
				if (webs != null) {
					for (int i=0; i<webs.length; i++) {
						Website site = webs[i];
						final ArrayList urls = site.GetURLs();
						for (int j=0; j<urls.size(); j++) 
							domainList.add(site.GetDomain() + "/" + 
									((WebsiteURL)urls.get(j)).GetURL());
					}
				}
			}
		};
	        
		// Runs synchronously, so domainList is complete before the dialog is built from it.
		Project.runTransaction(GetProject().GetProjectStorage().getDatabase(), transaction);
		
		AWRKeywordOptimisationUI dlg = 
				new AWRKeywordOptimisationUI(domainList, kwList, GetProject(), url, cacheEnabled);
		dlg.open();
		
		return dlg;
	}
	
	/**
	 * Three visibility update entries, one for each mode index 0, 1 and 2 understood by
	 * UpdateVisibilityAction.
	 */
	private void addVisibilityMenuItems(JMenu menuVisibility) {
		JMenuItem item = new JMenuItem(new UpdateVisibilityAction(0));
		item.setIcon(transparentIcon);
		menuVisibility.add(item);

		item = new JMenuItem(new UpdateVisibilityAction(1));
		item.setIcon(transparentIcon);
		menuVisibility.add(item);

		item = new JMenuItem(new UpdateVisibilityAction(2));
		item.setIcon(transparentIcon);
		menuVisibility.add(item);
	}


	/**
	 * Any missing image resource leaves the matching icon field as it was, possibly null, instead
	 * of failing.
	 */
	public static void InitializeFiltersIcons() {
		URL imageLocation;
		imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/search-engine.png");

		if (imageLocation != null)
			searchEngineIcon = new ImageIcon(imageLocation);
		imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/keyword.png");

		if (imageLocation != null)
			keywordIcon = new ImageIcon(imageLocation);

		imageLocation = ClassLoader
				.getSystemResource("com/evdevel/ui/images/url.png");

		if (imageLocation != null)
			logoIcon = new ImageIcon(imageLocation);
	}
	
	/**
	 * Both states total the same outer size: the selected border has no bevel but one more pixel
	 * of padding per side than the raised bevel state, so the button does not shift when toggled.
	 */
	public static void setBorder(JButton button, boolean selected) {
		if (selected) {
		    Border b1 = BorderFactory.createEmptyBorder();
		    Border b2 = BorderFactory.createEmptyBorder(5, 4, 3, 4);
			button.setBorder(BorderFactory.createCompoundBorder(b1,b2));
		} else {
			Border b1 = SingleBevelBorder.CreateRaised();
			Border b2 = BorderFactory.createEmptyBorder(4, 3, 2, 3);
			button.setBorder(BorderFactory.createCompoundBorder(b1,b2));
		}
		
		button.setMargin(getDefaultInsets());
	}
	
	/**
	 * Without a change, Top Sites reports are refreshed when no project dialog is given or its
	 * settings were modified; hidden ones are only marked for a later refresh. With a change,
	 * prjDlg must be non-null, since its changed lists are read to write the log.
	 */
	public static void CheckTopSitesRefresh(Project project, boolean change, ProjectDialog prjDlg) {
		if (!change && (prjDlg == null || prjDlg.getProjectSettings().isModified())) {
			Vector reports = ChoiceGroup.getInstance().getItems();
			int indexRep = reports.size();
			// Walks the report list from the end to the start.
			while (--indexRep >= 0) {
				AbstractSettingsPanel report = (AbstractSettingsPanel) reports.get(indexRep);
				if (report instanceof TopSitesReport)
					if (report.isReportVisible()) ((TopSitesReport) report).refreshTopSites(project.GetProjectTopSitesInTimeDepth() != -1);
					else report.setRefreshPending(true);
			}
		}
		
		if (change) {
			// write to log file 
			// now I will write the modifications to the log
			ArrayList items = prjDlg.getChangedQueries();
			if (items != null && items.size() > 0) {
				StringBuffer output = new StringBuffer();
				for (Iterator i = items.iterator(); i.hasNext();) {
					ProjectComponent kw = (ProjectComponent) i.next();
					output.append("\n" + kw.name + " - " + ProjectComponent.getStatusText(kw));
				}
				UserLogger.forProject(project.getProjectName()).logEvent(
						3,
						4, 
						LocalizedStrings.format(resourceBundle, "queries.changed",output.toString()));				
			}

			items = prjDlg.getChangedSearchEngines();
			if (items != null && items.size() > 0) {
				StringBuffer output = new StringBuffer();
				for (Iterator i = items.iterator(); i.hasNext();) {
					ProjectComponent se = (ProjectComponent) i.next();
					// Search engines are logged by their registry display name looked up by kind,
					// not by component name.
					String seName = SearchEngineRegistry.getInstance().getDisplayNameById(se.kind);
					output.append("\n" + seName + " - " + ProjectComponent.getStatusText(se));
				}
				UserLogger.forProject(project.getProjectName()).logEvent(
						3,
						4, 
						LocalizedStrings.format(resourceBundle, "ses.changed",output.toString()));				
			}

			items = prjDlg.getChangedWebsites();
			if (items != null && items.size() > 0) {
				StringBuffer output = new StringBuffer();
				for (Iterator i = items.iterator(); i.hasNext();) {
					ProjectComponent se = (ProjectComponent) i.next();
					output.append("\n" + se.name + " - " + ProjectComponent.getStatusText(se));
				}
				UserLogger.forProject(project.getProjectName()).logEvent(
						3,
						4, 
						LocalizedStrings.format(resourceBundle, "websites.changed",output.toString()));				
			}

		}
		
	}
	
	public JButton GetContextHelpButton() {
		JButton b = new JButton(GetImageIcon("com/evdevel/ui/images/help16.png"));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		});
		b.setToolTipText(GetSimpleResource("dynamic.help"));
		b.setFocusable(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 3));
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		b.setContentAreaFilled(false);
		return b;
	}

	/**
	 * The icon is loaded once and cached in a static field shared by all instances.
	 */
	private ImageIcon getSubmissionIcon() {
		if (submissionIcon == null)
			submissionIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/submission16x16.png"));
		return submissionIcon;
	}

	public static void DisplayFeatureNotAvailableMessage() {
		DisplayFeatureNotAvailableMessage(null, null);
	}
	
	/**
	 * A dialog owner is passed as a JDialog; anything else, including null, goes through the
	 * JFrame constructor.
	 */
	public static void DisplayFeatureNotAvailableMessage(Window owner, String productName) {
		if (owner instanceof JDialog)
			new FeatureNotAvailable((JDialog) owner, productName, LicenseManager.isFreeEdition()).ShowDialog();
		else
			new FeatureNotAvailable((JFrame) owner, productName, LicenseManager.isFreeEdition()).ShowDialog();
	}
}
