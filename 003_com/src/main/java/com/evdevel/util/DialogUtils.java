/*
 * Hides or disposes a Swing dialog. On systems other than Mac the call runs at once on the calling
 * thread. On Mac, a GroupThread first waits about 50 ms and then queues the call on the event
 * dispatch thread, so the caller returns before the dialog changes.
 */
package com.evdevel.util;

import com.evdevel.GroupThread;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class DialogUtils
{
	public static void hideDialog(final JDialog dialog)
	{
		if (!OsDetector.isMac())
		{
			dialog.setVisible(false);
		}
		else
		{
			Runnable threadBody = new Runnable()
			{
				public void run()
				{
					try
					{
						// An interrupted or failed sleep is ignored, and the dialog is still
						// hidden.
						Thread.sleep(50);
					}
					catch (Exception ignore)
					{
					}
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							dialog.setVisible(false);
						}
					});
				}
			};
			GroupThread thread = new GroupThread(threadBody);
			thread.start();
		}
	}

	public static void disposeDialog(final JDialog dialog)
	{
		if (!OsDetector.isMac())
		{
			dialog.dispose();
		}
		else
		{
			Runnable threadBody = new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(50);
					}
					catch (Exception ignore)
					{
					}
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							dialog.dispose();
						}
					});
				}
			};
			GroupThread thread = new GroupThread(threadBody);
			thread.start();
		}
	}
}
