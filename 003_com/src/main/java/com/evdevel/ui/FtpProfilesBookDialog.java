/*
 * Presents the stored FTP connection profiles in a sortable table inside a dialog, and writes the
 * edited list back to application storage when OK is pressed. The constructor copies the stored
 * profiles into a TableData working list. showDialog then builds the table, the side buttons and
 * the OK/Cancel row, and each add, modify or remove changes only that list. One
 * FtpProfileComparator holds the sort state as an integer: header clicks change it, the header
 * renderer reads it to place the icon, and saveColumns stores it with the column widths on both OK
 * and Cancel. Selection listeners keep the modify, remove and test buttons in step with the
 * selection.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.RadixComparator;
import com.evdevel.util.ftp.FtpBook;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class FtpProfilesBookDialog {
	private JButton testButton;

	private JDialog dialog;

	//Column keys for the table.
	public static final String COLUMN_KEYS[] = {
	    "name", "ftpbook.server", "ftpbook.port", "ftpbook.user",
	    "ftpbook.folder", "ftp.server.type"
	};

	private JButton modifyButton;

	private JButton removeButton;

	private JTable table;

	/**
	 * Working list behind the table; created by the constructor, then sorted and edited in place
	 * by the actions below.
	 */
	private FtpProfilesBookDialog.TableData tableData;

	private final static ResourceBundle bundle = AbstractApplication.getResourceBundle();

	private HelpDialog helpDialog;

	/**
	 * The application ftp book.
	 */
	private FtpBook ftpBook;

	public static final String COLUMN_WIDTH_KEY = "FtpBook.ColumnWidth";

	private static final int COLUMN_COUNT = COLUMN_KEYS.length;

	/**
	 * Twice the column count, so 12 here: each digit of the sort state can take 12 values, and the
	 * header renderer treats values below COLUMN_COUNT (0 to 5) differently from values 6 to 11.
	 */
	private static final int RADIX = 2 * COLUMN_KEYS.length;

	private static final int DIGITS = 3;

	public static final String SORT_COLUMN_KEY = "FtpBook.SortByColumn";

	/**
	 * All three base-RADIX digits are zero, so the default stored state is the integer 0.
	 */
	public static final int DEFAULT_SORT_COLUMN = 0 * RADIX * RADIX + 0 * RADIX + 0;

	private FtpProfilesBookDialog.FtpProfileComparator comparator;

    /**
     * Set only by the OK button and read through isSaved.
     */
    private boolean saved = false;

	/**
	 * Constructor. Loads the table data.
	 */
	public FtpProfilesBookDialog(HelpDialog h) {
		this.helpDialog = h;
		// Loading here, before showDialog, means tableData already exists when createScrollPane
		// sorts it and wraps it in the table.
		loadFtpBook();
	}

	/**
	 * Show the dialog.
	 * @return dialog
	 */
	public JDialog showDialog(JFrame parent) {
		String title = bundle.getString("ftpbook.dialog.title");
		// dialog must be assigned before createContentPanel runs, because the test button's action
		// takes this reference when it is built.
		dialog = new EscapeDialog(parent, title, true);
		JPanel dialogPanel = new JPanel(new GridBagLayout());
		Insets padding = AbstractUserInterface.getPaddingInsets();
		dialogPanel.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
		dialog.setContentPane(dialogPanel);
		GridBagConstraints gc = new GridBagConstraints();
		JPanel contentPanel = createContentPanel();
        gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.insets = new Insets(4, 4, 4, 4);
		gc.fill = GridBagConstraints.BOTH;
		dialogPanel.add(contentPanel, gc);
		JButton help = new JButton(AbstractUserInterface.HELP_LABEL);
		// A failure while wiring help is only logged, so the dialog still opens.
		try {
			helpDialog.enableButtonHelp("ftpprofiles", help);
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
		}
		gc.gridx = 0;
		gc.gridy = 1;
		gc.gridwidth = 1;
		gc.weighty = 0.0;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		dialogPanel.add(help, gc);
		JPanel btnPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		JButton okButton = new JButton(AbstractUserInterface.OK_LABEL);
		okButton.addActionListener(
		    new ActionListener() {
			    public void actionPerformed(ActionEvent evt) {
				    // The flag is set before the storage call, so isSaved reports true after OK
				    // even if saving throws.
				    saved = true;
					try {
						// Storage gets the profiles as loaded and the edited working list.
						// loadFtpBook copied the profiles into a new ArrayList, so adding,
						// removing and sorting rows changed only that copy.
						AbstractApplication.GetApplicationStorage().saveFtpProfiles(ftpBook.getProfiles(), (List) tableData.GetData());
					} catch (Exception e) {
						AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "ftp.error.saving"), e);
					}
                    saveColumns();
				    dialog.setVisible(false);
			    }
		    });
		btnPanel.add(okButton);
		JButton cancelBtn = new JButton(AbstractUserInterface.CANCEL_LABEL);
		cancelBtn.addActionListener(
		    new ActionListener() {
			    public void actionPerformed(ActionEvent evt) {
                    // Cancel still stores the sort state and column widths but does not write the
                    // profile list.
                    saveColumns();
				    dialog.setVisible(false);
			    }
		    });
		btnPanel.add(cancelBtn);
		gc.gridx = 1;
		gc.gridy = 1;
		gc.weightx = 0.0;
		dialogPanel.add(btnPanel, gc);
		dialog.pack();
		// The fixed size replaces the size that pack computed.
		dialog.setSize(new Dimension(640, 480));
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Upper panel
	 * @return content panel
	 */
	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new BorderLayout());
		// The scroll pane is built first, so table is already set when createButtonPanel hands it
		// to the test button's action.
		contentPanel.add(createScrollPane(), BorderLayout.CENTER);
		contentPanel.add(createButtonPanel(), BorderLayout.EAST);
		return contentPanel;
	}

	/**
	 * Create button panel.
	 * @return panel with buttons
	 */
	private JPanel createButtonPanel() {
		JPanel btnPanel = new JPanel(new GridBagLayout());
		JButton addButton = new JButton(LocalizedStrings.getString(FtpProfilesBookDialog.bundle, "button.add"));
		addButton.addActionListener(new FtpProfilesBookDialog.AddAction());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx = 0;
		gc.insets = new Insets(0, 4, 4, 4);
		gc.anchor = GridBagConstraints.NORTH;
        gc.fill = GridBagConstraints.HORIZONTAL;
		btnPanel.add(addButton, gc);
		removeButton = new JButton(LocalizedStrings.getString(FtpProfilesBookDialog.bundle, "button.remove"));
        FtpProfilesBookDialog.RemoveAction removeAction = new FtpProfilesBookDialog.RemoveAction();
		removeButton.addActionListener(removeAction);
		gc.gridy++;
		btnPanel.add(removeButton, gc);
		modifyButton = new JButton(LocalizedStrings.getString(FtpProfilesBookDialog.bundle, "button.modify"));
        FtpProfilesBookDialog.ModifyAction modifyAction = new FtpProfilesBookDialog.ModifyAction();
		modifyButton.addActionListener(modifyAction);
		gc.gridy++;
		btnPanel.add(modifyButton, gc);
        testButton = new JButton(LocalizedStrings.getString(FtpProfilesBookDialog.bundle, "test.connection"));
        // TestConnectionAction keeps the dialog and table references it receives here, so both
        // fields must already hold their final objects.
        testButton.addActionListener(new TestConnectionAction(dialog, table));
        gc.gridy++;
        btnPanel.add(testButton, gc);
        gc.gridy++;
        // Glue with all the vertical weight takes up the spare height, keeping the buttons packed
        // at the top.
        gc.fill = GridBagConstraints.VERTICAL;
		gc.weighty = 1.0;
		btnPanel.add(Box.createGlue(), gc);
		// All three selection-dependent buttons start disabled, so they must all be created before
		// this call.
		setButtonsEnabled(false);
		return btnPanel;
	}

    /**
     * Removes the ESCAPE binding from the table, so that the
     * ESCAPE key closes the dialog.
     * @param table A <code>JTable</code> for which the escape binding will be removed.
     */
    public static void removeEscapeBinding(JTable table) {
        // ESCAPE is removed from the parent of this map, where the look-and-feel binding is held,
        // so the key reaches the dialog instead of the table.
        InputMap table_imap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke ks = KeyStroke.getKeyStroke("ESCAPE");
        table_imap.getParent().remove(ks);
    }

    public JScrollPane createScrollPane() {
			  // The stored state falls back to DEFAULT_SORT_COLUMN. The list is sorted before the
			  // model is attached, so the first paint is already in order.
			  int sortBy = AbstractApplication.GetApplicationStorage().getInt(SORT_COLUMN_KEY, DEFAULT_SORT_COLUMN);
        comparator = new FtpProfilesBookDialog.FtpProfileComparator(sortBy, DIGITS, COLUMN_COUNT, RADIX);
        tableData.Sort(comparator);
        table = new JTable(tableData);
        removeEscapeBinding(table);
        table.getSelectionModel().addListSelectionListener(new FtpProfilesBookDialog.SelectionListener());
        table.addMouseListener(new FtpProfilesBookDialog.TableDoubleClickListener());
        JTableHeader header = table.getTableHeader();
        FtpProfilesBookDialog.HeaderRenderer dtcr = new FtpProfilesBookDialog.HeaderRenderer();
        header.setDefaultRenderer(dtcr);
        header.addMouseListener(new FtpProfilesBookDialog.HeaderClickListener());
        int cnt = header.getColumnModel().getColumnCount();
        int i = 0;
        // Widths are restored by position, with the current width as the default. The loop stops
        // one column short so that the last column can get a different default.
        for (i = 0; i < cnt - 1; i++) {
            String colKey = COLUMN_WIDTH_KEY + i;
            TableColumn col = header.getColumnModel().getColumn(i);
            col.setPreferredWidth(AbstractApplication.GetApplicationStorage().getInt(colKey, col.getWidth()));
        }
        String colKey = COLUMN_WIDTH_KEY + i;
        TableColumn col = header.getColumnModel().getColumn(i);
        // After the loop i equals cnt - 1, the last column, and its default is 5 pixels wider than
        // its current width. With six columns, the keys read are FtpBook.ColumnWidth0 to
        // FtpBook.ColumnWidth5.
        col.setPreferredWidth(AbstractApplication.GetApplicationStorage().getInt(colKey, col.getWidth() + 5));
        return new CustomScrollPane(table);
    }

	private class TableDoubleClickListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent evt) {
			// A press whose click count is above one, such as the second press of a double click,
			// opens the editor for the selected row.
			if (evt.getClickCount() > 1) {
				modifySelected();
			}
		}
	}

	/**
	 * Set buttons enabled/disabled
	 * @param b boolean
	 */
	private void setButtonsEnabled(boolean b) {
		// Switches all three row-dependent buttons together. SelectionListener afterwards narrows
		// test and modify to single selections.
		modifyButton.setEnabled(b);
		removeButton.setEnabled(b);
		testButton.setEnabled(b);
	}

	/**
	 * Load the ftp book and fill the table data with its profiles.
	 */
	private void loadFtpBook() {
        // The profiles are copied reference by reference into a fresh ArrayList, so table edits
        // never add to, remove from or reorder the book's own collection.
        ftpBook = AbstractApplication.GetApplicationStorage().getFtpProfiles();
        ArrayList ftpbook_list = new ArrayList();
        for(Object obj : ftpBook.getProfiles()){
            ftpbook_list.add(obj);
        }
        tableData = new FtpProfilesBookDialog.TableData(ftpbook_list);
	}

    /**
     * Works only after showDialog has built the table and comparator. Widths are saved under the
     * model index: convertColumnIndexToView finds where that column currently sits. For example,
     * if model column 0 has been dragged to view position 2, the width of view column 2 is stored
     * as FtpBook.ColumnWidth0.
     */
    public void saveColumns() {
        // save sorting state
        AbstractApplication.GetApplicationStorage().setInt(SORT_COLUMN_KEY, comparator.getState());
        // save columns width
        JTableHeader header = table.getTableHeader();
        int cnt = header.getColumnModel().getColumnCount();
        for (int i = 0; i < cnt; i++) {
            int aux = table.convertColumnIndexToView(i);
            TableColumn col = header.getColumnModel().getColumn(aux);
            AbstractApplication.GetApplicationStorage().setInt(COLUMN_WIDTH_KEY + i, col.getWidth());
        }
    }

	/**
	 * Modify an ftp connection profile.
	 */
	private void modifySelected() {
		// The table has no row sorter, so the selected view row is also the index into the working
		// list.
		int row = table.getSelectedRow();
		if (row == -1) {
			setButtonsEnabled(false);
			return;
		}
		FtpSettings old = (FtpSettings) tableData.GetRow(row);
		// The editor works on a copy, and that copy then replaces the original row whatever the
		// editor did to it.
		FtpSettings newSettings = old.copy();
		String oldDescription = newSettings.getName();
		FtpProfileDialog dlg = new FtpProfileDialog(helpDialog, newSettings, dialog);
		dlg.ShowDialog(dialog, LocalizedStrings.getString(bundle, "ftpbook.modify.title"));
		// If the new name matches another entry, only the old name is restored and the other edits
		// are kept. Entries that equal newSettings are skipped by this check.
		if (tableData.DescriptionIsInList(newSettings)) {
            newSettings.setName(oldDescription);
        }
        tableData.InsertRow(row, newSettings);
		// The row is re-sorted because the edited fields may move it. The full refresh that
		// follows clears the table selection, so the buttons are re-evaluated after it.
		tableData.Sort(comparator);
		tableData.fireTableDataChanged();
		setButtonsEnabled(table.getSelectedRow() != -1);
	}

    /**
     * 
     * @return True if "OK" was pressed, False otherwise. 
     */
    public boolean isSaved() {
        return saved;
    }

	/**
	 * Table data class implementation.
	 */
	static class TableData extends AbstractTableModel {
		/**
		 * The column classes. All columns are strings
		 */
		private static final Class[] kColumnClass = {
		    String.class, String.class, String.class, String.class, String.class, String.class
		};

		/**
		 * An ArrayList containing the entries in the ftp book.
		 */
        private ArrayList mTemporaryFtpBookData;

		/**
		 * Constructor - remember the ArrayList.
		 */
        public TableData(ArrayList temporaryFtpBookData) {
			// The given list is kept, not copied, so changes made through this model also change
			// the caller's list.
			mTemporaryFtpBookData = temporaryFtpBookData;
		}

		/**
		 * @return True if another entry in the list has the same description as the modified one.
		 */
		public boolean DescriptionIsInList(FtpSettings modified) {
            // An entry for which modified.equals returns true is skipped, so it is not reported as
            // its own duplicate. Names are compared case-sensitively.
            for(FtpSettings curr : (ArrayList<FtpSettings>) mTemporaryFtpBookData){
                if(modified.equals(curr))
                    continue;
                if (curr.getName().equals(modified.getName())) {
                    return true;
                }
            }
			return false;
		}

		/**
		 * @return an ArrayList
		 */
        public ArrayList GetData() {
			// Returns the live list itself, which the OK handler passes to storage.
			return mTemporaryFtpBookData;
		}

		/**
		 * Add the row to the tableData
		 */
		public void AddRow(Object ftp_settings) {
			mTemporaryFtpBookData.add(ftp_settings);
		}

		/**
		 * Replace a row.
		 * @param row int
		 */
		public void InsertRow(int row, Object ftp_settings) {
			// set replaces in place: the row count stays the same, and the index must already
			// exist.
			mTemporaryFtpBookData.set(row, ftp_settings);
		}

		/**
		 * Return the ftp settings.
		 * @param row int
		 * @return Object
		 */
		public Object GetRow(int row) {
			Object retval = null;
			// Out-of-range indexes, including -1 when nothing is selected, give null instead of
			// throwing.
			if (row >= 0 && row < mTemporaryFtpBookData.size()) {
				retval = mTemporaryFtpBookData.get(row);
			}
			return retval;
		}

		/**
		 * Delete a row.
		 * @param row int
		 */
		public void RemoveRow(int row) {
			// Out-of-range indexes are ignored, so a stale index removes nothing.
			if (row >= 0 && row < mTemporaryFtpBookData.size()) {
				mTemporaryFtpBookData.remove(row);
			}
		}

		/**
		 * Sort rows.
		 * @param comparator Comparator
		 */
		public void Sort(Comparator comparator) {
			// A null comparator leaves the current order unchanged.
			if (comparator == null) {
				return;
			}
			// Collections.sort is stable, so rows that compare equal keep their previous relative
			// order.
			Collections.sort(mTemporaryFtpBookData, comparator);
		}

		//Overrided methods from AbstractTableModel

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public int getRowCount() {
			return mTemporaryFtpBookData.size();
		}

		@Override
		public String getColumnName(int i) {
			// The header text is the localized string for the matching key in COLUMN_KEYS.
			return LocalizedStrings.getString(bundle, COLUMN_KEYS[i]);
		}

		@Override
		public Class getColumnClass(int i) {
			return kColumnClass[i];
		}

		public Object getValueAt(int row, int col) {
			if (mTemporaryFtpBookData == null)
				return null;

			FtpSettings ftp_settings = (FtpSettings) mTemporaryFtpBookData.get(row);
			int ftp_retrys;

			switch (col) {
				case 0:
					return ftp_settings.getName();
				case 1:
					return ftp_settings.getHost();
				case 2:
					return ftp_settings.getPort();
				case 3:
					return ftp_settings.getUser();
				case 4:
					return ftp_settings.getRemoteDir();
				case 5:
					// For the type column the retries value chooses the label. 0 gives FTP plus
					// the transfer mode name, 1 to 3 give fixed protocol names, and any other
					// value gives the localized fallback text.
					ftp_retrys = ftp_settings.getRetries();
					switch (ftp_retrys) {
						case 0:
							return "FTP - "+ ftp_settings.getTransferModeName();
						case 1:
							return "SFTP";
						case 2:
							return "FTPES";
						case 3:
							return "FTPS";
						default:
							return LocalizedStrings.getString(bundle, "report.ftp.dest");
					}
				default:
					return null;
			}
		}
	}

	/**
	 * This class represents a temporary comparator used for sorting an ArrayList of
	 * FtpSetting objects. This comparator is used for comparing strings by column in
	 * the ftp book table, not time.
	 */
	static class FtpProfileComparator extends RadixComparator {

		/**
		 * Constructor.
		 * @param startState int
		 * @param digits int
		 * @param halfRadix int
		 * @param radix int
		 */
		FtpProfileComparator(int startState, int digits, int halfRadix, int radix) {
			// Called with halfRadix set to COLUMN_COUNT (6) and radix set to RADIX (12).
			super(startState, digits, halfRadix, radix);
		}

		/**
		 * Compared objects are FtpSettings and column is represented by
		 * one of the FtpBook columns.
		 * @param obj1 Object
		 * @param obj2 Object
		 * @param normalizedDigit int
		 * @return int
		 */
		@Override
		public int compareDigit(Object obj1, Object obj2, int normalizedDigit) {
			FtpSettings db1 = (FtpSettings) obj1;
			FtpSettings db2 = (FtpSettings) obj2;
			// Identical references, including two nulls, compare as equal; otherwise a null sorts
			// before any profile.
			if (db1 == db2) {
				return 0;
			}
			if (db1 == null) {
				return -1;
			}
			if (db2 == null) {
				return 1;
			}
			// The normalized digit is the model column index. Text columns compare ignoring case;
			// port and column 5 use integer subtraction, and column 5 orders by transfer mode id.
			switch (normalizedDigit) {
				case 0:
					return db1.getName().compareToIgnoreCase(db2.getName());
				case 1:
					return db1.getHost().compareToIgnoreCase(db2.getHost());
				case 2:
					return db1.getPort() - db2.getPort();
				case 3:
					return db1.getUser().compareToIgnoreCase(db2.getUser());
				case 4:
					return db1.getRemoteDir().compareToIgnoreCase(db2.getRemoteDir());
				case 5:
					return db1.getTransferModeId() - db2.getTransferModeId();
			}
			// A digit outside 0 to 5 treats the two profiles as equal.
			return 0;
		}
	}

	class HeaderClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent evt) {
			// A click to the right of the last column gives -1 here, and convertColumnIndexToModel
			// passes -1 through, so the check below rejects it.
			int column = table.getColumnModel().getColumnIndexAtX(evt.getX());
			int modelColumn = table.convertColumnIndexToModel(column);
			if (evt.getClickCount() >= 1 && modelColumn != -1) {
				if (tableData == null) {
					return;
				}
				// Clicking a column other than the current sort column pushes it onto the
				// comparator state; clicking the current column normalizes the state instead.
				if (modelColumn != comparator.getNormalizedDigit(comparator.getState())) {
					comparator.push(modelColumn);
				} else {
					comparator.normalize();
				}
				tableData.Sort(comparator);
				// The full refresh clears the selection, so the buttons are re-evaluated. The
				// header is repainted so the renderer moves the sort icon.
				tableData.fireTableDataChanged();
				boolean selected = table.getSelectedRow() != -1;
				setButtonsEnabled(selected);
				table.getTableHeader().repaint();
			}
		}
	}

	class SelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent evt) {
			// Remove is enabled for any selection; test and modify are then set again so they work
			// only when exactly one row is selected. For example, with three rows selected, remove
			// stays on and the other two turn off.
			boolean isSelectedTableRow = table.getSelectedRow() != -1;
			int selectedRowsCount = table.getSelectedRowCount();
			boolean singleRowSelected = (selectedRowsCount == 1);
			boolean enabled = isSelectedTableRow && singleRowSelected;
			setButtonsEnabled(isSelectedTableRow);
			testButton.setEnabled(enabled);
			modifyButton.setEnabled(enabled);
		}
	}

	class ModifyAction extends AbstractAction {

		public void actionPerformed(ActionEvent evt) {
			modifySelected();
		}
	}

	/**
	 * Add an FtpSettings object to the TableData.
	 */
	class AddAction extends AbstractAction {

		public void actionPerformed(ActionEvent evt) {
			// The editor fills in a fresh profile. It is added only if name, host and user are set
			// and no other entry has the same name; otherwise it is dropped without a message.
			FtpSettings newConnection = new FtpSettings(FtpProfilesBookDialog.bundle);
			FtpProfileDialog dlg = new FtpProfileDialog(helpDialog, newConnection, dialog);
			dlg.ShowDialog(dialog, LocalizedStrings.getString(FtpProfilesBookDialog.bundle, "ftp.add.title"));
            if (newConnection.getName() == null
                || newConnection.getHost() == null
                || newConnection.getUser() == null
                || tableData.DescriptionIsInList(newConnection)) {
				//the favorite already exists or 
				//the changes are not to be saved
			} else {
				tableData.AddRow(newConnection);
				tableData.Sort(comparator);
				tableData.fireTableDataChanged();
			}
			boolean enabled = table.getSelectedRow() != -1;
			setButtonsEnabled(enabled);
		}
	}

	/**
	 * Remove an FtpSettings object from the TableData.
	 */
	class RemoveAction extends AbstractAction {

		public void actionPerformed(ActionEvent evt) {
			// getSelectedRows is ascending, so removing from the end keeps the earlier indexes
			// valid. For example, with rows 1 and 3 selected, row 3 goes first and then row 1; in
			// the other order, the row that had moved into index 3 would be deleted.
			int rows[] = table.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--) {
				tableData.RemoveRow(rows[i]);
			}
			tableData.fireTableDataChanged();
			boolean enabled = table.getSelectedRow() != -1;
			setButtonsEnabled(enabled);
		}
	}

	/**
	 * Renderer for the table header; shows the sort icon on the sorted column.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {

		/**
		 * The text is centred and placed to the left of the sort icon.
		 */
		public HeaderRenderer() {
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(
		    JTable table,
		    Object value,
		    boolean isSelected,
		    boolean hasFocus,
		    int row,
		    int column) {

			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font f = header.getFont();
					// Only the header of the current sort column gets an icon. It gets one icon
					// when the lowest digit of the state is below COLUMN_COUNT (6), and the other
					// icon for digits 6 to 11.
					if (table.convertColumnIndexToModel(column) != comparator.getNormalizedDigit(comparator.getState()))
						setIcon(null);
					else if (comparator.getLowestDigit(comparator.getState()) < COLUMN_COUNT)
						setIcon(AbstractUserInterface.getGotoIcon());
					else
						setIcon(AbstractUserInterface.getOkIcon());
					setFont(f);
				}
			}
			setText((value == null) ? "" : value.toString());
			// The look-and-feel header border keeps this renderer looking like a normal header
			// cell.
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

    /**
     * Being static, this class works only with the dialog and table references it receives at
     * construction. The table's model must be a TableData.
     */
    static class TestConnectionAction implements ActionListener {

        private JTable table;

        private JDialog dialog;

        public TestConnectionAction(JDialog dialog, JTable table) {
            this.table = table;
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent evt) {
            // With no selection the row is -1, GetRow returns null, and testConnection returns
            // without opening anything.
            int row = table.getSelectedRow();
            FtpSettings settings = (FtpSettings) ((FtpProfilesBookDialog.TableData)table.getModel()).GetRow(row);
            testConnection(settings);
        }

        private void testConnection(FtpSettings testedSettings) {
            if (testedSettings == null) {
                return;
            }
            FTPConnectionTestDialog confirm = new FTPConnectionTestDialog(dialog, testedSettings);
            confirm.Display();
        }
    }
}
