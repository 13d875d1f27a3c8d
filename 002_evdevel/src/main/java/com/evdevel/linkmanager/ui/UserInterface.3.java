package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.contacts.ContactDetailsDialog;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.ui.SystemPropertiesDialog;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.resources.CommonIcons;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class UserInterface extends WindowUtils implements IMacOSXHandlersImpl, IContextHelpListener
{
	public static final ResourceBundle resourceBundle = Application.GetResourceBundle();
	private static ApplicationOption applicationOption = null;
	private static com.evdevel.settings.ConnectionSettingsPage dialogOwner;
	private PreferencesDialog preferencesDialog;
	private Action editAction;
	private Action checkAction;
	private Action checkLinksAction;
	private Action closeAction;
	private Action downstartAction;
	private Action checkUpdatesAction;
	private Action checkLinksForcedAction;
	private JMenuItem menuItem;
	private com.evdevel.ui.ContentPanel primaryPanel;
	private com.evdevel.ui.ContentPanel secondaryPanel;
	private JMenu updateMenu;

	class LinkPagesAction extends AbstractAction
	{
		public LinkPagesAction()
		{
			putValue(Action.NAME, Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			ShowLinkPage();
		}
	}

	class ReportWizardAction extends AbstractAction
	{
		private Report reportTemplate;

		public ReportWizardAction(Report reportTemplate)
		{
			putValue(Action.NAME, "Show wizard");
			// Only the generic wizard action, with no template, gets the new-report icon.
			if(reportTemplate == null)
				putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newreport.png")));
			this.reportTemplate = reportTemplate;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The license check comes before the busy check, so an unlicensed user always sees the
			// message even while the document is busy.
			if(!LicenseManager.isFeatureEnabled())
			{
				UserInterface.DisplayFeatureNotAvailableMessage();
				return;
			}
			if(document.isBusy())
				return;
			ShowReportTemplateDialog(reportTemplate);
		}
	}

	class SecondUpdateAction extends AbstractAction
	{
		public SecondUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links"));
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.Log(Level.FINE, "Second update action");
			// The five flags are positional; this action and FirstUpdateAction set opposite
			// combinations, and changing one flag changes which parts of the update run.
			UpdateOptions options = new UpdateOptions(false, true, false, true, false);
			TaskMonitor tm = new TaskMonitor();
			// This update cannot be cancelled from its task monitor.
			tm.setCancelable(false);
			getProject().startUpdate(options, tm);
		}
	}

	class FirstUpdateAction extends AbstractAction
	{
		public FirstUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "first.update.secount"));
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.Log(Level.FINE, "First update action");
			UpdateOptions uo = new UpdateOptions(true, false, true, false, false);
			// Uses the three-argument startUpdate overload with false as the extra argument,
			// unlike SecondUpdateAction.
			getProject().startUpdate(uo, new TaskMonitor(), false);
		}
	}

	private static final String DIVIDER_VALUE = "Y";
	private static final String CONTEXT_HELP_DIVIDER_KEY = "ContextHelpDivider";

	private void openPreferences()
	{
		// Page -1 is passed straight to selectPage; what it selects is decided by the options
		// dialog.
		DisplayPreferences(-1);
	}

	public void DisplayPreferences(int page)
	{
		// The dialog and its pages are built once and reused; later calls only reset the
		// location-changed flag so a stale flag from an earlier visit does not trigger a
		// relocation.
		if(preferencesDialog == null)
		{
			preferencesDialog = new PreferencesDialog(document,
					GetFrame(), resourceBundle, getControlSet());

			// applicationOption and dialogOwner are static, so they hold the pages of the most
			// recently built dialog; both are read after every showDialog call.
			applicationOption = new ApplicationOption(getProject(), this, preferencesDialog);
			preferencesDialog.addPage(applicationOption);
			preferencesDialog.addPage(new com.evdevel.linkmanager.prefs.UserInterfaceOptions(this));
			preferencesDialog.addPage(new com.evdevel.ui.AppearanceOptions());
			preferencesDialog.addPage(new com.evdevel.linkmanager.prefs.ProjectOptions(getProject()));
			preferencesDialog.addPage(new com.evdevel.linkmanager.prefs.LinkOptions(getProject()));
			preferencesDialog.addPage(new com.evdevel.linkmanager.prefs.ReportOptions(getProject()));
			dialogOwner = new com.evdevel.settings.ConnectionSettingsPage(getProject());
			preferencesDialog.addPage(dialogOwner);
		}
		else
			applicationOption.ResetProjectLocationChanged();

		preferencesDialog.selectPage(page);
		preferencesDialog.showDialog();
		// Cancelling the dialog leaves the project untouched; nothing below runs unless OK was
		// pressed on the application options page.
		if(!applicationOption.IsOkPressed())
			return;

		if(applicationOption.IsProjectLocationChanged())
			Application.SetNewProjectLocation();

		// Only applied when the project location is unchanged; a changed location goes through
		// SetNewProjectLocation instead, so the per-setting flags are not pushed to the old
		// project.
		if(!applicationOption.IsProjectLocationChanged())
		{
			getProject().applyPreferences(
					applicationOption.GetSearchEnginesOptionsChanged(),
					applicationOption.IsQualityRationMethodChanged(),
					dialogOwner.isTimeoutChanged(), dialogOwner.isRetriesChanged(), dialogOwner.isThreadsChanged(),
					dialogOwner.isUserAgentChanged(), dialogOwner.isRobotsChanged());
			rebuildLayoutMenu();
		}
	}

	private JMenu createUpdateMenu()
	{
		JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "update.menu"));
		JMenuItem downstart = new JMenuItem(downstartAction);
		downstart.setIcon((ImageIcon)downstartAction.getValue("TINY_ICON"));
		menu.add(downstart);

		menuItem = new JMenuItem(checkLinksForcedAction);
		menuItem.setIcon((ImageIcon)checkLinksForcedAction.getValue("TINY_ICON"));
		menu.add(menuItem);

		JMenuItem cu = new JMenuItem(checkUpdatesAction);
		cu.setIcon((ImageIcon)checkUpdatesAction.getValue("TINY_ICON"));
		menu.add(cu);

		menu.addSeparator();
		AddReferrersAction addReferrers = new AddReferrersAction();
		JMenuItem mi = new JMenuItem(addReferrers);
		mi.setIcon((ImageIcon)addReferrers.getValue("TINY_ICON"));
		menu.add(mi);

		ImportKeywordsFromFile ikff = new ImportKeywordsFromFile();
		mi = new JMenuItem(ikff);
		mi.setIcon((ImageIcon)ikff.getValue("TINY_ICON"));
		menu.add(mi);

		menu.addSeparator();
		mi = new JMenuItem(editAction);
		mi.setIcon(blankIcon);
		menu.add(mi);

		mi = new JMenuItem(checkLinksAction);
		mi.setIcon(blankIcon);
		menu.add(mi);

		menu.addSeparator();
		mi = new JMenuItem(checkAction);
		mi.setIcon(blankIcon);
		menu.add(mi);

		mi = new JMenuItem(closeAction);
		mi.setIcon(blankIcon);
		menu.add(mi);

		menu.addSeparator();
		// Project-defined update actions are added in the order the project returns them; an empty
		// array adds nothing but the separator after it.
		AbstractAction[] defActions = getProject().getUpdateActions();
		for(int i = 0; i < defActions.length; i++)
		{
			mi = new JMenuItem(defActions[i]);
			mi.setIcon(blankIcon);
			menu.add(mi);
		}
		final JSeparator separator = new JSeparator();
		menu.add(separator);

		// View 1 is cast to ReferrersView and view 0 to LinksView; the project must expose its
		// views in that order or this cast fails when the menu is built.
		final AbstractAction[] referrerActions = ((ReferrersView) getProject().getView(1)).getMenuActions();
		final JMenuItem[] refererItems = new JMenuItem[referrerActions.length];
		for(int i = 0; i < referrerActions.length; i++)
		{
			refererItems[i] = new JMenuItem(referrerActions[i]);
			refererItems[i].setIcon(blankIcon);
			menu.add(refererItems[i]);
		}
		final JSeparator separator2 = new JSeparator();
		menu.add(separator2);

		final AbstractAction[] lcActions = ((LinksView) getProject().getView(0)).getMenuActions();
		final JMenuItem[] lcItems = new JMenuItem[lcActions.length];
		for(int i = 0; i < lcActions.length; i++)
		{
			lcItems[i] = new JMenuItem(lcActions[i]);
			lcItems[i].setIcon(blankIcon);
			menu.add(lcItems[i]);
		}
		menu.addSeparator();

		// The view-specific items are shown only when their view applies
		menu.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// The separator visibility is set inside the loop, so with no referrer actions the
				// separator keeps its initial visibility.
				for(int i = 0; i < refererItems.length; i++)
				{
					if(!com.evdevel.util.SystemInfo.isMacOS())
						separator.setVisible(isModeOne());
					refererItems[i].setEnabled(referrerActions[i].isEnabled());
					if(!com.evdevel.util.SystemInfo.isMacOS())
						refererItems[i].setVisible(isModeOne());
				}
				for(int i = 0; i < lcItems.length; i++)
				{
					if(!com.evdevel.util.SystemInfo.isMacOS())
						separator2.setVisible(isModeZero());
					lcItems[i].setEnabled(lcItems[i].isEnabled());
					if(!com.evdevel.util.SystemInfo.isMacOS())
						lcItems[i].setVisible(isModeZero());
				}
			}
		});

		// The ellipsis marks an item that opens a further dialog.
		JMenuItem multiple = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "update.multi") + "...");
		multiple.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/multiple-updates.png")));
		multiple.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				UpdateMultipleProjects();
			}
		});
		menu.add(multiple);

		return menu;
	}

	private JMenu createToolsMenu()
	{
		JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "tools.menu"));
		menu.add(new ApplyUpdateAction());
		LogEventAction logEventAction = new LogEventAction();
		JMenuItem logMenu = new JMenuItem(logEventAction);
		logMenu.setIcon((ImageIcon)logEventAction.getValue("TINY_ICON"));
		menu.add(logMenu);
		menu.add(new LinkPagesAction());
		return menu;
	}

	private JMenu createOptionsMenu()
	{
		JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "options.menu"));
		PreferencesAction preferencesAction = new PreferencesAction();
		JMenuItem preferencesMenu = new JMenuItem(preferencesAction);
		preferencesMenu.setIcon((ImageIcon)preferencesAction.getValue("TINY_ICON"));
		menu.add(preferencesMenu);
		AddressBookAction addressBookAction = new AddressBookAction();
		JMenuItem addressBookMenu = new JMenuItem(addressBookAction);
		addressBookMenu.setIcon((ImageIcon)addressBookAction.getValue("TINY_ICON"));
		menu.add(addressBookMenu);
		FtpBookAction ftpBookAction = new FtpBookAction();
		JMenuItem ftpBookMenu = new JMenuItem(ftpBookAction);
		ftpBookMenu.setIcon((ImageIcon)ftpBookAction.getValue("TINY_ICON"));
		menu.add(ftpBookMenu);

		final JMenu headersMenu = new JMenu(Message.Arg(resourceBundle, "headers.footers"));
		initSubmenu(headersMenu);
		URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/headerfooter.png");
		ImageIcon imageIcon = new ImageIcon(imageURL);
		headersMenu.setIcon(imageIcon);
		menu.add(headersMenu);
		headersMenu.addMenuListener(new MenuListener()
		{
			public void menuCanceled(MenuEvent e)
			{
			}

			public void menuSelected(MenuEvent e)
			{
				// The submenu is rebuilt each time it opens, so its entries follow the current
				// document.
				fillHeadersFootersMenu(headersMenu, document);
			}

			public void menuDeselected(MenuEvent e)
			{
			}
		});

		menu.addSeparator();
		JMenuItem lpMenu = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.linkpage.htm") + "...");
		lpMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(!LicenseManager.isFeatureEnabled())
				{
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new LinkPageTemplateManager();
			}
		});
		lpMenu.setIcon(blankIcon);
		menu.add(lpMenu);

		JMenuItem lcMenu = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "manage.linkcat") + "...");
		lcMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new LinkCategoryManager(getProject(), null).showDialog();
			}
		});
		lcMenu.setIcon(blankIcon);
		menu.add(lcMenu);

		final JMenuItem agMenu = new JMenuItem(Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.manager") + "...");
		agMenu.setIcon(blankIcon);
		agMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A managed license blocks the access group manager before the group check is
				// made.
				if(isLicenseManaged())
				{
					WindowUtils.showManagedLicenseMessage();
					return;
				}
				// Only the user whose access group id is 0 may open the manager; any other group
				// gets a warning instead.
				if(AbstractApplication.GetUserAccessGroup().GetId() != 0)
				{
					JOptionPane.showMessageDialog(GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "accessgroup.cannot.edit"),
							Message.Arg(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				new com.evdevel.ui.access.AccessGroupManagerDialog();
			}
		});
		menu.add(agMenu);

		JMenuItem prMenu = new JMenuItem(Message.Arg(AbstractApplication.GetResourceBundle(), "manage.proxies") + "...");
		prMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ShowProxyManager();
			}
		});
		prMenu.setIcon(blankIcon);
		menu.add(prMenu);
		addLayoutMenu(menu);
		menu.addSeparator();
		addExtraOptionItems(menu);

		final JMenu profilesMenu = new JMenu(Message.Arg(resourceBundle, "user.profiles"));
		initSubmenu(profilesMenu);
		profilesMenu.setIcon(blankIcon);
		menu.add(profilesMenu);
		profilesMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				// Profiles are listed fresh each time the submenu opens.
				fillUserProfilesMenu(profilesMenu);
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		});

		menu.addSeparator();
		JMenuItem contactDetailsItem = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "contact.details.title") + "...");
		contactDetailsItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Creating the dialog is enough to show it; 0 selects the same dialog as
				// DisplayContactEmailPrefs opens with 1.
				ContactDetailsDialog contDetailsDialog = new ContactDetailsDialog(GetFrame(), 0);
			}
		});
		contactDetailsItem.setIcon(blankIcon);
		menu.add(contactDetailsItem);
		return menu;
	}

	public void DisplayContactEmailPrefs()
	{
		ContactDetailsDialog contDetailsDialog = new ContactDetailsDialog(GetFrame(), 1);
	}

	private JMenu createHelpMenu()
	{
		JMenu menu = new JMenu(helpMenuTitle);
		AssistantAction assistantAction = new AssistantAction();
		menu.add(assistantAction);

		HelpAction helpAction = new HelpAction();
		JMenuItem helpMenu = new JMenuItem(helpAction);
		helpMenu.setIcon((ImageIcon)helpAction.getValue("TINY_ICON"));
		menu.add(helpMenu);

		JMenuItem ctxMenu = new JMenuItem(Message.Arg(Application.GetResourceBundle(), "dynamic.help"));
		ctxMenu.setIcon(blankIcon);
		ctxMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showContextHelp();
			}
		});
		menu.add(ctxMenu);

		LinkPageAction pageAction = new LinkPageAction(getProject(), this);
		JMenuItem pageMenu = new JMenuItem(pageAction.getAction());
		pageMenu.setIcon(blankIcon);
		menu.add(pageMenu);
		JMenuItem systemPropItem = new JMenuItem(GetSimpleResource("system.props.title") + "...", blankIcon);
		systemPropItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SystemPropertiesDialog systemPropDialog = new SystemPropertiesDialog();
			}
		});
		menu.add(systemPropItem);

		menu.addSeparator();
		JMenuItem purchaseItem = new JMenuItem(Message.Arg("trial.purchase"));
		purchaseItem.setIcon(CommonIcons.purchaseIcon);
		purchaseItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OpenPurchaseURL();
			}
		});
		menu.add(purchaseItem);

		UserAgreementDialog uad = new UserAgreementDialog(GetFrame());
		JMenuItem readLicence = new JMenuItem(uad.getAction());
		readLicence.setIcon(CommonIcons.licenseIcon);
		menu.add(readLicence);
		// The trial item is added only when the menu is built, so a later license change does not
		// add or remove it until the menu is recreated.
		if (LicenseManager.isTrial())
		{
			JMenuItem trialVersion = new JMenuItem(new TrialAction(false));
			trialVersion.setIcon(blankIcon);
			menu.add(trialVersion);
		}

		UpdateChecker auh = new UpdateChecker();
		JMenuItem checkUpdateItem = new JMenuItem(auh.getAction());
		checkUpdateItem.setIcon(blankIcon);
		menu.add(checkUpdateItem);

		return menu;
	}

	private JToolBar createToolBar()
	{
		toolBar = new WindowUtils.FlatToolBar();
		toolBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
		toolBar.setFloatable(false);
		Dimension dim = new Dimension(6, 28);
		JButton guideButton = createToolButton(new AssistantAction());
		toolBar.add(guideButton);
		toolBar.addSeparator();
		buildToolBar(toolBar);
		toolBar.addSeparator(dim);
		// The shared actions are created lazily and reused, so toolbar buttons share state with
		// any other component holding the same action.
		if(dialogAction == null)
			dialogAction = new PasswordAction();
		JButton pwdButton = createToolButton(dialogAction);
		toolBar.add(pwdButton);
		if(importAction == null)
			importAction = new ImportAction();
		JButton importButton = createToolButton(importAction);
		toolBar.add(importButton);
		if(printAction == null)
			printAction = new PrintAction();
		JButton printButton = createToolButton(printAction);
		toolBar.add(printButton);
		if(copyAction == null)
			copyAction = new com.evdevel.linkmanager.ui.view.edit.CopyAction(getProject());
		JButton copyButton = createToolButton(copyAction);
		toolBar.add(copyButton);
		toolBar.addSeparator(dim);
		buildReportsToolBar(toolBar);
		toolBar.addSeparator(dim);
		JButton scheduleButton = createToolButton(new ScheduleAction());
		toolBar.add(scheduleButton);
		JButton preferencesButton = createToolButton(new PreferencesAction());
		toolBar.add(preferencesButton);
		JButton logButton = createToolButton(new LogEventAction());
		toolBar.add(logButton);
		JButton addressBookButton = createToolButton(new AddressBookAction());
		toolBar.add(addressBookButton);
		JButton ftpBookButton = createToolButton(new FtpBookAction());
		toolBar.add(ftpBookButton);
		JButton helpButton = createToolButton(new HelpAction());
		toolBar.add(helpButton);

		return toolBar;
	}

	private JButton createToolButton(Action action)
	{
		JButton button = new JButton(action);
		// Text is cleared so toolbar buttons show only the action icon; the action name still
		// serves as its label elsewhere.
		button.setText(null);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.addMouseListener(new ButtonHighlightAdapter());
		// Buttons start in the highlighted style, which uses an empty outer border; the
		// unhighlighted style draws a highlight border with one pixel less padding on each side.
		applyButtonStyle(button, true);
		button.setMargin(getButtonMargin());
		button.revalidate();

		return button;
	}

	private void applyButtonStyle(JButton button, boolean highlighted)
	{
		// Both paddings add up to the same total size: 5+3 and 4+4 versus 4+2 plus a border, 3+3
		// plus a border, so switching styles keeps the button from jumping if the highlight border
		// is one pixel wide.
		if(highlighted)
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(com.evdevel.util.BorderUtils.createHighlightBorder(),
					BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		button.setMargin(getButtonMargin());
	}

	private void openHelpTab()
	{
		ShowHelpTab(null);
	}

	public void ShowHelpTab(String id)
	{
		// The help panel is created once and reused; it is added to the UI even when no topic id
		// is given.
		if(helpPanel == null)
			helpPanel = new HelpPanel(getProject());
		AddReportToUI(helpPanel);
		if(id == null)
			return;
		try
		{
			helpPanel.getHelpViewer().setCurrentID(id);
		} catch (BadIDException e)
		{
			AbstractApplication.Log(Level.SEVERE, Message.Arg(resourceBundle, "help.itemnotfound"), e);
		}
	}

	private int findTabIndex(String title)
	{
		return GetIndexForTitle(title, false);
	}

	/**
	 * Returns the first matching tab index, or -1 when none matches; with prefix set, an empty
	 * title matches the first tab.
	 */
	public int GetIndexForTitle(String title, boolean prefix)
	{
		for(int i = 0; i < tabbedPane.getTabCount(); i++)
		{
			String titleAt = tabbedPane.getTitleAt(i);
			if(prefix)
			{
				if(titleAt.startsWith(title))
					return i;
			}
			else if(titleAt.equals(title))
				return i;
		}
		return -1;
	}

	class PreferencesDialog extends com.evdevel.util.options.OptionsDialog
	{
		public PreferencesDialog(com.evdevel.model.Document document,
		                         Frame owner, ResourceBundle bundle, com.evdevel.util.ControlSet controls)
		{
			super(document, owner, bundle, controls);
		}

		// Fixed dialog size, smaller on small screens
		@Override
		protected void layoutDialog()
		{
			// pack lays out the components first; the packed size is then replaced by a fixed
			// size, 660x680 on small screens and 710x740 otherwise.
			this.pack();
			Dimension windowSize = null;
			windowSize = getSize();
			if(com.evdevel.util.SystemInfo.isSmallScreen())
				windowSize = new Dimension(660, 680);
			else
				windowSize = new Dimension(710, 740);
			setSize(windowSize);
			applyLayout();
			// Centred on the parent frame only after the final size is set, so centring uses the
			// fixed size.
			setLocationRelativeTo(parentFrame);
		}
	}

	private class ContactDetailsAction extends AbstractAction
	{
		ContactDetailsAction()
		{
			putValue(NAME, Message.Arg(resourceBundle, "contact.details.button"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle,
					"contact.details.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
					"com/evdevel/linkmanager/ui/show-contact.png")));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent ae)
		{
			Project p = (Project) document;
			com.evdevel.util.ContactEntry[] contacts = p.getSelectedContacts();
			// Nothing happens with no selection; with several contacts selected only the first one
			// is shown.
			if(contacts == null || contacts.length == 0)
				return;
			p.showContactDetails(contacts[0].getKey());
		}
	}

	class AddReferrersAction extends AbstractAction
	{
		AddReferrersAction()
		{
			putValue(NAME, Message.Arg(resourceBundle, "manual.add.referrers"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "manual.add.referrers"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")));
		}


		public void actionPerformed(ActionEvent ae)
		{
			// Adding referrers is refused on a read-only or busy project without any message.
			if(getProject().isReadOnly() || getProject().isBusy())
				return;
			ReferrerWizard refWizard = new ReferrerWizard(getProject(),
					getProject().getWebsite().getBaseUrl());
			if(!refWizard.showWizard())
				return;
		}
	}

	public static final String ONE_MONTH_PROTECTION_KEY = "OneMonthProtection";
}
