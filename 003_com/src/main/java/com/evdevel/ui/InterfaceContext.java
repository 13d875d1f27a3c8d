package com.evdevel.ui;

import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.LinkList;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * What the views, input and output panels of a report tab see of the tab they belong to (see
 * AbstractSettingsPanel).
 */
public interface InterfaceContext {

	public AbstractProject getProject();

	/**
	 * The position of the report among the project's report tabs.
	 */
	public int getOrder();

	public String getTitleKey();

	public Icon getIcon();

	public String getDescription();

	public boolean isActive();

	public JComponent getContentComponent();

	/**
	 * The tab's help links; HelpContext is one such LinkList.
	 */
	public LinkList getContextHelp();

	public void handleLoadedEvent(ChangeFlags flags);

	/**
	 * Loads the given report components (DatabaseDelegate objects) in the background.
	 */
	public void addActions(Vector actions);

	/**
	 * Loads one report component in the background (see addActions).
	 */
	public void addAction(DatabaseDelegate action);
}
