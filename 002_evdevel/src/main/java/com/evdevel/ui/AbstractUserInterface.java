package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.charts.ChartCallback;
import com.evdevel.charts.CsvExporter;
import com.evdevel.db.ProgressFilter;
import com.evdevel.db.StatusText;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.schedule.ScheduledTask;
import com.evdevel.ui.profiles.ProfileManager;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPath;
import com.evdevel.ui.wizard.scheduler.WizardContext;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.SessionInfo;
import com.evdevel.util.UserProfile;
import com.evdevel.util.browsers.BrowserUIManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.jfree.ui.ExtensionFileFilter;

/**
 * This is the interface class containing common for all UI aspects
 * 
 */
public abstract class AbstractUserInterface {
	public static final ImageIcon addApiIcon = new ImageIcon(ClassLoader
			.getSystemResource("com/evdevel/ui/add-api.png"));
	public static final ImageIcon removeApiIcon = new ImageIcon(ClassLoader
			.getSystemResource("com/evdevel/ui/remove-api.png"));

	private static boolean enabled = true;
	/**
	 * Holds the main frame of the application
	 */
	protected static JFrame mainFrame;

	public static Image icon;

	/**
	 * Common button texts for all dialogs
	 */
	public static final String okButtonText = Messages.getString(AbstractApplication
			.GetResourceBundle(), "button.ok");
	public static final String cancelButtonText = Messages.getString(AbstractApplication
			.GetResourceBundle(), "button.cancel");
	public static final String helpButtonText = Messages.getString(AbstractApplication
			.GetResourceBundle(), "button.help");

	private static final String LAST_EXPORT_PATH_KEY = "UserInterface.LastExportPath";


	/**
	 * The help application
	 */
	protected static HelpDialog helpDialog;
	
	protected static AbstractUserInterface instance;

	private static final String DOWN_GIF_PATH = "com/evdevel/ui/down.gif";
	private static final String UP_GIF_PATH = "com/evdevel/ui/up.gif";
	private static final String LEFT_PNG_PATH = "com/evdevel/ui/left.png";
	private static final String RIGHT_PNG_PATH = "com/evdevel/ui/right.png";

	/** Dialog font name */
	public static final String DIALOG_FONT_NAME = "Dialog";

	public static ImageIcon upIcon;
	public static ImageIcon downIcon;
	public static ImageIcon leftIcon;
	public static ImageIcon rightIcon;
	protected static SessionInfo sessionInfo;



	public AbstractUserInterface() {
		/**
		 * Keep tooltips visible for ten seconds
		 */
		ToolTipManager.sharedInstance().setDismissDelay(10000);
		// The static enabled flag is set back to true whenever a new interface is built.
		enabled = true;
	}

	/**
	 * Gets a reference to the mainFrame of the application
	 * 
	 * @return JFrame
	 */
	public static JFrame getMainFrame() {
		return mainFrame;
	}

	public static SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	protected Project2 project;

	public Project2 getProject() {
		return project;
	}

	protected void createNewHeaderFooter() {
		HeaderFooterManager be = new HeaderFooterManager(
				canEditHeaders(), project);
		// -1 and an empty name open the manager on a template that does not exist yet.
		be.loadTemplate(-1, "");
		be.setAssignButtonEnabled(false);
		be.showManager();
	}

	protected void editHeaderFooter(UITemplate hft_) {
		HeaderFooterManager be = new HeaderFooterManager(
				canEditHeaders(), project);
		be.loadTemplate(hft_.GetId(), hft_.GetName());
		be.showManager();
	}

	/**
	 * Set by MyToolBar on its first paint and read by waitForToolBarPaint on other threads.
	 */
	protected static boolean toolBarPainted = false;

	/**
	 * Allows other threads to sleep until the toolbar is painted, waiting at
	 * most 100 times 30 milliseconds.
	 */
	public void waitForToolBarPaint() {
		// Gives up after 100 x 30 ms, about three seconds, whether or not the toolbar was painted.
		// Interrupts are ignored, so the full wait still applies.
		int i = 0;
		while (i < 100) {
			if (toolBarPainted == true)
				break;
			// wait
			try {
				Thread.sleep(30);
			} catch (InterruptedException ex) {
			}
			;

			i++;
		}

	}

