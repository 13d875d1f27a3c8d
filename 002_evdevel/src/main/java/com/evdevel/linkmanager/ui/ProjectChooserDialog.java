package com.evdevel.linkmanager.ui;

import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.Splash;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractProjectChooserDialog;

import java.awt.Frame;

import javax.swing.JFrame;

/**
 * The project chooser shown at start when more than one project is stored and the
 * "ShowProjectChooser" setting is on: the user loads a project, asks for a new one, or closes the
 * program. From the main window (the project manager) it switches the open project to the chosen
 * one.
 */
public class ProjectChooserDialog extends AbstractProjectChooserDialog
{
    private Project current;

    public ProjectChooserDialog(JFrame frame)
    {
        // Uses the frame's icon when a frame is given.
        super(frame != null ? frame.getIconImage() : null);
    }

    public ProjectChooserDialog(Frame owner, Project current)
    {
        super(owner != null ? owner.getIconImage() : null);
        this.current = current;
    }

    /**
     * Shows the stored projects (also a single one) and opens the chosen one in place of the
     * current project, or starts the new-project wizard.
     */
    public void showDialog() throws ConfigurationException
    {
        // Nothing happens when there was nothing to show or the user cancelled.
        if (!ShowDialog(true, true) || WasCanceled())
        {
            return;
        }
        if (CreateNewProject())
        {
            UserInterface.ShowNewProjectStepByStep(false);
            return;
        }
        String chosen = GetSelectedProjectName();
        // No switch when nothing was chosen, when there is no current project (first constructor),
        // or when the same project was chosen.
        if (chosen == null || current == null || chosen.equals(current.getFolderName()))
        {
            return;
        }
        // The current project is saved before reload replaces it. Storage records the choice only
        // after save, reload and load have returned.
        current.save();
        current.reload(chosen);
        current.load(true, false);
        Application.GetStorage().setCurrentProject(chosen);
    }

    /**
     * Shows the dialog unless there is nothing to choose from (no project, or one project and
     * singleProj false); returns whether it was shown.
     */
    @Override
    public boolean ShowDialog(boolean force, boolean singleProj)
    {
        // Unless forced, the ShowProjectChooser preference (on by default) can suppress the
        // dialog.
        if (!force && !mPrefs.getBoolean(kShowProjectChooser, true))
        {
            return false;
        }
        if (mFileModel.getSize() == 0)
        {
            return false;
        }
        if (mFileModel.getSize() == 1)
        {
            if (!singleProj)
            {
                return false;
            }
            // A single project is preselected.
            mProjectsList.setSelectedIndex(0);
        }
        getContentPane().add(GetMainPanel());
        setModal(true);
        setSize(270, 300);
        setLocationRelativeTo(UserInterface.GetFrame());
        mProjectsList.ensureIndexIsVisible(mProjectsList.getSelectedIndex());
        // The splash is hidden first, because the modal setVisible blocks until the dialog closes.
        Splash.HideSplash();
        setVisible(true);
        return true;
    }

    public void Show()
    {
        // Respects the preference and skips a single project.
        ShowDialog(false, false);
    }

    /**
     * Closing the window ends the program from the dialog itself (see the base class), so the
     * caller never sees a closed dialog.
     */
    public boolean WasClosed()
    {
        return false;
    }
}
