/*
 * Runs a seven-step wizard that creates or edits an export report template, stores it, and can
 * generate the report. The constructor builds the steps and a checkbox for generating the rank
 * output as a zip. setPage creates or loads the template, and isBackEnabled asks a new template
 * for a unique, valid name. prepareControls copies checkbox and destination panel state into the
 * template. isFinishEnabled runs prepareControls, stores the template and generates the report
 * when the finish page asks for it. While the zip checkbox is ticked, the separate email and FTP
 * zip options are cleared and disabled.
 */
package com.evdevel.awebrank.ui.reportmanager.exportrank;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ReportTemplateUIManager;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.ReportDeployWizardStep;
import com.evdevel.awebrank.ui.reportmanager.ReportDestinationPanel;
import com.evdevel.awebrank.ui.reportmanager.SelectReportInputs;
import com.evdevel.awebrank.ui.reportmanager.SelectReportType;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class ExportReportWizard extends ReportDeployWizardStep
{
  private ReportWizardBase.ReportFinishPage generateOption;

  public ExportReportWizard(AbstractProject _prj, AbstractUserInterface _aui, AbstractReportTemplate _att,
                             ProjectResultSet _pst)
  {

    // The template argument may be null, so the zip checkbox is synced from the preferences only
    // when one was passed.
    super(_prj, _aui, (ReportTemplate) _att);
    setResultSet(_pst);
    final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    this.templateCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "generate.as.zip"));
    this.templateCheckBox.addActionListener(new ZipCheckListener());

    if (_att != null)
    {
      final ReportTemplate template = (ReportTemplate) this.getPreferences();
      this.templateCheckBox.setSelected(template.isRankGenerateAsZip());
    }
    Object startStep = null;

    int i = 0;
    // Seven slots, filled in the order the steps appear.
    WizardStep pages[] = new WizardStep[7];

    pages[i++] = new SelectReportType(this); // 0


    final SelectReportInputs startPage = new SelectReportInputs(this, (Project) project);
    // The step id matches the value getSummary returns.
    startPage.setStepId("exportdata");
    // Export templates choose an export range instead of report dates.
    startPage.setShowDateInputs(false);
    pages[i++] = startPage;

    pages[i++] = new OutputOptionsWizard(this);
    // Created here because updateZipOptions, called at the end of the constructor, uses this panel
    // directly.
    destinationPanel = new ReportDestinationPanel(_prj, _aui, "SMTPServer",
                                        "SMTPSender", this);

    pages[i++] = new DeploySettingsPage("SMTPServer", "SMTPSender");


    emailPage = new ReportWizardBase.EmailPage();
    pages[i++] = emailPage;

    ftpPage = new ReportWizardBase.FtpPage();
    pages[i++] = ftpPage; 

    generateOption = new ReportWizardBase.ReportFinishPage();
    pages[i++] = generateOption;

     this.setSteps(pages);

    // Applies the initial checkbox state, so a template loaded with rank zip on starts with the
    // email and FTP zip options disabled.
    this.updateZipOptions();

  }

  @Override
  protected boolean supportsTemplateDeploy()
    {
        return true;
   }


  /**
   * Copies the current control state into the template before previewing, so the preview reflects
   * edits not yet stored.
   */
  @Override
  public void initControls()
  {
    prepareControls();
    ReportTemplateUIManager.PreviewReportTemplate((Project)project, (ReportTemplate)this.getPreferences());
  }

  @Override
  public String getHelpTopic()
  {
    return LocalizedStrings.getString(bundle, "new.exportreport.name.none");
  }


  /**
   * Each checkbox is read only when it exists. Most destination panel values are copied only when
   * the panel reports a change, so untouched fields keep the values the template loaded.
   */
  @Override
  public void prepareControls()
    {
        if (saveToCheckBox != null)
        {
            preferences.setSave(saveToCheckBox.isSelected());
        }

        if (preferences.isSave() && destinationPanel != null)
        {
            if (destinationPanel.isChanged())
            {
              preferences.setCustomHasDefaultName(destinationPanel.isHasDefaultName());
              // A default name is stored as an empty custom file name.
              preferences.setCustomFileName(preferences.isCustomHasDefaultName() ? "" : destinationPanel.getReportFileName());
            }
            // A chosen folder replaces the path only when it is non-null. With the project path
            // option, the project's reports folder is stored instead.
            if (!destinationPanel.isUseProjectPath())
            {
                final String path = destinationPanel.getSelectedReportsFolder();
                if (path != null)
                {
                    preferences.setPath(path);
                }
            }
            else
            {
                preferences.setPath(((Project) project).GetReportsSaveFolder());
            }
        }

        if (emailCheckBox != null)
            preferences.setEmail(emailCheckBox.isSelected());
        
        if (preferences.isEmail() && destinationPanel != null && destinationPanel.isChanged())
        {
            preferences.setEmailSubjectText(destinationPanel.getSubject());
            preferences.setEmailText(destinationPanel.getEmailText());
            preferences.setNotifyEmail(destinationPanel.isNotifyEmail());
            preferences.setSendEmailConfirmation(destinationPanel.isSendOnce());
            preferences.setZip(destinationPanel.isZip());
            preferences.setClientFiles(destinationPanel.getEmailEntries());

        }

        if (optionCheckBox != null)
            preferences.setOpen(optionCheckBox.isSelected());

        if (newCheckBox != null)  ((ReportTemplate)preferences).setMatched(newCheckBox.isSelected());

        if (secondCheckBox != null)  ((ReportTemplate)preferences).setFlagG(secondCheckBox.isSelected());


        // ftp
        if(ftpCheckBox != null)
            preferences.setUseFtp(ftpCheckBox.isSelected());

        if(preferences.isUseFtp() && (destinationPanel != null) && destinationPanel.isChanged())
        {
            preferences.setUploadAsZip(destinationPanel.isFtpZip());
            preferences.setFtpIds(destinationPanel.getFtpProfileIndices());
            // The templatized FTP path flag is read from templatePathPanel, not from the
            // destination panel.
            preferences.setCreateFtpTempletizedPath(this.templatePathPanel.GetUseTemplatized());
        }

        if (destinationPanel != null && destinationPanel.isChanged())
        {
            preferences.setSaveTempletized(destinationPanel.isUseTemplatized());

            preferences.setTitle(destinationPanel.getReportTitle());
            preferences.setUseInsertEmailFileText(destinationPanel.isInsertFile());
            preferences.setInsertEmailFileTextPath(destinationPanel.getInsertFilePath());
            preferences.setUseDefaultEmailSubject(destinationPanel.isDefaultSubject());
            preferences.setAppendProjectNameSubject(destinationPanel.isSubjectFromProject());
        }
        
        // The rank zip flag is copied whenever the checkbox exists, regardless of panel changes.
        if (this.templateCheckBox != null)
        {
        	this.preferences.setRankGenerateAsZip(this.templateCheckBox.isSelected());
        }


    }

  /**
   * The help pane shows an HTML summary built from the current template.
   */
  @Override
  protected String getHelpText()
  {
    return ReportUtils.reportSummaryHtml((ReportTemplate)this.getPreferences(), false);
  }


  /**
   * A new template gets the default path settings. The template is loaded from the storage and
   * then takes the chosen type.
   */
  @Override
  public void setPage(int pcount)
    {
        // Defaults are applied only to a freshly created template, before load runs.
        if (preferences == null)
        {
            preferences = ReportTemplate.createTemplate(pcount, (Project) project);
            // we must set the default values
            this.applyTemplateSettings();
        }
        // the template is loaded from the application and project databases
        preferences.load(AbstractApplication.GetApplicationStorage().getStorage(), project.GetProjectStorage().getProjectDatabase(),
                project.getProjectName(), project.GetID());
        // Set after load, so the template ends with the requested type whatever load read.
        preferences.setType(pcount);
    }

  /**
   * Only a template not yet saved (id -1) is asked for a name; saved templates return true at
   * once. Cancel or a blank answer returns false, and the name is trimmed before any check.
   */
  @Override
  public boolean isBackEnabled()
    {
        final ReportTemplate attr = (ReportTemplate) this.getPreferences();

        if (attr.getId() == -1)
        {
            final ResourceBundle bundle = Application.getResourceBundle();
            final String s = JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(),
                                                         LocalizedStrings.getString(bundle,"new.exportreport.name"));

            boolean defaultname = (s == null);
            String name = "";
            if(defaultname)
              return false;

            name = s.trim();
            if(name.length() == 0)
              return false;

            name = name.trim();

            boolean duplicate = false;

            // A non-templatized name is checked against the project's export templates. A
            // templatized one uses a global check on the result set, which on failure prompts
            // again without a warning.
            if(!attr.isTempletizedFlag())
              duplicate = ((Project)project).IsDuplicateExportReportTemplateName(name);
            else
            {
              duplicate = Project.CannotSaveGlobalExportTemplate(this.getResultSet(),-1, name);
              if(duplicate) // if the templatized name is not good
              {
                return this.isBackEnabled();
              }
            }

            // A duplicate shows a warning and prompts again, returning the result of the new
            // prompt.
            if (duplicate)
            {
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                                              LocalizedStrings.getString(bundle, "template.already.exists"),
                                              LocalizedStrings.getString(bundle, "warning"),
                                              JOptionPane.WARNING_MESSAGE);

                return this.isBackEnabled();
            }
            else
            {
                // An invalid file name shows a warning and prompts again, and this call then
                // returns false.
                if (!FileUtils.isValidFileName(name))
                {
                    JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                                                  LocalizedStrings.getString(bundle, "manager.namenotvalid"),
                                                  LocalizedStrings.getString(bundle, "warning"),
                                                  JOptionPane.WARNING_MESSAGE);
                    this.isBackEnabled();
                    return false;
                }

            // Only a name that passed every check is set on the template.
            attr.setTemplateName(name);

           }
        }

        return true;
    }

  /**
   * Collects control state, stores the template and, if requested, generates the report. It always
   * returns true.
   */
  @Override
  public boolean isFinishEnabled()
    {
        this.prepareControls();
        this.getPreferences().store(project, AbstractApplication.GetApplicationStorage().getStorage());

		// generateOption is the finish page built in the constructor.
		if(generateOption.isGenerateSelected())
			((Project) project).GenerateReport((ReportTemplate)this.preferences);
        return true;
    }

  /**
     * Returns the title for this wizard page
     */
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

	/**
     * Returns TRUE if the HELP button has to be enabled for this wizard page
     */
    @Override
    public boolean isHelpEnabled()
    {
        return false;
    }

    @Override
    public String getSummary()
    {
        return "exportdata";
    }
    
    /**
     * Reapplies the zip options each time the rank zip checkbox is toggled.
     */
    private class ZipCheckListener implements ActionListener
    {
		public void actionPerformed(ActionEvent e)
		{
			ExportReportWizard.this.updateZipOptions();
		}    	
    }
    
    /**
     * Ticked, it clears and disables both the email zip and FTP zip options. Unticked, it only
     * re-enables them, so they stay off until the user ticks them again.
     */
    private void updateZipOptions()
    {
    	if (ExportReportWizard.this.templateCheckBox.isSelected())
    	{
    		ExportReportWizard.this.destinationPanel.setZip(false);
    		ExportReportWizard.this.destinationPanel.setFtpZip(false);
    		ExportReportWizard.this.destinationPanel.setZipEnabled(false);
    		ExportReportWizard.this.destinationPanel.setFtpZipEnabled(false);
    	}
    	else
    	{
    		ExportReportWizard.this.destinationPanel.setZipEnabled(true);
    		ExportReportWizard.this.destinationPanel.setFtpZipEnabled(true);
    	}
    }
    
    /**
     * Gives a new template the default path order and selection for both saving and FTP. It then
     * pushes the template into whichever path panels exist so they show those defaults.
     */
    private void applyTemplateSettings()
    {
    	this.preferences.setPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
        this.preferences.setPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);
        this.preferences.setFtpPathOrder(AbstractReportTemplate.PATH_DEFAULT_ORDER);
        this.preferences.setFtpPathSelection(AbstractReportTemplate.PATH_DEFAULT_SELECTION);

        if (this.templatePathPanel != null)
        {
            this.templatePathPanel.SetTemplate(this.preferences);
        }
        
        if (this.destinationPanel != null)
        {
        	this.destinationPanel.getTemplatePanel().SetTemplate(this.preferences);
        }
    }

  /**
   * The export template the wizard edits.
   */
  public ReportTemplate getReportTemplate() {
    return (ReportTemplate) getPreferences();
  }
}
