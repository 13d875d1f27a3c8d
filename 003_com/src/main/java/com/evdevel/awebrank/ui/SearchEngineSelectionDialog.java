/*
 * Modal dialog for marking preferred search engines. show copies each engine's name and preferred
 * flag into a map, builds a new tree panel over that map, and builds the dialog on the first call,
 * or on later calls only swaps in the new tree. OK writes the map's flags back into the engines,
 * while Cancel only hides the dialog. Since the map is rebuilt on every show, edits left by a
 * cancel do not carry over.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public class SearchEngineSelectionDialog
{

	private EscapeDialog dialog;
	private ResourceBundle resources;
	private SearchEngineSelectionTreePanel treePanel;
	private JPanel treeContainer;
	private ArrayList engines;
	/**
	 * Keyed by engine name; engines sharing a name share one entry, and the last copied flag wins.
	 */
	private HashMap preferences = new HashMap();

	SearchEngineSelectionDialog(ArrayList engines)
	{
		resources = Application.getResourceBundle();
		this.engines = engines;
	}

	public void show()
	{
		// Cleared so that flags from an earlier, possibly cancelled, showing are dropped.
		preferences.clear();

		for (Iterator iterator = engines.iterator(); iterator.hasNext();)
		{
			SelectSearchEngines.SEProperties engineProperties = (SelectSearchEngines.SEProperties) iterator.next();
			preferences.put(engineProperties.GetName(), engineProperties.GetPrefered());
		}

		// Built before buildDialog, which places this panel, so it must exist before the first
		// build.
		treePanel = new SearchEngineSelectionTreePanel(preferences);
		if (dialog == null)
			buildDialog();
		else
			refreshTreePanel();
		// Packed again each time, so the size fits the new tree.
		dialog.pack();
		dialog.setLocationRelativeTo(UserInterface.getMainFrame());
		dialog.setVisible(true);
	}

	private void refreshTreePanel()
	{
		// The old tree is removed first, so only the latest one is shown.
		treeContainer.removeAll();
		treeContainer.add(treePanel.createPanel(), BorderLayout.CENTER);
	}

	private void buildDialog()
	{
		String title = LocalizedStrings.getString(resources, "se.select.selectprefered.title");
		// Modal, so setVisible(true) in show blocks until OK or Cancel hides the dialog.
		dialog = new EscapeDialog(UserInterface.getMainFrame(), title, true);
		JPanel mainPanel = new JPanel(new GridBagLayout());
		Insets paddingInsets = UserInterface.getPaddingInsets();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(paddingInsets.top, paddingInsets.left, paddingInsets.bottom,
		    paddingInsets.right));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;

		// The tree spans both columns and takes all spare space in both directions.
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(4, 4, 4, 4);

		gbc.fill = GridBagConstraints.BOTH;

		treeContainer = new JPanel(new BorderLayout());
		treeContainer.add(treePanel.createPanel(), BorderLayout.CENTER);
		mainPanel.add(treeContainer, gbc);

		JButton helpButton = new JButton(UserInterface.helpLabel);
		// A help setup failure is only logged, and the button is still added.
		try
		{
			UserInterface.getHelpDialog().enableButtonHelp("se", helpButton);
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
		}

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		mainPanel.add(helpButton, gbc);

		// One row holding OK and Cancel, with 8-pixel gaps.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));

		JButton okButton = new JButton(UserInterface.okLabel);
		okButton.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				for (Iterator iterator = engines.iterator(); iterator.hasNext();)
				{
					SelectSearchEngines.SEProperties engineProperties = (SelectSearchEngines.SEProperties) iterator
					    .next();
					// Each engine's flag is cast back to Boolean; a name missing from the map
					// yields null.
					engineProperties.SetPrefered((Boolean) preferences.get(engineProperties.GetName()));
				}
				dialog.setVisible(false);
			}
		});

		buttonPanel.add(okButton);

		JButton cancelButton = new JButton(UserInterface.cancelLabel);
		cancelButton.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent ae)
			{
				dialog.setVisible(false);
			}
		});

		buttonPanel.add(cancelButton);

		// The buttons sit right of the help button and get no extra width.
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 0;
		mainPanel.add(buttonPanel, gbc);

		dialog.setContentPane(mainPanel);
	}
}
