package com.evdevel.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A log handler that shows log messages in a status label, colored by the
 * log level of each message. Messages are formatted with the given resource
 * bundle. The label shows only the <b>first line</b> of a message; for
 * warning and error messages a modal dialog with the full message is shown
 * as well.
 */
public class StatusLogHandler extends java.util.logging.Handler
{
    /**
     * Base display time, which is split down by the cube of the queue length plus one.
     */
    private static final int displayWindowMillis = 3000;
    private static final int timerIntervalMillis = 100;
    
	private final JFrame parentFrame;
	private final JLabel statusLabel;
	private final String defaultText;
	private String currentText;
	private LinkedList pendingRecords;
	private Timer     timer;
	private long      lastShownTime;
	private LogRecord lastRecord;
    private ResourceBundle bundle;

	/**
	 * Create an instance.
	 */
	public StatusLogHandler(JFrame parentFrame, JLabel statusLabel,
		String defaultText, ResourceBundle bundle)
	{
		this.parentFrame = parentFrame;
		this.statusLabel = statusLabel;
		this.defaultText = defaultText;
        this.bundle = bundle;
		// The constructor sets the label directly. Later changes go through the timer.
		resetLabel();
	}

	/**
	 * Change the current status text, which is the text to be displayed
	 * when there is no text more recent. If null, the default text is used.
	 */
	public synchronized void setCurrentText(String currentText)
	{
		this.currentText = currentText;
		// A null record only starts the timer, so the label gets reset once the queue is empty.
		enqueue(null);
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void flush()
	{ }

	/**
	 * Request recording a log message.
	 */
	@Override
	public void publish(LogRecord rec)
	{
		if (!isLoggable(rec)) return;
		enqueue(rec);
	}

	/**
	 * Not implemented.
	 */
	@Override
	public void close() throws SecurityException
	{ }

	/**
	 * Format the log record using the bundle, if any. If the record does
	 * not contain a message, return the empty string.
	 */
	private String formatMessage(LogRecord rec)
	{
		if (rec == null) return "";
		String message = rec.getMessage();
		// The record's null message is replaced with an empty string, so later comparisons in
		// showDialog see "" rather than null.
		if (message == null) {rec.setMessage(""); return "";}
		return LocalizedStrings.format(bundle, message, rec.getParameters());
	}

	/**
	 * Return black, red, or yellow depending on the record's level. Return
	 * black if no record is given.
	 */
	private Color colorFor(LogRecord rec)
	{
		Color color = Color.black;
		if (rec != null)
		{
			if (rec.getLevel() == Level.SEVERE)
				color = Color.red;
			else if (rec.getLevel() == Level.WARNING)
				color = Color.yellow;
		}
		return color;
	}

	/**
	 * If rec is not null, add it to the list of pending records. Start the
	 * timer if it is not yet running. Note that no dequeuing happens in this method.
	 */
	private synchronized void enqueue(LogRecord rec)
	{
		if (rec != null)
		{
			if (pendingRecords == null)
				pendingRecords = new LinkedList();
			pendingRecords.addLast(rec);
		}
		if (timer == null)
		{
			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					processNext();
				}  
			};
			timer = new Timer (timerIntervalMillis, actionListener);
			// A zero initial delay lets the first tick run as soon as the timer starts.
			timer.setInitialDelay(0);
		}
		if (!timer.isRunning())
			timer.start(); // Can restart after it has stopped itself if no records were waiting
	}

	/**
	 * Called periodically from the timer, this method displays the next oldest
	 * record, if any, once the previous one has been shown long enough. The
	 * display time gets shorter as more records are pending. With no pending
	 * records, the timer is stopped and the label reset.
	 */
	private synchronized void processNext()
	{
		int size = (pendingRecords == null) ? 0 : pendingRecords.size();
		// Example: with 2 pending records, 3000 / 27 gives 111 ms each. With 0 pending, 3000 / 1
		// gives the full 3000 ms before the reset.
		int squareSize = (size + 1) * (size + 1) * (size + 1);
		if (squareSize == 0) squareSize = 1;    
		long millisPerMessage = displayWindowMillis / squareSize;
		long time = System.currentTimeMillis();
		// The label, including the reset to default text, waits until the last message has been
		// shown for millisPerMessage.
		if (time - lastShownTime < millisPerMessage) return;
		if (size <= 0)
		{
			timer.stop();
			resetLabel();
		}
		else
		{
			LogRecord rec = (LogRecord) pendingRecords.removeFirst();
			statusLabel.setForeground(colorFor(rec));
			String text = formatMessage(rec);
			showFirstLine(text);
			lastShownTime = time;
			// The dialog is shown for every dequeued record, and showDialog itself filters by
			// level.
			showDialog(rec, text);
		}
	}

	/**
	 * Show the first line of the given text. Assumes the text is not null.
	 */
	private void showFirstLine(String text)
	{
		int n = text.indexOf('\n');
		String firstLine = (n < 0) ? text: text.substring(0, n);
		statusLabel.setText(firstLine);
	}

	/**
	 * Show a modal dialog for warnings and errors. Does nothing for null
	 * arguments, and skips a message equal to the last shown one if it came
	 * within 10 seconds of it.
	 */
	private void showDialog(LogRecord rec, final String text)
	{
		if (rec == null || text == null) return;

            String messageText = null;
		// Only the raw message key and the record timestamps are compared, not the formatted text.
		if (lastRecord != null && (messageText = rec.getMessage()) != null &&
			messageText.equals(lastRecord.getMessage()) &&
			rec.getMillis() - lastRecord.getMillis() < 10000)
		{
			return;
		}

		final String title;

		Level level = rec.getLevel();
		final int messageType;
		if (level == Level.WARNING)
		{
			title =  LocalizedStrings.getString(bundle, "warning");
			messageType = JOptionPane.WARNING_MESSAGE;
		}
		else if (level == Level.SEVERE)
		{
              title =  LocalizedStrings.getString(bundle, "error");
              messageType = JOptionPane.ERROR_MESSAGE;
		}        
		else return; // We handle only warnings and errors here

		// lastRecord is updated only when a dialog is actually scheduled.
		if (title == null) return;
		lastRecord = rec;
		// The modal dialog is queued to run later, so the timer tick returns without blocking.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(parentFrame, text, title, messageType);
				}
			});
	}

	/**
	 * Reset the label to the default text.
	 */
	private void resetLabel()
	{
		Color color = colorFor(null);
		statusLabel.setForeground(color);
		String text = (currentText == null) ? defaultText : currentText;
		statusLabel.setText(text);
	}

}
