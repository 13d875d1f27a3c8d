/*
 * Extends the CSS style panel with a use-global checkbox and a global settings button, and copies
 * its controls to and from an AbstractReportTemplate. The constructor builds the panel,
 * loadSettings fills the controls from the template and saveSettings writes them back. While the
 * global checkbox is selected, the local and web radios are disabled and only the global settings
 * button is enabled. Clearing the checkbox reloads the style list and reselects the template's
 * local style.
 */
package com.evdevel.ui;

import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class TransformEditor extends CSSStylePanel
{
	private AbstractReportTemplate settings;
	private JCheckBox useGlobalCheckBox;
	private JButton globalSettingsButton;

	public TransformEditor(AbstractReportTemplate settings, JDialog owner)
	{
		super(owner);
		
		this.settings = settings;
		
		// mainPanel comes from this class's buildPanel, which puts the global row above the
		// superclass panel.
		mainPanel = (JPanel) buildPanel();
	}
	
	@Override
	public void loadSettings()
	{
		useGlobalCheckBox.setSelected(settings.isGlobalStyle());
		
		boolean useLocal = settings.isLocalCssStyleFlag();
		
		if(useLocal)
			localRadio.setSelected(true);
		else
			webRadio.setSelected(true);
		
		String localCss = settings.getLocalCssStyle();
		
		CSSStyleItem item = new CSSStyleItem(localCss);
		
		styleCombo.setSelectedItem(item);
		urlField.setText(settings.getWebCssStyle());

		boolean embedded = settings.isCssStyleEmbedded();
		embeddedCheck.setSelected(embedded);

		// The selected radio's group of controls is enabled and the other group disabled.
		if (useLocal)
		{
			setLocalControlsEnabled(true);
			setWebControlsEnabled(false);
		}
		else
		{
			setLocalControlsEnabled(false);
			setWebControlsEnabled(true);
		}
		
		// Runs last, so the global checkbox can override the enabling just done for each group.
		setControlsEnabled(!useGlobalCheckBox.isSelected());
	}
	
	@Override
	public void saveSettings()
	{
		settings.setGlobalStyle(useGlobalCheckBox.isSelected());
		
		boolean useLocalStyle = localRadio.isSelected();
		
		settings.setLocalCssStyleFlag(useLocalStyle);

		// No selection, or an item without a style name, leaves the stored local style and names
		// unchanged; storing a new style name clears the names.
		CSSStyleItem selItem = (CSSStyleItem) styleCombo.getSelectedItem();
		if (selItem != null)
		{
			String styleName = selItem.getStyleName();
			if (styleName != null)
			{
				settings.setLocalCssStyle(styleName);
				settings.setNames(null);
			}
		}

		settings.setWebCssStyle(urlField.getText());
		settings.setCssStyleEmbedded(embeddedCheck.isSelected());
	}
	
	@Override
	protected Component buildPanel()
	{
		JPanel topPanel = new JPanel(new BorderLayout());
		
		topPanel.add(createGlobalPanel(), BorderLayout.NORTH);
		topPanel.add((JPanel)super.buildPanel(), BorderLayout.CENTER);
		
		return topPanel;
	}
	
	/**
	 * Rebuilds the style model so styles changed through the global dialog appear, then reselects
	 * the template's stored local style.
	 */
	private void applyLocationFromSettings()
	{
		reloadStyles();
		styleCombo.setModel(styleModel);
		styleCombo.setSelectedItem(new CSSStyleItem(settings.getLocalCssStyle()));
	}
	
	private Component createGlobalPanel()
	{
		JPanel globalPanel = new JPanel(new BorderLayout());
		
		globalPanel.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
		
		useGlobalCheckBox = new JCheckBox(LocalizedStrings.getString(messages, "use.global"));

		useGlobalCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean useGlobal = useGlobalCheckBox.isSelected();
				
				setControlsEnabled(!useGlobal);
				
				if(!useGlobal)
				{
					applyLocationFromSettings();
				}
			}
		});
		
		globalPanel.add(useGlobalCheckBox, BorderLayout.WEST);
		
		globalSettingsButton = new JButton(LocalizedStrings.getString(messages,"global.settings"));
		
		globalPanel.add(globalSettingsButton, BorderLayout.EAST);

		globalSettingsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				CustomizeCSSDialog customizeDialog = new CustomizeCSSDialog(owner);
				
				customizeDialog.showDialog();
				
				// Only a confirmed dialog refreshes the style list and saves the global settings.
				if(customizeDialog.isConfirmed())
				{
					applyLocationFromSettings();
					
					customizeDialog.saveSettings();				
				}
			}
		});

		return globalPanel;
	}

	/**
	 * Only the controls of the selected radio's group are switched to match state; with neither
	 * radio selected, neither group changes. The global settings button always gets the opposite
	 * of state.
	 */
	private void setControlsEnabled(boolean state)
	{
		localRadio.setEnabled(state);
		webRadio.setEnabled(state);
		
		if(localRadio.isEnabled() == false && localRadio.isSelected())
			setLocalControlsEnabled(false);
		else if(localRadio.isEnabled() && localRadio.isSelected())
			setLocalControlsEnabled(true);
		else if(webRadio.isEnabled() == false && webRadio.isSelected())
			setWebControlsEnabled(false);
		else if(webRadio.isEnabled() && webRadio.isSelected())
			setWebControlsEnabled(true);
			
		globalSettingsButton.setEnabled(! state);
	}	
	
}
