/*
 * Shows a tip-of-the-day dialog whose body is a JavaHelp content viewer, stepping through tips
 * held in a TipDialogModel. Tips are Integers, and each is displayed by asking the help browser
 * for the ID "tip" plus the number. The constructor builds the browser and controls first, because
 * LoadSets, SaveSets and navigation all use them. ShowDialog restores the show-again flag and the
 * last index from application storage and advances to the next tip. Closing by button or window
 * hides the dialog and writes both values back.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.awebrank.Application;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public
class TipDialog
	extends EscapeDialog
	implements ActionListener
{
	// Properties ==============================================
	private final ResourceBundle mStrBundle =
		Application.getResourceBundle();
	private TipDialogModel mTips;
	private ResourceBundle mStrBoundle;
	private JHelp mTipsBrowser;
	private HelpSet mTipsHelpSet;

	private JPanel mRootJPanel,
				mNorthPanel,
				mTipViewJPanel,
				mSouthJPanel,
				mButtonsJPanel,
				mCheckBoxJPanel;
	private JLabel mImageQuestJLabel;
	private JLabel mQuestJLabel;
	private JButton mPrevJButton, mNextJButton, mExitJButton;
	private JCheckBox mShowNextTime;
	private Container mTipsPane;

	/**
	 * Application storage keys for the show-again flag and the index of the last shown tip.
	 */
	public static final String kShowNextTime = "ShowNextTime";
	public static final String kTipIndex     = "TipIndex";
	/**
	 * Help ID shown when the browser is first created, before LoadSets selects a tip.
	 */
	public static final String kHelpTarget = "tip1";

	// Constructors ==============================================
	public
	TipDialog()
	{
		super(UserInterface.getMainFrame(),
			  Application.getResourceBundle().getString("tip.dialog.title"),
			  false);

		mStrBoundle = Application.getResourceBundle();
		mTips = new TipDialogModel();
		// A build failure is logged and construction continues. If the help pane was not created,
		// ShowDialog will not display the dialog.
		try
		{
			BuildUI();

		}
		catch (Exception ex)
		{
			AbstractApplication.log(Level.INFO, ex.getMessage());
		}

		pack();
		// Runs after pack, so the fixed 665 by 480 size replaces the packed size.
		SetDialogSize();
		this.setLocationRelativeTo(UserInterface.getMainFrame());

		// Registers tips 1 to 20 in order. Their help IDs are tip1 to tip20, so the help set needs
		// those IDs, or SetTipID logs each missing one.
		this.AddTip(Integer.valueOf("1"));
		this.AddTip(Integer.valueOf("2"));
		this.AddTip(Integer.valueOf("3"));
		this.AddTip(Integer.valueOf("4"));
		this.AddTip(Integer.valueOf("5"));
		this.AddTip(Integer.valueOf("6"));
		this.AddTip(Integer.valueOf("7"));
		this.AddTip(Integer.valueOf("8"));
		this.AddTip(Integer.valueOf("9"));
		this.AddTip(Integer.valueOf("10"));
		this.AddTip(Integer.valueOf("11"));
		this.AddTip(Integer.valueOf("12"));
		this.AddTip(Integer.valueOf("13"));
		this.AddTip(Integer.valueOf("14"));
		this.AddTip(Integer.valueOf("15"));
		this.AddTip(Integer.valueOf("16"));
		this.AddTip(Integer.valueOf("17"));
		this.AddTip(Integer.valueOf("18"));
		this.AddTip(Integer.valueOf("19"));
		this.AddTip(Integer.valueOf("20"));

	}

	public
	TipDialog(ArrayList tips)
	{
		// The 20 default tips come first and these are appended after them. Shown tips must be
		// Integers, because DoPrev and DoNext cast them.
		this();

		// copy new tips
		for(int i=0; i<tips.size(); i++)
		{
			this.mTips.add(tips.get(i));
		}
	}

	// Methods =======================================================
	public boolean
	AddTip(Object tip)
	{
		return mTips.add(tip);
	}

	public boolean
	RemoveTip(Object tip)
	{
		return mTips.remove(tip);
	}

	public boolean
	RemoveTip(int index)
	{
		if(index < 0 || index >= mTips.size())
		{
			return false;
		}
		else
		{
			// Removes by value, so if an equal tip appears earlier in the list, that earlier
			// element is removed instead of the one at index.
			Object ret = this.GetTip(index);
			return ret != null? mTips.remove(ret) : false;
		}
	}

	public Object
	GetTip(int index)
	{
		if(index < 0 || index >= mTips.size())
		{
			return null;
		}
		else
		{
			return mTips.get(index);
		}
	}

	public ArrayList
	GetTips()
	{
		// Returns the live model itself, so changes made through it affect the dialog.
		return mTips;
	}

	public void
	ShowDialog()
	{
		// mTipsPane is null when the help set could not be loaded, and then the dialog is never
		// shown.
		if(mTipsPane == null)
		{
			return;
		}

		// Runs on every show, so each opening moves on to the tip after the one last saved.
		LoadSets();

		this.setVisible(true);
	}

	public void
	CloseDialog()
	{
		this.setVisible(false);

		// The dialog is hidden first, then the flag and current index are written for the next
		// showing.
		SaveSets();
	}

	public void
	actionPerformed(ActionEvent e)
	{
		// Dispatches on the commands set in BuildUI: "<<" goes back and ">>" goes forward. Any
		// other command, including the close button's "!!", closes the dialog.
		if(e.getActionCommand().equals("<<"))
		{
			DoPrev();
		}
		else if(e.getActionCommand().equals(">>"))
		{
			DoNext();
		}
		else
		{
			CloseDialog();
		}
	}

	public void
	LoadSets()
	{
		ReportSettings settings = Application.GetApplicationStorage();
		mShowNextTime.setSelected(settings.getBoolean(kShowNextTime, true));

		// A missing value gives -1. setCurrentIndex ignores it like any out-of-range index,
		// leaving the model's pointer where it was.
		int tipIndex = settings.getInt(kTipIndex, -1);
		mTips.setCurrentIndex(tipIndex);

		if(mTips.size() != 0)
		{
			// Next advances past the restored index and wraps. With 20 tips and saved index 4,
			// element 5 is shown with help ID tip6; saved index 19 wraps to element 0, which is
			// tip1.
			this.SetTipID(((Integer)mTips.Next()).toString());
		}
	}

	public boolean
	SaveSets()
	{
		ReportSettings settings = Application.GetApplicationStorage();

		if (mShowNextTime.isSelected())
		{
			settings.setBoolean(kShowNextTime, true);
		}
		else
		{
			settings.setBoolean(kShowNextTime, false);
		}

		// Stores the model's pointer, which is -1 only if no tip was ever moved to.
		settings.setInt(kTipIndex, mTips.GetCurrentIndex());

		return true;
	}

	void
	DoPrev()
	{
		// Previous wraps from the first tip, or from the unset pointer -1, to the last tip.
		this.SetTipID(((Integer)mTips.Previous()).toString());
	}

	void
	DoNext()
	{
		this.SetTipID(((Integer)mTips.Next()).toString());
	}

	@Override
	protected void
	processWindowEvent(WindowEvent e)
	{
		// Closing the window goes through CloseDialog, so settings are saved exactly as with the
		// close button. super is not called for any window event.
		if(e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			CloseDialog();
		}
	}

	private void
	SetTipID(String tipID)
	{
		try
		{
			// An ID missing from the help set is logged and not rethrown, so navigation continues.
			mTipsBrowser.setCurrentID("tip" + tipID);
		}
		catch (BadIDException bie)
		{
			AbstractApplication.log(Level.INFO, "Tip item not found.", bie);
		}
	}

	private void
	BuildUI()
		throws Exception
	{
		// The question and icon go in the north, empty panels act as side margins, the help viewer
		// sits in the center, and the south bar holds the checkbox on the left and the buttons on
		// the right.
		mRootJPanel = (JPanel)getContentPane();
		mRootJPanel.setLayout(new BorderLayout());

		// question panel
		mNorthPanel = new JPanel(new BorderLayout());
		mRootJPanel.add(mNorthPanel, BorderLayout.NORTH);

		// border panels
		mRootJPanel.add(new JPanel(), BorderLayout.WEST);
		mRootJPanel.add(new JPanel(), BorderLayout.EAST);

		// tip browser panel
		mTipViewJPanel = new JPanel();

		mSouthJPanel = new JPanel();
		mButtonsJPanel = new JPanel();
		mCheckBoxJPanel = new JPanel();

		mRootJPanel.add(mTipViewJPanel, BorderLayout.CENTER);

		//button panel
		mRootJPanel.add(mSouthJPanel, BorderLayout.SOUTH);
		mSouthJPanel.setLayout(new BorderLayout());
		mSouthJPanel.add(mButtonsJPanel, BorderLayout.EAST);
		mSouthJPanel.add(mCheckBoxJPanel, BorderLayout.WEST);


		//Build quest label
		URL hlpURL = ClassLoader.getSystemResource("com/evdevel/ui/images/help.png");
		// Falls back to an empty label when the icon resource is missing.
		if (hlpURL != null)
		{
			mImageQuestJLabel = new JLabel(new ImageIcon(hlpURL));
		}
		else
		{
			mImageQuestJLabel = new JLabel();
		}

		mQuestJLabel = new JLabel(
			LocalizedStrings.getString(mStrBoundle, "tip.dialog.question"));
		Font topQuest = new Font("Arial", Font.PLAIN, 16);

		mQuestJLabel.setFont(topQuest);

		JPanel mTopJPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.insets = new Insets(5,10,5,5);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;

		mTopJPanel.add(mImageQuestJLabel, gbc);

		gbc.insets = new Insets(5,5,5,5);
		gbc.gridx = 1;
		gbc.gridy = 0;

		mTopJPanel.add(mQuestJLabel,gbc);
		mNorthPanel.add(mTopJPanel,BorderLayout.WEST);

		mTipViewJPanel.setBorder(BorderFactory.createEmptyBorder());
		mTipViewJPanel.setLayout(new BorderLayout());

		mTipsPane = CreateHelpBrowser();

		// Without a help set the center panel stays empty.
		if(mTipsPane != null)
		{
			mTipViewJPanel.add(mTipsPane,BorderLayout.CENTER);
		}

		// build buttons
		mPrevJButton = new JButton(mStrBoundle.getString("tip.dialog.previous"));
		// actionPerformed dispatches on these action commands.
		mPrevJButton.setActionCommand("<<");
		mPrevJButton.addActionListener(this);

		mNextJButton = new JButton(mStrBoundle.getString("button.next"));
		mNextJButton.setActionCommand(">>");
		mNextJButton.addActionListener(this);

		mExitJButton = new JButton(mStrBoundle.getString("button.close"));
		mExitJButton.setActionCommand("!!");
		mExitJButton.addActionListener(this);

		mShowNextTime = new JCheckBox(mStrBoundle.getString("tip.dialog.show"));

		//button panel constraints
		mButtonsJPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbcButtons = new GridBagConstraints();
		gbcButtons.gridx = 0;
		gbcButtons.gridy = 0;
		gbcButtons.anchor = GridBagConstraints.CENTER;
		gbcButtons.insets = new Insets(5,7,5,5);

		//checkbox panel constraints
		mCheckBoxJPanel.setLayout(new GridBagLayout());
		// One constraints object is reused for both panels. GridBagLayout copies the constraints
		// on each add, so later changes do not move components already placed.
		gbcButtons.gridx = 0;
		gbcButtons.gridy = 0;

		//added components to corresponding panels
		mCheckBoxJPanel.add(this.mShowNextTime, gbcButtons);
		mButtonsJPanel.add(this.mPrevJButton,gbcButtons);
		gbcButtons.gridx = 1;
		gbcButtons.gridy = 0;
		gbcButtons.insets = new Insets(5,0,5,5);  //padding
		mButtonsJPanel.add(this.mNextJButton,gbcButtons);
		gbcButtons.gridx = 2;
		gbcButtons.gridy = 0;
		gbcButtons.insets = new Insets(5,5,5,10);
		mButtonsJPanel.add(this.mExitJButton,gbcButtons);

	}


	private void
	SetDialogSize()
	{
		Dimension dlgSize = new Dimension(665,480);
		this.setSize(dlgSize);
	}

	private Container
	CreateHelpBrowser()
	{
		ClassLoader loader = this.getClass().getClassLoader();
		String locale = Application.GetLocale().getLanguage();
		// The help set is looked up per language under "<language>/jhelpsettips" through this
		// class's loader.
		URL url = HelpSet.findHelpSet(loader, locale + "/jhelpsettips");
		try
		{
			// create set
			mTipsHelpSet = new HelpSet(loader, url);
			// create browser
			this.mTipsBrowser = new JHelp(mTipsHelpSet);

			try
			{
				this.mTipsBrowser.setCurrentID(kHelpTarget);
			}
			catch (BadIDException bie)
			{
				AbstractApplication.log(Level.INFO, "Tip item not found.", bie);
			}
		}
		catch (HelpSetException hse)
		{
			AbstractApplication.log(Level.INFO, "Cannot find tip file.", hse);
			// Returning null leaves mTipsBrowser unset and turns ShowDialog into a no-op.
			return null;
		}

		// Only the content viewer is embedded, so the JHelp navigator pane is not shown.
		return this.mTipsBrowser.getContentViewer();
	}

}
