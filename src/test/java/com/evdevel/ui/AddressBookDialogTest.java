/*
 * Tests that drive real Swing dialogs from the test thread, as a user would. Modal dialogs are
 * shown on threads of their own because showing them blocks. Windows and components are found by
 * polling Window.getWindows every 100 ms for up to about 10 s, and clicks are queued onto the
 * event dispatch thread. The tests cover address book import and duplicate refusal, recipients and
 * a custom name in the report wizard's destination panel, and FTP profile validation and port.
 * Private fields are reached by reflection, and results are read back from application storage or
 * from the edited objects.
 */
package com.evdevel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.reportmanager.ReportWizard;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Recipient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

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
	/**
	 * A fresh folder per test, so the address book and projects of one test never reach another.
	 */
	@TempDir
	File dataFolder;

	@Test
	void importedEntriesAreKeptAsEnteredAndDuplicatesRefused() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		File csv = new File(dataFolder, "book.csv");
		FileWriter out = new FileWriter(csv);
		// Each row holds email, first name, last name and company, the order checked at the end.
		// The third row's address is not a valid one, and only two entries are expected.
		out.write("ann@example.com,Ann,Lee,Acme\nbob@example.com,Bob,Ray,Beta\nnot an address,X,Y,Z\n");
		out.close();

		// showDialog blocks until the book closes, so it runs here; the join near the end waits
		// for it.
		Thread shown = new Thread() {
			public void run() {
				new AddressBookDialog(null).showDialog(null);
			}
		};
		shown.start();
		Window book = window("Address book");
		click(book, "Import");
		// A null window makes find search every showing window, because the chooser sits in a
		// dialog of its own.
		final JFileChooser chooser = (JFileChooser) find(null, JFileChooser.class, null);
		// The file is set and approved on the event dispatch thread, as Swing components expect.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				chooser.setSelectedFile(csv);
				chooser.approveSelection();
			}
		});
		// a second entry for an imported address (another case) is refused
		Thread.sleep(500);
		// The sleep above gives the import time to finish before a new entry is added.
		click(book, "Add");
		// The third text field takes the e-mail address. Upper case is used so the refusal must
		// ignore case.
		Window person = window("Person add");
		((JTextField) list(person, JTextField.class).get(2)).setText("ANN@example.com");
		click(person, "OK");
		// The refusal shows a message pane; setting its value to OK dismisses it.
		final JOptionPane message = (JOptionPane) find(null, JOptionPane.class, null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				message.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
		Thread.sleep(500);
		// The person dialog stays open after the refusal, so it is found again and cancelled.
		click(window("Person add"), "Cancel");
		Thread.sleep(500);
		// OK on the book stores its entries, and the dialog thread then ends within the 10 s join.
		click(book, "OK");
		shown.join(10000);

		ArrayList entries = new ArrayList(Application.GetApplicationStorage().getAddressBook().getAddresses());
		assertEquals(2, entries.size());
		// The stored order is not relied on; Ann's entry is picked by its address prefix.
		MailAddress ann = (MailAddress) (((MailAddress) entries.get(0)).getEmail().startsWith("ann") ? entries.get(0) : entries.get(1));
		assertEquals("ann@example.com Ann Lee Acme",
			ann.getEmail() + " " + ann.getFirstName() + " " + ann.getLastName() + " " + ann.getCompany());
	}

	/**
	 * Up to 100 passes of 100 ms each. The sleep sits in the loop's update step, so the first pass
	 * runs at once.
	 */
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

	/**
	 * A null text matches any component of the type. Otherwise the component is cast to
	 * AbstractButton, so text matching only suits button types.
	 */
	private static Component find(Window in, Class type, String text) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Window[] all = in == null ? Window.getWindows() : new Window[] {in};
			for (int w = 0; w < all.length; w++) {
				// Hidden windows are skipped, so a disposed dialog with the same controls is not
				// matched.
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

	/**
	 * Depth-first search of every descendant, not of the container itself. A match that is also a
	 * Container is searched further.
	 */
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

	/**
	 * The click is queued and not awaited; callers sleep or poll for its effect.
	 */
	private static void click(Window in, String label) throws InterruptedException
	{
		final AbstractButton button = (AbstractButton) find(in, AbstractButton.class, label);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	@Test
	void recipientsAddedToAReportStayAfterTheAddressBookIsClosed() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Project project = newProject("Mailed");
		ArrayList book = new ArrayList();
		book.add(address("ann@example.com"));
		book.add(address("bob@example.com"));
		// The book holds Ann and Bob; Bob also becomes the template's only recipient below.
		Application.GetApplicationStorage().saveAddressBook(new HashSet(), book);
		// a report template e-mailed to bob, edited in the report wizard
		ReportTemplate template = new ReportTemplate();
		ArrayList recipients = new ArrayList();
		recipients.add(new Recipient((MailAddress) book.get(1), "To"));
		template.setClientFiles(recipients);
		final AbstractDestinationPanel panel = destinationPanel(project, template);

		// ann added from the address list, then the address book opened and closed with OK
		for (int i = 0; i < panel.addressBookModel.getSize(); i++)
			if (panel.addressBookModel.get(i) != null && "ann@example.com".equals(((MailAddress) panel.addressBookModel.get(i)).getEmail()))
				panel.addressBookList.setSelectedIndex(i);
		// Ann is selected in the list and added, so the panel holds two recipients before the book
		// is opened.
		panel.addEmailButton.doClick();
		assertEquals(2, panel.getEmailCount());
		// emailPanel is private, so it is read by reflection to reach the address book button.
		Field field = AbstractDestinationPanel.class.getDeclaredField("emailPanel");
		field.setAccessible(true);
		for (Iterator it = list((Container) field.get(panel), AbstractButton.class).iterator(); it.hasNext();) {
			final AbstractButton button = (AbstractButton) it.next();
			// The button is found by its action's class name. Its click goes through invokeLater
			// because the book it opens is modal and would block this thread.
			if (button.getAction() != null && button.getAction().getClass().getName().endsWith("AddressBookAction"))
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						button.doClick();
					}
				});
		}
		click(window("Address book"), "OK");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the address book button's work ends before this runs
			}
		});
		// The count must still be 2 after the book closes with OK.
		assertEquals(2, panel.getEmailCount());
	}

	@Test
	void customReportNameStaysWhenTheDefaultNameIsTurnedOnAndOffAgain() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		Project project = newProject("Named");
		ReportTemplate template = new ReportTemplate();
		template.setCustomHasDefaultName(false);
		template.setCustomHasProjectInName(true);
		final AbstractDestinationPanel panel = destinationPanel(project, template);
		// Holds the name read on the event dispatch thread for the assertion below.
		final String[] name = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getPathPanel();
				panel.setHasDefaultName(false);
				panel.setAppendProject(true);
				// the user types a name, then ticks the default name and unticks it again
				panel.setCustomName("Weekly");
				// Ticking and then unticking the default name returns the box to its first state;
				// the typed name must survive this.
				panel.hasDefaultNameCheckBox.doClick();
				panel.hasDefaultNameCheckBox.doClick();
				name[0] = panel.getReportFileName();
			}
		});
		assertEquals("Weekly", name[0]);
	}

	/** A new project set up as Application.SetNewProject does, without the main window. */
	private static Project newProject(String name)
	{
		Project project = Project.GetInstance(name);
		Application.GetApplicationStorage().grantProjectAccess(name);
		project.Setup(name, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(),
			new ArrayList(), new HashMap(), false, false, new ServerEmailAccount(), new Vector(),
			new Hashtable(), null, true, null);
		return project;
	}

	/** The destination page of the report wizard opened on the template. */
	private static AbstractDestinationPanel destinationPanel(Project project, ReportTemplate template) throws Exception
	{
		// Builds the wizard on the project, with the project list taken from storage.
		ReportWizard wizard = new ReportWizard(project, null, template,
			Application.GetApplicationStorage().getProjects((DatabaseAccess) null));
		// destinationPanel is declared two classes above the wizard's runtime class, so a change
		// in that hierarchy breaks this lookup.
		Field field = wizard.getClass().getSuperclass().getSuperclass().getDeclaredField("destinationPanel");
		field.setAccessible(true);
		return (AbstractDestinationPanel) field.get(wizard);
	}

	/** Shows the FTP profile editor on a thread of its own, as its modal dialog blocks. */
	private static Thread show(final FtpProfileDialog editor, final String title)
	{
		Thread shown = new Thread() {
			public void run() {
				editor.ShowDialog(null, title);
			}
		};
		shown.start();
		return shown;
	}

	private static MailAddress address(String email)
	{
		MailAddress address = new MailAddress();
		address.setEmail(email);
		return address;
	}

	@Test
	void ftpProfileWithAClearedTimeoutIsRefusedWithAWarning() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		final FtpSettings profile = new FtpSettings(Application.getResourceBundle());
		final FtpProfileDialog editor = new FtpProfileDialog(null, profile, null);
		Thread shown = show(editor, "FTP add");
		Window dialog = window("FTP add");
		// The "use.global" button is found by its localized label.
		click(dialog, LocalizedStrings.getString(Application.getResourceBundle(), "use.global"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				text(editor, "mDescriptionText").setText("Site");
				text(editor, "mFtpServerText").setText("ftp.example.com");
				// The connection time-out is emptied while the description and server are filled
				// in, so the time-out is the only field left to fail.
				text(editor, "mFTPConnectionTimeOutText").setText("");
			}
		});
		click(dialog, "OK");
		final JOptionPane warning = (JOptionPane) find(null, JOptionPane.class, null);
		// The warning text must be the localized connection.timeout string.
		assertEquals(LocalizedStrings.getString(Application.getResourceBundle(), "connection.timeout"), warning.getMessage());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				warning.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
			}
		});
		Thread.sleep(500);
		// After the warning is dismissed the dialog is still open, so it is cancelled.
		click(dialog, "Cancel");
		shown.join(10000);
		// A null name shows that the refused OK wrote nothing into the profile.
		assertNull(profile.getName());
	}

	@Test
	void editedFtpProfileKeepsItsOwnPortOnOk() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		final FtpSettings profile = new FtpSettings(Application.getResourceBundle());
		profile.setName("Site");
		profile.setHost("ftp.example.com");
		// Port 2121 is set on the profile, so the plain OK below must keep it rather than replace
		// it.
		profile.setPort(2121);
		final FtpProfileDialog editor = new FtpProfileDialog(null, profile, null);
		Thread shown = show(editor, "FTP edit");
		click(window("FTP edit"), "OK");
		shown.join(10000);
		assertEquals(2121, profile.getPort());
	}

	private static JTextField text(Object in, String field)
	{
		try {
			java.lang.reflect.Field f = in.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (JTextField) f.get(in);
		} catch (Exception e) {
			// Reflection failures become an AssertionError that carries the cause, so the test
			// fails and does not pass silently.
			throw new AssertionError(e);
		}
	}
}
