package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportCallback;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.settings2.RecordSet;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

class ReportGenerateTask implements ProjectActionHandler, ReportCallback {
	private int taskNumber;
	private boolean running;

	private AbstractReportGenerator report;
	private static int instanceCount = 0;

	private ProjectWorkerManager listener;

	private String label;
	
	private ProjectDbApi dbLock;
	private ProjectDatabase3 dbSession;
	private ApplicationDatabase logLock;

	ReportGenerateTask(ProjectDbApi dbLock, ProjectDatabase3 db, ApplicationDatabase logLock, AbstractReportGenerator report, ProjectWorkerManager listener) {
		this.dbLock = dbLock;
		this.dbSession = db;
		this.logLock = logLock;
		this.report = report;
		this.report.setAbortHandler(this);
		this.listener = listener;
		// The instance counter is static and not synchronized, so its numbers only tag log lines
		// and may repeat under concurrent construction.
		this.taskNumber = ++instanceCount;
		AbstractApplication.log(Level.FINEST, "*********** Created ReportGenerateTask instance #" + taskNumber);
	}

	public synchronized void notifyDone() {
		AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + taskNumber + " Stop() called");
		// used to pass signal to report generation thread to end work
		running = false;
	}

	synchronized boolean isRunning() {
		return running;
	}

	/*
	 * This code will be executed by a worker thread.
	 */

	@Override
	public void execute() throws ConfigurationException {
		// Tasks run in a multi threading environment
		synchronized (LOCK) {
			// Set while TASK_LOCK is held, so only one task generates at a time; notifyDone clears
			// it from another thread to stop the loops below.
			running = true;

			AbstractApplication.log(Level.FINEST, "ReportGenerateTask instance #" + taskNumber + " run() begin for report ID : " + report.getUniqueId() + ".");

			// trying to generate report
			report.showProgressDialog();
			IReportWriter fileWriter = report.getReportWriter();
			// Without a writer nothing is generated, and the early return skips the finally block
			// below, so the worker is removed from the listener here instead.
			if (fileWriter == null) {
				report.setEmailReport(false);
				running = false;
				listener.removeRunningWorker(report.getUniqueId());
				// if file writer is null there is no point to execute the task
				return;
			}
			fileWriter.AddHeader();
			try {
				AbstractApplication.log(Level.FINEST,
						"ReportGenerateTask instance #" + taskNumber + " run() begin for report ID : " + report.getUniqueId() + ".");
				// skip reports without rows
				if (report.getReportSettings().getTemplateHandler().getRowCount() > 0) {
					processGroups();
				}
				// generate summary
				if (report.needsSummaryStep()) {
					ReportSection summary = report.buildReport();
					generateSection(summary);
				}
				// Email is enabled only when no exception escaped and the generator reports no
				// dirty state; both catch blocks force it off.
				if (!report.isDirty()) {
					/*
					 * if there where not error on in report generation, the
					 * report will be send by email
					 */
					report.setEmailReport(true);
				}
			} catch (ReportGenerateException e) {
				report.setErrorMessage(e.getMessage());
				report.setEmailReport(false);

			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Error while generating report \""
						+ report.getReportSettings().getTemplateName() + "\" for " + dbSession.getFilePath(), e);
				report.setEmailReport(false);

			} finally {
				final IReportWriter fileWriter1 = report.getReportWriter();
				// A stopped task only closes the writer; the footer, the generator reset and the
				// completion notice are skipped so a cancelled report is not finished.
				if (running) {
					if (report.isEmailReport() && fileWriter1 != null) {
						fileWriter1.AddFooter();
					}
					if (fileWriter1 != null) {
						fileWriter1.Close();
					}
					// reset report generator
					report.initialize();
					// notify report complete
					report.completeGeneration();
				} else {
					// task was stopped. close file
					if (fileWriter1 != null) {
						fileWriter1.Close();
					}
				}
				// notify listener the task is done
				running = false;
				// The worker is removed from the listener on every path, including stop and
				// failure, once running is cleared.
				listener.removeRunningWorker(report.getUniqueId());
			}
			AbstractApplication.log(Level.FINEST,
					"ReportGenerateTask instance #" + taskNumber + " run() end for report ID " + report.getUniqueId() + ".");
			return;
		}
	}

	/*
	 * Runs the section query, then logs the progress.
	 */
	private void generateSection(ReportSection section) throws ConfigurationException, ReportGenerateException, LockException {
		runWithLocks(section);
		logProgress();
	}

	/*
	 * Runs the section query with the database locks set up, retrying while
	 * the lock error handlers ask for it. The locks are released once at the end.
	 */
	private void runWithLocks(ReportSection section) throws ConfigurationException, ReportGenerateException, LockException {
		if (section == null){
			return;
		}
		try {
			boolean tryAgain = true;
			while (tryAgain) {
				try {
					if (this.dbLock != null) {
						// The locks are set to not-required before each attempt, so a retry starts
						// from the same state.
						dbLock.reconnect(false);
					}
					if (this.dbSession != null) {
						dbSession.reconnect(false);
					}
					// The log database lock is only touched for sections that ask for it, and it
					// is released under the same condition below.
					if (this.logLock != null && section != null && section.needsApplicationDatabase()) {
						this.logLock.reconnect(false);
					}
					runSectionQuery(section);
					tryAgain = false;
				} catch (final LockException e) {
					// Retry while one of the handlers asks for it (returns 0); the loop ends once
					// both handlers decline.
					tryAgain = AbstractProject.handleDbLockError(e) == 0 || AbstractProject.handleLocalLockError(e) == 0;
				}
			}
		} catch (final FileNotFoundException e) {
			// A missing or unreadable lock file is logged and the section is skipped, and report
			// generation goes on.
			AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
		} catch (final IOException e) {
			AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
		} catch (final ReportGenerateException e) {
			throw e;
		} catch (final ConfigurationException e) {
			throw e;
		} finally {
			// Each lock is released once after all retries; a release failure is only logged so
			// that it cannot hide the query outcome.
			try {
				if (this.dbLock != null) {
					dbLock.createFile();
				}
				if (this.dbSession != null) {
					dbSession.createFile();
				}
				if (this.logLock != null && section != null && section.needsApplicationDatabase()) {
					// unlock the project
					this.logLock.createFile();
				}
			} catch (final IOException e) {
				AbstractApplication.log(Level.FINE, "Failed to release database file lock for report refresh task ", e);
			}
		}
	}

	/*
	 * Records the report progress through the log database, retrying while
	 * the lock error handler asks for it. Nothing is done when the update
	 * tracker is not running.
	 */
	private void logProgress() throws ConfigurationException, LockException {
		// Progress is recorded only while the update tracker is running.
		if (!ProjectUpdateTracker.isRunning()) {
			return;
		}
		try {
			boolean tryAgain = true;
			while (tryAgain) {
				try {
					if (this.logLock != null) {
						this.logLock.reconnect(true);
					}

					// The updater calls back into the report to record progress, using the log
					// database connection passed to init.
					final ProjectUpdater updater = new ProjectUpdater() {

						@Override
						public void performUpdate() throws SQLite.Exception, ConfigurationException {
							report.finishRecord(this);
						}

					};
					updater.bind(listener, null, null, logLock);
					updater.performUpdate();
					updater.release(listener);
					tryAgain = false;

				} catch (final SQLite.Exception e) {
					// A failed progress record is logged and not retried; the loop ends here.
					AbstractApplication.log(Level.INFO, "ReportGenerateTask instance #" + taskNumber + " Error when logging progress [" + report.getUniqueId()
							+ "]", e);
					tryAgain = false;
				} catch (final LockException e) {
					// Only the local lock handler decides here; 0 rebuilds the updater and records
					// again, anything else stops the retry loop.
					tryAgain = AbstractProject.handleLocalLockError(e) == 0;
				}
			}
		} catch (final FileNotFoundException e) {
			AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
		} catch (final IOException e) {
			AbstractApplication.log(Level.INFO, "Failed to acquire database file lock for report refresh task ", e);
		} catch (final ConfigurationException e) {
			throw e;
		} finally {
			try {
				if (this.logLock != null) {
					// unlock the project
					this.logLock.createFile();
				}
			} catch (final IOException e) {
				AbstractApplication.log(Level.FINE, "Failed to release database file lock for report refresh task ", e);
			}
		}
	}

	private void runSectionQuery(ReportSection section) throws ReportGenerateException, ConfigurationException {
		if (section == null) {
			return;
		}
		try {
			String query;
			JulianDay startDay;
			JulianDay endDay;
			AbstractResultSet results;
			AbstractApplication.log(Level.FINEST,
					"ReportGenerateTask instance #" + taskNumber + " running query for report section " + section.getTitle() + " [" + report.getUniqueId()
							+ "]");
			section.attach(listener, this.dbLock, dbSession, this.logLock);

			section.beforeQuery();
			query = section.getQuery();
			results = section.getResultSet();
			startDay = section.getStartDay();
			endDay = section.getEndDay();

			if (query != null && results != null) {
				if (section.getDateRangeMode() == 1) {
					section.queryRange(query, results, startDay, endDay, true);
				} else {
					if (section.getDateRangeMode() == 0) {
						section.queryBetween(query, results, startDay, endDay, true);
					} else {
						if (section.getQueryTarget() == 0) {
							section.executeQuery(query, results);
						} else {
							if (section.getQueryTarget() == 1) {
								section.queryInto(query, results);
							}
						}
					}
				}
			}
			// When the task was stopped during the query, the section is left without reset and
			// the caller's own running checks end the walk.
			if (!running) {
				// the task was stopped while this particular query was running
				return;
			}
			AbstractApplication.log(Level.FINEST,
					"ReportGenerateTask instance #" + taskNumber + " running query for report section " + section.getTitle() + " [" + report.getUniqueId()
							+ "]");
			section.showResults();

		} catch (final SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "ReportGenerateTask instance #" + taskNumber + " Error when running query for report section "
					+ section.getTitle() + " [" + report.getUniqueId() + "]", e);
			throw new ReportGenerateException(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "gen.report.section.error", section.getTitle()));
		} catch (final ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "ReportGenerateTask instance #" + taskNumber + " Error when running query for report section "
					+ section.getTitle() + " [" + report.getUniqueId() + "]", e);
			throw new ReportGenerateException(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "gen.report.section.error", section.getTitle()));
		} finally {
			// The section is released even when the query throws, and a configuration error stored
			// on the section is raised after that release, replacing any exception already in
			// flight.
			section.release(listener);
			if (section.getConfigurationError() != null) {
				throw section.getConfigurationError();
			}
		}
	}

	/***************************************************************************
	 * Builds the report sections from the report settings record set and
	 * generates them one by one while the task is running.
	 ***************************************************************************
	 * @throws ReportGenerateException
	 * @throws ConfigurationException
	 * @throws LockException
	 */

	private void processGroups() throws ReportGenerateException, ConfigurationException, LockException {
		final RecordSet rs = report.getReportSettings().getTemplateHandler();

		Object columnValue;
		Collection<?> rows, columns;

		// A sort index other than -1 makes each group value go into its own section instead of
		// being walked level by level.
		final boolean safeMode = report.getReportSettings().getGroupBy() != -1;

		// A value index of 0 on the first level selects the sequential layout; any other value
		// selects the tabular layout in the else branch.
		if (rs.getValueIndex(0) == 0) {
			// sequential based report
			rows = rs.findRows(0, null, 0);
			for (Iterator<?> rowIterator = rows.iterator(); rowIterator.hasNext() && running;) {
				columnValue = rowIterator.next();
				if (report.hasFinalStep()) {
					ReportSection detailSection = report.createTable(columnValue, null);
					generateSection(detailSection);
				}
				// A non-positive result means the first-level value has no nested columns, so the
				// sections are built from level 1 directly.
				if (rs.insertRow(0, columnValue, 1) <= 0) {
					// With a single level in the record set there is nothing to group, so one
					// single-level section is built per value.
					if (rs.getRowCount() == 1) {
						generateSection(report.createRecordSection(columnValue, null));
						if (!running) {
							// the task was stopped while this particular query
							// was running
							return;
						}
						continue;
					}
					rows = rs.findRows(1, null, 0);
					if (rs.getValueIndex(1) != 0) {
						generateSection(report.createGroupSection(columnValue, rows));
						if (!running) {
							// the task was stopped while this particular query
							// was running
							return;
						}
					} else {
						if (safeMode) {
							for (Iterator<?> valueIterator = rows.iterator(); valueIterator.hasNext() && running;) {
								ArrayList<Object> list = new ArrayList<Object>();
								list.add(valueIterator.next());
								generateSection(report.createGroupSection(columnValue, list));
								if (!running) {
									// the task was stopped while this
									// particular query was running
									return;
								}
							}
						} else {
							if (!processLevel(columnValue, null, 1)) {
								return;
							}
						}
					}
				} else {
					rows = rs.findRows(1, null, 0);
					if (rs.getValueIndex(1) != 0) {
						generateSection(report.createGroupSection(columnValue, rows));
						if (!running) {
							// the task was stopped while this particular query
							// was running
							return;
						}
					} else {
						if (safeMode) {
							for (Iterator<?> valueIterator = rows.iterator(); valueIterator.hasNext() && running;) {
								ArrayList<Object> list = new ArrayList<Object>();
								list.add(valueIterator.next());
								generateSection(report.createGroupSection(columnValue, list));
								if (!running) {
									// the task was stopped while this
									// particular query was running
									return;
								}
							}
						} else {
							columns = rs.findRows(0, columnValue, 1);
							for (Iterator<?> columnIterator = columns.iterator(); columnIterator.hasNext() && running;) {
								Object columnValue2 = columnIterator.next();
								if (rs.getRowCount() == 1) {
									ReportSection tableSection = report.createRecordSection(columnValue, columnValue2);
									generateSection(tableSection);
									if (!running) {
										// the task was stopped while this
										// particular query was running
										return;
									}
								} else {
									if (rs.getValueIndex(1) == 0) {
										if (!processLevel(columnValue, columnValue2, 1)) {
											return;
										}
									} else {
										generateSection(report.createListSection(columnValue, columnValue2, rows));
										if (!running) {
											// the task was stopped while this
											// particular query was running
											return;
										}
									}
								}
							}
						}
					}
				}

			}

		} else {
			// tabular report
			rows = rs.findRows(0, null, 0);
			if (rs.getRowCount() == 1) {
				// only one axis in the report
				generateSection(report.createMatrix(rows, null));
				if (!running) {
					// the task was stopped while this particular query was
					// running
					return;
				}
			} else {

				columns = rs.findRows(1, null, 0);
				if (rs.getValueIndex(1) == 0) {
					// one table for every filter value
					for (Iterator<?> columnIterator = columns.iterator(); columnIterator.hasNext() && running;) {
						columnValue = columnIterator.next();
						// Filtered sections are only built when the record set has exactly two
						// levels; with more levels this loop generates nothing.
						if (rs.getRowCount() == 2) {
							generateSection(report.createFilteredSection(rows, columnValue));
							if (!running) {
								// the task was stopped while this particular
								// query was running
								return;
							}
						}
					}
				} else {
					generateSection(report.createMatrix(rows, columns));
					if (!running) {
						// the task was stopped while this particular query was
						// running
						return;
					}
				}
			}
		}

	}

	/**
	 * Walks the given level of the record set and generates a cross-tab
	 * section for every value when that level is the last one.
	 * 
	 * @param row
	 * @param column
	 * @throws ReportGenerateException
	 * @throws ConfigurationException
	 * @throws LockException
	 */
	private boolean processLevel(Object row, Object column, int maxLevel) throws ReportGenerateException, ConfigurationException, LockException {
		final RecordSet rs = report.getReportSettings().getTemplateHandler();
		Collection<?> columns;
		Collection<?> values;

		// Only a level whose value index is 0 is walked; otherwise this method returns true
		// without generating anything.
		if (rs.getValueIndex(maxLevel) == 0) {
			values = rs.findRows(maxLevel, null, 0);
			for (Iterator<?> valueIterator = values.iterator(); valueIterator.hasNext() && running;) {
				Object value = valueIterator.next();
				if (rs.insertRow(maxLevel, value, 1) > 0) {
					columns = rs.findRows(maxLevel, value, 1);
					for (Iterator<?> columnIterator = columns.iterator(); columnIterator.hasNext() && running;) {
						Object value2 = columnIterator.next();
						// last report level display
						if (maxLevel == rs.getRowCount() - 1) {
							generateSection(report.createCrossTab(row, column, value, value2));
							if (!running) {
								// the task was stopped while this particular
								// query was running
								return false;
							}
						}
					}
				} else {
					// last report level display
					if (maxLevel == rs.getRowCount() - 1) {
						generateSection(report.createCrossTab(row, column, value, null));
						if (!running) {
							// the task was stopped while this particular query
							// was running
							return false;
						}
					}
				}
			}
		}
		return true;

	}

	@Override
	protected void finalize() {
		AbstractApplication.log(Level.FINEST, "*********** Finalized ReportGenerateTask instance #" + taskNumber);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getDescription() {
		return "ReportGenerateTask #" + taskNumber;
	}

	@Override
	public void finish() {
		// finish runs after execute; the content is written only when execute left the email flag
		// set.
		report.onStart();
		if (report.isEmailReport()) {
			report.showDeployingMessage();
			report.writeContent();
		}
		// The settings may be null at this point, so they are checked before being marked
		// completed.
		if (report.getReportSettings() != null) {
			report.getReportSettings().setCompleted(true);
		}
		report.closeProgressDialog();
	}

	@Override
	public String getProjectName() {
		return listener.getProjectName();
	}

	@Override
	public String getActionName() {
		return "generate";
	}

	@Override
	public DatabaseDelegate getView() {
		return null;
	}

	@Override
	public String getName() {
		return label;
	}

	public void setName(String label) {
		this.label = label;
	}

	@Override
	public Integer getProgress() {
		return report.getUniqueId();
	}
}
