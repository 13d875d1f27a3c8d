package com.evdevel.linkmanager.ui.dialogs.projectset;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * The Project menu's and toolbar's "project sets" action: a project set is the framework's
 * project list, managed in its project list manager over the stored projects.
 */
public class ProjectSetAction extends AbstractAction
{
    /**
     * @param project the open project (the manager lists all stored projects, whichever is open)
     */
    public ProjectSetAction(Project project)
    {
        // The same localized text serves as the menu name and the tooltip.
        String name = LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "manage.projectlist");
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name);
        putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/prjset.png")));
        // "TINY_ICON" is not a standard Swing action key; only code that looks it up by this name
        // reads the 16-pixel icon.
        putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset16.png")));
    }

    public void actionPerformed(ActionEvent e)
    {
        // The cast picks the getProjects overload that takes a DatabaseAccess. The manager lists
        // every stored project, not just the open one.
        new ProjectListManager(AbstractUserInterface.getMainFrame(), AbstractApplication.GetApplicationStorage()
                .getProjects((DatabaseAccess) null)).Show();
    }
}
