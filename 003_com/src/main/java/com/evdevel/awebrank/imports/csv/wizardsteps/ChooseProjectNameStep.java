/*
 * Wizard step that names the project and sets the validation and compute-visibility flags in the
 * shared import template, then starts the import. getPanel builds the form and loadFields fills
 * it. For a new import the name comes from the input file, and for an existing project the fields
 * are read-only and an overwrite checkbox appears. isCompleted checks the name, stores the name
 * via setTimeZone and the description via setTimeFormat, and starts a CsvRankImporter thread that
 * reports progress to an ImportingProjectRankDataDialog.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.CsvRankImporter;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.awebrank.imports.csv.ImportingProjectRankDataDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*****************************************************************
* <p>Title: ChooseProjectNameStep.java</p>
* <p>Description: represents a wizardStep for the Import CSV Wizard
 * contains the widgets for a user to edit the PRoject name
 
******************************************************************/

public class ChooseProjectNameStep implements WizardStep {

	// instance vars
	private JCheckBox overwriteCheckBox;
	/**
	 * Created by createVisibilityRow in both modes; overwriteCheckBox exists only when import is
	 * not enabled.
	 */
	private JCheckBox visibilityCheckBox;
	/**
	 * Set by isCompleted when it refuses, and shown through getMessage; null until the first
	 * refusal.
	 */
	private String errorMessage;
	private JTextField nameField;
	private JTextField descriptionField;
	private CsvImportWizardStep importer;
	private ImportCsvTemplate importSettings;

	private static final ResourceBundle bundle = Application.getResourceBundle();
	/**
	 * Built anew each time isCompleted starts an import.
	 */
	private ImportingProjectRankDataDialog importDialog;

	public ChooseProjectNameStep(CsvImportWizardStep importer) {
		this.importer = importer;
		this.importSettings = this.importer.getTemplate();
	}


	public boolean isVisible() {
	    return false;
	}


	public LinkList getHelpContext() {
	    return null;
	}


	public String getDescription() {
	   return LocalizedStrings.getString(bundle, "choose.project.desc");
	}

	public String getHelpText() {
	    return "importcsv";
	}

	public Icon getIcon() {
	    return null;
	}

	public int getMessageType() {
	    return 0;
	}


	public String getMessageTitle() {
	    return LocalizedStrings.getString(bundle, "error");
	}

	public Object getMessage() {
	    return errorMessage;
	}

	public String getTitle() {
	    return "";
	}

	public void onActivate() {
		
	}

	public boolean isLastPage() {
	    return true;
	}

	public boolean isCompleted() {
		String projectName = nameField.getText().trim();
		
		// analyze  name!!!
		boolean overwrite = importSettings.isImportEnabled();
		// The name is checked for validity before any storage lookup.
		if (!Project.isValidProjectName(projectName)) {
			errorMessage =  LocalizedStrings.getString(bundle,"illegal.project.name");
			return false;
		}
		if (overwrite) {
			int id = Application.GetStorage().getProjects((DatabaseAccess) null).GetIdForProjectName(projectName);
	        // Any id other than -1 is treated as an existing project with that name.
	        if (id != -1) {
	        	errorMessage =  LocalizedStrings.getString(bundle, "project.name.already.exists");
	        	return false;
	        }
		}
		else {
			// edit existing project
			boolean overwrite2 = overwriteCheckBox.isSelected();
			importSettings.setValidationEnabled(overwrite2);
		}
			
		// The visibility checkbox decides the compute-visibility flag, separate from the
		// validation flag set from the overwrite checkbox above.
		importSettings.setComputeVisibility(this.visibilityCheckBox.isSelected());
		importSettings.setTimeZone(projectName);
		importSettings.setTimeFormat(descriptionField.getText().trim());
		
	    this.importDialog = new ImportingProjectRankDataDialog(this.importer);

	    CsvRankImporter importThread = new CsvRankImporter(this.importer);
	    // The listener is attached before start so the dialog receives every progress report from
	    // the thread.
	    importThread.setProgressListener(this.importDialog);
	    importThread.start();
	    this.importDialog.Display();
	    		
	    // Returns true once the importer is launched; the import's own outcome is reported through
	    // the dialog.
	    return true;
	}

	
	public void setActive(boolean active) {
	    
	}

