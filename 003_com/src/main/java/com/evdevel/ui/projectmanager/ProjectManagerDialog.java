package com.evdevel.ui.projectmanager;

/**
 * The described class allows implementation for project manager dialogs
 * e.g. does not require the implementing class implements Dialog from java.awt, but simply behave like a dialog
 * 
 *
 */
public interface ProjectManagerDialog 
{
	/**
	 *  Show the dialog
	 */
	public void Show();
	
	/**
	 * 
	 * @return true if the dialog was closed
	 */
	public boolean WasClosed();
	/**
	 * 
	 * @return true if the dialog was canceled
	 */
	public boolean WasCanceled();
	/**
	 * 
	 * @return true if a new project is to be created
	 */
	public boolean CreateNewProject();
	/**
	 * 
	 * @return the name of the project selected
	 */
	public String GetSelectedProjectName();
}
