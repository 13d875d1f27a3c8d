/*
 * Final step of the scheduler wizard. It always reports itself complete and last, and it ignores
 * setActive. getPanel builds a new panel on every call: a bold localized title, a description
 * label, and a read-only-looking HTML pane. The pane's text comes from ReportHtmlHelper, given the
 * schedule, templates and projects of the inherited settings object, so each call shows the state
 * at that moment. The context help list is built once and cached.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SummaryPage extends SchedulerPage {

    private AntialiasEditorPane summaryPane;
    private JLabel titleLabel;
    private LinkList contextHelp;

    public String getHelpText() {
        return "schedulerwizard";
    }

    public Icon getIcon() {
        return null;
    }

    public boolean isCompleted() {
        return true;
    }

    public boolean isLastPage() {
        return true;
    }

    public void setActive(final boolean active) {
    }

    public Object getMessage() {
        return null;
    }

    public int getMessageType() {
        return 0;
    }

    public String getMessageTitle() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public boolean isVisible() {
        return true;
    }

    public SummaryPage(SchedulerWizard wizard) {
        super(wizard);
    }

    public void onActivate() {
    }

    /**
     * Nothing is cached here. Each call makes new components and reads the schedule again, so
     * edits made on earlier pages appear when the panel is requested again.
     */
    public JPanel getPanel() {
        final JPanel sumPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;

        titleLabel = new JLabel();
        titleLabel.setFont(new java.awt.Font(titleLabel.getFont().getName(),
            Font.BOLD, titleLabel.getFont().getSize()));
        titleLabel.setText(AbstractUserInterface.wrapHtml(LocalizedStrings.getString(AbstractApplication.
            getResourceBundle(), "sch.complete.lbl")));

        // The 10-pixel bottom inset separates the title from the label below it.
        c.insets = new Insets(0, 0, 10, 0);
        sumPanel.add(titleLabel, c);

        c.fill = GridBagConstraints.NONE;
        c.gridy++;
        c.insets = new Insets(0, 0, 3, 0);
        sumPanel.add(
            new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
            "event.description") + ":"),
            c);

        // The pane starts empty; its text is set once the layout is done.
        summaryPane = new AntialiasEditorPane("text/html", "");

        c.gridy++;
        // Spanning two rows with both weights at 1 lets the scroll pane take all the spare space,
        // while the labels above keep their natural height.
        c.gridheight = 2;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        sumPanel.add(new JScrollPane(summaryPane), c);

        // Keeps keyboard focus off the summary so it acts only as a display.
        summaryPane.setFocusable(false);

        summaryPane.setText(ReportHtmlHelper.
            buildScheduleHtml(settings.getSchedule(),
                settings.getTemplates(), settings.getProjects()));
        sumPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return sumPanel;
    }

    public String getDescription() {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
            "sch.complete.desc");
    }

    /**
     * Built on the first call and returned from the cache afterwards.
     */
    public LinkList getHelpContext() {
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp(
            "scheduler-summary", null));
        return contextHelp;
    }
}
