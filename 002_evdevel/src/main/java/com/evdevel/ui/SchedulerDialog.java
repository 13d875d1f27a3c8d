/*
 * Shows every stored scheduled task in a modal table dialog where the user can filter, sort,
 * create, edit, remove, enable or disable tasks. On Windows NT, when scheduling is available, it
 * can also register all tasks with the system scheduler. Tasks are loaded from application storage
 * into allTemplates as TemplateRow wrappers. applyFilter copies the matching rows into
 * visibleTemplates and sorts that vector with a RowComparator, and the TableData model reads rows
 * straight from it, so buttons, the popup menu and the header click listener use a table row
 * number directly as a vector index. While the dialog is open, a RefreshTask updates each row's
 * running flag on the event thread; layout is restored when the table is built and saved when OK
 * is pressed.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.Project2;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.scheduling.WindowsScheduledTask;
import com.evdevel.task.ScheduledTask;
import com.evdevel.ui.util.PeriodicTask;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.Messages;
import com.evdevel.util.MultiColumnComparator;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The class displays the scheduler templates as well as the buttons that
 * control the display and treatment of the list elements
 * 
 */
public class SchedulerDialog
{
   /**
    * Each editing path checks isLocked on this object first: new, edit, remove, enable toggle and
    * scheduleAll. A locked guard makes those actions return without any message.
    */
   private final Project2 projectGuard;

   private JTable table;
   private TableData tableModel;
   private JDialog dialog;
   private AbstractUserInterface ui;
   private ResourceBundle bundle = AbstractApplication.GetResourceBundle();
   /**
    * When false, the constructor builds no dialog, and updateButtons and the mouse and popup
    * handlers return at once. Rows must then be supplied through setTemplates.
    */
   private boolean interactive;
   /**
    * allTemplates holds every loaded task wrapped in a TemplateRow. visibleTemplates is the
    * filtered and sorted subset that the table shows, and its order is the table's row order.
    */
   private Vector allTemplates, visibleTemplates;
   private RowComparator sorter;
   private JButton modifyButton, newButton, removeButton, schedulerButton,
         enableButton;
   private FilterComponent filter;
   private ProjectResultSet projectResults;
   /**
    * Started in createDialog. It is stopped both by the OK button and by the window-closing event,
    * so ticks do not outlive the dialog.
    */
   private RefreshTask refresher;

   /**
    * These are model column indices. COLUMN_KEYS and COLUMN_CLASSES list their entries in this
    * same 0 to 7 order, so entry i of each array describes column i.
    */
   private static final int COLUMN_TYPE = 2, COLUMN_KIND = 3;
   private static final int COLUMN_REPEAT = 6, COLUMN_START_DATE = 4,
         COLUMN_TIME = 5, COLUMN_NEXT_RUN = 7;
   private static final int COLUMN_PROJECTS = 0, COLUMN_STATUS = 1;
   public static final String COLUMN_WIDTH_KEY = "Scheduler.ColumnWidth";
   /**
    * Each entry is a resource key used by TableData.getColumnName for the header text. The array
    * length, eight, also gives the model's column count.
    */
   public static final String[] COLUMN_KEYS = {
         getColumnKey(COLUMN_PROJECTS),
         getColumnKey(COLUMN_STATUS),
         getColumnKey(COLUMN_TYPE), getColumnKey(COLUMN_KIND),
         getColumnKey(COLUMN_START_DATE), getColumnKey(COLUMN_TIME),
         getColumnKey(COLUMN_REPEAT), getColumnKey(COLUMN_NEXT_RUN) };
   /**
    * These classes choose the cell renderer. The status column reports TemplateRow's class, so it
    * gets the StatusRenderer. The start-date and next-run columns report Integer, so they get the
    * DateRenderer.
    */
   private static final Class[] COLUMN_CLASSES = {
         getColumnClass2(COLUMN_PROJECTS), 
         getColumnClass2(COLUMN_STATUS),
         getColumnClass2(COLUMN_TYPE), getColumnClass2(COLUMN_KIND),
         getColumnClass2(COLUMN_START_DATE), getColumnClass2(COLUMN_TIME),
         getColumnClass2(COLUMN_REPEAT), getColumnClass2(COLUMN_NEXT_RUN) };
   private static final int COLUMN_COUNT = COLUMN_KEYS.length;
   /**
    * Two sort states per column, so 16 with eight columns. HeaderRenderer draws the up icon when
    * the sort index is below COLUMN_COUNT and the down icon otherwise.
    */
   private static final int SORT_STATE_COUNT = 2 * COLUMN_KEYS.length;
   /**
    * Column 3 is COLUMN_KIND.
    */
   private static final int DEFAULT_SORT_COLUMN = 3;
   private static final String SORT_BY_COLUMN_KEY = "Scheduler.SortByColumn";
   /**
    * Every term is multiplied by zero, so this evaluates to 0. It is the fallback sort value when
    * storage holds nothing under SORT_BY_COLUMN_KEY.
    */
   private int defaultSortValue = 0
         * SORT_STATE_COUNT * SORT_STATE_COUNT + 0 * SORT_STATE_COUNT + 0;

   public static final String DIALOG_WIDTH_KEY = "SchedulerDialogWidth";
   public static final String DIALOG_HEIGHT_KEY = "SchedulerDialogHeight";

   /**
    * Opens the interactive dialog over the project result set that storage returns for a null
    * progress filter.
    */
   public SchedulerDialog(Project2 projectGuard, AbstractUserInterface ui)
   {
      this(projectGuard, ui, true, AbstractApplication.GetApplicationStorage()
            .getProjectResultSet((ProgressFilter) null));
   }

   /**
    * In interactive mode this call returns only after the modal dialog has been closed, because
    * createDialog blocks in setVisible. In non-interactive mode nothing is built here.
    */
   public SchedulerDialog(Project2 projectGuard, AbstractUserInterface ui,
         boolean interactive, ProjectResultSet projList)
   {
      this.projectGuard = projectGuard;
      this.interactive = interactive;
      this.ui = ui;
      this.projectResults = projList;

      if (interactive)
      {
         // This runs before the filter pane and sorter exist. applyFilter therefore takes its
         // filter-is-null branch and copies all rows unsorted, and createTablePane sorts them
         // later.
         loadTemplates();
         createDialog();
      }
   }

