/*
 * Shows a dialog for viewing and editing the address book, working on a copy of the stored entries
 * rather than the store itself. The constructor loads that copy into the people list. showDialog
 * builds the layout, and through createButtonPanel and createTablePane it also builds the table
 * and the Add, Remove and Modify buttons. Those actions change people, re-sort it with the shared
 * columnComparator and fire table events, while TableData reads rows straight from the list. OK
 * passes both the stored entries and the edited list to application storage, then saves the sort
 * key and column widths; Cancel saves only the sort key and widths.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.MultiColumnComparator;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.contacts.AddressBookEntry;
import com.evdevel.util.contacts.AddressBookStore;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class AddressBookDialog
{
    /**
     * Shared by all instances for titles, column names, button labels and messages.
     */
    private static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();

    private static final String emailExistsMessage = Messages.getString(resourceBundle, "email.already.exists");

    /**
     * Set by showDialog and used as the parent of the person dialogs and message boxes.
     */
    private JDialog dialog;
    private JButton modifyButton;
    private JButton removeButton;
    private JButton addButton;
    private JTable table;
    private TableData tableModel;
    private HelpDialog helpDialog;

    /**
     * The store as loaded; its entries are passed unchanged next to the edited list when OK is
     * pressed.
     */
    private AddressBookStore addressBook;
    /**
     * The working list whose order is the table's row order. The table has no row sorter, so a
     * selected row index is also an index into this list, which editPerson and RemoveAction rely
     * on.
     */
    private ArrayList people;

    // Preference key prefix for the column widths.
    public static final String columnWidthKey = "AddressBook.ColumnWidth";

    // Columns name's keys.
    public static final String[] columnKeys = { "addressbook.firstname", "addressbook.lastname", "addressbook.email",
            "addressbook.company" };

    // Columns type.
    private static final Class[] columnClasses = { String.class, String.class, String.class, String.class };

    /**
     * With four column keys these are 4 and 8; both go to the ColumnComparator constructor.
     */
    private static final int columnCount = columnKeys.length;
    private static final int doubleColumnCount = 2 * columnKeys.length;
    private static final int defaultSortType = 3;
    // default sort key: the first column
    public static final String sortByColumnKey = "AddressBook.SortByColumn";
    /**
     * Every term is multiplied by zero, so this evaluates to 0.
     */
    public static final int defaultSortColumn = (0 * doubleColumnCount) * doubleColumnCount + (0 * doubleColumnCount)
            + 0;
    /**
     * Created in createTablePane and shared by every sort, the header click handler, the header
     * renderer and saveColumnSettings.
     */
    private ColumnComparator columnComparator;

    /**
     * People are loaded here, so the list reflects storage when the object is built, not when
     * showDialog is called.
     */
    public AddressBookDialog(HelpDialog helpDialog)
    {
        this.helpDialog = helpDialog;
        loadPeople();
    }

    public JDialog showDialog(JFrame frame)
    {
        String title = resourceBundle.getString("addressbook.dialog.title");
        dialog = new EscapeDialog(frame, title, true, true);
        JPanel panel = new JPanel(new GridBagLayout());
        Insets insets = AbstractUserInterface.getMarginInsets();
        panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        dialog.setContentPane(panel);

        GridBagConstraints constraints = new GridBagConstraints();
        // Building this panel also builds the table and comparator, which must exist before OK or
        // Cancel call saveColumnSettings.
        JPanel listPanel = createButtonPanel();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(listPanel, constraints);

        JButton helpButton = new JButton(AbstractUserInterface.helpButtonText);
        // A help failure is only logged; the dialog is still shown without working help.
        try
        {
            helpDialog.enableButtonHelp("addressbook", helpButton);
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage()); //$NON-NLS-1$
        }
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(helpButton, constraints);

        JPanel buttonRow = new JPanel(new GridLayout(1, 2, 8, 8));

        JButton okButton = new JButton(AbstractUserInterface.okButtonText);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                try
                {
                    // Both the original store entries and the edited list are passed, so the
                    // storage can work out additions, edits and removals. A failure is reported,
                    // and the dialog stays open.
                    AbstractApplication.GetApplicationStorage().saveAddressBook(addressBook.getEntries(), people);                                       
                } catch (Exception e)
                {
                    JOptionPane.showMessageDialog(dialog, Messages.getString(resourceBundle, "addressbook.error.saving"),
                            dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                    AbstractApplication.log(Level.SEVERE, Messages.getString(resourceBundle, "addressbook.error.saving"), e); //$NON-NLS-1$                    
                    // Returning here keeps the dialog open and skips saving the column settings,
                    // so the user can retry or cancel.
                    return;
                }
                       
                saveColumnSettings();
                dialog.setVisible(false);
            }
        });
        buttonRow.add(okButton);

        JButton cancelButton = new JButton(AbstractUserInterface.cancelButtonText);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Cancel drops any edits in people but still persists the sort key and column
                // widths.
                saveColumnSettings();
                dialog.setVisible(false);
            }
        });
        buttonRow.add(cancelButton);

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 0;
        panel.add(buttonRow, constraints);

        // Packing first gives the dialog its size, so centering on the frame uses real dimensions.
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);

        return dialog;
    }

    /**
     * The table fills columns 0 and 1 over rows 0 to 3; Add, Remove and Modify stack in column 2,
     * rows 0 to 2.
     */
    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        GridBagConstraints constraints = new GridBagConstraints();

        addButton = new JButton(Messages.getString(resourceBundle, "button.add"));
        AddAction addAction = new AddAction();
        addButton.addActionListener(addAction);
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(addButton, constraints);

        JScrollPane scrollPane = createTablePane();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.gridheight = 4;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(scrollPane, constraints);
        scrollPane.setFocusable(true);

        removeButton = new JButton(Messages.getString(resourceBundle, "button.remove"));
        // Remove and Modify start disabled; the table's mouse and key listeners enable them once
        // rows are selected.
        removeButton.setEnabled(false);
        RemoveAction removeAction = new RemoveAction();
        removeButton.addActionListener(removeAction);
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(removeButton, constraints);

        modifyButton = new JButton(Messages.getString(resourceBundle, "button.modify"));
        modifyButton.setEnabled(false);
        ModifyAction modifyAction = new ModifyAction();
        modifyButton.addActionListener(modifyAction);
        constraints.gridx = 2;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(modifyButton, constraints);

        return panel;
    }

    /**
     * Takes the parent of the table's ancestor input map, where the look and feel keeps table
     * bindings, and removes Escape from it. The table's own map is left as is.
     */
    public static void unbindEscape(JTable table)
    {
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        inputMap = inputMap.getParent();
        inputMap.remove(ks);
    }

    /**
     * Reads the saved sort key, defaulting to 0, and sorts people before the model is made, so the
     * first paint is already ordered.
     */
    public JScrollPane createTablePane()
    {
        // sort the table
        int sortColumn = AbstractApplication.GetApplicationStorage()
                .getInt(sortByColumnKey, defaultSortColumn);
        columnComparator = new ColumnComparator(sortColumn, defaultSortType, columnCount, doubleColumnCount);
        Collections.sort(people, columnComparator);

        tableModel = new TableData();
        table = new JTable(tableModel);
        unbindEscape(table);
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent event)
            {
                // Remove needs at least one selected row and Modify exactly one; with three rows
                // selected, Remove is enabled and Modify disabled.
                boolean selection = table.getSelectedRow() != -1;
                boolean enable = (table.getSelectedRowCount() == 1);
                removeButton.setEnabled(selection);
                modifyButton.setEnabled(selection && enable);
            }
        });

        table.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent event)
            {
                // nothing to do
            }

            public void keyPressed(KeyEvent event)
            {
                // nothing to do
            }

            public void keyReleased(KeyEvent event)
            {
                // Applies the same rules as the mouse listener, so selections changed by keyboard
                // update the buttons too.
                boolean selection = table.getSelectedRow() != -1;
                boolean enable = (table.getSelectedRowCount() == 1);
                removeButton.setEnabled(selection);
                modifyButton.setEnabled(selection && enable);
            }
        });

        table.addMouseListener(new DoubleClickListener());

        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new HeaderClickListener());

        // restore the saved column widths
        int columnCount = header.getColumnModel().getColumnCount();
        // Widths are read from keys AddressBook.ColumnWidth0 to AddressBook.ColumnWidth3, falling
        // back to each column's current width.
        for (int i = 0; i < columnCount; i++)
        {
            String key = AddressBookDialog.columnWidthKey + i;
            TableColumn column = header.getColumnModel().getColumn(i);
            int width = AbstractApplication.GetApplicationStorage().getInt(key,
                    column.getWidth());
            column.setPreferredWidth(width);
        }

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(SingleBevelBorder.CreateLowered());
        return scrollPane;
    }

    /**
     * Builds a new list holding the store's entries in store order; the store's own list is left
     * for the save call to compare against.
     */
    private void loadPeople()
    {   
        // Get the address book
        addressBook = AbstractApplication.GetApplicationStorage().getAddressBook();                                       

        // Make a copy of it
        people = new ArrayList();
        for (Iterator iterator = addressBook.getEntries().iterator(); iterator.hasNext();)
        {
            people.add(iterator.next());
        }
    }

    /**
     * Requires createTablePane to have run, since it uses both table and columnComparator.
     */
    public void saveColumnSettings()
    {
        // save the sort column key
        AbstractApplication.GetApplicationStorage().putInt(sortByColumnKey,
                columnComparator.getSortKey());

        // save the column widths
        JTableHeader header = table.getTableHeader();
        int columnCount = header.getColumnModel().getColumnCount();
        for (int i = 0; i < columnCount; i++)
        {
            // Model column i is converted to its view position, so the width stored under key i
            // follows that column even after the user drags it elsewhere.
            int realColumn = table.convertColumnIndexToView(i);
            TableColumn column = header.getColumnModel().getColumn(realColumn);
            AbstractApplication.GetApplicationStorage().putInt(
                    columnWidthKey + i, column.getWidth());
        }
    }
    
    /**
     *  Displays the Edit Person dialog populated with data of a person selected in the 
     *  person table. If the user completes the changes, the changes are applied to
     *  the person data and the table is sorted and repainted.
     *
     */
    private void editPerson()
    {
        // Edits go to the object returned by copy(), and the list slot is replaced only after
        // confirmation, so cancelling leaves people unchanged.
        int modifiedRow = table.getSelectedRow();
        AddressBookEntry person = ((AddressBookEntry) people.get(modifiedRow)).copy();
        String emailAddress = person.getEmail();

        PersonEditDialog dialog = new PersonEditDialog(helpDialog, person);
        dialog.showDialog(this.dialog, Messages.getString(resourceBundle, "person.modify.title"));
        if (!dialog.isConfirmed())
        {
            return;
        }

        // The old entry is still in people at modifiedRow, but isEmailTaken skips entries with the
        // same id, so keeping the same email is not reported as a clash as long as the copy keeps
        // the id.
        if (isEmailTaken(person))
        {
            JOptionPane.showMessageDialog(this.dialog, emailExistsMessage);
            person.setEmail(emailAddress);

            return;
        }

        // The edited entry is put back, then the whole list is re-sorted, because the changed
        // fields can move it to a different position.
        people.set(modifiedRow, person);
        Collections.sort(people, columnComparator);
        tableModel.fireTableDataChanged();

        boolean selection = table.getSelectedRow() != -1;
        modifyButton.setEnabled(selection);
        removeButton.setEnabled(selection);
    }
    
    private boolean isEmailTaken(AddressBookEntry person)
    {
        if (person == null || person.getEmail() == null)
        {
            return false;
        }

        ArrayList list = people;
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            AddressBookEntry elem = (AddressBookEntry) iterator.next();
            if (person.getEmail().equalsIgnoreCase(elem.getEmail()) && person.getId() != elem.getId())
            {   
                return true;
            }
        }

        return false;
    }
    
    /**
     * MultiColumnComparator decides which column comes first and in what direction; this subclass
     * only supplies the single-column comparison, using the same column numbers as TableData.
     */
    public static class ColumnComparator extends MultiColumnComparator
    {
        public ColumnComparator(int a, int b, int c, int d)
        {
            super(a, b, c, d);
        }

        /**
         * Compares one property of two address book entries.
         * 
         * @param aOne
         *                   the first object to compare
         * @param aTwo
         *                   the second one
         * @param aColNo
         *                   the offset of property to compare (0-based)
         */
        @Override
        public int compareColumn(Object aOne, Object aTwo, int aColNo)
        {
            // Equal references compare as 0 and a null entry sorts before any non-null one.
            AddressBookEntry first = (AddressBookEntry) aOne, second = (AddressBookEntry) aTwo;

            // end quickly
            if (first == second)
            {
                return 0;
            }
            else if (first == null)
            {
                return -1;
            }
            else if (second == null)
            {
                return 1;
            }

            // based on the data type, perform an appropriate comparison
            switch (aColNo)
            {
            case 0:
                // Each case needs the field to be non-null on both entries, since
                // compareToIgnoreCase is called on one field and passed the other.
                return first.getFirstName().compareToIgnoreCase(second.getFirstName());
            case 1:
                return first.getLastName().compareToIgnoreCase(second.getLastName());
            case 2:
                return first.getEmail().compareToIgnoreCase(second.getEmail());
            case 3:
                return first.getCompany().compareToIgnoreCase(second.getCompany());
            // Unknown column numbers compare as equal, leaving the order to the comparator's other
            // columns.
            default:
                return 0;
            }
        }
    }

    // -------------------------------------------------------------------------------------
    // Table component

    class DoubleClickListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent event)
        {
            // Reacts on press rather than click; any press with a click count above one opens the
            // edit dialog for the selected row.
            if (event.getClickCount() > 1)
            {
                editPerson();
            }
        }
    }

    class HeaderClickListener extends MouseAdapter
    {
        public void mouseClicked(MouseEvent event)
        {
            // get column
            int visual = table.getColumnModel().getColumnIndexAtX(event.getX());
            int realColumn = table.convertColumnIndexToModel(visual);

            // return if not clicked on any column
            if ((event.getClickCount() < 1) || (realColumn == -1))
            {
                return;
            }
    
            // sort the table
            if (tableModel == null)
            {
                return;
            }

            // clicking the current sort column reverses its order
            if (realColumn == columnComparator.getPrimarySortColumn(columnComparator
                    .getSortKey()))
            {
                columnComparator.reverseOrder();
            }
            else
            {
                // otherwise sort by the clicked column
                columnComparator.sortBy(realColumn);
            }
            // update the arrow indicators in the header
            table.getTableHeader().repaint();

            // sort the data and update the table
            Collections.sort(people, columnComparator);
            // An event built from just the model reports that all rows changed, which redraws the
            // data while keeping the columns and their widths.
            tableModel.fireTableChanged(new TableModelEvent(tableModel));

            // disable buttons, if nothing selected
            boolean selection = table.getSelectedRow() != -1;
            modifyButton.setEnabled(selection);
            removeButton.setEnabled(selection);

            // repaint
            event.getComponent().repaint();
        }
    }

    /**
     * Header cells centre their text and put the sort icon to the left of it.
     */
    class HeaderRenderer extends DefaultTableCellRenderer
    {
        public HeaderRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            if (table != null)
            {
                JTableHeader header = table.getTableHeader();
                if (header != null)
                {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    Font font = header.getFont();
                    // Only the primary sort column gets an icon: up when its sort code is below
                    // columnCount (4), down otherwise. A code of 1 shows up; a code of 5 shows
                    // down.
                    if (table.convertColumnIndexToModel(column) == columnComparator.getPrimarySortColumn(columnComparator
                            .getSortKey()))
                    {
                        setIcon((columnComparator.getPrimarySortCode(columnComparator
                                .getSortKey()) < columnCount) ? AbstractUserInterface.getUpIcon() : AbstractUserInterface.getDownIcon());
                    }
                    else
                    {
                        setIcon(null);
                    }

                    setFont(font);
                }
            }
            setText((value == null) ? "" : value.toString());
            // The border comes from the look and feel so these cells match the default header
            // cells.
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * Holds no data of its own; every call reads people, so each change to the list must be
     * followed by a fire call for the table to update.
     */
    class TableData extends AbstractTableModel
    {
        public int getColumnCount()
        {
            return columnKeys.length;
        }

        public int getRowCount()
        {
            return people.size();
        }

        public String getColumnName(int columnIndex)
        {
            // Column titles come from the resource bundle, using the same keys array that sets the
            // column count.
            return Messages.getString(resourceBundle, columnKeys[columnIndex]);
        }

        public Class getColumnClass(int columnIndex)
        {
            return columnClasses[columnIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (people == null)
            {
                return null;
            }

            // Column numbers match ColumnComparator; any other column index returns null.
            AddressBookEntry p = (AddressBookEntry) people.get(rowIndex);

            switch (columnIndex)
            {
            case 0:
                return p.getFirstName();
            case 1:
                return p.getLastName();
            case 2:
                return p.getEmail();
            case 3:
                return p.getCompany();
            }

            return null;
        }
    }

    class ModifyAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            editPerson();
        }
    }

    class RemoveAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent actionEvent)
        {
            // Remove all selected persons.
            int[] modifiedRows = table.getSelectedRows();
            for (int index = modifiedRows.length - 1; index >= 0; index--)
            {
                people.remove(modifiedRows[index]);
            }
            tableModel.fireTableDataChanged();

            boolean selection = table.getSelectedRow() != -1;
            modifyButton.setEnabled(selection);
            removeButton.setEnabled(selection);
        }
    }

    /**
     * Keeps the entry being added in a field, so after an email clash the user's input is shown
     * again instead of an empty form.
     */
    class AddAction extends AbstractAction
    {
        private AddressBookEntry person = null;
        
        /**
         * freshStart is true when the button is pressed and false on a retry, which reuses the
         * entry with the values already typed in.
         */
        private void DisplayAddDialog(boolean freshStart)
        {
            if (freshStart)
            {
                this.person = new AddressBookEntry();
            }
            
            if (person == null)
            {
                person = new AddressBookEntry();
            }
            
            PersonEditDialog dialog = new PersonEditDialog(helpDialog, person);
            dialog.showDialog(AddressBookDialog.this.dialog, Messages.getString(resourceBundle, "person.add.title"));
            // Cancelling discards the new entry; nothing is added to people.
            if (!dialog.isConfirmed())
            {
                return;
            }            
            
            if (!isEmailTaken(person))
            {      
                // The new entry is added and the list re-sorted, so it appears in sort order
                // rather than at the end.
                people.add(person);
                Collections.sort(people, columnComparator);
                tableModel.fireTableDataChanged();
                
                boolean selection = table.getSelectedRow() != -1;
                modifyButton.setEnabled(selection);
                removeButton.setEnabled(selection);
            }
            else            
            {
                JOptionPane.showMessageDialog(AddressBookDialog.this.dialog, emailExistsMessage);
                // After the clash message the dialog opens again on the same entry. This repeats
                // until the email is free or the user cancels.
                DisplayAddDialog(false);
            }
        }

        public void actionPerformed(ActionEvent event)
        {
            DisplayAddDialog(true);
        }
    }
}
