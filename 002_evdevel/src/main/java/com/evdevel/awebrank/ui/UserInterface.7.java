/*
 * Builds and drives the application's main window: project-combo focus and hover behaviour, the
 * report, trigger and export template wizards, project list management, user login, the tab
 * context menu, the new-version notice and the context-help pane. Report wizards are chosen by the
 * type and menuType arguments and sized from the current font scale and language. Login closes the
 * old session, reloads every preference group and then notifies the project with a LOGIN and
 * PROFILE change. Context help is shown or hidden by moving the tabbed pane between the main split
 * pane and a nested help split pane, with the help divider cached in a field and persisted in
 * application storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.change.ChangeType;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.awebrank.ui.reportmanager.ReportEditor;
import com.evdevel.awebrank.ui.reportmanager.ReportWizard;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportRankWizard;
import com.evdevel.awebrank.ui.triggermanager.TriggerManagerWizard;
import com.evdevel.db.ProgressFilter;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.wizard.WizardPath;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	
	/**
	 * Focus listener for the editable project combo: selects the editor text when focus arrives
	 * from another component and, on focus loss, restores the combo's text and any enlarged size
	 * saved while it had focus.
	 */
	private class ComboFocusHandler implements FocusListener {

		public void focusGained(FocusEvent e) {
		
			// getOppositeComponent is null when focus comes from outside this application's
			// windows, so text is selected only for focus moves within the application.
			if ((e.getComponent() == null) || (e.getOppositeComponent() == null))			
				return;

			ProjectComboEdit editor = (ProjectComboEdit) projectCombo.getEditor();
			editor.SelectText();
		}

		public void focusLost(FocusEvent e) {
			// comboFocusActive is cleared while the text is reset and the size restored, and set
			// again once the handler is done.
			comboFocusActive = false;
			resetComboText();

			//reset size
			comboInactive = true;
			// The saved size exists only while the combo is enlarged; clearing it afterwards makes
			// the restore happen once per focus loss, and the zero minimum size lets the combo
			// shrink back to it.
			if (savedComboSize != null) {				
				projectCombo.setMinimumSize(new Dimension(0, 0));
				projectCombo.setPreferredSize(savedComboSize);
				projectCombo.setSize(savedComboSize);
				savedComboSize = null;
			}		

			ProjectComboEdit editor = (ProjectComboEdit) projectCombo.getEditor();
			editor.DeselectText();			
			comboFocusActive = true; //leaving combo		
		}
	}
	
	/**
	 * Hover listener for toolbar-style buttons: entering calls setButtonHighlight with false, and
	 * leaving calls it with true.
	 */
	class ButtonHoverListener extends MouseAdapter {
		@Override
		public void mouseEntered(MouseEvent e) {
			JButton b = (JButton) e.getComponent();
			// Disabled buttons get no hover change on entry, but the exit call runs for every
			// button so its look is always reset.
			if (b.isEnabled())
				setButtonHighlight(b, false);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			JButton b = (JButton) e.getComponent();
			setButtonHighlight(b, true);
		}
	};	
	
	/**
	 * Loaded once when the class initialises and shared by the static new-version dialog, which
	 * has no instance to work from.
	 */
	private static final ResourceBundle resourceBundle = Application.GetResourceBundle();
	
	//// Context Help ////
	private JSplitPane helpSplitPane;

	/**
	 * Its right component alternates between tabbedPane (help hidden) and helpSplitPane (help
	 * shown); see setContextHelpVisible.
	 */
	private JSplitPane mainSplitPane;

	private JTabbedPane tabbedPane;

	private ContextHelpPanel contextHelpPanel;

	/**
	 * Cached help divider position; -1 means not yet known, so the first showing reads it from
	 * storage or computes a default.
	 */
	private int contextHelpDivider = -1;

	private HelpReport helpReport;

	/**
	 * The panel for Submitters tab.
	 */
	private SubmittersPanel submittersPanel;
	
	/**
	 * Wizard used for export templates, whose Next button behaviour depends on whether a new
	 * template is being created.
	 */
	static class ReportTemplateWizard extends ReportTemplateStepByStepWizard {

		public ReportTemplateWizard(WizardPath[] paths, String groupTitle, int w, int h, JFrame owner, String title, HelpDialog hd, boolean sysProp, boolean status) {
			// The superclass always gets false as its last argument here; the caller's status is
			// kept separately in templateMissing, which drives updateNextButtonText.
			super(paths, groupTitle, w, h, owner, title, hd, sysProp, false);
			templateMissing = status;
		}
				
		@Override
		protected void updateNextButtonText() {
			// For an existing template the Next button keeps its text and is only disabled on the
			// last step; for a new one it stays enabled and its label switches to Finish on the
			// last step and Next otherwise.
			if (!templateMissing) {
				if (currentStep == currentPath.getSteps().length - 1) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}
			} else {
				if (currentStep == currentPath.getSteps().length - 1) {
					nextButton.setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "finish"));
				} else {
					nextButton.setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.next"));
				}
			}
			// Preview is available from the second step onward (currentStep 1 and above), never on
			// the first.
			if (previewButton != null) {
				if (currentStep >= 1) {
					previewButton.setEnabled(true);
				} else {
					previewButton.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Opens the template wizard for a report, trigger or export template; settings null means a
	 * new template, otherwise the given one is edited. Runs a project query first so the chosen
	 * wizard path gets the full project list.
	 */
	public void ShowReportTemplateDialog(ReportSettings settings, int type, int menuType) {
		WizardPath[] paths = new WizardPath[1];
		String title;
		// Tells ReportTemplateWizard whether a new template is being created.
		boolean status = settings == null;
		ReportWizard wzPath = null;
		boolean isExport = false;
		ProjectResultSet prSet = Application.GetApplicationStorage().queryProjects((ProgressFilter)null);
		// Type 8 always selects the export wizard whatever menuType is; for other types menuType 0
		// gives the report editor and any other value the trigger wizard.
		if (type != 8) {
			wzPath = (menuType == 0) ? new ReportEditor(GetProject(), this, settings , prSet) :
										new TriggerManagerWizard(GetProject(), this, settings, prSet);
		} else {
			wzPath = new ExportRankWizard(GetProject(), this, settings , prSet);
			isExport = true;
		}
		
		paths[0] = wzPath;
		
		title = null;
		
		// New templates get a fixed title by menuType (0 report, 2 export, else trigger); existing
		// ones use their name, passed through GetEnterpriseString for any menuType other than 0.
		if (settings == null) {
			if (menuType == 0) {				
				title = Messages.getMessage(Application.GetResourceBundle(), "manager.new.title");
			} else if (menuType == 2) {
				title = GetEnterpriseString(Messages.getMessage(Application.GetResourceBundle(), "new.export.template"));				
			} else {				
				title = GetEnterpriseString(Messages.getMessage(Application.GetResourceBundle(), "trigger.new.title"));
			}
		} else {
			if (menuType == 0) {
				title = settings.getName();
			} else {				
				title = GetEnterpriseString(settings.getName());
			}
		}
		
		// Default 580 by 470; the font-scale branches below override width and sometimes height,
		// e.g. medium fonts in a non-English language give 795 by 460 for a report, or 785 by 460
		// for an export.
		int dlgWidth = 580;
		
		int dlgHeight = 470;		

		// With large fonts and English only the defaults apply; other languages widen the dialog
		// to 680, or 675 for export.
		if (DisplayUtil.isLargeFonts()) {
			if (!Application.GetInstance().GetLanguage().equals("en"))
				dlgWidth = (!isExport) ? 680 : 675;

		} else if (DisplayUtil.isMediumFonts()) {

			if (Application.GetInstance().GetLanguage().equals("en"))
				dlgWidth = (!isExport) ? 791 : 685; 
			else
				dlgWidth = (!isExport) ? 795 : 785;

			dlgHeight = 460;
		} else if (DisplayUtil.isSmallFonts()) {
			if (Application.GetInstance().GetLanguage().equals("en"))
				dlgWidth = (!isExport) ? 670 : 685; 
			else
				dlgWidth = (!isExport) ? 780 : 785;

			dlgHeight = 410;
		}

		ReportTemplateStepByStepWizard wizard;
		
		// The export wizard gets 50 extra pixels of width, so the medium-font non-English export
		// case becomes 835 wide.
		if (type == 8) {
			wizard = new ReportTemplateWizard(paths, "", dlgWidth + 50, dlgHeight, getMainFrame(), title, getHelpDialog(), false, status);
		} else {
			wizard = new ReportTemplateStepByStepWizard(paths, "", dlgWidth, dlgHeight, getMainFrame(), title, getHelpDialog(), false, true);
		}
		
		try {
			
			// A template that cannot be edited opens on its second step instead of the first.
			if (settings != null && !settings.isEditable()) {
				wizard.setInitialStep(1);
			}
			wizard.show2();
			
		} catch (Exception e) {
			// Any failure while showing the wizard is logged at INFO level and not passed to the
			// caller.
			AbstractApplication.log(Level.INFO, "Error occured while running new report wizard", e);
		}
	}

	public void ShowProjectListManager() {
		// Users without right 5 get the access-denied message and no manager opens.
		if (!AbstractApplication.HasRight(5)) {
			showAccessDenied();
			return;
		}
		
		ProjectListManager projectListManager = new ProjectListManager(getMainFrame(), AbstractApplication.GetApplicationStorage().queryProjects((ProgressFilter)null));
		projectListManager.Show();
	}
	
	
	@Override
	public void LoginNewUser(UserProfile profile) {

		// The current session is closed before logging in; if login fails the method returns with
		// that session already closed and no other state updated.
		Application.GetApplicationStorage().closeSession();
		if (!Application.GetApplicationStorage().login(profile))
			return;

		GetProject().NotifyDatabaseChanged();
		SetUIFrameTitle(-1); //update title bar		
		
		// One change event carrying both LOGIN and PROFILE, so listeners get a single
		// notification.
		ChangeType all = new ChangeType(ChangeType.LOGIN);
		all.addChange(ChangeType.PROFILE);
		
		// All preference groups are reloaded before notifyChange so listeners reacting to the
		// event read the new user's settings.
		com.evdevel.awebrank.prefs.ApplicationOption.LoadValues();
		com.evdevel.awebrank.prefs.EmailOption.load();
		com.evdevel.awebrank.prefs.TableOption.load();
		com.evdevel.awebrank.prefs.ViewOption.load();
		com.evdevel.awebrank.prefs.ReportColors.load(); 
		com.evdevel.awebrank.prefs.ProxyOption.load(); 
		 
		project.notifyChange(all);
	}	
	
	/**
	 * Builds the context menu for a right-clicked tab: show items for the Submitters or Help tab
	 * when it is absent, remove items when it is present, and a separator between the two groups.
	 */
	private JPopupMenu createTabPopupMenu(int rclickTabNumber) {
		int submittersTabIndex = findTabIndex(SubmittersPanel.SUBMITTERS_TAB_ID);
		int helpTabIndex = findTabIndex(helpButtonText);

		boolean clickedOnHelp = rclickTabNumber == helpTabIndex;
		boolean clickedOnSubmitters = rclickTabNumber == submittersTabIndex;

		JPopupMenu popup = new JPopupMenu();

		// findTabIndex returns -1 for a missing tab; a show item is added only when the tab is
		// missing and the click index does not equal that -1.
		if (!clickedOnSubmitters && submittersTabIndex == -1) {
			JMenuItem showSubmittersItem = new JMenuItem(Messages.getMessage(Application.GetResourceBundle(), "show.submitter.tab.menu"));
			showSubmittersItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					showSubmittersTab();
				}
			});
			popup.add(showSubmittersItem);
		}
		if (!clickedOnHelp && helpTabIndex == -1) {
			JMenuItem showHelpItem = new JMenuItem(Messages.getMessage(Application.GetResourceBundle(), "show.help.tab.menu"));
			showHelpItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					ShowHelpTab();
				}
			});
			popup.add(showHelpItem);
		}

		// shouldSeparate is true exactly when at least one show item was added, so the separator
		// appears only if a remove item follows, e.g. Help absent and Submitters present.
		boolean shouldSeparate = (!clickedOnHelp && helpTabIndex == -1) || (!clickedOnSubmitters && submittersTabIndex == -1);

		if (shouldSeparate && (submittersTabIndex != -1 || helpTabIndex != -1)) {
			popup.addSeparator();
		}

		if (submittersTabIndex != -1) {
			JMenuItem removeSubmittersItem = new JMenuItem(Messages.getMessage(Application.GetResourceBundle(), "remove.submitter.tab.menu"));
			removeSubmittersItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					RemoveReportFromUI(submittersPanel);
				}
			});
			popup.add(removeSubmittersItem);
		}
		if (helpTabIndex != -1) {
			JMenuItem removeHelpItem = new JMenuItem(Messages.getMessage(Application.GetResourceBundle(), "remove.help.tab.menu"));
			removeHelpItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					RemoveReportFromUI(helpReport);
				}
			});
			popup.add(removeHelpItem);
		}
		return popup;
	}
		
		
	@Override
	protected Action buildDefaultAction() {
		// Default action opens an error-reporting dialog for the current project.
		return new ErrorReportingDialog(GetProject()).getAction();
	}			
	@Override
	protected com.evdevel.userlogger.UserLogger getUserLogger() {
		// Each user logger is created for the current project's path.
		return com.evdevel.userlogger.UserLoggerFactory.createLogger(project.getPath());
	}
	
	/**
	 * Shows the new-version notice with download, release-notes and licensing links unless the
	 * user has suppressed it; static, so it can run without a UserInterface instance.
	 */
	public static void ShowNewVersionDialog(String version) {

		// The version is inserted into an HTML label, so a value containing angle brackets is
		// rejected and nothing is shown.
		if ((version == null) || (version.indexOf("<") != -1) || (version.indexOf(">") != -1))
			return;

		JulianDay today = new JulianDay();
		int todayDay = today.GetJulianDay();

		PreferenceStorage storage = Application.GetStorage();

		int showDay = storage.getInt("ShowNewVersionDate", 0);
		// A stored day of 0 means never suppressed; otherwise the dialog stays hidden while
		// today's Julian day is at or before the stored one.
		if ((showDay != 0) && (showDay >= todayDay))
			return;

		String msg = null;
		boolean renewalDue = false;
		// Licensed users see the release-day message, worded for a due renewal or not; unlicensed
		// users get a message without a date. renewalDue later decides which rows are added.
		if (!FeatureFlags.isUnlicensed()) {
			String date = Application.GetDateFormatter().format(new JulianDay(FeatureFlags.getReleaseDay()).GetGregorianDate());

			if (FeatureFlags.isRenewalDue()) {
				msg = Messages.getMessage(resourceBundle, "newapp.msg2", date);
				renewalDue = true;
			} else
				msg = Messages.getMessage(resourceBundle, "newapp.msg1", date);
		} else
			msg = Messages.getMessage(resourceBundle, "newapp.msg3");
			
		JLabel newVersionLbl = new JLabel("<html><b>" + Messages.getMessage(resourceBundle, "newapp.msg", version) + "</b></html>");
		
		final String downloadUrl = "http://www.product-one.example/download.html";
		
		String title = Messages.getMessage(resourceBundle, "newapp.title");

		JLabel msgLbl = new JLabel("<html>" + msg + "</html>");
		JLabel downloadLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "download.now", version));
		downloadLbl.setForeground(Color.blue.darker());
		downloadLbl.addMouseListener(new LinkMouseListener(downloadLbl, Application.GetBrowserOpener(), downloadUrl));

		final JCheckBox chk = new JCheckBox(Messages.getMessage(resourceBundle, "do.not.show.again"));
		chk.setFocusable(false);

		JLabel reelsLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "maintenance.purchase"));
		reelsLbl.setForeground(Color.blue.darker());
		reelsLbl.addMouseListener(new LinkMouseListener(reelsLbl, Application.GetBrowserOpener(), LicenseEndedDialog.GetMantenanceURL()));

		JLabel recKeywordsLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "whats.new", version));
		recKeywordsLbl.setForeground(Color.blue.darker());
		recKeywordsLbl.addMouseListener(new LinkMouseListener(recKeywordsLbl, Application.GetBrowserOpener(), "http://www.product-one.example/version-history.html"));

		ImageIcon icon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/registration/step4.png"));
		JLabel imageLabel = new JLabel(icon);
		imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));

		// Built with its OK button only hiding the dialog; the checkbox is read after setVisible
		// returns.
		final EscapeDialog dlg = new EscapeDialog(getMainFrame(), title, true);
		JButton okButton = new JButton(AbstractUserInterface.okButtonText);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
			}
		});

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(okButton, BorderLayout.EAST);
		buttonPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, (new JSeparator()).getForeground()), BorderFactory.createEmptyBorder(3, 5, 3, 5)));

		JPanel dlgPanel = (JPanel) dlg.getContentPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(buttonPanel, BorderLayout.SOUTH);

		JPanel panel = new JPanel(new BorderLayout(5, 5));

		JPanel iconPanel = new JPanel(new BorderLayout());
		iconPanel.add(imageLabel, BorderLayout.NORTH);
		panel.add(iconPanel, BorderLayout.WEST);

		JPanel msgPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gCon = new GridBagConstraints();
		gCon.anchor = GridBagConstraints.WEST;
		gCon.fill = GridBagConstraints.HORIZONTAL;
		gCon.weightx = 1;
		gCon.gridx = 0;
		gCon.gridy = 0;
		gCon.insets = new Insets(0, 15, 3, 3);

		// Rows are stacked by increasing gridy in a single column; every add first advances gridy
		// so no two components share a cell.
		msgPanel.add(Box.createVerticalStrut(10), gCon);
		gCon.gridy++;
		msgPanel.add(newVersionLbl, gCon);

		gCon.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), gCon);
		gCon.gridy++;
		// Link rows are indented to 30 pixels, under the 15-pixel headline.
		gCon.insets = new Insets(0, 30, 3, 3);
		msgPanel.add(downloadLbl, gCon);
		gCon.gridy++;
		msgPanel.add(recKeywordsLbl, gCon);
		gCon.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), gCon);

		// Licensed with renewal due: renewal, maintenance-purchase and maintenance-plan links;
		// licensed without renewal due and with isUpgradeAvailable false: upgrade and
		// edition-difference links; unlicensed: purchase, testimonial and license-policy links.
		if (!FeatureFlags.isUnlicensed()) {
			if (FeatureFlags.isRenewalDue()) {
				JLabel reasonLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "why.renew"));
				reasonLbl.setForeground(Color.blue.darker());
				reasonLbl.addMouseListener(new LinkMouseListener(reasonLbl, Application.GetBrowserOpener(), "http://www.product-one.example/whyrenew.html"));

				gCon.gridy++;
				msgPanel.add(reasonLbl, gCon);

				gCon.gridy++;
				msgPanel.add(reelsLbl, gCon);

				JLabel maintenanceLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "about.maintenance"));
				maintenanceLbl.setForeground(Color.blue.darker());
				maintenanceLbl.addMouseListener(new LinkMouseListener(maintenanceLbl, Application.GetBrowserOpener(), "http://www.product-one.example/maintenance-plans.html"));

				gCon.gridy++;
				msgPanel.add(maintenanceLbl, gCon);

			} else if (!FeatureFlags.isUpgradeAvailable()) {
				JLabel upgradeLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "upgrade.my.license"));
				upgradeLbl.addMouseListener(new LinkMouseListener(upgradeLbl, Application.GetBrowserOpener(), "http://www.product-one.example/upgrade.html"));

				gCon.gridy++;
				msgPanel.add(upgradeLbl, gCon);

				JLabel differenceLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "version.dif"));
				differenceLbl.addMouseListener(new LinkMouseListener(differenceLbl, Application.GetBrowserOpener(), "http://www.product-one.example/feats-list.html"));

				gCon.gridy++;
				msgPanel.add(differenceLbl, gCon);
			}
		} else {
			JLabel purchaseLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "app.purchase"));
			purchaseLbl.addMouseListener(new LinkMouseListener(purchaseLbl, Application.GetBrowserOpener(), "http://www.product-one.example/purchase.html"));

			gCon.gridy++;
			msgPanel.add(purchaseLbl, gCon);

			JLabel whyPurchaseLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "why.purchase"));
			whyPurchaseLbl.addMouseListener(new LinkMouseListener(whyPurchaseLbl, Application.GetBrowserOpener(), "http://www.product-one.example/testimonials.html"));

			gCon.gridy++;
			msgPanel.add(whyPurchaseLbl, gCon);

			JLabel licensesLbl = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "lic.policy"));
			licensesLbl.addMouseListener(new LinkMouseListener(licensesLbl, Application.GetBrowserOpener(), "http://www.product-one.example/licenses.html"));

			gCon.gridy++;
			msgPanel.add(licensesLbl, gCon);
		}
		
		JLabel faqLabel = new JLabel(Messages.getMessage(Application.GetResourceBundle(), "faq"));
		faqLabel.addMouseListener(new LinkMouseListener(faqLabel, Application.GetBrowserOpener(), "http://www.product-one.example/faqs.html"));

		gCon.gridy++;
		msgPanel.add(faqLabel, gCon);

		gCon.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), gCon);

		// The glue row takes all vertical weight, pushing the rows below it to the bottom of the
		// panel; fill, insets and weight are then reset for those rows.
		gCon.weighty = 1;
		gCon.fill = GridBagConstraints.BOTH;
		gCon.gridy++;
		msgPanel.add(Box.createVerticalGlue(), gCon);
		gCon.fill = GridBagConstraints.HORIZONTAL;
		gCon.insets = new Insets(0, 15, 3, 3);
		gCon.weighty = 0;

		// The release-day message is shown only to licensed users; the unlicensed text built
		// earlier is never added.
		if (!FeatureFlags.isUnlicensed()) {
			gCon.gridy++;
			msgPanel.add(msgLbl, gCon);
		}
		// The extra promotional text and its link are left out when a renewal is due.
		if (!renewalDue) {
			gCon.gridy++;
			msgPanel.add(Box.createVerticalStrut(5), gCon);

			JLabel almTextLabel = new JLabel(wrapInHtml(Messages.getMessage(Application.GetResourceBundle(), "alm.text")));
			gCon.gridy++;
			msgPanel.add(almTextLabel, gCon);

			JLabel clickLabel = new JLabel(wrapInHtml(Messages.getMessage(Application.GetResourceBundle(), "click.details")));
			clickLabel.addMouseListener(new LinkMouseListener(clickLabel, Application.GetBrowserOpener(), "http://www.product-two.example/download.html"));

			gCon.gridy++;
			msgPanel.add(clickLabel, gCon);
		}

		gCon.fill = GridBagConstraints.NONE;
		gCon.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), gCon);
		gCon.gridy++;
		chk.setBorder(BorderFactory.createEmptyBorder());
		msgPanel.add(chk, gCon);
		gCon.gridy++;
		msgPanel.add(Box.createVerticalStrut(10), gCon);

		panel.add(msgPanel, BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		dlgPanel.add(panel, BorderLayout.CENTER);

		dlg.pack();

		// Width is fixed rather than packed: 500 with large fonts, otherwise 550 with 10 pixels
		// added to the packed height.
		int width = 500;
		int height = dlg.getHeight();
		if (!DisplayUtil.isLargeFonts()) {
			width = 550;
			height += 10;
		}

		dlg.setSize(width, height);
		dlg.setLocationRelativeTo(getMainFrame());
		dlg.setVisible(true);

		if (chk.isSelected()) {
			// Suppresses the dialog for ten more days: checked on day 100 it stores 110, stays
			// hidden through day 110 and can show again on day 111.
			storage.putInt("ShowNewVersionDate", (todayDay + 10));
		}
	}
	
	
	/**
	 * Runs setContextHelpVisible directly on the event dispatch thread, otherwise queues it there.
	 */
	private void setContextHelpVisibleLater(final boolean visible) {
		if (EventQueue.isDispatchThread()) {
			setContextHelpVisible(visible);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setContextHelpVisible(visible);
				}
			});
		}
	}

	/**
	 * Swaps the layout between tabs-only and tabs beside the context-help panel, keeping the main
	 * divider where it was and saving or restoring the help divider.
	 */
	private void setContextHelpVisible(boolean visible) {
		// Read before any component is swapped, since replacing the right component can move the
		// main divider; it is put back afterwards.
		int mainDivLocation = mainSplitPane.getDividerLocation();
		if (visible) {
			mainSplitPane.remove(tabbedPane);
			helpSplitPane.setRightComponent(contextHelpPanel);
			helpSplitPane.setLeftComponent(tabbedPane);
			mainSplitPane.setRightComponent(helpSplitPane);
			if (contextHelpDivider == -1) {
				// The stored value is used only while the cache is -1; a stored -1 or a missing
				// key falls through to a computed default.
				contextHelpDivider = Application.GetApplicationStorage().getInt("ContextHelpDivider", -1);
				if (contextHelpDivider == -1) {
					// Default is 85% of the main split width, e.g. 1000 pixels gives 850; before
					// layout the width is 0, so the stored window Width (or screen width minus
					// 100) minus 450 is used, e.g. 1920 gives 1370.
					int size = (85 * mainSplitPane.getWidth()) / 100;

					if (size == 0) {
						Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

						size = Application.GetApplicationStorage().getInt("Width", screenSize.width - 100) - 250 - 200;
					}

					contextHelpDivider = size;
				}
			}
			// With medium fonts the dividers are set from a background task after revalidating and
			// a 200 ms pause, not straight after revalidation.
			if (DisplayUtil.isMediumFonts()) {
				(new BackgroundTask() {
					@Override
					public void run() {
						mainSplitPane.revalidate();
						helpSplitPane.revalidate();
						contextHelpPanel.revalidate();
						tabbedPane.revalidate();
						
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}
						
						mainSplitPane.setDividerLocation(mainDivLocation);
						helpSplitPane.setDividerLocation(contextHelpDivider);						
					}
				}).start();

			} else {
				mainSplitPane.revalidate();
				helpSplitPane.revalidate();				
				mainSplitPane.setDividerLocation(mainDivLocation);
				mainSplitPane.repaint();
				helpSplitPane.setDividerLocation(contextHelpDivider);
			}

		} else {
			int helpedDivLocation = helpSplitPane.getDividerLocation();
			// A divider at 0 or below is not kept; the same 85% or stored-width default as when
			// showing is used instead.
			if (helpedDivLocation <= 0) {
				int size = (85 * mainSplitPane.getWidth()) / 100;

				if (size == 0) {
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

					size = Application.GetApplicationStorage().getInt("Width", screenSize.width - 100) - 250 - 200;
				}

				helpedDivLocation = size;
			}
			// Saved both to storage and to the cache, so the next showing reuses it in this run
			// and later runs.
			Application.GetApplicationStorage().putInt("ContextHelpDivider", helpedDivLocation);
			contextHelpDivider = helpedDivLocation;

			// Reverses the showing path: the help split pane is removed and the tabbed pane
			// returns as the main right component at the saved divider position.
			mainSplitPane.remove(helpSplitPane);
			mainSplitPane.setRightComponent(tabbedPane);
			mainSplitPane.revalidate();
			helpSplitPane.revalidate();
			mainSplitPane.setDividerLocation(mainDivLocation);
			mainSplitPane.repaint();
		}
	}
}
