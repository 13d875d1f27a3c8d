/*
 * Shows one email message as a header above a read-only, word-wrapped body. The header is built in
 * two forms, a full grid with subject, from, to, cc and bcc, and a one-line strip with subject and
 * from. Only one form is attached at a time: it is chosen from AbstractApplication's expanded
 * flag, and ShowHide swaps it when either expand/collapse button is pressed. SetMessage fills
 * every header label and then hands the body to SetBody, which reads it on a background task and
 * posts the text back to the event thread. Address labels open a popup to compose to, or copy, the
 * text they show.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.ActionLabel;
import com.evdevel.util.Clipboard;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class EmailMessagePanel extends JPanel
{
    private JPanel mNormalPanel;
    private JPanel mCondensedPanel;
    
    private JButton mCollapseButton;
    private JButton mExpandButton;
    
    /**
     * Static, so one lock is shared by every panel: body reads from all panels run one at a time,
     * not only the reads from this panel.
     */
    private static Object mLock = new Object();

    /**
     * Counts body requests made by this panel, so only the most recent one sets the body text.
     */
    private int mBodyRequest;

    private ActionLabel mFrom;
    private ActionLabel mTo;
    
    private ActionLabel mCC;
    private ActionLabel mBCC;

    private JLabel mSubject;
    private JTextArea mMessageBody;
    
    private EmailClient mEmailClient;
    
    /**
     * SetMessage gives the sender to both mFrom and mFromCondensed, so either header form shows
     * the current message.
     */
    private ActionLabel mFromCondensed;
    private JLabel mSubjectCondensed;
    
    /**
     * Monospaced logical font for the body, so plain-text mail keeps its column alignment.
     */
    private final static Font kMessageBodyFont = new Font("DialogInput", Font.PLAIN, 12);

    public EmailMessagePanel(EmailClient client)
    {
        super(new BorderLayout());
        mEmailClient = client;
        
        mMessageBody = new JTextArea();
        mMessageBody.setFont(kMessageBodyFont);
        mMessageBody.setEditable(false);
        mMessageBody.setLineWrap(true);
        mMessageBody.setWrapStyleWord(true);
        
        // The flag picks bold or plain; the full-header address labels are plain, and only the
        // condensed sender below is bold.
        mFrom = new EmailActionLabel(false);
        mTo = new EmailActionLabel(false);
        mCC = new EmailActionLabel(false);
        mBCC = new EmailActionLabel(false);
        mSubject = new BoldLabel("");
        mSubjectCondensed = new JLabel();
        
        mFromCondensed = new EmailActionLabel(true);
        
        // cs is reused for every cell, so each cell sets anchor, weightx and fill again instead of
        // inheriting the previous cell's values.
        JPanel normal = new JPanel(new GridBagLayout());
        GridBagConstraints cs = new GridBagConstraints();
        
        // row 1
        cs.insets = new Insets(0, 0, 3, 3);
        cs.gridx = 0; cs.gridy = 0;
        cs.anchor = GridBagConstraints.EAST;
        
        // true gives the expanded-tree icon, since this button sits in the full header and
        // pressing it collapses.
        mCollapseButton = new ExpandCollapseButton(true);
        
        JPanel panel = new JPanel(new BorderLayout());
        // The first cell fills its column, so the button stays at the cell's left and the Subject
        // label at its right, lining up with the right-anchored labels in the rows below.
        cs.fill = GridBagConstraints.HORIZONTAL;
        panel.add(mCollapseButton, BorderLayout.WEST);
        panel.add(Box.createHorizontalStrut(3), BorderLayout.CENTER);
        panel.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.subject1") + ":"), BorderLayout.EAST);
        normal.add(panel, cs);
        
        cs.gridx ++;
        cs.anchor = GridBagConstraints.WEST;
        // Only the value column takes extra width, so resizing widens the values and leaves the
        // label column at its preferred size.
        cs.weightx = 1;
        cs.fill = GridBagConstraints.HORIZONTAL;
        normal.add(GetEmailLabelPanel(mSubject), cs);
        
        // row 2
        cs.gridx = 0; cs.gridy ++;
        cs.anchor = GridBagConstraints.EAST;
        cs.weightx = 0;
        cs.fill = GridBagConstraints.NONE;
        normal.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.from") + ":"), cs);
        
        cs.gridx ++;
        cs.anchor = GridBagConstraints.WEST;
        cs.weightx = 1;
        cs.fill = GridBagConstraints.HORIZONTAL;
        normal.add(GetEmailLabelPanel(mFrom), cs);
        
        // row 3
        cs.gridx = 0; cs.gridy ++;
        cs.anchor = GridBagConstraints.EAST;
        cs.weightx = 0;
        cs.fill = GridBagConstraints.NONE;
        normal.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.to") + ":"), cs);
        
        cs.gridx ++;
        cs.anchor = GridBagConstraints.WEST;
        cs.weightx = 1;
        cs.fill = GridBagConstraints.HORIZONTAL;
        normal.add(GetEmailLabelPanel(mTo), cs);
        
        // row 4
        cs.gridx = 0; cs.gridy ++;
        cs.anchor = GridBagConstraints.EAST;
        cs.weightx = 0;
        cs.fill = GridBagConstraints.NONE;
        normal.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "contact.history.cc") + ":"), cs);
        
        cs.gridx ++;
        cs.anchor = GridBagConstraints.WEST;
        cs.weightx = 1;
        cs.fill = GridBagConstraints.HORIZONTAL;
        normal.add(GetEmailLabelPanel(mCC), cs);
        
        // row 5
        cs.gridx = 0; cs.gridy ++;
        cs.anchor = GridBagConstraints.EAST;
        cs.weightx = 0;
        cs.fill = GridBagConstraints.NONE;
        normal.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "contact.history.bcc") + ":"), cs);
        
        cs.gridx ++;
        cs.anchor = GridBagConstraints.WEST;
        cs.weightx = 1;
        cs.fill = GridBagConstraints.HORIZONTAL;
        normal.add(GetEmailLabelPanel(mBCC), cs);

        normal.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        
        mNormalPanel = normal;
        
        // Two equal columns with a 3-pixel gap: subject on the left, sender on the right.
        JPanel condensed = new JPanel(new GridLayout(1, 2, 3, 0));
        condensed.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        
        JPanel subjectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // false gives the collapsed-tree icon; this button sits in the condensed strip and
        // pressing it expands.
        mExpandButton = new ExpandCollapseButton(false);
        subjectPanel.add(mExpandButton);
        subjectPanel.add(Box.createHorizontalStrut(3));
        subjectPanel.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.subject1") + ":"));
        subjectPanel.add(Box.createHorizontalStrut(3));
        subjectPanel.add(mSubjectCondensed);
        condensed.add(subjectPanel);
        
        JPanel fromPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fromPanel.add(new BoldLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.from") + ":"));
        fromPanel.add(Box.createHorizontalStrut(3));
        fromPanel.add(mFromCondensed);
        condensed.add(fromPanel);
        
        mCondensedPanel = condensed;
        
        // Only one header form is added; the other stays in its field so ShowHide can swap it in
        // without rebuilding.
        if (AbstractApplication.IsExpandedMessagePanel())
            add(mNormalPanel, BorderLayout.NORTH);
        else
            add(mCondensedPanel, BorderLayout.NORTH);
        // The body scrolls while the header stays fixed above it.
        add(new JScrollPane(mMessageBody), BorderLayout.CENTER);
    }

    /**
     * Flips the stored expanded flag first, so the branch below reads the new value, then replaces
     * whichever header is attached with the other one.
     */
    private void ShowHide()
    {
        AbstractApplication.SetExpandedMessagePanel(!AbstractApplication.IsExpandedMessagePanel());
        
        if (AbstractApplication.IsExpandedMessagePanel())
        {
            remove(mCondensedPanel);
            add(mNormalPanel, BorderLayout.NORTH);
            // revalidate makes the layout account for the new child; without it the old header's
            // space would remain until some other layout pass.
            revalidate();
        }
        else
        {
            remove(mNormalPanel);
            add(mCondensedPanel, BorderLayout.NORTH);
            revalidate();
        }
        updateUI();
    }
    
    /**
     * Sets every header label, including the condensed copies, before starting the body load, so
     * the header changes at once while the body arrives later.
     */
    public void SetMessage(EmailMessage msg, BodyFormat format)
    {
        mFrom.setText(msg.getFrom());
        mTo.setText(msg.getTo());
        
        mCC.setText(msg.getCc());
        mBCC.setText(msg.getBcc());
        
        mSubject.setText(msg.getSubject());
        
        mSubjectCondensed.setText(msg.getSubject());
        mFromCondensed.setText(msg.getFrom());
        
        SetBody(msg, format);
    }

    /**
     * Lines are read off the event thread, and the text is set back on it through invokeLater. If
     * a second message is set quickly, only the body of the most recently set message is applied.
     */
    private void SetBody(EmailMessage message, BodyFormat format)
    {
        // Example: if messages A and then B are set, A holds 1 and B holds 2; when A's text
        // arrives, mBodyRequest is already 2, so A's result is dropped.
        final int request = ++mBodyRequest;
        new BackgroundTask()
        {
            @Override
            public void run()
            {
                // Holding the static lock means only one body is read at a time across all panels;
                // the runnable is only posted while the lock is held and runs later on the event
                // thread.
                synchronized (mLock)
                {
                    final StringBuffer buffer = new StringBuffer();
                    String[] lines = message.getBodyLines(format);
                    // A null result leaves the buffer empty, so the body area is cleared.
                    if (lines != null)
                    {
                        for (int i = 0; i < lines.length; i++)
                        {
                            buffer.append(lines[i]);
                            // Every line gets a newline, the last one included: lines "a" and "b"
                            // become "a\nb\n".
                            buffer.append("\n");
                        }
                    }
                    
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (request != mBodyRequest)
                                return;
                            String text = buffer.toString();
                            // Detection is a case-insensitive search for <html anywhere in the
                            // text, so <HTML> counts too, and so does a plain-text mail that
                            // contains that string.
                            boolean isHtml = (text.toLowerCase().indexOf("<html") != -1);
                            if (isHtml)
                            {
                                // Breaks next to an existing newline are folded into it first, so
                                // "a<br>\nb" becomes "a\nb" rather than "a\n\nb"; only then are
                                // the remaining bare breaks turned into newlines.
                                text = text.replaceAll("\n\\s*<br>", "\n");
                                text = text.replaceAll("<br>\\s*\n", "\n");
                                text = text.replaceAll("<br>", "\n");
                                // Tags are stripped before entities are unescaped, so escaped text
                                // such as &lt;b&gt; stays visible as text.
                                text = text.trim();
                                text = UrlUtils.stripTags(text);
                                text = UrlUtils.unescapeHtml(text);
                            }
                            mMessageBody.setText(text);
                            // Moves the caret to the start so the scroll pane shows the top of the
                            // message, rather than following the caret to the end of the inserted
                            // text.
                            mMessageBody.setCaretPosition(0);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Wraps a label in a left-aligned, gapless flow panel so the label keeps its preferred width
     * at the left of a cell that stretches horizontally.
     */
    private JPanel GetEmailLabelPanel(JLabel label)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(label);
        return panel;
    }
    
    /**
     * Builds a Dialog-family font of the given style and size; callers pass the size of the
     * component's current font, so only the family and weight change.
     */
    private Font GetDialogFont(boolean bold, int size)
    {
        return new java.awt.Font("Dialog", bold ? Font.BOLD : Font.PLAIN, size);
    }

    /**
     * Label in bold Dialog at the look-and-feel's default label size.
     */
    class BoldLabel extends JLabel
    {
        public BoldLabel(String text)
        {
            super(text);
            setFont(EmailMessagePanel.this.GetDialogFont(true, getFont().getSize()));
        }
    }

    /**
     * Borderless 14 by 14 icon button that calls ShowHide on click; state true shows the
     * look-and-feel's expanded tree icon, false its collapsed one.
     */
    class ExpandCollapseButton extends JButton
    {
        public ExpandCollapseButton(boolean state)
        {
            setMargin(new Insets(1, 1, 1, 1));
            setPreferredSize(new Dimension(14, 14));
            setSize(new Dimension(14, 14));
            // Not focusable, so clicking it leaves keyboard focus where it was, such as in the
            // body text.
            setFocusable(false);
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setOpaque(false);
            
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    ShowHide();
                }
            });
            
            if (!state)
                setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            else
                setIcon(UIManager.getIcon("Tree.expandedIcon"));
        }
    }

    /**
     * Address label whose action opens a popup with compose-to and copy commands; the popup is
     * rebuilt on each action, and both commands read the label's full text when the item is
     * chosen.
     */
    class EmailActionLabel extends ActionLabel
    {
        @Override
        public void PerformAction()
        {
            JPopupMenu popup = new JPopupMenu();
            
            JMenuItem menuItem = new JMenuItem(Messages.getString(AbstractApplication.GetResourceBundle(), "compose.mail.to"));
            menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // getText resolves to the enclosing label, since ActionListener has no such
                    // method.
                    mEmailClient.composeTo(getText());
                }
            });
            popup.add(menuItem);
            
            menuItem = new JMenuItem(Messages.getString(AbstractApplication.GetResourceBundle(), "copy.email.address"));
            menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    Clipboard.setText(getText());
                }
            });
            popup.add(menuItem);
            
            // An x of 0 and a y equal to the label height put the popup's top-left corner at the
            // label's bottom-left.
            popup.show(this, 0, getHeight());
        }
        /**
         * Starts empty; the text arrives through setText in SetMessage.
         */
        public EmailActionLabel(boolean bold)
        {
            super("");
            setFont(EmailMessagePanel.this.GetDialogFont(bold, getFont().getSize()));
        }
    }
}
