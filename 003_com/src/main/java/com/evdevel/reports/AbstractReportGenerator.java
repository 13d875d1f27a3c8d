/*
 * Provides the base for report generators, counting progress steps against a total computed from
 * the report template and driving an optional Swing progress dialog. The constructor builds the
 * dialog only when progress is shown, and every dialog method returns early otherwise.
 * `calculateTotalSteps` must run before `updateProgress`, because it sets the denominator used for
 * the percentage and resets the counter. Dialog changes are queued with `invokeLater`, so
 * `progressCount`, `totalSteps` and `progressHidden` are shared between the generating thread and
 * the event thread. Subclasses supply the section factories, the writer and the content steps.
 */
package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.Savable;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.RecordSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.UniqueObject;
import com.evdevel.util.UrlOpener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class AbstractReportGenerator extends UniqueObject implements Savable
{

	public AbstractReportGenerator(AbstractProject project, AbstractReportTemplate reportSettings,
	        boolean showProgressDialog)
	{
		progressCount = 0;
		totalSteps = 0;
		lastUpdateTime = System.currentTimeMillis();

		progressHidden = false;

		this.project = project;
		this.reportSettings = reportSettings;
		emailReport = false;
		errorMessage = null;
		showProgress = showProgressDialog;

		// Without a dialog, `progressDialog` stays null; the other methods rely on `showProgress`
		// or a null check before touching it.
		if (!showProgress)
			return;

		progressDialog = new ProgressDialog(project.GetUIFrame(), LocalizedStrings.format(
		        AbstractApplication.getResourceBundle(), "gen.report.title", getReportName()), false,
		        AbstractApplication.getResourceBundle());
		// Registers this generator, which is a `Savable`, as the dialog's listener.
		progressDialog.SetListener(this);
	}

	public boolean hasReportData()
	{
		return reportData != null;
	}

	public Object getReportData()
	{
		return reportData;
	}

	public void closeProgressDialog()
	{
		if (!showProgress)
			return;

		// A canceled dialog is left as it is; only a dialog still running gets hidden.
		if (progressDialog.isCanceled())
			return;
		try
		{
			// Waits half a second on the calling thread before queuing the hide, so the last
			// progress update can still be seen.
			Thread.sleep(500L);
		} catch (InterruptedException e)
		{
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				progressDialog.setVisible(false);
				// Tells a `showProgressDialog` call that is already queued not to make the dialog
				// visible again.
				progressHidden = true;
			}

		});
	}

	public void setAbortHandler(ReportCallback abortHandler)
	{
		this.abortHandler = abortHandler;
	}

	public void setReportData(Object reportData)
	{
		this.reportData = reportData;
	}

	public AbstractProject getProject()
	{
		return project;
	}

	public boolean shouldCountSteps()
	{
		return true;
	}

	public void calculateTotalSteps()
	{
		// Builds `totalSteps` as a product of per-row counts. For example, two rows both with
		// value index 0: row 0 finds two objects whose `insertRow` counts are 3 and 0, giving
		// 3+1=4; row 1 finds one object with count 2, giving 2. The total is 1*4*2=8, before the
		// summary and final steps are added.
		RecordSet template = reportSettings.getTemplateHandler();
		if (shouldCountSteps())
		{
			totalSteps = 1;
			boolean hasVariableRows = false;
			for (int i = 0; i < template.getRowCount(); i++)
			{
				// If any row has a nonzero value index, each found object later counts as exactly
				// one step, whatever `insertRow` returns.
				if (template.getValueIndex(i) != 0)
				{
					hasVariableRows = true;
					break;
				}
			}

			for (int i = 0; i < template.getRowCount(); i++)
			{
				int possibleCount = 0;
				if (template.getValueIndex(i) != 0)
					possibleCount = 1;
				else
				{
					Collection rows = template.findRows(i, null, 0);
					for (Iterator it = rows.iterator(); it.hasNext();)
					{
						Object object = it.next();
						int count = template.insertRow(i, object, 1);
						if (hasVariableRows || count == 0)
						{
							possibleCount++;
							continue;
						}
						// A negative count adds nothing, and a row whose count stays 0 leaves the
						// product unchanged instead of zeroing it.
						if (count > 0)
							possibleCount += count;
					}
				}
				if (possibleCount > 0)
					totalSteps *= possibleCount;
			}
		}
		if (needsSummaryStep())
			totalSteps++;
		if (hasFinalStep())
			totalSteps += template.getValueIndex(0) != 0 ? 1 : template.insertRow(0, null, 0);
		progressCount = 0;
		if (showProgress)
		{
			progressDialog.setProgress(0);
			progressDialog.SetMaxProgress(totalSteps);
			// The dialog becomes modal only after its maximum is known.
			progressDialog.setModal(true);
			return;
		}
	}

	public int getTotalSteps()
	{
		return totalSteps;
	}

	public void showProgressDialog()
	{
		if (!showProgress)
			return;

		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				// If a hide ran first, this show is skipped once and the flag is cleared, so a
				// later show works again.
				if (!progressHidden)
					progressDialog.setVisible(true);
				progressHidden = false;
			}

		});
	}

	public void finishRecord(DatabaseAccess db)
	{
		// Reports completion only when every counted step was taken; with a wrong step total, this
		// stays false.
		ProjectUpdateTracker.logProgress(db, progressCount == totalSteps);
	}

	public void showMessage(final String message)
	{
		if (!showProgress)
			return;

		if (message == null)
			return;
		if (progressDialog == null || !progressDialog.isVisible() || progressDialog.isCanceled())
			return;
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				progressDialog.setMessage(message);
				progressDialog.setNote("");
			}

		});
	}

	void updateProgress(String labelCode, String labelValue[], DatabaseAccess db)
	{
		// Counts the step even when no dialog is shown, so `finishRecord` still sees the real
		// count.
		progressCount++;

		if (!showProgress)
			return;

		// throttle dialog updates to at most one every 500 ms
		if (System.currentTimeMillis() - lastUpdateTime > 500L)
		{
			// The queued task reads `progressCount` when it runs, so it may show a later count
			// than the one that triggered it.
			SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					ResourceBundle strings = AbstractApplication.getResourceBundle();
					progressDialog.setProgress(progressCount);
					// Integer percentage, for example 3 of 8 steps gives 300/8 = 37.
					int percent = progressCount * 100 / totalSteps;
					String prefix = Integer.toString(percent);
					progressDialog.setMessage(LocalizedStrings.format(strings,
					        "report.generating.message", prefix));
					progressDialog.setNote(LocalizedStrings.format(strings, labelCode,
					        labelValue));
				}

			});
			// The timestamp is reset only when an update is queued, so skipped calls do not extend
			// the wait.
			lastUpdateTime = System.currentTimeMillis();
		}
	}

	public void completeGeneration()
	{
		if (!showProgress)
			return;

		try
		{
			Thread.sleep(500L);
		} catch (InterruptedException e)
		{
		}
		// A report that opens after generation closes the progress first.
		if (reportSettings.isBoolFlag())
		{
			SwingUtilities.invokeLater(new Runnable()
			{

				public void run()
				{
					progressDialog.setProgress(totalSteps);
					progressDialog.setVisible(false);
					progressHidden = true;
				}

			});
		}
		// After closing, an email report opens its window unless the dialog was canceled; any
		// other report goes to `showError` with the stored message, which may be null.
		if (reportSettings.isBoolFlag() && showProgress)
		{
			if (emailReport)
			{
				if (!isDirty())
					ReportHtmlHelper.openReportWindow(this);
			} else
			{
				showError(errorMessage);
			}
		}
	}

	public static void openGeneratedReport(AbstractReportTemplate reportSettings)
	{
		if (!AbstractApplication.ShowUI())
			return;
		if (!reportSettings.isBoolFlag())
			return;
		try
		{
			// On Linux, or on Windows with extension 2, the output path is turned into a URL and
			// opened. Otherwise extension 2 opens as a file and any other extension goes to
			// `openUrl` with the raw path.
			if ((OsDetector.isWindows() && reportSettings.getExtension() == 2)
			        || OsDetector.isLinux())
			{
				File file = new File(reportSettings.getOutputFilePath());
				URL url = FileUtils.toUrl(file);
				UrlOpener opener = new UrlOpener(AbstractApplication.getResourceBundle());
				opener.open(url.toString());
			} else
			{
				if (reportSettings.getExtension() == 2)
				{
					UrlOpener opener = new UrlOpener(AbstractApplication.getResourceBundle());
					opener.openFile(reportSettings.getOutputFilePath());
				} else
					UrlOpener.openUrl(reportSettings.getOutputFilePath(), false);
			}
		} catch (MalformedURLException mexc)
		{
		}
	}

	public void addToProject()
	{
		project.generateReport(this);
	}

	public abstract String getReportName();

	public AbstractReportTemplate getReportSettings()
	{
		return reportSettings;
	}

	public abstract boolean needsSummaryStep();

	public abstract ReportSection buildReport();

	public abstract boolean hasFinalStep();

	public abstract ReportSection createTable(Object obj, Object obj1);

	public abstract ReportSection createRecordSection(Object obj, Object obj1);

	public abstract ReportSection createCrossTab(Object obj, Object obj1, Object obj2, Object obj3);

	public abstract ReportSection createGroupSection(Object obj, Collection collection);

	public abstract ReportSection createListSection(Object obj, Object obj1, Collection collection);

	public abstract ReportSection createMatrix(Collection collection, Collection collection1);

	public abstract ReportSection createFilteredSection(Collection collection, Object obj);

	public abstract IReportWriter getReportWriter();

	public abstract void initialize();

	public void onStart()
	{
	}

	public abstract void writeContent();

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setEmailReport(boolean emailReport)
	{
		this.emailReport = emailReport;
	}

	public boolean isEmailReport()
	{
		return emailReport;
	}

	public boolean isDirty()
	{
		// Returns the dialog's cancel state. Without progress display, a report is never treated
		// as canceled.
		if (!showProgress)
			return false;
		if (progressDialog == null)
			return true;
		return progressDialog.isCanceled();
	}

	private void showError(String errorMessage)
	{
		// No dialog is shown when the template is set to notify by email.
		if (getReportSettings().isNotifyEmail())
			return;

		StringBuffer buffer = new StringBuffer();
		buffer.append(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "gen.report.error",
		        getReportName()));
		// The detail text, when present, goes on its own line under the localized header.
		if (errorMessage != null)
			buffer.append("\n").append(errorMessage);
		JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), buffer.toString(),
		        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
		        JOptionPane.ERROR_MESSAGE);
	}

	public void save()
	{
		// Tells the abort handler only when the user canceled the dialog.
		if (progressDialog.isCanceled())
		{
			abortHandler.notifyDone();
		}
	}

	public File prepareOutputFile()
	{
		File reportFile = new File(getReportSettings().getOutputFilePath());
		// A file that did not exist before is marked for deletion when the JVM exits, but only
		// when the template reports `isAvailable`.
		if (!reportFile.exists() && getReportSettings().isAvailable())
			reportFile.deleteOnExit();
		File folder = reportFile.getParentFile();
		// Creates any missing parent folders so the writer can open the file.
		if (!folder.exists())
			folder.mkdirs();
		return reportFile;
	}

	public void showDeployingMessage()
	{
		if (!showProgress)
			return;

		if (progressDialog != null)
		{
			progressDialog.setMessage(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
			        "rep.deploying"));
		}
	}

	private ProgressDialog progressDialog;
	private int progressCount;
	private int totalSteps;
	private boolean showProgress;
	private boolean emailReport;
	private String errorMessage;
	private long lastUpdateTime;
	private AbstractProject project;
	protected Object reportData;
	private AbstractReportTemplate reportSettings;
	private ReportCallback abortHandler;
	/**
	 * Set by the hide tasks and read and cleared by the next show task.
	 */
	private boolean progressHidden;
}
