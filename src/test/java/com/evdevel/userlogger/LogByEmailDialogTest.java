package com.evdevel.userlogger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event log's "log by e-mail" settings (LogByEmailDialog, opened by the events viewer's Edit
 * button): OK stores an address given, and refuses an empty one with a warning.
 */
class LogByEmailDialogTest
{
	@TempDir
	File dataFolder;

	@Test
	@Timeout(60)
	void okStoresAnAddressAndRefusesNone() throws Exception
	{
		// Storage is set up in the temporary folder before the dialog is built, since OK writes
		// the address to it.
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		final LogByEmailDialog dialog = new LogByEmailDialog(new JDialog());
		final JButton ok = (JButton) find(dialog.getContentPane(), JButton.class);
		final JTextField to = (JTextField) find(dialog.getContentPane(), JTextField.class);

		// The blanks around the address must be trimmed before storing.
		to.setText(" events@example.com ");
		// The click runs on the event thread and has finished before the stored value is read.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ok.doClick(); } });
		assertEquals("events@example.com", AbstractApplication.GetApplicationStorage().getString(LogByEmailDialog.kLogDestEmail, ""));

		// an empty address: the warning (a modal message box) comes up and nothing is stored
		to.setText("  ");
		// invokeLater, not invokeAndWait: the modal warning keeps the click from returning until
		// the box is closed, and only this thread closes it.
		SwingUtilities.invokeLater(new Runnable() { public void run() { ok.doClick(); } });
		JDialog warning = null;
		// Polls up to 100 × 100 ms = 10 s for a showing dialog other than the settings one.
		for (int i = 0; i < 100 && warning == null; i++) {
			Thread.sleep(100);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w] instanceof JDialog && windows[w] != dialog && windows[w].isShowing())
					warning = (JDialog) windows[w];
			}
		}
		assertTrue(warning != null);
		warning.dispose();
		// The earlier address survives the refused empty one.
		assertEquals("events@example.com", AbstractApplication.GetApplicationStorage().getString(LogByEmailDialog.kLogDestEmail, ""));
		assertFalse(dialog.isVisible());
	}

	/** The first component of a type in the container, depth first. */
	private static Component find(Container c, Class type)
	{
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			// Checked before descending, so a matching container is returned itself.
			if (type.isInstance(children[i]))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