	/**
	 * The icon is loaded once on first use and reused after that.
	 */
	public static ImageIcon getUpIcon() {
		if (upIcon != null)
			return upIcon;
		URL iconURL = ClassLoader.getSystemResource(UP_GIF_PATH);
		upIcon = new ImageIcon(iconURL);
		return upIcon;
	}

	public static ImageIcon getDownIcon() {
		if (downIcon != null)
			return downIcon;
		URL iconURL = ClassLoader.getSystemResource(DOWN_GIF_PATH);
		downIcon = new ImageIcon(iconURL);
		return downIcon;
	}

	public static ImageIcon getLeftIcon() {
		if (leftIcon != null)
			return leftIcon;
		URL iconURL = ClassLoader.getSystemResource(LEFT_PNG_PATH);
		leftIcon = new ImageIcon(iconURL);
		return leftIcon;
	}

	public static ImageIcon getRightIcon() {
		if (rightIcon != null)
			return rightIcon;
		URL iconURL = ClassLoader.getSystemResource(RIGHT_PNG_PATH);
		rightIcon = new ImageIcon(iconURL);
		return rightIcon;
	}

	public static boolean isEnabled2() {
		return enabled;
	}

	public static void setEnabled2(boolean enabled2) {
		enabled = enabled2;
	}

	public static HelpDialog getHelpDialog() {
		// If creating the dialog fails, the error is logged and null is returned. The next call
		// tries again.
		if (helpDialog == null) {
			ApplicationStorage storage = 
				AbstractApplication.GetApplicationStorage();
			try {
				helpDialog = new HelpDialog(storage, AbstractApplication
						.GetResourceBundle());
			} catch (Exception ex) {
				AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
			}
		}
		return helpDialog;
	}
	
	/**
	 * Exports the ranking to CSV format
	 * @param projectStorage keeps the last export path
	 * @param chartCallback passed on to the CSV export
	 */
	public boolean exportRankingToCsv(ProjectStorage2 projectStorage, 
			ChartCallback chartCallback) {
		
		// Returns false only when there are no chart panes. Cancelling, choosing a directory or
		// declining the overwrite all return true, because the export itself was still possible.
		Object pane = null;
		HashMap panes = 
			UIManager2.getInstance().getTabFactory().getChartPanes();
		if (panes == null)
			return false;

		String lastPath = projectStorage.getProperty(
				LAST_EXPORT_PATH_KEY, System.getProperty("user.home"));
		JFileChooser fc = new JFileChooser(lastPath);
		ExtensionFileFilter filter = new ExtensionFileFilter("CSV " + Messages.getString(
				AbstractApplication.GetResourceBundle(), "files"),
				".csv");
		fc.addChoosableFileFilter(filter);
		fc.setFileFilter(filter);
		fc.setDialogTitle(Messages.getString(AbstractApplication.GetResourceBundle(),
				"export.rankevo.csv"));
		int returnVal = fc.showSaveDialog(getMainFrame());

		/* check for cancel */
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return true;

		File selFile = fc.getSelectedFile();
		if (selFile == null || selFile.isDirectory())
			return true;
		// The ".csv" suffix is added before the overwrite check, so the check uses the final name.
		String fileName = selFile.getPath();
		if (!fileName.toLowerCase().endsWith(".csv"))
			fileName += ".csv";
		/* check for overwrite */
		if (new File(fileName).exists() == true) {
			String msg = Messages.getString(AbstractApplication
					.GetResourceBundle(), "prj.targetOverwriteConfirmation");
			String title = Messages.getString(AbstractApplication
					.GetResourceBundle(), "prj.targetOverwriteTitle");
			returnVal = JOptionPane.showConfirmDialog(getMainFrame(), msg,
					title, JOptionPane.YES_NO_OPTION);

			if (returnVal != JOptionPane.YES_OPTION)
				return true;
		}
		
		CsvExporter.exportCsv(
				panes, fileName, chartCallback);

		// save last export path here
		String selPath = fc.getCurrentDirectory().getPath();
		projectStorage.setProperty(LAST_EXPORT_PATH_KEY, selPath);
		return true;
	}

	/**
	 * Helper operation for making an html text (that may be used for html
	 * labels for example)
	 * 
	 * @param txt
	 * @return
	 */
	public static String wrapInHtml(String txt) {
		StringBuffer b = new StringBuffer("<html>");
		b.append(txt);
		b.append("</html>");
		return b.toString();
	}

