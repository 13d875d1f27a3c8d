/*
 * Lists the project folders under the old application's data directory and imports the ones the
 * user ticks into the current Project, on a background thread. The folders appear in a one-column
 * check-box table, sorted ignoring case, with names already known to the application drawn in
 * light gray. Import collects the ticked names and starts ImportThread, which asks for a new name
 * on a clash, imports each folder through OldProjectImporter and records an ok or failed row for
 * each project. Progress goes through static fields and static methods that update one shared
 * ProgressDialog, whose cancel flag is checked before each project. When the import ends,
 * NotifyDialog shows the results and either closes the dialog or returns to the list after
 * restoring the project name saved in Show.
 */
package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.ClientURL;
import com.evdevel.awebrank.project.OldProjectImporter;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Modal dialog owned by the main frame. All import state lives either in static fields, so the
 * static progress methods can reach it without an instance, or in the single Project passed in.
 */
public class ImportOldPrjDialog extends EscapeDialog {
  /**
   * Number of folders in the current import run. It is set by ImportThread.run and is the divisor
   * in ModifyCurrentProgress.
   */
  static int mNrSelectedProject = 0;
  /**
   * Folder names ticked when Import was pressed, in table order. It is rebuilt on each Import
   * press and read by ImportThread.run.
   */
  private ArrayList mProjectFiles;
  /**
   * 1-based position of the folder being imported. It is advanced after each folder, including
   * skipped ones, so it can end at mNrSelectedProject + 1.
   */
  static int mCurrentProjectIndex = 0;
  /**
   * True from the start of ImportThread.run until finishImport. While it is set, the progress
   * methods act, window closing is ignored and a second Import press does nothing.
   */
  static boolean mImporting = false;

  private JTable mListDirTable;
  private JButton mBrowseJButton;
  private JLabel mListFilesJLabel;
  private JTextField mDirPathJTextField;
  private JButton mInvertJButton;
  private JButton mSelectAllJButton;
  private JButton mDeselectAllJButton;
  private JButton mImportJButton;
  private JButton mCloseJButton;
  private JButton mHelpButton;
  private JPanel mRootPane;

  /**
   * Result rows (ImportRow) of the latest run, one per folder that was attempted; folders skipped
   * at the rename prompt add none. NotifyDialog displays this list.
   */
  static ArrayList mSelectedProjects;
  private ActionListener mButtonsAction = new ButtonActionHandler();
  /**
   * Static so that the static progress methods and the nested table model can build localized
   * text. It is filled in the constructor, so it must be set before either is used.
   */
  private static ResourceBundle mStrBundle;
  /**
   * Progress window of the current run, replaced each time an ImportThread is created. A null
   * value makes IsProgressCanceled report false.
   */
  private static ProgressDialog mProgressMonitor;
  private ImportThread mImporter;
  private ListTableModel mListDirTableModel;
  /**
   * Project name captured in Show before any import. It is written back to mProject after a
   * failed, cancelled or repeated import.
   */
  private String mApplicationCurrentProjectName;
  /**
   * Per-import map from normalized domain name to DomainValue. addDomain fills it, and
   * importProject clears it for each project.
   */
  private HashMap mDomainsHash;
  private int mDomainIndex;
  /**
   * When true, the first list built by FillList starts with every row ticked. FillList then resets
   * it, so later rebuilds start with nothing ticked.
   */
  private boolean mSelectAll;
  private Project mProject;

  public ImportOldPrjDialog(Project project) {
    this(project, false);
  }

  /**
   * Builds the widgets and sizes the dialog but does not fill the list. Show does that, so the
   * folder is scanned each time the dialog is opened.
   */
  public ImportOldPrjDialog(Project prj, boolean selectAll) {
    super(UserInterface.getMainFrame(), true);
    mProject = prj;
    mSelectAll = selectAll;
    mRootPane = (JPanel)getContentPane();
    mRootPane.setLayout(new BorderLayout());
    // Any failure while building the interface is only logged. The dialog can then exist with some
    // widgets missing.
    try {
      mStrBundle = Application.getResourceBundle();
      this.setTitle(LocalizedStrings.getString(mStrBundle, "import.old.menu.tooltip"));
      BuildUI();
      SetDialogSize();
      setLocationRelativeTo(UserInterface.getMainFrame());
    } catch (Exception ex) {
      AbstractApplication.log(Level.INFO, ex.toString(), ex);
    }
  }


  //--------------------------------------------------------------------------------
  /**
   * Show the dialog.
   */
  public void Show() {
    // The list must exist before the enable decision. FillList may leave the model null when no
    // old folder is configured, and that case is treated like an empty list.
    FillList();
    if (mListDirTableModel == null || mListDirTableModel.getRowCount() == 0) {
      SetOperationEnabled(false);
    } else {
      SetOperationEnabled(true);
    }
    // Saved now so the name can be restored after imports that change mProject's name through
    // SetWPGProjectName and SetId.
    mApplicationCurrentProjectName = mProject.getProjectName();
    mProject.SavePrefs();
    // The dialog is modal, so this call returns only once the dialog is hidden by Quit.
    setVisible(true);
  }


