/*
 * A project-manager tab that shows a project's notes by embedding the content pane of a
 * NotesDialog. createComponent builds the dialog and must run before refreshUI, which uses
 * notesDialog to load or clear the notes for the current project information.
 */
package com.evdevel.awebrank.ui.projecttabs;

import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.notes.NotesDialog;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.projectmanager.ProjectInfoPanel;
import com.evdevel.ui.projectmanager.ProjectPanelManager;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class NotesComponent extends ProjectInfoPanel {

  /**
   * Window that owns the project manager; its type decides how the NotesDialog is built.
   */
  private Window owner;

  private Project project;

  private JPanel panel;

  private NotesDialog notesDialog;

  public NotesComponent(ProjectPanelManager controller, Window owner, Project project) {
    super(controller);
    this.owner = owner;
    this.project = project;
  }

  @Override
  protected Component createComponent() {
    panel = new JPanel(new BorderLayout());

    // Under a Dialog owner the NotesDialog gets no parent frame but the project; otherwise the
    // owner is cast to JFrame and no project is passed.
    if (owner instanceof Dialog) {
      notesDialog = new NotesDialog(null, false, project);
    } else {
      notesDialog = new NotesDialog((JFrame) owner, false, null);
    }

    // Only the dialog's content pane is shown inside this tab; the dialog itself is not displayed.
    panel.add(notesDialog.getContentPane());
    return panel;
  }

  /* (non-Javadoc)
   * @see com.evdevel.ui.projectmanager.ProjectInfoPanel#getTitle()
   */
  @Override
  public String getTitle() {
    return LocalizedStrings.getString(resources, "notes.dialog.title");
  }

  @Override
  public void refreshUI() throws ConfigurationException {
    ProjectInformation information = getProjectInformation(6);

    // Missing, reset or not-yet-migrated project information clears the notes instead of loading
    // them.
    if (information == null || information.IsReset() || information.HasDBVersionChanged()) {
      notesDialog.LoadNotes(null);
    } else {
      AWRProjectInformation info = (AWRProjectInformation) information;
      notesDialog.LoadNotes(info);
    }
  }
}
