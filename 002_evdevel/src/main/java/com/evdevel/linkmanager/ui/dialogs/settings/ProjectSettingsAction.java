/*
 * Builds and runs a modal settings dialog for one project, with two tabs. One tab is a table of
 * target domains that can be added, removed and switched on or off; the other is a grid of search
 * engine check boxes. When the dialog is built it copies the project's domains and engines into
 * its own rows, removed list and check boxes, so every edit stays local until OK. OK first commits
 * any open table edit, then apply() checks that at least one domain and one engine remain and
 * writes only the differences to the project. The dialog closes only when apply() succeeds.
 */
package com.evdevel.linkmanager.ui.dialogs.settings;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainList;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.wizard.NewProjectWizard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Opens the project settings: the target domains (add, remove, switch on or off) on page 0 and
 * the search engines the project asks on page 1. The changes are written to the project on OK.
 */
public class ProjectSettingsAction extends AbstractAction
{
    /**
     * Tab index of the domains tab; it matches the order in which the constructor adds the two
     * tabs, so reordering the addTab calls would break setPage.
     */
    public static final int TARGETS_PAGE = 0;

    /**
     * Tab index of the engines tab, which is added second.
     */
    public static final int SEARCH_ENGINES_PAGE = 1;

    /**
     * The project whose settings are read each time a dialog is built and written on OK; it is
     * fixed for the life of this action.
     */
    private final Project project;

    /**
     * Read only when a dialog is built, so setPage affects the next time the action runs, not a
     * dialog already open.
     */
    private int page = TARGETS_PAGE;

