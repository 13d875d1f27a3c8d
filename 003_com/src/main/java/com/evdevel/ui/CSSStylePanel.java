package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.util.LocalizedStrings;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The choice of the CSS style of the HTML reports: a local style (one of the style folders of the
 * styles folder, optionally embedded in the report) or a web style sheet given by its URL.
 * <p>
 * This panel edits the application-wide (global) choice, the one ReportHtmlBuilder reads for the
 * templates that use the global style; TransformEditor binds the same controls to one report
 * template.
 */
public class CSSStylePanel
{
	/**
	 * Stored settings are read and written under these exact strings; renaming a key loses the
	 * choice already stored under it.
	 */
	public static final String IS_LOCAL_STYLE_KEY = "GlobalCustomizeCSSStyleComponent.kIsLocalStyle";
	public static final String LOCAL_STYLE_KEY = "GlobalCustomizeCSSStyleComponent.kLocalCSSStyle";
	public static final String WEB_STYLE_KEY = "GlobalCustomizeCSSStyleComponent.kWEBCSSStyle";
	public static final String STYLE_EMBEDDED_KEY = "GlobalCustomizeCSSStyleComponent.kIsCSSStyleEmbedded";

	protected JDialog owner;
	protected ResourceBundle messages;
	protected JPanel mainPanel;
	protected JRadioButton localRadio;
	protected JRadioButton webRadio;
	protected JComboBox styleCombo;
	protected DefaultComboBoxModel styleModel;
	protected JTextField urlField;
	protected JCheckBox embeddedCheck;

	public CSSStylePanel(JDialog owner)
	{
		this.owner = owner;
		this.messages = AbstractApplication.getResourceBundle();
	}

	/**
	 * The panel of the controls, built on first use.
	 */
	public JPanel getPanel()
	{
		if (mainPanel == null)
			mainPanel = (JPanel) buildPanel();
		return mainPanel;
	}

	/**
	 * Shows the global choice in the controls.
	 */
	public void loadSettings()
	{
		// The controls exist only after getPanel() has built them; calling this or saveSettings()
		// before that throws a NullPointerException.
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		boolean useLocal = storage.getBoolean(IS_LOCAL_STYLE_KEY, true);
		if (useLocal)
			localRadio.setSelected(true);
		else
			webRadio.setSelected(true);
		// The combo is not editable, so setSelectedItem only selects an equal item (same style
		// name); if no style folder has the stored name, the selection stays as it was. "classic"
		// applies when nothing is stored.
		styleCombo.setSelectedItem(new CSSStyleItem(
				ReportHtmlBuilder.stripCssPath(storage.getString(LOCAL_STYLE_KEY, "classic"))));
		urlField.setText(storage.getString(WEB_STYLE_KEY, ""));
		embeddedCheck.setSelected(storage.getBoolean(STYLE_EMBEDDED_KEY, true));
		// setSelected does not fire the radios' action listener, so the enabled state is set here
		// to match.
		setLocalControlsEnabled(useLocal);
		setWebControlsEnabled(!useLocal);
	}

	/**
	 * Stores the choice of the controls as the global one.
	 */
	public void saveSettings()
	{
		ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
		storage.setBoolean(IS_LOCAL_STYLE_KEY, localRadio.isSelected());
		CSSStyleItem item = (CSSStyleItem) styleCombo.getSelectedItem();
		// With no style folders the combo has no selection, and the stored local style is kept
		// rather than cleared.
		if (item != null && item.getStyleName() != null)
			storage.setString(LOCAL_STYLE_KEY, item.getStyleName());
		storage.setString(WEB_STYLE_KEY, urlField.getText().trim());
		storage.setBoolean(STYLE_EMBEDDED_KEY, embeddedCheck.isSelected());
	}

	/**
	 * Fills styleModel with the styles of the styles folder (each a folder holding a style sheet
	 * of its own name).
	 */
	protected void reloadStyles()
	{
		// Replaces the model, so this must run before the combo is created on styleModel;
		// buildPanel calls it first.
		styleModel = new DefaultComboBoxModel();
		File[] folders = ReportHtmlBuilder.filterStyleFolders(
				new File(AbstractApplication.GetStylesFolder()).listFiles());
		// A null list leaves the model empty, and the combo then offers no style.
		if (folders == null)
			return;
		for (int i = 0; i < folders.length; i++)
			styleModel.addElement(new CSSStyleItem(folders[i].getName()));
	}

	protected void setLocalControlsEnabled(boolean enabled)
	{
		styleCombo.setEnabled(enabled);
		embeddedCheck.setEnabled(enabled);
	}

	protected void setWebControlsEnabled(boolean enabled)
	{
		urlField.setEnabled(enabled);
	}

	protected Component buildPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(messages, "css.style")));

		localRadio = new JRadioButton(LocalizedStrings.getString(messages, "css.local.style"));
		webRadio = new JRadioButton(LocalizedStrings.getString(messages, "css.web.style"));
		ButtonGroup group = new ButtonGroup();
		group.add(localRadio);
		group.add(webRadio);

		reloadStyles();
		styleCombo = new JComboBox(styleModel);
		urlField = new JTextField(30);
		embeddedCheck = new JCheckBox(LocalizedStrings.getString(messages, "css.embedded"));

		// One listener serves both radios, so the enabled controls always follow the selected
		// radio.
		ActionListener choice = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean useLocal = localRadio.isSelected();
				setLocalControlsEnabled(useLocal);
				setWebControlsEnabled(!useLocal);
			}
		};
		localRadio.addActionListener(choice);
		webRadio.addActionListener(choice);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		panel.add(localRadio, c);
		c.gridx = 1;
		c.weightx = 1.0;
		panel.add(styleCombo, c);
		// The check box sits under the combo in column 1; weightx 1.0 gives column 1 the spare
		// width.
		c.gridy = 1;
		panel.add(embeddedCheck, c);
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 0.0;
		panel.add(webRadio, c);
		c.gridx = 1;
		c.weightx = 1.0;
		panel.add(urlField, c);
		return panel;
	}
}
