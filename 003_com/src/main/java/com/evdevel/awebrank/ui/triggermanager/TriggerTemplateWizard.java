/*
 * A report-deploy wizard set up for trigger templates. The constructor builds the destination,
 * email, FTP and finish pages and fixes a nine-step order: target, projects, report type,
 * conditions, output options, deploy settings, email, FTP and finish. When no preferences exist
 * yet, setPage creates a TriggerReportTemplate with id -1 and default settings, then loads stored
 * values. For such an unsaved template, isBackEnabled asks for a name and prompts again until the
 * name is free and a valid file name, or the user cancels. prepareControls copies the state of
 * whichever deploy controls exist back into the preferences.
 */
package com.evdevel.awebrank.ui.triggermanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.OutputOptionsWizard;
import com.evdevel.awebrank.ui.reportmanager.ReportDeployWizardStep;
import com.evdevel.awebrank.ui.reportmanager.ReportDestinationPanel;
import com.evdevel.awebrank.ui.reportmanager.SelectReportType;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class TriggerTemplateWizard extends ReportDeployWizardStep {

	public TriggerTemplateWizard(AbstractProject project,
			AbstractUserInterface parent, ReportTemplate settings, ProjectResultSet resultSet) {
		super((project), parent, (settings));
		setResultSet(resultSet);
		
		// The destination panel gets this wizard and the SMTP server and sender setting keys;
		// DeploySettingsPage below receives the same two keys.
		destinationPanel = new ReportDestinationPanel(
				(project), 
				parent, 
				"SMTPServer", "SMTPSender", 
				this);
		
		emailPage = new EmailPage();
		ftpPage = new FtpPage();
		
		// create the last step
		stepPanel = new ReportFinishPage();
		
		// emailPage, ftpPage and stepPanel are the same objects held in this wizard's fields, so
		// code that uses those fields works on the pages the user walks through.
		setSteps(new WizardStep[]{
				new SelectTarget(this),				
				new TriggerProjectsStep(this),
				new SelectReportType(this),
				new Conditions(this),				
				new OutputOptionsWizard(this, (Project)this.project),
				new DeploySettingsPage("SMTPServer", "SMTPSender"),
				emailPage,
				ftpPage,
				stepPanel
			});
	}
	
	@Override
	protected boolean supportsTemplateDeploy() {
		return true;
	}
	
	@Override
	public String getHelpTopic() {
		return LocalizedStrings.getString(bundle, "new.trigger.name.none");
	}
	
	@Override
	public boolean isBackEnabled() {
		final ReportTemplate preferences = (ReportTemplate)getPreferences();
		// Id -1 marks a template not yet saved, as created in setPage; a saved template skips the
		// naming and returns true.
		if (preferences.getId() == -1) {
			final ResourceBundle bundle = Application.getResourceBundle();
			final String name = JOptionPane.showInputDialog(AbstractUserInterface.getMainWindow(), LocalizedStrings.getString(bundle, "new.trigger.name"));
			
			// Cancelling the dialog (null) or entering only blanks refuses the step without
			// setting a name.
			if (name == null || name.trim().length() == 0) {
				return false;
			}
			
			final String nameTrim = name.trim();
			boolean nameTaken;
			// A project template is checked against the current project's trigger names. A global
			// one is checked through Project.CannotSaveGlobalTriggerTemplate with id -1 and the
			// wizard's result set.
			if (!preferences.isGlobal()) { 
				nameTaken = ((Project)project).IsDuplicateTriggerTemplateName(nameTrim);
			} else {
				nameTaken = Project.CannotSaveGlobalTriggerTemplate(getResultSet(), -1, nameTrim);
				
				if (nameTaken) {
					// A rejected global name brings the dialog back without a warning. Each retry
					// is a recursive call, so call depth grows with every rejected name.
					return isBackEnabled(); // re-prompt for a new name
				}
			}
			
			if (nameTaken) {
				JOptionPane.showMessageDialog(
						UserInterface.getMainWindow(),
						LocalizedStrings.getString(bundle, "template.already.exists"),
						LocalizedStrings.getString(bundle, "warning"),
						JOptionPane.WARNING_MESSAGE);
				
				return isBackEnabled();
			}
			
			// A name that is not a valid file name shows a warning and prompts again.
			if (!FileUtils.isValidFileName(nameTrim)) {
				JOptionPane.showMessageDialog(
						UserInterface.getMainWindow(),
						LocalizedStrings.getString(bundle, "manager.namenotvalid"),
						LocalizedStrings.getString(bundle, "warning"),
						JOptionPane.WARNING_MESSAGE);
				return isBackEnabled();
			}
			
			// Only a name that passed every check is stored, trimmed: input "  Daily  " becomes
			// "Daily".
			preferences.setTemplateName(nameTrim);
		}
		return true;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public boolean isHelpEnabled() {
		return false;
	}

	@Override
	public String getSummary() {
		return "triggers";
	}
	
	@Override
	protected String getHelpText() {
		return ReportUtils.reportSummaryHtml((ReportTemplate)getPreferences(), false);
	}

	/**
	 * Copies control state into preferences. Every control can be null when its page was never
	 * built, so each one is checked first and an absent control leaves its field unchanged.
	 */
	@Override
	public void prepareControls() {
		// populate the report template with the settings from controls
		if (saveToCheckBox != null) { preferences.setSave(saveToCheckBox.isSelected()); }
		// The save location is updated only when saving is on. Name fields are copied only when
		// the destination panel reports a change.
		if (preferences.isSave() && destinationPanel != null) {
			if (destinationPanel.isChanged()) {
				preferences.setCustomHasDefaultName(destinationPanel.isHasDefaultName());
				// Choosing the default name clears the custom file name to ""; otherwise the
				// panel's file name is kept.
				preferences.setCustomFileName(!preferences.isCustomHasDefaultName()?  destinationPanel.getReportFileName() : "");
			}
			// With the project path option the path comes from the project's reports save folder;
			// otherwise a null selected folder leaves the existing path.
			if (!destinationPanel.isUseProjectPath()) {
				String reportsFolder = destinationPanel.getSelectedReportsFolder();
				if (reportsFolder != null) {
					preferences.setPath(reportsFolder);
				}
			} else {
				preferences.setPath(((Project)project).GetReportsSaveFolder());
			}
		}
		if (emailCheckBox != null) { preferences.setEmail(emailCheckBox.isSelected()); }
		if (templatePathPanel != null) { preferences.setCreateFtpTempletizedPath(templatePathPanel.GetUseTemplatized()); }
		// Email settings are copied as one group, and only when email is on and the panel changed;
		// otherwise the earlier values stay.
		if (preferences.isEmail() && destinationPanel != null && destinationPanel.isChanged()){
			preferences.setEmailSubjectText(destinationPanel.getSubject());
			preferences.setEmailText(destinationPanel.getEmailText());
			preferences.setNotifyEmail(destinationPanel.isNotifyEmail());
			preferences.setSendEmailConfirmation(destinationPanel.isSendOnce());
			preferences.setUseDefaultEmailSubject(destinationPanel.isDefaultSubject());
			preferences.setAppendProjectNameSubject(destinationPanel.isSubjectFromProject());
			preferences.setZip(destinationPanel.isZip());
			preferences.setClientFiles(destinationPanel.getEmailEntries());
		}
		if (optionCheckBox != null) { preferences.setOpen(optionCheckBox.isSelected()); }
		if (secondCheckBox != null) { ((ReportTemplate)preferences).setFlagG(secondCheckBox.isSelected()); }
		if (ftpCheckBox != null) { preferences.setUseFtp(ftpCheckBox.isSelected()); }
		// FTP settings follow the same pattern: they are copied only when FTP is on and the panel
		// changed.
		if (preferences.isUseFtp() && destinationPanel != null && destinationPanel.isChanged()){
			preferences.setUploadAsZip(destinationPanel.isFtpZip());
			preferences.setFtpIds(destinationPanel.getFtpProfileIndices());
			preferences.setCreateFtpTempletizedPath(templatePathPanel.GetUseTemplatized());	
		}
		// These shared fields are copied whenever the panel changed, whichever outputs are
		// enabled.
		if (destinationPanel != null && destinationPanel.isChanged()){
			preferences.setSaveTempletized(destinationPanel.isUseTemplatized());
			preferences.setUseProjectReportsPath(destinationPanel.isUseProjectPath());
			preferences.setTitle(destinationPanel.getReportTitle());
			preferences.setUseInsertEmailFileText(destinationPanel.isInsertFile());
			preferences.setInsertEmailFileTextPath(destinationPanel.getInsertFilePath());				
		}
	}

	
	@Override
	public void setPage(int index) {
		
		// The template is built only once. Later calls with another index keep the first template
		// and its type.
		if (preferences == null) {
			// Id -1 marks the template as unsaved; isBackEnabled checks it before asking for a
			// name.
			preferences =  new TriggerReportTemplate(-1);
			((ReportTemplate)preferences).setDefaults();
			preferences.setType(index); 
           	preferences.setBoolFlag(false);
			if (index == 1) { ((ReportTemplate)preferences).setFlagV(false); }
			preferences.setPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
			preferences.setPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);
			preferences.setFtpPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
			preferences.setFtpPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);
			// Each existing template path panel is pointed at the new template before stored
			// values are loaded.
			if (templatePathPanel != null) { templatePathPanel.SetTemplate(preferences); }
			if (destinationPanel != null) { destinationPanel.getTemplatePanel().SetTemplate(preferences); }
			// Loading runs last, after the defaults and panel wiring. It reads application storage
			// and this project's database, name and ID.
			preferences.load(AbstractApplication.GetApplicationStorage().getStorage(), project.GetProjectStorage().getProjectDatabase(), project.getProjectName(), project.GetID());
		}
	}
}
