/*
 * Refreshes a report's components one after another. execute holds the shared LOCK while it
 * reconnects the main and auxiliary project databases, runs every component, then releases both
 * file locks with createFile and removes itself from its owner. For each component,
 * refreshComponent may show a delayed wait dialog, reconnects the application database when the
 * component needs it, runs the query mode the component selects, and shows the results. The
 * running flag, set when the components start and cleared by notifyDone, ends the loop after the
 * current component and skips showing its results. The first configuration error a component
 * reports is rethrown once the loop ends.
 */
package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

/**
 * Worker task that refreshes report components.
 */
class ReportRefreshTask implements ProjectActionHandler {

	private DatabaseDelegate[] components;
	private Integer reportId;
	private int taskNumber;
	private boolean running;
	/**
	 * Counts instances. Each new task takes the next value as its number, so the first task is #1.
	 */
	private static int instanceCounter = 0;
	private ProjectWorkerManager owner;
	private DatabaseDelegate currentComponent = null;

	private ProjectDbApi mainLock;
	private ProjectDatabase3 auxLock;
	private ApplicationDatabase reportLock;

	private static final String TASK_PREFIX = "ReportRefreshTask #";
	private String description;
	private String name;
	
	/**
	 * A single wait dialog, built when the class is initialized, is reset and reused by every
	 * component refresh of every task.
	 */
	private final static PleaseWait waitDialog = new PleaseWait(null, AbstractUserInterface.getParentFrame(), 
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.send.wait"), false);

	/**
	 * @param mainLock
	 * @param auxLock
	 * @param reportLock
	 * @param reportId -
	 *            report ID
	 * @param components -
	 *            report diagrams to refresh
	 * @param owner -
	 *            parent <code>ProjectWorkerManager</code>
	 */
	ReportRefreshTask(ProjectDbApi mainLock, ProjectDatabase3 auxLock, ApplicationDatabase reportLock,
			Integer reportId, DatabaseDelegate[] components, ProjectWorkerManager owner) {

		this.mainLock = mainLock;
		this.auxLock = auxLock;
		this.reportLock = reportLock;

		this.reportId = reportId;
		this.components = components;
		this.owner = owner;

		taskNumber = ++instanceCounter;
		// cache the task description
		StringBuffer buffer = new StringBuffer();
		buffer.append(TASK_PREFIX).append(taskNumber);
		buffer.append(" for report components: [ ");
		// Example: for components logged as A and B, task 3 gets "ReportRefreshTask #3 for report
		// components: [ A, B]". With a null or empty array, the bracket is never closed.
		for (int i = 0; components != null && i < components.length; i++) {
			buffer.append(components[i].getLogName());
			if (i < components.length - 1) {
				buffer.append(", ");
			} else {
				buffer.append("]");
			}
		}
		description = buffer.toString();

		AbstractApplication.log(Level.FINEST, "*********** Created ReportRefreshTask instance #" + taskNumber);
	}

	/**
	 * Puts the components of the refresh this one replaces before its own, leaving out those it
	 * loads itself, so that each requested component still loads once.
	 */
	void addWaitingComponents(ReportRefreshTask waiting) {
		// Example: the waiting task holds [A, B, C] and this one holds [C, D]. Removing C leaves
		// [A, B], and appending gives [A, B, C, D], so C loads once, in this task's position.
		ArrayList all = new ArrayList(Arrays.asList(waiting.components));
		all.removeAll(Arrays.asList(components));
		all.addAll(Arrays.asList(components));
		components = (DatabaseDelegate[]) all.toArray(new DatabaseDelegate[all.size()]);
	}

	public synchronized void notifyDone() {
		AbstractApplication.log(Level.FINEST, "ReportRefreshTask instance #" + taskNumber + " Stop() called");
		running = false;
	}

	synchronized boolean isRunning() {
		return running;
	}

	public void execute() throws ConfigurationException, LockException {

		// Tasks synchronizing on LOCK run one at a time, so their reconnects, queries and releases
		// do not interleave.
		synchronized (LOCK) {

			// acquire database file lock if NECESSARY
			boolean again = true;

			try {
				while (again) {
					try {
		
						if (mainLock != null) {
							mainLock.reconnect(false);
						}
			
						if (auxLock != null) {
							auxLock.reconnect(false);
						}
			
						again = false;
		
					} catch (LockException e) {
						// A lock error repeats the reconnect only when the handler returns 0. Any
						// other answer leaves the loop, and the components still run.
						again = AbstractProject.handleDbLockError(e) == 0;
					}
				}
				runComponents();

			} catch (FileNotFoundException e) {
				AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
			} catch (IOException e) {
				AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
			} finally {

				// Both locks are released even when reconnecting or a query failed. The inner
				// finally removes this task from the owner's running workers even when a release
				// throws.
				try {
					if (mainLock != null) {
						mainLock.createFile();
					}

					if (auxLock != null) {
						auxLock.createFile();
					}

				} catch (IOException e) {
					AbstractApplication.log(Level.FINE, "Failed to release database file lock for report refresh task ",
							e);

				} finally {
					owner.removeRunningWorker(reportId);
				}
			}
		}
	}

	private void runComponents() throws ConfigurationException {

		synchronized (this) {
			// Setting the flag here overrides a notifyDone that arrived before the components
			// started.
			running = true;
		}

		AbstractApplication.log(Level.FINEST, "ReportRefreshTask instance #" + taskNumber + " run() begin for report ID : " + reportId
				+ ".");

		// refresh report diagrams
		ConfigurationException error = null;
		// running is checked before each component and again after it, so notifyDone stops the
		// refresh once the current component finishes.
		for (int i = 0; i < components.length && running; i++) {
			// Each component is attached before its refresh and detached after it, even when the
			// refresh threw an IOException. That exception is logged and the loop moves on.
			components[i].attach(owner, mainLock, auxLock, reportLock);

			try {
				refreshComponent(components[i]);

			} catch (IOException e) {
				String msg = e.getMessage();
				AbstractApplication.log(Level.SEVERE, "Failed refreshing report component '" + components[i].getLogName()
						+ "' " + (msg != null ? " : " + msg : ""), e);
			}

			components[i].detach(owner);

			// register report failure if any
			if (error == null) {
				// Only the first component's error is kept. Later errors are neither rethrown nor
				// logged here.
				error = components[i].getConfigurationError();
			}
			// exit if task was stopped
			if (!running)
				break;
		}

		synchronized (this) {
			running = false;
		}

		AbstractApplication.log(Level.FINEST, "ReportRefreshTask instance #" + taskNumber + " run() end for report ID "
				+ reportId + ".");

		if (error != null) {
			throw error;
		}
	}

	private void refreshComponent(final DatabaseDelegate component) throws IOException, ConfigurationException {

		// display progress dialog, if component is enabled
		if (component.showsWaitDialog()) {
			// For components that show a wait dialog, the shared dialog is reset and a busy cursor
			// is set before the query runs.
			waitDialog.reset();

			Runnable r = new Runnable() {

				public void run() {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					// After a one-second delay, show is queued on the event thread only if the
					// dialog is not yet done, or the component no longer shows it. The inner check
					// then skips show for the latter case, so a query that finishes within the
					// second shows no dialog.
					if (!component.showsWaitDialog() || !waitDialog.isDone()) {

						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								
								if (component.showsWaitDialog()) {
									waitDialog.show();
								}
							}
						});
					}
				}
			};

