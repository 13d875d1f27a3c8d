package com.evdevel.util;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Makes objects derived from JDialog react to the Escape key the same way
 * they react to the click of the Cancel button.
 */
public class EscapeDialog extends JDialog {
	/**
	 * These fields are set in createRootPane, which JDialog calls during construction.
	 * CancelEscape and SetEscape rely on that having happened.
	 */
	private JRootPane mRootPane;
	private KeyStroke mStroke;
	protected ActionListener mAction;

	/*
	 * @see javax.swing.JDialog#JDialog()
	 */
	public EscapeDialog() {
		// A null Frame is accepted here; only the Dialog constructors substitute a placeholder
		// owner.
		this((Frame) null, false);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Frame)
	 */
	public EscapeDialog(Frame owner) {
		this(owner, false);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Frame, boolean)
	 */
	public EscapeDialog(Frame owner, boolean modal) {
		this(owner, null, modal);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Frame, String)
	 */
	public EscapeDialog(Frame owner, String title) {
		this(owner, title, false);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Frame, String, boolean)
	 */
	public EscapeDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * Use CancelEscape method if you are using ESCAPE key for another purpose (like closing
	 * a search panel) and need to prevent it to close the dialog. This method unregister the
	 * ESCAPE keyboard action for the EscapeDialog. It will become inactive.
	 */
	public void CancelEscape() {
		// Removes only the Escape binding; closing the window still calls DoEscape through
		// processWindowEvent.
		mRootPane.unregisterKeyboardAction(mStroke);
	}

	/**
	 * Use SetEscape method if you are using a separate registry escape for another purpose (like closing
	 * a search panel ===> using CancelEscape()) and need to restore previous behavior - register ESCAPE
	 * key in order to close the dialog.
	 */
	public void SetEscape() {
		// Registering again with the same stroke replaces the existing binding, so calling this
		// twice does not double the action.
		mRootPane.registerKeyboardAction(mAction, mStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Closes the dialog. Can be redefined in subclasses to save setting or perform actions on exit
	 */
	protected void DoEscape() {
		setVisible(false);
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// DoEscape runs before the default handling, so an override can save state before the
		// dialog's default close operation applies.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			DoEscape();
		}
		super.processWindowEvent(e);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Dialog)
	 */
	public EscapeDialog(Dialog owner) {
		// A null Dialog owner is replaced by a new hidden JDialog, so the Dialog overload is still
		// used.
		this(owner != null ? owner : new JDialog(), false);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Dialog, boolean)
	 */
	public EscapeDialog(Dialog owner, boolean modal) {
		this(owner != null ? owner : new JDialog(), null, modal);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Dialog, String)
	 */
	public EscapeDialog(Dialog owner, String title) {
		this(owner != null ? owner : new JDialog(), title, false);
	}

	/*
	 * @see javax.swing.JDialog#JDialog(Dialog, String, boolean)
	 */
	public EscapeDialog(Dialog owner, String title, boolean modal) {
		super(owner != null ? owner : new JDialog(), title, modal);
	}

	/**
	 * The last flag is never used; this behaves the same as the three-argument form.
	 */
	public EscapeDialog(Dialog owner, String title, boolean modal, boolean i) {
		super(owner != null ? owner : new JDialog(), title, modal);
	}

	@Override
	protected JRootPane createRootPane() {
		// Escape is bound while anywhere in the window has focus, so focused fields do not need to
		// forward it.
		mRootPane = new JRootPane();
		mAction = new EscapeKeyListener();
		mStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		mRootPane.registerKeyboardAction(mAction, mStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return mRootPane;
	}

	/**
	 * @see java.awt.Window#setLocationRelativeTo(Component)
	 */
	@Override
	public void setLocationRelativeTo(Component c) {
		// Null does not center on the screen. It tries the owner, then the main frame.
		if (c != null) {
			super.setLocationRelativeTo(c);
		} else {
			if (getOwner() != null) {
				super.setLocationRelativeTo(getOwner());
			} else {
				super.setLocationRelativeTo(AbstractUserInterface.getMainFrame()); // last chance to center
			}
		}
	}

	protected class EscapeKeyListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			DoEscape();
		}
	}

}