  //--------------------------------------------------------------------------------
  /**
   * FillList
   */
  private void FillList() {
    ArrayList dataDirs = new ArrayList();
    StringBuffer dataDirPath = new StringBuffer();
    File dataDir;
    // An empty folder setting means nothing to list. In that case the method returns before any
    // model is created, so the previous model, or none, stays in place.
    String dirName = Application.GetOldApplicationFolder();
    if (dirName.length() == 0)
      return;
    // Projects are the subdirectories of the "data" folder inside the old application folder. For
    // example, "C:\old" gives "C:\old" + File.separator + "data".
    dataDirPath.append(dirName + File.separator + "data");
    dataDir = new File(dataDirPath.toString());
    // If the data folder is missing, the loop is skipped and an empty model is installed. Show and
    // ShowFileBrowser then disable the list controls.
    if (dataDir.exists()) {
      File files[] = dataDir.listFiles();
      // listFiles returns null when the directory cannot be read. The method then logs the problem
      // and keeps the previous model.
      if (files == null) {
        AbstractApplication.log(Level.SEVERE, "Could not retrieve the list of old projects from: " + dataDirPath.toString());
        return;
      }
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          dataDirs.add(files[i].getName());
        }
      }
    }
    // Case-insensitive order, so "beta" sorts before "Gamma" even though uppercase letters come
    // first in plain String order.
    Collections.sort(dataDirs, IgnoreCaseComparator.getInstance());

    // The model constructor reads mSelectAll, so the reset on the next line must come after it.
    mListDirTableModel = new ListTableModel(dataDirs);
    if (mSelectAll)
      mSelectAll = false;
    mListDirTable.setModel(mListDirTableModel);

    (mListDirTable.getColumnModel().getColumn(0)).setCellRenderer(new FileCellRenderer());
    mListDirTable.repaint();
  }


  // --------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  // STATICS
  // --------------------------------------------------------------------------

  //--------------------------------------------------------------------------------
  /**
   * Show the progress monitor dialog.
   */
  static void ShowProgressDialog() {
    // Posted to the event thread because the caller is the import thread. The monitor is modal, so
    // setVisible blocks only the posted runnable and not the worker.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        mProgressMonitor.setVisible(true);
      }
    });
  }


  //--------------------------------------------------------------------------------
  /**
   * Modify the global progress monitor dialog.
   * @param current The current step value
   * @param max The maximum steps.
   */
  static void ModifyGlobalProgress(int current, int max) {
    // Does nothing outside an import run, so stray calls cannot touch a monitor from an earlier
    // run.
    if (mImporting == false)
      return;

    // Counts finished projects, not the current one. For example, current 3 and max 5 give (2 *
    // 100) / 5 = 40, and the note shows 3, 5 and 40.
    int val = ((current - 1) * 100) / max;
    mProgressMonitor.setGlobalProgress(val);
    String percent = "0";
    if (max != 0)
      percent = Integer.toString(val);
    String note = LocalizedStrings.format(mStrBundle, "import.wpg2.load.extract",
      Integer.toString(current), Integer.toString(max), percent);
    mProgressMonitor.SetGlobalNote(note);
  }


  //--------------------------------------------------------------------------------
  /**
   * Modify the current progress monitor dialog.
   * @param current The current step value
   * @param max The maximum steps.
   * @param name The current file name.
   */
  public static void ModifyCurrentProgress(int current, int max, String name) {
    // Ignored outside an import run, like ModifyGlobalProgress.
    if (mImporting == false)
      return;

    // With max 0 or below the percentage stays 0; otherwise 50 of 200 gives 25.
    int percent = 0;
    if (max > 0)
      percent = (current * 100) / max;
    mProgressMonitor.setCurrentProgress(percent);
    String note = LocalizedStrings.getString(mStrBundle, "importing.project") + " " + name + " (" + percent + "%)";
    mProgressMonitor.SetCurrentNote(note);
    // With a single project the global bar is hidden by ImportThread.run, so only the current bar
    // and note change.
    if (mNrSelectedProject == 1) // if import only one project does not modify global progress
      return;

    // calculate the global progress
    int currentval = ((mCurrentProjectIndex - 1) * 100) / mNrSelectedProject + (int) ((double) (percent / mNrSelectedProject));
    note = LocalizedStrings.format(mStrBundle, "import.wpg2.load.extract",
      Integer.toString(mCurrentProjectIndex), Integer.toString(mNrSelectedProject), Integer.toString(currentval));
    mProgressMonitor.setGlobalProgress(currentval);
    mProgressMonitor.SetGlobalNote(note);
  }


  //--------------------------------------------------------------------------------
  /**
   * Check if import thread was canceld.
   */
  public static boolean IsProgressCanceled() {
    // Before the first import no monitor exists, so the answer is false.
    if (mProgressMonitor != null)
      return mProgressMonitor.isCanceled();
    else
      return false;
  }


  //--------------------------------------------------------------------------------
  /**
   * Quit dialog.
   */
  void Quit() {
    setVisible(false);
    // Quit only hides the dialog; it is not disposed, so the same instance can be shown again
    // through Show.
    System.gc();
  }


  // --------------------------------------------------------------------------
  /**
   * Overrided so we can exit when window is closed.
   */
  @Override
  protected void processWindowEvent(WindowEvent e) {
    // Close requests during an import are dropped. Other window events are not passed on to the
    // superclass here.
    if (e.getID() == WindowEvent.WINDOW_CLOSING && mImporting == false) // do not close the dialog while importing
      Quit();
  }


  // --------------------------------------------------------------------------
  /**
   * Build user interface.
   */
  private void BuildUI() {
    // One GridBagConstraints object is reused for every component. Each block therefore resets
    // gridx, gridy, insets and weights, and values left over from earlier blocks carry forward.
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.CENTER;

    JPanel topPanel = new JPanel(new GridBagLayout());
    mRootPane.add(topPanel, BorderLayout.NORTH);

    JLabel selectFolderLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "import.wpg2.select.path"));
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 0, 5);
    topPanel.add(selectFolderLabel, gbc);

    mDirPathJTextField = new JTextField(20);
    // The path field is read-only, so the folder can only be changed through the Browse chooser,
    // which also saves it.
    mDirPathJTextField.setText(Application.GetOldApplicationFolder());
    mDirPathJTextField.setEditable(false);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.insets = new Insets(1, 5, 5, 5);
    gbc.weightx = 1;
    topPanel.add(mDirPathJTextField, gbc);

    mBrowseJButton = new JButton(LocalizedStrings.getString(mStrBundle, "pref.tab.reportdirbrowse"));
    mBrowseJButton.setActionCommand("browse");
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.weightx = 0;
    topPanel.add(mBrowseJButton, gbc);
    mBrowseJButton.addActionListener(mButtonsAction);

    JPanel centerPanel = new JPanel(new BorderLayout());
    mRootPane.add(topPanel, BorderLayout.NORTH);
    mRootPane.add(centerPanel, BorderLayout.CENTER);

    JPanel listFilesTopPanel = new JPanel(new GridBagLayout());
    centerPanel.add(listFilesTopPanel, BorderLayout.NORTH);

    mSelectAllJButton = new JButton(LocalizedStrings.getString(mStrBundle, "se.select.all"));
    mSelectAllJButton.setActionCommand("selall");
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.weightx = 1;
    listFilesTopPanel.add(mSelectAllJButton, gbc);
    mSelectAllJButton.addActionListener(mButtonsAction);

    mDeselectAllJButton = new JButton(LocalizedStrings.getString(mStrBundle, "reports.custom.deselect"));
    mDeselectAllJButton.setActionCommand("deselall");
    gbc.gridx = 1;
    gbc.gridy = 0;
    listFilesTopPanel.add(mDeselectAllJButton, gbc);
    mDeselectAllJButton.addActionListener(mButtonsAction);

    mInvertJButton = new JButton(LocalizedStrings.getString(mStrBundle, "se.select.invert"));
    mInvertJButton.setActionCommand("invert");
    gbc.gridx = 2;
    gbc.gridy = 0;
    listFilesTopPanel.add(mInvertJButton, gbc);
    mInvertJButton.addActionListener(mButtonsAction);

    mListFilesJLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "import.wpg2.list.project"));
    gbc.insets = new Insets(0, 6, 5, 0);
    gbc.weightx = 0;
    gbc.gridx = 0;
    gbc.gridy = 1;
    listFilesTopPanel.add(mListFilesJLabel, gbc);

    JPanel listFilesMainPanel = new JPanel(new GridBagLayout());
    mListDirTable = new JTable();
    mListDirTable.setShowGrid(false);
    // A zero-height header hides the column header, leaving a plain list of check boxes.
    mListDirTable.getTableHeader().setPreferredSize(new Dimension(0, 0));
    // Ticking is handled by this click handler, not by an editable cell, so ProjectRow and the
    // selected counter change together.
    mListDirTable.addMouseListener(new ListMouseHandler());
    CustomScrollPane cjsp = new CustomScrollPane(mListDirTable);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(0, 5, 5, 5);
    listFilesMainPanel.add(cjsp, gbc);
    centerPanel.add(listFilesMainPanel, BorderLayout.CENTER);

    JPanel jBottomPanel = new JPanel(new BorderLayout());
    JPanel bottomPanelAligner = new JPanel(new GridBagLayout());
    jBottomPanel.add(bottomPanelAligner, BorderLayout.EAST);
    mRootPane.add(jBottomPanel, BorderLayout.SOUTH);

    // If attaching help fails, the button still appears and the error message is logged.
    mHelpButton = new JButton(UserInterface.HELP_LABEL);
    try {
      UserInterface.getHelpDialog().enableButtonHelp("importproject", mHelpButton);
    } catch (Exception ex) {
      AbstractApplication.log(Level.INFO, ex.getMessage());
    }
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    JPanel helpJPanel = new JPanel(new GridBagLayout());
    helpJPanel.add(mHelpButton, gbc);
    jBottomPanel.add(helpJPanel, BorderLayout.WEST);


    mImportJButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.import"));
    mImportJButton.setActionCommand("import");
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.weightx = 0;
    gbc.insets = new Insets(5, 0, 5, 5);
    bottomPanelAligner.add(mImportJButton, gbc);
    mImportJButton.addActionListener(mButtonsAction);

    mCloseJButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.close"));
    mCloseJButton.setActionCommand("quit");
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 0, 5, 5);
    bottomPanelAligner.add(mCloseJButton, gbc);
    mCloseJButton.addActionListener(mButtonsAction);
  }


  // --------------------------------------------------------------------------
  /**
   * Set the dialog size and location.
   */
  private void SetDialogSize() {
    pack();
    // pack computes the layout first. The fixed 480 by 384 size then replaces the packed size.
    setSize(new java.awt.Dimension(480, 384));
  }


  // --------------------------------------------------------------------------
  /**
   * SetOperationEnabled
   */
  private void SetOperationEnabled(boolean state) {
    // Turns the list and its selection and import controls on or off together. Browse and Close
    // are left alone, so the user can still pick another folder or leave when the list is empty.
    mSelectAllJButton.setEnabled(state);
    mDeselectAllJButton.setEnabled(state);
    mInvertJButton.setEnabled(state);
    mImportJButton.setEnabled(state);
    mListFilesJLabel.setEnabled(state);
    mListDirTable.setEnabled(state);
  }


  // --------------------------------------------------------------------------
  /**
   * Set buttons state (enabled | disabled)
   * @param state enabled/disabled state

  */
  private void SetButtonsEnabled(boolean state) {
     // Turned off for the whole import run and back on in finishImport. This stops the dialog from
     // being closed while the worker uses its state.
     mCloseJButton.setEnabled(state);
    mHelpButton.setEnabled(state);
  }


  //--------------------------------------------------------------------------------
  /**
   * Create progress monitor
   */
  private ProgressDialog CreateProgressMonitor() {
    String title = LocalizedStrings.getString(mStrBundle, "import.wpg2.progress.title");
    // Owned by this dialog and centred on it. ImportThread then makes it modal before it is shown.
    ProgressDialog monitor = new ProgressDialog(this, title);
    monitor.setLocationRelativeTo(this);
    return monitor;
  }


  //--------------------------------------------------------------------------------
  /**
   * Notify the user that the import is done.
   */
  private void NotifyUser() {
    // Runs before finishImport clears mImporting, so it fires at the end of an uncancelled run. A
    // cancelled run ends with no results dialog.
    if (mImporting == true && !IsProgressCanceled()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // NotifyDialog shows itself from its constructor, so nothing needs to be done with the
          // reference.
          NotifyDialog notifyDialog = new NotifyDialog(ImportOldPrjDialog.this, mSelectedProjects);
        }
      });
    }
  }


  //--------------------------------------------------------------------------------
  /**
   * Show file browse dialog.
   */
  private void ShowFileBrowser() {
    // Controls change only when a folder was actually chosen; cancelling the chooser leaves the
    // list and controls as they were.
    if (GetFiles() == true) {
      if (mListDirTableModel.getRowCount() == 0)
        SetOperationEnabled(false);
      else // rowsCount != 0
        SetOperationEnabled(true);
    }
  }


  //--------------------------------------------------------------------------------
  /**
   * GetFiles.
   */
  private boolean GetFiles() {
    // The chooser opens in the currently configured old folder and accepts a single directory.
    JFileChooser fileChooser = new JFileChooser(Application.GetOldApplicationFolder());
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setMultiSelectionEnabled(false);

    int returnval = fileChooser.showOpenDialog(ImportOldPrjDialog.this);
    if (returnval == JFileChooser.APPROVE_OPTION) {
      File dir = fileChooser.getSelectedFile();
      // The selection is checked again because a typed path may name a missing folder or a file.
      if (dir != null && dir.exists() && dir.isDirectory()) {
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        String dirName = dir.getPath();
        // The choice is stored both in user preferences under "DataDir" and in Application, and
        // the list is then rebuilt from it.
        prefs.put("DataDir", dirName);
        Application.SetOldApplicationFolder(dirName);
        mDirPathJTextField.setText(dirName);
        FillList();
        return true;
      }
    }
    return false;
  }


  //---------------------------------------------------------------------------
  // ACCESSORS
  // --------------------------------------------------------------------------

  public static boolean IsImporting() {
    return mImporting;
  }

  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  static class IgnoreCaseComparator implements Comparator {
    /**
     * Lazily created shared instance; a second instance is never needed because the comparator
     * holds no state.
     */
    private static IgnoreCaseComparator instance = null;

    static IgnoreCaseComparator getInstance() {
      if (instance == null)
        instance = new IgnoreCaseComparator();
      return instance;
    }

    public int compare(Object o1, Object o2) {
      String s1 = (String)o1;
      String s2 = (String)o2;
      // Expects String elements, which FillList supplies as folder names. Any other element type
      // fails at the cast.
      return s1.compareToIgnoreCase(s2);
    }
  }
  // --------------------------------------------------------------------------

  // -----------------------------------------------------------------------------
  // -----------------------------------------------------------------------------
  private static class ImportRow {
    /**
     * One result line for NotifyDialog: the name the project was imported under and a localized ok
     * or failed text.
     */
    String projectName;
    String status;
    ImportRow(String pn, String st) {
    projectName = pn;
    status = st;
    }
  }

  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  private static class ImportTableModel extends AbstractTableModel {
    private ArrayList mImportList;
    /**
     * Headings are looked up once, when the model is built, so mStrBundle must already be loaded.
     */
    private String[] kColumnName = new String[] {
      LocalizedStrings.getString(mStrBundle, "project.name"),
      LocalizedStrings.getString(mStrBundle, "status")
      };

    ImportTableModel(ArrayList importList) {
      mImportList = importList;
    }

    /*
     * @see TableModel#getColumnCount()
     */
    public int getColumnCount() {
      return kColumnName.length;
    }

    /*
     * @see TableModel#getRowCount()
     */
    public int getRowCount() {
      return mImportList.size();
    }

    /*
     * @see TableModel#getColumnName(int)
     */
    public String getColumnName(int column) {
      return kColumnName[column];
    }

    /*
     * @see TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int columnIndex) {
      return String.class;
    }

    /*
     * @see TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int column) {
      ImportRow alias = (ImportRow)mImportList.get(row);
      // Guards against null entries in the list; such rows show empty cells.
      if (alias == null) {
        return null;
      }
      if (column == 0) {
        return alias.projectName;
      } else {
        return alias.status;
      }
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * The "Import completed" confirmation dialog.
   */
  private class NotifyDialog extends JDialog {
    /**
     * The dialog that opened this one; OK calls its Quit.
     */
    private ImportOldPrjDialog mParent;
    JPanel mRootPanel;
    JButton mOkButton;
    JButton mMoreImportsButton;

    private ArrayList mPrjList;

    NotifyDialog(ImportOldPrjDialog parent, ArrayList prjList) {
      // Modal with the import dialog as owner, so the user must answer before going back to the
      // list.
      super(parent, LocalizedStrings.getString(mStrBundle, "import.wpg.confirm.title"), true);
      mOkButton = new JButton(LocalizedStrings.getString(mStrBundle, "import.wpg.confirm.ok.but"));
      mMoreImportsButton = new JButton(LocalizedStrings.getString(mStrBundle, "import.wpg.confirm.again.but"));
      mParent = parent;
      mPrjList = prjList;
      mRootPanel = (JPanel)getContentPane();
      try {
        BuildUI();
        pack();
        setLocationRelativeTo(parent);
        // Because the dialog is modal, the constructor returns only after OK, Import Again or the
        // window close button has been used.
        setVisible(true);
      } catch (Exception ex) {
        AbstractApplication.log(Level.INFO, ex.toString(), ex);
      }
    }
    //------------------------------------------------------------------------
    protected void processWindowEvent(WindowEvent e) {
      // Closing the window behaves like OK. The event is not passed on, so the window is not
      // hidden by default handling.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        DoOk();
      }
    }

    private void BuildUI() throws Exception {
      mRootPanel.setLayout(new BorderLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      JPanel topPanel = new JPanel(new BorderLayout());

      JPanel messagePanel = new JPanel(new GridBagLayout());
      JLabel message = new JLabel(LocalizedStrings.getString(mStrBundle, "import.wpg.confirm.message"));
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 0, 5);
      gbc.anchor = GridBagConstraints.WEST;
      messagePanel.add(message, gbc);
      topPanel.add(messagePanel, BorderLayout.WEST);

      mRootPanel.add(topPanel, BorderLayout.NORTH);
      // The table of results fills the centre, under the heading message.
      mRootPanel.add(GetMessagePanel(), BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel(new GridBagLayout());
      mRootPanel.add(buttonPanel, BorderLayout.SOUTH);

      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(5, 5, 5, 5);
      mOkButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          DoOk();
        }
      });
      buttonPanel.add(mOkButton, gbc);

      gbc.gridx = 1;
      gbc.gridy = 0;
      mMoreImportsButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          DoImportAgain();
        }
      });
      buttonPanel.add(mMoreImportsButton, gbc);
    }

    private void DoOk() {
      // Hides the import dialog. The modal Show call that opened it then returns.
      mParent.Quit();
    }

    private void DoImportAgain() {
      // Puts back the project name saved in Show, then closes only this dialog so the user can
      // tick more folders.
      mProject.SetProjectName(mApplicationCurrentProjectName, false, false, false, true, false, false, false);
      Close();
    }

    private void Close() {
      setVisible(false);
      dispose();
    }

    private JPanel GetMessagePanel() {
      JTable table = new JTable(new ImportTableModel(mPrjList));
      CustomScrollPane pane = new CustomScrollPane(table);
      // Preferred size 300 by 150 keeps pack from making the dialog as tall as a long result list.
      pane.setPreferredSize(new Dimension(300, 150));
      //-----------------------------------------
      GridBagLayout gbl = new GridBagLayout();
      JPanel imp = new JPanel(gbl);
      imp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4)); // compensate for outer border
      imp.add(pane);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      // Constraints are registered directly with the layout because the pane was added without
      // them. With fill BOTH and both weights at 1, the table grows with the dialog.
      gbl.addLayoutComponent(pane, gbc);
      //-----------------------------------------
      return imp;
    }
  }
  //--------------------------------------------------------------------------------
  /**
   * The dialog that displays progress during import of WPG2 projects.
   */
  class ProgressDialog extends JDialog {
    /**
     * Overall bar across all selected projects. It is hidden when only one project is imported.
     */
    private JProgressBar mGlobalProgressBar;
    private JProgressBar mCurrentProgressBar;
    private JLabel mGlobalNote;
    private JLabel mCurrentNote;
    private boolean mCanceled = false;
    private JButton mCancel;

    public ProgressDialog(JDialog parent, String title) {
      // Created non-modal; ImportThread makes it modal before ShowProgressDialog shows it.
      super(parent, title, false);
      // The window close button does nothing, so Cancel is the only way for the user to stop an
      // import from this window.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      JPanel imp = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      getContentPane().add(imp);

      // global progress note
      mGlobalNote = new JLabel();
      gbc.gridy = 1;
      gbc.gridwidth = 1;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(10, 4, 0, 4);
      imp.add(mGlobalNote, gbc);

      // global progress bar
      mGlobalProgressBar = new JProgressBar(0, 99);
      gbc.gridy = 2;
      gbc.insets = new Insets(2, 4, 4, 4);
      imp.add(mGlobalProgressBar, gbc);

      // current progress note
      mCurrentNote = new JLabel();
      gbc.gridy = 3;
      // From here on each component takes the rest of its row, and weightx drops to 0.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 0;
      gbc.insets = new Insets(2, 4, 0, 4);
      imp.add(mCurrentNote, gbc);

      // current project progress bar
      mCurrentProgressBar = new JProgressBar(0, 99);
      gbc.gridy = 4;
      imp.add(mCurrentProgressBar, gbc);

      // add cancel button
      JPanel cancelPanel = new JPanel();
      gbc.gridy = 5;
      gbc.insets = new Insets(2, 0, 0, 0);
      imp.add(cancelPanel, gbc);

      mCancel = new JButton(LocalizedStrings.getString(mStrBundle, "button.cancel"));
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets(0, 4, 2, 4);
      cancelPanel.add(mCancel, gbc);

      mCancel.addActionListener(new CancelAction());
      // Fixed size 400 by 171, set without pack.
      setSize(400, 171);
    }

    // the progress dialog contains two progress bars
    public void SetGlobalNote(String s) {
      mGlobalNote.setText(s);
    }

    public void SetCurrentNote(String s) {
      mCurrentNote.setText(s);
    }

    public void setGlobalProgress(int p) {
      mGlobalProgressBar.setValue(p);
    }

    public void setGlobalProgressVisible(boolean vis) {
      mGlobalProgressBar.setVisible(vis);
    }

    public void setCurrentProgress(int p) {
      mCurrentProgressBar.setValue(p);
    }

    /**
     * Polled by IsProgressCanceled before each project and by importProject after the rank history
     * is imported.
     */
    public boolean isCanceled() {
      return mCanceled;
    }

    // cancel the operation, hide the dialog and signal the importer
    private void Cancel() {
      // Only raises the flag and hides the window. The worker notices the flag later, so the
      // running project finishes first.
      mCanceled = true;
      setVisible(false);
      // The import state ends in run, once the running project has finished.
    }

    // executed if the user presses the cancel button in the Progress Dialog
    class CancelAction implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
        Cancel();
      }
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * Handler for clicking the projects in the Project list
   */
  private class ListMouseHandler extends MouseAdapter {
    public void mouseClicked(MouseEvent me) {
      // Uses the table's selected row, which the click has just set. Clicks outside any row give
      // -1 and are ignored.
      int row = mListDirTable.getSelectedRow();
      if (row == -1)
        return;

      ProjectRow data = mListDirTableModel.GetRow(row);
      if (data == null)
        return;
      // Each click toggles the tick, and the counter moves by one to match.
      data.setSelected2(!data.isSelected());
      if (data.isSelected())
        mListDirTableModel.SetSelRowCount(mListDirTableModel.GetSelRowCount() + 1);
      else
        mListDirTableModel.SetSelRowCount(mListDirTableModel.GetSelRowCount() - 1);
      // updateUI forces the table to repaint the check boxes with their new states.
      mListDirTable.updateUI();
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * Cell renderer for the project list.
   */
  private static class FileCellRenderer extends JCheckBox implements TableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int col) {

      // The value is a ProjectRow because ListTableModel.getValueAt returns the row object itself.
      ProjectRow data = (ProjectRow)value;

      setText(data.getName2());

      // Names already present in the application are drawn in light gray. They can still be
      // ticked, and the import then asks for a new name.
      if ( data.isImported() == true ) // if name already exists
        setForeground(Color.LIGHT_GRAY);
      else
        setForeground(table.getForeground());
      setBackground(table.getBackground());
      // One check box instance is reused for every cell, so text, colors and state are set on
      // every call.
      setSelected(data.isSelected());
      return this;
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * Helper for the project list. Stores data related to each project.
   */
  private static class ProjectRow {
    /**
     * Tick state of one folder; the click handler and the select, deselect and invert actions
     * change it.
     */
    private boolean selected;
    private String name;
    private boolean imported;

    public ProjectRow(String n, boolean s, boolean already) {
      this.name = n;
      this.selected = s;
      this.imported = already;
    }

    public String getName2() {
      return name;
    }

    public boolean isSelected() {
      return selected;
    }

    public void setSelected2(boolean s) {
      selected = s;
    }

    public boolean isImported() {
      return imported;
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * The table model handling the list of available projects.
   */
  private class ListTableModel extends AbstractTableModel {
     /**
      * Running count of ticked rows, used to size the list on Import. Negative values are refused
      * by SetSelRowCount.
      */
     private int mSelRowNr;
    private ArrayList mRows = new ArrayList();

    public ListTableModel(ArrayList projects) {
      // Names of projects the application already has. A folder with the same name, compared
      // case-sensitively, is marked as already imported.
      ArrayList alList = Application.GetApplicationStorage().getAvailableProjectNamesFiltered(true);
      for (Iterator it = projects.iterator(); it.hasNext(); ) {
        String name = (String)it.next();
        boolean duplicate = alList.contains(name);
        ProjectRow data = new ProjectRow(name, false, duplicate);
        // Rows start ticked only on the first fill after construction with selectAll true. The
        // selected-row counter is not raised for them.
        if (mSelectAll)
          data.setSelected2(true);
        mRows.add(data);
      }
    }

    public int getColumnCount() {
      return 1;
    }

    public int getRowCount() {
      return mRows.size();
    }

    public Object getValueAt(int row, int col) {
      return mRows.get(row);
    }

    public String getColumnName(int col) {
      return "";
    }

    /**
     * Retrieve row at given index.
     * @param pos Position of row to be returned.
     */
    public ProjectRow GetRow(int pos) {
      // Out-of-range positions, including -1, give null instead of an exception.
      if (pos >= 0 && pos < mRows.size())
        return (ProjectRow)mRows.get(pos);
      else
        return null;
    }

    public int GetSelRowCount() {
      return mSelRowNr;
    }

    public void SetSelRowCount(int nr) {
      // Negative counts are ignored, so decrementing from 0 leaves the count at 0.
      if (nr >= 0)
         mSelRowNr = nr;
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * Import thread.
   */
  private class ImportThread extends GroupThread {
    public ImportThread() {
      // Created on the event thread when Import is pressed, before the worker starts. Close and
      // Help are disabled for the whole run.
      mProgressMonitor = CreateProgressMonitor();
      SetButtonsEnabled(false);
      // Modal, so while it is visible the user can only use the progress window.
      mProgressMonitor.setModal(true);
    }

    @Override
    public void run() {
      boolean reloadProjectSet = false;
      try {
        // Set first, so every progress call made during the run is acted on.
        mImporting = true;

        mNrSelectedProject = mProjectFiles.size();
        if (mNrSelectedProject == 0) {
          // With nothing to import, the cleanup runs here. The finally block then sees mImporting
          // false and does not run it again.
          finishImport();
          return;
        }
        // Starts at 1 to match the 1-based arithmetic in the progress methods.
        mCurrentProjectIndex = 1;
        mSelectedProjects = new ArrayList();

        // disable global progress if only one project is selected for import
        mProgressMonitor.setGlobalProgressVisible(mNrSelectedProject > 1);
        ShowProgressDialog();

        // Existing project names are read once before the loop, and resolveProjectName checks each
        // folder against this snapshot.
        ProjectResultSet projectSet = Application.GetStorage().refreshProjects(null, true);
        Iterator it = mProjectFiles.iterator();
        // Cancel is checked before each folder, so a cancelled run stops after the project in
        // progress.
        while (it.hasNext() && !IsProgressCanceled()) {
          String folderName = (String)it.next();
          String projectName = resolveProjectName(folderName, projectSet);

          // A null name means the user dismissed the rename prompt. The folder is skipped without
          // a result row, but the index still advances.
          if ( projectName == null) { // name already exists and was canceled in dialog
            ++mCurrentProjectIndex;
            continue;
          }

          // For example, with 3 folders the global note shows 0% for the first and 33% for the
          // second.
          if (mNrSelectedProject > 1)
            ModifyGlobalProgress(mCurrentProjectIndex, mNrSelectedProject);
          mProgressMonitor.SetCurrentNote(LocalizedStrings.getString(mStrBundle,  "importing.project") + " " + projectName);
          try {
            // True when no folder follows this one, so only the last import calls
            // NotifyAllChanged.
            boolean last = !it.hasNext();
            importProject(projectName, folderName, last);
            mSelectedProjects.add(new ImportRow(projectName, LocalizedStrings.getString(mStrBundle, "import.wpg.confirm.status.ok")));
          } catch (Throwable ex) {
            AbstractApplication.log(Level.INFO, ex.toString(), ex);
            String msg = null;
            // The failure becomes a localized reason: an existing project, a missing file (an
            // invalid old project), any other error with its message, or an unknown error.
            if ((ex instanceof ConfigurationException) &&
              (ex.getMessage() != null && ex.getMessage().startsWith("Project already exist "))) {
                msg = LocalizedStrings.getString(mStrBundle, "project.exists");
            } else
              if (ex instanceof FileNotFoundException) {
                // A missing file on the last folder also restores the saved project name in the
                // finally block.
                if (!it.hasNext())
                  reloadProjectSet = true;
                msg = LocalizedStrings.getString(mStrBundle, "project.4.1.invalid");
            } else
              if (ex.getMessage() != null)
                msg = LocalizedStrings.format(mStrBundle, "error.importing.old.project", ex.getMessage() + " : " + ex);
            else
              msg = LocalizedStrings.getString(mStrBundle, "unknown.exception");
            mSelectedProjects.add(new ImportRow(projectName, LocalizedStrings.getString(mStrBundle, "import.wpg.confirm.status.ko") + ": " + msg));
            // A failed project fills its bar and moves the global progress on as if it were
            // complete.
            ModifyCurrentProgress(100, 100, projectName);
          } // end catch
          ++mCurrentProjectIndex;
        } // while

        // Hidden on the event thread, since this code runs on the worker.
        if (mProgressMonitor != null) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              mProgressMonitor.setVisible(false);
            }
          });
        }
        // Posted before the finally block clears mImporting, which NotifyUser requires.
        NotifyUser();
      } catch (Exception ex) {
        // Unexpected failures outside the per-project handling end the run. The saved project name
        // is then restored.
        AbstractApplication.log(Level.INFO, ex.toString(), ex);
        /* restore previous project name */
        reloadProjectSet = true;
      } finally {
      // Skipped when finishImport has already run.
      if (mImporting)
        finishImport();
        // Runs after finishImport, so the restore happens with the import controls already
        // re-enabled.
        if (reloadProjectSet)
          mProject.SetProjectName(mApplicationCurrentProjectName, false, false, false, true, false, false, false);
      }
    }

    private String resolveProjectName(String name, ProjectResultSet projectSet) {
      // -1 means the name is free. Otherwise the user is asked for another name, repeatedly, until
      // a free one is given or the prompt is dismissed.
      int id = projectSet.GetIdForProjectName(name);
      if (id != -1) {
        String newName = JOptionPane.showInputDialog(ImportOldPrjDialog.this,
          LocalizedStrings.getString(mStrBundle, "project.name.already.exists") + ": \"" + name + "\"\n" +
          LocalizedStrings.getString(mStrBundle, "restore.choosename"), LocalizedStrings.getString(mStrBundle,
          "warning"), JOptionPane.QUESTION_MESSAGE);
        if (newName == null)
          return null;
        // The new name goes through the same check, so a second clash prompts again.
        return resolveProjectName(newName, projectSet);
      } else
        return name;
    }

    private void importProject(String projectName, String folderName, boolean last) throws Exception {
      // Resets the current bar to 0 for the new project.
      ModifyCurrentProgress(0, 100, projectName);

      String prjName = projectName;
      // The stored project name is cut to its first 64 characters. The importer still receives the
      // full name.
      if (prjName.length() > 64)
        prjName = prjName.substring(0, 64);

      OldProjectImporter importer = null;
      try {
        // The importer reads the old project from the folder and is linked to the shared mProject.
        // A missing file is passed to run, which reports it as an invalid project.
        importer = new OldProjectImporter(projectName, folderName);
        mProject.SetWPGProjectName(prjName);
        importer.setProject(mProject);
      } catch (FileNotFoundException fnfe) {
        throw (fnfe);
      }
      ProjectStorage pm = mProject.GetStorage();
      // Domains are collected fresh for each project, with indexes starting again at 0.
      if (mDomainsHash == null)
        mDomainsHash = new HashMap();
      else
        mDomainsHash.clear();
      mDomainIndex = 0;

      ArrayList urls = importer.getUrls();
      for (Iterator itt = urls.iterator(); itt.hasNext(); ) {
        ClientURL cu = (ClientURL)itt.next();
        // URLs with an empty name add no domain.
        if (cu.GetName().length() != 0)
          addDomain(cu);
      }

      ArrayList domains = new ArrayList();
      domains.addAll(mDomainsHash.values());
      // Engines, queries and the grouped domains are saved in one call, with an empty map for the
      // last argument.
      pm.saveProjectChanges(importer.getActiveEngineIds(), importer.getInactiveEngineIds(),
        importer.getActiveQueries(), importer.getInactiveQueries(),
        domains, null, new HashMap());
      importer.importPreferences();
      // Registers the project under the truncated name with placeholder values, then reads back
      // the id the storage gave it.
      ProjectInformation tmp_pi = new ProjectInformation(-1, prjName, "", -1, -1, -1, -1L, null);
      Application.GetStorage().addProject(tmp_pi);
      // The id is found by name, so templates, days and rank history saved after this line belong
      // to the new project.
      int prjId = Application.GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectId(prjName);
      mProject.SetId(prjId);
      importer.updateSchedulerTemplates();
      importer.importSchedulerPreferences();
      ArrayList templates = importer.getTemplateNames();
      ArrayList reportTemplates = new ArrayList();
      for (Iterator iterator = templates.iterator(); iterator.hasNext();) {
        String templateName = (String) iterator.next();
        ReportTemplate template = new ReportTemplate();
        // Each report template named by the old project is rebuilt from the old data folder, and
        // all of them are saved together under the project id.
        TemplateImporter.importTemplate(template, templateName, importer.getDataFolder(), projectName);
        reportTemplates.add(template);
      }
      Application.GetStorage().saveReportTemplates(mProject.GetID(), reportTemplates);

      importer.importSubmitters();

      // Ranking days, if any, are added in a single begin and commit transaction through
      // ProjectUpdater.
      final Collection dayKeys = importer.getRankDayKeys();
      if (dayKeys != null && dayKeys.size() > 0) {
        ProjectUpdater pu = new ProjectUpdater() {
          @Override
          public void performUpdate() throws SQLite.Exception {
            // The explicit begin and commit group every addDayToAllDays call into one transaction.
            this.prepare("begin; ");
            for (Iterator dayIt = dayKeys.iterator(); dayIt.hasNext(); ) {
              Integer keyValue = (Integer) dayIt.next();
              pm.addDayToAllDays(keyValue, this);
            }
            this.prepare("commit; ");
          }
        };
        mProject.updateDatabase(pu);
      }

      importer.importRankHistory();

      // Cancel pressed during this project: the half-imported project is deleted and the saved
      // name is put back. The run then stops at the loop check.
      if (mProgressMonitor.isCanceled()) { // delete project
        mProject.DeleteProject(false);
        mProject.SetProjectName(mApplicationCurrentProjectName, false, false, false, true, false, false, false);
      } else
        if (last)
          mProject.NotifyAllChanged();
    }

    public void addDomain(ClientURL cu) {
      // The domain key is the normalized name, so URLs that differ only in path share one
      // DomainValue and add their paths as pages.
      String domainName = TextEscaper.normalizeDomain(cu.GetName());
      String pagePath = TextEscaper.stripDomain(cu.GetName(), domainName);
      String aliasName = TextEscaper.getAliasName(domainName);

      // The first URL of a domain creates its value with a default alias, the derived alias, a
      // default page and the next index, 0, 1, 2 and so on.
      DomainValue dv = (DomainValue)mDomainsHash.get(domainName);
      if (dv == null) {
        dv = new DomainValue(domainName);
        dv.CreateDefaultAlias();
        dv.AddAlias(aliasName);
        dv.CreateDefaultPage();
        dv.SetIndex(mDomainIndex++);
        mDomainsHash.put(domainName, dv);
      }
      // Color is set on every URL, so the last URL of a domain decides its color.
      dv.SetColor(cu.GetColor());
      // Each URL adds a page for its path under the domain's id, even when the same path repeats.
      DomainPage dp = new DomainPage(pagePath, false, dv.GetId());
      dv.AddPage(dp);
    }

    //--------------------------------------------------------------------------------
    /**
     * Cleanup after ending import process
     */
    void finishImport() {
      // Reached from the end of run, after a cancel too, once the running project has finished.
      mProgressMonitor.setVisible(false);
      // Re-enables Close and Help, which the ImportThread constructor turned off.
      SetButtonsEnabled(true);
      // Clearing the flag allows a new Import press and makes the progress methods inactive again.
      mImporting = false;
      System.gc();
    }
  }

  //--------------------------------------------------------------------------------
  /**
   * Handler for the dialog's buttons.
   */
  private class ButtonActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Dispatches on the action command strings set in BuildUI.
      if (e.getActionCommand().equals("browse")) {
        ShowFileBrowser();
      } else if (e.getActionCommand().equals("selall")) {
        selectAll();
      } else if (e.getActionCommand().equals("deselall")) {
        deselectAll();
      } else if (e.getActionCommand().equals("invert")) {
        invertSelection();
      } else if (e.getActionCommand().equals("import")) {
        importSelected();
      }  else if (e.getActionCommand().equals("quit")) {
        Quit();
      }
    }

    private void selectAll() {
      int count = mListDirTableModel.getRowCount();
      // The counter is rebuilt from zero, ending equal to the row count.
      mListDirTableModel.SetSelRowCount(0);
      for (int i = 0; i < count; i++) {
        ProjectRow data = mListDirTableModel.GetRow(i);
        data.setSelected2(true);
        int nr = mListDirTableModel.GetSelRowCount();
        mListDirTableModel.SetSelRowCount(++nr);
      }
      mListDirTable.updateUI();
    }

    private void deselectAll() {
      int count = mListDirTableModel.getRowCount();
      for (int i = 0; i < count; i++) {
        ProjectRow data = mListDirTableModel.GetRow(i);
        data.setSelected2(false);
      }
      // Reset once after the loop, since every row is now unticked.
      mListDirTableModel.SetSelRowCount(0);
      mListDirTable.updateUI();
    }

    private void invertSelection() {
      int count = mListDirTableModel.getRowCount();
      // Recounted from zero while flipping, so the counter matches the ticked rows after the
      // inversion.
      mListDirTableModel.SetSelRowCount(0);
      for (int i = 0; i < count; i++) {
        ProjectRow data = mListDirTableModel.GetRow(i);
        data.setSelected2(!(data.isSelected()));
        if (data.isSelected()) {
          int nr = mListDirTableModel.GetSelRowCount();
          mListDirTableModel.SetSelRowCount(++nr);
       }
      }
      mListDirTable.updateUI();
    }

    private void importSelected() {
      // A press during a running import is ignored.
      if (mImporting)
        return;
      // The selected count only sizes the list. The ticked rows themselves decide its contents, in
      // table order.
      mProjectFiles = new ArrayList(mListDirTableModel.GetSelRowCount());
      for (int i = 0; i < mListDirTableModel.getRowCount(); i++) {
        ProjectRow data = (ProjectRow)mListDirTableModel.getValueAt(i, 0);
        if (data.isSelected())
          mProjectFiles.add(data.getName2());
      }
      // With nothing ticked, no thread is started and nothing changes.
      if (mProjectFiles.size() == 0) {
        return;
      }
      // A new thread is made for each import, and its constructor creates a new progress monitor.
      mImporter = new ImportThread();
      mImporter.start();
    }
  }
}
