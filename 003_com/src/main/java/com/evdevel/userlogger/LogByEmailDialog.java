/*
 * Lets the user choose a destination e-mail address and which event types (project settings, info,
 * warning, error) are sent by e-mail, and stores these choices in the application storage. The
 * constructor builds the widgets once. Each call to Show reloads the stored values into them
 * before packing and showing. OK refuses a blank address, otherwise saves and hides the dialog.
 * Cancel only hides it, so any unsaved edits are replaced by the stored values the next time Show
 * runs.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.mail.Mailer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for choosing the destination e-mail address and the event types that are sent by e-mail.
 */

public class LogByEmailDialog extends EscapeDialog{

    /**
     * Holds the destination address. GetEmailText reads it trimmed, so both the blank check on OK
     * and the stored value ignore surrounding spaces.
     */
    private JTextField mEmailToText;
    private JCheckBox mInfoCheck, mProjectSettingsCheck, mWarningCheck, mErrorCheck;
    /**
     * Kept so that every Show centres the dialog over the same parent.
     */
    private Dialog mParent;

    private ResourceBundle mStrBundle;
    
    /**
     * These are the storage keys that SavePrefs writes and LoadSets reads. Any other code that
     * reads these preferences has to use the same strings.
     */
    public static final String kLogErrorType = "ErrorType";
    public static final String kLogInfoType = "InfoType";
    public static final String kLogProjectSettingsType = "ProjectSettingsType";
    public static final String kLogWarningType = "WarningType";
    public static final String kLogDestEmail = "LoggerDestEmail";
    public static final String kLogSendByEmail = "LogSendByEmail";

    /**
     * Creates new dialog
     * @param parent parent dialog
     */
    public LogByEmailDialog(Dialog parent){
        super(parent, true);

        mParent = parent;
        mStrBundle = AbstractApplication.getResourceBundle();
        setTitle(LocalizedStrings.getString(mStrBundle, "pref.log.by.email"));

        // Creates every text field and check box. All getters and setters below dereference these
        // widgets, so this must run before any of them.
        BuildDialog();

    }

    /**
     * LoadSets runs before pack, so the widgets always show the stored values, even if the last
     * showing ended with Cancel after edits.
     */
    public void Show(){
        LoadSets();
        pack();
        setLocationRelativeTo(mParent);
        setVisible(true);
    }

    public String GetEmailText(){
        return mEmailToText.getText().trim();
    }

    public void SetEmailText(String to){
        mEmailToText.setText(to);
    }

    public boolean IsInfoChecked(){
        return mInfoCheck.isSelected();
    }

    public void SetInfoChecked(boolean b){
        mInfoCheck.setSelected(b);
    }

    public boolean IsWarningCheck(){
        return mWarningCheck.isSelected();
    }

    public void SetWarningChecked(boolean b){
        mWarningCheck.setSelected(b);
    }

    public boolean IsErrorCheck(){
        return mErrorCheck.isSelected();
    }

    public void SetErrorChecked(boolean b){
        mErrorCheck.setSelected(b);
    }

    public boolean IsProjectSettingsChecked(){
        return mProjectSettingsCheck.isSelected();
    }

    public void SetProjectSettingsChecked(boolean b){
        mProjectSettingsCheck.setSelected(b);
    }

    /**
     * Called only from the OK handler, and only after the address passed the blank check, so a
     * blank address is never stored here.
     */
    private void SavePrefs(){
        ReportSettings s = AbstractApplication.GetApplicationStorage();
        s.setString(kLogDestEmail, GetEmailText());
        s.setBoolean(kLogInfoType, IsInfoChecked());
        s.setBoolean(kLogWarningType, IsWarningCheck());
        s.setBoolean(kLogErrorType, IsErrorCheck());
        s.setBoolean(kLogProjectSettingsType, IsProjectSettingsChecked());
    }

