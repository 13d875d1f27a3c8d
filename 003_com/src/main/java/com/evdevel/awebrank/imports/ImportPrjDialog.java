/*
 * Lets the user pick a folder or files, lists the .mis files found there as a check-box table, and
 * imports each checked file into the open Project on a background thread. Browse fills a
 * ListTableModel of FileRow entries, and the table mouse listener and the select buttons toggle
 * rows while keeping the model's separate checked-row counter in step. Import starts an
 * ImportWorker, which for each checked row picks an importer with GetFileVersion, gives mProject a
 * unique name, runs ProjectImporter and records an ImportResult. Static fields carry progress
 * state between the worker, the static progress methods and the non-modal ProgressDialog, and the
 * results end up in a modal NotifyDialog. The project name captured in Show is put back after a
 * cancel, an unexpected failure or Import again.
 */
package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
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
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The dialog that imports .mis project files.
 */
public class ImportPrjDialog extends EscapeDialog {

   /**
    * The content pane as a JPanel: BuildUI puts the path row in its north, the selection controls
    * and list in its centre, and the Help, Import and Close buttons in its south.
    */
   private JPanel          mRootPane;

   private JTextField      mDirPathJTextField;
   private JButton         mBrowseJButton;

   private JButton         mSelectAllJButton;
   private JButton         mDeselectAllJButton;
   private JButton         mInvertJButton;
   private JLabel          mListFilesJLabel;
   private JTable          mListDirTable;
   private ListTableModel  mListDirTableModel;
  
   private JButton         mHelpButton;

   private JButton         mImportJButton;
   private JButton         mCloseJButton;
   
   private ActionListener  mButtonsAction;

   /**
    * Preferences key under which SavePrefs stores the folder that the file chooser opens in next
    * time.
    */
   private String          kLastDirPath = "lastAccessed";
   /**
    * Folder the chooser opens in. LoadPrefs reads it from preferences, with the user's home folder
    * as the default, and SavePrefs updates it.
    */
   private String          mLastPath;
   /**
    * Sized to the checked-row count by importSelected; in the shown code its length only decides
    * whether an import starts.
    */
   private HistoryImporter [] mProjectFiles;
   /**
    * Project that every file is imported into; each import renames it through SetWPGProjectName.
    */
   private Project         mProject;

   /**
    * Static so the static progress methods can reach it; each new ImportWorker replaces it with a
    * fresh dialog.
    */
   private static ProgressDialog mProgressMonitor;

   /**
    * These statics are shared by every instance and by the worker thread; the progress methods
    * read mImporting to ignore updates once an import has finished, after a cancel too.
    */
   static int              mCurrentProjectIndex;
   /**
    * Number of checked rows, read from the model when a run starts.
    */
   static int              mNrSelectedProject;
   
   // variable used to handle properly interruption of the import process
   static boolean          mImporting       = false;
   /**
    * Worker of the latest import; Cancel sets its stopped flag.
    */
   private ImportWorker    mImporter;
   
   /**
    * When set, the next Show reloads preferences and clears the list. It is set after construction
    * succeeds, by every SavePrefs call and when an import starts.
    */
   private boolean mDirty = false;

   /**
    * Name of the project when Show was last called; restored after a cancel, an unexpected failure
    * or Import again.
    */
   private String mApplicationCurrentProjectName;

   // The resource strings object
   private static ResourceBundle   mStrBundle;

   // holds all imported projects
   static ArrayList        mSelectedMis;
  
   /**
    * Builds a modal dialog owned by the main frame. An exception while building is logged and the
    * dialog is still returned, possibly incomplete, and mDirty is then left false.
    */
   public ImportPrjDialog(Project project)
   {
      super(UserInterface.getMainFrame(),
              true);

      mButtonsAction = new ButtonListener();
      mProject = project;
      mRootPane = (JPanel) getContentPane();
      mRootPane.setLayout(new BorderLayout());

      try
      {
         // The bundle is static, so the nested models and every instance use the one fetched by
         // the latest constructor.
         mStrBundle = Application.getResourceBundle();
         setTitle(LocalizedStrings.format(mStrBundle, "import.wpg2.title"));
         BuildUI();
         SetDialogSize();
         setLocationRelativeTo(UserInterface.getMainFrame());
         mDirty = true;
      } catch (Exception e)
      {
         AbstractApplication.log(Level.INFO, e.toString(), e);
      }
   }

   /**
    * Shows the dialog
    */
   public void Show()
   {
      // Reload and reset happen only when the dialog is dirty. Quit always sets that through
      // SavePrefs, so a reopened dialog starts with an empty list in the last saved folder.
      if (mDirty) {
         LoadPrefs();
         ResetDialog();
         mDirty = false;
      }
   
      // Captured before the modal setVisible blocks, because each import renames mProject and
      // later steps must be able to put this name back.
      mApplicationCurrentProjectName = mProject.getProjectName();
      setVisible(true);
   }

   /**
    * Shows the Progress Dialog
    */
   static void ShowProgressDialog()
   {
      // ProgressDialog is non-modal, so this returns at once and the caller keeps running.
      mProgressMonitor.setVisible(true);
   }
   
   /**
    * Updates the global-progress bar
    * @param current value
    * @param max value
    */
   static void ModifyGlobalProgress(int current, int max)
   {
      // verify if the import operation is in progress
      if (!mImporting)
         return;
      
      // current is scaled as three steps per file and max counts files. Example: current 6 and max
      // 4 give file index 2 and a total of 12 steps.
      int extractingIndex = current / 3;
      int extractingTotal = max * 3;
      
      // Continuing the example: the note percent is 2*100/4 = 50 and the bar value is 6*100/12 =
      // 50.
      int extractingPercent = extractingIndex * 100 / max;
      int progress = current * 100 / extractingTotal; 
      
      mProgressMonitor.setGlobalProgress(progress);
      
      String convertedNr = "0";
      // With max at 0 the note shows 0 as its percent.
      if (max != 0)
         convertedNr = Integer.toString(extractingPercent);
   
      // format and set up the description of what is being processed
      String whatIsProcessed = LocalizedStrings.format(mStrBundle,
                                     "import.wpg2.load.extract",
                                     Integer.toString(extractingIndex), 
                                     Integer.toString(max),
                                     convertedNr);
      
      // The note is built from the bundle's import.wpg2.load.extract pattern with the file index,
      // the file count and the percent.
      mProgressMonitor.SetGlobalNote(whatIsProcessed);
   }

