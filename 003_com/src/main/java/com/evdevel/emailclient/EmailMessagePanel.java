/*
 * Shows one email: a header area that switches between a full grid (subject, from, to, cc and a
 * fifth row) and a one-line condensed form, and a read-only body area below it. SetMessage fills
 * the labels of both header forms, then SetBody loads the body on a background GroupThread under a
 * lock shared by all panels. The finished text is handed to the event thread, where a per-panel
 * request counter drops results from older requests and HTML-looking bodies are turned into plain
 * text. The expand/collapse buttons call ShowHide, which flips the application-wide expanded flag
 * and swaps the two headers; the constructor reads the same flag to pick the first header. Address
 * labels open a popup to compose to the address or copy it.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.ActionLabel;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;
import com.evdevel.util.TextEscaper;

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

/*
 * This is the panel that displays the contents of an email.
 */
public class EmailMessagePanel extends JPanel {
    //panel displayed when the view is expanded
    private JPanel mNormalPanel;

    //panel displayed when the view is condensed
    private JPanel mCondensedPanel;

    //button used for the small panel that toggles
    //displaying of the expanded and condensed views
    private JButton mCollapseButton;

    //button used for the small panel that toggles
    //displaying of the expanded and condensed views
    private JButton mExpandButton;

    //used to make sure only one message body is loaded at a time
    private static Object mLock = new Object();

    //counts the body loads of this panel, so only the latest one sets the body text
    private int mBodyRequest;

    /**
     * Clickable address label in the full header; clicking it opens the compose/copy popup built
     * in EmailActionLabel.
     */
    private ActionLabel mFrom;

    private ActionLabel mTo;

    private ActionLabel mCC;

    private ActionLabel mBCC;

    /**
     * Bold subject text in the full header grid; mSubjectCondensed carries the same text for the
     * condensed header.
     */
    private JLabel mSubject;

    /**
     * Read-only, word-wrapped body area inside a scroll pane; only the event-thread callback in
     * SetBody writes its text.
     */
    private JTextArea mMessageBody;

    /**
     * Target of the composeTo call made from the address popup menu.
     */
    private EmailClient mEmailClient;

    /**
     * Bold sender label of the condensed header, always set to the same text as mFrom.
     */
    private ActionLabel mFromCondensed;

    private JLabel mSubjectCondensed;

    //the font used for the body of the email message
    private static final Font kMessageBodyFont;

    //just a bolded label with Dialog font
    class BoldLabel extends JLabel {
        /**
         * Keeps the point size of the look-and-feel's default label font and only swaps in a bold
         * Dialog face.
         */
        public BoldLabel(String text) {
            super(text);
            setFont(GetDialogFont(true, getFont().getSize()));

        }
    }

    //just a label that you can click on to get a action menu 
    class EmailActionLabel extends ActionLabel {

