package com.evdevel.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Base class for all dialogs with escape.<br>
 */
public class EscapeDialog extends JDialog 
{
    /** The root pane that has the escape action */
    private JRootPane mRootPane;

    /** The stroke set for a key stroke listener */
    private KeyStroke mStroke;

    /** The action performed when ESCAPE key is hit */
    protected ActionListener mAction;

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog()
    {
        // The cast is needed to choose the Frame overload over the Dialog one when passing null.
        this((Frame)null, false);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Frame frame)
    {
        this(frame, false);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Frame frame, boolean modal)
    {
        this(frame, null, modal);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Frame frame, String title)
    {
        this(frame, title, false);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Frame frame, String title, boolean modal, boolean unused)
    {
        super(frame, title, modal);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Dialog dialog)
    {
        this(dialog, false);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Dialog dialog, boolean modal)
    {
        this(dialog, null, modal);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Dialog dialog, String title)
    {
        this(dialog, title, false);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(Dialog dialog, String title, boolean modal)
    {
        super(dialog, title, modal);
    }

    /**
     * Construct a new (initially non-visible) <code>EscapeDialog</code> instance.
     */
    public EscapeDialog(final Dialog dialog, final String title, boolean modal, boolean unused)
    {
        super(dialog, title, modal);
    }

    /**
     * mRootPane and mStroke are set in createRootPane, which JDialog calls during construction, so
     * they are present for any constructed dialog.
     */
    public void CancelEscape()
    {
        mRootPane.unregisterKeyboardAction(mStroke);
    }

    /**
     * Registers the same action and stroke again after CancelEscape; registering a keystroke
     * replaces any earlier binding for it.
     */
    public void SetEscape()
    {
        mRootPane.registerKeyboardAction(mAction, mStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Process ESCAPE key<br>
     * Current dialog is made invisible by default<br>
     * can be overwritten by other implementations
     */
    protected void DoEscape()
    {
        // This only hides the dialog and does not dispose it, so the dialog can be shown again.
        setVisible(false);
    }

    /**
     * Verifies when escape action has taken place
     */
    protected void processWindowEvent(WindowEvent e)
    {
        // Closing the window goes through the same DoEscape path as the Escape key, so subclasses
        // that override DoEscape handle both.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            DoEscape();
        }
        // The superclass still applies its default close operation after DoEscape has run.
        super.processWindowEvent(e);
    }

    /**
     * Create a new Root pane with Escape action listener
     */
    protected JRootPane createRootPane()
    {
        // JDialog calls this from its constructor before the subclass field initializers run, so
        // these fields are assigned here rather than in declarations.
        mRootPane = new JRootPane();
        mAction = new EscapeAction();
        mStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
        mRootPane.registerKeyboardAction(mAction, mStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return mRootPane;
    }

    /**
     * Class used by escape action listener
     */
    protected class EscapeAction implements ActionListener
    {
        /**
         * Implement the action performed.
         */
        public void actionPerformed(ActionEvent e)
        {
            DoEscape();
        }
    }
}
