package com.evdevel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.awebrank.Application;
import com.evdevel.util.address.MailAddress;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address book dialog, its buttons clicked as a user does: a CSV file imported, a new entry
 * with an address already listed refused, OK stored, and the book read back as on reopening.
 */
class AddressBookDialogTest
{
	@TempDir
	File dataFolder;

	@Test
	void importedEntriesAreKeptAsEnteredAndDuplicatesRefused() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		File csv = new File(dataFolder, "book.csv");
		FileWriter out = new FileWriter(csv);
		out.write("ann@example.com,Ann,Lee,Acme\nbob@example.com,Bob,Ray,Beta\nnot an address,X,Y,Z\n");
		out.close();

		Thread shown = new Thread() {
			public void run() {
				new AddressBookDialog(null).showDialog(null);
			}
		};
		shown.start();
		Window book = window("Address book");
		click(book, "Import");
		final JFileChooser chooser = (JFileChooser) find(null, JFileChooser.class, null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				chooser.setSelectedFile(csv);
				chooser.approveSelection();
			}
		});
		// a second entry for an imported address (another case) is refused
		Thread.sleep(500);
		click(book, "Add");
		Window person = window("Person add");
		((JTextField) list(person, JTextField.class).get(2)).setText("ANN@example.com");
		click(person, "OK");
		final JOptionPane message = (JOptionPane) find(null, JOptionPane.class, null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				message.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
		Thread.sleep(500);
		click(window("Person add"), "Cancel");
		Thread.sleep(500);
		click(book, "OK");
		shown.join(10000);

		ArrayList entries = new ArrayList(Application.GetApplicationStorage().getAddressBook().getAddresses());
		assertEquals(2, entries.size());
		MailAddress ann = (MailAddress) (((MailAddress) entries.get(0)).getEmail().startsWith("ann") ? entries.get(0) : entries.get(1));
		assertEquals("ann@example.com Ann Lee Acme",
			ann.getEmail() + " " + ann.getFirstName() + " " + ann.getLastName() + " " + ann.getCompany());
	}

	private static Window window(String title) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Window[] all = Window.getWindows();
			for (int w = all.length - 1; w >= 0; w--)
				if (all[w].isShowing() && all[w] instanceof Dialog && title.equals(((Dialog) all[w]).getTitle()))
					return all[w];
		}
		throw new AssertionError("no window " + title);
	}

	private static Component find(Window in, Class type, String text) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Window[] all = in == null ? Window.getWindows() : new Window[] {in};
			for (int w = 0; w < all.length; w++) {
				if (!all[w].isShowing())
					continue;
				for (Iterator it = list(all[w], type).iterator(); it.hasNext();) {
					Component c = (Component) it.next();
					if (text == null || text.equals(((AbstractButton) c).getText()))
						return c;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static ArrayList list(Container in, Class type)
	{
		ArrayList found = new ArrayList();
		for (int i = 0; i < in.getComponentCount(); i++) {
			Component c = in.getComponent(i);
			if (type.isInstance(c))
				found.add(c);
			if (c instanceof Container)
				found.addAll(list((Container) c, type));
		}
		return found;
	}

	private static void click(Window in, String label) throws InterruptedException
	{
		final AbstractButton button = (AbstractButton) find(in, AbstractButton.class, label);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}
}
