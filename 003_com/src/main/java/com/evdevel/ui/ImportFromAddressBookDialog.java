/*
 * Lets the user pick contacts from the address book and returns the checked ones as ClientEmail
 * objects. The constructor wraps every non-null stored address in an unchecked ContactItem inside
 * allData, and showDialog then builds a table over the filtered list with a filter panel above it
 * and OK/Cancel buttons below. Clicking a row's first cell flips that contact's checked flag, and
 * clicking a header re-sorts the filtered list through ContactComparator. getSelectedEmails can be
 * called once the dialog is hidden; it gives results only if OK was pressed. Column widths are
 * read from application storage when the table is built and saved again when either button is
 * pressed.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ClientEmail;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

@SuppressWarnings("serial")
public class ImportFromAddressBookDialog extends AbstractAddressBook {
	/**
	 * Set only by the OK and Cancel handlers and read only by getSelectedEmails; closing the
	 * window any other way leaves it as it was, and it starts false.
	 */
	private boolean confirmed;

	//Fields for the matrix used to display the addresses from the address book.
	private final static String COLUMN_WIDTH_KEY = "Import.AddressBook.ColumnWidth";
	/**
	 * Resource keys for the message shown when the address book has no entries.
	 */
	private static final String EMPTY_MESSAGE_KEY = "import.fromaddressbook.empty";
	private static final String INFO_TYPE_KEY = "event.log.type.Info";
	private static final String TITLE_KEY = "clientemail.import.fromaddressbook";
	/**
	 * Column order in the table model; the index constants below must match it, and the first
	 * entry is the unnamed checkbox column.
	 */
	private static final String[] COLUMN_NAMES = { " ", "name", "addressbook.email", "addressbook.company" };
	/**
	 * One type per column, so the select column is reported as Boolean and the other three as
	 * String.
	 */
	private static final Class[] COLUMN_TYPES = new Class[] { Boolean.class, String.class, String.class, String.class };
    private static final int COLUMN_COUNT = COLUMN_NAMES.length;
    /**
     * Works out to 4 * 2 = 8; it is the fourth value passed to ContactComparator.
     */
    private static final int SORT_LIMIT = COLUMN_NAMES.length * 2;
    private static final int SORT_HIGH = 3;
    private static final int SORT_LOW = 2;
    private static final int SELECT_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    private static final int EMAIL_COLUMN = 2;
    private static final int COMPANY_COLUMN = 3;
 
	/**
	 * initDefaultContent runs after super() because it reads settings, which this class never
	 * assigns itself.
	 */
	public ImportFromAddressBookDialog(){
		super();
		
		initDefaultContent();
	}
		
    /**
     * Creates and shows the dialog with the addresses from the address book.
     *
     * @param parent The center of the new screen position of the dialog will be the same as frame center.
     * @return JDialog if the dialog was created, null otherwise.
     */
    public JDialog showDialog(JFrame parent) {
        // nothing to import
    	if (allData.size() == 0) {
            // With no addresses, only an information box is shown and no dialog is built, so
            // confirmed stays false and getSelectedEmails returns null.
            JOptionPane.showMessageDialog(
            		parent, 
            		LocalizedStrings.getString(AbstractApplication.getResourceBundle(),EMPTY_MESSAGE_KEY), 
            		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), INFO_TYPE_KEY) + " !", 
            		JOptionPane.INFORMATION_MESSAGE
            );
            // Callers must handle null here.
            return null;
        }

        String title = bundle.getString(TITLE_KEY);
        dialog = new EscapeDialog(parent, title, true);

        // Create content
        JPanel centerPanel = new JPanel(new GridBagLayout());
        Insets dialogInset = AbstractUserInterface.getDefaultInsets();

        // The content pane gets the default insets as an empty border, with the address panel in
        // the centre and the buttons in the south.
        JPanel contentPane = (JPanel)dialog.getContentPane();
        contentPane.setLayout(new BorderLayout(3, 3));
        contentPane.setBorder(BorderFactory.createEmptyBorder(dialogInset.top, dialogInset.left, dialogInset.bottom, dialogInset.right));
        contentPane.add(centerPanel, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // filter component and the export table
    	JPanel filteredMatrix = createAddressPanel();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // Spanning two cells with both weights at 1.0 lets the address panel take all extra space
        // when the dialog is resized.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        centerPanel.add(filteredMatrix, gridBagConstraints);

        // Add buttons
        JPanel buttonPane = new JPanel(new FlowLayout());

        JButton okButton = new JButton(AbstractUserInterface.OK_LABEL);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Both handlers store the column widths before hiding, so widths persist whether
                // the user confirms or cancels.
                confirmed = true;                
                saveColumnWidths(COLUMN_WIDTH_KEY);
                dialog.setVisible(false);
            }
        });
        buttonPane.add(okButton);

        JButton cancelButton = new JButton(AbstractUserInterface.CANCEL_LABEL);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                confirmed = false;
                saveColumnWidths(COLUMN_WIDTH_KEY);
                dialog.setVisible(false);
            }
        });
        buttonPane.add(cancelButton);

        contentPane.add(buttonPane, BorderLayout.SOUTH);
        
        //initialize data for the addresses list.
        refreshData();
        
        // The table is pointed at filteredData after refreshData; TableClickListener reads
        // filteredData by view row index, so the model must show exactly this list in this order.
        tableData.SetData(filteredData);
        dialog.pack();
        // Display
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        // The same dialog is returned after setVisible(true) returns.
        return dialog;
    }
        
    /**
     * Creates the component that displays the addresses list.
     * @return the panel with the filter component and the addresses table
     */
    private JPanel createAddressPanel(){
    	// Row 0 holds the filter panel, which stretches only horizontally; row 1 holds the table,
    	// which takes all extra height.
    	JPanel result = new JPanel(new GridBagLayout());
        result.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    	
    	GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // filter component
        JPanel filterPanel = createFilterPanel(COLUMN_NAMES, false);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        result.add(filterPanel, gridBagConstraints);
        
        //jtable with the emails from address book
        final JScrollPane scrollPane = createTablePane();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 6;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        result.add(scrollPane, gridBagConstraints);
        //set focusable set true
        scrollPane.setFocusable(true);
    	
    	return result; 
    }
    
    public JScrollPane createTablePane() {
    	// The values 2, 3, 4 and 8 are passed in that order to ItemComparator through
    	// ContactComparator's constructor.
    	sorter = new ContactComparator(SORT_LOW, SORT_HIGH, COLUMN_COUNT, SORT_LIMIT);
        // allData is sorted before TableDataImport wraps it, so the table's first view follows the
        // comparator's starting state.
        Collections.sort(allData, sorter);
        
    	tableData = new TableDataImport(COLUMN_NAMES, COLUMN_TYPES, allData);
        table = new JTable(tableData);

    	table.addMouseListener(new TableClickListener());

        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new HeaderClickListener());

        // Each column's width is stored under the key plus its index; for example, the email
        // column uses "Import.AddressBook.ColumnWidth2", and the current width is the fallback
        // when nothing is stored.
        int columnCount = header.getColumnModel().getColumnCount();
        for (int col = 0; col < columnCount; col++) {
        	String keyName = COLUMN_WIDTH_KEY + col;
        	TableColumn column = header.getColumnModel().getColumn(col);
        	int dw = AbstractApplication.GetApplicationStorage().getInt(keyName, column.getWidth());
        	
        	// the select column keeps a fixed narrow width, the others use the stored width
        	if (col == SELECT_COLUMN) {
        		// The checkbox column is capped at 20 pixels and ignores any stored width.
        		column.setMaxWidth(20);
        	}
        	else {
        		column.setPreferredWidth(dw);
        	}
        }

        return new JScrollPane(table);
    }

    /**
     * Create a list with all the addresses read from the address book.
     */    
    private void initDefaultContent(){
        //Set the data in a ArrayList
        allData = new ArrayList();
        // Null entries from the address collection are skipped, so allData holds only real
        // contacts, all of them unchecked at first.
        java.util.Collection addresses = settings.getAddresses();
        Iterator it = addresses.iterator();
        ContactItem item;
        com.evdevel.util.address.MailAddress address;
        while (it.hasNext()){
        	address = (com.evdevel.util.address.MailAddress) it.next();
        	if (address != null){
        		item = new ContactItem(address, false);
        		allData.add(item);
            }
        }
    }
    
    /**
     * Adds the selected items from the full list.
     * @return If the use does not press OK, null is returned, otherwise an ArrayList is created.
     */
    public ArrayList getSelectedEmails(){
        // Returns null unless OK was the last button pressed.
        if (!confirmed) return null;
	    		
		ArrayList data = new ArrayList();
        // Walks allData, not filteredData, so contacts checked earlier stay in the result even if
        // the current filter hides them; if none are checked, the list is empty.
        for (Iterator it = allData.iterator(); it.hasNext();) {
        	ContactItem contact = (ContactItem) it.next();
			if (contact.isSelected()) {
				// The display name is trimmed before it is stored; the email is copied unchanged.
				data.add(new ClientEmail(contact.getName().trim(), contact.getEmail()));
			}
		}

        return data;
    }
    
    @Override
    public void refilter() {
        // forming the list with the items that meet the filter criteria
        ContactItem item;
        for(Iterator it = allData.iterator(); it.hasNext();){
        	item = (ContactItem)it.next();
        	
            // Criteria 0, 1 and 2 test name, email and company, lower-cased before matchesFilter
            // sees them; any other value adds nothing. Matches are appended to filteredData, which
            // this method does not clear.
            switch (filterComponent.GetSelectedCriteria()) {
                case 0:
                	if (matchesFilter(filterComponent, item.getName().toLowerCase())) {
                		filteredData.add(item);
                    }
                	break;
                case 1:
                	if (matchesFilter(filterComponent, item.getEmail().toLowerCase())){
                		filteredData.add(item);
                    }
                    break;
                case 2:
                	if (matchesFilter(filterComponent, item.getCompany().toLowerCase())){
                		filteredData.add(item);
                    }
                	break;
            }
        }
    }
    
    /**
     * Replaces the header's default renderer so the sorted column can carry an icon.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {
    	public HeaderRenderer() {
            setHorizontalAlignment(CENTER); 
            setHorizontalTextPosition(LEFT);               
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    Font font = header.getFont();
                    
                    int modelCol = table.convertColumnIndexToModel(column);
                    // The checkbox column never shows a sort icon, since HeaderClickListener never
                    // sorts on it.
                    if (modelCol == SELECT_COLUMN) {
                        setIcon(null);
                    }
                    else if (modelCol != sorter.getNormalizedDigit(sorter.getState())) {
                        setIcon(null);
                    }
                    else {
                        // The icon is chosen by comparing the sorter's lowest digit with
                        // COLUMN_COUNT (4): below 4 shows the goto icon, otherwise the OK icon.
                        boolean sortAsc = (sorter.getLowestDigit(sorter.getState()) < ImportFromAddressBookDialog.COLUMN_COUNT);
                        setIcon( sortAsc ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
                    }
                    
                    setFont(font);
                }
            }

            setText((value == null) ? "" : value.toString());
            // Uses the look-and-feel header border so the custom cells match standard header
            // cells.
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }
    
    class TableClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent event) {
        	// Only single clicks act; the table's own selection has already moved to the clicked
        	// cell when this runs.
        	if (event.getClickCount() == 1){
        		int row = table.getSelectedRow();
        		Object item = getRowObject(row);
                if (item == null) return;
                
                ContactItem contactItem = null;
                
                    
                // The clicked view column is compared with the view position of model column 0, so
                // the checkbox still toggles after columns are reordered.
                if (table.getSelectedColumn() == table.convertColumnIndexToView(SELECT_COLUMN)) {
                    if (item instanceof ContactItem) {
                    	contactItem = (ContactItem)item;
                        if (contactItem.isSelected()){
                        	contactItem.setSelected(false);
                        }
                        else{
                        	contactItem.setSelected(true);                        	
                        }
                    }
                }
                // Fired for any single click on a valid row so the cell is repainted; the flag
                // changes only in the checkbox column.
                tableData.fireTableCellUpdated(row, table.getSelectedColumn());
        	}
        }
                
        //Returns the object located on the selected row.
        private Object getRowObject(int row) {
            // -1 means no row is selected.
            if ( row == -1 ) return null;

            Object selectedObject = null;
            // The view row is used directly as a filteredData index, which holds because the table
            // is never given its own row sorter.
            selectedObject = filteredData.get(row);
            
            return selectedObject;
        }
    }
    
    class HeaderClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent event) {
        	// getColumnIndexAtX returns -1 for a click past the last column, and that case is
        	// rejected below.
        	int col = table.getColumnModel().getColumnIndexAtX(event.getX());
            int modelCol = table.convertColumnIndexToModel(col);
            if ( event.getClickCount() < 1 || (modelCol == -1) ) return;
            if ( modelCol == SELECT_COLUMN ) return; //No sort for the select column

            if (tableData == null) return;
            
            // Clicking the column that is already sorted calls normalize; clicking any other
            // column pushes it onto the sorter.
            if (modelCol == sorter.getNormalizedDigit( sorter.getState() )) {
                sorter.normalize();
            }
            else {
                sorter.push(modelCol);
            }
            // The header is repainted first so the renderer moves the icon to the new sort column.
            table.getTableHeader().repaint();
            // Only filteredData is re-sorted; allData keeps its earlier order until it is used
            // again.
            Collections.sort(filteredData, sorter);
            tableData.SetData(filteredData);
            event.getComponent().repaint();
        }
    }
    
    /**
     * Copies the four address fields into its own instance, so checking or unchecking a contact
     * never touches the stored MailAddress.
     */
    class ContactItem extends com.evdevel.util.address.MailAddress {
    	private boolean selected;
    	
    	public ContactItem(com.evdevel.util.address.MailAddress mailAddress, boolean select){
    		setFirstName(mailAddress.getFirstName());
    		setLastName(mailAddress.getLastName());
    		setEmail(mailAddress.getEmail());
    		setCompany(mailAddress.getCompany());
    		this.selected = select;    		    		
    	}
    	
    	public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
    }
    
    class TableDataImport extends TableData {
        public TableDataImport(String[] columnNames, Class[] columnClass, ArrayList listItems) {
            super(columnNames, columnClass, listItems);
        }
 
        public Object getValueAt (int rowIndex, int columnIndex) {
        	ContactItem selectedContact = (ContactItem)getObjectAt(rowIndex);
            switch (columnIndex) {
                case SELECT_COLUMN:
                	// The checked flag is autoboxed to Boolean, matching COLUMN_TYPES for column
                	// 0.
                	return selectedContact.isSelected();
                case NAME_COLUMN:
                	return selectedContact.getName();
                case EMAIL_COLUMN:
                	return selectedContact.getEmail();
                case COMPANY_COLUMN:
                	return selectedContact.getCompany();
            }
            // Any column index outside 0 to 3 yields null.
            return null;
        }
    }
    
    public static class ContactComparator extends ItemComparator {
        public ContactComparator(int rowCount, int columnSortLevel, int selectColumnIndex, int sortLimit) {
            super(rowCount, columnSortLevel, selectColumnIndex, sortLimit);
        }
        
        @Override
        public int compareItems( com.evdevel.util.address.MailAddress address1, com.evdevel.util.address.MailAddress address2, int modelCol) {
            switch (modelCol) {
                // All three comparisons ignore case; for example, "smith" and "Smith" compare as
                // equal.
                case NAME_COLUMN: return (address1.getName().compareToIgnoreCase( address2.getName() ));
                case EMAIL_COLUMN: return (address1.getEmail().compareToIgnoreCase( address2.getEmail() ));
                case COMPANY_COLUMN: return (address1.getCompany().compareToIgnoreCase( address2.getCompany() ));
            }
            // The checkbox column and any unknown column treat every pair as equal.
            return 0;
        }
    }
}
