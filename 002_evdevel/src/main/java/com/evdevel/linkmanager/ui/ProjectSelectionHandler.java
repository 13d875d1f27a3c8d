package com.evdevel.linkmanager.ui;

import com.evdevel.ConfigurationException;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.util.Message;

import java.awt.event.ItemEvent;

import javax.swing.JOptionPane;

/**
 * Item change listener for handling the project selection.
 * 
 */
class ProjectSelectionHandler
        extends UserInterface.GuardedItemListener {
    private final UserInterface ui;

    ProjectSelectionHandler(UserInterface ui) {
        ui.super();
        this.ui = ui;
    }

    @Override
    public void handleItemChange(ItemEvent e) {
        // Only the SELECTED half of a selection change is handled; the DESELECTED event for the
        // previous item is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            int changeCount = ui.GetProject().getPendingChangeCount();
            if (changeCount > 0) {// avoid change if pending changes not
                  // committed
                JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message
                    .Arg(Application.GetResourceBundle(), "cannot.change.project",
                        ui.GetProject().getName(), String.valueOf(changeCount)), Message
                    .Arg(Application.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
                // Switching the combo back to the current project's name undoes the user's
                // selection, so the combo keeps showing the project that is still loaded.
                ui.ChangeProjectSelection(ui.GetProject().getFolderName());
                return; // stop processing!
            }

            // If a contact information update is running ask user if we should stop it or not
            if (ui.IsContactInfoUpdateRunning()) {
                int ret = JOptionPane.showConfirmDialog(UserInterface.GetFrame(), Message.Arg(
                    Application.GetResourceBundle(), "contact.update.switch.warning"), Message
                    .Arg(Application.GetResourceBundle(), "warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                if (ret != JOptionPane.YES_OPTION) {
                    ui.ChangeProjectSelection(ui.GetProject().getFolderName());
                    return;
                } else {
                    // Answering yes stops the running contact update before the switch goes ahead;
                    // any other answer leaves the update running and restores the selection.
/* (See UserInterface.) The contact-details updater's ProjectSelector stands nowhere and no
   contact update can be started, so only the running flag is cleared:
                    ui.comboBox.setActive(false);
*/
                    ui.SetContactInfoUpdateRunning(false);
                }
            }

            if (ui.GetProject().hasUnsavedChanges() || Project.isAnyDirty() //
                    || ui.GetProject().isShared()) {
                int choice = UpdateRunningDialog.Show(UserInterface.GetFrame(),
                    UserInterface.resourceBundle.getString("warning"), 1, true);
                // Choice 2 cancels the switch and restores the combo to the current project.
                // Choice 1 saves or commits. Any other value falls through to a plain switch.
                if (choice == 2) {
                    ui.ChangeProjectSelection(ui.GetProject().getFolderName()); // cancel
                                            // switching
                    return;
                } else if (choice == 1) {
                    // The current project is saved under its own name (also with no change, as the
                    // project is possibly shared), then the switch goes ahead.
                    if ((ui.GetProject().hasUnsavedChanges() || Project.isAnyDirty())
                            && ui.GetProject().isShared()) {
                        // Changed shared projects are committed to storage before the local save.
                        ui.GetProject().save();
                    }
                    ui.GetProject().save();
                }
            }
            // Reached when no warning dialog was needed, or when the dialog returned a choice
            // other than 2.
            final String content = (String) ui.projectCombo.getSelectedItem();
            try {
                ui.GetProject().switchTo(content);
            } catch (ConfigurationException ex) {
                JOptionPane.showMessageDialog(UserInterface.GetFrame(), ex.getMessage());
            }
        }
    }// handleItemChange
}
