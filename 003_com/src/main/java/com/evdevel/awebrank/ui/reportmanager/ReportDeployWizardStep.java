/*
 * Stores a report template when the wizard finishes and can generate a report from it. A nested
 * settings page builds the deployment panel. The page constructor looks the template ID up in
 * ProjectStorage twice, under the project's ID to set flagG and under ID -1 to set matched.
 * createDeployPanel turns those two flags into check box selections. The finish check writes the
 * template to application storage before any generation, so GenerateReport works on the stored
 * state. The panel's OK button calls savePreferences and its Cancel button calls loadPreferences,
 * and either one then hides the dialog passed to createDeployPanel.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.ReportTemplateUIManager;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ReportDeployWizardStep extends ReportWizardBase {

    /**
     * Read by isFinishEnabled without a null check, so it must be assigned before the finish check
     * runs.
     */
    protected ReportWizardBase.ReportFinishPage stepPanel;

    //
    // Constructors
    //

    public ReportDeployWizardStep(AbstractProject project, AbstractUserInterface ui, ReportTemplate settings) {
        super(project, ui, settings);
    }

    /**
     * Always returns true, so finish is never blocked. As side effects it stores the template and,
     * when generation is selected, generates the report at once with the 'open after generation'
     * choice copied into the bool flag.
     */
    @Override
    public boolean isFinishEnabled() {
        prepareControls();

        // The template is stored on every finish check, before any generation reads it.
        getPreferences().store(project, AbstractApplication.GetApplicationStorage().getStorage());

        if (stepPanel.isGenerateSelected()) {
            preferences.setBoolFlag(preferences.isOpen()); // store 'Open after generation' in flag

            ((Project) project).GenerateReport((ReportTemplate) preferences);
        }
        return true;
    }

    @Override
    public void initControls() {
        prepareControls();

        // Casts the project to Project and the preferences to ReportTemplate, so this step only
        // works with those concrete types and throws ClassCastException for others.
        ReportTemplateUIManager.PreviewReportTemplate((Project) project, (ReportTemplate) getPreferences());
    }

    //
    // Internal class
    //

    public class DeploySettingsPage extends DestinationPage {
        public DeploySettingsPage(String pageName, String pageDescription) {
            super(pageName, pageDescription);

            // With no preferences nothing is looked up, and flagG and matched keep whatever the
            // template already holds.
            if (preferences == null) {
                return;
            }

            // flagG becomes true only when ProjectStorage holds this template ID under the current
            // project's ID; createDeployPanel later copies it into the project check box.
            boolean globalTemplatize = ProjectStorage.storageContains(project.GetID(),
                    preferences.getId());
            ((ReportTemplate) preferences).setFlagG(globalTemplatize);

            // Check if templetized for all first
            if (preferences.isTempletizedFlag()) {
                // matched is refreshed only for templetized templates, using the same lookup under
                // ID -1; it later sets the selection of the global check box.
                boolean value = ProjectStorage.storageContains(-1,
                        preferences.getId());
                ((ReportTemplate) preferences).setMatched(value);
            }
        }

        /**
         * Creates the deployment settings panel.
         *
         * @return The panel.
         */
        @Override
        protected JPanel createDeployPanel(final JDialog dialog) {
            ResourceBundle bundle = AbstractApplication.getResourceBundle();

            // The global box is created at most once per page, and only for a templetized template
            // that is not a TriggerReportTemplate. Later builds reuse it, so a template that stops
            // being templetized keeps the box but has it hidden and cleared below.
            if (newCheckBox == null && preferences.isTempletizedFlag()
                    && !(getPreferences() instanceof TriggerReportTemplate)) {
                //this 'auto-generate for projects after update' check box is not added for a trigger report template

                newCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "global.generate.after.update"));
                boolean globalTemplatize = ((ReportTemplate) getPreferences()).isMatched();

                newCheckBox.setSelected(globalTemplatize);
                newCheckBox.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent ce) {
                        // On the first build the project box does not exist yet, because it is
                        // created after this block, hence the null check.
                        if (secondCheckBox != null) {
                            // the project check box is only usable while the global one is cleared
                            secondCheckBox.setEnabled(!newCheckBox.isSelected());
                        }
                    }
                });
            }

            if (newCheckBox != null) {
                newCheckBox.setVisible(preferences.isTempletizedFlag());
                if (!preferences.isTempletizedFlag()) {// if it is no more templatize
                    // force the checkBox to be cleared
                    newCheckBox.setSelected(false);
                }
            }

            // Created once. Its enabled state follows the global box at creation time, and its
            // selection repeats the flagG lookup.
            if (secondCheckBox == null) {
                secondCheckBox = new JCheckBox(LocalizedStrings.format(bundle, "sel.reps.get.upd.project",
                        project.getProjectName()));

                ReportTemplate prefs = (ReportTemplate) getPreferences();
                boolean isProjectTemplatized = ProjectStorage.storageContains(project.GetID(), prefs.getId());

                if (newCheckBox != null) {
                    // the project check box is only usable while the global one is cleared
                    secondCheckBox.setEnabled(!newCheckBox.isSelected());
                }

                secondCheckBox.setSelected(isProjectTemplatized);
            }

            if (optionCheckBox == null) {
                optionCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "open.report"));
                optionCheckBox.setSelected(getPreferences().isOpen());
            }

            // One constraints object is reused for every component, so any field set for one
            // component carries over to later ones unless it is reset.
            GridBagConstraints gbc = new GridBagConstraints();
            JPanel finishPanel = new JPanel(new GridBagLayout());

            // First row
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.weightx = 1;
            gbc.anchor = GridBagConstraints.WEST;

            if (newCheckBox != null) {
                // Every build re-reads this selection from matched, so a change the user made
                // without saving to the template is replaced.
                newCheckBox.setSelected(((ReportTemplate) preferences).isMatched());
                finishPanel.add(newCheckBox, gbc);
            }

            boolean generate = ((ReportTemplate) preferences).isFlagG();
            //if it is a trigger report template
            if (preferences instanceof TriggerReportTemplate) {
                TriggerReportTemplate trigerTemplate = (TriggerReportTemplate) preferences;

                //hide the project check box when the trigger report template is global
                secondCheckBox.setVisible(!trigerTemplate.isTempletizedFlag());
            }

            // RELATIVE places each following component below the one added before it.
            gbc.gridy = GridBagConstraints.RELATIVE;
            // Every build re-reads the project box from flagG, replacing the selection it was
            // given when created.
            secondCheckBox.setSelected(generate);
            finishPanel.add(secondCheckBox, gbc);


            // The zip box is optional. It goes in column 1, and its selection follows
            // isRankGenerateAsZip.
            if (templateCheckBox != null) {
                gbc.gridx = 1;
                templateCheckBox.setSelected(getPreferences().isRankGenerateAsZip());
                finishPanel.add(templateCheckBox, gbc);
            }

            if (templateCheckBox != null) {
                gbc.weightx = 2;
            } else {
                gbc.weightx = 1;
            }

            gbc.gridx = 0;
            optionCheckBox.setSelected(preferences.isOpen());
            finishPanel.add(optionCheckBox, gbc);


            finishPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(ReportDeployWizardStep.bundle, "summary.template.deploy")));
            JPanel buttonsPanel = new JPanel();
            JButton okButton = new JButton(LocalizedStrings.getString(ReportDeployWizardStep.bundle, "button.ok"));
            buttonsPanel.add(okButton);
            // OK writes the controls back through savePreferences. Cancel restores them through
            // loadPreferences. In both cases the dialog is only hidden, not disposed.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    savePreferences();
                    dialog.setVisible(false);
                }
            });

            JButton cancelButton = new JButton(LocalizedStrings.getString(ReportDeployWizardStep.bundle, "button.cancel"));
            buttonsPanel.add(cancelButton);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    loadPreferences();
                    dialog.setVisible(false);
                }
            });

            // The button row is centred and not stretched, overriding the WEST anchor used for the
            // check boxes.
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.fill = GridBagConstraints.NONE;
            finishPanel.add(buttonsPanel, gbc);

            return finishPanel;
        }

        @Override
        protected boolean checkEmailSettings() {
            ProjectBase pspace = project.GetProjectStorage();
            String useGlobal = "ProjectEmail.SMTPInheritGlobal";
            // When the preference is absent it counts as inheriting (default true), and the checks
            // are then left to the superclass.
            boolean smtpInheritGlobal = pspace.getBooleanPreference(useGlobal, true);

            if (smtpInheritGlobal) {
                return super.checkEmailSettings();
            } else {
                boolean emailFlag = emailCheckBox.isSelected();
                String keySMTp = "ProjectEmail.EmailSMTP";
                String smtpServer = pspace.getPreference(keySMTp, "");
                String keySMTPSender = "ProjectEmail.SMTPSender";
                String smtpSender = pspace.getPreference(keySMTPSender, "");

                // The warning appears when the server is empty, whatever the email box says, or
                // when the sender is empty while email is selected. Example: a server is set, the
                // sender is empty and email is unchecked, so the method returns true.
                if (smtpServer.length() == 0 || (smtpSender.length() == 0 && emailFlag)) {
                    String message = LocalizedStrings.getString(ReportDeployWizardStep.bundle, "proj.emails.warning.text");
                    String title = LocalizedStrings.getString(ReportDeployWizardStep.bundle, "warning");

                    JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), message, title, JOptionPane.WARNING_MESSAGE);
                    // After the warning the project dialog opens on its SMTP settings, and the
                    // email box is cleared before false is returned. A later check therefore warns
                    // again only if the server is still missing or email is reselected.
                    ProjectDialog pdlg = new ProjectDialog((Project) project);
                    pdlg.showSmtp(UserInterface.getMainWindow());
                    emailCheckBox.setSelected(false);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The report template the wizard edits.
     */
    public ReportTemplate getSettings() {
        // Throws ClassCastException if the preferences are not a ReportTemplate.
        return (ReportTemplate) getPreferences();
    }
}