	/**
	 * Helper operation for making an html paragraph, optionally in bold
	 * 
	 * @param txt
	 * @param bold
	 * @return
	 */
	public static String toHtmlWithOptionalBold(String txt, boolean bold) {
		String s = "<html><p>";
		s += bold ? "<b>" + txt + "</b>" : txt;
		s += "</p></html>";
		return s;
	}

	/**
	 * Provides a global technique to collect margin constants in one place.
	 * 
	 * @return
	 */
	public static Insets getMarginInsets() {
		// Large layouts get 15 pixels of margin on the left and right. Otherwise there is no
		// margin.
		if (DisplayUtil.usesLargeLayout() == true)
			return new Insets(0, 15, 0, 15);
		else
			return new Insets(0, 0, 0, 0);
	}

	protected abstract boolean canEditHeaders();

	public void populateHeadersFootersMenu(JMenu popupMenu, Project2 prj) {
		UITemplate hft;

		popupMenu.removeAll();
		NewHeadersFooters newHeadersFooters = new NewHeadersFooters(prj);
		JMenuItem menuItem = new JMenuItem(newHeadersFooters);
		menuItem
				.setIcon((ImageIcon) newHeadersFooters.getValue("TINY_ICON"));
		popupMenu.add(menuItem);
		ArrayList hftList = 
			AbstractApplication.GetApplicationStorage()
				.getHeaderFooterTemplates();
		if (hftList.size() > 0)
			popupMenu.addSeparator();

		for (int i = 0; i < hftList.size(); i++) {
			hft = (UITemplate) hftList.get(i);
			HeadersFootersAction act = new HeadersFootersAction(hft, prj);
			JMenuItem mi = new JMenuItem(act);
			popupMenu.add(mi);
		}
	}

	/**
	 * Shows the wait cursor over the main frame, or restores the default one.
	 * 
	 * @param wait
	 */
	public static void setWaitCursor(boolean wait) {
		JFrame frame = mainFrame;
		if (frame == null)
			return;
		if (wait)
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public static AbstractUserInterface getInstance() {
		return instance;
	}

	private class HeadersFootersAction extends AbstractAction {
		UITemplate mTemplate;
		Project2 mPrj;

		HeadersFootersAction(UITemplate hft_,
				Project2 prj) {
			this.mTemplate = hft_;
			this.mPrj = prj;
			putValue(AbstractAction.NAME, this.mTemplate.GetName());
			putValue(AbstractAction.SHORT_DESCRIPTION, this.mTemplate
					.GetName());
		}

		public void actionPerformed(ActionEvent e) {
			if (AbstractUserInterface.this
					.canEditTemplates() == true) {
				AbstractUserInterface.this.editHeaderFooter(mTemplate);
			}
		}
	}

	protected abstract UserLogger getUserLogger();

	protected class RestoreAction extends AbstractAction {
		public RestoreAction() {
			URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/restore16.png");
			putValue(AbstractAction.SMALL_ICON, new ImageIcon(iconURL));
			iconURL = ClassLoader.getSystemResource("com/evdevel/ui/restore16.png");
			putValue("TINY_ICON", (new ImageIcon(iconURL)));

			putValue(AbstractAction.NAME, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"restore.button"));

			putValue(AbstractAction.SHORT_DESCRIPTION, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"restore.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!AbstractApplication.HasRight(7)) {
				showNoRightsWarning();
				return;
			}

			RestoreDialog rsd = new RestoreDialog(project, getHelpDialog(), getUserLogger());
			rsd.createDialog();
		}
	}

	protected class BackupAction extends AbstractAction {
		public BackupAction() {
			URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/backup16.png");
			putValue(AbstractAction.SMALL_ICON, new ImageIcon(iconURL));
			iconURL = ClassLoader.getSystemResource("com/evdevel/ui/backup16.png");
			putValue("TINY_ICON", (new ImageIcon(iconURL)));

			putValue(AbstractAction.NAME, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"backup.button"));

			putValue(AbstractAction.SHORT_DESCRIPTION, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"backup.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!AbstractApplication.HasRight(7)) {
				showNoRightsWarning();
				return;
			}

