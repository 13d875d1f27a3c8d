/*
 * Asks the user what to do with a task that is still running when the project changes or the
 * application quits, and returns the chosen option code. Show keeps one shared dialog and rebuilds
 * it only when the requested type differs. Each time, it preselects "continue", centres the dialog
 * on screen and shows it. With a modal dialog, setVisible blocks until OK stores the choice and
 * disposes the dialog. With a non-modal one it returns at once, so the preselected
 * kContinueGathering is what comes back.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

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

public class UpdateRunningDialog extends JDialog
{
	/**
	 * Dialog types. Change-project offers stop and continue, quit offers all three options, and
	 * quit-while-KW-analysis-runs offers exit and continue.
	 */
	public static final int kChangeProject = 1;
	public static final int kQuitApplication = 2;
	public static final int kQuitApplicationKWAnalysisRunning = 3;
	
	/**
	 * Option codes, also used as indexes into mRadioButtons.
	 */
	public static final int kExitImmediatlyOption		= 0;
	public static final int kStopGatheringAndWait		= 1;
	public static final int kContinueGathering			= 2;
	
	private JPanel mMainPanel;

	private static final int kOptionCount = 3;
	
	/**
	 * One slot for each option code; a slot holds null when that option is not offered for the
	 * dialog type.
	 */
	private JRadioButton[]  mRadioButtons = new JRadioButton[kOptionCount];
	private int 					 mOption;
	private int             mType;
	private String          mExitMessage;
	private String          mStopMessage;
	private String          mContinueMessage;

	private static UpdateRunningDialog mInstance = null; 
	
	public static int Show(Frame parent, String title, int type, boolean modal)
	{
		// An existing dialog of the same type is reused as is, so the parent, title and modality
		// from its first creation are kept.
		if((mInstance == null) || (mInstance.GetType() != type))
			mInstance = new UpdateRunningDialog(parent, title, type, modal);
		
		mInstance.SetSelectedOption(kContinueGathering);
		mInstance.SetLocation();
		mInstance.setVisible(true);
		return mInstance.GetOption();
	}
	
	private UpdateRunningDialog(Frame parent, String title, int type, boolean modal) throws HeadlessException
	{
		super(parent, title, modal);
		
		mType = type;
		
		// These are resource keys, not display text; the change-project dialog has no exit key
		// because it offers no exit choice.
		mExitMessage = (mType == kChangeProject) ? null : "quit.exit";
		
		mStopMessage = (mType == kChangeProject) ? 
						"change.project.stop" :
						"quit.stop";
		
		mContinueMessage = (mType == kChangeProject) ?
							"change.project.continue" :
							"quit.continue"; 
 
		// GetPanel also stores the built panel in mMainPanel through BuildPanel, so this
		// assignment keeps the same object.
		mMainPanel = GetPanel();
		mMainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mMainPanel, BorderLayout.CENTER);
		
		this.pack();
		this.setResizable(false);
	}
	
  private int GetType()
  {
  	return mType;
  }
	private void SetLocation()
	{
		Dimension sz = this.getToolkit().getScreenSize();
		// Centred on the screen: a 1920x1080 screen and a 400x200 dialog give a top-left corner at
		// 760, 440.
		int screenX = sz.width / 2;
		int screenY = sz.height / 2;
		setBounds(screenX - getWidth() / 2, screenY - getHeight() / 2, getWidth(), getHeight());
	}
	private int GetOption()
	{
		return mOption;
	}
	private JPanel GetPanel()
	{
		if(mMainPanel != null)
			return mMainPanel;

		// Final so the OK listener below can read the current selection from it.
		final ButtonGroup buttonGroup = new ButtonGroup();
		
		//Exit Immediatly
		if((mType == kQuitApplication) || (mType == kQuitApplicationKWAnalysisRunning))
		{
			mRadioButtons[0] = new JRadioButton(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), mExitMessage), false));
			mRadioButtons[0].setActionCommand("exit");
			buttonGroup.add(mRadioButtons[0]);
	
		}
		else 
			mRadioButtons[0] = null;
		
		if(mType != kQuitApplicationKWAnalysisRunning)
		{
			//Stop Running Task
			mRadioButtons[kStopGatheringAndWait] = new JRadioButton(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), mStopMessage), false));
			mRadioButtons[kStopGatheringAndWait].setActionCommand("stop");
			buttonGroup.add(mRadioButtons[kStopGatheringAndWait]);
		}
		else
			mRadioButtons[kStopGatheringAndWait] = null;
		
		//Continue to Run Task
		mRadioButtons[kContinueGathering] = new JRadioButton(AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), mContinueMessage), false));
		mRadioButtons[kContinueGathering].setActionCommand("continue");
		buttonGroup.add(mRadioButtons[kContinueGathering]);
			
		// Continue is created for every type, so this preselection always finds its button and the
		// group always has a selection when OK is pressed.
		SetSelectedOption(kContinueGathering);
		
		final JButton ok = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.ok"));

		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) 
			{
				// The action command of the selected radio is mapped back to its option code, then
				// the dialog is closed so a modal Show can return it.
				String command = buttonGroup.getSelection().getActionCommand();
				if(command.compareTo("exit") == 0)
					mOption = kExitImmediatlyOption;
				else if(command.compareTo("stop") == 0)
					mOption = kStopGatheringAndWait;
				else if(command.compareTo("continue") == 0)
					mOption = kContinueGathering;
				mInstance.dispose();
			}
		});
		
		String question = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "quit.update.is.running");
		
		return BuildPanel(question, mRadioButtons, ok);
	}

	private JPanel BuildPanel(String question, JRadioButton[] radios, JButton defaultButton)
	{
		if(mMainPanel == null)
		{
			int i, len = radios.length;
    
			JPanel mainPanel = new JPanel();

			JPanel questionPanel = new JPanel(new BorderLayout());
			questionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JLabel questionLabel = new JLabel(question);
			questionLabel.setHorizontalAlignment(SwingConstants.CENTER);
			questionLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
			questionLabel.setBackground(Color.white);
			questionLabel.setOpaque(true);
			Font f = questionLabel.getFont();

			// Keeps the label's font family and size and only makes it bold.
			questionLabel.setFont(new Font(f.getName(), f.BOLD, f.getSize()));

			questionPanel.add(questionLabel, BorderLayout.CENTER);
    
    
			mainPanel.setLayout(new GridBagLayout());
    
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.CENTER;
    
			mainPanel.add(questionPanel, c);
    
			c.anchor = GridBagConstraints.WEST;
			c.gridy++;
    
			mainPanel.add(new SunkenSeparator(), c);
    
			// Every slot advances the row, but null slots add nothing. An empty GridBag row takes
			// no height, so missing options leave no gap.
			for(i = 0;
				i < len;
				i++)
			{
				c.gridy++;
				if(radios[i] != null)
					mainPanel.add(radios[i], c);
			}
    
			c.gridy++;
			// Only the last separator gets horizontal weight, so it takes up any extra width in
			// the grid.
			c.weightx = 1.0;
			mainPanel.add(new SunkenSeparator(), c);
    
    
			mMainPanel = new JPanel();
			mMainPanel.setLayout(new BorderLayout());
    
			mMainPanel.add(mainPanel, BorderLayout.NORTH);

			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(defaultButton);
    
			mMainPanel.add(buttonPanel, BorderLayout.SOUTH);
		}
    
		return mMainPanel;
	}

	private boolean SetSelectedOption(int index)
	{
		// Only the three option codes are accepted; anything else returns false and changes
		// nothing. Both callers pass kContinueGathering, whose button exists for every type.
		if((index != kExitImmediatlyOption) && (index != kStopGatheringAndWait) && (index != kContinueGathering))
			return false;
    
		mRadioButtons[index].setSelected(true);
		mOption = index;
		return true;
	}
}
