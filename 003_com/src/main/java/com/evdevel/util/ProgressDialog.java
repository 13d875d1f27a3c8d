/*
 * Shows a modeless dialog with a message line, a note line, a progress bar and Cancel and
 * Background buttons, which a long-running task drives through its setters. The caller reads the
 * user's choice back through isCanceled and getBack. The Cancel button and the window's close box
 * both go through Cancel(). Cancel() calls a registered Savable's save() if there is one, and
 * otherwise hides the dialog. The Background button only hides the dialog and sets the back flag.
 * Once DisableCancel hides the Cancel button, Cancel() does nothing.
 */
package com.evdevel.util;

import com.evdevel.event.Savable;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog {

	private JProgressBar mProgressBar;
	private Window mParent;
	private JLabel mNote;
	private JLabel mMessage;
	private boolean mCanceled = false;
	private JButton mCancel;
	private JButton mBackground;
	private boolean mBack = false;
	private ResourceBundle mStrBundle;
	private boolean mShowButtons = true;
	private Savable mListener;

	public ProgressDialog(Dialog parent, String title, boolean bShowButtons, ResourceBundle strBundle) {
		// Passing false makes the dialog modeless, so setVisible(true) returns at once and the
		// caller can keep updating the bar while it is shown.
		super(parent, title, false);
		mStrBundle = strBundle;
		mParent = parent;
		mShowButtons = bShowButtons;
		// Closing the window is treated the same as pressing Cancel.
		addWindowListener(new WindowCloseHandler());

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		getContentPane().add(panel);
		// add message
		mMessage = new JLabel();
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0d;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(20, 4, 2, 4);
		panel.add(mMessage, gbc);

		// add note
		mNote = new JLabel();
		gbc.gridy = 1;
		gbc.insets = new Insets(2, 4, 2, 4);
		panel.add(mNote, gbc);
		// add progress bar
		mProgressBar = new JProgressBar(0, 100);
		gbc.gridy = 2;
		gbc.insets = new Insets(10, 4, 20, 4);
		panel.add(mProgressBar, gbc);
		// buttons panel
		JPanel buttonsPanel = new JPanel();
		gbc.gridy = 3;
		gbc.insets = new Insets(0, 0, 0, 0);
		// buttonsPanel keeps JPanel's default FlowLayout, which ignores the GridBagConstraints
		// passed below, so the buttons sit side by side in the order they are added.
		panel.add(buttonsPanel, gbc);

		// Cancel button
		mCancel = new JButton(LocalizedStrings.getString(mStrBundle, "button.cancel"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		buttonsPanel.add(mCancel, gbc);
		mCancel.addActionListener(new CancelButtonListener());

		// Background button
		mBackground = new JButton(LocalizedStrings.getString(mStrBundle, "button.background"));
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		buttonsPanel.add(mBackground, gbc);
		mBackground.addActionListener(new BackgroundButtonListener());

		// The flag hides only the Background button; Cancel stays visible. The dialog is then 20
		// pixels shorter.
		if (!mShowButtons) {
			mBackground.setVisible(false);
			setSize(400, 180);
		} else {
			setSize(400, 200);
		}
		setLocationRelativeTo(mParent);
	}

	/**
	 * Builds the same layout as the Dialog-parent constructor, for a Frame owner.
	 */
	public ProgressDialog(Frame parent, String title, boolean bShowButtons, ResourceBundle strBundle) {
		super(parent, title, false);
		mStrBundle = strBundle;
		mParent = parent;
		mShowButtons = bShowButtons;
		addWindowListener(new WindowCloseHandler());

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		getContentPane().add(panel);
		// add message
		mMessage = new JLabel();
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0d;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(20, 4, 2, 4);
		panel.add(mMessage, gbc);

		// add note
		mNote = new JLabel();
		gbc.gridy = 1;
		gbc.insets = new Insets(2, 4, 2, 4);
		panel.add(mNote, gbc);

		// add progress bar
		mProgressBar = new JProgressBar(0, 100);
		gbc.gridy = 2;
		gbc.insets = new Insets(10, 4, 20, 4);
		panel.add(mProgressBar, gbc);

		// buttons panel
		JPanel buttonsPanel = new JPanel();
		gbc.gridy = 3;
		gbc.insets = new Insets(0, 0, 0, 0);
		panel.add(buttonsPanel, gbc);

		// Cancel button
		mCancel = new JButton(LocalizedStrings.getString(mStrBundle, "button.cancel"));
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		buttonsPanel.add(mCancel, gbc);
		mCancel.addActionListener(new CancelButtonListener());

		// Background button
		mBackground = new JButton(LocalizedStrings.getString(mStrBundle, "button.background"));
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 4);
		buttonsPanel.add(mBackground, gbc);
		mBackground.addActionListener(new BackgroundButtonListener());

		if (!mShowButtons) {
			mBackground.setVisible(false);
			setSize(400, 180);
		} else {
			setSize(400, 200);
		}
		setLocationRelativeTo(mParent);
	}

	/**
	 * A JFrame is a Frame, so this goes to the Frame constructor with both buttons shown.
	 */
	public ProgressDialog(JFrame parent, String title, ResourceBundle strBundle) {
		this(parent, title, true, strBundle);
	}
	
	/**
	 * When a listener is set, Cancel() calls its save() instead of hiding the dialog itself.
	 */
	public void SetListener(Savable listener){
		mListener = listener;
	}

	public void setNote(String noteText) {
		mNote.setText(noteText);
	}

	/**
	 * The bar's model clamps the value to the current minimum and maximum, so out-of-range values
	 * stick at an end.
	 */
	public void setProgress(int value) {
		mProgressBar.setValue(value);
	}

	public void IncrementProgress() {
		mProgressBar.setValue(mProgressBar.getValue() + 1);
	}

	/**
	 * The step is added to the current value and clamped. For example, with maximum 100, value 98
	 * and step 5, the bar ends at 100.
	 */
	public void IncrementProgress(int step) {
		mProgressBar.setValue(mProgressBar.getValue() + step);
	}

	public boolean isIndeterminate() {
		return mProgressBar.isIndeterminate();
	}

	public void setIndeterminate(boolean isIndeterminate) {
		mProgressBar.setIndeterminate(isIndeterminate);
	}

	public void setMessage(String msg) {
		mMessage.setText(msg);
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	public boolean getBack() {
		return mBack;
	}

	class WindowCloseHandler extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			Cancel();
		}
	}

	class CancelButtonListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			Cancel();
		}
	}

	class BackgroundButtonListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			CloseDialog();
		}
	}

	/**
	 * Returns early once DisableCancel has hidden the button, so neither the close box nor a
	 * direct call can cancel. mCanceled is set before save() runs, so the listener already sees
	 * isCanceled() as true.
	 */
	public void Cancel() {
		if (!mCancel.isVisible()) {
			return;
		}
		mCanceled = true;
		if(mListener != null){
			mListener.save();
		}else{
			setVisible(false);	
		}
	}

	/**
	 * Leaves mCanceled false, so the caller can tell a move to the background apart from a cancel.
	 */
	private void CloseDialog() {
		setVisible(false);
		mBack = true;
	}

	/**
	 * The default maximum is 100. Setting it to the number of work steps lets each
	 * IncrementProgress() advance one step. For example, with 40 steps each call adds 2.5% of the
	 * bar.
	 */
	public void SetMaxProgress(int steps) {
		mProgressBar.setMaximum(steps);
	}

	public void DisableCancel() {
		mCancel.setVisible(false);
		// Without this the default close operation would still hide the dialog. windowClosing
		// still fires, but Cancel() returns early because the button is hidden.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
}
