package com.evdevel.util.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.event.ChangeFlags;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Dialog that displays the application's preferences/settings subdialogs.
 * @see PrefsOption
 */
public class PreferencesDialog extends EscapeDialog implements IContextHelpListener {
	// keys for AS
	public static final String kSelectedPrefsComp = "SelectedPrefsComp";
	public static final String kContextHelpShown = "ShowContextHelp";

	public static final int kDefaultSelectedPrefsCompValue = 0;

	public static final int kNoOption = -1;

	/**
	 * These counters are static, so every dialog instance shares them; each constructor resets
	 * them, so only the most recently built dialog has consistent values.
	 */
	private static int mOptionCounter;
	private static int mCurrentOptionId;
	private static int mSpecifedOption;
	private JPanel mCurrentOptionPanel;
	private JToolBar mActivateToolBar;
	private ContextHelpPanel mContextHelpPanel;
	private JLabel mOptionTitleJLabel;
	protected ArrayList mOptions;

	private JButton mOkButton;
	private JButton mCancelButton;
	private JButton mHelpButton;
	private JButton mContextHelpButton;
	protected Frame mParent;
	protected static ResourceBundle mStrBundle;
	protected AbstractProject mProject;
	private JPanel mRootPanel;
	private final HelpDialog mHelpBroker;
	private GridBagConstraints mActivateConstr;
	/**
	 *  Application's settings storage.
	 */
	private ReportSettings mPreference;
	/**
	 * Determines whether the option changes are applied when Ok is pressed.
	 */
	protected boolean mNotifyApp = false;
	/**
	 * Indicates whether the context help panel is displayed.
	 */
	private boolean mContextHelpEnabled = false;

	/**
	 * Creates a new Perferences dialog, which holds the given preference options
	 * 
	 * @param project
	 *            the project loaded
	 * @param parent
	 *            the Frame from which the dialog is displayed
	 */
	public PreferencesDialog(AbstractProject project, Frame parent, HelpDialog helpBroker) {
		this(project, parent, AbstractApplication.getResourceBundle(), helpBroker);
	}