   /**
    * A row outside 0 to rowCount-1 is ignored. For a valid row, the table first scrolls the row's
    * rectangle into view and then makes it the only selected row.
    */
   public void selectRow(int row)
   {

      if (!(row < 0 || row >= table.getModel().getRowCount()))
      {
         Rectangle r = table.getCellRect(row, 0, true);
         if (r != null)
         {
            table.scrollRectToVisible(r);
            table.setRowSelectionInterval(row, row);
         }
      }

   }

   /**
    * Writes the comparator's current sort value, one width per column index under COLUMN_WIDTH_KEY
    * + i (for example Scheduler.ColumnWidth2), and the dialog size. createTablePane and
    * createDialog read these keys back. Only the OK button calls this method, so closing the
    * window does not save the layout.
    */
   private void saveLayout()
   {
      // Save sort order and column widths
      ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
      storage.putInt(SORT_BY_COLUMN_KEY, sorter.getSortValue());

      JTableHeader th = table.getTableHeader();
      int cnt = th.getColumnModel().getColumnCount();

      for (int i = 0; i < cnt; i++)
      {
         int modelIndex = table.convertColumnIndexToView(i);
         TableColumn tc = th.getColumnModel().getColumn(modelIndex);
         int w = tc.getWidth();
         storage.putInt(COLUMN_WIDTH_KEY + i, w);
      }

      // Save dialog size
      AbstractApplication.GetApplicationStorage().putInt(DIALOG_WIDTH_KEY,
            dialog.getSize().width);
      AbstractApplication.GetApplicationStorage().putInt(DIALOG_HEIGHT_KEY,
            dialog.getSize().height);
   }

