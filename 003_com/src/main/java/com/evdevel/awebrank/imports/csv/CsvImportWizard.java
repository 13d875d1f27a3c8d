/*
 * Creates a fresh import template and a single wizard page for the given project, and wraps that
 * page in a 600x480 step-by-step wizard owned by the main frame. Displaying the wizard logs any
 * failure instead of passing it on.
 */
package com.evdevel.awebrank.imports.csv;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.LocalizedStrings;

import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JDialog;

public class CsvImportWizard {
   private ImportCsvTemplate template;
   private CsvImportWizardStep step;
   private static final ResourceBundle bundle = Application.getResourceBundle();
   
   private StepByStepWizard wizard;

   public CsvImportWizard(Project theProject) {
	   template = new ImportCsvTemplate();
	   step = new CsvImportWizardStep(theProject, template);
	   
	   String title = LocalizedStrings.getString(bundle, "import.project.from.csv.title");
       wizard = new StepByStepWizard(new WizardPage[] {step}, "", 600,
				480, UserInterface.getMainFrame(), title, UserInterface.getHelpDialog(), false, false, "import.prj.from.csv.prefs");       
	   // The page gets the wizard window as a JDialog so that dialogs it opens later can use it as
	   // their parent.
	   step.setDialog(((JDialog)wizard.getWindow()));	   
   }
   
   
   public void showWizard() {
	   try {
		   wizard.showWizard();
	   } catch (Exception e) {
		   AbstractApplication.log(Level.INFO, "Cannot display import project from csv wizard: " + e.getMessage(), e);
	   }	   
   } 
}
