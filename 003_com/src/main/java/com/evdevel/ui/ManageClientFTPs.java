/*
 * Provides a panel that lists the FTP profiles attached to a client. The attachments are stored
 * per project through the application storage, or, when no project is given, held in memory until
 * the caller fetches them. ReadData loads every address-book profile, wraps each in a
 * SelectableProfile and marks the ones the client already uses; SaveData writes all profiles back
 * and records newly selected ones. The Add button offers two paths from a popup: creating a
 * profile in a dialog, or ticking existing profiles in a modal, filterable, sortable table.
 * Confirming either path, and removing entries, ends with SaveData or a storage delete, then
 * ReadData and a list refresh.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.ToStringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ManageClientFTPs extends JPanel implements ContextHelpProvider {
	private HelpDialog mHelpBroker;
	private JButton mAdd = new JButton(LocalizedStrings.format(
			AbstractApplication.getResourceBundle(), "button.add"));
	private JButton mRemove = new JButton(LocalizedStrings.format(
			AbstractApplication.getResourceBundle(), "button.remove"));
	private AbstractProject mProject;
	/**
	 * Working copy of every address-book profile, each wrapped with a selection flag. ReadData
	 * rebuilds it from storage, so selection changes that were not saved are dropped on the next
	 * read.
	 */
	private Vector mModifiedAddressBookProfiles = new Vector();
	/**
	 * Client profiles chosen while no project exists. It only grows through SetUnsavedClientFTPIDs
	 * and only shrinks through DeleteUnsavedFTPs.
	 */
	private ArrayList mUnsavedClientFTPs = new ArrayList();
	private JDialog mParent;
	private JList mUIList = new JList();
	private JTable mAddressBookTable;
	private ClientFTPsTableModel mModel;
	private ClientFTPsComparator mComparator;
	/**
	 * Wrappers attached to the client, taken from mModifiedAddressBookProfiles as the same
	 * objects. It is also the JList's data, so list indices map straight onto it.
	 */
	private Vector mClientFTPs = new Vector();

	private static final ResourceBundle mStrBundle = AbstractApplication
			.getResourceBundle();

	private HashSet mInitialAddressBookProfiles; // profiles read from the
													// address book, passed
													// back when saving
	private LinkList mContextHelp;

	private ExtendedFilterPane mFilterPane;
	/**
	 * Rows currently shown in the import table. Filter rebuilds it from mAllAddressBookItems, the
	 * unfiltered snapshot taken when the import dialog opens.
	 */
	private Vector mFilteredAddressBookItems = new Vector();
	private Vector mAllAddressBookItems = new Vector();

	public ManageClientFTPs(AbstractProject project, JDialog parent,
			HelpDialog helpBroker) {
		super(new BorderLayout(3, 3));
		mHelpBroker = helpBroker;
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		mProject = project;
		mParent = parent;

		// ReadData must run before the sort and setListData because it is what fills mClientFTPs.
		ReadData();

		Collections.sort(mClientFTPs, new ToStringComparator());

		mUIList.setListData(mClientFTPs);

		mAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton add = (JButton) e.getSource();
				// The button height is used as the popup's y offset, so the menu opens just below
				// the button.
				int h = add.getHeight();
				JPopupMenu addMenu = new JPopupMenu();
				JMenuItem newMenu = new JMenuItem(LocalizedStrings.format(
						mStrBundle, "manager.button.new"));
				JMenuItem importFromProfiles = new JMenuItem(
						LocalizedStrings.format(mStrBundle,
								"client.ftps.import.from.profiles"));

				addMenu.add(newMenu);
				addMenu.add(importFromProfiles);

				newMenu.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						FtpSettings ftpProfile = new FtpSettings(mStrBundle);
						new FtpProfileDialog(mHelpBroker, ftpProfile, null)
								.ShowDialog(
										mParent,
										LocalizedStrings.format(mStrBundle,
												"ftp.add.title"));
						// A profile lacking a name, host or user is not added, but the SaveData
						// and ReadData calls below still run.
						if (ftpProfile.getName() != null
								&& ftpProfile.getHost() != null
								&& ftpProfile.getUser() != null) {
							// Duplicates are judged by name ignoring case, so "Main" clashes with
							// "main". A clash shows an error and returns without saving or
							// reloading.
							if (!IsFtpProfileInList(ftpProfile)) {
								SelectableProfile toAdd = new SelectableProfile(
										ftpProfile);
								// Marked selected so SaveData counts it as a new attachment, since
								// it is not yet in mClientFTPs.
								toAdd.setSelected(true);

								mModifiedAddressBookProfiles.add(toAdd);
							} else {
								JOptionPane.showMessageDialog(
										mParent,
										LocalizedStrings
												.format(mStrBundle,
														"client.ftps.new.exists"),
										LocalizedStrings.format(mStrBundle,
												"warning"),
										JOptionPane.ERROR_MESSAGE);
								return;

							}
						}
						// Persists the whole address book including the new profile, then rebuilds
						// the wrappers and client list from storage and hands the list to the
						// JList again.
						SaveData();
						ReadData();
						mUIList.setListData(mClientFTPs);
					}
				});

				importFromProfiles.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						final EscapeDialog dialog = new EscapeDialog(
								mParent,
								LocalizedStrings
										.format(mStrBundle,
												"client.ftps.import.from.profiles"),
								true);
						JPanel panel = (JPanel) dialog.getContentPane();
						panel.setLayout(new BorderLayout(3, 3));
						panel.setBorder(BorderFactory
								.createEmptyBorder(5, 5, 5, 5));

						// Only unselected profiles are offered. This leaves out those already
						// attached, because ReadData marked them selected.
						mFilteredAddressBookItems.clear();
						for (int i = 0; i < mModifiedAddressBookProfiles.size(); i++) {
							if (!((SelectableProfile) mModifiedAddressBookProfiles
									.get(i)).getSelected().booleanValue()) {
								mFilteredAddressBookItems
										.add(mModifiedAddressBookProfiles.get(i));
							}

						}

						Collections.sort(mFilteredAddressBookItems,
								new ToStringComparator());

						mModel = new ClientFTPsTableModel(
								mFilteredAddressBookItems);
						// Snapshot of every offered row. Filter uses it to rebuild the view, and
						// Cancel uses it to clear selections on rows the filter hides.
						mAllAddressBookItems.clear();
						mAllAddressBookItems.addAll(mFilteredAddressBookItems);

						mAddressBookTable = new JTable(mModel);
						AbstractUserInterface.setupTable(mAddressBookTable);

						CustomScrollPane scrollPane = new CustomScrollPane(
								mAddressBookTable);
						panel.add(scrollPane, BorderLayout.CENTER);
						JTableHeader header = mAddressBookTable
								.getTableHeader();
						// Column 0 holds the checkbox and is pinned to 20 pixels.
						header.getColumnModel().getColumn(0)
								.setMaxWidth(20);
						header.getColumnModel().getColumn(0)
								.setMinWidth(20);

						mAddressBookTable.setIntercellSpacing(new Dimension(0,
								1));

						// The checkbox toggles only when button one is pressed and released on
						// column 0 of the same row. Any other release resets pressedRow to -1, so
						// dragging from one row to another changes nothing.
						mAddressBookTable.addMouseListener(new MouseAdapter() {
							int pressedRow = -1;

							public void mousePressed(MouseEvent e) {
								if (e.getButton() != MouseEvent.BUTTON1) {
									pressedRow = -1;
									return;
								}

								int r = mAddressBookTable.rowAtPoint(e
										.getPoint());
								int c = mAddressBookTable.columnAtPoint(e
										.getPoint());
								if (c == 0 && r >= 0) {
									pressedRow = r;
									return;
								}

								pressedRow = -1;
							}

							public void mouseReleased(MouseEvent e) {
								if (e.getButton() != MouseEvent.BUTTON1) {
									pressedRow = -1;
									return;
								}

								int r = mAddressBookTable.rowAtPoint(e
										.getPoint());
								int c = mAddressBookTable.columnAtPoint(e
										.getPoint());
								if (c == 0 && r >= 0) {
									if (r == pressedRow) {
										// Indexes the model's current vector, which is the
										// filtered and possibly resorted one, so r matches the
										// visible row.
										SelectableProfile sp = (SelectableProfile) mModel
												.GetData().get(r);
										sp.setSelected(!sp.getSelected()
												.booleanValue());
										mAddressBookTable.repaint();
									}

								} else {
									pressedRow = -1;
									return;
								}

								pressedRow = -1;
							}
						});

						// A fresh comparator is made for each dialog and starts on the name
						// column. The header renderer reads the mComparator field, while the sort
						// listener is handed this same object.
						mComparator = new ClientFTPsComparator();

						header.setDefaultRenderer(new ClientFTPsHeaderRenderer(
								mComparator));
						header.addMouseListener(new HeaderSortListener(
								mComparator));

						JPanel buttonPanel = new JPanel(new FlowLayout(
								FlowLayout.CENTER, 0, 0));
						JButton okButton = new JButton(
								AbstractUserInterface.okLabel);
						JButton cancelButton = new JButton(
								AbstractUserInterface.cancelLabel);

						buttonPanel.add(okButton);
						buttonPanel.add(cancelButton);
						okButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								dialog.setVisible(false);
								// The ticked rows are the same wrapper objects held in
								// mModifiedAddressBookProfiles, so SaveData sees their new flags
								// without any copying.
								SaveData();
								ReadData();
								mUIList.setListData(mClientFTPs);
							}
						});

						cancelButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								dialog.setVisible(false);
								// Clears the flag on every offered profile, including hidden ones,
								// so ticks from a cancelled dialog are not picked up by a later
								// save.
								for (int i = 0; i < mAllAddressBookItems.size(); i++) {
									((SelectableProfile) mAllAddressBookItems
											.get(i)).setSelected(false);
								}
							}
						});

						panel.add(buttonPanel, BorderLayout.SOUTH);

						String[] criteriaNames = new String[4];
						criteriaNames[0] = LocalizedStrings.format(mStrBundle,
								"name");
						criteriaNames[1] = LocalizedStrings.format(mStrBundle,
								"ftpbook.server");
						criteriaNames[2] = LocalizedStrings.format(mStrBundle,
								"ftpbook.user");
						criteriaNames[3] = LocalizedStrings.format(mStrBundle,
								"ftpbook.folder");

						// FilterData is routed to Filter, which reads the pane's text and selected
						// criterion itself.
						mFilterPane = new ExtendedFilterPane(mStrBundle) {
							public void FilterData() {
								Filter();
							}
						};
						mFilterPane.SetSubMenusVisible(!OsDetector.isMac());
						mFilterPane.AddCriteria(criteriaNames[0], null);
						mFilterPane.AddCriteria(criteriaNames[1], null);
						mFilterPane.AddCriteria(criteriaNames[2], null);
						mFilterPane.AddCriteria(criteriaNames[3], null);
						// Starts on the first criterion, which Filter's switch treats as the
						// profile name.
						mFilterPane.SetSelectedIndex(0, 0);

						panel.add(mFilterPane, BorderLayout.NORTH);

						dialog.pack();
						dialog.setLocationRelativeTo(mParent);
						dialog.setVisible(true);

					}
				});
				addMenu.show(add, 0, h);
			}
		});

		mRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DoRemove();
			}
		});

		JScrollPane pane = new JScrollPane(mUIList);
		add(pane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 3, 3));
		buttonPanel.add(mAdd);
		buttonPanel.add(mRemove);

		JPanel buttonWrap = new JPanel(new BorderLayout());
		buttonWrap.add(buttonPanel, BorderLayout.NORTH);
		add(buttonWrap, BorderLayout.EAST);
	}

	/**
	 * Rebuilds the visible rows from the snapshot for the selected criterion: 0 name, 1 host, 2
	 * user, 3 remote folder. Each value is lowercased before AbstractAddressBook.matchesFilter. A
	 * null or empty filter shows every snapshot row, and an empty snapshot shows none. Rows come
	 * back in snapshot order, which is the toString order, so any header sort is undone until the
	 * header is clicked again.
	 */
	private void Filter() {
		String _filter = mFilterPane.GetFilterText();
		if (mAllAddressBookItems != null && mAllAddressBookItems.size() > 0) {
			if (_filter != null && _filter.length() != 0) {
				mFilteredAddressBookItems.clear();
				for (int i = 0; i < mAllAddressBookItems.size(); i++) {
					SelectableProfile _profile = (SelectableProfile) mAllAddressBookItems
							.get(i);
					switch (mFilterPane.GetSelectedCriteria()) {
					case 0:
						if (AbstractAddressBook.matchesFilter(mFilterPane,
								_profile.getProfile().getName().toLowerCase())) {
							mFilteredAddressBookItems.add(_profile);
						}
						break;
					case 1:
						if (AbstractAddressBook.matchesFilter(mFilterPane,
								_profile.getProfile().getHost().toLowerCase())) {
							mFilteredAddressBookItems.add(_profile);
						}
						break;
					case 2:
						if (AbstractAddressBook.matchesFilter(mFilterPane,
								_profile.getProfile().getUser().toLowerCase())) {
							mFilteredAddressBookItems.add(_profile);
						}
						break;
					case 3:
						if (AbstractAddressBook.matchesFilter(mFilterPane,
								_profile.getProfile().getRemoteDir()
										.toLowerCase())) {
							mFilteredAddressBookItems.add(_profile);
						}
						break;
					}
				}
			} else {
				mFilteredAddressBookItems.clear();
				mFilteredAddressBookItems.addAll(mAllAddressBookItems);
			}
		} else {
			mFilteredAddressBookItems.clear();
		}
		mModel.SetData(mFilteredAddressBookItems);
	}

	/**
	 * Writes every wrapped profile back as the full address book, passing the set read at load
	 * time alongside it. Selected profiles not already in mClientFTPs are gathered as new
	 * attachments. They are saved for the project when one exists, or merged into
	 * mUnsavedClientFTPs otherwise. Any exception is logged at SEVERE and swallowed, so callers go
	 * on to ReadData regardless.
	 */
	protected void SaveData() {
		try {
			Vector _allAltAssTemplProfiles = new Vector();
			ArrayList ids = new ArrayList();
			for (int i = 0; i < mModifiedAddressBookProfiles.size(); i++) {
				SelectableProfile sp = (SelectableProfile) mModifiedAddressBookProfiles
						.get(i);
				_allAltAssTemplProfiles.add(sp.getProfile());
				// SelectableProfile keeps Object's identity equality, so this only matches the
				// very wrappers that ReadData placed in both vectors.
				if (!mClientFTPs.contains(sp)) {
					if (sp.getSelected().booleanValue()) {
						ids.add(sp.getProfile());
					}
				}
			}

			AbstractApplication
					.GetApplicationStorage()
					.saveFtpProfiles(mInitialAddressBookProfiles,
							_allAltAssTemplProfiles);
			if (mProject != null) {
				AbstractApplication.GetApplicationStorage().saveClientFtps(ids,
						mProject.GetID());
			} else {
				SetUnsavedClientFTPIDs(ids);
			}
		} catch (Exception e) {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(
					mStrBundle, "ftp.error.saving"), e);
		}
	}

	/**
	 * Rebuilds fresh unselected wrappers for each stored profile. It then takes the client's ids
	 * from storage, or from the unsaved list when there is no project. Each wrapper matching an id
	 * is appended to mClientFTPs and marked selected. With no ids or no profiles, mClientFTPs is
	 * left empty.
	 */
	private void ReadData() {
		mInitialAddressBookProfiles = AbstractApplication
				.GetApplicationStorage().getFtpProfiles().getProfiles();
		Iterator iter = (mInitialAddressBookProfiles.iterator());
		mModifiedAddressBookProfiles.removeAllElements();
		while (iter.hasNext()) {
			mModifiedAddressBookProfiles
					.add(new SelectableProfile((FtpSettings) iter.next()));
		}

		ArrayList clientFTPs;
		if (mProject != null) {
			clientFTPs = AbstractApplication.GetApplicationStorage()
					.getClientFtpIds(mProject.GetID());
		} else
			clientFTPs = GetUnsavedClientFTPIDs();

		// Cleared in place rather than replaced, because the same Vector object is handed to the
		// JList after each reload.
		mClientFTPs.removeAllElements();
		if (clientFTPs != null && clientFTPs.size() > 0
				&& mModifiedAddressBookProfiles != null
				&& mModifiedAddressBookProfiles.size() > 0) {
			for (int i = 0; i < clientFTPs.size(); i++) {
				for (int j = 0; j < mModifiedAddressBookProfiles.size(); j++) {
					if (((SelectableProfile) mModifiedAddressBookProfiles
							.get(j)).getProfile().getSocketTimeout() == ((Integer) clientFTPs
							.get(i)).intValue()) {
						mClientFTPs.add(mModifiedAddressBookProfiles.get(j));
						((SelectableProfile) mModifiedAddressBookProfiles
								.get(j)).setSelected(true);
					}
				}
			}

		}
	}

	/**
	 * Removes the selected list entries after a yes/no confirmation, doing nothing if no entry is
	 * selected or the answer is not yes. Without a project, the in-memory list is trimmed instead
	 * of storage. Both cases then reload and refresh the list.
	 */
	private void DoRemove() {
		int[] rows = mUIList.getSelectedIndices();
		if (rows == null || rows.length == 0) {
			return;
		}

		int ans = JOptionPane.showConfirmDialog(mParent, LocalizedStrings.format(
				AbstractApplication.getResourceBundle(), "client.ftp.del.confirm"),
				LocalizedStrings.format(AbstractApplication.getResourceBundle(),
						"warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);

		if (ans != JOptionPane.YES_OPTION) {
			return;
		}
		ArrayList toDelete = new ArrayList();
		for (int i = 0; i < rows.length; i++)
			toDelete.add(((SelectableProfile) mClientFTPs.get(rows[i]))
					.getProfile());
		if (mProject != null) {

			AbstractApplication.GetApplicationStorage().deleteClientFtps(
					toDelete, mProject.GetID());
		} else {
			DeleteUnsavedFTPs(toDelete);
		}
		ReadData();
		mUIList.setListData(mClientFTPs);

	}

	/**
	 * Appends each entry not already present, as judged by contains, so repeated saves do not add
	 * duplicates. Null or empty input changes nothing.
	 */
	private void SetUnsavedClientFTPIDs(ArrayList ids) {
		if (ids != null && ids.size() > 0) {
			for (int i = 0; i < ids.size(); i++) {
				if (!mUnsavedClientFTPs.contains(ids.get(i))) {
					mUnsavedClientFTPs.add(ids.get(i));
				}

			}
		}

	}

	/**
	 * Returns the live list rather than a copy, so the caller sees later changes and its own edits
	 * reach this panel.
	 */
	public ArrayList GetUnsavedClientFTPs() {
		return mUnsavedClientFTPs;
	}

	/**
	 * Builds a new Integer list from the unsaved profiles for ReadData to match against. It is
	 * empty when nothing is unsaved.
	 */
	private ArrayList GetUnsavedClientFTPIDs() {
		ArrayList ids = new ArrayList();
		if (mUnsavedClientFTPs != null && mUnsavedClientFTPs.size() > 0) {
			for (int i = 0; i < mUnsavedClientFTPs.size(); i++) {
				ids
						.add(new Integer(((FtpSettings) mUnsavedClientFTPs
								.get(i)).getSocketTimeout()));
			}
		}
		return ids;
	}

	/**
	 * For each profile to delete, at most one entry is removed: the last match found by the inner
	 * scan. For example, matches at indices 1 and 3 remove index 3 and keep index 1.
	 */
	private void DeleteUnsavedFTPs(ArrayList ids2Delete) {
		if (mUnsavedClientFTPs != null && mUnsavedClientFTPs.size() > 0
				&& ids2Delete != null && ids2Delete.size() > 0) {
			for (int i = 0; i < ids2Delete.size(); i++) {
				int idx2Delete = -1;
				for (int j = 0; j < mUnsavedClientFTPs.size(); j++) {
					if (((FtpSettings) mUnsavedClientFTPs.get(j))
							.getSocketTimeout() == ((FtpSettings) ids2Delete
							.get(i)).getSocketTimeout()) {
						idx2Delete = j;
					}
				}
				if (idx2Delete != -1) {
					mUnsavedClientFTPs.remove(idx2Delete);
				}

			}
		}
	}

	/**
	 * Built on the first call and cached for every later one.
	 */
	public LinkList GetContextHelp() {
		if (mContextHelp == null) {
			mContextHelp = new LinkList();
			mContextHelp.addLink(ContextHelpCatalog.getContextHelp(
					"clientftps", null));
		}
		return mContextHelp;
	}

	/**
	 * Checks the name against every address-book wrapper, not only the client's entries, ignoring
	 * case.
	 */
	boolean IsFtpProfileInList(FtpSettings profile) {
		for (int i = 0; i < mModifiedAddressBookProfiles.size(); i++) {
			if (profile.getName().equalsIgnoreCase(
					((SelectableProfile) mModifiedAddressBookProfiles.get(i))
							.getProfile().getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clicking a different column sorts by it with ascending set to false, while clicking the same
	 * column again flips the flag. The model's vector is sorted in place, and the header is
	 * repainted so its icon follows.
	 */
	private class HeaderSortListener extends MouseAdapter {
		private ClientFTPsComparator comparator;

		public HeaderSortListener(ClientFTPsComparator comparator) {
			this.comparator = comparator;
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			JTableHeader header = (JTableHeader) e.getSource();
			int col = header.columnAtPoint(e.getPoint());
			if (comparator.getSortColumn() != col) {
				comparator.setSortColumn(col);
				comparator.setAscending(false);
			} else {
				comparator.setAscending(!comparator.isAscending());
			}

			Collections.sort(mModel.GetData(), comparator);
			mModel.fireTableDataChanged();
			mAddressBookTable.repaint();
			header.repaint();
		}
	}

	/**
	 * Copies the header's colours and font onto each header cell. Only the column matching
	 * mComparator's sort column gets an icon, chosen by isAscending.
	 */
	private class ClientFTPsHeaderRenderer extends DefaultTableCellRenderer {
		private final Border kHeaderBorder = UIManager
				.getBorder("TableHeader.cellBorder");

		public ClientFTPsHeaderRenderer(ClientFTPsComparator comaprator) {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			JTableHeader header = table.getTableHeader();
			if (header != null) {
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
			}

			if (mComparator.getSortColumn() == column) {
				setIcon(mComparator.isAscending() ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
			} else {
				setIcon(null);
			}

			setText((value == null) ? " " : value.toString());
			setBorder(kHeaderBorder);
			return this;
		}
	}

	/**
	 * Column numbers match the table model. Text columns compare ignoring case, port and transfer
	 * mode compare by integer difference, and column 0 uses Boolean order, where false comes
	 * before true. The sign of the result is flipped when ascending is set.
	 */
	private class ClientFTPsComparator extends
			com.evdevel.sorting.ColumnComparator {

		public ClientFTPsComparator() {
			setSortColumn(1);
			setAscending(false);
		}

		protected int compareByColumn(Object obj1, Object obj2, int col,
				boolean ascending) {
			int result = 0;
			SelectableProfile item1 = (SelectableProfile) obj1;
			SelectableProfile item2 = (SelectableProfile) obj2;

			switch (col) {
			case 0:
				result = item1.getSelected().compareTo(item2.getSelected());
				break;
			case 1:
				result = item1.getProfile().getName().compareToIgnoreCase(
						item2.getProfile().getName());
				break;
			case 2:
				result = item1.getProfile().getHost().compareToIgnoreCase(
						item2.getProfile().getHost());
				break;
			case 3:
				result = item1.getProfile().getPort()
						- item2.getProfile().getPort();
				break;
			case 4:
				result = item1.getProfile().getUser().compareToIgnoreCase(
						item2.getProfile().getUser());
				break;
			case 5:
				result = item1.getProfile().getRemoteDir().compareToIgnoreCase(
						item2.getProfile().getRemoteDir());
				break;
			case 6:
				result = item1.getProfile().getTransferModeId()
						- item2.getProfile().getTransferModeId();
				break;
			}
			return ascending ? -result : result;
		}

	}

	/**
	 * Pairs a profile with a checkbox flag that starts false. toString delegates to the profile,
	 * which is the text the JList shows and ToStringComparator sorts by.
	 */
	private class SelectableProfile {
		private Boolean selected = false;

		private FtpSettings profile = null;

		public SelectableProfile(FtpSettings p) {
			profile = p;

		}

		public FtpSettings getProfile() {
			return profile;
		}

		public Boolean getSelected() {
			return selected;
		}

		public void setSelected(boolean value) {
			selected = value;
		}

		public String toString() {
			return profile.toString();
		}

	}

	/**
	 * Seven columns over a vector of wrappers held by reference. Sorting or toggling that vector
	 * shows once fireTableDataChanged or repaint runs.
	 */
	private class ClientFTPsTableModel extends AbstractTableModel {
		private Vector mData;

		public ClientFTPsTableModel(Vector data) {
			super();
			mData = data;
		}

		public int getColumnCount() {
			return 7;
		}

		public int getRowCount() {
			if (mData == null) {
				return 0;
			}
			return mData.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// An empty vector yields null for any cell. getRowCount is then 0, so the table asks
			// for no cells.
			if (mData == null || mData.size() == 0) {
				return null;
			}
			switch (columnIndex) {
			case 0:
				return ((SelectableProfile) mData.get(rowIndex)).getSelected();
			case 1:
				return ((SelectableProfile) mData.get(rowIndex)).getProfile()
						.getName();
			case 2:
				return ((SelectableProfile) mData.get(rowIndex)).getProfile()
						.getHost();
			case 3:
				return new Integer(((SelectableProfile) mData.get(rowIndex))
						.getProfile().getPort());
			case 4:
				return ((SelectableProfile) mData.get(rowIndex)).getProfile()
						.getUser();
			case 5:
				return ((SelectableProfile) mData.get(rowIndex)).getProfile()
						.getRemoteDir();
			case 6:
				// The server-type text comes from a switch: case 0 prefixes "FTP - " to the
				// transfer mode name, 1 to 3 give fixed labels, and anything else gives a
				// localized fallback.
				switch (((SelectableProfile) mData.get(rowIndex)).getProfile()
						.getRetries()) {
				case 0:
					return "FTP - "
							+ ((SelectableProfile) mData.get(rowIndex))
									.getProfile().getTransferModeName();
				case 1:
					return "SFTP";
				case 2:
					return "FTPES";
				case 3:
					return "FTPS";
				default:
					return LocalizedStrings.format(mStrBundle, "report.ftp.dest");
				}
			default:
				return null;
			}
		}

		public void SetData(Vector data) {
			mData = data;
			fireTableDataChanged();
		}

		public Vector GetData() {
			return mData;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return " ";
			case 1:
				return LocalizedStrings.format(mStrBundle, "name");
			case 2:
				return LocalizedStrings.format(mStrBundle, "ftpbook.server");
			case 3:
				return LocalizedStrings.format(mStrBundle, "ftpbook.port");
			case 4:
				return LocalizedStrings.format(mStrBundle, "ftpbook.user");
			case 5:
				return LocalizedStrings.format(mStrBundle, "ftpbook.folder");
			case 6:
				return LocalizedStrings.format(mStrBundle, "ftp.server.type");
			default:
				return " ";
			}
		}

		/**
		 * Boolean for column 0 makes JTable draw an editable-looking checkbox, and Integer
		 * right-aligns the port. Every other column renders as plain text.
		 */
		public Class getColumnClass(int column) {
			if (column < 0 || column > 6)
				return Object.class;
			switch (column) {
			case 0:
				return Boolean.class;
			case 3:
				return Integer.class;
			default:
				return String.class;
			}
		}
	}
}
