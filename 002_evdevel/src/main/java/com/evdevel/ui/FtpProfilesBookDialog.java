/*
 * Shows a dialog for editing the saved list of FTP profiles in a sortable table, with buttons to
 * add, remove, modify and test a profile. The constructor copies the stored profiles into a
 * TableData list, and createDialog then builds the table before the button panel, because the
 * test-connection listener captures the table. Add, modify, remove and header clicks change only
 * that list, then re-sort it with the shared ColumnComparator and refresh the table. OK hands the
 * original profile collection and the edited list to application storage, and both OK and Cancel
 * store the sort key and column widths.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.ftp.FtpProfile;
import com.evdevel.util.ftp.FtpProfileStore;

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
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class FtpProfilesBookDialog {
	private JButton testConnectionButton;
	private JDialog dialog;

	/**
	 * Resource keys for the six column headers; their order fixes the column indexes used by
	 * TableData.getValueAt, ColumnComparator.compareColumn and the stored width keys.
	 */
	public static final String[] columnNames = { "name", "ftpbook.server", "ftpbook.port", "ftpbook.user", "ftpbook.folder", "ftpbook.mode" };

	private JButton modifyButton;
	private JButton removeButton;
	private JTable table;
	private TableData tableData;

	private static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
	private HelpDialog helpDialog;
	private FtpProfileStore ftpProfiles;
	
	public static final String COLUMN_WIDTH_PREFIX = "FtpBook.ColumnWidth";
	
	private static final int columnCount = columnNames.length;
	/**
	 * Twice the column count, so 12; it is passed to ColumnComparator together with columnCount
	 * and sortMode.
	 */
	private static final int columnSlots = 2 * columnNames.length;
	private static final int sortMode = 3;
	
	private ColumnComparator columnSorter;

	public static final String SORT_COLUMN_KEY = "FtpBook.SortByColumn";
	/**
	 * Sort key used when none is stored; every term is multiplied by zero, so the value is 0.
	 */
	public static final int defaultSortColumn = 0 * columnSlots * columnSlots + 0 * columnSlots + 0;


	/**
	 * Profiles are loaded here so that tableData exists before createDialog builds and sorts the
	 * table.
	 */
	public FtpProfilesBookDialog(HelpDialog helpDialog) {
		this.helpDialog = helpDialog;
		loadFtpProfiles();
	}

	/**
	 * dialog is assigned before createTablePanel runs, because createButtonPanel passes it to the
	 * test-connection listener.
	 */
	public JDialog createDialog(final JFrame frame) {
		String title = resourceBundle.getString("ftpbook.dialog.title");
		dialog = new EscapeDialog(frame, title, true, true);

		JPanel contentPane = new JPanel(new GridBagLayout());
		Insets insets = AbstractUserInterface.getMarginInsets();
		contentPane.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		dialog.setContentPane(contentPane);

		GridBagConstraints gridbagConstraints = new GridBagConstraints();
		JPanel tablePanel = createTablePanel();
		gridbagConstraints.gridx = 0;
		gridbagConstraints.gridy = 0;
		gridbagConstraints.gridwidth = 2;
		gridbagConstraints.weightx = 1;
		gridbagConstraints.weighty = 1;
		gridbagConstraints.insets = new Insets(4, 4, 4, 4);
		gridbagConstraints.fill = GridBagConstraints.BOTH;
		contentPane.add(tablePanel, gridbagConstraints);

		JButton item = new JButton(AbstractUserInterface.helpButtonText);
		// A failure to attach help is only logged, so the dialog still opens without it.
		try {
			helpDialog.enableButtonHelp("ftpprofiles", item);
		} catch (Exception e1) {
			AbstractApplication.log(Level.INFO, "Help problem " + e1.getMessage());
		}
		gridbagConstraints.gridx = 0;
		gridbagConstraints.gridy = 1;
		gridbagConstraints.gridwidth = 1;
		gridbagConstraints.weighty = 0;
		gridbagConstraints.fill = GridBagConstraints.NONE;
		gridbagConstraints.anchor = GridBagConstraints.WEST;
		contentPane.add(item, gridbagConstraints);

		JPanel okCancelPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		item = new JButton(AbstractUserInterface.okButtonText);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Storage receives both the collection the profiles were loaded from and the
				// edited list, which holds every add, modify and remove made in the dialog. A save
				// failure is logged and the dialog still closes.
				try {
					AbstractApplication.GetApplicationStorage().saveFtpProfiles(
						(HashSet<FtpProfile>) ftpProfiles.getProfiles(), 
						(List<FtpProfile>) tableData.GetData());
				} catch (Exception e) {
					AbstractApplication.log(Level.SEVERE, Messages.getString(resourceBundle, "ftp.error.saving"), e);
				}
				saveColumnSettings();
				dialog.setVisible(false);
			}
		});
		okCancelPanel.add(item);
		item = new JButton(AbstractUserInterface.cancelButtonText);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Cancel drops the profile edits but still stores the sort key and column widths.
				saveColumnSettings();
				dialog.setVisible(false);
			}
		});
		okCancelPanel.add(item);
		gridbagConstraints.gridx = 1;
		gridbagConstraints.gridy = 1;
		gridbagConstraints.weightx = 0;
		contentPane.add(okCancelPanel, gridbagConstraints);

		dialog.pack();
		// The fixed size is set after pack, so it replaces the packed size.
		dialog.setSize(new Dimension(640, 480));
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * createTablePane runs first, so table is already set when createButtonPanel hands it to
	 * TestConnectionListener.
	 */
	private JPanel createTablePanel() {
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(createTablePane(), BorderLayout.CENTER);
		tablePanel.add(createButtonPanel(), BorderLayout.EAST);
		return tablePanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		JButton addButton = new JButton(Messages.getString(resourceBundle, "button.add"));
		addButton.addActionListener(new AddAction());
		GridBagConstraints gridbagConstraints = new GridBagConstraints();
		gridbagConstraints.gridy = 0;
		gridbagConstraints.gridx = 0;
		gridbagConstraints.insets = new Insets(0, 4, 4, 4);
		gridbagConstraints.anchor = GridBagConstraints.NORTH;
		gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
		buttonPanel.add(addButton, gridbagConstraints);

		removeButton = new JButton(Messages.getString(resourceBundle, "button.remove"));
		RemoveAction removeActionListener = new RemoveAction();
		removeButton.addActionListener(removeActionListener);
		gridbagConstraints.gridy++;
		buttonPanel.add(removeButton, gridbagConstraints);

		modifyButton = new JButton(Messages.getString(resourceBundle, "button.modify"));
		ModifyAction modifyActionListener = new ModifyAction();
		modifyButton.addActionListener(modifyActionListener);
		gridbagConstraints.gridy++;
		buttonPanel.add(modifyButton, gridbagConstraints);
		
		testConnectionButton = new JButton(Messages.getString(resourceBundle, "test.connection"));
		testConnectionButton.addActionListener(new TestConnectionListener(dialog,table));
		gridbagConstraints.gridy++;
		buttonPanel.add(testConnectionButton, gridbagConstraints);

		// position all buttons to the north.
		gridbagConstraints.gridy++;
		gridbagConstraints.fill = GridBagConstraints.VERTICAL;
		gridbagConstraints.weighty = 1;
		buttonPanel.add(Box.createGlue(), gridbagConstraints);

		// All three buttons exist at this point; they start disabled because no row is selected
		// yet.
		setButtonsEnabled(false);

		return buttonPanel;
	}

	/**
	 * Removes the Escape binding from the parent of the table's ancestor input map, so the table
	 * does not handle that key through this binding while it has focus.
	 */
	public static void disableEscapeKey(final JTable table) 
	{		
		final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); 
		final KeyStroke escapeKey  = KeyStroke.getKeyStroke("ESCAPE"); 
		inputMap.getParent().remove(escapeKey); 
	}

	public JScrollPane createTablePane() {

		// Restores the stored sort key, or 0 if none is stored, and sorts the rows before the
		// table first shows them.
		int sortColumn = AbstractApplication.GetApplicationStorage().getInt(SORT_COLUMN_KEY, defaultSortColumn);
		columnSorter = new ColumnComparator(sortColumn, sortMode, columnCount, columnSlots);
		tableData.Sort(columnSorter);
		
		table = new JTable(tableData);
		disableEscapeKey(table);
		table.getSelectionModel().addListSelectionListener(new SelectionListener());
		table.addMouseListener(new DoubleClickListener()); 

		JTableHeader header = table.getTableHeader();
		TableCellRenderer headerRenderer = new HeaderRenderer();
		header.setDefaultRenderer(headerRenderer);
		header.addMouseListener(new HeaderClickListener());
		
		// Header count from the column model, 6 here. The loop sets stored widths for columns 0 to
		// 4, falling back to each column's current width; column 5 is set after the loop.
		int columnCount = header.getColumnModel().getColumnCount();
		int columnWidth = 0;
		for ( int columnID = 0, headerWidth = columnCount - 1 ; columnID < headerWidth ; ++columnID) {
			String key = COLUMN_WIDTH_PREFIX + columnID;
			TableColumn column = header.getColumnModel().getColumn(columnID);
			columnWidth = AbstractApplication.GetApplicationStorage().getInt(key, column.getWidth());
			column.setPreferredWidth(columnWidth);
		}
		
		// The last column gets a few extra pixels by default
		String key = COLUMN_WIDTH_PREFIX + (columnCount - 1);
		TableColumn column = header.getColumnModel().getColumn(columnCount - 1);
		// With no stored width, the last column gets its current width plus 5 pixels.
		columnWidth = AbstractApplication.GetApplicationStorage().getInt(key, column.getWidth() + 5);
		column.setPreferredWidth(columnWidth);
					
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(SingleBevelBorder.CreateLowered());
		return scrollPane;
	}

 
	/**
	 * All three buttons must exist, so this can only be called after createButtonPanel.
	 */
	private void setButtonsEnabled(boolean value) {
		modifyButton.setEnabled(value);
		removeButton.setEnabled(value);
		testConnectionButton.setEnabled(value);
	}

	/**
	 * Copies the profiles into a new list, so adds and removes change only that list until OK
	 * passes it to storage.
	 */
	private void loadFtpProfiles() {
		ftpProfiles = AbstractApplication.GetApplicationStorage().getFtpProfiles();
		ArrayList<Object> data = new ArrayList<Object>();
		for (Object profile : ftpProfiles.getProfiles()) {
			data.add(profile);
		}
		tableData = new TableData(data);
	}

	/**
	 * Stores the sort key, then each column's width under its model index;
	 * convertColumnIndexToView finds where that column currently sits if the user dragged it. Both
	 * OK and Cancel call this.
	 */
	public void saveColumnSettings() {
		AbstractApplication.GetApplicationStorage().setInt(SORT_COLUMN_KEY, columnSorter.getSortKey());

		JTableHeader header = table.getTableHeader();
		for (int c = 0, columnCount = header.getColumnModel().getColumnCount(); c < columnCount; c++) {
			int testc = table.convertColumnIndexToView(c);
			TableColumn column = header.getColumnModel().getColumn(testc);
			
			AbstractApplication.GetApplicationStorage().setInt(COLUMN_WIDTH_PREFIX + c, column.getWidth());
		}
	}

	private class DoubleClickListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent mouseEvent) {
			// The second press of a double click opens the modify dialog for the row the first
			// press selected.
			if (mouseEvent.getClickCount() > 1) {
				modifyRow();
			}
		}
	}
	
	/**
	 * Edits a duplicate of the selected profile, not the row itself. The table has no row sorter,
	 * so the selected view row is also the list index.
	 */
	private void modifyRow() {
		int index = table.getSelectedRow();
		if (index == -1) {
			setButtonsEnabled(false);
			return;
		}
		
		FtpProfile profile = (FtpProfile) tableData.GetRow(index);
		FtpProfile duplicate = profile.duplicate();
		String originalName = duplicate.getName();
		new FtpProfileDialog(helpDialog, duplicate).ShowDialog(dialog, Messages.getString(resourceBundle, "ftpbook.modify.title"));
		// If the edited name matches another entry, the original name is restored. For example,
		// renaming 'beta' to 'alpha' while 'alpha' is listed keeps 'beta'.
		if (tableData.DescriptionIsInList(duplicate)) {
			duplicate.setName(originalName);
		}
		// InsertRow replaces the element at index, so the edited copy takes the place of the
		// profile it was made from.
		tableData.InsertRow(index, duplicate);
		tableData.Sort(columnSorter);
		tableData.fireTableDataChanged();

		// The refresh can drop the selection, so the buttons follow whatever is still selected.
		setButtonsEnabled(table.getSelectedRow() != -1);
	}

	/**
	 * Remove works on any selection, while modify and test need exactly one row. With three rows
	 * selected, remove is enabled and the other two buttons are disabled.
	 */
	class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			int index = table.getSelectedRow();
			boolean enabled = (index != -1);
			int count = table.getSelectedRowCount();
			boolean just_1_enabled = (count == 1);
			boolean multi_enabled = (enabled && just_1_enabled);

			setButtonsEnabled(enabled);
			testConnectionButton.setEnabled(multi_enabled);
			modifyButton.setEnabled(multi_enabled);
		}
	}
 

	/**
	 * Supplies per-column comparisons to MultiColumnComparator; sortIndex follows the order of
	 * columnNames.
	 */
	static class ColumnComparator extends com.evdevel.util.MultiColumnComparator {
		ColumnComparator(int startingColumn, int sortMode, int key_count, int column_count) {
			super(startingColumn, sortMode, key_count, column_count);
		}
		@Override
		public int compareColumn(Object o1, Object o2, int sortIndex) {
			FtpProfile profile1 = (FtpProfile) o1;
			FtpProfile profile2 = (FtpProfile) o2;
			

			// The same reference, including two nulls, compares equal; a null profile sorts before
			// any non-null one.
			if (profile1 == profile2) {
				return 0;
			} else if (profile1 == null) {
				return -1;
			} else if (profile2 == null) {
				return 1;
			}

			switch (sortIndex) {
			case 0:
				return profile1.getName().compareToIgnoreCase(profile2.getName());

			case 1:
				return profile1.getServer().compareToIgnoreCase(profile2.getServer());
				
			case 2:
				// Ports are compared as text, so '21' sorts before '2121', which sorts before
				// '990'.
				return profile1.getPort().compareToIgnoreCase(profile2.getPort());
				
			case 3:
				return profile1.getUser().compareToIgnoreCase(profile2.getUser());
				
			case 4:
				return profile1.getFolder().compareToIgnoreCase(profile2.getFolder());
				
			case 5:
				return profile1.getMode().compareToIgnoreCase(profile2.getMode());
				
			// Indexes outside 0 to 5 compare as equal.
			default:
				return 0;
			}
		}
	}
	/**
	 * Clicking the current sort column toggles its order, and clicking another column makes that
	 * column the sort column. The rows are then re-sorted, and the header is repainted so that
	 * HeaderRenderer moves the icon.
	 */
	class HeaderClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {

			// getColumnIndexAtX gives a view index, which is converted to the model index the
			// comparator uses. A click to the right of the last column gives -1 and is ignored.
			int column = table.getColumnModel().getColumnIndexAtX(e.getX());
			int modelColumn = table.convertColumnIndexToModel(column);
			if ((e.getClickCount() < 1) || (modelColumn == -1)) {
				return;
			}
			
			if (tableData == null) {
				return;
			}

			if (modelColumn == columnSorter.getSortColumn(columnSorter.getSortKey())) {
				columnSorter.toggleSortOrder();
			} else {
				columnSorter.setSortColumn(modelColumn);
			}

			tableData.Sort(columnSorter);
			tableData.fireTableDataChanged();
			
			boolean enabled = (table.getSelectedRow() != -1);
			setButtonsEnabled(enabled);
			table.getTableHeader().repaint();
		}
	}
	/**
	 * Draws the headers with the header's colours, font and border, and adds an icon only to the
	 * current sort column.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {
		public HeaderRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();
					int modelColumn = table.convertColumnIndexToModel(column);
			
					if (modelColumn != columnSorter.getSortColumn(columnSorter.getSortKey())) {
						setIcon(null);
					} else {
						// An order index below columnCount (6) shows the up icon; any other value
						// shows the down icon.
						setIcon(columnSorter.getOrderIndex(columnSorter.getSortKey()) < columnCount ? AbstractUserInterface.getUpIcon()
								: AbstractUserInterface.getDownIcon());
					}
					setFont(font);
				}

			}
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/**
	 * Table model over the ArrayList it is given, not a copy; GetData returns that same list for
	 * saving.
	 */
	static class TableData extends AbstractTableModel {
		private ArrayList mTemporaryFtpBookData;
		private static final Class[] kColumnClass = { String.class, String.class, String.class, String.class, String.class, String.class };

		public TableData(ArrayList array) {
			mTemporaryFtpBookData = array;
		}

		/**
		 * True when some other entry has the same name. Entries equal to profile are skipped, so a
		 * profile already in the list does not match itself.
		 */
		public boolean DescriptionIsInList(FtpProfile profile) {
			for (FtpProfile p : (ArrayList<FtpProfile>) mTemporaryFtpBookData) {
				if (profile.equals(p)) {
					continue; // don't check against self
				}
				if (p.getName().equals(profile.getName())) {
					return true;
				}
			}
			return false;
		}

		public ArrayList GetData() {
			return mTemporaryFtpBookData;
		}

		public void AddRow(Object profile) {
			mTemporaryFtpBookData.add(profile);
		}

		/**
		 * Replaces the element at index rather than inserting one, so the row count stays the
		 * same.
		 */
		public void InsertRow(int index, Object profile) {
			mTemporaryFtpBookData.set(index, profile);
		}

		/**
		 * Returns null for an index outside the list, such as -1 when no row is selected.
		 */
		public Object GetRow(int index) {
			if ((index >= 0) && (index < mTemporaryFtpBookData.size())) {
				return mTemporaryFtpBookData.get(index);
			}
			return null;
		}

		public void RemoveRow(int index) {
			if ((index >= 0) && (index < mTemporaryFtpBookData.size())) {
				mTemporaryFtpBookData.remove(index);
			}
		}

		/**
		 * A null comparator leaves the order unchanged.
		 */
		public void Sort(Comparator columnSorter) {
			if (columnSorter == null) {
				return;
			}
			Collections.sort(mTemporaryFtpBookData, columnSorter);
		}
		

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return mTemporaryFtpBookData.size();
		}

		public String getColumnName(int columnIndex) {
			return Messages.getString(resourceBundle, columnNames[columnIndex]);
		}

		public Class getColumnClass(int index) {
			return kColumnClass[index];
		}

		/**
		 * Each column returns the matching profile field, null included; column indexes above 5
		 * return null.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (mTemporaryFtpBookData == null) {
				return null;
			}
			FtpProfile profile = (FtpProfile) mTemporaryFtpBookData.get(rowIndex);
			switch (columnIndex) {
			case 0:
				if (profile.getName() == null) {
					return null;
				}
				return profile.getName();

			case 1:
				if (profile.getServer() == null) {
					return null;
				}
				return profile.getServer();
				
			case 2:
				if (profile.getPort() == null) {
					return null;
				}
				return profile.getPort();
				
			case 3:
				if (profile.getUser() == null) {
					return null;
				}
				return profile.getUser();
				
			case 4:
				if (profile.getFolder() == null) {
					return null;
				}
				return profile.getFolder();
				
			case 5:
				if (profile.getMode() == null) {
					return null;
				}
				return profile.getMode();
			}
			return null;
		}
	}

	/**
	 * Keeps the table and dialog it was given at construction; createButtonPanel builds it after
	 * both are set.
	 */
	static class TestConnectionListener implements ActionListener {

		private JTable table;
		private JDialog dialog;

		public TestConnectionListener(JDialog f, JTable t) {
			table = t;
			dialog = f;
		}

		public void actionPerformed(ActionEvent e) {
			TableData model = (TableData) table.getModel();
			// With no selection the index is -1, so GetRow returns null and runConnectionTest
			// returns without opening a test dialog.
			int index = table.getSelectedRow();
			FtpProfile profile = (FtpProfile) model.GetRow(index);
			runConnectionTest(profile);
		}

		private void runConnectionTest(FtpProfile profile) {
			if (profile == null)
				return;

			FTPConnectionTestDialog dialog = new FTPConnectionTestDialog(this.dialog, profile);

			dialog.Display();
		}

	}

	class RemoveAction extends AbstractAction {

		public RemoveAction() {
			super();
		}

		/**
		 * Removes the selected rows from the highest index down, so each removal leaves the lower
		 * pending indexes in place. For rows 1 and 3, row 3 goes first; removing row 1 first would
		 * shift the original row 4 into index 3.
		 */
		public void actionPerformed(ActionEvent e) {
			int[] rows = table.getSelectedRows();
			for (int c = rows.length - 1; c >= 0; --c) {
				tableData.RemoveRow(rows[c]);
			}
			tableData.fireTableDataChanged();
			boolean enabled = (table.getSelectedRow() != -1);
			setButtonsEnabled(enabled);
		}
	}

	class ModifyAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			modifyRow();
		}
	}

	class AddAction extends AbstractAction {
		public void actionPerformed(ActionEvent event) {
			FtpProfile profile = new FtpProfile(resourceBundle);
			new FtpProfileDialog(helpDialog, profile).ShowDialog(dialog, Messages.getString(resourceBundle, "ftp.add.title"));

			// Folder and mode are not checked here, so a profile can be added without them.
			if (profile.getName() == null || profile.getServer() == null || profile.getPort() == null || profile.getUser() == null
					|| tableData.DescriptionIsInList(profile)) {
				// incomplete or duplicate profiles are not added
			} else {
				tableData.AddRow(profile);
				tableData.Sort(columnSorter);
				tableData.fireTableDataChanged();
			}

			// The buttons follow the selection that is left after any refresh.
			boolean enabled = (table.getSelectedRow() != -1);
			setButtonsEnabled(enabled);
		}

	}
 
}
