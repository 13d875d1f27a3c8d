/*
 * A modal dialog that applies one set of search-engine settings (active status, importance,
 * default flag and pause or sleep overrides) to several selected engines at once. The caller
 * creates it with the selected entries and calls showDialog, which blocks until OK or Cancel hides
 * the dialog because it is modal. The caller then calls getUpdatedEngines for the rebuilt entries,
 * or null if not confirmed, and getStatusMode for the radio choice. showDialog builds the status
 * and importance area and the performance area, and resetDefaults then seeds every field. The OK
 * handler checks the pause fields before it marks the dialog confirmed.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineInfo;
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
import java.util.ArrayList;
import java.util.Iterator;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Search engines properties modal dialog
 */

public class MultiSEPropertiesDialog
{
	/**
	 * Set to true only by the OK handler after its checks pass; getUpdatedEngines returns null
	 * while this is false.
	 */
	private boolean confirmed = false;
	private final ResourceBundle bundle;

	/**
	 * Raw list; getUpdatedEngines casts every element to SelectSearchEngines.SEProperties.
	 */
	private ArrayList selectedEngines;


	private JRadioButton activeRadio;
	private JRadioButton inactiveRadio;
	private JPanel statusPanel;
	/**
	 * 1 means active, 2 means inactive and -1 means neither radio has been clicked. Only
	 * StatusModeListener changes it, and resetDefaults reads it to preselect a radio.
	 */
	private int statusMode;
	/**
	 * Holds the importance value that getUpdatedEngines writes to every engine; the combo only
	 * fills it with presets.
	 */
	private JSpinner importanceSpinner;
	/**
	 * Presets 1000, 700, 500, 300 and 0, plus -1 as the custom entry at index 5 that enables the
	 * spinner.
	 */
	private JComboBox importanceCombo;
	private JCheckBox defaultCheckBox;
	private JCheckBox overrideSleepCheckBox;
	/**
	 * Created lazily by getPerformancePanel; resetDefaults, the OK handler and getUpdatedEngines
	 * all read it, so it must exist before they run.
	 */
	private PausePerformancePanel performanceSettings;
	private JPanel performancePanel;


	public MultiSEPropertiesDialog(ArrayList selectedEngines)
	{
		// Only stores the list; no components exist until showDialog runs.
		this.selectedEngines = selectedEngines;
		this.bundle = Application.getResourceBundle();

		// -1 makes resetDefaults leave both status radios unselected.
		this.statusMode = -1;
	}


	/**
	 * buildImportancePanel and getPerformancePanel must run before resetDefaults, because
	 * resetDefaults uses the radios, spinner, combo, checkboxes and performanceSettings they
	 * create.
	 */
	public void showDialog()
	{
		final JDialog dialog = new JDialog(UserInterface.getMainFrame());
		dialog.setTitle(UserInterface.GetSimpleResource("change.multiple.ses"));
		dialog.setModal(true);
		JPanel content = new JPanel(new GridBagLayout());
		Insets i = UserInterface.getPaddingInsets();
		content.setBorder(BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right));
		dialog.setContentPane(content);

		//status

		GridBagConstraints gc = new GridBagConstraints();

		JPanel importancePanel = buildImportancePanel();

		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.insets = new Insets(4, 4, 4, 4);
		gc.fill = GridBagConstraints.BOTH;
		content.add(importancePanel, gc);

		JButton helpButton = new JButton(UserInterface.helpLabel);
		// A help setup failure is only logged, so the dialog still opens without working help.
		try {
			UserInterface.getHelpDialog().enableButtonHelp("se", helpButton);
		}
		catch (Exception ex)
		{
			AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
		}

		gc.gridy = 1;
		gc.gridx = 0;
		gc.gridwidth = 2;
		// gc still carries weight 1 and fill BOTH from the importance panel, so the performance
		// area also stretches.
		content.add(getPerformancePanel(), gc);