        @Override
        public void PerformAction() {
            // A new menu is built on every click, and each item reads getText() only when chosen,
            // so it acts on the address the label shows at that moment.
            JPopupMenu popupMenu = new JPopupMenu();

            JMenuItem item1 = new JMenuItem(
                            LocalizedStrings
                                            .getString(
                                                            AbstractApplication
                                                                            .getResourceBundle(),
                                                            "compose.mail.to"));
            item1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionevent) {
                    mEmailClient.composeTo(getText());
                }
            });
            popupMenu.add(item1);

            JMenuItem item2 = new JMenuItem(
                            LocalizedStrings
                                            .getString(
                                                            AbstractApplication
                                                                            .getResourceBundle(),
                                                            "copy.email.address"));
            item2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionevent) {
                    SystemHelper.copyToClipboard(getText());
                }
            });
            popupMenu.add(item2);

            // Anchored at the label's lower-left corner, so the menu opens just below the address.
            popupMenu.show(EmailActionLabel.this, 0, getHeight());

        }

        /**
         * Starts empty, and SetMessage fills the text; passing true gives the bold sender label
         * used in the condensed header.
         */
        public EmailActionLabel(boolean bold) {
            super("");
            setFont(GetDialogFont(bold, getFont().getSize()));
        }
    }

    //this is the small expand/collapse button
    //its icon shows which of the two states
    //it is for
    class ExpandCollapseButton extends JButton {

        /**
         * The true instance sits in the full header and the false one in the condensed header, and
         * both call ShowHide. The empty border, unfilled content area and 14x14 size leave only
         * the tree icon visible, and the button never takes keyboard focus.
         */
        public ExpandCollapseButton(boolean expanded) {
            setMargin(new Insets(1, 1, 1, 1));
            setPreferredSize(new Dimension(14, 14));
            setSize(new Dimension(14, 14));
            setFocusable(false);
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setOpaque(false);
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent actionevent) {
                    ShowHide();
                }
            });

            if (!expanded) {
                setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            } else {
                setIcon(UIManager.getIcon("Tree.expandedIcon"));
            }

        }
    }

    //returns the font that is to be used
    private Font GetDialogFont(boolean bold, int point) {
        // Dialog is a Java logical font that the runtime maps to a real system font.
        return new Font("Dialog", bold ? Font.BOLD : Font.PLAIN, point);
    }

    //this is called when the user clicks the expand/collapse button
    //performs the expand/collapse
    private void ShowHide() {
        // The flag is flipped first and then read back, so the header that gets added matches the
        // new value; the constructor reads the same flag, so panels built later open in this
        // state.
        AbstractApplication
                        .SetExpandedMessagePanel(!AbstractApplication
                                        .IsExpandedMessagePanel());

        if (AbstractApplication.IsExpandedMessagePanel()) {
            // The old header is removed from this container before the other one goes into NORTH,
            // so only one of the two is ever a child here.
            remove(mCondensedPanel);
            add(mNormalPanel, BorderLayout.NORTH);
            revalidate();
        } else {
            remove(mNormalPanel);
            add(mCondensedPanel, BorderLayout.NORTH);
            revalidate();
        }

        updateUI();
    }

    /**
     * Both header forms are built once and kept in fields, so ShowHide only swaps them and never
     * rebuilds them.
     */
    public EmailMessagePanel(EmailClient emailClient) {
        super(new BorderLayout());
        mEmailClient = emailClient;

        mMessageBody = new JTextArea();
        mMessageBody.setFont(kMessageBodyFont);
        mMessageBody.setEditable(false);
        mMessageBody.setLineWrap(true);
        mMessageBody.setWrapStyleWord(true);

        mFrom = new EmailActionLabel(false);
        mTo = new EmailActionLabel(false);
        mCC = new EmailActionLabel(false);
        mBCC = new EmailActionLabel(false);
        mSubject = new BoldLabel("");
        mSubjectCondensed = new JLabel();
        mFromCondensed = new EmailActionLabel(true);

        // Two-column grid: column 0 holds right-aligned bold captions that do not stretch, and
        // column 1 holds the values with weightx 1, so all extra width goes to the values.
        JPanel bodyPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 3, 3);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.EAST;

        mCollapseButton = new ExpandCollapseButton(true);
        JPanel subjectPanel = new JPanel(new BorderLayout());

        // The subject caption cell stretches to the column width, so subjectPanel puts the
        // collapse button at the left edge and keeps its caption right-aligned like the captions
        // below it.
        constraints.fill = GridBagConstraints.HORIZONTAL;

        subjectPanel.add(mCollapseButton, BorderLayout.WEST);
        subjectPanel.add(Box.createHorizontalStrut(3), BorderLayout.CENTER);
        subjectPanel.add(
                        new BoldLabel(
                                        LocalizedStrings
                                                        .getString(
                                                                        AbstractApplication
                                                                                        .getResourceBundle(),
                                                                        "email.subject1")
                                                        + ":"),
                        BorderLayout.EAST);
        bodyPanel.add(subjectPanel, constraints);

        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Each value label sits in a left-aligned flow panel from GetEmailLabelPanel, so the cell
        // stretches while the label itself stays at its text width.
        bodyPanel.add(GetEmailLabelPanel(mSubject), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        bodyPanel.add(
                        new BoldLabel(
                                        LocalizedStrings
                                                        .getString(
                                                                        AbstractApplication
                                                                                        .getResourceBundle(),
                                                                        "email.from")
                                                        + ":"),
                        constraints);

        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        bodyPanel.add(GetEmailLabelPanel(mFrom), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        bodyPanel.add(
                        new BoldLabel(
                                        LocalizedStrings
                                                        .getString(
                                                                        AbstractApplication
                                                                                        .getResourceBundle(),
                                                                        "email.to")
                                                        + ":"),
                        constraints);

        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        bodyPanel.add(GetEmailLabelPanel(mTo), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        bodyPanel
                        .add(
                                        new BoldLabel(
                                                        LocalizedStrings
                                                                        .getString(
                                                                                        AbstractApplication
                                                                                                        .getResourceBundle(),
                                                                                        "contact.history.cc")
                                                                        + ":"),
                                        constraints);

        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        bodyPanel.add(GetEmailLabelPanel(mCC), constraints);

        constraints.gridx = 0;
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.NONE;
        bodyPanel
                        .add(
                                        new BoldLabel(
                                                        LocalizedStrings
                                                                        .getString(
                                                                                        AbstractApplication
                                                                                                        .getResourceBundle(),
                                                                                        "contact.history.bcc")
                                                                        + ":"),
                                        constraints);

        constraints.gridx++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        bodyPanel.add(GetEmailLabelPanel(mBCC), constraints);

        bodyPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        mNormalPanel = bodyPanel;

        // One row of two equal-width cells 3 pixels apart: the subject on the left and the sender
        // on the right.
        mCondensedPanel = new JPanel(new GridLayout(1, 2, 3, 0));
        mCondensedPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        JPanel sp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        mExpandButton = new ExpandCollapseButton(false);
        sp.add(mExpandButton);
        sp.add(Box.createHorizontalStrut(3));

        sp
                        .add(new BoldLabel(
                                        LocalizedStrings
                                                        .getString(
                                                                        AbstractApplication
                                                                                        .getResourceBundle(),
                                                                        "email.subject1")
                                                        + ":"));
        sp.add(Box.createHorizontalStrut(3));
        sp.add(mSubjectCondensed);

        mCondensedPanel.add(sp);

        sp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        sp
                        .add(new BoldLabel(
                                        LocalizedStrings
                                                        .getString(
                                                                        AbstractApplication
                                                                                        .getResourceBundle(),
                                                                        "email.from")
                                                        + ":"));

        sp.add(Box.createHorizontalStrut(3));
        sp.add(mFromCondensed);

        mCondensedPanel.add(sp);

        //add the header panel, expanded or condensed as last chosen
        if (AbstractApplication.IsExpandedMessagePanel()) {
            add(mNormalPanel, BorderLayout.NORTH);
        } else {
            add(mCondensedPanel, BorderLayout.NORTH);
        }
        //add the body of the message to the area for viewing only
        add(new JScrollPane(mMessageBody), BorderLayout.CENTER);
    }

    //shows the given email
    public void SetMessage(final EmailMessage msg, final MailFolder folder) {
        // Both header forms are filled on every call, so a later ShowHide shows current values
        // without reloading anything.
        mFrom.setText(msg.getFrom());
        mTo.setText(msg.getTo());
        mCC.setText(msg.getCc());
        mBCC.setText(msg.getPriority());
        mSubject.setText(msg.getSubject());
        mSubjectCondensed.setText(msg.getSubject());
        mFromCondensed.setText(msg.getFrom());

        // Header labels change at once, but the body follows asynchronously, so the previous body
        // stays visible until the new load finishes.
        SetBody(msg, folder);
    }

    //loads the email body in the background. Called from SetMessage()
    private void SetBody(final EmailMessage msg, final MailFolder folder) {
        // The counter is raised before the thread starts, and its value is captured in request, so
        // each load carries its own number to compare at the end.
        final int request = ++mBodyRequest;
        GroupThread t = new GroupThread() {
            @Override
            public void run() {
                // mLock is static, so body loads from every panel instance run one after another;
                // getBody and the text assembly run inside the lock, while the Swing update is
                // only queued from it.
                synchronized (mLock) {
                    final StringBuffer buffer = new StringBuffer();
                    String[] body = msg.getBody(folder);

                    // Each element becomes one line ending in a newline; a null result leaves the
                    // buffer empty, so the body area is cleared.
                    if (body != null) {
                        for (int i = 0; i < body.length; i++) {
                            buffer.append(body[i]).append("\n");
                        }
                    }

                    // The text area is updated on the event dispatch thread through invokeLater,
                    // never from this worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Example: three messages shown in a row make requests 1, 2 and 3; if
                            // load 1 finishes last, its callback sees mBodyRequest 3 and returns
                            // without touching the text.
                            if (request != mBodyRequest)
                                return;
                            String s = buffer.toString();
                            // Only a lowercased copy is searched, so "<HTML" also counts, while
                            // the text itself keeps its case for the replacements below.
                            boolean istext = s.toLowerCase().indexOf("<html") != -1;
                            if (istext) {
                                // Each literal "<br>" becomes one newline, and the first two
                                // patterns also absorb a newline and whitespace already beside it,
                                // so "a\n  <br>b" gives "a\nb" rather than an extra line holding
                                // only spaces.
                                s = s
                                                .replaceAll("\n\\s*<br>",
                                                                "\n")
                                                .replaceAll("<br>\\s*\n",
                                                                "\n")
                                                .replaceAll("<br>", "\n");
                                // Tags are stripped before entities are unescaped. Reversing the
                                // order would turn an escaped "&lt;b&gt;" into a real tag that
                                // then gets removed.
                                s = TextEscaper.unescapeHtml(TextEscaper.stripHtml(s).trim());
                            }
                            mMessageBody.setText(s);
                            // Setting the caret to 0 brings the view back to the start of the new
                            // body.
                            mMessageBody.setCaretPosition(0);
                        }
                    });
                }

            }
        };
        // A new thread is started for every message shown. Whatever order they finish in, only
        // the body of the latest message is applied.
        t.start();
    }

    private JPanel GetEmailLabelPanel(JLabel emailportion) {
        // Zero gaps in the left-aligned flow layout keep the label flush with the left edge of its
        // grid cell.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.add(emailportion);
        return p;
    }

    //set the constants
    static {
        // DialogInput is Java's monospaced logical font, so plain-text bodies keep their column
        // alignment.
        kMessageBodyFont = new Font("DialogInput", Font.PLAIN, 12);
    }
}
