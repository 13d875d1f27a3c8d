/*
 * Edits category names on Entry rows in a list model. Each row holds the stored name and the
 * current name, so save can tell renamed stored categories from new ones. A removed category
 * simply drops out of the list. askName runs the input prompt for both new and renamed entries and
 * keeps names non-empty and unique, ignoring case. On OK, save renames the changed stored
 * categories first and then passes the full name list to ProjectData. If that fails, the dialog
 * stays open and shows a warning.
 */
package com.evdevel.linkmanager.ui.categories;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectData;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the categories of the project's links and lets the user add, rename and remove them.
 * Nothing is stored until OK, which hands the whole list to the project data.
 */
public class CategoryManagerDialog extends EscapeDialog
{
    /**
     * A single bundle supplies every button label, prompt and warning text.
     */
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final Project project;

    private final DefaultListModel listModel = new DefaultListModel();

    private final JList list = new JList(listModel);

    private final JButton renameButton;

    private final JButton removeButton;

    /**
     * A row of the list: the name shown and, for a category already stored, the name it is
     * stored under (null for one added here), so a rename keeps the stored category.
     */
    private static class Entry
    {
        /**
         * The stored name is final and edits change only name, so at save time it still names the
         * category under its stored key.
         */
        final String storedName;

        String name;

        Entry(String storedName, String name)
        {
            this.storedName = storedName;
            this.name = name;
        }

        @Override
        public String toString()
        {
            // JList draws each row through toString, so a rename shows right away.
            return name;
        }
    }

    /**
     * The categories are copied, so a cancelled dialog leaves the given vector as it was.
     */
    public CategoryManagerDialog(Vector categories, Project project)
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "manage.categories"), true);
        this.project = project;
        if (categories != null)
        {
            for (int i = 0; i < categories.size(); i++)
            {
                String name = String.valueOf(categories.elementAt(i));
                // Both names start equal, so a category the user does not touch is not renamed on
                // save.
                listModel.addElement(new Entry(name, name));
            }
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton newButton = new JButton(LocalizedStrings.getString(bundle, "new.category"));
        newButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String name = askName(LocalizedStrings.getString(bundle, "new.category"), "");
                if (name != null)
                {
                    // A null stored name marks a new category. save only adds its name to the list
                    // and never calls renameCategory for it.
                    listModel.addElement(new Entry(null, name));
                    // Selecting the new row enables Rename and Remove for it.
                    list.setSelectedIndex(listModel.size() - 1);
                }
            }
        });
        renameButton = new JButton(LocalizedStrings.getString(bundle, "rename.category"));
        renameButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = list.getSelectedIndex();
                // The button is disabled when nothing is selected. This check still covers a call
                // made with no selection.
                if (index < 0)
                    return;
                Entry entry = (Entry) listModel.elementAt(index);
                String name = askName(LocalizedStrings.getString(bundle, "rename.category"), entry.name);
                if (name != null)
                {
                    entry.name = name;
                    // Setting the same object again makes the model send a change event, so the
                    // list repaints the row with its new name.
                    listModel.setElementAt(entry, index);
                }
            }
        });
        removeButton = new JButton(LocalizedStrings.getString(bundle, "remove.category"));
        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = list.getSelectedIndex();
                // A removed entry makes no rename or delete call. Its name is just missing from
                // the list passed to saveCategories.
                if (index >= 0)
                    listModel.removeElementAt(index);
            }
        });
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                updateButtons();
            }
        });
        // Nothing is selected at the start, so Rename and Remove begin disabled.
        updateButtons();

        // GridLayout(0, 1) stacks the buttons in one column with 5-pixel gaps. Placed NORTH in the
        // side panel, they keep their natural height at the top.
        JPanel sideButtons = new JPanel(new GridLayout(0, 1, 0, 5));
        sideButtons.add(newButton);
        sideButtons.add(renameButton);
        sideButtons.add(removeButton);
        JPanel side = new JPanel(new BorderLayout());
        side.add(sideButtons, BorderLayout.NORTH);

        JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A failed write keeps the dialog open with the user's list.
                if (save())
                    dispose();
                else
                    warn("link.categories.save.failed");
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

        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(260, 220));
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(scroll, BorderLayout.CENTER);
        content.add(side, BorderLayout.EAST);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    public void showDialog()
    {
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void updateButtons()
    {
        boolean selected = list.getSelectedIndex() >= 0;
        renameButton.setEnabled(selected);
        removeButton.setEnabled(selected);
    }

    /**
     * Asks for a category name; returns null when the user cancels. An empty name or one that
     * another category already has (case ignored) is refused with a warning and asked again.
     */
    private String askName(String title, String initial)
    {
        // The last text typed is reused as the next prompt's default, so a refused name comes back
        // for editing instead of being lost.
        String value = initial;
        while (true)
        {
            value = (String) JOptionPane.showInputDialog(this, LocalizedStrings.getString(bundle, "name") + ":",
                    title, JOptionPane.PLAIN_MESSAGE, null, null, value);
            if (value == null)
                return null;
            value = value.trim();
            if (value.length() == 0)
            {
                warn("prj.categories.name.empty");
                continue;
            }
            // This lets a rename keep its own name or change only its case, e.g. "News" to "news".
            // Without it, contains would find the entry itself and refuse the name. For a new
            // category initial is "", and a trimmed value here is never empty, so new names always
            // go through the duplicate check.
            if (value.equalsIgnoreCase(initial))
                return value;
            if (contains(value))
            {
                warn("prj.categories.name.duplicate");
                continue;
            }
            return value;
        }
    }

    private boolean contains(String name)
    {
        for (int i = 0; i < listModel.size(); i++)
        {
            // The match uses each entry's current name and includes the entry being renamed, which
            // is why the case above is handled first.
            if (name.equalsIgnoreCase(((Entry) listModel.elementAt(i)).name))
                return true;
        }
        return false;
    }

    private void warn(String key)
    {
        JOptionPane.showMessageDialog(this, LocalizedStrings.getString(bundle, key),
                LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Renames the stored categories first (they keep their links), then stores the whole list.
     */
    private boolean save()
    {
        // Names are collected in list order, which is the order the user sees.
        ProjectData data = project.getProjectData();
        Vector names = new Vector();
        for (int i = 0; i < listModel.size(); i++)
        {
            Entry entry = (Entry) listModel.elementAt(i);
            // A rename runs only for a stored entry whose name changed. equals is case-sensitive,
            // so a case-only change is renamed as well. The first failed rename stops the loop and
            // returns false; renames already done are not undone, and saveCategories is not
            // called.
            if (entry.storedName != null && !entry.storedName.equals(entry.name)
                    && !data.renameCategory(entry.storedName, entry.name))
                return false;
            names.add(entry.name);
        }
        // The result of saveCategories decides whether OK closes the dialog or shows the warning.
        return data.saveCategories(names);
    }
}