	public JPanel getPanel() {
		JPanel panel = new JPanel (new BorderLayout());
		panel.add(createContentPanel(), BorderLayout.NORTH);
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0,20));
		// Must follow createContentPanel, which creates the text fields and checkboxes that
		// loadFields fills.
		loadFields();
		return panel;
	}
	
	private void loadFields() {
		if (this.importSettings.isImportEnabled()) {
			String path = importSettings.getInputFilePath();
			File file = new File(path);
			String name = file.getName();
			// The name is cut at the first dot, e.g. "ranks.backup.csv" gives "ranks"; a name
			// without a dot is kept whole.
			int i = name.indexOf(".");
			if (i != -1)
				name = name.substring (0, i);
			nameField.setText(name);
		}
		else {
			// An existing project's name and description are shown but cannot be edited, so
			// isCompleted validates the fixed name.
			nameField.setText(importer.getProjectName());
			descriptionField.setText(importer.getProject().getProjectDescription());
			nameField.setEditable(false);
			descriptionField.setEditable(false);
	        this.overwriteCheckBox.setSelected(importSettings.isValidationEnabled());
		}
		this.visibilityCheckBox.setSelected(importSettings.isComputeVisibility());
  	
	}

   private JPanel createOverwriteRow() {
        JPanel overwritePanel = new JPanel(  new FlowLayout(FlowLayout.LEFT, 0, 0));
        overwritePanel.setBorder(BorderFactory.createEmptyBorder());

        overwriteCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "overwrite.existing.date"));
        // Keeps the template's validation flag in step with every click, not only when the step
        // completes.
        overwriteCheckBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			 ChooseProjectNameStep.this.importSettings.setValidationEnabled(ChooseProjectNameStep.this.overwriteCheckBox.isSelected());
		} });
        overwritePanel.add(overwriteCheckBox);
     
        return overwritePanel;
    }
   
   private JPanel createVisibilityRow() {
        JPanel panel = new JPanel(  new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.setBorder(BorderFactory.createEmptyBorder());

        visibilityCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "compute.visibility"));
        visibilityCheckBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			 ChooseProjectNameStep.this.importSettings.setComputeVisibility(ChooseProjectNameStep.this.visibilityCheckBox.isSelected());
		} });
        panel.add(visibilityCheckBox);
     
        return panel;
   }

    /**
     * Two-column grid: labels right-aligned in column 0, text fields in column 1 taking all extra
     * width.
     */
    private Component createFieldsPanel() {
         JPanel         panel           = new JPanel(new GridBagLayout());
    	 JLabel         nameLabel       = new JLabel(LocalizedStrings.getString(bundle, "project.name") + ":");
         JLabel         descLabel       = new JLabel(LocalizedStrings.getString(bundle, "event.description") + ":");

         descriptionField = new JTextField();
         nameField      = new JTextField();
         
         GridBagConstraints constr      = new GridBagConstraints();
         
         constr.gridy  = 0;
         constr.gridx  = 0;
         constr.insets = new Insets( 4, 4, 4, 4 );
         constr.anchor = GridBagConstraints.EAST;
         
         panel.add( nameLabel, constr );
         
         constr.gridy++; 
         panel.add( descLabel, constr );

         // Going back to row 0 places each field beside its label rather than below them.
         constr.gridy  = 0;
         constr.gridx++;
         constr.weightx = 1.0d;
         constr.fill   = GridBagConstraints.HORIZONTAL;
         constr.anchor = GridBagConstraints.WEST;

         panel.add( nameField, constr );
         
         constr.gridy++;
         panel.add( descriptionField, constr );

         return panel;
   }

   /**
    * Rows stack vertically: the fields, the overwrite row only for an existing project, then the
    * visibility row.
    */
   private Component createContentPanel() {
	   JPanel panel = new JPanel(new GridBagLayout());

       GridBagConstraints constraints  = new GridBagConstraints();
       constraints.gridy  = 0;
       constraints.gridx  = 0;
       constraints.insets = new Insets( 4, 4, 4, 4 );
       constraints.anchor = GridBagConstraints.EAST;
       constraints.weightx = 1.0d;
       constraints.fill   = GridBagConstraints.HORIZONTAL;
       
       panel.add( createFieldsPanel(), constraints );
       
       if (!this.importSettings.isImportEnabled()) {
           constraints.gridy++;
           panel.add(createOverwriteRow(),constraints ); 
       }
       
       constraints.gridy++;
       panel.add(createVisibilityRow(),constraints );
	   
       return panel;
   }
	

}