	/**
	 * Creates a new Perferences dialog, which holds the given preference options
	 * 
	 * @param project
	 *            the project loaded
	 * @param parent
	 *            the Frame from which the dialog is displayed
	 * @param resBundle
	 *            custom resource bundle
	 */
	public PreferencesDialog(AbstractProject project, Frame parent, ResourceBundle resBundle,
			HelpDialog helpBroker) {
		super(parent, LocalizedStrings.getString(resBundle, "pref.menu"), true);
		mParent = parent;
		mProject = project;
		mContextHelpPanel = new ContextHelpPanel(this, false);
		mContextHelpButton = new JButton(new ImageIcon(ClassLoader.getSystemResource(
				"com/evdevel/ui/images/help16.png")));
		mContextHelpButton.setToolTipText(LocalizedStrings.getString(AbstractApplication
				.getResourceBundle(), "dynamic.help"));
		Insets insets = mContextHelpButton.getMargin();
		mContextHelpButton.setMargin(new Insets(insets.top - 1, 2, insets.bottom - 1, 2));
		mContextHelpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionevent) {
				ShowContextHelp();
			}
		});
		mStrBundle = resBundle;
		mHelpBroker = helpBroker;
		mRootPanel = (JPanel) getContentPane();
		mActivateConstr = new GridBagConstraints();
		if (OsDetector.isWindows())
			mActivateConstr.insets = new Insets(3, 2, 3, 1);
		else
			mActivateConstr.insets = new Insets(3, 2, 3, 2);

		// Start with no option selected so that LoadDialogPrefs falls back to the stored selection
		// on first show.
		mCurrentOptionId = kNoOption;
		mSpecifedOption = kNoOption;
		mPreference = AbstractApplication.GetApplicationStorage();
		// Starts at -1 so the first AddOption increments it to 0, matching the option's index in
		// mOptions and its toggle button's action command.
		mOptionCounter = -1;
		mOptions = new ArrayList();
		mActivateToolBar = new JToolBar(SwingConstants.VERTICAL);
		mActivateToolBar.setAlignmentX(0.5F);
		mActivateToolBar.setAlignmentY(0.5F);
		mActivateToolBar.setFloatable(false);
		mActivateToolBar.setOrientation(SwingConstants.VERTICAL);
		mActivateToolBar.setRollover(true);
		mActivateToolBar.setAutoscrolls(true);
		mActivateToolBar.setVisible(true);
		mActivateToolBar.setEnabled(true);
		mActivateToolBar.setForeground(Color.WHITE);
		mActivateToolBar.setBackground(Color.WHITE);
		mActivateToolBar.setBorder(BorderFactory.createEmptyBorder());

		// left part of dialog
		JPanel leftPanel = new JPanel(new GridBagLayout());
		JPanel panelHolder = new JPanel(new BorderLayout());
		panelHolder.setBorder(BorderFactory.createLineBorder(new Color(127, 157, 185)));
		panelHolder.setForeground(Color.WHITE);
		panelHolder.setBackground(Color.WHITE);
		panelHolder.add(mActivateToolBar, BorderLayout.NORTH);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(4, 6, 4, 4);
		gbc.weighty = 1.0d;
		gbc.fill = GridBagConstraints.VERTICAL;
		leftPanel.add(panelHolder, gbc);
		mRootPanel.add(leftPanel, BorderLayout.WEST);

		// right part of dialog
		JPanel rightDialogPanel = new JPanel();
		rightDialogPanel.setLayout(new GridBagLayout());
		GridBagConstraints rightDialogConstraints = new GridBagConstraints();

		mOptionTitleJLabel = new JLabel();

		JPanel titleHolder = new JPanel(new BorderLayout());
		titleHolder.setBackground(new Color(49, 106, 197));
		titleHolder.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.WHITE,
				new Color(172, 168, 153)));
		titleHolder.setPreferredSize(new Dimension(30, 30));
		mOptionTitleJLabel.setForeground(Color.WHITE);
		mOptionTitleJLabel.setFont(new Font("Arial", Font.BOLD, 14));
		titleHolder.add(mOptionTitleJLabel, BorderLayout.CENTER);
		rightDialogConstraints.gridx = 0;
		rightDialogConstraints.gridy = 0;
		rightDialogConstraints.fill = GridBagConstraints.HORIZONTAL;
		rightDialogConstraints.anchor = GridBagConstraints.WEST;
		rightDialogConstraints.insets = new Insets(4, 6, 4, 4);
		rightDialogPanel.add(titleHolder, rightDialogConstraints);

		mCurrentOptionPanel = new JPanel(new BorderLayout());
		mCurrentOptionPanel.setLayout(new BorderLayout());
		rightDialogConstraints.fill = GridBagConstraints.BOTH;
		rightDialogConstraints.anchor = GridBagConstraints.CENTER;
		rightDialogConstraints.insets = new Insets(4, 4, 4, 4);
		rightDialogConstraints.gridx = 0;
		rightDialogConstraints.gridy = 1;
		rightDialogConstraints.weightx = 2.0;
		rightDialogConstraints.weighty = 2.0;
		rightDialogPanel.add(mCurrentOptionPanel, rightDialogConstraints);

		mRootPanel.add(rightDialogPanel, BorderLayout.CENTER);
		mRootPanel.add(GetButtonsPanel(), BorderLayout.SOUTH);
		// Called before any option is added, so GetHelpID(0) finds an empty list and returns the
		// index topic.
		SetHelp(GetHelpID(0), mHelpButton);
	}

	/**
	 * Adds the given option to the available components
	 * 
	 * @param component
	 *            the component to be added as option
	 * @see PrefsOption
	 */
	public void AddOption(BasePrefsOption component) {
		mOptions.add(component);
		component.setDialog(this);
		// The counter is incremented after the add, so it always equals the index of the option
		// just added, as long as options are only added through this method.
		mOptionCounter++;
		JToggleButton button = ((BasePrefsOption) mOptions.get(mOptionCounter)).getToggleButton();

		// The action command carries the option's index; OptionListener parses it back to select
		// the option, e.g. the third added option gets "2".
		String actionCommand = Integer.toString(mOptionCounter, 10);
		button.setActionCommand(actionCommand);
		AddBarButton(button);
	}

	/**
	 * Sets the desired option to be shown first<br>
	 * for e.g. if an error occurs in an option, force the user to see that option at first sight
	 * 
	 * @param option
	 *            the id of the specified option
	 */
	public void SetSpecifiedOption(int option) {
		// Only the upper bound is checked; a negative value other than kNoOption would be stored
		// and fail later when its button is looked up.
		if (option < mOptions.size())
			mSpecifedOption = option;
	}

	/**
	 * Loads the settings of the options and shows the dialog.
	 */
	public void ShowDialog() {
		// Dialog prefs are loaded before each option's LoadSets, so the click on the selected
		// option's button builds its content before the settings are reloaded for all options.
		LoadDialogPrefs();
		for (Iterator iter = mOptions.iterator(); iter.hasNext();) {
			PrefsOption element = (PrefsOption) iter.next();
			element.LoadSets();
		}
		SetDialog();
		this.setVisible(true);
	}

	/**
	 * Hides the dialog without modifying the preferences
	 */
	public void HideDialog() {
		setVisible(false);
	}

	/**
	 * Handles Java's events. The <code>WINDOW_CLOSING</code> event hides the dialog and
	 * then stores the dialog's preferences.
	 * 
	 * @param evt
	 *            the propagated event
	 */
	protected void processWindowEvent(WindowEvent evt) {
		// The base handler runs first; the dialog is then hidden and only the current selection is
		// saved, while option settings are left unsaved, as with Cancel.
		super.processWindowEvent(evt);
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			HideDialog();
			SaveDialogPrefs();
		}
	}

	/**
	 * Adds the the specified button to the Options' selection toolbar.
	 * 
	 * @param button
	 *            button represending an option
	 */
	private void AddBarButton(JToggleButton button) {
		JPanel barPanel = new JPanel(new GridBagLayout());
		barPanel.setForeground(Color.WHITE);
		barPanel.setBackground(Color.WHITE);
		barPanel.add(button, mActivateConstr);
		button.addActionListener(new OptionListener());
		mActivateToolBar.add(barPanel);
	}

	/**
	 * Builds help ID for specified option.
	 * 
	 * @param id
	 *            the option to retrieve help id for
	 */
	protected final String GetHelpID(int id) {
		// Ids at or beyond the option count, such as the constructor's 0 on an empty list, map to
		// the general index topic. kNoOption (-1) passes this test and reaches the list lookup.
		if (id < mOptions.size())
			return ((PrefsOption) mOptions.get(id)).GetHelpID();
		else
			return HelpDialog.indexId;
	}

	/**
	 * Links the help context of the dialog and of the button<br>
	 * the help button surrender its responsability to the help component
	 * 
	 * @param helpId
	 *            the string to refer to the options's help topic
	 * @param helpButton
	 *            the comp that handles the help files
	 */
	private void SetHelp(String helpId, JButton helpButton) {
		try {
			mHelpBroker.showTopic(helpId); // set current help context
			mHelpBroker.enableButtonHelp(helpId, helpButton);
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
		}
	}

	/**
	 * Sets the components attributes.
	 */
	protected void SetDialog() {
		pack();
		Dimension minSize = null;

		// The packed size is read but the fixed platform minimum is always applied, so the window
		// size never depends on the content.
		Dimension size = getSize();
		if (OsDetector.isWindows()) {
			minSize = new Dimension(530, 390);
		} else {
			minSize = new Dimension(690, 500);
		}
		setSize(minSize);
		// Runs after setSize so the extra 200 pixels for the context help panel is added on top of
		// the fixed size.
		SetContextHelp();
		setLocationRelativeTo(mParent);
	}

	/**
	 * Adds the context help panel to perfs dialog if context help panel is supposed to be shown.
	 */
	protected void SetContextHelp() {
		if (mContextHelpEnabled) {
			mRootPanel.add(mContextHelpPanel, BorderLayout.EAST);
			setSize(getWidth() + 200, getHeight());
		}
	}

	/**
	 * Sets the selected status of option specified option and the way it is displayed.
	 * 
	 * @param id
	 *            the id of the option to be shown
	 */
	private void SetOptionActive(int id) {
		mOptionTitleJLabel.setText(" " + GetOptionTitle(id));
		mCurrentOptionPanel.removeAll();
		mCurrentOptionPanel.add(GetOptionContent(id), BorderLayout.NORTH);
		// The content panel is cleared and refilled for every switch; an option's content is built
		// lazily by getContent on first display.
		mContextHelpPanel.SetReportContextHelp(GetOption(id).GetContextHelp());
		mCurrentOptionPanel.repaint();
	}

	/**
	 * Informs each options that any changes made are acknowledged and thus can be discarded
	 */
	private void ResetOptionsDatabaseChangeInfo() {
		if (mOptions == null)
			return;
		for (Iterator iter = mOptions.iterator(); iter.hasNext();) {
			BasePrefsOption option = (BasePrefsOption) iter.next();
			// Passing null makes mergeChangeInfo assign null, which clears the accumulated changes
			// rather than merging.
			option.mergeChangeInfo(null);
		}
	}

	/**
	 * When Ok is pressed and changes occur, it notifies the project that the database has changed.<br>
	 * This enables other components to react upon the pref changes.
	 */
	private void NotifyApplication() {
		if (!mNotifyApp)
			return;
		if (mOptions == null)
			return;
		// The first non-null change object is reused as the accumulator, so later options' flags
		// are added into that option's own ChangeFlags instance.
		ChangeFlags mergedChanges = null;
		for (Iterator iter = mOptions.iterator(); iter.hasNext();) {

			BasePrefsOption option = (BasePrefsOption) iter.next();
			ChangeFlags change = option.getChangeInfo();
			// check for changes
			if (change != null) {
				if (mergedChanges == null) {
					mergedChanges = change;
					continue;
				}
				// With three options reporting changes, the first becomes the target and the
				// second and third flags are added to it; one notification is sent in total.
				mergedChanges.addFlags(change.getFlags());
			}
		}
		if (mergedChanges != null)
			mProject.notifyFlagsChanged(mergedChanges);
	}

	/**
	 * Buils the buttons' panel. The buttons are <code>Ok</code>, <code>Cancel</code>
	 * and <code>Help</code>, which are arranged in boxes
	 * 
	 * @return a panel containing these buttons
	 */
	private JPanel GetButtonsPanel() {
		JPanel allButtonsPanel = new JPanel(new BorderLayout());
		JPanel buttonsPanel = new JPanel(new GridBagLayout());
		JPanel helpHolderPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		ButtonListener buttonListener = new ButtonListener();

		mOkButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.ok"));
		mOkButton.setActionCommand("ok");
		mOkButton.addActionListener(buttonListener);
		gc.gridy = 0;
		gc.gridx = 0;
		gc.insets = new Insets(4, 4, 4, 4);
		buttonsPanel.add(mOkButton, gc);

		mCancelButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.cancel"));
		mCancelButton.setActionCommand("cancel");
		mCancelButton.addActionListener(buttonListener);
		gc.gridx = 1;
		buttonsPanel.add(mCancelButton, gc);

		mHelpButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.help"));
		mHelpButton.setActionCommand("help");
		mHelpButton.addActionListener(buttonListener);
		gc.gridx = 0;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.WEST;
		helpHolderPanel.add(mHelpButton, gc);
		gc.gridx++;
		helpHolderPanel.add(mContextHelpButton, gc);

		allButtonsPanel.add(buttonsPanel, BorderLayout.EAST);
		allButtonsPanel.add(helpHolderPanel, BorderLayout.WEST);

		return allButtonsPanel;
	}

	/**
	 * Sets the flag specifying wheter notification of database/preferences changes is enabled.
	 * 
	 * @param notify
	 *            notify mechanism is enabled
	 */
	public void SetNotifyApplication(boolean notify) {
		mNotifyApp = notify;
	}

	/**
	 * Saves the settings that have been changed during the lifetime of the dialog and closes it.
	 */
	private void DoOK() {
		int iNrOptions = mOptions.size();

		// validate first
		for (int i = 0; i < iNrOptions; i++) {
			if (!((PrefsOption) mOptions.get(i)).Validate()) {
				// there is an error the args aren't OK
				((BasePrefsOption) mOptions.get(i)).getToggleButton().doClick();
				return;
			}
		}

		// Saving happens before the dialog prefs and change notification, so listeners see the new
		// settings.
		for (Iterator iter = mOptions.iterator(); iter.hasNext();) {
			PrefsOption element = (PrefsOption) iter.next();
			element.SaveSets();
		}
		HideDialog();
		SaveDialogPrefs();
		NotifyApplication();
		mParent.repaint();
	}

	/**
	 * Retrieves options' settings from persistence manager (ReportSettings).
	 */
	protected void LoadDialogPrefs() {
		// Defaults to showing context help when no value has been stored yet.
		mContextHelpEnabled = mPreference.getBoolean(kContextHelpShown, true);
		// remembered before HideContextHelp() resets the field
		boolean showContextHelp = mContextHelpEnabled;
		ResetOptionsDatabaseChangeInfo();

		// A one-shot override: the requested option is shown once and then cleared, and the stored
		// selection and context-help state are left untouched.
		if (mSpecifedOption != kNoOption) {
			GetOptionButton(mSpecifedOption).doClick();
			mContextHelpPanel.SetReportContextHelp(GetOption(mSpecifedOption).GetContextHelp());
			mSpecifedOption = kNoOption;
			return;
		}

		if (mCurrentOptionId == kNoOption) {
			mCurrentOptionId = mPreference.getInt(kSelectedPrefsComp,
					kDefaultSelectedPrefsCompValue);
			// Guards against a stored index that no longer exists, such as after fewer options are
			// added; falls back to the first option.
			if (mCurrentOptionId < 0 || mCurrentOptionId >= mOptions.size())
				mCurrentOptionId = kDefaultSelectedPrefsCompValue;
		}
		GetOptionButton(mCurrentOptionId).doClick();
		// Hiding then showing forces the panel and window width into a known state matching the
		// stored preference, regardless of what SetDialog already added.
		HideContextHelp();
		if (showContextHelp)
			ShowContextHelp();

		mContextHelpPanel.SetReportContextHelp(GetOption(mCurrentOptionId).GetContextHelp());
	}

	/**
	 * Saves the dialogs' preferences (non-generic settings, such as current selected option, etc) using its persistence manager
	 * (ReportSettings).
	 */
	private void SaveDialogPrefs() {
		// Only the selected option index is persisted here; the context help choice is stored each
		// time it is toggled.
		mPreference.setInt(kSelectedPrefsComp, mCurrentOptionId);
	}

	private JToggleButton GetOptionButton(int optionId) {
		return ((BasePrefsOption) mOptions.get(optionId)).getToggleButton();
	}

	private BasePrefsOption GetOption(int optionId) {
		return ((BasePrefsOption) mOptions.get(optionId));
	}

	private JPanel GetOptionContent(int optionId) {
		return GetOption(optionId).getContent();
	}

	private String GetOptionTitle(int optionId) {
		return ((BasePrefsOption) mOptions.get(optionId)).GetOptionName();
	}

	/**
	 * Activates the specified option. The option is responsible for its own drawing and events handling.
	 * 
	 * @param optionId
	 *            option to be shown
	 * @see SetOptionActive
	 * @see PrefsOption
	 */
	private void DoOption(int optionId) {
		// Deselects the previous button by hand, since the toggle buttons are not in a
		// ButtonGroup.
		if (mCurrentOptionId != kNoOption)
			GetOptionButton(mCurrentOptionId).setSelected(false);

		mCurrentOptionId = optionId;
		SetOptionActive(mCurrentOptionId);
		GetOptionButton(mCurrentOptionId).setSelected(true);

		try {
			mHelpBroker.showTopic(GetHelpID(optionId)); // set current help context
			mHelpBroker.enableButtonHelp(GetHelpID(optionId), mHelpButton);
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
		}
	}

	/**
	 * Hides context help panel.
	 */
	public void HideContextHelp() {
		ShowContextHelp(false);
	}

	/**
	 * Shows context help panel.
	 */
	private void ShowContextHelp() {
		ShowContextHelp(true);
	}

	/**
	 * Shows or hides the context help panel and stores the choice in the preferences.
	 */
	private void ShowContextHelp(boolean enabled) {
		// No-op when the state already matches, which keeps the 200-pixel width adjustment from
		// being applied twice.
		if (enabled == mContextHelpEnabled)
			return;
		mContextHelpEnabled = enabled;

		// if panel has to be displayed
		if (mContextHelpEnabled) {
			setSize(getWidth() + 200, getHeight());
			mRootPanel.add(mContextHelpPanel, BorderLayout.EAST);
			mRootPanel.revalidate();
		} else {
			setSize(getWidth() - 200, getHeight());
			mRootPanel.remove(mContextHelpPanel);
			mRootPanel.revalidate();
		}
		// The choice is persisted immediately, independent of Ok or Cancel.
		mPreference.setBoolean(kContextHelpShown, mContextHelpEnabled);
		if (isVisible()) { // fake to repaint the frame
			// Hiding and showing the dialog again forces a full redraw after the layout change.
			this.setVisible(false);
			this.setVisible(true);
		}
	}

	private class OptionListener implements ActionListener {
		/**
		 * Selects the desired option
		 */
		public void actionPerformed(ActionEvent e) {
			// get the command
			String cmd = e.getActionCommand();
			// Relies on the action command set in AddOption being a decimal index.
			int option = Integer.parseInt(cmd, 10);
			DoOption(option);
		}
	}

	private class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();

			if (cmd.equals("ok")) {
				DoOK();
				return;
			}
			if (cmd.equals("cancel")) {
				HideDialog();
				return;
			}
			if (cmd.equals("help")) {
				// When no option was ever selected, mCurrentOptionId is -1, which GetHelpID passes
				// to the list lookup.
				SetHelp(GetHelpID(mCurrentOptionId), mHelpButton);
				return;
			}
		}
	}

}
