package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Pop an add user note dialog and inserts the new note in the project
 */
@SuppressWarnings("serial")
public class AddUserNotesAction extends AbstractAction {
	
	private Project mProject;

	public AddUserNotesAction (Project project){
		putValue(NAME, LocalizedStrings.getString(Application.getResourceBundle(), "add.user.chart.note"));
		mProject = project;
	}
	
    public void actionPerformed(ActionEvent e) {
    	// Clicking opens the note dialog for the project given at construction.
    	NotesDialog.AddUserNote(mProject);
	}

}
