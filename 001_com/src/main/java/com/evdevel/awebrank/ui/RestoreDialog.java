/*
 * Lists the zip backups found in the application folder's backup subfolder in a sortable table,
 * and lets the user delete them or restore one into the data folder. A restore runs on a worker
 * thread. RestoreAction hides the dialog, opens a ProgressMonitor and starts RestoreTask. The task
 * counts the archive entries, then extracts them: engines, query and url files that already exist
 * are merged with the backup's copy rather than overwritten. Finally it registers the project and
 * reloads it on the event thread when it is the open one. The sort order is kept as base-sortRadix
 * digits in m_sortState and is saved to Preferences together with the column widths. m_backups is
 * the one list shared by the table model, the comparator and both actions.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Md5Util;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Dialog listing the backup archives and restoring or removing them.
 */
public class RestoreDialog
{

   /**
    * Only stores the collaborators and fills m_backups; no Swing component exists until
    * createDialog is called.
    */
   public RestoreDialog(Project p_project, UserInterface p_userInterface,
		HelpBroker p_helpBroker, ResourceBundle p_bundle, Logger p_logger)
   {
      m_project = p_project;
      m_helpBroker = p_helpBroker;
      m_bundle = p_bundle;
      m_logger = p_logger;
      m_ui = p_userInterface;

      // Must run before createDialog, because createTablePane sorts m_backups and the table model
      // sizes itself from it.
      loadBackups();
   }

   /**
    * Creates and shows the modal restore dialog with the backup table,
    * the Help button and the Close button.
    */
   public JDialog createDialog()
   {

      String title = m_bundle.getString("restore.dialog.title");
      /* 1. Create the internal modal dialog. */
      m_dialog = new EscapeDialog(m_ui.getFrame(), title, true);

      /* 2. Add the panel that will be contained in the dialog. */
      final JPanel inner = new JPanel(new GridBagLayout());
      Insets padding = UserInterface.getPaddingInsets();
      inner.setBorder(BorderFactory.createEmptyBorder(padding.top,
													  padding.left,
													  padding.bottom,
													  padding.right));
      // The padded panel becomes the whole content pane, so its empty border frames every
      // component below.
      m_dialog.setContentPane(inner);
      GridBagConstraints c = new GridBagConstraints();

      /* 3. Add components (with constraints) to the inner panel. */

      /* Create the table and button panel and add it to the content panel. */
      JPanel buttonPanel = createButtonPanel();
      // Weights of 1.0 in both directions make this cell absorb all resizing, so the table grows
      // with the dialog.
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.insets = new Insets(4, 4, 4, 4);
      c.fill = GridBagConstraints.BOTH;
      inner.add(buttonPanel, c);

      /* Create the Help button and add it to the content panel. */
      JButton helpButton = new JButton(
		  LocalizedStrings.format(m_bundle, "button.help"));

      try
      {
		  // If the help set lacks the "restore" ID, BadIDException skips enableHelpOnButton: the
		  // Help button is still added but has no help action, and the error is only logged.
		  m_helpBroker.setCurrentID("restore");
		  m_helpBroker.enableHelpOnButton(helpButton, "restore",
										  m_helpBroker.getHelpSet());
      }
      catch (BadIDException aiop)
      {
		  m_logger.log(Level.SEVERE,
					   LocalizedStrings.format(m_bundle,
		  "help.itemnotfound"), aiop);
      }

      // weightx is still 1.0 from the first cell, so this left-anchored Help cell takes the spare
      // width of the bottom row.
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 1;
      c.weighty = 0.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      inner.add(helpButton, c);

      /* 3.1 Create the Close button and add it to the content panel. */
      JPanel bottomPanel = new JPanel(new GridLayout(1, 2, 8, 8));
      JButton closeButton = new JButton(m_bundle.getString("button.close"));
      closeButton.addActionListener(new java.awt.event.ActionListener()
	  {
		  public void actionPerformed(java.awt.event.ActionEvent aioe)
		  {
			  // In the shown code this listener is the only caller of saveColumnWidths, so the
			  // sort state and widths are stored when the dialog is left through Close.
			  saveColumnWidths();
			  m_dialog.setVisible(false);

		  }
	  });
      bottomPanel.add(closeButton);
      // weightx is reset to 0 so the Close panel keeps its preferred width while the Help cell
      // stretches.
      c.gridx = 1;
	  c.gridy = 1;
      c.weightx = 0.0;
      inner.add(bottomPanel, c);

      /* **** CONFIGURE AND DISPLAY THE DIALOG **** */
      m_dialog.pack();

      // Keeps the packed width but fixes the height at 300 pixels, whatever height pack chose.
      m_dialog.setSize(new Dimension(m_dialog.getSize().width, 300));

      /* Center the dialog on the main frame. */
      m_dialog.setLocationRelativeTo(m_ui.getFrame());



      // The dialog is modal, so this call returns only after the dialog is hidden, by Close or by
      // RestoreAction.
      m_dialog.show();
      return m_dialog;
   }

   /**
    * Called from createButtonPanel after m_restoreButton exists but before m_removeButton is
    * assigned. The listeners added here use both buttons only on later user input, when both are
    * set.
    */
   public JScrollPane createTablePane()
   {
	  Preferences prefs = Preferences.userNodeForPackage(getClass());
      //Read sorting information
	  m_sortState = prefs.getInt(sortColumnKey, m_sortState);


      // Sorting before the model is built makes the first painted rows follow the saved order.
      Collections.sort(m_backups, new BackupComparator());

      m_tableModel = new BackupTableModel(this);

      m_table = new JTable(m_tableModel);

      AddressBookDialog.disableEscapeKey(m_table);

      // Applies the rule that Remove needs any selection and Restore needs exactly one selected
      // row. It runs on release, after the click has updated the selection.
      m_table.addMouseListener(new java.awt.event.MouseAdapter(){
			public void mouseReleased(MouseEvent aie)
			{
				boolean selectionMade = m_table.getSelectedRow() != -1 ;
				boolean singleSelection = m_table.getSelectedRowCount() == 1;
				m_removeButton.setEnabled(selectionMade);
				m_restoreButton.setEnabled(selectionMade && singleSelection);
			}
		  });

      // Applies the same button rule after keyboard selection changes; only keyReleased acts, once
      // the selection is already updated.
      m_table.addKeyListener(new KeyListener()
	  {
		  public void keyTyped(KeyEvent aie)
		  {
		  }

		  public void keyPressed(KeyEvent aie)
		  {
		  }

		  public void keyReleased(KeyEvent aie)
		  {
			  boolean selectionMade = m_table.getSelectedRow() != -1 ;
			  boolean singleSelection = m_table.getSelectedRowCount() == 1;
			  m_removeButton.setEnabled(selectionMade);
			  m_restoreButton.setEnabled(selectionMade && singleSelection);
		  }
	  });

      JTableHeader header = m_table.getTableHeader();
      // The renderer draws the direction arrow on the primary sort column, and the listener
      // changes the sort when a header is clicked.
      header.setDefaultRenderer(
          new SortIndicatorRenderer(this));
      header.addMouseListener(new ColumnHeaderMouseListener(this));

      //read column widths
      int count =
          header.getColumnModel().getColumnCount();
      // At creation the view order equals the model order, so column i here is model column i,
      // whose width saveColumnWidths stored under the same key. Without a saved value the current
      // width is kept.
      for (int i = 0; i < count; i++)
      {
		  String key = columnWidthKey + i;
		  TableColumn col = header.getColumnModel().getColumn(i);
		  col.setPreferredWidth(prefs.getInt(key, col.getWidth()));
      }

      JScrollPane tablePane = new JScrollPane(m_table);
      tablePane.setBorder(SingleBevelBorder.CreateLowered());
      tablePane.setFocusable(true);

      return tablePane;

   }

