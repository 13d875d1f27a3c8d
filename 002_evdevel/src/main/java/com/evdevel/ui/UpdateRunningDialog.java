package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * This dialog is used to prompt whether the user wants to wait for the update
 * objects being computed to complete before changing the project.
 * 
 * This dialog is also used to prompt the user for quitting the application
 * when the dependency objects are still being computed.  
 */

public class UpdateRunningDialog extends JDialog  {

	
	/**
	 * These are the dialog types. They decide which of the three options are shown.
	 */
	public static final int kChangeProject       = 1;
	public static final int kQuitApplication     = 2;
	public static final int kQuitApplicationKWAnalysisRunning = 3;	// This will offer only the exit and continue options (no stop)
	
	/**
	 * The option values double as indexes into mRadioButtons, and Show returns one of them.
	 */
	public static final int kExitImmediatlyOption           = 0;
	public static final int kStopGatheringAndWait           = 1;
	public static final int kContinueGathering              = 2;



	/** The main content pane of the dialog.
	 */
	private JPanel mMainPanel;	
	
	/** The total number of options in the dialog. 
	 */
	private static final int kOptionCount = 3;
	
	/** The option result for the last option selected by
	 * the user.  It is initially set and then set on
	 * selection of the option from the UI.
	 */ 
	private int mOption;
	
	/** The <code>JRadioButton</code> components which appear
	 * in the dialog.  There are three options.
	 */ 
	private JRadioButton[] mRadioButtons = new JRadioButton[kOptionCount];
	
	/** The type of dialog to display: changing the project or
	 * quitting the application.  
	 */
	private int mType;
	
	private String mExitMessage;
	private String mStopMessage;
	private String mContinueMessage;
	/**
	 * A single dialog is reused for as long as the type stays the same. Asking for a different
	 * type replaces it, and the old title and modality are kept otherwise.
	 */
	private static UpdateRunningDialog mInstance;


	/*-----------------------------------------------------------------
	 Interface
	-----------------------------------------------------------------*/
	
	public static int Show(Frame aFrame, String aTitle, int type, boolean aModal) {
		if (mInstance == null || mInstance.GetType() != type)
			mInstance = new UpdateRunningDialog(aFrame, aTitle, type, aModal);
	
		// Every showing starts again on Continue. If the dialog is closed without pressing OK,
		// that is the value returned.
		mInstance.SetSelectedOption(UpdateRunningDialog.kContinueGathering);
		mInstance.SetLocation();
		// Show relies on the dialog being modal, so that mOption is set by the time setVisible
		// returns. If it is not modal, Show returns the preselected Continue.
		mInstance.setVisible(true);
		
		return mInstance.GetOption();
	}
	
	/*-----------------------------------------------------------------
	 Helper Methods
	-----------------------------------------------------------------*/

