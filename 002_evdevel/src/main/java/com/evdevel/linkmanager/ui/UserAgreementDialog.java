/*
 * Shows the licence text in a read-only, word-wrapped text area inside a modal dialog. The buttons
 * depend on the mode: Accept and Cancel when the user is asked, or only Close when the text is
 * just for reading. Each button stores its result code in the shared result field and then
 * disposes the dialog. Because the dialog is modal, setVisible(true) returns only after that, so
 * the caller can read the result right away.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The licence agreement of the program: before a licence is registered the user accepts it or
 * cancels (setVisible(true), then getResult(); or showDialog()); from the help menu it is only
 * read (getAction()).
 */
public class UserAgreementDialog extends JDialog
{
    private static final int ACCEPT_RESULT = 0;
    private static final int CANCEL_RESULT = 1;

    private final Frame owner;
    private final ResourceBundle bundle = AbstractApplication.getResourceBundle();
    /**
     * The field starts as cancel, so closing the window with its frame button, without pressing a
     * button, reads as not accepted.
     */
    private int result = CANCEL_RESULT;

    public UserAgreementDialog(Frame owner)
    {
        this(owner, true);
    }

    /**
     * With ask false the dialog has only a Close button. Only getAction creates one in that mode,
     * for reading.
     */
    private UserAgreementDialog(Frame owner, boolean ask)
    {
        super(owner, true);
        this.owner = owner;
        setTitle(LocalizedStrings.getString(bundle, "user.agreement.title"));
        JTextArea text = new JTextArea(LocalizedStrings.getString(bundle, "user.agreement.text"), 20, 60);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        // Putting the caret at 0 makes the scroll pane open at the top of the text rather than at
        // its end.
        text.setCaretPosition(0);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (ask)
        {
            buttons.add(button("button.accept", ACCEPT_RESULT));
        }
        // Cancel and Close both record CANCEL_RESULT. Only Accept can make showDialog return true.
        buttons.add(button(ask ? "button.cancel" : "button.close", CANCEL_RESULT));
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(new JScrollPane(text), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(owner);
    }

    private JButton button(String key, final int value)
    {
        JButton button = new JButton(LocalizedStrings.getString(bundle, key));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The result is stored before dispose, so it is already set when the modal
                // setVisible call returns.
                result = value;
                dispose();
            }
        });
        return button;
    }

    /**
     * Shows the agreement; returns whether it was accepted.
     */
    public boolean showDialog()
    {
        // Resetting here keeps an earlier Accept on this same dialog from counting when the window
        // is closed by its frame.
        result = CANCEL_RESULT;
        setVisible(true);
        return result == ACCEPT_RESULT;
    }

    /**
     * The choice of the last showing: accepted, or getCancelResult().
     */
    public int getResult()
    {
        return result;
    }

    public int getCancelResult()
    {
        return CANCEL_RESULT;
    }

    /**
     * The action that shows the agreement to read.
     */
    public Action getAction()
    {
        return new AbstractAction(LocalizedStrings.getString(bundle, "user.agreement.menu"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Each menu use builds a new read-only dialog with the same owner. Its result is
                // never read.
                new UserAgreementDialog(owner, false).setVisible(true);
            }
        };
    }
}
