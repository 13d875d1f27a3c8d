/*
 * Pairs one project's information with a mutable selected flag. ProjectTreeModel keeps these
 * entries as leaf rows and updates the flag from the UI's project list, and ProjectComparator
 * unwraps them to sort by project fields.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.project.ProjectInformation;

/**
 * This class represents a project entry together with its selection state
 *
 */
public class ProjectEntry
{
    private ProjectInformation projectInformation;
    private boolean selected;

    public ProjectEntry(ProjectInformation projectInformation, boolean selected)
    {
        this.projectInformation = projectInformation;
        this.selected = selected;
    }

    public ProjectInformation getProjectInformation()
	{
        return projectInformation;
    }

    /**
     * The flag is only stored here. Callers decide what selection means.
     */
    public void setSelected(boolean selected)
	{
        this.selected =  selected;
    }

    public boolean isSelected()
	{
        return selected;
    }
}
