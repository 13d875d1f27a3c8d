/*
 * Swing action, labelled from the application's resource bundle, that opens the user note dialog
 * for the project given at construction.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.util.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class AddUserNotesAction extends AbstractAction {

    /**
     * Project passed to the notes dialog each time the action fires.
     */
    private Project mProject;
    /** @param project project */
    public AddUserNotesAction(final Project project) {

	this.putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "add.user.chart.note"));

	mProject = project;
    }

    /**
     * Each invocation delegates to NotesDialog.AddUserNote; the event itself is not used.
     */
    public void actionPerformed(ActionEvent e) {
        NotesDialog.AddUserNote(mProject);
	    }
}