   /**
    * Switches a sort key between the ascending and the descending key
    * of the same column.
    *
    * @param aiSortKey a sort key
    * @return the sort key of the same column in the other direction
    */
   private int invertSortKey(int aiSortKey)
   {
      // With columnCount 4, key 1 (date ascending) becomes 5 (date descending), and 6 becomes 2.
      return aiSortKey < columnCount ? aiSortKey + columnCount
		  : aiSortKey - columnCount;
   }

   /**
    * Computes <code>sortRadix</code> raised to the given power.
    *
    * @param digitPosition the exponent.
    * @return <code>sortRadix</code> to the power of
    * <code>digitPosition</code>.
    */
   private int power(int digitPosition)
   {
	  // power(0) is 1; with sortRadix 8, power(2) multiplies twice and gives 64.
	  int val = 1;

	  for (int i = 0; i < digitPosition; i++)
	  {
		 val *= sortRadix;
	  }
      return val;
   }

   /**
    * Returns the digit at a position of a value written in base
    * <code>sortRadix</code>.
    *
    * @param value the coded value.
    * @param digitPosition the position of the digit, 0 being the least
    * significant one.
    * @return the digit.
    */
   private int digitAt(int value, int digitPosition)
   {
	  // This equals (value / sortRadix^position) mod sortRadix for non-negative values. Example:
	  // radix 8, value 106 = 1*64 + 5*8 + 2. At position 1, times is 106/8 = 13, and 13 - 8*1 = 5.
	  int times = value / power(digitPosition);
      return (times - sortRadix * (times / sortRadix));
   }

   /**
    * Returns the most significant sort key, stored in the lowest digit of
    * the sort state.
    */
   private int primaryKeyOf(int state)
   {
	  // Position 0 is the least significant digit, which the comparator reads first.
	  return digitAt(state, 0);
   }

   /**
    * Drops the direction: key 6 with columnCount 4 maps to column 2, and key 2 also maps to column
    * 2.
    */
   private int sortColumnOf(int state)
   {
	  int key = primaryKeyOf(state);
	  return key < columnCount ? key : key - columnCount;
   }

   /**
    * Reverses the direction of the most significant sort key.
    */
   private void advanceSortKey()
   {
	  // Only digit 0 changes. Example: state 106 has primary key 2, its inverse is 6, so the state
	  // becomes 106 + 4 = 110.
	  int key = primaryKeyOf(m_sortState);
	  int change = invertSortKey(key);
      m_sortState += (change - key);
   }

   /**
    * Makes the given column the most significant sort key, shifting the
    * previous keys one position down and dropping the least significant one.
    *
    * @param column an <code>int</code> value giving the column number to sort
    * by.
    */
   private void setSortColumn(int column)
   {
	  // Keeps the two lowest digits (state mod 64 with radix 8), shifts them up one position and
	  // puts the column, ascending, at position 0. Example: 110 (digits 6,5,1) gives 46*8 + 3 =
	  // 371, which is digits 3,6,5; the old third key is dropped.
	  int multiple = power(2); //keeps the two most significant keys
	  m_sortState = (m_sortState - multiple * (m_sortState / multiple))
		  * sortRadix + column;
   }

   /**
    * Creates the panel holding the backup table with the Restore and
    * Remove buttons.
    * @return the panel.
    */
   private JPanel createButtonPanel()
   {
      // Layout: the table spans grid columns 0-1 and rows 0-3, with Restore and Remove stacked in
      // grid column 2.
      JPanel buttonPane = new JPanel(new GridBagLayout());
      buttonPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      GridBagConstraints bc = new GridBagConstraints();

      m_restoreButton = new JButton(LocalizedStrings.format(m_bundle,
				"button.restore"));
      // Stays disabled until a table listener sees exactly one selected row.
      m_restoreButton.setEnabled(false);
	  RestoreAction restoreAction = new RestoreAction(this);
      m_restoreButton.addActionListener(restoreAction);
      bc.gridx = 2;
      bc.gridy = 0;
      bc.insets = new Insets(4, 4, 4, 4);
      bc.fill = GridBagConstraints.HORIZONTAL;
      buttonPane.add(m_restoreButton, bc);

      // The table must be built here, after m_restoreButton is assigned, so that the listeners
      // created inside createTablePane refer to a field that will be set.
      JScrollPane tablePanel = createTablePane();
      bc.gridx = 0;
      bc.gridy = 0;
      bc.gridwidth = 2;
      bc.gridheight = 4;
      bc.weightx = 1.0;
      bc.weighty = 1.0;
      bc.fill = GridBagConstraints.BOTH;
      buttonPane.add(tablePanel, bc);

      m_removeButton = new JButton(LocalizedStrings.format(m_bundle,
				"button.remove"));
      // Starts disabled; the table listeners enable it once any row is selected.
      m_removeButton.setEnabled(false);
	  RemoveAction addAction = new RemoveAction(this);
      m_removeButton.addActionListener(addAction);
      bc.gridx = 2;
      bc.gridy = 1;
      bc.gridwidth = 1;
      bc.gridheight = 1;
      bc.weightx = 0.0;
      bc.weighty = 0.0;
      bc.fill = GridBagConstraints.HORIZONTAL;
      buttonPane.add(m_removeButton, bc);

     return buttonPane;
   }

