/*
 * Shows a modal dialog that asks for a name and copies the open project under it. showDialog
 * builds the dialog and fills the name field. The nested key listener keeps the shared projectName
 * field in step with the text and rolls back rejected keystrokes. The confirm handler reads
 * projectName, deletes a clashing project if the user agrees, and then calls DuplicateProject.
 * showDialog must run before any listener fires, because it creates the dialog and nameField that
 * the listeners use.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * <p>
 * Dialog that duplicates the current project under a new name.
 * </p>
 */
public class ProjectDuplicateDialog
{
   private Project project;
   private UserInterface ui;
   private HelpBroker helpBroker;
   private ResourceBundle bundle;
   private Logger logger;
   private JDialog dialog;
   private JTextField nameField;
   /**
    * Last accepted name. It starts as the filled-in field text in showDialog and is refreshed on
    * every key release; the confirm handler reads this value, not the field itself.
    */
   private String projectName;

   public ProjectDuplicateDialog(Project project,
      UserInterface ui, ResourceBundle bundle,
      Logger logger)
   {
      this.project = project;
      this.ui = ui;
      // The broker is fetched once here, and showDialog ties the help button to it.
      helpBroker = ui.GetHelpBroker();
      this.bundle = bundle;
      this.logger = logger;
   }

   /**
    * <p>
    * Builds and shows the dialog.
    * </p>
    * 
    * @param frame
    */
   public void showDialog(JFrame frame)
   {
      // The dialog is modal (third argument true), so dialog.show() at the end blocks the caller
      // until the dialog is hidden.
      dialog = new EscapeDialog(frame,
            LocalizedStrings.format(
            bundle, "dup.title"), true);//$NON-NLS-1$

      JPanel field;
      field = new JPanel();

      JPanel contentPanel = new JPanel(new GridBagLayout());
      Insets insets = UserInterface.getPaddingInsets();
      contentPanel.setBorder(
         BorderFactory.createEmptyBorder(
            insets.top, insets.left,
            insets.bottom, insets.right));
      dialog.setContentPane(contentPanel);
      GridBagConstraints constraints = new GridBagConstraints();

      // Row 0 holds the name panel across both columns and takes all extra space; row 1 holds the
      // help button and the confirm/cancel panel side by side.
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 2;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.insets = new Insets(4, 4, 4, 4);
      constraints.fill = GridBagConstraints.BOTH;
      contentPanel.add(field, constraints);

      JButton button = new JButton(
         LocalizedStrings.format(
            bundle, "button.help"));//$NON-NLS-1$
      try
      {
         // A BadIDException from either call is logged and not rethrown, so the dialog still
         // opens.
         helpBroker.setCurrentID("dupprj");//$NON-NLS-1$
         helpBroker.enableHelpOnButton(button, "dupprj", helpBroker.getHelpSet());//$NON-NLS-1$
      }
      catch (BadIDException e)
      {
         logger.log(Level.SEVERE,
            LocalizedStrings.format(
               bundle, "help.itemnotfound"), e);//$NON-NLS-1$
      }
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.gridwidth = 1;
      constraints.weightx = 1.0;
      constraints.weighty = 0.0;
      constraints.fill = GridBagConstraints.NONE;
      // The anchor is never reset, so the button panel added next at column 1 also sits at the
      // west of its cell.
      constraints.anchor = GridBagConstraints.WEST;
      contentPanel.add(button, constraints);

      JPanel buttonPanel2 = new JPanel(new GridLayout(1, 2, 8, 8));
      this.addButtons(dialog, buttonPanel2);
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.weightx = 0.0;
      contentPanel.add(buttonPanel2, constraints);

      field.setLayout(new GridBagLayout());
      field.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      JLabel label = new JLabel(LocalizedStrings.format(
            bundle, "dup.lable"));//$NON-NLS-1$
      // The field starts with the localized copy prefix followed by the current project name; 30
      // is its visible width in columns.
      nameField = new JTextField(LocalizedStrings.format(
            bundle, "dup.copy") + project.GetName(), 30);//$NON-NLS-1$
      nameField.addKeyListener(new ProjectNameKeyListener());
      projectName = nameField.getText(); // only on start

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(4, 4, 4, 4);
      field.add(label, c);
      c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.gridx = 1;
      c.gridy = 0;
      c.insets = new Insets(4, 4, 4, 4);
      field.add(nameField, c);

      dialog.setContentPane(contentPanel);
      dialog.pack();
      dialog.setLocationRelativeTo(frame);
      dialog.show();
   }

