/*
 * Lets the user view and edit the stored mail addresses in a Swing table. The constructor copies
 * the stored addresses into allData, and showDialog builds the filter, table and buttons. Each
 * edit (add, modify, remove, import, header sort) changes allData and then calls refreshData and
 * tableData.SetData(filteredData), sorting either allData before or filteredData after. The table
 * therefore shows filteredData, and a view row index is a filteredData index. OK writes allData
 * through application storage; OK and Cancel both persist sort state and column widths, and
 * preferences keep the last import/export path.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;
import com.evdevel.util.address.MailAddress;
import com.evdevel.util.mail.Mailer;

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
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Uses state inherited from AbstractAddressBook (settings, bundle, allData, filteredData,
 * filterComponent, sorter, table, tableData, dialog); sorter, table and tableData are created in
 * createTablePane and must exist before saveSettings or any action runs.
 */
public class AddressBookDialog extends AbstractAddressBook
{

	public AddressBookDialog(HelpDialog helpDialog)
	{
		super();
		this.helpDialog = helpDialog;

		// Loading here means allData exists before showDialog builds the table; helpDialog is kept
		// for the help button and for each PersonDialog.
		loadEntries();
	}

	/**
	 * Builds a new dialog on each call, fills the table and shows it, returning the dialog once
	 * setVisible(true) returns. createContentPanel must run before refreshData and SetData below,
	 * since it creates the sorter, table and tableData they use.
	 */
	public JDialog showDialog(JFrame parent)
	{
		String title = bundle.getString("addressbook.dialog.title");

		dialog = new EscapeDialog(parent, title, true);
		JPanel contentPanel = new JPanel(new GridBagLayout());

		Insets padding = AbstractUserInterface.getPaddingInsets();
		contentPanel.setBorder(BorderFactory.createEmptyBorder(padding.top,
				padding.left, padding.bottom, padding.right));
		dialog.setContentPane(contentPanel);

		GridBagConstraints gbc = new GridBagConstraints();

		JPanel panelContent = createContentPanel();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.BOTH;
		contentPanel.add(panelContent, gbc);

		JButton buttonHelp = new JButton(AbstractUserInterface.helpLabel);

		try
		{
			// A failure while wiring the help topic is only logged, so the dialog still opens with
			// a plain help button.
			helpDialog.enableButtonHelp("addressbook", buttonHelp);
		}
		catch (Exception e)
		{
			AbstractApplication
					.log(Level.INFO, "Help problem " + e.getMessage());
		}

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		contentPanel.add(buttonHelp, gbc);

		JPanel buttons = new JPanel(new GridLayout(1, 2, 8, 8));

		JButton ok = new JButton(AbstractUserInterface.okLabel);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// store the current list of mailAddress on disk
				try {
					// Passes a set built from the addresses held in settings together with the
					// edited allData; the storage call receives both.
					AbstractApplication.GetApplicationStorage().saveAddressBook(
							new HashSet(settings.getAddresses()), allData);
				} catch (Exception ex)
				{
					AbstractApplication.log(Level.SEVERE, LocalizedStrings
								.getString(AddressBookDialog.bundle, "addressbook.error.saving"), ex);
					// The dialog stays open with the edits, so the user can retry or cancel.
					JOptionPane.showMessageDialog(dialog, ex.toString(), dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}

				// dump settings
				saveSettings();

				// close dialog
				dialog.setVisible(false);
			}
		});
		buttons.add(ok);

		JButton cancel = new JButton(AbstractUserInterface.cancelLabel);
		// Cancel drops address edits, because only OK saves allData, but still persists the sort
		// state and column widths.
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// dump settings
				saveSettings();

				// close dialog
				dialog.setVisible(false);
			}
		});
		buttons.add(cancel);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 0;
		contentPanel.add(buttons, gbc);

		// initially fill the table
		refreshData();
		// The model was built over allData in createTablePane; switching it to filteredData makes
		// view rows match filteredData indices, which modify and remove rely on.
		tableData.SetData(filteredData);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		dialog.setVisible(true);

		return dialog;
	}

	/**
	 * Lays out a grid: the filter panel spans columns 0-1 of row 0 with Add beside it, and the
	 * table spans rows 1-6. Remove, Modify, Export... and Import stack in column 2, rows 1-4.
	 * Remove and Modify start disabled until a row is selected, Export starts enabled only when
	 * allData has entries, and Import is always enabled.
	 */
	private JPanel createContentPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints gbc = new GridBagConstraints();

		addButton = new JButton(LocalizedStrings.getString(bundle, "button.add"));
		AddAction addAction = new AddAction();
		addButton.addActionListener(addAction);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(4, 4, 4, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(addButton, gbc);

		JPanel filterPanel = createFilterPanel(columnNames, true);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 4, 0);
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		panel.add(filterPanel, gbc);

		JScrollPane tablePane = createTablePane();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.gridheight = 6;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(tablePane, gbc);

		tablePane.setFocusable(true);

		removeButton = new JButton(LocalizedStrings.getString(bundle,
				"button.remove"));
		removeButton.setEnabled(false);
		RemoveAction removeAction = new RemoveAction();
		removeButton.addActionListener(removeAction);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(4, 4, 4, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(removeButton, gbc);

		modifyButton = new JButton(LocalizedStrings.getString(bundle,
				"button.modify"));
		modifyButton.setEnabled(false);
		ModifyAction modifyAction = new ModifyAction();
		modifyButton.addActionListener(modifyAction);
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(4, 4, 4, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(modifyButton, gbc);

		exportButton = new JButton(LocalizedStrings.getString(bundle,
				"button.export") + "...");
		exportButton.setEnabled(false);
		ExportAction exportAction = new ExportAction();
		exportButton.addActionListener(exportAction);
		gbc.gridx = 2;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(4, 4, 4, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(exportButton, gbc);

		importButton = new JButton(LocalizedStrings.getString(bundle,
				"button.import"));
		ImportAction importAction = new ImportAction();
		importButton.addActionListener(importAction);
		gbc.gridx = 2;
		gbc.gridy = 4;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(4, 4, 4, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(importButton, gbc);

		if (allData.size() != 0)
		{
			exportButton.setEnabled(true);
		}

		return panel;
	}

	/**
	 * The table's look-and-feel Escape binding sits in the parent of the ancestor input map, not
	 * in the table's own map, so it is removed there; afterwards the table itself no longer
	 * handles Escape.
	 */
	public static void disableEscapeKey(JTable t)
	{
		InputMap input = t.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke key = KeyStroke.getKeyStroke("ESCAPE");
		input.getParent().remove(key);
	}

	/**
	 * Builds the sorter from the persisted sort state (default 0), sorts allData and wraps it in
	 * the table model. It then attaches the selection, double-click and header listeners and
	 * restores the column widths.
	 */
	public JScrollPane createTablePane()
	{
		int sortByColumn = AbstractApplication.GetApplicationStorage().getInt(
				sortColumnKey, defaultSortColumn);
		sorter = new ColumnComparator(sortByColumn, searchFieldCount,
			columnCount, doubleColumnCount);

		Collections.sort(allData, sorter);

		tableData = new TableDataImport(columnNames, columnTypes, allData);
		table = new JTable(tableData);
		disableEscapeKey(table);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// enable buttons
				boolean aRowIsSelected = table.getSelectedRow() != -1;
				// Remove accepts any selection, Modify only exactly one row: with two rows
				// selected, only Remove is enabled.
				boolean oneRowIsSelected = table.getSelectedRowCount() == 1;

				removeButton.setEnabled(aRowIsSelected);
				modifyButton.setEnabled(aRowIsSelected && oneRowIsSelected);
			}
		});

		table.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e)
			{
			}

			public void keyPressed(KeyEvent e)
			{
			}

			// Keyboard selection changes, such as arrow or shift-arrow keys, update the buttons
			// the same way a mouse release does.
			public void keyReleased(KeyEvent e)
			{
				// enable buttons
				boolean aRowIsSelected = table.getSelectedRow() != -1;
				boolean oneRowIsSelected = table.getSelectedRowCount() == 1;

				removeButton.setEnabled(aRowIsSelected);
				modifyButton.setEnabled(aRowIsSelected && oneRowIsSelected);
			}
		});

		table.addMouseListener(new DoubleClickListener());

		// configure the header
		JTableHeader header = table.getTableHeader();
		header.setDefaultRenderer(new HeaderRenderer());
		header.addMouseListener(new SortHeaderListener());

		// restore the stored column widths
		int columnCount = header.getColumnModel().getColumnCount();

		for (int i = 0; i < columnCount; i++)
		{
			// Keys are columnWidthKey plus the view index, e.g. AddressBook.ColumnWidth2 for the
			// third column; the column's current width is used when nothing is stored.
			String columnKey = columnWidthKey + i;
			TableColumn column = header.getColumnModel().getColumn(i);
			int width = column.getWidth();
			column.setPreferredWidth(AbstractApplication.GetApplicationStorage()
					.getInt(columnKey, width));
		}

		// support scrolling
		return new CustomScrollPane(table);
	}

	private void loadEntries()
	{
		// allData is a new list holding the same MailAddress objects as settings, so adding or
		// removing rows does not change the settings collection itself.
		allData = new ArrayList();

		// load the stored addresses
		for (Iterator it = settings.getAddresses().iterator(); it
				.hasNext();)
			allData.add(it.next());
	}

	// save settings to disk
	public void saveSettings()
	{
		// Stores the sorter's encoded state; createTablePane reads it back under the same key.
		AbstractApplication.GetApplicationStorage().setInt(
				sortColumnKey, sorter.getState());
		saveColumnWidths(columnWidthKey);
	}

	// display a modify dialog and then update the modified person
	private void modifySelected()
	{
		// The selected view row indexes filteredData directly, because the JTable has no row
		// sorter and all sorting is done on the lists.
		int selectedRow = table.getSelectedRow();

		if (selectedRow == -1)
			return;

		MailAddress person = (MailAddress) filteredData.get(selectedRow);

		// Because the dialog edits a copy, cancelling it leaves the listed entry unchanged.
		MailAddress clone = person.copy();
		String previousEmail = clone.getEmail();

		PersonDialog personDialog = new PersonDialog(helpDialog, clone);
		personDialog.showDialog(dialog, LocalizedStrings.getString(bundle,
				"person.modify.title"));

		if (!personDialog.isConfirmed())
			return;

		// The edit is made on a copy, so a rejected duplicate leaves the listed entry untouched;
		// the entry is unlisted during the check so it does not clash with its own unchanged email.
		allData.remove(person);
		if (containsDuplicate(clone))
		{
			allData.add(person);
			JOptionPane.showMessageDialog(dialog, emailExistsMessage);
			clone.setEmail(previousEmail);
			return;
		}

		// The edited copy replaces the original object; it is appended to allData, and only
		// filteredData is sorted afterwards.
		allData.add(clone);
		refreshData();
		Collections.sort(filteredData, sorter);
		tableData.SetData(filteredData);

		// enable buttons
		boolean aRowIsSelected = table.getSelectedRow() != -1;
		// Unlike the selection listeners, this enables Modify for any selection, not only a single
		// row.
		modifyButton.setEnabled(aRowIsSelected);
		removeButton.setEnabled(aRowIsSelected);
	}

	// check for duplicate mailAddress entries
	private boolean containsDuplicate(MailAddress mailAddress)
	{
		if (mailAddress != null && mailAddress.getEmail() != null)
		{
			for (MailAddress iterMailAddr : (ArrayList<MailAddress>) allData)
			{
				String email = iterMailAddr.getEmail();
				// Emails compare ignoring case.
				if (mailAddress.getEmail().equalsIgnoreCase(email))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns null when the user cancels the chooser or declines to overwrite; otherwise returns
	 * the chosen file, which is remembered as the last path.
	 */
	private File chooseExportFile()
	{
		JFileChooser chooser = new JFileChooser(getLastPath());
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int option = chooser.showSaveDialog(exportButton);

		if (option != JFileChooser.APPROVE_OPTION)
			return null;

		File exportFile = chooser.getSelectedFile();

		// auto complete with the .csv extension
		if (exportFile != null)
		{
			String wantedNameExt = exportFile.getPath();
			// The dot test looks at the whole path. So /home/u/contacts becomes
			// /home/u/contacts.csv, but a dot in a directory name, as in /home/u.v/contacts,
			// leaves the name unchanged.
			if (wantedNameExt.indexOf(".") == -1)
			{
				wantedNameExt += ".csv";
				exportFile = new File(wantedNameExt);
			}

			if (exportFile.exists())
			{
				// The overwrite prompt is parented to the main frame rather than to this dialog.
				int decision = JOptionPane.showConfirmDialog(
						AbstractUserInterface.getMainFrame(), bundle.getString(overwriteConfirmationKey),
						bundle.getString(overwriteTitleKey),
						JOptionPane.OK_CANCEL_OPTION);

				if (decision != JOptionPane.OK_OPTION)
					return null;
			}
			saveLastPath(exportFile.getAbsolutePath());
		}
		return exportFile;
	}

	/* ****************************************** */
	/* Access to preferences dealing with files */
	/* ************************** */
	public void saveLastPath(String path)
	{
		AbstractApplication.getPreferences().put(lastPathKey, path);
	}

	/**
	 * Falls back to the user's home directory when no path has been stored; import and export
	 * share the same key.
	 */
	public String getLastPath()
	{
		String path = userHome;
		path = AbstractApplication.getPreferences().get(lastPathKey,
				userHome);
		return path;
	}

	@Override
	public void refilter()
	{
		// Appends to filteredData each allData entry whose field matches after lowercasing; the
		// field is chosen by the filter's criteria index. This method does not clear filteredData.
		for (MailAddress mailAddress : (ArrayList<MailAddress>) allData)
		{
			// Criteria 0-3 follow the columnNames order (first name, last name, email, company);
			// any other index adds no entries.
			switch (filterComponent.GetSelectedCriteria())
			{
				case 0:
				{
                    if (matchesFilter(filterComponent, mailAddress.getFirstName().toLowerCase()))
						filteredData.add(mailAddress);
					break;
				}
				case 1:
				{
                    if (matchesFilter(filterComponent, mailAddress.getLastName().toLowerCase()))
						filteredData.add(mailAddress);
					break;
				}
				case 2:
				{
                    if (matchesFilter(filterComponent, mailAddress.getEmail().toLowerCase()))
						filteredData.add(mailAddress);
					break;
				}
				case 3:
				{
                    if (matchesFilter(filterComponent, mailAddress.getCompany().toLowerCase()))
						filteredData.add(mailAddress);
					break;
				}
			}
		}
	}

	/*
	 * Classes
	 */
	/** Import listener */
	class ImportAction extends AbstractAction
	{

		/**
		 * Reads a comma-separated file line by line into allData, then refreshes the table once. A
		 * missing or unreadable file shows a warning dialog. An exception during reading is logged
		 * with the file path, and the reader, once opened, is closed in the finally block.
		 */
		private void Import()
		{
			JFileChooser chooser = new JFileChooser(getLastPath());
			if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION)
				return;

			File importFile = chooser.getSelectedFile();
			BufferedReader in = null;
			try
			{
				if (importFile == null)
					return;

				if (importFile.exists() && importFile.canRead())
				{
					String encoding = utf8Encoding;

					// A pure ASCII file is read as UTF-8 without asking; otherwise the user picks
					// an encoding, and a null choice keeps UTF-8.
					if (!FileUtils.isAscii(importFile))
					{
						String chosen = SystemHelper.chooseEncoding(dialog);

						if (chosen != null)
							encoding = chosen;
					}

					// The file's own path, not its folder, is stored as the last path for the next
					// chooser.
					saveLastPath(importFile.getAbsolutePath());
					in = new BufferedReader(new InputStreamReader(
							new FileInputStream(importFile), encoding));

					String line = null;
					while ((line = in.readLine()) != null)
					{

						boolean containsEmail = false;

						line = line.trim();
						if (line.length() == 0)
							continue;

						/* Expected format: email,firstName,lastName,company */
						StringTokenizer token = new StringTokenizer(line, ",");
						String firstName = "", lastName = "", company = "";
						String email = "";

						if (token.hasMoreTokens())
						{
							// The continue inside this try skips to the next line of the enclosing
							// while loop.
							try
							{
								email = token.nextToken();

								// a line whose first field is not a valid address is skipped
								if (email.length() == 0
										|| !Mailer.isValidEmail(email))
									continue;
							}
							catch (Exception ex)
							{
							}
						}

						if (token.hasMoreTokens())

						{
							try
							{
								firstName = token.nextToken();
							}
							catch (Exception ex)
							{
							}
						}

						if (token.hasMoreTokens())
						{
							try
							{
								lastName = token.nextToken();
							}
							catch (Exception ex)
							{
							}
						}

						if (token.hasMoreTokens())
						{
							try
							{
								company = token.nextToken();
							}
							catch (Exception ex)
							{
							}
						}

						// The email is tested again here, so only a non-empty, valid email reaches
						// the duplicate test.
						if (email.length() != 0)
							if (Mailer.isValidEmail(email))
							{
								// currentPerson only holds the entry being built for this line.
								currentPerson = new MailAddress();
								currentPerson.setFirstName(firstName);
								currentPerson.setLastName(lastName);

								currentPerson.setEmail(email);
								currentPerson.setCompany(company);
								// Unlike containsDuplicate, this match is exact and
								// case-sensitive. Because allData grows inside the loop, a
								// repeated email later in the same file is also skipped.
								for (MailAddress mailAddress : (ArrayList<MailAddress>) allData)
								{
									if (email.equals(mailAddress.getEmail()))
										containsEmail = true;
								}

								if (!containsEmail)
									allData.add(currentPerson);
							}

					}

					// The table is refreshed once, after all lines are read, and Export is enabled
					// if any entries now exist.
					refreshData();
					Collections.sort(filteredData, sorter);
					tableData.SetData(filteredData);

					if (allData.size() != 0)
						exportButton.setEnabled(true);
				}
				else
					JOptionPane
							.showMessageDialog(
									AbstractUserInterface.getMainFrame(),
									bundle
											.getString(AddressBookDialog.targetErrorTextKey),
									bundle
											.getString(AddressBookDialog.targetErrorTitleKey),
									JOptionPane.WARNING_MESSAGE);
			}
			catch (Exception e1)
			{
				AbstractApplication.log(java.util.logging.Level.WARNING,
						LocalizedStrings.getString(bundle, importErrorKey) + " "
								+ importFile.getPath(), e1);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException ex)
					{
					}
				}
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			Import();
		}
	}

	/** An export thread that does external dump (CSV) of the address book */
	public class ExportThread extends GroupThread
	{
		private File exportFile;

		public ExportThread(File exportFile)
		{
			this.exportFile = exportFile;
		}

		/**
		 * Runs on its own thread. It writes each entry of filteredData, so only the rows currently
		 * passing the filter are exported, as email,first,last,company in UTF-8 with the
		 * application's line separator.
		 */
		@Override
		public void run()
		{
			BufferedWriter out = null;
			try
			{
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(exportFile), "UTF-8"));

				String email, firstName, lastName, company;

				for (MailAddress mailAddress : (ArrayList<MailAddress>) filteredData)
				{
					email = mailAddress.getEmail();
					firstName = (mailAddress.getFirstName().length() > 0 ? mailAddress
							.getFirstName()
							: " ");
					lastName = (mailAddress.getLastName().length() > 0 ? mailAddress
							.getLastName()
							: " ");
					company = (mailAddress.getCompany().length() > 0 ? mailAddress
							.getCompany() : " ");
					out.write(email + "," + firstName + "," + lastName + ","
							+ company + AbstractApplication.LINE_SEPARATOR);
				}

				// The success message is posted to the event thread because this code runs on the
				// export thread; it is reached only if every write succeeded.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						JOptionPane
								.showMessageDialog(
										AbstractUserInterface.getMainFrame(),
										bundle
												.getString(exportSuccessKey),
										bundle
												.getString(infoLogTypeKey)
												+ " !",
										JOptionPane.INFORMATION_MESSAGE);
					}
				});
			}
			catch (IOException e)
			{
				// Only IOException is caught, and the failure is logged without any dialog.
				AbstractApplication.log(java.util.logging.Level.WARNING,
						LocalizedStrings.getString(bundle,
								exportErrorKey)
								+ " " + exportFile.getPath(), e);
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
	}

	/** Export listener */
	class ExportAction extends AbstractAction
	{
		/**
		 * The file is chosen on the event thread; only the writing moves to ExportThread.
		 */
		public void actionPerformed(ActionEvent e)
		{
			File exportFile = chooseExportFile();

			if (exportFile == null)
				return;

			ExportThread thread = new ExportThread(exportFile);
			thread.start();
		}
	}

	/** Modify listener */
	class ModifyAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			modifySelected();
		}
	}

	class RemoveAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			// Each selected view row is mapped to its filteredData object, and that object is
			// removed from allData with List.remove(Object), which drops the first element equal
			// to it.
			int[] selectedRows = table.getSelectedRows();

			for (int i = selectedRows.length - 1; i >= 0; i--)
			{
				int rowIndex = selectedRows[i];
				allData.remove(filteredData.get(rowIndex));
			}

			refreshData();
			Collections.sort(filteredData, sorter);
			tableData.SetData(filteredData);

			// enable/disable buttons
			boolean aRowIsSelected = table.getSelectedRow() != -1;
			modifyButton.setEnabled(aRowIsSelected);
			removeButton.setEnabled(aRowIsSelected);

			// Export stays enabled only while allData still holds entries.
			boolean allTableRowsAreEmpty = allData.size() != 0;
			exportButton.setEnabled(allTableRowsAreEmpty);
		}
	}

	class AddAction extends AbstractAction
	{
		/**
		 * person survives between calls so that a rejected entry can be shown again for
		 * correction.
		 */
		private MailAddress person = null;

		private void DisplayAddDialog(boolean create)
		{
			// create is true only for a fresh Add click; the duplicate retry passes false to
			// reopen the dialog on the same rejected object.
			if (create)
				person = new MailAddress();

			if (person == null)
				person = new MailAddress();

			PersonDialog personDialog = new PersonDialog(helpDialog, person);
			personDialog.showDialog(dialog, LocalizedStrings.getString(bundle,
					"person.add.title"));

			// A cancelled dialog ends the add, including during a duplicate retry.
			if (!personDialog.isConfirmed())
				return;

			if (!containsDuplicate(person))
			{
				// okay
				allData.add(person);
				// Here allData is sorted before refreshData, whereas the other edits sort
				// filteredData after it.
				Collections.sort(allData, sorter);
				refreshData();
				tableData.SetData(filteredData);

				if (allData.size() != 0)
					exportButton.setEnabled(true);

				// enable/disable buttons
				boolean aRowIsSelected = table.getSelectedRow() != -1;
				modifyButton.setEnabled(aRowIsSelected);
				removeButton.setEnabled(aRowIsSelected);
			}
			else
			{
				JOptionPane.showMessageDialog(dialog, emailExistsMessage);
				// Repeats until the entry is unique or the user cancels; each rejection adds one
				// nested call.
				DisplayAddDialog(false);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			DisplayAddDialog(true);
		}
	}

	/** This class represents the dialog's data in a tabular format */
	class TableDataImport extends TableData
	{
		public TableDataImport(String[] columnNames, Class[] columnTypes,
				ArrayList data)
		{
			super(columnNames, columnTypes, data);
		}

		/**
		 * Maps model columns to MailAddress getters through the column constants; any other index
		 * yields null.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			MailAddress person = (MailAddress) getObjectAt(rowIndex);

			switch (columnIndex)
			{
				case firstNameColumn:
					return person.getFirstName();
				case lastNameColumn:
					return person.getLastName();
				case emailColumn:
					return person.getEmail();
				case companyColumn:
					return person.getCompany();
			}

			return null;
		}
	}

	/**
	 * Mail address comparator that compares the entries by the given column,
	 * ignoring case.
	 */
	public static class ColumnComparator extends AbstractAddressBook.ItemComparator
	{
		public ColumnComparator(int sortColumn, int sortModifier,
				int columnCount, int doubleColumnCount)
		{
			super(sortColumn, sortModifier, columnCount, doubleColumnCount);
		}

		/**
		 * Compares one column ignoring case, so smith and Smith compare equal (0); an unknown
		 * sortType also returns 0.
		 */
		@Override
		public int compareItems(MailAddress person1, MailAddress person2,
				int sortType)
		{
			switch (sortType)
			{
				case firstNameColumn:
					return person1.getFirstName().compareToIgnoreCase(
							person2.getFirstName());
				case lastNameColumn:
					return person1.getLastName().compareToIgnoreCase(person2.getLastName());
				case emailColumn:
					return person1.getEmail().compareToIgnoreCase(person2.getEmail());
				case companyColumn:
					return person1.getCompany().compareToIgnoreCase(person2.getCompany());
			}
			return 0;
		}
	}

	/** A listener to support double click operations on the table */
	private class DoubleClickListener extends MouseAdapter
	{
		/**
		 * Two or more presses in quick succession open the modify dialog for the selected row;
		 * with no selection, modifySelected returns at once.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (e.getClickCount() > 1)
				modifySelected();
		}
	}

	/** A listener to support sort operations on the table header */
	class SortHeaderListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Turns the click's x position into a view column and then a model column; -1 means
			// the click fell beyond the last column.
			int rawPosition = table.getColumnModel().getColumnIndexAtX(e.getX());
			int colIdx = table.convertColumnIndexToModel(rawPosition);

			if (e.getClickCount() >= 1 && colIdx != -1)
			{
				if (tableData == null)
					return;

				// Clicking the column the sorter is already on calls normalize; any other column
				// is pushed onto the sorter state.
				int rawColIdx = sorter.getNormalizedDigit(sorter.getState());

				if (colIdx == rawColIdx)
					sorter.normalize();
				else
					sorter.push(colIdx);

				// Repainting the header lets HeaderRenderer redraw the sort icon for the new
				// state.
				table.getTableHeader().repaint();

				// allData is re-sorted and the filter re-applied, so the table shows the new
				// order.
				Collections.sort(allData, sorter);
				refreshData();
				tableData.SetData(filteredData);

				// enable buttons
				boolean aRowIsSelected = table.getSelectedRow() != -1;
				modifyButton.setEnabled(aRowIsSelected);
				removeButton.setEnabled(aRowIsSelected);

				e.getComponent().repaint();
			}
		}
	}

	/** This class renders the header table */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		/**
		 * Text is centred, and placing the text to the left means the sort icon appears on its
		 * right.
		 */
		public HeaderRenderer()
		{
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		/**
		 * This renderer specializes the table header by adding a icon to
		 * indicate the current sort criteria
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			// Only the current sort column gets an icon; which icon it gets depends on whether the
			// sorter's lowest digit is below columnCount (4).
			if (table != null)
			{
				JTableHeader header = table.getTableHeader();

				if (header != null)
				{
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					Font font = header.getFont();

					int colInd = table.convertColumnIndexToModel(column);

					// header renderer for all non sorting columns
					if (colInd != sorter.getNormalizedDigit(sorter.getState()))
					{
						setIcon(null);
					}
					else
					{
						// header renderer for sorting columns
						setIcon((sorter.getLowestDigit(sorter.getState()) < columnCount) ? AbstractUserInterface
								.getGotoIcon()
								: AbstractUserInterface.getOkIcon());
					}

					setFont(font);
				}
			}

			// A null header value renders as empty text.
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));

			return this;
		}
	}

	/*
	 * Static data
	 */
	/** The message shown for a duplicate email */
	private static final String emailExistsMessage = LocalizedStrings
			.getString(bundle, "email.already.exists"); 

	/** Resource and preference keys */
	private static final String overwriteConfirmationKey = "prj.targetOverwriteConfirmation";

	private static final String overwriteTitleKey = "prj.targetOverwriteTitle";

	private static final String exportErrorKey = "file.export.error";

	private static final String targetErrorTextKey = "prj.targetErrorText";

	private static final String targetErrorTitleKey = "prj.targetErrorTitle";

	private static final String exportSuccessKey = "addressbook.exportSuccessfully.text";

	private static final String infoLogTypeKey = "event.log.type.Info";

	private static final String importErrorKey = "file.import.error";

	/**
	 * Preference key shared by import and export for the last chosen file path.
	 */
	private static final String lastPathKey = "AddressBook.ImportExportAction.kLastAddressBookImportExportPath";

	/** The full path to the user home directory */
	private static final String userHome = System.getProperty("user.home");

	/**
	 * Default import encoding; export always writes UTF-8 as well.
	 */
	private static final String utf8Encoding = "UTF-8";

	/*
	 * Instance data
	 */
	/** The modify button */
	private JButton modifyButton;

	/** The remove button */
	private JButton removeButton;

	/** The add button */
	private JButton addButton;

	/** The export button */
	private JButton exportButton;

	/** The import button */
	private JButton importButton;

	/** The help dialog */
	private HelpDialog helpDialog;

	/** A cache for the current person */
	private MailAddress currentPerson;

	/*
	 * Static data
	 */
	/**
	 * The width of a address book column/header record in application storage
	 */
	public static final String columnWidthKey = "AddressBook.ColumnWidth";

	/** An array containing localized string keys for the table header names */
	public static final String[] columnNames = { "addressbook.firstname" , "addressbook.lastname",
			"addressbook.email" , "addressbook.company"
	};

	/** An array containing the type of data for each column */
	private static final Class[] columnTypes = { String.class, String.class,
			String.class, String.class };

	/**
	 * columnCount (4), doubleColumnCount (8) and searchFieldCount (3) are passed to
	 * ColumnComparator; HeaderRenderer also compares the sorter's lowest digit against
	 * columnCount.
	 */
	private static final int columnCount = columnNames.length;

	private static final int doubleColumnCount = columnNames.length * 2;

	private static final int searchFieldCount = 3;

	/** The persistence key of the last sorted column */
	public static final String sortColumnKey = "AddressBook.SortByColumn";

	/**
	 * Every term is multiplied by zero, so the default sort state is 0.
	 */
	public static final int defaultSortColumn = 0 * doubleColumnCount
			* doubleColumnCount + 0 * doubleColumnCount + 0;

	/*
	 * Column IDs
	 */
	/**
	 * Each constant represents the client column index of the appropriate
	 * object. It matches the position of the appropriate column in
	 * <code>columnNames</code> and <code>columnTypes</code>.
	 */
	private static final int firstNameColumn = 0;

	/**
	 * These column indices must remain compile-time constants because getValueAt and compareItems
	 * use them as case labels.
	 */
	private static final int lastNameColumn = 1;

	private static final int emailColumn = 2;

	private static final int companyColumn = 3;

}
