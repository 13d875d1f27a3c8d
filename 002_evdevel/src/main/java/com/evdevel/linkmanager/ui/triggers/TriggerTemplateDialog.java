/*
 * Shows a modal table of the given trigger template list, with name and description columns and an
 * editable enabled column, plus Remove, OK and Cancel buttons. Edits go straight into the list
 * object passed in, through its setEnabled and remove calls, and each one sets a changed flag. OK
 * commits any open cell edit and hands the list to the project's saveTriggerTemplates only when
 * something changed; Cancel closes without that call. A null list is shown as an empty table, and
 * nothing can then be removed or saved.
 */
package com.evdevel.linkmanager.ui.triggers;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.db.TriggerTemplateList;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Manages the trigger templates of the open project: each row shows a template's name and
 * description and whether it is enabled; templates can be switched on or off and removed. The
 * changes are written to the project only on OK.
 */
public class TriggerTemplateDialog extends EscapeDialog
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final Project project;

    /** Null when the templates could not be read; the dialog then shows an empty list. */
    private final TriggerTemplateList templates;

    private final TemplateTableModel tableModel = new TemplateTableModel();

    private final JTable table = new JTable(tableModel);

    private final JButton removeButton;

    /**
     * Set by any removal or enabled-flag edit. OK saves only when it is true, so opening the
     * dialog and confirming without edits writes nothing.
     */
    private boolean changed;

    public TriggerTemplateDialog(Project project, TriggerTemplateList templates)
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
                "trigger.template.title"), true);
        this.project = project;
        this.templates = templates;

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Column 2 is the enabled check box; capping its width leaves the rest to the name and
        // description.
        table.getColumnModel().getColumn(2).setMaxWidth(80);
        removeButton = new JButton(LocalizedStrings.getString(bundle, "button.remove"));
        // Starts disabled because nothing is selected yet; the selection listener below keeps it
        // in step with the selection.
        removeButton.setEnabled(false);
        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                removeSelected();
            }
        });
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                removeButton.setEnabled(table.getSelectedRow() >= 0);
            }
        });

        JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Commits a check box still being edited, so its value passes through setValueAt
                // and sets the changed flag before the save test.
                if (table.isEditing())
                    table.getCellEditor().stopCellEditing();
                // The save is skipped when nothing changed or when the list is null.
                if (changed && TriggerTemplateDialog.this.templates != null)
                    TriggerTemplateDialog.this.project.saveTriggerTemplates(TriggerTemplateDialog.this.templates);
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

        // Remove sits on the left, OK and Cancel on the right.
        JPanel buttons = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.add(removeButton);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        right.add(okButton);
        right.add(cancelButton);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);

        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(480, 240));
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void removeSelected()
    {
        int row = table.getSelectedRow();
        // Without a selection or without a list there is nothing to remove.
        if (row < 0 || templates == null)
            return;
        // Removal asks first; any answer other than Yes, including closing the prompt, keeps the
        // template.
        int answer = JOptionPane.showConfirmDialog(this, LocalizedStrings.getString(bundle, "trigger.template.remove.confirm"),
                LocalizedStrings.getString(bundle, "trigger.template.title"), JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION)
            return;
        templates.remove(row);
        changed = true;
        // The row index and the list index coincide, since the model maps row i to entry i of the
        // list.
        tableModel.fireTableRowsDeleted(row, row);
    }

    private class TemplateTableModel extends AbstractTableModel
    {
        private final String[] columns = { LocalizedStrings.getString(bundle, "name"),
                LocalizedStrings.getString(bundle, "trigger.template.description"), LocalizedStrings.getString(bundle, "trigger.template.enabled") };

        public int getRowCount()
        {
            // Zero rows for a null list, which keeps getValueAt from ever being called on it.
            return templates == null ? 0 : templates.size();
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
            // Returning Boolean for column 2 makes the table draw and edit it as a check box.
            return column == 2 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column)
        {
            return column == 2;
        }

        public Object getValueAt(int row, int column)
        {
            // Columns 0 and 1 read the name and description by row index; any other column, here
            // only column 2, reads the enabled flag.
            switch (column)
            {
                case 0:
                    return templates.getName(row);
                case 1:
                    return templates.getDescription(row);
                default:
                    return Boolean.valueOf(templates.isEnabled(row));
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column)
        {
            // Only the enabled column is written back; values for other columns are ignored.
            if (column != 2)
                return;
            templates.setEnabled(row, ((Boolean) value).booleanValue());
            changed = true;
            fireTableCellUpdated(row, column);
        }
    }
}
