package com.evdevel.keywordanalyzer.wayback;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.keywordanalyzer.AnalysisCallback;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress panel for fetching archived snapshots: the lower bar counts site URLs done, the upper
 * bar counts snapshots of the current URL. Work runs on a background thread, and Stop or Cancel
 * reports completion to the listener.
 */
public class WayBackInTimeMachineProgress extends JPanel implements WayBackProgressCallback
{
	/**
	 * Written by the Swing thread and read by the worker thread without synchronization.
	 */
	private boolean mCanceled = false;
	/**
	 * Set by the worker on every exit path; WaitToFinish spins until it is true.
	 */
	private boolean mFinished = false;
	private AnalysisCallback mListener;
	private int mSinceDate;
	private int mTotalSteps;
	private JProgressBar mProgressBar;
	private JProgressBar mProgressBar1;
	private JLabel mProgressLabel;
	private JLabel mCurrentURLLabel;
    private JLabel mProgressLabel1;
	
	/**
	 * The string resource bundle for this user interface.
	 */
	public static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
	
	private JButton mCancel;
	/**
	 * Whether Analyze has started the worker thread.
	 */
	private boolean mStarted = false;
	
	/**
	 * Constructs a progress dialog
	 * @param sinceDate history date
	 * @param listener listener to be notified when done
	 */
	public WayBackInTimeMachineProgress(AnalysisCallback listener, int sinceDate)
	{
		mListener = listener;
		mSinceDate= sinceDate;
		mCancel = new JButton(AbstractUserInterface.cancelLabel);
		mCancel.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Cancel waits for the worker, so it runs off the event thread.
					new GroupThread(new Runnable()
					{
						public void run()
						{
							Cancel();
						}
					}).start();
				}
			});
		setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(
			mStrBundle, "kw.analysis.pr")));
		BuildDialog();
	}
	
	/**
	 * Determines if the search process was canceled
	 * @return whether the user canceled the search process
	 */
	public boolean IsCanceled()
	{
		return mCanceled;
	}
    	
	/**
	 * Builds the GUI for this progress dialog
	 */
	private void BuildDialog()
	{
        // initialize
        mCurrentURLLabel = new JLabel();
		mProgressBar = new JProgressBar();
        mProgressBar1 = new JProgressBar();
		mProgressLabel = new JLabel();
        mProgressLabel1 = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"kw.wbtm.progress1"));
        
		
        // layout
		JPanel content = this;
		content.setLayout(new BorderLayout());
		
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; 
        gbc.gridy = 0; 
        gbc.weightx = 1.0; 
        gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(mCurrentURLLabel, gbc);
        
        gbc.gridy++;
		panel.add(mProgressBar1, gbc);
        
        gbc.gridy++;
		panel.add(mProgressLabel1, gbc);

        gbc.gridy++;
		panel.add(Box.createVerticalStrut(6), gbc);

        gbc.gridy++;
		panel.add(mProgressBar, gbc);

        gbc.gridy++;
		panel.add(mProgressLabel, gbc);
        			
		content.add(panel, BorderLayout.CENTER);
	
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(mCancel);
		content.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Starts fetching archived snapshots for the URLs of the websites
	 * @param websites websites to process
	 */
	public void Analyze(Website[] websites)
	{
		// analyze in separate thread
		mStarted = true;
		(new AnalysisThread(websites)).start();
	}

	/**
	 * Cancels the search process
	 */
	public void Cancel()
	{
		// wait for process to finish
		mCanceled = true;
		// Once Analyze has started the worker, blocks the calling thread until it sees the flag and
		// returns, polling every 500 ms. The Cancel button calls this on a thread of its own.
		if (mStarted)
			WaitToFinish();
		
		// report back
		if (mListener!=null)
			mListener.onComplete();
	}
	
	/**
	 * Periodically checks if the search process finished
	 */
	private void WaitToFinish()
	{
		// wait for search thread to finish
		while (!mFinished)
		{
			// Interrupts are swallowed, so the loop only ends once mFinished is true.
			try { Thread.sleep(500); }
			catch (InterruptedException e) {}
		} 
	}
	
	/**
	 * Called by the url search process when all urls were discovered (or canceled)
	 */
	public void Stop()
	{
		// report back
		if (mCanceled)
			return;
		
		// wait to finish
		WaitToFinish();

		// report finished
		if (mListener!=null)
			mListener.onComplete();
	}

	/**
	 * Sets the total number of steps (for the progres bar)
	 * @param steps total number of steps
	 */
	private void SetTotalSteps(int steps)
	{
		mTotalSteps = steps;
		// Called from the worker thread, not through invokeLater like the other bar updates.
		mProgressBar.setMaximum(mTotalSteps);
	}	

	/**
	 * Sets the status message, on the user interface thread
	 * @param url url to update message for
	 */
	private void SetMessage(final String url)
	{
		// Label text is built later on the Swing thread, so the bar value shown is whatever it is
		// at that moment.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					mCurrentURLLabel.setText(LocalizedStrings.format(mStrBundle,
						"kw.wbtm.analysis", url));
					// Percent uses integer division, for example 7 of 20 gives 35. mTotalSteps is
					// at least 1 here, because a message is only set while iterating a URL.
					mProgressLabel.setText(LocalizedStrings.format(mStrBundle,
						"kw.analysis.progress1", 
						Integer.toString(mProgressBar.getValue()),
						Integer.toString(mTotalSteps),
						Integer.toString((100 * mProgressBar.getValue()) / mTotalSteps)));
			}
		});
	}
	
	/**
	 * Updates the status after a URL has been processed
	 */
	private void FinishURL()
	{
		// Incremented on the Swing thread so it cannot race with SetMessage reading the value.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				mProgressBar.setValue(mProgressBar.getValue() + 1);
			}
		});
	}
	
	/**
	 * The thread that launches the actual search.
	 */
	private class AnalysisThread extends GroupThread
	{
		/**
		 * The websites to analyze
		 */
		private Website websites[];

		/**
		 * Creates a new analysis thread
		 * @param websites the websites to analyze
		 */
		public AnalysisThread(Website[] websites)
		{
			this.websites = websites;
		}
		
		/**
		 * Implements the search thread
		 */
		@Override
		public void run()
		{
			// wait for the UI to initializing
			try { Thread.sleep(1000); }
			catch (InterruptedException e) {}
			
			// exit if no website given
			if (websites==null)
			{
				// Must be set before Stop, or Stop would wait forever in WaitToFinish.
				mFinished = true;
				Stop();
				return;
			}
			
			// load urls for input site
			int totalCount = 0;
			// Total steps is the URL count across all websites, for example sites with 3 and 5
			// URLs give 8.
			for (int i = 0; i < websites.length; i++)
				totalCount += websites[i].GetURLs().size();
			
            SetTotalSteps(totalCount);
			for (int i = 0; i < websites.length; i++)
			{
				// check if cancelled
				if (mCanceled)
				{
					// Canceled exit skips Stop, since Cancel itself notifies the listener once
					// mFinished is true.
					mFinished = true;
					return;
				}
				
				Iterator urls = websites[i].GetURLs().iterator();
				while (urls.hasNext())
				{
					// check if cancelled
					if (mCanceled)
					{
						mFinished = true;
						return;
					}
				
					WebsiteURL entry = (WebsiteURL) urls.next();
			
					try
					{
						// The URL is the domain (with its scheme) plus the entry path, as the downloader takes it.
						String url = websites[i].GetDomain() + "/" + entry.GetURL();
						SetMessage(url);
						
						// fetch
						WayBackSnapshotFetcher fetcher = new WayBackSnapshotFetcher(url, mSinceDate);
						// The fetcher calls SetTotalNumber and Increment on the worker thread and
						// checks IsCanceled between downloads.
						fetcher.analyze(WayBackInTimeMachineProgress.this);
						
						// update
						FinishURL();
					}
					catch (Exception e)
					{
						AbstractApplication.log(Level.INFO,
							"Could not create analyzer for page: " +
							entry.GetURL(), e);
					}
				}
			}
			mFinished = true;
			Stop();
		}
	}
    
    
    /**
     * Resets the snapshot bar for the next URL; called from the worker thread.
     */
    public void SetTotalNumber(int total)
    {
        mProgressBar1.setMaximum(total);
        mProgressBar1.setValue(0);
        
        mProgressLabel1.setText(LocalizedStrings.format(AbstractApplication.getResourceBundle(),
            "kw.wbtm.progress",Integer.toString(0),Integer.toString(total)));
    }
    
    public void Increment()
    {
        mProgressBar1.setValue(mProgressBar1.getValue()+1);
        
        mProgressLabel1.setText(LocalizedStrings.format(AbstractApplication.getResourceBundle(),
            "kw.wbtm.progress",Integer.toString(mProgressBar1.getValue()),
            Integer.toString(mProgressBar1.getMaximum())));
    }
}
