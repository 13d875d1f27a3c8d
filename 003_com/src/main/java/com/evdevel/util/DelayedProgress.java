package com.evdevel.util;

import java.awt.Component;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Display a progress monitor if a calculate method takes too long.
 */
public class DelayedProgress {

    /**
     * A child made through the private constructor points at the root progress and shares its
     * start time and dialog.
     */
    private DelayedProgress parent;
    private ProgressDialog dialog;
    private String title, message;
    private Component parentComponent;
    private long startTime;
    private int delayMillis = 1000;
    private int thresholdMillis = 50;
    private int minimum = 0;
    private int maximum = 100;
    private int lastProgress;
    private int step;
    private ResourceBundle bundle;

    /**
     * Create a new progress that may display a progress monitor, if
     * requested.
     *
     * @param parentComponent the parent component
     * @param title the dialog title
     * @param message the message
     * @param bundle the resource bundle
     */
    public DelayedProgress(Component parentComponent, String title,
            String message, ResourceBundle bundle) {
        this(parentComponent, title, message, null, bundle);
    }
    
    /**
     * Create a new progress that may display a progress monitor, if
     * requested.
     *
     * @param parentComponent the parent component
     * @param title the dialog title
     * @param message the message
     * @param parent the underlying progress 
     * @param bundle the resource bundle
     */
    private DelayedProgress(Component parentComponent, String title,
            String message, DelayedProgress parent, ResourceBundle bundle) {
        this.parentComponent = parentComponent;
        this.bundle = bundle;
        // at most 100 updates over the whole range
        step = (maximum - minimum) / 100;
        if (step < 1) {
            step = 1;
        }
        this.title = title;
        this.message = message;
        if (parent != null) {
            // A child's parent field always holds a root, so this walks at most one level, and
            // every progress in a chain refers to the same root.
            this.parent = parent.parent != null ? parent.parent : parent;
            startTime = this.parent.startTime;
            dialog = this.parent.dialog;
        } else {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Set the progress, from the minimum to the maximum value.
     * Once the delay has passed and the estimated total time
     * reaches the threshold, a progress monitor is displayed.
     * Reaching the maximum closes the monitor.
     *
     * @param progress the current progress
     */
    public void setProgress(final int progress) {
        
        // Any value at or above maximum closes the dialog, even one never shown, and clears it for
        // later calls.
        if (progress >= maximum) {
            close();
            return;
        }
        // With step 1, the first call with 0 and any repeated or lower value are dropped, because
        // lastProgress starts at 0.
        if (progress < lastProgress + step) {
            // ignore some steps, progress updating is slow so
            // updating the dialog too often just slows things down
            return;
        }
        lastProgress = progress;
        if (dialog != null) {
            // already displaying the progress monitor
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (dialog == null) {
                        // closed in the meantime
                        return;
                    }
                    dialog.setProgress(progress);
                }
            });
            return;
        }
        // opening the progress monitor dialog is rather slow,
        // so it is better avoiding to do that if possible;
        // at first, it is only estimated how long the whole operation
        // would take if it would be linear

        long millis = (int) (System.currentTimeMillis() - startTime);
        if (millis < delayMillis) {
            // wait at least the delay
            return;
        }

        int total;

        if (progress > minimum) {
            // This is a linear estimate of the whole run. For example, 1200 ms elapsed at progress
            // 20 of 0..100 gives 1200*100/20 = 6000 ms.
            total = (int) (millis * (maximum - minimum) / (progress - minimum));
        } else {
            // At the minimum there is no rate to project. The estimate equals the threshold, so
            // the dialog opens once the delay has passed.
            total = thresholdMillis; // not that fast...
        }

        if (total >= thresholdMillis) {
            Frame parentFrame = JOptionPane.getFrameForComponent(parentComponent);
            // The field is set at once, so later calls take the update branch even before the
            // dialog becomes visible.
            dialog = new ProgressDialog(parentFrame, title, false, bundle);
            if(message != null) {
                dialog.setMessage(message);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (dialog == null) {
                        // progress was closed in the meantime
                        return;
                    }
                    dialog.setProgress(progress);
                    // Made modal only here, on the event thread. The thread calling setProgress
                    // never waits for the modal dialog to be hidden.
                    dialog.setModal(true);
                    dialog.setVisible(true);
                }
            });
        }
    }

    /**
     * Close the progress dialog
     */
    public void close() {
        if(dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * Get the minimum value.
     *
     * @return the minimum value
     */
    public int getMinimum() {
        return minimum;
    }

    /**
     * Set the minimum value.
     *
     * @param min the new minimum value
     */
    public void setMinimum(int min) {
        // step is not recomputed; it keeps the value set in the constructor.
        this.minimum = min;
    }

    /**
     * Get the maximum value.
     *
     * @return the maximum value
     */
    public int getMaximum() {
        return maximum;
    }

    /**
     * Set the maximum value.
     *
     * @param max the new maximum value
     */
    public void setMaximum(int max) {
        this.maximum = max;
    }

    /**
     * Set the delay in milliseconds. The progress dialog
     * will not appear before this many milliseconds have elapsed.
     *
     * @param millis the delay
     */
    public void setDelay(int millis) {
        delayMillis = millis;
    }

    /**
     * The delay before the progress monitor is started.
     *
     * @return the delay in milliseconds
     */
    public int getDelay() {
        return delayMillis;
    }

    /**
     * Set the threshold in milliseconds. If the operation is
     * estimated to finish within this many milliseconds, the progress
     * dialog will not appear.
     *
     * @param millis the threshold value
     */
    public void setThreshold(int millis) {
        thresholdMillis = millis;
    }

    /**
     * The threshold value for the progress monitor to start.
     *
     * @return the threshold in milliseconds
     */
    public int getThreshold() {
        return thresholdMillis;
    }

    /**
     * The note text
     *
     * @param note the new text
     */
    public void setNote(String note) {
        if(dialog != null) {
            dialog.setNote(note);
        }
    }

    /**
     * The message text
     *
     * @param message the new text
     */
    public void setMessage(String message) {
        if(dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * If the dialog was canceled.
     *
     * @return if the task was canceled, false if there is no dialog
     */
    public boolean isCanceled() {
        if(dialog == null) {
            return false;
        }
        return dialog.isCanceled();
    }
    
    /**
     * The dialog, if there is any
     *
     * @return the dialog
     */
    public ProgressDialog getDialog() {
        return dialog;
    }
}