		gc.gridx = 0;
		gc.gridy = 3;
		gc.gridwidth = 1;
		gc.weighty = 0;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		content.add(helpButton, gc);


		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		JButton okButton = new JButton(UserInterface.okLabel);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// The fields are checked only when the override is ticked; otherwise OK closes at
				// once.
				if (overrideSleepCheckBox.isSelected())
				{
					String pauseTo = performanceSettings.getPauseTo();
					String pauseFrom = performanceSettings.getPauseFrom();

					// Empty or non-numeric text in any pause or sleep field shows a warning and
					// keeps the dialog open.
					int toInt;
					int fromInt;
					try
					{
						toInt = Integer.parseInt(pauseTo);
						fromInt = Integer.parseInt(pauseFrom);
						Integer.parseInt(performanceSettings.getSleepMinutes());
						Integer.parseInt(performanceSettings.getKeyMinEvery());
						Integer.parseInt(performanceSettings.getMinutes());
						Integer.parseInt(performanceSettings.getWaitFor());
					}
					catch (NumberFormatException ex)
					{
						String msg = LocalizedStrings.getString(bundle, "pref.tab.pausewarningtext1");
						String title = LocalizedStrings.getString(bundle, "warning");
						JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.PLAIN_MESSAGE);
						return;
					}
					// Example: from 15 and to 20 passes, while from 20 and to 20 or from 25 and to
					// 20 shows the warning and keeps the dialog open.
					if (fromInt >= toInt)
					{
						String msg = LocalizedStrings.getString(bundle, "pref.tab.pausewarningtext");
						String title = LocalizedStrings.getString(bundle, "warning");
						JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.PLAIN_MESSAGE);
						return;
					}
				}
				// Set before hiding, so the caller sees the confirmed state as soon as the
				// blocking setVisible call returns.
				confirmed = true;
				dialog.setVisible(false);
			}
		});
		buttonsPanel.add(okButton);
		JButton cancelButton = new JButton(UserInterface.cancelLabel);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Cancel leaves confirmed false, so getUpdatedEngines returns null.
				dialog.setVisible(false);
			}

		});
		buttonsPanel.add(cancelButton);

		gc.gridx = 1;
		gc.gridy = 3;
		gc.weightx = 0;
		content.add(buttonsPanel, gc);

		// Runs on every showDialog call, so each opening starts from the same fixed values.
		resetDefaults();

		dialog.pack();
		dialog.setLocationRelativeTo(UserInterface.getMainFrame());
		// Blocks here until OK or Cancel hides the modal dialog.
		dialog.setVisible(true);
	}

	public int getStatusMode()
	{
		return statusMode;
	}


	/**
	 * Places a nested column at cell (1,1) of root; the column stacks the status panel in row 0
	 * and the importance row in row 1.
	 */
	private JPanel buildImportancePanel()
	{
		final JPanel root = new JPanel(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();

		JPanel rightCol = new JPanel(new GridBagLayout());

		gc.gridx = 1;
		gc.gridy = 1;
		gc.gridheight = 1;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(0, 0, 0, 0);
		root.add(rightCol, gc);

		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridheight = 1;
		gc.insets = new Insets(4, 4, 4, 4);
		gc.fill = GridBagConstraints.BOTH;

		statusPanel = buildStatusPanel();
		rightCol.add(statusPanel, gc);

		//central panel

		gc.gridy++;

		// Range 0 to 1000 in steps of 1.
		importanceSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));

		importanceCombo = new JCombo();
		importanceCombo.addItem(1000);
		importanceCombo.addItem(700);
		importanceCombo.addItem(500);
		importanceCombo.addItem(300);
		importanceCombo.addItem(0);
		importanceCombo.addItem(-1);

		importanceCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// A combo change fires a DESELECTED and a SELECTED event; ignoring the first
				// applies each choice once.
				if (e.getStateChange() == ItemEvent.DESELECTED)
				{
					return;
				}

				applyCustomImportance((Integer) importanceCombo.getSelectedItem());
			}
		});

		importanceCombo.setRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value,
														  int index, boolean isSelected, boolean cellHasFocus)
			{
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Presets show their names; -1 has no name and shows the custom label because
				// isCustom is true.
				setText(importanceText(((Integer) value).intValue(), true));
				// Color is applied only to unselected rows so the selection highlight keeps its
				// own text color.
				if (!isSelected)
				{
					setForeground(importanceColor((Integer) value));
				}
				return c;
			}
		});

		defaultCheckBox = new JCheckBox(LocalizedStrings.getString(Application.getResourceBundle(), "set.as.default"));

		JPanel importancePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		importancePanel.add(new JLabel(LocalizedStrings.getString(bundle, "search.importance")));
		importancePanel.add(Box.createHorizontalStrut(3));
		importancePanel.add(importanceSpinner);
		importancePanel.add(Box.createHorizontalStrut(3));
		importancePanel.add(importanceCombo);
		importancePanel.add(Box.createHorizontalStrut(3));
		importancePanel.add(defaultCheckBox);

		importancePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "search.importance")));

		rightCol.add(importancePanel, gc);
		return root;
	}

	/**
	 * Seeds the fields with fixed values rather than the current values of the selected engines:
	 * pause 15 to 20, sleep 5 minutes every 100 keywords, fail wait 15 minutes after 3, importance
	 * 0 and no override.
	 */
	private void resetDefaults()
	{
		TitledBorder statusBorder = new TitledBorder(LocalizedStrings.getString(bundle, "status"));
		statusPanel.setBorder(statusBorder);
		activeRadio.setSelected(statusMode == 1);
		inactiveRadio.setSelected(statusMode == 2);

		performanceSettings.setPauseFrom(Integer.toString(15));
		performanceSettings.setPauseTo(Integer.toString(20));

		performanceSettings.setKeywordSelected(false);
		performanceSettings.setSleepMinutes(Integer.toString(5));
		performanceSettings.setKeyMinEvery(Integer.toString(100));

		performanceSettings.setPerformanceSelected(false);
		performanceSettings.setMinutes(Integer.toString(15));
		performanceSettings.setWaitFor(Integer.toString(3));

		overrideSleepCheckBox.setSelected(false);
		// Called directly because setSelected(false) on an already unticked box fires no item
		// event, so the checkbox listener would not update the fields.
		performanceSettings.updateAll(false);

		importanceSpinner.setValue(0);
		// setSelectedIndex fires the combo listener, which calls applyCustomImportance with 0 and
		// disables the spinner.
		selectImportance(0);

		defaultCheckBox.setSelected(false);
	}

	/**
	 * Maps a value to the combo index in the order the items were added; any other value, such as
	 * 250, maps to the custom index 5 and enables the spinner.
	 */
	private void selectImportance(int value)
	{
		int index = 0;
		switch (value)
		{
			case 1000:
				index = 0;
				break;
			case 700:
				index = 1;
				break;
			case 500:
				index = 2;
				break;
			case 300:
				index = 3;
				break;
			case 0:
				index = 4;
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
	 * The custom entry -1 leaves the spinner at its last value, so picking 700 and then custom
	 * starts the spinner at 700 and enables it.
	 */
	private void applyCustomImportance(int importanceValue)
	{
		if (importanceValue != -1)
		{
			importanceSpinner.setValue(importanceValue);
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
	 * Both radios share one ButtonGroup and one listener, so at most one is selected, and neither
	 * is until the user clicks or statusMode preselects.
	 */
	private JPanel buildStatusPanel()
	{
		JPanel root = new JPanel(new GridBagLayout());

		TitledBorder txBorder = new TitledBorder("");
		root.setBorder(txBorder);
		GridBagConstraints gc = new GridBagConstraints();

		StatusModeListener defaultStatusListener = new StatusModeListener();
		activeRadio = new JRadioButton(LocalizedStrings.getString(bundle, "option.active"));
		activeRadio.addActionListener(defaultStatusListener);
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.weighty = 0;
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.fill = GridBagConstraints.BOTH;
		root.add(activeRadio, gc);


		inactiveRadio = new JRadioButton(LocalizedStrings.getString(bundle, "option.inactive"));
		inactiveRadio.addActionListener(defaultStatusListener);
		gc.gridx = 0;
		gc.gridy = 1;
		root.add(inactiveRadio, gc);
		ButtonGroup bg = new ButtonGroup();
		bg.add(activeRadio);
		bg.add(inactiveRadio);
		return root;
	}


	private class StatusModeListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource().equals(inactiveRadio))
			{
				// The else branches cover a click that leaves the radio unselected, which would
				// record the other status.
				statusMode = inactiveRadio.isSelected() ? 2 : 1;
			}
			else if (e.getSource().equals(activeRadio))
			{
				statusMode = activeRadio.isSelected() ? 1 : 2;
			}
		}
	}

	/**
	 * Looks up each engine's info by name and overwrites every setting with the dialog's values,
	 * so all engines get identical settings. Each field is parsed again here with
	 * Integer.parseInt.
	 */
	public ArrayList getUpdatedEngines()
	{
		if (confirmed)
		{
			ArrayList result = new ArrayList();
			for (Iterator iterator = selectedEngines.iterator(); iterator.hasNext();)
			{
				SelectSearchEngines.SEProperties props = (SelectSearchEngines.SEProperties)iterator.next();


				SearchEngineInfo info = SearchEngineInfo.GetSearchEngineInfoInstance(props.GetName());
				info.SetOverrideGlobalSleep(overrideSleepCheckBox.isSelected());
				info.SetRandomDelayStart(Integer.parseInt(performanceSettings.getPauseFrom()));
				info.SetRandomDelayEnd(Integer.parseInt(performanceSettings.getPauseTo()));
				info.SetSleepOnSearch(performanceSettings.isKeywordSelected());
				info.SetSleepOnSearchMinutes(Integer.parseInt(performanceSettings.getSleepMinutes()));
				info.SetSleepOnSearchLimit(Integer.parseInt(performanceSettings.getKeyMinEvery()));

				info.SetSleepOnFails(performanceSettings.isPerformanceSelected());
				info.SetSleepOnFailsMinutes(Integer.parseInt(performanceSettings.getMinutes()));
				info.SetSleepOnFailsLimit(Integer.parseInt(performanceSettings.getWaitFor()));
				// The spinner value is an Integer object, turned to text and parsed back.
				info.SetImportance(Integer.parseInt(importanceSpinner.getValue().toString()));
				info.SetDefault(defaultCheckBox.isSelected());


				// Stays 0 when neither radio is selected.
				int status = 0;
				if (activeRadio.isSelected()) status = 1;
				if (inactiveRadio.isSelected()) status = 2;

				// Builds a new entry that keeps the old display name, country, language and
				// category, with the updated info and status.
				props = new SelectSearchEngines.SEProperties(info, null, props.GetDisplayName(),
						props.getCountry(), props.getLanguage(), props.getCategory(), status);
				result.add(props);
			}

			return result;
		}
		return null;
	}


	/**
	 * Repeated calls return the same panel, so its checkbox and settings fields are created only
	 * once.
	 */
	private JPanel getPerformancePanel()
	{
		if (performancePanel != null)
		{
			return performancePanel;
		}

		performancePanel = new JPanel(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		overrideSleepCheckBox = new JCheckBox(LocalizedStrings.getString(Application.getResourceBundle(), "override.global.sleep"));
		overrideSleepCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Enables or disables the pause fields to follow the override checkbox.
				performanceSettings.updateAll(overrideSleepCheckBox.isSelected());
			}
		});

		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		performancePanel.add(overrideSleepCheckBox, gc);

		performanceSettings = new PausePerformancePanel();

		gc.gridy++;
		performancePanel.add(performanceSettings.createPanel(), gc);

		performancePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "pref.tab.performance"))));
		return performancePanel;
	}

	/**
	 * The five preset values map to localized names; any other value gives the custom label when
	 * isCustom is true, otherwise its digits, so 250 with false gives "250".
	 */
	public static String importanceText(int val, boolean isCustom)
	{
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		switch (val)
		{
			case 1000:
				return LocalizedStrings.getString(bundle, "imp.veryimp");
			case 500:
				return LocalizedStrings.getString(bundle, "imp.lessimp");
			case 0:
				return LocalizedStrings.getString(bundle, "imp.ordinary");
			case 700:
				return LocalizedStrings.getString(bundle, "important.note");
			case 300:
				return LocalizedStrings.getString(bundle, "normal.note");
		}
		return isCustom ? LocalizedStrings.getString(bundle, "pref.pagesetup.custom") : Integer.toString(val);
	}

	/**
	 * Checked from the top down: 1000 gives red, 850 gives darker red, 600 orange, 400 darker
	 * green, and anything below 300, including -1, gives black.
	 */
	public static Color importanceColor(int val)
	{
		if (val == 1000)
		{
			return Color.red;
		}
		if (val >= 700)
		{
			return Color.red.darker();
		}
		if (val >= 500)
		{
			return Color.orange;
		}
		if (val >= 300)
		{
			return Color.green.darker();
		}
		return Color.black;
	}
}
