/*
 * Tracks one search engine's submission record for a project: saved details text and a stored
 * number, which recordToday fills with today's Julian day. The constructor resolves the engine
 * through SearchEngineRegistry, fails if it is missing, and creates the local submit folders. The
 * record lives in the shared HashtableResultSet under the engine's numeric ID: the secondary key
 * holds the details and the value holds the number as a string. saveDetails writes to that result
 * set and, when it reports a change, persists it to the project database either in a background
 * Task or inline. URL, name and icon lookups delegate to the engine.
 */
package com.evdevel.awebrank.submission;

import com.evdevel.Task;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISubmitter;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;

public class Submitter {

	private JulianDay julianDay;
	private ISubmitter submitter;
	private String searchEngineName;
	private boolean stopRequested = false;
	private Project project;
	private String engineId;
	private HashtableResultSet resultSet;
	/**
	 * Built once when the class loads from the application folder; the constructor creates it
	 * along with its images and language subfolders.
	 */
	public final static String submitFolder =
		Application.GetApplicationFolder() + File.separator + "submit";
	public final static String languageCode = "en";

	public Submitter(String searchEngineName, Project project,
			HashtableResultSet results) throws MissingSearchEngineException {
		this.project = project;
		this.searchEngineName = searchEngineName;
		ISearchEngine searchEngine =
			SearchEngineRegistry.getInstance().getEngineBySubName(searchEngineName);
		// A missing engine is reported as MissingSearchEngineException, a SQLite.Exception, which
		// callers must catch.
		if(searchEngine == null)
			throw new MissingSearchEngineException(searchEngineName);
		// The engine must also implement ISubmitter, otherwise this cast throws
		// ClassCastException.
		submitter = (ISubmitter) searchEngine;
		// The numeric engine ID, as a string, is the primary key of this engine's row in the
		// result set and in the SQL update.
		engineId = Integer.toString(Application.GetSearchEngineID(searchEngineName));
		resultSet = results;
		// mkdirs creates any missing parents, and its result is ignored, so a failure to create a
		// folder is not reported here.
		File submitFile = new File(submitFolder);
		if(!submitFile.exists())
			submitFile.mkdirs();
		File submitFileImages =
			new File(submitFolder + File.separator + "images");
		if(!submitFileImages.exists())
			submitFileImages.mkdirs();
		File submitFileLanguage =
			new File(submitFolder + File.separator + languageCode);
		if(!submitFileLanguage.exists())
			submitFileLanguage.mkdirs();
	}

	/**
	 * Seeds a row with empty details and "-1", the marker that the number is unset, so later reads
	 * always find an entry.
	 */
	private void ensureResultEntry() {
		if(!resultSet.ContainsPrimaryKey(engineId)) {
			resultSet.PutKeyValue(engineId, "", "-1");
		}
	}

	public String getSubmissionUrl() {
		// A grouped engine takes its submission URL from its parent engine, which receives this
		// engine's sub name. A parent that is not registered gives null.
		if(submitter.GetGroupParent(searchEngineName) == null) {
			return submitter.GetSubmissionURL(searchEngineName);
		} else {
			ISearchEngine engine =
				SearchEngineRegistry.getInstance().getEngineBySubName(submitter.GetGroupParent(searchEngineName));
			if(engine == null)
				return null;
			return ((ISubmitter) engine).GetSubmissionURL(searchEngineName);
		}
	}

	public String getSavedDetails() {
		// The details text is stored as the row's secondary key; a missing row gives "".
		String details = (String) resultSet.GetSecondaryKey(engineId);
		if(details == null)
			details = "";
		return details;
	}

