/*
 * Opens a modal dialog that edits the HTML template used for the link page and keeps it in
 * application storage under LinkPageStep.TEMPLATE_KEY. The area starts with the stored template,
 * or with the default when none is stored. The default button only resets the text. OK refuses
 * text without the links marker; otherwise it stores the text and closes the dialog. Cancel closes
 * without storing. The constructor returns only after the dialog is closed.
 */
package com.evdevel.linkmanager.ui.wizard.linkpages;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits the HTML template of the link page (see LinkPageStep): the page's title goes where
 * $TITLE$ stands and the list of links where $LINKS$ stands. Modal; creating it shows it.
 */
public class LinkPageHtmlManager extends EscapeDialog
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final JTextArea templateArea = new JTextArea(20, 70);

    public LinkPageHtmlManager()
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
                "manage.linkpage.htm"), true);
        final ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        // A stored value that is empty or only whitespace shows LinkPageStep.DEFAULT_TEMPLATE, the
        // same rule writePage applies.
        String template = storage.getString(LinkPageStep.TEMPLATE_KEY, "");
        templateArea.setText(template.trim().length() == 0 ? LinkPageStep.DEFAULT_TEMPLATE : template);
        // Keeps the area's font size and switches to a fixed-width face, so indentation in the
        // HTML lines up.
        templateArea.setFont(new Font("Monospaced", Font.PLAIN, templateArea.getFont().getSize()));
        // Moves the caret to the start so the view opens at the top of the template.
        templateArea.setCaretPosition(0);

        // Resetting changes only the text area. Nothing is stored until OK.
        JButton defaultButton = new JButton(LocalizedStrings.getString(bundle, "link.page.template.default"));
        defaultButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                templateArea.setText(LinkPageStep.DEFAULT_TEMPLATE);
                templateArea.setCaretPosition(0);
            }
        });
        JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only the links marker is required. A template without the title marker is
                // accepted.
                String text = templateArea.getText();
                // Without the marker the page would list no links.
                if (text.indexOf(LinkPageStep.LINKS_MARKER) < 0)
                {
                    JOptionPane.showMessageDialog(LinkPageHtmlManager.this, LocalizedStrings.format(bundle,
                            "link.page.template.no.links", LinkPageStep.LINKS_MARKER), LocalizedStrings.getString(bundle,
                            "warning"), JOptionPane.WARNING_MESSAGE);
                    // Returning here leaves the dialog open with the text as typed.
                    return;
                }
                // The default template is stored as none, so a later default applies.
                storage.setString(LinkPageStep.TEMPLATE_KEY, text.equals(LinkPageStep.DEFAULT_TEMPLATE) ? "" : text);
                dispose();
            }
        });
        JButton cancelButton = new JButton(LocalizedStrings.getString(bundle, "button.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        // The default button sits on the left, and OK and Cancel on the right.
        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.add(defaultButton);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        right.add(okButton);
        right.add(cancelButton);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The help line is formatted with both markers, so it names the same strings that
        // writePage replaces.
        content.add(new JLabel(LocalizedStrings.format(bundle, "link.page.template.help", LinkPageStep.TITLE_MARKER,
                LinkPageStep.LINKS_MARKER)), BorderLayout.NORTH);
        content.add(new JScrollPane(templateArea), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so this call blocks until OK or Cancel disposes it.
        setVisible(true);
    }
}
