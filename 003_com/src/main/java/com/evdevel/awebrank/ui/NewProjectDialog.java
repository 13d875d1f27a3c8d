/*
 * Modal dialog asking for a project name, prefilled with "MyProject". showDialog blocks until OK,
 * Enter in the field or Cancel hides the dialog; the window's close button does nothing.
 * Afterwards the caller reads getResult and getName and can check the name with isValidProjectName
 * and isDuplicateName.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NewProjectDialog {
	private static final ResourceBundle bundle = Application.getResourceBundle();
	private JDialog dialog;
	private JDialog parent;
	private JTextField nameField;
	private JButton okButton;
	private JButton cancelButton;
	// 1 unless the dialog was cancelled, then 0
	private int result;
	
	public NewProjectDialog(JDialog parent) {
		this.parent = parent;
		dialog = new JDialog(this.parent, LocalizedStrings.getString(bundle, "project.name"), true);
		// Ignoring the close button means every way out goes through the handlers below, so result
		// always reflects the user's choice.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setContentPane(buildContent());	}	
	public void showDialog() {
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// Reset to 1 before each showing, so a reused dialog does not keep an earlier cancel.
		result = 1;		
		dialog.setVisible(true);
	}
	public String getName() {
		String name = null;
		if (nameField != null) {
			name = nameField.getText();
		}
		return name;
	}
	
	public boolean isValidProjectName(){
		return Project.isValidProjectName(nameField.getText());
	}
	
	public int getResult() {return result;}
	
	/**
	 * The comparison ignores case, so "myproject" matches an existing "MyProject"; a null name or
	 * a null project list counts as no duplicate.
	 */
	public boolean isDuplicateName() {
		String name = getName();
		if (name == null) {
			return false;
		}
		
		ArrayList projectNames = Application.GetApplicationStorage().getAvailableProjectNames();
		if (projectNames == null) {
			return false;
		}
		
		for (Iterator iter = projectNames.iterator(); iter.hasNext(); ) {
			String projectName = (String)iter.next();			
			if (name.compareToIgnoreCase(projectName) == 0) {
				return true;
			}
		}		
		
		return false;
	}
		
	private JPanel buildContent() {
		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints gbc = new GridBagConstraints();
		
		JLabel nameLabel = new JLabel(LocalizedStrings.getString(bundle, "project.name") + ":");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(4, 4, 4, 4);
		content.add(nameLabel, gbc);
		
		nameField = new JTextField("MyProject", 20);
		// Enter in the field hides the dialog like OK, leaving result at 1.
		nameField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}			
		});
		gbc.gridx = 1;				
		content.add(nameField, gbc);		
		
		JPanel buttonPanel = buildButtons();
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		content.add(buttonPanel, gbc);
		
		return content;
	}	
	
	private JPanel buildButtons() {
		JPanel buttons = new JPanel();
		okButton = new JButton(LocalizedStrings.getString(bundle, UserInterface.okLabel));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}			
		});
		buttons.add(okButton);
		cancelButton = new JButton(LocalizedStrings.getString(bundle, UserInterface.cancelLabel));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set in the same event as the hide, before showDialog's blocking call returns, so
				// the caller sees 0 after Cancel.
				dialog.setVisible(false);
				result = 0;
			}			
		});
		buttons.add(cancelButton);
		return buttons;
	}
}
