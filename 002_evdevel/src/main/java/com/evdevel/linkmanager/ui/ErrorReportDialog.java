package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The error report of an unexpected exception (Application.ShowErrorReport), or of a project (the
 * main window's error report: the project and the program's log): the report text is shown to the
 * user, who can copy it to send it to support.
 */
public class ErrorReportDialog
{
    private final String error;
    private final boolean async;
    private final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    /**
     * @param error the report text (the exception and its stack trace)
     * @param async whether the report is shown later on the event thread rather than at once
     */
    public ErrorReportDialog(String error, boolean async)
    {
        this.error = error;
        this.async = async;
    }

    /**
     * @param project the open project, null when none
     * @param ui the main window
     * @param showDialog whether the report is shown at once (else later on the event thread)
     */
    public ErrorReportDialog(Project project, UserInterface ui, boolean showDialog)
    {
        // With no project the report is only the log. The showDialog flag is inverted into async,
        // so passing false defers the dialog to the event thread.
        this((project != null ? "Project: " + project.getName() + " (" + project.getLocation() + ")\n\n" : "")
                + readLog(), !showDialog);
    }

    /**
     * The program's log file (global.log in the data folder), empty when there is none.
     */
    private static String readLog()
    {
        StringBuffer log = new StringBuffer();
        // The log lives in the application folder under the shared global log name. A missing file
        // adds nothing to the report and is not an error.
        File file = new File(AbstractApplication.GetApplicationFolder(), ApplicationBase.globalLogFileName);
        if (!file.isFile())
        {
            return "";
        }
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null)
            {
                log.append(line).append('\n');
            }
        }
        catch (IOException e)
        {
            // A read failure keeps the lines read so far and ends the text with the exception's
            // message, so the report still shows what could be read.
            log.append(e.getMessage());
        }
        finally
        {
            if (in != null)
            {
                // A failure to close is ignored, since the text has already been collected.
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return log.toString();
    }

    public Action getReportAction()
    {
        return new AbstractAction(LocalizedStrings.getString(bundle, "error.reporting"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // When async, show is queued behind the current event, so the dialog opens after
                // this event finishes. Otherwise it opens inside this call.
                if (async)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            show();
                        }
                    });
                }
                else
                {
                    show();
                }
            }
        };
    }

    private void show()
    {
        // The dialog is modal on the main frame, so the setVisible call at the end blocks until
        // the dialog is closed.
        final JDialog dialog = new JDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(bundle, "error_report.title"), true);
        JTextArea text = new JTextArea(error, 15, 60);
        text.setEditable(false);
        // The caret is put at 0 so the scroll pane opens at the start of the report, not at its
        // end.
        text.setCaretPosition(0);
        JButton copy = new JButton(LocalizedStrings.getString(bundle, "button.copy"));
        copy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Copying takes the whole report, whatever is selected in the text area.
                SystemHelper.copyToClipboard(error);
            }
        });
        JButton close = new JButton(LocalizedStrings.getString(bundle, "button.close"));
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(copy);
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(new JScrollPane(text), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        dialog.setVisible(true);
    }
}
