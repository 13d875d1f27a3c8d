/*
 * Runs a visibility update over a project's stored days on a background thread while a modal
 * progress dialog is shown. One constructor first asks the user for a day range and gives up if
 * that dialog is not confirmed; the other takes explicit day numbers and processes all of them.
 * run() takes the project's update lock, walks the sorted days, opens each day's month storage and
 * hands its active database to the project together with a shared VisibilityRefresher. The finally
 * block releases the lock, clears the running flag, disposes the dialog and fires a
 * database-changed event when at least one day was processed.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DatePanel;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ImportThread extends Thread {
	
	private ProgressDialog progressDialog 	= null;
	
	private Project		project				= null;
	
	private VisibilityRefresher dayUpdater	= null;
	
	/**
	 * -2 means no range was chosen; the day filter in run() is applied only when both bounds
	 * differ from -2.
	 */
	private int startJulianDay	= -2;
	private int endJulianDay	= -2;
	
	/**
	 * DateEntry items built from the second constructor's day numbers; when null, run() loads
	 * every day the project has.
	 */
	private Vector		selectedDays		= null;
	
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_RANGE = 1;
	public static final int MODE_SELECTED = 2;
	
	/**
	 * Passed unchanged to the VisibilityRefresher created in run().
	 */
	public int mode = 0;
	
	public ImportThread(Project project_, int mode_) {
		super();
		project = project_;
		mode = mode_;
		showDateRangeDialog();
		// Both bounds still -2 means the range dialog was not confirmed, so no progress dialog is
		// built and the thread is never started.
		if (startJulianDay == -2 && endJulianDay == -2)
			return;
		progressDialog = new ProgressDialog(UserInterface.getMainFrame(),
				LocalizedStrings.getString(AbstractApplication
						.getResourceBundle(), "update.visibility"), false,
				AbstractApplication.getResourceBundle());
		progressDialog.setLocationRelativeTo(UserInterface.getMainFrame());
		progressDialog.setModal(true);
		// The thread starts once the modal dialog is opened, because setVisible(true) blocks
		// this caller until the dialog is disposed in run().
		startWhenOpened();
		progressDialog.setVisible(true);
	}
	
	/**
	 * Skips the range dialog, so both bounds stay -2 and run() processes every given day; each
	 * element of days must be an Integer, or the cast throws ClassCastException.
	 */
	public ImportThread(Project project_, Collection days, int mode_) {
		super();
		project = project_;
		mode = mode_;
		selectedDays = new Vector();
		for (Iterator it =  days.iterator(); it.hasNext(); ) {
			Integer ref = (Integer) it.next();
			selectedDays.add(new DateEntry(ref.intValue(), true));
		}
		progressDialog = new ProgressDialog(UserInterface.getMainFrame(),
				LocalizedStrings.getString(AbstractApplication
						.getResourceBundle(), "update.visibility"), false,
				AbstractApplication.getResourceBundle());
		progressDialog.setLocationRelativeTo(UserInterface.getMainFrame());
		progressDialog.setModal(true);
		startWhenOpened();
		progressDialog.setVisible(true);
	}
	
	/**
	 * Starting from windowOpened means run() begins only after the dialog is shown, so its final
	 * dispose() always closes a visible dialog and releases the blocked constructor.
	 */
	private void startWhenOpened() {
		progressDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				ImportThread.this.start();
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// set once a day has been updated
		boolean aborted = false;
		MonthStorage db = null;
		try {
			// Without the lock nothing is touched and the method returns early; the progress
			// dialog is disposed on that path as well.
			AbstractApplication.GetApplicationStorage().lockUpdateFile(project
					.getName());
			project.SetInstanceIsRunning(true);
		} catch (FileNotFoundException e1) {
			AbstractApplication.log(
				Level.INFO,
				"Failed to acquire update lock for top sites import start ",
				e1);
			progressDialog.dispose();
			return;
		} catch (IOException e1) {
			AbstractApplication.log(
				Level.INFO,
				"Failed to acquire update lock for top sites import start ",
				e1);
			progressDialog.dispose();
			return;
		}
		try {
			// Days outside the chosen range stay in the list and are skipped by both loops below.
			Vector daysWithData = null;
			if (selectedDays == null)
				daysWithData = new Vector(project
						.GetAllDays((DatabaseAccess) null));
			else
				daysWithData = selectedDays;
			// Sorting requires DateEntry to be Comparable; the resulting order decides which day
			// becomes prev below.
			Collections.sort(daysWithData);
			/*
			 * Get progress total
			 */
			int done = 0;
			int todo = 0;
			for (Iterator it = daysWithData.iterator(); it.hasNext();) {
				DateEntry d = (DateEntry) it.next();
				if (startJulianDay != -2 && endJulianDay != -2) {
					if ((d.getJulianDay().GetJulianDay() < startJulianDay)
						|| d.getJulianDay().GetJulianDay() > endJulianDay)
						continue;
				}
				todo++;
			}
			DateEntry prev = null;
			for (Iterator it = daysWithData.iterator(); it.hasNext();) {
				// daysWithData is sorted
				if (progressDialog.isCanceled()) {
					if (aborted)
						project.notifyDatabaseChanged(new DatabaseChangedEvent(project.GetDatabase(), new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_8)));
					return;
				}
				
				DateEntry currentDay = (DateEntry) it.next();
				if (startJulianDay != -2 && endJulianDay != -2) {
					if ((currentDay.getJulianDay().GetJulianDay() < startJulianDay)
						|| currentDay.getJulianDay().GetJulianDay() > endJulianDay)
						continue;
				}
				// A day whose storage cannot be opened is logged and skipped without becoming
				// prev, so the next day's range reaches back over it.
				try {
					db = (MonthStorage) project.GetMonthStorage();
					db.openForDate(project.getName(), currentDay
							.getJulianDay().GetGregorianDate());
				} catch (ConfigurationException e) {
					AbstractApplication.log(Level.INFO,
							"Cannot change database for day " + currentDay, e);
					continue;
				}
				// One refresher is created on the first processed day and reused for the rest of
				// the run.
				if (dayUpdater == null)
					dayUpdater = new VisibilityRefresher(project, mode);
				// Passes the current day and the previous processed day, or -1 for the first; days
				// 100, 101 and 105 give (100, -1), (101, 100) and (105, 101).
				dayUpdater.setRange(currentDay.getJulianDay().GetJulianDay(),
						prev == null ? -1 : (prev.getJulianDay().GetJulianDay()));
				prev = currentDay;
				project.updateDatabase(db.getActiveDatabase(), dayUpdater);
				// The flag named aborted records that at least one day reached updateDatabase; it
				// drives the change events, not cancellation.
				if (aborted == false)
					aborted = true;
				progressDialog.setProgress(done++ * 100 / todo);
				progressDialog.setNote(LocalizedStrings.format(
						Application.getResourceBundle(), "update.visibility.date", currentDay.getJulianDay().toString()));
			}
		} catch (Exception e) {
			// Any exception from the day loop ends it and is only printed; the finally block still
			// cleans up.
			e.printStackTrace();
		} finally {
			if (db != null)
				db.closeMonth();
			try {
				AbstractApplication.GetApplicationStorage().unlockUpdateFile(project.getName());
			} catch (IOException e1) {
				AbstractApplication.log(
					Level.INFO,
					"Failed to release update lock for top sites import finish",
					e1);
			}
			// Reached only after the lock was taken, since the lock-failure paths return before
			// this try begins.
			project.SetInstanceIsRunning(false);
			progressDialog.dispose();
			if (aborted)
				project.notifyDatabaseChanged(new DatabaseChangedEvent(project.GetDatabase(), new DatabaseChangeInfo(DatabaseChangeInfo.CHANGE_TYPE_8)));				
		}
	}
	
	/**
	 * Asks for the range of days to update; the range stays at -2 when the
	 * dialog is cancelled.
	 */
	private void showDateRangeDialog() {
		
		// Builds a modal range picker; setVisible(true) at the end blocks until OK or Cancel hides
		// it, and only then does the constructor read the bounds.
		final EscapeDialog dialog = new EscapeDialog(AbstractUserInterface.getMainFrame());
		final DatePanel datePanel = new DatePanel(project, dialog);
		dialog.setTitle(LocalizedStrings.getString(AbstractApplication
				.getResourceBundle(), "update.visibility"));
		
		JButton okButton = new JButton(AbstractUserInterface.okLabel);
		JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
		okButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// OK copies both bounds from the date panel; Cancel only hides the dialog, leaving
				// them at -2.
				ImportThread.this.startJulianDay = datePanel.getStartDay();
				ImportThread.this.endJulianDay = datePanel.getStopDay();
				dialog.setVisible(false);
			}
		});
		
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		JLabel label = new JLabel(LocalizedStrings.format(
				Application.getResourceBundle(), "update.visiblity.project",
				project.getName()));
		GridBagConstraints gc_dr = new GridBagConstraints();
		
		JPanel mainPanel = (JPanel) dialog.getContentPane();
		Insets pad = AbstractUserInterface.getPaddingInsets();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(pad.top, pad.left, pad.bottom, pad.right));
		mainPanel.setLayout(new GridBagLayout());
		gc_dr.gridx = 0;
		gc_dr.gridy = 0;
		// The label spans both grid columns; the same constraints are reused with gridy increased
		// for the date panel and the button row.
		gc_dr.gridwidth = 2;
		gc_dr.weightx = 1.0;
		gc_dr.weighty = 1.0;
		gc_dr.insets = new Insets(4, 4, 4, 4);
		gc_dr.fill = GridBagConstraints.BOTH;
		mainPanel.add(label, gc_dr);
		
		gc_dr.insets = new Insets(4, 4, 4, 4);
		gc_dr.gridy++;
		
		JPanel checkPanel = datePanel.buildPanel();
		checkPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(),
				"pref.tab.timerange")));
		mainPanel.add(checkPanel, gc_dr);
		datePanel.reset();
		JButton helpButton = new JButton(AbstractUserInterface.helpLabel);
		// A failure to attach help is only logged and the dialog is still shown.
		try {
			AbstractUserInterface.getHelpDialog().enableButtonHelp(
					"removedata", helpButton);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Help problem "
							+ e.getMessage());
		}
		JPanel buttonPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel2 = new JPanel(new GridLayout(1, 2, 8, 8));
		buttonPanel2.add(okButton);
		buttonPanel2.add(cancelButton);
		buttonPanel.add(buttonPanel2, BorderLayout.EAST);
		buttonPanel.add(helpButton, BorderLayout.WEST);
		JPanel buttonHolder = new JPanel(new BorderLayout());
		buttonHolder.add(buttonPanel, BorderLayout.NORTH);
		gc_dr.gridy++;
		mainPanel.add(buttonHolder, gc_dr);
		
		// Packing first fixes the preferred size; the width is then widened by 50 pixels before
		// showing.
		dialog.pack();
		dialog.setModal(true);
		dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		datePanel.setRange(0, -1);
		Dimension d = dialog.getSize();
		d.width += 50;
		dialog.setSize(d);
		dialog.setVisible(true);
	}
}