   /**
    * A missing backup folder leaves m_backups empty rather than null, so the table model can still
    * report zero rows.
    */
   private void loadBackups()
   {
	  StringBuffer sb = new StringBuffer();
	  sb.append(Application.GetApplicationFolder() + "/backup/");

	  m_backups = new ArrayList();
	  //get backups from folder
	  File fBackup = new File(sb.toString());
	  if (fBackup.exists() && fBackup.isDirectory())
	  {
		  // Only names ending in ".zip" in any case become backups; names that do not follow the
		  // naming BackupFile parses are skipped.
		  String[] backupFiles = fBackup.list();
		  for (int i = 0; i < backupFiles.length; i++)
		  {
			  if (backupFiles[i].toLowerCase().endsWith(".zip"))
			  {
				  try
				  {
					  // Example: "proj-10-0-20.zip" parses into four fields, while "notes.zip"
					  // yields one token, so reading the date throws NoSuchElementException.
					  m_backups.add(new BackupFile(backupFiles[i]));
				  }
				  catch (NoSuchElementException ex)
				  {
					  //not a backup name, skip it
				  }
				  catch (NumberFormatException ex)
				  {
					  //not a backup name, skip it
				  }
			  }
		  }
	  }

   }

   /**
    * Holds the backups in the current sort order. Index i is table row i, which RemoveAction and
    * RestoreAction rely on when they map selected rows to files.
    */
   private ArrayList m_backups;

   /**
    * Column i's width is stored under this prefix followed by i, for example
    * "Restore.ColumnWidth2".
    */
   private static final String columnWidthKey = "Restore.ColumnWidth";
   /**
    * Table model listing the backups.
    */
   private BackupTableModel m_tableModel;

   private ResourceBundle m_bundle;

   private Project m_project;

   private HelpBroker m_helpBroker;

   private Logger m_logger;

   private UserInterface m_ui;

   private JDialog m_dialog;

   /**
    * Read directly by the nested action, listener and renderer classes.
    */
   JButton m_restoreButton;

   JButton m_removeButton;

   JTable m_table;

   /**
    * Resource keys for the column headers. Their count sets columnCount and therefore sortRadix.
    */
   private static final String[] columnKeys =
   {"restore.project", "restore.date", "restore.start", "restore.stop"};


   /**
    * Every column reports String because getValueAt returns dates already formatted as text.
    */
   private static final Class[] columnClasses =
       {String.class, String.class, String.class, String.class};

   /**
    * The number of sort keys compared, from the most significant one.
    */
   private static final int sortKeyCount = 3;

   /**
    * The number of columns in the backup table.
    */
   private static final int columnCount = columnKeys.length;

   /**
    * Radix of the sort state; each digit is a column number, plus
    * <code>columnCount</code> for a descending sort.
    */
   private static final int sortRadix = 2 * columnCount;

   /**
    * Preference key of the sort state.
    */
   private static final String sortColumnKey =
	   "Restore.SortByColumn";

   /**
    * Sort keys coded as digits in base <code>sortRadix</code>, the most
    * significant key in the lowest digit.
    */
   private int m_sortState = 0 * sortRadix * sortRadix + 0 * sortRadix + 0;

   /**
    * Progress counters, set by restoreArchive on the worker thread and read by extractArchive to
    * compute the percentage.
    */
   private long totalEntries;
   private long entriesDone;

   /**
    * Set by RestoreAction before the worker starts. extractArchive uses it to match the urls
    * entry, and restoreArchive and reloadProject use it to register and reload the project.
    */
   private String projectName;

   /**
    * Created by showProgress on the event thread before the worker starts; extractArchive polls it
    * for cancellation and updates it.
    */
   private ProgressMonitor progressMonitor;

   /**
    * Deletes the selected backup archives from disk and from the list after the user confirms.
    */
   static class RemoveAction extends AbstractAction{
      private final RestoreDialog parent;

      RemoveAction(RestoreDialog aio)
	  {
		  parent = aio;
	  }

      public void actionPerformed(ActionEvent aie)
	  {
		  StringBuffer sPath = new StringBuffer();
		  sPath.append(Application.GetApplicationFolder() + "/backup/");
		  // The table has no row sorter, so these view rows are also indices into m_backups.
		  int[] selectedRows = parent.m_table.getSelectedRows();

		  // With no selection, no question is asked: the loop below does nothing and the table is
		  // simply refreshed.
		  if (selectedRows.length > 0)
		  {
			  int answer = JOptionPane.showConfirmDialog(null,
				  LocalizedStrings.format(parent.m_bundle,
				  "restore.warning.text"),
				  LocalizedStrings.format(parent.m_bundle,
				  "restore.warning.title"), JOptionPane.YES_NO_OPTION);
			  if (answer != JOptionPane.YES_OPTION)
			  {
				  return;
			  }
		  }

		  //Remove from the end so the remaining row indices stay valid
		  for (int i = selectedRows.length -1; i >= 0; i--)
		  {
			  // getSelectedRows lists rows in ascending order. With rows {1,3}, row 3 is removed
			  // first, so index 1 still names the same backup.
			  BackupFile f = (BackupFile) parent.m_backups.get(selectedRows[i]);

			  File file =
			      new File(sPath.toString() + f.getFileName());
			  //Delete file
			  file.delete();

			  //remove element from the model source
			  parent.m_backups.remove(selectedRows[i]);
		  }
		  //delete element from table view
		  parent.m_tableModel.fireTableDataChanged();

		  // Sets both buttons from whatever selection remains after the refresh.
		  boolean selectionMade = parent.m_table.getSelectedRow() != - 1;
		  parent.m_restoreButton.setEnabled(selectionMade);
		  parent.m_removeButton.setEnabled(selectionMade);
	  }
   }

   /**
    * Restores the single selected backup into the data folder on a background thread.
    */
   static class RestoreAction extends AbstractAction
   {
      private final RestoreDialog parent;

      RestoreAction(RestoreDialog aio)
	  {
		  parent = aio;
	  }

      public void actionPerformed(ActionEvent aie)
	  {
		  //Identify selected backup
		  int selected = parent.m_table.getSelectedRow();
		   // Restore is enabled only when exactly one row is selected, so this is a valid index
		   // into m_backups.
		   BackupFile f =
			   (BackupFile) parent.m_backups.get(selected);
		  String sFileName = f.getFileName();
		  String sApplicationLocation = Application.GetApplicationFolder();
		  // The archive is read from the backup folder and extracted into the data folder, which
		  // extractArchive requires to be an existing directory.
		  String sPath = sApplicationLocation + "/backup/" + f.getFileName();
		  String extractedPath = sApplicationLocation + "/data";

		  // Set before the thread starts so the worker sees the project name.
		  parent.projectName = f.getProjectName();
		  // Hiding the modal dialog makes the show() call in createDialog return.
		  parent.m_dialog.setVisible(false);

		  // The monitor must exist before the worker starts, because extractArchive calls
		  // progressMonitor.isCanceled for the first entry.
		  parent.showProgress(
			  LocalizedStrings.format(parent.m_bundle, "restore.from.file")
			   + " " + f.getFileName());
		  // The extraction runs on its own thread, leaving the event thread free to paint the
		  // progress monitor.
		  new Thread(parent.new RestoreTask(sPath, extractedPath)).start();
	  }
   }

