package com.evdevel.ui;

import javax.swing.JPanel;

/**
 * A page of a settings dialog (see ProjectProxyPanel): its panel, a description, and saving what
 * the user chose.
 */
public interface SettingsPanel
{
	/**
	 * The panel the dialog shows for this page.
	 */
	public JPanel getPanel();

	public String getDescription();

	/**
	 * Saves the page now; returns whether it was saved.
	 */
	public boolean apply();

	/**
	 * Saves the page, at once or with the dialog; returns whether it was saved.
	 */
	public boolean save(boolean immediately);
}