    private void LoadSets(){
        ReportSettings s = AbstractApplication.GetApplicationStorage();
        // When nothing has been stored yet, the defaults give an empty address and all four boxes
        // cleared.
        SetEmailText(s.getString(kLogDestEmail, ""));
        SetInfoChecked(s.getBoolean(kLogInfoType, false));
        SetWarningChecked(s.getBoolean(kLogWarningType, false));
        SetErrorChecked(s.getBoolean(kLogErrorType, false));
        SetProjectSettingsChecked(s.getBoolean(kLogProjectSettingsType, false));
    }

    private void BuildDialog(){
        // Relies on the content pane being a JPanel.
        JPanel main = (JPanel) getContentPane();
        main.setLayout(new BorderLayout());

        JPanel center = new JPanel(new GridBagLayout());
        main.add(center, BorderLayout.CENTER);

        GridBagConstraints constraints = new GridBagConstraints();

        JPanel destPanel = new JPanel(new GridBagLayout());

        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(4, 4, 0, 4);
        // The destination row is added before fill is set, so it keeps its natural width and is
        // anchored left. The types panel on row 1 gets HORIZONTAL fill and stretches to the column
        // width.
        center.add(destPanel, constraints);

        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        center.add(GetTypesPanel(), constraints);

        // Uses its own constraints for the inner panel, so the outer panel's anchor and fill
        // settings do not carry over to the label and field.
        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.gridy = 0;
        constraints1.gridx = 0;
        constraints1.insets = new Insets(4, 0, 0, 4);
        destPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle, "emails.emailslist")), constraints1);
        constraints1.gridx = 1;
        constraints1.fill = GridBagConstraints.HORIZONTAL;
        mEmailToText = new JTextField(20);
        // The field sits in column 1 with HORIZONTAL fill, while the label in column 0 keeps its
        // natural size.
        destPanel.add(mEmailToText, constraints1);

        JPanel buttons;

        buttons = new JPanel(new GridBagLayout());

        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridy = 0;
        constraints2.gridx = 0;
        constraints2.insets = new Insets(0, 0, 4, 4);
        constraints2.anchor = GridBagConstraints.CENTER;

        JButton OKButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.ok"));
        OKButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // A blank address shows a warning and leaves the dialog open; nothing is saved.
                if (Mailer.isBlank(GetEmailText())){
                    String message = LocalizedStrings.getString(mStrBundle, "reg.custinfo.emailcompl");
                    String title = LocalizedStrings.getString(mStrBundle, "warning");
                    JOptionPane.showMessageDialog(LogByEmailDialog.this, message, title, JOptionPane.WARNING_MESSAGE);
                }else{
                    SavePrefs();
                    setVisible(false);
                }
            }
        });
        buttons.add(OKButton, constraints2);

        // The insets are mirrored for the second button, so the 4-pixel gap falls between OK and
        // Cancel and not at the outer edges.
        constraints2.insets = new Insets(0, 4, 4, 0);
        constraints2.gridx = 1;

        JButton CancelButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.cancel"));
        CancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Hides the dialog without saving. The widgets keep the edited values until the
                // next Show reloads the stored ones.
                setVisible(false);
            }
        });

        buttons.add(CancelButton, constraints2);

        main.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Stacks the four check boxes in one column by incrementing gridy, in this order: project
     * settings, info, warning, error. Their labels use the same resource keys as the type names in
     * LogEvent.
     */
    private JPanel GetTypesPanel(){

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(mStrBundle, "send.for.type.of.event")));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        {
            constraints.gridy = 0;
            mProjectSettingsCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "prjset.button"));
            panel.add(mProjectSettingsCheck, constraints);

            constraints.gridy++;
            mInfoCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "event.log.type.Info"));
            panel.add(mInfoCheck, constraints);

            constraints.gridy++;
            mWarningCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "warning"));
            panel.add(mWarningCheck, constraints);

            constraints.gridy++;
            mErrorCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "error"));
            panel.add(mErrorCheck, constraints);
        }

        return panel;
    }
    
}
