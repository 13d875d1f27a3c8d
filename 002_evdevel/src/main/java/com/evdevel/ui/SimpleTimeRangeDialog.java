/*
 * Modal dialog that edits a start/stop day range through a BackupDatePanel and keeps the result in
 * two int fields. The constructor stores the initial range and builds the layout. ShowDialog
 * pushes that range into the panel with LoadSets, sizes the dialog and shows it. OK hides the
 * dialog and copies the panel's choice back with SaveSets. Cancel or closing the window only hides
 * it and leaves the fields as they were. Callers then read GetStart and GetStop, where a stored
 * stop of -1 is turned into the current Julian day.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SimpleTimeRangeDialog extends JDialog
{

	public static String kAlphaChannel = "TimeRangeDialog.AlphaChannelPercent";

	public static int kDefaultAlphaChannel = 50;

	private JPanel mRootJPanel;
	private JButton mOk;
	private JButton mCancel;
	private JButton mHelp;

	/**
	 * Range ends in the day numbering JulianDay uses. SaveSets stores 0 as start for the default
	 * choice and -1 as stop for the open-ended "last update" choice.
	 */
	private int mStart;
	private int mStop;

	private final HelpDialog mHelpBroker;

	private ResourceBundle mStrBundle;

	private BackupDatePanel mDatePanel;

	public SimpleTimeRangeDialog(AbstractProject project, Frame frame, ResourceBundle strBundle, HelpDialog helpBroker, int start, int stop)
	{
		// The title comes from the bundle, and the final true makes the dialog modal.
		super(frame, LocalizedStrings.getString(strBundle, "pref.tab.timerange"), true);

		mStrBundle = strBundle;
		mHelpBroker = helpBroker;

		// The date panel must exist before BuildUIComponents runs, because that method embeds
		// mDatePanel.buildPanel().
		mDatePanel = new BackupDatePanel(project, this);
		mRootJPanel = (JPanel) getContentPane();
		mRootJPanel.setLayout(new BorderLayout());

		this.mStart = start;
		this.mStop = stop;

		// Build failures are logged at INFO and not rethrown, so the dialog can still open with
		// whatever part was built.
		try
		{
			BuildUIComponents();
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "Error occured while building ui components", e);
		}

	}

	/**
	 * LoadSets runs on every show, so reopening the dialog displays the values last saved by OK
	 * rather than the panel's leftover edits.
	 */
	public void ShowDialog(Frame frame)
	{
		LoadSets();
		pack();
		SetDialogSize();
		setLocationRelativeTo(frame);
		setVisible(true);
	}

	public void LoadSets()
	{
		// A local copy lets the open-end marker be passed to the panel without changing mStop. For
		// example, with start 2450000 and mStop equal to today's Julian day, the panel receives
		// (2450000, -1).
		int stop = mStop;

		// A stop of 0 or today means "until today", shown as an open end
		if (mStop == 0 || mStop == (new JulianDay().GetJulianDay()))
			if (mStart >= 0)
				stop = -1;

		mDatePanel.setRange(mStart, stop);

	}

	/**
	 * Maps the panel's special choices back to the markers that LoadSets and GetStop understand:
	 * default start becomes 0 and "last update" stop becomes -1. Otherwise it takes the panel's
	 * day values. It always returns true.
	 */
	public boolean SaveSets()
	{
		if (mDatePanel.isStartDefaultSelected())
			mStart = 0;
		else
			mStart = mDatePanel.getStartDay();

		if (mDatePanel.isStopLastUpdateSelected())
			mStop = -1;
		else
			mStop = mDatePanel.getStopDay();

		return true;
	}

	public int GetStart()
	{
		return mStart;
	}

	/**
	 * The -1 marker is resolved on each call, so two calls on either side of midnight can return
	 * different days.
	 */
	public int GetStop()
	{
		if (mStop == -1)
		{
			return new JulianDay().GetJulianDay();
		}
		return mStop;
	}

	/**
	 * The window's close box is handled the same way as Cancel, so nothing is saved.
	 */
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			Cancel();
		}
	}

	private void SetDialogSize()
	{
		Dimension sz = null;
		sz = getSize();
		int width = sz.width;
		int height = sz.height;

		setSize(new Dimension(width, height));
	}

	private void Cancel()
	{
		setVisible(false);
	}

	/**
	 * Only the OK path reaches here. The dialog is hidden and then the panel's current state is
	 * copied into mStart and mStop.
	 */
	private void Close()
	{
		setVisible(false);
		SaveSets();
	}

	/**
	 * Row 0 holds the prompt label and row 1 holds the date panel. A bottom strip puts OK/Cancel
	 * on the east side and Help on the west side.
	 */
	private void BuildUIComponents() throws Exception
	{
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		GridBagConstraints localConstraints = new GridBagConstraints();

		JLabel localJLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "pref.tab.timerange.text"));
		localConstraints.gridx = 0;
		localConstraints.gridy = 0;
		localConstraints.anchor = GridBagConstraints.WEST;
		localConstraints.insets = new Insets(4, 4, 20, 4);
		contentPanel.add(localJLabel, localConstraints);

		localConstraints.gridy = 1;
		contentPanel.add(mDatePanel.buildPanel(), localConstraints);

		mRootJPanel.add(contentPanel, BorderLayout.CENTER);

		mOk = new JButton(AbstractUserInterface.okLabel);
		mOk.setActionCommand("ok");
		mOk.addActionListener(new ButtonActionListener());

		mCancel = new JButton(AbstractUserInterface.cancelLabel);
		mCancel.setActionCommand("cancel");
		mCancel.addActionListener(new ButtonActionListener());

		mHelp = new JButton(AbstractUserInterface.helpLabel);
		mHelp.setActionCommand("help");

		// The Help button gets its behaviour only from the help broker. With a null broker, no
		// listener is attached to it here.
		if (mHelpBroker != null)
			mHelpBroker.enableButtonHelp("rank-evolution-report", mHelp);

		JPanel buttonsContainer = new JPanel(new BorderLayout());

		JPanel okCancelHolder = new JPanel(new GridBagLayout());
		JPanel okCancelPanel = new JPanel(new GridBagLayout());

		localConstraints = new GridBagConstraints();
		localConstraints.gridx = 0;
		localConstraints.gridy = 0;
		localConstraints.insets = new Insets(4, 4, 4, 4);

		okCancelPanel.add(mOk);
		localConstraints.gridx = 1;
		localConstraints.gridy = 0;
		okCancelPanel.add(mCancel);

		localConstraints.gridx = 0;
		localConstraints.gridy = 0;
		okCancelHolder.add(okCancelPanel, localConstraints);

		buttonsContainer.add(okCancelHolder, BorderLayout.EAST);

		JPanel helpHolder = new JPanel(new GridBagLayout());
		JPanel helpPanel = new JPanel(new GridBagLayout());
		localConstraints.gridx = 0;
		localConstraints.gridy = 0;
		helpPanel.add(mHelp);

		helpHolder.add(helpPanel);
		buttonsContainer.add(helpHolder, BorderLayout.WEST);

		mRootJPanel.add(buttonsContainer, BorderLayout.SOUTH);
	}

	/**
	 * Dispatches on the action command, compared without regard to case. Commands other than ok
	 * and cancel are ignored.
	 */
	class ButtonActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			String str = event.getActionCommand();

			if (str.compareToIgnoreCase("ok") == 0)
			{
				Close();
				return;
			}
			else if (str.compareToIgnoreCase("cancel") == 0)
			{
				Cancel();
			}
		}
	}

}
