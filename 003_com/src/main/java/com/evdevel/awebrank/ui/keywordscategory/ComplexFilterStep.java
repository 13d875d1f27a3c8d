/*
 * Final step of the complex category wizard, where the user edits keyword filter rows in a
 * KeywordsCategoryPanel. getPanel builds the panel, seeded with the wizard's queries and the
 * category's current filter items. isCompleted then checks the rows and, on success, pushes the
 * queries and type 1 back into the wizard. getPanel must run before isCompleted, because
 * filterPanel is only assigned while the panel is built. A failed check leaves title key, message
 * key and type behind for getMessageTitle, getMessage and getMessageType to report.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.keywordscategory.rows.KeywordRowsPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComplexFilterStep implements WizardStep {
	
	private ComplexCategoryWizard categoryWizard;
	
	private KeywordsCategoryPanel filterPanel;
	
	private String titleKey;
	
	private String messageKey;
	
	/**
	 * Stays 0 until isCompleted rejects the rows, then becomes 2 for both the empty and the
	 * duplicate case; nothing resets it after a later success.
	 */
	private int messageType;
	
	public ComplexFilterStep(ComplexCategoryWizard categoryWizard) {
		this.categoryWizard = categoryWizard;
	}

	public boolean isVisible() {
		return true;
	}

	public LinkList getHelpContext() {
		LinkList helpLinks = new LinkList();
		helpLinks.addLink(ContextHelpCatalog.getContextHelp("keyword-complex-category", null));
		return helpLinks;
	}

	public String getDescription() {
		return UserInterface.GetSimpleResource("kw.categ.new.complex.description"); 
	}

	public String getHelpText() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	public int getMessageType() {
		return messageType;
	}

	public String getMessageTitle() {
		return UserInterface.GetSimpleResource(titleKey);
	}

	public Object getMessage() {
		return UserInterface.GetSimpleResource(messageKey);
	}

	/**
	 * Each call builds a new panel and replaces filterPanel, so isCompleted always reads the panel
	 * built most recently.
	 */
	public JPanel getPanel() {	
		
		return buildPanel();
	}

	public String getTitle() {
		return null;
	}

	public void onActivate() {
		
	}

	public boolean isLastPage() {
		return true;
	}

	/**
	 * getQueryCount returns status codes as well as counts: empty and duplicate block completion
	 * and set the message keys that getMessageTitle and getMessage read back.
	 */
	public boolean isCompleted() {
		int count = filterPanel.getQueryCount();
		if(count == KeywordRowsPanel.STATUS_EMPTY) {	
			titleKey = "insert.keyword.title";
			messageKey = "insert.keyword.message";
			messageType = 2;
			return false;
		} else if(count == KeywordRowsPanel.STATUS_DUPLICATE) {	
			titleKey = "insert.nonduplicate.keyword.title";
			messageKey = "insert.nonduplicate.keyword.message";
			messageType = 2;
			return false;
		} else {
			// Any other count is accepted. Type 1 is what ListSelectionAction in the manager shows
			// as complex, since it reports simple only for type 0.
			categoryWizard.setFilterItems(filterPanel.getQueries());
			categoryWizard.setType(1);	
		}	
		return true;
	}

	public void setActive(boolean isActive) {
		
	}



	private JPanel buildPanel(){
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints cc = new GridBagConstraints();
		cc.gridx = 0;
        cc.fill = GridBagConstraints.HORIZONTAL;
		JLabel descriptionLabel = new JLabel(UserInterface.GetSimpleResource("kw.categ.new.complex.text"));
		descriptionLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		cc.gridy = 0;
		panel.add(descriptionLabel, cc);
		// The category's stored filter items preload the rows, so editing an existing category
		// starts from its current filters.
		filterPanel = new KeywordsCategoryPanel(categoryWizard.getQueries(), 
				categoryWizard.getCategory().GetFilterItems());
		// Row 1 gets both weights and BOTH fill, so the filter editor takes all spare space while
		// the label in row 0 only stretches sideways.
		cc.fill = GridBagConstraints.BOTH;
        cc.weighty = 1;
        cc.weightx = 1;
		cc.gridy ++;
		panel.add(filterPanel.createPanel(), cc);
		return panel;
	}



}
