package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ApplicationStorage;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.prefs.EmailPrefsPanel;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.prefs.PerformanceOptionsPanel;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.reportmanager.ReportDeployWizardStep;
import com.evdevel.awebrank.ui.reportmanager.ReportWizard;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportReportWizard;
import com.evdevel.awebrank.ui.reports.ReportTemplateAssignDialog;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.awebrank.ui.triggermanager.TriggerTemplateWizard;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HeaderFooterManager;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.userlogger.LogSink;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * <code>UserInterface</code> builds and manages the main program interface
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {

	private HelpReport helpReport;

	private SubmittersPanel submittersPanel;
	
	static class ReportTemplateWizard extends ReportTemplateStepByStepWizard {

		public ReportTemplateWizard(WizardPage[] pages, String header, int width, int height, JFrame owner_frame, String title, HelpDialog panel_help, boolean isResizable, boolean askForTemplateName){
			// The superclass always gets false for its last flag; the real flag is kept in
			// noTemplate and drives the button behaviour below.
			super(pages, header, width, height, owner_frame, title, panel_help, isResizable, false);
			noTemplate = askForTemplateName;
		}

		@Override
		protected void updateNextButtonText() {
			// When noTemplate is false the Next button is disabled on the last step instead of
			// being relabelled, so the wizard cannot advance past it.
			if(!noTemplate){
				if (currentIndex == currentStep.getSteps().length - 1 ){
					nextButton.setEnabled( false ); //finish
				} else {
					nextButton.setEnabled( true );
				}
			} else {
				if (currentIndex == currentStep.getSteps().length - 1 ){
					String finishLabel = LocalizedStrings.getString (AbstractApplication.getResourceBundle() , "finish");
					nextButton.setText( finishLabel ); //finish
				} else {
					String nextLabel = LocalizedStrings.getString (AbstractApplication.getResourceBundle() , "button.next");
					nextButton.setText( nextLabel );
				}
			}
			// Preview is only available from the second step on; the first step has nothing to
			// preview yet.
			if (this.previewButton != null) {
				if( currentIndex >= 1 ){
					this.previewButton.setEnabled( true );
				} else {
					this.previewButton.setEnabled( false );
				}
			}
		}
	}//ReportTemplateWizard

	class MultipleReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

		public MultipleReportTemplatesDialog(Collection collection, AbstractProject ownerProject) {
			super(collection, ownerProject);
		}

		@Override
		protected AbstractReportTemplate generateReport(ReportUITemplate template, int mode) {
			Boolean option = null;
			// Mode 2 maps to TRUE, mode 1 to FALSE, and any other mode leaves the option null so
			// GenerateUIReport uses its own default.
			if (mode == 2) {
				option = Boolean.TRUE;
			} else if (mode == 1) {
				option = Boolean.FALSE;
			}
			// Template id -1 is passed because these reports are generated from a UI template
			// rather than a stored one.
			return UserInterface.this.GenerateUIReport(template, -1, option, false, true, false);
		}

		@Override
		protected boolean canProceed() {
			// While the selection panel is still processing, proceeding is refused silently; the
			// warning is shown only for invalid input.
			if (selectionPanel.isProcessing()) {
				return false;
			}
			if (!selectionPanel.HasValidInputs()) {
				String text = LocalizedStrings.getString(UserInterface.resourceBundle, "report.empty.warning.text");
				String title = LocalizedStrings.getString(UserInterface.resourceBundle, "warning");
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), text, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}
	}//MultipleReportTemplatesDialog
	
	private static final ResourceBundle resourceBundle;
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#newHeaderFooter()
	 */
	@Override
	protected void newHeaderFooter() {
		HeaderFooterManager manager = new HeaderFooterManager(canEditHeaderFooter(), project);				
		// Id -1 with an empty name loads a blank template for a new header/footer.
		manager.loadTemplate(-1, "");				
		ReportTemplateAssignDialog r = new ReportTemplateAssignDialog(manager.getDialog(), manager.getTemplate(), project);
		manager.setAssignDialog(r);		
		// A new template has no id yet, so assigning it is disabled until it exists.
		manager.setAssignButtonEnabled(false);
		manager.showDialog();
	}//newHeaderFooter
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#showHeaderFooterTemplate(UITemplate)
	 */
	@Override
	protected void showHeaderFooterTemplate(UITemplate reportTemplateToEdit) {
		HeaderFooterManager manager = new HeaderFooterManager(canEditHeaderFooter(), project);		
		manager.loadTemplate(reportTemplateToEdit.GetId(), reportTemplateToEdit.GetName());
		ReportTemplateAssignDialog r = new ReportTemplateAssignDialog(manager.getDialog(), manager.getTemplate(), project);
		manager.setAssignDialog(r);
		manager.showDialog();		
	}	
		
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#canEditHeaderFooter()
	 */
	@Override
	protected boolean canEditHeaderFooter(){
		return true;
	}
	
	public void DisplayAboutBox() {
		EvaluationAboutBox eaboutbox = new EvaluationAboutBox( this );
		// The about action ignores its event, so null is passed to trigger it directly.
		eaboutbox.getAboutAction().actionPerformed( null );
	}//DisplayAboutBox()
	
	/* (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#ShowReportTemplateDialog(com.evdevel.settings2.AbstractReportTemplate)
	 */
	@Override
	public void ShowReportTemplateDialog(AbstractReportTemplate template) {
		ShowReportTemplateDialog((ReportTemplate) template, 0);
	}//ShowTemplateDialog
	
	/**
	 * Show the export report template wizard
	 */
	public void ShowExportTemplateDialog(ReportTemplate report){
		ShowReportTemplateDialog(report, 2);
	}//ShowExportTemplateDialog
	
	public void ShowReportTemplateDialog(ReportTemplate report, int typeDialog){
		
		// A null report means a new template is being created, which decides the title text and
		// the wizard's last-step behaviour.
		boolean noTemplateName = report == null; //new template
		ReportDeployWizardStep report_step = null;
		// Set to 1 only for the export wizard; used to pick the export column of the size table
		// below.
		int isExport=0;
		
		ProjectResultSet rs = Application.GetApplicationStorage().getProjects( (DatabaseAccess) null );
		
		// typeDialog is 0 for report, 1 for trigger, 2 for export; any other value leaves
		// report_step null.
		if( typeDialog == 0 ) //report
			report_step = new ReportWizard( GetProject(), this, report, rs );
		else if( typeDialog == 1 ) //trigger
			report_step = new TriggerTemplateWizard( GetProject(), this, report, rs );
		else if( typeDialog == 2 ){ //export
			report_step = new ExportReportWizard( GetProject(), this, report, rs );
			isExport=1;
		}
		WizardPage[] report_steps = new WizardPage[] { report_step };
		String dialogTitle = null;
		if( noTemplateName )//report - export
		{
			if( typeDialog == 0 )
				dialogTitle = LocalizedStrings.getString (Application.getResourceBundle(), "manager.new.title");
			else if( typeDialog == 1 )
				dialogTitle = GetEnterpriseString( LocalizedStrings.getString (Application.getResourceBundle(), "trigger.new.title") );
			else if( typeDialog == 2 )
				dialogTitle = GetEnterpriseString( LocalizedStrings.getString (Application.getResourceBundle(), "new.export.template") );
		}
		else
		{
			// Report titles are shown as-is; trigger and export titles go through
			// GetEnterpriseString.
			if( typeDialog == 0 )
				dialogTitle = report.getTemplateName();
			else
				dialogTitle = GetEnterpriseString( report.getTemplateName() );
		}
		/********** Setting dialog size **********/ 
		//default values for width and height	
		int width=660;
		// Sizes are tuned per platform and language, e.g. an export dialog on Mac in English is
		// 685 wide, plus 50 below, giving 735.
		int height=490;
		// On Windows with English, the 660x490 defaults are used unchanged.
		if(OsDetector.isWindows()){
			if(!Application.GetInstance().GetLanguage().equals("en"))
				width = isExport==0?680:675;	
				//height remains 490
		}else if(OsDetector.isMac()){
			if(Application.GetInstance().GetLanguage().equals("en"))
				width = isExport==0?791:685;
			else
				width = isExport==0?795:785;
			height=500;
		}else if (OsDetector.isLinux()){
			if(Application.GetInstance().GetLanguage().equals("en"))
				width = isExport==0?670:685;
			else
				width = isExport==0?780:785;
			height=410;
		}
		/******************************************/
		
		ReportTemplateStepByStepWizard report_template_wizard = null;
		// Only the export wizard gets the subclass with noTemplate behaviour and 50 extra pixels
		// of width.
		if (typeDialog == 2){
			width += 50;
			report_template_wizard = new ReportTemplateWizard( report_steps, "", //header 
					width, height, getMainFrame(), dialogTitle, getHelpDialog(), false, noTemplateName);
		}
		else{
			report_template_wizard = new ReportTemplateStepByStepWizard( report_steps, "", //header 
					width, height, getMainFrame(), dialogTitle, getHelpDialog(), false, true);
		}

		try {
			// Editing an existing template starts the wizard already advanced by one step.
			if (report != null)
				report_template_wizard.setAdvanceCount(1);
			report_template_wizard.showWizard();
		} catch (Exception e1) {
			// Wizard failures are only logged, so the caller never sees an exception.
			AbstractApplication.logException( Level.INFO, "Error occured while running new report wizard", e1 );
		}

	}//showReportTemplateWizard

	/**
	 * Launch the wizard for creating a new report template
	 */
	public void CreateReportTemplate() {
		// Template creation requires at least a Professional license.
		if( !LicenseManager.isAtLeastProfessional() ) {
			DisplayFeatureNotAvailableMessage();
			return;
		}//if	

		// No new template can be made while a project update is running.
		if( ((Project)project).checkUpdateRunning() ) return;

		ShowReportTemplateDialog( null, 0);
	}//createReportTemplate
	
	/**
	 * Show list of projects
	 */
	public void ShowProjectListManager() {
		// Right 5 gates access to the project list.
		if( !AbstractApplication.HasRight( 5 ) ) {
			showNoRightsWarning();
			return;
		}//if
		new ProjectListManager(getMainFrame(), AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null)).Show();		
	}//ShowProjectListManager()	
	
	/**
	 * Loads configuration for new user
	 * @param profile user profile
	 */
	@Override
	public void LoginNewUser(UserProfile profile) {
		// The return value is ignored; the call is made for its side effects before the user
		// check.
		Application.GetApplicationStorage().hasLicense();

		//verify if logged user has authorization
		if( !Application.GetApplicationStorage().isUserAllowed( profile ) )
			return;

		//notify project that db has changed
		GetProject().NotifyDatabaseChanged();

		//update caption information
		this.SetUIFrameTitle( -1 );

		//add set all flags
		DatabaseChangeInfo info = new DatabaseChangeInfo( DatabaseChangeInfo.DATABASE_CHANGED );
		// Both flags are set so listeners treat this as a database and user change at once.
		info.addFlags( DatabaseChangeInfo.USER_CHANGED );		

		// Preferences are reloaded for the new user before listeners are notified, so they see the
		// new user's settings.
		ApplicationOption.LoadValues();
		EmailPrefsPanel.readStoredSettings();
		PerformanceOptionsPanel.loadSettings();
		PageSetupPrefs.loadSettings();
		ReportPreferencesPanel.loadPrefs();

		project.notifyDatabaseChanged( info );
	}//LoginNewUser( UserProfile profile )
	
	/**
	 * Builds the popup menu that shows or removes the submitters and help tabs
	 */
	private JPopupMenu createTabPopupMenu(int nTabIndex) {
		// A result of -1 means the tab is not currently open.
		int nSubmitterTabIndex = findTabIndex(SubmittersPanel.panelName);
		int nContexHelpPanelTabIndex = findTabIndex(helpLabel);
		boolean isCorrectIndex = nTabIndex == nContexHelpPanelTabIndex;
		boolean isSubmitterContexIndex = nTabIndex == nSubmitterTabIndex;
		
		JMenuItem menuItem;
		final JPopupMenu popupMenu = new JPopupMenu();
		// The show item is offered only when the submitters tab is absent.
		if( !isSubmitterContexIndex && nSubmitterTabIndex == -1 ) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "show.submitter.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {
					UserInterface.this.showSubmitters();
				}
			});
			popupMenu.add(menuItem);
		}
		
		if(!isCorrectIndex && nContexHelpPanelTabIndex == - 1) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "show.help.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {
					UserInterface.this.ShowHelpTab();
				}
			});
			popupMenu.add(menuItem);
		}
		
		if ((!isCorrectIndex && nContexHelpPanelTabIndex == - 1) || 
				(!isSubmitterContexIndex && nSubmitterTabIndex == - 1 )) {
			// A separator is added only when there is both a show item above and a remove item
			// below it.
			if (nSubmitterTabIndex != -1 || nContexHelpPanelTabIndex != -1) {
				popupMenu.addSeparator();
			}
			
		}
		
		// Remove items appear for each tab that is currently open.
		if(nSubmitterTabIndex != -1) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "remove.submitter.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {					
					UserInterface.this.removeTab(UserInterface.this.submittersPanel);					
				}
			});
			popupMenu.add(menuItem);
		}
		
		if(nContexHelpPanelTabIndex != -1) {
			menuItem = new JMenuItem(
					LocalizedStrings.getString(Application.getResourceBundle(), "remove.help.tab.menu"));
			menuItem.addActionListener(new ActionListener() {			
				public void actionPerformed(ActionEvent ae) {					
					UserInterface.this.removeTab(UserInterface.this.helpReport);					
				}
			});
			popupMenu.add(menuItem);
		}
		return popupMenu;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.evdevel.ui.AbstractUserInterface#createDefaultAction()
	 */
	@Override
	protected Action createDefaultAction() {
		return new ErrorReportingDialog( this.GetProject()).getAction();
	}
	
	@Override
	protected LogSink getUserLogger() {	
 		return  UserLogger.forProject(project.getProjectName() );
	}
	
	public static void ShowNewVersionDialog(String version) {
		// Versions containing angle brackets are rejected because the version text is placed
		// inside HTML labels below.
		if (version == null || version.indexOf("<") != -1 || version.indexOf(">") != -1){
			return;
		}
		int dialogWidth = 500;
		JulianDay today = new JulianDay();
		int todayJ = today.GetJulianDay();
		ApplicationStorage storage = Application.GetStorage();
		int timeout = storage.getInt("ShowNewVersionDate", 0);
		// A stored value of 0 means no suppression was requested; otherwise the dialog stays
		// hidden up to and including the stored day.
		if (timeout != 0 && timeout >= todayJ) {
			return;
		}
		// The body text depends on the license: maintenance-expired, active, or trial.
		String msg = "";
		boolean showMaintMsg = false;
		if (!LicenseManager.isTrialLicense()) {
			// The expiry date is formatted from the license's Julian day for insertion into the
			// message.
			String expiryDate = Application.GetDateFormatter().format(new JulianDay(LicenseManager.getExpiryJulianDay()).GetGregorianDate());
			if (LicenseManager.isMaintenanceExpired()) {
				showMaintMsg = true;
				msg = LocalizedStrings.getFormatted(resourceBundle, "newapp.msg2", expiryDate);
			} else {
				msg = LocalizedStrings.getFormatted(resourceBundle, "newapp.msg1", expiryDate);
			}
		} else {
			msg = LocalizedStrings.getString(resourceBundle, "newapp.msg3");
		}
		JLabel msgLbl = new JLabel("<html><b>" + 
				LocalizedStrings.getFormatted(resourceBundle, "newapp.msg", version) + "</b></html>");
		String title = LocalizedStrings.getString(resourceBundle, "newapp.title");		
		JLabel bodyMsg = new JLabel("<html>" + msg + "</html>");
		JLabel downloadLbl = new JLabel(LocalizedStrings.getFormatted(Application.getResourceBundle(), "download.now", version));
		downloadLbl.setForeground(Color.blue.darker());
		downloadLbl.addMouseListener(new HyperlinkMouseHandler(downloadLbl, Application.GetBrowserOpener(),
				"http://www.product-site.example/download.html"));
				
		final JCheckBox showDialogCb = new JCheckBox( 
				LocalizedStrings.getString(resourceBundle, "do.not.show.again"));
		showDialogCb.setFocusable(false);
		
		JLabel purchaseLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),"maintenance.purchase"));		
		purchaseLbl.setForeground(Color.blue.darker());
		purchaseLbl.addMouseListener(new HyperlinkMouseHandler(purchaseLbl, Application.GetBrowserOpener(),
				LicenseExpiredDialog.GetMantenanceURL()));
		
		JLabel whatsNewLbl = new JLabel(LocalizedStrings.getFormatted(Application.getResourceBundle(), "whats.new", version));
		whatsNewLbl.setForeground(Color.blue.darker());
		whatsNewLbl.addMouseListener(new HyperlinkMouseHandler(whatsNewLbl, Application.GetBrowserOpener(),
			"http://www.product-site.example/version-history.html"));
		
		ImageIcon imageIcon = new ImageIcon( ClassLoader.getSystemResource("com/evdevel/ui/images/step4.png") );
		JLabel imageLabel = new JLabel(imageIcon);
		imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
				
		final EscapeDialog dialog = new EscapeDialog(getMainFrame(), title, true);
		JButton btnClose = new JButton(AbstractUserInterface.okLabel);
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		
		JPanel btnPanel = new JPanel(new BorderLayout());
		btnPanel.add(btnClose, BorderLayout.EAST);
		btnPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, 
				new JSeparator().getForeground()), BorderFactory.createEmptyBorder(3, 5, 3, 5)));
		
		JPanel contentPane = (JPanel) dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(btnPanel, BorderLayout.SOUTH);		
		JPanel pnl = new JPanel(new BorderLayout(5, 5));
		JPanel imgPnl = new JPanel(new BorderLayout());
		imgPnl.add(imageLabel, BorderLayout.NORTH);
		pnl.add(imgPnl, BorderLayout.WEST);
		
		JPanel infoPnl = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 15, 3, 3);
		
		infoPnl.add(Box.createVerticalStrut(10), c);
		
		c.gridy++;
		infoPnl.add(msgLbl, c);
		
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);
		
		c.gridy++;
		c.insets = new Insets(0, 30, 3, 3);
		infoPnl.add(downloadLbl, c);
		
		c.gridy++;
		infoPnl.add(whatsNewLbl, c);
		
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);
		
		if (!LicenseManager.isTrialLicense()) {	
			if (LicenseManager.isMaintenanceExpired()) {
				JLabel whyRenewLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "why.renew"));		
				whyRenewLbl.setForeground(Color.blue.darker());
				whyRenewLbl.addMouseListener(new HyperlinkMouseHandler(whyRenewLbl, Application.GetBrowserOpener(),
						"http://www.product-site.example/whyrenew.html"));
				c.gridy++;
				infoPnl.add(whyRenewLbl, c);

				c.gridy++;
				infoPnl.add(purchaseLbl, c);

				JLabel aboutMaint = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "about.maintenance"));
				aboutMaint.setForeground(Color.blue.darker());
				aboutMaint.addMouseListener(new HyperlinkMouseHandler(aboutMaint, Application.GetBrowserOpener(), 
						"http://www.product-site.example/maintenance-plans.html"));
				c.gridy++;
				infoPnl.add(aboutMaint, c);
				
			} else {
				if (!LicenseManager.isEnterpriseOrServer()){
					JLabel upgradeMyLicense = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "upgrade.my.license"));
					upgradeMyLicense.addMouseListener(new HyperlinkMouseHandler(upgradeMyLicense, 
							Application.GetBrowserOpener(), "http://www.product-site.example/upgrade.html"));				
					c.gridy++;
					infoPnl.add(upgradeMyLicense, c);
					
					JLabel versionDif = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "version.dif"));
					versionDif.addMouseListener(new HyperlinkMouseHandler(versionDif, 
							Application.GetBrowserOpener(), "http://www.product-site.example/feats-list.html"));				
					c.gridy++;
					infoPnl.add(versionDif, c);
					
				}
				
			}
		} else {
			JLabel whyPurchaseLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "app.purchase"));
			whyPurchaseLbl.addMouseListener(new HyperlinkMouseHandler(whyPurchaseLbl, 
					Application.GetBrowserOpener(), "http://www.product-site.example/purchase.html"));				
			c.gridy++;
			infoPnl.add(whyPurchaseLbl, c);
			
			JLabel whyBuyLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "why.purchase"));
			whyBuyLbl.addMouseListener(new HyperlinkMouseHandler(whyBuyLbl, 
					Application.GetBrowserOpener(), "http://www.product-site.example/testimonials.html"));				
			c.gridy++;
			infoPnl.add(whyBuyLbl, c);
			
			JLabel priceChart = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "lic.policy"));
			priceChart.addMouseListener(new HyperlinkMouseHandler(priceChart, 
					Application.GetBrowserOpener(), "http://www.product-site.example/licenses.html"));				
			c.gridy++;
			infoPnl.add(priceChart, c);			
		}
		
		JLabel faqLbl = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "faq"));
		faqLbl.addMouseListener(new HyperlinkMouseHandler(faqLbl, 
				Application.GetBrowserOpener(), "http://www.product-site.example/faqs.html"));				
		c.gridy++;
		infoPnl.add(faqLbl, c);
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);
		// The glue row takes all extra vertical space, pushing the remaining rows to the bottom.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		infoPnl.add(Box.createVerticalGlue(), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.insets = new Insets(0, 15, 3, 3);
		c.weighty = 0.0;
		// Trial licenses get no body message because their text is shown through the purchase
		// links above.
		if (!LicenseManager.isTrialLicense()) {
			c.gridy++;
			infoPnl.add(bodyMsg, c);
		}
	
		// The companion tool notice is hidden when the maintenance-expired message is shown.
		if (!showMaintMsg) {
			c.gridy++;
			infoPnl.add(Box.createVerticalStrut(5), c);
			JLabel almMsg = new JLabel(wrapHtml( 
					LocalizedStrings.getString(Application.getResourceBundle(), "alm.text")
					));
			c.gridy++;
			infoPnl.add(almMsg, c);
			almMsg = new JLabel(wrapHtml(
					LocalizedStrings.getString(Application.getResourceBundle(), "click.details")
					));
			almMsg.addMouseListener(new HyperlinkMouseHandler(almMsg, Application.GetBrowserOpener(), 
					"http://www.companion-tool.example/download.html"));
			c.gridy++;
			infoPnl.add(almMsg, c);			
		}
		// NONE keeps the checkbox at its natural size instead of stretching it across the row.
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);	
		c.gridy++;
		showDialogCb.setBorder(BorderFactory.createEmptyBorder());
		infoPnl.add(showDialogCb, c);
		c.gridy++;
		infoPnl.add(Box.createVerticalStrut(10), c);	
		
		pnl.add(infoPnl, BorderLayout.CENTER);
		
		pnl.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.add(pnl, BorderLayout.CENTER);
		dialog.pack();
		
		// The height comes from the packed layout; only the width is fixed, widened to 550 with 10
		// extra pixels of height outside Windows.
		int dialogHeight = dialog.getHeight();
		if (!OsDetector.isWindows()) {
			dialogWidth = 550;
			dialogHeight += 10;
		}
		dialog.setSize(dialogWidth, dialogHeight);
		dialog.setLocationRelativeTo(getMainFrame());				
		
		dialog.setVisible(true);
		// The dialog is modal, so this runs only after it closes; ticking the box suppresses the
		// dialog until ten Julian days after today, e.g. shown on day 2460000 it stays hidden
		// through day 2460010.
		if (showDialogCb.isSelected()) {
			storage.setInt("ShowNewVersionDate", todayJ + 10);
		}
	}//showNewVesionDialog

	/**
	 * Runs layoutContextHelp on the event dispatch thread
	 * @param isVisible
	 */
	private void runOnEventThread(final boolean isVisible) {
		// Already on the event thread, so layout runs immediately instead of being queued.
		if(EventQueue.isDispatchThread()) {
			layoutContextHelp(isVisible);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {					
			public void run() {
				UserInterface.this.layoutContextHelp(isVisible);					
			}
		});
	}	
}//class UserInterface
