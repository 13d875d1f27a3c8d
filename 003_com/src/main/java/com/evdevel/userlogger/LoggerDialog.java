/*
 * Shows logged user events in a modal dialog: a sortable table, optional month, day and event-type
 * filters, a description pane for the selected row, and a child dialog for one record. A
 * constructor calls Init, which builds the widgets. Show then sizes the dialog from stored
 * settings, restores saved preferences, fills the month combo and makes the dialog visible.
 * Changing the day or type filter runs BuildLoggerTable, whose background Task fills mResults
 * under mRefreshLock, sorts it with LogEventComparator and passes a copy to the table model on the
 * event thread. Closing the dialog saves the sort state, column widths, window size and divider
 * position. In one-project mode the project column and most panels are left out.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.Task;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.SystemHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class LoggerDialog extends EscapeDialog
    {
    /**
     * Static, so every LoggerDialog shares it. Only one background query at a time can clear, fill
     * and sort mResults, so two refreshes never write the same list at once.
     */
    private static final Object mRefreshLock            = new Object ();

    private JCheckBox mLogByEmailCheck;
    private JButton mEditLogEmailsButton;

    private LogByEmailDialog mLoggerEmailDialog;

    private JPanel mDialogPanel;
    private JSplitPane mSplitPane;

    private String mProjectName;

    private ResourceBundle mStrBundle;

    private JComboBox mMonthCombo, mDaysCombo;         //month combo box

    private Window mParent;

    /**
     * Set once in Init. When true, the table drops the project column, and BuildUI leaves out the
     * filter row, the split pane, the description pane and the buttons panel. The fields those
     * parts would set stay null.
     */
    private boolean mForOneProject;

    private JButton mOkButton;
    private JButton mUpButton, mDownButton;
    private JButton mHelpButton;

    private JTable mLoggerTable;
    private LoggerTableModel mLoggerTableModel;
    private JTextPane mEventDescriptTextPane;
    /**
     * A buffer reused by every query. BuildLoggerTable's task clears and refills it while holding
     * mRefreshLock. UpdateModel sorts it in place, and the table model then copies it.
     */
    private ArrayList mResults;

    private HelpDialog mHelpDialog;

    public static final String kColumnWidth             = "Logger.ColumnWidth";
    /**
     * Entries are resource keys passed to LocalizedStrings, indexed by model column. The class
     * arrays below run parallel to them, so getColumnClass(i) describes the same column as
     * getColumnName(i) in each mode.
     */
    private static final String[] kColumnName           = new String[]{"type", "event.source", "project.name", "time"};
    private static final String[] kWithoutPrjColumnName = new String[]{"type", "event.source", "time"};
    public static final Class[] kColumnClass            = new Class[]{Integer.class, Integer.class, String.class, Long.class};
    public static final Class[] kWithoutPrjColumnClass  = new Class[]{Integer.class, Integer.class, Long.class};

    /**
     * These configure LogEventComparator. The header code reads the comparator's state one
     * base-kSortCriteriaBase digit at a time. With four columns the base is 8, so a digit runs
     * from 0 to 7. HeaderRenderer shows one icon for a lowest digit below kSortCriteriaCount (4)
     * and another icon for digits 4 to 7.
     */
    private static final int kSortCriteriaCount         = kColumnName.length;
    private static final int kSortCriteriaBase          = 2 * kColumnName.length;
    private static final int kSortCriteriaLevel         = 3;

    public static final String kSortByColumn            = "Logger.SortByColumn";
    /**
     * Default stored sort state is 0*8*8 + 3*8 + 3 = 27, whose base-8 digits are 0, 3, 3. Digit 3
     * is the index of the time column in the four-column layout.
     */
    public static final int kSortByColumnDefault        = 0 * kSortCriteriaBase * kSortCriteriaBase +
                                                          3 * kSortCriteriaBase + 3;

    private LogEventComparator mComparator;

    /**
     * Preference keys that SavePrefs writes the month and day selections under.
     */
    public static final String kSelMonth                = "LoggerDialog.SelMonth";
    public static final String kSelDay                  = "LoggerDialog.SelDay";

    private LoggerRecordDialog mRecordDialog;

    public static final String kLineSeparator = ReportHtmlHelper.LINE_SEPARATOR;

    /**
     * Keys and defaults for the divider position and the window size. BuildUI and SetDialog read
     * them, and SavePrefs writes them back. With nothing stored, the window is 700 by 480 pixels
     * and the divider sits 260 pixels down.
     */
    private static final String kSplitterLocation       = "Logger.kSplitterLocation";
    private static final int kDefaultSplitterLocation   = 260;
    private static final String kWindowWidth            = "Logger.kWindowWidth";
    private static final int kDefaultWindowWidth         = 700;
    private static final String kWindowHeight           = "Logger.kWindowHeight";
    private static final int kDefaultWindowHeight       = 480;

    /**
     * Maps each YearMonth to an ArrayList of JulianDay values. InitMonths builds it the first time
     * it is needed. The kAllYearsAndMonths key maps to kAllYearAndMonthsDays, which holds every
     * stored day.
     */
    HashMap mYearMonthToDay;

    /**
     * Both stay -1 when the three-argument Frame constructor or the Dialog constructor is used.
     * Any other value goes straight to queryLogs, and GetFilterPanel then hides the month and day
     * combos.
     */
    private long mProjectStartAt = -1;
    private long mMultiStartAt   = -1;

    /**
     * Sentinel "all days" item. JulianDayRenderer recognises mDay == -1 and shows the localized
     * "all" label. FillDaysCombo always adds it first.
     */
    private static JulianDay kAllDay = new JulianDay(-1);

    /**
     * Sentinel "all months" key with year 0 and month -1. YearMonth.toString renders it as the
     * localized "all" label, and FillMonths always adds it first.
     */
    private static YearMonth kAllYearsAndMonths = new YearMonth(0, -1);
    /**
     * Static, so every dialog shares it. InitMonths clears and refills it whenever a dialog builds
     * its own month map.
     */
    private static ArrayList kAllYearAndMonthsDays;
    static {
        kAllYearAndMonthsDays = new ArrayList();
    }

    /**
     * While false, ComboSelectionListener ignores combo changes. FillMonths clears it only when
     * asked to block selection, so removing and re-adding items does not start queries.
     */
    private boolean mTriggerSelection = true;

    /**
     * Loaded from the system class path when the class loads. The type cell renderer and the type
     * filter choose among these by event type.
     */
    public static final ImageIcon kInfoIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/information.png"));
    public static final ImageIcon kWarningIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/warning.png"));
    public static final ImageIcon kErrorIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/error.png"));
    private static final ImageIcon kAllIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/all_urls.png"));

    /**
     * Built once by BuildTypeFilter. The type code of its selected TypeFilterItem goes into every
     * query.
     */
    private JComboBox mTypeFilter;

    /**
     * Frame-parented modal constructor that also stores two start times for later queries. Init
     * builds the UI, so the dialog is usable right after construction but stays hidden until Show.
     */
    public LoggerDialog (Frame parent, HelpDialog helpDialog,
                         boolean forOneProject, long startAt,
                         long multiStartAt){
        super(parent, true);

        mParent = parent;
        mProjectStartAt = startAt;
        mMultiStartAt = multiStartAt;

        Init(helpDialog, forOneProject);
    }

    /**
     * Passes -1 for both start times, which keeps the month and day filters visible.
     */
    public LoggerDialog (Frame parent, HelpDialog helpDialog, boolean forOneProject){
       this(parent, helpDialog, forOneProject, -1L, -1L);
    }

    /**
     * Dialog-parented variant. The start times keep their -1 field defaults.
     */
    public LoggerDialog(Dialog parent, HelpDialog helpDialog, boolean forOneProject){
        super(parent, true);
        mParent = parent;
        Init(helpDialog, forOneProject);
    }

    /**
     * @return Logger dialog content pane
     */
    public JPanel GetPanel (){
       return mDialogPanel;
    }

    /**
     * Sizes the dialog, loads the saved settings and shows it
     */
    public void Show (){
        // SetDialog must come first. InitAndDisplay ends in ShowDialog, and the dialog is modal,
        // so sizing it afterwards would be too late.
        SetDialog();
        InitAndDisplay();
    }

    public void SetProjectName (String projectName){
        mProjectName = projectName;
    }

    /**
     * Ignores any index outside 0 to rowCount - 1, such as the -1 that GetSelectedRow returns with
     * no selection. Otherwise it scrolls the row into view and selects it, and the selection
     * listener then refreshes the description pane.
     */
    public void RestoreRowSelection (int rowIndex){
        if (rowIndex < 0 || rowIndex >= mLoggerTable.getModel().getRowCount()){
            return;
        }

        Rectangle rect = mLoggerTable.getCellRect(rowIndex, 0, true);
        if (rect != null){
            mLoggerTable.scrollRectToVisible(rect);
            mLoggerTable.setRowSelectionInterval(rowIndex, rowIndex);
        }
    }

    public int GetSelectedRow (){
        return mLoggerTable.getSelectedRow();
    }

    /**
     * A null list clears the table. Otherwise the caller's list is sorted in place, with the
     * comparator's descending flag taken from the mode. The model then copies it into its own
     * list, so later changes to the caller's list do not reach the table.
     */
    public void FillModel (ArrayList data){
        if (data == null){
            mLoggerTableModel.SetData((AbstractList) Collections.EMPTY_LIST);
            mLoggerTableModel.fireTableDataChanged();
            return;
        }

        mComparator.setDescending(mForOneProject);
        Collections.sort(data, mComparator);
        mLoggerTableModel.SetData(data);
        mLoggerTableModel.fireTableDataChanged();
    }

   /**
    * Called when pressing Escape
    */
    protected void DoEscape (){
        DoClose();
    }
    
    /**
     * WINDOW_CLOSING runs DoClose first so the preferences get saved, then hands the event to the
     * standard window handling.
     */
    protected void processWindowEvent (WindowEvent evt){
        if (evt.getID () == WindowEvent.WINDOW_CLOSING){
            DoClose();
        }

        super.processWindowEvent (evt);
    }

   /**
    * Adjusts the dialog settings such as size, location etc.
    */
    private void SetDialog (){
        // pack lays out the components. setSize then replaces the packed size with the stored
        // width and height, defaulting to 700 by 480.
        pack();

        Dimension dimension = new Dimension();
        ReportSettings properties = AbstractApplication.GetApplicationStorage();
        dimension.width = properties.getInt(kWindowWidth, kDefaultWindowWidth);
        dimension.height = properties.getInt(kWindowHeight, kDefaultWindowHeight);
        setSize(dimension);

        setLocationRelativeTo(mParent);
    }

    /**
     * Records the mode and the help dialog and loads the resource bundle before BuildUI, because
     * building reads all three. Any exception while building is logged as severe, and the
     * constructor returns a partly built dialog instead of throwing.
     */
    private void Init (HelpDialog helpDialog, boolean forOneProject){
        mForOneProject = forOneProject;

        mHelpDialog = helpDialog;
        mStrBundle = AbstractApplication.getResourceBundle();

        try{
            mDialogPanel = (JPanel)this.getContentPane();

            setTitle (LocalizedStrings.getString(mStrBundle, "events.viewer.title"));

            BuildUI(forOneProject);
            mRecordDialog = new LoggerRecordDialog(this);
        }catch (Exception ex){
            AbstractApplication.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    private void BuildUI (boolean forOneProject){
        mDialogPanel.setLayout (new BorderLayout());
        // Only multi-project mode gets the filter row with the month, day, type and email
        // controls.
        if (!forOneProject){
            mDialogPanel.add (GetFilterPanel(), BorderLayout.NORTH);
        }

        // In multi-project mode the table and the description pane share a vertical split. The
        // divider position comes from settings, and a resize weight of 0.5 gives each side half of
        // any extra height.
        if (!forOneProject) {
            mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            mSplitPane.add(GetEventsPanel(forOneProject));
            mSplitPane.add(GetEventDescriptionPanel());

            ReportSettings properties = AbstractApplication.GetApplicationStorage();
            int splitterLocation = properties.getInt(kSplitterLocation, kDefaultSplitterLocation);
            mSplitPane.setDividerLocation(splitterLocation);
            mSplitPane.setDividerSize(6);
            mSplitPane.setResizeWeight(0.5);
            mSplitPane.setOneTouchExpandable(true);

            mDialogPanel.add(mSplitPane, BorderLayout.CENTER);

            mDialogPanel.add(GetButtonsPanel(forOneProject), BorderLayout.SOUTH);
        }else{
            // One-project mode shows only the table: no description pane, navigation buttons or
            // Close button.
            JComponent panel = GetEventsPanel(forOneProject);
            mDialogPanel.add(panel, BorderLayout.CENTER);
        }
    }

    /**
     * Fetches the selected event's description from AbstractApplication, keyed by the event's
     * timestamp. It returns quietly when nothing is selected, when GetRow returns null for the
     * row, or when there is no description pane, as in one-project mode.
     */
    private void DoRefreshDescriptionPanel (){
        int selectedRow = mLoggerTable.getSelectedRow();
        if (selectedRow == - 1){
            return;
        }

        LogEvent loggerRecord = mLoggerTableModel.GetRow(selectedRow);
        if (loggerRecord == null || mEventDescriptTextPane == null){
            return;
        }

        mEventDescriptTextPane.setText(AbstractApplication.GetLogEventDescription(loggerRecord.timestamp));
    }

    private JPanel GetLogByEmailPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);

        mLogByEmailCheck = new JCheckBox(LocalizedStrings.getString(mStrBundle, "pref.log.by.email"));
        // Checking the box requires both an email address and a mail server from
        // GetEmailAndServer. If either is an empty string, the user is warned, the preferences
        // window opens at page index 1, the box is unchecked and the method returns early.
        // Otherwise the Edit button's enabled state follows the box.
        mLogByEmailCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = mLogByEmailCheck.isSelected();
                if (selected){
                    String email = null;
                    String server = null;
                    String[] emailAndServer = AbstractApplication.GetEmailAndServer();
                    email = emailAndServer[0];
                    server = emailAndServer[1];
                    if (email.length() == 0 || server.length() == 0){
                        String message = LocalizedStrings.getString(mStrBundle, "emails.warning.text");
                        String title = LocalizedStrings.getString(mStrBundle, "warning");


                        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
                        AbstractUserInterface.getInstance().DisplayNewPreferences(1);
                        mLogByEmailCheck.setSelected(false);
                        return;
                    }
                }
                mEditLogEmailsButton.setEnabled(selected);
            }
        });
        

        panel.add(mLogByEmailCheck, c);

        c.gridx = 1;
        mEditLogEmailsButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.edit"));
        mEditLogEmailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // mLoggerEmailDialog is set at the end of GetLogByEmailPanel, before this listener
                // can receive a click.
                mLoggerEmailDialog.Show();
            }
        });
        panel.add(mEditLogEmailsButton, c);
        
        mLoggerEmailDialog = new LogByEmailDialog(this);

        return panel;
    }

    /**
     * Builds the top row. Month, day and type filters go on the west side and the email-logging
     * controls on the east. The month and day combos and their listeners are created even when the
     * combos are not shown, because other methods read their selections.
     */
    private JPanel GetFilterPanel (){
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.weightx = 2;
        JPanel subpanel = new JPanel(new GridBagLayout());
        JPanel subpanelWrapper = new JPanel(new BorderLayout());
        panel.add(subpanelWrapper, constraints);
        subpanelWrapper.add(subpanel, BorderLayout.WEST);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(4, 4, 4, 4);

        mMonthCombo = new JCombo();
        mDaysCombo = new JCombo();
        // The day combo needs JulianDayRenderer to label the sentinel. The month listener (true)
        // rebuilds the day list, and the day listener (false) runs a query.
        mDaysCombo.setRenderer(new JulianDayRenderer());
        mMonthCombo.addItemListener(new ComboSelectionListener(true));
        mDaysCombo.addItemListener(new ComboSelectionListener(false));
        JLabel label;

        // The date filters appear only when both start times are -1. Otherwise a fixed localized
        // label takes their place.
        boolean showFilter = (mProjectStartAt == -1) && (mMultiStartAt == -1);
        if (showFilter) {
            label = new JLabel(LocalizedStrings.getString (mStrBundle, "month") + ":");
            c.insets = new Insets(4,2,4,2);

            subpanel.add (label, c);
            ++c.gridx;
            subpanel.add (mMonthCombo, c);

            ++c.gridx;
            subpanel.add (new JLabel(LocalizedStrings.getString (mStrBundle, "date") + ":"), c);

            ++c.gridx;
            subpanel.add (mDaysCombo, c);
            ++c.gridx;
        } else {
            subpanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "logs.for.update")), c);
            ++c.gridx;
        }

        // The type filter and the email panel are added in both branches.
        BuildTypeFilter();
        subpanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "type") + ":"), c);
        ++c.gridx;
        subpanel.add(mTypeFilter, c);

        ++c.gridx;
        subpanelWrapper.add(GetLogByEmailPanel(), BorderLayout.EAST);
        return panel;
    }

   /**
    * @return Description of the selected event panel
    */
    private JPanel GetEventDescriptionPanel (){
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(mStrBundle, "event.descr.title")));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 2;
        constraints.weighty = 2;
        constraints.gridwidth = 2;

        mEventDescriptTextPane = new JTextPane();
        mEventDescriptTextPane.setEditable(false);

        panel.add(new CustomScrollPane(mEventDescriptTextPane), constraints);

        return panel;
    }

    /**
     * Creates the model, the table, the renderers and the comparator for the chosen mode. Column 0
     * uses the icon-and-text type renderer. The other columns use LoggerCellRenderer, which is
     * told the mode so it can map view columns to the four-column numbering.
     */
    private JComponent GetEventsPanel (boolean forOneProject){
        mLoggerTableModel = new LoggerTableModel(forOneProject);
        mLoggerTable = new JTable(mLoggerTableModel);
        mLoggerTable.getTableHeader().setReorderingAllowed(false);
        mLoggerTable.setShowVerticalLines(false);

        LoggerCellRenderer loggerCellRenderer  = new LoggerCellRenderer(forOneProject);
        // One-project mode has only columns 0 to 2, so column 3 gets a renderer only in
        // multi-project mode.
        mLoggerTable.getColumnModel().getColumn(2).setCellRenderer(loggerCellRenderer);
        mLoggerTable.getColumnModel().getColumn(1).setCellRenderer(loggerCellRenderer);
        if (!forOneProject) {
            mLoggerTable.getColumnModel().getColumn(3).setCellRenderer(loggerCellRenderer);
        }

        LoggerTypeCellRenderer loggerTypeCellRenderer = new LoggerTypeCellRenderer();
        mLoggerTable.getColumnModel().getColumn(0).setCellRenderer(loggerTypeCellRenderer);

        ReportSettings properties = AbstractApplication.GetApplicationStorage();
        // The stored sort state is used only in multi-project mode. One-project mode always starts
        // from state 3.
        int sortCriterion = properties.getInt(kSortByColumn, kSortByColumnDefault);
        if (!forOneProject) {
            mComparator = new LogEventComparator(
                    sortCriterion, kSortCriteriaLevel,
                    kSortCriteriaCount, kSortCriteriaBase);
        } else {
            mComparator = new LogEventComparator(
                    3, kSortCriteriaLevel,
                    kSortCriteriaCount, kSortCriteriaBase);
        }

        JTableHeader tableHeader = mLoggerTable.getTableHeader();
        tableHeader.setDefaultRenderer(new HeaderRenderer());
        // Clicking the header re-sorts the table. Clicking the table opens details or a popup
        // menu. A change of selection refreshes the description pane.
        tableHeader.addMouseListener (new HeaderSortListener());
        mLoggerTable.addMouseListener(new TableMouseListener());
        mLoggerTable.getSelectionModel().addListSelectionListener(new DescriptionSelectionListener());

        // Reads the mForOneProject field, which Init sets before BuildUI, so it has the same value
        // as the parameter.
        if (!mForOneProject) {
            AbstractUserInterface.setupTable(mLoggerTable);
        }

        CustomScrollPane scrollPane = new CustomScrollPane(mLoggerTable);
        scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        JPanel panel = null;
        // Multi-project mode wraps the scroll pane in a padded GridBag panel. One-project mode
        // returns the scroll pane itself.
        if (!forOneProject) {
            panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets = new Insets(0, 4, 0, 4);
            c.weightx = 2.0;
            c.weighty = 2.0;
            c.fill = GridBagConstraints.BOTH;
            panel.add(scrollPane, c);
            return panel;
        } else {
            return scrollPane;
        }
    }

    /**
     * Builds the bottom row: a Help button on the west (multi-project mode only), and the up and
     * down arrows plus Close on the east. A failure to wire up help is logged at INFO and the
     * panel is still built.
     */
    private JPanel GetButtonsPanel (boolean forOneProject){
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(8, 4, 4, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 2;

        if (!forOneProject) {
            JPanel hPane = new JPanel(new BorderLayout());
            mHelpButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.help"));

            try {
                mHelpDialog.enableButtonHelp("applicationlogger", mHelpButton);
            } catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage(), e);
            }

            hPane.add(mHelpButton, BorderLayout.WEST);
            panel.add(hPane, constraints);
        }

        URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/uparrow.png");
        mUpButton = CreateNavButton(new ImageIcon(imageURL), new ActionListener() {
            public void actionPerformed (ActionEvent event){
                DoNavButtonAction(true);
            }
        });
        JPanel navigationPanel = new JPanel(new FlowLayout());
        navigationPanel.add(mUpButton);

        imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/downarrow.png");
        mDownButton = CreateNavButton(new ImageIcon(imageURL), new ActionListener() {
            public void actionPerformed (ActionEvent event){
                DoNavButtonAction(false);
            }
        });
        navigationPanel.add(mDownButton);
        navigationPanel.add(Box.createGlue());

        if (!forOneProject) {
            mOkButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.close"));
            mOkButton.addActionListener (new ActionListener(){
                public void actionPerformed (ActionEvent event){
                    DoClose();
                }
            });

            navigationPanel.add(mOkButton);
        }

        ++constraints.gridx;
        constraints.anchor = GridBagConstraints.EAST;
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(navigationPanel, BorderLayout.EAST);
        panel.add(eastPanel, constraints);

        return panel;
    }

    /**
     * Clears the description text, hides the dialog and then saves the preferences. SavePrefs
     * reads the size and the divider position, which the dialog keeps after hiding.
     */
    private void DoClose (){
        mEventDescriptTextPane.setText("");
        HideDialog();
        SavePrefs();
    }

    /**
     * Moves the selection one row. With 5 rows and row 4 selected, down does nothing. With row 2
     * selected, up selects row 1. With no selection (-1), neither arrow acts. The new selection
     * also fires DescriptionSelectionListener, and the description is set here directly as well.
     */
    private void DoNavButtonAction (boolean upArrowPressed){
        int selectedRow = mLoggerTable.getSelectedRow();

        if (!upArrowPressed){
            if (selectedRow == mLoggerTable.getRowCount() - 1 || selectedRow == -1){
                return;
            }
            ++selectedRow;
        }else{
            if (selectedRow == 0 || selectedRow == -1){
                return;
            }
            --selectedRow;
        }

        LogEvent loggerRecord = mLoggerTableModel.GetRow(selectedRow);
        if (loggerRecord != null){
            ScrollTableToRow(selectedRow);
            mEventDescriptTextPane.setText(AbstractApplication.GetLogEventDescription(loggerRecord.timestamp));
        }
    }

    /**
     * Same scroll-and-select as RestoreRowSelection but with no range check. Callers pass an index
     * they have already bounded.
     */
    private void ScrollTableToRow (int rowIndex){
        Rectangle rect = mLoggerTable.getCellRect(rowIndex, 0, true);
        if (rect != null){
            mLoggerTable.scrollRectToVisible(rect);
            mLoggerTable.setRowSelectionInterval(rowIndex, rowIndex);
        }
    }

    /**
     * Minimum, maximum and preferred sizes are all 24 by 22, so the layout cannot stretch the icon
     * buttons.
     */
    private JButton CreateNavButton (ImageIcon icon, ActionListener actionListener){
        JButton button = new JButton(icon);
        button.setIconTextGap(0);
        button.setMinimumSize(new Dimension(24, 22));
        button.setMaximumSize(new Dimension(24, 22));
        button.setPreferredSize(new Dimension(24, 22));

        button.addActionListener(actionListener);

        return button;
    }

    /**
     * Any exception from casting or parsing the combo selections is swallowed, so the rest of the
     * settings still get saved. Column widths are stored per model index under kColumnWidth plus
     * the index; for example, the type column's width goes under Logger.ColumnWidth0.
     */
    private void SavePrefs (){
        ReportSettings properties = AbstractApplication.GetApplicationStorage();

        try{
            properties.setInt(kSelMonth, Integer.parseInt((String) mMonthCombo.getSelectedItem()));
            properties.setInt(kSelMonth, Integer.parseInt((String) mDaysCombo.getSelectedItem()));
        }catch (Exception ex){}

        properties.setInt(kSortByColumn, mComparator.getState());
        JTableHeader tableHeader = mLoggerTable.getTableHeader();
        int columnCount = tableHeader.getColumnModel().getColumnCount();

        for (int i = 0; i < columnCount; i++){
            // Column reordering is switched off in GetEventsPanel, so the view index here equals
            // i.
            int viewIndex  = mLoggerTable.convertColumnIndexToView(i);
            TableColumn column = tableHeader.getColumnModel().getColumn(viewIndex);
            properties.setInt(kColumnWidth + i, column.getWidth());
        }

        properties.setBoolean("LogSendByEmail", mLogByEmailCheck.isSelected());

        Dimension size = getSize();
        properties.setInt(kWindowWidth, size.width);
        properties.setInt(kWindowHeight, size.height);

        if (mSplitPane != null) {
            properties.setInt(kSplitterLocation, mSplitPane.getDividerLocation());
        }
    }

    /**
     * Restores the email checkbox and sets the Edit button to match it. It then applies the saved
     * column widths, using 0 where none was stored, and finally fills the months and shows the
     * dialog.
     */
    private void InitAndDisplay (){
        ReportSettings properties = AbstractApplication.GetApplicationStorage();
        boolean sendByEmail = properties.getBoolean("LogSendByEmail", false);
        mLogByEmailCheck.setSelected(sendByEmail);
        mEditLogEmailsButton.setEnabled(mLogByEmailCheck.isSelected());
        JTableHeader tableHeader = mLoggerTable.getTableHeader();
        int columnCount = tableHeader.getColumnModel().getColumnCount();
        for (int i = 0; i < columnCount; i++){
            String keyName = kColumnWidth + i;
            tableHeader.getColumnModel().getColumn(i).setPreferredWidth(properties.getInt(keyName, 0));
        }

        BuildLoggerTableAndDisplay();
    }

    /**
     * Synchronized on the dialog. The "all" key is removed before sorting so it can be added first
     * explicitly, followed by the real months newest first. The previous selection is saved before
     * the combo is emptied and re-selected afterwards.
     */
    private synchronized void FillMonths (boolean blockSelection){
        if (blockSelection) mTriggerSelection = false;

        InitMonths();
        Set keys = mYearMonthToDay.keySet();
        ArrayList lK = new ArrayList();
        lK.addAll(keys);
        lK.remove(kAllYearsAndMonths);
        // sort them in descending order
        Collections.sort (lK, new YearMonthComparator());

        // save the selected item so as to
        // reset the same when the combo item
        // is re-built

        YearMonth monthItem = (YearMonth) mMonthCombo.getSelectedItem();

        mMonthCombo.removeAllItems();
        mMonthCombo.addItem(kAllYearsAndMonths);
        for (int i = 0; i < lK.size(); i++)
            mMonthCombo.addItem (lK.get(i));

        // The restored YearMonth is matched through equals, which compares year and month.
        if (monthItem != null) mMonthCombo.setSelectedItem(monthItem);
        if (blockSelection) mTriggerSelection = true;
    }

    /**
     * Refills the day combo for ym: the "all days" sentinel first, then that month's days newest
     * first. For the "all months" key the list holds every stored day. The earlier selection is
     * re-selected when present.
     */
    private synchronized void FillDaysCombo (YearMonth ym){
        Object dayItem = mDaysCombo.getSelectedItem();
        mDaysCombo.removeAllItems();

        mDaysCombo.addItem(kAllDay);

        ArrayList days = (ArrayList) mYearMonthToDay.get(ym); // hopefully not null
        Collections.sort(days, new DayDescendingComparator());
        if (days != null){
            for (int i = 0; i < days.size(); i++) mDaysCombo.addItem (days.get(i));
        }

        if (dayItem != null) mDaysCombo.setSelectedItem(dayItem);
    }

    /**
     * FillMonths(false) leaves ComboSelectionListener active. Selections made while the month
     * combo is refilled can therefore reach it and go on to the day combo and a query.
     */
    private void BuildLoggerTableAndDisplay (){
        FillMonths (false);
        ShowDialog ();
    }

    private void BuildLoggerTable (final YearMonth ym, final JulianDay jd){
        BuildLoggerTable(ym, false, jd);
    }

    /**
     * Queries events for the selected month, day and type filter. It returns at once when
     * UserLogger has no logger for mProjectName. Otherwise it starts a Task that fills mResults
     * while holding mRefreshLock, then shows a wait dialog that the task closes when it finishes.
     * When openDlg is true, the task finally makes this dialog visible.
     */
    private void BuildLoggerTable (final YearMonth ym, final boolean openDlg,
                                   final JulianDay jd) {
        final UserLogger logger = UserLogger.forProject(mProjectName);
        final int type = ((TypeFilterItem) mTypeFilter.getSelectedItem()).getType();
        if (logger == null){
            return;
        }

        final PleaseWait pleaseWaitDia=new PleaseWait(this, null, LocalizedStrings.getString(mStrBundle, "reg.send.wait"),false,true,LocalizedStrings.getString(mStrBundle, "event.logger.start.loading"),250,100,false,false);
        new Task() {
            public void run (){
                synchronized (mRefreshLock){
                    // The list is reused rather than replaced; UpdateModel's snapshot protects
                    // updates that are still waiting on the event queue.
                    if (mResults == null){
                        mResults = new ArrayList();
                    } else {
                        mResults.clear();
                    }

                    try{
                        logger.queryLogs(mResults, ym.year, ym.month,
                                mProjectStartAt, mMultiStartAt, jd, type);
                    } catch (Exception ex){
                        // A failing query is logged at INFO and the logger's state is set to -2;
                        // nothing is rethrown.
                        AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
                        logger.setState(-2);
                    } finally {
                        // A return inside finally ends run. A disabled logger therefore leaves the
                        // table as it was and skips ShowDialog. Otherwise UpdateModel runs even
                        // after a failed query and shows whatever rows were gathered.
                        if (logger.isDisabled()) {
                            pleaseWaitDia.close();
                            return;
                        }
                        UpdateModel();
                    }
                }
                pleaseWaitDia.close();
                if(openDlg)ShowDialog();
            }
        }.start();
        // Shown only after the task has been started. The task closes it on every path.
        pleaseWaitDia.show();
    }

    /**
     * Called from the query task while it holds mRefreshLock. It sorts mResults in place, then
     * hands the result to the model.
     */
    private void UpdateModel (){
        mComparator.setDescending(mForOneProject);
        Collections.sort(mResults, mComparator);
        
        if (EventQueue.isDispatchThread()) {
            mLoggerTableModel.SetData(mResults);
            mLoggerTableModel.fireTableDataChanged();
        } else {
            // Copies the list while still holding the lock. A later query may clear mResults
            // before this runnable runs on the event thread, and the copy keeps that from emptying
            // the table.
            final ArrayList snapshot = new ArrayList(mResults);
            SwingUtilities.invokeLater(new Runnable () {
                public void run() {
                    mLoggerTableModel.SetData(snapshot);
                    mLoggerTableModel.fireTableDataChanged();
                }
            });
        }
    }

    // Currently unused
    private void SetProgress (ProgressDialog pm, int type, int progress,
                               int total, String text){
        if (type == -1) {
            SetProgress (pm, total, LocalizedStrings.getString(mStrBundle, "reg.send.wait"));
            return;
        }

        String processed = String.valueOf (progress);
        String max       = String.valueOf (total);
        String msg = LocalizedStrings.format(mStrBundle, "event.log.loading",
                                              processed, text, max);
        SetProgress (pm, total, msg);
    }

    /**
     * Sets the progress value and the message on the given ProgressDialog.
     */
    private void SetProgress (ProgressDialog pm, int total, String msg) {
        pm.setProgress (total);
        pm.setMessage (msg);
    }

    /**
     * Parents the progress dialog to this dialog when it is visible, otherwise to the original
     * parent. The Frame or Dialog constructor is chosen to match the parent's type.
     */
    private ProgressDialog CreateProgressMonitor (){
        String title = LocalizedStrings.getString(mStrBundle, "event.logger.start.loading");

        ProgressDialog pd = null;

        Window parent = mParent;
        if (this.isVisible()) {
          parent = this;
        }

        if (parent instanceof Frame) {
            pd = new ProgressDialog ((Frame) parent, title, false, AbstractApplication.getResourceBundle());
        } else {
            pd = new ProgressDialog ((Dialog) parent, title, false, AbstractApplication.getResourceBundle());
        }

        pd.setMessage("");
        pd.setNote("");

        return pd;
    }


    /**
     * Hands the record to the child dialog, then shows it; Show reads the record when it refreshes
     * its labels.
     */
    private void DisplayRecordInfo (LogEvent loggerRecord){
        mRecordDialog.SetLoggerRecord(loggerRecord);
        mRecordDialog.Show();
    }

    /**
     * Builds the month map once per dialog. If reading the stored dates throws, the map keeps only
     * the "all months" entry with an empty day list.
     */
    private void InitMonths (){
        if (mYearMonthToDay == null){
            kAllYearAndMonthsDays.clear();
            mYearMonthToDay = new HashMap ();
            mYearMonthToDay.put (kAllYearsAndMonths, kAllYearAndMonthsDays);

            ArrayList dateStrings = null;
            try{
                ReportSettings properties = AbstractApplication.GetApplicationStorage();
                dateStrings = properties.getLoggerDates();
            }catch(Exception ex){
                return;
            }
            
            for (int i = 0; i < dateStrings.size(); i++){
                // Each stored string must parse as an integer Julian day number. A non-numeric
                // string throws NumberFormatException out of the method and leaves the map partly
                // filled.
                int julDay = Integer.parseInt ((String) dateStrings.get(i));
                JulianDay jd = new JulianDay (julDay);
                GregorianCalendar gc = jd.GetGregorianCalendar();

                int year1 = gc.get (Calendar.YEAR);
                // Calendar.MONTH is zero-based (January is 0), which matches the GregorianCalendar
                // constants in YearMonth.monthName.
                int month1 = gc.get (Calendar.MONTH);

                YearMonth ym = new YearMonth(year1, month1);

                ArrayList days = (ArrayList)mYearMonthToDay.get(ym);
                if (days == null) {
                    days = new ArrayList();
                    mYearMonthToDay.put(ym, days);
                }

                days.add(jd);

                kAllYearAndMonthsDays.add(jd);
            }
        }
    }

    /**
     * Runs once; later calls return at once. Each item pairs a type code with a label and an icon:
     * -1 for all, 2 for errors, 1 for warnings, 0 for info and 3 for project settings. The type
     * code is what queryLogs receives.
     */
    private void BuildTypeFilter() {
        if (mTypeFilter != null) return;

        mTypeFilter = new JCombo();
        TypeFilterItem item = new TypeFilterItem(-1, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all"), kAllIcon);
        mTypeFilter.addItem(item);
        item = new TypeFilterItem(2, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"), kErrorIcon);
        mTypeFilter.addItem(item);
        item = new TypeFilterItem(1, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), kWarningIcon);
        mTypeFilter.addItem(item);
        item = new TypeFilterItem(0, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "event.log.type.Info"), kInfoIcon);
        mTypeFilter.addItem(item);
        item = new TypeFilterItem(3, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.settings"), kInfoIcon);
        mTypeFilter.addItem(item);
        mTypeFilter.setRenderer(new TypeFilterRenderer());

        // Unlike ComboSelectionListener, this listener does not check the state change. A change
        // of type reaches it for both the deselected and the selected item, and each call queries
        // with the current month and day.
        mTypeFilter.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                YearMonth ym = (YearMonth) mMonthCombo.getSelectedItem();
                BuildLoggerTable(ym, (JulianDay) mDaysCombo.getSelectedItem());
            }
        });
    }

    /**
     * The query task calls this from its own thread, so setVisible is done on the event thread,
     * either directly or through invokeLater.
     */
    private void ShowDialog() {
        if (EventQueue.isDispatchThread()) {
            setVisible(true);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVisible(true);
                }
            });
        }
    }

    /**
     * Mirrors ShowDialog so that hiding always happens on the event thread.
     */
    private void HideDialog() {
        if (EventQueue.isDispatchThread()) {
            setVisible(false);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVisible(false);
                }
            });
        }
    }

    /**
     * Read-only table model over a private list of LogEvent objects. The column layout follows the
     * mode passed in.
     */
    class LoggerTableModel extends AbstractTableModel
    {
        private AbstractList mData;
        private boolean mForOneProject;

        public LoggerTableModel (boolean forOneProject){
            mForOneProject = forOneProject;
            mData = new ArrayList();
        }

        /**
         * Copies the given list into the model's own list, so callers can clear or reuse theirs.
         * null leaves the table empty. The table is not notified; callers fire the change
         * themselves.
         */
        public synchronized void SetData (AbstractList data){
            mData.clear();

            if (data != null) {
                mData.addAll(data);
            }
        }
    
        public int getColumnCount (){
            if (!mForOneProject) {
                return kColumnName.length;
            } else {
                return kWithoutPrjColumnName.length;
            }
        }

        public int getRowCount (){
            return mData.size();
        }

        public boolean isCellEditable (int r, int c){
            return false;
        }

        public Class getColumnClass (int col){
            if (!mForOneProject) {
                return kColumnClass[col];
            } else {
                return kWithoutPrjColumnClass[col];
            }
        }

        /**
         * Multi-project columns are type, source, project and timestamp. One-project columns are
         * type, source and timestamp. Any other column, or a null row entry, gives null.
         */
        public Object getValueAt (int r, int c){
            LogEvent logEvent = (LogEvent) mData.get(r);
            if (logEvent == null){
                return null;
            }

            if (!mForOneProject) {
                switch (c){
                    case 0:
                        return logEvent.type;
                    case 1:
                        return logEvent.source;
                    case 2:
                        return logEvent.project;
                    case 3:
                        return logEvent.timestamp;
                    default:
                }
            } else {
                switch (c){
                    case 0:
                        return logEvent.type;
                    case 1:
                        return logEvent.source;
                    case 2:
                        return logEvent.timestamp;
                    default:
                }
            }

            return null;
        }

        public void setValueAt (Object value, int row, int col){

        }

        public String getColumnName (int col){
            if (!mForOneProject) {
                return LocalizedStrings.getString(mStrBundle, kColumnName[col]);
            } else {
                return LocalizedStrings.getString(mStrBundle, kWithoutPrjColumnName[col]);
            }
        }

        /**
         * An index outside the list, such as -1 with no selection, gives null instead of throwing.
         */
        public LogEvent GetRow (int row){
            try{
                return (LogEvent) mData.get(row);
            }catch (Exception ex){
                return null;
            }
        }

        /**
         * Returns the model's live list. HeaderSortListener sorts it in place and then fires the
         * change.
         */
        public AbstractList GetData(){
            return mData;
        }
    }

    class LoggerCellRenderer extends DefaultTableCellRenderer{
        private boolean mForOneProject;

        public LoggerCellRenderer(boolean forOneProject) {
            super();
            this.mForOneProject = forOneProject;
        }

        /**
         * Colours come from the table's normal or selection colours. The cell is returned
         * unchanged when GetRow gives null for the row.
         */
        public Component getTableCellRendererComponent (JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus,
                                                        int row, int column){
            setHorizontalAlignment(SwingConstants.CENTER);
            // Shifts one-project columns into the four-column numbering. For example, view column
            // 2 (time) becomes 3, so the date branch below handles it.
            int modelColumn = mForOneProject ? column + 1 : column;

            if (!isSelected){
                setForeground(mLoggerTable.getForeground());
                setBackground(mLoggerTable.getBackground());
            }else{
                setForeground(mLoggerTable.getSelectionForeground());
                setBackground(mLoggerTable.getSelectionBackground());
            }

            LogEvent loggerRecord = mLoggerTableModel.GetRow(row);
            if (loggerRecord == null){
                return this;
            }
            
            if (modelColumn == 3){
                long longVal = ((Long) value).longValue();
                Date date  = new Date(longVal);
                // Selected rows get plain "date - time" text. Unselected rows get HTML with the
                // time in gray.
                if (isSelected){
                    setText(AbstractApplication.GetDateFormatter().formatDate(date) + " - " +
                            AbstractApplication.GetDateFormatter().formatTime(date));
                }else{
                    setText("<html>" + AbstractApplication.GetDateFormatter().formatDate(date) +
                            "&nbsp;-&nbsp;<font color=gray>" + AbstractApplication.GetDateFormatter().formatTime(date) + "</font></html>");
                }

                return this;
            }else if (column == 1){
                setText(loggerRecord.getSourceName());
                setHorizontalAlignment(SwingConstants.LEFT);
                return this;
            } else if (!mForOneProject && column == 2) {
                setText(loggerRecord.project);
                setHorizontalAlignment(SwingConstants.LEFT);
                return this;
            }

            return this;
        }
    }

    /**
     * Type cell made of an icon label and a text label, each inside its own opaque panel. The
     * background and foreground must be set on all five components to paint the cell evenly.
     */
    class LoggerTypeCellRenderer extends JPanel implements TableCellRenderer{
        private JLabel mTypeIconLabel;
        private JLabel mTypeTextLabel;
        private JPanel mTypeIconPanel;
        private JPanel mTypeTextPanel;

        public LoggerTypeCellRenderer (){
            setLayout(new GridBagLayout());
            mTypeTextPanel = new JPanel(new GridBagLayout());
            mTypeIconPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.insets = new Insets(0, 0, 0, 4);
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            add(mTypeIconPanel, gridBagConstraints);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.weightx = 2;
            add(mTypeTextPanel, gridBagConstraints);

            GridBagConstraints c = new GridBagConstraints();
            mTypeIconLabel = new JLabel();

            c.gridy = 0;
            c.gridx = 0;
            c.insets = new Insets(0, 0, 0, 0);
            c.anchor = GridBagConstraints.WEST;
            mTypeIconPanel.add(mTypeIconLabel, c);

            mTypeTextLabel = new JLabel();
            mTypeTextPanel.add(mTypeTextLabel, c);

            // White until the first render, which applies the table's own colours.
            SetBackgroundColor(Color.WHITE);
            mTypeIconLabel.setOpaque(true);
            mTypeTextLabel.setOpaque(true);

            setOpaque(true);
            mTypeIconPanel.setOpaque(true);
            mTypeTextPanel.setOpaque(true);
        }

        public void SetBackgroundColor (Color backgroundColor){
            mTypeIconLabel.setBackground(backgroundColor);
            mTypeTextLabel.setBackground(backgroundColor);
            setBackground(backgroundColor);
            mTypeIconPanel.setBackground(backgroundColor);
            mTypeTextPanel.setBackground(backgroundColor);
        }

        public void SetIcon (ImageIcon imageIcon){
            mTypeIconLabel.setIcon(imageIcon);
            mTypeIconLabel.setHorizontalAlignment(SwingConstants.LEFT);
        }

        public void SetText (String text){
            mTypeTextLabel.setText(text);
            mTypeTextLabel.setHorizontalAlignment(SwingConstants.LEFT);
        }

        public void SetTextColor (Color textColor){
            mTypeIconLabel.setForeground(textColor);
            mTypeTextLabel.setForeground(textColor);
            setForeground(textColor);
            mTypeIconPanel.setForeground(textColor);
            mTypeTextPanel.setForeground(textColor);
        }

        public Component getTableCellRendererComponent (JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus,
                                                        int row, int column){
            // A null value returns the component as it is, still holding the colours and content
            // of its previous render.
            if (value == null){
                return this;
            }

            if (!isSelected){
                SetTextColor(mLoggerTable.getForeground());
                SetBackgroundColor(mLoggerTable.getBackground());
            }else{
                SetTextColor(mLoggerTable.getSelectionForeground());
                SetBackgroundColor(mLoggerTable.getSelectionBackground());
            }

            LogEvent loggerRecord = mLoggerTableModel.GetRow(row); 

            if (column == 0){
                SetText(loggerRecord.getTypeName());
                SetIcon(GetEventIcon(loggerRecord.type));
            }

            return this;
        }

        /**
         * 1 gives the warning icon, 2 the error icon, and any other type the info icon. This
         * matches the codes used by the type filter.
         */
        private ImageIcon GetEventIcon(int type) {
            switch(type) {
                case 1:
                    return kWarningIcon;
                case 2:
                    return kErrorIcon;
            }
            return kInfoIcon;
        }
    }

    /**
     * Turns month and day combo selections into UI updates, but only for SELECTED events and only
     * while mTriggerSelection is true.
     */
    class ComboSelectionListener implements ItemListener {
        private boolean isMonthCombo;
        
        public ComboSelectionListener (boolean isMonthCombo){
            this.isMonthCombo = isMonthCombo;
        }

        public void itemStateChanged (ItemEvent e){
            if (e.getStateChange() != ItemEvent.SELECTED){
            	return;
            }
            
            if(!mTriggerSelection){
            	return;
            }

            YearMonth yearMonth = (YearMonth)mMonthCombo.getSelectedItem();

            // A month change only rebuilds the day list. A query follows when that rebuild changes
            // the day selection, through the day combo's own listener.
            if (isMonthCombo)
               FillDaysCombo ((YearMonth)mMonthCombo.getSelectedItem());
            else
               BuildLoggerTable(yearMonth, (JulianDay)mDaysCombo.getSelectedItem());
        }
    }

    /**
     * Header renderer that uses the header's colours and font and adds a sort icon to the column
     * currently being sorted.
     */
    class HeaderRenderer extends DefaultTableCellRenderer{
        public HeaderRenderer(){
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent (JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus,
                                                        int row, int column){
            if (table != null){
                JTableHeader header = table.getTableHeader();
                if (header != null){
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    Font tableHeaderFont = header.getFont();

                    // Only the model column equal to the comparator's normalized digit gets an
                    // icon. A lowest digit below 4 picks the goto icon; otherwise the ok icon is
                    // used.
                    if (table.convertColumnIndexToModel(column) !=
                            mComparator.getNormalizedDigit(mComparator.getState())){
                        setIcon(null);
                    }else{
                        setIcon(mComparator.getLowestDigit(mComparator.getState()) <
                                kSortCriteriaCount ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
                    }

                    setFont(tableHeaderFont);
                }
            }

            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    }

    class HeaderSortListener extends MouseAdapter{
        /**
         * Clicking the column already being sorted calls normalize. Clicking another column pushes
         * it onto the comparator. The header is then repainted so the icon moves, and the model's
         * live list is re-sorted and refreshed.
         */
        public void mouseClicked (MouseEvent event){
            int column = mLoggerTable.getColumnModel().getColumnIndexAtX(event.getX());
            column = mLoggerTable.convertColumnIndexToModel(column);

            // column is -1 when the click falls past the last header cell.
            if (event.getClickCount() < 1 || column == -1){
                return;
            }

            if (mLoggerTableModel == null){
                return;
            }

            if (column == mComparator.getNormalizedDigit(mComparator.getState())){
                mComparator.normalize();
            } else {
                mComparator.push(column);
            }

            mLoggerTable.getTableHeader().repaint();
            Collections.sort(mLoggerTableModel.GetData(), mComparator);
            mLoggerTableModel.fireTableDataChanged();
        }
    }

    /**
     * A left double-click opens the record dialog for the selected row. The Previous and Next
     * buttons are set from the row's position; for example, row 0 disables Previous. Other buttons
     * first select the row under the pointer, then open a popup menu, unless the pointer is below
     * the last row. Refresh appears in that menu only in multi-project mode.
     */
    class TableMouseListener extends MouseAdapter{
        public void mouseClicked (MouseEvent event){
            if (event.getButton() == MouseEvent.BUTTON1){
                if (event.getClickCount() > 1) {
                    int selectedRow = mLoggerTable.getSelectedRow();
                    LogEvent loggerRecord = mLoggerTableModel.GetRow(selectedRow);

                    // In a one-row table both conditions hold, so both navigation buttons end up
                    // disabled.
                    if (selectedRow == mLoggerTable.getRowCount() - 1){
                        mRecordDialog.EnableNextButton(false);
                    } else {
                        mRecordDialog.EnableNextButton(true);
                    }

                    if (selectedRow == 0){
                        mRecordDialog.EnablePreviousButton(false);
                    } else {
                        mRecordDialog.EnablePreviousButton(true);
                    }

                    DisplayRecordInfo(loggerRecord);
                }
            } else {
                int rowAtPoint = mLoggerTable.rowAtPoint(event.getPoint());
                mLoggerTable.changeSelection(rowAtPoint, 0, false, false);

                if (rowAtPoint == -1) {
                    return;
                }

                JComponent invoker       = (JComponent) event.getSource();
                JPopupMenu popupMenu     = new JPopupMenu();

                popupMenu.add(new DisplayLogRecordAction());
                if (!mForOneProject) {
                    popupMenu.add(new RefreshAction());
                }
                
                Point popUpPoint = event.getPoint();
                popupMenu.show(invoker, (int) popUpPoint.getX(), (int) popUpPoint.getY());
            }
        }
    }

    /**
     * Each selection change, including ones made by the navigation code, refreshes the description
     * pane.
     */
    class DescriptionSelectionListener implements ListSelectionListener {
        public void valueChanged (ListSelectionEvent event){
            DoRefreshDescriptionPanel();
        }
    }

    /**
     * Popup-menu version of the double-click path, with the same edge rules for the navigation
     * buttons.
     */
    class DisplayLogRecordAction extends AbstractAction{
        public DisplayLogRecordAction(){
            putValue(Action.NAME, LocalizedStrings.getString(mStrBundle, "event.log.display.record"));
        }

        public void actionPerformed (ActionEvent event){
            int selectedRow = mLoggerTable.getSelectedRow();
            LogEvent loggerRecord = mLoggerTableModel.GetRow(selectedRow);

            if (mRecordDialog != null){
                if (selectedRow == mLoggerTable.getRowCount() - 1){
                    mRecordDialog.EnableNextButton(false);
                } else {
                    mRecordDialog.EnableNextButton(true);
                }

                if (selectedRow == 0){
                    mRecordDialog.EnablePreviousButton(false);
                } else {
                    mRecordDialog.EnablePreviousButton(true);
                }
            }

            DisplayRecordInfo(loggerRecord);
        }
    }

    /**
     * Runs the query again for the current month and day selections; only multi-project mode
     * offers it.
     */
    class RefreshAction extends AbstractAction{
        RefreshAction() {
            putValue(Action.NAME, LocalizedStrings.getString(mStrBundle,"event.log.refresh.record"));
        }

        public void actionPerformed (ActionEvent event){
            YearMonth ym = (YearMonth)mMonthCombo.getSelectedItem();
            JulianDay jd = (JulianDay)mDaysCombo.getSelectedItem();
            BuildLoggerTable(ym,jd);
        }
    }

    /**
     * Modal child dialog for one LogEvent. It shows date, time, type, source, project and
     * description, and has Previous and Next buttons that move the main table's selection.
     */
    class LoggerRecordDialog extends EscapeDialog{
        private JDialog mDlgParent;
        private JPanel mDialogPane;
        private LogEvent mLoggerRecord;
        private JLabel mEventDateLbl, mEventDateValLbl;
        private JLabel mEventTimeLbl, mEventTimeValLbl;
        private JLabel mEventTypeLbl, mEventTypeValLbl;
        private JLabel mEventSourceLbl, mEventSourceValLbl;
        private JLabel mProjectNameLabel, mProjectNameValLabel;
        private JTextPane mDescriptionTextPane;
        private JButton mPrevRecButton, mNextRecButton, mCopyButton, mCloseButton;

        public LoggerRecordDialog(JDialog parent){
            super(parent, true);
            // This inner class has no mStrBundle of its own, so this sets the outer dialog's field
            // to the application bundle.
            mStrBundle = AbstractApplication.getResourceBundle();
            mDlgParent = parent;
            try{
                mDialogPane = (JPanel)this.getContentPane();

                setTitle (LocalizedStrings.getString(mStrBundle, "events.viewer.title"));

                BuildUI();
            }catch (Exception ex){
                AbstractApplication.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        /**
         * RefreshDialog runs first so pack measures the current text. SetDialog then fixes the
         * size at 350 by 350 and centres it on the parent before the dialog is shown.
         */
        public void Show (){
            RefreshDialog();
            SetDialog();
            setVisible(true);
        }

        public void SetLoggerRecord (LogEvent loggerRecord){
            mLoggerRecord = loggerRecord;
        }

        public void EnableNextButton(boolean enabled){
            mNextRecButton.setEnabled(enabled);
        }

        public void EnablePreviousButton(boolean enabled){
            mPrevRecButton.setEnabled(enabled);
        }

        /**
         * With no record set, the labels keep their previous text. Otherwise the description is
         * fetched by timestamp and also written to the main dialog's description pane when that
         * pane exists.
         */
        private void RefreshDialog (){
            if (mLoggerRecord == null) return;

            SetDateValue(mLoggerRecord.getDateText());
            SetTimeValue(mLoggerRecord.getTimeText());
            SetTypeValue(mLoggerRecord.getTypeName());
            SetSourceValue(mLoggerRecord.getSourceName());
            SetProjectNameText(mLoggerRecord.project);
            String text = AbstractApplication.GetLogEventDescription(mLoggerRecord.timestamp);
            mDescriptionTextPane.setText(text);
            if (mEventDescriptTextPane != null){
                mEventDescriptTextPane.setText(text);
            }
        }

        private void SetDialog (){
            pack();
            setSize(350, 350);
            setLocationRelativeTo(mDlgParent);
        }

        private void BuildUI (){
            mDialogPane.setLayout (new BorderLayout ());

            mDialogPane.add(GetTitlePanel(), BorderLayout.NORTH);
            mDialogPane.add(GetDescriptPanel(), BorderLayout.CENTER);
            mDialogPane.add(GetButtonsPanel(), BorderLayout.SOUTH);
        }

        private JPanel GetTitlePanel (){
            JPanel panel = new JPanel (new GridBagLayout());
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.anchor = GridBagConstraints.CENTER;

            Font titleFont = new Font("Dialog", Font.BOLD, 13);
            JLabel titleLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "event.descr.title"));
            titleLabel.setFont(titleFont);
            panel.add(titleLabel, gridBagConstraints);

            return panel;
        }

        /**
         * A label column and a value column sit side by side, with the Copy button on their right.
         * The description heading and the scrolling text pane go below.
         */
        private JPanel GetDescriptPanel (){
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            //Labels panel
            JPanel tempPanel = new JPanel(new GridBagLayout());
            constraints.anchor = GridBagConstraints.WEST;
            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(4, 0, 4, 4);
            panel.add(tempPanel, constraints);

            //Labels
            tempPanel.add(GetLabelPanel(), constraints);

            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 2;
            tempPanel.add(GetValuesLabelPanel(), constraints);

            constraints.gridx = 2;
            constraints.weightx = 2;
            constraints.anchor = GridBagConstraints.SOUTHEAST;
            constraints.insets = new Insets(4, 0, 4, 0);
            constraints.fill = GridBagConstraints.NONE;

            mCopyButton = new JButton(LocalizedStrings.getString(mStrBundle, "dup.copy"));
            mCopyButton.addActionListener(new CopyRecordListener());
            mCopyButton.setToolTipText(LocalizedStrings.getString(mStrBundle, "copy.to.clipboard"));
            JPanel eastPanel = new JPanel(new BorderLayout());
            eastPanel.add(mCopyButton, BorderLayout.EAST);
            tempPanel.add(eastPanel, constraints);
            // Description label
            constraints.gridy = 1;
            constraints.gridx = 0;
            constraints.insets = new Insets(4, 4, 0, 4);
            JLabel descrLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "event.description"));
            descrLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(descrLabel, constraints);

            constraints.insets = new Insets(0, 4, 4, 4);
            constraints.gridy = 2;
            constraints.weighty = 2;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(GetDescTextPanel(), constraints);

            return panel;
        }

        private JPanel GetValuesLabelPanel (){
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            Font font = new JLabel().getFont();
            Font infoFont = new Font(font.getName(), font.getStyle(), 12);

            c.anchor = GridBagConstraints.WEST;
            c.gridy = 0;
            c.gridx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2;
            c.insets = new Insets(4, 4, 4, 4);

            mEventDateValLbl = new JLabel("");
            mEventDateValLbl.setFont(infoFont);
            panel.add(mEventDateValLbl, c);

            ++c.gridy;
            mEventTimeValLbl = new JLabel("");
            mEventTimeValLbl.setFont(infoFont);
            panel.add (mEventTimeValLbl, c);

            ++c.gridy;
            mEventTypeValLbl = new JLabel("");
            mEventTypeValLbl.setFont(infoFont);
            panel.add (mEventTypeValLbl, c);

            ++c.gridy;
            mEventSourceValLbl = new JLabel("");
            mEventSourceValLbl.setFont(infoFont);
            panel.add(mEventSourceValLbl, c);

            ++c.gridy;
            mProjectNameValLabel = new JLabel("");
            mProjectNameValLabel.setFont(infoFont);
            panel.add(mProjectNameValLabel, c);

            return panel;
        }

        private JPanel GetLabelPanel (){
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            Font font = new JLabel().getFont();
            Font infoFont = new Font(font.getName(), font.getStyle(), 12);
            c.anchor = GridBagConstraints.WEST;
            c.gridy = 0;
            c.gridx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2;
            c.insets = new Insets(4, 4, 4, 4);
            mEventDateLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "date") + ":");
            mEventDateLbl.setFont(infoFont);
            panel.add(mEventDateLbl, c);
            ++c.gridy;
            mEventTimeLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "time") + ":");
            mEventTimeLbl.setFont(infoFont);
            panel.add(mEventTimeLbl, c);
            ++c.gridy;
            mEventTypeLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "type") + ":");
            mEventTypeLbl.setFont(infoFont);
            panel.add(mEventTypeLbl, c);
            ++c.gridy;
            mEventSourceLbl = new JLabel(LocalizedStrings.getString(mStrBundle, "event.source") + ":");
            mEventSourceLbl.setFont(infoFont);
            panel.add(mEventSourceLbl, c);
            ++c.gridy;
            mProjectNameLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "project.name") + ":");
            mProjectNameLabel.setFont(infoFont);
            panel.add(mProjectNameLabel, c);

            return panel;
        }

        private JPanel GetDescTextPanel (){
            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder (BorderFactory.createEmptyBorder());

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weighty = 2;
            constraints.weightx = 2;

            mDescriptionTextPane = new JTextPane();
            mDescriptionTextPane.setFont(new Font("Dialog", Font.PLAIN, 12));
            mDescriptionTextPane.setEditable(false);
            panel.add(new CustomScrollPane(mDescriptionTextPane), constraints);

            return panel;
        }

        /**
         * The navigation panel holds Previous and Next. Close is added to the outer panel at gridx
         * 1, to the right of the navigation panel.
         */
        private JPanel GetButtonsPanel ()
        {
            JPanel panel = new JPanel (new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4,4,4,4);
            c.gridy = 0;
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;

            JPanel navigationPanel = new JPanel(new GridBagLayout());
            c.gridy = 0;
            c.weightx = 2;
            c.fill = GridBagConstraints.NONE;
            panel.add(navigationPanel, c);

            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 0, 4, 4);
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            mPrevRecButton = new JButton(LocalizedStrings.getString(mStrBundle, "tip.dialog.previous"));
            mPrevRecButton.addActionListener(new PreviousRecordListener());
            navigationPanel.add(mPrevRecButton, gridBagConstraints);

            gridBagConstraints.gridx = 1;
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            mNextRecButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.next"));
            mNextRecButton.addActionListener(new NextRecordListener());
            navigationPanel.add(mNextRecButton, gridBagConstraints);

            gridBagConstraints.gridx = 1;
            gridBagConstraints.anchor = GridBagConstraints.EAST;
            mCloseButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.close"));
            mCloseButton.addActionListener (new ActionListener(){
                public void actionPerformed (ActionEvent actionEvent){
                    LoggerRecordDialog.this.setVisible(false);
                }
            });
            panel.add(mCloseButton, gridBagConstraints);

            return panel;
        }

        private void SetDateValue (String date){
            mEventDateValLbl.setText(date);
        }

        private void SetTimeValue (String time){
            mEventTimeValLbl.setText(time);
        }

        private void SetTypeValue (String eventType){
            mEventTypeValLbl.setText(eventType);
        }

        private void SetSourceValue (String source){
            mEventSourceValLbl.setText(source);
        }

        private void SetProjectNameText(String projectName) {
            mProjectNameValLabel.setText(projectName);
        }
        
        class PreviousRecordListener implements ActionListener{
            /**
             * Steps back from the table's current selection. Going from row 1 to row 0 disables
             * Previous, and Next is re-enabled if it was off. ScrollTableToRow moves the table's
             * selection too, which keeps the table and this dialog on the same row.
             */
            public void actionPerformed (ActionEvent actionEvent){
                int selectedRow = mLoggerTable.getSelectedRow();
                --selectedRow;
                if (selectedRow == 0){
                    mPrevRecButton.setEnabled(false);
                }

                if(!mNextRecButton.isEnabled())
                    mNextRecButton.setEnabled(true);

                ScrollTableToRow(selectedRow);
                SetLoggerRecord (mLoggerTableModel.GetRow(selectedRow));
                RefreshDialog();
            }
        }

        class NextRecordListener implements ActionListener{
            /**
             * Steps forward. Reaching the last row, for example row 4 of 5, disables Next, and
             * Previous is re-enabled if it was off. The table's selection follows.
             */
            public void actionPerformed (ActionEvent actionEvent){
                int selectedRow = mLoggerTable.getSelectedRow();
                ++selectedRow;
                if (selectedRow == mLoggerTable.getRowCount() - 1){
                    mNextRecButton.setEnabled(false);
                }

                if(!mPrevRecButton.isEnabled())
                    mPrevRecButton.setEnabled(true);

                ScrollTableToRow(selectedRow);
                SetLoggerRecord (mLoggerTableModel.GetRow(selectedRow));
                RefreshDialog();
            }
        }

        class CopyRecordListener implements ActionListener{
            /**
             * Copies the shown record's toString text to the clipboard, and does nothing when no
             * record is set.
             */
            public void actionPerformed (ActionEvent e){
                if (mLoggerRecord == null) return;
                SystemHelper.copyToClipboard(mLoggerRecord.toString());
            }
        }
    }

    /**
     * Type-filter combo entry holding the type code sent to queryLogs, plus the label and the icon
     * it is shown with.
     */
    static class TypeFilterItem {
        private int type;
        private String label;
        private ImageIcon icon;

        public TypeFilterItem(int type, String label, ImageIcon icon) {
            this.type = type;
            this.label = label;
            this.icon = icon;
        }

        public int getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public ImageIcon getIcon() {
            return icon;
        }
    }

    static class TypeFilterRenderer extends DefaultListCellRenderer {
        /**
         * Draws the item's label and icon instead of its toString. A null item keeps the default
         * rendering.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                           boolean isSelected, boolean cellHasFocus) {
            Component component = super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
            TypeFilterItem item = (TypeFilterItem) value;
            if (item == null) return component;

            setText(item.getLabel());
            setIcon(item.getIcon());

            return component;
        }
    }

    /**
     * Month key for the date filter. The month is zero-based as in Calendar, and year 0 with month
     * -1 marks the "all months" sentinel.
     */
    static class YearMonth {
        private int year;
        private int month;

        public YearMonth (int year, int month) {
            this.year = year;
            this.month = month;
        }

        public String toString(){
        // The combo uses this text for display, and hashCode uses it too. Real months render as
        // the localized month name, a dash and the year.
        if (year == 0 && month == -1) {
            return LocalizedStrings.getString (AbstractApplication.getResourceBundle(), "kw.analysis.all");
        } else {
            String month1 = monthName(month);
            return LocalizedStrings.getString (AbstractApplication.getResourceBundle(), "scheduler.update.monthly." + month1) + " - " + String.valueOf (year);
        }
        }

        /**
         * Maps a Calendar month constant to the suffix of a scheduler.update.monthly resource key.
         * Any value outside 0 to 11 gives null.
         */
        private String monthName (int month){
            switch (month){
                case GregorianCalendar.JANUARY:
                    return "jan";
                case GregorianCalendar.FEBRUARY:
                    return "feb";
                case GregorianCalendar.MARCH:
                    return "mar";
                case GregorianCalendar.APRIL:
                    return "apr";
                case GregorianCalendar.MAY:
                    return "may";
                case GregorianCalendar.JUNE:
                    return "jun";
                case GregorianCalendar.JULY:
                    return "jul";
                case GregorianCalendar.AUGUST:
                    return "aug";
                case GregorianCalendar.SEPTEMBER:
                    return "sep";
                case GregorianCalendar.OCTOBER:
                    return "oct";
                case GregorianCalendar.NOVEMBER:
                    return "nov";
                case GregorianCalendar.DECEMBER:
                    return "dec";
                default:
            }
            
            return null;
        }

        /**
         * Equality compares only year and month, which lets FillMonths re-select an earlier item
         * and lets map lookups work across separately built instances.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof YearMonth)) return false;
            YearMonth that = (YearMonth)obj;
            return (that.year == this.year) && (that.month == this.month);
        }

        public int hashCode(){
            // Equal year and month always yield the same text, so this hash agrees with equals.
            return toString().hashCode();
        }
    }

    static class JulianDayRenderer extends DefaultListCellRenderer{
        /**
         * The default rendering uses the item's own text. Only the -1 sentinel is relabelled with
         * the localized "all" string.
         */
        public Component getListCellRendererComponent (JList list, Object value, int index,
                                                       boolean isSelected, boolean cellHasFocus){
            Component comp = super.getListCellRendererComponent(list, value, index,
                                                                isSelected, cellHasFocus);
            JulianDay jd = (JulianDay)value;
            if (jd == null) {
                return comp;
            }

            if (jd.mDay == -1) {
                setText(LocalizedStrings.getString (AbstractApplication.getResourceBundle(), "kw.analysis.all"));
            }
            return comp;
        }
    }

    static class StringIntComparator implements Comparator {
        /**
         * Sorts numeric strings in descending order: "10" before "3", because 10 - 3 = 7 puts "10"
         * first. Any string that does not parse compares as equal.
         */
        public int compare (Object o1, Object o2){
            try{
                int i = Integer.parseInt((String) o1);
                int j = Integer.parseInt((String) o2);
                return j - i;
            }catch (Exception ex) {
                return 0;
            }
        }
    }

    static class YearMonthComparator implements Comparator {
        /**
         * Newest first: year 10 sorts before year 9 because 9 - 10 is negative. Within one year,
         * month 11 sorts before month 3.
         */
        public int compareYearMonth(YearMonth ym1, YearMonth ym2) {
            if (ym1.year != ym2.year) {
                return ym2.year - ym1.year;
            }
            return ym2.month - ym1.month;
        }

        public int compare(Object o1, Object o2) {
            return compareYearMonth((YearMonth)o1, (YearMonth)o2);
        }
    }

    static class DayDescendingComparator implements Comparator {
        /**
         * Newest first by Julian day number. Day 101 sorts before day 100 because 100 - 101 = -1.
         */
        public int compareDays(JulianDay jd1, JulianDay jd2) {
            return jd2.GetJulianDay() - jd1.GetJulianDay();
        }

        public int compare(Object o1, Object o2) {
            return compareDays((JulianDay) o1, (JulianDay) o2);
        }
    }
}
