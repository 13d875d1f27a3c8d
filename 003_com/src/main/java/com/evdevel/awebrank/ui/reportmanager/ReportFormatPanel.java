/*
 * Builds the "file format" box of the output options wizard, with a format combo, a CSS style
 * combo and an XSLT customize button, and writes each choice straight into the ReportTemplate. The
 * constructor first builds the controls, then loads the current settings into them. Two flags,
 * listening and updating, stop the combo listeners while the code itself sets a selection. The CSS
 * combo lists a "use global" entry, one entry per style folder and a "customize" entry. Choosing
 * customize opens ReportTemplateDialog and then puts the selection back to what the settings hold.
 * Changing the format turns the CSS controls and the customize button on or off and asks the
 * wizard to update its controls.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.ui.CSSStyleComboRender;
import com.evdevel.ui.CSSStyleItem;
import com.evdevel.ui.JCombo;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

class ReportFormatPanel
{

	private static final ResourceBundle resourceBundle = Application.getResourceBundle();

	//private constructor variables
	private OutputOptionsWizard wizard;
	/**
	 * Edited in place by the listeners; there is no separate apply step.
	 */
	private ReportTemplate reportSettings;

	private JPanel panel;

	//GUI items
	private JComboBox formatCombo;
	private JComboBox cssCombo;
	private JLabel cssLabel;
	private JButton customizeButton;
	private TemplateCSSStyleComboRender cssRenderer;

	/**
	 * False by default, so the items that initSelections adds, the first of which the combo
	 * selects itself, don't reach FormatSelectionListener.
	 */
	private boolean listening;
	/**
	 * While false, CssSelectionListener ignores selection events; selectCssItem keeps it false
	 * while it picks the item.
	 */
	private boolean updating;
	private DefaultComboBoxModel comboModel;

	/**
	 * Style entries carry mode -1, so they never equal either special entry.
	 */
	private final static int MODE_USE_GLOBAL = 0;
	private final static int MODE_CUSTOMIZE = 1;
	private final FormatChoice customItem = new FormatChoice(MODE_CUSTOMIZE);
	private final FormatChoice globalItem = new FormatChoice(MODE_USE_GLOBAL);
	/**
	 * Shared by all instances and taken from the first label rendered.
	 */
	private static Font italicFont;

	public ReportFormatPanel(OutputOptionsWizard wizard, ReportTemplate reportSettings)
	{
		this.wizard = wizard;
		this.reportSettings = reportSettings;

		buildPanel();
		initSelections();
	}

	public JPanel getPanel()
	{
		return panel;
	}
	
	private void buildPanel()
	{
		panel = new JPanel(new BorderLayout());

		// top controls
		panel.add(createControls(), BorderLayout.CENTER);

		// border
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(resourceBundle, "file.format")), 
				BorderFactory.createEmptyBorder(0, 5, 3, 0)));
	}

	private void initSelections()
	{
		// One entry per value from getColumns; the entry equal to the current extension is
		// remembered for preselection.
		int[] availableTypes = reportSettings.getColumns();
		int indexToBeSelected = -1;
		for (int i = 0; i < availableTypes.length; i++)
		{
			formatCombo.addItem(new ReportTypeItem(availableTypes[i], reportSettings.getNameOf(availableTypes[i]), null));
			if (reportSettings.getExtension() == availableTypes[i])
				indexToBeSelected = i;
		}

		// If no value matches, the combo keeps the first entry it selected when the items were
		// added.
		if (indexToBeSelected != -1)
		{
			listening = false;
			formatCombo.setSelectedIndex(indexToBeSelected);
		}

		listening = true;
		// Only extension value 2 enables the button here; unlike the format listener, the report
		// type is not checked.
		boolean customizeButtonState = reportSettings.getExtension() == 2;
		customizeButton.setEnabled(customizeButtonState);
		boolean isCustomTemplate = reportSettings.isTemplateFileUsed();
		// The CSS controls need extension 2 and no custom template file.
		setCssControlsEnabled(customizeButtonState && !isCustomTemplate);

		selectCssItem();
	}
	
	private void setCssControlsEnabled(boolean enabled)
	{
		cssCombo.setEnabled(enabled);
		cssCombo.repaint();
		cssLabel.setEnabled(enabled);
	}

	/**
	 * Selects the correct item from the CSS combo, taking current report settings into consideration.
	 */
	private void selectCssItem()
	{
		updating = false;
		// Order matters: the global flag wins, then a cleared local flag selects "customize", and
		// only then the stored local style name.
		if (reportSettings.isGlobalStyle())
			cssCombo.setSelectedItem(globalItem); // try to use global
		else if (!reportSettings.isLocalCssStyleFlag())
			cssCombo.setSelectedItem(customItem);
		else
		{
			// A fresh FormatChoice works because equals compares style names, so the combo finds
			// the model entry with the same name.
			FormatChoice choice = new FormatChoice(reportSettings.getLocalCssStyle());
			cssCombo.setSelectedItem(choice);
		}
		
		updating = true;
	}

	private JPanel createControls()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints cst = new GridBagConstraints();
		cst.anchor = GridBagConstraints.WEST;
		cst.insets = new Insets(0, 0, 0, 5);

		// first info line
		JLabel formatLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "report.format"));
		cst.gridx = 0;
		cst.gridy = 0;
		panel.add(formatLabel, cst);
		
		// formats combo
		formatCombo = new JCombo();
		formatCombo.addItemListener(new FormatSelectionListener());
		cst.gridx++;
		panel.add(formatCombo, cst);

		// css label
		cssLabel = new JLabel(LocalizedStrings.getString(resourceBundle, "css") + ":");
		cst.gridx++;
		panel.add(cssLabel, cst);

		// css combo
		cst.gridx++;
		cssCombo = new JCombo();

		// The model is set before the listener is attached, so building it triggers no settings
		// change.
		comboModel = createCssModel();
		cssCombo.setModel(comboModel);
		cssCombo.addActionListener(new CssSelectionListener());
		cssRenderer = new TemplateCSSStyleComboRender();
		cssCombo.setRenderer(cssRenderer);
		panel.add(cssCombo, cst);

		// glue
		cst.gridx++;
		// The glue takes all spare width and pushes the customize button to the right edge.
		cst.fill = GridBagConstraints.HORIZONTAL;
		cst.anchor = GridBagConstraints.WEST;
		cst.weightx = 1;
		panel.add(Box.createGlue(), cst);

		// customize xslt
		cst.gridx++;
		cst.weightx = 0;
		cst.fill = GridBagConstraints.NONE;
		cst.anchor = GridBagConstraints.EAST;
		customizeButton = new JButton(LocalizedStrings.getString(resourceBundle, "customize.xslt"));
		customizeButton.addActionListener(new CustomizeXSLTAction());
		panel.add(customizeButton, cst);
		
		return panel;
	}
	
	/**
	 * Fallback model with just the two special entries.
	 */
	private DefaultComboBoxModel createGlobalOnlyModel()
	{
		Vector items = new Vector();
		items.add(globalItem);
		items.add(customItem);
		return new DefaultComboBoxModel(items);
	}
	
	private DefaultComboBoxModel createCssModel()
	{
		DefaultComboBoxModel model = null;

		// the styles are the folders of the styles folder, each named after its style sheet
		File[] list = ReportHtmlBuilder.filterStyleFolders(new File(AbstractApplication.GetStylesFolder()).listFiles());
		// With no style folders the combo offers only "use global" and "customize".
		if (list == null || list.length <= 0)
		{
			model = createGlobalOnlyModel();
			return model;
		}

		// add each css style
		Vector items = new Vector();
		items.add(globalItem);
		for (int i = 0; i < list.length; i++)
		{
			String s = list[i].getName();
			items.add(new FormatChoice(s));
		}
		items.add(customItem);

		model = new DefaultComboBoxModel(items);
		return model;
	}
	
	private static Font getItalicFont(JLabel label)
	{
		if (italicFont == null)
		{
			Font f = label.getFont();
			// Same font name and size as the label, in italic.
			italicFont = new Font(f.getName(), Font.ITALIC, f.getSize());
		}
		return italicFont;
	}

	static class FormatChoice extends CSSStyleItem
	{
		private int mode;

		public FormatChoice(String style)
		{
			super(style);
			mode = -1;
		}

		public FormatChoice(int mode)
		{
			super(null);
			this.mode = mode;
		}

		public int getMode()
		{
			return mode;
		}

		/**
		 * A constant hash keeps equal items in one bucket, since equals can match on style name or
		 * on mode.
		 */
		public int hashCode()
		{
			return 0;
		}

		public boolean equals(Object obj)
		{
			if (!(obj instanceof CSSStyleItem))
				return false;

			FormatChoice item = (FormatChoice) obj;
			// Named styles compare through CSSStyleItem; for the two special entries the mode
			// decides, so globalItem equals any FormatChoice with mode 0.
			if (styleName != null)
				return super.equals(obj);

			return mode == item.getMode();
		}
	}
	
	static class TemplateCSSStyleComboRender extends CSSStyleComboRender
	{
		private static final String kUseGlobalSettingsStr = LocalizedStrings.getString(resourceBundle, "use.global");
		private static final String kCustomSettingsStr = LocalizedStrings.getString(resourceBundle, "button.customize");

		public TemplateCSSStyleComboRender()
		{
			super();
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The colors are then set here from the real isSelected value.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, cellHasFocus, cellHasFocus);
			FormatChoice item = (FormatChoice) value;

			if (isSelected)
			{
				label.setBackground(list.getSelectionBackground());
				label.setForeground(list.getSelectionForeground());
			}
			else
			{
				label.setBackground(list.getBackground());
				label.setForeground(list.getForeground());
			}

			if (item == null)
			{
				label.setText(null);
				label.setToolTipText(null);
				return label;
			}

			String style = item.getStyleName();
			int mode = item.getMode();

			// Style entries keep the rendering of the base class; only the two special entries get
			// their own text.
			if (style != null)
				return label;

			// Both special entries are drawn in italics to set them apart from style names.
			if (mode == MODE_CUSTOMIZE)
			{
				label.setText(kCustomSettingsStr);				
				label.setFont(getItalicFont(label));
			}
			else 
			{
				label.setText(kUseGlobalSettingsStr);
				label.setFont(getItalicFont(label));
			}

			label.setToolTipText(null);
			return label;
		}
	}

	//******************************************************************************************
	//	FormatSelectionListener
	//******************************************************************************************

	private class FormatSelectionListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// Blocks events fired while initSelections adds and preselects items.
			if (!listening)
				return;

			// Reads the combo's current selection, so both the deselect and select events of one
			// change write the same value.
			int newExtension = ((ReportTypeItem) formatCombo.getSelectedItem()).getType();
			reportSettings.setExtension(newExtension);

			boolean isXmlReport = newExtension == 2;
			// The button also stays off when the report type is 6.
			customizeButton.setEnabled(isXmlReport && reportSettings.getType() != 6);
			boolean isCustomTemplate = reportSettings.isTemplateFileUsed();
			setCssControlsEnabled(isXmlReport && !isCustomTemplate);

			// Lets the wizard adjust its other controls to the new format.
			wizard.updateControlVisibility();
		}
	}
	
	//******************************************************************************************
	//	CssSelectionListener
	//******************************************************************************************

	private class CssSelectionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Skips events caused by selectCssItem or by model setup.
			if (!updating)
				return;

			FormatChoice item = (FormatChoice) cssCombo.getSelectedItem();
			if (item == null)
				return;

			int mode = item.getMode();

			if (mode == MODE_CUSTOMIZE)
			{
				// open the css customization dialog
				JDialog dialog = (JDialog) wizard.getReportModel().getWizard().getWindow();
				// The dialog gets the wizard window as its parent.
				ReportTemplateDialog configDialog = new ReportTemplateDialog(dialog, reportSettings, false);
				configDialog.showDialog();
				
				// if something changed ...
				if (configDialog.isSaved())
				{
					// The style folders may have changed in the dialog, so the model is rebuilt
					// from disk and the cached names are cleared.
					comboModel = createCssModel();
					cssCombo.setModel(comboModel);					
					reportSettings.setNames(null);
				}
				
				// this will restore the correct selection
				selectCssItem();
			}
			else
			{
				// Choosing global only sets the global flag; the stored local style is kept in
				// case the user switches back.
				if (mode == MODE_USE_GLOBAL)
					reportSettings.setGlobalStyle(true);
				else
				{
					// use a selected style
					reportSettings.setGlobalStyle(false);
					reportSettings.setLocalCssStyleFlag(true);
					reportSettings.setLocalCssStyle(item.getStyleName());
					// Clearing the names makes the new style apply to the report.
					reportSettings.setNames(null);
				}
			}
		}
	}

	//******************************************************************************************
	//	CustomizeXSLTAction
	//******************************************************************************************

	private class CustomizeXSLTAction extends AbstractAction
	{
		public CustomizeXSLTAction()
		{
			super();
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "xslt"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Opens the template dialog with the wizard window as parent.
			JDialog dialog = (JDialog) wizard.getReportModel().getWizard().getWindow();
			new ReportTemplateDialog(dialog, reportSettings).showDialog();
			boolean isCustomTemplate = reportSettings.isTemplateFileUsed();
			// Afterwards the CSS controls depend only on whether a template file is now used.
			setCssControlsEnabled(!isCustomTemplate);
		}
	}
}
