/*
 * Builds and shows a dialog with a type icon, a message and one button per option, then returns
 * the index of the button that closed it. showMessage assembles the dialog and gives each button a
 * ButtonListener that writes its index into a shared SelectionResult and hides the dialog. The
 * choice is read right after setVisible(true), which relies on the dialog being created modal so
 * that call blocks until a button hides it. Closing the dialog any other way leaves the choice at
 * -1.
 */
package com.evdevel.ui;

import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class OptionDialogs 
{
	/**
	 * Passing this as width or height keeps the size that pack() computes for that dimension.
	 */
	public static final int AUTO_SIZE = -1;
	
	/**
	 * Message types that pick the icon; any other value falls back to the information icon.
	 */
	public static final int INFORMATION = 0;
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int QUESTION = 3;
	
	/**
	 * Shorthand for the full overload with both dimensions set to AUTO_SIZE.
	 */
	public static int showMessage(Window owner, String message, String title, String[] options, int messageType)
	{
		return showMessage(owner, message, title, options, messageType, AUTO_SIZE, AUTO_SIZE);
	}
	
	public static int showMessage(Window owner, String message, String title, String[] options, 
			int messageType, int dialogWidth, int dialogHeight)
	{
		// Shared with every button listener; stays -1 unless a button is pressed.
		final SelectionResult selection = new SelectionResult();
		
	    Icon icon = null;
		
		final EscapeDialog dialog;
		
		// The owner's type picks the EscapeDialog constructor; any other Window, or null, gives a
		// dialog with no owner.
		if(owner instanceof JFrame)
			dialog = new EscapeDialog((JFrame)owner, title, true);
		else if(owner instanceof JDialog)
			dialog = new EscapeDialog((JDialog)owner, title, true);
		else
			dialog = new EscapeDialog((JFrame)null, title, true);
		
		JLabel messageLabel = new JLabel(message);
		JLabel iconLabel = new JLabel();
		
		switch(messageType)
		{
		case INFORMATION:
			icon = UIManager.getIcon("OptionPane.informationIcon");
	        break;
		case ERROR:
			icon = UIManager.getIcon("OptionPane.errorIcon");
			break;
		case WARNING:
			icon = UIManager.getIcon("OptionPane.warningIcon");
			break;
		case QUESTION:
			icon = UIManager.getIcon("OptionPane.questionIcon");
			break;
		default:
			icon = UIManager.getIcon("OptionPane.informationIcon");
			break;
		}
		
		iconLabel.setIcon(icon);
		
		JPanel contentPane = (JPanel) dialog.getContentPane();
		
		contentPane.setLayout(new BorderLayout(3, 3));
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel messagePane = new JPanel(new GridBagLayout());
		messagePane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		// The icon sits in column 0 at its natural size, with a 10 pixel gap before the message in
		// column 1.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE; 
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 0, 3, 10);
		gbc.anchor = GridBagConstraints.WEST;
		
		messagePane.add(iconLabel, gbc);
		
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		messagePane.add(messageLabel, gbc);
		
		contentPane.add(messagePane, BorderLayout.CENTER);
		
		JPanel buttonsPane = new JPanel(new FlowLayout());
		
		// Button i reports index i, so the returned value is a position in options; an empty
		// options array gives a dialog with no buttons.
		JButton[] buttons = new JButton[options.length];
		
		for(int i = 0; i < options.length; i++)
		{
			buttons[i] = new JButton(options[i]);
			buttons[i].addActionListener(new ButtonListener(i, selection, dialog));
			buttonsPane.add(buttons[i]);
		}
		
		contentPane.add(buttonsPane, BorderLayout.SOUTH);
		
		// Either dimension set to AUTO_SIZE takes its value from pack(); for example width 400
		// with height AUTO_SIZE packs first, then sets the width to 400 and keeps the packed
		// height.
		if(dialogWidth == AUTO_SIZE && dialogHeight == AUTO_SIZE)
		{
			dialog.pack();
		}
		else if(dialogWidth == AUTO_SIZE)
		{
			dialog.pack();
			dialog.setSize(dialog.getWidth(), dialogHeight);
		}
		else if(dialogHeight == AUTO_SIZE)
		{
			dialog.pack();
			dialog.setSize(dialogWidth, dialog.getHeight());
		}
		else
		{		
			dialog.setSize(dialogWidth, dialogHeight);
		}
		
		// Without an owner the dialog is centered on the screen instead of over a window.
		if(owner == null)
			centerDialog(dialog);
		else
			dialog.setLocationRelativeTo(owner);
		
		// Execution only continues past this call once the dialog is hidden, which the return
		// value below depends on.
		dialog.setVisible(true);

		return selection.choice;
	}
	
	private static void centerDialog(JDialog dialog)
	{
		int dlgWidth = dialog.getWidth();
		int dlgHeight = dialog.getHeight();
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Top-left corner that centers the dialog; for a 1920x1080 screen and a 400x200 dialog it
		// is (760, 440).
		dialog.setLocation((dim.width - dlgWidth) / 2, (dim.height - dlgHeight) / 2);
	}
	
	/**
	 * Mutable holder so the listeners can pass the choice back to the showMessage call.
	 */
	private static class SelectionResult
	{
		private int choice; 
		
		public SelectionResult()
		{
			choice = -1;
		}
	}
	
	private static class ButtonListener implements ActionListener 
	{
		private SelectionResult result;
		private int index;
		private JDialog dialog;
		
		public ButtonListener(int index, SelectionResult result, JDialog dialog) 
		{
			this.result = result;
			this.index = index;
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) 
		{
			result.choice = this.index;

			// Hiding the modal dialog releases the blocked setVisible(true) in showMessage.
			dialog.setVisible(false);
		}
	}
}
