/*
 * Wizard step that turns the CSV field names held in the shared import template into a sorted list
 * of queries and shows them in an EditQueries editor. getPanel builds the editor and a fresh
 * options map. isCompleted then reads the edited lists back and writes the queries, any inactive
 * queries and that options map into the template, so getPanel must run before isCompleted.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.imports.csv.CsvImportWizardStep;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.EditQueries;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;

/*****************************************************************
* <p>Title: ChooseKeywordsStep.java</p>
* <p>Description: represents a wizardStep for the Import CSV Wizard
 * contains the widgets for a user to choose the keywords
 
******************************************************************/

public class ChooseKeywordsStep implements WizardStep {

	// instance vars
	private HashMap                    options;
	private CsvImportWizardStep        importer;
	private ImportCsvTemplate          importSettings;
	private static final ResourceBundle bundle = Application.getResourceBundle();


	/**
	 * Created only in getPanel; isCompleted calls it without a null check.
	 */
	private EditQueries queriesEditor; 

	/**
	 * Caches the importer's template so later steps read and write the same settings object.
	 */
	public ChooseKeywordsStep(CsvImportWizardStep importer) {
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
	    return LocalizedStrings.getString(bundle, "choose.csv.keywords.desc");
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

	/**
	 * Fixed error text, used when isCompleted refuses an empty keyword list.
	 */
	public Object getMessage() {
	    return LocalizedStrings.getString(bundle,"choose.keyword.error");
	}


	public JPanel getPanel() {
		JPanel panel = new JPanel (new BorderLayout());
		// A new map per panel build; the same instance is handed to the editor and later stored by
		// setValueMap.
		options = new HashMap();
		Project project = null;
		boolean oldEdit = true;
		// When import is not enabled the importer's project is passed and oldEdit is false;
		// otherwise the editor gets a null project and oldEdit true.
		if (!importSettings.isImportEnabled()) {
			project = importer.getProject();
			oldEdit = false;
		}
		
		queriesEditor = new EditQueries(project, buildQueries(), null, importer.getDialog(), getOptions(), false, oldEdit);
		panel.add(queriesEditor.createMainPanel(), BorderLayout.CENTER);
		
		return panel;
	}

	public String getTitle() {
	    return "";
	}

	public void onActivate() {
		// nothing to do
	}

	public boolean isLastPage() {
	    return true;
	}

	public boolean isCompleted() {
		// Edits are flushed first so the lists read below reflect what the user changed.
		queriesEditor.saveChanges();
		AbstractList queries = queriesEditor.getOriginalQueries();
		// With no queries the step stays incomplete and the template is left unchanged.
		if (queries == null || queries.size() == 0)
			return false;
		importSettings.setQueries(queries);
		// Inactive queries are copied only when the editor has a list, so an earlier value is not
		// replaced with null.
		if(queriesEditor.getOriginalInactiveQueries()!=null)
			importSettings.setDomainPages(queriesEditor.getOriginalInactiveQueries());
		importSettings.setValueMap(getOptions());
	    return true;
	}

	
	public void setActive(boolean active) {
	    
	}

	/*
	 * the following methods build the items to display on the panel step
	 */

	private HashMap getOptions() {
		if (options == null) 
			options = new HashMap ();
		return options;
	}

	/* create the queries to be used for the search engine */
	private ArrayList buildQueries () {
		// The list from getFieldNames is sorted in place. A null list returns null, and an empty
		// list also gives null because queryList is only created on the first keyword.
		AbstractList keywords = importSettings.getFieldNames();
		if (keywords == null)
			return null;
		Collections.sort(keywords);
		
		ArrayList queryList = null;
		int i = 0;

		// Indices follow sorted order, e.g. fields "rank","date" become Query("date") index 0 and
		// Query("rank") index 1.
		for (String keyword : (AbstractList<String>)keywords) {
			Query query = new Query (keyword);
			query.SetIndex(i++);
			
			if (queryList == null)
				queryList = new ArrayList();
			queryList.add(query);
		}
		return queryList;
	}

	
}
