/*
 * Adds a Finish button and a Preview button to the step-by-step wizard's button row. It also keeps
 * their enabled state and the Next button's label in step with the current step. Whether a
 * recipient source is present decides the layout; it is read from the first wizard path, used as a
 * WizardHost. With a source, Finish is a separate button and Next is disabled on the last step.
 * Without one, Next itself is relabelled Finish on the last step.
 */
package com.evdevel.ui.wizard.report;

import com.evdevel.AbstractApplication;
import com.evdevel.reporting.RecipientSource;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.ui.wizard.WizardPath;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ReportTemplateStepByStepWizard extends StepByStepWizard{

    protected JButton finishButton;
    protected JButton previewButton;

    /**
     * Evaluated once while the instance is initialized, so the button layout chosen from it stays
     * fixed even if the recipient source changes later.
     */
    protected boolean templateMissing = (getTemplate() == null );

    public ReportTemplateStepByStepWizard( WizardPath[] paths, String key, int documentationId, int numDocuments, JFrame owner, String wizardTitle, HelpDialog helpDlg, boolean showSteps,boolean addCheckbox )
    {
        super( paths, key, documentationId, numDocuments, owner, wizardTitle, helpDlg, showSteps,addCheckbox, false, "ShowReportWizardContextHelp" );
    }

    @Override
    protected JPanel addNextButton(JPanel buttosnPanel)
    {
        JPanel wizardButtonPanel = super.addNextButton(buttosnPanel);

        // The separate Finish button exists only when a recipient source is present; otherwise
        // Next doubles as Finish (see updateNextButtonText).
        if( !templateMissing )
        {
            finishButton = new JButton( Messages.getString( AbstractApplication.GetResourceBundle(), "finish" ) );
            finishButton.addActionListener(new FinishAction());
            wizardButtonPanel.add( finishButton );
        }
        return wizardButtonPanel;
    }

    @Override
    protected void addBackButton(JPanel buttosnPanel )
    {
            // Preview is added to the panel ahead of the base back button, separated from it by an
            // 8-pixel gap.
            previewButton = new JButton( Messages.getString( AbstractApplication.GetResourceBundle(), "button.preview" ) );
            previewButton.addActionListener(new PreviewAction());
            buttosnPanel.add( previewButton );
            buttosnPanel.add( Box.createHorizontalStrut( 8 ) );
            super.addBackButton( buttosnPanel );
    }

    class PreviewAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            preview();
        }
    }

    class FinishAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            finish();
        }
    }

    @Override
    protected void updateNextButtonText()
    {
        if( !templateMissing )
        {
            // With a separate Finish button, Next is disabled only on the last step: with 4 steps
            // it is off at currentStep 3 and on at 0 to 2.
            if( currentStep == currentPath.getSteps().length - 1 )
                nextButton.setEnabled(false);
            else
                nextButton.setEnabled(true);
        }
        else
        {
            if( currentStep == currentPath.getSteps().length - 1 )
                nextButton.setText( Messages.getString( AbstractApplication.GetResourceBundle(), "finish" ) );
            else
                nextButton.setText( Messages.getString( AbstractApplication.GetResourceBundle(), "button.next" ) );
        }

        if( previewButton != null )
        {
            // Preview is enabled once currentStep passes a threshold. For application type 1 with
            // a recipient source the threshold is 0, so it is enabled from step 1 on; in every
            // other case it is 1, so from step 2 on.
            if( AbstractApplication.GetApplicationType() == 1 )
            {
                int thresh = 1;
                if( !templateMissing )
                    thresh = 0;
                if( currentStep > thresh )
                {
                    previewButton.setEnabled( true );
                }
                else
                {
                    previewButton.setEnabled( false );
                }
            }
            else
            {
                if( currentStep > 1 )
                {
                    previewButton.setEnabled( true );
                }
                else
                {
                    previewButton.setEnabled( false );
                }
            }
        }
    }

    /**
     * Shows the preview, or the current step's message when that step is not available.
     */
    protected void preview() {
        // An unavailable step blocks the preview and shows its own message, title and message type
        // in a dialog instead. An available step previews only when a recipient source exists.
        if (!currentPath.getSteps()[currentStep].isAvailable()) {
            JOptionPane.showMessageDialog(null, currentPath.getSteps()[currentStep].getMessage(), currentPath.getSteps()[currentStep].getTitle(), currentPath.getSteps()[currentStep].getMessageType());
        } else {
            if (getTemplate() != null)
                ((WizardHost) paths[0]).showPreview();
        }
    }

    protected RecipientSource getTemplate() {
        // Requires the first path to be a WizardHost; otherwise the cast throws
        // ClassCastException.
        return ((WizardHost) paths[0]).getRecipientSource();
    }

    protected AbstractAction createFinishAction()
    {
        return new FinishAction();
    }

}
