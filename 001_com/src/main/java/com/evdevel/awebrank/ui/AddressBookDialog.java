/*
 * Loads contacts from the AddressBook.xml file in the application's data folder when constructed
 * and shows them in a modal dialog with a table and Add, Remove and Modify buttons. The table
 * model reads the dialog's entries list directly, so every change to that list must be followed by
 * a fire call on the model. Sorting reorders the list itself, driven by a three-level sort state
 * packed into one int, which is stored in Preferences together with the column widths. OK writes
 * the list back through AddressBookXml and saves preferences; Cancel only saves preferences and
 * hides the dialog. The constructor must run before showDialog, because building the table sorts
 * the already loaded entries.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.addressbook.AddressBookXml;
import com.evdevel.util.addressbook.Contact;
import com.evdevel.util.addressbook.ContactList;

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
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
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

/**
 * Dialog that lists the address book contacts in a sortable table and lets
 * the user add, modify and remove them.
 */
public class AddressBookDialog {
  private ResourceBundle bundle;
  private Project project;
  private HelpBroker helpBroker;
  private Logger logger;
  private JDialog dialog;
  /**
   * Contact objects in display order; a table row index is used directly as an index into this
   * list, since the table has no row sorter.
   */
  private ArrayList entries;

  public AddressBookDialog(Project project, HelpBroker helpBroker,
      ResourceBundle bundle, Logger logger) {
    this.project = project;
    this.helpBroker = helpBroker;
    this.bundle = bundle;
    this.logger = logger;

    // Entries must exist before createTablePane sorts them and before the model reports a row
    // count.
    this.loadEntries();
  }

