/*
 * Lets the user pick a day range of the project's data and removes it, optionally after backing
 * the project up. showDialog builds the modal range dialog. OK asks for confirmation and calls
 * removeData, which either runs startRemoval directly or calls startBackup, whose background
 * thread saves the project and then queues startRemoval on the Swing thread. startRemoval shows a
 * modal progress dialog while RemoveDataTask deletes or trims month files on a worker thread and
 * finally notifies the project. The TransferListener methods drive the backup progress dialog, and
 * startDay, endDay and progressDialog are shared between the Swing thread and the worker threads.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.db.DatabaseContainer;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.BackupRestoreLock;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.TransferListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class RemoveDataDialog implements ToggleHandler, TransferListener
{
	/**
	 * Storage key of the remembered backup checkbox state; BACKUP_DEFAULT applies while nothing is
	 * stored.
	 */
	private static final String BACKUP_FIRST_KEY = "RemoveDataDialog.kBackupFirst";
	private static final boolean BACKUP_DEFAULT = true;
	private AbstractProject project;
	
	private EscapeDialog dialog;
	
	private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
	
	private DatePanel datePanel;
	
	private LocalizedDateFormats dateFormatter;
	
	/**
	 * Julian day numbers of the range; an endDay below zero means up to today and is resolved in
	 * startRemoval.
	 */
	private int startDay, endDay;
		
	private ProgressDialog progressDialog;
	private ProgressDialog backupProgressDialog;
	
	/**
	 * True only while RemoveDataTask runs; it is set and cleared on the worker thread.
	 */
	private boolean running;	
	
	private JCheckBox backupCheckBox;
	
	public RemoveDataDialog(AbstractProject project)
	{
		this.running = false;
		
		this.dateFormatter = AbstractApplication.GetDateFormatter();
		
		this.project = project;
	}
	
	/**
	 * Persisted so the checkbox starts with the user's last choice the next time the dialog opens.
	 */
	public static void setBackupFirst(boolean backupFirst)
	{
		AbstractApplication.GetApplicationStorage().setBoolean(BACKUP_FIRST_KEY, backupFirst);
	}
	
	public static boolean isBackupFirst()
	{
		return AbstractApplication.GetApplicationStorage().getBoolean(BACKUP_FIRST_KEY, BACKUP_DEFAULT);
	}
	
	/**
	 * Lays out, top to bottom, the project name, the backup checkbox, the range panel and the
	 * button row; the dialog is made modal, so this call returns once the dialog is disposed.
	 */
	public void showDialog()
	{
		dialog = new EscapeDialog(AbstractUserInterface.getMainFrame());
		
		datePanel = new DatePanel(this.project, this.dialog);
		
		dialog.setTitle(LocalizedStrings.getString(bundle, "removedata.title"));
		
		JButton btnOk = new JButton(AbstractUserInterface.okLabel);
		JButton btnCancel = new JButton(AbstractUserInterface.cancelLabel);
		
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				confirmRemove();
			}
		});
		
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		
		JLabel prjNameLabel = new JLabel(LocalizedStrings.format(bundle, "removedata.prjname", this.project.getProjectName()));
		
		GridBagConstraints gbc = new GridBagConstraints();
	
		JPanel contentPane = (JPanel) dialog.getContentPane();
		
		Insets paddingInsets = AbstractUserInterface.getPaddingInsets(); 
		contentPane.setBorder(BorderFactory.createEmptyBorder(paddingInsets.top,
			paddingInsets.left, paddingInsets.bottom, paddingInsets.right));
		contentPane.setLayout(new GridBagLayout());
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.BOTH;
		contentPane.add(prjNameLabel, gbc);
		gbc.insets = new Insets(5, 4, 2, 4);
		gbc.gridy++;
		contentPane.add(createBackupCheckBox(), gbc);
		
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.gridy++;
		JPanel rangePanel = datePanel.buildPanel();
		rangePanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "pref.tab.timerange")));
		contentPane.add(rangePanel, gbc);
		
		startDay = 0; // start with the beginning
        endDay = -1;  // will compute the last day inside
        datePanel.reset();

        JButton btnHelp = new JButton(AbstractUserInterface.helpLabel);
        
        // A failure to attach help is only logged, and the dialog is still shown.
        try
        {
        	AbstractUserInterface.getHelpDialog().enableButtonHelp("removedata", btnHelp);
        }
        catch(Exception e)
        {
        	AbstractApplication.log(Level.INFO, "Help problem "+ e.getMessage());
        }
        

        JPanel topPanel = new JPanel(new BorderLayout());
        
        JPanel temp = new JPanel(new GridLayout(1, 2, 8, 8));
        
        temp.add(btnOk);
        temp.add(btnCancel);

        topPanel.add(temp, BorderLayout.EAST);
        
        topPanel.add(btnHelp, BorderLayout.WEST);        
		
        JPanel temp2 = new JPanel(new BorderLayout());
        temp2.add(topPanel, BorderLayout.NORTH);
		gbc.gridy++;
		contentPane.add(temp2, gbc);
		
        dialog.pack();
        dialog.setModal(true);
        dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        
        // Widens the packed dialog by 50 pixels.
        Dimension dim = dialog.getSize();
        dim.width +=50;
        dialog.setSize(dim);
        
		dialog.setVisible(true);
	}
	
	public void setStartDay(int startDay)
	{
		this.startDay = startDay;
	}
	
	public void setEndDay(int endDay)
	{
		this.endDay = endDay;
	}
	
	public boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * When a backup is requested, startBackup starts the removal itself once the backup completes.
	 */
	public void removeData()
	{
		// The range is read from the panel again here, overwriting any values set through
		// setStartDay or setEndDay.
		startDay = datePanel.getStartDay();
		endDay = datePanel.getStopDay();	
		
		if (backupCheckBox.isSelected())
		{
			startBackup();
			return;
		}
		
		startRemoval();
	}
	
	/**
	 * The task is started before setVisible(true) because that call blocks on the modal progress
	 * dialog until the task's finish disposes it.
	 */
	private void startRemoval()
	{
		dialog.dispose();
		
		// A negative end day means up to today, so -1 becomes today's Julian day.
		if(this.endDay < 0)
			this.endDay = (new JulianDay()).GetJulianDay();
		
		progressDialog = new ProgressDialog(
				AbstractUserInterface.getMainFrame(),
				LocalizedStrings.getString(bundle, "removedata.title"),
				false,
				bundle);
		progressDialog.setLocationRelativeTo(
				AbstractUserInterface.getMainFrame());
		
		progressDialog.setModal(true);
		
		new RemoveDataTask().start();
		
		progressDialog.setVisible(true);		
	}
	
	/**
	 * Backs the project up on a GroupThread while holding the project's backup/restore lock. Only
	 * when saveSerializedEntry reports success does it record the project information and queue
	 * startRemoval on the Swing thread, so a failed or refused backup removes nothing.
	 */
	private void startBackup()
	{
		dialog.dispose();
				
		String backupTitle = LocalizedStrings.getString(bundle, "backup.zip");
		
		// Sets the Swing progress text to the backup title before the progress dialog is built.
		UIManager.put("ProgressMonitor.progressText", backupTitle);
		backupProgressDialog = new ProgressDialog(AbstractUserInterface.getMainFrame(), 
				backupTitle, false, AbstractApplication.getResourceBundle());
		// Stays indeterminate until onProgress reports a maximum.
		backupProgressDialog.setIndeterminate(true);
		
		
		(new GroupThread()
		{
			public void run()
			{
				BackupRestoreLock lock = new BackupRestoreLock(project.getProjectName());
				try
				{
					lock.acquire();
					if (AbstractApplication.GetApplicationStorage().saveSerializedEntry(project.getProjectName(), 
						AbstractApplication.GetApplicationStorage().getBackupFolder(), RemoveDataDialog.this, null))
					{
						AbstractProject.saveProjectInformation(0, project.GetID(), AbstractApplication.GetApplicationStorage());
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								startRemoval();
							}
						});
					}
				}
				catch(ProjectBackupRestoreLockException e)
				{
					// A lock conflict is only logged, at two levels, and no removal follows.
					AbstractApplication.log(Level.INFO, "Cannot backup: ", e);
					AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(bundle, "backup.restore.is.running", e));
				}
				finally
				{
					// Runs on every path, including when acquire threw.
					lock.release();
				}				
			}
		}).start();
	}
	
	private JComponent createBackupCheckBox()
	{
		backupCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "backup.before.remove"));
		backupCheckBox.setSelected(isBackupFirst());
		
		return backupCheckBox;
	}
	
	private void cancel()
	{
		dialog.dispose();
	}
	
	
	/**
	 * The checkbox state is saved first, so it is remembered even when the user then cancels the
	 * confirmation.
	 */
	private void confirmRemove()
	{
		setBackupFirst(backupCheckBox.isSelected());
		
		int startDay = datePanel.getStartDay();
		
		String start = dateFormatter.formatWithDateFormat(new JulianDay(startDay).GetGregorianDate());
		
		int endDay = datePanel.getStopDay();
		
		String end = dateFormatter.formatWithDateFormat(new JulianDay(endDay).GetGregorianDate());
		
		int selection = JOptionPane.showConfirmDialog(this.dialog, LocalizedStrings.format(bundle, "removedata.question", start, end), LocalizedStrings.getString(bundle, "removedata.title"), 
				JOptionPane.OK_CANCEL_OPTION);
		
		// OK_CANCEL_OPTION returns OK_OPTION, which has the same value 0 as YES_OPTION, so this
		// comparison matches the OK button.
		if(selection == JOptionPane.YES_OPTION)
			removeData();		
	}
	
	public void refresh()
	{
		dialog.dispose();
	}
	
	/**
	 * Toggling on starts the removal directly, without a backup; toggling off only closes the
	 * range dialog.
	 */
	public void setToggled(boolean toggled)
	{
		if (toggled)
		{
			startRemoval();
		}
		else
		{
			dialog.dispose();
		}
	}
	
	/**
	 * Runs off the Swing thread and reaches the progress dialog only through invokeLater.
	 */
	private class RemoveDataTask extends GroupThread
	{
		private int total;
		
		public void run()
		{
			running = true;
			
			// get files containing the ranges 
			ArrayList dataFiles = project.GetMonthStorage().listBetween(new JulianDay(startDay), new JulianDay(endDay));
			
			// When no month file covers the range, only the day range is deleted and the interval
			// announced.
			if((dataFiles != null) && (dataFiles.size() > 0))
			{
				total = dataFiles.size();
				
				// the start day first month
				JulianDay startMonth = startOfMonth(startDay);
				
				// the end day first month
				JulianDay endMonth = startOfMonth(endDay);
				
				// Each listed month file is handled on its own: the current file is trimmed
				// through the project, every other one goes through removeMonth.
				for (int index = 0; index < dataFiles.size(); index += 1)
				{
					updateProgress(index);
					String versionName = (String) dataFiles.get(index);
					if (project.GetMonthStorage().isCurrentFile(versionName) == false)
					{
						removeMonth(versionName, startMonth, endMonth);					
					}
					else
					{
						project.RemoveDataSelectedRange(startDay, endDay);
					}
				}
			}

			// Runs whether or not any month file was listed.
			project.DeleteDaysRange(startDay, endDay);
			
			// The progress dialog close is queued before the project announces the removed interval.
			finish();
			
			project.NotifyDateIntervalRemoved(startDay, endDay);

		}
		
		/**
		 * A file is trimmed when its version is at or before the start month and no start range is
		 * selected, or at or after the end month; every other file is deleted whole. versionDate
		 * is compared with the Julian day of the first of each month, so for a range from March 10
		 * to June 5 an April file is deleted while the June file is trimmed.
		 */
		private void removeMonth(String versionName, JulianDay startMonth, JulianDay endMonth) 
		{
			int versionDate = DatabaseContainer.parseVersion(versionName);
			if ((!datePanel.isStartRangeSelected() && versionDate <= startMonth.GetJulianDay()) || versionDate >= endMonth.GetJulianDay())
			{
				project.removeDataRange(versionName, startDay, endDay);
			}
			else
			{
				project.GetMonthStorage().deleteFile(versionName);
			}
		}

		/**
		 * Julian day of the first of the month that holds the given day; Calendar months start at
		 * 0, hence the +1.
		 */
		private JulianDay startOfMonth(int day)
		{
			Calendar c = new GregorianCalendar();
			
			c.setTime((new JulianDay(day)).GetGregorianDate());
			
			return (new JulianDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 1));
		}
		
		/**
		 * Turns the zero-based index into a one-based count; with 3 files, index 0 gives the
		 * message 1 of 3 and 33 percent through integer division.
		 */
		private void updateProgress(int current)
		{
			current = current + 1;
			final int percent = current * 100 / total;
			final String message = LocalizedStrings.format(bundle, "removedata.message", 
					Integer.valueOf(current), Integer.valueOf(total));
			
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					// Updates are dropped when there is no main frame or no progress dialog yet.
					if (AbstractUserInterface.getMainFrame() != null) 
					{
						if(progressDialog != null)
						{
							progressDialog.setMessage(message);
							progressDialog.setProgress(percent);
						}
					}
				}
			});		
		}		
		
		/**
		 * The dialog is captured before queuing, so the queued close disposes this dialog even if
		 * progressDialog changes later; without a main frame it is not disposed.
		 */
		private void finish()
		{
			if (AbstractUserInterface.getMainFrame() != null)
			{
				final ProgressDialog toClose = progressDialog;
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						toClose.dispose();
					}
				});
			}
			
			running = false;
		}
		
	}

	/**
	 * onFinish, onStart and onProgress receive the backup's transfer events; the backup progress
	 * dialog first becomes visible in onProgress, which also makes it determinate with the
	 * reported value as its maximum.
	 */
	public void onFinish()
	{
		backupProgressDialog.dispose();
	}

	public void onStart()
	{
		backupProgressDialog.IncrementProgress();
	}

	public void onProgress(int current)
	{
		backupProgressDialog.setVisible(true);
		backupProgressDialog.setIndeterminate(false);
		backupProgressDialog.SetMaxProgress(current);
	}
}
