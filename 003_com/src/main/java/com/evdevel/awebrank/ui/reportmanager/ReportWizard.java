package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Wizard that creates or edits a custom report template: report type, inputs, output options,
 * destinations (save, e-mail, FTP) and whether to generate the report at the end.
 */
public class ReportWizard extends ReportDeployWizardStep
{
	public ReportWizard(AbstractProject project, AbstractUserInterface parent, ReportTemplate settings, ProjectResultSet resultSet)
	{
		super(project, parent, settings);
		setResultSet(resultSet);

		// The destination panel must exist before the steps are built, because prepareControls
		// and setPage read it.
		destinationPanel = new ReportDestinationPanel(project, parent, "SMTPServer", "SMTPSender", this);

		emailPage = new EmailPage();
		ftpPage = new FtpPage();
		stepPanel = new ReportFinishPage();

		// The wizard shows the steps in this array order. The e-mail, FTP and finish pages are
		// also kept in fields.
		setSteps(new WizardStep[] {
				new SelectReportType(this),
				new SelectReportInputs(this, (Project) project),
				new OutputOptionsWizard(this, (Project) project),
				new DeploySettingsPage("SMTPServer", "SMTPSender"),
				emailPage,
				ftpPage,
				stepPanel
			});
	}

	@Override
	protected boolean supportsTemplateDeploy()
	{
		return true;
	}

	@Override
	public String getHelpTopic()
	{
		return LocalizedStrings.getString(bundle, "new.report.name.none");
	}

	/**
	 * A template that was never saved (id -1) is named first: the name must be new for the
	 * project and valid as a file name; a cancelled or empty name keeps the wizard where it is.
	 */
	@Override
	public boolean isBackEnabled()
	{
		final ReportTemplate template = (ReportTemplate) getPreferences();
		if (template.getId() != -1)
			return true;

		final ResourceBundle bundle = Application.getResourceBundle();
		// showInputDialog returns null when the user cancels.
		final String name = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(bundle, "new.report.name"));
		if (name == null || name.trim().length() == 0)
			return false;

		final String nameTrim = name.trim();
		if (((Project) project).IsDuplicateReportTemplateName(nameTrim))
		{
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
					LocalizedStrings.getString(bundle, "template.already.exists"),
					LocalizedStrings.getString(bundle, "warning"),
					JOptionPane.WARNING_MESSAGE);
			// The name is asked for again after the warning. Each rejected name adds one call
			// depth, until a name is accepted or the dialog is cancelled.
			return isBackEnabled();
		}
		if (!FileUtils.isValidFileName(nameTrim))
		{
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
					LocalizedStrings.getString(bundle, "manager.namenotvalid"),
					LocalizedStrings.getString(bundle, "warning"),
					JOptionPane.WARNING_MESSAGE);
			return isBackEnabled();
		}
		// The template gets the trimmed name, the same string checked for duplicates and file-name
		// validity.
		template.setTemplateName(nameTrim);
		return true;
	}

	/**
	 * The template is stored, then the report is generated when the last step asks for it.
	 */
	@Override
	public boolean isFinishEnabled()
	{
		// The controls are copied first, so the stored template holds their latest state.
		prepareControls();
		// The template is stored on every call, even when the base class then refuses to finish.
		getPreferences().store(project, AbstractApplication.GetApplicationStorage().getStorage());
		return super.isFinishEnabled();
	}

	@Override
	public String getTitle()
	{
		return "";
	}

	@Override
	public String getDescription()
	{
		return "";
	}

	@Override
	public boolean isHelpEnabled()
	{
		return false;
	}

	@Override
	public String getSummary()
	{
		return "reports";
	}

	@Override
	protected String getHelpText()
	{
		return ReportUtils.reportSummaryHtml((ReportTemplate) getPreferences(), false);
	}

	/**
	 * Copies the state of the controls into the template. A control whose page was never built is
	 * null and leaves its value unchanged; destination details are copied only when that panel
	 * reports a change.
	 */
	@Override
	public void prepareControls()
	{
		// The save flag is read first, because the file name and path below are taken only while
		// saving is on.
		if (saveToCheckBox != null) { preferences.setSave(saveToCheckBox.isSelected()); }
		if (preferences.isSave() && destinationPanel != null) {
			if (destinationPanel.isChanged()) {
				preferences.setCustomHasDefaultName(destinationPanel.isHasDefaultName());
				// A default name sets the custom file name to the empty string.
				preferences.setCustomFileName(!preferences.isCustomHasDefaultName() ? destinationPanel.getReportFileName() : "");
			}
			// The path is set even when the panel reports no change. A null folder selection keeps
			// the previous path.
			if (!destinationPanel.isUseProjectPath()) {
				String reportsFolder = destinationPanel.getSelectedReportsFolder();
				if (reportsFolder != null) {
					preferences.setPath(reportsFolder);
				}
			} else {
				preferences.setPath(((Project) project).GetReportsSaveFolder());
			}
		}
		if (emailCheckBox != null) { preferences.setEmail(emailCheckBox.isSelected()); }
		if (templatePathPanel != null) { preferences.setCreateFtpTempletizedPath(templatePathPanel.GetUseTemplatized()); }
		// This reads isEmail after the check box, so a box just unchecked skips the e-mail
		// details.
		if (preferences.isEmail() && destinationPanel != null && destinationPanel.isChanged()) {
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
		if (ftpCheckBox != null) { preferences.setUseFtp(ftpCheckBox.isSelected()); }
		if (preferences.isUseFtp() && destinationPanel != null && destinationPanel.isChanged()) {
			preferences.setUploadAsZip(destinationPanel.isFtpZip());
		}
		// These are copied whenever the panel changed, whichever destinations are chosen.
		if (destinationPanel != null && destinationPanel.isChanged()) {
			preferences.setSaveTempletized(destinationPanel.isUseTemplatized());
			preferences.setUseProjectReportsPath(destinationPanel.isUseProjectPath());
			preferences.setTitle(destinationPanel.getReportTitle());
			preferences.setUseInsertEmailFileText(destinationPanel.isInsertFile());
			preferences.setInsertEmailFileTextPath(destinationPanel.getInsertFilePath());
		}
	}

	/**
	 * The report type chosen on the first step: a new template is created with the default path
	 * settings; the template is then loaded from the application and project databases and
	 * takes the chosen type.
	 */
	@Override
	public void setPage(int type)
	{
		// Only the first call creates the template. Later calls, with another type chosen, keep
		// the existing template and only reload it and set the type.
		if (preferences == null) {
			preferences = ReportTemplate.createTemplate(type, (Project) project);
			preferences.setTemplateKindValue(ReportTemplate.TEMPLATE_KIND_REPORT);
			preferences.setPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
			preferences.setPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);
			preferences.setFtpPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
			preferences.setFtpPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);
			// Either path panel may still be null when its page was not built yet. A panel built
			// later needs the template given to it separately.
			if (templatePathPanel != null) { templatePathPanel.SetTemplate(preferences); }
			if (destinationPanel != null) { destinationPanel.getTemplatePanel().SetTemplate(preferences); }
		}
		preferences.load(AbstractApplication.GetApplicationStorage().getStorage(), project.GetProjectStorage().getProjectDatabase(),
                project.getProjectName(), project.GetID());
		// setType runs after load, so the chosen type wins over any type the load sets.
		preferences.setType(type);
	}
}
