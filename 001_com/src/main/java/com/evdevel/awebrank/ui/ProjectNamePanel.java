/*
 * Builds a one-row form with a label and a text field preset to "MyProject", and writes the
 * field's text to the project when saveName is called. The key listener keeps the last accepted
 * text in lastValidName and, when a typed character cannot be part of a Java identifier or the
 * text is already longer than 64 characters, puts that text back and locks the field until the key
 * is released. createPanel must run before the other methods, since they read nameField.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ProjectNamePanel
{
	private Project project;
	private JTextField nameField;
	private String lastValidName;

	public ProjectNamePanel(Project p)
	{
		project = p;
	}
	
	public JPanel createPanel()
	{
		JPanel p = new JPanel(new GridBagLayout());
		Border border = BorderFactory.createEmptyBorder(4, 4, 4, 4);
		p.setBorder(border);
		GridBagConstraints gbc = new GridBagConstraints();
		
		JLabel nameLabel = new JLabel("Project Name: ");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(4, 4, 4, 4);

		p.add(nameLabel,gbc);
		
		nameField = new JTextField("MyProject", 20);
		nameField.addKeyListener(new NameFieldListener());
		lastValidName = nameField.getText();
		gbc.gridx = 1;
		gbc.gridy = 0;
		p.add(nameField, gbc);
		
		return p;
	}
	
	public void saveName()
	{
		project.SetName(nameField.getText());
	}
	
	public boolean isNameAvailable()
	{
		return (!project.ProjectFound(nameField.getText()));
	}
	
	public String getName()
	{
		return nameField.getText();
	}
	
	class NameFieldListener implements KeyListener
	{
		public void keyPressed(KeyEvent e)
		{
		}

		/**
		 * Making the field read-only after resetting it stops the rejected character from being
		 * inserted; typing a space into "MyProject" leaves "MyProject". The length rule lets
		 * backspace and delete through, so an over-long name can still be shortened.
		 */
		public void keyTyped(KeyEvent ke)
		{
			char c = ke.getKeyChar();
			if (!Character.isJavaIdentifierPart(c))
			{
				nameField.setText(lastValidName);
				nameField.setEditable(false);
			}
			else if (nameField.getText().length() > 64 && c != KeyEvent.VK_BACK_SPACE && c != KeyEvent.VK_DELETE)
			{
				nameField.setText(lastValidName);
				nameField.setEditable(false);
			}
		}
		
		/**
		 * Runs after every key, accepted or not: it records the current text as the new fallback
		 * and unlocks the field for the next keystroke.
		 */
		public void keyReleased(KeyEvent e)
		{
			lastValidName = nameField.getText();
			nameField.setEditable(true);
		}
	}
}
