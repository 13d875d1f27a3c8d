package com.evdevel.ui.wizard.report;

import com.evdevel.AbstractApplication;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A <code>StepByStepWizard</code> which adds a 'Preview' button and, when an
 * existing template is edited, a 'Finish' button to its standard buttons.
 */
public class ReportTemplateStepByStepWizard extends StepByStepWizard {

    protected JButton finishButton;
    protected JButton previewButton;

    protected boolean noTemplate;

    public ReportTemplateStepByStepWizard(WizardPage[] steps, String title,
            int wizardID, int headerID, JFrame frame, String headerName,
            HelpDialog helpDialog, boolean isShowHeader, boolean isWelcome) {

        super(steps, title, wizardID, headerID, frame, headerName, helpDialog,
                isShowHeader, isWelcome, false,
                "ShowReportWizardContextHelp");

        // Computed once, after the superclass constructor, so it reflects the template held by the
        // first page at construction time; later changes to that page's preferences do not update
        // it.
        noTemplate = (getReportTemplate() == null);

    }

    @Override
    protected JPanel addNextButton(JPanel pnPanel) {

        pnPanel = super.addNextButton(pnPanel);

        // The extra Finish button exists only when editing an existing template; for a new
        // template the Next button turns into Finish on the last step instead.
        if(!noTemplate) {

            String finish_s = LocalizedStrings.format(
                    AbstractApplication.getResourceBundle(), "finish");

            finishButton = new JButton(finish_s);
            finishButton.addActionListener(new FinishAction());

            pnPanel.add(finishButton);

        }

        return pnPanel;
    }

    @Override
    protected void addBackButton(JPanel pnPanel) {

        String preview_s = LocalizedStrings.format(
                AbstractApplication.getResourceBundle(), "button.preview");

        previewButton = new JButton(preview_s);
        previewButton.addActionListener(new PreviewAction());

        pnPanel.add(previewButton);
        pnPanel.add(Box.createHorizontalStrut(8));

        super.addBackButton(pnPanel);

    }

    @Override
    protected void updateNextButtonText() {
    	
        // New template: the last step relabels Next as Finish. Existing template: Next is simply
        // disabled on the last step, since the separate Finish button covers finishing.
        if(this.noTemplate) {
                
            if(currentIndex == currentStep.getSteps().length-1) {
        		
                String finish_s = LocalizedStrings.format(
                        AbstractApplication.getResourceBundle(), "finish");
            		nextButton.setText(finish_s);
            	}
            else {
                	
                String next_s = LocalizedStrings.format(
                        AbstractApplication.getResourceBundle(), "button.next");
            		
            		nextButton.setText(next_s);
            }
            	
        }
        else {
        		
            if(currentIndex == currentStep.getSteps().length-1) {
                nextButton.setEnabled(false);
            }
            else {
            	nextButton.setEnabled(true);
            }
        }
        
        // Null when addBackButton has not run yet, so the preview state is left alone.
        if(previewButton != null) {
            //Preview button is enabled only once the current step is past
            //the leading step(s)
        	if(AbstractApplication.GetApplicationType() == 1) {

        		int index = 1; //last step index on which preview stays disabled

                // With application type 1, preview enables from index 1 for an existing template
                // and from index 2 otherwise; other application types always need index 2 or more.
                if(!noTemplate) index = 0; //with an existing template preview is available from the second step

                if(currentIndex > index) {
        			previewButton.setEnabled(true);
        		}
                else {
        			previewButton.setEnabled(false);
        		}
        		
        	}
            else {
		
            	if(currentIndex > 1) {
            		previewButton.setEnabled(true);
            	}
            	else {
            		previewButton.setEnabled(false);
            	}
        	}
        }
    }

    /**
     * Checks the current step; if it is not complete, its message is shown
     * to the user, otherwise the first page prepares the preview.
     */
    protected void preview() {

    	// The incomplete page supplies the dialog content, title and message type through getMessage,
    	// getMessageTitle and getMessageType.
    	if(!currentStep.getSteps()[currentIndex].isCompleted()) {

            JOptionPane.showMessageDialog(null,
                currentStep.getSteps()[currentIndex].getMessage(),
                currentStep.getSteps()[currentIndex].getMessageTitle(),
                    currentStep.getSteps()[currentIndex].getMessageType());
    	}
    	else {

            // Only the first page is reinitialized, and only when it holds a template.
            if(getReportTemplate() != null) {
                ((ReportWizardBase)steps[0]).initControls();
            }
    	}

    }

    protected AbstractReportTemplate getReportTemplate() {
        // Assumes the first step is a ReportWizardBase; any other page type there throws
        // ClassCastException.
        return ((ReportWizardBase)steps[0]).getPreferences();
    }

    /**
     * Returns an AbstractAction that finishes the wizard.
     */
    protected AbstractAction createFinishAction() {
        return new FinishAction();
    }

    // Action launched when 'Preview' button is clicked
    class PreviewAction extends AbstractAction {
        
        public void actionPerformed(ActionEvent e) {
            preview();
        }
    }

    // Action launched when 'Finish' button is clicked
    class FinishAction extends AbstractAction {
        
        public void actionPerformed(ActionEvent e) {
            finishIfDone();
        }
    }

}
