package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.ManageClientEmails;
import com.evdevel.ui.ManageClientFTPs;
import com.evdevel.ui.ManageSmtpSettings;
import com.evdevel.ui.ProjectProxyPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits a project's search engines, queries, URLs, mail, FTP, preferences and proxy settings in
 * one tabbed modal dialog. It works in two modes: a new-project wizard (project null) and an edit
 * dialog for an existing project. The edits go into the lists held here, and the get...Components
 * methods turn them into ProjectComponent change records by diffing against what the project
 * storage holds.
 */
public class ProjectDialog implements IContextHelpListener {

	// Panel holding the tabs and the content panel of the dialog.
	private JPanel tabsPanel, mainPanel;

	/**
	 * Tab indexes follow the order in which createProjectTabs adds the tabs, so changing the order
	 * there means changing these values and getTabKey/getPanelForTab too.
	 */
	public
	static final int TAB_SEARCH_ENGINES = 0;
	public
	static final int TAB_QUERIES = 1;
	public
	static final int TAB_URLS = 2;
	public
	static final int TAB_SMTP = 3;
	public
	static final int TAB_ADDRESS_BOOK = 4;
	public
	static final int TAB_FTP = 5;
	public
	static final int TAB_PREFERENCES = 6;
	public
	static final int TAB_PROXY = 7;

	/**
	 * Currently shown dialog
	 */
	private static JDialog dialog;

	/**
	 * Dialog result
	 */
	private int result;

	/**
	 * True if this dialog is read-only.
	 */
	private static boolean readOnly;

	/**
	 * Project under edit.
	 */
	private final Project project;

	private HelpDialog helpDialog;
	private final ResourceBundle bundle;

	/**
	 * Current project name.
	 */
	private String projectName;
	/**
	 * Edit URLs panel.
	 */
	private EditURLs urlsPanel;
	/**
	 * Edit Queries panel.
	 */
	private EditQueries queriesPanel;
	/**
	 * Select Search Engines panel.
	 */
	private SelectProjectSearchEngines searchEnginesPanel;
	/**
	 * Manage SMTP settings panel.
	 */
	private ManageSmtpSettings smtpPanel;

	/**
	 * Manage Client Emails panel.
	 */
	private ManageClientEmails emailsPanel;

	/**
	 * Manage Client FTP Accounts panel.
	 */
	private ManageClientFTPs ftpPanel;

	/**
	 * Dialog asking for the name of a new project.
	 */
	private NewProjectDialog newProjectPanel;

	/**
	 * Preferences panel.
	 */
	private ProjectSettingsPanel settingsPanel;

	/**
	 * Proxy settings panel.
	 */
	private ProjectProxyPanel proxyPanel;

	/** Main tabbed panel. */
	private JTabbedPane tabbedPane;

	private JButton backButton, nextButton, helpButton, newHelpButton, okButton;

	/**
	 * Enabled engine IDs.
	 */
	private ArrayList enabledEngineIds;

	/**
	 * Disabled engine IDs.
	 */
	private ArrayList disabledEngineIds;

	/** List of active queries in the project. */
	private ArrayList activeQueries;
	/** List inactive queries in the project. */
	private ArrayList inactiveQueries;
	/**
	 * List of domains in EditURLs
	 */
	private ArrayList originalDomains;
	/** Working (updated) domains settings in EditURLs. */
	private ArrayList workingDomains;

	/**
	 * Pending engines list shared with the search engines panel.
	 */
	private ArrayList pendingEngines;

	/**
	 * Project settings. These may be queried outside the dialog.
	 */
	private static HashMap settingsMap;

	public
	final static int MODE_NEW = 0;
	public
	final static int MODE_EDIT = 1;

	private DomainsResultSet domainsResultSet;
	private HashtableResultSet settingsResultSet;

	/** Context help of the proxy panel. */
	private LinkList proxyContextHelp;

	/**
	 * Build a project tab edit dialog.
	 * @param project Edited project.
	 */
	public ProjectDialog(Project project) {
		this(project, null);
	}

	/**
	 * Build as new project editing tab dialog, with some default active
	 * queries.
	 * @param active Default active queries to include (may be null).
	 */
	public ProjectDialog(Project project, ArrayList active) {
		this.project = project;
		bundle = Application.getResourceBundle();

		// If context help panel should be shown
		contextHelpVisible = AbstractApplication.GetApplicationStorage().getBoolean(SHOW_CONTEXT_HELP_KEY, true);

		// Null project means a new project: every list starts empty, and only the caller's default
		// active queries are copied in.
		if (this.project == null) {
			// New Project.
			enabledEngineIds = new ArrayList();
			disabledEngineIds = new ArrayList();
			activeQueries = new ArrayList();
			if (active != null)
				activeQueries.addAll(active);
			inactiveQueries = new ArrayList();
			// Working domains collection.
			workingDomains = new ArrayList();

			settingsMap = new HashMap();
			readOnly = false;
			pendingEngines = new ArrayList();
		} else {
			// Load existing project.
			newProjectPanel = null;
			// Marks edit mode; see the settingsMap field.
			settingsMap = null;

			// Engine IDs.
			settingsResultSet = this.project.GetStorage().loadSearchEngines();
			disabledEngineIds = new ArrayList();
			enabledEngineIds = new ArrayList();
			pendingEngines = new ArrayList();

			// Settings keys act as engine states: secondary keys under "1" are enabled engine IDs
			// and keys under any other primary key are disabled IDs. Each value must parse as an
			// integer, or parseInt throws out of the constructor.
			Iterator keyIt = settingsResultSet.GetKeys().iterator();
			String key;
			while (keyIt.hasNext()) {
				key = (String) keyIt.next();
				if (key.equals("1")) {
					Collection secKeys = settingsResultSet.GetValues(key);
					Iterator secKeyIt = secKeys.iterator();
					while (secKeyIt.hasNext()) {
						String s = (String) secKeyIt.next();
						Integer id = Integer.parseInt(s);
						// Add engines that had not been removed in application
						// update.
						if (SearchEngineRegistry.getInstance().hasSubEngineId(id.intValue()))
							enabledEngineIds.add(id);
					}
				} else {
					Collection secKeys = settingsResultSet.GetValues(key);
					Iterator secKeyIt = secKeys.iterator();
					while (secKeyIt.hasNext()) {
						String s = (String) secKeyIt.next();
						Integer id = Integer.parseInt(s);
						// Stored engine IDs that the registry no longer knows are dropped
						// silently, so they never reach the panel or the diff lists.
						if (SearchEngineRegistry.getInstance().hasSubEngineId(id.intValue()))
							disabledEngineIds.add(id);
					}
				}
			}

			// Active and inactive queries.
			activeQueries = new ArrayList();
			inactiveQueries = new ArrayList();
			QueryResultSet qrs = this.project.GetQueries(null);
			Collection actives = qrs.GetActiveQueries();
			Collection inactives = qrs.GetInactiveQueries();
			if (actives != null)
				activeQueries.addAll(actives);
			if (inactives != null)
				inactiveQueries.addAll(inactives);

			domainsResultSet = this.project.GetStorage().getDomains(null);
			// Main working domains collection.
			workingDomains = new ArrayList();
			originalDomains = new ArrayList();
			if (domainsResultSet != null) {
				// Copy domains, so they don't change while users updates them.
				key = null;
				DomainValue value;
				for (Iterator it = domainsResultSet.GetKeys().iterator(); it.hasNext();) {
					key = (String) it.next();
					value = (DomainValue) domainsResultSet.GetValue(key);
					workingDomains.add(value.Clone());
					originalDomains.add(value);
				}
			}
			// Passes the static dialog field, which at this point still refers to the previously
			// built dialog, or null if none was built yet.
			readOnly = this.project.IsReadOnly(dialog);
		}

		helpDialog = UserInterface.getHelpDialog();
	}

