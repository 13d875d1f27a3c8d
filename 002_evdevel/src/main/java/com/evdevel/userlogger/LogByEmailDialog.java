/*
 * Dialog for sending the log by e-mail: it edits a destination address and three event-type check
 * boxes (info, warning, error), each kept in application storage under the key constants at the
 * end. The constructor builds the widgets once. Show reloads the stored values into them on every
 * call before packing and displaying, so edits dropped by Cancel do not carry over to the next
 * opening. OK validates the address and only then writes all four values back and hides the
 * dialog; Cancel hides it without saving.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.validation.EmailValidator;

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

public class LogByEmailDialog extends EscapeDialog
{
	public LogByEmailDialog(Dialog parent)
	{
		super(parent,true);
		mParent=parent;
		mStrBundle=AbstractApplication.GetResourceBundle();
		setTitle(Messages.getMessage(mStrBundle,"pref.log.by.email"));
		BuildDialog();
	}
	
    public void Show()
    {
        // The stored values overwrite anything set through the setters before this call.
        LoadSets();
        pack();
        setLocationRelativeTo(mParent);
        setVisible(true);
    }
    
    public String GetEmailText()
    {
        // Trimmed, so leading and trailing spaces are neither validated nor saved.
        return mEmailToText.getText().trim();
    }
    
    public void SetEmailText(String strValue)
    {
        mEmailToText.setText(strValue);
    }

    public boolean IsInfoChecked()
    {
        return mInfoCheck.isSelected();
    }
    
    public void SetInfoChecked(boolean blnIsChecked)
    {
        mInfoCheck.setSelected(blnIsChecked);
    }
    
    public boolean IsWarningCheck()
    {
        return mWarningCheck.isSelected();
    }
    
    public void SetWarningChecked(boolean blnIsChecked)
    {
        mWarningCheck.setSelected(blnIsChecked);
    }
    
    public boolean IsErrorCheck()
    {
        return mErrorCheck.isSelected();
    }
    
    public void SetErrorChecked(boolean blnIsChecked)
    {
        mErrorCheck.setSelected(blnIsChecked);
    }
    
    private void SavePrefs()
    {
    	// Called only from the OK handler, after the address has passed validation, so an address
    	// that fails the check is never stored.
    	ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        storage.putString(kLogDestEmail, GetEmailText());
        storage.putBoolean(kLogInfoType, IsInfoChecked());
        storage.putBoolean(kLogWarningType, IsWarningCheck());
        storage.putBoolean(kLogErrorType, IsErrorCheck());
    }
    
    private void LoadSets()
    {
    	ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        // When a key is missing, the address defaults to empty and each type box to unchecked.
        SetEmailText(storage.getString(kLogDestEmail, ""));
        SetInfoChecked(storage.getBoolean(kLogInfoType, false));
        SetWarningChecked(storage.getBoolean(kLogWarningType, false));
        SetErrorChecked(storage.getBoolean(kLogErrorType, false));
    }
    
    private void BuildDialog()
    {
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        JPanel strip = new JPanel(new GridBagLayout());
        contentPane.add(strip, BorderLayout.CENTER);
        GridBagConstraints gc = new GridBagConstraints();
        
        JPanel pan = new JPanel(new GridBagLayout());
        // The address row goes in row 0 of the centre strip and the types panel in row 1, both in
        // column 0. The OK and Cancel buttons get their own panel at the bottom of the content
        // pane.
        gc.gridy = 0;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(4, 4, 0, 4);
        strip.add(pan, gc);
        
        gc.gridx = 0;
        gc.gridy = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        strip.add(GetTypesPanel(), gc);
        
        GridBagConstraints gcp = new GridBagConstraints();
        gcp.gridy = 0;
        gcp.gridx = 0;
        gcp.insets = new Insets(4, 0, 0, 4);
        pan.add(new JLabel(Messages.getMessage(mStrBundle,"emails.emailslist")),gcp);
        gcp.gridx = 1;
        gcp.fill = GridBagConstraints.HORIZONTAL;
        mEmailToText = new JTextField(20);
        pan.add(mEmailToText, gcp);
        // pan is reused for the button row. The address panel has already been added to the strip,
        // so pointing the variable elsewhere leaves it in place.
        pan = new JPanel(new GridBagLayout());
        gcp = new GridBagConstraints();
        gcp.gridy = 0;
        gcp.gridx = 0;
        gcp.insets = new Insets(0, 0, 4, 4);
        gcp.anchor = GridBagConstraints.CENTER;
        JButton ok = new JButton(Messages.getMessage(mStrBundle,"button.ok"));
    	ok.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// If the address fails the check, a warning is shown and the dialog stays open
				// with nothing saved. The check runs whatever the state of the type boxes.
				if(!EmailValidator.isValidEmail(GetEmailText())){
					String warnText = Messages.getMessage(mStrBundle, "reg.custinfo.emailcompl");
					String warnTitle = Messages.getMessage(mStrBundle, "warning");
					JOptionPane.showMessageDialog(LogByEmailDialog.this,
							warnText, warnTitle, JOptionPane.PLAIN_MESSAGE);
					return;
				}
				SavePrefs();
				setVisible(false);}});
        pan.add(ok, gcp);
        gcp.insets = new Insets(0, 4, 4, 0);
        gcp.gridx = 1;
        JButton cancel = new JButton(Messages.getMessage(mStrBundle,"button.cancel"));
		cancel.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// Hides the dialog without writing to storage. The edited values stay in the
				// fields until the next Show reloads them.
				setVisible(false);}});
        pan.add(cancel, gcp);
        contentPane.add(pan, BorderLayout.SOUTH);
    }
    
    private JPanel GetTypesPanel()
    {
    	JPanel pan = new JPanel(new GridBagLayout());
        pan.setBorder(BorderFactory.createTitledBorder(Messages.getMessage(mStrBundle,"send.for.type.of.event")));
    	
    	GridBagConstraints gc = new GridBagConstraints();
    	gc.insets = new Insets(0, 0, 0, 0);

		gc.gridy = 0;
		gc.gridx = 0;
		// The three boxes stack in rows 0 to 2 of a single column, stretched to the panel width.
		gc.anchor=GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy=0;
		
		mInfoCheck = new JCheckBox(Messages.getMessage(mStrBundle,"event.log.type.Info"));
		pan.add(mInfoCheck, gc);
		gc.gridy=1;
        mWarningCheck = new JCheckBox(Messages.getMessage(mStrBundle,"warning"));
        pan.add(mWarningCheck, gc);
		gc.gridy=2;
        mErrorCheck = new JCheckBox(Messages.getMessage(mStrBundle,"error"));
        pan.add(mErrorCheck, gc);

    	return pan;
    }
    private JCheckBox mInfoCheck;
    private JCheckBox mWarningCheck;
    private JCheckBox mErrorCheck;
    private JTextField mEmailToText;
    private Dialog mParent;
    private ResourceBundle mStrBundle;
    /**
     * Keys under which the settings are kept in application storage.
     */
    public static final String kLogErrorType="ErrorType";
    public static final String kLogInfoType="InfoType";
    public static final String kLogWarningType="WarningType";
    public static final String kLogDestEmail="LoggerDestEmail";
    public static final String kLogSendByEmail="LogSendByEmail";
}