    public ProjectSettingsAction(Project project)
    {
        this.project = project;
        // The same localized text serves as the menu name and as the tooltip.
        String name = LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "project.settings");
        putValue(NAME, name);
        putValue(SHORT_DESCRIPTION, name);
    }

    /**
     * The page the dialog opens on (TARGETS_PAGE or SEARCH_ENGINES_PAGE).
     */
    public void setPage(int page)
    {
        this.page = page;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Each run builds a fresh dialog from the project's current state, so edits cancelled
        // earlier never carry over.
        new SettingsDialog().setVisible(true);
    }

    /**
     * Edits are held in rows, removed and engineBoxes; the project itself is touched only in
     * apply().
     */
    private class SettingsDialog extends EscapeDialog
    {
        private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

        /** Rows of { TargetDomain or null for a domain added here, String name, Boolean enabled }. */
        private final ArrayList rows = new ArrayList();

        /**
         * Stored TargetDomain objects whose rows were removed. A domain added and then removed
         * within the dialog never gets here, because the first cell of its row is still null.
         */
        private final ArrayList removed = new ArrayList();

        /**
         * Reads and writes the rows list directly, so rows and the table always show the same
         * data.
         */
        private final DomainsModel domainsModel = new DomainsModel();

        private final JTable domainsTable = new JTable(domainsModel);

        /**
         * One check box per entry of Project.SEARCH_ENGINES, in the same order, so index i of this
         * array and of the engine names refer to the same engine.
         */
        private final JCheckBox[] engineBoxes = new JCheckBox[Project.SEARCH_ENGINES.length];

        SettingsDialog()
        {
            super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
                    "project.settings"), true);
            TargetDomainList domains = project.getTargetDomains();
            // A domain starts enabled unless it is in the disabled collection; e.g. with domains a
            // and b and only b disabled, the rows become {a, "a", TRUE} and {b, "b", FALSE}.
            Collection disabled = domains.getDisabledDomains();
            for (Iterator it = domains.getDomains().iterator(); it.hasNext();)
            {
                TargetDomain domain = (TargetDomain) it.next();
                rows.add(new Object[] { domain, domain.GetDomain(), Boolean.valueOf(!disabled.contains(domain)) });
            }
            // A box starts checked when the engine's name is a key of the project's engine table.
            Hashtable engines = project.getSearchEngines();
            for (int i = 0; i < engineBoxes.length; i++)
                engineBoxes[i] = new JCheckBox(Project.SEARCH_ENGINES[i], engines.containsKey(Project.SEARCH_ENGINES[i]));

            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(LocalizedStrings.getString(bundle, "project.settings.targets"), createDomainsPanel());
            // Three columns and as many rows as needed; e.g. seven engines fill three rows, the
            // last holding one box.
            JPanel grid = new JPanel(new GridLayout(0, 3));
            for (int i = 0; i < engineBoxes.length; i++)
                grid.add(engineBoxes[i]);
            JPanel enginesPanel = new JPanel(new BorderLayout());
            enginesPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            enginesPanel.add(grid, BorderLayout.NORTH);
            tabs.addTab(LocalizedStrings.getString(bundle, "project.settings.engines"), enginesPanel);
            // Any page value other than SEARCH_ENGINES_PAGE falls back to the domains tab, so an
            // out-of-range value cannot select a missing tab.
            tabs.setSelectedIndex(page == SEARCH_ENGINES_PAGE ? SEARCH_ENGINES_PAGE : TARGETS_PAGE);

            JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A check box still being edited has not yet reached setValueAt; stopping the
                    // editor first writes its value into rows, so apply() sees it.
                    if (domainsTable.isEditing())
                        domainsTable.getCellEditor().stopCellEditing();
                    // On failure apply() has already shown a warning, and the dialog stays open
                    // for another try.
                    if (apply())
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
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(okButton);
            buttons.add(cancelButton);

            JPanel content = new JPanel(new BorderLayout(0, 8));
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.add(tabs, BorderLayout.CENTER);
            content.add(buttons, BorderLayout.SOUTH);
            setContentPane(content);
            // Enter triggers OK, which runs the same checks as a click.
            getRootPane().setDefaultButton(okButton);
            pack();
            setLocationRelativeTo(getOwner());
        }

        private JPanel createDomainsPanel()
        {
            domainsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Column 1 is the enabled check box; capping its width leaves the rest to the domain
            // name.
            domainsTable.getColumnModel().getColumn(1).setMaxWidth(80);
            JButton addButton = new JButton(LocalizedStrings.getString(bundle, "button.add"));
            addButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    String text = JOptionPane.showInputDialog(SettingsDialog.this, LocalizedStrings.getString(bundle,
                            "new.project.targets"));
                    // Null means the input box was cancelled, so nothing is added.
                    if (text == null)
                        return;
                    // Each parsed name is added unless some row already has it, compared ignoring
                    // case. Because indexOf also sees rows appended earlier in this loop, a name
                    // repeated in one input is added once. New rows have no TargetDomain yet and
                    // start enabled.
                    Vector names = NewProjectWizard.parseDomains(text);
                    for (int i = 0; i < names.size(); i++)
                    {
                        if (indexOf((String) names.get(i)) < 0)
                            rows.add(new Object[] { null, names.get(i), Boolean.TRUE });
                    }
                    // The whole table is refreshed because any number of rows may have been
                    // appended.
                    domainsModel.fireTableDataChanged();
                }
            });
            JButton removeButton = new JButton(LocalizedStrings.getString(bundle, "button.remove"));
            removeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    int row = domainsTable.getSelectedRow();
                    if (row < 0)
                        return;
                    // The table row and the list index coincide, because the model maps row i to
                    // rows.get(i) and no sorter is set here.
                    Object[] values = (Object[]) rows.remove(row);
                    // Only domains that already exist in the project must be removed there on OK;
                    // a row added in this dialog is simply dropped.
                    if (values[0] != null)
                        removed.add(values[0]);
                    domainsModel.fireTableRowsDeleted(row, row);
                }
            });
            JPanel side = new JPanel(new GridLayout(0, 1, 0, 5));
            side.add(addButton);
            side.add(removeButton);
            JPanel east = new JPanel(new BorderLayout());
            east.add(side, BorderLayout.NORTH);

            JScrollPane scroll = new JScrollPane(domainsTable);
            scroll.setPreferredSize(new Dimension(360, 200));
            JPanel panel = new JPanel(new BorderLayout(8, 0));
            panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            panel.add(scroll, BorderLayout.CENTER);
            panel.add(east, BorderLayout.EAST);
            return panel;
        }

        /**
         * Linear search over the name cell of every row, ignoring case; returns -1 when no row
         * matches.
         */
        private int indexOf(String name)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                if (name.equalsIgnoreCase((String) ((Object[]) rows.get(i))[1]))
                    return i;
            }
            return -1;
        }

        /**
         * Writes the changes; false (with a warning) when the project refused one, or when no
         * target domain or no search engine would be left.
         */
        private boolean apply()
        {
            // At least one engine box must stay checked.
            boolean anyEngine = false;
            for (int i = 0; i < engineBoxes.length; i++)
                anyEngine |= engineBoxes[i].isSelected();
            // When both the domains and the engines would be empty, only the missing domains are
            // reported.
            if (rows.isEmpty() || !anyEngine)
            {
                warn(rows.isEmpty() ? "new.project.targets.none" : "new.project.engines.none");
                return false;
            }
            try
            {
                // Removals run first and the list is cleared afterwards, so if a later step fails
                // and OK is pressed again they are not repeated.
                for (int i = 0; i < removed.size(); i++)
                    project.removeTargetDomain((TargetDomain) removed.get(i));
                removed.clear();
                // Read after the removals, so the comparison below uses the project's current
                // state.
                Collection disabled = project.getTargetDomains().getDisabledDomains();
                for (int i = 0; i < rows.size(); i++)
                {
                    Object[] row = (Object[]) rows.get(i);
                    boolean enabled = ((Boolean) row[2]).booleanValue();
                    TargetDomain domain = (TargetDomain) row[0];
                    if (domain == null)
                    {
                        // New domains get black as their colour. Storing the returned object in
                        // the row means a retried apply() treats the domain as existing instead of
                        // adding it a second time.
                        domain = project.addTargetDomain((String) row[1], Color.BLACK);
                        row[0] = domain;
                        // A new domain that was unchecked before OK is first added and then
                        // switched off.
                        if (!enabled)
                            project.setDomainEnabled(domain, false);
                    }
                    else if (enabled == disabled.contains(domain))
                    {
                        // Reached only when the box differs from the stored state: checked while
                        // in the disabled collection, or unchecked while not in it. E.g. enabled
                        // true and contains true gives setDomainEnabled(domain, true).
                        project.setDomainEnabled(domain, enabled);
                    }
                }
                // Only engines whose box differs from the project's table are added or removed; an
                // unchanged engine causes no call.
                Hashtable engines = project.getSearchEngines();
                for (int i = 0; i < engineBoxes.length; i++)
                {
                    String name = Project.SEARCH_ENGINES[i];
                    if (engineBoxes[i].isSelected() && !engines.containsKey(name))
                        project.addSearchEngine(name);
                    else if (!engineBoxes[i].isSelected() && engines.containsKey(name))
                        project.removeSearchEngine(name);
                }
                return true;
            }
            catch (SQLite.Exception e)
            {
                // The failure is logged with its cause and shown with the exception message;
                // returning false keeps the dialog open.
                AbstractApplication.log(Level.WARNING, "Cannot store the settings of " + project.getName(), e);
                JOptionPane.showMessageDialog(this, LocalizedStrings.format(bundle, "project.settings.error",
                        e.getMessage()), LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }

        /**
         * Shows the localized message for key under the shared warning title.
         */
        private void warn(String key)
        {
            JOptionPane.showMessageDialog(this, LocalizedStrings.getString(bundle, key),
                    LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
        }

        /**
         * Shows each row without its first cell: table column c shows array index c + 1, so column
         * 0 is the name and column 1 the enabled flag.
         */
        private class DomainsModel extends AbstractTableModel
        {
            private final String[] columns = { LocalizedStrings.getString(bundle, "project.settings.domain"),
                    LocalizedStrings.getString(bundle, "project.settings.enabled") };

            public int getRowCount()
            {
                return rows.size();
            }

            public int getColumnCount()
            {
                return columns.length;
            }

            @Override
            public String getColumnName(int column)
            {
                return columns[column];
            }

            @Override
            public Class getColumnClass(int column)
            {
                // Returning Boolean for column 1 makes the table draw and edit that column as a
                // check box.
                return column == 1 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column)
            {
                // Only the enabled flag can be edited in place; names change only through Add and
                // Remove.
                return column == 1;
            }

            public Object getValueAt(int row, int column)
            {
                return ((Object[]) rows.get(row))[column + 1];
            }

            /**
             * Stores the edited value in the row array; it reaches the project only in apply().
             */
            @Override
            public void setValueAt(Object value, int row, int column)
            {
                ((Object[]) rows.get(row))[column + 1] = value;
                fireTableCellUpdated(row, column);
            }
        }
    }
}
