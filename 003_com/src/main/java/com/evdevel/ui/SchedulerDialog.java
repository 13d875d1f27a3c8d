/*
 * Shows a modal table of the scheduled task templates for the projects this user can access, with
 * buttons and a popup menu to create, edit, remove, enable or disable them, a calendar view and,
 * on Windows NT, registration with the system task scheduler. Templates are loaded into the
 * templates vector as TemplateRow wrappers. applyFilter copies those that pass the filter pane
 * into filteredTemplates and sorts them with a RowComparator, and TableData reads rows straight
 * from filteredTemplates, so table row numbers are used directly as filteredTemplates indices. A
 * RefreshTask repeatedly copies each template's lock flag into its row and repaints until the
 * dialog is closed. The OK button saves sort state, column widths and dialog size to application
 * storage, and they are read back when the table and dialog are built.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.util.RepeatingTask;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.RadixComparator;
import com.evdevel.util.ReportHtmlHelper;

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
import javax.swing.table.TableColumnModel;

public class SchedulerDialog {
    /**
     * Started at the end of showDialog and stopped by OK or by window closing. The closing handler
     * reads it, which works because the dialog cannot be closed before it is assigned.
     */
    private RefreshTask refreshTask;
    private JTable table;
    private TableData tableModel;
    private JDialog dialog;
    private AbstractUserInterface userInterface;
    private ResourceBundle bundle = AbstractApplication.getResourceBundle();
    private final AbstractProject project;
    /**
     * When false, the constructor builds no dialog, and mouse edits, the popup menu and button
     * updates are ignored. With no filter pane, applyFilter sorts and fires table changes itself
     * in this mode.
     */
    private boolean editable;
    /**
     * All loaded templates, each wrapped in a TemplateRow, whether or not they pass the filter.
     * Rebuilt by reloadTemplates or setTemplates, and iterated by runScheduler, getTemplates and
     * syncEnabledState.
     */
    private Vector templates;
    /**
     * Templates that pass the filter, kept in sorted order. TableData and every selection handler
     * index it with table row numbers.
     */
    private Vector filteredTemplates;
    private RowComparator comparator;
    private JButton modifyButton;
    private JButton newButton;
    private JButton removeButton;
    private JButton schedulerButton;
    private JButton enableButton;
    private FilterComponent filterPane;
    private ProjectResultSet resultSet;

    // column indices
    private static final int COLUMN_TYPE = 2;
    /**
     * The column constants are model indices 0 to 7. COLUMN_KEYS and COLUMN_CLASSES list their
     * entries in index order, so each entry's array position equals its constant, and the
     * comparator's digits are these same indices.
     */
    private static final int COLUMN_KIND = 3;
    private static final int COLUMN_REPEAT = 6;
    private static final int COLUMN_START_DATE = 4;
    private static final int COLUMN_TIME = 5;
    private static final int COLUMN_NEXT_RUN = 7;
    private static final int COLUMN_PROJECT = 0;
    private static final int COLUMN_STATUS = 1;

    // column data
    public static final String COLUMN_WIDTH_KEY = "Scheduler.ColumnWidth";
    /**
     * Resource keys for the header text, in model index order. TableData.getColumnName looks each
     * one up in the bundle, and the array length fixes the column count.
     */
    public static final String[] COLUMN_KEYS =
    {
        getColumnKey(COLUMN_PROJECT),
        getColumnKey(COLUMN_STATUS),
        getColumnKey(COLUMN_TYPE),
        getColumnKey(COLUMN_KIND),
        getColumnKey(COLUMN_START_DATE),
        getColumnKey(COLUMN_TIME),
        getColumnKey(COLUMN_REPEAT),
        getColumnKey(COLUMN_NEXT_RUN),
    };
    /**
     * Column classes select the renderers: the two Integer columns (start date and next run) get
     * DateRenderer, and the status column, whose class is TemplateRow, gets StatusRenderer.
     */
    private static final Class[] COLUMN_CLASSES =
    {
        getColumnClass2(COLUMN_PROJECT),
        getColumnClass2(COLUMN_STATUS),
        getColumnClass2(COLUMN_TYPE),
        getColumnClass2(COLUMN_KIND),
        getColumnClass2(COLUMN_START_DATE),
        getColumnClass2(COLUMN_TIME),
        getColumnClass2(COLUMN_REPEAT),
        getColumnClass2(COLUMN_NEXT_RUN)
    };

    // sort and digit comparator data
    private static final int COLUMN_COUNT = COLUMN_KEYS.length;
    /**
     * With eight columns this is 16, two values per column. It is passed to RowComparator as
     * halfStateCount, and HeaderRenderer picks its icon by whether the lowest digit is below
     * COLUMN_COUNT or not.
     */
    private static final int SORT_STATE_COUNT = COLUMN_KEYS.length * 2;
    private static final int DEFAULT_SORT_COLUMN = COLUMN_KIND;
    private static final String SORT_COLUMN_KEY = "Scheduler.SortByColumn";
    /**
     * Default sort state, used when storage has no saved value. The expression is three
     * base-SORT_STATE_COUNT positions, all zero, so it evaluates to 0.
     */
    private int sortColumn = 0 * SORT_STATE_COUNT * SORT_STATE_COUNT +
        0 * SORT_STATE_COUNT +
        0;

    /**
     * Storage keys for the dialog size, written by saveSettings and read back in showDialog.
     */
    public static final String DIALOG_WIDTH_KEY = "SchedulerDialogWidth";
    public static final String DIALOG_HEIGHT_KEY = "SchedulerDialogHeight";

    /**
     * Builds and shows an editable dialog over the projects that storage returns for a null
     * database access. Because the dialog is modal, the call blocks until it is hidden.
     */
    public SchedulerDialog(AbstractProject project, AbstractUserInterface userInterface) {
        this(project, userInterface, true, AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null));
    }

    /**
     * With editable false, nothing is loaded or shown. The caller must then call createTablePane
     * before setTemplates, because in that mode applyFilter sorts and fires table events and needs
     * the comparator and the model.
     */
    public SchedulerDialog(
        AbstractProject project,
        AbstractUserInterface userInterface, boolean editable,
        ProjectResultSet rs
    )
    {
        this.project = project;
        this.editable = editable;
        this.userInterface = userInterface;
        resultSet = rs;

        // Templates are loaded before the dialog is built, while filterPane is still null, so
        // applyFilter only copies them. createTablePane sorts that copy afterwards.
        if (editable) {
            reloadTemplates();
            showDialog();
        }
    }

    public void selectRow(int row) {
        // Rows outside the model range, including -1, are ignored. Otherwise the row's first cell
        // is scrolled into view and the row becomes the only selection.
        if (row < 0 || row >= table.getModel().getRowCount())
            return;

        Rectangle cellRect = table.getCellRect(row, 0, true);
        if (cellRect != null) {
            table.scrollRectToVisible(cellRect);
            table.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Called only from the OK button, so closing the window through its frame keeps the previously
     * stored sort state, widths and size.
     */
    private void saveSettings() {
        ReportSettings settings = AbstractApplication.GetApplicationStorage();
        settings.setInt(SORT_COLUMN_KEY, comparator.getState());

        JTableHeader tableHeader = table.getTableHeader();
        int count = tableHeader.getColumnModel().getColumnCount();

        // For each model index i, the column's view position is looked up, so the width stored
        // under COLUMN_WIDTH_KEY + i belongs to model column i even after the user has dragged
        // columns around.
        for (int i = 0; i < count; ++i) {
            int indexView = table.convertColumnIndexToView(i);
            TableColumn column = tableHeader.getColumnModel().getColumn(indexView);
            settings.setInt(COLUMN_WIDTH_KEY + i, column.getWidth());
        }

        AbstractApplication.GetApplicationStorage().setInt(DIALOG_WIDTH_KEY, dialog.getSize().width);
        AbstractApplication.GetApplicationStorage().setInt(DIALOG_HEIGHT_KEY, dialog.getSize().height);
    }

    /**
     * Builds the table and button area plus the help and OK buttons, restores the stored size,
     * starts the refresh task and shows the modal dialog. setVisible(true) blocks until OK or
     * closing hides the dialog.
     */
    private JDialog showDialog() {
        String title = LocalizedStrings.getString(bundle, "all.schedulers.dialog.title");
        dialog = new EscapeDialog(AbstractUserInterface.getMainFrame(), title, true) {
            @Override
            protected void processWindowEvent(WindowEvent e) {
                // The refresh task is stopped before the default closing handling runs, so
                // repaints end when the window goes away.
                if (e.getID() == WindowEvent.WINDOW_CLOSING)
                    refreshTask.requestStop();

                super.processWindowEvent(e);
            }
        };

        JPanel panel = new JPanel(new GridBagLayout());
        Insets insets = AbstractUserInterface.getDefaultInsets();
        panel.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
        dialog.setContentPane(panel);
        GridBagConstraints gbc = new GridBagConstraints();
        
        // createButtonPanel also creates filterPane, newButton and the table, which later steps
        // here rely on.
        JPanel buttonPanel = createButtonPanel();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(buttonPanel, gbc);

        JButton helpButton = new JButton(AbstractUserInterface.HELP_LABEL);
        // A failure to attach help is only logged, so the dialog still opens.
        try {
            AbstractUserInterface.getHelpDialog().enableButtonHelp("scheduledtasks", helpButton);
        }
        catch (Exception ex){
            AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
        }
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(helpButton, gbc);

        JPanel okContainer = new JPanel(new GridLayout(1, 2, 8, 8));
        JButton okButton = new JButton(bundle.getString("button.ok"));
        okButton.addActionListener(new ActionListener() {
            // Stops refreshing, stores sort state, column widths and size, then hides the dialog,
            // which lets showDialog return.
            public void actionPerformed(ActionEvent ev) {
                refreshTask.requestStop();
                saveSettings();
                dialog.setVisible(false);
            }
        });
        okContainer.add(okButton);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0;
        panel.add(okContainer, gbc);
        dialog.pack();
        // With nothing stored, the width falls back to the packed width and the height to 300
        // pixels.
        int width = AbstractApplication.GetApplicationStorage().getInt(DIALOG_WIDTH_KEY, dialog.getSize().width);
        int height = AbstractApplication.GetApplicationStorage().getInt(DIALOG_HEIGHT_KEY, 300);
        dialog.setSize(width, height);
        dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        // Moves focus off the filter field so the New button receives it.
        filterPane.LooseFocus();
        newButton.requestFocus();
        // Created only after the table exists, because each run repaints the table.
        refreshTask = new RefreshTask();
        refreshTask.start();
        dialog.setVisible(true);
        return dialog;
    }

    /**
     * Criterion index 0 is the task type and index 1 the project name. applyFilter switches on
     * GetSelectedCriteria with these same indices, so the two must stay in step. Type is selected
     * at start.
     */
    private JPanel createFilterPanel() {
        filterPane = new FilterComponent(bundle);
        
        filterPane.AddCriteria(LocalizedStrings.getString(bundle, "scheduler.type"), null);
        filterPane.AddCriteria(LocalizedStrings.getString(bundle, "project.name"), null);
        filterPane.SetSelectedIndex(0, 0);
        return filterPane;
    }

    /**
     * Puts the action buttons in grid column 2, one per row from row 0: New, Modify, Remove,
     * Enable, Calendar, then the optional scheduler button at row 5. The filter spans columns 0
     * and 1 of row 0, and the table spans the same columns over rows 1 to 5. Modify, Remove and
     * Enable stay disabled until updateButtons sees a selection.
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 0));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL; // make all buttons the same size
        gbc.insets = new Insets(2, 4, 2, 4);
        newButton = new JButton(LocalizedStrings.getString(bundle, "manager.button.new"));
        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Does nothing while the project reports a running update. Otherwise it opens the
                // template editor with no template and a new JulianDay, then reloads the list when
                // that call returns.
                if ((project != null && project.checkUpdateRunning()))
                    return;

                userInterface.showSchedulerDialog(null, SchedulerDialog.this,
                    new JulianDay());
                reloadTemplates();
            }
        });

        gbc.gridx = 2;
        gbc.gridy = 0;
        buttonPanel.add(newButton, gbc);

        modifyButton = new JButton(LocalizedStrings.getString(bundle, "modify.button"));
        modifyButton.setEnabled(false);
        modifyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // checkCanChange refuses the change when a selected list template covers a project
                // this user cannot access.
                if (!checkCanChange())
                    return;

                editSelected();
            }
        });

        gbc.gridx = 2;
        gbc.gridy++;
        buttonPanel.add(modifyButton, gbc);

        removeButton = new JButton(LocalizedStrings.getString(bundle, "button.remove"));
        removeButton.setToolTipText(LocalizedStrings.getString(bundle, "removescheduler.tooltip"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (!checkCanChange())
                    return;

                removeSelected();
            }
        });

        removeButton.setEnabled(false);
        gbc.gridx = 2;
        gbc.gridy++;
        buttonPanel.add(removeButton, gbc);

        gbc.gridx = 2;
        // gridy is advanced before the button is created, so Enable lands on row 3.
        gbc.gridy++;
        enableButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "item.enable"));
        enableButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if ((project != null && project.checkUpdateRunning()))
                    return;

                if (!checkCanChange())
                    return;

                toggleEnabled();
            }
        });

        enableButton.setEnabled(false);
        buttonPanel.add(enableButton, gbc);

        gbc.gridx = 2;
        gbc.gridy++;
        JButton calendarButton = new JButton(LocalizedStrings.getString(bundle, "calendar.view"));
        calendarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // The calendar gets every loaded template, ignoring the filter, and a JulianDay
                // built from the current Julian month. After it closes, an edited template opens
                // in the editor. A requested new day opens the editor for a new template and then
                // reloads the list. A running update cancels either step.
                CalendarView cv = new CalendarView(dialog, getTemplates(), new JulianDay(
                    new JulianDay().GetJulianMonth()), resultSet);
                cv.Show();
                if (cv.GetEditedTemplate() != null) {
                    if ((project != null && project.checkUpdateRunning()))
                        return;

                    userInterface.showSchedulerDialog(cv.GetEditedTemplate(),
                        SchedulerDialog.this, new JulianDay());
                }

                if (cv.GetCreateJulianDay() != null) {
                    if ((project != null && project.checkUpdateRunning()))
                        return;

                    userInterface.showSchedulerDialog(null, SchedulerDialog.this,
                        cv.GetCreateJulianDay());
                    reloadTemplates();
                }
            }
        });

        buttonPanel.add(calendarButton, gbc);

        // The system scheduler button is created only on Windows when IsWindowsNT returns 1; on
        // other systems schedulerButton stays null.
        if (OsDetector.isWindows() && AbstractApplication.IsWindowsNT() == 1) {
            schedulerButton = new JButton(LocalizedStrings.getString(bundle, "button.scheduler"));
            schedulerButton.setToolTipText(LocalizedStrings.getString(bundle, "sch.tooltip"));
            gbc.gridx = 2;
            gbc.gridy++;
            // The larger top inset separates this button from the ones above it.
            gbc.insets = new Insets(12, 4, 2, 4);
            buttonPanel.add(schedulerButton, gbc);
            schedulerButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    runScheduler();
                }
            });
        }

        // The same constraints object is reused, so gridwidth, fill, weightx and insets are set
        // again explicitly for the filter and the table.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        buttonPanel.add(createFilterPanel(), gbc);

        // add table pane
        CustomScrollPane tablePane = createTablePane();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.gridheight = 5;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        buttonPanel.add(tablePane, gbc);
        return buttonPanel;
    }

    /**
     * Unwraps every loaded template into a new list, ignoring the filter.
     */
    private ArrayList getTemplates() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < templates.size(); i++)
            list.add(((TemplateRow) templates.get(i)).getTemplate());

        return list;
    }

    /**
     * Maps a repeat choice to its localized name. Any other value returns null, which the Repeat
     * cell shows as empty.
     */
    public String getUpdateTypeName(int updateType) {
        switch (updateType) {
        case ScheduleTemplate.SCHEDULER_DAILY:
            return LocalizedStrings.getString(bundle, "scheduler.update.daily");
        case ScheduleTemplate.SCHEDULER_WEEKLY:
            return LocalizedStrings.getString(bundle, "scheduler.update.weekly");
        case ScheduleTemplate.SCHEDULER_MONTHLY:
            return LocalizedStrings.getString(bundle, "scheduler.update.monthly");
        case ScheduleTemplate.SCHEDULER_ONCE:
            return LocalizedStrings.getString(bundle, "scheduler.update.onetime");
        default:
            return null;
        }
    }

    /**
     * Deletes every selected template after a single confirmation. Each one is disabled and
     * written with insertInto and then updateIn before deleteSchedulerTemplate runs. The list is
     * reloaded only once, after the loop, so the row indices stay valid while the loop runs.
     */
    private void removeSelected() {
        if ((project != null && project.checkUpdateRunning()))
            return;

        // The selected rows are view indices and are used directly as filteredTemplates positions.
        int[] rows = table.getSelectedRows();

        if (rows == null || rows.length == 0)
            return;

        int res = JOptionPane.showConfirmDialog(dialog, LocalizedStrings.getString(
                AbstractApplication.getResourceBundle(), "sch.remove.ask"), LocalizedStrings
                .getString(AbstractApplication.getResourceBundle(), "warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (res != JOptionPane.YES_OPTION)
            return;

        for (int i = 0; i < rows.length; i++) {
            ScheduleTemplate template = ((TemplateRow) filteredTemplates.get(rows[i])).getTemplate();
            template.setEnabled(false);
            template.insertInto(AbstractApplication.GetApplicationStorage());
            template.updateIn(AbstractApplication.GetApplicationStorage());
            AbstractApplication.GetApplicationStorage().deleteSchedulerTemplate(template);
        }

        reloadTemplates();
    }

    /**
     * Registers every loaded template with the system task scheduler, including filtered-out ones,
     * using credentials from a login dialog. Each template is cast to TaskScheduler. If addTask
     * fails, the login dialog returns for that same template until it succeeds; cancelling at any
     * prompt skips that template and all later ones. An empty list only shows an error.
     */
    private synchronized void runScheduler() {
        if (templates == null || templates.size() == 0) {
            JOptionPane.showMessageDialog(dialog, LocalizedStrings.getString(bundle,
                    "no.schedulers"), LocalizedStrings.getString(bundle, "warning"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if ((project != null && project.checkUpdateRunning()))
            return;

        LoginDialog ld = new LoginDialog();
        ld.show(dialog);

        if (!ld.isAccepted())
            return;

        for (Iterator i = templates.iterator(); i.hasNext();) {
            TaskScheduler ts = (TaskScheduler) ((TemplateRow) i.next()).getTemplate();
            boolean fail = !ts.addTask(
                    AbstractApplication.GetApplicationStorage(), ld.getUser(), ld.getPassword());

            while (fail) { // endless loop until the user succeed or cancel the dialog
                ld = new LoginDialog();
                ld.show(dialog);

                if (!ld.isAccepted())
                    return;

                fail = !ts.addTask(AbstractApplication.GetApplicationStorage(), ld
                        .getUser(), ld.getPassword());
            }
        }
    }

    public JTable getTable() {
        return table;
    }

    /**
     * Builds the comparator from the stored sort state, sorts whatever filteredTemplates holds,
     * creates the model and the table with its renderers and listeners, and applies stored column
     * widths. It is public and is the entry point for non-editable use, where it must run before
     * setTemplates.
     */
    public CustomScrollPane createTablePane() {
        ReportSettings settings = AbstractApplication.GetApplicationStorage();
        int sortColumn = settings.getInt(SORT_COLUMN_KEY, this.sortColumn);

        comparator = new RowComparator(sortColumn, DEFAULT_SORT_COLUMN,
            COLUMN_COUNT, SORT_STATE_COUNT);

        if (filteredTemplates == null)
            filteredTemplates = new Vector();

        // In editable mode this sorts the rows that reloadTemplates copied in while filterPane was
        // still null.
        Collections.sort(filteredTemplates, comparator);
        tableModel = new TableData();
        table = new JTable(tableModel) {
            // col is a view index, so the project column is found with convertColumnIndexToView.
            // Its full text becomes the tooltip, so names clipped by the column width can still be
            // read.
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
                Component c = super.prepareRenderer(renderer, row, col);

                if (c instanceof JComponent) {
                    JComponent jc = (JComponent) c;

                    if (col == table.convertColumnIndexToView(COLUMN_PROJECT)) {
                        Object value = getValueAt(row, col);
                        if (value instanceof String)
                            jc.setToolTipText((String) value);

                    }
                }

                return c;
            }
        };

        table.setShowVerticalLines(false);
        table.setIntercellSpacing(new Dimension(0, 1));
        // Integer cells are the start date and next run columns; TemplateRow cells are the status
        // column.
        table.setDefaultRenderer(Integer.class, new DateRenderer());
        table.setDefaultRenderer(TemplateRow.getWrapperClass(), new StatusRenderer());
        table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Every selection change re-evaluates which buttons are enabled and the label of the
        // Enable button.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent ev) {
                updateButtons();
            }
        });

        AddressBookDialog.disableEscapeKey(table);
        table.addMouseListener(
            new MouseAdapter() {
                // A double left-click opens the editor for the selected row. In read-only mode
                // clicks do nothing.
                public void mouseReleased(MouseEvent ev) {
                    if (!editable)
                        return;

                    updateButtons();

                    if (ev.getClickCount() > 1 && ev.getButton() == MouseEvent.BUTTON1)
                        editSelected();
                }
            }
        );

        table.addMouseListener(new PopupMenuHandler());
        table.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
            }

            // Buttons are also refreshed after key releases, for example after arrow keys move the
            // selection.
            public void keyReleased(KeyEvent e) {
                updateButtons();
            }
        });

        // header custom rendering
        JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setDefaultRenderer(new HeaderRenderer());
        tableHeader.addMouseListener(new HeaderClickHandler());

        // column width
        int count = tableHeader.getColumnModel().getColumnCount();

        // Before any drag, view order and model order match, so getColumn(i) is model column i and
        // reads the width saveSettings stored under that index. Without a stored value, the
        // current width is kept.
        for (int i = 0; i < count; i++) {
            String key = COLUMN_WIDTH_KEY + i;
            TableColumn column = tableHeader.getColumnModel().getColumn(i);
            column.setPreferredWidth(settings.getInt(key, column.getWidth()));
        }

        CustomScrollPane scrollPane = new CustomScrollPane(table);
        scrollPane.setFocusable(true);
        return scrollPane;
    }

    /**
     * With no selection, getSelectedRow returns -1 and Vector.get(-1) throws
     * ArrayIndexOutOfBoundsException. That exception is caught and the method returns without
     * opening anything. Nothing is reloaded here after the editor returns.
     */
    private void editSelected() {
        if ((project != null && project.checkUpdateRunning()))
            return;

        ScheduleTemplate template = null;

        try {
            int row = table.getSelectedRow();
            template = ((TemplateRow) filteredTemplates.get(row)).getTemplate();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return;
        }

        userInterface.showSchedulerDialog(template, this, new JulianDay());
    }

    /**
     * Reloads all templates from storage, which refilters, resorts and normally fires a change,
     * and then fires one more full data change.
     */
    public void refresh() {
        reloadTemplates();
        tableModel.fireTableDataChanged();
    }

    /**
     * Modify and Enable need exactly one selected row; Remove needs at least one. With one row,
     * the Enable button's label names the action it will take: disable for an enabled template,
     * enable otherwise.
     */
    public void updateButtons() {
        if (!editable)
            return;

        int rows = table.getSelectedRowCount();
        modifyButton.setEnabled(rows == 1);
        removeButton.setEnabled(rows > 0);
        enableButton.setEnabled(rows == 1);

        if (rows == 1) {
            ScheduleTemplate template;
            template = ((TemplateRow) filteredTemplates.get(table
                    .getSelectedRow())).getTemplate();

            if (template.isEnabled())
                enableButton.setText(LocalizedStrings.getString(AbstractApplication
                        .getResourceBundle(), "item.disable"));
            else
                enableButton.setText(LocalizedStrings.getString(AbstractApplication
                        .getResourceBundle(), "item.enable"));
        }
    }

    /**
     * Replaces the loaded templates with the given list, wrapping each in a TemplateRow; a null
     * list leaves it empty. The result is filtered and sorted at once.
     */
    public synchronized void setTemplates(ArrayList templateList) {
        if (templates == null)
            templates = new Vector();
        else {
            templates.clear();
        }

        if (templateList != null) {
            for (Iterator i = templateList.iterator(); i.hasNext();) {
                ScheduleTemplate template = (ScheduleTemplate) i.next();
                TemplateRow row = new TemplateRow(template);
                templates.add(row);
            }
        }

        applyFilter();
    }

    /**
     * Copies each template's isLocked value into its row. StatusRenderer shows this value as the
     * running suffix and compareEnabledState sorts on it. It runs on the event thread through
     * RefreshTask and shares the dialog's lock with the reload and filter methods.
     */
    private synchronized void syncEnabledState() {
        if (templates == null)
            return;

        for (Iterator i = templates.iterator(); i.hasNext();) {
            TemplateRow templateRow = (TemplateRow) i.next();
            templateRow.setEnabledState(templateRow.getTemplate().isLocked());
        }
    }

    /**
     * Rebuilds templates from storage while the main frame shows a wait cursor. For each
     * accessible project name, the id from resultSet is loaded with the flag false; a final call
     * with id -1 and the flag true adds further templates. One HashtableResultSet, fetched once,
     * is passed to every load call. The result is then filtered.
     */
    private synchronized void reloadTemplates() {
        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (templates == null) {
            templates = new Vector();
        }
        else
            templates.clear();
        ArrayList projectsToLoad = AbstractApplication.GetApplicationStorage().getAccessibleProjectNames();
        ArrayList templateArray = new ArrayList();
        HashtableResultSet htrs = AbstractApplication.GetApplicationStorage().getSchedulerTemplatesByProject();

        for (Iterator i = projectsToLoad.iterator(); i.hasNext();) {
            String projectName = (String) i.next();

            AbstractApplication.LoadProjectSchedulers(templateArray, resultSet.GetIdForProjectName(projectName), false,
                AbstractApplication.GetApplicationStorage(), htrs);
        }

        AbstractApplication.LoadProjectSchedulers(templateArray, -1, true,
            AbstractApplication.GetApplicationStorage(), htrs);

        for (Iterator i = templateArray.iterator(); i.hasNext();) {
            ScheduleTemplate template = (ScheduleTemplate) i.next();
            TemplateRow row = new TemplateRow(template);
            templates.add(row);
        }

        applyFilter();
        AbstractUserInterface.getMainFrame().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Rebuilds filteredTemplates from templates. An empty filter text keeps every template;
     * otherwise criterion 0 matches the lowercased type label and criterion 1 the target name. The
     * result is sorted with the current comparator and the model fires a full data change.
     */
    private synchronized void applyFilter() {
        if (filteredTemplates == null)
            filteredTemplates = new Vector();
        else
            filteredTemplates.clear();

        // filterPane is null before the dialog is built, and always in read-only mode. In editable
        // mode the rows are only copied, because the model does not exist yet during construction.
        // In read-only mode they are sorted and fired, which needs createTablePane to have run
        // first.
        if (filterPane == null) {
            filteredTemplates.addAll(templates);

            if (!editable) {
                Collections.sort(filteredTemplates, comparator);
                tableModel.fireTableDataChanged();
            }

            return;
        }

        if (filterPane.GetFilterText().length() == 0) {
            filteredTemplates.addAll(templates);
        }
        else {
            for (Iterator i = templates.iterator(); i.hasNext();) {
                TemplateRow row = (TemplateRow) i.next();
                ScheduleTemplate st = row.getTemplate();

                // Criterion indices follow the order of the AddCriteria calls in
                // createFilterPanel; any other index adds no rows.
                switch (filterPane.GetSelectedCriteria()) {
                case 0: {
                    if (ReportHtmlHelper.matchesExtendedFilter(filterPane,
                            getTypeLabel(st).toLowerCase()))
                        filteredTemplates.add(row);
                    break;
                }

                case 1: {
                    if (matchesFilter(st))
                        filteredTemplates.add(row);
                    break;
                }
                }
            }
        }

        Collections.sort(filteredTemplates, comparator);
        tableModel.fireTableDataChanged();
    }

    /**
     * A priority of -1 marks a template aimed at a project list: the list name is matched as
     * stored, and a list that cannot be found never matches. Any other priority is passed to
     * GetProjectName as the project id, and that name is lowercased before matching.
     */
    private boolean matchesFilter(ScheduleTemplate st) {
        if (st.getPriority() == -1) {
            ProjectList list = AbstractApplication.GetApplicationStorage()
                    .getProjectListById(st.getProjectListId());

            if (list == null)
                return false;

            return ReportHtmlHelper.matchesExtendedFilter(filterPane, list.GetName());
        }

        return ReportHtmlHelper.matchesExtendedFilter(filterPane, resultSet.GetProjectName(st
                .getPriority()).toLowerCase());
    }

    //
    // data model
    //
    class TableData extends AbstractTableModel {
        public int getColumnCount() {
            return COLUMN_KEYS.length;
        }

        /**
         * The row count is the size of the filtered list, so rows hidden by the filter do not
         * appear.
         */
        public int getRowCount() {
            return filteredTemplates.size();
        }

        public String getColumnName(int col) {
            return LocalizedStrings.getString(bundle, COLUMN_KEYS[col]);
        }

        public Class getColumnClass(int col) {
            return COLUMN_CLASSES[col];
        }

        /**
         * Computes each cell from the row's template on every call. The status column hands the
         * TemplateRow itself to StatusRenderer, and the date columns return integers that
         * DateRenderer formats.
         */
        public Object getValueAt(int row, int col) {
            if (filteredTemplates == null)
                return null;

            if (filteredTemplates.size() == 0)
                return null;

            TemplateRow tr = (TemplateRow) filteredTemplates.get(row);
            ScheduleTemplate tmpl = tr.getTemplate();

            switch (col) {
            case COLUMN_TIME:
                // Only hour and minute matter here: year, month and day are set to 0, and the
                // pattern prints 12-hour time. Hour 14 with minute 5 shows as 02:05 followed by
                // the locale's PM marker.
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(0, 0, 0, tmpl.getHour(), tmpl.getMinute());
                Date date = cal.getTime();
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
                return formatter.format(date);

            case COLUMN_START_DATE:
                return tmpl.getStartDate();

            case COLUMN_KIND:
                // A priority of -1 shows the multiple label; any other priority shows the simple
                // label.
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), tmpl.getPriority() == -1 ? "multiple"
                        : "simple");

            case COLUMN_REPEAT:
                return getUpdateTypeName(tmpl.getSchedulerChoice());

            case COLUMN_TYPE:
                return getTypeLabel(tmpl);

            case COLUMN_PROJECT:
                return getTargetName(tmpl);

            case COLUMN_STATUS:
                return tr;

            case COLUMN_NEXT_RUN:
                return tmpl.computeNextRun();
            }
            return null;
        }
    }

    /**
     * Normalized mode 0 uses the dg.title text, 1 the backup.title text and any other value the
     * button.generate text. The Type column and filter criterion 0 both use this label.
     */
    private String getTypeLabel(ScheduleTemplate st) {
        if (st == null)
            return null;

        if (st.getNormalizedMode() == 0)
            return LocalizedStrings.getString(bundle, "dg.title");
        else if (st.getNormalizedMode() == 1)
            return LocalizedStrings.getString(bundle, "backup.title");
        else
            return LocalizedStrings.getString(bundle, "button.generate");
    }

    /**
     * Static so that the static array initializers can call it. An unknown index returns null.
     */
    private static String getColumnKey(int col) {
        switch (col) {
        case COLUMN_PROJECT:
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
        }

        return null;
    }

    /**
     * Returning Integer selects DateRenderer for a column, and TemplateRow's class selects
     * StatusRenderer.
     */
    private static Class getColumnClass2(int col) {
        switch (col) {
        case COLUMN_PROJECT:
            return String.class;
        case COLUMN_STATUS:
            return TemplateRow.getWrapperClass();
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
        }

        return null;
    }

    /**
     * Returns null for a null template or one without an execute command. A template whose
     * priority is not -1 is named through resultSet. One with -1 takes its project list's name, or
     * its own label when the list cannot be found.
     */
    private String getTargetName(ScheduleTemplate tmpl) {
        if (tmpl == null)
            return null;

        if (tmpl.getExecuteCommand() == null)
            return null;

        if (tmpl.getPriority() != -1)
            return resultSet.GetProjectName(tmpl.getPriority());
        else {
            ProjectList list = AbstractApplication.GetApplicationStorage()
                    .getProjectListById(tmpl.getProjectListId());

            if (list == null)
                return tmpl.getLabel();
            else
                return list.GetName();
        }
    }

    /**
     * Formats the integer with ScheduleTemplate.formatDate and takes the table's normal or
     * selection colours.
     */
    private class DateRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // format date
            if (value != null && value instanceof Integer) {
                if (isSelected) {
                    setForeground(SchedulerDialog.this.table.getSelectionForeground());
                    setBackground(SchedulerDialog.this.table.getSelectionBackground());
                }
                else {
                    setForeground(SchedulerDialog.this.table.getForeground());
                    setBackground(SchedulerDialog.this.table.getBackground());
                }

                setText(ScheduleTemplate.formatDate(((Integer) value).intValue()));
            }

            return this;
        }
    }

    /**
     * Orders times by hour, then by minute. For 9:30 against 9:45 the hour difference is 0, so the
     * result is 30 - 45 = -15 and 9:30 sorts first.
     */
    private int compareDates(int h1, int min1, int h2, int min2) {
        int hres = h1 - h2;

        if (hres != 0)
            return hres;

        return min1 - min2;
    }

    /**
     * Flips the enabled flag of the first selected row's template. When it becomes disabled,
     * updateIn writes it and a set old-template flag is cleared. In both directions insertInto
     * then stores it, and the button label and status column are refreshed.
     */
    private void toggleEnabled() {
        int row = table.getSelectedRow();

        if (row == -1)
            return;

        ScheduleTemplate template = ((TemplateRow) filteredTemplates.get(row)).getTemplate();
        template.setEnabled(!template.isEnabled());

        if (!template.isEnabled()) {
            template.updateIn(AbstractApplication.GetApplicationStorage());

            if (template.isOldTemplate())
                template.setOldTemplate(false);
        }

        template.insertInto(AbstractApplication.GetApplicationStorage());
        updateButtons();
        table.repaint();
    }

    /**
     * An existing selection is kept even when the click lands on another row, so the popup then
     * acts on the first selected row. With no selection, the row under the point is selected; a
     * point below the last row returns false and no menu opens.
     */
    private boolean ensureRowSelected(Point p) {
        if (table.getSelectedRow() >= 0)
            return true;

        int row = table.rowAtPoint(p);

        if (row >= 0) {
            table.getSelectionModel().addSelectionInterval(row, row);
        }
        else
            return false;

        return true;
    }

    /**
     * Shows an error and refuses the change when a selected template targets a project list that
     * includes a project this user cannot access.
     */
    private boolean checkCanChange() {
        boolean result = isAllProjectsEditable();

        if (!result) {
            JOptionPane.showMessageDialog(dialog, LocalizedStrings.getString(
                    AbstractApplication.getResourceBundle(), "sch.cannot.change"),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        return result;
    }

    /**
     * Only list templates (priority -1) are checked, and every project in a found list must pass
     * canAccessProject. A list that cannot be found, or an empty selection, passes the check.
     */
    private boolean isAllProjectsEditable() {
        int[] rows = table.getSelectedRows();

        for (int r = 0; r < rows.length; r++) {
            ScheduleTemplate template = ((TemplateRow) filteredTemplates.get(rows[r])).getTemplate();

            if (template.getPriority() != -1)
                continue;

            int projectListId = template.getProjectListId();
            ProjectList list = AbstractApplication.GetApplicationStorage().getProjectListById(projectListId);

            if (list != null) {
                ArrayList projects = list.GetProjects();

                for (Iterator i = projects.iterator(); i.hasNext();) {
                    ProjectListElement element = (ProjectListElement) i.next();

                    if (!AbstractApplication.GetApplicationStorage().canAccessProject(
                            element.GetProjectInformation().GetProjectName()))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Both press and release are checked because platforms differ in which of them reports
     * isPopupTrigger.
     */
    class PopupMenuHandler extends MouseAdapter {
        public void mousePressed(MouseEvent ev) {
            showPopup(ev);
        }

        public void mouseReleased(MouseEvent ev) {
            showPopup(ev);
        }

        private void showPopup(MouseEvent e) {
            if (!editable)
                return;

            if (!e.isPopupTrigger())
                return;

            if (!ensureRowSelected(e.getPoint()))
                return;

            // The menu acts on the first selected row. Its Enable/Disable entry is built from that
            // template's state at the moment the menu opens.
            int row = table.getSelectedRow();
            ScheduleTemplate template = ((TemplateRow) filteredTemplates.get(row)).getTemplate();

            JPopupMenu pm = new JPopupMenu();
            pm.add(new EnableDisableAction(template));

            JMenuItem item = new JMenuItem(LocalizedStrings.getString(bundle, "modify.button"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    if (!checkCanChange())
                        return;

                    editSelected();
                }
            });

            pm.add(item);
            item = new JMenuItem(LocalizedStrings.getString(bundle, "button.remove"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    if (!checkCanChange())
                        return;

                    removeSelected();
                }
            });

            pm.add(item);
            pm.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Captures the target state when the menu is built: enable is the opposite of the template's
     * current flag, and the label names that action. When run, it checks for a running update and
     * checkCanChange, then writes the template the same way toggleEnabled does.
     */
    class EnableDisableAction extends AbstractAction {
        boolean enable;
        ScheduleTemplate mTemplate;

        public EnableDisableAction(ScheduleTemplate st) {
            super();
            enable = !st.isEnabled();
            mTemplate = st;
            putValue(NAME,
                LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    !enable ? "item.disable" : "item.enable"));
        }

        public void actionPerformed(ActionEvent ev) {
            if ((project != null && project.checkUpdateRunning()))
                return;

            if (!checkCanChange())
                return;

            mTemplate.setEnabled(enable);

            if (!enable) {
                mTemplate.updateIn(AbstractApplication.GetApplicationStorage());

                if (mTemplate.isOldTemplate())
                    mTemplate.setOldTemplate(false);
            }

            mTemplate.insertInto(AbstractApplication.GetApplicationStorage());
            table.repaint();
        }
    }

    class HeaderRenderer extends DefaultTableCellRenderer {
        /**
         * Text is centred, with the text placed to the left of the sort icon.
         */
        public HeaderRenderer() {
            setHorizontalAlignment(CENTER);
            setHorizontalTextPosition(LEFT);
        }

        /**
         * Renders a header cell; the sorted column gets an icon showing the sort direction.
         */
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int col
        )
        {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    Font font = header.getFont();

                    // col is a view index, so it is converted to a model index before being
                    // compared with the comparator's leading digit. The icon then depends on
                    // whether the lowest digit is below COLUMN_COUNT.
                    if (table.convertColumnIndexToModel(col)
                            == comparator.getNormalizedDigit(comparator.getState())) {
                        setIcon(comparator.getLowestDigit(comparator.getState()) < COLUMN_COUNT
                            ? AbstractUserInterface.getGotoIcon()
                            : AbstractUserInterface.getOkIcon());
                    }
                    else
                        setIcon(null);

                    setFont(font);
                }
            }

            // A null header value renders as empty text. The look-and-feel header border keeps the
            // cell matching other headers.
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    /**
     * Enabled templates show the enabled text in dark green, with the running suffix when the
     * row's cached isLocked value is true. Disabled templates, or a row without a template, show
     * the disabled text in dark red. Selected rows use the table's selection colours instead.
     */
    private class StatusRenderer extends DefaultTableCellRenderer {
        private final String kEnableStr =
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "item.enabled");
        private final String kDisableStr =
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "item.disabled");
        private final String kIsRunningStr = " (" +
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "is.running") + ")";

        public StatusRenderer() {
            super();
        }

        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column
        )
        {
            TemplateRow templateRow = (TemplateRow) value;

            if (templateRow != null && templateRow.getTemplate() != null &&
                    templateRow.getTemplate().isEnabled())
            {
                if (templateRow.isEnabledState())
                    setText(kEnableStr + kIsRunningStr);
                else
                    setText(kEnableStr);

                if (isSelected) {
                    setForeground(SchedulerDialog.this.table.getSelectionForeground());
                    setBackground(SchedulerDialog.this.table.getSelectionBackground());
                }
                else {
                    setBackground(SchedulerDialog.this.table.getBackground());
                    setForeground(Color.GREEN.darker());
                }
            }
            else {
                setText(kDisableStr);

                if (isSelected) {
                    setForeground(SchedulerDialog.this.table.getSelectionForeground());
                    setBackground(SchedulerDialog.this.table.getSelectionBackground());
                }
                else {
                    setBackground(SchedulerDialog.this.table.getBackground());
                    setForeground(Color.RED.darker());
                }
            }

            return this;
        }
    }

    class RowComparator extends RadixComparator {
        /**
         * Keys for compareEnabledState, compared as strings. Since d < e < er, ascending order is
         * disabled, then enabled, then enabled and running.
         */
        private static final String STATE_ENABLED = "e";
        private static final String STATE_ENABLED_RUNNING = "er";
        private static final String STATE_DISABLED = "d";

        RowComparator(int state, int defaultDigit, int radix, int halfStateCount) {
            super(state, defaultDigit, radix, halfStateCount);
        }

        /**
         * digit is the model column index. The arguments are either both TemplateRow or both cast
         * to ScheduleTemplate, and a null template compares equal to anything.
         */
        @Override
        public int compareDigit(Object left, Object right, int digit) {
            ScheduleTemplate tl = null, tr = null;

            if (left instanceof TemplateRow && right instanceof TemplateRow) {
                tl = ((TemplateRow) left).getTemplate();
                tr = ((TemplateRow) right).getTemplate();
            }
            else {
                tl = (ScheduleTemplate) left;
                tr = (ScheduleTemplate) right;
            }

            if (tl == null || tr == null)
                return 0;

            switch (digit) {
            case COLUMN_TIME:
                return compareDates(tl.getHour(), tl.getMinute(), tr.getHour(), tr.getMinute());

            case COLUMN_START_DATE:
                // Plain integer difference of the stored dates; the next run column is compared
                // the same way.
                return tl.getStartDate() - tr.getStartDate();

            case COLUMN_KIND: {
                // A project template maps to 1 and a list template (negative priority) to -1. The
                // difference is therefore -2, 0 or 2, so list templates sort first.
                int kind = tl.getPriority() >= 0 ? 1 : -1;
                kind -= tr.getPriority() >= 0 ? 1 : -1;
                return kind;
            }

            case COLUMN_TYPE: {
                // Difference of normalized modes, in the same 0, 1, other order that getTypeLabel
                // uses.
                return (tl.getNormalizedMode() - tr.getNormalizedMode());
            }

            case COLUMN_REPEAT:
                // Compares the localized names, so the order follows the current language rather
                // than the numeric choice values.
                return getUpdateTypeName(tl.getSchedulerChoice()).compareTo(
                    getUpdateTypeName(tr.getSchedulerChoice()));

            case COLUMN_PROJECT: {
                String leftProject = getTargetName(tl);
                String rightProject = getTargetName(tr);

                // Comparison ignores case. A null target name, which getTargetName returns when
                // there is no execute command, sorts before any name.
                if (leftProject == null || rightProject == null)
                    return (leftProject == null ? 0 : 1) - (rightProject == null ? 0 : 1);

                return leftProject.compareToIgnoreCase(rightProject);
            }

            case COLUMN_STATUS: {
                return compareEnabledState(left, right);
            }

            case COLUMN_NEXT_RUN:
                return tl.computeNextRun() - tr.computeNextRun();
            }

            return 0;
        }

        /**
         * Pairs of rows compare by the three string keys. Bare templates fall back to enabled as 1
         * and disabled as 0, so a disabled template sorts before an enabled one.
         */
        private int compareEnabledState(Object left, Object right) {
            if (left instanceof TemplateRow && right instanceof TemplateRow) {
                TemplateRow tl = (TemplateRow) left;
                TemplateRow tr = (TemplateRow) right;

                String leftStr = null;
                if (tl.getTemplate().isEnabled()) {
                    if (tl.isEnabledState())
                        leftStr = STATE_ENABLED_RUNNING;
                    else
                        leftStr = STATE_ENABLED;
                }
                else
                    leftStr = STATE_DISABLED;

                String rightStr = null;
                if (tr.getTemplate().isEnabled()) {
                    if (tr.isEnabledState())
                        rightStr = STATE_ENABLED_RUNNING;
                    else
                        rightStr = STATE_ENABLED;
                }
                else
                    rightStr = STATE_DISABLED;

                return leftStr.compareTo(rightStr);
            }

            ScheduleTemplate tl = (ScheduleTemplate) left;
            ScheduleTemplate tr = (ScheduleTemplate) right;

            if (tl == null || tr == null)
                return 0;

            return (tl.isEnabled() ? 1 : 0) - (tr.isEnabled() ? 1 : 0);
        }
    }

    class HeaderClickHandler extends MouseAdapter {
        /**
         * Clicking the column that already leads the sort calls normalize on the comparator; any
         * other column is pushed onto it. The rows are then resorted, the model fires a change
         * covering every row, and updateButtons brings the buttons in line with the resulting
         * selection.
         */
        public void mouseClicked(MouseEvent ev) { // implement column sort
            // get column index
            TableColumnModel columnModel = table.getColumnModel();
            int viewIndex = columnModel.getColumnIndexAtX(ev.getX());
            int modelIndex = table.convertColumnIndexToModel(viewIndex);

            // A click outside every column maps to -1 and is ignored.
            if (ev.getClickCount() < 1 || modelIndex == -1) {
                return;
            }

            // check table data
            if (tableModel == null) {
                return;
            }

            if (modelIndex == comparator.getNormalizedDigit(comparator.getState())) {
                comparator.normalize();
            }
            else {
                comparator.push(modelIndex);
            }

            // view changed, so repaint table's header
            table.getTableHeader().repaint();

            // sort data so that digit ends up on top
            Collections.sort(filteredTemplates, comparator);

            // refresh the view
            tableModel.fireTableChanged(new TableModelEvent(tableModel));
            updateButtons();

            JTableHeader h = (JTableHeader) ev.getSource();
            h.repaint();
        }
    }

    /**
     * Pairs a template with a cached copy of its isLocked value. The copy is taken at construction
     * and refreshed by syncEnabledState; a null template gives false.
     */
    static class TemplateRow {
        private ScheduleTemplate template;
        private boolean enabledState;
        private static Class wrapperClass;

        public TemplateRow(ScheduleTemplate st) {
            template = st;
            enabledState = template != null ? template.isLocked() : false;
        }

        /**
         * Builds a throwaway row with a null template once, just to obtain this class. Both the
         * column class table and the renderer registration use it.
         */
        public static Class getWrapperClass() {
            if (wrapperClass == null)
                wrapperClass = new TemplateRow(null).getClass();

            return wrapperClass;
        }

        public void setEnabledState(boolean enabledState) {
            this.enabledState = enabledState;
        }

        public boolean isEnabledState() {
            return enabledState;
        }

        public ScheduleTemplate getTemplate() {
            return template;
        }
    }

    /**
     * Each run syncs the lock flags and repaints on the event thread, posting the work there
     * through invokeLater when called from another thread. Started in showDialog and stopped with
     * requestStop on OK or window closing.
     */
    private class RefreshTask extends RepeatingTask {
        public RefreshTask() {
        }

        @Override
        protected void performTask() {
            if (EventQueue.isDispatchThread())
                refreshOnEdt();
            else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshOnEdt();
                    }
                });
            }
        }

        private void refreshOnEdt() {
            syncEnabledState();
            table.repaint();
        }
    }

    /**
     * Sub-menus are hidden on Mac. FilterData is overridden so that every filter change reruns
     * applyFilter on the loaded templates.
     */
    class FilterComponent extends ExtendedFilterPane {
        public FilterComponent(ResourceBundle bundle) {
            super(bundle);
            SetSubMenusVisible(!OsDetector.isMac());
        }

        public void FilterData() {
            applyFilter();
        }

        public void LooseFocus() {
            super.LooseFocus();
        }
    }
}
