package com.evdevel.ui;

/**
 * The operations of a template manager dialog (see AbstractUITemplateManager and its
 * HeaderFooterManager): show a template, and create, copy, rename or delete one. Each operation
 * returns whether it changed the templates.
 */
public abstract class TemplateManagerBase
{
	/**
	 * Shows the template in the dialog's editor.
	 */
	public abstract void loadTemplate(int id, String name);

	public abstract boolean createTemplate();

	public abstract boolean duplicateTemplate();

	public abstract boolean renameTemplate();

	public abstract boolean deleteTemplate();
}
