/*
 * Shows stored logger events as a project info panel. createComponent embeds the panel of a modal
 * LoggerDialog owned by the given window, and refreshUI refills that dialog's model from
 * ProjectInformation. inputChanged records each event and refreshes only while this panel is
 * current. A refresh keeps the selected row and restores it on the Swing event thread.
 */
package com.evdevel.userlogger;

import com.evdevel.ConfigurationException;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LoggerPanel extends com.evdevel.ui.projectmanager.ProjectInfoPanel
{
  private Window owner;
  private JPanel panel;
  private LoggerDialog info;

  public LoggerPanel (com.evdevel.ui.projectmanager.ProjectPanelManager manager, Window owner)
  {
    super (manager);
    this.owner = owner;
  }

  @Override
  protected Component createComponent ()
  {
    panel = new JPanel (new BorderLayout ());
    // The owner must be a Frame or a Dialog, because the else branch casts any other Window to
    // Dialog.
    if (owner instanceof Frame)
      info = new LoggerDialog ((Frame) owner, AbstractUserInterface.getHelpDialog (), true);
    else
      info = new LoggerDialog ((Dialog) owner, AbstractUserInterface.getHelpDialog (), true);

    panel.add (info.GetPanel (), BorderLayout.CENTER);

    return panel;
  }

  @Override
  public void inputChanged (InputChangedEvent event)
  {
    // The event is stored before the current-panel check, so the latest event is kept even when no
    // refresh happens now.
    this.pendingEvent = event;
    if (isCurrent ())
      refreshProjectInfo ();
  }

  @Override
  public String getTitle ()
  {
    return LocalizedStrings.getString (resources, "events.information");
  }

  @Override
  public void refreshUI () throws ConfigurationException
  {
    ProjectInformation projectInfo = getProjectInformation (7);
    // A missing, reset or DB-version-changed project clears the table through FillModel (null) and
    // skips restoring the row.
    if (projectInfo == null || projectInfo.IsReset () || projectInfo.HasDBVersionChanged ())
    {
      info.FillModel (null);
      return;
    }
    
    // Captured before the model is refilled so that the same row index can be selected again
    // afterwards.
    final int oldSelectedRow = info.GetSelectedRow ();
    
    int projectId = getProjectId (pendingEvent);
    // A project id of -2 makes the UI save the project information before its events are read.
    if (projectId == -2)
      manager.getUI ().saveProjectInformation (projectInfo);
    
    ArrayList loggedEvents = projectInfo.GetLoggerEvents ();
    
    info.FillModel (loggedEvents);
    
    restoreRowSelection (oldSelectedRow);
  }
  
  private void restoreRowSelection (final int row)
  {
    if (EventQueue.isDispatchThread ())
    {
      info.RestoreRowSelection (row);
      return;
    }
    
    SwingUtilities.invokeLater (new Runnable ()
    {
      public void run ()
      {
        info.RestoreRowSelection (row);
      }
    });
  }
}
