/*
 * A modal dialog for editing the single Wordtracker key held in application storage. Show loads
 * the stored key into the text field, sizes and centres the dialog, and displays it. OK stores the
 * trimmed text and hides the dialog; Cancel just hides it. GetWordtrackerKey reads the same key
 * statically, with the same "guest" default, without opening the dialog.
 */
package com.evdevel.awebrank.prefs;

import com.evdevel.awebrank.Application;
import com.evdevel.ReportSettings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WordtrackerPrefsDialog extends EscapeDialog {
    /**
     * Storage key shared by GetWordtrackerKey, LoadPrefs and SavePrefs.
     */
    public final static String kWordTrackerKey = "WordtrackerKey";
    public final static String kUseWordTrakerApi = "UseWordtrackerApi";
    public final static boolean kDefaultUseWordTrackerApi = true;

    private static final ResourceBundle mStrbundle = Application.getResourceBundle();
    /**
     * Obtained once at class load and shared by all instances.
     */
    private static ReportSettings mPrefs = Application.GetApplicationStorage();

    /**
     * Kept so Show can centre the dialog on its owner.
     */
    private Window  mParent;
    private JLabel  mKeyLabel;
    private JTextField mWordtrackerKeyText;

    public WordtrackerPrefsDialog(Frame parent) {
        super(parent, "Wordtracker API", true);
        mParent = parent;
        BuildDialog();
    }

    public WordtrackerPrefsDialog(Dialog parent) {
        super(parent, "Wordtracker API", true);
        mParent = parent;
        BuildDialog();
    }

    public static String GetWordtrackerKey() {
        return mPrefs.getString(kWordTrackerKey, "guest");
    }
    
    /**
     * LoadPrefs runs first, so each showing reflects storage and drops edits left from a cancelled
     * earlier showing. pack sets the height from the layout, and the width is then fixed at 300.
     * Because the dialog is constructed modal, setVisible blocks until OK or Cancel hides it.
     */
    public void Show() {
        LoadPrefs();
        pack();
        setSize(300, getSize().height);
        setLocationRelativeTo(mParent);
        setVisible(true);
    }

    /**
     * Places the titled main panel in row 0 and the button row in row 2 of the content pane, with
     * the key row inside the main panel.
     */
    private void BuildDialog() {
        JPanel dlgPanel = (JPanel)getContentPane();
        dlgPanel.setLayout(new GridBagLayout());

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createTitledBorder("Wordtracker API"));

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 0, 4, 4);
        gc.anchor = GridBagConstraints.CENTER;
        gc.gridy = 0; gc.gridx = 0;
        gc.weightx = 2.0; gc.weighty = 2.0;
        gc.fill = GridBagConstraints.BOTH;

        // gc can be reused after this add because GridBagLayout copies the constraints when a
        // component is added.
        dlgPanel.add(mainPanel, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(4, 4, 4, 4);

        JPanel keyPanel = new JPanel(new GridBagLayout());
        gc.gridy = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(keyPanel, gc);

        gc.anchor = GridBagConstraints.CENTER;
        JPanel actionPanel = new JPanel(new GridBagLayout());
        gc.gridy = 2;
        // The button row inherits the earlier weights and horizontal fill, but is centred.
        dlgPanel.add(actionPanel, gc);


        GridBagConstraints keyGc = new GridBagConstraints();
        keyGc.gridy = 0; keyGc.gridx = 0;
        keyGc.insets = new Insets(0, 0, 0, 8);
        keyGc.anchor = GridBagConstraints.WEST;

        mKeyLabel = new JLabel(LocalizedStrings.getString(mStrbundle, "wordtracker.key.label"));
        keyPanel.add(mKeyLabel, keyGc);

        // 15 columns set only the field's preferred width; the horizontal fill below can widen it.
        mWordtrackerKeyText = new JTextField(15);

        keyGc.gridx = 1;
        keyGc.insets = new Insets(0, 0, 0, 0);
        keyGc.weightx = 2.0;
        keyGc.gridwidth = 2;
        keyGc.anchor = GridBagConstraints.EAST;
        keyGc.fill = GridBagConstraints.HORIZONTAL;
        keyPanel.add(mWordtrackerKeyText, keyGc);

        GridBagConstraints actionGc = new GridBagConstraints();
        actionGc.gridy = 0;actionGc.gridx = 0;
        actionGc.insets = new Insets(0, 0, 0, 4);
        actionGc.anchor = GridBagConstraints.CENTER;

        final JButton okButton = new JButton(LocalizedStrings.getString(mStrbundle, "button.ok"));
        actionPanel.add(okButton, actionGc);
        // Saves before hiding, so storage is updated by the time the modal Show call returns.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                SavePrefs();
                setVisible(false);
            }
        });

        actionGc.gridx = 1;
        final JButton cancelButton = new JButton(LocalizedStrings.getString(mStrbundle, "button.cancel"));
        actionPanel.add(cancelButton, actionGc);
        // Hides without saving; the next Show reloads the stored key.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
            }
        });
    }

    private void EnableKeyPanel(boolean enabled) {
        mKeyLabel.setEnabled(enabled);
        mWordtrackerKeyText.setEnabled(enabled);
    }

    private void SavePrefs() {
        // Surrounding whitespace is trimmed before the key is stored.
        mPrefs.setString(kWordTrackerKey, mWordtrackerKeyText.getText().trim());
    }

    private void LoadPrefs() {
        String value = mPrefs.getString(kWordTrackerKey, "guest");
        mWordtrackerKeyText.setText(value);
        // The key row is re-enabled every time the stored value is loaded.
        EnableKeyPanel(true);
    }
}