			// Backup quietly does nothing while an update is running or the project is locked.
			if (project.UpdateIsRunning() || project.isLocked()) {
				return;
			}
			BackupDialog bkm = new BackupDialog(project, null);
			bkm.showDialog();
		}
	}

	protected class RemoveDataAction extends AbstractAction {
		public RemoveDataAction() {
			URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/remove-data.png");
			putValue("TINY_ICON", (new ImageIcon(iconURL)));
			putValue(AbstractAction.NAME, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"removedata.menu"));

			putValue(AbstractAction.SHORT_DESCRIPTION, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"removedata.tooltip"));
		}

		public void actionPerformed(ActionEvent e) {
			// Both rights must be present. Either one alone shows the no-rights warning.
			if (!AbstractApplication.HasRight(5) ||
					!AbstractApplication.HasRight(4)) {
				showNoRightsWarning();
				return;
			}

			if (project.UpdateIsRunning() || project.isLocked()) {
				return;
			}
			ProjectOperationFailed failedOp = project.getInUseFailure();
			// The project is refused only when the failure reports connected clients, and the
			// message lists those clients.
			if (failedOp != null && failedOp.GetConnectedClientCount() > 0) {
				JOptionPane.showMessageDialog(mainFrame,
					Messages.format(AbstractApplication.GetResourceBundle(), 
							"delete.data.failed.prj.in.use", failedOp.GetConnectedClientsInfo()), 
							Messages.getString(AbstractApplication.GetResourceBundle(), "error"),
							JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			RemoveDataDialog remove = 
				new RemoveDataDialog(project);
			remove.showDialog();
		}
	}

	private class NewHeadersFooters extends AbstractAction {
		public NewHeadersFooters(Project2 prj) {
			// Building this action replaces the outer project field, so after the menu is filled
			// getProject() returns prj.
			project = prj;
			putValue(AbstractAction.NAME, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"new.header.footer")
					+ "...");

			putValue(AbstractAction.SHORT_DESCRIPTION, Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"new.header.footer"));

			URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/new-header&footer16x16.png");
			putValue("TINY_ICON", new ImageIcon(iconURL));
		}

		public void actionPerformed(ActionEvent e) {
			AbstractUserInterface.this.createNewHeaderFooter();

		}
	}

	/**
	 * Handles different displays and other look and feel facets for different
	 * application window types.
	 * 
	 * @param changedPrefName
	 *            the preference that changed
	 */
	public abstract void DisplayNewPreferences(int changedPrefName);

	/**
	 * Displays the editing UI for scheduled tasks.
	 * 
	 * @param task_
	 *            the scheduled task to edit
	 * @param dialog
	 *            the scheduler dialog
	 */
	public void ShowSchedulerTemplate(final ScheduledTask task_,
			final SchedulerDialog dialog) {
		// The template and project queries run on a background thread so the event thread stays
		// free. The wizard is then shown through invokeLater, because Swing components must be
		// built on the event thread.
		new BackgroundTask() {

			public void run() {

				final WizardContext wizardContext = createSchedulerWizard(
						task_, dialog);
				wizardContext.setReportTemplates(
						ApplicationStorage.toReportTemplates(
								AbstractApplication.GetApplicationStorage()
										.queryReportTemplates(),
								(ReportTemplatesResultSet) null));
				wizardContext.setProjects(
						AbstractApplication.GetApplicationStorage()
								.loadProjects((ProgressFilter) null));

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						showSchedulerWizard(wizardContext);
					}
				});
			}
		}.start();
	}

	protected void showSchedulerWizard(WizardContext context) {
		try {

			WizardPath[] paths = { context };

			/**
			 * Set a default size
			 */
			int width = (AbstractApplication.GetApplicationType() == 1) ? 520
					: 480;
			int height = (AbstractApplication.GetApplicationType() == 1) ? 420
					: 360;
			if (DisplayUtil.usesLargeLayout() == true) {
				width = (AbstractApplication.GetApplicationType() == 1) ? 580
						: 520;
				height = (AbstractApplication.GetApplicationType() == 1) ? 460
						: 380;
			}

			new StepByStepWizard(paths, "", width, height,
					getMainFrame(), Messages.getString(AbstractApplication
							.GetResourceBundle(), "scheduler"),
					getHelpDialog(), false, true, false,
					"ShowSchedulerContextHelp").show2();

		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO,
					"Scheduler wizard dialog failed to display "
							+ ex.getMessage(), ex);
		}
	}

	protected WizardContext createSchedulerWizard(
			ScheduledTask task_, SchedulerDialog dialog) {
		return new WizardContext(
				task_, getProject(), dialog);
	}

	/**
	 * Prepares a JTable for use in the application. Disables dragging and other
	 * properties.
	 * 
	 * @param table
	 */
	public static void configureTable(JTable table) {
		if (table == null)
			return;
		// Column drag-and-drop is turned off so the column order stays as the model defines it.
		table.getTableHeader().setReorderingAllowed(false);

		/*** Maps the ENTER key to be ignored */
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),"none");
		/**We enabled the HOME and END keys for table navigation */
		Object keyAction = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(
				KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK));
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), keyAction);
		keyAction = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(
			KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), keyAction);
	}

	/**
	 * Adds the browser manager item to the given menu.
	 */
	public void addBrowserManagerItem(JMenu menu_) {
		JMenuItem item = new JMenuItem(Messages.getText("browser.manager")
				+ "...");
		item.setIcon(transparentIcon);
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				new BrowserUIManager().Show();
			}
		});
		menu_.add(item);
	}

	/**
	 * This handles the profiles population
	 * 
	 * @param menu_
	 */
	public void populateProfileMenu(JMenu menu_) {
		menu_.removeAll();
		JMenuItem item = new JMenuItem(Messages.getString(AbstractApplication
				.GetResourceBundle(), "user.profile.manager"));
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (isProfileManagerDenied()) {
					AbstractUserInterface.showNoRightsWarning();
				} else {
					new ProfileManager(getProject());
				}
			}

		});
		menu_.add(item);
		item = new JMenuItem(Messages.getText("assign.projects") + "...");
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				new UserProjects(
						AbstractApplication
								.GetApplicationStorage().getAllProjects(),
						AbstractApplication
								.GetApplicationStorage().getUserProfiles(),
						AbstractApplication
								.GetApplicationStorage().getProjectAssignments())
						.Show();
			}
		});
		menu_.add(item);

		/* fill profile menu data */
		UserProfile[] vProf = AbstractApplication
				.GetApplicationStorage().getUserProfiles();
		// A single profile can only be the current one, which is skipped anyway, so no separator
		// or profile entries are added. A null array is treated the same way.
		if (vProf == null || vProf.length == 1)
			return;
		menu_.addSeparator();
		for (int i = 0; i < vProf.length; i++) {
			final UserProfile profile = vProf[i];
			// Profiles are matched by id, not by name.
			if (profile.GetId() == 
					AbstractApplication.GetUserProfile()
					.GetId())
				continue; // skip current profile
			item = new JMenuItem(profile.GetUserName());
			menu_.add(item);
			item.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					if (!confirmPassword(profile))
						return;
					switchToProfile(profile);
				}
			});
		}
	}

	private void switchToProfile(UserProfile newProfile) {
		// Change the user name in the preferences as well...
		Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.GetInstanceClass());
		prefs.put("LastUserName", newProfile.GetUserName());
		prefs.putBoolean("LastUserNameExistsInPrefs", true);
		LoginNewUser(newProfile);
	}

	public abstract void LoginNewUser( UserProfile newProfile );

	/**
	 * An empty password skips the prompt. A wrong password shows an error and asks again, so this
	 * only returns true on a match and false on cancel.
	 */
	private boolean confirmPassword(UserProfile selectedProfile) {
		/* do nothing if there is no password */
		if (selectedProfile.PasswordMatches("") == true)
			return true;
		final JPasswordField passwordField = new JPasswordField(10);
		// Requests the focus for the password field shortly after the
		// dialog is shown.
		BackgroundTask t = new BackgroundTask() {

			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException ignore) {
				}
				;
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						passwordField.requestFocus();
					}
				});
			}
		};
		t.start();
		int ret = JOptionPane.showConfirmDialog(getMainFrame(), new Object[] {
				Messages.format(AbstractApplication.GetResourceBundle(),
						"pass.user", selectedProfile.GetUserName()),
				passwordField }, Messages.getString(AbstractApplication
				.GetResourceBundle(), "login"),
				JOptionPane.OK_CANCEL_OPTION);

		// Only CANCEL_OPTION ends the prompt here. Any other result, such as closing the dialog,
		// goes on to check whatever was typed.
		if (ret == JOptionPane.CANCEL_OPTION)
			return false;
		if (selectedProfile.PasswordMatches(new String(passwordField
				.getPassword())) == true)
			return true;

		JOptionPane.showMessageDialog(getMainFrame(), Messages.getString(
				AbstractApplication.GetResourceBundle(), "invalid.pass"),
				Messages.getString(AbstractApplication.GetResourceBundle(), "error"),
				JOptionPane.ERROR_MESSAGE);
		// Each failed attempt adds one recursive call, which lasts until the user gets it right or
		// cancels.
		return confirmPassword(selectedProfile);
	}

	/**
	 * Displays a warning dialog box to alert the user that the current privilege group 
	 * does not permit this operation. 
	 */
	public static void showNoRightsWarning() {
		// When no UI is shown, the warning is logged together with a new exception, so the log
		// records the stack of the refused call.
		if (AbstractApplication.ShowUI()) {
			JOptionPane.showMessageDialog(getMainFrame(), Messages.getString(
					AbstractApplication.GetResourceBundle(),
					"no.rights"), Messages.getString(AbstractApplication
					.GetResourceBundle(), "warning"),
					JOptionPane.WARNING_MESSAGE);
		} else {
			AbstractApplication.log(Level.INFO, Messages.getString(AbstractApplication.GetResourceBundle(),
					"no.rights"), new Exception("No rights"));
		}
	}

	/**
	 * @return true if the profile manager must not be opened; a no rights
	 *         warning is shown instead
	 */
	protected abstract boolean isProfileManagerDenied();

	/**
	 * @return true if the current privileges allow immediate editing of report
	 *         templates
	 */
	protected abstract boolean canEditTemplates();

	/**
	 * Runs the runnable at once on the event thread, or posts it there.
	 * 
	 * @param runnable
	 */
	public static void runOnEventThread(Runnable runnable) {
		// On the event thread the runnable runs at once, before this method returns. On other
		// threads it is queued and runs later.
		if (EventQueue.isDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Indicates in the UI that an update is available for download.
	 * 
	 * @param updateURL
	 * @param applicationMustBeUpdated
	 */
	public abstract void SetUpdateAvailableUI(String updateURL,
			boolean applicationMustBeUpdated);

	public abstract AbstractAction[] GetLogEvents(StatusText status);
	
	/**
	 * Returns the global action that dispays the UI
	 * @return
	 */
	protected abstract Action buildDefaultAction( );
	
	/**
	 * Returns the default global action of the stored instance
	 * 
	 * @return
	 */
	public static Action getDefaultAction() {
		// Returns null until instance has been assigned.
		if ( instance == null )
			return null;
		return instance.buildDefaultAction( );
	}
	
	/*** static fields meant solely for header footer concept */
	protected static String headerText;
	protected static String footerText;
	protected static String title;
	protected static String subtitle;
	protected static String pageNumberText;
	protected static String dateText;
	private static final String LINE_BREAK = "<br>";
	

	
	/**
	 * @return String the default header text
	 */
	public static String getHeaderText() {
		return headerText;
	}
	/**
	 * @return String the default footer text
	 */
	public static String getFooterText() {
		return footerText;
	}
	
	/**
	 * @return String the default title text
	 */

	public static String getTitle() {
		return title;
	}
	
	/**
	 * @return String the default subtitle text
	 */
	public static String getSubtitle() {
		return subtitle;
	}
	/**
	 * @return String the default page number text
	 */
	public static String getPageNumberText() {
		return pageNumberText;
	}
	/**
	 * @return String the default date text
	 */
	public static String getDateText() {
		return dateText;
	}
	
	/**
	 * Inserts "<br>" before the first space found at or after every maxLineLenght characters, so a
	 * line can run past the limit up to the next space, and a text with no space there is left
	 * whole. Example with limit 50: a space at index 53 gets "<br>" at 53, and the next search
	 * starts at 53 + 4 + 50 = 107. Text no longer than the limit is returned as it is.
	 */
	private static String wrapLines(String comment, int maxLineLenght) {
		if (comment.length() <= maxLineLenght)
			return comment;
		StringBuffer buf = new StringBuffer(comment);
		int pos = -1;
		int length = LINE_BREAK.length();
		int initialOffset = maxLineLenght;
		int offset = initialOffset;
		
		while ((pos = buf.toString().indexOf(" ", offset)) != -1) {
			buf.replace(pos, pos, LINE_BREAK);
			// The offset skips the four inserted characters of "<br>", so each new line again gets
			// at least maxLineLenght characters of the text before it can break.
			offset = pos + length + initialOffset;
		}
		
		return buf.toString();
	}
	
	
	/**
	 * Builds a string to be used as a tooltip The comment will be formatted
	 * to wrap at a suitable column and the tip will be wrapped in a html
	 * block for automatic wrapping and html style formatting.
	 * 
	 * @param prjInfo
	 * @return
	 */
	public static String buildProjectTooltip(ProjectInfo prjInfo) {
		// Returns null when there is no comment, so the project gets no tooltip. When a comment is
		// present, the name is shown in bold above it.
		if (prjInfo.getComment()== null)// no comment here
			return null;
		StringBuffer buf = new StringBuffer("<html>");
		buf.append("<b>");
		buf.append(prjInfo.getName());
		buf.append("</b><br>");
		buf.append(wrapLines(prjInfo.getComment(),50));
		buf.append("</html>");
		return buf.toString();
	}
	
	/**
	 * Recursively enables or disables a component and all it's children.
	 * Includes only contents of JComponents.
	 * 
	 * @param comp_
	 * @param enabled_
	 * @param cascade
	 *            whether comp_ itself is changed too
	 */
	public static void setComponentTreeEnabled(JComponent comp_,
			boolean enabled_, boolean cascade) {
		// Children are always changed. cascade only decides whether comp_ itself changes. Children
		// that are not JComponents, and everything under them, are skipped.
		if (cascade == true)
			comp_.setEnabled(enabled_);
		for (int i = 0; i < comp_.getComponentCount(); i++) {
			Component cc = comp_.getComponent(i);
			if (cc instanceof JComponent)
				setComponentTreeEnabled((JComponent) cc, enabled_, true);
		}
	}
	
	/**
	 * So this is the simplest way to have icons with transparency associated
	 * with menus without having to recreate them as transparent PNG images...
	 * At least image one: a ghost image
	 */
	public static final ImageIcon transparentIcon = new ImageIcon(
			ClassLoader
					.getSystemResource("com/evdevel/ui/transparent.png"));
	
	
	/**
	 * Keep track of toolbar painting
	 */
	public static class MyToolBar extends JToolBar {

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (toolBarPainted == false)
				toolBarPainted = true;
		}
	}
	
	/**
	 * An internal subclass of JTabbedPane The only requirement of this class
	 * is to ensure that tab changes are posted on the event thread.
	 * 
	 */

	public static class MyJTabbedPane extends JTabbedPane {

		public void setSelectedIndex(final int index) {
			if (EventQueue.isDispatchThread()) {
				// Indexes at or past the tab count are ignored and do not throw.
				if (index >= this.getTabCount())
					return;
				super.setSelectedIndex(index);
			} else
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						// The bound is checked again inside the posted task, because tabs may be
						// added or removed before it runs.
						if (index >= MyJTabbedPane.this.getTabCount())
							return;
						MyJTabbedPane.super.setSelectedIndex(index);
					}
				});
		}

		/**
		 * A runnable tab-adding method...
		 */
		public void addTab(final String title, final Icon icon,
				final Component component, final String tip) {
			// Off the event thread the tab is added later, so it may not exist yet when this
			// method returns.
			if (EventQueue.isDispatchThread()) {
				super.addTab(title, icon, component, tip);
			} else
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						MyJTabbedPane.super.addTab(title, icon, component,
								tip);
					}
				});
		}

		/**
		 * Thread safe tab removal
		 * 
		 * @param index
		 */
		public void removeTabAt(final int index) {
			// Off the event thread the removal is posted, and by the time it runs the index may
			// point to another tab.
			if (EventQueue.isDispatchThread()) {
				super.removeTabAt(index);
			} else
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						MyJTabbedPane.super.removeTabAt(index);
					}
				});
		}
	}
	
	
	public static void enableOneTouchExpand(JSplitPane fpm_) {
		fpm_.setOneTouchExpandable(true);
	}
	
	public static final String DOWN_ARROW_PATH = "com/evdevel/ui/downarrow.png";
	public static final String UP_ARROW_PATH = "com/evdevel/ui/uparrow.png";
	public static final String MOVE_TO_TOP_ARROW_PATH = "com/evdevel/ui/movetoparrow.png";
	public static final String MOVE_TO_BOTTOM_ARROW_PATH = "com/evdevel/ui/movebottomarrow.png";
	
	
	/**
	 * Adding menu margin to be visible also for theme window decoration
	 * @param menu
	 */
	public static void applyMenuMargin( JMenu menu )
	{
		// The margin is applied only for a non-system look and feel with theme window decorations.
		if ( DisplayUtil.isSystemLookAndFeel() == false )
			if ( DisplayUtil.isThemeDecorated() )
				menu.setMargin( AbstractApplication.menuInsets );
	}
	
	/**
	 * CustomSpinnerEditor is a custom editor for a spinner
	 * it displays values like "days ago"
	 */
	public static class CustomSpinnerEditor extends JPanel implements ChangeListener {

		JTextField mText;
		
		/**
		 * The text field is filled only on the spinner's first change event, so it stays empty
		 * until the value changes.
		 */
		public CustomSpinnerEditor( JSpinner spinner ) {
			super();
			spinner.addChangeListener( this );
			setLayout( new BorderLayout() );
			mText = new JTextField();
			mText.setEditable( false );
			add( mText, BorderLayout.CENTER );
			mText.setHorizontalAlignment( SwingConstants.RIGHT );
		}

		@Override
		public void stateChanged( ChangeEvent e ) {
			JSpinner spinner = (JSpinner) e.getSource( );
			mText.setText( Messages.format( 
					AbstractApplication.GetResourceBundle( ), "days.ago", 
					spinner.getValue( ).toString( ) ) );
		}
	}

	public static final int[] NAVIGATION_KEY_CODES = new int[] { 
			KeyEvent.VK_LEFT,
			KeyEvent.VK_RIGHT,
			KeyEvent.VK_HOME,
			KeyEvent.VK_END,
			KeyEvent.VK_PAGE_DOWN,
			KeyEvent.VK_PAGE_UP,
			KeyEvent.VK_SHIFT,
			KeyEvent.VK_ALT,
			KeyEvent.VK_ALT_GRAPH,
			KeyEvent.VK_CONTROL,
			KeyEvent.VK_CAPS_LOCK };

	public static void installUndoRedo(final JTextComponent runCmdTxt_) {
		if (runCmdTxt_ == null) return;
		// Each call creates its own undo history, tied to this component's document. Calling it
		// twice on one component gives two managers.
		final UndoManager ul = new UndoManager();
		runCmdTxt_.getDocument().addUndoableEditListener(new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent e) {
				ul.addEdit(e.getEdit());
			}
		});
		runCmdTxt_.getActionMap().put("Undo",new AbstractAction("Undo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // A CannotUndoException or CannotRedoException from the manager is swallowed,
                    // so the key press simply does nothing.
                    if (ul.canUndo())
                    	ul.undo();
                } catch (CannotUndoException e) {
                }
            }
        });
		// Uses the component's focused input map, so Ctrl+Z and Ctrl+Y work only while it has
		// focus.
		runCmdTxt_.getInputMap().put(KeyStroke.getKeyStroke("control Z"),"Undo");
		runCmdTxt_.getActionMap().put("Redo",new AbstractAction("Redo") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (ul.canRedo())
                    	ul.redo();
                } catch (CannotRedoException e) {
                }
            }
         });
		runCmdTxt_.getInputMap().put(KeyStroke.getKeyStroke("control Y"),"Redo");
	}

	public static AbstractAction createSelectAllAction(final JTable aTable) {
		AbstractAction acción = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				aTable.selectAll();
			}
		};
		acción.putValue(AbstractAction.NAME, Messages.getString(
				AbstractApplication.GetResourceBundle(), "se.select.all"));
		return acción;
	}

	public final static String TINY_ICON_KEY = "TINY_ICON";

	
	public static Insets getDefaultInsets() {
		return (new Insets(2, 2, 2, 2));
	}
	
}