   /**
    * <p>
    * Adds the confirm and cancel buttons to the panel.
    * </p>
    * 
    * @param dlg
    * @param panel2
    */
   private void addButtons(final JDialog dlg, JPanel panel2)
   {
      JButton button = new JButton(
         LocalizedStrings.format(
            bundle, "dup.confirm"));//$NON-NLS-1$
      button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            boolean change_project = false;

            // An empty name only logs a warning and returns, so the dialog stays visible for
            // another try.
            if (projectName.length() == 0)
            {
               logger.log(Level.WARNING,
                  LocalizedStrings.format(bundle,
                  "project.dialog.warning.text2"));//$NON-NLS-1$ // name length could be 0
               return;
            }
            dialog.setVisible(false);
            try
            {
               // The 100 ms pause runs on the event thread after the dialog is hidden; an
               // interrupt is swallowed and the flow goes on.
               Thread.sleep(100);
            }
            catch (InterruptedException ie)
            {}

            // If a project with this name exists, answering No shows this dialog again. Answering
            // Yes for the current project's own name, compared ignoring case (e.g. Shop vs shop),
            // shows a warning and leaves the dialog hidden. Answering Yes for any other name sets
            // change_project.
            if (project.ProjectFound(projectName))
            {
               if (JOptionPane.showConfirmDialog(null,
                  LocalizedStrings.format(bundle, "dup.warning.text.overwrite"), //$NON-NLS-1$ 
                  LocalizedStrings.format(bundle, "dup.warning.title"), //$NON-NLS-1$ 
                  JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
               {
                  dialog.setVisible(true);
                  return;
               }
               else if (project.GetName().compareToIgnoreCase(projectName) == 0)
               {
                  JOptionPane.showMessageDialog(null,
                     LocalizedStrings.format(bundle, "dup.warning.text.samename"), //$NON-NLS-1$ 
                     LocalizedStrings.format(bundle, "dup.warning.title"), //$NON-NLS-1$ 
                     JOptionPane.WARNING_MESSAGE);
                  return;
               }
               change_project = true;
            }
            ui.getFrame().setCursor(
               Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The existing project is deleted only after the overwrite was confirmed, and then the
            // copy is made under projectName.
            if (change_project)
               project.DeleteProject(projectName);
            project.DuplicateProject(projectName);
            ui.getFrame().setCursor(
               Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
         }
      });
      panel2.add(button);
      button = new JButton(
         LocalizedStrings.format(
            bundle, "dup.cancel"));//$NON-NLS-1$
      button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Cancel only hides the dialog, which lets the blocked show() in showDialog return;
            // nothing is duplicated.
            dlg.setVisible(false);
         }
      });
      panel2.add(button);
   }

   /**
    * <p>
    * Restricts the typed project name to identifier characters and a maximum
    * length.
    * </p>
    */
   class ProjectNameKeyListener implements KeyListener
   {
      public void keyPressed (KeyEvent e)
      {
      }
      /**
       * Runs after keyTyped for each key: it copies the text the key left into projectName and
       * makes the field editable again, undoing the lock set by a rejected keystroke.
       */
      public void keyReleased(KeyEvent e)
      {
         projectName = nameField.getText();
         nameField.setEditable(true);
      }

      public void keyTyped(KeyEvent ke)
      {
         char code = ke.getKeyChar();
         // A rejected character is blocked by restoring the last accepted text and making the
         // field non-editable, so the pending character is not inserted. Backspace passes this
         // test, because Character.isJavaIdentifierPart returns true for the ignorable control
         // characters 0 to 8.
         if (!Character.isJavaIdentifierPart(code))
         {
            nameField.setText(projectName);
            nameField.setEditable(false);
            return;
         }
         // getText() does not yet include the typed character. So once the field holds 65
         // characters, any further key except backspace is rolled back; typing at 64 characters
         // still gives 65.
         if ((nameField.getText().length() > 64) && (code != KeyEvent.VK_BACK_SPACE))
         {
            nameField.setText(projectName);
            nameField.setEditable(false);
            return;
         }
      }
   }
}