  public JDialog showDialog(JFrame parent) {
    String title = bundle.getString("addressbook.dialog.title");
    // The dialog is modal, so the show call at the end of this method blocks until OK or Cancel
    // hides it.
    dialog = new EscapeDialog(parent, title, true);

    JPanel panel = new JPanel(new GridBagLayout());
    Insets insets = UserInterface.getPaddingInsets();
    panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left,
        insets.bottom, insets.right));
    dialog.setContentPane(panel);

    GridBagConstraints constraints = new GridBagConstraints();

    // The button panel also contains the table, so it spans both grid columns and takes all extra
    // space; the row below it keeps weighty 0.
    JPanel cp = createButtonPanel();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.insets = new Insets(4, 4, 4, 4);
    constraints.fill = GridBagConstraints.BOTH;
    panel.add(cp, constraints);

    // Help is on the left
    JButton help = new JButton(LocalizedStrings.format(bundle,
        "button.help"));

    // If the help set has no "addressbook" ID, the exception is logged and the Help button is
    // still added, just without help attached.
    try {
      helpBroker.setCurrentID("addressbook");
      helpBroker.enableHelpOnButton(help, "addressbook", helpBroker.getHelpSet());
    }
    catch (BadIDException ex) {
      logger.log(Level.SEVERE, LocalizedStrings.format(bundle,
          "help.itemnotfound"), ex);
    }

    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.WEST;
    panel.add(help, constraints);

    // Ok, Cancel on the right
    JPanel okCancelPanel = new JPanel(new GridLayout(1, 2, 8, 8));

    JButton ok = new JButton(bundle.getString("addressbook.dialog.ok"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // A failed write is only logged; preferences are still saved and the dialog still
          // closes.
          AddressBookXml.writeAddressBook(entries);
        }
        catch (Exception ex) {
          logger.log(Level.SEVERE, LocalizedStrings.format(bundle,
              "addressbook.error.saving"), ex);
        }
        
        // Reads the table field, which createButtonPanel has already set by the time a button can
        // be clicked.
        savePreferences();
        
        dialog.setVisible(false);
      }
    });
    okCancelPanel.add(ok);

    JButton cancel = new JButton(bundle.getString("addressbook.dialog.cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        savePreferences();
        dialog.setVisible(false);
      }
    });
    okCancelPanel.add(cancel);

    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.weightx = 0.0;
    panel.add(okCancelPanel, constraints);

    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.show();

    return (dialog);
  }

  // -----------------------------------------------------------------------
  // Sorting

  private static final String[] COLUMN_KEYS = new String[] {
      "addressbook.firstname", "addressbook.lastname", "addressbook.email",
      "addressbook.company" };

  /**
   * Parallel to COLUMN_KEYS: index i in both arrays describes model column i.
   */
  private static final Class[] COLUMN_CLASSES = new Class[] {
      String.class, String.class, String.class, String.class };

  /**
   * Four columns here, which makes SORT_RADIX 8: digits 0 to 3 mean ascending by that column, 4 to
   * 7 mean descending by column digit minus 4.
   */
  private static final int COLUMN_COUNT = COLUMN_KEYS.length;

  /**
   * Number of values a digit at one level of sorting can assume: each column
   * once for ascending and once for descending sorting.
   */
  private static final int SORT_RADIX = 2 * COLUMN_KEYS.length;
  /**
   * Number of levels of sorting.
   */
  private static final int SORT_LEVELS = 3;
  /**
   * Key for the sort state in the preferences.
   */
  private static final String SORT_BY_COLUMN_KEY = "AddressBook.SortByColumn";
  /**
   * The current sort state. This is the criteria by which the data rows in the
   * table are sorted. Represented as a number with SORT_LEVELS digits of radix
   * SORT_RADIX; the lowest digit is the primary criterion.
   * 
   * e.g. For 5 sort criteria, we get a radix of 10. If the digits of sortState
   * are x5 x4 x3 x2 x1, then sortState is (((x5*10 + x4)*10 + x3)*10 + x2)*10 +
   * x1.
   * 
   * <b>This value should not be assumed to remain between 0 and SORT_RADIX**n -
   * 1 as this behavior is not enforced.</b>
   */
  private int sortState = 0 * (SORT_RADIX * SORT_RADIX) + 0 * SORT_RADIX + 0;

  /**
   * Switches a sort index between its ascending and descending form.
   */
  private int rotateSortIndex(int index) {
    // With four columns, 1 (last name ascending) becomes 5 (last name descending), and 5 becomes 1
    // again.
    return index < COLUMN_COUNT ? index + COLUMN_COUNT : index - COLUMN_COUNT;
  }

  /**
   * Power 1 is a, power 2 is a*a, power 3 is a*a*a, etc.
   */
  private int powerOfSortRadix(int power) {
    // Power 0 gives 1; with radix 8, power 2 gives 64.
    int result = 1;
    for (int i = 0; i < power; ++i)
      result *= SORT_RADIX;

    return result;
  }

  /**
   * Extracts a digit from an int. The base used is SORT_RADIX.
   * 
   * @param fromRight position of the digit to extract, starting from 0.
   */
  private int digitAt(int number, int fromRight) {
    int divisor = powerOfSortRadix(fromRight);
    int tens = number / divisor;
    // Subtracting radix times the integer quotient gives the remainder, so for non-negative input
    // this is the base-8 digit; e.g. 83 = 1*64 + 2*8 + 3 at position 1: 83/8 = 10, 10 - 8*1 = 2.
    return tens - SORT_RADIX * (tens / SORT_RADIX);
  }

  /**
   * The primary sort criterion.
   */
  private int lowestDigit(int number) {
    return digitAt(number, 0);
  }

  /**
   * Returns the column used for the primary sorting level given a sort state.
   */
  private int sortColumnOf(int number) {
    int digit = lowestDigit(number);
    // E.g. digit 6 gives column 2 (email); the direction is dropped here.
    return (digit < COLUMN_COUNT) ? digit : digit - COLUMN_COUNT;
  }

  /**
   * Reverses the sort direction of the primary sort column.
   */
  private void advanceSortLevel() {
    int previous = lowestDigit(sortState);
    int next = rotateSortIndex(previous);
    // Only the lowest digit changes: state 83 has lowest digit 3, which becomes 7, so the state
    // becomes 87.
    sortState += next - previous;
  }

  /**
   * Call this to place a column in the most major sort level.
   */
  private void pushSortColumn(int column) {
    // discardDigit is 64, the weight of the third, least important level. That digit is removed,
    // the others shift up one level, and the column is added as the new primary, ascending. E.g.
    // 83 gives (83 - 64) * 8 + 0 = 152, whose digits from lowest up are 0, 3, 2.
    int discardDigit = powerOfSortRadix(SORT_LEVELS - 1);
    sortState = (sortState - discardDigit * (sortState / discardDigit))
        * SORT_RADIX + column;
  }

  /**
   * Builds the table via createTablePane and assigns removeButton and modifyButton; both start
   * disabled until rows are selected.
   */
  private JPanel createButtonPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    GridBagConstraints constraints = new GridBagConstraints();

    JButton addButton = new JButton(LocalizedStrings.format(bundle,
        "button.add"));
    addButton.addActionListener(new AddAction(this));

    constraints.gridx = 2;
    constraints.gridy = 0;
    constraints.insets = new Insets(4, 4, 4, 4);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(addButton, constraints);

    // Table listeners that read removeButton and modifyButton only run on user events, which
    // happen after this method has assigned them.
    JScrollPane tablePane = createTablePane();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    constraints.gridheight = 4;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    panel.add(tablePane, constraints);
    tablePane.setFocusable(true);

    removeButton = new JButton(LocalizedStrings.format(bundle,
        "button.remove"));
    removeButton.setEnabled(false);

    RemoveAction removeAction = new RemoveAction(this);

    removeButton.addActionListener(removeAction);

    constraints.gridx = 2;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(removeButton, constraints);

    modifyButton = new JButton(LocalizedStrings.format(bundle,
        "button.modify"));
    modifyButton.setEnabled(false);

    ModifyAction modifyAction = new ModifyAction(this);

    modifyButton.addActionListener(modifyAction);

    constraints.gridx = 2;
    constraints.gridy = 2;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(modifyButton, constraints);

    return (panel);
  }

  /**
   * The ESCAPE binding sits in the parent of the table's ancestor input map, not in the table's
   * own map, so it is removed there and the table no longer handles Escape itself.
   */
  public static void disableEscapeKey(JTable table) {
    // Remove the Escape binding inherited by the table's ancestor input map
    InputMap focusInput = table
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
    focusInput.getParent().remove(escape);
  }

  /**
   * Package-private so listeners such as TableMouseReleaseListener can read and update them.
   */
  JTable table;
  JButton modifyButton;
  JButton removeButton;

  public JScrollPane createTablePane() {
    // Restore sort state and column widths from preferences.
    Preferences prefs = Preferences.userNodeForPackage(getClass());

    // The stored state is used as is; the current value (0, first name ascending at every level)
    // is the default.
    sortState = prefs.getInt(SORT_BY_COLUMN_KEY, sortState);

    // Sorted before the model exists, so the first paint already shows sorted order.
    Collections.sort(entries, new RowComparator());

    tableModel = new AddressBookTableModel(this);

    table = new JTable(tableModel);

    disableEscapeKey(table);

    table.addMouseListener(new TableMouseReleaseListener(this));
    table.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent event) {
      }

      public void keyPressed(KeyEvent event) {
      }

      public void keyReleased(KeyEvent event) {
        // Keyboard selection changes refresh the buttons: Remove needs any selected row, Modify
        // exactly one.
        boolean selected = table.getSelectedRow() != -1;
        boolean singleSelected = table.getSelectedRowCount() == 1;
        removeButton.setEnabled(selected);
        modifyButton.setEnabled(selected && singleSelected);
      }
    });
    table.addMouseListener(new EditOnDoubleClickListener(this));

    JTableHeader header = table.getTableHeader();
    header.setDefaultRenderer(new SortHeaderRenderer(this));
    header.addMouseListener(new HeaderSortListener(this));

    // Restore the column sizes.
    for (int i = 0, c = header.getColumnModel().getColumnCount(); i < c; ++i) {
      // E.g. model column 2 uses the key "AddressBook.ColumnWidth2"; the stored width is applied
      // as a preferred width.
      String key = COLUMN_WIDTH_KEY + i;
      TableColumn column = header.getColumnModel().getColumn(i);

      int width = prefs.getInt(key, column.getWidth());
      column.setPreferredWidth(width);
    }

    JScrollPane pane = new JScrollPane(table);
    pane.setBorder(SingleBevelBorder.CreateLowered());
    return (pane);
  }

  private ContactList addressBookData;

  private void loadEntries() {
    StringBuffer addressBookLocation = new StringBuffer();

    // The path is the application folder followed by "/data/AddressBook.xml".
    addressBookLocation.append(Application.GetApplicationFolder() + "/data/"
        + "AddressBook.xml");

    addressBookData = AddressBookXml.readAddressBook(addressBookLocation
        .toString());

    // A separate list holding the same Contact objects; adding or removing here changes only this
    // list, which OK writes back.
    entries = new ArrayList();

    Iterator contactIter = addressBookData.getContacts().iterator();

    while (contactIter.hasNext()) {
      Object contact = contactIter.next();
      entries.add(contact);
    }
  }

  /**
   * Store the comparator state and current column widths.
   */
  public void savePreferences() {
    // Stored in the user preference node for this class's package, the same node createTablePane
    // reads.
    Preferences prefs = Preferences.userNodeForPackage(getClass());

    // Save sort column ordering:
    prefs.putInt(SORT_BY_COLUMN_KEY, sortState);

    JTableHeader header = table.getTableHeader();
    for (int i = 0, count = header.getColumnModel().getColumnCount(); i < count; ++i) {
      // Find the view column corresponding to model column #i.
      int column = table.convertColumnIndexToView(i);

      // Store the column's width.
      String key = COLUMN_WIDTH_KEY + i;
      TableColumn entity = header.getColumnModel().getColumn(column);
      prefs.putInt(key, entity.getWidth());
    }
  }

  /** Edit the selected row. */
  private void editSelectedEntry() {
    // Relies on a selected row; the view row is used directly as the list index.
    int row = table.getSelectedRow();
    Contact selected = (Contact) entries.get(row);

    // The editor changes the selected Contact in place, and the next fire call redraws it; the
    // list is not sorted again afterwards.
    PersonEditorDialog personEditor = new PersonEditorDialog(project,
        helpBroker, selected, bundle, logger);
    personEditor.showEditor(dialog, LocalizedStrings.format(bundle,
        "person.modify.title"));

    tableModel.fireTableDataChanged();

    boolean selected2 = table.getSelectedRow() != -1;
    // Unlike the key and mouse release listeners, Modify is enabled here for any selection, not
    // only for exactly one row.
    modifyButton.setEnabled(selected2);
    removeButton.setEnabled(selected2);
  }

  /**
   * Compares Contact entities values
   */
  class RowComparator implements Comparator {
    /**
     * Tries the three levels from primary upward and returns the first non-zero result. E.g. state
     * 152: first name ascending, on a tie company ascending (digit 3), then email ascending (digit
     * 2).
     */
    public int compare(Object o1, Object o2) {
      int result;
      for (int i = 0; i < SORT_LEVELS; ++i) {
        int criteria = digitAt(sortState, i);
        // Descending digits are turned back into their column, and the ascending result is
        // negated.
        result = criteria < COLUMN_COUNT ? compareByColumn(o1, o2, criteria)
            : // Ascending order
            -compareByColumn(o1, o2, rotateSortIndex(criteria)); // Descending
                                                                 // order

        if (result != 0)
          return result;
      }

      return 0;
    }

    public int compareByColumn(Object o1, Object o2, int column) {
      int result;

      // Identical references, including two nulls, are equal; otherwise a null Contact sorts
      // before every other one.
      Contact contact1 = (Contact) o1;
      Contact contact2 = (Contact) o2;

      // Check for nulls.

      if (contact1 == contact2)
        return 0;

      // Define null less than everything.
      if (contact1 == null) {
        return -1;
      }
      else if (contact2 == null) {
        return 1;
      }

      switch (column) {
      case 0:
        String firstName1 = contact1.getFirstName();
        String firstName2 = contact2.getFirstName();

        // Comparisons ignore case, so "smith" and "Smith" tie and fall through to the next level.
        result = firstName1.compareToIgnoreCase(firstName2);
        return (result);
      case 1:
        String lastName1 = contact1.getLastName();
        String lastName2 = contact2.getLastName();

        result = lastName1.compareToIgnoreCase(lastName2);
        return (result);
      case 2:
        String email1 = contact1.getEmail();
        String email2 = contact2.getEmail();

        result = email1.compareToIgnoreCase(email2);
        return (result);
      case 3:
        String company1 = contact1.getCompany();
        String company2 = contact2.getCompany();

        result = company1.compareToIgnoreCase(company2);
        return (result);
      }
      // Any other column index counts as equal.
      return 0;
    }
  }

  // -----------------------------------------------------------------------
  // Table model

  private AddressBookTableModel tableModel;

  private static final String COLUMN_WIDTH_KEY = "AddressBook.ColumnWidth";

  /**
   * This table model displays the entries data in the table. Since it reads
   * directly from the {@link #entries} collection no data has to be duplicated.
   */
  static class AddressBookTableModel extends AbstractTableModel {
    private final AddressBookDialog owner;

    AddressBookTableModel(AddressBookDialog owner) {
      this.owner = owner;
    }

    public int getColumnCount() {
      return AddressBookDialog.COLUMN_KEYS.length;
    }

    public int getRowCount() {
      return owner.entries.size();
    }

    public String getColumnName(int index) {
      // Header titles are the localized strings for COLUMN_KEYS.
      return LocalizedStrings.format(owner.bundle,
          AddressBookDialog.COLUMN_KEYS[index]);
    }

    public Class getColumnClass(int index) {
      return AddressBookDialog.COLUMN_CLASSES[index];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      if (owner.entries == null)
        return null;

      Contact contact = (Contact) owner.entries.get(rowIndex);

      switch (columnIndex) {
      case 0:
        return contact.getFirstName();
      case 1:
        return contact.getLastName();
      case 2:
        return contact.getEmail();
      case 3:
        return contact.getCompany();
      default:
        return null;
      }
    }
  }

  private static class EditOnDoubleClickListener extends MouseAdapter {
    private final AddressBookDialog owner;

    private EditOnDoubleClickListener(AddressBookDialog owner) {
      this.owner = owner;
    }

    /**
     * Acts on the press of the second click, using whatever row is selected at that moment.
     */
    public void mousePressed(MouseEvent e) {
      if (e.getClickCount() > 1)
        owner.editSelectedEntry();
    }
  }

  /**
   * Listens to clicks in the table header. The listener is used to support
   * columns sorting.
   */
  static class HeaderSortListener extends MouseAdapter {
    private final AddressBookDialog owner;

    HeaderSortListener(AddressBookDialog owner) {
      this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
      // Maps the click's x position to a view column and then to a model column, so sorting
      // follows the data even after columns are reordered.
      int viewColumn = owner.table.getColumnModel().getColumnIndexAtX(e.getX());
      int column = owner.table.convertColumnIndexToModel(viewColumn);

      if (e.getClickCount() >= 1 && column != -1) {
        if (owner.tableModel == null)
          return;

        // Clicking the current primary column flips its direction (state 0 becomes 4); any other
        // column becomes the new ascending primary (state 0 becomes 1 for last name).
        if (column == owner.sortColumnOf(owner.sortState))
          owner.advanceSortLevel();
        else
          owner.pushSortColumn(column);

        // The header is repainted so the sort icon moves; the list is then sorted and the whole
        // model reported as changed.
        owner.table.getTableHeader().repaint();
        Collections.sort(owner.entries, owner.new RowComparator());
        owner.tableModel
            .fireTableChanged(new TableModelEvent(owner.tableModel));

        // Selection indices are not moved with the sorted rows; the buttons just follow whether
        // any row is still selected.
        boolean selected = owner.table.getSelectedRow() != -1;
        owner.modifyButton.setEnabled(selected);
        owner.removeButton.setEnabled(selected);
      }
    }
  }

  /**
   * The renderer displays an icon showing the direction of sort in the header
   * of the column that is used for the primary sorting criterion.
   */
  static class SortHeaderRenderer extends DefaultTableCellRenderer {
    private final ImageIcon downIcon;
    private final ImageIcon upIcon;

    private final AddressBookDialog owner;

    public SortHeaderRenderer(AddressBookDialog owner) {
      this.owner = owner;
      setHorizontalAlignment(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.LEFT);

      // Both icons are loaded as system class loader resources at these fixed paths.
      URL resource = ClassLoader
          .getSystemResource("com/evdevel/awebrank/ui/down.gif");
      downIcon = new ImageIcon(resource);

      resource = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/up.gif");
      upIcon = new ImageIcon(resource);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      if (table != null) {
        JTableHeader header = table.getTableHeader();
        if (header != null) {
          setForeground(header.getForeground());
          setBackground(header.getBackground());
          Font font = header.getFont();

          // If the column is used for the most major level of sorting
          // show the sort icon:
          int viewColumn = owner.table.convertColumnIndexToModel(column);
          if (viewColumn != owner.sortColumnOf(owner.sortState))
            setIcon(null);
          else
            setIcon(owner.lowestDigit(owner.sortState) < COLUMN_COUNT ? upIcon
                : downIcon);
          setFont(font);
        }
      }

      setText((value == null) ? "" : value.toString());

      // The look and feel's header border is reapplied to each cell.
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));

      return this;
    }
  }

  static class RemoveAction extends AbstractAction {
    private final AddressBookDialog owner;

    RemoveAction(AddressBookDialog owner) {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {

      int[] selectedToRemove = owner.table.getSelectedRows();
      // Remove in reverse order since the following indices shift.
      for (int i = selectedToRemove.length - 1; i >= 0; --i) {
        // E.g. selected rows [1, 3]: 3 is removed first, then 1. Going forward would remove 1 and
        // then hit the row that was originally 4.
        owner.entries.remove(selectedToRemove[i]);
      }

      owner.tableModel.fireTableDataChanged();

      boolean selected = owner.table.getSelectedRow() != -1;

      owner.modifyButton.setEnabled(selected);
      owner.removeButton.setEnabled(selected);
    }
  }

  static class ModifyAction extends AbstractAction {
    private final AddressBookDialog owner;

    ModifyAction(AddressBookDialog owner) {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
      owner.editSelectedEntry();
    }
  }

  static class AddAction extends AbstractAction {
    private final AddressBookDialog owner;

    AddAction(AddressBookDialog owner) {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {

      // A blank Contact is filled in by the editor; a new one is appended to the end and is not
      // sorted in until the next header click or reopening.
      Contact contact = new Contact();

      PersonEditorDialog personEditor = new PersonEditorDialog(owner.project,
          owner.helpBroker, contact, owner.bundle, owner.logger);
      personEditor.showEditor(owner.dialog, LocalizedStrings.format(
          owner.bundle, "person.add.title"));

      // Only contacts that got an e-mail address are added
      if (contact.getEmail() != null)
        owner.entries.add(contact);

      // Fired even when nothing was added, which just refreshes the table.
      owner.tableModel.fireTableDataChanged();

      boolean selected = owner.table.getSelectedRow() != -1;
      owner.modifyButton.setEnabled(selected);
      owner.removeButton.setEnabled(selected);
    }
  }
}
