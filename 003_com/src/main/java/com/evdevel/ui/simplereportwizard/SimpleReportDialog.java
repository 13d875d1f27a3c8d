/*
 * Asks the user to pick one report kind from a list of entries and confirm it with a create
 * button. The entries vector goes to a SimpleReportList whose scroll pane fills the centre. Show
 * resets the result flag, then sizes and shows the dialog. GetSelectedObject afterwards returns
 * the chosen entry only if the create button closed the dialog.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SimpleReportDialog
    extends EscapeDialog
{
    /**
     * Set only by the create button once a row is selected; Show clears it so an earlier
     * confirmation is not reused.
     */
    private boolean mOkPressed = false;

    private SimpleReportList mList;
    private JButton mOkButton;
    private JButton mCancelButton;

    public SimpleReportDialog(Vector entries)
    {
        super(
            AbstractUserInterface.getMainFrame(),
            LocalizedStrings.
                format(
                    AbstractApplication.getResourceBundle(),
                    "simple.report.title"),
            true);
        mList = new SimpleReportList(entries);
        mOkButton =
            new JButton(
                LocalizedStrings.
                    format(AbstractApplication.getResourceBundle(), "create.rep"));
        mCancelButton = new JButton(AbstractUserInterface.cancelLabel);

        mOkButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // With no row selected the dialog stays open and shows a warning, so the flag
                    // is never set without a selection.
                    if(mList.getSelectedRow() == -1)
                    {
                        JOptionPane.showMessageDialog(
                            SimpleReportDialog.this,
                            LocalizedStrings.
                                format(
                                    AbstractApplication.getResourceBundle(),
                                    "sel.report.type"),
                            LocalizedStrings.
                                format(
                                    AbstractApplication.getResourceBundle(),
                                    "warning"),
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    mOkPressed = true;
                    setVisible(false);

                }
            });

        mCancelButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    setVisible(false);
                }
            });

        JPanel buttonPanel = new JPanel(new FlowLayout());
        // Cancel is added before create, so FlowLayout places cancel on the left.
        buttonPanel.add(mCancelButton);
        buttonPanel.add(mOkButton);
        JPanel content = (JPanel)getContentPane();

        content.setLayout(new BorderLayout());
        content.add(buttonPanel, BorderLayout.SOUTH);
        content.add(mList.createScrollPane(), BorderLayout.CENTER);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public void Show()
    {
        mOkPressed = false;
        // The size is reset to 650 by 600 on each show rather than packed, so a dialog the user
        // resized reopens at that size.
        setSize(650, 600);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Returns null after cancel or any other close that skipped the create button; otherwise the
     * list's selected entry, whose existence the create button already checked.
     */
    public ReportEntry GetSelectedObject()
    {
        if(!mOkPressed)
        {
            return null;
        }
        return mList.getSelectedReport();
    }
}