   /**
    * Changes the sort order when a header cell is clicked, then re-sorts and refreshes the table.
    */
   static class ColumnHeaderMouseListener extends MouseAdapter
   {
	  private final RestoreDialog parent;

	  ColumnHeaderMouseListener(RestoreDialog dialog)
	  {
		 parent = dialog;
	  }

	  public void mouseClicked(MouseEvent aio)
	  {
		  // getColumnIndexAtX returns a view index, or -1 outside any column.
		  // convertColumnIndexToModel passes -1 through, and the check below then ignores the
		  // click.
		  int myModelCol =
			  parent.m_table.getColumnModel().
			  getColumnIndexAtX(aio.getX());
		  int col = parent.m_table.convertColumnIndexToModel(myModelCol);

		  if ( aio.getClickCount() < 1 || col == -1 )
		  {
			  return;
		  }

		  if (parent.m_tableModel == null)
		  {
			  return;
		  }

		  //Clicking the sorted column toggles the sort direction
		  if (col == parent.sortColumnOf(parent.m_sortState))
		  {
			  parent.advanceSortKey();
		  }
		  else
		  {
			  // Any other column becomes the primary key, ascending, and the previous two keys
			  // move down one position.
			  parent.setSortColumn(col);
		  }

		  // Repainting makes SortIndicatorRenderer move the arrow to the new primary column.
		  parent.m_table.getTableHeader().repaint();

		  // A TableModelEvent built from the model alone covers all rows, so every row is redrawn
		  // in the new order.
		  Collections.sort(parent.m_backups, parent.new BackupComparator());
		  parent.m_tableModel.fireTableChanged(
			  new TableModelEvent(parent.m_tableModel));

		  // The refresh can change the selection, so the button states are recomputed.
		  boolean selectionMade = parent.m_table.getSelectedRow() != - 1;
		  parent.m_restoreButton.setEnabled(selectionMade);
		  parent.m_removeButton.setEnabled(selectionMade);
	  }
   }

   /**
    * Non-static so it can read m_sortState. A new instance is created per sort and reads the state
    * as it is at compare time.
    */
   class BackupComparator implements java.util.Comparator
   {
	  /**
	   * Compares two backups by the sort keys of <code>m_sortState</code>,
	   * the most significant key first.
	   */
	  public int compare(Object aioLhs, Object aioRhs)
	  {
		  int res;
		  int sortKey;
		  for (int position = 0; position < sortKeyCount; position++)
		  {
			  /* Isolate the sort key stored at this position. */
			  sortKey = digitAt(m_sortState, position);
			  /* Keys from columnCount upwards sort their column descending. */
			  res = sortKey < columnCount
				  ? compareColumn(aioLhs, aioRhs, sortKey)
				  : -compareColumn(aioLhs, aioRhs, invertSortKey(sortKey));
			   // The first key that differs decides. If all sortKeyCount keys tie, the backups
			   // compare as equal.
			   if (res != 0)
			   {
				  return res;
			   }
		   }
		   return 0;
		}
		//end compare lhs rhs objects

		/**
		 * Compares two backups on the given model column.
		 */
		public int compareColumn(Object o1, Object o2, int columnToSort)
		{
			// Identical objects compare as 0, and a null backup orders before any non-null one.
			BackupFile p1 = (BackupFile)o1;
			BackupFile p2 = (BackupFile)o2;

			if (p1 == p2)
			{
				return 0;
			}

			if (p1 == null)
			{
				return -1;
			}
			else if (p2 == null)
			{
				return 1;
			}

			//Set default value
			int nResult = 0;

			BackupFile f1 = p1;
			BackupFile f2 = p2;

			//Handle column content(to be compared)
			switch (columnToSort)
			{
			// Project names are compared case-insensitively, so "Alpha" and "alpha" tie and the
			// next key decides.
			case 0:
				nResult = f1.getProjectName().compareToIgnoreCase(
						f2.getProjectName());
				break;
			case 1:
				// The sign of the difference between the numeric values gives the order.
				nResult = (int) (f1.getDate() - f2.getDate());
				break;
			case 2:
				nResult = (int) (f1.getStart() - f2.getStart());
				break;
			case 3:
				nResult = (int) (f1.getStop() - f2.getStop());
				break;
			// A column outside 0-3 yields 0, so it acts as a tie.
			default:
				;
			}

				return nResult;
		}

   }
   //end BackupComparator

    static class SortIndicatorRenderer extends DefaultTableCellRenderer
	{
		private final RestoreDialog m_parent;

		private final ImageIcon upIcon;
		private final ImageIcon downIcon;

		/**
		 * The text sits to the left of the icon and the cell is centered; both arrow images are
		 * loaded through the system class loader from this package's resource path.
		 */
		public SortIndicatorRenderer(RestoreDialog dialog)
		{
			super();
			m_parent = dialog;
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);

			URL resource = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/down.gif");
			downIcon = new ImageIcon(resource);

			resource = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/up.gif");
			upIcon = new ImageIcon(resource);
		}