	/**
	 * Get the project setting map. Do not modify this map directly.
	 */
	public static HashMap getSettingsMap() {
		return settingsMap;
	}

	public static boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Show the project engine selection dialog. If no project data has been
	 * loaded, a blank project will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showSearchEngines(Frame parent) {
		showDialogForTab(parent, TAB_SEARCH_ENGINES);
		return result;
	}

	/**
	 * Show the specified project dialog tab. If no project data has been
	 * loaded, a blank project will be considered.
	 * @param parent Top level dialog frame.
	 * @param tabIndex A "TAB_" constant from this class.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showTab(Frame parent, int tabIndex) {
		showDialogForTab(parent, tabIndex);
		return result;
	}

	/**
	 * Show the query dialog. If no project data has been loaded, a blank
	 * project will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showQueries(Frame parent) {
		showDialogForTab(parent, TAB_QUERIES);
		return result;
	}

	/**
	 * Show the url dialog. If no project data has been loaded, a blank project
	 * will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showUrlsWithList(Frame parent, ArrayList additionalAliases) {
		// Building the URLs panel here, before showDialogForTab, makes createProjectTabs reuse it
		// instead of creating a plain one, so the additional aliases reach the tab.
		urlsPanel = new EditURLs(project, workingDomains, additionalAliases, null);
		showDialogForTab(parent, TAB_URLS);
		// Now inject dialog in panel.
		urlsPanel.setDialog(dialog);
		return result;
	}

	/**
	 * Show the url tab. If no project data has been loaded, a blank project
	 * will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showUrlsTab(Frame parent) {
		showDialogForTab(parent, TAB_URLS);
		return result;
	}

	/**
	 * Show the preferences dialog. If no project data has been loaded, a blank
	 * project will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showPreferences(Frame parent) {
		showDialogForTab(parent, TAB_PREFERENCES);
		return result;
	}

	/**
	 * Show proxy dialog. If no project data has been loaded, a blank project
	 * will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showProxy(Frame parent) {
		showDialogForTab(parent, TAB_PROXY);
		return result;
	}

	/**
	 * Show SMTP dialog. If no project data has been loaded, a blank project
	 * will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showSmtp(Frame parent) {
		showDialogForTab(parent, TAB_SMTP);
		return result;
	}

	/**
	 * Show address book dialog. If no project data has been loaded, a blank
	 * project will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showAddressBook(Frame parent) {
		showDialogForTab(parent, TAB_ADDRESS_BOOK);
		return result;
	}

	/**
	 * Show last selected tab. If no project data has been loaded, a blank
	 * project will be considered.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showSelectedTab(Frame parent) {
		int index = 0;
		// Reads the last tab index saved by onOkClicked; with no saved value the search engines
		// tab opens.
		Project project = Project.GetInstance(this.project.getProjectName());
		index = project.GetStorage().getIntPreference("Selected Project Dialog", TAB_SEARCH_ENGINES);
		showDialogForTab(parent, index);
		return result;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * When the dialog returns the OK action, get all components represent
	 * currently domains, considering deleted, added and edited.
	 */
	public ArrayList getDomainComponents() {
		try {
			ArrayList al = new ArrayList();
			// added :
			Collection added = getNewDomains(workingDomains);
			al.addAll(added);
			// deleted:
			Collection deleted = getDeletedDomains(workingDomains);
			al.addAll(deleted);
			// updated :
			Collection updated = getDomainChanges();
			al.addAll(updated);
			return al;
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * When the dialog returns the OK action, get all components represent
	 * currently queries, considering deleted, added and edited.
	 */
	public ArrayList getQueryComponents() {
		// added components:
		ArrayList result = new ArrayList();
		ArrayList added = getNewQueryComponents(activeQueries, inactiveQueries);
		if (added != null)
			result.addAll(added);

		// Queries are reloaded from the project here, not taken from constructor state, so the
		// diff is made against what is stored now.
		QueryResultSet qrs = project.GetQueries(null);
		Collection projectActive = qrs.GetActiveQueries();
		Collection projectInactive = qrs.GetInactiveQueries();
		// Now updated ...
		Collection updated = getModifiedQueries(activeQueries, inactiveQueries, projectActive, projectInactive);
		if (updated != null)
			result.addAll(updated);
		// deleted components:
		Collection deleted = getDeletedQueries(activeQueries, inactiveQueries, projectActive, projectInactive);
		if (deleted != null)
			result.addAll(deleted);

		return result;
	}

	/**
	 * Check if project URLs collection is modified.
	 */
	public boolean isUrlsChanged() {
		// Throws if no URLs panel was built, that is, before any dialog was shown.
		return urlsPanel.isIndexAliasesChanged();
	}

	public boolean canClose() {
		return true;
	}

	/**
	 * Compare the current engine states with the engine states stored in the
	 * project settings.
	 */
	public ArrayList getSearchEngineComponents() {
		try {
			ArrayList al = new ArrayList();
			// active or disabled component, added :
			Collection active = enabledEngineIds;

			// Relies on settingsResultSet, which is only loaded in edit mode; in new-project mode
			// it is null and this call fails.
			Collection activeKeys = settingsResultSet.GetSecondaryKeys("1");
			Collection added = getMissingEngines(active, activeKeys, true);
			al.addAll(added);
			// Unknown components, removed:
			Collection unknownE = getUnknownEngines(activeKeys);
			al.addAll(unknownE);

			Collection disabled = disabledEngineIds;
			Collection disabledKeys = settingsResultSet.GetSecondaryKeys("0");
			// added disabled :
			added = getMissingEngines(disabled, disabledKeys, false);
			al.addAll(added);
			// Unknown components, removed:
			unknownE = getUnknownEngines(disabledKeys);
			al.addAll(unknownE);

			// updated :
			Collection updated = getEngineStatusComponents(disabled, activeKeys, true);
			al.addAll(updated);

			Collection updated2 = getEngineStatusComponents(enabledEngineIds, disabledKeys, false);
			al.addAll(updated2);

			return al;
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Fail to find updated searche engine:" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Get engine IDs that are turned on.
	 */
	public ArrayList getEnabledEngineIds() {
		return enabledEngineIds;
	}

	/**
	 * Get engine IDs that are turned off.
	 * */
	public ArrayList getDisabledEngineIds() {
		return disabledEngineIds;
	}

	/**
	 * Get the active queries
	 */
	public ArrayList getActiveQueries() {
		return activeQueries;
	}

	/**
	 * Get the inactive queires
	 */
	public ArrayList getInactiveQueries() {
		return inactiveQueries;
	}

	/**
	 * Get updated working domains
	 */
	public ArrayList getWorkingDomains() {
		return workingDomains;
	}

	/**
	 * Get current index alias values set. Null if there is no URLs panel or if
	 * no new project is being created.
	 * */
	public ArrayList getIndexAliases() {
		// Returns aliases only in new-project mode (settingsMap non-null), even when a URLs panel
		// exists.
		if (urlsPanel != null && getSettingsMap() != null) {
			return urlsPanel.getIndexAliases();
		} else
			return null;
	}

	private String getTabKey(int tabIndex) {
		switch (tabIndex) {
			case TAB_SEARCH_ENGINES:
				return "se";
			case TAB_QUERIES:
				return "query";
			case TAB_URLS:
				return "url";
			case TAB_SMTP:
				return "proj-smtp";
			case TAB_ADDRESS_BOOK:
				return "addressbook";
			case TAB_FTP:
				return "ftpprofiles";
			case TAB_PREFERENCES:
				return "projectprefs";
			case TAB_PROXY:
				return "proxyperprj";
			default:
				return null;
		}
	}

	/**
	 * The new-project wizard has no preferences or proxy tab, so every other index falls back to
	 * the generic new-project help topic.
	 */
	private String getNewProjectTabKey(int tabIndex) {
		switch (tabIndex) {
			case TAB_SEARCH_ENGINES:
				return "se";
			case TAB_QUERIES:
				return "query";
			case TAB_URLS:
				return "url";
			case TAB_SMTP:
				return "proj-smtp";
			case TAB_ADDRESS_BOOK:
				return "addressbook";
			case TAB_FTP:
				return "ftpprofiles";
			default:
				return "newproject";
		}
	}

	/**
	 * Show all tabs for New Project.
	 * @return 1 if the changes were accepted, 0 otherwise.
	 */
	public int showNewProject(Frame parent) {
		// Starts as OK, unlike showDialogForTab; cancel, Escape and failed validation reset it to
		// 0.
		result = JOptionPane.OK_OPTION;
		dialog = new JDialog(parent, LocalizedStrings.getString(bundle, "newprj.new"), true);

		registerEnterKey();

		// Closing the window runs the same final check as Cancel.
		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent arg0) {
				confirmNewProject();
			}

		});

		mainPanel = new JPanel(new BorderLayout());

		tabsPanel = new JPanel(new GridBagLayout());

		Insets insets = UserInterface.getPaddingInsets();
		tabsPanel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

		mainPanel.add(tabsPanel, BorderLayout.CENTER);

		dialog.setContentPane(mainPanel);

		GridBagConstraints gbc = new GridBagConstraints();
		tabbedPane = createNewProjectTabs(dialog);
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int index = tabbedPane.getSelectedIndex();

				String key = getNewProjectTabKey(index);
				try {
					helpDialog.showTopic(key);
					helpDialog.enableButtonHelp(key, newHelpButton);
				} catch (Exception e2) {
					AbstractApplication.log(Level.INFO, "Help problem " + e2.getMessage());
				}

				// Enable/disable back and next tabs.
				backButton.setEnabled(index != 0);
				// Back is disabled on the first tab and Next on the last, so the index arithmetic
				// in the navigation buttons stays inside the tab range.
				nextButton.setEnabled(index != (tabbedPane.getTabCount() - 1));

				if (index == TAB_QUERIES) {
					queriesPanel.focusKeywordInput();
				}
				if (index == TAB_URLS) {
					urlsPanel.focusUrlField();
				}

				// Show the context help of the selected tab.
				if (index != -1) {
					ContextHelpProvider panel = getPanelForTab(index);
					contextHelpPanel.SetReportContextHelp(panel.GetContextHelp());
				}
			}
		});

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.BOTH;
		tabsPanel.add(tabbedPane, gbc);

		newHelpButton = new JButton(UserInterface.helpLabel);

		try {
			helpDialog.enableButtonHelp(getNewProjectTabKey(TAB_SEARCH_ENGINES), newHelpButton);
		} catch (Exception e2) {
			AbstractApplication.log(Level.INFO, "Help problem " + e2.getMessage());
		}

		JPanel p = new JPanel(new GridLayout(1, 2, 8, 8));
		addNavigationButtons(dialog, p);

		JPanel bpanel = new JPanel(new BorderLayout());
		bpanel.add(p, BorderLayout.EAST);

		JPanel helpButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		helpButtonPanel.add(newHelpButton);
		helpButtonPanel.add(Box.createHorizontalStrut(3));

		// Shrinks the icon button's margins so it lines up with the text Help button; the shared
		// button is re-adjusted and gains another listener each time a dialog is built.
		Insets currentInsets = contextHelpButton.getMargin();
		contextHelpButton.setMargin(new Insets(currentInsets.top - 1, 2, currentInsets.bottom - 1, 2));
		contextHelpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		});
		helpButtonPanel.add(contextHelpButton);

		bpanel.add(helpButtonPanel, BorderLayout.WEST);

		bpanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		mainPanel.add(bpanel, BorderLayout.SOUTH);

		dialog.pack();
		sizeDialog(dialog);
		// Widths: the context help panel adds 200 pixels on top of the platform size, for example
		// 600 becomes 800. HideContextHelp and showContextHelp subtract and add the same 200.
		int dWidth = dialog.getWidth(), dHeight = dialog.getHeight();

		if (contextHelpVisible) {
			dWidth += 200;
			mainPanel.add(contextHelpPanel, BorderLayout.EAST);
			ContextHelpProvider panel = getPanelForTab(tabbedPane.getSelectedIndex());
			if (panel != null) {
				contextHelpPanel.SetReportContextHelp(panel.GetContextHelp());
			}
		}
		dialog.setSize(dWidth, dHeight);

		dialog.setLocationRelativeTo(parent);

		dialog.setVisible(true);

		return result;
	}

	/**
	 * Saving stops at the first panel that refuses (search engines, then queries) and returns
	 * false. Later panels run regardless, and the return value comes from the proxy panel's
	 * save result, or true when there is no proxy panel.
	 */
	private boolean saveChanges() {
		// Save project settings if we have a project.
		if (searchEnginesPanel != null) {
			if (searchEnginesPanel.saveData() == false) {
				return false;
			}
		}

		if (queriesPanel != null) {
			if (queriesPanel.saveChanges() == false) {
				return false;
			}
		}

		if (urlsPanel != null) {
			urlsPanel.savePreferences();
		}

		if (settingsPanel != null) {
			settingsPanel.saveSettings();
		}

		// The proxy panel result decides whether the preferences get saved.
		boolean saved;
		if (proxyPanel != null) {
			saved = proxyPanel.apply();
		} else {
			saved = true;
		}
		if (smtpPanel != null) {
			smtpPanel.SaveData();
		}
		if (emailsPanel != null) {
			emailsPanel.SaveData();
		}
		// Project preferences are written only in edit mode, and only when the proxy result or the
		// URL or query preferences say something changed.
		if (settingsMap == null && project != null) {
			if (saved || project.HasURLsPreferencesChanged() || project.HasQueriesPreferencesChanged()) {
				project.SavePrefs();
			}
		}

		return saved;
	}

	/**
	 * <p>
	 * Packs the dialog and sets its size depending on the platform.
	 * </p>
	 */
	private void sizeDialog(JDialog d) {

		// The platform size ignores the packed height: 530 on Windows and 550 elsewhere. Elsewhere
		// the packed width also gets 50 pixels more.
		int minHeight = 550;

		d.pack();

		Dimension dim = d.getSize();
		if (OsDetector.isWindows()) {
			dim = new Dimension(dim.width, minHeight - 20);
		} else {
			dim = new Dimension(dim.width + 50, minHeight);
		}
		d.setSize(dim);
	}

	/**
	 * Get the components associated with current Domains Edit situation. Each
	 * original domain is compared with its matching working domain.
	 */
	private ArrayList getDomainChanges() throws ConfigurationException {
		if (workingDomains == null || originalDomains == null) {
			return new ArrayList();
		}
		ArrayList result = new ArrayList();
		// need to detect domains who's index changed....
		Iterator originalIterator = originalDomains.iterator();
		DomainValue origValue, wValue;
		ProjectComponent pc;
		while (originalIterator.hasNext()) {
			origValue = (DomainValue) originalIterator.next();
			// locate current value:
			wValue = this.findMatchingDomain(workingDomains, origValue);
			// Domains with no match are reported by getDeletedDomains instead.
			if (wValue == null) {
				continue;
			}
			boolean aliasCompareChange = origValue.GetForAliasShowDomain() != wValue.GetForAliasShowDomain();
			// Changing how aliases are shown invalidates the project's cached URL display, even
			// when nothing else differs.
			if (aliasCompareChange) {
				project.ResetURLDisplayCache();
			}
			// Properties updated: chart color, stop-if-found flag, index or
			// alias display.
			if (origValue.GetRGBColor() != wValue.GetRGBColor() || origValue.GetStopIfFound() != wValue.GetStopIfFound()
					|| origValue.GetIndex() != wValue.GetIndex() || aliasCompareChange) {
				pc = new ProjectComponent(wValue.GetDomain(), wValue);
				pc.status = -1;
				result.add(pc);
			}
			// Added pages.
			ArrayList pages = getAddedPages(wValue, origValue);
			if (pages.size() > 0) {
				pc = new ProjectComponent(origValue.GetDomain(), pages);
				pc.kind = origValue.GetId();
				pc.status = 6;
				result.add(pc);
			}
			// Dropped pages.
			pages = getDroppedPages(wValue, origValue);
			if (pages.size() > 0) {
				pc = new ProjectComponent(origValue.GetDomain(), pages);
				pc.kind = origValue.GetId();
				pc.status = 7;
				result.add(pc);
			}
			// Changed pages.
			pages = getChangedPages(wValue, origValue);
			if (pages.size() > 0) {
				pc = new ProjectComponent(origValue.GetDomain(), pages);
				pc.kind = origValue.GetId();
				pc.status = 8;
				result.add(pc);
			}
			// aliases changed:
			ArrayList aliases = getAddedAliases(wValue, origValue);
			if (aliases.size() > 0) {
				pc = new ProjectComponent(origValue.GetDomain(), aliases);
				pc.kind = origValue.GetId();
				pc.status = 9;
				result.add(pc);
			}
			aliases = getDroppedAliases(wValue, origValue);
			if (aliases.size() > 0) {
				pc = new ProjectComponent(origValue.GetDomain(), aliases);
				pc.kind = origValue.GetId();
				pc.status = 10;
				result.add(pc);
			}
		}
		return result;
	}

	/**
	 * Get dropped aliases in domains
	 */
	private ArrayList getDroppedAliases(DomainValue workingValue, DomainValue originalValue) {
		ArrayList result = new ArrayList();
		ArrayList workingAliases = workingValue.GetAliases();
		ArrayList origAliases = originalValue.GetAliases();
		String a;
		if (origAliases == null || origAliases.size() == 0) {
			return result;
		}
		// original aliases missing from the working ones were dropped
		for (Iterator it2 = originalValue.GetAliases().iterator(); it2.hasNext();) {
			a = (String) it2.next();
			if (workingAliases.indexOf(a) == -1) {
				// not found !!
				result.add(a);
			}
		}
		return result;
	}

	/**
	 * Get added aliases
	 */
	private ArrayList getAddedAliases(DomainValue workingValue, DomainValue originalValue) {
		ArrayList result = new ArrayList();
		ArrayList origAliases = originalValue.GetAliases();
		String a;
		// When the original has no aliases, every working alias counts as added; this expects the
		// working alias list to be non-null.
		if (origAliases == null || origAliases.size() == 0) {
			result.addAll(workingValue.GetAliases());
			return result;
		}
		// search for added aliases:
		for (Iterator it2 = workingValue.GetAliases().iterator(); it2.hasNext();) {
			a = (String) it2.next();
			if (origAliases.indexOf(a) == -1) {
				result.add(a);
			}
		}
		return result;
	}

	/**
	 * Call this method to find added pages, by comparing with original domain
	 * value.
	 */
	private ArrayList getAddedPages(DomainValue workingValue, DomainValue originalValue) {
		ArrayList result = new ArrayList();
		ArrayList origPages = originalValue.GetPages();
		DomainPage p;
		if (origPages == null || origPages.size() == 0) {
			result.addAll(workingValue.GetPages());
			return result;
		}
		for (Iterator it2 = workingValue.GetPages().iterator(); it2.hasNext();) {
			p = (DomainPage) it2.next();
			// Page membership uses DomainPage equality through indexOf, while getChangedPages
			// matches pages by GetPage text.
			if (!(origPages.indexOf(p) == -1)) {
				continue;
			}
			result.add(p);
		}
		return result;
	}

	/**
	 * Call this method to find dropped pages, by comparing with original domain
	 * value.
	 */
	private ArrayList getDroppedPages(DomainValue workingValue, DomainValue originalValue) {
		ArrayList result = new ArrayList();
		ArrayList workingPages = workingValue.GetPages();
		ArrayList origPages = originalValue.GetPages();
		DomainPage p;
		if (origPages == null || origPages.size() == 0) {
			return result;
		}
		// original pages missing from the working ones were dropped
		for (Iterator it2 = originalValue.GetPages().iterator(); it2.hasNext();) {
			p = (DomainPage) it2.next();
			if (!(workingPages.indexOf(p) == -1)) {
				continue;
			}
			// not found !!
			result.add(p);
		}
		return result;
	}

	/**
	 * Call this method to find pages whose stop-if-found flag changed, by
	 * comparing with original domain value.
	 */
	private ArrayList getChangedPages(DomainValue workingValue, DomainValue originalValue) {
		ArrayList result = new ArrayList();
		ArrayList workingPages = workingValue.GetPages();
		ArrayList origPages = originalValue.GetPages();
		DomainPage p1, p2;
		if (origPages == null || origPages.size() == 0) {
			return result;
		}
		// look up each original page among the working pages
		for (Iterator it2 = originalValue.GetPages().iterator(); it2.hasNext();) {
			p1 = (DomainPage) it2.next();
			for (Iterator it3 = workingPages.iterator(); it3.hasNext();) {
				p2 = (DomainPage) it3.next();
				if (!p1.GetPage().equals(p2.GetPage())) {
					continue;
				}
				if (!(p1.GetStopIfFound() != p2.GetStopIfFound())) {
					continue;
				}
				// found !!
				result.add(p2);
				break;
			}
		}
		return result;
	}

	/**
	 * Get the domain from current working list, that where deleted.
	 */
	private ArrayList getDeletedDomains(Collection workingDomains) throws ConfigurationException {
		ArrayList result = new ArrayList();
		if (originalDomains == null || workingDomains == null) {
			return result;
		}
		DomainValue original;
		// iterate through original values, and if no match is found in the
		// working copy, consider it deleted.
		for (Iterator originalIterator = originalDomains.iterator(); originalIterator.hasNext();) {
			original = (DomainValue) originalIterator.next();
			// if no match is found, consider it deleted.
			if (this.findMatchingDomain(workingDomains, original) == null) {
				ProjectComponent pc = new ProjectComponent(original.GetDomain(), 2);
				pc.value = original;
				result.add(pc);
			}
		}
		return result;
	}

	/**
	 * Find matching domain, relying on both ID and name
	 */
	private DomainValue findMatchingDomain(Collection col, DomainValue v) {
		DomainValue inner;
		for (Iterator iter = col.iterator(); iter.hasNext();) {
			inner = (DomainValue) iter.next();
			if (inner.GetId() != v.GetId()) {
				continue;
			}
			if (!(inner.GetDomain().compareToIgnoreCase(v.GetDomain()) == 0)) {
				continue;
			}
			return inner;
		}
		return null;
	}

	/**
	 * Get the domains added by the user.
	 */
	private ArrayList getNewDomains(Collection workingDomains) throws ConfigurationException {
		ArrayList result = new ArrayList();
		if (workingDomains == null) {
			return result;
		}
		String domain;
		for (Iterator iter = workingDomains.iterator(); iter.hasNext();) {
			DomainValue value = (DomainValue) iter.next();
			domain = value.GetDomain();
			// Did this domain exist before ?
			if ((DomainValue) domainsResultSet.GetValue(domain) != null && value.GetId() != -1) {
				continue;
			}
			// No, so user added it just now.
			ProjectComponent pc = new ProjectComponent(domain, 5);
			pc.value = value;
			result.add(pc);
		}
		return result;
	}

	private IntHashTable toQueryTable(Collection qs) {
		if (qs == null) {
			return null;
		}
		IntHashTable t = new com.evdevel.util.IntHashTable();
		Query q;
		for (Iterator it = qs.iterator(); it.hasNext();) {
			q = (Query) it.next();
			t.put(q.GetID(), q);
		}
		return t;
	}

	/**
	 * Get modified queries: name and active status both.
	 * @param activeQueries Current queries in all-queries tree of Edit Queries
	 *            dialog.
	 * @param inactiveQueries Current queries removed from active ones.
	 * @param queryResultActive Active queries of project.
	 * @param queryResultInactive Inactive queries of project.
	 * @return Collection of modified queries, or null if none.
	 */
	private ArrayList getModifiedQueries(Collection activeQueries, Collection inactiveQueries, Collection queryResultActive,
			Collection queryResultInactive) {
		Iterator it, it2;
		Query q = null, q2;
		IntHashTable activeQueriesTable = toQueryTable(queryResultActive);
		IntHashTable inactiveQueriesTable = toQueryTable(queryResultInactive);
		ArrayList l = null;
		// Scan collection of active queries. Do all kinds of modifications
		// match those from project query resultset?
		if (activeQueries != null) {
			for (it = activeQueries.iterator(); it.hasNext();) {
				q = (Query) it.next();
				if (q.GetID() == -1) {
					continue;
				}
				// Q is in active zone, a modification taking place now?
				if (findMatchingQuery(inactiveQueriesTable, q) != null) {
					if (l == null) {
						l = new ArrayList();
					}
					// Query is transferred from inactive to active.
					ProjectComponent pc = new ProjectComponent(q.GetName(), q);
					pc.status = 0;
					l.add(pc);
					continue;
				} else {
					q2 = findMatchingQuery(activeQueriesTable, q);
					// Find a matching query, with same ID, and check whether
					// its other settings changed.
					if (q2 != null && !q2.equalsIgnoreId(q)) {
						if (l == null) {
							l = new ArrayList();
						}
						l.add(new ProjectComponent(q.GetName(), q));
					}
				}
			}
		}
		// Scan collection of inactive queries in all queries tree. Do all kinds
		// of modifications match those from project query resultset?
		if (inactiveQueries != null) {
			for (it2 = inactiveQueries.iterator(); it2.hasNext();) {
				q = (Query) it2.next();
				if (q.GetID() == -1) {
					continue;
				}
				// Query is in inactive zone. Match found?
				if (findMatchingQuery(activeQueriesTable, q) != null) {
					if (l == null) {
						l = new ArrayList();
					}
					// Query is transferred from active to inactive.
					ProjectComponent pc = new ProjectComponent(q.GetName(), q);
					pc.status = 1;
					l.add(pc);
					continue;
				} else {
					q2 = findMatchingQuery(inactiveQueriesTable, q);
					// Find a matching query, with same ID, and check whether
					// its other settings changed.
					if (q2 != null && !q2.equalsIgnoreId(q)) {
						if (l == null) {
							l = new ArrayList();
						}
						l.add(new ProjectComponent(q.GetName(), q));
					}
				}
			}
		}
		return l;
	}

	/**
	 * Get deleted queries in the dialog
	 */
	private Collection getDeletedQueries(Collection activeQueries, Collection inactiveQueries, Collection qRActive,
			Collection qRInactive) {
		Iterator it;
		ArrayList deleted = null;
		// Compare these and the QResult ...
		ArrayList active = new ArrayList();
		if (activeQueries != null) {
			active.addAll(activeQueries);
		}
		if (inactiveQueries != null) {
			active.addAll(inactiveQueries);
		}
		IntHashTable t = toQueryTable(active);
		// Let's find what's been deleted ...
		ArrayList dbFormerQueries = new ArrayList();
		if (qRActive != null) {
			dbFormerQueries.addAll(qRActive);
		}
		if (qRInactive != null) {
			dbFormerQueries.addAll(qRInactive);
		}
		for (it = dbFormerQueries.iterator(); it.hasNext();) {
			Query q = (Query) it.next();
			if (this.findMatchingQuery(t, q) == null) {
				if (deleted == null) {
					deleted = new ArrayList();
				}
				ProjectComponent pc = new ProjectComponent(q.GetName(), q);
				pc.status = 2;
				deleted.add(pc);
			}
		}
		return deleted;
	}

	/**
	 * Find a matching query, based on a map collection. Less expensive.
	 */
	private Query findMatchingQuery(IntHashTable t, Query o2) {
		if (o2 == null || t == null) {
			return null;
		}
		Query o = (Query) t.get(o2.GetID());
		if (o == null) {
			return null;
		}
		if (o.GetName().equals(o2.GetName())) {
			return o;
		} else {
			return null;
		}
	}

	/**
	 * Get added queries.
	 * @param activeQueries Active queries from Edit Queries dialog all-queries
	 *            tree.
	 * @param inactiveQueries Inactive queries from Edit Queries dialog.
	 * @return Added query components, or null if none.
	 */
	private ArrayList getNewQueryComponents(Collection activeQueries, Collection inactiveQueries) {
		// Unsaved queries (ID -1) become status 5 components. The builder gets status 3 for active
		// and 4 for inactive. Any addition resets the project's updated-today status as a side
		// effect. Returns null when there is none.
		Iterator it;
		ArrayList added = null;
		if (activeQueries != null) {
			for (it = activeQueries.iterator(); it.hasNext();) {
				Query q = (Query) it.next();
				if (q.GetID() == -1) {
					if (added == null) {
						added = new ArrayList();
					}
					ProjectComponent pc = new ProjectComponent(q.GetName(), q);
					pc.status = 5;
					pc.builder = new ProjectComponent.ProjectComponentBuilder();
					pc.builder.build().status = 3;
					added.add(pc);
				}
			}
		}
		if (inactiveQueries != null) {
			for (it = inactiveQueries.iterator(); it.hasNext();) {
				Query q = (Query) it.next();
				if (q.GetID() == -1) {
					if (added == null) {
						added = new ArrayList();
					}
					ProjectComponent pc = new ProjectComponent(q.GetName(), q);
					pc.status = 5;
					pc.builder = new ProjectComponent.ProjectComponentBuilder();
					pc.builder.build().status = 4;
					added.add(pc);
				}
			}
		}
		if (added != null) {
			project.ResetUpdateTodayStatus();
		}
		return added;
	}

	/**
	 * Return engines stored in the project settings that are neither in the
	 * enabled nor in the disabled list anymore.
	 */
	private ArrayList getUnknownEngines(Collection engines) {
		ArrayList result = new ArrayList();
		if (engines == null) {
			return result;
		}
		Integer engineId;
		for (Iterator iter = engines.iterator(); iter.hasNext();) {
			engineId = Integer.valueOf((String) iter.next());
			// Engine ID not found in active, nor in disabled?
			if (!((enabledEngineIds != null && !enabledEngineIds.contains(engineId)) && (disabledEngineIds != null && !disabledEngineIds
					.contains(engineId)))) {
				if (disabledEngineIds != null && !disabledEngineIds.contains(engineId)) {
					if (!(enabledEngineIds != null && !enabledEngineIds.contains(engineId))) {
						continue;
					}
				} else {
					continue;
				}
			}
			// Yes, removed.
			result.add(new ProjectComponent(engineId.intValue(), 2));
		}
		return result;
	}

	/**
	 * Check for engines whose state changed.
	 * @param checkIfActive True when the checked set holds the disabled engines
	 *            and the other set the engines stored as active; false for
	 *            the opposite.
	 */
	private ArrayList getEngineStatusComponents(Collection checkedSet, Collection otherSet, boolean checkIfActive)
			throws ConfigurationException {
		Integer engineId;
		ArrayList result = new ArrayList();
		if (checkedSet == null || checkedSet.size() == 0 || otherSet == null) {
			return result;
		}
		for (Iterator it = checkedSet.iterator(); it.hasNext();) {
			engineId = (Integer) it.next();
			if (otherSet.contains(String.valueOf(engineId.intValue()))) {
				if (checkIfActive) {
					result.add(new ProjectComponent(engineId.intValue(), 1));
				} else {
					result.add(new ProjectComponent(engineId.intValue(), 0));
				}
			}
		}
		return result;
	}

	/**
	 * Get engines that where added to either active or disabled.
	 */
	private ArrayList getMissingEngines(Collection checkedSet, Collection otherSet, boolean checkIfActive)
			throws ConfigurationException {
		ArrayList result = new ArrayList();
		if (checkedSet == null || checkedSet.size() == 0) {
			return result;
		}
		for (Iterator it = checkedSet.iterator(); it.hasNext();) {
			// Look if engine is in the check set
			Integer engineId = (Integer) it.next();
			// Try to look in the other, to see if engine has potentially
			// switched state. Here we need to avoid NULL pointer.
			if (otherSet == null) {
				// No stored engines of this state.
				ProjectComponent pc = null;
				if (checkIfActive) {
					// We were looking if engine has been added to ACTIVE
					// engines, hence look if it had been found in DISABLED
					// status ...
					Collection rkeys = settingsResultSet.GetSecondaryKeys("0");
					// Inside this method checkIfActive never changes, so the inner checks always
					// pick the same code as the outer branch.
					boolean canAdd = rkeys == null || !rkeys.contains(engineId.toString());
					if (canAdd) {
						if (checkIfActive) {
							pc = new ProjectComponent(engineId.intValue(), 3);
						} else {
							pc = new ProjectComponent(engineId.intValue(), 4);
						}
						result.add(pc);
					}
				} else {
					Collection rkeys = settingsResultSet.GetSecondaryKeys("1");
					boolean canAdd = rkeys == null || !rkeys.contains(engineId.toString());
					if (canAdd) {
						if (checkIfActive) {
							pc = new ProjectComponent(engineId.intValue(), 3);
						} else {
							pc = new ProjectComponent(engineId.intValue(), 4);
						}
						result.add(pc);
					}
				}
				continue;
			} else if (!otherSet.contains(String.valueOf(engineId.intValue()))) {
				// Not in the stored set, so it is added.
				ProjectComponent pc = null;
				// Ok, this time is same thing : but, before adding, let's see
				// the other list.
				if (checkIfActive) {
					// We were looking if engine has been added to ACTIVE
					// engines, hence look if it had been found in DISABLED
					// status ...
					Collection rkeys = settingsResultSet.GetSecondaryKeys("0");
					boolean canAdd = rkeys == null || !rkeys.contains(Integer.toString(engineId.intValue(), 10));
					if (canAdd) {
						if (checkIfActive) {
							pc = new ProjectComponent(engineId.intValue(), 3);
						} else {
							pc = new ProjectComponent(engineId.intValue(), 4);
						}
						result.add(pc);
					}
				} else {
					Collection rkeys = settingsResultSet.GetSecondaryKeys("1");
					boolean canAdd = rkeys == null || !rkeys.contains(Integer.toString(engineId.intValue(), 10));
					if (canAdd) {
						if (checkIfActive) {
							pc = new ProjectComponent(engineId.intValue(), 3);
						} else {
							pc = new ProjectComponent(engineId.intValue(), 4);
						}
						result.add(pc);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get the preferences panel of the project dialog.
	 */
	public ProjectSettingsPanel getSettingsPanel() {
		return settingsPanel;
	}

	// Operations performed once user clicks OK, after project saved into db ...
	private void onSavedChanges() {
		// Pages deleted in the URLs tab open the import dialog and skip the query-change step that
		// follows.
		ArrayList domainsList = urlsPanel.getDeletedPages();
		if (domainsList != null && domainsList.size() > 0) {
			TopSitesImportDialog crtDialog = new TopSitesImportDialog(project, domainsList);
			crtDialog.show();
			return;
		}

		boolean sekeyUpdate = false;
		sekeyUpdate = queriesPanel.isQueriesChanged();
		// Show only if dialog is not disabled.
		boolean hideSEKeyDialog = AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog", false);
		if (!(hideSEKeyDialog) && (sekeyUpdate || sekeyUpdate)) {
			project.StartGatheringSEKeyChanged();
		}
	}

	/**
	 * This is the event handler for the OK button within a JDialog.
	 */
	public void onOkClicked(JDialog owner) {
		// Set before validation so an early return on a failed SMTP check leaves result at 1 with
		// the dialog still open.
		result = 1;
		int activeTab = tabbedPane.getSelectedIndex();

		if (smtpPanel.Validate() == false) {
			return;
		}

		if (saveChanges() == false) {
			int type = JOptionPane.WARNING_MESSAGE;
			String message = LocalizedStrings.getString(bundle, "project.dialog.warning.text1");
			String title = LocalizedStrings.getString(bundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, type);
			result = 0;
		} else {
			owner.setVisible(false);
			cancelPendingWork();
			// The instance is fetched again by ID so the tab index goes to the registered
			// project's storage.
			Project project = Project.GetInstance(this.project.getProjectName());
			// Save the active tab.
			project.GetProjectStorage().setIntPreference("Selected Project Dialog", activeTab);
			// Follow-up work runs only in edit mode and is queued after this event so it starts
			// once the dialog is hidden.
			if (settingsMap == null) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						onSavedChanges();
					}
				});
			}
		}
	}

	/**
	 * This is the event handler for the OK button within a JDialog.
	 */
	public void onNewProjectOk(JDialog owner) {

		result = 1;

		if (saveChanges() == false) {
			int type = JOptionPane.WARNING_MESSAGE;
			String message = LocalizedStrings.getString(bundle, "project.dialog.warning.text1");
			String title = LocalizedStrings.getString(bundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, type);
			result = 0;
			return;
		}

		AbstractList searchEngines = getEnabledEngineIds();
		AbstractList queries = getActiveQueries();
		AbstractList domains = getWorkingDomains();
		Hashtable states = getEngineStates();

		// A new project needs at least one engine (either selected IDs or non-empty root states),
		// one active query and one domain.
		if ((searchEngines.isEmpty() && states.isEmpty()) || queries.isEmpty() || domains.isEmpty()) {
			int type = JOptionPane.WARNING_MESSAGE;
			String message = LocalizedStrings.getString(bundle, "project.dialog.warning.text1");
			String title = LocalizedStrings.getString(bundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, type);
			result = 0;
			return;
		}

		if (newProjectPanel == null) {
			result = 0;
			return;
		}

		newProjectPanel.showDialog();
		if (newProjectPanel.getResult() == 1) {
			if (newProjectPanel.isDuplicateName()) {
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(bundle, "new.prj.name1"),
						LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
				result = 0;
				// A duplicate name re-runs this whole handler through the OK button, so the name
				// prompt appears again.
				okButton.doClick();
				return;
			}
			projectName = newProjectPanel.getName().trim();

			if (projectName.length() == 0) {
				// Popup here a dialog suggestion that name is required.
				int type = JOptionPane.WARNING_MESSAGE;
				String message = LocalizedStrings.getString(bundle, "project.dialog.warning.text2");
				String title = LocalizedStrings.getString(bundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, type);
				result = 0;
				return;
			}

			// Names longer than 64 characters after trimming are rejected.
			if (projectName.length() > 64) {
				int type = JOptionPane.WARNING_MESSAGE;
				String message = LocalizedStrings.getString(bundle, "project.dialog.warning.text4");
				String title = LocalizedStrings.getString(bundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, type);
				result = 0;
				return;
			}

			if (!newProjectPanel.isValidProjectName()) {
				int type = JOptionPane.WARNING_MESSAGE;
				String message = LocalizedStrings.getString(bundle, "illegal.project.name");
				String title = LocalizedStrings.getString(bundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, type);
				result = 0;
				return;
			}
			owner.setVisible(false);
		} else {
			result = 0;
		}
	}

	private void addNavigationButtons(final JDialog owner, JPanel panel) {
		backButton = new JButton(LocalizedStrings.getString(bundle, "button.back"));
		backButton.setEnabled(false);
		backButton.setFocusable(false);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() - 1);
			}
		});
		panel.add(backButton);

		nextButton = new JButton(LocalizedStrings.getString(bundle, "button.next"));
		nextButton.setFocusable(false);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() + 1);
			}
		});
		panel.add(nextButton);

		okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
		okButton.setEnabled(!readOnly);
		okButton.setFocusable(false);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onNewProjectOk(owner);
			}
		});
		panel.add(okButton);

		JButton cancelButton = new JButton(UserInterface.cancelLabel);
		cancelButton.setFocusable(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				owner.setVisible(false);
				result = 0;
				confirmNewProject();
			}
		});
		panel.add(cancelButton);
	}

	// Last check to make sure we add a project.
	private void confirmNewProject() {
		ArrayList projectNames = Application.GetApplicationStorage().getAvailableProjectNames();
		if (result == 1) {
			if (!projectNames.contains(projectName)) {
				onNewProjectOk(dialog);
			}
		}
	}

	private JDialog showDialogForTab(Frame parent, int tabIndex) {
		result = 0;
		dialog = new JDialog(parent, LocalizedStrings.getString(bundle, "prjset.button"), true);

		registerEnterKey();
		registerEscapeKey();

		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				cancelPendingWork();
				result = 0;
			}
		});

		mainPanel = new JPanel(new BorderLayout());
		tabsPanel = new JPanel(new GridBagLayout());
		mainPanel.add(tabsPanel, BorderLayout.CENTER);

		Insets insets = UserInterface.getPaddingInsets();
		tabsPanel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));

		dialog.setContentPane(mainPanel);

		GridBagConstraints gbc = new GridBagConstraints();

		tabbedPane = createProjectTabs(this.project, dialog);
		// An out-of-range index, such as a stale saved value, falls back to the first tab.
		if (tabIndex < tabbedPane.getTabCount()) {
			tabbedPane.setSelectedIndex(tabIndex);
		} else {
			tabbedPane.setSelectedIndex(TAB_SEARCH_ENGINES);
		}

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.BOTH;

		tabsPanel.add(tabbedPane, gbc);

		tabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent arg0) {

				int index = tabbedPane.getSelectedIndex();

				// Do here anything that must follow context change.
				if (index == TAB_QUERIES) {
					queriesPanel.focusKeywordInput();
				}
				if (index == TAB_URLS) {
					urlsPanel.focusUrlField();
				}

				try {
					helpDialog.showTopic(getTabKey(index));
					helpDialog.enableButtonHelp(getTabKey(index), helpButton);
				} catch (Exception e) {
					AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
				}

				// Show the context help of the selected tab.
				if (index != -1) {
					ContextHelpProvider panel = getPanelForTab(index);
					if (contextHelpPanel != null && panel != null) {
						contextHelpPanel.SetReportContextHelp(panel.GetContextHelp());
					}
				}
			}
		});

		helpButton = new JButton(UserInterface.helpLabel);
		helpButton.setFocusable(false);

		try {
			helpDialog.enableButtonHelp(getTabKey(tabIndex), helpButton);

		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
		}

		JPanel p = new JPanel(new GridLayout(1, 2, 8, 8));
		addOkCancelButtons(dialog, p);

		JPanel bpanel = new JPanel(new BorderLayout());

		JPanel helpButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		helpButtonPanel.add(helpButton);
		helpButtonPanel.add(Box.createHorizontalStrut(3));

		Insets currentInsets = contextHelpButton.getMargin();
		contextHelpButton.setMargin(new Insets(currentInsets.top - 1, 2, currentInsets.bottom - 1, 2));

		contextHelpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		});
		helpButtonPanel.add(contextHelpButton);

		bpanel.add(helpButtonPanel, BorderLayout.WEST);

		bpanel.add(p, BorderLayout.EAST);

		bpanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

		mainPanel.add(bpanel, BorderLayout.SOUTH);
		dialog.pack();
		sizeDialog(dialog);
		int dWidth = dialog.getWidth(), dHeight = dialog.getHeight();
		if (contextHelpVisible) {
			dWidth += 200;
			mainPanel.add(contextHelpPanel, BorderLayout.EAST);
			ContextHelpProvider panel = getPanelForTab(tabbedPane.getSelectedIndex());
			if (panel != null) {
				contextHelpPanel.SetReportContextHelp(panel.GetContextHelp());
			}
		}

		dialog.setSize(dWidth, dHeight);
		dialog.setLocationRelativeTo(parent);

		// Start the pending import action on the queries tab.
		if (tabIndex == TAB_QUERIES && this.pendingAction != ACTION_NONE) {
			switch (pendingAction) {
				case ACTION_IMPORT_FILE:
					this.queriesPanel.importFromFile();
					break;
				case ACTION_IMPORT_URL:
					this.queriesPanel.importFromUrl();
					break;
				case ACTION_IMPORT_GOOGLE:
					this.queriesPanel.importFromGoogle();
					break;
				default:
					break;
			}
		}

		// Without a parent frame the dialog is built but not shown, and the caller gets it back.
		if (parent != null) {
			dialog.setVisible(true);
		}

		return dialog;
	}

	/**
	 * Starts as ACTION_NONE; once set, it stays set for every later showing of this instance.
	 */
	private int pendingAction = -1;
	public static final int ACTION_NONE = -1;
	public static final int ACTION_IMPORT_FILE = 0;
	public static final int ACTION_IMPORT_URL = 1;
	public static final int ACTION_IMPORT_GOOGLE = 2;

	public void setPendingAction(int action) {
		this.pendingAction = action;
	}

	private void addOkCancelButtons(final JDialog owner, JPanel panel) {
		JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
		okButton.setEnabled(!readOnly);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onOkClicked(dialog);
			}
		});
		panel.add(okButton);

		JButton cancelButton = new JButton(UserInterface.cancelLabel);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				owner.setVisible(false);
				// Cancel query update progress, if any.
				cancelPendingWork();
				result = 0;
			}
		});
		panel.add(cancelButton);
	}

	/**
	 * Interrupts any asynchronous processes that may perform data updates
	 * while the dialog is canceled. This method is called once user presses
	 * Cancel button, or when dialogs window is closed.
	 */
	private void cancelPendingWork() {
		if (queriesPanel != null) {
			queriesPanel.cancelPriorityProgress();
		}
	}

	/**
	 * Creates the project settings tabs.
	 * @return The tabbed pane, initialised.
	 */
	private JTabbedPane createProjectTabs(Project forProject, JDialog owner) {
		JTabbedPane tb = new JTabbedPane();
		tb.setFocusable(false);

		searchEnginesPanel = new SelectProjectSearchEngines(forProject, dialog, enabledEngineIds, disabledEngineIds, readOnly,
				pendingEngines);

		tb.addTab(LocalizedStrings.getString(bundle, "se.title"), IconSet.SEARCH_ENGINE_ICON, searchEnginesPanel.getPanel());
		// The second tab: associated keywords (queries).
		queriesPanel = new EditQueries(project, activeQueries, inactiveQueries, owner);
		tb.addTab(LocalizedStrings.getString(bundle, "query.title"), IconSet.KEYWORD_ICON, queriesPanel.createMainPanel());
		// The third tab: associated URLs.
		if (urlsPanel == null) {
			urlsPanel = new EditURLs(project, workingDomains, dialog);
		}
		tb.addTab(LocalizedStrings.getString(bundle, "url.title"), IconSet.URL_ICON, urlsPanel.createMainPanel());
		if (smtpPanel == null) {
			smtpPanel = new ManageSmtpSettings(project, dialog);
		}
		tb.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "smtp.settings.tab"), new ImageIcon(
				ClassLoader.getSystemResource("com/evdevel/ui/images/email2.png")), smtpPanel);

		if (emailsPanel == null) {
			emailsPanel = new ManageClientEmails(project, dialog);
		}
		tb.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.tab"), new ImageIcon(
				ClassLoader.getSystemResource("com/evdevel/ui/images/emailenv.png")), emailsPanel);

		if (ftpPanel == null) {
			ftpPanel = new ManageClientFTPs(project, dialog, helpDialog);
		}
		tb.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.ftp.tab"), new ImageIcon(
				ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png")), ftpPanel);

		settingsPanel = new ProjectSettingsPanel(dialog, forProject);
		tb.addTab(LocalizedStrings.getString(bundle, "pref.menu"), IconSet.PREFS_ICON, settingsPanel.buildMainPanel());
		if (LicenseManager.isEnterpriseOrServer()) {
			proxyPanel = new ProjectProxyPanel(forProject, dialog) {

				@Override
				public LinkList GetContextHelp() {
					// Built on first request and reused after that.
					if (proxyContextHelp == null) {
						proxyContextHelp = new LinkList();
						proxyContextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-proxy", null));
					}
					return proxyContextHelp;
				}

			};
		}
		tb.addTab(LocalizedStrings.getString(bundle, "pref.tab.proxy"), IconSet.iconProxy16,
				(proxyPanel == null ? FeatureNotAvailable.DialogPanel(LocalizedStrings.getString(Application.getResourceBundle(),
						"feature.notavail.title"), LocalizedStrings.format(bundle, "feature.notavail.text1", LicenseManager
						.getEditionName()), "http://www.vendor.example/upgrade.html", "http://www.vendor.example/feats-list.html",
						"http://www.vendor.example/licenses.html", "http://www.vendor.example/faqs.html",
						LicenseManager.isFreeEdition()) : proxyPanel.getPanel()));
		return tb;
	}

	/**
	 * Same tab initialization function, for New Project dialog.
	 */
	private JTabbedPane createNewProjectTabs(JDialog owner) {
		JTabbedPane tb = new JTabbedPane();
		tb.setFocusable(false);
		// Search engines is first.
		searchEnginesPanel = new SelectProjectSearchEngines(null, dialog, enabledEngineIds, disabledEngineIds, readOnly,
				pendingEngines);

		tb.addTab(LocalizedStrings.getString(bundle, "se.title"), searchEnginesPanel.getPanel());
		// The second tab: associated keywords (queries).
		queriesPanel = new EditQueries(project, activeQueries, inactiveQueries, owner);
		tb.addTab(LocalizedStrings.getString(bundle, "query.title"), queriesPanel.createMainPanel());
		// The third tab: associated URLs.
		if (urlsPanel == null) {
			urlsPanel = new EditURLs(project, workingDomains, dialog);
		}
		tb.addTab(LocalizedStrings.getString(bundle, "url.title"), urlsPanel.createMainPanel());
		if (smtpPanel == null) {
			smtpPanel = new ManageSmtpSettings(project, dialog);
		}
		tb.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "smtp.settings.tab"), smtpPanel);

		if (emailsPanel == null) {
			emailsPanel = new ManageClientEmails(project, dialog);
		}
		tb.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.tab"), emailsPanel);

		if (ftpPanel == null) {
			ftpPanel = new ManageClientFTPs(project, dialog, helpDialog);
		}
		tb.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.ftp.tab"), ftpPanel);

		newProjectPanel = new NewProjectDialog(owner);
		return tb;
	}

	private JButton contextHelpButton = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));

	private ContextHelpPanel contextHelpPanel = new ContextHelpPanel(this, false);
	private static final String SHOW_CONTEXT_HELP_KEY = "ProjectDialog.ShowContextHelp";

	private boolean contextHelpVisible;

	/**
	 * Hides the panel and remembers the choice in application storage for later dialogs.
	 */
	public void HideContextHelp() {
		mainPanel.remove(contextHelpPanel);
		dialog.setSize(dialog.getWidth() - 200, dialog.getHeight());
		contextHelpVisible = false;
		if (SHOW_CONTEXT_HELP_KEY != null) {
			AbstractApplication.GetApplicationStorage().setBoolean(SHOW_CONTEXT_HELP_KEY, contextHelpVisible);
		}
		refreshDialog();
	}

	public void showContextHelp() {

		// Does nothing when the panel is already attached, so the 200-pixel widening is never
		// applied twice.
		if (contextHelpPanel != null && contextHelpPanel.getParent() != null && mainPanel.equals(contextHelpPanel.getParent())) {
			return;
		}
		// The panel may not exist yet.
		if (contextHelpPanel == null) {
			contextHelpPanel = new ContextHelpPanel(this, false);
		}
		mainPanel.add(contextHelpPanel, BorderLayout.EAST);
		dialog.setSize(dialog.getWidth() + 200, dialog.getHeight());

		int index = tabbedPane.getSelectedIndex();

		if (index != -1) {
			ContextHelpProvider panel = getPanelForTab(index);
			// The proxy tab has no panel when the feature is not available.
			if (panel != null) {
				contextHelpPanel.SetReportContextHelp(panel.GetContextHelp());
			}
		}

		contextHelpVisible = true;
		if (SHOW_CONTEXT_HELP_KEY != null) {
			AbstractApplication.GetApplicationStorage().setBoolean(SHOW_CONTEXT_HELP_KEY, contextHelpVisible);
		}

		refreshDialog();

	}

	private void refreshDialog() {
		// Before Java 6 the dialog is hidden and shown again so the layout updates; later versions
		// only revalidate.
		if (!OsDetector.isJava16OrLater()) {
			if (dialog != null) {
				dialog.setVisible(false);
				dialog.setVisible(true);
			}
		} else {
			mainPanel.revalidate();
		}
	}

	/**
	 * Despite the name, this binds F1, not Enter, to showing the context help.
	 */
	private void registerEnterKey() {
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showContextHelp();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private void registerEscapeKey() {
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Escape is bound only in the edit dialog, where confirmNewProject finds result
				// already 0 and does nothing.
				dialog.setVisible(false);
				result = 0;
				confirmNewProject();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public ArrayList getUnsavedFtpProfiles() {
		return ftpPanel.GetUnsavedClientFTPs();
	}

	/**
	 * Returns null for unknown indexes and for tabs whose panel was never built, such as the proxy
	 * tab without the feature.
	 */
	private ContextHelpProvider getPanelForTab(int i) {
		ContextHelpProvider panel = null;
		switch (i) {
			case TAB_SEARCH_ENGINES:
				panel = searchEnginesPanel;
				break;
			case TAB_QUERIES:
				panel = queriesPanel;
				break;
			case TAB_URLS:
				panel = urlsPanel;
				break;
			case TAB_SMTP:
				panel = smtpPanel;
				break;
			case TAB_ADDRESS_BOOK:
				panel = emailsPanel;
				break;
			case TAB_FTP:
				panel = ftpPanel;
				break;
			case TAB_PREFERENCES:
				panel = settingsPanel;
				break;
			case TAB_PROXY:
				panel = proxyPanel;
				break;
		}
		return panel;
	}

	public Vector getClientEmails() {
		if (emailsPanel == null) {
			return new Vector();
		}
		return emailsPanel.GetClientEmails();
	}

	public Hashtable getEngineStates() {
		return searchEnginesPanel.getRootStates();
	}

	public ArrayList getPendingEngines() {
		return pendingEngines;
	}

	public ServerEmailAccount getProjectEmailSettings() {
		return smtpPanel.GetProjectEmailSettings();
	}
}
