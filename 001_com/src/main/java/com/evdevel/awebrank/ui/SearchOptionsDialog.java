/*
 * Builds a modal dialog for setting a search engine's status to active or inactive and, when an
 * option index is given, choosing between web search, a language and a country. The caller passes
 * the current status, option index and language and country code arrays, then calls showDialog,
 * which blocks until OK or Cancel hides the dialog. Afterwards isActive and getSelectedOption
 * return the result. OK copies the radio buttons back into the fields, while Cancel keeps the
 * values passed in. The language and country buttons appear only for non-null arrays and are
 * labelled from the search engine bundle.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class SearchOptionsDialog
{
	private final Project project;
	private final ResourceBundle bundle;
	private final UserInterface ui;
	private final Logger logger;

	private JRadioButton activeButton;
	private JRadioButton inactiveButton;
	private JPanel statusPanel;
	private JPanel optionPanel;

	private JRadioButton webButton;
	private JRadioButton languageButton;
	private JRadioButton countryButton;

	/**
	 * 0 is web search, 1 language and 2 country, matching the mapping in the OK handler. -1 means
	 * no option choice applies.
	 */
	private int selectedOption;
	private boolean active;

	/**
	 * Only the first element of each array is used, to build a button label. A null array hides
	 * the matching button.
	 */
	private String[] countries;
	private String[] languages;

	public SearchOptionsDialog(Project project, UserInterface ui, ResourceBundle bundle,
			Logger logger, int selectedOption, boolean active, String[] countries,
			String[] languages)
	{
		this.project = project;
		this.ui = ui;
		this.bundle = bundle;
		this.logger = logger;

		this.selectedOption = selectedOption;
		this.active = active;

		this.countries = countries;
		this.languages = languages;
	}

	public void showDialog(String title)
	{
		final JDialog dialog = new JDialog();
		dialog.setTitle(title);
		// Being modal, dialog.show() below blocks until OK or Cancel hides the dialog, so the
		// getters are only meaningful after showDialog returns.
		dialog.setModal(true);

		JPanel contentPane = new JPanel(new GridBagLayout());		
		Insets paddings = UserInterface.getPaddingInsets();
		contentPane.setBorder(BorderFactory.createEmptyBorder(paddings.top,paddings.left,paddings.bottom,paddings.right));
		dialog.setContentPane(contentPane);

		GridBagConstraints mainGc = new GridBagConstraints();
		int gridy = 0;

		// Row 0 holds the main panel spanning both columns and taking all extra space. Row 1 holds
		// help on the left and OK/Cancel on the right.
		JPanel centralPanel = createMainPanel();
		mainGc.gridx = 0;
		mainGc.gridy = gridy;
		mainGc.gridwidth = 2;
		mainGc.weightx = 1.0;
		mainGc.weighty = 1.0;
		mainGc.insets = new Insets(4, 4, 4, 4);
		mainGc.fill = GridBagConstraints.BOTH;
		contentPane.add(centralPanel, mainGc);

		gridy++;
		JButton helpButton = new JButton(LocalizedStrings.format(this.bundle, "button.help"));
		// A missing help ID is logged and the dialog still opens, though the help button may then
		// have no help action.
		try
		{
			HelpBroker broker = ui.GetHelpBroker();
			broker.setCurrentID("se");
			broker.enableHelpOnButton(helpButton, "se", broker.getHelpSet());
		}
		catch (BadIDException idEx)
		{
			this.logger.log(Level.SEVERE, LocalizedStrings.format(this.bundle, 
				"help.itemnotfound"), idEx);
		}

		mainGc.gridx = 0;
		mainGc.gridy = gridy;
		mainGc.gridwidth = 1;
		mainGc.weighty = 0.0;
		mainGc.fill = GridBagConstraints.NONE;
		mainGc.anchor = GridBagConstraints.WEST;
		contentPane.add(helpButton, mainGc);

		//ok/cancel buttons panel
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		JButton okButton = new JButton(this.bundle.getString("addressbook.dialog.ok"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// If no option button is selected, selectedOption keeps its previous value.
				active = activeButton.isSelected();
				// -1 means the option panel is hidden
				if (selectedOption != -1)
				{
					if (webButton.isSelected())
					{
						selectedOption = 0;
					}
					else if (languageButton.isSelected())
					{
						selectedOption = 1;
					}
					else if (countryButton.isSelected())
					{
						selectedOption = 2;
					}
				}				
				dialog.setVisible(false);
			}
		});
		buttonsPanel.add(okButton);

		JButton cancelButton = new JButton(this.bundle.getString("addressbook.dialog.cancel"));
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		buttonsPanel.add(cancelButton);
		mainGc.gridx = 1;
		mainGc.gridy = gridy;
		mainGc.weightx = 0.0;
		contentPane.add(buttonsPanel, mainGc);

		// Must run after createMainPanel, because it sets text, visibility and selection on the
		// buttons and panels built there.
		refreshControls();

		dialog.pack();
		dialog.setLocationRelativeTo(ui.getFrame());
		dialog.show();
	}

	public boolean isActive()
	{
		return active;
	}

	public int getSelectedOption()
	{
		return selectedOption;
	}

	private JPanel createMainPanel()
	{
		JPanel contentPanel = new JPanel(new GridBagLayout());

		//grouping panel
		JPanel groupingPanel = new JPanel(new GridBagLayout());
		GridBagConstraints mainGc = new GridBagConstraints();
		mainGc.gridx = 1;
		mainGc.gridy = 1;
		mainGc.gridheight = 1;
		mainGc.weightx = 1.0;
		mainGc.weighty = 1.0;
		mainGc.fill = GridBagConstraints.BOTH;
		mainGc.insets = new Insets(0, 0, 0, 0);
		contentPanel.add(groupingPanel, mainGc);

		//status panel
		mainGc.gridx = 0;
		mainGc.gridy = 0;
		mainGc.weightx = 1.0;
		mainGc.weighty = 1.0;
		mainGc.gridheight = 1;
		mainGc.insets = new Insets(4, 4, 4, 4);
		mainGc.fill = GridBagConstraints.BOTH;

		// The status panel sits above the option panel inside the grouping panel.
		statusPanel = createStatusPanel();
		groupingPanel.add(statusPanel, mainGc);

		mainGc.gridx = 0;
		mainGc.gridy = 1;
		optionPanel = createOptionPanel();
		groupingPanel.add(optionPanel, mainGc);

		return contentPanel;
	}

	private JPanel createOptionPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		TitledBorder border = new TitledBorder(LocalizedStrings.format(this.bundle,
				"seoption.option"));
		panel.setBorder(border);

		GridBagConstraints gc = new GridBagConstraints();

		webButton = new JRadioButton(LocalizedStrings.format(this.bundle, "seoption.websearch"));
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.NONE;
		panel.add(webButton, gc);

		languageButton = new JRadioButton(LocalizedStrings.format(this.bundle,
				"seoption.language"));
		gc.gridx = 0;
		gc.gridy = 1;
		panel.add(languageButton, gc);

		countryButton = new JRadioButton(LocalizedStrings.format(this.bundle,
				"seoption.country"));
		gc.gridx = 0;
		gc.gridy = 2;
		panel.add(countryButton, gc);

		// The group makes the three choices mutually exclusive. None is selected until
		// refreshControls applies selectedOption.
		ButtonGroup group = new ButtonGroup();
		group.add(webButton);
		group.add(languageButton);
		group.add(countryButton);

		return panel;
	}

	private void refreshControls()
	{
		String language = null;
		String country = null;

		if (languages != null)
		{
			language = languages[0];
		}
		if (countries != null)
		{
			country = countries[0];
		}

		// Loaded through the class loader of the project's first search engine, so the bundle is
		// found on that engine's classpath. It supplies the "language.<code>" and "country.<code>"
		// labels, so code "de" shows the seoption.language text followed by the language.de text.
		ResourceBundle seBundle = ResourceBundle.getBundle(
				"com.evdevel.awebrank.searchengine.SearchEngine", Locale.getDefault(),
				this.project.GetSearchEngineManager().getSearchEngines().get(0).getClass().getClassLoader());

		if (language != null)
		{

			this.languageButton.setText(LocalizedStrings.format(this.bundle, "seoption.language")
					+ " " + LocalizedStrings.format(seBundle, "language." + language));
			this.languageButton.setVisible(true);
		}
		else
		{
			this.languageButton.setVisible(false);
		}

		if (country != null)
		{
			this.countryButton.setText(LocalizedStrings.format(this.bundle, "seoption.country")
					+ " " + LocalizedStrings.format(seBundle, "country." + country));
			this.countryButton.setVisible(true);
		}
		else
		{
			this.countryButton.setVisible(false);
		}

		TitledBorder border = new TitledBorder(LocalizedStrings.format(this.bundle,
				"option.sestatus"));
		statusPanel.setBorder(border);

		this.activeButton.setSelected(this.active);
		this.inactiveButton.setSelected(!this.active);

		// -1 hides the whole option panel, and 0 to 2 select the matching button. Any other value
		// leaves all option buttons unselected.
		if (this.selectedOption == -1)
		{
			optionPanel.setVisible(false);
		}
		else
		{
			switch (this.selectedOption)
			{
				case -1:
					optionPanel.setVisible(false);
					break;
				case 0:
					this.webButton.setSelected(true);
					break;
				case 1:
					this.languageButton.setSelected(true);
					break;
				case 2:
					this.countryButton.setSelected(true);
					break;
			}
		}
	}

	private JPanel createStatusPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		// Created with an empty title; refreshControls sets the localized title later.
		TitledBorder border = new TitledBorder("");
		panel.setBorder(border);

		GridBagConstraints gc = new GridBagConstraints();

		activeButton = new JRadioButton(LocalizedStrings.format(this.bundle, "option.active"));
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.weighty = 0.0;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.fill = GridBagConstraints.BOTH;
		panel.add(activeButton, gc);

		inactiveButton = new JRadioButton(LocalizedStrings.format(this.bundle, "option.inactive"));
		gc.gridx = 0;
		gc.gridy = 1;
		panel.add(inactiveButton, gc);

		ButtonGroup group = new ButtonGroup();
		group.add(activeButton);
		group.add(inactiveButton);
		return panel;
	}
}
