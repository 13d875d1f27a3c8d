/*
 * Drives a keyword analysis run and shows its progress. Analyze starts a worker thread that
 * downloads each URL of the given websites through SiteDownloader and saves each result into the
 * project. Meanwhile the panel shows the current address and a page counter, updated through
 * SwingUtilities.invokeLater. The worker and the Cancel button share two volatile flags: mCanceled
 * is checked before each site and page, and mFinished is set just before the worker returns.
 * Completion reaches the AnalysisCallback from Stop on a normal end, or from Cancel once the
 * worker stops.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.keywordanalyzer.wayback.WayBackProgressCallback;
import com.evdevel.project.AbstractProject;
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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class KeywordAnalyzerProgress extends JPanel implements WayBackProgressCallback
{
	private AbstractProject mProject;

	private JButton mCancel;

	private AnalysisCallback mListener;

	private volatile boolean mCanceled = false;
	private volatile boolean mFinished = false;

	private JProgressBar mProgressBar;

	private JLabel mCurrentURLLabel;
	private JLabel mProgressLabel;
	
	/**
	 * This is the total number of URLs across all sites, used as the bar maximum and as the
	 * percentage divisor.
	 */
	private int mTotalSteps;

	public static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

	public KeywordAnalyzerProgress( AbstractProject project, AnalysisCallback listener )
	{
		mProject = project;
		mListener = listener;

		mCancel = new JButton( AbstractUserInterface.cancelLabel );
		mCancel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Cancel waits for the worker, so it runs off the event thread.
				new GroupThread( new Runnable()
				{
					public void run()
					{
						Cancel();
					}
				} ).start();
			}
		} );
		
		setBorder( BorderFactory.createTitledBorder( LocalizedStrings.format( mStrBundle, "kw.analysis.pr" ) ) );

		BuildDialog();
	}

	public boolean IsCanceled()
	{
		return mCanceled;
	}

	private void BuildDialog()
	{
		mCurrentURLLabel = new JLabel();
		mProgressBar = new JProgressBar();
		mProgressLabel = new JLabel();

		JPanel content = this;
		content.setLayout( new BorderLayout() );
		JPanel mP = new JPanel( new GridBagLayout() );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mP.add( mCurrentURLLabel, gbc );

		gbc.gridy++;
		mP.add( mProgressBar, gbc );

		gbc.gridy++;
		mP.add( mProgressLabel, gbc );
		content.add( mP, BorderLayout.CENTER );
		mP = new JPanel( new FlowLayout() );
		mP.add( mCancel );
		content.add( mP, BorderLayout.SOUTH );
	}

	public void Analyze( Website[] websites )
	{
		Thread thread = new AnalysisThread( websites );
		thread.start();
	}

	/**
	 * Sets the cancel flag and then blocks, polling every 500 ms, until the worker thread reaches
	 * its next check and sets mFinished. The Cancel button calls this on a thread of its own.
	 */
	public void Cancel()
	{
		mCanceled = true;
		WaitToFinish();
		
		if( mListener != null )
			mListener.onComplete();
	}

	private void WaitToFinish()
	{
		while( !mFinished )
		{
			try
			{
				Thread.sleep( 500 );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	/**
	 * Returns without reporting after a cancel, since Cancel makes the callback itself. Otherwise
	 * it waits for mFinished and then calls onComplete.
	 */
	public void Stop()
	{
		if ( mCanceled )
			return;

		WaitToFinish();

		if( mListener != null )
			mListener.onComplete();
	}

	private void SetTotalSteps( int total )
	{
		mTotalSteps = total;
		mProgressBar.setMaximum( mTotalSteps );
	}

	private void SetMessage( final String message )
	{
		SwingUtilities.invokeLater( new Runnable(){

			public void run()
			{
				mCurrentURLLabel.setText( LocalizedStrings.format( mStrBundle, "kw.analysis.progress", message ) );
				// The percentage uses integer division on the number of finished pages, so 3 of 12
				// gives 25. mTotalSteps is at least 1 here, because a message is only posted for
				// an existing URL.
				mProgressLabel.setText( LocalizedStrings.format( mStrBundle, "kw.analysis.progress1", Integer.toString( mProgressBar.getValue() ), Integer.toString( mTotalSteps ), Integer.toString( mProgressBar.getValue() * 100 / mTotalSteps ) ) );
			}
		});
	}

	private void FinishURL()
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// This runs on the event thread, so the increments from successive pages are
				// applied one after another.
				mProgressBar.setValue( mProgressBar.getValue() + 1 );
			}
		} );
	}

	/**
	 * SiteDownloader receives this panel as its WayBackProgressCallback, but this method and
	 * Increment ignore its reports, so the bar moves only once per finished page.
	 */
	public void SetTotalNumber( int total )
	{
	}

	public void Increment()
	{
	}

	private class AnalysisThread extends GroupThread
	{
		private Website[] websites;

		public AnalysisThread( Website[] websites )
		{
			this.websites = websites;
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep( 1000 );
			}
			catch ( InterruptedException ex1 )
			{
			}

			// With null input the thread sets mFinished and then calls Stop, so Stop returns
			// without polling.
			if( websites == null )
			{
				mFinished = true;
				Stop();
				return;
			}
			
			int totalPages = 0;
			
			// The URL counts of all sites are summed first, so the bar maximum is set before any
			// download starts.
			for( int i = 0; i < websites.length; i++ )
				totalPages += websites[i].GetURLs().size();

			SetTotalSteps( totalPages );
			// Credentials are cleared once per run, before the first download.
			SiteDownloader.clearCredentials();
			for ( int i = 0; i < websites.length; i++ )
			{
				// Setting mFinished before returning lets the polling loop in Cancel end.
				if( mCanceled )
				{
					mFinished = true;
					return;
				}

				Iterator justLinks = websites[i].GetURLs().iterator();
				while ( justLinks.hasNext() )
				{
					if( mCanceled )
					{
						mFinished = true;
						return;
					}

					WebsiteURL link = (WebsiteURL) justLinks.next();
					SiteDownloader sD = null;
					try
					{
						// The page address is the site domain, then a slash, then the stored URL
						// path.
						String address = websites[i].GetDomain() + "/" + link.GetURL();

						SetMessage( address );
						sD = new SiteDownloader( link.GetId(), address, true );
						sD.download( KeywordAnalyzerProgress.this );

						FinishURL();
						mProject.saveKeywordAnalysisReport( sD );
					}
					catch ( Exception e )
					{
						AbstractApplication.log( Level.INFO, "Could not create analyzer for page: " + link.GetURL(), e );
					}
				}
			}

			// mFinished must be set before Stop is called, so that its wait returns at once.
			mFinished = true;
			Stop();
		}
	}
}