		/**
		 * Only the primary sort column gets an icon: up for an ascending key, down for a
		 * descending one. The header's colors and font are copied so the cell matches the header.
		 */
		public Component getTableCellRendererComponent(
			   JTable table, Object value, boolean isSelected,
			   boolean hasFocus, int row, int column)
		{
		   if (table != null)
		   {
				JTableHeader header = table.getTableHeader();
				if (header != null)
				{
					 setForeground(header.getForeground());
					 setBackground(header.getBackground());
					 Font f = header.getFont();

					 // column is a view index, so it is converted to the model index that
					 // sortColumnOf returns.
					 if (m_parent.m_table.convertColumnIndexToModel(column) !=
						 m_parent.sortColumnOf(m_parent.m_sortState))
					 {
						  setIcon(null);
					 }
					 else
					 {
						 // A key below columnCount is ascending; for example key 1 shows the up
						 // arrow on the date column, and key 5 shows the down arrow.
						 setIcon(m_parent.primaryKeyOf(m_parent.m_sortState) <
							   columnCount ? upIcon : downIcon);
					 }
					 setFont(f);
				}

			}

		   setText((value == null) ? "" : value.toString());
		   // Uses the look and feel's header border so these cells look like default header cells.
		   setBorder(UIManager.getBorder("TableHeader.cellBorder"));

		   return this;
		 }
	}

	/**
	 * Reads rows straight from parent.m_backups without a copy. Any code that changes that list
	 * must fire a model event for the table to follow.
	 */
	static class BackupTableModel extends AbstractTableModel
	{
		private final RestoreDialog parent;

		BackupTableModel(RestoreDialog dialog)
		{
			 parent = dialog;
		}

		/**
		 * Returns the number of columns in the model.
		 */
		public int getColumnCount()
		{
			return columnKeys.length;
		}

		/**
		 * Returns the number of rows in the model.
		 */
		public int getRowCount()
		{
		   // The row count follows m_backups, which loadBackups always sets to a list.
		   return parent.m_backups.size();
		}

		public String getColumnName(int column)
		{
		   // Header text is the localized string for the column's resource key.
		   return LocalizedStrings.format(parent.m_bundle,
			  columnKeys[column]);
		}

		/**
		 * This needs to return the actual data Type
		 */
		public Class getColumnClass(int columnIndex)
		{
		   return columnClasses[columnIndex];
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// With no backups, null is returned instead of indexing the empty list.
			if (parent.m_backups == null)
			{
				return null;
			}
			int rowCount = parent.m_backups.size();

			if( rowCount == 0 )
			{
				return null;
			}

			BackupFile f = (BackupFile) parent.m_backups.get(rowIndex);
			//return File content based on column Index

			switch (columnIndex)
			{
				case 0: return f.getProjectName();
				case 1:
					// Date columns are turned into a Date through JulianDay and formatted with the
					// default locale's date format.
					JulianDay jDate = new JulianDay(f.getDate());
					return DateFormat.getDateInstance().format(jDate.toDate());

				case 2:
					 long startDate = f.getStart();
					 // A start value of 0 is shown as the literal text "begin" instead of a date.
					 if (startDate == 0)
					 {
						return "begin";
					 }
					 else
					 {
						jDate = new JulianDay(startDate);
						return DateFormat.getDateInstance().format(jDate.toDate());
					 }
				case 3:
						jDate = new JulianDay(f.getStop());
						return DateFormat.getDateInstance().format(jDate.toDate());
				default:;
			}

			return null;

		}
	}
	//end model;

	private void saveColumnWidths()
	{
		// Stores the sort state and column widths in the user preferences node for this class's
		// package, the same node createTablePane reads.
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		//Write sorting information
		prefs.putInt(sortColumnKey, m_sortState);

		//Write column widths
		JTableHeader header = m_table.getTableHeader();
		int count = header.getColumnModel().getColumnCount();
		for (int i = 0; i < count; i++)
		{
			// convertColumnIndexToView finds where model column i is now shown, so a dragged
			// column's width is saved under its model key.
			int columnIndex =
				m_table.convertColumnIndexToView(i);
			TableColumn col =
				header.getColumnModel().getColumn(columnIndex);
			prefs.putInt(columnWidthKey + i, col.getWidth());
		}
	}

	/**
	 * Writes one line per sub search engine of every engine in the manager: a flag (1 active, 2
	 * inactive, 0 otherwise), the Md5Util hash of the name, then the name. Names not known to the
	 * manager are not written.
	 */
	private void writeEngines(File f, HashSet active, HashSet inactive)
	{
		FileWriter writer = null;
		StringBuffer sLine = new StringBuffer();

		try
		{
			// An existing file is deleted and recreated empty before the writer opens it.
			if(f.exists())
			{
				f.delete();
				f.createNewFile();
			}
			writer = new FileWriter(f);

			ArrayList tree = m_project.GetSearchEngineManager().getSearchEngines();
			ArrayList list = new ArrayList();
			Iterator iter = tree.iterator();

			while(iter.hasNext())
			{
				ISearchEngine engine = (ISearchEngine)iter.next();
				list.addAll(engine.GetSubSearchEngineList());
			}

			iter = list.iterator();

			while(iter.hasNext())
			{
				String name = (String)iter.next();
				sLine.setLength(0);

				if(active.contains(name))
				{
					sLine.append("1");
				}
				else if(inactive.contains(name))
				{
					sLine.append("2");
				}
				else
				{
					sLine.append("0");
				}

				sLine.append(" ");
				// The name is written last, so it may contain spaces; readEngines rejoins every
				// token after the hash.
				sLine.append(Md5Util.getHash(name));
				sLine.append(" ");
				sLine.append(name);
				sLine.append("\n");

				writer.write(sLine.toString());
			}
		}
		catch (IOException ex)
		{
			// Write errors are logged, not thrown, so the caller carries on with whatever was
			// written.
			m_logger.log(Level.SEVERE,
					   LocalizedStrings.format(m_bundle, "file.write.error")
					   + f.getPath(), ex);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
				   writer.close();
				}
				catch (IOException ex1)
				{
					//ignore it
				}
			}
		}
	}

	/**
	 * Fills the two sets from a file in the writeEngines format. Lines flagged "0" are skipped,
	 * "1" means active, and any other flag means inactive.
	 */
	private void readEngines(File f, HashSet active, HashSet inactive)
		throws FileNotFoundException
	{
		// A missing file is reported to the caller before anything is read, leaving the sets
		// unchanged.
		if(!f.exists())
		{
			throw new FileNotFoundException();
		}

		//Search engine keys, list of strings
		ArrayList keyTree = m_project.GetSearchEngineManager().getSearchEngineNames();

		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new FileReader(f));
			String line;

			while ( (line = reader.readLine()) != null)
			{
				boolean isActive = false;
				String description;
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				String flag = tokenizer.nextToken();

				if(flag.compareTo("0") == 0)
				{
					continue;
				}
				if(flag.compareTo("1") == 0)
				{
					isActive = true;
				}
				// The hash token is read only to skip it; matching uses the name that follows.
				String key = tokenizer.nextToken();
				description = tokenizer.nextToken();

				// Tokens are rejoined with single spaces, so runs of spaces in a name collapse to
				// one.
				while(tokenizer.hasMoreTokens())
				{
					description = description + " " + tokenizer.nextToken();
				}

				// A description matching no known engine (ignoring case) is dropped. A match is
				// stored with the manager's spelling, so later contains checks use one form.
				Iterator iter = keyTree.iterator();

				while(iter.hasNext())
				{
					String name = (String)iter.next();
					if(description.compareToIgnoreCase(name) == 0)
					{
						if(isActive)
						{
							active.add(name);
						}
						else
						{
							inactive.add(name);
						}
						break;
					}
				}
			}//End while

		}
		catch (IOException ex)
		{
			m_logger.log(Level.SEVERE,
					   LocalizedStrings.format(m_bundle, "file.read.error")
					   + f.getPath(), ex);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
				   reader.close();
				}
				catch (IOException ex1)
				{
					//ignore it
				}
			}
		}//End finally
	} //end readEngines

	/**
	 * Adds the text of each line, every token after the first, to the set. Because it is a set,
	 * reading two files yields their union without duplicates.
	 */
	private void readQueries(File f, HashSet queries)
		throws FileNotFoundException
	{
		if(!f.exists())
		{
			throw new FileNotFoundException();
		}

		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new FileReader(f));
			String line;

			while ( (line = reader.readLine()) != null)
			{
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				String key = tokenizer.nextToken();
				String query = tokenizer.nextToken();

				while(tokenizer.hasMoreTokens())
				{
					query = query + " " + tokenizer.nextToken();
				}

				// A line that reads "h one  two" adds the query "one two".
				queries.add(query);
			}//End while
		}
		catch (IOException ex)
		{
			m_logger.log(Level.SEVERE,
					   LocalizedStrings.format(m_bundle, "file.read.error")
					   + f.getPath(), ex);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
				   reader.close();
				}
				catch (IOException ex1)
				{
					//ignore it
				}
			}
		}//End finally
	} //end readQueries

	private void writeQueries(File f, HashSet query)
	{
		FileWriter writer = null;
		StringBuffer sLine = new StringBuffer();
		// The HashSet has no order, so it is copied and sorted to give a stable file. String order
		// is case-sensitive, so "Zed" sorts before "alpha".
		ArrayList list = new ArrayList(query);
		Collections.sort(list);

		try
		{
			if(f.exists())
			{
				f.delete();
				f.createNewFile();

			}

			writer = new FileWriter(f);

			for(int i=0; i<list.size(); i++)
			{
				String name = (String)list.get(i);
				sLine.setLength(0);
				sLine.append(Md5Util.getHash(name));
				sLine.append(" ");
				sLine.append(name);
				sLine.append("\n");

				writer.write(sLine.toString());
			}
		}
		catch (IOException ex)
		{
			m_logger.log(Level.SEVERE,
					   LocalizedStrings.format(m_bundle, "file.write.error")
					   + f.getPath(), ex);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
				   writer.close();
				}
				catch (IOException ex1)
				{
					//ignore it
				}
			}
		}
	}

	/**
	 * Each line is "name r g b". The first line seen for a name wins, so when the current file is
	 * read before the backup, the current colors are kept.
	 */
	private void readUrls(File fContent, HashMap map) throws FileNotFoundException
	{
		if(!fContent.exists())
		{
			throw new FileNotFoundException();
		}

		BufferedReader reader = null;
		NamedColor color = null;

		try
		{
			reader = new BufferedReader(new FileReader(fContent));
			String line = null;

			while ( (line = reader.readLine()) != null)
			{
				StringTokenizer tokenizer = new StringTokenizer(line, " ");

				String key = tokenizer.nextToken();
				color = new NamedColor(key);

				int r = Integer.valueOf(tokenizer.nextToken()).intValue();
				int g = Integer.valueOf(tokenizer.nextToken()).intValue();
				int b = Integer.valueOf(tokenizer.nextToken()).intValue();

				color.setColor(r, g, b);

				// Example: if the current file has "site 1 2 3" and the backup has "site 9 9 9",
				// the map keeps 1 2 3.
				if (!map.containsKey(color.getName()))
				{
					map.put(color.getName(), color);
				}
			}//end while
		}
		catch(IOException end)
		{
			m_logger.log(Level.SEVERE,
					   LocalizedStrings.format(m_bundle, "file.read.error")
					   + fContent.getPath(), end);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
				   reader.close();
				}
				catch (IOException ex)
				{
					//ignore it
				}
			}
		}
	}//readUrls

	/**
	 * Writes "name r g b" lines in the descending name order produced by sortedUrlList.
	 */
	private void writeUrls(File fContent, HashMap map)
	{
		FileWriter writer = null;
		StringBuffer sLine = new StringBuffer();
		ArrayList list = sortedUrlList(map);

		try
		{
			if(fContent.exists())
			{
				fContent.delete();
				fContent.createNewFile();
			}
			writer = new FileWriter(fContent);

			for(int i=0; i<list.size(); i++)
			{
				NamedColor color = (NamedColor)list.get(i);
				sLine.setLength(0);
				sLine.append(color.getName());
				sLine.append(" ");
				Color c = color.getColor();
				sLine.append(Integer.toString(c.getRed()) + " ");
				sLine.append(Integer.toString(c.getGreen()) + " ");
				sLine.append(Integer.toString(c.getBlue()));
				sLine.append("\n");
				writer.write(sLine.toString());
			}

		}
		catch (IOException ex)
		{
			m_logger.log(Level.SEVERE,
						 LocalizedStrings.format(m_bundle,
									"file.write.error") + fContent.toString(),
						 ex);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();

				}
				catch (IOException ioex)
				{
					//ignore it
				}
			}
		}

	}//writeUrls

	/**
	 * Sorts the color names in descending order, then finds each name's NamedColor by scanning the
	 * map values. The result lists each color once, for example names b, c, a come out as c, b, a.
	 */
	public ArrayList sortedUrlList(HashMap map)
	{
		ArrayList sortedList = new ArrayList();

		Iterator iter = map.values().iterator();

		while (iter.hasNext())
		{
			NamedColor nc = (NamedColor)iter.next();
			sortedList.add(nc.getName());
		}

		Collections.sort(sortedList, new ReverseStringComparator());

		ArrayList list = new ArrayList();

		for(int i=0; i< sortedList.size(); i++)
		{
			Object o = sortedList.get(i);
			iter = map.values().iterator();

			while(iter.hasNext())
			{
				NamedColor nc = (NamedColor)iter.next();
				if(o.toString().compareTo(nc.getName()) == 0)
				{
					list.add(nc);
					break;
				}
			}
		}

		return list;
	}

	class ReverseStringComparator implements Comparator
	{
		/**
		 * Swapping the operands reverses natural String order, so "b" sorts before "a".
		 */
		public int compare(Object o1, Object o2)
		{
			String first = (String)o1;
			String second = (String)o2;
			return second.compareTo(first);
		}

		public boolean equals(Object obj)
		{
			return this.equals(obj);
		}
	}//end ReverseStringComparator

	/**
	 * Copies the rest of the current zip entry into pathname in 2048-byte blocks, creating or
	 * truncating that file. The parent folder must already exist.
	 */
	private void extractFile(ZipInputStream zis, String pathname)
		throws IOException
	{
		BufferedOutputStream dest = null;
		FileOutputStream fos = null;
		int count;
		byte data[] = new byte[2048];

		try
		{
			// write the files to the disk
			fos = new FileOutputStream(pathname);
			dest = new BufferedOutputStream(fos, 2048);

			// read returns -1 at the end of the current entry, not the end of the archive.
			while ( (count = zis.read(data, 0, 2048)) != -1)
			{
				dest.write(data, 0, count);
			}

			dest.flush();
			dest.close();

			// closeEntry is reached only when the copy succeeded; after an IOException the stream
			// is closed and the error is passed on to the caller.
			zis.closeEntry();
		}
		catch (IOException end)
		{
			// Closing the buffered stream also closes the file stream beneath it.
			if (dest != null)
			{
				try
				{
					dest.close();
				}
				catch (IOException ioend)
				{
					//ignore it
				}
			}
			throw end;
		}
	}

	/**
	 * Removes from compareSet every element also found in items; items itself is unchanged.
	 * Example: items {a,b} and compareSet {b,c} leave compareSet as {c}.
	 */
	private void removeListedItems(HashSet items, HashSet compareSet)
	{
		Iterator iter = items.iterator();

		while(iter.hasNext())
		{
			String q1 = (String)iter.next();
			if(compareSet.contains(q1))
			{
				compareSet.remove(q1);
			}
		}
	}

	/**
	 * Extracts the entry to a temp copy, merges it into fCurrent according to fileName, then
	 * deletes the copy. For any other fileName the copy is only made and deleted, and fCurrent is
	 * untouched.
	 */
	private void mergeFile(ZipInputStream zis, File fCurrent, String fileName)
	   throws IOException
   {
	  /* The entry is extracted into the temp folder and merged with the
	     file already on the disk. */
	   String tempPath = Application.GetApplicationFolder() + File.separator
						   + "temp";
	   String zipPathname = tempPath + File.separator + fileName;

	   File tempDir = new File(tempPath);
	   if (!tempDir.exists())
	   {
		  tempDir.mkdirs();
	   }
	   // This consumes the entry from zis, so the caller must not read it again.
	   extractFile(zis, zipPathname);

	   File fRecent = new File(zipPathname);
	   if(fileName.compareTo("engines.dat") == 0)
	   {

		   HashSet active = new HashSet();
		   HashSet inactive = new HashSet();

		   // Both files add to the same sets. An engine marked active in either file ends in the
		   // active set once removeListedItems runs.
		   readEngines(fCurrent, active, inactive);//current engines list
		   readEngines(fRecent, active, inactive);//engines from the backup

		   // Active wins: an engine active in one file and inactive in the other is written as
		   // active.
		   removeListedItems(active, inactive);

		   writeEngines(fCurrent, active, inactive);

	   }
	   else if (fileName.compareTo("queries.dat") == 0)
	   {
		   HashSet queries = new HashSet();

		   // The merged file holds the union of the current and backed-up queries.
		   readQueries(fCurrent, queries);
		   readQueries(fRecent, queries);

		   writeQueries(fCurrent, queries);
	   }
	   else if (fileName.compareTo("inactivequeries.dat") == 0)
	   {
		   HashSet queries = new HashSet();

		   readQueries(fCurrent, queries);
		   readQueries(fRecent, queries);

		   writeQueries(fCurrent, queries);
	   }
	   else if(fileName.compareTo("urls.dat") == 0)
	   {
		   HashMap urls = new HashMap();
		   readUrls(fCurrent, urls);//read current urls;
		   readUrls(fRecent, urls);//add new urls from backup

		   writeUrls(fCurrent, urls);

	   }

	   // Only the temp copy is deleted; the temp folder itself is left in place.
	   fRecent.delete();
   }

   /**
    * Walks the archive entries, merging, keeping or extracting each one, then reconciles the two
    * query files. Returns early, without that reconciliation, if the user cancels.
    */
   private void extractArchive(ZipInputStream zis, String destinationPath)
	   throws IOException, IllegalArgumentException
   {
      ZipEntry zipEntry = null;

	  File queriesFile = null;
	  File inactiveQueriesFile = null;

      // The destination folder must already exist; otherwise nothing is read from zis.
      if (! (new File(destinationPath)).isDirectory() )
      {
         throw new IllegalArgumentException(
             "Extract: not a directory:  " + destinationPath);
      }

      while ( (zipEntry = zis.getNextEntry()) != null)
      {
          // Cancellation is checked once per entry, before the entry is touched; files already
          // written stay in place.
          if (progressMonitor.isCanceled())
		  {
			  return;
		  }

          String entryName = zipEntry.getName();

          // Skip entries that would be written outside the destination folder
          String destinationRoot = new File(destinationPath).getCanonicalPath() + File.separator;
          // A name such as "../x.dat" resolves above destinationRoot, fails the startsWith test
          // and is skipped without counting toward progress.
          if (!new File(destinationPath + File.separator + entryName).getCanonicalPath().startsWith(destinationRoot))
          {
             continue;
          }

          // The parent folder is the part of the entry name before its last '/' or '\\'; an
          // entry at the archive root has an empty parent part.
          int lastSeparator = Math.max(entryName.lastIndexOf('/'), entryName.lastIndexOf('\\'));
          String temp = entryName.substring(0, Math.max(lastSeparator, 0));
          temp = destinationPath + File.separator + temp;

          // For a root-level entry the parent is destinationPath itself, which already exists.
          File newFile = new File(temp);
          if (!newFile.exists())
          {
             newFile.mkdirs();
          }

		  entriesDone++;

		  // The percentage truncates: 3 of 12 entries done gives 25.
		  int prog = (int) (entriesDone * 100 / totalEntries);
		  progressMonitor.setProgress(prog);

          String pattern = LocalizedStrings.format(m_bundle,
			  "backup.progress");
          String p = (totalEntries != 0) ? Integer.toString(prog) : "0";
          Object[] messageArguments = new Object[3];
		  messageArguments[0] = p;
          // The pattern receives the percentage, the remaining count and the total as arguments 0,
          // 1 and 2.
          messageArguments[1] = Long.toString(totalEntries - entriesDone);
          messageArguments[2] = Long.toString(totalEntries);

          String sNote = MessageFormat.format(pattern, messageArguments);

          progressMonitor.setNote(sNote);

		  //Do not override system data on the disk
		  File file = new File(destinationPath	 + File.separator + entryName);

		  // Merging happens only when the file already exists on disk. Engine, query and urls
		  // entries whose path contains "templates" in any case skip merging.
		  if(file.exists() && entryName.endsWith("engines.dat")
			 && entryName.toLowerCase().indexOf("templates") == -1)
		  {
			mergeFile(zis, file, "engines.dat");
		  }
		  else if(file.exists() && entryName.endsWith("inactivequeries.dat"))
		  {
			  inactiveQueriesFile = file;
			  mergeFile(zis, file, "inactivequeries.dat");
		  }
		  else if(file.exists() && entryName.endsWith("queries.dat") &&
			 entryName.toLowerCase().indexOf("templates") == -1)
		  {
			  queriesFile = file;
			  mergeFile(zis, file, "queries.dat");
		  }
		  else if(file.exists() && entryName.matches(projectName +
			 ".urls[.]dat") && entryName.toLowerCase().indexOf("templates") == -1)
          {
			  mergeFile(zis, file, "urls.dat");
          }
		  else if(file.exists() && entryName.endsWith("bestposition.dat"))
		  {
			  //keep the existing file
		  }
		  else
		  {
			  // Every other entry, including merge candidates not yet on disk, is written over or
			  // created.
			  extractFile(zis, destinationPath + File.separator + entryName);
		  }
      }

	  // Runs only when both query files existed and were merged. Active wins, so a query listed in
	  // both is removed from the inactive file.
	  if(queriesFile != null && inactiveQueriesFile != null)
	  {
		   HashSet active = new HashSet();
		   HashSet inactive = new HashSet();

		   readQueries(queriesFile, active);//active queries
		   readQueries(inactiveQueriesFile, inactive);//inactive queries

		   removeListedItems(active, inactive);

		   writeQueries(queriesFile, active);
		   writeQueries(inactiveQueriesFile, inactive);
	  }

   }

   /**
    * Runs restoreArchive on the worker thread started by RestoreAction.
    */
   class RestoreTask implements Runnable
   {
	  private String archivePath;
	  private String destinationPath;

	  RestoreTask(String path, String destination)
	  {
		  archivePath = path;
		  destinationPath = destination;
	  }

	  public void run()
	  {
		  restoreArchive(archivePath, destinationPath);
	  }

   }

   /**
    * A backup archive, named project-date-start-stop.zip.
    */
   class BackupFile
   {
	  private String fileName;
	  private String projectName;
	  private long date;
	  private long start;
	  private long stop;

	  /**
	   * Drops the last four characters (".zip") and splits on '-' into project, date, start and
	   * stop; extra tokens are ignored. "proj-10-0-20.zip" gives proj, 10, 0, 20, so a project
	   * name cannot contain '-'.
	   */
	  BackupFile(String name)
	  {
		  fileName = name;
		  String baseName = fileName.substring(0, fileName.length() - 4);
		  StringTokenizer tokenizer = new StringTokenizer(baseName, "-");
		  String project = tokenizer.nextToken();
		  long dateValue = Long.valueOf(tokenizer.nextToken());
		  // Start and stop are parsed as int, so a value beyond int range throws
		  // NumberFormatException, and loadBackups skips the file.
		  long startValue = Integer.valueOf(tokenizer.nextToken()).longValue();
		  long stopValue = Integer.valueOf(tokenizer.nextToken()).longValue();
		  projectName = project;
		  date = dateValue;
		  start = startValue;
		  stop = stopValue;
	  }

	  public String getFileName()
	  {
		  return fileName;
	  }

	  public String getProjectName()
	  {
		  return projectName;
	  }

	  public long getDate()
	  {
		  return date;
	  }

	  public long getStart()
	  {
		  return start;
	  }

	  public long getStop()
	  {
		  return stop;
	  }
   }

   /**
    * Runs on the worker thread. It counts the entries, extracts the archive, then registers the
    * project if its folder now exists and reloads it when it is the open project.
    */
   private void restoreArchive(String path, String destination)
   {
      ZipInputStream zip = null;
      try
      {
          zip = new ZipInputStream(new FileInputStream(path));

		  try
		  {
			  // Pauses 100 ms; an interrupt only ends the pause early.
			  Thread.sleep(100);
		  }
		  catch (InterruptedException ex){}

          // The wait cursor covers only the entry count, not the extraction.
          m_ui.getFrame().setCursor(
			  Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		  // The total is taken from a separate ZipFile pass, because the ZipInputStream cannot
		  // report how many entries it holds.
		  totalEntries = countEntries(path);
		  entriesDone = 0;
          m_ui.getFrame().setCursor(
			  Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));


          extractArchive(zip, destination);

		  zip.close();
      }
      catch (IOException end)
      {
          // Read errors are logged, and the project registration and reload below still run.
          m_logger.log(Level.SEVERE,
					  LocalizedStrings.format(m_bundle, "restore.error") + path,
					  end);
      }
      finally
      {
         if(zip != null)
         {
            try{ zip.close();}catch(IOException ignore){}
         }
      }

	  // A folder named after the project under the destination marks a restored project. One not
	  // known to the project list is added to it and to the choice panel.
	  File f = new File(destination + File.separator + projectName);

	  if(f.exists() && f.isDirectory())
	  {
		 if (!m_project.ProjectFound(projectName))
		 {
			m_project.AddProject(projectName);
			m_ui.GetProjectChoicePanel().addProject(projectName);
		 }
	  }

	  reloadProject();
   }

   /**
    * Acts only when the restored project is the one currently open.
    */
   private void reloadProject()
   {
	  if(projectName.compareTo(m_project.GetName()) != 0)
	  {
		  return;
	  }

	  /* We are on a non-gui thread */
	  SwingUtilities.invokeLater(new Runnable()
	  {
		   public void run()
		   {
			  try
			  {
				  m_project.LoadProject();
			  }
			  catch (FileNotFoundException ex)
			  {
				  // The error text comes from Project's own resource bundle rather than this
				  // dialog's.
				  ResourceBundle bundle = ResourceBundle.getBundle(
					 Project.class.getName());
				  m_logger.log(Level.SEVERE,
				  LocalizedStrings.format(bundle, "project.load.error") +
					m_project.GetName(), ex);
			  }
		   }
	  });

   }

   private int countEntries(String path) throws IOException
   {
	  ZipFile z = new ZipFile(path);
	  int count = 0;
	  // count is incremented after each nextElement, so it ends equal to the number of entries.
	  for (Enumeration e = z.entries(); e.hasMoreElements(); ++count)
	  {
		  e.nextElement();
	  }
	  return count;
   }

   private void showProgress(String title)
   {
	  String myNote = "";

	  // This changes a global UIManager default, so later ProgressMonitors show the same text too.
	  UIManager.put("ProgressMonitor.progressText",
					LocalizedStrings.format(m_bundle, "restore.zip"));

	  // The 0-100 range matches the percentage that extractArchive passes to setProgress.
	  progressMonitor = new ProgressMonitor(
		  m_ui.getFrame(), title, myNote, 0, 100);
	  progressMonitor.setMillisToPopup(10);
	  // With 10 ms thresholds the monitor appears almost as soon as setProgress is first called.
	  progressMonitor.setMillisToDecideToPopup(10);
   }

}
