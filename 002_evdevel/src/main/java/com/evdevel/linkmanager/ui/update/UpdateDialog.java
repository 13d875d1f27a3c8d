package com.evdevel.linkmanager.ui.update;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.TaskMonitor;
import com.evdevel.linkmanager.ui.UpdateOptions;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Update menu's dialog: the user picks what the project update does (find the links through
 * the search engines, check the found links, rebuild the reports) and OK starts it; the choices
 * are kept in the application storage for the next time. Built from options instead of a
 * project, it only returns the options chosen (the multiple update's settings).
 */
public class UpdateDialog extends EscapeDialog
{
    /**
     * Application storage keys for the choices, read as the defaults next time.
     */
    private static final String FROM_SEARCH_ENGINES_KEY = "UpdateDialog.FromSearchEngines";

    private static final String CHECK_LINKS_KEY = "UpdateDialog.CheckLinks";

    private static final String REBUILD_REPORTS_KEY = "UpdateDialog.RebuildReports";

    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    /** Null when the dialog only chooses options. */
    private final Project project;

    /** The options chosen with OK, null while none. */
    private UpdateOptions result;

    private final JCheckBox fromSearchEnginesBox;

    private final JCheckBox checkLinksBox;

    private final JCheckBox rebuildReportsBox;

    private final JButton okButton;

    public UpdateDialog(Project project, Frame owner)
    {
        // With nothing stored, asking the search engines and checking links start ticked, and
        // rebuilding reports starts unticked.
        this(project, owner, AbstractApplication.GetApplicationStorage().getBoolean(FROM_SEARCH_ENGINES_KEY, true),
                AbstractApplication.GetApplicationStorage().getBoolean(CHECK_LINKS_KEY, true),
                AbstractApplication.GetApplicationStorage().getBoolean(REBUILD_REPORTS_KEY, false));
    }

    /**
     * Chooses options only, starting from the given ones; see showOptions().
     */
    public UpdateDialog(UpdateOptions initial, Frame owner)
    {
        // isFullUpdate maps to asking the search engines and isStep1Update to checking the links,
        // matching the keys in startUpdate().
        this(null, owner, initial.isFullUpdate(), initial.isStep1Update(), initial.isRebuildReports());
    }

    private UpdateDialog(Project project, Frame owner, boolean fromSearchEngines, boolean checkLinks,
            boolean rebuildReports)
    {
        super(owner, LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "update.menu"), true);
        this.project = project;
        fromSearchEnginesBox = new JCheckBox(LocalizedStrings.getString(bundle, "update.from.ses"), fromSearchEngines);
        checkLinksBox = new JCheckBox(LocalizedStrings.getString(bundle, "update.check.links"), checkLinks);
        rebuildReportsBox = new JCheckBox(LocalizedStrings.getString(bundle, "update.rebuild.reports"), rebuildReports);

        okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
                // result is set in the same OK handler that closes the dialog, and showOptions()
                // returns it.
                result = new UpdateOptions(fromSearchEnginesBox.isSelected(), checkLinksBox.isSelected(),
                        checkLinksBox.isSelected(), fromSearchEnginesBox.isSelected(), rebuildReportsBox.isSelected());
                // In options-only mode nothing is stored or started; the caller only gets result.
                if (UpdateDialog.this.project != null)
                    startUpdate();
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
        // OK needs at least one thing to do.
        ItemListener enabler = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                okButton.setEnabled(fromSearchEnginesBox.isSelected() || checkLinksBox.isSelected()
                        || rebuildReportsBox.isSelected());
            }
        };
        fromSearchEnginesBox.addItemListener(enabler);
        checkLinksBox.addItemListener(enabler);
        rebuildReportsBox.addItemListener(enabler);
        // Run once by hand so OK starts disabled when all three boxes start unticked. The listener
        // never reads its event, so null is fine.
        enabler.itemStateChanged(null);

        JPanel choices = new JPanel(new GridLayout(0, 1, 0, 4));
        choices.add(new JLabel(LocalizedStrings.getString(bundle, "update.desc")));
        choices.add(fromSearchEnginesBox);
        choices.add(checkLinksBox);
        choices.add(rebuildReportsBox);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(choices, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(owner);
    }

    public void showDialog()
    {
        setVisible(true);
    }

    /**
     * Shows the dialog and returns the options chosen, or null when it was cancelled.
     */
    public UpdateOptions showOptions()
    {
        // Returns null when the dialog was closed without OK, by Cancel or Escape.
        setVisible(true);
        return result;
    }

    /**
     * Stores the choices and starts the update: asking the search engines is the update's first
     * step (the link counts and the linking pages, with their value), checking the links reads
     * those pages.
     */
    private void startUpdate()
    {
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        // Stored only for a project update, so options chosen for the multiple update do not
        // change these defaults.
        storage.setBoolean(FROM_SEARCH_ENGINES_KEY, result.isFullUpdate());
        storage.setBoolean(CHECK_LINKS_KEY, result.isStep1Update());
        storage.setBoolean(REBUILD_REPORTS_KEY, result.isRebuildReports());
        project.startUpdate(result, new TaskMonitor());
    }
}
