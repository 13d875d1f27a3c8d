/*
 * Shows log records in a status label one at a time, paced by a Swing timer. publish and
 * setCustomText queue work and start the timer. Each tick shows the next queued record in a color
 * set by its level, or, once the queue is empty, restores the custom or default text and stops the
 * timer. Warnings and severe records also open a message dialog, and a repeat of the same message
 * within ten seconds is skipped. The queue, timer and last-shown time are shared between logging
 * threads and timer ticks, so the methods that touch them are synchronized.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A logging handler that manages
 * a simple label.
 */
public class StatusLabelHandler extends Handler
{
    /**
     * Base time a record stays on screen; it shrinks as the backlog grows.
     */
    private static final int DELAY_BASE_MS = 3000;
    private static final int TIMER_INTERVAL_MS = 100;

    private final JFrame frame;
    private final JLabel label;
    private final String defaultText;
    /**
     * When set, this replaces the default text each time the queue drains.
     */
    private String customText; // Custom text

    private LinkedList pendingRecords;
    private Timer timer;
    private long lastShownTime;
    /**
     * Last record that opened a dialog, kept so repeats can be skipped.
     */
    private LogRecord lastRecord;

    public StatusLabelHandler(JFrame frame, JLabel label, String defaultText)
    {
        this.frame = frame;
        this.label = label;
        this.defaultText = defaultText;

        refreshLabel();
    }

    public synchronized void setCustomText(String text)
    {
        this.customText = text;
        // Queuing nothing only starts the timer, so the new text appears on the first tick that
        // finds the queue empty.
        enqueue(null);
    }

    public void flush()
    {
    }

    public void publish(LogRecord rec)
    {
        if (!isLoggable(rec))
        {
            return;
        }

        enqueue(rec);
    }

    public void close() throws SecurityException
    {
    }

    private String formatMessage(LogRecord rec)
    {
        return LocalizedStrings.format(rec.getResourceBundle(), rec.getMessage(), rec.getParameters());
    }

    private Color colorFor(LogRecord rec)
    {
        Color c = Color.black;

        if (rec != null)
        {
            if (rec.getLevel() == Level.SEVERE)
            {
                c = Color.red;
            }
            else if (rec.getLevel() == Level.WARNING)
            {
                c = Color.yellow;
            }
        }

        return c;
    }

    private synchronized void enqueue(LogRecord rec)
    {
        if (rec != null)
        {
            if (pendingRecords == null)
            {
                pendingRecords = new LinkedList();
            }
            pendingRecords.addLast(rec);
        }

        // The timer is created once and restarted whenever it has stopped. An initial delay of 0
        // makes the first tick immediate.
        if (timer == null)
        {
            ActionListener action = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    showNext();
                }
            };

            timer = new Timer(TIMER_INTERVAL_MS, action);

            timer.setInitialDelay(0);
        }

        if (!timer.isRunning())
        {
            timer.start();
        }
    }

    private synchronized void showNext()
    {
        int n = (pendingRecords == null) ? 0 : pendingRecords.size();
        // The display time is divided by the cube of the backlog plus one. For example, n=0 keeps
        // 3000 ms, n=1 gives 375 ms, n=2 gives 111 ms and n=9 gives 3 ms.
        long delay = DELAY_BASE_MS / ((n + 1) * (n + 1) * (n + 1));
        long now = System.currentTimeMillis();

        // Ticks return here until the current record has been shown long enough. With an empty
        // queue this is the full 3000 ms, so the default text comes back only then.
        if (now - lastShownTime < delay)
        {
            return;
        }

        if (n <= 0)
        {
            timer.stop();
            refreshLabel();
        }
        else
        {
            LogRecord rec = (LogRecord) pendingRecords.removeFirst();
            this.label.setForeground(colorFor(rec));

            String text = formatMessage(rec);
            updateLabel(text);
            lastShownTime = now;
            showDialog(rec, text);
        }
    }

    private void updateLabel(String text)
    {
        // Only the first line of a multi-line message goes into the label, while the dialog gets
        // the full text.
        int n = text.indexOf('\n');

        String labelText = (n < 0) ? text : text.substring(0, n);

        label.setText(labelText);
    }

    private void showDialog(LogRecord rec, String text)
    {
        if (lastRecord != null)
        {
            // The same message id within 10 seconds of the last dialog opens no new dialog, though
            // the label still shows it.
            if (rec.getMessage().equals(lastRecord.getMessage()) && rec.getMillis() - lastRecord.getMillis() < 10000)
            {
                return;
            }
        }

        String title = null;
        Level level = rec.getLevel();
        int type = 0;

        if (level == Level.WARNING)
        {
            title = "Warning";
            type = JOptionPane.WARNING_MESSAGE;
        }
        else if (level == Level.SEVERE)
        {
            title = "Error";
            type = JOptionPane.ERROR_MESSAGE;
        }

        // Don't show dialog for info / config etc.
        if (title == null)
        {
            return;
        }

        this.lastRecord = rec;
        final String finalTitle = title;
        final int finalType = type;
        // The dialog is posted to run later, so showNext returns and releases its lock before the
        // dialog opens.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(frame, text, finalTitle, finalType);
                }
            });
    }

    private void refreshLabel()
    {
        label.setForeground(colorFor(null));
        String text = (customText == null) ? defaultText : customText;
        label.setText(text);
    }
}
