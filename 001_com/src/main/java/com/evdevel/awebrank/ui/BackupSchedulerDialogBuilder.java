/*
 * Builds and shows the backup-schedule dialog for a project. A schedule panel fills the top row
 * across two grid columns, with a help button bottom left and an OK/Cancel pair bottom right. The
 * schedule panel holds the settings. OK hides the dialog only when applySchedule reports success,
 * while Cancel hides it without applying anything. showDialog packs the dialog, centres it on the
 * parent, shows it and returns it.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Builds customized dialog.
 */
public class BackupSchedulerDialogBuilder
{
  private final Project project;
  private final Logger logger;
  private final ResourceBundle bundle;
  private final HelpBroker helpBroker;
  private JDialog dialog;
  private final UserInterface ui;

  private BackupSchedulerPanel schedulePanel;
  private JButton helpButton;

  /**
   * The help broker is fetched from the UI once here, and showDialog binds the help button to it.
   */
  public BackupSchedulerDialogBuilder(Project project, UserInterface ui, ResourceBundle bundle, Logger logger)
  {
    this.project = project;
    this.helpBroker = ui.GetHelpBroker();
    this.ui = ui;
    this.bundle = bundle;
    this.logger = logger;
  }

  public JDialog showDialog(Frame parent)
  {
    String title = bundle.getString("backup.scheduler.title");
    this.dialog = new EscapeDialog(parent, title, true);

    JPanel dialogPanel = new JPanel(new GridBagLayout());

    Insets paddings = UserInterface.getPaddingInsets();
    dialogPanel.setBorder(BorderFactory.createEmptyBorder(paddings.top, paddings.left, paddings.bottom, paddings.right));

    dialog.setContentPane(dialogPanel);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    // The schedule panel spans both columns of row 0 and takes all extra space in both directions.
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.fill = GridBagConstraints.BOTH;

    schedulePanel = new BackupSchedulerPanel(project, helpBroker, bundle, logger, dialog, dialogPanel, false);
    JPanel panel = schedulePanel.buildPanel();
    dialogPanel.add(panel, gbc);

    helpButton = new JButton(LocalizedStrings.format(bundle, "button.help"));
    // A missing help ID is logged and the dialog still opens, with the help button left unbound.
    try
    {
        helpBroker.setCurrentID("schedulebackups");
        helpBroker.enableHelpOnButton(helpButton, "schedulebackups", helpBroker.getHelpSet());
    }
    catch (BadIDException ex)
    {
        logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "help.itemnotfound"), ex);
    }

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    // Zero vertical weight keeps row 1 at its natural height, so vertical resizing all goes to the
    // schedule panel.
    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    dialogPanel.add(helpButton, gbc);

    JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));

    JButton ok = new JButton(bundle.getString("pref.dialog.ok"));
    ok.addActionListener(new ActionListener()
                         {
      public void actionPerformed(ActionEvent e) {
          // If applySchedule returns false, the dialog stays open and nothing else happens here.
          if(schedulePanel.applySchedule()) {
              BackupSchedulerDialogBuilder.this.dialog.setVisible(false);
          }
      }
    });
    buttonPanel.add(ok);

    JButton cancel = new JButton(bundle.getString("pref.dialog.cancel"));
    cancel.addActionListener(new ActionListener()
                             {
      public void actionPerformed(ActionEvent e)
      {
        BackupSchedulerDialogBuilder.this.dialog.setVisible(false);
      }
    });
    buttonPanel.add(cancel);

    gbc.gridx = 1;
    gbc.gridy = 1;
    // The help button's cell keeps the weightx of 1 set earlier, so extra width goes to column 0
    // and the OK/Cancel pair keeps its natural width.
    gbc.weightx = 0;
    dialogPanel.add(buttonPanel, gbc);

    //Set up dialog and centrate to parent
    dialog.pack();
    // pack runs first so the dialog has its final size when it is centred on the parent.
    dialog.setLocationRelativeTo(parent);

    dialog.show();
    return dialog;
  }
}