	public void saveDetails(final String details, final int position,
			boolean async) {
		// Ensures the row exists before it is overwritten.
		ensureResultEntry();
		final String value = details != null ? details : "";
		// The database is touched only when PutKeyValue returns true; when it returns false,
		// nothing is persisted.
		if(resultSet.PutKeyValue(engineId, value, Integer.toString(position))) {
			ProjectUpdater updater = new ProjectUpdater() {

				@Override
				public String getUpdaterName() {
					return "SetSubmitterDetailsAdapter";
				}

				@Override
				public void performUpdate() throws SQLite.Exception {
					prepare(SqlStatements.replaceSubmitter(engineId, position, value));
				}

			};

			// The asynchronous path returns before the write finishes, so a caller that reads the
			// database straight away may not see the change yet.
			if(async) {
				new Task() {

					@Override
					public void run() {
						Project.updateDatabase(project.GetProjectStorage().getDatabase(), updater);
					}
				}.start();
			} else {
				Project.updateDatabase(project.GetProjectStorage().getDatabase(), updater);
			}

		}

	}

	public int getPosition() {
		ensureResultEntry();
		// Looks up the details key first, because the value is addressed by the primary and
		// secondary key together.
		Object key = resultSet.GetSecondaryKey(engineId);
		if(key == null)
			return -1;
		// A stored value that is not an integer string makes this throw NumberFormatException.
		return Integer.parseInt((String) resultSet.GetValue(engineId, key));
	}

	public JulianDay getJulianDay() {
		// Cached after the first successful read; recordToday clears the cache so the next call
		// reads the new value.
		if(julianDay != null)
			return julianDay;
		// -1 means no day was recorded, so the method then returns null.
		int lastCheck = getPosition();
		if(lastCheck != -1)
			julianDay = new JulianDay(lastCheck);
		return julianDay;
	}

	public String getDisplayName() {
		ISearchEngine baseEngine =
			SearchEngineRegistry.getInstance().getEngineBySubName(searchEngineName);
		if(baseEngine == null)
			return null;
		return baseEngine.GetDisplayName(searchEngineName);
	}

	public String getSearchEngineName() {
		return searchEngineName;
	}

	public ImageIcon getIcon() {
		ISearchEngine baseEngine =
			SearchEngineRegistry.getInstance().getEngineBySubName(searchEngineName);
		if(baseEngine == null)
			return null;
		return baseEngine.GetImage(searchEngineName);
	}

	public String getDescriptionUrl() {
		return submitter.GetDescriptionURL(searchEngineName);
	}

	public String getImageUrl() {
		return submitter.GetImageURL(searchEngineName);
	}

	public String getDescriptionPageUrl() {
		return submitter.GetDescriptionURL(searchEngineName);
	}

	public void saveDetailsAsync(String details) {
		// Keeps the current stored number and replaces only the details, writing in the
		// background.
		saveDetails(details, getPosition(), true);
	}

	public void recordToday() {
		JulianDay today = new JulianDay(new Date());
		// Stores today's Julian day number in the position slot, keeping the existing details.
		saveDetails(getSavedDetails(), today.GetJulianDay(), true);
		// Clears the cached day so getJulianDay reads the newly stored value.
		julianDay = null;
	}

	/**
	 * Only sets a flag; any running work must poll isRunning to stop.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	public boolean isRunning() {
		return !stopRequested;
	}

	public static String formatModifiedDate(File file) {
		if(file == null)
			return null;
		long modified = file.lastModified();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(new Date(modified));
		StringBuffer date = new StringBuffer();
		date.append(calendar.get(Calendar.YEAR));
		date.append("-");
		// Calendar.MONTH counts from 0, hence the +1. Month and day are not zero-padded, so
		// single-digit values show one digit.
		date.append(calendar.get(Calendar.MONTH) + 1);
		date.append("-");
		date.append(calendar.get(Calendar.DAY_OF_MONTH));
		return date.toString();
	}

	/**
	 * Extends SQLite.Exception, so it travels through the same catch paths as database errors.
	 */
	public static class MissingSearchEngineException extends SQLite.Exception {

		public MissingSearchEngineException(String searchEngineName) {
			super("The search engine " + searchEngineName
					+ " is no longer available");
		}

	}
}
