package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;

/**
 * Window helpers the report views share beside AbstractUserInterface's.
 */
public class WindowUtils
{
    /**
     * The table submenu of a view's popup menu: copy the selected rows to the clipboard (cells
     * separated by tabs, rows by line breaks, as spreadsheets paste them) and select all rows.
     */
    public static JMenu createTableMenu(final JTable table)
    {
        // The items are built once per call; the copy action reads the table's selection when it
        // is clicked.
        JMenu menu = new JMenu(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "table.menu"));
        AbstractUserInterface.applyMenuMargin(menu);

        JMenuItem copy = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "copy.to.clipboard"));
        copy.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // View indices, in ascending order, which getValueAt also takes: the copy follows
                // the table as shown, sorted rows and moved columns included.
                int[] rows = table.getSelectedRows();
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < rows.length; i++)
                {
                    for (int c = 0; c < table.getColumnCount(); c++)
                    {
                        // A tab before every cell but the first, so a row of 4 cells gets 3 tabs.
                        if (c > 0)
                            text.append('\t');
                        Object value = table.getValueAt(rows[i], c);
                        // A null cell adds nothing, so the following cells keep their column
                        // positions.
                        if (value != null)
                            text.append(value.toString());
                    }
                    // Every row ends with a line break, the last one too; no selection copies
                    // empty text.
                    text.append('\n');
                }
                SystemHelper.copyToClipboard(text.toString());
            }
        });
        menu.add(copy);
        menu.add(AbstractUserInterface.createSelectAllAction(table));
        return menu;
    }
}
