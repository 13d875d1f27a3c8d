package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The input lists of a report wizard: one row per input (search engines, keywords, keyword
 * categories, websites) telling what the template takes, with a button that opens the
 * selection dialog of that input. A template for several projects takes all of each input, so
 * its buttons are disabled.
 */
public class ReportInputPanel
{
	private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();

	private ReportWizardBase wizard;
	private boolean showCategories;
	private boolean multiProject;
	private JPanel panel;

	public ReportInputPanel(ReportWizardBase wizard)
	{
		// Default: the category row is shown and the template belongs to one project.
		this(wizard, true, false);
	}

	public ReportInputPanel(ReportWizardBase wizard, boolean showCategories, boolean multiProject)
	{
		this.wizard = wizard;
		this.showCategories = showCategories;
		this.multiProject = multiProject;
	}

	public JPanel getPanel()
	{
		// Built once; later calls return the same panel with its listeners.
		if (panel == null)
		{
			panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "select.items")));
			// Rows are numbered as added, so leaving out the category row leaves no gap in the
			// grid.
			int row = 0;
			addRow(row++, ReportInputSelector.kSEType, "se.title");
			addRow(row++, ReportInputSelector.kQueryType, "query.title");
			if (showCategories)
				addRow(row++, ReportInputSelector.kQueryCategoryType, "category.title");
			addRow(row++, ReportInputSelector.kURLType, "url.title");
		}
		return panel;
	}

	private void addRow(int row, final int type, String titleKey)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;

		c.gridx = 0;
		panel.add(new JLabel(LocalizedStrings.getString(bundle, titleKey) + ":"), c);

		// Final, so the button's listener can refresh this label after a selection.
		final JLabel summary = new JLabel(getSummary(type));
		c.gridx = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(summary, c);

		JButton selectButton = new JButton(LocalizedStrings.getString(bundle, "button.select") + "...");
		// With several projects every input is taken whole, so there is nothing to select.
		selectButton.setEnabled(!multiProject);
		selectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ReportInputSelector selector = new ReportInputSelector(type, wizard);
				selector.pack();
				selector.setLocationRelativeTo(panel);
				selector.setVisible(true);
				// The summary is read again from the template after setVisible returns.
				summary.setText(getSummary(type));
			}
		});
		c.gridx = 2;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(selectButton, c);
	}

	/**
	 * "All" when the template takes every item of the input (always so for several projects),
	 * else the number of items selected (the categories only tell that a choice was made).
	 */
	private String getSummary(int type)
	{
		ReportTemplate template = (ReportTemplate) wizard.getPreferences();
		boolean all;
		AbstractList selected;
		switch (type)
		{
			case ReportInputSelector.kSEType:
				all = template.isAllSes();
				selected = template.getSelectedSes();
				break;
			case ReportInputSelector.kQueryType:
				all = template.isAllQueries();
				selected = template.getSelectedQueries();
				break;
			case ReportInputSelector.kQueryCategoryType:
				all = template.isAllQueryCategories();
				// Categories keep no list here, so a partial choice shows only "selected".
				selected = null;
				break;
			// Websites, and any type not matched above.
			default:
				all = template.isAllUrls();
				selected = template.getSelectedPages();
				break;
		}
		// Several projects always read "All", whatever the template's flags say.
		if (all || multiProject)
			return LocalizedStrings.getString(bundle, "all");
		if (selected == null)
			return LocalizedStrings.getString(bundle, "selected");
		return LocalizedStrings.format(bundle, "items.selected", Integer.valueOf(selected.size()));
	}
}
