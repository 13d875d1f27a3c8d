/*
 * Shared base for address-book style dialogs that show a filtered, sorted table of mail addresses.
 * allData holds every entry. createFilterPanel builds the filter pane, and that pane's FilterData
 * callback runs refreshData. refreshData refills filteredData either as a sorted full copy or
 * through the subclass's refilter, then hands the result to TableData. refilter implementations
 * can test each field with matchesFilter. saveColumnWidths stores the table's column widths in
 * application storage.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.RadixComparator;
import com.evdevel.util.address.AddressBook;
import com.evdevel.util.address.MailAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public abstract class AbstractAddressBook {
	/**
	 * Address book dialog
	 */
	protected JDialog dialog;

	/**
	 * Display data in a table
	 */
	protected JTable table;

	/**
	 * Taken from the application storage
	 */
	protected AddressBook settings = AbstractApplication
			.GetApplicationStorage().getAddressBook();

	/**
	 * List containing user entries after filtering.
	 */
	protected ArrayList filteredData;

	/**
	 * All entries before filtering
	 */
	protected ArrayList allData;

	/**
	 * Used to sort the unfiltered list
	 */
	protected ItemComparator sorter;

	/**
	 * Used to enable filter pane
	 */
	protected FilterComponent filterComponent;

	/**
	 * Table model showing the filtered entries
	 */
	protected TableData tableData;

	/**
	 * Loaded once when the class is initialised and shared by the filter criteria labels and the
	 * table column names.
	 */
	protected static final ResourceBundle bundle;

	static {
		bundle = AbstractApplication.getResourceBundle();
	}

	/**
	 * Creates filter pane for the user's dialog
	 */
	protected JPanel createFilterPanel(String keys [], boolean enabled) {
		// keys needs at least four entries, and keys[0] is added only when enabled, so a disabled
		// pane has three criteria starting with keys[1].
		filterComponent = new FilterComponent(bundle, enabled);
		
		if (enabled) {
			filterComponent.AddCriteria(LocalizedStrings.getString(bundle, keys[0]),
					null);
		}
		filterComponent.AddCriteria(LocalizedStrings.getString(bundle, keys[1]),
				null);
		filterComponent.AddCriteria(LocalizedStrings.getString(bundle, keys[2]),
				null);
		filterComponent.AddCriteria(LocalizedStrings.getString(bundle, keys[3]),
				null);
		filterComponent.SetSelectedIndex(0, 0);
		
		return filterComponent;
	}

	/**
	 * Fills the filtered list from the current filter
	 */
	public abstract void refilter();
	
	/**
	 * Needs allData and tableData set beforehand, plus sorter when there is no pane. With a pane,
	 * an empty filter text copies every entry unsorted, and any other text leaves filling the list
	 * to refilter.
	 */
	protected void refreshData() {
		if (filteredData == null) {
			filteredData = new ArrayList();
		} else {
			filteredData.clear();
		}
		if (filterComponent == null) {
            // no filtering..
			filteredData.addAll(allData);
	        Collections.sort(filteredData, sorter);
			// SetData copies into the model's own list, so later clears of filteredData leave the
			// table alone until the next SetData.
			tableData.SetData(filteredData);
		} else {
		    if (filterComponent.GetFilterText().length() == 0) {
		        filteredData.addAll(allData);
		    } else {
		        refilter();
		    }

		    tableData.SetData(filteredData);
		}
	}
	
	class FilterComponent extends ExtendedFilterPane {
		
		boolean mIsAddressBookDialog;
		
		public FilterComponent(ResourceBundle bundle, boolean isAddressBookDialog) {
			super(bundle);

            // Sub-menus are shown on every platform except Mac.
            SetSubMenusVisible(!OsDetector.isMac());
            mIsAddressBookDialog = isAddressBookDialog;
		}
		
		public void FilterData() {
			// Any filter change redoes the whole rebuild of filteredData and the table model.
			refreshData();
		}
	}
	
    public abstract class TableData extends AbstractTableModel {
        protected String [] mColumnName;
        protected Class [] mColumnClass;
        protected boolean mAddressBookDialog;
        private ArrayList mData;
        
        public TableData(String columnName[], Class columnClass[], ArrayList data) {
            mColumnName = columnName;
            mColumnClass = columnClass;
            // data must be non-null, since SetData copies it with addAll.
            SetData(data);
        }
        
		/**
		 * Reuses one backing list, refilling it and firing a full data change so the table
		 * re-reads every row.
		 */
		public void SetData(ArrayList data) {
			if (mData == null) {
				mData = new ArrayList();
			} else {
				mData.clear();
			}
			mData.addAll(data);
			fireTableDataChanged();
		}
		
		public int getColumnCount() {
			return mColumnName.length;
		}

		public int getRowCount() {
			return mData.size();
		}
		
		public String getColumnName(int column) {
			// Column names are resource keys and are localised on each call.
			return LocalizedStrings.getString(bundle, mColumnName[column]);
		}
		
		public Class getColumnClass(int columnIndex) {
			return mColumnClass[columnIndex];
		}
		
		public Object getObjectAt(int rowIndex) {
			return mData.get(rowIndex);
		}
		
		public abstract Object getValueAt(int rowIndex, int columnIndex);
    }

	public static abstract class ItemComparator extends RadixComparator {
	    public ItemComparator(int column, int type, int isNumeric,
				int sortingOrder) {
			super(column, type, isNumeric, sortingOrder);
		}

		public abstract int compareItems(MailAddress m1, MailAddress m2, int sortingOrder);
		
		@Override
		public int compareDigit(Object o1, Object o2, int sortingOrder) {
			MailAddress m1 = (MailAddress) o1;
			MailAddress m2 = (MailAddress) o2;
			
			// Identical references, including two nulls, compare equal, and a single null sorts
			// first; only two non-null addresses reach compareItems.
			if (m1 == m2) {
				return 0;
			}
			if (m1 == null) {
				return -1;
			}
			if (m2 == null) {
				return 1;
			}
			
			return compareItems(m1, m2, sortingOrder);
		}
	}

	/**
	 * Check if <code>filter</code> matches <code>value</code>
	 * 
	 * @param filter - Filter description
	 * @param value - Text to check 
	 * @return True if matches or filter not set
	 */
	public static boolean matchesFilter(ExtendedFilterPane filter, String value) {
		// name not set
        if (filter == null || value == null) {
        	return true;
        }
        
        String filterText = filter.GetFilterText();
        
        // filter not set
        if (filterText == null || filterText.length() == 0) {
        	return true;
        }
        
        // For the filter "ann" and the value "Joanna", contains matches but begins with does not;
        // equals ignores case and outer spaces, so " Bob " equals "bob".
        switch (filter.GetSelectedSubCriteria()) {
        	case 0: {
        		// contains
        		return value.toLowerCase().indexOf(filterText.toLowerCase()) != -1;
        	}
			case 1: {
				// equals
				return value.toLowerCase().trim().equals(filterText.toLowerCase().trim());
			}
			case 2: {
				// begins with
				return value.toLowerCase().startsWith(filterText.toLowerCase());
			}
			case 3: {
				// regexp
				boolean regexpRes = true;
				
				try {
					// String.matches needs the whole value to match and is case-sensitive, so
					// "a.*" matches "abc" but not "xabc" or "Abc".
					regexpRes = value.matches(filterText);
				} catch (Exception e) {
					// invalid pattern: treated as a match
				}
				
				return regexpRes;
			}
        }
        
        // Any other sub-criteria index accepts the value.
        return true;
    }
	
	/**
	 * Saves table column widths under keys prefixed with registryKey
	 *  
	 * @param registryKey - Prefix for the column storage keys
	 */
	public void saveColumnWidths(String registryKey) {
		JTableHeader header = table.getTableHeader();
		int count = header.getColumnModel().getColumnCount();
		
        for (int sourceIndex = 0; sourceIndex < count; sourceIndex++) {
        	// get column index in case columns' order changed
        	int tableIndex = table.convertColumnIndexToView(sourceIndex);
        	TableColumn column = header.getColumnModel().getColumn(tableIndex);
        	AbstractApplication.GetApplicationStorage().setInt(
        			registryKey + sourceIndex, column.getWidth());
        }
	}
}