   /**
    * Updates the current progress bar
    * @param current value
    * @param max value
    */
   static void ModifyCurrentProgress(int current, int max)
   {
      // verify if the import operation is in progress
      if (!mImporting)
         return;
      
      // Percent of max. The bar's range is 0 to 99 and JProgressBar clamps 100 down to 99, so a
      // finished step still shows a full bar.
      int progress = current * 100 / max; 
      mProgressMonitor.setCurrentProgress(progress);
   }
   
   /**
    * Returns the progress monitor.
    * 
    * @return the progress monitor
    */
   public static ProgressDialog GetProgressMonitor() {
      return mProgressMonitor;
   }
   
   // Quits the Dialog
   void Quit()
   {
      // Stores the shown folder before hiding; SavePrefs also marks the dialog dirty, so the next
      // Show starts fresh.
      SavePrefs();
      setVisible(false);
      System.gc();
   }

   // Tunnel the WINDOW_CLOSING event
   protected void processWindowEvent(WindowEvent e)
   {
      // Only close requests are acted on, and they are ignored while an import runs, so the dialog
      // cannot close under the worker. Other window events are not passed to the superclass.
      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         if (!mImporting)
            Quit();
      }
   }

   /**
    * This private method initializes the UI
    */
   private void BuildUI()
   {
      JLabel msgJLabel;
      JPanel jpanel;
      JPanel bardPanel;
      JPanel bordPanel;
      JPanel buPanel, bluPanel, brdPanel;

      // One constraints object is reused for every add, so each component keeps the fill, insets
      // and weights left by the previous one unless they are reset before it.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.fill   = GridBagConstraints.HORIZONTAL;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;

      jpanel = new JPanel(new GridBagLayout());
      mRootPane.add(jpanel, BorderLayout.NORTH);

      // Define the Path Selection ui
      msgJLabel = new JLabel(LocalizedStrings.format(mStrBundle,
                                                            "import.wpg2.select.path"));
      gridBagConstraints.gridx  = 0;
      gridBagConstraints.gridy  = 0;
      gridBagConstraints.insets = new Insets(5, 5, 0, 5);
      jpanel.add(msgJLabel, gridBagConstraints);

      mDirPathJTextField = new JTextField(20);
      // Read-only: the path only changes through GetFiles or ResetDialog.
      mDirPathJTextField.setEditable(false);
      gridBagConstraints.gridx   = 0;
      gridBagConstraints.gridy   = 1;
      gridBagConstraints.insets  = new Insets(1, 5, 5, 5);
      // The path field takes the spare width; the Browse button beside it is reset to weight 0.
      gridBagConstraints.weightx = 1.0;
      jpanel.add(mDirPathJTextField, gridBagConstraints);

      mBrowseJButton = new JButton(LocalizedStrings.format(mStrBundle,
                                                              "pref.tab.reportdirbrowse"));
      mBrowseJButton.setActionCommand("browse");
      gridBagConstraints.gridx   = 1;
      gridBagConstraints.gridy   = 1;
      gridBagConstraints.weightx = 0.0;
      jpanel.add(mBrowseJButton, gridBagConstraints);
      mBrowseJButton.addActionListener(mButtonsAction);

      // Define the Directory Listing
      jpanel = new JPanel(new BorderLayout());
      mRootPane.add(jpanel, BorderLayout.CENTER);
      buPanel = new JPanel(new GridBagLayout());
      jpanel.add(buPanel, BorderLayout.NORTH);

      // Select all button initialization
      mSelectAllJButton = new JButton(LocalizedStrings.format(
                                         mStrBundle, "se.select.all"));
      mSelectAllJButton.setActionCommand("selall");
      // The selection buttons, list label, table and Import button start disabled;
      // SetOperationEnabled turns them on once GetFiles finds .mis files.
      mSelectAllJButton.setEnabled(false);
      gridBagConstraints.gridx   = 0;
      gridBagConstraints.gridy   = 0;
      gridBagConstraints.insets  = new Insets(5, 5, 5, 5);
      gridBagConstraints.weightx = 1.0;
      buPanel.add(mSelectAllJButton, gridBagConstraints);
      mSelectAllJButton.addActionListener(mButtonsAction);

      // Deselect all button initialization
      mDeselectAllJButton = new JButton(LocalizedStrings.format(mStrBundle,
                                           "reports.custom.deselect"));
      mDeselectAllJButton.setActionCommand("deselall");
      mDeselectAllJButton.setEnabled(false);
      gridBagConstraints.gridx   = 1;
      gridBagConstraints.gridy   = 0;
      buPanel.add(mDeselectAllJButton, gridBagConstraints);
      mDeselectAllJButton.addActionListener(mButtonsAction);

      // Invert selection button initialization
      mInvertJButton = new JButton(LocalizedStrings.format(
         mStrBundle, "se.select.invert"));
      mInvertJButton.setActionCommand("invert");
      mInvertJButton.setEnabled(false);
      gridBagConstraints.gridx   = 2;
      gridBagConstraints.gridy   = 0;
      buPanel.add(mInvertJButton, gridBagConstraints);
      mInvertJButton.addActionListener(mButtonsAction);

      // Define the title of the file list
      mListFilesJLabel  = new JLabel(LocalizedStrings.format(mStrBundle,
                                                               "import.wpg2.list.project"));
      mListFilesJLabel.setEnabled(false);
      gridBagConstraints.insets = new Insets(0, 6, 5, 0);

      gridBagConstraints.weightx  = 0.0;
      gridBagConstraints.gridx    = 0;
      gridBagConstraints.gridy    = 1;
      buPanel.add(mListFilesJLabel, gridBagConstraints);

      // Define the file list
      bardPanel = new JPanel(new GridBagLayout());

      mListDirTable = new JTable();

      mListDirTable.setShowGrid(false);
      // A zero preferred size hides the header, since the single column has an empty name.
      mListDirTable.getTableHeader().setPreferredSize(new Dimension(0,0));//remove header panel
      // Clicks on rows toggle their check marks through TableMouseListener.
      mListDirTable.addMouseListener(new TableMouseListener());

      CustomScrollPane statusJScrollPane = new CustomScrollPane(mListDirTable);

      gridBagConstraints.gridx       = 0;
      gridBagConstraints.gridy       = 0;
      // From here fill is BOTH so the scroll pane grows with the dialog; the bottom panel's adds
      // keep this fill.
      gridBagConstraints.fill        = GridBagConstraints.BOTH;
      gridBagConstraints.weightx     = 1.0;
      gridBagConstraints.weighty     = 1.0;
      gridBagConstraints.insets      = new Insets(0, 5, 5, 5);
      bardPanel.add(statusJScrollPane, gridBagConstraints);

      jpanel.add(bardPanel,  BorderLayout.CENTER);

      // Define the Bottom panel
      bordPanel = new JPanel(new BorderLayout());
      bluPanel = new JPanel(new GridBagLayout());
      bordPanel.add(bluPanel, BorderLayout.EAST);
      mRootPane.add(bordPanel, BorderLayout.SOUTH);
      
      // Define the Help button
      mHelpButton = new JButton(UserInterface.HELP_LABEL);
      try {
         // If the help system fails, the error is logged and the button is still added without
         // help wired to it.
         UserInterface.getHelpDialog().enableButtonHelp("importproject", mHelpButton);
      }
      catch (Exception e) {
         AbstractApplication.log(Level.INFO, e.getMessage());
      }

      gridBagConstraints.gridx        = 0;
      gridBagConstraints.gridy        = 0;
      gridBagConstraints.anchor       = GridBagConstraints.WEST;
      gridBagConstraints.weightx      = 0.0;
      gridBagConstraints.insets       = new Insets(5, 5, 5, 5);
      brdPanel = new JPanel(new GridBagLayout());
      brdPanel.add(mHelpButton, gridBagConstraints);
      bordPanel.add(brdPanel, BorderLayout.WEST);

      // Define the Import button
      mImportJButton = new JButton(LocalizedStrings.format(mStrBundle,
                                                              "button.import"));
      
      mImportJButton.setActionCommand("import");
      // Import stays disabled until a browse finds files.
      mImportJButton.setEnabled(false);

      gridBagConstraints.gridx        = 1;
      gridBagConstraints.gridy        = 0;
      gridBagConstraints.anchor       = GridBagConstraints.EAST;
      gridBagConstraints.weightx      = 0.0;
      gridBagConstraints.insets       = new Insets(5, 0, 5, 5);
      bluPanel.add(mImportJButton, gridBagConstraints);
      mImportJButton.addActionListener(mButtonsAction);

      // Define the Close button
      mCloseJButton = new JButton(LocalizedStrings.format(mStrBundle,
                                                                 "button.close"));
      mCloseJButton.setActionCommand("quit");
      gridBagConstraints.gridx  = 2;
      gridBagConstraints.gridy  = 0;
      gridBagConstraints.insets = new Insets(5, 0, 5, 5);
      bluPanel.add(mCloseJButton, gridBagConstraints);
      mCloseJButton.addActionListener(mButtonsAction);
   }

   // Loads the preferences
   private void LoadPrefs()
   {
      // The node follows this class's package, so the setting persists per user across runs.
      Preferences pref = Preferences.userNodeForPackage(getClass());

      // Falls back to the absolute path of the user.home system property when no folder was saved.
      mLastPath =
         pref.get(kLastDirPath, new File(
            System.getProperty("user.home")).getAbsolutePath());
   }

   // Save the preferences
   private void SavePrefs()
   {
      String parent;
      File currentLocation;
      Preferences pref = Preferences.userNodeForPackage(getClass());

      // Nothing is stored while the path field is empty or does not name an existing folder, but
      // the dialog is still marked dirty.
      if (mDirPathJTextField.getText().length() != 0) {
         currentLocation = new File(mDirPathJTextField.getText());

         if (currentLocation.isDirectory()) {

            // The parent of the shown folder is saved, so the next chooser opens one level above
            // it; for example /data/mis saves /data. A root folder with no parent is saved as it
            // is.
            parent = currentLocation.getParent();

            if (parent != null) {
               pref.put(kLastDirPath, parent);
               mLastPath = parent;
            } else {
               pref.put(kLastDirPath, mDirPathJTextField.getText());
               mLastPath = mDirPathJTextField.getText();
            }
         }
      }
      
      mDirty = true;
   }

   private void SetDialogSize()
   {
      // pack lays out the components, then the fixed size replaces the packed size.
      pack();
      setSize(new Dimension(480, 384));
   }

   // Lists the files from the previously selected dir.
   private boolean GetFiles() {

      File selectedFile, selectedFiles[];
      String path;
      int i;
      ArrayList fileList;

      JFileChooser fileChooser = new JFileChooser(mLastPath);
      // Files and folders can both be chosen, several at once.
      fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      fileChooser.setMultiSelectionEnabled(true);

      // Set a filter to show only directories and .mis files
      MisFileFilter filter = new MisFileFilter();
      // The filter keeps folders and files with the .mis extension visible in the chooser.
      filter.addExtension("mis");
      
      fileChooser.setFileFilter(filter);
      if (fileChooser.showOpenDialog(ImportPrjDialog.this) ==
          JFileChooser.APPROVE_OPTION) {

         selectedFile = fileChooser.getSelectedFile();

         // A path that is neither an existing folder nor an existing file, such as a name typed
         // into the chooser, falls back to its parent folder.
         if ( (!selectedFile.isDirectory()) && (!selectedFile.isFile())) {
            selectedFile = new File(selectedFile.getParent());
         }

         // File.list returns null when the path is not a folder. In that case the names of the
         // chosen files are used, and the parent of the main selection becomes the folder that
         // every name is later joined to.
         String [] list = selectedFile.list();
         if (list == null) {
            selectedFiles = fileChooser.getSelectedFiles();
   
            list = new String[selectedFiles.length];
   
            for (i = 0; i < selectedFiles.length; i++) {
               list[i] = selectedFiles[i].getName();
            }
   
            selectedFile = new File(selectedFile.getParent());
         }
   
         path = selectedFile.getAbsolutePath();
   
         mDirPathJTextField.setText(path);

         // Remembers the folder at once and marks the dialog dirty.
         SavePrefs();
         
         // build a list with .mis files only
         fileList = new ArrayList();
         
         // The match uses String.endsWith, so only names ending in exactly .mis, in that case, are
         // kept.
         for (i = 0; i < list.length; i++ )
            if (list [i].endsWith(".mis")) {
               fileList.add(list[i]);
            }
         
         // Finding no matching file counts as failure, and ShowFileBrowser then clears the dialog.
         if (fileList.size() == 0)
            return false;
            
         // Each browse creates a new model with every row unchecked, so the checked-row counter
         // starts at 0.
         mListDirTableModel = new ListTableModel(fileList);
         mListDirTable.setModel(mListDirTableModel);
         // The renderer is set again after setModel, because JTable rebuilds its columns for a new
         // model by default.
         mListDirTable.getColumnModel().getColumn(0).setCellRenderer(
            new FileCellRenderer());
         mListDirTable.repaint();
      } else
         return false;

      return true;
   }

   /**
    * Enables / disables the operations based on the selectefFilesEnabled value.
    */
   private void SetOperationEnabled(boolean selectedFilesEnabled)
   {
      mSelectAllJButton.setEnabled(selectedFilesEnabled);
      mDeselectAllJButton.setEnabled(selectedFilesEnabled);
      mInvertJButton.setEnabled(selectedFilesEnabled);
      mImportJButton.setEnabled(selectedFilesEnabled);
      mListFilesJLabel.setEnabled(selectedFilesEnabled);
      mListDirTable.setEnabled(selectedFilesEnabled);
   }
   
   /**
    * Enables / disables the buttons based on the buttonsEnabled value.
    */
   private void SetButtonsEnabled(boolean buttonsEnabled)
   {
      // Browse, Close and Help: ImportWorker's constructor disables them and finish enables them
      // again.
      mBrowseJButton.setEnabled(buttonsEnabled);
      mCloseJButton.setEnabled(buttonsEnabled);
      mHelpButton.setEnabled(buttonsEnabled);
   }
   
   /**
    * Creates the Progress Monitor
    */
   private ProgressDialog CreateProgressMonitor()
   {
      String title = LocalizedStrings.format(mStrBundle, "import.wpg2.progress.title");
      // Non-modal child of this dialog, centred on it.
      ProgressDialog progress = new ProgressDialog(this, title);
      progress.setLocationRelativeTo(this);
      
      return progress;
   }

   // open the file browsers, takes the appropriate actions if a selection took place.
   private void ShowFileBrowser() {
      // GetFiles returns false when the chooser was cancelled or no .mis file was found; both
      // cases clear the list.
      boolean status = GetFiles();

      if (status) {
         int rows = mListDirTableModel.getRowCount();
         if (rows != 0) {
            // List operations are enabled only when the new model has rows.
            SetOperationEnabled(true);
         } else {
            SetOperationEnabled(false);
         }
      } else
         ResetDialog();
   }
   
   /**
    * Tries the file as a CompetitorDomainsImport first and as a ProjectImport second; a record
    * count of -1 means that importer rejected the format. Returns null when both reject it, and
    * exceptions from either constructor go to the caller.
    */
   private HistoryImporter GetFileVersion(String fileName)
      throws Exception
   {
      HistoryImporter file;
      
      file = new CompetitorDomainsImport(mProject, fileName);
      if (file.getRecordCount() == -1) {
         file = null;
         file = new ProjectImport(mProject, fileName);
         if (file.getRecordCount() == -1)
            file = null;
      }
      
      return file;
   }     

   private void NotifyUser()
   {
      // Shows nothing once the import is no longer marked as running.
      if (!mImporting)
         return;
      
      // NotifyDialog shows itself modally inside its constructor, so this call blocks until that
      // dialog closes; the reference is not kept.
      @SuppressWarnings("unused")
      NotifyDialog nd = new NotifyDialog(this, mSelectedMis);
   }

   // resets the contents of this dialogue to non-selected items
   private void ResetDialog()
   {
      // An empty DefaultTableModel replaces the list, and the path is cleared before the list
      // operations are disabled.
      mListDirTable.setModel(new DefaultTableModel());
      
      mDirPathJTextField.setText("");
      SetOperationEnabled(false);
   }
   
   // computes the name of the project
   private static String GetValidProjectName(String strName) {
      
      // A null name yields an empty string.
      if (strName == null)
         return "";
      
      String newName = Project.requireValidProjectName(strName), finalName;
      
      // Existing project names come from the application storage; true is passed through to its
      // filter.
      ArrayList names =
         AbstractApplication.GetApplicationStorage().getAvailableProjectNamesFiltered(true);
      
      int counter = 1;
      
      finalName = newName;
      
      // Appends a counter until the name is free. Example: if wpg_a and wpg_a (1) exist, the
      // result is wpg_a (2).
      while (names.contains(finalName)) {
         finalName = newName + " (" + counter + ")";
         counter++;
      }
      
      return finalName;
   }

   /**
    * Handles internal buttons/menu actions.
    */
   private class ButtonListener implements ActionListener {
      /**
       * Listen to internal controls.
       */
      public void actionPerformed(ActionEvent actionEvent) {
         // Dispatches on the action commands set in BuildUI; any other command is ignored.
         if (actionEvent.getActionCommand().equals("browse"))
            ShowFileBrowser();
         else if (actionEvent.getActionCommand().equals("selall"))
            selectAll();
         else if (actionEvent.getActionCommand().equals("deselall"))
            deselectAll();
         else if (actionEvent.getActionCommand().equals("invert"))
            invertSelection();
         else if (actionEvent.getActionCommand().equals("import"))
            importSelected();
         else if (actionEvent.getActionCommand().equals("quit"))
            Quit();
      }

      /**
       * Selects all the programs form the file list.
       */
      private void selectAll() {
         int rowCount =  ImportPrjDialog.this.mListDirTableModel.getRowCount();
         // The counter is reset and then raised once for each row, so it ends equal to the row
         // count.
         ImportPrjDialog.this.mListDirTableModel.SetSelRowCount(0);      
         for (int row = 0; row < rowCount; row++) {
            ImportPrjDialog.this.mListDirTableModel.GetRow(row).setSelected(true);  
            int selRows =  ImportPrjDialog.this.mListDirTableModel.GetSelRowCount();
            ImportPrjDialog.this.mListDirTableModel.SetSelRowCount(++selRows); 
         }
         
         ImportPrjDialog.this.mListDirTable.updateUI();
      }

      /**
       * Deselects all the programs form the file list.
       */
      private void deselectAll() {
         int rowCount =  ImportPrjDialog.this.mListDirTableModel.getRowCount();
         for (int row = 0; row < rowCount; row++)
            ImportPrjDialog.this.mListDirTableModel.GetRow(row).setSelected(false);  
         
         // After every row is unchecked, the counter is set straight to 0.
         ImportPrjDialog.this.mListDirTableModel.SetSelRowCount(0);  
         ImportPrjDialog.this.mListDirTable.updateUI();
      }

      /**
       * Inverts the selection from the file list.
       */
      private void invertSelection() {
         FileRow fileRow;
         int rowCount =  ImportPrjDialog.this.mListDirTableModel.getRowCount();
         // The counter is rebuilt from zero during the flip, so afterwards it equals the number of
         // rows that are now checked.
         ImportPrjDialog.this.mListDirTableModel.SetSelRowCount(0); 
         for (int row = 0; row < rowCount; row++) {
            fileRow = ImportPrjDialog.this.mListDirTableModel.GetRow(row);
            fileRow.setSelected(!fileRow.isSelected());
            if (fileRow.isSelected()) {
               int selRows =  ImportPrjDialog.this.mListDirTableModel.GetSelRowCount();
               ImportPrjDialog.this.mListDirTableModel.SetSelRowCount(++selRows); 
            }
         }
         
         ImportPrjDialog.this.mListDirTable.updateUI();
      }
      
      /**
       * Runs the import process.
       */
      private void importSelected() {

         // The array is sized from the checked-row counter; zero means nothing is checked and no
         // worker starts.
         mProjectFiles = new HistoryImporter[mListDirTableModel.GetSelRowCount()];
         
         // if there is nothing to import returns
         if (mProjectFiles.length == 0)
            return;

         // Building the worker creates the progress monitor and disables every control before the
         // thread starts.
         mImporter =
            new ImportWorker(mDirPathJTextField.getText(),
               new File(mDirPathJTextField.getText()).isFile());
         mImporter.start();
         // The next Show will reload preferences and clear the list.
         mDirty = true;
      }
   }
   
   /**
    * Non-modal window with a global bar and a per-file bar, each with a note, plus a Cancel button
    * that stops the worker.
    */
   class ProgressDialog extends JDialog {
      private JProgressBar mGlobalProgressBar;
      private JProgressBar mCurrentProgressBar;
      private JLabel       mGlobalNote;
      private JLabel       mCurrentNote;
      private JButton      mCancel;
      
      public ProgressDialog(JDialog dialog, String title) {
         // Non-modal, so the worker and the event thread keep running while it shows.
         super(dialog, title, false);
         
         // The window's close box does nothing; only Cancel or finish hide the dialog.
         super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         
         JPanel progressPanel = new JPanel(new GridBagLayout());
         GridBagConstraints c = new GridBagConstraints();
         
         this.getContentPane().add(progressPanel);

         mGlobalNote = new JLabel();
         
         c.gridy = 1;
         c.gridwidth = 1; 
         c.weightx = 1.0;
         c.anchor = GridBagConstraints.WEST;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.insets = new Insets(10,4,0,4);
         progressPanel.add(mGlobalNote, c);

         //Create and add the global progressBar.
         mGlobalProgressBar =new JProgressBar(0, 99);
         c.gridy = 2;
         c.insets = new Insets(2,4,4,4);
         progressPanel.add(mGlobalProgressBar,c);
        
         mCurrentNote = new JLabel();
         
         c.gridy = 3;
         // REMAINDER makes the lower rows end their grid line, and weightx 0 stops them from
         // taking spare width.
         c.gridwidth = GridBagConstraints.REMAINDER;
         c.weightx = 0.0;
         c.insets = new Insets(2,4,0,4);
         progressPanel.add(mCurrentNote, c);

         // Create and add the current ProgressBar.
         mCurrentProgressBar = new JProgressBar(0, 99);
         c.gridy = 4;
         progressPanel.add(mCurrentProgressBar,c);

         // Create and add the Cancel Button.
         JPanel pButton = new JPanel();
         c.gridy = 5;
         c.insets = new Insets(2,0,0,0);
         progressPanel.add(pButton, c);
         
         mCancel = new JButton(LocalizedStrings.format(mStrBundle, "button.cancel"));
         c.gridx = 0;
         c.gridy = 0;
         c.insets = new Insets(0,4,2,4);
         pButton.add(mCancel, c);
         
         mCancel.addActionListener(new CancelListener());

         // A fixed size; it is not packed.
         setSize(250, 171);
      }

      public void SetGlobalNote(String note) {
         mGlobalNote.setText(note);
      }
      
      public void SetCurrentNote(String note) {
         mCurrentNote.setText(note);
      }
      
      public void setGlobalProgress(int value) {
         mGlobalProgressBar.setValue(value);
      }
      
      public void setCurrentProgress(int value) {
         mCurrentProgressBar.setValue(value);
      }

      /**
       * Cancel stops the worker between files; the worker then ends the import and puts back the
       * project name that was current when the dialog opened, since each import renames mProject.
       */
      private void Cancel()
      {
         // Hiding first removes the dialog at once, even though the file being imported keeps
         // running until the worker's loop checks the flag.
         setVisible(false);
         ImportPrjDialog.this.mImporter.stopped = true;
      }
      
      class CancelListener implements ActionListener {
         public void actionPerformed(ActionEvent event) {
            Cancel();
         }
      }
   }

   /**
    * The worker thread which imports the mis files as projects.
    *
    */
   private class ImportWorker extends GroupThread {

      /**
       * Folder that each selected file name is joined to.
       */
      String dirPath;
      /**
       * Set by Cancel from the event thread and read at the top of each loop pass in run; finish
       * also sets it.
       */
      boolean stopped;
      
      /**
       * Runs on the thread that calls importSelected, so the monitor exists and the controls are
       * disabled before start is called.
       */
      public ImportWorker(String dirPath, boolean singleFile) {
         this.dirPath = dirPath;
         mProgressMonitor = CreateProgressMonitor();
         
         ImportPrjDialog.this.SetOperationEnabled(false);
         ImportPrjDialog.this.SetButtonsEnabled(false);
      }

      @Override
      public void run() {
         int                   selRow;
         FileRow               fileRow;
         HistoryImporter            importer = null;
         String                projectName;

         try {
         
            // Set first so the static progress methods and NotifyUser accept work during this run.
            mImporting = true;
            stopped = false;
   
            // get the no of selected programs
            mNrSelectedProject = mListDirTableModel.GetSelRowCount();
            // With nothing checked the run ends at once, skipping the NotifyAllChanged call at the
            // end.
            if (mNrSelectedProject == 0) {
               finish();
               return;
            }
   
            // selected index
            mCurrentProjectIndex = 1;
            // A fresh result list each run; NotifyDialog reads this same list object.
            mSelectedMis = new ArrayList();
   
            // The row count is read on each pass, and stopped is checked before each row.
            for (selRow = 0; !stopped && selRow < mListDirTableModel.getRowCount(); selRow++) {
               
               fileRow = mListDirTableModel.GetRow(selRow);
   
               projectName = null;
               
               if (fileRow.isSelected()) {
                  try {
                     // get the file version
                     importer = GetFileVersion(dirPath + File.separator +
                                                     fileRow.getName());
                     // if the file type is undetermined throw an exception
                     if (importer == null)
                        throw new Exception("Invalid file " +
                                                       fileRow.getName());
                     
                     // The name is the importer's file name with a wpg_ prefix, made unique
                     // against the stored projects.
                     projectName = GetValidProjectName("wpg_"
                        + importer.getFileName());
                     // Renames the open project, which is why the original name is restored on
                     // cancel, failure or Import again.
                     mProject.SetWPGProjectName(projectName);
   
                     ProjectImporter.importProject(importer, mProject);
                     
                     // add the imported project to the queue
                     mSelectedMis.add(
                       new ImportResult(
                          importer.getFileName(),
                          projectName,
                          LocalizedStrings.format(mStrBundle, "import.wpg.confirm.status.ok")));
      
                  } catch ( Exception e) {
                     // A failed file is logged and recorded with the failure status; projectName
                     // stays null if the failure came before naming, and the loop goes on with the
                     // next row.
                     AbstractApplication.log(Level.INFO, e.toString(), e);
                     //add the not imported project to the queue
                     mSelectedMis.add(
                        new ImportResult(
                           fileRow.getName(),
                           projectName,
                           LocalizedStrings.format(mStrBundle, "import.wpg.confirm.status.ko")));
                  }
                  
               }
               // Frees the importer's history list and drops the reference, so the next unchecked
               // row does not repeat this.
               if (importer != null) {
                  clearList(importer.getHistory());
                  importer = null;
               }
            }
            
            // After a cancel nothing is shown; otherwise NotifyUser's modal dialog blocks this
            // worker thread until the dialog is closed.
            boolean canceled = stopped;
            // After a cancel nothing is shown; otherwise NotifyUser blocks here until its modal
            // dialog closes.
            if (!canceled)
               NotifyUser();
            finish();
            if (canceled) {
               // A cancelled run restores the name captured in Show and re-enables the list
               // operations; after a completed run the NotifyDialog buttons decide what follows.
               mProject.SetProjectName(mApplicationCurrentProjectName, false, false, false, true, false, false, false);
               SetOperationEnabled(true);
            }

         } catch (Exception e) {
            // Failure outside the per-file handling: the run is ended and the original name
            // restored, while the list operations stay disabled.
            AbstractApplication.log(Level.INFO, e.toString(), e);
            
            finish();
            mProject.SetProjectName(mApplicationCurrentProjectName, false, false, false, true, false, false, false);
         }
         
         // Runs on every path except the early return, so mProject's listeners learn of the
         // imported data or the restored name.
         mProject.NotifyAllChanged();
      }
      
      void finish() {
         // Hides the monitor and gives back Browse, Close and Help; the list operations are left
         // as they are.
         mProgressMonitor.setVisible(false);
         SetButtonsEnabled(true);
         // Cleared so that later progress calls and NotifyUser do nothing.
         mImporting = false;
         stopped = true;
         System.gc();
      }

      // clears and free the memory allocated for the import result
      void clearList(ArrayList list) {
         // A null list is ignored.
         if (list == null)
            return;
         // free memory allocated for the struct
         list.clear();
         list = null;
         
         System.gc();
      }
   }

   /**
    * An skeleton class for a ListTableModel data structure.
    * It Contains all the informations listed by one row in
    * the programLits.
    */
   private static class FileRow {
      private String mName;
      private boolean mIsSelected;

      public FileRow(String name, boolean selected) {
         mName = name;
         mIsSelected = selected;
      }

      public String getName() {
         return mName;
      }

      public boolean isSelected() {
         return mIsSelected;
      }

      public void setSelected(boolean selected) {
         mIsSelected = selected;
      }
   }

   /**
    * The table model for programs list is designed to hold one only column.
    * That column would contain an instance of FileRow.
    * getValueAt returns the FileRow of the given row.
    */
   private static class ListTableModel extends AbstractTableModel {

      /**
       * Checked-row count kept by the callers next to the rows rather than derived from them;
       * SetSelRowCount ignores negative values.
       */
      private int mSelRowNr;
      private ArrayList mRows = new ArrayList();

      public ListTableModel(ArrayList filesList) {
         String name;
         FileRow newRow;
         Iterator iterator = filesList.iterator();
         while (iterator.hasNext()) {
            // Each element of filesList must be a String file name; every row starts unchecked.
            name = (String) iterator.next();
            newRow = new FileRow(name, false);
            mRows.add(newRow);
         }
      }

      public int getColumnCount() {
         return 1;
      }

      public int getRowCount() {
         return mRows.size();
      }

      /**
       * There is one column, so the column index is ignored and the FileRow itself is the cell
       * value that FileCellRenderer reads.
       */
      public Object getValueAt(int rowIndex, int colIndex) {
         return mRows.get(rowIndex);
      }

      public String getColumnName(int column) {
         return "";
      }

      /**
       * An out-of-range index yields null rather than throwing.
       */
      public FileRow GetRow(int rowIndex) {
         if ((rowIndex >= 0) && (rowIndex < mRows.size())) {
            return (FileRow) mRows.get(rowIndex);
         } else {
            return null;
         }
      }

      public int GetSelRowCount() {
         return mSelRowNr;
      }

      public void SetSelRowCount(int newNr) {
         if (newNr >= 0)
            mSelRowNr = newNr;
      }
   }

   /**
    * Each click flips the check on the clicked row and moves the checked-row counter by one in the
    * same direction.
    */
   private class TableMouseListener extends MouseAdapter {
      public void mouseClicked(MouseEvent e) {
         FileRow fileRow;
         // The clicked row is the table's current selection; -1 means no row is selected.
         int selRow = mListDirTable.getSelectedRow();
         if (selRow == -1)
            return;

         fileRow = mListDirTableModel.GetRow(selRow);
         if (fileRow == null)
            return;

         fileRow.setSelected(!fileRow.isSelected());

         if (fileRow.isSelected()) {
            int selRows =  mListDirTableModel.GetSelRowCount();
            mListDirTableModel.SetSelRowCount(++selRows); 
         } else {
            int selRows =  mListDirTableModel.GetSelRowCount();
            mListDirTableModel.SetSelRowCount(--selRows); 
         }
         
         // Repaints so the renderer shows the new check state.
         mListDirTable.updateUI();
      }
   }

   /**
    * One check box is reused to paint every cell; it takes the table's colours and the row's name
    * and check state, and ignores the selection and focus flags.
    */
   private static class FileCellRenderer extends JCheckBox implements TableCellRenderer {
      public Component getTableCellRendererComponent(
         JTable table,
         Object value,
         boolean isSelected,
         boolean hasFocus,
         int row, int column) {

         FileRow fileRow = (FileRow)value;

         setText(fileRow.getName());
         setForeground(table.getForeground());
         setBackground(table.getBackground());
         setSelected(fileRow.isSelected());

         return this;
      }
   }

   // dialog that notifies the user regarding the import status
   private class NotifyDialog extends JDialog {

      JPanel            mRootPanel;
      JButton           mOkButton            = new JButton(
                                           LocalizedStrings.format(mStrBundle,
                                                                "import.wpg.confirm.ok.but"));

      JButton           mMoreImportsButton    = new JButton(
                                           LocalizedStrings.format(mStrBundle,
                                                                "import.wpg.confirm.again.but"));
     
      
      private ArrayList mMisList;
      private ImportPrjDialog mParent;
   
      /**
       * Modal, and it shows itself before returning, so the caller blocks until DoOk or
       * DoImportAgain. Errors while building are logged.
       */
      NotifyDialog(ImportPrjDialog parent, ArrayList mis) {
         super(parent, LocalizedStrings.format(mStrBundle, "import.wpg.confirm.title"), true);
        
         mParent = parent;
         mMisList = mis;
      
         mRootPanel = (JPanel) getContentPane();
         
         try {
            BuildUI();
            pack();
            setLocationRelativeTo(parent);
            setVisible(true);
         } catch (Exception e) {
            AbstractApplication.log(Level.INFO, e.toString(), e);
         }
      }
      
      // Tunnel the WINDOW_CLOSING event
      protected void processWindowEvent(WindowEvent e)
      {
         // Closing the window acts like OK.
         if (e.getID() == WindowEvent.WINDOW_CLOSING)
            DoOk();
      }
      
      // builds the surfaced ui
      private void BuildUI() throws Exception 
      {
         JLabel lb;
         JPanel jpanel;
         JPanel center;
         JPanel namePanel;
      
         mRootPanel.setLayout(new BorderLayout());
         GridBagConstraints gridBagConstraints = new GridBagConstraints();
         
         // filename panel
         jpanel = new JPanel(new BorderLayout());

         namePanel = new JPanel(new GridBagLayout());

         lb = new JLabel(LocalizedStrings.format(mStrBundle, "import.wpg.confirm.message"));
         gridBagConstraints.gridx  = 0;
         gridBagConstraints.gridy  = 0;
         gridBagConstraints.insets = new Insets(5, 5, 0, 5);
         gridBagConstraints.anchor = GridBagConstraints.WEST;
         namePanel.add(lb, gridBagConstraints);

         jpanel.add(namePanel, BorderLayout.WEST);
         
         mRootPanel.add(jpanel, BorderLayout.NORTH);

         // center panel
         center = GetMessagePanel(); 
         // The centre holds the result table built from the worker's list.
         mRootPanel.add(center, BorderLayout.CENTER);
         
         // bottom buttons panel
         jpanel = new JPanel(new GridBagLayout());
         mRootPanel.add(jpanel, BorderLayout.SOUTH);
         
         gridBagConstraints.gridx  = 0;
         gridBagConstraints.gridy  = 0;
         gridBagConstraints.insets = new Insets(5, 5, 5, 5);

         mOkButton.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent ev) { DoOk(); } } );
         jpanel.add(mOkButton, gridBagConstraints);

         gridBagConstraints.gridx = 1;
         gridBagConstraints.gridy = 0;
         
         mMoreImportsButton.addActionListener(
            new ActionListener() {
               public void actionPerformed(ActionEvent ev) { DoImportAgain(); } } );

         jpanel.add(mMoreImportsButton, gridBagConstraints);
      }
    
      private void DoOk()
      {
         // OK saves the folder and hides the import dialog; the project keeps the name of the last
         // import.
         mParent.Quit();
      }
      
      private void DoImportAgain() {
         
         // Import again puts back the original project name, clears the list and closes only this
         // dialog, leaving the import dialog open for a new browse.
         mProject.SetProjectName(mApplicationCurrentProjectName, false, false, false, true, false, false, false);
         
         ResetDialog();
         Close();
      }

      private void Close() {
         setVisible(false);
         // Dispose frees the window; the result list itself is not changed.
         dispose();
      }
      
      // builds the center panel from the dialog
      private JPanel GetMessagePanel() {

         CustomScrollPane sp;
         JPanel p;
         JTable table;
         ImportTableModel tableModel;
         
         GridBagConstraints gbcScroll;
         GridBagLayout gbScroll;
     
         tableModel = new ImportTableModel(mMisList);
         
         table = new JTable(tableModel);

         sp = new CustomScrollPane(table);
         
         // Fixed preferred size, which pack uses to size the dialog.
         sp.setPreferredSize(new Dimension(300, 150));

         gbScroll = new GridBagLayout();
         p = new JPanel(gbScroll);
         p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
         p.add(sp);
         gbcScroll = new GridBagConstraints();
         gbcScroll.gridx = 0;
         gbcScroll.gridy = 0;
         gbcScroll.weightx = 1.0;
         gbcScroll.weighty = 1.0;
         gbcScroll.fill = GridBagConstraints.BOTH;
         // The constraints are registered on the layout after the add, giving the scroll pane fill
         // BOTH and full weight in both directions.
         gbScroll.addLayoutComponent(sp, gbcScroll);
         
         return p;
      }
   }
   
   // resulting data structure containing informations
   // regarding the import status
   private static class ImportResult {
      /**
       * Holds one file's outcome: its file name, the project name (null when naming did not
       * happen) and a localized status text.
       */
      ImportResult(String misFile, String project, String status) {
         mFileName = misFile;
         mStatus = status;
         mProjectName = project;
      }
      
      String mStatus;
      String mFileName;
      String mProjectName;
   }
   
   // the data model that keeps the import results
   // organised into three columns
   private static class ImportTableModel extends AbstractTableModel {

      /**
       * Header labels for the file, project and status columns, read from the static bundle when
       * the model is built.
       */
      private String[] kColumnName = { LocalizedStrings.format(mStrBundle, "import.wpg.confirm.prj.row"),
                                       LocalizedStrings.format(mStrBundle, "import.wpg.confirm.prj.row2"),
                                       LocalizedStrings.format(mStrBundle, "status")};
      private ArrayList mImportList;

      ImportTableModel(ArrayList importResults) {
         // Keeps the same list that the worker filled; nothing copies it.
         mImportList = importResults;
      }

      public int getColumnCount() {
         return kColumnName.length;
      }

      public int getRowCount() {
         return mImportList.size();
      }

      public String getColumnName(int column) {
         return kColumnName[column];
      }

      public Class getColumnClass(int column) {
         return String.class;
      }

      public Object getValueAt(int row, int column) {
         // Each row is an ImportResult: column 0 gives the file name, 1 the project name, 2 the
         // status, and any other column gives null.
         ImportResult result = (ImportResult)mImportList.get(row);

         if (result == null)
            return null;

         switch (column) {
            case 0 :
               return result.mFileName;
            case 1 :
               return result.mProjectName;
            case 2 :
               return result.mStatus;
         }
         return null;
      }
   }
   
   /**
    * Chooser filter that shows folders and files whose lower-cased extension was registered with
    * addExtension.
    */
   private static class MisFileFilter extends FileFilter {

      private Hashtable extensions = null;
      private String description = null;
      private String cachedDescription = null;  
      private boolean fullDescription = true;
     
      /**
       * Creates a file filter, but none of the extension filters is created
       */ 
      public MisFileFilter() {
         extensions = new Hashtable();
      }
      
      public boolean accept(File file) {
          
          if (file != null) {

             // Folders always pass, so the user can move through the tree.
             if (file.isDirectory())
                return true;
             
             // accepts files whose extension was added to the filter
             if ((getExtension(file) != null) &&
                 (extensions.get(getExtension(file)) != null))
                return true;
          }
          
          return false;
      }

      /**
       * Example: Data.MIS gives mis, while .mis, name. and a name with no dot give null, since the
       * dot must be neither first nor last.
       */
      public String getExtension(File file) {
         if (file != null) {
            String filename = file.getName();
            int i = filename.lastIndexOf('.');
            if ((i > 0) && (i < (filename.length()-1))) {
               return filename.substring(i+1).toLowerCase();
            }
         }
         return null;
      }
      
      // Add the extension to the filter eg "mdb"
      public void addExtension(String extension) {
         if (extensions == null) {
            extensions = new Hashtable(5);
         }
         // Keys are stored in lower case to match getExtension; the stored value only has to be
         // non-null for accept.
         extensions.put(extension.toLowerCase(), this);
         // Drops the cached text so the new extension appears in the description.
         cachedDescription = null;
      }
      
      /*
       * Returns the human readable description of the filter.
       */
      public String getDescription() {
         // Built once and cached until the next addExtension. With no description set and the full
         // form on, the text lists the extensions; for mis alone it is (.mis).
         if(cachedDescription == null) {
            if (description != null && !isFullDescription()) {
               cachedDescription = description;
            } else {
               cachedDescription = description == null ? "(" : description + " (";
      
               // build the description from the extension list
               Enumeration extensionList = extensions.keys();
               if (extensionList != null) {
                 cachedDescription += "." + (String)extensionList.nextElement();
                 while (extensionList.hasMoreElements())
                    cachedDescription += ", ."+ (String)extensionList.nextElement();
               }
               cachedDescription += ")";
            }
         }
         return cachedDescription;
      }

      /**
       * Checks whether the filter is display the full description or brief description.
       */
      public boolean isFullDescription() {
         // Always true here, so getDescription always takes the branch that lists the extensions.
         return fullDescription;
      }

   }
}
