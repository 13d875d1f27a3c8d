package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

//----------------------------------------------------------------------------------

public class SystemHelper {

	//--------------------------------------------------------------------------------------------------------
	/** 
	 * Copies the specified string to to the system clipboard
	 * @param clipboardString String to be copied in the system clipboard
	 **/
	public static void copyToClipboard(String clipboardString) {
		// The null owner means no notification when another application takes the clipboard.
		StringSelection stringSelection = new StringSelection( clipboardString );
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}
	
	//--------------------------------------------------------------------------------------------------------
	/** 
	 * Retrieves and returns the text from the system clipboard
	 * @return String Returns the text retrieved from the system clipboard
	 **/
	public static String getClipboardText() {		
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		try {
			if ((contents != null) && (contents.isDataFlavorSupported(DataFlavor.stringFlavor))) {
				return (String)contents.getTransferData(DataFlavor.stringFlavor);
			}
		}
		catch(UnsupportedFlavorException ufe) {}
		catch (IOException ioe) {}		
		// Also returned when the clipboard is empty or holds no text, so callers must handle null.
		return null;
	}  
	
	//----------------------------------------------------------------------------------
	
	public static void runCommand(String[] command)
	{
		Process p;
		try {
			p = Runtime.getRuntime().exec(command);
		} catch (Exception ex) {
			String message = "Cannot create process:" + ex.getMessage();
			AbstractApplication.log(Level.SEVERE, message, ex);
			return;
		}

		discardOutput(p.getInputStream());
		// stdout is read away by its own thread; this loop reads stderr and blocks until the
		// process closes its error stream.
		InputStream in = p.getErrorStream();
		if (in == null)
			return;
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(in));
			StringBuffer out = new StringBuffer();
			String line = null;
			while ((line = input.readLine()) != null) {
				out.append(line);
				out.append("\n");
			}
			// Any output on stderr is treated as a failure, even when the process exits normally.
			if (out.length() > 0) {
				AbstractApplication.log(Level.INFO, "Errors when executing command " + command[0] + "\r\n" + out);
				JOptionPane.showMessageDialog(AbstractUserInterface.getDialogParent(), "Errors when executing command "
						+ command[0] + "\r\n" + out, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------------
	
	public static void runCommandInDirectory(String command, File dir) {
		Process p;
		try {
			// Uses the single-string exec, which splits the command on whitespace, so paths with
			// spaces are not kept as one argument.
			p = Runtime.getRuntime().exec(command, null, dir);
		} catch (Exception ex) {
			String message = "Cannot create process:" + ex.getMessage();
			AbstractApplication.log(Level.SEVERE, message, ex);			
			return;
		}

		discardOutput(p.getInputStream());
		InputStream in = p.getErrorStream();
		if (in == null)
			return;
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(in));
			StringBuffer out = new StringBuffer();
			String line = null;
			while ((line = input.readLine()) != null) {
				out.append(line);
				out.append("\n");
			}
			if (out.length() > 0) {
				// The command is concatenated whole here, unlike runCommand, which shows only
				// command[0].
				AbstractApplication.log(Level.INFO, "Errors when executing command " + command + "\r\n" + out);
				JOptionPane.showMessageDialog(AbstractUserInterface.getDialogParent(), "Errors when executing command "
						+ command + "\r\n" + out, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception ex) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	//----------------------------------------------------------------------------------

	/**
	 * Reads a process's standard output to its end on a thread of its own, so the process never
	 * waits for room in a full pipe while its error stream is read.
	 */
	private static void discardOutput(final InputStream out) {
		new Thread("CommandOutput") {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					while (out.read(buffer) != -1) {
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Show a dialog and let user choose an encoding to be used.
	 * @return The encoding or null if user canceled the dialog.
	 */
	public static String chooseEncoding(JDialog parent) 
	{
		// Offers the known charset names with UTF-8 preselected; the dialog returns null on
		// cancel.
		return (String) JOptionPane.showInputDialog(parent, LocalizedStrings
				.getString(AbstractApplication.getResourceBundle(), "choose.encoding"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"choose.encoding"), JOptionPane.PLAIN_MESSAGE, null, Charsets.getCharsetNames(), "UTF-8");
	}

	//----------------------------------------------------------------------------------

	/**
	 * Show a dialog and let user choose an encoding to be used.
	 * @return The encoding or null if user canceled the dialog.
	 */
	public static String chooseEncoding(JDialog parent, String selected) 
	{
		return (String) JOptionPane.showInputDialog(parent, LocalizedStrings
				.getString(AbstractApplication.getResourceBundle(), "choose.encoding"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"choose.encoding"), JOptionPane.PLAIN_MESSAGE, null, Charsets.getCharsetNames(), selected);
	}

	
	//----------------------------------------------------------------------------------
	
	/**
	 * Show a dialog and let user choose an encoding to be used.
	 * @return The encoding or null if user canceled the dialog.
	 */
	public static String chooseEncoding(JFrame parent) 
	{
		String result = (String) JOptionPane.showInputDialog(parent, LocalizedStrings
				.getString(AbstractApplication.getResourceBundle(), "choose.encoding"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"choose.encoding"), JOptionPane.PLAIN_MESSAGE, null, Charsets.getCharsetNames(), "UTF-8");
		
		return result;
	}

	//----------------------------------------------------------------------------------

	/**
	 * Show a dialog and let user choose an encoding to be used.
	 * @return The encoding or null if user canceled the dialog.
	 */
	public static String chooseEncoding(JFrame parent, String selected) 
	{
		String result = (String) JOptionPane.showInputDialog(parent, LocalizedStrings
				.getString(AbstractApplication.getResourceBundle(), "choose.encoding"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"choose.encoding"), JOptionPane.PLAIN_MESSAGE, null, Charsets.getCharsetNames(), selected);
		
		return result;
	}
	
	
}