			owner.submitTask(r);

			AbstractUserInterface.setBusyCursor(true);
		}

		try {
			AbstractApplication.log(Level.FINEST, "ReportRefreshTask instance #" + taskNumber + " running query for report component "
					+ component.getLogName() + " [" + reportId + "]");
			currentComponent = component;
			
			boolean again = true;

			// Reconnecting the application database repeats while the local lock handler returns
			// 0. It happens only for components that need that database and only when reportLock
			// is non-null.
			while (again) {
				try {
					if (component.needsApplicationDatabase() && reportLock != null) {
						reportLock.reconnect(false);
					}
		
					again = false;
		
				} catch (LockException e) {
					again = AbstractProject.handleLocalLockError(e) == 0;
				}
			}

			// reset the component
			component.beforeQuery();

			String query = component.getQuery();
			AbstractResultSet resultSet = component.getResultSet();
			JulianDay jd1 = component.getStartDay();
			JulianDay jd2 = component.getEndDay();

			// The mode is picked by getDateRangeMode first (1 and 0), and only for other values by
			// getStatus (0 and 1); any other combination runs no query.
			if (query != null && resultSet != null) {
				// query
				if (component.getDateRangeMode() == 1) // queryRange
					component.queryRange(query, resultSet, jd1, jd2, true);
				else if (component.getDateRangeMode() == 0) // queryBetween
					component.queryBetween(query, resultSet, jd1, jd2, true);
				else if (component.getQueryTarget() == 0) // execute
					component.executeQuery(query, resultSet);
				else if (component.getQueryTarget() == 1)
					component.queryInto(query, resultSet); // query into
			}

			// stop was called
			if (!running) {
				// A stopped task skips showResults. The finally still closes the dialog and
				// releases the report lock.
				currentComponent = null;
				return;
			}

			// query complete, notify finish
			AbstractApplication.log(Level.FINEST, "ReportRefreshTask instance #" + taskNumber + " running query for report component "
					+ component.getLogName() + " [" + reportId + "]");

			component.showResults();

			currentComponent = null;

		} catch (SQLite.Exception e) {
			// Query and configuration errors are only logged here. runComponents learns of a
			// failure through the component's getConfigurationError.
			AbstractApplication.log(Level.INFO, "ReportRefreshTask instance #" + taskNumber + " Error when running query for report component "
					+ component + " [" + reportId + "]", e);

		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "ReportRefreshTask instance #" + taskNumber + " Error when running query for report component "
					+ component + " [" + reportId + "]", e);

		} finally {

			if (component.showsWaitDialog()) {

				AbstractUserInterface.setBusyCursor(false);

				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						waitDialog.close();
					}
				});
			}

			// Releases the report lock taken for read-only components even when the query failed
			// (as the other database tasks release theirs; closing would shut the application
			// database for the rest of the session).
			if (component.needsApplicationDatabase() && reportLock != null) {
				reportLock.createFile();
			}
		}
	}

	@Override
	protected void finalize() {
		AbstractApplication.log(Level.FINEST, "*********** Finalized ReportRefreshTask instance #" + taskNumber);
	}

	/**
	 * Type 1 is the value ProjectItem names TYPE_LOCAL.
	 */
	public int getType() {
		return 1;
	}

	public String getDescription() {
		return description;
	}

	public void finish() {
	}

	/**
	 * Delegates to the owner, so all tasks of one owner report the same project.
	 */
	public String getProjectName() {

		return owner.getProjectName();

	}

	public String getActionName() {
		return "refresh";
	}

	/**
	 * Set while a component refreshes, and cleared when it completes or stops early. It is not
	 * cleared when the query throws.
	 */
	public DatabaseDelegate getView() {
		return currentComponent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getProgress() {
		// The progress value is the report ID, not a measure of completion.
		return reportId;
		}
}
