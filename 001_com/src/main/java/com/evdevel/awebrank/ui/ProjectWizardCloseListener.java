/*
 * Window listener for the new-project wizard that runs its exitIfNoProjects check when the window
 * is closed, as Cancel does.
 */
package com.evdevel.awebrank.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ProjectWizardCloseListener extends WindowAdapter {

    private final ProjectWizard wizard;

    ProjectWizardCloseListener(ProjectWizard wizard) {
        this.wizard = wizard;
    }

    public void windowClosing(WindowEvent e) {
        wizard.exitIfNoProjects();
    }

}
