package com.evdevel.ui.projectmanager;

/**
 * What the project manager (ProjectManagerUI and its input component) asks of the program that
 * hosts it: open, create, rename or delete a project.
 */
public interface ProjectManagerCallbacks
{
	public void openProject(int projectId);

	public void createProject();

	/**
	 * Asks for the new name of the project and renames it.
	 */
	public void renameProject(int projectId);

	/**
	 * Deletes the project (after the user confirms); the manager then reloads its lists.
	 */
	public void beforeDeleteProject(int projectId);
}
