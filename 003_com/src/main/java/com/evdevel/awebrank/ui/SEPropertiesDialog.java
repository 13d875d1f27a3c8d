/*
 * Shows a modal Swing dialog for editing one search engine's settings: active or inactive status,
 * importance, results per page, sleep and delay overrides, and a custom name when the engine
 * supports one. The constructor captures the incoming SEProperties and looks up the engine.
 * showDialog builds every control, fills them through loadFields, and blocks until OK or Cancel
 * hides the window. After that, the caller reads buildProperties, which assembles a new
 * SEProperties or returns null on cancel, and can also read the results-per-page and state
 * getters. buildProperties must not run before showDialog, because the controls it reads are
 * created there.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngineBaseName;
import com.evdevel.ui.JCombo;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class SEPropertiesDialog
{
	/**
	 * Only the OK handler sets this, and only after its checks pass. Cancel or closing the window
	 * leaves it false, so buildProperties returns null.
	 */
	private boolean confirmed = false;

	private final ResourceBundle resources;

	private final String engineName;

	/**
	 * Source for loadFields. buildProperties also copies the display name, country, language and
	 * category from it into the new result unchanged.
	 */
	private SelectSearchEngines.SEProperties properties;

	private JRadioButton activeRadio, inactiveRadio;

	private JPanel statusPanel;

	private JRadioButton globalPageRadio;

	private JComboBox globalResultsCombo;

	private JRadioButton projectPageRadio;

	private JComboBox projectResultsCombo;

	/**
	 * Values offered in both results combos. When this is null, the results panel is never built
	 * and buildProperties produces no project info.
	 */
	private int[] resultsOptions;

	private boolean useGlobalResults;

	/**
	 * Both start with the incoming values. buildProperties overwrites each one with the parsed
	 * combo choice, so the public getters report the confirmed numbers.
	 */
	private int globalResultsPerPage, projectResultsPerPage;

	/**
	 * Holds 1 for active and 2 for inactive, as loadFields reads it. ActiveStateListener updates
	 * it on each radio click, even if the dialog is later cancelled.
	 */
	private int selectedState;

	private JSpinner importanceSpinner;

	private JComboBox importanceCombo;

	private JCheckBox defaultCheckBox;

	private JCheckBox overrideSleepCheckBox;

	private PausePerformancePanel delayPanel;

	private JButton resetButton;

	private JPanel performancePanel;

	private JPanel customNamePanel;

	private JTextField customNameField;

	/**
	 * Looked up by the engine name. hasBaseName is true only when this implements
	 * ISearchEngineBaseName; that flag gates the custom-name panel and the cast inside it.
	 */
	private ISearchEngine searchEngine;

	private boolean hasBaseName = false;

	private SelectSearchEngines.SEProperties result;

	/**
	 * Importance presets, added to the combo in this order: very high at index 0 through custom at
	 * index 5. selectImportance and updateImportanceSpinner depend on these index positions, so
	 * reordering the addItem calls requires matching changes there.
	 */
	public final static int IMPORTANCE_VERY_HIGH = 1000;

	public final static int IMPORTANCE_HIGH = 700;

	public final static int IMPORTANCE_LESS = 500;

	public final static int IMPORTANCE_NORMAL = 300;

	public final static int IMPORTANCE_ORDINARY = 0;

	/**
	 * Marks the custom entry. It is never written into the spinner; getImportanceLabel handles it
	 * through its default branch.
	 */
	public final static int IMPORTANCE_CUSTOM = -1;

	/**
	 * Only copies state here. Every Swing control stays null until showDialog builds it.
	 */
	public SEPropertiesDialog(SelectSearchEngines.SEProperties properties, int[] resultsOptions)
	{
		this.engineName = properties.GetName();
		this.properties = properties;
		this.resultsOptions = resultsOptions;
		this.useGlobalResults = properties.GetUseGlobalResultsPerPage();
		this.globalResultsPerPage = properties.GetGlobalResultsPerPage();
		this.projectResultsPerPage = properties.GetProjectResultsPerPage();
		this.resources = Application.getResourceBundle();
		this.selectedState = properties.getSelected();
		this.searchEngine = SearchEngineRegistry.getInstance()
				.getEngineBySubName(this.engineName);
		this.hasBaseName = searchEngine instanceof ISearchEngineBaseName;
	}

	public int getProjectResultsPerPage()
	{
		return projectResultsPerPage;
	}

	public int getGlobalResultsPerPage()
	{
		return globalResultsPerPage;
	}

	/**
	 * Stacks rows down the gridy axis: the importance panel, the performance panel, the optional
	 * custom-name panel, then a last row with Help on the left and OK/Cancel on the right. Because
	 * the dialog is modal, setVisible(true) at the end blocks until a button hides it.
	 */
	public void showDialog(String dialogTitle, Integer importance)
	{
		final JDialog dialog = new JDialog(UserInterface.getMainFrame());
		dialog.setTitle(dialogTitle);
		dialog.setModal(true);
		final JPanel dialogPanel = new JPanel(new GridBagLayout());
		Insets insets = UserInterface.getPaddingInsets();
		dialogPanel.setBorder(BorderFactory.createEmptyBorder(insets.top,
				insets.left, insets.bottom, insets.right));
		dialog.setContentPane(dialogPanel);

		GridBagConstraints c = new GridBagConstraints();

		// Creates the status radios, spinner, combo and default checkbox that loadFields later
		// dereferences, so it has to run before loadFields.
		JPanel importancePanel = createImportancePanel();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(4, 4, 4, 4);
		c.fill = GridBagConstraints.BOTH;
		dialogPanel.add(importancePanel, c);

		// bottom panel
		JButton helpButton = new JButton(UserInterface.helpLabel);
		// If help registration fails, the failure is logged at INFO and the dialog still opens
		// with the button.
		try
		{
			UserInterface.getHelpDialog().enableButtonHelp("se", helpButton);
		}
		catch (Exception e3)
		{
			AbstractApplication.log(Level.INFO, "Help problem "
					+ e3.getMessage());
		}
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		// Creates overrideSleepCheckBox and delayPanel, which the OK handler and loadFields both
		// use.
		dialogPanel.add(createPerformancePanel(), c);

		if (this.hasBaseName)
		{
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			dialogPanel.add(createCustomNamePanel(), c);
		}

		// The last row uses weighty 0 so extra height goes to the panels above. gridwidth 1 lets
		// the help button and the button pair share the row.
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		dialogPanel.add(helpButton, c);

		JPanel bottomPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		JButton okButton = new JButton(UserInterface.okLabel);
		okButton.addActionListener(new ActionListener()
		{
			private void showPauseWarning()
			{
				String warningString = LocalizedStrings
						.getString(resources, "pref.tab.pausewarningtext1");
				String titleStr = LocalizedStrings.getString(resources,
						"warning");
				JOptionPane.showMessageDialog(dialog, warningString,
						titleStr, JOptionPane.PLAIN_MESSAGE);
			}

			public void actionPerformed(ActionEvent arg0)
			{
				// Validation runs only while the override is ticked. Both pause fields must be
				// non-empty and From must be less than To: for example, From 5 and To 10 passes,
				// while From 10 and To 10 warns. Any failure shows a message and returns without
				// closing.
				if (overrideSleepCheckBox.isSelected())
				{
					String pause1 = delayPanel.getPauseTo();
					String pause2 = delayPanel.getPauseFrom();
					if (pause2.length() == 0 || pause1.length() == 0)
					{
						showPauseWarning();
						return;
					}
					int p1 = Integer.parseInt(pause1);
					int p2 = Integer.parseInt(pause2);
					// p2 holds the From value and p1 holds the To value, so this rejects equal or
					// reversed ranges.
					if (p2 >= p1)
					{
						String warningString = LocalizedStrings.getString(
								resources, "pref.tab.pausewarningtext");
						String titleStr = LocalizedStrings.getString(resources,
								"warning");
						JOptionPane.showMessageDialog(dialog, warningString,
								titleStr, JOptionPane.PLAIN_MESSAGE);
						return;
					}
					// Each of these four parses is only a check; its value is discarded. A
					// NumberFormatException shows the same warning as an empty pause field.
					try
					{
						Integer.parseInt(delayPanel.getSleepMinutes());
						Integer.parseInt(delayPanel.getKeyMinEvery());
						Integer.parseInt(delayPanel.getMinutes());
						Integer.parseInt(delayPanel.getWaitFor());
					}
					catch (NumberFormatException e)
					{
						showPauseWarning();
						return;
					}
				}
				confirmed = true;
				// The dialog is hidden rather than disposed, which releases the blocked setVisible
				// call in showDialog so the caller can continue.
				dialog.setVisible(false);
			}
		});
		bottomPanel.add(okButton);
		JButton cancelButton = new JButton(UserInterface.cancelLabel);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// Hides the dialog without setting confirmed, so buildProperties will return null.
				dialog.setVisible(false);
			}
		});
		bottomPanel.add(cancelButton);
		c.gridx = 1;
		c.weightx = 0;
		dialogPanel.add(bottomPanel, c);

		// Runs after every panel exists and before pack, so the preferred sizes reflect the loaded
		// text.
		loadFields();
		dialog.pack();
		dialog.setLocationRelativeTo(UserInterface.getMainFrame());
		dialog.setVisible(true);
	}

	public int getSelectedState()
	{
		return selectedState;
	}

	/**
	 * Nests an inner grid holding the status panel, then the importance row (spinner, preset
	 * combo, set-as-default checkbox), then the results panel when results options were supplied.
	 */
	private JPanel createImportancePanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		JPanel automatePanel = new JPanel(new GridBagLayout());
		c.gridx = 1;
		c.gridy = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		panel.add(automatePanel, c);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridheight = 1;
		c.insets = new Insets(4, 4, 4, 4);
		c.fill = GridBagConstraints.BOTH;

		statusPanel = createActivePanel();
		automatePanel.add(statusPanel, c);

		c.gridy++;

		// The range 0 to 1000 in steps of 1 spans the presets from ORDINARY (0) to VERY_HIGH
		// (1000).
		importanceSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
		importanceCombo = new JCombo();
		importanceCombo.addItem(Integer.valueOf(IMPORTANCE_VERY_HIGH));
		importanceCombo.addItem(Integer.valueOf(IMPORTANCE_HIGH));
		importanceCombo.addItem(Integer.valueOf(IMPORTANCE_LESS));
		importanceCombo.addItem(Integer.valueOf(IMPORTANCE_NORMAL));
		importanceCombo.addItem(Integer.valueOf(IMPORTANCE_ORDINARY));
		importanceCombo.addItem(Integer.valueOf(IMPORTANCE_CUSTOM));
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one. Ignoring DESELECTED means only the new item reaches
		// updateImportanceSpinner.
		importanceCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				if (ie.getStateChange() == ItemEvent.DESELECTED)
				{
					return;
				}
				updateImportanceSpinner((Integer) importanceCombo
						.getSelectedItem());
			}
		});

		// Replaces the raw integer with its localized label and colours unselected rows by
		// importance level, so the custom entry -1 shows as the custom text.
		importanceCombo.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				Component comp = super.getListCellRendererComponent(list,
						value, index, isSelected, cellHasFocus);
				setText(getImportanceLabel(((Integer) value), true));

				if (!isSelected)
				{
					setForeground(getImportanceColor(((Integer) value)));
				}
				return comp;
			}
		});
		String defStr = LocalizedStrings.getString(Application
				.getResourceBundle(), "set.as.default");
		defaultCheckBox = new JCheckBox(defStr);

		JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel3.add(new JLabel(LocalizedStrings.getString(resources,
				"search.importance")));
		panel3.add(Box.createHorizontalStrut(3));
		panel3.add(importanceSpinner);
		panel3.add(Box.createHorizontalStrut(3));
		panel3.add(importanceCombo);

		panel3.add(Box.createHorizontalStrut(3));
		panel3.add(defaultCheckBox);
		panel3.setBorder(BorderFactory.createTitledBorder(LocalizedStrings
				.getString(resources, "search.importance")));

		automatePanel.add(panel3, c);

		if (resultsOptions != null)
		{
			c.gridx = 0;
			c.gridy++;
			automatePanel.add(createResultsPanel(), c);
		}
		return panel;
	}

	/**
	 * Adds each option as text, then selects the stored count by matching its string; for example,
	 * a stored 20 selects "20".
	 */
	private void populateProjectResults()
	{
		// This combo exists only after createResultsPanel, which runs only when resultsOptions is
		// non-null.
		if (projectResultsCombo == null)
		{
			return;
		}
		for (int i = 0; i < resultsOptions.length; i++)
		{
			projectResultsCombo.addItem(Integer.toString(resultsOptions[i]));
		}
		projectResultsCombo.setSelectedItem(Integer
				.toString(projectResultsPerPage));
	}

	private void populateGlobalResults()
	{
		if (globalResultsCombo == null)
		{
			return;
		}
		for (int i = 0; i < resultsOptions.length; i++)
		{
			globalResultsCombo.addItem(Integer.toString(resultsOptions[i]));
		}
		globalResultsCombo.setSelectedItem(Integer
				.toString(globalResultsPerPage));
	}

	/**
	 * Both radios sit in one ButtonGroup, so exactly one of the global and project rows is chosen.
	 * The initial choice comes from useGlobalResults, and the glue at weightx 1 on each row
	 * absorbs the extra width.
	 */
	private JPanel createResultsPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings
				.getString(resources, "options.menu")));
		ButtonGroup group = new ButtonGroup();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		globalPageRadio = new JRadioButton(LocalizedStrings.getString(resources,
				"global.page.option"), this.useGlobalResults);
		group.add(globalPageRadio);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		panel.add(globalPageRadio, c);
		globalResultsCombo = new JCombo();
		c.gridx++;
		c.weightx = 0;
		panel.add(globalResultsCombo, c);
		populateGlobalResults();
		// Only warns; the chosen value is kept. The warning appears when the engine is named
		// Yahoo, the stored UseYahooApi flag is on, and the choice is anything other than 10.
		globalResultsCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String val = (String) globalResultsCombo.getSelectedItem();
				boolean useAPI = Application.GetApplicationStorage()
						.getBoolean("UseYahooApi", false);
				if (engineName.equals("Yahoo") && useAPI)
				{
					if (!val.equals("10"))
					{
						JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
								LocalizedStrings.format(resources,
										"google.api.warning", "Yahoo"),
								LocalizedStrings.getString(resources, "warning"),
								JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		c.gridx++;
		c.weightx = 1.0;
		panel.add(Box.createHorizontalGlue(), c);

		projectPageRadio = new JRadioButton(LocalizedStrings.getString(resources,
				"project.page.option"), !this.useGlobalResults);
		group.add(projectPageRadio);
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		panel.add(projectPageRadio, c);
		projectResultsCombo = new JCombo();
		c.gridx++;
		c.weightx = 0;
		panel.add(projectResultsCombo, c);
		populateProjectResults();
		// Applies the same check as the global combo, but to the per-project choice.
		projectResultsCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String val = (String) projectResultsCombo.getSelectedItem();
				boolean useAPI = Application.GetApplicationStorage()
						.getBoolean("UseYahooApi", false);
				if (engineName.equals("Yahoo") && useAPI)
				{
					if (!val.equals("10"))
					{
						JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
								LocalizedStrings.format(resources,
										"google.api.warning", "Yahoo"),
								LocalizedStrings.getString(resources, "warning"),
								JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		c.gridx++;
		c.weightx = 1.0;
		panel.add(Box.createHorizontalGlue(), c);
		return panel;
	}

	/**
	 * Copies the incoming properties into the controls. It relies on showDialog having already
	 * built every panel.
	 */
	private void loadFields()
	{
		TitledBorder border = new TitledBorder(LocalizedStrings.getString(
				resources, "status"));
		// Replaces the blank titled border that createActivePanel set with the localized status
		// title.
		statusPanel.setBorder(border);

		// 1 = active, 2 = inactive
		activeRadio.setSelected(selectedState == 1);
		// Any other state, such as 0, leaves both radios unselected.
		inactiveRadio.setSelected(selectedState == 2);
		
		delayPanel.setPauseFrom(Integer.toString(properties
				.GetRandomDelayStart()));
		delayPanel.setPauseTo(Integer.toString(properties.GetRandomDelayEnd()));

		delayPanel.setKeywordSelected(properties.GetSleepOnSearch());
		delayPanel.setSleepMinutes(Integer.toString(properties
				.GetSleepOnSearchMinutes()));
		delayPanel.setKeyMinEvery(Integer.toString(properties
				.GetSleepOnSearchLimit()));
		delayPanel.setPerformanceSelected(properties.GetSleepOnFails());
		delayPanel
				.setMinutes(Integer.toString(properties.GetSleepOnFailsMinutes()));
		delayPanel.setWaitFor(Integer.toString(properties.GetSleepOnFailsLimit()));
		overrideSleepCheckBox.setSelected(properties.GetOverrideGlobalSleep());
		// setSelected notifies the item listener only when the state actually changes. This
		// explicit call keeps delayPanel in step even when the checkbox was already at the loaded
		// value.
		delayPanel.updateAll(properties.GetOverrideGlobalSleep());

		// The spinner is set first, then selectImportance picks the combo index. A preset
		// selection fires the item listener, which writes the same value back. A custom value such
		// as 450 lands on index 5 and the spinner keeps 450.
		importanceSpinner.setValue(properties.GetImportance());
		selectImportance(properties.GetImportance());
		defaultCheckBox.setSelected(properties.GetDefault());
		if (customNameField != null)
		{
			customNameField.setText(properties.GetCustomName());
		}
	}

	/**
	 * Maps the five exact preset values to their combo indexes. Any other value, for example 450,
	 * goes to index 5 (custom) and enables the spinner; presets disable it so it only mirrors the
	 * preset.
	 */
	private void selectImportance(int value)
	{
		int index = 0;
		switch (value)
		{
		case IMPORTANCE_ORDINARY:
			index = 4;
			break;
		case IMPORTANCE_NORMAL:
			index = 3;
			break;
		case IMPORTANCE_LESS:
			index = 2;
			break;
		case IMPORTANCE_HIGH:
			index = 1;
			break;
		case IMPORTANCE_VERY_HIGH:
			index = 0;
			break;
		default:
			index = 5;
			break;
		}
		importanceCombo.setSelectedIndex(index);
		if (index == 5)
		{
			importanceSpinner.setEnabled(true);
		}
		else
		{
			importanceSpinner.setEnabled(false);
		}
	}

	/**
	 * For a preset, the spinner takes the preset number. For custom (-1), it keeps its current
	 * number, so the user starts editing from the last value shown.
	 */
	private void updateImportanceSpinner(int value)
	{
		if (value != IMPORTANCE_CUSTOM)
		{
			importanceSpinner.setValue(value);
		}
		if (importanceCombo.getSelectedIndex() == 5)
		{
			importanceSpinner.setEnabled(true);
		}
		else
		{
			importanceSpinner.setEnabled(false);
		}
	}

	/**
	 * Both radios share one listener and one ButtonGroup. Neither is selected here; loadFields
	 * sets them from selectedState.
	 */
	private JPanel createActivePanel()
	{
		JPanel statusPanel = new JPanel(new GridBagLayout());
		statusPanel.setBorder(new javax.swing.border.TitledBorder(""));
		GridBagConstraints c = new GridBagConstraints();

		ActiveStateListener listener = new ActiveStateListener();

		activeRadio = new JRadioButton(LocalizedStrings.getString(resources,
				"option.active"));
		activeRadio.addActionListener(listener);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		statusPanel.add(activeRadio, c);

		inactiveRadio = new JRadioButton(LocalizedStrings.getString(resources,
				"option.inactive"));
		inactiveRadio.addActionListener(listener);
		c.gridx = 0;
		c.gridy = 1;
		statusPanel.add(inactiveRadio, c);

		ButtonGroup bottomGroup = new ButtonGroup();
		bottomGroup.add(activeRadio);
		bottomGroup.add(inactiveRadio);

		return statusPanel;
	}

	/**
	 * Starts from the SearchEngineInfo instance for the engine name and writes every control value
	 * into it. It then adds project info when results options exist and derives the state from the
	 * radios.
	 */
	public SelectSearchEngines.SEProperties buildProperties()
	{
		if (confirmed)
		{
			// Get search engine Basic data for further use
			SearchEngineInfo basicData = SearchEngineInfo
					.GetSearchEngineInfoInstance(properties.GetName());
			// Set controls data in to basic SearchEngineInfo
			basicData.SetOverrideGlobalSleep(overrideSleepCheckBox.isSelected());
			// These parses assume the delay panel holds integers; OK checks the delay fields
			// only when the override box is ticked, so other text here throws
			// NumberFormatException.
			basicData.SetRandomDelayStart(Integer.parseInt(delayPanel.getPauseFrom()));
			basicData.SetRandomDelayEnd(Integer.parseInt(delayPanel.getPauseTo()));
			basicData.SetSleepOnSearch(delayPanel.isKeywordSelected());
			basicData.SetSleepOnSearchMinutes(Integer.parseInt(delayPanel
					.getSleepMinutes()));
			basicData.SetSleepOnSearchLimit(Integer.parseInt(delayPanel
					.getKeyMinEvery()));
			basicData.SetSleepOnFails(delayPanel.isPerformanceSelected());
			basicData.SetSleepOnFailsMinutes(Integer.parseInt(delayPanel
					.getMinutes()));
			basicData
					.SetSleepOnFailsLimit(Integer.parseInt(delayPanel.getWaitFor()));
			// The spinner holds either the preset's number or the user's custom entry; its value
			// is read back through its string form.
			basicData.SetImportance(Integer.parseInt(importanceSpinner
					.getValue().toString()));
			basicData.SetDefault(defaultCheckBox.isSelected());
			if (customNameField != null)
			{
				// A blank or whitespace-only name is stored as null; otherwise the trimmed text is
				// stored, for example " Main " becomes "Main".
				basicData.SetCustomName(customNameField.getText().trim().equals(
						"") ? null : customNameField.getText().trim());
			}

			// Site specific data
			SearchEngineProjectInfo projectInfo = null;
			if (resultsOptions != null)
			{
				// If this parse fails, both globalResultsPerPage and basicData keep their earlier
				// values.
				String val = (String) globalResultsCombo.getSelectedItem();
				try
				{
					globalResultsPerPage = Integer.parseInt(val);
					basicData.SetGlobalResultsPerPage(globalResultsPerPage);
				}
				catch (NumberFormatException e)
				{
				}
				val = (String) projectResultsCombo.getSelectedItem();
				// If the project value fails to parse, the default 10 is used and
				// projectResultsPerPage keeps its earlier value.
				int resPerPage = 10;
				try
				{
					resPerPage = Integer.parseInt(val);
					projectResultsPerPage = resPerPage;
				}
				catch (NumberFormatException e)
				{
				}
				// Records the engine's ID, whether the global radio was chosen, and the
				// per-project count.
				projectInfo = new SearchEngineProjectInfo(basicData.GetID(),
						globalPageRadio.isSelected(), resPerPage);
			}
			// 0 = none selected, 1 = active, 2 = inactive
			int state = 0;
			if (activeRadio.isSelected())
			{
				state = 1;
			}
			if (inactiveRadio.isSelected())
			{
				state = 2;
			}
			
			// The state computed above replaces the incoming selection state in the new result.
			result = new SelectSearchEngines.SEProperties(basicData, projectInfo, properties
					.GetDisplayName(), properties.getCountry(), properties
					.getLanguage(), properties.getCategory(), state);

		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Built once and cached, so a second call returns the same panel and controls instead of
	 * creating new ones.
	 */
	private JPanel createPerformancePanel()
	{
		if (performancePanel != null)
		{
			return performancePanel;
		}
		performancePanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		String resDefString = LocalizedStrings.getString(Application
				.getResourceBundle(), "override.global.sleep");
		overrideSleepCheckBox = new JCheckBox(resDefString);
		// Passes the checkbox state to delayPanel.updateAll on every change. delayPanel is
		// assigned just below, before any event can reach this listener.
		overrideSleepCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				delayPanel.updateAll(overrideSleepCheckBox.isSelected());
			}
		});

		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		performancePanel.add(overrideSleepCheckBox, c);

		delayPanel = new PausePerformancePanel();

		c.gridy++;
		performancePanel.add(delayPanel.createPanel(), c);

		resetButton = new JButton(LocalizedStrings
				.getString(resources, "res.def"));
		// Reloads the sleep and delay settings from the engine's SearchEngineInfo instead of the
		// incoming properties. Importance, the default flag and the custom name are left as they
		// are.
		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SearchEngineInfo basicData = SearchEngineInfo
						.GetSearchEngineInfoInstance(engineName);
				overrideSleepCheckBox.setSelected(basicData
						.GetOverrideGlobalSleep());
				delayPanel.setPauseFrom(Integer.toString(basicData
						.GetRandomDelayStart()));
				delayPanel.setPauseTo(Integer.toString(basicData
						.GetRandomDelayEnd()));
				delayPanel.setKeywordSelected(basicData.GetSleepOnSearch());
				delayPanel.setSleepMinutes(Integer.toString(basicData
						.GetSleepOnSearchMinutes()));
				delayPanel.setKeyMinEvery(Integer.toString(basicData
						.GetSleepOnSearchLimit()));
				delayPanel.setPerformanceSelected(basicData.GetSleepOnFails());
				delayPanel.setMinutes(Integer.toString(basicData
						.GetSleepOnFailsMinutes()));
				delayPanel.setWaitFor(Integer.toString(basicData
						.GetSleepOnFailsLimit()));
			}
		});
		c.gridy++;
		performancePanel.add(resetButton, c);

		performancePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory
						.createTitledBorder(LocalizedStrings.getString(
								resources, "pref.tab.performance"))));
		return performancePanel;
	}

	/**
	 * Shows the engine's base name as a label next to a text field. The cast holds only because
	 * showDialog calls this when hasBaseName is true.
	 */
	private JPanel createCustomNamePanel()
	{
		if (customNamePanel != null)
		{
			return customNamePanel;
		}
		customNamePanel = new JPanel(new GridBagLayout());
		customNamePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.gridx = 0;
		c.gridy = 0;

		JLabel baseNameLabel = new JLabel(((ISearchEngineBaseName) searchEngine)
				.GetBaseName());

		customNamePanel.add(baseNameLabel, c);

		c.gridx = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		customNameField = new JTextField(10);
		customNamePanel.add(customNameField, c);
		String title = UserInterface.GetSimpleResource("search.custom.name");
		// Replaces the empty border set above with the titled one, so only the title border
		// remains.
		customNamePanel.setBorder(BorderFactory.createTitledBorder(title));
		return customNamePanel;
	}

	/**
	 * Static, so other code can label an importance value without a dialog. The five presets map
	 * to localized names. Any other value, including -1, gives the localized custom text when
	 * local is true, or the bare number otherwise; for example, 450 gives "450".
	 */
	public static String getImportanceLabel(int importance, boolean local)
	{
		String localizeName = null;

		switch (importance)
		{
		case IMPORTANCE_ORDINARY:
			localizeName = LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "imp.ordinary");
			break;
		case IMPORTANCE_NORMAL:
			localizeName = LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "normal.note");
			break;
		case IMPORTANCE_LESS:
			localizeName = LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "imp.lessimp");
			break;
		case IMPORTANCE_HIGH:
			localizeName = LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "important.note");
			break;
		case IMPORTANCE_VERY_HIGH:
			localizeName = LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "imp.veryimp");
			break;
		default:
			localizeName = local ? LocalizedStrings.getString(AbstractApplication
					.getResourceBundle(), "pref.pagesetup.custom") : Integer
					.toString(importance);
		}
		return localizeName;
	}

	/**
	 * Thresholds are checked from high to low: 1000 gives red, 800 darker red, 600 orange, 450
	 * darker green, and 299 or -1 black.
	 */
	public static Color getImportanceColor(int importance)
	{
		if (importance == IMPORTANCE_VERY_HIGH)
		{
			return Color.red;
		}
		if (importance >= IMPORTANCE_HIGH)
		{
			return Color.red.darker();
		}
		if (importance >= IMPORTANCE_LESS)
		{
			return Color.orange;
		}
		if (importance >= IMPORTANCE_NORMAL)
		{
			return Color.green.darker();
		}
		return Color.black;
	}

	/**
	 * Clicking a radio in the ButtonGroup leaves it selected, so clicking inactive sets 2 and
	 * clicking active sets 1.
	 */
	private class ActiveStateListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource().equals(inactiveRadio))
			{
				selectedState = inactiveRadio.isSelected() ? 2 : 1;
			}
			else if (e.getSource().equals(activeRadio))
			{
				selectedState = activeRadio.isSelected() ? 1 : 2;
			}
		}
	}
}