   /**
    * Create a modal dialog used for displaying the scheduler templates, and
    * controlling them, through its children
    * 
    * @return the newly created dialog
    */
   private JDialog createDialog()
   {

      // create a modal dialog window
      String title = Messages.getString(bundle, "all.schedulers.dialog.title");
      // The window-closing override stops the periodic refresh before normal close handling runs.
      // It does not save the layout.
      dialog = new EscapeDialog(AbstractUserInterface.getMainFrame(), title, true)
      {
         @Override
         protected void processWindowEvent(WindowEvent e)
         {
            if (e.getID() == WindowEvent.WINDOW_CLOSING)
              refresher.terminate();
            super.processWindowEvent(e);
         }
      };

      // The root panel gets an empty border from the application's margin insets and becomes the
      // dialog's content pane.
      JPanel root = new JPanel(new GridBagLayout());
      Insets insets = AbstractUserInterface.getMarginInsets();
      root.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left,
            insets.bottom, insets.right));
      dialog.setContentPane(root);


      GridBagConstraints g = new GridBagConstraints();

      // place the panel
      JPanel managerPanel = createButtonPanel();
      // The button panel sits in row 0, spans both columns and takes all extra space in both
      // directions, so resizing the dialog grows the table.
      g.gridx = 0;
      g.gridy = 0;
      g.gridwidth = 2;
      g.weightx = 1;
      g.weighty = 1;
      g.insets = new Insets(4, 4, 4, 4);
      g.fill = GridBagConstraints.BOTH;
      root.add(managerPanel, g);

      // Help and OK button layout
      JButton help = new JButton(AbstractUserInterface.helpButtonText);

      // Attach the scheduled tasks help topic to the help button
      try
      {
         AbstractUserInterface.getHelpDialog().enableHelpKey("scheduledtasks", help);
      }
      catch (Exception e)
      {
         AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
      }
      
      // Row 1 holds the help button on the left and the OK panel in column 1. Neither grows
      // vertically.
      g.gridx = 0;
      g.gridy = 1;
      g.gridwidth = 1;
      g.weighty = 0;
      g.fill = GridBagConstraints.NONE;
      g.anchor = GridBagConstraints.WEST;
      root.add(help, g);

      JPanel okPanel = new JPanel(new GridLayout(1, 2, 8, 8));
      JButton okButton = new JButton(bundle.getString("button.ok"));
      okButton.addActionListener(new ActionListener()
      {
         // The order matters here. The refresher is stopped first, then the layout is saved while
         // the table still exists. Hiding the dialog last ends the modal wait in setVisible(true).
         public void actionPerformed(ActionEvent e)
         {
            refresher.terminate();
            saveLayout();
            dialog.setVisible(false);
         }
      });

      okPanel.add(okButton);

      g.gridx = 1;
      g.gridy = 1;
      g.weightx = 0;
      root.add(okPanel, g);

      // pack computes a natural size first. Width comes from storage, falling back to the packed
      // width, and height comes from storage, falling back to 300.
      dialog.pack();
      int w = AbstractApplication.GetApplicationStorage().getInt(DIALOG_WIDTH_KEY,
            dialog.getSize().width);
      int h = AbstractApplication.GetApplicationStorage().getInt(DIALOG_HEIGHT_KEY, 300);
      dialog.setSize(w, h);

      // position the dialog window
      dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());

      // Focus is taken away from the filter field and given to the New button.
      filter.LooseFocus();
      newButton.requestFocus();

      // Start to refresh the status of the projects automatically
      refresher = new RefreshTask();
      refresher.start();

      // becomes visible after execution of this method.
      dialog.setVisible(true);
      return dialog;
   }

   /**
    * Create a filter panel for the scheduler templates
    * 
    * @return the newly created filter panel
    */
   private JPanel createFilterPane()
   {
      // FilterComponent calls back into applyFilter whenever its data should be filtered. The two
      // criteria are added in the order applyFilter's switch expects: 0 is the task type and 1 is
      // the project name.
      filter = new FilterComponent(bundle);

      // Declare the criterias
      filter.AddCriteria(Messages.getString(bundle, "scheduler.type"), null);
      filter.AddCriteria(Messages.getString(bundle, "project.name"), null);

      filter.SetSelectedIndex(0, 0);

      return filter;
   }

   /**
    * Create a panel with all the buttons available to manipulate the
    * scheduler templates, the filter pane and the templates table
    */
   private JPanel createButtonPanel()
   {
      // Buttons go in grid column 2, rows 0 to 4. The filter pane and table take columns 0 and 1.
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));

      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 4, 2, 4);

      // The NEW Button
      newButton = new JButton(Messages.getString(bundle, "manager.button.new"));
      newButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               // Once ShowSchedulerTemplate returns, templates are reloaded from storage so that a
               // task added there appears in the table.
               if (projectGuard.isLocked())
                  return;
               ui.ShowSchedulerTemplate(null, SchedulerDialog.this);
               loadTemplates();
            }
         });

      c.gridx = 2;
      c.gridy = 0;
      panel.add(newButton, c);

      // The MODIFY Button
      modifyButton = new JButton(Messages.getString(bundle, "modify.button"));
      // Modify, Remove and Enable start disabled. updateButtons enables them once a row is
      // selected.
      modifyButton.setEnabled(false);
      modifyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // checkEditable shows an error message and returns false when the selected
            // multi-project task touches a project that cannot be edited.
            if (!checkEditable())
               return;
            editSelected();
         }
      });

      c.gridx = 2;
      c.gridy = 1;
      panel.add(modifyButton, c);

      // The REMOVE Button
      removeButton = new JButton(Messages.getString(bundle, "button.remove"));
      removeButton.setToolTipText(Messages.getString(bundle,
            "removescheduler.tooltip"));

      removeButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (!checkEditable())
               return;
            removeSelected();
         }
      });

      removeButton.setEnabled(false);
      c.gridx = 2;
      c.gridy = 2;
      panel.add(removeButton, c);

      // Enable/Disable Button
      c.gridx = 2;
      c.gridy = 3;

      // The label of this button is switched between enable and disable by updateButtons, to match
      // the selected task's current state.
      enableButton = new JButton(Messages.getString(
            AbstractApplication.GetResourceBundle(), "item.enable"));
      enableButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // This checks both the project lock and per-task editability before flipping the
            // enabled flag.
            if (projectGuard.isLocked())
               return;
            if (!checkEditable())
               return;
            toggleEnabled();
         }
      });
      enableButton.setEnabled(false);

      panel.add(enableButton, c);

      // The ACTIVATE THESE SCHEDULERS Button
      if (DisplayUtil.isSchedulingAvailable()
            && AbstractApplication.IsWindowsNT() == 1)
      {
         schedulerButton = new JButton(Messages.getString(bundle, "button.scheduler"));
         schedulerButton.setToolTipText(Messages.getString(bundle, "sch.tooltip"));

         c.gridx = 2;
         c.gridy = 4;
         // The larger top inset separates this button from the editing buttons above it.
         c.insets = new Insets(12, 4, 2, 4);

         panel.add(schedulerButton, c);

         schedulerButton.addActionListener(new ActionListener()
           {
              public void actionPerformed(ActionEvent e)
              {
                 scheduleAll();
              } // actionPerformed
           }); // new ActionListener
      }

      // Filter pane
      c.gridx = 0;
      c.gridy = 0;
      c.insets = new Insets(0, 0, 0, 0);
      c.gridwidth = 2;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      panel.add(createFilterPane(), c);

      // The table
      CustomScrollPane tablePane = createTablePane();
      // The table spans five grid rows beside the button column and takes all extra space.
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 2;
      c.gridheight = 5;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;
      panel.add(tablePane, c);
      
      return panel;
   }

   /**
    * Maps repeat type 0 to daily, 1 to weekly, 2 to monthly and 3 to one-time. Any other value
    * returns null. Both the table's repeat column and the comparator use these localized labels.
    */
   public String describeRepeat(int repType)
   {
      switch (repType)
      {
         case 0:
            return Messages.getString(bundle, "scheduler.update.daily");
         case 1:
            return Messages.getString(bundle, "scheduler.update.weekly");
         case 2:
            return Messages.getString(bundle, "scheduler.update.monthly");
         case 3:
            return Messages.getString(bundle, "scheduler.update.onetime");
      }

      return null;
   } // describeRepeat

   /**
    * Remove selected entry from the table and template list
    */
   private void removeSelected()
   {
      if (projectGuard.isLocked())
         return;

      // With single selection, getSelectedRow is the one selected row, and -1 means there is none.
      int r = table.getSelectedRow();
      if (r == -1)
         return;

      if (JOptionPane.showConfirmDialog(dialog, Messages.getString(
            AbstractApplication.GetResourceBundle(), "sch.remove.ask"),
            Messages.getString(AbstractApplication.GetResourceBundle(), "warning"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
         return;

      // The table row number is used directly as an index into visibleTemplates.
      TemplateRow tp = (TemplateRow) visibleTemplates.elementAt(r);

      // remove template from storage
      ScheduledTask st = tp.getTemplate();
      st.setEnabled(false);
      st.save(AbstractApplication.GetApplicationStorage());
      st.unregister(AbstractApplication.GetApplicationStorage());
      AbstractApplication.GetApplicationStorage().removeScheduledTask(st);

      loadTemplates();
   } // removeSelected

   /**
    * Schedule all updates
    */
   private synchronized void scheduleAll()
   {
      if (allTemplates == null || allTemplates.size() == 0)
      {
         JOptionPane.showMessageDialog(dialog,
               Messages.getString(bundle, "no.schedulers"),
               Messages.getString(bundle, "warning"), JOptionPane.OK_OPTION);
         return;
      }

      if (projectGuard.isLocked())
         return;

      // Cancelling this first account dialog schedules nothing.
      SchedulerAccountDialog sd = new SchedulerAccountDialog();
      sd.showDialog(dialog);
      if (!sd.isConfirmed())
         return;

      // This walks allTemplates, not visibleTemplates, so the current filter does not limit which
      // tasks are scheduled.
      Iterator it = allTemplates.iterator();
      while (it.hasNext())
      {
         TemplateRow tp = (TemplateRow) it.next();
         WindowsScheduledTask data = (WindowsScheduledTask) tp.getTemplate();
         // ask again until the task is accepted or the dialog is cancelled
         while (!data.scheduleInSystem(
               AbstractApplication.GetApplicationStorage(), sd.getAccountName(),
               sd.getAccountPassword()))
         {
            // Each failed attempt asks for the account again. Cancelling stops the whole loop, and
            // tasks already scheduled earlier in it stay scheduled.
            sd = new SchedulerAccountDialog();
            sd.showDialog(dialog);
            if (!sd.isConfirmed())
               return;
         }
      }
   } // scheduleAll

   /**
    * Returns the table that displays the scheduler templates
    * 
    */
   public JTable getTable()
   {
      return table;
   }

   /**
    * Create a scrollable table to display the scheduler templates
    * 
    * @return the newly created updates table
    */
   public CustomScrollPane createTablePane()
   {
      ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
      int storedSortValue = storage.getInt(SORT_BY_COLUMN_KEY, defaultSortValue);
      sorter = new RowComparator(storedSortValue, DEFAULT_SORT_COLUMN,
            COLUMN_COUNT, SORT_STATE_COUNT);

      // In non-interactive mode no rows may have been loaded yet, so an empty vector keeps
      // getRowCount from failing.
      if (visibleTemplates == null)
         visibleTemplates = new Vector();

      // Rows loaded before the sorter existed are put in order here, before the model first reads
      // them.
      Collections.sort(visibleTemplates, sorter);
      tableModel = new TableData();
      table = new JTable(tableModel)
      {

         // For the cell in the model's column 0 (projects), the cell's string is set as its
         // tooltip, so a long project name can be read in full.
         public Component prepareRenderer(TableCellRenderer renderer, int row,
               int column)
         {

            Component comp = super.prepareRenderer(renderer, row, column);
            if (comp instanceof JComponent)
            {
               JComponent jc = (JComponent) comp;
               if (column == table.convertColumnIndexToView(0))
               {
                  Object o = getValueAt(row, column);
                  if (o instanceof String)
                  {
                     jc.setToolTipText((String) o);
                  }
               }
            }
            return comp;
         }
      };
      // Vertical grid lines are hidden, and one pixel of vertical spacing separates rows.
      table.setShowVerticalLines(false);
      table.setIntercellSpacing(new Dimension(0, 1));

      // renderers for the date and status columns
      table.setDefaultRenderer(Integer.class, new DateRenderer());
      table.setDefaultRenderer(TemplateRow.getTemplateClass(),
            new StatusRenderer());

      // Single selection lets every action rely on getSelectedRow alone.
      table.getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);
      table.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
            {
               public void valueChanged(ListSelectionEvent e)
               {
                  updateButtons();
               }
            });

         AddressBookDialog.unbindEscape(table);

      // Buttons are refreshed on every release. A double click with the left button opens the
      // selected task for editing.
      table.addMouseListener(new MouseAdapter()
      {
         public void mouseReleased(MouseEvent e)
         {
            if (!interactive)
               return;
            updateButtons();
            if ((e.getClickCount() > 1)
                  && (e.getButton() == MouseEvent.BUTTON1))
               editSelected();
         }
      });

      // add right click popup menu
      table.addMouseListener(new PopupListener());

      // add key listener
      table.addKeyListener(new KeyListener()
      {
         public void keyTyped(KeyEvent e)
         {
         }

         public void keyPressed(KeyEvent e)
         {
         }

         public void keyReleased(KeyEvent e)
         {
            updateButtons();
         }
      });

      // handle the display of the table header
      JTableHeader th = table.getTableHeader();

      // The header renderer draws the sort icon, and the click listener changes the sort.
      th.setDefaultRenderer(new HeaderRenderer());
      th.addMouseListener(new HeaderClickListener());

      // restore the stored column widths
      int cnt = th.getColumnModel().getColumnCount();

      // Each column i gets the width stored under COLUMN_WIDTH_KEY + i as its preferred width.
      // When nothing is stored, its current width is kept.
      for (int i = 0; i < cnt; i++)
      {
         String key = COLUMN_WIDTH_KEY + i;
         TableColumn tc = th.getColumnModel().getColumn(i);

         int width = storage.getInt(key, tc.getWidth());
         tc.setPreferredWidth(width);
      }

      // put it in a scroll pane
      CustomScrollPane sp = new CustomScrollPane(table);

      sp.setBorder(SingleBevelBorder.CreateLowered());
      sp.setFocusable(true);

      return sp;
   }

   /**
    * Open the selected template for editing
    */
   private void editSelected()
   {
      // Vector.elementAt(-1) throws ArrayIndexOutOfBoundsException. So with no row selected, the
      // catch below makes this method return silently.
      if (projectGuard.isLocked())
         return;
      int r = -1;
      ScheduledTask st = null;

      try
      {
         r = table.getSelectedRow();
         st = ((TemplateRow) visibleTemplates.elementAt(r)).getTemplate();
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         return;
      }

      ui.ShowSchedulerTemplate(st, this);
   }

   /**
    * Public entry for rebuilding the rows from storage and refreshing the table.
    */
   public void reloadTable()
   {
      loadTemplates();
      tableModel.fireTableDataChanged();
   }

   /**
    * Update the buttons depending on whether a row is selected in the table
    */
   public void updateButtons()
   {
      if (!interactive)
         return;

      boolean selected = (table.getSelectedRow() != -1);
      modifyButton.setEnabled(selected);
      removeButton.setEnabled(selected);
      enableButton.setEnabled(selected);

      if (selected)
      {
         TemplateRow tp = (TemplateRow) visibleTemplates.elementAt(table
               .getSelectedRow());
         if (tp.getTemplate().isEnabled())
            enableButton.setText(Messages.getString(
                  AbstractApplication.GetResourceBundle(), "item.disable"));
         else
            enableButton.setText(Messages.getString(
                  AbstractApplication.GetResourceBundle(), "item.enable"));

      }

   } // updateButtons

   /**
    * Replaces all rows with the given tasks; a null list leaves the table empty. The filter is
    * then reapplied. In non-interactive mode that sorts and fires on the model, so createTablePane
    * must already have run.
    */
   public synchronized void setTemplates(ArrayList templates) {
      if (allTemplates == null)
         allTemplates = new Vector();
      else
         allTemplates.clear();

      if (templates != null) {

         Iterator it = templates.iterator();
         while (it.hasNext()) {
            ScheduledTask st = (ScheduledTask) it.next();

            TemplateRow tp = new TemplateRow(st);
            allTemplates.add(tp);
         }
      }

      applyFilter();
   }

   /**
    * Only each row's cached running flag is updated, from its task. The row order is not touched.
    * Synchronized so it cannot interleave with a reload of allTemplates.
    */
   private synchronized void refreshStatus() {
      if (allTemplates == null)
         return;

      Iterator it = allTemplates.iterator();
      while (it.hasNext()) {
         TemplateRow tp = (TemplateRow) it.next();
         ScheduledTask st = tp.getTemplate();
         tp.setRunning(st.isRunning());
      }
   }

   /**
    * Shows the wait cursor on the main frame while loading. Tasks are read for each stored project
    * name, using the id projectResults gives for that name. A final call then passes -1, the id
    * that the rest of this class treats as a task bound to a project list.
    */
   private synchronized void loadTemplates() {
      AbstractUserInterface.getMainFrame().setCursor(
            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      if (allTemplates == null)
         allTemplates = new Vector();
      else
         allTemplates.clear();

      ArrayList projectNames = AbstractApplication.GetApplicationStorage().getProjectNames();
      ArrayList templates = new ArrayList();
      // The scheduler data is fetched once and passed to every LoadProjectSchedulers call.
      HashtableResultSet result = AbstractApplication.GetApplicationStorage().getSchedulerData();

      Iterator it = projectNames.iterator();
      while (it.hasNext()) {
         String name = (String) it.next();
         int id = projectResults.GetIdForProjectName(name);
         AbstractApplication.LoadProjectSchedulers(templates, id, false,
               AbstractApplication.GetApplicationStorage(), result);
      }
      AbstractApplication.LoadProjectSchedulers(templates, -1, true,
            AbstractApplication.GetApplicationStorage(), result);

      it = templates.iterator();
      while (it.hasNext()) {
         ScheduledTask st = (ScheduledTask) it.next();
         TemplateRow tp = new TemplateRow(st);
         allTemplates.add(tp);
      }

      applyFilter();

      AbstractUserInterface.getMainFrame().setCursor(
            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   /**
    * Apply the filter to the visible templates table
    */
   private synchronized void applyFilter()
   {
      if (visibleTemplates == null)
         visibleTemplates = new Vector();
      else
         visibleTemplates.clear();

      // Interactive construction reaches this branch before the sorter exists, so rows are left
      // unsorted. A non-interactive caller of setTemplates gets a sort and a table refresh
      // instead.
      if (filter == null) {
         visibleTemplates.addAll(allTemplates);
         // when called from setTemplates()
         if (!interactive) {
            Collections.sort(visibleTemplates, sorter);
            tableModel.fireTableDataChanged();
         }
         return;
      }

      // Empty filter text shows every row.
      if (filter.GetFilterText().length() == 0)
         visibleTemplates.addAll(allTemplates);
      else
      {
         Iterator it = allTemplates.iterator();
         TemplateRow tp;
         ScheduledTask st;
         while (it.hasNext())
         {
            tp = (TemplateRow) it.next();
            st = tp.getTemplate();

            switch (filter.GetSelectedCriteria()) {
            case 0:
               // Criterion 0 matches the lowercased localized type label. For example, a type-1
               // task is matched against the lowercased backup.title text.
               if (ColorUtil.matches(filter, getTypeLabel(st).toLowerCase()))
                  visibleTemplates.add(tp);
               break;
            case 1:
               if (matchesProject(st))
                  visibleTemplates.add(tp);
               break;
            }
         }
      }

      // Sort, fire
      Collections.sort(visibleTemplates, sorter);
      tableModel.fireTableDataChanged();
   }

   /**
    * A single-project task is matched by its lowercased project name from projectResults. A list
    * task is matched by the stored list's name. A list that no longer exists never matches.
    */
   private boolean matchesProject(ScheduledTask st)
   {
      if (st.getProjectId() != -1)
         return ColorUtil.matches(filter, projectResults
               .GetProjectName(st.getProjectId()).toLowerCase());

      ProjectList pl = AbstractApplication.GetApplicationStorage().getProjectList(st
            .getProjectListId());
      if (pl == null)
         return false;

      return ColorUtil.matches(filter, pl.GetName());
   }

   /**
    * Type 0 maps to dg.title and type 1 to backup.title. Every other type maps to button.generate.
    * A null task gives null.
    */
   private String getTypeLabel(ScheduledTask st)
   {
      if (st == null)
         return null;

      if (st.getType() == 0)
         return Messages.getString(bundle, "dg.title");

      if (st.getType() == 1)
         return Messages.getString(bundle, "backup.title");

      return Messages.getString(bundle, "button.generate");
   } // getTypeLabel

   /**
    * Static, because it is called while initializing COLUMN_KEYS. An index outside 0 to 7 gives
    * null.
    */
   private static String getColumnKey(int inx)
   {
      switch (inx) {
      case COLUMN_PROJECTS:
         return "projects";
      case COLUMN_STATUS:
         return "status";
      case COLUMN_TYPE:
         return "type";
      case COLUMN_KIND:
         return "kind";
      case COLUMN_START_DATE:
         return "scheduler.startdate";
      case COLUMN_TIME:
         return "time";
      case COLUMN_REPEAT:
         return "repeat";
      case COLUMN_NEXT_RUN:
         return "next.run.date";
      default:
         return null;
      }
   } // getColumnKey

   /**
    * Static for the same reason, for COLUMN_CLASSES. Only the status column reports the
    * TemplateRow class.
    */
   private static Class getColumnClass2(int inx)
   {
      switch (inx) {
      case COLUMN_PROJECTS:
         return String.class;
      case COLUMN_STATUS:
         return TemplateRow.getTemplateClass();
      case COLUMN_TYPE:
         return String.class;
      case COLUMN_KIND:
         return String.class;
      case COLUMN_START_DATE:
         return Integer.class;
      case COLUMN_TIME:
         return String.class;
      case COLUMN_REPEAT:
         return String.class;
      case COLUMN_NEXT_RUN:
         return Integer.class;
      default:
         return null;
      }
   } // getColumnClass

   /**
    * Filter pane that re-applies the filter to the templates table
    */
   class FilterComponent extends ExtendedFilterPane
   {
      public FilterComponent(ResourceBundle rb)
      {
         super(rb);
         // The criteria submenus are hidden in simple display mode.
         SetSubMenusVisible(!DisplayUtil.isSimpleMode());
      }

      public void FilterData()
      {
         applyFilter();
      }

      public void LooseFocus()
      {
         super.LooseFocus();
      }
   }

   /**
    * Returns null for a null task or one without template data. A single-project task uses
    * projectResults' name for its id. A list task uses the stored list's name, falling back to the
    * name the task itself keeps when the list is gone.
    */
   private String getProjectName(ScheduledTask st)
   {
      if (st == null)
         return null;

      if (st.getTemplateData() == null)
         return null;

      if (st.getProjectId() != -1)
         return projectResults.GetProjectName(st.getProjectId());

      ProjectList pl = AbstractApplication.GetApplicationStorage().getProjectList(st
            .getProjectListId());
      if (pl == null)
         return st.getProjectListName();

      return pl.GetName();

   } // getProjectName

   /**
    * Compare two instances of times
    * 
    * @param h1
    *           the hour of the first instance
    * @param m1
    *           the minutes of the first instance
    * @param h2
    *           the hour of the second instance
    * @param m2
    *           the minutes of the second instance
    * @return integer indicating which instance of time is more recent
    */
   private int compareTimes(int h1, int m1, int h2, int m2)
   {
      int hres = h1 - h2;
      if (hres != 0)
         return hres;

      return (m1 - m2);

   }

   /**
    * Enable and disable a scheduler, from the current selected project
    */
   private void toggleEnabled()
   {
      // Flips the selected task's enabled flag. On disable it also unregisters the task and clears
      // its registered flag. It then saves the task, relabels the buttons and repaints so the
      // status cell changes.
      ScheduledTask st;
      int row;

      row = table.getSelectedRow();
      if (row == -1)
         return;

      st = ((TemplateRow) visibleTemplates.elementAt(row)).getTemplate();

      st.setEnabled(!st.isEnabled());

      if (!st.isEnabled())
      {
         st.unregister(AbstractApplication.GetApplicationStorage());
         if (st.isRegistered())
            st.setRegistered(false);
      }

      st.save(AbstractApplication.GetApplicationStorage());
      updateButtons();

      table.repaint();
   }

   /**
    * If no row is selected, select the row under the mouse pointer.
    * 
    * @param mousePosition
    *           the mouse coordinates when the event occured
    * @return true if the row is selected, false otherwise
    */
   private boolean selectRowAt(Point mousePosition)
   {
      // An existing selection is kept, even when the pointer is over another row. Only with no
      // selection is the row under the pointer selected. A point outside any row returns false.
      if (table.getSelectedRow() >= 0)
         return true;

      int r = table.rowAtPoint(mousePosition);
      if (r >= 0)
      {
         table.getSelectionModel().addSelectionInterval(r, r);
         return true;
      }

      return false;
   }

   /**
    * Shows an error message if the selected scheduler cannot be modified.
    * 
    * @return <code>boolean</code> - whether the selected scheduler 
    * can be modified.
    */
   private boolean checkEditable()
   {
      // Messages.getDefaultString is used here rather than the dialog's bundle.
      boolean canModify = canModifyTemplate();
      if (!canModify)
         JOptionPane.showMessageDialog(dialog, Messages
               .getDefaultString("sch.cannot.change"), Messages.getDefaultString("error"),
               JOptionPane.OK_OPTION);
      return canModify;
   } // checkEditable

   /**
    * Check if the selected scheduler can be modified
    * 
    * @return true if all the projects associated with the scheduler can be
    *         modified, false otherwise
    */
   private boolean canModifyTemplate()
   {

      // Get the selected row
      int row = table.getSelectedRow();
      if (row == -1)
         return true;

      // Get the template of that row
      ScheduledTask st =
            ((TemplateRow) visibleTemplates.elementAt(row)).getTemplate();

      // If we have a regular scheduler
      // consider the scheduler as editable
      if (st.getProjectId() != -1)
         return true;

      // If we have a multi-scheduler (associated with a group of project)
      int gId = st.getProjectListId();
      // Get the list of associated projects
      ProjectList pl =
            AbstractApplication.GetApplicationStorage().getProjectList(gId);
      if (pl != null)
      {
         // Check every project from the list
         Iterator it = pl.GetProjects().iterator();
         while (it.hasNext())
         {
            ProjectListElement ple = (ProjectListElement) it.next();
            if (!AbstractApplication.GetApplicationStorage().isProjectEditable(ple
                  .GetProjectInformation().GetProjectName()))
               return false;
         }
      }

      // If we have no project list or all the projects
      // associated with our scheduler can be modified
      return true;
   } // canModifyTemplate

   /**
    * Inner class used to enable or disable a particular update.
    */
   class EnableDisableAction extends AbstractAction
   {
      boolean enable;
      ScheduledTask mTemplate;

      public EnableDisableAction(ScheduledTask template)
      {
         // For an enabled task, enable is false and the item reads "disable".
         enable = !template.isEnabled();
         mTemplate = template;
         putValue(Action.NAME, Messages.getString(AbstractApplication.GetResourceBundle(),
               !enable ? "item.disable" : "item.enable"));
      }

      public void actionPerformed(ActionEvent e)
      {
         if (projectGuard.isLocked())
            return;
         if (!checkEditable())
            return;
         mTemplate.setEnabled(enable);

         // Disabling also unregisters the task and clears its registered flag before saving, the
         // same as toggleEnabled. Unlike toggleEnabled, the buttons are not refreshed here.
         if (!enable)
         {
            mTemplate.unregister(AbstractApplication.GetApplicationStorage());
            if (mTemplate.isRegistered())
               mTemplate.setRegistered(false);
         }

         mTemplate.save(AbstractApplication.GetApplicationStorage());
         table.repaint();
      }

   } // EnableDisableAction
   /**
    * Shows the context menu of a template row on right-click
    */
   class PopupListener extends MouseAdapter
   {
      /**
       * The popup trigger is checked on both press and release, because platforms differ on which
       * of the two events reports it.
       */
      public void mousePressed(MouseEvent e)
      {
         showPopup(e);
      }

      public void mouseReleased(MouseEvent e)
      {
         showPopup(e);
      }

      private void showPopup(MouseEvent e)
      {
         if (!interactive)
            return;

         if (!e.isPopupTrigger())
            return;

         if (!selectRowAt(e.getPoint()))
            return;
         // The menu acts on the selected row. That is the row under the pointer only when nothing
         // was selected before.
         int r = table.getSelectedRow();
         ScheduledTask st =
               ((TemplateRow) visibleTemplates.elementAt(r)).getTemplate();

         JPopupMenu menu = new JPopupMenu();
         menu.add(new EnableDisableAction(st));

         JMenuItem item =
               new JMenuItem(Messages.getString(bundle, "modify.button"));
         item.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (!checkEditable())
                  return;
               editSelected();
            }
         });
         menu.add(item);

         item = new JMenuItem(Messages.getString(bundle, "button.remove"));
         item.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (!checkEditable())
                  return;
               removeSelected();
            }
         });
         menu.add(item);

         menu.show(e.getComponent(), e.getX(), e.getY());
      }
   } // PopupListener

   /**
    * Comparator that compares (greater/lower) each column/field, ascendantly or
    * descendently
    */
   class RowComparator extends MultiColumnComparator
   {
      /**
       * Status codes compare as strings: "d" < "e" < "er". So ascending order puts disabled tasks
       * first, then enabled ones, then enabled running ones.
       */
      private static final String ENABLED_CODE = "e";
      private static final String ENABLED_RUNNING_CODE = "er";
      private static final String DISABLED_CODE = "d";

      RowComparator(int initialSortValue, int defaultSortColumn,
            int columnCount, int sortStateCount)
      {
         super(initialSortValue, defaultSortColumn, columnCount, sortStateCount);

      }

      @Override
      public int compareColumn(Object a, Object b, int column)
      {
         Object x = null;
         Object y = null;

         // If either argument is a ScheduledTask, both are cast as tasks; otherwise both are
         // unwrapped from TemplateRow.
         if (a instanceof ScheduledTask || b instanceof ScheduledTask)
         {
            x = (ScheduledTask) a;
            y = (ScheduledTask) b;
         }
         else
         {
            x = ((TemplateRow) a).getTemplate();
            y = ((TemplateRow) b).getTemplate();
         }

         ScheduledTask ttx = (ScheduledTask) x;
         ScheduledTask tty = (ScheduledTask) y;

         switch (column) {
         case COLUMN_PROJECTS:
            String pn_x = getProjectName(ttx);
            String pn_y = getProjectName(tty);
            // getProjectName returns null for tasks without template data; such a task sorts
            // before any name.
            if (pn_x == null || pn_y == null)
               return (pn_x == null ? 0 : 1) - (pn_y == null ? 0 : 1);
            return pn_x.compareToIgnoreCase(pn_y);
         case COLUMN_STATUS:
            return compareStatus(a, b);
         case COLUMN_TYPE:
            return ttx.getType() - tty.getType();
         case COLUMN_KIND:
            // A task with project id >= 0 maps to 1 and any other to -1, so results are -2, 0 or
            // 2. A multi-project task (id -1) sorts before a single-project one.
            return (ttx.getProjectId() >= 0 ? 1 : -1)
                  - (tty.getProjectId() >= 0 ? 1 : -1);
         case COLUMN_START_DATE:
            // Dates are compared as the integers the task stores, not as rendered text.
            return ttx.getStartDate() - tty.getStartDate();
         case COLUMN_TIME:
            return compareTimes(ttx.getHour(), ttx.getMinute(), tty
                  .getHour(), tty.getMinute());
         case COLUMN_REPEAT:
            String s1 = describeRepeat(ttx.getRepeatType());
            String s2 = describeRepeat(tty.getRepeatType());
            // Repeat types are ordered by their localized labels, so the order depends on the
            // language.
            return s1.compareTo(s2);
         case COLUMN_NEXT_RUN:
            return ttx.getNextRunDate() - tty.getNextRunDate();
         default:
            return 0;
         }
      }

      /**
       * Only rows carry the cached running flag. Two TemplateRows use the three status codes,
       * while any other pair compares only the enabled flags (disabled 0 before enabled 1).
       */
      private int compareStatus(Object a, Object b)
      {
         if (a instanceof TemplateRow && b instanceof TemplateRow)
         {
            TemplateRow ta = (TemplateRow) a;
            TemplateRow tb = (TemplateRow) b;

            String xs = null;
            String ys = null;

            if (ta.getTemplate().isEnabled()) {
              if (ta.isRunning())
                xs = ENABLED_RUNNING_CODE;
              else
                xs = ENABLED_CODE;
            }
            else
              xs = DISABLED_CODE;

            if (tb.getTemplate().isEnabled()) {
              if (tb.isRunning())
                ys = ENABLED_RUNNING_CODE;
              else
                ys = ENABLED_CODE;
            }
            else
              ys = DISABLED_CODE;

            return xs.compareTo(ys);
         }
         else
         {
            ScheduledTask x = (ScheduledTask) a;
            ScheduledTask y = (ScheduledTask) b;

            int xe = x.isEnabled() ? 1 : 0;
            int ye = y.isEnabled() ? 1 : 0;

            return xe - ye;
         }
      }

   } // RowComparator

   /**
    * Wraps a task together with a cached running flag. The renderer and comparator read that flag,
    * and only refreshStatus and the constructor set it.
    */
   static class TemplateRow {
      private ScheduledTask template;
      private boolean running;
      private static Class ms_instanceClass;

      public TemplateRow(ScheduledTask st) {
        template = st;
        running = (template != null ? template.isRunning() : false);
      }

      /**
       * Lazily builds one throwaway row with a null task just to obtain and cache this class.
       * COLUMN_CLASSES and the renderer registration both use the result.
       */
      public static Class getTemplateClass() {
        if (ms_instanceClass == null)
          ms_instanceClass = new TemplateRow(null).getClass();

        return ms_instanceClass;
      }

      public void setRunning(boolean running) {
        this.running = running;
      }
      public boolean isRunning() {
        return running;
      }
      public ScheduledTask getTemplate() {
        return template;
      }
   }

   /**
    * Custom class used to handle the header's display
    */
   class HeaderRenderer extends DefaultTableCellRenderer
   {
      public HeaderRenderer()
      {
         setHorizontalAlignment(CENTER);
         setHorizontalTextPosition(LEFT);
      }

      public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column)
      {
         if (table != null)
         {
            JTableHeader header = table.getTableHeader();
            if (header != null)
            {
               setForeground(header.getForeground());
               setBackground(header.getBackground());
               Font font = header.getFont();
               // The view column is converted to a model index before being compared with the sort
               // column, so dragged columns keep the right icon.
               if (table.convertColumnIndexToModel(column) != sorter
                     .getSortColumn(sorter.getSortValue()))
                  setIcon(null);
               else
               {
                  setIcon(sorter.getSortIndex(sorter.getSortValue()) < COLUMN_COUNT ? AbstractUserInterface
                        .getUpIcon()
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
    * Handle the clicking on table header (sorting)
    */
   class HeaderClickListener extends MouseAdapter
   {
      public void mouseClicked(MouseEvent e)
      {
         int col = table.getColumnModel().getColumnIndexAtX(e.getX());
         // getColumnIndexAtX returns -1 off the columns. The model index is then also -1, and the
         // click is ignored.
         int ncol = table.convertColumnIndexToModel(col);

         if (e.getClickCount() >= 1 && ncol != -1)
         {
            if (tableModel == null) {
              return;
            }
            if (ncol == sorter.getSortColumn(sorter.getSortValue()))
               sorter.toggleDirection();
            else
               sorter.setSortColumn(ncol);

            table.getTableHeader().repaint();

            // The vector itself is re-sorted and a whole-table change is fired, because the model
            // reads rows in vector order. updateButtons then matches the buttons to the selection
            // that remains.
            Collections.sort(visibleTemplates, sorter);
            tableModel.fireTableChanged(new TableModelEvent(tableModel));

            updateButtons();
            ((JTableHeader) e.getSource()).repaint();
         }
      }
   }

   /**
    * Renderer for the date columns, whose values are stored as integers
    */
   private class DateRenderer extends DefaultTableCellRenderer
   {
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {
         // For a null or non-Integer value, the renderer is returned without setting text or
         // colours.
         if (value == null || !(value instanceof Integer))
            return this;

         if (isSelected)
         {
            super.setForeground(SchedulerDialog.this.table
                  .getSelectionForeground());
            super.setBackground(SchedulerDialog.this.table
                  .getSelectionBackground());
         }
         else
         {
            super.setForeground(SchedulerDialog.this.table.getForeground());
            super
                  .setBackground(SchedulerDialog.this.table.getBackground());
         }

         setText(ScheduledTask.formatDate(
               ((Integer) value).intValue()));
         return this;

      }
   }

   /**
    * Status renderer used to handle the status display in the status column
    */
   private class StatusRenderer extends DefaultTableCellRenderer
   {
      private final String kEnableStr = Messages.getString(
            AbstractApplication.GetResourceBundle(), "item.enabled");
      private final String kDisableStr = Messages.getString(
            AbstractApplication.GetResourceBundle(), "item.disabled");
      private final String kIsRunningStr = 
            " (" + Messages.getString(
                  AbstractApplication.GetResourceBundle(), "is.running") + ")";

      public StatusRenderer()
      {

      }

      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
      {

         TemplateRow tp = (TemplateRow) value;

         // A missing row or task is shown as disabled.
         if (tp == null || tp.getTemplate() == null
             || !tp.getTemplate().isEnabled()) {
          setText(kDisableStr);
          if (isSelected) {
            super.setForeground(SchedulerDialog.this.table
                .getSelectionForeground());
            super.setBackground(SchedulerDialog.this.table
                .getSelectionBackground());
          }
          else {
            super.setBackground(SchedulerDialog.this.table
                .getBackground());
            super.setForeground(Color.red.darker());
          }
         }
         else
         {
            if (tp.isRunning()) {
              setText(kEnableStr + kIsRunningStr);
            }
            else {
              setText(kEnableStr);
            }

            if (isSelected) {
              super.setForeground(SchedulerDialog.this.table
                  .getSelectionForeground());
              super.setBackground(SchedulerDialog.this.table
                  .getSelectionBackground());
            }
            else {
              super.setBackground(SchedulerDialog.this.table
                  .getBackground());
              super.setForeground(Color.green.darker());
            }
         }

         return this;
      }
   }

   private class RefreshTask extends PeriodicTask {
     public RefreshTask() {

     }

     @Override
     protected void onTick() {
       // A tick already on the event thread refreshes directly. From any other thread it is queued
       // with invokeLater, so row flags and painting are handled only on the event thread.
       if (EventQueue.isDispatchThread())
         refreshRows();
       else

         SwingUtilities.invokeLater(new Runnable() {
           public void run() {
             refreshRows();
           }
         });
     }

     /**
      * Flags are updated and the table repainted without re-sorting, so rows keep their order even
      * when a status changes.
      */
     private void refreshRows() {
       SchedulerDialog.this.refreshStatus();
       table.repaint();
     }

   }

   /**
    * SchedulerDialog table data model. It is used to supply the information for
    * the displayed JTable elements
    */

   class TableData extends AbstractTableModel
   {
      public int getColumnCount()
      {
         return COLUMN_KEYS.length;
      }

      public int getRowCount()
      {
         return visibleTemplates.size();
      }

      public String getColumnName(int columnIndex)
      {
         return Messages.getString(bundle, COLUMN_KEYS[columnIndex]);
      }

      public Class getColumnClass(int column)
      {
         return COLUMN_CLASSES[column];
      }

      public Object getValueAt(int rowIndex, int columnIndex)
      {
         if (visibleTemplates == null) {
           return null;
         }
         // An empty vector returns null for any cell.
         if (visibleTemplates.size() == 0) {
           return null;
         }

         TemplateRow tp = (TemplateRow) visibleTemplates.elementAt(rowIndex);
         ScheduledTask ttx = tp.getTemplate();
         switch (columnIndex) {
         case COLUMN_PROJECTS:
            return getProjectName(ttx);
         case COLUMN_STATUS:
            // The status column returns the row itself, so StatusRenderer can read both the
            // enabled flag and the running flag.
            return tp;
         case COLUMN_TYPE:
            return getTypeLabel(ttx);
         case COLUMN_KIND:
            // A project id of -1 shows the "multiple" label; any other id shows "simple".
            return Messages.getString(
                AbstractApplication.GetResourceBundle(), 
                ttx.getProjectId() == -1 ? "multiple" : "simple");
         case COLUMN_START_DATE:
            // Boxed as Integer so the column class and value select the DateRenderer.
            return new Integer(ttx.getStartDate());
         case COLUMN_TIME:
            // Only the hour and minute matter here; year, month and day are set to 0. "hh:mm a"
            // prints a 12-hour time, so hour 14 and minute 5 show as 02:05 with the locale's PM
            // marker.
            GregorianCalendar cal = new GregorianCalendar();
            cal.set(0, 0, 0, ttx.getHour(), ttx.getMinute());
            Date ts = cal.getTime();
            DateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            
            return timeFormat.format(ts);
         case COLUMN_REPEAT:
            return describeRepeat(ttx.getRepeatType());
         case COLUMN_NEXT_RUN:
            return new Integer(ttx.getNextRunDate());
         }

         return null;
      }

   }

}
