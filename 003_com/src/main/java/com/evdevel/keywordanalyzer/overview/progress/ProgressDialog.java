/*
 * Modal dialog that shows a ProgressTable over a ProgressTableModel and lets the user cancel a
 * background job. Start launches the worker thread, then shows the dialog. The worker reports
 * progress through SetURLItems, SetPageStep and AddBadColumn, which forward to the model, and it
 * can check IsStopped. Stop sets a flag under the dialog's lock and disposes the window.
 */
package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog {

    private ProgressTableModel mModel;
    private boolean isProgressStopped = false;   

    public ProgressDialog(Frame owner) {
        super(owner, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error_report.title"), true);
        // The window's close control does nothing, so the dialog closes only through Stop, which
        // the Cancel button calls.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        mModel = new ProgressTableModel();
        ProgressTable table = new ProgressTable(mModel);
        CustomScrollPane scrollPane = new CustomScrollPane(table);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        JButton btnCancel = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.cancel"));
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Stop();
            }
        });
        JPanel buttonPane = new JPanel();
        buttonPane.add(btnCancel);
        add(buttonPane, BorderLayout.SOUTH);

        setSize(600, 350);
        setLocationRelativeTo(owner);
    }

    public void Start(Thread spellingThread) {
        // The thread must start before setVisible(true), because showing a modal dialog blocks the
        // caller until the dialog is disposed.
        if (spellingThread != null) {
            spellingThread.start();
        }

        // Moves the model's page index from -2 to -1, which marks the first row as processing.
        mModel.Start();
        this.setVisible(true);
    }

    public void SetPageStep(int pageIndex, int step) {
        mModel.SetPageStep(pageIndex, step);
    }

    public synchronized void Stop() {
        isProgressStopped = true;
        // dispose runs later on the event thread, so Stop can be called from the worker thread as
        // well as from the button.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ProgressDialog.this.dispose();
            }
        });
    }

    /**
     * Synchronized like Stop, so a flag set on the event thread is seen by the worker thread.
     */
    public synchronized boolean IsStopped() {
        return isProgressStopped;
    }   

    public void SetURLItems(ArrayList pageItems) {
        mModel.SetURLItems(pageItems);
    }   

    public boolean[] GetBadColumns() {
        return mModel.GetBadColumns();
    }

    public void AddBadColumn(int column) {
        mModel.AddBadColumn(column);
    }       
}