	private UpdateRunningDialog(
			final Frame aFrame, 
			final String aTitle, 
			final int type, 
			final boolean aModal ) throws HeadlessException {
		
		super(aFrame, aTitle, aModal);
		
		mType = type;		
		// The change project type has no exit message, because its exit button is never built.
		mExitMessage = (mType == kChangeProject) ? null : "quit.exit";
		mStopMessage = (mType == kChangeProject) ? "change.project.stop" : "quit.stop";
		mContinueMessage = (mType == kChangeProject) ? "change.project.continue" : "quit.continue";
    
		mMainPanel = GetPanel();
		mMainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mMainPanel, BorderLayout.CENTER);
		pack();
		setResizable(false);

	}
	
  
	/** Method to return the type of the dialog... whether it is for
	 * changing the project or quitting the application.
	 * 
	 * @return the type of the dialog
	 */
	private int GetType() {
		return mType;
	}

	/** Place the dialog in the center of the screen.
	 */
	private void SetLocation() {
		// The dialog is centred on the whole screen, not on the owner frame. For example, on a
		// 1920x1080 screen a 400x200 dialog is placed at (760, 440).
		Dimension d = getToolkit().getScreenSize();
		int centerW = d.width / 2;
		int centerH = d.height / 2;
		
		this.setBounds(centerW - this.getWidth() / 2, 
						centerH - this.getHeight() / 2, 
						this.getWidth(), this.getHeight());
	}
	
	/** Return the option that was selected by the user.
	 * @return the option number that was previously selected
	 */
	private int GetOption() {
		return mOption;
	}
	
	/** Get the <code>JPanel</code> instance that forms the main panel for 
	 * the dialog.  This is the layout that appears.
	 * This method will construct and return the <code>JPanel</code> if necessary. 
	 */
	private JPanel GetPanel() {
		if (mMainPanel != null)
			return mMainPanel;
		
		final ButtonGroup group = new ButtonGroup();
		JRadioButton buttons[] = null;
		
		// Radio button exit is added to Quit dialog only
		if (mType == kQuitApplication || mType == kQuitApplicationKWAnalysisRunning) {
			mRadioButtons[kExitImmediatlyOption] = new JRadioButton(AbstractUserInterface.toHtmlWithOptionalBold(Messages.getMessage(AbstractApplication.GetResourceBundle(), mExitMessage),false));
			mRadioButtons[kExitImmediatlyOption].setActionCommand("exit");
			group.add(mRadioButtons[kExitImmediatlyOption]);
		} else {
			// The exit option is only offered when quitting.
			mRadioButtons[kExitImmediatlyOption] = null;
		}
		
		if (mType != kQuitApplicationKWAnalysisRunning) {
			// Stop the analysis and continue.
			mRadioButtons[kStopGatheringAndWait] = new JRadioButton(AbstractUserInterface.toHtmlWithOptionalBold(Messages.getMessage(AbstractApplication.GetResourceBundle(), mStopMessage),false));		
			mRadioButtons[kStopGatheringAndWait].setActionCommand("stop");
			group.add(mRadioButtons[kStopGatheringAndWait]);
		} else {
			// This is the KW quit dialog, so the stop option is not offered.
			mRadioButtons[kStopGatheringAndWait] = null;
		}		
		
		// Continue the analysis.
		mRadioButtons[kContinueGathering] =  new JRadioButton(AbstractUserInterface.toHtmlWithOptionalBold(Messages.getMessage(AbstractApplication.GetResourceBundle(), mContinueMessage),false));
		mRadioButtons[kContinueGathering].setActionCommand("continue");
		group.add(mRadioButtons[kContinueGathering]);
		// Continue is created in every type, which keeps this call and the one in Show from
		// dereferencing null.
		SetSelectedOption(kContinueGathering);
	
		
		JButton button = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.ok"));
		button.addActionListener(new ActionListener() {
				
				public void actionPerformed(final ActionEvent aEvent) {
								
					// A button in the group is always selected, because Continue is preselected,
					// so getSelection is never null here.
					final String command = group.getSelection().getActionCommand();
								
					if (command.compareTo("exit") == 0)
                        mOption = kExitImmediatlyOption;
					else if (command.compareTo("stop") == 0)
							mOption = kStopGatheringAndWait;
					else if (command.compareTo("continue") == 0)
							mOption = kContinueGathering;
					
		    		// This disposes the shared instance. A later Show with the same type shows it
		    		// again.
		    		mInstance.dispose();
				}});
		
		
		return BuildPanel(
			    Messages.getMessage(AbstractApplication.GetResourceBundle(), "quit.update.is.running"),
			    mRadioButtons,
			    button );
	}
	
	/**
	 * This constructs the UI panel for display. The UI consists of a list of radio buttons for the
	 * user to choose 
	 * 
	 * @param aMessage a String <code>Label</code> which will appear at the top of the panel.
	 * @param aButtons an array of <code>JRadioButton</code>
	 * @param okButton a <code>JButton</code> that closes the panel and records selection
	 */
	private JPanel BuildPanel(final String aMessage, final JRadioButton[] aButtons, final JButton okButton) {
		
		// Built only once per instance. Later calls ignore their arguments and return the existing
		// panel.
		if (mMainPanel == null) {
			
			final int optionCount = aButtons.length;
			
			JPanel buttonPanel = new JPanel();
			final JPanel aligningPanel = new JPanel(new BorderLayout());
			aligningPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			final JLabel message = new JLabel(aMessage);
			
			
			message.setHorizontalAlignment(SwingConstants.CENTER);
			message.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1,1,1,1,Color.black), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
			message.setBackground(Color.white);
			message.setOpaque(true);
        
			Font f = message.getFont();
			message.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));    
			aligningPanel.add(message, BorderLayout.CENTER);
        
			buttonPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.CENTER;
			buttonPanel.add(aligningPanel, gbc);
        
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = gbc.gridy + 1;
			buttonPanel.add(new SunkenSeparator(), gbc);
        
	        
			// gridy moves on even for null entries, so each option keeps a fixed row and skipped
			// options leave empty rows.
			for (int i = 0; i < optionCount; i++) {
				gbc.gridy = gbc.gridy + 1;
				if (aButtons[i] != null)
					buttonPanel.add(aButtons[i], gbc);
	        }

			gbc.gridy = gbc.gridy + 1;
			gbc.weightx = 1.0;
			buttonPanel.add(new SunkenSeparator(), gbc);
        
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout());
			mMainPanel.add(buttonPanel, BorderLayout.NORTH);
			JPanel tmpPanel = new JPanel(new FlowLayout());
			tmpPanel.add(okButton);
			mMainPanel.add(tmpPanel, BorderLayout.SOUTH);
			
        }
		return mMainPanel;
	}

	/** Select a radio button option.  Set the member field to
	 * keep track of the option.
	 * @param aOption the option number (0..2) that was selected
	 * @return true if the option was valid
	 */
	private boolean SetSelectedOption(final int aOption) {
		// Only 0 to 2 are accepted. Passing an option whose button was not built for this type
		// would throw.
		if (aOption != 0 && aOption != 1 && aOption !=2)
			return false;
		
		mRadioButtons[aOption].setSelected(true);
		mOption = aOption;
		return true;
	}
		
}
