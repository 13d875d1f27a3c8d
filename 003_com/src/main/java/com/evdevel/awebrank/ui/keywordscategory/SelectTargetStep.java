/*
 * First step of the complex wizard: two radio buttons choose between a category for the current
 * project and one spread over several projects. getPanel preselects a button from the wizard's
 * isProjectScoped value and places a description under each button. isCompleted writes the current
 * choice back with setProjectScoped, which ProjectSelectStep reads later. isCompleted never
 * blocks, but it needs the buttons that only getPanel creates.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SelectTargetStep implements WizardStep {
	
	private AbstractCategoryPage categoryWizard;
	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private static final ResourceBundle resources = Application.getResourceBundle();
	private SelectRadioButton currentProjectButton;
	private SelectRadioButton multiProjectButton;
	
	public SelectTargetStep(AbstractCategoryPage categoryWizard) {
		this.categoryWizard = categoryWizard;
	}
	
	public boolean isVisible() {
		return false;
	}

	
	public LinkList getHelpContext() {
		LinkList helpLinks = new LinkList();
		helpLinks.addLink(ContextHelpCatalog.getContextHelp("trigger-type1", null));
		helpLinks.addLink(ContextHelpCatalog.getContextHelp("trigger-type2", null));
		return helpLinks;
	}

	
	public String getDescription() {
		return UserInterface.GetSimpleResource("keywords.categories.multi.title");
	}

	public String getHelpText() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	public int getMessageType() {
		return 0;
	}

	public String getMessageTitle() {
		return "";
	}

	public Object getMessage() {
		return null;
	}

	public JPanel getPanel() {
		// The same formatted phrase is inserted as the argument into both button labels.
		String dummy = LocalizedStrings.format(resources, "create.keywords.category.for");
		JPanel panel = new JPanel(new GridBagLayout());
		// The group keeps the two buttons mutually exclusive; each SelectRadioButton adds itself
		// to it in its constructor.
		ButtonGroup radioGrup = new ButtonGroup();
		currentProjectButton = new SelectRadioButton(LocalizedStrings.format(resources, "sch.target.currprj", new Object[] {dummy}), radioGrup);
		boolean isProjectScoped = categoryWizard.isProjectScoped();
		// The two buttons get opposite values, so exactly one starts selected.
		currentProjectButton.setSelected(isProjectScoped);
		multiProjectButton = new SelectRadioButton(LocalizedStrings.format(resources, "sch.target.multiprj", new Object[] {dummy}), radioGrup);
		multiProjectButton.setSelected(!isProjectScoped);
		GridBagConstraints gbc= new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Single column; row 0 holds the wrapped intro text, with 20 px of space above and 30
		// below.
		JLabel descriptionLabel = new JLabel(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.format(resources, "keywords.category.text"), false));
		gbc.gridx = 0;
		gbc.gridy = 0;
		descriptionLabel.setBorder(BorderFactory.createEmptyBorder(20,0,30,0));
		panel.add(descriptionLabel,gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		panel.add(currentProjectButton,gbc);

		
		// Row trace: current-project button at row 1, its description at 2 and a 10 px strut at 3.
		// Row 4 stays empty, another strut sits at 5, the multi-project button at 6, its
		// description at 7 and a strut at 8. Row 9 stays empty and the glue goes at 10. The empty
		// rows take no space in GridBagLayout.
		gbc.gridy++;
		JLabel description1 = new JLabel(
				AbstractUserInterface.wrapHtml(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "desc.simple")));
		// The 20 px left inset indents each description under its button.
		description1.setBorder(BorderFactory.createEmptyBorder(2,20,2,2));
		panel.add(description1,gbc);
		gbc.gridy++;
		panel.add(Box.createVerticalStrut(10),gbc);
		gbc.gridy++;
		
		gbc.fill = GridBagConstraints.HORIZONTAL;


		gbc.gridy++;
		panel.add(Box.createVerticalStrut(10),gbc);
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(multiProjectButton,gbc);
		gbc.gridy++;

		JLabel description2 = new JLabel(
				AbstractUserInterface.wrapHtml(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "desc.multiple")));
		description2.setBorder(BorderFactory.createEmptyBorder(2,20,2,2));
		panel.add(description2,gbc);
		gbc.gridy++;
		panel.add(Box.createVerticalStrut(10),gbc);
		gbc.gridy++;
		// Only the glue row gets weight and vertical fill, so it absorbs the extra height and
		// keeps the content at the top.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx= 0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.VERTICAL;
		panel.add(Box.createVerticalGlue(),gbc);

		// Adds 50 px margins on the left and right of the whole step.
		panel.setBorder(BorderFactory.createEmptyBorder(0,50,0,50));
		return panel;
	}

	public String getTitle() {
		return "";
	}

	public void onActivate() {
	}

	public boolean isLastPage() {
		return true;
	}

	/**
	 * Stores the scope on every call and always allows moving on, since one button is always
	 * selected.
	 */
	public boolean isCompleted() {
		boolean isCurrentProjectSelected = currentProjectButton.isSelected();
        categoryWizard.setProjectScoped(isCurrentProjectSelected);     
		return true;
	}

	public void setActive(boolean isActive) {

	}
	/**
	 * Radio button with its title in bold HTML. It cannot take focus and joins the given group as
	 * soon as it is created.
	 */
	private static class SelectRadioButton extends JRadioButton {
		public SelectRadioButton(String title, ButtonGroup grup) {
			super ("<html><b>" + title + "</b></html>");
			this.setFocusable(false);
			grup.add(this);
		}
	}

}
