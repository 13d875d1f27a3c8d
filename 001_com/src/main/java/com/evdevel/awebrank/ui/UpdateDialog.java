/*
 * Shows the version and release notes of an update. Choosing Install stores the automatic-update
 * choice, hides the dialog and downloads the new jar on a background thread. The checkbox reads
 * and writes the "AutomaticUpdate" flag in the Application package's preferences node, defaulting
 * to true. A successful download posts an UpdateNotifier to the Swing event thread, which asks the
 * user interface to show its new-version message. A failed download ends the thread without any
 * message.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Updater;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class UpdateDialog {
    /**
     * Package-visible so UpdateNotifier can reach the user interface through the thread's dialog
     * reference.
     */
    final UserInterface userInterface;
    private final ResourceBundle bundle;
    private final Logger logger;

    /**
     * Assigned by show and createReleaseNotesPanel; the Install handler reads the checkbox, so
     * show must run before Install can be clicked.
     */
    private JDialog updateDialog;
    private JLabel versionLabel;
    private JTextArea releaseNotesArea;
    private JCheckBox automaticUpdateCheckBox;

    private String version;
    private String releaseNotes;
    
    public UpdateDialog(
            UserInterface userInterface,
            ResourceBundle bundle,
            Logger logger,
            String version,
            String releaseNotes) {
        this.userInterface = userInterface;
        this.bundle = bundle;
        this.logger = logger;
        this.version = version;
        // A null value becomes an empty string so the notes area always receives a string to
        // append.
        if (releaseNotes == null) {
            this.releaseNotes = new String();
        } else {
            this.releaseNotes = releaseNotes;
        }
    }

    /**
     * Builds the dialog with the notes panel spanning the top row, the help button at the bottom
     * left and Install and Cancel at the bottom right. A missing help ID is logged, and the dialog
     * is still shown.
     */
    public void show() {
        String title = LocalizedStrings.format(bundle, "se.update.title");

        updateDialog = new EscapeDialog(userInterface.getFrame(), title, true);
        
        JPanel dialogContent = new JPanel(new GridBagLayout());
        Insets padding = UserInterface.getPaddingInsets();
        dialogContent.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
        updateDialog.setContentPane(dialogContent);
        GridBagConstraints constraint = new GridBagConstraints();

        JPanel releaseNotesPanel = createReleaseNotesPanel();

        // Add release notes panel
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridwidth = 2;
        constraint.weightx = 1;
        constraint.weighty = 1;
        constraint.insets = new Insets(4, 4, 4, 4);
        constraint.fill = GridBagConstraints.BOTH;
        dialogContent.add(releaseNotesPanel, constraint);

        // the Help button
        JButton buttonHelp = new JButton(LocalizedStrings.format(bundle, "button.help"));
        try {
            HelpBroker helpBroker = userInterface.GetHelpBroker();
            helpBroker.setCurrentID("prefapp");
            helpBroker.enableHelpOnButton(buttonHelp, "prefapp", helpBroker.getHelpSet());
        } catch (BadIDException bide) {
            logger.log(Level.SEVERE, LocalizedStrings.format(bundle, "help.itemnotfound"), bide);
        }
        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.gridwidth = 1;
        constraint.weighty = 0;
        constraint.fill = GridBagConstraints.NONE;
        constraint.anchor = GridBagConstraints.WEST;
        dialogContent.add(buttonHelp, constraint);

        // Install and Cancel buttons
        JPanel okcancelButtons = new JPanel(new GridLayout(1, 2, 8, 8));
        JButton buttonInstall = new JButton(bundle.getString("se.update.install"));
        buttonInstall.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The checkbox is stored only on Install; Cancel leaves the saved preference as it
                // was.
                Preferences prefs = Preferences.userNodeForPackage(com.evdevel.awebrank.Application.class);
                prefs.putBoolean("AutomaticUpdate", automaticUpdateCheckBox.isSelected());
                // The dialog is hidden first, and the download runs on its own thread so the event
                // thread is not blocked.
                updateDialog.setVisible(false);
                // run the update in a background thread
                UpdateCheckThread t = new UpdateCheckThread(UpdateDialog.this);
                t.start();
            }
        });
        okcancelButtons.add(buttonInstall);
        JButton buttonCancel = new JButton(bundle.getString("addressbook.dialog.cancel"));
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateDialog.setVisible(false);
            }
        });
        okcancelButtons.add(buttonCancel);
        constraint.gridx = 1;
        constraint.gridy = 1;
        constraint.weightx = 0;
        dialogContent.add(okcancelButtons, constraint);
        
        updateDialog.pack();
        updateDialog.setLocationRelativeTo(userInterface.getFrame());
        updateDialog.show();
        
    }

    private JPanel createReleaseNotesPanel() {

        JPanel notesPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();
        
        // add version label panel
        versionLabel = new JLabel(LocalizedStrings.format(bundle, "se.update.version") + this.version);
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridwidth = 1;
        constraint.gridheight = 1;
        constraint.weighty = 0.0;
        constraint.insets = new Insets(4, 4, 4, 4);
        constraint.anchor = GridBagConstraints.NORTH;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        notesPanel.add(versionLabel, constraint);

        // release notes
        releaseNotesArea = new JTextArea("");
        releaseNotesArea.setEditable(false);
        JScrollPane notesScrollPane = new JScrollPane(releaseNotesArea);

        constraint.gridx = 0;
        constraint.gridy = 1;
        constraint.weighty = 1;
        constraint.insets = new Insets(4, 4, 4, 4);
        constraint.fill = GridBagConstraints.BOTH;
        constraint.anchor = GridBagConstraints.CENTER;
        // Appended to an empty, read-only area; the scroll pane handles long notes.
        releaseNotesArea.append(releaseNotes);
        notesPanel.add(notesScrollPane, constraint);

        // Configure the automatic check for updates
        automaticUpdateCheckBox = new JCheckBox(LocalizedStrings.format(bundle, "pref.tab.automaticupdate"));
        // Starts from the stored flag, or true if it was never stored.
        automaticUpdateCheckBox.setSelected(Preferences.userNodeForPackage(com.evdevel.awebrank.Application.class)
                .getBoolean("AutomaticUpdate", true));
        // check for updates automatically
        constraint.gridx = 0;
        constraint.gridy = 2;
        constraint.weighty = 0.0;
        constraint.insets = new Insets(4, 4, 4, 4);
        constraint.fill = GridBagConstraints.BOTH;
        constraint.anchor = GridBagConstraints.SOUTH;
        notesPanel.add(automaticUpdateCheckBox, constraint);

        return notesPanel;
    }

    /**
     * Runs the jar download off the event thread and keeps the dialog so the notifier can reach
     * the user interface.
     */
    public static class UpdateCheckThread extends Thread {
        
        final UpdateDialog dialog;
        
        public UpdateCheckThread(UpdateDialog dialog) {
            this.dialog = dialog;
        }

        public void run() {
            // A failed download returns at once and the user is not notified.
            if (!Updater.downloadNewJar(Application.class.getClassLoader())) return;

            // The message is posted to the event thread because Swing components must be used from
            // that thread.
            SwingUtilities.invokeLater(new UpdateNotifier(this));
        }
        
    }    
}
