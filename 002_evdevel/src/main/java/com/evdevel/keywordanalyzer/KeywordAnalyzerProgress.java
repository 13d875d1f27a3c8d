/*
 * Swing panel that turns page groups into page analyzers on a background task, shows the progress
 * and offers a cancel button. Analyze starts AnalysisThread, which counts all pages to set the
 * bar's maximum. For each page it builds a PageAnalyzer with this panel as listener and adds it to
 * the project, with label and bar updates posted through invokeLater. The volatile flags mCanceled
 * and mFinished are shared between the task and the cancel thread. Cancel and Stop poll mFinished
 * every 500 ms and then call the listener's analysisFinished.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.keywordanalyzer.wayback.WaybackAnalysisListener;
import com.evdevel.project.ProjectContext;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Messages;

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

public class KeywordAnalyzerProgress extends JPanel implements WaybackAnalysisListener {
    private ProgressListener mListener;
    private ProjectContext mProject;
    /**
     * Both flags are volatile because the task writes them and the cancel thread polls them.
     */
    private volatile boolean mCanceled = false;
    private volatile boolean mFinished = false;
    private int mTotalSteps;
    private JLabel mCurrentURLLabel;
    private JLabel mProgressLabel;
    private JProgressBar mProgressBar;
    private JButton mCancel;

    public final static ResourceBundle mStrBundle = AbstractApplication.GetResourceBundle();

    public KeywordAnalyzerProgress(ProjectContext project, ProgressListener listener) {
        mProject = project;
        mListener = listener;

        mCancel = new JButton(AbstractUserInterface.cancelButtonText);
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Cancel runs on its own thread because WaitToFinish sleeps in a loop, which would
                // freeze the event dispatch thread if run there.
                new Thread(new Runnable() {
                    public void run() {
                        Cancel();
                    }
                }).start();
            }
        });

        setBorder(BorderFactory.createTitledBorder(Messages.get(mStrBundle, "kw.analysis.pr")));

        BuildDialog();
    }

    public boolean IsCanceled() {
        return mCanceled;
    }

    private void BuildDialog() {
        JPanel content = this;
        mCurrentURLLabel = new JLabel();
        mProgressBar = new JProgressBar();
        mProgressLabel = new JLabel();

        content.setLayout(new BorderLayout());

        JPanel northP = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        northP.add(mCurrentURLLabel, gbc);

        gbc.gridy++;
        northP.add(mProgressBar, gbc);

        gbc.gridy++;
        northP.add(mProgressLabel, gbc);

        content.add(northP, BorderLayout.CENTER);

        JPanel southPanel = new JPanel(new FlowLayout());
        southPanel.add(mCancel);

        content.add(southPanel, BorderLayout.SOUTH);
    }

    public void Analyze(PageGroup[] pages) {
        new AnalysisThread(pages).start();
    }

    /**
     * After setting the flag, this waits until the task sees it and sets mFinished, then notifies
     * the listener. The task returns without calling Stop when canceled, so this is where the
     * listener hears of a canceled run.
     */
    public void Cancel() {
        mCanceled = true;

        WaitToFinish();

        if (mListener != null) {
            mListener.analysisFinished();
        }

    }

    /**
     * Polls every 500 ms and ignores interruptions, returning only once mFinished is true.
     */
    private void WaitToFinish() {
        while (!mFinished) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException exc) {
            }
        }
    }

    public void Stop() {
        // A canceled run is reported by Cancel, so returning here keeps analysisFinished from
        // being sent again by this path.
        if (mCanceled) {
            return;
        }

        WaitToFinish();

        if (mListener != null) {
            mListener.analysisFinished();
        }

    }

    private void SetTotalSteps(int totalSteps) {
        mTotalSteps = totalSteps;
        mProgressBar.setMaximum(mTotalSteps);
    }


    /**
     * Called only inside the page loop, so mTotalSteps is at least 1. The text uses the bar value
     * before this page's FinishURL update runs, so with 8 pages the third page shows 2 of 8 and 25
     * percent by integer division.
     */
    private void SetMessage(final String rString) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mCurrentURLLabel.setText(Messages.format(mStrBundle, "kw.analysis.progress",
                        rString));
                mProgressLabel.setText(Messages.format(mStrBundle, "kw.analysis.progress1",
                        Integer.toString(mProgressBar.getValue()), Integer.toString(mTotalSteps),
                        Integer.toString((mProgressBar.getValue() * 100) / mTotalSteps)));
            }
        });
    }

    private void FinishURL() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The value is read and written inside the same event-thread runnable, so updates
                // run in the order they were posted.
                mProgressBar.setValue(mProgressBar.getValue() + 1);
            }
        });
    }

    public void Increment() {

    }

    public void SetTotalNumber(int totalNumber) {
    }

    private class AnalysisThread extends BackgroundTask {
        private PageGroup pages[];

        public AnalysisThread(PageGroup[] pages) {
            this.pages = pages;
        }

        public void run() {
            try {
                // The task waits one second before starting and ignores an interruption of that
                // wait.
                Thread.sleep(1000);
            } catch (InterruptedException exc) {
            }
            // With no groups, the task still marks itself finished and goes through Stop, so the
            // listener is notified.
            if (pages == null) {
                mFinished = true;
                Stop();
                return;
            }

            // The total counts pages across all groups, so groups of 3 and 5 pages give 8 steps.
            int toDo = 0;
            for (int i = 0; i < pages.length; i++) {
                toDo += pages[i].getPages().size();
            }

            SetTotalSteps(toDo);

            for (int i = 0; i < pages.length; i++) {
                // Cancellation is checked before each group and each page. On cancel, mFinished is
                // set so that Cancel's wait can end.
                if (mCanceled) {
                    mFinished = true;
                    return;
                }

                for (Iterator iter = pages[i].getPages().iterator(); iter.hasNext();) {
                    if (mCanceled) {
                        mFinished = true;
                        return;
                    }

                    Page page = (Page) iter.next();

                    try {
                        // The page URL is the group's base URL, a slash and the page path.
                        String url = pages[i].getBaseUrl() + "/" + page.getPath();

                        SetMessage(url);

                        PageAnalyzer analyzer = new PageAnalyzer(page.getContent(), url);
                        analyzer.setListener(KeywordAnalyzerProgress.this);

                        // The bar advances once the analyzer is built, before it is added to the
                        // project. If the constructor throws, this page never advances the bar.
                        FinishURL();

                        mProject.addAnalyzer(analyzer);

                    } catch (Exception exc) {
                        // A failing page is logged at INFO and the loop continues with the next
                        // page.
                        AbstractApplication.log(Level.INFO, "Could not create analyzer for page: "
                                + page.getPath(), exc);
                    }
                }

            }

            mFinished = true;
            Stop();
        }
    }

}
