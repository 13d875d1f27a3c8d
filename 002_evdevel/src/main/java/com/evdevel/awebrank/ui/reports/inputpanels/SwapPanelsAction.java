/*
 * A menu action labelled from the "swappanels.menu" bundle key. Performing it swaps the input
 * panels of the project given at construction, through ProjectPanelSwapper.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.Messages;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

public class SwapPanelsAction extends AbstractAction{
    
    private ResourceBundle mStrBundle;
    private Project mProject;
    
    public SwapPanelsAction(ResourceBundle bundle, Project project) {
        mStrBundle = bundle;
        mProject = project;
        putValue(AbstractAction.NAME, Messages.getString(mStrBundle, "swappanels.menu"));
    }
    
    public void actionPerformed(ActionEvent e) {
        ProjectPanelSwapper.forProject(mProject).swap();
    }
}
