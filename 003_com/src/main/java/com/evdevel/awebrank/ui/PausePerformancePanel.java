/*
 * Builds a three-row Swing form for pause, keyword and performance settings and exposes its field
 * values as raw strings. createPanel must run first, because the row builders are what create
 * every component field that the setters, getters and updateAll later use. Each of the two
 * checkboxes gates its pair of number fields, both through an item listener and directly in its
 * setter. updateAll enables or disables the whole form but leaves a gated field's state alone
 * while its checkbox is unticked.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PausePerformancePanel
{
    private ResourceBundle bundle = AbstractApplication.getResourceBundle();

    private JTextField pauseFrom;
    private JTextField pauseTo;
    private JLabel pauseLabel;
    private JLabel toLabel;

    private JCheckBox keywordCheck;
    private JTextField keyMinEveryField;
    private JTextField sleepField;
    private JLabel keywordsLabel;
    private JLabel keyMinEveryLabel;
    private JLabel sleepLabel;

    private JCheckBox performanceCheck;
    private JTextField minutesField;
    private JTextField waitField;
    private JLabel performanceSleepLabel;
    private JLabel minutesLabel;
    private JLabel waitForLabel;

    /**
     * Stacks the pause, keyword and performance rows in column 0, one per gridy value,
     * left-aligned by the WEST anchor. Only the pause row gets a 2-pixel left inset.
     */
    public JPanel createPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridwidth = 1;
	constraints.anchor = GridBagConstraints.WEST;

	JPanel row = createPauseRow();
	constraints.gridy = 0;
	constraints.insets = new Insets(4, 2, 4, 0);
	panel.add(row, constraints);

	row = createKeywordRow();
	constraints.gridy++;
	constraints.insets = new Insets(4, 0, 4, 0);
	panel.add(row, constraints);

	row = createPerformanceRow();
	constraints.gridy++;
	constraints.insets = new Insets(4, 0, 4, 0);
	panel.add(row, constraints);

	return panel;
    }

    /**
     * Lays out label, from-field, second label and to-field left to right in one grid row, with a
     * 4-pixel gap to the right of each.
     */
    private JPanel createPauseRow()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();

	constraints.gridy = 0;
	constraints.insets = new Insets(0, 0, 0, 4);

	pauseLabel = new JLabel(bundle.getString("pref.tab.pause"));
	constraints.gridx = 0;
	panel.add(pauseLabel, constraints);

	pauseFrom = new NumberTextField(3, 100);
	constraints.gridx++;
	panel.add(pauseFrom, constraints);

	toLabel = new JLabel(bundle.getString("project.warning.to"));
	constraints.gridx++;
	panel.add(toLabel, constraints);

	pauseTo = new NumberTextField(3, 100);
	constraints.gridx++;
	panel.add(pauseTo, constraints);

	return panel;
    }

    private JPanel createKeywordRow()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.gridy = 0;
	constraints.insets = new Insets(0, 0, 0, 4);

	keywordCheck = new JCheckBox();

	// Keeps both keyword number fields enabled only while the box is ticked. The listener runs
	// only when the selection actually flips.
	keywordCheck.addItemListener(new ItemListener()
	{
	    public void itemStateChanged(ItemEvent event)
	    {
		boolean selected = event.getStateChange() == ItemEvent.SELECTED;
		keyMinEveryField.setEnabled(selected);
		sleepField.setEnabled(selected);
	    }
	});
	constraints.gridx = 0;
	panel.add(keywordCheck, constraints);

	// Components are added in reading order: checkbox, sleep label and field, then the
	// key-min-every label and field, then a trailing keywords label.
	sleepLabel = new JLabel(bundle.getString("pref.tab.sleeplbl"));
	constraints.gridx++;
	panel.add(sleepLabel, constraints);

	sleepField = new NumberTextField(3, 1000);
	constraints.gridx++;
	panel.add(sleepField, constraints);

	keyMinEveryLabel = new JLabel(bundle.getString("pref.tab.keyminevery"));
	constraints.gridx++;
	panel.add(keyMinEveryLabel, constraints);

	keyMinEveryField = new NumberTextField(3, 1000);
	constraints.gridx++;
	panel.add(keyMinEveryField, constraints);

	keywordsLabel = new JLabel(bundle.getString("pref.tab.keywordslbl"));
	constraints.gridx++;
	panel.add(keywordsLabel, constraints);

	return panel;
    }

    private JPanel createPerformanceRow()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();

	constraints.gridy = 0;
	constraints.insets = new Insets(0, 0, 0, 4);

	performanceCheck = new JCheckBox();
	// Same gating as the keyword row, here for the wait and minutes fields.
	performanceCheck.addItemListener(new ItemListener()
	{
	    public void itemStateChanged(ItemEvent event)
	    {
		boolean selected = event.getStateChange() == ItemEvent.SELECTED;
		waitField.setEnabled(selected);
		minutesField.setEnabled(selected);
	    }
	});
	constraints.gridx = 0;
	panel.add(performanceCheck, constraints);

	// This label reuses the sleep label key of the keyword row but goes through LocalizedStrings, while the
	// keyword row reads it straight from the bundle.
	performanceSleepLabel =
		new JLabel(LocalizedStrings.getString(bundle, "pref.tab.sleeplbl"));
	constraints.gridx++;
	panel.add(performanceSleepLabel, constraints);

	minutesField = new NumberTextField(3, 100);
	constraints.gridx++;
	panel.add(minutesField, constraints);

	minutesLabel =
		new JLabel(LocalizedStrings.getString(bundle, "pref.tab.performance.minutes"));
	constraints.gridx++;
	panel.add(minutesLabel, constraints);

	waitField = new NumberTextField(3, 100);
	constraints.gridx++;
	panel.add(waitField, constraints);

	waitForLabel =
		new JLabel(LocalizedStrings.getString(bundle, "pref.tab.performance.waitfor"));
	constraints.gridx++;
	panel.add(waitForLabel, constraints);

	return panel;
    }

    /**
     * Applies one enabled flag to all three rows, e.g. when the owning form switches the whole
     * feature on or off.
     */
    public void updateAll(boolean enabled)
    {
	updatePauseEnabled(enabled);
	updateKeywordEnabled(enabled);
	updatePerformanceEnabled(enabled);
    }

    private void updatePauseEnabled(boolean enabled)
    {
	pauseTo.setEnabled(enabled);
	pauseFrom.setEnabled(enabled);
	pauseLabel.setEnabled(enabled);
	toLabel.setEnabled(enabled);
    }

    /**
     * The checkbox and labels always follow the enabled flag. The two fields follow it only while
     * the box is ticked. For example, updateAll(true) with the box unticked leaves both fields
     * disabled, so they do not look editable for an unused option.
     */
    private void updateKeywordEnabled(boolean enabled)
    {
	keywordCheck.setEnabled(enabled);

	if (keywordCheck.isSelected())
	{
	    keyMinEveryField.setEnabled(enabled);
	    sleepField.setEnabled(enabled);
	}

	sleepLabel.setEnabled(enabled);
	keywordsLabel.setEnabled(enabled);
	keyMinEveryLabel.setEnabled(enabled);
    }

    /**
     * Mirrors updateKeywordEnabled for the performance row: its fields are touched only when its
     * checkbox is ticked.
     */
    private void updatePerformanceEnabled(boolean enabled)
    {
	performanceCheck.setEnabled(enabled);

	if (performanceCheck.isSelected())
	{
	    waitField.setEnabled(enabled);
	    minutesField.setEnabled(enabled);
	}

	performanceSleepLabel.setEnabled(enabled);
	minutesLabel.setEnabled(enabled);
	waitForLabel.setEnabled(enabled);
    }

    /**
     * The pause values are stored and returned as plain text, so any parsing into numbers is left
     * to the caller.
     */
    public void setPauseFrom(String value)
    {
	pauseFrom.setText(value);
    }

    public void setPauseTo(String value)
    {
	pauseTo.setText(value);
    }

    public String getPauseFrom()
    {
	return pauseFrom.getText();
    }

    public String getPauseTo()
    {
	return pauseTo.getText();
    }

    /**
     * Enabling is set here directly as well, because setSelected fires no item event when the
     * state does not change. For example, setKeywordSelected(false) on a box that is already
     * unticked still disables both fields.
     */
    public void setKeywordSelected(boolean selected)
    {
	keywordCheck.setSelected(selected);
	keyMinEveryField.setEnabled(selected);
	sleepField.setEnabled(selected);
    }

    public void setKeyMinEvery(String value)
    {
	keyMinEveryField.setText(value);
    }

    public void setSleepMinutes(String value)
    {
	sleepField.setText(value);
    }

    public boolean isKeywordSelected()
    {
	return keywordCheck.isSelected();
    }

    public String getKeyMinEvery()
    {
	return keyMinEveryField.getText();
    }

    public String getSleepMinutes()
    {
	return sleepField.getText();
    }

    /**
     * As in setKeywordSelected, setting the fields' enabled state directly covers the case where
     * the selection does not change.
     */
    public void setPerformanceSelected(boolean value)
    {
	performanceCheck.setSelected(value);
	waitField.setEnabled(value);
	minutesField.setEnabled(value);
    }

    public void setWaitFor(String value)
    {
	waitField.setText(value);
    }

    public void setMinutes(String value)
    {
	minutesField.setText(value);
    }

    public boolean isPerformanceSelected()
    {
	return performanceCheck.isSelected();
    }

    public String getWaitFor()
    {
	return waitField.getText();
    }

    public String getMinutes()
    {
	return minutesField.getText();
    }
}
